/*
 * Changes what the program has saved, ends it with its exit key and starts it again in the same
 * emulator, then checks what the new start reads. Settings are written straight into the record
 * store in the serialized form the settings screen uses. The class shares one program, so the lock
 * test turns the lock off again when it ends.
 */
package com.belvivik.app;

import static com.belvivik.app.ProgramLife.*;
import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** What one start saves and the next start reads: the program is ended and started again in the same emulator. */
public class NextStartTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		keepOutput();
		start();
	}

	@Test
	public void theNextStartReadsTheSavedSettingsAndLogsInAsTheSameUser() throws Exception {
		awaitText("Стенд: главное меню");
		// The last login reply from the server holds this user's id and password.
		String reply = output().substring(output().lastIndexOf("-> 0/5"));
		String id = between(reply, "user_id: ", ","), password = between(reply, "password: ", "}");
		saveSettings("time_offset", 15, "forcecache", 1);
		call("DeviceUtils", "saveRecord", "dfsc", new byte[1]);   // as the settings screen does with the forced cache on
		String since = mark("next start");
		endAndStartAgain();
		awaitText("(id " + id + ")");
		String login = serverLogSince(since).substring(serverLogSince(since).indexOf("<- 0/4"));
		// The next start's login must carry the same id and password.
		assertEquals(id + ", password: " + password, between(login, "user_id: ", "}"));
		assertEquals(3, get("com.belvivik.app.Application", "timeOffset"));
		assertTrue((Boolean) get("RenderCanvas", "bufferEnabled"));
	}

	@Test
	public void aForcedCacheThatRanOutOfMemoryStaysOffAtTheNextStart() throws Exception {
		awaitText("Стенд: главное меню");
		saveSettings("forcecache", 1);
		call("DeviceUtils", "saveRecord", "dfsc", new byte[] { 1 });   // as the program does after an OutOfMemoryError
		endAndStartAgain();
		awaitText("Стенд: главное меню");
		assertFalse((Boolean) get("com.belvivik.app.Application", "forceCacheActive"));
	}

	@Test
	public void withTheLockOnTheCodeComesFirstAndOnlyTheRightCodeGoesOn() throws Exception {
		awaitText("Стенд: главное меню");
		saveSettings("startupLock", 1, "startupKey", "4321");
		String since = mark("lock");
		endAndStartAgain();
		awaitText("Код:");
		focus("Войти");
		key(SOFT_LEFT);
		awaitText("Неверный код");
		key(FIRE);
		await("the page to close", () -> !screenText().contains("Неверный код"));
		key(UP);
		key(SOFT_LEFT);
		await("the text box", () -> get("RenderCanvas", "textBox") != null);
		Object box = get("RenderCanvas", "textBox");
		call(box, "setString", "4321");
		call(get("RenderCanvas", "instance"), "commandAction", get("RenderCanvas", "okCommand"), box);
		// While the code page waits, the client has not yet connected.
		assertFalse(serverLogSince(since).contains("connected from"));
		focus("Войти");
		key(SOFT_LEFT);
		awaitText("Стенд: главное меню");
		saveSettings("startupLock", 0);
	}

	/**
	 * Text between the first from and the next to after it: between("user_id: 42, x", "user_id: ",
	 * ",") gives "42".
	 */
	static String between(String s, String from, String to) {
		int start = s.indexOf(from) + from.length();
		return s.substring(start, s.indexOf(to, start));
	}

	/** Writes record "asdf" as the settings screen does when it saves. */
	static void saveSettings(Object... pairs) throws Exception {
		for (int i = 1; i < pairs.length; i += 2) {
			// Even slots keep their keys, and each value is replaced in the same array by a typed
			// string or, for anything else, a typed int; ("startupKey", "4321") turns the value
			// into ofString("4321").
			pairs[i] = pairs[i] instanceof String ? call("TypedValue", "ofString", pairs[i]) : call("TypedValue", "ofInt", pairs[i]);
		}
		// The cast passes the array as one argument to the varargs call instead of spreading it.
		call("DeviceUtils", "saveRecord", "asdf", call(call("TypedValue", "ofPairs", (Object) pairs), "serialize"));
	}

	/** Ends the program with its "выход" soft key and starts it again. */
	static void endAndStartAgain() throws Exception {
		// Kept so awaitEnd waits for this instance to end rather than the new one.
		Object midlet = app();
		key(SOFT_RIGHT);
		awaitEnd(midlet);
		startAgain();
	}
}

/*
 * Starts the program once after keepOutput and checks how it connects, survives a dropped,
 * rejected or redirected link, and pings the server, with each test first waiting for the main
 * menu. Most checks read the packet log: a test takes a mark, starts a server scenario from the
 * menu, and waits for log lines written after that mark, so lines from earlier tests do not count.
 */
package com.belvivik.app;

import static com.belvivik.app.ProgramLife.*;
import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, the connection and its loss, redirect, keep-alive and the hidden debug screen. */
public class ConnectionTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		keepOutput();
		start();
	}

	@Before
	public void mainMenu() throws Exception {
		awaitText("Стенд: главное меню");
	}

	@Test
	public void theSplashConnectsLogsInAndGivesWayToTheFirstScreen() throws Exception {
		final Object splash = get(app(), "connectScreen");
		await("the splash to close", () -> !onScreen(splash));
		assertEquals(100, get(splash, "progress"));
		String log = output();
		int handshake = log.indexOf("<- 0/0"), login = log.indexOf("<- 0/4"), open = log.indexOf("<- 4/0");
		// indexOf gives -1 for a missing line, so with the handshake at 0 or later and each later
		// index larger, all of these lines must be present and in this order.
		assertTrue(log, 0 <= handshake && handshake < login && login < log.indexOf("<- 5/6") && login < open);
		// the user id from the login reply is kept for the next start
		Object id = call(call("ChatMessage", "decodeValue", call("DeviceUtils", "loadData", "id")), "getInt");
		awaitText("(id " + id + ")");
	}

	@Test
	public void reconnectsByItselfAndTheOpenScreenAsksAgain() throws Exception {
		// Each awaitLog below searches from this same mark, so the lines must all appear after the
		// drop, but their order among themselves is not checked.
		String since = mark("drop");
		choose("Разорвать соединение");
		awaitLog(since, "dropped");
		awaitLog(since, "login: returning user");
		awaitLog(since, "<- 4/7");
		awaitLog(since, "-> 4/3");
		await("the busy dot to go", () -> !(Boolean) get("RenderCanvas", "overlayVisible"));
		awaitText("Стенд: главное меню");
	}

	@Test
	public void aRequestLostWithTheConnectionIsSentAgainAfterEachReconnect() throws Exception {
		String since = mark("unanswered");
		choose("Разрывать без ответа");
		awaitText("Запрос пришёл в третий раз, после двух разрывов.");
		// Splitting on the key gives one more piece than its count, so three requests give four
		// pieces and the difference 3.
		assertEquals(3, serverLogSince(since).split("key: \"unanswered\"").length - 1);
		key(SOFT_LEFT);
	}

	@Test
	public void aRejectedHandshakeIsFollowedByAFreshOne() throws Exception {
		String since = mark("reject");
		choose("отклонить следующее");
		awaitLog(since, "handshake rejected");
		awaitLog(since, "login: returning user");
		String log = serverLogSince(since);
		assertFalse(log, log.contains("bad packet header") || log.contains("expected the 0/0"));
	}

	@Test
	public void followsTheServersRedirectToAnotherHostAndPort() throws Exception {
		startServer("1110");   // a second stand-in; the redirect names the port the last one listens on
		String since = mark("redirect");
		choose("Переадресация");
		awaitLog(since, "-> 0/6 [0, \"127.0.0.1\", 1110");
		awaitLog(since, "login: returning user");
		awaitLog(since, "-> 4/3");
		// The session's socket port shows the client really moved to the second server.
		assertEquals(1110, call(get(get(app(), "session"), "socket"), "getPort"));
	}

	/** A compressed packet's body (flag 1): "ababa", its code lengths repeated across the literal and distance tables. */
	@Test
	public void inflatesAPacketWhoseCodeLengthRepeatRunsIntoTheDistanceTable() throws Exception {
		byte[] gzip = { 31, -117, 8, 0, 0, 0, 0, 0, 0, -1, 13, -125, 5, 9, 0, 0, 0, -128, -74, -22, -1, 17, 38, 110, -108, 111,
				52, -41, 5, 0, 0, 0 };
		// ISO-8859-1 maps each byte to one char, so the inflated bytes compare byte for byte with
		// the expected text.
		assertEquals("ababa", new String((byte[]) call("GzipInflater", "inflate", (Object) gzip), "ISO-8859-1"));
	}

	@Test
	public void pingsTheServerAtLeastEveryTenSeconds() throws Exception {
		awaitLog(mark("ping 1"), "<- 0/2");
		long first = System.currentTimeMillis();
		awaitLog(mark("ping 2"), "<- 0/2");
		// The time runs from the first ping seen to the next, with one second of slack over the
		// ten.
		assertTrue(System.currentTimeMillis() - first < 11000);
	}

	@Test
	public void hiddenKeysShowMemoryAndLogAndTheLogGoesWithTheChatRequest() throws Exception {
		call("com.belvivik.app.Application", "appendLog", "a line for the log (test)");
		for (char c : "000000000082820".toCharArray()) {
			key(c);
		}
		awaitText("Heap: ");
		awaitText("a line for the log (test)");
		key(FIRE);
		await("the debug screen to close", () -> !screenText().contains("Heap: "));
		choose("Чат (сервер покажет журнал клиента)");
		awaitText("Журнал клиента");
		awaitText("a line for the log (test)");
		// Sending the log with the chat request leaves the client's log empty.
		assertEquals("", call(app(), "getLog"));
		key(SOFT_LEFT);
	}
}

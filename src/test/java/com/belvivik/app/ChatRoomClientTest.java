/*
 * Drives one running program with key presses and reflection to check what the client adds in the
 * chat room: smiley insertion into the chat input, the phone's TextBox entry with its formatting
 * list and smiley grid, a fresh MIDI player for room messages, and vibration from the shake
 * effect, including the Application sound and vibration switches. The program is started once for
 * the whole class and shared by every test. Because of that, room() and chatInput() first bring it
 * back to a known state: inside the room, with a freshly opened input panel.
 */
package com.belvivik.app;

import static com.belvivik.app.ClientUi.*;
import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the client itself adds in the chat room: smileys, the phone's text entry, sounds and vibration. */
public class ChatRoomClientTest {

	private static final String APP = "com.belvivik.app.Application";

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		awaitText("Стенд: главное меню");
		// The tests read the vibrations list and clear it before each check, because earlier tests
		// leave entries in it.
		recordVibrations();
	}

	@Test
	public void smileyPickerInsertsTheChosenSmileyIntoTheChatInput() throws Exception {
		final Object text = chatInput();
		focus("Добавить смайлик");
		key(FIRE);
		awaitSmileys();
		key(RIGHT);
		// The index is read after RIGHT has moved the selection, so the expected code names the
		// smiley that FIRE picks; index 1, for example, expects "::Smile_1::" at the end of the
		// input.
		final int chosen = (Integer) get("IconGrid", "selectedIndex");
		key(FIRE);
		await("the smiley in the input", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get(text, "text").toString().endsWith("::Smile_" + chosen + "::");
			}
		});
	}

	@Test
	public void phoneTextEntryTakesOkCancelFormattingAndSmileys() throws Exception {
		Object text = chatInput();
		key(FIRE);
		TextBox box = awaitCurrent(TextBox.class);
		assertEquals("Введите текст:", box.getTitle());
		box.setString("привет");
		command("форматирование");
		List formatting = awaitCurrent(List.class);
		assertEquals("жирный [b]", formatting.getString(0));
		formatting.setSelectedIndex(0, true);
		command("ок");
		awaitCurrent(TextBox.class);
		// Choosing bold inserts an empty tag pair after the typed word.
		assertEquals("привет[b][/b]", box.getString());

		String typed = box.getString();
		int caret = box.getCaretPosition();
		command("смайлики");
		awaitSmileys();
		int chosen = (Integer) get("IconGrid", "selectedIndex");
		key(FIRE);
		awaitCurrent(TextBox.class);
		// The expected text splices the smiley code in at the caret the box reported before the
		// grid opened; a caret of 6 in "привет[b][/b]" would give "привет::Smile_N::[b][/b]".
		typed = typed.substring(0, caret) + "::Smile_" + chosen + "::" + typed.substring(caret);
		assertEquals(typed, box.getString());
		command("ок");
		awaitCurrent(Canvas.class);
		assertEquals(typed, get(text, "text"));

		key(FIRE);
		awaitCurrent(TextBox.class).setString("другое");
		command("отмена");
		awaitCurrent(Canvas.class);
		// Cancelling keeps the text that was last accepted and discards "другое".
		assertEquals(typed, get(text, "text"));
	}

	@Test
	public void roomMessagesPlayASoundAndShakesVibrate() throws Exception {
		room();
		final Object before = get("MidiPlayer", "player");
		menu("Аня отвечает");
		await("a new sound", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Object player = get("MidiPlayer", "player");
				// A different player object that has started shows that a new sound was played,
				// not the one already present.
				return player != before && ((Player) player).getState() == Player.STARTED;
			}
		});
		vibrations.clear();
		menu("Эффекты");
		focus("Тряска");
		key(FIRE);
		await("a vibration", new Callable<Boolean>() {
			public Boolean call() {
				return !vibrations.isEmpty();
			}
		});
		assertEquals(250, (int) vibrations.get(0));
	}

	@Test
	public void soundAndVibrationFollowTheirSettings() throws Exception {
		Object shake = type("ShakeEffect").getConstructor(int.class, int.class, int.class).newInstance(500, 4, 4);
		Object player = get("MidiPlayer", "player");
		vibrations.clear();
		try {
			type(APP).getField("sound").set(null, false);
			type(APP).getField("vibration").set(null, false);
			call("MidiPlayer", "playMidi", 4);
			call(shake, "update", 0L, null, null);
			// With sound off, playMidi leaves the existing player in place.
			assertSame(player, get("MidiPlayer", "player"));
			assertTrue(vibrations.isEmpty());
		} finally {
			// The switches are restored in finally so that later tests, which share the program,
			// still get sound and vibration.
			type(APP).getField("sound").set(null, true);
			type(APP).getField("vibration").set(null, true);
		}
		call("MidiPlayer", "playMidi", 4);
		call(shake, "update", 0L, null, null);
		assertTrue(player != get("MidiPlayer", "player"));
		assertEquals("[250]", vibrations.toString());
	}

	/** Enters the stand-in's room (from the main menu) unless the program is in it; closes its input. */
	private static Object room() throws Exception {
		if (!type("ChatScreen").isInstance(get(app(), "activeScreen"))) {
			focus("Чат-комната");
			key(FIRE);
			awaitText("Всем привет!");
		}
		Object room = get(app(), "activeScreen");
		// STAR closes an open input panel, so callers always start from the bare room.
		if ((Boolean) get(room, "inputShown")) {
			key(STAR);
		}
		return room;
	}

	/** Opens the room's input panel afresh (focus on the text) and gives its text. */
	private static Object chatInput() throws Exception {
		final Object room = room();
		menu("Написать");
		await("the input panel", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waits until the panel is both shown and on top, so that later key presses reach
				// it.
				return (Boolean) get(room, "inputShown") && top() == get(room, "inputRoot");
			}
		});
		return call(get(get(room, "inputRoot"), "content"), "findChildByTag", 568451038);
	}

	private static void awaitSmileys() throws Exception {
		await("the smileys", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both checks are needed: the grid must be on top, and the display must be back on
				// the canvas after the TextBox path.
				return top() == get(app(), "smileyPicker") && current() instanceof Canvas;
			}
		});
	}
}

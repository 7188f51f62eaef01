/*
 * Drives private chats and the new messages menu with keys against the server, in one program
 * shared by all tests. Before each test the server's home event is posted unless the main menu
 * already shows, and tests open chats by moving the main menu cursor to fixed rows. Helpers find
 * chat rows by widget tags and message ids and press the text box's OK through the canvas command
 * handler. Tests check both the client's reflected fields and the server lines in the program's
 * output.
 */
package com.belvivik.app;

import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Private chat (style 6) and the "new messages" menu, driven by keys against the stand-in server. */
public class PrivateMessagesTest {

	/**
	 * Cursor positions in the server's main menu, used by choose(int); they move if that menu's
	 * rows change.
	 */
	static final int ANYA_ROW = 9, BORIS_WRITES_ROW = 10;

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		awaitText("Стенд: главное меню");
	}

	/** Every test starts on the main menu. */
	@Before
	public void home() throws Exception {
		if (!isMainMenu()) {
			call("RenderCanvas", "postEvent", app(), -1417360978, new Object[] { 1 });   // action 6, "домой"
			await("the main menu", PrivateMessagesTest::isMainMenu);
		}
	}

	static boolean isMainMenu() throws Exception {
		Object middle = get(app(), "middleScreen");
		// The main menu counts as shown only when the middle screen is an item list, nothing sits
		// on top and the progress screen is hidden.
		return middle != null && middle.getClass().getSimpleName().equals("ItemListView")
				&& get(app(), "topScreen") == null && !(Boolean) get(get(app(), "progressScreen"), "visible");
	}

	/** Moves the main menu's cursor to row and presses fire. */
	static void choose(int row) throws Exception {
		Object list = get(app(), "middleScreen");
		// At most 30 presses, rereading the cursor each time, so a row the cursor can't reach ends
		// the loop instead of hanging it.
		for (int i = 0; i < 30 && (Integer) get(list, "cursorPos") != row; i++) {
			key((Integer) get(list, "cursorPos") < row ? DOWN : UP);
		}
		key(FIRE);
	}

	static void awaitLog(final String line) throws Exception {
		// Searches the whole output, so a line logged by an earlier test also satisfies it.
		await("the server log line " + line, () -> output().indexOf(line) >= 0);
	}

	static Object chat() throws Exception {
		Object middle = get(app(), "middleScreen");
		// Null unless the middle screen is a private chat, so waits can poll it.
		return middle.getClass().getSimpleName().equals("PrivateChatScreen") ? middle : null;
	}

	static Object openAnya() throws Exception {
		choose(ANYA_ROW);
		awaitText("Привет! Это Аня (стенд).");
		Object chat = chat();
		assertEquals("Аня", get(chat, "userName"));
		return chat;
	}

	static boolean shown(Object screen) throws Exception {
		Object[] screens = (Object[]) get("RenderCanvas", "screens");
		for (int i = 0; i < (Integer) get("RenderCanvas", "screenCount"); i++) {
			// A screen counts only if it is in the canvas stack and its visible flag is set.
			if (screens[i] == screen && (Boolean) get(screen, "visible")) {
				return true;
			}
		}
		return false;
	}

	/** Opens the input panel, types text through the phone's text box and sends it. */
	static void send(Object chat, String text) throws Exception {
		// Taken before the keys so the waits below test this same panel.
		final Object input = get(chat, "inputPanel");
		key(UP);                                          // a message without its own action
		key(FIRE);                                        // its command opens the input panel
		await("the input panel", () -> shown(input));
		key(FIRE);                                        // the text row opens the phone's text box
		await("the text box", () -> get("RenderCanvas", "textHandler") != null);
		Object box = get("RenderCanvas", "textBox");
		call(box, "setString", text);
		// Presses OK by calling the canvas's command handler directly with its OK command and the
		// box.
		call(get("RenderCanvas", "instance"), "commandAction", get("RenderCanvas", "okCommand"), box);
		key(DOWN);
		key(DOWN);                                        // past "Добавить смайлик" to the send row
		key(FIRE);
		await("the input panel to close", () -> !shown(input));
	}

	static Object row(Object chat, int fromEnd) throws Exception {
		Vector<?> messages = (Vector<?>) get(chat, "messages");
		// fromEnd counts back from the newest message: with 5 messages, fromEnd 1 picks index 3.
		Object message = messages.elementAt(messages.size() - 1 - fromEnd);
		Object list = call(get(get(chat, "contentView"), "content"), "findChildByTag", 2473054);
		// Each message's row is found inside the list by using its messageId as the tag.
		return call(list, "findChildByTag", get(message, "messageId"));
	}

	static int textColor(Object row) throws Exception {
		return (Integer) get(get(row, "textColor"), "fallback");
	}

	static boolean headerIconShown() throws Exception {
		Object[] overlays = (Object[]) get("ButtonBar", "overlays");
		// Only the first overlayCount slots hold overlays; the header box is matched by identity.
		for (int i = 0; i < (Integer) get("ButtonBar", "overlayCount"); i++) {
			if (overlays[i] == get(app(), "headerBox")) {
				return true;
			}
		}
		return false;
	}

	static String menuLabels() throws Exception {
		StringBuilder b = new StringBuilder();
		for (Object item : (Vector<?>) get(get(app(), "menu"), "items")) {
			b.append(get(item, "label")).append(';');
		}
		return b.toString();
	}

	@Test
	public void opensAPrivateChatWithTabBarIconsAndHistory() throws Exception {
		Object chat = openAnya();
		awaitText("приватный чат");
		awaitLog("<- 1/5 [1002]");
		Object tabBar = call(get(get(chat, "contentView"), "content"), "findChildByTag", 74851571);
		await("both tab icons", () -> get(tabBar, "leftIcon") != null && get(tabBar, "rightIcon") != null);
		assertTrue((Boolean) get(tabBar, "leftActive"));   // state 0: online
		key(SOFT_LEFT);                                    // "назад"
		await("the main menu", PrivateMessagesTest::isMainMenu);
		// Hashtable.contains looks at values, so this checks the chat is no longer registered as a
		// listener.
		assertFalse(((Hashtable<?, ?>) get(get(app(), "session"), "listeners")).contains(chat));
	}

	@Test
	public void sendsAMessageWithASmileyThatTurnsBlackWhenRead() throws Exception {
		final Object first = openAnya();
		// Presses UP size - 2 times, for example three times with five messages.
		for (int i = ((Vector<?>) get(first, "messages")).size() - 1; i > 1; i--) {
			key(UP);                                       // to the history's second message, which has an action
		}
		key(FIRE);
		awaitLog("\"menuSelect\", {key: \"view\"}");
		await("the image view", () -> get(app(), "topScreen") != null);
		key(STAR);                                         // its back key: the server sends the chat again
		// The server's resend builds a new chat object, so the wait looks for one different from
		// the first.
		await("the chat again", () -> chat() != null && chat() != first);
		Object chat = chat();

		final Object input = get(chat, "inputPanel");
		key(UP);
		key(FIRE);
		await("the input panel", () -> shown(input));
		key(DOWN);
		key(FIRE);                                         // "Добавить смайлик"
		final Object smileys = get(app(), "smileyPicker");
		await("the smiley grid", () -> shown(smileys));
		key(FIRE);
		await("the smiley grid to close", () -> !shown(smileys));
		key(DOWN);
		key(FIRE);
		awaitLog("<- 5/1 [1002, \"::Smile_0::\"]");
		awaitText("Эхо: ::Smile_0::");                     // after 5/2 marked the own message read
		Vector<?> messages = (Vector<?>) get(chat, "messages");
		// The second newest message is the own one, sent under this user's id.
		assertEquals(get("com.belvivik.app.Application", "userId"), get(messages.elementAt(messages.size() - 2), "senderId"));
		assertEquals(0, textColor(row(chat, 1)));          // black, no longer grey
	}

	@Test
	public void receivesWithTheWindowOpenAcknowledgesAndShowsAGift() throws Exception {
		Object chat = openAnya();
		send(chat, "Держи подарок");
		awaitLog("<- 5/1 [1002, \"Держи подарок\"]");
		awaitText("Эхо: Держи подарок");
		awaitLog("<- 5/5 [1002]");
		Object channel = get(get(chat, "contentView"), "content");
		await("the gift indicator", () -> get(channel, "indicator") != null);
		assertEquals(30000, get(channel, "duration"));
	}

	@Test
	public void receivesWithTheWindowClosedAndReopensFromTheNewMessagesMenu() throws Exception {
		choose(BORIS_WRITES_ROW);
		awaitText("[b]Борис[/b]\nПривет, Гость");          // the slide-in notice
		await("the header icon", PrivateMessagesTest::headerIconShown);
		// The unread list must hold exactly one entry, for Борис.
		await("one entry for Борис", () -> menuLabels().equals("Борис;"));
		key(SOFT_LEFT);                                     // "меню"
		awaitText("Новые сообщения");
		key(DOWN);
		key(FIRE);                                          // the submenu
		key(FIRE);                                          // "Борис"
		awaitLog("\"open_private\", {user_id: 1003");
		awaitText("Привет! Это Борис (стенд).");
		assertEquals("Борис", get(chat(), "userName"));
		// Opening his chat empties the list, leaving only the placeholder row.
		await("the empty menu", () -> menuLabels().equals("пусто;"));
		await("the header icon to go", () -> !headerIconShown());
	}

	@Test
	public void afterALostLinkTheOpenChatAsksForPresenceAndHistoryAndTheUnreadListIsReplaced() throws Exception {
		choose(BORIS_WRITES_ROW);
		await("one entry for Борис", () -> menuLabels().equals("Борис;"));
		Object chat = openAnya();
		send(chat, "до обрыва");
		awaitText("Эхо: до обрыва");
		int before = output().length();
		call(get(get(app(), "session"), "socket"), "close");   // the link drops
		// Only output written after before counts, so the login and requests must come from this
		// reconnect.
		await("a new login", () -> output().indexOf("<- 0/4", before) >= 0);
		await("1/11, 5/3 and the 5/5 after the history", () -> output().indexOf("<- 1/11 [1002]", before) >= 0
				&& output().indexOf("<- 5/3 [1002]", before) >= 0 && output().indexOf("<- 5/5 [1002]", before) >= 0);
		// The same chat object stays open across the reconnect.
		assertEquals(chat, chat());
		await("the history from 5/4", () -> ((Vector<?>) get(chat, "messages")).size() == 2);
		// After the history arrives the chat holds two messages and no longer shows the text sent
		// before the drop.
		assertFalse(screenText().contains("до обрыва"));
		await("the new unread list: empty", () -> menuLabels().equals("пусто;") && !headerIconShown());
	}
}

package com.belvivik.app;

import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The public chat room (style 5) against the stand-in server: users, messages, effects, leaving. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRoomTest {

	static final int ANYA = 1002, BORIS = 1003, VIKA = 1004;
	static final ByteArrayOutputStream err = new ByteArrayOutputStream();
	static int self;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Standard error is teed into err, so noExceptions can scan the program's stack traces
		// while they still print.
		System.setErr(new Tee(System.err, err));
		start();
	}

	static String text(ByteArrayOutputStream b) throws Exception {
		// ByteArrayOutputStream synchronizes on itself, so reading here and resetting in
		// noExceptions lock the same object as its writes.
		synchronized (b) {
			return b.toString("UTF-8");
		}
	}

	/** Every test ends with no exception from the program: none logged, none thrown out of painting. */
	@After
	public void noExceptions() throws Exception {
		String traces = text(err);
		synchronized (err) {
			// Each test sees only the traces printed since the one before it.
			err.reset();
		}
		assertEquals("", get(app(), "logBuffer").toString());
		// Splits before every line that starts without whitespace, so each piece is one message
		// with its indented "at" lines.
		for (String trace : traces.split("\n(?=\\S)")) {
			assertFalse(trace, trace.contains("at unnamed.") && !trace.contains("javax.sound"));   // no sound device here
		}
	}

	static void press(int... codes) throws Exception {
		for (int code : codes) {
			Object canvas = get("RenderCanvas", "instance");
			call(canvas, "keyPressed", code);
			call(canvas, "keyReleased", code);
			// Each key gets 200 ms for the program to react before the next one.
			Thread.sleep(200);
		}
	}

	/** Opens the room's menu (left soft key) and moves down to the row with each label in turn, as a user reads it. */
	static void menu(String... path) throws Exception {
		press(SOFT_LEFT);
		for (String label : path) {
			Thread.sleep(300);
			// Rows are matched by their ending, because a row with an image starts with a marker
			// before its label. After 30 moves down the label counts as absent.
			for (int n = 0; !focusedRow().endsWith(label); n++) {
				assertTrue("menu row " + label, n < 30);
				press(DOWN);
			}
			press(FIRE);
		}
	}

	static String focusedRow() throws Exception {
		// The room's pending dialog is the open menu; with no focused row this gives an empty
		// string.
		Object row = get(get(get(room(), "pendingDialog"), "rows"), "focused");
		return row == null ? "" : String.valueOf(get(row, "text"));
	}

	static void tap(int x, int y) throws Exception {
		Object canvas = get("RenderCanvas", "instance");
		call(canvas, "pointerPressed", x, y);
		Thread.sleep(100);
		call(canvas, "pointerReleased", x, y);
		Thread.sleep(200);
	}

	/** Whether the phone's screen shows anything but the background in the room's message area. */
	static boolean messagesOnScreen() throws Exception {
		// The message group's parent is the area. Its screen position is summed over its widget
		// parents, then shifted by the offset of the first non-widget holder.
		Object area = get(call(get(get(room(), "rootPanel"), "content"), "findChildByTag", 975811233), "parent");
		int x = 0, y = 0, width = (Integer) get(area, "width"), height = (Integer) get(area, "height");
		Object w = area;
		for (; type("Widget").isInstance(w); w = get(w, "parent")) {
			x += (Integer) get(w, "posX");
			y += (Integer) get(w, "posY");
		}
		x += (Integer) get(w, "offsetX");
		y += (Integer) get(w, "offsetY");
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		// The area's bottom-left pixel is taken as the background colour; any other colour inside
		// counts as drawn content.
		int background = screen.getRGB(x, y + height - 1);
		for (int i = x; i < x + width; i++) {
			for (int j = y; j < y + height; j++) {
				if (screen.getRGB(i, j) != background) {
					return true;
				}
			}
		}
		return false;
	}

	static Object room() throws Exception {
		return get(app(), "activeScreen");
	}

	static Object item(int id) throws Exception {
		return call(room(), "findItem", id);
	}

	static Object strip() throws Exception {
		return call(get(get(room(), "rootPanel"), "content"), "findChildByTag", 181789952);
	}

	/** Waits until the server has logged a line containing each text since mark. */
	static void awaitServer(final int mark, final String... lines) throws Exception {
		for (final String line : lines) {
			// Only output after mark counts, so lines logged by earlier tests cannot satisfy the
			// wait.
			await("server: " + line, () -> output().substring(mark).contains(line));
		}
	}

	static int mark() throws Exception {
		return output().length();
	}

	/** Waits until running gives an object, then until it gives null; returns the object's class name. */
	static String awaitPlayed(final String what, final Callable<Object> running) throws Exception {
		final Object[] seen = new Object[1];
		// seen keeps the first object, because running gives null by the time the second wait
		// ends.
		await(what + " starts", () -> (seen[0] = running.call()) != null);
		await(what + " ends", () -> running.call() == null);
		return seen[0].getClass().getSimpleName();
	}

	/** Opens the room from the freshly shown main menu, once; the strip, users and avatars loaded. */
	static void enterRoom() throws Exception {
		// The tests share one program and run in name order, so only the first call walks the main
		// menu.
		if (room() != null && room().getClass().getSimpleName().equals("ChatScreen")) {
			return;
		}
		awaitText("Стенд: главное меню");
		int mark = mark();
		// Seven moves down reach the room's row on the main menu.
		press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		awaitServer(mark, "<- 2/27");
		self = (Integer) get("com.belvivik.app.Application", "userId");
	}

	// ---- one test a job ----

	@Test
	public void a_entersTheRoomWithItsStripUsersAndHistory() throws Exception {
		int mark = mark();
		enterRoom();
		awaitServer(mark, "<- 2/0 [1]", "<- 3/4 [1]", "-> 3/5 [bin", "<- 2/22 [1002]", "<- 2/22 [1003]", "<- 2/22 [" + self + "]");
		assertFalse(output().substring(mark).contains("<- 2/22 [1]"));
		assertEquals(960, get(room(), "segmentTotal"));
		assertEquals(48, get(strip(), "itemWidth"));
		assertEquals(0, get(item(self), "slot"));
		assertEquals(1, get(item(ANYA), "slot"));
		assertEquals(2, get(item(BORIS), "slot"));
		assertNotNull(get(item(BORIS), "icon"));
		assertEquals(self, get(room(), "selectedId"));
		awaitText("Аня[/color][/b]: Всем привет!");
	}

	@Test
	public void b_writesAMessageWithASmileyAndSeesItEchoed() throws Exception {
		enterRoom();
		int mark = mark();
		menu("Написать");                                   // the input panel
		awaitServer(mark, "<- 2/24");
		press(FIRE);                                        // the text row: the phone's text box
		await("text box", () -> get("RenderCanvas", "textHandler") != null);
		Object box = get("RenderCanvas", "textBox");
		call(box, "setString", "Всем привет");
		// The ok command goes straight to the canvas, as the phone's text box would send it.
		call(get("RenderCanvas", "instance"), "commandAction", get("RenderCanvas", "okCommand"), box);   // "ок"
		press(DOWN, FIRE);                                  // "Добавить смайлик": the smiley grid
		Thread.sleep(300);
		press(FIRE);                                        // the first smiley
		press(DOWN, FIRE);                                  // the send row
		awaitServer(mark, "<- 2/3 [\"Всем привет::Smile_0::\"]", "<- 2/25", "-> 2/4", "<- 2/5");
		awaitText("Всем привет::Smile_0::");
		// 22 characters: 11 typed plus the 11 of ::Smile_0::.
		awaitText("в вашем сообщении 22 симв.");
	}

	@Test
	public void c_selectsAUserRepliesAndActsOnThem() throws Exception {
		enterRoom();
		tap(24, 50);                                        // self in slot 0; a tap also stops the auto-camera
		press(RIGHT);                                       // the next user along the strip
		assertEquals(ANYA, get(room(), "selectedId"));
		// Slots are 48 pixels wide, so 24 + 48 * slot taps the middle of a slot.
		tap(2 * 48 + 24, 50);                               // Борис stands in slot 2
		await("Борис selected", () -> get(room(), "selectedId").equals(BORIS));
		int mark = mark();
		menu("Ответить выбранному");
		awaitText("Борис, ");
		press(SOFT_RIGHT);                                  // close the input panel
		awaitServer(mark, "<- 2/24", "<- 2/25");
		menu("Флажки выбранного");                          // flags of the selected user
		awaitServer(mark, "<- 2/19 [11, 1003]", "-> 2/9 [1003, 0]");
		await("badge and cage off", () -> get(item(BORIS), "showBadge").equals(false) && get(item(BORIS), "highlighted").equals(false));
		menu("Подарок выбранному");                         // a gift photo drops onto him
		awaitPlayed("gift photo", () -> get(item(BORIS), "bounce"));
		menu("Эмоция выбранного");                          // an emote above his head
		awaitPlayed("emote", () -> get(item(BORIS), "frameAnim"));
		menu("Аня отвечает");                               // Аня turns while she answers
		awaitServer(mark, "-> 2/18 [1002, 0]", "-> 2/18 [1002, 1]");
		awaitText("Ты написал(а): «Всем привет::Smile_0::»");
		await("Аня faces back", () -> get(item(ANYA), "iconCentered").equals(false));
	}

	@Test
	public void d_seesUsersJoinMoveAndLeaveACountdownAndAClear() throws Exception {
		enterRoom();
		int mark = mark();
		menu("Вика входит");                                // Вика enters with the default rays intro
		// Until Вика exists the lambda gives "" rather than null, which keeps the end wait going
		// until she has arrived and her effect is over.
		awaitPlayed("enter effect", () -> item(VIKA) == null ? "" : get(item(VIKA), "pendingEffect"));
		awaitServer(mark, "<- 2/22 [1004]");
		assertEquals(3, get(item(VIKA), "slot"));
		tap(2 * 48 + 24, 50);                               // Борис, so the seat choice starts from his slot 2
		menu("Выбор места");
		// Five moves right from Борис's slot 2 land on slot 7.
		press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		awaitServer(mark, "<- 2/14 [bin(1 byte: 07)]", "-> 2/15 [" + self + ", 7]");
		await("moved to slot 7", () -> get(item(self), "slot").equals(7) && get(item(self), "pendingEffect") == null);
		menu("Вика выходит");                               // Вика leaves with the rays outro
		await("Вика gone", () -> item(VIKA) == null);
		// "" stands for a non-empty removedItems, so the wait ends once every removed user's outro
		// is over.
		awaitPlayed("exit effect", () -> ((Vector<?>) get(room(), "removedItems")).isEmpty() ? null : "");
		assertTrue(messagesOnScreen());
		beforeTheServerAnswers(() -> {                      // the server clears the chat once its menu is off the screen
			menu("Очистить чат");
			Thread.sleep(500);
			return null;
		});
		awaitServer(mark, "-> 2/20");
		await("chat cleared", () -> !screenText().contains("Всем привет!"));
		await("an empty message area on the phone's screen", () -> !messagesOnScreen());
		menu("Аня отвечает");                               // the next message is drawn as it arrives
		await("her answer on the phone's screen", () -> messagesOnScreen());
		await("Аня faces back", () -> get(item(ANYA), "iconCentered").equals(false));
		menu("Отсчёт 10 с");                                // a countdown under the strip
		await("countdown", () -> get(strip(), "timerActive").equals(true) && String.valueOf(get(strip(), "timerText")).startsWith("до начала игры"));
	}

	@Test
	public void e_playsAnActionAnEffectAndAFlyer() throws Exception {
		enterRoom();
		assertEquals(self, get(room(), "selectedId"));
		int mark = mark();
		menu("Эффекты", "Молния");                          // lightning strikes the selected user (self)
		assertEquals("LightningEffect", awaitPlayed("lightning", () -> get(item(self), "pendingEffect")));
		menu("Эффекты", "Тряска");                          // the whole strip shakes
		assertEquals("ShakeEffect", awaitPlayed("shake", () -> get(strip(), "transition")));
		menu("Эффекты", "Вспышка");                         // screen rain over the strip
		assertEquals("FlashEffect", awaitPlayed("flash", () -> get(strip(), "overlay")));
		menu("Эффекты", "Монета от Ани");                   // rc_fx[0]: a coin flies from Аня to self
		assertEquals("Flyer", awaitPlayed("coin", () -> {
			Vector<?> flyers = (Vector<?>) get(strip(), "cursors");
			return flyers.isEmpty() ? null : flyers.elementAt(0);
		}));
		awaitServer(mark, "-> 2/16 [-1, 1002, " + self + ", [3, {dur: 1000}]]", "-> 2/16 [0, 1002, " + self + "]");
	}

	@Test
	public void z_isKickedOutAndLeavesTheRoom() throws Exception {
		enterRoom();
		int mark = mark();
		menu("Меня выгоняют");
		awaitText("Вас выгнали из комнаты (стенд)");
		await("crack overlay", () -> get(get(get(room(), "rootPanel"), "content"), "closing").equals(true));
		press(FIRE);                                        // "ок": leave the room (command 20)
		// The wait ends when the room is gone, after the exit effect.
		assertEquals("StreakRain", awaitPlayed("exit effect", () -> room() == null ? null : get(item(self), "pendingEffect")));
		awaitServer(mark, "<- 2/7", "<- 4/4");
		awaitText("Стенд: главное меню");
		assertNull(room());
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void f_keepsTheNewest25MessagesAndStampsTheirTime() throws Exception {
		enterRoom();
		// The flag is static and shared by every test, so it is switched off again once the batch
		// is in.
		setStatic("com.belvivik.app.Application", "showTimestamps", true);
		Vector<Object> batch = new Vector<Object>();
		for (int i = 0; i < 30; i++) {
			batch.add(type("ChatMessage").getConstructor(String.class, int.class, boolean.class, int.class)
				.newInstance("Сообщение " + i, ANYA, false, 1000000000 + 60 * i));
		}
		call("RenderCanvas", "postEvent", room(), -1986033811, new Object[] { batch });
		await("25 kept", () -> ((Vector<?>) get(room(), "messages")).contains(batch.get(29)));
		setStatic("com.belvivik.app.Application", "showTimestamps", false);
		Vector<?> kept = (Vector<?>) get(room(), "messages");
		assertEquals(25, kept.size());
		// Of 30 sent, the newest 25 are kept, so the first kept is message 5.
		assertSame(batch.get(5), kept.get(0));
		Object group = call(get(get(room(), "rootPanel"), "content"), "findChildByTag", 975811233);
		assertEquals(25, get(group, "childCount"));
		assertTrue(screenText().matches("(?s).*Аня\\[/color\\]\\[/b\\] \\[color=#999999\\]\\(\\d\\d:\\d\\d\\)\\[/color\\]: Сообщение 29.*"));
	}

	/** Each kind of effect description, sent inline in 2/16 to the selected user (MIN_VALUE), builds and plays out. */
	@Test
	public void g_everyEffectTypeBuildsPlaysAndEnds() throws Exception {
		enterRoom();
		byte[] png = png(40, 10), frames = new byte[32], timed = new byte[48];
		for (int i = 0; i < 4; i++) {
			frames[i * 8 + 1] = timed[i * 12 + 1] = (byte) (i * 10);
			frames[i * 8 + 5] = frames[i * 8 + 7] = timed[i * 12 + 5] = timed[i * 12 + 7] = 10;
			timed[i * 12 + 11] = 100;
		}
		Object[][] descs = {
			{ 100, "img", png, "frames", frames, "dur", 300 }, { 100, "img", png, "frames_t", timed },
			{ 101, "img", png, "frames_t", timed, "n0", 1, "n1", 2, "n2", 1, "speed", 300, "hit_vibrate", 1 },
			{ 102, "img", png, "patch_w", 10, "dur", 300 }, { 103, "img", png, "num_frames", 4, "dur", 300 },
			{ 104, "img", png, "num_frames", 4, "dur", 300 }, { 105, "next_anim", value(new Object[] { 3 }) },
			{ 106, "prev_anim", value(new Object[] { 1 }), "show_rays", 0 } };
		Object container = get(room(), "container");
		// Types 1 to 34 are built from a plain duration. From 35 on, each row of descs is tried in
		// turn: type 35 is descs[0].
		for (int type = 1; type <= 34 + descs.length; type++) {
			Object[] d = type <= 34 ? new Object[] { type, "dur", 300 } : descs[type - 35];
			Object[] config = new Object[d.length - 1];
			// d holds the type, then name/value pairs; config takes the pairs with every value
			// wrapped.
			for (int i = 1; i < d.length; i += 2) {
				config[i - 1] = d[i];
				config[i] = value(d[i + 1]);
			}
			Object desc = value(new Object[] { d[0], call("TypedValue", "ofPairs", (Object) config) });
			assertNotNull("type " + d[0], call("EffectFactory", "createEffect", desc, container, 0));
			call(get(app(), "session"), "handleItem", value(new Object[] { -1, ANYA, Integer.MIN_VALUE, desc }));
			Thread.sleep(100);
			final boolean blinks = type == 31;              // the burst leaves a 60-s blink on its target
			await("type " + d[0] + " to end", () -> (blinks || get(item(self), "pendingEffect") == null) && get(strip(), "overlay") == null
				&& get(strip(), "transition") == null && ((Vector<?>) get(strip(), "cursors")).isEmpty());
		}
		// one patch, taller than wide: the grid's cells take its width and height
		Object grid = call("EffectFactory", "createEffect", value(new Object[] { 102,
			call("TypedValue", "ofPairs", (Object) new Object[] { "img", value(png(20, 40)), "patch_w", value(20) }) }), container, 0);
		assertEquals(20, get(grid, "cellWidth"));
		assertEquals(40, get(grid, "cellHeight"));
	}

	/** A server screen opened from the room's menu goes back to the room, which the server sends anew. */
	@Test
	public void h_goesBackFromAServerScreenToOneRoom() throws Exception {
		enterRoom();
		final Object old = room();
		menu("Список поверх комнаты");
		awaitText("Список, вкладка 1");
		press(SOFT_RIGHT);                                  // "назад": the server answers with the room
		await("the room sent anew", () -> room() != old && room() != null);
		// The old room's panel must leave the canvas, not stay drawn under the new one.
		await("one room on the canvas", () -> !ProgramLife.onScreen(get(old, "rootPanel")));
	}

	/** A grid of patches of the default width, about as tall as the strip (104), so fewer than six rows: it plays and ends. */
	@Test
	public void i_playsAGridWithFewRows() throws Exception {
		enterRoom();
		Object desc = value(new Object[] { 102, call("TypedValue", "ofPairs", (Object) new Object[] { "img", value(png(200, 100)), "dur", value(300) }) });
		call(get(app(), "session"), "handleItem", value(new Object[] { -1, ANYA, Integer.MIN_VALUE, desc }));
		await("the grid plays", () -> get(strip(), "overlay") != null);
		await("the grid ends", () -> get(strip(), "overlay") == null);
	}

	/** 2/26 with a negative length counts up to it: a minute's count-up still runs at its second second. */
	@Test
	public void j_countsUpToItsLimit() throws Exception {
		enterRoom();
		call("RenderCanvas", "postEvent", room(), -1310589482, new Object[] { -60000, "идёт " });
		// With -60000 the timer counts up from zero, so two seconds in it reads 00:02.
		await("the count-up at 2 s", () -> "идёт 00:02".equals(get(strip(), "timerText")));
		assertEquals(true, get(strip(), "timerActive"));
	}

	/** After the sorting changed, a new message goes to the other end: the oldest, now in the middle, still goes. */
	@Test
	public void k_dropsTheOldestMessageFromTheMiddleOfTheList() throws Exception {
		enterRoom();
		post("Раньше", 25);
		setStatic("com.belvivik.app.Application", "chatSorting", true);
		try {
			// The flag is static, so finally switches sorting off again even if the post fails.
			post("Позже", 1);
		} finally {
			setStatic("com.belvivik.app.Application", "chatSorting", false);
		}
		assertEquals(25, ((Vector<?>) get(room(), "messages")).size());
		assertEquals(25, get(call(get(get(room(), "rootPanel"), "content"), "findChildByTag", 975811233), "childCount"));
		// Раньше 0 is the oldest message and must be the one dropped, though the new message went
		// to the other end of the list.
		assertFalse(screenText().contains("Раньше 0\n"));
	}

	/** A plain tap on an empty seat after a fling leaves the strip where it is: the tap starts no fling of its own. */
	@Test
	public void l_aTapAfterAFlingLeavesTheStripWhereItIs() throws Exception {
		enterRoom();
		tap(24, 50);                                        // stops the auto-camera
		Object canvas = get("RenderCanvas", "instance");
		call(canvas, "pointerPressed", 200, 50);            // a quick swipe to the left
		for (int x = 165; x >= 60; x -= 35) {
			Thread.sleep(20);
			call(canvas, "pointerDragged", x, 50);
		}
		call(canvas, "pointerReleased", 60, 50);
		Thread.sleep(300);
		// Waits for the fling and any snap to finish before the rest position is read.
		await("the strip at rest", () -> Math.abs((Integer) get(strip(), "velocity")) <= 30000
			&& get(strip(), "animating").equals(false) && get(strip(), "snapPending").equals(false));
		int rest = (Integer) get(strip(), "scrollX"), x = 24;
		// scrollX >> 16 gives pixels, and dividing by 48 gives the slot under x. With scrollX 96
		// << 16 and x 24, that is slot 2.
		while (seated((x + (rest >> 16)) / 48)) {
			x += 48;
		}
		tap(x, 50);                                         // an empty seat
		// Ten checks over about a second; the strip must not move at all.
		for (int i = 0; i < 10; i++, Thread.sleep(100)) {
			assertEquals(rest, get(strip(), "scrollX"));
		}
	}

	static boolean seated(int slot) throws Exception {
		for (Object user : (Vector<?>) get(room(), "items")) {
			if (get(user, "slot").equals(slot)) {
				return true;
			}
		}
		return false;
	}

	/** Posts count messages from Аня, as the session does with a batch, and waits for the last. */
	static void post(String text, int count) throws Exception {
		Vector<Object> batch = new Vector<Object>();
		for (int i = 0; i < count; i++) {
			batch.add(type("ChatMessage").getConstructor(String.class, int.class, boolean.class, int.class)
				.newInstance(text + " " + i, ANYA, false, 1000000000 + 60 * i));
		}
		call("RenderCanvas", "postEvent", room(), -1986033811, new Object[] { batch });
		// Waits for the last message of the batch, so all of it has been handled.
		await(text, () -> ((Vector<?>) get(room(), "messages")).contains(batch.get(count - 1)));
	}

	static Object value(Object v) throws Exception {
		// Wraps ints, byte arrays and nested arrays as TypedValues, recursively; anything else is
		// passed through as it is.
		if (v instanceof Integer) {
			return call("TypedValue", "ofInt", v);
		}
		if (v instanceof byte[]) {
			return call("TypedValue", "ofBytes", v);
		}
		if (!(v instanceof Object[])) {
			return v;
		}
		Object[] items = (Object[]) v;
		Object list = java.lang.reflect.Array.newInstance(type("TypedValue"), items.length);
		for (int i = 0; i < items.length; i++) {
			java.lang.reflect.Array.set(list, i, value(items[i]));
		}
		return call("TypedValue", "ofList", list);
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank RGB image of the given size, written as PNG bytes.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	static void setStatic(String type, String name, Object value) throws Exception {
		java.lang.reflect.Field f = type(type).getDeclaredField(name);
		// The fields are set by reflection whether or not they are public.
		f.setAccessible(true);
		f.set(null, value);
	}
}

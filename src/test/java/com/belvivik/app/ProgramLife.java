package com.belvivik.app;

import static com.belvivik.app.RunningProgram.*;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import standin.ChatServer;

/**
 * More of the program's life than RunningProgram gives: what the stand-in server logs, the MIDlet started while no
 * server listens, the MIDlet's end, and a second start of the MIDlet in the same emulator. MicroEmulator keeps the
 * record store in memory for the whole JVM, so the second start reads what the first one saved.
 */
final class ProgramLife {

	/** The log from the first line containing mark on. */
	static String serverLogSince(String mark) throws Exception {
		String log = output();
		// With no mark the result is empty, so awaitLog keeps waiting until it times out. Since
		// the first occurrence is used, marks must be unique.
		return log.indexOf(mark) < 0 ? "" : log.substring(log.indexOf(mark));
	}

	/** Prints a line that marks where a test's part of the log begins, and returns it. */
	static String mark(String name) {
		String mark = "=== test part: " + name + " ===";
		System.out.println(mark);
		return mark;
	}

	static void awaitLog(final String since, final String text) throws Exception {
		// An empty since matches from the start of the whole log.
		await("server log line \"" + text + "\"", () -> serverLogSince(since).contains(text));
	}

	static void startServer(final String... args) throws Exception {
		Thread server = new Thread(() -> {
			try {
				ChatServer.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// Daemon, so a server that never returns does not keep the JVM alive.
		server.setDaemon(true);
		server.start();
		// The first argument is the port, 110 by default. The search covers the whole log, so an
		// earlier server's same line already satisfies it.
		awaitLog("", "listening on port " + (args.length == 0 ? "110" : args[0]));
	}

	/** Starts the MIDlet again, as the phone's menu would after it ended. */
	static void startAgain() throws Exception {
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		((Common) instance.get(null)).initMIDlet(true);
		// Re-reads the loader, so later type() lookups resolve the restarted MIDlet's classes.
		useCurrentMidlet();
	}

	/** True once the MIDlet has ended: MicroEmulator has marked it destroyed and runs its launcher instead. */
	static boolean ended(Object midlet) throws Exception {
		Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return (Boolean) destroyed.get(midlet) && MIDletBridge.getCurrentMIDlet() != midlet;
	}

	static void awaitEnd(final Object midlet) throws Exception {
		await("the MIDlet to end", () -> ended(midlet));
	}

	/** Moves the focus to the row showing label and presses fire on it. */
	static void choose(String label) throws Exception {
		focus(label);
		key(FIRE);
	}

	/** Moves the focus along the top screen's list (down, then up) to the row showing label. */
	static void focus(String label) throws Exception {
		// Goes down first. When a press leaves the focused text unchanged, the end is taken as
		// reached and the direction turns up. Two neighbouring rows with equal text turn it early.
		int direction = DOWN;
		for (int i = 0; i < 80 && !focusedText().contains(label); i++) {
			String before = focusedText();
			key(direction);
			if (focusedText().equals(before)) {
				direction = UP;
			}
		}
		if (!focusedText().contains(label)) {
			throw new AssertionError("no row \"" + label + "\"; focused: " + focusedText());
		}
	}

	static boolean onScreen(Object screen) throws Exception {
		Object[] screens = (Object[]) get("RenderCanvas", "screens");
		// Searches from the top down and, unlike a visibility check, ignores whether the screen is
		// shown.
		for (int i = (Integer) get("RenderCanvas", "screenCount") - 1; i >= 0; i--) {
			if (screens[i] == screen) {
				return true;
			}
		}
		return false;
	}

	/** The texts of the innermost focused widget on the top screen (a list row, a dialog's answer). */
	static String focusedText() throws Exception {
		Object[] screens = (Object[]) get("RenderCanvas", "screens");
		// Starts at the top screen. It follows focused, else content, else the first child, and
		// the innermost focused widget seen wins.
		Object w = screens[(Integer) get("RenderCanvas", "screenCount") - 1], focused = null;
		while (w != null) {
			Object next = field(w, "focused");
			if (next != null) {
				focused = next;
			} else if ((next = field(w, "content")) == null) {
				Object[] children = (Object[]) field(w, "children");
				next = children != null && children.length > 0 ? children[0] : null;
			}
			w = next;
		}
		return texts(focused);
	}

	/** Taps the text label on the top screen with the pointer, as on a touch screen. */
	static void tap(String label) throws Exception {
		Object[] screens = (Object[]) get("RenderCanvas", "screens");
		Object top = screens[(Integer) get("RenderCanvas", "screenCount") - 1];
		int[] at = find(get(top, "content"), label, (Integer) get(top, "offsetX"), (Integer) get(top, "offsetY"));
		if (at == null) {
			throw new AssertionError("no \"" + label + "\" on the top screen: " + screenText());
		}
		Object canvas = get("RenderCanvas", "instance");
		call(canvas, "pointerPressed", at[0], at[1]);
		call(canvas, "pointerReleased", at[0], at[1]);
		Thread.sleep(150);
	}

	/** The middle of the widget showing label, in screen coordinates (x, y is where w's parent starts). */
	private static int[] find(Object w, String label, int x, int y) throws Exception {
		if (w == null) {
			return null;
		}
		// Positions are relative to the parent, so they add up down the tree.
		x += (Integer) get(w, "posX");
		y += (Integer) get(w, "posY");
		// Needs an exact text match.
		if (w.getClass().getName().equals("unnamed.WrappedText") && label.equals(get(w, "text"))) {
			// A widget at x 10 with width 100 gives x 60.
			return new int[] { x + (Integer) get(w, "width") / 2, y + (Integer) get(w, "height") / 2 };
		}
		Object[] children = (Object[]) field(w, "children");
		for (int i = 0; children != null && i < children.length; i++) {
			int[] at = find(children[i], label, x, y);
			if (at != null) {
				return at;
			}
		}
		return null;
	}

	private static Object field(Object o, String name) throws Exception {
		try {
			return get(o, name);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	private static String texts(Object w) throws Exception {
		if (w == null) {
			return "";
		}
		String s = w.getClass().getName().equals("unnamed.WrappedText") ? get(w, "text") + "\n" : "";
		Object[] children = (Object[]) field(w, "children");
		for (int i = 0; children != null && i < children.length; i++) {
			s += texts(children[i]);
		}
		return s;
	}
}

package com.belvivik.app;

import static com.belvivik.app.RunningProgram.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** Helpers for the screens the client makes itself: focus by label, the phone's lcdui screens, the vibrator. */
final class ClientUi {

	static final Vector<Integer> vibrations = new Vector<Integer>();

	/** The texts of a widget and its children. */
	static String texts(Object widget) throws Exception {
		StringBuilder out = new StringBuilder();
		if (widget.getClass().getName().equals("unnamed.WrappedText")) {
			out.append(get(widget, "text")).append('\n');
		}
		Object[] children = (Object[]) get(widget, "children");
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i] != null) {
				out.append(texts(children[i]));
			}
		}
		return out.toString();
	}

	/** The screen on top of the canvas. */
	static Object top() throws Exception {
		Object[] screens = (Object[]) get("RenderCanvas", "screens");
		return screens[(Integer) get("RenderCanvas", "screenCount") - 1];
	}

	/** The texts of the innermost focused row of the top screen (its dialog when one is open). */
	static String focused() throws Exception {
		Object top = top();
		Object dialog = get(top, "dialog");
		return focused(dialog != null ? dialog : get(top, "content"));
	}

	private static String focused(Object widget) throws Exception {
		Object row = widget.getClass().getName().equals("unnamed.WidgetGroup") ? get(widget, "focused") : null;
		if (row != null) {
			String inner = focused(row);
			return inner != null ? inner : texts(row);
		}
		Object[] children = (Object[]) get(widget, "children");
		for (int i = 0; children != null && i < children.length; i++) {
			String inner = children[i] == null ? null : focused(children[i]);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** Moves the focus down (then up) with the keys until the focused row shows the line. */
	static void focus(String line) throws Exception {
		for (int i = 0; i < 60; i++) {
			String row = focused();
			if (row != null && ("\n" + row).contains("\n" + line + "\n")) {
				return;
			}
			key(i < 30 ? DOWN : UP);
		}
		throw new AssertionError("no row \"" + line + "\" on the screen: " + screenText());
	}

	/** Opens a row of the left soft key's menu. */
	static void menu(String item) throws Exception {
		key(SOFT_LEFT);
		await("the menu", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get(top(), "dialog") != null;
			}
		});
		focus(item);
		key(FIRE);
	}

	static Object settings() throws Exception {
		return get(app(), "loginScreen");
	}

	/** Opens a choice row and picks the option with this text. */
	static void choose(String row, String option) throws Exception {
		focus(row);
		key(FIRE);
		focus(option);
		key(FIRE);
	}

	/** What the phone shows: the program's canvas or one of its lcdui screens. */
	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static <T> T awaitCurrent(final Class<T> type) throws Exception {
		await(type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return type.isInstance(current());
			}
		});
		return type.cast(current());
	}

	@SuppressWarnings("unchecked")
	static String commands() throws Exception {
		StringBuilder out = new StringBuilder();
		for (Command c : (Vector<Command>) call(current(), "getCommands")) {
			out.append(c.getLabel()).append(',');
		}
		return out.toString();
	}

	/** Presses the command with this label on the shown lcdui screen, through the listener the program set. */
	@SuppressWarnings("unchecked")
	static void command(String label) throws Exception {
		Displayable shown = current();
		for (Command c : (Vector<Command>) call(shown, "getCommands")) {
			if (c.getLabel().equals(label)) {
				((CommandListener) call(shown, "getCommandListener")).commandAction(c, shown);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + shown);
	}

	/** Lets the emulator's device note each vibration (MicroEmulator's own device ignores them). */
	static void recordVibrations() throws Exception {
		Object device = DeviceFactory.getDevice();
		J2SEDevice recorder = new J2SEDevice() {
			public boolean vibrate(int duration) {
				vibrations.add(duration);
				return true;
			}
		};
		for (Class<?> c = device.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(recorder, f.get(device));
				}
			}
		}
		DeviceFactory.setDevice(recorder);
	}
}

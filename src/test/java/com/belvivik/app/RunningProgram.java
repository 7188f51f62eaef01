package com.belvivik.app;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.ChatServer;

/**
 * The program as a user runs it: the stand-in chat server on port 110 and the MIDlet in MicroEmulator without a
 * window, started once for the whole test run. The MIDlet's classes live in MicroEmulator's own class loader, so
 * the tests read and drive them by name.
 */
final class RunningProgram {

	/**
	 * STAR is the character code of '*'.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;

	private static ClassLoader loader;

	/**
	 * Never cleared, so it grows for the whole run. Tests compare from offsets.
	 */
	private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

	static synchronized void start() throws Exception {
		if (loader != null) {
			return;
		}
		// Output is kept before the server starts, so its first log line is captured.
		keepOutput();
		Thread server = new Thread() {
			public void run() {
				try {
					ChatServer.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();
		startMidlet();
	}

	/** The MIDlet alone, in MicroEmulator without a window. */
	static void startMidlet() throws Exception {
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--impl",
				"org.microemu.cldc.file.FileSystem", "com.belvivik.app.Application" });
		useCurrentMidlet();
	}

	static void useCurrentMidlet() {
		// type() loads through this loader, because the MIDlet's classes are not visible to the
		// test's own loader.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/**
	 * From now on all that is printed on standard output (the stand-in server logs each packet there, the SMS
	 * stand-in each message) is also kept for output().
	 */
	static synchronized void keepOutput() {
		// Wraps only once, so repeated calls do not nest tees and duplicate the copy.
		if (!(System.out instanceof Tee)) {
			System.setOut(new Tee(System.out, OUTPUT));
		}
	}

	static String output() throws Exception {
		synchronized (OUTPUT) {
			// Locks OUTPUT as the Tee does while copying, so a write is never read half done.
			// UTF-8 keeps the Cyrillic text intact.
			return OUTPUT.toString("UTF-8");
		}
	}

	/**
	 * Runs the step while the stand-in server waits to answer: it logs each request before it handles it, and the
	 * log waits for the kept output.
	 */
	static void beforeTheServerAnswers(Callable<?> step) throws Exception {
		// While the step holds OUTPUT, any print stalls at its copy, so the server thread waits at
		// its log line before handling the request.
		synchronized (OUTPUT) {
			step.call();
		}
	}

	/** A stream that also writes into copy. */
	static final class Tee extends PrintStream {
		Tee(final PrintStream real, final ByteArrayOutputStream copy) {
			super(new OutputStream() {
				public void write(int b) {
					write(new byte[] { (byte) b }, 0, 1);
				}

				public void write(byte[] b, int off, int len) {
					real.write(b, off, len);
					// copy is OUTPUT, the lock shared with output() and beforeTheServerAnswers.
					synchronized (copy) {
						copy.write(b, off, len);
					}
				}
			}, true);
		}
	}

	static Class<?> type(String name) throws Exception {
		// A name without a dot is taken from package unnamed, so "RenderCanvas" loads
		// unnamed.RenderCanvas.
		return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
	}

	/** A field of an object, or a static field when target is a class name. */
	static Object get(Object target, String name) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		// Walks superclasses so inherited private fields are found. The subclass's field wins on a
		// name clash.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// With a class name as target, only static fields can be read. An instance field
				// gets the String as its target and throws.
				return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method by name and argument count, on an object or, with a class name, a static one. */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> c = target instanceof String ? type((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// Matched by name and argument count only, and the first match wins among
				// overloads of equal count.
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object app() throws Exception {
		return get("com.belvivik.app.Application", "instance");
	}

	/** Presses and releases a key on the program's canvas, as the phone's keypad does. */
	static void key(int code) throws Exception {
		Object canvas = get("RenderCanvas", "instance");
		call(canvas, "keyPressed", code);
		call(canvas, "keyReleased", code);
		// The pause gives the program time to handle the key before the next step.
		Thread.sleep(150);
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for 15 s. An exception counts as not yet, so conditions may read
		// fields that are still null.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// not there yet
			}
		}
		fail("timed out waiting for " + what + "; screen shows: " + screenText());
	}

	static void awaitText(final String text) throws Exception {
		await("\"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return screenText().contains(text);
			}
		});
	}

	/** All texts on the screens the canvas shows, top screen last. */
	static String screenText() throws Exception {
		StringBuilder out = new StringBuilder();
		Object[] screens = (Object[]) get("RenderCanvas", "screens");
		int count = (Integer) get("RenderCanvas", "screenCount");
		// Identity map, so each object is visited once and cycles between widgets end.
		Map<Object, Object> seen = new IdentityHashMap<Object, Object>();
		for (int i = 0; i < count; i++) {
			collect(screens[i], out, seen);
		}
		return out.toString();
	}

	private static void collect(Object o, StringBuilder out, Map<Object, Object> seen) throws Exception {
		if (o == null || seen.put(o, o) != null) {
			return;
		}
		if (o.getClass().isArray()) {
			// Primitive arrays hold no texts.
			if (!o.getClass().getComponentType().isPrimitive()) {
				for (int i = 0; i < Array.getLength(o); i++) {
					collect(Array.get(o, i), out, seen);
				}
			}
			return;
		}
		if (o.getClass().getName().equals("unnamed.WrappedText")) {
			out.append(get(o, "text")).append('\n');
		}
		// Only the program's classes in package unnamed are walked. Skipping parent and listener
		// keeps the walk from leaving the screen.
		for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("unnamed."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("parent")
						&& !f.getName().equals("listener")) {
					f.setAccessible(true);
					Object v = f.get(o);
					if (v != null && (v.getClass().isArray() || v.getClass().getName().startsWith("unnamed."))) {
						collect(v, out, seen);
					}
				}
			}
		}
	}
}

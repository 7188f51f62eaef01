/*
 * Drives the settings screen with key presses, then checks that the chosen values reach
 * Application's static fields. It then ends the MIDlet, starts a new one and reads the same fields
 * from the new class. The second half depends on the changes made in the first half.
 */
package com.belvivik.app;

import static com.belvivik.app.ClientUi.*;
import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The settings screen, and the saved settings at the next start (this test restarts the MIDlet). */
public class SettingsTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		awaitText("Стенд: главное меню");
	}

	@Test
	public void settingsShowTheirValuesAreSavedAndReadAtTheNextStart() throws Exception {
		menu("Настройки");
		awaitText("Часовой пояс");
		focus("Часовой пояс");
		assertEquals("Часовой пояс\n0\n", focused());
		focus("Показывать время в чате");
		key(FIRE);
		choose("Часовой пояс", "-3");
		assertEquals("Часовой пояс\n-3\n", focused());
		focus("Увеличивать графику");
		key(FIRE);
		key(SOFT_RIGHT);
		awaitText("Часть настроек сработает при следующем запуске приложения");
		// These fields are read by class name, so the values checked are the ones the current
		// MIDlet uses.
		assertEquals(-3, get("com.belvivik.app.Application", "timeOffset"));
		assertEquals(true, get("com.belvivik.app.Application", "showTimestamps"));

		// the user leaves with "выход" and starts the program again
		key(STAR);
		key(SOFT_RIGHT);
		// The old MIDlet is kept so the wait below can tell when it has been replaced.
		final Object old = MIDletBridge.getCurrentMIDlet();
		await("the program to end", new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != old;
			}
		});
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		final Object started = MIDletBridge.getCurrentMIDlet();
		// The classes differ, so the new start has its own static fields. Values read from it can
		// only come from what the first run saved.
		assertNotSame(old.getClass(), started.getClass());
		// Reading the statics before session is set could see defaults rather than the saved
		// settings.
		await("the new start to pass the settings", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return get(started, "session") != null;
			}
		});
		Class<?> app = started.getClass();
		// Reflection is needed because the compiled Application reference points to the old class.
		assertEquals(-3, app.getField("timeOffset").get(null));
		assertTrue((Boolean) app.getField("showTimestamps").get(null));
		assertTrue((Boolean) app.getField("scaleGraphics").get(null));
	}
}

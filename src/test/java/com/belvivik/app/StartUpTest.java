/*
 * Starts the program once for all its tests and waits for the main menu. It then checks four
 * things: nothing was logged at start, the left soft key opens the popup menu and the right one
 * closes it, RenderCanvas has an off-screen buffer, and icons 0 to 39 can be cut.
 */
package com.belvivik.app;

import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartUpTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		awaitText("Стенд: главное меню");
	}

	@Test
	public void startsWithoutAnExceptionInTheLog() throws Exception {
		// An empty log buffer means nothing was logged during start-up.
		assertEquals("", get(app(), "logBuffer").toString());
	}

	@Test
	public void keysReachTheProgramAndOpenAndCloseTheSoftKeyMenu() throws Exception {
		assertFalse(screenText().contains("Новые сообщения"));
		key(SOFT_LEFT);
		awaitText("Новые сообщения");
		key(SOFT_RIGHT);
		// Closing is awaited, not asserted at once, because the screen updates after the key is
		// handled.
		await("the menu to close", () -> !screenText().contains("Новые сообщения"));
	}

	@Test
	public void aPhoneWithWorkingCopyAreaAndMemoryEnoughPaintsThroughTheOffScreenBuffer() throws Exception {
		assertNotNull(get("RenderCanvas", "buffer"));
	}

	@Test
	public void everyIconOfTheIconSheetCanBeCut() throws Exception {
		// Icon indices 0 to 39 are each cut.
		for (int i = 0; i < 40; i++) {
			assertNotNull("icon " + i, call("SkinFactory", "getIconSprite", i));
		}
	}
}

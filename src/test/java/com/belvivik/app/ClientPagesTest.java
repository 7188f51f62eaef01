/*
 * Checks the pages the client builds itself by pressing keys in one running program that the class
 * starts once, so each test opens its page through the left soft key's menu from the main menu.
 * Saved settings are checked on screen and in the application's static fields through reflection.
 * The last test also writes those fields and the default time zone, and puts them back in a
 * finally block.
 */
package com.belvivik.app;

import static com.belvivik.app.ClientUi.*;
import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pages the client makes itself from the main menu: about, settings checks, the clock. */
public class ClientPagesTest {

	/**
	 * Class name handed to the reflection helpers to reach the application's static settings
	 * fields.
	 */
	private static final String APP = "com.belvivik.app.Application";

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		awaitText("Стенд: главное меню");
	}

	@Test
	public void aboutPageShowsTheTextAndGoesBack() throws Exception {
		menu("О программе");
		awaitText("Всемирный интерактивный мобильный чат.");
		assertTrue(screenText().contains("О программе\n"));
		assertTrue(screenText().contains("назад\n"));
		key(SOFT_RIGHT);
		await("the page to close", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !screenText().contains("Всемирный");
			}
		});
	}

	@Test
	public void clockShowsTheTimeWithTheChosenTimeZone() throws Exception {
		menu("Настройки");
		awaitText("Часовой пояс");
		choose("Часовой пояс", "+2");
		key(SOFT_RIGHT);
		// Polls, since the program redraws the clock text on its own schedule; with the phone at
		// 23:40 the expected text is 01:40.
		awaitClock(2);
	}

	@Test
	public void settingsAskForALockCodeTwiceAndTellWhenARestartIsNeeded() throws Exception {
		menu("Настройки");
		awaitText("Часовой пояс");
		focus("Защитный код при запуске");
		key(FIRE);
		key(SOFT_RIGHT);
		// With the lock switched on and no code typed, saving is refused with this notice.
		awaitText("Код не должен быть пустым");
		key(FIRE);
		key(DOWN);
		typeIntoFocusedRow("1234");
		focus("Код (повтор):");
		typeIntoFocusedRow("4321");
		key(SOFT_RIGHT);
		awaitText("Коды не совпадают");
		key(FIRE);
		// A refused save must leave the stored lock off.
		assertFalse((Boolean) get(APP, "startupLock"));
		typeIntoFocusedRow("1234");
		focus("Увеличивать графику");
		key(FIRE);
		key(SOFT_RIGHT);
		awaitText("Часть настроек сработает при следующем запуске приложения");
		assertTrue((Boolean) get(APP, "startupLock"));
		assertEquals("1234", get(APP, "startupKey"));
		key(FIRE);
	}

	@Test
	public void aNegativeTimeZoneWrapsTheHourInTheClockAndInChatTimes() throws Exception {
		Calendar oneAm = Calendar.getInstance();
		oneAm.set(Calendar.HOUR_OF_DAY, 1);
		oneAm.set(Calendar.MINUTE, 5);
		// Seconds since the epoch for 01:05 today in the phone's zone; with the offset of -3 set
		// below, the shown hour is (1 - 3 + 24) % 24 = 22.
		int time = (int) (oneAm.getTimeInMillis() / 1000);
		TimeZone zone = TimeZone.getDefault();
		Object offset = get(APP, "timeOffset"), timestamps = get(APP, "showTimestamps");
		try {
			type(APP).getField("timeOffset").set(null, -3);
			type(APP).getField("showTimestamps").set(null, true);
			Object room = type("ChatMessage").getConstructor(String.class, int.class, boolean.class, int.class)
				.newInstance("текст", 7, false, time);
			type("ChatMessage").getField("senderName").set(room, "Аня");
			String line = texts(call(room, "createView", (Object) null));
			assertTrue(line, line.contains("Аня[/color][/b] [color=#999999](22:05)"));
			Object command = type("Command2").getConstructor(int.class).newInstance(1);
			Object own = type("PrivateMessage").getConstructors()[0].newInstance(7, "Аня", "текст", command, null, time);
			line = texts(call(own, "toListItem", (Object) null));
			assertTrue(line, line.contains("Аня[/color][/b] [color=#999999](22:05)"));

			// the clock at one in the morning
			Calendar now = Calendar.getInstance();
			// Shifts the default zone so the local hour becomes 1: the extra hours are (37 - H) %
			// 24 - 12, so for H = 15 that is +10 (15 + 10 = 25, so 1) and for H = 13 it is -12,
			// keeping the shift between -12 and +11 hours.
			TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(now.getTimeInMillis())
				+ ((37 - now.get(Calendar.HOUR_OF_DAY)) % 24 - 12) * 3600000, "one in the morning"));
			// Zeroing the next check time and waking the render thread lets the clock be
			// recomputed under the new zone without waiting.
			type("RenderCanvas").getField("nextClockCheck").set(null, 0L);
			call("RenderCanvas", "wakeRenderThread");
			awaitClock(-3);
		} finally {
			TimeZone.setDefault(zone);
			type(APP).getField("timeOffset").set(null, offset);
			type(APP).getField("showTimestamps").set(null, timestamps);
			type("RenderCanvas").getField("nextClockCheck").set(null, 0L);
		}
	}

	/** The bottom bar's clock shows the phone's time with the offset. */
	private static void awaitClock(final int offset) throws Exception {
		await("the clock with offset " + offset, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Calendar now = Calendar.getInstance();
				// Adding 24 before the modulo keeps negative offsets in range: hour 1 with offset
				// -3 gives 22, and hour 23 with offset 2 gives 1.
				int h = (now.get(Calendar.HOUR_OF_DAY) + offset + 24) % 24, m = now.get(Calendar.MINUTE);
				String text = (String) get(get("RenderCanvas", "timeText"), "text");
				return text.equals((h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m);
			}
		});
	}

	/** Opens the focused text field in the phone's text box, types and presses "ок". */
	private static void typeIntoFocusedRow(String text) throws Exception {
		key(FIRE);
		awaitCurrent(TextBox.class).setString(text);
		command("ок");
		// Waits until the canvas is back so the next key presses reach the program's form.
		awaitCurrent(javax.microedition.lcdui.Canvas.class);
	}
}

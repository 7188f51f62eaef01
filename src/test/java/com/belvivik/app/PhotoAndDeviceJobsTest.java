package com.belvivik.app;

import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * SMS, web link, image picker, photo upload and camera, each chosen from the stand-in server's main menu. The
 * phone's memory card (MicroEmulator's file system under user.home) holds the picture from stubs/filesystem and a
 * text file, and the phone claims snapshot encodings, so the photo screen offers both the camera and the files.
 */
public class PhotoAndDeviceJobsTest {

	static final File PHOTO = new File("stubs/filesystem/e/photos/landscape.jpg");
	static final StringBuffer messages = new StringBuffer();

	@BeforeClass
	public static void startProgram() throws Exception {
		File home = new File("target/phone-home").getAbsoluteFile();
		File photos = new File(home, ".microemulator/filesystem/e/photos");
		photos.mkdirs();
		Files.copy(PHOTO.toPath(), new File(photos, PHOTO.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File(photos, "notes.txt").createNewFile();
		System.setProperty("user.home", home.getPath());
		System.setProperty("video.snapshot.encodings", "encoding=jpeg");
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				messages.append(text).append('\n');
			}
		});
		start();
	}

	/** Runs the server's "home" action (type 6) and fires the main menu row with the given key. */
	static void choose(String key) throws Exception {
		final Object before = get(app(), "middleScreen");
		call("RenderCanvas", "postEvent", app(), -1417360978, new Object[] { 1 });
		await("a new main menu", () -> get(app(), "middleScreen") != before && !shown(get(app(), "progressScreen"))
				&& screenText().contains("Стенд: главное меню"));
		Object menu = get(app(), "middleScreen");
		Vector<?> items = (Vector<?>) get(menu, "items");
		int row = 0;
		while (!key.equals(get(items.elementAt(row), "key"))) {
			row++;
		}
		for (int cur; (cur = (Integer) get(menu, "cursorPos")) != row;) {
			key(cur < row ? DOWN : UP);
		}
		key(FIRE);
	}

	static boolean shown(Object screen) throws Exception {
		Object[] screens = (Object[]) get("RenderCanvas", "screens");
		for (int i = 0; i < (Integer) get("RenderCanvas", "screenCount"); i++) {
			if (screens[i] == screen) {
				return true;
			}
		}
		return false;
	}

	/** The text of the focused row on the top screen, found through dialogs, contents and focused children. */
	static String focused() throws Exception {
		Object w = ((Object[]) get("RenderCanvas", "screens"))[(Integer) get("RenderCanvas", "screenCount") - 1];
		while (w != null && !w.getClass().getName().equals("unnamed.WrappedText")) {
			Object next = null;
			for (String field : new String[] { "dialog", "focused", "content" }) {
				try {
					if ((next = get(w, field)) != null) {
						break;
					}
				} catch (NoSuchFieldException e) {
					// not this kind of widget
				}
			}
			w = next != null || (Integer) get(w, "childCount") == 0 ? next : ((Object[]) get(w, "children"))[0];
		}
		return w == null ? null : (String) get(w, "text");
	}

	/** Moves the focus down to the row with the given text and presses fire on it, held for a moment as a thumb does. */
	static void fire(String text) throws Exception {
		awaitText(text);
		for (int i = 0; i < 20 && !text.equals(focused()); i++) {
			key(DOWN);
		}
		assertEquals(text, focused());
		Object canvas = get("RenderCanvas", "instance");
		call(canvas, "keyPressed", FIRE);
		Thread.sleep(200);
		call(canvas, "keyReleased", FIRE);
		Thread.sleep(150);
	}

	static void awaitUploadChoice() throws Exception {
		choose("upload");
		awaitText("Выбор изображения");
	}

	@Test
	public void yesOnTheSmsPageSendsTheTextThenRunsTheAction() throws Exception {
		choose("sms");
		fire("да");
		awaitText("Подтверждена SMS на номер 1234");
		assertTrue(output().contains("SMS to 1234: BV "));
	}

	@Test
	public void aWebLinkGoesToThePhoneThenTheActionRuns() throws Exception {
		choose("url");
		awaitText("Клиент открыл адрес:\nhttp://belvivik.ru/standin?user=");
		await("the URL request", () -> messages.indexOf("following URL: http://belvivik.ru/standin?user=") >= 0);
	}

	@Test
	public void thumbnailsLoadAndTheChosenIdGoesToTheServer() throws Exception {
		choose("picker");
		await("the picker", () -> get(app(), "middleScreen").getClass().getName().equals("unnamed.ImagePicker"));
		final Object picker = get(app(), "middleScreen");
		final Object[] slots = (Object[]) get(get(get(picker, "screen"), "content"), "items");
		await("the first two thumbnails", () -> get(slots[0], "image") != null && get(slots[1], "image") != null);
		int next = (Integer) get(slots[1], "itemId");
		assertEquals(get(slots[0], "itemId"), get(picker, "imageId"));
		key(RIGHT);
		key(FIRE);
		awaitText("Выбрана картинка img_id = " + next);
	}

	@Test
	public void aPictureFromTheMemoryCardGoesToTheServer() throws Exception {
		awaitUploadChoice();
		fire("файл");
		fire("e/");
		fire("photos/");
		fire(PHOTO.getName());
		awaitText("Загрузить файл [b]" + PHOTO.getName() + "[/b] (1 кбайт)?");
		fire("да");
		awaitText("Получено " + PHOTO.length() + " байт.\nПоля: [params.img: " + PHOTO.length() + " байт]");
		assertFalse("the phone's copy of the photo is still open", photoOpen());
	}

	/** Whether this process still has the phone's copy of the photo open (Linux lists open files in /proc/self/fd). */
	static boolean photoOpen() {
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (fd.getCanonicalPath().endsWith("/photos/" + PHOTO.getName())) {
					return true;
				}
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return false;
	}

	@Test
	public void theCameraPathEndsAtTheCameraErrorPageAndCancelGoesBack() throws Exception {
		awaitUploadChoice();
		fire("камера");
		awaitText("Ошибка при работе с камерой");
		key(FIRE);
		await("the error page to close", () -> !screenText().contains("Ошибка при работе с камерой"));
		key(SOFT_RIGHT);
		await("the server's previous screen", () -> get(app(), "topScreen") == null);
	}

	@Test
	public void noAndCancelBackOutWithoutSendingAndOnlyPicturesCanBeChosen() throws Exception {
		choose("sms");
		int sent = output().split("SMS to ").length;
		fire("нет");
		awaitText("Стенд: главное меню");
		assertEquals(sent, output().split("SMS to ").length);

		awaitUploadChoice();
		fire("файл");
		fire("e/");
		fire("photos/");
		fire("notes.txt");
		fire(PHOTO.getName());
		awaitText("Загрузить файл [b]" + PHOTO.getName());
		assertFalse(screenText().contains("[b]notes.txt"));
		fire("нет");
		await("the question to close", () -> !screenText().contains("Загрузить файл"));
		assertTrue(screenText().contains("Выбор файла"));
		key(SOFT_RIGHT);
		fire("отмена");
		await("the server's previous screen", () -> get(app(), "topScreen") == null);
		awaitText("Стенд: главное меню");
	}
}

package com.belvivik.app;

import static com.belvivik.app.RunningProgram.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Server-driven lists, forms, pop-up menus, pages and dialogs, and the request rules behind them. */
public class ServerScreensTest {

	static final int HASH = 35;

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
		awaitText("Стенд: главное меню");
	}

	/** Each test starts at the main menu, reached with the '#' key (home, 4/0). */
	@Before
	public void home() throws Exception {
		final Object before = get(app(), "middleScreen");
		key(HASH);
		await("the main menu after home", () -> get(app(), "middleScreen") != before && idle()
				&& "Стенд: главное меню".equals(get(get(app(), "middleScreen"), "caption")));
	}

	@Test
	public void listShowsEveryRowTypeIconsAndTabsAndSendsTheChosenRowsKey() throws Exception {
		open("Список");
		awaitText("Список, вкладка 1");
		for (String row : new String[] { "Текстовая строка (нажми)", "с подсказкой", "Стрелки: 0", "Текстовое поле",
				"Флажок", "Выбор", "один", "Метка: открыта вкладка 1", "Неактивная строка (тип 2)", "Строки", "Третья",
				"отправить", "назад" }) {
			assertTrue(row, screenText().contains(row + "\n"));
		}
		assertNotNull("built-in icon", call(get(find(middle(), "Текстовая строка (нажми)"), "parent"), "findChildByTag", 1));
		Object serverIcon = call(get(find(middle(), "Метка: открыта вкладка 1"), "parent"), "findChildByTag", 1);
		assertEquals("rc_img icon", 16, get(serverIcon, "widthSpec"));

		Object arrows = find(middle(), "Стрелки: 0"), arrowsIcon = call(get(arrows, "parent"), "findChildByTag", 1);
		assertTrue("the arrow row's text beside its icon",
				(Integer) get(arrows, "posX") >= (Integer) get(arrowsIcon, "posX") + (Integer) get(arrowsIcon, "width"));
		focus("Стрелки");
		int mark = output().length();
		Object canvas = get("RenderCanvas", "instance");
		for (int code : new int[] { RIGHT, LEFT }) {        // each key held a moment, so its answer comes before the release
			call(canvas, "keyPressed", code);
			Thread.sleep(150);
			call(canvas, "keyReleased", code);
			awaitText("Стрелки: " + (code == RIGHT ? 1 : 0) + "\n");
		}
		Thread.sleep(300);
		assertEquals("one request a press", 2, output().substring(mark).split("\"arrow\"", -1).length - 1);
		tap(find(middle(), "Третья"));
		awaitText("Список, вкладка 3");
		tap(find(middle(), "Текстовая строка (нажми)"));
		awaitText("Строка key = row_text, cur_pos = 0");
	}

	@Test
	public void formSendsTypedTextCheckAndChoiceAndEnablesSubmitOnlyWhenChecked() throws Exception {
		open("Форма со страницами");
		awaitText("Форма, страница 1 из 3");
		focus("Имя");
		key(SOFT_LEFT);
		await("the phone's text box", () -> get("RenderCanvas", "textHandler") != null);
		Object box = get("RenderCanvas", "textBox");
		call(box, "setString", "Вася");
		call(get("RenderCanvas", "instance"), "commandAction", get("RenderCanvas", "okCommand"), box);
		awaitText("Вася\n");

		focus("Отправить");
		assertEquals("submit is off until the box is checked", 0, (Integer) get(focused(), "state") & 1);
		focus("Согласен");
		key(SOFT_LEFT);
		focus("Отправить");
		assertEquals(1, (Integer) get(focused(), "state") & 1);
		focus("Город");
		key(SOFT_LEFT);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		awaitText("Казань\n");
		focus("Отправить");
		key(SOFT_LEFT);
		awaitText("name = \"Вася\"\nabout = \"\"\npin = \"\"\nagree = 1\ncity = 2 (Казань)");
	}

	@Test
	public void popupMenuRunsCommandsFromItsSubmenuAndSendsCheckAndRadioState() throws Exception {
		open("Всплывающее меню");
		awaitText("Откройте меню левой кнопкой");
		key(SOFT_LEFT);
		menuChoose("Подменю");
		await("the submenu", () -> text(menu()).contains("Команда B"));
		menuChoose("Команда B");
		awaitText("Команда: B\nСостояние меню (meta): {color: \"red\"}");

		home();
		open("Всплывающее меню");
		awaitText("Откройте меню левой кнопкой");
		key(SOFT_LEFT);
		assertTrue("a radio row without a key", text(menu()).contains("Радио без ключа"));
		menuChoose("Радио: синий");
		awaitText("Команда: radio\nСостояние меню (meta): {color: \"blue\"}");

		home();
		open("Всплывающее меню");
		awaitText("Откройте меню левой кнопкой");
		key(SOFT_LEFT);
		menuChoose("Флажок");
		awaitText("Команда: check\nСостояние меню (meta): {chk: 1, color: \"blue\"}");
	}

	@Test
	public void textPageWithImageDialogWithAnswersAndImageView() throws Exception {
		open("Текстовая страница");
		awaitText("Страница 1 из 3");
		Object text = find(middle(), "[b]Страница 1 из 3[/b]");
		assertTrue(((String) get(text, "text")).endsWith("Картинка из rc_img:\n\u0005\u0000"));
		assertNotNull("the inline image", call(get(text, "imageSource"), "getImage", 0));

		home();
		open("Диалог с ответами");
		awaitText("Как дела, ");
		key(DOWN);
		key(FIRE);
		awaitText("Вы ответили: key = bad («Плохо»)");

		home();
		open("Просмотр картинки");
		await("the image view", () -> get(app(), "topScreen") != null && idle());
		Object group = ((Object[]) get(get(get(get(app(), "topScreen"), "content"), "content"), "children"))[0];
		Object image = ((Object[]) get(group, "children"))[0];
		assertEquals(160, get(image, "widthSpec"));
		assertEquals(100, get(image, "heightSpec"));
		key(FIRE);
		await("the image view to close", () -> get(app(), "topScreen") == null && idle());
	}

	@Test
	public void backHomeAndBackOnTheWaitDropsTheLateAnswer() throws Exception {
		open("Текстовая страница");
		awaitText("Страница 1 из 3");
		key(SOFT_LEFT);
		awaitText("Стенд: главное меню");
		open("Текстовая страница");
		awaitText("Страница 1 из 3");
		key(SOFT_RIGHT);
		awaitText("Стенд: главное меню");

		Object menu = middle();
		open("Медленный ответ");
		awaitText("Загрузка...");
		key(STAR);
		await("the wait to close", () -> idle());
		Thread.sleep(6000);
		assertFalse(screenText().contains("пришёл через 5 секунд"));
		assertTrue(middle() == menu);
	}

	@Test
	public void serverErrorPushedActionAndSoftKeyUpdate() throws Exception {
		open("Ошибка сервера");
		awaitText("Ошибка сервера\n");
		assertTrue(idle());
		key(FIRE);
		await("the error page to close", () -> !screenText().contains("Ошибка сервера\n"));

		open("Действие от сервера");
		awaitText("Клиент выполнил действие №");

		home();
		open("Обновить кнопки");
		await("the new right soft key", () -> "выход (1)".equals(get(get(bar(), "rightCommand"), "label")));
		assertEquals("меню", get(get(bar(), "leftCommand"), "label"));
		await("the new logo", () -> get(get(get(get(app(), "middleScreen"), "logoSkin"), "content"), "width").equals(120));
	}

	@Test
	public void leftAndRightKeysTurnPagesTheWayTheyPoint() throws Exception {
		open("Форма со страницами");
		awaitText("Форма, страница 1 из 3");
		key(RIGHT);
		awaitText("Форма, страница 2 из 3");
		key(LEFT);
		awaitText("Форма, страница 1 из 3");
	}

	@Test
	public void roomMenuHidesItemsByHideOnWhileNobodyIsSelected() throws Exception {
		open("Чат-комната");
		await("the room", () -> get(app(), "activeScreen") != null && idle());
		key(SOFT_LEFT);
		final Object room = get(app(), "activeScreen");
		await("the room menu", () -> text(get(get(room, "rootPanel"), "dialog")).contains("Написать"));
		assertFalse(text(get(get(room, "rootPanel"), "dialog")).contains("Ответить выбранному"));
		key(SOFT_RIGHT);
		await("the room menu to close", () -> get(get(room, "rootPanel"), "dialog") == null);
	}

	@Test
	public void doubleUnderlineKeepsItsColorOnAWrappedLine() throws Exception {
		Object text = type("WrappedText").getConstructor(String.class).newInstance("[ducolor=#ff0000]один два три четыре");
		type("WrappedText").getField("ellipsize").set(text, false);
		call(text, "measure", 0x40000000 | 60, 0);
		int height = (Integer) get(text, "measuredHeight"), first = ((int[]) get(text, "lineHeights"))[0];
		call(text, "setBounds", 0, 0, 60, height);
		Image image = Image.createImage(60, height);
		call(text, "paint", image.getGraphics());
		int[] rgb = new int[60 * (height - first - 2)];          // the first line's lower stroke lies on the second's top row
		image.getRGB(rgb, 0, 60, 0, first + 2, 60, height - first - 2);
		assertTrue("a red underline on the second line", Arrays.stream(rgb).anyMatch(c -> (c & 0xffffff) == 0xff0000));
	}

	@Test
	public void textFieldRowKeepsALongLabelInsideTheRow() throws Exception {
		Constructor<?> bar = type("CommandBar").getDeclaredConstructor(int.class);
		bar.setAccessible(true);
		Object row = bar.newInstance(3), label = type("WrappedText").getConstructor(String.class)
				.newInstance("Подпись поля, которая намного длиннее, чем вся строка на экране телефона"), value = type("WrappedText").newInstance();
		type("Widget").getField("tag").set(label, 2);
		type("Widget").getField("tag").set(value, 4);
		type("Widget").getField("widthSpec").set(value, 0xFFFFFF);
		call(row, "addChild", label);
		call(row, "addChild", value);
		call(row, "measure", 0x40000000 | 240, 0);
		call(row, "setBounds", 0, 0, 240, get(row, "measuredHeight"));
		assertTrue("the label ends inside the row", (Integer) get(label, "posX") + (Integer) get(label, "width") <= 240);
	}

	// ---- the program's screens, read and driven as the user sees them ----

	/** True when no "Загрузка..." wait is shown. */
	static boolean idle() throws Exception {
		return !(Boolean) get(get(app(), "progressScreen"), "visible");
	}

	/** The view of the middle screen: a list's root or a page's content. */
	static Object middle() throws Exception {
		Object screen = get(app(), "middleScreen");
		return get(screen, type("ItemListView").isInstance(screen) ? "root" : "content");
	}

	static Object bar() throws Exception {
		return get(middle(), "bottomBar");
	}

	static Object focused() throws Exception {
		return get(call(get(middle(), "content"), "findChildByTag", 303506421), "focused");
	}

	/** The shown pop-up menu's rows. */
	static Object menu() throws Exception {
		return ((Object[]) get(get(middle(), "dialog"), "children"))[0];
	}

	/** All texts of a widget and its children. */
	static String text(Object widget) throws Exception {
		StringBuilder out = new StringBuilder();
		if (widget != null && widget.getClass().getName().equals("unnamed.WrappedText")) {
			out.append(get(widget, "text")).append(' ');
		}
		for (int i = 0; widget != null && i < (Integer) get(widget, "childCount"); i++) {
			out.append(text(((Object[]) get(widget, "children"))[i]));
		}
		return out.toString();
	}

	/** The text widget under a view or widget whose text starts with start. */
	static Object find(Object view, String start) throws Exception {
		Object widget = isView(view) ? get(view, "content") : view;
		if (widget.getClass().getName().equals("unnamed.WrappedText") && ((String) get(widget, "text")).startsWith(start)) {
			return widget;
		}
		for (int i = 0; i < (Integer) get(widget, "childCount"); i++) {
			Object found = find(((Object[]) get(widget, "children"))[i], start);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the middle of a widget with the pointer. */
	static void tap(Object widget) throws Exception {
		int x = (Integer) get(widget, "width") / 2, y = (Integer) get(widget, "height") / 2;
		Object o = widget;
		for (; !isView(o); o = get(o, "parent")) {
			x += (Integer) get(o, "posX");
			y += (Integer) get(o, "posY");
		}
		Object canvas = get("RenderCanvas", "instance");
		call(canvas, "pointerPressed", x + (Integer) get(o, "offsetX"), y + (Integer) get(o, "offsetY"));
		call(canvas, "pointerReleased", x + (Integer) get(o, "offsetX"), y + (Integer) get(o, "offsetY"));
		Thread.sleep(150);
	}

	/** A ViewContainer, as opposed to a widget. */
	static boolean isView(Object o) throws Exception {
		return type("ViewContainer").isInstance(o);
	}

	/** Moves the list's focus down to the row whose text contains label. */
	static void focus(String label) throws Exception {
		for (int i = 0; i < 30 && !text(focused()).contains(label); i++) {
			key(DOWN);
		}
		assertTrue(label, text(focused()).contains(label));
	}

	/** Chooses a main menu row with the fire key. */
	static void open(String label) throws Exception {
		focus(label);
		key(FIRE);
	}

	/** Moves the pop-up menu's focus to label and fires it. */
	static void menuChoose(String label) throws Exception {
		for (int i = 0; i < 12 && !text(get(menu(), "focused")).contains(label); i++) {
			key(DOWN);
		}
		key(FIRE);
	}
}

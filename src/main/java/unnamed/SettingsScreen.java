package unnamed;

import com.belvivik.app.Application;

public final class SettingsScreen extends ItemListView {

    public SettingsScreen() {
        super(-1);
        dark = true;
        caption = "";
    }

    public final void buildLayout() {
        addItem(newCheckItem("vibration", true, null,
                "Разрешить вибрацию", null, true, false,
                Application.vibration));
        addItem(newCheckItem("sound", true, null,
                "Разрешить звуки", null, true, false,
                Application.sound));
        addItem(newChoiceItem("volume", true, null,
                "Громкость звука", new String[] { "", "", "" },
                Application.volume));
        addItem(newCheckItem("time", true, null,
                "Показывать часы", null, true, false,
                Application.showTime));
        addItem(newCheckItem("timestamps", true, null,
                "Показывать время в чате", null, true, false,
                Application.showTimestamps));

        String[] labels = new String[24];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (i - 12 > 0 ? "+" : "") + (i - 12);
        }
        addItem(newChoiceItem("time_offset", true, null,
                "Часовой пояс", labels, Application.timeOffset + 12));

        addItem(newChoiceItem("fontsize", true, null,
                "Шрифт интерфейса", new String[] { "", "", "" },
                Application.fontSizeSetting));

        String[] imgPos = new String[2];
        imgPos[0] = "";
        imgPos[1] = "";
        addItem(newChoiceItem("imageonbottom", true, null,
                "", imgPos, Application.imageOnBottom == true ? 1 : 0));

        addItem(newChoiceItem("chatfontsize", true, null,
                "Размер шрифта в чате", new String[] { "", "", "" },
                Application.chatFontSize));

        addItem(newChoiceItem("privateclassic", true, null,
                "Тема привата", new String[] { "", "" }, 
                Application.privateClassic ? 1 : 0));

        addItem(newCheckItem("scalegraphics", true, null,
                "Увеличивать графику", "", true, false,
                Application.scaleGraphics));

        addItem(newCheckItem("forcecache", true, null,
                "Плавная прокрутка", "", true, false,
                Application.forceCacheActive));

        addItem(newCheckItem("photopreview", true, null,
                "", "Используется больше памяти", true, false,
                Application.photoPreview));

        addItem(newSeparatorItem());

        addItem(newTextItem(null, null, true, null,
                "Сортировка сообщений", null, false, false, false, null));

        addItem(newChoiceItem("chatsorting", true, null,
                "В общем чате", new String[] { "от новых к старым", "от старых к новым" }, Application.chatSorting ? 1 : 0));

        addItem(newChoiceItem("privatesorting", true, null,
                "В привате", new String[] { "от новых к старым", "от старых к новым" }, Application.privateSortingReversed ? 0 : 1));

        addItem(newSeparatorItem());

        addItem(newCheckItem("startupLock", true, null,
                "Защитный код при запуске", null, true, false,
                Application.startupLock));

        addItem(newSpinnerItem("startupKey", Application.startupLock,
                new String[] { "startupLock" }, "",
                null, Application.startupKey, 1, true, 65536, 16, false, false));
        addItem(newSpinnerItem("startupKeyRepeat", Application.startupLock,
                new String[] { "startupLock" }, "Код (повтор):",
                null, Application.startupKey, 1, true, 65536, 16, false, false));

        super.buildLayout();

        root.selectCommand = new Command2(-1968399077);
        ButtonBar cmdMenu = new ButtonBar(true);
        cmdMenu.setLeftCommand(new Command2(420002212), "");
        cmdMenu.setRightCommand(new Command2(-1968399077), "");
        root.bottomBar = cmdMenu;
    }

    public final void handleEvent(Object sender, int eventType, Object[] params) {
        if (eventType == -1968399077) {
            TypedValue st = processOutgoing(TypedValue.ofPairs(new Object[0]));
            boolean vib = st.get("vibration").getInt() != 0;
            boolean snd = st.get("sound").getInt() != 0;
            int vol = st.get("volume").getInt();
            boolean timeVis = st.get("time").getInt() != 0;
            boolean tsVis = st.get("timestamps").getInt() != 0;
            int offset = st.get("time_offset").getInt() - 12;
            int fsIdx = st.get("fontsize").getInt();
            boolean imgBottom = st.get("imageonbottom").getInt() != 0;
            int chatFs = st.get("chatfontsize").getInt();
            boolean chatSortNew = st.get("chatsorting").getInt() != 0;
            boolean privSortReversed = st.get("privatesorting").getInt() == 0;
            boolean privClassic = st.get("privateclassic").getInt() != 0;
            boolean scaleGfx = st.get("scalegraphics").getInt() != 0;
            boolean forceC = st.get("forcecache").getInt() != 0;
            boolean lockEnabled = st.get("startupLock").getInt() != 0;
            String keyVal = st.get("startupKey").getString();
            String keyRepeat = st.get("startupKeyRepeat").getString();
            boolean photoP = st.get("photopreview").getInt() != 0;

            if (lockEnabled) {
                if (keyVal.length() == 0) {
                    RenderCanvas.addScreen(ScreenBuilder.createPage("Код не должен быть пустым"));
                    return;
                }
                if (!keyVal.equals(keyRepeat)) {
                    RenderCanvas.addScreen(ScreenBuilder.createPage("Коды не совпадают"));
                    return;
                }
            }

            boolean restartNeeded = false;

            if (Application.timeOffset != offset) {
                RenderCanvas.nextClockCheck = 0L;
            }
            Application.vibration = vib;
            Application.sound = snd;
            Application.volume = vol;
            Application.showTime = timeVis;
            Application.showTimestamps = tsVis;
            Application.timeOffset = offset;

            if (Application.fontSizeSetting != fsIdx) {
                restartNeeded = true;
            }
            Application.fontSizeSetting = fsIdx;
            Application.imageOnBottom = imgBottom;
            Application.chatFontSize = chatFs;
            SkinFactory.largeFont = null;

            Application.chatSorting = chatSortNew;
            Application.privateSortingReversed = privSortReversed;
            Application.privateClassic = privClassic;

            if (Application.scaleGraphics != scaleGfx) {
                restartNeeded = true;
            }
            Application.scaleGraphics = scaleGfx;
            if (Application.forceCacheActive != forceC) {
                restartNeeded = true;
            }
            Application.forceCacheActive = forceC;

            Application.photoPreview = photoP;
            Application.startupKey = keyVal;
            Application.startupLock = lockEnabled;

            DeviceUtils.saveRecord("asdf", st.serialize());

            if (forceC) {
                DeviceUtils.saveRecord("dfsc", new byte[1]);
            }
            if (restartNeeded) {
                RenderCanvas.addScreen(ScreenBuilder.createPage("Часть настроек сработает при следующем запуске приложения"));
            }

            Application.instance.setLoginScreen((AppScreen) null);
        } else {
            super.handleEvent(sender, eventType, params);
        }
    }
}

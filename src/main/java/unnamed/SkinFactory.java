/*
 * Builds and caches the look of the interface: fonts, sprites cut from image sheets, Skin
 * backgrounds and StateColor text colors. Each is held in a static field and created on the first
 * call that needs it. Most skin getters build a base Skin, set its edge colors, wrap one or more
 * of them with Skin.multiState so that rows of state numbers pick a skin by position, and then set
 * padding on the wrapper. The sprite getters share interfaceSheet through loadInterfaceSheet, and
 * the checkbox, radio and scroll-thumb skins are built from those sprites. Settings such as
 * largeScreen and the font sizes are read when a cached object is first built, so later changes do
 * not reach objects already made. The apply*Theme methods copy per-state colors and a shadow
 * offset onto a WrappedText.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Image;

public final class SkinFactory {
    /**
     * Read by the list item, tab and progress skins only while they are first built, so it must be
     * set before those getters run; a later change leaves the cached skins as they were.
     */
    public static boolean largeScreen;
    /**
     * Built by getSmallFont from Application.fontSize; getListItemSkin reads its lineHeight
     * through that getter.
     */
    private static AppFont smallFont;
    /**
     * Public, so it can be assigned from outside; getLargeFont builds it from
     * Application.chatFontSize only while it is null.
     */
    public static AppFont largeFont;
    /**
     * Stays null while logo.png fails to load, so each getLogoSprite call tries the load again
     * until one succeeds.
     */
    private static ImageRegion logoSprite = null;
    /**
     * Null until iconpack.png loads; getIconSprite retries the load on every call while it stays
     * null.
     */
    private static PixelSource iconSheet;
    /**
     * The sizes are given before any image exists; getSmileSprite fills in the image field later
     * and tests that field for null, not this reference.
     */
    public static PixelSource smileSheet = new PixelSource(null, Short.MAX_VALUE, Short.MAX_VALUE); // Sprite sheet with 8 columns x 12 rows of smileys
    /**
     * Focused and unfocused list backgrounds get separate cache slots because their insets differ.
     */
    private static Skin listItemSkin;
    private static Skin listItemSkinFocused;
    private static Skin buttonSkin;
    private static Skin tabSkin = null, inputSkin = null, separatorSkin = null, progressSkin = null;
    private static StateColor optionTextColor = null;
    private static Skin checkboxSkin = null, radioSkinSelected = null, radioSkin = null, scrollThumbSkin = null;
    /**
     * Each loaded flag guards the one-time color setup of one apply*Theme method; the four colors
     * declared beside it stay null until that method first runs.
     */
    private static boolean frameLoaded = false;
    private static StateColor frameTextColor, frameTextColorSelected, frameHighlightColor, frameHighlightColorSelected;
    private static boolean plainLoaded = false;
    private static StateColor plainTextColor, plainTextColorSelected, plainHighlightColor, plainHighlightColorSelected;
    private static boolean tabLoaded = false;
    private static StateColor tabTextColor, tabTextColorSelected, tabHighlightColor, tabHighlightColorSelected;
    /**
     * The menu, highlight, list item and separator skins are handed out as these cached objects
     * themselves, while the other skin getters return copy().
     */
    private static Skin menuSkin, menuSkinSelected;
    private static Skin highlightSkin, highlightSkinSelected;
    private static Skin footerSkin, footerSkinSelected;
    private static Skin headerSkin, headerSkinSelected;
    /**
     * windowSkin serves unfocused windows; windowSkinActive and windowSkinInactive serve focused
     * ones, chosen by the active flag.
     */
    private static Skin windowSkin, windowSkinActive, windowSkinInactive;
    private static Skin frameSkin;
    private static Skin toolbarSkin;
    private static Skin selectionSkinPlain, selectionSkinBold, switchSkinOn;
    private static Skin disabledSkin;
    private static Skin dialogSkin;
    /**
     * Shared by every sprite getter below; a completed loadInterfaceSheet call always leaves it
     * non-null, so the sheet file is not read again afterwards.
     */
    private static PixelSource interfaceSheet;
    /**
     * Each array holds x, y, width and height of one region of interfaceSheet, passed in that
     * order to ImageRegion; arrowRect, for example, is a 15 by 15 region whose top left corner is
     * at (11, 12). The arrays are static and not final, so changing one alters every sprite cut
     * from it after the change.
     */
    private static int[] trackRect = { 0, 12, 7, 4 }, tickRect = { 0, 16, 4, 7 }, tickRectSelected = { 7, 12, 4, 7 }, starRect = { 56, 12, 4, 7 }, starRectSelected = { 7, 19, 4, 7 }, arrowRect = { 11, 12, 15, 15 }, arrowRectSelected = { 26, 12, 15, 15 }, handleRect = { 0, 0, 12, 12 }, handleRectSelected = { 12, 0, 12, 12 }, sliderRect = { 24, 0, 12, 12 }, dotRect = { 42, 12, 14, 14 }, cornerRect = { 36, 0, 12, 9 }, cornerRectSelected = { 48, 0, 12, 9 };
    /**
     * Only these three sprites are cached; the other sprite getters return a new ImageRegion on
     * every call.
     */
    private static ImageRegion cornerSprite, cornerSpriteSelected, dotSprite;

    /**
     * Get a font for small text messages
     */
    public static AppFont getSmallFont() {
        // The font size is read once; a later change to Application.fontSize does not replace a
        // font already built.
        if (smallFont == null) {
            smallFont = AppFont.of(Application.fontSize, false, false);
        }
        return smallFont;
    }

    /**
     * Get a font for chat messages
     */
    public static AppFont getLargeFont() {
        if (largeFont == null) {
            // As with the small font, the chat size is read only while largeFont is still null.
            largeFont = AppFont.of(Application.chatFontSize, false, false);
        }
        return largeFont;
    }

    /**
     * Get a sprite with the application logo
     */
    public static ImageRegion getLogoSprite() {
        if (logoSprite == null) {
            // A null image leaves logoSprite null, so this call returns null and the next call
            // tries the load again.
            Image logo = DeviceUtils.loadImage("logo.png");
            if (logo != null) {
                logoSprite = new ImageRegion(new PixelSource(logo));
            }
        }
        return logoSprite;
    }

    /**
     * Получить значок приложения.
     *
     * @param index номер значка (0..39)
     */
    public static ImageRegion getIconSprite(int index) {
        // Out-of-range indices return null before any loading is attempted.
        if (index < 0 || index >= 40) {
            return null;
        }

        if (iconSheet == null) {
            Image iconSheetImg = DeviceUtils.loadImage("iconpack.png");
            if (iconSheetImg != null) {
                iconSheet = new PixelSource(iconSheetImg);
            }
        }
        // Also catches a failed load, so the width and height reads below never run on a null
        // sheet.
        if (iconSheet == null) {
            return null;
        }

        // For example, index 23 gives row 23 / 10 = 2 and column 23 % 10 = 3, so on a 160 by 160
        // sheet its region starts at x 48, y 32.
        int y = (index / 10) * (iconSheet.height / 10);
        int x = (index % 10) * (iconSheet.width / 10);
        // The sheet is cut into 10 x 10 cells of (width / 10) by (height / 10), width first, so a
        // 160x160 sheet gives 16x16 cells; only the first four rows hold icons 0..39.
        return new ImageRegion(iconSheet, x, y, iconSheet.width / 10, iconSheet.height / 10);
    }

    /**
     * A sprite with a smiley
     */
    public static ImageRegion getSmileSprite(int index) {
        // 96 is the 8 columns times 12 rows of the sheet; other indices return null without
        // loading.
        if (index < 0 || index >= 96) {
            return null;
        }

        // The shared PixelSource is kept and only its image is filled in, so doubleSize runs once,
        // at load time, and only if the scale setting is on at that moment.
        if (smileSheet.image == null) {
            Image smileSheetImg = DeviceUtils.loadImage("smilepack.png");
            if (smileSheetImg != null) {
                smileSheet.image = smileSheetImg;
                if (Application.scaleGraphicsSetting) {
                    smileSheet.doubleSize(true);
                }
            }
        }
        if (smileSheet.image == null) {
            return null;
        }

        // The scale setting is read again on every call, while the doubling was applied at load,
        // so the cell size here matches the sheet as long as the setting keeps its load-time
        // value.
        int scale = Application.scaleGraphicsSetting ? 2 : 1;
        // Cells are 24 pixels, or 48 with scaling; index 10 without scaling is row 10 / 8 = 1 and
        // column 10 % 8 = 2, so its region starts at x 48, y 24.
        int smileSize = 12 * scale * 2;
        int y = (index / 8) * smileSize;
        int x = (index % 8) * smileSize;
        return new ImageRegion(smileSheet, x, y, smileSize, smileSize);
    }

    /**
     * Фон для элемента списка.
     *
     * @param focused Сфокусированный объект?
     * @return Фон для элемента
     */
    public static Skin getListItemSkin(boolean focused) {
        // Both variants are returned as the cached objects, not through copy(), so every caller
        // shares them and a change made by one caller is seen by all later ones.
        if (focused) {
            if (listItemSkinFocused == null) {
                Skin skin = Skin.lightFrame(true);
                // The focused inset is the unfocused value minus 9: on a large screen with a
                // 12-pixel small font, 1 + 6 * 2 + 12 = 25 becomes 16.
                skin.setInsets(0, 0, 1, (1 + (SkinFactory.largeScreen ? 6 : 2) * 2 + getSmallFont().lineHeight) - 9);
                // Bottom padding reserves room for one title line plus border and spacing; with
                // a large screen and a 14-pixel title font it is 1 + 12 + 14 + 3 = 30.
                skin.setPadding(3, 3, 4, 1 + (SkinFactory.largeScreen ? 6 : 2) * 2 + Theme.instance.titleFont.lineHeight + 3);
                listItemSkinFocused = skin;
            }
            return listItemSkinFocused;
        } else {
            if (listItemSkin == null) {
                Skin skin = Skin.lightFrame(false);
                // Without a large screen and with a 12-pixel small font the bottom inset is 1 + 2
                // * 2 + 12 = 17.
                skin.setInsets(0, 0, 1, 1 + (SkinFactory.largeScreen ? 6 : 2) * 2 + getSmallFont().lineHeight);
                // The padding formula is the same in both branches, so focused and unfocused items
                // keep the same room for the title line.
                skin.setPadding(3, 3, 4, 1 + (SkinFactory.largeScreen ? 6 : 2) * 2 + Theme.instance.titleFont.lineHeight + 3);
                listItemSkin = skin;
            }
            return listItemSkin;
        }
    }

    /**
     * Фон для кнопки
     *
     * @return A skin that looks like a button
     */
    public static Skin getButtonSkin() {
        if (buttonSkin == null) {
            // Built once; every call returns copy() of the cached skin, unlike getListItemSkin,
            // which hands out the cached object itself.
            buttonSkin = Skin.solid(0xf3f3f3);
            // All four outer edges take one color, while the inner edges are split into two
            // colors, left and top against bottom and right.
            buttonSkin.bottomColor = buttonSkin.topColor = buttonSkin.rightColor = buttonSkin.leftColor = 0x333333;
            buttonSkin.leftInnerColor = buttonSkin.topInnerColor = 0xffffff;
            buttonSkin.bottomInnerColor = buttonSkin.rightInnerColor = 0xcccccc;
            buttonSkin.setPadding(12, 12, 3, 3); // Отступы для текста
            buttonSkin.setInsets(10, 10, 0, 0); // Внешние отступы (для кнопки)
        }
        return buttonSkin.copy();
    }

    /**
     * Skin для вкладок
     */
    public static Skin getTabSkin() {
        if (tabSkin == null) {
            // The variable is reused: it first holds the gradient, and after the multiState call
            // it holds the wrapper, so the gradient is reachable only through the wrapper.
            tabSkin = Skin.gradientSplit(0xffffff, 0xfff0b4, 0xffd639, 0xffe391, 50);
            tabSkin.topColor = 0xdbce99;
            tabSkin.bottomColor = 0xd7d0b3;
            tabSkin.bottomInnerColor = 0xfff8b5;
            // State rows pair with skins by position: the first row gets Skin.NONE, and the second
            // and third rows share the same gradient object.
            tabSkin = Skin.multiState(
                    new int[][]{
                            {1}, // Without border
                            {5},
                            {3, 7},
                    },
                    new Skin[]{Skin.NONE, tabSkin, tabSkin}
            );
            int hp = SkinFactory.largeScreen ? 3 : 1;
            // Vertical padding is twice the step: 6 pixels on a large screen, 2 otherwise.
            tabSkin.setPadding(3, 3, hp << 1, hp << 1); // Отступы для текста с рамкой
        }
        // The padding set above sits on the wrapper, so each copy handed out starts from that
        // padding.
        return tabSkin.copy();
    }

    /**
     * Фон для текстовых полей на форме
     */
    public static Skin getInputSkin() {
        if (inputSkin == null) {
            // The field gets one border color on all four sides, and sidePart is a strip capped at
            // 22 pixels wide with its own right edge colors; composite takes the strip first and
            // the field second, and padding is then set on the composite, not on either part.
            inputSkin = Skin.solid(0xffffff);
            inputSkin.bottomColor = inputSkin.topColor = inputSkin.rightColor = inputSkin.leftColor = 0x9199a4;

            Skin sidePart = Skin.solid(0xefefef);
            sidePart.maxWidth = 22;
            sidePart.setInsets(1, 0, 2, 2);
            sidePart.rightColor = 0xefefef;
            sidePart.rightInnerColor = 0xc5c5c5;

            inputSkin = Skin.composite(sidePart, inputSkin);
            inputSkin.setPadding(3, 3, 3, 3); // Отступы для текста
        }
        return inputSkin.copy();
    }

    /**
     * Skin for separator lines
     */
    public static Skin getSeparatorSkin() {
        if (separatorSkin == null) {
            // The bottom color goes onto copy(), not onto Skin.NONE itself, which getTabSkin,
            // getProgressSkin and getDialogSkin pass directly into multiState.
            separatorSkin = Skin.NONE.copy();
            separatorSkin.bottomColor = 0xdddddd;
            separatorSkin.setInsets(25, 0, 2, 2);
        }
        // Returned as the cached object rather than through copy().
        return separatorSkin;
    }

    /**
     * Skin for a progress bar
     */
    public static Skin getProgressSkin() {
        if (progressSkin == null) {
            // Same gradient and the same three state rows as getTabSkin, with the left and right
            // edges colored as well.
            progressSkin = Skin.gradientSplit(0xffffff, 0xfff0b4, 0xffd639, 0xffe391, 50);
            progressSkin.topColor = 0xdbce99;
            progressSkin.rightColor = 0xd3c28e;
            progressSkin.leftColor = 0xd3c28e;
            progressSkin.bottomColor = 0xd7d0b3;
            progressSkin.bottomInnerColor = 0xfff8b5;
            progressSkin.rightInnerColor = 0xfff8b5;
            progressSkin.leftInnerColor = 0xfff8b5;
            progressSkin = Skin.multiState(
                    new int[][]{
                            {1},
                            {5},
                            {3, 7},
                    },
                    new Skin[]{Skin.NONE, progressSkin, progressSkin}
            );
            int hp = SkinFactory.largeScreen ? 2 : 1;
            // Vertical padding is four times the step: 8 pixels on a large screen, 4 otherwise; the
            // left padding of 26 leaves room beside the bar text.
            progressSkin.setPadding(26, 3, hp << 2, hp << 2); // Отступы для текста с рамкой
        }
        return progressSkin.copy();
    }

    /**
     * Text color of an option, by state
     */
    public static StateColor getOptionTextColor() {
        if (optionTextColor == null) {
            // The three state rows pair with the three colors by position.
            optionTextColor = new StateColor(new int[][]{
                    {1},
                    {0, 4, 6, 2},
                    {5, 3, 7},
            }, new int[]{
                    0x000000, 0xbbbbbb, 0x000000,
            });
        }
        // Copied so callers can adjust the color without affecting later callers.
        return optionTextColor.copy();
    }

    /**
     * Get the skin for a checkbox
     */
    public static Skin getCheckboxSkin() {
        if (checkboxSkin == null) {
            // Built from the unselected tick sprite only; the selected tick sprite is not used by
            // this skin.
            checkboxSkin = Skin.ofImage(getTickSprite(false), false);
            checkboxSkin.align = 3;
        }
        return checkboxSkin.copy();
    }

    /**
     * Get the skin for a radio button
     *
     * @param selected
     */
    public static Skin getRadioSkin(boolean selected) {
        if (selected) {
            // The selected radio skin is built from the focused handle sprite.
            if (radioSkinSelected == null) {
                radioSkinSelected = Skin.ofImage(getHandleSprite(true), false);
                radioSkinSelected.align = 3;
            }
            return radioSkinSelected.copy();
        } else {
            if (radioSkin == null) {
                // The unselected radio uses the unfocused handle sprite; the two variants are
                // cached separately and both are returned through copy().
                radioSkin = Skin.ofImage(getHandleSprite(false), false);
                radioSkin.align = 3;
            }
            return radioSkin.copy();
        }
    }

    /**
     * Get the skin for a scroll bar thumb
     *
     * @param active
     */
    public static Skin getScrollThumbSkin(boolean active) {
        if (active) {
            // The active thumb skin is built from the slider sprite.
            if (scrollThumbSkin == null) {
                scrollThumbSkin = Skin.ofImage(getSliderSprite(), false);
                scrollThumbSkin.align = 3;
            }
            return scrollThumbSkin.copy();
        } else {
            // Inactive thumbs get Skin.NONE.copy() on each call, with nothing cached.
            return Skin.NONE.copy();
        }
    }

    public static void applyFrameTheme(WrappedText t, boolean selected) {
        // The flag is set before the colors are built, so if construction throws, the colors stay
        // null and later calls fail on copy instead of retrying.
        if (!frameLoaded) {
            frameLoaded = true;

            frameTextColor = new StateColor(
                    new int[][]{
                            {1},
                            {0, 4, 2},
                            {5, 3, 7},
                    },
                    new int[]{
                            0xffffff, 0xaaaaaa, 0xffffff,
                    }
            );
            // The highlight table has two rows and two colors, unlike the three-row text tables
            // beside it.
            frameHighlightColor = new StateColor(
                    new int[][]{
                            {1, 0},
                            {5, 3, 7},
                    },
                    new int[]{
                            0xffffffff, 0xffffffff,
                    }
            );
            frameTextColorSelected = new StateColor(
                    new int[][]{
                            {1},
                            {0, 4, 2},
                            {5, 3, 7},
                    },
                    new int[]{
                            0x000000, 0xaaaaaa, 0x000000,
                    }
            );
            // The selected highlight uses the one-argument constructor, a single color instead of
            // a state table.
            frameHighlightColorSelected = new StateColor(0xffffffff);
        }

        // A null text still triggers the one-time color setup and then does nothing more.
        if (t != null) {
            if (!selected) {
                // Each text receives copy() of the shared colors rather than the shared StateColor
                // objects.
                t.textColor = frameTextColor.copy();
                t.highlightColor = frameHighlightColor.copy();
            } else {
                t.textColor = frameTextColorSelected.copy();
                t.highlightColor = frameHighlightColorSelected.copy();
            }
            // Both branches set the same shadow offset of 1, 1.
            t.shadowX = 1;
            t.shadowY = 1;
        }
    }

    public static void applyPlainTheme(WrappedText t, boolean selected) {
        // Same one-time flag pattern as applyFrameTheme, but here each color is a single value
        // built with the one-argument constructor.
        if (!plainLoaded) {
            plainLoaded = true;
            plainTextColor = new StateColor(0x333333);
            plainHighlightColor = new StateColor(0xffffff);
            plainTextColorSelected = new StateColor(0xffffff);
            plainHighlightColorSelected = new StateColor(0x000000);
        }

        if (t != null) {
            if (!selected) {
                t.textColor = plainTextColor.copy();
                t.highlightColor = plainHighlightColor.copy();
            } else {
                t.textColor = plainTextColorSelected.copy();
                t.highlightColor = plainHighlightColorSelected.copy();
            }
            t.shadowX = 1;
            t.shadowY = 1;
        }
    }

    public static void applyTabTheme(WrappedText t, boolean selected) {
        if (!tabLoaded) {
            tabLoaded = true;
            // All four tab colors are two-row state tables pairing state 1 with the first color
            // and states 5 and 3 with the second.
            tabTextColor = new StateColor(
                    new int[][]{
                            {1},
                            {5, 3},
                    },
                    new int[]{
                            0xd0d2cf, 0x4c350c,
                    }
            );
            tabHighlightColor = new StateColor(
                    new int[][]{
                            {1},
                            {5, 3},
                    },
                    new int[]{
                            0xffffffff, 0xede499,
                    }
            );
            tabTextColorSelected = new StateColor(
                    new int[][]{
                            {1},
                            {5, 3},
                    },
                    new int[]{
                            0x7c6f63, 0xededed,
                    }
            );
            tabHighlightColorSelected = new StateColor(
                    new int[][]{
                            {1},
                            {5, 3},
                    },
                    new int[]{
                            0xffffffff, 0x574a3f,
                    }
            );
        }
        if (t != null) {
            if (!selected) {
                t.textColor = tabTextColor.copy();
                t.highlightColor = tabHighlightColor.copy();
            } else {
                t.textColor = tabTextColorSelected.copy();
                t.highlightColor = tabHighlightColorSelected.copy();
            }
            // Tab text uses a shadow offset of 0, 1, while the frame and plain themes use 1, 1.
            t.shadowX = 0;
            t.shadowY = 1;
        }
    }

    /**
     * Frame for menus
     *
     * @param selected
     */
    public static Skin getMenuSkin(boolean selected) {
        // Both menu skins are returned as cached objects and share the padding 3, 3, 2, 3, so text
        // sits at the same place whether or not the menu is selected.
        if (!selected) {
            if (menuSkin == null) {
                Skin skin = Skin.gradient(0xfff5cc, 0xffe189);
                skin.topColor = 0xffbd69;
                skin.bottomInnerColor = 0xfff1bf;
                skin.bottomColor = 0xc08e4f;
                skin.setPadding(3, 3, 2, 3); // Padding to compensate for frame borders
                menuSkin = skin;
            }
            return menuSkin;
        } else {
            if (menuSkinSelected == null) {
                Skin skin = Skin.gradient(0x715941, 0xa28e79);
                skin.bottomInnerColor = 0xc7bbad;
                skin.bottomColor = 0x30261c;
                skin.setPadding(3, 3, 2, 3); // Compensate padding for frame borders
                menuSkinSelected = skin;
            }
            return menuSkinSelected;
        }
    }

    /**
     * Get the background for highlighted text items
     *
     * @param selected
     */
    public static Skin getHighlightSkin(boolean selected) {
        // Highlight skins set only the bottom edge colors over a solid fill and are returned
        // without copy().
        if (!selected) {
            if (highlightSkin == null) {
                highlightSkin = Skin.solid(0x535353);
                highlightSkin.bottomInnerColor = 0xffb342;
                highlightSkin.bottomColor = 0xffb342;
            }
            return highlightSkin;
        } else {
            if (highlightSkinSelected == null) {
                highlightSkinSelected = Skin.solid(0xffffff);
                highlightSkinSelected.bottomInnerColor = 0x8a7862;
                highlightSkinSelected.bottomColor = 0x8a7862;
            }
            return highlightSkinSelected;
        }
    }

    /**
     * Background for footer area
     *
     * @param selected
     */
    public static Skin getFooterSkin(boolean selected) {
        if (!selected) {
            // The gradient gets its insets before it is wrapped; it becomes the skin for the
            // second state row, the grey gradient normal takes the first row, and padding is set
            // on the wrapper.
            if (footerSkin == null) {
                footerSkin = Skin.gradient(0xffe368, 0xffb342);
                footerSkin.bottomInnerColor = 0xf2b212;
                footerSkin.bottomColor = 0xf2b212;
                footerSkin.setInsets(0, 0, 2, 0);
                Skin normal = Skin.gradient(0x858784, 0x626461);
                normal.setInsets(0, 0, 2, 3);
                footerSkin = Skin.multiState(
                        new int[][]{
                                {1},
                                {5, 3}
                        },
                        new Skin[]{
                                normal, footerSkin
                        }
                );
                footerSkin.setPadding(4, 4, 6, 4);
            }
            return footerSkin.copy();
        } else {
            if (footerSkinSelected == null) {
                footerSkinSelected = Skin.gradient(0xc7b7a7, 0x8a7862);
                footerSkinSelected.bottomInnerColor = 0x8a7862;
                footerSkinSelected.bottomColor = 0x8a7862;
                footerSkinSelected.setInsets(0, 0, 2, 0);
                Skin normal = Skin.gradient(0xd6cfc8, 0xbeb7b2);
                normal.setInsets(0, 0, 2, 2);
                // Only the selected footer's normal part gets its own bottom edge color.
                normal.bottomColor = 0xeaeaea;
                footerSkinSelected = Skin.multiState(
                        new int[][]{
                                {1},
                                {5, 3}
                        },
                        new Skin[]{
                                normal, footerSkinSelected
                        }
                );
                footerSkinSelected.setPadding(4, 4, 6, 4);
            }
            return footerSkinSelected.copy();
        }
    }

    public static Skin getHeaderSkin(boolean selected) {
        if (!selected) {
            // Built the same way as getFooterSkin; the only difference is the 1 in the second
            // inset argument of both parts.
            if (headerSkin == null) {
                headerSkin = Skin.gradient(0xffe368, 0xffb342);
                headerSkin.bottomInnerColor = 0xf2b212;
                headerSkin.bottomColor = 0xf2b212;
                headerSkin.setInsets(0, 1, 2, 0);
                Skin normal = Skin.gradient(0x858784, 0x626461);
                normal.setInsets(0, 1, 2, 3);
                headerSkin = Skin.multiState(
                        new int[][]{
                                {1},
                                {5, 3}
                        },
                        new Skin[]{
                                normal, headerSkin
                        }
                );
                headerSkin.setPadding(4, 4, 6, 4);
            }
            return headerSkin.copy();
        } else {
            if (headerSkinSelected == null) {
                headerSkinSelected = Skin.gradient(0xc7b7a7, 0x8a7862);
                headerSkinSelected.bottomInnerColor = 0x8a7862;
                headerSkinSelected.bottomColor = 0x8a7862;
                headerSkinSelected.setInsets(0, 1, 2, 0);
                Skin normal = Skin.gradient(0xd6cfc8, 0xbeb7b2);
                normal.setInsets(0, 1, 2, 2);
                normal.bottomColor = 0xeaeaea;
                headerSkinSelected = Skin.multiState(
                        new int[][]{
                                {1},
                                {5, 3}
                        },
                        new Skin[]{
                                normal, headerSkinSelected
                        }
                );
                headerSkinSelected.setPadding(4, 4, 6, 4);
            }
            return headerSkinSelected.copy();
        }
    }

    public static int getDefaultGap() {
        // A constant with no state behind it.
        return 0;
    }

    /**
     * Skin for popup windows
     *
     * @param focused
     * @param active
     */
    public static Skin getWindowSkin(boolean focused, boolean active) {
        // active is consulted only when focused is true; unfocused windows use the one windowSkin
        // whatever active is.
        if (!focused) {
            if (windowSkin == null) {
                windowSkin = Skin.solid(0x878787);
                windowSkin.leftColor = 0x666666;
                windowSkin.bottomColor = 0x767676;
                windowSkin.topColor = 0x9f9f9f;
                Skin topSkin = Skin.solid(0x5e5e5e);
                topSkin.topColor = topSkin.leftColor = 0x303030;
                // Top and bottom reuse one skin object, so states 5, 3 and 7 all draw the same
                // dark part.
                // State rows map to skins in order: states 1 and 0 use the base, 5 the top part, 3
                // and 7 the bottom part.
                windowSkin = Skin.multiState(
                        new int[][]{
                                {1, 0},
                                {5},
                                {3, 7},
                        },
                        new Skin[]{
                                windowSkin, topSkin, topSkin,
                        }
                );
                // Padding and zero insets are set on the wrapper, after the parts have been
                // combined.
                windowSkin.setPadding(4, 4, 4, 4);
                windowSkin.setInsets(0, 0, 0, 0);
            }
            return windowSkin.copy();
        } else {
            if (active) {
                if (windowSkinActive == null) {
                    // The two focused variants share the same top part setup and differ only in
                    // the fill color of the base skin.
                    windowSkinActive = Skin.solid(0xefefef);
                    Skin topSkin = Skin.gradientSplit(0xfffffb, 0xfff2be, 0xffd639, 0xffe28a, 50);
                    topSkin.topColor = 0xdbce99;
                    topSkin.bottomInnerColor = 0xfff8b5;
                    topSkin.bottomColor = 0xd7d0b3;
                    windowSkinActive = Skin.multiState(
                            new int[][]{
                                    {1, 0},
                                    {5},
                                    {3, 7},
                            },
                            new Skin[]{
                                    windowSkinActive, topSkin, topSkin,
                            }
                    );
                    windowSkinActive.setPadding(4, 4, 4, 4);
                    windowSkinActive.setInsets(0, 0, 0, 0);
                }
                return windowSkinActive.copy();
            } else {
                if (windowSkinInactive == null) {
                    windowSkinInactive = Skin.solid(0xffffff);
                    Skin topSkin = Skin.gradientSplit(0xfffffb, 0xfff2be, 0xffd639, 0xffe28a, 50);
                    topSkin.topColor = 0xdbce99;
                    topSkin.bottomInnerColor = 0xfff8b5;
                    topSkin.bottomColor = 0xd7d0b3;
                    windowSkinInactive = Skin.multiState(
                            new int[][]{
                                    {1, 0},
                                    {5},
                                    {3, 7},
                            },
                            new Skin[]{
                                    windowSkinInactive, topSkin, topSkin,
                            }
                    );
                    windowSkinInactive.setPadding(4, 4, 4, 4);
                    windowSkinInactive.setInsets(0, 0, 0, 0);
                }
                return windowSkinInactive.copy();
            }
        }
    }

    /**
     * White frame with a black border; light gray in the other states
     */
    public static Skin getFrameSkin() {
        if (frameSkin == null) {
            // normal and shaded have the same border color and differ only in fill; the first row
            // of four states maps to normal, the second row of three to shaded.
            Skin normal = Skin.solid(0xffffff);
            normal.bottomColor = normal.topColor = normal.rightColor = normal.leftColor = 0x000000;
            Skin shaded = Skin.solid(0xcccccc);
            shaded.bottomColor = shaded.topColor = shaded.rightColor = shaded.leftColor = 0x000000;
            frameSkin = Skin.multiState(
                    new int[][]{
                            {1, 5, 3, 7},
                            {0, 4, 2},
                    },
                    new Skin[]{
                            normal, shaded,
                    }
            );
            frameSkin.setPadding(3, 3, 3, 3);
            frameSkin.setInsets(0, 0, 0, 0);
        }
        return frameSkin.copy();
    }

    /**
     * Skin for toolbars
     */
    public static Skin getToolbarSkin() {
        if (toolbarSkin == null) {
            // row is a copy of Skin.NONE with 1 pixel of padding per side, so Skin.NONE itself is
            // not touched.
            Skin row = Skin.NONE.copy();
            row.setPadding(1, 1, 1, 1);

            Skin multiSkin = Skin.solid(0xffffff);

            toolbarSkin = Skin.multiState(
                    new int[][]{
                            {1},
                            {5, 3, 7},
                    },
                    new Skin[]{
                            row, multiSkin,
                    }
            );
            // The wrapper's padding is copied from row's min values after row's own setPadding
            // call, so the toolbar keeps the row's spacing.
            toolbarSkin.setPadding(row.minLeft, row.minRight, row.minTop, row.minBottom);
        }
        return toolbarSkin.copy();
    }

    /**
     * Skin for selections
     *
     * @param solidBackground
     */
    public static Skin getSelectionSkin(boolean solidBackground) {
        if (solidBackground) {
            if (selectionSkinBold == null) {
                // The increments repeat the insets just set, 1 left, 9 right, 1 top and 1 bottom,
                // and are made only on normal; multiSkin gets the same insets but no increments.
                Skin normal = Skin.beveled(0xd8ff94, 0x7ab511, 0xffffffff, 0xffffffff, false);
                normal.setInsets(1, 9, 1, 1);
                normal.minLeft++;
                normal.minRight += 9;
                normal.minTop++;
                normal.minBottom++;
                Skin multiSkin = Skin.beveled(0xffe87b, 0xf2a20d, 0xf8cf45, 0xfbe7a2, false);
                multiSkin.setInsets(1, 9, 1, 1);
                selectionSkinBold = Skin.multiState(
                        new int[][]{
                                {1},
                                {5, 3, 7},
                        },
                        new Skin[]{
                                normal, multiSkin,
                        }
                );
                // The wrapper's padding is taken from normal's adjusted min values, not from
                // multiSkin.
                selectionSkinBold.setPadding(normal.minLeft, normal.minRight, normal.minTop, normal.minBottom);
            }
            return selectionSkinBold.copy();
        } else {
            if (selectionSkinPlain == null) {
                // Same layout as the solid-background branch, with different colors for both
                // parts.
                Skin normal = Skin.beveled(0xe1e1e1, 0xadadad, 0xffffffff, 0xffffffff, false);
                normal.setInsets(1, 9, 1, 1);
                normal.minLeft++;
                normal.minRight += 9;
                normal.minTop++;
                normal.minBottom++;
                Skin multiSkin = Skin.beveled(0xe1e1e1, 0xadadad, 0xbbbbbb, 0xdddddd, false);
                multiSkin.setInsets(1, 9, 1, 1);
                selectionSkinPlain = Skin.multiState(
                        new int[][]{
                                {1},
                                {5, 3, 7},
                        },
                        new Skin[]{
                                normal, multiSkin,
                        }
                );
                selectionSkinPlain.setPadding(normal.minLeft, normal.minRight, normal.minTop, normal.minBottom);
            }
            return selectionSkinPlain.copy();
        }
    }

    /**
     * Skin for a switch control
     */
    public static Skin getSwitchSkin() {
        if (switchSkinOn == null) {
            // Mirrors the selection layout: the 9-pixel inset and increment sit on the left
            // instead of the right, and the last beveled argument is true.
            Skin normal = Skin.beveled(0xa5d8ff, 0x2d8fda, 0xffffffff, 0xffffffff, true);
            normal.setInsets(9, 1, 1, 1);
            normal.minLeft += 9;
            normal.minRight++;
            normal.minTop++;
            normal.minBottom++;
            Skin multiSkin = Skin.beveled(0xffe87b, 0xf2a20d, 0xf8cf45, 0xfbe7a2, true);
            multiSkin.setInsets(9, 1, 1, 1);
            switchSkinOn = Skin.multiState(
                    new int[][]{
                            {1},
                            {5, 3, 7},
                    },
                    new Skin[]{
                            normal, multiSkin,
                    }
            );
            switchSkinOn.setPadding(normal.minLeft, normal.minRight, normal.minTop, normal.minBottom);
        }
        return switchSkinOn.copy();
    }

    /**
     * Empty skin with a small horizontal padding
     */
    public static Skin getDisabledSkin() {
        if (disabledSkin == null) {
            // A copy of Skin.NONE with 1 pixel of horizontal padding and none vertically; handed
            // out through copy().
            disabledSkin = Skin.NONE.copy();
            disabledSkin.setPadding(1, 1, 0, 0);
        }
        return disabledSkin.copy();
    }

    /**
     * Empty skin that gets a light yellow background in the other states
     */
    public static Skin getDialogSkin() {
        if (dialogSkin == null) {
            // State rows pair with skins by position: state 1 draws Skin.NONE, and states 4, 6 and
            // 2 draw the solid fill.
            Skin pressed = Skin.solid(0xfff799);

            dialogSkin = Skin.multiState(
                    new int[][]{
                            {1},
                            {4, 6, 2},
                    },
                    new Skin[]{
                            Skin.NONE, pressed
                    }
            );
            dialogSkin.setPadding(1, 1, 0, 0);
        }

        return dialogSkin.copy();
    }

    private static void loadInterfaceSheet() {
        // If the image fails to load, the sheet is still created, with a null image and a 1024 by
        // 1024 size, so interfaceSheet is not left null after this call and later getters do not
        // retry the load.
        Image image = DeviceUtils.loadImage("interface.png");
        interfaceSheet = new PixelSource(image, image != null ? image.getWidth() : 1024, image != null ? image.getHeight() : 1024);
    }

    public static ImageRegion getArrowSprite(boolean focused) {
        // Whichever sprite getter runs first loads the sheet for all of them.
        if (interfaceSheet == null) {
            loadInterfaceSheet();
        }

        // Each call cuts a new region; focused picks the 15 by 15 region at (26, 12), otherwise
        // the one at (11, 12).
        int[] face = focused ? arrowRectSelected : arrowRect;
        return new ImageRegion(interfaceSheet, face[0], face[1], face[2], face[3]);
    }

    public static ImageRegion getHandleSprite(boolean focused) {
        if (interfaceSheet == null) {
            loadInterfaceSheet();
        }

        // Focused picks the 12 by 12 region at (12, 0), otherwise the one at (0, 0); getRadioSkin
        // builds its two skins from these.
        int[] face = focused ? handleRectSelected : handleRect;
        return new ImageRegion(interfaceSheet, face[0], face[1], face[2], face[3]);
    }

    public static ImageRegion getSliderSprite() {
        if (interfaceSheet == null) {
            loadInterfaceSheet();
        }

        // A 12 by 12 region at (24, 0); getScrollThumbSkin wraps it for the active thumb.
        int[] face = sliderRect;
        return new ImageRegion(interfaceSheet, face[0], face[1], face[2], face[3]);
    }

    public static ImageRegion getCornerSprite(boolean focused) {
        if (interfaceSheet == null) {
            loadInterfaceSheet();
        }

        // Unlike the arrow and handle sprites, each corner variant is cut once and cached; the
        // focused one is 12 by 9 at (48, 0), the other 12 by 9 at (36, 0).
        if (focused) {
            if (cornerSpriteSelected == null) {
                int[] face = cornerRectSelected;
                cornerSpriteSelected = new ImageRegion(interfaceSheet, face[0], face[1], face[2], face[3]);
            }
            return cornerSpriteSelected;
        } else {
            if (cornerSprite == null) {
                int[] face = cornerRect;
                cornerSprite = new ImageRegion(interfaceSheet, face[0], face[1], face[2], face[3]);
            }
            return cornerSprite;
        }
    }

    public static ImageRegion getTrackSprite() {
        if (interfaceSheet == null) {
            loadInterfaceSheet();
        }

        // A region 7 wide and 4 high at (0, 12), cut anew on each call.
        int[] face = trackRect;
        return new ImageRegion(interfaceSheet, face[0], face[1], face[2], face[3]);
    }

    public static ImageRegion getStarSprite(boolean selected) {
        if (interfaceSheet == null) {
            loadInterfaceSheet();
        }

        // The unselected star is 4 by 7 at (56, 12) and the selected one 4 by 7 at (7, 19).
        int[] face = selected ? starRectSelected : starRect;
        return new ImageRegion(interfaceSheet, face[0], face[1], face[2], face[3]);
    }

    public static ImageRegion getTickSprite(boolean selected) {
        if (interfaceSheet == null) {
            loadInterfaceSheet();
        }

        // The unselected tick is 4 by 7 at (0, 16) and the selected one at (7, 12);
        // getCheckboxSkin takes the unselected one.
        int[] face = selected ? tickRectSelected : tickRect;
        return new ImageRegion(interfaceSheet, face[0], face[1], face[2], face[3]);
    }

    public static ImageRegion getDotSprite() {
        // The cache is checked before the sheet, so after the first call no loading is attempted.
        if (dotSprite != null) {
            return dotSprite;
        }

        if (interfaceSheet == null) {
            loadInterfaceSheet();
        }

        int[] face = dotRect;
        // Assignment and return in one expression cache the 14 by 14 region at (42, 12) for later
        // calls.
        return dotSprite = new ImageRegion(interfaceSheet, face[0], face[1], face[2], face[3]);
    }
}

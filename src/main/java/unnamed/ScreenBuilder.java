/*
 * Turns server screen descriptions, held as nested TypedValue lists and tables, into widget trees
 * and registers them with Application by screen id. buildScreen reads a header list, parses soft
 * keys through parseSoftKey and parseAction, and picks a layout from the style number. Menu data
 * found by parseAction is built into SettingsMenu objects by buildItems, which calls parseAction
 * again for each nested action, so the two recurse together. updateScreen and updateMessages
 * change screens or listeners that already exist, found by id. The only instance state is
 * buildStep, which buildScreen advances stage by stage, so after an exception it shows how far the
 * build got.
 */
package unnamed;

import com.belvivik.app.Application;

import java.util.Vector;

// Builds every server-driven screen and applies updates to them.
public final class ScreenBuilder {

    // Last step reached by buildScreen, kept for diagnostics.
    public int buildStep = -1;

    // Simple message page with a single OK item.
    public static ViewContainer createPage(String caption) {
        // okCmd is made before the page so the same object can be both the OK row's command and
        // the page's select command. Its data is filled only after buildPage returns, because it
        // needs the lock of the view that does not exist yet.
        Command2 okCmd = new Command2(1455559308);
        ViewContainer view = buildPage(caption, RenderCanvas.instance, new Object[][]{
            {"ок", okCmd},
        }, okCmd);
        // The command's data is replaced by a one-element array holding the new view's lock, so
        // the command carries the lock of the page it belongs to.
        okCmd.data = new Object[] { view.lock };
        return view;
    }

    // Message page followed by a list of clickable items, each { label, command }.
    public static ViewContainer buildPage(String caption, EventHandler listener, Object[][] items /* { label, command } */, Command2 backCommand) {
        // The view takes size spec 8388607 on both axes, the button skin as border and 2 pixels of
        // padding on every side. backCommand becomes its select command, and listener receives
        // events from the view and from every item row.
        ViewContainer view = new ViewContainer();
        view.preferredWidth = 8388607;
        view.preferredHeight = 8388607;
        view.alignment = 36;
        view.border = SkinFactory.getButtonSkin();
        view.paddingLeft = view.paddingTop = view.paddingRight = view.paddingBottom = 2;
        view.selectCommand = backCommand;
        view.listener = listener;

        // Scroll panel holding the content group
        ScrollPanel scrollPanel = new ScrollPanel(false, true);
        scrollPanel.widthSpec = 8388607;
        scrollPanel.heightSpec = 8388607;
        // The scroll panel is the view's only content; the caption, separator and item rows all go
        // into the group inside it.
        view.setContent(scrollPanel);

        // Content
        WidgetGroup content = new WidgetGroup(true);
        content.widthSpec = 8388607;
        content.heightSpec = 8388607;
        content.uniformWidth = true;
        content.clickable = true;
        scrollPanel.addChild(content);

        // ellipsize is off, so the whole caption is kept and wrapped rather than cut.
        WrappedText messageLabel = new WrappedText(caption);
        messageLabel.ellipsize = false;
        messageLabel.font = Theme.instance.defaultFont;
        messageLabel.setPadding(2, 2, 0, 5);
        content.addChild(messageLabel);

        // The separator is added only when at least one item follows, so a page with an empty
        // items array shows just the caption. items must not be null, since its length is read
        // here.
        if (items.length != 0) {
            Widget msgSep = new Widget();
            msgSep.heightSpec = 6;
            msgSep.paddingBottom = 4;
            // The separator is a plain Widget 6 high whose background, a copy of Skin.NONE, gets
            // bottom colours 0xDDDDDD and 0xFFFFFF and a bottom inset of 4; buildScreen styles 2
            // and 3 build the same separator.
            msgSep.background = Skin.NONE.copy();
            msgSep.background.bottomInnerColor = 0xDDDDDD;
            msgSep.background.bottomColor = 0xFFFFFF;
            msgSep.background.insetBottom = 4;
            content.addChild(msgSep);
        }

        // Element 0 of each row is cast to String and element 1 to Command2, so a row holding
        // other types fails with ClassCastException. Every row shares one listener, so only the
        // command tells rows apart.
        for (int i = 0; i < items.length; i++) {
            String label = (String) items[i][0];
            WrappedText item = new WrappedText();
            item.setText(label);
            item.font = SkinFactory.getSmallFont().withBold();
            item.background = SkinFactory.getTabSkin();
            item.alignment = 4;
            item.setPadding(4, 4, 2, 2);
            item.focusable = true;
            item.clickable = true;
            item.command = (Command2) items[i][1];
            item.listener = listener;
            content.addChild(item);
        }

        return view;
    }

    /**
     * Builds a SettingsMenu from a list of { name, data, item_type, item_opt } rows. compact goes
     * to the SettingsMenu constructor and, with activeMenu, into every parseAction call and nested
     * buildItems call, so submenus share the parent's settings; activeMenu also picks style 4 over
     * 8. Item types outside 0 to 4 add nothing, and the method always returns a menu, empty when
     * no row qualifies.
     */
    private SettingsMenu buildItems(TypedValue menuValue, boolean compact, boolean activeMenu) {
        TypedValue[] menuItems = menuValue.getList();
        SettingsMenu menu = new SettingsMenu(compact);
        menu.style = activeMenu ? 4 : 8;

        for (int j = 0; j < menuItems.length; j++) {
            // { name, data, item_type, item_opt }
            TypedValue[] menuItem = menuItems[j].getList();
            String itemName = menuItem[0].getString();
            int itemType = 0;
            // Rows may be two entries long: a missing item_type means 0 and a missing item_opt
            // means no options. A row shorter than two still fails on menuItem[1] for types 0 to
            // 3.
            if (menuItem.length > 2) {
                itemType = menuItem[2].getInt();
            }
            TypedValue itemOpt = null;
            if (menuItem.length > 3) {
                itemOpt = menuItem[3];
            }

            // hide_on becomes the item's mask for command, submenu, check and radio items; the
            // __new_msg entry and separators keep their default mask. It is 0 when absent.
            int hideOn = 0;
            TypedValue hideOnValue = itemOpt == null ? null : itemOpt.get("hide_on");
            if (hideOnValue != null) {
                hideOn = hideOnValue.getInt();
            }

            switch (itemType) {
                case 0: {
                    // The data is parsed before the key test, so the __new_msg row's action is
                    // parsed too; that command goes to Application.instance.lastCall instead of
                    // into this menu.
                    Command2 command = parseAction(menuItem[1], compact, activeMenu);
                    boolean ok = true;
                    TypedValue keyValue;
                    String key;
                    // keyValue and key are assigned inside the condition; because && stops at the
                    // first false part, getString runs only when item_opt exists and has a key.
                    if (itemOpt != null && (keyValue = itemOpt.get("key")) != null && (key = keyValue.getString()).equals("__new_msg")) {
                        ok = false;
                        Application.instance.lastCall = command;
                        // The __new_msg row becomes a submenu entry opening
                        // Application.instance.menu and carrying the key, and it is added even
                        // when its parsed command is null.
                        MenuItem item = SettingsMenu.submenuItem(itemName, Application.instance.menu);
                        item.key = key;
                        menu.addItem(item);
                    }
                    // A plain action row whose data parses to null is dropped, for example an
                    // empty list or an action type parseAction does not handle.
                    if (ok && command != null) {
                        MenuItem item = SettingsMenu.commandItem(itemName, command);
                        item.mask = hideOn;
                        menu.addItem(item);
                    }
                    break;
                }
                case 1: {
                    TypedValue data = menuItem[1];
                    // Submenu data may be wrapped as { type, args } like an action; the wrapper is
                    // stripped by the same test parseAction uses, two or more entries with an int
                    // first. Example: { 1, [rows] } becomes [rows], while [rows] alone is used as
                    // it is.
                    if (data.getList().length > 1 && data.getList()[0].type == TypedValue.TYPE_INT) {
                        data = data.getList()[1];
                    }
                    // The recursive call passes the same compact and activeMenu values, so every
                    // level of a nested menu is built alike; depth follows the data.
                    SettingsMenu subMenu = buildItems(data, compact, activeMenu);
                    if (subMenu != null) {
                        MenuItem item = SettingsMenu.submenuItem(itemName, subMenu);
                        item.mask = hideOn;
                        menu.addItem(item);
                    }
                    break;
                }
                case 2: {
                    String key = null;
                    TypedValue value = null;
                    boolean checked = false;
                    TypedValue keyValue = itemOpt == null ? null : itemOpt.get("key");
                    if (keyValue != null) {
                        key = keyValue.getString();
                    }
                    TypedValue valueValue = itemOpt == null ? null : itemOpt.get("value");
                    if (valueValue != null) {
                        value = valueValue;
                    }
                    TypedValue checkValue = itemOpt == null ? null : itemOpt.get("checked");
                    if (checkValue != null) {
                        checked = checkValue.getInt() != 0;
                    }
                    // Unlike type 0, a check row is added even when its action parses to null; key
                    // and value are null and checked false when item_opt lacks them.
                    MenuItem item = SettingsMenu.checkItem(itemName, key, value, checked, parseAction(menuItem[1], compact, activeMenu));
                    item.mask = hideOn;
                    menu.addItem(item);
                    break;
                }
                case 3: {
                    String key = null;
                    TypedValue value = null;
                    boolean checked = false;
                    TypedValue keyValue = itemOpt == null ? null : itemOpt.get("key");
                    if (keyValue != null) {
                        key = keyValue.getString();
                    }
                    TypedValue valueValue = itemOpt == null ? null : itemOpt.get("value");
                    if (valueValue != null) {
                        value = valueValue;
                    }
                    TypedValue checkValue = itemOpt == null ? null : itemOpt.get("checked");
                    if (checkValue != null) {
                        checked = checkValue.getInt() != 0;
                    }
                    // key is null when item_opt lacks "key"; the "__autocam" key gets a fixed
                    // command instead of its parsed action.
                    Command2 command = "__autocam".equals(key) ? new Command2(-1879214676) : parseAction(menuItem[1], compact, activeMenu);
                    // Apart from the __autocam case, radio rows read the same options as check
                    // rows; for __autocam the row's data is never parsed.
                    MenuItem item = SettingsMenu.radioItem(itemName, key, value, checked, command);
                    item.mask = hideOn;
                    menu.addItem(item);
                    break;
                }
                case 4: {
                    // A separator uses nothing from its row beyond the type, though the name at
                    // index 0 has already been read above.
                    menu.addItem(SettingsMenu.separatorItem());
                    break;
                }
            }
        }

        return menu;
    }

    // Returns the command itself if it has id -1140463719; for a menu command,
    // searches the menu for the first such command.
    private Command2 resolveAction(Command2 command) {
        // A null command, or any id other than the two tested below, gives null.
        if (command == null) {
            return null;
        }
        if (command.id == -1140463719) {
            return command;
        }
        // 1564800910 is the id parseAction gives menu commands, whose single argument is the built
        // SettingsMenu. findActionIn searches that menu and calls back here for each command item,
        // so the two methods recurse through nested menus.
        if (command.id == 1564800910) {
            return findActionIn((SettingsMenu) command.getArgs()[0]);
        }
        return null;
    }

    // Scans a built menu (and its submenus) for the first command resolveAction accepts.
    private Command2 findActionIn(SettingsMenu menu) {
        if (menu == null) {
            return null;
        }
        // Items are scanned in order and depth first: a submenu is searched completely before
        // later items of the same menu. Kind 0 items go through resolveAction, kind 1 items are
        // searched through their submenu, and any other kind is skipped.
        for (int i = 0; i < menu.items.size(); i++) {
            MenuItem item = (MenuItem) menu.items.elementAt(i);
            if (item.kind == 0) {
                Command2 action = resolveAction(item.command);
                if (action != null) {
                    return action;
                }
            } else if (item.kind == 1) {
                Command2 action = findActionIn(item.submenu);
                if (action != null) {
                    return action;
                }
            }
        }
        return null;
    }

    // Turns a server action value into a command. The value is either
    // { type, args } or just the args of a menu (type 1).
    public final Command2 parseAction(TypedValue val, boolean compact, boolean active) {
        // Unwrap list
        TypedValue[] opts = val.getList();
        // An empty list gives no command. Example: [] returns null, while { 2, [7] } returns a
        // type-2 command and [row, row] is built as a type-1 menu.
        if (opts.length == 0) {
            return null;
        }

        // Read type
        int type = 1;
        // A list counts as { type, args } only when it has two or more entries and the first has
        // type tag TYPE_INT; anything else, including a one-element list, is treated as type-1
        // menu data with the whole value as args.
        if (opts.length > 1 && opts[0].type == TypedValue.TYPE_INT) {
            type = opts[0].getInt();
            // After unwrapping, val is the args value and opts its list; a type-1 menu is then
            // built from val, not from the wrapper around it.
            val = opts[1];
            opts = val.getList();
        }

        switch (type) {
        case 0:
        case 5: {
            // Types 0 and 5 need at least a url; empty args give null rather than a command.
            if (opts == null || opts.length == 0) {
                return null;
            }
            // { url, method }
            String url = opts[0].getString();
            TypedValue method = null;
            if (opts.length >= 2) {
                method = opts[1];
            }
            // Types 0 and 5 differ only in the id: 0 gives -1906608374 and 5 gives -1140463719,
            // the id resolveAction looks for. The arguments are the url, the second arg or null,
            // and an empty pair table; buildScreen later copies id -1906608374 commands and fills
            // their second argument. Example: { 0, [u, m] } gives args { u, m, empty table }.
            return new Command2(type == 0 ? -1906608374 : -1140463719, new Object[] { url, method, TypedValue.ofPairs(new Object[0]) });
        }
        case 1: {
            if (opts == null || opts.length == 0) {
                return null;
            }
            // The whole args value goes to buildItems, so its entries must be menu rows; the menu
            // is built now, at parse time, not when the command runs.
            SettingsMenu menu = buildItems(val, compact, active);
            return new Command2(1564800910, new Object[] { menu });
        }
        case 2: {
            if (opts == null || opts.length == 0) {
                return null;
            }
            int cmd = opts[0].getInt();
            // Type 2 keeps only the first int of its args, boxed. Example: { 2, [7] } gives id
            // -927165445 with args { 7 }.
            return new Command2(-927165445, new Object[] { new Integer(cmd) });
        }
        case 3: {
            if (opts == null || opts.length == 0) {
                return null;
            }
            int chatId = opts[0].getInt();
            // Type 3 puts -1 before the chat id read from args. Example: { 3, [42] } gives id
            // 293968051 with args { -1, 42 }.
            return new Command2(293968051, new Object[] { new Integer(-1), new Integer(chatId) });
        }
        case 6: {
            // Type 6 ignores its args, even empty ones, and yields the same one-argument command
            // every time.
            return new Command2(-1417360978, new Object[] { new Integer(1) });
        }
        case 7: {
            if (opts == null || opts.length == 0) {
                return null;
            }
            // Type 7 parses its first arg as a full action and pairs it with the command type 6
            // makes. The inner command may be null, for example when the first arg is an empty
            // list, and is stored as it is.
            Command2 inner = parseAction(opts[0], compact, active);
            return new Command2(1659950049, new Object[] { inner, new Command2(-1417360978, new Object[] { new Integer(1) }) });
        }
        default:
            // Any other type, 4 included, gives null.
            return null;
        }
    }

    /**
     * Parses a soft key given as a name followed by action data into a labelled command. Values
     * with fewer than two entries give null, so an empty list means no key; compact and active are
     * passed to parseAction unchanged.
     */
    private Command2 parseSoftKey(TypedValue val, boolean compact, boolean active) {
        // [ name, data ]
        TypedValue[] data = val.getList();
        if (data.length < 2) {
            return null;
        }
        // A first entry tagged TYPE_INT marks a bare { type, args } action with no label, so the
        // whole value is parsed and the returned command keeps whatever label it had.
        if (data[0].type == TypedValue.TYPE_INT) {
            return parseAction(val, compact, active);
        }
        // If the data parses to null the name is dropped as well and the caller gets null for this
        // key.
        Command2 command = parseAction(data[1], compact, active);
        if (command == null) {
            return null;
        }
        // parseAction builds a new Command2 on every non-null path, so setting the label here
        // changes only this key's command.
        command.label = data[0].getString();
        return command;
    }

    // Builds a screen from a server description and attaches it.
    public final void buildScreen(ServerConnection connection, TypedValue screenUpdate) {
        // buildStep is reset to 0 first so no value from an earlier call survives. A screen built
        // to the end leaves it at 13, 21, 28, 35, 37, 44, 48, 52 or 55 depending on style; a stale
        // id leaves 0 and an unknown style leaves 3 before the exception.
        this.buildStep = 0;
        // { type, id, style, caption, four soft key actions, data }
        TypedValue[] args = screenUpdate.getList();
        // For a screen that passes the id check, args needs at least nine entries: indexes 4 to 7
        // are soft keys and index 8 the data table, and a shorter list throws
        // ArrayIndexOutOfBoundsException.
        int id = args[1].getInt();
        // Ignore screens that are not newer than the last one
        if (id <= connection.lastAck) {
            // A stale or repeated id returns before anything on the connection changes. Example:
            // with lastAck 10, id 10 is ignored and id 11 is built.
            return;
        }
        this.buildStep = 1;
        int type = args[0].getInt();
        // The screen type is kept only after the id check passes.
        connection.lastScreenType = type;
        int style = args[2].getInt();
        String caption = args[3].getString();
        // An empty caption becomes null; style 1 then omits its caption row, and styles 0 and 6
        // receive null.
        if (caption.length() == 0) {
            caption = null;
        }
        TypedValue vals = args[8];
        // Converted once here so every vals.get lookup below reads from the table.
        vals.toHashtable();

        // Load the image resources
        this.buildStep = 2;
        // One BitmapLoader per screen collects both lists, each stored by its own list index
        // starting at 0. rc_fx is read after rc_img and each effect is created with imageMap,
        // which already holds the raw images at that point.
        BitmapLoader imageMap = new BitmapLoader();

        TypedValue rc_img = vals.get("rc_img");
        if (rc_img != null) {
            TypedValue[] images = rc_img.getList();
            for (int i = 0; i < images.length; i++) {
                imageMap.putRawImage(i, images[i].getBytes());
            }
        }
        TypedValue rc_fx = vals.get("rc_fx");
        if (rc_fx != null) {
            TypedValue[] images = rc_fx.getList();
            for (int i = 0; i < images.length; i++) {
                imageMap.putObject(i, EffectFactory.createEffect(images[i], imageMap, 0));
            }
        }

        this.buildStep = 3;
        // Style 0 builds an ItemListView: soft keys, logo, key_left and key_right, then either a
        // tab row or page numbers, then the menu_items rows. attachScreen comes last, after every
        // item has been added.
        if (style == 0) {
            this.buildStep = 4;
            ItemListView listView = new ItemListView(type);
            listView.slot = 0;
            listView.container = imageMap;
            listView.caption = caption;

            int flags = 0;
            TypedValue flagsValue = vals.get("flags");
            if (flagsValue != null) {
                flags = flagsValue.getInt();
            }
            // Bit 0 of flags makes the list dark, and that same dark value is passed as compact to
            // every soft-key parse on this screen. Example: flags 3 gives a dark list with no
            // built-in logo.
            listView.dark = (flags & 1) != 0;

            // Flag bit 2 clear gives the list the built-in logo, with 8 pixels added
            // below; a "logo" value further down replaces it without the extra space.
            if ((flags & 2) == 0) {
                ImageRegion logo = SkinFactory.getLogoSprite();
                listView.logoSkin = Skin.ofImage(logo, false);
                // Example: a built-in logo 20 pixels high gives minBottom 28.
                listView.logoSkin.minBottom = logo.height + 8;
            }

            // Indexes 4 to 7 are left, back, fire and clear; only back is parsed with active
            // false. Fire becomes defaultCommand, left selectCommand, back backCommand and clear
            // activeCommand.
            Command2 softLeft = parseSoftKey(args[4], listView.dark, true);
            Command2 softBack = parseSoftKey(args[5], listView.dark, false);
            Command2 softFire = parseSoftKey(args[6], listView.dark, true);
            Command2 softClear = parseSoftKey(args[7], listView.dark, true);

            listView.defaultCommand = softFire;
            listView.selectCommand = softLeft;
            listView.backCommand = softBack;
            listView.activeCommand = softClear;

            this.buildStep = 5;
            TypedValue logoValue = vals.get("logo");
            if (logoValue != null) {
                // A logo that fails to decode is logged and the built-in logo from above stays
                // in place.
                try {
                    ImageRegion logo = new ImageRegion(logoValue.getBytes());
                    listView.logoSkin = Skin.ofImage(logo, false);
                    listView.logoSkin.minBottom = logo.height;
                }
                catch (Throwable e) {
                    Application.logException(e, 826749990);
                }
            }

            this.buildStep = 6;
            Command2 keyLeft = null;
            Command2 keyRight = null;
            TypedValue keyLeftValue = vals.get("key_left");
            if (keyLeftValue != null) {
                // key_left and key_right are parsed with compact and active both false, unlike the
                // soft keys; on this screen they are also the page-number actions below.
                keyLeft = parseAction(keyLeftValue, false, false);
            }
            TypedValue keyRightValue = vals.get("key_right");
            if (keyRightValue != null) {
                keyRight = parseAction(keyRightValue, false, false);
            }
            listView.leftCommand = keyLeft;
            listView.rightCommand = keyRight;

            int curPos = 0;
            TypedValue curPosValue = vals.get("cur_pos");
            if (curPosValue != null) {
                curPos = curPosValue.getInt();
            }
            // cur_pos is stored as given, with no range check, and is 0 when absent.
            listView.cursorPos = curPos;

            this.buildStep = 7;
            // A tab_list takes the place of page numbers: only one of the two branches fills
            // extraItems, and selectedIndex comes from tab_cur or p_cur accordingly.
            TypedValue tabList = vals.get("tab_list");
            if (tabList != null) {
                Command2 tabAction = null;
                TypedValue tabActionVal = vals.get("tab_action");
                if (tabActionVal != null) {
                    tabAction = parseAction(tabActionVal, false, false);
                }
                int tabCur = 0;
                TypedValue tabCurVal = vals.get("tab_cur");
                if (tabCurVal != null) {
                    // tab_cur counts from 1 in the data and from 0 here; without tab_cur, tab 0 is
                    // selected. Example: tab_cur 2 selects index 1.
                    tabCur = tabCurVal.getInt() - 1;
                }
                listView.selectedIndex = tabCur;

                TypedValue[] tabs = tabList.getList();
                for (int i = 0; i < tabs.length; i++) {
                    // Only the first entry of each tab is read, as its name.
                    String name = tabs[i].getList()[0].getString();
                    Command2 action = tabAction;
                    // Only a tab action with id -1906608374, a parseAction type 0, gets a per-tab
                    // copy; any other action, or null, is shared by every tab unchanged.
                    if (tabAction != null && tabAction.id == -1906608374) {
                        Object[] tabArgs = tabAction.getArgs();
                        // Clone the data object with the set tab number
                        TypedValue tabVal;
                        // With no second argument a new table holding only tab_no is made;
                        // otherwise deepCopy is called and tab_no put into its result, once per
                        // tab. Example: three tabs give commands carrying tab_no 1, 2 and 3.
                        if (tabArgs[1] == null) {
                            tabVal = TypedValue.ofPairs(new Object[] {
                                "tab_no", TypedValue.ofInt(i + 1)
                            });
                        }
                        else {
                            tabVal = ((TypedValue) tabArgs[1]).deepCopy();
                            tabVal.put("tab_no", TypedValue.ofInt(i + 1));
                        }
                        // The last argument tells whether the tab lies before the current one.
                        action = new Command2(tabAction.id, new Object[] { tabArgs[0], tabVal, tabArgs[2], new Boolean(i < tabCur) });
                    }
                    // extraItems receives { name, action } pairs in tab order, the same shape the
                    // page-number branch adds.
                    listView.extraItems.addElement(new Object[] { name, action });
                }
            }
            else {
                this.buildStep = 8;
                int pCur = 0;
                int pTotal = 0;
                TypedValue pCurVal = vals.get("p_cur");
                if (pCurVal != null) {
                    // p_cur counts from 1 like tab_cur, and pages count from 0 here; both values
                    // default to 0.
                    pCur = pCurVal.getInt() - 1;
                }
                TypedValue pTotalVal = vals.get("p_total");
                if (pTotalVal != null) {
                    pTotal = pTotalVal.getInt();
                }
                // Generate page number items
                int pos = 0;
                // The loop shows a window of page numbers around the current page: one before it,
                // none on the first page, and one after, or two after on the first page, clipped
                // to p_total. Example: p_cur 5, p_total 9 gives pCur 4 and labels 4, 5, 6; p_cur 1
                // gives 1, 2, 3; with p_total 0 nothing is added.
                for (int i = Math.max(pCur - 1, 0); i < Math.min(pCur + (pCur == 0 ? 3 : 2), pTotal); i++) {
                    // Pages before the current one run key_left and the rest, the current page
                    // included, run key_right; either may be null.
                    Command2 action = i < pCur ? keyLeft : keyRight;
                    listView.extraItems.addElement(new Object[] { Integer.toString(i + 1), action });
                    if (i == pCur) {
                        // selectedIndex is a position among the added items, not a page number: in
                        // the p_cur 5 example it is 1. If p_cur lies outside 1 to p_total no item
                        // matches and selectedIndex is not set here.
                        listView.selectedIndex = pos;
                    }
                    pos++;
                }
            }

            this.buildStep = 9;
            TypedValue items = vals.get("menu_items");
            if (items != null) {
                TypedValue[] list = items.getList();
                for (int i = 0; i < list.length; i++) {
                    // { label, icon, item_type, value, hint, item_opt }
                    this.buildStep = 10;
                    // Every row needs at least five entries, with item_opt optional sixth; label,
                    // icon, type, value and hint are read for every type, even where that type
                    // does not use them.
                    TypedValue[] itemData = list[i].getList();
                    String label = itemData[0].getString();
                    int iconId = itemData[1].getInt();
                    int itemType = itemData[2].getInt();
                    String value = itemData[3].getString();
                    String hint = itemData[4].getString();
                    TypedValue itemOpt = null;
                    if (itemData.length > 5) {
                        itemOpt = itemData[5];
                    }
                    String[] enableOn = null;
                    // enable_on becomes a string array passed to every item type except 6; it is
                    // null when absent.
                    TypedValue enableOnValue = itemOpt == null ? null : itemOpt.get("enable_on");
                    if (enableOnValue != null) {
                        TypedValue[] enableOnList = enableOnValue.getList();
                        enableOn = new String[enableOnList.length];
                        for (int j = 0; j < enableOnList.length; j++) {
                            enableOn[j] = enableOnList[j].getString();
                        }
                    }
                    // Load the icon: built-in below 1000, else from the screen's images
                    ImageRegion icon;
                    // Example: icon 5 uses built-in sprite 5, and icon 1002 uses image index 2
                    // from imageMap.
                    if (iconId < 1000) {
                        icon = SkinFactory.getIconSprite(iconId);
                    }
                    else {
                        icon = imageMap.getImage(iconId - 1000);
                    }

                    this.buildStep = 11;
                    // The dash test comes before the type 0 and 2 branch, so a type 2 row with
                    // value "-" never reaches it and adds nothing.
                    if (itemType == 2 && value.equals("-")) {
                        // Dash tabs are skipped
                    }
                    else if (itemType == 0 || itemType == 2) {
                        // { view, soft_left, soft_fire }
                        int view = 1;
                        // view defaults to 1, so a row with no options has only bit 0 set.
                        TypedValue viewValue = itemOpt == null ? null : itemOpt.get("view");
                        if (viewValue != null) {
                            view = viewValue.getInt();
                        }
                        Command2 action = null;
                        TypedValue actionLeft = itemOpt == null ? null : itemOpt.get("soft_left");
                        if (actionLeft != null) {
                            action = parseSoftKey(actionLeft, listView.dark, true);
                        }
                        TypedValue actionFire = itemOpt == null ? null : itemOpt.get("soft_fire");
                        // soft_fire is parsed after soft_left and overwrites it, so when both are
                        // present only soft_fire is used; both go through parseSoftKey and need a
                        // name before the action data.
                        if (actionFire != null) {
                            action = parseSoftKey(actionFire, listView.dark, true);
                        }
                        // The third argument is always true for type 2 and otherwise true when bit
                        // 3 of view is clear; bit 1 shows the hint, bits 0 and 2 give the next two
                        // flags, and the second-to-last argument is true only for type 0. Example:
                        // view 3 shows the hint and sets the bit-0 flag.
                        listView.addItem(ItemListView.newTextItem(label, icon, itemType == 2 ? true : (view & 1 << 3) == 0, enableOn, value, (view & 1 << 1) != 0 ? hint : null, (view & 1 << 0) != 0, (view & 1 << 2) != 0, itemType != 2, action));
                    }
                    else if (itemType == 1) {
                        // { view, key_left, key_right }
                        int view = 1;
                        TypedValue viewValue = itemOpt == null ? null : itemOpt.get("view");
                        if (viewValue != null) {
                            view = viewValue.getInt();
                        }
                        Command2 itemKeyLeft = null;
                        Command2 itemKeyRight = null;
                        TypedValue keyLeftVal = itemOpt == null ? null : itemOpt.get("key_left");
                        if (keyLeftVal != null) {
                            // Per-row keys are parsed like the screen's key_left and key_right,
                            // with compact and active false; an empty hint is passed as null.
                            itemKeyLeft = parseAction(keyLeftVal, false, false);
                        }
                        TypedValue keyRightVal = itemOpt == null ? null : itemOpt.get("key_right");
                        if (keyRightVal != null) {
                            itemKeyRight = parseAction(keyRightVal, false, false);
                        }
                        listView.addItem(ItemListView.newActionItem(label, icon, (view & 1 << 3) == 0, enableOn, value, hint.length() == 0 ? null : hint, itemKeyLeft, itemKeyRight));
                    }
                    else if (itemType == 3) {
                        // { disabled, input_type, text_limit, view, lines, input_attr_smiles, input_attr_formatting }
                        boolean enabled = true;
                        TypedValue enabledVal = itemOpt == null ? null : itemOpt.get("disabled");
                        if (enabledVal != null) {
                            // The field is enabled unless "disabled" holds a non-zero value.
                            enabled = enabledVal.getInt() == 0;
                        }
                        int inputType = 0;
                        TypedValue inputTypeVal = itemOpt == null ? null : itemOpt.get("input_type");
                        if (inputTypeVal != null) {
                            inputType = inputTypeVal.getInt();
                        }
                        int inputAttr;
                        // Example mapping: input_type 1 gives inputAttr 2, 3 gives 3, and 0, 2, 4
                        // or any other value gives 0.
                        switch (inputType) {
                        case 1: inputAttr = 2; break;
                        case 2: inputAttr = 0; break;
                        case 3: inputAttr = 3; break;
                        default: inputAttr = 0; break;
                        }
                        int limit = -1;
                        TypedValue limitVal = itemOpt == null ? null : itemOpt.get("text_limit");
                        if (limitVal != null) {
                            limit = limitVal.getInt();
                        }
                        // view defaults to 1 when there is a hint and 0 otherwise; bit 0 passes
                        // the hint as the first hint argument, bit 1 as the second, and bit 2 sets
                        // the next flag. Example: hint "name" with no view option appears in the
                        // first hint slot only.
                        int view = hint.length() != 0 ? 1 : 0;
                        TypedValue viewVal = itemOpt == null ? null : itemOpt.get("view");
                        if (viewVal != null) {
                            view = viewVal.getInt();
                        }
                        // input_type 4 defaults to two rows and every other type to one; lines
                        // overrides both. text_limit defaults to -1.
                        int rows = inputType == 4 ? 2 : 1;
                        TypedValue rowsVal = itemOpt == null ? null : itemOpt.get("lines");
                        if (rowsVal != null) {
                            rows = rowsVal.getInt();
                        }

                        boolean smiles = false;
                        boolean tags = false;
                        TypedValue smilesVal = itemOpt == null ? null : itemOpt.get("input_attr_smiles");
                        if (smilesVal != null) {
                            smiles = smilesVal.getInt() != 0;
                        }
                        TypedValue tagsVal = itemOpt == null ? null : itemOpt.get("input_attr_formatting");
                        if (tagsVal != null) {
                            tags = tagsVal.getInt() != 0;
                        }

                        listView.addItem(ItemListView.newTextEntryItem(label, enabled, enableOn, (view & 1 << 0) != 0 ? hint : null, (view & 1 << 1) != 0 ? hint : null, value, rows, (view & 1 << 2) != 0, inputAttr, limit, tags, smiles));
                    }
                    else if (itemType == 4) {
                        // { view, checked }
                        int view = 0;
                        TypedValue viewValue = itemOpt == null ? null : itemOpt.get("view");
                        if (viewValue != null) {
                            view = viewValue.getInt();
                        }
                        boolean checked = false;
                        TypedValue checkedVal = itemOpt == null ? null : itemOpt.get("checked");
                        if (checkedVal != null) {
                            checked = checkedVal.getInt() != 0;
                        }
                        // Check rows default view to 0, unlike types 0 and 2, so without options
                        // the third argument is true, the hint is hidden and both bit flags are
                        // false.
                        listView.addItem(ItemListView.newCheckItem(label, (view & 1 << 3) == 0, enableOn, value, (view & 1 << 1) != 0 ? hint : null, (view & 1 << 0) != 0, (view & 1 << 2) != 0, checked));
                    }
                    else if (itemType == 5) {
                        boolean enabled = true;
                        TypedValue enabledVal = itemOpt == null ? null : itemOpt.get("disabled");
                        if (enabledVal != null) {
                            enabled = enabledVal.getInt() == 0;
                        }
                        int nvalue = 0;
                        TypedValue nvalueVal = itemOpt == null ? null : itemOpt.get("value");
                        if (nvalueVal != null) {
                            nvalue = nvalueVal.getInt();
                        }
                        String[] options = null;
                        TypedValue optsVal = itemOpt == null ? null : itemOpt.get("items");
                        if (optsVal != null) {
                            TypedValue[] optionList = optsVal.getList();
                            options = new String[optionList.length];
                            for (int j = 0; j < optionList.length; j++) {
                                options[j] = optionList[j].getString();
                            }
                        }
                        // The selected index is kept in range: below 0 becomes 0 and past the end
                        // becomes the last option. Example: value 7 with three items gives 2; an
                        // empty items list gives -1, and with no items list only the lower bound
                        // applies.
                        if (nvalue < 0) {
                            nvalue = 0;
                        }
                        if (options != null && nvalue >= options.length) {
                            nvalue = options.length - 1;
                        }
                        listView.addItem(ItemListView.newChoiceItem(label, enabled, enableOn, value, options, nvalue));
                    }
                    else if (itemType == 6) {
                        // { view }
                        TypedValue viewValue = itemOpt == null ? null : itemOpt.get("view");
                        if (viewValue != null) {
                            viewValue.getInt();
                        }
                        // Label rows take only label, icon and value.
                        listView.addItem(ItemListView.newLabelItem(label, icon, value));
                    }
                    // A row of any other item type adds nothing but still moves buildStep through
                    // 10, 11 and 12.
                    this.buildStep = 12;
                }
            }

            // Style 0 sets no later step, so a completed list build leaves buildStep at 13.
            this.buildStep = 13;
            // Commit the screen
            Application.instance.attachScreen(id, listView);
        }
        else if (style == 1) {
            // Style 1 shows one scrolling text with an optional caption row. All keys use compact
            // true, only index 5 uses active false, and index 7 is not read.
            this.buildStep = 14;
            // { soft_left, soft_right, soft_fire }
            Command2 softLeft = parseSoftKey(args[4], true, true);
            Command2 softRight = parseSoftKey(args[5], true, false);
            Command2 softFire = parseSoftKey(args[6], true, true);

            this.buildStep = 15;
            Command2 keyLeft = null;
            Command2 keyRight = null;
            TypedValue keyLeftValue = vals.get("key_left");
            if (keyLeftValue != null) {
                keyLeft = parseAction(keyLeftValue, false, false);
            }
            TypedValue keyRightValue = vals.get("key_right");
            if (keyRightValue != null) {
                keyRight = parseAction(keyRightValue, false, false);
            }

            this.buildStep = 16;
            ViewContainer content = new ViewContainer();
            // The wrapper is made before the widgets so it can be the listener of the caption
            // buttons, the content and the bottom bar.
            ScreenWrapper wrapper = new ScreenWrapper(type, content);
            wrapper.slot = 0;
            content.preferredWidth = 16777215;
            content.preferredHeight = 16777215;

            Widget scrollRoot = new WidgetGroup(true);
            scrollRoot.widthSpec = 16777215;
            scrollRoot.heightSpec = 16777215;

            // Caption row
            if (caption != null) {
                this.buildStep = 17;
                WidgetGroup captionPanel = new WidgetGroup(false);
                captionPanel.widthSpec = 16777215;
                captionPanel.uniformHeight = true;
                captionPanel.background = SkinFactory.getMenuSkin(true);

                // A star button for key_left sits before the caption and a tick button for
                // key_right after it; each exists only when its command does and is three icons
                // wide and one icon high.
                if (keyLeft != null) {
                    Widget container = new Widget();
                    ImageRegion icon = SkinFactory.getStarSprite(true);
                    container.background = Skin.ofImage(icon, false);
                    container.widthSpec = icon.width * 3;
                    container.heightSpec = icon.height;
                    container.focusable = true;
                    container.listener = wrapper;
                    container.command = keyLeft;
                    captionPanel.addChild(container);
                }

                WrappedText captionLabel = new WrappedText(caption);
                captionLabel.widthSpec = 16777215;
                SkinFactory.applyPlainTheme(captionLabel, true);
                captionLabel.font = SkinFactory.getSmallFont().withBold();
                captionPanel.addChild(captionLabel);
                // pinnedIndex records the caption label's index: 0 without a left button, 1 with
                // one.
                captionPanel.pinnedIndex = captionPanel.childCount - 1;

                if (keyRight != null) {
                    Widget container = new Widget();
                    ImageRegion icon = SkinFactory.getTickSprite(true);
                    container.background = Skin.ofImage(icon, false);
                    container.widthSpec = icon.width * 3;
                    container.heightSpec = icon.height;
                    container.focusable = true;
                    container.listener = wrapper;
                    container.command = keyRight;
                    captionPanel.addChild(container);
                }

                scrollRoot.addChild(captionPanel);
            }

            this.buildStep = 18;
            // Enable left/right navigation when the server provided the keys
            if (keyLeft != null || keyRight != null) {
                content.nextCommand = keyLeft;
                content.prevCommand = keyRight;
                content.swipeEnabled = true;
            }

            this.buildStep = 19;
            // Without a text value the label shows the word undefined.
            String text = "undefined";
            TypedValue textVal = vals.get("text");
            if (textVal != null) {
                text = textVal.getString();
            }
            Widget scrollPanel = new ScrollPanel(false, true);
            scrollPanel.background = Skin.solid(0xFFFFFF);
            scrollPanel.widthSpec = 16777215;
            scrollPanel.heightSpec = 16777215;
            scrollPanel.buffered = true;
            scrollRoot.addChild(scrollPanel);

            WrappedText label = new WrappedText(text);
            label.imageSource = imageMap;
            label.font = SkinFactory.getSmallFont();
            label.textColor = new StateColor(0x000000);
            label.ellipsize = false;
            label.setPadding(2, 2, 2, 2);
            scrollPanel.addChild(label);

            this.buildStep = 20;
            // Commit the screen
            content.setContent(scrollRoot);
            // A bottom bar is made only when a left or right soft key exists; a missing side gets
            // a null command and an empty label.
            if (softLeft != null || softRight != null) {
                ButtonBar bottomBar = new ButtonBar(true);
                bottomBar.setLeftCommand(softLeft, softLeft == null ? "" : softLeft.label);
                bottomBar.setRightCommand(softRight, softRight == null ? "" : softRight.label);
                bottomBar.listener = wrapper;
                content.bottomBar = bottomBar;
            }
            if (softFire != null) {
                content.selectCommand = softFire;
            }
            content.listener = wrapper;
            Application.instance.attachScreen(id, wrapper);
            this.buildStep = 21;
        }
        else if (style == 2) {
            // Style 2 shows a message with answer rows from ans_list, each running the left soft
            // key, or the clear key, with the answer's key added. Its wrapper uses slot 1 where
            // styles 0 and 1 use 0.
            this.buildStep = 22;
            // { soft_left, soft_right, soft_fire, soft_clear }
            Command2 softLeft = parseSoftKey(args[4], true, true);
            Command2 softRight = parseSoftKey(args[5], true, false);
            Command2 softFire = parseSoftKey(args[6], true, true);
            Command2 softClear = parseSoftKey(args[7], true, true);

            this.buildStep = 23;
            ViewContainer content = new ViewContainer();
            content.focusable = true;
            content.preferredWidth = 16777215;
            content.preferredHeight = 16777215;
            content.alignment = 36;
            content.paddingLeft = content.paddingTop = content.paddingRight = content.paddingBottom = 2;
            if (softFire != null) {
                content.selectCommand = softFire;
            }

            ScreenWrapper wrapper = new ScreenWrapper(type, content);
            wrapper.slot = 1;

            ScrollPanel scrollView = new ScrollPanel(false, true);
            scrollView.gravity = 36;
            scrollView.widthSpec = 16777215;
            scrollView.heightSpec = 8388607;
            scrollView.background = SkinFactory.getButtonSkin();
            content.setContent(scrollView);

            this.buildStep = 24;
            WidgetGroup container = new WidgetGroup(true);
            container.widthSpec = 8388607;
            container.heightSpec = 8388607;
            container.uniformWidth = true;
            container.clickable = true;
            scrollView.addChild(container);

            // { ans_list }
            TypedValue answers = vals.get("ans_list");

            this.buildStep = 25;
            String text = "";
            TypedValue textVal = vals.get("msg");
            if (textVal != null) {
                text = textVal.getString();
            }

            WrappedText messageLabel = new WrappedText();
            messageLabel.widthSpec = 16777215;
            messageLabel.setText(text);
            messageLabel.ellipsize = false;
            messageLabel.font = Theme.instance.defaultFont;
            messageLabel.imageSource = imageMap;
            // The last padding argument is 5 when ans_list exists and 3 otherwise.
            messageLabel.setPadding(3, 3, 3, answers != null ? 5 : 3);
            container.addChild(messageLabel);

            this.buildStep = 26;
            boolean hasAnswers = false;
            // The separator appears whenever ans_list exists, even with no pairs in it; hasAnswers
            // becomes true only when at least one answer row is added.
            if (answers != null) {
                Widget msgSep = new Widget();
                msgSep.widthSpec = 16777215;
                msgSep.heightSpec = 6;
                msgSep.paddingBottom = 4;
                msgSep.background = Skin.NONE.copy();
                msgSep.background.bottomInnerColor = 0xDDDDDD;
                msgSep.background.bottomColor = 0xFFFFFF;
                msgSep.background.insetBottom = 4;
                container.addChild(msgSep);

                // { key: val }
                Object[] answerList = answers.getPairs();
                // getPairs gives a flat array alternating key and value, so the loop steps by 2,
                // casting entry i to String and entry i + 1 to TypedValue. Example: { yes: "Yes",
                // no: "No" } makes rows labelled Yes and No carrying keys yes and no.
                for (int i = 0; i < answerList.length; i += 2) {
                    hasAnswers = true;
                    String key = (String) answerList[i];
                    String value = ((TypedValue) answerList[i + 1]).getString();

                    WrappedText answer = new WrappedText();
                    answer.widthSpec = 16777215;
                    answer.setText(value);
                    answer.background = SkinFactory.getTabSkin();
                    answer.font = SkinFactory.getSmallFont().withBold();
                    answer.alignment = 4;
                    answer.setPadding(4, 4, 2, 2);
                    answer.focusable = true;
                    answer.clickable = true;
                    // Use the left soft command, else the clear one.
                    Command2 action = softLeft == null ? softClear : softLeft;
                    // Only an action with id -1906608374 gets the key; any other action is shared
                    // unchanged by every row. The copy keeps the url and third argument, puts key
                    // into the data, and keeps a fourth argument if present, else false; commands
                    // from parseAction have three.
                    if (action != null && action.id == -1906608374) {
                        Object[] actionArgs = action.getArgs();
                        // Clone the data object and set a response data key
                        TypedValue answerVal;
                        if (actionArgs[1] == null) {
                            answerVal = TypedValue.ofPairs(new Object[] {
                                "key", TypedValue.ofString(key)
                            });
                        }
                        else {
                            answerVal = ((TypedValue) actionArgs[1]).deepCopy();
                            answerVal.put("key", TypedValue.ofString(key));
                        }
                        action = new Command2(action.id, new Object[] { actionArgs[0], answerVal, actionArgs[2], actionArgs.length > 3 ? actionArgs[3] : new Boolean(false) });
                    }
                    answer.command = action;
                    answer.listener = wrapper;
                    container.addChild(answer);
                }
            }

            this.buildStep = 27;
            // The bar's style follows the screen current before this one is attached, as
            // isCurrentScreenDark reads it.
            ButtonBar bottomBar = new ButtonBar(isCurrentScreenDark());
            if (softLeft != null) {
                // With answers, the left key shows softLeft's label but runs command 420002212
                // with no arguments, and the answers carry softLeft. Without answers the container
                // becomes focusable and runs softLeft itself.
                if (hasAnswers) {
                    bottomBar.setLeftCommand(new Command2(420002212), softLeft.label);
                }
                else {
                    // Without answers the whole message is clickable.
                    bottomBar.setLeftCommand(softLeft, softLeft.label);
                    container.focusable = true;
                    container.command = softLeft;
                    container.listener = wrapper;
                }
            }
            if (softRight != null) {
                bottomBar.setRightCommand(softRight, softRight.label);
            }
            content.bottomBar = bottomBar;

            // Commit the screen
            Application.instance.attachScreen(id, wrapper);
            this.buildStep = 28;
        }
        else if (style == 3) {
            // Style 3 asks a question with up to two answer rows: the left soft key wrapped with
            // an optional num and text command, and the right key or, failing that, the fire key.
            // Index 7 is not read.
            this.buildStep = 29;
            // { soft_left, soft_right, soft_fire }
            Command2 softLeft = parseSoftKey(args[4], true, true);
            Command2 softRight = parseSoftKey(args[5], true, false);
            Command2 softFire = parseSoftKey(args[6], true, true);

            this.buildStep = 30;
            ViewContainer content = new ViewContainer();
            content.focusable = true;
            content.preferredWidth = 16777215;
            content.preferredHeight = 16777215;
            content.alignment = 36;
            content.paddingLeft = content.paddingTop = content.paddingRight = content.paddingBottom = 2;
            if (softFire != null) {
                content.selectCommand = softFire;
            }

            this.buildStep = 31;
            String question = null;
            TypedValue questionVal = vals.get("msg");
            if (questionVal != null) {
                question = questionVal.getString();
            }
            String number = null;
            TypedValue numberVal = vals.get("num");
            if (numberVal != null) {
                number = numberVal.getString();
            }
            String text = null;
            TypedValue textVal = vals.get("text");
            if (textVal != null) {
                text = textVal.getString();
            }

            this.buildStep = 32;
            // Wrap the left command together with an optional command carrying num and text
            Command2 leftAnswer = null;
            if (softLeft != null) {
                // The wrapper uses the id parseAction gives type 7, with the optional command
                // first and the left soft key second; the first is null unless both num and text
                // exist.
                leftAnswer = new Command2(1659950049, new Object[] {
                    number != null && text != null ? new Command2(-650412911, new Object[] { number, text }) : null, softLeft
                });
                leftAnswer.label = softLeft.label;
            }
            // With no right soft key the fire key fills the second answer; with neither, only the
            // left answer row appears.
            Command2 rightAnswer = softRight == null ? softFire : softRight;

            this.buildStep = 33;
            Widget scrollRoot = new ScrollPanel(false, true);
            scrollRoot.gravity = 36;
            scrollRoot.widthSpec = 16777215;
            scrollRoot.heightSpec = 8388607;
            scrollRoot.background = SkinFactory.getButtonSkin();
            content.setContent(scrollRoot);

            WidgetGroup container = new WidgetGroup(true);
            container.widthSpec = 16777215;
            container.uniformWidth = true;
            container.gap = 2;
            scrollRoot.addChild(container);

            WrappedText captionLabel = new WrappedText(question);
            captionLabel.ellipsize = false;
            captionLabel.font = SkinFactory.getSmallFont();
            captionLabel.setPadding(3, 3, 0, 5);
            captionLabel.textColor = new StateColor(0x333333);
            container.addChild(captionLabel);

            Widget msgSep = new Widget();
            msgSep.heightSpec = 6;
            msgSep.paddingBottom = 4;
            msgSep.background = Skin.NONE.copy();
            msgSep.background.bottomInnerColor = 0xDDDDDD;
            msgSep.background.bottomColor = 0xFFFFFF;
            msgSep.background.insetBottom = 4;
            container.addChild(msgSep);

            this.buildStep = 34;
            if (leftAnswer != null) {
                WrappedText answer = new WrappedText(leftAnswer.label);
                answer.font = SkinFactory.getSmallFont().withBold();
                answer.widthSpec = 16777215;
                answer.background = SkinFactory.getTabSkin();
                answer.alignment = 4;
                answer.focusable = true;
                answer.clickable = true;
                // Answer rows here send events to Application.instance directly, not to a wrapper,
                // which is only created at the end of this branch.
                answer.listener = Application.instance;
                answer.command = leftAnswer;
                container.addChild(answer);
            }
            if (rightAnswer != null) {
                WrappedText answer = new WrappedText(rightAnswer.label);
                answer.font = SkinFactory.getSmallFont().withBold();
                answer.widthSpec = 16777215;
                answer.background = SkinFactory.getTabSkin();
                answer.alignment = 4;
                answer.focusable = true;
                answer.clickable = true;
                answer.listener = Application.instance;
                answer.command = rightAnswer;
                container.addChild(answer);
            }

            ButtonBar bottomBar = new ButtonBar(isCurrentScreenDark());
            if (softLeft != null) {
                // The bar shows fixed labels here, not the soft keys' own; the left side runs
                // command 420002212 as in style 2.
                bottomBar.setLeftCommand(new Command2(420002212), "выбор");
            }
            if (softRight != null) {
                bottomBar.setRightCommand(softRight, "отмена");
            }
            content.bottomBar = bottomBar;

            ScreenWrapper wrapper = new ScreenWrapper(type, content);
            wrapper.slot = 1;
            Application.instance.attachScreen(id, wrapper);
            this.buildStep = 35;
        }
        else if (style == 4) {
            // Opens an external URL, then runs the fire command.
            this.buildStep = 36;
            // { url }
            Command2 softFire = parseSoftKey(args[6], true, true);
            // Style 4 attaches no screen; without a url nothing happens and the fire key is
            // ignored. The request and the fire command share one try, so a failure in either is
            // logged and buildStep still reaches 37.
            TypedValue urlValue = vals.get("url");
            if (urlValue != null) {
                try {
                    String url = urlValue.getString();
                    Application.instance.platformRequest(url);
                    if (softFire != null) {
                        // Runs only when the request did not throw.
                        Application.instance.handleEvent(null, softFire.id, softFire.getArgs());
                    }
                }
                catch (Throwable e) {
                    Application.logException(e, 921995454);
                }
            }
            this.buildStep = 37;
        }
        else if (style == 5) {
            // Style 5 builds a ChatScreen and reads all four soft keys.
            this.buildStep = 38;
            Command2 softLeft = parseSoftKey(args[4], true, true);
            Command2 softRight = parseSoftKey(args[5], true, false);
            Command2 softFire = parseSoftKey(args[6], true, true);
            Command2 softClear = parseSoftKey(args[7], true, true);

            this.buildStep = 39;
            int chatId = 0;
            TypedValue chatIdValue = vals.get("loc_id");
            if (chatIdValue != null) {
                chatId = chatIdValue.getInt();
            }
            // places defaults to 20 and loc_id to 0; they become totalSize and chatId.
            int chatSize = 20;
            TypedValue chatSizeValue = vals.get("places");
            if (chatSizeValue != null) {
                chatSize = chatSizeValue.getInt();
            }

            this.buildStep = 40;
            // flags defaults to 2, only bit 1 set. Clear bits 0, 2, 3 and 4 turn on compact,
            // selectable, active and scrollable, and a set bit 1 turns on inputFormatting.
            // Example: the default 2 gives all five true, while 31 gives only inputFormatting.
            int flags = 2;
            TypedValue flagsValue = vals.get("flags");
            if (flagsValue != null) {
                flags = flagsValue.getInt();
            }

            this.buildStep = 41;
            boolean compactMode = ((flags & 1) == 0);
            boolean multiline = ((flags & 2) != 0);
            boolean showSelection = ((flags & 4) == 0);
            boolean inputTyped = ((flags & 8) == 0);
            boolean scrollMode = ((flags & 0x10) == 0);

            ChatScreen screen = new ChatScreen(type);
            screen.slot = 2;
            screen.container = imageMap;
            screen.titleCommand = softFire;

            this.buildStep = 42;
            TypedValue msgListValue = vals.get("msg_list");
            if (msgListValue != null) {
                // Initial entries reach the screen through its own handleEvent before the fields
                // below are set; parseChatEntries drops entries whose type is neither 0 nor 2.
                Vector messages = parseChatEntries(msgListValue);
                screen.handleEvent(null, -1986033811, new Object[] { messages });
            }

            this.buildStep = 43;
            screen.menuCommand = softClear;
            screen.leftCommand = softLeft;
            screen.rightCommand = softRight;
            screen.chatId = chatId;
            screen.selectable = showSelection;
            screen.totalSize = chatSize;
            screen.scrollable = scrollMode;
            screen.compact = compactMode;
            // The four colour fields get fixed values on every chat screen; none come from the
            // data table.
            screen.labelColor = -1;
            screen.textShadowColor = -11184811;
            screen.ownLabelColor = -256;
            screen.highlightShadowColor = -11184811;
            screen.active = inputTyped;
            screen.inputFormatting = multiline;

            Application.instance.attachScreen(id, screen);
            this.buildStep = 44;
        }
        else if (style == 6) {
            this.buildStep = 45;
            // { soft_left, soft_right, soft_fire, soft_clear }
            Command2 softLeft = parseSoftKey(args[4], true, true);
            Command2 softRight = parseSoftKey(args[5], true, false);
            Command2 softFire = parseSoftKey(args[6], true, true);
            Command2 softClear = parseSoftKey(args[7], true, true);

            this.buildStep = 46;
            // Style 6 builds a PrivateChatScreen. user_id defaults to -1, and sex is 1 or 2 only
            // for those exact codes and 0 for any other or missing value.
            int chatId = -1;
            TypedValue chatIdValue = vals.get("user_id");
            if (chatIdValue != null) {
                chatId = chatIdValue.getInt();
            }
            int sex = 0;
            TypedValue sexValue = vals.get("sex");
            if (sexValue != null) {
                int sexCode = sexValue.getInt();
                if (sexCode == 1) {
                    sex = 1;
                }
                else if (sexCode == 2) {
                    sex = 2;
                }
            }

            this.buildStep = 47;
            boolean usersOnline = false;
            TypedValue usersOnlineValue = vals.get("state");
            if (usersOnlineValue != null) {
                // usersOnline is true only when state is present and equals 0.
                usersOnline = (usersOnlineValue.getInt() == 0);
            }
            TypedValue readOnlyValue = vals.get("read_only");
            if (readOnlyValue != null) {
                readOnlyValue.getInt();
            }
            TypedValue formattingValue = vals.get("input_formatting");
            if (formattingValue != null) {
                formattingValue.getInt();
            }

            Vector messages = new Vector();
            TypedValue msgListValue = vals.get("msg_list");
            if (msgListValue != null) {
                // Messages are parsed with the user id, which becomes the sender of the incoming
                // ones; without msg_list the screen gets an empty Vector.
                messages = parseMessages(msgListValue, chatId);
            }

            PrivateChatScreen screen = new PrivateChatScreen(type, chatId, caption, sex, usersOnline, messages);
            screen.slot = 0;
            screen.container = imageMap;
            screen.menuCommand = softClear;
            screen.titleCommand = softFire;
            screen.leftCommand = softLeft;
            screen.rightCommand = softRight;
            Application.instance.attachScreen(id, screen);
            // Once the chat with this user is open, its "unread from" menu entry is dropped.
            connection.removeMenuEntry(chatId);
            this.buildStep = 48;
        }
        else if (style == 8) {
            this.buildStep = 49;
            // { soft_left, soft_right, soft_fire }
            Command2 softLeft = parseSoftKey(args[4], true, true);
            Command2 softRight = parseSoftKey(args[5], true, false);
            Command2 softFire = parseSoftKey(args[6], true, true);

            this.buildStep = 50;
            // img_list becomes an int array, null when absent; cur_id defaults to -1 and
            // item_width to 30.
            int[] images = null;
            TypedValue imagesValue = vals.get("img_list");
            if (imagesValue != null) {
                TypedValue[] imageList = imagesValue.getList();
                images = new int[imageList.length];
                for (int j = 0; j < imageList.length; j++) {
                    images[j] = imageList[j].getInt();
                }
            }
            int currentImageId = -1;
            TypedValue curValue = vals.get("cur_id");
            if (curValue != null) {
                currentImageId = curValue.getInt();
            }

            this.buildStep = 51;
            int itemWidth = 30;
            TypedValue itemWidthValue = vals.get("item_width");
            if (itemWidthValue != null) {
                itemWidth = itemWidthValue.getInt();
            }

            ImagePicker browser = new ImagePicker(type, images, itemWidth, currentImageId);
            browser.fireCommand = softFire;
            browser.leftCommand = softLeft;
            browser.rightCommand = softRight;
            Application.instance.attachScreen(id, browser);
            this.buildStep = 52;
        }
        else if (style == 10) {
            this.buildStep = 53;
            Command2 loadImg = parseSoftKey(args[4], true, true);
            Command2 sendImg = parseSoftKey(args[5], true, false);
            Command2 sendAll = parseSoftKey(args[6], true, true);

            // A non-zero shoot picks the camera path; otherwise the img bytes are shown. An image
            // that fails to decode is logged and leaves image null, which the non-camera path
            // shows as an Invalid image label.
            boolean showCamera = false;
            TypedValue showCamValue = vals.get("shoot");
            if (showCamValue != null) {
                showCamera = (showCamValue.getInt() != 0);
            }
            ImageRegion image = null;
            TypedValue imageValue = vals.get("img");
            if (imageValue != null) {
                try {
                    image = new ImageRegion(imageValue.getBytes());
                }
                catch (Throwable e) {
                    Application.logException(e, 769132083);
                }
            }

            this.buildStep = 54;
            if (showCamera) {
                // The send command is the first id -1140463719 command found in the left key, or
                // inside its menu when it is a menu command, then likewise in the right key. If
                // neither yields one, no screen is attached, though buildStep still reaches 55.
                Command2 sendCmd = resolveAction(loadImg);
                if (sendCmd == null) {
                    sendCmd = resolveAction(sendImg);
                }
                if (sendCmd != null) {
                    PhotoScreen viewer = new PhotoScreen(type);
                    viewer.slot = 1;
                    viewer.cancelCommand = sendAll;
                    viewer.sendCommand = sendCmd;
                    Application.instance.attachScreen(id, viewer);
                }
            }
            else {
                ViewContainer content = new ViewContainer();
                content.preferredWidth = 8388607;
                content.preferredHeight = 8388607;
                content.alignment = 36;
                if (sendAll != null) {
                    content.selectCommand = sendAll;
                }
                content.border = SkinFactory.getButtonSkin();
                Widget scrollRoot = new ScrollPanel(false, true);
                content.setContent(scrollRoot);

                Widget container = new WidgetGroup(true);
                container.gravity = 12;
                scrollRoot.addChild(container);

                Widget imageItem;
                if (image != null) {
                    imageItem = new Widget();
                    imageItem.background = Skin.ofImage(image, false);
                    imageItem.widthSpec = image.width;
                    imageItem.heightSpec = image.height;
                    container.addChild(imageItem);
                }
                else {
                    imageItem = new WrappedText("Invalid image");
                    container.addChild(imageItem);
                }

                ScreenWrapper wrapper = new ScreenWrapper(type, content);
                // The image, or the fallback label, is the clickable item and runs sendAll, which
                // is also the content's select command when present.
                imageItem.focusable = true;
                imageItem.clickable = true;
                imageItem.command = sendAll;
                imageItem.listener = wrapper;

                wrapper.slot = 1;
                content.listener = wrapper;
                Application.instance.attachScreen(id, wrapper);
            }
            this.buildStep = 55;
        }
        else {
            throw new IllegalStateException("745721007");
        }
    }

    // Replaces the soft key commands (and the logo) of an open screen.
    public final void updateScreen(TypedValue update) {
        // { id, { soft_left, soft_right, soft_fire, soft_back, logo_upd } }
        TypedValue[] args = update.getList();
        // Updates for an id with no open screen are ignored. A key absent from the table leaves
        // its command untouched, while a key present but parsing to null clears it, since the has
        // flags are set before parsing.
        int id = args[0].getInt();
        AppScreen old = Application.instance.findScreen(id);
        if (old == null) {
            return;
        }
        TypedValue data = args[1];
        boolean hasLeft = false;
        boolean hasRight = false;
        boolean hasFire = false;
        boolean hasBack = false;
        Command2 leftCmd = null;
        Command2 rightCmd = null;
        Command2 fireCmd = null;
        Command2 backCmd = null;
        // Keys are parsed with compact equal to the list's dark flag, or true for any other
        // screen, the same choice buildScreen makes.
        boolean dark = true;
        if (old instanceof ItemListView) {
            dark = ((ItemListView) old).dark;
        }
        TypedValue softLeftValue = data.get("soft_left");
        if (softLeftValue != null) {
            hasLeft = true;
            leftCmd = parseSoftKey(softLeftValue, dark, true);
        }
        TypedValue softRightValue = data.get("soft_right");
        if (softRightValue != null) {
            hasRight = true;
            rightCmd = parseSoftKey(softRightValue, dark, false);
        }
        TypedValue softFireValue = data.get("soft_fire");
        if (softFireValue != null) {
            hasFire = true;
            fireCmd = parseSoftKey(softFireValue, dark, true);
        }
        TypedValue softBackValue = data.get("soft_back");
        if (softBackValue != null) {
            hasBack = true;
            backCmd = parseSoftKey(softBackValue, dark, true);
        }

        if (old instanceof ItemListView) {
            ItemListView listView = (ItemListView) old;

            if (hasBack) {
                listView.defaultCommand = backCmd;
            }
            if (hasLeft) {
                listView.selectCommand = leftCmd;
            }
            if (hasRight) {
                listView.backCommand = rightCmd;
            }
            if (hasFire) {
                listView.activeCommand = fireCmd;
            }
            // The event is posted once, after all four fields are set, and only when at least one
            // soft key was present.
            if (hasBack || hasLeft || hasRight || hasFire) {
                RenderCanvas.postEvent(listView, 1187155239, null);
            }

            TypedValue logoValue = data.get("logo_upd");
            if (logoValue != null) {
                TypedValue[] logoUpd = logoValue.getList();
                int logoWidth = logoUpd[0].getInt();
                int logoHeight = logoUpd[1].getInt();
                byte[] logoBytes = logoUpd[2].getBytes();
                // logo_upd is { width, height, bytes }; the logo is replaced only when width or
                // height equals Integer.MAX_VALUE, and any other size changes nothing. The new
                // skin is sent by postEvent with event 1697301044 rather than set on the list
                // directly.
                if (logoWidth == Integer.MAX_VALUE || logoHeight == Integer.MAX_VALUE) {
                    ImageRegion image = new ImageRegion(logoBytes);
                    Skin background = Skin.ofImage(image, false);
                    RenderCanvas.postEvent(listView, 1697301044, new Object[] { background });
                }
            }
        }
        else if (old instanceof ChatScreen) {
            ChatScreen chat = (ChatScreen) old;

            if (hasBack) {
                chat.titleCommand = backCmd;
            }
            if (hasLeft) {
                chat.leftCommand = leftCmd;
            }
            if (hasRight) {
                chat.rightCommand = rightCmd;
            }
            if (hasFire) {
                chat.menuCommand = fireCmd;
            }
            if (hasBack || hasLeft || hasRight || hasFire) {
                RenderCanvas.postEvent(chat, 1187155239, null);
            }
        }

        // refreshDisplay runs for every screen found by id, whether or not any field changed.
        Application.instance.refreshDisplay();
    }

    /**
     * Turns { id, direction, text, ?, opts } rows into PrivateMessage objects; index 3 is not
     * read. Direction 0 gives sender chatId and any other value Application.userId. An optional
     * fifth entry may hold an image, logged and left null when it fails to decode, and an action.
     * Every message gets an empty sender name.
     */
    private Vector parseMessages(TypedValue arg, int chatId) {
        Vector messages = new Vector();
        // { id, direction, text, ..., opts }
        TypedValue[] list = arg.getList();
        for (int i = 0; i < list.length; i++) {
            TypedValue[] val = list[i].getList();
            int id = val[0].getInt();
            boolean incoming = val[1].getInt() == 0;
            String text = val[2].getString();
            ImageRegion image = null;
            Command2 action = null;
            if (val.length > 4) {
                TypedValue opts = val[4];
                TypedValue pictureValue = opts.get("image");
                if (pictureValue != null) {
                    try {
                        image = new ImageRegion(pictureValue.getBytes());
                    }
                    catch (Throwable e) {
                        Application.logException(e, 522746930);
                    }
                }
                TypedValue actionVal = opts.get("action");
                if (actionVal != null) {
                    action = parseAction(actionVal, false, false);
                }
            }
            int senderId;
            if (incoming) {
                senderId = chatId;
            }
            else {
                senderId = Application.userId;
            }
            messages.addElement(new PrivateMessage(senderId, "", text, action, image, id));
        }

        return messages;
    }

    // Passes new messages to the listener registered for the given id.
    final void updateMessages(TypedValue update) {
        // args is { id, messages }; the id is both the sender of incoming messages and the key of
        // the listener table. An empty batch returns before the lookup, so nothing is sent.
        TypedValue[] args = update.getList();
        int id = args[0].getInt();
        Vector messages = parseMessages(args[1], id);
        if (messages.isEmpty()) {
            return;
        }
        EventHandler listener;
        // The lookup holds the table's monitor, and the listener is called after leaving it, so
        // handleEvent does not run under that lock.
        synchronized (Application.instance.session.listeners) {
            listener = (EventHandler) Application.instance.session.listeners.get(new Integer(id));
        }
        if (listener != null) {
            listener.handleEvent(null, -906748155, new Object[] { messages });
            // The read notice is sent only when a listener took the messages; with no listener
            // they are dropped and nothing is sent.
            Application.instance.session.send(ChatMessage.encodeMessagesRead(id));
        }
    }

    /**
     * Builds ChatMessage objects from six-entry rows; types 0 and 2 differ only in the boolean
     * passed to the constructor, and other types are skipped. Every field is read before the type
     * test, so a short row throws even when its type would be skipped.
     */
    private static Vector parseChatEntries(TypedValue arg) {
        // { type, chat_id, sender_id, sender_name, color, text }
        TypedValue[] array = arg.getList();
        Vector messages = new Vector();
        for (int i = 0; i < array.length; i++) {
            TypedValue[] msg = array[i].getList();
            int type = msg[0].getInt();
            int chatId = msg[1].getInt();
            int senderId = msg[2].getInt();
            String senderName = msg[3].getString();
            int color = msg[4].getInt();
            String text = msg[5].getString();

            ChatMessage message = null;
            if (type == 0) {
                message = new ChatMessage(text, senderId, false, chatId);
            }
            else if (type == 2) {
                message = new ChatMessage(text, senderId, true, chatId);
            }

            if (message != null) {
                message.senderName = senderName;
                message.color = color;
                messages.addElement(message);
            }
        }

        return messages;
    }

    /**
     * Reads one still image, and only in the spritesheet form: an empty list, a first entry other
     * than -1, no third entry or no image gives null. duration is multiplied by 1000, so 2 becomes
     * 2000. A decode failure is logged and gives null.
     */
    public static Avatar parseFrameImage(TypedValue opts) {
        // [-1, duration, { image: image_data }]
        TypedValue[] data = opts.getList();
        if (data.length == 0) {
            return null;
        }
        if (data[0].getInt() != -1) {
            return null;
        }
        int duration = data[1].getInt() * 1000;
        TypedValue sprite = null;
        if (data.length > 2) {
            sprite = data[2];
        }
        if (sprite == null) {
            return null;
        }
        TypedValue pictureValue = sprite.get("image");
        if (pictureValue == null) {
            return null;
        }
        try {
            ImageRegion image = new ImageRegion(pictureValue.getBytes());
            // When scaling is on the texture is doubled and the region's size is copied from the
            // new texture, so width and height match it.
            if (Application.scaleGraphicsSetting) {
                image.texture.doubleSize(true);
                image.width = image.texture.width;
                image.height = image.texture.height;
            }
            return new Avatar(image, duration);
        }
        catch (Throwable e) {
            Application.logException(e, 767655421);
            return null;
        }
    }

    // Animated image: a sprite sheet split into frames, or built-in frames by id.
    // [-1, duration, { image: image_data, frames: column_number} ] -- spritesheet
    // [id, duration]                                               -- built-in by id
    static AnimatedImage parseAnimatedImage(TypedValue opts) {
        TypedValue[] data = opts.getList();
        if (data.length == 0) {
            return null;
        }
        // -1 = spritesheet passed inside
        int imageId = data[0].getInt();
        // duration is read before the id test, so both forms need at least two entries; 3 becomes
        // 3000.
        int duration = data[1].getInt() * 1000;
        if (imageId == -1) {
            // The spritesheet form needs a third entry, and image decoding here has no try block,
            // so a decode error reaches the caller.
            TypedValue sprite = data[2];
            ImageRegion spriteSheet = null;
            int columns = 1;
            TypedValue pictureValue = sprite.get("image");
            if (pictureValue != null) {
                spriteSheet = new ImageRegion(pictureValue.getBytes());
            }
            TypedValue columnsValue = sprite.get("frames");
            if (columnsValue != null) {
                columns = columnsValue.getInt();
            }
            if (spriteSheet == null) {
                return null;
            }
            // Every frame needs at least one pixel column of the sheet
            if (columns < 1 || columns > spriteSheet.width) {
                return null;
            }
            ImageRegion[] frames = new ImageRegion[columns];
            // Frames are equal slices taken from the left of the sheet, and integer division drops
            // leftover columns. Example: width 100 and 3 frames give width 33 at x 0, 33 and 66,
            // leaving one column unused.
            int frameWidth = spriteSheet.width / columns;
            int frameHeight = spriteSheet.height;
            for (int i = 0; i < columns; i++) {
                frames[i] = new ImageRegion(spriteSheet.texture, i * frameWidth, 0, frameWidth, frameHeight);
            }
            return new AnimatedImage(frames, duration);
        }
        // Any id other than -1 takes its frames from ChatSprites by that id.
        return new AnimatedImage(ChatSprites.getEmoteFrames(imageId), duration);
    }

    /**
     * The active screen is checked first, and the middle screen only when there is no active one.
     */
    private static boolean isCurrentScreenDark() {
        AppScreen view = null;
        if (Application.instance.activeScreen != null) {
            view = Application.instance.activeScreen;
        }
        else if (Application.instance.middleScreen != null) {
            view = Application.instance.middleScreen;
        }
        if (view == null) {
            return false;
        }
        if (view instanceof ItemListView) {
            return ((ItemListView) view).dark;
        }
        // Only a list view can be light; any other screen counts as dark, and no
        // screen at all counts as light.
        return true;
    }
}

package unnamed;

import java.util.Vector;

/**
 * Pop-up menu shown as the dialog of its host's ViewContainer. The host opens it on command
 * 1564800910 {menu} (listener = host, showDialog(createView(), commandMenu)), closes the dialog on
 * 1565295722, which the menu sends when an item is chosen, and on 1814000310, the right soft key
 * of commandMenu, calls dismiss() and closes the dialog.
 */
public class SettingsMenu {
    /** Copied into the view's gravity: 4 centres the pop-up horizontally. */
    public int style;
    public Vector items = new Vector();
    public EventHandler listener;
    public ButtonBar commandMenu;

    private int flags;
    private ScrollPanel view;
    private WidgetGroup rows;

    private final EventHandler rowHandler = new EventHandler() {
        public void handleEvent(Object sender, int id, Object[] args) {
            choose((MenuItem) args[0]);
        }
    };

    public SettingsMenu(boolean compact) {
        commandMenu = new ButtonBar(compact);
        // The host's ViewContainer turns 420002212 into a fire key press, which reaches the
        // focused row of the dialog.
        commandMenu.setLeftCommand(new Command2(420002212), "выбор");
        commandMenu.setRightCommand(new Command2(1814000310), "назад");
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
    }

    public void clearItems() {
        items.removeAllElements();
    }

    /** Rebuilds the rows of the shown view after the items changed. */
    public void refresh() {
        if (view != null) {
            rows.removeAllChildren();
            addRows();
            rows.relayout();
            view.extendDirtyRegion(0, 0, 32767, 32767);
        }
    }

    public Widget createView() {
        view = new ScrollPanel(false, true);
        view.widthSpec = 8388607;
        view.heightSpec = 8388607;
        view.background = SkinFactory.getFrameSkin();
        view.gravity = style;
        rows = new WidgetGroup(true);
        rows.widthSpec = 8388607;
        rows.heightSpec = 8388607;
        rows.uniformWidth = true;
        addRows();
        view.addChild(rows);
        return view;
    }

    /** Called by the host when it closes the menu from outside. */
    public void dismiss() {
        view = null;
        rows = null;
    }

    public void setChecked(String key, boolean checked) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (key.equals(item.key)) {
                item.checked = checked;
            }
        }
        refresh();
    }

    public void setIcon(String key, ImageRegion icon) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (key.equals(item.key)) {
                item.icon = icon;
            }
        }
        refresh();
    }

    /** Items whose mask shares a bit with these flags are hidden. */
    public void setFlags(int bits) {
        flags = bits;
        refresh();
    }

    /** Writes key -> value of every checked check or radio item, submenus included. */
    public void saveState(TypedValue out) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if ((item.kind == 2 || item.kind == 3) && item.checked && item.key != null && item.value != null) {
                out.put(item.key, item.value);
            } else if (item.kind == 1 && item.submenu != null) {
                item.submenu.saveState(out);
            }
        }
    }

    public static MenuItem commandItem(String label, Command2 cmd) {
        return newItem(0, label, null, null, false, cmd);
    }

    public static MenuItem submenuItem(String label, SettingsMenu sub) {
        MenuItem item = newItem(1, label, null, null, false, null);
        item.submenu = sub;
        return item;
    }

    public static MenuItem checkItem(String label, String key, TypedValue value, boolean checked, Command2 cmd) {
        return newItem(2, label, key, value, checked, cmd);
    }

    public static MenuItem radioItem(String label, String key, TypedValue value, boolean checked, Command2 cmd) {
        return newItem(3, label, key, value, checked, cmd);
    }

    public static MenuItem separatorItem() {
        return newItem(4, "", null, null, false, null);
    }

    private static MenuItem newItem(int kind, String label, String key, TypedValue value, boolean checked, Command2 cmd) {
        MenuItem item = new MenuItem();
        item.kind = kind;
        item.label = label;
        item.key = key;
        item.value = value;
        item.checked = checked;
        item.command = cmd;
        return item;
    }

    private void addRows() {
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (!item.visible || (item.mask & flags) != 0) {
                continue;
            }
            if (item.kind == 4) {
                Widget separator = new Widget();
                separator.heightSpec = 6;
                separator.background = SkinFactory.getSeparatorSkin();
                rows.addChild(separator);
                continue;
            }
            ImageRegion image = item.kind == 2 ? SkinFactory.getArrowSprite(item.checked)
                    : item.kind == 3 ? SkinFactory.getHandleSprite(item.checked) : item.icon;
            // Char 6 places defaultImage in front of the label.
            WrappedText row = new WrappedText(image == null ? item.label : "\u0006\u0000 " + item.label);
            row.defaultImage = image;
            row.background = SkinFactory.getTabSkin();
            if (item.disabled) {
                row.textColor = new StateColor(0xaaaaaa);
            } else {
                row.clickable = true;
                row.focusable = true;
                row.command = new Command2(0, new Object[]{item});
                row.listener = rowHandler;
            }
            rows.addChild(row);
        }
    }

    private void choose(MenuItem item) {
        EventHandler target = listener;
        if (target == null) {
            return;
        }
        if (item.kind == 1) {
            // The host replaces this menu's dialog with the submenu.
            target.handleEvent(null, 1564800910, new Object[]{item.submenu});
            return;
        }
        if (item.kind == 2) {
            item.checked = !item.checked;
        } else if (item.kind == 3) {
            for (int i = 0; i < items.size(); i++) {
                MenuItem other = (MenuItem) items.elementAt(i);
                if (other.kind == 3 && other.key != null && other.key.equals(item.key)) {
                    other.checked = false;
                }
            }
            item.checked = true;
        }
        dismiss();
        target.handleEvent(null, 1565295722, null);
        if (item.command != null) {
            target.handleEvent(null, item.command.id, item.command.getArgs());
        }
    }
}

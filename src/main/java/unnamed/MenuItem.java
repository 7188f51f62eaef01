package unnamed;

/**
 * One row of a SettingsMenu. kind: 0 command, 1 submenu, 2 check, 3 radio, 4 separator.
 */
public class MenuItem {
    public int kind;
    public String label;
    public Command2 command;
    public SettingsMenu submenu;
    /** Check and radio items: the name saveState writes under; radio items with one key form a group. */
    public String key;
    public TypedValue value;
    public boolean checked;
    /** The item is hidden while mask and the menu's flags share a bit (server "hide_on"). */
    public int mask;
    /**
     * Items start visible; mask and the menu's flags decide later whether they stay shown.
     */
    public boolean visible = true;
    public boolean disabled;
    public ImageRegion icon;
}

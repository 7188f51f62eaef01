/*
 * Adapts an existing ViewContainer to the AppScreen interface: show() makes this wrapper the
 * container's listener, gives it an option command and pushes it. handleEvent opens, closes and
 * dismisses a settings menu dialog on the container the same way FileBrowser does, forwarding
 * other events to the application. A null container turns show() and close() into no-ops.
 */
package unnamed;

import com.belvivik.app.Application;

public final class ScreenWrapper extends AppScreen implements EventHandler {

    public ScreenWrapper(int id, ViewContainer content) {
        super(id);
        this.content = content;
    }

    public final void show() {
        if(content == null) {
            return;
        }
        // Set on every show, replacing any listener or option command the container had.
        content.listener = this;
        content.optionCommand = new Command2(-1417360978, new Object[]{1});
        RenderCanvas.addScreen(content);
    }

    public final void close() {
        if(content == null) {
            return;
        }
        content.close();
    }

    public final boolean isActive() {
        return false;
    }

    public final void handleEvent(Object target, int eid, Object[] args) {
        switch (eid) {
            case 1564800910:
                if(content != null) {
                    (menu = (SettingsMenu) args[0]).listener = this;
                    content.showDialog(menu.createView(), menu.commandMenu);
                }
                return;
            case 1565295722:
                if(content != null) {
                    content.showDialog(null, null);
                }
                menu = null;
                return;
            case 1814000310:
                // Dismisses the menu before hiding the dialog; the previous case only hides it.
                if (menu != null) menu.dismiss();
                if(content != null) {
                    content.showDialog(null, null);
                }
                menu = null;
                return;
            default:
                Application.instance.handleEvent(target, eid, args);
        }
    }

    private ViewContainer content;
    private SettingsMenu menu;
}

/*
 * A screen that lets the user choose one id from `ids`, shown as a horizontal ThumbnailStrip that
 * writes the current choice into the public imageId. The constructor makes sure imageId is one of
 * the ids when any exist, falling back to the first. show() builds the view once and then reuses
 * it, so the commands and sizes must be set before the first call. processIncoming adds the choice
 * to an outgoing TypedValue under "img_id"; handleEvent forwards everything to the application.
 */
package unnamed;

import com.belvivik.app.Application;

public final class ImagePicker extends AppScreen implements EventHandler {

    public ImagePicker(int id, int[] ids, int thumbWidth, int imageId) {
        super(id);
        this.ids = ids;
        this.thumbWidth = thumbWidth;
        this.imageId = imageId;
        // With no ids the given imageId is kept unchecked.
        if (ids.length == 0) return;
        boolean valid = false;
        // For ids {7, 9} and imageId 5 no match is found, so imageId becomes 7.
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == imageId) {
                valid = true;
                break;
            }
        }
        if (!valid) {
            this.imageId = ids[0];
        }
    }

    public final void show() {
        // Built only on the first call; commands changed later do not reach the existing view.
        if (screen == null) {
            screen = new ViewContainer();
            screen.preferredWidth = 16777215;
            screen.preferredHeight = 16777215;
            screen.border = Skin.solid(0x444444);
            ButtonBar menuBottom = new ButtonBar(false);
            menuBottom.listener = this;
            if (leftCommand != null) {
                // A left command without a label falls back to the default selection caption.
                menuBottom.setLeftCommand(leftCommand, leftCommand.label == null || leftCommand.label.length() == 0
                        ? "выбор" : leftCommand.label);
            }
            if (rightCommand != null) {
                menuBottom.setRightCommand(rightCommand, rightCommand.label);
            }
            screen.selectCommand = fireCommand;
            screen.bottomBar = menuBottom;
            screen.listener = this;
            screen.optionCommand = new Command2(-1417360978, new Object[]{1});
            screen.setContent(new ThumbnailStrip(this));
        }
        if (screen == null) {
            return;
        }
        RenderCanvas.addScreen(screen);
    }

    public final void close() {
        if (screen == null) {
            return;
        }
        screen.close();
    }

    public final boolean isActive() {
        return true;
    }

    public final void handleEvent(Object target, int eid, Object[] args) {
        Application.instance.handleEvent(target, eid, args);
    }

    public final TypedValue processIncoming(TypedValue v) {
        // Mutates and returns the same TypedValue, so the caller's object gains the selected id.
        v.put("img_id", TypedValue.ofInt(imageId));
        return v;
    }

    private ViewContainer screen;

    public Command2 fireCommand;
    public Command2 leftCommand;
    public Command2 rightCommand;

    public int[] ids;
    public int thumbWidth;
    public int imageId;
}

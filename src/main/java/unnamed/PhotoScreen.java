package unnamed;

import com.belvivik.app.Application;

/**
 * Photo upload screen (style 10 with "shoot"). It opens CameraCapture or FileBrowser, or first a
 * small page to choose between them when the device has both; the picker hands the picture bytes
 * back, the screen keeps them and runs sendCommand, and processIncoming adds them to the request
 * params under "img". Closing the picker (or "отмена" on the choice page) runs cancelCommand.
 */
public final class PhotoScreen extends AppScreen implements EventHandler {

    public Command2 cancelCommand, sendCommand;

    /**
     * These event ids are local to this screen; any other id is passed on to Application.
     */
    private static final int PICKED = 1, OPEN_CAMERA = 2, OPEN_FILES = 3, CANCEL = 4;

    private ViewContainer picker;
    private byte[] data;

    public PhotoScreen(int type) {
        super(type);
    }

    public final void show() {
        // Built once and reused by later show calls. With only one source, the picker opens
        // directly: the camera if snapshots are supported, otherwise the file browser.
        if (picker == null) {
            if (Application.snapshotEncodingsSupported && Application.fileConnectionSupported) {
                picker = ScreenBuilder.buildPage("Выбор изображения", this, new Object[][]{
                        {"камера", new Command2(OPEN_CAMERA)}, {"файл", new Command2(OPEN_FILES)},
                        {"отмена", new Command2(CANCEL)}
                }, null);
            } else {
                picker = openPicker(Application.snapshotEncodingsSupported);
            }
        }
        RenderCanvas.addScreen(picker);
    }

    private ViewContainer openPicker(boolean camera) {
        if (camera) {
            CameraCapture capture = new CameraCapture();
            capture.snapshotListener = this;
            capture.callback = new Command2(PICKED);
            return capture;
        }
        FileBrowser browser = new FileBrowser();
        browser.target = this;
        browser.callbackCommand = new Command2(PICKED);
        return browser;
    }

    public final void handleEvent(Object sender, int eventType, Object[] args) {
        switch (eventType) {
            case PICKED:
                // The bytes are stored before sendCommand runs, so processIncoming can attach them
                // to that request.
                data = (byte[]) args[0];
                Application.instance.handleEvent(null, sendCommand.id, sendCommand.getArgs());
                return;
            case OPEN_CAMERA:
            case OPEN_FILES:
                // The choice page is closed and replaced, so close and cancel later act on the
                // real picker.
                picker.close();
                picker = openPicker(eventType == OPEN_CAMERA);
                RenderCanvas.addScreen(picker);
                return;
            case CANCEL:
            case 1196682352: // the picker was closed without a picture
                picker.close();
                if (cancelCommand != null) {
                    Application.instance.handleEvent(null, cancelCommand.id, cancelCommand.getArgs());
                }
                return;
            default:
                Application.instance.handleEvent(sender, eventType, args);
        }
    }

    public final TypedValue processIncoming(TypedValue params) {
        // Without a picture the params pass through untouched; with one, the same object is
        // returned with "img" added.
        if (data != null) {
            params.put("img", TypedValue.ofBytes(data));
        }
        return params;
    }

    public final void close() {
        if (picker != null) {
            picker.close();
        }
    }

    /**
     * Always false for this screen.
     */
    public final boolean isActive() {
        return false;
    }
}

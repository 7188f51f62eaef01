/*
 * Lets the user walk the device file system through the FileConnection API and pick an image file,
 * then reads that file completely into a byte array and hands it to `target`. All work runs in
 * handleEvent: navigation events set currentPath and call refresh(), whose event returns to the
 * same handler and either rebuilds the entry list or, when the path names a file, opens a yes/no
 * dialog. loadedPath remembers the last directory actually listed; the back command climbs from
 * it, and going up uses it to refocus the directory just left. Only directories and files with the
 * listed image extensions get a navigation command; other names are shown greyed and unfocusable.
 * `target` and callbackCommand must be set before the yes answer arrives, or the upload does
 * nothing.
 */
package unnamed;

import com.belvivik.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser extends ViewContainer implements EventHandler {

    /**
     * Posts this handler's reload event through the application scheduler instead of reloading
     * inline; the matching case in handleEvent reads currentPath and does the work.
     */
    private void refresh() {
        Application.instance.schedule(this, -1152902473, 0);
    }

    public final void handleEvent(Object target, int eid, Object[] args) {
        switch (eid) {
            // Reload picks one of three branches from currentPath: no trailing slash means a file,
            // so the confirm dialog is shown; "/" lists the file system roots; anything else lists
            // that directory.
            case -1152902473:
                if (!currentPath.endsWith("/")) {
                    try {
                        // The connection is opened only to read the size and is closed in the
                        // finally block even when fileSize throws, before the dialog is built.
                        FileConnection f = (FileConnection) Connector.open("file://" + currentPath);
                        long fileSize;
                        try {
                            fileSize = f.fileSize();
                        } finally {
                            f.close();
                        }
                        // The unit is chosen by threshold and the count uses integer division, so
                        // 1500 bytes gives 1 with the kilobyte unit and 3000000 gives 2 with the
                        // megabyte unit; the ")?" closes the parenthesis opened in the prompt
                        // text.
                        String fileSizeText = fileSize < 1024
                                ? fileSize + " " + "байт" + ")?"
                                : fileSize < 1024 * 1024
                                ? fileSize / 1024 + " " + "кбайт" + ")?"
                                : fileSize / (1024 * 1024) + " " + "мбайт" + ")?";
                        // For "/root/pics/cat.png" this yields "cat.png".
                        String fileName = currentPath.substring(currentPath.lastIndexOf('/') + 1);
                        // Kept for the yes handler, which reads uploadPath rather than
                        // currentPath.
                        uploadPath = currentPath;
                        confirmDialog = ScreenBuilder.buildPage("Загрузить файл [b]" + fileName + "[/b] (" + fileSizeText,
                                this, new Object[][]{
                                {"да", new Command2(-440418554)}, {"нет", new Command2(894408814)}
                        }, new Command2(894408814));
                        RenderCanvas.addScreen(confirmDialog);
                    } catch (Throwable t) {
                        Application.logException(t, 23838001);
                        RenderCanvas.addScreen(ScreenBuilder.createPage("Ошибка при загрузке файла"));
                    }
                    // currentPath still names the file and loadedPath is unchanged here, so the
                    // back command climbs from the last listed directory.
                    return;
                }
                // Each root name is appended to "/" to form the path its entry navigates to.
                if (currentPath.equals("/")) {
                    entries.removeAllChildren();
                    // odd flips before each use, so the first entry gets true and backgrounds
                    // alternate from there.
                    boolean odd = false;
                    for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
                        String name = (String) e.nextElement();
                        WrappedText item = new WrappedText(name);
                        item.widthSpec = 16777215;
                        item.background = SkinFactory.getWindowSkin(true, odd = !odd);
                        item.clickable = true;
                        item.focusable = true;
                        item.listener = this;
                        item.command = new Command2(-449779264, new Object[]{currentPath + name});
                        entries.addChild(item);
                    }
                    // Relayout first so the new children have sizes, then mark the scroll panel
                    // dirty so the whole list repaints.
                    entries.relayout();
                    fileList.extendDirtyRegion(0, 0, 32767, 32767);
                    // Updated only after a successful listing; an error leaves the previous value.
                    loadedPath = currentPath;
                    return;
                }
                // Declared outside the try so the catch block can close it.
                FileConnection f = null;
                try {
                    entries.removeAllChildren();
                    boolean odd = false;
                    f = (FileConnection) Connector.open("file://" + currentPath);
                    // when going up, focus the directory we came from
                    String followPath = null;
                    // Only when the new path is shorter than the listed one, i.e. after going up;
                    // loadedPath "/a/b/c/" with currentPath "/a/b/" gives prev 6, then 4, so
                    // followPath is "c/", trailing slash included, matching the name f.list()
                    // reports for that directory.
                    if (loadedPath.length() > currentPath.length()) {
                        int prev = loadedPath.lastIndexOf('/');
                        if ((prev = loadedPath.lastIndexOf('/', prev - 1)) != -1) {
                            followPath = loadedPath.substring(prev + 1, loadedPath.length());
                        }
                    }
                    // The ".." entry appears whenever a slash precedes the trailing one: "/a/b/"
                    // gives i 4 then 2 and parent "/a/", and "/a/" gives i 2 then 0 and parent
                    // "/", which lists the roots.
                    int i = currentPath.lastIndexOf('/');
                    if ((i = currentPath.lastIndexOf('/', i - 1)) != -1) {
                        WrappedText item = new WrappedText("..");
                        item.widthSpec = 16777215;
                        item.background = SkinFactory.getWindowSkin(true, odd = !odd);
                        item.clickable = true;
                        item.focusable = true;
                        item.listener = this;
                        item.command = new Command2(-449779264, new Object[]{currentPath.substring(0, i + 1)});
                        entries.addChild(item);
                    }
                    for (Enumeration e = f.list(); e.hasMoreElements();) {
                        String name = (String) e.nextElement();
                        WrappedText item = new WrappedText(name);
                        item.widthSpec = 16777215;
                        item.background = SkinFactory.getWindowSkin(true, odd = !odd);
                        item.clickable = true;
                        item.focusable = true;
                        item.listener = this;
                        // Extensions are compared in lower case so "PIC.JPG" matches; picking an
                        // image navigates to its path, which the next reload treats as a file
                        // because it lacks a trailing slash.
                        String nameLower = name.toLowerCase();
                        if (nameLower.endsWith("/")
                                || nameLower.endsWith(".jpg")
                                || nameLower.endsWith(".jpeg")
                                || nameLower.endsWith(".png")
                                || nameLower.endsWith(".bmp")
                                || nameLower.endsWith(".gif")) {
                            item.command = new Command2(-449779264, new Object[]{currentPath + name});
                        } else {
                            item.textColor = new StateColor(0xaaaaaa);
                            item.focusable = false;
                        }
                        entries.addChild(item);
                        // The match is on the exact entry name, so only the directory just left is
                        // acted on.
                        if (followPath != null && name.equals(followPath)) {
                            item.bubbleAction(item);
                        }
                    }
                    entries.relayout();
                    fileList.extendDirtyRegion(0, 0, 32767, 32767);
                    // Closed here on success; the catch block closes it on failure and ignores any
                    // error from closing.
                    f.close();
                    loadedPath = currentPath;
                } catch (Throwable t) {
                    Application.logException(t, 826299036);
                    RenderCanvas.addScreen(ScreenBuilder.createPage("Ошибка при загрузке файла"));
                    try {
                        if (f != null) f.close();
                    } catch (IOException e) {
                    }
                }
                return;
            case -449779264:
                // args[0] carries the full target path, built by the entry or ".." item that sent
                // it.
                currentPath = (String) args[0];
                refresh();
                return;

            case -440418554:
                // Without both a receiver and a callback command the answer is ignored and the
                // dialog stays open.
                if (this.target == null || callbackCommand == null) {
                    return;
                }
                if (confirmDialog != null) {
                    confirmDialog.close();
                }
                InputStream inputStream = null;
                try {
                    fileConnection = (FileConnection) Connector.open("file://" + uploadPath);
                    // The array is sized from fileSize cast to int, and the loop keeps reading
                    // because one read may return fewer bytes than asked; end of stream before
                    // dataSize bytes raises an error.
                    int dataSize = (int) fileConnection.fileSize();
                    inputStream = fileConnection.openInputStream();
                    int dataStart = 0;
                    byte data[] = new byte[dataSize];
                    while (dataStart < dataSize) {
                        int readBytes;
                        if ((readBytes = inputStream.read(data, dataStart, dataSize - dataStart)) >= 0) {
                            dataStart += readBytes;
                        } else {
                            throw new IOException("Broken pipe 2");
                        }
                    }
                    // The receiver gets the callback command's id with the bytes in args[0], then
                    // the browser closes; returning from inside the try still runs the finally
                    // block.
                    this.target.handleEvent(null, callbackCommand.id, new Object[]{data});
                    close();
                    return;
                } catch (Throwable t) {
                    Application.logException(t, 654025339);
                    RenderCanvas.addScreen(ScreenBuilder.createPage("Ошибка при загрузке файла"));
                } finally {
                    // The file is released after a full read and after an error alike.
                    try {
                        if (inputStream != null) inputStream.close();
                        if (fileConnection != null) fileConnection.close();
                    } catch (IOException e) {
                    }
                }
                return;

            case 894408814:
                // Cleared so a later yes does not close the same dialog again.
                if (confirmDialog != null) {
                    confirmDialog.close();
                    confirmDialog = null;
                }
                return;

            case 1196682352:
                // Closes the browser and then tells the receiver with the same event id and this
                // browser as source; unlike the upload, this path does not check `target` for
                // null.
                close();
                this.target.handleEvent(this, 1196682352, null);
                return;
            case -450181027:
                // For loadedPath "/a/b/" the second search finds 2, giving "/a/"; for "/" it
                // searches from -1 and finds nothing, so the back command does nothing at the
                // root.
                int prev = loadedPath.lastIndexOf('/');
                if (prev == -1) return;
                if ((prev = loadedPath.lastIndexOf('/', prev - 1)) != -1) {
                    currentPath = loadedPath.substring(0, prev + 1);
                    refresh();
                }
                return;
            case 420002212:
                // Feeds the fire key to handleKey with type 0 and then type 1, so the left soft
                // command behaves like pressing fire on the focused entry.
                handleKey(0, RenderCanvas.gameFire);
                handleKey(1, RenderCanvas.gameFire);
                return;
            case 1564800910:
                (menu = (SettingsMenu) args[0]).listener = this;
                showDialog(menu.createView(), menu.commandMenu);
                return;
            case 1565295722:
                showDialog(null, null);
                // Drops the menu reference after hiding it; the next menu event sets it again.
                menu = null;
                return;
            case 1814000310:
                // Unlike the previous case, the menu is also dismissed before the dialog is
                // hidden.
                if (menu != null) menu.dismiss();
                showDialog(null, null);
                menu = null;
                return;
            default:
                // Any event not handled here goes to the application handler.
                Application.instance.handleEvent(target, eid, args);
        }
    }

    /**
     * Both start at "/", so the first reload lists the file system roots.
     */
    private String loadedPath = "/";
    private String currentPath = "/";

    private String uploadPath = null;
    /**
     * A field so the finally block of the upload can close it after success or failure.
     */
    private FileConnection fileConnection;

    private ScrollPanel fileList;
    private WidgetGroup entries;

    private WrappedText title;

    /**
     * Package-private and set by the code that opens the browser; the upload and cancel cases use
     * them.
     */
    EventHandler target;
    Command2 callbackCommand;


    private SettingsMenu menu;

    /**
     * Builds a title over a scrolling list whose entries group is rebuilt on every reload;
     * refresh() at the end requests the first listing.
     */
    public FileBrowser() {
        super();
        listener = this;
        bottomBar = new ButtonBar(true);
        bottomBar.setLeftCommand(new Command2(420002212), "выбор");
        SettingsMenu dots = new SettingsMenu(true);
        dots.addItem(SettingsMenu.commandItem("назад", new Command2(-450181027)));
        dots.addItem(SettingsMenu.commandItem("отмена", new Command2(1196682352)));
        // The right soft command carries the menu built above in its arguments, so the menu case
        // can read it from args[0].
        bottomBar.setRightCommand(new Command2(1564800910, new Object[]{dots}), "меню");
        
        Widget container = new WidgetGroup(true);

        title = new WrappedText("Выбор файла");
        title.widthSpec = 16777215;
        title.background = SkinFactory.getMenuSkin(true);
        SkinFactory.applyPlainTheme(title, true);
        title.setPadding(2, 2, 2, 2);
        container.addChild(title);

        fileList = new ScrollPanel(false, true);
        fileList.clickable = true;
        fileList.widthSpec = 16777215;
        fileList.heightSpec = 16777215;
        fileList.background = Skin.solid(0xffffff);

        entries = new WidgetGroup(true);
        entries.widthSpec = 16777215;
        fileList.addChild(entries);
        container.addChild(fileList);

        refresh();
        setContent(container);
    }

    private ViewContainer confirmDialog;
}

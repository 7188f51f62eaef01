/*
 * Shows a live camera preview, takes a snapshot on request, asks whether to upload it and hands
 * the bytes to snapshotListener. The constructor picks a JPEG-like snapshot encoding from the
 * video.snapshot.encodings system property. setVisible(true) schedules OPEN_CAMERA, and hiding the
 * view closes the player. handleEvent moves through the steps: OPEN_CAMERA creates and starts the
 * player, and TAKE_SNAPSHOT grabs the image and then releases the camera in a finally block. The
 * confirm dialog's yes command passes snapshotData on, and its no command reopens the camera.
 * player and videoControl are set and cleared together across these events.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture extends ViewContainer implements EventHandler {
    /**
     *  handler that receives the taken snapshot.
     */
    EventHandler snapshotListener;

    /**
     *  command whose id is sent together with the snapshot.
     */
    Command2 callback;

    /**
     *  data of snapshot.
     */
    private byte[] snapshotData;

    /**
     *  MIME-тип новых фотографий.
     */
    private String snapshotEncoding = null;

    /**
     *  camera player.
     */
    private Player player;

    /**
     *  video control of the camera player.
     */
    private VideoControl videoControl;

    /**
     * dialog asking to confirm the upload of the snapshot.
     */
    private ViewContainer confirmDialog = null;

    /**
     * Builds the preview screen: the bottom bar offers take-snapshot and cancel, and the focusable
     * content widget has this object as listener and TAKE_SNAPSHOT as its command.
     */
    public CameraCapture() {
        // Ищем поддерживаемые расширения JPEG фоток.
        Widget container;

        // Prefixes are tried in priority order, and the first prefix found as a substring of any
        // listed item wins. Example: for the property "encoding=png encoding=jpeg", the first
        // three prefixes match nothing and "jpeg" matches the second item, which becomes
        // snapshotEncoding.
        String[] prefixes = new String[]{"image/jpeg", "image/jpg", "jpg", "jpeg"};

        search:
        for (int i = 0; i < prefixes.length; i++) {
            // Read again for each prefix because the inner loop consumes list. If the property is
            // absent, snapshotEncoding stays null.
            String list = System.getProperty("video.snapshot.encodings");
            if (list == null) {
                continue;
            }
            int spaceIndex;
            do {
                spaceIndex = list.indexOf(' ');
                String item = (spaceIndex == -1) ? list : list.substring(0, spaceIndex);
                item = item.trim();
                // For the last item spaceIndex is -1, so substring(0) keeps the whole string, but
                // the loop then ends because that item was just checked.
                list = list.substring(spaceIndex + 1);
                if (item.indexOf(prefixes[i]) != -1) {
                    snapshotEncoding = item;
                    // The labelled break leaves both loops at the first match.
                    break search;
                }
            } while (spaceIndex != -1);
        }

        bottomBar = new ButtonBar(false);
        bottomBar.setLeftCommand(new Command2(-1054789783/*TAKE_SNAPSHOT*/), "снять");
        bottomBar.setRightCommand(new Command2(1196682352/*CLOSE*/), "отмена");

        // Контейнер, для отображения изображения с камеры.
        this.content = container = new Widget();
        container.widthSpec = 16777215;
        container.heightSpec = 16777215;
        container.listener = this;
        container.background = Skin.multiState(
                new int[][] { {  1 }, {  3 } },
                new Skin[] {
                Skin.solid(0x333333), Skin.solid(0x999999),
        });
        container.focusable = true;
        container.command = new Command2(-1054789783/*TAKE_SNAPSHOT*/);

        this.setContent(container);
    }

    /**
     * Showing the view defers opening the camera to the scheduler. Hiding it stops and closes the
     * player so the camera is released while the screen is not shown.
     */
    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            Application.instance.schedule(this, -425187091/*OPEN_CAMERA*/, 0);
        } else if (player != null) {
            try {
                videoControl.setVisible(false);
                videoControl = null;
                player.stop();
            } catch(Throwable err) {
                Application.logException(err, 605886026);
            }
            // close runs even when hiding the video or stopping failed, because the catch above
            // only logs.
            player.close();
            player = null;
        }
    }

    /* (non-Javadoc)
     * @see unnamed.EventHandler.handleEvent
     */
    public final void handleEvent(Object sender, int event, Object[] args) {
        switch(event) {
        // Открываем камеру.
        case -425187091/*OPEN_CAMERA*/:
            // A new preview discards any earlier snapshot. An existing player is torn down first
            // so only one capture player holds the camera.
            snapshotData = null;
            try {
                if (player != null) {
                    videoControl.setVisible(false);
                    videoControl = null;
                    player.stop();
                    player.close();
                    player = null;
                }
                String[][] prefixes = new String[][]{
                        {"image"},
                        {"devcam0", "devcam1", "video"}
                };
                try {
                    player = Manager.createPlayer("capture://" + prefixes[0][0]);
                } catch (Throwable err) {
                    try {
                        player = Manager.createPlayer("capture://" + prefixes[1][0]);
                    } catch (Throwable err2) {
                        try {
                            player = Manager.createPlayer("capture://" + prefixes[1][1]);
                        } catch (Throwable err3) {
                            player = Manager.createPlayer("capture://" + prefixes[1][2]);
                        }
                    }
                }

                // Открываем поток с камеры.
                player.realize();
                videoControl = (VideoControl)player.getControl("VideoControl");
                // Video is drawn directly onto the shared RenderCanvas.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, RenderCanvas.instance);

                // Задаем размеры видеопотока.
                int videoWidth = videoControl.getSourceWidth();
                // Source sizes below 160x120 are raised to those minimums, so the scale factors
                // below never divide by zero.
                if (videoWidth < 160) {
                    videoWidth = 160;
                }
                int videoHeight = videoControl.getSourceHeight();
                if (videoHeight < 120) {
                    videoHeight = 120;
                }
                // The height limit is the screen height minus 20 pixels (minus 32, plus 12).
                int displayWidth = Math.min(videoWidth, RenderCanvas.screenWidth);
                int displayHeight = Math.min(videoHeight, RenderCanvas.screenHeight - 32 + 12);
                // Both scale factors are in units of 1/10000, and the smaller one is applied to
                // both axes to keep the aspect ratio. Example: a 640x480 source on a 240x320
                // screen gives limits 240x300 and factors 3750 and 6250, so the height becomes
                // 3750*480/10000 = 180 and the display is 240x180.
                int displayWidthFactor = (displayWidth * 10000) / videoWidth;
                int displayHeightFactor = (displayHeight * 10000) / videoHeight;
                if (displayWidthFactor < displayHeightFactor) {
                    displayHeight = (displayWidthFactor * videoHeight) / 10000;
                } else if (displayHeightFactor < displayWidthFactor) {
                    displayWidth = (displayHeightFactor * videoWidth) / 10000;
                }
                videoControl.setDisplaySize(displayWidth, displayHeight);

                videoControl.setVisible(true);
                // Centres the preview using the size the control reports back, not the requested
                // one.
                videoControl.setDisplayLocation((RenderCanvas.screenWidth - videoControl.getDisplayWidth()) / 2,
                        (RenderCanvas.screenHeight - videoControl.getDisplayHeight()) / 2);
                // start is tried at most 11 times: the first attempt plus 10 retries, counting
                // attempts down to 0.
                int attempts = 10;
                for (;;) {
                    try {
                        player.start();
                        break;
                    } catch(MediaException err) {
                        // Retry only while another player still blocks the camera.
                        if ((attempts <= 0) || String.valueOf(err.getMessage()).toLowerCase().indexOf(
                        "cannot record while other players are prefetched") == -1) {
                            throw err;
                        }
                        attempts--;
                    }
                }
            } catch (Throwable err) {
                // Any failure while opening ends here. The user sees an error page, and player is
                // left null, so a later TAKE_SNAPSHOT does nothing.
                Application.logException(err, 30315957);
                // A player that failed to open releases the camera.
                if (player != null) {
                    player.close();
                    player = null;
                }
                RenderCanvas.addScreen(ScreenBuilder.createPage("Ошибка при работе с камерой"));
            }
            break;
        // Закрываем камеру после снятия изображения.
        case -1054789783/*TAKE_SNAPSHOT*/:
            // With no open player there is no preview to capture, for example after a failed open.
            if (player == null) {
                break;
            }
            try {
                String encoding = null;
                // An empty encoding is treated like none, so getSnapshot receives null and uses
                // the device default.
                if ((snapshotEncoding != null) && (snapshotEncoding.length() != 0)) {
                    encoding = snapshotEncoding;
                }
                // Получаем данные снимка и предлагаем загрузить полученный файл.
                snapshotData = videoControl.getSnapshot(encoding);
                String size;
                int len = snapshotData.length;
                // The size text uses bytes under 1024, whole kilobytes under 1 MiB and whole
                // megabytes otherwise; 5000 bytes shows as 4. The trailing ")?" closes the
                // parenthesis opened in the question text.
                if (len < 1024) {
                    size = len + " " + "байт" + ")?";
                } else if (len < 1024 * 1024) {
                    size = (len / 1024) + " " + "кбайт" + ")?";
                } else {
                    size = (len / 1048576) + " " + "мбайт" + ")?";
                }
                // Yes sends UPLOAD_SNAPSHOT and no sends CANCEL_UPLOAD to this handler, and the
                // dialog's own back command is CANCEL_UPLOAD too.
                confirmDialog = ScreenBuilder.buildPage(
                        "Загрузить изображение (" + size, this,
                        new Object[][]{
                                { "да", new Command2(-440418554) },
                                { "нет", new Command2(894408814) }
                        }, new Command2(894408814));
                RenderCanvas.addScreen(confirmDialog);
            } catch (Throwable err) {
                Application.logException(err, 274907422);
                RenderCanvas.addScreen(ScreenBuilder.createPage("Ошибка при работе с камерой"));
            } finally {
                // The camera is closed whether or not the snapshot succeeded, so declining the
                // upload has to reopen it through CANCEL_UPLOAD.
                try {
                    videoControl.setVisible(false);
                    videoControl = null;
                    player.close();
                    player = null;
                } catch (Throwable err2) {
                    Application.logException(err2, 992706768);
                    RenderCanvas.addScreen(ScreenBuilder.createPage("Ошибка при работе с камерой"));
                }
            }
            return;
        case 1196682352/*CLOSE*/:
            // завершение диалога.
            close();
            // The listener is told of the close with the CLOSE event and no arguments, after this
            // view has closed.
            snapshotListener.handleEvent(this, 1196682352/*CLOSE*/, null);
            return;
        case -440418554/*UPLOAD_SNAPSHOT*/:
            // Передаем снимок обработчику.
            if ((snapshotListener != null) && (callback != null)) {
                // The dialog is closed before the handler runs, and the snapshot reference is
                // dropped only after a successful hand-off.
                if (confirmDialog != null) {
                    confirmDialog.close();
                }
                try {
                    snapshotListener.handleEvent(null, callback.id, new Object[]{ snapshotData });
                    snapshotData = null;
                    close();
                } catch (Throwable err) {
                    Application.logException(err, 922975851);
                    RenderCanvas.addScreen(ScreenBuilder.createPage("Ошибка при загрузке файла"));
                }
            }
            break;
        case 894408814/*CANCEL_UPLOAD*/:
            // удаляем диалог.
            if (confirmDialog != null) {
                confirmDialog.close();
                confirmDialog = null;
                // Reopens the preview only if the camera was released. With no confirmDialog,
                // cancel does nothing.
                if (player == null) {
                    handleEvent(null, -425187091/*OPEN_CAMERA*/, null);
                }
            }
            break;
        default:
            // Any other event is forwarded to the application-wide handler.
            Application.instance.handleEvent(sender, event, args);
            break;
        }
    }
}

/*
 * A modal loading panel with a caption and a thin progress bar that paint() draws from a 0–100
 * percentage set through setProgress. A high layer value keeps it above other screens, and it
 * consumes every pointer and key event. The star key pops it and, when autoReturn is set, also
 * sends a finishing event with a shared argument array to the application.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends ViewContainer {

    public LoadingScreen() {
        super();

        WidgetGroup item = new WidgetGroup(true);
        item.uniformWidth = true;
        item.gap = 4;
        item.setPadding(15, 15, 10, 11);
        WrappedText title = new WrappedText();
        title.setText("Загрузка...");
        title.font = SkinFactory.getSmallFont().withBold();
        title.textColor = new StateColor(0x333333);
        item.addChild(title);
        // A plain widget that only reserves three pixels of height in the layout; its bar is drawn
        // by this screen's paint.
        progressBar = new Widget();
        progressBar.heightSpec = 3;
        item.addChild(progressBar);

        setContent(item);

        border = Skin.solid(0xf3f3f3);
        // Dark outer frame with a light top-left and grey bottom-right inner edge.
        border.leftColor = border.bottomColor = border.rightColor = border.topColor = 0x333333;
        border.topInnerColor = border.leftInnerColor = 0xffffff;
        border.rightInnerColor = border.bottomInnerColor = 0xcccccc;
        preferredWidth = 8388607;
        preferredHeight = 8388607;
        alignment = 36;

        setProgress(0);

        layer = 100000;
    }

    /**
     * Returns true for every event so nothing reaches the screens underneath.
     */
    public final boolean handlePointer(int type, int x, int y) {
        return true;
    }

    public final boolean handleKey(int type, int code) {
        // Only type 0 of the star key closes; other keys are still consumed by the return below.
        if (type == 0 && code == RenderCanvas.keyStar) {
            RenderCanvas.popScreen();
            // With autoReturn false the panel just closes without notifying the application.
            if (autoReturn) Application.instance.handleEvent(null, -1417360978, finishedArgs);
        }
        return true;
    }

    public final void setProgress(int p) {
        if(progress != p) {
            progress = p;
        }
        // The bar is invalidated even when the value did not change.
        progressBar.invalidate();
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // At 0 nothing is drawn, leaving only the empty reserved space.
        if(progress > 0) {
            // Moves the origin to the bar's top-left and moves it back afterwards so later
            // painting is unaffected.
            g.translate(offsetX + progressBar.posX, offsetY + progressBar.posY);
            g.setColor(0xc5c5c5);
            // With a bar 101 pixels wide at 50 percent the outline is 50 wide and the two fill
            // lines end at x 49 (50 × 99 / 100).
            g.drawRect(0, 0, progress * (progressBar.width - 1) / 100, 2);
            g.setColor(0xffef40);
            g.drawLine(1, 1, progress * (progressBar.width - 2) / 100, 1);
            g.setColor(0xd1a000);
            g.drawLine(1, 2, progress * (progressBar.width - 2) / 100, 2);
            g.translate(-offsetX - progressBar.posX, -offsetY - progressBar.posY);
        }
    }

    public boolean autoReturn = true;

    private int progress;
    private Widget progressBar;

    /**
     * Static, so every loading screen sends the same array.
     */
    private static Object[] finishedArgs = new Object[] {2};
}

/*
 * Builds a full-size group with a chat tab bar and a buffered scroll panel that holds a tagged
 * divider wired to the chat screen. handleKey looks that divider up by tag to decide whether the
 * action key fires the screen's menu command. Once indicator, startTime and duration are set,
 * animate slides the indicator in over 400 ms, keeps it until duration ends, then clears it, and
 * paint draws it near the top-right corner.
 */
package unnamed;

import com.belvivik.app.Application;

import javax.microedition.lcdui.Graphics;

final class ChannelView extends WidgetGroup {
    private PrivateChatScreen channel;
    ImageRegion indicator;
    long startTime;
    int duration;
    int slideFraction;

    public ChannelView(PrivateChatScreen screen) {
        super(true);
        this.channel = screen;
        this.widthSpec = 16777215;
        this.heightSpec = 16777215;
        // -1 marks no running animation, so animate leaves the indicator untouched.
        this.startTime = -1L;

        ChatTabBar tabBar = new ChatTabBar(screen.userName, screen.sex);
        tabBar.tag = 74851571;
        tabBar.widthSpec = 16777215;
        tabBar.setLeftActive(screen.online);
        this.addChild(tabBar);

        ScrollPanel scrollPanel = new ScrollPanel(false, true);
        scrollPanel.widthSpec = 16777215;
        scrollPanel.heightSpec = 16777215;
        scrollPanel.stickToBottom = !Application.privateSortingReversed;
        scrollPanel.clickable = true;
        scrollPanel.buffered = true;
        scrollPanel.background = Skin.solid(0xEAEAEA);
        this.addChild(scrollPanel);
        scrollPanel.bubbleAction(scrollPanel);

        Widget divider = new Divider();
        // handleKey finds this divider through this tag.
        divider.tag = 2473054;
        divider.widthSpec = 16777215;
        scrollPanel.addChild(divider);
        divider.clickable = true;
        divider.listener = screen;
    }

    public final boolean handleKey(int flags, int keyCode) {
        if (keyCode == RenderCanvas.gameFire) {
            Widget found = this.findChildByTag(2473054);
            // With an empty divider there is nothing to focus, so the action key triggers the
            // menu command directly and is consumed even when that command is null.
            if (found != null && found.childCount == 0) {
                if (this.channel.menuCommand != null) {
                    this.channel.handleEvent(null, this.channel.menuCommand.id, this.channel.menuCommand.getArgs());
                }
                return true;
            }
        }
        return super.handleKey(flags, keyCode);
    }

    public final void animate(long time) {
        if (!this.tickPending) return;
        super.animate(time);
        int changed = 0;
        int nextTick = -1;
        if (this.indicator != null && this.startTime != -1L) {
            int elapsed = (int)(time - this.startTime);
            if (elapsed >= this.duration) {
                this.indicator = null;
                changed = 1;
                // The final 20 ms tick lets one more pass run after clearing, and that pass
                // schedules nothing.
                nextTick = 20;
            } else if (elapsed <= 400) {
                // 16.16 fixed-point fraction of the remaining slide-in
                this.slideFraction = 65536 * (400 - elapsed) / 400;
                changed = 1;
                nextTick = 20;
            } else {
                // After the slide nothing moves, so one tick waits for expiry: duration 3000 at
                // elapsed 500 waits 2500 ms.
                nextTick = this.duration - elapsed;
            }
        }
        if (changed != 0) {
            this.invalidate();
        }
        if (nextTick != -1) {
            this.scheduleTick(nextTick);
        }
    }

    public final void paint(Graphics graphics) {
        super.paint(graphics);
        if (this.indicator != null) {
            // slideFraction*width>>16 is the still-hidden slide distance; at 65536 the indicator
            // sits a full width left.
            int x = this.width - 5 - (this.slideFraction * this.width >> 16) - this.indicator.width;
            this.indicator.draw(graphics, x, 5);
        }
    }
}

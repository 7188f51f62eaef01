package unnamed;

import com.belvivik.app.Application;

import java.util.Calendar;
import java.util.Date;

/**
 * One chat line that renders itself as a list widget for a PrivateChatScreen.
 */
public final class PrivateMessage {
    public int senderId;
    public String nickname;
    private String text;
    private Command2 command;
    private ImageRegion icon;
    private int timestamp;
    public int messageId;
    public boolean read;

    public PrivateMessage(int senderId, String nickname, String text, Command2 command, ImageRegion icon, int timestamp) {
        this.senderId = senderId;
        this.nickname = nickname;
        this.text = text;
        this.command = command;
        this.icon = icon;
        this.timestamp = timestamp;
        // messageId is copied into the widget tag so a rendered row can be matched back to this
        // message.
        this.messageId = DeviceUtils.nextId();
        // Messages start read; PrivateChatScreen sets read to false on its local copy of a sent
        // message.
        this.read = true;
    }

    public final Widget toListItem(PrivateChatScreen screen) {
        // The selected user's own messages get 0xBB (blue) names, everyone else 0xBB0000 (red);
        // hex formatting drops leading zeros, so blue prints as "bb".
        int color = this.senderId == Application.userId ? 0xBB : 0xBB0000;
        WrappedText item = new WrappedText();
        if (Application.showTimestamps) {
            Calendar calendar = Calendar.getInstance();
            // timestamp is in seconds; widening to long before multiplying avoids int overflow of
            // the millisecond value.
            calendar.setTime(new Date(this.timestamp * 1000L));
            // The offset wraps at 24, so 23 plus 2 gives 1 and 1 minus 3 gives 22.
            int hour = ((calendar.get(Calendar.HOUR_OF_DAY) + Application.timeOffset) % 24 + 24) % 24;
            int minute = calendar.get(Calendar.MINUTE);
            // Hours and minutes below 10 get a leading zero: nickname "nick" and text "hi" at 9:05
            // from someone else give "[b][color=#bb0000]nick[/color][/b]
            // [color=#999999](09:05)[/color]: hi".
            item.setText(new StringBuffer()
                .append("[b][color=#").append(Integer.toString(color, 16)).append("]").append(this.nickname)
                .append("[/color][/b] [color=#999999](").append(hour < 10 ? "0" : "").append(hour)
                .append(":").append(minute < 10 ? "0" : "").append(minute).append(")[/color]: ")
                .append(this.text).toString());
        } else {
            item.setText(new StringBuffer()
                .append("[b][color=#").append(Integer.toString(color, 16)).append("]").append(this.nickname)
                .append(":[/color][/b] ").append(this.text).toString());
        }
        // PrivateChatScreen finds, recolors and removes rows by this tag.
        item.tag = this.messageId;
        // Three styles: classic rows fill the width with the toolbar skin; own rows use the
        // selection skin for their read state; others are right-aligned with the switch skin.
        if (Application.privateClassic) {
            item.widthSpec = 16777215;
            item.background = SkinFactory.getToolbarSkin();
        } else if (this.senderId == Application.userId) {
            item.background = SkinFactory.getSelectionSkin(this.read);
        } else {
            item.data = Divider.alignRight;
            item.background = SkinFactory.getSwitchSkin();
        }
        item.clickable = true;
        item.focusable = true;
        // Messages without their own command fall back to the screen's menu command.
        if (this.command != null) {
            item.command = this.command;
        } else {
            item.command = screen.menuCommand;
        }
        item.listener = screen;
        item.font = SkinFactory.getLargeFont();
        // Text is black once read, grey 0xAAAAAA until then.
        item.textColor = new StateColor(this.read ? 0 : 0xAAAAAA);
        item.ellipsize = false;
        if (this.icon != null) {
            item.defaultImage = this.icon;
        }
        return item;
    }
}

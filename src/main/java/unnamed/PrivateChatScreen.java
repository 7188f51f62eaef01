/*
 * Drives a one-to-one chat screen. It holds the peer's id, name and online flag plus a vector of
 * messages, builds a message view and a separate compose panel on the first show, and reacts to
 * numeric event codes in handleEvent. Message events keep the messages vector and the list widget
 * found by tag 2473054 in step with each other. Presence, icon, smiley, text-box and dialog events
 * update only their own widgets. The command fields must be set before the first show, because
 * they are read only while the widgets are built. Event codes not handled here go to the
 * application's handler.
 */
package unnamed;

import com.belvivik.app.Application;

import java.util.Vector;

public final class PrivateChatScreen extends AppScreen implements EventHandler {

    int sex;
    /**
     * Peer's presence flag; only the presence event changes it, and that event also mirrors it on
     * the left side of the tab bar.
     */
    boolean online;
    String userName;
    /**
     * Peer id. It is the key for the session and navigator listeners and part of outgoing packets,
     * and it is compared with each message's senderId to choose between userName and the own
     * nickname.
     */
    private int chatId;
    /**
     * Kept oldest first: new messages are appended and trimming removes index 0, so once a message
     * or history event has run it holds at most 25 entries.
     */
    private Vector messages;
    private ViewContainer contentView;
    /**
     * Settings menu currently shown as a dialog over contentView. It is set to null when the
     * dialog is closed, and the dismiss event calls its dismiss first.
     */
    private SettingsMenu pending;
    /**
     * Compose screen pushed by the menu command. Its edit text is found by tag 568451038, and the
     * panel is closed by its own select command or after a send.
     */
    private ViewContainer inputPanel;
    /**
     * Becomes contentView's select command. Like leftCommand and rightCommand, it is read only
     * when show builds the widgets, so assigning it later does not change an already built screen.
     */
    public Command2 titleCommand;
    public Command2 leftCommand;
    public Command2 rightCommand;
    public Command2 menuCommand;

    /**
     * Stores msgs by reference; handleEvent later appends to and trims this same vector.
     */
    public PrivateChatScreen(int screenId, int chat, String username, int sex, boolean online, Vector msgs) {
        super(screenId);
        chatId = chat;
        userName = username;
        this.sex = sex;
        this.online = online;
        messages = msgs;
    }

    /**
     * Builds both widget trees only while contentView is still null. It then registers this screen
     * with the session under chatId and with the navigator under the own user id and chatId, fills
     * the message list from messages, and pushes contentView.
     */
    public final void show() {
        if (contentView == null) {
            if (menuCommand == null) {
                // Created only if none was assigned before show; its code opens the compose panel
                // in handleEvent.
                menuCommand = new Command2(1085928333);
            }

            contentView = new ViewContainer();
            contentView.preferredWidth = 0xFFFFFF;
            contentView.preferredHeight = 0xFFFFFF;
            contentView.border = Skin.solid(0xEAEAEA);
            contentView.listener = this;
            contentView.selectCommand = titleCommand;
            contentView.optionCommand = new Command2(-1417360978, new Object[] { new Integer(1) });

            ButtonBar actions = new ButtonBar(true);
            actions.listener = this;
            if (leftCommand != null) {
                actions.setLeftCommand(leftCommand, leftCommand.label);
            }
            if (rightCommand != null) {
                actions.setRightCommand(rightCommand, rightCommand.label);
            }
            contentView.bottomBar = actions;

            // This screen is passed to the ChannelView; the message list and the tab bar are later
            // looked up inside that content by tag.
            contentView.setContent(new ChannelView(this));

            inputPanel = new ViewContainer();
            inputPanel.preferredWidth = 0xFFFFFF;
            inputPanel.preferredHeight = 0xFFFFFF;
            inputPanel.border = Skin.solid(0xFFFFFF);
            inputPanel.listener = this;
            // The select key and the right button share this command, and its handler only closes
            // the compose panel.
            inputPanel.selectCommand = new Command2(-2007002629);

            ButtonBar inputMenu = new ButtonBar(true);
            inputMenu.setLeftCommand(new Command2(420002212), "");
            inputMenu.setRightCommand(inputPanel.selectCommand, "");
            inputPanel.bottomBar = inputMenu;

            WidgetGroup inputForm = new WidgetGroup(true);
            inputForm.widthSpec = 0xFFFFFF;
            inputForm.heightSpec = 0xFFFFFF;
            inputPanel.setContent(inputForm);

            WrappedText hint = new WrappedText("Написать сообщение");
            hint.widthSpec = 0xFFFFFF;
            hint.background = SkinFactory.getMenuSkin(true);
            hint.font = SkinFactory.getSmallFont().withBold();
            SkinFactory.applyPlainTheme(hint, true);
            inputForm.addChild(hint);

            // Second child of inputForm, after the hint; the smiley handler reaches it as
            // children[1], so this order must stay.
            Widget row = new ScrollPanel(false, true);
            row.widthSpec = 0xFFFFFF;
            row.heightSpec = 0xFFFFFF;
            row.clickable = true;
            inputForm.addChild(row);

            // Two bold small-font lines plus 6; for example, a line height of 14 gives 34. Every
            // row in the compose section uses it as its minimum height.
            int minH = (SkinFactory.getSmallFont().withBold().lineHeight << 1) + 6;

            WidgetGroup section = new WidgetGroup(true);
            section.widthSpec = 0xFFFFFF;
            row.addChild(section);

            WrappedText label = new WrappedText("Текст сообщения:");
            label.minHeight = minH;
            label.widthSpec = 0xFFFFFF;
            SkinFactory.applyFrameTheme(label, true);
            label.font = SkinFactory.getSmallFont().withBold();
            label.background = SkinFactory.getWindowSkin(true, false);
            label.clickable = false;
            label.focusable = false;
            label.gravity = 33;
            section.addChild(label);

            WidgetGroup editRow = new WidgetGroup(true);
            editRow.minHeight = minH;
            editRow.widthSpec = 0xFFFFFF;
            editRow.clickable = true;
            editRow.focusable = true;
            editRow.background = SkinFactory.getWindowSkin(true, false);

            WrappedText editText = new WrappedText("");
            // Tag by which the send, smiley, text-box and menu handlers find this widget.
            editText.tag = 568451038;
            editText.widthSpec = 0xFFFFFF;
            editText.textColor = new StateColor(0);
            editText.background = SkinFactory.getFrameSkin();
            editText.font = SkinFactory.getSmallFont();
            editText.minLines = 2;
            editText.ellipsize = false;
            editRow.addChild(editText);
            section.addChild(editRow);

            // Selecting the edit row opens a text box through handleEvent instead of editing in
            // place.
            editRow.command = new Command2(573189710);
            editRow.listener = this;

            // The smiley row is added only when smileys are enabled; its command pushes the
            // application's smiley picker.
            if (Application.smileysEnabled) {
                WrappedText smile = new WrappedText("Добавить смайлик");
                smile.widthSpec = 0xFFFFFF;
                SkinFactory.applyFrameTheme(smile, true);
                smile.font = SkinFactory.getSmallFont().withBold();
                smile.background = SkinFactory.getWindowSkin(true, false);
                smile.clickable = true;
                smile.focusable = true;
                smile.listener = this;
                smile.command = new Command2(-1182471417);
                smile.minHeight = minH;
                smile.gravity = 33;
                section.addChild(smile);
            }

            WrappedText sendBtn = new WrappedText("");
            sendBtn.widthSpec = 0xFFFFFF;
            sendBtn.gravity = 33;
            SkinFactory.applyFrameTheme(sendBtn, true);
            sendBtn.font = SkinFactory.getSmallFont().withBold();
            sendBtn.background = SkinFactory.getWindowSkin(true, false);
            sendBtn.clickable = true;
            sendBtn.focusable = true;
            sendBtn.listener = this;
            // Send command; its handler reads the edit text, sends it and clears it.
            sendBtn.command = new Command2(-1137069273);
            sendBtn.minHeight = minH;
            section.addChild(sendBtn);
        }

        if (contentView == null) {
            return;
        }

        // Listeners are registered on every call to show, including calls where the widgets
        // already exist.
        Application.instance.session.addListener(chatId, this);
        Application.instance.navigator.registerListener(Application.userId, this);
        Application.instance.navigator.registerListener(chatId, this);

        // With reversed sorting each item is inserted first, so the oldest-first vector shows the
        // newest message at the top; otherwise items are appended in vector order.
        boolean reversed = Application.privateSortingReversed;
        Widget list = contentView.content.findChildByTag(2473054);
        for (int i = 0; i < messages.size(); i++) {
            PrivateMessage msg = (PrivateMessage) messages.elementAt(i);
            if (msg.senderId == chatId) {
                msg.nickname = userName;
            } else {
                msg.nickname = Application.userNick;
            }
            Widget item = msg.toListItem(this);
            if (reversed) {
                list.addChildFirst(item);
            } else {
                list.addChild(item);
            }
            // Only the item built from the last message gets bubbleAction, and only after it has
            // been placed in the list.
            if (i + 1 == messages.size()) {
                item.bubbleAction(item);
            }
        }

        RenderCanvas.addScreen(contentView);
    }

    /**
     * Removes the session listener before the null check, so this runs even if show never built
     * the view.
     */
    public final void close() {
        Application.instance.session.removeListener(chatId, this);
        if (contentView == null) {
            return;
        }
        contentView.close();
    }

    /**
     * Sends one or two seven-byte packets that carry chatId and always returns true. Bytes 1 and 2
     * hold 1 and 3, and byte 0 stays zero. The packet encoded with 1 and 11 goes only when the
     * session state is 5; the one encoded with 5 and 3 goes every time.
     */
    public final boolean isActive() {
        int peerId = chatId;
        if (Application.instance.session.state == 5) {
            // Peer id goes into bytes 3..6, big-endian
            byte[] request = new byte[7];
            request[1] = 1;
            request[2] = 3;
            request[3] = (byte) (peerId >> 24);
            request[4] = (byte) (peerId >> 16);
            request[5] = (byte) (peerId >> 8);
            request[6] = (byte) peerId;
            Application.instance.session.send(ChatMessage.encodePacket(1, 11, request));
        }
        int closingPeerId = chatId;
        byte[] closeRequest = new byte[7];
        closeRequest[1] = 1;
        closeRequest[2] = 3;
        closeRequest[3] = (byte) (closingPeerId >> 24);
        closeRequest[4] = (byte) (closingPeerId >> 16);
        closeRequest[5] = (byte) (closingPeerId >> 8);
        closeRequest[6] = (byte) closingPeerId;
        Application.instance.session.send(ChatMessage.encodePacket(5, 3, closeRequest));
        return true;
    }

    /**
     * Dispatches on eventType, and the layout of params depends on the code. The cases that touch
     * widgets first check that contentView or inputPanel has been built.
     */
    public final void handleEvent(Object sender, int eventType, Object[] params) {
        switch (eventType) {
            case -2007002629:
                if (inputPanel != null) {
                    inputPanel.close();
                }
                break;

            case -1343530506: {
                // params[0] is a Boolean; the tab bar is touched only when the value actually
                // changes.
                boolean active = ((Boolean) params[0]).booleanValue();
                if (active != online) {
                    online = active;
                    ChatTabBar tabBar;
                    if (contentView != null
                            && (tabBar = (ChatTabBar) contentView.content.findChildByTag(74851571)) != null) {
                        tabBar.setLeftActive(active);
                    }
                }
                break;
            }

            case -1182471417:
                RenderCanvas.addScreen(Application.instance.smileyPicker);
                break;

            case -1137069273:
                if (inputPanel != null) {
                    WrappedText tf = (WrappedText) inputPanel.content.findChildByTag(568451038);
                    if (tf != null) {
                        String text = tf.text;
                        // Empty text sends nothing, but the field is still cleared and the panel
                        // closed.
                        if (text.length() != 0) {
                            // The payload is a typed list holding the peer id and the text.
                            Application.instance.session.send(ChatMessage.encodePacket(5, 1,
                                    TypedValue.ofList(new TypedValue[] { TypedValue.ofInt(chatId), TypedValue.ofString(text) })
                                            .encodeList()));
                            // The time is stored in whole seconds; for example, 5999 ms becomes 5.
                            PrivateMessage msg = new PrivateMessage(Application.userId, Application.userNick, text,
                                    null, null, (int) (System.currentTimeMillis() / 1000L));
                            msg.read = false;
                            // Routed through the append case, so the local copy gets the same
                            // nickname, list insertion and 25-message cap. No sound plays, because
                            // the sender is the own user.
                            handleEvent(null, 209440812, new Object[] { msg });
                        }
                        tf.setText("");
                    }
                    inputPanel.close();
                }
                break;

            case -906748155: {
                Widget list = contentView == null ? null
                        : contentView.content.findChildByTag(2473054);
                if (list != null) {
                    // The old widgets and entries are dropped before the vector from params[0]
                    // replaces messages.
                    list.removeAllChildren();
                    messages.removeAllElements();
                    boolean rev = Application.privateSortingReversed;
                    messages = (Vector) params[0];
                    // Trimming from index 0 keeps the 25 newest; for example, 30 entries lose the
                    // first 5.
                    while (messages.size() > 25) {
                        messages.removeElementAt(0);
                    }
                    for (int i = 0; i < messages.size(); i++) {
                        PrivateMessage msg = (PrivateMessage) messages.elementAt(i);
                        if (msg.senderId == chatId) {
                            msg.nickname = userName;
                        } else {
                            msg.nickname = Application.userNick;
                        }
                        Widget item = msg.toListItem(this);
                        if (rev) {
                            list.addChildFirst(item);
                        } else {
                            list.addChild(item);
                        }
                        if (i + 1 == messages.size()) {
                            item.bubbleAction(item);
                        }
                    }
                    list.invalidate();
                }
                break;
            }

            case -43707605: {
                // params[0] is the image or null, and params[1] is an Integer duration.
                ImageRegion gift = (ImageRegion) params[0];
                int dur = ((Integer) params[1]).intValue();
                if (contentView != null) {
                    ChannelView channel = (ChannelView) contentView.content;
                    channel.indicator = gift;
                    channel.duration = dur;
                    if (gift != null) {
                        channel.startTime = System.currentTimeMillis();
                        channel.slideFraction = 0x10000;
                    } else {
                        channel.startTime = -1L;
                    }
                    channel.scheduleTick(0);
                }
                // The sound plays even when the view has not been built.
                MidiPlayer.playMidi(4);
                break;
            }

            case 148381616: {
                Widget list = contentView == null ? null
                        : contentView.content.findChildByTag(2473054);
                if (list != null) {
                    // Marks every unread message as read. The widget is found by using messageId
                    // as its tag and is restyled only for messages the own user sent, taking the
                    // selection skin unless the classic theme is on.
                    for (int i = 0; i < messages.size(); i++) {
                        PrivateMessage msg = (PrivateMessage) messages.elementAt(i);
                        if (!msg.read) {
                            msg.read = true;
                            Widget item = list.findChildByTag(msg.messageId);
                            if (item != null && msg.senderId == Application.userId && msg.read) {
                                ((WrappedText) item).textColor = new StateColor(msg.read ? 0 : 0xAAAAAA);
                                if (!Application.privateClassic) {
                                    item.background = SkinFactory.getSelectionSkin(true);
                                }
                                item.invalidate();
                            }
                        }
                    }
                }
                break;
            }

            case 209440812: {
                PrivateMessage msg = (PrivateMessage) params[0];
                if (msg.senderId == chatId) {
                    msg.nickname = userName;
                } else {
                    msg.nickname = Application.userNick;
                }
                if (contentView != null) {
                    Widget list = contentView.content.findChildByTag(2473054);
                    // The item is added before trimming, so the list briefly holds 26 items; the
                    // oldest widget is then removed by its messageId tag.
                    messages.addElement(msg);
                    Widget item = msg.toListItem(this);
                    if (Application.privateSortingReversed) {
                        list.addChildFirst(item);
                    } else {
                        list.addChild(item);
                    }
                    item.bubbleAction(item);
                    if (messages.size() > 25) {
                        list.removeChildByTag(((PrivateMessage) messages.firstElement()).messageId);
                        messages.removeElementAt(0);
                    }
                    list.relayout();
                    list.invalidate();
                } else {
                    // Without a built view only the vector is updated, with the same 25-entry cap.
                    messages.addElement(msg);
                    if (messages.size() > 25) {
                        messages.removeElementAt(0);
                    }
                }
                // The sound plays only for messages that the own user did not send.
                if (msg.senderId != Application.userId) {
                    MidiPlayer.playMidi(4);
                }
                break;
            }

            case 234581298: {
                WrappedText tf;
                if (inputPanel != null
                        && (tf = (WrappedText) inputPanel.content.findChildByTag(568451038)) != null) {
                    String txt = (String) params[0];
                    // params[0] is the text coming back from the text box, and it is set only when
                    // it differs from the current text.
                    if (!tf.text.equals(txt)) {
                        tf.setText(txt);
                    }
                }
                break;
            }

            case 573189710: {
                WrappedText tf;
                if (inputPanel != null
                        && (tf = (WrappedText) inputPanel.content.findChildByTag(568451038)) != null) {
                    // The text box is opened with the current text, and its completion comes back
                    // as code 234581298 carrying RenderCanvas.textPlaceholder.
                    RenderCanvas.openTextBox(tf.text, 0, 1024, false, false, this,
                            new Command2(234581298, new Object[] { RenderCanvas.textPlaceholder }));
                }
                break;
            }

            case 1085928333:
                if (inputPanel != null) {
                    Widget editText = inputPanel.content.findChildByTag(568451038);
                    // The edit row is the parent of the edit text; bubbleAction runs on it before
                    // the compose panel is pushed.
                    if (editText != null && editText.parent instanceof Widget) {
                        Widget editRow = (Widget) editText.parent;
                        editRow.bubbleAction(editRow);
                    }
                    RenderCanvas.addScreen(inputPanel);
                }
                break;

            case 1174496268: {
                ChatTabBar tabBar;
                if (contentView != null
                        && (tabBar = (ChatTabBar) contentView.content.findChildByTag(74851571)) != null) {
                    int targetId = ((Integer) params[0]).intValue();
                    ImageRegion icon = (ImageRegion) params[1];
                    // The own user's icon goes to the true side of the tab bar, and any other id
                    // goes to the false side.
                    if (targetId == Application.userId) {
                        tabBar.setIcon(true, icon);
                    } else {
                        tabBar.setIcon(false, icon);
                    }
                }
                break;
            }

            case 1553429423:
                if (inputPanel != null) {
                    WrappedText tf = (WrappedText) inputPanel.content.findChildByTag(568451038);
                    if (tf != null) {
                        // Appends a smiley token to the current text; for example, index 7 adds
                        // ::Smile_7::.
                        tf.setText(new StringBuffer(String.valueOf(tf.text)).append("::Smile_")
                                .append(((Integer) params[0]).intValue()).append("::").toString());
                    }
                    ((ScrollPanel) inputPanel.content.children[1]).extendDirtyRegion(0, 0, 32767, 32767);
                }
                break;

            case 1564800910:
                if (contentView != null) {
                    // The menu's listener becomes this screen, and the menu is kept in pending so
                    // the dismiss event can reach it.
                    SettingsMenu menu = (SettingsMenu) params[0];
                    menu.listener = this;
                    pending = menu;
                    contentView.showDialog(menu.createView(), menu.commandMenu);
                }
                break;

            case 1565295722:
                if (contentView != null) {
                    // Hides the dialog without calling dismiss on the pending menu.
                    contentView.showDialog(null, null);
                }
                pending = null;
                break;

            case 1814000310:
                if (pending != null) {
                    pending.dismiss();
                }
                if (contentView != null) {
                    contentView.showDialog(null, null);
                }
                pending = null;
                break;

            default:
                Application.instance.handleEvent(sender, eventType, params);
                break;
        }
    }
}

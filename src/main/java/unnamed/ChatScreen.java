/*
 * Builds and runs a chat screen. show() builds a view tree once: a ChatScreenView holding a
 * ScrollView and a scrolling message group, plus a separate input panel with text, optional smiley
 * and send rows. Each call then adds the screen, registers it in the session and requests segment
 * images. Later updates arrive through handleEvent, a switch on integer event ids that edits the
 * participant items (keyed by userId), the message list (capped at 25), the selection, dialogs and
 * input text. Widgets are found by tag rather than kept in fields, and a null rootPanel means
 * show() has not run yet, so handlers then only update model fields.
 */
package unnamed;

import com.belvivik.app.Application;

import java.util.Vector;

public final class ChatScreen extends AppScreen implements EventHandler
{
	/**
	 * Sent to the navigator by show() and isActive(), used as the key under which this screen is
	 * put in session.locationHandlers, and passed to the segment request.
	 */
	public int    chatId;
	public boolean compact;
	public int    ownLabelColor;
	public int    firstVisible;
	public int    labelColor;
	public int    unreadCount;
	public boolean inputFormatting;
	public boolean active;
	public boolean selectable;
	public int    minHeight;
	public boolean scrollable;
	/**
	 * Sum of the widths of all regions in segments, recomputed whenever event -1379891277 supplies
	 * a new array.
	 */
	public int    segmentTotal;
	/**
	 * Height of the first segment region only; other regions are assumed not to differ.
	 */
	public int    segmentHeight;
	public int    totalSize = 20;
	public int    textShadowColor, highlightShadowColor;
	/**
	 * Null until event -1379891277 arrives; while it is null and selectable is true, isReady()
	 * reports false.
	 */
	public ImageRegion[] segments;
	/**
	 * Becomes rootPanel.selectCommand in show() and is restored there by event 1187155239.
	 */
	public Command2 titleCommand;
	public Command2 leftCommand;
	public Command2 rightCommand;
	/**
	 * If still null when show() builds the tree, it is set to event 1085928333 with a false
	 * argument, which opens the input panel without prefixing a name.
	 */
	public Command2 menuCommand;
	/**
	 * Participant Item objects searched linearly by userId in findItem; event 1995878508 replaces
	 * the whole Vector.
	 */
	public Vector   items = new Vector();
	/**
	 * ChatMessage objects in arrival order, oldest first, never more than 25 after an append;
	 * show() rebuilds message widgets from it for messages that arrived before the tree existed.
	 */
	private Vector   messages = new Vector();
	/**
	 * Items other than the local user that have been told to leave are moved here from items.
	 */
	public Vector   removedItems = new Vector();
	/**
	 * -1 means nothing is selected; several events take Integer.MIN_VALUE as an argument to mean
	 * this value.
	 */
	public int    selectedId = -1;
	public int    pendingId = -1;
	/**
	 * Null until show() runs; every handler checks it before touching widgets.
	 */
	private ViewContainer rootPanel;
	/**
	 * Separate screen for composing text; it is added by event 1085928333 and closed by events
	 * -2007002629 and -1137069273.
	 */
	private ViewContainer inputRoot;
	/**
	 * Guards the single sendClear() call made once isReady() first holds; isActive() clears it so
	 * the call can happen again.
	 */
	private boolean loaded;
	private boolean inputShown;
	/**
	 * selectedId captured when the settings dialog opens, and -1 after it closes; event 1969883662
	 * reports flags only while the selection still equals it.
	 */
	private int    savedSelection;
	/**
	 * ScrollView.showPlay as it was when the dialog opened, put back when the dialog closes.
	 */
	private boolean savedAutoScroll;
	/**
	 * The open SettingsMenu, or null when no dialog is shown.
	 */
	private SettingsMenu pendingDialog;
	/**
	 * Static and therefore shared by all instances; show() advances it from 1 to 29, so an
	 * exception part way leaves it at the last step reached.
	 */
	public static int initStep = -1;
	public ChatScreen(int type)
	{
		super(type);
	}

	/**
	 * The first call builds rootPanel and inputRoot; later calls skip the build and only re-add
	 * the screen, resend the select and the segment request, and re-register.
	 */
	public final void show()
	{
		initStep = 1;

		if (rootPanel == null)
		{
			// chatSorting is read once here; when true, new messages are appended and the list
			// sticks to the bottom, otherwise they are prepended so the newest sits first.
			initStep = 2; boolean sorted = Application.chatSorting;
			rootPanel = new ViewContainer();
			rootPanel.preferredWidth = 0xFFFFFF;
			rootPanel.preferredHeight = 0xFFFFFF;
			rootPanel.border = Skin.solid(0xFFFFFF);

			initStep = 3; ChatScreenView chatView = new ChatScreenView(this);
			rootPanel.setContent(chatView);

			initStep = 4; rootPanel.optionCommand = new Command2(-1417360978, new Object[]{new Integer(1)});
			initStep = 5; ScrollView scrollView = new ScrollView(this);
			initStep = 6; ScrollPanel rootWidget = new ScrollPanel(false, true);
			if (sorted)
				rootWidget.stickToBottom = true;
			rootWidget.widthSpec = 0xFFFFFF;
			rootWidget.heightSpec = 0xFFFFFF;
			rootWidget.background = Skin.solid(0xFFFFFF);

			// Handlers locate this group again by tag 975811233, so the tag must stay in step with
			// findChildByTag calls below.
			initStep = 7; WidgetGroup contentGroup = new WidgetGroup(true);  contentGroup.tag = 975811233;
			contentGroup.widthSpec = 0xFFFFFF;
			contentGroup.heightSpec = 0x7FFFFF;
			contentGroup.autoFocus = false;
			contentGroup.cyclic = false;
			// Focus goes to the last child only in sorted mode, where the last child is the newest
			// message.
			contentGroup.focusLast = sorted;
			// The group's focus changes come back to handleEvent as -444282294, which turns a
			// focused widget's Integer data into a selection.
			contentGroup.focusEvent = new Command2(-444282294);
			contentGroup.listener = this;
			rootWidget.addChild(contentGroup);

			// Messages that arrived before show() are in messages but have no widgets, so they are
			// built here using the same append or prepend rule as live messages.
			initStep = 8; for (int i = 0; i < this.messages.size(); i++)
			{
				ChatMessage msg = (ChatMessage) this.messages.elementAt(i);
				Widget view = msg.createView(this);
				if (sorted)
					contentGroup.addChild(view);
				else
					contentGroup.addChildFirst(view);
			}


			// pinnedIndex is taken just before rootWidget is added, so in both orders it is the
			// index of rootWidget: for example, with the image not on the bottom, scrollView is
			// child 0 and pinnedIndex becomes 1.
			initStep = 9; if (!Application.imageOnBottom)
			{
				chatView.addChild(scrollView);
				chatView.pinnedIndex = chatView.childCount;
				chatView.addChild(rootWidget);
			}
			else
			{
				chatView.pinnedIndex = chatView.childCount;
				chatView.addChild(rootWidget);
				chatView.addChild(scrollView);
			}

			initStep = 10; scrollView.bubbleAction(scrollView);
			scrollView.scheduleTick(0);

			initStep = 11; rootPanel.listener = this;
			rootPanel.selectCommand = this.titleCommand;
			// Missing left or right commands get an empty label instead of a null label.
			ButtonBar bottomMenu = new ButtonBar(true);
			bottomMenu.setLeftCommand(this.leftCommand, this.leftCommand == null ? "" : this.leftCommand.label);
			bottomMenu.setRightCommand(this.rightCommand, this.rightCommand == null ? "" : this.rightCommand.label);
			rootPanel.bottomBar = bottomMenu;

			initStep = 12; inputRoot = new ViewContainer();
			inputRoot.preferredWidth = 0xFFFFFF;
			inputRoot.preferredHeight = 0xFFFFFF;
			inputRoot.border = Skin.solid(0xFFFFFF);

			initStep = 13; inputRoot.listener = this;
			// Both this select command and the right button issue -2007002629, which hides the
			// panel without sending and keeps the typed text.
			inputRoot.selectCommand = new Command2(-2007002629);
			ButtonBar inputMenu = new ButtonBar(true);
			inputMenu.setLeftCommand(new Command2(420002212), "");
			inputMenu.setRightCommand(inputRoot.selectCommand, "");
			inputRoot.bottomBar = inputMenu;

			initStep = 14; Widget inputGroup = new WidgetGroup(true);
			inputGroup.widthSpec = 0xFFFFFF;
			inputGroup.heightSpec = 0xFFFFFF;
			inputRoot.setContent(inputGroup);

			initStep = 15; WrappedText hintItem = new WrappedText("\u041d\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435");
			hintItem.widthSpec = 0xFFFFFF;
			hintItem.background = SkinFactory.getMenuSkin(true);
			hintItem.font = SkinFactory.getSmallFont().withBold();
			SkinFactory.applyPlainTheme(hintItem, true);
			inputGroup.addChild(hintItem);

			initStep = 16; Widget inputRow = new ScrollPanel(false, true);
			inputRow.widthSpec = 0xFFFFFF;
			inputRow.heightSpec = 0xFFFFFF;
			inputRow.clickable = true;
			inputGroup.addChild(inputRow);

			// room for two text lines plus padding
			initStep = 17; int rowHeight = (SkinFactory.getSmallFont().withBold().lineHeight << 1) + 6;

			initStep = 18; Widget inputColumn = new WidgetGroup(true);
			inputColumn.widthSpec = 0xFFFFFF;
			inputRow.addChild(inputColumn);

			// Not clickable or focusable, so focus moves only among the text, smiley and send
			// rows.
			initStep = 19; WrappedText captionItem = new WrappedText("\u0422\u0435\u043a\u0441\u0442 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f:");
			captionItem.minHeight = rowHeight;
			captionItem.widthSpec = 0xFFFFFF;
			SkinFactory.applyFrameTheme(captionItem, true);
			captionItem.font = SkinFactory.getSmallFont().withBold();
			captionItem.background = SkinFactory.getWindowSkin(true, false);
			captionItem.clickable = false;
			captionItem.focusable = false;
			captionItem.gravity = 33;
			inputColumn.addChild(captionItem);

			// The focusable wrapper around the text; its command 573189710 opens the platform text
			// box, and the text comes back as event 234581298.
			initStep = 20; Widget textGroup = new WidgetGroup(true);
			textGroup.minHeight = rowHeight;
			textGroup.widthSpec = 0xFFFFFF;
			textGroup.clickable = true;
			textGroup.focusable = true;
			textGroup.background = SkinFactory.getWindowSkin(true, false);

			initStep = 21; WrappedText textItem = new WrappedText("");
			// Tag 568451038 is how every input handler finds this text widget.
			textItem.tag = 568451038;
			textItem.widthSpec = 0xFFFFFF;
			textItem.textColor = new StateColor(0);
			textItem.background = SkinFactory.getFrameSkin();
			textItem.font = SkinFactory.getSmallFont();
			textItem.minLines = 2;
			textItem.ellipsize = false;
			textGroup.addChild(textItem);
			inputColumn.addChild(textGroup);

			initStep = 22; textGroup.command = new Command2(573189710);
			textGroup.listener = this;

			// Only built when smileys are enabled; its command opens the smiley picker, and a
			// chosen smiley arrives as event 1553429423.
			if (Application.smileysEnabled)
			{
				WrappedText smileItem = new WrappedText("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u043c\u0430\u0439\u043b\u0438\u043a");
				smileItem.widthSpec = 0xFFFFFF;
				SkinFactory.applyFrameTheme(smileItem, true);
				smileItem.font = SkinFactory.getSmallFont().withBold();
				smileItem.background = SkinFactory.getWindowSkin(true, false);
				smileItem.clickable = true;
				smileItem.focusable = true;
				smileItem.listener = this;
				smileItem.command = new Command2(-1182471417);
				smileItem.minHeight = rowHeight;
				smileItem.gravity = 33;
				inputColumn.addChild(smileItem);
			}


			// The send row; its command -1137069273 sends the text if any and closes the panel.
			initStep = 23; WrappedText sendItem = new WrappedText("");
			sendItem.widthSpec = 0xFFFFFF;
			sendItem.gravity = 33;
			SkinFactory.applyFrameTheme(sendItem, true);
			sendItem.font = SkinFactory.getSmallFont().withBold();
			sendItem.background = SkinFactory.getWindowSkin(true, false);
			sendItem.clickable = true;
			sendItem.focusable = true;
			sendItem.listener = this;
			sendItem.command = new Command2(-1137069273);
			sendItem.minHeight = rowHeight;
			inputColumn.addChild(sendItem);

			initStep = 24; if (this.menuCommand == null)
			{
				this.menuCommand = new Command2(1085928333, new Object[]{new Boolean(false)});
			}
			initStep = 25;

		}

		// rootPanel is always set once the block above completes; the guard only matters if the
		// build did not reach its end.
		if (rootPanel == null)
			return;

		initStep = 26; rootPanel.listener = this;
		// Added on every call, not only the first, so each show() pushes the panel again.
		RenderCanvas.addScreen(rootPanel);

		initStep = 27; Application.instance.navigator.sendSelect(this.chatId);

		initStep = 28; Application.instance.session.locationHandlers.put(new Integer(chatId), this);
		Application.instance.session.send(ChatMessage.encodeSegmentsRequest(chatId));
		initStep = 29;

	}

	/**
	 * Does nothing before show(); otherwise closes the main panel and releases the shared
	 * ChatSprites images.
	 */
	public final void close()
	{
		if (rootPanel == null)
			return;

		rootPanel.close();
		ChatSprites.releaseImages();
	}

	/**
	 * Always returns true; its effect is clearing loaded and resending the select, so sendClear()
	 * can fire again once isReady() holds.
	 */
	public final boolean isActive()
	{
		loaded = false;
		Application.instance.navigator.sendSelect(chatId);
		return true;
	}

	/**
	 * Linear scan returning the first item whose userId matches, or null; event -673082505 refuses
	 * to add a second item with the same userId.
	 */
	public final Item findItem(int id)
	{
		for (int i = 0; i < items.size(); i++)
		{
			Item item = (Item) items.elementAt(i);
			if (item.userId == id)
			{
				return item;
			}
		}

		return null;
	}

	/**
	 * True when segments exist (or selectable is false) and every item has an icon; an empty items
	 * list with selectable false is ready at once.
	 */
	private boolean isReady()
	{
		if (selectable && segments==null)
			return false;
		for (int i= 0; i<items.size(); i++)
		{
			if (((Item)items.elementAt(i)).icon==null)
				return false;
		}
		return true;
	}

	/**
	 * Each case either returns or changes eventId, args and target and continues, so the while
	 * loop lets one event hand off to another without recursion; ids with no case go to
	 * Application.instance.
	 */
	public final void handleEvent(Object target, int eventId, Object[] args)
	{
		// some events hand over to another event by looping
		while (true)
		{
			switch (eventId)
			{
				// Hides the input panel without sending; the typed text stays for the next
				// opening, and the ScrollView gets a tick to resume drawing.
				case -2007002629:
				{
					inputShown = false;
					Widget scrollView;
					if (rootPanel != null && (scrollView = rootPanel.content.findChildByTag(181789952)) != null)
					{
						scrollView.scheduleTick(0);
					}
					if (inputRoot != null)
					{
						inputRoot.close();
					}
					Application.instance.navigator.sendFlag(false);
					return;
				}

				// args[0] is a Vector of ChatMessage; each message is stored even when the widget
				// group does not exist yet.
				case -1986033811:
				{
					WidgetGroup group = null;
					ScrollView scrollView = null;
					if (rootPanel != null)
					{
						group = (WidgetGroup) rootPanel.content.findChildByTag(975811233);
						scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
					}

					boolean sorted = Application.chatSorting;
					boolean incoming = false;
					boolean outgoing = false;

					Vector newMessages = (Vector) args[0];
					for (int i = 0; i < newMessages.size(); i++)
					{
						ChatMessage msg = (ChatMessage) newMessages.elementAt(i);
						// Incoming messages take the sender's current label and nameColor when the
						// sender is a known item; otherwise they keep whatever name and color they
						// carry.
						if (!msg.fromSelf)
						{
							Item sender = findItem(msg.senderId);
							if (sender != null)
							{
								msg.senderName = sender.label;
								msg.color = sender.nameColor;
							}
							incoming = true;
						}
						else
						{
							outgoing = true;
						}

						if (group != null)
						{
							Widget view = msg.createView(this);
							if (sorted)
								group.addChild(view);
							else
								group.addChildFirst(view);
						}

						this.messages.addElement(msg);
					}

					// keep only the latest 25 messages
					while (messages.size() > 25)
					{
						// For example, 24 stored plus 3 new gives 27, so the two oldest are
						// dropped, each with the group child whose tag equals its messageId.
						ChatMessage old = (ChatMessage) messages.firstElement();
						if (group != null)
							group.removeChildByTag(old.messageId);
						messages.removeElementAt(0);
					}

					if (group != null)
					{
						// The parent ScrollPanel is measured again at its current size, with
						// Integer.MIN_VALUE set in both specs, before the group is laid out, so
						// new children get positions.
						ScrollPanel rootWidget = (ScrollPanel) group.parent;
						rootWidget.measure(Integer.MIN_VALUE | rootWidget.width, Integer.MIN_VALUE | rootWidget.height);
						rootWidget.setBounds(rootWidget.posX, rootWidget.posY,
								rootWidget.width, rootWidget.height);
						group.invalidate();
						group.relayout();

						// Scrolls to the newest child (last in sorted mode, first otherwise) when
						// the ScrollView is in showPlay mode or nothing in the group has focus.
						if (scrollView != null && scrollView.showPlay || group.focused == null)
						{
							if (group.childCount != 0)
							{
								Widget last = Application.chatSorting ? group.children[group.childCount
										- 1] : group.children[0];

								group.bubbleEvent(null);
								group.propagateRegion(last.posX, last.posY, last.width,
										last.height);
							}
						}
					}

					// Sound 3 wins over sound 10 when a batch holds both incoming and outgoing
					// messages; an empty batch plays nothing.
					if (incoming)
					{
						MidiPlayer.playMidi(3);
					}
					else if (outgoing)
					{
						MidiPlayer.playMidi(10);
					}
					return;
				}

				case -1879214676:
				{
					if (rootPanel != null)
					{
						ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
						if (scrollView != null)
						{
							// When showPlay is already on, only the idle timer is reset; otherwise
							// idleDelay is set and showPlay is switched on.
							if (scrollView.showPlay)
							{
								scrollView.resetIdle(true);
							}
							else
							{
								scrollView.idleDelay = 0xFFFFFFFF;
								scrollView.setShowPlay(true);
								scrollView.invalidate();
							}
						}
					}
					return;
				}

				case -1748572784:
				{
					Item item;
					ScrollView scrollView;
					if ((item = findItem(((Integer) args[0]).intValue())) != null && rootPanel != null
							&& (scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952)) != null)
					{
						item.setBounceAnimation((Avatar) args[1], scrollView, this);
					}
					return;
				}

				// Integer.MIN_VALUE as the id means the current selection; the effect is applied
				// as a copy, and the item is then selected without force.
				case -1653505120:
				{
					int targetId = ((Integer) args[0]).intValue();
					if (targetId == Integer.MIN_VALUE)
					{
						targetId = this.selectedId;
					}

					Item item;
					ScrollView scrollView;
					if ((item = findItem(targetId)) != null && rootPanel != null
							&& (scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952)) != null)
					{
						Action effect = (Action) args[1];
						item.setEffect(effect == null ? null : effect.copy(), scrollView);
						selectItem(targetId, false);
					}
					return;
				}

				// Closes any open dialog through 1814000310, then continues as 1564800910 with
				// Application.instance.menu as the dialog to open.
				case -1398976953:
				{
					handleEvent(null, 1814000310, null);
					args    = new Object[]{Application.instance.menu};
					eventId = 1564800910;
					target  = null;
					continue;
				}

				case -1379891277:
				{
					// args[0] must hold at least one region, because segmentHeight reads element
					// 0. For widths 40, 40 and 20, segmentTotal becomes 100.
					segments = (ImageRegion[]) args[0];
					segmentTotal = 0;
					this.segmentHeight = segments[0].height;
					for (int i = 0; i < segments.length; i++)
					{
						segmentTotal += segments[i].width;
					}

					ScrollView scrollView;
					if (rootPanel != null && (scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952)) != null)
					{
						scrollView.layout();
						scrollView.invalidate();
					}

					if (!loaded && isReady())
					{
						loaded = true;
						Application.instance.navigator.sendClear();
					}
					return;
				}

				case -1310589482:
				{
					if (rootPanel != null)
					{
						ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
						if (scrollView != null)
						{
							scrollView.setTimer(((Integer) args[0]).intValue(), (String) args[1]);
						}
					}
					return;
				}

				// Integer.MIN_VALUE defaults the first id to Application.userId and the second to
				// selectedId. A duplicate of the given Flyer starts at the current time between
				// the two items and joins the ScrollView's cursors.
				case -1293912404:
				{
					int firstId = ((Integer) args[0]).intValue();
					int secondId = ((Integer) args[1]).intValue();

					if (firstId == Integer.MIN_VALUE)
					{
						firstId = Application.userId;
					}
					if (secondId == Integer.MIN_VALUE)
					{
						secondId = this.selectedId;
					}

					Item firstItem = findItem(firstId);
					Item secondItem = findItem(secondId);
					Flyer flyer = (Flyer) args[2];

					if (firstItem != null && secondItem != null && flyer != null && rootPanel != null)
					{
						ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
						if (scrollView != null)
						{

							Flyer copy = flyer.duplicate();

							copy.start(System.currentTimeMillis(), scrollView, firstItem, secondItem);
							scrollView.cursors.addElement(copy);
							scrollView.scheduleTick(0);
						}
					}
					return;
				}

				case -1182471417:
					RenderCanvas.addScreen(Application.instance.smileyPicker);
					return;

				// Empty text is not sent, but the field is still cleared, the flag is reset and
				// the panel closes.
				case -1137069273:
				{
					if (inputRoot != null)
					{
						WrappedText textItem = (WrappedText) inputRoot.content.findChildByTag(568451038);
						if (textItem != null)
						{
							String text;
							if ((text = textItem.text).length() != 0)
							{
								Application.instance.navigator.sendText(text);
							}
							textItem.setText("");
						}
						inputShown = false;
						Application.instance.navigator.sendFlag(false);
						inputRoot.close();
					}
					return;
				}

				// A leaving local user stays in items and is force-selected; any other user moves
				// to removedItems. The exit effect plays on the ScrollView in either case.
				case -991214928:
				{
					int targetId = ((Integer) args[0]).intValue();

					Item item = findItem(targetId);
					if (item == null)
						return;

					item.finished = true;

					if (targetId == Application.userId)
					{
						selectItem(targetId, true);
					}
					else
					{
						items.removeElement(item);
						removedItems.addElement(item);
					}

					if (rootPanel != null)
					{
						ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
						if (scrollView != null)
						{
							item.setEffect(item.exitEffect, scrollView);
							scrollView.scheduleTick(0);
							// When the selected user leaves, the view snaps to the nearest
							// remaining item; when the local user leaves, the chat view is marked
							// closing and the root's select and option commands are removed.
							if (targetId == this.selectedId && targetId != Application.userId)
							{
								scrollView.snapToNearest(true);
							}
							if (targetId == Application.userId)
							{
								ChatScreenView chatView = (ChatScreenView) rootPanel.content;
								chatView.closing = true;
								rootPanel.selectCommand = null;
								rootPanel.optionCommand = null;
							}
						}
					}

					// With a dialog open, this continues as 1969883662 so the dialog's flags
					// reflect the change.
					if (pendingDialog != null)
					{
						args    = null;
						eventId = 1969883662;
						target  = null;
						continue;
					}
					return;
				}

				case -766445408:
				{
					int targetId = ((Integer) args[0]).intValue();
					AnimatedImage animation = (AnimatedImage) args[1];

					Item item = findItem(targetId);
					if (item != null)
					{
						item.setFrameAnimation(animation);
						if (rootPanel != null)
						{
							ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
							if (scrollView != null)
							{
								scrollView.invalidate();
								scrollView.scheduleTick(0);
							}
						}
					}
					return;
				}

				// An item whose userId is already present is ignored. Cursor items skip the enter
				// effect; without a root panel, the effect is set with a null view.
				case -673082505:
				{
					Item item = (Item) args[0];
					boolean isCursor = ((Boolean) args[1]).booleanValue();

					Item existing = findItem(item.userId);
					if (existing != null)
						return;

					items.addElement(item);

					if (!isCursor)
					{
						if (rootPanel != null)
						{
							ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
							if (scrollView != null)
							{
								item.setEffect(item.enterEffect, scrollView);
								scrollView.scheduleTick(0);
							}
						}
						else
						{
							item.setEffect(item.enterEffect, null);
						}
					}

					// Every newly added item gets a navigator callback and becomes the selection,
					// unless the ScrollView is off showPlay, since selectItem passes force false.
					Application.instance.navigator.registerCallback(item.userId, this);
					selectItem(item.userId, false);
					return;
				}

				// With a ScrollView, this runs a 200 wipe whose onEnd fires 1863874525 with the
				// same id and position, and that handler sets the slot and wipes back in. Without
				// a root panel, the slot is set at once.
				case -661655254:
				{
					int targetId = ((Integer) args[0]).intValue();
					int position = ((Integer) args[1]).intValue();

					Item item = findItem(targetId);
					if (item != null)
					{
						if (rootPanel != null)
						{
							ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
							if (scrollView != null)
							{
								WipeTransition wipe = new WipeTransition(200, false);
								wipe.inner = item.pendingEffect;
								wipe.onEnd = new Command2(1863874525, new Object[]{
										new Integer(targetId),
										new Integer(position)});
								item.setEffect(wipe, scrollView);
							}
						}
						else
						{
							item.slot = position;
						}
					}
					return;
				}

				// A focused message widget whose data is an Integer selects that user with force;
				// refocusing the selected user only resets the idle timer.
				case -444282294:
				{
					Widget selected = (Widget) args[0];
					if (selected != null && selected.data instanceof Integer)
					{
						int targetId = ((Integer) selected.data).intValue();
						if (targetId != selectedId)
						{
							selectItem(targetId, true);
						}
						if (rootPanel != null)
						{
							ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
							if (scrollView != null)
							{
								scrollView.resetIdle(false);
							}
						}
					}
					return;
				}

				// Removes every message widget and empties messages, so the 25-message cap counts
				// from zero again.
				case -401363303:
				{
					Widget contentGroup = null;
					if (rootPanel != null)
					{
						contentGroup = rootPanel.content.findChildByTag(975811233);
					}
					if (contentGroup != null)
					{
						contentGroup.removeAllChildren();
						contentGroup.relayout();
					}
					messages.removeAllElements();
					return;
				}

				case -226293108:
				{
					int targetId = ((Integer) args[0]).intValue();
					boolean enabled = ((Boolean) args[1]).booleanValue();
					boolean active = ((Boolean) args[2]).booleanValue();

					Item item = findItem(targetId);
					if (item != null)
					{
						if (rootPanel != null)
						{
							ScrollView scrollView = (ScrollView) rootPanel.content
									.findChildByTag(181789952);
							if (scrollView != null)
							{
								// The fade starts only when highlighted actually changes;
								// showBadge changes just trigger a redraw.
								item.showBadge = enabled;
								if (item.highlighted != active)
								{
									item.highlighted = active;
									item.startFade();
									scrollView.scheduleTick(0);
								}
								scrollView.invalidate();
							}
							return;
						}
						item.highlighted = active;
						item.showBadge = enabled;
					}
					return;
				}

				// Select mode swaps the root's right button and select command to 1607603488,
				// which exits it; event 1187155239 puts the original commands back.
				case 107582152:
				{
					if (rootPanel != null)
					{
						ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
						if (scrollView != null)
						{
							scrollView.enterSelect();
							rootPanel.bottomBar.setLeftCommand(new Command2(420002212), "");
							rootPanel.bottomBar.setRightCommand(new Command2(1607603488), "");
							rootPanel.selectCommand = new Command2(1607603488);
						}
					}
					return;
				}

				case 234581298:
				{
					if (inputRoot != null)
					{
						WrappedText textItem = (WrappedText) inputRoot.content.findChildByTag(568451038);
						if (textItem != null)
						{
							String newText = (String) args[0];
							// setText is skipped when the returned text matches, which avoids
							// needless updates.
							if (!textItem.text.equals(newText))
							{
								textItem.setText(newText);
							}
						}
					}
					return;
				}

				case 293968051:
				{
					// Forwards to the application with args[0] replaced by the current selectedId;
					// args[1] passes through.
					Application.instance.handleEvent(null, 293968051, new Object[]{new Integer(this.selectedId), args[1]});
					return;
				}

				case 573189710:
				{
					if (inputRoot != null)
					{
						WrappedText textItem = (WrappedText) inputRoot.content.findChildByTag(568451038);
						if (textItem != null)
						{
							// The callback command carries RenderCanvas.textPlaceholder, and the
							// edited text comes back as event 234581298 with it as args[0].
							RenderCanvas.openTextBox(textItem.text, 0, 1024,
									inputFormatting, inputFormatting, this,
									new Command2(234581298, new Object[]{RenderCanvas.textPlaceholder}));
						}
					}
					return;
				}

				// Ignored unless selectable and the id names a known item. With a ScrollView, the
				// idle timer and view are reset; with no root panel, only selectedId changes.
				case 598114841:
				{
					if (!selectable)
						return;

					int targetId = ((Integer) args[0]).intValue();
					if (findItem(targetId) == null)
						return;

					if (rootPanel != null)
					{
						ScrollView scrollView = (ScrollView) rootPanel.content
								.findChildByTag(181789952);
						if (scrollView != null)
						{
							selectedId = targetId;
							scrollView.resetIdle(false);
							scrollView.resetView();
							return;
						}
					}
					else
					{
						selectedId = targetId;
					}
					return;
				}

				// Run by selectItem, where args[1] acts as a force flag. With a ScrollView, the
				// selection changes only when showPlay is on or force is true, so selectItem(id,
				// false) while showPlay is off changes nothing.
				case 843683890:
				{
					if (!selectable)
						return;

					int targetId = ((Integer) args[0]).intValue();
					boolean force = ((Boolean) args[1]).booleanValue();
					if (findItem(targetId) == null)
						return;

					if (rootPanel != null)
					{
						ScrollView scrollView = (ScrollView) rootPanel.content
								.findChildByTag(181789952);
						if (scrollView != null && (scrollView.showPlay || force))
						{
							selectedId = targetId;
							scrollView.resetView();
							return;
						}
					}
					else
					{
						selectedId = targetId;
					}
					return;
				}

				case 1085928333:
				{
					if (inputRoot != null)
					{
						// With args[0] true and a selected item labelled X, text "hi" becomes "X,
						// hi"; a text already starting with "X, " is left as is.
						boolean addName = ((Boolean) args[0]).booleanValue();
						WrappedText textItem = (WrappedText) inputRoot.content.findChildByTag(568451038);
						Item selected;
						if (addName && (selected = findItem(selectedId)) != null && !textItem.text.startsWith(new StringBuffer().append(selected.label).append(", ").toString()))
						{
							textItem.setText(new StringBuffer().append(selected.label).append(", ").append(textItem.text).toString());
						}
						if (textItem != null && textItem.parent instanceof Widget)
						{
							((Widget) textItem.parent).activate();
						}
						// The input screen is pushed over the chat, and the navigator is told
						// through sendFlag(true) until a close handler sends false.
						inputShown = true;
						RenderCanvas.addScreen(inputRoot);
						Application.instance.navigator.sendFlag(true);
					}
					return;
				}

				// args[1] drives item.iconCentered and a redraw; without a root panel, only the
				// field is set.
				case 1169358405:
				{
					int peerId = ((Integer) args[0]).intValue();
					boolean isTyping = ((Boolean) args[1]).booleanValue();

					Item item = findItem(peerId);
					if (item != null)
					{
						if (rootPanel != null)
						{
							ScrollView scrollView = (ScrollView) rootPanel.content
									.findChildByTag(181789952);
							if (scrollView != null)
							{
								item.iconCentered = isTyping;
								scrollView.invalidate();
							}
							return;
						}
						item.iconCentered = isTyping;
					}
					return;
				}

				case 1187155239:
				{
					// Closing the dialog runs at once on the render thread and is posted
					// otherwise; the bottom bar then gets the commands that show() installed.
					if (pendingDialog != null)
					{
						if (Thread.currentThread() == RenderCanvas.renderThread)
						{
							handleEvent(null, 1814000310, null);
						}
						else
						{
							RenderCanvas.postEvent(this, 1814000310, null);
						}
					}
					if (rootPanel != null)
					{
						rootPanel.bottomBar.setLeftCommand(leftCommand, leftCommand == null ? "" : leftCommand.label);
						rootPanel.bottomBar.setRightCommand(rightCommand, rightCommand == null ? "" : rightCommand.label);
						rootPanel.selectCommand = titleCommand;
					}
					return;
				}

				case 1246129647:
				{
					int targetId = ((Integer) args[0]).intValue();
					ImageRegion image = (ImageRegion) args[1];
					// The caller's args array loses its reference to the image once it is read.
					args[1] = null;

					Item item = findItem(targetId);
					if (item != null)
					{
						item.icon = image;
						if (rootPanel != null)
						{
							Widget scrollView = rootPanel.content.findChildByTag(181789952);
							if (scrollView != null)
							{
								scrollView.invalidate();
								scrollView.scheduleTick(0);
							}
						}
					}
					// An arriving icon may be the last one isReady() waits for, so this can be the
					// point where sendClear() fires.
					if (!loaded && isReady())
					{
						loaded = true;
						Application.instance.navigator.sendClear();
					}
					return;
				}

				case 1553429423:
				{
					if (inputRoot != null)
					{
						WrappedText textItem = (WrappedText) inputRoot.content.findChildByTag(568451038);
						if (textItem != null)
						{
							// Appends a smiley token: argument 7 adds "::Smile_7::" to the end of
							// the current text.
							textItem.setText(textItem.text
									+ "::Smile_" + ((Integer) args[0]).intValue() + "::");
						}
						inputRoot.content.invalidate();
					}
					return;
				}

				// Before the dialog is shown, the current selection and showPlay are saved, the
				// idle timer is reset, and the flags are filled in through 1969883662.
				case 1564800910:
				{
					if (rootPanel != null)
					{
						SettingsMenu settingsDialog = (SettingsMenu) args[0];
						settingsDialog.listener = this;
						pendingDialog = settingsDialog;
						savedSelection = selectedId;

						ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
						if (scrollView != null)
						{
							savedAutoScroll = scrollView.showPlay;
							scrollView.resetIdle(true);
						}

						handleEvent(null, 1969883662, null);
						rootPanel.showDialog(settingsDialog.createView(), settingsDialog.commandMenu);
					}
					return;
				}

				// Closes the dialog view without calling dismiss() on it, unlike 1814000310; both
				// restore showPlay from savedAutoScroll.
				case 1565295722:
				{
					if (rootPanel != null)
					{
						rootPanel.showDialog(null, null);
					}
					pendingDialog = null;
					savedSelection = -1;

					ScrollView scrollView;
					if (rootPanel != null && (scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952)) != null)
					{
						scrollView.setShowPlay(savedAutoScroll);
					}
					return;
				}

				case 1607603488:
				{
					if (rootPanel != null)
					{
						ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
						if (scrollView != null)
						{
							scrollView.exitSelect();
						}
					}
					return;
				}

				case 1814000310:
				{
					if (pendingDialog != null)
					{
						pendingDialog.dismiss();
					}
					if (rootPanel != null)
					{
						rootPanel.showDialog(null, null);
					}
					pendingDialog = null;
					savedSelection = -1;

					ScrollView scrollView;
					if (rootPanel != null && (scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952)) != null)
					{
						scrollView.setShowPlay(savedAutoScroll);
					}
					return;
				}

				// Second half of the move started by -661655254: the slot is set, then a 250 wipe
				// plays back in. If the moved item is selected, it is reselected with force.
				case 1863874525:
				{
					int targetId = ((Integer) args[0]).intValue();
					int position = ((Integer) args[1]).intValue();

					Item item = findItem(targetId);
					if (item != null)
					{
						item.slot = position;

						if (rootPanel != null)
						{
							ScrollView scrollView = (ScrollView) rootPanel.content
									.findChildByTag(181789952);
							if (scrollView != null)
							{
								WipeTransition wipe = new WipeTransition(250, true);
								wipe.inner = item.pendingEffect;
								item.setEffect(wipe, scrollView);
								scrollView.invalidate();
							}
						}
					}

					if (targetId == selectedId)
						selectItem(targetId, true);
					return;
				}

				case 1969883662:
				{
					Item selectedItem;
					int bits;
					// Exactly one of 0x01 (local user) or 0x02 (other) and one of 0x08
					// (highlighted) or 0x40 is set. For example, the local user with a badge and
					// no highlight gives 0x01|0x04|0x40 = 0x45; a changed selection or a missing
					// item gives -1.
					if (selectedId == savedSelection && (selectedItem = findItem(selectedId)) != null)
					{
						bits = 0;
						if (selectedId == Application.userId)
						{
							bits |= 0x01;
						}
						else
						{
							bits |= 0x02;
						}
						if (selectedItem.showBadge)
						{
							bits |= 0x04;
						}
						if (selectedItem.highlighted)
						{
							bits |= 0x08;
						}
						else
						{
							bits |= 0x40;
						}
					}
					else
					{
						bits = -1;
					}

					if (pendingDialog != null)
					{
						if (rootPanel != null)
						{
							ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
							if (scrollView != null)
							{
								pendingDialog.setChecked("__autocam", savedAutoScroll);
							}

							// True only when no menu item is visible; this picks readIcon over
							// unreadIcon for the "__new_msg" entry.
							boolean allRead = true;
							for (int i = 0; i < Application.instance.menu.items.size(); i++)
							{
								MenuItem menuItem = (MenuItem) Application.instance.menu.items.elementAt(i);
								if (menuItem.visible)
								{
									allRead = false;
									break;
								}
							}
							pendingDialog.setIcon("__new_msg", allRead ? Application.instance.readIcon : Application.instance.unreadIcon);
						}
						pendingDialog.setFlags(bits);
					}
					return;
				}

				case 1982491454:
				{
					ChatScreenView chatView;
					if (rootPanel != null && (chatView = (ChatScreenView) rootPanel.content.findChildByTag(718406646)) != null)
					{
						chatView.open();
					}
					return;
				}

				case 1995878508:
				{
					// Replaces the item list from args[0]. An old item with the same userId and a
					// loaded icon takes the new item's place, keeping its image; any other new
					// item gets a navigator callback.
					Vector oldItems = this.items;
					this.items = (Vector) args[0];

					for (int i = 0; i < items.size(); i++)
					{
						Item newItem = (Item) items.elementAt(i);

						boolean carriedForward = false;
						for (int j = 0; j < oldItems.size(); j++)
						{
							Item oldItem = (Item) oldItems.elementAt(j);
							if (newItem.userId != oldItem.userId)
								continue;
							if (oldItem.icon != null)
							{
								items.setElementAt(oldItem, i);
								carriedForward = true;
							}
							break;
						}

						if (!carriedForward)
						{
							Application.instance.navigator.registerCallback(newItem.userId, this);
						}
					}

					for (int i = 0; i < oldItems.size(); i++)
					{
						Item oldItem = (Item) oldItems.elementAt(i);

						boolean foundInNew = false;
						for (int j = 0; j < items.size(); j++)
						{
							Item newItem = (Item) items.elementAt(j);
							if (newItem.userId == oldItem.userId)
							{
								foundInNew = true;
								break;
							}
						}

						// Old items missing from the new list are only marked finished; they are
						// not moved to removedItems.
						if (!foundInNew)
						{
							oldItem.finished = true;
						}
					}

					// If the selection vanished, the fallback order is the local user, then the
					// first item, then -1 when the list is empty; the first two use force.
					if (findItem(selectedId) == null)
					{
						Item current = findItem(Application.userId);
						if (current != null)
						{
							selectItem(current.userId, true);
						}
						else if (!items.isEmpty())
						{
							selectItem(((Item) items.elementAt(0)).userId, true);
						}
						else
						{
							selectedId = -1;
						}
					}

					if (!loaded && isReady())
					{
						loaded = true;
						Application.instance.navigator.sendClear();
					}

					if (rootPanel != null)
					{
						ScrollView scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952);
						if (scrollView != null)
						{
							// snapPending plus a tick lets the ScrollView reposition for the new
							// item set.
							scrollView.snapPending = true;
							scrollView.scheduleTick(0);
							scrollView.invalidate();
						}
					}
					return;
				}

				case 2066460493:
				{
					ImageRef image = (ImageRef) args[0];
					if (image != null && rootPanel != null)
					{
						((ChatScreenView) rootPanel.content).setFade(image);
					}
					return;
				}

				// Only a non-null overlay is applied, and it is applied as a copy.
				case 2098303389:
				{
					Effect overlay;
					ScrollView scrollView;
					if ((overlay = (Effect) args[0]) != null && rootPanel != null
							&& (scrollView = (ScrollView) rootPanel.content.findChildByTag(181789952)) != null)
					{
						scrollView.setOverlay(overlay == null ? null : overlay.copy());
					}
					return;
				}

				// Ids not handled here go to the application with the original target and args.
				default:
					Application.instance.handleEvent(target, eventId, args);
					return;
			}
		}

	}

	/**
	 * Adds "chat_user" with the selected id only when a selection exists; otherwise sel is
	 * returned untouched.
	 */
	public final TypedValue processOutgoing(TypedValue sel)
	{
		if (this.selectedId != -1)
		{
			sel.put("chat_user", TypedValue.ofInt(this.selectedId));
		}
		return sel;
	}

	/**
	 * On the render thread the selection runs at once; from any other thread it is posted as event
	 * 843683890, where broadcast serves as the force flag.
	 */
	public final void selectItem(int id, boolean broadcast)
	{
		if (Thread.currentThread() == RenderCanvas.renderThread)
		{
			handleEvent(null, 843683890,
					new Object[]{new Integer(id), new Boolean(broadcast)});
		}
		else
		{
			RenderCanvas.postEvent(this, 843683890,
					new Object[]{new Integer(id), new Boolean(broadcast)});
		}
	}
}

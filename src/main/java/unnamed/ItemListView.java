/*
 * Builds a full-screen list of ListItem rows inside a ViewContainer and routes every integer event
 * it receives through handleEvent. The tree can hold a caption row, a tab strip from extraItems, a
 * logo bar and a two-button bottom bar. Callers fill items and the public fields, then call
 * show(), which rebuilds the tree and adds it to RenderCanvas. Rows are found again by tag (each
 * item's id), so check, text and choice edits patch the live widgets in place and then re-run
 * refreshEnabledStates. processIncoming and processOutgoing copy the cursor position and each
 * keyed item's value into a TypedValue, and event ids not handled here go to Application.instance.
 */
package unnamed;

import com.belvivik.app.Application;

import java.util.Vector;

public class ItemListView extends AppScreen implements EventHandler {
	/**
	 * Recreated by each buildLayout call and null until the first show(); every handler checks it
	 * before touching widgets.
	 */
	ViewContainer root;
	private SettingsMenu settingsMenu;
	/**
	 * ListItem rows in display order; an index here is the argument of the per-row 836123692
	 * command and the value compared with cursorPos while building.
	 */
	private Vector items;
	public Command2 defaultCommand, leftCommand, rightCommand, selectCommand, backCommand, activeCommand;
	public Skin logoSkin;
	public String caption;
	public boolean dark;
	/**
	 * cursorPos survives rebuilds: the row at that index, if clickable, gets bubbleAction during
	 * buildLayout. selectedIndex marks the one extraItems entry built without a command.
	 */
	public int cursorPos, selectedIndex;
	/**
	 * Each element is an Object[] whose slot 0 is the tab text and slot 1 its Command2.
	 */
	public Vector extraItems;

	public ItemListView(int id) {
		super(id);
		items = new Vector();
		extraItems = new Vector();
	}

	/**
	 * Rebuilds the whole widget tree from the current fields, so changes to items, commands or
	 * caption appear only after the next show().
	 */
	void buildLayout() {
		root = new ViewContainer();
		root.border = Skin.solid(dark ? 0xFFFFFF : 0x878787);
		root.preferredWidth = 0xFFFFFF;
		root.preferredHeight = 0xFFFFFF;
		root.listener = this;
		// handleEvent turns -440352227 into defaultCommand; this class has no case for
		// -1417360978, so that command and its argument 1 go on to Application.instance.
		root.selectCommand = new Command2(-440352227, null);
		root.optionCommand = new Command2(-1417360978, new Object[] { new Integer(1) });

		if (leftCommand != null)
			root.nextCommand = leftCommand;

		if (rightCommand != null)
			root.prevCommand = rightCommand;

		ButtonBar bar = new ButtonBar(dark);

		// The bar gets local ids, not the commands themselves; handleEvent maps -1542579250 to
		// selectCommand and 167318617 to backCommand at press time, so later changes to those
		// fields take effect without a rebuild, though the labels stay as built.
		if (selectCommand != null)
			bar.setLeftCommand(new Command2(-1542579250), selectCommand.label);

		if (backCommand != null)
			bar.setRightCommand(new Command2(167318617), backCommand.label);

		bar.listener = this;
		root.bottomBar = bar;
		WidgetGroup outer;
		(outer = new WidgetGroup(true)).widthSpec = 0xFFFFFF;
		outer.heightSpec = 0xFFFFFF;
		root.setContent(outer);
		Widget column;
		(column = new WidgetGroup(true)).widthSpec = 0xFFFFFF;
		column.heightSpec = 0x7FFFFF;

		if (!dark)
			column.background = Skin.solid(0x535353);

		// The caption row sets the star button, the caption text and the tick button side by side;
		// each button fires leftCommand or rightCommand directly, and pinnedIndex points at the
		// caption text.
		if (caption != null) {
			WidgetGroup captionRow;
			(captionRow = new WidgetGroup(false)).widthSpec = 0xFFFFFF;
			captionRow.uniformHeight = true;
			captionRow.background = SkinFactory.getMenuSkin(dark);

			if (leftCommand != null) {
				Widget leftButton = new Widget();
				ImageRegion icon = SkinFactory.getStarSprite(dark);
				leftButton.background = Skin.ofImage(icon, false);
				leftButton.widthSpec = icon.width * 3;
				leftButton.heightSpec = icon.height;
				leftButton.focusable = true;
				leftButton.listener = this;
				leftButton.command = leftCommand;
				captionRow.addChild(leftButton);
			}

			WrappedText captionText;
			(captionText = new WrappedText(caption)).widthSpec = 0xFFFFFF;
			SkinFactory.applyPlainTheme(captionText, dark);
			captionText.font = SkinFactory.getSmallFont().withBold();
			captionRow.addChild(captionText);
			captionRow.pinnedIndex = captionRow.childCount - 1;

			if (rightCommand != null) {
				Widget rightButton = new Widget();
				ImageRegion tick = SkinFactory.getTickSprite(dark);
				rightButton.background = Skin.ofImage(tick, false);
				rightButton.widthSpec = tick.width * 3;
				rightButton.heightSpec = tick.height;
				rightButton.focusable = true;
				rightButton.listener = this;
				rightButton.command = rightCommand;
				captionRow.addChild(rightButton);
			}

			column.addChild(captionRow);
		}

		// Tabs: the last entry gets the footer skin and the rest the header skin; only the entry
		// at selectedIndex has no command and is given bubbleAction.
		if (!extraItems.isEmpty()) {
			ScrollPanel scroll;
			(scroll = new ScrollPanel(true, false)).clickable = false;
			scroll.widthSpec = 0xFFFFFF;
			scroll.heightSpec = 0x7FFFFF;
			scroll.scrollBarsVisible = false;
			scroll.centerHorizontal = true;
			scroll.background = SkinFactory.getHighlightSkin(dark);
			WidgetGroup listRow;
			(listRow = new WidgetGroup(false)).clickable = false;
			listRow.navigable = false;

			for (int index = 0; index < extraItems.size(); index++) {
				Object[] extra = (Object[]) extraItems.elementAt(index);
				WrappedText textItem;
				SkinFactory.applyTabTheme(textItem = new WrappedText((String) extra[0]), dark);
				textItem.background = index == extraItems.size() - 1 ? SkinFactory.getFooterSkin(dark)
						: SkinFactory.getHeaderSkin(dark);
				textItem.font = SkinFactory.getSmallFont().withBold();
				textItem.focusable = true;
				listRow.addChild(textItem);

				if (index != selectedIndex) {
					textItem.focusable = true;
					textItem.command = (Command2) extra[1];
					textItem.listener = this;
				} else {
					textItem.bubbleAction(textItem);
					textItem.clickable = true;
				}
			}

			scroll.addChild(listRow);
			column.addChild(scroll);
		} else if (leftCommand != null || rightCommand != null) {
			root.swipeEnabled = true;
		}

		// A column with no caption and no tabs is left out of the tree.
		if (column.childCount != 0)
			outer.addChild(column);

		Widget body;
		(body = new ScrollPanel(false, true)).background = root.border;
		body.clickable = true;
		body.widthSpec = 0xFFFFFF;
		body.heightSpec = 0xFFFFFF;
		// Set before addChild, so pinnedIndex is the index the body is about to take.
		outer.pinnedIndex = outer.childCount;
		outer.addChild(body);
		body.bubbleAction(body);
		body.buffered = true;
		WidgetGroup itemsGroup;
		(itemsGroup = new WidgetGroup(true)).tag = 303506421;
		itemsGroup.clickable = true;
		itemsGroup.widthSpec = 0xFFFFFF;
		itemsGroup.heightSpec = 0x7FFFFF;
		itemsGroup.gap = SkinFactory.getDefaultGap();
		itemsGroup.listener = this;
		itemsGroup.focusEvent = new Command2(-456076061);
		body.addChild(itemsGroup);
		itemsGroup.bubbleAction(itemsGroup);

		// Tag 579242536 lets event 1697301044 swap the logo skin on the live widget; the bar is as
		// tall as the skin's top plus bottom minimum.
		if (logoSkin != null) {
			WidgetGroup logoWrap;
			(logoWrap = new WidgetGroup(true)).widthSpec = 0xFFFFFF;

			if (!dark)
				logoWrap.background = Skin.solid(0x535353);

			Widget logoBar;
			(logoBar = new Widget()).tag = 579242536;
			logoBar.background = logoSkin;
			logoBar.widthSpec = 0xFFFFFF;
			logoBar.heightSpec = logoSkin.minTop + logoSkin.minBottom;
			logoWrap.addChild(logoBar);
			itemsGroup.addChild(logoWrap);
		}

		// Every row except separators is at least two bold small-font lines plus 8 tall; with a
		// lineHeight of 14 that is (14 << 1) + 8 = 36.
		int minRowHeight = (SkinFactory.getSmallFont().withBold().lineHeight << 1) + 8;
		boolean alternate = false;
		int anyFocusable = 0;
		for (int index = 0; index < items.size(); index++) {
			ListItem current = (ListItem) items.elementAt(index);
			// alternate flips per item and is flipped back after a separator, so striping skips
			// separators: for text, separator, text the rows get true, then the separator, then
			// false.
			alternate = !alternate;
			Widget built;
			// kind picks the widget: 0 text tile, 1 check row, 2 non-focusable label, 3 text
			// entry, 4 choice, 5 action, 6 separator of height 1; any other kind adds nothing.
			switch (current.kind) {
			case 0:
				WrappedText primaryText;
				(primaryText = new WrappedText()).setText(current.label);
				primaryText.font = current.labelBold ? SkinFactory.getSmallFont().withBold()
						: SkinFactory.getSmallFont();
				SkinFactory.applyFrameTheme(primaryText, dark);
				WrappedText secondaryText = null;
				if (current.secondaryLabel != null) {
					(secondaryText = new WrappedText()).setText(current.secondaryLabel);
					secondaryText.font = current.secondaryBold ? SkinFactory.getSmallFont().withBold() : SkinFactory
							.getSmallFont();
					SkinFactory.applyFrameTheme(secondaryText, dark);
				}
				Widget tile;
				(tile = CommandBar.createThreePart(current.icon, primaryText, secondaryText)).background = SkinFactory
						.getWindowSkin(dark, alternate);
				tile.focusable = current.selectable;
				tile.clickable = current.selectable;
				tile.listener = this;
				// Takes the item's enabled flag as built; refreshEnabledStates calls setFocused
				// again when the recomputed value differs.
				tile.setFocused(current.enabled);
				tile.tag = current.id;
				built = tile;
				break;
			case 1:
				built = current.buildCheckRow(this, alternate);
				break;
			case 2:
				WrappedText labelText;
				(labelText = new WrappedText()).setText(current.label);
				labelText.widthSpec = 0xFFFFFF;
				labelText.heightSpec = 0x7FFFFF;
				labelText.font = SkinFactory.getSmallFont();
				labelText.ellipsize = false;
				SkinFactory.applyFrameTheme(labelText, dark);
				labelText.imageSource = container;
				Widget tileItem;
				(tileItem = CommandBar.createTwoPart(current.icon, labelText)).background = SkinFactory.getWindowSkin(
						dark, alternate);
				tileItem.focusable = false;
				tileItem.setFocused(true);
				tileItem.tag = current.id;
				built = tileItem;
				break;
			case 3:
				built = current.buildTextEntryRow(this, alternate);
				break;
			case 4:
				built = current.buildChoiceRow(this, alternate);
				break;
			case 5:
				built = current.buildActionRow(this, alternate);
				break;
			case 6:
				Widget separator;
				(separator = new CommandBar(6)).widthSpec = 0xFFFFFF;
				separator.heightSpec = 1;
				built = separator;
				break;
			default:
				built = null;
			}
			if (built != null) {

				if (current.kind == 6)
					alternate = !alternate;
				else
					built.minHeight = minRowHeight;

				// A focusable row without its own onChange gets a command carrying its index,
				// which handleEvent turns into cursorPos before running activeCommand or
				// selectCommand.
				if (built.focusable) {
					anyFocusable = 1;

					if (current.onChange == null)
						built.command = new Command2(836123692, new Object[] { new Integer(index) });
					else
						built.command = current.onChange;

					built.listener = this;
				}

				// in the light theme the last row gets its own bottom border colors
				if (!this.dark && index == items.size() - 1 && built.background != null) {
					// The state skins are copied into a new array and wrapped in a new multi-state
					// skin; only slot 0 of that new skin becomes a solid skin of the same color
					// with border colors, and the min insets are carried over so the row keeps its
					// size.
					Skin[] parts = new Skin[((Skin[]) built.background.content).length];
					System.arraycopy(built.background.content, 0, parts, 0, parts.length);
					Skin mid, tail;
					(tail = Skin.solid(((Skin[]) (mid = Skin.multiState((int[][]) built.background.secondary, parts)).content)[0].color))
							.topColor = 0x9F9F9F;
					tail.bottomColor = 0x9F9F9F;
					tail.bottomInnerColor = 0x767676;
					((Skin[]) mid.content)[0] = tail;
					mid.minLeft = built.background.minLeft;
					mid.minRight = built.background.minRight;
					mid.minTop = built.background.minTop;
					mid.minBottom = built.background.minBottom;
					built.background = mid;
				}

				itemsGroup.addChild(built);

				// Gives focus back to the remembered row after a rebuild; cursorPos is compared
				// with the items index here.
				if (index == cursorPos && built.clickable) {
					built.bubbleAction(built);
				}
			}
		}

		// The fallback sticks: once set, activeCommand keeps this value on later rebuilds even if
		// selectCommand changes.
		if (activeCommand == null)
			activeCommand = selectCommand;

		// With no focusable row the whole group becomes focusable, so the screen still has
		// something to activate.
		if (anyFocusable == 0 && activeCommand != null) {
			itemsGroup.focusable = true;
			itemsGroup.command = activeCommand;
			itemsGroup.listener = this;
		}

		// Runs after all rows exist, so any item whose dependency result differs from its stored
		// flag gets its new row updated.
		refreshEnabledStates();
	}

	/**
	 * Each call drops the old tree and builds a new one from the current fields before adding it.
	 */
	public final void show() {
		buildLayout();

		if (root == null)
			return;

		RenderCanvas.addScreen(root);
	}

	public final void close() {

		if (root == null)
			return;

		root.close();
	}

	public final boolean isActive() {
		return true;
	}

	public final void addItem(ListItem item) {
		items.addElement(item);
	}

	/**
	 * Kind 2 item: always enabled, no dependencies, drawn as a label tile that never takes focus.
	 */
	public static ListItem newLabelItem(String key, ImageRegion icon, String label) {
		ListItem item;
		(item = new ListItem(2, key, icon, true, null)).label = label;
		return item;
	}

	/**
	 * Kind 0 item; selectable decides whether its tile takes focus and clicks, and a non-null
	 * onChange replaces the index command the tile would otherwise get.
	 */
	public static ListItem newTextItem(String key, ImageRegion icon, boolean enabled, String[] dependsOn,
			String label, String secondaryLabel, boolean labelBold, boolean secondaryBold, boolean selectable,
			Command2 onChange) {
		ListItem item;
		(item = new ListItem(0, key, icon, enabled, dependsOn)).label = label;
		item.secondaryLabel = secondaryLabel;
		item.labelBold = labelBold;
		item.secondaryBold = secondaryBold;
		item.selectable = selectable;
		item.onChange = onChange;
		return item;
	}

	/**
	 * Kind 5 item with both labels bold; leftCommand and rightCommand are handed to the action
	 * row.
	 */
	public static ListItem newActionItem(String key, ImageRegion icon, boolean enabled, String[] dependsOn,
			String label, String secondaryLabel, Command2 leftCommand, Command2 rightCommand) {
		ListItem item;
		(item = new ListItem(5, key, icon, enabled, dependsOn)).label = label;
		item.labelBold = true;
		item.secondaryLabel = secondaryLabel;
		item.secondaryBold = true;
		item.leftCommand = leftCommand;
		item.rightCommand = rightCommand;
		return item;
	}

	public static ListItem newTextEntryItem(String key, boolean enabled, String[] dependsOn, String label,
			String secondaryLabel, String value, int lineCount, boolean secondaryBold, int inputType, int maxLength,
			boolean formatting, boolean smileys) {
		ListItem item;
		(item = new ListItem(3, key, null, enabled, dependsOn)).label = label;
		item.secondaryLabel = secondaryLabel;
		item.value = value;
		item.lineCount = lineCount;
		item.secondaryBold = secondaryBold;
		// Both bold flags take secondaryBold; labelBold is not a separate parameter here.
		item.labelBold = secondaryBold;
		item.inputType = inputType;
		item.maxLength = maxLength;
		// Bit 1 is formatting and bit 2 is smileys; handleEvent reads them back when opening text
		// input.
		item.flags = (formatting ? 1 : 0) | (smileys ? 2 : 0);
		item.onChange = new Command2(1049442542, new Object[] { item });
		item.onChange.label = "выбор";
		return item;
	}

	public static ListItem newCheckItem(String key, boolean enabled, String[] dependsOn, String label,
			String secondaryLabel, boolean labelBold, boolean secondaryBold, boolean checked) {
		ListItem item;
		(item = new ListItem(1, key, null, enabled, dependsOn)).label = label;
		item.secondaryLabel = secondaryLabel;
		item.labelBold = labelBold;
		item.secondaryBold = secondaryBold;
		item.checked = checked;
		item.selectable = true;
		// Pressing the row sends 1971614551 with this item, and handleEvent toggles checked.
		item.onChange = new Command2(1971614551, new Object[] { item });
		item.onChange.label = "выбор";
		return item;
	}

	public static ListItem newChoiceItem(String key, boolean enabled, String[] dependsOn, String label,
			String[] options, int selectedOption) {
		ListItem item;
		(item = new ListItem(4, key, null, enabled, dependsOn)).label = label;
		item.options = options;
		item.selectedOption = selectedOption;
		// Opens the choice dialog through case -2046029368; selectedOption must index into
		// options, since buildChoiceRow reads options[selectedOption].
		item.onChange = new Command2(-2046029368, new Object[] { item });
		item.onChange.label = "выбор";
		return item;
	}

	public static ListItem newSeparatorItem() {
		// Kind 6 with a null key, so processOutgoing never writes it and no dependsOn entry can
		// match it.
		return new ListItem(6, null, null, false, null);
	}

	/**
	 * cursorPos counts only CommandBar children, so the logo bar and other non-row children do
	 * not shift it.
	 */
	private void updateCursorPos() {
		// Leaves cursorPos unchanged when there is no tree, no items group or no focused child, or
		// when the focused child is not a CommandBar.
		WidgetGroup group;
		if (root == null || (group = (WidgetGroup) root.content.findChildByTag(303506421)) == null
				|| group.focused == null)
			return;

		int index = 0;
		for (int i = 0; i < group.childCount; i++) {
			if (group.children[i] instanceof CommandBar) {
				if (group.children[i] == group.focused) {
					cursorPos = index;
					return;
				}
				index++;
			}
		}
	}

	public void handleEvent(Object sender, int eventId, Object[] args) {
		switch (eventId) {
		case -1675388953:
			// unwraps a command passed as the first argument
			handleEvent(sender, ((Command2) args[0]).id, ((Command2) args[0]).data == null ? null
					: (Object[]) ((Command2) args[0]).data);
			return;
		case -1542579250:
		// Both bottom-bar keys land here; cursorPos is refreshed first so the command's handler
		// sees the focused row.
		case 167318617: {
			Command2 command;
			if ((command = eventId == -1542579250 ? selectCommand : backCommand) != null) {
				updateCursorPos();
				handleEvent(sender, command.id, command.getArgs());
			}
			return;
		}
		// On focus change the left button shows the focused row's command, falling back to
		// selectCommand when there is none or when it is only the generic 836123692 index command;
		// setLeftCommand is skipped if the bar already holds that command.
		case -456076061:
			updateCursorPos();
			if (root != null) {
				Command2 command = null;
				Widget target;
				if ((target = (Widget) args[0]) == null)
					command = selectCommand;
				else if (target instanceof CommandBar)
					command = ((CommandBar) target).command;

				if (command == null || command.id == 836123692)
					command = selectCommand;

				if (root.bottomBar.leftCommand != command) {
					if (command == null)
						root.bottomBar.setLeftCommand(null, null);
					else
						root.bottomBar.setLeftCommand(command, command.label);
				}
			}
			return;
		// Cancel from the choice dialog: restores defaultCommand as the container's select command
		// and closes the dialog.
		case -507350090:
			if (root != null) {
				root.selectCommand = defaultCommand;
				root.showDialog(null, null);
			}
			return;
		case -440352227:
			if (defaultCommand != null)
				handleEvent(sender, defaultCommand.id, defaultCommand.getArgs());
			return;
		// args[0] is the SettingsMenu; it reports back here and is kept in settingsMenu so
		// 1814000310 can dismiss it.
		case 1564800910:
			if (root != null) {
				SettingsMenu menu;
				(menu = (SettingsMenu) args[0]).listener = this;
				settingsMenu = menu;
				root.showDialog(menu.createView(), menu.commandMenu);
			}
			return;
		// Closes the dialog and forgets the menu without calling dismiss, unlike 1814000310.
		case 1565295722:
			if (root != null)
				root.showDialog(null, null);
			settingsMenu = null;
			return;
		// The flag bits come from newTextEntryItem; the reply command 234581298 carries the item
		// so the answer is written back to it.
		case 1049442542: {
			ListItem item = (ListItem) args[0];
			RenderCanvas.openTextBox(item.value, item.inputType, item.maxLength, (item.flags & 1) != 0,
					(item.flags & 2) != 0, this, new Command2(234581298, new Object[] { item, RenderCanvas.textPlaceholder }));
			return;
		}
		// Puts the screen's own select and back labels back on the bottom bar, with empty labels
		// for missing commands.
		case 1187155239:
			if (root != null) {
				root.bottomBar.setLeftCommand(selectCommand, selectCommand == null ? "" : selectCommand.label);
				root.bottomBar.setRightCommand(backCommand, backCommand == null ? "" : backCommand.label);
			}
			return;
		case 1814000310:
			if (settingsMenu != null)
				settingsMenu.dismiss();
			if (root != null)
				root.showDialog(null, null);
			settingsMenu = null;
			return;
		case 1971614551: {
			ListItem item = (ListItem) args[0];
			item.checked = !item.checked;
			Widget row;
			Widget box;
			// Tag 1 is the arrow widget added by buildCheckRow; a row with no icon is left as is.
			if (root != null && (row = (CommandBar) root.content.findChildByTag(item.id)) != null
					&& (box = row.findChildByTag(1)) != null) {
				box.background = Skin.ofImage(SkinFactory.getArrowSprite(item.checked), false);
				box.invalidate();
			}
			refreshEnabledStates();
			return;
		}
		// Also kept in logoSkin, so later rebuilds show the new logo.
		case 1697301044:
			logoSkin = (Skin) args[0];
			Widget tagged;
			if (root != null && (tagged = root.content.findChildByTag(579242536)) != null) {
				tagged.background = logoSkin;
				tagged.relayout();
			}
			return;
		// args[1] is taken as the entered text; it is stored even when the row is not found, and
		// dependants are re-evaluated since an empty value disables them.
		case 234581298: {
			ListItem item = (ListItem) args[0];
			String text = (String) args[1];
			item.value = text;
			Widget row;
			WrappedText valueText;
			// Tag 4 is the value text made by buildTextEntryRow.
			if (root != null && (row = (CommandBar) root.content.findChildByTag(item.id)) != null
					&& (valueText = (WrappedText) row.findChildByTag(4)) != null)
				valueText.setText(text);
			refreshEnabledStates();
			return;
		}
		// The panel and its bar are built on the first open and cached on the item, so later opens
		// reuse them and the option given bubbleAction is set only at that first build.
		case -2046029368: {
			ListItem item = (ListItem) args[0];
			if (root != null) {
				if (item.choicePanel == null) {
					item.choicePanel = new ScrollPanel(false, true);
					item.choicePanel.widthSpec = 0xFFFFFF;
					item.choicePanel.heightSpec = 0x7FFFFF;
					item.choicePanel.gravity = 36;
					item.choicePanel.background = SkinFactory.getInputSkin();
					Widget optionGroup;
					(optionGroup = new WidgetGroup(true)).widthSpec = 0xFFFFFF;
					optionGroup.heightSpec = 0x7FFFFF;
					optionGroup.clickable = true;
					item.choicePanel.addChild(optionGroup);
					for (int i = 0; i < item.options.length; i++) {
						WrappedText option;
						(option = new WrappedText()).setText(item.options[i]);
						option.widthSpec = 0xFFFFFF;
						option.heightSpec = 0x7FFFFF;
						option.clickable = true;
						option.focusable = true;
						option.background = SkinFactory.getProgressSkin();
						option.textColor = SkinFactory.getOptionTextColor();
						option.listener = this;
						option.command = new Command2(-2061635748, new Object[] { item, new Integer(i) });
						optionGroup.addChild(option);
						if (i == item.selectedOption)
							option.bubbleAction(option);
					}
					item.choiceBar = new ButtonBar(dark);
					item.choiceBar.setLeftCommand(new Command2(420002212), "выбор");
					item.choiceBar.setRightCommand(new Command2(-507350090), "отмена");
				}
				root.selectCommand = item.choiceBar.rightCommand;
				root.showDialog(item.choicePanel, item.choiceBar);
			}
			return;
		}
		// Row index command: records the pressed row as cursorPos, then runs activeCommand, or
		// selectCommand if activeCommand is null.
		case 836123692:
			cursorPos = ((Integer) args[0]).intValue();
			if (activeCommand != null)
				handleEvent(sender, activeCommand.id, activeCommand.getArgs());
			else if (selectCommand != null)
				handleEvent(sender, selectCommand.id, selectCommand.getArgs());
			return;
		// Option picked: the row's tag-3 text is rewritten only if the choice changed and the text
		// differs, and the dialog closes either way.
		case -2061635748: {
			ListItem item = (ListItem) args[0];
			int option = ((Integer) args[1]).intValue();
			if (item.selectedOption != option) {
				item.selectedOption = option;
				Widget row;
				WrappedText valueText;
				if (root != null && (row = (CommandBar) root.content.findChildByTag(item.id)) != null
						&& (valueText = (WrappedText) row.findChildByTag(3)) != null
						&& !valueText.text.equals(item.options[option]))
					valueText.setText(item.options[option]);
			}
			if (root != null)
				root.showDialog(null, null);
			return;
		}
		// Anything unhandled, including ids reached through the recursive calls above, goes to
		// Application.instance.
		default:
			Application.instance.handleEvent(sender, eventId, args);
		}
	}

	// an item with dependencies is enabled only while every item it depends on is checked or filled in
	private void refreshEnabledStates() {
		for (int index = 0; index < items.size(); index++) {
			ListItem item;
			if ((item = (ListItem) items.elementAt(index)).dependsOn == null || item.dependsOn.length == 0)
				continue;
			boolean enabled = true;
			// Each key is found by a linear scan of items; a missing key disables the item, a
			// check item must be checked, a text entry must be non-empty, and any other kind
			// counts as met. Example: dependsOn {"agree"} with the agree check item unchecked
			// gives enabled = false.
			for (int i = 0; i < item.dependsOn.length; i++) {
				String dep = item.dependsOn[i];
				int j = 0;
				ListItem found;
				while (true) {
					if (j >= items.size()) {
						found = null;
						break;
					}
					ListItem candidate = (ListItem) items.elementAt(j);
					if (dep.equals(candidate.key)) {
						found = candidate;
						break;
					}
					j++;
				}
				if (found == null) {
					enabled = false;
					break;
				}

				if (found.kind == 1) {
					if (!found.checked) {
						enabled = false;
						break;
					}
				} else if (found.kind == 3 && found.value.length() == 0) {
					enabled = false;
					break;
				}
			}

			// The row widget is touched only when the state actually changes.
			if (enabled != item.enabled) {
				item.enabled = enabled;
				Widget row;
				if (root != null && (row = root.content.findChildByTag(item.id)) != null)
					row.setFocused(enabled);
			}
		}
	}

	/**
	 * Refreshes cursorPos from focus first, then writes key (when non-empty) and cur_pos only if
	 * cursorPos is a valid items index.
	 */
	public final TypedValue processIncoming(TypedValue out) {
		updateCursorPos();
		if (cursorPos >= 0 && cursorPos < items.size()) {
			ListItem item;
			if ((item = (ListItem) items.elementAt(cursorPos)).key != null
					&& item.key.length() != 0)
				out.put("key", TypedValue.ofString(item.key));

			out.put("cur_pos", TypedValue.ofInt(cursorPos));
		}
		return out;
	}

	/**
	 * Each keyed item writes one entry: check items 1 or 0, text entries their string, choices the
	 * selected index; other kinds write nothing.
	 */
	public final TypedValue processOutgoing(TypedValue out) {
		for (int index = 0; index < items.size(); index++) {
			ListItem item;
			if ((item = (ListItem) items.elementAt(index)).key != null
					&& item.key.length() != 0)
				switch (item.kind) {
				case 1:
					out.put(item.key, TypedValue.ofInt(item.checked ? 1 : 0));
					break;
				case 3:
					out.put(item.key, TypedValue.ofString(item.value));
					break;
				case 4:
					out.put(item.key, TypedValue.ofInt(item.selectedOption));
					break;
				}
		}

		// A SettingsMenu opened through the select or back command also saves its state into out.
		if (selectCommand != null && selectCommand.id == 1564800910)
			((SettingsMenu) selectCommand.getArgs()[0]).saveState(out);

		if (backCommand != null && backCommand.id == 1564800910)
			((SettingsMenu) backCommand.getArgs()[0]).saveState(out);

		return out;
	}
}

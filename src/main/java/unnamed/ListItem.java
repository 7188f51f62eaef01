/*
 * Holds the data of one row of ItemListView and builds the row widget for the check, text entry,
 * choice and action kinds. Each item gets a fresh id at construction, and each builder sets it as
 * the row's tag, so ItemListView can later find the live row with findChildByTag(id) and update
 * its children through the small tags set here.
 */
package unnamed;

public final class ListItem {
	/**
	 * 0 text, 1 check, 2 label, 3 text entry, 4 choice, 5 action, 6 separator, as ItemListView
	 * builds them.
	 */
	public int kind;
	public String key;
	public ImageRegion icon;
	public boolean enabled;
	public String[] dependsOn;
	public boolean selectable;
	public Command2 onChange;
	public Command2 leftCommand;
	public Command2 rightCommand;
	public String label;
	public String secondaryLabel;
	public boolean labelBold;
	public boolean secondaryBold;
	public boolean checked;
	public String value;
	public int lineCount;
	public int inputType;
	public int flags;
	public int maxLength;
	public String[] options;
	public int selectedOption;
	/**
	 * Built on the first open of the choice dialog and reused on later opens.
	 */
	public Widget choicePanel;
	public ButtonBar choiceBar;
	/**
	 * Taken from DeviceUtils.nextId() and set as the tag of the row widget.
	 */
	public int id;

	ListItem(int type, String key, ImageRegion icon, boolean enabled, String[] dependsOn) {
		id = DeviceUtils.nextId();
		kind = type;
		this.key = key;
		this.icon = icon;
		this.enabled = enabled;
		this.dependsOn = dependsOn;
	}

	public final Widget buildCheckRow(ItemListView owner, boolean alternate) {
		WrappedText primaryText;
		(primaryText = new WrappedText()).setText(label);
		primaryText.font = labelBold ? SkinFactory.getSmallFont().withBold() : SkinFactory.getSmallFont();
		SkinFactory.applyFrameTheme(primaryText, owner.dark);
		WrappedText secondaryText = null;
		if (secondaryLabel != null) {
			(secondaryText = new WrappedText()).setText(secondaryLabel);
			secondaryText.font = secondaryBold ? SkinFactory.getSmallFont().withBold() : SkinFactory.getSmallFont();
			SkinFactory.applyFrameTheme(secondaryText, owner.dark);
		}
		// The arrow sprite follows checked; the view swaps it when the item is toggled.
		CommandBar bar = CommandBar.createThreePart(SkinFactory.getArrowSprite(checked), primaryText, secondaryText);
		bar.mode = 0;
		bar.background = SkinFactory.getWindowSkin(owner.dark, alternate);
		bar.focusable = true;
		bar.clickable = true;
		bar.listener = owner;
		bar.setFocused(enabled);
		bar.tag = id;
		return bar;
	}

	public final Widget buildTextEntryRow(ItemListView owner, boolean alternate) {
		WrappedText labelText = null;
		if (label != null) {
			(labelText = new WrappedText()).setText(label);
			SkinFactory.applyFrameTheme(labelText, owner.dark);
		}
		WrappedText secondaryText = null;
		if (secondaryLabel != null) {
			(secondaryText = new WrappedText()).setText(secondaryLabel);
			SkinFactory.applyFrameTheme(secondaryText, owner.dark);
		}
		WrappedText valueText;
		(valueText = new WrappedText("", (inputType & 0x10000) != 0)).setText(value);
		valueText.background = SkinFactory.getFrameSkin();
		valueText.font = SkinFactory.getSmallFont();
		valueText.textColor = new StateColor(0x222222);
		// Only multi-line entries reserve lineCount lines and stop ellipsizing.
		if (lineCount > 1) {
			valueText.minLines = lineCount;
			valueText.ellipsize = false;
		}
		CommandBar row = new CommandBar(3);
		if (labelText != null) {
			labelText.tag = 2;
			row.addChild(labelText);
		}
		if (secondaryText != null) {
			secondaryText.tag = 3;
			row.addChild(secondaryText);
		}
		valueText.tag = 4;
		valueText.widthSpec = 0xFFFFFF;
		row.addChild(valueText);
		row.background = SkinFactory.getWindowSkin(owner.dark, alternate);
		row.focusable = true;
		row.clickable = true;
		row.setFocused(enabled);
		valueText.setFocused(enabled);
		row.listener = owner;
		row.tag = id;
		return row;
	}

	public final Widget buildChoiceRow(ItemListView owner, boolean alternate) {
		WrappedText labelText;
		(labelText = new WrappedText()).setText(label);
		SkinFactory.applyFrameTheme(labelText, owner.dark);
		labelText.font = SkinFactory.getSmallFont().withBold();
		WrappedText valueText;
		SkinFactory.applyFrameTheme(valueText = new WrappedText(), owner.dark);
		// Throws if selectedOption is outside options; the tag 3 set below lets the option handler
		// rewrite this text.
		valueText.setText(options[selectedOption]);
		CommandBar row = new CommandBar(4);
		labelText.tag = 2;
		row.addChild(labelText);
		valueText.tag = 3;
		row.addChild(valueText);
		row.background = SkinFactory.getWindowSkin(owner.dark, alternate);
		row.focusable = true;
		row.clickable = true;
		row.setFocused(enabled);
		row.listener = owner;
		row.tag = id;
		return row;
	}

	public final Widget buildActionRow(ItemListView owner, boolean alternate) {
		WrappedText labelText;
		(labelText = new WrappedText()).setText(label);
		labelText.font = labelBold ? SkinFactory.getSmallFont().withBold() : SkinFactory.getSmallFont();
		SkinFactory.applyFrameTheme(labelText, owner.dark);
		WrappedText secondaryText = null;
		if (secondaryLabel != null) {
			(secondaryText = new WrappedText()).setText(secondaryLabel);
			secondaryText.font = secondaryBold ? SkinFactory.getSmallFont().withBold() : SkinFactory.getSmallFont();
			SkinFactory.applyFrameTheme(secondaryText, owner.dark);
		} else {
			// With no secondary line, two of the label's padding values are set to half its line
			// height.
			labelText.setPadding(0, 0, labelText.font.lineHeight / 2, labelText.font.lineHeight / 2);
		}
		boolean dark = owner.dark;
		CommandBar row = new CommandBar(5);
		row.leftIcon = SkinFactory.getStarSprite(dark);
		row.rightIcon = SkinFactory.getTickSprite(dark);
		// Pressed icons use the sprites of the opposite theme.
		row.leftIconPressed = SkinFactory.getStarSprite(!dark);
		row.rightIconPressed = SkinFactory.getTickSprite(!dark);
		// The optional icon is tagged 1 and added ahead of the labels.
		if (icon != null) {
			Widget iconWidget;
			(iconWidget = new Widget()).tag = 1;
			iconWidget.widthSpec = icon.width;
			iconWidget.heightSpec = icon.height;
			iconWidget.background = Skin.ofImage(icon, false);
			row.addChild(iconWidget);
		}
		labelText.tag = 2;
		row.addChild(labelText);
		if (secondaryText != null) {
			secondaryText.tag = 3;
			row.addChild(secondaryText);
		}
		row.background = SkinFactory.getWindowSkin(owner.dark, alternate);
		row.focusable = true;
		row.clickable = true;
		row.leftCommand = leftCommand;
		row.rightCommand = rightCommand;
		row.listener = owner;
		row.setFocused(enabled);
		row.tag = id;
		return row;
	}
}

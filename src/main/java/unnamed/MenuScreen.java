/*
 * Presents the points of an Element as a list of StringItems and lets the user pick one. setup
 * chooses the primary or alternate point array from the save mode and passes the built list to
 * open, which installs it through applyItems, logs the opening and measures the extent of the
 * items' bounds. handleKey moves the current index with the previous and next keys, confirms on
 * code 7 and cancels on code 8. confirmSelection writes the chosen point back into the Element,
 * adds valid points to a RecentList and commits. The state byte read from tokens (0, 1 or 3)
 * steers keys, commands and painting throughout.
 */
package unnamed;

/**
 * A selection screen for choosing one location out of a list.
 */
public final class MenuScreen extends Base64 {

	public static final String headerText;
	public static final String firstHint;
	public static final String lastHint;
	public static final String previousHint;
	public static final String nextHint;
	public static final String helpFooter;
	public static final String modeLabel;
	public static final String altTitle;
	public static final String defaultTitle;
	public static final TextPainter defaultMetrics;

	static {
		// AppContext is loaded before any string is read. modeLabel's id depends on whether the
		// device is handheld.
		AppContext.ensureLoaded();
		headerText = AppContext.getString(58);
		firstHint = AppContext.getString(324);
		lastHint = AppContext.getString(327);
		previousHint = AppContext.getString(337);
		nextHint = AppContext.getString(335);
		helpFooter = AppContext.getString(15);
		modeLabel = AppContext.getString(AppContext.isHandheld() ? 473 : 452);
		// The primary list holds the start's candidates (Element.commit), the alternate one the end's.
		altTitle = AppContext.getString(93);
		defaultTitle = AppContext.getString(403);
		defaultMetrics = StyleFactory.createBoldLarge();
	}

	/**
	 * Text of the caption row that render adds above the items when the list has a header.
	 */
	public final String label = AppContext.getString(353);

	/**
	 * Sketch size.
	 */
	private int contentWidth;
	/**
	 * Sketch size.
	 */
	private int contentHeight;
	/**
	 * Whether the alternate list of locations is shown instead of the primary one.
	 */
	private boolean alternateMode;
	/**
	 * A holder for recently-used locations.
	 */
	private RecentList locationMemory = RecentList.open("locationMemory");

	/**
	 * Save mode.
	 */
	public int mode;
	/**
	 * Application state.
	 */
	public Element menuState;

	public MenuScreen(MapController controller, NetworkSender bg, NetworkSender fg, Polygon dims) {
		super(controller, bg, fg, dims);
	}

	public final void onShow() {
	}

	/**
	 * Cancels the screen.
	 */
	public final void dismiss() {
		// The cancel is logged with result "b" before the screen closes. tokens is cleared last,
		// so the closed screen keeps no model.
		reportState(true);
		manager.closeScreen();
		tokens = null;
	}

	/**
	 * Approves the selection and closes the screen.
	 */
	public final void confirmSelection() {
		// Nothing is confirmed while the state byte is 0. In state 3 outside location mode, the
		// selection first steps back to the last entry; with no entries, handleBackward runs
		// instead and the screen stays open.
		if (tokens.readByte() != 0) {
			if (!isLocationMode()) {
				if (tokens.readByte() == 3) {
					if (getCount() == 0) {
						handleBackward();
						return;
					}
					stepBack();
				}
			}
			if (isSaveMode()) {
				// The model's position doubles as an index into the point array, because setup
				// built item i from point i. The chosen point goes to current for the primary list
				// and to selected for the alternate one.
				int index = tokens.capacity();
				GeoPoint place;
				if (!alternateMode) {
					place = menuState.primaryItems[index];
					menuState.current = place;
				} else {
					place = menuState.alternateItems[index];
					menuState.selected = place;
				}
				// If location is a valid one, save it to the saved locations list
				if (DirectionsWizard.isValidPoint(place)) {
					locationMemory.add(place);
				}
				menuState.commit();
			}

			// Logged before finishSelection and before tokens is cleared, since the report reads
			// the model's current index.
			reportState(false);
			manager.finishSelection();
			tokens = null;
		}
	}

	/**
	 * Main handler.
	 * 
	 * @param event
	 *            the event as it has received
	 * @return true if processed
	 */
	public final boolean handleKey(KeyStroke event) {
		// '#' goes back, except in location mode, where it falls through to the normal key
		// handling.
		if (event.getFirstChar() == '#' && !isLocationMode()) {
			handleBackward();
			return true;
		}
		// secondTo 7 confirms and 8 cancels; every other stroke is treated as navigation.
		if (event.secondTo != 7) {
			if (event.secondTo != 8) {
				final char key = event.getFirstChar();
				byte mode_ = tokens.readByte();
				boolean acceptEvent;
				if (!isDisabled()) {
					int index = tokens.capacity();
					// prevKey and nextKey move the index by one within 0 to size-1 and log "p" or
					// "n". At either end the index stays where it is.
					if (key == prevKey && index > 0) {
						--index;
						logEvent("p");
					} else if (key == nextKey && index < tokens.size() - 1) {
						logEvent("n");
						++index;
					}
					// An unchanged index is refused unless the state byte is 0 and the key was
					// prev or next. With 3 items, index 2 and nextKey, state 0 selects the same
					// item again, while state 1 refuses the key.
					if (index == tokens.capacity() && (mode_ != 0 || key != prevKey && key != nextKey)) {
						acceptEvent = false;
					} else {
						resetPending();
						findIndex(index);
						updateSelection(true);
						acceptEvent = true;
					}
				} else {
					acceptEvent = false;
				}
				// A refused key is still consumed when it is '*' in location mode. Otherwise false
				// lets other handlers see it.
				if (!acceptEvent && (event.getFirstChar() != '*' || !isLocationMode())) {
					return false;
				}
			} else {
				dismiss();
			}
			return true;
		}
		confirmSelection();
		return true;
	}

	/**
	 * Sets the starting values for this screen before its opening.
	 * 
	 * @param state
	 *            {@link Element} instance to get points from
	 * @param mode
	 *            the save mode
	 */
	public final void setup(Element state, int mode) {
		this.menuState = state;
		this.mode = mode;
		// Mode 2 always shows the alternate list, and mode 1 shows it only if the Element has one.
		// Every other mode uses the primary list.
		if (mode == 2) {
			alternateMode = true;
		} else {
			alternateMode = false;
		}
		if (mode == 1) {
			alternateMode = state.alternateItems != null;
		}

		GeoPoint[] points;
		if (!alternateMode) {
			points = state.primaryItems;
		} else {
			points = state.alternateItems;
		}
		// Create items from the given points
		StringItem[] items = new StringItem[points.length];
		for (int i = 0; i < points.length; i++) {
			// Each point becomes one item carrying its name, position and type, in the same order
			// as the array.
			items[i] = new StringItem(points[i].name, points[i].position, points[i].type, "", "", (byte) 2);
		}
		// selectAll is true, so open sizes the view to the items' extent unless the list is in
		// location mode.
		open(new StringItemList(items, null, null, 3), true, mode);
	}

	/**
	 * Sets new item list to display.
	 */
	public final void open(StringItemList newItems, boolean selectAll, int modeType) {
		this.mode = modeType;

		newItems.displayMode = 3;
		applyItems(newItems);
		int maxy = Integer.MIN_VALUE, miny = Integer.MAX_VALUE;
		{
			// The opening is logged with the mode code and the item count.
			String[] params = { "m=" + getModeCode(), "c=" + tokens.size() };
			EventLog.appendEvent((short) 56, "s", EventLog.joinPipe(params));
		}
		int maxx = Integer.MIN_VALUE, minx = Integer.MAX_VALUE;
		// The extent spans only items that have bounds. For example, x values 10, 25 and 40 give a
		// content width of 30.
		for (int i = 0; i < tokens.size(); ++i) {
			ItemList r = tokens.getBufferAt(i).getBounds();
			if (r != null) {
				// Detect the sketch size
				minx = Math.min(r.x, minx);
				maxx = Math.max(r.x, maxx);
				miny = Math.min(r.y, miny);
				maxy = Math.max(r.y, maxy);
			}
		}
		contentWidth = maxx - minx;
		contentHeight = maxy - miny;
		// The first item is selected. The view is only resized when selectAll is set and the list
		// is not in location mode.
		findIndex(0);
		if (selectAll && !isLocationMode()) {
			sender.setSize(contentWidth, contentHeight);
		}
	}

	public final void setModel(SelectionModel model) {
		// The command bar is cleared before the model changes. The screen is attached and
		// refreshed only for a StringItemList whose every item has kind 2; a single other kind
		// leaves it unattached.
		commandBar.setCommands((Badge[]) null);
		this.tokens = model;
		if (model != null && model instanceof StringItemList) {
			for (int i = 0; i < model.size(); i++) {
				if (model.getBufferAt(i).getKind() != 2) {
					return;
				}
			}
			manager.attach(this);
			refreshView();
		}
	}

	public final void paintCells(Canvas2 canvas) {
		// Icons are drawn in a first pass and cells in a second, so cells paint over icons. Both
		// passes follow the model's indexAt order and skip items without bounds, and the icon pass
		// is dropped while the manager hides icons.
		if (!manager.iconsHidden) {
			for (int i = 0; i < tokens.size(); i++) {
				int index = tokens.indexAt(i);
				StringItem item = (StringItem) tokens.getBufferAt(index);
				if (item != null && item.getBounds() != null) {
					this.sender.locate(item.getBounds(), point);
					toolkit.drawIcon(canvas, item.icon, point.x, point.y);
				}
			}
		}
		for (int i = 0; i < tokens.size(); i++) {
			int index = tokens.indexAt(i);
			ItemState cell = tokens.getBufferAt(index);
			if (cell != null && cell.getBounds() != null) {
				this.sender.locate(cell.getBounds(), point);
				drawCell(canvas, cell, point.x, point.y, index);
			}
		}
	}

	private void reportState(boolean cancelled) {
		// Log how the selection ended
		{
			// A cancel reports "b"; a finish reports the current index.
			final String status;
			if (cancelled) {
				status = "b";
			} else {
				status = String.valueOf(tokens.capacity());
			}
			String[] param = { "m=" + getModeCode(), "r=" + status };
			EventLog.appendEvent((short) 56, "e", EventLog.joinPipe(param));
		}
	}

	/**
	 * Fills the {@link ScrollPane} displayed on this screen.
	 */
	public final void render() {
		// The header text always comes first in the scroll pane.
		panel = toolkit.acquire(true, true, AppContext.isTouchScreen());
		scrollPane = (ScrollPane) panel.getContent();
		{
			NodeContainer textScrollPane = scrollPane;
			addText(defaultMetrics, headerText, textScrollPane);
		}

		// Only saving modes get a title, chosen by which list is shown.
		if (isSaveMode()) {
			final String title;
			if (!alternateMode) {
				title = defaultTitle;
			} else {
				title = altTitle;
			}
			addTitle(title, scrollPane);
		}

		StringItemList items = getItems();
		if (!isLocationMode()) {
			// The focusable header caption shifts every item down one row in the pane; getOffset
			// accounts for this.
			if (hasHeader()) {
				StringBox caption = addLabel(label, scrollPane, 4);
				caption.focusable = true;
				caption.setBorderColors(0xFFAA0000, 0xFFAA0000);
			}
			for (int i = 0; i < items.size(); i++) {
				StringItem item = (StringItem) items.getBufferAt(i);
				addItem(item.getText(), scrollPane);
			}
		} else {
			// In location mode the pane holds just the list's subtitle.
			addItem(items.subtitle, scrollPane);
		}
		scrollPane.selectFirstFocusable();
		scrollPane.ensureSelectedVisible();
	}

	/** The list (state 3) is the rendered panel. */
	public final void buildRows() {
		// The rendered panel is handed over to frame and the panel field is cleared.
		render();
		frame = panel;
		panel = null;
	}

	private static final void logEvent(String action) {
		EventLog.appendEvent((short) 56, "a", action);
	}

	public final void drawCell(Canvas2 canvas, ItemState cellData, int cellX, int cellY, int cellIndex) {
		toolkit.drawItem(canvas, cellData.getKind(), cellX, cellY, cellIndex);
	}

	public final int getCellWidth(ItemState cell) {
		return toolkit.itemWidth(cell.getKind());
	}

	public final int getCellHeight(ItemState cell) {
		return toolkit.itemHeight(cell.getKind());
	}

	public final int getCellOffset(ItemState cell) {
		// A third of the cell width: a width of 30 gives 10.
		return getCellWidth(cell) / 3;
	}

	public final int getCellLeft(ItemState cell) {
		// The negative half of the cell height: a height of 20 gives -10.
		return -getCellHeight(cell) / 2;
	}

	/*
	 * Heading commands
	 */
	public final Badge getLeftCommand() {
		// State 3 gives done in location mode and back otherwise. Other states use the inherited
		// command.
		return tokens.readByte() == 3 ? isLocationMode() ? FontCatalog.doneCommand : FontCatalog.backCommand : super.getLeftCommand();
	}

	public final Badge getRightCommand() {
		Badge font = null;
		// A disabled list offers choose in location mode, map on handhelds without a touch screen,
		// and open elsewhere. An enabled list offers list on handhelds outside location mode, and
		// no command otherwise.
		if (isDisabled()) {
			if (isLocationMode()) {
				font = FontCatalog.chooseCommand;
			} else {
				font = AppContext.isHandheld() && !AppContext.isTouchScreen() ? FontCatalog.mapCommand : FontCatalog.openCommand;
			}
		} else if (AppContext.isHandheld() && !isLocationMode()) {
			font = FontCatalog.listCommand;
		}
		return font;
	}

	/*
	 * UI commands
	 */

	private void handleBackward() {
		// States 0 and 1 log "l" and move pane focus to the current item, shifted past the header
		// row: index 2 with a header focuses pane item 3. State 3 logs "m" and steps back to the
		// last entry. Any other state does nothing.
		switch (tokens.readByte()) {
		case 0:
		case 1:
			logEvent("l");
			prepareSelection();
			int current = tokens.capacity() + getOffset();
			scrollPane.focusItem(StringItemList.itemAt(scrollPane, current));
			break;

		case 3:
			logEvent("m");
			stepBack();
			resetPending();
			refreshView();
			break;
		}
	}

	public final void paintHighlight(Canvas2 canvas) {
		StringItem selectionBox = (StringItem) tokens.getBuffer();
		if (selectionBox != null) {
			byte mode = tokens.readByte();
			// The current item is redrawn with its focus only in state 1.
			if (mode == 1) {
				this.sender.locate(selectionBox.getBounds(), point);
				drawCell(canvas, selectionBox, point.x, point.y, tokens.capacity());
				drawFocus(canvas, selectionBox);
			}
		}
	}

	/** A place chosen in the list is shown on the map, where select confirms it. */
	public final void selectCurrentItem() {
		super.selectCurrentItem();
		// false makes updateSelection use the one-argument selectItem.
		updateSelection(false);
	}

	private void updateSelection(boolean currentLocationChanged) {
		StringItem item = (StringItem) getCurrentItem();
		if (item != null) {
			// A changed location passes false as the extra selectItem argument; otherwise the
			// one-argument form is used. Nothing happens when there is no current item.
			if (currentLocationChanged) {
				manager.selectItem(item.getBounds(), false);
			} else {
				manager.selectItem(item.getBounds());
			}
		}
	}

	/**
	 * Signals a focus change to a new component.
	 */
	public final void onFocusSelect() {
		// An index of -1 resets the state byte to 0 instead of moving the model. Either way the
		// view is refreshed.
		int index = findIndex(sender.getSelectedIndex());
		if (index != -1) {
			resetPending();
			tokens.seek(index);
		} else {
			tokens.writeByte((byte) 0);
		}
		refreshView();
	}

	private void stepBack() {
		// Moves the selection to the last entry (an item index: a header row is no item); with no
		// entries current is -1 and the index is left as is.
		final int current = getCount() - 1;
		if (current >= 0) {
			findIndex(current);
		}
		updateSelection(false);
	}

	/**
	 * @return 1 when the list starts with a header item, otherwise 0
	 */
	private int getOffset() {
		// Location mode never shows the header row, so its offset stays 0 even when hasHeader
		// holds.
		return isLocationMode() || !hasHeader() ? 0 : 1;

	}

	public final void paintBase(Canvas2 canvas) {
		if (!isLocationMode()) {
			super.paintBase(canvas);
		}
	}

	/**
	 * @return true for the modes that store the chosen location
	 */
	private boolean isSaveMode() {
		return mode == 1 || mode == 2 || mode == 3;
	}

	private String getModeCode() {
		// Mode 0 logs as "s", every other mode as "w".
		return mode == 0 ? "s" : "w";
	}

	public final StringItemList getItems() {
		return (StringItemList) tokens;
	}

	public final NetworkSender getFocus() {
		return sender;
	}

	public final FramedBox createTitleLayout() {
		String[] headerLabels = { getCurrentLabel(), modeLabel };
		TextPainter[] headerFonts = { primaryFont, secondaryFont };
		return toolkit.createLayout(headerLabels, headerFonts, 0);
	}

	public final boolean onSoftKey() {
		dispatchKey(KeyStroke.ofCode(7));
		return true;
	}

	public final boolean isLocationMode() {
		StringItemList items = getItems();
		// Location mode means the list has a subtitle but no title.
		return !items.hasTitle() && items.hasSubtitle();
	}

	public final String getTitle() {
		String language = AppContext.getLanguage();
		String param = " loc: ";
		// Japanese joins title and label with a single space instead of " loc: ".
		if (language.startsWith("ja")) {
			param = " ";
		}
		return getItems().title + param + getCurrentLabel();
	}

	public final String getCurrentLabel() {
		if (!isLocationMode()) {
			int tmp;
			StringItem title;
			{
				// The label is the text of the item at the model's current index.
				tmp = tokens.capacity();
			}
			title = (StringItem) tokens.getBufferAt(tmp);
			return title.getText();
		} else {
			return getItems().subtitle;
		}
	}

	public final String getHelpText() {
		// Help is built only off handheld devices, for an enabled list whose size is not 1. The
		// first and last positions get one hint each, and any other position gets both the
		// previous and next hints. The footer then follows on a new line.
		if (!AppContext.isHandheld() && tokens.size() != 1 && !isDisabled()) {
			StringBuffer helpString = new StringBuffer();
			int currentItemIdx = tokens.capacity();
			if (currentItemIdx == 0) {
				helpString.append(firstHint);
			} else if (currentItemIdx == tokens.size() - 1) {
				helpString.append(lastHint);
			} else {
				helpString.append(previousHint).append("   ").append(nextHint);
			}
			if (helpString.length() > 0) {
				helpString.append("\n");
			}
			helpString.append(helpFooter);
			if (helpString.length() > 0) {
				return helpString.toString();
			}
		}
		return null;
	}
}

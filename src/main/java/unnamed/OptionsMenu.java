/*
 * Builds and runs the options menu from an ordered Vector of Badge commands, in one of two modes.
 * When AppContext.useNativeMenu is set, commands are registered with the Config listener and no
 * view exists. Otherwise rebuildMenu lays them out in a ChoiceList that handleKey, handlePointer
 * and paint drive while it is open, and a chosen item goes to the MapController host. Three pairs
 * of commands share one slot each, and refreshLeft, refreshCenter and refreshRight put in
 * whichever command of a pair the host or Base64 asks for. The static block resolves the labels,
 * creates the shared Badge commands and fills the tables used for shortcut keys and event logging.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class OptionsMenu
{
    private final MapController host;
    private final Config listener;
    private final Persistable2 settings;
    /**
     * Menu commands in display order. commandAt casts each element to Badge, so only Badges may be
     * stored here. Panel commands from setCommands sit at the front.
     */
    private final Vector items;
    /**
     * Commands that handleCommand unregisters from the listener before it registers the menu
     * again; that method also empties it.
     */
    private final Vector pendingItems;
    /**
     * The commands the last setCommands call inserted, kept so the next call can take exactly
     * those out of items again.
     */
    private final Vector panelItems = new Vector();
    /**
     * Drawn menu. It is null in native-menu mode and before the first rebuildMenu, so drawn-mode
     * paths that use it without a null check, such as the private setCommands and
     * updateSelectionMark, need rebuildMenu to have run first.
     */
    private ChoiceList menuView;
    private static final String labelMain;
    static final String labelAdd;
    private static final String labelDelete;
    static final String labelSelectAll;
    private static final String labelCopy;
    private static final String labelPaste;
    private static final String labelRename;
    private static final String labelSearch;
    private static final String labelClose;
    static final String labelBack;
    static final String labelOk;
    private static final String labelEdit;
    static final String labelHelp;
    static final String labelView;
    static final String labelRemove;
    private static final String labelMenuKey;
    private static final String labelSpecial;
    /**
     * Maps label text to the numeric id that reportCommand logs. It is keyed by string, so two
     * labels with equal text share one entry and the later put wins.
     */
    private static final Hashtable keyTable;
    public static Badge cmdMenuKey;
    public static final Badge cmdOpen;
    public static final Badge cmdSave;
    public static final Badge cmdSendMenu;
    public static final Badge cmdRefresh;
    public static final Badge cmdCopy;
    public static final Badge cmdDeleteItem;
    public static final Badge cmdNext;
    public static final Badge cmdSelect;
    public static final Badge cmdCut;
    public static final Badge cmdRemove;
    public static final Badge cmdCompose;
    public static final Badge cmdHelp;
    public static final Badge cmdEnter;
    public static final Badge cmdExit;
    public static final Badge cmdClear;
    public static final Badge cmdDismiss;
    private static final int typeFlags;
    /**
     * Maps a Badge to the Character shortcut shown beside its item. It stays empty in touch mode,
     * so there every item gets a null shortcut.
     */
    private static final Hashtable shortcutKeys;
    
    /**
     * Shows cmdNext when the host asks for it and cmdDeleteItem otherwise, in the same slot; the
     * two methods below do the same for their own pairs.
     */
    public final void refreshCenter() {
        this.setCommands(this.host.showsNext(), OptionsMenu.cmdNext, OptionsMenu.cmdDeleteItem);
    }
    
    public final void refreshRight() {
        this.setCommands(this.host.showsRefresh(), OptionsMenu.cmdRefresh, OptionsMenu.cmdSendMenu);
    }
    
    public final void refreshLeft() {
        this.setCommands(Base64.showsClear(), OptionsMenu.cmdClear, OptionsMenu.cmdExit);
    }
    
    /**
     * Fills items in a fixed order from platform checks. hasTraffic alone decides whether
     * cmdDeleteItem is included, and cmdDismiss is always added last. No view is built here, so
     * rebuildMenu or reset must run before the drawn menu is used.
     */
    public OptionsMenu(final MapController host, final Config listener, final boolean hasTraffic, final Persistable2 settings) {
        this.items = new Vector();
        this.pendingItems = new Vector(1);
        this.host = host;
        this.listener = listener;
        this.settings = settings;
        if (Codec.isOpenPreferred()) {
            this.items.addElement(OptionsMenu.cmdOpen);
        }
        // The menu-key entry is left out in touch mode here; toggleOptionalItem later adds or
        // removes it based on settings alone.
        if (settings.hasMenuKey() && !AppContext.isTouchMode()) {
            this.items.addElement(OptionsMenu.cmdMenuKey);
        }
        if (Codec.isOpenSupported() || Codec.isOpenAllowed()) {
            this.items.addElement(OptionsMenu.cmdOpen);
        }
        if (Codec.isSaveSupported()) {
            this.items.addElement(OptionsMenu.cmdSave);
        }
        if (Codec.isSendSupported()) {
            this.items.addElement(OptionsMenu.cmdSendMenu);
        }
        this.items.addElement(OptionsMenu.cmdCopy);
        if (hasTraffic) {
            this.items.addElement(OptionsMenu.cmdDeleteItem);
        }
        this.items.addElement(OptionsMenu.cmdSelect);
        if (!AppContext.isTouchMode()) {
            this.items.addElement(OptionsMenu.cmdCut);
        }
        this.items.addElement(OptionsMenu.cmdHelp);
        if (Persistable2.isEnterEnabled()) {
            this.items.addElement(OptionsMenu.cmdEnter);
        }
        this.items.addElement(OptionsMenu.cmdDismiss);
    }
    
    /**
     * Recreates the ChoiceList from items and carries over the old view's open state and
     * selection. It then reapplies the three swappable slots and the copy item's enabled state,
     * because a fresh view starts from the raw items.
     */
    public final void rebuildMenu() {
        if (AppContext.useNativeMenu) {
            this.menuView = null;
            return;
        }
        final Painter painter = AppContext.getInstance().getFontFactory();
        final ItemSet itemSet = ItemSet.getInstance();
        int layoutFlags;
        // Touch mode and key mode pick opposite alignment flags for the same mirroring, matching
        // the opposite x chosen below.
        if (AppContext.isTouchMode()) {
            layoutFlags = (0x0 | (AppContext.mirrored ? 4 : 1) | 0x20);
        }
        else {
            layoutFlags = (0x0 | (AppContext.mirrored ? 1 : 4) | 0x20);
        }
        int maxGap = 4;
        final int availableHeight = itemSet.bottom - itemSet.top;
        // Key mode keeps font 1; touch mode tries 3, 2 and 1 below.
        TextPainter font = painter.getFont(1, false, false, 0, false);
        if (AppContext.isTouchMode()) {
            final TextPainter[] fonts = { painter.getFont(3, false, false, 0, false), painter.getFont(2, false, false, 0, false), painter.getFont(1, false, false, 0, false) };
            // Wide spacing raises the row gap limit from 4 to 13, and that larger limit also
            // enters the fit test.
            if (AppContext.useWideSpacing()) {
                maxGap += 9;
            }
            // pick the largest font whose rows fit into the available height
            for (int i = 0; i < fonts.length; ++i) {
                font = fonts[i];
                // Example: a font height of 24, maxGap 4 and 10 items need 28 * 10 + 8 = 288
                // pixels, so with 300 available this font is kept. If no font fits, the loop ends
                // on font 1.
                if ((font.getFontHeight() + maxGap) * this.items.size() + 8 < availableHeight) {
                    break;
                }
            }
        }
        int selectedIndex = 0;
        int wasOpen = 0;
        // Row gap is the spare height split over the rows, clamped to 0..maxGap. For example, a height
        // of 300 with 10 rows of 20 and maxGap = 4 gives (300 - 208) / 10 = 9, clamped to 4. This
        // divides by the item count, so items must not be empty.
        final int gap = Math.min(maxGap, Math.max((availableHeight - (font.getFontHeight() * this.items.size() + maxGap * 2)) / this.items.size(), 0));
        // Open state and selection are read from the view being replaced, so a rebuild while the
        // menu is shown keeps it open on the same row.
        if (this.menuView != null) {
            wasOpen = (this.menuView.open ? 1 : 0);
            selectedIndex = this.menuView.selectedIndex;
        }
        // Row padding is one glyph's width plus 4 pixels.
        final int padding = itemSet.glyphs.getGlyphWidth('\ued3e') + 4;
        int x;
        if (AppContext.isTouchMode()) {
            x = (AppContext.mirrored ? itemSet.rightEdge : 0);
        }
        else {
            x = (AppContext.mirrored ? 0 : itemSet.rightEdge);
        }
        // x is the right edge or 0. Touch mode and key mode use opposite sides, and mirroring
        // flips each of them.
        this.menuView = new ChoiceList(null, null, font, availableHeight, x, layoutFlags, gap, padding);
        for (int i = 0; i < this.items.size(); ++i) {
            final Badge command = this.commandAt(i);
            // Hashtable.get returns null for commands without a shortcut, and that null is passed
            // on as is.
            final Character shortcut = (Character) OptionsMenu.shortcutKeys.get(command);
            this.menuView.insertItem(command, shortcut, i);
        }
        this.menuView.setOpen(wasOpen != 0);
        this.menuView.setSelectedIndex(selectedIndex);
        this.menuView.selectedTextColor = 0xff2a4568;
        // These run after the view exists because in drawn mode they swap items inside menuView.
        this.refreshRight();
        this.refreshCenter();
        this.updateSelectionMark();
    }
    
    /**
     * For the menu command this re-registers all of items with the listener; any other badge is
     * only added.
     */
    public final void handleCommand(final Badge badge) {
        if (badge == FontCatalog.menuCommand) {
            for (int i = 0; i < this.pendingItems.size(); ++i) {
                this.listener.removeCommand((Badge) this.pendingItems.elementAt(i));
            }
            int j = 0;
            this.pendingItems.removeAllElements();
            while (j < this.items.size()) {
                final Badge command = this.commandAt(j);
                // The command of each swappable pair that sits in items is not added directly. In
                // native-menu mode its refresh call registers whichever command of the pair is
                // current, so the listener holds only one of each pair; in drawn mode the call
                // swaps the item in the view instead.
                if (!command.equals(OptionsMenu.cmdSendMenu)) {
                    if (!command.equals(OptionsMenu.cmdDeleteItem)) {
                        if (!command.equals(OptionsMenu.cmdExit)) {
                            this.listener.addCommand(command);
                        }
                        else {
                            this.refreshLeft();
                        }
                    }
                    else {
                        this.refreshCenter();
                    }
                }
                else {
                    this.refreshRight();
                }
                ++j;
            }
        }
        else {
            this.listener.addCommand(badge);
        }
    }
    
    /**
     * Reverses handleCommand for the menu command. cmdRefresh, cmdNext and cmdClear are removed as
     * well as items, because the refresh calls may have registered them even though items holds
     * only their partners.
     */
    public final void removeCommand(final Badge badge) {
        if (badge == FontCatalog.menuCommand) {
            for (int i = 0; i < this.items.size(); ++i) {
                this.listener.removeCommand(this.commandAt(i));
            }
            this.listener.removeCommand(OptionsMenu.cmdRefresh);
            this.listener.removeCommand(OptionsMenu.cmdNext);
            this.listener.removeCommand(OptionsMenu.cmdClear);
        }
        else {
            this.listener.removeCommand(badge);
        }
    }
    
    /**
     * Shows {@code first} when {@code showFirst} is set and {@code second} otherwise.
     */
    private void setCommands(final boolean showFirst, final Badge first, final Badge second) {
        // Native mode removes both commands and adds the chosen one, so the listener holds exactly
        // one of the pair. Drawn mode replaces the other item in menuView in place, which needs
        // rebuildMenu to have run.
        final Badge shown = showFirst ? first : second;
        if (AppContext.useNativeMenu) {
            this.listener.removeCommand(first);
            this.listener.removeCommand(second);
            this.listener.addCommand(shown);
            return;
        }
        if (!showFirst) {
            this.menuView.replaceItem(first, second);
        }
        else {
            this.menuView.replaceItem(second, first);
        }
    }
    
    /**
     * Commands of the current panel, shown in front of the menu items; null drops the ones set
     * before.
     */
    public final void setCommands(final Badge[] commands) {
        // Old panel commands are taken out of items by equality; each removeElement call removes
        // only the first match.
        for (int i = 0; i < this.panelItems.size(); ++i) {
            this.items.removeElement(this.panelItems.elementAt(i));
            if (AppContext.useNativeMenu) {
                this.listener.removeCommand((Badge) this.panelItems.elementAt(i));
            }
        }
        this.panelItems.removeAllElements();
        // New commands go in at indexes 0, 1 and so on, in the given order. For example, [A, B] in
        // front of [copy, select] gives [A, B, copy, select].
        for (int i = 0; commands != null && i < commands.length; ++i) {
            this.items.insertElementAt(commands[i], i);
            this.panelItems.addElement(commands[i]);
            if (AppContext.useNativeMenu) {
                this.listener.addCommand(commands[i]);
            }
        }
        // reset rebuilds the drawn menu so the view matches items; in native mode the listener was
        // already updated above.
        this.reset();
    }
    
    /**
     * Enables the copy item only while the host reports that it can copy; native mode has no view
     * to mark.
     */
    public final void updateSelectionMark() {
        if (AppContext.useNativeMenu) {
            return;
        }
        if (this.host.canCopy()) {
            this.menuView.enableItem(OptionsMenu.cmdCopy);
        }
        else {
            this.menuView.disableItem(OptionsMenu.cmdCopy);
        }
    }
    
    /**
     * Brings cmdMenuKey in line with settings, placing it at the front when added, and rebuilds
     * only when items actually changed. The menu is then opened if a view exists.
     */
    public final void toggleOptionalItem() {
        if (this.settings.hasMenuKey()) {
            if (!this.items.contains(OptionsMenu.cmdMenuKey)) {
                this.items.insertElementAt(OptionsMenu.cmdMenuKey, 0);
                this.rebuildMenu();
            }
        }
        else if (this.items.contains(OptionsMenu.cmdMenuKey)) {
            this.items.removeElement(OptionsMenu.cmdMenuKey);
            this.rebuildMenu();
        }
        if (this.menuView != null) {
            this.menuView.setOpen(true);
        }
    }
    
    public final boolean handleKey(final KeyStroke key) {
        // Returns false while no menu is open so the caller can handle the key elsewhere; while
        // the menu is open, every key is consumed.
        if (this.menuView == null || !this.menuView.open) {
            return false;
        }
        // Key code 8 closes the menu without running a command and logs a close event.
        if (key.secondTo == 8) {
            this.closeMenu();
            EventLog.appendEvent((short)16, "m", EventLog.joinPipe(new String[] { "a=c", "i=" }));
            return true;
        }
        // A result of -3 from the view means an item was chosen. The item is read before
        // closeMenu, because closeMenu resets the selection to 0.
        if (this.menuView.handleKey(key) == -3) {
            this.host.executeCommand(this.menuView.selectedItem());
            this.closeMenu();
        }
        return true;
    }
    
    public final boolean handlePointer(final InputEvent event) {
        if (this.menuView == null || !this.menuView.open) {
            return false;
        }
        final int result = this.menuView.checkPointer(event);
        if (result == -1) {
            // A press that starts outside the menu closes it. The start point is made relative to
            // the menu origin before the hit test.
            if (event.isSubkindOneOrTwo() && !this.menuView.containsPoint(event.startX - this.menuView.originX, event.startY - this.menuView.originY)) {
                this.closeMenu();
            }
        }
        else if (result == -3) {
            this.host.executeCommand(this.menuView.selectedItem());
            this.closeMenu();
        }
        return true;
    }
    
    public final boolean isMenuOpen() {
        return this.menuView != null && this.menuView.open;
    }
    
    /**
     * Resetting the selection makes the next opening start on the first row, because rebuildMenu
     * copies this index into the new view.
     */
    public final void closeMenu() {
        if (this.menuView != null) {
            this.menuView.setOpen(false);
            this.menuView.setSelectedIndex(0);
        }
    }
    
    public final void reset() {
        if (!AppContext.useNativeMenu) {
            this.rebuildMenu();
        }
    }
    
    public final void paint(final Canvas2 canvas) {
        if (!this.isMenuOpen()) {
            return;
        }
        this.menuView.paintIfVisible(canvas, 0, 0);
    }
    
    /**
     * Logs the numeric id that keyTable holds for the command's label text; commands whose label
     * is not in the table are not logged.
     */
    public static void reportCommand(final Badge command) {
        final Object value = OptionsMenu.keyTable.get(command.text);
        if (value != null) {
            EventLog.appendEvent((short)16, "m", EventLog.joinPipe(new String[] { "a=s", "i=" + value }));
        }
    }
    
    static {
        // Labels are resolved first because keyTable and the Badges below are built from them;
        // which string labelMain uses depends on Codec.
        labelMain = (Codec.useAltMainLabel() ? AppContext.getString(349) : AppContext.getString(354));
        labelAdd = AppContext.getString(176);
        labelDelete = AppContext.getString(340);
        labelSelectAll = AppContext.getString(235);
        labelCopy = AppContext.getString(34);
        labelPaste = AppContext.getString(379);
        labelRename = AppContext.getString(194);
        labelSearch = AppContext.getString(102);
        labelClose = AppContext.getString(506);
        labelBack = AppContext.getString(116);
        labelOk = AppContext.getString(277);
        labelEdit = AppContext.getString(190);
        labelHelp = AppContext.getString(16);
        labelView = AppContext.getString(382);
        labelRemove = AppContext.getString(385);
        labelMenuKey = AppContext.getLabel(0);
        // Outside native mode this label is combined with the name of the 'L' key.
        labelSpecial = StringUtil.combine(AppContext.getString(104), AppContext.useNativeMenu ? "" : ItemSet.keyName('L'));
        (keyTable = new Hashtable()).put(OptionsMenu.labelMain, new Integer(1));
        OptionsMenu.keyTable.put(OptionsMenu.labelAdd, new Integer(2));
        OptionsMenu.keyTable.put(OptionsMenu.labelDelete, new Integer(3));
        OptionsMenu.keyTable.put(OptionsMenu.labelSelectAll, new Integer(27));
        OptionsMenu.keyTable.put(OptionsMenu.labelPaste, new Integer(28));
        OptionsMenu.keyTable.put(OptionsMenu.labelRename, new Integer(29));
        OptionsMenu.keyTable.put(OptionsMenu.labelCopy, new Integer(5));
        OptionsMenu.keyTable.put(OptionsMenu.labelSearch, new Integer(14));
        OptionsMenu.keyTable.put(OptionsMenu.labelSpecial, new Integer(17));
        OptionsMenu.keyTable.put(OptionsMenu.labelEdit, new Integer(19));
        OptionsMenu.keyTable.put(OptionsMenu.labelClose, new Integer(20));
        OptionsMenu.keyTable.put(OptionsMenu.labelOk, new Integer(21));
        OptionsMenu.keyTable.put(OptionsMenu.labelMenuKey, new Integer(22));
        OptionsMenu.keyTable.put(OptionsMenu.labelView, new Integer(23));
        OptionsMenu.keyTable.put(OptionsMenu.labelRemove, new Integer(24));
        OptionsMenu.keyTable.put(OptionsMenu.labelBack, new Integer(25));
        OptionsMenu.keyTable.put(OptionsMenu.labelHelp, new Integer(26));
        typeFlags = Badge.itemType;
        // Each command pairs a label with a type and a number passed to Badge.create. Most use
        // typeFlags, while cmdHelp, cmdDismiss and cmdOpen in key mode get their own types.
        cmdMenuKey = Badge.create(OptionsMenu.labelSpecial, OptionsMenu.typeFlags, 3);
        cmdOpen = Badge.create(OptionsMenu.labelMain, (AppContext.isTouchMode() ? Badge.itemType : Badge.backType), 5);
        cmdSave = Badge.create(OptionsMenu.labelAdd, OptionsMenu.typeFlags, 7);
        cmdSendMenu = Badge.create(OptionsMenu.labelDelete, OptionsMenu.typeFlags, 9);
        cmdRefresh = Badge.create(OptionsMenu.labelSelectAll, OptionsMenu.typeFlags, 9);
        cmdCopy = Badge.create(OptionsMenu.labelCopy, OptionsMenu.typeFlags, 11);
        cmdDeleteItem = Badge.create(OptionsMenu.labelPaste, OptionsMenu.typeFlags, 15);
        cmdNext = Badge.create(OptionsMenu.labelRename, OptionsMenu.typeFlags, 15);
        cmdSelect = Badge.create(OptionsMenu.labelSearch, OptionsMenu.typeFlags, 20);
        cmdCut = Badge.create(OptionsMenu.labelClose, OptionsMenu.typeFlags, 25);
        cmdRemove = Badge.create(OptionsMenu.labelBack, OptionsMenu.typeFlags, 27);
        cmdCompose = Badge.create(OptionsMenu.labelOk, OptionsMenu.typeFlags, 30);
        cmdHelp = Badge.create(OptionsMenu.labelEdit, Badge.helpType, 35);
        cmdEnter = Badge.create(OptionsMenu.labelHelp, OptionsMenu.typeFlags, 40);
        Badge.create("Debug", OptionsMenu.typeFlags, 45);
        cmdExit = Badge.create(OptionsMenu.labelView, OptionsMenu.typeFlags, 48);
        cmdClear = Badge.create(OptionsMenu.labelRemove, OptionsMenu.typeFlags, 49);
        cmdDismiss = Badge.create(OptionsMenu.labelMenuKey, Badge.exitType, 50);
        shortcutKeys = new Hashtable();
        // Shortcut keys are set only in key mode.
        if (!AppContext.isTouchMode()) {
            OptionsMenu.shortcutKeys.put(OptionsMenu.cmdSendMenu, new Character('2'));
            OptionsMenu.shortcutKeys.put(OptionsMenu.cmdMenuKey, new Character('0'));
            OptionsMenu.shortcutKeys.put(OptionsMenu.cmdSelect, new Character('*'));
            OptionsMenu.shortcutKeys.put(OptionsMenu.cmdDeleteItem, new Character('7'));
        }
    }
    
    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside items.
     */
    private Badge commandAt(final int index) {
        return (Badge)this.items.elementAt(index);
    }
    
}

package unnamed;

/**
 * The favourites: nine slots kept by the hotkey list (Codec.hotkeyContext()), shown as a list
 * over the map. Select on a filled slot recalls it (state 1); with an item waiting to be saved
 * (setHistory, setRequest) select stores it in the slot (state 2); '#' empties a slot, '*' or
 * back leaves. The directions form also uses it as a place picker (RouteService), and the
 * favourites overlay shows its places as numbered markers (DataProvider).
 */
public final class HotkeyTask extends RouteService implements DataProvider {
    /**
     * Nine slots, one for each of the keys 1 to 9.
     */
    private static final int SLOTS = 9;

    /** 0 nothing chosen, 1 an entry recalled, 2 the waiting item stored. */
    public short state;
    /** Slot the waiting item went to. */
    public int pendingKey = -1;
    /** Label of the entry recalled or stored. */
    public String entryLabel;

    private RequestTask pending;
    private RequestTask chosen;
    private int focus;
    private boolean picking;
    private TextPainter font;
    private TextPainter titleFont;
    private int rowHeight;
    private int top;
    private Object[] places;
    private byte mode;

    public HotkeyTask(NavigationController manager, Config theme, AppContext platform,
            NetworkSender mapView, NetworkSender statusLine, OptionsMenu menu) {
        super(manager, theme);
    }

    private static Codec hotkeys() {
        return Codec.hotkeyContext();
    }

    /**
     * Opens the list to recall an entry.
     */
    public final void reload() {
        pending = null;
        activate();
    }

    /**
     * Opens the list to store the item a "hotkey:" link came with (a search result).
     */
    public final void setHistory(Object item) {
        // The item must be a RequestTask, or the cast throws.
        pending = (RequestTask) item;
        activate();
    }

    /**
     * Opens the list to store a route that is not saved yet.
     */
    public final void setRequest(RequestTask request) {
        pending = request;
        activate();
    }

    /**
     * Puts the focus on the slot that already holds the current route.
     */
    public final void setOrigin(int slot) {
        if (slot >= 0 && slot < SLOTS) {
            focus = slot;
        }
    }

    /**
     * Opens the list on the focused slot, for an entry that is already a favourite.
     */
    public final void resetRoute() {
        pending = null;
        activate();
    }

    /** The entry recalled, or the item stored. */
    public final Object getCurrentItem() {
        return chosen;
    }

    /** The place recalled (a search result entry). */
    public final ProtoReader getRouteInfo() {
        // The cast only holds after a place was recalled; a recalled or stored route is not a
        // ProtoReader.
        return (ProtoReader) chosen;
    }

    public final void onEnter() {
        state = 0;
        // focus is not reset, so the list reopens on the last slot unless setOrigin moved it.
        chosen = null;
        entryLabel = null;
        font = StyleFactory.createRegular(false);
        titleFont = StyleFactory.createBold(false);
        rowHeight = font.getFontHeight() + 6;
    }

    public final void onExit() {
        pending = null;
        // A waiting item that was not stored is dropped on leaving.
        picking = false;
        places = null;
    }

    public final boolean tickFrame(boolean force) {
        return force;
    }

    private String rowText(int slot) {
        RequestTask entry = hotkeys().getHotkeyAt(slot);
        String text = String.valueOf(slot + 1) + ". ";
        if (entry != null) {
            text = text + entry.getLabel();
        }
        return text;
    }

    /**
     * Select on the focused slot: store the waiting item there, or recall the entry.
     */
    private int choose() {
        Codec list = hotkeys();
        // As a place picker the list never stores an item; select only recalls.
        if (pending != null && !picking) {
            // When the list refuses the item, the list stays open and the item is still waiting.
            if (list.setHotkeyAt(pending, focus)) {
                list.logHotkeyAction("s", focus);
                chosen = list.getHotkeyAt(focus);
                entryLabel = chosen.getLabel();
                pendingKey = focus;
                state = 2;
                pending = null;
                // Clears the overlay's cached places, so it reads the slots again.
                places = null;
                return 1;
            }
            return 3;
        }
        RequestTask entry = list.getHotkeyAt(focus);
        // Select on an empty slot does nothing while recalling.
        if (entry == null) {
            return 3;
        }
        list.logHotkeyAction("r", focus);
        chosen = entry;
        entryLabel = entry.getLabel();
        state = 1;
        return 1;
    }

    public final int handleEvent(KeyStroke key) {
        switch (key.secondTo) {
            case 1:
                // Adding SLOTS keeps the value non-negative, since % of a negative number is
                // negative in Java: up from slot 0 gives (0 + 9 - 1) % 9 = 8.
                focus = (focus + SLOTS - 1) % SLOTS;
                return 3;
            case 2:
                focus = (focus + 1) % SLOTS;
                return 3;
            case 7:
            case 6:
                return choose();
            case 5:
            case 8:
                return 2;
        }
        char c = key.getFirstChar();
        if (c >= '1' && c <= '9') {
            // A digit both focuses its slot ('1' is slot 0) and chooses it at once.
            focus = c - '1';
            return choose();
        }
        // While picking, '#' does not empty slots.
        if (c == '#' && !picking) {
            Codec list = hotkeys();
            if (list.getHotkeyAt(focus) != null) {
                list.logHotkeyAction("d", focus);
                list.removeHotkey(focus);
                places = null;
            }
            return 3;
        }
        if (c == '*') {
            return 2;
        }
        return 3;
    }

    public final int handleInput(InputEvent event) {
        if (!event.isTap()) {
            return 3;
        }
        // top and rowHeight come from the last paint and onEnter.
        int row = (event.startY - top) / rowHeight;
        if (row < 0 || row >= SLOTS) {
            return 3;
        }
        // A tap on the focused row chooses it; a tap on any other row only moves the focus.
        if (row == focus) {
            return choose();
        }
        focus = row;
        return 3;
    }

    public final Badge getPrimaryKind() {
        return FontCatalog.backCommand;
    }

    public final Badge getSecondaryKind() {
        return FontCatalog.acceptCommand;
    }

    public final void paint(Canvas2 g) {
        int width = g.getClipX() + g.getClipWidth();
        int height = g.getClipY() + g.getClipHeight();
        String title = OptionsMenu.cmdRefresh.text;
        g.setGraphicsColor(0xffffffff);
        g.fillRect(0, 0, width, height);
        titleFont.setColor(0xff000000);
        titleFont.drawText(g, title, 4, 2);
        // Kept for handleInput, which maps taps to rows with the same top.
        top = titleFont.getFontHeight() + 6;
        for (int slot = 0; slot < SLOTS; slot++) {
            int y = top + slot * rowHeight;
            if (slot == focus) {
                g.setGraphicsColor(0xffc9dcf7);
                g.fillRect(0, y, width, rowHeight);
            }
            font.setColor(0xff000000);
            font.drawText(g, rowText(slot), 6, y + 3);
        }
    }

    public final void onLayout() {
        // Rows are placed at each paint.
    }

    // ---- the directions form's place picker

    public final boolean hasSearch() {
        Codec list = hotkeys();
        for (int slot = 0; slot < SLOTS; slot++) {
            if (list.getHotkeyAt(slot) != null) {
                return true;
            }
        }
        return false;
    }

    /** The favourites list looks nothing up: no status text. */
    public final void startSearch(String status) {
        // picking is set before onEnter, and onEnter leaves it as it is.
        picking = true;
        pending = null;
        onEnter();
    }

    public final int getSelectedIndex() {
        return focus;
    }

    public final RequestTask getResult(int index, boolean select) {
        RequestTask entry = hotkeys().getHotkeyAt(index);
        // With select false the entry is only looked at, and chosen is unchanged.
        if (select) {
            chosen = entry;
        }
        return entry;
    }

    public final void relayout() {
        onLayout();
    }

    public final void close() {
        picking = false;
        chosen = null;
    }

    // ---- the favourites overlay: the places among the slots, by slot

    /** Places of the slots (null for routes and empty slots), read again after any change. */
    private Object[] places() {
        // Built once and cached; storing or emptying a slot here resets it to null.
        if (places == null) {
            Object[] read = new Object[SLOTS];
            Codec list = hotkeys();
            for (int slot = 0; slot < SLOTS; slot++) {
                Object entry = list.getHotkeyAt(slot);
                // Routes and empty slots get no marker; only search results (ProtoReader) are
                // places.
                read[slot] = entry instanceof ProtoReader ? entry : null;
            }
            places = read;
        }
        return places;
    }

    public final int getCount() {
        return SLOTS;
    }

    /**
     * Items are ordered by slot.
     */
    public final int getIndexAt(int order) {
        return order;
    }

    public final Object getItem(int index) {
        // index must be 0 to 8.
        return places()[index];
    }

    public final int getMode() {
        return mode;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    public final Object getSelectedItem() {
        return getItem(focus);
    }

    public final void setSelectedIndex(int index) {
        // Negative values go to slot 0, and larger ones wrap: 11 becomes 2.
        focus = index < 0 ? 0 : index % SLOTS;
    }
}

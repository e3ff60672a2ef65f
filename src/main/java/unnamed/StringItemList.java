package unnamed;

/**
 * A list of places to choose from, with an optional title and subtitle. The selection index is
 * capacity() and the selection state readByte(): 0 none, 1 an item is selected, 3 the whole
 * list is shown.
 */
public class StringItemList implements SelectionModel {
    private final StringItem[] items;
    public String title;
    public String subtitle;
    /** How the list is shown: 3 shows the items on the map. */
    public int displayMode;
    private int selected;
    private byte state;

    public StringItemList(StringItem[] items, Object title, Object subtitle, int displayMode) {
        // Null items become an empty list, so size() is 0, never an exception.
        this.items = items == null ? new StringItem[0] : items;
        this.title = title == null ? null : title.toString();
        this.subtitle = subtitle == null ? null : subtitle.toString();
        this.displayMode = displayMode;
        this.selected = -1;
        this.state = (byte) 0;
    }

    /** The row of the pane at the given position among its focusable rows, or null. */
    public static Object itemAt(ScrollPane pane, int index) {
        for (int i = 0; pane != null && i < pane.getChildCount(); i++) {
            // The countdown applies only to focusable rows, so index 0 is the first focusable row.
            if (pane.getChild(i).focusable && index-- == 0) {
                return pane.getChild(i);
            }
        }
        return null;
    }

    public boolean hasTitle() {
        return !StringUtil.isEmpty(title);
    }

    public boolean hasSubtitle() {
        return !StringUtil.isEmpty(subtitle);
    }

    public int size() {
        return items.length;
    }

    public ItemState getBufferAt(int index) {
        return index >= 0 && index < items.length ? items[index] : null;
    }

    public Object getBuffer() {
        // State 0 hides the selection even when an index is set.
        return state == 0 ? null : getBufferAt(selected);
    }

    /** Drawing order: the selected item comes last so it is drawn on top. */
    public int indexAt(int order) {
        if (selected < 0 || selected >= items.length) {
            return order;
        }
        // With 4 items and item 1 selected, orders 0 to 3 map to 0, 2, 3, 1.
        if (order == items.length - 1) {
            return selected;
        }
        return order < selected ? order : order + 1;
    }

    public int capacity() {
        return selected;
    }

    public void seek(int index) {
        // Sets state 1 even for an index outside the list, where getBuffer then gives null.
        selected = index;
        state = (byte) 1;
    }

    public byte readByte() {
        return state;
    }

    public void writeByte(byte state) {
        this.state = state;
    }
}

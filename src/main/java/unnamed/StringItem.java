package unnamed;

/**
 * One place offered in a selection list: its text, map position, place type and icon.
 */
public class StringItem implements ItemState {
    private final String text;
    private final ItemList position;
    public final int type;
    public final String subtitle;
    public final String detail;
    private final byte kind;
    /** Marker icon of the place type. */
    public ImageWrapper icon;

    public StringItem(String text, Object position, int type, String subtitle, String detail, byte kind) {
        this.text = text;
        // A position that is not an ItemList throws ClassCastException here.
        this.position = (ItemList) position;
        this.type = type;
        this.subtitle = subtitle;
        this.detail = detail;
        this.kind = kind;
    }

    public String getText() {
        return text;
    }

    public ItemList getBounds() {
        return position;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Returns the same byte as getKind.
     */
    public byte getMode() {
        return kind;
    }

    /**
     * Returns the same position as getBounds.
     */
    public ItemList getStyle() {
        return position;
    }
}

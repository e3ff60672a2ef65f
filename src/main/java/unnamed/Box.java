package unnamed;

/**
 * Places its items in a row (horizontal) or a column, with a gap between them; its size grows
 * to hold them.
 */
public class Box extends NodeContainer {
    private final boolean horizontal;
    private final int gap;

    public Box() {
        this(true, 0);
    }

    public Box(boolean horizontal, int gap) {
        // Starts empty at (0, 0); place grows it from there.
        super(0, 0, 0, 0);
        this.horizontal = horizontal;
        this.gap = gap;
    }

    public void addItem(Region region) {
        place(region);
    }

    /** Adds an item after the last one and grows the box around it. */
    public final void place(Item item) {
        // Each item goes right after the last child. For example, horizontal with gap 4, a last
        // child at x 0 with width 30 puts the next item at x 34.
        if (getChildCount() > 0) {
            Item last = getLastChild();
            if (horizontal) {
                item.setX(last.offsetX + last.getWidth() + gap);
                item.setY(0);
            } else {
                item.setX(0);
                item.setY(last.offsetY + last.getHeight() + gap);
            }
        } else {
            item.setX(0);
            item.setY(0);
        }
        addChild(item);
        // The size only grows, so it never shrinks below earlier items.
        setWidth(Math.max(getWidth(), item.offsetX + item.getWidth()));
        setHeight(Math.max(getHeight(), item.offsetY + item.getHeight()));
    }

    public int getPreferredHeight() {
        return getHeight();
    }
}

package unnamed;

/**
 * Places its parts in a row (horizontal) or a column, gap pixels apart, and grows to hold them.
 */
public final class StackLayout extends NodeContainer implements Component {
    private final boolean horizontal;
    private final int gap;

    public StackLayout(boolean horizontal, int gap) {
        this.horizontal = horizontal;
        this.gap = gap;
    }

    public void add(Component component) {
        Item item = (Item) component;
        // The first part keeps its own location. Later parts follow the last one after the gap and
        // keep their other coordinate.
        if (getChildCount() > 0) {
            Item last = getLastChild();
            if (horizontal) {
                item.setLocation(last.getRight() + gap, item.offsetY);
            } else {
                item.setLocation(item.offsetX, last.getBottom() + gap);
            }
        }
        addChild(item);
        // The layout only grows; adding a part never shrinks it.
        setSize(Math.max(width, item.getRight()), Math.max(height, item.getBottom()));
    }
}

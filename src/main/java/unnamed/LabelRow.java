package unnamed;

/**
 * A group of labels kept together as one row item: each added label goes below the previous one,
 * or to its right when the row is horizontal. Labels keep their own indent.
 */
public final class LabelRow extends NodeContainer {
    private final boolean horizontal;

    public LabelRow(boolean horizontal) {
        this.horizontal = horizontal;
    }

    public final void add(Item label) {
        // The first label keeps its own place. Later ones move on one axis only and keep the other
        // coordinate as set.
        if (hasChildren()) {
            Item last = getLastChild();
            if (horizontal) {
                label.setX(last.getRight());
            } else {
                label.setY(last.getBottom());
            }
        }

        addChild(label);
        // The row only grows, so a label's own indent counts toward the width.
        setSize(Math.max(width, label.getRight()), Math.max(height, label.getBottom()));
    }
}

package unnamed;

/**
 * Text lines kept together as one focusable block in a form (one route choice, say).
 */
public class ItemGroup extends NodeContainer {
    private final boolean horizontal;
    private final int padding;

    public ItemGroup() {
        this(false, 0);
    }

    /**
     * @param horizontal lines side by side instead of one under the other
     * @param padding space around and between the lines
     */
    public ItemGroup(boolean horizontal, int padding) {
        // An empty group is zero wide and has just its top and bottom padding as height.
        super(0, 0, 0, padding * 2);
        this.horizontal = horizontal;
        this.padding = padding;
        focusable = true;
    }

    public void add(WrappedLabel2 label) {
        if (horizontal) {
            // Each label starts one padding past the previous right edge. With padding 2 and
            // widths 10 and 20, x is 2 then 14, and the width 14 then 36.
            int x = getChildCount() == 0 ? padding : getLastChild().getRight() + padding;
            label.setX(x);
            label.setY(padding);
            setWidth(x + label.getWidth() + padding);
            setHeight(Math.max(getHeight(), label.getHeight() + padding * 2));
        } else {
            int y = getChildCount() == 0 ? padding : getLastChild().getBottom() + padding;
            label.setX(padding);
            label.setY(y);
            setWidth(Math.max(getWidth(), label.getWidth() + padding * 2));
            setHeight(y + label.getHeight() + padding);
        }
        addChild(label);
    }

    /** A vertical group made narrower (by the form it is added to) narrows its lines to fit inside it. */
    public void onLayout(int prevX, int prevWidth) {
        // Only a narrowed vertical group is redone. Widening, or any horizontal group, keeps the
        // lines as they are.
        if (!horizontal && width < prevWidth) {
            int y = padding;
            for (int i = 0; i < getChildCount(); ++i) {
                Item line = getChild(i);
                // Lines are narrowed, never widened. Height is read after setWidth, so a line that
                // changes height moves those below it.
                line.setWidth(Math.min(line.width, width - padding * 2));
                line.setY(y);
                y += line.height + padding;
            }
            setHeight(y);
        }
    }

    /** The group takes the focus as a whole; select on it reports -3 like an action row. */
    public boolean isPassThrough() {
        return focusable;
    }

    public int findChildForEvent(KeyStroke event) {
        // While focused, this key goes to the group as a whole (-3) instead of to a child line.
        return isFocused() && event.secondTo == 7 ? -3 : super.findChildForEvent(event);
    }

    public void paint(Canvas2 canvas, int x, int y) {
        if (isFocused()) {
            // The frame is drawn first so the lines paint over it.
            LayoutBox.paintFrame(canvas, x, y, this);
        }
        super.paint(canvas, x, y);
    }
}

package unnamed;

import java.util.Vector;

/**
 * The container side of a page box: a LayoutBox lays out its items (LayoutBox.items) and places them
 * here as children in flow order, floats after them. A box that is focusable on its own is a
 * leaf for focus (isPassThrough) and takes the focus itself.
 */
public abstract class BaseBox extends NodeContainer {
    /** Set on browser pages: measuring lays the page out at once, so its pane sees its height. */
    public boolean autoLayout;

    public BaseBox() {
    }

    private Vector items() {
        // Every BaseBox must also be a LayoutBox, or this cast throws ClassCastException.
        return ((LayoutBox)this).items;
    }

    public boolean isEnabled() {
        return this.isPassThrough();
    }

    /** Puts the item at the flow index, moving it there if it is elsewhere. */
    public void placeBox(Item item, int index) {
        // Already at that index: nothing moves, so the focus and the selection stay as they are.
        if (index < this.getChildCount() && this.getChild(index) == item) {
            return;
        }
        // Removing first keeps the item from being a child twice; later children then shift down
        // by one.
        if (item.parent == this) {
            this.removeChild(item);
        }
        // The clamp keeps the index in range when removal shrank the list or the flow index runs
        // past the children; the item then goes last.
        this.insertChild(item, Math.min(index, this.getChildCount()));
    }

    /** Floats and positioned boxes go after the flow. */
    public void placeFloat(LayoutBox box) {
        if (box.parent != this) {
            this.addChild(box);
        }
    }

    /** A table cell is kept as a child wherever it is. */
    public void prepareChild(LayoutBox box) {
        this.placeFloat(box);
    }

    /**
     * Before a layout pass: children that are no longer items of this box are dropped; the others
     * stay, so the focus survives a new layout.
     */
    public void resetSizes() {
        Vector items = this.items();
        // Walks backwards so removeChildAt does not shift children not yet checked.
        for (int i = this.getChildCount() - 1; i >= 0; --i) {
            if (!items.contains(this.getChild(i))) {
                this.removeChildAt(i);
            }
        }
    }

    public void resetChildren() {
        this.resetSizes();
    }

    /** Width for a set width with its insets, otherwise the widest line of the content. */
    public int computeBoxWidth(int available) {
        LayoutBox box = (LayoutBox)this;
        return box.node.style.hasFlag(52, true) ? box.getTotalWidth(available) : box.getPreferredHeight(available);
    }

    /** Lays the box out for the given space, as a pane measures its content. */
    public void setWidth(int width, int height) {
        // measure calls the one-argument setWidth, a different overload, so this does not recurse.
        this.measure(width, height);
    }

    public void measure(int width, int height) {
        this.onMeasure(width, height);
        LayoutBox box = (LayoutBox)this;
        // Layout uses the width onMeasure just set; a box with no node is only measured.
        if (this.autoLayout && box.node != null) {
            box.layout(this.width, null, false);
        }
    }

    public void onMeasure(int width, int height) {
        this.setWidth(width);
    }

    /** The outermost box of the page. */
    public Item owner() {
        Item top = this;
        // Stops below the first ancestor that is not a BaseBox; a box with no BaseBox parent is
        // its own owner.
        while (top.parent instanceof BaseBox) {
            top = top.parent;
        }
        return top;
    }

    /** A field's value changed: the page is painted again, as other fields may follow it. */
    public void notifyChanged() {
        this.owner().invalidate();
    }

    /** The deepest item on the selected path. */
    public Item getFocused() {
        Item item = this;
        // Stops at a leaf, or at a container with nothing selected, which is returned itself.
        while (item instanceof NodeContainer) {
            Item selected = ((NodeContainer)item).getSelectedChild();
            if (selected == null) {
                break;
            }
            item = selected;
        }
        return item;
    }

    /** How many items inside can take the focus. */
    public int getNodeCount() {
        return countFocusable(this);
    }

    private static int countFocusable(NodeContainer container) {
        int count = 0;
        for (int i = 0; i < container.getChildCount(); ++i) {
            Item child = container.getChild(i);
            // A focusable child counts once and its insides are not counted; only unfocusable
            // containers are searched.
            if (child.isEnabled()) {
                ++count;
            } else if (child instanceof NodeContainer) {
                count += countFocusable((NodeContainer)child);
            }
        }
        return count;
    }

    /** Focuses the focusable item at (x, y), or with inside false the nearest one. */
    public void relayout(int x, int y, boolean inside) {
        this.findNearest(x, y, new int[2], true, inside);
    }
}

package unnamed;

/**
 * Text rows of the pick lists: a label indented by indent pixels and as wide as the list, and the
 * key a list is tagged with.
 */
public final class ItemFactory {
    /**
     * Static helpers only, never instantiated.
     */
    private ItemFactory() {
    }

    /** A choice row; editable rows show the edit badge (right key -4), as recent places do. */
    public static WrappedLabel createText(ScrollPane parent, String text, boolean editable, int indent, int width) {
        TextPainter font = StyleFactory.createRegular(false);
        // The row is as wide as the list's scrollable area at most (callers give the screen width).
        width = Math.min(width, parent.getScrollableWidth());
        // Adds the row to the list itself; callers receive the label already placed.
        WrappedLabel label = new WrappedLabel(0, 0, width, indent, 0, font, text, editable, CharFormatter.create().glyphFont);
        label.focusable = true;
        parent.addItem(label);
        return label;
    }

    public static String getNodeKey(ScrollPane list) {
        return list.nodeKey;
    }

    public static void setNodeKey(ScrollPane list, String key) {
        list.nodeKey = key;
    }
}

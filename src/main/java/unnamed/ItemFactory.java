package unnamed;

/**
 * Text rows of the pick lists: a label indented by indent pixels and as wide as the list, and the
 * key a list is tagged with.
 */
public final class ItemFactory {
    private ItemFactory() {
    }

    public static WrappedLabel createText(ScrollPane parent, String text, boolean focusable, int indent, int width) {
        TextPainter font = StyleFactory.createRegular(false);
        WrappedLabel label = new WrappedLabel(0, 0, width, indent, 0, font, text, false, CharFormatter.create().glyphFont);
        label.focusable = focusable;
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

package unnamed;

/**
 * The part of the screen that drawn menus may use (between top and bottom, up to rightEdge),
 * with the glyphs they draw, taken from the shared screen resources.
 */
public final class ItemSet {
    /**
     * Cached bounds, shared by every caller of getInstance.
     */
    private static ItemSet instance;

    public int top;
    public int bottom;
    public int rightEdge;
    public GlyphRenderer glyphs;

    private ItemSet(CharFormatter resources) {
        this.top = 0;
        this.bottom = resources.getScreenHeight(false);
        this.rightEdge = resources.getScreenWidth();
        this.glyphs = resources.glyphFont;
    }

    public static ItemSet getInstance() {
        CharFormatter resources = CharFormatter.create();
        // Rebuilt only when the screen width differs from the cached rightEdge. A change of height
        // alone keeps the old bottom.
        if (instance == null || instance.rightEdge != resources.getScreenWidth()) {
            instance = new ItemSet(resources);
        }
        return instance;
    }

    public static String glyph(char c) {
        return CharFormatter.glyph(c);
    }

    /**
     * The name of a key as shown after a menu label: its glyph in brackets. 'L' is the my-location
     * key, the 0 key (MapController's key '0', OptionsMenu's shortcut for it).
     */
    public static String keyName(char key) {
        return new StringBuffer().append('(').append(CharFormatter.glyph(key == 'L' ? '0' : key)).append(')').toString();
    }

    /** Position of item among the focusable rows of a list (the inverse of rowAt), or -1. */
    public static int indexOfRow(ScrollPane pane, Item item) {
        // Counts only enabled children before item. A disabled item still gets a position: the one
        // the next enabled row would have.
        int row = 0;
        for (int i = 0; i < pane.getChildCount(); ++i) {
            Item child = pane.getChild(i);
            if (child == item) {
                return row;
            }
            if (child.isEnabled()) {
                ++row;
            }
        }
        return -1;
    }

    /** The focusable row at index among the focusable rows of a list (indexOfRow), null when out of range. */
    public static Item rowAt(ScrollPane pane, int index) {
        for (int i = 0; i < pane.getChildCount(); ++i) {
            Item child = pane.getChild(i);
            // The short-circuit decrements index only for enabled children, so disabled rows use
            // no index. A negative index never matches and gives null.
            if (child.isEnabled() && index-- == 0) {
                return child;
            }
        }
        return null;
    }
}

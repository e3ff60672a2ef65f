package unnamed;

/**
 * Abstract panel screen that builds a list of text nodes
 * and draws a painter.
 */
public abstract class AbstractPanel extends AbstractScreen implements CommandHandler {
    /** Key for optional wildcard entry. */
    private static final String wildcardKey = AppContext.getString(366);
    /** Primary entry key given in constructor call. */
    private final String primaryKey;
    /** Title passed to the canvas. */
    private final String title;
    /** Node key used when the spec's kind is not 0. */
    public final String altText;

    /** Node key used when the spec's kind is 0. */
    public final String text;
    public final TextPainter font;

    /** The painter drawn by {@link #paint(Canvas2)}. */
    public OutlinedBox painter;

    public ScrollPane selection;

    public Canvas2 canvas;

    /** Creates the canvas. */
    private AppContext toolkit;

    public abstract boolean isSelectable(int node);

    public abstract void refresh();

    public abstract RecordListBase getSpec();

    public AbstractPanel(NavigationController parent, Config cfg, String key, String title, String panel, String altText, OptionsMenu menu) {
        super(parent, cfg);
        this.primaryKey = key;
        this.title = title;
        this.text = panel;
        this.altText = altText;

        AppContext vm = AppContext.current();
        font = StyleFactory.createRegular(true);
        this.toolkit = vm.getToolkit();
    }

    public final WrappedLabel createTextNode(ScrollPane parent,
            String s, boolean focus) {
        return createTextNodeAt(parent, s, focus, TruncatedLabel.getLineHeight(font));
    }

    public final WrappedLabel createTextNodeAt(ScrollPane parent, String s, boolean focus, int height) {
        return ItemFactory.createText(parent, s, focus, height, resources.screenWidth);
    }

    /**
     * Extracts accumulated preferred width from the Flow container.
     * @param gp the Flow from which the width will be returned
     * @return the accumulated child element's width
     */
    public static int countOf(ScrollPane gp) {
        return gp.getScrollableWidth();
    }

    /**
     * Directly update the content of the screen.
     */
    public final void refreshNow() {
        refresh();
    }

    /** Rebuilds the content for a new screen size. */
    public void relayout() {
        onLayout();
    }

    /** Advances the painter's animation; true while it still runs. */
    public final boolean tickPainter(OutlinedBox p) {
        return advanceTimer(p);
    }

    public void onLayout() {
        // An inactive screen does not refresh on layout.
        if (!active) {
            return;
        }

        int oldIndex = -1;
        if (selection != null) {
            oldIndex = selection.getSelectedIndex();
            // The index of the selected child is saved, because refresh rebuilds the list and
            // would lose the selection.
            oldIndex = selection.toChildIndex(oldIndex);
        }
        // refresh data
        refresh();
        // restore selection
        if (oldIndex != -1) {
            // The rebuilt list focuses its child at the saved index (selectAt takes a direction).
            selection.focus(CharFormatter.itemAt(selection, oldIndex));
        }
    }

    public void onEnter() {
        // set up the canvas
        canvas = toolkit.createCanvas(this, title, FontCatalog.okCommand,
                FontCatalog.cancelCommand);
        // This is a refresh delay of 200 ms, which is five frames a second.
        canvas.setRefreshDelay(1000 / 5);
    }

    public void onExit() {
        canvas = null;
        selection = null;
        painter = null;
    }

    /**
     * Checks if the Flow container is the wildcard node.
     * @param list the Flow container
     * @return true if {@link ItemFactory#getNodeKey(ScrollPane)} returns the Wildcard key
     */
    public static boolean isWildcard(ScrollPane list) {
        return wildcardKey.equals(ItemFactory.getNodeKey(list));
    }

    /**
     * Checks if the flow matches the primary ID given in the C'tor.
     */
    public final boolean matchesPrimary(ScrollPane list) {
        return primaryKey.equals(ItemFactory.getNodeKey(list));
    }

    public boolean tickFrame(boolean restart) {
        return tickPainter(painter);
    }

    public void paint(Canvas2 g) {
        // painter is null before being set and after onExit, so this call throws in those states.
        painter.draw(g, 0, 0);
    }

    public final Item getPrimaryNode(ScrollPane gp) {
        return createTextNode(gp, primaryKey, false);
    }

    public final Item getWildcardNode(ScrollPane gp) {
        WrappedLabel node = createTextNode(gp, wildcardKey, false);
        node.setMask('*', true);
        return node;
    }

    public final Item buildNodes(ScrollPane gp) {
        RecordListBase pl = getSpec();
        String[] ids = pl.getKeys();
        int type = pl. getKind();
        // The spec's kind decides which key the node is tagged with, and so whether
        // matchesPrimary-style key checks match.
        String panelTitle = type == 0 ? text : altText;

        ItemFactory.setNodeKey(gp, panelTitle);

        WrappedLabel last = null;
        for (int i = 0; i < ids.length; i++) {
            last = createTextNode(gp, ids[i], isSelectable(i));
        }
        // For an empty key list this returns null.
        return last;
    }
}

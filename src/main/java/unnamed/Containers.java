package unnamed;

/**
 * Child lookups on scroll panes.
 */
public final class Containers {
    private Containers() {
    }

    /**
     * Index of item among the pane's action rows (links, WrappedLabel, and buttons, ActionPanel;
     * headings and texts are neither), -1 when it is null or not one there: OptionsScreen tells its
     * actions by it, its Done button coming after its links.
     */
    public static int indexOfChild(ScrollPane pane, Item item) {
        if (pane == null || !isAction(item)) {
            return -1;
        }
        // Only action rows are counted, so headings and texts before item do not shift its index:
        // heading, link, text, link, button gives the button index 2.
        int actions = 0;
        for (int i = 0; i < pane.getChildCount(); i++) {
            Item child = pane.getChild(i);
            if (child == item) {
                return actions;
            }
            if (isAction(child)) {
                actions++;
            }
        }
        // Item is an action row but not a child of this pane.
        return -1;
    }

    private static boolean isAction(Item item) {
        return item instanceof WrappedLabel || item instanceof ActionPanel;
    }
}

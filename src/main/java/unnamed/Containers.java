package unnamed;

/**
 * Child lookups on scroll panes.
 */
public final class Containers {
    private Containers() {
    }

    /**
     * Index of item among the pane's link rows (WrappedLabel; headings, texts and buttons are not
     * links), -1 when it is null or not a link there: OptionsScreen tells its actions by it.
     */
    public static int indexOfChild(ScrollPane pane, Item item) {
        if (pane == null || !(item instanceof WrappedLabel)) {
            return -1;
        }
        int links = 0;
        for (int i = 0; i < pane.getChildCount(); i++) {
            Item child = pane.getChild(i);
            if (child == item) {
                return links;
            }
            if (child instanceof WrappedLabel) {
                links++;
            }
        }
        return -1;
    }
}

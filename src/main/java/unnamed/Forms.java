package unnamed;

/**
 * Layouts of the form screens.
 */
public final class Forms {
    private Forms() {
    }

    /** A framed form with a scroll pane as its content; see CharFormatter.createLayout. */
    public static FramedBox createLayout(boolean fullScreen, boolean list) {
        // Delegates to the shared CharFormatter instance.
        return CharFormatter.getInstance().createLayout(fullScreen, list);
    }
}

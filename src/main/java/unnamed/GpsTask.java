package unnamed;

/**
 * "My location": asks the location provider for a fix and reports how it went in state, which
 * NavigationController.processTasks turns into the controller's next step. While it waits, a
 * line at the bottom of the map says so; select asks for a search near the place once found,
 * back cancels.
 */
public final class GpsTask extends AbstractScreen {
    /** Still locating. */
    public static final int LOCATING = 0;
    /** Location is switched off (help's location page). */
    public static final int OFF = 1;
    /** A fix is there: the map moves to it. */
    public static final int FOUND = 2;
    /** No fix in time: the map follows the fix when it comes. */
    public static final int WAITING = 3;
    /** A fix is there and a search near it was asked for. */
    public static final int NEARBY = 4;
    /** The provider has no way to locate. */
    public static final int UNAVAILABLE = 5;
    /** The user cancelled. */
    public static final int CANCELLED = 6;

    /**
     * 12 seconds; after that, tickFrame settles on WAITING.
     */
    private static final long FIX_WAIT = 12000L;

    public int state;
    private final NetworkSender mapView;
    private TextPainter font;
    private long startedAt;
    private boolean nearby;
    private boolean done;

    public GpsTask(NavigationController manager, NetworkSender mapView) {
        super(manager, null);
        this.mapView = mapView;
    }

    private static Persistable2 provider() {
        return SearchSerializer.locationStore;
    }

    /**
     * Every field is reset, so entering again starts a new attempt rather than resuming an old
     * outcome.
     */
    public final void onEnter() {
        font = StyleFactory.createRegular(false);
        startedAt = System.currentTimeMillis();
        nearby = false;
        done = false;
        state = LOCATING;
        Persistable2 provider = provider();
        // Switched off is checked before unavailable. A fix already there finishes at once;
        // otherwise tickFrame polls for it.
        if (provider == null || !provider.isEnabled()) {
            finish(OFF);
        } else if (!provider.isActive()) {
            finish(UNAVAILABLE);
        } else if (provider.isFixed()) {
            onFix();
        }
    }

    public final void onExit() {
        font = null;
    }

    /**
     * True once the task has an outcome; the controller then ends it through processTasks.
     */
    public final boolean isDone() {
        return done;
    }

    private void finish(int outcome) {
        state = outcome;
        done = true;
    }

    public final void onFix() {
        // Once done, later fixes or errors no longer change state; the first outcome stands.
        if (!done) {
            Persistable2 provider = provider();
            if (provider != null && provider.isFixed()) {
                mapView.setLocation(provider.getLatLng());
            }
            // A select or tap made before the fix arrived turns the outcome into NEARBY.
            finish(nearby ? NEARBY : FOUND);
        }
    }

    public final void onError(int code) {
        if (!done) {
            finish(UNAVAILABLE);
        }
    }

    public final boolean tickFrame(boolean force) {
        if (done) {
            // Once finished, the task asks for no repaint of its own.
            return force;
        }
        Persistable2 provider = provider();
        if (provider != null && provider.isFixed()) {
            onFix();
            return true;
        }
        // The timeout is only checked when a frame ticks, so WAITING can come somewhat after 12
        // seconds.
        if (System.currentTimeMillis() - startedAt > FIX_WAIT) {
            finish(WAITING);
            return true;
        }
        return force;
    }

    public final int handleEvent(KeyStroke key) {
        // Keys 8 and 5 cancel; key 7 (select) marks the nearby search.
        if (key.secondTo == 8 || key.secondTo == 5) {
            finish(CANCELLED);
            return 1;
        }
        if (key.secondTo == 7) {
            nearby = true;
            return 3;
        }
        // The map shows behind the line: it takes the other keys (MapController, result 5).
        return done ? 1 : 5;
    }

    public final int handleInput(InputEvent event) {
        if (event.isTap()) {
            nearby = true;
        }
        // A tap marks the nearby search but never finishes the task.
        return 3;
    }

    public final Badge getPrimaryKind() {
        return FontCatalog.cancelCommand;
    }

    public final void paint(Canvas2 g) {
        String text = nearby ? PageScreen.fourthKey : AppContext.getString(499);
        int width = g.getClipX() + g.getClipWidth();
        int height = g.getClipY() + g.getClipHeight();
        int lineHeight = font.getFontHeight() + 4;
        // The band's top is two line heights above the bottom, so one line stays free beneath it.
        int y = height - 2 * lineHeight;
        g.setGraphicsColor(0xe0ffffff);
        g.fillRect(0, y, width, lineHeight);
        g.setGraphicsColor(0xff000000);
        g.drawLine(0, y, width, y);
        font.setColor(0xff000000);
        font.drawText(g, text, (width - font.stringWidth(text)) / 2, y + 2);
    }

    public final void onLayout() {
        // One line at the bottom, placed at each paint.
    }
}

/*
 * Builds six text lines when the screen is entered, paints them top to bottom on a white
 * background, and drops them on exit, so paint depends on onEnter having run first.
 */
package unnamed;

import com.google.googlenav.GoogleNav;

/**
 * The program's network and build information, opened from the header line of help: version,
 * platform id, server, the session's traffic, the feature tags and the map position. Back or
 * select closes it.
 */
public final class NetworkTask extends AbstractScreen {
    private final Object tags;
    private final Object device;
    private final NetworkSender mapView;
    private String[] lines;
    private TextPainter font;

    public NetworkTask(NavigationController manager, Object tags, Object device, NetworkSender mapView) {
        super(manager, null);
        this.tags = tags;
        this.device = device;
        this.mapView = mapView;
    }

    public final void onEnter() {
        font = StyleFactory.createRegular(false);
        // A device that is not a GoogleNav gives an empty platform line, as do a missing sender,
        // tags or map centre below, so the array keeps six entries.
        String platform = device instanceof GoogleNav ? ((GoogleNav) device).getPlatformId() : "";
        NetworkSender sender = NetworkSender.getInstance();
        ItemList center = mapView.getCenter();
        lines = new String[] {
            "v" + AppContext.getVersion(),
            platform,
            Codec.getSettings().getServerUrl(),
            sender != null ? sender.totalBytes + " B" : "",
            tags != null ? tags.toString() : "",
            center != null ? center.format() + " z" + mapView.getZoom().level : ""
        };
    }

    public final void onExit() {
        // After this, paint must not run until the next onEnter, since it reads lines.length.
        lines = null;
    }

    /**
     * Returns force unchanged; nothing shown here changes between onEnter and onExit.
     */
    public final boolean tickFrame(boolean force) {
        return force;
    }

    public final int handleEvent(KeyStroke key) {
        // Three key codes return 2; any other key returns 3, as does non-tap input in handleInput.
        if (key.secondTo == 8 || key.secondTo == 5 || key.secondTo == 7) {
            return 2;
        }
        return 3;
    }

    public final int handleInput(InputEvent event) {
        return event.isTap() ? 2 : 3;
    }

    public final Badge getPrimaryKind() {
        return FontCatalog.backCommand;
    }

    public final void paint(Canvas2 g) {
        // The clip's right and bottom edges bound a fill that starts at the origin.
        int width = g.getClipX() + g.getClipWidth();
        int height = g.getClipY() + g.getClipHeight();
        g.setGraphicsColor(0xffffffff);
        g.fillRect(0, 0, width, height);
        font.setColor(0xff000000);
        int y = 4;
        for (int i = 0; i < lines.length; i++) {
            font.drawText(g, lines[i], 4, y);
            // Each line starts its font height plus 4 below the last: with a 12-pixel font, lines
            // start at y 4, 20, 36.
            y += font.getFontHeight() + 4;
        }
    }

    public final void onLayout() {
        // Lines are placed at each paint.
    }
}

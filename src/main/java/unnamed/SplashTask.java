package unnamed;

import java.io.IOException;

/**
 * The splash over the map canvas: the branding images and the version on white, shown at start
 * while the map gets ready (and again from help's title page). It ends by itself after a moment,
 * or on any key or tap.
 */
public final class SplashTask extends AbstractScreen {
    private static final long SHOW_TIME = 1500L;
    private ImageWrapper icon;
    private ImageWrapper text;
    private TextPainter font;
    private long shownAt;

    public SplashTask(NavigationController manager) {
        super(manager, null);
    }

    public final void onEnter() {
        // The show time is measured from here, so it restarts each time the splash is entered.
        shownAt = System.currentTimeMillis();
        font = StyleFactory.createRegular(false);
        try {
            // A failure on either image clears both, so the version is shown alone.
            icon = AppContext.getInstance().getResources().loadImage("/splash_screen_icon.png");
            text = AppContext.getInstance().getResources().loadImage("/splash_screen_text.png");
        } catch (IOException e) {
            // Without the images the version alone is shown.
            icon = null;
            text = null;
        }
    }

    public final void onExit() {
        // The images are dropped on exit and loaded again on the next enter.
        icon = null;
        text = null;
    }

    public final boolean tickFrame(boolean force) {
        // Reports true once, when it deactivates; otherwise it passes force through.
        if (active && System.currentTimeMillis() - shownAt >= SHOW_TIME) {
            deactivate();
            return true;
        }
        return force;
    }

    public final int handleEvent(KeyStroke key) {
        // Every key gives 2, as a tap does.
        return 2;
    }

    public final int handleInput(InputEvent event) {
        // Input other than a tap gives 3.
        return event.isTap() ? 2 : 3;
    }

    public final void paint(Canvas2 g) {
        // The size comes from the clip's right and bottom edges.
        int width = g.getClipX() + g.getClipWidth();
        int height = g.getClipY() + g.getClipHeight();
        g.setGraphicsColor(0xffffffff);
        g.fillRect(0, 0, width, height);
        String version = "v" + AppContext.getVersion();
        int total = font.getFontHeight();
        if (icon != null) {
            // Both images are set or cleared together in onEnter. The 20 is the two 10-pixel gaps:
            // icon 60, text 20 and font 14 give 114.
            total += icon.getHeight() + text.getHeight() + 20;
        }
        int y = (height - total) / 2;
        if (icon != null) {
            g.drawImage(icon, (width - icon.getWidth()) / 2, y);
            y += icon.getHeight() + 10;
            g.drawImage(text, (width - text.getWidth()) / 2, y);
            y += text.getHeight() + 10;
        }
        font.setColor(0xffaaaaaa);
        font.drawText(g, version, (width - font.stringWidth(version)) / 2, y);
    }

    public final void onLayout() {
        // Drawn from the canvas size at each paint; nothing is laid out ahead.
    }
}

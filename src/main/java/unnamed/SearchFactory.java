package unnamed;

import java.util.Vector;

/**
 * Builds the boxes and panels the map panels show and draws their markers (Base64's searchFactory
 * and toolkit): the result-list frame, the place bubble over the map, the step and chooser panels,
 * and the numbered pins of results and favourites. Sizes come from the shared screen resources
 * (CharFormatter.create()).
 *
 * Marker kinds (ItemState.getKind): 0 a small dot, 6 a favourite (a star), 12 an icon centred on its
 * point, 15 a flag standing beside it, any other kind a pin standing on its point.
 */
public final class SearchFactory {
    /** The glyphs (private-use characters) labels draw with. */
    public static GlyphRenderer glyphs = CharFormatter.create();

    /**
     * Kind 12 uses PIN_HEIGHT as its width too, so its icon area is square (20 by 20).
     */
    private static final int PIN_WIDTH = 15;
    private static final int PIN_HEIGHT = 20;
    private static final int DOT_SIZE = 7;

    /** Icons of route steps and options. */
    public IconCache iconCache;
    /** Icon of the service alerts row of a route; null draws the row without one. */
    public ImageWrapper alertIcon;

    private final CharFormatter resources;
    private final TextPainter numberFont;

    public SearchFactory() {
        this.resources = CharFormatter.create();
        this.iconCache = this.resources.routeIcons;
        this.numberFont = StyleFactory.createBold(false);
    }

    // ---- panels

    /**
     * The frame of the result list: one untitled column filling the screen (less the soft-key row
     * unless fullScreen), its content a scroll pane.
     */
    public static ItemListPanel createFrame(boolean fullScreen, boolean list, boolean middleKey) {
        // The method is static, so it reads the shared resources itself rather than
        // this.resources.
        CharFormatter resources = CharFormatter.create();
        TextPainter font = StyleFactory.createRegular(false);
        ItemListPanel frame = new ItemListPanel(0, 0, resources.getScreenWidth(),
            resources.getScreenHeight(fullScreen), font, false);
        ScrollPane column = CharFormatter.createColumn(frame);
        // The column takes focus only in list mode.
        column.focusable = list;
        Vector columns = new Vector(1);
        columns.addElement(new GameWidget(column, "", font));
        frame.setItems(columns);
        // Selects the only column.
        frame.setSelectedIndex(0);
        return frame;
    }

    /** The panel of route steps (wide layouts use the full screen height). */
    public ItemListPanel createScrollHolder(boolean fullScreen, boolean list, boolean wide) {
        // A wide layout forces full height, and the middle-key flag is always false here.
        return createFrame(fullScreen || wide, list, false);
    }

    /** The panel of a chooser over the map. */
    public ItemListPanel acquire(boolean fullScreen, boolean list, boolean touch) {
        // The touch flag is passed on as the middle-key flag.
        return createFrame(fullScreen, list, touch);
    }

    /** The bubble over the selected place: the lines of box, each in its painter. */
    public FramedBox createBox(Persistable2 box, int titleIndex) {
        int count = box.lines.size();
        String[] texts = new String[count];
        TextPainter[] fonts = new TextPainter[count];
        // Vector.copyInto throws when the array is too small, so linePainters must hold no more
        // entries than lines.
        box.lines.copyInto(texts);
        box.linePainters.copyInto(fonts);
        return createLayout(texts, fonts, titleIndex);
    }

    /** A bubble of lines, each in its font; its pointer is set later by whoever places it. */
    public FramedBox createLayout(String[] texts, TextPainter[] fonts, int titleIndex) {
        return this.resources.createBubble(texts, fonts, -1, -1);
    }

    /** A framed box around one component (a step row). */
    public FramedBox wrap(Component component) {
        Item item = (Item) component;
        // The border is maxColorIndex pixels on each side. The box is that much taller above and
        // below, and the item is moved in by one border.
        int border = OutlinedBox.maxColorIndex * 2;
        FramedBox box = new FramedBox(0, 0, getWidth(), item.height + border, true);
        item.setX(OutlinedBox.maxColorIndex);
        box.setChild(item);
        return box;
    }

    // ---- sizes (a tab panel is getTabPanelWidth wide and getTabPanelHeight high)

    public int getWidth() {
        return this.resources.getScreenWidth();
    }

    public int getHeight() {
        return this.resources.getScreenHeight(false);
    }

    public int getTabPanelWidth() {
        return this.resources.getScreenWidth();
    }

    public int getTabPanelHeight(boolean fullScreen) {
        return this.resources.getScreenHeight(fullScreen);
    }

    /** The strip kept free for swiping between tabs on touch screens. */
    public int getSwipeWidth() {
        // One bold line plus a border on each side.
        return this.numberFont.getFontHeight() + 2 * OutlinedBox.maxColorIndex;
    }

    /** Size of the area a step of span rows covers, at most the screen. */
    public int spanToWidth(int span) {
        // Two pin sizes per span, capped at the screen: span 3 gives 90 by 120 pixels.
        return Math.min(getWidth(), span * PIN_WIDTH * 2);
    }

    public int spanToHeight(int span) {
        return Math.min(getHeight(), span * PIN_HEIGHT * 2);
    }

    // ---- markers

    public static int widthFor(int kind) {
        switch (kind) {
            case 0:
                return DOT_SIZE;
            case 12:
                return PIN_HEIGHT;
            default:
                return PIN_WIDTH;
        }
    }

    public static int heightFor(int kind) {
        return kind == 0 ? DOT_SIZE : PIN_HEIGHT;
    }

    public int itemWidth(int kind) {
        return widthFor(kind);
    }

    public int itemHeight(int kind) {
        return heightFor(kind);
    }

    /** The marker of result index at (x, y), numbered index + 1 (up to 9, then a plain pin). */
    public void drawItem(Canvas2 canvas, int kind, int x, int y, int index) {
        int w = widthFor(kind);
        int h = heightFor(kind);
        switch (kind) {
            case 0:
                canvas.setGraphicsColor(0xFF2A4568);
                // The dot is centred on its point.
                canvas.fillArc(x - w / 2, y - h / 2, w, h, 0, 360);
                return;
            case 6:
                // A favourite (hotkey entries are kind 6): the star carries its slot number.
                drawStar(canvas, x, y - h / 2, h / 2);
                // Only slots 0 to 8 get a number (shown as 1 to 9); the rest are drawn bare.
                if (index >= 0 && index < 9) {
                    String label = String.valueOf(index + 1);
                    this.numberFont.setColor(0xFF000000);
                    this.numberFont.drawText(canvas, label, x - this.numberFont.stringWidth(label) / 2,
                        y - h / 2 - this.numberFont.getFontHeight() / 2);
                }
                return;
            case 12:
                // Kind 12 is centred on the point, kind 15 has its left edge at the point, and the
                // default has its tip at the point.
                drawPin(canvas, x - w / 2, y - h / 2, w, h, index);
                return;
            case 15:
                drawPin(canvas, x, y - h, w, h, index);
                return;
            default:
                drawPin(canvas, x - w / 2, y - h, w, h, index);
        }
    }

    /** A favourite marker: mode is its kind, slot its hotkey number less one. */
    public void drawIcon(Canvas2 canvas, byte mode, int x, int y, int slot) {
        drawItem(canvas, mode, x, y, slot);
    }

    /** An icon standing on (x, y); without an image a plain pin. */
    public void drawIcon(Canvas2 canvas, ImageWrapper icon, int x, int y) {
        if (icon != null) {
            canvas.drawImage(icon, x - icon.getWidth() / 2, y - icon.getHeight());
        } else {
            // Kind 2 falls to the default pin, and -1 leaves it unnumbered.
            drawItem(canvas, 2, x, y, -1);
        }
    }

    private void drawPin(Canvas2 canvas, int left, int top, int w, int h, int index) {
        // The head takes the top three quarters: h = 20 gives a head of 15, and the tip reaches
        // top + 20.
        int head = h - h / 4;
        canvas.setGraphicsColor(0xFFD03020);
        canvas.fillRoundRect(left, top, w, head, w / 2, w / 2);
        // The triangle starts one row inside the head, so no gap shows between them.
        canvas.fillTriangle(left + w / 4, top + head - 1, left + w - w / 4, top + head - 1, left + w / 2, top + h);
        canvas.setGraphicsColor(0xFF801010);
        // MIDP outlines cover one pixel more than the given size, hence w - 1 and head - 1.
        canvas.drawRoundRect(left, top, w - 1, head - 1, w / 2, w / 2);
        if (index >= 0 && index < 9) {
            String label = String.valueOf(index + 1);
            canvas.setGraphicsColor(0xFFFFFFFF);
            this.numberFont.setColor(0xFFFFFFFF);
            this.numberFont.drawText(canvas, label, left + (w - this.numberFont.stringWidth(label)) / 2,
                top + (head - this.numberFont.getFontHeight()) / 2);
        }
    }

    private static void drawStar(Canvas2 canvas, int x, int y, int r) {
        canvas.setGraphicsColor(0xFFF0C000);
        // An upward and a downward triangle of radius r around (x, y) overlap into a six-pointed
        // star.
        canvas.fillTriangle(x, y - r, x - r, y + r / 2, x + r, y + r / 2);
        canvas.fillTriangle(x, y + r, x - r, y - r / 2, x + r, y - r / 2);
    }
}

package unnamed;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds, as the callers use it, three roles under one name:
 * - the shared screen resources (getInstance/create): screen size, fonts and glyph sources,
 *   the boxes, frames and scroll panes screens are built from, the icon map, the key sizes of the
 *   on-screen keyboard, the state of the street-level view, and the glyph helpers;
 * - a page of search results (the Model of a result panel): query, range, items, selection and
 *   the display state (0 list, 1 one result on the map, 2 details, 3 all on the map);
 * - the data of a street-level panorama (the body of a type 40 reply): size, id, position and
 *   text, its tile count, and the listener its image tiles go to.
 * The resources draw the private-use glyphs themselves, so the class is also a GlyphRenderer.
 */
public class CharFormatter extends Location implements Model, GlyphRenderer {
    /** Marker that starts an in-line glyph in a text run. */
    private static final char GLYPH_MARKER = '\u0001';
    private static final short PAGE_VERSION = 1;
    private static final int DEFAULT_PAGE_SIZE = 10;

    private static CharFormatter instance;

    // Layout constants shared by the screens.
    public static final int padding = 4;
    public static final int headerHeight = 20;
    public static final int panelLeft = 0;
    public static final int panelTop = 0;

    // State of the street-level view (GameScreen) and of its report form (OptionsDialog).
    private static boolean busy;
    private static int selection;
    private static Object viewKey;
    private static ItemList viewPoint;
    private static int viewValue;

    // ---- resources ----
    public int screenWidth;
    public int screenHeight;
    /** Icons for the route forms (the remote icon cache). */
    public IconCache routeIcons;
    public int bottomMargin;
    public GlyphRenderer style;
    public GlyphRenderer glyphFont;
    public GlyphRenderer defaultRenderer;
    public GlyphRenderer labelGlyphs;
    /** Glyphs of the help page text. */
    public GlyphRenderer helpGlyphs;
    public TextPainter labelStyle;
    public TextPainter linkStyle;
    public int labelColor;
    public IconCache iconMap;
    private ImageWrapper icon;
    private TextPainter glyphPainter;

    // ---- panorama data ----
    public ChangeListener listener;
    public String name;
    public String label;
    public String[] extraLines;
    public ItemList list;
    private int tileWidth;
    private int tileHeight;
    /** Text of the last panorama loaded, shown on the help and report pages. */
    private static String panoramaText;

    // ---- result page ----
    public String query;
    public String description;
    public String owner;
    public String summary;
    public int mode;
    public int offset;
    public int total = -1;
    public boolean hasTotal;
    public boolean logged;
    public SearchSerializer criteria;
    public byte returnState;
    public Object origin;
    public Object sourceIndex;
    private ProtoReader[] items = new ProtoReader[0];
    private String heading;
    private String titleText;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int spanWidth;
    private int spanHeight;
    private int selectedIndex = -1;
    private byte state;
    private boolean loaded;

    /**
     * The shared resources: width and height of the screen (0 takes the canvas size) and the
     * capacity of the remote icon cache.
     */
    public CharFormatter(int width, int height, int iconCapacity) {
        this.width = width != 0 ? width : Codec.width();
        this.height = height != 0 ? height : Codec.height();
        this.screenWidth = this.width;
        this.screenHeight = this.height;
        this.bottomMargin = 2;
        this.iconMap = new IconCache(iconCapacity);
        this.routeIcons = this.iconMap;
        Painter fonts = AppContext.getInstance().getFontFactory();
        this.glyphPainter = fonts.createFont(1, true, false, 0xff000000, false);
        this.labelStyle = fonts.createFont(1, false, false, 0xff505050, true);
        this.linkStyle = fonts.createFont(1, false, true, 0xff0000cc, true);
        this.labelColor = 0xff505050;
        // Remote icons come first; the drawn glyphs cover the fixed private-use codes.
        GlyphRenderer glyphs = new TaskQueue(this.iconMap, this);
        this.style = glyphs;
        this.glyphFont = glyphs;
        this.defaultRenderer = this;
        this.labelGlyphs = glyphs;
        this.helpGlyphs = glyphs;
    }

    /** A page holding the given results, centred on origin and spanning width x height. */
    public CharFormatter(ProtoReader[] results, Object origin, int width, int height) {
        this.items = results;
        this.origin = origin;
        this.spanWidth = width;
        this.spanHeight = height;
        this.total = results.length;
        this.hasTotal = true;
        this.query = results.length > 0 && results[0].getTitle() != null ? results[0].getTitle() : "";
        this.titleText = this.query;
        this.selectedIndex = results.length > 0 ? 0 : -1;
        this.state = 1;
        this.loaded = true;
        // Not the result of a search: no search mode label, and not kept as the last search.
        this.mode = -1;
    }

    /**
     * The data properties of a street-level panorama (field 3 of a type 40 reply): image width and
     * height (4, 5), tile size (6, 7), panorama id (8), position (10) and its text (11).
     */
    public CharFormatter(ProtoMessage body) {
        ProtoMessage data = body != null && body.has(1) ? body.getMessage(1) : null;
        if (data != null) {
            this.width = data.getInt(4);
            this.height = data.getInt(5);
            this.tileWidth = data.getInt(6);
            this.tileHeight = data.getInt(7);
            this.name = data.getString(8);
            this.list = Codec.parsePoint(data.getMessage(10));
            this.label = data.getString(11);
            panoramaText = this.label;
        }
    }

    private CharFormatter() {
    }

    // ================= resources =================

    public static CharFormatter getInstance() {
        return instance;
    }

    public static void setInstance(CharFormatter formatter) {
        instance = formatter;
    }

    public static CharFormatter current() {
        return instance;
    }

    /** The resources a new screen is built with: the shared instance, made on first use. */
    public static CharFormatter create() {
        if (instance == null) {
            instance = new CharFormatter(0, 0, 64);
        }
        return instance;
    }

    public int getWidth() {
        return this.width;
    }

    /** Height of a tabbed panel: the screen height, see getScreenHeight. */
    public int getTabPanelHeight(boolean fullScreen) {
        return getScreenHeight(fullScreen);
    }

    /** Draws glyph c centred on (x, y). */
    public void drawSymbol(Canvas2 canvas, int x, int y, char c) {
        drawGlyph(c, canvas, x - getGlyphWidth(c) / 2, y - getGlyphHeight(c) / 2);
    }

    /**
     * Draws a map marker standing on (x, y): kind 4 the start, 5 the end, others a plain pin;
     * highlight 1 draws it with a focus ring.
     */
    public void drawMarker(Canvas2 canvas, byte kind, int x, int y, int highlight) {
        char c = kind == 4 ? 's' : kind == 5 ? 'e' : 't';
        int h = getGlyphHeight(c);
        canvas.setColor(0xff404040);
        canvas.drawLine(x, y, x, y - h / 2);
        drawGlyph(c, canvas, x - getGlyphWidth(c) / 2, y - h / 2 - h);
        if (highlight != 0) {
            canvas.setColor(0xff025ec6);
            canvas.drawRoundRect(x - h / 2 - 2, y - h * 3 / 2 - 2, h + 4, h + 4, 6, 6);
        }
    }

    /**
     * A framed bubble holding one line per text, each in its font, with its pointer towards
     * (x, y) when that point lies below it.
     */
    public FramedBox createBubble(String[] texts, TextPainter[] fonts, int x, int y) {
        StackLayout lines = new StackLayout(false, 0);
        int textWidth = 0;
        for (int i = 0; i < texts.length; ++i) {
            TextPainter font = fonts[Math.min(i, fonts.length - 1)];
            int lineWidth = font.stringWidth(texts[i]);
            Row line = new Row(0, 0, lineWidth + 1, font, texts[i]);
            textWidth = Math.max(textWidth, lineWidth);
            lines.add(line);
        }
        int border = OutlinedBox.maxColorIndex * 2;
        int boxWidth = Math.min(textWidth + border + padding * 2, this.width);
        FramedBox box = new FramedBox(0, 0, boxWidth, lines.height + border, true);
        lines.setX(padding);
        box.setChild(lines);
        box.setHighlight(x, y);
        return box;
    }

    public int getScreenWidth() {
        return this.width;
    }

    /** Screen height, less the soft-key row unless the screen takes the full height. */
    public int getScreenHeight(boolean fullScreen) {
        if (fullScreen || !AppContext.hasSoftKeys()) {
            return this.height;
        }
        return this.height - getKeyHeight() - this.bottomMargin;
    }

    private FramedBox newFrame(boolean fullScreen, boolean list) {
        FramedBox frame = new FramedBox(0, 0, this.width, getScreenHeight(fullScreen), true);
        createContainer(frame).focusable = list;
        return frame;
    }

    public FramedBox createBox(boolean fullScreen, boolean list) {
        return newFrame(fullScreen, list);
    }

    public OutlinedBox createFrame(boolean fullScreen, boolean list) {
        return newFrame(fullScreen, list);
    }

    public FramedBox createLayout(boolean fullScreen, boolean list) {
        return newFrame(fullScreen, list);
    }

    public OutlinedBox createOutlinedBox(boolean fullScreen, boolean list) {
        return newFrame(fullScreen, list);
    }

    public FramedBox createScreen(boolean fullScreen, boolean list) {
        return newFrame(fullScreen, list);
    }

    public FramedBox getRoot(boolean fullScreen, boolean list) {
        return newFrame(fullScreen, list);
    }

    public OutlinedBox openController(boolean fullScreen, boolean list) {
        return newFrame(fullScreen, list);
    }

    /** A scroll pane filling the inside of box, which it becomes the only child of. */
    public static ScrollPane createContainer(FramedBox box) {
        ScrollPane pane = new ScrollPane(0, 0, box.getInnerWidth(), box.getHeaderHeight(), true);
        box.setChild(pane);
        return pane;
    }

    public static ScrollPane createPanel(FramedBox box) {
        return createContainer(box);
    }

    /** A column for a tabbed panel; the panel shows it when its tab is selected. */
    public static ScrollPane createColumn(OutlinedBox panel) {
        return new ScrollPane(0, 0, panel.getInnerWidth(), panel.getHeaderHeight(), true);
    }

    public static ScrollPane createTabPanel(OutlinedBox panel) {
        return createColumn(panel);
    }

    /** With more than one tab, each column gets a link to the next one. */
    public static boolean isPaged(ItemListPanel panel) {
        return panel.getItems().size() > 1;
    }

    public static boolean hasMoreTabs(ItemListPanel panel) {
        return isPaged(panel);
    }

    /** The first child from index start on that can take the focus, or null. */
    public static Item firstFocusable(ScrollPane pane, int start) {
        int count = pane.getChildCount();
        for (int i = Math.max(start, 0); i < count; ++i) {
            Item item = pane.getChild(i);
            if (item.isEnabled()) {
                return item;
            }
        }
        return null;
    }

    public static int indexOf(ScrollPane pane, Item item) {
        return item == null ? -1 : pane.indexOfChild(item);
    }

    public static int indexOf(ScrollPane pane, Object item) {
        return item instanceof Item ? indexOf(pane, (Item) item) : -1;
    }

    /** The child at index, null when out of range. */
    public static Item itemAt(ScrollPane pane, int index) {
        if (index < 0 || index >= pane.getChildCount()) {
            return null;
        }
        return pane.getChild(index);
    }

    public static int getLineHeight() {
        return instance != null ? instance.labelStyle.getFontHeight() : headerHeight;
    }

    public static int getHorizontalMargin() {
        return padding * 2;
    }

    public static int getCenterOffsetX() {
        return 0;
    }

    /** The map centre sits a little above the middle when the soft-key row takes the bottom. */
    public static int getCenterOffsetY() {
        return AppContext.hasSoftKeys() ? -(instance != null ? instance.getKeyHeight() / 2 : 0) : 0;
    }

    public int getKeyWidth() {
        return Math.max(this.width / 6, 24);
    }

    public int getKeyHeight() {
        return Math.max(this.glyphPainter.getFontHeight() + 8, 24);
    }

    public int getPaddingX() {
        return (getKeyWidth() - getGlyphWidth('0')) / 2;
    }

    public static int getPaddingY() {
        return instance != null ? (instance.getKeyHeight() - instance.glyphPainter.getFontHeight()) / 2 : 0;
    }

    /** Address of a bundled image, by name. */
    public String getResource(String name) {
        return "/" + name + ".png";
    }

    private ImageWrapper getIcon() {
        if (this.icon == null) {
            try {
                this.icon = AppContext.getInstance().getImageFactory().loadImage(getResource("pegman"));
            } catch (IOException e) {
                return null;
            }
        }
        return this.icon;
    }

    /** The marker of the point a page is about, standing on (x, y) over the map. */
    public void drawBackground(Canvas2 canvas, int x, int y) {
        drawMarker(canvas, (byte) 0, x, y, 1);
    }

    /** The view marker can be drawn: its image is there and the view is not busy. */
    public boolean isReady() {
        return !busy && getIcon() != null;
    }

    public int getIconWidth() {
        ImageWrapper image = getIcon();
        return image != null ? image.getWidth() : 0;
    }

    public void paintIcon(Canvas2 canvas, int x, int y) {
        ImageWrapper image = getIcon();
        if (image != null) {
            canvas.drawImage(image, x, y);
        }
    }

    /** Draws the view marker centred at (x, y), with a pointer towards direction (8 steps). */
    public void paintIcon(Canvas2 canvas, int x, int y, int direction) {
        ImageWrapper image = getIcon();
        if (image != null) {
            canvas.drawImage(image, x - image.getWidth() / 2, y - image.getHeight() / 2);
        }
        drawBearing(canvas, x, y, direction, false);
    }

    /**
     * A compass needle at (x, y) pointing to direction, one of 8 steps of 45 degrees clockwise
     * from north (PathRasterizer.subpixelIndex), drawn on the 16-step table below.
     */
    public void drawBearing(Canvas2 canvas, int x, int y, int direction, boolean mirrored) {
        int step = (direction & 7) << 1;
        if (mirrored) {
            step = (16 - step) & 15;
        }
        int radius = Math.max(getKeyHeight() / 2, 8);
        // sine of 0, 22.5, 45, 67.5 and 90 degrees, times 100
        int[] sin = { 0, 38, 71, 92, 100 };
        int dx = sinOf(sin, step) * radius / 100;
        int dy = -sinOf(sin, (step + 4) & 15) * radius / 100;
        canvas.setColor(0xffcc0000);
        canvas.fillTriangle(x + dx, y + dy, x - dy / 3, y + dx / 3, x + dy / 3, y - dx / 3);
        canvas.setColor(0xff404040);
        canvas.fillTriangle(x - dx, y - dy, x - dy / 3, y + dx / 3, x + dy / 3, y - dx / 3);
    }

    private static int sinOf(int[] table, int step) {
        if (step <= 4) {
            return table[step];
        } else if (step <= 8) {
            return table[8 - step];
        } else if (step <= 12) {
            return -table[step - 8];
        }
        return -table[16 - step];
    }

    public static void setBusy(boolean on) {
        busy = on;
    }

    public static void setSelection(int index) {
        selection = index;
    }

    /** The view that has loaded: its key, position and value, as the report form sends them. */
    public static void setState(Object key, ItemList point, int value) {
        viewKey = key;
        viewPoint = point;
        viewValue = value;
    }

    public static void reset() {
        busy = false;
        selection = 0;
        viewKey = null;
        viewPoint = null;
        viewValue = 0;
        // The note (help's way to the report form) goes with the view the form reports on.
        panoramaText = null;
    }

    public static String getViewKey() {
        return viewKey != null ? viewKey.toString() : null;
    }

    public static ItemList getViewPoint() {
        return viewPoint;
    }

    public static int getViewValue() {
        return viewValue;
    }

    /** The text of the last panorama (shown on the report form). */
    public static String getLabel() {
        return panoramaText;
    }

    public static boolean hasNote() {
        return panoramaText != null && panoramaText.length() > 0;
    }

    public static String getNote() {
        return panoramaText;
    }

    // ================= text helpers =================

    public static String glyph(char c) {
        return new StringBuffer(2).append(GLYPH_MARKER).append(c).toString();
    }

    public static String format(char c) {
        return glyph(c);
    }

    public static String iconText(char c) {
        return glyph(c);
    }

    /** The map cursor glyph: the walking marker when the location is known, else a cross. */
    public static char cursorSymbol(NetworkSender sender) {
        return sender != null && sender.getCenter() != null ? '\ued1f' : '\ued17';
    }

    public static String join(String first, String second) {
        if (StringUtil.isEmpty(second)) {
            return first;
        }
        if (StringUtil.isEmpty(first)) {
            return second;
        }
        return new StringBuffer(first).append(' ').append(second).toString();
    }

    // ================= drawn glyphs (GlyphRenderer) =================

    public boolean hasGlyph(char c) {
        return (c >= '\ued00' && c <= '\ued3f') || c == 's' || c == 'e' || c == 'C' || c == 't' || isKeyGlyph(c);
    }

    /** The phone keys (menu shortcuts, ItemSet.keyName) are drawn as their character. */
    private static boolean isKeyGlyph(char c) {
        return (c >= '0' && c <= '9') || c == '*' || c == '#';
    }

    public int getGlyphWidth(char c) {
        if (!hasGlyph(c)) {
            return 0;
        }
        if (isKeyGlyph(c)) {
            return this.glyphPainter.stringWidth(String.valueOf(c));
        }
        return c == '\ued3d' ? getKeyWidth() + 4 : this.glyphPainter.getFontHeight();
    }

    public int getGlyphHeight(char c) {
        if (!hasGlyph(c)) {
            return 0;
        }
        return c == '\ued3d' ? getKeyHeight() + 4 : this.glyphPainter.getFontHeight();
    }

    public String getKey() {
        return "glyphs";
    }

    /**
     * Draws the glyph as a shape in a square of the font height: arrows for the direction glyphs,
     * round markers with a letter for start, end, clock and turn, a rounded frame for the key
     * highlight, and a plain character for anything else it is asked for.
     */
    public boolean drawGlyph(char c, Canvas2 g, int x, int y) {
        if (!hasGlyph(c) || isKeyGlyph(c)) {
            if (c >= ' ') {
                g.setColor(0xff000000);
                this.glyphPainter.drawText(g, String.valueOf(c), x, y);
                return true;
            }
            return false;
        }
        int w = getGlyphWidth(c);
        int h = getGlyphHeight(c);
        int cx = x + w / 2;
        int cy = y + h / 2;
        int r = Math.max(h / 2 - 1, 2);
        switch (c) {
        case '\ued0c':
        case '\ued09':
            // right arrow
            g.setColor(0xff2a4568);
            g.fillTriangle(cx + r, cy, cx - r / 2, cy - r, cx - r / 2, cy + r);
            break;
        case '\ued0f':
            // left arrow
            g.setColor(0xff2a4568);
            g.fillTriangle(cx - r, cy, cx + r / 2, cy - r, cx + r / 2, cy + r);
            break;
        case '\ued3d':
            g.setColor(0xff025ec6);
            g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
            g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, 6, 6);
            break;
        case '\ued3e':
            // menu: three bars
            g.setColor(0xff2a4568);
            for (int i = 0; i < 3; ++i) {
                g.fillRect(x + 1, y + h / 4 + i * (h / 4), w - 2, Math.max(h / 8, 1));
            }
            break;
        case '\ued17':
            // separator dot
            g.setColor(0xff808080);
            g.fillArc(cx - r / 3, cy - r / 3, r * 2 / 3 + 1, r * 2 / 3 + 1, 0, 360);
            break;
        case '\ued1a':
        case '\ued1b':
            // map cursor: a cross
            g.setColor(c == '\ued1a' ? 0xff00a000 : 0xffcc0000);
            g.fillRect(cx - r, cy - 1, r * 2, 3);
            g.fillRect(cx - 1, cy - r, 3, r * 2);
            break;
        default:
            drawMarker(c, g, cx, cy, r);
        }
        return true;
    }

    private void drawMarker(char c, Canvas2 g, int cx, int cy, int r) {
        int color;
        String letter;
        switch (c) {
        case 's':
            color = 0xff00a000;
            letter = "A";
            break;
        case 'e':
            color = 0xffcc0000;
            letter = "B";
            break;
        case 'C':
            color = 0xff2a4568;
            letter = "";
            break;
        case 't':
            color = 0xff025ec6;
            letter = "";
            break;
        default:
            color = 0xff2a4568;
            letter = "";
        }
        g.setColor(color);
        g.fillArc(cx - r, cy - r, r * 2, r * 2, 0, 360);
        g.setColor(0xffffffff);
        if (c == 'C') {
            // clock hands
            g.drawLine(cx, cy, cx, cy - r + 2);
            g.drawLine(cx, cy, cx + r / 2, cy);
        } else if (letter.length() > 0) {
            this.glyphPainter.drawText(g, letter, cx - this.glyphPainter.stringWidth(letter) / 2, cy - this.glyphPainter.getFontHeight() / 2);
        }
    }

    // ================= panorama data =================

    /** Number of image tiles of the panorama at full size. */
    public int getCount() {
        if (this.tileWidth <= 0 || this.tileHeight <= 0) {
            return 0;
        }
        return ((this.width + this.tileWidth - 1) / this.tileWidth) * ((this.height + this.tileHeight - 1) / this.tileHeight);
    }

    public boolean hasExtraLines() {
        return this.extraLines != null && this.extraLines.length > 0;
    }

    // ================= result page =================

    public int getResultCount() {
        return this.hasTotal && this.total >= 0 ? this.total : this.items.length;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    /** Position of the page in the panel's page history. */
    public int getDepth() {
        return this.pageSize > 0 ? this.offset / this.pageSize : 0;
    }

    public String getHeading() {
        return this.heading;
    }

    public String getTitleText() {
        return this.titleText != null ? this.titleText : this.query;
    }

    public Object getSelectionKey() {
        return this.sourceIndex != null ? this.sourceIndex : this.selectedIndex >= 0 ? getItem(this.selectedIndex) : this.origin;
    }

    /** The request for the page of the same search that starts at offset; its items come later. */
    public CharFormatter fromOffset(int offset) {
        CharFormatter page = new CharFormatter();
        page.query = this.query;
        page.description = null;
        page.owner = this.owner;
        page.mode = this.mode;
        page.offset = offset;
        page.pageSize = this.pageSize;
        page.origin = this.origin;
        page.spanWidth = this.spanWidth;
        page.spanHeight = this.spanHeight;
        page.criteria = this.criteria;
        page.returnState = this.returnState;
        return page;
    }

    /** Puts the results of a reply into the page. */
    public void setResults(ProtoReader[] results, int total, String description, String heading) {
        this.items = results;
        this.total = total;
        this.hasTotal = total >= 0;
        this.description = description;
        this.heading = heading;
        this.selectedIndex = results.length > 0 ? 0 : -1;
        this.loaded = true;
    }

    /** Logs a result-page action (33 one shown, 34 all shown) with the query; false when not logged. */
    public boolean fireEvent(short code) {
        if (this.query == null) {
            return false;
        }
        return EventLog.appendEvent(code, "q=" + this.query, "o=" + this.offset);
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** A restored page is shown again only when it holds results. */
    public boolean needsRestore() {
        return this.loaded && this.items.length > 0;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeShort(PAGE_VERSION);
        out.writeUTF(this.query != null ? this.query : "");
        out.writeUTF(this.description != null ? this.description : "");
        out.writeUTF(this.heading != null ? this.heading : "");
        out.writeInt(this.mode);
        out.writeInt(this.offset);
        out.writeInt(this.total);
        out.writeBoolean(this.hasTotal);
        out.writeInt(this.pageSize);
        out.writeInt(this.spanWidth);
        out.writeInt(this.spanHeight);
        out.writeInt(this.selectedIndex);
        out.writeByte(this.state);
        out.writeInt(this.items.length);
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i].writeTo(out);
        }
    }

    public static CharFormatter read(DataInput in) throws IOException {
        short version = in.readShort();
        CharFormatter page = new CharFormatter();
        page.query = in.readUTF();
        page.description = emptyToNull(in.readUTF());
        page.heading = emptyToNull(in.readUTF());
        page.mode = in.readInt();
        page.offset = in.readInt();
        page.total = in.readInt();
        page.hasTotal = in.readBoolean();
        page.pageSize = in.readInt();
        page.spanWidth = in.readInt();
        page.spanHeight = in.readInt();
        page.selectedIndex = in.readInt();
        page.state = in.readByte();
        int count = in.readInt();
        page.items = new ProtoReader[count];
        for (int i = 0; i < count; ++i) {
            page.items[i] = (ProtoReader) ProtoReader.readVersioned(in, version);
        }
        return page;
    }

    private static String emptyToNull(String s) {
        return s.length() == 0 ? null : s;
    }

    // Model / TokenStream

    public int size() {
        return this.items.length;
    }

    public ProtoReader getItem(int index) {
        if (index < 0 || index >= this.items.length) {
            return null;
        }
        return this.items[index];
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        if (index >= 0 && this.state == 0) {
            this.state = 1;
        }
    }

    public byte getState() {
        return this.state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public void setState(int state) {
        this.state = (byte) state;
    }

    /** Results have no step cells. */
    public Cell getSelectedCell() {
        return null;
    }

    public void writeByte(byte value) {
        setState(value);
    }

    public byte readByte() {
        return getState();
    }

    public void seek(int position) {
        setSelectedIndex(position);
    }

    public ItemState getBuffer() {
        return getBufferAt(this.selectedIndex);
    }

    public ItemState getBufferAt(int index) {
        Object item = getItem(index);
        return item instanceof ItemState ? (ItemState) item : null;
    }

    public int indexOf(int index) {
        return index;
    }

    public int capacity() {
        return getSelectedIndex();
    }
}

package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Three roles share this name:
 * - the base of the panels laid over the map (results, place choice, route steps): a model of
 *   items with a selection index and a state (0 nothing selected, 1 an item selected on the map,
 *   2 its details open, 3 the list shown), the panel built for it, and its markers;
 * - static helpers that build form rows (texts, labels, links, spacers...) into a ScrollPane,
 *   Base64 decoding, a small image cache and text break rules;
 * - the platform cell-id provider {@code new Base64(false, false)}: the cell identity read
 *   from the CELLID/LAC/MCC/MNC properties, the last one kept as a Persistable record.
 */
public class Base64 implements Persistable, StoreHolder {

    // ---- static form helpers ----

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** Images by name, filled by requestImage and getCachedImage. */
    private static final Hashtable images = new Hashtable();

    /** Link text colour. */
    private static final int LINK_COLOR = 0xff025ec6;

    /** Separator line colour. */
    private static final int RULE_COLOR = 0xffc0c0c0;

    /** Left and right padding of form rows. */
    private static final int PADDING = 4;

    public static String INFO_TEXT;
    public static String PAGE_COUNT;
    public static String PAGE_FORMAT;
    public static String WARNING_TEXT;

    /** The panel whose items are on the map, or null. */
    private static Base64 current;

    static {
        // AppContext must be loaded before the texts below are read.
        AppContext.ensureLoaded();
        INFO_TEXT = AppContext.getString(353);
        PAGE_COUNT = AppContext.getText(299);
        PAGE_FORMAT = AppContext.getText(329);
        WARNING_TEXT = AppContext.useAlternateLabels() ? AppContext.getString(469) : AppContext.getString(325);
    }

    /** Width left for a row of the pane, without the scroll bar and the padding. */
    public static int getContentWidth(ScrollPane pane) {
        // For panes narrower than the scroll bar and padding the width is 0, not negative.
        return Math.max(0, pane.getWidth() - pane.scrollbarWidth - 2 * PADDING);
    }

    private static TextPainter defaultFont() {
        return StyleFactory.createRegular(false);
    }

    /** A label; with showBadge the focused label shows the select hint at its end. */
    private static WrappedLabel newLabel(ScrollPane pane, String text, boolean showBadge, int padding, TextPainter font) {
        WrappedLabel label = new WrappedLabel(0, 0, getContentWidth(pane), padding, 0, font, text, showBadge, SearchFactory.glyphs);
        label.focusable = true;
        pane.addItem(label);
        return label;
    }

    private static WrappedLabel2 newText(ScrollPane pane, String text, TextPainter font) {
        WrappedLabel2 label = new WrappedLabel2(PADDING, 0, getContentWidth(pane), font, text);
        pane.addItem(label);
        return label;
    }

    /** A text in a colour, wrapped, or on one line ending in "..." when ellipsize is set. */
    private static WrappedLabel2 newColoredText(ScrollPane pane, String text, int color, TextPainter font, boolean oneLine, boolean ellipsize) {
        WrappedLabel2 label = oneLine ? new WrappedLabel2(PADDING, 0, getContentWidth(pane), font, text, ellipsize)
                : new WrappedLabel2(PADDING, 0, getContentWidth(pane), font, text);
        label.color = color;
        pane.addItem(label);
        return label;
    }

    /** A focusable, centred bold row that acts as a button: select on it is its action (-3). */
    public static void addButton(ScrollPane pane, String text) {
        WrappedLabel2 button = new WrappedLabel2(0, 0, getContentWidth(pane), 1, StyleFactory.createBold(false), text);
        button.alignment = 1;
        // The button panel gets the padding back, so it spans the pane up to the scroll bar.
        pane.addItem(new ActionPanel(0, 0, getContentWidth(pane) + 2 * PADDING, button));
    }

    public static CheckBox addCheckBox(ScrollPane pane, String text) {
        CheckBox box = new CheckBox(defaultFont(), text);
        box.focusable = true;
        pane.addItem(box);
        return box;
    }

    public static void addGroup(ScrollPane pane, ItemGroup group) {
        group.setWidth(getContentWidth(pane));
        pane.addItem(group);
    }

    public static void addHeading(ScrollPane pane, String text, TextPainter font) {
        newText(pane, text, font);
    }

    /** A focusable entry of a list. */
    public static void addItem(ScrollPane pane, String text) {
        newLabel(pane, text, false, PADDING, defaultFont());
    }

    public static void addItem(String text, ScrollPane pane) {
        addItem(pane, text);
    }

    public static void addItem(ScrollPane pane, TextView view) {
        pane.addItem(view);
    }

    public static void addLabel(String text, ScrollPane pane) {
        newText(pane, text, defaultFont());
    }

    public static void addLabel(TextPainter font, String text, ScrollPane pane) {
        newText(pane, text, font);
    }

    /** A selectable label. */
    public static WrappedLabel addLabel(ScrollPane pane, String text, boolean showBadge, int padding, TextPainter font) {
        return newLabel(pane, text, showBadge, padding, font);
    }

    /** A boxed caption; the padding is the left inset of its text. */
    public StringBox addLabel(String text, ScrollPane pane, int padding) {
        StringBox box = new StringBox(getContentWidth(pane), padding, labelPainter, text);
        pane.addItem(box);
        return box;
    }

    /** A text whose height is set afterwards in lines. */
    public static LengthBasedText addLine(ScrollPane pane, String text, TextPainter font) {
        LengthBasedText line = new LengthBasedText(getContentWidth(pane), font, text);
        line.setX(PADDING);
        pane.addItem(line);
        return line;
    }

    /** A selectable link row in the link colour. */
    public static WrappedLabel addLink(String text, ScrollPane pane, int padding) {
        WrappedLabel link = newLabel(pane, text, true, padding, defaultFont());
        link.setColors(LINK_COLOR, 0xff000000);
        return link;
    }

    /** A link drawn in the link style when one is given. */
    public static WrappedLabel addLink(ScrollPane pane, String text, boolean showBadge, TextPainter font, TextPainter linkFont) {
        WrappedLabel link = newLabel(pane, text, showBadge, PADDING, linkFont != null ? linkFont : font);
        link.setColors(LINK_COLOR, 0xff000000);
        return link;
    }

    public static void addParagraph(ScrollPane pane, String text) {
        newText(pane, text, defaultFont());
        // Half a font height of space separates paragraphs.
        addSpacing(pane, defaultFont().getFontHeight() / 2);
    }

    /** A choice of a group; the listener keeps one of the group selected. */
    public static void addRadioItem(ScrollPane pane, String text, ChangeListener listener, TextPainter font) {
        ComboBox item = new ComboBox(font, text, listener);
        item.focusable = true;
        item.setWidth(getContentWidth(pane));
        pane.addItem(item);
    }

    public static void addSeparator(ScrollPane pane) {
        pane.addItem(new ScrollThumb(0, 0, getContentWidth(pane), true, RULE_COLOR, 1));
    }

    /** Empty space of the given height. */
    public static void addSpacer(ScrollPane pane, int height) {
        pane.addItem(new ScrollThumb(0, 0, 0, true, -1, height));
    }

    public static void addSpacing(ScrollPane pane, int height) {
        addSpacer(pane, height);
    }

    public static void addText(ScrollPane pane, String text, TextPainter font) {
        newText(pane, text, font);
    }

    /** Adds a text to any container, as wide as the container. */
    public static void addText(TextPainter font, String text, NodeContainer container) {
        if (container instanceof ScrollPane) {
            newText((ScrollPane) container, text, font);
        } else {
            // Other containers have no scroll bar, so only the padding is taken off.
            container.addChild(new WrappedLabel2(PADDING, 0, Math.max(0, container.getWidth() - 2 * PADDING), font, text));
        }
    }

    /** A selectable label (an agency's phone to call); with showBadge the focused one shows the select hint. */
    public static void addText(ScrollPane pane, String text, boolean showBadge, TextPainter font) {
        newLabel(pane, text, showBadge, PADDING, font);
    }

    public static WrappedLabel2 addText(ScrollPane pane, String text, int color, TextPainter font) {
        return newColoredText(pane, text, color, font, false, false);
    }

    /** Adds a text of the given width after the items of a box. */
    public static void addText(TextPainter font, String text, Box box, int width) {
        box.place(new WrappedLabel2(0, 0, width, font, text));
    }

    /** A text in a colour; with ellipsize it keeps to one line ending in "...". */
    public static void addText(ScrollPane pane, String text, int color, TextPainter font, boolean ellipsize) {
        // Without ellipsize the text wraps over several lines. With it the text is one line ending
        // in "...".
        newColoredText(pane, text, color, font, ellipsize, ellipsize);
    }

    /** One line in a colour, cut at the width (with "..." when ellipsize is set). */
    public static void addTextLine(ScrollPane pane, String text, int color, TextPainter font, boolean ellipsize) {
        newColoredText(pane, text, color, font, true, ellipsize);
    }

    /** A selectable label with an icon (an ImageWrapper; other values give none). */
    public static WrappedLabel createIconLabel(ScrollPane pane, String text, boolean showBadge, TextPainter font, Object icon) {
        WrappedLabel label = new WrappedLabel(0, 0, getContentWidth(pane), PADDING, 0, font, text, showBadge, SearchFactory.glyphs, 0, null,
                icon instanceof ImageWrapper ? (ImageWrapper) icon : null);
        label.focusable = true;
        pane.addItem(label);
        return label;
    }

    /** A selectable action row; its text is what getSelectedLabel returns. */
    public static WrappedLabel createLabel(String text, ScrollPane pane) {
        return newLabel(pane, text, true, PADDING, defaultFont());
    }

    public static WrappedLabel createLabel(ScrollPane pane, String text, boolean showBadge, TextPainter font) {
        return newLabel(pane, text, showBadge, PADDING, font);
    }

    public static Item focusedItem(ScrollPane pane) {
        return pane == null ? null : pane.getFocusedElement();
    }

    /** Font for plain text of the pane. */
    public static TextPainter fontFor(ScrollPane pane) {
        // Panes with less than 160 pixels of content take the regular style created with true.
        return getContentWidth(pane) < 160 ? StyleFactory.createRegular(true) : defaultFont();
    }

    /** Replaces the content of the pane with one image. */
    public static void setContent(ScrollPane pane, ImageRegion region) {
        pane.removeAll();
        // The image is centred, or put at the left edge when it is wider than the pane.
        region.setX(Math.max(0, (pane.getWidth() - pane.scrollbarWidth - region.getWidth()) / 2));
        pane.addItem(region);
    }

    // ---- decoding, images, text rules ----

    /** Decodes Base64 text (bytes of it); characters outside the alphabet are skipped. */
    public static byte[] decode(byte[] data) {
        // Room for every full group of four characters plus three bytes of headroom. For example,
        // 8 input bytes give 9 slots, of which a clean 8-character input fills 6. Skipped
        // characters only lower the count, so the buffer is never too small.
        byte[] out = new byte[data.length * 3 / 4 + 3];
        int count = 0;
        int bits = 0;
        int collected = 0;
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xff;
            // Padding ends the data, so anything after the first '=' is ignored.
            if (c == '=') {
                break;
            }
            // Bytes above 127 and line breaks are not in the alphabet, so they fall into the skip
            // below.
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                continue;
            }
            // Older bits shifted past the top of the int are lost, but they have already been
            // written out. Each byte taken reads bits collected to collected+7, which always lie
            // in the low 14 bits.
            bits = (bits << 6) | value;
            collected += 6;
            if (collected >= 8) {
                collected -= 8;
                // Worked example "TWE=": T=19 and W=22 give 1238 with 12 bits, and 1238 >> 4 is 77
                // ('M'). E=4 then gives 79236 with 10 bits, and 79236 >> 2 cast to a byte is 97
                // ('a'). The result is "Ma".
                out[count++] = (byte) (bits >> collected);
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    /** Loads the named image into the cache if it is not there yet. */
    public static void requestImage(String name) {
        // A failed load leaves no entry, so every later request tries again.
        if (name != null && images.get(name) == null) {
            try {
                images.put(name, AppContext.getInstance().getImageFactory().loadImage(name));
            } catch (IOException e) {
                // Not loadable: getCachedImage gives null.
            }
        }
    }

    /** The named image, loaded on first use; null when it cannot be loaded. */
    public static ImageWrapper getCachedImage(String name) {
        if (name == null) {
            return null;
        }
        requestImage(name);
        return (ImageWrapper) images.get(name);
    }

    /** Integer square root, rounded down; 0 for negative values. */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int root = 0;
        // Digit-by-digit root. bit walks down the powers of four, starting from the largest that
        // is not above the value. Worked example for 10: bit 4 leaves value 6 and root 4. Bit 1
        // leaves value 1 and root 3. The result is 3.
        int bit = 1 << 30;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            // root + bit stays below 2^31 for any positive int, so this sum does not overflow.
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    private static boolean isIdeograph(char c) {
        return (c >= '\u2e80' && c <= '\u9fff') || (c >= '\uac00' && c <= '\ud7af') || (c >= '\uf900' && c <= '\ufaff')
                || (c >= '\uff00' && c <= '\uffef');
    }

    private static boolean isClosing(char c) {
        return ",.;:!?)]}%\u3001\u3002\uff0c\uff0e\uff09\u300d\u300f\u3009\u300b\u30fc".indexOf(c) != -1;
    }

    private static boolean isOpening(char c) {
        return "([{$\uff08\u300c\u300e\u3008\u300a".indexOf(c) != -1;
    }

    /** True when a line may break between the two characters (after spaces, around ideographs). */
    public static boolean isBreakBetween(char before, char after) {
        // The punctuation rules come first, so no break happens before a closing mark or after an
        // opening one, even next to a space or an ideograph.
        if (isClosing(after) || isOpening(before)) {
            return false;
        }
        if (before == ' ' || before == '\t' || before == '-' || before == '/') {
            return true;
        }
        return isIdeograph(before) || isIdeograph(after);
    }

    /** Like isBreakBetween, and a line always breaks after a newline. */
    public static boolean isBreakPair(char before, char after) {
        return before == '\n' || isBreakBetween(before, after);
    }

    /** True when a panel has items on the map. */
    public static boolean isSupported() {
        return current != null && current.getCount() > 0;
    }

    /** True when the panel on the map waits to show a hint. */
    public static boolean hasPending() {
        return current != null && current.pendingHint != null;
    }

    /** The left soft key clears the items on the map instead of exiting. */
    public static boolean showsClear() {
        return isSupported();
    }

    // ---- cell-id provider role ----

    private final boolean keepLast;
    private final boolean readOnly;
    /** The last known cell: id, area code, country code, network code. */
    private int cellId = -1;
    private int areaCode = -1;
    private int countryCode = -1;
    private int networkCode = -1;
    private boolean changed;

    /**
     * The cell-id provider.
     * @param keepLast give the last known cell while the properties name none
     * @param readOnly the last known cell is not saved
     */
    public Base64(boolean keepLast, boolean readOnly) {
        this.keepLast = keepLast;
        this.readOnly = readOnly;
    }

    /** The cell the phone is in, from the CELLID/LAC/MCC/MNC properties. */
    public VersionInfo getStore() {
        VersionInfo cell = CellIdProvider.fromProperties();
        if (cell.isKnown()) {
            // The fields start at -1, so the first known cell always counts as a change and marks
            // the record dirty.
            if (cell.major != cellId || cell.minor != areaCode || cell.build != countryCode || cell.patch != networkCode) {
                cellId = cell.major;
                areaCode = cell.minor;
                countryCode = cell.build;
                networkCode = cell.patch;
                changed = true;
            }
            return cell;
        }
        // The last cell is given only with keepLast and once a cell has been seen or read.
        // Otherwise the unknown cell from the properties goes back as it is.
        if (keepLast && cellId != -1) {
            return VersionInfo.create(null, -1, cellId, areaCode, -1, networkCode, countryCode, -1, -1, -1);
        }
        return cell;
    }

    public void write(DataOutput out) throws IOException {
        // The record is four ints, 16 bytes, in this order. read must take them in the same order,
        // under version 1.
        out.writeInt(cellId);
        out.writeInt(areaCode);
        out.writeInt(countryCode);
        out.writeInt(networkCode);
        // After a save, isDirty stays false until a different cell is seen.
        changed = false;
    }

    public boolean read(DataInput in) throws IOException {
        cellId = in.readInt();
        areaCode = in.readInt();
        countryCode = in.readInt();
        networkCode = in.readInt();
        changed = false;
        return true;
    }

    public int getVersion() {
        return 1;
    }

    /** Provider: a new cell is not saved yet; panel: it needs drawing. */
    public boolean isDirty() {
        // A read-only provider is never dirty, so its cell is never saved. The panel constructor
        // sets readOnly false, so for a panel this is only the repaint flag.
        return changed && !readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    // ---- map panel role ----

    /** The application controller: navigation, selection, screens and results. */
    public MapController navigator;
    public MapController manager;
    public MapController navigation;
    public MapController selector;
    public MapController input;
    public MapController view;

    /** The map view: projection, zoom and status line. */
    public NetworkSender sender;
    public NetworkSender mapView;
    public NetworkSender zoom;
    public NetworkSender layoutHelper;
    public NetworkSender logger;

    /** Shapes drawn on the map for the model. */
    public Polygon overlay;

    /** Builds panels and measures markers. */
    public SearchFactory searchFactory;
    public SearchFactory toolkit;

    /** The items of the panel; one of them is set, depending on the panel. */
    public TokenStream model;
    public SelectionModel tokens;
    public DataProvider dataProvider;

    public ItemListPanel panel;
    public ItemListPanel frame;
    public ItemListPanel scrollHolder;
    public ScrollPane scrollPane;
    public ScrollPane mainColumn;
    /** The menu of the map screen; set by the controller that owns it. */
    public OptionsMenu commandBar;

    public TextPainter font;
    public TextPainter accentFont;
    public TextPainter bodyPainter;
    public TextPainter labelPainter;
    public TextPainter notePainter;
    public TextPainter plainPainter;
    public TextPainter primaryFont;
    public TextPainter secondaryFont;
    public TextPainter titlePainter;

    /** Outline colours of a featured panel. */
    public final int[] highlightStyle = { 0xFFAA0000, 0xFFF5C8C8, 0x00FFF0F0, 0xFFFFFFFF };

    /** Soft-key buttons for previous, next and select, drawn on touch screens. */
    public WrappedLabel primaryKey;
    public WrappedLabel secondaryKey;
    public WrappedLabel tertiaryKey;
    public WrappedLabel titleBar;

    public String MULTI_COUNT;
    public String SINGLE_COUNT;

    /** Keys moving to the previous and next item; the step keys (next, previous) compared with KeyStroke.keyCode. */
    public final char prevKey = '4';
    public final char nextKey = '6';
    /**
     * These are the chars widened to int. firstTo holds the code of '6' (54) and secondTo the code
     * of '4' (52).
     */
    public final int firstTo = nextKey;
    public final int secondTo = prevKey;

    public final Point point = new Point(0, 0);
    public final ScreenPoint screenPoint = new ScreenPoint();

    public boolean itemCommitted;
    public String pendingHint;

    private boolean compact;
    private boolean footerHidden;

    public Base64(AppShell shell, ScreenArea area, ScreenArea secondArea, Polygon shape) {
        // The shell and the areas must also be a MapController and NetworkSenders, or these casts
        // throw.
        this((MapController) shell, (NetworkSender) area, (NetworkSender) secondArea, shape);
    }

    public Base64(MapController controller, NetworkSender area, NetworkSender status, Polygon shape) {
        keepLast = false;
        readOnly = false;
        navigator = controller;
        manager = controller;
        navigation = controller;
        selector = controller;
        input = controller;
        this.view = controller;
        sender = area;
        mapView = area;
        zoom = area;
        layoutHelper = area;
        // Without a status area, status goes to the map area.
        logger = status != null ? status : area;
        overlay = shape;
        searchFactory = new SearchFactory();
        toolkit = searchFactory;

        font = StyleFactory.createRegular(false);
        accentFont = StyleFactory.createBoldGray(false);
        bodyPainter = StyleFactory.createRegular(false);
        labelPainter = StyleFactory.createBold(false);
        notePainter = StyleFactory.createRegularGray(false);
        plainPainter = StyleFactory.createRegular(false);
        primaryFont = StyleFactory.createBold(false);
        secondaryFont = StyleFactory.createRegular(false);
        titlePainter = StyleFactory.createBold(false);

        MULTI_COUNT = AppContext.getText(246);
        SINGLE_COUNT = AppContext.getText(247);

        int width = area != null ? area.getViewWidth() : 0;
        int height = area != null ? area.getViewHeight() : 0;
        // Three equal soft keys across the bottom. For example, at 240 pixels wide each key is 80
        // wide, at x 0 (previous), 80 (select) and 160 (next). Without an area they get zero
        // width.
        int keyWidth = width / 3;
        int keyHeight = font.getFontHeight() + 2 * Widget.defaultPadding();
        primaryKey = softKey(CharFormatter.glyph('\ued0f'), 0, height - keyHeight, keyWidth);
        secondaryKey = softKey(CharFormatter.glyph('\ued0c'), width - keyWidth, height - keyHeight, keyWidth);
        tertiaryKey = softKey(AppContext.getString(102), keyWidth, height - keyHeight, keyWidth);
        titleBar = new WrappedLabel(0, 0, width, PADDING, 0, labelPainter, "", false, SearchFactory.glyphs);
    }

    private WrappedLabel softKey(String text, int x, int y, int width) {
        return new WrappedLabel(x, y, width, PADDING, 0, labelPainter, text, false, SearchFactory.glyphs);
    }

    // -- the model, whichever kind the panel holds --

    public int getCount() {
        if (model != null) {
            return model.size();
        }
        if (tokens != null) {
            return tokens.size();
        }
        return dataProvider != null ? dataProvider.getCount() : 0;
    }

    private int selectedIndex() {
        if (model != null) {
            return model.getSelectedIndex();
        }
        if (tokens != null) {
            // For a SelectionModel the selection is read from capacity() and set through seek().
            return tokens.capacity();
        }
        return dataProvider != null ? dataProvider.getSelectedIndex() : -1;
    }

    private int state() {
        if (model != null) {
            return model.getState();
        }
        if (tokens != null) {
            return tokens.readByte();
        }
        return dataProvider != null ? dataProvider.getMode() : 0;
    }

    /** The state (see the class comment), whichever kind of model the panel holds. */
    public int getMode() {
        return state();
    }

    private void setState(int state) {
        if (model != null) {
            model.setState((byte) state);
        } else if (tokens != null) {
            tokens.writeByte((byte) state);
        } else if (dataProvider != null) {
            dataProvider.setMode((byte) state);
        }
        repaint();
    }

    private Object itemAt(int index) {
        if (index < 0 || index >= getCount()) {
            return null;
        }
        if (model != null) {
            // A buffered item wins over the model's item at the same index.
            Object item = model.getBufferAt(index);
            return item != null ? item : model.getItem(index);
        }
        if (tokens != null) {
            return tokens.getBufferAt(index);
        }
        // With a count above 0 and no model or tokens, dataProvider is set.
        return dataProvider.getItem(index);
    }

    private static ItemList locationOf(Object item) {
        if (item instanceof ProtoReader) {
            return ((ProtoReader) item).getLocation();
        }
        if (item instanceof ItemState) {
            return ((ItemState) item).getBounds();
        }
        return null;
    }

    private void becomeCurrent() {
        current = this;
        pendingHint = null;
        repaint();
    }

    /** The selected item, or null when nothing is selected. */
    public Object getFocusedItem() {
        // In state 0 the stored index is kept but counts as no selection.
        return state() == 0 ? null : itemAt(selectedIndex());
    }

    public Object getCurrentItem() {
        return getFocusedItem();
    }

    public Object currentItem() {
        return getFocusedItem();
    }

    /** Selects the item at the index; -1 when there is no such item. */
    public int findIndex(int index) {
        if (index < 0 || index >= getCount()) {
            return -1;
        }
        selectIndex(index);
        return index;
    }

    /** The item index for a map position, or -1. */
    public int getIndexForFlag(int position) {
        return position >= 0 && position < getCount() ? position : -1;
    }

    /** Position of the focused row among the focusable rows of the list, or -1. */
    public int getIndexForFlagCount() {
        return scrollPane == null ? -1 : ItemSet.indexOfRow(scrollPane, scrollPane.getFocusedElement());
    }

    public void selectIndex(int index) {
        if (model != null) {
            model.setSelectedIndex(index);
        } else if (tokens != null) {
            tokens.seek(index);
        } else if (dataProvider != null) {
            dataProvider.setSelectedIndex(index);
        }
        // Only a real index moves the state from 0 to 1. In the other states the open list or
        // details stay open.
        if (index >= 0 && state() == 0) {
            setState(1);
        }
        repaint();
    }

    public void setSelection(int index) {
        if (dataProvider != null) {
            // For a DataProvider the mode is set straight to 1 or 0, even from states 2 and 3.
            // This differs from selectIndex.
            dataProvider.setSelectedIndex(index);
            dataProvider.setMode((byte) (index >= 0 ? 1 : 0));
        } else if (index >= 0) {
            selectIndex(index);
        } else {
            // With the other models a negative index only clears the state, and the stored index
            // is left as it is.
            setState(0);
        }
        repaint();
    }

    /** Index of the item that is, or lies at, the given key (an item or a position); -1 if none. */
    public int selectItemIndex(Object key) {
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < getCount(); i++) {
            Object item = itemAt(i);
            // The first match wins: the same object, an equal item, or an item whose location
            // equals the key.
            if (item == key || key.equals(item) || key.equals(locationOf(item))) {
                return i;
            }
        }
        return -1;
    }

    public Object find(Object key) {
        return itemAt(selectItemIndex(key));
    }

    /** Selects the item and centres the map on it. */
    public void show(Object item) {
        int index = selectItemIndex(item);
        if (index == -1) {
            // An item not in the model leaves the selection and the map as they are.
            return;
        }
        selectIndex(index);
        ItemList location = locationOf(itemAt(index));
        if (location != null && mapView != null) {
            mapView.setCenter(location);
        }
    }

    public void setFormatter(CharFormatter page) {
        // Unlike bindModel, the built view and the page's state are kept.
        model = page;
        becomeCurrent();
    }

    /** Shows a new page: its items replace the old ones, nothing selected. */
    public void bindModel(CharFormatter page) {
        // The rows built for the old page are dropped before the new model is set, and the new
        // page starts with nothing selected.
        clearView();
        model = page;
        if (model != null) {
            model.setState((byte) 0);
        }
        becomeCurrent();
    }

    /** Makes the page the model; with select set its selected item is selected again. */
    public void selectFormatter(CharFormatter page, boolean select) {
        model = page;
        if (select && model != null && model.getSelectedIndex() >= 0) {
            selectIndex(model.getSelectedIndex());
        }
        becomeCurrent();
    }

    public void applyItems(StringItemList items) {
        tokens = items;
        becomeCurrent();
    }

    /** Shows a new route: the list built for the old one is dropped. */
    public void setRouteInternal(TokenStream route) {
        clearView();
        model = route;
        becomeCurrent();
    }

    public Object getCurrentRoute() {
        return model;
    }

    /** What a saved favourite keeps of this panel: the result selected (HotkeyTask stores one place). */
    public Object getHistory() {
        return getFocusedItem();
    }

    public boolean hasActiveRoute() {
        return model != null && model.size() > 0;
    }

    /** True when any item of the model has a title. */
    public boolean hasAnyTitle(TokenStream items) {
        if (items == null) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.getItem(i);
            if (item instanceof ProtoReader && !StringUtil.isEmpty(((ProtoReader) item).getTitle())) {
                return true;
            }
        }
        return false;
    }

    /** The model is a saved favourite (it has a favourite slot). */
    public boolean hasHotkey() {
        return model instanceof RequestTask && ((RequestTask) model).isReady();
    }

    /** An item is selected, so the selection can step to a neighbour. */
    public boolean hasChildStep() {
        return state() != 0 && selectedIndex() >= 0 && getCount() > 1;
    }

    /** More than one item: a caption row and a list/map switch are shown. */
    public boolean hasHeader() {
        return getCount() > 1;
    }

    public boolean isModeLinkShown() {
        return hasHeader();
    }

    public boolean hasLeadingRow() {
        return hasHeader();
    }

    /** The modify-search row with its '9' shortcut, for keypads only. */
    public boolean hasShortcutRow() {
        // This row is added only on keypads, and only when there are items.
        return getCount() > 0 && !AppContext.isTouchScreen();
    }

    /** Nothing to step through. */
    public boolean isDisabled() {
        return getCount() <= 1;
    }

    public boolean isCompactMode() {
        return compact;
    }

    public void setCompactMode(boolean compact) {
        this.compact = compact;
        repaint();
    }

    public boolean isSelectEnabled() {
        return state() == 3 && scrollPane != null && scrollPane.getFocusedElement() != null;
    }

    /** The list is shown instead of the map. */
    public boolean isTextElementMode() {
        return state() == 3;
    }

    // -- states --

    /** Opens the list of items (built now: callers focus its rows); open details close. */
    public void startSearch() {
        // The details are dropped so they are rebuilt for the next selection. The list is built
        // now by openView, so callers can focus its rows.
        panel = null;
        mainColumn = null;
        setState(3);
        openView();
    }

    public void prepareSelection() {
        setState(3);
        openView();
        if (scrollPane != null) {
            // The first row is focused and the list is scrolled back to its top.
            resetScroll();
        }
    }

    /** Opens the details of the selected item (itemCommitted tells the ones opened from the list). */
    public void commitSelection() {
        // Without a selected item there are no details to open, and the state is left unchanged.
        if (selectedIndex() >= 0) {
            setState(2);
        }
    }

    public void expand() {
        commitSelection();
    }

    /** Closes the details or the list, back to the selected item on the map. */
    public void collapse() {
        panel = null;
        mainColumn = null;
        itemCommitted = false;
        // The selection stays on the map when there is one. The built list (frame) is kept.
        setState(selectedIndex() >= 0 ? 1 : 0);
    }

    public void closeSubSelection() {
        collapse();
    }

    public void onSelectAll() {
        collapse();
    }

    /** Back: details to map, list to map, selection to nothing. */
    public void onBackPressed() {
        int state = state();
        if (state == 2 || state == 3) {
            collapse();
        } else if (state == 1) {
            setState(0);
        }
    }

    /** Select on the list: its focused row is taken (panels open an item's details themselves). */
    public void onAction() {
        if (state() == 3) {
            selectCurrentItem();
        }
    }

    /** Selects the item whose row is focused in the list. */
    public void selectCurrentItem() {
        // The first focusable row is the caption when there is more than one item, so rows are
        // shifted by one. For example, 5 items with focused row 3 gives item 2. Page links after
        // the items give rows past the count and are ignored.
        int row = getIndexForFlagCount() - (hasLeadingRow() ? 1 : 0);
        if (row >= 0 && row < getCount()) {
            selectIndex(row);
            collapse();
        }
    }

    public void clearPanel() {
        clearView();
    }

    /** Drops the built view (SearchPanel's clearPanel also drops its page history: bindModel keeps it). */
    private void clearView() {
        panel = null;
        frame = null;
        scrollPane = null;
        mainColumn = null;
        scrollHolder = null;
        itemCommitted = false;
        repaint();
    }

    /** Drops the items; the panel leaves the map. */
    public void reset() {
        clearPanel();
        model = null;
        tokens = null;
        // Only the panel on the map stops being current. Another panel that has become current
        // stays current.
        if (current == this) {
            current = null;
        }
    }

    public void resetPending() {
        pendingHint = null;
    }

    public void hideHint() {
        pendingHint = null;
        repaint();
    }

    public void hideFooter() {
        footerHidden = true;
    }

    public void resetScroll() {
        if (scrollPane != null) {
            scrollPane.scrollX = 0;
            scrollPane.scrollY = 0;
            scrollPane.focusFirst();
        }
    }

    public void repaint() {
        // The same flag as the provider's unsaved cell: for a panel, isDirty reports that it needs
        // drawing.
        changed = true;
        if (scrollPane != null) {
            scrollPane.repaint();
        }
    }

    public void refresh() {
        repaint();
    }

    public void refreshView() {
        repaint();
    }

    public void refreshScreen() {
        repaint();
    }

    public void refreshActions() {
        footerHidden = false;
        repaint();
    }

    public void onLayout() {
        if (scrollPane != null) {
            scrollPane.doLayout();
        }
        repaint();
    }

    // -- keys and pointer --

    /**
     * A key of the map screen while the panel shows: the open list or details take the moves and
     * select first (a selected list row commits as key code 12, a selected details link opens),
     * back closes them; the rest goes to handleKey.
     */
    public boolean dispatchKey(KeyStroke key) {
        int state = state();
        // The state is read before openView, which may build the list or details now. The checks
        // below use the state as it was when the key came.
        ItemListPanel view = openView();
        if (view != null && key.secondTo == 8) {
            onBackPressed();
            return true;
        }
        if (view != null && key.secondTo >= 1 && key.secondTo <= 7) {
            int result = view.findChildForEvent(key);
            // -1 means the view did not take the key. Then, after the checks, the key goes on to
            // handleKey.
            if (result == -4) {
                // A link's select badge (right key) acts as select, as in FormScreen.handleInput.
                result = -3;
            }
            if (result == -3 && state == 3) {
                // A list that takes no commit key (12) acts on its selected row (route steps).
                if (!handleKey(KeyStroke.ofCode(12))) {
                    onAction();
                }
                return true;
            }
            if (result == -3 && state == 2) {
                openFocusedLink();
                return true;
            }
            // Other results, including select in states other than 2 and 3, count as handled.
            if (result != -1) {
                return true;
            }
        }
        return handleKey(key);
    }

    /** The link of the focused details row; panels with details answer. */
    public String getNavigationUrl() {
        return null;
    }

    /** Select in the details: the focused row's link opens. */
    public void openFocusedLink() {
        String url = getNavigationUrl();
        if (url != null) {
            navigator.openUrl(url);
        }
    }

    /** Builds the list of the items into frame (state 3); panels with a list do. */
    public void buildRows() {
    }

    /** Builds the details of the selected item into panel (state 2); panels with details do. */
    public void buildColumns() {
    }

    /** Whether an open list or details cover the map (a route's chosen step shows the map). */
    public boolean coversMap() {
        return openView() != null;
    }

    /** The open list (state 3) or details (state 2), built when first needed; null on the map. */
    private ItemListPanel openView() {
        // The list is built once and kept: collapse and startSearch do not drop frame, so
        // reopening shows the same rows. Details need a selected item. If buildRows or
        // buildColumns builds nothing, this stays null.
        int state = state();
        if (state == 3 && frame == null) {
            buildRows();
        } else if (state == 2 && panel == null && getFocusedItem() != null) {
            buildColumns();
        }
        return state == 3 ? frame : state == 2 ? panel : null;
    }

    public boolean handleKey(KeyStroke key) {
        return onKeyEvent(key);
    }

    /** Time passed: the open list or details scroll on toward the focus; true when they changed. */
    public boolean tickView(int elapsed) {
        ItemListPanel view = openView();
        if (view == null) {
            return false;
        }
        view.tick(elapsed);
        // A true result means the view reported an area to repaint after the tick.
        return view.takeRepaintArea() != null;
    }

    /** Keys of the open list or details: select (7) acts, back (8) goes back, others move focus. */
    public boolean onKeyEvent(KeyStroke key) {
        if (key.secondTo == 7) {
            onAction();
            return true;
        }
        // Back on the bare map (state 0) is not taken here.
        if (key.secondTo == 8 && state() != 0) {
            onBackPressed();
            return true;
        }
        // Open details take the keys before the list.
        Item target = panel != null ? (Item) panel : scrollPane;
        return target != null && target.handleKey(key) != -1;
    }

    /** Pointer on the open panel; an activation acts like select. */
    public boolean handleEvent(InputEvent event) {
        NodeContainer target = panel != null ? (NodeContainer) panel : scrollPane;
        if (target == null) {
            return false;
        }
        int result = target.handleTouchEvent(event, event.startX, event.startY);
        // Both the plain activation and a link's select badge act as select.
        if (result == -3 || result == -4) {
            onAction();
            return true;
        }
        return result != -1;
    }

    /** A dialog opened from the panel closed: its back command goes back, others act. */
    public void onCommand(Badge badge, Object result) {
        // The back command is the default menu only in state 3. A null badge does nothing.
        if (badge != null && badge == getDefaultMenu()) {
            onBackPressed();
        } else if (badge != null) {
            onAction();
        }
    }

    // -- rows of the panels --

    public int containerOf(ScrollPane pane) {
        return getContentWidth(pane);
    }

    /** Width of a step row inside its framed panel (appendRow). */
    public int getStepRowWidth(ScrollPane pane) {
        // 8 pixels narrower than the content: for example 232 gives 224, for the frame of
        // appendRow.
        return getContentWidth(pane) - 8;
    }

    /** Adds a step row in a focusable panel: the focus is framed and select reports the row (-3). */
    public void appendRow(Component row, ScrollPane pane) {
        pane.addItem(new ActionPanel(0, 0, getContentWidth(pane), (Item) row));
    }

    public void addQuote(String text, ScrollPane pane) {
        newText(pane, text, notePainter);
    }

    public void addStepLabel(Object text, ScrollPane pane) {
        if (text != null) {
            newText(pane, text.toString(), font);
        }
    }

    public void addTitle(String text, ScrollPane pane) {
        newText(pane, text, titlePainter);
    }

    public TruncatedLabel addUrl(String label, String url, ScrollPane pane) {
        TruncatedLabel link = new TruncatedLabel(0, 0, getContentWidth(pane), plainPainter, label, url, PADDING);
        link.focusable = true;
        pane.addItem(link);
        return link;
    }

    public void createIndentedLabel(String text, ScrollPane pane, int indent) {
        newLabel(pane, text, false, indent, font);
    }

    public Row createStyledLabel(TextPainter style, String text, ScrollPane pane) {
        Row row = new Row(PADDING, 0, getContentWidth(pane), style, text);
        pane.addItem(row);
        return row;
    }

    /** A framed box holding one text (a hint over the map). */
    public FramedBox makeFrame(String text) {
        WrappedLabel2 label = new WrappedLabel2(0, 0, labelPainter, text);
        int inset = 2 * OutlinedBox.outlineWidth;
        // Without a map view the box is exactly as wide as its text plus two outlines. Otherwise
        // it is capped at the view width.
        int maxWidth = sender != null ? sender.getViewWidth() : label.getWidth() + inset;
        FramedBox box = new FramedBox(0, 0, Math.min(maxWidth, label.getWidth() + inset), maxWidth, false);
        box.setChild(label);
        return box;
    }

    /** Previous and next page links under the list, each where there is such a page. */
    public void addNavigationRow(boolean back, boolean forward) {
        if (scrollPane == null) {
            return;
        }
        addSpacer(scrollPane, font.getFontHeight() / 2);
        if (back) {
            createLabel(AppContext.getText(337), scrollPane);
        }
        if (forward) {
            createLabel(AppContext.getText(335), scrollPane);
        }
    }

    private String focusedName(Item item) {
        return item instanceof Widget ? ((Widget) item).getName() : null;
    }

    /** Text of the focused row of the list, or null. */
    public String getSelectedLabel() {
        return scrollPane == null ? null : focusedName(scrollPane.getFocusedElement());
    }

    /** Text of the focused row of the open panel, or null. */
    public String getActiveLabel() {
        if (panel != null && panel.getCurrentColumn() instanceof ScrollPane) {
            return focusedName(((ScrollPane) panel.getCurrentColumn()).getFocusedElement());
        }
        return getSelectedLabel();
    }

    /** Text of the focused row, "" when none. */
    public String currentKey() {
        String key = getSelectedLabel();
        // Callers get "" rather than null when no row is focused.
        return key == null ? "" : key;
    }

    // -- soft keys --

    public Badge getDefaultMenu() {
        return state() == 3 ? FontCatalog.backCommand : null;
    }

    public Badge getLeftCommand() {
        return getDefaultMenu();
    }

    public Badge getAltMenu() {
        return null;
    }

    public Badge getFooter() {
        // hideFooter hides the back command until refreshActions.
        return footerHidden ? null : getDefaultMenu();
    }

    // -- drawing --

    public int widthOf(ItemState item) {
        return toolkit.itemWidth(item.getKind());
    }

    public int heightOf(ItemState item) {
        return toolkit.itemHeight(item.getKind());
    }

    /** A marker of the item at the screen point. */
    public void drawItem(Canvas2 canvas, ItemState item, int x, int y, int index) {
        toolkit.drawItem(canvas, item.getKind(), x, y, index);
    }

    public void drawCell(Canvas2 canvas, ItemState cell, int x, int y, int index) {
        drawItem(canvas, cell, x, y, index);
    }

    /** A ring around the marker of the selected cell. */
    public void drawFocus(Canvas2 canvas, ItemState cell) {
        ItemList location = cell.getBounds();
        if (location == null || sender == null) {
            return;
        }
        sender.locate(location, point);
        int w = widthOf(cell);
        int h = heightOf(cell);
        canvas.setGraphicsColor(0xFFAA0000);
        // This assumes the marker is anchored at its bottom centre. The ring is 2 pixels outside
        // it. For example, w 16 and h 20 at (100, 200) give a rectangle at (90, 178) of 19 by 23.
        canvas.drawRect(point.x - w / 2 - 2, point.y - h - 2, w + 3, h + 3);
    }

    /** Markers of all items, the selected one last. */
    public void paintBase(Canvas2 canvas) {
        if (sender == null) {
            return;
        }
        int count = getCount();
        int selected = state() == 0 ? -1 : selectedIndex();
        for (int i = 0; i < count; i++) {
            if (i != selected) {
                paintMarker(canvas, i);
            }
        }
        // The selected marker is painted after the others, so it lies on top of them, with its
        // ring. An open list or details are then drawn over all markers.
        if (selected >= 0 && selected < count) {
            paintMarker(canvas, selected);
            Object item = itemAt(selected);
            if (item instanceof ItemState) {
                drawFocus(canvas, (ItemState) item);
            }
        }
        ItemListPanel view = openView();
        if (view != null) {
            view.paint(canvas, 0, 0);
        }
    }

    private void paintMarker(Canvas2 canvas, int index) {
        Object item = itemAt(index);
        if (item instanceof ItemState && ((ItemState) item).getBounds() != null) {
            sender.locate(((ItemState) item).getBounds(), point);
            drawItem(canvas, (ItemState) item, point.x, point.y, index);
        }
    }

    /** Title and detail of the selected place in a box above its marker. */
    public void drawDetails(Canvas2 canvas, ProtoReader item) {
        if (item == null || item.getLocation() == null || mapView == null) {
            return;
        }
        mapView.project(item.getLocation(), screenPoint);
        String title = item.getTitle();
        if (StringUtil.isEmpty(title)) {
            return;
        }
        int w = labelPainter.stringWidth(title) + 2 * PADDING;
        int h = labelPainter.getFontHeight() + 2 * PADDING;
        int x = screenPoint.x - w / 2;
        // The box is centred over the point and raised 3 paddings (12 pixels) above it. For
        // example, a title 60 wide in a 14-pixel font gives a 68 by 22 box at (sx - 34, sy - 34).
        int y = screenPoint.y - h - PADDING * 3;
        canvas.setGraphicsColor(0xFFFFFFFF);
        canvas.fillRect(x, y, w, h);
        canvas.setGraphicsColor(0xFF000000);
        canvas.drawRect(x, y, w, h);
        labelPainter.drawText(canvas, title, x + PADDING, y + PADDING);
    }

    /** The outline of the area a step covers, centred in the view. */
    public void paintFrame(Canvas2 canvas, Cell cell) {
        if (sender == null) {
            return;
        }
        int w = searchFactory.spanToWidth(cell.getSpan());
        int h = searchFactory.spanToHeight(cell.getSpan());
        int x = (sender.getViewWidth() - w) / 2;
        int y = (sender.getViewHeight() - h) / 2;
        canvas.setGraphicsColor(0xFF2A4568);
        canvas.drawRect(x, y, w, h);
        // A second outline 1 pixel inside the first makes a 2-pixel frame.
        canvas.drawRect(x + 1, y + 1, w - 2, h - 2);
    }

    // -- as a label overlay of the map tiles --

    /** Position of the selected item. */
    public ItemList getAnchor() {
        return locationOf(getFocusedItem());
    }

    /** Index of the selected item as an icon, -1 without selection. */
    public int getIconIndex() {
        // The selected index is given only while an item is selected, and it is the same for icon
        // and label.
        return getFocusedItem() == null ? -1 : selectedIndex();
    }

    /** Index of the selected item as a label, -1 without selection. */
    public int getLabelIndex() {
        return getFocusedItem() == null ? -1 : selectedIndex();
    }

    /** Size of the label box in metres: the label is a point. */
    public int getWidthSpec() {
        return 0;
    }

    public int getHeightSpec() {
        return 0;
    }

    /** Icon of the selected item. */
    public Object getSpriteFor(ZoomLevel level) {
        Object item = getFocusedItem();
        if (item instanceof StringItem) {
            return ((StringItem) item).icon;
        }
        if (item instanceof ProtoReader) {
            return ((ProtoReader) item).icon;
        }
        return null;
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.google.googlenav.GoogleNav;

/**
 * The application context: the MIDlet and its properties, the locale and string tables, what the
 * device offers (screen, pointer, keys), the file store, and the image, font and editor
 * factories. One instance serves as the singleton; getInstance() and its aliases return it.
 * Another instance, built around a font factory, is the view context the singleton keeps in
 * viewContext once the map view exists.
 */
public class AppContext {

    // Soft and clear keys as MIDP handsets report them to a full-screen Canvas.
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    public static int clearKey = -8;
    public static int deleteKey = 8;

    /** The canvas is full screen and paints its own soft-key labels, so no lcdui Commands. */
    public static boolean useCommands = false;
    /** The menu is drawn by the application, not by the platform. */
    public static boolean useNativeMenu = false;
    /** Left-to-right layout. */
    public static boolean mirrored = false;

    /**
     * Small built-in table for the texts needed before, or without, the main table: 0 the exit
     * command, 1 a bare value, 2..13 error texts and titles (even index text, odd index title;
     * see TaskQueue.buildErrorInfo). getResource shares it: 13 also titles the version notice
     * (Canvas2.decode), so it is the application's name.
     */
    private static final String[] SYSTEM_TEXTS = {
        "Exit",
        "{0}",
        "The server could not be reached. Check the connection and try again.",
        "Connection error",
        "The request failed. Try again?",
        "Sorry, something went wrong.",
        "Error",
        "The request failed. Please try again later.",
        "Network error",
        "Error",
        "The server sent data this version cannot read. Please update the application.",
        "Update needed",
        "The data could not be downloaded. Check the connection and try again.",
        "Map",
    };

    /**
     * Null until setMidlet runs; until then every app property reads as null.
     */
    private static GoogleNav midlet;
    private static AppContext instance;

    private Codec bundledStrings;
    private String[] mainTable;
    private String locale;
    private FileStore fileStore;
    private TextFont fontFactory;
    private boolean pointer;
    public int displayWidth;

    public int displayHeight;
    /**
     * Set from outside once the map view exists. getFontFactory prefers its font factory.
     */
    public AppContext viewContext;

    /**
     * Private: the singleton comes only from getInstance.
     */
    private AppContext() {
    }

    /**
     * A view context around the font factory of the map view.
     */
    public AppContext(TextFont fontFactory) {
        this.fontFactory = fontFactory;
    }

    public static void setMidlet(GoogleNav app) {
        midlet = app;
    }

    /**
     * Synchronized so that threads racing at start-up all get the same instance.
     */
    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    /**
     * This and the other static getters below return the same singleton.
     */
    public static AppContext current() {
        return getInstance();
    }

    public static AppContext getContext() {
        return getInstance();
    }

    public static AppContext getServices() {
        return getInstance();
    }

    public static AppContext instance() {
        return getInstance();
    }

    public static AppContext get() {
        return getInstance();
    }

    /**
     * The context serves as its own toolkit, platform and display.
     */
    public AppContext getToolkit() {
        return this;
    }

    public AppContext getPlatform() {
        return this;
    }

    public AppContext getDisplay() {
        return this;
    }

    /**
     * Loads the bundled string table for the device locale and measures the screen. Runs once,
     * from startApp, before anything asks for a string.
     */
    public void initialize() {
        // The locale is taken from the chosen table's tag rather than from the device property, so
        // the two can differ.
        bundledStrings = Codec.forName(System.getProperty("microedition.locale"));
        locale = bundledStrings.getTag();
        // With useCommands false the probe is full screen, like the application's canvas, so the
        // size includes the area a Command bar would take.
        Canvas probe = new ScreenProbe();
        displayWidth = probe.getWidth();
        displayHeight = probe.getHeight();
        pointer = probe.hasPointerEvents();
    }

    /** Makes sure the strings are there for class initialisers that run before startApp. */
    public static void ensureLoaded() {
        AppContext context = getInstance();
        // bundledStrings stays null until initialize has run, so it shows whether that happened.
        if (context.bundledStrings == null) {
            context.initialize();
        }
    }

    /**
     * Installs the main string table (the remote table the start-up loader returns).
     */
    public void setMainTable(String[] table) {
        // A null table is ignored, which keeps the previous main table or the bundled one.
        if (table != null) {
            mainTable = table;
        }
    }

    /**
     * Parses a table in the /strings.dat format and returns the block that best fits locale
     * (see Codec.parseStrings); with remember the loader keeps the chosen locale name.
     */
    public static String[] parseStrings(String locale, ByteArrayInputStream input, boolean remember)
            throws IOException {
        // Parsing goes through the bundled Codec, so it has to be loaded first.
        ensureLoaded();
        return getInstance().bundledStrings.parseStrings(locale, input, remember);
    }

    // ---- the main table ----

    public static String getString(int index) {
        ensureLoaded();
        AppContext context = getInstance();
        // Once a main table is set it replaces the bundled one entirely. An index past its end, or
        // a negative index, gives "" even if the bundled table has that index.
        String[] table = context.mainTable != null ? context.mainTable : context.bundledStrings.strings;
        return index >= 0 && index < table.length ? table[index] : "";
    }

    public static String getText(int index) {
        return getString(index);
    }

    public static String lookup(int index) {
        return getString(index);
    }

    public static String text(int index) {
        return getString(index);
    }

    // ---- the small built-in table ----

    public static String getSystemText(int index) {
        // The index must be 0..13; any other index throws ArrayIndexOutOfBoundsException. The same
        // holds for the aliases below.
        return SYSTEM_TEXTS[index];
    }

    public static String getErrorString(int index) {
        return SYSTEM_TEXTS[index];
    }

    public static String getResource(int index) {
        return SYSTEM_TEXTS[index];
    }

    public static String getLabel(int index) {
        return SYSTEM_TEXTS[index];
    }

    public static String getCommandLabel(int index) {
        return SYSTEM_TEXTS[index];
    }

    // ---- locale ----

    /** The UI locale, e.g. "en" or "de_AT". */
    public static String getLocale() {
        ensureLoaded();
        return getInstance().locale;
    }

    /** The language part of the locale, e.g. "de" for "de_AT". */
    public static String getLanguage() {
        String name = getLocale();
        int separator = name.indexOf('_');
        return separator < 0 ? name : name.substring(0, separator);
    }

    /** The locale the string tables are kept under. */
    public static String getStoreVersion() {
        return getLocale();
    }

    // ---- properties ----

    public String getAppProperty(String name) {
        // Before setMidlet every property is null, so callers get their defaults.
        return midlet == null ? null : midlet.getAppProperty(name);
    }

    public String getProperty(String name) {
        return getAppProperty(name);
    }

    /**
     * An integer app property, or the default when it is absent or not a number.
     */
    public int getInt(String name, int defaultValue) {
        String value = getAppProperty(name);
        if (value != null) {
            try {
                // The value is trimmed, so " 12 " gives 12. A value like "0x10" is not a decimal
                // number and gives the default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // the default applies
            }
        }
        return defaultValue;
    }

    /** MIDlet-Version of the descriptor, e.g. "1.0.0". */
    public static String getVersion() {
        String version = getInstance().getAppProperty("MIDlet-Version");
        return version == null ? "" : version;
    }

    public static String getAppVersion() {
        return getVersion();
    }

    /** The DistributionChannel property, or "" for the plain build. */
    public static String getDistributionChannel() {
        String channel = getInstance().getAppProperty("DistributionChannel");
        return channel == null ? "" : channel;
    }

    // ---- build flags ----

    public static boolean isChinaBuild() {
        // Any channel starting with "cn" counts, e.g. "cn" or "cn2".
        return getDistributionChannel().startsWith("cn");
    }

    public static boolean isRestricted() {
        return false;
    }

    public static boolean useLimitedGroups() {
        return false;
    }

    /** Devices with little heap get fewer zoom levels and fewer features. */
    public static boolean isLiteMode() {
        // totalMemory is the heap the VM holds at the moment of the call, below 1048576 bytes
        // here, so the answer can change as the heap grows.
        return Runtime.getRuntime().totalMemory() < 1024 * 1024;
    }

    public static boolean isStreetViewMode() {
        return false;
    }

    public static boolean isOnline() {
        // True as soon as a NetworkSender instance exists, whether or not the network answers.
        return NetworkSender.getInstance() != null;
    }

    // ---- screen, pointer and keys ----

    public static boolean hasTouchScreen() {
        ensureLoaded();
        // Pointer support is measured once, in initialize.
        return getInstance().pointer;
    }

    public static boolean hasPointer() {
        return hasTouchScreen();
    }

    public static boolean isTouchDevice() {
        return hasTouchScreen();
    }

    public static boolean isTouchMode() {
        return hasTouchScreen();
    }

    public static boolean isTouchScreen() {
        return hasTouchScreen();
    }

    public static boolean hasSwipeArea() {
        return hasTouchScreen();
    }

    /** Touch screens use labels without key hints. */
    public static boolean useAlternateLabels() {
        return hasTouchScreen();
    }

    /** Touch rows are spaced for fingers. */
    public static boolean useWideSpacing() {
        return hasTouchScreen();
    }

    /** Soft keys under the screen, as on MIDP handsets. */
    public static boolean hasSoftKeys() {
        return true;
    }

    /**
     * Lists show on-screen prev/next buttons and touch hints ("Select to see the list") instead of
     * the keypad hints ("4: Previous", "#: Map/List"): touch screens only.
     */
    public static boolean usesSoftKeys() {
        return hasTouchScreen();
    }

    /** MIDP reports no middle soft key; select is the fire key. */
    public static boolean hasMiddleSoftKey() {
        return false;
    }

    public static boolean hidesSecondaryCommand() {
        return false;
    }

    /**
     * A screen in front of the map offers no options menu: the map's menu is neither drawn nor
     * given keys over it (MapController), so a Menu key there would open nothing.
     */
    public static boolean suppressesOptions() {
        return true;
    }

    /** A phone held in the hand, driven by its keypad. */
    public static boolean isHandheld() {
        return true;
    }

    /** Screens at least 240 pixels wide. */
    public static boolean isLargeScreen() {
        ensureLoaded();
        // A screen 240 wide counts as large and one 176 wide does not; useShortLabels gives the
        // opposite answer.
        return getInstance().displayWidth >= 240;
    }

    public static boolean isWide() {
        return isLargeScreen();
    }

    public static boolean useShortLabels() {
        return !isLargeScreen();
    }

    /** Landscape screens. */
    public static boolean isWideLayout() {
        ensureLoaded();
        // A square screen does not count as wide.
        return getInstance().displayWidth > getInstance().displayHeight;
    }

    /** Screens under 180 pixels high. */
    public static boolean isCompact() {
        ensureLoaded();
        // A screen exactly 180 pixels high does not count as compact.
        return getInstance().displayHeight < 180;
    }

    public static int mapKeyCode(int keyCode) {
        // Key codes pass through unchanged.
        return keyCode;
    }

    /** The game action of a key, or 0 when the canvas knows none. */
    public int getGameAction(Config canvas, int keyCode) {
        try {
            // A code the canvas cannot map raises IllegalArgumentException, which becomes 0 so
            // that it never matches FIRE.
            return canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** The fire key selects and searches. */
    public boolean isSearchKey(Config canvas, int keyCode) {
        return getGameAction(canvas, keyCode) == Canvas.FIRE;
    }

    // ---- storage ----

    /**
     * The file store: record stores on the device, with blocks in files under a JSR-75 folder
     * when the platform grants file access.
     */
    public synchronized FileStore getFileStore() {
        // Synchronized so only one store is built. The record store is set first; files are used
        // only when every check passes, and the file store keeps the record store.
        if (fileStore == null) {
            FileStore records = new RecordFileStore();
            fileStore = records;
            if (midlet != null && FileStorage.isFileApiAvailable(midlet)
                    && FileStorage.getFileAccessLevel(midlet) == 1) {
                String folder = FileStorage.findWritableDir(midlet, "MapData");
                // Without a writable folder only the record store is used.
                if (folder != null) {
                    // File names are appended to the folder URL, so it has to end in '/'.
                    fileStore = new FileStorage(folder.endsWith("/") ? folder : folder + "/", records);
                }
            }
        }
        return fileStore;
    }

    public FileStore files() {
        return getFileStore();
    }

    public FileStore getStore() {
        return getFileStore();
    }

    public static void closeQuietly(FileConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    /** Closes a record store, ignoring errors. */
    static void closeQuietly(RecordStore store) {
        // All close errors are dropped, whatever their type.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                // nothing left to do
            }
        }
    }

    // ---- images ----

    public AppContext getImageFactory() {
        return this;
    }

    public AppContext getResources() {
        return this;
    }

    /** A bundled image, e.g. "/splash_screen_icon.png". */
    public ImageWrapper loadImage(String name) throws IOException {
        // Throws IOException when the resource is missing or cannot be decoded.
        return new ImageWrapper(Image.createImage(name));
    }

    /** An image decoded from bytes (PNG). */
    public ImageWrapper createImage(byte[] data, int offset, int length) {
        // Throws IllegalArgumentException when the bytes do not decode to an image.
        return new ImageWrapper(Image.createImage(data, offset, length));
    }

    /** A mutable image to draw on. */
    public ImageWrapper createImage(int width, int height) {
        return new ImageWrapper(Image.createImage(width, height));
    }

    /** A mutable image cleared to transparent-free white. */
    public ImageWrapper createBlankImage(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // MIDP mutable images already start out white; the fill makes that explicit.
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        return new ImageWrapper(image);
    }

    // ---- fonts ----

    /**
     * The font factory of the view context once the map view exists, before that a plain one.
     */
    public TextFont getFontFactory() {
        // Once set, the view context's factory wins. Until then a plain factory is made on first
        // use and kept on this context.
        if (viewContext != null && viewContext.fontFactory != null) {
            return viewContext.fontFactory;
        }
        if (fontFactory == null) {
            fontFactory = new TextFont();
        }
        return fontFactory;
    }

    public TextFont getFontSystem() {
        return getFontFactory();
    }

    public TextFont fontSystem() {
        return getFontFactory();
    }

    public TextFont getPainter() {
        return getFontFactory();
    }

    /** The font for a text of the given lines and columns; the font as given fits. */
    public static TextPainter fitFont(TextPainter font, String text, int lines, int columns) {
        // Lines, columns and text are not used; the given font is always returned.
        return font;
    }

    public static TextPainter fitStyle(TextPainter font, String text, int lines, int columns) {
        return fitFont(font, text, lines, columns);
    }

    public static TextPainter fitText(TextPainter font, String text, int lines, int columns) {
        return fitFont(font, text, lines, columns);
    }

    // ---- editors ----

    private Display display() {
        // Needs setMidlet to have run first; Display.getDisplay does not accept null.
        return Display.getDisplay(midlet);
    }

    /** A full-screen text editor with ok and cancel. */
    public Canvas2 createCanvas(AbstractPanel owner, String title, Badge ok, Badge cancel) {
        return new Canvas2(display(), owner, title, ok, cancel);
    }

    public Canvas2 createField(OptionsDialog owner, String title, Badge ok, Badge cancel) {
        return new Canvas2(display(), owner, title, ok, cancel);
    }

    public Canvas2 createDialog(FormInput owner, String title, Badge ok, Badge cancel) {
        return new Canvas2(display(), owner, title, ok, cancel);
    }

    public AppContext getTextFactory() {
        return this;
    }

    public Canvas2 createTextBox(DirectionsWizard owner, String title, Badge ok, Badge cancel) {
        return new Canvas2(display(), owner, title, ok, cancel);
    }

    /** The device the program runs on, as the version and network page names it: the MIDlet. */
    public GoogleNav getDevice() {
        return midlet;
    }

    /** A request task waited 30 s without an answer; it reports nothing further. */
    public void onTimeout() throws IOException {
    }

    /** Measures the screen a full canvas gets. */
    private static final class ScreenProbe extends Canvas {
        ScreenProbe() {
            // The mode is set before anyone measures, because full-screen mode changes the size
            // the canvas reports.
            setFullScreenMode(!useCommands);
        }

        /**
         * Paints nothing: the probe is never shown, only measured.
         */
        protected void paint(Graphics g) {
        }
    }
}

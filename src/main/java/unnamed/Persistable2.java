package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Plays several roles, chosen by the constructor:
 * <ul>
 * <li>the location provider and the data layer kept across runs,
 *     {@code Persistable2(locationOptedOut, storeName)}: the last fix is loaded at start and saved
 *     at exit under storeName; fixes arrive through setFix and go to the attached location
 *     report;</li>
 * <li>a platform cell-identity provider for VersionInfo, {@code Persistable2()};</li>
 * <li>a tile request to the server, {@code Persistable2(type)} (base of TileRequest and
 *     PendingQueue): the request is {@code u16 count, count x TileKey}, the reply
 *     {@code u16 count, count x (TileKey, u16 length, bytes)}, each tile handed to storeTile;</li>
 * <li>a layer tile record, {@code Persistable2(key)}: {@code u16 rows, rows x (u16 n,
 *     n x TileEntry)}, stamped with the time it arrived;</li>
 * <li>the lines of a text box, {@code Persistable2(maxLines, false)}.</li>
 * </ul>
 */
public class Persistable2 implements Persistable, StoreHolder {
    /** A fix older than this no longer counts as current. */
    private static final long FIX_AGE = 120000L;
    /** Layer tiles are fetched again after this long. */
    private static final long TILE_AGE = 300000L;
    /** How long a location request waits for a fix. */
    private static final int FIX_TIMEOUT = 12000;

    // location provider and data layer
    private boolean optedOut;
    private String storeName;
    private ItemList position;
    private int accuracy;
    private long fixTime;
    private long askedAt;
    private SearchSerializer report;
    /** The UI queue told of every fix ("gpsfix"): the map follows it (MapController.onGpsFix). */
    public TaskQueue uiQueue;

    // tile request and tile record
    private int type;
    public TileKey key;
    private long dataTime;
    private TileEntry[][] entries;

    // text box lines
    private int maxLines;
    public Vector lines;
    public Vector linePainters;

    /** The platform cell-identity provider. */
    public Persistable2() {
    }

    /** The location provider and data layer kept in the store under storeName. */
    public Persistable2(boolean locationOptedOut, String storeName) {
        this.optedOut = locationOptedOut;
        this.storeName = storeName;
    }

    /** A tile request of the given request type. */
    public Persistable2(int type) {
        this.type = type;
    }

    /** The record of one layer tile. */
    public Persistable2(TileKey key) {
        this.key = key;
    }

    /** The lines of a text box, at most maxLines of them. */
    public Persistable2(int maxLines, boolean unused) {
        this.maxLines = maxLines;
        // Both vectors start sized to maxLines, and addLine adds to both, so a line and its
        // painter share an index.
        this.lines = new Vector(maxLines);
        this.linePainters = new Vector(maxLines);
    }

    // ---- text box ----

    /** Adds a line drawn with the painter; lines beyond the maximum are dropped. */
    public void addLine(String text, TextPainter painter) {
        // Lines past the maximum are dropped silently, together with their painter.
        if (lines.size() < maxLines) {
            lines.addElement(text);
            linePainters.addElement(painter);
        }
    }

    // ---- cell identity ----

    public VersionInfo getStore() {
        return CellIdProvider.fromProperties();
    }

    // ---- location provider ----

    /** No extra menu entry for the select key. */
    public static boolean isEnterEnabled() {
        return false;
    }

    /**
     * The device can locate itself: a platform location API, or a radio whose cell identity it
     * reads (the CELLID property is there, even while it names no cell: -1).
     */
    public boolean isConfigured() {
        // Either CELLID source counts, the application property or the system property. Any
        // non-null value makes the device count as configured, even -1.
        return System.getProperty("microedition.location.version") != null
                || AppContext.getInstance().getAppProperty("CELLID") != null
                || System.getProperty("CELLID") != null;
    }

    /** The user allows locating (the EnableMyLocation setting). */
    public boolean isEnabled() {
        return !HelpScreen.isLocationOptedOut();
    }

    /** Offers "my location" in the menu when the device can locate itself. */
    public boolean hasMenuKey() {
        return isConfigured();
    }

    /**
     * Tracking runs while locating is allowed and a position can be had now: a platform location
     * API, or a known cell.
     */
    public boolean isActive() {
        // Unlike isConfigured, this needs a CELLID other than -1. Without a platform location API,
        // a CELLID of -1 keeps tracking off.
        return isEnabled() && (System.getProperty("microedition.location.version") != null
                || AppProperties.getInt("CELLID", 10) != -1);
    }

    /** A position is known (the last fix, maybe old): callers use getPosition right away. */
    public boolean isAvailable() {
        return getPosition() != null;
    }

    /**
     * A current fix: known and younger than two minutes. Without one, an active provider asks
     * for a fix (at most once per fix timeout); it arrives through setFix.
     */
    public boolean isFixed() {
        long now = System.currentTimeMillis();
        boolean ask;
        synchronized (this) {
            // FIX_AGE is 120000 ms, two minutes. A fix taken at t=0 counts as current until
            // t=119999.
            if (position != null && now - fixTime < FIX_AGE) {
                return true;
            }
            // askedAt is updated under the lock, so callers within 12 seconds of a request send
            // nothing. Asked at 0, a call at 5000 just returns false; a call at 12001 asks again.
            ask = now - askedAt > FIX_TIMEOUT;
            if (ask) {
                askedAt = now;
            }
        }
        // The request is sent after the lock is released, so the lock is never held during the
        // send.
        if (ask && isActive()) {
            // A new request after idle goes out at once; the server answers with the position of
            // the cell the phone reports.
            SearchSerializer.sendScan(this, true);
        }
        return false;
    }

    public synchronized ItemList getLatLng() {
        return position;
    }

    public synchronized ItemList getPosition() {
        return position;
    }

    /** Accuracy of the last fix in metres (1000 for a cell fix). */
    public synchronized int getAccuracy() {
        return accuracy;
    }

    /** "gps" with a platform location API, else "cell". */
    public String getToken() {
        return System.getProperty("microedition.location.version") != null ? "gps" : "cell";
    }

    public int getPriority() {
        return 1;
    }

    public int getTimeout() {
        return FIX_TIMEOUT;
    }

    /** The location report told of every fix. */
    public void attach(SearchSerializer report) {
        this.report = report;
    }

    /**
     * A new fix with its accuracy in metres: measured by the device, or worked out by the server
     * from the cell. Measured fixes go to the attached location report while locating is enabled.
     */
    public void setFix(ItemList point, int accuracy, boolean measured) {
        SearchSerializer listener;
        // The three fields change together under the lock, so no reader sees a new position with
        // the old accuracy or time. The listener is taken under the same lock.
        synchronized (this) {
            this.position = point;
            this.accuracy = accuracy;
            this.fixTime = System.currentTimeMillis();
            listener = this.report;
        }
        // Every fix wakes the UI queue, measured or not; only measured fixes go on to the report.
        if (uiQueue != null) {
            uiQueue.addTask(new Object[] {"gpsfix"});
        }
        // A fix the server worked out from the cell is not passed to the report.
        if (measured && listener != null && isEnabled()) {
            listener.handle(point, this);
        }
    }

    /**
     * Loads the last fix kept under the store name: point, accuracy, time. Nothing is loaded
     * while locating is opted out.
     */
    public void load() {
        if (optedOut) {
            return;
        }
        // A missing record leaves the provider with no position.
        byte[] data = AppContext.getInstance().getFileStore().readBytes(storeName);
        if (data == null) {
            return;
        }
        // Fields are read in the order save writes them: point, int accuracy, long time. They are
        // assigned only after all three are read, so a short record leaves the old state and is
        // logged.
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            ItemList point = ItemList.read(input);
            int savedAccuracy = input.readInt();
            // The saved time is kept, so a loaded fix counts as current only if it was saved less
            // than two minutes ago.
            long time = input.readLong();
            synchronized (this) {
                position = point;
                accuracy = savedAccuracy;
                fixTime = time;
            }
        } catch (IOException e) {
            EventLog.recordError("LOCATION", e);
        }
    }

    /** Keeps the last fix under the store name; an opted-out user leaves none behind. */
    public void save() {
        FileStore store = AppContext.getInstance().getFileStore();
        // Opting out is checked when saving, not taken from the constructor, so opting out during
        // the run also drops the record.
        if (HelpScreen.isLocationOptedOut() || position == null) {
            store.writeFile(storeName, null);
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            // All three values are written under the lock, so they come from one fix.
            synchronized (this) {
                position.write(output);
                output.writeInt(accuracy);
                output.writeLong(fixTime);
            }
            store.writeFile(storeName, buffer.toByteArray());
        } catch (IOException e) {
            EventLog.recordError("LOCATION", e);
        }
    }

    // ---- tile request ----

    public int getVersion() {
        return type;
    }

    /** Tiles are wanted now, but nobody waits on a progress screen. */
    public boolean isReadOnly() {
        return true;
    }

    public boolean isDirty() {
        return false;
    }

    public void write(DataOutput out) throws IOException {
        writeTo(out);
    }

    /** A tile record reads its entries; a request reads the reply. */
    public boolean read(DataInput in) throws IOException {
        // A non-null key selects the record format; otherwise the bytes are a request's reply.
        if (key != null) {
            readEntries(in);
            return true;
        }
        return readFrom(in);
    }

    /** The request body; subclasses write their keys with writeTo(keys, out). */
    public void writeTo(DataOutput out) throws IOException {
        // A request with no keys writes only a zero count, two bytes.
        writeTo(new TileKey[0], out);
    }

    /** u16 count, then the keys. */
    public void writeTo(TileKey[] keys, DataOutput out) throws IOException {
        // The count goes out as an unsigned 16-bit value, so at most 65535 keys fit.
        out.writeShort(keys.length);
        for (int i = 0; i < keys.length; i++) {
            keys[i].writeTo(out);
        }
    }

    public void writeKeys(TileKey[] keys, DataOutput out) throws IOException {
        writeTo(keys, out);
    }

    /**
     * Reads the reply and hands each tile to storeTile in reply order. Returns false.
     */
    public boolean readFrom(DataInput in) throws IOException {
        // Each tile's length comes before its bytes. readFully throws when the reply is shorter
        // than stated, and the tiles after that one are not handed on.
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            TileKey tileKey = TileKey.readFrom(in);
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            storeTile(i, tileKey, data);
        }
        // Returns false whatever storeTile returned; those results are not used.
        return false;
    }

    /** One tile of the reply; by default a layer tile for loadRecord. */
    public boolean storeTile(int index, TileKey tileKey, byte[] data) throws IOException {
        return loadRecord(index, tileKey, data);
    }

    /** A layer tile of the reply; requests with layer tiles override this. */
    public boolean loadRecord(int index, TileKey tileKey, byte[] data) throws IOException {
        return false;
    }

    // ---- layer tile record ----

    public synchronized void setData(long time, TileEntry[][] rows) {
        this.dataTime = time;
        this.entries = rows;
    }

    public synchronized TileEntry[][] getEntries() {
        return entries;
    }

    /** Older than five minutes, or never filled. */
    public synchronized boolean isExpired() {
        // Data stamped at t=0 is still fresh at t=300000 and expires from t=300001.
        return entries == null || System.currentTimeMillis() - dataTime > TILE_AGE;
    }

    private void readEntries(DataInput in) throws IOException {
        // Both counts are unsigned 16-bit: up to 65535 rows, each of up to 65535 entries.
        TileEntry[][] rows = new TileEntry[in.readUnsignedShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new TileEntry[in.readUnsignedShort()];
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = TileEntry.read(in);
            }
        }
        // The record is stamped with the time it arrived. All rows are replaced at once under the
        // lock.
        setData(System.currentTimeMillis(), rows);
    }
}

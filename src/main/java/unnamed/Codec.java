/*
 * Codec packs many separate roles into one class, and the constructor used picks the role. The
 * roles are: a text-painter wrapper that measures where glyph ink sits and shifts drawing to
 * match; an icon strip drawn as glyphs; the preference table and option blocks kept in the file
 * store; the nine-slot favourites list; a cell-tower cache; a decoded route with its steps and
 * list rows; string tables read from /strings.dat or fetched remotely; and the handler for
 * incoming map links. Shared fields such as proto, tag, url, offset, scroll, count, extra, done,
 * dirty and prefs mean different things in each role, so a method is meaningful only on an
 * instance built for its role. Static fields hold the shared instances and the experiment group.
 * loadRemoteStrings waits on a lock until onDataReceived stores the fetched block, and setUrl
 * posts the instance to the invocation queue so that run handles the link later.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Implements many callback interfaces so the same object can be handed to painters, lists, the map
 * overlay, the network sender and the invocation queue; each instance fills only the fields its
 * constructor sets, and methods of another role may read fields that are still null.
 */
public final class Codec implements GlyphRenderer, CommandListener, PageControl, Measurable, CellSource, Runnable, TextPainter, Persistable, HistoryBounded, Callback, ByteSink {
   /**
    * Created only by the remote-strings constructor; loadRemoteStrings waits on it and
    * onDataReceived notifies on it once the fetched block has been stored.
    */
   private Object lock;
   private MIDlet midlet;
   /**
    * The file store that the preferences, the option block and the remote string block are read
    * from and written to; set by the options, remote-strings and store constructors and by
    * installSettings.
    */
   private FileStore store;
   private TextPainter painter;
   private HtmlDocument document;
   private NavigationController controller;
   private Element element;
   private MapController mapController;
   /**
    * As favourites: exactly nine slots, each a RequestTask or null. As the tower cache: CacheEntry
    * objects, oldest first and at most 100, because findCache moves each hit to the end and
    * addCache evicts index 0.
    */
   public Vector entries;
   /**
    * The option-definition instance, built lazily by getInstance from the per-locale option block.
    */
   private static Codec instance;
   /**
    * The invocation helper that setCurrent and restoreState install and clearState empties.
    */
   private static Codec current;
   /**
    * Set as a side effect of every forName call, including the one made inside defaultLatLon.
    */
   private static Codec lastCreated;
   /**
    * The experiment group, fixed by updateExpGroup and tested by isTypeZero through isTypeThree.
    */
   private static int expGroup;
   /**
    * Usage counters kept in the "Stats" record; getStats loads them and saveStats writes them back
    * in the same order.
    */
   private static Codec stats;
   /**
    * Gets the body of the first resource in each response read by read(), or null when that
    * resource's status is not 200.
    */
   private ByteSink sink;
   /**
    * The rows of the route list, built by the route constructor and rebuilt when a group is
    * collapsed or expanded.
    */
   private GameWidget[] widgets;
   /**
    * A step's message in the step role, the arrival message in the route role, the option list in
    * the options role, and the request tag message in the page-request role.
    */
   public ProtoMessage proto;
   public String[] parts;
   /**
    * In the painter role count and scroll are extra padding added to the measured height; in the
    * stats role count, offset, scroll and extra are four saved counters.
    */
   public int count;
   public String url;
   public ItemList[] points;
   /**
    * Also serves as the route delay from field 3 and, for the link helper, the first logged link
    * kind that setOnceScroll keeps.
    */
   public int scroll;
   public Codec[] children;
   public ItemList firstPoint;
   public ImageWrapper image;
   public IconCache iconCache;
   public String tag;
   /**
    * In the painter role, the distance from the drawing y to the top row of ink; in the
    * page-request role, the load mode, where only 1 makes read() parse HTML.
    */
   public int offset;
   public String[] strings;
   /**
    * Marks work as already started: the option request is in flight, checkVersion has run, or for
    * a link, that it is opened directly without parsing its query.
    */
   public boolean done;
   public boolean dirty;
   /**
    * Carries the fetched remote string block from the network callback to the waiting loader;
    * fromRecord also stores a record body here.
    */
   public byte[] blockData;
   /**
    * In the painter role, the measured ink height in rows; in a location, the source kind.
    */
   public int extra;
   public ItemList[] stopPoints;
   /**
    * The table depends on the role: preference bytes by string key, option messages by Integer id,
    * or string values by key for a saved tag.
    */
   public Hashtable prefs;
   /**
    * Set by checkVersion when stored data predates the upgrade threshold; the route constructor
    * reuses it to record whether every segment decoded.
    */
   public boolean upgradeNeeded;
   public ItemList lastPoint;
   public ProtoMessage extraProto;
   // invocation helper: a link arrived (the start view is skipped), and the helper to make current
   public boolean handled;
   public Object state;
   // location of a link (parseLink): source kind, place text, point
   public int kind;
   public String text;
   public ItemList latLng;
   // result tag (name, url, attributes in key order) and result image bytes
   public String title;
   public Hashtable attributes;
   public String[] attributeKeys;
   public byte[] imageData;
   // route overlay: colour and line style (1 dashed)
   public int color;
   public int mode;
   // route: markers at the steps, departure and arrival time messages, the totals present, the
   // travel mode, the duration, the caption, whether every segment decoded, and its bounds
   public ItemList[] pointLists;
   public ProtoMessage stepData;
   public ProtoMessage arrivalMessage;
   public boolean summarized;
   public int travelType;
   public int timeValue;
   public String caption;
   public boolean finished;
   public boolean valid;
   public ItemList startPoints;
   public ItemList endPoints;
   private boolean[] flaggedSteps;
   // step: its message under the name the step lists use
   public ProtoMessage record;
   // favourites list: the network session kept for the next start
   public String sessionId;
   public long sessionTime;
   /**
    * Installed once by installSettings and returned by getSettings and getConfig.
    */
   private static Codec settings;
   /**
    * The favourites list, created on first use by hotkeyContext; saveAll reads its session id and
    * time.
    */
   private static Codec hotkeys;

   /**
    * Replaces the table without marking it dirty, so savePrefs writes nothing until a later
    * putPref sets dirty.
    */
   public synchronized void resetPrefs() {
      this.prefs = new Hashtable();
   }

   /**
    * Uses the stored group when one exists, otherwise draws one; restricted installs draw 1 to 3
    * and others 0 to 3. Writing the value back keeps the group fixed across runs; for example,
    * seed 10 with limited groups gives 10 % 3 + 1 = 2.
    */
   public static void updateExpGroup() {
      Registry.putInt("EXP_GROUP", expGroup = Registry.getInt("EXP_GROUP", AppContext.useLimitedGroups() ? randomBelow(3) + 1 : randomBelow(4)));
   }

   /**
    * The title and text come from buildErrorInfo; the alert is shown on the MIDlet's display, so
    * this needs the midlet that only the MIDlet constructor sets.
    */
   public void showError(int code) {
      Object[] info = TaskQueue.buildErrorInfo(code, false);
      Alert alert = new Alert((String)info[0], (String)info[1], null, AlertType.ERROR);
      // The alert stays until dismissed.
      alert.setTimeout(Alert.FOREVER);
      // An exit command; commandAction then destroys the MIDlet.
      alert.addCommand(new Command(AppContext.getCommandLabel(0), Command.EXIT, 0));
      alert.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(alert);
   }

   /**
    * A remote-strings request: mode -1 keeps read() from ever parsing HTML, and the sink receives
    * the first resource's bytes.
    */
   public Codec(String address, ByteSink sink) {
      this((HtmlDocument)null, address, -1);
      this.sink = sink;
   }

   public int substringWidth(String text, int start, int length) {
      return this.painter.substringWidth(text, start, length);
   }

   public long getItemTime(int index) {
      return this.widgets[index].item.getTime();
   }

   public final Tile createCursor(TileKey key) {
      return null;
   }

   public ItemList[][] getCellGrid() {
      return null;
   }

   /**
    * checkVersion does its work only on the first call, because it sets done, so later calls just
    * report the flag.
    */
   public synchronized boolean checkUpgrade() {
      this.checkVersion();
      return this.upgradeNeeded;
   }

   /**
    * The painter's baseline moved by the same adjustment drawing uses, so callers line text up
    * with what is actually painted.
    */
   public int getBaseline() {
      return this.adjustY(this.painter.getBaseline());
   }

   /**
    * abs keeps the result non-negative even for a negative seed; for example, seed -7 with bound 3
    * gives -7 % 3 = -1, so the result is 1.
    */
   private static int randomBelow(int bound) {
      return (int)Math.abs(NetworkSender.getInstance().randomSeed % (long)bound);
   }

   /**
    * done is set before queuing, so ensureLoaded and ensureOptions send only one request until
    * setProto clears the flag.
    */
   private void requestRemote() {
      this.done = true;
      NetworkSender.getInstance().addRequest(new Item(false));
   }

   /**
    * The constructor picks a language from the request and the device locale and loads
    * /strings.dat; the result is also kept in lastCreated.
    */
   public static Codec forName(String locale) {
      lastCreated = new Codec(locale, false);
      return lastCreated;
   }

   /**
    * Reads two ints and a zoom byte, the same order the projected point was written in; rethrow
    * lets an IOException escape without being declared.
    */
   public static ItemList readPoint(DataInput input) {
      try {
         int x = input.readInt();
         int y = input.readInt();
         byte zoom = input.readByte();
         return ItemList.fromProjected(x, y, zoom);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Fields 1, 2 and 3 hold projected x, y and zoom, the layout pointToZoomedProto writes.
    */
   public static ItemList pointFromProto(ProtoMessage message) {
      int x = message.getInt(1);
      int y = message.getInt(2);
      int zoom = message.getInt(3);
      return ItemList.fromProjected(x, y, zoom);
   }

   /**
    * Fields 1 and 2 are taken directly as latitude and longitude, with no projection.
    */
   public static ItemList readPointFields(ProtoMessage message) {
      return new ItemList(message.getInt(1), message.getInt(2));
   }

   public static ItemList pointFromCoords(ProtoMessage message) {
      return new ItemList(message.getInt(1), message.getInt(2));
   }

   public String getCobrandingAltText() {
      return AppContext.getInstance().getAppProperty("CobrandingAltText");
   }

   public String getLocationProviderAddress() {
      return AppContext.getInstance().getAppProperty("LocationProviderAddress");
   }

   public String getCobrandingImage() {
      return AppContext.getInstance().getAppProperty("CobrandingImage");
   }

   /**
    * Formatted as "minimum,maximum,count" for one value of a route timing event.
    */
   private static String formatTiming(TimingStats timing) {
      return "" + timing.getMinimum() + "," + timing.getMaximum() + "," + timing.count;
   }

   /**
    * Option blocks are stored per locale, so switching language reads a different record; locale
    * "de" gives "OptionDefinitionBlock_de".
    */
   private static String optionBlockName() {
      return "OptionDefinitionBlock_" + AppContext.getLocale();
   }

   /**
    * The path becomes tag, which is both the address fetched for the remote table and the version
    * compared in needsStringsUpdate; the locale becomes url, which keys the stored block.
    */
   public Codec(MIDlet midlet, String locale) {
      this(locale, AppContext.getLocale() + "/strings_remote_3564353165.dat", false);
      this.midlet = midlet;
   }

   public Codec(String address, String icons) {
      this(address, (ImageWrapper)null, icons);
   }

   public Codec(ImageWrapper image, String icons) {
      this((String)null, image, icons);
   }

   /**
    * Only the exit command of showError's alert is attached, so any command ends the MIDlet.
    */
   public void commandAction(Command command, Displayable displayable) {
      this.midlet.notifyDestroyed();
   }

   public int getEntryCount() {
      return this.entries.size();
   }

   public int getStepCount() {
      return this.element.getStepCount();
   }

   public ItemList[] getHeaderCells() {
      return this.element.getWaypoints();
   }

   public ItemList[] getFooterCells() {
      return this.element.getMarkers();
   }

   /**
    * Point format 5: field 1 says which format follows and field 14 holds latitude and longitude,
    * which is what parsePoint reads for type 5.
    */
   public static ProtoMessage pointToProto(ItemList point) {
      ProtoMessage message = new ProtoMessage(ProtoTypes.polylineDescriptor);
      message.setInt(1, 5);
      ProtoMessage coordinates = new ProtoMessage(ProtoTypes.polygonBaseDescriptor);
      coordinates.setInt(1, point.latitude);
      coordinates.setInt(2, point.longitude);
      message.setMessage(14, coordinates);
      return message;
   }

   /**
    * A bare latitude and longitude pair with no descriptor, used as the payload of format 1 and of
    * point queries.
    */
   public static ProtoMessage pointToSimpleProto(ItemList point) {
      ProtoMessage message = new ProtoMessage((IndexedTable)null);
      message.setInt(1, point.latitude);
      message.setInt(2, point.longitude);
      return message;
   }

   /**
    * Projects the point at the fixed zoom level 22 so that pointFromProto can restore it exactly
    * at that level.
    */
   public static ProtoMessage pointToZoomedProto(ItemList point) {
      ProtoMessage message = new ProtoMessage((IndexedTable)null);
      ZoomLevel zoom = ZoomLevel.forLevel(22);
      message.setInt(1, point.projectLatitude(zoom));
      message.setInt(2, point.projectLongitude(zoom));
      message.setInt(3, zoom.level);
      return message;
   }

   /**
    * getHotkeyAt may reread the task from its record, and the relabelled task is written straight
    * back to the same slot record.
    */
   public boolean setHotkey(String label, int slot) {
      RequestTask task = this.getHotkeyAt(slot);
      task.setLabel(label);
      return saveHotkey(slot, task);
   }

   /**
    * Network errors reported to this fallback listener are shown as a blocking alert with an exit
    * command.
    */
   public void onItemToggled(int code, boolean permanent) {
      this.showError(code);
   }

   // As the sender's fallback listener only errors matter; finished requests need nothing here.
   public void onItemSelected(Persistable data) {
   }

   public Codec(boolean first, boolean second, boolean third) {
      this(false);
   }

   /**
    * Used by loadTowers; gives the cache an empty entry vector.
    */
   private Codec(boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
      this.entries = new Vector();
   }

   /**
    * Used by the favourites constructor, which then adds nine null slots.
    */
   public Codec(boolean first, boolean second) {
      this.entries = new Vector();
   }

   /**
    * Only drops the image; getImage or loadIconImage load it again when next needed.
    */
   public void trimHistory() {
      this.image = null;
   }

   public void clearUpgradeFlag() {
      this.upgradeNeeded = false;
   }

   public static void logDone() {
      logEvent("d", "");
   }

   public static void logPause() {
      logEvent("p", "");
   }

   /**
    * Every street-level imagery event is logged under category 57 with a one-letter type.
    */
   private static void logEvent(String type, String details) {
      EventLog.appendEvent((short)57, type, details);
   }

   /**
    * A location given as free text, source kind 0, as parseLink builds for any value that is not a
    * known @ form.
    */
   public Codec(String icons) {
      this(icons, 0, 0, 0);
   }

   public Codec(int latitude, int longitude) {
      this((String)null, latitude, longitude, 1);
   }

   public Codec(ImageWrapper image, char icon) {
      this(image, String.valueOf(icon));
   }

   /**
    * Field 5 is the index into the route's points where the step starts.
    */
   public void setStepIndex(int index) {
      this.proto.setInt(5, index);
   }

   /**
    * The y passed in is the top of the ink; adjustY turns it into the painter's drawing position.
    */
   public void drawSubstring(Canvas2 canvas, String text, int start, int length, int x, int y) {
      this.painter.drawSubstring(canvas, text, start, length, x, this.adjustY(y));
   }

   public void drawString(Canvas2 canvas, String text, int x, int y) {
      this.painter.drawString(canvas, text, x, this.adjustY(y));
   }

   // The text-painter wrapper passes the rest to its painter.
   public void drawText(Canvas2 canvas, String text, int x, int y) {
      this.drawString(canvas, text, x, y);
   }

   public void setColor(int color) {
      this.painter.setColor(color);
   }

   public int getFontHeight() {
      return this.painter.getFontHeight();
   }

   public Codec getChild(int index) {
      return this.children[index];
   }

   public String getPart(int index) {
      return this.parts[index];
   }

   public String getString(int index) {
      return this.strings[index];
   }

   public GameWidget getWidget(int index) {
      return this.widgets[index];
   }

   public static int setScroll(Codec target, int scroll) {
      target.scroll = scroll;
      return scroll;
   }

   public static void logMenuSelect(int index) {
      logMenu("s", index);
   }

   public static void logMenuNext() {
      logMenu("n", 0);
   }

   public static void logMenuReturn() {
      logMenu("r", 0);
   }

   public void setListener(Persistable listener) {
   }

   public void incrementCount() {
      this.count++;
   }

   public void incrementOffset() {
      this.offset++;
   }

   public void addExtra(int amount) {
      this.extra += amount;
   }

   public void addScroll(int amount) {
      this.scroll += amount;
   }

   public void setName(String name) {
      this.proto.setString(6, name);
   }

   public void setStyle(int style) {
      this.painter.setStyle(style);
   }

   public int charWidth(char character) {
      return this.painter.charWidth(character);
   }

   public int stringWidth(String text) {
      return this.painter.stringWidth(text);
   }

   /**
    * Field 15 is read as a long and narrowed to int.
    */
   public int getCategory() {
      return (int)ProtoReader.getLongValue(this.proto, 15);
   }

   /**
    * Measured ink height plus the padding the constructor received; for example, extra 11, count 2
    * and scroll 1 give 14.
    */
   public int getHeight() {
      return this.extra + this.count + this.scroll;
   }

   /**
    * offset is how far below the drawing y the ink starts, so subtracting it puts the ink top at
    * y, and scroll adds padding above it; for example, y 20, offset 3 and scroll 1 give 18.
    */
   private int adjustY(int y) {
      return y - this.offset + this.scroll;
   }

   /**
    * Returns the cached slot object without touching the store; it may be null, and indexes
    * outside the nine slots throw.
    */
   public RequestTask getHotkey(int slot) {
      return (RequestTask)this.entries.elementAt(slot);
   }

   public static Codec getCurrent() {
      return current;
   }

   public static int getExpGroup() {
      return expGroup;
   }

   public int getBackgroundColor() {
      return -16777216;
   }

   public int getColor() {
      // Without a painter this is the route overlay and its line colour.
      return this.painter != null ? this.painter.getColor() : this.color;
   }

   /**
    * The step message fields read here are: 1 type, 2 text, 3 distance, 4 duration, 5 point index,
    * 6 name, 7 distance text, 8 and 9 start and end info, 10 maneuver, 11 duration text, 12 time,
    * 13 notice, 15 category, 16 label.
    */
   public long getTime() {
      return ProtoReader.getLong(this.proto, 12);
   }

   public ProtoMessage getStartInfo() {
      return this.proto.getMessage(8);
   }

   public ProtoMessage getEndInfo() {
      return this.proto.getMessage(9);
   }

   public int getManeuver() {
      return this.proto.getInt(10);
   }

   public boolean hasManeuver() {
      return this.proto.has(10);
   }

   public boolean hasLabel() {
      return this.proto.has(16);
   }

   public String getLabel() {
      return this.proto.getString(16);
   }

   public String getDurationText() {
      return ProtoReader.getString(this.proto, 11);
   }

   public String getDistanceText() {
      return ProtoReader.getString(this.proto, 7);
   }

   public String getName() {
      return ProtoReader.getString(this.proto, 6);
   }

   public String getNotice() {
      return ProtoReader.getString(this.proto, 13);
   }

   public String getText() {
      return ProtoReader.getString(this.proto, 2);
   }

   public int getStepType() {
      return ProtoReader.getInt(this.proto, 1);
   }

   public int getDistance() {
      return ProtoReader.getInt(this.proto, 3);
   }

   public int getPointIndex() {
      return ProtoReader.getInt(this.proto, 5);
   }

   public int getDuration() {
      return ProtoReader.getInt(this.proto, 4);
   }

   public boolean hasDuration() {
      return this.proto.has(4);
   }

   /**
    * The ink offset and height are measured once per key and shared through the cache as offset <<
    * 8 | extra, each kept in one byte. For example, offset -2 and extra 12 pack to 0xFE0C, and
    * unpacking with byte casts gives -2 and 12 again. Both values have to fit a signed byte to
    * come back unchanged.
    */
   public Codec(TextPainter painter, String key, int scroll, int count, Hashtable cache, String tag) {
      this.painter = painter;
      this.scroll = scroll;
      this.count = count;
      this.tag = tag;
      if(cache != null && key != null) {
         // Locking the cache lets only one of several painters created at once measure a given
         // key; the others find the entry already stored.
         synchronized(cache) {
            int packed;
            if(!cache.containsKey(key)) {
               this.computeLabelBounds();
               packed = this.offset << 8 & '\uff00';
               int low = this.extra & 255;
               cache.put(key, new Integer(packed | low));
            } else {
               packed = ((Integer)cache.get(key)).intValue();
               this.offset = (byte)(packed >> 8);
               this.extra = (byte)(packed & 255);
            }
         }
      } else {
         this.computeLabelBounds();
      }

   }

   public Codec(boolean first) {
   }

   private Codec(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth) {
   }

   /**
    * A route step: its message starts empty with the step descriptor and is filled or replaced by
    * the route constructor.
    */
   public Codec(boolean first, boolean second, boolean third, boolean fourth, boolean fifth, boolean sixth, boolean seventh) {
      this.proto = new ProtoMessage(ProtoTypes.zoneDescriptor);
   }

   /**
    * scroll comes from mapping field 53 through ValueMap, and tag is field 54.
    */
   public Codec(ProtoMessage data) {
      this.scroll = ValueMap.lookup(data.getInt(53));
      this.tag = data.getString(54);
   }

   /**
    * The link helper: it needs the map controller to open links and the navigation controller to
    * act on parsed ones.
    */
   public Codec(MapController mapController) {
      this.mapController = mapController;
      this.controller = mapController.navigation;
      this.state = this;
   }

   /**
    * The route overlay; the line colour is copied from the same constant that is placed in offset.
    */
   public Codec(Element element) {
      this.offset = -1463791361;
      this.color = this.offset;
      this.element = element;
   }

   /**
    * A location from a cell id; extra 5 records the source, and the cell data itself is not kept
    * on this object.
    */
   public Codec(VersionInfo cell) {
      this.extra = 5;
   }

   /**
    * count -1 means unknown, which isAvailable never reports as a change.
    */
   public Codec() {
      this.count = -1;
   }

   public Codec(int index, String[] parts) {
      this.parts = parts;
   }

   public Codec(Element element, boolean flag) {
      this.element = element;
   }

   public Codec(FileStore store) {
      this.store = store;
   }

   /**
    * Written as a four-byte length followed by the message bytes, so a reader can find where the
    * message ends.
    */
   public void write(DataOutput output) {
      try {
         byte[] data = this.proto.toByteArray();
         output.writeInt(data.length);
         output.write(data);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Runs on the delivering thread. The block is stored before notifyAll, so the thread waiting in
    * loadRemoteStrings sees it when it wakes; a null block instead raises error alert 1.
    */
   public void onDataReceived(String name, byte[] data) {
      if(data != null) {
         this.blockData = data;
      } else {
         this.showError(1);
      }

      synchronized(this.lock) {
         this.lock.notifyAll();
      }
   }

   /**
    * The strip is loaded from url on first use. Its width has to split evenly into one cell per
    * icon character; for example, width 60 with three icons gives cells 20 wide.
    */
   private ImageWrapper loadIconImage() {
      if(this.image == null && this.url != null) {
         try {
            this.image = AppContext.getInstance().getImageFactory().loadImage(this.url);
         } catch (IOException e) {
            throw new RuntimeException(e.toString());
         }
      }

      if(this.image != null && this.image.getWidth() % this.tag.length() != 0) {
         throw new RuntimeException("Image width (" + this.image.getWidth() + ") is not " + "divisible by icon# (" + this.tag.length() + ")");
      } else {
         return this.image;
      }
   }

   /**
    * A one-icon strip is drawn whole. Otherwise the canvas is clipped to one cell and the strip is
    * shifted left by index times cell width; for example, 'c' in "abc" with 20-wide cells is drawn
    * at x - 40, so only its own cell shows. The caller's clip is restored afterwards.
    */
   public boolean drawChar(char character, Canvas2 canvas, int x, int y) {
      int width = this.getCharWidth(character);
      int height = this.getCharHeight(character);
      int index = this.tag.indexOf(character);
      int shift = index * width;
      if(index >= 0) {
         ImageWrapper icons = this.loadIconImage();
         if(this.tag.length() == 1) {
            canvas.drawImage(icons, x, y);
         } else {
            int clipX = canvas.getClipX();
            int clipY = canvas.getClipY();
            int clipWidth = canvas.getClipWidth();
            int clipHeight = canvas.getClipHeight();
            canvas.clipRect(x, y, width, height);
            canvas.drawImage(icons, x - shift, y);
            canvas.setClip(clipX, clipY, clipWidth, clipHeight);
         }

         return true;
      } else {
         return false;
      }
   }

   public static void logArgs(int type, String action) {
      logEvent("r", EventLog.joinPipe(new String[]{"t=" + type, "a=" + action}));
   }

   /**
    * Six route timings are logged as one category 22 event, each as a minimum, maximum and count
    * triple.
    */
   public static void logRouteStats(TimingStats forwardFirst, TimingStats backwardFirst, TimingStats forwardLast, TimingStats backwardLast, TimingStats mapForward, TimingStats mapBackward) {
      EventLog.appendEvent((short)22, "sv-r", EventLog.joinPipe(new String[]{"t=r", "rff=" + formatTiming(forwardFirst), "rbf=" + formatTiming(backwardFirst), "rfl=" + formatTiming(forwardLast), "rbl=" + formatTiming(backwardLast), "mf=" + formatTiming(mapForward), "mb=" + formatTiming(mapBackward)}));
   }

   /**
    * The failure part is added only when failure text exists; otherwise a null entry is passed to
    * joinPipe.
    */
   public static void logTileLoad(String type, int waitTime, int firstTime, int lastTime, int tileCount, int byteCount, String failure) {
      EventLog.appendEvent((short)22, "TL", EventLog.joinPipe(new String[]{"t=" + type, "tw=" + waitTime, "tf=" + firstTime, "tl=" + lastTime, "n=" + tileCount, "b=" + byteCount, StringUtil.isEmpty(failure)?null:"f=" + failure}));
   }

   /** A tile-like load timed by its request (street-level imagery: "sv"). */
   public static void logEvent(String type, int waitTime, int firstTime, int lastTime, int count, int byteCount, String failure) {
      logTileLoad(type, waitTime, firstTime, lastTime, count, byteCount, failure);
   }

   /**
    * Only a selection carries the item index; next and return log just the mode.
    */
   private static void logMenu(String mode, int index) {
      String details;
      if("s".equals(mode)) {
         details = EventLog.joinPipe(new String[]{"m=" + mode, "i=" + index});
      } else {
         details = "m=" + mode;
      }

      logEvent("a", details);
   }

   public static void logMapMove(boolean forward, int steps) {
      logEvent("m", EventLog.joinPipe(new String[]{"d=" + (forward?"f":"b"), "s=" + steps}));
   }

   /**
    * The type name comes from the stored task, which getHotkeyAt may read from the store for each
    * of the two calls.
    */
   public void logHotkeyAction(String action, int slot) {
      String type = "";
      if(this.getHotkeyAt(slot) != null) {
         type = this.getHotkeyAt(slot).getTypeName();
      }

      EventLog.appendEvent((short)9, "f", EventLog.joinPipe(new String[]{"a=" + action, "i=" + String.valueOf(slot), "t=" + type}));
   }

   /**
    * The value is sent as four big-endian bytes in a type 16 request; an IOException is only
    * logged.
    */
   public static void sendValue(int value) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         new DataOutputStream(buffer).writeInt(value);
         NetworkSender.getInstance().sendData(16, buffer.toByteArray(), false, false);
      } catch (IOException e) {
         EventLog.recordError("GoogleNav", e);
      }
   }

   /**
    * Returns -1 for characters outside the strip, so callers know to fall back to the text
    * painter.
    */
   public int getCharHeight(char character) {
      return this.isIconChar(character)?this.loadIconImage().getHeight():-1;
   }

   public int getCharWidth(char character) {
      return this.isIconChar(character)?this.loadIconImage().getWidth() / this.tag.length():-1;
   }

   /**
    * Returns 0 when there are no rows or the row is empty, rather than failing.
    */
   public int getWidgetKind(int index) {
      return this.widgets != null && this.widgets[index] != null?this.widgets[index].kind:0;
   }

   public int getChildIndex(int index) {
      return this.children != null && this.children[index] != null?this.children[index].getPointIndex():0;
   }

   /**
    * Type 2 marks a step that the route constructor folds into a group row.
    */
   public boolean isChildBlock(int index) {
      return this.children[index].getStepType() == 2;
   }

   /**
    * There are nine slots, and firstEmptySlot returns 9 only when none of them is empty.
    */
   public boolean isHotkeysFull() {
      return this.firstEmptySlot() == 9;
   }

   /**
    * True when the server address contains any of three test-host markers.
    */
   public boolean isTestServer() {
      String address = this.getServerAddress();
      return address.indexOf("amp.google") != -1 || address.indexOf("gjm.google") != -1 || address.indexOf("/glm/test") != -1;
   }

   /**
    * The condition reduces to true for every locale.
    */
   public static boolean isTrialBuild() {
      return !(1 == 0 && !isNotJapaneseLocale());
   }

   public static boolean isNotJapanese() {
      return !isJapanese();
   }

   public static boolean isJapanese() {
      return "ja".equals(AppContext.getLocale());
   }

   public static boolean isNotJapaneseLocale() {
      return !isJapanese();
   }

   public static boolean isAllowed() {
      return !AppContext.isRestricted();
   }

   public static boolean isTypeZero() {
      return expGroup == 0;
   }

   public static boolean isTypeOne() {
      return expGroup == 1;
   }

   public static boolean isTypeTwo() {
      return expGroup == 2;
   }

   public static boolean isTypeThree() {
      return expGroup == 3;
   }

   /**
    * Needs the element to be active and to have at least one waypoint.
    */
   public boolean isResizable() {
      return this.element.active && this.getHeaderCells().length > 0;
   }

   /**
    * Needs both a particular distribution channel prefix and a location provider address in the
    * application properties.
    */
   public boolean isCobranded() {
      return AppContext.getDistributionChannel().startsWith("ms-vodafone") && this.getLocationProviderAddress() != null;
   }

   public static boolean isSupported() {
      return true;
   }

   public static boolean isEnabledFeature() {
      return true;
   }

   public boolean isDirty() {
      return true;
   }

   public boolean isReadOnly() {
      return true;
   }

   public boolean isOffline() {
      return false;
   }

   public boolean isCollapsible() {
      return false;
   }

   public final int getCursorPosition() {
      return 0;
   }

   public final void setEnabledState(boolean enabled) {
   }

   public final void flush() {
   }

   public final void notifyChanged() {
   }

   public final void refresh() {
   }

   public int getPreferredHeight() {
      return -1;
   }

   public int getPreferredWidth() {
      return -1;
   }

   public int getVersion() {
      return 39;
   }

   public int getWidgetCount() {
      return this.widgets.length;
   }

   // Route role as a list of step widgets (CellSource.size) and as map overlay.
   public int size() {
      return this.widgets == null ? 0 : this.widgets.length;
   }

   public GameWidget get(int index) {
      return this.widgets[index];
   }

   // Route markers carry no tick shape.
   public int getColumnCount() {
      return -1;
   }

   // The tick of route marker index: its colour.
   public int getSegmentAt(int index) {
      return this.getMarkerColor(index);
   }

   // The route line: style from mode (1 dashed), as wide as measure gives.
   public int getStyle() {
      return this.mode;
   }

   public int getWidth(ZoomLevel zoom) {
      return this.measure(zoom);
   }

   public int getChildCount() {
      return this.children.length;
   }

   public int getOffset() {
      return this.offset;
   }

   public int getCount() {
      return this.count;
   }

   public String getTag() {
      return this.tag;
   }

   public static ItemList getFirstPoint(Codec source) {
      return source.firstPoint;
   }

   public static void setCurrent(Codec codec) {
      current = codec;
   }

   /**
    * Lazily builds the option registry from the per-locale option block; synchronized, so only one
    * instance is ever created.
    */
   public static synchronized Codec getInstance() {
      if(instance == null) {
         instance = new Codec(false, false, false, false);
      }

      return instance;
   }

   /**
    * Reads four ints in the order saveStats writes them. If reading fails, the record is cleared
    * and zeroed counters are used; if there is no record, zeroed counters are used as well.
    */
   public static synchronized Codec getStats() {
      if(stats == null) {
         DataInput input = Registry.openRecordStream("Stats");
         Codec loaded = null;
         if(input != null) {
            try {
               loaded = new Codec(false, false, false, false, false, false);
               loaded.count = input.readInt();
               loaded.offset = input.readInt();
               loaded.scroll = input.readInt();
               loaded.extra = input.readInt();
            } catch (IOException e) {
               loaded = null;
               EventLog.recordError("STATS", e);
               AppContext.getInstance().getFileStore().writeFile("Stats", null);
            }
         }

         stats = loaded;
         if(stats == null) {
            stats = new Codec(false, false, false, false, false, false);
         }
      }

      return stats;
   }

   /**
    * Writes the four counters in the order getStats reads them; a write error is only logged.
    */
   public static synchronized void saveStats() {
      if(stats != null) {
         Codec saved = stats;

         try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeInt(saved.count);
            output.writeInt(saved.offset);
            output.writeInt(saved.scroll);
            output.writeInt(saved.extra);
            byte[] data = buffer.toByteArray();
            AppContext.getInstance().getFileStore().writeFile("Stats", data);
         } catch (IOException e) {
            EventLog.recordError("STATS", e);
         }
      }

   }

   /**
    * Format 1 holds an unsigned count followed by that many entries. Any other version, or a count
    * above 100, gives an empty cache, and a read error discards the entries read so far.
    */
   public static Codec loadTowers() {
      DataInput input = Registry.openRecord("CellTowerDB");
      Codec cache = new Codec(false, false, false, false, false);
      if(input == null) {
         return cache;
      }

      try {
         if(input.readUnsignedShort() == 1) {
            int size = input.readUnsignedShort();
            if(size <= 100) {
               cache.entries.ensureCapacity(size);

               for(int i = 0; i < size; ++i) {
                  CacheEntry entry = CacheEntry.read(input);
                  cache.entries.addElement(entry);
               }
            }
         }

         return cache;
      } catch (IOException e) {
         return new Codec(false, false, false, false, false);
      }
   }

   /**
    * Returns the proto's options whose ids appear in ids, in the proto's order. The inner break
    * adds each option at most once even when ids repeats an id, so ids {3, 3} still yields one
    * option 3. A null proto or null ids gives an empty vector.
    */
   public Vector getOptions(int[] ids) {
      if(ids != null && this.proto != null) {
         Vector found = new Vector(ids.length);
         int optionCount = this.proto.getCount(1);

         for(int i = 0; i < optionCount; ++i) {
            ProtoMessage option = this.proto.getMessage(1, i);
            int id = option.getInt(1);

            for(int j = 0; j < ids.length; ++j) {
               if(id == ids[j]) {
                  found.addElement(option);
                  break;
               }
            }
         }

         return found;
      }

      return new Vector();
   }

   /**
    * The record holds a short count, then for each entry a UTF key, a short length and the bytes;
    * a null value is stored as empty. dirty is cleared even when the write fails, so a failed save
    * is not retried until the next putPref.
    */
   public synchronized void savePrefs() {
      if(this.dirty) {
         try {
            Hashtable values = this.prefs;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeShort(values.size());
            Enumeration keys = values.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               byte[] value = (byte[])values.get(key);
               if(value == null) {
                  value = new byte[0];
               }

               output.writeUTF(key);
               output.writeShort(value.length);
               output.write(value);
            }

            byte[] data = buffer.toByteArray();
            byte[] padded;
            // Records smaller than 2000 bytes are padded with zeros to 2000; loadPrefs stops after
            // count entries, so the padding is never read.
            if(data.length <= 2000) {
               padded = new byte[2000];
               System.arraycopy(data, 0, padded, 0, data.length);
            } else {
               padded = data;
            }

            this.store.appendFile(padded, "Preferences");
         } catch (IOException e) {
            EventLog.recordError("FLASH", e);
         }

         this.dirty = false;
      }

   }

   /**
    * Loads only once. A missing record is created as 2000 zero bytes, which reads back as a count
    * of 0. A read error keeps the entries read before it.
    */
   private synchronized void loadPrefs() {
      if(this.prefs == null) {
         byte[] data = this.store.readFile("Preferences");
         if(data != null) {
            DataInput input = new DataInputStream(new ByteArrayInputStream(data));
            Hashtable values = new Hashtable();

            try {
               int size = input.readUnsignedShort();

               for(int i = 0; i < size; ++i) {
                  String key = input.readUTF();
                  byte[] value = new byte[input.readUnsignedShort()];
                  input.readFully(value);
                  values.put(key, value);
               }
            } catch (IOException e) {
               EventLog.recordError("FLASH", e);
            }

            this.prefs = values;
         } else {
            this.store.appendFile(new byte[2000], "Preferences");
            this.prefs = new Hashtable();
         }

         this.dirty = false;
      }

   }

   public synchronized byte[] readPref(String key) {
      this.loadPrefs();
      return (byte[])this.prefs.get(key);
   }

   /**
    * A null value removes the key. The result is false only when there was nothing to remove, yet
    * dirty is set in every case, so the next savePrefs still writes.
    */
   public synchronized boolean putPref(String key, byte[] value) {
      this.loadPrefs();
      this.dirty = true;
      if(value != null) {
         this.prefs.put(key, value);
      } else if(this.prefs.remove(key) == null) {
         return false;
      }

      return true;
   }

   /**
    * Field 3 always replaces the delay. When asked, the duration in field 2 replaces offset, and
    * dirty records whether the field was present at all.
    */
   public static void applyState(Codec target, ProtoMessage state, boolean includeOffset) {
      target.scroll = ProtoReader.getInt(state, 3);
      if(includeOffset) {
         target.dirty = state.has(2);
         target.offset = ProtoReader.getInt(state, 2);
      }

   }

   /**
    * Starts fetching the branding image only when branding applies and it is not yet cached.
    */
   public void prefetchImage() {
      if(this.isCobranded() && this.getImage() == null) {
         Base64.requestImage(this.getCobrandingImage());
      }

   }

   public void ensureLoaded() {
      if(this.proto == null && !this.done) {
         this.requestRemote();
      }

   }

   /**
    * In the options role prefs is keyed by Integer id, so the first id not yet known triggers a
    * single request for the whole block.
    */
   public void ensureOptions(int[] ids) {
      if(!this.done) {
         for(int i = 0; i < ids.length; ++i) {
            Integer id = new Integer(ids[i]);
            if(!this.prefs.containsKey(id)) {
               this.requestRemote();
               return;
            }
         }
      }

   }

   /**
    * Keys go to repeated field 14 and their values to repeated field 15 in the same order, so
    * fromProto can pair them by index.
    */
   public ProtoMessage toProto() {
      ProtoMessage message = new ProtoMessage((IndexedTable)null);
      message.setString(13, this.url);
      message.setString(16, this.tag);

      for(int i = 0; i < this.strings.length; ++i) {
         String key = this.strings[i];
         String value = (String)this.prefs.get(key);
         message.addString(14, key);
         message.addString(15, value);
      }

      return message;
   }

   /**
    * Rebuilds the key order from field 14 and pairs each key with the field 15 entry at the same
    * index.
    */
   public static Codec fromProto(ProtoMessage message) {
      String address = message.getString(13);
      String icons = message.getString(16);
      int keyCount = message.getCount(14);
      Hashtable values = new Hashtable();
      String[] keys = new String[keyCount];

      for(int i = 0; i < keyCount; ++i) {
         String key = message.getString(14, i);
         String value = message.getString(15, i);
         values.put(key, value);
         keys[i] = key;
      }

      return new Codec(address, icons, values, keys);
   }

   /**
    * Field 1 is the name and field 2 the count; the body in field 3 is optional and stays null
    * when absent.
    */
   public static Codec fromRecord(ProtoMessage message) {
      String name = message.getString(1);
      int recordCount = message.getInt(2);
      return message.has(3)?new Codec(name, recordCount, message.getBytes(3)):new Codec(name, recordCount, (byte[])null);
   }

   private Codec(String name, int count, byte[] data) {
      this.tag = name;
      this.count = count;
      this.blockData = data;
   }

   /**
    * Cached after the first call; a missing or empty ServerAddress property falls back to the
    * built-in default address.
    */
   public synchronized String getServerAddress() {
      if(this.url == null) {
         this.url = AppContext.getInstance().getAppProperty("ServerAddress");
         if(StringUtil.isEmpty(this.url)) {
            this.url = "http://www.google.com/glm/mmap";
         }
      }

      return this.url;
   }

   // ---- settings role: the instance installed at start with installSettings() ----

   /**
    * Installs the settings instance; it also keeps the preference table (readPref, putPref,
    * savePrefs) in the "Preferences" block of the application's file store.
    */
   public static void installSettings(Codec installed) {
      installed.store = AppContext.getInstance().getFileStore();
      settings = installed;
   }

   public static Codec getSettings() {
      return settings;
   }

   public static Codec getConfig() {
      return settings;
   }

   /**
    * The favourites (hotkey) list, read from the store on first use with the icon cache of the
    * view resources.
    */
   public static synchronized Codec hotkeyContext() {
      if (hotkeys == null) {
         CharFormatter resources = CharFormatter.getInstance();
         hotkeys = new Codec(resources != null ? resources.iconMap : null);
      }
      return hotkeys;
   }

   public String getServerUrl() {
      return this.getServerAddress();
   }

   /** The record the data layer (last location fix) is kept under. */
   public String getStoreName() {
      return "LOCATION_DATA";
   }

   public void setSessionId(String id) {
      this.sessionId = id;
   }

   public void setSessionTime(long time) {
      this.sessionTime = time;
   }

   /** Data from before version 2.3.0 (or of unknown version) is in the store. */
   public boolean needsReset() {
      return this.checkUpgrade();
   }

   /**
    * Drops the caches of server data whose format older versions wrote differently: the cell
    * tower cache, the option blocks and the stats.
    */
   public void reset() {
      FileStore store = AppContext.getInstance().getFileStore();
      store.tryRemoveFile("CellTowerDB");
      store.deleteFile("OptionDefinitionBlock_");
      store.writeFile("Stats", null);
   }

   /** The legacy saved directions and searches are to be cleared (an upgrade from before 2.3.0). */
   public boolean needsCleanup() {
      return this.checkUpgrade();
   }

   public static boolean isEnabled() {
      return settings != null && settings.checkUpgrade();
   }

   /**
    * Saves what is kept across runs apart from the preferences themselves: the stats and the
    * network session the favourites list was given at exit (UTF id, long time, in preference
    * SESSION).
    */
   public static void saveAll() {
      saveStats();
      if (hotkeys != null && hotkeys.sessionId != null) {
         try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeUTF(hotkeys.sessionId);
            output.writeLong(hotkeys.sessionTime);
            AppContext.getInstance().getFileStore().writeFile("SESSION", buffer.toByteArray());
         } catch (IOException e) {
            EventLog.recordError("FLASH", e);
         }
      }
   }

   /** Makes the invocation helper of this run the current one. */
   public static void restoreState(Object helper) {
      setCurrent((Codec) helper);
   }

   // The map view is sized to the screen.
   public static int height() {
      return AppContext.getInstance().displayHeight;
   }

   public static int width() {
      return AppContext.getInstance().displayWidth;
   }

   // Features of this build.
   public static boolean hasSatellite() {
      return true;
   }

   public static boolean hasTraffic() {
      return true;
   }

   public static boolean hasDrivingDirections() {
      return true;
   }

   // Map menu entries this build offers: search (Find), favourites, traffic.
   public static boolean isOpenPreferred() {
      return false;
   }

   public static boolean isOpenSupported() {
      return true;
   }

   public static boolean isOpenAllowed() {
      return !AppContext.isRestricted();
   }

   public static boolean isSaveSupported() {
      return true;
   }

   public static boolean isSendSupported() {
      return hasTraffic();
   }

   public static boolean isDirectionsEnabled() {
      return hasDrivingDirections();
   }

   /** The long search label where the screen has room for it. */
   public static boolean useAltMainLabel() {
      return AppContext.isLargeScreen();
   }

   /** The options registry is the option-block instance. */
   public static Codec getOptionsRegistry() {
      return getInstance();
   }

   public Vector lookupOptions(int[] ids) {
      this.ensureOptions(ids);
      return this.getOptions(ids);
   }

   // Street-level imagery events (57): fetch depth per outcome, results opened by kind, route
   // steps opened, and the timing summary.
   public static void record(int depth, String outcome) {
      logEvent(outcome, "n=" + depth);
   }

   public static void recordKind(int kind) {
      logEvent("k", "k=" + kind);
   }

   public static void prepareRendering() {
      logEvent("s", "");
   }

   public static void recordStats(TimingStats forwardFirst, TimingStats backwardFirst, TimingStats forwardLast, TimingStats backwardLast, TimingStats mapForward, TimingStats mapBackward) {
      logRouteStats(forwardFirst, backwardFirst, forwardLast, backwardLast, mapForward, mapBackward);
   }

   /** Street-level view opened from a point: any link being handled no longer applies. */
   public static void clearState() {
      setCurrent(null);
   }

   // ---- route role (Codec(Element, ProtoMessage)) ----

   /** The span in latitude and longitude of the whole route line. */
   public static ItemList extentOf(Codec route) {
      // Only non-null points count. For example, latitudes 10 and 30 with longitudes 5 and 8 give
      // a span of (20, 3). When the route has no points, min stays above max and the result is
      // null.
      int minLat = Integer.MAX_VALUE;
      int maxLat = Integer.MIN_VALUE;
      int minLng = Integer.MAX_VALUE;
      int maxLng = Integer.MIN_VALUE;
      for (int i = 0; route.points != null && i < route.points.length; ++i) {
         ItemList point = route.points[i];
         if (point != null) {
            minLat = Math.min(minLat, point.latitude);
            maxLat = Math.max(maxLat, point.latitude);
            minLng = Math.min(minLng, point.longitude);
            maxLng = Math.max(maxLng, point.longitude);
         }
      }
      return minLat > maxLat ? null : new ItemList(maxLat - minLat, maxLng - minLng);
   }

   /** Some step of the route carries service alerts (field 17); the route list marks it. */
   public boolean isHighlighted() {
      return this.children != null && this.hasAlertedChild();
   }

   /** A step carries a label. */
   public boolean isLabeled() {
      return this.children != null && this.hasLabeledChild();
   }

   public int getItemCount() {
      return this.size();
   }

   /** The number of steps. */
   public int lastOffset() {
      // Counts the synthetic destination step that the route constructor appends.
      return this.children == null ? 0 : this.children.length;
   }

   public ItemState stateAt(int index) {
      return this.widgets[index];
   }

   public Codec stepAt(int index) {
      return this.children[index];
   }

   public long timeAt(int index) {
      return this.getItemTime(index);
   }

   // Steps the user has marked (for example as passed).
   public void flag(int index) {
      // flaggedSteps exists only for instances built by the route constructor, with one slot per
      // step including the destination.
      this.flaggedSteps[index] = true;
   }

   public void unflag(int index) {
      this.flaggedSteps[index] = false;
   }

   public boolean isFlagged(int index) {
      // Reports false when no flag array exists instead of failing.
      return this.flaggedSteps != null && this.flaggedSteps[index];
   }

   /** The route point a list row starts at. */
   public int valueAt(int index) {
      return this.widgets[index].pointIndex;
   }

   /** The route point a step starts at. */
   public int pointIndex(int step) {
      return this.getChildIndex(step);
   }

   public void serializeTo(ProtoMessage trip) {
      this.writeRoute(trip);
   }

   /** A refreshed trip updates the delay, and the duration when asked. */
   public static void update(Codec route, ProtoMessage trip, boolean withDuration) {
      applyState(route, trip, withDuration);
   }

   public static void resetTo(Codec route, int delay) {
      setScroll(route, delay);
   }

   /** A route end as the request and the stored reply carry it: vector {1 name, 2 point, 3 address}. */
   public static ProtoMessage encodePlace(GeoPoint place) {
      ProtoMessage message = new ProtoMessage(ProtoTypes.vectorDescriptor);
      if (!StringUtil.isEmpty(place.name)) {
         message.setString(1, place.name);
      }
      if (place.position != null) {
         message.setMessage(2, pointToProto(place.position));
      }
      if (!StringUtil.isEmpty(place.address)) {
         message.setString(3, place.address);
      }
      return message;
   }

   /**
    * The code a recent list keeps for a place's point, as GeoPoint.create reads it back:
    * hundredths of a degree offset to be positive, latitude in the high 16 bits.
    */
   public static int encode(GeoPoint place) {
      // For example, latitude 48,500,000 gives 4,850 + 9,000 = 13,850 and longitude 2,300,000
      // gives 230 + 18,000 = 18,230, so the code is 13,850 << 16 | 18,230. The offsets make both
      // parts non-negative, and both fit 16 bits.
      int latitude = place.position.latitude / 10000 + 9000;
      int longitude = place.position.longitude / 10000 + 18000;
      return latitude << 16 | longitude;
   }

   /** Format 1 of a point: {1: 1, 2: {1: latitude, 2: longitude}}. */
   public static ProtoMessage pointsMessage(ItemList point) {
      // Format 1 of a point, which parsePoint reads back through readPointFields.
      ProtoMessage message = new ProtoMessage(ProtoTypes.polylineDescriptor);
      message.setInt(1, 1);
      message.setMessage(2, pointToSimpleProto(point));
      return message;
   }

   /** The projected point (x, y, zoom) as message bytes, for field 13 of a type-4 point. */
   public static byte[] encodePoints(ItemList point) {
      // rethrow passes a serialization IOException on unchanged without declaring it.
      try {
         return pointToZoomedProto(point).toByteArray();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // street-level imagery request: the point and the view around it
   public static ProtoMessage encodeStyle(ItemList point) {
      return pointToProto(point);
   }

   /**
    * A size of 0 or less leaves the zoom field out; see pointQueryProto.
    */
   public static ProtoMessage encodeItem(ItemList point, int width, int height, int size) {
      return pointQueryProto(point, width, height, size);
   }

   // ---- step role (children of a route) ----

   public int getType() {
      return this.getStepType();
   }

   public int getStatus() {
      return this.getStepType();
   }

   /** Steps with a point on the route line can be shown on the map. */
   public boolean isSelectable() {
      // Only steps with a point index in field 5 can be located on the line.
      return this.proto.has(5);
   }

   public long getIconId() {
      return this.getTime();
   }

   /** The name of the place a step is at (a ride's: the stop it is boarded at); setName gives the destination step its name. */
   public String getStopName() {
      return this.getName();
   }

   public String getLineName() {
      return this.getLabel();
   }

   public String getNote() {
      return this.getNotice();
   }

   /** Departure in ms since 1970 (start information, field 1 in seconds), 0 when not given. */
   public long getDeparture() {
      return absoluteTime(this.getStartInfo());
   }

   public long getArrival() {
      return absoluteTime(this.getEndInfo());
   }

   public boolean hasDepartureOffset() {
      return hasOffset(this.getStartInfo());
   }

   public boolean hasArrivalOffset() {
      return hasOffset(this.getEndInfo());
   }

   public Calendar getDepartureOffset() {
      return wallTime(this.getStartInfo());
   }

   public Calendar getArrivalOffset() {
      return wallTime(this.getEndInfo());
   }

   /** When the step's time is known: seconds since 1970 from its start information, else -1. */
   public int startTime() {
      ProtoMessage info = this.getStartInfo();
      // The seconds are narrowed to int, while getDeparture keeps the full long in milliseconds.
      return info != null && info.has(1) ? (int) info.getLong(1) : -1;
   }

   /**
    * Field 1 is in seconds, so it is scaled to milliseconds; a missing message or field gives 0.
    */
   private static long absoluteTime(ProtoMessage info) {
      return info != null && info.has(1) ? info.getLong(1) * 1000L : 0L;
   }

   private static boolean hasOffset(ProtoMessage info) {
      return info != null && info.has(2);
   }

   /** The wall time at the stop: the time plus the zone offset (minutes), read in GMT. */
   private static Calendar wallTime(ProtoMessage info) {
      // Needs a non-null info, which hasDepartureOffset and hasArrivalOffset check for. For
      // example, time 3600 seconds with offset 60 minutes gives 7,200,000 ms, which reads as 02:00
      // in the GMT calendar.
      long millis = (info.has(1) ? info.getLong(1) * 1000L : 0L) + info.getInt(2) * 60000L;
      Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calendar.setTime(new Date(millis));
      return calendar;
   }

   // ---- page loader items (Codec(int, String[])) ----

   public String getAddress() {
      return this.joinParts();
   }

   // ---- options instance: the server's file area ----

   /** The server address without the request path, e.g. "http://host:port". */
   public String getBaseUrl() {
      String address = this.getServerAddress();
      int scheme = address.indexOf("://");
      int path = address.indexOf('/', scheme < 0 ? 0 : scheme + 3);
      return path < 0 ? address : address.substring(0, path);
   }

   // ---- hotkey list: a saved task reports a fresh result ----

   public void releaseRequest(int slot) {
      // An empty slot is ignored.
      RequestTask task = this.getHotkey(slot);
      if (task != null) {
         task.reset();
      }
   }

   /**
    * The finished task replaces whatever the slot held and is saved through setHotkeyAt, which
    * also numbers an empty label.
    */
   public void onRequestDone(RequestTask result, int slot) {
      this.setHotkeyAt(result, slot);
   }

   // ---- remote strings role: needsRemoteStrings, then getRemoteStrings ----

   /** True when the remote string table has to be fetched (first run or a new version). */
   public boolean needsRemoteStrings() {
      return this.needsStringsUpdate();
   }

   /** The remote string table, fetched when refresh is set, else from the cache. */
   public String[] getRemoteStrings(boolean refresh) {
      return this.loadRemoteStrings(refresh);
   }

   // ---- splash branding of the getInstance() role ----

   public boolean isTestVersion() {
      return this.isTestServer();
   }

   public boolean hasTitle() {
      return this.isCobranded();
   }

   public ImageWrapper getTitleImage() {
      return this.getImage();
   }

   public String getTitle() {
      return this.getCobrandingAltText();
   }

   /**
    * Source kind and name are each kept under two field names: kind and extra, text and tag.
    * latLng and firstPoint share one point object.
    */
   private Codec(String name, int latitude, int longitude, int source) {
      this.tag = name;
      this.firstPoint = new ItemList(latitude, longitude);
      this.extra = source;
      this.kind = source;
      this.text = name;
      this.latLng = this.firstPoint;
   }

   /**
    * The key array and the value table are kept under both their string-table names and their
    * result-tag names.
    */
   public Codec(String address, String name, Hashtable values, String[] keys) {
      this.prefs = values;
      this.strings = keys;
      this.url = address;
      this.tag = name;
      this.title = name;
      this.attributes = values;
      this.attributeKeys = keys;
   }

   /**
    * The lock is needed by loadRemoteStrings and onDataReceived; url keys the stored block and
    * version, and name is the fetched path and the version.
    */
   public Codec(String locale, String name, boolean flag) {
      this.lock = new Object();
      this.store = AppContext.getInstance().getFileStore();
      this.url = locale;
      this.tag = name;
   }

   /**
    * The branding image is taken from the image cache only once it has arrived; until then this
    * returns null and prefetchImage can start the fetch.
    */
   public ImageWrapper getImage() {
      if(this.isCobranded() && this.image == null) {
         this.image = Base64.getCachedImage(this.getCobrandingImage());
      }

      return this.image;
   }

   /**
    * Registers with the Registry only when the strip still has to be loaded from an address.
    */
   private Codec(String address, ImageWrapper image, String icons) {
      this.image = image;
      this.url = address;
      this.tag = icons;
      if(image == null && address != null) {
         Registry.register(this);
      }

   }

   /**
    * null becomes "en", and en_AU and en_NZ share the en_GB strings; every other locale passes
    * through unchanged.
    */
   private static String normalizeLocale(String locale) {
      return locale == null?"en":(!locale.equals("en_AU") && !locale.equals("en_NZ")?locale:"en_GB");
   }

   public static boolean isSimpleLocale() {
      return (AppContext.getLocale().equals("en") || AppContext.getLocale().equals("en_US") || AppContext.getLocale().equals("en_GB")) && !AppContext.isRestricted();
   }

   /**
    * A DefaultZoom property wins when it parses; a bad value is reported and the locale default
    * used instead: level 3 for "en" and "fr_CA", level 5 for the rest.
    */
   public static ZoomLevel defaultZoom() {
      String configured = AppContext.getInstance().getAppProperty("DefaultZoom");
      if(configured != null) {
         try {
            return ZoomLevel.forLevel(Integer.parseInt(configured));
         } catch (NumberFormatException e) {
            EventLog.reportException("GN", e);
         }
      }

      String locale = AppContext.getLocale();
      return !locale.equals("en") && !locale.equals("fr_CA")?ZoomLevel.forLevel(5):ZoomLevel.forLevel(3);
   }

   /**
    * A DefaultLatLon property of two comma-separated integers wins when both parse; otherwise the
    * centre is chosen by locale.
    */
   public static ItemList defaultLatLon() {
      String configured = AppContext.getInstance().getAppProperty("DefaultLatLon");
      String[] coordinates;
      if(configured != null) {
         coordinates = StringUtil.split(configured, ',');
         if(coordinates.length == 2) {
            try {
               return new ItemList(Integer.parseInt(coordinates[0]), Integer.parseInt(coordinates[1]));
            } catch (NumberFormatException e) {
               EventLog.reportException("GN", e);
            }
         }
      }

      // forName resolves the full locale from the language and the device setting. Region-specific
      // locales are tested first, then languages, then a few full locales; anything unmatched gets
      // the final default point.
      String language = AppContext.getLocale();
      String locale = forName(language).tag;
      if(!locale.equals("en_GB")) {
         if(!locale.equals("en_AU")) {
            if(!locale.equals("en_NZ")) {
               if(!locale.equals("de_AT")) {
                  if(!locale.equals("de_LI")) {
                     if(!locale.endsWith("CA")) {
                        if(!locale.endsWith("BE")) {
                           if(!locale.endsWith("CH")) {
                              if(!language.equals("ar")) {
                                 if(!language.equals("bg")) {
                                    if(!language.equals("ca")) {
                                       if(!language.equals("cs")) {
                                          if(!language.equals("da")) {
                                             if(!language.equals("de")) {
                                                if(!language.equals("el")) {
                                                   if(!language.equals("es")) {
                                                      if(!language.equals("fi")) {
                                                         if(!language.equals("fil") && !language.equals("tl")) {
                                                            if(!language.equals("fr")) {
                                                               if(!language.equals("he")) {
                                                                  if(!language.equals("hi")) {
                                                                     if(!language.equals("hu")) {
                                                                        if(language.equals("id")) {
                                                                           return new ItemList(-789275, 113921327);
                                                                        }

                                                                        if(language.equals("it")) {
                                                                           return new ItemList(41889998, 12500162);
                                                                        }

                                                                        if(language.equals("ja")) {
                                                                           return new ItemList(35670267, 139769955);
                                                                        }

                                                                        if(language.equals("ko")) {
                                                                           return new ItemList(37560908, 126987705);
                                                                        }

                                                                        if(language.equals("lt")) {
                                                                           return new ItemList(55169438, 23881275);
                                                                        }

                                                                        if(language.equals("lv")) {
                                                                           return new ItemList(55879635, 24603189);
                                                                        }

                                                                        if(language.equals("nl")) {
                                                                           return new ItemList(51589256, 4774396);
                                                                        }

                                                                        if(language.equals("no")) {
                                                                           return new ItemList(59910761, 10749092);
                                                                        }

                                                                        if(language.equals("pl")) {
                                                                           return new ItemList(52235474, 21004057);
                                                                        }

                                                                        if(locale.equals("pt_BR")) {
                                                                           return new ItemList(-22863878, -43244097);
                                                                        }

                                                                        if(locale.equals("pt_PT")) {
                                                                           return new ItemList(38707163, -9135517);
                                                                        }

                                                                        if(language.equals("ro")) {
                                                                           return new ItemList(45943161, 24966760);
                                                                        }

                                                                        if(language.equals("ru")) {
                                                                           return new ItemList(55750449, 37621136);
                                                                        }

                                                                        if(language.equals("sk")) {
                                                                           return new ItemList(48669026, 19699024);
                                                                        }

                                                                        if(language.equals("sl")) {
                                                                           return new ItemList(46151241, 14995463);
                                                                        }

                                                                        if(language.equals("sr")) {
                                                                           return new ItemList(44016521, 21005859);
                                                                        }

                                                                        if(language.equals("sv")) {
                                                                           return new ItemList(59330650, 18067360);
                                                                        }

                                                                        if(language.equals("th")) {
                                                                           return new ItemList(15870032, 100992541);
                                                                        }

                                                                        if(language.equals("tr")) {
                                                                           return new ItemList(41034435, 28977556);
                                                                        }

                                                                        if(language.equals("uk")) {
                                                                           return new ItemList(48379433, 31165580);
                                                                        }

                                                                        if(language.equals("vi")) {
                                                                           return new ItemList(14058324, 108277199);
                                                                        }

                                                                        if(locale.equals("zh_CN")) {
                                                                           return new ItemList(39937795, 116387224);
                                                                        }

                                                                        return locale.equals("zh_TW")?new ItemList(25022112, 121478019):new ItemList(36149777, -95993398);
                                                                     }

                                                                     return new ItemList(47162494, 19503304);
                                                                  }

                                                                  return new ItemList(20593684, 78962880);
                                                               }

                                                               return new ItemList(31046051, 34851612);
                                                            }

                                                            return new ItemList(48859972, 2340260);
                                                         }

                                                         return new ItemList(12879721, 121774017);
                                                      }

                                                      return new ItemList(60169653, 24939480);
                                                   }

                                                   return new ItemList(40420006, -3709924);
                                                }

                                                return new ItemList(39074208, 21824312);
                                             }

                                             return new ItemList(52372026, 9735672);
                                          }

                                          return new ItemList(55679423, 12577114);
                                       }

                                       return new ItemList(50087811, 14420460);
                                    }

                                    return new ItemList(40463667, -3749220);
                                 }

                                 return new ItemList(42733883, 25485830);
                              }

                              return new ItemList(26820553, 30802498);
                           }

                           return new ItemList(46948020, 7448206);
                        }

                        return new ItemList(50854509, 4376678);
                     }

                     return new ItemList(49875832, -97150726);
                  }

                  return new ItemList(47141076, 9521482);
               }

               return new ItemList(48209206, 16372778);
            }

            return new ItemList(-41286480, 174776217);
         }

         return new ItemList(-26037042, 137197266);
      }

      return new ItemList(51500208, -126729);
   }

   public static void logFlag(boolean enabled) {
      logEvent("f", enabled?"1":"0");
   }

   /**
    * A missing first or second part is passed as an empty string.
    */
   public String joinParts() {
      String first = this.parts.length > 0?this.parts[0]:"";
      String second = this.parts.length > 1?this.parts[1]:"";
      return ProtoReader.combine(first, second);
   }

    /**
     * The three element task types are rebuilt from their data so the slot cache and the caller do
     * not share one object; any other task is returned itself with its label set again.
     */
    private static RequestTask copyHotkey(RequestTask task) {
        String label = task.getLabel();
        if (task instanceof Directions) {
            task = new Directions(((Element) task).data);
        } else if (task instanceof TextElement) {
            task = new TextElement(((Element) task).data);
        } else if (task instanceof RecordWriter) {
            task = new RecordWriter(((Element) task).data);
        }

        task.setLabel(label);
        return task;
    }

    /**
     * Cuts at the first '_' or, failing that, the first '-': "pt_br" gives "pt", and "pt" is
     * returned as it is.
     */
    private static String stripSuffix(String locale) {
        int separator = locale.indexOf(95);
        if (separator < 0) {
            separator = locale.indexOf(45);
        }

        if (separator >= 0) {
            return locale.substring(0, separator);
        }

        return locale;
    }

    /**
     * Accepts only a two- or three-letter language, lower-cased, plus an optional two-letter
     * region, upper-cased: "PT-br" gives "pt_BR", while "english" or null gives "en".
     */
    private static String normalizeLanguage(String locale) {
        if (locale != null) {
            String[] pieces = StringUtil.split(locale.replace('-', '_'), '_');
            if (pieces[0].length() == 2 || pieces[0].length() == 3) {
                String language = pieces[0].toLowerCase();
                if (pieces.length >= 2 && pieces[1].length() == 2) {
                    return language + "_" + pieces[1].toUpperCase();
                }

                return language;
            }
        }

        return "en";
    }

    /**
     * Only the map (3), GPS (2) and route-end (4) default sources are valid here; any other value
     * throws after the fields are set.
     */
    public Codec(int source) {
        this((String) null, 0, 0, source);
        if (source == 2 || source == 4 || source == 3) {
            return;
        }

        throw new IllegalArgumentException("Invalid source: " + source);
    }

    /**
     * Keeps the first logged link kind; later calls leave scroll alone.
     */
    private void setOnceScroll(int value) {
        if (this.scroll == 0) {
            this.scroll = value;
        }

    }

    /**
     * The route line is drawn 5 wide above zoom level 11 and 4 wide at level 11 and below.
     */
    public int measure(ZoomLevel zoom) {
        return zoom.level > 11 ? 5 : 4;
    }

    public boolean isIconChar(char character) {
        return this.tag.indexOf(character) >= 0;
    }

    /**
     * Surrounding spaces are trimmed first; the address matches a markup path, a .kml, .kmz or
     * .gmml name ending the address or followed by '?' or '#', or a maps URL asking for kml
     * output.
     */
    public static boolean isKmlUrl(String address) {
        address = address.trim();
        return address.indexOf("/gmm/x") != -1 || address.endsWith(".kml") || address.endsWith(".kmz") || address.endsWith(".gmml") || address.indexOf(".kml?") != -1 || address.indexOf(".kmz?") != -1 || address.indexOf(".gmml?") != -1 || address.indexOf(".kml#") != -1 || address.indexOf(".kmz#") != -1 || address.indexOf(".gmml#") != -1 || address.startsWith("http://maps.google.com/maps") && address.indexOf("output=kml") != -1;
    }

    private static boolean testBit(int flags, int bit) {
        return (flags & 1 << bit) > 0;
    }

    /**
     * Stores the new count in every case but reports a change only when it is known, not -1, and
     * differs: count 3 and new 5 gives true, new -1 gives false.
     */
    public final boolean isAvailable(int newCount) {
        boolean changed = newCount != -1 && newCount != this.count;
        this.count = newCount;
        return changed;
    }

    public boolean hasAlertedChild() {
        for (int i = 0; i < this.children.length; ++i) {
            if (this.children[i].proto.has(17)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasLabeledChild() {
        for (int i = 0; i < this.children.length; ++i) {
            if (this.getChild(i).hasLabel()) {
                return true;
            }
        }

        return false;
    }

    private static boolean fitsShort(int value) {
        return value >= -32768 && value <= 32767;
    }

    /**
     * Uses getHotkeyAt, so a slot whose cache is empty but whose record holds a task counts as
     * taken; when all are taken the result is the slot count.
     */
    public int firstEmptySlot() {
        for (int i = 0; i < this.entries.size(); ++i) {
            if (this.getHotkeyAt(i) == null) {
                return i;
            }
        }

        return this.entries.size();
    }

    /**
     * Searches from the newest entry and moves a hit to the end, so index 0 is always the least
     * recently used entry for addCache to evict.
     */
    public synchronized CacheEntry findCache(int x, int y) {
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            CacheEntry cacheEntry = (CacheEntry) this.entries.elementAt(i);
            if (cacheEntry.x == x && cacheEntry.y == y) {
                this.entries.removeElementAt(i);
                this.entries.addElement(cacheEntry);
                return cacheEntry;
            }
        }

        return null;
    }

    /**
     * An equal entry already present is removed first so it is not stored twice; at 100 entries
     * the oldest is dropped before the new one is added at the end.
     */
    public synchronized void addCache(CacheEntry entry) {
        this.entries.removeElement(entry);
        if (this.entries.size() >= 100) {
            this.entries.removeElementAt(0);
        }

        this.entries.addElement(entry);
    }

    /**
     * Dispatches on the format in field 1: 1 plain coordinates in field 2, 4 a projected point in
     * field 13, 5 coordinates in field 14. A null message or any other format gives null.
     */
    public static ItemList parsePoint(ProtoMessage message) {
        if (message != null) {
            switch (ProtoReader.getInt(message, 1)) {
                case 1:
                    return readPointFields(message.getMessage(2));
                case 4:
                    return pointFromProto(message.getMessage(13));
                case 5:
                    return pointFromCoords(message.getMessage(14));
                default:
                    break;
            }
        }

        return null;
    }

    public static ProtoMessage pointQueryProto(ItemList point, int width, int height, int zoomLevel) {
        ProtoMessage message = new ProtoMessage(ProtoTypes.headerDescriptor);
        message.setMessage(1, pointToSimpleProto(point));
        message.setInt(2, width);
        message.setInt(3, height);
        // The zoom level is set only for positive values.
        if (zoomLevel > 0) {
            message.setInt(4, zoomLevel);
        }

        return message;
    }

    /**
     * Same layout as encodePlace, except that a null place gives an empty message and the fields
     * are set in a different order.
     */
    public static ProtoMessage placeToProto(PlaceQuery place) {
        ProtoMessage message = new ProtoMessage(ProtoTypes.vectorDescriptor);
        if (place != null) {
            if (place.point != null) {
                message.setMessage(2, pointToProto(place.point));
            }

            if (!StringUtil.isEmpty(place.query)) {
                message.setString(1, place.query);
            }

            if (!StringUtil.isEmpty(place.address)) {
                message.setString(3, place.address);
            }
        }

        return message;
    }

    /**
     * The first marker gets one colour, the last marker another, and every marker in between a
     * third; with a single marker, index 0 takes the first colour.
     */
    public int getMarkerColor(int index) {
        if (index != 0) {
            if (index != this.getFooterCells().length - 1) {
                return -16384;
            }

            return -65536;
        }

        return -16711936;
    }

    /**
     * The slot record HOTKEYS<n> holds a type byte 3 followed by the label and the reader's data,
     * or 4 followed by the element's data. A null task, or any other type, writes an empty record.
     */
    private static boolean saveHotkey(int slot, RequestTask task) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutput output = new DataOutputStream(buffer);
            if (task != null) {
                if (task instanceof ProtoReader) {
                    output.writeByte(3);
                    output.writeUTF(task.getLabel());
                    ((ProtoReader) task).writeTo(output);
                } else if (task instanceof Element) {
                    output.writeByte(4);
                    ((Element) task).writeTo(output);
                }
            }

            byte[] data = buffer.toByteArray();
            StringBuffer name = new StringBuffer();
            AppContext.getInstance().getFileStore().appendFile(data, name.append("HOTKEYS").append(slot).toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The header record holds the current format version followed by the bitmask of occupied slots
     * from buildFlags.
     */
    private static boolean saveHotkeyFlags(short flags) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutput output = new DataOutputStream(buffer);
            output.writeShort(1028);
            output.writeShort(flags);
            AppContext.getInstance().getFileStore().appendFile(buffer.toByteArray(), "HOTKEYS");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Written in the layout loadTowers reads: version 1, count, then each entry in order from
     * oldest to newest.
     */
    public synchronized void saveTowers() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutput output = new DataOutputStream(buffer);

        try {
            output.writeShort(1);
            output.writeShort(this.entries.size());

            for (int i = 0; i < this.entries.size(); ++i) {
                CacheEntry cacheEntry = (CacheEntry) this.entries.elementAt(i);
                cacheEntry.write(output);
            }

            AppContext.getInstance().getFileStore().appendFile(buffer.toByteArray(), "CellTowerDB");
        } catch (IOException e) {
        }

    }

    /**
     * The work is done once per instance. A missing stored version is taken as the running version
     * when that is at least "2.3.0", otherwise as empty, and needs an upgrade either way. A stored
     * version needs one when it sorts below "2.3.0" as a string, as "2.2.9" does. The running
     * version is written whenever it differs or the record is empty, and event 12 logs the new and
     * old versions.
     */
    public synchronized boolean checkVersion() {
        if (!this.done) {
            FileStore fileStore = AppContext.getInstance().getFileStore();
            String version = AppContext.getInstance().getVersion();

            try {
                if (this.tag == null) {
                    try {
                        byte[] saved = AppContext.getInstance().getFileStore().readBytes("LAST_VERSION");
                        if (saved != null && saved.length > 0) {
                            ByteArrayInputStream input = new ByteArrayInputStream(saved);
                            this.tag = new DataInputStream(input).readUTF();
                        }
                    } catch (IOException e) {
                        EventLog.reportException("Upgrade", e);
                    }

                    if (this.tag == null) {
                        boolean recent = AppContext.getInstance().getVersion().compareTo("2.3.0") >= 0;
                        if (recent) {
                            this.tag = AppContext.getInstance().getVersion();
                        } else {
                            this.tag = "";
                        }

                        this.upgradeNeeded = true;
                    } else {
                        this.upgradeNeeded = this.tag.compareTo("2.3.0") < 0;
                    }
                }

                byte[] stored = fileStore.readBytes("LAST_VERSION");
                if (StringUtil.isEmpty(this.tag) || !this.tag.equals(version) || stored == null || stored.length == 0) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(buffer);
                    output.writeUTF(version);
                    fileStore.writeFile("LAST_VERSION", buffer.toByteArray());
                    if (version == null) {
                        version = "";
                    }

                    EventLog.appendEvent((short) 12, version, this.tag != null ? this.tag : "");
                }
            } catch (IOException e) {
                EventLog.reportException("Upgrade", e);
            }

            this.done = true;
        }

        // True whenever the stored version is empty or differs from the running version, including
        // on the very first run.
        return StringUtil.isEmpty(this.tag) || !this.tag.equals(AppContext.getInstance().getVersion());
    }

    /**
     * Indexes the options by Integer id so ensureOptions can test ids. Clearing done allows a new
     * request when a later id is still missing. Options not loaded from storage are wrapped in
     * field 1 and appended to the per-locale record that the options constructor reads.
     */
    public void setProto(ProtoMessage options, boolean fromStorage) {
        this.proto = options;
        int optionCount = options.getCount(1);
        Hashtable byId = new Hashtable(optionCount);

        for (int i = 0; i < optionCount; ++i) {
            ProtoMessage option = options.getMessage(1, i);
            int id = option.getInt(1);
            byId.put(new Integer(id), option);
        }

        this.prefs = byId;
        this.done = false;
        if (!fromStorage) {
            ProtoMessage wrapper = new ProtoMessage(ProtoTypes.enumWrapperDescriptor);
            wrapper.addMessage(1, options);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            byte[] data;
            try {
                wrapper.writeTo(buffer);
                data = buffer.toByteArray();
                buffer.close();
            } catch (IOException e) {
                throw new RuntimeException("Error saving directions options: " + e.getMessage());
            }

            String name = optionBlockName();
            this.store.appendFile(data, name);
        }

    }

    /**
     * Starts with an empty id table; an empty, missing or unparsable record leaves the instance
     * without options, so ensureOptions will request them.
     */
    private Codec(boolean first, boolean second, boolean third, boolean fourth) {
        this.store = AppContext.getInstance().getFileStore();
        this.prefs = new Hashtable(0);
        byte[] saved = this.store.readFile(optionBlockName());
        ProtoMessage wrapper = new ProtoMessage(ProtoTypes.enumWrapperDescriptor);
        if (saved != null && saved.length != 0) {
            try {
                wrapper.parse(saved);
            } catch (IOException e) {
                wrapper = null;
            }
        } else {
            wrapper = null;
        }

        if (wrapper != null && wrapper.has(1)) {
            this.setProto(wrapper.getMessage(1), true);
        }

    }

    /**
     * The stored version is keyed by the locale in url; a missing record, or one whose version
     * differs from tag, means the table has to be fetched.
     */
    public boolean needsStringsUpdate() {
        byte[] saved = this.store.readBytes("RemoteStringsVersionPref_" + this.url);
        if (saved != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(saved);
            DataInputStream input = new DataInputStream(buffer);
            String version;
            try {
                version = input.readUTF();
                input.close();
            } catch (IOException e) {
                throw new RuntimeException(this.tag + ": " + e.getMessage());
            }

            if (version.equals(this.tag)) {
                return false;
            }
        }

        return true;
    }

    /**
     * With refresh unset the stored block is used when one exists. Otherwise a request is queued
     * and the calling thread blocks, ignoring interrupts, until onDataReceived stores a block. The
     * new version is then written, the store cleared, and the block appended. Either way the block
     * is parsed for the locale in url.
     */
    public String[] loadRemoteStrings(boolean refresh) {
        if (!refresh) {
            this.blockData = this.store.readFile("RemoteStringsBlock_" + this.url);
        }

        byte[] block;
        if (this.blockData != null && !refresh) {
            block = this.blockData;
        } else {
            // A block from an earlier call is dropped, so the wait below is for the requested one.
            this.blockData = null;
            NetworkSender.getInstance().addRequest(new Codec(this.tag, this));
            synchronized (this.lock) {
                while (this.blockData == null) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }

                block = this.blockData;
            }

            byte[] version;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            try {
                output.writeUTF(this.tag);
                version = buffer.toByteArray();
                output.close();
            } catch (IOException e) {
                throw new RuntimeException(this.tag + ": " + e.getMessage());
            }

            this.store.writeFile("RemoteStringsVersionPref_" + this.url, version);
            this.store.clearStorage();
            this.store.appendFile(block, "RemoteStringsBlock_" + this.url);
        }

        ByteArrayInputStream input = new ByteArrayInputStream(block);

        String[] loaded;
        try {
            loaded = AppContext.parseStrings(this.url, input, true);
        } catch (IOException e) {
            throw new RuntimeException(this.tag + ": " + e.getMessage());
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                throw new RuntimeException(this.tag + ": " + e.getMessage());
            }
        }

        return loaded;
    }

    // Serializes the route state, encoding the points as short deltas split into segments.
    public void writeRoute(ProtoMessage target) {
        // The duration goes out only when one was read in, and the count only when it was present.
        if (this.dirty) {
            target.setInt(2, this.offset);
        }

        if (this.done) {
            target.setInt(1, this.count);
        }

        if (!StringUtil.isEmpty(this.tag)) {
            target.setString(6, this.tag);
        }

        // Any positive delay is written as -1 rather than its value.
        if (this.scroll > 0) {
            target.setInt(3, -1);
        }

        // The step data and arrival message travel as a pair, written only when step data exists.
        if (this.extraProto != null) {
            target.setMessage(4, this.extraProto);
            target.setMessage(5, this.proto);
        }

        // Deltas are in zoom-22 projected units unless the element uses encoding 1, where they are
        // raw latitude and longitude. A delta that fits no short closes the current segment, and
        // the new segment starts at that point, so it is never written as a delta. For example,
        // deltas (10, 5) then (40000, 0) give segment one as p0 with one delta, and segment two
        // starting at p2.
        ItemList segmentStart = this.points[0];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutput output = new DataOutputStream(buffer);
        try {
            for (int i = 1; i < this.points.length; ++i) {
                ItemList previous = this.points[i - 1];
                int deltaLatitude;
                if (Element.getEncoding(this.element) != 1) {
                    ZoomLevel zoom = ZoomLevel.forLevel(22);
                    deltaLatitude = this.points[i].projectLatitude(zoom) - previous.projectLatitude(zoom);
                } else {
                    deltaLatitude = this.points[i].latitude - previous.latitude;
                }

                ItemList before = this.points[i - 1];
                int deltaLongitude;
                if (Element.getEncoding(this.element) != 1) {
                    ZoomLevel zoom = ZoomLevel.forLevel(22);
                    deltaLongitude = this.points[i].projectLongitude(zoom) - before.projectLongitude(zoom);
                } else {
                    deltaLongitude = this.points[i].longitude - before.longitude;
                }

                if (fitsShort(deltaLatitude) && fitsShort(deltaLongitude)) {
                    output.writeShort(deltaLatitude);
                    output.writeShort(deltaLongitude);
                } else {
                    target.addMessage(7, Element.segmentMessage(Element.pointMessage(segmentStart, Element.getEncoding(this.element)), buffer.toByteArray()));
                    buffer = new ByteArrayOutputStream();
                    output = new DataOutputStream(buffer);
                    segmentStart = this.points[i];
                }
            }
        } catch (IOException e) {
        }

        target.addMessage(7, Element.segmentMessage(Element.pointMessage(segmentStart, Element.getEncoding(this.element)), buffer.toByteArray()));
        // The last child is the destination step the route constructor builds, so it is left out
        // and rebuilt on reading.
        for (int i = 0; i < this.children.length - 1; ++i) {
            target.addMessage(10, this.children[i].proto);
        }

    }

    /**
     * The first byte picks the format: 1 old directions converted into current route messages, 2
     * an old reader, 3 a label plus a versioned reader, 4 an element. Any other byte gives null,
     * and copy returns a fresh copy through copyHotkey.
     */
    private static RequestTask readHotkey(DataInput input, short version, IconCache icons, boolean copy) throws IOException {
        if (input != null) {
            RequestTask task;
            switch (input.readByte()) {
                case 1:
                    // Older directions format, converted into the current route messages.
                    try {
                        ProtoMessage route = new ProtoMessage(ProtoTypes.shapeDescriptor);
                        // The old format stores a byte here that the conversion does not use.
                        input.readByte();
                        route.setInt(1, 0);
                        route.setInt(2, 0);
                        ProtoMessage origin = new ProtoMessage(ProtoTypes.vectorDescriptor);
                        origin.setString(1, input.readUTF());
                        ProtoMessage originStop = route.createMessage(5);
                        originStop.setInt(6, 0);
                        originStop.addMessage(7, origin);
                        route.addMessage(5, originStop);
                        ProtoMessage destination = new ProtoMessage(ProtoTypes.vectorDescriptor);
                        destination.setString(1, input.readUTF());
                        ProtoMessage destinationStop = route.createMessage(5);
                        destinationStop.setInt(6, 0);
                        destinationStop.addMessage(7, destination);
                        route.addMessage(5, destinationStop);
                        ProtoMessage result = route.createMessage(8);
                        ProtoMessage directions = new ProtoMessage(ProtoTypes.tripDescriptor);
                        // Three strings of the old header that the new messages have no place for
                        // are read and dropped.
                        input.readUTF();
                        input.readUTF();
                        input.readUTF();
                        directions.setInt(3, -1);
                        // The step count is a single unsigned byte, so an old record holds at most
                        // 255 steps.
                        int stepCount = input.readUnsignedByte();
                        boolean complete = true;
                        for (int i = 0; i < stepCount; ++i) {
                            try {
                                String text = input.readUTF();
                                ItemList.read(input);
                                short pointIndex = input.readShort();
                                ProtoMessage step = new ProtoMessage(ProtoTypes.zoneDescriptor);
                                step.setString(2, text);
                                step.setInt(5, pointIndex);
                                directions.addMessage(10, step);
                            } catch (EOFException e) {
                                // A record cut short inside the steps leaves no usable route, and
                                // the task becomes null.
                                complete = false;
                                break;
                            }
                        }

                        if (complete) {
                            ProtoMessage start = Element.pointMessage(ItemList.read(input), 1);
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            DataOutput output = new DataOutputStream(buffer);
                            // Old deltas are copied unchanged into one segment whose start point
                            // uses encoding 1.
                            short deltaCount = input.readShort();
                            for (int i = 0; i < deltaCount; ++i) {
                                short deltaLatitude = input.readShort();
                                short deltaLongitude = input.readShort();
                                output.writeShort(deltaLatitude);
                                output.writeShort(deltaLongitude);
                            }

                            directions.addMessage(7, Element.segmentMessage(start, buffer.toByteArray()));
                            result.addMessage(9, directions);
                            route.addMessage(8, result);
                            String name;
                            try {
                                // The saved name is optional at the end of the old record; missing
                                // means empty.
                                name = input.readUTF();
                            } catch (EOFException e) {
                                name = "";
                            }

                            ProtoMessage saved = new ProtoMessage(ProtoTypes.waypointListDescriptor);
                            saved.setString(1, name);
                            saved.setMessage(2, route);
                            task = Directions.fromProto(saved, icons);
                        } else {
                            task = null;
                        }
                    } catch (IOException e) {
                        task = null;
                        EventLog.reportException("Migrate Directions", e);
                    } catch (OutOfMemoryError e) {
                        EventLog.reportException("Migrate Directions", e);
                        task = null;
                    }
                    break;
                case 2:
                    task = ProtoReader.readLegacy(input);
                    ((ProtoReader) task).kind = 6;
                    break;
                case 3:
                    String label = input.readUTF();
                    task = ProtoReader.readVersioned(input, version);
                    task.setLabel(label);
                    ((ProtoReader) task).kind = 6;
                    break;
                case 4:
                    task = Element.read(input, icons);
                    break;
                default:
                    return null;
            }

            return copy ? copyHotkey(task) : task;
        } else {
            return null;
        }
    }

    /**
     * Only an empty slot or a cached element is read again from the slot record; other cached
     * tasks are returned as they are. Any task read is told its slot and this list.
     */
    public RequestTask getHotkeyAt(int slot) {
        RequestTask task = this.getHotkey(slot);
        if (task instanceof Element || task == null) {
            try {
                task = readHotkey(Registry.openRecord("HOTKEYS" + slot), (short) 1028, this.iconCache, false);
                if (task != null) {
                    task.setSlot(slot, this);
                }
            } catch (IOException e) {
                task = null;
            }
        }

        return task;
    }

    /**
     * Expects the slot to hold a task. The header is rewritten before the slot record, and the old
     * task is reset only when the empty record was saved.
     */
    public boolean removeHotkey(int slot) {
        RequestTask task = this.getHotkey(slot);
        this.entries.setElementAt(null, slot);
        saveHotkeyFlags(this.buildFlags());
        boolean saved = saveHotkey(slot, (RequestTask) null);
        if (saved) {
            task.reset();
        }

        return saved;
    }

    /**
     * The destination cache gets a copy while the original is saved to the destination record; a
     * task already at the destination is overwritten. Moving a slot onto itself does nothing and
     * returns false.
     */
    public boolean moveHotkey(int from, int to) {
        boolean moved = false;
        if (from != to) {
            RequestTask task = this.getHotkeyAt(from);
            RequestTask copy = copyHotkey(task);
            this.entries.setElementAt(copy, to);
            this.entries.setElementAt(null, from);
            if (saveHotkey(to, task) && saveHotkey(from, (RequestTask) null) && saveHotkeyFlags(this.buildFlags())) {
                moved = true;
            }
        }

        if (moved) {
            this.getHotkey(to).setSlot(to, this);
        }

        return moved;
    }

    /**
     * An empty label gets a numbered default chosen by task type; slot 0 fills the template with
     * "1". The cache holds a copy, and the task learns its slot only after both the slot record
     * and the header are saved.
     */
    public boolean setHotkeyAt(RequestTask task, int slot) {
        String label = task.getLabel();
        String number = String.valueOf(1 + slot);
        if ("".equals(label)) {
            String template = null;
            if (task instanceof ProtoReader) {
                template = AppContext.getString(202);
            } else if (task instanceof TextElement) {
                template = AppContext.getString(204);
            } else if (task instanceof RecordWriter) {
                template = AppContext.getString(205);
            } else {
                template = AppContext.getString(203);
            }

            label = StringUtil.format(template, number);
        }

        task.setLabel(label);
        this.entries.setElementAt(copyHotkey(task), slot);
        boolean saved = false;
        if (saveHotkey(slot, task) && saveHotkeyFlags(this.buildFlags())) {
            saved = true;
        }

        if (saved) {
            task.setSlot(slot, this);
        }

        return saved;
    }

    /**
     * Bit i is set for each occupied slot i among the nine; slots 0 and 2 give 0b101 = 5.
     */
    private short buildFlags() {
        short flags = 0;
        short bit = 1;

        for (int i = 0; i < 9; ++i) {
            if (this.entries.elementAt(i) != null) {
                flags |= bit;
            }

            bit <<= 1;
        }

        return flags;
    }

    /**
     * Always starts with nine null slots. Header versions 1024 to 1027 carry the slot data after
     * the flags: each flagged slot is rewritten to its own record and the header rewritten in the
     * current format, and any failure clears every flag. Version 1028 holds only flags. An unknown
     * version loads nothing.
     */
    public Codec(IconCache icons) {
        this(false, false);
        this.iconCache = icons;
        DataInput input = Registry.openRecord("HOTKEYS");

        for (int i = 0; i < 9; ++i) {
            this.entries.addElement(null);
        }

        int slot;
        boolean saved;
        if (input != null) {
            try {
                short version = input.readShort();
                short flags;
                switch (version) {
                    case 1024:
                    case 1025:
                    case 1026:
                    case 1027:
                        flags = input.readShort();
                        saved = true;

                        // The loop stops at the first slot that fails to save, since saved turns
                        // false.
                        for (slot = 0; slot < 9 && saved; ++slot) {
                            if (testBit(flags, slot)) {
                                saved &= saveHotkey(slot, readHotkey(input, version, icons, false));
                            }
                        }

                        saved &= saveHotkeyFlags(flags);
                        if (!saved) {
                            flags = 0;
                        }
                        break;
                    case 1028:
                        flags = input.readShort();
                        break;
                    default:
                        flags = 0;
                        break;
                }

                // Each flagged slot is read through getHotkeyAt, so a slot whose record fails to
                // read stays null.
                for (slot = 0; slot < 9; ++slot) {
                    if (testBit(flags, slot)) {
                        RequestTask task = this.getHotkeyAt(slot);
                        if (task != null) {
                            task.setSlot(slot, this);
                            this.entries.setElementAt(task, slot);
                        }
                    }
                }
            } catch (IOException e) {
                EventLog.recordError("FAVORITE", e);
            }
        }

    }

    /**
     * The layout is a fixed signature, the string count, the locale count, then a name and offset
     * per locale followed by the blocks. Each name is scored: 4 for an exact match, 3 when the
     * wanted locale starts with it, 2 when it starts with the wanted language, 1 for the first
     * entry. Wanted "pt_br" scores "pt" 3 and "pt_pt" 2. Strict comparison keeps the earliest of
     * equal scores.
     */
    public String[] parseStrings(String locale, InputStream stream, boolean remember) throws IOException {
        String wanted = normalizeLocale(locale).toLowerCase();
        String language = stripSuffix(wanted);
        DataInput input = new DataInputStream(stream);
        if (input.readUnsignedShort() != 64178) {
            throw new IOException("Bum string resources signature");
        } else {
            int stringCount = input.readUnsignedShort();
            int localeCount = input.readUnsignedShort();
            String chosen = null;
            if (localeCount > 0 && stringCount > 0) {
                int chosenOffset = 0;
                int bestScore = -1;

                for (int i = 0; i < localeCount; ++i) {
                    String name = input.readUTF();
                    String lowerName = name.toLowerCase();
                    int blockOffset = input.readInt();
                    boolean first = i == 0;
                    byte score;
                    if (wanted.equals(lowerName)) {
                        score = 4;
                    } else if (wanted.startsWith(lowerName)) {
                        score = 3;
                    } else if (lowerName.startsWith(language)) {
                        score = 2;
                    } else {
                        score = (byte) (first ? 1 : 0);
                    }

                    if (score > bestScore) {
                        bestScore = score;
                        chosenOffset = blockOffset;
                        chosen = name;
                    }
                }

                if (bestScore != -1) {
                    // The offset counts from the end of the locale table, where the input now
                    // stands, to the chosen block.
                    ProtoReader.skip(input, chosenOffset);
                    String[] loaded = new String[stringCount];

                    for (int i = 0; i < stringCount; ++i) {
                        loaded[i] = input.readUTF();
                    }

                    // The matched name, in its original case, replaces url, so callers learn which
                    // block was used.
                    if (remember) {
                        this.url = chosen;
                    }

                    return loaded;
                } else {
                    throw new IOException("Empty string resources");
                }
            } else {
                throw new IOException("Bum string resources");
            }
        }
    }

    private static Codec parseLink(String value, int defaultSource) {
        if (value != null && value.length() != 0) {
            if ("@map".equals(value)) {
                return new Codec(3);
            } else if ("@gps".equals(value)) {
                return new Codec(2);
            } else if (value.startsWith("@latlon:")) {
                String coordinates = value.substring("@latlon:".length());
                int comma = coordinates.indexOf(44);
                if (comma != -1) {
                    String latitude = coordinates.substring(0, comma);
                    String longitude = coordinates.substring(comma + 1);

                    try {
                        return new Codec(StringUtil.parseFixed(latitude, 6), StringUtil.parseFixed(longitude, 6));
                    } catch (NumberFormatException e) {
                        return new Codec(3);
                    }
                } else {
                    return new Codec(3);
                }
            } else {
                if (value.startsWith("@cellid:")) {
                    String cellData = value.substring("@cellid:".length());
                    long time = System.currentTimeMillis();
                    int radioType = -1;
                    int areaCode = -1;
                    int signal = -1;
                    int networkCode = -1;
                    int cellId = -1;
                    int countryCode = -1;
                    // Fields are taken by position: cell id, area code, country code, network
                    // code, radio type, signal, time. A field that is not a number is skipped,
                    // leaving its default; "123,45,310,26,7" keeps radio type -1 because only
                    // types 3 to 5 are accepted. A field past the seventh ends the loop.
                    String[] fields = StringUtil.split(cellData, ',');
                    fieldLoop:
                    for (int i = 0; i < fields.length; ++i) {
                        String field = fields[i];

                        try {
                            long number = Long.parseLong(field);
                            switch (i) {
                                case 0:
                                    cellId = (int) number;
                                    break;
                                case 1:
                                    areaCode = (int) number;
                                    break;
                                case 2:
                                    countryCode = (int) number;
                                    break;
                                case 3:
                                    networkCode = (int) number;
                                    break;
                                case 4:
                                    int type = (int) number;
                                    switch (type) {
                                        case 3:
                                        case 4:
                                        case 5:
                                            radioType = type;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 5:
                                    signal = (int) number;
                                    break;
                                case 6:
                                    time = number;
                                    break;
                                default:
                                    break fieldLoop;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }

                    VersionInfo cell = VersionInfo.createAt(null, radioType, networkCode, countryCode, -1, cellId, areaCode, -1, -1, signal, time);
                    return new Codec(cell);
                } else {
                    return new Codec(value);
                }
            }
        } else {
            return new Codec(defaultSource);
        }
    }

    /**
     * The first resource always goes to the sink when there is one. With a document, in mode 1, a
     * first resource of HTML type is parsed as UTF-8 and scrolls to the fragment, or selects item
     * 2 when there is none. Other successful resources are stored by type: style sheets as text,
     * images decoded, everything else as raw data. A resource without a content type is ignored.
     */
    public boolean read(DataInput input) {
        try {
            ProtoMessage response = ProtoReader.readMessage(ProtoTypes.responseDescriptor, input);
            int resourceCount = response.getCount(1);

            for (int i = 0; i < resourceCount; ++i) {
                ProtoMessage resource = response.getMessage(1, i);
                String name = resource.getString(2);
                byte[] body = resource.getBytes(6);
                int status = resource.getInt(3);
                boolean failed = status != 200;
                if (i == 0 && this.sink != null) {
                    this.sink.onDataReceived(this.url, failed ? (byte[]) null : body);
                }

                if (this.document != null) {
                    String contentType = resource.getString(7);
                    if (contentType != null) {
                        contentType = contentType.toLowerCase();
                        if (this.offset == 1 && i == 0 && contentType.indexOf("html") != -1) {
                            this.document.parseHtml(new ByteArrayInputStream(body), "UTF-8");
                            if (this.tag == null) {
                                this.document.listener.selectAt(2);
                            } else {
                                this.document.scrollToAnchor(this.tag);
                            }
                        } else if (!failed) {
                            if (!contentType.equals("text/css")) {
                                if (contentType.startsWith("image/")) {
                                    this.document.putImage(name, AppContext.getInstance().getImageFactory().createImage(body, 0, body.length));
                                } else {
                                    this.document.putData(name, body);
                                }
                            } else {
                                this.document.putStyleSheet(name, new String(body, "UTF-8"));
                            }
                        }
                    }
                }
            }

            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Renders sample text off-screen to find the glyphs' top row and drawn height.
    private void computeLabelBounds() {
        String locale = AppContext.getLocale();
        String sample;
        // The sample depends on the locale so the measured rows cover the scripts that will be
        // shown; the key text in tag is appended.
        if (locale != null && (locale.startsWith("zh") || locale.equals("ja"))) {
            sample = "\u5bb5\u6e05\u8511Ag$" + this.tag;
        } else if (locale != null && locale.equals("ko")) {
            sample = "\u5bb5\u6e05\u8511Ag$" + this.tag;
        } else {
            sample = "ATbdqyg$" + this.tag;
        }

        // A 20-pixel margin on each dimension leaves room for ink that reaches above or below the
        // nominal font box.
        int width = this.painter.stringWidth(sample) + 20;
        int height = this.painter.getHeight() + 20;
        ImageWrapper buffer = AppContext.getInstance().getImageFactory().createBlankImage(width, height);
        Canvas2 canvas = buffer.getGraphics();
        canvas.setFont(this.painter);
        // The canvas is filled with the inverted text colour, so every pixel the text touches
        // differs from the background sample taken from the first pixel.
        canvas.setGraphicsColor(this.painter.getColor() ^ 16777215);
        canvas.fillRect(0, 0, width, height);
        int[] row = new int[width + 1];
        buffer.readPixels(row, 0, width, 0, 0, width, 1);
        int background = row[0];
        canvas.setGraphicsColor(this.painter.getColor());
        canvas.drawTextAt(sample, 3, 10);
        // top starts at 127 and rows are scanned downward, so the first inked row sets both top
        // and bottom, and later inked rows move only bottom.
        int top = 127;
        int bottom = 0;

        for (int y = 0; y < height; ++y) {
            buffer.readPixels(row, 0, width, 0, y, width, 1);

            for (int x = 0; x < width; ++x) {
                if (row[x] != background) {
                    if (y < top) {
                        bottom = y;
                        top = y;
                    } else {
                        bottom = y;
                    }
                }
            }
        }

        // Text is drawn at y 10, so offset is how far the ink starts below the drawing point; for
        // example, ink in rows 8 to 20 gives offset -2 and extra 13. With no ink found, top stays
        // 127 and bottom 0, giving offset 117 and extra -126.
        this.offset = top - 10;
        this.extra = bottom - top + 1;
    }

   /**
    * Runs on the invocation queue after setUrl. A link that setUrl marks as direct is opened by
    * the map controller; any other link is parsed from its query string. tag is cleared at the
    * end, so a second run does nothing.
    */
   public void run() {
      if(this.tag != null) {
         String link = this.tag;
         boolean direct = this.done;

         try {
            if(!direct) {
               Hashtable params = new Hashtable();
               int query = link.indexOf(63);
               boolean handled = false;
               // A link ending in '?' has no parameters to split.
               if(query != -1 && query != link.length() - 1) {
                  String[] pairs = StringUtil.split(link.substring(link.indexOf(63) + 1), '&');

                  try {
                     for(int i = 0; i < pairs.length; ++i) {
                        String pair = pairs[i];
                        int equals = pair.indexOf(61);
                        if(equals != -1) {
                           String key = ProtoReader.decodeUrl(pair.substring(0, equals));
                           String value = ProtoReader.decodeUrl(pair.substring(equals + 1));
                           params.put(key, value);
                        }
                     }
                  } catch (IOException e) {
                     EventLog.recordError("Error parsing URL: " + link, e);
                  }
               }

               // view switches between map and satellite, and span gives a latitude and longitude
               // extent; a malformed span is treated as none (0, 0).
               String view = (String)params.get("view");
               if("MAPV".equals(view)) {
                  this.mapController.setSatelliteView(false);
               } else if("SATV".equals(view)) {
                  this.mapController.setSatelliteView(true);
               }

               int latitudeSpan = 0;
               int longitudeSpan = 0;
               String span = (String)params.get("span");
               if(span != null) {
                  int comma = span.indexOf(44);
                  if(comma != -1) {
                     try {
                        latitudeSpan = StringUtil.parseFixed(span.substring(0, comma), 6);
                        longitudeSpan = StringUtil.parseFixed(span.substring(comma + 1), 6);
                     } catch (NumberFormatException e) {
                        latitudeSpan = 0;
                        longitudeSpan = 0;
                     }
                  }
               }

               // BUSI runs a search near the point in a, LOCN shows a located place with its
               // details, and ROUT sets start and end, which default to the route-end source; PHOT
               // is accepted and does nothing.
               String action = (String)params.get("action");
               if("BUSI".equals(action)) {
                  String search = (String)params.get("q");
                  Codec near = parseLink((String)params.get("a"), 3);
                  this.controller.handleQueryResult(search, near, latitudeSpan, longitudeSpan);
                  handled = true;
               } else if("LOCN".equals(action)) {
                  Codec location = parseLink((String)params.get("a"), 3);
                  String title = (String)params.get("title");
                  String description = (String)params.get("description");
                  String phone = (String)params.get("phone");
                  handled = this.controller.sendCommand(location, title, description, phone, latitudeSpan, longitudeSpan);
               } else if("PHOT".equals(action)) {
                  ;
               } else if("ROUT".equals(action)) {
                  Codec start = parseLink((String)params.get("start"), 4);
                  Codec end = parseLink((String)params.get("end"), 4);
                  this.controller.setPendingLocations(start, end);
                  handled = true;
               }
            } else {
               this.mapController.openUrl(link);
            }
         } catch (Exception e) {
            EventLog.recordError("GmmInvocationHelper", e);
         }

         this.tag = null;
      }
   }

   /**
    * A device locale other than "en" overrides the request: a two-letter device language wins
    * unless the request already starts with it, and a longer device locale always wins. Requested
    * "pt_BR" stays with device "pt", but becomes "de" with device "de". The strings then come from
    * /strings.dat, and url becomes the block actually matched.
    */
   private Codec(String requested, boolean flag) {
      String language = normalizeLanguage(requested);
      String system = normalizeLanguage(System.getProperty("microedition.locale"));
      if(!"en".equals(system)) {
         if(system.length() == 2) {
            if(!language.startsWith(system)) {
               language = system;
            }
         } else {
            language = system;
         }
      }

      this.tag = normalizeLanguage(language);
      int separator = this.tag.indexOf(95);
      if(separator >= 0) {
         this.tag.substring(0, separator);
      }

      this.url = this.tag;
      String resourceLocale = normalizeLocale(this.url);
      InputStream stream = this.getClass().getResourceAsStream("/strings.dat");
      if(stream == null) {
         throw new RuntimeException("Missing /strings.dat");
      } else {
         String[] loaded;
         try {
            loaded = this.parseStrings(resourceLocale, stream, true);
         } catch (IOException e) {
            throw new RuntimeException("/strings.dat: " + e.getMessage());
         } finally {
            ProtoReader.closeQuietly(stream);
         }

         this.strings = loaded;
         stripSuffix(this.url);
      }
   }

   /**
    * The fragment after '#' is kept in tag as the anchor read() scrolls to, and the request sent
    * in field 4 has it removed, while url keeps the full address.
    */
   public Codec(HtmlDocument document, String address, int mode) {
      this.proto = new ProtoMessage(ProtoTypes.tagDescriptor);
      this.document = document;
      this.offset = mode;
      this.url = address;
      int hash = address.indexOf(35);
      if(hash != -1) {
         this.tag = address.substring(hash + 1);
         address = address.substring(0, hash);
      }

      this.proto.setString(4, address);
   }

   public void setUrl(String link, boolean log) {
      // Links without the special path are the ones run() opens directly through the map
      // controller.
      boolean keyhole = link.indexOf("/gmm/x") == -1;
      if(log) {
         int markerLength = "=@latlon:".length();
         int ellipsisLength = "...".length();
         int separatorLength = "&".length();
         int position = 0;

         // Coordinates are replaced by "..." before the link is logged.
         String masked;
         String shortened;
         // Each search resumes after the marker, the dots and a separator, so the inserted "..."
         // is never matched again; "a=@latlon:1,2&b=3" is logged as "a=@latlon:...&b=3".
         for(masked = link; (position = masked.indexOf("=@latlon:", position)) >= 0; position += markerLength + ellipsisLength + separatorLength) {
            int valueStart = position + markerLength;
            int next = masked.indexOf("&", valueStart);
            shortened = masked.substring(0, valueStart) + "...";
            if(next > 0) {
               shortened = shortened + masked.substring(next);
            }

            masked = shortened;
         }

         // Links with the special path are logged as "u" with kind 3, the rest as "k" with kind 4;
         // only the first kind logged is kept in scroll.
         if(!keyhole) {
            this.setOnceScroll(3);
            EventLog.appendEvent((short)52, "u", masked);
         } else {
            this.setOnceScroll(4);
            EventLog.appendEvent((short)52, "k", masked);
         }
      }

      // The state run() reads is set before the helper is posted, since the queue may run it on
      // another thread.
      this.tag = link;
      this.dirty = true;
      this.handled = true;
      this.done = keyhole;
      this.mapController.invocationQueue.post(this);
   }

    /**
     * The target row is collapsed, and the grouped rows directly after it are dropped; the first
     * row that is not grouped ends the dropping, and everything before the target is kept. The
     * element is told which row collapsed.
     */
    public void collapseItem(int index) {
        if (!this.widgets[index].collapsed && this.element.isExpandable()) {
            Vector kept = new Vector();
            boolean afterTarget = false;

            for (int i = 0; i < this.widgets.length; ++i) {
                GameWidget widget = this.widgets[i];
                if (i == index) {
                    afterTarget = true;
                    widget.collapse();
                    kept.addElement(widget);
                } else if (!afterTarget || i < index || !widget.isGrouped()) {
                    afterTarget = false;
                    kept.addElement(widget);
                }
            }

            this.widgets = new GameWidget[kept.size()];
            kept.copyInto(this.widgets);
            Element.markCollapsed(this.element, index);
        }

    }

   /**
    * After the target row, one row of kind 4 is inserted for each following type 2 step until
    * another type appears. The first inserted row gets subIndex 2, following the group head's 1.
    */
   public void expandItem(int index) {
      if(this.widgets[index].collapsed && this.element.isExpandable()) {
         Vector kept = new Vector();

         int childIndex;
         for(int i = 0; i < this.widgets.length; ++i) {
            GameWidget widget = this.widgets[i];
            if(i == index) {
               widget.expand();
               kept.addElement(widget);

               for(childIndex = widget.stepIndex + 1; childIndex < this.children.length && this.children[childIndex].getStepType() == 2; ++childIndex) {
                  Codec child = this.children[childIndex];
                  GameWidget subWidget = new GameWidget(child, childIndex, 4, child.getPointIndex(), this.points[child.getPointIndex()], child.getLabel());
                  subWidget.subIndex = childIndex - widget.stepIndex + 1;
                  kept.addElement(subWidget);
               }
            } else {
               kept.addElement(widget);
            }
         }

         this.widgets = new GameWidget[kept.size()];
         kept.copyInto(this.widgets);
      }

   }

   /**
    * Reads the scalar fields, then decodes every line segment into one point array, then builds
    * one step per entry of field 10 plus a destination step, and finally the list rows.
    */
   public Codec(Element element, ProtoMessage data) {
        this.element = element;
        this.dirty = data.has(2);
        this.offset = ProtoReader.getInt(data, 2);
        this.done = data.has(1);
        this.count = ProtoReader.getInt(data, 1);
        this.tag = ProtoReader.getString(data, 6);
        this.scroll = ProtoReader.getInt(data, 3);
        this.extraProto = data.getMessage(4);
        this.proto = data.getMessage(5);
        // Reset so that the first segment's start point decides the encoding for the whole route.
        Element.setEncoding(this.element, -1);
       boolean complete = true;
       // Segments are counted first so the point array can be sized once for every segment.
       int segmentCount = data.getCount(7);
       int pointCount = 0;

       for (int i = 0; i < segmentCount; ++i) {
           pointCount += Element.pointCount(data.getMessage(7, i));
       }

       this.points = new ItemList[pointCount];
       int pointIndex = 0;

       for (int segment = 0; segment < segmentCount; ++segment) {
           ProtoMessage segmentData = data.getMessage(7, segment);
           ProtoMessage start = segmentData.getMessage(8);

           if (Element.getEncoding(this.element) == -1) {
               Element.setEncoding(this.element, Element.encodingOf(start));
           }

           this.points[pointIndex] = parsePoint(start);
           int next = pointIndex + 1;
           // Only projected starts, type 4, carry a zoom for the deltas; other encodings add the
           // deltas to latitude and longitude directly, so their zoom is unused.
           ZoomLevel zoom = start != null && ProtoReader.getInt(start, 1) == 4 ? ZoomLevel.forLevel(ProtoReader.getInt(start.getMessage(13), 3))
                   : ZoomLevel.forLevel(0);
           byte[] deltas = segmentData.getBytes(9);
           if (deltas == null) {
               deltas = new byte[0];
           }

           DataInput input = new DataInputStream(new ByteArrayInputStream(deltas));

           try {
               while (true) {
                   short deltaLatitude = input.readShort();
                   short deltaLongitude = input.readShort();
                   ItemList previous = this.points[next - 1];
                   if (Element.getEncoding(this.element) != 4) {
                       this.points[next] = new ItemList(previous.latitude + deltaLatitude, previous.longitude + deltaLongitude);
                       ++next;
                   } else {
                       this.points[next++] = previous.offsetProjected(deltaLatitude, deltaLongitude, zoom);
                   }
               }
           } catch (EOFException e) {
               ;
           } catch (IOException e) {
               complete = false;
           }

           if (!complete) {
               break;
           }

           // Each segment occupies its own point count in the array, whatever number of deltas it
           // actually held.
           pointIndex += Element.pointCount(segmentData);
       }

       if (complete) {
           this.firstPoint = this.points[0];
           this.lastPoint = this.points[this.points.length - 1];
       }

       this.upgradeNeeded = complete;
       // One extra child is reserved for the destination step built from the element's
       // destination.
       int childCount = data.getCount(10) + 1;
       this.children = new Codec[childCount];
       this.stopPoints = new ItemList[childCount];

       for (int i = 0; i < childCount - 1; ++i) {
           this.children[i] = new Codec(false, false, false, false, false, false, false);
           this.children[i].proto = data.getMessage(10, i);
           this.children[i].record = this.children[i].proto;
           // A step pointing at or past the last point is moved to the last point; with 10 points,
           // an index of 12 becomes 9.
           if (this.children[i].getPointIndex() >= this.points.length - 1) {
               this.children[i].setStepIndex(this.points.length - 1);
           }

           this.stopPoints[i] = this.points[this.children[i].getPointIndex()];
       }

       int last = childCount - 1;
       this.children[last] = new Codec(false, false, false, false, false, false, false);
       this.children[last].record = this.children[last].proto;
       // The destination name is the my-location label, the map-point label, the destination title
       // or, when the title is empty, its address, in that order of preference.
       this.children[last].setName(!Element.getDestination(this.element).isMyLocation() ? (!Element.getDestination(this.element).isMapPoint() ? (!StringUtil.isEmpty(Element.getDestination(this.element).title) ? Element.getDestination(this.element).title : Element.getDestination(this.element).address) : Element.mapPointLabel()) : Element.myLocationLabel());
       this.children[last].setStepIndex(this.points.length - 1);
       if (!StringUtil.isEmpty(Element.getDestination(this.element).label)) {
           Codec labelled = this.children[last];
           String label = Element.getDestination(this.element).label;
           labelled.proto.setString(16, label);
       }

       Codec finalStep = this.children[last];
       // The destination step's start information is the previous step's end information, so its
       // arrival time can be shown.
       ProtoMessage endInfo = this.children[childCount - 2].getEndInfo();
       finalStep.proto.setMessage(8, endInfo);
       this.stopPoints[last] = this.lastPoint;
       // These fields repeat already-decoded values under the names the route list and overlay
       // read.
       this.pointLists = this.stopPoints;
       this.stepData = this.extraProto;
       this.arrivalMessage = this.proto;
       this.summarized = this.dirty;
       this.timeValue = this.offset;
       this.travelType = ProtoReader.getInt(data, 11);
       this.caption = this.tag;
       this.finished = this.valid = this.upgradeNeeded;
       this.startPoints = this.firstPoint;
       this.endPoints = this.lastPoint;
       this.flaggedSteps = new boolean[childCount];
       Vector built = new Vector();
       GameWidget group = null;

       // Only steps with a value in field 14 become rows. With an expandable element, steps A
       // (type 1), B and C (type 2) and D (type 1) give rows for A, one collapsed group holding B
       // plus C totals named after D, then D's rows. Without expansion, each type 2 step is its
       // own row of kind 0.
       for (int i = 0; i < this.children.length; ++i) {
           Codec child = this.children[i];
           int childPoint = child.getPointIndex();
           if (child.proto.hasValue(14)) {
               if (child.getStepType() != 2) {
                   if (group != null) {
                       group.item.setName(this.children[i].getName());
                       built.addElement(group);
                       group = null;
                   }

                   // A step other than the last gets a kind 1 row and, when expandable, a kind 2
                   // row at the next step's point; the last step gets a kind 3 row.
                   if (i != this.children.length - 1) {
                       built.addElement(
                               new GameWidget(child, i, 1, childPoint, this.points[childPoint], child.getLabel()));
                       if (this.element.isExpandable()) {
                           childPoint = this.children[i + 1].getPointIndex();
                           built.addElement(new GameWidget(child, i, 2, childPoint, this.points[childPoint],
                                   this.children[i + 1].getLabel()));
                       }
                   } else {
                       built.addElement(new GameWidget(child, i, 3, childPoint, this.points[childPoint], child.getLabel()));
                   }
               } else {
                   if (group == null) {
                       group = new GameWidget(child, i, this.element.isExpandable() ? 4 : 0, childPoint, this.points[childPoint],
                               child.getLabel());
                       if (this.element.isExpandable()) {
                           group.subIndex = 1;
                       }
                   }

                   group.totalDistance += this.children[i].getDistance();
                   group.totalDuration += this.children[i].getDuration();
                   if (!this.element.isExpandable()) {
                       built.addElement(group);
                       group = null;
                   } else {
                       group.collapse();
                   }
               }
           }
       }

       this.widgets = new GameWidget[built.size()];
       built.copyInto(this.widgets);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   // Glyph source names (GlyphRenderer): the icon strip is keyed by its image address.
   public boolean hasGlyph(char c) {
      return this.isIconChar(c);
   }

   public boolean drawGlyph(char c, Canvas2 canvas, int x, int y) {
      return this.drawChar(c, canvas, x, y);
   }

   public int getGlyphWidth(char c) {
      return this.getCharWidth(c);
   }

   public int getGlyphHeight(char c) {
      return this.getCharHeight(c);
   }

   /**
    * The strip's image address serves as its key.
    */
   public String getKey() {
      return this.url;
   }

   public int getLineHeight() {
      return this.getHeight();
   }

   public int getAscent() {
      return this.getBaseline();
   }

   /**
    * The part of the line height below the adjusted baseline.
    */
   public int getDescent() {
      return this.getHeight() - this.getBaseline();
   }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays three roles depending on the constructor that built it:
 * - the request dispatcher (create): queues Persistable requests (getVersion() is the request
 *   type, write() the payload, read() takes the reply part; isReadOnly() sends at once, other
 *   requests ride along with the next one) and exchanges them in HTTP POSTs on its own thread;
 * - the map view (six ints): centre, zoom, screen projection and the tile cache it draws from;
 * - the status and message line (no arguments), which every instance can also paint.
 *
 * Framing of one exchange (the static helpers below are the only code for it; the stand-in server
 * calls them too):
 *   request  := header part*
 *     header := u16 PROTOCOL_VERSION, UTF sessionId, UTF locale, UTF platformId, UTF appVersion,
 *               u16 n, n x (UTF name, UTF value)
 *     part   := u8 type, i32 len, len bytes written by the request's write()
 *   response := u16 PROTOCOL_VERSION, then one part per request part in the same order
 *     part   := u8 type, i32 len (-1: type not served), len bytes handed to the request's read()
 * Tile requests (Persistable2.writeTo/readFrom on the client, readTileKeys/writeTile here for the
 * server) carry u16 n, n x TileKey; their reply is u16 n, n x (TileKey, u16 len, len bytes of PNG),
 * len 0 meaning no tile.
 */
public final class NetworkSender implements Runnable, ScreenArea {
   public static final int PROTOCOL_VERSION = 1;
   /** Request type of map tile requests (TileRequest). */
   public static final int TILE_REQUEST = 25;
   /** Request type of the version check (Canvas2's encode and decode). */
   public static final int VERSION_CHECK = 20;
   /** Tile types of a TileKey. */
   public static final byte TILE_MAP = 0;
   public static final byte TILE_SATELLITE = 1;
   public static final byte TILE_TRAFFIC = 2;

   /** Requests that are not sent at once go out after this long even without company. */
   private static final long BACKGROUND_DELAY = 20000L;
   /** Failed background requests are kept for this many more exchanges. */
   private static final int MAX_ATTEMPTS = 3;
   private static final int MESSAGE_MILLIS = 3000;
   private static final int ERROR_MILLIS = 6000;

   /**
    * The one dispatcher; getInstance, getCurrent and getSender all return it, null before create
    * or after reset.
    */
   private static NetworkSender instance;

   // Dispatcher role.
   public Codec codec;
   public long randomSeed;
   public String sessionId;
   public long sessionTime;
   public int totalBytes;
   private String url;
   private String platformId;
   private String locale;
   private String appVersion;
   private Hashtable parameters;
   private Vector queue;
   private Hashtable attempts;
   private Callback listener;
   private Thread thread;
   private boolean running;
   private boolean started;
   private long oldestQueued;

   // Map view role.
   private MapController controller;
   private ItemList center;
   private ZoomLevel zoom;
   private int viewWidth;
   private int viewHeight;
   private byte mapType;
   private Hashtable tileCache;
   private int cacheLimit;
   private int maxTiles;
   private int cacheUsed;
   private int paintCount;
   private int requestCount;
   private int selectedIndex = -1;
   private Measurable[] measurables;
   private String title;

   // Status and message line role.
   private String status;
   private String message;
   private int messageKind;
   private long messageUntil;

   /**
    * The status and message line.
    */
   public NetworkSender() {
   }

   /**
    * The map view. A latitude or longitude of -1 leaves the centre unset until setCenter.
    * cacheBytes bounds the memory of the tile cache and maxTiles the number of tiles it holds.
    */
   public NetworkSender(int latitude, int longitude, int cacheBytes, int height, int width, int maxTiles) {
      // -1 in either coordinate leaves the centre null, and drawTiles then paints only the
      // background.
      if (latitude != -1 && longitude != -1) {
         this.center = new ItemList(latitude, longitude);
      }
      // A new view starts at zoom level 3.
      this.zoom = ZoomLevel.forLevel(3);
      this.cacheLimit = cacheBytes;
      this.viewHeight = height;
      this.viewWidth = width;
      this.maxTiles = maxTiles;
      this.tileCache = new Hashtable();
   }

   private NetworkSender(String url, String platformId, String locale, String appVersion) {
      this.url = url;
      this.platformId = platformId;
      this.locale = locale;
      this.appVersion = appVersion;
      this.parameters = new Hashtable();
      this.queue = new Vector();
      this.attempts = new Hashtable();
      this.sessionTime = System.currentTimeMillis();
      // Seeding with the time XOR the URL hash gives dispatchers for different URLs in the same
      // millisecond different ids.
      Random random = new Random(this.sessionTime ^ (long)url.hashCode());
      this.randomSeed = random.nextLong();
      // The mask keeps the random part non-negative, so the base-36 id never holds a minus sign;
      // -1 becomes 4294967295.
      this.sessionId = Long.toString(this.sessionTime, 36) + Long.toString(random.nextLong() & 0xffffffffL, 36);
   }

   // ---------------------------------------------------------------- dispatcher

   public static NetworkSender create(String url, String platformId, String locale, String appVersion) {
      // Replaces the shared dispatcher without closing the previous one.
      instance = new NetworkSender(url, platformId, locale, appVersion);
      return instance;
   }

   public static NetworkSender getInstance() {
      return instance;
   }

   public static NetworkSender getCurrent() {
      return instance;
   }

   public static NetworkSender getSender() {
      return instance;
   }

   /**
    * Forgets the dispatcher; getInstance returns null until the next create.
    */
   public static void reset() {
      instance = null;
   }

   /**
    * Starts the network thread. Until start, only requests that are sent at once go out, so the
    * start-up fetches are not held up by background uploads.
    */
   public synchronized void open() {
      // Calling open again while a thread exists does nothing; after close the thread is null, so
      // open starts a new one.
      if (this.thread == null) {
         this.running = true;
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   /**
    * From now on queued background requests also go out on their own after a while.
    */
   public void start() {
      synchronized (this.queue) {
         this.started = true;
         this.queue.notifyAll();
      }
   }

   /**
    * Stops the thread after the exchange in progress; queued requests are dropped.
    */
   public void close() {
      synchronized (this.queue) {
         this.running = false;
         this.queue.removeAllElements();
         this.queue.notifyAll();
      }
      // The running thread sees running false and returns; clearing the field lets a later open
      // start again.
      this.thread = null;
   }

   public void setParameter(String name, String value) {
      this.parameters.put(name, value);
   }

   /**
    * Error codes (TaskQueue.buildErrorInfo) and finished requests go to this listener; without
    * one they go to codec.
    */
   public void setListener(Callback listener) {
      this.listener = listener;
   }

   public void addRequest(Persistable request) {
      this.add(request, request.isReadOnly());
   }

   public void send(Persistable request) {
      this.addRequest(request);
   }

   public void submit(Persistable request) {
      this.addRequest(request);
   }

   public void enqueue(Persistable request) {
      this.addRequest(request);
   }

   public void queue(Persistable request) {
      this.addRequest(request);
   }

   /**
    * Sends raw bytes as a request of the given type; the reply part is empty.
    */
   public void send(int type, byte[] data, boolean immediate, boolean foreground) {
      this.addRequest(new TextFont(type, data, immediate, foreground));
   }

   public void sendData(int type, byte[] data, boolean immediate, boolean foreground) {
      this.send(type, data, immediate, foreground);
   }

   /**
    * Queues the request; now wakes the thread for an exchange.
    */
   private void add(Persistable request, boolean now) {
      synchronized (this.queue) {
         // Before open, thread is null, so requests still queue; after close they are refused.
         if (!this.running && this.thread != null) {
            return;
         }
         // The background delay is measured from the first request entering an empty queue.
         if (this.queue.isEmpty()) {
            this.oldestQueued = System.currentTimeMillis();
         }
         // Entries are {request, flag} pairs holding only the Boolean constants, which
         // hasImmediate compares by identity.
         this.queue.addElement(new Object[]{request, now ? Boolean.TRUE : Boolean.FALSE});
         if (now) {
            this.queue.notifyAll();
         }
      }
   }

   private boolean hasImmediate() {
      for (int i = 0; i < this.queue.size(); ++i) {
         if (((Object[])this.queue.elementAt(i))[1] == Boolean.TRUE) {
            return true;
         }
      }
      return false;
   }

   /**
    * Takes the whole queue whenever it holds a request to send at once, or background requests
    * that waited long enough after start.
    */
   public void run() {
      while (true) {
         Vector batch;
         synchronized (this.queue) {
            while (this.running) {
               if (this.hasImmediate()) {
                  break;
               }
               long waited = System.currentTimeMillis() - this.oldestQueued;
               if (this.started && !this.queue.isEmpty() && waited >= BACKGROUND_DELAY) {
                  break;
               }
               try {
                  // Wait 0 means until notified. Otherwise it waits what is left of the delay:
                  // 5000 ms waited gives a 15000 ms wait.
                  this.queue.wait(this.queue.isEmpty() || !this.started ? 0L : BACKGROUND_DELAY - waited);
               } catch (InterruptedException e) {
                  return;
               }
            }
            if (!this.running) {
               return;
            }
            // The whole queue goes, so background requests ride along with an immediate one.
            batch = new Vector();
            for (int i = 0; i < this.queue.size(); ++i) {
               batch.addElement(((Object[])this.queue.elementAt(i))[0]);
            }
            this.queue.removeAllElements();
         }
         // The exchange runs outside the lock, so add and close are not blocked by network time.
         this.exchange(batch);
      }
   }

   /**
    * One POST carrying the batch; each reply part goes to its request's read. A failure reports
    * an error code, drops the requests the user waits for and keeps the background ones for a
    * later exchange.
    */
   private void exchange(Vector batch) {
      HttpConnection connection = null;
      InputStream input = null;
      int code = -1;
      boolean permanent = false;
      int done = 0;
      try {
         byte[] body = this.buildBody(batch);
         connection = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE, true);
         connection.setRequestMethod(HttpConnection.POST);
         connection.setRequestProperty("Content-Type", "application/binary");
         OutputStream output = connection.openOutputStream();
         output.write(body);
         output.close();
         // totalBytes counts the body sent, then 2 bytes of reply version and 5 bytes of type and
         // length per reply part plus its data.
         this.totalBytes += body.length;
         int httpStatus = connection.getResponseCode();
         if (httpStatus != HttpConnection.HTTP_OK) {
            code = 3;
            // A server error may pass; anything else will fail again.
            permanent = httpStatus < 500;
            throw new IOException("HTTP " + httpStatus);
         }
         input = connection.openInputStream();
         DataInputStream in = new DataInputStream(input);
         if (in.readUnsignedShort() != PROTOCOL_VERSION) {
            code = 3;
            permanent = true;
            throw new IOException("protocol");
         }
         this.totalBytes += 2;
         // done counts the requests already answered; on failure only those from done on are
         // handed to fail.
         for (; done < batch.size(); ++done) {
            Persistable request = (Persistable)batch.elementAt(done);
            int type = in.readUnsignedByte();
            byte[] part = readPart(in);
            // Reply parts must come in request order with the same type; a length of -1 fails this
            // request and all after it as permanent.
            if (type != request.getVersion() || part == null) {
               code = 3;
               permanent = true;
               throw new IOException("no reply for type " + request.getVersion());
            }
            this.totalBytes += 5 + part.length;
            // A reply clears the retry count of a request that failed before.
            this.attempts.remove(request);
            try {
               // A request whose read throws is logged and still counts as done and is reported
               // finished.
               request.read(new DataInputStream(new ByteArrayInputStream(part)));
            } catch (Throwable t) {
               EventLog.recordError("REQUEST", t);
            }
            this.notifyDone(request);
         }
      } catch (SecurityException e) {
         // Code 5 for a security refusal, 0 when no connection can be made, 2 for other failures
         // without a code of their own.
         this.fail(batch, done, 5, false);
      } catch (ConnectionNotFoundException e) {
         this.fail(batch, done, 0, false);
      } catch (IOException e) {
         this.fail(batch, done, code == -1 ? 2 : code, permanent);
      } catch (RuntimeException e) {
         this.fail(batch, done, code == -1 ? 2 : code, permanent);
      } finally {
         // The output stream was already closed after writing; close errors are ignored.
         try {
            if (input != null) {
               input.close();
            }
            if (connection != null) {
               connection.close();
            }
         } catch (IOException e) {
            ;
         }
      }
   }

   /**
    * The request body for the batch; requests whose write fails leave the batch.
    */
   private byte[] buildBody(Vector batch) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      writeHeader(out, this.sessionId, this.locale, this.platformId, this.appVersion, this.parameters);
      for (int i = 0; i < batch.size(); ++i) {
         Persistable request = (Persistable)batch.elementAt(i);
         ByteArrayOutputStream partBuffer = new ByteArrayOutputStream();
         try {
            request.write(new DataOutputStream(partBuffer));
         } catch (Throwable t) {
            // A request that cannot be written is dropped; the others still go.
            EventLog.recordError("REQUEST", t);
            // Removing the request keeps batch indexes matched to the reply parts; i-- revisits
            // the element that shifted into this slot.
            batch.removeElementAt(i--);
            continue;
         }
         writePart(out, request.getVersion(), partBuffer.toByteArray());
      }
      out.flush();
      return buffer.toByteArray();
   }

   /**
    * Requests from index first on got no reply. Background ones go back to the queue until they
    * failed MAX_ATTEMPTS times, the others are dropped (a form's request tells its form); the
    * error is reported when one of them was to go at once or the user waits for it.
    */
   private void fail(Vector batch, int first, int code, boolean permanent) {
      boolean report = false;
      synchronized (this.queue) {
         // Walking backwards and inserting each at index 0 puts retried requests at the front in
         // their original order.
         for (int i = batch.size() - 1; i >= first; --i) {
            Persistable request = (Persistable)batch.elementAt(i);
            // The error is reported if any unanswered request was read-only or dirty.
            report |= request.isReadOnly() || request.isDirty();
            // Dirty requests are never retried.
            if (request.isDirty()) {
               if (request instanceof TaskQueue) {
                  ((TaskQueue)request).failed();
               }
               continue;
            }
            Integer count = (Integer)this.attempts.get(request);
            // The first failure gives n 1; with MAX_ATTEMPTS 3 a request is retried after failures
            // 1 and 2 and dropped after the third.
            int n = count == null ? 1 : count.intValue() + 1;
            // Nothing is re-queued once close has run.
            if (n < MAX_ATTEMPTS && this.running) {
               this.attempts.put(request, new Integer(n));
               if (this.queue.isEmpty()) {
                  this.oldestQueued = System.currentTimeMillis();
               }
               // Retried requests go back as background ones, so they wait for an immediate
               // request or the delay.
               this.queue.insertElementAt(new Object[]{request, Boolean.FALSE}, 0);
            } else {
               this.attempts.remove(request);
            }
         }
      }
      // Listeners are called outside the queue lock.
      if (report) {
         if (this.listener != null) {
            this.listener.onItemToggled(code, permanent);
         } else if (this.codec != null) {
            this.codec.onItemToggled(code, permanent);
         }
      }
   }

   private void notifyDone(Persistable request) {
      if (this.listener != null) {
         this.listener.onItemSelected(request);
      }
   }

   // ---------------------------------------------------------------- framing (both ends)

   public static void writeHeader(DataOutputStream out, String sessionId, String locale, String platformId, String appVersion, Hashtable parameters) throws IOException {
      out.writeShort(PROTOCOL_VERSION);
      // Null fields are written as empty strings, so readHeader always finds four strings.
      out.writeUTF(sessionId == null ? "" : sessionId);
      out.writeUTF(locale == null ? "" : locale);
      out.writeUTF(platformId == null ? "" : platformId);
      out.writeUTF(appVersion == null ? "" : appVersion);
      // The count is a u16. writeUTF throws for names or values over 65535 encoded bytes.
      out.writeShort(parameters.size());
      Enumeration names = parameters.keys();
      while (names.hasMoreElements()) {
         String name = (String)names.nextElement();
         out.writeUTF(name);
         out.writeUTF((String)parameters.get(name));
      }
   }

   /**
    * Reads a request header. The fixed fields come back under "session", "locale", "platform"
    * and "version", next to the parameters.
    */
   public static Hashtable readHeader(DataInputStream in) throws IOException {
      if (in.readUnsignedShort() != PROTOCOL_VERSION) {
         throw new IOException("protocol");
      }
      Hashtable header = new Hashtable();
      // Fixed fields go in first, so a parameter named "session", "locale", "platform" or
      // "version" overwrites them.
      header.put("session", in.readUTF());
      header.put("locale", in.readUTF());
      header.put("platform", in.readUTF());
      header.put("version", in.readUTF());
      for (int n = in.readUnsignedShort(); n > 0; --n) {
         String name = in.readUTF();
         header.put(name, in.readUTF());
      }
      return header;
   }

   /**
    * One part: u8 type, i32 length, the bytes; null data writes length -1 (type not served).
    */
   public static void writePart(DataOutputStream out, int type, byte[] data) throws IOException {
      out.writeByte(type);
      if (data == null) {
         out.writeInt(-1);
      } else {
         out.writeInt(data.length);
         out.write(data);
      }
   }

   /**
    * Reads the length and bytes of a part whose type byte was read; null for length -1.
    */
   public static byte[] readPart(DataInputStream in) throws IOException {
      int length = in.readInt();
      // Any negative length reads as not served, not only -1.
      if (length < 0) {
         return null;
      }
      byte[] data = new byte[length];
      in.readFully(data);
      return data;
   }

   public static TileKey[] readTileKeys(DataInput in) throws IOException {
      // The key count is a u16, 0 to 65535.
      TileKey[] keys = new TileKey[in.readUnsignedShort()];
      for (int i = 0; i < keys.length; ++i) {
         keys[i] = TileKey.readFrom(in);
      }
      return keys;
   }

   /**
    * One tile of a tile reply; null or empty data means no tile for the key.
    */
   public static void writeTile(DataOutput out, TileKey key, byte[] data) throws IOException {
      key.writeTo(out);
      if (data == null) {
         // The length is a u16, so tile data must stay under 65536 bytes to be read back.
         out.writeShort(0);
      } else {
         out.writeShort(data.length);
         out.write(data);
      }
   }

   // ---------------------------------------------------------------- map view

   /**
    * The request type of tile requests built on this view.
    */
   public static int getTileRequestType(NetworkSender sender) {
      // The same type for every view; sender is not used.
      return TILE_REQUEST;
   }

   public static MapController getListener(NetworkSender sender) {
      return sender.controller;
   }

   public static Hashtable getTileCache(NetworkSender sender) {
      return sender.tileCache;
   }

   public void setController(MapController controller) {
      this.controller = controller;
   }

   public ItemList getCenter() {
      return this.center;
   }

   public ItemList getLocation() {
      return this.center;
   }

   public ItemList getSource() {
      return this.center;
   }

   public void setCenter(ItemList point) {
      // Null is ignored, so once set the centre never returns to null.
      if (point != null) {
         this.center = point;
      }
   }

   public void setLocation(ItemList point) {
      this.setCenter(point);
   }

   public ZoomLevel getZoom() {
      return this.zoom;
   }

   public void setZoom(ZoomLevel level) {
      if (level != null) {
         this.zoom = level;
      }
   }

   /**
    * 0 map, 1 satellite, 2 map with traffic drawn over it.
    */
   public void setMapType(byte type) {
      this.mapType = type;
   }

   public byte getMapType() {
      return this.mapType;
   }

   public int getViewWidth() {
      return this.viewWidth;
   }

   public int getViewHeight() {
      return this.viewHeight;
   }

   public void setViewSize(int width, int height) {
      this.viewWidth = width;
      this.viewHeight = height;
   }

   /**
    * The index of the item last picked on the map (setSelectedIndex), -1 for none.
    */
   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   public int getPosition() {
      return this.selectedIndex;
   }

   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
   }

   /**
    * Centres the view on the area and zooms so that it fits, within the area's zoom range.
    */
   public void setArea(Area area) {
      ItemList[] corners = new ItemList[]{area.topLeft, area.bottomRight};
      // The fitted level is clamped to the area's range before the centre moves.
      int level = this.fit(corners, null).level;
      level = Math.max(area.minZoom, Math.min(area.maxZoom, level));
      // Centre is the corner midpoint: latitudes 10 and 20 give 15.
      this.center = new ItemList((area.topLeft.latitude + area.bottomRight.latitude) / 2, (area.topLeft.longitude + area.bottomRight.longitude) / 2);
      this.setZoom(ZoomLevel.forLevel(level));
   }

   /**
    * The items the panels show on the map; null when none.
    */
   public void setMeasurables(Measurable[] items) {
      this.measurables = items;
   }

   /**
    * Of the shown items, the one within 16 pixels of the centre that lies closest; null if none.
    */
   public ItemState getCenterItem() {
      ItemState best = null;
      // Squared distances are compared; 257 admits up to exactly 16 px (256), and a tie keeps the
      // earlier item.
      int bestDistance = 16 * 16 + 1;
      Measurable[] items = this.measurables;
      for (int i = 0; items != null && this.center != null && i < items.length; ++i) {
         if (items[i] instanceof ItemState && ((ItemState)items[i]).getBounds() != null) {
            ScreenPoint p = this.toScreen(((ItemState)items[i]).getBounds());
            int dx = p.x - this.viewWidth / 2;
            int dy = p.y - this.viewHeight / 2;
            if (dx * dx + dy * dy < bestDistance) {
               bestDistance = dx * dx + dy * dy;
               best = (ItemState)items[i];
            }
         }
      }
      return best;
   }

   /**
    * A title line drawn at the top of the map; null removes it.
    */
   public void setTitle(String text) {
      this.title = text;
   }

   public ScreenPoint toScreen(ItemList point) {
      ScreenPoint result = new ScreenPoint();
      // Without a centre or point the result stays at (0, 0).
      if (this.center != null && point != null) {
         result.x = point.getPixelX(this.zoom) - this.center.getPixelX(this.zoom) + this.viewWidth / 2;
         result.y = point.getPixelY(this.zoom) - this.center.getPixelY(this.zoom) + this.viewHeight / 2;
      }
      return result;
   }

   public void project(ItemList point, ScreenPoint out) {
      ScreenPoint screen = this.toScreen(point);
      out.x = screen.x;
      out.y = screen.y;
   }

   public void locate(ItemList point, Point out) {
      ScreenPoint screen = this.toScreen(point);
      out.x = screen.x;
      out.y = screen.y;
   }

   /**
    * Returns the finest level at which all points, plus the extent (a latitude and longitude
    * span) around their middle, fit in the view. The view itself is left as it is.
    */
   public ZoomLevel fit(ItemList[] points, ItemList extent) {
      int minLat = Integer.MAX_VALUE;
      int maxLat = Integer.MIN_VALUE;
      int minLng = Integer.MAX_VALUE;
      int maxLng = Integer.MIN_VALUE;
      for (int i = 0; i < points.length; ++i) {
         if (points[i] != null) {
            minLat = Math.min(minLat, points[i].latitude);
            maxLat = Math.max(maxLat, points[i].latitude);
            minLng = Math.min(minLng, points[i].longitude);
            maxLng = Math.max(maxLng, points[i].longitude);
         }
      }
      // With no non-null point the current zoom is returned.
      if (minLat > maxLat) {
         return this.zoom;
      }
      int latSpan = maxLat - minLat;
      int lngSpan = maxLng - minLng;
      if (extent != null) {
         latSpan = Math.max(latSpan, extent.latitude);
         lngSpan = Math.max(lngSpan, extent.longitude);
      }
      // min plus half the span avoids overflow of min+max: -100 and 300 give 100.
      return this.levelFor(new ItemList(minLat + (maxLat - minLat) / 2, minLng + (maxLng - minLng) / 2), latSpan, lngSpan);
   }

   private ZoomLevel levelFor(ItemList middle, int latSpan, int lngSpan) {
      ItemList corner1 = new ItemList(middle.latitude - latSpan / 2, middle.longitude - lngSpan / 2);
      ItemList corner2 = new ItemList(middle.latitude + latSpan / 2, middle.longitude + lngSpan / 2);
      // At least 1, so an unset view size still yields a level.
      int width = Math.max(this.viewWidth, 1);
      int height = Math.max(this.viewHeight, 1);
      // Tries levels 22 down to 2 and returns the first where both spans fit; level 1 comes back
      // even if nothing fits.
      for (int level = 22; level > 1; --level) {
         ZoomLevel z = ZoomLevel.forLevel(level);
         if (Math.abs(corner2.getPixelX(z) - corner1.getPixelX(z)) <= width && Math.abs(corner2.getPixelY(z) - corner1.getPixelY(z)) <= height) {
            return z;
         }
      }
      return ZoomLevel.forLevel(1);
   }

   /**
    * Zooms so that a latitude and longitude span (micro-degrees) around the centre fits.
    */
   public void setRange(int latitudeSpan, int longitudeSpan) {
      if (this.center != null) {
         // Spans are taken as absolute values; without a centre the zoom is left as it is.
         this.zoom = this.levelFor(this.center, Math.abs(latitudeSpan), Math.abs(longitudeSpan));
      }
   }

   /**
    * Same as setRange, for a span given as ItemList x (latitude) and y (longitude) extents.
    */
   public void setSize(int latitudeSpan, int longitudeSpan) {
      this.setRange(latitudeSpan, longitudeSpan);
   }

   /**
    * Forgets the tiles of a tile request whose reply will not come, so they are asked for again.
    */
   public void cancel(int id) {
      Enumeration tiles = this.tileCache.elements();
      while (tiles.hasMoreElements()) {
         Tile tile = (Tile)tiles.nextElement();
         // Tiles that already got data keep it; only those still waiting on this request are
         // reset.
         if (tile.requestId == id && !tile.hasData()) {
            tile.requestId = 0;
         }
      }
   }

   private void drawTiles(Graphics g) {
      g.setColor(0xe8e4dc);
      g.fillRect(0, 0, this.viewWidth, this.viewHeight);
      if (this.center == null) {
         return;
      }
      // paintCount marks the tiles drawn in this paint, which trimCache never drops.
      ++this.paintCount;
      int left = this.center.getPixelX(this.zoom) - this.viewWidth / 2;
      int top = this.center.getPixelY(this.zoom) - this.viewHeight / 2;
      // Tiles are 128 px; floorDiv makes pixel -1 fall in tile -1 rather than tile 0.
      int firstX = floorDiv(left, 128);
      int firstY = floorDiv(top, 128);
      int lastX = floorDiv(left + this.viewWidth - 1, 128);
      int lastY = floorDiv(top + this.viewHeight - 1, 128);
      int middleX = floorDiv(left + this.viewWidth / 2, 128);
      int middleY = floorDiv(top + this.viewHeight / 2, 128);
      TileRequest request = null;
      for (int ty = firstY; ty <= lastY; ++ty) {
         for (int tx = firstX; tx <= lastX; ++tx) {
            int x = tx * 128 - left;
            int y = ty * 128 - top;
            // Priority is the squared tile distance from the view's middle tile; the traffic
            // overlay gets +1 so it follows its base tile.
            int priority = (tx - middleX) * (tx - middleX) + (ty - middleY) * (ty - middleY);
            // The traffic type draws over map tiles.
            byte base = this.mapType == TILE_SATELLITE ? TILE_SATELLITE : TILE_MAP;
            request = this.drawTile(g, new TileKey(base, tx, ty, this.zoom), x, y, priority, request);
            if (this.mapType == TILE_TRAFFIC) {
               request = this.drawTile(g, new TileKey(TILE_TRAFFIC, tx, ty, this.zoom), x, y, priority + 1, request);
            }
         }
      }
      // All missing tiles of one paint go in one request, sent at once through the dispatcher, not
      // this view.
      if (request != null && NetworkSender.getInstance() != null) {
         NetworkSender.getInstance().add(request, true);
      }
      // Trimmed after drawing, so this paint's tiles are already marked.
      this.trimCache();
   }

   /**
    * Draws a cached tile, or asks for a missing one in the request (created here when needed) and
    * draws a placeholder grid for map-type tiles.
    */
   private TileRequest drawTile(Graphics g, TileKey key, int x, int y, int priority, TileRequest request) {
      // Invalid keys are neither cached nor requested.
      if (key.isInvalid()) {
         return request;
      }
      Tile tile = (Tile)this.tileCache.get(key);
      if (tile == null) {
         tile = new Tile(key);
         this.tileCache.put(key, tile);
      }
      tile.lastPaint = this.paintCount;
      Image image = tile.getImage();
      if (image != null) {
         g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
         return request;
      }
      // No grid under traffic tiles, as they overlay the base layer.
      if (key.type != TILE_TRAFFIC) {
         g.setColor(0xd0ccc4);
         g.drawRect(x, y, 127, 127);
      }
      if (tile.needsRequest()) {
         if (request == null) {
            request = new TileRequest(this);
            // Each paint's request gets a new id, shared by all its tiles; cancel uses it.
            ++this.requestCount;
         }
         tile.requested(this.requestCount);
         request.addTile(tile, priority);
      }
      return request;
   }

   /**
    * Drops tiles not drawn in the last paint, least recently drawn first, while the cache holds
    * more than its byte or tile limit.
    */
   private void trimCache() {
      // Memory is recounted every paint, as tiles gain data between paints.
      this.cacheUsed = 0;
      Enumeration tiles = this.tileCache.elements();
      while (tiles.hasMoreElements()) {
         this.cacheUsed += ((Tile)tiles.nextElement()).getMemory();
      }
      while (this.cacheUsed > this.cacheLimit || this.tileCache.size() > this.maxTiles) {
         Tile oldest = null;
         tiles = this.tileCache.elements();
         while (tiles.hasMoreElements()) {
            Tile tile = (Tile)tiles.nextElement();
            // Only tiles not drawn this paint can go, so the cache may stay over its limits when
            // the view needs more; the loop then stops.
            if (tile.lastPaint != this.paintCount && (oldest == null || tile.lastPaint < oldest.lastPaint)) {
               oldest = tile;
            }
         }
         if (oldest == null) {
            return;
         }
         this.tileCache.remove(oldest.key);
         this.cacheUsed -= oldest.getMemory();
      }
   }

   private static int floorDiv(int value, int divisor) {
      // Rounds towards minus infinity: -1 gives -1, -128 gives -1, -129 gives -2.
      return value >= 0 ? value / divisor : -((-value + divisor - 1) / divisor);
   }

   // ---------------------------------------------------------------- status and message line

   public void setStatus(String text) {
      this.status = text;
   }

   /**
    * Puts a line of text on the status line; an empty one clears it.
    */
   public void log(String text) {
      // An empty string clears the status, the same as null.
      this.setStatus(text != null && text.length() > 0 ? text : null);
   }

   /**
    * Shows a message for a few seconds; kind 0 is an error, other kinds are notes.
    */
   public void showMessage(String text, int kind) {
      this.message = text;
      this.messageKind = kind;
      // Errors (kind 0) stay 6 seconds, other kinds 3.
      this.messageUntil = System.currentTimeMillis() + (kind == 0 ? ERROR_MILLIS : MESSAGE_MILLIS);
   }

   public void show(String text, int kind) {
      this.showMessage(text, kind);
   }

   public void send(String text, int kind) {
      this.showMessage(text, kind);
   }

   /**
    * Shows a message until it is replaced or cleared with null.
    */
   public void setMessage(String text) {
      this.message = text;
      this.messageKind = 1;
      // Never expires; it stays until replaced.
      this.messageUntil = Long.MAX_VALUE;
   }

   public boolean hasMessage() {
      // An expired message stays set but is not drawn.
      return this.message != null && System.currentTimeMillis() < this.messageUntil;
   }

   /**
    * The map view draws its tiles; every instance then draws the title and message lines at the
    * top and the status line at the bottom of the clip.
    */
   public void paint(Canvas2 canvas) {
      Graphics g = canvas.graphics;
      // Only the map view constructor creates the tile cache, so only it draws tiles.
      if (this.tileCache != null) {
         this.drawTiles(g);
      }
      int width = canvas.getClipWidth();
      int bottom = canvas.getClipY() + canvas.getClipHeight();
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      int lineHeight = font.getHeight() + 2;
      g.setFont(font);
      int top = 0;
      if (this.title != null) {
         g.setColor(0xf0f0f0);
         g.fillRect(0, 0, width, lineHeight);
         g.setColor(0x000000);
         g.drawString(this.title, 2, 1, Graphics.TOP | Graphics.LEFT);
         // A message then starts below the title.
         top = lineHeight;
      }
      if (this.hasMessage()) {
         drawLines(g, wrap(font, this.message, width), top, width, lineHeight, this.messageKind == 0 ? 0xb00000 : 0x203060);
      }
      if (this.status != null && this.status.length() > 0) {
         String[] lines = wrap(font, this.status, width);
         // Status lines are stacked upward from the bottom of the clip.
         drawLines(g, lines, bottom - lines.length * lineHeight, width, lineHeight, 0x000000);
      }
   }

   /** A long message or status wraps onto more lines (at most three). */
   private static String[] wrap(Font font, String text, int width) {
      // 4 px less than the width leaves a 2 px margin on each side; text beyond three lines is not
      // shown.
      return TextWrapper.wrapText(width - 4, 3, new TextFont(font), text, 0, false);
   }

   private static void drawLines(Graphics g, String[] lines, int top, int width, int lineHeight, int ground) {
      g.setColor(ground);
      g.fillRect(0, top, width, lines.length * lineHeight);
      g.setColor(0xffffff);
      for (int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], 2, top + i * lineHeight + 1, Graphics.TOP | Graphics.LEFT);
      }
   }
}

package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.ItemList;
import unnamed.NetworkSender;
import unnamed.PlaceQuery;
import unnamed.ProtoMessage;
import unnamed.ProtoTypes;
import unnamed.TileKey;

/**
 * Stand-in for the map server the MIDlet talks to (the ServerAddress URL), for local runs only.
 * It listens on 127.0.0.1 and answers the POSTs of NetworkSender's dispatcher in the same framing
 * (NetworkSender's static helpers): each request part is answered by the method for its type,
 * computed from what the part carries. Served here: 8 error reports and 10 event logs (logged,
 * empty reply), 16 values, 39 resources (the remote string table = /strings.dat, help12.dat, the
 * terms page and other HTML pages with their images), the version check Canvas2 speaks, map
 * tiles (generated PNGs), 22 searches and KML links, 28 directions and 43 route options (computed
 * from the request), 40 street-level panoramas and their tiles, 45 panoramas visited, 49 the
 * report form with its verification image, 50 the address at a point and 41 the position of a
 * phone's radio cell (with a platform key). A type without a method gets the "not served" part.
 *
 * Settings (arguments, or the system properties mapserver.*):
 *   --port N          port, default 18080
 *   --latest V        latest application version; an older client is told to upgrade
 *   --expiry DATE     yyyy-MM-dd: an older client's build expires then (the client enforces it)
 *   --download URL    where the upgrade is found
 *   --notice TEXT     a server message shown to a client that is up to date
 */
public final class MapServer implements HttpHandler {
   /** The request type of the version check (Canvas2.getVersion). */
   public static final int VERSION_CHECK = NetworkSender.VERSION_CHECK;

   private final String latest;
   private final Date expiry;
   private final String download;
   private final String notice;
   /** The address served on (host:port), for the links the replies carry. */
   private String address;
   /** The type of every request part received, in order (for tests). */
   public final Vector received = new Vector();
   /** Every TileKey asked for, in order (for tests). */
   public final Vector tileKeys = new Vector();
   /** Every resource address (type 39) asked for, in order (for tests). */
   public final Vector resources = new Vector();
   /** Every cell located (type 41), in order: int[] {MCC, MNC, LAC, cell id, lat, lng} (for tests). */
   public final Vector located = new Vector();
   /** Every search (type 22) as "query|mode|first result|flags", in order (for tests). */
   public final Vector searches = new Vector();
   /** Every directions request (type 28) as "start|end", the text each end is asked by, in order (for tests). */
   public final Vector routes = new Vector();
   /** Every transit request (type 28, mode 1) as "time|time mode|earlier or later", time in seconds or "now" (for tests). */
   public final Vector tripTimes = new Vector();
   /** Every route option value asked for (type 28, field 10) as "id=value", in order (for tests). */
   public final Vector options = new Vector();
   /** The answer of the last verification image sent (type 49), for tests. */
   public volatile String reportAnswer;
   /** Every report form submitted (type 49) as "status|detail", in order (for tests). */
   public final Vector reports = new Vector();

   public MapServer(String latest, Date expiry, String download, String notice) {
      this.latest = latest;
      this.expiry = expiry;
      this.download = download;
      this.notice = notice;
   }

   public static void main(String[] args) throws Exception {
      System.setProperty("java.awt.headless", "true");
      Hashtable settings = new Hashtable();
      for (int i = 0; i + 1 < args.length; i += 2) {
         if (args[i].startsWith("--")) {
            settings.put(args[i].substring(2), args[i + 1]);
         }
      }
      int port = Integer.parseInt(setting(settings, "port", "18080"));
      String expiryText = setting(settings, "expiry", null);
      Date expiry = null;
      if (expiryText != null) {
         SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
         format.setTimeZone(TimeZone.getTimeZone("UTC"));
         expiry = format.parse(expiryText);
      }
      MapServer handler = new MapServer(setting(settings, "latest", null), expiry,
            setting(settings, "download", "http://127.0.0.1:" + port + "/mmap/download.html"),
            setting(settings, "notice", null));
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", handler);
      server.start();
      log("map server on 127.0.0.1:" + port + " latest=" + handler.latest + " expiry=" + expiryText);
   }

   private static String setting(Hashtable settings, String name, String fallback) {
      String value = (String)settings.get(name);
      if (value == null) {
         value = System.getProperty("mapserver." + name, fallback);
      }
      return value;
   }

   private static void log(String line) {
      System.out.println(line);
      System.out.flush();
   }

   public void handle(HttpExchange exchange) throws IOException {
      byte[] reply;
      int status = 200;
      try {
         if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = new byte[0];
         } else {
            this.address = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
            reply = this.answer(readAll(exchange.getRequestBody()));
         }
      } catch (Exception e) {
         e.printStackTrace();
         status = 400;
         reply = new byte[0];
      }
      exchange.getResponseHeaders().set("Content-Type", "application/binary");
      exchange.sendResponseHeaders(status, reply.length);
      OutputStream out = exchange.getResponseBody();
      out.write(reply);
      out.close();
   }

   /**
    * Answers a whole request body: the reply header, then one part per request part.
    */
   public byte[] answer(byte[] body) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
      Hashtable header = NetworkSender.readHeader(in);
      log("POST session=" + header.get("session") + " locale=" + header.get("locale") + " platform="
            + header.get("platform") + " version=" + header.get("version") + " gzip=" + header.get("gzip"));
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeShort(NetworkSender.PROTOCOL_VERSION);
      int type;
      while ((type = in.read()) != -1) {
         byte[] part = NetworkSender.readPart(in);
         this.received.addElement(new Integer(type));
         NetworkSender.writePart(out, type, this.answerPart(type, part, header));
      }
      out.flush();
      return buffer.toByteArray();
   }

   /**
    * One method per request type; null means the type is not served.
    */
   private byte[] answerPart(int type, byte[] payload, Hashtable header) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
      switch (type) {
         case 8:
            return this.errorReport(in);
         case 10:
            return this.eventLog(in);
         case 16:
            return this.value(in);
         case 39:
            return this.resource(in);
         case VERSION_CHECK:
            return this.versionCheck(in);
         case NetworkSender.TILE_REQUEST:
            return this.tiles(in);
         case 28:
            return this.directions(in);
         case 43:
            return this.routeOptions(in);
         case PlaceQuery.SEARCH_REQUEST:
            return this.search(in);
         case 40:
            return this.panorama(in);
         case 45:
            return this.panoramasVisited(in);
         case 49:
            return this.reportForm(in);
         case 50:
            return this.pointInfo(in);
         case 41:
            return this.location(in, header);
         default:
            log("  type " + type + ": not served (" + payload.length + " bytes)");
            return null;
      }
   }

   // ---------------------------------------------------------------- 8, 10, 16

   private byte[] errorReport(DataInputStream in) throws IOException {
      log("  error report: " + in.readUTF() + " | " + in.readUTF() + " | " + in.readUTF());
      return new byte[0];
   }

   /**
    * The event log file: u16 count, i64 start, count x (i16 code, u16 delta/100 ms, UTF, UTF).
    */
   private byte[] eventLog(DataInputStream in) throws IOException {
      int count = in.readUnsignedShort();
      long time = in.readLong();
      log("  event log: " + count + " events from " + new Date(time));
      for (int i = 0; i < count; ++i) {
         int code = in.readShort();
         time += in.readUnsignedShort() * 100L;
         log("    ev " + code + " +" + new Date(time) + " " + in.readUTF() + " " + in.readUTF());
      }
      return new byte[0];
   }

   private byte[] value(DataInputStream in) throws IOException {
      log("  value: " + in.readInt());
      return new byte[0];
   }

   // ---------------------------------------------------------------- 39 resources

   /**
    * int32 len + tagDescriptor {4: address}; the reply is int32 len + responseDescriptor with one
    * RESPONSE entry {2 name, 3 status, 4 id, 6 body, 7 content type}.
    */
   private byte[] resource(DataInputStream in) throws IOException {
      byte[] message = new byte[in.readInt()];
      in.readFully(message);
      ProtoMessage request = new ProtoMessage(ProtoTypes.tagDescriptor);
      request.parse(message);
      String address = request.getString(4);
      this.resources.addElement(address);
      String path = pathOf(address);
      byte[] body = null;
      String contentType = "text/plain";
      if (path.endsWith("strings_remote_3564353165.dat") || path.endsWith("strings.dat")) {
         body = stringTable();
         contentType = "application/octet-stream";
      } else if (path.endsWith("help12.dat")) {
         body = helpFile();
         contentType = "application/octet-stream";
      } else if (path.endsWith(".png")) {
         body = labelImage(path.substring(path.lastIndexOf('/') + 1));
         contentType = "image/png";
      } else {
         String page = page(path, address);
         if (page != null) {
            body = page.getBytes("UTF-8");
            contentType = "text/html; charset=utf-8";
         }
      }
      int status = body != null ? 200 : 404;
      log("  resource " + address + " -> " + status + " " + (body != null ? body.length : 0) + " bytes");
      ProtoMessage response = new ProtoMessage(ProtoTypes.responseDescriptor);
      ProtoMessage entry = response.createMessage(1);
      entry.setString(2, address);
      entry.setInt(3, status);
      entry.setLong(4, 0L);
      if (body != null) {
         entry.setBytes(6, body);
      }
      entry.setString(7, contentType);
      response.addMessage(1, entry);
      return lengthPrefixed(response.toByteArray());
   }

   /**
    * The path of an address in either scheme, without query; a bare name stays as it is.
    */
   private static String pathOf(String address) {
      String path = address;
      int scheme = path.indexOf("://");
      if (scheme != -1) {
         int slash = path.indexOf('/', scheme + 3);
         path = slash == -1 ? "/" : path.substring(slash);
      }
      int query = path.indexOf('?');
      return query == -1 ? path : path.substring(0, query);
   }

   /**
    * The remote string table is the bundled one: /strings.dat from the classpath, else from the
    * source tree.
    */
   private static byte[] stringTable() throws IOException {
      InputStream in = MapServer.class.getResourceAsStream("/strings.dat");
      if (in == null) {
         File file = new File("src/main/resources/strings.dat");
         if (!file.exists()) {
            return null;
         }
         in = new FileInputStream(file);
      }
      try {
         return readAll(in);
      } finally {
         in.close();
      }
   }

   /**
    * help12.dat as HelpScreen reads it: u16 count, count x (char kind, UTF text). H starts a page,
    * P a paragraph, I an indented line, ?TAG keeps the next entry only with the help tag TAG.
    * Pages HelpScreen treats specially: E the title page, S the introduction (with the notice),
    * L My Location (HelpScreen adds the switch), Z a topic, p privacy, t the terms (loaded when
    * opened, so a placeholder line follows), and the pages headed exactly "Contact us", "About"
    * and "Index" (strings 196, 341, 103).
    */
   private static byte[] helpFile() throws IOException {
      String[][] entries = {
         {"E", "Map help"},
         {"T", "Help for the map application served by the stand-in server."},
         {"S", "Street-level view"},
         {"T", "Select a point on the map and choose Street-level view. Select the note below to report a problem with the view."},
         {"H", "Moving the map"},
         {"T", "Use the arrow keys to move the map."},
         {"T", "Press 1 to zoom in and 3 to zoom out."},
         {"P", "The map is drawn from 128-pixel tiles; tiles still on their way show as a grid."},
         {"H", "Map and satellite"},
         {"T", "Choose Map type in the menu to switch between map and satellite tiles."},
         {"?", "TRAFFIC"},
         {"T", "Traffic can be shown over the map."},
         {"H", "Searching"},
         {"T", "Choose Search in the menu and type what you are looking for."},
         {"I", "Example: pizza near Alexanderplatz"},
         {"H", "Directions"},
         {"T", "Choose Directions, enter a start and an end and pick a route."},
         {"!", "TOUCHSCREEN"},
         {"T", "On a touch screen, drag the map with the pen."},
         {"L", "My Location"},
         {"T", "The map can show where you are, from GPS or from the network."},
         {"Z", "Street-level keys"},
         {"I", "Left and right turn the view, up and down move along the street."},
         {"H", "Contact us"},
         {"T", "Write to the maintainers of the project."},
         {"H", "About"},
         {"T", "Map application for MIDP 2.0 phones; the data comes from the stand-in server."},
         {"H", "Index"},
         {"T", "Street-level view, Moving the map, Map and satellite, Searching, Directions, My Location, Street-level view."},
         {"p", "Privacy"},
         {"T", "Select Privacy on the help page to read the privacy notice."},
         {"t", "Terms of Service"},
         {"T", "Loading..."},
      };
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeShort(entries.length);
      for (int i = 0; i < entries.length; ++i) {
         out.writeChar(entries[i][0].charAt(0));
         out.writeUTF(entries[i][1]);
      }
      return buffer.toByteArray();
   }

   /**
    * HTML pages by path; null for an unknown one. The reviews pages show a table, an image and
    * links, and a form; review-sent.html echoes the fields of a form sent with GET, or with POST,
    * whose data the client appends to the address as its query (the request carries no body).
    * The terms page has no links or images: the terms screen shows it without a browser.
    */
   private static String page(String path, String address) throws IOException {
      if (path.endsWith("terms.html")) {
         return "<html><head><title>Terms of service</title></head><body><h1>Terms of service</h1>"
               + "<p>These are the terms of the local map stand-in server. The map data shown is generated and is no "
               + "real map.</p><p>By accepting you agree to use the application for testing only.</p></body></html>";
      }
      if (path.endsWith("privacy.html")) {
         return html("Privacy", "<p>The stand-in server keeps only a log of the requests it answers.</p>");
      }
      if (path.endsWith("legalnotices")) {
         return html("Legal notices", "<p>Generated map tiles; no third-party data.</p>");
      }
      if (path.endsWith("reviews.html")) {
         return html("Reviews", "<p><img src=\"/img/stars.png\"> 4.5 of 5 from 2 reviews</p>"
               + "<table border=\"1\" cellpadding=\"2\"><tr><th>Who</th><th>Rating</th><th>Review</th></tr>"
               + "<tr><td>Anna</td><td>4</td><td>Good coffee, slow service.</td></tr>"
               + "<tr><td>Ben</td><td>5</td><td>Best cake in town.</td></tr></table>"
               + "<p><a href=\"/mmap/review-form.html\">Write a review</a> - <a href=\"/mmap/reviews-old.html\">Older reviews</a></p>");
      }
      if (path.endsWith("reviews-old.html")) {
         return html("Older reviews", "<ul><li>Carla (3): Nice terrace.</li><li>Dan (4): Friendly staff.</li></ul>"
               + "<p><a href=\"/mmap/reviews.html\">Back to the reviews</a></p>");
      }
      if (path.endsWith("review-form.html")) {
         return html("Write a review", "<form action=\"/mmap/review-sent.html\" method=\"get\"><p>Name "
               + "<input type=\"text\" name=\"name\" size=\"12\"></p><p>Rating <select name=\"rating\">"
               + "<option>5</option><option selected>4</option><option>3</option><option>2</option><option>1</option></select> "
               + "<input type=\"checkbox\" name=\"again\" value=\"yes\"> would go again</p>"
               + "<p><input type=\"submit\" value=\"Send (GET)\"></p></form>"
               + "<form action=\"/mmap/review-sent.html\" method=\"post\"><p>Comment</p>"
               + "<p><textarea name=\"comment\" rows=\"2\" cols=\"16\"></textarea></p>"
               + "<p><input type=\"submit\" value=\"Send (POST)\"></p></form>");
      }
      if (path.endsWith("review-sent.html")) {
         int q = address.indexOf('?');
         String[] pairs = q == -1 ? new String[0] : address.substring(q + 1).split("&");
         StringBuffer rows = new StringBuffer("<table border=\"1\"><tr><th>Field</th><th>Value</th></tr>");
         for (int i = 0; i < pairs.length; ++i) {
            int eq = pairs[i].indexOf('=');
            String name = java.net.URLDecoder.decode(eq == -1 ? pairs[i] : pairs[i].substring(0, eq), "UTF-8");
            String value = eq == -1 ? "" : java.net.URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
            log("  form field " + name + " = " + value);
            rows.append("<tr><td>").append(name.replace("&", "&amp;").replace("<", "&lt;")).append("</td><td>")
                  .append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</td></tr>");
         }
         return html("Thank you", "<p>The server received:</p>" + rows + "</table><p><a href=\"/mmap/reviews.html\">Back to the reviews</a></p>");
      }
      if (path.endsWith("notice.html")) {
         return html("Works on the line", "<p>Trips on the line may be a few minutes late while it is being repaired.</p>");
      }
      if (path.endsWith("agency.html")) {
         return html("City Transit", "<p>Timetables and fares of the city's lines.</p>");
      }
      if (path.endsWith("download.html")) {
         return html("Download", "<p>The latest version is installed from the project build.</p>");
      }
      return null;
   }

   private static String html(String title, String body) {
      return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
            + "<p><a href=\"/terms.html\">Terms</a> <a href=\"/privacy.html\">Privacy</a></p></body></html>";
   }

   private static byte[] labelImage(String label) throws IOException {
      BufferedImage image = new BufferedImage(120, 24, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(0x2050a0));
      g.fillRect(0, 0, 120, 24);
      g.setColor(Color.WHITE);
      g.setFont(new Font("SansSerif", Font.BOLD, 11));
      g.drawString(label, 4, 16);
      g.dispose();
      return png(image);
   }

   // ---------------------------------------------------------------- version check

   /**
    * UTF platformId, UTF version; the reply is the kind byte Canvas2.decode reads: 0 nothing,
    * 1 upgrade, 2 upgrade with the expiry date, 3 a message (title, text, accepted).
    */
   private byte[] versionCheck(DataInputStream in) throws IOException {
      String platform = in.readUTF();
      String version = in.readUTF();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      if (this.latest != null && compareVersions(version, this.latest) < 0) {
         if (this.expiry != null) {
            out.writeByte(2);
            out.writeLong(this.expiry.getTime());
         } else {
            out.writeByte(1);
         }
         out.writeUTF("Map " + this.latest);
         out.writeUTF(this.download.substring(0, this.download.lastIndexOf('/') + 1) + "privacy.html");
         out.writeUTF(this.download);
      } else if (this.notice != null) {
         out.writeByte(3);
         out.writeUTF("Notice");
         out.writeUTF(this.notice);
         out.writeBoolean(true);
      } else {
         out.writeByte(0);
      }
      log("  version check " + platform + " " + version + " (latest " + this.latest + ") -> kind " + buffer.toByteArray()[0]);
      return buffer.toByteArray();
   }

   /**
    * Compares dotted version numbers part by part; missing parts count as 0.
    */
   static int compareVersions(String a, String b) {
      String[] x = a.split("\\.");
      String[] y = b.split("\\.");
      for (int i = 0; i < Math.max(x.length, y.length); ++i) {
         int p = i < x.length ? number(x[i]) : 0;
         int q = i < y.length ? number(y[i]) : 0;
         if (p != q) {
            return p < q ? -1 : 1;
         }
      }
      return 0;
   }

   private static int number(String part) {
      int end = 0;
      while (end < part.length() && Character.isDigit(part.charAt(end))) {
         ++end;
      }
      return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
   }

   // ---------------------------------------------------------------- 28 directions, 43 route options

   /** Places query text is resolved against: name, latitude, longitude (micro-degrees). */
   private static final Object[][] PLACES = {
      {"Alexanderplatz", new Integer(52521918), new Integer(13413215)},
      {"Brandenburger Tor", new Integer(52516275), new Integer(13377704)},
      {"Potsdamer Platz", new Integer(52509663), new Integer(13376018)},
      {"Schlossplatz", new Integer(52517036), new Integer(13399287)},
      {"Hauptbahnhof", new Integer(52525084), new Integer(13369402)},
      {"Ostbahnhof", new Integer(52510972), new Integer(13434567)},
      {"Bahnhof Zoo", new Integer(52507178), new Integer(13332513)},
      {"Checkpoint Charlie", new Integer(52507541), new Integer(13390374)},
      {"Museumsinsel", new Integer(52516934), new Integer(13401976)},
      {"Tempelhofer Feld", new Integer(52473000), new Integer(13403000)},
   };

   /**
    * int32 len + overlayDescriptor {1 mode (0 drive, 1 transit, 2 walk), 2 start and end places,
    * 3 time {1 s, 2 tz}, 4 time mode (0 depart, 1 arrive), 5 most routes, 8 -1 earlier / +1 later,
    * 10 options {1 id, 2 value}}. An end with coordinates is taken as it is; query text resolves
    * against PLACES: one match is the place, several are offered as alternates (kind 2), none is
    * kind 3. The route runs along the latitude, then along the longitude; distances and times
    * come from the coordinates. Transit gives trips every 10 minutes: walk, ride, walk; the ride
    * points (17) at the line's works notice (16) and names its agency (15, 12).
    */
   private byte[] directions(DataInputStream in) throws IOException {
      byte[] message = new byte[in.readInt()];
      in.readFully(message);
      ProtoMessage request = new ProtoMessage(ProtoTypes.overlayDescriptor);
      request.parse(message);
      int mode = request.getCount(1) > 0 ? request.getInt(1, 0) : 0;
      int most = request.has(5) ? request.getInt(5) : 3;
      ProtoMessage reply = new ProtoMessage(ProtoTypes.shapeDescriptor);
      reply.addInt(2, mode);
      reply.setInt(13, 1);
      int kind = 0;
      int[][] ends = new int[2][];
      String[] names = new String[2];
      String[] queries = new String[2];
      for (int e = 0; e < 2; ++e) {
         ProtoMessage feedback = reply.createMessage(5);
         ProtoMessage place = e < request.getCount(2) ? request.getMessage(2, e) : null;
         Vector found = new Vector();
         String query = place != null && place.has(1) ? place.getString(1).trim() : "";
         queries[e] = query;
         ProtoMessage geometry = place != null ? place.getMessage(2) : null;
         // Geometry type 1 keeps the point in field 2, type 5 in field 14 (as the client writes).
         ProtoMessage point = geometry == null ? null : geometry.getInt(1) == 1 ? geometry.getMessage(2)
               : geometry.getInt(1) == 5 ? geometry.getMessage(14) : null;
         if (point != null) {
            found.addElement(new Object[]{query, new Integer(point.getInt(1)), new Integer(point.getInt(2))});
         } else {
            for (int i = 0; i < PLACES.length && query.length() > 0; ++i) {
               String name = (String)PLACES[i][0];
               if (name.equalsIgnoreCase(query)) {
                  found.removeAllElements();
                  found.addElement(PLACES[i]);
                  break;
               }
               if (name.toLowerCase().indexOf(query.toLowerCase()) >= 0) {
                  found.addElement(PLACES[i]);
               }
            }
         }
         // One place is kind 0, alternates only are kind 2, nothing found is kind 3 (no place).
         feedback.setInt(6, found.size() == 1 ? 0 : found.size() > 1 ? 2 : 3);
         for (int i = 0; i < found.size(); ++i) {
            Object[] hit = (Object[])found.elementAt(i);
            int lat = ((Integer)hit[1]).intValue();
            int lng = ((Integer)hit[2]).intValue();
            ProtoMessage vector = feedback.createMessage(7);
            vector.setString(1, (String)hit[0]);
            ProtoMessage shape = vector.createMessage(2);
            shape.setInt(1, 5);
            ProtoMessage coordinates = shape.createMessage(14);
            coordinates.setInt(1, lat);
            coordinates.setInt(2, lng);
            shape.setMessage(14, coordinates);
            vector.setMessage(2, shape);
            vector.setString(3, degrees(lat) + ", " + degrees(lng));
            feedback.addMessage(7, vector);
            ends[e] = new int[]{lat, lng};
            names[e] = ((String)hit[0]).length() > 0 ? (String)hit[0] : degrees(lat) + ", " + degrees(lng);
         }
         if (found.isEmpty()) {
            // A place not found still has its vector (the client reads the first one): the query.
            ProtoMessage vector = feedback.createMessage(7);
            vector.setString(1, query);
            feedback.addMessage(7, vector);
         }
         if (found.size() != 1) {
            ends[e] = null;
            names[e] = query;
            kind = found.isEmpty() ? 3 : Math.max(kind, 2);
         }
         reply.addMessage(5, feedback);
      }

      // Options the reply offers for the mode, with the values asked for (0 by default).
      int[] optionIds = mode == 0 ? new int[]{1, 2} : mode == 1 ? new int[]{3} : new int[0];
      int[] optionValues = new int[optionIds.length];
      for (int i = 0; i < optionIds.length; ++i) {
         for (int j = 0; j < request.getCount(10); ++j) {
            if (request.getMessage(10, j).getInt(1) == optionIds[i]) {
               optionValues[i] = request.getMessage(10, j).getInt(2);
               this.options.addElement(optionIds[i] + "=" + optionValues[i]);
               log("  option " + optionIds[i] + " asked for: " + optionValues[i]);
            }
         }
         ProtoMessage option = reply.createMessage(14);
         option.setInt(1, optionIds[i]);
         option.setInt(2, optionValues[i]);
         reply.addMessage(14, option);
      }

      int trips = 0;
      long now = System.currentTimeMillis() / 1000L;
      if (kind == 0) {
         // Path: start, the corner at the end's latitude, end; pieces of at most 0.01 degrees.
         int[] a = ends[0];
         int[] b = ends[1];
         Vector path = new Vector();
         path.addElement(a);
         pieces(path, a, new int[]{b[0], a[1]});
         int corner = path.size() - 1;
         pieces(path, new int[]{b[0], a[1]}, b);
         double latMetres = 0.1112;
         double lngMetres = 0.1112 * Math.cos(Math.toRadians(a[0] / 1e6));
         int north = (int)Math.round(Math.abs(b[0] - a[0]) * latMetres);
         int east = (int)Math.round(Math.abs(b[1] - a[1]) * lngMetres);
         String[] headings = {b[0] >= a[0] ? "north" : "south", b[1] >= a[1] ? "east" : "west"};
         boolean right = (b[0] >= a[0]) == (b[1] >= a[1]);
         if (mode != 1) {
            // Driving at 40 km/h (30 avoiding highways), walking at 5 km/h.
            double speed = mode == 2 ? 5 / 3.6 : (optionValues.length > 0 && optionValues[0] != 0 ? 30 : 40) / 3.6;
            ProtoMessage trip = reply.createMessage(8).createMessage(9);
            Vector steps = new Vector();
            if (north > 0 || east == 0) {
               steps.addElement(step(trip, 0, "Head " + headings[0], north, (int)(north / speed), 0, null));
            }
            if (east > 0) {
               steps.addElement(step(trip, 0, (north > 0 ? "Turn " + (right ? "right" : "left") + " and head " : "Head ")
                     + headings[1], east, (int)(east / speed), corner, null));
            }
            // A step's label is the panorama nearest its point (the street-level view along the route).
            for (int i = 0; i < steps.size(); ++i) {
               ProtoMessage step = (ProtoMessage)steps.elementAt(i);
               int[] p = (int[])path.elementAt(step.getInt(5));
               int[] cell = nearestPanorama(p[0], p[1]);
               if (cell != null) {
                  step.setString(16, "pano:" + cell[0] + ":" + cell[1]);
               }
            }
            route(trip, path, steps, north + east, (int)((north + east) / speed), "via " + names[1]);
            ProtoMessage group = reply.createMessage(8);
            group.addMessage(9, trip);
            reply.addMessage(8, group);
            trips = 1;
         } else {
            long asked = request.has(3) ? request.getMessage(3).getLong(1) : now;
            int direction = request.has(8) ? request.getInt(8) : 0;
            tripTimes.addElement((request.has(3) ? String.valueOf(asked) : "now") + "|" + request.getInt(4) + "|" + direction);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
            log("  trips asked for " + (request.has(3) ? format.format(new Date(asked * 1000L)) : "now")
                  + ", time mode " + request.getInt(4) + (direction != 0 ? ", " + (direction < 0 ? "earlier" : "later") : ""));
            long base = asked + direction * 1800L;
            if (direction < 0 && base < now - 3600L) {
               // Nothing earlier than an hour ago: the client keeps the trips it has.
               kind = 6;
               reply.setString(11, "No earlier trips.");
            } else {
               // Whole five minutes: a trip arrives by the time asked, or leaves from it on.
               base = request.getInt(4) == 1 ? base / 300L * 300L : (base + 299L) / 300L * 300L;
               int walkIn = Math.min(north + east, 250);
               int walkOut = Math.min(north + east - walkIn, 250);
               int ride = north + east - walkIn - walkOut;
               int total = walkIn * 10 / 14 + 180 + ride * 10 / 83 + walkOut * 10 / 14;
               boolean arrive = request.getInt(4) == 1;
               String line = "Line " + (100 + Math.abs(a[0] + b[1]) % 200);
               ProtoMessage icons = reply.createMessage(10);
               icons.setInt(17, 1);
               ProtoMessage icon = icons.createMessage(1);
               icon.setLong(2, 7001L);
               icon.setBytes(3, stepIcon(false));
               icons.addMessage(1, icon);
               ProtoMessage walker = icons.createMessage(1);
               walker.setLong(2, 7000L);
               walker.setBytes(3, stepIcon(true));
               icons.addMessage(1, walker);
               reply.setMessage(10, icons);
               ProtoMessage warning = reply.createMessage(16);
               warning.setString(1, line + ": works on the line");
               warning.setString(2, "Trips may be a few minutes late.");
               warning.setString(3, address + "/mmap/notice.html");
               reply.addMessage(16, warning);
               // The line's agency {1 name, 2 phone, 3 web address}; the ride step names it (15).
               ProtoMessage agency = reply.createMessage(12);
               agency.setString(1, "City Transit, operator of " + line);
               agency.setString(2, "+49 30 " + (4000000 + Math.abs(a[0] + b[1]) % 1000000));
               agency.setString(3, address + "/mmap/agency.html");
               reply.addMessage(12, agency);
               // The time the trips shown are for: the next earlier or later request moves on from it.
               ProtoMessage time = reply.createMessage(3);
               time.setLong(1, base);
               time.setInt(2, 0);
               reply.setMessage(3, time);
               reply.setInt(4, request.getInt(4));
               for (trips = 0; trips < Math.min(most, 3); ++trips) {
                  long leave = arrive ? base - total - trips * 600L : base + trips * 600L;
                  ProtoMessage trip = reply.createMessage(8).createMessage(9);
                  Vector steps = new Vector();
                  int stop = Math.min(1, path.size() - 1);
                  int last = Math.max(stop, path.size() - 2);
                  // Walks have the walker's icon and no timetable. The ride is boarded at stop 0 (field 6,
                  // the place a step is at), passes its stops (type 2) and leaves the line at the stop
                  // the walk after it starts at.
                  ProtoMessage walking = step(trip, 0, "Walk to the stop", walkIn, walkIn * 10 / 14, 0, "Walk");
                  walking.setLong(12, 7000L);
                  steps.addElement(walking);
                  long t = leave + walkIn * 10 / 14 + 180;
                  ProtoMessage riding = timed(step(trip, 0, "Take " + line + " towards " + names[1], ride, ride * 10 / 83, stop, line), t, t + ride * 10 / 83);
                  riding.setLong(12, 7001L);
                  riding.setString(6, "Stop 0");
                  riding.addInt(17, 0);
                  riding.setInt(15, 0);
                  steps.addElement(riding);
                  int s = 1;
                  for (; s <= 2 && stop + s < last; ++s) {
                     ProtoMessage passed = timed(step(trip, 2, "Stop " + s, 0, 0, stop + s, null), t + s * 60, t + s * 60);
                     passed.setLong(12, 7001L);
                     steps.addElement(passed);
                  }
                  walking = step(trip, 0, "Walk to " + names[1], walkOut, walkOut * 10 / 14, last, "Walk");
                  walking.setLong(12, 7000L);
                  walking.setString(6, "Stop " + s);
                  steps.addElement(walking);
                  route(trip, path, steps, north + east, total, line);
                  trip.setMessage(4, seconds(trip.createMessage(4), leave));
                  trip.setMessage(5, seconds(trip.createMessage(5), leave + total));
                  ProtoMessage group = reply.createMessage(8);
                  group.addMessage(9, trip);
                  reply.addMessage(8, group);
               }
            }
         }
      }
      reply.setInt(1, kind);
      this.routes.addElement(queries[0] + "|" + queries[1]);
      log("  directions mode " + mode + ": " + names[0] + " -> " + names[1] + " kind " + kind + ", " + trips + " route(s)");
      return lengthPrefixed(reply.toByteArray());
   }

   /** Adds the points after from up to to, at most 10000 micro-degrees apart. */
   private static void pieces(Vector path, int[] from, int[] to) {
      int count = Math.max(1, Math.max(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1])) / 10000 + 1);
      for (int i = 1; i <= count; ++i) {
         path.addElement(new int[]{from[0] + (to[0] - from[0]) * i / count, from[1] + (to[1] - from[1]) * i / count});
      }
   }

   /** A step {1 type, 2 text, 3 m, 4 s, 5 point, 7 and 11 as text, 16 label}. */
   private static ProtoMessage step(ProtoMessage trip, int type, String text, int metres, int secs, int point, String label) {
      ProtoMessage step = trip.createMessage(10);
      step.setInt(1, type);
      step.setString(2, text);
      step.setInt(3, metres);
      step.setInt(4, secs);
      step.setInt(5, point);
      step.setString(7, metres >= 1000 ? metres / 1000 + "." + metres % 1000 / 100 + " km" : metres + " m");
      step.setString(11, Math.max(1, (secs + 30) / 60) + " min");
      if (label != null) {
         step.setString(16, label);
      }
      return step;
   }

   private static ProtoMessage timed(ProtoMessage step, long start, long end) {
      step.setMessage(8, seconds(step.createMessage(8), start));
      step.setMessage(9, seconds(step.createMessage(9), end));
      return step;
   }

   private static ProtoMessage seconds(ProtoMessage time, long value) {
      time.setLong(1, value);
      time.setInt(2, 0);
      return time;
   }

   /** Totals (1 m, 2 s), caption, the path as one OFFSET_POLYLINE of int16 deltas, and the steps. */
   private static void route(ProtoMessage trip, Vector path, Vector steps, int metres, int secs, String caption) throws IOException {
      trip.setInt(1, metres);
      trip.setInt(2, secs);
      trip.setString(6, caption);
      ProtoMessage segment = trip.createMessage(7);
      int[] first = (int[])path.elementAt(0);
      ProtoMessage start = segment.createMessage(8);
      start.setInt(1, 5);
      ProtoMessage coordinates = start.createMessage(14);
      coordinates.setInt(1, first[0]);
      coordinates.setInt(2, first[1]);
      start.setMessage(14, coordinates);
      segment.setMessage(8, start);
      ByteArrayOutputStream deltas = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(deltas);
      for (int i = 1; i < path.size(); ++i) {
         int[] p = (int[])path.elementAt(i);
         int[] q = (int[])path.elementAt(i - 1);
         out.writeShort(p[0] - q[0]);
         out.writeShort(p[1] - q[1]);
      }
      segment.setBytes(9, deltas.toByteArray());
      trip.addMessage(7, segment);
      for (int i = 0; i < steps.size(); ++i) {
         trip.addMessage(10, (ProtoMessage)steps.elementAt(i));
      }
   }

   /** A 16-pixel badge for the transit steps: the line's bus, or a walker in grey. */
   private static byte[] stepIcon(boolean walk) throws IOException {
      BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(walk ? 0x707070 : 0x1E6FD9));
      g.fillRoundRect(0, 0, 16, 16, 5, 5);
      g.setColor(Color.WHITE);
      if (walk) {
         g.fillOval(7, 1, 3, 3);
         g.drawLine(8, 5, 7, 9);
         g.drawLine(8, 6, 5, 8);
         g.drawLine(8, 6, 11, 8);
         g.drawLine(7, 9, 5, 14);
         g.drawLine(7, 9, 10, 14);
      } else {
         g.fillRect(4, 4, 8, 6);
         g.fillOval(4, 11, 3, 3);
         g.fillOval(9, 11, 3, 3);
      }
      g.dispose();
      return png(image);
   }

   /**
    * An empty message; the reply is int32 len + allowableListDescriptor {1: option {1 id, 2 label,
    * 3 kind (0 check box, 1 choice), 4 ALLOWABLE_VALUES {6 label}*, 7 default}}.
    */
   private byte[] routeOptions(DataInputStream in) throws IOException {
      in.skipBytes(in.readInt());
      Object[][] options = {
         {new Integer(1), "Avoid highways", new Integer(0), new String[]{"No", "Yes"}},
         {new Integer(2), "Avoid tolls", new Integer(0), new String[]{"No", "Yes"}},
         {new Integer(3), "Prefer", new Integer(1), new String[]{"Best route", "Fewer transfers", "Less walking"}},
      };
      ProtoMessage list = new ProtoMessage(ProtoTypes.allowableListDescriptor);
      for (int i = 0; i < options.length; ++i) {
         ProtoMessage option = list.createMessage(1);
         option.setInt(1, ((Integer)options[i][0]).intValue());
         option.setString(2, (String)options[i][1]);
         option.setInt(3, ((Integer)options[i][2]).intValue());
         String[] values = (String[])options[i][3];
         for (int j = 0; j < values.length; ++j) {
            ProtoMessage value = option.createMessage(4);
            value.setString(6, values[j]);
            option.addMessage(4, value);
         }
         option.setInt(7, 0);
         list.addMessage(1, option);
      }
      log("  route options: " + options.length);
      return lengthPrefixed(list.toByteArray());
   }

   // ---------------------------------------------------------------- search

   /**
    * int32 len + propertiesDescriptor {1 mode, 2 query, 3 viewport {1 {1 lat, 2 lng}, 2 w, 3 h,
    * 4 zoom}, 4 first result, 5 page size, 11 place searched near, 16 flags (3 KML link)}; the reply
    * is int32 len + requestRouteDescriptor (see PlaceQuery) with results (see ProtoReader). The
    * places lie around the requested centre within the requested span, are named from the query
    * and the nearest landmark of PLACES, and each has an address, phone, web link, ratings and
    * reviews; a page holds the results from the offset sent. A query with a digit, or mode 0, is an
    * address: one place at the centre. A KML link gives the placemarks of a small map derived from
    * its file name (mode 4). A featured entry heads the first page of other searches.
    */
   private byte[] search(DataInputStream in) throws IOException {
      byte[] message = new byte[in.readInt()];
      in.readFully(message);
      ProtoMessage request = new ProtoMessage(ProtoTypes.propertiesDescriptor);
      request.parse(message);
      String query = request.has(2) ? request.getString(2).trim() : "";
      int mode = request.getInt(1);
      int first = Math.max(0, request.getInt(4));
      int size = request.has(5) ? Math.max(1, request.getInt(5)) : 10;
      boolean kml = request.getInt(16) == 3 || query.startsWith("http") || query.indexOf(".km") != -1;
      this.searches.addElement(query + "|" + request.getInt(1) + "|" + first + "|" + request.getInt(16));
      ProtoMessage viewport = request.getMessage(3);
      ProtoMessage centre = viewport != null ? viewport.getMessage(1) : null;
      int lat = centre != null ? centre.getInt(1) : 52520008;
      int lng = centre != null ? centre.getInt(2) : 13404954;
      int zoom = viewport != null && viewport.has(4) ? viewport.getInt(4) : 14;
      int width = viewport != null ? viewport.getInt(2) : 176;
      int height = viewport != null ? viewport.getInt(3) : 208;
      // Micro-degrees per pixel at this zoom: the world is 256 * 2^(zoom - 1) pixels wide.
      double perPixel = 360000000.0 / (256.0 * Math.pow(2, Math.max(zoom, 1) - 1));
      int spanLat = (int)(perPixel * height / 2 * 0.8);
      int spanLng = (int)(perPixel * width / 2 * 0.8);
      boolean address = !kml && (mode == 0 || query.matches(".*\\d.*"));
      String name = query;
      if (kml) {
         name = query.substring(query.lastIndexOf('/') + 1);
         name = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
         name = name.length() > 0 ? name : "Shared map";
         mode = 4;
      }
      int total = query.length() == 0 ? 0 : address ? 1 : kml ? 5 : 25;
      ProtoMessage reply = new ProtoMessage(ProtoTypes.requestRouteDescriptor);
      reply.setInt(1, total > 0 ? 0 : 1);
      reply.setInt(12, mode);
      reply.setInt(11, total);
      ProtoMessage view = reply.createMessage(7);
      ProtoMessage point = view.createMessage(1);
      point.setInt(1, lat);
      point.setInt(2, lng);
      view.setMessage(1, point);
      view.setInt(2, width);
      view.setInt(3, height);
      view.setInt(4, zoom);
      reply.setMessage(7, view);
      if (kml) {
         reply.setString(4, name);
         reply.setString(2, "Map: " + name);
      }
      if (first == 0 && !address && !kml && total > 1) {
         ProtoMessage featured = reply.createMessage(8);
         featured.setInt(1, 2);
         featured.setString(2, Character.toUpperCase(query.charAt(0)) + query.substring(1) + " Deluxe");
         ProtoMessage geometry = featured.createMessage(3);
         geometry.setInt(1, 5);
         ProtoMessage coordinates = geometry.createMessage(14);
         coordinates.setInt(1, lat + spanLat / 3);
         coordinates.setInt(2, lng - spanLng / 3);
         geometry.setMessage(14, coordinates);
         featured.setMessage(3, geometry);
         featured.addString(4, "Marktplatz 1");
         featured.setString(6, "+49 30 1234567");
         featured.setString(24, "Open:");
         featured.setString(25, "today until 22:00");
         ProtoMessage ad = featured.createMessage(70);
         ad.setString(71, "http://www.deluxe.example/");
         ad.setString(72, "The best " + query + " in town");
         ad.setString(73, "Order online");
         ad.setString(115, "deluxe.example");
         featured.setMessage(70, ad);
         reply.addMessage(8, featured);
      }
      String[] streets = {"Hauptstrasse", "Gartenweg", "Lindenallee", "Marktplatz", "Bahnhofstrasse", "Am Ufer"};
      String[] words = {"Corner", "House", "Place", "Garden", "Point", "Club", "Studio", "Works"};
      // A KML's placemarks carry their own names (the first three are the features a layer lists).
      String[] placemarks = {"Entrance", "Parking", "Terrace", "Playground", "Bus stop"};
      int count = 0;
      for (int i = first; i < Math.min(total, first + size); ++i) {
         int plat = lat;
         int plng = lng;
         if (!address) {
            // Spread the places on a spiral over the span: the golden angle keeps them apart.
            double angle = i * 2.39996;
            double reach = Math.sqrt((i + 1.0) / (total + 1.0));
            plat = lat + (int)(spanLat * reach * Math.sin(angle));
            plng = lng + (int)(spanLng * reach * Math.cos(angle));
         }
         String landmark = null;
         long nearest = Long.MAX_VALUE;
         for (int j = 0; j < PLACES.length; ++j) {
            long dLat = ((Integer)PLACES[j][1]).intValue() - plat;
            long dLng = ((Integer)PLACES[j][2]).intValue() - plng;
            if (dLat * dLat + dLng * dLng < nearest && Math.abs(dLat) < 200000 && Math.abs(dLng) < 300000) {
               nearest = dLat * dLat + dLng * dLng;
               landmark = (String)PLACES[j][0];
            }
         }
         String title = address ? query : kml ? placemarks[i % placemarks.length]
               : Character.toUpperCase(query.charAt(0)) + query.substring(1) + " " + words[i % words.length]
               + (landmark != null ? " " + landmark : "");
         String slug = title.toLowerCase().replaceAll("[^a-z0-9]+", "-");
         ProtoMessage item = reply.createMessage(8);
         item.setInt(1, address ? 1 : 2);
         item.setString(2, title);
         ProtoMessage geometry = item.createMessage(3);
         geometry.setInt(1, 5);
         ProtoMessage coordinates = geometry.createMessage(14);
         coordinates.setInt(1, plat);
         coordinates.setInt(2, plng);
         geometry.setMessage(14, coordinates);
         item.setMessage(3, geometry);
         item.addString(4, address ? query : streets[i % streets.length] + " " + (3 + 7 * i));
         item.addString(4, landmark != null ? "near " + landmark : degrees(plat) + ", " + degrees(plng));
         if (!address && !kml) {
            item.setString(6, "+49 30 " + (2000000 + Math.abs(slug.hashCode() % 8000000)));
            item.setString(7, "http://www." + slug + ".example/");
            item.setString(10, streets[i % streets.length]);
            ProtoMessage details = item.createMessage(12);
            details.setString(13, "Opening hours");
            details.addString(14, "Mon-Fri");
            details.addString(15, "9:00-18:00");
            details.addString(14, "Sat");
            details.addString(15, "10:00-14:00");
            details.setString(16, "http://www." + slug + ".example/hours");
            item.addMessage(12, details);
            ProtoMessage ratings = item.createMessage(118);
            int[] stars = {i % 3, 1 + i % 2, 2 + i % 4, 4 + i % 5, 3 + (i * 7) % 6};
            int reviews = 0;
            int sum = 0;
            for (int j = 0; j < stars.length; ++j) {
               ratings.addInt(5, stars[j]);
               reviews += stars[j];
               sum += stars[j] * (j + 1);
            }
            ratings.setInt(1, sum * 10 / reviews);
            ratings.setInt(4, reviews);
            ratings.setString(6, "Good " + query + ", friendly people.");
            item.setMessage(118, ratings);
            item.setLong(119, 1000003L * (i + 1) + Math.abs(slug.hashCode()));
            if (i % 5 == 2) {
               // A place with a map layer of its own: the details offer to load it (kmlload:).
               ProtoMessage layer = item.createMessage(90);
               layer.addString(91, "Entrance");
               layer.addString(91, "Parking");
               layer.addString(91, "Terrace");
               layer.setString(92, "http://maps.example/" + slug + ".kml");
               layer.setString(93, title);
               item.setMessage(90, layer);
            }
         }
         if (kml) {
            item.setString(7, query);
            // The first placemark is a line's stop (26 its route name): its description tab shows XHTML as a page.
            if (i == 0) {
               item.setString(26, "Line 1");
            }
            item.setString(17, i == 0 ? "<?xml version=\"1.0\"?><div><b>Placemark 1</b> of the map <i>" + name
                  + "</i>.<br/><a href=\"http://www.example.com/map.html\">Map home</a></div>"
                  : "Placemark " + (i + 1) + " of the map " + name + ".");
            item.setString(29, "Shared map");
         }
         reply.addMessage(8, item);
         ++count;
      }
      if (!kml && total > 0) {
         reply.addString(10, query + " (business)");
         reply.addString(10, query + " (street)");
      }
      log("  search \"" + query + "\" mode " + mode + " from " + first + ": " + count + " of " + total);
      return lengthPrefixed(reply.toByteArray());
   }

   // ---------------------------------------------------------------- map tiles

   /**
    * u16 n, n x TileKey; the reply gives each key its PNG in request order.
    */
   private byte[] tiles(DataInputStream in) throws IOException {
      TileKey[] keys = NetworkSender.readTileKeys(in);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeShort(keys.length);
      for (int i = 0; i < keys.length; ++i) {
         this.tileKeys.addElement(keys[i]);
         NetworkSender.writeTile(out, keys[i], keys[i].isInvalid() ? null : tile(keys[i]));
      }
      log("  tiles: " + keys.length + (keys.length > 0 ? " first " + keys[0].type + "/" + keys[0] : ""));
      return buffer.toByteArray();
   }

   /**
    * A 128-pixel tile: map (streets on a light ground), satellite (dark, textured) or traffic
    * (transparent, coloured roads), each with its zoom, x and y and the position of its corner.
    */
   static byte[] tile(TileKey key) throws IOException {
      int z = key.zoom.level;
      int x = key.tileX;
      int y = key.tileY;
      boolean traffic = key.type == NetworkSender.TILE_TRAFFIC;
      boolean satellite = key.type == NetworkSender.TILE_SATELLITE;
      BufferedImage image = new BufferedImage(128, 128, traffic ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The seed varies the satellite texture and the traffic colours from tile to tile; the streets
      // lie at the same places in every tile, so neighbouring tiles join up.
      long seed = ((long)x * 73856093L) ^ ((long)y * 19349663L) ^ (z * 83492791L);
      if (satellite) {
         g.setColor(new Color(0x2f4a2a));
         g.fillRect(0, 0, 128, 128);
         java.util.Random random = new java.util.Random(seed);
         for (int i = 0; i < 60; ++i) {
            g.setColor(new Color(40 + random.nextInt(60), 60 + random.nextInt(60), 30 + random.nextInt(40)));
            g.fillRect(random.nextInt(128), random.nextInt(128), 4 + random.nextInt(20), 4 + random.nextInt(20));
         }
         g.setColor(new Color(0x9a9a8a));
         g.setStroke(new BasicStroke(2f));
         for (int i = 0; i < 128; i += 64) {
            g.drawLine(i, 0, i, 127);
            g.drawLine(0, i, 127, i);
         }
      } else if (!traffic) {
         g.setColor(new Color(0xf2efe9));
         g.fillRect(0, 0, 128, 128);
         g.setColor(new Color(0xc8d8b0));
         if ((x + y) % 3 == 0) {
            g.fillRect(70, 70, 40, 40);
         }
         g.setColor(new Color(0xa8c8f0));
         if ((x * 7 + y) % 5 == 0) {
            g.fillOval(8, 70, 50, 40);
         }
         g.setColor(Color.WHITE);
         g.setStroke(new BasicStroke(6f));
         g.drawLine(0, 32, 127, 32);
         g.drawLine(96, 0, 96, 127);
         g.setColor(new Color(0xf8d070));
         g.setStroke(new BasicStroke(8f));
         g.drawLine(0, 96, 127, 96);
         g.setColor(new Color(0xd0ccc4));
         g.setStroke(new BasicStroke(1f));
         g.drawRect(0, 0, 127, 127);
      } else {
         Color[] levels = {new Color(0x30c030), new Color(0xf0c020), new Color(0xe03020)};
         g.setStroke(new BasicStroke(4f));
         g.setColor(levels[(int)((seed & 0x7fffffff) % 3)]);
         g.drawLine(0, 96, 127, 96);
         g.setColor(levels[(int)(((seed >> 8) & 0x7fffffff) % 3)]);
         g.drawLine(96, 0, 96, 127);
      }
      ItemList corner = ItemList.fromProjected(y * 128, x * 128, z);
      g.setFont(new Font("SansSerif", Font.BOLD, 11));
      g.setColor(satellite ? Color.WHITE : traffic ? new Color(0xe03020) : new Color(0x404040));
      String kind = satellite ? "sat" : traffic ? "traffic" : "map";
      g.drawString(kind + " z" + z, 4, traffic ? 112 : 14);
      g.drawString("x" + x + " y" + y, 4, traffic ? 125 : 27);
      if (!traffic) {
         g.setFont(new Font("SansSerif", Font.PLAIN, 9));
         g.drawString(degrees(corner.latitude) + "," + degrees(corner.longitude), 4, 60);
      }
      g.dispose();
      return png(image);
   }

   private static String degrees(int micro) {
      return String.valueOf(Math.round(micro / 10000.0) / 100.0);
   }

   // ---------------------------------------------------------------- 40 street-level panoramas

   /**
    * int32 len + metadataDescriptor {1 panorama id | 2 "lat,lng" text, 17 data wanted, 33 tiles
    * {36 zoom, 37 ranges {39 first, 40 end (exclusive)} of tile indexes row * columns + column}}.
    * Panoramas stand on a grid of 0.0005 degrees (PANO_GRID micro-degrees) where panoramaCovered;
    * each links to its covered neighbours north, east, south and west. A panorama is 2048 x 512
    * pixels at full size (3 zoom levels, 256-pixel tiles); its image centre faces the yaw it is
    * given, and every tile is drawn showing the headings it covers. The reply is int32 len +
    * tilesDescriptor {2 id, 3 data (when 17), 17 tiles (when 33)}; no panorama gives an empty
    * message (no id: not valid).
    */
   private byte[] panorama(DataInputStream in) throws IOException {
      byte[] message = new byte[in.readInt()];
      in.readFully(message);
      ProtoMessage request = new ProtoMessage(ProtoTypes.metadataDescriptor);
      request.parse(message);
      int[] cell = null;
      if (request.has(1)) {
         String[] parts = request.getString(1).split(":");
         if (parts.length == 3 && "pano".equals(parts[0])) {
            cell = new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
         }
      } else if (request.has(2)) {
         ItemList point = ItemList.parse(request.getString(2));
         if (point != null) {
            cell = nearestPanorama(point.latitude, point.longitude);
         }
      }
      ProtoMessage reply = new ProtoMessage(ProtoTypes.tilesDescriptor);
      if (cell == null || !panoramaCovered(cell[0], cell[1])) {
         log("  panorama " + (request.has(1) ? request.getString(1) : request.getString(2)) + ": none");
         return lengthPrefixed(reply.toByteArray());
      }
      String id = "pano:" + cell[0] + ":" + cell[1];
      int lat = cell[0] * PANO_GRID;
      int lng = cell[1] * PANO_GRID;
      // the image centre of each panorama faces another quarter, so headings must be worked out
      int yaw = (((cell[0] + cell[1]) % 4 + 4) % 4) * 90;
      reply.setString(2, id);
      if (request.has(17)) {
         ProtoMessage data = reply.createMessage(3);
         ProtoMessage properties = data.createMessage(1);
         properties.setInt(4, 2048);
         properties.setInt(5, 512);
         properties.setInt(6, 256);
         properties.setInt(7, 256);
         properties.setString(8, id);
         properties.setInt(9, 3);
         ProtoMessage position = new ProtoMessage(ProtoTypes.baseDescriptor);
         position.setInt(1, lat);
         position.setInt(2, lng);
         properties.setMessage(10, position);
         String[] address = addressOf(lat, lng);
         properties.setString(11, address[0]);
         properties.setString(12, address[1]);
         properties.setString(13, "Imagery: stand-in server");
         properties.setInt(14, 0);
         properties.setInt(15, 0);
         data.setMessage(1, properties);
         ProtoMessage projection = data.createMessage(33);
         projection.setInt(34, yaw * 1000000);
         data.setMessage(33, projection);
         ProtoMessage annotations = data.createMessage(49);
         int[][] steps = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
         for (int k = 0; k < 4; ++k) {
            int ni = cell[0] + steps[k][0];
            int nj = cell[1] + steps[k][1];
            if (panoramaCovered(ni, nj)) {
               ProtoMessage link = annotations.createMessage(52);
               link.setInt(53, k * 90000000);
               link.setString(54, "pano:" + ni + ":" + nj);
               link.setString(56, addressOf(ni * PANO_GRID, nj * PANO_GRID)[0]);
               annotations.addMessage(52, link);
            }
         }
         data.setMessage(49, annotations);
         reply.setMessage(3, data);
      }
      int count = 0;
      if (request.has(33)) {
         ProtoMessage wanted = request.getMessage(33);
         int zoom = Math.max(0, Math.min(2, wanted.getInt(36)));
         int width = 2048 >> (2 - zoom);
         int height = 512 >> (2 - zoom);
         int columns = (width + 255) / 256;
         int rows = (height + 255) / 256;
         ProtoMessage tiles = reply.createMessage(17);
         tiles.setInt(19, zoom);
         tiles.setInt(20, columns);
         tiles.setInt(21, rows);
         for (int r = 0; r < wanted.getCount(37); ++r) {
            ProtoMessage range = wanted.getMessage(37, r);
            for (int index = Math.max(0, range.getInt(39)); index < Math.min(columns * rows, range.getInt(40)); ++index) {
               int column = index % columns;
               int row = index / columns;
               int tileWidth = Math.min(256, width - column * 256);
               int tileHeight = Math.min(256, height - row * 256);
               BufferedImage image = new BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_RGB);
               Graphics2D g = image.createGraphics();
               g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
               int horizon = height / 2 - row * 256;
               g.setColor(new Color(0x9cc4e8));
               g.fillRect(0, 0, tileWidth, tileHeight);
               g.setColor(new Color(0x7a7468));
               g.fillRect(0, Math.max(0, horizon), tileWidth, tileHeight);
               java.util.Random random = new java.util.Random(id.hashCode() * 31L + column * 7L + zoom);
               g.setColor(new Color(0xb0a090));
               for (int b = 0; b < tileWidth; b += 16 + random.nextInt(24)) {
                  int tall = (8 + random.nextInt(40)) * height / 512;
                  g.fillRect(b, horizon - tall, 10 + random.nextInt(20), tall);
               }
               // a line and the heading every 22.5 degrees; the heading at the tile centre below
               g.setFont(new Font("SansSerif", Font.BOLD, Math.max(9, 14 * height / 512)));
               String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
               for (int x = 0; x < tileWidth; ++x) {
                  double heading = yaw + ((column * 256 + x) * 360.0 / width) - 180.0;
                  double previous = yaw + ((column * 256 + x - 1) * 360.0 / width) - 180.0;
                  if (Math.floor(heading / 22.5) != Math.floor(previous / 22.5)) {
                     int degrees = (int)Math.round(Math.floor(heading / 22.5) * 22.5 + 720) % 360;
                     g.setColor(degrees % 90 == 0 ? new Color(0xd02020) : Color.WHITE);
                     g.drawLine(x, 0, x, Math.max(0, horizon));
                     String label = degrees % 45 == 0 ? names[degrees / 45] : degrees + "\u00b0";
                     g.drawString(label, x + 3, Math.max(14, horizon - 60 * height / 512));
                  }
               }
               int centre = (int)Math.round(yaw + ((column * 256 + tileWidth / 2.0) * 360.0 / width) - 180.0 + 720) % 360;
               g.setColor(Color.WHITE);
               g.setFont(new Font("SansSerif", Font.PLAIN, Math.max(8, 11 * height / 512)));
               g.drawString(centre + "\u00b0  z" + zoom + " " + column + "/" + row, 4, Math.min(tileHeight - 4, Math.max(12, horizon + 16)));
               g.dispose();
               ProtoMessage tile = tiles.createMessage(22);
               tile.setInt(23, column);
               tile.setInt(24, row);
               tile.setBytes(25, png(image));
               tiles.addMessage(22, tile);
               ++count;
            }
         }
         reply.setMessage(17, tiles);
      }
      log("  panorama " + id + (request.has(17) ? " data" : "") + (count > 0 ? " tiles " + count : ""));
      return lengthPrefixed(reply.toByteArray());
   }

   /** Grid of the stand-in's panoramas, in micro-degrees. */
   private static final int PANO_GRID = 500;

   /** The covered grid point nearest to the point (micro-degrees) among its 3 x 3 neighbours, or null. */
   private static int[] nearestPanorama(int latitude, int longitude) {
      int i = Math.round(latitude / (float)PANO_GRID);
      int j = Math.round(longitude / (float)PANO_GRID);
      int[] cell = null;
      long best = Long.MAX_VALUE;
      for (int di = -1; di <= 1; ++di) {
         for (int dj = -1; dj <= 1; ++dj) {
            long dLat = (long)(i + di) * PANO_GRID - latitude;
            long dLng = (long)(j + dj) * PANO_GRID - longitude;
            if (panoramaCovered(i + di, j + dj) && dLat * dLat + dLng * dLng < best) {
               best = dLat * dLat + dLng * dLng;
               cell = new int[]{i + di, j + dj};
            }
         }
      }
      return cell;
   }

   /** About one grid point in six has no panorama. */
   private static boolean panoramaCovered(int i, int j) {
      return ((i * 31 + j * 17) % 6 + 6) % 6 != 0 && Math.abs(i) < 160000;
   }

   /**
    * A made-up address for a point: streets run east-west every 0.001 degrees of latitude,
    * avenues north-south every 0.001 degrees of longitude; the nearer one names the point, the
    * distance along it gives the number. The second line names the nearest of PLACES or the
    * coordinates.
    */
   private static String[] addressOf(int lat, int lng) {
      String[] names = {"Linden", "Oak", "Maple", "Birch", "Chestnut", "Elm", "Willow", "Cedar", "Ash", "Poplar"};
      int street = Math.round(lat / 1000f);
      int avenue = Math.round(lng / 1000f);
      String first;
      if (Math.abs(street * 1000 - lat) <= Math.abs(avenue * 1000 - lng)) {
         first = (1 + Math.abs(lng % 1000) / 10) + " " + names[Math.abs(street) % names.length] + " Street";
      } else {
         first = (1 + Math.abs(lat % 1000) / 10) + " " + names[Math.abs(avenue) % names.length] + " Avenue";
      }
      String second = degrees(lat) + ", " + degrees(lng);
      long best = 3000L * 3000L;
      for (int i = 0; i < PLACES.length; ++i) {
         long dLat = ((Integer)PLACES[i][1]).intValue() - lat;
         long dLng = ((Integer)PLACES[i][2]).intValue() - lng;
         if (dLat * dLat + dLng * dLng < best) {
            best = dLat * dLat + dLng * dLng;
            second = "near " + PLACES[i][0];
         }
      }
      return new String[]{first, second};
   }

   // ---------------------------------------------------------------- 45 panoramas visited

   /**
    * int32 len + panoramaDescriptor {1 PANORAMA_VISITED* {2 id, 3 point}}: logged and accepted
    * with an empty message.
    */
   private byte[] panoramasVisited(DataInputStream in) throws IOException {
      byte[] message = new byte[in.readInt()];
      in.readFully(message);
      ProtoMessage request = new ProtoMessage(ProtoTypes.panoramaDescriptor);
      request.parse(message);
      for (int i = 0; i < request.getCount(1); ++i) {
         ProtoMessage visited = request.getMessage(1, i);
         ProtoMessage point = visited.getMessage(3);
         log("  panorama visited " + visited.getString(2)
               + (point != null ? " at " + degrees(point.getInt(1)) + "," + degrees(point.getInt(2)) : ""));
      }
      return lengthPrefixed(new byte[0]);
   }

   // ---------------------------------------------------------------- 50 what is at a point

   /**
    * int32 len + photoListDescriptor {1 geometry of the point, 3 view {1 centre, 2 width,
    * 3 height, 4 size}}; the reply is int32 len + cameraDescriptor {1 status 0, 2 entries {1 {1
    * type}, 2 strings}}: first (type 1) the two lines of the address (addressOf) of the point,
    * then (type 2) the id and street of the nearest panorama when there is one; status 1 for no
    * point.
    */
   private byte[] pointInfo(DataInputStream in) throws IOException {
      byte[] message = new byte[in.readInt()];
      in.readFully(message);
      ProtoMessage request = new ProtoMessage(ProtoTypes.photoListDescriptor);
      request.parse(message);
      ProtoMessage geometry = request.getMessage(1);
      ProtoMessage coordinates = null;
      if (geometry != null) {
         int layout = geometry.getInt(1);
         coordinates = layout == 5 ? geometry.getMessage(14) : layout == 1 ? geometry.getMessage(2) : null;
      }
      ProtoMessage reply = new ProtoMessage(ProtoTypes.cameraDescriptor);
      if (coordinates == null) {
         reply.setInt(1, 1);
         log("  point info: no point");
         return lengthPrefixed(reply.toByteArray());
      }
      String[] address = addressOf(coordinates.getInt(1), coordinates.getInt(2));
      reply.setInt(1, 0);
      ProtoMessage entry = reply.createMessage(2);
      ProtoMessage kind = entry.createMessage(1);
      kind.setInt(1, 1);
      entry.setMessage(1, kind);
      entry.addString(2, address[0]);
      entry.addString(2, address[1]);
      reply.addMessage(2, entry);
      // then the panorama of the grid point nearest to it, if that one has one (type 2)
      int i = Math.round(coordinates.getInt(1) / (float)PANO_GRID);
      int j = Math.round(coordinates.getInt(2) / (float)PANO_GRID);
      if (panoramaCovered(i, j)) {
         ProtoMessage panorama = reply.createMessage(2);
         ProtoMessage panoramaKind = panorama.createMessage(1);
         panoramaKind.setInt(1, 2);
         panorama.setMessage(1, panoramaKind);
         panorama.addString(2, "pano:" + i + ":" + j);
         panorama.addString(2, addressOf(i * PANO_GRID, j * PANO_GRID)[0]);
         reply.addMessage(2, panorama);
      }
      log("  point info " + degrees(coordinates.getInt(1)) + "," + degrees(coordinates.getInt(2)) + " -> " + address[0] + ", " + address[1]);
      return lengthPrefixed(reply.toByteArray());
   }

   // ---------------------------------------------------------------- 41 location of a cell

   /**
    * int32 len + {1 1, 2 {1 header {3 platform key}, 2 options {3 kind}, 4 details {1 cell
    * {1 {1 LAC, 2 cell id, 3 MCC, 4 MNC}, 2 time}, 3 status}}}. The cell's position is computed
    * from its numbers: the location area (MCC, MNC, LAC) lies within a degree of the JAD's
    * DefaultLatLon (52.52, 13.40), the cell within 0.05 degrees of its area. The reply is int32
    * len + {1 0, 2 {1 {1 lat x 10, 2 lng x 10}, 3 platform key (the one sent, else a new one),
    * 4 accuracy 1000 m}}; a request without a cell gets {1 1} (not located).
    */
   private byte[] location(DataInputStream in, Hashtable header) throws IOException {
      byte[] message = new byte[in.readInt()];
      in.readFully(message);
      ProtoMessage request = new ProtoMessage(unnamed.ItemTypeRegistry.typeTable);
      request.parse(message);
      ProtoMessage envelope = request.getMessage(2);
      ProtoMessage details = envelope == null ? null : envelope.getMessage(4);
      ProtoMessage history = details == null ? null : details.getMessage(1);
      ProtoMessage cell = history == null ? null : history.getMessage(1);
      ProtoMessage reply = new ProtoMessage(null);
      if (cell == null) {
         reply.setInt(1, 1);
         log("  location: no cell");
         return lengthPrefixed(reply.toByteArray());
      }
      int lac = cell.getInt(1), cellId = cell.getInt(2), mcc = cell.getInt(3), mnc = cell.getInt(4);
      long area = Math.abs(((long) mcc * 1000 + mnc) * 65536 + lac);
      int lat = 52520008 + (int) (area % 201 - 100) * 10000 + (int) (Math.abs((long) cellId) % 101 - 50) * 1000;
      int lng = 13404954 + (int) (area / 201 % 201 - 100) * 10000 + (int) (Math.abs((long) cellId) / 101 % 101 - 50) * 1000;
      ProtoMessage sent = envelope.getMessage(1);
      String key = sent == null ? null : sent.getString(3);
      if (key == null || key.length() == 0) {
         key = "key-" + header.get("session");
      }
      this.located.addElement(new int[] {mcc, mnc, lac, cellId, lat, lng});
      ProtoMessage result = new ProtoMessage(null);
      ProtoMessage point = new ProtoMessage(null);
      point.setInt(1, lat * 10);
      point.setInt(2, lng * 10);
      result.setMessage(1, point);
      result.setString(3, key);
      result.setInt(4, 1000);
      reply.setInt(1, 0);
      reply.setMessage(2, result);
      log("  location: cell " + mcc + "/" + mnc + "/" + lac + "/" + cellId + " -> " + degrees(lat) + "," + degrees(lng) + " key " + key);
      return lengthPrefixed(reply.toByteArray());
   }

   // ---------------------------------------------------------------- 49 report form

   /**
    * int32 len + requestBodyDescriptor {1 {1 client, 2 ANSWER {3 token, 4 answer}}, 2 REQUEST_BODY
    * {3 panorama id, 4 point text, 5 problem value, 6 its label, 7 e-mail, 8 name, 9 angle}}.
    * Without 2 it asks for the form: status 1 with a verification image (Base64 of a PNG showing
    * four digits) and its token. A submitted form is checked: a bad e-mail gives status 2 detail 2,
    * a wrong answer status 3 with a new image, a good one status 2 detail 0. The reply is int32 len
    * + responseBodyDescriptor {2 {1 status, 2 {3 image, 4 token}}, 3 {4 detail}}. The answer of a
    * token is worked out from the token itself (captchaAnswer), so nothing is kept between posts.
    */
   private byte[] reportForm(DataInputStream in) throws IOException {
      byte[] message = new byte[in.readInt()];
      in.readFully(message);
      ProtoMessage request = new ProtoMessage(ProtoTypes.requestBodyDescriptor);
      request.parse(message);
      int status = 1;
      int detail = 0;
      if (request.has(2)) {
         ProtoMessage form = request.getMessage(2);
         ProtoMessage header = request.getMessage(1);
         ProtoMessage answer = header != null ? header.getMessage(2) : null;
         String token = answer != null ? answer.getString(3) : null;
         String given = answer != null ? answer.getString(4) : null;
         String email = form.getString(7);
         log("  report: problem " + form.getInt(5) + " (" + form.getString(6) + ") panorama " + form.getString(3)
               + " at " + form.getString(4) + " angle " + form.getInt(9) + " from " + form.getString(8) + " <" + email
               + "> answer " + given + " for " + token);
         if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            status = 2;
            detail = 2;
         } else if (token == null || given == null || !given.trim().equals(String.valueOf(captchaAnswer(token)))) {
            status = 3;
         } else {
            status = 2;
            detail = 0;
         }
         this.reports.addElement(status + "|" + detail);
      }
      ProtoMessage reply = new ProtoMessage(ProtoTypes.responseBodyDescriptor);
      ProtoMessage question = reply.createMessage(2);
      question.setInt(1, status);
      if (status == 1 || status == 3) {
         String token = Long.toHexString(new java.util.Random().nextLong() & 0xffffffffffffL);
         String digits = String.valueOf(captchaAnswer(token));
         this.reportAnswer = digits;
         BufferedImage image = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
         Graphics2D g = image.createGraphics();
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g.setColor(new Color(0xf4f0e0));
         g.fillRect(0, 0, 120, 40);
         java.util.Random random = new java.util.Random(token.hashCode());
         for (int i = 0; i < 12; ++i) {
            g.setColor(new Color(0x808080 + random.nextInt(0x404040)));
            g.drawLine(random.nextInt(120), random.nextInt(40), random.nextInt(120), random.nextInt(40));
         }
         g.setFont(new Font("Serif", Font.BOLD, 24));
         for (int i = 0; i < digits.length(); ++i) {
            g.setColor(new Color(random.nextInt(0x60), random.nextInt(0x60), 0x60 + random.nextInt(0x80)));
            g.drawString(digits.substring(i, i + 1), 14 + i * 24 + random.nextInt(6), 28 + random.nextInt(8));
         }
         g.dispose();
         ProtoMessage captcha = question.createMessage(2);
         captcha.setBytes(3, java.util.Base64.getEncoder().encode(png(image)));
         captcha.setString(4, token);
         question.setMessage(2, captcha);
         log("  report form: status " + status + ", new image, token " + token);
      } else {
         log("  report form: status " + status + " detail " + detail);
      }
      reply.setMessage(2, question);
      ProtoMessage trailer = reply.createMessage(3);
      trailer.setInt(4, detail);
      reply.setMessage(3, trailer);
      return lengthPrefixed(reply.toByteArray());
   }

   /** The four digits the verification image of token shows. */
   private static int captchaAnswer(String token) {
      return 1000 + (token.hashCode() & 0x7fffffff) % 9000;
   }

   // ---------------------------------------------------------------- helpers

   static {
      ImageIO.setUseCache(false); // png() writes in memory: no temporary file per image
   }

   private static byte[] png(BufferedImage image) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      ImageIO.write(image, "png", buffer);
      return buffer.toByteArray();
   }

   private static byte[] lengthPrefixed(byte[] message) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(message.length);
      out.write(message);
      return buffer.toByteArray();
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int n;
      while ((n = in.read(chunk)) != -1) {
         buffer.write(chunk, 0, n);
      }
      return buffer.toByteArray();
   }
}

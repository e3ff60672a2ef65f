/*
 * Serves several roles, each set up by a different constructor. As a location report it sends the
 * cell, wifi and fix of a Persistable2 source: update decides when to send, dispatch builds a
 * report and calls run, run hands a copy to NetworkSender, write encodes the request and read
 * applies the server's position to the source. As an animation it moves along a points track over
 * time (interpolatePosition), and the track can be turned into bytes and back. As a map overlay
 * painter it packs overlay paths into cached long cells for one zoom level and clips them to the
 * view (buildPaths, draw). The static lock, nextId and locationStore are shared by all instances.
 */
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

public class SearchSerializer implements Runnable, Scannable, StoreHolder, CellSource, Persistable, EventHandler
{
  /**
   * Guards nextId, so tracks created at the same time get distinct mode values.
   */
  private static final Object lock;
  private Measurable[] overlays;
  public ItemList[] points;
  /**
   * Starts at 1 in the static block and is taken, then incremented, by the points/state/step
   * constructor, which stores it in mode.
   */
  private static int nextId;
  public static long pollIntervalMs;
  private Persistable2 source;
  /**
   * One row per overlay, with one packed path per header or grid path. Rows of overlays that are
   * not a CellSource stay null. The paths are valid for the zoom field.
   */
  private long[][][] cachedPaths;
  /**
   * The scanner position from the last update that got past its checks. Later updates closer than
   * 10000 to it return early.
   */
  private ItemList lastPosition;
  private VersionInfo cellInfo;
  private ClientInfo wifiInfo;
  /**
   * Read as the interpolation mode (1 is linear), as the baseline in computeHash, and sent as
   * options field 6 when positive.
   */
  private int mode;
  /**
   * The animation constructor stores the duration in milliseconds here. update stores the time at
   * which it last entered the finished phase.
   */
  private long startTime;
  /**
   * Set at construction, and set again by update after each update it handles. write sends it as
   * status field 6.
   */
  private long createdAt;
  public ItemList location;
  public int state;
  public ZoomLevel zoom;
  public int step;
  public String label;
  public boolean finished;

  public int getVersion()
  {
    return 41;
  }

  /**
   * Writes state to field 5, step to field 4 and the track to field 6 as 8 bytes per point.
   * fromPoints reads the same fields back.
   */
  public ProtoMessage toMessage()
    throws IOException
  {
    ProtoMessage message = new ProtoMessage(null);
    message.putInt(5, this.state);
    message.putInt(4, this.step);
    message.putBytes(6, pointsToBytes(this.points));
    return message;
  }

  public void onScan(int code, Persistable2 scanner)
  {
  }

  // callbacks of the location provider this report is attached to
  public void handle(int code, Persistable2 scanner)
  {
    // The code overload ends in the empty onScan, so scan codes are ignored; only position
    // callbacks reach update.
    onScan(code, scanner);
  }

  public void handle(ItemList position, Persistable2 scanner)
  {
    update(position, scanner);
  }

  /**
   * The trailing SearchSerializer argument is ignored. It only sets this public signature apart
   * from the private constructor it delegates to.
   */
  public SearchSerializer(ItemList location, int mode, int step, VersionInfo cellInfo, ClientInfo wifiInfo, Persistable2 source, String label, int state, boolean finished, SearchSerializer unused)
  {
    this(location, mode, step, cellInfo, wifiInfo, source, label, state, finished);
  }

  // cell identity from the platform's system properties, if it exposes them
  public VersionInfo readCellInfo()
  {
    int cellId = AppProperties.getInt("CELLID", 10);
    // When CELLID reads as -1, the platform provider is refreshed and its latest record is
    // returned instead.
    if (cellId != -1) {
      int lac = AppProperties.getInt("LAC", 10);
      int mcc = AppProperties.getInt("MCC", 10);
      // Only cell id, LAC, MNC and MCC come from properties; the remaining fields of the record
      // are -1 or null.
      return VersionInfo.create(null, -1, cellId, lac, -1, AppProperties.getInt("MNC", 10), mcc, -1, -1, -1);
    }
    VersionInfo.refresh();
    return VersionInfo.getLatest();
  }

  /**
   * The CellSource answers of this class are fixed: no grid, no footer, no segments. buildPaths
   * and draw treat a null grid or footer as absent.
   */
  public ItemList[][] getCellGrid()
  {
    return null;
  }

  public final ItemList[] getFooterCells()
  {
    return null;
  }

  public int getType()
  {
    return 2;
  }

  public final boolean isResizable()
  {
    return true;
  }

  public boolean isCollapsible()
  {
    return false;
  }

  public boolean isSelected()
  {
    return false;
  }

  public final int size()
  {
    return 0;
  }

  public int getStyle()
  {
    return -1;
  }

  public final int getColumnCount()
  {
    return -1;
  }

  public final int getSegmentAt(int index)
  {
    return -1;
  }

  /**
   * Two-point animation from `from` to `to`: step 0 is the start index, state 1 the target index,
   * and the duration is in milliseconds.
   */
  public SearchSerializer(ItemList from, ItemList to, int duration, int mode)
  {
    this(new ItemList[] { from, to }, 0, 1, duration, mode);
  }

  /** A transit agency of a trip (directions field 12): its text, phone and web address. */
  public SearchSerializer(Element element, String description, String phone, String url)
  {
    this.description = description;
    this.phone = phone;
    this.url = url;
  }

  /**
   * Used by createEmpty and fromMessage. The fourth argument is dropped.
   */
  private SearchSerializer(int state, ItemList location, int step, int unused)
  {
    this.state = state;
    this.location = location;
    this.step = step;
  }

  /**
   * The search criteria form. withLocation, withZoom and toggleFinished return new instances and
   * leave this one as it is.
   */
  public SearchSerializer(ItemList location, ZoomLevel zoom, boolean finished)
  {
    this.location = location;
    this.zoom = zoom;
    this.finished = finished;
  }

  public SearchSerializer(boolean flag)
  {
  }

  public final int getColor()
  {
    return this.state;
  }

  public final int getBaseline() {
    return this.mode; } 
  public boolean isReadOnly() { return this.finished; } 
  // location reports go out in the background
  public boolean isDirty() { return false; }
  public final ItemList[] getHeaderCells() { return this.points; } 
  /**
   * Throws ArrayIndexOutOfBoundsException on an empty track, and NullPointerException when no
   * points were set.
   */
  public ItemList getFirstPoint() { return this.points[0]; }

  private SearchSerializer()
  {
  }

  /** The data layer whose fixes the location report sends; AppContext.getDevice hands it out. */
  public static Persistable2 locationStore;

  // type information shown on the details screen
  public String description;
  public String phone;
  public String url;

  /**
   * Also attaches a fresh serializer as the store's listener, so the store's callbacks reach
   * update.
   */
  public static void setStore(Persistable2 store) {
    locationStore = store;
    attach(store);
  }

  public VersionInfo getStore() {
    // Returns cell identity from CellIdProvider, not locationStore.
    return CellIdProvider.fromProperties();
  }

  public static void write(SearchSerializer serializer, DataOutput output) throws IOException {
    writeOptional(serializer, output);
  }

  /**
   * Example: packCell(3, -2) is 0x00000003FFFFFFFE, so xOf gives 3 and yOf gives -2.
   */
  public static int xOf(long cell) {
    return highInt(cell);
  }

  public static int yOf(long cell) {
    return lowInt(cell);
  }

  /**
   * The no-argument instance has startTime 0, finished false and no lastPosition. Its first update
   * skips the ten-minute check and sends a scan if the scanner is active.
   */
  public static SearchSerializer attach(Persistable2 scanner) {
    SearchSerializer serializer = new SearchSerializer();
    scanner.attach(serializer);
    return serializer;
  }

  public static SearchSerializer createEmpty() {
    // state 1 and no location. fromMessage returns this when the status is not 0.
    return new SearchSerializer(1, null, 0, 0);
  }

  /**
   * Reads fields in the order writeOptional writes them for a non-null serializer: location, zoom
   * level, finished.
   */
  public static SearchSerializer readCriteria(DataInput input)
    throws IOException {
    return new SearchSerializer(ItemList.read(input), 
      ZoomLevel.forLevel(input.readInt()), input.readBoolean());
  }

  public SearchSerializer withLocation(ItemList location) {
    return new SearchSerializer(location, this.zoom, this.finished);
  }

  public SearchSerializer withZoom(ZoomLevel zoom) {
    return new SearchSerializer(this.location, zoom, this.finished);
  }

  public SearchSerializer toggleFinished() {
    ItemList currentLocation = this.location;
    ZoomLevel currentZoom = this.zoom;
    boolean toggled = !this.finished;

    return new SearchSerializer(currentLocation, currentZoom, toggled);
  }

  private static long[] shiftTrack(int offsetX, int offsetY, long[] track)
  {
    // Example: cell (100, 50) with offset (30, 60) becomes (70, -10). The input array is left
    // unchanged.
    long[] shifted = new long[track.length];

    for (int i = 0; i < track.length; i++) {
      shifted[i] = packCell(
        (int)(track[i] >> 32) - offsetX, 
        lowInt(track[i]) - offsetY);
    }
    return shifted;
  }

  // moves the first point along the segment until both coordinates lie within +-4000
  private static int[] clipSegment(int x, int y, int otherX, int otherY) {
    // Example: clipping (6000, 100) toward (0, 0) sets x to 4000 and y to 0 + 4000 * 100 / 6000 =
    // 66.
    int dy = y - otherY;
    int dx = x - otherX;
    if ((x > 4000) || (x < -4000)) {
      if (x > 0)
        x = 4000;
      else
        x = -4000;
      // The long cast keeps the product from overflowing int when both factors are large.
      y = otherY + (int)((long)(x - otherX) * dy / dx);
    }
    if ((y > 4000) || (y < -4000)) {
      // dy + otherY is the original y, so its sign picks the edge the point lies beyond.
      if (dy + otherY > 0)
        y = 4000;
      else
        y = -4000;
      x = otherX + (int)((long)(y - otherY) * dx / dy);
    }
    return new int[] { x, y };
  }

  public static SearchSerializer fromMessage(ProtoMessage message)
  {
    // Status 0 gives state 0 (isInitialStep true), a position in the same tenths as read uses, and
    // result field 3 as step.
    if (message.readInt(1) == 0) {
      ProtoMessage result = message.getMessage(2);
      ProtoMessage position = result.getMessage(1);
      return new SearchSerializer(0, new ItemList(
        position.readInt(1) / 10, position
        .readInt(2) / 10), result
        .readInt(3), result.readInt(4));
    }

    return createEmpty();
  }

  public static SearchSerializer fromPoints(ProtoMessage message)
  {
    int state = message.readInt(5);
    int step = message.readInt(4);
    ItemList[] track = bytesToPoints(message.getBytes(6));
    return new SearchSerializer(track, state, step);
  }

  public static SearchSerializer readSnapshot(DataInput input)
    throws IOException
  {
    // step is stored as one signed byte, so only -128 to 127 survive. The points follow with an
    // unsigned-short count.
    int state = input.readInt();
    byte step = input.readByte();
    ItemList[] track = readPointArray(input);
    return new SearchSerializer(track, state, step);
  }

  public boolean read(DataInput input)
    throws IOException
  {
    ProtoMessage response = new ProtoMessage(ItemTypeRegistry.typeTableAlt);

    // The frame is an int length followed by the message body. The cast means input must also be
    // an InputStream, such as DataInputStream, or a ClassCastException is thrown.
    response.readFrom(
      (InputStream)input, input.readInt());
    switch (response.readInt(1))
    {
    case 0:
      if (response.hasField(2)) {
        ProtoMessage result = response.getMessage(2);
        if (result.hasField(3)) {
          // The key is kept so that write puts it into later request headers.
          PlatformKeyStore.setPlatformKey(result.getString(3));
        }
        // The position the server worked out for the cell (1: micro-degrees times 10, 4: accuracy
        // in metres) is the source's new fix.
        if (result.hasField(1) && this.source != null) {
          ProtoMessage position = result.getMessage(1);
          this.source.setFix(new ItemList(position.readInt(1) / 10, position.readInt(2) / 10),
            result.hasField(4) ? result.readInt(4) : 1000, false);
        }
      }
      break;
    default:
      break;
    }
    // Returns true whatever the status, including statuses other than 0, which change nothing.
    return true;
  }

  public ProtoMessage toRequest() {
    ProtoMessage request = new ProtoMessage(ProtoTypes.frameDescriptor);
    // Description and phone are always added; the url is added only when it is not blank.
    request.addString(1, this.description);
    request.addString(2, this.phone);
    if (!StringUtil.isBlank(this.url))
      request.addString(3, this.url);
    return request;
  }

  public void run()
  {
    // The cell from the descriptor or system properties, else from the platform provider.
    VersionInfo currentCell = readCellInfo();
    ClientInfo currentWifi = ClientInfo.getInstance();
    // A report is sent only when at least one of these has something to offer.
    if ((currentCell.isKnown()) || (currentWifi.isValid()) || (this.source != null))
    {
      SearchSerializer request = new SearchSerializer(this.location, this.mode, this.state, currentCell, 
        currentWifi, this.source, this.label, this.step, this.finished, null);

      // The sent object holds the cell and wifi read just above. This instance stores neither.
      NetworkSender.getSender().send(request);
    }
  }

  public SearchSerializer(Measurable[] overlays) {
    // At least one overlay is required. zoom starts null, so the first buildPaths always builds.
    if (overlays.length == 0)
      throw new IllegalArgumentException();
    this.overlays = overlays;
  }

  public SearchSerializer(ItemList[] points, int state, int step) {
    synchronized (lock) {
      // The id goes into mode, so these tracks interpolate eased unless the id happens to be 1.
      this.mode = (nextId++);
    }
    this.points = points;
    this.state = state;
    this.step = step;
  }

  public SearchSerializer(ItemList[] points, int step, int state, long duration, int mode)
  {
    this.points = points;
    this.step = step;
    this.state = state;
    this.mode = mode;
    // The duration is kept in startTime and measured from createdAt in interpolatePosition.
    this.startTime = duration;

    this.createdAt = System.currentTimeMillis();
    this.finished = false;
  }

  public SearchSerializer(Persistable2 source, ItemList location, int mode, int state, String label, int step, boolean finished)
  {
    this.source = source;
    this.location = location;
    this.mode = mode;
    this.state = state;
    this.label = label;
    this.step = step;
    this.finished = finished;
  }

  private SearchSerializer(ItemList location, int mode, int step, VersionInfo cellInfo, ClientInfo wifiInfo, Persistable2 source, String label, int state, boolean finished)
  {
    this.location = location;
    this.mode = mode;
    this.step = step;
    this.cellInfo = cellInfo;
    this.wifiInfo = wifiInfo;
    this.source = source;
    this.label = label;
    this.state = state;
    this.finished = finished;

    this.createdAt = System.currentTimeMillis();
  }

  public static void writeOptional(SearchSerializer serializer, DataOutput output)
    throws IOException
  {
    // A null serializer writes nothing at all. A non-null one needs a non-null zoom.
    if (serializer != null) {
      // The order here must match readCriteria.
      ItemList.write(serializer.location, output);
      output.writeInt(serializer.zoom.level);
      output.writeBoolean(serializer.finished);
    }
  }

  public final int getWidth(ZoomLevel zoomLevel)
  {
    // At level 11 and up the width is step clamped to 2..10: step 15 gives 10 and step 0 gives 2.
    // Below level 11 the width is 2.
    if (zoomLevel.level >= 11) {
      return Math.min(10, Math.max(2, this.step));
    }
    return 2;
  }

  public int measure(ZoomLevel zoomLevel)
  {
    return getWidth(zoomLevel);
  }

  // no preferred size: the overlay takes what the map gives it
  public int getPreferredWidth()
  {
    return -1;
  }

  public int getPreferredHeight()
  {
    return -1;
  }

  public boolean isInitialStep()
  {
    return this.state == 0;
  }

  private static int countPaths(CellSource cellSource)
  {
    // The header path plus one path per grid row.
    if (cellSource.getCellGrid() != null) {
      return 1 + cellSource.getCellGrid().length;
    }
    return 1;
  }

  private static boolean isInBounds(int[] point) {
    // The same ±4000 box that clipSegment clamps to.
    return (point[0] <= 4000) && (point[0] >= -4000) && (point[1] <= 4000) && (point[1] >= -4000);
  }

  // linear in mode 1, otherwise eased in and out
  private int interpolate(int from, int to, long elapsed, long duration)
  {
    int value;
    if (this.mode == 1) {
      value = (int)(from + (to - from) * elapsed / duration);
    }
    else if (duration != 0L) {
      // This is 3t² − 2t³ with t = elapsed / duration, multiplied through by duration³. Example:
      // from 0 to 100, elapsed 500, duration 1000 gives (750000000 − 250000000) / 10⁹ × 100 = 50.
      value = (int)(from + (to - from) * (3 * elapsed * elapsed * duration - 2 * elapsed * elapsed * elapsed) / (duration * duration * duration));
    }
    else
    {
      value = to;
    }
    return value;
  }

  public int computeHash()
  {
    // Base-29 mix of baselines. Any overlay that is not resizable makes it 0, and draw then paints
    // nothing.
    int hash = 0;
    for (int i = 0; i < this.overlays.length; i++) {
      if (!this.overlays[i].isResizable()) {
        return 0;
      }
      hash = hash * 29 + this.overlays[i].getBaseline();
    }
    return hash;
  }

  public long[] getPathFor(Measurable overlay, ZoomLevel zoomLevel) {
    // Rebuilds the cache if the zoom differs, then returns the header path of the overlay matched
    // by identity. Returns null if the overlay is not in the list.
    buildPaths(zoomLevel);
    for (int i = 0; i < this.overlays.length; i++) {
      if (this.overlays[i] == overlay)
        return this.cachedPaths[i][0];
    }
    return null;
  }

  public static ItemList[] readPointArray(DataInput input)
    throws IOException
  {
    // The count is unsigned, 0 to 65535.
    int count = input.readUnsignedShort();
    ItemList[] track = new ItemList[count];
    for (int i = 0; i < count; i++) {
      track[i] = ItemList.read(input);
    }
    return track;
  }

  public static ItemList[] bytesToPoints(byte[] data)
  {
    // Each point is 8 bytes, so a 20-byte array yields two points and the last 4 bytes are
    // ignored.
    int count = data.length / 8;
    ItemList[] track = new ItemList[count];
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(byteStream);

      for (int i = 0; i < count; i++) {
        int x = dataStream.readInt();
        int y = dataStream.readInt();
        track[i] = new ItemList(x, y);
      }
    }
    catch (IOException e)
    {
    }
    return track;
  }

  public static byte[] pointsToBytes(ItemList[] track)
    throws IOException
  {
    // Big-endian x then y for each point, the inverse of bytesToPoints.
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(track.length * 8);
    DataOutputStream dataStream = new DataOutputStream(byteStream);
    for (int i = 0; i < track.length; i++) {
      dataStream.writeInt(track[i].x);
      dataStream.writeInt(track[i].y);
    }
    return byteStream.toByteArray();
  }

  public static boolean isNearPath(long[] path, ItemList point, ZoomLevel zoomLevel) {
    // path holds scaled pixel cells as built by buildPaths. The point is scaled to the same zoom
    // before testing.
    if (path != null) {
      int x1;
      int y1;
      int x2;
      int y2;
      int x = point.scaledX(zoomLevel);
      int y = point.scaledY(zoomLevel);
      for (int i = 0; i < path.length - 1; i++) {
        x1 = highInt(path[i]);
        y1 = lowInt(path[i]);
        x2 = highInt(path[(i + 1)]);
        y2 = lowInt(path[(i + 1)]);
        // A cheap test first: the point must lie in the segment's bounding box grown by 4 pixels
        // on each side.
        if (((y1 > y2) ? ((y2 - 4 <= y) && (y <= y1 + 4)) : ((y1 - 4 <= y) && (y <= y2 + 4))) && 
          ((x1 > x2) ? ((x2 - 4 <= x) && (x <= x1 + 4)) : ((x1 - 4 <= x) && (x <= x2 + 4)))) {
          int dx = x2 - x1;
          int dy = y2 - y1;

          // The divisor is capped at 80.
          int length = Math.min(80, 
            Base64.sqrt(dx * dx + dy * dy));
          // The cross product divided by the length gives the distance from the point to the line
          // through the segment. The tolerance is 4 pixels. A segment of no length (the last point
          // is kept even on the one before it) is a point, and the box test above was its test.
          if (length == 0 || Math.abs((x - x1) * dy - (y - y1) * dx) / length <= 4) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public void write(DataOutput output)
    throws IOException
  {
    ProtoMessage request = new ProtoMessage(ItemTypeRegistry.typeTable);

    // Nesting: request field 2 is the envelope. Its field 1 is the header, field 2 the options and
    // field 4 the details, and details field 3 is the status.
    request.putInt(1, 1);
    ProtoMessage envelope = new ProtoMessage(ProtoTypes.locationRequestDescriptor);
    request.putMessage(2, envelope);

    ProtoMessage header = new ProtoMessage(ProtoTypes.locationHeaderDescriptor);
    String platformKey = PlatformKeyStore.getPlatformKey();
    if (!StringUtil.isBlank(platformKey))
      header.putString(3, platformKey);
    // cellInfo and wifiInfo are used without null checks, so write needs an instance built through
    // the constructor that takes them, as run's request is.
    if (this.cellInfo.isKnown()) {
      header.addMessage(6, this.cellInfo.toCompactRecord());
    }
    if (this.wifiInfo.isValid()) {
      header.addMessage(7, this.wifiInfo.buildHeader());
    }
    envelope.putMessage(1, header);

    ProtoMessage options = new ProtoMessage(ProtoTypes.locationOptionsDescriptor);
    options.putInt(3, this.step);
    // State and label are sent only for step 2, the kind sendLabel produces. A null label goes out
    // as an empty string.
    if (this.step == 2) {
      options.putInt(4, this.state);

      options.putString(5, this.label == null ? "" : this.label);
    }
    if (this.mode > 0)
      options.putInt(6, this.mode);
    envelope.addMessage(2, options);

    ProtoMessage details = new ProtoMessage(ProtoTypes.locationDetailsDescriptor);
    if (this.cellInfo.isKnown()) {
      details.addMessage(1, this.cellInfo.toFullRecord());
    }
    if (this.wifiInfo.isValid()) {
      details.addMessage(2, this.wifiInfo.buildDetails());
    }
    ProtoMessage status = new ProtoMessage(ProtoTypes.locationStatusDescriptor);

    if (this.source != null) {
      status.putString(2, this.source
        .getToken());
      status.putInt(3, this.source
        .getAccuracy());
      status.putLong(6, this.createdAt);

      status.putInt(12, this.source
        .getPriority());
      status.putInt(13, this.source
        .getTimeout());
    }

    // A source asking for its first fix has no position to send.
    if (this.location != null) {
      ProtoMessage geometry = new ProtoMessage(ProtoTypes.baseDescriptor);
      // Converts back to the server's tenths. The /10 in read drops a digit, so 123457 read in
      // comes back out as 123450.
      geometry.putInt(1, this.location.x * 10);
      geometry.putInt(2, this.location.y * 10);
      status.putMessage(1, geometry);
    }

    // 1 when there is no source, 0 when there is.
    status.putInt(8, this.source == null ? 1 : 0);

    details.putMessage(3, status);
    envelope.addMessage(4, details);

    // The length prefix matches read, which reads an int and then that many bytes.
    output.writeInt(request.encodedLength());
    request.writeTo((OutputStream)output);
  }

  public ItemList interpolatePosition()
  {
    long now = System.currentTimeMillis();

    // Time is up, or the target index is past the end: the track ends on the clamped target point.
    if ((now >= this.createdAt + this.startTime) || (this.state > 
      this.points.length - 1)) {
      this.finished = true;
      return this.points[Math.min(this.state, this.points.length - 1)];
    }
    // Example: three points, step 0, state 2, duration 1000, at 500 ms. The eased index is 1, next
    // is 2, and elapsed = 500 × 2 − 1 × 1000 = 0, so point 1 is returned exactly.
    int index = interpolate(this.step, this.state, now - this.createdAt, 
      this.startTime);
    int direction = this.state > this.step ? 1 : -1;
    // next is clamped into the array, so index + direction can't run past either end.
    int next = Math.max(Math.min(index + direction, this.points.length - 1), 0);

    // elapsed is the time into the step from index to next, scaled by the index difference, so
    // over one duration (signed like elapsed) it is the fraction of that step.
    long span = this.startTime * direction;
    long elapsed = (now - this.createdAt) * (this.state - this.step) - (index - this.step) * this.startTime;
    return new ItemList(interpolate(this.points[index].x, this.points[next].x, elapsed, 
      span), interpolate(this.points[index].y, this.points[next].y, elapsed, span));
  }

  public void update(ItemList position, Persistable2 scanner)
  {
    ItemList current = scanner.getPosition();
    long now = System.currentTimeMillis();
    // startTime 0 means the finished phase was never entered, so the ten-minute block below is
    // skipped.
    long sinceStart = this.startTime == 0L ? 0L : now - this.startTime;

    // After ten minutes, step counts checks spent within 40000 of location (distanceTo units) and
    // is reset by a move farther away. While it is below 2, the finished phase starts anew at now.
    if ((!this.finished) && (sinceStart > 600000L)) {
      long distance = this.location == null ? Long.MAX_VALUE : 
        this.location.distanceTo(current);
      if (distance < 40000L) {
        this.step += 1;
      }
      else {
        this.step = 0;
      }
      if (this.step < 2) {
        this.finished = true;
        this.startTime = now;
      }
    }

    if (!this.finished) {
      long distance = this.lastPosition == null ? Long.MAX_VALUE : this.lastPosition.distanceTo(current);
      // A move under 10000 from the last handled position returns before createdAt and
      // lastPosition are updated.
      if (distance < 10000L)
        return;
      if (scanner.isActive()) {
        // A scanner accuracy of exactly 1000 sends request kind 3 instead of a normal scan.
        if (scanner.getAccuracy() == 1000)
          dispatch(3, scanner, null, 0, scanner
            .getPosition(), 0, false);
        else {
          sendScan(scanner, false);
        }
      }
    } else {
      // The finished phase waits 12 seconds since the last handled update, and it needs an
      // accuracy of at most 100.
      if (now - this.createdAt < 12000L)
        return;
      if (scanner.getAccuracy() > 100) {
        return;
      }
      boolean restarted = false;
      // After two minutes in the finished phase, tracking restarts from the current position and
      // the scan is flagged as restarted.
      if (now - this.startTime > 120000L) {
        this.finished = false;
        this.location = current;
        restarted = true;
      }
      sendScan(scanner, restarted);
    }
    // Also reached when an inactive scanner sent nothing, so the timers restart anyway.
    this.createdAt = now;
    this.lastPosition = current;
  }

  private void buildPaths(ZoomLevel zoomLevel)
  {
    // The cache is keyed by zoom level identity, and zoom holds the level of the cached paths.
    // Overlays that are not a CellSource leave a null row.
    if (zoomLevel != this.zoom) {
      // zoom is assigned only inside the path loop, so with no CellSource overlay the cache is
      // rebuilt on every call.
      this.cachedPaths = new long[this.overlays.length][][];

      for (int i = 0; i < this.overlays.length; i++) {
        if ((this.overlays[i] instanceof CellSource)) {
          CellSource cellSource = (CellSource)this.overlays[i];

          int pathCount = countPaths(cellSource);
          this.cachedPaths[i] = new long[pathCount][];

          ItemList[][] paths;
          if (cellSource.getCellGrid() != null)
          {
            paths = new ItemList[countPaths(cellSource)][];
            paths[0] = cellSource.getHeaderCells();
            for (int j = 1; j < paths.length; j++)
              paths[j] = cellSource.getCellGrid()[(j - 1)];
          }
          else
          {
            paths = new ItemList[1][];
            paths[0] = cellSource.getHeaderCells();
          }

          for (int p = 0; p < pathCount; p++) {
            ItemList[] path = paths[p];
            long[] packed = new long[path.length];

            this.zoom = zoomLevel;
            int count = 1;
            // Each path needs at least one point; its first point is always kept.
            packed[0] = packCell(
              path[0].scaledX(this.zoom), 
              path[0].scaledY(this.zoom));

            // keeps points that moved more than 2 pixels, and always the last one
            for (int j = 1; j < path.length; j++) {
              int x = path[j].scaledX(this.zoom);
              int y = path[j].scaledY(this.zoom);
              // Example: after (10, 10) is kept, (12, 11) is dropped but (13, 10) is kept, because
              // |3| > 2.
              if ((Math.abs(x - highInt(packed[(count - 1)])) <= 2) && 
                (Math.abs(y - lowInt(packed[(count - 1)])) <= 2) && 
                (j != path.length - 1)) continue;
              packed[(count++)] = packCell(x, y);
            }

            // Copies only the kept cells, trimming the scratch array.
            this.cachedPaths[i][p] = new long[count];
            System.arraycopy(packed, 0, this.cachedPaths[i][p], 0, count);
          }
        }
      }
    }
  }

  public void draw(Unused canvas, int offsetX, int offsetY, int width, int height, ZoomLevel zoomLevel)
  {
    if (computeHash() != 0) {
      buildPaths(zoomLevel);
      for (int i = 0; i < this.overlays.length; i++) {
        // Base64 overlays are drawn as labelled shapes. Any other overlay is cast to CellSource.
        if (!(this.overlays[i] instanceof Base64)) {
          CellSource cellSource = (CellSource)this.overlays[i];

          // Collapsible overlays are drawn whole by drawPaths after a visibility check on the
          // header path. The others are clipped and drawn segment by segment.
          if (this.overlays[i].isCollapsible()) {
            long[][] paths = this.cachedPaths[i];

            int pathCount = countPaths(cellSource);
            long[][] shifted = new long[pathCount][];
            shifted[0] = shiftTrack(offsetX, offsetY, paths[0]);
            boolean visible = false;
            int previousFlags = 
              computeRegionFlags(width, height, 
              highInt(shifted[0][0]), lowInt(shifted[0][0]));
            int allFlags = previousFlags;
            for (int j = 1; j < shifted[0].length; j++) {
              int flags = computeRegionFlags(width, height, 
                highInt(shifted[0][j]), lowInt(shifted[0][j]));
              // When two consecutive points share no outside side, the segment between them may
              // cross the view.
              if ((previousFlags & flags) == 0) {
                visible = true;
                break;
              }
              allFlags |= flags;
              previousFlags = flags;
            }
            // points on every side of the view: the path may still cross it
            if (allFlags == 15)
              visible = true;
            if (visible) {
              // The other paths are shifted only once the overlay is known to be visible.
              for (int j = 1; j < pathCount; j++) {
                shifted[j] = shiftTrack(offsetX, offsetY, paths[j]);
              }
              canvas.drawPaths(shifted, cellSource.getColor(), cellSource
                .getWidth(zoomLevel), cellSource
                .getStyle());
            }
          }
          else {
            for (int j = 0; j < this.cachedPaths[i].length; j++) {
              long[] path = this.cachedPaths[i][j];
              int[] current = new int[2];
              int[] previous = new int[2];
              boolean newSegment = true;
              previous[0] = (highInt(path[0]) - offsetX);
              previous[1] = (lowInt(path[0]) - offsetY);
              int previousFlags = computeRegionFlags(width, height, previous[0], previous[1]);
              boolean started = false;
              for (int k = 1; k < path.length; k++) {
                current[0] = (highInt(path[k]) - offsetX);
                current[1] = (lowInt(path[k]) - offsetY);
                int flags = computeRegionFlags(width, height, current[0], current[1]);
                // Outcodes sharing a bit mean both ends lie beyond the same edge, so the segment
                // is skipped and the next drawn one starts a new stroke.
                if ((previousFlags & flags) == 0) {
                  if (!started) {
                    canvas.drawStart(
                      cellSource.getColor(), cellSource
                      .getWidth(zoomLevel), cellSource
                      .size());
                    started = true;
                  }
                  int[] clipped = null;
                  boolean inBounds = isInBounds(current);
                  // Far endpoints are pulled along the segment into the ±4000 box before drawing.
                  if (!inBounds) {
                    clipped = clipSegment(current[0], current[1], previous[0], previous[1]);
                  }

                  if (!isInBounds(previous)) {
                    previous = clipSegment(previous[0], previous[1], current[0], current[1]);
                  }
                  if (inBounds)
                    canvas.drawLine(current, previous, newSegment);
                  else {
                    canvas.drawLine(clipped, previous, newSegment);
                  }
                  // A line cut short at its far end breaks the stroke, so the next segment starts
                  // afresh.
                  newSegment = !inBounds;
                }
                else {
                  newSegment = true;
                }
                previous[0] = current[0];
                previous[1] = current[1];
                previousFlags = flags;
              }
              if (started)
                canvas.flush();
            }
          }
          ItemList[] footer = cellSource.getFooterCells();
          if (footer != null) {
            // Ticks are drawn from the last to the first, stopping at the first null from the end.
            // Only positions inside the fixed box below are drawn.
            for (int k = footer.length - 1; k >= 0; k--) {
              ItemList point = footer[k];
              if (point == null) break;
              int x = point.scaledX(zoomLevel) - offsetX;
              int y = point.scaledY(zoomLevel) - offsetY;
              if ((x > -5) && (x < 133) && (y > -5) && (y < 133))
                canvas.drawTick(
                  x, y, cellSource.getSegmentAt(k), 
                  cellSource.getColumnCount());
            }
          }
        }
        else {
          Base64 shape = (Base64)this.overlays[i];
          // A shape with neither icon nor label is not drawn. Otherwise it is drawn when the
          // outcodes of its two corners share no bit.
          if ((shape.getIconIndex() != -1) || (shape.getLabelIndex() != -1))
          {
            ItemList anchor = shape.getAnchor();
            int shapeWidth = zoomLevel.metersToPixels(shape
              .getWidthSpec());
            int shapeHeight = zoomLevel.metersToPixels(shape
              .getHeightSpec());
            int x = anchor.scaledX(zoomLevel) - offsetX;
            int y = anchor.scaledY(zoomLevel) - offsetY;
            int topLeftFlags = computeRegionFlags(width, height, x - shapeWidth / 2, y - shapeHeight / 2);
            int bottomRightFlags = computeRegionFlags(width, height, x + shapeWidth / 2, y + shapeHeight / 2);

            if ((topLeftFlags & bottomRightFlags) == 0)
              canvas.drawLabel(x, y, shapeWidth, shapeHeight, shape
                .getSpriteFor(zoomLevel), shape
                .getIconIndex(), shape.getLabelIndex());
          }
        }
      }
    }
  }

  // x in the high 32 bits, y in the low 32 bits
  private static long packCell(int x, int y)
  {
    // Example: (1, -1) gives 0x00000001FFFFFFFF. The shift pair clears the sign extension of y,
    // which would otherwise overwrite x.
    return (long)x << 32 | (long)y << 32 >>> 32;
  }

  // outcode of a point against the view: 8 left, 4 right, 2 above, 1 below
  private static int computeRegionFlags(int width, int height, int x, int y) {
    // Example with width 100: x = -3 gives 8, x = 150 gives 4, and y = -1 gives 2. A point inside
    // gives 0.
    return (x >= 0 ? x <= width ? 0 : 4 : 8) | (y >= 0 ? y <= height ? 0 : 1 : 2);
  }

  public static int lowInt(long value)
  {
    return (int)(value & 0xFFFFFFFFL);
  }

  public static int highInt(long value) {
    // The arithmetic shift keeps the sign of x.
    return (int)(value >> 32);
  }

  public static void sendScan(Persistable2 scanner, boolean restarted) {
    // Request kind 4 is a scan from the scanner's current position. sendPoint uses kind 7 and
    // sendLabel uses kind 2.
    dispatch(4, scanner, null, 0, scanner
      .getPosition(), 0, restarted);
  }

  public static void sendPoint(ItemList point, int mode) {
    dispatch(7, null, null, 0, point, mode, false);
  }

  public static void sendLabel(String label, int step, ItemList point, int mode)
  {
    dispatch(2, null, label, step, point, mode, false);
  }

  /**
   * Builds a one-off report and calls run on the calling thread.
   */
  private static void dispatch(int state, Persistable2 scanner, String label, int step, ItemList point, int mode, boolean finished) { new SearchSerializer(scanner, point, mode, state, label, step, finished).run();
  }

  static
  {
    lock = new Object();

    nextId = 1;

    pollIntervalMs = 1000L;
  }
}

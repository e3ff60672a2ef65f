/*
 * One class that fills several roles, chosen by its constructor: a single-threaded work queue, a
 * request and reply for a form, a glyph renderer with a fallback, a route between two points, an
 * image data holder, and a status source. Each constructor sets only the fields its role uses, so
 * calling another role's methods reaches null fields. In the queue role, addTask appends under the
 * lock on pending and hands this to the scheduler only when the queue was empty. run then takes
 * tasks from the head one at a time and dispatches each on its name to the controller. In the form
 * role, read stores the reply's parts and calls the owner back, and failed reports that no reply
 * came.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class TaskQueue implements RecordSource, Runnable, Callback, GlyphRenderer, Persistable, CommandListener {
  /**
   * One shared task array. scheduleTimer spots timers by the literal "timer" in slot 0, so every
   * queued timer is this same shape.
   */
  private static final Object[] timerTask = {"timer"};
  private CommandHandler listener;
  private MapController controller;
  private Config scheduler;
  /**
   * Only the controller-and-scheduler constructor creates this. Queue methods on any other
   * instance throw NullPointerException when they lock it.
   */
  private Vector pending;
  private OptionsDialog owner;
  private GlyphRenderer primary;
  private GlyphRenderer fallback;
  private CheckBox cellSource;
  private ChangeListener zoomSource;
  public ProtoMessage root;
  public GeoPoint fromPoint;
  public byte[] data;
  /**
   * Transitions: markPending moves 0 to 1, revertPending moves 1 back to 0, markReady sets 2
   * unless the value is 3, non-null data sets 3, and null data sets 0 unless the value is 2.
   */
  public int state;
  public GeoPoint toPoint;
  /**
   * Selects the value in toStatusMessage: 0 reads cellSource, 1 reads zoomSource, and any other
   * value gives -1. getImage overwrites it with its argument.
   */
  public int mode;
  public ImageWrapper image;
  public ProtoMessage header;
  public ProtoMessage message;
  public long timestamp;
  public ImageWrapper decodedImage;
  public char symbol;
  public ProtoMessage trailer;
  private LocationEntity first;
  private LocationEntity last;

  /**
   * Packs the name and its argument into the two-slot array that run reads.
   */
  public void enqueueArgs(Object name, Object arg) {
    this.addTask(new Object[]{name, arg});
  }

  /**
   * Decodes data with Base64.decode and builds the image once. Later calls return the cached image
   * until clearCache runs. With no data and no cached image, the result is null.
   */
  public ImageWrapper getImage(int newMode) {
    this.mode = newMode;
    if (this.image == null && this.data != null) {
      byte[] decoded = Base64.decode(this.data);
      this.image = AppContext.getInstance().getImageFactory().createImage(decoded, 0, decoded.length);
    }
    return this.image;
  }

  /**
   * Unlike getImage, this builds the image from the raw data bytes without decoding, and caches it
   * in decodedImage. It throws NullPointerException when data is null.
   */
  public static ImageWrapper loadImage(TaskQueue task) {
    if (task.decodedImage == null) {
      task.decodedImage = AppContext.getInstance().getImageFactory().createImage(task.data, 0, task.data.length);
    }
    return task.decodedImage;
  }

  /**
   * Tries primary's key, then fallback's, then searches inside primary if primary is itself a
   * TaskQueue; fallback is never searched inside. For example, with primary keyed A and fallback
   * keyed B, a renderer keyed B replaces fallback. A renderer keyed C returns false unless a
   * nested queue under primary holds C.
   */
  public boolean replaceSource(GlyphRenderer renderer) {
    String key = renderer.getKey();
    if (this.primary.getKey().equals(key)) {
      this.primary = renderer;
      return true;
    } else if (this.fallback.getKey().equals(key)) {
      this.fallback = renderer;
      return true;
    } else {
      boolean replaced = false;
      if (this.primary instanceof TaskQueue) {
        replaced = ((TaskQueue) this.primary).replaceSource(renderer);
      }

      return replaced;
    }
  }

  public void run() {
    while (true) {
      Object[] task;
      // Only taking a task happens under the lock. The task runs outside it, so addTask can append
      // while a slow task is running.
      synchronized (this.pending) {
        if (this.pending.isEmpty()) {
          return;
        }

        // Tasks are removed from the head, so they run in the order they were added.
        task = (Object[]) this.pending.elementAt(0);
        this.pending.removeElementAt(0);
      }

      try {
        // Task names are string literals, so they are compared by identity.
        String name = (String) task[0];
        if (name == "timer") {
          this.controller.onTimer();
        } else if (name == "datarequest") {
          this.controller.requestData((Persistable) task[1]);
        } else if (name == "gpsfix") {
          this.controller.onGpsFix();
        } else if (name == "gpserror") {
          this.controller.onGpsError(((Integer) task[1]).intValue());
        } else if (name == "loginrequest") {
          this.controller.onLoginRequest();
        } else if (name == "photomapcellid") {
          this.controller.onPhotoMapCellId();
        } else if (name == "etaRequest") {
          // A name that matches no branch falls through, and the task is dropped without notice.
          this.controller.requestEta((ViewHost) task[1], true);
        }
      } catch (Throwable error) {
        EventLog.reportException("UI", error);
      }
    }
  }

  /**
   * A timer that is already running has been removed from pending, so it does not block a new one
   * from being queued.
   */
  public void scheduleTimer() {
    synchronized (this.pending) {
      for (int i = 0; i < this.pending.size(); ++i) {
        Object[] task = (Object[]) this.pending.elementAt(i);
        if (task[0] == "timer") {
          return;
        }
      }

      // Queued while the check's lock is still held, so two callers cannot both queue a timer.
      this.addTask(timerTask);
    }
  }

  public void addTask(Object[] task) {
    // Only the append that turns an empty queue into a non-empty one schedules a drain. Later
    // appends are picked up by the drain loop, which runs until the queue is empty.
    boolean wasEmpty = false;
    synchronized (this.pending) {
      if (this.pending.isEmpty()) {
        wasEmpty = true;
      }

      this.pending.addElement(task);
    }

    if (wasEmpty) {
      // Scheduling happens after the lock is released, so the scheduler is never called while
      // holding it.
      this.scheduler.schedule(this);
    }
  }

  /**
   * Maps an error code to {title, text, retry flag}. Codes 1 and 2 share one message, and unknown
   * codes fall to the default pair. permanent only matters for code 3, where true clears retry.
   */
  public static Object[] buildErrorInfo(int code, boolean permanent) {
    // Retry stays true in every case except code 3 with permanent set.
    boolean retry = true;
    String title;
    String text;
    switch (code) {
      case 0:
        title = AppContext.getErrorString(3);
        text = AppContext.getErrorString(2);
        break;
      case 3:
        title = AppContext.getErrorString(8);
        if (permanent) {
          retry = false;
          text = AppContext.getErrorString(7);
        } else {
          retry = true;
          text = AppContext.getErrorString(4);
        }
        break;
      case 4:
        // Code 4 uses a fixed title string and empty text instead of looked-up strings.
        text = "";
        title = "${I18N_EMBED.BLACKBERRY_MDS_ERROR}";
        break;
      case 5:
        retry = true;
        title = AppContext.getErrorString(11);
        text = AppContext.getErrorString(10);
        break;
      case 1:
      case 2:
        title = AppContext.getErrorString(13);
        text = AppContext.getErrorString(12);
        break;
      default:
        title = AppContext.getErrorString(6);
        text = AppContext.getErrorString(5);
    }

    return new Object[]{title, text, new Boolean(retry)};
  }

  /**
   * Puts the header in field 1 with a client part whose field 16 is 2. Only when withFields is set
   * does it add field 2, holding the status text in 3 and the domain in 4.
   */
  private static void fillHeader(ProtoMessage request, boolean withFields, String statusText, String domain) {
    ProtoMessage headerPart = new ProtoMessage(ProtoTypes.answerRequestDescriptor);
    request.setMessage(1, headerPart);
    ProtoMessage clientPart = new ProtoMessage(ProtoTypes.rangeDescriptor);
    clientPart.setInt(16, 2);
    headerPart.setMessage(1, clientPart);
    if (withFields) {
      ProtoMessage fieldsPart = headerPart.createMessage(2);
      headerPart.setMessage(2, fieldsPart);
      fieldsPart.setString(3, statusText);
      fieldsPart.setString(4, domain);
    }

  }

  /**
   * Builds a full request: header fields 3 and 4 (the status text and the domain), then a body in
   * field 2 holding the query, the formatted location, a value, the chosen option's label, the
   * address, the name and an angle converted from fixed point.
   */
  private TaskQueue(OptionsDialog dialog, String query, ItemList location, int fixedAngle, int value, String optionLabel, String address, String name, String statusText, String domain) {
    this.owner = dialog;
    this.message = new ProtoMessage(ProtoTypes.requestBodyDescriptor);
    fillHeader(this.message, true, statusText, domain);
    ProtoMessage body = this.message.createMessage(2);
    this.message.setMessage(2, body);
    body.setString(3, query);
    body.setString(4, location.format());
    body.setInt(5, value);
    body.setString(6, optionLabel);
    body.setString(7, address);
    body.setString(8, name);
    body.setInt(9, PathRasterizer.fixedToAngle(fixedAngle));
  }

  /**
   * A header-only request with no status fields, for forms that send no answers.
   */
  private TaskQueue(OptionsDialog dialog) {
    this.owner = dialog;
    this.message = new ProtoMessage(ProtoTypes.requestBodyDescriptor);
    fillHeader(this.message, false, null, null);
  }

  public TaskQueue(CommandHandler handler) {
    this.listener = handler;
  }

  public TaskQueue(GeoPoint from, GeoPoint to) {
    this.fromPoint = from;
    this.toPoint = to;
  }

  /**
   * The pair consulted by the glyph methods and by replaceSource; both must be non-null for getKey
   * and replaceSource.
   */
  public TaskQueue(GlyphRenderer primary, GlyphRenderer fallback) {
    this.primary = primary;
    this.fallback = fallback;
  }

  private TaskQueue(int state, int mode) {
    this.state = state;
    this.mode = mode;
  }

  private TaskQueue(IconCache cache, byte[] data, long timestamp, char symbol) {
    this.symbol = symbol;
    this.timestamp = timestamp;
    this.data = data;
  }

  /**
   * The only constructor that creates pending, so only this kind of instance can queue and run
   * tasks.
   */
  public TaskQueue(MapController controller, Config scheduler) {
    this.pending = new Vector();
    this.controller = controller;
    this.scheduler = scheduler;
  }

  /**
   * The combined key is the primary's key followed by the fallback's, with no separator.
   */
  public String getKey() {
    return (new StringBuffer()).append(this.primary.getKey()).append(this.fallback.getKey()).toString();
  }

  /**
   * root exists only after read, so this throws NullPointerException before a reply. It reads
   * field 4 of the root's field 2.
   */
  public String getHeaderName() {
    return this.root.getMessage(2).getString(4);
  }

  public void markPending() {
    if (this.state == 0) {
      this.state = 1;
    }

  }

  public void markReady() {
    if (this.state != 3) {
      this.state = 2;
    }

  }

  public void revertPending() {
    if (this.state == 1) {
      this.state = 0;
    }

  }

  /**
   * Non-null data clears only decodedImage; reset also clears image through clearCache.
   */
  public void setData(byte[] newData) {
    this.data = newData;
    if (newData == null) {
      if (this.state != 2) {
        this.state = 0;
      }

    } else {
      this.state = 3;
      this.decodedImage = null;
    }
  }

  /**
   * Field 1 holds state and field 2 holds the mode's value. For example, mode 0 with the box
   * checked gives 1, and mode 2 gives -1.
   */
  public ProtoMessage toStatusMessage() {
    ProtoMessage status = new ProtoMessage(ProtoTypes.coordinateDescriptor);
    status.setInt(1, this.state);
    int value;
    if (this.mode == 0) {
      value = this.cellSource.checked ? 1 : 0;
    } else if (this.mode == 1) {
      value = this.zoomSource.getValue();
    } else {
      value = -1;
    }

    status.setInt(2, value);
    return status;
  }

  public int getGlyphWidth(char c) {
    // The primary is used whenever it has the glyph. Otherwise the fallback answers, even if it
    // lacks the glyph too.
    return !this.primary.hasGlyph(c) ? this.fallback.getGlyphWidth(c) : this.primary.getGlyphWidth(c);
  }

  public int getGlyphHeight(char c) {
    return this.primary.hasGlyph(c) ? this.primary.getGlyphHeight(c) : this.fallback.getGlyphHeight(c);
  }

  public boolean hasGlyph(char c) {
    return this.primary.hasGlyph(c) || this.fallback.hasGlyph(c);
  }

  public boolean drawGlyph(char c, Canvas2 canvas, int x, int y) {
    // The fallback draws only when the primary's drawGlyph returns false.
    return this.primary.drawGlyph(c, canvas, x, y) || this.fallback.drawGlyph(c, canvas, x, y);
  }

  public void onItemSelected(Persistable item) {
    // Only read-only items are queued as data requests. This class's own isReadOnly always returns
    // true.
    if (item.isReadOnly()) {
      this.enqueueArgs("datarequest", item);
    }

  }

  public final void commandAction(Command command, Displayable displayable) {
    // Commands with no mapping in Config are ignored. A mapped command goes to the listener
    // together with the screen it came from.
    if (Config.lookupCommand(command) != null) {
      this.listener.onCommand(Config.lookupCommand(command), displayable);
    }

  }

  public boolean read(DataInput input) {
    // The reply's field 2 becomes root and field 3 becomes trailer. The owner is then told, so
    // owner must be set, which only the form-request constructors do. The method always returns
    // true.
    this.header = ProtoReader.read(ProtoTypes.responseBodyDescriptor, input);
    this.root = this.header.getMessage(2);
    this.trailer = this.header.getMessage(3);
    this.owner.onRequestFinished(this);
    return true;
  }

  /** No reply came: the form that sent this can send again. */
  public void failed() {
    // Instances without an owner ignore the failure.
    if (this.owner != null) {
      this.owner.onRequestFailed(this);
    }
  }

  public ImageWrapper decodeImage() {
    // Decodes field 3 of the root's field 2 on every call, with no caching.
    byte[] decoded = Base64.decode(this.root.getMessage(2).getBytes(3));
    return AppContext.getInstance().getImageFactory().createImage(decoded, 0, decoded.length);
  }

  public static TaskQueue forCells(int state, CheckBox source) {
    // Mode 0, so toStatusMessage reports the box as 1 or 0.
    TaskQueue task = new TaskQueue(state, 0);
    task.cellSource = source;
    return task;
  }

  public static TaskQueue forZoom(int state, ChangeListener source) {
    // Mode 1, so toStatusMessage reports the listener's value.
    TaskQueue task = new TaskQueue(state, 1);
    task.zoomSource = source;
    return task;
  }

  public static TaskQueue create(OptionsDialog dialog) {
    return new TaskQueue(dialog);
  }

  public static TaskQueue createWithFields(OptionsDialog dialog, String query, ItemList location, int fixedAngle, int value, String optionLabel, String address, String name, String statusText, String domain) {
    return new TaskQueue(dialog, query, location, fixedAngle, value, optionLabel, address, name, statusText, domain);
  }

  public ProtoMessage getHeader() {
    return this.message;
  }

  public GeoPoint getFrom() {
    return this.fromPoint;
  }

  public GeoPoint getTo() {
    return this.toPoint;
  }

  /**
   * The level at which both ends of the route fit the view.
   */
  public ZoomLevel zoomFor(NetworkSender view) {
    // Fits the positions of both endpoints. The second argument passed is null.
    return view.fit(new ItemList[]{this.fromPoint.position, this.toPoint.position}, null);
  }

  public GeoPoint getOrigin() {
    return this.fromPoint;
  }

  public GeoPoint getDestination() {
    return this.toPoint;
  }

  public ProtoMessage getRouteMessage() {
    return this.message;
  }

  public GeoPoint[] bounds() {
    return new GeoPoint[]{this.fromPoint, this.toPoint};
  }

  public ProtoMessage writer() {
    return this.message;
  }

  public LocationEntity getFirst() {
    return this.first;
  }

  public LocationEntity getLast() {
    return this.last;
  }

  public void setFirst(LocationEntity entity) {
    this.first = entity;
  }

  public void setLast(LocationEntity entity) {
    this.last = entity;
  }

  // A route request has no steps until its reply: no step levels, areas or styles.
  public int levelFor(int step) {
    // Returns -1 for every step.
    return -1;
  }

  public Area getArea(NetworkSender view) {
    return null;
  }

  public String getContent() {
    return null;
  }

  public int getStyleIndex(int step) {
    return 0;
  }

  /**
   * The text the form reply gives to send back with the answers.
   */
  public String getStatusText() {
    return this.getHeaderName();
  }

  public static char getSymbol(TaskQueue task) {
    return task.symbol;
  }

  public TaskQueue() {
  }

  public TaskQueue(boolean flag) {
  }

  public void write(DataOutput output) {
    try {
      // A four-byte length is written first, then the message bytes. The cast requires output to
      // also be an OutputStream.
      output.writeInt(this.message.getSerializedSize());
      this.message.writeTo((OutputStream) output);
    } catch (Throwable thrown) {
      // This signature declares no checked exceptions, so any failure is rethrown unchanged
      // without wrapping.
      throw rethrowUnchecked(thrown);
    }
  }

  public void onItemToggled(int code, boolean permanent) {
    // Turns the code into title, text and retry flag, then shows them through the controller.
    Object[] info = buildErrorInfo(code, permanent);
    this.controller.showError((String) info[0], (String) info[1], ((Boolean) info[2]).booleanValue());
  }

  public TaskQueue(GeoPoint from, GeoPoint to, ProtoMessage request) {
    this(from, to);
    this.message = request;
  }

  public TaskQueue(IconCache cache, byte[] data, long timestamp, char symbol, AccessTag tag) {
    this(cache, data, timestamp, symbol);
  }

  public void reset() {
    // Clears both image caches, then drops data, which sets state to 0 unless it is 2.
    this.clearCache();
    this.setData(null);
  }

  public int getLength() {
    // The long in root field 1 is cast to int, so values outside int range wrap.
    return (int) ProtoReader.getLong(this.root, 1);
  }

  public int getDuration() {
    // Read from field 4 of the trailer, which exists only after read; the long is cast to int.
    return (int) ProtoReader.getLong(this.trailer, 4);
  }

  public boolean hasFlag() {
    // True when the reply header carries field 1.
    return this.header.hasField(1);
  }

  public void clearCache() {
    this.image = null;
    this.decodedImage = null;
  }

  public boolean isReadOnly() {
    return true;
  }

  public boolean isDirty() {
    return true;
  }

  public int getVersion() {
    return 49;
  }

  public GlyphRenderer[] getPair() {
    return new GlyphRenderer[]{this.primary, this.fallback};
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the original throwable propagates as is. The
    // RuntimeException return type lets callers write throw.
    throw (T) thrown;
  }
}

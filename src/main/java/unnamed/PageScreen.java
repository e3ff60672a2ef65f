/*
 * Pop-up menu about a point on the map, titled with the point's address once it is known. onEnter
 * starts two requests: a ServerMessage whose answer arrives in onRequestDone and clears busy, and
 * a GameWidget page loader, submitted to NetworkSender, whose completion arrives in refresh and
 * clears pending. maybeBuild rebuilds the menu under lock only after both are cleared, and marks
 * it loaded so that tickFrame asks for a repaint. handleEvent records the chosen entry in state
 * and logs it, and tickFrame deactivates the screen when the sender's source changes.
 */
package unnamed;

public final class PageScreen extends FormScreen implements PageListener {
  public static final String firstKey = AppContext.lookup(63);
  public static final String secondKey = AppContext.lookup(61);
  public static final String thirdKey = AppContext.lookup(343);
  public static final String fourthKey = AppContext.lookup(356);
  public static final String titleKey = AppContext.lookup(479);
  public static final String agreeKey = AppContext.lookup(229);
  public static final String settingsKey = AppContext.lookup(426);
  public static final String declineKey = AppContext.lookup(28);
  public static final String skipKey = AppContext.lookup(433);
  /**
   * Keeps paint and maybeBuild apart, so no frame is drawn from a half-built menu.
   */
  private final Object lock = new Object();
  private final NetworkSender sender;
  // The shared screen resources: screen size, and the marker of the point the pop-up is about.
  private final CharFormatter display = resources;
  private String address;
  private boolean accepted;
  private GameWidget pageLoader;
  private ServerMessage request;
  private int minWidth;
  /**
   * Set after a rebuild and cleared by paint, so tickFrame asks for one repaint.
   */
  private boolean loaded;
  private boolean pending;
  private boolean busy;
  private ItemList lastSource;
  /**
   * 0 on entry; handleEvent sets 1 to 5 for the chosen entry.
   */
  public int state;

  public final void paint(Canvas2 g) {
    synchronized (lock) {
      loaded = false;
      display.drawBackground(g, display.width >> 1, display.height >> 1);
      super.paint(g);
    }
  }

  private void maybeBuild() {
    synchronized (lock) {
      if (busy || pending) {
        return;
      }
      build();
      loaded = true;
    }
  }

  /**
   * The focused index is kept across the rebuild because the items are recreated. The panel is 80%
   * of the screen wide and half of (height minus a line) minus padding minus 4 high: a 320-high
   * screen with 20-pixel lines gives 150 minus padding minus 4.
   */
  public final void build() {
    int focusedIndex;
    if (menu != null) {
      focusedIndex = menu.indexOf(menu.getFocusedItem());
    } else {
      focusedIndex = -1;
    }
    minWidth = 0;
    int panelWidth = display.width * 80 / 100;
    int panelHeight = (display.height - CharFormatter.getLineHeight() >> 1) - CharFormatter.padding - 4;
    layout = new FramedBox(0, CharFormatter.padding, panelWidth, panelHeight, false);
    menu = CharFormatter.createContainer(layout);
    layout.setChild(menu);
    String title;
    // The title is agreeKey while the page is loading, then the address, or titleKey when none was
    // found.
    if (!pending) {
      if (address != null) {
        title = address;
      } else {
        title = titleKey;
      }
    } else {
      title = agreeKey;
    }
    TextView titleText = new TextView(boldText, title);
    titleText.setFont(Base64.fontFor(menu));
    Base64.addItem(menu, titleText);
    if (Codec.isEnabled()) {
      addLink(firstKey, true);
      addLink(secondKey, true);
    }
    if (!busy) {
      if (!accepted) {
        addLink(skipKey, false);
      } else {
        addLink(settingsKey, true);
      }
    } else {
      addLink(declineKey, false);
    }
    addLink(thirdKey, true);
    addLink(fourthKey, true);
    menu.ensureSelectedVisible();
    // minWidth holds the widest label plus 8; when the menu has room beyond that and the
    // scrollbar, it is widened to the frame's inner width.
    if (menu.width - 8 - menu.scrollbarWidth - minWidth > 0) {
      menu.setWidth(layout.getInnerWidth());
    }
    // The highlight sits at ((width plus margin) >> 1, (height minus line height) >> 1), and the
    // panel is centred: width 240 with a 192-wide panel gives x 24.
    int panelX = display.width + CharFormatter.getHorizontalMargin() >> 1;
    int panelY = display.height - CharFormatter.getLineHeight() >> 1;
    layout.setX(display.width - layout.width >> 1);
    layout.setHighlight(panelX, panelY);
    if (focusedIndex >= 0) {
      Item focusedItem = menu.itemAt(focusedIndex);
      focusedItem.repaintIfActive();
      menu.applyItemBounds(focusedItem);
    } else {
      menu.selectFirstFocusable();
    }
  }

  /**
   * Both flags are set before the requests go out, so maybeBuild waits for both answers; the
   * request is disabled before sendPending.
   */
  public final void onEnter() {
    EventLog.appendEvent((short) 16, "c", EventLog.joinPipe(new String[]{"a=o", "i="}));
    state = 0;
    lastSource = sender.getSource();
    loaded = false;
    address = null;
    accepted = false;
    pageLoader = null;
    request = null;
    NetworkSender queue = NetworkSender.getInstance();
    request = null;
    pageLoader = null;
    pending = false;
    busy = false;
    busy = true;
    ItemList messageSource = sender.getSource();
    request = new ServerMessage(this, messageSource);
    pending = true;
    ItemList pageSource = sender.getSource();
    int viewWidth = sender.getViewWidth();
    int viewHeight = sender.getViewHeight();
    int pageSize = sender.getZoom().level;
    pageLoader = new GameWidget(pageSource, viewWidth, viewHeight, pageSize);
    pageLoader.listener = this;
    if (request != null) {
      request.enabled = false;
    }

    if (request != null) {
      request.sendPending();
    }

    if (pageLoader != null) {
      queue.submit(pageLoader);
    }

    super.onEnter();
  }

  /**
   * The back key (secondTo 8) returns 1 without changing state; keys that activate no item give 4.
   * skipKey and declineKey leave state at 0 and log nothing.
   */
  public final int handleEvent(KeyStroke keyStroke) {
    if (keyStroke.secondTo != 8) {
      if (menu.getKeyIndex(keyStroke) != -3) {
        return 4;
      }

      caption = ((WrappedLabel) menu.getCurrentOrNull()).getName();
      int eventId = -1;
      if (firstKey.equals(caption)) {
        eventId = 30;
        state = 2;
      } else if (secondKey.equals(caption)) {
        state = 1;
        eventId = 31;
      } else if (thirdKey.equals(caption)) {
        eventId = 33;
        state = 3;
      } else if (settingsKey.equals(caption)) {
        state = 5;
        eventId = 32;
        Codec.clearState();
      } else if (fourthKey.equals(caption)) {
        eventId = 41;
        state = 4;
      }

      if (eventId != -1) {
        EventLog.appendEvent((short) 16, "c", EventLog.joinPipe(new String[]{"a=s",
            new StringBuffer().append("i=").append(eventId).toString()}));
      }
    }

    return 1;
  }

  public final void onExit() {
    super.onExit();
    EventLog.appendEvent((short) 16, "c", EventLog.joinPipe(new String[]{"a=c", "i="}));
  }

  public final void refresh() {
    if (active && pageLoader != null && pageLoader.paused) {
      pending = false;
      if (pageLoader.getItemCount() > 0) {
        address = pageLoader.getItem(0).getAddress();
      }
      maybeBuild();
    }

  }

  /**
   * Answers to an earlier request are ignored.
   */
  public final void onRequestDone(ServerMessage response) {
    if (active && response == request) {
      busy = false;
      accepted = response.isValid();
      maybeBuild();
    }

  }

  public final boolean tickFrame(boolean forced) {
    if (!sender.getSource().equals(lastSource)) {
      deactivate();
    } else if (super.tickFrame(forced) || loaded) {
      return true;
    }

    return false;
  }

  /**
   * Tracks the widest label as its boldText width plus 8, which build compares against the menu
   * width.
   */
  private WrappedLabel addLink(String key, boolean enabled) {
    WrappedLabel labelItem = createLabel(key, 4);
    labelItem.enabled = enabled;
    minWidth = Math.max(minWidth, boldText.stringWidth(key) + 8);
    return labelItem;
  }

  /** The address of the point, the pop-up's title; null until the page has it. */
  public final String getAddress() {
    return address;
  }

  public final Badge getMode() {
    return FontCatalog.backCancelCommand;
  }

  public PageScreen(NavigationController controller, NetworkSender sender) {
    super(controller);
    this.sender = sender;
  }
}

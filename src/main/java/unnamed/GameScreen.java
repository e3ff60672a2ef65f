package unnamed;

// A composite screen that has a "content" portion and, on touch devices,
// a row of three on-screen keys at the bottom.
public final class GameScreen extends AbstractScreen implements HistoryBounded {

	private static volatile boolean running = false;
    public static boolean isRunning() {
        return running;
    }

    // on-screen keys, only present on touch devices
    private final KeyboardKey centerKey;
    private final KeyboardKey leftKey;
    private final KeyboardKey rightKey;

    public boolean canGoBackNow() {
        return true;
    }

    // set when a repaint is requested, cleared after painting
    public boolean repaintNeeded;

    private final FlagState options;

    // set once a load result has arrived
    public boolean loaded;

    // error or OK mode...allow some actions or not
    public boolean finished;

    // current view shown, adapting to device, device rotation, and user input
    // events
    public ImageOps view;

    // the framed box the view is drawn in
    public FramedBox layout;

    // network
    private final NetworkSender screenManager;

    private final MapController stateHandler;

    // flushed when the screen is left
    private final Codec codec = Codec.getInstance();

    // id of the panorama the view shows (set by the view once it has loaded one)
    public String panoramaId;

    private final NetworkSender messageBox;

    // only one font for now, we need something to measure as well as draw with
    private final TextPainter font;
    private final int fontHeight;

    // image drawn at the top left of the view
    public ImageWrapper icon;

    //  the last pointer for scrolling
    private InputEvent lastPointer;

    public int heading;

    public boolean highlighted;

    // vertical position of the title in compact mode
    private static final int contentOffset = CharFormatter.headerHeight + 2;

    private int lastWidth, clippedWidth, paintCount;
    private String clippedText, lastText;

    // if the list shown is compact or not
    public boolean compactMode;

    private boolean isGridMode() {
        return (mode == VIEW_MODE_PAGES);
    }

    public boolean canSearch() {
        if (!finished && compactMode) {
            return true;
        }
        return false;
    }

    // scroll up key
    private static boolean isScrollUp(KeyStroke key) {
        if (key.secondTo == 3) {
            return true;
        }
        return false;
    }

    private static boolean isScrollDown(KeyStroke key) {
        if (key.secondTo == 4) {
            return true;
        }
        return false;
    }

    public int handleInput(InputEvent event) {

        if (!finished) {
            if (loaded) {
                int result;

                // check the on-screen keys first
                if (leftKey != null && centerKey != null && rightKey != null) {

                    if (leftKey.handleKey(event) == 3) {
                        moveView(false);
                        result = 3;
                    }
                    else if (centerKey.handleKey(event) == 3) {
                        moveView(true);
                        result = 3;
                    }
                    else if (rightKey.handleKey(event) == 3) {
                        result = 12;
                    }
                    else {
                        result = 4;
                    }
                } else {
                    result = 4;
                }
                // Result 4 means not consumed, so only then does the event go on to the content
                // area.
                if (result != 4) {
                    return result;
                }

                boolean inArea;
                if (!canSearch()) {
                    // Box coordinates are relative, so the event position is shifted by the box
                    // origin before the test.
                    inArea = layout.contains(event.startX - layout.boxX, event.startY - layout.boxY);
                }
                else {
                    inArea = true;
                }
                if (inArea) {

                    if (event.isPress()) {

                        // A press only records the pointer; the following drag events scroll
                        // relative to it.
                        lastPointer = event;
                        return 3;
                    }
                    if (event.isDrag()) {

                        if (lastPointer != null) {

                            // scale the drag distance to the view width
                            int delta = (lastPointer.startX - event.startX);
                            int w;
                            if (!compactMode) {
                                w = view.viewWidth;
                            }
                            else {
                                w = view.compactWidth;
                            }
                            // The drag in pixels is scaled so a drag across the full view width
                            // maps to 16384; a view width of zero would divide by zero.
                            int scaledDelta = delta * 16384 / w;
                            view.scroll(scaledDelta);
                        }
                        lastPointer = event;
                        return 4;
                    }
                    if (event.isLongPress()) {
                        moveView(true);
                        return 3;
                    }
                    if (event.isSubkindOneOrTwo()) {
                        // Clearing the last pointer stops the next drag from scrolling against a
                        // stale position.
                        lastPointer = null;
                    }
                }
            }
            return 4;
        }
        // Once finished, input returns 1 instead of being handled by the view.
        return 1;
    }

    public int handleEvent(KeyStroke key) {

        CharFormatter.setBusy(false);
        if (!finished) {
            if (key.secondTo == 12) {
                return 9;
            }

            // find out which button was pushed
            boolean swap
                    = FontCatalog.backCancelCommand.
                    equals(getPrimaryKind())
                    && key.secondTo == 8;
            // The primary key with code 8 while the bold kind is shown skips the checks below
            // and closes the viewer (1); the tag kind with code 6 returns 14.
            if (!swap) {
                swap = FontCatalog.moreCommand
                        .equals(getSecondaryKind())
                        && key.secondTo == 6;
                if (swap) {
                    CharFormatter.setBusy(true);
                    return 14;
                }
                // Repeated key events skip the '#' shortcut and all view actions.
                if (!key.repeated) {
                    boolean hk
                            = (key.getFirstChar() == '#');
                    if (hk) {
                        return 12;
                    }
                    if (loaded) {

                        // check if the user clicked on a link
                        boolean link
                                = FontCatalog.backCommand.
                                equals(getPrimaryKind())
                                && key.secondTo == 8;

                        if (!link) {
                            link
                                    = FontCatalog.fullScreenCommand.
                                    equals(getSecondaryKind())
                                    && key.secondTo == 6;
                        }

                        if (link) {

                            // toggle the layout
                            view.setWrap(!view.compactLayout);
                            return 3;

                        } else if (isScrollUp(key)) {
                            view.scrollBy(-1);
                            return 3;
                        } else if (isScrollDown(key)) {
                            view.scrollBy(1);
                            return 3;
                        }

                        boolean forward
                                = (key.secondTo == 1);
                        // Digits '6' and '4' move forward and back only when the view can
                        // move.
                        if (!forward && view.canMove()) {
                            forward = (key.getFirstChar() == '6');
                        }

                        if (forward) {
                            moveView(true);
                            return 3;
                        }

                        boolean back
                                = (key.secondTo == 2);
                        if (!back && view.canMove()) {
                            back = (key.getFirstChar() == '4');
                        }

                        if (back) {
                            moveView(false);
                            return 3;
                        }
                    }

                    // An unhandled key in the full layout returns 11; in compact mode it returns
                    // 4.
                    if (!compactMode) {
                        return 11;
                    }
                }

                return 4;
            }
        }
        return 1;
    }

    public void paint(Canvas2 c) {


        if (!finished) {

            // paintCount is incremented on every frame before drawing, even if drawing later
            // fails.
            paintCount++;

            try {

                CharFormatter mod
                        = CharFormatter.current();

                int viewWidth;
                int viewHeight;
                int x;
                int y;
                int textY;

                if (!compactMode) {
                    viewWidth = view.viewWidth;
                    viewHeight = view.viewHeight;

                    // always center this image in any alloted portion of display
                    x = layout.boxX + ((layout.boxWidth - viewWidth) >> 1);
                    y = layout.boxY + ((layout.boxHeight - viewHeight) >> 1);

                    // paint the selection icon in the middle of the screen
                    int halfWidth = mod.width >> 1;
                    int halfHeight = mod.height >> 1;

                    resources.paintIcon(c, halfWidth, halfHeight, PathRasterizer.subpixelIndex(heading));

                    // shift the title just down for cleaner appearance
                    textY = y + 1;

                    layout.draw(c, 0, 0);

                    // The key row is drawn only when there is somewhere to move to and the device
                    // has a pointer, which is also when the keys were created.
                    if (view.canMove() && AppContext.hasPointer()) {

                        centerKey.drawAt(c, 0, 0);
                        leftKey.drawAt(c, 0, 0);
                        rightKey.drawAt(c, 0, 0);
                    }

                } else {

                    viewWidth = view.compactWidth;
                    viewHeight = view.compactHeight;
                    y = 0;
                    textY = contentOffset;

                    c.setColor(0);
                    x = 0;
                    c.setClip(0, 0, mod.width, mod.height);
                }

                if (icon != null) {
                    c.drawImage(icon, x, y);
                }

                int subWidth = viewWidth - 4;
                int textX = x + 2;

                String text = view.getText();

                if (!StringUtil.isEmpty(text)) {

                    // update the clipped text only if needed, good on slower machines
                    if (!text.equals(lastText)
                            || subWidth != lastWidth) {

                        clippedText = LayoutBox.clipText(text, font, subWidth, true, "...");

                        clippedWidth = font.stringWidth(clippedText);

                        lastText = text;
                        lastWidth = subWidth;
                    }

                    int centeredX = textX + ((subWidth - clippedWidth) >> 1);

                    // shadow and text
                    c.applyFont(font);
                    c.setColor(0);

                    // The dark copy drawn one pixel down and right under the white text gives a
                    // shadow.
                    c.drawText(clippedText, centeredX + 1, textY + 1);

                    c.setColor(0xffffff);
                    c.drawText(clippedText, centeredX, textY);
                }

                view.drawContent(c, x, y, subWidth + 4,
                        viewHeight, compactMode, heading, highlighted);

                if (view.hasFooter()) {

                    int windowWidth
                            = mod.width;

                    int halfWidth
                            = windowWidth / 2;

                    int footerY = textY + fontHeight + 2;

                    int footerX = halfWidth - resources.getIconWidth() / 2;

                    resources.paintIcon(c, footerX, footerY);

                }

                // tell status line what this view is saying
                messageBox.setStatus(view.getHint());

            } finally {

                view.endFrame();
                repaintNeeded = false;
            }

        } else {
            // A finished screen does not paint; it deactivates itself instead.
            deactivate();
        }
    }

    private int getRightKeyX() {
        int windowWidth
                = resources.width;
        
        if (AppContext.hasSoftKeys()) {
            windowWidth -= resources.getKeyWidth();
        }
        // Keys sit from the right edge, leaving one key width extra on soft-key devices; centre
        // and left keys are each one more key width further left.
        return windowWidth - resources.getKeyWidth();
    }

    private int getLeftKeyX() {
        return getCenterKeyX() - resources.getKeyWidth();
    }

    private int getCenterKeyX() {
        return getRightKeyX() - resources.getKeyWidth();
    }

    private int getKeyY() {
        int footerHeight
                = (resources.bottomMargin + resources.getKeyHeight());

        return resources.height - footerHeight;
    }

    private void requestRepaint() {
        repaintNeeded = true;
        theme.repaint();
    }

    public boolean tickFrame(boolean force) {

        // A screen with a footer keeps repainting while resources are ready, not only when a
        // repaint was requested.
        return repaintNeeded
                || (view.hasFooter()
                && resources.isReady());
    }

    private void layoutCanvas() {
        if (!finished) {

            Location window = resources;
            int width = window.width;
            int height = window.height;

            // leave room for the header in portrait mode
            boolean portrait = width <= height;

            int y = 0;
            if (portrait) {
                y = CharFormatter.headerHeight;
            }

            // the box uses the width less the padding and about half the height
            width -= CharFormatter.padding * 2;
            height = (height / 2) - y + CharFormatter.getCenterOffsetY() - 4;

            // 1777777 / 1000000 is about 16/9; e.g. a height of 180 allows a width of 319.
            int ratio = 1777777;

            // keep a 16:9 aspect ratio
            int maxWidth = ratio * height / 1000000;
            // If the 16:9 width does not fit, width is the limit and height is derived from it
            // instead.
            if (maxWidth > width) {
                maxWidth = width;
                height = width * 1000000 / ratio;
            }

            width = maxWidth;

            // ensure even dimensions
            width &= (~1);
            height &= (~1);

            // center it
            int x = (resources.width - width) / 2;

            layout = new FramedBox(x, y, width, height, true);

            int centerX = (window.width / 2) + CharFormatter.getCenterOffsetX();
            int centerY = (window.height / 2) + CharFormatter.getCenterOffsetY();
            layout.setHighlight(centerX, centerY);

            // 1 border inside
            width = layout.getInnerWidth() - 2;
            // The view gets the inner width and the header height, each less one pixel of border
            // on both sides.
            height = (layout.getHeaderHeight() - 2);

            // refit the view into the box
            view.setViewport(width, height, resources.width, resources.height);

            // resize buttons too
            if (AppContext.hasPointer()) {

                centerKey.setBounds(getCenterKeyX(), getKeyY(),
                        resources.getKeyWidth(), resources.getKeyHeight());
                leftKey.setBounds(getLeftKeyX(), getKeyY(),
                        resources.getKeyWidth(), resources.getKeyHeight());
                rightKey.setBounds(getRightKeyX(), getKeyY(),
                        resources.getKeyWidth(), resources.getKeyHeight());
            }
        }
    }
  private ItemList pendingList = null;
  private String pendingTitle = null;
  private int pendingIndex;
  private Canvas2[] menuItems;
  private int mode;

    public GameScreen(NavigationController nav, Config prefs,
                      NetworkSender screenManager, NetworkSender manager, MapController stateHandler) {
        super(nav, prefs);

        options = FlagState.getInstance();

        // hook to screens/notifier convenience methods
        this.screenManager = screenManager;
        this.messageBox = manager;
        this.stateHandler = stateHandler;

        // default font used to show a list
        font = AppContext.instance().fontSystem().createFont(
                1, false, false, 0, false);
        fontHeight = font.getFontHeight();

        AppContext.instance().fontSystem().createFont(1,
                false, false, 0, false);

        // register this screen
        Registry.register(this);

        // The keys are built only on pointer devices; every other use must check hasPointer or
        // null first.
        if (AppContext.hasPointer()) {
            leftKey = new KeyboardKey(getLeftKeyX(), getKeyY(),
                    '\ued35', '\ued36');
            centerKey = new KeyboardKey(getCenterKeyX(), getKeyY(),
                    '\ued33', '\ued34');
            rightKey = new KeyboardKey(getRightKeyX(), getKeyY(),
                    '\ued37', '\ued38');
        } else {
            rightKey = null;
            centerKey = null;
            leftKey = null;
        }
    }

    public void onRelease() {
        if (view != null) {
            view.release();
        }
    }

    public void onHide() {
        if (view != null) {
            view.hide();
        }
    }

    public void onEnter() {

        running = true;
        options.reset();
        CharFormatter.reset();

        repaintNeeded = false;
        loaded = false;
        finished = false;

        // the paged mode needs its own kind of view
        if (isGridMode()) {
            // Page mode needs a RouteNavigator because the cast in the switch below depends on it.
            view = new RouteNavigator(this, 130);
        } else {
            view = new ImageOps(this, 100);
        }

        // tell the view how much screen is available
        layoutCanvas();

        // hand the pending data to the view
        switch (mode) {
            case VIEW_MODE_ITEMS:
              view.setList(pendingList, heading);
                break;

            case VIEW_MODE_TITLE_ITEMS:
              view.setListWithTitle(pendingTitle, pendingList);
              break;

            case VIEW_MODE_PAGES:
                ((RouteNavigator) view).setPages(pendingIndex, menuItems);
                break;
        }

        compactMode = view.compactLayout;

        // The level is raised only in list modes with no saved options, to 15 in low memory or 18
        // otherwise, and never lowered.
        if (!isGridMode() && options.isEmpty()) {

            int level;
            if (stateHandler.isLowMemory()) {
                level = 15;
            } else {
                level = 18;
            }

            if (screenManager.getZoom().level < level) {
                stateHandler.setLevel(level);
            }
        }
    }

    public void onLayout() {
        layoutCanvas();
    }

    public void onExit() {

        options.dump();
        running = false;
        if (view != null) {
            view.close();
            view = null;
        }

        // have things reset
        icon = null;
        highlighted = false;
        pendingList = null;
        pendingTitle = null;
        // -1 marks no pending page index until the next showMenu call.
        pendingIndex = -1;
        menuItems = null;

        messageBox.setStatus(null);

        codec.flush();
    }

    // called when loading has finished; null means it failed
    public void onLoadResult(CharFormatter mod) {
        // A non-null result marks the screen loaded; null shows message 428 and finishes the
        // screen.
        if (mod != null) {

            loaded = true;

            ItemList list = mod.list;

            // tell everybody else
            stateHandler.showResult(list);

            int position = view.openedHeading;

            CharFormatter.setState(view.panoramaId, list, position);

        } else {

            messageBox.show(
                    AppContext.getString(428), 2);
            finished = true;
        }

        requestRepaint();
    }

    public void setIcon(ImageWrapper icon) {
        this.icon = icon;

        // take over the current state of the view
        heading = view.currentHeading;
        // Copies the view state so paint can use it without asking the view again.
        highlighted = view.hasHighlight(true);
        compactMode = view.compactLayout;
        System.currentTimeMillis();
        CharFormatter.setSelection(heading);

        requestRepaint();
    }

    public void showError(String message) {

        finished = true;
        messageBox.show(message, 0);

        requestRepaint();
    }

    public void showMessage(String message) {
        messageBox.show(message, 2);
    }

  public void showList(ItemList items) {

    // Each show method stores its data and the mode before activating, because onEnter reads both
    // to fill the new view.
    mode = VIEW_MODE_ITEMS;
    this.pendingList = items;
    super.activate();
  }

  public void showListWithTitle(String title, ItemList items) {

    mode = VIEW_MODE_TITLE_ITEMS;
    this.pendingList = items;
    this.pendingTitle = title;
    super.activate();
  }

  public void showMenu(int sel, Canvas2[] items) {

    mode = VIEW_MODE_PAGES;
    this.pendingIndex = sel;
    this.menuItems = items;
    super.activate();
  }

  // moves the view to the next panorama ahead (true) or behind (false)
    private void moveView(boolean forward) {
        view.move(forward);
    }

    public int onEvent(KeyStroke key) {

        boolean consume;

        if (isScrollUp(key)) {
            consume = true;
        } else {
            consume = isScrollDown(key);
        }

        int result = 4;
        // Only scroll keys are consumed here; scrollBy(0) keeps the position.
        if (consume) {

            view.scrollBy(0);
            result = 3;
        }
        return result;
    }

    public Badge getPrimaryKind() {
        if (finished) {
            return FontCatalog.backCancelCommand;
        }
        if (view.compactLayout) {
            return FontCatalog.backCommand;
        }
        return FontCatalog.backCancelCommand;
    }

    public Badge getSecondaryKind() {

        if (finished) {
            return null;
        }
        // The link kind is offered only in the full layout when options are shallow.
        if (!view.compactLayout && options.isShallow()) {
            return FontCatalog.fullScreenCommand;
        }
        return FontCatalog.moreCommand;
    }

    public void releaseKeys() {
        if (AppContext.hasPointer()) {
            leftKey.resetPressed();
            centerKey.resetPressed();
            rightKey.resetPressed();
        }
    }

    public void trimHistory() {
        if (active && view != null) {
            view.trimHistory();
        }
    }
    private static final int VIEW_MODE_ITEMS = 0;
    private static final int VIEW_MODE_TITLE_ITEMS = 1;
    private static final int VIEW_MODE_PAGES = 2;
}

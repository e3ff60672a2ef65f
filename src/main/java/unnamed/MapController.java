package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import com.google.googlenav.GoogleNav;

/**
 * The application's hub. Config hands it every canvas event, OptionsMenu every command and the
 * UI queue (TaskQueue) the timer, finished requests and location events. It draws the map view,
 * the overlay panel, the status line and the menu, runs the navigation tasks over the map and
 * shows what other screens ask for: messages, results, routes, pages and links.
 */
public final class MapController implements AppShell, CommandHandler, RouteUpdate {
    /** Largest marker number of a result page; CharFormatter keeps one more slot. */
    private static final int MAX_MARKERS = 10;
    private static final long TIMER_PERIOD = 100L;
    private static final String TERMS_KEY = "TermsAccepted";
    private static final String VIEW_KEY = "MapView";
    private static final String MAP_TYPE_KEY = "MapType";

    private final GoogleNav app;
    private final NetworkSender mapView;
    private final Persistable2 settings;
    private final Config canvas;
    private final String helpTags;
    private final NetworkSender statusLine;
    private final Polygon layers;

    /** Shows the alerts other screens raise (show). */
    public MapController alerts;
    /** Runs work on the UI thread (Config.post): links from the invocation helper. */
    public Config invocationQueue;
    public NavigationController navigation;
    public Badge cancelCommand;
    /** The UI queue: timer ticks, finished requests, location events and network errors. */
    public TaskQueue uiQueue;

    private OptionsMenu menu;
    private SearchPanel results;
    private RouteStepController routeSteps;
    private MenuScreen choices;
    private WalkingDirectionsItem favourites;
    private Base64 panel;
    private Base64 hiddenPanel;
    private PageScreen popup;
    private TextPainter softKeyFont;
    private volatile boolean running;
    private volatile boolean started;
    private boolean paused;
    private boolean forcedAlert;
    private boolean satellite;
    private boolean traffic;
    private boolean followLocation;
    private int viewWidth;
    private int viewHeight;
    private ItemList dragStart;
    private int panRepeats;

    public MapController(GoogleNav app, NetworkSender mapView, Persistable2 settings, Config canvas,
            String helpTags, NetworkSender statusLine, Polygon layers) {
        this.app = app;
        this.mapView = mapView;
        this.settings = settings;
        this.canvas = canvas;
        this.helpTags = helpTags;
        this.statusLine = statusLine;
        this.layers = layers;
        this.alerts = this;
        this.invocationQueue = canvas;
        this.cancelCommand = FontCatalog.cancelCommand;
    }

    public static int getMaxValue() {
        return MAX_MARKERS;
    }

    /** Whether the terms were accepted in this or an earlier run. */
    public static boolean isTermsAccepted() {
        return Codec.getSettings().readPref(TERMS_KEY) != null;
    }

    /**
     * Builds the menu, the panels and the navigation controller, and puts the map where the last
     * run left it (or at the regional default).
     */
    public final void initialize() {
        this.uiQueue = new TaskQueue(this, canvas);
        settings.uiQueue = uiQueue;
        NetworkSender sender = NetworkSender.getInstance();
        if (sender != null) {
            sender.setListener(uiQueue);
        }
        this.viewWidth = canvas.getWidth();
        this.viewHeight = canvas.getHeight();
        this.softKeyFont = StyleFactory.createRegular(false);
        this.menu = new OptionsMenu(this, canvas, Codec.hasTraffic(), settings);
        this.results = new SearchPanel(this, mapView, statusLine, layers);
        this.routeSteps = new RouteStepController(this, mapView, statusLine, layers);
        this.choices = new MenuScreen(this, mapView, statusLine, layers);
        boolean accepted = isTermsAccepted();
        this.navigation = new NavigationController(canvas, menu, results, mapView, statusLine,
                settings, app, results, helpTags, routeSteps, accepted, null, this);
        this.favourites = new WalkingDirectionsItem(this, mapView, statusLine, navigation.getHotkeyTask());
        // The panels' menu is the map's.
        results.commandBar = menu;
        routeSteps.commandBar = menu;
        choices.commandBar = menu;
        favourites.commandBar = menu;
        restoreView();
        menu.reset();
    }

    /**
     * Starts the timer, shows the splash task until the map is ready and sends the version check.
     */
    public final void activate() {
        running = true;
        Thread timer = new Thread(new Ticker());
        timer.start();
        navigation.runSplashTask();
        if (AppContext.useNativeMenu) {
            menu.handleCommand(FontCatalog.menuCommand);
        }
        updateSoftKeys();
        NetworkSender.getInstance().send(new Canvas2(app, this));
    }

    /**
     * True once the splash task has ended; GoogleNav waits for this before the start view.
     */
    public final boolean isStarted() {
        return started;
    }

    /**
     * The first view after start: the terms when they were never accepted, else what's new.
     */
    public final void showStartView() {
        // Runs on the UI thread, like every other event of the controller.
        canvas.post(new Runnable() {
            public void run() {
                // What the last run stored: its search results and its route.
                results.restoreState();
                navigation.openCurrentPlace();
                navigation.onStart();
                updateSoftKeys();
                repaint();
            }
        });
    }

    public final void onPause() {
        paused = true;
        navigation.resumeCurrentTask();
    }

    public final void onResume() {
        paused = false;
        navigation.stopCurrentTask();
        repaint();
    }

    /**
     * Stops the timer; with keepState the map view and map type are stored for the next start.
     */
    public final void shutdown(boolean keepState) {
        running = false;
        if (keepState) {
            saveView();
            // Only what the map shows is kept: results or a route that Clear results hid, or that
            // another panel replaced, are not.
            if (panel != results) {
                results.setResults(null);
            }
            results.saveState();
            if (panel != routeSteps) {
                routeSteps.setRoute(null);
            }
            navigation.getDirectionsTask().saveDirections();
        }
    }

    /**
     * The version notice was put off (Cancel): back to the map.
     */
    public final void pause() {
        canvas.show();
        repaint();
    }

    /**
     * The version notice was answered with the download: an expired build ends here, any other
     * goes back to the map.
     */
    public final void resume() {
        if (forcedAlert) {
            app.exitApp();
            return;
        }
        canvas.show();
        repaint();
    }

    public final void showNotify() {
        if (started) {
            navigation.stopCurrentTask();
        }
        repaint();
    }

    public final void hideNotify() {
        if (started) {
            navigation.resumeCurrentTask();
        }
    }

    public final void sizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        mapView.setViewSize(width, height);
        if (navigation != null) {
            navigation.suspendCurrent();
        }
        if (menu != null) {
            menu.reset();
        }
        repaint();
    }

    public final void repaint() {
        canvas.repaint();
    }

    // ---- drawing

    public final void paint(Canvas2 g) {
        mapView.paint(g);
        if (panel == routeSteps) {
            paintRoute(g);
        }
        if (!started || navigation.hasCurrentTask()) {
            navigation.forwardPoint(g);
            AbstractScreen task = navigation.currentTask;
            if (task != null) {
                // The messages the screen in front gives the status line show over it.
                paintStatusLine(g);
                paintSoftKeys(g, task.getPrimaryKind(), task.getSecondaryKind());
            }
            // A screen that closed itself while painting (a sent form) leaves the map to this frame.
            if (task != null || !started) {
                return;
            }
        }
        favourites.paintBase(g);
        if (panel != null) {
            panel.paintBase(g);
            if (panel instanceof SearchPanel) {
                ((SearchPanel) panel).paintPanel(g);
            }
        } else {
            paintCrosshair(g);
        }
        if (popup != null && popup.active) {
            popup.paint(g);
        }
        paintStatusLine(g);
        menu.paint(g);
        paintSoftKeys(g, leftCommand(), FontCatalog.menuCommand);
    }

    /** The status line ends above the soft-key labels that full-screen mode draws. */
    private void paintStatusLine(Canvas2 g) {
        g.setClip(0, 0, viewWidth, AppContext.useCommands ? viewHeight : viewHeight - softKeyFont.getFontHeight() - 2);
        statusLine.paint(g);
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * The route overlay while the route panel shows: the shapes it put in the layer store (one
     * per transit step, or the whole path) as lines three pixels wide, dotted for walking.
     */
    private void paintRoute(Canvas2 g) {
        NodeContainer[] shapes = layers.getShapes();
        ItemList center = mapView.getCenter();
        ZoomLevel zoom = mapView.getZoom();
        if (shapes == null || center == null || zoom == null) {
            return;
        }
        int left = center.getPixelX(zoom) - viewWidth / 2;
        int top = center.getPixelY(zoom) - viewHeight / 2;
        for (int i = 0; i < shapes.length; i++) {
            if (!(shapes[i] instanceof StepShape)) {
                continue;
            }
            StepShape shape = (StepShape) shapes[i];
            ItemList[] points = shape.getPoints();
            if (points == null) {
                continue;
            }
            g.setGraphicsColor(shape.color);
            g.graphics.setStrokeStyle(shape.mode == 1 ? Graphics.DOTTED : Graphics.SOLID);
            for (int j = 1; j < points.length; j++) {
                if (points[j - 1] == null || points[j] == null) {
                    continue;
                }
                int x1 = points[j - 1].getPixelX(zoom) - left;
                int y1 = points[j - 1].getPixelY(zoom) - top;
                int x2 = points[j].getPixelX(zoom) - left;
                int y2 = points[j].getPixelY(zoom) - top;
                for (int d = -1; d <= 1; d++) {
                    g.drawLine(x1 + d, y1, x2 + d, y2);
                    g.drawLine(x1, y1 + d, x2, y2 + d);
                }
            }
        }
        g.graphics.setStrokeStyle(Graphics.SOLID);
    }

    private void paintCrosshair(Canvas2 g) {
        int x = viewWidth / 2;
        int y = viewHeight / 2;
        g.setGraphicsColor(0xffcc0000);
        g.drawLine(x - 6, y, x - 2, y);
        g.drawLine(x + 2, y, x + 6, y);
        g.drawLine(x, y - 6, x, y - 2);
        g.drawLine(x, y + 2, x, y + 6);
    }

    /**
     * In full-screen mode the soft-key labels are drawn at the bottom corners; with native
     * commands the platform shows them.
     */
    private void paintSoftKeys(Canvas2 g, Badge left, Badge right) {
        if (AppContext.useCommands) {
            return;
        }
        int height = softKeyFont.getFontHeight() + 2;
        int y = viewHeight - height;
        g.setGraphicsColor(0xc0000000);
        if (left != null) {
            g.fillRect(0, y, softKeyFont.stringWidth(left.text) + 6, height);
        }
        if (right != null) {
            g.fillRect(viewWidth - softKeyFont.stringWidth(right.text) - 6, y,
                    softKeyFont.stringWidth(right.text) + 6, height);
        }
        softKeyFont.setColor(0xffffffff);
        if (left != null) {
            softKeyFont.drawText(g, left.text, 3, y + 1);
        }
        if (right != null) {
            softKeyFont.drawText(g, right.text, viewWidth - softKeyFont.stringWidth(right.text) - 3, y + 1);
        }
    }

    /**
     * With native commands the soft keys follow the current task, or Search and Menu on the map.
     */
    private void updateSoftKeys() {
        AbstractScreen task = navigation.currentTask;
        if (task != null) {
            canvas.setSoftKeys(task.getPrimaryKind(), task.getSecondaryKind());
        } else {
            canvas.setSoftKeys(leftCommand(), AppContext.useNativeMenu ? null : FontCatalog.menuCommand);
        }
    }

    private Badge leftCommand() {
        if (panel != null && panel.getLeftCommand() != null) {
            return panel.getLeftCommand();
        }
        return panel != null ? OptionsMenu.cmdClear : OptionsMenu.cmdCompose;
    }

    // ---- keys and pointer

    public final void keyPressed(KeyStroke key) {
        if (paused) {
            return;
        }
        if (!started || navigation.hasCurrentTask()) {
            if (navigation.hasCurrentTask()) {
                // A back, cancel or exit command on the left soft key is the
                // back key (8) to the task; secondFrom keeps the soft key (GameScreen, WhatsNewScreen).
                Badge primary = navigation.currentTask.getPrimaryKind();
                if (key.secondTo == 5 && primary != null && (primary.commandType == Command.BACK || primary.commandType == Command.CANCEL || primary.commandType == Command.EXIT)) {
                    key = new KeyStroke(key.firstFrom, key.firstTo, key.secondFrom, 8, key.repeated);
                } else if (key.secondTo == 6 && navigation.currentTask.getSecondaryKind() == FontCatalog.SELECT_BADGE) {
                    // The Select command on the right soft key is the select key (7).
                    key = new KeyStroke(key.firstFrom, key.firstTo, key.secondFrom, 7, key.repeated);
                }
                handleTaskResult(navigation.handleKeyEvent(key), key);
            }
            return;
        }
        if (popup != null && popup.active) {
            handlePopupResult(popup.handleEvent(key));
            return;
        }
        if (menu.handleKey(key)) {
            repaint();
            return;
        }
        handleMapKey(key);
    }

    public final void keyReleased(KeyStroke key) {
        panRepeats = 0;
        if (started && navigation.hasCurrentTask()) {
            handleTaskResult(navigation.handleKeyRelease(key), null);
        }
    }

    private void handleMapKey(KeyStroke key) {
        switch (key.secondTo) {
            case 5:
                if (panel != null && panel.getLeftCommand() != null) {
                    // An open list or details offers its own command (Back) on the left soft key.
                    panel.onCommand(panel.getLeftCommand(), null);
                    updateSoftKeys();
                    repaint();
                } else {
                    executeCommand(leftCommand());
                }
                return;
            case 6:
                openMenu();
                return;
        }
        if (panel != null && panel.dispatchKey(key)) {
            // A link followed inside a details page (its HTML description) opens now, as do the
            // route's steps for the street-level viewer ('8' on the step list).
            String url = pendingUrl != null ? pendingUrl : streetViewData;
            pendingUrl = null;
            streetViewData = null;
            if (url != null) {
                openUrl(url);
            }
            updateSoftKeys();
            repaint();
            return;
        }
        if (panel != null && panel.coversMap()) {
            // The panel's open details or list cover the map: a key they leave goes nowhere.
            return;
        }
        // Pan by an eighth of the view, faster while the key repeats.
        int step = Math.max(viewWidth, viewHeight) / 8;
        if (key.repeated) {
            panRepeats = Math.min(panRepeats + 1, 4);
            step = step * (1 + panRepeats) / 2 + step;
        }
        switch (key.secondTo) {
            case 1:
                pan(0, -step);
                return;
            case 2:
                pan(0, step);
                return;
            case 3:
                pan(-step, 0);
                return;
            case 4:
                pan(step, 0);
                return;
            case 7:
                openPopup(mapView.getCenter());
                return;
            case 8:
                if (panel != null) {
                    executeCommand(OptionsMenu.cmdClear);
                }
                return;
        }
        switch (key.getFirstChar()) {
            case '1':
                zoom(true);
                return;
            case '3':
                zoom(false);
                return;
            case '*':
                executeCommand(OptionsMenu.cmdSelect);
                return;
            case '0':
                // Whenever the menu offers My location (OptionsMenu.toggleOptionalItem), naming '0'.
                if (settings.hasMenuKey()) {
                    executeCommand(OptionsMenu.cmdMenuKey);
                }
                return;
            case '2':
                if (!AppContext.isTouchMode() && (showsRefresh() || Codec.isSendSupported())) {
                    executeCommand(showsRefresh() ? OptionsMenu.cmdRefresh : OptionsMenu.cmdSendMenu);
                }
                return;
            case '7':
                if (!AppContext.isTouchMode() && Codec.hasTraffic()) {
                    executeCommand(showsNext() ? OptionsMenu.cmdNext : OptionsMenu.cmdDeleteItem);
                }
                return;
        }
    }

    public final void pointerEvent(InputEvent event) {
        if (paused) {
            return;
        }
        if (!started || navigation.hasCurrentTask()) {
            if (navigation.hasCurrentTask()) {
                handleTaskResult(navigation.handleTouch(event), null);
            }
            return;
        }
        if (popup != null && popup.active) {
            handlePopupResult(popup.handleInput(event));
            return;
        }
        if (menu.handlePointer(event)) {
            repaint();
            return;
        }
        if (event.isTap() && !AppContext.useCommands
                && event.startY >= viewHeight - softKeyFont.getFontHeight() - 2) {
            handleMapKey(KeyStroke.ofCode(event.startX < viewWidth / 2 ? 5 : 6));
            return;
        }
        if (panel != null && (panel.handleEvent(event) || panel.coversMap())) {
            repaint();
            return;
        }
        ZoomLevel zoom = mapView.getZoom();
        if (event.isPress() || event.isSecondPress()) {
            dragStart = mapView.getCenter();
        } else if (event.isDrag() && dragStart != null) {
            // source is the press point minus the pointer: the map centre moves the same way.
            mapView.setCenter(dragStart.offsetProjected((short) event.source.y, (short) event.source.x, zoom));
            repaint();
        } else if (event.isDragRelease()) {
            dragStart = null;
        } else if (event.isTap()) {
            dragStart = null;
            if (event.isLongPress()) {
                ItemList center = mapView.getCenter();
                openPopup(center.offsetProjected((short) (event.startY - viewHeight / 2),
                        (short) (event.startX - viewWidth / 2), zoom));
            }
        }
    }

    /**
     * Acts on a task's result: 1 finished (NavigationController.processTasks says what next), 2
     * leave, 3 consumed, 4 not consumed (the task covers the map: the key goes nowhere), 5 the
     * map's key (a task that shows the map, as the directions form picking a point on it); help
     * pages report their own codes.
     */
    private void handleTaskResult(int result, KeyStroke key) {
        AbstractScreen task = navigation.currentTask;
        switch (result) {
            case 1:
                handleFinished(navigation.processTasks());
                break;
            case 2:
                navigation.finishCurrentTask();
                break;
            case 5:
                // consumeKey keeps the task's own keys (menu, '*', select, back) from the map.
                if (key != null && started && !navigation.consumeKey(key)) {
                    handleMapKey(key);
                }
                break;
            case 13:
                // The location switch in help changed: help closes (its switch row keeps the old
                // label, which a second select would take for an unknown page) and the menu's
                // location item follows it.
                navigation.finishCurrentTask();
                menu.reset();
                break;
            case 14:
                // The street-level viewer's "More" soft key: help's street-level page, whose
                // notice (the view's note) leads to the report form (15). The viewer closes: it
                // would stay on top of the form (selectActiveTask); its note stays till a new view.
                navigation.finishCurrentTask();
                navigation.searchFor(AppContext.getString(425));
                break;
            case 15:
                // Help's notice: help closes (it would stay on top of the form) for the form.
                navigation.finishCurrentTask();
                navigation.runOptionsDialog();
                break;
            case 16:
                navigation.runSplashTask();
                break;
            default:
                break;
        }
        if (task != navigation.currentTask) {
            updateSoftKeys();
        }
        repaint();
    }

    /**
     * Codes from NavigationController.processTasks: 2/3 terms accepted/declined, 5 favourites
     * closed, GPS task codes 7 (location off), 8 (located), 9 (waiting), 11 (unavailable), 15
     * (cancelled), 13/14 the "did you mean" prompt's choice.
     */
    private void handleFinished(int code) {
        switch (code) {
            case 2:
                Codec.getSettings().putPref(TERMS_KEY, new byte[] {1});
                Codec.getSettings().savePrefs();
                navigation.refreshMapTask();
                break;
            case 3:
                // Terms declined: nothing is kept (NavigationController.canExit is false while the
                // terms are pending), so the store is wiped.
                app.quit();
                break;
            case 5:
                navigation.handleRouteUpdate(this, panel);
                break;
            case 6:
                // The refine screen's "Edit search...": the search box opens on its query.
                navigation.editSearch();
                break;
            case 7:
                showMessage(AppContext.getString(254), 2);
                break;
            case 8:
                showMyLocation();
                break;
            case 9:
                followLocation = true;
                showMessage(AppContext.getString(499), 2);
                break;
            case 11:
                showMessage(AppContext.getString(254), 2);
                break;
            case 13:
            case 14:
                // The ambiguous route's start (13) or end (14) candidates, to choose from.
                if (ambiguous != null) {
                    choices.setup(ambiguous, code == 13 ? 3 : 2);
                    showPanel(choices);
                }
                break;
            default:
                break;
        }
    }

    // ---- the map view

    private void pan(int dx, int dy) {
        ZoomLevel zoom = mapView.getZoom();
        mapView.setCenter(mapView.getCenter().offsetProjected((short) dy, (short) dx, zoom));
        followLocation = false;
        repaint();
    }

    private void zoom(boolean in) {
        ZoomLevel current = mapView.getZoom();
        ZoomLevel next = in ? current.zoomIn() : current.zoomOut();
        if (next != null) {
            mapView.setZoom(next);
            repaint();
        }
    }

    public final void setLevel(int level) {
        ZoomLevel zoom = ZoomLevel.forLevel(level);
        if (zoom != null) {
            mapView.setZoom(zoom);
            repaint();
        }
    }

    public final void setSatelliteView(boolean on) {
        satellite = on;
        traffic = traffic && !on;
        mapView.setMapType((byte) (on ? 1 : traffic ? 2 : 0));
        Codec.getSettings().putPref(MAP_TYPE_KEY, new byte[] {(byte) (on ? 1 : 0)});
        if (menu != null) {
            menu.refreshCenter();
        }
        repaint();
    }

    /** Traffic is drawn over the map (not over satellite images). */
    private void setTraffic(boolean on) {
        traffic = on;
        if (on && satellite) {
            setSatelliteView(false);
        }
        mapView.setMapType((byte) (on ? 2 : satellite ? 1 : 0));
        repaint();
    }

    /** The traffic slot ('7') offers Hide traffic while traffic is shown, else Show traffic. */
    public final boolean showsNext() {
        return traffic;
    }

    /**
     * The favourites slot ('2') offers Add favorite while a result or route is shown, else Edit
     * favorites.
     */
    public final boolean showsRefresh() {
        return panel == null;
    }

    /** Share location is always possible: it sends the map centre. */
    public final boolean canCopy() {
        return true;
    }

    private void showMyLocation() {
        if (settings.isFixed()) {
            mapView.setCenter(settings.getLatLng());
            followLocation = true;
            repaint();
        }
    }

    private void restoreView() {
        byte[] type = Codec.getSettings().readPref(MAP_TYPE_KEY);
        satellite = type != null && type.length > 0 && type[0] == 1 && Codec.hasSatellite();
        mapView.setMapType((byte) (satellite ? 1 : 0));
        byte[] view = Codec.getSettings().readPref(VIEW_KEY);
        ItemList center = null;
        ZoomLevel zoom = null;
        if (view != null && view.length == 9) {
            // int row, int column, byte zoom level: the layout Codec.readPoint reads.
            center = Codec.readPoint(new java.io.DataInputStream(new java.io.ByteArrayInputStream(view)));
            zoom = ZoomLevel.forLevel(view[8]);
        }
        if (center == null || zoom == null) {
            center = Codec.defaultLatLon();
            zoom = Codec.defaultZoom();
        }
        mapView.setZoom(zoom);
        mapView.setCenter(center);
    }

    private void saveView() {
        try {
            ZoomLevel zoom = mapView.getZoom();
            ItemList center = mapView.getCenter();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeInt(center.projectLatitude(zoom));
            output.writeInt(center.projectLongitude(zoom));
            output.writeByte(zoom.level);
            Codec.getSettings().putPref(VIEW_KEY, buffer.toByteArray());
            Codec.getSettings().savePrefs();
        } catch (IOException e) {
            EventLog.recordError("FLASH", e);
        }
    }

    // ---- menu

    private void openMenu() {
        if (AppContext.useNativeMenu) {
            return;
        }
        menu.updateSelectionMark();
        menu.toggleOptionalItem();
        repaint();
    }

    /**
     * Runs a menu command (labels from OptionsMenu's static block). New search, Directions, the
     * help entry and Edit favorites go to NavigationController.handleEvent, which tells them apart
     * by label; the rest are the map's own.
     */
    public final void executeCommand(Badge command) {
        OptionsMenu.reportCommand(command);
        menu.closeMenu();
        if (command == OptionsMenu.cmdCompose || command == OptionsMenu.cmdRemove
                || command == OptionsMenu.cmdSave || command == OptionsMenu.cmdRefresh) {
            navigation.handleEvent(new FormatterResult(command), null);
        } else if (command == OptionsMenu.cmdOpen) {
            // Find places: the search box, as New search.
            navigation.handleEvent(new FormatterResult(OptionsMenu.cmdCompose), null);
        } else if (command == OptionsMenu.cmdHelp) {
            navigation.handleEvent(new FormatterResult(OptionsMenu.cmdSave), null);
        } else if (command == OptionsMenu.cmdCut) {
            // Map type: map or satellite.
            if (Codec.hasSatellite()) {
                setSatelliteView(!satellite);
            }
        } else if (command == OptionsMenu.cmdMenuKey) {
            navigation.runGpsTask();
        } else if (command == OptionsMenu.cmdSelect) {
            navigation.handleStarKey(new KeyStroke('*', '*', 0, false));
        } else if (command == OptionsMenu.cmdDeleteItem || command == OptionsMenu.cmdNext) {
            // Show traffic / Hide traffic.
            setTraffic(command == OptionsMenu.cmdDeleteItem);
            menu.refreshCenter();
        } else if (command == OptionsMenu.cmdSendMenu) {
            // Add favorite: the result or route shown, else the favourites list to store the view.
            if (panel != null) {
                navigation.handleUrl("hotkey:", null, panel);
            } else {
                navigation.getHotkeyTask().resetRoute();
            }
        } else if (command == OptionsMenu.cmdCopy) {
            // Share location: the map centre as the text of a message.
            open("sendsms:[" + mapView.getCenter().format() + "]");
        } else if (command == OptionsMenu.cmdClear) {
            hiddenPanel = panel;
            showPanel(null);
        } else if (command == OptionsMenu.cmdExit) {
            // Show results: the panel Clear results hid.
            if (hiddenPanel != null) {
                showPanel(hiddenPanel);
            }
        } else if (command == OptionsMenu.cmdEnter) {
            navigation.runOptionsDialog();
        } else if (command == OptionsMenu.cmdDismiss) {
            app.exitApp();
            return;
        }
        updateSoftKeys();
        repaint();
    }

    /**
     * Native commands (Config's command listener): the task's soft keys become keys 5 and 6,
     * everything else is a menu command.
     */
    public final void handleCommand(Object command, Displayable displayable) {
        Badge badge = (Badge) command;
        AbstractScreen task = navigation.currentTask;
        if (task != null && badge.equals(task.getPrimaryKind())) {
            keyPressed(KeyStroke.ofCode(5));
        } else if (task != null && badge.equals(task.getSecondaryKind())) {
            keyPressed(KeyStroke.ofCode(6));
        } else if (badge == FontCatalog.menuCommand) {
            openMenu();
        } else if (task == null && panel != null && badge == panel.getLeftCommand()) {
            keyPressed(KeyStroke.ofCode(5));
        } else if (task == null) {
            executeCommand(badge);
        }
    }

    /**
     * A command chosen on the map canvas is handled there; one of the controller's own alerts
     * returns to the map.
     */
    public final void onCommand(Badge badge, Object source) {
        if (source == canvas) {
            handleCommand(badge, canvas);
        } else {
            canvas.show();
            repaint();
        }
    }

    // ---- panels and popup

    private void showPanel(Base64 shown) {
        panel = shown;
        // The query of the results heads the map only while they show.
        mapView.setTitle(shown == results ? ((CharFormatter) results.model).getTitleText() : null);
        if (shown != null) {
            hiddenPanel = null;
        }
        menu.refreshRight();
        menu.refreshLeft();
        updateSoftKeys();
        repaint();
    }

    public final void setOverlay(Base64 overlay) {
        showPanel(overlay);
    }

    private void openPopup(ItemList point) {
        mapView.setCenter(point);
        if (popup == null) {
            popup = new PageScreen(navigation, mapView);
        }
        popup.activate();
        repaint();
    }

    /**
     * The point pop-up's choices (PageScreen.state): 2 directions from here, 1 directions to
     * here, 3 search results around it, 4 search nearby, 5 street-level imagery.
     */
    private void handlePopupResult(int result) {
        if (result == 1 || result == 2) {
            ItemList point = mapView.getSource();
            int state = popup.state;
            popup.deactivate();
            // The link's parts: the point, then the address the pop-up found for it (its title).
            String address = popup.getAddress();
            String place = point.format() + '\u0003' + (address != null ? address : point.format());
            if (state == 2) {
                navigation.handleUrl("dirfrom:" + place, null, null);
            } else if (state == 1) {
                navigation.handleUrl("dirto:" + place, null, null);
            } else if (state == 3) {
                showPoint(point);
            } else if (state == 4) {
                navigation.handleUrl("nearby:", null, null);
            } else if (state == 5) {
                navigation.sendLatLng(point);
            }
            updateSoftKeys();
        }
        repaint();
    }

    // ---- what other screens ask for

    public final void showMessage(String text, int kind) {
        statusLine.showMessage(text, kind);
        repaint();
    }

    /**
     * A directions request built by the wizard: it goes to the server; the reply comes back
     * through requestData and is shown with showElement.
     */
    public final void showMessage(Element request, boolean send) {
        if (send) {
            NetworkSender.getInstance().send(request);
        }
        showMessage(AppContext.getString(498), 1);
    }

    /**
     * A route on the map with its steps; play starts step-by-step navigation. A route without
     * steps yet (the directions panel's copy for earlier or later trips, or new options) is asked
     * for and shown when it arrives.
     */
    public final void showElement(Element route, boolean play) {
        if (route == null) {
            return;
        }
        if (route.selectedStep < 0) {
            // Trips with none chosen (kept at exit): the trip list, as when they arrived.
            navigation.showPlace(route);
            return;
        }
        if (route.size() == 0) {
            showMessage(route, true);
            return;
        }
        DirectionsPanel directions = navigation.getDirectionsTask();
        if (directions.directions != route) {
            // The directions panel holds the route shown: it saves it for the next start.
            directions.setModel(route);
        }
        routeSteps.setRoute(route);
        if (play && settings.isFixed() && route.canPlay()) {
            route.play();
        }
        // fit only measures: the view is centred and zoomed on the route's area.
        Area area = route.getArea(mapView);
        if (area != null) {
            mapView.setArea(area);
        }
        showPanel(routeSteps);
    }

    /** A route between two ends: submit asks for it (driving) at once, else the form opens with them. */
    public final void showTask(TaskQueue task, boolean submit) {
        if (submit) {
            showMessage(new Directions(task), true);
            return;
        }
        navigation.navigate(task.getFrom(), task.getTo(), null);
    }

    public final void showLocations(Codec from, Codec to) {
        navigation.sendLocationPair(from, to, navigation, null);
    }

    public final void showPoint(ItemList point) {
        if (point != null) {
            mapView.setCenter(point);
            followLocation = false;
            repaint();
        }
    }

    public final void showResult(ItemList point) {
        showPoint(point);
    }

    /**
     * A search around the map view: the query, its mode and flags, the result index to select, a
     * title and the source code logged with it. The reply comes back through requestData and
     * shows in the results panel.
     */
    public final void loadPage(String query, int mode, int flags, int index, String title, String source) {
        EventLog.appendEvent((short) 2, "", EventLog.joinPipe(new String[] {
            "q=" + query, "t=" + mode, "s=" + source}));
        NetworkSender.getInstance().send(new PlaceQuery(query, mode, flags, title, mapView));
        showMessage(AppContext.getString(498), 1);
    }

    public final void loadPage(String url, int mode, int flags, String title, Object extra, String source) {
        loadPage(url, mode, flags, -1, title, source);
    }

    /**
     * Links of pages, help and messages (BrowserView hands over every link that is not gmm:): KML
     * files load as a search, the program's own links (dirto:, search:, gmm: ...) go to
     * NavigationController.handleUrl, pages of the server open in the browser, the rest go to
     * the platform (open).
     */
    public final void openUrl(String link) {
        if (link.startsWith("http") && Codec.isKmlUrl(link)) {
            loadPage(link, 2, 3, -1, null, "k");
            return;
        }
        String base = Codec.getInstance().getBaseUrl();
        if (link.startsWith("http:") && base.length() > 0 && link.startsWith(base)) {
            navigation.sendSearch(link);
            return;
        }
        int colon = link.indexOf(':');
        // The panel shown is the source a hotkey: link stores (its result or route).
        if (colon == -1 || !navigation.handleUrl(link, link.substring(colon + 1), panel)) {
            open(link);
        }
    }

    /**
     * Phone numbers, web links and SMS from details go to the platform; sendsms:number[title]
     * (BaseSearchPanel's share link) goes as sms:number?body=title.
     */
    public final void open(String url) {
        if (url.startsWith("sendsms:")) {
            String rest = url.substring("sendsms:".length());
            int open = rest.indexOf('[');
            int close = rest.lastIndexOf(']');
            if (open == -1) {
                app.handleUrl("sms:" + rest);
            } else {
                String body = rest.substring(open + 1, close > open ? close : rest.length());
                app.handleUrl("sms:" + rest.substring(0, open) + "?body=" + body);
            }
        } else {
            app.handleUrl(url);
        }
    }

    /**
     * Logs an action that leaves the program; true tells GoogleNav to upload the log first.
     */
    public final boolean isActionTracked(short action) {
        return EventLog.logEventCode(action);
    }

    public final boolean isLowMemory() {
        return Runtime.getRuntime().totalMemory() < 2000000L;
    }

    /**
     * Network errors from TaskQueue.buildErrorInfo: one that will be retried shows on the status
     * line, a final one as an alert.
     */
    public final void showError(String title, String text, boolean retry) {
        if (retry) {
            showMessage(text, 0);
        } else {
            canvas.showAlert(title, text, false, new Badge[] {FontCatalog.acceptCommand}, this);
        }
    }

    /**
     * An alert over the canvas; its commands go to listener. forced marks one that must be
     * answered (the version check's expiry notice, which offers only the download).
     */
    public final void show(String title, String text, boolean forced, Badge[] options,
            CommandHandler listener) {
        forcedAlert = forced && options != null;
        canvas.showAlert(title, text, false, options, listener);
    }

    // ---- UI queue callbacks

    public final void onTimer() {
        if (paused || !running) {
            return;
        }
        boolean dirty = false;
        AbstractScreen task = navigation.currentTask;
        if (task != null) {
            dirty = task.tickFrame(false);
        }
        if (!started && !(navigation.currentTask instanceof SplashTask)) {
            started = true;
            updateSoftKeys();
            dirty = true;
        }
        if (popup != null && popup.active) {
            dirty |= popup.tickFrame(false);
        }
        if (task == null && panel != null) {
            dirty |= panel.tickView((int) TIMER_PERIOD);
        }
        dirty |= finishGpsTask();
        if (navigation.handleTimeout()) {
            dirty = true;
        }
        if (task != navigation.currentTask) {
            updateSoftKeys();
            dirty = true;
        }
        if (dirty) {
            repaint();
        }
    }

    /**
     * A request finished (on the UI thread, through the UI queue). A search shows its page in
     * the results panel, or says it found nothing. A route (Element kind 0 found, 2 ambiguous, 3
     * place not found, 6 a refreshed transit trip): a transit route goes to the directions panel,
     * another found route on the map; one with alternates for an end ("did you mean") to the
     * prompt, whose choosers put their place in it (finishSelection); anything else back to the
     * directions form with its message. Other requests only redraw.
     */
    public final void requestData(Persistable request) {
        // The reply of a search or route ends its "Loading...": its 3 s expiry is only looked at
        // when something repaints. Other replies leave the message their screen gave.
        if (request instanceof PlaceQuery || request instanceof Element) {
            statusLine.showMessage(null, 1);
        }
        if (request instanceof PlaceQuery) {
            PlaceQuery search = (PlaceQuery) request;
            navigation.setOverlayListener(search.getPage());
            if (search.showIn(results)) {
                showPanel(results);
            } else {
                showMessage(search.getError(), 2);
            }
        } else if (request instanceof Element) {
            Element route = (Element) request;
            if ((route.kind == 0 || route.kind == 6) && route instanceof TextElement) {
                navigation.showPlace(route);
            } else if (route.kind == 0) {
                showElement(route, true);
            } else if (route.hasLegs()) {
                ambiguous = route;
                navigation.addToOverlay(route);
            } else {
                navigation.addToRoute(route);
            }
        }
        repaint();
    }

    /**
     * A "my location" task with an outcome ends here, as a finished task would.
     */
    private boolean finishGpsTask() {
        AbstractScreen task = navigation.currentTask;
        if (task instanceof GpsTask && ((GpsTask) task).isDone()) {
            handleFinished(navigation.processTasks());
            updateSoftKeys();
            return true;
        }
        return false;
    }

    public final void onGpsFix() {
        AbstractScreen task = navigation.currentTask;
        if (task instanceof GpsTask) {
            ((GpsTask) task).onFix();
            finishGpsTask();
        } else if (followLocation) {
            showMyLocation();
        }
        navigation.handleTimeout();
        repaint();
    }

    public final void onGpsError(int code) {
        AbstractScreen task = navigation.currentTask;
        if (task instanceof GpsTask) {
            ((GpsTask) task).onError(code);
            finishGpsTask();
        }
        followLocation = false;
        showMessage(AppContext.getString(254), 2);
    }

    /**
     * There is no account screen in this program: the map comes back to front.
     */
    public final void onLoginRequest() {
        canvas.show();
        repaint();
    }

    /**
     * A new cell identity arrived: the location it gives is followed when "my location" is shown.
     */
    public final void onPhotoMapCellId() {
        if (followLocation) {
            showMyLocation();
        }
    }

    public final void requestEta(ViewHost host, boolean show) {
        if (show) {
            navigation.handleViewHost(host);
        }
    }

    // ---- the panels' view of the controller (Base64's navigator, manager, selector, input, view
    // and navigation): results, routes and choosers move the map and show themselves through it

    /** Work of the panels that waits for the UI thread (a saved search shown again): enqueue. */
    public MapController pending = this;
    /** Finds the origin of a page made for one point (SearchPanel.addSingleResult): find. */
    public MapController lookup = this;
    /** The link a page asked to open next. */
    public String pendingUrl;
    /** Street-level data of the route steps, for the street-level viewer. */
    public String streetViewData;
    /** A route waiting to be shown; cleared when the route panel takes a new one. */
    public Object pendingRoute;
    /** While set, choosers draw no icons over the map. */
    public boolean iconsHidden;

    private ItemList previousCenter;
    private Element ambiguous;

    /** Runs a job on the UI thread after the events already queued. */
    public final void enqueue(Runnable job) {
        canvas.post(job);
    }

    /** The origin of a one-result page: the point itself, or the map centre when it has none. */
    public final Object find(ItemList point) {
        return point != null ? point : mapView.getCenter();
    }

    /** The panel that drives the map now (route steps, results); null hides it. */
    public final void setController(Base64 driver) {
        showPanel(driver);
    }

    public final void bind(SearchPanel resultsPanel) {
        showPanel(resultsPanel);
    }

    public final void attach(MenuScreen chooser) {
        showPanel(chooser);
    }

    public final void closeScreen() {
        showPanel(null);
    }

    /** A place was chosen for an ambiguous end: the prompt comes back with it, its Done sends it. */
    public final void finishSelection() {
        if (ambiguous != null) {
            navigation.getOverlayTask().resetModel(ambiguous);
        }
        showPanel(null);
    }

    /** A route leaves the map: its shapes go. */
    public final void release(ViewHost route) {
        layers.setShapes(null);
        pendingRoute = null;
        repaint();
    }

    /** A new route (reversed) is asked for; it shows when it arrives (requestData). */
    public final void open(Element route, boolean play) {
        pendingRoute = route;
        showMessage(route, true);
    }

    /** The step list's alerts row: the service alerts of the trip's steps. */
    public final void openAlternative(Element route) {
        navigation.getMessageListPanel().setSource(route);
    }

    /** The route from My location is asked for again from the current position. */
    public final void recalculate(Element route) {
        route.setOrigin(GeoPoint.ofLatLng(settings.getLatLng()));
        showMessage(route, true);
    }

    /** A step change to another point of the route's line (at toIndex): the summary shows, the map moves there. */
    public final void animateBetween(String content, int fromIndex, int toIndex, int steps) {
        if (content != null) {
            showMessage(content, 2);
        }
        showPoint(((Element) routeSteps.getCurrentRoute()).getWaypoints()[toIndex]);
    }

    public final void showBounds(ItemList point) {
        showPoint(point);
    }

    public final Object getActiveDialog() {
        if (popup != null && popup.active) {
            return popup;
        }
        return navigation.currentTask;
    }

    /** Forgets the view kept before the last jump to a result. */
    public final void clearHistory() {
        previousCenter = null;
    }

    /** Moves the map to a result, keeping the view it leaves. */
    public final void openItem(ItemList target, boolean animate) {
        previousCenter = mapView.getCenter();
        showPoint(target);
    }

    /** Another page of a search (SearchPanel's previous/next): it is asked for; requestData shows it. */
    public final void openPage(CharFormatter page, boolean select) {
        NetworkSender.getInstance().send(new PlaceQuery(page, mapView));
        showMessage(AppContext.getString(498), 1);
    }

    public final void setFormatter(CharFormatter page) {
        showPanel(results);
    }

    /** The modify-search screen in a mode. */
    public final void setMode(byte mode) {
        navigation.setMode(mode);
    }

    /** A place chosen on a chooser or a result: the map goes there. */
    public final void select(Object key) {
        if (key instanceof ItemList) {
            showPoint((ItemList) key);
        }
    }

    /** A page's origin and the index it came from: the map goes to the origin. */
    public final void select(Object origin, Object index) {
        select(origin);
    }

    public final void selectItem(ItemList point) {
        showPoint(point);
    }

    public final void selectItem(ItemList point, boolean keepZoom) {
        showPoint(point);
    }

    /** The selection key of the map: its centre. */
    public final Object getCurrent() {
        return mapView.getCenter();
    }

    public final Object getValue() {
        return getCurrent();
    }

    /** Longitude span of the view, microdegrees. */
    public final int getDefaultWidth() {
        ZoomLevel zoom = mapView.getZoom();
        return (int) (360000000L * viewWidth / zoom.pixelSize);
    }

    /** Latitude span of the view, microdegrees. */
    public final int getDefaultHeight() {
        ZoomLevel zoom = mapView.getZoom();
        ItemList center = mapView.getCenter();
        short half = (short) Math.min(viewHeight / 2, Short.MAX_VALUE);
        return center.offsetProjected((short) -half, (short) 0, zoom).latitude
                - center.offsetProjected(half, (short) 0, zoom).latitude;
    }

    /** A tile arrived: the map is drawn again. */
    public final void onTileStored() {
        repaint();
    }

    // ---- RouteUpdate: a favourite recalled by the hotkey task moves the map

    public final void applyUpdate() {
        followLocation = false;
        showPanel(null);
    }

    public final PageScreen getStatusInfo() {
        if (popup == null) {
            popup = new PageScreen(navigation, mapView);
        }
        return popup;
    }

    /**
     * Posts a tick to the UI queue every TIMER_PERIOD ms while the controller runs.
     */
    private final class Ticker implements Runnable {
        public void run() {
            while (running) {
                uiQueue.scheduleTimer();
                try {
                    Thread.sleep(TIMER_PERIOD);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}

package unnamed;

import com.google.googlenav.GoogleNav;

/**
 * Routes user actions between high-level navigation tasks.
 */
public final class NavigationController {

  private final Persistable2 host;
  private NetworkSender sender;
  private Config config;
  private GoogleNav navigator;
  private Base64 screen;
  private boolean useMapTask;
  private final MapController pageLoader;
  private final NetworkSender locationProvider;
  private SearchPanel queryClient;
  private OptionsMenu actions;
  private DefaultScreen viewState;
  private RouteStepController formSource;
  private Codec pendingLocation;
  private DetailScreen addTask;
  private OptionsScreen overlayTask;
  private String pendingQuery;
  private DirectionsTask directionsTask;
  private Codec pendingDestination;
  private String queryText;
  private DirectionsWizard routeTask;
  private String queryType;
  private DirectionsPanel placeTask;
  private String queryParam;
  private HotkeyTask detailTask;
  private long pendingTimeout;
  private NetworkTask networkTask;
  private BrowserView searchTask;
  private AuthRequest listenerTask;
  private MessageListPanel cacheTask;
  private GpsTask gpsTask;
  private GameScreen streetViewTask;
  private OptionsDialog mapTask;
  private WhatsNewScreen refreshTask;
  private SplashTask splashTask;
  private AbstractScreen lastTask;
  public AbstractScreen currentTask;
  public AbstractScreen activeTask;
  public HelpScreen queryTask;

  public final void clearQuery() {
    queryType = null;
    queryText = null;
    queryParam = null;
  }

  public final void clearPending() {
    pendingDestination = null;
    pendingLocation = null;
    pendingQuery = null;
    pendingTimeout = 0;
  }

  public void searchFor(String query) {
    getQueryTask().activate();
    getQueryTask().showPage(query, true);
  }

  public void setOverlayListener(CharFormatter item) {
    listenerTask = new AuthRequest(this, item);
  }

  public void navigate(GeoPoint from, GeoPoint to, ProtoMessage message) {
    sendRequest(new TaskQueue(from, to, message));
  }

  private void loadUrl(String query, int mode, int flags) {
    pageLoader.loadPage(query, mode, flags, -1, null, "o");
  }

  private void loadUrlWithMode(String query, int mode) {
    pageLoader.loadPage(query, mode, 2, -1, null, "o");
  }

  public boolean isRouteActive() {
    return activeTask instanceof DirectionsPanel;
  }

  public byte getPreferredMode() {
    return listenerTask.phase;
  }

  public int handleKeyEvent(KeyStroke key) {
    return currentTask.handleEvent(key);
  }

  public int handleKeyRelease(KeyStroke key) {
    return currentTask.onEvent(key);
  }

  public int handleTouch(InputEvent event) {
    return currentTask.handleInput(event);
  }

  public void removeFromOverlay(Element element) {
    getOverlayTask().addModelRemoval(element);
  }

  public void addToOverlay(Element element) {
    getOverlayTask().addModel(element);
  }

  public void addToRoute(Element element) {
    getDirectionsWizard().setModelAdd(element);
  }

  public void removeFromRoute(Element element) {
    getDirectionsWizard().setModelRemove(element);
  }

  private void sendRequest(TaskQueue request) {
    getDirectionsWizard().setRoute(request);
  }

  public void sendLatLng(ItemList latLng) {
    getGameScreen().showList(latLng);
  }

  public void setMode(byte mode) {
    listenerTask.phase = mode;
    listenerTask.activate();
  }

  public void sendSearch(String query) {
    getBrowserView().activate();
    getBrowserView().navigate(query);
  }

  public void setStatusText(String text) {
    obtainDirectionsTask().mode = text;
    obtainDirectionsTask().activate();
  }

  /** The refine screen's Edit search: it closes, the search box's editor opens on its query. */
  public void editSearch() {
    listenerTask.deactivate();
    setStatusText("m");
    obtainDirectionsTask().edit(listenerTask.getTitle());
  }

  public NavigationController(Persistable2 host, NetworkSender network,
      SearchPanel searchPanel, MapController mapController) {
    this.host = host;
    this.locationProvider = network;
    this.queryClient = searchPanel;
    this.pageLoader = mapController;
  }

  public NavigationController(Config config,
      OptionsMenu menu,
      Base64 baseScreen,
      NetworkSender network,
      NetworkSender sender,
      Persistable2 settings,
      GoogleNav nav,
      Base64 screen,
      String queryText,
      RouteStepController source,
      boolean useMap,
      DefaultScreen viewState,
      MapController mapController) {
    actions = menu;
    this.viewState = viewState;
    pageLoader = mapController;
    host = settings;
    formSource = source;
    this.sender = sender;
    this.config = config;
    locationProvider = network;
    queryClient = (SearchPanel) baseScreen;
    navigator = nav;
    this.screen = screen;
    this.queryText = queryText;
    useMapTask = useMap;
  }

  public void openUrl(String url) {
    pageLoader.openUrl(url);
  }

  public void stopCurrentTask() {
    if (lastTask != null) {
      try {
        lastTask.onHide();
      } finally {
        lastTask = null;
      }
    }
  }

  public void resumeCurrentTask() {
    lastTask = currentTask;
    if (lastTask != null) {
      lastTask.onRelease();
    }
  }

  public void handleStarKey(KeyStroke key) {
    if (key.getFirstChar() == '*' && !getHotkeyTask().active) {
      getHotkeyTask().reload();
    }
  }

  public void openCurrentPlace() {
    Element place = DirectionsPanel.loadSaved(CharFormatter.getInstance().iconMap);
    if (place != null) {
      getDirectionsTask().setModel(place);
      pageLoader.showElement(place, place instanceof Directions);
    }
  }

  private static void saveLocationMemory(Codec codec) {
    RecentList memory = RecentList.open("locationMemory");
    if (codec.text != null) {
      memory.add(GeoPoint.ofText(codec.text));
    }
  }

  private static void saveQueryMemory(Codec codec) {
    RecordListBase memory = RecordListBase.open("queryMemory");
    if (codec.text != null) {
      memory.addEntry(codec.text);
    }
  }

  public final void submitFormatted(ProtoReader reader) {
    boolean hasQuery = StringUtil.isBlank(queryType);
    String label;
    if (hasQuery) {
      label = reader.getLabel();
    } else {
      label = queryType;
    }
    String subtitle;
    if (!hasQuery) {
      subtitle = null;
    } else {
      subtitle = reader.getSubtitle();
    }
    queryClient.addSingleResult(queryText, label, subtitle, queryParam,
        reader.getLatLng(), 0, 0);
  }

  public void addPending(Element element) {
    if (addTask == null) {
      addTask = new DetailScreen(this, pageLoader);
    }
    addTask.setModel(element);
  }

  public DirectionsPanel getDirectionsTask() {
    if (placeTask == null) {
      placeTask = new DirectionsPanel(this, formSource, sender, pageLoader);
    }
    return placeTask;
  }

  public void onStart() {
    if (useMapTask) {
      refreshMapTask();
    } else {
      EventLog.logEvent((short) 10, "i");
      getQueryTask().enableTerms();
      getQueryTask().activate();
    }
  }

  public void refreshMapTask() {
    if (WhatsNewScreen.shouldShow()) {
      if (refreshTask == null) {
        refreshTask = new WhatsNewScreen(this);
      }
      refreshTask.activate();
    }
  }

  public void runSplashTask() {
    if (splashTask == null) {
      splashTask = new SplashTask(this);
    }
    splashTask.activate();
  }

  public void runGpsTask() {
    if (gpsTask == null) {
      gpsTask = new GpsTask(this, locationProvider);
    }
    gpsTask.activate();
  }

  public MessageListPanel getMessageListPanel() {
    if (cacheTask == null) {
      cacheTask = new MessageListPanel(this, pageLoader);
    }
    return cacheTask;
  }

  public OptionsScreen getOverlayTask() {
    if (overlayTask == null) {
      overlayTask = new OptionsScreen(this, config);
    }
    return overlayTask;
  }

  public DirectionsTask obtainDirectionsTask() {
    if (directionsTask == null) {
      directionsTask = new DirectionsTask(this, config, false, getHotkeyTask(), actions);
    }
    return directionsTask;
  }

  public void runOptionsDialog() {
    if (mapTask == null) {
      mapTask = new OptionsDialog(this, sender, AppContext.getInstance().getPlatform());
    }
    mapTask.activate();
  }

  private HelpScreen getQueryTask() {
    if (queryTask == null) {
      queryTask = new HelpScreen(this, queryText, host);
    }
    return queryTask;
  }

  private BrowserView getBrowserView() {
    if (searchTask == null) {
      searchTask = new BrowserView(this, config, pageLoader);
    }
    return searchTask;
  }

  private GameScreen getGameScreen() {
    if (streetViewTask == null) {
      streetViewTask = new GameScreen(this, config, locationProvider, sender, pageLoader);
    }
    return streetViewTask;
  }

  public HotkeyTask getHotkeyTask() {
    if (detailTask == null) {
      detailTask = new HotkeyTask(this, config,
          AppContext.getInstance().getPlatform(), locationProvider, sender, actions);
    }
    return detailTask;
  }

  public DirectionsWizard getDirectionsWizard() {
    if (routeTask == null) {
      routeTask = new DirectionsWizard(this, locationProvider, host, config,
          getHotkeyTask(), sender, actions, DirectionsWizard.getFlags());
    }
    return routeTask;
  }

  public final GeoPoint toGeoPoint(Codec codec) {
    switch (codec.kind) {
      case 0:
        return GeoPoint.named(codec.text, null);
      case 1:
        return GeoPoint.named(codec.latLng.format(), codec.latLng);
      case 2:
        return GeoPoint.ofLatLng(host.getLatLng());
      case 3:
        return GeoPoint.atLatLng(locationProvider.getLocation());
      default:
        return null;
    }
  }

  public void showPlace(Element element) {
    getDirectionsTask().setModel(element);
    if (!element.isLoaded() || element.finished || element.state == 3) {
      getDirectionsTask().activate();
    }
  }

  public void handleViewHost(ViewHost vh) {
    if (!(vh instanceof TextElement)) {
      if (vh instanceof RecordWriter) {
        getDirectionsWizard().restoreRoute(((RecordWriter) vh).getRecord(), 4);
      } else {
        getDirectionsWizard().restoreRoute(((Directions) vh).getRecord(), 1);
      }
    } else {
      getDirectionsTask().activate();
    }
  }

  public void sendLocationPair(Codec fromCodec, Codec toCodec,
      NavigationController nav, ProtoMessage message) {
    int fromKind = fromCodec.kind;
    int toKind = toCodec.kind;
    TaskQueue task = new TaskQueue();
    if (fromKind != 4) {
      task.fromPoint = nav.toGeoPoint(fromCodec);
    }
    if (toKind != 4) {
      task.toPoint = nav.toGeoPoint(toCodec);
    }
    task.message = message;
    sendRequest(task);
  }

  public boolean consumeKey(KeyStroke key) {
    AbstractScreen currentTask = this.currentTask;
    if (currentTask != null && currentTask.canGoBack()
        && (key.secondFrom == 6 || key.firstTo == 42
            || key.secondTo == 7 || key.secondTo == 8)) {
      return true;
    }
    return false;
  }

  public void forwardPoint(Canvas2 image) {
    AbstractScreen currentTask = this.currentTask;
    if (currentTask != null) {
      currentTask.paint(image);
    }
  }

  public void cancelPlaceRoute() {
    if (placeTask != null) {
      placeTask.cancelRoute();
    }
  }

  public void refreshStreetView() {
    if (isStreetViewPending()) {
      streetViewTask.releaseKeys();
    }
  }

  private void logStats() {
    if (directionsTask != null) {
      EventLog.appendEvent((short) 2, "", EventLog.joinPipe(new String[]{
          "q=", "t=", "s=" + directionsTask.mode, "c=c"}));
    }
  }

  public void finishCurrentTask() {
    AbstractScreen currentTask = this.currentTask;
    if (currentTask != null) {
      if (directionsTask != null && directionsTask.active) {
        logStats();
      }
      currentTask.deactivate();
    }
  }

  public void suspendCurrent() {
    AbstractScreen currentTask = this.currentTask;
    if (currentTask != null) {
      currentTask.onLayout();
    }
  }

  public boolean isCurrentLaunched() {
    AbstractScreen currentTask = this.currentTask;
    if (currentTask != null && currentTask == listenerTask) {
      return true;
    }
    return false;
  }

  public boolean isCurrentRoute() {
    AbstractScreen currentTask = this.currentTask;
    if (currentTask != null && queryTask != null
        && currentTask == queryTask) {
      return true;
    }
    return false;
  }

  public boolean isStreetViewPending() {
    if (streetViewTask != null && streetViewTask.active && !streetViewTask.canSearch()) {
      return true;
    }
    return false;
  }

  public boolean canExit() {
    if (isCurrentRoute() && ((HelpScreen) currentTask).acceptingTerms) {
      return false;
    }
    return true;
  }

  public boolean hasCurrentTask() {
    if (currentTask == null) {
      return false;
    } else {
      return true;
    }
  }

  public boolean isCurrentDone() {
    AbstractScreen currentTask = this.currentTask;
    if (currentTask != null && !currentTask.canGoBackNow()) {
      return false;
    }
    return true;
  }

  public boolean isCurrentWaiting() {
    AbstractScreen currentTask = this.currentTask;
    if (currentTask != null && currentTask.canSearch()) {
      return true;
    }
    return false;
  }

  public final boolean hasPendingQuery() {
    if (queryText != null && pendingTimeout == 0) {
      return true;
    }
    return false;
  }

  public final boolean handleTimeout() {
    if (pendingTimeout != 0 && (host.isFixed() ||
        System.currentTimeMillis() > pendingTimeout)) {
      if (pendingQuery != null) {
        if (host.isFixed()) {
          locationProvider.setLocation(host.getLatLng());
        }
        loadUrlWithMode(pendingQuery, 2);
      } else if (pendingLocation != null) {
        setPendingLocations(pendingLocation, pendingDestination);
      }
      return true;
    }
    return false;
  }

  public void selectActiveTask() {
    AbstractScreen activeTask;
    if (searchTask != null && searchTask.active) {
      activeTask = searchTask;
    } else if (queryTask != null && queryTask.active) {
      activeTask = queryTask;
    } else if (networkTask != null && networkTask.active) {
      activeTask = networkTask;
    } else if (directionsTask != null && directionsTask.active) {
      activeTask = directionsTask;
    } else if (routeTask != null && routeTask.active) {
      activeTask = routeTask;
    } else if (placeTask != null && placeTask.active) {
      activeTask = placeTask;
    } else if (detailTask != null && detailTask.active) {
      activeTask = detailTask;
    } else if (listenerTask != null && listenerTask.active) {
      activeTask = listenerTask;
    } else if (addTask != null && addTask.active) {
      activeTask = addTask;
    } else if (cacheTask != null && cacheTask.active) {
      activeTask = cacheTask;
    } else if (overlayTask != null && overlayTask.active) {
      activeTask = overlayTask;
    } else if (gpsTask != null && gpsTask.active) {
      activeTask = gpsTask;
    } else if (streetViewTask != null && streetViewTask.active) {
      activeTask = streetViewTask;
    } else if (mapTask != null && mapTask.active) {
      activeTask = mapTask;
    } else if (refreshTask != null && refreshTask.active) {
      activeTask = refreshTask;
    } else if (splashTask != null && splashTask.active) {
      activeTask = splashTask;
    } else {
      activeTask = null;
    }
    currentTask = activeTask;
  }

  public int processTasks() {
    if (queryTask != null && queryTask.active) {
      int mode = 0;
      Boolean result = queryTask.takePendingResult();
      if (result == null) {
        if (networkTask == null) {
          networkTask = new NetworkTask(this, navigator.getHelpTags(),
              AppContext.getInstance().getDevice(), locationProvider);
        }
        networkTask.activate();
      } else if (!result) {
        mode = 3;
      } else {
        mode = 2;
      }
      queryTask.deactivate();
      return mode;
    }
    if (networkTask != null && networkTask.active) {
      networkTask.deactivate();
      return 0;
    } else if (directionsTask != null && directionsTask.active) {
      if (!directionsTask.isFinished()) {
        pageLoader.loadPage(directionsTask.getUrl(), 2,
            0, directionsTask.getTitle(), null, directionsTask.mode);
        directionsTask.deactivate();
        return 1;
      } else {
        logStats();
        directionsTask.deactivate();
        return 0;
      }
    } else if (routeTask != null && routeTask.active) {
      pageLoader.showMessage(routeTask.buildRequest(), true);
      routeTask.deactivate();
      return 1;
    } else if (placeTask != null && placeTask.active) {
      placeTask.deactivate();
      int mode = placeTask.mode;
      if (mode == 5) {
        return 12;
      } else if (!placeTask.isNavigating()) {
        if (mode == 0) {
          getDirectionsWizard().restoreRoute(placeTask.directions.getRecord(), 2);
        }
      } else {
        Element directions = placeTask.directions;
        pageLoader.showElement(directions, true);
      }
    }
    if (overlayTask != null && overlayTask.active) {
      overlayTask.deactivate();
      int state = overlayTask.state;
      if (state == 1) {
        return 13;
      } else if (state == 2) {
        return 14;
      } else if (state != 3) {
        if (state == 4) {
          // Back: the form again, with the places chosen so far.
          getDirectionsWizard().handleRequest(overlayTask.model);
        }
      } else {
        pageLoader.showElement(overlayTask.model, true);
      }
    }
    if (listenerTask != null && listenerTask.active) {
      if (!listenerTask.expanded) {
        pageLoader.loadPage(listenerTask.getTitle(), listenerTask.category, 1, -1,
            listenerTask.place.label, "o");
        listenerTask.deactivate();
        return 0;
      } else {
        return 6;
      }
    } else if (addTask != null && addTask.active) {
      addTask.deactivate();
      return 0;
    } else if (cacheTask != null && cacheTask.active) {
      cacheTask.deactivate();
      return 0;
    } else if (overlayTask != null && overlayTask.active) {
      overlayTask.deactivate();
      return 0;
    } else if (detailTask != null && detailTask.active) {
      return 5;
    } else if (gpsTask != null && gpsTask.active) {
      gpsTask.deactivate();
      switch (gpsTask.state) {
        case GpsTask.OFF:
          return 7;
        case GpsTask.FOUND:
          return 8;
        case GpsTask.WAITING:
          return 9;
        case GpsTask.NEARBY:
          setStatusText("c");
          break;
        case GpsTask.UNAVAILABLE:
          return 11;
        case GpsTask.CANCELLED:
          return 15;
        default:
          break;
      }
    } else {
      if (streetViewTask != null && streetViewTask.active) {
        streetViewTask.deactivate();
      }
      if (mapTask != null && mapTask.active) {
        mapTask.deactivate();
      }
      if (refreshTask != null && refreshTask.active) {
        refreshTask.deactivate();
        return 0;
      }
    }
    return 0;
  }

  public boolean handleEvent(FormatterResult item, ProtoMessage message) {
    if (item.equals(OptionsMenu.labelOk)) {
      setStatusText("m");
      return true;
    } else if (!item.equals(OptionsMenu.labelBack)) {
      if (item.equals(OptionsMenu.labelAdd)) {
        getQueryTask().activate();
        return true;
      } else if (item.equals(OptionsMenu.labelSelectAll)) {
        getHotkeyTask().reload();
        return true;
      } else if (!item.equals(OptionsMenu.labelRemove)) {
        if (!item.equals(OptionsMenu.labelHelp)) {
          if (item.equals(OptionsMenu.labelView)) {
            return false;
          }
        }
        return false;
      } else if (!Base64.isSupported()) {
        if (!Base64.hasPending()) {
          return false;
        }
        String pendingHint = viewState.pendingHint;
        return false;
      }
    } else {
      getDirectionsWizard().startFromRecord(message);
    }
    return true;
  }

  public boolean handleUrl(String url, String text, Base64 source) {
    boolean startsWithFrom = url.startsWith("dirfrom:");
    boolean startsWithTo = url.startsWith("dirto:");
    TaskQueue task;
    if (startsWithFrom || startsWithTo) {
      String rest = url.substring(url.indexOf(':') + 1);
      GeoPoint point;
      if (rest.indexOf('\u0003') == -1) {
        point = GeoPoint.named(rest, null);
      } else {
        String[] parts = StringUtil.split(rest, '\u0003');
        String label;
        if (parts.length > 2) {
          label = parts[2];
        } else {
          label = null;
        }
        int isResult;
        if (parts.length > 3 && "1".equals(parts[3])) {
          isResult = 1;
        } else {
          isResult = 0;
        }
        String subtitle;
        if (parts.length > 4 && !StringUtil.isBlank(parts[4])) {
          subtitle = parts[4];
        } else {
          subtitle = null;
        }
        if (isResult != 0) {
          point = GeoPoint.ofReader(new ProtoReader(
              ItemList.parse(parts[0]), label, (byte) 0));
        } else {
          point = GeoPoint.namedWithInfo(parts[1],
              ItemList.parse(parts[0]), null, label, subtitle);
        }
      }
      if (startsWithTo) {
        task = new TaskQueue(null, point);
      } else {
        task = new TaskQueue(point, null);
      }
    } else {
      task = null;
    }
    if (task == null) {
      if (url.startsWith("hotkey:")) {
        if (source instanceof SearchPanel) {
          getHotkeyTask().setHistory(((SearchPanel) source).getHistory());
          return true;
        } else if (source instanceof RouteUpdate) {
          getHotkeyTask().resetRoute();
          return true;
        } else if (source instanceof RouteStepController) {
          RequestTask request = (RequestTask) ((RouteStepController) source).getCurrentRoute();
          if (request.isReady()) {
            getHotkeyTask().setOrigin(request.id);
            getHotkeyTask().resetRoute();
            return true;
          } else {
            getHotkeyTask().setRequest(request);
            return true;
          }
        } else {
          return true;
        }
      } else if (url.startsWith("nearby:")) {
        setStatusText("o");
        return true;
      } else if (url.startsWith("search:")) {
        loadUrl(text, 2, 0);
        return true;
      } else if (url.startsWith("kmlload:")) {
        loadUrl(text, 2, 3);
        return true;
      } else if (url.startsWith("modifysearch:")) {
        setMode((byte) Integer.parseInt(text));
        return true;
      } else if (url.startsWith("gmm:")) {
        sendSearch(url);
        return true;
      } else if (url.startsWith("streetview_latlon:")) {
        sendLatLng(ItemList.parse(text));
        return true;
      } else if (url.startsWith("streetview_panoid:")) {
        String[] parts = StringUtil.split(text, '\u0003');
        if (parts.length >= 2) {
          String name = parts[0];
          ItemList latLng = ItemList.parse(parts[1]);
          getGameScreen().showListWithTitle(name, latLng);
          return true;
        }
        return false;
      } else if (url.startsWith("streetview_directionstep:")) {
        String[] parts = StringUtil.split(text, '\u0003');
        int count = parts.length - 1;
        if (count >= 1) {
          int step = Integer.parseInt(parts[0]);
          Canvas2[] images = new Canvas2[count];
          for (int i = 0; i < count; i++) {
            String name = parts[i + 1];
            if (!StringUtil.isBlank(name)) {
              images[i] = Canvas2.fromString(name);
            }
          }
          getGameScreen().showMenu(step, images);
          return true;
        }
      }
      return false;
    } else {
      sendRequest(task);
      return true;
    }
  }

  public boolean handleRouteUpdate(RouteUpdate update, Base64 source) {
    sender.send(getHotkeyTask().entryLabel, 2);
    Object current = getHotkeyTask().getCurrentItem();
    boolean changed = false;
    if (current != null) {
      if (current instanceof Element) {
        Element element = (Element) current;
        boolean play = false;
        if (getHotkeyTask().state == 1) {
          if (host != null && host.isFixed() && element.canPlay()) {
            play = true;
            element.play();
          } else if (element instanceof Directions) {
            play = true;
            element.pause();
          }
          if (element instanceof TextElement && element.hasPlace()) {
            play = true;
            element = ((TextElement) element).copy();
          }
          pageLoader.showElement(element, play);
        }
      } else {
        locationProvider.setLocation(getHotkeyTask().getRouteInfo().getPosition());
        screen.refreshScreen();
        update.applyUpdate();
        update.getStatusInfo().state = 6;
        changed = true;
      }
    }
    getHotkeyTask().deactivate();
    short state = getHotkeyTask().state;
    if (source instanceof RouteStepController) {
      Element element = (Element) source.getCurrentRoute();
      if ((getHotkeyTask().pendingKey == element.id
          && state == 2) || (state == 0 && current instanceof Element)) {
        if (current instanceof Element) {
          Element other = (Element) current;
          element.setText(other.getText());
          element.setLabels(other.id, other.title);
        } else {
          element.reset();
          element.setText("");
        }
      }
      source.refresh();
    }
    return changed;
  }

  public final boolean sendCommand(Codec codec, String queryText, String queryType,
      String queryParam, int latitudeSpan, int longitudeSpan) {
    if (latitudeSpan != 0 || longitudeSpan != 0) {
      locationProvider.setRange(latitudeSpan, longitudeSpan);
    }
    ItemList latLng;
    switch (codec.kind) {
      case 0:
        this.queryText = queryText;
        this.queryType = queryType;
        this.queryParam = queryParam;
        loadUrlWithMode(codec.text, 1);
        return true;
      case 1:
        latLng = codec.latLng;
        break;
      case 2:
        if (host.isEnabled()) {
          if (host.isFixed()) {
            latLng = host.getLatLng();
            break;
          } else {
            this.queryText = queryText;
            this.queryType = queryType;
            this.queryParam = queryParam;
            // Wait up to 12 seconds for a location fix.
            pendingTimeout = System.currentTimeMillis() + 12000;
            return true;
          }
        }
        // Fall through.
      default:
        return false;
      case 3:
        latLng = locationProvider.getLocation();
        break;
    }
    queryClient.addSingleResult(queryText, queryType, null, queryParam, latLng, latitudeSpan, longitudeSpan);
    clearQuery();
    return true;
  }

  public final void setPendingLocations(Codec start, Codec end) {
    int wasPending;
    if (pendingLocation != null) {
      wasPending = 1;
    } else {
      wasPending = 0;
    }
    clearPending();
    if (wasPending == 0) {
      saveLocationMemory(start);
      saveLocationMemory(end);
    }
    if (!host.isEnabled() || (wasPending != 0 && !host.isFixed())) {
      if (start.kind == 2) {
        start = new Codec(4);
      }
      if (end.kind == 2) {
        end = new Codec(4);
      }
    }
    if (!host.isFixed() && (start.kind == 2 || end.kind == 2)) {
      if (start.kind != 2 || end.kind != 2) {
        pendingLocation = start;
        pendingDestination = end;
        pendingTimeout = System.currentTimeMillis() + 12000;
      }
      return;
    }
    if (start.kind != 4 && end.kind != 4) {
      TaskQueue task = new TaskQueue(toGeoPoint(start), toGeoPoint(end));
      pageLoader.showTask(task, true);
      return;
    }
    pageLoader.showLocations(start, end);
  }

  public final void handleQueryResult(String query, Codec codec, int latitudeSpan, int longitudeSpan) {
    saveQueryMemory(codec);
    pendingQuery = null;
    RecordListBase.open("queryMemory").addEntry(query);
    if (latitudeSpan != 0 || longitudeSpan != 0) {
      locationProvider.setRange(latitudeSpan, longitudeSpan);
    }
    switch (codec.kind) {
      case 0:
        query = query + " loc: " + codec.text;
        saveQueryMemory(codec);
        break;
      case 1:
        pageLoader.showPoint(codec.latLng);
        break;
      case 2:
        if (host.isEnabled()) {
          if (!host.isFixed()) {
            pendingQuery = query;
            pendingTimeout = System.currentTimeMillis() + 12000;
            pageLoader.showMessage(AppContext.getString(499), 2);
            break;
          } else {
            locationProvider.setLocation(host.getLatLng());
            break;
          }
        } else {
          pageLoader.showMessage(AppContext.getString(254), 2);
          break;
        }
      default:
        break;
    }
    if (pendingQuery == null) {
      loadUrlWithMode(query, 2);
    }
  }
}

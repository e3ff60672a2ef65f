package com.google.googlenav;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Base64;
import unnamed.Codec;
import unnamed.CompactLayout;
import unnamed.Config;
import unnamed.FileStore;
import unnamed.HelpScreen;
import unnamed.LayoutBox;
import unnamed.MapCanvas;
import unnamed.MapController;
import unnamed.CharFormatter;
import unnamed.AppContext;
import unnamed.CellIdProvider;
import unnamed.NetworkSender;
import unnamed.SearchSerializer;
import unnamed.EventLog;
import unnamed.StoreHolder;
import unnamed.Persistable2;
import unnamed.StringUtil;
import unnamed.Polygon;
import unnamed.VersionInfo;
import unnamed.TextFont;

public class GoogleNav extends MIDlet implements Runnable {

  /**
   * Application startup time in ms
   */
  private static volatile long startTime;
  
  /**
   * Chooses when the startup time is logged
   */
  private static volatile boolean timingEnabled;

  /**
   * Lock object so that destroyApp() and the request thread don't 
   * come in each other's way.
   */
  private final Object releaseLock = new Object();

  /**
   * Set when a URL request has been opened. It tells run() which request step to perform.
   */
  private int requestState = 0;

  /**
   * Data managed by the persistence layer.
   */
  private Persistable2 dataLayer;

  /**
   * URL waiting to be opened by the request thread.
   */
  private String pendingUrl;
  
  /**
   * Notification object the request thread waits on until the pending upload is done.
   */
  private final Object requestLock = new Object();

  /**
   * Upload state that the request thread waits for.
   */
  private TextFont pendingResult;

  private String platformId;

  /**
   * Help tags worked out at start-up: the HelpTags property adjusted to the features present.
   */
  private String helpTags;

  /**
   * Flag to indicate whether the application had been started
   */
  private boolean started = false;

  /**
   * Flag to indicate that a destroy was requested.
   */
  private boolean destroyRequested = false;

  /**
   * View associated to the splash screen.
   */
  private MapCanvas splashScreen;

  /**
   * The Config object that represents the MIDP Canvas
   */
  private Config mapCanvas;

  /**
   * Controller that provides the bridge between the app-level model and the MIDP canvas
   */
  private MapController mapController;


  /**
   * Stops and destroys the application
   */
  public final void exitApp() {
    this.shutdown(true);
  }

  /**
   * Ends the application and cleans up all resources
   */
  public final void quit() {
    // Set before shutting down, so the controller is told not to keep state and the file store is
    // wiped rather than saved.
    destroyRequested = true;
    exitApp(); 
  }

  /**
   * Opens the URL directly on the platform
   */
  public final void openUrl(String url) throws IOException {
    this.launchPlatformRequest(url);
  }

  /**
   * Returns the help tags worked out at start-up.
   */
  public final String getHelpTags() {
    return helpTags;
  }

  /**
   * Updates the splash screen
   */
  public final void dismissSplash() {
    this.splashScreen.refresh();
  }

  /**
   * Handles the notification to destroy the application.
   */
  public void destroyApp(boolean unconditional) {
    // Does not call notifyDestroyed, since the platform is already destroying the MIDlet.
    this.releaseResources(true);
  }

  /**
   * Releases resources and, if unconditional, notifies the platform.
   */
  private void shutdown(boolean unconditional) {
    releaseResources(unconditional);
    if (unconditional) {
      notifyDestroyed();
    }
  }

  /**
   * Notifies the controller that the app is paused
   */
  public void pauseApp() {
    if (mapController != null) {
      mapController.onPause();
    }
  }
  
  /**
   * Handles the notification to start the application.
   */
  public void startApp() {
    // startApp also runs on resume after pauseApp, so initialization happens only on the first
    // call.
    if (started) {
      if (mapController != null) {
        mapController.onResume();
      }
    } else {
      started = true;
      startTime = System.currentTimeMillis();
      timingEnabled = false;
      AppContext.setMidlet(this);
      AppContext.getInstance().initialize();
      Codec.installSettings(new Codec(false, false, false));
      splashScreen = new MapCanvas();
      Display.getDisplay(this).setCurrent(splashScreen);
      Thread t = new Thread(this);
      // Startup runs at priority 2 (MIN_PRIORITY + 1), and min() keeps it from exceeding
      // NORM_PRIORITY.
      t.setPriority(Math.min(Thread.MIN_PRIORITY + 1, Thread.NORM_PRIORITY));
      t.start();
    }
  }

  /**
   * Registers a URL that will be open
   */
  public final void handleUrl(String url) {
    boolean needPlatform = false;
    if (url.startsWith("tel:")) {
      // Only tracked actions 30 (tel:) and 32 (http) defer the request behind an event upload. Any
      // other URL goes straight to the platform.
      needPlatform = mapController.isActionTracked((short)30);
    } else if (url.startsWith("http")) {
      needPlatform = mapController.isActionTracked((short)32);
    }
    if (needPlatform) {
      // Setup a callback for when the next transaction completes
      this.pendingResult = EventLog.uploadEvents(true, requestLock);
      requestState = 1;
      pendingUrl = url;
      new Thread(this).start();
    } else {
      launchPlatformRequest(url);
    }
  }

  private void launchPlatformRequest(final String url) {
    try {
      if (url.startsWith("tel:")) {
        url.substring("tel:".length());
      }
      // platformRequest returns true when the MIDlet must exit before the request is served. With
      // an upload in flight, state 2 lets a thread wait for it before calling shutdown(true), and
      // shutdown(false) releases resources meanwhile without notifying the platform.
      if (platformRequest(url)) {
        if (pendingResult != null) {
          requestState = 2;
          new Thread(this).start();
          shutdown(false);
        } else {
          shutdown(true);
        }
      } else {
        // The request was served without exiting, so the upload callback is dropped and a later
        // request is not treated as having one.
        if (pendingResult != null) {
          pendingResult = null;
        }
      }
    } catch (Exception e) {
      EventLog.recordError("Platform Request", e);
    }
  }
  
  /**
   * Returns the platform ID of the current device.
   * @return the platform ID
   */
  public final synchronized String getPlatformId() {
    // Computed once and cached. The fallback order is the PlatformID app property, then
    // microedition.platform, then a generic default.
    if (platformId == null) {
      platformId = AppContext.getInstance().getProperty("PlatformID");
      if (StringUtil.isEmpty(platformId)) {
        platformId = System.getProperty("microedition.platform");
      }
      if (StringUtil.isEmpty(platformId)) {
        platformId = "Generic-Advanced MIDP2";
      }
      // For this one value the ID is rebuilt from microedition.profile, taking the text between
      // the prefix and the first '/'. If either is missing, the raw profile string becomes the ID.
      if (platformId.equals("Sony_Ericsson-photomap")) {
        String rv = System.getProperty("microedition.profile");
        String prefix = "SonyEricsson";
        int idx = rv.indexOf(prefix);
        int idxSlash = rv.indexOf("/");
        if (idx > -1 && idxSlash > -1) {
          String mobileId = rv.substring(idx + prefix.length(), idxSlash);
          rv = "Sony_Ericsson-" + mobileId;
        }
        platformId = rv;
      }
    }
    return platformId;
  }

  /**
   * Runs actual implementation for the application and then notifies the destroy method.
   */
  public void run() {
    // Request threads (state 1 or 2) never run the startup code below, and they return after their
    // single step.
    if (requestState != 0) {
      int state = requestState;
      
      // Make sure the transaction has completed
      synchronized (requestLock) {
        // State 1 waits for colorEnabled and state 2 for dirty, and only while the flag is still
        // unset, so a notify that came earlier is not missed. The 3.5 s cap keeps an upload that
        // never finishes from blocking the URL or the exit.
        if ((state == 1 && !pendingResult.colorEnabled) || (state == 2 && !pendingResult.dirty)) {
          try {
            requestLock.wait(3500);
          } catch (InterruptedException ie) {
            // ignored
          }
        }
      }
      if (state == 1) {
        // Wait a second before opening the URL
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException ie) {
          // ignored
        }
        launchPlatformRequest(pendingUrl);
        pendingUrl = null;
      } else {
        // State 2 means the platform request already went out, so this finishes the exit that
        // launchPlatformRequest deferred.
        shutdown(true);
      }
      return;
    }
    
    try {
      this.dismissSplash();
      AppContext appContext = AppContext.getInstance();
      
      // Load any help flags for disabled features
      helpTags = appContext.getProperty("HelpTags");
      // A missing property becomes empty, because each tag appended below starts with a comma.
      if (helpTags == null) {
        helpTags = "";
      }
      if (!Codec.hasDrivingDirections()) {
        helpTags = helpTags + ",NO_DRIVING_DIRECTIONS";
      }
      if (!Codec.hasSatellite()) {
        helpTags = helpTags + ",NO_SATELLITE";
      }
      if (AppContext.hasTouchScreen()) {
        helpTags = helpTags + ",TOUCHSCREEN";
      }
      // Without traffic, the first TRAFFIC tag is cut, e.g. "A,TRAFFIC,B" becomes "A,B" and
      // "TRAFFIC,B" becomes ",B".
      if (!Codec.hasTraffic()) {
        if (!helpTags.startsWith("TRAFFIC")) {
          int offset = helpTags.indexOf(",TRAFFIC");
          if (offset >= 0) {
            int end = offset + ",TRAFFIC".length();
            helpTags = helpTags.substring(0, offset) + helpTags.substring(end);
          }
        } else {
          helpTags = helpTags.substring("TRAFFIC".length());
        }
      }
      this.dismissSplash();

      // Set up the network connection
      NetworkSender sender = NetworkSender.create(Codec.getSettings().getServerUrl(), getPlatformId(),
          appContext.getLocale(), AppContext.getAppVersion());
      Codec codec = new Codec(this, AppContext.getStoreVersion());
      sender.codec = codec;
      sender.open();
      
      if (AppContext.isChinaBuild()) {
        sender.setParameter("cn", "true");
      }
      sender.setParameter("gzip", "true");

      if (AppContext.hasTouchScreen()) {
        sender.setParameter("touchscreen", "true");
      }
      
      // This result picks the config and also which timing event is logged: "guif" once the canvas
      // is shown if true, "guis" after the controller starts otherwise.
      timingEnabled = codec.needsRemoteStrings();
      appContext.setMainTable(codec.getRemoteStrings(timingEnabled));
      sender.start();
      
      // Initialize analytics

      EventLog.uploadEvents(false, null);
      EventLog.logEventCode((short)11);

      Codec memoryContext = Codec.getSettings();

      StoreHolder savedState = null;

      // A provider is chosen by platform ID prefix only when location is opted out. Otherwise, or
      // for an unmatched prefix, VersionInfo gets null.
      if (HelpScreen.isLocationOptedOut()) {
        if (getPlatformId().startsWith("Sony_Ericsson")) {
          savedState = new CellIdProvider();
        } else if (getPlatformId().startsWith("Motorola")) {
          savedState = new Persistable2();
        } else if (getPlatformId().startsWith("Samsung")) {
          savedState = new SearchSerializer(false);
        } else if (getPlatformId().startsWith("LG")) {
          savedState = new Base64(false, false);
        }           
      }  

      VersionInfo.setProvider(savedState);

      // Load the local data
      if (HelpScreen.isLocationOptedOut()) {
        dataLayer = new Persistable2(true, memoryContext.getStoreName());
      } else {
        dataLayer = new Persistable2(false, memoryContext.getStoreName());
      }
      dataLayer.load();
      SearchSerializer.setStore(dataLayer);

      // Create a map interface

      sender = new NetworkSender(-1, -1, 4194304,
          Codec.height(), Codec.width(), 400);
      this.dismissSplash();
      
      // Initialize MIDP view
      mapCanvas = new Config(this);

      // Create a map controller that runs our application business logic
      TextFont viewFontFactory = new CompactLayout(mapCanvas.getHeight());
      AppContext context = AppContext.getInstance();
      context.viewContext = new AppContext(viewFontFactory);
      if (memoryContext.needsReset()) {
        memoryContext.reset();
      }
      int maxValue = MapController.getMaxValue() + 1;
      CharFormatter fmt = new CharFormatter(0, 0, maxValue);
      CharFormatter.setInstance(fmt);
      this.dismissSplash();
      viewFontFactory.parentStyle = CharFormatter.getInstance().style;
      mapController = new MapController(this, sender, dataLayer,
          mapCanvas, helpTags, new NetworkSender(), new Polygon(false, false));
      
      // Link the canvas and the MapController
      mapCanvas.attachController(mapController);  
      mapController.initialize();
      this.dismissSplash();
      sender.setController(mapController);
      LayoutBox.setBorderColors(0xffffffff, 0xffb5d5f9);
      mapController.activate();
      
      // User is ready to interact with the app
      splashScreen = null;
      Display.getDisplay(this).setCurrent(mapCanvas);
      Codec mainAppEventContext = new Codec(mapController);
      if (timingEnabled) {
        EventLog.logEvent((short) 22, "guif", "" + (System.currentTimeMillis() - startTime));
      }
      // Polls every 200 ms until the controller reports started. releaseResources nulling
      // mapController ends the loop on exit.
      while (mapController != null && !mapController.isStarted()) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException ie) {
          // ignored
        }
      }
      if (mapController != null) {
        // A link the program is started with (JAD attribute) goes to the invocation helper in
        // place of the start view, once the terms were accepted (a first run shows them).
        String link = getAppProperty("InvocationURL");
        if (link != null && MapController.isTermsAccepted()) {
          mainAppEventContext.setUrl(link, true);
        }
        if (! mainAppEventContext.handled) {
          mapController.showStartView();
        }
        Codec.restoreState(mainAppEventContext.state);
        if (!timingEnabled) {
          EventLog.logEvent((short) 22, "guis", "" + (System.currentTimeMillis() - startTime));
        }
        Codec.getSettings().flush();
      }
    } catch (RuntimeException e) {
      // Once the map is shown the splash screen is gone, and the error is only logged.
      if (splashScreen != null) {
        splashScreen.showError(e);
      }
      EventLog.recordError("GNav", e);
      final AppContext appContext = AppContext.getInstance();
      FileStore fileStore = appContext.getFileStore();
      if (fileStore != null) {
        fileStore.deleteFile("");
      }
    }
  }

  /**
   * Cleans up resources used by this application
   */
  private void releaseResources(boolean unconditional) {
    // Serialises a user exit and a platform destroyApp so the controller is shut down and data
    // saved once. Both references are nulled in finally even if saving throws, so a second call
    // skips this work.
    synchronized (releaseLock) {
      if (mapController != null ) {
        try {
          mapController.shutdown(!destroyRequested);
          if (dataLayer != null) {
            dataLayer.save();
          }
          NetworkSender sender = NetworkSender.getCurrent();
          if (sender != null) {
            Codec memoryContext = Codec.hotkeyContext();
            // Session id and time from the live sender are copied into the hotkey context before
            // state is written.
            memoryContext.setSessionId(sender.sessionId);
            memoryContext.setSessionTime(sender.sessionTime);
          }
          FileStore fileStore = AppContext.getInstance().getFileStore();
          // A requested quit deletes and flushes stored files, while any other release saves all
          // state first. Both clear storage afterwards.
          if (destroyRequested) {
            fileStore.deleteFile("");
            fileStore.flush();
            fileStore.clearStorage();
          } else {
            Codec.saveAll();
            fileStore.clearStorage();
          }
        } finally {
          dataLayer = null;
          mapController = null;
        }
      }
      // The network sender is closed only on an unconditional release, so the deferred exit via
      // shutdown(false) leaves it open while the pending upload finishes.
      if (NetworkSender.getCurrent() != null && unconditional) {
        NetworkSender.getCurrent().close();
        NetworkSender.reset();
      }   
    }
  }
}

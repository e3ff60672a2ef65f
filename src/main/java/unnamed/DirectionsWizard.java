package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public final class DirectionsWizard extends AbstractPanel implements CommandHandler {
   private static final String arriveByFormat;
   private static final String departAtFormat;
   private static final String labelNoTime;
   private static final String lastTripFormat;
   private static final String dateTimeFormat;
   private static final String labelDefault;
   private static final String labelTimeRow;
   private static final String statusSearchingEnd;
   private static final String statusSearchingStart;
   private static final String pointOnMapLabel;
   private static final String useMyLocationLabel;
   private static final String pickOnMapLabel;
   private static final String drivingLabel;
   private static final String transitLabel;
   private static final String walkingLabel;
   private static final String labelStartTitle;
   private static final String labelEndTitle;
   private static final String titleMain;
   private static final String titleWindow;
   private static final String menuStart;
   private static final String menuEnd;
   private static final String submitLabelTransit;
   private static final String submitLabelOther;
   private static final String departAtLabel;
   private static final String arriveByLabel;
   private static final String lastTripLabel;
   private static final String textNoStart = AppContext.getString(32);
   private static final String textNoEnd = AppContext.getString(29);
   private static final String timeScreenFooter = AppContext.getString(40);
   private static final String labelDateRow = AppContext.getString(47);
   private static final String labelHourRow = AppContext.getString(443);
   private static final String timeScreenTitle = AppContext.getString(445);
   private static final TextPainter fontLabel;
   private static final TextPainter fontValue;
   private static final TextPainter fontHint;
   private static final String resultPlaceFormat;
   private static final String resultMessageDefault;
   private static final String noRouteMessage;
   private static final String noTripsMessage;
   private static final String nextTabLabel;
   public static final String keyStartPoint;
   public static final String keyEndPoint;
   public static final String statusPickStart;
   public static final String statusPickEnd;
   private NetworkSender displayStore;
   private Persistable2 locationProvider;
   private RecentList routeModel;
   private int drivingTab;
   private int transitTab;
   private int walkingTab;
   private ScrollPane activeRowMenu;
   private OutlinedBox activeScreen;
   private int subState;
   private int state;
   private Item submitRow;
   private ActionPanel itemStartRow;
   private ActionPanel itemEndRow;
   private ActionPanel itemTimeRow;
   private boolean flagToggle;
   private RouteService routeService;
   private NetworkSender statusBar;
   private Canvas2 datePicker;
   private PickerControl timeModePicker;
   private ItemList savedScreenState;
   private long stateDeadline;
   private TaskQueue currentRequest;
   private ActionPanel dateRowLabel;
   private WrappedLabel2 dateText;
   private WrappedLabel2 timeText;
   private Date selectedTime;
   private int timeMode;
   private RequestTask pickedPlace;
   private int optionFlags;
   private int travelMode;
   public boolean showStartHint;
   public boolean timeUnset;
   public int labelWidth;
   public int valueWidth;
   public int labelRowIndex;
   private Item searchRow;

   private ActionPanel addHeaderRow(ScrollPane panel, Item item) {
      ActionPanel row = new ActionPanel(0, 0, countOf(panel), item);
      panel.add(row);
      return row;
   }

   private WrappedLabel2 createLabel(ScrollPane panel, String text, int width, TextPainter painter, int color) {
      WrappedLabel2 row = new WrappedLabel2(width, 0, countOf(panel) - width - 8, painter, text);
      row.color = color;
      return row;
   }

   private LabelRow createValueLabel(ScrollPane panel, String text, int width, TextPainter painter, int color, WrappedLabel2 row) {
      LabelRow labelRow = new LabelRow(false);
      labelRow.add(createLabel(panel, text, width, painter, color));
      labelRow.add(row);
      return labelRow;
   }

   private LabelRow createValueLabel(ScrollPane panel, String text, int width, TextPainter painter, int color, String value, int valueWidth, TextPainter valuePainter, int valueColor) {
      return createValueLabel(panel, text, width, painter, color, createLabel(panel, value, valueWidth, valuePainter, valueColor));
   }

   public DirectionsWizard(NavigationController navigation, Config config, String title, String subtitle, String header, String footer, String memoryKey, OptionsMenu menu) {
      super(navigation, config, title, subtitle, header, footer, menu);
      this.routeModel = RecentList.open(memoryKey);
   }

   public final void refresh() {
      this.rebuildMenu();
      this.rebuildLabels();
   }

   private static void logEvent(String text) {
      EventLog.appendEvent((short)4, "q", text);
   }

   public final void restoreRoute(TaskQueue request, int tab) {
      this.travelMode = tab;
      this.currentRequest = request;
      super.activate();
   }

   public final void startFromRecord(ProtoMessage record) {
      TaskQueue route = new TaskQueue();
      route.message = record;
      this.setRoute(route);
   }

   public final boolean isSelectable(int index) {
      return this.routeModel.itemAt(this.routeModel.indexFromEnd(index)).isEditable();
   }

   public final GeoPoint getLocation(int index) {
      return this.routeModel.itemAt(this.routeModel.indexFromEnd(index));
   }

   public final RecentList getLocationStore() {
      return this.routeModel;
   }

   private ItemListPanel getDialog() {
      return (ItemListPanel)this.painter;
   }

   private GeoPoint getStartPoint() {
      return this.currentRequest.fromPoint;
   }

   private GeoPoint getEndPoint() {
      return this.currentRequest.toPoint;
   }

   private void focusStartRow() {
      this.selection.focus(this.itemStartRow);
   }

   private void focusEndRow() {
      this.selection.focus(this.itemEndRow);
   }

   private void resetState() {
      this.drivingTab = -1;
      this.transitTab = -1;
      this.walkingTab = -1;
      this.loadTabMemory();
      this.currentRequest = new TaskQueue();
      this.state = -1;
      this.timeMode = 0;
      this.selectedTime = new Date();
      this.timeUnset = true;
      this.subState = 0;
   }

   public final void onEnter() {
      Features.getInstance().reset();
      super.onEnter();
      this.refresh();
      this.setState(0);
      this.showStartHint = this.hasEnd();
   }

   public static String getLocationLabel(GeoPoint point) {
      if(point != null) {
         switch(point.type) {
         case 1:
            return labelDefault;
         case 2:
            return pointOnMapLabel;
         case 3:
         case 5:
            if(StringUtil.isEmpty(point.displayName)) {
               if(StringUtil.isEmpty(point.name)) {
                  return labelDefault;
               }

               return point.name;
            }
            return point.displayName;
         case 4:
            return point.displayName + " " + "\u0001\ued1f";
         }

         return point.name;
      } else {
         return "";
      }
   }

   public final void handleRequest(Element request) {
      int mode;
      if(!(request instanceof TextElement)) {
         if(request instanceof RecordWriter && Features.hasWalking()) {
            mode = 4;
         } else {
            mode = 1;
         }
      } else {
         mode = 2;
      }

      this.restoreRoute(request.getRecord(), mode);
   }

   private String buildTimeText(boolean compact) {
      Calendar instance = Calendar.getInstance();
      instance.setTime(this.selectedTime);
      return compact?TimeUtils.formatMonthDay(instance):StringUtil.format(dateTimeFormat, TimeUtils.formatTime(instance), TimeUtils.formatMonthDay(instance));
   }

   public final int getLastVisibleRow(ScrollPane panel) {
      int index = panel.indexOf(panel.getFocused()) - this.labelRowIndex;
      if(index >= 0) {
         return index;
      } else {
         return -1;
      }
   }

   public static int getFlags() {
      int flags = 0;
      if(Features.hasDriving()) {
         flags = 1;
      }

      if(Features.hasTransit()) {
         flags |= 2;
      }

      if(Features.hasWalking()) {
         return flags | 4;
      } else {
         return flags;
      }
   }

   private int getSubmitState() {
      switch(this.state) {
      case 7:
         return 11;
      case 8:
         return 12;
      default:
         return 10;
      }
   }

   public final Badge getPrimaryKind() {
      switch(this.state) {
      case 0:
         return FontCatalog.cancelCommand;
      case 3:
      case 4:
         return null;
      default:
         return FontCatalog.backCommand;
      }
   }

   public final Badge getSecondaryKind() {
      switch(this.state) {
      case 3:
      case 4:
         break;
      default:
         if(!AppContext.suppressesOptions()) {
            return FontCatalog.menuCommand;
         }
      }

      return null;
   }

   public final boolean tickFrame(boolean flag) {
      switch(this.state) {
      case 0:
         return super.tickFrame(flag);
      case 1:
      case 2:
         if(flag) {
            boolean toggled;
            if(this.flagToggle) {
               toggled = false;
            } else {
               toggled = true;
            }

            this.flagToggle = toggled;
            return true;
         }
         break;
      case 3:
      case 4:
         if(this.stateDeadline < System.currentTimeMillis()) {
            this.setState(0);
            return true;
         }
         break;
      case 5:
      case 6:
         return this.routeService.tickFrame(flag);
      case 7:
      case 8:
      case 9:
         return this.tickPainter(this.activeScreen);
      default:
         return super.tickFrame(flag);
      }

      return false;
   }

   private int advanceState() {
      // Back from picking a point on the map by the soft key: its prompt goes.
      this.statusBar.setStatus((String)null);
      switch(this.state) {
      case 0:
         logEvent("b");
         this.setState(-1);
         return 2;
      case 1:
      case 11:
         this.state = 7;
         return 3;
      case 2:
      case 12:
         this.state = 8;
         return 3;
      case 3:
      case 4:
         break;
      case 5:
      case 6:
         this.routeService.close();
         int next;
         if(this.state != 5) {
            next = 8;
         } else {
            next = 7;
         }

         this.state = next;
         break;
      case 10:
         this.state = 9;
         return 3;
      case 13:
      case 14:
         this.state = 9;
         return 3;
      default:
         this.setState(0);
         return 3;
      }

      return 3;
   }

   public final void relayout() {
      super.relayout();
      if(this.state == 5 || this.state == 6) {
         this.routeService.relayout();
      }

   }

   public final Element buildRequest() {
      if(this.hasStart() && this.hasEnd()) {
         if(this.travelMode == 2) {
            TextElement element = new TextElement(this.currentRequest, this.resources.routeIcons);
            if(!this.timeUnset) {
               element.time = this.selectedTime;
               element.timeMode = this.timeMode;
            }

            return element;
         } else if(this.travelMode == 4) {
            return new RecordWriter(this.currentRequest);
         } else {
            return new Directions(this.currentRequest);
         }
      } else {
         throw new IllegalStateException("DirectionsWizard.getRequest() called too early!");
      }
   }

   public DirectionsWizard(NavigationController navigation, NetworkSender displayStore, Persistable2 locationProvider, Config config, RouteService routeService, NetworkSender statusBar, OptionsMenu menu, int options) {
      this(navigation, config, titleMain, titleWindow, menuStart, menuEnd, "locationMemory", menu);
      this.timeUnset = true;
      this.state = -1;
      this.displayStore = displayStore;
      this.locationProvider = locationProvider;
      this.routeService = routeService;
      this.statusBar = statusBar;
      this.optionFlags = options;
      this.flagToggle = false;
      this.timeModePicker = new PickerControl(false);
      this.datePicker = AppContext.getInstance().getTextFactory().createTextBox(this, "", FontCatalog.okCommand, FontCatalog.cancelCommand);
      this.datePicker.setInputMode(2);
      this.resetState();
      this.rebuildMenu();
   }

   private void loadTabMemory() {
      this.travelMode = modeOfTab(0);
      FileStore store = AppContext.getInstance().getFileStore();
      DataInput input = Registry.openInput(store, "tabFlagMemory");
      if(input != null) {
         try {
            this.travelMode = input.readInt();
            return;
         } catch (IOException e) {
            store.tryRemoveFile("tabFlagMemory");
         }
      }

   }

   public final void onExit() {
      super.onExit();
      this.state = -1;
      this.pickedPlace = null;
      FileStore store = AppContext.getInstance().getFileStore();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutput output = new DataOutputStream(stream);

      try {
         output.writeInt(this.travelMode);
      } catch (IOException e) {
         store.tryRemoveFile("tabFlagMemory");
      }

      store.appendFile(stream.toByteArray(), "tabFlagMemory");
   }

   private void drawItems(boolean flag, ScrollPane panel) {
      if(this.locationProvider.isEnabled() && flag && this.locationProvider.isAvailable()) {
         this.createTextNode(panel, useMyLocationLabel, false);
      }

      this.createTextNode(panel, titleMain, false);
      this.createTextNode(panel, pickOnMapLabel, false);
      if(this.routeService.hasSearch()) {
         this.searchRow = this.getWildcardNode(panel);
      }

      this.labelRowIndex = panel.getItemCount();
      this.buildNodes(panel);
   }

   public final void setRoute(TaskQueue request) {
      this.resetState();
      this.currentRequest = request;
      if(this.locationProvider.isEnabled() && this.locationProvider.isAvailable() && !this.hasStart()) {
         this.currentRequest.fromPoint = GeoPoint.fromPlace(this.locationProvider.getPosition());
      }

      super.activate();
   }

   public final int handleInput(InputEvent input) {
      if(this.state != 1 && this.state != 2 && this.state != 3 && this.state != 4) {
         if(!input.isSecondaryGesture()) {
            if(!input.isPrimaryGesture()) {
               return this.processEvent(input);
            }

            return this.processEvent(KeyStroke.ofCode(3));
         }

         return this.processEvent(KeyStroke.ofCode(4));
      }

      return 5;
   }

   public final int handleEvent(KeyStroke key) {
      if(key.code == 8) {
         logEvent("b");
         return this.advanceState();
      } else {
         return this.processEvent(key);
      }
   }

   private void setCurrentPoint(GeoPoint point) {
      if(this.isEditing()) {
         this.currentRequest.fromPoint = point;
      } else {
         this.currentRequest.toPoint = point;
      }

   }

   public final boolean addWaypoint(GeoPoint point) {
      return isValidPoint(point)?this.routeModel.add(point):false;
   }

   private boolean hasOption(int flag) {
      return (this.optionFlags & flag) != 0;
   }

   public static boolean isValidPoint(GeoPoint point) {
      return point != null && !point.isBlank() && !point.isCurrentLocation();
   }

   private boolean hasStart() {
      return this.getStartPoint() != null;
   }

   private boolean hasEnd() {
      return this.getEndPoint() != null;
   }

   private boolean isSearchRowSelected(ScrollPane panel) {
      return this.searchRow != null && panel.getSelectedChild() == this.searchRow;
   }

   private boolean isInputRowSelected(ScrollPane panel) {
      return titleMain.equals(PanelBuilder.getFocusedText(panel));
   }

   public final RecordListBase getSpec() {
      return this.routeModel;
   }

   /** A reply that could not be shown as a route comes back to the form with its message. */
   public final void setModelAdd(Element request) {
      this.handleRequestResult(request);
   }

   /** The reply the form showed a message for is gone: the message goes too. */
   public final void setModelRemove(Element request) {
      this.statusBar.setStatus((String)null);
   }

   public final boolean canRefresh() {
      return this.state == -1;
   }

   private boolean isEditing() {
      return this.state == 1 || this.state == 7 || this.state == 5 || this.state == 11 || this.state == 3;
   }

   public final boolean canGoBack() {
      return this.active && (this.state == 1 || this.state == 2);
   }

   private int modeOfTab(int tab) {
      if(tab == this.transitTab) {
         return 2;
      } else {
         return tab == this.walkingTab?4:1;
      }
   }

   private int tabOfMode(int mode) {
      switch(mode) {
      case 1:
         if(this.hasOption(1)) {
            return this.drivingTab;
         }
         break;
      case 2:
         if(this.hasOption(2)) {
            return this.transitTab;
         }
         break;
      case 4:
         if(this.hasOption(4)) {
            return this.walkingTab;
         }
      }

      return 0;
   }

   private void setTab(int tab) {
      if(this.travelMode != tab) {
         this.travelMode = tab;
         String mode;
         switch(tab) {
         case 2:
            mode = "mt";
            break;
         case 4:
            mode = "mw";
            break;
         default:
            mode = "md";
         }

         logEvent(mode);
         this.getDialog().setSelectedIndex(this.tabOfMode(tab));
         this.selection = (ScrollPane)this.getDialog().getSelectedItem();
         this.rebuildLabels();
      }

   }

   private void rebuildMenu() {
      ItemListPanel list = new ItemListPanel(CharFormatter.panelLeft, CharFormatter.panelTop, this.resources.getWidth(), this.resources.getTabPanelHeight(false), fontValue, false);
      Vector vector = new Vector<>();
      this.drivingTab = -1;
      this.transitTab = -1;
      this.walkingTab = -1;
      int count = 0;
      if(this.hasOption(1)) {
         ScrollPane panel = CharFormatter.createTabPanel((OutlinedBox)list);
         vector.addElement(new GameWidget(panel, drivingLabel, fontValue));
         this.drivingTab = count++;
      }

      if(this.hasOption(2)) {
         ScrollPane panel = CharFormatter.createTabPanel((OutlinedBox)list);
         vector.addElement(new GameWidget(panel, transitLabel, fontValue));
         this.transitTab = count++;
      }

      if(this.hasOption(4)) {
         ScrollPane panel = CharFormatter.createTabPanel((OutlinedBox)list);
         vector.addElement(new GameWidget(panel, walkingLabel, fontValue));
         this.walkingTab = count++;
      }

      this.loadTabMemory();
      list.setItems(vector);
      list.setSelectedIndex(this.tabOfMode(this.travelMode));
      this.painter = list;
      this.selection = (ScrollPane)list.getSelectedItem();
   }

   public final void handleRequestResult(Element request) {
      this.handleRequest(request);
      String text = null;
      switch(request.kind) {
      case 3:
         String placeText = null;
         if(!request.hasStartIssue()) {
            if(request.hasEndIssue()) {
               placeText = request.destination.name;
               this.focusEndRow();
            }
         } else {
            this.focusStartRow();
            placeText = request.origin.name;
         }

         if(!StringUtil.isEmpty(placeText)) {
            text = StringUtil.format(resultPlaceFormat, placeText);
         }
         break;
      case 5:
         this.focusStartRow();
         text = noRouteMessage;
         break;
      case 6:
         if(this.itemTimeRow != null) {
            this.selection.focus(this.itemTimeRow);
         }

         text = noTripsMessage;
         break;
      default:
         this.focusStartRow();
         text = resultMessageDefault;
      }

      if(!StringUtil.isEmpty(text)) {
         this.statusBar.setStatus(text);
      }

   }

   public final void paint(Canvas2 graphics) {
      switch(this.state) {
      case 0:
         super.paint(graphics);
         break;
      case 1:
      case 2: {
         char symbol;
         if(!this.flagToggle) {
            if(this.state != 1) {
               symbol = '\ued1a';
            } else {
               symbol = '\ued1b';
            }
         } else {
            symbol = CharFormatter.cursorSymbol(this.displayStore);
         }

         this.resources.drawSymbol(graphics, this.resources.screenWidth / 2, this.resources.screenHeight / 2, symbol);
         boolean highlight;
         if(this.state == 1) {
            highlight = true;
         } else {
            highlight = false;
         }

         this.drawMarkers(graphics, highlight, false);
         break;
      }
      case 3:
      case 4: {
         boolean highlight;
         if(this.state == 3) {
            highlight = true;
         } else {
            highlight = false;
         }

         this.drawMarkers(graphics, highlight, true);
         break;
      }
      case 5:
      case 6:
         this.routeService.paint(graphics);
         break;
      case 7:
      case 8:
      case 9:
         this.activeScreen.draw(graphics, 0, 0);
      }

   }

   private void drawMarkers(Canvas2 graphics, boolean highlight, boolean sub) {
      ScreenPoint point;
      FramedBox box;
      if(this.hasStart() && this.getStartPoint().position != null && (!highlight || this.state == 3)) {
         point = this.displayStore.toScreen(this.getStartPoint().position);
         this.resources.drawMarker(graphics, (byte)4, point.x, point.y, 0);
      }

      if(this.hasEnd() && this.getEndPoint().position != null && (highlight || this.state == 4)) {
         point = this.displayStore.toScreen(this.getEndPoint().position);
         this.resources.drawMarker(graphics, (byte)5, point.x, point.y, 0);
      }

      if(sub) {
         if(!highlight) {
            point = this.displayStore.toScreen(this.getEndPoint().position);
         } else {
            point = this.displayStore.toScreen(this.getStartPoint().position);
         }

         String label;
         if(!highlight) {
            label = AppContext.getString(94);
         } else {
            label = AppContext.getString(404);
         }

         box = this.resources.createBubble(new String[]{label}, new TextPainter[]{this.font}, point.x, point.y);
         box.draw(graphics, (this.resources.getWidth() - box.width) / 2, 0);
      }

   }

   private void rebuildLabels() {
      int focusIndex = CharFormatter.indexOf(this.selection, this.selection.getFocused());
      this.selection.clear();
      int widthS = fontLabel.stringWidth(CharFormatter.iconText('s'));
      int widthE = fontLabel.stringWidth(CharFormatter.iconText('e'));
      int widthC = fontLabel.stringWidth(CharFormatter.iconText('C'));
      int valueWidth = 4 + Math.max(Math.max(widthS, widthE), widthC);
      if(CharFormatter.hasMoreTabs(this.getDialog())) {
         String text = nextTabLabel + " " + '\u00bb';
         this.createTextNodeAt(this.selection, text, false, valueWidth);
      }

      int startWidth = valueWidth - widthS - 4;
      String startText;
      if(this.hasStart()) {
         startText = getLocationLabel(this.getStartPoint());
      } else {
         startText = textNoStart;
      }

      this.itemStartRow = this.addHeaderRow(this.selection, this.createValueLabel(this.selection, labelStartTitle, startWidth, fontLabel, -16777216, startText, valueWidth, fontHint, -16621882));
      int endWidth = valueWidth - widthE - 4;
      String endText;
      if(this.hasEnd()) {
         endText = getLocationLabel(this.getEndPoint());
      } else {
         endText = textNoEnd;
      }

      this.itemEndRow = this.addHeaderRow(this.selection, this.createValueLabel(this.selection, labelEndTitle, endWidth, fontLabel, -16777216, endText, valueWidth, fontHint, -16621882));
      this.itemTimeRow = null;
      if(this.travelMode == 2 && Element.isTimeSupported()) {
         this.labelWidth = valueWidth - widthC - 4;
         this.valueWidth = valueWidth;
         String timeValue;
         if(!this.timeUnset) {
            String prefix = "";
            switch(this.timeMode) {
            case 0:
               prefix = departAtFormat;
               break;
            case 1:
               prefix = arriveByFormat;
               break;
            case 2:
               prefix = lastTripFormat;
            }

            boolean compact;
            if(this.timeMode != 2) {
               compact = false;
            } else {
               compact = true;
            }

            timeValue = StringUtil.format(prefix, this.buildTimeText(compact));
         } else {
            timeValue = labelNoTime;
         }

         this.itemTimeRow = this.addHeaderRow(this.selection, this.createValueLabel(this.selection, labelTimeRow, this.labelWidth, fontLabel, -16777216, timeValue, this.valueWidth, fontHint, -16621882));
      }

      PanelBuilder.addSpacer(this.selection, 4);
      String rowLabel;
      if(this.travelMode == 2) {
         rowLabel = submitLabelTransit;
      } else {
         rowLabel = submitLabelOther;
      }

      this.submitRow = PanelBuilder.addButton(this.selection, rowLabel);
      if(focusIndex == -1) {
         focusIndex = 0;
      }

      this.selection.focus(CharFormatter.itemAt(this.selection, focusIndex));
   }

   private void setState(int newState) {
      if(this.state == 3 || this.state == 4) {
         this.displayStore.setCenter(this.savedScreenState);
      }

      this.state = newState;
      switch(this.state) {
      case -1:
         this.deactivate();
         break;
      case 0:
         this.rebuildLabels();
         break;
      case 3:
      case 4:
         this.savedScreenState = this.displayStore.getCenter();
         ItemList target;
         if(this.state == 3) {
            target = this.getStartPoint().position;
         } else {
            target = this.getEndPoint().position;
         }

         this.displayStore.setCenter(target);
         this.stateDeadline = System.currentTimeMillis() + 1000;
         break;
      case 5:
         this.routeService.startSearch(statusSearchingStart);
         break;
      case 6:
         this.routeService.startSearch(statusSearchingEnd);
         break;
      case 7:
      case 8:
      case 9:
         this.activeScreen = this.resources.createScreen(false, false);
         this.activeRowMenu = (ScrollPane)this.activeScreen.getContent();
         switch(this.state) {
         case 7: {
            PanelBuilder.addTitle(this.activeRowMenu, CharFormatter.iconText('s') + " " + textNoStart, fontLabel);
            boolean flag;
            if(this.hasEnd() && this.getEndPoint().isCurrentLocation()) {
               flag = false;
            } else {
               flag = true;
            }

            this.drawItems(flag, this.activeRowMenu);
            this.activeRowMenu.focusFirst();
            break;
         }
         case 8: {
            PanelBuilder.addTitle(this.activeRowMenu, CharFormatter.iconText('e') + " " + textNoEnd, fontLabel);
            boolean flag;
            if(this.hasStart() && this.getStartPoint().isCurrentLocation()) {
               flag = false;
            } else {
               flag = true;
            }

            this.drawItems(flag, this.activeRowMenu);
            this.activeRowMenu.focusFirst();
            break;
         }
         case 9:
            PanelBuilder.addTitle(this.activeRowMenu, timeScreenTitle, fontLabel);
            this.timeModePicker.clear();
            PanelBuilder.addOption(this.activeRowMenu, departAtLabel, this.timeModePicker, fontHint);
            PanelBuilder.addOption(this.activeRowMenu, arriveByLabel, this.timeModePicker, fontHint);
            PanelBuilder.addOption(this.activeRowMenu, lastTripLabel, this.timeModePicker, fontHint);
            this.timeModePicker.getOption(this.timeMode).select();
            PanelBuilder.addSpacer(this.activeRowMenu, 4);
            if(this.timeUnset) {
               this.selectedTime = new Date();
            }

            Calendar instance = Calendar.getInstance();
            instance.setTime(this.selectedTime);
            Calendar calendar = instance;
            this.dateText = this.createLabel(this.activeRowMenu, TimeUtils.formatCompactDate(calendar), 0, fontHint, -16621882);
            this.dateRowLabel = this.addHeaderRow(this.activeRowMenu, this.createValueLabel(this.activeRowMenu, labelDateRow, 0, fontLabel, -16777216, this.dateText));
            this.timeText = this.createLabel(this.activeRowMenu, TimeUtils.formatHourMinute(calendar), 0, fontHint, -16621882);
            this.addHeaderRow(this.activeRowMenu, this.createValueLabel(this.activeRowMenu, labelHourRow, 0, fontLabel, -16777216, this.timeText));
            PanelBuilder.addSpacer(this.activeRowMenu, 4);
            PanelBuilder.addButton(this.activeRowMenu, timeScreenFooter);
            this.activeRowMenu.focus(this.dateRowLabel);
         }
         break;
      default:
         break;
      }

      if(this.state != 1) {
         if(this.state == 2) {
            this.statusBar.setStatus(statusPickEnd);
         } else {
            this.statusBar.setStatus((String)null);
         }
      } else {
         this.statusBar.setStatus(statusPickStart);
      }

   }

   private void setSubState(int newSubState) {
      this.subState = newSubState;
      switch(this.subState) {
      case 0:
         this.canvas.setText("");
         this.setState(this.getSubmitState());
         this.canvas.show();
         break;
      case 2:
         GeoPoint point = this.getLocation(this.getLastVisibleRow(this.activeRowMenu));
         if(point.isEditable()) {
            this.canvas.setText(point.name);
            this.setState(this.getSubmitState());
            this.canvas.show();
         }
         break;
      case 3:
      case 4:
         Calendar instance = Calendar.getInstance();
         instance.setTime(this.selectedTime);
         String text;
         if(this.subState == 3) {
            text = TimeUtils.formatCompactDate(instance);
            this.setState(13);
         } else {
            text = TimeUtils.formatHourMinute(instance);
            this.setState(14);
         }

         this.datePicker.setText(text);
         this.datePicker.show();
      }

   }

   public final void onCommand(Badge command, Object data) {
      if(FontCatalog.okCommand.equals(command)) {
         inputDone: {
            switch(this.subState) {
            case 0:
               break;
            case 2: {
               String text = this.canvas.getText().trim();
               String current = PanelBuilder.getFocusedText(this.activeRowMenu);
               if(!text.equals(current)) {
                  GeoPoint point = GeoPoint.fromText(current);
                  this.routeModel.remove(point);
                  if(!StringUtil.isEmpty(text)) {
                     this.addWaypoint(GeoPoint.fromText(text));
                  }
               }
               break;
            }
            case 3:
            case 4: {
               Date date;
               if(this.subState != 3) {
                  date = TimeUtils.parseTime(this.datePicker.getText(), this.selectedTime);
               } else {
                  date = TimeUtils.parseDate(this.datePicker.getText(), this.selectedTime);
               }

               if(date != null) {
                  this.timeUnset = false;
                  this.selectedTime = date;
                  Calendar instance = Calendar.getInstance();
                  instance.setTime(this.selectedTime);
                  Calendar calendar = instance;
                  this.dateText.setText(TimeUtils.formatCompactDate(calendar));
                  this.timeText.setText(TimeUtils.formatHourMinute(calendar));
               }

               this.state = 9;
               break inputDone;
            }
            default:
               break inputDone;
            }

            // subStates 0 and 2 take the typed text as the current point
            String text = this.canvas.getText().trim();
            if(!StringUtil.isEmpty(text)) {
               this.setCurrentPoint(GeoPoint.fromText(text));
            }

            this.setState(0);
         }

         this.canvas.setText("");
      } else if(FontCatalog.cancelCommand.equals(command) || FontCatalog.backCommand.equals(command)) {
         this.advanceState();
      }

   }

   private int processEvent(Object event) {
      this.statusBar.setStatus((String)null);
      KeyStroke keyStroke;
      int action;
      switch(this.state) {
      case 0:
         if(event instanceof KeyStroke) {
            keyStroke = (KeyStroke)event;
            if(keyStroke.code == 20) {
               // swap start and end
               GeoPoint point = this.currentRequest.fromPoint;
               this.currentRequest.fromPoint = this.currentRequest.toPoint;
               this.currentRequest.toPoint = point;
               this.rebuildLabels();
               return 3;
            }

            action = this.painter.handleKey(keyStroke);
         } else {
            action = this.painter.handlePointer((InputEvent)event);
         }

         switch(action) {
         case -3:
            String text = PanelBuilder.getFocusedText(this.selection);
            Item item = this.selection.getFocused();
            int target;
            if(item == this.itemStartRow) {
               target = 0;
            } else if(item == this.itemEndRow) {
               target = 1;
            } else if(item == this.itemTimeRow) {
               target = 2;
            } else if(!StringUtil.isEmpty(text)) {
               if(text.indexOf(nextTabLabel) == -1) {
                  target = 3;
               } else {
                  target = 4;
               }
            } else {
               target = 3;
            }

            switch(target) {
            case 0:
               logEvent("s");
               this.setState(7);
               return 3;
            case 1:
               logEvent("e");
               this.setState(8);
               return 3;
            case 2:
               logEvent("t");
               this.setState(9);
               return 3;
            case 3:
               int kind;
               if(this.hasStart()) {
                  if(this.hasEnd()) {
                     if(this.submitRow != null) {
                        this.selection.focus(this.submitRow);
                     }

                     kind = 3;
                  } else {
                     this.focusEndRow();
                     kind = 1;
                  }
               } else {
                  this.focusStartRow();
                  kind = 0;
               }

               switch(kind) {
               case 0:
               case 1:
                  String message;
                  if(kind != 0) {
                     message = keyEndPoint;
                  } else {
                     message = keyStartPoint;
                  }

                  this.statusBar.setStatus(message);
                  return 3;
               default:
                  this.addWaypoint(this.getStartPoint());
                  this.addWaypoint(this.getEndPoint());
                  return 1;
               }
            case 4:
               this.setTab(this.modeOfTab((this.tabOfMode(this.travelMode) + 1) % this.getDialog().getTabs().size()));
               return 3;
            default:
               return 3;
            }
         default:
            this.setTab(this.modeOfTab(this.getDialog().selectedIndex));
            return 3;
         }
      case 1:
      case 2:
         if(event instanceof KeyStroke && ((KeyStroke)event).code != 7) {
            return 5;
         } else {
            this.setCurrentPoint(GeoPoint.fromMapPoint(this.displayStore.getCenter()));
            int next;
            if(this.state != 1) {
               next = 4;
            } else {
               next = 3;
            }

            this.setState(next);
            return 3;
         }
      case 5:
      case 6:
         if(event instanceof KeyStroke) {
            action = this.routeService.handleEvent((KeyStroke)event);
         } else {
            action = this.routeService.handleInput((InputEvent)event);
         }

         switch(action) {
         case 1:
            this.pickedPlace = this.routeService.getResult(this.routeService.getSelectedIndex(), true);
            this.routeService.scrollOffset = 0;
            if(this.pickedPlace instanceof ProtoReader) {
               this.setCurrentPoint(GeoPoint.fromPlace((ProtoReader)this.pickedPlace));
            }

            this.routeService.close();
            this.setState(0);
            return 3;
         case 2:
            return this.advanceState();
         default:
            return 3;
         }
      case 7:
      case 8:
      case 9:
         if(event instanceof KeyStroke) {
            action = this.activeScreen.handleKey((KeyStroke)event);
         } else {
            action = this.activeScreen.handlePointer((InputEvent)event);
         }

         switch(action) {
         case -4:
            if(this.state != 8 && this.state != 7) {
               break;
            }

            this.setSubState(2);
            return 4;
         case -3:
            break;
         default:
            return 4;
         }

         int code;
         if(this.state != 9) {
            if(!this.isSearchRowSelected(this.activeRowMenu)) {
               if(!this.isInputRowSelected(this.activeRowMenu)) {
                  if(!pickOnMapLabel.equals(PanelBuilder.getFocusedText(this.activeRowMenu))) {
                     if(!useMyLocationLabel.equals(PanelBuilder.getFocusedText(this.activeRowMenu))) {
                        code = 4;
                     } else {
                        code = 0;
                     }
                  } else {
                     code = 3;
                  }
               } else {
                  code = 1;
               }
            } else {
               code = 2;
            }
         } else {
            // The row among those that take the focus (the three modes, the time rows, the button).
            int rowIndex = ItemSet.indexOfRow(this.activeRowMenu, this.activeRowMenu.getFocused());
            switch(rowIndex) {
            case 3:
               code = 7;
               break;
            case 4:
               code = 8;
               break;
            default:
               code = 6;
            }
         }

         if(code <= 4) {
            if(!this.isEditing()) {
               boolean endSide;
               if(this.state != 2 && this.state != 4 && this.state != 6 && this.state != 8 && this.state != 12) {
                  endSide = false;
               } else {
                  endSide = true;
               }

               if(endSide) {
                  EventLog.appendEvent((short)4, "e", String.valueOf(code));
               }
            } else {
               EventLog.appendEvent((short)4, "s", String.valueOf(code));
            }
         }

         switch(code) {
         case 0:
            this.setCurrentPoint(GeoPoint.fromPlace(this.locationProvider.getPosition()));
            this.setState(0);
            return 3;
         case 1:
            this.setSubState(0);
            return 3;
         case 2: {
            int next;
            if(this.state != 7) {
               next = 6;
            } else {
               next = 5;
            }

            this.setState(next);
            return 3;
         }
         case 3: {
            int next;
            if(this.state != 7) {
               next = 2;
            } else {
               next = 1;
            }

            this.setState(next);
            return 3;
         }
         case 4:
            this.setCurrentPoint(this.getLocation(this.getLastVisibleRow(this.activeRowMenu)));
            break;
         case 6:
            int pickedMode = this.timeModePicker.getSelected();
            if(pickedMode != this.timeMode) {
               this.timeUnset = false;
               this.timeMode = pickedMode;
            }
            break;
         case 7:
            this.setSubState(3);
            return 3;
         case 8:
            this.setSubState(4);
            return 3;
         default:
            return 3;
         }

         this.setState(0);
         return 3;
      default:
         break;
      }

      return 4;
   }

   static {
      arriveByFormat = AppContext.getString(10);
      departAtFormat = AppContext.getString(51);
      labelNoTime = AppContext.getString(52);
      lastTripFormat = AppContext.getString(226);
      dateTimeFormat = AppContext.getString(444);
      keyStartPoint = AppContext.getString(295);
      keyEndPoint = AppContext.getString(294);
      labelDefault = AppContext.getString(297);
      labelTimeRow = AppContext.getString(49);
      statusSearchingEnd = AppContext.getString(89);
      statusSearchingStart = AppContext.getString(399);
      pointOnMapLabel = AppContext.getString(188);
      useMyLocationLabel = AppContext.getString(495);
      pickOnMapLabel = AppContext.getString(370);
      drivingLabel = AppContext.getString(78);
      transitLabel = AppContext.getString(455);
      walkingLabel = AppContext.getString(501);
      labelStartTitle = AppContext.getString(403);
      labelEndTitle = AppContext.getString(93);
      titleMain = AppContext.getString(95);
      titleWindow = new StringBuffer().append(AppContext.getString(95)).append(" ").append(AppContext.getString(3)).toString();
      menuStart = AppContext.getString(310);
      menuEnd = AppContext.getString(309);
      submitLabelTransit = AppContext.getString(378);
      submitLabelOther = AppContext.getString(377);
      departAtLabel = AppContext.getString(54);
      arriveByLabel = AppContext.getString(9);
      lastTripLabel = AppContext.getString(225);
      resultPlaceFormat = AppContext.getString(23);
      resultMessageDefault = AppContext.getString(259);
      noRouteMessage = AppContext.getString(266);
      noTripsMessage = AppContext.getString(267);
      nextTabLabel = AppContext.getString(437);
      statusPickStart = AppContext.getString(371);
      statusPickEnd = AppContext.getString(369);
      fontHint = StyleFactory.createRegular(false);
      fontLabel = StyleFactory.createBoldLarge();
      fontValue = StyleFactory.createBoldDefault();
   }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class BaseSearchPanel extends Base64 implements MessageListener {
    final public String modeKey;
    final public String callPrefixKey;
    final public String modifySearchKey;
    final public String sendSmsKey;
    final public String refineSearchKey;

    final public String shareKey;
    private final static String callFormat = AppContext.getString(20);
    final public String pageKey;
    private final static String directionsKey = AppContext.getString(175);
    private final static String nearbyKey = AppContext.getString(356);
    private final static String streetViewKey = AppContext.getString(426);
    public final static String kmlLabelFormat = AppContext.getString(220);
    public final static String kmlLabelKey = AppContext.getString(221);

    public final static String transitKey = AppContext.getString(222);

    public final static String transitDetailKey = AppContext.getString(223);

    private AppContext appContext = AppContext.getInstance();

    public abstract String getTypeKey();

    public void onReset() {
    }

    public final static String dateFormat = AppContext.getString(219);

    public static final String tagKey = AppContext.getString(215);

    public static final String hotkeyKey = AppContext.getString(482);

    /** Keys moving to the previous and next result. */
    public static final char PREV_KEY = '4';
    public static final char NEXT_KEY = '6';
    /** Description of a page whose query is a link. */
    public static final String EMPTY_TEXT = "";
    /** Note lines of result rows: extended entries and entries with a note. */
    public static final String NOTE_TEXT = transitKey;
    public static final String PAGE_HINT = hotkeyKey;
    /** Format of the page owner line, one argument. */
    public static final String OWNER_PREFIX = transitDetailKey;

    /** Splits a text into its http link, the link's host and the rest. */
    public static String[] split(String s) {
        return splitHttpUrl(s);
    }

    public final boolean isRoutable() {
        final ProtoReader currentItem = getCurrentItem();
        if (currentItem == null || currentItem.disabled || currentItem.kind == '\u0006' || currentItem.isHidden())
            return false;

        return true;
    }

    public static String[] splitHttpUrl(final String s) {
        final String[] ret = new String[3];

        final int pos = s.indexOf("http://") != -1 ? s.indexOf("http://") : s.indexOf("https://");

        /*
         * Grab everything that looks like a URL starting with http:// (else https://) and return it in ret[0].
         * Then return the hostname in ret[1] and any description in ret[2]
         */

        if (pos != -1) {
            final String url = s.substring(pos);

            int prefixLen;

            if (url.indexOf(' ') == -1)
                prefixLen = url.length();
            else
                prefixLen = url.indexOf(' ');

            ret[0] = url.substring(0, prefixLen);

            ret[1] = ret[0].substring(ret[0].indexOf("://") + 3);

            if (ret[1].indexOf('/') != -1) {
                ret[1] = ret[1].substring(0, ret[1].indexOf('/'));
            }

            if (prefixLen != url.length()) {
                ret[2] = url.substring(prefixLen + 1);
            }
        }

        return ret;
    }

    public final void navigate(final HtmlDocument document, final int mode, final String s, final int type, final byte[] data) { onMessage(document, mode, s, type, data); }

    public final void onMessage(final HtmlDocument document, final int context, final String s, final int type, final byte[] data) {
        if (type == 1) {
            navigation.pendingUrl = s;
            return;
        }
        if (type != 2)
            return;

        final Codec[] xrefs = getCurrentItem().getImages();

        Codec ir;

        for (int index = 0; index < xrefs.length; index++) {
            if (xrefs[index].url.equals(s)) {
                ir = xrefs[index];

                if (ir.imageData != null && ir.imageData.length > 0) {
                    document.setValue(s, appContext.getImageFactory().createImage(ir.imageData, 0, ir.imageData.length));
                    return;
                } else
                    break;
            }
        }

        // no cached image data, request it
        ir = new Codec(document, s, type);
        NetworkSender.getInstance().enqueue(ir);

    }

    /** Select in the details: the map row (modeKey) closes them to the map, other rows open their link. */
    public void openFocusedLink() {
        if (modeKey.equals(getActiveLabel())) {
            collapse();
            repaint();
            return;
        }

        super.openFocusedLink();
    }

    public BaseSearchPanel(MapController mapController, NetworkSender primarySender, NetworkSender secondarySender, Polygon polygon) {
        super(mapController, primarySender, secondarySender, polygon);

        nextTabKey = AppContext.getString(437);
        modeKey = AppContext.getString(353);
        callPrefixKey = !AppContext.useAlternateLabels() ? AppContext.getString(326) : AppContext.getString(470);

        modifySearchKey = AppContext.useAlternateLabels() ? AppContext.getString(469) : AppContext.getString(325);
        sendSmsKey = AppContext.useAlternateLabels() ? AppContext.getString(471) : AppContext.getString(328);

        refineSearchKey = !AppContext.useAlternateLabels() ? AppContext.getString(240) : AppContext.getString(468);

        shareKey = AppContext.getString(387);

        pageKey = AppContext.getString(322);
    }

    public final FramedBox buildRouteResult(final String routeResultValue) {

        int end = 0;
        final int currentIndex = dataProvider.getSelectedIndex();
        final ProtoReader currentItem = (ProtoReader) dataProvider.getItem(currentIndex);

        final Persistable2 ra = new Persistable2(5, false);

        String hk = currentItem.getTitle();

        if (currentItem.hasHeader()) {
            ra.addLine(AppContext.getString(398), plainPainter);
            end++;
        }

        if (!StringUtil.isEmpty(hk)) {
            ra.addLine(hk, labelPainter);
        } else {
            end = -1;
        }

        if (currentItem.isTransit()) {
            ra.addLine(BaseSearchPanel.transitKey, notePainter);
        }
        if (currentItem.hasHotkey()) {
            ra.addLine(BaseSearchPanel.hotkeyKey, notePainter);
        }

        if (currentItem.isTagged()) {
            ra.addLine(BaseSearchPanel.tagKey, notePainter);
        }

        ra.addLine(routeResultValue, plainPainter);

        return searchFactory.createBox(ra, end);
    }

    public final boolean isTelLink() {
        if (getMode() == 2) {
            final String url = getNavigationUrl();

            if (url != null && url.startsWith("tel:")) {
                return true;
            }
        }
        return false;
    }

    public boolean isNavigable() {
        return false;
    }

    public final int getStartIndex(final ItemState element) {
        return ((ProtoReader) element).getStart();
    }

    public final int getEndIndex(final ItemState element) {
        return ((ProtoReader) element).getEnd();
    }

    public boolean isCallable() {
        return false;
    }

    public boolean isWalking() {
        return false;
    }

    public boolean onKmlSelected() {
        return false;
    }

    public String getNavigateKey() {
        return null;
    }

    public String getCallKey() {
        return null;
    }

    public final ProtoReader getCurrentItem() {
        return (ProtoReader) getFocusedItem();
    }

    final public String getNavigationUrl() {
        String delta = null;

        final Item selectedElement = ((ScrollPane) panel.getCurrentColumn()).getFocusedElement();

        if (selectedElement instanceof TruncatedLabel) {
            delta = ((TruncatedLabel) selectedElement).url;
        } else if (selectedElement instanceof WrappedLabel) {

            final String s = ((WrappedLabel) selectedElement).getName();
            final ProtoReader currentItem = getCurrentItem();
            final String addr = currentItem.getPhone();

            if (addr != null && !addr.equals("") && s.indexOf(addr) != -1) {
                delta = "tel:" + currentItem.getDialNumber();

            } else if (s.equals(directionsKey)) {
                final String[] refKeys = currentItem.getDirectionRefs();
                final StringBuffer serializeBuffer = new StringBuffer();
                serializeBuffer.append("dirto:");
                serializeBuffer.append(refKeys[0]);
                serializeBuffer.append('\03');
                serializeBuffer.append(refKeys[1]);
                serializeBuffer.append('\03');
                final String hk = currentItem.getTitle();
                if (!StringUtil.isEmpty(hk))
                    serializeBuffer.append(hk);
                serializeBuffer.append('\03');
                serializeBuffer.append(isWalking() ? "1" : "0");
                serializeBuffer.append('\03');
                if (!StringUtil.isEmpty(currentItem.getPanoramaId()))
                    serializeBuffer.append(currentItem.getPanoramaId());
                delta = serializeBuffer.toString();
            } else if (s.equals(getTypeKey())) {
                delta = "hotkey:";
            } else if (s.equals(nearbyKey)) {
                delta = "nearby:";
            } else if (!StringUtil.isEmpty(getNavigateKey()) && s.equals(getNavigateKey())) {
                isNavigable();
                return null;
            } else if (!StringUtil.isEmpty(getCallKey()) && s.equals(getCallKey())) {
                isCallable();
                return null;
            } else if (s.indexOf(nextTabKey) == -1) {
                if (s.equals(refineSearchKey)) {
                    delta = "modifysearch:" + getMode();
                } else if (s.equals(shareKey)) {
                    final StringBuffer ser = new StringBuffer();
                    ser.append("sendsms:");
                    ser.append(currentItem.getDialNumber());
                    ser.append("[" + currentItem.getTitle() + "]");

                    delta = ser.toString();
                } else if (s.equals(streetViewKey)) {
                    Codec.recordKind(((ProtoReader) getFocusedItem()).kind);

                    final StringBuffer serializeBuffer = new StringBuffer();
                    serializeBuffer.append("streetview_panoid:");
                    serializeBuffer.append(currentItem.getPanoramaId());
                    serializeBuffer.append('\03');
                    serializeBuffer.append(currentItem.getLocation().toString());
                    delta = serializeBuffer.toString();
                } else if (currentItem.hasKml() && (s.indexOf(kmlLabelKey) != -1 || !StringUtil.isEmpty(currentItem.getKmlName()) && s.indexOf(currentItem.getKmlName()) != -1)) {
                    EventLog.logEvent((short) 2, "kml");
                    onKmlSelected();
                    delta = "kmlload:" + currentItem.getKmlUrl();
                }
            } else {
                // move on to the next column
                if (panel != null && panel instanceof ItemListPanel) {
                    ((ItemListPanel) panel).setSelectedIndex((((ItemListPanel) panel).selectedIndex + 1) % ((ItemListPanel) panel).getItems().size());
                }

            }

        }
        return delta;
    }

    private final String nextTabKey;

    public void buildColumns() {

        final ProtoReader currentItem = getCurrentItem();

        final StringBuffer keys = new StringBuffer();
        int selectedBottomColumn = 0;
        final int[] selectedIndices = new int[3];
        selectedIndices[0] = selectedIndices[1] = selectedIndices[2] = -1;

        if (panel != null) {
            if (getMode() == 2) {
                selectedBottomColumn = ((ItemListPanel) panel).selectedIndex;

                final Vector columns = ((ItemListPanel) panel).getItems();

                for (int i = 0; i < columns.size(); i++) {
                    final NodeContainer bt = (NodeContainer) ((GameWidget) columns.elementAt(i)).spec;
                    selectedIndices[i] = bt.indexOfChild(bt.getSelectedChild());
                }
            }
        }
        final TextPainter tabFont = StyleFactory.createRegular(false);

        int panelHeight = searchFactory.getTabPanelHeight(false);

        if (AppContext.hasSwipeArea()) {
            panelHeight = panelHeight - searchFactory.getSwipeWidth();
        }

        final ItemListPanel mainPanel = new ItemListPanel(CharFormatter.panelLeft, CharFormatter.panelTop, searchFactory.getTabPanelWidth(), panelHeight, tabFont, false);

        if (currentItem.hasHeader()) {
            mainPanel.setStyle(highlightStyle);
        }

        final Vector columns = new Vector();

        final ScrollPane mainCol = CharFormatter.createColumn((OutlinedBox) mainPanel);

        int columnWidth = 0;

        final Painter utilPainter = appContext.getPainter();

        final TextPainter ttg = StyleFactory.createRegular(false);
        final TextPainter ttwg = StyleFactory.createRegularGray(false);

        if (currentItem.hasHeader()) {
            final String type = AppContext.getString(398);

            addText(ttg, type, mainCol);
        }

        final Box cellGrid = new Box(true, 5);
        final ImageWrapper img;

        if (!currentItem.hasHeader()) {
            img = null;
        } else {
            img = currentItem.icon;
        }

        columnWidth = getContentWidth(mainCol);

        if (img != null) {
            cellGrid.addItem(new Region(0, 0, img));
            columnWidth -= img.getWidth() + 5;
        }

        final String title = currentItem.getTitle();

        addText(utilPainter.createTextPainter(2, true, false, -16777216, true), title, cellGrid, columnWidth);

        mainCol.addItem(cellGrid);

        if (currentItem.hasHeader()) {
            addText(ttg, currentItem.getStatusLabel() + " " + currentItem.getStatusValue(), mainCol);
            addSeparator(mainCol);
        }
        if (!title.equals(currentItem.getAddressLine1())) {
            addText(ttg, currentItem.getAddressLine1(), mainCol);
        }

        if (!title.equals(currentItem.getAddressLine2()) || !StringUtil.isEmpty(currentItem.getAddressLine1())) {
            addText(ttg, currentItem.getAddressLine2(), mainCol);
        }
        if (currentItem.isTransit()) {
            String transitDetail = currentItem.getRouteName();
            if (!StringUtil.isEmpty(transitDetail)) {
                addText(ttg, transitDetail, mainCol);
            }
            transitDetail = currentItem.getRouteDetail();
            if (!StringUtil.isEmpty(transitDetail) && !title.equals(transitDetail)) {
                addText(ttg, transitDetail, mainCol);
            }

            addText(ttwg, transitKey, mainCol);
        }

        if (currentItem.hasHotkey()) {
            addText(ttwg, hotkeyKey, mainCol);
        }
        if (currentItem.isTagged()) {
            addText(ttwg, tagKey, mainCol);
        }

        if (currentItem.hasRating()) {
            addText(ttg, currentItem.getRatingText(), mainCol);
        }
        final SiteInfo firstContentItem = currentItem.site;
        if (isModeLinkShown() && firstContentItem != null) {
            addLink(modeKey, mainCol, 4).setColors(0xffaa0000, 0xffaa0000);
        }

        Item risBasic = null;

        if (currentItem.getPhone() != null && currentItem.getPhone().length() > 0) {
            risBasic = addLink(StringUtil.format(callFormat, currentItem.getPhone()), mainCol, 4);
        }

        TruncatedLabel ris = null;
        if (currentItem.hasHeader() && !StringUtil.isEmpty(currentItem.getLinkUrl()) && !StringUtil.isEmpty(currentItem.getLinkLabel())) {
            ris = addUrl(currentItem.getLinkLabel(), currentItem.getLinkUrl(), mainCol);
        }

        if (firstContentItem != null) {
            if (Codec.isDirectionsEnabled()) {
                addLink(directionsKey, mainCol, 4);

            }
        }
        if (currentItem.getPanoramaId() != null) {
            addLink(streetViewKey, mainCol, 4);

        }

        if (firstContentItem != null) {
            final int siteType = firstContentItem.getSiteType();
            if (siteType == 1 || siteType == 4) {
                if (!currentItem.hidesHotkey())
                    addLink(getTypeKey(), mainCol, 4);
            }

            if (!currentItem.hidesNearby() && !currentItem.hasHeader() && !currentItem.isTransit()) {
                addLink(nearbyKey, mainCol, 4);

            }

        }

        if (currentItem.hasKml() && !StringUtil.isEmpty(currentItem.getKmlUrl())) {
            final String name = currentItem.getKmlName();
            final int featureCount = currentItem.getKmlFeatureCount();
            String in = "";
            if (featureCount != 1) {
                if (featureCount != 0)
                    in = featureCount + "";
                if (StringUtil.isEmpty(name)) {
                    addLink(StringUtil.format(kmlLabelKey, in), mainCol, 4);
                } else {
                    addLink(StringUtil.format(kmlLabelFormat, name, in), mainCol, 4);
                }

            }

        }

        if (currentItem.isSearchResult() || currentItem.kind == 2) {
            if (isRoutable()) {
                addLink(refineSearchKey, mainCol, 4).setShortcut('9', true);
            }

        }

        // prefer the phone link, then the web link, then the first focusable item
        if (risBasic == null) {
            if (ris != null) {
                risBasic = ris;
            } else {
                risBasic = CharFormatter.firstFocusable(mainCol, 0);
            }
        }

        if (risBasic != null && mainCol.contains(risBasic)) {
            mainCol.selectItem(risBasic);
        }

        if (selectedIndices[0] != -1) {
            mainCol.selectItem(mainCol.getChild(selectedIndices[0]));
        }

        String toolTip = null;
        if (!currentItem.hasHeader() || currentItem.getLocation() != null) {
            toolTip = AppContext.getString(2);
            keys.append('a');
        } else {
            toolTip = AppContext.getString(56);
            keys.append('d');
        }

        columns.addElement(new GameWidget(mainCol, toolTip, tabFont));

        final ScrollPane headerCol;
        if (!currentItem.hasDetails()) {
            headerCol = null;
        } else {
            if (!currentItem.isTransit()) {
                headerCol = CharFormatter.createColumn((OutlinedBox) mainPanel);

                final String name = currentItem.getHomepage();

                if (!StringUtil.isEmpty(name)) {
                    addUrl(ProtoReader.getHostLabel(name), currentItem.getHomepage(), headerCol);
                }

                if (!StringUtil.isEmpty(currentItem.getInfoUrl())) {
                    addUrl(currentItem.getInfoLabel(), currentItem.getInfoUrl(), headerCol);
                }

                final Codec[] persistedTags = currentItem.getTags();

                for (int i = 0; i < persistedTags.length; i++) {
                    final Codec t = persistedTags[i];
                    Hashtable values = t.attributes;

                    String[] keyz = t.attributeKeys;
                    for (int keyIndex = 0; keyIndex < keyz.length; keyIndex++) {
                        final String key = keyz[keyIndex];

                        final String vally = (String) values.get(key);

                        if (!vally.equals(currentItem.getHomepage())) {
                            if (!vally.startsWith("http://")) {
                                final TextPainter tp[] = new TextPainter[2];
                                final String[] s = new String[2];
                                tp[0] = labelPainter;
                                tp[1] = plainPainter;
                                s[0] = (key + ": ");
                                s[1] = (vally);

                                final Item item = new TextBlockLayout(4, 0, getContentWidth(headerCol), tp, s);
                                item.focusable = true;
                                headerCol.addItem(item);
                            } else {
                                addUrl(key, vally, headerCol);
                            }
                        }
                    }

                    addUrl(t.title, t.url, headerCol);
                }

                keys.append('b');
            } else {
                headerCol = CharFormatter.createColumn((OutlinedBox) mainPanel);

                final String description = currentItem.getDescription();
                final String date = currentItem.getDate();
                final String prettyDate = currentItem.getDisplayDate();

                if (!StringUtil.isEmpty(description) || !StringUtil.isEmpty(date) || !StringUtil.isEmpty(prettyDate)) {

                    if (!description.toLowerCase().startsWith("http://")) {
                        if (description.startsWith("<?xml")) {
                            final HtmlDocument hd = new HtmlDocument(headerCol.getWidth(), this, null, headerCol, false);
                            try {
                                boolean skip = false;
                                final long time = System.currentTimeMillis();
                                hd.parseHtml(new ByteArrayInputStream(description.getBytes("UTF-8")), "UTF-8");
                                EventLog.appendEvent((short) 22, "html", System.currentTimeMillis() - time + "");

                                // a single region that is not loaded is not shown
                                if (hd.getChildCount() == 1 && hd.getChild(0) instanceof NodeContainer) {
                                    final NodeContainer tz = (NodeContainer) hd.getChild(0);

                                    if (tz.getChildCount() == 1 && tz.getChild(0) instanceof Region) {
                                        final Region r = (Region) tz.getChild(0);
                                        skip = !r.isLoaded();
                                    }
                                }

                                if (!skip) {
                                    headerCol.addItem(hd);
                                }
                            } catch (final IOException ioe) {
                                EventLog.reportException("HTML", ioe);
                            }
                        } else {
                            addText(plainPainter, description, headerCol);
                        }
                    } else {
                        final String url_desc[] = splitHttpUrl(description);
                        addUrl(url_desc[1], url_desc[0], headerCol);

                        if (!StringUtil.isEmpty(url_desc[2])) {
                            addText(plainPainter, url_desc[2], headerCol);
                        }
                    }
                    // if a date exists, draw a separator
                    if (!StringUtil.isEmpty(date) || !StringUtil.isEmpty(prettyDate)) {
                        if (headerCol.getChildCount() > 0) {
                            addSeparator(headerCol);
                        }

                    }

                    if (!StringUtil.isEmpty(date)) {
                        addText(notePainter, StringUtil.format(dateFormat, date), headerCol);
                    }
                    if (!StringUtil.isEmpty(prettyDate)) {
                        addText(notePainter, prettyDate, headerCol);
                    }
                }
                keys.append('k');
            }

            if (selectedIndices[1] != -1) {
                headerCol.selectItem(headerCol.getChild(selectedIndices[1]));
            } else {
                headerCol.selectAt(2);
            }

            columns.addElement(new GameWidget(headerCol, AppContext.getString(56), tabFont));
        }

        final ScrollPane reviewCol;

        if (!currentItem.hasRating() && currentItem.getReviewCount() <= 0) {
            reviewCol = null;

        } else {

            final ProtoMessage pm = currentItem.data.getMessage(118);
            reviewCol = CharFormatter.createColumn((OutlinedBox) mainPanel);

            final int noOfReviews = pm.getInt(4);

            int starsLabelWidth = plainPainter.stringWidth(StringUtil.format(AppContext.getString(268), new String[] {"8"}));

            if (pm.has(5)) {

                int max = 0;
                int maxWidth = 0;
                for (int i = 4; i >= 0; i--) {
                    final int bar = pm.getInt(5, i);

                    max = Math.max(max, bar);
                    // pixel width of the largest count
                    maxWidth = Math.max(maxWidth, plainPainter.stringWidth(bar + ""));
                }

                if (max > 0) {
                    for (int i = 4; i >= 0; i--) {
                        final int bar = pm.getInt(5, i);
                        final String label = (i != 0 ? StringUtil.format(AppContext.getString(268), new String[] {(i + 1) + ""}) : AppContext.getString(272));

                        reviewCol.addItem(new ProgressBar(Math.min(240, reviewCol.getWidth()), plainPainter, Math.max(1, 1), starsLabelWidth, maxWidth, label, bar + "", (bar * 100) / max));
                    }

                }
            }

            if (pm.has(6)) {
                reviewCol.addItem(new ScrollThumb(0, 0, 0, true, -1, plainPainter.getHeight() / 4));
                addQuote('"' + pm.getString(6) + '"', reviewCol);

                reviewCol.addItem(new ScrollThumb(0, 0, 0, true, -1, plainPainter.getHeight() / 4));
            }

            if (noOfReviews > 0 && currentItem.data.has(119)) {
                addUrl(AppContext.getString(308) + " (" + noOfReviews + ")", "/reviews.html?" + "cid="
                        + currentItem.getLocation().latitude + ',' + currentItem.getLocation().longitude + ',' + currentItem.getClusterId(), reviewCol);

            }

        }

        if (reviewCol != null) {
            columns.addElement(new GameWidget(reviewCol, AppContext.getString(332), tabFont));
            keys.append('r');
        }

        mainPanel.setItems(columns);

        mainPanel.setSelectedIndex(selectedBottomColumn);
        if (CharFormatter.isPaged(mainPanel)) {
            for (int i = 0; i < columns.size(); i++) {
                final ScrollPane panelz = (ScrollPane) ((GameWidget) columns.elementAt(i)).spec;
                addLink(nextTabKey + " " + '»', panelz, 4);
            }
        }

        EventLog.appendEvent((short) 5, "c", keys.toString());

        panel = mainPanel;
        mainColumn = mainCol;

    }
}

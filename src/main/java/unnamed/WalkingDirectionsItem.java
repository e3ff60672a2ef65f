/*
 * A map layer for walking direction results that draws items projected from a data provider, shows
 * details for the selected one and switches between collapsed and expanded views by key. It reuses
 * the base panel's detail columns and link handling. Its walking flag and type label feed the base
 * class's direction and hotkey links.
 */
package unnamed;

public final class WalkingDirectionsItem extends BaseSearchPanel {

    private final static String typeKey = AppContext.getString(84);

    /**
     * The base panel reads this when building a "dirto:" link and appends "1" as its walking flag.
     */
    public final boolean isWalking() {
        return true;
    }

    public final int getFixedStart(final ItemState element) {
        return 1;
    }

    public final int getFixedEnd(final ItemState element) {
        // For example, an element whose start index is 0 yields 2, and one whose start is 2 yields
        // 0.
        return 2 - getStartIndex(element);
    }

    public final boolean handleKey(final KeyStroke ke) {
        // Key code 8 or '#' collapses only in mode 2; otherwise key code 7 expands only in mode 1.
        if (ke.keyCode != 8 && ke.getFirstChar() != '#' || dataProvider.getMode() != 2) {
            if ((dataProvider.getMode() != 0) && ke.keyCode == 7 && dataProvider.getMode() == 1) {
                expand();
                repaint();

                return true;
            }
        } else {
            collapse();
            repaint();

            return true;
        }
        return false;
    }

    public final void drawSelected(final Canvas2 g) {
        final ProtoReader selectedItem = (ProtoReader) dataProvider.getSelectedItem();

        // Drawn only in mode 1, and details are added for items whose kind is not 0.
        if (selectedItem != null && dataProvider.getMode() == 1) {
            mapView.project(selectedItem.getLocation(), screenPoint);

            drawItem(g, selectedItem, screenPoint.x, screenPoint.y,
                    dataProvider.getSelectedIndex());

            if (selectedItem.kind != 0) {
                drawDetails(g, selectedItem);
            }
        }
    }

    public final void drawAll(final Canvas2 g) {

        for (int i = 0; i < dataProvider.getCount(); i++) {
            // The draw order comes from getIndexAt, but the provider's own index is passed on so
            // each icon matches its item.
            final int index = dataProvider.getIndexAt(i);
            final ProtoReader item = (ProtoReader) dataProvider.getItem(index);

            if (item != null) {
                mapView.project(item.getLocation(), screenPoint);
                drawItem(g, item, screenPoint.x, screenPoint.y, index);
            }
        }

    }

    public final void resetSelection(final TokenStream config) {
        if (config == null) {
            dataProvider.setSelectedIndex(-1);
        }
    }

    public final void resetMode() {
        dataProvider.setMode((byte) 0);
    }

    public final FramedBox buildRoute() {
        // Selected index 0 gives '1' and index 2 gives '3', which replaces every '?' in the route
        // label.
        final char routeChar = (char) ('1' + dataProvider.getSelectedIndex());
        return buildRouteResult(
                (!AppContext.useAlternateLabels() ? AppContext.getString(201) : AppContext.getString(467))
                        .replace('?', routeChar));
    }

    public final void moveToSelected() {
        // The fixed start is always 1, so the selection stays at 1 only if it is already 1 and is
        // cleared otherwise.
        final int fixedIndex = getFixedStart(mapView.getCenterItem());
        final int selIndex = dataProvider.getSelectedIndex();
        if (fixedIndex != selIndex) {
            setSelection(-1);
        } else {
            setSelection(fixedIndex);
        }
    }

    public final boolean trySelectIndex() {
        final int selectedIndex = getFixedStart(mapView.getCenterItem());
        // Always true here, since the fixed start is 1.
        if (selectedIndex >= 0) {
            setSelection(selectedIndex);
            return true;
        }
        return false;
    }

    public WalkingDirectionsItem(final MapController mapController,
                                 final NetworkSender primarySender, final NetworkSender secondarySender, final DataProvider dataProvider) {
        super(mapController, primarySender, secondarySender, null);
        this.dataProvider = dataProvider;
    }

    public final String getHeader() {
        return null;
    }

    public final void drawItem(final Canvas2 g, final ItemState element, final int x,
                               final int y, final int pos) {
        searchFactory.drawIcon(g, element.getMode(), x, y, pos);
    }

    public final void paintOverlay(final Canvas2 g) {
    }

    /**
     * The base panel matches the focused label against this to produce a "hotkey:" link.
     */
    public final String getTypeKey() {
        return typeKey;
    }
}

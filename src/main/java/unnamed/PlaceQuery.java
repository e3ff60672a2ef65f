package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A search request (type SEARCH_REQUEST) and its reply: one page of results for a query around a
 * point of the map. MapController.loadPage makes one for a new query, openPage for another page
 * of a shown search (CharFormatter.fromOffset); the reply fills the page (a CharFormatter) and
 * showIn hands it to the results panel on the UI thread.
 *
 * Request: int32 length + propertiesDescriptor
 *   1 mode (0 addresses, 1 businesses, 2 anything, 4 user-created maps, 8 a similar name),
 *   2 query (a KML link with flags 3), 3 viewport {1 centre, 2 width, 3 height, 4 zoom},
 *   4 first result, 5 page size, 11 the place searched near {1 name, 2 point, 3 address} when one
 *   is named, 16 flags (0 new, 1 refined, 2 recent query, 3 KML link).
 * Reply: int32 length + requestRouteDescriptor
 *   1 status (0 found, other nothing found), 2 description, 3 heading, 4 owner, 6 summary,
 *   7 viewport of the results, 8* results (reviewDescriptor, see ProtoReader), 10* other names the
 *   query may mean (offered by the refine screen), 11 total number of results, 12 mode of the
 *   results, 13 result to select (-1 none).
 */
public final class PlaceQuery implements Persistable {
    /** Request type code of a search. */
    public static final int SEARCH_REQUEST = 22;

    public final String query;
    /** Centre of the search. */
    public final ItemList point;
    /** The place searched near, when one was named; null otherwise. */
    public final String address;

    private final CharFormatter page;
    private final int flags;
    private final int width;
    private final int height;
    private final ZoomLevel zoom;
    private boolean found;

    /**
     * A new search in the current map view: query, mode (see above), flags, and the title the
     * caller gives the place searched near (null when none).
     */
    public PlaceQuery(String query, int mode, int flags, String title, NetworkSender view) {
        this.query = query;
        this.point = view.getCenter();
        // The place searched near is sent only when a title is given and differs from the query.
        // Title "cafe" with query "cafe" sends no field 11.
        this.address = StringUtil.isEmpty(title) || title.equals(query) ? null : title;
        this.flags = flags;
        this.width = view.getViewWidth();
        this.height = view.getViewHeight();
        this.zoom = view.getZoom();
        // An empty seed page carries the query, mode and criteria. fromOffset(0) turns it into the
        // first page, which the reply fills.
        CharFormatter seed = new CharFormatter(new ProtoReader[0], this.point, this.width, this.height);
        seed.query = query;
        seed.mode = mode;
        // The criteria keep where and at what zoom the search was made. Later pages (the second
        // constructor) then search the same spot even after the map moves.
        seed.criteria = new SearchSerializer(this.point, this.zoom, true);
        this.page = seed.fromOffset(0);
        this.page.name = query;
        this.page.label = title;
    }

    /** Another page (from CharFormatter.fromOffset) of a search, around where it was made. */
    public PlaceQuery(CharFormatter page, NetworkSender view) {
        SearchSerializer criteria = page.criteria;
        this.query = page.query;
        // The page's own location and zoom are used; the current view fills in only when the page
        // has none.
        this.point = criteria != null && criteria.location != null ? criteria.location : view.getCenter();
        this.address = null;
        // Later pages send flags 0 and no place searched near.
        this.flags = 0;
        this.width = view.getViewWidth();
        this.height = view.getViewHeight();
        this.zoom = criteria != null && criteria.zoom != null ? criteria.zoom : view.getZoom();
        this.page = page;
        this.page.name = page.query;
    }

    public int getVersion() {
        return SEARCH_REQUEST;
    }

    /** Sent at once, and the user waits for it. */
    public boolean isReadOnly() {
        return true;
    }

    public boolean isDirty() {
        return true;
    }

    public void write(DataOutput out) throws IOException {
        ProtoMessage request = new ProtoMessage(ProtoTypes.propertiesDescriptor);
        request.setInt(1, this.page.mode);
        request.setString(2, this.query);
        request.setMessage(3, Codec.pointQueryProto(this.point, this.width, this.height, this.zoom.level));
        request.setInt(4, this.page.offset);
        request.setInt(5, this.page.getPageSize());
        if (this.address != null) {
            request.setMessage(11, Codec.placeToProto(this));
        }
        request.setInt(16, this.flags);
        byte[] bytes = request.toByteArray();
        // The message is framed by its byte length as an int32. The bytes go out through out's
        // OutputStream side, so out must also be an OutputStream, as DataOutputStream is.
        out.writeInt(bytes.length);
        ((OutputStream) out).write(bytes);
    }

    /** Fills the page from the reply; the results show when showIn runs. */
    public boolean read(DataInput in) throws IOException {
        ProtoMessage reply = ProtoReader.read(ProtoTypes.requestRouteDescriptor, in);
        int count = reply.getCount(8);
        // Status 0 with no results also counts as nothing found; read still returns true and
        // leaves the page as it was.
        this.found = reply.getInt(1) == 0 && count > 0;
        if (!this.found) {
            return true;
        }
        ProtoReader[] results = new ProtoReader[count];
        for (int i = 0; i < count; ++i) {
            // Each result is numbered by its place in the whole search. On a page at offset 20,
            // the third result gets 22.
            results[i] = new ProtoReader(reply.getMessage(8, i), this.page.offset + i);
        }
        // -1 when the server gives no total.
        int total = reply.has(11) ? reply.getInt(11) : -1;
        this.page.setResults(results, total, ProtoReader.optionalValue(reply, 2), ProtoReader.optionalValue(reply, 3));
        this.page.owner = ProtoReader.optionalValue(reply, 4);
        this.page.summary = ProtoReader.optionalValue(reply, 6);
        this.page.logged = this.page.summary != null;
        if (reply.has(12)) {
            this.page.mode = reply.getInt(12);
        }
        // A selection outside this page's results is ignored. 13 = 5 on a page of 5 results
        // selects nothing.
        if (reply.has(13) && reply.getInt(13) >= 0 && reply.getInt(13) < count) {
            this.page.setSelectedIndex(reply.getInt(13));
        }
        ProtoMessage viewport = reply.getMessage(7);
        if (viewport != null && viewport.has(1)) {
            this.page.origin = Codec.readPointFields(viewport.getMessage(1));
        }
        String[] names = new String[reply.getCount(10)];
        for (int i = 0; i < names.length; ++i) {
            names[i] = reply.getString(10, i);
        }
        // Always set: an empty array when the reply names no alternatives.
        this.page.extraLines = names;
        return true;
    }

    /**
     * Shows the page in the results panel: a first page starts a new history, a later one is
     * added at its depth; it is stored as the last search. False when nothing was found (then
     * getError says so).
     */
    public boolean showIn(SearchPanel results) {
        if (!this.found) {
            return false;
        }
        // Only a first page clears the panel; later pages are added to what is shown.
        if (this.page.offset == 0) {
            results.clearPanel();
        }
        results.appendPage(this.page);
        results.showPage(this.page, true);
        // Bound by showPage, the page opens as a list (or on the map when it holds one place).
        results.setResults(this.page);
        results.saveState();
        return true;
    }

    /** The page the reply filled; the refine screen (NavigationController.setOverlayListener) takes it. */
    public CharFormatter getPage() {
        return this.page;
    }

    /** The message for a search that found nothing. */
    public String getError() {
        return StringUtil.format(AppContext.getString(23), this.query);
    }
}

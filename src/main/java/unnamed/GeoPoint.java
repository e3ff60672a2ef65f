package unnamed;

/**
 * A place as an end of a route, a row of the directions form or an entry of the recent places.
 * Its type says where it came from:
 *   0 text the user typed (no position yet), 1 my location, 2 a point on the map,
 *   3 a place the server or a link named, 4 a search result or favourite, 5 a place stored with a
 *   route.
 * Places never change; withNames makes a renamed copy.
 */
public final class GeoPoint {
    public final int type;
    /** The typed text or the name of the place. */
    public final String name;
    /** The name the directions form shows for types 3 to 5. */
    public final String displayName;
    /** Title of a search result. */
    public final String title;
    public final String address;
    /** The label the server gave the route end. */
    public final String label;
    public final ItemList position;

    private GeoPoint(int type, String name, String displayName, String title, String address, String label,
            ItemList position) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.title = title;
        this.address = address;
        this.label = label;
        this.position = position;
    }

    /** A place known by its name (typed text, or none): the name is also its title. */
    private static GeoPoint ofType(int type, String name, ItemList position) {
        return new GeoPoint(type, name, name, name, null, null, position);
    }

    // ---- made from text and points

    public static GeoPoint ofText(String text) {
        return ofType(0, text, null);
    }

    public static GeoPoint fromText(String text) {
        return ofText(text);
    }

    /** Text with the point it was resolved to; without a point it stays text to look up. */
    public static GeoPoint named(String text, ItemList point) {
        // The type follows the point: with a point it is 3, a named place; without one it stays 0,
        // text.
        return ofType(point != null ? 3 : 0, text, point);
    }

    /**
     * A place from a "dirto:" link: its address, point and title (the title is the name when there
     * is one). The unused argument and the panorama id are not kept.
     */
    public static GeoPoint namedWithInfo(String address, ItemList point, Object unused, String title, String panoramaId) {
        // An empty or missing title falls back to the address, so the name is never blank while
        // there is an address.
        String name = !StringUtil.isEmpty(title) ? title : address;
        return new GeoPoint(3, name, name, title, address, null, point);
    }

    /** My location at point. */
    public static GeoPoint ofLatLng(ItemList point) {
        return ofType(1, null, point);
    }

    public static GeoPoint fromPlace(ItemList point) {
        return ofLatLng(point);
    }

    /** The point on the map at point. */
    public static GeoPoint atLatLng(ItemList point) {
        return ofType(2, null, point);
    }

    public static GeoPoint fromMapPoint(ItemList point) {
        return atLatLng(point);
    }

    /** A search result or favourite: its title, address and location. */
    public static GeoPoint ofReader(ProtoReader item) {
        String address = ProtoReader.combine(item.getAddressLine1(), item.getAddressLine2());
        String title = item.getTitle();
        return new GeoPoint(4, title, title, title, address, null, item.getLocation());
    }

    public static GeoPoint fromPlace(ProtoReader item) {
        return ofReader(item);
    }

    /**
     * A recent place as RecentList stores it: its type and the code of its point, the latitude and
     * longitude in hundredths of a degree offset to be positive, latitude in the high 16 bits.
     */
    public static GeoPoint create(int type, int code) {
        // Hundredths of a degree times 10000 give E6, so precision below 0.01 degree is lost. A
        // high half of 13500 gives (13500 - 9000) * 10000 = 45000000, 45 degrees; a low half of
        // 18000 gives longitude 0.
        int latitude = ((code >>> 16) - 9000) * 10000;
        int longitude = ((code & 0xFFFF) - 18000) * 10000;
        return ofType(type, null, new ItemList(latitude, longitude));
    }

    // ---- made from messages

    /** A place of a directions reply: vector {1 name, 2 geometry, 3 address} of an end. */
    public static GeoPoint fromMessage(ProtoMessage vector, ProtoMessage end) {
        String name = ProtoReader.optionalValue(vector, 1);
        return new GeoPoint(3, name, name, null, ProtoReader.optionalValue(vector, 3), null,
            Codec.parsePoint(vector.getMessage(2)));
    }

    /** A place stored with a route (toProto: 1 type, 2 name) and its vector from the reply. */
    public static GeoPoint fromStored(ProtoMessage stored, ProtoMessage vector) {
        String name = ProtoReader.optionalValue(stored, 2);
        String title = ProtoReader.optionalValue(vector, 1);
        // displayName falls back to the reply's title when the stored name is empty.
        return new GeoPoint(stored.getInt(1), name, !StringUtil.isEmpty(name) ? name : title, title,
            ProtoReader.optionalValue(vector, 3), null, Codec.parsePoint(vector.getMessage(2)));
    }

    public static GeoPoint withNames(GeoPoint place, String name, String label) {
        // Type, title, address and position carry over. A displayName already set wins over the
        // new name.
        return new GeoPoint(place.type, name, place.displayName != null ? place.displayName : name, place.title,
            place.address, label, place.position);
    }

    /** Type and name, stored with a route (timeOffsetDescriptor). */
    public ProtoMessage toProto() {
        ProtoMessage message = new ProtoMessage(ProtoTypes.timeOffsetDescriptor);
        message.setInt(1, this.type);
        // Without a name, field 2 is left out and only the type is stored.
        if (this.name != null) {
            message.setString(2, this.name);
        }
        return message;
    }

    /** The point as {1 latitude, 2 longitude} (E6). */
    public ProtoMessage encode() {
        return Codec.pointToSimpleProto(this.position);
    }

    // ---- what it is

    public int getFlags() {
        return this.type;
    }

    public boolean isMyLocation() {
        return this.type == 1;
    }

    public boolean isCurrentLocation() {
        return isMyLocation();
    }

    public boolean isMapPoint() {
        return this.type == 2;
    }

    /** Nothing typed and no point. */
    public boolean isBlank() {
        // Only typed text can be blank; a place of any other type never is, even without a name.
        return this.type == 0 && StringUtil.isBlank(this.name);
    }

    /** Typed or named places can be edited as text. */
    public boolean isEditable() {
        return this.type == 0 || this.type == 3;
    }

    public boolean hasAddress() {
        return !StringUtil.isEmpty(this.address);
    }

    /**
     * Only type, name and position count. Places that differ only in displayName, title, address
     * or label are equal.
     */
    public boolean equals(GeoPoint other) {
        return other != null && other.type == this.type && same(other.name, this.name)
            && (other.position == null ? this.position == null : other.position.equals(this.position));
    }

    public boolean equals(Object other) {
        return other instanceof GeoPoint && equals((GeoPoint) other);
    }

    /**
     * Uses the same fields as equals, so equal places always hash alike; keep the two in step.
     */
    public int hashCode() {
        return this.type * 31 + (this.name != null ? this.name.hashCode() : 0)
            + (this.position != null ? this.position.hashCode() : 0);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Two roles share this name (see the top of Codec.java):
 * - static helpers: reading length-prefixed messages, null-safe field getters, stream and URL
 *   utilities (below);
 * - a search result item, a RequestTask subclass wrapping one result message (its fields, getters,
 *   writeTo and the readLegacy/readVersioned factories), also a favourite in a hotkey slot and a
 *   marker on the map (ItemState), at the end of the file.
 *
 * A result is a reviewDescriptor message (the search reply, PlaceQuery, carries them in field 8):
 *   1 kind (1 place, 2 listing, ...; 6 marks a favourite), 2 title, 3 geometry, 4* address lines,
 *   6 phone, 7 homepage, 8 info url, 9 info label, 10 subtitle, 11 panorama id,
 *   12* ENHANCED_CONTENT {13 title, 14* names, 15* values, 16 url} (details tab), 17 description,
 *   23 number to dial, 24/25 status label and value, 26/27 route name and detail (a line through
 *   a stop), 28 date, 29 date as shown, 30 tag text,
 *   70 AD_INFO {71 link url, 72/73 two lines under the title, 115 link label} (a featured entry),
 *   90 KML_INFO {91* feature names, 92 url, 93 name}, 100* images {1 url, 2 use (1 icon), 3 bytes},
 *   118 ratings {1 average in tenths of a star, 4 reviews, 5* count per star (1 to 5), 6 quote},
 *   119 cluster id (the reviews link).
 */
public final class ProtoReader extends RequestTask implements ItemState {

    // ---- messages

    /**
     * Reads a big-endian int length and then that many bytes as a message of type. Stream errors
     * are rethrown as they are, undeclared, since callers read inside Persistable.read.
     */
    public static ProtoMessage read(IndexedTable type, DataInput in) {
        try {
            // A negative length would make the array allocation below fail with
            // NegativeArraySizeException; this turns it into a stream error instead.
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("Bad message length " + length);
            }
            byte[] data = new byte[length];
            in.readFully(data);
            ProtoMessage message = new ProtoMessage(type);
            message.parse(data);
            return message;
        } catch (Throwable thrown) {
            // This catches the IOException thrown above as well as any stream or parse error. Each
            // is rethrown as it is, not wrapped, so callers see the original exception type.
            throw rethrow(thrown);
        }
    }

    public static ProtoMessage readMessage(IndexedTable type, DataInput in) {
        return read(type, in);
    }

    public static ProtoMessage parse(IndexedTable type, DataInput in) {
        return read(type, in);
    }

    // ---- null-safe getters: a null message reads as absent

    public static int getInt(ProtoMessage message, int tag) {
        return message == null ? 0 : message.getInt(tag);
    }

    public static int intValue(ProtoMessage message, int tag) {
        return getInt(message, tag);
    }

    public static long getLong(ProtoMessage message, int tag) {
        return message == null ? 0 : message.getLong(tag);
    }

    public static long getLongValue(ProtoMessage message, int tag) {
        return getLong(message, tag);
    }

    public static long longValue(ProtoMessage message, int tag) {
        return getLong(message, tag);
    }

    public static String getString(ProtoMessage message, int tag) {
        return message == null ? null : message.getString(tag);
    }

    /** The string only if the field is present, so a default never shows. */
    public static String optionalValue(ProtoMessage message, int tag) {
        return message != null && message.has(tag) ? message.getString(tag) : null;
    }

    /** Value index of repeated string field tag, or null past the end. */
    public static String readString(int tag, int index, ProtoMessage message) {
        return message != null && index < message.getCount(tag) ? message.getString(tag, index) : null;
    }

    // ---- streams

    /** Skips exactly count bytes. */
    public static void skip(DataInput in, int count) throws IOException {
        while (count > 0) {
            // skipBytes may skip fewer bytes than asked, or none without being at the end. Reading
            // one byte forces progress, or throws EOFException at the end, so the loop cannot spin
            // forever.
            int skipped = in.skipBytes(count);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do with a stream that will not close
            }
        }
    }

    // ---- text and URLs

    /** The two parts joined with ", ", leaving out an empty one. */
    public static String combine(String first, String second) {
        if (first == null || first.length() == 0) {
            return second == null ? "" : second;
        } else if (second == null || second.length() == 0) {
            return first;
        }
        return first + ", " + second;
    }

    /** The dialable characters of a label holding a phone number: digits, '+', '*' and '#'. */
    public static String extractNumber(String label) {
        StringBuffer number = new StringBuffer();
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#') {
                number.append(c);
            }
        }
        return number.toString();
    }

    /** The host of a URL, for example "www.example.com" for "http://www.example.com:80/a?b". */
    public static String getHostLabel(String url) {
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1) {
            end++;
        }
        String host = url.substring(start, end);
        // With no '@', indexOf gives -1, so the whole host is kept. "user:pw@host:80" becomes
        // "host:80" before the port is cut, so the colon in the user part is never taken for a
        // port.
        host = host.substring(host.indexOf('@') + 1);
        int port = host.indexOf(':');
        return port == -1 ? host : host.substring(0, port);
    }

    /** Resolves path against base the way a browser resolves a link. */
    public static String resolve(String base, String path) {
        if (base == null || path == null) {
            return path;
        }
        int colon = path.indexOf(':');
        // A colon before any '/', '?' or '#' marks a scheme, so the path is already absolute
        // ("mailto:x"). A colon later on, as in "a/b:c", keeps it relative. A leading ':' is not a
        // scheme.
        if (colon > 0 && colon < firstOf(path, "/?#", 0)) {
            return path;
        }

        int schemeEnd = base.indexOf("://");
        // When base has no "://", hostEnd is 0 and all of base counts as its path.
        int hostEnd = schemeEnd == -1 ? 0 : firstOf(base, "/?#", schemeEnd + 3);
        int queryStart = firstOf(base, "?#", hostEnd);
        if (path.startsWith("//")) {
            return base.substring(0, base.indexOf(':') + 1) + path;
        } else if (path.length() == 0 || path.charAt(0) == '#') {
            return base.substring(0, firstOf(base, "#", hostEnd)) + path;
        } else if (path.charAt(0) == '?') {
            // A new query drops both the query and the fragment of base.
            return base.substring(0, queryStart) + path;
        }

        String basePath = schemeEnd != -1 && hostEnd == queryStart ? "/" : base.substring(hostEnd, queryStart);
        // A relative path replaces the last segment of the base path: base "/a/b" with "c" gives
        // "/a/c".
        String joined = path.charAt(0) == '/' ? path : basePath.substring(0, basePath.lastIndexOf('/') + 1) + path;
        return base.substring(0, hostEnd) + removeDots(joined);
    }

    private static int firstOf(String s, String chars, int from) {
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        // Returns s.length() when no character matches, so callers can use the result directly as
        // an end index.
        return s.length();
    }

    /** Drops "." segments and ".." with the segment before it; a query or fragment is kept as is. */
    private static String removeDots(String path) {
        int tail = firstOf(path, "?#", 0);
        Vector kept = new Vector();
        // A leading '/' yields an empty first segment. A floor of 1 keeps ".." from removing it,
        // so "/../a" becomes "/a", not "a".
        int floor = path.startsWith("/") ? 1 : 0;
        // The loop includes start == tail so the segment right before the query is handled even
        // when it is empty, which keeps a trailing slash. start moves past tail after the last
        // segment.
        for (int start = 0; start <= tail;) {
            int slash = firstOf(path, "/", start);
            slash = Math.min(slash, tail);
            String segment = path.substring(start, slash);
            boolean dots = segment.equals(".") || segment.equals("..");
            if (segment.equals("..") && kept.size() > floor) {
                kept.removeElementAt(kept.size() - 1);
            }
            if (!dots) {
                kept.addElement(segment);
            } else if (slash == tail) {
                kept.addElement("");
            }
            start = slash + 1;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < kept.size(); i++) {
            out.append(i == 0 ? "" : "/").append(kept.elementAt(i));
        }
        return out.append(path.substring(tail)).toString();
    }

    /** Plain text of an HTML fragment: tags removed and character references decoded. */
    public static String textOf(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semicolon;
            // A '<' with no later '>' is kept as text rather than dropping the rest of the string.
            if (c == '<' && s.indexOf('>', i) != -1) {
                i = s.indexOf('>', i);
            } else if (c == '&' && (semicolon = s.indexOf(';', i)) != -1 && semicolon - i <= 8) {
                String name = s.substring(i + 1, semicolon);
                char decoded = entity(name);
                if (decoded != 0) {
                    out.append(decoded);
                    i = semicolon;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static char entity(String name) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return (char) Integer.parseInt(name.substring(2), 16);
            } else if (name.startsWith("#")) {
                return (char) Integer.parseInt(name.substring(1));
            }
        } catch (NumberFormatException e) {
            // "&#;" or non-digits fall through to 0, which callers read as "not a reference".
            // "&#0;" is therefore left as text too.
            return 0;
        }
        String[] names = {"amp", "lt", "gt", "quot", "apos", "nbsp"};
        String chars = "&<>\"'\u00a0";
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return chars.charAt(i);
            }
        }
        return 0;
    }

    /** Percent-encodes s as UTF-8, keeping letters, digits and "-_.!~*'()". */
    public static String urlEncode(String s) {
        StringBuffer out = new StringBuffer();
        if (s == null) {
            return "";
        }
        byte[] data = utf8(s);
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 255;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || "-_.!~*'()".indexOf(b) != -1) {
                out.append((char) b);
            } else {
                // b is 0 to 255, so b >> 4 and b & 15 are single hex digits: "é" gives "%C3%A9",
                // and a space gives "%20" (never '+').
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /** Decodes %XX escapes (as UTF-8) and '+' as a space; a broken escape is an IOException. */
    public static String decodeUrl(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        int plain = 0;
        for (int i = 0; i <= s.length(); i++) {
            // A '%' placed just past the end flushes the last plain run before the loop breaks.
            char c = i < s.length() ? s.charAt(i) : '%';
            if (c == '%' || c == '+') {
                // Plain runs are turned into UTF-8 bytes and written next to the escaped bytes,
                // and the whole buffer is decoded once. This lets "%C3%A9" become one character
                // and keeps non-ASCII text that was never escaped.
                byte[] run = utf8(s.substring(plain, i));
                out.write(run, 0, run.length);
                plain = i + 1;
            }
            if (i == s.length()) {
                break;
            } else if (c == '+') {
                out.write(' ');
            } else if (c == '%') {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                } catch (RuntimeException e) {
                    // a short escape (IndexOutOfBounds) or non-hex digits
                    throw new IOException("Bad escape in " + s);
                }
                // Skips the two hex digits; the next plain run starts after them.
                i += 2;
                plain = i + 1;
            }
        }
        byte[] data = out.toByteArray();
        return new String(data, 0, data.length, "UTF-8");
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this is not expected to run.
            throw new RuntimeException(e.getMessage());
        }
    }

    // ---- search result item

    /** The result message (reviewDescriptor). */
    public ProtoMessage data;
    /** 1 place, 2 listing, 6 a favourite (set when a hotkey slot loads it), 0 a bare map point. */
    public int kind;
    /** Set by a panel that shows the item greyed out; it cannot be routed to then. */
    public boolean disabled;
    /** Icon of a featured entry, from the images of the result. */
    public ImageWrapper icon;
    /** What the place offers to the details tab (directions, favourite and nearby links). */
    public SiteInfo site;
    /** A link cursor set by an HTML description; null for results. */
    public Listener tag;
    /** Number of the result over all pages (0 first); the marker shows it plus one. */
    private int number;
    /**
     * True only for items built from a search reply or restored by readVersioned.
     */
    private boolean fromSearch;
    private ItemList location;

    /** A result of a search reply; number counts over all pages. */
    public ProtoReader(ProtoMessage data, int number) {
        this.data = data;
        this.number = number;
        this.fromSearch = true;
        this.init();
    }

    /** A bare point with a name (a "dirto:" end, a chosen spot). */
    public ProtoReader(ItemList point, String title, byte kind) {
        this(point, title, null, null, null, kind);
    }

    /**
     * A single result made on the client: the title, a subtitle (a link's description), an address
     * line and a phone number (any may be null), at point. The subtitle and the address are the
     * lines the details show under the title.
     */
    public ProtoReader(ItemList point, String title, String subtitle, String address, String phone, byte kind) {
        this.data = new ProtoMessage(ProtoTypes.reviewDescriptor);
        // Kind is set before init, which copies field 1 into this.kind.
        this.data.setInt(1, kind);
        setText(2, title);
        if (!StringUtil.isEmpty(subtitle)) {
            this.data.addString(4, subtitle);
        }
        if (!StringUtil.isEmpty(address)) {
            this.data.addString(4, address);
        }
        setText(6, phone);
        // Without a point the item has no location or site, so it is hidden and not selectable.
        if (point != null) {
            this.data.setMessage(3, Codec.pointToProto(point));
        }
        this.init();
    }

    private void setText(int field, String text) {
        if (!StringUtil.isEmpty(text)) {
            this.data.setString(field, text);
        }
    }

    private void init() {
        this.kind = this.data.getInt(1);
        this.location = Codec.parsePoint(this.data.getMessage(3));
        this.site = this.location != null ? new SiteInfo(this) : null;
        for (int i = 0; i < this.data.getCount(100); ++i) {
            ProtoMessage image = this.data.getMessage(100, i);
            byte[] bytes = image.getBytes(3);
            // The first image with use 1 and bytes becomes the icon. Later ones are ignored even
            // when the first fails to decode.
            if (image.getInt(2) == 1 && bytes != null && this.icon == null) {
                try {
                    this.icon = AppContext.getInstance().getImageFactory().createImage(bytes, 0, bytes.length);
                } catch (RuntimeException e) {
                    // a broken icon leaves the entry without one
                }
            }
        }
    }

    private String text(int field) {
        return this.data.has(field) ? this.data.getString(field) : null;
    }

    private String line(int field, int index) {
        return index < this.data.getCount(field) ? this.data.getString(field, index) : null;
    }

    private ProtoMessage ad() {
        return this.data.getMessage(70);
    }

    private ProtoMessage kml() {
        return this.data.getMessage(90);
    }

    private ProtoMessage ratings() {
        return this.data.getMessage(118);
    }

    /** Writes kind and the message; readVersioned reads it back. */
    public void writeTo(DataOutput out) throws IOException {
        byte[] bytes = this.data.toByteArray();
        // The layout is kind byte, number int, length int, message bytes, and readVersioned reads
        // it in this order.
        out.writeByte(this.kind);
        out.writeInt(this.number);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** An item as writeTo stored it; every stored version since the first has this layout. */
    public static RequestTask readVersioned(DataInput in, short version) throws IOException {
        int kind = in.readByte();
        int number = in.readInt();
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        ProtoMessage data = new ProtoMessage(ProtoTypes.reviewDescriptor);
        data.parse(bytes);
        ProtoReader item = new ProtoReader(data, number);
        // The stored kind overrides field 1, which init copied. A favourite keeps 6 even though
        // its message may say otherwise.
        item.kind = kind;
        return item;
    }

    /** A favourite of the first stored form: title, address line, latitude and longitude (E6). */
    public static RequestTask readLegacy(DataInput in) throws IOException {
        String title = in.readUTF();
        String address = in.readUTF();
        ItemList point = ItemList.read(in);
        // Items of this form always come back as kind 1, a place.
        return new ProtoReader(point, title, null, address, null, (byte) 1);
    }

    /** True once the place is saved in a hotkey slot (as for routes). */
    public boolean isReady() {
        return this.id != RequestTask.unassignedId;
    }

    // ItemState: the marker of the item on the map

    public byte getMode() {
        return (byte) this.kind;
    }

    public ItemList getStyle() {
        return this.location;
    }

    public ItemList getBounds() {
        return this.location;
    }

    public int getKind() {
        return this.kind;
    }

    public int getStart() {
        return this.number;
    }

    public int getEnd() {
        return this.number + 1;
    }

    // the place

    public String getTitle() {
        String title = text(2);
        return title != null ? title : "";
    }

    public String getSubtitle() {
        String subtitle = text(10);
        // With no subtitle, the first address line stands in, which may be "".
        return subtitle != null ? subtitle : getAddressLine1();
    }

    public ItemList getLocation() {
        return this.location;
    }

    public ItemList getPosition() {
        return this.location;
    }

    public ItemList getLatLng() {
        return this.location;
    }

    /** The first address line, "" when there is none. */
    public String getAddressLine1() {
        String line = line(4, 0);
        return line != null ? line : "";
    }

    public String getAddressLine2() {
        String line = line(4, 1);
        return line != null ? line : "";
    }

    public String getPhone() {
        return text(6);
    }

    /** The number to dial: field 23, or the dialable characters of the phone text. */
    public String getDialNumber() {
        String number = text(23);
        if (number == null && getPhone() != null) {
            // This may be "" when the phone text has no dialable characters.
            number = extractNumber(getPhone());
        }
        return number;
    }

    public String getHomepage() {
        return text(7);
    }

    /** Link to more information, "" when there is none. */
    public String getInfoUrl() {
        String url = text(8);
        return url != null ? url : "";
    }

    public String getInfoLabel() {
        String label = text(9);
        // The fallback order is label, then host of the info url, then "".
        return label != null ? label : getInfoUrl().length() > 0 ? getHostLabel(getInfoUrl()) : "";
    }

    public String getPanoramaId() {
        return text(11);
    }

    public String getDescription() {
        String description = text(17);
        return description != null ? description : "";
    }

    public String getDate() {
        return text(28);
    }

    public String getDisplayDate() {
        return text(29);
    }

    public String getStatusLabel() {
        String label = text(24);
        return label != null ? label : "";
    }

    public String getStatusValue() {
        String value = text(25);
        return value != null ? value : "";
    }

    public String getRouteName() {
        return text(26);
    }

    public String getRouteDetail() {
        return text(27);
    }

    public String getTagText() {
        return text(30);
    }

    /** Location as "lat,lng" and the address, the first two parts of a "dirto:" link. */
    public String[] getDirectionRefs() {
        String address = combine(getAddressLine1(), getAddressLine2());
        // When both address lines are empty, the title stands in for the address.
        return new String[] {this.location != null ? this.location.format() : "",
            address.length() > 0 ? address : getTitle()};
    }

    // rows of the result list: featured entries show the two ad lines, others address and phone

    public String getFirstLine() {
        return ad() != null ? ad().getString(72) : null;
    }

    public String getSecondLine() {
        return ad() != null ? ad().getString(73) : null;
    }

    public String getAddress() {
        return combine(getAddressLine1(), getAddressLine2());
    }

    public String getLinkUrl() {
        return ad() != null ? ad().getString(71) : null;
    }

    public String getLinkLabel() {
        ProtoMessage ad = ad();
        if (ad == null) {
            return null;
        }
        // Without a label, the host of the link url is used.
        return ad.has(115) ? ad.getString(115) : getHostLabel(ad.getString(71));
    }

    /** Name-value pairs and links of the details tab, one holder per ENHANCED_CONTENT group. */
    public Codec[] getTags() {
        Codec[] tags = new Codec[this.data.getCount(12)];
        for (int i = 0; i < tags.length; ++i) {
            ProtoMessage group = this.data.getMessage(12, i);
            // Names and values pair by index; extras on either side are dropped. A repeated name
            // keeps both entries in names but only the last value in the table.
            String[] names = new String[Math.min(group.getCount(14), group.getCount(15))];
            java.util.Hashtable values = new java.util.Hashtable();
            for (int j = 0; j < names.length; ++j) {
                names[j] = group.getString(14, j);
                values.put(names[j], group.getString(15, j));
            }
            tags[i] = new Codec(group.getString(16), group.getString(13), values, names);
        }
        return tags;
    }

    /** Images carried with the result (for its HTML description), with their bytes. */
    public Codec[] getImages() {
        Codec[] images = new Codec[this.data.getCount(100)];
        for (int i = 0; i < images.length; ++i) {
            ProtoMessage image = this.data.getMessage(100, i);
            images[i] = new Codec((HtmlDocument) null, image.has(1) ? image.getString(1) : "", 2);
            images[i].imageData = image.getBytes(3);
        }
        return images;
    }

    // what the result is

    public boolean isFeatured() {
        return ad() != null;
    }

    public boolean hasHeader() {
        return isFeatured();
    }

    /** A stop with its line: the row shows the subtitle and the transit note. */
    public boolean isTransit() {
        return this.data.has(26);
    }

    public boolean isExtended() {
        return isTransit();
    }

    public boolean hasHotkey() {
        return this.kind == 6;
    }

    public boolean hidesHotkey() {
        return hasHotkey();
    }

    public boolean hasNote() {
        return hasHotkey();
    }

    public boolean hidesNearby() {
        return this.kind == 0;
    }

    public boolean isTagged() {
        return !StringUtil.isEmpty(getTagText());
    }

    public boolean hasTag() {
        return isTagged();
    }

    public boolean isHidden() {
        return this.location == null;
    }

    public boolean isSelectable() {
        return this.location != null;
    }

    public boolean isSearchResult() {
        return this.fromSearch;
    }

    /** A second tab: the homepage, info link or name-value pairs; for a stop its description. */
    public boolean hasDetails() {
        // For a stop, only the description and dates count; the links and pairs are not
        // considered.
        if (isTransit()) {
            return !StringUtil.isEmpty(getDescription()) || getDate() != null || getDisplayDate() != null;
        }
        return getHomepage() != null || getInfoUrl().length() > 0 || this.data.getCount(12) > 0;
    }

    public boolean hasKml() {
        return kml() != null;
    }

    public String getKmlUrl() {
        return kml() != null ? kml().getString(92) : null;
    }

    public String getKmlName() {
        String name = kml() != null ? kml().getString(93) : null;
        return name != null ? name : "";
    }

    public int getKmlFeatureCount() {
        return kml() != null ? kml().getCount(91) : 0;
    }

    public boolean hasRating() {
        return ratings() != null && ratings().has(1);
    }

    /** The average rating, for example "4.3/5" for 43 tenths. */
    public String getRatingText() {
        int tenths = ratings() != null ? ratings().getInt(1) : 0;
        // With no ratings this shows "0.0/5"; callers check hasRating first.
        return tenths / 10 + "." + tenths % 10 + "/5";
    }

    public int getReviewCount() {
        return ratings() != null ? ratings().getInt(4) : 0;
    }

    public String getClusterId() {
        return Long.toString(this.data.getLong(119));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and T is inferred as RuntimeException at the call site, so the
        // original Throwable is thrown unchanged and nothing has to be declared. The return type
        // exists only so that callers can write "throw rethrow(...)".
        throw (T) thrown;
    }
}

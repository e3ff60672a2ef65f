package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A message of a descriptor (an IndexedTable, or null for an untyped message): numbered fields,
 * each holding one value or, when repeated, several. The descriptor code of a field is
 * cardinality | type (0x100 required, 0x200 optional, 0x400 repeated; 0x13/0x15/0x16/0x21/0x22
 * integers, 0x18 boolean, 0x19 bytes, 0x1A group, 0x1B message, 0x1C string) and its value is the
 * default, or the descriptor of a nested message or group.
 *
 * Byte layout, used by the client and by the stand-in server alike:
 * - a message is its fields in rising field number, a repeated field written once per value;
 * - each field is a key varint(number << 3 | form) and then its value:
 *   form 0: varint: every integer type and booleans (0/1), negative numbers as their 64-bit two's
 *           complement (no zig-zag, so a value reads back the same through any descriptor);
 *   form 2: varint length, then the bytes: strings (UTF-8), byte arrays and nested messages;
 *   form 3 ... form 4: a group (type 0x1A): key(n, 3), its fields, key(n, 4);
 * - varint: 7 bits a byte, lowest first, high bit set on every byte but the last.
 * The reader needs no descriptor to split the bytes; it also accepts forms 1 and 5 (8 and 4 bytes,
 * little-endian) and keeps fields its descriptor does not know. On the wire and in storage a
 * top-level message is preceded by its length as a big-endian int (see ProtoReader.read).
 *
 * Required fields are checked when a message is encoded: toByteArray and writeTo throw an
 * IOException naming the first unset one. Parsing does not check them.
 *
 * set* and write* replace the field's value; add*, put* and attachMessage append to a repeated or
 * undeclared field and replace on a declared single one. Getters on an absent field return the
 * descriptor's default, else 0, false or null. Nested messages read from bytes are parsed when
 * first asked for, with the descriptor the field names.
 */
public final class ProtoMessage {
    /** Boolean defaults named in the descriptors. */
    public static final Boolean DEFAULT_FLAG = new Boolean(false);
    public static final Boolean ALTERNATE_FLAG = new Boolean(true);

    private final IndexedTable descriptor;
    /** Field number (Integer) to a Vector of its values: Long, Boolean, String, byte[] or ProtoMessage. */
    private final Hashtable fields = new Hashtable();

    public ProtoMessage(IndexedTable descriptor) {
        this.descriptor = descriptor;
    }

    // ---- descriptor lookups

    private int codeOf(int tag) {
        // 16 has no cardinality bits and is not the group type. An untyped message therefore
        // appends on every add and writes children with a length prefix.
        return this.descriptor == null ? 16 : this.descriptor.fullCodeAt(tag);
    }

    private boolean isGroup(int tag) {
        // Only a descriptor marks a group. A group read into a message whose descriptor does not
        // say so is written back as a form-2 field with a length.
        return (codeOf(tag) & 255) == 0x1A;
    }

    private IndexedTable childDescriptor(int tag) {
        Object value = this.descriptor == null ? null : this.descriptor.valueAt(tag);
        return value instanceof IndexedTable ? (IndexedTable) value : null;
    }

    private Object defaultOf(int tag) {
        Object value = this.descriptor == null ? null : this.descriptor.valueAt(tag);
        // A message or group field's value is its descriptor, not a default.
        return value instanceof IndexedTable ? null : value;
    }

    // ---- storage

    private Vector values(int tag) {
        return (Vector) this.fields.get(new Integer(tag));
    }

    /** A null value clears the field on set and is ignored on add. */
    private void store(int tag, Object value, boolean add) {
        if (value == null) {
            if (!add) {
                this.fields.remove(new Integer(tag));
            }
            return;
        }

        Vector list = values(tag);
        if (list == null) {
            list = new Vector(1);
            this.fields.put(new Integer(tag), list);
        } else if (!add || ((codeOf(tag) & 0xFF00) != 0 && (codeOf(tag) & 0x400) == 0)) {
            list.removeAllElements();
        }
        list.addElement(value);
    }

    private Object first(int tag) {
        Vector list = values(tag);
        // Only the first value is read, and the default applies only when the field is absent.
        return list == null ? defaultOf(tag) : list.elementAt(0);
    }

    private Object at(int tag, int index) {
        Vector list = values(tag);
        if (list == null) {
            // Indexed reads get no default; an absent field throws as if it were empty.
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return list.elementAt(index);
    }

    private static long number(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        } else if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        // A String, byte[] or message value throws ClassCastException here.
        return ((Long) value).longValue();
    }

    private static boolean isNumber(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Boolean;
    }

    private static String text(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        // Byte arrays are decoded as UTF-8; a message is encoded first and then decoded.
        byte[] data = bytes(value);
        try {
            return new String(data, 0, data.length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    private static byte[] bytes(Object value) {
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        } else if (value instanceof String) {
            return utf8((String) value);
        }
        // No required-field check here; only toByteArray makes one.
        ProtoMessage message = (ProtoMessage) value;
        // The array is sized by fieldsSize and encodeFields must fill it exactly. valueSize and
        // utf8Length have to agree byte for byte with encodeValue and utf8.
        byte[] data = new byte[message.fieldsSize()];
        message.encodeFields(data, 0);
        return data;
    }

    /** Parses bytes held in a message field on first use and keeps the result in their place. */
    private ProtoMessage message(int tag, Vector list, int index) {
        Object value = list.elementAt(index);
        if (value instanceof ProtoMessage) {
            return (ProtoMessage) value;
        }
        ProtoMessage message = new ProtoMessage(childDescriptor(tag));
        try {
            message.parse(bytes(value));
        } catch (IOException e) {
            // The bytes stay in place, so the next call parses them again and fails again.
            throw new IllegalArgumentException("Field " + tag + ": " + e.getMessage());
        }
        // The parsed message takes the place of the bytes, so later changes to it are what gets
        // encoded.
        list.setElementAt(message, index);
        return message;
    }

    // ---- children

    /** A new, unattached child typed by the descriptor of field tag. */
    public ProtoMessage createMessage(int tag) {
        // The child is not stored; it appears only after setMessage, addMessage or attachMessage.
        return new ProtoMessage(childDescriptor(tag));
    }

    public ProtoMessage newGroup(int tag) {
        return createMessage(tag);
    }

    public ProtoMessage createChild(int tag) {
        return createMessage(tag);
    }

    public ProtoMessage addMessage(int tag) {
        return createMessage(tag);
    }

    // ---- setting (replaces the value)

    public void setInt(int tag, int value) {
        store(tag, new Long(value), false);
    }

    public void setLong(int tag, long value) {
        store(tag, new Long(value), false);
    }

    public void setBoolean(int tag, boolean value) {
        store(tag, new Boolean(value), false);
    }

    public void setString(int tag, String value) {
        store(tag, value, false);
    }

    public void setBytes(int tag, byte[] value) {
        store(tag, value, false);
    }

    public void setMessage(int tag, ProtoMessage value) {
        store(tag, value, false);
    }

    /** Any value the getters understand: Integer, Long, Boolean, String, byte[] or ProtoMessage. */
    public void set(int tag, Object value) {
        store(tag, value, false);
    }

    public void writeInt(int tag, int value) {
        setInt(tag, value);
    }

    public void writeLong(int tag, long value) {
        setLong(tag, value);
    }

    public void writeBool(int tag, boolean value) {
        setBoolean(tag, value);
    }

    public void writeString(int tag, String value) {
        setString(tag, value);
    }

    public void writeBytes(int tag, byte[] value) {
        setBytes(tag, value);
    }

    public void writeMessage(int tag, ProtoMessage value) {
        setMessage(tag, value);
    }

    // ---- adding (appends to a repeated field)

    public void addInt(int tag, int value) {
        store(tag, new Long(value), true);
    }

    public void addLong(int tag, long value) {
        store(tag, new Long(value), true);
    }

    public void addBool(int tag, boolean value) {
        store(tag, new Boolean(value), true);
    }

    public void addString(int tag, String value) {
        store(tag, value, true);
    }

    public void addBytes(int tag, byte[] value) {
        store(tag, value, true);
    }

    public void addMessage(int tag, ProtoMessage value) {
        store(tag, value, true);
    }

    public void attachMessage(int tag, ProtoMessage value) {
        addMessage(tag, value);
    }

    public void putInt(int tag, int value) {
        addInt(tag, value);
    }

    public void putVarint(int tag, int value) {
        addInt(tag, value);
    }

    public void putLong(int tag, long value) {
        addLong(tag, value);
    }

    public void put(int tag, long value) {
        addLong(tag, value);
    }

    public void putString(int tag, String value) {
        addString(tag, value);
    }

    public void putBytes(int tag, byte[] value) {
        addBytes(tag, value);
    }

    public void putMessage(int tag, ProtoMessage value) {
        addMessage(tag, value);
    }

    public void put(int tag, ProtoMessage value) {
        addMessage(tag, value);
    }

    // ---- removing

    public void removeAt(int tag, int index) {
        Vector list = values(tag);
        if (list != null) {
            list.removeElementAt(index);
            // Removing the last value removes the field, so getters fall back to the default.
            if (list.isEmpty()) {
                this.fields.remove(new Integer(tag));
            }
        }
    }

    /** Drops the values past count. */
    public void setCount(int tag, int count) {
        Vector list = values(tag);
        // A count at or above the size changes nothing. Zero or less removes the field, so has
        // turns false.
        if (list != null && count < list.size()) {
            if (count <= 0) {
                this.fields.remove(new Integer(tag));
            } else {
                list.setSize(count);
            }
        }
    }

    // ---- reading

    public boolean has(int tag) {
        return values(tag) != null;
    }

    public boolean hasField(int tag) {
        return has(tag);
    }

    /** The boolean value of the field, or its default. */
    public boolean hasValue(int tag) {
        // Reads the value, not presence. A field set to false gives false although has is true,
        // and an absent field gives its default.
        return number(first(tag)) != 0;
    }

    public int getCount(int tag) {
        Vector list = values(tag);
        return list == null ? 0 : list.size();
    }

    public int readCount(int tag) {
        return getCount(tag);
    }

    public int getRepeatedCount(int tag) {
        return getCount(tag);
    }

    /** A 64-bit value is truncated. */
    public int getInt(int tag) {
        // Keeps the low 32 bits, so 0x100000001 gives 1.
        return (int) number(first(tag));
    }

    public int readInt(int tag) {
        return getInt(tag);
    }

    public int getInt(int tag, int index) {
        return (int) number(at(tag, index));
    }

    public int getIntAt(int tag, int index) {
        return getInt(tag, index);
    }

    public int getRepeatedInt(int tag, int index) {
        return getInt(tag, index);
    }

    public long getLong(int tag) {
        return number(first(tag));
    }

    public long readLong(int tag) {
        return getLong(tag);
    }

    public String getString(int tag) {
        return text(first(tag));
    }

    public String getString(int tag, int index) {
        return text(at(tag, index));
    }

    public byte[] getBytes(int tag) {
        return bytes(first(tag));
    }

    public byte[] readBytes(int tag) {
        return getBytes(tag);
    }

    public byte[] getRepeated(int tag, int index) {
        return bytes(at(tag, index));
    }

    /** The first value of a repeated field; null when absent. */
    public ProtoMessage getMessage(int tag) {
        // An absent field gives null, never a default message. Bytes stored by parsing are parsed
        // on this call.
        Vector list = values(tag);
        return list == null ? null : message(tag, list, 0);
    }

    public ProtoMessage getMessage(int tag, int index) {
        Vector list = values(tag);
        if (list == null) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return message(tag, list, index);
    }

    public ProtoMessage getMessageAt(int tag, int index) {
        return getMessage(tag, index);
    }

    public ProtoMessage getRepeatedMessage(int tag, int index) {
        return getMessage(tag, index);
    }

    public ProtoMessage readMessage(int tag, int index) {
        return getMessage(tag, index);
    }

    // ---- encoding

    /** The number of bytes toByteArray gives (without the length prefix). */
    public int getSerializedSize() {
        // Makes no required-field check, unlike toByteArray.
        return fieldsSize();
    }

    public int getSize() {
        return fieldsSize();
    }

    public int getLength() {
        return fieldsSize();
    }

    public int getDataSize() {
        return fieldsSize();
    }

    public int encodedSize() {
        return fieldsSize();
    }

    public int encodedLength() {
        return fieldsSize();
    }

    public int size() {
        return fieldsSize();
    }

    public byte[] toByteArray() throws IOException {
        checkRequired();
        return bytes(this);
    }

    public void writeTo(OutputStream out) throws IOException {
        // Writes the message bytes only, with no length prefix.
        out.write(toByteArray());
    }

    public void outputTo(OutputStream out) throws IOException {
        writeTo(out);
    }

    private void checkRequired() throws IOException {
        if (this.descriptor != null) {
            // Checks field numbers 0 up to the descriptor size.
            for (int tag = 0; tag < this.descriptor.size(); tag++) {
                if ((this.descriptor.fullCodeAt(tag) & 0x100) != 0 && !has(tag)) {
                    throw new IOException("Missing required field " + tag
                            + (this.descriptor.toString() == null ? "" : " of " + this.descriptor));
                }
            }
        }
        // Only children held as messages are checked. Nested messages still held as bytes from
        // parsing are not.
        for (Enumeration lists = this.fields.elements(); lists.hasMoreElements();) {
            Vector list = (Vector) lists.nextElement();
            for (int i = 0; i < list.size(); i++) {
                if (list.elementAt(i) instanceof ProtoMessage) {
                    ((ProtoMessage) list.elementAt(i)).checkRequired();
                }
            }
        }
    }

    private int fieldsSize() {
        int size = 0;
        for (Enumeration keys = this.fields.keys(); keys.hasMoreElements();) {
            int tag = ((Integer) keys.nextElement()).intValue();
            Vector list = values(tag);
            for (int i = 0; i < list.size(); i++) {
                size += valueSize(tag, list.elementAt(i));
            }
        }
        return size;
    }

    private int valueSize(int tag, Object value) {
        // The form bits are left out because they never change the key's length. Tag 16 gives 128,
        // two bytes, and so do 130, 131 and 132.
        int key = varintSize(tag << 3);
        if (isNumber(value)) {
            // Negative numbers take ten bytes: setInt(tag, -1) stores the Long -1, with all 64
            // bits set.
            return key + varintSize(number(value));
        }
        int length;
        if (value instanceof ProtoMessage) {
            length = ((ProtoMessage) value).fieldsSize();
            if (isGroup(tag)) {
                // A group has an end key instead of a length prefix. Both keys take as many bytes
                // as tag << 3, because the form only fills the low three bits.
                return key + length + key;
            }
        } else if (value instanceof String) {
            length = utf8Length((String) value);
        } else {
            length = ((byte[]) value).length;
        }
        return key + varintSize(length) + length;
    }

    private int encodeFields(byte[] out, int at) {
        // Field numbers in rising order, so equal messages give equal bytes.
        int[] tags = new int[this.fields.size()];
        int count = 0;
        for (Enumeration keys = this.fields.keys(); keys.hasMoreElements();) {
            int tag = ((Integer) keys.nextElement()).intValue();
            int i = count++;
            // Shifts larger numbers up one place until tag fits, so keys 3, 1, 2 end as 1, 2, 3.
            for (; i > 0 && tags[i - 1] > tag; i--) {
                tags[i] = tags[i - 1];
            }
            tags[i] = tag;
        }

        for (int t = 0; t < count; t++) {
            Vector list = values(tags[t]);
            for (int i = 0; i < list.size(); i++) {
                at = encodeValue(tags[t], list.elementAt(i), out, at);
            }
        }
        return at;
    }

    private int encodeValue(int tag, Object value, byte[] out, int at) {
        if (isNumber(value)) {
            at = encodeVarint(tag << 3, out, at);
            return encodeVarint(number(value), out, at);
        } else if (value instanceof ProtoMessage) {
            ProtoMessage message = (ProtoMessage) value;
            if (isGroup(tag)) {
                at = encodeVarint(tag << 3 | 3, out, at);
                at = message.encodeFields(out, at);
                return encodeVarint(tag << 3 | 4, out, at);
            }
            at = encodeVarint(tag << 3 | 2, out, at);
            at = encodeVarint(message.fieldsSize(), out, at);
            return message.encodeFields(out, at);
        }
        byte[] data = bytes(value);
        at = encodeVarint(tag << 3 | 2, out, at);
        at = encodeVarint(data.length, out, at);
        System.arraycopy(data, 0, out, at, data.length);
        return at + data.length;
    }

    private static int varintSize(long value) {
        int size = 1;
        // The unsigned shift makes a negative value end after ten rounds: 300 needs 2 bytes, -1
        // needs 10.
        while ((value >>>= 7) != 0) {
            size++;
        }
        return size;
    }

    private static int encodeVarint(long value, byte[] out, int at) {
        // 300 is written as 0xAC 0x02: the low seven bits 0x2C with the high bit set, then 2.
        while ((value & ~0x7FL) != 0) {
            out[at++] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out[at++] = (byte) value;
        return at;
    }

    private static int utf8Length(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                length++;
            } else if (c < 0x800) {
                length += 2;
            } else if (isPair(s, i)) {
                length += 4;
                i++;
            } else {
                length += 3;
            }
        }
        return length;
    }

    private static boolean isPair(String s, int i) {
        char c = s.charAt(i);
        return c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length()
                && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) <= 0xDFFF;
    }

    private static byte[] utf8(String s) {
        byte[] out = new byte[utf8Length(s)];
        int at = 0;
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            if (c < 0x80) {
                out[at++] = (byte) c;
            } else if (c < 0x800) {
                out[at++] = (byte) (0xC0 | c >> 6);
                out[at++] = (byte) (0x80 | c & 0x3F);
            } else if (isPair(s, i)) {
                // Joins a surrogate pair into one code point. D83D DE00 gives 0x10000 + (0x3D <<
                // 10) + 0x200 = 0x1F600, written in four bytes. An unpaired surrogate takes the
                // three-byte branch.
                c = 0x10000 + ((c - 0xD800) << 10) + (s.charAt(++i) - 0xDC00);
                out[at++] = (byte) (0xF0 | c >> 18);
                out[at++] = (byte) (0x80 | c >> 12 & 0x3F);
                out[at++] = (byte) (0x80 | c >> 6 & 0x3F);
                out[at++] = (byte) (0x80 | c & 0x3F);
            } else {
                out[at++] = (byte) (0xE0 | c >> 12);
                out[at++] = (byte) (0x80 | c >> 6 & 0x3F);
                out[at++] = (byte) (0x80 | c & 0x3F);
            }
        }
        return out;
    }

    // ---- parsing

    /** Replaces the contents with the message in data. */
    public void parse(byte[] data) throws IOException {
        // The fields are cleared first, so after a failed parse the message holds only what was
        // read before the error.
        this.fields.clear();
        // One cursor is shared with nested groups; -1 means no group is open.
        readFields(data, new int[1], data.length, -1);
    }

    /** Reads exactly length bytes of in as a message. */
    public void parse(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Bad message length " + length);
        }
        byte[] data = new byte[length];
        // read may return fewer bytes than asked for, so this loops until length bytes are in.
        for (int done = 0; done < length;) {
            int count = in.read(data, done, length - done);
            // The stream ending before length bytes is an EOFException.
            if (count <= 0) {
                throw new EOFException();
            }
            done += count;
        }
        parse(data);
    }

    public void readFrom(InputStream in, int length) throws IOException {
        parse(in, length);
    }

    /** Reads fields up to end, or up to the end key of group when group is not -1. */
    private void readFields(byte[] data, int[] at, int end, int group) throws IOException {
        while (at[0] < end) {
            long key = readVarint(data, at, end);
            // The low three bits are the form; the cast keeps only the low 32 bits of the field
            // number.
            int tag = (int) (key >>> 3);
            Object value;
            switch ((int) key & 7) {
                case 0:
                    value = new Long(readVarint(data, at, end));
                    break;
                case 1:
                    value = new Long(readFixed(data, at, end, 8));
                    break;
                case 5:
                    // A 4-byte value is sign-extended through int, so 0xFFFFFFFF reads as -1. An
                    // 8-byte value keeps all 64 bits.
                    value = new Long((int) readFixed(data, at, end, 4));
                    break;
                case 2:
                    long length = readVarint(data, at, end);
                    // A length with the top bit set reads as negative. Both that and a length past
                    // the remaining bytes fail before any array is allocated.
                    if (length < 0 || length > end - at[0]) {
                        throw new EOFException();
                    }
                    byte[] chunk = new byte[(int) length];
                    System.arraycopy(data, at[0], chunk, 0, chunk.length);
                    at[0] += chunk.length;
                    value = chunk;
                    break;
                case 3:
                    ProtoMessage child = new ProtoMessage(childDescriptor(tag));
                    // The child advances the same cursor and returns after its matching end key,
                    // so reading resumes right after the group.
                    child.readFields(data, at, end, tag);
                    value = child;
                    break;
                case 4:
                    // An end key must close the group being read; any other end key is an error.
                    if (tag == group) {
                        return;
                    }
                    throw new IOException("Unexpected end of group " + tag);
                default:
                    throw new IOException("Bad field key " + key);
            }
            // Form-2 values stay raw bytes until a getter reads them as text, bytes or a message.
            store(tag, value, true);
        }
        // The bytes ran out inside a group before its end key.
        if (group != -1) {
            throw new EOFException();
        }
    }

    private static long readVarint(byte[] data, int[] at, int end) throws IOException {
        long value = 0;
        // At most ten bytes, shifts 0 to 63. A tenth byte that still has its high bit set is
        // rejected.
        for (int shift = 0; shift < 64; shift += 7) {
            if (at[0] >= end) {
                throw new EOFException();
            }
            // The byte is signed, but masking with 0x7F and 0x80 gives the same bits as unsigned.
            int b = data[at[0]++];
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Bad varint");
    }

    private static long readFixed(byte[] data, int[] at, int end, int count) throws IOException {
        if (end - at[0] < count) {
            throw new EOFException();
        }
        long value = 0;
        for (int i = 0; i < count; i++) {
            value |= (long) (data[at[0]++] & 255) << (8 * i);
        }
        return value;
    }
}

package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class TextElement extends Element {
    public TextElement(IconCache iconCache) {
        super(iconCache);
    }

    public TextElement(ViewHost parent, IconCache iconCache) {
        super(parent, iconCache);
    }

    /**
     * The kind code 3 identifies this element type.
     */
    public final int getKind() {
        return 3;
    }

    public final String text(int i, IconCache iconCache) {
        return textOf(i, iconCache, true);
    }

    /**
     * Returns an empty string while the item is animating, unless blinking is asked for. Modes
     * three and two take precedence over the icon lookup by key.
     */
    public final String textOf(int i, IconCache iconCache, boolean withBlink) {
        GameWidget item = (GameWidget) itemAt(i);
        if (item.isAnimating() && !withBlink) {
            return "";
        }

        if (item.isModeThree()) {
            return CharFormatter.format('e');
        } else if (item.isModeTwo()) {
            return CharFormatter.format('\ued17');
        } else {
            return CharFormatter.format(iconCache.getChar(getKey(i)));
        }
    }

    public final int getDefaultIndex() {
        return -1;
    }

    /**
     * Writes a length prefix followed by the encoded message. A sub-message takes precedence over
     * the timestamp, and neither is written when both are null.
     */
    public final void writeTo(DataOutput output) throws IOException {
        final ProtoMessage message = createMessage(1);

        if (subMessage != null) {
            message.put(3, subMessage);
            message.putVarint(4, index);

        } else if (timestamp != null) {
            ProtoMessage tsMessage = new ProtoMessage(Constants.ELEMENT_TYPE);
            // The offset is turned from milliseconds into minutes, and the time into whole
            // seconds.
            tsMessage.putVarint(2, TimeUtils.getTimeZoneOffset() / 60000);
            tsMessage.put(1, timestamp.getTime() / 1000);
            message.put(3, tsMessage);
            message.putVarint(4, fallbackIndex);
        }

        message.put(6, getValue());

        if (flags != 0) {
            message.putVarint(8, flags);
        }

        output.writeInt(message.encodedSize());
        message.writeTo((OutputStream) output);
    }

    /**
     * Copies the timestamp, fallback index and marker. The sub-record and attachment are copied
     * only when one is present.
     */
    public final TextElement copy() {
        TextElement result = new TextElement(getHost(), iconCache);

        result.timestamp = this.timestamp;
        result.fallbackIndex = this.fallbackIndex;
        result.marker = this.marker;

        if (hasSubRecord()) {
            result.setSubRecord(getSubRecord());
            result.attach(slot, parent);
        }

        return result;
    }
}

package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public final class TextElement extends Element {
    /** Time the trips are asked for, null for now; timeMode is the time screen's choice. */
    public Date time;
    public int timeMode;

    public TextElement(IconCache iconCache) {
        super(iconCache);
    }

    public TextElement(ViewHost parent, IconCache iconCache) {
        super(parent, iconCache);
    }

    /** A new request for the same route, sharing the icon cache. */
    public TextElement(Element source) {
        super(source, source.cache);
    }

    /**
     * The kind code 3 identifies this element type.
     */
    public final int getType() {
        return 3;
    }

    public final String getStepLabel(int i, IconCache iconCache) {
        return textOf(i, iconCache, true);
    }

    /**
     * Returns an empty string while the item is animating, unless blinking is asked for. Modes
     * three and two take precedence over the icon lookup by key.
     */
    public final String textOf(int i, IconCache iconCache, boolean withBlink) {
        GameWidget item = getCurrentStep().getWidget(i);
        if (item.isAnimating() && !withBlink) {
            return "";
        }

        if (item.isModeThree()) {
            return CharFormatter.format('e');
        } else if (item.isModeTwo()) {
            return CharFormatter.format('\ued17');
        } else {
            return CharFormatter.format(iconCache.getChar(item.item.getIconId()));
        }
    }

    public final int getRouteType() {
        return -1;
    }

    /** Shows the intermediate stops grouped under step index (Codec.expandItem opens a group). */
    public final void expandStep(int index) {
        getCurrentStep().expandItem(index);
    }

    /** Hides the intermediate stops under step index again. */
    public final void collapseStep(int index) {
        getCurrentStep().collapseItem(index);
    }

    /** The first warning of the reply is the service disruption shown with the summary. */
    public final ProtoMessage getDisruption() {
        return hasWarnings() ? getWarningAt(0) : null;
    }

    /**
     * Writes a length prefix followed by the encoded message. A sub-message takes precedence over
     * the timestamp, and neither is written when both are null.
     */
    public final void write(DataOutput output) throws IOException {
        final ProtoMessage message = toMessage(1);

        if (timeData != null) {
            message.put(3, timeData);
            message.putVarint(4, timeOffset);

        } else if (time != null) {
            ProtoMessage tsMessage = new ProtoMessage(ProtoTypes.sizeDescriptor);
            // The offset is turned from milliseconds into minutes, and the time into whole
            // seconds.
            tsMessage.putVarint(2, TimeUtils.getTimeZoneOffset() / 60000);
            tsMessage.put(1, time.getTime() / 1000);
            message.put(3, tsMessage);
            message.putVarint(4, timeMode);
        }

        message.put(6, toLegMessage());

        if (alternativeDirection != 0) {
            message.putVarint(8, alternativeDirection);
        }

        output.writeInt(message.encodedSize());
        message.writeTo((OutputStream) output);
    }

    /**
     * Copies the timestamp, fallback index and marker. The sub-record and attachment are copied
     * only when one is present.
     */
    public final TextElement copy() {
        TextElement result = new TextElement(this);

        result.time = this.time;
        result.timeMode = this.timeMode;
        result.marker = this.marker;

        if (timeData != null) {
            result.timeData = timeData;
            result.timeOffset = timeOffset;
        }

        return result;
    }
}

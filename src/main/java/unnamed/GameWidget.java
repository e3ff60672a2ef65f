package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class GameWidget implements Runnable, TextPainter, Persistable, ItemState, Cell {
    private static final int[] widths = new int[2];
    private CharFormatter source;
    private SearchPanel owner;
    private GlyphRenderer cache;
    private TextPainter layer;
    private Codec[] items;
    public Item spec;
    public int startPos;
    public Codec item;
    public PageListener listener;
    public int startTime;
    public int endPos;
    public int endTime;
    public ItemList style;
    public int state;
    public String label;
    public int mode;
    public boolean paused;
    public int fixedValue;
    public int currentPos;
    public GameWidget parentWidget;
    public GameWidget next;
    // Step row of a route list: step index, kind (0 walk, 1 boarding, 2 alighting, 3 last stop,
    // 4 group), number inside a group (0 when not numbered), group totals and collapsed state.
    public int stepIndex;
    public int kind;
    public int subIndex;
    public int totalDistance;
    public int totalDuration;
    public boolean collapsed;
    public boolean expanded;
    public int pointIndex;
    public ItemList stepPoint;
    // Label of the step, shown with its point.
    public String stepLabel;

    public GameWidget(Item item, String label, TextPainter layer) {
        this(item);
        this.label = label;
        this.layer = layer;
    }

    public void draw(Canvas2 canvas, int x, int y) {
        canvas.setFont(layer);
        canvas.drawString(label, x, y);
    }

    public ItemList getStyle() {
        return style;
    }

    public byte getType() {
        return 3;
    }

    public boolean isReadOnly() {
        return true;
    }

    public boolean isDirty() {
        return true;
    }

    public int getVersion() {
        return 50;
    }

    public int getFontHeight() {
        return layer.getFontHeight();
    }

    public int getBaseline() {
        return layer.getBaseline();
    }

    public int getColor() {
        return layer.getColor();
    }

    public int getLabelIndex() {
        return layer.stringWidth(label);
    }

    public void setColor(int color) {
        layer.setColor(color);
    }

    public Codec getItem(int index) {
        if (index >= 0 && index < items.length) {
            return items[index];
        }
        return null;
    }

    public int charWidth(char ch) {
        switch (ch) {
            case '\u0001':
                return 0;
            default:
                return layer.charWidth(ch);
        }
    }

    public boolean hasLabel() {
        if (StringUtil.isEmpty(label)) {
            return false;
        }
        return true;
    }

    public int getItemCount() {
        if (items != null) {
            return items.length;
        }
        return 0;
    }

    public boolean isItemReady() {
        if (item.getStatus() != 2) {
            return false;
        }
        return true;
    }

    public boolean isModeTwo() {
        if (mode != 2) {
            return false;
        }
        return true;
    }

    public boolean isModeFour() {
        if (mode != 4) {
            return false;
        }
        return true;
    }

    public boolean isModeOne() {
        if (mode != 1) {
            return false;
        }
        return true;
    }

    public boolean isModeThree() {
        if (mode == 3) {
            return true;
        }
        return false;
    }

    public boolean isModeZero() {
        if (mode == 0) {
            return true;
        }
        return false;
    }

    public boolean isAnimating() {
        if (startPos != 0 && !paused && isItemReady()) {
            return true;
        }
        return false;
    }

    public void startAnimation(int time) {
        // 16.16 fixed-point step per time unit, kept in mode
        mode = (endPos - startPos << 16) / (endTime - startTime);
        fixedValue = startPos << 16;
        int elapsed = time - startTime;
        if (elapsed != 0) {
            fixedValue = fixedValue + (mode * elapsed);
        }
        currentPos = ((fixedValue + 32768) >> 16);
    }

    public void stepAnimation() {
        fixedValue += mode;
        currentPos = ((fixedValue + 32768) >> 16);
    }

    public final void run() {
        // The restored page becomes the panel's page history, as a page the server sent does.
        owner.appendPage(source);
        owner.setFormatter(source);
        owner.view.setFormatter(source);
        owner.selectFormatter(source, false);
        owner.show(owner.find(owner.input.getValue()));
    }

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public GameWidget() {
        state = 1;
    }

    public GameWidget(Item spec) {
        this.spec = spec;
    }

    public GameWidget(SearchPanel owner, CharFormatter source) {
        this.owner = owner;
        this.source = source;
    }

    public GameWidget(TextPainter layer, GlyphRenderer cache) {
        this.layer = layer;
        this.cache = cache;
    }

    public GameWidget(ItemList style, int endPos, int mode, int fixedValue) {
        this.style = style;
        this.endPos = endPos;
        this.mode = mode;
        this.fixedValue = fixedValue;
    }

    public GameWidget(Codec item, int endTime, int mode, int endPos, ItemList style, String label) {
        this.item = item;
        this.endTime = endTime;
        this.mode = mode;
        this.endPos = endPos;
        this.style = style;
        this.label = label;
        this.stepIndex = endTime;
        this.kind = mode;
        this.pointIndex = endPos;
        this.stepPoint = style;
        this.stepLabel = label;
    }

    public void write(DataOutput output) throws IOException {
        ProtoMessage writer = new ProtoMessage(ProtoTypes.photoListDescriptor);
        writer.setMessage(1, Codec.encodeStyle(style));
        writer.setMessage(3, Codec.encodeItem(style, endPos, mode, fixedValue));
        writer.writeBool(4, false);
        output.writeInt(writer.getSize());
        writer.writeTo((OutputStream) output);
    }

    public boolean read(DataInput input) {
        ProtoMessage reader = ProtoReader.read(ProtoTypes.cameraDescriptor, input);
        this.endTime = reader.readInt(1);
        switch (this.endTime) {
            case 0:
                int count = reader.readCount(2);
                items = new Codec[count];
                for (int index = 0; index < count; ++index) {
                    ProtoMessage entry = reader.readMessage(2, index);
                    int type = entry.getMessage(1).readInt(1);
                    String first = ProtoReader.readString(2, 0, entry);
                    String second = ProtoReader.readString(2, 1, entry);
                    items[index] = new Codec(type, new String[]{first, second});
                }
                break;
            default:
                break;
        }
        paused = true;
        if (listener != null) {
            listener.refresh();
        }
        return true;
    }

    public int stringWidth(String s) {
        synchronized (widths) {
            TextWrap.drawText(null, layer, s, 0, 0, widths, cache);
            return widths[0];
        }
    }

    public int substringWidth(String s, int offset, int length) {
        synchronized (widths) {
            TextWrap.drawTextSegment(null, layer, s, offset, length, 0, 0, widths, cache);
            return widths[0];
        }
    }

    public void drawText(Canvas2 canvas, String s, int x, int y) {
        TextPainter previous = canvas.getFont();
        try {
            TextWrap.drawText(canvas, layer, s, x, y, null, cache);
        } finally {
            canvas.setFont(previous);
        }
    }

    public void drawSubstring(Canvas2 canvas, String s, int offset, int length, int x, int y) {
        TextPainter previous = canvas.getFont();
        try {
            TextWrap.drawTextSegment(canvas, layer, s, offset, length, x, y, null, cache);
        } finally {
            canvas.setFont(previous);
        }
    }

    public void drawString(Canvas2 canvas, String s, int x, int y) {
        drawText(canvas, s, x, y);
    }

    public int getHeight() {
        return layer.getFontHeight();
    }

    public int getLineHeight() {
        return layer.getFontHeight();
    }

    public int getAscent() {
        return layer.getBaseline();
    }

    public int getDescent() {
        return layer.getFontHeight() - layer.getBaseline();
    }

    public void setStyle(int style) {
        layer.setStyle(style);
    }

    public void collapse() {
        this.collapsed = true;
        this.expanded = false;
    }

    public void expand() {
        this.collapsed = false;
        this.expanded = true;
    }

    /** A member of a collapsible group (its rows follow the group row). */
    public boolean isGrouped() {
        return this.kind == 4 && this.subIndex > 1;
    }

    public boolean isWalk() {
        return this.kind == 0;
    }

    public boolean isBoarding() {
        return this.kind == 1;
    }

    public boolean isAlighting() {
        return this.kind == 2;
    }

    public boolean isStop() {
        return this.kind == 3;
    }

    public boolean isGroup() {
        return this.kind == 4;
    }

    public boolean isNumbered() {
        return this.subIndex > 0;
    }

    public boolean isAvailable() {
        return this.item != null;
    }

    /** One row per step. */
    public int getSpan() {
        return 1;
    }

    public byte getMode() {
        return getType();
    }

    public ItemList getBounds() {
        return this.style;
    }

    public int getKind() {
        return this.kind;
    }
}

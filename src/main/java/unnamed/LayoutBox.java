/*
 * Builds and paints one block of laid-out document content. The array-taking constructor and
 * parseChildren walk an Element2 tree: they collapse its whitespace into TextRun items and turn
 * nested elements into child LayoutBox, TableLayout or FormInput items. layout places those items
 * with a Listener that tracks the open line, floats and the vertical offset, collapses adjacent
 * block margins, and widens the bounds to cover children that stick out. computeSizes caches
 * preferred widths until invalidateLayout clears sizeValid. draw paints background and borders,
 * then children, then the focus outline, while static helpers wrap and clip text and paint
 * bevelled frames, gradients, focus rings and check knobs.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * items keeps what parseChildren produced, in document order; layout hands each one to placeBox or
 * placeFloat, and layoutLines and the final bounds pass then read the child list through getChild
 * and getChildCount.
 */
public class LayoutBox extends BaseBox {
    /**
     * Suffix used by truncate and wrapText; it is static, so setEllipsis changes it for every box
     * at once.
     */
    private static String ellipsis;
    /**
     * Element whose style supplies every length, flag and type that layout, computeSizes and the
     * painting methods read.
     */
    public Element2 node;
    /**
     * Set true when layout begins and set false by invalidateLayout.
     */
    public boolean laidOut;
    /**
     * Cache flag for minWidth and minHeight: the getPreferred methods call computeSizes only while
     * it is false, and invalidateLayout clears it on this box and every LayoutBox ancestor.
     */
    public boolean sizeValid;
    /**
     * Fixed at construction; when true the node is registered, and paintBackground may draw the
     * focus outline.
     */
    public final boolean focusable;
    /**
     * Width passed to the last layout call; paintContents and paintBackground resolve their
     * lengths against it, so painting before any layout resolves them against 0.
     */
    public int availWidth;
    /**
     * Horizontal margins as resolved by layout, including any free width that layout hands to them
     * when a box with a set width is centred or pushed to one side.
     */
    public int leftMargin;
    public int rightMargin;
    /**
     * Offset from this item's bounds origin to the box origin; layout sets it to minus the
     * smallest child offset, and parents subtract it when they position the box.
     */
    public int contentX;
    public int contentY;
    /**
     * Size of the margin box computed by layout, before the bounds are widened to cover children
     * that extend past it.
     */
    public int outerWidth;
    public int outerHeight;
    /**
     * Filled by computeSizes: minWidth is the widest unbreakable piece plus the horizontal insets,
     * and minHeight is the widest line plus the same insets.
     */
    public int minWidth;
    public int minHeight;
    /**
     * Image of an img element, requested in the constructor; when set, layout sizes the box from
     * it and skips its items, and paintContents draws it inside the border.
     */
    public ImageWrapper image;
    /**
     * Tables for paintOuterFrame, indexed by the pixel row or column counted from the outer edge;
     * the frame is three pixels thick, so each table has three entries on that axis.
     */
    private static int[][] cornerColors;
    private static int[][] sideColors;
    private static int[] bottomColors;
    private static int[][] innerCornerColors;
    /**
     * Tables for paintInnerFrame, with the same shapes as the outer tables so that paintFrame can
     * index them the same way.
     */
    private static int[][] innerSideColors;
    private static int[][] innerBottomColors;
    private static int[] innerFillBottomColors;
    /**
     * Parsed content in document order; layout and computeSizes cast every item that is not a
     * TextRun to LayoutBox.
     */
    public Vector items;
    static {
        LayoutBox.ellipsis = "...";
        // cornerColors[i][j] colours the pixel at row i, column j of both top corners; any table
        // passed to paintFrame as cornerColors needs the same 3 by 3 shape.
        LayoutBox.cornerColors = new int[][] { { 16777215, 16251903, 15791103 }, { 16251903, 13098487, 7775706 }, { 15463421, 7775706, 11719662 } };
        LayoutBox.sideColors = new int[][] { { 14937083, 14936059 }, { 6394567, 2906514 }, { 14937079, 11719662 } };
        LayoutBox.bottomColors = new int[] { 11982067, 2906514, 13883379 };
        LayoutBox.innerCornerColors = new int[][] { { 16777215, 16777215, 16777215 }, { 16777215, 15658734, 11184810 }, { 16777215, 11184810, 14803425 } };
        LayoutBox.innerFillBottomColors = new int[] { 15658734, 9934743, 15658734 };
        LayoutBox.innerSideColors = new int[][] { { 16777215, 16777215 }, { 11184810, 11184810 }, { 14803425, 14803425 } };
        LayoutBox.innerBottomColors = new int[][] { { 16777215, 11184810, 14803425 }, { 16777215, 15658734, 11184810 }, { 16777215, 16777215, 16777215 } };
    }
    
    /**
     * Gradient ends for the inside of paintBevelBox, shared by all boxes and replaced together by
     * setBorderColors.
     */
    private static int highlightColor;
    private static int shadowColor;
    private static int[] cornerFillColors;
    private static int[][] sideFillColors;
    private static int[] innerFillColors;
    static {
        LayoutBox.highlightColor = 16251903;
        LayoutBox.shadowColor = 13098487;
        LayoutBox.cornerFillColors = new int[] { 15200255, 6394567, 15396851 };
        LayoutBox.sideFillColors = new int[][] { { 15200251, 4748716, 8760544 }, { 15987707, 11717864, 4748716 }, { 16514047, 15462395, 14147571 } };
        LayoutBox.innerFillColors = new int[] { 15658734, 9934743, 15658734 };
    }
    
    public static String getEllipsis() {
        return LayoutBox.ellipsis;
    }
    
    /**
     * Both values are static, so every later paintBevelBox call uses the new pair.
     */
    public static void setBorderColors(final int highlight, final int shadow) {
        LayoutBox.highlightColor = highlight;
        LayoutBox.shadowColor = shadow;
    }
    
    /**
     * Reads the item's current width and height, so the item must already be sized.
     */
    public static void paintFrame(final Canvas2 g, final int x, final int y, final Item node) {
        paintBevelBox(g, x, y, node.width, node.height);
    }
    
    /**
     * Passes null as the extra TextWrap argument; all three of its calls come from wrapText.
     */
    private static String[] wrapLines(final TextPainter font, final String text, final int maxWidth, final int maxLines, final boolean preserveNewlines) {
        return TextWrap.wrapTextLines(font, text, maxWidth, maxLines, null, preserveNewlines);
    }
    
    /**
     * Uses the shared ellipsis as the suffix; clipText decides when the text comes back unchanged.
     */
    public static String truncate(final String text, final TextPainter font, final int maxWidth, final boolean collapseSpaces) {
        return clipText(text, font, maxWidth, collapseSpaces, LayoutBox.ellipsis);
    }
    
    // Moves a towards b by a step that grows with c (capped at 1000), snapping once close enough.
    public static int approach(final int a, final int b, final int c) {
        // The arithmetic runs in long, so the product of rate and distance cannot overflow for any
        // int inputs.
        long value = a;
        final long target = b;
        final long speed = Math.min(1000, c);
        if (value != target) {
            // rate is speed times 32768 / 13312, so c = 1000 gives 2461 and c = 100 gives 246, and
            // the step is rate times the distance divided by 512. Going from 0 toward 10000 with c
            // = 100, the step is 4804; with c = 1000 it would be 48066, which passes the target.
            final long rate = (speed << 15) / 13312;
            final boolean rising = value < target;
            value += rate * (target - value) >> 9;
            // An overshoot, as in the c = 1000 example, is clamped, so the value never ends up
            // past the target.
            if (rising ? (value > target) : (value < target)) {
                value = target;
            }
            // Any remaining distance under 512 snaps straight to the target.
            if (Math.abs(target - value) < 512L) {
                value = target;
            }
        }
        return (int)value;
    }
    
    /**
     * weight is the share of color2, from 0 (all color1) to 256 (all color2). For example,
     * weight = 64 takes 3/4 of color1 and 1/4 of color2 in each channel.
     */
    private static int blendColor(final int color1, final int color2, final int weight) {
        // The red products can sum to 0xFF000000 and set the sign bit, so the sum is shifted with
        // >>> before masking. Weight 256 makes rest zero and returns exactly color2.
        final int rest = 256 - weight;
        return ((color1 & 0xFF0000) * rest + (color2 & 0xFF0000) * weight >>> 8 & 0xFF0000 | (color1 & 0xFF00) * rest + (color2 & 0xFF00) * weight >>> 8 & 0xFF00 | (color1 & 0xFF) * rest + (color2 & 0xFF) * weight >>> 8);
    }
    
    /**
     * The resolved length for key 52 plus six fixed lengths: the same six that computeSizes adds
     * as its horizontalInsets.
     */
    public final int getTotalWidth(final int availWidth) {
        final Attributes style = this.node.style;
        return style.resolveLength(52, availWidth) + style.getFixedLength(27) + style.getFixedLength(25) + style.getFixedLength(41) + style.getFixedLength(39) + style.getFixedLength(46) + style.getFixedLength(44);
    }
    
    public static int toFixed(final int n) {
        // Eight fractional bits: toFixed(3) is 768, and fromFixed(768) is 3 again.
        return n << 8;
    }
    
    public static int fromFixed(final int n) {
        // The shift is arithmetic, so negative values round down: fromFixed(-100) is -1, not 0.
        return n >> 8;
    }
    
    public final boolean isPassThrough() {
        // Only reports the focusable flag fixed at construction.
        return this.focusable;
    }
    
    public static void setEllipsis(final String ellipsis) {
        LayoutBox.ellipsis = ellipsis;
    }
    
    public static void paintOuterFrame(final Canvas2 g, final int x, final int y, final int width, final int height) {
        // Passes every outer table, so none of paintFrame's null fallbacks are used here.
        paintFrame(g, x, y, width, height, LayoutBox.cornerColors, LayoutBox.cornerFillColors, LayoutBox.sideColors, LayoutBox.sideFillColors, LayoutBox.bottomColors);
    }
    
    public static void paintInnerFrame(final Canvas2 g, final int x, final int y, final int width, final int height) {
        // Passes innerBottomColors as paintFrame's bottom-corner table and innerFillBottomColors
        // as its bottom-row table.
        paintFrame(g, x, y, width, height, LayoutBox.innerCornerColors, LayoutBox.innerFillColors, LayoutBox.innerSideColors, LayoutBox.innerBottomColors, LayoutBox.innerFillBottomColors);
    }
    
    public static void paintBevelBox(final Canvas2 g, final int x, final int y, final int width, final int height) {
        // The frame takes three pixels on each side, so the gradient starts at x + 3 and y + 3 and
        // is six pixels smaller in each direction.
        paintOuterFrame(g, x, y, width, height);
        fillGradientRows(g, LayoutBox.highlightColor, LayoutBox.shadowColor, x + 3, y + 3, width - 6, height - 6);
    }
    
    public static void paintFocusRing(final Canvas2 graphics, final int x, final int y, final int width, final int height) {
        // Three rectangles: the given box in one colour, then two more 1 and 2 pixels outside it
        // in a second colour, so the ring reaches up to 2 pixels beyond the box.
        graphics.setColor(-11103760);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(-8278800);
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(-8278800);
        graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
    }
    
    private static void paintThickFrame(final Canvas2 graphics, final int x, final int y, final int width, final int height, final int fillColor, final int ringColor, final int thickness) {
        // The outer shape is filled first and the inner one thickness pixels in is filled over it,
        // which leaves a ring thickness wide in ringColor. The arc sizes equal the full size, so
        // both shapes are ovals or pill shapes.
        final int innerHeight = height - thickness * 2;
        graphics.setColor(ringColor);
        graphics.fillRoundRect(x, y, width, height, width, height);
        graphics.setColor(fillColor);
        final int innerWidth = width - thickness * 2;
        graphics.fillRoundRect(x + thickness, y + thickness, innerWidth, innerHeight, innerWidth, innerHeight);
    }
    
    public static void paintDoubleFrame(final Canvas2 g, final int x, final int y, final int width, final int height, final int inset, final int innerRingColor, final int fillColor, final int ringColor) {
        // Outer ring 2 pixels outside the given box. The inner ring is placed inset - 1 pixels
        // inside it and filled with -1.
        paintThickFrame(g, x - 2, y - 2, width + 4, height + 4, fillColor, ringColor, 1);
        final int offset = inset - 1;
        paintThickFrame(g, x + offset, y + offset, width - offset * 2, height - offset * 2, -1, innerRingColor, 1);
    }
    
    private static void paintTick(final Canvas2 g, final int x, final int y, final int size, final int shift) {
        // Offsets the tick left by size/8 and up by size/4. shift moves the whole stroke
        // vertically; paintKnob draws it at +k and -k to make it thicker.
        final int dx = -size / 8;
        final int dy = -size / 4;
        g.drawLine(x + size / 2 + dx, y + size + dy - shift, x + size + dx, y + size / 2 + dy - shift);
        g.drawLine(x + size / 2 + dx, y + size + dy - shift, x + size / 4 + dx, y + size * 3 / 4 + dy - shift);
    }
    
    public static void paintSunkenBorder(final Canvas2 g, final int x, final int y, final int width, final int height) {
        // Draws in the caller's current colour. It fills and outlines the inside, then adds four
        // one-pixel edges that stop 2 pixels short of each corner, which rounds the corners.
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.fillRect(x, y + 2, 1, height - 4);
        g.fillRect(x + width - 1, y + 2, 1, height - 4);
        g.fillRect(x + 2, y, width - 4, 1);
        g.fillRect(x + 2, y + height - 1, width - 4, 1);
    }
    
    public static void paintRaisedBorder(final Canvas2 g, final int x, final int y, final int width, final int height) {
        // Uses the same edges as paintSunkenBorder but has no interior fill, so only the outline
        // is drawn.
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.fillRect(x, y + 2, 1, height - 4);
        g.fillRect(x + width - 1, y + 2, 1, height - 4);
        g.fillRect(x + 2, y, width - 4, 1);
        g.fillRect(x + 2, y + height - 1, width - 4, 1);
    }
    
    public void draw(final Canvas2 g, final int x, final int y) {
        // When type 42 is 1003, the box and its children are clipped to this box's width and
        // height; the caller's clip is saved first and restored after, so later siblings are not
        // clipped.
        if (this.node.style.getType(42) == 1003) {
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipWidth = g.getClipWidth();
            final int clipHeight = g.getClipHeight();
            g.clipTo(x, y, this.width, this.height);
            // The order matters: background and borders first, then the children through
            // super.draw, then paintBackground, so the focus outline lies over the children.
            this.paintContents(g, x, y);
            super.draw(g, x, y);
            this.paintBackground(g, x, y);
            g.restoreClip(clipX, clipY, clipWidth, clipHeight);
        }
        else {
            this.paintContents(g, x, y);
            super.draw(g, x, y);
            this.paintBackground(g, x, y);
        }
    }
    
    public LayoutBox(final Element2 node, final boolean focusable) {
        // items is created here, before the array constructor goes on to call parseChildren, which
        // appends to it.
        this.items = new Vector<Item>();
        this.node = node;
        this.focusable = focusable;
        // Only focusable boxes register their node; requestLayout can register it again later.
        if (focusable) {
            node.register();
        }
    }
    
    public static void trimTrailingSpace(final StringBuffer sb) {
        // Removes at most one trailing space; an empty buffer is left as it is.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
            sb.setLength(sb.length() - 1);
        }
    }
    
    public final void invalidateLayout() {
        // Walks up through LayoutBox parents first, so every ancestor's cached sizes are marked
        // stale before this box invalidates itself.
        if (this.parent instanceof LayoutBox) {
            ((LayoutBox)this.parent).invalidateLayout();
        }
        this.laidOut = false;
        this.sizeValid = false;
        this.invalidate();
    }
    
    public final boolean isVisible() {
        // Returns true when hasFlag(36, false) holds; otherwise, when hasFlag(36, true) holds and
        // the parent is a LayoutBox, the parent answers; in every other case the result is false.
        // layout uses the result to choose a height from key 36 or a height from the content.
        if (!this.node.style.hasFlag(36, false)) {
            if (this.node.style.hasFlag(36, true) && this.parent instanceof LayoutBox) {
                return ((LayoutBox)this.parent).isVisible();
            }
            return false;
        }
        else {
            return true;
        }
    }
    
    public final int getPreferredHeight(final int availWidth) {
        // Cached: availWidth matters only on the first call after invalidation, so a later call
        // with a different width returns the earlier result.
        if (!this.sizeValid) {
            this.computeSizes(availWidth);
        }
        return this.minHeight;
    }
    
    public final int getPreferredWidth(final int availWidth) {
        if (!this.sizeValid) {
            this.computeSizes(availWidth);
        }
        return this.minWidth;
    }
    
    public final void requestLayout(final boolean register) {
        if (this.focusable && register) {
            this.node.register();
        }
        // Invalidates the owner instead of this box, and leaves laidOut and sizeValid unchanged.
        this.owner().invalidate();
    }
    
    /**
     * freeHeight is the free vertical space. The factor is 0, 1 or 2 halves, so with freeHeight =
     * 10 children move down 0, 5 or 10 pixels. Nothing moves when freeHeight is zero or negative.
     */
    public final void alignChildren(final int freeHeight) {
        int halves = 1;
        switch (this.node.style.getType(51)) {
            case 32: {
                halves = 2;
                break;
            }
            case 50: {
                halves = 0;
                break;
            }
        }
        final int shift = halves * freeHeight / 2;
        // A second call shifts the children again, because each move adds to the current offsetY.
        if (shift > 0) {
            for (int i = 0; i < this.getChildCount(); ++i) {
                final Item child = this.getChild(i);
                child.setY(child.offsetY + shift);
            }
        }
    }
    
    /**
     * Shifts children [i, end) of one finished line. The horizontal offset comes from the
     * Listener's remaining width. A TextRun with several segments repositions itself; other
     * children get a vertical offset inside lineHeight.
     */
    public final void layoutLines(int i, final int end, final Listener l) {
        final int lineHeight = l.lineHeight;
        // baseX is computed once for the whole line from the width left at this line height, so
        // every child on the line moves by the same amount.
        final int baseX = l.alignOffset(l.remainingWidth(lineHeight));
        while (i < end) {
            final Item child = this.getChild(i);
            if (child instanceof TextRun && ((TextRun)child).getSegmentCount() > 1) {
                ((TextRun)child).shiftLayout(baseX, lineHeight, l);
            }
            else {
                // Adds to the existing offsets, so each line may be passed here only once.
                child.setX(child.offsetX + baseX);
                child.setY(l.verticalOffset(lineHeight - child.height) + child.offsetY);
            }
            ++i;
        }
    }
    
    public LayoutBox(final Element2 node, final boolean[] array) {
        // array[0] is the pending flag for the next item created; this box takes it as its
        // focusable value and clears it so no later item receives it too.
        this(node, array[0]);
        array[0] = false;
        // An img becomes a leaf and its children are not parsed. When it has a src, it requests a
        // value with kind 2 and this box, and sets array[1], so whitespace after it becomes a
        // space as it does after visible text.
        if (node.tagName.equals("img")) {
            final String attribute = node.getAttribute("src");
            if (attribute != null) {
                final Object value = node.document.requestValue(attribute, 2, this);
                // Any value that is not an ImageWrapper leaves image null, and layout then finds
                // no items to place for this box.
                if (value instanceof ImageWrapper) {
                    this.image = (ImageWrapper)value;
                }
                array[1] = true;
            }
            return;
        }
        this.parseChildren(node, array);
    }
    
    /**
     * Whitespace collapsing. endsVisible means the text emitted so far ended in a visible
     * character, so the next run of whitespace becomes one space. When endsVisible is false,
     * leading whitespace is dropped. A block (hasFlag(true)) starts with endsVisible false unless
     * array[1] says otherwise.
     */
    public final void parseChildren(final Element2 element, final boolean[] array) {
        final Attributes style = element.style;
        // sb gathers collapsed text until an element child flushes it as a TextRun, so each
        // stretch of text between elements becomes one item.
        final StringBuffer sb = new StringBuffer();
        final boolean hasFlag = style.hasFlag(true);
        boolean endsVisible = (array[1] && !hasFlag);
        final int whiteSpace = style.getType(16);
        boolean preformatted = false;
        // Type 1114 on key 16 turns on preformatted mode: text is copied unchanged, and block
        // children do not trim the trailing space.
        if (whiteSpace == 1114) {
            preformatted = true;
        }
        for (int i = 0; i < element.getChildCount(); ++i) {
            switch (element.getNodeType(i)) {
                case 1: {
                    final Element2 child = element.getChild(i);
                    // A br puts a newline in place of any trailing space without flushing the
                    // buffer, so the text on both sides stays one TextRun; the newline does not
                    // count as visible, so whitespace after it is dropped.
                    if ("br".equals(child.tagName)) {
                        trimTrailingSpace(sb);
                        sb.append("\n");
                        endsVisible = false;
                        continue;
                    }
                    boolean breaksLine;
                    // Block-styled children and li elements break the line, and outside
                    // preformatted mode the pending text first loses its trailing space.
                    if (child.style.hasFlag(true) || "li".equals(child.tagName)) {
                        breaksLine = true;
                    }
                    else {
                        breaksLine = false;
                    }
                    if (!preformatted && breaksLine) {
                        trimTrailingSpace(sb);
                    }
                    // Pending text is flushed before the child adds its own items, which keeps
                    // document order; endsVisible records whether the flushed text ended in a
                    // visible character.
                    if (sb.length() > 0) {
                        final TextRun textRun = new TextRun(element, sb.toString(), array[0]);
                        array[0] = false;
                        this.items.addElement(textRun);
                        endsVisible = (sb.charAt(sb.length() - 1) > ' ');
                        sb.setLength(0);
                    }
                    // array[1] carries endsVisible into the recursive parseChildren call or the
                    // array constructor, so whitespace collapsing continues across element
                    // boundaries.
                    array[1] = endsVisible;
                    final Element2 child2 = element.getChild(i);
                    // wasPending saves the caller's pending flag, and a block child turns the flag
                    // on for its own first item. After the child, array[0] becomes wasPending if
                    // the child was a block and false otherwise.
                    final boolean wasPending = array[0];
                    final boolean block = child2.isBlock();
                    array[0] |= block;
                    final Attributes childStyle = child2.style;
                    final String tagName = child2.tagName;
                    final int size = this.items.size();
                    final int display = childStyle.getType(5);
                    // Type 0 on key 5 adds nothing for the child, though its id and accesskey are
                    // still recorded below. Otherwise these become items of their own: tables
                    // (display 1206 or 1207, or a table tag), form controls, and children with
                    // hasFlag(false) as a new LayoutBox. Every other child is flattened, and its
                    // content joins this box's items through a recursive call.
                    if (display != 0) {
                        if (display == 1206 || display == 1207 || "table".equals(child2.tagName)) {
                            this.items.addElement(new TableLayout(child2));
                        }
                        else if (!tagName.equals("input")) {
                            if (("select".equals(tagName) && !child2.hasAttribute("multiple")) || "option".equals(tagName) || "textarea".equals(tagName)) {
                                this.items.addElement(new FormInput(child2));
                            }
                            else if (childStyle.hasFlag(false)) {
                                this.items.addElement(new LayoutBox(child2, array));
                            }
                            else {
                                this.parseChildren(child2, array);
                            }
                        }
                        else if (!"hidden".equals(child2.getAttribute("type"))) {
                            this.items.addElement(new FormInput(child2));
                        }
                    }
                    // The id, or the name when there is no id, maps to the first item added for
                    // this child; if the child added nothing, it maps to the item just before it,
                    // and to this box when there are no items. With 3 items before the child,
                    // adding 2 maps to index 3 and adding none maps to index 2. A repeated id
                    // replaces the earlier entry.
                    String id = child2.getAttribute("id");
                    if (id == null) {
                        id = child2.getAttribute("name");
                    }
                    if (id != null) {
                        final Hashtable nodesById = child2.document.nodesById;
                        Object o;
                        if (this.items.size() != 0) {
                            o = this.items.elementAt(Math.min(this.items.size() - 1, size));
                        }
                        else {
                            o = this;
                        }
                        nodesById.put(id, o);
                    }
                    // Only a one-character accesskey is kept, keyed by that character in the
                    // document's anchors; a later element with the same key replaces the earlier
                    // one.
                    final String attribute = child2.getAttribute("accesskey");
                    if (attribute != null && attribute.length() == 1) {
                        child2.document.anchors.put(new Character(attribute.charAt(0)), child2);
                    }
                    array[0] = (block && wasPending);
                    // After a line-breaking child, the next text is treated as following
                    // whitespace, so its leading spaces are dropped.
                    endsVisible = (array[1] && !breaksLine);
                    continue;
                }
                case 2: {
                    // Outside preformatted mode each text child is collapsed into sb; a null text
                    // adds nothing.
                    if (!preformatted) {
                        final String text = element.getText(i);
                        if (text != null) {
                            // afterSpace is true when the last output was whitespace or nothing.
                            // Control characters and spaces all count as whitespace, and carriage
                            // returns are skipped completely.
                            boolean afterSpace = endsVisible ^ true;
                            for (int j = 0; j < text.length(); ++j) {
                                final char ch = text.charAt(j);
                                if (ch != '\r') {
                                    if (ch <= ' ') {
                                        if (!afterSpace) {
                                            sb.append(' ');
                                            afterSpace = true;
                                        }
                                    }
                                    else {
                                        afterSpace = false;
                                        sb.append(ch);
                                    }
                                }
                            }
                        }
                        if (sb.length() > 0) {
                            // endsVisible changes only when sb holds text; when sb is still empty,
                            // the previous value is kept.
                            endsVisible = (sb.charAt(sb.length() - 1) > ' ');
                        }
                        continue;
                    }
                    // Preformatted text is appended as it is, with newlines and carriage returns,
                    // and endsVisible is not updated.
                    sb.append(element.getText(i));
                    continue;
                }
            }
        }
        // A block drops its final space, and text flushed at the end of a block reports
        // endsVisible as false to the caller through array[1].
        if (hasFlag) {
            trimTrailingSpace(sb);
        }
        if (sb.length() > 0) {
            // The last run takes the pending flag, and the flag is then cleared.
            final TextRun textRun2 = new TextRun(element, sb.toString(), array[0]);
            this.items.addElement(textRun2);
            array[0] = false;
            endsVisible = (!hasFlag && sb.charAt(sb.length() - 1) > ' ');
        }
        array[1] = endsVisible;
    }
    
    /**
     * width is the line width and maxLines the maximum number of lines. indent narrows only the
     * first line. An empty string returns one empty line.
     */
    public static String[] wrapText(final int width, final int maxLines, final TextPainter textPainter, final String text, int indent, final boolean trimLines) {
        if (text.length() == 0) {
            // An empty text returns that same string as its only line, without asking the font
            // anything.
            return new String[] { text };
        }
        String[] wrapLines;
        // The first line gets width - indent only if that is wider than the first word or any
        // single character. Otherwise the first line is left empty and the text starts on the
        // second line. This stops a word from being split by the indent.
        if (indent > 0) {
            final int space = text.indexOf(32);
            int maxWordWidth = space > 0 ? textPainter.stringWidth(text.substring(0, space)) : textPainter.stringWidth(text);
            for (int i = 0; i < text.length(); ++i) {
                maxWordWidth = Math.max(maxWordWidth, textPainter.charWidth(text.charAt(i)));
            }
            String first = "";
            if (width - indent > maxWordWidth) {
                // Only one line is wrapped at the narrower width; the text after that line is then
                // wrapped again at full width with no line limit.
                final String[] firstLine = wrapLines(textPainter, text, width - indent, 1, true);
                if (firstLine.length > 0) {
                    first = firstLine[0];
                }
            }
            // The text is cut at the first line's length, so this works only while that line is a
            // prefix of text.
            final String[] wrapLines2 = wrapLines(textPainter, text.substring(first.length()), width, Integer.MAX_VALUE, true);
            final String[] array = new String[wrapLines2.length + 1];
            array[0] = first;
            System.arraycopy(wrapLines2, 0, array, 1, wrapLines2.length);
            wrapLines = array;
        }
        else {
            wrapLines = wrapLines(textPainter, text, width, -1, true);
        }
        // When there are too many lines, line maxLines - 1 is joined with line maxLines and
        // truncated with the ellipsis. Lines after that are dropped. This needs maxLines of at
        // least 1.
        if (wrapLines.length > maxLines) {
            final String[] array2 = new String[maxLines];
            System.arraycopy(wrapLines, 0, array2, 0, maxLines - 1);
            // With maxLines 2 and lines a, b and c, the result is a, followed by the truncated
            // join of b, a space and c.
            array2[maxLines - 1] = truncate(wrapLines[maxLines - 1] + " " + wrapLines[maxLines], textPainter, width, false);
            wrapLines = array2;
        }
        if (trimLines) {
            // Strips leading and trailing spaces, and only spaces, from each line; null and empty
            // lines pass through, and a line of only spaces becomes empty. For example, two
            // spaces, ab, and one space becomes ab.
            for (int j = 0; j < wrapLines.length; ++j) {
                final String line = wrapLines[j];
                String substring;
                if (line != null && !line.equals("")) {
                    final int length = line.length();
                    int k = 0;
                    int start = 0;
                    while (k < length) {
                        if (line.charAt(k) != ' ') {
                            break;
                        }
                        ++start;
                        ++k;
                    }
                    if (start != length) {
                        int end = length;
                        for (int l = length - 1; l >= 0 && line.charAt(l) == ' '; --l, --end) {}
                        substring = line.substring(start, end);
                    }
                    else {
                        substring = "";
                    }
                }
                else {
                    substring = line;
                }
                wrapLines[j] = substring;
            }
        }
        return wrapLines;
    }
    
    /**
     * The text is returned unchanged if it is empty, if maxWidth is 0, or if it already fits.
     * Otherwise characters are added until the text plus the suffix would be wider than maxWidth.
     * The character that overflows is removed and the suffix is appended.
     */
    public static String clipText(final String text, final TextPainter font, final int maxWidth, final boolean collapseSpaces, final String suffix) {
        if (text.length() != 0 && maxWidth != 0 && font.stringWidth(text) > maxWidth) {
            boolean afterSpace = false;
            final int length = text.length();
            // The suffix is cut to the length of text. For example, text = "ab" with "..." uses
            // "..", so the result is never longer than text needs.
            final String substring = (suffix.length() > text.length()) ? suffix.substring(0, text.length()) : suffix;
            // room is the width left for text once the suffix is placed. It can be negative, in
            // which case the first character already overflows, is removed, and only the suffix is
            // returned.
            final int room = maxWidth - font.stringWidth(substring);
            final StringBuffer sb = new StringBuffer("");
            // The last character of text is never copied, so clipped text always loses at least
            // one character.
            for (int i = 0; i < length - 1; ++i) {
                final char ch = text.charAt(i);
                // When collapseSpaces is set, runs of spaces collapse to one before measuring.
                if (collapseSpaces) {
                    if (ch == ' ') {
                        if (!afterSpace) {
                            sb.append(' ');
                            afterSpace = true;
                        }
                    }
                    else {
                        afterSpace = false;
                        sb.append(ch);
                    }
                }
                else {
                    sb.append(ch);
                }
                // The whole buffer is measured after each character, so the loop stops at the
                // first prefix wider than room.
                if (font.stringWidth(sb.toString()) > room) {
                    sb.deleteCharAt(sb.length() - 1);
                    break;
                }
            }
            // The suffix is appended even when no character was removed, which happens when
            // everything but the last character fits.
            sb.append(substring);
            return sb.toString();
        }
        return text;
    }
    
    public void paintBackground(final Canvas2 graphics, final int x, final int y) {
        // The focus outline is two one-pixel rectangles inside the bounds, drawn only for a
        // focusable box that is focused.
        if (this.isFocused() && this.focusable) {
            graphics.setColor(-4860423);
            graphics.drawRect(x, y, this.width - 1, this.height - 1);
            graphics.drawRect(x + 1, y + 1, this.width - 3, this.height - 3);
        }
        final int[][] array = LayoutBox.sideColors;
        // Outlines of the margin, border and padding edges; this branch never runs.
        if (null == this) {
            graphics.setColor(8947967);
            graphics.drawRect(x, y, this.width - 1, this.height - 1);
            final Attributes style = this.node.style;
            int left = x;
            int top = y;
            int right = x + this.width - 1;
            int bottom = y + this.height - 1;
            for (int i = 0; i < 3; ++i) {
                int topKey = 0;
                if (i != 0) {
                    if (i != 1) {
                        topKey = 43;
                        graphics.setColor(65535);
                    }
                    else {
                        topKey = 24;
                        graphics.setColor(16711680);
                    }
                }
                else {
                    topKey = 38;
                    graphics.setColor(8947967);
                }
                if (i != 0) {
                    left += style.resolveLength(topKey + 3, this.availWidth);
                    right -= style.resolveLength(topKey + 1, this.availWidth);
                }
                else {
                    left += this.leftMargin;
                    right -= this.rightMargin;
                }
                bottom -= style.resolveLength(topKey + 2, this.availWidth);
                top += style.resolveLength(topKey, this.availWidth);
                graphics.drawRect(left, top, right - left, bottom - top);
            }
        }
    }
    
    public void paintContents(final Canvas2 canvas2, final int x, final int y) {
        // Adding contentX and contentY moves from the item origin to the box origin, undoing the
        // shift layout makes for overflowing children.
        final int contentX = this.contentX + x;
        final int contentY = this.contentY + y;
        final Attributes style = this.node.style;
        // n3 is the top of the border, below the margin from key 38. n4 and n7 are one pixel left
        // of and above the inside of the left and top borders, and n5 and n6 are the inside right
        // and bottom edges. The padding area therefore runs from n4 + 1 to n5 - 1 and from n7 + 1
        // to n6 - 1: with contentX 0, leftMargin 5 and borderLeft 2, n4 is 6 and the area starts
        // at 7.
        final int n3 = contentY + style.resolveLength(38, this.availWidth);
        final int marginBottom = style.resolveLength(40, this.availWidth);
        final int borderTop = style.resolveLength(24, this.availWidth);
        final int borderRight = style.resolveLength(25, this.availWidth);
        final int borderBottom = style.resolveLength(26, this.availWidth);
        final int borderLeft = style.resolveLength(27, this.availWidth);
        final int n4 = contentX + this.leftMargin + borderLeft - 1;
        final int n5 = contentX + this.outerWidth - this.rightMargin - borderRight;
        final int n6 = contentY + this.outerHeight - marginBottom - borderBottom;
        final int d = style.getValue(0);
        final int n7 = n3 + borderTop - 1;
        // The fill is skipped when the top byte of the colour value is zero.
        if ((d & 0xFF000000) != 0x0) {
            canvas2.setColor(d);
            canvas2.fillRect(n4 + 1, n7 + 1, n5 - n4 - 1, n6 - n7 - 1);
        }
        if (style.backgroundImages != null && style.backgroundImages[0] != null) {
            final ImageWrapper image = style.backgroundImages[0];
            final int clipX = canvas2.getClipX();
            final int clipY = canvas2.getClipY();
            final int clipWidth = canvas2.getClipWidth();
            final int clipHeight = canvas2.getClipHeight();
            // Key 19 picks the repeat: 1119 tiles across, 1120 tiles down, 1118 tiles both ways,
            // and any other value draws the image once. A tiled axis starts at offset 0, and an
            // untiled axis gets its offset from resolveSize with the area size and the image size.
            final int c = style.getType(19);
            int n8 = 0;
            if (c != 1119 && c != 1118) {
                n8 = style.resolveSize(17, n5 - n4 - 1, image.getWidth());
            }
            int n9 = 0;
            if (c != 1120 && c != 1118) {
                n9 = style.resolveSize(18, n6 - n7 - 1, image.getHeight());
            }
            // Drawing is clipped to the padding area so tiles stop at the border; the caller's
            // clip is restored afterwards.
            canvas2.clipTo(n4 + 1, n7 + 1, n5 - n4 - 1, n6 - n7 - 1);
            if (c != 1120 && c != 1118) {
                if (c != 1119) {
                    canvas2.drawImage(image, n4 + 1 + n8, n7 + 1 + n9);
                }
                else {
                    // The do-while draws at least one tile even when the image is wider than the
                    // area, and keeps tiling while the next start lies before the right edge.
                    do {
                        canvas2.drawImage(image, n4 + 1 + n8, n7 + 1 + n9);
                        n8 += image.getWidth();
                    } while (n8 < n5 - n4);
                }
            }
            else {
                do {
                    if (c != 1118) {
                        canvas2.drawImage(image, n4 + 1 + n8, n7 + 1 + n9);
                    }
                    else {
                        do {
                            canvas2.drawImage(image, n4 + 1 + n8, n7 + 1 + n9);
                            n8 += image.getWidth();
                        } while (n8 < n5 - n4);
                        n8 = 0;
                    }
                    n9 += image.getHeight();
                } while (n9 < n6 - n7);
            }
            canvas2.restoreClip(clipX, clipY, clipWidth, clipHeight);
        }
        // Each side is drawn as one line per pixel of its thickness. The line ends slope by the
        // neighbouring border width over this one, in 8.8 fixed point, which mitres the corners.
        // With borderLeft 4 and borderTop 2 the ratio is 512, so the second top line reaches 2
        // pixels further left than the first; the sides use colours 20 to 23 for top, right,
        // bottom and left.
        if (borderTop > 0) {
            int n10 = 0;
            canvas2.setColor(style.getValue(20));
            final int n11 = (borderLeft << 8) / borderTop;
            final int n12 = (borderRight << 8) / borderTop;
            while (n10 < borderTop) {
                canvas2.drawLine(n4 - (n10 * n11 >> 8), n7 - n10, n5 + (n10 * n12 >> 8), n7 - n10);
                ++n10;
            }
        }
        // The right side draws vertical lines moving right from n5, stretched up by the top ratio
        // and down by the bottom ratio.
        if (borderRight > 0) {
            int k = 0;
            canvas2.setColor(style.getValue(21));
            final int n13 = (borderTop << 8) / borderRight;
            final int n14 = (borderBottom << 8) / borderRight;
            while (k < borderRight) {
                canvas2.drawLine(n5 + k, n7 - (k * n13 >> 8), n5 + k, n6 + (k * n14 >> 8));
                ++k;
            }
        }
        if (borderBottom > 0) {
            int l = 0;
            canvas2.setColor(style.getValue(22));
            final int n15 = (borderLeft << 8) / borderBottom;
            final int n16 = (borderRight << 8) / borderBottom;
            while (l < borderBottom) {
                canvas2.drawLine(n4 - (l * n15 >> 8), n6 + l, n5 + (l * n16 >> 8), n6 + l);
                ++l;
            }
        }
        if (borderLeft > 0) {
            int n17 = 0;
            canvas2.setColor(style.getValue(23));
            final int n18 = (borderTop << 8) / borderLeft;
            final int n19 = (borderBottom << 8) / borderLeft;
            while (n17 < borderLeft) {
                canvas2.drawLine(n4 - n17, n7 - (n17 * n18 >> 8), n4 - n17, n6 + (n17 * n19 >> 8));
                ++n17;
            }
        }
        // Display 1205 draws a marker left of contentX in colour key 4: a filled square for 1301,
        // a filled rounded square for 1303, an outlined one for 1302, and for 1304 this box's
        // position among its parent's children plus one. With a font height of 14, the marker is 5
        // pixels wide and starts 12 pixels left of contentX.
        if (style.getType(5) == 1205) {
            canvas2.setColor(style.getValue(4));
            final TextPainter font = style.getFont();
            final int n20 = font.getFontHeight() / 2;
            final int n21 = (font.getFontHeight() + 2) / 3;
            final int n22 = n7 + 1 + style.resolveLength(43, this.availWidth);
            switch (style.getValue(10)) {
                case 1301: {
                    canvas2.fillRect(contentX - n21 - n20, n22 + n21, n21, n21);
                    break;
                }
                case 1303: {
                    canvas2.fillRoundRect(contentX - n21 - n20, n22 + n21, n21, n21, n21 / 2, n21 / 2);
                    break;
                }
                case 1302: {
                    canvas2.drawRoundRect(contentX - n21 - n20, n22 + n21, n21, n21, n21 / 2, n21 / 2);
                    break;
                }
                case 1304: {
                    // The number counts every earlier child of the parent, not only list items,
                    // because it comes from indexOfChild.
                    final String string = new StringBuffer().append(this.parent.indexOfChild(this) + 1).append(". ").toString();
                    font.drawText(canvas2, string, contentX - font.stringWidth(string), n22);
                    break;
                }
            }
        }
        if (this.image != null) {
            // The image is drawn at n4 and n7, one pixel left of and above the inside corner of
            // the border.
            canvas2.drawImage(this.image, n4, n7);
        }
    }
    
    /**
     * standalone is true when the box is laid out on its own (floats, inline boxes). In that case
     * the width comes from the explicit width or the preferred size, instead of filling n.
     */
    public void layout(int n, final Listener listener, final boolean standalone) {
        this.laidOut = true;
        // availWidth is stored first, because the resolveLength calls below and the later painting
        // resolve against it.
        this.availWidth = n;
        this.resetSizes();
        final Attributes style = this.node.style;
        final int boxDisplay = style.getType(5);
        // The margins from keys 41 and 39 are resolved here, and the free-width step below may
        // replace them.
        this.leftMargin = style.resolveLength(41, this.availWidth);
        this.rightMargin = style.resolveLength(39, this.availWidth);
        final int marginTop = style.resolveLength(38, this.availWidth);
        final int marginBottom = style.resolveLength(40, this.availWidth);
        final int borderLeft = style.resolveLength(27, this.availWidth);
        final int borderTop = style.resolveLength(24, this.availWidth);
        final int borderBottom = style.resolveLength(26, this.availWidth);
        final int borderRight = style.resolveLength(25, this.availWidth);
        final int paddingLeft = style.resolveLength(46, this.availWidth);
        // topInset and bottomInset are margin, border and padding on each side (keys 38, 24 and 43
        // above; 40, 26 and 45 below), and children are placed inside them.
        final int topInset = marginTop + borderTop + style.resolveLength(43, this.availWidth);
        final int bottomInset = marginBottom + borderBottom + style.resolveLength(45, this.availWidth);
        final int paddingRight = style.resolveLength(44, this.availWidth);
        LayoutBox inFlow = null;
        // leftInset and rightInset are margin plus border plus padding; the free-width step can
        // widen them.
        int leftInset = this.leftMargin + borderLeft + paddingLeft;
        int rightInset = this.rightMargin + borderRight + paddingRight;
        if (!standalone) {
            // In flow, a set width (hasFlag(52, true)) leaves free width that goes to the margins.
            // It is split in half when keys 41 and 39 are both type 1001, goes all to the left
            // when only key 41 is, and otherwise all to the right. With availWidth 300, width 200
            // and 10 pixels of insets per side, 80 is free, so each margin becomes 40 and each
            // inset grows by 40.
            if (boxDisplay != 1214 && style.hasFlag(52, true)) {
                final int freeWidth = this.availWidth - style.resolveLength(52, this.availWidth) - leftInset - rightInset;
                if (style.getType(41) == 1001) {
                    if (style.getType(39) == 1001) {
                        this.leftMargin = this.rightMargin = freeWidth / 2;
                        leftInset += this.leftMargin;
                        rightInset += this.rightMargin;
                    }
                    else {
                        this.leftMargin = freeWidth;
                        leftInset += this.leftMargin;
                    }
                }
                else {
                    rightInset += freeWidth;
                    this.rightMargin += freeWidth;
                }
            }
        }
        else if (style.hasFlag(52, true)) {
            // A standalone box with a set width takes that width plus its insets; otherwise it is
            // capped at the cached getPreferredHeight value, which computeSizes fills with the
            // widest line plus insets.
            n = style.resolveLength(52, n) + leftInset + rightInset;
        }
        else {
            n = Math.min(n, this.getPreferredHeight(this.availWidth));
        }
        this.outerWidth = n;
        // When isVisible is true, the height comes from key 36 resolved against the parent's
        // height, so a parent is required; otherwise the height is taken from the content after
        // the loop.
        final boolean visible = this.isVisible();
        if (visible) {
            this.outerHeight = topInset + style.resolveLength(36, this.parent.height) + bottomInset;
        }
        // A box with an image lays out no items. With a set width and isVisible true, the image is
        // rescaled to the style's width and height; otherwise the box takes the image's own size
        // plus insets. The parent listener then advances by the full height and the method returns
        // early.
        if (this.image != null) {
            final boolean hasWidth = style.hasFlag(52, true);
            if (visible && hasWidth) {
                final int styleWidth = style.resolveLength(52, this.availWidth);
                final int styleHeight = style.resolveLength(36, this.availWidth);
                if (styleWidth != this.image.getWidth() || styleHeight != this.image.getHeight()) {
                    this.image = ImageOps.scale(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), styleWidth, styleHeight, 3);
                }
                this.outerWidth = styleWidth + leftInset + rightInset;
            }
            else {
                this.outerWidth = this.image.getWidth() + leftInset + rightInset;
                this.outerHeight = this.image.getHeight() + topInset + bottomInset;
            }
            this.setWidth(this.outerWidth);
            this.setHeight(this.outerHeight);
            if (listener != null) {
                listener.advance(this.outerHeight);
            }
            return;
        }
        final int contentWidth = this.outerWidth - leftInset - rightInset;
        // l tracks the line being built inside the content width, starting at the inner corner
        // given by leftInset and topInset, and it receives the parent listener.
        final Listener l = new Listener(contentWidth, style, listener, leftInset, topInset);
        int lineStart = 0;
        int placed = 0;
        int wrapState = -1;
        // placed counts the children placed in the flow. lineStart is the index where the current
        // line started, so layoutLines can align that line later. wrapState carries text-wrap
        // state between consecutive TextRuns and is reset by any box.
        for (int i = 0; i < this.items.size(); ++i) {
            final Item item = (Item)this.items.elementAt(i);
            final Attributes style2;
            final int position;
            final int width;
            if (item instanceof TextRun) {
                final TextRun textRun = (TextRun)item;
                // Text runs are placed in flow and wrap themselves through layoutText, which
                // receives and returns wrapState. A run that spans several segments becomes the
                // start of the current line, because its last segment sits on that line.
                this.placeBox(textRun, placed);
                style2 = textRun.parent.style;
                position = style2.getType(47);
                textRun.setX(leftInset);
                textRun.setY(topInset + l.offsetY);
                textRun.setWidth(contentWidth);
                wrapState = textRun.layoutText(i, l, wrapState, lineStart, placed);
                if (textRun.getSegmentCount() > 1) {
                    lineStart = placed;
                }
                width = textRun.width;
                ++placed;
            }
            else {
                final LayoutBox layoutBox = (LayoutBox)item;
                style2 = layoutBox.node.style;
                final int display = style2.getType(5);
                // Any box ends the wrap state carried from one TextRun to the next.
                wrapState = -1;
                position = style2.getType(47);
                final int floatSide = style2.getType(35);
                // Positions 1100 and 1105 take the box out of flow and place it against this box's
                // border edges. Horizontally it uses key 37 from the left or key 48 from the
                // right; vertically, key 50 from the top or key 32 from the bottom. Type 1001 on a
                // key means that key is not used. With neither horizontal key in use the box sits
                // at the left border, and with neither vertical key it stays at the current flow
                // position.
                if (position == 1100 || position == 1105) {
                    final int n10 = marginBottom + borderBottom;
                    this.placeFloat(layoutBox);
                    layoutBox.layout(contentWidth, null, true);
                    final int n11 = this.leftMargin + borderLeft;
                    final int n12 = this.rightMargin + borderRight;
                    final int n13 = this.outerWidth - n11 - n12;
                    final int n14 = marginTop + borderTop;
                    if (style2.getType(48) == 1001) {
                        if (style2.getType(37) != 1001) {
                            layoutBox.setX(n11 + style2.resolveLength(37, n13) - layoutBox.contentX);
                        }
                        else {
                            layoutBox.setX(n11 - layoutBox.contentX);
                        }
                    }
                    else {
                        layoutBox.setX(this.outerWidth - layoutBox.contentX - n12 - layoutBox.outerWidth - style2.resolveLength(48, n13));
                    }
                    if (style2.getType(50) == 1001) {
                        if (style2.getType(32) != 1001) {
                            layoutBox.setY(this.outerHeight - layoutBox.contentY - n10 - layoutBox.outerHeight - style2.resolveLength(32, this.height - n14 - n10));
                        }
                        else {
                            layoutBox.setY(topInset + l.offsetY - layoutBox.contentY);
                        }
                    }
                    else {
                        layoutBox.setY(n14 - layoutBox.contentY + style2.resolveLength(50, this.height - n14 - n10));
                    }
                }
                else if (floatSide == 37 || floatSide == 48) {
                    this.placeFloat(layoutBox);
                    layoutBox.layout(contentWidth, null, true);
                    l.addBox(layoutBox.outerWidth, layoutBox.outerHeight, floatSide, style2.getType(33));
                    layoutBox.setX(leftInset + l.baseX - layoutBox.contentX);
                    layoutBox.setY(topInset + l.bottomY - layoutBox.contentY);
                }
                else if (display == 1202 || display == 1205) {
                    if (l.lineHeight > 0) {
                        if (lineStart != placed) {
                            this.layoutLines(lineStart, placed, l);
                        }
                        inFlow = null;
                        l.advance(l.lineHeight);
                    }
                    if (position == 1117) {
                        this.placeFloat(layoutBox);
                    }
                    else {
                        this.placeBox(layoutBox, placed);
                        ++placed;
                    }
                    // When tryBreak with type 33 returns true, the margin collapse with the
                    // previous block is skipped.
                    if (l.tryBreak(style2.getType(33))) {
                        inFlow = null;
                    }
                    if (inFlow != null) {
                        // collapse the previous block's bottom margin with this block's top margin
                        final int previousMarginBottom = inFlow.node.style.resolveLength(40, n);
                        final int childMarginTop = style2.resolveLength(38, n);
                        int b3;
                        // Both margins are already counted, the earlier one through that block's
                        // listener advance and this one in its topInset, so the advance removes
                        // the overlap. Bottom 20 and top 10 advance by -10, leaving 20; 20 and -5
                        // advance by 5, leaving 20; -5 and 10 leave 10; -5 and -10 advance by 15,
                        // leaving 0.
                        if (previousMarginBottom >= 0) {
                            if (childMarginTop >= 0) {
                                b3 = -Math.min(previousMarginBottom, childMarginTop);
                            }
                            else {
                                b3 = -childMarginTop;
                            }
                        }
                        else if (childMarginTop >= 0) {
                            b3 = -previousMarginBottom;
                        }
                        else {
                            b3 = -(previousMarginBottom + childMarginTop);
                        }
                        l.advance(b3);
                    }
                    inFlow = layoutBox;
                    // The flow offset is read before the child's layout, because that layout
                    // advances l by the child's height.
                    final int n16 = topInset + l.offsetY;
                    layoutBox.layout(contentWidth, l, false);
                    layoutBox.setX(leftInset - layoutBox.contentX);
                    layoutBox.setY(n16 - layoutBox.contentY);
                    // Lines after this block start at the next placed index.
                    lineStart = placed;
                }
                else {
                    // Every other box is inline. It is laid out standalone unless its display is
                    // 1206, then added to the current line if it fits in the remaining width. If
                    // it does not fit, the open line is finished and the box starts the next one,
                    // with the line height set to its height.
                    this.placeBox(layoutBox, placed);
                    inFlow = null;
                    layoutBox.layout(contentWidth, null, display != 1206);
                    if (l.remainingWidth(layoutBox.outerHeight) < layoutBox.outerWidth) {
                        this.layoutLines(lineStart, placed, l);
                        l.advance(l.lineHeight);
                        l.addBox(layoutBox.outerWidth, layoutBox.outerHeight, 0, 0);
                        l.advance(l.bottomY - l.offsetY);
                        l.lineHeight = layoutBox.outerHeight;
                        lineStart = placed;
                    }
                    else {
                        l.addBox(layoutBox.outerWidth, layoutBox.outerHeight, 0, 0);
                    }
                    layoutBox.setX(leftInset + l.baseX - layoutBox.contentX);
                    layoutBox.setY(topInset + l.offsetY - layoutBox.contentY);
                    ++placed;
                }
                width = layoutBox.outerWidth;
            }
            // Position 1117 adjusts the offset the flow gave the item. Horizontally it adds
            // outerWidth minus the item width minus key 48 when key 48 is set, and otherwise adds
            // key 37; vertically it adds key 50.
            if (position == 1117) {
                if (style2.isSet(48)) {
                    item.setX(item.offsetX + this.outerWidth - width - style2.resolveLength(48, this.width));
                }
                else {
                    item.setX(item.offsetX + style2.resolveLength(37, this.width));
                }
                item.setY(item.offsetY + style2.resolveLength(50, this.height));
            }
        }
        // The last open line is aligned only when it holds children and has height.
        if (lineStart != placed && l.lineHeight != 0) {
            this.layoutLines(lineStart, placed, l);
        }
        l.advance(l.lineHeight);
        if (listener == null) {
            // Only a root layout, one with no parent listener, calls tryBreak with 1102 at the
            // end.
            l.tryBreak(1102);
        }
        if (!visible) {
            // The height from content is topInset, plus everything the children advanced, plus
            // bottomInset.
            this.outerHeight = topInset + l.offsetY + bottomInset;
        }
        if (listener != null) {
            // The parent listener learns the content height and then advances past the rest of
            // this box, which is just bottomInset when the height came from content.
            listener.setContentHeight(l.offsetY);
            listener.advance(this.outerHeight - l.offsetY - topInset);
        }
        // The bounds start as the margin box and grow to cover children outside it, except for
        // HtmlDocument and boxes with type 42 of 1003, which clip instead. A child at x = -5 makes
        // contentX 5, shifts every child right by 5 and moves the bounds left by 5, so the
        // children keep their place on screen.
        int maxX = this.outerWidth;
        int maxY = this.outerHeight;
        final Attributes style4 = this.node.style;
        int minX = 0;
        int minY = 0;
        if (!(this instanceof HtmlDocument) && style4.getType(42) != 1003) {
            for (int j = 0; j < this.getChildCount(); ++j) {
                final Item child = this.getChild(j);
                minX = Math.min(minX, child.offsetX);
                minY = Math.min(minY, child.offsetY);
                maxX = Math.max(maxX, child.offsetX + child.width);
                maxY = Math.max(maxY, child.offsetY + child.height);
            }
            this.contentX = -minX;
            this.contentY = -minY;
            if (minX < 0 || minY < 0) {
                for (int k = 0; k < this.getChildCount(); ++k) {
                    final Item child2 = this.getChild(k);
                    child2.setX(child2.offsetX - minX);
                    child2.setY(child2.offsetY - minY);
                }
            }
        }
        this.setBounds(this.offsetX - this.contentX, this.offsetY - this.contentY, maxX - minX, maxY - minY);
    }
    
    /**
     * widest becomes the widest piece that cannot be broken: the widest text segment between break
     * pairs, or the widest child. widestLine becomes the widest line: lineWidth adds up segments
     * until a newline or a block child. minWidth and minHeight receive these widths plus the
     * insets.
     */
    public void computeSizes(final int availWidth) {
        final Attributes style = this.node.style;
        // The six inset keys use their fixed lengths, the same sum getTotalWidth adds.
        final int horizontalInsets = style.getFixedLength(27) + style.getFixedLength(25) + style.getFixedLength(41) + style.getFixedLength(39) + style.getFixedLength(46) + style.getFixedLength(44);
        int lineWidth = 0;
        final int display = style.getType(5);
        int widest = style.getFixedLength(52);
        int widestLine;
        // When hasFlag(52, false) is true and display is not 1214, both results come from the
        // resolved width and no items are measured.
        if (display != 1214 && style.hasFlag(52, false)) {
            widest = style.resolveLength(52, availWidth);
            widestLine = widest;
        }
        else if (this.image == null) {
            final int childWidth;
            // childWidth is the width that children are measured against: for display 1214 the
            // resolved width plus insets, otherwise availWidth minus insets.
            if (display == 1214) {
                childWidth = style.resolveLength(52, availWidth) + horizontalInsets;
            }
            else {
                childWidth = availWidth - horizontalInsets;
            }
            widestLine = widest;
            for (int i = 0; i < this.items.size(); ++i) {
                final Item item = (Item)this.items.elementAt(i);
                if (item instanceof TextRun) {
                    int segmentWidth = 0;
                    // ch starts as a no-break space, so the first character is tested as a break
                    // pair with it.
                    char ch = '\u00a0';
                    final TextRun textRun = (TextRun)item;
                    final int[] charWidths = textRun.parent.style.getCharWidths();
                    final TextPainter metrics = textRun.getMetrics();
                    final String text = textRun.text;
                    for (int j = 0; j < text.length(); ++j) {
                        final char previous = ch;
                        ch = text.charAt(j);
                        // At each break pair the finished segment updates widest and joins the
                        // current line; when the character before the break is a newline, the line
                        // also ends there.
                        if (Base64.isBreakPair(previous, ch)) {
                            widest = Math.max(widest, segmentWidth);
                            lineWidth += segmentWidth;
                            if (previous == '\n') {
                                widestLine = Math.max(widestLine, lineWidth);
                                lineWidth = 0;
                            }
                            segmentWidth = 0;
                        }
                        // Widths come from the style's table when ch falls inside it, and from the
                        // run's metrics otherwise.
                        segmentWidth += ((ch >= charWidths.length) ? metrics.charWidth(ch) : charWidths[ch]);
                    }
                    // A newline at the end of the run closes the line, and the final segment then
                    // starts a fresh lineWidth.
                    if (ch == '\n') {
                        widestLine = Math.max(widestLine, lineWidth);
                        lineWidth = 0;
                    }
                    lineWidth += segmentWidth;
                    widest = Math.max(widest, segmentWidth);
                }
                else {
                    final LayoutBox layoutBox = (LayoutBox)item;
                    final Attributes style2 = layoutBox.node.style;
                    final int childDisplay = style2.getType(5);
                    // A block child that does not float (key 35 of type 0, display 1202 or 1205)
                    // closes the current line and counts as a line of its own, using its cached
                    // getPreferredHeight value; other boxes add that value to the open line.
                    if (style2.getType(35) == 0 && (childDisplay == 1202 || childDisplay == 1205)) {
                        widestLine = Math.max(Math.max(widestLine, lineWidth), layoutBox.getPreferredHeight(childWidth));
                        lineWidth = 0;
                    }
                    else {
                        lineWidth += layoutBox.getPreferredHeight(childWidth);
                    }
                    widest = Math.max(widest, layoutBox.getPreferredWidth(childWidth));
                }
            }
        }
        else {
            // An image box measures as the image width in both results.
            widest = this.image.getWidth();
            widestLine = widest;
        }
        // The open line at the end is counted as well, so text after the last block child is
        // included.
        final int preferredWidth = Math.max(widestLine, lineWidth) + horizontalInsets;
        this.minWidth = widest + horizontalInsets;
        // getPreferredHeight returns this value: the widest line plus the horizontal insets.
        this.minHeight = preferredWidth;
        this.sizeValid = true;
    }
    
    /**
     * Any null array falls back to the matching outer-frame array. Each corner is 3 by 3 pixels.
     * The top and bottom edges are 3 rows spanning width - 6, and the sides are 3 gradient columns
     * spanning height - 6.
     */
    public static void paintFrame(final Canvas2 g, final int x, final int y, final int width, final int height, int[][] cornerColors, int[] cornerFillColors, int[][] sideColors, int[][] sideFillColors, int[] bottomColors) {
        // A null argument takes the outer table for the same role, so a caller may pass only some
        // of the tables.
        if (cornerColors == null) {
            cornerColors = LayoutBox.cornerColors;
        }
        if (cornerFillColors == null) {
            cornerFillColors = LayoutBox.cornerFillColors;
        }
        if (sideColors == null) {
            sideColors = LayoutBox.sideColors;
        }
        if (sideFillColors == null) {
            sideFillColors = LayoutBox.sideFillColors;
        }
        if (bottomColors == null) {
            bottomColors = LayoutBox.bottomColors;
        }
        // Row i of the top corners uses cornerColors[i], mirrored in the right corner, and the
        // bottom corners use sideFillColors[i] from row height - 3. cornerFillColors[i] and
        // bottomColors[i] fill row i of the top and bottom edges between the corners. Each table
        // needs at least three entries per axis.
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 3; ++j) {
                g.setColor(cornerColors[i][j]);
                g.fillRect(x + j, y + i, 1, 1);
                g.fillRect(x + width - (j + 1), y + i, 1, 1);
                g.setColor(sideFillColors[i][j]);
                g.fillRect(x + j, y + i + (height - 3), 1, 1);
                g.fillRect(x + width - (j + 1), y + i + (height - 3), 1, 1);
            }
            g.setColor(cornerFillColors[i]);
            g.fillRect(x + 3, y + i, width - 6, 1);
            g.setColor(bottomColors[i]);
            g.fillRect(x + 3, y + i + (height - 3), width - 6, 1);
        }
        // Column k from each side edge fades from sideColors[k][0] to sideColors[k][1] between the
        // corners.
        for (int k = 0; k < 3; ++k) {
            fillGradientRows(g, sideColors[k][0], sideColors[k][1], x + k, y + 3, 1, height - 6);
            fillGradientRows(g, sideColors[k][0], sideColors[k][1], x + width - (k + 1), y + 3, 1, height - 6);
        }
    }
    
    // Names the widgets use for the frames and fills above.
    public static void paintGradientFrame(Canvas2 g, int x, int y, int width, int height, int[][] cornerColors, int[] cornerFillColors, int[][] sideColors, int[][] sideFillColors, int[] bottomColors) {
        paintFrame(g, x, y, width, height, cornerColors, cornerFillColors, sideColors, sideFillColors, bottomColors);
    }
    
    public static void paintFrameWithColors(Canvas2 g, int x, int y, int width, int height, int[][] cornerColors, int[] cornerFillColors, int[][] sideColors, int[][] sideFillColors, int[] bottomColors) {
        paintFrame(g, x, y, width, height, cornerColors, cornerFillColors, sideColors, sideFillColors, bottomColors);
    }
    
    public static void paintGradientBox(Canvas2 g, int x, int y, int w, int h, int inset, int innerRingColor, int fillColor, int ringColor) {
        paintDoubleFrame(g, x, y, w, h, inset, innerRingColor, fillColor, ringColor);
    }
    
    public static void fillGradient(Canvas2 g, int top, int bottom, int x, int y, int w, int h) {
        fillGradientRows(g, top, bottom, x, y, w, h);
    }
    
    public static void paintKnob(final Canvas2 g, final int x, final int y, final int size, final boolean checked, final boolean enabled) {
        // The square is filled with -1 first, then shaded by size * 3 / 2 diagonal lines starting
        // from the top-left corner. Each line's shade is 222 plus 33 * i / diagonals in all three
        // channels, so it brightens from 222 to at most 254.
        g.setColor(-1);
        g.fillRect(x, y, size, size);
        for (int diagonals = size * 3 / 2, i = 0; i < diagonals; ++i) {
            final int shade = 33 * i / diagonals - 16776994 & 0xFF;
            g.setColor(shade << 16 | shade << 8 | shade);
            g.drawLine(x + ((i <= size) ? 0 : (i - size)), y + ((i > size) ? size : i), x + ((i > size) ? size : i), y + ((i <= size) ? 0 : (i - size)));
        }
        // A checked knob draws a tick size / 6 + 1 strokes thick on each side of the centre
        // stroke: with size 18 the inset is 1, the tick box is 15, and strokes are drawn at shifts
        // 0, ±1, ±2 and ±3. The tick colour depends on enabled.
        if (checked) {
            int tickColor = -7566196;
            if (enabled) {
                tickColor = -12885085;
            }
            g.setColor(tickColor);
            int inset = 2;
            if (size < 20) {
                inset = 1;
            }
            for (int k = 0; k <= size / 6; ++k) {
                paintTick(g, x + inset, y + inset, size - 2 * inset - 1, k);
                if (k > 0) {
                    paintTick(g, x + inset, y + inset, size - 2 * inset - 1, -k);
                }
            }
        }
        // The edges are drawn at x + size and y + size, so the outline covers size + 1 pixels; the
        // right and bottom edges take one colour, and the top and left edges another, drawn last.
        g.setColor(-5000269);
        g.drawLine(x, y + size, x + size, y + size);
        g.drawLine(x + size, y, x + size, y + size);
        g.setColor(-8355712);
        g.drawLine(x, y, x + size, y);
        g.drawLine(x, y, x, y + size);
    }
    
    public static void fillGradientColumns(final Canvas2 g, final int leftColor, final int rightColor, int x, final int y, int width, final int height) {
        // Returns at once when the columns miss the clip. Otherwise drawing starts at the clip's
        // left edge while column keeps the distance from x, so a partial repaint gets the same
        // colours. Each column's weight is column * 256 / width: with width 8 the weights are 0,
        // 32 and so on up to 224.
        int drawX = g.getClipX();
        final int clipRight = drawX + g.getClipWidth();
        int right = x + width;
        if (x >= clipRight || right <= drawX) {
            return;
        }
        final int clipY = g.getClipY();
        if (y >= clipY + g.getClipHeight() || y + height <= clipY) {
            return;
        }
        final int scaledWidth = width << 8;
        int column = 0;
        if (x >= drawX) {
            drawX = x;
        }
        else {
            column = drawX - x;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        // The tests above leave at least one column inside the clip, so the do-while draws only
        // visible columns.
        do {
            g.setColor(blendColor(leftColor, rightColor, (column++ << 16) / scaledWidth));
            g.drawLine(drawX, y, drawX, y + height - 1);
        } while (++drawX < right);
    }
    
    /**
     * The rows fade from topColor at the top to bottomColor at the bottom. Each row weight is
     * row*256/height; with a height of 10 the weights are 0, 25, 51 and so on up to 230, so the
     * last row never reaches pure bottomColor. Rows outside the clip are skipped, but row starts at
     * the clipped offset, so a partial repaint matches a full one.
     */
    public static void fillGradientRows(final Canvas2 g, final int topColor, final int bottomColor, final int x, int y, final int width, final int height) {
        final int clipY = g.getClipY();
        final int bottom = y + height;
        final int clipBottom = clipY + g.getClipHeight();
        if (y >= clipBottom || bottom <= clipY) {
            return;
        }
        final int clipX = g.getClipX();
        if (x >= clipX + g.getClipWidth() || x + width <= clipX) {
            return;
        }
        final int scaledHeight = height << 8;
        int row;
        if (y < clipY) {
            row = clipY - y;
            y = clipY;
        }
        else {
            row = 0;
        }
        final int end = (bottom > clipBottom) ? clipBottom : bottom;
        // The early returns leave at least one row inside the clip, so the do-while runs from the
        // first visible row up to end.
        do {
            g.setColor(blendColor(topColor, bottomColor, (row << 16) / scaledHeight));
            ++row;
            g.drawLine(x, y, x + width - 1, y);
        } while (++y < end);
    }
}

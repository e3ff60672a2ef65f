/*
 * A vertical list container that stacks its children at x = spacing with itemMargin pixels between
 * them and scrolls them inside a Canvas2. The canvas holds the content rectangle, which is the
 * children's bounding box, and the visible viewport rectangle. scrollX and scrollY trail the
 * viewport origin in 8-bit fixed point and are stepped toward it on each notifyChildren tick,
 * which gives animated scrolling. Key and touch events either move the focus between children
 * through navigateFocus and handleMove or scroll the canvas directly. When the selection changes,
 * restoreScrollAnchor uses a metrics snapshot taken beforehand to keep the viewport in a matching
 * place. The layingOut flag stops onChildAdded from reacting while this class repositions children
 * itself.
 */
package unnamed;

public final class ScrollPane extends NodeContainer {
    /**
     * Maps a scroll offset onto the track left over by the thumb: offset 300, viewport 100,
     * content 400 and thumb 25 give 300 * 75 / 300 = 75, so the thumb ends at the track's end.
     * Callers only use it when content exceeds the viewport, so the divisor is positive.
     */
    private static int interpolate(int value, int low, int high, int current) {
        return value * (low - current) / (high - low);
    }
    public int backgroundColor = 0xFF000000;
    public int highlightColor = -1184275;
    public int borderColor = -3618616;
    public int shadowColor = -3618616;
    /**
     * Zero turns off scrollbar drawing, scrollbar dragging and the space reserved for bars in
     * clampItemWidths.
     */
    public int scrollbarWidth = 14;
    public final Canvas2 canvas;
    // Scroll position in fixed point with 8 fractional bits.
    public int scrollX;
    public int scrollY;
    private int maxWidth = Integer.MAX_VALUE;
    private int spacing;
    private int itemMargin;
    /**
     * True while this class moves children itself, so onChildAdded ignores the resulting
     * notifications.
     */
    private boolean layingOut;
    private int maxHeight = Integer.MAX_VALUE;
    /**
     * Set when a press lands in the right-hand bar strip; applyDragOffset then changes the
     * viewport's y.
     */
    private boolean horizontalDrag;
    /**
     * Set when a press lands in the bottom bar strip; applyDragOffset then changes the viewport's
     * x.
     */
    private boolean verticalDrag;
    /**
     * Set by handleDragStart; while it is true, drag events pan the content instead of hitting a
     * bar.
     */
    private boolean dragPending;
    // focusable is the field of Item.
    // Key a pick list is tagged with (see ItemFactory).
    public String nodeKey;
    // Scratch rects reused across event handlers.
    private final Rect tempRect;
    private final Rect retreatRect;
    private final Rect auxRect;
    private final Rect clipRect;
    private final Rect probeRect;
    private final Rect mergeRect;
    private final Rect gapRect;
    private final Rect itemRect;
    private final Rect dragRect;
    private final Rect boundsRect;
    private int dragStartX;
    private int dragStartY;

    /**
     * Snapshot taken before a selection change for restoreScrollAnchor: how far content extends
     * below the viewport, how far the viewport is below the content top, and the viewport top.
     */
    private int[] getLayoutMetrics() {
        int bottomDiff = canvas.content.getBottom() - canvas.viewport.getBottom();
        int yDiff = canvas.viewport.getY() - canvas.content.getY();
        int top = canvas.viewport.getY();
        return new int[]{bottomDiff, yDiff, top};
    }

    public final int getPreferredHeight() {
        return 750;
    }

    public final int getMaxWidth() {
        return maxWidth;
    }

    public final int getMaxHeight() {
        return maxHeight;
    }

    public String toString() {
        return super.toString();
    }

    public final void layoutChildren(int width, int height) {
        clampItemWidths();
    }

    /**
     * Gives the item's rectangle relative to this pane, shifted by the scroll: relative y 10 with
     * scrollY of 50 << 8 gives rect.y 60.
     */
    private void fillItemBounds(Item item, Rect rect) {
        rect.x = item.getXRelativeTo(this);
        rect.y = item.getYRelativeTo(this);
        rect.width = item.width;
        rect.height = item.height;
        offsetByScroll(rect);
    }

    private void unionRectWithMargin(Rect rect, Rect other) {
        expandRect(rect, other, extraInset);
    }

    private void unionRectShrunk(Rect rect, Rect other) {
        expandRect(rect, other, -extraInset);
    }

    private int extraInset;

    /**
     * The six-argument constructor leaves spacing and itemMargin at 0; this one sets both to 1
     * afterwards.
     */
    public ScrollPane(int x, int y, int width, int height, boolean extraInset) {
        this(x, y, width, height, extraInset, false);
        spacing = 1;
        itemMargin = 1;
    }

    private void drawBackground(Canvas2 graphics, int x, int y, int width, int height) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(x, y, width, height);
    }

    public final boolean canPlace(Item item) {
        Rect rect = tempRect;
        fillItemBounds(item, rect);
        return tryScrollTo(rect);
    }

    public final void applyItemBounds(Item item) {
        Rect rect = itemRect;
        fillItemBounds(item, rect);
        canvas.scrollTo(rect);
    }

    /**
     * Jumps the animated position straight to the viewport, so no glide follows.
     */
    public final void syncScrollFromCanvas() {
        int canvasX = canvas.viewport.getX();
        int canvasY = canvas.viewport.getY();
        scrollX = canvasX << 8;
        scrollY = canvasY << 8;
    }

    public final int getScrollableWidth() {
        return Math.max(0, canvas.viewport.getWidth() - scrollbarWidth) - spacing * 2;
    }

    public final int getOffsetY() {
        // An arithmetic shift drops the 8 fractional bits, e.g. scrollY 12928 (50.5 pixels) gives
        // -50.
        return -(scrollY >> 8);
    }

    public final int getOffsetX() {
        return -(scrollX >> 8);
    }

    public final boolean tryScrollTo(Rect rect) {
        return canvas.isVisible(rect);
    }

    private void removeAt(int index) {
        moveSelection(index);
    }

    public final void selectFirstFocusable() {
        for (int index = 0; index < getChildCount(); ++index) {
            Item item = getChild(index);
            if (item.isPassThrough()) {
                selectItem(item);
                break;
            }
        }
    }

    /**
     * The metrics must be captured before selectChildAt changes the selection, or the anchor would
     * be measured from the new position.
     */
    public final boolean handleClick(int x, int y) {
        Item selected = getDeepestSelected();
        int[] layoutMetrics = getLayoutMetrics();

        boolean handled = selectChildAt(x, y, true);
        if (selected != getDeepestSelected()) {
            restoreScrollAnchor(selected, layoutMetrics);
        }
        return handled;
    }

    /**
     * Measures each child with the width left after its x offset and unbounded height, then
     * returns the lowest bottom.
     */
    private int relayoutFrom(int width) {
        int maxHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            Item item = getChild(i);
            item.measure(Math.max(0, width - item.offsetX), Integer.MAX_VALUE);
            maxHeight = Math.max(maxHeight, item.getBottom());
        }
        return maxHeight;
    }

    public final void removeItem(Item item, boolean reposition) {
        // The item's x offset is read before super.addChild so it can be put back when reposition
        // is true.
        int type = item.offsetX;
        super.addChild(item);
        if (reposition) {
            item.setX(type);
        }
    }

    /**
     * The item is scrolled into view before it is asked to take focus; if it refuses, the child at
     * the viewport centre is selected and false is returned.
     */
    public final boolean selectItem(Item item) {
        applyItemBounds(item);
        if (!item.takeFocus()) {
            snapToSelection();
            return false;
        }
        return true;
    }

    private void scrollToSelection() {
        Item selected = getDeepestSelected();
        // Nothing to scroll to when there is no selection or when the pane itself is the deepest
        // selected item.
        if (selected == null || selected == this) {
            return;
        }

        applyItemBounds(selected);
    }

    public final void ensureSelectedVisible() {
        if (getLastChild().getBottom() + itemMargin < height) {
            setHeight(getLastChild().getBottom() + itemMargin);
        }
    }

    /**
     * Starting from the top, a first navigateFocus call only probes the target rectangle into r;
     * focus moves only if that rectangle is visible.
     */
    public final void selectAt(int index) {
        deselect();
        canvas.setScrollPosition(0, 0);
        syncScrollFromCanvas();

        Rect r = new Rect();
        if (navigateFocus(index, r, false)) {
            if (tryScrollTo(r))
                navigateFocus(index, null, true);
        }
    }

    public final boolean hitTestRect(int x, int y, int width, int height) {
        Rect viewport = canvas.viewport;
        // Converts to content coordinates by adding the viewport origin before the visibility
        // check.
        int absoluteX = x + viewport.getX();
        int absoluteY = y + viewport.getY();
        if (canvas.intersects(absoluteX, absoluteY, width, height))
            return super.hitTestRect(x, y, width, height);
        else
            return false;
    }

    public final int handleDragStart(InputEvent event) {
        // A press or second press on a focusable pane records the viewport origin that later drag
        // events pan from; -2 marks the event as consumed.
        if ((event.isPress() || event.isSecondPress()) && focusable) {
            Rect viewport = canvas.viewport;
            dragStartX = viewport.getX();
            dragStartY = viewport.getY();
            dragPending = true;
            return -2;
        }
        return -1;
    }

    public final int revealIndex(int index) {
        // Returns -1 when the canvas is already at the edge in that direction, leaving the event
        // to others.
        if (!canvas.isAtEdge(index)) {
            int savedStep = canvas.scrollStep;
            // Scrolls with a step of 20 for this call only; finally restores the previous step
            // even if scroll throws.
            canvas.scrollStep = 20;
            try {
                canvas.scroll(index);
            } finally {
                canvas.scrollStep = savedStep;
            }
            Rect r = retreatRect;
            accumulateOffset(r);
            offsetByScroll(r);
            expandRect(r, auxRect, -extraInset);

            // If the selection's rect, shrunk by the inset, is not visible after scrolling, a
            // child at the viewport centre is selected instead.
            if (!tryScrollTo(auxRect))
                snapToSelection();
            return -2;
        } else {
            return -1;
        }
    }

    private void offsetByScroll(Rect rect) {
        rect.x -= getOffsetX();
        rect.y -= getOffsetY();
    }

    public final void snapToSelection() {
        Rect rect = boundsRect;
        rect.copyFrom(canvas.viewport);
        rect.x += getOffsetX();
        rect.y += getOffsetY();

        // Picks the child under the viewport centre without requiring the point to lie inside it,
        // and clears the selection if none is found.
        if (!selectChildAt(rect.x + rect.width / 2, rect.y + rect.height / 2, false))
            deselect();
    }

    /**
     * Grows first by margin on each side into second. A negative margin larger than half the size
     * collapses to the centre instead of inverting: x 0, width 20 and margin -40 give left 40,
     * right -20, centre 10, so the result is x 10 with width 0.
     */
    private static void expandRect(Rect first, Rect second, int margin) {
        int centerX = first.getX() + first.getWidth() / 2;
        int centerY = first.getY() + first.getHeight() / 2;
        int left = first.getX() - margin;
        int top = first.getY() - margin;
        int right = first.getRight() + margin;
        int bottom = first.getBottom() + margin;
        int minX = Math.min(left, centerX);
        int maxX = Math.max(right, centerX);
        int minY = Math.min(top, centerY);
        int maxY = Math.max(bottom, centerY);
        second.setBounds(minX, minY, maxX - minX, maxY - minY);
    }

    private void drawScrollbar(Canvas2 graphics, int x, int y, int width, int height, boolean horizontal) {
        int dx;
        int dy;
        int dw;
        int dh;
        // The thumb fill is inset one pixel inside its outline and is never less than one pixel
        // across.
        if (!horizontal) {
            dx = x + 1;
            dw = Math.max(1, width - 2);
            if (height > 2) {
                dy = y + 1;
                dh = height - 2;
            } else {
                dy = y;
                dh = 1;
            }
            LayoutBox.fillGradientColumns(graphics, highlightColor, borderColor, dx, dy, dw, dh);
        } else {
            dh = Math.max(1, height - 2);
            dy = y + 1;
            if (width <= 2) {
                dx = x;
                dw = 1;
            } else {
                dw = width - 2;
                dx = x + 1;
            }
            LayoutBox.fillGradientRows(graphics, highlightColor, borderColor, dx, dy, dw, dh);
        }

        graphics.setColor(shadowColor);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public ScrollPane(int x, int y, int width, int height, boolean inset, boolean flag) {
        super(x, y, width, height);
        this.horizontalDrag = false;
        this.verticalDrag = false;
        this.dragPending = false;
        this.focusable = true;

        tempRect = new Rect();
        retreatRect = new Rect();
        auxRect = new Rect();
        clipRect = new Rect();
        probeRect = new Rect();
        mergeRect = new Rect();
        gapRect = new Rect();
        itemRect = new Rect();
        dragRect = new Rect();
        boundsRect = new Rect();
        // Scratch rectangles are allocated once here so that event handling and drawing create
        // none.
        this.canvas = new Canvas2(1, 2, 3, 4);
        this.canvas.setViewportSize(width, height);
        // The inset is 40 pixels when requested, used to grow or shrink the selection's rectangle
        // in focus navigation.
        this.extraInset = inset ? 40 : 0;
    }

    public final void measure(int width, int height) {
        if (0 != 0 && relayoutFrom(width) > height && scrollbarWidth != 0) {
            relayoutFrom(width - scrollbarWidth);
        }

        // The pane takes the offered size capped by maxWidth and maxHeight, then recomputes the
        // content bounds and fits the viewport.
        setSize(Math.min(width, maxWidth), Math.min(height, maxHeight));
        recomputeBounds();
        clampItemWidths();
    }

    public final void onChildAdded(Item item) {
        if (layingOut) {
            return;
        }

        // Restacks from this child when its next sibling no longer sits itemMargin below it, e.g.
        // bottom 40 and margin 1 expect the next y to be 41.
        int index = indexOfChild(item);
        if (index < getChildCount() - 1) {
            Item next = getChild(index + 1);
            int expectedNext = item.getBottom() + itemMargin;
            if (expectedNext - next.offsetY != 0) {
                shiftItemsFrom(index);
            }
        }
        scrollToSelection();
        recomputeBounds();
    }

    public final void notifyChildren(int delta) {
        Rect viewport = canvas.viewport;
        int curX = viewport.getX();
        int curY = viewport.getY();
        int targetX = curX << 8;
        int targetY = curY << 8;

        // Each tick moves the fixed-point position toward the viewport origin by delta, repainting
        // only while they differ.
        if (scrollX != targetX || scrollY != targetY) {
            scrollX = LayoutBox.approach(scrollX, targetX, delta);
            scrollY = LayoutBox.approach(scrollY, targetY, delta);

            repaint();
        }
        super.notifyChildren(delta);
    }

    /**
     * Places the child at index at x = spacing and each later child itemMargin below the one
     * before; layingOut keeps onChildAdded quiet during this.
     */
    private void shiftItemsFrom(int index) {
        int ext = 0;
        layingOut = true;
        Item previous = getChild(index);
        previous.setX(spacing);

        for (int count = getChildCount(); ext + index + 1 < count; ++ext) {
            Item current = getChild(index + ext + 1);
            current.setBounds(spacing, previous.getBottom() + itemMargin, current.width, current.height);
            previous = current;
        }

        layingOut = false;
    }

    public final boolean removeChildAt(int index) {
        Item item = getChild(index);
        if (index >= 0) {
            layingOut = true;
            int count = getChildCount();

            // Children from the removed one on move up by its height plus the margin, e.g. height
            // 30 and margin 1 move each up 31 pixels.
            for (int i = index; i < count; ++i) {
                Item child = getChild(i);
                child.setY(child.offsetY - (item.height + itemMargin));
            }
            layingOut = false;

            // The selection is read before removal so it can be compared with the removed child.
            Item selected = getDeepestSelected();
            boolean removed = super.removeChildAt(index);
            if (removed) {
                recomputeBounds();
            }

            // If the removed child was selected (or held the selection), the child now at the same
            // index (or the last one) is selected.
            if (selected == item || selected != null && selected != this && getSelectedChild() == null) {
                if (hasChildren()) {
                    selectItem(getChild(Math.min(index, getChildCount() - 1)));
                }
            } else if (selected != null && selected != this) {
                applyItemBounds(selected);
                return true;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to the child count, and returns
     * false only when the item is already a child.
     */
    public final boolean insertChild(Item item, int index) {
        if (index < 0 || index > getChildCount()) {
            throw new IndexOutOfBoundsException();
        }

        if (containsChild(item)) {
            return false;
        }

        if (index > 0) {
            // The new item goes itemMargin below the previous child, or at 0 at the head; the
            // child it displaces is pushed below it and the rest are restacked.
            int prevY = getChild(index - 1).getBottom() + itemMargin;
            item.setY(prevY);
        } else {
            item.setY(0);
        }

        item.setX(spacing);
        if (index < getChildCount()) {
            Item shifted = getChild(index);
            shifted.setY(item.getBottom() + itemMargin);
            shiftItemsFrom(index);
        }
        scrollToSelection();

        boolean result = super.insertChild(item, index);
        if (result) {
            recomputeBounds();
        }

        // A focused pane with nothing selected selects the new item if it is visible.
        if (hasFocus() && getDeepestSelected() == null && canPlace(item)) {
            selectItem(item);
        }

        return true;
    }

    public final int findChildForEvent(KeyStroke event) {
        Item selected = getDeepestSelected();
        int[] layoutMetrics = getLayoutMetrics();
        boolean scroll = false;
        // Children get the key first; the pane handles it only when they return -1.
        int result = super.findChildForEvent(event);
        dispatch:
        if (result == -1) {
            int code = scroll ? event.secondFrom : event.secondTo;
            // Codes 1 to 4 are directions. Keys 10 and 9 become directions 4 and 3 unless the
            // canvas is at that edge, in which case they become 2 and 1. Keys 15, 17, 16 and 18
            // become directions that only scroll. Any other key stays unhandled.
            switch (code) {
                case 10:
                    if (!canvas.isAtEdge(4)) {
                        code = 4;
                    } else {
                        code = 2;
                    }
                    break;
                case 9:
                    if (!canvas.isAtEdge(3)) {
                        code = 3;
                    } else {
                        code = 1;
                    }
                    break;
                case 15:
                    code = 1;
                    scroll = true;
                    break;
                case 17:
                    code = 3;
                    scroll = true;
                    break;
                case 16:
                    code = 2;
                    scroll = true;
                    break;
                case 18:
                    code = 4;
                    scroll = true;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    break;
                default:
                    result = -1;
                    break dispatch;
            }

            if (!scroll) {
                // The selection's rectangle in content coordinates; if it is off screen, the child
                // at the viewport centre is selected first and the rectangle is taken again.
                Rect r = probeRect;
                Rect merge = mergeRect;
                Rect gap = gapRect;
                accumulateOffset(r);
                offsetByScroll(r);
                if (!canvas.isVisible(r)) {
                    snapToSelection();
                    accumulateOffset(r);
                    offsetByScroll(r);
                }

                // gap is the selection shrunk by the inset and merge is the same rectangle grown
                // by it.
                unionRectShrunk(r, gap);
                if (!canvas.isReachable(gap, code)) {
                    // When a focus target exists in that direction, the canvas scrolls toward or
                    // onto the target and removeAt then moves focus in direction code.
                    if (findFocusTarget(code, r)) {
                        unionRectShrunk(r, gap);
                        unionRectWithMargin(r, merge);
                        if (!canvas.isVisible(gap)) {
                            if (canvas.isReachable(gap, code)) {
                                canvas.scrollToward(code, merge);
                                if (!canvas.isReachable(gap, code))
                                    removeAt(code);
                            } else {
                                canvas.scrollTo(merge);
                                removeAt(code);
                            }
                        } else {
                            canvas.scrollToward(code, merge);
                            removeAt(code);
                        }
                        result = -2;
                    } else if (!canvas.isAtEdge(code)) {
                        canvas.scroll(code);
                        result = -2;
                    } else {
                        result = -1;
                    }
                } else {
                    unionRectWithMargin(r, merge);
                    canvas.scrollToward(code, merge);
                    result = -2;
                }
            } else {
                // Scroll-only keys scroll the canvas without a focus search.
                result = revealIndex(code);
            }
        }

        if (selected != getDeepestSelected()) {
            restoreScrollAnchor(selected, layoutMetrics);
        }
        return result;
    }

    public final int handleTouchEvent(InputEvent input, int x, int y) {
        Point point = new Point(x, y);
        if (input.isPress() || input.isSecondPress()) {
            horizontalDrag = false;
            verticalDrag = false;
            dragPending = false;

            if (hasChildren()) {
                if (scrollbarWidth != 0) {
                    // A press in the right-hand strip starts a bar drag when vertical scrolling is
                    // possible, and one in the bottom strip when horizontal scrolling is possible;
                    // the viewport jumps to the pointer at once.
                    if (x > width - scrollbarWidth && canvas.canScrollVertically())
                        horizontalDrag = true;
                    else if (y > height - scrollbarWidth && canvas.canScrollHorizontally())
                        verticalDrag = true;
                    if (verticalDrag || horizontalDrag) {
                        applyDragOffset(point);
                        return -2;
                    }
                }
                // Presses elsewhere select the child under the point and still return -1.
                handleClick(x, y);
                return -1;
            }
        } else if (input.isDrag()) {
            if (hasChildren()) {
                if (scrollbarWidth != 0 && (verticalDrag || horizontalDrag)) {
                    applyDragOffset(point);
                    return -2;
                }

                if (dragPending) {
                    // When InputEvent.isDisabled() is true, drags are treated as clicks; otherwise
                    // the viewport moves to the recorded start origin plus the event's source
                    // point.
                    if (InputEvent.isDisabled()) {
                        handleClick(x, y);
                    } else {
                        Point source = input.source;
                        Rect viewport = canvas.viewport;
                        Rect drag = dragRect;
                        drag.x = dragStartX + source.x;
                        drag.y = dragStartY + source.y;
                        drag.width = viewport.getWidth();
                        drag.height = viewport.getHeight();
                        canvas.scrollTo(drag);
                    }
                }
            }
        } else if (input.isDragRelease()) {
            // Releasing ends any drag so the next drag event does nothing until a new press.
            horizontalDrag = false;
            verticalDrag = false;
            dragPending = false;
            return -1;
        } else if (input.isFlickDown()) {
            // A flick down scrolls in direction 1 and a flick up in direction 2, as the keys do.
            return revealIndex(1);
        } else if (input.isFlickUp()) {
            return revealIndex(2);
        }
        return -1;
    }

    public final void draw(Canvas2 graphics, int x, int y) {
        Rect viewport = canvas.viewport;
        Rect content = canvas.content;
        int offsetX = viewport.getX();
        int offsetY = viewport.getY();
        int width = viewport.getWidth();
        int height = viewport.getHeight();
        int contentWidth = content.getWidth();
        int contentHeight = content.getHeight();

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Children are clipped to the viewport size, and the earlier clip is restored before the
        // bars are drawn.
        graphics.clipRect(x, y, width, height);
        super.draw(graphics, x, y);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);

        if (scrollbarWidth != 0) {
            if (contentHeight > height) {
                int scrollbarX = x + this.width - scrollbarWidth;
                drawBackground(graphics, scrollbarX, y, scrollbarWidth, this.height);
                int thumbY = y;
                // Thumb length is viewport squared over content, e.g. 100 * 100 / 400 = 25.
                int thumbHeight = height * height / contentHeight;
                int thumbOffset = interpolate(offsetY, height, contentHeight, thumbHeight);
                drawScrollbar(graphics, scrollbarX, thumbY + thumbOffset, scrollbarWidth, thumbHeight, false);
            }

            if (contentWidth > width) {
                int scrollbarY = y + this.height - scrollbarWidth;
                drawBackground(graphics, x, scrollbarY, this.width, scrollbarWidth);
                int thumbWidth = width * width / contentWidth;
                int thumbOffset = interpolate(offsetX, width, contentWidth, thumbWidth);
                drawScrollbar(graphics, x + thumbOffset, scrollbarY, thumbWidth, scrollbarWidth, true);
            }
        }
    }

    private void applyDragOffset(Point point) {
        Rect r = clipRect;
        Rect viewport = canvas.viewport;
        Rect content = canvas.content;
        int width = viewport.getWidth();
        int height = viewport.getHeight();
        int contentWidth = content.getWidth();
        int contentHeight = content.getHeight();
        r.x = viewport.getX();
        r.y = viewport.getY();
        r.width = width;
        r.height = height;
        // Maps the pointer's share of the track onto the scroll range in 8-bit fixed point: y 50
        // of height 100 with content 400 gives (12800 / 100) * 300 >> 8 = 150.
        if (horizontalDrag)
            r.y = (point.y << 8) / height * (contentHeight - height) >> 8;
        if (verticalDrag)
            r.x = (point.x << 8) / width * (contentWidth - width) >> 8;
        canvas.scrollTo(r);
    }

    private void restoreScrollAnchor(Item previous, int[] layoutMetrics) {
        Canvas2 canvas = this.canvas;
        int bottomDiff = layoutMetrics[0];
        int yDiff = layoutMetrics[1];
        int top = layoutMetrics[2];

        Item selected = getDeepestSelected();
        if (previous == null || selected == null) {
            return;
        }

        // If the new selection lies above the old one, the old gap between viewport bottom and
        // content bottom is kept; otherwise the old gap from the content top is kept.
        boolean reversed = selected.getYRelativeTo(this) < previous.getYRelativeTo(this);
        int viewportX = canvas.viewport.getX();
        int viewportWidth = canvas.viewport.getWidth();
        int viewportHeight = canvas.viewport.getHeight();

        int target;
        if (reversed) {
            target = canvas.content.getBottom() - bottomDiff - viewportHeight;
        } else {
            target = canvas.content.getY() + yDiff;
        }

        // Clamps the target to the content; if the content is shorter than the viewport, the max
        // wins and the top is used.
        int min = Math.min(target, canvas.content.getBottom() - viewportHeight);
        int clamped = Math.max(min, canvas.content.getY());

        canvas.setViewportBounds(viewportX, clamped, viewportWidth, viewportHeight);
        // Moves the animated position by the same amount as the viewport, so notifyChildren has no
        // extra distance to glide.
        scrollY += (clamped - top) << 8;
        applyItemBounds(selected);
    }

    private void recomputeBounds() {
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;

        // The box starts at the origin, so content bounds always include 0,0 even if all children
        // sit below or to the right of it.
        for (int index = 0; index < getChildCount(); ++index) {
            Item item = getChild(index);
            minX = Math.min(minX, item.offsetX);
            minY = Math.min(minY, item.offsetY);
            maxX = Math.max(maxX, item.getRight());
            maxY = Math.max(maxY, item.getBottom());
        }

        int width = maxX - minX;
        Rect content = canvas.content;
        int height = maxY - minY;
        // Returns early when the bounds are unchanged, so clampItemWidths runs only on a real
        // change.
        if (content.getX() == minX && content.getY() == minY && content.getWidth() == width && content.getHeight() == height) {
            return;
        }

        canvas.setContentBounds(minX, minY, width, height);
        clampItemWidths();
    }

    private void clampItemWidths() {
        Rect content = canvas.content;
        int contentWidth = content.getWidth();
        int contentHeight = content.getHeight();
        boolean overflowX = contentWidth > width;
        boolean overflowY = contentHeight > height;
        // Overflow on one axis reserves the bar's width on the other: taller content narrows the
        // viewport, wider content shortens it.
        int maxViewWidth = overflowY && scrollbarWidth != 0 ? Math.max(0, width - scrollbarWidth) : width;
        int maxViewHeight = overflowX && scrollbarWidth != 0 ? Math.max(0, height - scrollbarWidth) : height;

        // Nothing further happens when setViewportSize returns false.
        if (!canvas.setViewportSize(maxViewWidth, maxViewHeight)) return;

        int viewportWidth = canvas.viewport.getWidth();
        for (int i = 0; i < getChildCount(); ++i) {
            Item child = getChild(i);
            if (0 == 0) {
                // Only children marked shrinkToFit are narrowed, and only when they are wider than
                // the scrollable width.
                if (child.shrinkToFit && child.width > getScrollableWidth()) {
                    child.setWidth(getScrollableWidth());
                }
            } else {
                int rel = viewportWidth - child.offsetX;
                child.setWidth(rel);
            }
        }
    }

    // Names the screens use for adding, finding and focusing rows.

    public final void addItem(Item item) {
        addChild(item);
    }

    public final void add(Item item) {
        addChild(item);
    }

    public final void addFocusableItem(TruncatedLabel item) {
        item.focusable = true;
        addChild(item);
    }

    /**
     * Replaces every child with the single document.
     */
    public final void setContent(HtmlDocument document) {
        removeAll();
        addChild(document);
    }

    public final int childCount() {
        return getChildCount();
    }

    public final int getItemCount() {
        return getChildCount();
    }

    public final boolean contains(Item item) {
        return containsChild(item);
    }

    /**
     * Returns null for an index out of range instead of throwing.
     */
    public final Item itemAt(int index) {
        return index >= 0 && index < getChildCount() ? getChild(index) : null;
    }

    public final Item getItemAt(int index) {
        return itemAt(index);
    }

    /**
     * Any non-Item argument gives -1.
     */
    public final int indexOf(Object item) {
        return item instanceof Item ? indexOfChild((Item) item) : -1;
    }

    public final int toChildIndex(int index) {
        return index >= 0 && index < getChildCount() ? index : -1;
    }

    public final Item getSelectedItem() {
        return getSelectedChild();
    }

    public final Item getFocused() {
        return getSelectedChild();
    }

    public final Item getFocusedItem() {
        return getSelectedChild();
    }

    public final Item getFocusedElement() {
        return getSelectedChild();
    }

    public final Object getSelected() {
        return getSelectedChild();
    }

    public final int getSelectedIndex() {
        return indexOfChild(getSelectedChild());
    }

    /** The first child whose bottom is inside the viewport, so a rebuilt view can show it again. */
    public final Item getAnchorItem() {
        int top = -getOffsetY();
        // With a scroll of 100 and child bottoms 60 and 120, the second child is returned; null
        // means no child reaches into the viewport.
        for (int i = 0; i < getChildCount(); ++i) {
            Item item = getChild(i);
            if (item.getBottom() > top) {
                return item;
            }
        }
        return null;
    }

    public final void focus(Item item) {
        if (item != null) {
            selectItem(item);
        }
    }

    public final void focusItem(Object item) {
        if (item instanceof Item) {
            focus((Item) item);
        }
    }

    public final void setSelectedItem(Item item) {
        focus(item);
    }

    public final void focusFirst() {
        // Selects whatever CharFormatter.firstFocusable returns, if anything.
        Item item = CharFormatter.firstFocusable(this, 0);
        if (item != null) {
            selectItem(item);
        }
    }

    /** Scrolls so that item is in view, without moving the focus. */
    public final void scrollTo(Item item) {
        if (item != null) {
            applyItemBounds(item);
        }
    }

    public final void scrollToTop() {
        canvas.setScrollPosition(0, 0);
        syncScrollFromCanvas();
    }

    public final void doLayout() {
        // Re-measures with the pane's current size, which also refreshes content bounds and
        // viewport size.
        measure(width, height);
    }

    public final void layoutItems() {
        doLayout();
    }

    public final void drawBackground(Canvas2 graphics, int x, int y) {
        drawBackground(graphics, x, y, width, height);
    }

    private boolean findFocusTarget(int direction, Rect target) {
        // Only probes: fills target with the rectangle of the child that focus would move to,
        // without moving it.
        return navigateFocus(direction, target, false);
    }

    private void moveSelection(int direction) {
        navigateFocus(direction, null, true);
    }

    private boolean selectChildAt(int x, int y, boolean requireInside) {
        // Delegates to handleMove, which also changes the selection.
        return handleMove(x, y, requireInside);
    }
}

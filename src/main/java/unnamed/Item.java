package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A rectangular element positioned by offsets relative to its parent; bounds changes funnel
 * through onBoundsChanged so old and new areas both get invalidated.
 */
public class Item implements Persistable
{
    private Rect dirtyRect;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public boolean visible;
    public boolean focused;
    // Set on items that can take the focus (links, buttons); see isEnabled.
    public boolean focusable;
    // Lets a pane narrow the item to its own width when laying it out.
    public boolean shrinkToFit;
    public NodeContainer parent;
    public ProtoMessage savedState;


    public void onLocationChanged(int startX, int startY)
    {
    }

    public void onSizeChanged(int prevX,int prevWidth)
    {
        onLayout(prevX, prevWidth);
    }

    public void paintAt(Canvas2 g, int xAbs, int yAbs)
    {
        paint(g, xAbs, yAbs);
    }

    public void onKeyEvent(int keyCode)
    {
    }


    public final boolean isActive()
    {
        // Active when it is the selected child and some part of its area is visible, or when it
        // reports focus regardless of selection.
        return (isCurrent() && isRectVisible(0, 0, width, height)) || isFocused();
    }

    public boolean isCurrent() {
        // A root item with no parent always counts as current.
        return parent == null || this == parent.getSelectedChild();
    }

    public boolean isFocused() {
        // Focused when every level up to the root has this branch selected.
        return parent == null || (this == parent.getSelectedChild() && parent.isFocused());
    }

    public boolean isDirty()
    {
        return false;
    }

    
    /**
     * Fills bounds and repaints only when the item is not current yet enabled; with the base
     * isEnabled returning false this always returns false.
     */
    public boolean fillBoundsIfCurrent(int baseOffset, Rect bounds, boolean autoRepaint)
    {
        if (!isCurrent() && isEnabled()) {
            if (bounds != null) {
                bounds.x = 0;
                bounds.y = 0;
                bounds.width = width;
                bounds.height = height;
            }

            if (autoRepaint) {
                repaintIfActive();
            }

            return true;
        }

        return false;
    }

    
    // Stores how far (x, y) lies outside the item's area in combined[0] and combined[1].
    public boolean computeClampedDelta(int x, int y, int[] combined, boolean repaintAfter, boolean requireInside)
    {
        if (isEnabled()) {
            // Measures each axis against the range 0..size inclusive: for width 100, x = 130 gives
            // 30, x = -20 gives 20, x = 50 gives 0.
            int relativeX = width;
            int relativeY = height;
            if (x >= 0) {
                if (x <= relativeX) {
                    x = 0;
                } else {
                    x -= relativeX;
                }
            } else {
                x = -x;
            }

            if (y >= 0) {
                if (y <= relativeY) {
                    y = 0;
                } else {
                    y -= relativeY;
                }
            } else {
                y = -y;
            }

            combined[0] = x;
            combined[1] = y;
            // With requireInside false the delta is reported and the call succeeds even when the
            // point lies outside.
            if (((x == 0) && (y == 0)) || !requireInside) {
                if (repaintAfter) {
                    repaintParent();
                }

                return true;
            }
        }

        return false;
    }

    
    /**
     * Flags 1, 2 and 4 choose the horizontal placement, 8, 16 and 32 the vertical one.
     */
    public final void align(int x, int y, int availableWidth, int availableHeight)
    {
        if (!hasFlag(1)) {
            if (!hasFlag(2)) {
                if (hasFlag(4)) {
                    // Centring: with an available 200 and a width of 80, 60 is added.
                    x += (availableWidth - this.width) / 2;
                }
            } else {
                x += availableWidth - this.width;
            }
        }

        if (!hasFlag(8)) {
            if (!hasFlag(16)) {
                if (hasFlag(32)) {
                    y += (availableHeight - this.height) / 2;
                }
            } else {
                y += availableHeight - this.height;
            }
        }

        setLocation(x, y);
    }


    // The mask is zero, so no flag is ever reported as set.
    public final boolean hasFlag(int flag)
    {
        // Since the mask is zero, every flag tests false, so align never shifts and setLocation
        // receives the arguments unchanged.
        if (0 == (0 & flag)) {
            return false;
        }

        return true;
    }



    /**
     * Converts the area to the parent's coordinates at each level; at the root it is accumulated
     * into dirtyRect until takeDirtyRect collects it.
     */
    public final void invalidate(int xAbs, int yAbs, int w, int h)
    {
        if (parent == null) {
            if (dirtyRect == null) {
                dirtyRect = new Rect(xAbs, yAbs, w, h);
            } else {
                dirtyRect.union(xAbs, yAbs, w, h);
            }

            return;
        }

        xAbs += offsetX;
        yAbs += offsetY;

        xAbs += parent.getOffsetX();
        yAbs += parent.getOffsetY();

        // The arguments after xAbs and yAbs are passed up unchanged, so only the position is
        // translated.
        parent.invalidate(xAbs, yAbs, w, h);
    }


    public boolean isRectVisible(int x, int y, int w, int h)
    {
        if (parent != null) {
            x += offsetX;
            y += offsetY;

            x += parent.getOffsetX();
            y += parent.getOffsetY();

            // Only the root answers; it always reports visible.
            return parent.hitTestRect(x, y, w, h);
        }

        return true;
    }



    public void onBoundsChanged(int prevOffX, int prevOffY, int prevWidth, int prevHeight)
    {
        // The old area is given relative to the new offset so that, after translation, it covers
        // where the item used to be.
        invalidate(prevOffX - offsetX, prevOffY - offsetY, prevWidth, prevHeight);
        invalidate(0, 0, width, height);

        // Passes the previous x offset and previous width, not the current size.
        onSizeChanged(prevOffX, prevWidth);

        if (parent != null) {
            parent.onChildAdded(this);
        }
    }


    public final void setLocation(int x, int y) {
        if ((offsetX != x) || (offsetY != y)) {
            int prevOffX = offsetX;
            int prevOffY = offsetY;
            offsetX = x;
            offsetY = y;

            onBoundsChanged(prevOffX, prevOffY, width, height);
        }
    }



    public final void setSize(int newWidth, int newHeight)
    {
        if ((width != newWidth) || (height != newHeight)) {
            int prevWidth = width;
            int prevHeight = height;
            width = newWidth;
            height = newHeight;

            onBoundsChanged(offsetX, offsetY, prevWidth, prevHeight);
        }
    }

    public final void setBounds(int x, int y, int newWidth, int newHeight)
    {
        if ((offsetX != x) || (offsetY != y) || (width != newWidth) || (height != newHeight)) {
            int prevOffX = offsetX;
            int prevOffY = offsetY;
            int prevWidth = width;
            int prevHeight = height;
            offsetX = x;
            offsetY = y;
            width = newWidth;
            height = newHeight;

            onBoundsChanged(prevOffX, prevOffY, prevWidth, prevHeight);
        }
    }

    
    /**
     * Arguments are x, y, width and height; no change notifications are sent during construction.
     */
    public Item(int x, int y, int w, int h)
    {
        visible = true;

        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
    }

    public Item()
    {
        visible = true;
    }

    // Leaves the item invisible.
    public Item(boolean unused)
    {
    }


    public final int getBottom()
    {
        return offsetY + height;
    }

    public final int getRight()
    {
        return offsetX + width;
    }


    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }


    public boolean isEnabled()
    {
        // Either flag marks an item that can take the focus, as does a kind that always takes it
        // (isTraversable: action rows, choice lists).
        return focusable || focused || isTraversable();
    }




    public void repaintParent()
    {
        if (parent != null) {
            // Repainting here works by asking the parent to select this item.
            parent.setSelected(this);
        }
    }


    public final void repaint()
    {
        invalidate(0, 0, width, height);
    }




    public final Item getRoot()
    {
        if (parent == null) {
            return this;
        }

        return parent.getRoot();
    }


    public Item getCurrentOrNull()
    {
        if (isCurrent()) {
            return this;
        }

        return null;
    }


    /**
     * Disabled items rank 0 and enabled ones 1000.
     */
    public int getPriority()
    {
        if (!isEnabled()) {
            return 0;
        }

        return 1000;
    }



    public boolean isReadOnly()
    {
        return true;
    }

    public int getItemIndex(InputEvent event)
    {
        return -1;
    }

    public int getKeyIndex(KeyStroke event)
    {
        return -1;
    }

    public int getItemAtPoint(InputEvent event, int x, int y)
    {
        return handlePointer(event, x, y);
    }


    public final int findItemAtEvent(InputEvent event)
    {
        return findItemAt(event, event.startX, event.startY);
    }


    public int findItemAt(InputEvent event, int x, int y)
    {
        // Converts the point into local coordinates before the hit test; the point-based lookup is
        // tried first, then the event-based one.
        if (isCurrent()) {
            x -= offsetX;
            y -= offsetY;

            if (containsPoint(x, y)) {
                int itemIndex = getItemAtPoint(event, x, y);
                if (itemIndex == -1) {
                    itemIndex = getItemIndex(event);
                    if (itemIndex == -1) {
                        return -1;
                    }
                }

                return itemIndex;
            }
        }

        return -1;
    }

    public void getBounds(Rect bounds)
    {
        bounds.x = 0;
        bounds.y = 0;
        bounds.width = width;
        bounds.height = height;
    }


    public final boolean handleKeyAction(int keyCode)
    {
        return navigateFocus(keyCode, null, true);
    }

    public final boolean getBoundsFor(int keyCode, Rect bounds)
    {
        return navigateFocus(keyCode, bounds, false);
    }


    public final boolean handleMove(int x, int y, boolean flag)
    {
        // The computed delta is discarded; only the success flag is returned.
        return findNearest(x, y, new int[]{0, 0}, true, flag);
    }


    /**
     * Walks up the parent chain until it reaches item; if item is not an ancestor of this one, the
     * walk hits a root with a null parent and throws NullPointerException.
     */
    public final int getYOffsetTo(Item item) {
        if (item != this) {
            return parent.getYOffsetTo(item) + offsetY + parent.getOffsetY();
        }

        return 0;
    }

    public final int getXOffsetTo(Item item) {
        if (item != this) {
            return parent.getXOffsetTo(item) + offsetX + parent.getOffsetX();
        }

        return 0;
    }




    /**
     * Hands over the accumulated dirty area and resets it, so each region is returned once.
     */
    public final Rect takeDirtyRect()
    {
        Rect rect = dirtyRect;
        dirtyRect = null;


        return rect;
    }


    public final void paintIfVisible(Canvas2 g, int x, int y)
    {
        x += offsetX;
        y += offsetY;

        if (visible) {
            // contentX is used as the top of the clip here; painting happens only when the item
            // overlaps the clip on both axes.
            int clipY = g.contentX();
            if ((clipY < y + height) && (y < clipY + g.getClipHeight())) {
                int clipX = g.getClipX();
                if ((clipX < x + width) && (x < clipX + g.getClipWidth())) {
                    paintAt(g, x, y);
                }
            }
        }
    }


    public final boolean repaintIfActive() {
        if (isEnabled()) {
            repaintParent();
            return true;
        }

        return false;
    }



    public final boolean containsPoint(int x, int y)
    {
        if ((x >= 0) && (y >= 0) && (x < this.width) && (y < this.height)) {
            return true;
        }

        return false;
    }


    public final void setY(int y)
    {
        if (offsetY != y) {
            int prevOffY = offsetY;
            offsetY = y;

            onBoundsChanged(offsetX, prevOffY, width, height);
        }
    }


    public final void setX(int x)
    {
        if (offsetX != x) {
            int prevOffX = offsetX;
            offsetX = x;

            onBoundsChanged(prevOffX, offsetY, width, height);
        }
    }

    public final void setHeight(int newHeight)
    {
        if (height != newHeight) {
            int prevHeight = height;
            height = newHeight;

            onBoundsChanged(offsetX, offsetY, width, prevHeight);
        }
    }

    public final void setWidth(int newWidth)
    {
        if (width != newWidth) {
            int prevWidth = width;
            width = newWidth;

            onBoundsChanged(offsetX, offsetY, prevWidth, height);
        }
    }


    public void onVisibilityChanged(boolean newState)
    {
        repaint();
    }

    /**
     * onVisibilityChanged is not called from here, so subclasses overriding it are not notified.
     */
    public final void setVisible(boolean newState)
    {
        if (visible != newState) {
            visible = newState;
            repaint();
        }
    }




    public void hide()
    {
        visible = false;
        onVisibilityChanged(false);
    }

    public boolean read(DataInput input)
    {
        savedState = ProtoReader.read(ProtoTypes.allowableListDescriptor, input);
        // The answer to the options request (43) goes to the options registry, which keeps it.
        Codec.getOptionsRegistry().setProto(savedState, false);
        return true;
    }



    public void write(DataOutput output) throws IOException
    {
        // Writes a new, empty message of the write type rather than savedState, preceded by its
        // size as an int.
        ProtoMessage buffer = new ProtoMessage(ProtoTypes.emptyDescriptor);
        output.writeInt(buffer.getSize());
        buffer.writeTo((OutputStream) output);
    }



    public int getVersion()
    {
        // Persisted version of the item state.
        return 43;
    }

    // Names the containers, panes and screens use for the operations above.

    // Drawing: paintIfVisible places the item inside its parent and calls paint with its own top
    // left corner; items draw themselves in paint or in draw (containers draw their children in
    // draw).
    public void paint(Canvas2 g, int x, int y)
    {
        draw(g, x, y);
    }

    /** Draws the item with its top left corner at (x, y); the base item draws nothing. */
    public void draw(Canvas2 g, int x, int y)
    {
    }

    /** Called after a size change with the previous x offset and width. */
    public void onLayout(int prevX, int prevWidth)
    {
    }

    public TextPainter getStyle(int line, boolean focused)
    {
        return null;
    }

    public boolean acceptsEvents()
    {
        return isEnabled();
    }

    public boolean isInteractive()
    {
        return isCurrent();
    }

    public boolean isPassThrough()
    {
        return true;
    }

    public boolean isTraversable()
    {
        return false;
    }

    /** Whether the area is visible; a scroll pane above narrows it to its viewport. */
    public boolean hitTestRect(int x, int y, int width, int height)
    {
        return isRectVisible(x, y, width, height);
    }

    public void accumulateOffset(Rect target)
    {
        getBounds(target);
    }

    public boolean findNearest(int x, int y, int[] distance, boolean repaintAfter, boolean requireInside)
    {
        return computeClampedDelta(x, y, distance, repaintAfter, requireInside);
    }

    public boolean navigateFocus(int direction, Rect bounds, boolean autoRepaint)
    {
        return fillBoundsIfCurrent(direction, bounds, autoRepaint);
    }

    public Item getDeepestSelected()
    {
        return getCurrentOrNull();
    }

    /** The focused child; a plain item holds none. */
    public Item getFocusedItem()
    {
        return null;
    }

    /** Time passed (in ms); a plain item advances its own animation in tick. */
    public void notifyChildren(int elapsed)
    {
        tick(elapsed);
    }

    /** Selection reached this item: the containers above select the branch holding it. */
    public void deselect()
    {
        repaintParent();
    }

    /** Selection left this item. */
    public void clearSelection()
    {
        repaint();
    }

    public void setHighlighted(boolean on)
    {
        onVisibilityChanged(on);
    }

    /** The item moved between containers: its area is repainted in the old and the new one. */
    public void detach()
    {
        repaint();
    }

    public void invalidate()
    {
        repaint();
    }

    public void invalidate(boolean relayout)
    {
        repaint();
    }

    public final void activate()
    {
        takeFocus();
    }

    /** Sets the width the item is laid out with. */
    public void setMinWidth(int width)
    {
        setWidth(width);
    }

    public void setMinHeight(int height)
    {
        setHeight(height);
    }

    public void requestRepaint()
    {
        repaint();
    }

    public boolean hasFocus()
    {
        return isFocused();
    }

    public final boolean takeFocus()
    {
        return repaintIfActive();
    }

    public int findAt(InputEvent event, int x, int y)
    {
        return findItemAt(event, x, y);
    }

    public int findSelfAt(InputEvent event)
    {
        return getItemIndex(event);
    }

    public int handleTouchEvent(InputEvent event, int x, int y)
    {
        return handlePointer(event, x, y);
    }

    /** Pointer hook of an item, at (x, y) inside it; -1 when not handled. */
    public int handlePointer(InputEvent event, int x, int y)
    {
        return -1;
    }

    public int handleTouch(InputEvent event, int x, int y)
    {
        return findAt(event, x, y);
    }

    public int handleKey(InputEvent event)
    {
        return handleEvent(event);
    }

    public int handleEvent(InputEvent event)
    {
        return findAt(event, event.startX, event.startY);
    }

    // Key handling: containers pass keys to their children (findChildForEvent), a plain item
    // answers through its key hooks handleKey, handleEvent and getKeyIndex in that order.
    public int findChildForEvent(KeyStroke key)
    {
        return handleKey(key);
    }

    public int handleEvent(KeyStroke key)
    {
        return getKeyIndex(key);
    }

    public int handleKey(KeyStroke key)
    {
        return handleEvent(key);
    }

    /** Lays the item out in the given space. */
    public void measure(int width, int height)
    {
        onMeasure(width, height);
    }

    /** Measure hook of an item; a plain item keeps its size. */
    public void onMeasure(int width, int height)
    {
    }

    public void arrange(int width, int height)
    {
        measure(width, height);
    }

    public int getPreferredHeight()
    {
        return getPriority();
    }

    public int getPreferredWidth()
    {
        return width;
    }

    public int getPreferredCellHeight()
    {
        return height;
    }

    public final int getXRelativeTo(ScrollPane pane)
    {
        return getXOffsetTo(pane);
    }

    public final int getYRelativeTo(ScrollPane pane)
    {
        return getYOffsetTo(pane);
    }

    /** Advances animations by the elapsed milliseconds; a plain item has none. */
    public void tick(int elapsed)
    {
    }

    /** The area still to repaint (taken from the root), null when nothing changed. */
    public Rect takeRepaintArea()
    {
        return takeDirtyRect();
    }
}

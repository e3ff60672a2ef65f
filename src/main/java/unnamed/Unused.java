package unnamed;

import java.util.Vector;

/**
 * One class for the vector engine's small parts, chosen by constructor:
 * <ul>
 * <li>a rectangle (Unused(boolean x4), empty): left, top, right, bottom;</li>
 * <li>a paint (Unused(int)): an ARGB colour, kept in top, with the transform it is used under;</li>
 * <li>a node of the widget tree (Unused(), the base of WidgetContainer and GuardedContainer);</li>
 * <li>the overlay renderer (Unused(Canvas2)) that SearchSerializer.draw draws routes, tracks,
 * ticks and markers with, onto a canvas such as a map tile's.</li>
 * </ul>
 */
public class Unused {
    /** Black: the paint a container fills with unless told otherwise. */
    public static final Unused DEFAULT_PAINT = new Unused(0xff000000);
    /** No paint: fill or stroke is skipped. */
    public static final Unused NONE = new Unused(0);

    public int left;
    public int top;
    public int right;
    public int bottom;

    public boolean accepting = true;
    public boolean visible = true;
    public boolean opaque;
    public Unused backColor;
    public Unused borderColor;
    public Unused bounds;
    public Unused childBounds;
    public Polygon clipShape;
    public Polygon owner;
    public Polygon shape;
    public int layoutMode;
    public int maxHeight;
    public int paddingX;
    public int weightX;
    public int weightY;
    public WidgetContainer parent;
    public PathRasterizer rasterizer;

    private Vector nodes;
    private Polygon transform;

    private Canvas2 target;
    private int penColor;
    private int penWidth;

    /** A widget-tree node. */
    public Unused() {
    }

    /** A paint of the colour. */
    public Unused(int color) {
        // For a paint, the ARGB colour lives in top. NONE holds 0.
        this.top = color;
    }

    /** An empty rectangle; the flags only tell this constructor apart. */
    public Unused(boolean a, boolean b, boolean c, boolean d) {
    }

    /** The overlay renderer drawing onto target. */
    public Unused(Canvas2 target) {
        this.target = target;
    }

    // ---- rectangles

    public final boolean isEmpty() {
        // Zero width or height counts as empty. A new all-zero rectangle is empty.
        return right <= left || bottom <= top;
    }

    public final boolean intersects(Unused other) {
        // Strict comparisons: rectangles that only share an edge do not intersect.
        return left < other.right && other.left < right && top < other.bottom && other.top < bottom;
    }

    /**
     * With no overlap the result is empty (right <= left or bottom <= top). Check isEmpty before
     * use.
     */
    public final Unused intersection(Unused other) {
        Unused result = new Unused(false, false, false, false);
        result.left = Math.max(left, other.left);
        result.top = Math.max(top, other.top);
        result.right = Math.min(right, other.right);
        result.bottom = Math.min(bottom, other.bottom);
        return result;
    }

    /** Grows this rectangle to cover other as well. */
    public final void include(Unused other) {
        // An empty other must not widen this rectangle with its corners.
        if (other.isEmpty()) {
            return;
        }
        // An empty rectangle is replaced, not merged, so its own corners do not count.
        if (isEmpty()) {
            left = other.left;
            top = other.top;
            right = other.right;
            bottom = other.bottom;
        } else {
            left = Math.min(left, other.left);
            top = Math.min(top, other.top);
            right = Math.max(right, other.right);
            bottom = Math.max(bottom, other.bottom);
        }
    }

    // ---- paints

    public final void setTransform(Polygon transform) {
        this.transform = transform;
    }

    // ---- widget tree

    public void addChild(Unused child) {
        if (nodes == null) {
            nodes = new Vector();
        }
        nodes.addElement(child);
    }

    /** The area the node covers: its bounds, or null when it has none. */
    public Unused getChildBounds() {
        return bounds;
    }

    /** Paints the node's children for owner. */
    public void paintChildren(Unused owner) {
        // An invisible node hides its whole subtree.
        if (nodes != null && visible) {
            for (int i = 0; i < nodes.size(); i++) {
                ((Unused) nodes.elementAt(i)).paintChildren(owner);
            }
        }
    }

    // ---- overlay renderer

    /**
     * Draws polylines of packed points (x in the high int, y in the low) in a colour, width and
     * style (1 dashed).
     */
    public final void drawPaths(long[][] paths, int color, int width, int style) {
        for (int p = 0; p < paths.length; p++) {
            long[] path = paths[p];
            if (path == null) {
                continue;
            }
            for (int i = 1; i < path.length; i++) {
                // Dashed style draws only segments ending at odd indices: 0-1, 2-3, and so on.
                if (style == 1 && (i & 1) == 0) {
                    continue;
                }
                // The casts keep the high and low 32 bits. Example: (5L << 32) | 7 gives x 5, y 7.
                thickLine(color, width, (int) (path[i - 1] >> 32), (int) path[i - 1],
                        (int) (path[i] >> 32), (int) path[i]);
            }
        }
    }

    /** Starts a polyline in a colour and width; size is its point count. */
    public final void drawStart(int color, int width, int size) {
        penColor = color;
        penWidth = width;
    }

    /** One segment of the current polyline, from b to a. */
    public final void drawLine(int[] a, int[] b, boolean newSegment) {
        thickLine(penColor, penWidth, b[0], b[1], a[0], a[1]);
    }

    /** Ends the current polyline; the next starts with its own pen. */
    public final void flush() {
        // Pen colour 0 makes drawTick use its blue default.
        penColor = 0;
    }

    /** A step mark on a route: a dot, larger for the segment kind given. */
    public final void drawTick(int x, int y, int segment, int columns) {
        // A white disc one pixel wider goes down first, so the dot keeps an outline on any
        // background.
        int radius = segment > 0 ? 3 : 2;
        target.setGraphicsColor(0xffffffff);
        target.fillArc(x - radius - 1, y - radius - 1, 2 * radius + 2, 2 * radius + 2, 0, 360);
        target.setGraphicsColor(penColor != 0 ? penColor : 0xff0000ff);
        target.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
    }

    /**
     * A marker at x, y covering width x height (at least a pin's size): the sprite image when
     * it is one, else a pin with the label number.
     */
    public final void drawLabel(int x, int y, int width, int height, Object sprite, int icon, int label) {
        if (sprite instanceof ImageWrapper) {
            ImageWrapper image = (ImageWrapper) sprite;
            // The sprite is centred on x and rests its bottom edge on y.
            target.drawImage(image, x - image.getWidth() / 2, y - image.getHeight());
            return;
        }
        // A pin is never smaller than 9 x 9 pixels.
        int w = Math.max(width, 9);
        int h = Math.max(height, 9);
        target.setGraphicsColor(0xffd03030);
        target.fillRect(x - w / 2, y - h / 2, w, h);
        target.setGraphicsColor(0xff000000);
        target.drawRect(x - w / 2, y - h / 2, w, h);
        if (label >= 0) {
            target.setGraphicsColor(0xffffffff);
            // Numbers show from 1: label 0 prints "1". A negative label prints none.
            target.drawTextAt(String.valueOf(label + 1), x - w / 2 + 2, y - h / 2);
        }
    }

    private void thickLine(int color, int width, int x1, int y1, int x2, int y2) {
        target.setGraphicsColor(color);
        // Widths 0 to 1 give half 0 and a one-pixel line. Width 4 gives half 2, a 4-pixel band.
        int half = Math.max(width, 1) / 2;
        if (half == 0) {
            target.drawLine(x1, y1, x2, y2);
            return;
        }
        // A band of width pixels: two triangles across the segment's normal.
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The band is offset along an axis, not the exact normal: steep segments are widened in x,
        // flat ones in y.
        boolean steep = Math.abs(dy) > Math.abs(dx);
        int ox = steep ? half : 0;
        int oy = steep ? 0 : half;
        target.fillTriangle(x1 - ox, y1 - oy, x2 - ox, y2 - oy, x2 + ox, y2 + oy);
        target.fillTriangle(x1 - ox, y1 - oy, x2 + ox, y2 + oy, x1 + ox, y1 + oy);
        // A disc at the end point fills the gap where consecutive segments meet.
        target.fillArc(x2 - half, y2 - half, 2 * half, 2 * half, 0, 360);
    }
}

package unnamed;

import java.util.Hashtable;

/**
 * One class for the vector engine's geometry, chosen by constructor:
 * <ul>
 * <li>a drawing path (createOval, fromRect): commands 1 move, 2 line, 3 quad, 4 cubic, 5 close,
 * one entry per point, with the y coordinates in xs and the x coordinates in ys, the way
 * PathRasterizer.drawPath reads them;</li>
 * <li>a point list (Polygon(int, boolean), Polygon(int[], int[], int, int)): xs, ys, count;</li>
 * <li>a contour list (Polygon(boolean, boolean, boolean)): the points of all contours in pointsX
 * and pointsY, and per contour its first point in xs and its point count in ys;</li>
 * <li>a point (Polygon(int, int)) with x and y, which is also a pixel sink of width x and height y;</li>
 * <li>a 16.16 affine transform (Polygon(boolean x4), the identity; Polygon(Polygon), a copy) whose
 * scale factors sit in count (x axis) and x (y axis);</li>
 * <li>the layer store that the map panels share (Polygon(boolean, boolean)): tiles loaded and
 * tiles pending, see getLoaded and getPending.</li>
 * </ul>
 */
public final class Polygon {
    /**
     * 1.0 in 16.16 fixed point.
     */
    private static final int ONE = 65536;
    // Magic number for a quarter circle drawn with one cubic: 4/3 (sqrt 2 - 1), 16.16.
    private static final int KAPPA = 36195;

    public int[] commands;
    public int[] xs;
    public int[] ys;
    public int count;
    public int[] pointsX;
    public int[] pointsY;
    public int contourCount;
    public int x;
    public int y;
    public int width;

    private boolean closed;
    private int[] contourFlags;
    // Transform: count and x scale, shearX and shearY mix, moveX and moveY translate.
    private int shearX;
    private int shearY;
    private int moveX;
    private int moveY;
    // Pixel sink: ARGB pixels, width x y.
    private int[] pixels;
    // Layer store.
    private Hashtable loaded;
    private Hashtable pending;
    private NodeContainer[] shapes;

    /** An empty point (the stroke extent). */
    public Polygon() {
        this(0, 0);
    }

    /** A point; as a pixel sink, x pixels wide and y high. */
    public Polygon(int x, int y) {
        this.x = x;
        this.y = y;
        this.width = x;
    }

    /** A point list with room for capacity points; closed starts it closed. */
    public Polygon(int capacity, boolean closed) {
        // There is room for at least one point even at capacity 0. Otherwise addPoint's count * 2
        // would grow a zero-length array to zero.
        this.xs = new int[Math.max(capacity, 1)];
        this.ys = new int[Math.max(capacity, 1)];
        this.closed = closed;
    }

    /** A point list over the given arrays, holding count points, with room for capacity. */
    public Polygon(int[] xs, int[] ys, int count, int capacity) {
        // A capacity below count is raised to count so the copy fits.
        this.xs = new int[Math.max(capacity, count)];
        this.ys = new int[Math.max(capacity, count)];
        System.arraycopy(xs, 0, this.xs, 0, count);
        System.arraycopy(ys, 0, this.ys, 0, count);
        this.count = count;
    }

    /** An empty contour list; the flags only tell this constructor apart. */
    public Polygon(boolean a, boolean b, boolean c) {
        clear();
    }

    /** The identity transform, also the empty clip shape of a widget container. */
    public Polygon(boolean a, boolean b, boolean c, boolean d) {
        // Both scale factors are 1.0 and shears and moves start at zero, which gives the identity.
        this.count = ONE;
        this.x = ONE;
    }

    /** A copy of a transform. */
    public Polygon(Polygon other) {
        this.count = other.count;
        this.x = other.x;
        this.y = other.y;
        this.shearX = other.shearX;
        this.shearY = other.shearY;
        this.moveX = other.moveX;
        this.moveY = other.moveY;
    }

    /** The layer store: tiles loaded and tiles pending, keyed by TileKey. */
    public Polygon(boolean a, boolean b) {
        this.loaded = new Hashtable();
        this.pending = new Hashtable();
    }

    public static Hashtable getLoaded(Polygon store) {
        return store.loaded;
    }

    public static Hashtable getPending(Polygon store) {
        return store.pending;
    }

    /** The shapes the route overlay draws (the steps of a route); null removes them. */
    public final void setShapes(NodeContainer[] shapes) {
        this.shapes = shapes;
    }

    public final NodeContainer[] getShapes() {
        return shapes;
    }

    // ---- drawing paths

    private void ensureCommands(int extra) {
        if (commands == null) {
            // Paths start with at least 8 entries. After that the arrays double, or grow to
            // exactly what is needed when that is more.
            commands = new int[Math.max(extra, 8)];
            xs = new int[commands.length];
            ys = new int[commands.length];
        } else if (count + extra > commands.length) {
            int size = Math.max(commands.length * 2, count + extra);
            int[] grown = new int[size];
            System.arraycopy(commands, 0, grown, 0, count);
            commands = grown;
            grown = new int[size];
            System.arraycopy(xs, 0, grown, 0, count);
            xs = grown;
            grown = new int[size];
            System.arraycopy(ys, 0, grown, 0, count);
            ys = grown;
        }
    }

    private void command(int code, int px, int py) {
        ensureCommands(1);
        commands[count] = code;
        // The swap happens only here; addPoint stores x in xs and y in ys. Path and point-list
        // arrays must not be mixed.
        xs[count] = py;
        ys[count] = px;
        count++;
    }

    /** A closed rectangle path. */
    public static Polygon fromRect(int left, int top, int w, int h) {
        Polygon path = new Polygon();
        path.command(1, left, top);
        path.command(2, left + w, top);
        path.command(2, left + w, top + h);
        path.command(2, left, top + h);
        // The close command repeats the start point.
        path.command(5, left, top);
        return path;
    }

    /** A closed ellipse path inside the box, as four cubic quarters. */
    public static Polygon createOval(int left, int top, int w, int h) {
        Polygon path = new Polygon();
        // Odd sizes lose a pixel: w 7 gives rx 3, so the ellipse spans 6 pixels from left.
        int rx = w / 2;
        int ry = h / 2;
        int cx = left + rx;
        int cy = top + ry;
        // Control offset for rx 100: 100 * 36195 >> 16 = 55.
        int kx = (int) ((long) rx * KAPPA >> 16);
        int ky = (int) ((long) ry * KAPPA >> 16);
        // Each quarter is one 4 entry holding the first control point, then two 0 entries holding
        // the second control point and the end point. The path runs from the right through (cx,
        // cy+ry), (cx-rx, cy) and (cx, cy-ry) back to the start.
        path.command(1, cx + rx, cy);
        path.command(4, cx + rx, cy + ky);
        path.command(0, cx + kx, cy + ry);
        path.command(0, cx, cy + ry);
        path.command(4, cx - kx, cy + ry);
        path.command(0, cx - rx, cy + ky);
        path.command(0, cx - rx, cy);
        path.command(4, cx - rx, cy - ky);
        path.command(0, cx - kx, cy - ry);
        path.command(0, cx, cy - ry);
        path.command(4, cx + kx, cy - ry);
        path.command(0, cx + rx, cy - ky);
        path.command(0, cx + rx, cy);
        path.command(5, cx + rx, cy);
        return path;
    }

    // ---- point lists

    public final void addPoint(int px, int py) {
        if (xs == null) {
            xs = new int[8];
            ys = new int[8];
        } else if (count == xs.length) {
            // xs and ys double together and always keep the same length.
            int[] grown = new int[count * 2];
            System.arraycopy(xs, 0, grown, 0, count);
            xs = grown;
            grown = new int[count * 2];
            System.arraycopy(ys, 0, grown, 0, count);
            ys = grown;
        }
        xs[count] = px;
        ys[count] = py;
        count++;
    }

    /** Closes the point list: its last point joins its first. */
    public final void closePath() {
        // The first point is added again only when the last differs, so closing twice adds
        // nothing. An empty list is only marked closed.
        if (count > 0 && (xs[count - 1] != xs[0] || ys[count - 1] != ys[0])) {
            addPoint(xs[0], ys[0]);
        }
        closed = true;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final void reset() {
        count = 0;
        closed = false;
    }

    // ---- contour lists

    public final void clear() {
        // In a contour list, xs and ys hold each contour's start and point count, not coordinates.
        // There is room for 4 contours and 16 points to start.
        pointsX = new int[16];
        pointsY = new int[16];
        xs = new int[4];
        ys = new int[4];
        contourFlags = new int[4];
        contourCount = 0;
        count = 0;
    }

    private void growPoints(int extra) {
        if (count + extra > pointsX.length) {
            int size = Math.max(pointsX.length * 2, count + extra);
            int[] grown = new int[size];
            System.arraycopy(pointsX, 0, grown, 0, count);
            pointsX = grown;
            grown = new int[size];
            System.arraycopy(pointsY, 0, grown, 0, count);
            pointsY = grown;
        }
    }

    /**
     * Adds a contour of pointCount points; flags bit 0 marks it closed (it already ends where it
     * starts).
     */
    public final void addFlaggedContour(int[] px, int[] py, int pointCount, int flags) {
        // The three per-contour arrays double together. clear gives them 4 slots, so the doubled
        // size is never 0.
        if (contourCount == xs.length) {
            int[] grown = new int[contourCount * 2];
            System.arraycopy(xs, 0, grown, 0, contourCount);
            xs = grown;
            grown = new int[contourCount * 2];
            System.arraycopy(ys, 0, grown, 0, contourCount);
            ys = grown;
            grown = new int[contourCount * 2];
            System.arraycopy(contourFlags, 0, grown, 0, contourCount);
            contourFlags = grown;
        }
        growPoints(pointCount);
        System.arraycopy(px, 0, pointsX, count, pointCount);
        System.arraycopy(py, 0, pointsY, count, pointCount);
        // A contour starts where the previous one ended. After contours of 3 and 5 points, the
        // next starts at 8.
        xs[contourCount] = count;
        ys[contourCount] = pointCount;
        contourFlags[contourCount] = flags;
        contourCount++;
        count += pointCount;
    }

    /**
     * Adds a contour of pointCount points; it counts as closed when its last point is its first.
     */
    public final void addContour(int[] px, int[] py, int pointCount) {
        // A single point never counts as closed.
        boolean ends = pointCount > 1 && px[0] == px[pointCount - 1] && py[0] == py[pointCount - 1];
        addFlaggedContour(px, py, pointCount, ends ? 1 : 0);
    }

    public final boolean isContourClosed(int contour) {
        return (contourFlags[contour] & 1) != 0;
    }

    /** Appends a point to the last contour. */
    public final void appendPoint(int px, int py) {
        // Inserting at the contour's own point count appends at its end. This needs at least one
        // contour.
        insertPoints(contourCount - 1, ys[contourCount - 1], new int[] {px}, new int[] {py}, 1);
    }

    /** Inserts a point into the last contour after its point at index. */
    public final void addJoinPoint(int index, int px, int py) {
        insertPoints(contourCount - 1, index + 1, new int[] {px}, new int[] {py}, 1);
    }

    /** Inserts pointCount points into the last contour after its point at index. */
    public final void addJoinPoints(int index, int[] px, int[] py, int pointCount) {
        insertPoints(contourCount - 1, index + 1, px, py, pointCount);
    }

    private void insertPoints(int contour, int at, int[] px, int[] py, int pointCount) {
        growPoints(pointCount);
        // at is clamped to the contour's length, so an index past the end appends. For a contour
        // starting at 8 with 5 points, at 2 gives position 10.
        int position = xs[contour] + Math.min(at, ys[contour]);
        // Every point from position on, later contours included, moves right by pointCount. The
        // loop below moves later contour starts by the same amount.
        System.arraycopy(pointsX, position, pointsX, position + pointCount, count - position);
        System.arraycopy(pointsY, position, pointsY, position + pointCount, count - position);
        System.arraycopy(px, 0, pointsX, position, pointCount);
        System.arraycopy(py, 0, pointsY, position, pointCount);
        ys[contour] += pointCount;
        for (int c = contour + 1; c < contourCount; c++) {
            xs[c] += pointCount;
        }
        count += pointCount;
    }

    public final void removeContour(int contour) {
        int start = xs[contour];
        int pointCount = ys[contour];
        System.arraycopy(pointsX, start + pointCount, pointsX, start, count - start - pointCount);
        System.arraycopy(pointsY, start + pointCount, pointsY, start, count - start - pointCount);
        count -= pointCount;
        for (int c = contour + 1; c < contourCount; c++) {
            // Later contours move down one slot, their starts shifted back by the removed count.
            // Removing a 3-point contour at start 0 moves the next start from 3 to 0.
            xs[c - 1] = xs[c] - pointCount;
            ys[c - 1] = ys[c];
            contourFlags[c - 1] = contourFlags[c];
        }
        contourCount--;
    }

    // ---- transforms

    /** this = this followed by other. */
    public final void multiply(Polygon other) {
        // Every product goes through mul, so all six entries stay in 16.16. For example 2.0
        // (131072) times 0.5 (32768) gives 65536, which is 1.0.
        int a = mul(other.count, count) + mul(other.shearX, shearY);
        int c = mul(other.count, shearX) + mul(other.shearX, x);
        int b = mul(other.shearY, count) + mul(other.x, shearY);
        int d = mul(other.shearY, shearX) + mul(other.x, x);
        int tx = mul(other.count, moveX) + mul(other.shearX, moveY) + other.moveX;
        int ty = mul(other.shearY, moveX) + mul(other.x, moveY) + other.moveY;
        count = a;
        shearX = c;
        shearY = b;
        x = d;
        moveX = tx;
        moveY = ty;
    }

    /** out = this applied to the point in. */
    public final void transformPoint(Polygon in, Polygon out) {
        int px = in.x;
        int py = in.y;
        // The translation is added as is, in the units of the result.
        out.x = mul(count, px) + mul(shearX, py) + moveX;
        out.y = mul(shearY, px) + mul(x, py) + moveY;
    }

    /** A length scaled by the transform (the mean of its two axis scales). */
    public final int scaleFixed(int length) {
        // Each axis scale is the sum of absolute entries, not a Euclidean length. With the
        // identity, length 10 gives 10. With scale 2 on x only, sx 131072 and sy 65536 average to
        // 98304, and length 10 gives 15.
        long sx = Math.abs((long) count) + Math.abs((long) shearY);
        long sy = Math.abs((long) x) + Math.abs((long) shearX);
        return (int) ((long) length * ((sx + sy) / 2) >> 16);
    }

    private static int mul(int a, int b) {
        // The long product keeps values from overflowing before the shift; 65536 * 65536 already
        // exceeds int.
        return (int) ((long) a * b >> 16);
    }

    // ---- pixel sink

    private int[] pixels() {
        if (pixels == null) {
            // Pixels are allocated at the first draw, and a zero size still gets one pixel.
            pixels = new int[Math.max(width, 1) * Math.max(y, 1)];
        }
        return pixels;
    }

    /**
     * Blends paint into pixels start..end of the row whose first pixel is at x; coverage runs
     * 0..255.
     */
    public final void addCoverage(Unused paint, int coverage, int start, int end, int row) {
        int[] target = pixels();
        int color = paint.top;
        // Coverage scales the paint's own alpha: alpha 255 at coverage 128 gives 128.
        int alpha = ((color >>> 24) * coverage) / 255;
        // Indices are kept inside the array, and negative ones are skipped.
        for (int i = x + start; i < x + end && i < target.length; i++) {
            if (i >= 0) {
                target[i] = blend(target[i], color, alpha);
            }
        }
    }

    /** Fills the rectangle bounds with the colour. */
    public final void fillRect(int color, Unused bounds) {
        int[] target = pixels();
        // The rectangle is clipped to the sink; left and top are inclusive, right and bottom
        // exclusive.
        for (int row = Math.max(bounds.top, 0); row < Math.min(bounds.bottom, y); row++) {
            for (int col = Math.max(bounds.left, 0); col < Math.min(bounds.right, width); col++) {
                target[row * width + col] = color;
            }
        }
    }

    private static int blend(int under, int over, int alpha) {
        // Full alpha replaces the pixel and makes it opaque.
        if (alpha >= 255) {
            return over | 0xff000000;
        }
        int inverse = 255 - alpha;
        // Red 255 at alpha 128 over red 0 gives 255 * 128 / 255 = 128.
        int r = (((over >> 16) & 0xff) * alpha + ((under >> 16) & 0xff) * inverse) / 255;
        int g = (((over >> 8) & 0xff) * alpha + ((under >> 8) & 0xff) * inverse) / 255;
        int b = ((over & 0xff) * alpha + (under & 0xff) * inverse) / 255;
        // The result keeps the larger of the old and new alpha, so blending never lowers it.
        int a = Math.max((under >>> 24), alpha);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}

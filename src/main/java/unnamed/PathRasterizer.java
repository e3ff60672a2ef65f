/*
 * Scan-converts vector paths into per-row coverage spans sent to a sink polygon, filling with the
 * nonzero or even-odd rule and stroking with dashes, caps and joins. drawPath maps path commands
 * through transform, flattens curves by midpoint subdivision into polylines collected in the
 * helper auxRasterizer, and turns them into edge lists: the contours themselves for the fill, and
 * for the stroke per-segment rectangles, caps and joins built after optional dashing.
 * rasterizeEdges buckets the edges by starting row, keeps an x-sorted active table, and either
 * emits spans directly or, when supersampling, sums 4x4 sub-samples in a pooled linked list before
 * writing each pixel row. The drawing instance must come from the boolean constructor, which
 * creates auxRasterizer, and setPixelSink must be called before drawPath. The static helpers work
 * in 16.16 fixed point and in angles of 65536 units per turn.
 */
package unnamed;

public final class PathRasterizer
{
    /**
     * Winding contribution stored in an edge's state: +1 for an edge whose endpoints came in with
     * y increasing, -1 when addEdge had to swap them so the edge runs top to bottom.
     */
    private static final int EDGE_START = 1;
    private static final int EDGE_END = -1;
    /**
     * Starting length of the pooled edge array, the active edge table and the node pool; each of
     * them is cut back to this size once it has grown past it by a set margin.
     */
    private static final int EDGE_POOL_INITIAL = 512;

    /**
     * Fraction bits that the curve flatteners drop from x with a right shift; their coordinates
     * carry 8 fraction bits after the shifts in drawPath.
     */
    private static final int POINT_FRACTION_BITS = 0x8;
    /**
     * Keeps three bits of an eighth-pixel index, so each pixel has 8 subpixel positions, matching
     * the 8 entries of each edge mask table.
     */
    private static final int SUBPIXEL_MASK = 0x7;

    // coverage bits of the 8 subpixels of an edge pixel: from the edge rightwards, and up to the edge
    private static final int[] leftEdgeMasks = new int[8];
    private static final int[] rightEdgeMasks = new int[8];
    // length factor sqrt(1 + (k/64)^2) in 2.30 fixed point, for vectorLength
    private static final int[] sinTable;
    /**
     * log2 of the 64 steps between atanTable entries; atanApprox shifts the numerator by it before
     * dividing.
     */
    private static int atanShift;
    // atan(k/64) in units of 65536 per full turn, for atanApprox
    private static short[] atanTable;

    static
    {
        // 66 entries so that vectorLength can still interpolate toward entry 65 when the ratio is
        // exactly 1.0 and the index is 64.
        sinTable = new int[66];
        int i = 0;
        atanShift = 6;
        short[] table = new short[65];
        for(; i < 66; i++)
        {
            if(i < 8)
            {
                // Example: i = 3 gives 0xf8 (bits 3 to 7) for the left mask and 0x0f (bits 0 to 3)
                // for the right mask.
                leftEdgeMasks[i] = 0xff << i & 0xff;
                rightEdgeMasks[i] = (1 << i + 1) - 1;
            }
            // Example: i = 64 gives sqrt(2) times 2^30, about 1.52e9, which still fits in an int;
            // the cast truncates.
            sinTable[i] = (int)(Math.sqrt(1.0D + (double)(i * i) / 4096D) * (double)(1 << 30));
            if(i < 65)
                table[i] = (short)(int)Math.floor(atan((double)i / 64D) * 32768D / Math.PI + 0.5D);
        }
        atanTable = table;
    }

    // CLDC has no Math.atan: the angle whose tangent is t (0 <= t <= 1), by bisection
    private static double atan(double t)
    {
        // Bisection over [0, pi/4] only, so inputs above 1 converge to pi/4; 40 halvings shrink
        // the interval to about 7e-13 radians, far below the table's resolution.
        double lo = 0.0D;
        double hi = Math.PI / 4D;
        for(int n = 0; n < 40; n++)
        {
            double mid = (lo + hi) / 2D;
            if(Math.tan(mid) < t)
                lo = mid;
            else
                hi = mid;
        }
        return (lo + hi) / 2D;
    }

    /**
     * Length of the active edge table on the drawing instance; rasterizeEdges grows it by 256 and
     * trimActiveEdges cuts it back.
     */
    private int edgeTableSize;
    /**
     * Five outline corners of one stroked segment, the fifth repeating the first so the quad is a
     * closed loop of points.
     */
    private int[] quadY;
    /**
     * First node of the cover list for the output row being accumulated when supersampling; it is
     * created on the first sub-row of a group and dropped after the fourth.
     */
    private ChangeListener coverHead;
    /**
     * Two-point scratch for join geometry on the aux instance.
     */
    private int[] lineY;
    /**
     * Position in the cover list where accumulateCoverage resumes; spans within one sub-row arrive
     * left to right, so the search never has to go back.
     */
    private ChangeListener cursorNode;
    /**
     * Pool of cover list nodes handed out by allocCell; nodePoolUsed is reset after each output
     * row, so no node outlives the row it was taken for.
     */
    private ChangeListener[] nodePool;
    private int nodePoolUsed;
    /**
     * Receiver of coverage spans and source of the target size: width, y as the row count, and x
     * as width times the current pixel row.
     */
    private Polygon pixelSink;
    /**
     * Scratch polyline on the aux instance that collects one contour's transformed and flattened
     * points; it is reset for every contour and also builds the round cap shape.
     */
    private Polygon workPath;
    private Polygon dashSegment;
    /**
     * Round cap polygon centred on the origin, built once per stroke when cap or join style is 2;
     * shiftOutline copies it to a vertex.
     */
    private Polygon capShape;
    private Polygon capShapeBuffer;
    private Polygon outlinePath;
    private Polygon dashedPath;
    /**
     * Clip rectangle in scan units: equal to clipBounds, or four times it in each axis when
     * supersampling.
     */
    private Unused scaledBox;
    /**
     * Paint being rasterized; its right field doubles as the running winding count in
     * rasterizeEdges.
     */
    private Unused currentPaint;
    private Polygon sourcePolygons;
    private Polygon tmpPoint;
    private Polygon pointA;
    /**
     * Helper instance that owns the edge pool, the point scratch and the stroke state; only the
     * boolean constructor creates it.
     */
    private PathRasterizer auxRasterizer;
    private Polygon pointB;
    /**
     * One list head per scan row of scaledBox, indexed by the row offset at which an edge becomes
     * active.
     */
    private GameWidget[] bucketHeads;
    private Polygon pointC;
    private Polygon pointD;
    private int[] quadX;
    /**
     * On the drawing instance these are dash lengths, copied and scaled into aux.dashArray by
     * drawPath; on aux they are the two join points.
     */
    public int[] lineX;
    public Polygon localTransform;
    /**
     * On aux, pooled edge objects of which the first edgeCount are in use; on the drawing
     * instance, the active edge table kept sorted by x.
     */
    public GameWidget[] edges;
    /**
     * On aux, the length of the edge pool; on the drawing instance drawPath copies it into
     * aux.scanRow as the join style.
     */
    public int edgeCapacity;
    public Unused clipBox;
    /**
     * On aux, the number of pooled edges in use; on the drawing instance, 2 selects even-odd
     * filling and drawPath sets 1 before stroking.
     */
    public int edgeCount;
    public Polygon transform;
    public int strokeWidth;
    public Unused fillPaint;
    /**
     * On aux, the stroke half-width per axis in 16.16 fixed point, set by setScaledRadius.
     */
    public Polygon extent;
    public Unused strokePaint;
    /**
     * Matrix whose count and x are both 262144, which is 4.0 in 16.16; it is applied to transform
     * when supersampling.
     */
    public Polygon scaleMatrix;
    public int nodePoolCapacity;
    /**
     * On the drawing instance, the scan row being processed; on aux, the join style.
     */
    public int scanRow;
    /**
     * On the drawing instance, the number of bucket rows; on aux, the miter limit in 16.16, never
     * below 1.0.
     */
    public int rowCount;
    /**
     * On the drawing instance, the cap style copied to aux.nodePoolCapacity; on aux, the
     * dot-product threshold for miter joins in 16.16.
     */
    public int lineCap;
    public int[] dashArray;
    /**
     * On the drawing instance, the miter limit with 8 fraction bits, shifted into 16.16 by
     * drawPath; on aux, the scaled dash phase in 16.16.
     */
    public int miterLimit;
    /**
     * Edge lists chained through parentWidget: primary for fills, secondary for stroke outlines.
     */
    public GameWidget primaryEdgeList;
    public int dashPhase;
    public GameWidget secondaryEdgeList;
    public Unused viewport;
    public Polygon contourList;
    /**
     * Renders at four times the resolution in both axes and folds each 4x4 block into one coverage
     * value.
     */
    public boolean supersampling;
    public Unused fillBox;
    public Unused clipBounds;


    /**
     * Splits node at end into [start, end) and a new node [end, old end) carrying the same winding
     * and linked right after it; returns the new right part.
     */
    private ChangeListener splitNode(ChangeListener node, int end)
    {
        ChangeListener newNode = allocCell();
        newNode.start = end;
        newNode.end = node.end;
        newNode.winding = node.winding;
        newNode.next = node.next;
        node.end = end;
        node.next = newNode;
        return newNode;
    }

    public PathRasterizer()
    {
    }

    /**
     * Takes a 16.16 coordinate to its eighth-pixel position within a pixel: adding 4096 (half an
     * eighth) rounds to the nearest eighth, shifting by 13 leaves 3 fraction bits, and the mask
     * drops the whole pixels. Example: 0x18000 (1.5) gives 102400 >> 13 = 12, and 12 & 7 = 4.
     */
    public static int subpixelIndex(int i)
    {
        return (i + 4096 >> 13) & SUBPIXEL_MASK;
    }

    /**
     * A contour needs two points, or three if closed, before it can give any edge worth scanning.
     */
    private static boolean isDrawable(Polygon poly)
    {
        if(poly == null || poly.count < 2 || poly.isClosed() && poly.count < 3)
            return false;
        return true;
    }

    /**
     * Forwards bounds to the sink's fillRect together with fillBox.top; an empty region or a
     * missing sink does nothing.
     */
    public void fillRegion(Unused bounds)
    {
        if(bounds.isEmpty() || pixelSink == null)
            return;
        pixelSink.fillRect(fillBox.top, bounds);
    }

    /**
     * Must be called before drawPath: bucketHeads gets 4 * height + 1 slots, enough for the
     * rowCount of a supersampled clip that drawPath clamps to the sink's height.
     */
    public void setPixelSink(Polygon polygon)
    {
        pixelSink = polygon;
        bucketHeads = new GameWidget[4 * polygon.y + 1];
    }

    /**
     * 16.16 product computed in a long; adding 32768 before the shift rounds to nearest, halves
     * upward. Example: 0x18000 (1.5) times 0x20000 (2.0) gives 0x30000 (3.0).
     */
    public static final int multiplyFixed(int i, int j)
    {
        long k = i;
        k *= j;
        k += 32768L;
        return (int)(k >> 16);
    }

    /**
     * Converts a 65536-per-turn angle to millionths of a degree: 16384 gives 90000000. The long
     * product keeps 65535 * 360000000 from overflowing.
     */
    public static int fixedToAngle(int i)
    {
        return (int)(((long)(i & 0xffff) * 1000000L * 360) / 65536L);
    }

    /**
     * Inverse of fixedToAngle: negative inputs are raised by whole turns first, so -90000000
     * becomes 270000000 and then 49152; the mask wraps inputs of a full turn or more, so 360000000
     * gives 0.
     */
    public static int angleToFixed(int i)
    {
        for(; i < 0; i += 360000000);
        return (int)((long)i * 65536L / 360000000L) & 0xffff;
    }

    /**
     * Rounds 16.16 to the nearest integer with halves away from zero: integer division truncates
     * toward zero, so the bias is added or subtracted by sign. Example: 1.5 (98304) gives 2, and
     * -1.5 gives -2.
     */
    public static final int roundFixed(int i)
    {
        if(i < 0)
            return (i - 32768) / 65536;
        return (i + 32768) / 65536;
    }

    public static final int absFixed(int i)
    {
        if(i < 0)
            i = -i;
        return i;
    }

    public static final int minInt(int i, int j)
    {
        if(i > j)
            i = j;
        return i;
    }

    public static final int maxInt(int i, int j)
    {
        if(i >= j)
            j = i;
        return j;
    }

    /**
     * Shortest distance between two 65536-per-turn angles, from 0 to 32768. Example: 1000 and
     * 65000 wrap to 1536; 0 and 16384 give 49152, which folds to 16384.
     */
    public static int angleDifference(int a1, int a2)
    {
        int diff = a1 - a2 & 0xffff;
        if(diff <= (1 << 15))
            return diff;
        return (1 << 16) - diff;
    }

    // table lookup approximation of atan(a / b)
    private static int atanApprox(int a, int b)
    {
        if(a == 0)
            return 0;
        // Both operands are halved together until each fits in 15 bits, keeping their ratio while
        // a << 6 stays far inside an int.
        for(; a >= (1 << 15) || b >= (1 << 15); b >>= 1)
            a >>= 1;

        // k is the ratio a / b in 64ths and serves as the table index; leftover / b is the
        // fraction toward the next entry, used for linear interpolation. Example: a = 1, b = 2
        // gives k = 32 with no leftover, so the result is atanTable[32], about 4836 (26.6
        // degrees).
        int j = a << atanShift;
        int k = j / b;
        int leftover = j % b;
        int lower = atanTable[k];
        return lower + (atanTable[k + 1] - lower) * leftover / b;
    }

    // approximates the length of (i, j) from the ratio of the smaller to the larger component
    public static final int vectorLength(int i, int j)
    {
        // After the swap i holds the larger magnitude, so the ratio j / i lies in 0 to 1.0 and can
        // index sinTable.
        i = absFixed(i);
        j = absFixed(j);
        if(i <= j)
        {
            int k = j;
            j = i;
            i = k;
        }
        if(i != 0)
        {
            // l is the ratio in 16.16; l >> 10 gives the 64th-step index (0 to 64) and the low 10
            // bits, widened to 16, the blend weight. The blended 2.30 factor is shifted right by
            // 14 to 16.16 and multiplied into i. Example: (3.0, 4.0) gives l = 0.75, index 48,
            // weight 0, factor 1.25 and length 5.0.
            int l = fixedDivide(j, i);
            int loWord = (l & 0x3ff) << 6;
            int hiWord = l >> 10;
            return multiplyFixed(i, multiplyFixed(65536 - loWord, sinTable[hiWord])
                    + multiplyFixed(loWord, sinTable[hiWord + 1]) >> 14);
        }
        // A zero larger component means both components are zero.
        return 0;
    }

    /**
     * Angle of the vector (x, y) in 65536 units per turn, measured from the +x axis toward +y; the
     * parameters take y first.
     */
    public static int angleBetween(int y, int x)
    {
        int xNegative = 0;
        int yNegative = 0;
        if(x < 0)
        {
            x = -x;
            xNegative = 1;
        }
        if(y < 0)
        {
            y = -y;
            yNegative = 1;
        }
        int resultAngle;
        // Only the first octant is computed: with y above x the angle is 16384 minus atan(x / y),
        // otherwise atan(y / x); equal components give 8192, or 0 when both are zero.
        if(y >= x)
        {
            if(y <= x)
            {
                if(x == 0)
                    resultAngle = 0;
                else
                    resultAngle = 8192;
            } else
            {
                resultAngle = 16384 - atanApprox(x, y);
            }
        } else
        {
            resultAngle = atanApprox(y, x);
        }
        // Mirrors into the other quadrants. Example: (-1, -1) gives 8192, then 32768 - 8192 =
        // 24576 for the negative x, then -24576 for the negative y, which masks to 40960 (225
        // degrees).
        if(xNegative != 0)
            resultAngle = 32768 - resultAngle;
        if(yNegative != 0)
            resultAngle = -resultAngle;
        return resultAngle & 0xffff;
    }

    /**
     * 16.16 quotient computed on magnitudes in a long, with the sign restored at the end; dividing
     * by zero gives 0x7fffffff with the dividend's sign. Example: 3.0 / 4.0 gives 49152 (0.75).
     */
    public static final int fixedDivide(int i, int j)
    {
        int k = 1;
        int l;
        if(i < 0)
        {
            k = -1;
            i = -i;
        }
        if(j < 0)
        {
            k = -k;
            j = -j;
        }
        if(j != 0)
            l = (int)(((long)i << 16) / j);
        else
            l = 0x7fffffff;
        if(k < 0)
            return -l;
        return l;
    }

    /**
     * Sets both axes of poly to the scaled radius, or to zero for a zero radius without calling
     * scaleFixed. Shifting by 7 rather than the 8 applied to dash values halves the value, so a
     * stroke width yields its half-width.
     */
    public static void setScaledRadius(Polygon poly, int radius, Polygon transform)
    {
        poly.y = 0;
        poly.x = 0;
        int fixedRadius = radius << 7;
        if(fixedRadius != 0)
            poly.x = poly.y = transform.scaleFixed(fixedRadius);
    }

    /**
     * Reads a length from the char at index mode and then that many following chars as ints.
     * Example: mode 0 and a string whose chars are 2, 'A', 'B' give {65, 66}.
     */
    public static int[] stringToIntArray(int mode, String s)
    {
        int length = s.charAt(mode);
        int result[] = new int[length];
        for(int i = 0; i < length; i++)
            result[i] = s.charAt(++mode);

        return result;
    }

    /**
     * Copies capShape translated by (dx, dy) into the shared capShapeBuffer in reverse point
     * order, which reverses its orientation; the next call overwrites the buffer, so callers add
     * it to outlinePath first.
     */
    private Polygon shiftOutline(int dx, int dy)
    {
        capShapeBuffer.count = capShape.count;
        int in = capShapeBuffer.count - 1;
        for(int out = 0; out < capShapeBuffer.count; out++)
        {
            capShapeBuffer.xs[out] = capShape.xs[in] + dx;
            capShapeBuffer.ys[out] = capShape.ys[in] + dy;
            in--;
        }
        return capShapeBuffer;
    }

    /**
     * Every span passes through here; its x range is clamped to clipBounds before it reaches the
     * sink with currentPaint and the pixel row.
     */
    private void emitSpan(int coverage, int start, int end, int rowIndex)
    {
        if(start < clipBounds.left)
            start = clipBounds.left;
        if(end > clipBounds.right)
            end = clipBounds.right;
        pixelSink.addCoverage(currentPaint, coverage, start, end, rowIndex);
    }

    /**
     * Adds one to the winding of the cover list over [start, end) in sub-pixel x, splitting nodes
     * so their bounds fall on start and end. Example: a single node [0, 40) and the span 8 to 20
     * become [0, 8) with 0, [8, 20) with 1 and [20, 40) with 0, and the cursor moves to [20, 40).
     */
    private void accumulateCoverage(int start, int end)
    {
        ChangeListener node = cursorNode;
        // Nothing to do when the list is used up or the cursor already lies at or past the span's
        // end.
        if(node == null || node.start >= end)
            return;
        // Skips nodes that end before the span; running off the list clears the cursor, so later
        // spans in this sub-row are ignored.
        for(; node.end < start;)
        {
            node = node.next;
            if(node == null)
            {
                cursorNode = null;
                return;
            }
        }

        // Splits so the span's left bound becomes a node boundary; the left piece keeps its
        // winding.
        if(node.start < start)
            node = splitNode(node, start);
        // Each node inside the span gains one; a node that crosses end is split first and only its
        // left part counted, and the right part becomes the cursor.
        for(; node != null && node.start < end; node = node.next)
            if(node.end > end)
            {
                cursorNode = splitNode(node, end);
                node.winding++;
                return;
            } else
            {
                node.winding++;
            }

        cursorNode = node;
    }

    /**
     * Non-supersampled fill of one row between two edges: each edge pixel gets a partial mask
     * chosen by its edge's eighth-pixel position, and the pixels between get 255. When both edges
     * fall in one pixel, the two masks are combined with AND. Example: positions 3 and 5 in one
     * pixel give 0xf8 & 0x3f = 0x38.
     */
    private void fillEdgeRow(GameWidget left, GameWidget right, int rowIndex)
    {
        // Adding 32768 shifts by half a pixel before taking the eighth-pixel index, where
        // subpixelIndex adds only 4096.
        int leftSubpix = (left.fixedValue + 32768 >> 13) & SUBPIXEL_MASK;
        int rightSubpix = (right.fixedValue + 32768 >> 13) & SUBPIXEL_MASK;
        int leftX = left.currentPos;
        int rightX = right.currentPos;
        if(rightX != leftX)
        {
            emitSpan(leftEdgeMasks[leftSubpix], leftX, leftX + 1, rowIndex);
            if(rightX > leftX + 1)
                emitSpan(255, leftX + 1, rightX, rowIndex);
            emitSpan(rightEdgeMasks[rightSubpix], rightX, rightX + 1, rowIndex);
        } else
        {
            emitSpan(leftEdgeMasks[leftSubpix] & rightEdgeMasks[rightSubpix], leftX, leftX + 1, rowIndex);
        }
    }

    /**
     * Replaces the active edge table with a fresh 512-slot array once it has grown more than 256
     * past that; its contents need not survive, because rasterizeEdges refills it from the buckets
     * on every call.
     */
    private void trimActiveEdges()
    {
        if(edgeTableSize - EDGE_POOL_INITIAL > 256)
        {
            System.out.println((new StringBuffer()).append("").append(edgeTableSize).toString());
            edgeTableSize = EDGE_POOL_INITIAL;
            edges = new GameWidget[edgeTableSize];
        }
    }

    /**
     * Keeps the first 512 pooled edges when the pool has grown more than 128 past that, and in
     * every case marks all pooled edges free again.
     */
    public final void shrinkEdgeBuffer()
    {
        if(edgeCapacity - EDGE_POOL_INITIAL > 128)
        {
            edgeCapacity = EDGE_POOL_INITIAL;
            GameWidget trimmed[] = new GameWidget[edgeCapacity];
            System.arraycopy(edges, 0, trimmed, 0, edgeCapacity);
            edges = trimmed;
        }
        edgeCount = 0;
    }

    /**
     * Builds the drawing instance: it keeps the active edge table, the clip boxes and the node
     * pool, while auxRasterizer gets the edge pool and all point and path scratch.
     */
    public PathRasterizer(boolean unused)
    {
        auxRasterizer = new PathRasterizer();
        auxRasterizer.workPath = new Polygon(128, false);
        auxRasterizer.dashSegment = new Polygon(16, false);
        auxRasterizer.contourList = new Polygon(false, false, false);
        auxRasterizer.outlinePath = new Polygon(false, false, false);
        auxRasterizer.dashedPath = new Polygon(false, false, false);
        auxRasterizer.sourcePolygons = null;
        auxRasterizer.extent = new Polygon();
        auxRasterizer.tmpPoint = new Polygon(0, 0);
        auxRasterizer.pointA = new Polygon(0, 0);
        auxRasterizer.pointB = new Polygon(0, 0);
        auxRasterizer.pointC = new Polygon(0, 0);
        auxRasterizer.pointD = new Polygon(0, 0);
        auxRasterizer.quadX = new int[5];
        auxRasterizer.quadY = new int[5];
        auxRasterizer.lineX = new int[2];
        auxRasterizer.lineY = new int[2];
        // Pool entries are created up front so that addEdge only overwrites their fields.
        auxRasterizer.edgeCapacity = EDGE_POOL_INITIAL;
        auxRasterizer.edges = new GameWidget[auxRasterizer.edgeCapacity];
        for(int i = 0; i < auxRasterizer.edgeCapacity; i++)
            auxRasterizer.edges[i] = new GameWidget();

        auxRasterizer.edgeCount = 0;
        edgeTableSize = EDGE_POOL_INITIAL;
        edges = new GameWidget[edgeTableSize];
        clipBounds = new Unused(false, false, false, false);
        scaledBox = new Unused(false, false, false, false);
        scaleMatrix = new Polygon(false, false, false, false);
        Polygon view = scaleMatrix;
        // Sets the matrix's count and x to 4.0 in 16.16, the scale that maps pixels to sub-pixels.
        scaleMatrix.count = view.x = 262144;
        fillBox = new Unused(-1);
        nodePoolCapacity = EDGE_POOL_INITIAL;
        nodePool = new ChangeListener[nodePoolCapacity];
        for(int j = 0; j < nodePoolCapacity; j++)
            nodePool[j] = new ChangeListener();

        nodePoolUsed = 0;
    }

    /**
     * Hands out the next pooled node with winding 0 and no successor; start and end are left to
     * the caller. A full pool grows by 128 fresh nodes.
     */
    private ChangeListener allocCell()
    {
        if(nodePoolUsed == nodePoolCapacity)
        {
            nodePoolCapacity += 128;
            ChangeListener grown[] = new ChangeListener[nodePoolCapacity];
            System.arraycopy(nodePool, 0, grown, 0, nodePoolUsed);
            nodePool = grown;
            for(int i = nodePoolUsed; i < nodePoolCapacity; i++)
                nodePool[i] = new ChangeListener();
        }
        ChangeListener node = nodePool[nodePoolUsed++];
        node.winding = 0;
        node.next = null;
        return node;
    }

    /**
     * Takes an edge from the pool and pushes it onto the primary or secondary list. Horizontal
     * edges are dropped because they never cross a scan row. Endpoints are stored top to bottom,
     * and state records the original direction as +1 or -1.
     */
    private void addEdge(int x1, int y1, int x2, int y2, boolean secondary)
    {
        if(y1 == y2)
            return;
        // A full pool grows by 128, and only the new slots receive fresh objects.
        if(edgeCount == edgeCapacity)
        {
            edgeCapacity += 128;
            GameWidget grown[] = new GameWidget[edgeCapacity];
            System.arraycopy(edges, 0, grown, 0, edgeCount);
            edges = grown;
            for(int i = edgeCount; i < edgeCapacity; i++)
                edges[i] = new GameWidget();

        }
        GameWidget entry = edges[edgeCount++];
        entry.state = EDGE_START;
        if(y1 <= y2)
        {
            entry.startPos = x1;
            entry.startTime = y1;
            entry.endPos = x2;
            entry.endTime = y2;
            entry.state = EDGE_START;
        } else
        {
            entry.startPos = x2;
            entry.startTime = y2;
            entry.endPos = x1;
            entry.endTime = y1;
            entry.state = EDGE_END;
        }
        // Lists are built by pushing at the head through parentWidget, so they hold edges in
        // reverse order of addition.
        if(secondary)
        {
            entry.parentWidget = secondaryEdgeList;
            secondaryEdgeList = entry;
        } else
        {
            entry.parentWidget = primaryEdgeList;
            primaryEdgeList = entry;
        }
    }

    /**
     * Scan-converts one edge list over scaledBox row by row. Edges are first bucketed by the row
     * in which they become active; each row then merges new edges into the x-sorted active table,
     * walks it applying the fill rule, and keeps only edges that continue below the row.
     */
    private void rasterizeEdges(GameWidget edgeList)
    {
        // Buckets are cleared for every row of the current box, since slots can still hold edges
        // from the previous call.
        for(int k = rowCount; --k >= 0;)
            if(bucketHeads[k] != null)
                bucketHeads[k] = null;

        int activeCount = 0;
        GameWidget touched = null;
        Unused touchedOwner = null;
        for(; edgeList != null; edgeList = edgeList.parentWidget)
            if(edgeList.startTime <= scaledBox.bottom && edgeList.endTime > scaledBox.top)
            {
                int rowOffset = edgeList.startTime - scaledBox.top;
                if(rowOffset < 0)
                    rowOffset = 0;
                edgeList.next = bucketHeads[rowOffset];
                bucketHeads[rowOffset] = edgeList;
            }

        // x becomes the sink offset of the first clipped pixel row; it advances by one row width
        // per output row.
        pixelSink.x = pixelSink.width * clipBounds.top;
        for(scanRow = scaledBox.top; scanRow < scaledBox.bottom; scanRow++)
        {
            int insertCount = activeCount;
            GameWidget bucketEntry = bucketHeads[scanRow - scaledBox.top];
            while(bucketEntry != null)
            {
                // startAnimation prepares the edge for this row before its currentPos is compared.
                bucketEntry.startAnimation(scanRow);
                int v = insertCount;
                // The table grows by 256 when the new edge would not fit.
                if(insertCount == edgeTableSize)
                {
                    edgeTableSize += 256;
                    GameWidget grown[] = new GameWidget[edgeTableSize];
                    System.arraycopy(edges, 0, grown, 0, insertCount);
                    edges = grown;
                }
                // insertion keeps the active edges ordered by x
                for(; v != 0 && edges[v - 1].currentPos >= bucketEntry.currentPos; v--)
                    edges[v] = edges[v - 1];
                edges[v] = bucketEntry;
                bucketEntry = bucketEntry.next;
                insertCount++;
            }

            // Edges kept from the previous row have stepped to new x positions, so a bubble sort
            // restores the order; it stops at the first pass without a swap, so a table that is
            // still ordered costs one pass.
            for(int v = insertCount; --v >= 0;)
            {
                boolean swapped = false;
                for(int k = 0; k < v; k++)
                    if(edges[k].currentPos > edges[k + 1].currentPos)
                    {
                        GameWidget edge = edges[k];
                        edges[k] = edges[k + 1];
                        edges[k + 1] = edge;
                        swapped = true;
                    }

                if(!swapped)
                    break;
            }

            // Each group of four sub-rows shares one cover list spanning the scaled box, created
            // on its first sub-row; every sub-row restarts the cursor at its head.
            if(supersampling)
            {
                if(coverHead == null)
                {
                    coverHead = allocCell();
                    coverHead.start = scaledBox.left;
                    coverHead.end = scaledBox.right;
                }
                cursorNode = coverHead;
            }
            // The table is compacted in place while it is walked: activeCount counts the edges
            // kept for the next row.
            activeCount = 0;
            for(int edgeIdx = 0; edgeIdx < insertCount; edgeIdx++)
            {
                GameWidget activeEdge = edges[edgeIdx];
                // an edge count of 2 on this instance selects the even-odd rule
                if(edgeCount != 2)
                {
                    // Nonzero rule: when the count leaves 0 the entering edge is remembered, and
                    // when it returns to 0 the row is filled from that edge to this one.
                    // touchedOwner is only ever currentPaint or null, so it marks whether a span
                    // is open.
                    if(currentPaint.right != 0)
                    {
                        currentPaint.right += activeEdge.state;
                        if(currentPaint.right == 0 && currentPaint == touchedOwner)
                        {
                            if(supersampling)
                                accumulateCoverage(touched.currentPos, activeEdge.currentPos);
                            else
                                fillEdgeRow(touched, activeEdge, scanRow);
                            touched = activeEdge;
                            touchedOwner = null;
                        }
                    } else
                    {
                        currentPaint.right += activeEdge.state;
                        if(touchedOwner == null)
                        {
                            touchedOwner = currentPaint;
                            touched = activeEdge;
                        }
                    }
                } else if(currentPaint.right != 0)
                {
                    // Even-odd rule: the count toggles between 0 and 1, and every second crossing
                    // closes the open span.
                    currentPaint.right = 0;
                    if(currentPaint == touchedOwner)
                    {
                        if(supersampling)
                            accumulateCoverage(touched.currentPos, activeEdge.currentPos);
                        else
                            fillEdgeRow(touched, activeEdge, scanRow);
                        touchedOwner = null;
                        touched = activeEdge;
                    }
                } else
                {
                    currentPaint.right = 1;
                    if(touchedOwner == null)
                    {
                        touched = activeEdge;
                        touchedOwner = currentPaint;
                    }
                }
                // An edge stays active only while it reaches below this row; stepAnimation
                // advances it before it is kept.
                if(activeEdge.endTime > scanRow + 1)
                {
                    activeEdge.stepAnimation();
                    edges[activeCount++] = activeEdge;
                }
            }
            if(supersampling)
            {
                // every fourth sub-row the accumulated coverage is written out as one pixel row
                if((scanRow & 3) == 3)
                {
                    // scaledBox.top is a multiple of 4, so each group of four sub-rows ends on a
                    // row whose two low bits are set, and scanRow >> 2 is its pixel row.
                    int coverage = 0;
                    int emitRow = scanRow >> 2;
                    ChangeListener node = coverHead;
                    // originMask is the pixel whose partial coverage is being summed in coverage.
                    // coverage stays 0 until a partial pixel sets originMask, so its start value
                    // is never emitted.
                    int originMask = 0x8000000;
                    do
                    {
                        if(node.winding > 0)
                        {
                            // Runs of fully covered nodes are merged so that they go out as one
                            // span.
                            if(node.winding == 4)
                                do
                                {
                                    ChangeListener next = node.next;
                                    if(next == null || next.winding < 4)
                                        break;
                                    node.end = next.end;
                                    node.next = next.next;
                                } while(true);
                            // Node bounds are in sub-pixels: >> 2 gives the pixel and & 3 the
                            // sub-column. subval is the winding times 255 << 16, so a pixel with
                            // all 16 sub-samples covered sums to 255 << 20 and emits 255.
                            int startPix = node.start >> 2;
                            int startSub = node.start & 3;
                            int endPix = node.end >> 2;
                            int endSub = node.end & 3;
                            int subval = node.winding * 16711680;
                            // Partial pixels are summed per pixel because several nodes can share
                            // one; moving to another pixel flushes the previous sum.
                            if(startPix == endPix)
                            {
                                if(originMask != startPix)
                                {
                                    if(coverage > 0)
                                    {
                                        emitSpan(coverage >> 20 & 0xff, originMask, originMask + 1, emitRow);
                                        coverage = 0;
                                    }
                                    originMask = startPix;
                                }
                                coverage += (endSub - startSub) * subval;
                            } else
                            {
                                if(startSub > 0)
                                {
                                    if(originMask != startPix)
                                    {
                                        if(coverage > 0)
                                        {
                                            emitSpan(coverage >> 20 & 0xff, originMask, originMask + 1, emitRow);
                                            coverage = 0;
                                        }
                                        originMask = startPix;
                                    }
                                    // Example: a node [5, 14) with winding 4 puts 3 sub-columns
                                    // into pixel 1 (emitted as 12 * 255 / 16 = 191), fills pixel 2
                                    // with 255, and starts pixel 3 with 2 sub-columns.
                                    coverage += (4 - startSub) * subval;
                                    startPix++;
                                }
                                // Whole pixels inside the node get winding * 255 / 4 directly, or
                                // 255 when all four sub-rows were covered; winding 2 gives subval
                                // >> 18 = 127.
                                if(startPix < endPix)
                                    if(node.winding == 4)
                                    {
                                        emitSpan(255, startPix, endPix, emitRow);
                                    } else
                                    {
                                        emitSpan(subval >> 18 & 0xff, startPix, endPix, emitRow);
                                    }
                                if(endSub > 0)
                                {
                                    if(originMask != endPix)
                                    {
                                        if(coverage > 0)
                                        {
                                            emitSpan(coverage >> 20 & 0xff, originMask, originMask + 1, emitRow);
                                            coverage = 0;
                                        }
                                        originMask = endPix;
                                    }
                                    coverage += endSub * subval;
                                }
                            }
                        }
                        node = node.next;
                    } while(node != null);
                    // The cover list is dropped before nodePoolUsed returns to 0, because every
                    // pooled node is handed out again for the next row.
                    coverHead = null;
                    if(coverage > 0)
                        emitSpan(coverage >> 20 & 0xff, originMask, originMask + 1, emitRow);
                    // Cuts the node pool back to 512 once it exceeds that by more than 128.
                    if(nodePoolCapacity - EDGE_POOL_INITIAL > 128)
                    {
                        System.out.println((new StringBuffer()).append("").append(nodePoolCapacity).toString());
                        nodePoolCapacity = EDGE_POOL_INITIAL;
                        ChangeListener trimmed[] = new ChangeListener[nodePoolCapacity];
                        System.arraycopy(nodePool, 0, trimmed, 0, nodePoolCapacity);
                        nodePool = trimmed;
                    }
                    nodePoolUsed = 0;
                    // The sink offset moves down one pixel row: once every four sub-rows when
                    // supersampling, on every row otherwise.
                    pixelSink.x += pixelSink.width;
                }
            } else
            {
                pixelSink.x += pixelSink.width;
            }
        }

    }

    /**
     * Renders path with fillPaint and strokePaint inside the clip. Path commands are transformed
     * and flattened into aux.contourList; the fill turns those contours into primary edges, and
     * the stroke turns them, after optional dashing, into outline pieces whose edges form the
     * secondary list.
     */
    public void drawPath(Polygon path)
    {
        if(!clipBox.intersects(viewport))
            return;
        clipBounds = viewport.intersection(clipBox);
        // The clip grows by two pixels on each side and is then clamped to the sink.
        clipBounds.left -= 2;
        clipBounds.right += 2;
        clipBounds.top -= 2;
        clipBounds.bottom += 2;
        clipBounds.left = maxInt(clipBounds.left, 0);
        clipBounds.right = minInt(clipBounds.right, pixelSink.width);
        clipBounds.top = maxInt(clipBounds.top, 0);
        clipBounds.bottom = minInt(clipBounds.bottom, pixelSink.y);
        // The paints get a copy of the transform taken before the supersampling scale is applied.
        localTransform = new Polygon(transform);
        if(!supersampling)
        {
            scaledBox.left = clipBounds.left;
            scaledBox.right = clipBounds.right;
            scaledBox.top = clipBounds.top;
            scaledBox.bottom = clipBounds.bottom;
        } else
        {
            scaledBox.left = clipBounds.left << 2;
            scaledBox.right = clipBounds.right << 2;
            scaledBox.top = clipBounds.top << 2;
            scaledBox.bottom = clipBounds.bottom << 2;
            // transform itself is multiplied in place by the 4.0 scale so path points land in
            // sub-pixel units.
            transform.multiply(scaleMatrix);
        }
        // One bucket per scan row plus one, matching the 4 * height + 1 size of bucketHeads.
        rowCount = scaledBox.bottom - scaledBox.top + 1;
        auxRasterizer.primaryEdgeList = null;
        auxRasterizer.secondaryEdgeList = null;
        auxRasterizer.shrinkEdgeBuffer();
        PathRasterizer aux = auxRasterizer;
        aux.tmpPoint.y = 0;
        aux.tmpPoint.x = 0;
        aux.pointA.y = 0;
        aux.pointA.x = 0;
        aux.pointB.y = 0;
        aux.pointB.x = 0;
        aux.pointD.y = 0;
        Polygon current = null;
        aux.pointD.x = 0;
        aux.contourList.clear();
        int i = 0;
        int commandCount = path.count;
        while(i < commandCount)
        {
            // Command codes: 1 starts a contour, 2 adds a line point, 3 a quadratic and 4 a cubic
            // that both start at the previous point, 5 calls closePath and ends the contour; any
            // other code is skipped. Each point is read with ys as x and xs as y.
            switch(path.commands[i])
            {
            case 1:
                // The previous contour is stored, if drawable, before workPath is reset for the
                // new one.
                if(isDrawable(current))
                    aux.contourList.addContour(current.xs, current.ys, current.count);
                aux.workPath.reset();
                current = aux.workPath;
                aux.tmpPoint.x = path.ys[i];
                aux.tmpPoint.y = path.xs[i];
                transform.transformPoint(aux.tmpPoint, aux.pointA);
                i++;
                current.addPoint(aux.pointA.x, aux.pointA.y);
                break;
            case 2:
                // A line or curve with no open contour starts one implicitly.
                if(current == null)
                {
                    aux.workPath.reset();
                    current = aux.workPath;
                }
                aux.tmpPoint.x = path.ys[i];
                aux.tmpPoint.y = path.xs[i];
                i++;
                transform.transformPoint(aux.tmpPoint, aux.pointA);
                current.addPoint(aux.pointA.x, aux.pointA.y);
                break;
            case 3:
            {
                if(current == null)
                {
                    aux.workPath.reset();
                    current = aux.workPath;
                }
                aux.tmpPoint.x = path.ys[i - 1];
                aux.tmpPoint.y = path.xs[i - 1];
                transform.transformPoint(aux.tmpPoint, aux.pointA);
                aux.tmpPoint.x = path.ys[i];
                aux.tmpPoint.y = path.xs[i];
                transform.transformPoint(aux.tmpPoint, aux.pointB);
                aux.tmpPoint.x = path.ys[i + 1];
                aux.tmpPoint.y = path.xs[i + 1];
                transform.transformPoint(aux.tmpPoint, aux.pointD);
                // Curve points are widened to 8 fraction bits for the flatteners, which drop them
                // again on output.
                int x0 = aux.pointA.x << 8;
                int y0 = aux.pointA.y << 8;
                int x1 = aux.pointB.x << 8;
                int y1 = aux.pointB.y << 8;
                int x2 = aux.pointD.x << 8;
                int y2 = aux.pointD.y << 8;
                // Subdivision depth grows by one for each base-4 digit of the control-point
                // measure over 16, then is halved plus one. Example: a measure of 4096 gives rest
                // 256, depth 6 and a passed depth of 4, so at most 8 pieces.
                int spanX = x0 + x2 - x1 << 2;
                if(spanX < 0)
                    spanX = -spanX;
                int spanY = y0 + y2 - y1 << 2;
                if(spanY < 0)
                    spanY = -spanY;
                if(spanX < spanY)
                    spanX = spanY;
                int rest = spanX / 16;
                int depth = 1;
                for(; rest > 0; rest >>= 2)
                    depth++;
                // i moves past the end point; the curve's start was the point of the previous
                // command.
                i += 2;
                aux.flattenQuad(x0, y0, x1, y1, x2, y2, depth / 2 + 1);
                break;
            }
            case 4:
                if(current == null)
                {
                    aux.workPath.reset();
                    current = aux.workPath;
                }
                aux.tmpPoint.x = path.ys[i - 1];
                aux.tmpPoint.y = path.xs[i - 1];
                transform.transformPoint(aux.tmpPoint, aux.pointA);
                aux.tmpPoint.x = path.ys[i];
                aux.tmpPoint.y = path.xs[i];
                transform.transformPoint(aux.tmpPoint, aux.pointB);
                aux.tmpPoint.x = path.ys[i + 1];
                aux.tmpPoint.y = path.xs[i + 1];
                transform.transformPoint(aux.tmpPoint, aux.pointC);
                aux.tmpPoint.x = path.ys[i + 2];
                aux.tmpPoint.y = path.xs[i + 2];
                transform.transformPoint(aux.tmpPoint, aux.pointD);
                aux.addCubic(aux.pointA.x << 8, aux.pointA.y << 8, aux.pointB.x << 8, aux.pointB.y << 8,
                        aux.pointC.x << 8, aux.pointC.y << 8, aux.pointD.x << 8, aux.pointD.y << 8);
                i += 3;
                break;
            case 5:
                if(current != null)
                    current.closePath();
                if(isDrawable(current))
                    aux.contourList.addContour(current.xs, current.ys, current.count);
                current = null;
                i++;
                break;
            default:
                i++;
                break;
            }
        }
        // A contour still open at the end of the commands is stored too.
        if(isDrawable(current))
            aux.contourList.addContour(current.xs, current.ys, current.count);

        // Fill: every stored contour becomes primary edges between consecutive points, plus a
        // closing edge when the contour was not closed.
        if(fillPaint != Unused.NONE)
        {
            currentPaint = fillPaint;
            currentPaint.setTransform(localTransform);
            // in a contour list xs holds each contour's first point index and ys its point count
            for(int c = 0; c < aux.contourList.contourCount; c++)
            {
                int start = aux.contourList.xs[c];
                int end = start + aux.contourList.ys[c];
                for(int p = start; p < end - 1; p++)
                    aux.addEdge(aux.contourList.pointsX[p], aux.contourList.pointsY[p],
                            aux.contourList.pointsX[p + 1], aux.contourList.pointsY[p + 1], false);

                if(!aux.contourList.isContourClosed(c))
                    aux.addEdge(aux.contourList.pointsX[end - 1], aux.contourList.pointsY[end - 1],
                            aux.contourList.pointsX[start], aux.contourList.pointsY[start], false);
            }
            // Edges come from aux's pool but are scanned with this instance's table; afterwards
            // both are trimmed and the list is dropped.
            rasterizeEdges(auxRasterizer.primaryEdgeList);
            trimActiveEdges();
            auxRasterizer.shrinkEdgeBuffer();
            auxRasterizer.primaryEdgeList = null;
        }

        if(strokePaint != Unused.NONE)
        {
            // the aux rasterizer keeps the stroke style in its own fields: cap in nodePoolCapacity,
            // join in scanRow, miter limit in rowCount, dash phase in miterLimit
            setScaledRadius(aux.extent, strokeWidth, transform);
            aux.nodePoolCapacity = lineCap;
            aux.scanRow = edgeCapacity;
            aux.rowCount = miterLimit << 8;
            // Dash lengths and phase are widened by 8 bits and scaled like the stroke width;
            // positive values under 1.0 are raised to 1.0, so no dash or gap is shorter than one
            // unit.
            int[] scaled;
            if(lineX != null)
            {
                int length = lineX.length;
                scaled = new int[length];
                System.arraycopy(lineX, 0, scaled, 0, length);
                for(int k = 0; k < length; k++)
                {
                    int value = scaled[k] << 8;
                    if(value != 0)
                        value = transform.scaleFixed(value);
                    if(value > 0 && value < 65536)
                        value = 65536;
                    scaled[k] = value;
                }
            } else
            {
                scaled = null;
            }
            aux.dashArray = scaled;
            int phase = dashPhase << 8;
            if(phase != 0)
            {
                phase = transform.scaleFixed(phase);
                if(phase > 0 && phase < 65536)
                    phase = 65536;
            }
            aux.miterLimit = phase;
            // edgeCount 1 makes rasterizeEdges use the nonzero branch for the outline.
            edgeCount = 1;
            currentPaint = strokePaint;
            currentPaint.setTransform(localTransform);
            aux.sourcePolygons = aux.contourList;
            // miter joins are used while the dot product of the two directions stays at or above lineCap
            if(aux.rowCount > 65536)
            {
                // The threshold is 2 / limit^2 - 1. Example: a limit of 2.0 gives 2 / 4.0 - 1 =
                // -0.5 (-32768). Limits at or below 1.0 become 1.0 with threshold 0.
                aux.lineCap = fixedDivide(131072, multiplyFixed(aux.rowCount, aux.rowCount)) - 65536;
            } else
            {
                aux.rowCount = 65536;
                aux.lineCap = 0;
            }
            // A cap or join style of 2 needs the round shape: a circle of the rounded half-width,
            // read with the same crosswise xs and ys and flattened into workPath.
            if(aux.nodePoolCapacity == 2 || aux.scanRow == 2)
            {
                int k = 0;
                int radius = Math.max(aux.extent.x + 32768 >> 16, aux.extent.y + 32768 >> 16);
                Polygon oval = Polygon.createOval(0 - radius, 0 - radius, 2 * radius, 2 * radius);
                aux.pointA.y = 0;
                aux.pointA.x = 0;
                int ovalCount = oval.count;
                Polygon ovalPath = null;
                while(k < ovalCount)
                {
                    switch(oval.commands[k])
                    {
                    case 1:
                        aux.workPath.reset();
                        ovalPath = aux.workPath;
                        aux.pointA.x = oval.ys[k];
                        aux.pointA.y = oval.xs[k];
                        k++;
                        ovalPath.addPoint(aux.pointA.x, aux.pointA.y);
                        break;
                    case 2:
                        aux.pointA.x = oval.ys[k];
                        aux.pointA.y = oval.xs[k];
                        ovalPath.addPoint(aux.pointA.x, aux.pointA.y);
                        k++;
                        break;
                    case 4:
                        aux.addCubic(oval.ys[k - 1] << 8, oval.xs[k - 1] << 8, oval.ys[k] << 8, oval.xs[k] << 8,
                                oval.ys[k + 1] << 8, oval.xs[k + 1] << 8, oval.ys[k + 2] << 8,
                                oval.xs[k + 2] << 8);
                        k += 3;
                        break;
                    case 5:
                        ovalPath.closePath();
                        k++;
                        break;
                    default:
                        k++;
                        break;
                    }
                }
                ovalPath.closePath();
                // The cap shape and its reversal buffer are both sized from workPath's point
                // count.
                aux.capShape = new Polygon(aux.workPath.xs, aux.workPath.ys, aux.workPath.count, aux.workPath.count);
                aux.capShapeBuffer = new Polygon(aux.workPath.count, false);
            }
            // Outline edges are built only when the half-width reaches 1.0 on at least one axis;
            // otherwise the secondary list stays empty and the scan below adds no spans.
            if(aux.extent.x >= 65536 || aux.extent.y >= 65536)
            {
                int total = 0;
                // Any negative entry, or a pattern summing to zero or less, turns dashing off.
                if(aux.dashArray != null)
                {
                    int length = aux.dashArray.length;
                    while(length-- > 0)
                    {
                        if(aux.dashArray[length] < 0)
                        {
                            aux.dashArray = null;
                            break;
                        }
                        total += aux.dashArray[length];
                    }
                    if(total <= 0)
                        aux.dashArray = null;
                }
                boolean dashed = aux.dashArray != null;
                if(dashed)
                {
                    int contourIndex = 0;
                    aux.dashedPath.clear();
                    int contourTotal = aux.sourcePolygons.contourCount;
                    aux.outlinePath.clear();
                    for(; contourIndex < contourTotal; contourIndex++)
                    {
                        // firstDash records where this contour's dashes start, for the joining
                        // step after the walk.
                        int firstDash = aux.dashedPath.contourCount;
                        Polygon contour = new Polygon(0, false);
                        int pointCount = aux.sourcePolygons.ys[contourIndex];
                        contour.xs = new int[pointCount + 1];
                        contour.ys = new int[pointCount + 1];
                        System.arraycopy(aux.sourcePolygons.pointsX, aux.sourcePolygons.xs[contourIndex], contour.xs, 0, pointCount);
                        int travelled = 0;
                        System.arraycopy(aux.sourcePolygons.pointsY, aux.sourcePolygons.xs[contourIndex], contour.ys, 0, pointCount);
                        contour.count = pointCount;
                        int dashCount = aux.dashArray.length;
                        int dashIndex = 0;
                        boolean drawing = true;
                        // skip the dashes that lie before the dash phase
                        while(travelled != aux.miterLimit && travelled + aux.dashArray[dashIndex] <= aux.miterLimit)
                        {
                            travelled += aux.dashArray[dashIndex];
                            if(++dashIndex == dashCount)
                                dashIndex = 0;
                            drawing = !drawing;
                        }
                        // Example: pattern 4.0, 2.0 with phase 5.0 skips the first dash, leaving
                        // travelled at 4.0 in the gap with drawing false; remaining is then 4.0 +
                        // 2.0 - 5.0 = 1.0.
                        int remaining = travelled + aux.dashArray[dashIndex] - aux.miterLimit;
                        if(contour.count > 1)
                        {
                            // Each outer pass emits one dash or gap starting at (px, py); the
                            // inner loop consumes whole segments while remaining lasts and cuts
                            // the segment that outlasts it at the fraction remaining / length.
                            int next = 1;
                            int px = contour.xs[0];
                            int py = contour.ys[0];
                            while(next < contour.count)
                            {
                                aux.dashSegment.reset();
                                aux.dashSegment.addPoint(px, py);
                                while(remaining > 0 && next < contour.count)
                                {
                                    int nx = contour.xs[next];
                                    int dx = nx - px;
                                    int ny = contour.ys[next];
                                    int dy = ny - py;
                                    int segLength = vectorLength(dx << 16, dy << 16);
                                    // A zero-length segment counts as length 2, a tiny 16.16
                                    // value, so the division below never sees zero.
                                    if(segLength == 0)
                                        segLength = 2;
                                    if(segLength > remaining)
                                    {
                                        // Example: remaining 1.0 on a segment of length 4.0 with
                                        // dx 8 gives fraction 0.25 and a step of 2.
                                        int fraction = fixedDivide(remaining, segLength);
                                        px += roundFixed(multiplyFixed(dx << 16, fraction));
                                        py += roundFixed(multiplyFixed(dy << 16, fraction));
                                        aux.dashSegment.addPoint(px, py);
                                        remaining = 0;
                                    } else
                                    {
                                        next++;
                                        px = nx;
                                        py = ny;
                                        aux.dashSegment.addPoint(nx, ny);
                                        remaining -= segLength;
                                    }
                                }
                                // a dash that collapsed to one point gets a short extension along the path so its cap shows
                                if(aux.nodePoolCapacity != 1 && aux.dashSegment.count == 1)
                                {
                                    // The extension points toward the next point, or back toward
                                    // an earlier one when the dash sits at the contour's end. The
                                    // step is the direction divided by its larger component, so
                                    // its size along the dominant axis does not depend on how far
                                    // the neighbour is.
                                    int tx;
                                    int ty;
                                    if(next >= contour.count)
                                    {
                                        tx = contour.xs[next - 1];
                                        ty = contour.ys[next - 1];
                                        if(px == tx && py == ty && next > 1)
                                        {
                                            tx = contour.xs[next - 2];
                                            ty = contour.ys[next - 2];
                                        }
                                    } else
                                    {
                                        tx = contour.xs[next];
                                        ty = contour.ys[next];
                                    }
                                    int dy = ty - py;
                                    int dx = tx - px;
                                    if(dx != 0 || dy != 0)
                                    {
                                        int largest = absFixed(dx);
                                        int ay = absFixed(dy);
                                        if(largest < ay)
                                            largest = ay;
                                        int ex = px + roundFixed(fixedDivide(dx << 13, largest));
                                        int ey = py + roundFixed(fixedDivide(dy << 13, largest));
                                        aux.dashSegment.addPoint(ex, ey);
                                    }
                                }
                                if(drawing)
                                    aux.dashedPath.addContour(aux.dashSegment.xs, aux.dashSegment.ys, aux.dashSegment.count);
                                // Dashes and gaps alternate and the pattern wraps; the next pass
                                // starts where this one stopped.
                                if(++dashIndex == dashCount)
                                    dashIndex = 0;
                                drawing = !drawing;
                                remaining = aux.dashArray[dashIndex];
                            }
                        } else if(drawing)
                        {
                            // A single-point contour is kept whole only when the phase lands
                            // inside a dash.
                            aux.dashedPath.addContour(contour.xs, contour.ys, contour.count);
                        }
                        // when the last dash ends where the first began, the two are joined into one
                        if(aux.dashedPath.contourCount - firstDash > 1
                                && aux.dashedPath.pointsX[aux.dashedPath.xs[firstDash]] == aux.dashedPath.pointsX[aux.dashedPath.count - 1]
                                && aux.dashedPath.pointsY[aux.dashedPath.xs[firstDash]] == aux.dashedPath.pointsY[aux.dashedPath.count - 1])
                        {
                            // The first dash's points after its shared start are appended to the
                            // last dash, which ends dashedPath, and then the first dash is
                            // removed.
                            int firstEnd = aux.dashedPath.xs[firstDash] + aux.dashedPath.ys[firstDash];
                            for(int p = 1 + aux.dashedPath.xs[firstDash]; p < firstEnd; p++)
                                aux.dashedPath.appendPoint(aux.dashedPath.pointsX[p], aux.dashedPath.pointsY[p]);
                            aux.dashedPath.removeContour(firstDash);
                        }
                    }
                    // From here the outline is built from the dashes instead of the original
                    // contours.
                    aux.sourcePolygons = aux.dashedPath;
                }
                // Outline: each contour becomes one rectangle per segment, offset by the
                // half-width on both sides, plus caps at open ends and joins between segments, all
                // added to outlinePath.
                int contourIndex = 0;
                int contourTotal = aux.sourcePolygons.contourCount;
                aux.outlinePath.clear();
                for(; contourIndex < contourTotal; contourIndex++)
                {
                    int pointCount = aux.sourcePolygons.ys[contourIndex];
                    // The arrays get one spare slot for the wrap-around point written when the
                    // contour is closed.
                    aux.workPath.xs = new int[pointCount + 1];
                    aux.workPath.ys = new int[pointCount + 1];
                    int[] px = aux.workPath.xs;
                    int read = 1;
                    int last = 0;
                    boolean closed = false;
                    int[] py = aux.workPath.ys;
                    System.arraycopy(aux.sourcePolygons.pointsX, aux.sourcePolygons.xs[contourIndex], px, 0, pointCount);
                    System.arraycopy(aux.sourcePolygons.pointsY, aux.sourcePolygons.xs[contourIndex], py, 0, pointCount);
                    // drop repeated points
                    for(; read < pointCount; read++)
                        if((px[last] != px[read] || py[last] != py[read]) && read != ++last)
                        {
                            // last advances only when the point differs, and the copy is skipped
                            // while no point has been dropped yet. Example: A, A, B leaves A, B
                            // with last 1.
                            px[last] = px[read];
                            py[last] = py[read];
                        }

                    // A contour whose last point repeats its first is closed; the second point is
                    // copied past the end so the final vertex gets a join into the first segment
                    // instead of caps.
                    if(last > 0 && px[last] == px[0] && py[last] == py[0])
                    {
                        closed = true;
                        px[last + 1] = px[1];
                        py[last + 1] = py[1];
                    }
                    int unique = last + 1;
                    if(unique != 0)
                    {
                        if(unique != 1)
                        {
                            int x0 = px[0];
                            int y0 = py[0];
                            int x1 = px[1];
                            int nextY = py[1];
                            int dy = nextY - y0;
                            int dx = x1 - x0;
                            int segLength = vectorLength(dx << 16, dy << 16);
                            if(segLength == 0)
                                segLength = 2;
                            // (ux, uy) is the unit direction of the segment and (offX, offY) the
                            // half-width across it, so the quad reaches half the width on each
                            // side. Example: from (0, 0) to (10, 0) with half-width 2.0 gives offY
                            // 2 and corners (0, 2), (10, 2), (10, -2), (0, -2).
                            int ux = fixedDivide(dx << 16, segLength);
                            int uy = fixedDivide(dy << 16, segLength);
                            int offX = roundFixed(multiplyFixed(aux.extent.x, uy));
                            int offY = roundFixed(multiplyFixed(aux.extent.y, ux));
                            if(!closed)
                            {
                                // Open contours get a start cap: style 2 stamps the round shape at
                                // the first point, style 3 moves the start back by the half-width
                                // along the direction, and other styles add nothing.
                                switch(aux.nodePoolCapacity)
                                {
                                case 2:
                                    aux.shiftOutline(x0, y0);
                                    aux.outlinePath.addContour(aux.capShapeBuffer.xs, aux.capShapeBuffer.ys, aux.capShapeBuffer.count);
                                    break;
                                case 3:
                                    x0 -= roundFixed(multiplyFixed(aux.extent.x, ux));
                                    y0 -= roundFixed(multiplyFixed(aux.extent.y, uy));
                                    break;
                                default:
                                    break;
                                }
                            }
                            for(int seg = 1; seg < unique; seg++)
                            {
                                // nextY carries the y of the segment's end point between passes,
                                // while x1 is shifted along at the loop's end.
                                int y1 = nextY;
                                boolean lastSeg = seg == unique - 1;
                                if(lastSeg && !closed)
                                {
                                    // The end cap mirrors the start cap, with style 3 pushing the
                                    // end point forward.
                                    switch(aux.nodePoolCapacity)
                                    {
                                    case 2:
                                        aux.shiftOutline(x1, y1);
                                        aux.outlinePath.addContour(aux.capShapeBuffer.xs, aux.capShapeBuffer.ys, aux.capShapeBuffer.count);
                                        break;
                                    case 3:
                                        x1 += roundFixed(multiplyFixed(aux.extent.x, ux));
                                        y1 += roundFixed(multiplyFixed(aux.extent.y, uy));
                                        break;
                                    default:
                                        break;
                                    }
                                }
                                // Corners run from the start on the minus side to the end, then
                                // back along the plus side, and the fifth repeats the first so the
                                // edge loop below closes the quad.
                                aux.quadX[4] = aux.quadX[0] = x0 - offX;
                                aux.quadY[4] = aux.quadY[0] = y0 + offY;
                                aux.quadX[1] = x1 - offX;
                                aux.quadY[1] = y1 + offY;
                                aux.quadX[2] = x1 + offX;
                                aux.quadY[2] = y1 - offY;
                                aux.quadX[3] = x0 + offX;
                                aux.quadY[3] = y0 - offY;
                                aux.outlinePath.addFlaggedContour(aux.quadX, aux.quadY, 5, 7);
                                int nextX;
                                int nextUx;
                                int nextUy;
                                if(lastSeg && !closed)
                                {
                                    // The last open segment has no successor and gets no join;
                                    // these values only feed the shift at the end of the final
                                    // pass.
                                    nextX = x1;
                                    x1 = x0;
                                    nextUy = uy;
                                    nextY = y1;
                                    y1 = y0;
                                    nextUx = ux;
                                } else
                                {
                                    // The next segment's direction is computed here, and offX and
                                    // offY now belong to the next segment, while quadX and quadY
                                    // still hold this segment's corners.
                                    nextX = px[seg + 1];
                                    nextY = py[seg + 1];
                                    int ndy = nextY - y1;
                                    int ndx = nextX - x1;
                                    int nextLength = vectorLength(ndx << 16, ndy << 16);
                                    if(nextLength == 0)
                                        nextLength = 2;
                                    nextUx = fixedDivide(ndx << 16, nextLength);
                                    nextUy = fixedDivide(ndy << 16, nextLength);
                                    offX = roundFixed(multiplyFixed(aux.extent.x, nextUy));
                                    offY = roundFixed(multiplyFixed(aux.extent.y, nextUx));
                                    if(nextUx != ux || nextUy != uy)
                                    {
                                        // cross is the z part of the cross product of the two
                                        // directions, and its sign picks which side's corners the
                                        // join uses. Join style 1 makes a miter while the dot
                                        // product meets the threshold, style 2 stamps the round
                                        // shape, and any other style makes a bevel.
                                        int cross = multiplyFixed(nextUy, ux) - multiplyFixed(nextUx, uy);
                                        switch(aux.scanRow)
                                        {
                                        case 1:
                                            if(multiplyFixed(nextUx, ux) + multiplyFixed(nextUy, uy) >= aux.lineCap)
                                            {
                                                // A zero component of the direction sum is replaced
                                                // by 2 so the division below never divides by zero;
                                                // the division uses whichever sum component is
                                                // larger in magnitude.
                                                int sumX = nextUx + ux;
                                                if(sumX == 0)
                                                    sumX = 2;
                                                int sumY = nextUy + uy;
                                                if(sumY == 0)
                                                    sumY = 2;
                                                if(cross < 0)
                                                {
                                                    // With cross below 0 the miter is built on the minus
                                                    // side: the next segment's corner at the vertex and
                                                    // the vertex itself go into lineX and lineY, and the
                                                    // tip is this segment's end corner moved along its
                                                    // direction by along.
                                                    aux.lineX[0] = x1 - offX;
                                                    aux.lineY[0] = y1 + offY;
                                                    aux.lineX[1] = x1;
                                                    aux.lineY[1] = y1;
                                                    int along;
                                                    if(Math.abs(sumX) < Math.abs(sumY))
                                                        along = fixedDivide(aux.lineY[0] - aux.quadY[1] << 16, sumY);
                                                    else
                                                        along = fixedDivide(aux.lineX[0] - aux.quadX[1] << 16, sumX);
                                                    aux.outlinePath.addJoinPoint(1, aux.quadX[1] + roundFixed(multiplyFixed(along, ux)),
                                                            aux.quadY[1] + roundFixed(multiplyFixed(along, uy)));
                                                    aux.outlinePath.addJoinPoints(1, aux.lineX, aux.lineY, 2);
                                                    break;
                                                }
                                                // Otherwise the same construction runs on the plus
                                                // side, starting from corner 2.
                                                aux.lineX[0] = x1;
                                                aux.lineY[0] = y1;
                                                aux.lineX[1] = x1 + offX;
                                                aux.lineY[1] = y1 - offY;
                                                int along;
                                                if(Math.abs(sumX) < Math.abs(sumY))
                                                    along = fixedDivide(aux.lineY[1] - aux.quadY[2] << 16, sumY);
                                                else
                                                    along = fixedDivide(aux.lineX[1] - aux.quadX[2] << 16, sumX);
                                                aux.outlinePath.addJoinPoint(2, aux.quadX[2] + roundFixed(multiplyFixed(along, ux)),
                                                        aux.quadY[2] + roundFixed(multiplyFixed(along, uy)));
                                                aux.outlinePath.addJoinPoints(1, aux.lineX, aux.lineY, 2);
                                                break;
                                            }
                                            // too sharp for a miter: falls through to a bevel
                                        default:
                                            // A bevel adds the vertex and the next segment's
                                            // corner on the side chosen by cross.
                                            if(cross >= 0)
                                            {
                                                aux.lineX[0] = x1;
                                                aux.lineY[0] = y1;
                                                aux.lineX[1] = x1 + offX;
                                                aux.lineY[1] = y1 - offY;
                                            } else
                                            {
                                                aux.lineX[0] = x1 - offX;
                                                aux.lineY[0] = y1 + offY;
                                                aux.lineX[1] = x1;
                                                aux.lineY[1] = y1;
                                            }
                                            aux.outlinePath.addJoinPoints(1, aux.lineX, aux.lineY, 2);
                                            break;
                                        case 2:
                                            aux.shiftOutline(x1, y1);
                                            aux.outlinePath.addContour(aux.capShapeBuffer.xs, aux.capShapeBuffer.ys, aux.capShapeBuffer.count);
                                            break;
                                        }
                                    }
                                }
                                // Shift to the next segment; y1 is refreshed from nextY at the top
                                // of the loop.
                                x0 = x1;
                                x1 = nextX;
                                ux = nextUx;
                                y0 = y1;
                                uy = nextUy;
                            }
                        } else if(aux.nodePoolCapacity == 2)
                        {
                            // A contour that shrank to one point gets only the round cap, and only
                            // for cap style 2.
                            aux.shiftOutline(px[0], py[0]);
                            aux.outlinePath.addContour(aux.capShapeBuffer.xs, aux.capShapeBuffer.ys, aux.capShapeBuffer.count);
                        }
                    }
                }
                // Every outline piece becomes secondary edges between consecutive points with no
                // closing edge, which is why each quad repeats its first corner.
                for(int c = 0; c < aux.outlinePath.contourCount; c++)
                {
                    int p = aux.outlinePath.xs[c];
                    int end = p + aux.outlinePath.ys[c];
                    for(; p < end - 1; p++)
                        aux.addEdge(aux.outlinePath.pointsX[p], aux.outlinePath.pointsY[p],
                                aux.outlinePath.pointsX[p + 1], aux.outlinePath.pointsY[p + 1], true);
                }
            }
            // The outline list is scanned like the fill, with edgeCount set to 1 for this pass.
            rasterizeEdges(auxRasterizer.secondaryEdgeList);
            trimActiveEdges();
            auxRasterizer.shrinkEdgeBuffer();
            auxRasterizer.secondaryEdgeList = null;
        }
    }

    /**
     * Chooses a subdivision depth for a cubic in 8-fraction-bit coordinates from two measures,
     * each shifted down in its own base (4 for the first, 8 for the second) until both are zero;
     * the count is halved plus one as for quadratics. Example: a first measure of 1600 and a
     * second under 16 give 100, 25, 6, 1, 0, so depth 5 and a passed depth of 3.
     */
    private final void addCubic(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
    {
        int spanX = x1 + x4 - x2 << 2;
        if(spanX < 0)
            spanX = -spanX;
        int spanY = y1 + y4 - y2 << 2;
        if(spanY < 0)
            spanY = -spanY;
        if(spanX < spanY)
            spanX = spanY;
        int bendX = x1 + x4 - 3 * (x2 + x3);
        if(bendX < 0)
            bendX = -bendX;
        int bend = y1 + y4 - 3 * (y2 + y3);
        if(bend < 0)
            bend = -bend;
        if(bendX >= bend)
            bend = bendX;
        int depth = 1;
        int spanRest = spanX / 16;
        int bendRest = bend / 16;
        while(spanRest > 0 || bendRest > 0)
        {
            spanRest >>= 2;
            bendRest >>= 3;
            depth++;
        }
        flattenCubic(x1, y1, x2, y2, x3, y3, x4, y4, depth / 2 + 1);
    }

    /**
     * Recursive midpoint subdivision of a quadratic in 8-fraction-bit coordinates that appends
     * chord endpoints to workPath, with y rounded to whole units and x truncated by the right
     * shift. Each piece adds both of its endpoints, so neighbouring pieces repeat a point; the
     * repeat gives a horizontal edge, which addEdge drops.
     */
    private final void flattenQuad(int x1, int y1, int x2, int y2, int x3, int y3, int depth)
    {
        int startY = (y1 + 128) / 256;
        int endY = (y3 + 128) / 256;
        int dy = endY - startY;
        if(depth != 1)
        {
            boolean fewRows = false;
            // A piece spanning at most 8 rows and at most 8 units (2048) in x is flat enough to
            // use as its chord; one with no row change adds nothing, since it could only give
            // horizontal edges.
            if(absFixed(dy) <= 8)
            {
                if(absFixed(x1 - x3) <= 2048)
                {
                    if(dy != 0)
                    {
                        workPath.addPoint(x1 >> POINT_FRACTION_BITS, startY);
                        workPath.addPoint(x3 >> POINT_FRACTION_BITS, endY);
                    }
                    return;
                }
                fewRows = true;
            }
            // Splits at t = 0.5. Example: (0, 0), (256, 512), (512, 0) gives the curve point (256,
            // 256), with the halves controlled by (128, 256) and (384, 256).
            int midX1 = (x2 + x3) / 2;
            int midY1 = (y2 + y3) / 2;
            int midX0 = (x1 + x2) / 2;
            int midY0 = (y1 + y2) / 2;
            int midX = (midX1 + midX0) / 2;
            int midY = (midY1 + midY0) / 2;
            // For flat pieces wider than 8 units, a half is refined only when it covers rows; when
            // neither half does, the chord is used.
            if(fewRows)
            {
                int firstRow = (y1 + 128) / 256;
                int firstRows = (midY + 128) / 256 - firstRow;
                if(firstRows != 0)
                    flattenQuad(x1, y1, midX0, midY0, midX, midY, depth - 1);
                int secondRows = y3 - midY;
                if(secondRows != 0)
                    flattenQuad(midX, midY, midX1, midY1, x3, y3, depth - 1);
                if(firstRows == 0 && secondRows == 0)
                {
                    workPath.addPoint(x1 >> POINT_FRACTION_BITS, startY);
                    workPath.addPoint(x3 >> POINT_FRACTION_BITS, endY);
                    return;
                }
            } else
            {
                flattenQuad(x1, y1, midX0, midY0, midX, midY, depth - 1);
                flattenQuad(midX, midY, midX1, midY1, x3, y3, depth - 1);
            }
            return;
        }
        // Depth exhausted: the chord is used however curved the piece is.
        workPath.addPoint(x1 >> POINT_FRACTION_BITS, startY);
        workPath.addPoint(x3 >> POINT_FRACTION_BITS, endY);
    }

    /**
     * Cubic counterpart of flattenQuad with the same stopping rules, splitting at t = 0.5 by
     * repeated midpoints and appending chord endpoints to workPath.
     */
    private final void flattenCubic(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int depth)
    {
        int startY = (y1 + 128) / 256;
        int endY = (y4 + 128) / 256;
        int dy = endY - startY;
        if(depth != 1)
        {
            boolean fewRows = false;
            if(absFixed(dy) <= 8)
            {
                if(absFixed(x1 - x4) <= 2048)
                {
                    if(dy != 0)
                    {
                        workPath.addPoint(x1 >> POINT_FRACTION_BITS, startY);
                        workPath.addPoint(x4 >> POINT_FRACTION_BITS, endY);
                    }
                    return;
                }
                fewRows = true;
            }
            // midX012 and midX123 are the second-level midpoints and midX the point on the curve;
            // the halves are (start, 01, 012, mid) and (mid, 123, 23, end).
            int midX12 = (x2 + x3) / 2;
            int midY12 = (y2 + y3) / 2;
            int midX23 = (x3 + x4) / 2;
            int midY23 = (y3 + y4) / 2;
            int midX01 = (x1 + x2) / 2;
            int midY01 = (y1 + y2) / 2;
            int midX012 = (midX01 + midX12) / 2;
            int midY012 = (midY01 + midY12) / 2;
            int midX123 = (midX12 + midX23) / 2;
            int midY123 = (midY12 + midY23) / 2;
            int midX = (midX012 + midX123) / 2;
            int midY = (midY012 + midY123) / 2;
            if(!fewRows)
            {
                flattenCubic(x1, y1, midX01, midY01, midX012, midY012, midX, midY, depth - 1);
                flattenCubic(midX, midY, midX123, midY123, midX23, midY23, x4, y4, depth - 1);
                return;
            }
            // As in flattenQuad, a half of a wide flat piece is refined only when it covers rows,
            // and the chord is used when neither does.
            int firstRow = (y1 + 128) / 256;
            int firstRows = (midY + 128) / 256 - firstRow;
            if(firstRows != 0)
                flattenCubic(x1, y1, midX01, midY01, midX012, midY012, midX, midY, depth - 1);
            int secondRows = y4 - midY;
            if(secondRows != 0)
                flattenCubic(midX, midY, midX123, midY123, midX23, midY23, x4, y4, depth - 1);
            if(firstRows == 0 && secondRows == 0)
            {
                workPath.addPoint(x1 >> POINT_FRACTION_BITS, startY);
                workPath.addPoint(x4 >> POINT_FRACTION_BITS, endY);
                return;
            }
        } else
        {
            // Depth exhausted: the chord is used however curved the piece is.
            workPath.addPoint(x1 >> POINT_FRACTION_BITS, startY);
            workPath.addPoint(x4 >> POINT_FRACTION_BITS, endY);
        }
    }
}

package unnamed;

/**
 * One shape of the route overlay: the part of a route's path from point index from to index to,
 * in a line colour and style, with a label. A transit route gives one per step (in the step's
 * colour, labelled with its line); driving and walking routes give one for the whole path. It is
 * the node form of the route shape; Polygon holds the shapes and MapController draws them.
 */
public final class StepShape extends NodeContainer {
    /** Colour of a whole-route line (translucent blue). */
    public static final int ROUTE_COLOR = 0xa8c050ff;

    public final Element route;
    /**
     * Indices into the route's points; -1 for both takes every point.
     */
    public final int from;
    public final int to;
    /** Line colour, ARGB. */
    public int color;
    /** Line style: 0 plain, 1 dashed (walking). */
    public int mode;
    public Object label;

    public StepShape(Element route, int color, int from, int to) {
        this.route = route;
        this.color = color;
        this.from = from;
        this.to = to;
    }

    /** The whole path of a route in the route colour (negative bounds: every point). */
    public StepShape(Element route) {
        this(route, ROUTE_COLOR, -1, -1);
    }

    /** The colour a step is drawn in: its line colour. */
    public static int styleOf(Codec segment) {
        return segment.color;
    }

    /** The label a step carries on the map: its text. */
    public static Object labelOf(Codec segment) {
        return segment.text;
    }

    /** The points of the shape, in latitude/longitude (null when the route has none). */
    public ItemList[] getPoints() {
        // These bounds are passed on to getStepRange unchanged.
        return route.getStepRange(from, to);
    }
}

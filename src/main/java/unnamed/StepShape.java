package unnamed;

/**
 * One step of a transit route as a shape of the route overlay: the part of the route's path from
 * point index from to index to, in the step's style, with the step's label. It is the node form of
 * the route shape; Polygon holds the geometry itself.
 */
public final class StepShape extends NodeContainer {
    public final TextElement route;
    public final Object style;
    public final int from;
    public final int to;
    public Object label;

    public StepShape(TextElement route, Object style, int from, int to) {
        this.route = route;
        this.style = style;
        this.from = from;
        this.to = to;
    }

    /** The style a step is drawn in: its line colour. */
    public static Object styleOf(Codec segment) {
        return new Integer(segment.color);
    }

    /** The label a step carries on the map: its text. */
    public static Object labelOf(Codec segment) {
        return segment.text;
    }
}

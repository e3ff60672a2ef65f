package unnamed;

/**
 * One step of a route model; its span is the size of the step, turned into pixels by the panel.
 */
public interface Cell {
    /**
     * Size of the step in model units, not pixels.
     */
    int getSpan();
}

package unnamed;

/**
 * An arrival-time answer: one entry per route step, the first being the current one.
 */
public final class FormModel {
    public final Coordinate[] steps;

    /**
     * The array is kept as given, not copied; steps[0] is the current step.
     */
    public FormModel(Coordinate[] steps) {
        this.steps = steps;
    }
}

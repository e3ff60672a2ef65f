package unnamed;

/**
 * Which travel modes the directions form offers: 1 driving, 2 transit, 4 walking. The optional
 * application property TravelModes holds the bit mask; without it every mode is offered.
 */
public final class Features {
    private static Features instance;
    private int modes;

    private Features() {
        reset();
    }

    /**
     * Created on first use; synchronized so two threads never build two instances.
     */
    public static synchronized Features getInstance() {
        if (instance == null) {
            instance = new Features();
        }
        return instance;
    }

    /**
     * Reads the mask again. A missing, malformed or empty mask offers all three modes, so the form
     * always has at least one tab.
     */
    public final void reset() {
        int mask = 7;
        String value = AppContext.getInstance().getAppProperty("TravelModes");
        if (!StringUtil.isEmpty(value)) {
            try {
                // Only the three low bits count: "9" gives 1, driving only.
                mask = Integer.parseInt(value.trim()) & 7;
            } catch (NumberFormatException e) {
                mask = 7;
            }
        }
        // A mask with none of the three bits, such as "8", would leave no tab, so it falls back to
        // all modes.
        modes = (mask == 0) ? 7 : mask;
    }

    public static boolean hasDriving() {
        return (getInstance().modes & 1) != 0;
    }

    public static boolean hasTransit() {
        return (getInstance().modes & 2) != 0;
    }

    public static boolean hasWalking() {
        return (getInstance().modes & 4) != 0;
    }
}

package unnamed;

/**
 * Integer properties of the device: the descriptor's attributes first, then the platform's
 * system properties. The radio's cell identity (CELLID, LAC, MCC, MNC) comes this way.
 */
public final class AppProperties {

    private AppProperties() {
    }

    /**
     * The property parsed in the given radix, or -1 when it is absent or not a number.
     */
    public static int getInt(String name, int radix) {
        // A descriptor attribute wins over a system property of the same name.
        String value = AppContext.getInstance().getAppProperty(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        if (value == null) {
            return -1;
        }
        try {
            // The radix lets hex values parse; "1A2B" in radix 16 gives 6699. A stored "-1" cannot
            // be told apart from an absent property.
            return Integer.parseInt(value.trim(), radix);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

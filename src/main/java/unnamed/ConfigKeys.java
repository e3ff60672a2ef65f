package unnamed;

/**
 * Fixed patterns and keys of the start-up configuration.
 */
public final class ConfigKeys {
    /** Pattern of the splash hint line; {0} is the distribution title. */
    public static final String TITLE = "{0}";

    /**
     * Holds constants only, so the constructor stays private.
     */
    private ConfigKeys() {
    }
}

package unnamed;

/**
 * Soft-key commands of the directions panel, taken from the shared command badges.
 */
public final class CommandSet {
    /** "Back" (type BACK). */
    public static final Badge back = FontCatalog.subtitleFont;
    /** "Done" (type BACK), closes the options form. */
    public static final Badge done = FontCatalog.labelFont;
    /** "Menu", opens the options menu. */
    public static final Badge menu = FontCatalog.titleFont;

    private CommandSet() {
    }
}

package unnamed;

/**
 * Soft-key commands of the directions panel, taken from the shared command badges.
 */
public final class CommandSet {
    /** "Back" (type BACK). */
    public static final Badge back = FontCatalog.backCommand;
    /** "Done" (type BACK), closes the options form. */
    public static final Badge done = FontCatalog.doneCommand;
    /** "Select", the list's right soft key: MapController makes it the select key on the focused row. */
    public static final Badge menu = FontCatalog.SELECT_BADGE;

    /**
     * Holds shared command badges only, so the constructor is private and no instance is ever
     * made.
     */
    private CommandSet() {
    }
}

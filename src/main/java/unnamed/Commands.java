package unnamed;

/**
 * Soft-key commands of the options screen: Back on the primary (left) key, which the map screen
 * turns into the back key, and Select on the secondary one, which it turns into select.
 */
public final class Commands {
    public static final Badge PRIMARY = FontCatalog.backCancelCommand;
    public static final Badge SECONDARY = FontCatalog.SELECT_BADGE;

    /**
     * Holds constants only; no instance is ever made.
     */
    private Commands() {
    }
}

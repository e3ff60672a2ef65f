package unnamed;

/**
 * Soft-key commands of the options screen: OK on the primary key, Back on the secondary one.
 */
public final class Commands {
    public static final Badge PRIMARY = FontCatalog.footerFont;
    public static final Badge SECONDARY = FontCatalog.boldFont;

    private Commands() {
    }
}

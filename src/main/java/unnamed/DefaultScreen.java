package unnamed;

/**
 * Adds only its constructor and the favourite link label; everything else comes from
 * BaseSearchPanel.
 */
public final class DefaultScreen extends BaseSearchPanel implements CommandHandler {

    public DefaultScreen(MapController controller, NetworkSender view, NetworkSender status, Polygon shape) {
        super(controller, view, status, shape);
    }

    /** Label of the save-as-favourite link. */
    public String getTypeKey() {
        return hotkeyKey;
    }
}

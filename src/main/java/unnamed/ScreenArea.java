package unnamed;

/**
 * A map view area as seen by the map panels (implemented by NetworkSender in its view role).
 */
public interface ScreenArea {
}

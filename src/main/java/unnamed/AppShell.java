package unnamed;

/**
 * The application controller as seen by the map panels (implemented by MapController).
 */
public interface AppShell {
}

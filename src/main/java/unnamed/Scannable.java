package unnamed;

/**
 * Told by a location provider when it has a new scan (fix or state change).
 */
public interface Scannable {
    void onScan(int code, Persistable2 scanner);
}

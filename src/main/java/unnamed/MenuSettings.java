package unnamed;

import java.util.Vector;

/**
 * Polling settings of a route: how often to ask (in seconds), the route's area, and the pollers
 * registered on it.
 */
public final class MenuSettings {
    private final Vector pollers = new Vector();
    private final long refreshInterval;
    private ItemList bounds;

    public MenuSettings(long refreshInterval, ItemList bounds) {
        this.refreshInterval = refreshInterval;
        this.bounds = bounds;
    }

    public final long getRefreshInterval() {
        return refreshInterval;
    }

    public final ItemList getBounds() {
        return bounds;
    }

    /**
     * A poller already registered, by equals, is not added again, so each is held once.
     */
    public final void register(Pollable poller) {
        if (!pollers.contains(poller)) {
            pollers.addElement(poller);
        }
    }
}

package unnamed;

import java.util.Vector;

/**
 * A queue of named tasks ({name, argument} pairs) for the UI thread, and the parameters an
 * arrival-time request is built from.
 */
public final class ErrorMessages {
    private final Vector tasks = new Vector();
    public final MenuItem params;
    public final Object source;

    public ErrorMessages(MenuItem params, Object source) {
        this.params = params;
        this.source = source;
    }

    /**
     * EtaRequest.read queues its replies here, so tasks stay in the order the replies arrived.
     */
    public final synchronized void addTask(Object[] task) {
        tasks.addElement(task);
    }
}

package unnamed;

/**
 * A delayed action: dispatch(delay) hands the event to its listener once delay milliseconds have
 * passed, on a thread of its own. The listener consumes it, so it is delivered at most once.
 */
public final class ActionEvent implements Runnable {
    private final ActionListener listener;
    /**
     * Volatile so that a consume() from another thread is seen by the sleeping delivery thread.
     */
    private volatile boolean consumed;
    private int delay;

    public ActionEvent(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Delivers the event after delay milliseconds; a delay of 0 or less delivers it at once on
     * the calling thread.
     */
    public final void dispatch(int delay) {
        // An event that is already consumed is not delivered again.
        if (consumed) {
            return;
        }
        // Kept in a field because run() reads it on the new thread.
        this.delay = delay;
        if (delay <= 0) {
            listener.onAction(this);
        } else {
            new Thread(this).start();
        }
    }

    public final void run() {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // delivered early
        }
        // Checked after the wait, so a consume() during the wait cancels delivery. An interrupt
        // only shortens the wait.
        if (!consumed) {
            listener.onAction(this);
        }
    }

    public final void consume() {
        consumed = true;
    }
}

package unnamed;

/**
 * A small stack of reusable int buffers for width measurement; a buffer is taken with take and
 * handed back with give, so repeated measuring does not allocate.
 */
public final class Pool {
    private final int[][] buffers;
    private int count;

    public Pool(int size) {
        this.buffers = new int[size][];
    }

    public synchronized int[] take(int length) {
        while (this.count > 0) {
            int[] buffer = this.buffers[--this.count];
            this.buffers[this.count] = null;
            // A buffer shorter than length is dropped rather than put back, so the pool can shrink
            // to empty.
            if (buffer.length >= length) {
                return buffer;
            }
        }
        return new int[length];
    }

    public synchronized void give(int[] buffer) {
        // A buffer given to a full pool is dropped.
        if (buffer != null && this.count < this.buffers.length) {
            this.buffers[this.count++] = buffer;
        }
    }
}

package unnamed;

/**
 * A poller the route screen drives: position updates, timer ticks and results of its requests.
 */
public interface Pollable {
    void reset();

    boolean isReady();

    boolean canSend();

    void onUpdate(int index, MenuSettings settings);

    void onPosition(FormModel model);

    void onTick(ItemList bounds, MenuSettings settings);
}

/*
 * Callback with two handle overloads, each taking a Persistable2 item plus either an int code or
 * an ItemList.
 */
package unnamed;

public interface EventHandler {
    void handle(int code, Persistable2 item);

    void handle(ItemList list, Persistable2 item);
}

package unnamed;

/**
 * Receives a finished ServerMessage; implementers compare it against their own outstanding
 * request.
 */
public interface PageListener {
  void onRequestDone(ServerMessage response);

  /** The page data being loaded alongside has arrived. */
  void refresh();
}

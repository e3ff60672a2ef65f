package unnamed;

public interface MessageListener {
  /**
   * Called once per received message.
   */
  public void onMessage(HtmlDocument drawState, int validateCount, String drawState1, int flags, byte[] fieldType);
}

package unnamed;

public interface MessageListener {
  /**
   * Called once per received message.
   */
  public void onMessage(HtmlDocument source, int mode, String url, int kind, byte[] data);

  /**
   * A form is sent: mode 1 gets url (its query included), mode 2 posts data to it.
   */
  public void navigate(HtmlDocument source, int mode, String url, int kind, byte[] data);
}

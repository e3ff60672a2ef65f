package unnamed;

/**
 * Keeps the platform key in memory and in persistent storage.
 */
public final class PlatformKeyStore {

  private static String platformKey;

  /**
   * Storage is fetched once, when the class is initialized.
   */
  private static FileStore storage = AppContext.getInstance().getFileStore();

  /**
   * Sets the given key as platform key. Empty keys and the current key are
   * ignored.
   *
   * @param key the <code>key</code>.
   */
  public synchronized static void setPlatformKey(String key) {
    if (StringUtil.isEmpty(key)) {
      return;
    }
    if (key.equals(platformKey)) {
      return;
    }

    // The new key is written first. clearStorage then runs on every real key change before the
    // in-memory key is replaced.
    storage.writeFile("GlsPlatformKey", key.getBytes());
    storage.clearStorage();
    platformKey = key;
  }

  /**
   * Returns the platform key, reading it from storage on first use.
   *
   * @return the platform key, or an empty string if none is stored.
   */
  public synchronized static String getPlatformKey() {
    if (platformKey == null) {
      byte[] data = storage.readBytes("GlsPlatformKey");
      // Once read, an empty result is cached as "", so storage is not read again.
      platformKey = (data != null) ? new String(data) : "";
    }

    return platformKey;
  }

}

package unnamed;

public interface ByteSink
{
  /**
   * Stores the given bytes under the key.
   */
  void write(String key, byte[] value);
}

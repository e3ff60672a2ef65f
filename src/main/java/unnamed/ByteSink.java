/*
 * Callback interface that receives a byte array value along with its string key.
 */
package unnamed;

public interface ByteSink
{
  void onDataReceived(String key, byte[] value);
}

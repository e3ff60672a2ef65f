/*
 * Storage of byte arrays by file name, with write, append, read, size, listing, removal, flush and
 * clearing operations.
 */
package unnamed;

public interface FileStore {
    boolean writeFile(String filename, byte[] data);
    int writeFileAt(byte[] data, String filename);
    int appendFile(byte[] data, String filename);
    boolean tryRemoveFile(String key);
    void deleteFile(String key);
    void removeFile(String name);
    int getFileSize(String key);
    void clearStorage();
    void flush();
    String[] listFiles(String directory);
    byte[] readFile(String filename);
    byte[] readBytes(String filename);
    void put(String name, byte[] data);
}

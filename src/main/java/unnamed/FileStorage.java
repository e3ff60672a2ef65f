/*
 * Adapts a device file system to FileStore. clearStorage, flush, readBytes, writeFile and put are
 * passed straight to a wrapped store, while the other instance methods read, write, size, list and
 * delete files under a root URL. Each file is stored as "ds" plus a possibly escaped form of its
 * name. Every file method opens its own connection and closes it in a finally block, so the only
 * state shared between calls is the root path and the wrapped store. The static helpers report
 * whether file access exists and search the device roots for a writable directory.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.midlet.MIDlet;

public final class FileStorage implements FileStore {
    /**
     * Wrapped store that receives the five pass-through calls; the file methods never touch it.
     */
    private final FileStore delegate;
    private final String rootPath;

    public FileStorage(String rootPath, FileStore delegate) {
        this.delegate = delegate;
        this.rootPath = rootPath;
    }

    public final void clearStorage() {
        this.delegate.clearStorage();
    }

    public final void flush() {
        this.delegate.flush();
    }

    public final byte[] readBytes(String name) {
        return this.delegate.readBytes(name);
    }

    public final boolean writeFile(String name, byte[] value) {
        return this.delegate.writeFile(name, value);
    }

    public final void put(String name, byte[] value) {
        this.delegate.put(name, value);
    }

    /**
     * Needs the platform's FileConnection version property to be set and an access level other
     * than 0, so an undecided permission (-1) still counts as available.
     */
    public static boolean isFileApiAvailable(MIDlet midlet) {
        if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
            return false;
        }
        if (getFileAccessLevel(midlet) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Uses the MIDP checkPermission values (1 allowed, 0 denied, -1 unknown). A denial of either
     * permission wins, e.g. read 1 and write 0 gives 0, while read 1 and write -1 gives -1.
     */
    public static int getFileAccessLevel(MIDlet midlet) {
        int fileReadPerm = midlet.checkPermission("javax.microedition.io.Connector.file.read");
        int fileWritePerm = midlet.checkPermission("javax.microedition.io.Connector.file.write");
        if (fileReadPerm == 1 && fileWritePerm == 1) {
            return 1;
        } else if (fileReadPerm == 0 || fileWritePerm == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Opens the mapped file and deletes it if present. It returns false
     * only when the connection throws.
     */
    public final boolean tryRemoveFile(String dir) {
        try {
            removeFile(dir);
            return true;
        } catch (StorageException e) {
            return false;
        }
    }

    /**
     * Despite its name, this goes through writeFileAt, which replaces the whole file. It returns
     * the byte count on success, or the error code from the StorageException: -2 when free space
     * was smaller than the data, -1 otherwise.
     */
    public final int appendFile(byte[] dataToAppend, String fileName) {
        try {
            return this.writeFileAt(dataToAppend, fileName);
        } catch (StorageException e) {
            return e.errorCode;
        }
    }

    /**
     * Escaping happens only when the name holds a '/', so "a_b" becomes "dsa_b" unchanged apart
     * from the prefix. Once a slash is present, underscores are escaped as well.
     */
    private static String toStoreName(String original) {
        if (original.indexOf('/') != -1) {
            original = StringUtil.escapeChar(original, '/');
            original = StringUtil.escapeChar(original, '_');
        }
        return "ds" + original;
    }

    /**
     * The id is not run through toStoreName and matches as a prefix, so deleting "ab" also removes
     * "dsabc". An IOException ends the loop silently, and files deleted before it stay deleted.
     */
    public final void deleteFile(String fileId) {
        FileConnection root = null;
        try {
            root = (FileConnection) Connector.open(this.rootPath, Connector.READ_WRITE);
            Enumeration names = root.list("ds" + fileId + "*", false);
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                // Some platforms (MicroEmulator) ignore the list filter, so it is applied here too.
                if (!name.startsWith("ds" + fileId)) {
                    continue;
                }
                // Each entry gets its own connection, closed even when delete throws.
                FileConnection child = (FileConnection) Connector.open(this.rootPath + name, Connector.READ_WRITE);
                try {
                    child.delete();
                } finally {
                    child.close();
                }
            }
        } catch (IOException ignored) {
        } finally {
            AppContext.closeQuietly(root);
        }
    }

    /**
     * Returns -1 when the file cannot be opened or sized.
     */
    public final int getFileSize(String path) {
        FileConnection conn = null;
        String storeName = toStoreName(path);
        try {
            FileConnection f = (FileConnection) Connector.open(this.rootPath + storeName, Connector.READ);
            conn = f;
            long size = f.fileSize();
            // A size beyond int range wraps when cast, e.g. 2^31 becomes -2^31, so size exceeds
            // narrowed and Integer.MAX_VALUE is returned instead.
            int narrowed = (int) size;
            if (size <= narrowed) {
                return narrowed;
            }
            return Integer.MAX_VALUE;
        } catch (IOException ignored) {
            return -1;
        } finally {
            AppContext.closeQuietly(conn);
        }
    }

    /**
     * A null value is written as an empty file. Success returns the number of bytes written;
     * failures are thrown as StorageException.
     */
    public final int writeFileAt(byte[] value, String id) {
        String storeName = toStoreName(id);
        if (value == null) {
            value = new byte[0];
        }

        FileConnection conn = null;
        try {
            conn = (FileConnection) Connector.open(this.rootPath + storeName, Connector.READ_WRITE);
            // Deleting and creating afresh makes the file hold exactly value, with nothing left
            // over from a longer previous version.
            if (conn.exists()) {
                conn.delete();
            }

            conn.create();
            OutputStream os = conn.openOutputStream();
            try {
                os.write(value);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            // A non-null conn means the open succeeded, so free space can still be queried. For
            // example, 100 bytes free and 500 to write gives -2.
            if (conn != null) {
                String message = e.getMessage();
                if (conn.availableSize() < (long) value.length) {
                    throw new StorageException(message, -2);
                }
                throw new StorageException(message, -1);
            }
            throw new StorageException(e.getMessage(), -1);
        } catch (IllegalArgumentException e) {
            throw new StorageException(e.getMessage(), -1);
        } finally {
            AppContext.closeQuietly(conn);
        }
        return value.length;
    }

    /**
     * A file that does not exist is not an error; only I/O failures become StorageException -1.
     */
    public final void removeFile(String name) {
        FileConnection conn = null;
        String storeName = toStoreName(name);

        try {
            conn = (FileConnection) Connector.open(rootPath + storeName, Connector.READ_WRITE);
            if (conn.exists()) {
                conn.delete();
            }
        } catch (IOException e) {
            throw new StorageException(e.getMessage(), -1);
        } finally {
            AppContext.closeQuietly(conn);
        }

    }

    /**
     * Returns null when the file is missing or an I/O error occurs. Otherwise the whole file is
     * read into an array sized from fileSize.
     */
    public final byte[] readFile(String id) {
        FileConnection conn = null;
        String storeName = toStoreName(id);
        byte[] data = null;
        try {
            FileConnection f = (FileConnection) Connector.open(this.rootPath + storeName, Connector.READ);
            conn = f;
            if (f.exists()) {
                DataInputStream is = f.openDataInputStream();
                try {
                    data = new byte[(int) f.fileSize()];
                    is.readFully(data);
                } finally {
                    ProtoReader.closeQuietly(is);
                }
            }
            return data;
        } catch (IOException ignored) {
            return null;
        } catch (IllegalArgumentException ignored) {
            return data;
        } finally {
            AppContext.closeQuietly(conn);
        }
    }

    /**
     * Returns the matching names with "ds" removed but still in their stored, possibly escaped
     * form. Returns an empty array when the root cannot be listed.
     */
    public final String[] listFiles(String dirName) {
        FileConnection root = null;
        try {
            root = (FileConnection) Connector.open(this.rootPath, Connector.READ);
            Enumeration fileList = root.list("ds" + dirName + "*", false);
            Vector result = new Vector();
            while (fileList != null && fileList.hasMoreElements()) {
                String name = (String) fileList.nextElement();
                if (name.startsWith("ds" + dirName)) {
                    result.addElement(name.substring("ds".length()));
                }
            }
            String[] r = new String[result.size()];
            result.copyInto(r);
            return r;
        } catch (IOException ignored) {
            return new String[0];
        } finally {
            AppContext.closeQuietly(root);
        }
    }

    /**
     * Searches breadth-first for a place to create dirName. It starts from every root with more
     * than 0x100000 bytes (1,048,576) free and goes up to three slash levels deep. It returns the
     * URL of the first directory it finds or makes, or null. Any exception ends the whole search:
     * a SecurityException is logged under "JSR211" and anything else under "FLASH".
     */
    public static String findWritableDir(MIDlet midlet, String dirName) {
        try {
            Enumeration rootsEnum = FileSystemRegistry.listRoots();
            // The roots are already enumerated by this point, but searching stops unless read
            // permission is plainly granted.
            if (midlet.checkPermission("javax.microedition.io.Connector.file.read") != 1) {
                return null;
            }

            Vector directories = new Vector();

            while (rootsEnum.hasMoreElements()) {
                String root = (String) rootsEnum.nextElement();
                String rootUrl = "file:///" + root;
                FileConnection connection = null;
                try {
                    connection = (FileConnection) Connector.open(rootUrl, Connector.READ);
                    // continue still runs the finally block, so skipped roots are closed too.
                    if (connection.availableSize() <= 0x100000L) { // 1 MB or less free
                        continue;
                    }

                    directories.addElement(root);
                } finally {
                    AppContext.closeQuietly(connection);
                }
            }

            // Works as a FIFO queue, so shallower directories are tried before deeper ones.
            while (directories.size() > 0) {
                String root = (String) directories.elementAt(0);
                directories.removeElementAt(0);
                String rootUrl = "file:///" + root;
                FileConnection rootConnection = null;
                FileConnection newConn = null;

                try {
                    rootConnection = (FileConnection) Connector.open(rootUrl, Connector.READ_WRITE);
                    // The first writable directory wins, even though its subdirectories are never
                    // examined.
                    if (rootConnection.isDirectory() && rootConnection.canWrite()) {
                        newConn = (FileConnection) Connector.open(new StringBuffer().append(
                                rootConnection.getURL()).append(dirName).append("/").toString(), Connector.READ_WRITE);
                        int idx = 0;
                        // numbered names are tried while the name is taken by something unusable
                        while (newConn.exists() && (!newConn.canWrite() || !newConn.isDirectory())) {
                            idx += 1;
                            newConn.close();
                            newConn = (FileConnection) Connector.open(new StringBuffer().append(
                                    rootConnection.getURL()).append(dirName).append(idx).append("/").toString());
                        }
                        // Reaching this point means the name is free or already a writable
                        // directory, so mkdir runs only in the free case.
                        if (!newConn.exists()) {
                            newConn.mkdir();
                        }

                        // The URL is read before close, because a closed connection cannot report
                        // it.
                        String newUrl = newConn.getURL();
                        newConn.close();
                        return newUrl;
                    }

                    // depth of the directory, counted in slashes
                    int rootLevel = 0;
                    // Counts the slashes in the root-relative path, e.g. "e:/" is 1 and "e:/a/b/"
                    // is 3, so the latter is not expanded.
                    int slashIndex = root.indexOf('/', 0);
                    while (slashIndex != -1) {
                        slashIndex = root.indexOf('/', slashIndex + 1);
                        ++rootLevel;
                    }

                    if (rootLevel < 3) {
                        Enumeration subDirs = rootConnection.list();
                        while (subDirs != null && subDirs.hasMoreElements()) {
                            String subDir = (String) subDirs.nextElement();
                            FileConnection subFileConnection = null;
                            try {
                                subFileConnection = (FileConnection) Connector.open(rootConnection.getURL() + subDir,
                                                                                    Connector.READ);
                                if (subFileConnection.isDirectory()) {
                                    // Directory entries from list() carry their own trailing
                                    // slash, so appending gives a queue path such as "e:/a/".
                                    directories.addElement(
                                            new StringBuffer().append(root).append(subDir).toString());
                                }
                            } finally {
                                AppContext.closeQuietly(subFileConnection);
                            }
                        }
                    }
                } finally {
                    AppContext.closeQuietly(newConn);
                    AppContext.closeQuietly(rootConnection);
                }
            }
        } catch (SecurityException e) {
            EventLog.recordError("JSR211", e);
        } catch (Exception e) {
            EventLog.recordError("FLASH", e);
        }
        return null;
    }

}

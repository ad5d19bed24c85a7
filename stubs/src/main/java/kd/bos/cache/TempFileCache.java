/* Stand-in for the platform: the cache of uploaded files that a page has not saved yet. */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Puts a file in, as the upload page does, and gives its temp URL. */
    String saveAsUrl(String fileName, byte[] content);

    boolean exists(String url);

    /** The file's content, or null when the cache does not hold it. */
    InputStream getInputStream(String url);

    void remove(String url);

    /** Whether the file service may move the file straight out of the cache. */
    boolean supportTempToData(String url);
}

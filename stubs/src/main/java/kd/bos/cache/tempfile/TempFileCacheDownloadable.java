/* Stand-in for the platform: a temp-file cache whose files can be downloaded by their URL parameters. */
package kd.bos.cache.tempfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface TempFileCacheDownloadable {
    Content download(Map<String, String> params) throws IOException;

    interface Content {
        InputStream getInputStream();
    }
}

/* Stand-in for the platform: URLs under the base URL of the setting kd.url.base (e.g. http://localhost:8080/ierp). */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.url.base");
    }

    /** The download URL of a stored file; the path comes URL-encoded. */
    public static String getAttachmentFullUrl(String encodedPath) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + encodedPath;
    }
}

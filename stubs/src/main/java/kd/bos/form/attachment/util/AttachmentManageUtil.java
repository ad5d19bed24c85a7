/* Stand-in for the platform: the path of an attachment URL below the base URL. */
package kd.bos.form.attachment.util;

import kd.bos.url.UrlService;

public class AttachmentManageUtil {
    /** The URL less the base URL; download and preview URLs are cut alike. */
    public static String getPath(String url, boolean download) {
        String base = UrlService.getDomainContextUrl();
        return base != null && url.startsWith(base) ? url.substring(base.length()) : url;
    }
}

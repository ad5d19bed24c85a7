/*
 * Stand-in for the platform: attachment URLs. The guest parameter lets a URL be opened without a
 * session; a disposable URL carries a one-time token; parseUrl reads a temp URL's parameters.
 */
package kd.bos.form.attachment.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.mservice.attachment.DisposableUrlParam;
import kd.bos.url.UrlService;

public class AttachmentUrlUtil {
    private static final String TEMP_URL = "tempfile/download.do?";

    public static String appendFileUrlSecureGuestParam(String url) {
        return url + (url.contains("?") ? "&" : "?") + "guest=true";
    }

    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return UrlService.getAttachmentFullUrl(URLEncoder.encode(param.getPath(), StandardCharsets.UTF_8))
                + "&disposable=" + UUID.randomUUID().toString().replace("-", "");
    }

    /** The query parameters of a temp URL; any other URL gives an empty map. */
    public static Map<String, String> parseUrl(String url) {
        Map<String, String> params = new HashMap<>();
        if (url == null || !url.contains(TEMP_URL)) {
            return params;
        }
        for (String pair : url.substring(url.indexOf(TEMP_URL) + TEMP_URL.length()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}

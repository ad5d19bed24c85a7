/*
 * Stand-in for the platform's temp-file cache: files in memory, at URLs
 * <kd.url.base>/tempfile/download.do?configKey=tempfile.cache&id=<id>. Direct moves into the file
 * service are allowed when the setting kd.tempfile.direct is "true".
 */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.form.attachment.util.AttachmentUrlUtil;
import kd.bos.url.UrlService;

public class LocalTempFileCache implements TempFileCache, TempFileCacheDownloadable {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    @Override
    public String saveAsUrl(String fileName, byte[] content) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, content.clone());
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=tempfile.cache&id=" + id;
    }

    @Override
    public boolean exists(String url) {
        return files.containsKey(idOf(url));
    }

    @Override
    public InputStream getInputStream(String url) {
        byte[] content = files.get(idOf(url));
        return content == null ? null : new ByteArrayInputStream(content);
    }

    @Override
    public void remove(String url) {
        files.remove(idOf(url));
    }

    @Override
    public boolean supportTempToData(String url) {
        return Boolean.parseBoolean(System.getProperty("kd.tempfile.direct"));
    }

    @Override
    public Content download(Map<String, String> params) throws IOException {
        byte[] content = files.get(String.valueOf(params.get("id")));
        if (content == null) {
            throw new IOException("temp file not found: " + params.get("id"));
        }
        return () -> new ByteArrayInputStream(content);
    }

    private static String idOf(String url) {
        return String.valueOf(AttachmentUrlUtil.parseUrl(url).get("id"));
    }
}

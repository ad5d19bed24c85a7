/*
 * Stand-in for the platform's attachment file service: files under the folder of the setting
 * kd.fileservice.dir, at their paths. Preview copies lie under its "preview" subfolder.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.recover.FileDeleteItemExt;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.TempTransResult;

public class FileService {
    private final FileServiceExt fileServiceExt = new FileServiceExt();

    /** Stores the item's content at its path, or at a numbered new name when the path is taken and the item asks for it. */
    public String upload(FileItem item) {
        if (item.getInputStream() == null) {
            throw new IllegalArgumentException("no content for " + item.getPath());
        }
        String path = item.getPath();
        for (int i = 1; item.isCreateNewFileWhenExists() && exists(path); i++) {
            int dot = item.getPath().lastIndexOf('.');
            path = dot > item.getPath().lastIndexOf('/') ? item.getPath().substring(0, dot) + "(" + i + ")" + item.getPath().substring(dot)
                    : item.getPath() + "(" + i + ")";
        }
        try (InputStream in = item.getInputStream()) {
            Path file = resolve(path);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** Moves each item's temp file out of the temp-file cache into storage. */
    public List<TempTransResult> moveTempFile(List<FileItem> items) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<TempTransResult> results = new ArrayList<>(items.size());
        for (FileItem item : items) {
            item.setInputStream(cache.getInputStream(item.getTempFileUrl()));
            results.add(new TempTransResult(upload(item)));
            cache.remove(item.getTempFileUrl());
        }
        return results;
    }

    public boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    public long getFileSize(String path) {
        try {
            return Files.size(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void download(String path, OutputStream out, String userAgent) {
        try {
            Files.copy(resolve(path), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the file, unless the item says that something still refers to it. */
    public void delete(FileDeleteItemExt item) {
        if (!item.isRef()) {
            deleteFile(resolve(item.getPath()));
        }
    }

    public void deletePreviewWps(String path, Map<String, ?> previewParam) {
        deleteFile(resolve("preview/" + path));
    }

    public FileServiceExt getFileServiceExt() {
        return fileServiceExt;
    }

    private static void deleteFile(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path resolve(String path) {
        return Paths.get(System.getProperty("kd.fileservice.dir"), path.replaceFirst("^/+", ""));
    }
}

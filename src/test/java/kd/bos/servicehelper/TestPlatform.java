package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;

/**
 * Plays the platform's part for the tests: the settings, a registered bill form with its tables,
 * the upload page's temp files, and waiting for the background pool.
 */
public final class TestPlatform {
    public static final String ROUTE = "tk";
    public static final Path FILE_DIR;
    private static final AtomicInteger FORMS = new AtomicInteger();

    static {
        try {
            FILE_DIR = Files.createTempDirectory("kd-files");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("kd.user.id", "1001");
        System.setProperty("kd.user.name", "tester");
        System.setProperty("kd.tenant.id", "t1");
        System.setProperty("kd.account.id", "a1");
        System.setProperty("kd.lang", "zh_CN");
        System.setProperty("kd.url.base", "http://localhost:8080/ierp");
        System.setProperty("kd.fileservice.dir", FILE_DIR.toString());
    }

    private TestPlatform() {
    }

    /**
     * Registers a new bill form with panel "attachmentpanel" (drag flag as given), header field
     * "attfield", entry "entryentity" with field "entryatt", and sub-entry "subentryentity" with
     * field "subatt"; registering makes the bill's entry, sub-entry and relation tables. Gives the form number.
     */
    public static String registerBill(boolean dragAtm) {
        String form = "tk_bill" + FORMS.incrementAndGet();
        FormMetadata formMeta = new FormMetadata(form, form);
        formMeta.getItems().add(new AttachmentPanelAp("attachmentpanel", dragAtm));
        EntityMetadata entity = new EntityMetadata(form, "t_" + form, ROUTE)
                .addEntry("entryentity", "t_" + form + "_e", null)
                .addEntry("subentryentity", "t_" + form + "_s", "entryentity")
                .addAttachmentField(form, "attfield", "t_" + form + "_att")
                .addAttachmentField("entryentity", "entryatt", "t_" + form + "_eatt")
                .addAttachmentField("subentryentity", "subatt", "t_" + form + "_satt");
        MetadataDao.register(formMeta, entity);
        return form;
    }

    /** Puts a file into the temp-file cache as the upload page does; gives its temp URL. */
    public static String tempFile(String name, String content) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Stores a file in the file-service folder at the path; gives the path. */
    public static String storedFile(String path, String content) {
        try {
            Path file = FILE_DIR.resolve(path.replaceFirst("^/+", ""));
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean fileExists(String path) {
        return Files.isRegularFile(FILE_DIR.resolve(path.replaceFirst("^/+", "")));
    }

    public static String readFile(String path) {
        try {
            return Files.readString(FILE_DIR.resolve(path.replaceFirst("^/+", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until the background pool has run every task queued before this call. */
    public static void awaitPool() {
        try {
            SvcThreadPools.execute(() -> { }, SvcTaskType.ATTACHMENT_COMMON_TASK).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}

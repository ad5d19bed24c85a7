/*
 * Checks how AttachmentServiceHelper removes panel attachment rows and decides whether a stored
 * file is still referenced. Each test registers a fresh bill form through TestPlatform. It writes
 * bos_attachment rows through upload and, where needed, t_bas_filepathmapping rows through direct
 * SQL. It then calls remove, batchRemove or the ref-by-path checks. Row deletion is asserted
 * straight after the call, while file and mapping deletion is asserted only after
 * TestPlatform.awaitPool, since those happen in queued background work.
 */
package kd.bos.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Panel removal and file reference checks. */
public class RemoveTest {
    static final String PANEL = "attachmentpanel";

    /** A stored file at a fresh path with a leading slash. */
    public static String file() {
        // The random folder keeps each path unique, so a file kept or deleted by one test cannot
        // affect another. The t1/a1 prefix matches the tenant and account ids that TestPlatform
        // sets, and the path keeps its leading slash.
        return TestPlatform.storedFile("/t1/a1/" + UUID.randomUUID() + "/a.pdf", "x");
    }

    /**
     * Writes to the base route with plain SQL, so tests get mapping rows without going through any
     * helper. The type is always attach.
     */
    public static void mapping(String fileId, String path) {
        DB.execute(DBRoute.base, "INSERT INTO t_bas_filepathmapping (ffileid, fpath, ftype) VALUES (?, ?, ?)",
                new SqlParameter[]{new SqlParameter("ffileid", Types.VARCHAR, fileId),
                        new SqlParameter("fpath", Types.VARCHAR, path), new SqlParameter("ftype", Types.VARCHAR, "attach")});
    }

    /**
     * Counts mapping rows for the exact path string, so forms with and without a leading slash are
     * counted apart. Gives 0 if the query yields no row.
     */
    public static int mappings(String path) {
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM t_bas_filepathmapping WHERE fpath = ?",
                new SqlParameter[]{new SqlParameter("fpath", Types.VARCHAR, path)}, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    static void row(String form, Object pk, String panel, String uid, String url) {
        // Copies into a HashMap and an ArrayList so upload can change the attachment and the list,
        // which Map.of and List.of would refuse.
        Map<String, Object> att = new HashMap<>(Map.of("uid", uid, "name", "a.pdf", "size", 1, "url", url));
        AttachmentServiceHelper.upload(form, pk, panel, new ArrayList<>(List.of(att)));
    }

    /**
     * Counts one bill's rows across all of its panels, matched by form number and primary key.
     */
    static int rows(String form, Object pk) {
        return QueryServiceHelper.query("bos_attachment", "id", new QFilter[]{new QFilter("FBillType", "=", form),
                new QFilter("FInterID", "=", pk)}).size();
    }

    @Test
    void removeTakesTheRowAtOnceAndTheFreeFileOnThePool() {
        String form = TestPlatform.registerBill(false);
        String path = file();
        String other = file();
        // A mapping with a random file id gives the path one mapping row for the removal to
        // delete.
        mapping(UUID.randomUUID().toString(), path);
        row(form, 1L, PANEL, "u1", path);
        row(form, 1L, PANEL, "u2", other);
        // Removing by uid u1 deletes only that row, and does so at once, so u2's row remains
        // before the pool is awaited.
        AttachmentServiceHelper.remove(form, 1L, "u1");
        assertEquals(1, rows(form, 1L));
        // The stored file and its mapping go only in background work, so they are checked after
        // the pool drains. The other row's file stays.
        TestPlatform.awaitPool();
        assertFalse(TestPlatform.fileExists(path));
        assertEquals(0, mappings(path));
        assertTrue(TestPlatform.fileExists(other));
    }

    @Test
    void removeBillTakesEveryPanelAndDropsTempFilesFromTheCache() {
        String form = TestPlatform.registerBill(false);
        String temp = TestPlatform.tempFile("t.txt", "t");
        // Rows sit on two panels of pk 1 and one panel of pk 2. Removing by pk alone clears both
        // panels of pk 1 and leaves pk 2.
        row(form, 1L, PANEL, "u1", temp);
        row(form, 1L, "panel2", "u2", file());
        row(form, 2L, PANEL, "u3", file());
        AttachmentServiceHelper.remove(form, 1L);
        assertEquals(0, rows(form, 1L));
        assertEquals(1, rows(form, 2L));
        // The temp URL's cache entry is already gone here, before the pool is awaited.
        assertFalse(CacheFactory.getCommonCacheFactory().getTempFileCache().exists(temp));
        // Lets this test's queued file deletions finish before the next test runs.
        TestPlatform.awaitPool();
    }

    @Test
    void batchRemoveKeepsAFileAnotherRowStillRefersTo() {
        String form = TestPlatform.registerBill(false);
        String path = file();
        mapping(UUID.randomUUID().toString(), path);
        // Three rows, pks 1 to 3, share one path and one mapping. Once pks 1 and 2 are removed, pk
        // 3 still refers to the file, so the file and its single mapping survive the pool.
        for (long pk = 1; pk <= 3; pk++) {
            row(form, pk, PANEL, "u" + pk, path);
        }
        AttachmentServiceHelper.batchRemove(form, List.of(1L, 2L));
        assertEquals(0, rows(form, 1L) + rows(form, 2L));
        TestPlatform.awaitPool();
        assertTrue(TestPlatform.fileExists(path));
        assertEquals(1, mappings(path));
    }

    @Test
    void refByPathWhileAPanelRowHoldsTheFileInEitherSlashForm() {
        String form = TestPlatform.registerBill(false);
        String path = file();
        row(form, 1L, PANEL, "u1", path);
        // The path already starts with a slash, so this form has two slashes and the substring
        // below has none. Both find the row, so leading slashes do not matter to the look-up.
        assertEquals(1, AttachmentServiceHelper.getRefCollectionByPath("/" + path).size());
        assertTrue(AttachmentServiceHelper.checkRefByPath(path.substring(1)));
        // Once the bill's only row is removed and the pool drains, nothing refers to the path.
        AttachmentServiceHelper.remove(form, 1L);
        TestPlatform.awaitPool();
        assertFalse(AttachmentServiceHelper.checkRefByPath(path));
    }

    @Test
    void refByPathThroughMappingRowsByPathOrFileId() {
        String form = TestPlatform.registerBill(false);
        String path = file();
        String id = UUID.randomUUID().toString();
        // The row's url is the file id and the mapping holds the path without its slash. The check
        // by slashed path therefore reaches the row through the mapping's file id.
        mapping(id, path.substring(1));
        row(form, 1L, PANEL, "u1", id);
        assertTrue(AttachmentServiceHelper.checkRefByPath(path));
        String path2 = file();
        String id2 = UUID.randomUUID().toString();
        mapping(id2, path2);
        // Here the row holds the path and the check is given the mapped file id, so the check also
        // maps a file id to its path.
        row(form, 2L, PANEL, "u2", path2.substring(1));
        assertTrue(AttachmentServiceHelper.checkRefByPath("/" + id2));
        // An id with no mapping and no row gives false.
        assertFalse(AttachmentServiceHelper.checkRefByPath("/" + UUID.randomUUID()));
    }

    @Test
    void refByPathThroughAnAttachmentCenterRecord() {
        // The attachment-center look-up is on only while this property is set. The finally block
        // clears it so later tests see it unset.
        System.setProperty("kd.param.public.enableattachmentcenter", "true");
        try {
            String path = file();
            DynamicObject center = BusinessDataServiceHelper.newDynamicObject("bos_svc_attachment");
            center.set("number", UUID.randomUUID().toString());
            center.set("path", path);
            SaveServiceHelper.save(new DynamicObject[]{center});
            row(TestPlatform.registerBill(false), 1L, PANEL, "u1", path.substring(1));
            // The check gets the center record's number, not a path. It is resolved through the
            // record's path to the panel row saved without the leading slash.
            assertTrue(AttachmentServiceHelper.checkRefByPath(center.getString("number")));
        } finally {
            System.clearProperty("kd.param.public.enableattachmentcenter");
        }
    }
}

/*
 * Tests how AttachmentFieldServiceHelper saves attachment records. It covers new and changed
 * records through saveAttachments, the move of a page's temp records into the file service by
 * saveTempAttachments, single-file moves by saveTempToFileService, and the checks for temp records
 * whose cached file is gone. Records are read back by uid from bd_attachment, and operation log
 * rows from bos_attachment_oplog, through DataStore. Temp files go into the process-wide
 * TempFileCache through TestPlatform.tempFile. The system properties kd.tempfile.direct and
 * kd.param.public.compresspicsize are cleared after each test, so a setting made in one test does
 * not reach the next.
 */
package kd.bos.servicehelper.attachment;

import static kd.bos.servicehelper.TestPlatform.readFile;
import static kd.bos.servicehelper.TestPlatform.tempFile;
import static kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TestPlatform;

/** Saves, temp saves, temp-file moves and time-out checks of AttachmentFieldServiceHelper. */
class FieldSaveTest {
    /**
     * One bill form is registered for the whole class and shared by every test; random uids keep
     * each test's records apart.
     */
    private static final String FORM = TestPlatform.registerBill(false);
    /**
     * The same cache instance that the helper gets from CacheFactory, so tests can check and
     * remove temp files the helper reads.
     */
    private static final TempFileCache CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();

    @AfterEach
    void clear() {
        System.clearProperty("kd.tempfile.direct");
        System.clearProperty("kd.param.public.compresspicsize");
    }

    private static Map<String, Object> att(String uid, String name, String status, String url) {
        // The size 3 matches the three-byte contents the tests write, such as "one". attKey,
        // entityNum and client are the values that reappear in the Save log row. The map is
        // mutable so tests can add dragseq or change size.
        Map<String, Object> m = new HashMap<>(Map.of("uid", uid, "name", name, "status", status, "url", url, "size", 3));
        m.putAll(Map.of("attKey", "attfield", "entityNum", FORM, "client", "web"));
        return m;
    }

    private static String uid() {
        return UUID.randomUUID().toString();
    }

    @SafeVarargs
    private static List<DynamicObject> save(String page, Map<String, Object>... maps) {
        return saveAttachments(FORM, page, List.of(maps));
    }

    private static DynamicObject rec(String uid) {
        // The first bd_attachment row with the uid; get(0) throws if no record was saved.
        return DataStore.get().query("bd_attachment", new QFilter[]{new QFilter("uid", "=", uid)}, null).get(0);
    }

    /** Oplog rows of op ("1" Upload, "2" Save) for the uid's record: the values joined by "|". */
    private static List<String> log(String op, String uid, String... props) {
        // Selects log rows by operation type and record id, and turns each row into the named
        // properties joined by "|"; props ATTKEY and BILLPKID would give, say, "attfield|9".
        QFilter[] f = {new QFilter("OPTYPE", "=", op), new QFilter("ATTPKID", "=", rec(uid).getPkValue())};
        return DataStore.get().query("bos_attachment_oplog", f, null).stream()
                .map(r -> String.join("|", Arrays.stream(props).map(r::getString).toList())).toList();
    }

    // temp or official by URL, status word to code, attKey after the dash; Upload rows
    @Test
    void savesNewRecords() {
        // u+1 and u+2 append a digit to the uid, giving two distinct records. A temp-cache URL
        // with "uploading" should store tempfile "0" and status "A"; a plain path with "success"
        // should store "1" and "B".
        String u = uid();
        save("pg", att(u + 1, "a.txt", "uploading", tempFile("a.txt", "one")), att(u + 2, "b.txt", "success", "/x/b.txt"));
        DynamicObject t = rec(u + 1);
        assertEquals("0A", t.getString("tempfile") + t.getString("status"));
        assertEquals("1B", rec(u + 2).getString("tempfile") + rec(u + 2).getString("status"));
        assertEquals("attfield", t.getString("number").split("-")[1]);
        assertEquals(List.of("a.txt"), log("1", u + 1, "FILENAME"));
        assertEquals(List.of("b.txt"), log("1", u + 2, "FILENAME"));
    }

    // old records in drag order, updated if their status changed, precede the new one; its Upload row has its id
    @Test
    void updatesChangedOnlyAndReportsNewIds() {
        String u = uid();
        // The first save leaves a uploading and b successful; the second save changes only a's
        // status, so b's changed url must not be written.
        save("pg", att(u + 1, "a.txt", "uploading", "/x/a.txt"), att(u + 2, "b.txt", "success", "/x/b.txt"));
        Map<String, Object> a = att(u + 1, "a.txt", "success", "/y/a.txt");
        a.put("dragseq", 1);
        // a's dragseq 1 places it after b, whose map has none, and the new record c comes last.
        List<DynamicObject> all = save("pg", a, att(u + 2, "b.txt", "success", "/y/b.txt"), att(u + 3, "c.txt", "success", "/y/c.txt"));
        assertEquals(List.of(u + 2, u + 1, u + 3), all.stream().map(d -> d.getString("uid")).toList());
        assertEquals("/y/a.txtB", rec(u + 1).getString("url") + rec(u + 1).getString("status"));
        assertEquals("/x/b.txt", rec(u + 2).getString("url"));
        assertEquals(List.of("c.txt"), log("1", u + 3, "FILENAME"));
        // Updating a adds no second Upload row; only the row from its first save remains.
        assertEquals(List.of("a.txt"), log("1", u + 1, "FILENAME"));
    }

    // the page's successful temp records move, turn official; Save takes the Upload row's data
    @Test
    void pageSaveMovesTempRecords() {
        String u = uid();
        // The page id is u itself. The successful temp file should move, and the uploading one
        // should stay temp.
        save(u, att(u + 1, "a.txt", "success", tempFile("a.txt", "one")), att(u + 2, "b.txt", "uploading", tempFile("b.txt", "two")));
        // The page data arrives as JSON with the page id, bill id 9, bill number B9, form and app;
        // the Save log row below takes bill id and number from it.
        saveTempAttachments("{\"PageId\":\"" + u + "\",\"PkId\":9,\"BillNo\":\"B9\",\"formId\":\"" + FORM + "\",\"appId\":\"app\"}");
        DynamicObject a = rec(u + 1);
        // After the move the record is official (tempfile "1") and its pageid comes back empty, so
        // the concatenation is "1".
        assertEquals("1", a.getString("tempfile") + a.getString("pageid"));
        // The new path is built from tenant, account, app, form, attKey and the record id, and the
        // bytes must be readable at it.
        assertTrue(a.getString("url").startsWith("/t1/a1/app/" + FORM + "/attfield/" + a.getPkValue() + "/"));
        assertEquals("one", readFile(a.getString("url")));
        assertEquals("0", rec(u + 2).getString("tempfile"));
        assertEquals(List.of("attfield|" + FORM + "|web|9|B9"), log("2", u + 1, "ATTKEY", "BIZOBJ_id", "CLIENTTYPE", "BILLPKID", "BILLNO"));
    }

    // a bare page id: bill id "0", no bill number; a picture over compresspicsize takes its stored size
    @Test
    void pageSaveByBarePageId() {
        // compresspicsize 1 puts any picture over the limit, so p.png's claimed size 5000 is
        // replaced by its stored size 3.
        System.setProperty("kd.param.public.compresspicsize", "1");
        String u = uid();
        Map<String, Object> pic = att(u, "p.png", "success", tempFile("p.png", "one"));
        pic.put("size", 5000);
        save(u, pic);
        saveTempAttachments(u);
        assertEquals(3L, rec(u).getLong("size"));
        // A bare page id, not JSON, carries no bill, so the Save row has bill id "0" and an empty
        // bill number.
        assertEquals(List.of("0|"), log("2", u, "BILLPKID", "BILLNO"));
    }

    // the deprecated overload: tenant/account/pk/uuid/name, symbols replaced; download and upload
    @Test
    void movesOneFileByDownload() {
        String url = tempFile("a+b.txt", "one");
        // The deprecated overload builds tenant/account/pk/32-character id/name, with "+" in the
        // name replaced by "_".
        String path = saveTempToFileService(url, 7L, "a+b.txt");
        assertTrue(path.matches("/t1/a1/7/\\w{32}/a_b\\.txt"), path);
        assertEquals("one", readFile(path));
        // The move takes the file out of the cache, so moving the same URL again fails with
        // GET_TEMP_FILE_ERROR.
        assertFalse(CACHE.exists(url));
        KDException e = assertThrows(KDException.class, () -> saveTempToFileService(url, 7L, "a.txt"));
        assertEquals("GET_TEMP_FILE_ERROR", e.getErrorCode().getCode());
    }

    // with the direct setting the file service moves the file; the mock key names a stored file
    @Test
    void movesOneFileDirectOrMock() {
        // With kd.tempfile.direct "true" the cache reports supportTempToData, so the file service
        // moves the file itself.
        System.setProperty("kd.tempfile.direct", "true");
        String url = tempFile("a.txt", "one");
        String path = saveTempToFileService(new AttachmentFieldSaveDto("app", "f", "k", url, "9", 7L, "a.txt"));
        assertTrue(path.startsWith("/t1/a1/app/f/k/7/"), path);
        assertEquals("one", readFile(path));
        // A tempfile.mock URL whose id is an already stored path gives that path back unchanged,
        // without a second move.
        String mock = "/tempfile/download.do?configKey=tempfile.mock&id=" + path;
        assertEquals(path, saveTempToFileService(new AttachmentFieldSaveDto("app", "f", "k", mock, "9", 8L, "b.txt")));
    }

    // only the record whose file the cache dropped times out; a blank name is filled
    @Test
    void findsTimedOutTempFiles() {
        String u = uid();
        String url = tempFile("b.txt", "two");
        save(u, att(u + 1, "a.txt", "success", tempFile("a.txt", "one")), att(u + 2, "b.txt", "success", url));
        // Both files are still cached, so nothing has timed out yet.
        assertFalse(checkIfTempAttTimeOut(u));
        CACHE.remove(url);
        DynamicObject b = rec(u + 2);
        // b's name becomes a multi-language value holding only en_US; the time-out list must still
        // report "b.txt" as its name.
        b.set("name", Map.of("en_US", "b.txt"));
        DataStore.get().save(b);
        assertTrue(checkIfTempAttTimeOut(u));
        // Only b, whose file was removed from the cache, is listed; a still has its file.
        assertEquals(List.of(u + 2 + "b.txt"), getTimeOutAttList(u).stream().map(d -> d.getString("uid") + d.getString("name")).toList());
    }
}

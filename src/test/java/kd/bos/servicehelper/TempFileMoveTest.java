package kd.bos.servicehelper;

import static kd.bos.servicehelper.AttachmentServiceHelper.*;
import static kd.bos.servicehelper.TestPlatform.readFile;
import static kd.bos.servicehelper.TestPlatform.tempFile;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Temp saves, temp-file moves, file sizes and the upload cache of AttachmentServiceHelper. */
class TempFileMoveTest {
    private static final String FORM = TestPlatform.registerBill(false);
    private static final TempFileCache CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();

    @AfterEach
    void clear() {
        System.clearProperty("kd.tempfile.direct");
        System.clearProperty("kd.param.public.compresspicsize");
    }

    private static Map<String, Object> att(String uid, String name, Object size, String url) {
        return new HashMap<>(Map.of("uid", uid, "name", name, "size", size, "url", url));
    }

    private static String uid() {
        return UUID.randomUUID().toString();
    }

    private static List<DynamicObject> rows(String entity, String prop, Object value) {
        return DataStore.get().query(entity, new QFilter[]{new QFilter(prop, "=", value)}, null);
    }

    /** The bos_attachment row of the uid, as "panel|size|stored file content". */
    private static String row(String uid) {
        DynamicObject r = rows("bos_attachment", "FNUMBER", uid).get(0);
        return r.get("fattachmentpanel") + "|" + r.get("FATTACHMENTSIZE") + "|" + readFile(r.getString("FFileId"));
    }

    // two temp files move, a stored one is only reported; one Save call per panel
    @Test
    void savesPanelAttachments() {
        String u = uid();
        String url = tempFile("a.txt", "one");
        Map<String, Object> stored = att(u, "s.txt", 3, "/t1/a1/s.txt");
        stored.putAll(Map.of("id", 5L, "billno", "M"));
        Map<String, Object> map = Map.of("pa", List.of(att(u + 1, "a.txt", 3, url),
                att(u + 2, "b.txt", 3, tempFile("b.txt", "two"))), "p2", List.of(stored));
        saveTempAttachments("B", FORM, u, "app", map);
        assertEquals("pa|3|one", row(u + 1));
        assertEquals("pa|3|two", row(u + 2));
        assertTrue(CACHE.exists(url));
        // same uid, no bill number: row updated, the stored one takes its own billno
        map = Map.of("pa", List.of(att(u + 1, "a.txt", 3, tempFile("a.txt", "uno"))), "p2", List.of(stored));
        saveTempAttachments(FORM, u, "app", map);
        assertEquals("pa|3|uno", row(u + 1));
        assertEquals(2, rows("bos_attachment", "FInterID", u).size());
        assertEquals(List.of("2Bp2", "2Bpa", "2Bpa", "2Mp2"), rows("bos_attachment_oplog", "BILLPKID", u)
                .stream().map(r -> r.getString("OPTYPE") + r.getString("BILLNO") + r.getString("ATTKEY")).sorted().toList());
    }

    // a picture over compresspicsize: a new row takes its stored size, an updated row the limit
    @Test
    void bigPictureSize() {
        System.setProperty("kd.param.public.compresspicsize", "1");
        String u = uid();
        for (String size : new String[]{"3", "1024"}) {
            Map<String, Object> pic = att(u, "p.png", 5000, tempFile("p.png", "one"));
            saveTempAttachments(FORM, u, "app", Map.of("pa", List.of(pic)));
            assertEquals("pa|" + size + "|one", row(u));
        }
    }

    // the page's rows join the bill and their temp files are uploaded; stored paths stay
    @Test
    void pageRowsJoinBill() {
        String u = uid();
        String url = tempFile("a.txt", "one");
        uploadTemp(FORM, u, "k", List.of(att(u + 1, "a.txt", 3, url)));
        saveTempAttachments(FORM, u, u);
        assertEquals("k|3|one", row(u + 1));
        assertNull(rows("bos_attachment", "FInterID", u).get(0).get("FTEMPPAGEID"));
        assertFalse(CACHE.exists(url));
        String v = uid();
        uploadTemp(FORM, v, "k", List.of(
                att(v + 1, "b.txt", 3, tempFile("b.txt", "two")), att(v + 2, "c.txt", 3, "/public/attachment/c.txt")));
        saveTempAttachments(v, v);
        assertEquals("k|3|two", row(v + 1));
        DynamicObject c = rows("bos_attachment", "FNUMBER", v + 2).get(0);
        assertEquals(v + "/public/attachment/c.txt", c.getString("FInterID") + c.getString("FFileId"));
    }

    // download and upload (setting off): the delete flag decides the temp entry; a lost one throws
    @Test
    void movesByDownload() {
        String url = tempFile("a.txt", "one");
        String path = saveTempToFileService(url, "app", "f", 7, "a.txt");
        assertTrue(path.startsWith("/t1/a1/app/f/attachmentpanel/7/"), path);
        assertEquals("one", readFile(path));
        assertTrue(CACHE.exists(url));
        saveTempToFileService(url, "app", "f", 7, "a.txt", true);
        assertFalse(CACHE.exists(url));
        KDException e = assertThrows(KDException.class, () -> saveTempToFileService(url, "app", "f", 7, "a.txt"));
        assertEquals("GET_TEMP_FILE_ERROR", e.getErrorCode().getCode());
    }

    // with the direct setting the file service moves the file; the mock key names a stored file
    @Test
    void movesDirectOrMock() {
        System.setProperty("kd.tempfile.direct", "true");
        String url = tempFile("a.txt", "one");
        String path = saveTempToFileService(url, "app", "f", "k", 7, "a.txt", false, true);
        assertTrue(path.startsWith("/t1/a1/app/f/k/7/"), path);
        assertEquals("one", readFile(path));
        String mock = "/tempfile/download.do?configKey=tempfile.mock&id=" + path;
        assertEquals(path, saveTempToFileService(mock, "app", "f", 7, "b.txt", false, true));
    }

    // an encoded path is decoded; a missing file throws with its path
    @Test
    void fileSizeByPath() throws Exception {
        TestPlatform.storedFile("/t1/p12/a b.txt", "12345");
        assertEquals(5, getFileSizeByPath(URLEncoder.encode("/t1/p12/a b.txt", StandardCharsets.UTF_8)));
        Exception e = assertThrows(Exception.class, () -> getFileSizeByPath("/t1/p12/none.txt"));
        assertTrue(e.getMessage().contains("/t1/p12/none.txt"));
    }

    // uploads are appended to the panel's cached list and all stamped; temp by URL or flag
    @Test
    void cacheJsonAndTempFlag() {
        Map<String, Object> first = att("c1", "a.txt", 3, "/a.txt");
        first.put("uploadTime", 1700000000000L);
        Map<String, Object> second = att("c2", "b.txt", 3, "/b.txt");
        String json = getCacheJsonString("k", List.of(second), getCacheJsonString("k", List.of(first), ""));
        List<Map<?, ?>> list = (List<Map<?, ?>>) SerializationUtils.fromJsonString(json, Map.class).get("k");
        assertEquals(List.of("c1", "c2"), list.stream().map(m -> m.get("uid")).toList());
        assertEquals(1700000000000L, list.get(0).get("createdate"));
        assertTrue(list.get(1).containsKey("creator") && second.containsKey("createdate"));
        assertTrue(isTempAttachment(att("t", "t.txt", 3, tempFile("t.txt", "x"))));
        assertTrue(isTempAttachment(Map.of("tempBotpAttachment", true)));
        assertFalse(isTempAttachment(first));
    }
}

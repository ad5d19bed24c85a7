/*
 * Tests the panel rows kept in bos_attachment through AttachmentServiceHelper: uploads and updates
 * by uid, temp rows of a page, reads with download and preview URLs, drag ordering, export and API
 * reads, edits of one row, and single-row look-ups. Files are stored through TestPlatform under
 * paths containing a space and a plus sign, so the expected URLs must be URL-encoded. Row uids
 * have the form "form-suffix", and the helpers strip the form prefix to compare suffixes. Settings
 * changed by a test are cleared after it.
 */
package kd.bos.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/** Panel rows (bos_attachment): upload, temp rows, reads, exports, edits and look-ups. */
class PanelRowsTest {
    /**
     * Static fields start in textual order, so this one loads TestPlatform before any other field
     * or test runs.
     */
    private static final java.nio.file.Path FILES = TestPlatform.FILE_DIR; // settings first
    /**
     * Expected download URLs are this prefix plus the URL-encoded stored path.
     */
    private static final String DOWNLOAD = "http://localhost:8080/ierp/attachment/download.do?path=";
    private static final String PANEL = "attachmentpanel";
    /**
     * Set to "false", uploads with blank or temp URLs are refused; when unset they are stored.
     */
    private static final String ERR_URL = "kd.param.custom.SVC_ATT_UPLOAD_ERRURL";
    /**
     * Set to "true", reads add a preview URL for file types that allow one.
     */
    private static final String PREVIEW = "fileserver.attachment.preview";

    /**
     * Clearing both switches after each test keeps one test's setting out of the next.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty(ERR_URL);
        System.clearProperty(PREVIEW);
    }

    private static Map<String, Object> att(String uid, String name, Object url) {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);
        map.put("name", name);
        map.put("size", 5);
        map.put("url", url);
        return map;
    }

    private static String path(String form, String uid) {
        // The space and plus sign test the encoding: for form "f" and uid "f-a", URLEncoder gives
        // "%2Ft1%2Fa1%2Ff%2Ff-a+%2B.pdf".
        return "/t1/a1/" + form + "/" + uid + " +.pdf";
    }

    /** Uploads one stored file "uid +.pdf" per uid (uid = form-s) to the bill's panel, one call each. */
    private static void upload(String form, Object pk, String panel, String... suffixes) {
        for (String s : suffixes) {
            String uid = form + "-" + s;
            String url = TestPlatform.storedFile(path(form, uid), uid);
            AttachmentServiceHelper.upload(form, pk, panel, new ArrayList<>(List.of(att(uid, uid + ".pdf", url))));
        }
    }

    private static List<DynamicObject> rows(String form) {
        // The uid is stored in FNUMBER, so sorting by it puts suffix "a" before "b". Tests then
        // index rows in that order.
        return ORM.create().getByFilter("bos_attachment", new QFilter[]{new QFilter("FBillType", QCP.equals, form)}, "FNUMBER ASC");
    }

    private static DynamicObject row(String form, String suffix) {
        return rows(form).stream().filter(r -> (form + "-" + suffix).equals(r.getString("FNUMBER"))).findFirst().orElse(null);
    }

    private static List<String> uids(String form, List<Map<String, Object>> maps) {
        // Drops "form-" from each uid, e.g. form "f" and uid "f-a" give "a".
        return maps.stream().map(m -> String.valueOf(m.get("uid")).substring(form.length() + 1)).collect(Collectors.toList());
    }

    private static String url(String form, String suffix) {
        return DOWNLOAD + URLEncoder.encode(path(form, form + "-" + suffix), StandardCharsets.UTF_8);
    }

    /** Gives the rows drag sequences 1, 2, ... in the order of the suffixes. */
    private static void drag(String form, String... suffixes) {
        List<Map<String, Object>> data = new ArrayList<>();
        // Drag sequences start at 1 in the order given, e.g. c, a, b get 1, 2, 3.
        for (int i = 0; i < suffixes.length; i++) {
            data.add(Map.of("attPkId", row(form, suffixes[i]).getPkValue(), "dragseq", i + 1));
        }
        AttachmentServiceHelper.saveDragSeq(data);
    }

    @Test
    void uploadStoresRowsAndUpdatesThemByUid() {
        String form = TestPlatform.registerBill(false);
        String pathA = TestPlatform.storedFile(path(form, "a"), "a");
        AttachmentServiceHelper.upload(form, 7L, PANEL, new ArrayList<>(List.of(
                att(form + "-a", "a.pdf", pathA), att(form + "-b", "b.pdf", TestPlatform.storedFile(path(form, "b"), "b")))));
        List<DynamicObject> rows = rows(form);
        assertEquals(2, rows.size());
        DynamicObject a = rows.get(0);
        assertEquals("7", a.getString("FInterID"));
        assertEquals(PANEL, a.getString("fattachmentpanel"));
        assertEquals("a.pdf", a.getString("FAttachmentName"));
        assertEquals("pdf", a.getString("FExtName"));
        assertEquals("5", a.getString("FATTACHMENTSIZE"));
        assertEquals(pathA, a.getString("FFileId"));

        AttachmentServiceHelper.upload(form, 7L, PANEL, new ArrayList<>(List.of(att(form + "-a", "new.txt", pathA))));
        rows = rows(form);
        assertEquals(2, rows.size());
        assertEquals(a.getPkValue(), rows.get(0).getPkValue());
        assertEquals("new.txt", rows.get(0).getString("FAttachmentName"));
        assertEquals("txt", rows.get(0).getString("FExtName"));
        assertEquals("b.pdf", rows.get(1).getString("FAttachmentName"));
    }

    @Test
    void uploadLogsBlankAndTempUrlsUnlessTheParameterRefusesThem() {
        // With the parameter "false" the blank URL of the second file and the temp URL of the
        // third make the upload throw. The message lists the 1-based positions {2,3} and nothing
        // is saved. Without the parameter all three are stored.
        String form = TestPlatform.registerBill(false);
        List<Map<String, Object>> list = new ArrayList<>(List.of(att(form + "-a", "a.pdf", TestPlatform.storedFile(path(form, "a"), "a")),
                att(form + "-b", "b.pdf", " "), att(form + "-c", "c.pdf", TestPlatform.tempFile("c.pdf", "c"))));
        System.setProperty(ERR_URL, "false");
        KDException e = assertThrows(KDException.class, () -> AttachmentServiceHelper.upload(form, 1L, PANEL, list));
        assertTrue(e.getMessage().contains("{2,3}"), e.getMessage());
        assertTrue(rows(form).isEmpty());

        System.clearProperty(ERR_URL);
        AttachmentServiceHelper.upload(form, 1L, PANEL, list);
        assertEquals(3, rows(form).size());
    }

    @Test
    void tempRowsAreAddedUpdatedReadAndRemoved() {
        // The second uploadTemp reuses uid b, so it renames that temp row to c.pdf instead of
        // adding one. Rows are per page, so another page id reads nothing, and removeTemp drops
        // one row by uid.
        String form = TestPlatform.registerBill(false);
        String page = form + "-page";
        String pathA = TestPlatform.storedFile(path(form, form + "-a"), "a");
        AttachmentServiceHelper.uploadTemp(form, page, PANEL, new ArrayList<>(List.of(att(form + "-a", "a.pdf", pathA), att(form + "-b", "b.pdf", pathA))));
        AttachmentServiceHelper.uploadTemp(form, page, PANEL, new ArrayList<>(List.of(att(form + "-b", "c.pdf", pathA))));

        List<Map<String, Object>> temp = AttachmentServiceHelper.getTempAttachments(form, page, PANEL);
        assertEquals(List.of("a", "b"), uids(form, temp));
        Map<String, Object> a = temp.get(0);
        assertEquals(url(form, "a") + "&guest=true", a.get("url"));
        assertEquals("tester", String.valueOf(a.get("creator")));
        // createtimestr is createdate, in epoch milliseconds, formatted as "yyyy-MM-dd HH:mm:ss".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date((Long) a.get("createdate"))), a.get("createtimestr"));
        assertEquals("c.pdf", temp.get(1).get("name"));
        assertTrue(AttachmentServiceHelper.getTempAttachments(form, page + "x", PANEL).isEmpty());

        AttachmentServiceHelper.removeTemp(form, page, form + "-a");
        assertEquals(List.of("b"), uids(form, AttachmentServiceHelper.getTempAttachments(form, page, PANEL)));
    }

    @Test
    void getAttachmentsReadsTheBillsPanelRowsWithUrls() {
        // With tempAccess false the URL has no guest flag, while the three-argument read adds
        // "&guest=true". Reads keep to the bill and panel asked for, a bill without rows reads
        // empty, and the array form skips a null pk and keys its map by pk text.
        String form = TestPlatform.registerBill(false);
        upload(form, 3L, PANEL, "a");
        upload(form, 3L, "otherpanel", "o");
        upload(form, 4L, PANEL, "f");

        Map<String, Object> a = AttachmentServiceHelper.getAttachments(form, 3L, PANEL, false).get(0);
        assertEquals(url(form, "a"), a.get("url"));
        assertEquals(path(form, form + "-a"), a.get("relativeUrl"));
        assertEquals(5L, a.get("size"));
        assertEquals(form + "-a", a.get("uid"));
        assertEquals(form + "-a.pdf", a.get("name"));
        assertEquals(row(form, "a").getPkValue(), a.get("attPkId"));
        assertEquals("tester", String.valueOf(a.get("creator")));
        assertEquals(1001L, a.get("createUserId"));

        List<Map<String, Object>> plain = AttachmentServiceHelper.getAttachments(form, 3L, PANEL);
        assertEquals(List.of("a"), uids(form, plain));
        assertEquals(url(form, "a") + "&guest=true", plain.get(0).get("url"));
        assertTrue(AttachmentServiceHelper.getAttachments(form, 5L, PANEL, true).isEmpty());
        Map<String, List<Map<String, Object>>> byBill = AttachmentServiceHelper.getAttachments(form, new Object[]{3L, null, 4L}, PANEL, true);
        assertEquals(Set.of("3", "4"), byBill.keySet());
        assertEquals(url(form, "f") + "&guest=true", byBill.get("4").get(0).get("url"));
    }

    @Test
    void readsFollowDragOrderOnlyWhenThePanelAsks() {
        // The fifth argument true returns rows by drag sequence (c, a, b); false or omitted gives
        // a, b, c. Export reads follow drag sequence for the form registered with true and not for
        // the one registered with false.
        String form = TestPlatform.registerBill(true);
        upload(form, 1L, PANEL, "a", "b", "c");
        drag(form, "c", "a", "b");
        Object[] pks = {1L};
        assertEquals(List.of("c", "a", "b"), uids(form, AttachmentServiceHelper.getAttachments(form, pks, PANEL, false, true).get("1")));
        assertEquals(List.of("a", "b", "c"), uids(form, AttachmentServiceHelper.getAttachments(form, pks, PANEL, false, false).get("1")));
        assertEquals(List.of("a", "b", "c"), uids(form, AttachmentServiceHelper.getAttachments(form, pks, PANEL, false).get("1")));
        assertEquals(List.of("c", "a", "b"), uids(form, AttachmentServiceHelper.getAttachmentsByExport(form, pks, PANEL).get("1")));

        String plain = TestPlatform.registerBill(false);
        upload(plain, 1L, PANEL, "a", "b", "c");
        drag(plain, "c", "a", "b");
        assertEquals(List.of("a", "b", "c"), uids(plain, AttachmentServiceHelper.getAttachmentsByExport(plain, pks, PANEL).get("1")));
    }

    private static Map<String, Object> previews(String form, boolean tempAccess) {
        Map<String, Object> urls = new HashMap<>();
        for (Map<String, Object> m : AttachmentServiceHelper.getAttachments(form, 1L, PANEL, tempAccess)) {
            urls.put(String.valueOf(m.get("uid")).substring(form.length() + 1), m.get("previewurl"));
        }
        return urls;
    }

    @Test
    void previewUrlOnlyWhenThePreviewSwitchAndTypeAllowIt() {
        // Without the preview switch no preview URL is given. With it, the pdf gets the download
        // URL with preview.do, the zip gets none, and tempAccess true appends the guest flag.
        String form = TestPlatform.registerBill(false);
        upload(form, 1L, PANEL, "a");
        String zip = TestPlatform.storedFile("/t1/a1/" + form + "/z.zip", "z");
        AttachmentServiceHelper.upload(form, 1L, PANEL, new ArrayList<>(List.of(att(form + "-z", "z.zip", zip))));
        String preview = url(form, "a").replace("download.do", "preview.do");
        assertNull(previews(form, false).get("a"));

        System.setProperty(PREVIEW, "true");
        Map<String, Object> urls = previews(form, false);
        assertEquals(preview, urls.get("a"));
        assertNull(urls.get("z"));
        assertEquals(preview + "&guest=true", previews(form, true).get("a"));
    }

    @Test
    void rowsWithoutPanelKeyAreFilledInOnRead() {
        // A row uploaded without a panel key is still read under the panel asked for, and the read
        // writes that key back into the stored row.
        String form = TestPlatform.registerBill(false);
        upload(form, 1L, null, "a");
        List<Map<String, Object>> read = AttachmentServiceHelper.getAttachments(form, 1L, PANEL, false);
        assertEquals(List.of("a"), uids(form, read));
        assertEquals(PANEL, read.get(0).get("fattachmentpanel"));
        assertEquals(PANEL, row(form, "a").getString("fattachmentpanel"));
    }

    @Test
    void exportAndApiReads() {
        // The API read joins one panel's guest URLs with commas in upload order (b, then a) and
        // rejects an empty pk. Export reads return raw stored paths across panels sorted by uid,
        // while the per-bill form keeps to one panel. Of bills "5" and "7", only "5" has rows.
        String form = TestPlatform.registerBill(false);
        upload(form, 5L, PANEL, "b", "a");
        upload(form, 5L, "otherpanel", "c");
        upload(form, 6L, PANEL, "d");

        Map<String, String> api = AttachmentServiceHelper.getAttachmentsForApi(form, 5L);
        assertEquals(Set.of(PANEL, "otherpanel"), api.keySet());
        assertEquals(url(form, "b") + "&guest=true," + url(form, "a") + "&guest=true", api.get(PANEL));
        assertThrows(IllegalArgumentException.class, () -> AttachmentServiceHelper.getAttachmentsForApi(form, ""));

        List<Map<String, Object>> all = AttachmentServiceHelper.getAttachmentsByExport(form, 5L);
        assertEquals(List.of("a", "b", "c"), uids(form, all));
        assertEquals(path(form, form + "-a"), all.get(0).get("url"));
        assertEquals("otherpanel", all.get(2).get("fattachmentpanel"));
        Map<String, List<Map<String, Object>>> byBill = AttachmentServiceHelper.getAttachmentsByExport(form, new Object[]{5L, 6L}, PANEL);
        assertEquals(List.of("a", "b"), uids(form, byBill.get("5")));
        assertEquals(List.of("d"), uids(form, byBill.get("6")));
        assertEquals(Set.of("5"), AttachmentServiceHelper.filterExistAttachmentByExport(form, Set.of("5", "7")));
    }

    @Test
    void editsChangeOnlyTheChosenRow() {
        // With only a uid, mark and rename change the row of that uid. When a pk is also given,
        // the row with that pk changes even though the uid is a's. Dragging only b leaves a at
        // sequence 0.
        String form = TestPlatform.registerBill(false);
        upload(form, 1L, PANEL, "a", "b");
        String pkB = String.valueOf(row(form, "b").getPkValue());
        AttachmentServiceHelper.mark(form + "-a", "by uid");
        AttachmentServiceHelper.mark(form + "-a", "by pk", pkB);
        AttachmentServiceHelper.rename(form + "-a", "r.pdf");
        AttachmentServiceHelper.rename(form + "-a", "s.pdf", pkB);
        drag(form, "b");

        DynamicObject a = row(form, "a");
        DynamicObject b = row(form, "b");
        assertEquals("by uid", a.getString("fdescription"));
        assertEquals("by pk", b.getString("fdescription"));
        assertEquals("r.pdf", a.getString("FAttachmentName"));
        assertEquals("s.pdf", b.getString("FAttachmentName"));
        assertEquals(0, a.getInt("dragseq"));
        assertEquals(1, b.getInt("dragseq"));
    }

    @Test
    void lookUpsOfOneRow() {
        // The creator look-up by uid returns the row with its FCREATEMEN loaded. The info look-up
        // by pk fills the bean, and a pk of -1 with no row gives an empty bean.
        String form = TestPlatform.registerBill(false);
        upload(form, 1L, PANEL, "a");
        DynamicObject row = AttachmentServiceHelper.getAttCreatorByUID(form + "-a");
        assertEquals("tester", String.valueOf(row.getDynamicObject("FCREATEMEN").get("name")));

        AttachmentDto dto = AttachmentServiceHelper.getAttachmentInfoByAttPk(row.getPkValue());
        assertEquals(row.getPkValue(), dto.getAttPk());
        assertEquals(AttachmentType.attachmentpanel, dto.getAttachmentType());
        assertEquals(form + "-a.pdf", dto.getFilename());
        assertEquals(5, dto.getSize());
        assertEquals("1001", dto.getCreateUserId());
        assertEquals(path(form, form + "-a"), dto.getResourcePath());
        assertNotNull(dto.getCreateTime());

        AttachmentDto none = AttachmentServiceHelper.getAttachmentInfoByAttPk(-1L);
        assertNull(none.getAttPk());
        assertNull(none.getFilename());
    }
}

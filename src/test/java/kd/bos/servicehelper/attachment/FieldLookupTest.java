/*
 * Checks AttachmentFieldServiceHelper against attachment-field records in bd_attachment. It covers
 * the has-attachment-field check, batch preview URLs, edits to description, name and drag order,
 * and look-ups by uid or primary key. record saves one header-field upload for the shared form
 * under a given page id, with a uid made unique by N. load rereads the stored row. The preview
 * test turns fileserver.attachment.preview on, and clear turns it off after each test.
 */
package kd.bos.servicehelper.attachment;

import static kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mservice.attachment.AttachmentType;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TestPlatform;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Attachment-field check, preview URLs, edits and look-ups. */
class FieldLookupTest {
    /**
     * One bill shared by all tests. Its attfield header field is what makes checkIfHasAttProp
     * true.
     */
    static final String FORM = TestPlatform.registerBill(false);
    static final AtomicInteger N = new AtomicInteger();
    /**
     * Root of the download and preview URLs under the kd.url.base that TestPlatform sets.
     */
    static final String BASE = "http://localhost:8080/ierp/attachment/";

    @AfterEach
    void clear() {
        System.clearProperty("fileserver.attachment.preview");
    }

    /** One uploaded header-field record, saved as the page saves it. */
    static DynamicObject record(String name, String url, String pageId) {
        Map<String, Object> att = new HashMap<>();
        // The counter keeps uids distinct across tests, since they all save to the same form.
        att.put("uid", "fieldlookup-" + N.incrementAndGet());
        att.put("name", name);
        att.put("size", 5);
        att.put("url", url);
        att.put("status", "success");
        att.put("attKey", "attfield");
        att.put("entityNum", FORM);
        // Takes the first saved record, the only one here.
        return saveAttachments(FORM, pageId, List.of(att)).get(0);
    }

    static DynamicObject load(DynamicObject row) {
        // Reads the row again from bd_attachment, so checks see what an edit stored rather than
        // the in-memory record.
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), "bd_attachment");
    }

    /**
     * The expected per-id entry: enablePreView plus either preViewUrl or errMsg.
     */
    static Map<String, Object> result(boolean enable, String key, String value) {
        return Map.of("enablePreView", enable, key, value);
    }

    @Test
    void attachmentFieldCheck() {
        assertTrue(checkIfHasAttProp(FORM));
        String plain = "fieldlookup_plain";
        // A form registered with no attachment field gives false.
        MetadataDao.register(new FormMetadata(plain, plain), new EntityMetadata(plain, "t_" + plain, TestPlatform.ROUTE));
        assertFalse(checkIfHasAttProp(plain));
    }

    @Test
    void previewUrls() {
        long pdf = record("a b.pdf", "/t1/a b.pdf", "p1").getLong("id");
        long full = record("c.pdf", BASE + "download.do?path=%2Ft1%2Fc.pdf&guest=true", "p1").getLong("id");
        long doc = record("d.doc", "/t1/d.doc", "p1").getLong("id");
        long temp = record("t.pdf", TestPlatform.tempFile("t.pdf", "x"), "p1").getLong("id");
        // Covers a plain path with a space, a full download URL, a doc file and a temp file.
        long[] ids = {pdf, full, doc, temp};

        Map<String, Object> off = getBatchAttPreUrlByIds(ids);
        // With preview off, each id maps to a disabled result carrying the not-enabled message.
        assertEquals(result(false, "errMsg", "当前系统未开启预览功能"), off.get(String.valueOf(pdf)));

        System.setProperty("fileserver.attachment.preview", "true");
        Map<String, Object> on = getBatchAttPreUrlByIds(ids);
        assertEquals(4, on.size());
        // A plain path becomes preview.do with the encoded path and guest=true. A full download.do
        // URL becomes preview.do with its query kept.
        assertEquals(result(true, "preViewUrl", BASE + "preview.do?path=%2Ft1%2Fa+b.pdf&guest=true"), on.get(String.valueOf(pdf)));
        assertEquals(result(true, "preViewUrl", BASE + "preview.do?path=%2Ft1%2Fc.pdf&guest=true"), on.get(String.valueOf(full)));
        // The doc gets the unsupported-type message and the temp file its own message, both with
        // enablePreView false.
        assertEquals(result(false, "errMsg", "该文件类型不支持预览"), on.get(String.valueOf(doc)));
        assertEquals(result(false, "errMsg", "临时文件不支持预览"), on.get(String.valueOf(temp)));
    }

    @Test
    void editRecord() {
        DynamicObject row = record("a.pdf", "/t1/a.pdf", "p2");
        String uid = row.getString("uid");
        saveMark(uid, new LocaleString("note"));
        assertEquals("note", load(row).getString("description"));
        rename(uid, "b.pdf");
        assertEquals("b.pdf", load(row).getString("name"));
        // saveMark and rename find the record by uid, while saveDragSeq takes the record id.
        saveDragSeq(3, row.getString("id"));
        assertEquals(3, load(row).getInt("dragseq"));
    }

    @Test
    void editsByPkKeepOtherLanguages() {
        DynamicObject row = record("a.pdf", "/t1/a.pdf", "p3");
        String pk = row.getString("id");
        DynamicObject stored = load(row);
        // An en_US name is stored first to show that rename touches only other entries.
        stored.getLocaleString("name").setItem("en_US", "old.pdf");
        SaveServiceHelper.save(new DynamicObject[]{stored});

        // With an unknown uid, these overloads fall back to the given pk.
        saveMark("no-such-uid", new LocaleString("by pk"), pk);
        assertEquals("by pk", load(row).getString("description"));
        rename("no-such-uid", "new.pdf", pk);
        // rename writes zh_CN, which is the kd.lang TestPlatform sets, and GLang, while en_US
        // keeps its old value.
        assertEquals(Map.of("zh_CN", "new.pdf", "en_US", "old.pdf", "GLang", "new.pdf"), load(row).getLocaleString("name"));
    }

    @Test
    void lookUpRecord() {
        DynamicObject row = record("a.pdf", "/t1/a.pdf", "p_sal_123");
        // getAttCreatorByUID returns the record itself for its uid.
        assertEquals(row.getPkValue(), getAttCreatorByUID(row.getString("uid")).getPkValue());
        AttachmentDto dto = getAttachmentInfoByAttPk(row.getPkValue());
        assertEquals(row.getPkValue(), dto.getAttPk());
        // The page id p_sal_123 has three underscore parts: the middle one gives the entity number
        // and the last gives the bill pk.
        assertEquals("sal", dto.getEntityNum());
        assertEquals("123", dto.getBillPkId());
        assertEquals(AttachmentType.attachmentfield, dto.getAttachmentType());
        assertEquals("a.pdf", dto.getFilename());
        assertEquals(5, dto.getSize());
        // The creator is the kd.user.id that TestPlatform sets.
        assertEquals("1001", dto.getCreateUserId());
        assertEquals("/t1/a.pdf", dto.getResourcePath());
        assertNotNull(dto.getCreateTime());
    }

    @Test
    void pageIdOfOtherShapesAndMissingRecord() {
        AttachmentDto four = getAttachmentInfoByAttPk(record("a.pdf", "/t1/a.pdf", "a_b_c_9").getPkValue());
        // With four parts the entity is empty and the last part is still the pk. With no
        // underscore both are empty.
        assertEquals(List.of("", "9"), List.of(four.getEntityNum(), four.getBillPkId()));
        AttachmentDto plain = getAttachmentInfoByAttPk(record("a.pdf", "/t1/a.pdf", "page9").getPkValue());
        assertEquals(List.of("", ""), List.of(plain.getEntityNum(), plain.getBillPkId()));
        // A missing pk still returns a dto, but one with a null attPk.
        assertNull(getAttachmentInfoByAttPk(-1L).getAttPk());
    }
}

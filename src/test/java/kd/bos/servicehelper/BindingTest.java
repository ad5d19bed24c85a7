/*
 * Tests AttachmentServiceHelper.bindingAttachment, fed by genBindingParam, which binds files
 * already in storage to a saved bill. One test binds two panel files, a header attachment field,
 * an entry field and a sub-entry field. It then checks the bos_attachment rows, the reloaded
 * bill's field references and the reference look-ups. The other tests check the exact refusal
 * messages for missing arguments, unknown forms, bills or keys, bad files and entry keys of the
 * wrong level. Each test registers its own bill form through TestPlatform and saves a fresh bill
 * with newBill.
 */
package kd.bos.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BindingTest {
    private static final String PANEL = "attachmentpanel";

    /** A saved bill of the form with one entry row that holds one sub-entry row. */
    private static DynamicObject newBill(String form) {
        // Builds the bill, an entry row and its sub-entry row in memory, then saves them once so
        // all three get primary keys the bindings can name.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(form);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entries.add(entry);
        DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentryentity");
        subs.add(new DynamicObject(subs.getDynamicObjectType()));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static AttDto dto(String attKey, String path, long size, Object entryPkId) {
        AttDto dto = new AttDto();
        dto.setAttKey(attKey);
        dto.setPath(path);
        dto.setSize(size);
        // Entry keys travel as text, while a null entry key stays null for panels and header
        // fields.
        dto.setEntryPkId(entryPkId == null ? null : entryPkId.toString());
        return dto;
    }

    private static DynamicObject record(DynamicObject holder, String field) {
        DynamicObjectCollection refs = holder.getDynamicObjectCollection(field);
        // Each bound field must hold exactly one reference row. Its "fbasedataid" is the
        // attachment record itself.
        assertEquals(1, refs.size());
        return refs.get(0).getDynamicObject("fbasedataid");
    }

    @Test
    void bindsStoredFilesToPanelAndFields() throws Exception {
        String form = TestPlatform.registerBill(false);
        DynamicObject bill = newBill(form);
        String billId = bill.getPkValue().toString();
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").get(0);
        // The files are stored under a per-form directory, so tests on separate forms never share
        // paths.
        String dir = "/t1/bind/" + form + "/";
        AttDto report = dto(PANEL, TestPlatform.storedFile(dir + "report.pdf", "12345"), 5, null);
        report.setCreateTime("2024-01-02 03:04:05");
        report.setLastModified("2024-02-03 04:05:06");
        report.setCreateUserId("2002");
        // a leading "//" is collapsed before the path is checked and kept
        AttDto photo = dto(PANEL, "/" + TestPlatform.storedFile(dir + "photo.png", "abc"), 3, null);
        String head = TestPlatform.storedFile(dir + "head.txt", "h");
        String line = TestPlatform.storedFile(dir + "line.txt", "l");
        String detail = TestPlatform.storedFile(dir + "detail.txt", "d");

        // The two time stamps bracket the call, so a defaulted create time can be checked to fall
        // inside it.
        long before = System.currentTimeMillis();
        // Five files are bound: two to the panel, one to the header field "attfield", and one each
        // to "entryatt" and "subatt" with their row keys.
        Map<String, Object> result = AttachmentServiceHelper.bindingAttachment(AttachmentServiceHelper.genBindingParam(form,
                billId, Arrays.asList(report, photo, dto("attfield", head, 1, null),
                        dto("entryatt", line, 1, entry.getPkValue()), dto("subatt", detail, 1, sub.getPkValue()))));
        long after = System.currentTimeMillis();
        assertEquals(true, result.get("success"));

        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_attachment", null,
                new QFilter("FInterID", "=", billId).toArray())) {
            rows.put(row.getString("FAttachmentName"), row);
        }
        // Only the two panel files become bos_attachment rows; field files become field records
        // instead.
        assertEquals(2, rows.size());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DynamicObject pdf = rows.get("report.pdf");
        // For the file with full metadata, the extension comes from the name, the size is kept as
        // text "5", the path is unchanged, the creator text "2002" becomes 2002L, and both times
        // are parsed from "yyyy-MM-dd HH:mm:ss" text.
        assertEquals(Arrays.asList(form, PANEL, "pdf", "5", dir + "report.pdf", 2002L, "2024-01-02 03:04:05",
                        "2024-02-03 04:05:06"),
                Arrays.asList(pdf.getString("FBillType"), pdf.getString("fattachmentpanel"), pdf.getString("FExtName"),
                        pdf.getString("FATTACHMENTSIZE"), pdf.getString("FFileId"), pdf.get("FCREATEMEN_id"),
                        sdf.format(pdf.getDate("fcreatetime")), sdf.format(pdf.getDate("FModifyTime"))));
        DynamicObject png = rows.get("photo.png");
        // Without metadata the creator falls back to 1001, and the stored path has the doubled
        // leading slash collapsed.
        assertEquals(Arrays.asList("png", "3", dir + "photo.png", 1001L),
                Arrays.asList(png.getString("FExtName"), png.getString("FATTACHMENTSIZE"), png.getString("FFileId"),
                        png.get("FCREATEMEN_id")));
        long created = png.getDate("fcreatetime").getTime();
        assertTrue(created >= before && created <= after);

        // Reloading the bill shows that the field references were persisted, not just set in
        // memory.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(billId, form);
        DynamicObject headRecord = record(saved, "attfield");
        assertEquals(Arrays.asList(head, "head.txt", "txt", 1L),
                Arrays.asList(headRecord.getString("url"), headRecord.getString("name"), headRecord.getString("type"),
                        headRecord.get("size")));
        DynamicObject savedEntry = saved.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(line, record(savedEntry, "entryatt").getString("url"));
        assertEquals(detail, record(savedEntry.getDynamicObjectCollection("subentryentity").get(0), "subatt")
                .getString("url"));

        // the bound records are seen as referenced by the bill
        Map<?, ?> ref = AttachmentFieldServiceHelper.getAttachmentRefList(record(savedEntry, "entryatt").getPkValue()).get(0);
        assertEquals(Arrays.asList(form, bill.getPkValue(), entry.getPkValue()),
                Arrays.asList(ref.get("refEntityKey"), ref.get("billPkId"), ref.get("entryPkId")));
        assertTrue(AttachmentServiceHelper.checkRefByPath(head));
    }

    @Test
    void genBindingParamNeedsKeyAndPath() {
        Exception noKey = assertThrows(Exception.class, () -> AttachmentServiceHelper.genBindingParam("f", "1",
                Arrays.asList(dto(null, "/a.txt", 1, null))));
        // genBindingParam checks each file's attKey and path itself, before any binding is
        // attempted.
        assertEquals("缺少attKey参数", noKey.getMessage());
        Exception noPath = assertThrows(Exception.class, () -> AttachmentServiceHelper.genBindingParam("f", "1",
                Arrays.asList(dto(PANEL, " ", 1, null))));
        assertEquals("缺少path参数", noPath.getMessage());
    }

    private static void refused(String message, Map<String, Object> params) {
        // Expects bindingAttachment to throw with exactly the given message.
        Exception e = assertThrows(Exception.class, () -> AttachmentServiceHelper.bindingAttachment(params));
        assertEquals(message, e.getMessage());
    }

    private static Map<String, Object> params(String form, String billId, AttDto... dtos) throws Exception {
        return AttachmentServiceHelper.genBindingParam(form, billId, Arrays.asList(dtos));
    }

    @Test
    void bindingRefusesBadRequests() throws Exception {
        String form = TestPlatform.registerBill(false);
        DynamicObject bill = newBill(form);
        String billId = bill.getPkValue().toString();
        Object entryId = bill.getDynamicObjectCollection("entryentity").get(0).getPkValue();
        Object subId = bill.getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getPkValue();
        String file = TestPlatform.storedFile("/t1/bind/" + form + "/ok.txt", "ok");
        AttDto ok = dto(PANEL, file, 2, null);

        // The requests are refused in this order: no request at all, no form, blank bill key,
        // empty data, unknown form, then a bill key "1" with no saved bill, which reports the
        // formNumber message with the key.
        refused("获取不到参数", null);
        refused("缺少formNumber参数", params(null, billId, ok));
        refused("缺少billPkId参数", params(form, " ", ok));
        refused("data参数为空", params(form, billId));
        refused("formNumber参数有误：tk_nosuch。", params("tk_nosuch", billId, ok));
        refused("formNumber参数有误：1。", params(form, "1", ok));

        Map<String, Object> noPath = params(form, billId, ok);
        Map<String, Object> plain = new HashMap<>();
        plain.put("size", 2);
        // The data is replaced by a raw map without "path", which skips genBindingParam's own
        // check, so bindingAttachment's check and its 1-based position message are tested.
        noPath.put("data", Map.of(PANEL, List.of(plain)));
        refused("data参数：attachmentpanel第1个附件缺少path参数。", noPath);
        // The zero-size file is the second in the list, so the message names attachment 2.
        refused("data参数：attachmentpanel第2个附件size参数必填且必须大于0。", params(form, billId, ok, dto(PANEL, file, 0, null)));
        refused("data参数：attachmentpanel第1个附件path参数错误（/t1/none.txt）",
                params(form, billId, dto(PANEL, "/t1/none.txt", 2, null)));

        // An entry field given no entryPkId is refused.
        refused("附件字段 : entryatt 第 1 个附件缺少entryPkId参数", params(form, billId, dto("entryatt", file, 2, null)));
        // a row of the other level does not count
        refused("附件字段：entryatt第 1 个附件entryPkId参数错误（" + subId + "）",
                params(form, billId, dto("entryatt", file, 2, subId)));
        refused("附件字段：subatt第 1 个附件entryPkId参数错误（" + entryId + "）",
                params(form, billId, dto("subatt", file, 2, entryId)));
        // A key that is neither a panel nor a field of the form is refused, with the form named in
        // the message.
        refused(form + "没有此附件面板或附件字段：nokey", params(form, billId, dto("nokey", file, 2, null)));
    }
}

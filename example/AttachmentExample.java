/*
 * Runs the attachment helpers end to end on local settings. System properties give the user,
 * tenant, account, language, base URL and a temp directory that backs the file service. A bill
 * form with one attachment panel and one attachment field is registered, and two files are put
 * into the temp-file cache. The program then saves the panel file onto bill 1001 and reads it
 * back. It records the field file for page "page-1" and moves it when that page's save message
 * arrives. Last, it removes the bill's panel attachments and reports whether the stored file still
 * exists.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;

/**
 * Plays the platform's part: sets the settings, registers a bill form with an attachment panel and
 * an attachment field, puts two files into the temp-file cache as the upload page would, then
 * saves, reads and removes them through the two helpers.
 */
public class AttachmentExample {
    public static void main(String[] args) throws Exception {
        // Raising the root logger to WARNING keeps the platform's info logging out of the printed
        // steps.
        Logger.getLogger("").setLevel(Level.WARNING);
        Path fileDir = Files.createTempDirectory("attachment-files");
        System.setProperty("kd.user.id", "1001");
        System.setProperty("kd.user.name", "demo");
        System.setProperty("kd.tenant.id", "tenant1");
        System.setProperty("kd.account.id", "acct1");
        System.setProperty("kd.lang", "en_US");
        System.setProperty("kd.url.base", "http://localhost:8080/ierp");
        // The file service stores under this directory, which is why the last step can test a
        // stored path with Files.exists against fileDir.
        System.setProperty("kd.fileservice.dir", fileDir.toString());

        String formId = "demo_bill";
        FormMetadata form = new FormMetadata(formId, formId);
        form.getItems().add(new AttachmentPanelAp("attachmentpanel", false));
        // The field key "attachmentfield" set here is the attKey the field map carries in step 2;
        // "t_demo_bill_att" names the field's relation table.
        MetadataDao.register(form, new EntityMetadata(formId, "t_demo_bill", "demo")
                .addAttachmentField(formId, "attachmentfield", "t_demo_bill_att"));

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // saveAsUrl returns the temp URL that the attachment maps carry under "url", as the upload
        // page would send it.
        String panelUrl = cache.saveAsUrl("contract.pdf", "a contract".getBytes(StandardCharsets.UTF_8));
        String fieldUrl = cache.saveAsUrl("photo.png", "a photo".getBytes(StandardCharsets.UTF_8));

        System.out.println("1. Attachment panel: save the page's temp file onto bill 1001, then read it back");
        List<Map<String, Object>> panel = new ArrayList<>();
        // Size 10 is the byte length of "a contract" in UTF-8; "a photo" below is 7.
        panel.add(attachment("rc-upload-1", "contract.pdf", 10, panelUrl));
        Map<String, Object> panels = new HashMap<>();
        panels.put("attachmentpanel", panel);
        // The panels map goes from panel key to a list of attachment maps. The returned rows are
        // kept so step 3 can read the stored path after the rows themselves are removed.
        DynamicObjectCollection rows = AttachmentServiceHelper.saveTempAttachments(formId, 1001L, "demo", panels);
        for (Map<String, Object> att : AttachmentServiceHelper.getAttachments(formId, 1001L, "attachmentpanel")) {
            System.out.println("   " + att.get("name") + ", " + att.get("size") + " bytes, " + att.get("url"));
        }

        System.out.println("2. Attachment field: save the record, then move its temp file on page save");
        // A field attachment needs "status", "attKey" and "entityNum" on top of the four keys
        // every attachment map has.
        Map<String, Object> field = attachment("rc-upload-2", "photo.png", 7, fieldUrl);
        field.put("status", "success");
        field.put("attKey", "attachmentfield");
        field.put("entityNum", formId);
        List<Map<String, Object>> fields = new ArrayList<>();
        fields.add(field);
        // The record is saved for page "page-1" first, and then the JSON page-save message with
        // the same PageId moves its temp file for bill 1001. Sending the message first would find
        // no record for the page.
        AttachmentFieldServiceHelper.saveAttachments(formId, "page-1", fields);
        AttachmentFieldServiceHelper.saveTempAttachments("{\"PageId\":\"page-1\",\"PkId\":\"1001\",\"BillNo\":\"DEMO-1\","
                + "\"formId\":\"" + formId + "\",\"appId\":\"demo\"}");
        // The field record is looked up in bd_attachment by the uid given when it was saved.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("bd_attachment", new QFilter("uid", "=", "rc-upload-2").toArray());
        System.out.println("   " + record.getString("name") + ", " + record.getString("url") + ", tempfile " + record.getString("tempfile"));

        System.out.println("3. Remove the bill's panel attachments");
        // The stored path is taken before removal, because afterwards no row holds it.
        String path = rows.get(0).getString("FFileId");
        AttachmentServiceHelper.remove(formId, 1001L);
        // Waiting on an empty task in the ATTACHMENT_COMMON_TASK pool gives work queued there
        // earlier a chance to finish before the file check.
        SvcThreadPools.execute(() -> { }, SvcTaskType.ATTACHMENT_COMMON_TASK).get();
        // The stored path starts with "/", so substring(1) makes it relative. Path.resolve with an
        // absolute path would ignore fileDir.
        System.out.println("   rows left: " + AttachmentServiceHelper.getAttachments(formId, 1001L, "attachmentpanel").size()
                + ", file " + path + (Files.exists(fileDir.resolve(path.substring(1))) ? " still stored" : " gone from the file service"));
    }

    /**
     * Puts the four keys every attachment map has into a HashMap, which stays mutable so step 2
     * can add field keys.
     */
    private static Map<String, Object> attachment(String uid, String name, int size, String url) {
        Map<String, Object> att = new HashMap<>();
        att.put("uid", uid);
        att.put("name", name);
        att.put("size", size);
        att.put("url", url);
        return att;
    }
}

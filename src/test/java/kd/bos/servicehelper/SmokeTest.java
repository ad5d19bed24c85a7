package kd.bos.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;

class SmokeTest {
    @Test
    void panelSaveAndRead() {
        String form = TestPlatform.registerBill(false);
        Map<String, Object> att = new HashMap<>();
        att.put("uid", "u1");
        att.put("name", "a.pdf");
        att.put("size", 5);
        att.put("url", TestPlatform.tempFile("a.pdf", "hello"));
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(att);
        Map<String, Object> map = new HashMap<>();
        map.put("attachmentpanel", list);
        DynamicObjectCollection rows = AttachmentServiceHelper.saveTempAttachments(form, 1L, "app", map);
        assertEquals(1, rows.size());
        String path = rows.get(0).getString("FFileId");
        System.out.println(path);
        assertEquals("hello", TestPlatform.readFile(path));
        List<Map<String, Object>> read = AttachmentServiceHelper.getAttachments(form, 1L, "attachmentpanel");
        System.out.println(read);
        assertEquals(1, read.size());
        AttachmentServiceHelper.remove(form, 1L);
        TestPlatform.awaitPool();
        assertEquals(false, TestPlatform.fileExists(path));
    }
}

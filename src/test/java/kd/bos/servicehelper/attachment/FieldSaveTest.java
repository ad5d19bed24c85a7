package kd.bos.servicehelper.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TestPlatform;

class FieldSaveTest {
    private static final String FORM = TestPlatform.registerBill(false);

    private static Map<String, Object> att(String uid, String name, String status, String url) {
        Map<String, Object> m = new HashMap<>(Map.of("uid", uid, "name", name, "status", status, "url", url, "size", 3));
        m.putAll(Map.of("attKey", "attfield", "entityNum", FORM, "client", "web"));
        return m;
    }

    @SafeVarargs
    private static List<DynamicObject> save(String page, Map<String, Object>... maps) {
        return AttachmentFieldServiceHelper.saveAttachments(FORM, page, new ArrayList<>(Arrays.asList(maps)));
    }

    private static DynamicObject rec(String uid) {
        return DataStore.get().query("bd_attachment", new QFilter[]{new QFilter("uid", "=", uid)}, null).get(0);
    }

    /** File names of the oplog rows of this operation code for the attachment id. */
    private static List<String> logNames(String op, Object attPk) {
        QFilter[] f = {new QFilter("OPTYPE", "=", op), new QFilter("ATTPKID", "=", attPk)};
        return DataStore.get().query("bos_attachment_oplog", f, null).stream().map(r -> r.getString("FILENAME")).toList();
    }

    // F1: an updated record precedes the new one in the write list; the Upload row keeps the new id
    @Test
    void updatesChangedOnlyAndReportsNewIds() {
        String u = UUID.randomUUID().toString();
        save("pg", att(u + 1, "a.txt", "uploading", "/x/a.txt"), att(u + 2, "b.txt", "success", "/x/b.txt"));
        save("pg", att(u + 1, "a.txt", "success", "/y/a.txt"), att(u + 2, "b.txt", "success", "/y/b.txt"),
                att(u + 3, "c.txt", "success", "/y/c.txt"));
        assertEquals("/y/a.txt", rec(u + 1).getString("url"));
        assertEquals("B", rec(u + 1).getString("status"));
        assertEquals("/x/b.txt", rec(u + 2).getString("url"));
        assertEquals(List.of("c.txt"), logNames("1", rec(u + 3).getPkValue()));
        assertEquals(List.of("a.txt"), logNames("1", rec(u + 1).getPkValue()));
    }
}

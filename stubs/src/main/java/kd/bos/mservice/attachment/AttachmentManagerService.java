/*
 * Stand-in for the platform's attachment manager service: each operation it is told of becomes one
 * bos_attachment_oplog row per attachment (OPTYPE the operation's code, BIZOBJ the form by number).
 */
package kd.bos.mservice.attachment;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class AttachmentManagerService implements IAttachmentManagerService {
    @Override
    public void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType) {
        DataStore store = DataStore.get();
        for (AttachmentInfo info : infos) {
            DynamicObject log = new DynamicObject(store.getType("bos_attachment_oplog"));
            log.set("OPTYPE", opType.getCode());
            log.set("ATTPKID", info.getAttPkId());
            log.set("ATTKEY", info.getAttKey());
            log.set("BIZOBJ", info.getEntityNum());
            log.set("CLIENTTYPE", info.getClient());
            log.set("BILLPKID", info.getBillPkId());
            log.set("BILLNO", info.getBillno());
            log.set("FILENAME", info.getFileName());
            store.save(log);
        }
    }
}

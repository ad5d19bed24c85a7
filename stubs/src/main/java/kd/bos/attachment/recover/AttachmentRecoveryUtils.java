/* Stand-in for the platform: builds the delete infos of removed attachments; the path is the row's file. */
package kd.bos.attachment.recover;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.servicehelper.attachment.AttachmentPropTableData;

public class AttachmentRecoveryUtils {
    public static AttachmentPanelDeleteInfo buildAttachmentPanelDeleteInfo(DynamicObject row) {
        AttachmentPanelDeleteInfo info = new AttachmentPanelDeleteInfo();
        info.setPath(row.getString("ffileid"));
        return info;
    }

    /** The relation rows, source and bill are what a recovery would restore; this stand-in keeps the file only. */
    public static AttachmentPropDeleteInfo buildAttachmentPropDeleteInfo(DynamicObject att, List<AttachmentPropTableData> tableDataList,
                                                                         AttachmentRemoveSource removeSource, String formId, Object billPkId) {
        AttachmentPropDeleteInfo info = new AttachmentPropDeleteInfo();
        info.setPath(att.getString("url"));
        return info;
    }
}

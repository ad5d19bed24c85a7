/* Stand-in for the platform: what is kept of a removed field attachment, its relation rows among it. */
package kd.bos.attachment.recover;

import java.util.List;

import kd.bos.mservice.attachment.AttachmentRemoveSource;
import kd.bos.servicehelper.attachment.AttachmentPropTableData;

public class AttachmentPropDeleteInfo extends AttachmentDeleteInfo {
    private String tableName;
    private List<AttachmentPropTableData> tableDataList;
    private AttachmentRemoveSource removeSource;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<AttachmentPropTableData> getTableDataList() {
        return tableDataList;
    }

    public void setTableDataList(List<AttachmentPropTableData> tableDataList) {
        this.tableDataList = tableDataList;
    }

    public AttachmentRemoveSource getRemoveSource() {
        return removeSource;
    }

    public void setRemoveSource(AttachmentRemoveSource removeSource) {
        this.removeSource = removeSource;
    }
}

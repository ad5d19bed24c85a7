/* Stand-in for the platform: what is kept of a removed field attachment: its file and relation table. */
package kd.bos.attachment.recover;

public class AttachmentPropDeleteInfo extends AttachmentDeleteInfo {
    private String tableName;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}

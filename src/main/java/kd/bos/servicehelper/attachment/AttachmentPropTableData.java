package kd.bos.servicehelper.attachment;

/**
 * One removed row of an attachment field's relation table: its FPKID, the key of the bill, entry
 * or sub-entry row that held it, and the attachment (FBASEDATAID).
 */
public class AttachmentPropTableData {
    private long id;
    private String billPkId;
    private long attachmentId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(long attachmentId) {
        this.attachmentId = attachmentId;
    }
}

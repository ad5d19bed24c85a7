/*
 * A plain bean that getAttachmentInfoByAttPk fills for one attachment. For a pk with no row it
 * returns the bean with attPk and filename left null.
 */
package kd.bos.servicehelper;

import java.util.Date;

import kd.bos.mservice.attachment.AttachmentType;

/**
 * One attachment as getAttachmentInfoByAttPk describes it, for a panel row or a field record.
 */
public class AttachmentDto {
    /**
     * The attachment row's primary key; it stays null when the lookup finds no row.
     */
    private Object attPk;
    private String entityNum;
    private String billPkId;
    /**
     * For a panel row this is AttachmentType.attachmentpanel.
     */
    private AttachmentType attachmentType;
    private Date createTime;
    private String filename;
    /**
     * Size in bytes as an int, e.g. 5 for a five-byte upload.
     */
    private int size;
    /**
     * The creator's user id as text, e.g. "1001".
     */
    private String createUserId;
    /**
     * The file's storage path as saved in the row, not a download URL.
     */
    private String resourcePath;

    public Object getAttPk() {
        return attPk;
    }

    public void setAttPk(Object attPk) {
        this.attPk = attPk;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public AttachmentType getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(AttachmentType attachmentType) {
        this.attachmentType = attachmentType;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }
}

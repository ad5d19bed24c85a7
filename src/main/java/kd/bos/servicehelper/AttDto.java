/*
 * A plain bean carrying one stored file for genBindingParam, which groups the beans by attKey for
 * bindingAttachment. The binding tests show which fields are required and which have defaults.
 */
package kd.bos.servicehelper;

/**
 * One file already in storage to bind to a bill's attachment panel or attachment field
 * (see AttachmentServiceHelper.genBindingParam and bindingAttachment). Times are text in the form
 * "yyyy-MM-dd HH:mm:ss".
 */
public class AttDto {
    /**
     * Key of an attachment panel or of an attachment field; genBindingParam refuses a null key.
     */
    private String attKey;
    /**
     * Path of a file already in storage; a blank path is refused, and a leading "//" is collapsed
     * to "/".
     */
    private String path;
    /**
     * Must be greater than 0, or bindingAttachment refuses the file.
     */
    private Long size;
    private String fileName;
    private String extName;
    /**
     * Primary key of the entry or sub-entry row that holds an entry-level field. It is required
     * there and must belong to the field's own level. It stays null for panels and header fields.
     */
    private String entryPkId;
    private String lastModified;
    private String createTime;
    /**
     * User id as text, e.g. "2002" is stored as creator 2002; when null the current user is used.
     */
    private String createUserId;
    private String description;

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public String getEntryPkId() {
        return entryPkId;
    }

    public void setEntryPkId(String entryPkId) {
        this.entryPkId = entryPkId;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

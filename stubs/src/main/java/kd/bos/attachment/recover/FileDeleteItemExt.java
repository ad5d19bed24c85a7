/* Stand-in for the platform: a file to delete; isRef true means something still refers to it. */
package kd.bos.attachment.recover;

public class FileDeleteItemExt {
    private final String path;
    private final AttachmentDeleteInfo attachmentDeleteInfo;
    private final boolean ref;

    public FileDeleteItemExt(String path, AttachmentDeleteInfo attachmentDeleteInfo, boolean isRef) {
        this.path = path;
        this.attachmentDeleteInfo = attachmentDeleteInfo;
        this.ref = isRef;
    }

    public String getPath() {
        return path;
    }

    public AttachmentDeleteInfo getAttachmentDeleteInfo() {
        return attachmentDeleteInfo;
    }

    public boolean isRef() {
        return ref;
    }
}

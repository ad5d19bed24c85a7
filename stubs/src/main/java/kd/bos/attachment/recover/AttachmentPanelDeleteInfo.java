/* Stand-in for the platform: what is kept of a removed panel attachment. */
package kd.bos.attachment.recover;

public class AttachmentPanelDeleteInfo extends AttachmentDeleteInfo {
    private String uid;
    private String attachKey;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAttachKey() {
        return attachKey;
    }

    public void setAttachKey(String attachKey) {
        this.attachKey = attachKey;
    }
}

/* Stand-in for the platform: what is kept of a removed attachment so that it can be recovered: its file. */
package kd.bos.attachment.recover;

public class AttachmentDeleteInfo {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

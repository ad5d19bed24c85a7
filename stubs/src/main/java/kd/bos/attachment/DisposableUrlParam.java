/* Stand-in for the platform: the older request for a one-time attachment URL: the stored file's path. */
package kd.bos.attachment;

public class DisposableUrlParam {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

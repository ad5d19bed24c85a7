/* Stand-in for the platform: the request for a one-time attachment URL: the stored file's path. */
package kd.bos.mservice.attachment;

public class DisposableUrlParam {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}

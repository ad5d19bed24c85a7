/* Stand-in for the platform: where a temp file moved to. */
package kd.bos.cache;

public class TempTransResult {
    private final String path;

    public TempTransResult(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}

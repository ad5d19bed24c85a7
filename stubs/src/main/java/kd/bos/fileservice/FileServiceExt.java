/* Stand-in for the platform: more of the file service: the real path of a stored path. */
package kd.bos.fileservice;

public class FileServiceExt {
    /** Paths are stored as they are here, so a path is its own real path. */
    public String getRealPath(String path) {
        return path;
    }
}

/* Stand-in for the platform: the file extensions that the built-in viewer can preview. */
package kd.bos.fileservice.utils;

import java.util.Arrays;
import java.util.List;

public class FileUtil {
    private static final List<String> PREVIEW_EXTS = Arrays.asList("pdf", "txt", "jpg", "jpeg", "png", "gif", "bmp");

    public static boolean isExtExist(String ext) {
        return ext != null && PREVIEW_EXTS.contains(ext.toLowerCase());
    }
}

/* Stand-in for the platform: the custom preview extensions, the custom parameter SVC_ATT_PREVIEW_CUSTOM_EXT (comma list). */
package kd.bos.form.attachment.common;

import java.util.Arrays;

import kd.bos.login.util.SystemParamsUtils;

public class AttachmentKit {
    /** True when the built-in check passed or the extension is among the custom ones. */
    public static boolean isCustomExtExist(boolean extCheck, String ext) {
        String custom = SystemParamsUtils.getCustomParam("SVC_ATT_PREVIEW_CUSTOM_EXT");
        return extCheck || (custom != null && Arrays.stream(custom.split(",")).anyMatch(e -> e.trim().equalsIgnoreCase(ext)));
    }
}

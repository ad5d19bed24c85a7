/*
 * Stand-in for the platform: preview settings, from the parameter group bos_filesecurityparam
 * (previewtype, wpsv3) and the group yzjpreview for the preview service.
 */
package kd.bos.form.attachment.util;

import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParamUtil {
    /** The preview type, or "" when none is set. */
    public static String getPreviewType() {
        return SystemParamServiceHelper.loadGroup("bos_filesecurityparam").getOrDefault("previewtype", "");
    }

    public static boolean isWpsV3() {
        return Boolean.parseBoolean(SystemParamServiceHelper.loadGroup("bos_filesecurityparam").get("wpsv3"));
    }

    public static Map<String, String> getYzjParam() {
        return SystemParamServiceHelper.loadGroup("yzjpreview");
    }
}

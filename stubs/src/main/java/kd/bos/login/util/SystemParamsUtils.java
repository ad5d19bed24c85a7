/* Stand-in for the platform: one custom parameter from the settings, or null. */
package kd.bos.login.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParamsUtils {
    public static String getCustomParam(String name) {
        return SystemParamServiceHelper.loadGroup("custom").get(name);
    }
}

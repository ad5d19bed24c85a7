/*
 * Stand-in for the platform: parameters from the settings. A parameter NAME of group GROUP is the
 * system property kd.param.GROUP.NAME; public parameters are group "public", custom ones "custom".
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadPublicParametersFromCache() {
        return new HashMap<>(loadGroup("public"));
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        return loadGroup("custom");
    }

    public static Map<String, String> loadGroup(String group) {
        String prefix = "kd.param." + group + ".";
        Map<String, String> values = new HashMap<>();
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith(prefix))
                .forEach(name -> values.put(name.substring(prefix.length()), System.getProperty(name)));
        return values;
    }
}

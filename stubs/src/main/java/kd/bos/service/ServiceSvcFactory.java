/* Stand-in for the platform: the parameter reader service, reading groups from the settings. */
package kd.bos.service;

import java.util.HashMap;

import kd.bos.param.service.IParameterReaderService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ServiceSvcFactory {
    private static final IParameterReaderService READER = group -> new HashMap<>(SystemParamServiceHelper.loadGroup(group));

    public static <T> T getService(Class<T> type) {
        return type.cast(READER);
    }
}

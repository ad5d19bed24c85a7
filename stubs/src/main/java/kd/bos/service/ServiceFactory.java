/* Stand-in for the platform: the platform's services by name or by interface, one instance each. */
package kd.bos.service;

import java.util.Map;

import kd.bos.mservice.attachment.AttachmentManagerService;
import kd.bos.mservice.attachment.IAttachmentManagerService;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = Map.of(
            IAttachmentManagerService.class.getSimpleName(), new AttachmentManagerService());

    public static Object getService(String name) {
        return SERVICES.get(name);
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type.getSimpleName()));
    }
}

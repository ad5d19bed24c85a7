/* Stand-in for the platform: the storage path of an attachment: /tenant/account/id/name. */
package kd.bos.util;

public class FileNameUtils {
    public static String getAttachmentFileName(String tenantId, String accountId, Object id, String name) {
        return "/" + tenantId + "/" + accountId + "/" + id + "/" + name;
    }
}

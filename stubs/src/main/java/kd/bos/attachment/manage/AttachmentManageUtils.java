/*
 * Stand-in for the platform: the attachment center switch, the public parameter
 * enableattachmentcenter, and how to tell a file path (it has a '/') from a file id.
 */
package kd.bos.attachment.manage;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AttachmentManageUtils {
    public static boolean enableAttachmentCenter() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.loadPublicParametersFromCache().get("enableattachmentcenter")));
    }

    public static boolean isFilePath(String path) {
        return path.contains("/");
    }
}

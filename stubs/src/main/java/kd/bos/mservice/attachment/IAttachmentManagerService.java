/* Stand-in for the platform: the attachment manager service, told of attachment operations. */
package kd.bos.mservice.attachment;

import java.util.List;

public interface IAttachmentManagerService {
    void afterDoOperation(List<AttachmentInfo> infos, AttachmentOpType opType);
}

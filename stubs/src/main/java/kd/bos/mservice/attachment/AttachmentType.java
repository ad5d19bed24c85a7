/* Stand-in for the platform: where an attachment lives, a panel or a field. */
package kd.bos.mservice.attachment;

public enum AttachmentType {
    attachmentpanel, attachmentfield
}

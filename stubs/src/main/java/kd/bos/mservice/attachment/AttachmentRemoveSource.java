/* Stand-in for the platform: which part of a bill an attachment field is removed from. */
package kd.bos.mservice.attachment;

public enum AttachmentRemoveSource {
    HEAD, ENTRY, SUB_ENTRY
}

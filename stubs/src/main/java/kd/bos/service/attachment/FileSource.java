/* Stand-in for the platform: what a stored file came from. */
package kd.bos.service.attachment;

public enum FileSource {
    ATTACHMENT_PANEL, ATTACHMENT_FIELD
}

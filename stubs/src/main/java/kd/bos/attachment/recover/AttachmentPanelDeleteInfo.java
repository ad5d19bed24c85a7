/* Stand-in for the platform: what is kept of a removed panel attachment. */
package kd.bos.attachment.recover;

public class AttachmentPanelDeleteInfo extends AttachmentDeleteInfo {
}

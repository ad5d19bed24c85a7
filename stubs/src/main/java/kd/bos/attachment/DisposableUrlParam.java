/* Stand-in for the platform: the older, deprecated request for a one-time attachment URL. */
package kd.bos.attachment;

public class DisposableUrlParam extends kd.bos.mservice.attachment.DisposableUrlParam {
}

/* Stand-in for the platform: the request for a one-time attachment URL. */
package kd.bos.mservice.attachment;

public class DisposableUrlParam extends kd.bos.attachment.DisposableUrlParam {
}

/* Stand-in for the platform: the kinds of background task. */
package kd.bos.svc.thread;

public enum SvcTaskType {
    ATTACHMENT_COMMON_TASK
}

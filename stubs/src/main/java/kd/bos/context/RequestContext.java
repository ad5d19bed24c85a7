/*
 * Stand-in for the platform: who is calling, from the settings kd.user.id (numeric), kd.user.name,
 * kd.tenant.id and kd.account.id.
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return System.getProperty("kd.user.id");
    }

    public String getUserName() {
        return System.getProperty("kd.user.name");
    }

    public String getTenantId() {
        return System.getProperty("kd.tenant.id");
    }

    public String getAccountId() {
        return System.getProperty("kd.account.id");
    }
}

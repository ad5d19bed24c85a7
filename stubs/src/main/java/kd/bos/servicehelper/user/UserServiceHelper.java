/* Stand-in for the platform: the logged-in user's bos_user row. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UserServiceHelper {
    /** The current user's row, or null; the argument names the properties wanted, all are given. */
    public static DynamicObject getCurrentUser(String selectProperties) {
        return DataStore.get().loadById("bos_user", RequestContext.get().getUserId());
    }
}

/* Stand-in for the platform: deletes rows from the in-memory DataStore. */
package kd.bos.servicehelper.operation;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static void delete(MainEntityType type, Object[] pkValues) {
        DataStore.get().deleteByIds(type.getName(), pkValues);
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.get().delete(entityName, filters);
    }
}

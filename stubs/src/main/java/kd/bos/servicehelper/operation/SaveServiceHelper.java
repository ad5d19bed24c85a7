/* Stand-in for the platform: saves rows into the in-memory DataStore, giving new rows their ids. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.get().save(row);
        }
        return rows;
    }

    public static void update(DynamicObject... rows) {
        save(rows);
    }
}

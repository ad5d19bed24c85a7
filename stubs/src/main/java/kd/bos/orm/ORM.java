/* Stand-in for the platform: the ORM, working on the in-memory DataStore. */
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {
    private final DataStore store = DataStore.get();

    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entityName) {
        return store.getType(entityName);
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = store.nextId();
        }
        return ids;
    }

    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
        return getByFilter(entityName, filters, null);
    }

    /** Rows that pass the filters, as new objects, in the given "PROPERTY ASC" or "PROPERTY DESC" order. */
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(store.getType(entityName), null);
        rows.addAll(store.query(entityName, filters, orderBy));
        return rows;
    }

    public void update(DynamicObject row) {
        store.save(row);
    }

    public void update(List<DynamicObject> rows) {
        rows.forEach(store::save);
    }

    public int delete(String entityName, QFilter[] filters) {
        return store.delete(entityName, filters);
    }
}

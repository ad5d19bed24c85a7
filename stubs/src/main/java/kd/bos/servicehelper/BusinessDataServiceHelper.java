/* Stand-in for the platform: loads of entity rows from the in-memory DataStore, as new objects. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DataStore.get().getType(entityName));
    }

    /**
     * In this stub selectProperties is ignored and every property of each row comes back, while
     * the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.get().query(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    /** The rows with these primary keys that exist, in the order of the keys. */
    public static DynamicObject[] load(Object[] pkValues, DynamicObjectType type) {
        return Arrays.stream(pkValues).map(pk -> DataStore.get().loadById(type.getName(), pk))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pkValue, String entityName) {
        return DataStore.get().loadById(entityName, pkValue);
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.get().query(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : DataStore.get().query(entityName, filters, null)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    /**
     * Here too selectProperties is ignored, while the platform loads only those properties.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }
}

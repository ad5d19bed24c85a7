/* Stand-in for the platform: the runtime type of a bill or base data, held in one DB route. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private final String dbRouteKey;

    public MainEntityType(String name, String alias, String dbRouteKey) {
        super(name, alias);
        this.dbRouteKey = dbRouteKey;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /** Every field by name, those of entries and sub-entries included. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty property : type.getProperties()) {
            fields.put(property.getName(), property);
            if (property.getItemType() instanceof EntryType) {
                collectFields(property.getItemType(), fields);
            }
        }
    }
}

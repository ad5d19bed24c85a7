/* Stand-in for the platform: a runtime entity type, its properties found by name in any case. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final String alias;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty primaryKey;
    private IDataEntityType parent;

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public DynamicProperty addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
        if (property.getItemType() != null) {
            property.getItemType().parent = this;
        }
        return property;
    }

    /** Adds the primary key, a property like the others that save fills when it is 0 or null. */
    public DynamicProperty setPrimaryKey(DynamicProperty property) {
        primaryKey = addProperty(property);
        return primaryKey;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName.toLowerCase(Locale.ROOT));
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    /**
     * Gives the plain name as a String, unlike the platform, whose display name is a
     * multi-language LocaleString.
     */
    public String getDisplayName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }
}

/* Stand-in for the platform: a typed property of a DynamicObjectType. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    /** What a property holds; DynamicObject converts what is set into it by this kind. */
    public enum Kind { TEXT, LONG, INT, DATETIME, LOCALE, REF, COLLECTION }

    private final String name;
    private final String alias;
    private final Kind kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private IDataEntityType parent;

    public DynamicProperty(String name, String alias, Kind kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Kind getKind() {
        return kind;
    }

    /** The entity that a REF property refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of a COLLECTION property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }
}

/*
 * Stand-in for the platform: an entity row whose values are found by property name in any case.
 * set() converts by the property's kind: text, long, int, datetime (read back as Timestamp),
 * multi-language text, base-data reference (set an id, get() the referenced row or null; "x_id"
 * reads and writes the id of reference x) and collections of rows.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private static final String ID_SUFFIX = "_id";

    private final DynamicObjectType type;
    private final Map<DynamicProperty, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            values.put(property, defaultValue(property));
        }
    }

    public DynamicObject(DynamicObjectType type, Object pkValue) {
        this(type);
        if (pkValue != null) {
            set(type.getPrimaryKey().getName(), pkValue);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get(type.getPrimaryKey().getName());
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            DynamicProperty ref = refOfIdName(name);
            return values.get(ref);
        }
        Object value = values.get(property);
        if (property.getKind() == DynamicProperty.Kind.REF) {
            return value == null ? null : DataStore.get().loadById(property.getRefEntity(), value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            DynamicProperty ref = refOfIdName(name);
            values.put(ref, toRefId(ref, value));
            return;
        }
        values.put(property, convert(property, value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A copy that shares nothing that can change with this row. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<DynamicProperty, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(entry.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy());
                }
                continue;
            }
            if (value instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) value);
                value = text;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    /** The raw value: the id for a reference, else what get() gives. */
    public Object getRaw(String name) {
        DynamicProperty property = type.getProperty(name);
        return property == null ? values.get(refOfIdName(name)) : values.get(property);
    }

    @Override
    public String toString() {
        return String.valueOf(getPkValue());
    }

    private DynamicProperty refOfIdName(String name) {
        DynamicProperty ref = null;
        if (name.toLowerCase().endsWith(ID_SUFFIX)) {
            ref = type.getProperty(name.substring(0, name.length() - ID_SUFFIX.length()));
        }
        if (ref == null || ref.getKind() != DynamicProperty.Kind.REF) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return ref;
    }

    private Object defaultValue(DynamicProperty property) {
        switch (property.getKind()) {
            case LONG:
                return 0L;
            case INT:
                return 0;
            case LOCALE:
                return new LocaleString();
            case COLLECTION:
                return new DynamicObjectCollection(property.getItemType(), this);
            default:
                return null;
        }
    }

    private Object convert(DynamicProperty property, Object value) {
        if (value == null || (value.toString().isEmpty() && property.getKind() != DynamicProperty.Kind.TEXT)) {
            return defaultValue(property);
        }
        switch (property.getKind()) {
            case TEXT:
                return value.toString();
            case LONG:
                return new BigDecimal(value.toString()).longValue();
            case INT:
                return new BigDecimal(value.toString()).intValue();
            case DATETIME:
                return value instanceof Date ? new Timestamp(((Date) value).getTime())
                        : new Timestamp(Long.parseLong(value.toString()));
            case LOCALE:
                if (value instanceof LocaleString) {
                    return value;
                }
                LocaleString text = new LocaleString();
                if (value instanceof Map) {
                    ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
                } else {
                    text.setLocaleValue(value.toString());
                }
                return text;
            case REF:
                return toRefId(property, value);
            default:
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), this);
                rows.addAll((java.util.Collection<DynamicObject>) value);
                return rows;
        }
    }

    private Object toRefId(DynamicProperty ref, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        DynamicObjectType refType = DataStore.get().getType(ref.getRefEntity());
        DynamicProperty refPk = (DynamicProperty) refType.getPrimaryKey();
        return refPk.getKind() == DynamicProperty.Kind.LONG ? Long.valueOf(value.toString()) : value.toString();
    }
}

/*
 * Stand-in for the platform: an entity's design: the header (whose key is the entity number),
 * entries and sub-entries, each with its fields, and the DB route of its tables.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.AttachmentField;

public class EntityMetadata extends AbstractMetadata {
    private final String dbRouteKey;
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata(String key, String tableName, String dbRouteKey) {
        super(key, key);
        this.dbRouteKey = dbRouteKey;
        entitys.add(new Entity<Object, Object>(key, tableName));
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public EntityItem<?> getItemById(String id) {
        for (Entity<?, ?> entity : entitys) {
            if (entity.getId().equals(id)) {
                return entity;
            }
            for (EntityItem<?> item : entity.getItems()) {
                if (item.getId().equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Adds an entry of the header, or with a parent entry key, a sub-entry of that entry. */
    public EntityMetadata addEntry(String key, String tableName, String parentEntryKey) {
        entitys.add(parentEntryKey == null ? new Entity<Object, Object>(key, tableName)
                : new SubEntryEntity(key, tableName, parentEntryKey));
        return this;
    }

    /** Adds an attachment field to the header (entity key = this key), an entry or a sub-entry. */
    public EntityMetadata addAttachmentField(String entityKey, String key, String relationTable) {
        ((Entity<?, ?>) getItemById(entityKey)).getItems().add(new AttachmentField(key, relationTable));
        return this;
    }
}

/*
 * Stand-in for the platform's metadata store. A business form is registered by its caller with
 * one call, register(form, entity): that keeps the design metadata and makes the runtime type of
 * EntityMetadataCache from it (header pk alias FID, entry pk FENTRYID, sub-entry pk FDETAILID,
 * one AttachmentProp per attachment field), whose entry, sub-entry and relation tables DataStore
 * makes.
 */
package kd.bos.metadata.dao;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.DataStore;

public class MetadataDao {
    private static final Map<String, AbstractMetadata> BY_ID = new ConcurrentHashMap<>();
    private static final Map<String, String> ID_BY_NUMBER = new ConcurrentHashMap<>();

    public static String getIdByNumber(String number, MetaCategory category) {
        return ID_BY_NUMBER.get(category + ":" + number);
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : BY_ID.get(id);
    }

    public static void register(FormMetadata form, EntityMetadata entity) {
        BY_ID.put(form.getId(), form);
        BY_ID.put(entity.getId(), entity);
        ID_BY_NUMBER.put(MetaCategory.Form + ":" + form.getKey(), form.getId());
        ID_BY_NUMBER.put(MetaCategory.Entity + ":" + entity.getKey(), entity.getId());

        Map<String, DynamicObjectType> types = new HashMap<>();
        for (Entity<?, ?> design : entity.getEntitys()) {
            DynamicObjectType type;
            if (types.isEmpty()) {
                type = new MainEntityType(entity.getKey(), design.getTableName(), entity.getDbRouteKey());
                type.setPrimaryKey(new DynamicProperty("id", "FID", Kind.LONG, null, null));
                type.addProperty(new DynamicProperty("billno", "FBILLNO", Kind.TEXT, null, null));
            } else if (design instanceof SubEntryEntity) {
                type = new SubEntryType(design.getKey(), design.getTableName());
                type.setPrimaryKey(new DynamicProperty("id", "FDETAILID", Kind.LONG, null, null));
                types.get(((SubEntryEntity) design).getParentEntryId()).addProperty(
                        new DynamicProperty(design.getKey(), design.getTableName(), Kind.COLLECTION, null, type));
            } else {
                type = new EntryType(design.getKey(), design.getTableName());
                type.setPrimaryKey(new DynamicProperty("id", "FENTRYID", Kind.LONG, null, null));
                types.get(entity.getKey()).addProperty(
                        new DynamicProperty(design.getKey(), design.getTableName(), Kind.COLLECTION, null, type));
            }
            for (EntityItem<?> item : design.getItems()) {
                if (item instanceof AttachmentField) {
                    type.addProperty(new AttachmentProp(item.getKey(), ((AttachmentField) item).getRelationTable()));
                }
            }
            types.put(design.getKey(), type);
        }
        DataStore store = DataStore.get();
        store.register((MainEntityType) types.get(entity.getKey()));
        DynamicObject objectType = new DynamicObject(store.getType("bos_objecttype"), form.getKey());
        objectType.set("number", form.getKey());
        store.save(objectType);
    }
}

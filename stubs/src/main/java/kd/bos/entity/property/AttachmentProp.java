/*
 * Stand-in for the platform: an attachment field, a collection of references to bd_attachment
 * records. Its alias is the relation table (FPKID, the holder's key column, FBASEDATAID); its
 * parent is the type that holds it.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AttachmentProp extends DynamicProperty {
    public AttachmentProp(String name, String relationTable) {
        super(name, relationTable, Kind.COLLECTION, null, itemType(name, relationTable));
    }

    private static DynamicObjectType itemType(String name, String relationTable) {
        DynamicObjectType type = new DynamicObjectType(name, relationTable);
        type.setPrimaryKey(new DynamicProperty("pkid", "FPKID", Kind.LONG, null, null));
        type.addProperty(new DynamicProperty("fbasedataid", "FBASEDATAID", Kind.REF, "bd_attachment", null));
        return type;
    }
}

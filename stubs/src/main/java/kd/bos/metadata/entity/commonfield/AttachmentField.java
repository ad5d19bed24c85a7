/* Stand-in for the platform: the design of an attachment field; its relation table holds the references. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class AttachmentField extends EntityItem<Object> {
    private final String relationTable;

    public AttachmentField(String key, String relationTable) {
        super(key, key);
        this.relationTable = relationTable;
    }

    public String getRelationTable() {
        return relationTable;
    }
}

/* Stand-in for the platform: the design of a sub-entry, which lies under an entry. */
package kd.bos.metadata.entity;

public class SubEntryEntity extends Entity<Object, Object> {
    private final String parentEntryId;

    public SubEntryEntity(String key, String tableName, String parentEntryId) {
        super(key, tableName);
        this.parentEntryId = parentEntryId;
    }

    public String getParentEntryId() {
        return parentEntryId;
    }
}

/* Stand-in for the platform: an item of an entity's design, a field or an entity. */
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private final String id;
    private final String key;

    public EntityItem(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}

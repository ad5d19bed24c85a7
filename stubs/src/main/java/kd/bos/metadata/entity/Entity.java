/* Stand-in for the platform: the design of a bill header or an entry: its table and its fields. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, I> extends EntityItem<T> {
    private final String tableName;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(String key, String tableName) {
        super(key, key);
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}

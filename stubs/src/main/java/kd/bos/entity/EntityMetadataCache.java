/* Stand-in for the platform: runtime entity types by number, platform's and registered forms'. */
package kd.bos.entity;

import kd.bos.orm.DataStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return DataStore.get().getType(entityNumber);
    }
}

/* Stand-in for the platform: design metadata with an id and a key. */
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private final String id;
    private final String key;

    protected AbstractMetadata(String id, String key) {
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

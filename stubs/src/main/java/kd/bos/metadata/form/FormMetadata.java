/* Stand-in for the platform: a form's design, its controls and the entity it edits. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private final String entityId;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String key, String entityId) {
        super(key + "_form", key);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}

/* Stand-in for the platform: the row type of a bill's entry; its alias is the entry table. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    public EntryType(String name, String alias) {
        super(name, alias);
    }
}

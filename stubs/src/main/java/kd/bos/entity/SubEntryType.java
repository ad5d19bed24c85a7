/* Stand-in for the platform: the row type of an entry's sub-entry; its alias is the sub-entry table. */
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name, String alias) {
        super(name, alias);
    }
}

/* Stand-in for the platform: the type of a data entity (a bill, an entry, a base data). */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    /** The table that holds the entity's rows. */
    String getAlias();

    IDataEntityProperty getPrimaryKey();

    IDataEntityType getParent();
}

/* Stand-in for the platform: one property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** The column, or for a collection property the table, that holds the property. */
    String getAlias();

    IDataEntityType getParent();
}

/* Stand-in for the platform: the runtime type of base data, which has a name property. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private final String nameProperty;

    public BasedataEntityType(String name, String alias, String dbRouteKey, String nameProperty) {
        super(name, alias, dbRouteKey);
        this.nameProperty = nameProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }
}

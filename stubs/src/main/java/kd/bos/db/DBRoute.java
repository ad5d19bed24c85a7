/* Stand-in for the platform: the key of a database; DBRoute.base is the platform's base database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}

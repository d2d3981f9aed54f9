package kd.bos.db;

/** Stand-in for the host platform: a database route key; DB maps it to a database. */
public class DBRoute {

    public static final DBRoute permission = new DBRoute("permission");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}

package kd.bos.db;

/** Stand-in for the host platform: the database a route key names (here its JDBC URL). */
public class DBConfig {

    private final String url;

    public DBConfig(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** True when both configs name the same database, so that one connection serves both. */
    public boolean canSharing(DBConfig other) {
        return other != null && url.equals(other.url);
    }
}

package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DBConfig;

/**
 * Stand-in for the host platform: a connection handed out by TX.getConnection. It wraps the route's
 * database connection, which the stand-in shares, so closing the delegate leaves that one open.
 */
public class DelegateConnection implements AutoCloseable {

    private final Connection connection;
    private final DBConfig config;

    DelegateConnection(Connection connection, DBConfig config) {
        this.connection = connection;
        this.config = config;
    }

    public DBConfig getDBConfig() {
        return config;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
    }
}

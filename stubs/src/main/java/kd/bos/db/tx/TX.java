package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform: transactions. A transaction belongs to the thread; the connections
 * DB uses inside it leave auto-commit, and the outermost handle's close commits them, or rolls them
 * back when any handle was marked. A nested required or requiresNew joins the running transaction.
 */
public class TX {

    private static final ThreadLocal<TX> CURRENT = new ThreadLocal<>();

    private int depth;
    private boolean rollback;
    private final List<Connection> connections = new ArrayList<>();

    public static TXHandle required() {
        TX tx = CURRENT.get();
        if (tx == null) {
            tx = new TX();
            CURRENT.set(tx);
        }
        tx.depth++;
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        // Unlike the platform, which starts a separate transaction here, this stub joins the
        // running one.
        return required();
    }

    /**
     * A connection to the database of a route key, with that database's config. The stand-in shares
     * one connection a database, so newConnection changes nothing.
     */
    public static DelegateConnection getConnection(String routeKey, boolean newConnection) {
        return new DelegateConnection(kd.bos.db.DB.getConnection(routeKey), new kd.bos.db.DBConfig(kd.bos.db.DB.getUrl(routeKey)));
    }

    /** Called by DB for each connection it uses: one inside a transaction joins it. */
    public static void enlist(Connection connection) {
        TX tx = CURRENT.get();
        if (tx == null || tx.connections.contains(connection)) {
            return;
        }
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
        tx.connections.add(connection);
    }

    static void markRollback() {
        TX tx = CURRENT.get();
        if (tx != null) {
            tx.rollback = true;
        }
    }

    static void end() {
        TX tx = CURRENT.get();
        if (tx == null || --tx.depth > 0) {
            return;
        }
        CURRENT.remove();
        for (Connection connection : tx.connections) {
            try {
                if (tx.rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
        }
    }
}

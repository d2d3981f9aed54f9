package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform: SQL on the database of a route key. Every route key names one
 * in-memory H2 database unless the system property db.route.KEY gives it another JDBC URL (db.url
 * changes the default). A database is made on first use: a table for every entity of the metadata
 * files (metadata/*.ent), then the statements of the class path's schema/*.sql files.
 */
public class DB {

    public static final String DEFAULT_URL = "jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1";

    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    public static String getUrl(String routeKey) {
        return System.getProperty("db.route." + routeKey, System.getProperty("db.url", DEFAULT_URL));
    }

    /** The connection of a route; inside a transaction it joins it. */
    public static Connection getConnection(String routeKey) {
        Connection connection = open(getUrl(routeKey));
        TX.enlist(connection);
        return connection;
    }

    private static synchronized Connection open(String url) {
        Connection connection = CONNECTIONS.get(url);
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(url, "sa", "");
                CONNECTIONS.put(url, connection);
                createTables(connection);
            } catch (SQLException | IOException | URISyntaxException e) {
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
        }
        return connection;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = getConnection(route.getRouteKey()).prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataSet.of(query(route, sql, params, DB::rows));
    }

    /** The rows of a result set, each keyed by its column labels. */
    public static List<Map<String, Object>> rows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i).toLowerCase(), value(rs.getObject(i)));
            }
            rows.add(row);
        }
        return rows;
    }

    /** A value read from JDBC as the platform hands it on: timestamps as java.util.Date. */
    public static Object value(Object v) {
        return v instanceof Timestamp ? new java.util.Date(((Timestamp) v).getTime()) : v;
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection(route.getRouteKey()).prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, param(params[i]));
        }
    }

    /** A value as JDBC takes it. */
    public static Object param(Object v) {
        if (v instanceof DynamicObject) {
            return param(((DynamicObject) v).getPkValue());
        }
        if (v instanceof java.util.Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Boolean) {
            // as the platform's databases keep a flag: '1'/'0' (H2 reads these into a BOOLEAN column too)
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Character || v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    private static void createTables(Connection connection) throws SQLException, IOException, URISyntaxException {
        try (Statement st = connection.createStatement()) {
            for (String entity : resourceNames("metadata", ".ent")) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                createTable(st, type);
                for (DynamicProperty p : type.getProperties()) {
                    if (p.isEntry()) {
                        createTable(st, p.getEntryType());
                    }
                }
            }
            for (String script : resourceNames("schema", ".sql")) {
                try (InputStream in = DB.class.getClassLoader().getResourceAsStream("schema/" + script + ".sql")) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                        if (!sql.replaceAll("--[^\\n]*", "").trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        }
    }

    private static void createTable(Statement st, DynamicObjectType type) throws SQLException {
        DynamicProperty pk = type.getPrimaryKey();
        st.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + pk.getColumn() + " " + sqlType(pk) + " PRIMARY KEY)");
        if (type.getParentColumn() != null) {
            st.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + type.getParentColumn() + " BIGINT");
        }
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isEntry() && p != pk) {
                st.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.getColumn() + " " + sqlType(p));
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "bool":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            case "ref":
                boolean textKey = EntityMetadataCache.exists(p.getTarget())
                        && "text".equals(EntityMetadataCache.getDataEntityType(p.getTarget()).getPrimaryKey().getKind());
                return textKey ? "VARCHAR" : "BIGINT";
            default:
                return "VARCHAR";
        }
    }

    /** The names (without ending) of the class path's files in a folder. */
    private static TreeSet<String> resourceNames(String folder, String ending) throws IOException, URISyntaxException {
        TreeSet<String> names = new TreeSet<>();
        Enumeration<URL> roots = DB.class.getClassLoader().getResources(folder);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            List<String> files = new ArrayList<>();
            if ("jar".equals(root.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) root.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.startsWith(folder + "/")) {
                        files.add(name.substring(folder.length() + 1));
                    }
                }
            } else {
                String[] list = new File(root.toURI()).list();
                files.addAll(list == null ? List.of() : List.of(list));
            }
            for (String file : files) {
                if (file.endsWith(ending)) {
                    names.add(file.substring(0, file.length() - ending.length()));
                }
            }
        }
        return names;
    }
}

package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Stand-in for the host platform: the ORM. It reads an entity's rows with their entry rows into
 * DynamicObjects, saves objects (insert or update, entries rewritten) and deletes them, on the
 * tables that the metadata names; filtering and ordering are done by the callers on the objects.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return DBServiceHelper.genGlobalLongId();
    }

    /** Every row of an entity, or the one with this id when id is not null. */
    public static List<DynamicObject> load(DynamicObjectType type, Object id) {
        List<DynamicObject> rows = read(type, id == null ? null : type.getPrimaryKey().getColumn(), id, null);
        Map<Object, DynamicObject> parents = new HashMap<>();
        rows.forEach(row -> parents.put(row.getPkValue(), row));
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isEntry()) {
                continue;
            }
            DynamicObjectType entryType = p.getEntryType();
            Object parentId = id == null ? null : parents.keySet().stream().findFirst().orElse(null);
            if (id != null && parentId == null) {
                continue;
            }
            Map<DynamicObject, Object> parentOf = new HashMap<>();
            for (DynamicObject entryRow : read(entryType, parentId == null ? null : entryType.getParentColumn(), parentId, parentOf)) {
                DynamicObject parent = parents.get(parentOf.get(entryRow));
                if (parent != null) {
                    parent.getDynamicObjectCollection(p.getName()).add(entryRow);
                }
            }
            for (DynamicObject row : rows) {
                row.getDynamicObjectCollection(p.getName()).sort((a, b) -> Integer.compare(a.getInt("seq"), b.getInt("seq")));
            }
        }
        return rows;
    }

    /** The object a reference points to: null when it has no row; only its id when its entity has no metadata. */
    public static DynamicObject loadReference(String entity, Object id) {
        if (entity == null || !EntityMetadataCache.exists(entity)) {
            DynamicObject ref = new DynamicObject(null);
            ref.set("id", id);
            return ref;
        }
        if (id instanceof String ? ((String) id).isEmpty() : DynamicObject.toLong(id) == 0L) {
            return null;
        }
        List<DynamicObject> rows = load(EntityMetadataCache.getDataEntityType(entity), id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<DynamicObject> read(DynamicObjectType type, String column, Object value, Map<DynamicObject, Object> parentOf) {
        String sql = "SELECT * FROM " + type.getAlias() + (column == null ? "" : " WHERE " + column + " = ?");
        return DB.query(new DBRoute(type.getDBRouteKey()), sql, column == null ? null : new Object[]{value}, rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (DynamicProperty p : type.getProperties()) {
                    if (!p.isEntry()) {
                        Object v = DB.value(rs.getObject(p.getColumn()));
                        row.set(p.getName(), v == null ? p.defaultValue() : v);
                    }
                }
                if (parentOf != null) {
                    parentOf.put(row, rs.getObject(type.getParentColumn()));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** Inserts or updates an object and rewrites its entry rows; new objects and rows get ids. */
    public static void save(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        assignId(object);
        write(type, object, null, null);
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isEntry()) {
                continue;
            }
            DynamicObjectType entryType = p.getEntryType();
            deleteRows(entryType, entryType.getParentColumn(), object.getPkValue());
            int seq = 0;
            for (DynamicObject entryRow : object.getDynamicObjectCollection(p.getName())) {
                seq++;
                assignId(entryRow);
                if (entryRow.getInt("seq") == 0) {
                    entryRow.set("seq", seq);
                }
                write(entryType, entryRow, entryType.getParentColumn(), object.getPkValue());
            }
        }
    }

    /** Deletes the rows with these ids, with their entry rows. */
    public static void delete(DynamicObjectType type, Collection<?> ids) {
        for (Object id : ids) {
            for (DynamicProperty p : type.getProperties()) {
                if (p.isEntry()) {
                    deleteRows(p.getEntryType(), p.getEntryType().getParentColumn(), id);
                }
            }
            deleteRows(type, type.getPrimaryKey().getColumn(), id);
        }
    }

    private static void deleteRows(DynamicObjectType type, String column, Object value) {
        DB.update(new DBRoute(type.getDBRouteKey()), "DELETE FROM " + type.getAlias() + " WHERE " + column + " = ?", new Object[]{value});
    }

    private static void assignId(DynamicObject object) {
        Object id = object.getPkValue();
        if (id == null || (!(id instanceof String) && DynamicObject.toLong(id) == 0L)) {
            object.set("id", DBServiceHelper.genGlobalLongId());
        }
    }

    private static void write(DynamicObjectType type, DynamicObject object, String parentColumn, Object parentId) {
        StringJoiner columns = new StringJoiner(",");
        StringJoiner marks = new StringJoiner(",");
        List<Object> params = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isEntry()) {
                columns.add(p.getColumn());
                marks.add("?");
                params.add(column(p, object));
            }
        }
        if (parentColumn != null) {
            columns.add(parentColumn);
            marks.add("?");
            params.add(parentId);
        }
        String sql = "MERGE INTO " + type.getAlias() + " (" + columns + ") KEY (" + type.getPrimaryKey().getColumn() + ") VALUES (" + marks + ")";
        DB.update(new DBRoute(type.getDBRouteKey()), sql, params.toArray());
    }

    /** A property's value as its column stores it. */
    private static Object column(DynamicProperty p, DynamicObject object) {
        Object v = p.isRef() ? object.getString(p.getName()) : object.get(p.getName());
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case "ref":
                return v.toString().isEmpty() ? null : v;
            case "text":
            case "mlang":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            case "long":
                return DynamicObject.toLong(v);
            case "int":
                return (int) DynamicObject.toLong(v);
            case "bool":
                return QFilter.truth(v);
            default:
                return DB.param(v);
        }
    }
}

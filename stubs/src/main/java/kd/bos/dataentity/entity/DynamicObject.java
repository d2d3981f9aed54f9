/*
 * Values live in one map keyed by property name, filled at construction with each declared
 * property's default or, for an entry, an empty row collection typed by that entry. A reference
 * stays an id until get follows it; then ORM.loadReference reads the row, and the loaded object,
 * when found, replaces the id. getRaw, getLong, getInt, getString and the x_id path return the id
 * without reading. Setting x_id keeps the current object when its id already matches, comparing
 * both ids as text, so 5 and "5" count as equal.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: a property bag of an entity type. A reference holds the id it was
 * read or set with, or an object; it is read from the database when first followed. Dotted paths
 * ("org.parent.name") follow references; "x_id" is the id of reference x. A row of a flat query keeps
 * its values under the selected names.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (DynamicProperty p : type.getProperties()) {
                values.put(p.getName(), p.isEntry() ? new DynamicObjectCollection(p.getEntryType()) : p.defaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            DynamicProperty p = property(path);
            Object v = values.get(path);
            if (p != null && p.isRef() && v != null && !(v instanceof DynamicObject)) {
                DynamicObject loaded = ORM.loadReference(p.getTarget(), v);
                if (loaded != null) {
                    values.put(path, loaded);
                }
                return loaded;
            }
            return v;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (path.endsWith("_id") && property(path.substring(0, path.length() - 3)) != null) {
                return idOf(values.get(path.substring(0, path.length() - 3)));
            }
            return null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object raw = values.get(head);
        DynamicProperty p = property(head);
        if (p != null && p.isRef() && "id".equals(rest)) {
            return idOf(raw);
        }
        Object v = get(head);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            // A path through an entry follows its first row only; an empty entry gives null.
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        return null;
    }

    public void set(String prop, Object value) {
        if (prop.endsWith("_id") && !values.containsKey(prop) && property(prop.substring(0, prop.length() - 3)) != null) {
            String ref = prop.substring(0, prop.length() - 3);
            Object now = values.get(ref);
            if (now == null || !String.valueOf(idOf(now)).equals(String.valueOf(idOf(value)))) {
                values.put(ref, value);
            }
            return;
        }
        DynamicProperty p = property(prop);
        if (p != null && p.isEntry() && value instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) value).getDynamicObjectType() == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getEntryType());
            rows.addAll((DynamicObjectCollection) value);
            value = rows;
        }
        values.put(prop, value);
    }

    /** True when the object has this property, set or declared. */
    public boolean containsProperty(String prop) {
        return values.containsKey(prop);
    }

    /** The names under which the object holds values. */
    public java.util.Set<String> getPropertyNames() {
        return values.keySet();
    }

    public long getLong(String path) {
        return toLong(getRaw(path));
    }

    public int getInt(String path) {
        return (int) toLong(getRaw(path));
    }

    public String getString(String path) {
        Object v = getRaw(path);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && QFilter.truth(v);
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = get(path);
        return v == null ? null : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        if (v == null && property(path) != null && property(path).isEntry()) {
            v = new DynamicObjectCollection(property(path).getEntryType());
            values.put(path, v);
        }
        return (DynamicObjectCollection) v;
    }

    public LocaleString getLocaleString(String path) {
        Object v = get(path);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** The value of a path, but the id for a reference property (its row is not read). */
    public Object getRaw(String path) {
        DynamicProperty p = property(path);
        if (p != null && p.isRef()) {
            return idOf(values.get(path));
        }
        return get(path);
    }

    private DynamicProperty property(String name) {
        return type == null ? null : type.getProperty(name);
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        values.forEach((k, v) -> shown.put(k, v instanceof DynamicObject ? idOf(v) : v));
        return (type == null ? "" : type.getName()) + shown;
    }
}

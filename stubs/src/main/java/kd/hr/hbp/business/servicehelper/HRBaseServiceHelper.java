package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the HR base platform: the ORM helper of one entity. query, queryOne and load* give
 * whole objects (references followed on demand); queryOriginal* give flat rows keyed by the selected
 * names ("a.b", or the alias in "a.b alias"), one a row of an entry when an entry field is named.
 */
public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private MainEntityType type() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(type());
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        return new DynamicObject(type().getProperty(entryKey).getEntryType());
    }

    // ---- whole objects

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null, -1);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters, null, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, -1);
    }

    /**
     * selectFields is ignored here. Every row of the entity is loaded whole through ORM.load, and
     * the filters are tested in memory. The platform's helper instead sends the filters to the
     * database.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : ORM.load(type(), null)) {
            if (QFilter.testAll(filters, path -> QFilter.values(row, path))) {
                rows.add(row);
            }
        }
        sort(rows, orderBy, row -> path -> row.getRaw(path));
        return limit(rows, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(query(selectFields, filters));
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return first(query(filters));
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return first(query(selectFields, new QFilter[]{filter}));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(query(selectFields, filters, orderBy, 1));
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne("", pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return first(query(selectFields, new QFilter[]{new QFilter("id", "=", pk)}));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne(filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(filters);
    }

    public boolean isExists(QFilter filter) {
        return queryOne(new QFilter[]{filter}) != null;
    }

    // ---- flat rows

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    /**
     * All rows are loaded and filtered in memory, and entries are flattened here one row per entry
     * row. The platform's helper runs this as a database query.
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = type();
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+(?i:as\\s+)?");
            if (!parts[0].isEmpty()) {
                fields.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
            }
        }
        String entry = entryNamed(type, fields);
        List<Function<String, Object>> found = new ArrayList<>();
        for (DynamicObject row : ORM.load(type, null)) {
            List<DynamicObject> entryRows = entry == null ? Collections.emptyList() : row.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                Function<String, List<Object>> values = path -> entry != null && path.startsWith(entry + ".")
                        ? QFilter.values(entryRow, path.substring(entry.length() + 1)) : QFilter.values(row, path);
                if (QFilter.testAll(filters, values)) {
                    found.add(path -> {
                        List<Object> v = values.apply(path);
                        return v.isEmpty() ? null : v.get(0);
                    });
                }
            }
        }
        sort(found, orderBy, f -> f);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Function<String, Object> values : found) {
            DynamicObject flat = new DynamicObject(null);
            for (String[] field : fields) {
                Object v = values.apply(field[0]);
                flat.set(field[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(flat);
        }
        return rows;
    }

    private static String entryNamed(DynamicObjectType type, List<String[]> fields) {
        for (DynamicProperty p : type.getProperties()) {
            if (p.isEntry()) {
                String prefix = p.getName() + ".";
                if (fields.stream().anyMatch(f -> f[0].startsWith(prefix))) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    // ---- writes

    public Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            ORM.save(object);
        }
        return objects;
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        ORM.save(object);
        return object;
    }

    public Object[] update(DynamicObject[] objects) {
        return save(objects);
    }

    public void updateOne(DynamicObject object) {
        ORM.save(object);
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(filters)) {
            ids.add(row.getPkValue());
        }
        ORM.delete(type(), ids);
    }

    public void delete(Object[] pks) {
        ORM.delete(type(), Arrays.asList(pks));
    }

    // ---- order and limit

    private static <T> void sort(List<T> rows, String orderBy, Function<T, Function<String, Object>> valuesOf) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> order = null;
        for (String part : orderBy.trim().replaceFirst("(?i)^order\\s+by\\s+", "").split(",")) {
            String[] t = part.trim().split("\\s+");
            Comparator<T> one = Comparator.comparing(row -> valuesOf.apply(row).apply(t[0]), HRBaseServiceHelper::compareNullFirst);
            if (t.length > 1 && "desc".equalsIgnoreCase(t[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    private static int compareNullFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return QFilter.compare(a, b);
    }

    private static <T> List<T> limit(List<T> rows, int top) {
        return top >= 0 && rows.size() > top ? rows.subList(0, top) : rows;
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }
}

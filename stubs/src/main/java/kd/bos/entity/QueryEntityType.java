package kd.bos.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: a query entity. Its metadata file names the entity it reads with a
 * line "query NUMBER"; a query gives that entity's stored rows, filtered and ordered, each keyed by the
 * selected field paths (dotted paths follow references).
 */
public class QueryEntityType extends MainEntityType {

    private final String source;

    public QueryEntityType(String name, String source) {
        super(name);
        this.source = source;
    }

    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : ORM.load(EntityMetadataCache.getDataEntityType(source), null)) {
            if (QFilter.testAll(filters, path -> QFilter.values(row, path))) {
                found.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.trim().split(",")) {
                String[] t = part.trim().split("\\s+");
                Comparator<DynamicObject> one = Comparator.comparing(row -> value(row, t[0]), QueryEntityType::compare);
                one = t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? one.reversed() : one;
                order = order == null ? one : order.thenComparing(one);
            }
            found.sort(order);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : found) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : selectFields.split(",")) {
                if (!field.trim().isEmpty()) {
                    values.put(field.trim(), value(row, field.trim()));
                }
            }
            rows.add(values);
        }
        return DataSet.of(rows);
    }

    private static Object value(DynamicObject row, String path) {
        List<Object> values = QFilter.values(row, path);
        Object v = values.isEmpty() ? null : values.get(0);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static int compare(Object a, Object b) {
        return a == null || b == null ? (a == null ? (b == null ? 0 : -1) : 1) : QFilter.compare(a, b);
    }
}

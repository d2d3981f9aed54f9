package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject flat : new HRBaseServiceHelper(source).queryOriginalCollection(selectFields, filters, orderBy)) {
            Map<String, Object> values = new LinkedHashMap<>();
            flat.getPropertyNames().forEach(name -> values.put(name, flat.get(name)));
            rows.add(values);
        }
        return DataSet.of(rows);
    }
}

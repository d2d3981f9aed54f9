package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Stand-in for the HR base platform: the data access object of one entity. */
public interface IHRBaseDao {

    /** Whole objects matching the filters. */
    DynamicObject[] query(String selectFields, QFilter[] filters);

    /** Flat rows keyed by the selected names (or their aliases), in the given order. */
    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);

    /** The object with this primary key, or null. */
    DynamicObject queryOne(Object pk);
}

package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Stand-in for the host platform: reads business data of an entity. */
public class BusinessDataServiceHelper {

    /**
     * The first row of the entity that passes the filters, or null. The host serves it from a global
     * cache; here it is read each time (the whole object; the select list is not needed).
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper(entityName).queryOne(filters);
    }
}

package kd.hr.hbp.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Stand-in for the HR base platform: gives the DAO of an entity, a thin layer over HRBaseServiceHelper. */
public class HRBaseDaoFactory {

    public static IHRBaseDao getInstance(String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        return new IHRBaseDao() {
            @Override
            public DynamicObject[] query(String selectFields, QFilter[] filters) {
                return helper.query(selectFields, filters);
            }

            @Override
            public DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy) {
                return helper.queryOriginalCollection(selectFields, filters, orderBy);
            }

            @Override
            public DynamicObject queryOne(Object pk) {
                return helper.queryOne(pk);
            }
        };
    }
}

package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the HR base platform: history helpers. */
public class HistoryEntityUtils {

    /** The id a field of an object holds: the key of the object it refers to, or the plain value as a long. */
    public static Long getDynamicObjectFieldId(DynamicObject object, String field) {
        return DynamicObject.toLong(object.getRaw(field));
    }
}

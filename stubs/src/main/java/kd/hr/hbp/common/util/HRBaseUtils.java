package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.user.UserServiceHelper;

/** Stand-in for the HR base platform: helpers for HR objects. */
public class HRBaseUtils {

    /**
     * Fills the system fields from the request context's user: creator and createtime when the object
     * has no creator yet, modifier and modifytime always.
     */
    public static void setSysField(DynamicObject object) {
        long userId = UserServiceHelper.getCurrentUserId();
        Date now = new Date();
        if (object.getLong("creator") == 0L) {
            object.set("creator", userId);
            object.set("createtime", now);
        }
        object.set("modifier", userId);
        object.set("modifytime", now);
    }
}

package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/** Stand-in for the host platform: the user service over the bos_user entity. */
public class UserServiceHelper {

    public static long getCurrentUserId() {
        String userId = RequestContext.get().getUserId();
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    /** The current user's row, or null when no user is set or the user has no row. */
    public static DynamicObject getCurrentUser(String selectFields) {
        long userId = getCurrentUserId();
        return userId == 0L ? null : ORM.loadReference("bos_user", userId);
    }

    /** The user's id, number and name, or null when the user has no row. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = ORM.loadReference("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", user.getPkValue());
        info.put("number", user.getString("number"));
        info.put("name", user.getString("name"));
        return info;
    }
}

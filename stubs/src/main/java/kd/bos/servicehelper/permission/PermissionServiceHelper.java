package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Stand-in for the host platform: the permission service over the t_perm_* tables. */
public class PermissionServiceHelper {

    /** The entities (by app) that the roles hold function permissions on: app id -> entity ids. */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, List<String>> appEntities = new LinkedHashMap<>();
        if (roleIds == null || roleIds.isEmpty()) {
            return appEntities;
        }
        String sql = "select distinct d.fbizappid, d.fentitytypeid from t_perm_roleperm p"
                + " inner join t_perm_rolepermdetial d on d.fid = p.fid where p.froleid in ("
                + String.join(",", Collections.nCopies(roleIds.size(), "?")) + ")";
        return DB.query(DBRoute.permission, sql, roleIds.toArray(), rs -> {
            while (rs.next()) {
                appEntities.computeIfAbsent(rs.getString(1), k -> new ArrayList<>()).add(rs.getString(2));
            }
            return appEntities;
        });
    }
}

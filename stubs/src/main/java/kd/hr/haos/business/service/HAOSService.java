package kd.hr.haos.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;

/**
 * Stand-in for the HR org app: its service IHAOSService, as other apps call it through
 * HRMServiceHelper (registered there as app "haos", service "IHAOSService"). It reads the haos tables.
 */
public class HAOSService {

    private static final DBRoute HAOS = new DBRoute("haos");

    /**
     * The nearest org at or above an admin org on its structure path (long number "A!B!C") whose
     * org type's standard type is a group (1010) or, unless onlyGroup, a company (1020); null if none.
     */
    public DynamicObject getCompanyByAdminOrgId(long adminOrgId, boolean onlyGroup) {
        String longNumber = DB.query(HAOS, "SELECT FLONGNUMBER FROM t_haos_adminstruct WHERE FADMINORGID = ?",
                new Object[]{adminOrgId}, rs -> rs.next() ? rs.getString(1) : null);
        if (longNumber == null) {
            return null;
        }
        List<String> path = new ArrayList<>(List.of(longNumber.split("!")));
        for (; !path.isEmpty(); path.remove(path.size() - 1)) {
            Object[] found = DB.query(HAOS, "SELECT o.FID, t.FADMINORGTYPESTDID FROM t_haos_adminstruct s"
                    + " JOIN t_haos_adminorg o ON o.FID = s.FADMINORGID JOIN t_haos_adminorgtype t ON t.FID = o.FADMINORGTYPEID"
                    + " WHERE s.FLONGNUMBER = ?", new Object[]{String.join("!", path)},
                    rs -> rs.next() ? new Object[]{rs.getLong(1), rs.getString(2)} : null);
            if (found != null && ("1010".equals(found[1]) || (!onlyGroup && "1020".equals(found[1])))) {
                return ORM.loadReference("haos_adminorg", found[0]);
            }
        }
        return null;
    }
}

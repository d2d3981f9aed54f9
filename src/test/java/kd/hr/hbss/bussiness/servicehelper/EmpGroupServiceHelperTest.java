/*
 * Checks that EmpGroupServiceHelper resolves an app number through its business-type link to the
 * enabled employee groups of that type.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class EmpGroupServiceHelperTest {

    @Test
    void enabledGroupsOfTheAppsEnabledBusinessTypeAndNullWithoutOne() {
        DBRoute hbss = new DBRoute("hbss");
        DB.execute(hbss, "insert into t_bos_devportal_bizapp (fid, fnumber) values ('app1', 'hrapp'), ('app2', 'offapp')", null);
        DB.execute(hbss, "insert into t_hbss_appbusinesstype (fid, fappid, fbusinesstypeid, fenable) values (1, 'app1', 1010, '1'), (2, 'app2', 1020, '0')", null);
        // Group 12 is disabled and group 13 belongs to the other type, so only 11 qualifies for
        // hrapp.
        DB.execute(hbss, "insert into t_hbss_empgroup (fid, fbussinessfieldid, fenable) values (11, 1010, '1'), (12, 1010, '0'), (13, 1020, '1')", null);

        List<Long> groups = EmpGroupServiceHelper.getEmpgroupByAppNumber("hrapp");
        assertEquals(List.of(11L), groups);
        // offapp's only business-type link is disabled, and the lookup then gives null rather than
        // an empty list.
        assertNull(EmpGroupServiceHelper.getEmpgroupByAppNumber("offapp"));
    }
}

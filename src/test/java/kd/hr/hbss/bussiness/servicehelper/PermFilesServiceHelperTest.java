/*
 * Checks how getOrgListFromPermFiles turns a user's permission file into admin org ids. The test
 * builds a small org tree across the haos and hbss routes, gives user 500 an enabled file and user
 * 501 a disabled one, and then asserts on the ids returned.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class PermFilesServiceHelperTest {

    private static void sql(String route, String sql) {
        DB.execute(new DBRoute(route), sql, null);
    }

    @Test
    void orgScopeOfAnEnabledPermissionFileWithSubOrgsExpanded() {
        // A > B > C, A > D (disabled), and Z
        sql("haos", "insert into t_haos_adminorg (fid, fenable) values (1,'1'),(2,'1'),(3,'1'),(4,'0'),(9,'1')");
        sql("hbss", "insert into t_hbos_adminstruct (fid, fadminorgid, fstructlongnumber) values "
                + "(1,1,'A'),(2,2,'A!B'),(3,3,'A!B!C'),(4,4,'A!D'),(9,9,'Z')");
        sql("hbss", "insert into t_hbss_permfiles (fid, fuserid, fenable) values (71, 500, '1'), (72, 501, '0')");
        // Entry 3 has status '0' and names org 2, which entry 1 already reaches through its
        // sub-orgs.
        sql("hbss", "insert into t_hbss_permorgentry (fid, fuserid, fstatus, fpermfileid, fadminorgid, fcontainssub) values "
                + "(1,500,'1',71,1,true),(2,500,'1',71,9,false),(3,500,'0',71,2,false),(4,501,'1',72,9,false)");

        List<Long> enabled = PermFilesServiceHelper.getOrgListFromPermFiles(500L, true);
        // Four ids with no repeats: entry 1 expands org 1 through the long numbers that start with
        // 'A', disabled org 4 is left out, and org 2 appears once.
        assertEquals(4, enabled.size());
        assertEquals(Set.of(1L, 2L, 3L, 9L), new HashSet<>(enabled));
        // With false, the disabled org D under A is returned too.
        assertTrue(PermFilesServiceHelper.getOrgListFromPermFiles(500L, false).contains(4L));
        // a disabled file, and no file at all, give no orgs
        assertEquals(List.of(), PermFilesServiceHelper.getOrgListFromPermFiles(501L, true));
        assertEquals(List.of(), PermFilesServiceHelper.getOrgListFromPermFiles(502L, true));
    }
}

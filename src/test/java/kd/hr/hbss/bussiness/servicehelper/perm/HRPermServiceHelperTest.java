/*
 * Tests HRPermServiceHelper on data written straight into the haos, hbss and permission tables.
 * Two helpers build the data: an org tree of six orgs under a numeric base, and a permission role
 * granted one item on app/entity "ent". Each test uses its own bases, users, file ids and role
 * ids, so the tests do not see each other's data. The tests cover the org sets from permission
 * files and role scopes, sub-org expansion, the employee groups picked by permission item, full
 * org and group lists, and the permission config by entity.
 */
package kd.hr.hbss.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class HRPermServiceHelperTest {

    /**
     * Runs one statement without parameters on the named route.
     */
    private static void sql(String route, String sql) {
        DB.execute(new DBRoute(route), sql, null);
    }

    /** Orgs base+1 "A" .. base+6: A > B > C, A > D (disabled) > E, and A > BX (a number that only starts like B). */
    private static void orgTree(long b) {
        // Org base+4 (D) is the only disabled org; its child E (base+5) stays enabled.
        sql("haos", "insert into t_haos_adminorg (fid, fenable) values (" + (b + 1) + ",'1'),(" + (b + 2) + ",'1'),("
                + (b + 3) + ",'1'),(" + (b + 4) + ",'0'),(" + (b + 5) + ",'1'),(" + (b + 6) + ",'1')");
        // Each long number starts with "A" plus the base, so separate trees do not share prefixes;
        // BX's number "A<base>!BX" begins with B's "A<base>!B", yet BX is not counted under B.
        sql("hbss", "insert into t_hbos_adminstruct (fid, fadminorgid, fstructlongnumber) values (" + (b + 1) + "," + (b + 1)
                + ",'A" + b + "'),(" + (b + 2) + "," + (b + 2) + ",'A" + b + "!B'),(" + (b + 3) + "," + (b + 3) + ",'A" + b
                + "!B!C'),(" + (b + 4) + "," + (b + 4) + ",'A" + b + "!D'),(" + (b + 5) + "," + (b + 5) + ",'A" + b
                + "!D!E'),(" + (b + 6) + "," + (b + 6) + ",'A" + b + "!BX')");
    }

    /** A role (text id) granted a permission item of app/entity "ent"; enable is the role's flag. */
    private static void role(String roleId, long rolePermId, String app, String item, String enable) {
        sql("permission", "insert into t_perm_role (fid, fenable) values ('" + roleId + "','" + enable + "')");
        sql("permission", "insert into t_perm_roleperm (fid, froleid) values (" + rolePermId + ",'" + roleId + "')");
        // The detail row ties the role's grant to app, entity "ent" and the permission item.
        sql("permission", "insert into t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values ("
                + rolePermId + "," + rolePermId + ",'" + app + "','ent','" + item + "')");
    }

    @Test
    void userOrgsJoinPermissionFileOrgsWithCommonAndCustomRoleScopes() {
        orgTree(1000);
        orgTree(2000);
        sql("hbss", "insert into t_hbss_permfiles (fid, fuserid, fenable) values (701, 51, '1')");
        // the file shows B with its sub-orgs; an entry with status 0 counts for nothing
        sql("hbss", "insert into t_hbss_permorgentry (fid, fuserid, fstatus, fpermfileid, fadminorgid, fcontainssub) values "
                + "(1,51,'1',701,1002,true),(2,51,'1',701,1005,false),(3,51,'0',701,1006,false)");
        role("R1", 801, "app1", "ITEM", "1");
        role("R2", 802, "app1", "ITEM", "1");
        role("R3", 803, "app1", "ITEM", "0");
        sql("hbss", "insert into t_hbss_userrole (fid, fuserid, froleid, fcustomenable, fpermfileid) values "
                + "(1,51,'R1','0',701),(2,51,'R2','1',701),(3,51,'R3','0',701)");
        // R1 common: A2000 with sub-orgs but C2000 excluded; R2 custom (file 701): the disabled D2000;
        // rows of the other kind (R1 with a file, R2 without) and of the disabled role R3 do not count
        sql("hbss", "insert into t_hbss_roleorg (fid, froleid, fpermfileid, forgid, fcontainssub) values "
                + "(901,'R1',0,2001,true),(902,'R2',701,2004,false),(903,'R2',0,1006,false),(904,'R3',0,1001,false),(905,'R1',701,1003,false)");
        sql("hbss", "insert into t_hbss_roleorgexclude (fid, froleorgid, forgid) values (1,901,2003)");
        RequestContext.get().setUserId("51");

        // From file 701: B (1002) with sub-org C (1003) and E (1005) alone; 1006 has status 0.
        // From R1's common row 901: A2000 and its sub-orgs minus the excluded 2003, giving 2001,
        // 2002, 2005 and 2006. The first flag true drops the disabled 2004, which R2's custom file
        // row 902 names.
        assertEquals(Set.of(1002L, 1003L, 1005L, 2001L, 2002L, 2005L, 2006L),
                HRPermServiceHelper.queryUserOrgSet(51L, "app1", "ent", "ITEM", true, false));
        // With the flag false, the disabled D2000 (2004) is kept.
        assertEquals(Set.of(1002L, 1003L, 1005L, 2001L, 2002L, 2004L, 2005L, 2006L),
                HRPermServiceHelper.queryUserOrgSet(51L, "app1", "ent", "ITEM", false, false));
    }

    @Test
    void subOrgExpansionKeepsStrictDescendantsAndDropsDisabledOnes() {
        orgTree(3000);
        // With true, disabled 3004 is dropped but its child 3005 is kept; the start org 3001 is
        // included.
        assertEquals(Set.of(3001L, 3002L, 3003L, 3005L, 3006L), HRPermServiceHelper.getSubAdminOrgList(Set.of(3001L), true));
        // B's sub-orgs are 3002 and 3003 only; 3006 (BX) does not count as under B.
        assertEquals(Set.of(3002L, 3003L), HRPermServiceHelper.getSubAdminOrgList(Set.of(3002L), false));
        // With false, the disabled start org 3004 stays; with true it is dropped and only 3005 is
        // left.
        assertEquals(Set.of(3004L, 3005L), HRPermServiceHelper.getSubAdminOrgList(Set.of(3004L), false));
        assertEquals(Set.of(3005L), HRPermServiceHelper.getSubAdminOrgList(Set.of(3004L), true));
    }

    @Test
    void f7TriesTheTwoFixedItemsBeforeTheGivenOne() {
        sql("hbss", "insert into t_hbss_permfiles (fid, fuserid, fenable) values (702, 52, '1')");
        // Roles F1 to F4 each grant one item; user 52 gets F2, F3 and F4 but not yet F1.
        role("F1", 811, "app2", "47156aff000000ac", "1");
        role("F2", 812, "app2", "4715a0df000000ac", "1");
        role("F3", 813, "app2", "ITEM", "1");
        role("F4", 814, "app2", "47150e89000000ac", "1");
        sql("hbss", "insert into t_hbss_userrole (fid, fuserid, froleid, fcustomenable, fpermfileid) values "
                + "(11,52,'F2','0',702),(12,52,'F3','0',702),(13,52,'F4','0',702)");
        sql("hbss", "insert into t_hbss_roleempgrpperm (fid, froleid, fpermfileid, fempgrpid) values (11,'F2',0,42),(12,'F3',0,43),(13,'F4',0,44)");
        RequestContext.get().setUserId("52");

        // the user lacks F1, so the second fixed item (F2) wins over the given item
        assertEquals(Set.of(42L), HRPermServiceHelper.queryUserEmpGroupSet(52L, "app2", "ent", "ITEM", true));
        // With false, only the given item is used, so F3's group 43 is returned.
        assertEquals(Set.of(43L), HRPermServiceHelper.queryUserEmpGroupSet(52L, "app2", "ent", "ITEM", false));
        // this item is asked for directly, with no fallback
        assertEquals(Set.of(44L), HRPermServiceHelper.queryUserEmpGroupSet(52L, "app2", "ent", "47150e89000000ac", true));
        sql("hbss", "insert into t_hbss_userrole (fid, fuserid, froleid, fcustomenable, fpermfileid) values (14,52,'F1','0',702)");
        sql("hbss", "insert into t_hbss_roleempgrpperm (fid, froleid, fpermfileid, fempgrpid) values (14,'F1',0,41)");
        // Once the user holds F1, its item wins first, giving 41.
        assertEquals(Set.of(41L), HRPermServiceHelper.queryUserEmpGroupSet(52L, "app2", "ent", "ITEM", true));
    }

    @Test
    void userEmpGroupsComeFromCommonRowsOfCommonRolesAndFileRowsOfCustomRoles() {
        // File 703 is enabled and 704 is not.
        sql("hbss", "insert into t_hbss_permfiles (fid, fuserid, fenable) values (703, 53, '1'), (704, 53, '0')");
        role("G1", 821, "app3", "ITEM", "1");
        role("G2", 822, "app3", "ITEM", "1");
        sql("hbss", "insert into t_hbss_userrole (fid, fuserid, froleid, fcustomenable, fpermfileid) values (21,53,'G1','0',703),(22,53,'G2','1',703)");
        sql("hbss", "insert into t_hbss_roleempgrpperm (fid, froleid, fpermfileid, fempgrpid) values "
                + "(21,'G1',0,51),(22,'G2',703,52),(23,'G2',0,53),(24,'G1',703,54),(25,'G2',704,55)");
        RequestContext.get().setUserId("53");
        // G1 is common (customenable '0') and gets only its row with file 0 (51, not 54); G2 is
        // custom and gets only its row of file 703 (52, not 53 with file 0 or 55 with the disabled
        // file 704).
        assertEquals(Set.of(51L, 52L), HRPermServiceHelper.queryUserEmpGroupSet(53L, "app3", "ent", "ITEM", false));
        RequestContext.get().setUserId("1");
        // The same result for current user 1 shows the lookup follows the user id argument.
        assertEquals(Set.of(51L, 52L), HRPermServiceHelper.queryUserEmpGroupSet(53L, "app3", "ent", "ITEM", false), "asked by another user");
    }

    @Test
    void allOrgsAndAllEmpGroupsWithOrWithoutDisabledOnes() {
        sql("haos", "insert into t_haos_adminorg (fid, fenable) values (4001,'1'),(4002,'0')");
        sql("hbss", "insert into t_hbss_empgroup (fid, fenable) values (61,'1'),(62,'0')");
        assertTrue(HRPermServiceHelper.getAllAdminOrgs(true).contains(4001L));
        assertFalse(HRPermServiceHelper.getAllAdminOrgs(true).contains(4002L));
        assertTrue(HRPermServiceHelper.getAllAdminOrgs(false).contains(4002L));
        // The groups come back in id order, 61 then 62, and true drops the disabled 62.
        assertEquals(java.util.List.of(61L), HRPermServiceHelper.getAllEmpgrp(true));
        assertEquals(java.util.List.of(61L, 62L), HRPermServiceHelper.getAllEmpgrp(false));
    }

    @Test
    void permConfigKeepsOnlyControlledFilterFieldsAndDefaultsWithoutAnEnabledRow() {
        sql("hbss", "insert into t_hbss_permauthconfig (fid, fentitynumber, fqueryentitynumber, fenable, fiscontroladminorg, "
                + "fadminorgfilterfield, fiscontrolempgrp, fempgrpfilterfield, fiscontrolbu, fbufilterfield, fisadminorgfilterenabled, "
                + "ffilterscope) values (1,'hrpi_a','hrpi_aq','1',true,'org',false,'grp',true,'bu',false,'1'),"
                + "(2,'PERM_SCHEME_SELECT','hbss_scheme','1',false,null,false,null,false,null,true,'3'),"
                + "(3,'hrpi_off','hrpi_offq','0',true,'org',true,'grp',true,'bu',false,'2')");
        Map<String, Object> config = HRPermServiceHelper.queryPermConfigByQueryEntity("hrpi_aq");
        // Row 1 is enabled and controls the org and bu fields but not the group field, so only the
        // group filter field is null.
        assertEquals(true, config.get("isauthconfig"));
        assertEquals("org", config.get("adminorgfilterfield"));
        assertNull(config.get("empgrpfilterfield"));
        assertEquals("bu", config.get("bufilterfield"));
        assertEquals("hrpi_aq", config.get("queryentitynumber"));
        assertEquals(false, config.get("isadminorgfilterenabled"));
        assertEquals("1", config.get("filterscope"));
        // Looking up by entity "hrpi_a" gives the same map as looking up by its query entity
        // "hrpi_aq".
        assertEquals(config, HRPermServiceHelper.queryPermConfig("hrpi_a"));

        Map<String, Object> none = HRPermServiceHelper.queryPermConfig("hrpi_off");
        // Row 3 is disabled, so the result reports no config and no filter fields, with filter
        // enabled true and scope "3".
        assertEquals(false, none.get("isauthconfig"));
        assertNull(none.get("adminorgfilterfield"));
        assertEquals(true, none.get("isadminorgfilterenabled"));
        assertEquals("3", none.get("filterscope"));
        // Returns the query entity of the enabled PERM_SCHEME_SELECT row.
        assertEquals("hbss_scheme", HRPermServiceHelper.queryPermScheme());
    }
}

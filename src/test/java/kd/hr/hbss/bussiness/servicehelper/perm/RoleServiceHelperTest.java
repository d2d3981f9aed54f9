/*
 * Exercises the role service helper against the "hbss" database route, with rows seeded once by
 * data() and shared by every test in the class. sql() and rows() write and read that route, and
 * page() builds a fresh form view over the hbss_role entity, so each check starts from its own
 * model and page cache. The tests follow one path per feature: business-function listing in the
 * request language, generated controls, page-cache bookkeeping of business units, member push and
 * rollback, control-dimension lookup, permission-file removal, member display, role statistics,
 * name and number checks, the edit mutex and card reloading. Tests that add rows use users, roles
 * and ids of their own (users 5 and 6, roles D1, E1 and S1), so counts asserted in other tests are
 * not shifted.
 */
package kd.hr.hbss.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mutex.DataMutex;

class RoleServiceHelperTest {

    /**
     * Runs a statement without parameters on the hbss route and discards any result.
     */
    static void sql(String sql) {
        DB.execute(new DBRoute("hbss"), sql, null);
    }

    /**
     * Each returned row is a column-name-to-value map built by the DB::rows handler.
     */
    static List<Map<String, Object>> rows(String sql) {
        return DB.query(new DBRoute("hbss"), sql, null, DB::rows);
    }

    /**
     * Every call builds a new view and model, so state set on one page never reaches another.
     */
    static FormView page() {
        FormView view = new FormView(null);
        view.setModel(new DataModel(EntityMetadataCache.getDataEntityType("hbss_role")));
        return view;
    }

    /** Role R1: two business units, three members (permission files 901, 902 and none). */
    @BeforeAll
    static void data() {
        // User 3 gets no job rows, which later leaves that member's position empty.
        sql("insert into t_bos_user (fid, fnumber, fname) values (1, 'u1', '张三'), (2, 'u2', '李四'), (3, 'u3', '王五')");
        // User 1 has a part-time job in department 502 at seq 1 and a full-time job in 501 at seq
        // 2; the member grid later expects 501 and HRBP, so the part-time row is passed over
        // despite its lower seq.
        sql("insert into t_bos_userjob (fentryid, fid, fseq, fdptid, fposition, fispartjob) values"
                + " (71, 1, 1, 502, '兼职', true), (72, 1, 2, 501, 'HRBP', false), (73, 2, 1, 502, '专员', false)");
        // R1 is enabled and R2 is not; their names and numbers feed the duplicate checks in
        // nameNumberAndMemberChecks.
        sql("insert into t_perm_role (fid, fnumber, fname, fenable) values ('R1', 'ROLE001', '薪酬管理员', '1'), ('R2', 'ROLE002', '考勤管理员', '0')");
        sql("insert into t_hbss_role (fid, fproperty) values ('R1', '1'), ('R2', '0')");
        // R1 covers org 601 with its subordinates and org 602 without them, both under hrbuca 11
        // and function 21.
        sql("insert into t_hbss_rolebu (fid, froleid, forgid, fcontainssub, fhrbucaid, fhrbucafuncid) values (31, 'R1', 601, true, 11, 21), (32, 'R1', 602, false, 11, 21)");
        sql("insert into t_hbss_permfiles (fid, fuserid, forgid, fenable) values (901, 1, 601, '1'), (902, 2, 601, '1')");
        // Three memberships of R1: user 1 through file 901 with custom enable "1", user 2 through
        // 902 with "0", and user 3 with no permission file (0).
        sql("insert into t_hbss_userrole (fid, fuserid, froleid, fpermfileid, fcustomenable, forgid) values"
                + " (41, 1, 'R1', 901, '1', 601), (42, 2, 'R1', 902, '0', 601), (43, 3, 'R1', 0, '0', 601)");
        // Grant row 81 is the only R1 grant, which the push test expects to still be the only one
        // afterwards.
        sql("insert into t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) values (81, 1, 'R1', 601, 'bos_org')");
        // Maps control-type numbers to entity numbers; dimension lookups translate through this
        // table in both directions.
        sql("insert into t_perm_ctrltype (fid, fnumber, fbizobjectid) values (1, 'DIM_ORG', 'bos_org'), (2, 'DIM_ADMINORG', 'haos_adminorg')");
    }

    @Test
    void businessFunctionsAreListedInTheRequestLanguageOncePerName() {
        // App1 owns business fields 1010 and 1020, app2 owns 1030.
        sql("insert into t_hbss_appbusinesstype (fid, fappid, fbusinesstypeid, fenable, fstatus) values (1, 'app1', 1010, '1', 'C'), (2, 'app1', 1020, '1', 'C'), (3, 'app2', 1030, '1', 'C')");
        // Fields 1010, 1020 and 1030 point to control functions 21, 22 and 23.
        sql("insert into t_hbss_bussinessfield (fid, fcontrolfuntypeid, fenable, fstatus) values (1010, 21, '1', 'C'), (1020, 22, '1', 'C'), (1030, 23, '1', 'C')");
        // Function 23 is disabled.
        sql("insert into t_hbss_hrbucafunc (fid, fenable, fstatus) values (21, '1', 'C'), (22, '1', 'C'), (23, '0', 'C')");
        // Functions 21 and 22 share one Chinese name, and only 21 has an English name.
        sql("insert into t_hbss_hrbucafunc_l (fpkid, fid, flocaleid, fname) values (1, 21, 'zh_CN', '薪酬'), (2, 21, 'en_US', 'Payroll'), (3, 22, 'zh_CN', '薪酬'), (4, 23, 'zh_CN', '考勤')");
        // Hrbuca 11 and 13 are roots for functions 21 and 23, and 12 sits under 11 for function
        // 22.
        sql("insert into t_hbss_hrbuca (fid, fparentid, fhrbucafuncid, fenable, fstatus) values (11, 0, 21, '1', 'C'), (12, 11, 22, '1', 'C'), (13, 0, 23, '1', 'C')");

        // Ids have the form "function@hrbuca"; 22@12 is missing because its name is already taken
        // by 21@11, while 23@13 stays in the full list although function 23 is disabled.
        List<Map<String, String>> all = RoleServiceHelper.getHRBusinnessFunctions();
        // Besides id and name, each map also maps the function id itself to the name.
        assertEquals(Map.of("21", "薪酬", "id", "21@11", "name", "薪酬"), all.get(0));
        assertEquals(List.of("21@11", "23@13"), all.stream().map(m -> m.get("id")).toList());
        // only enabled functions of the given apps
        assertEquals(List.of("21@11"), RoleServiceHelper.getBusinnessFunctions(new HashSet<>(List.of("app1", "app2"))).stream().map(m -> m.get("id")).toList());
        // An empty app set yields an empty list.
        assertTrue(RoleServiceHelper.getBusinnessFunctions(new HashSet<>()).isEmpty());
        // Function 21 is reached only through field 1010, which belongs to app1.
        assertEquals(List.of("app1"), RoleServiceHelper.getBusinnessAppIds(21));
        // In en_US only function 21 has a name, so the list shrinks to "Payroll"; the finally
        // block restores zh_CN because the request context is shared with the other tests.
        RequestContext.get().setLang(RequestContext.Lang.en_US);
        try {
            assertEquals(List.of("Payroll"), RoleServiceHelper.getHRBusinnessFunctions().stream().map(m -> m.get("name")).toList());
        } finally {
            RequestContext.get().setLang(RequestContext.Lang.zh_CN);
        }
    }

    @Test
    void dynamicControlsStartHiddenAndCheckBoxesDefaultToTrue() {
        FormView view = page();
        // The checkbox key is "business" plus the id, and its default value is true.
        FieldAp box = RoleServiceHelper.createBusinessTypeCheckBoxField("21@11", "薪酬", "business", view);
        assertEquals("business21@11", box.getField().getKey());
        assertEquals(Boolean.TRUE, box.getField().getDefValue());
        // The label key is "open" plus the id.
        assertEquals("open21@11", RoleServiceHelper.createLabelField("21@11", "薪酬", view).getKey());
        // Both generated controls start hidden on the view.
        assertFalse(view.isVisible("business21@11"));
        assertFalse(view.isVisible("open21@11"));
        // The generated boolean property is marked to be ignored by the database.
        assertTrue(RoleServiceHelper.getBooleanProp("薪酬", "business21@11").isDbIgnore());
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);
        // The field edit is bound to the view the plugin was given.
        assertEquals(view, RoleServiceHelper.getFieldEdit("business21@11", plugin).getView());
    }

    @Test
    void businessUnitRowsAreCachedUnderTheCurrentBusinessType() {
        FormView view = page();
        DataModel model = (DataModel) view.getModel();
        IPageCache cache = view.getPageCache();
        // Two rows: org 601 with subordinates and org 602 without.
        model.batchCreateNewEntryRow("buentryentity", 2);
        model.getEntryEntity("buentryentity").get(0).set("hrbu", 601L);
        model.getEntryEntity("buentryentity").get(0).set("includesubbu", true);
        model.getEntryEntity("buentryentity").get(1).set("hrbu", 602L);
        // With no "hr.businessType" in the page cache, nothing is stored.
        RoleServiceHelper.putHrBuCache(model, cache, "buentryentity");
        assertTrue(RoleServiceHelper.getPageCache(view).isEmpty(), "no business type chosen: nothing cached");

        // Once 21@11 is the current type, the rows are stored as a JSON list under key "21@11",
        // each tagged with that hrbuca.
        cache.put("hr.businessType", "21@11");
        RoleServiceHelper.putHrBuCache(model, cache, "buentryentity");
        // The org ids set as longs read back from JSON as the integers 601 and 602.
        assertEquals(List.of(Map.of("org", 601, "containssub", true, "hrbuca", "21@11"), Map.of("org", 602, "containssub", false, "hrbuca", "21@11")),
                SerializationUtils.fromJsonString(cache.get("21@11"), List.class));
        model.batchCreateNewEntryRow("hrbuentryentity", 1);
        model.getEntryEntity("hrbuentryentity").get(0).set("hrbu", 603L);
        // Rows are read from hrbuentryentity even though "ignored" is passed as the entry name,
        // and they are stored under the explicit key "22@12".
        RoleServiceHelper.putHrMenberBuCache(model, cache, "ignored", "22@12");
        assertTrue(cache.get("22@12").contains("603"));
        // The edit flag is stored as "1", and after removal the getter returns null.
        RoleServiceHelper.setEditStatus(cache);
        assertEquals("1", RoleServiceHelper.getEditStatus(cache));
        RoleServiceHelper.removeEditStatus(cache);
        assertNull(RoleServiceHelper.getEditStatus(cache));
    }

    @Test
    void memberPushIsRefusedByTheLicenceServerAndRolledBack() {
        FormView view = page();
        // Marks the page as changed, so the test can check that the flag survives the failed push.
        view.getPageCache().put("pgCache_custom_dataChanged", "true");
        // A field-permission cache entry for u1 lets the test check that the push clears it.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERMISSION").put("BS_PERM_FIELD_PERM_0", "u1", "x");

        // The push for R1 returns false, and afterwards grant 81 is still the only R1 grant and
        // row 41 keeps custom enable "1", so nothing written is kept.
        assertFalse(RoleServiceHelper.setRoleMemberDataProp("R1", view));
        assertEquals(List.of(81L), rows("select fid from t_perm_userrole where froleid = 'R1'").stream().map(r -> r.get("fid")).toList());
        assertEquals("1", rows("select fcustomenable from t_hbss_userrole where fid = 41").get(0).get("fcustomenable"));
        assertEquals("true", view.getPageCache().get("pgCache_custom_dataChanged"));
        // The control-type entity number is cached as bos_org, the default dimension.
        assertEquals("bos_org", view.getPageCache().get("FormShowParam_CtrlType_EntityNum"));
        // The cache entry is cleared even though the push was refused.
        assertNull(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERMISSION").get("BS_PERM_FIELD_PERM_0", "u1"));
        // R9 has no members, so the push succeeds trivially.
        assertTrue(RoleServiceHelper.setRoleMemberDataProp("R9", page()), "a role without members has nothing to push");
    }

    @Test
    void controlDimensionComesFromCacheThenFormParameterThenOrgDefault() {
        FormView view = page();
        // The form parameter carries an entity number, and haos_adminorg maps to DIM_ADMINORG
        // through row 2 of t_perm_ctrltype.
        view.getFormShowParameter().setCustomParam("FormShowParam_dimension", "haos_adminorg");
        assertEquals("DIM_ADMINORG", RoleServiceHelper.getCtrlType(view));
        assertEquals("haos_adminorg", RoleServiceHelper.getCtrlTypeEntityNum(view));
        // A page-cache value wins over the parameter and is returned as stored, even with no
        // matching control-type row.
        view.getPageCache().put("FormShowParam_dimension", "DIM_X");
        assertEquals("DIM_X", RoleServiceHelper.getCtrlType(view));
        // A fresh page with neither a cache value nor a parameter falls back to DIM_ORG.
        assertEquals("DIM_ORG", RoleServiceHelper.getCtrlType(page()));
    }

    @Test
    void aDimensionWithNoControlTypeRowStandsForItsOwnEntity() {
        // User 6 holds role E1 through file 961, with grant 94 in hbss_otherdim and grant 95 in
        // bos_org.
        sql("insert into t_hbss_permfiles (fid, fuserid, forgid) values (961, 6, 601)");
        sql("insert into t_hbss_userrole (fid, fuserid, froleid, fpermfileid) values (54, 6, 'E1', 961)");
        sql("insert into t_perm_userrole (fid, fuserid, froleid, fdimtype) values (94, 6, 'E1', 'hbss_otherdim'), (95, 6, 'E1', 'bos_org')");
        FormView view = page();
        view.getFormShowParameter().setCustomParam("FormShowParam_dimension", "hbss_otherdim");
        // Hbss_otherdim has no control-type row, so it serves as its own entity number; only grant
        // 94 goes and 95 stays.
        RoleServiceHelper.disablePermfile(List.of("961"), view);
        assertEquals(List.of(95L), rows("select fid from t_perm_userrole where fuserid = 6").stream().map(r -> r.get("fid")).toList());
        assertTrue(rows("select fid from t_hbss_userrole where fid = 54").isEmpty());
    }

    @Test
    void membersAreShownOnePerPermissionFileWithTheirFullTimeJob() {
        FormView view = page();
        // Row 1 is preselected to show that showMember clears the selection.
        EntryGrid grid = new EntryGrid("memberentry");
        grid.selectRows(1);
        RoleServiceHelper.showMember(view, grid, view.getModel(), "R1");
        DynamicObjectCollection members = ((DataModel) view.getModel()).getEntryEntity("memberentry");
        assertEquals(3, members.size());
        // User 1 shows file 901, data property "1", department 501 and position HRBP from
        // full-time job 72, and the two fixed link texts.
        DynamicObject first = members.stream().filter(r -> r.getLong("member_user") == 1L).findFirst().get();
        assertEquals(List.of(901L, "1", 501L, "HRBP", "查看", "设置"), List.of(first.getLong("permfile"), first.get("dataproperty"),
                first.getLong("dpt"), first.get("position"), first.get("hypviewdetail"), first.get("hypsetting")));
        // User 3 has no job rows, so the position stays null.
        assertNull(members.stream().filter(r -> r.getLong("member_user") == 3L).findFirst().get().get("position"));
        assertEquals(0, grid.getSelectRows().length);
        // The data-property column is shown once R1 has members.
        assertTrue(view.isVisible("dataproperty"));

        // R2 has no membership rows, so the entry is emptied and its three columns hidden.
        RoleServiceHelper.showMember(view, grid, view.getModel(), "R2");
        assertTrue(members.isEmpty(), "R2 has no members");
        assertFalse(view.isVisible("dataproperty") || view.isVisible("hypsetting") || view.isVisible("hypviewdetail"));
        // For R9, which has no role row, a prefilled member row is left in place.
        FormView other = page();
        ((DataModel) other.getModel()).batchCreateNewEntryRow("memberentry", 1);
        RoleServiceHelper.showMember(other, grid, other.getModel(), "R9");
        assertEquals(1, ((DataModel) other.getModel()).getEntryRowCount("memberentry"), "no role row: grid untouched");
    }

    @Test
    void roleStatsCountTheGrantRowsOfEachKnownRole() {
        // S1 is enabled and S2 is not.
        sql("insert into t_perm_role (fid, fnumber, fenable) values ('S1', 'S001', '1'), ('S2', 'S002', '0')");
        // S1 has three grant rows from two users (user 1 in orgs 601 and 602), so memberCount
        // counts rows, not distinct users, giving 3; S3 has a grant but no role row.
        sql("insert into t_perm_userrole (fid, fuserid, froleid, forgid) values (181, 1, 'S1', 601), (182, 1, 'S1', 602), (183, 2, 'S1', 601), (184, 2, 'S3', 601)");
        Map<String, Map<String, Object>> stats = RoleServiceHelper.getRoleMembers(List.of("S1", "S2", "S3"));
        assertEquals(Map.of("enable", "1", "number", "S001", "memberCount", 3), stats.get("S1"));
        assertEquals(0, stats.get("S2").get("memberCount"));
        // A role with no role row is left out of the result rather than given a zero count.
        assertFalse(stats.containsKey("S3"));
        // An empty id list gives an empty map.
        assertTrue(RoleServiceHelper.getRoleMembers(List.of()).isEmpty());
    }

    @Test
    void removingAPermissionFileDropsOnlyRolesHeldSolelyThroughIt() {
        sql("insert into t_hbss_permfiles (fid, fuserid, forgid) values (951, 5, 601)");
        // User 5 holds D1 only through file 951, and holds D2 both through 951 and directly
        // through row 53 with no file.
        sql("insert into t_hbss_userrole (fid, fuserid, froleid, fpermfileid) values (51, 5, 'D1', 951), (52, 5, 'D2', 951), (53, 5, 'D2', 0)");
        sql("insert into t_perm_userrole (fid, fuserid, froleid, fdimtype) values (91, 5, 'D1', 'bos_org'), (92, 5, 'D2', 'bos_org'), (93, 5, 'D1', 'haos_adminorg')");
        // Role-org row 61 is tied to file 951, while 62 has no file.
        sql("insert into t_hbss_roleorg (fid, froleid, fpermfileid, forgid) values (61, 'D1', 951, 601), (62, 'D1', 0, 601)");
        sql("insert into t_hbss_roleempgrpperm (fid, froleid, fpermfileid) values (63, 'D1', 951)");

        // With the default bos_org dimension, grant 91 goes because D1 was held only through 951;
        // 92 stays because row 53 still grants D2, and 93 stays because it belongs to another
        // dimension.
        RoleServiceHelper.disablePermfile(List.of("951"), page());
        assertEquals(List.of(92L, 93L), rows("select fid from t_perm_userrole where fuserid = 5 order by fid").stream().map(r -> r.get("fid")).toList());
        assertEquals(List.of(53L), rows("select fid from t_hbss_userrole where fuserid = 5").stream().map(r -> r.get("fid")).toList());
        assertEquals(List.of(62L), rows("select fid from t_hbss_roleorg where froleid = 'D1'").stream().map(r -> r.get("fid")).toList());
        assertTrue(rows("select fid from t_hbss_roleempgrpperm where fid = 63").isEmpty());
    }

    @Test
    void nameNumberAndMemberChecks() {
        // The check skips the role's own id, so R1's name does not count against R1 but does
        // against R2.
        assertFalse(RoleServiceHelper.checkNameExist("R1", "薪酬管理员"), "the role's own name");
        assertTrue(RoleServiceHelper.checkNameExist("R2", "薪酬管理员"));
        assertFalse(RoleServiceHelper.checkNameExist("R2", "无此名称"));
        assertTrue(RoleServiceHelper.checkNumberExist("R2", "ROLE001"));
        assertFalse(RoleServiceHelper.checkNumberExist("R1", "ROLE001"));
        // Membership is matched by permission file and role: file 901 appears only in R1's row 41.
        assertTrue(RoleServiceHelper.checkRoleMemberExist(901L, "R1"));
        assertFalse(RoleServiceHelper.checkRoleMemberExist(901L, "R2"));
    }

    @Test
    void aSecondPageCannotEditWhileTheFirstHoldsTheLock() {
        FormView first = page();
        FormView second = page();
        RequestContext.get().setUserId("1");
        // User 1 takes lock L1 through the first page, which stores the id under "pkid".
        assertTrue(RoleServiceHelper.handleMutextLock("L1", "hbss_role", first));
        assertEquals("L1", first.getPageCache().get("pkid"));
        RequestContext.get().setUserId("2");
        // User 2 is refused and gets one tip built from the holder's user name in t_bos_user.
        assertFalse(RoleServiceHelper.handleMutextLock("L1", "hbss_role", second));
        assertEquals(List.of("张三正在编辑该记录，当前无法进行修改。"), second.getTipNotifications());
        // The open-handle counter is compared so the check can be shown to release its mutex
        // handle.
        int open = DataMutex.OPEN.get();
        // The check reports true when another page holds the lock.
        assertTrue(RoleServiceHelper.checkMutextLock("L1", "hbss_role", second));
        assertEquals(open, DataMutex.OPEN.get(), "the check closes its handle");
        assertFalse(RoleServiceHelper.checkMutextLock("L1", "hbss_role", first), "the page that holds the lock");
        // The holding page can take the lock again.
        assertTrue(RoleServiceHelper.handleMutextLock("L1", "hbss_role", first));

        RoleServiceHelper.removeMutexLock("L1", "hbss_role");
        // After removal user 2 gets the lock, recorded under group "hbss_role#modify".
        assertTrue(RoleServiceHelper.handleMutextLock("L1", "hbss_role", second));
        assertEquals("2", kd.bos.mutex.DataMutex.create().getLockInfo("L1", "hbss_role#modify", "hbss_role").get("userid"));
    }

    @Test
    void businessCardsAreReloadedAndTextsCut() {
        FormView view = page();
        DataModel model = (DataModel) view.getModel();
        CardEntry cards = new CardEntry("businessentry");
        // Three rows exist before the reload and are replaced by one row per map, keyed by "key",
        // with the first card selected.
        model.batchCreateNewEntryRow("businessentry", 3);
        RoleServiceHelper.setBusinessEntryGrid(List.of(Map.of("key", "21@11", "name", "薪酬"), Map.of("key", "23@13", "name", "考勤")),
                "businessentry", model, cards);
        assertEquals(List.of("21@11", "23@13"), model.getEntryEntity("businessentry").stream().map(r -> r.get("entrykey")).toList());
        assertEquals(0, cards.getSelectRows()[0]);
        // An empty list empties the entry.
        RoleServiceHelper.setBusinessEntryGrid(List.of(), "businessentry", model, cards);
        assertEquals(0, model.getEntryRowCount("businessentry"));

        // Text longer than 12 characters is cut to 12 and followed by "..."; exactly 12 is kept.
        assertEquals("123456789012...", RoleServiceHelper.getFixNumberWords("123456789012345"));
        assertEquals("123456789012", RoleServiceHelper.getFixNumberWords("123456789012"));
        // The part after "@" is returned for index 1; an empty id gives "" and an id without "@"
        // throws.
        assertEquals("11", RoleServiceHelper.getBUId("21@11", 1));
        assertEquals("", RoleServiceHelper.getBUId("", 1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> RoleServiceHelper.getBUId("21", 1));
        // True because row 2 is in the selection.
        assertTrue(RoleServiceHelper.isCurrentSelectRows(new int[]{0, 2}, 2));
    }
}

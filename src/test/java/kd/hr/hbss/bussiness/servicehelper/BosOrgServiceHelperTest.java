/*
 * Drives BosOrgServiceHelper against org, view-schema and structure tables seeded in the hbss
 * database. The tests create an HR view with its root and sync duty additions into it, switch
 * views between enabled and disabled, apply a batch of structure changes, and create and then
 * rename an org unit. Org params are built through assembleUpdateOrgParam. Results are read back
 * through HRBUExtServiceHelper as each org's long number and enable flag in a view. The root org
 * 100000 and orgs A to D are seeded once and shared, while each test works on its own view ids.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BosOrgServiceHelperTest {

    private static final DBRoute HBSS = new DBRoute("hbss");

    /**
     * Runs once for the class; each test adds its own view-schema and structure rows on top of
     * these orgs.
     */
    @BeforeAll
    static void data() {
        DB.execute(HBSS, "insert into t_bos_org (fid, fnumber, fname) values (100000, 'root', 'Group'), (1001, 'A', 'A'), (1002, 'B', 'B'),"
                + " (1003, 'C', 'C'), (1004, 'D', 'D')", null);
    }

    /**
     * Builds an unsaved hbss_hrbuca row holding only id, number and name. The tests pass the
     * view's number as the number and, where the view already exists, the view's id as the id.
     */
    private static DynamicObject area(long id, String number, String name) {
        DynamicObject area = new HRBaseServiceHelper("hbss_hrbuca").generateEmptyDynamicObject();
        area.set("id", id);
        area.set("number", number);
        area.set("name", name);
        return area;
    }

    /**
     * Shorthand for an addDuty param that places orgId under parentId in the view with this
     * number.
     */
    private static OrgParam addDuty(long orgId, long parentId, String viewNumber) {
        return BosOrgServiceHelper.assembleUpdateOrgParam(orgId, viewNumber, parentId, OperationType.addDuty);
    }

    /** Org id to "long number enable" of a view's structures. */
    private static Map<Long, String> places(long viewId) {
        Map<Long, String> places = new HashMap<>();
        // Each value joins the long number and the enable flag, for example "root!A 1", so one map
        // comparison checks both place and state.
        Arrays.stream(HRBUExtServiceHelper.getAllBosOrgStructureByViewId(viewId, "asc")).forEach(s ->
                places.put(s.getLong("org.id"), s.getString("longnumber") + " " + s.getString("enable")));
        return places;
    }

    @Test
    void newHrViewIsMadeWithTheRootThenSyncedSkippingOrgsAlreadyInIt() {
        // Id 0 marks a view that does not exist yet. The sync creates the view and writes its new
        // id back into this row, where it is read below.
        DynamicObject area = area(0L, "HV", "HR view");
        List<OrgParam> params = new ArrayList<>(List.of(addDuty(1001, 100000, "HV")));
        OrgApiResult result = BosOrgServiceHelper.syncHRViewSchemaAndOrg(area, params);
        assertTrue(result.isSuccess(), result.getErrorMsg());
        long viewId = area.getLong("id");
        assertEquals(viewId, HRBUExtServiceHelper.getViewIdByNumberId("HV"));
        // The root was never sent, yet it is placed in the new view along with A; long numbers
        // join the path with !, giving root!A.
        assertEquals(Map.of(100000L, "root 1", 1001L, "root!A 1"), places(viewId));

        // the view exists now: the root and A are in it already and are not sent again (the org service refuses them)
        params = new ArrayList<>(List.of(addDuty(1001, 100000, "HV"), addDuty(1002, 1001, "HV")));
        result = BosOrgServiceHelper.syncHRViewSchemaAndOrg(area, params);
        assertTrue(result.isSuccess(), result.getErrorMsg());
        // The caller's list is changed in place and holds three params after the sync, so callers
        // should not assume it still holds only what they passed.
        assertEquals(3, params.size());
        // B lands under A because A keeps the place it got in the first sync.
        assertEquals("root!A!B 1", places(viewId).get(1002L));
    }

    @Test
    void onlyViewsInTheOtherStateAreSwitched() {
        // View 41 starts enabled and view 42 disabled, and no view row exists for 43.
        DB.execute(HBSS, "insert into t_bos_org_viewschema (fid, fnumber, fenable) values (41, 'E1', '1'), (42, 'E2', '0')", null);
        // 41 is enabled already and 43 has no view: the org service is asked for 42 alone
        OperationResult result = BosOrgServiceHelper.enableOrgViewSchema(new DynamicObject[]{area(41, "E1", ""), area(42, "E2", ""), area(43, "E3", "")}, true);
        assertTrue(result.isSuccess(), result.getMessage());
        // After enabling, both 41 and 42 are among the enabled views.
        assertEquals(2, HRBUExtServiceHelper.getExistsViewsByViewId(List.of(41L, 42L), true).length);
        assertTrue(BosOrgServiceHelper.enableOrgViewSchema(new DynamicObject[]{area(41, "E1", "")}, false).isSuccess());
        // Disabling 41 alone leaves only 42 enabled.
        assertEquals(1, HRBUExtServiceHelper.getExistsViewsByViewId(List.of(41L, 42L), true).length);
    }

    @Test
    void structureChangesOfAViewAreSyncedInOneBatch() {
        DB.execute(HBSS, "insert into t_bos_org_viewschema (fid, fnumber, fname, fenable) values (51, 'SV', 'S', '1')", null);
        // View SV holds root > A > B and root > C, with C's structure disabled.
        DB.execute(HBSS, "insert into t_bos_org_structure (fid, fviewid, forgid, fparentid, flongnumber, flevel, fenable) values"
                + " (5001, 51, 100000, 0, 'root', 1, '1'), (5002, 51, 1001, 100000, 'root!A', 2, '1'), (5003, 51, 1002, 1001, 'root!A!B', 3, '1'),"
                + " (5004, 51, 1003, 100000, 'root!C', 2, '0')", null);
        // One batch disables B, re-enables C, moves A and adds orgs. The name carried by the area
        // row becomes the view's new name.
        List<DynamicObject> disable = List.of(HRBUExtServiceHelper.getBosOrgStructByBosOrg("SV", 1002L));
        List<DynamicObject> enable = List.of(HRBUExtServiceHelper.getBosOrgStructByBosOrg("SV", 1003L));
        List<OrgParam> moves = List.of(BosOrgServiceHelper.assembleUpdateOrgParam(1001L, "SV", 1003L, OperationType.update));
        // D is added under C, and the add for A targets an org that already has a place in SV.
        List<OrgParam> adds = new ArrayList<>(List.of(addDuty(1004, 1003, "SV"), addDuty(1001, 100000, "SV")));
        // The helper records here the params it sends to the org service.
        List<OrgParam> sent = new ArrayList<>();
        OrgApiResult result = BosOrgServiceHelper.batchSyncHROrg(disable, enable, moves, adds, area(51, "SV", "S renamed"), sent);
        assertTrue(result.isSuccess(), result.getErrorMsg());
        assertEquals(5, sent.size());
        // Moving A under C carries its child B with it, giving root!C!A!B, and B keeps the
        // disabled flag from the same batch; D joins under the re-enabled C.
        assertEquals(Map.of(100000L, "root 1", 1001L, "root!C!A 1", 1002L, "root!C!A!B 0", 1003L, "root!C 1", 1004L, "root!C!D 1"), places(51L));
        assertEquals("S renamed", new HRBaseServiceHelper("bos_org_viewschema").queryOne(51L).getString("name"));

        // BO-5: an empty view number takes each row's own
        DynamicObject ext = new HRBaseServiceHelper("hbss_hrbuviewext").generateEmptyDynamicObject();
        ext.set("editname", 1001L);
        ext.set("viewnumber", "SV");
        // editname is read as an org id here, so org 1001 in view SV resolves to its structure
        // 5002.
        assertEquals(List.of(5002L), BosOrgServiceHelper.getBosOrgStructureIds(new DynamicObject[]{ext}, ""));
    }

    @Test
    void anUpdateOfAnOrgAlreadyInTheViewIsSentThoughItsAddIsDropped() {
        DB.execute(HBSS, "insert into t_bos_org_viewschema (fid, fnumber, fname, fenable) values (61, 'SW', 'W', '1')", null);
        DB.execute(HBSS, "insert into t_bos_org_structure (fid, fviewid, forgid, fparentid, flongnumber, flevel, fenable) values"
                + " (6101, 61, 100000, 0, 'root', 1, '1'), (6102, 61, 1001, 100000, 'root!A', 2, '1'), (6103, 61, 1002, 100000, 'root!B', 2, '1')", null);
        // A already has a place in SW, so its add is dropped, yet the update that moves it under B
        // is still sent.
        List<OrgParam> params = new ArrayList<>(List.of(addDuty(1001, 100000, "SW"), BosOrgServiceHelper.assembleUpdateOrgParam(1001L, "SW", 1002L, OperationType.update)));
        assertTrue(BosOrgServiceHelper.syncHRViewSchemaAndOrg(area(61, "SW", "W"), params).isSuccess());
        assertEquals("root!B!A 1", places(61L).get(1001L));
    }

    @Test
    void orgUnitIsMadeUnderItsParentInTheDutyViewAndUpdated() {
        // The view numbered 11 holds only the root; the new unit's structure is looked up in this
        // view below.
        DB.execute(HBSS, "insert into t_bos_org_viewschema (fid, fnumber, fenable) values (11, '11', '1')", null);
        DB.execute(HBSS, "insert into t_bos_org_structure (fid, fviewid, forgid, fparentid, flongnumber, flevel, fenable) values (6001, 11, 100000, 0, 'root', 1, '1')", null);
        HRBaseServiceHelper extHelper = new HRBaseServiceHelper("hbss_hrbuext");
        DynamicObject ext = extHelper.generateEmptyDynamicObject();
        ext.set("editname", "New BU");
        ext.set("editnumber", "NB");
        ext.set("editsipmlename", "NB short");
        ext.set("editparent", 100000L);
        // The org is built from the edit fields and placed under editparent; the first result
        // carries the new org's id.
        long orgId = BosOrgServiceHelper.saveOrgUnit(ext).get(0).getId();
        // The long number is built from the org number NB, not from its name.
        assertEquals("root!NB", HRBUExtServiceHelper.getBosOrgStructByBosOrg("11", orgId).getString("longnumber"));
        assertEquals(100000L, HRBUExtServiceHelper.getBosOrgStructureParentId(orgId).getLong("parent.id"));

        // bosorg points the row at the org just created, so the update below changes that org; an
        // empty view number and false are passed.
        ext.set("bosorg", orgId);
        ext.set("editname", "BU renamed");
        BosOrgServiceHelper.updateViewUnit(new DynamicObject[]{ext}, "", false);
        DynamicObject org = new HRBaseServiceHelper("bos_org").queryOne(orgId);
        // Name and short name are read together: only the name has changed.
        assertEquals("BU renamed NB short", org.getString("name") + " " + org.getString("simplename"));
    }
}

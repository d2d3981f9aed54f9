/*
 * Tests HRBUExtServiceHelper's lookups over org views, structures, view-extension rows and control
 * areas seeded in the hbss database. Data seeded once for the class builds the BU view numbered
 * hrbu with id 15, plus views T1 and T2; some tests add rows of their own. setBosViewDys turns
 * selected orgs into unsaved extension rows whose editname and editparent hold org ids, and the
 * parents helper reads those back. Other tests save, read and delete extension rows and walk
 * control areas by parent.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

class HRBUExtServiceHelperTest {

    private static final DBRoute HBSS = new DBRoute("hbss");

    /** The BU view 15: root > A > B and root > C; D is in no view. View T1 holds the root only. */
    @BeforeAll
    static void data() {
        // Only A and C carry a comment; it later shows up as the description of their extension
        // rows.
        DB.execute(HBSS, "insert into t_bos_org (fid, fnumber, ffcomment) values (100000, 'root', null), (1001, 'A', 'a note'),"
                + " (1002, 'B', null), (1003, 'C', 'c note'), (1004, 'D', null)", null);
        // T2 is the only disabled view.
        DB.execute(HBSS, "insert into t_bos_org_viewschema (fid, fnumber, fenable) values (15, 'hrbu', '1'), (16, 'T1', '1'), (17, 'T2', '0')", null);
        DB.execute(HBSS, "insert into t_bos_org_structure (fid, fviewid, forgid, fparentid, flongnumber, flevel, fenable) values"
                + " (2001, 15, 100000, 0, 'root', 1, '1'), (2002, 15, 1001, 100000, 'root!A', 2, '1'), (2003, 15, 1002, 1001, 'root!A!B', 3, '1'),"
                + " (2004, 15, 1003, 100000, 'root!C', 2, '1'), (2005, 16, 100000, 0, 'root', 1, '1')", null);
    }

    /**
     * Builds a list selection whose primary keys are the given org ids.
     */
    private static ListSelectedRowCollection selected(Long... orgIds) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        Arrays.stream(orgIds).forEach(id -> rows.add(new ListSelectedRow(id)));
        return rows;
    }

    /**
     * Maps each row's org, held in editname, to the parent chosen for it, held in editparent.
     */
    private static Map<Long, Long> parents(DynamicObject[] rows) {
        Map<Long, Long> parents = new HashMap<>();
        Arrays.stream(rows).forEach(row -> parents.put(row.getLong("editname"), row.getLong("editparent")));
        return parents;
    }

    @Test
    void viewExtRowsOfSelectedBuOrgsTakeTheNearestAncestorInViewOrSelectionByLongNumber() {
        // D has no place in the BU view and gives no row; B's parent A is neither in T1 nor selected: the root is taken
        DynamicObject[] rows = HRBUExtServiceHelper.setBosViewDys(selected(1002L, 1004L), "T1");
        assertEquals(Map.of(1002L, 100000L), parents(rows));
        // Each row carries the target view number that was passed in.
        assertEquals("T1", rows[0].getString("viewnumber"));
        rows = HRBUExtServiceHelper.setBosViewDys(selected(1001L, 1002L), "T1");
        // With A also selected, B takes A as its parent, and A takes the root, its nearest
        // ancestor in T1.
        assertEquals(Map.of(1001L, 100000L, 1002L, 1001L), parents(rows));
        // Descriptions come from the org comments: A's note, and null for B.
        assertEquals(Set.of("a note", "null"), Arrays.stream(rows).map(r -> String.valueOf(r.get("description"))).collect(Collectors.toSet()));
        // When no selected org yields a row, the result is null rather than an empty array.
        assertNull(HRBUExtServiceHelper.setBosViewDys(selected(1004L), "T1"));
    }

    @Test
    void extRowsAreSavedReadByStructureOrOrgAndDeleted() {
        DynamicObject[] rows = HRBUExtServiceHelper.setBosViewDys(selected(1003L), "T1");
        // 2004 is C's structure in view 15; the row is saved against it.
        rows[0].set("bosorgstructure", 2004L);
        HRBUExtServiceHelper.saveHRBUExtView(rows);
        // Extension rows of view 15's structures are keyed by the structure id as a string.
        Map<String, DynamicObject> byStructure = HRBUExtServiceHelper.assembleHrBuViewExtByBosOrgStructures(HRBUExtServiceHelper.getAllBosOrgStructureByView(15L));
        assertEquals(Set.of("2004"), byStructure.keySet());
        assertEquals("c note", HRBUExtServiceHelper.getHrBuViewExtByQueryListId(2004L).getString("description"));
        HRBUExtServiceHelper.deleteHRBUExtView(List.of(2004L));
        // Deleting by structure id removes the row, and the lookup by that id then gives null.
        assertNull(HRBUExtServiceHelper.getHrBuViewExtByQueryListId(2004L));

        // These extension rows are keyed by their org, A and B.
        DB.execute(HBSS, "insert into t_hbss_hrbuext (fid, fbosorgid, feditname) values (3001, 1001, 'A2'), (3002, 1002, 'B2')", null);
        assertEquals("A2", HRBUExtServiceHelper.getHrbuExtByQueryListId(1001L).getString("editname"));
        HRBUExtServiceHelper.deleteHRBUExt(List.of(1001L));
        // deleteHRBUExt takes org ids, so only B's row remains.
        assertEquals(1, HRBUExtServiceHelper.getHRBUExtDysByOrgIdList(List.of(1001L, 1002L)).length);
    }

    @Test
    void viewSchemasAreFoundByNumberIdAndState() {
        assertEquals(15L, HRBUExtServiceHelper.getViewIdByNumberId("hrbu"));
        // An unknown number gives 0, and below an unknown id gives an empty string rather than
        // null.
        assertEquals(0L, HRBUExtServiceHelper.getViewIdByNumberId("none"));
        assertEquals("", HRBUExtServiceHelper.getViewNumberById(99L));
        // Unknown numbers are dropped, and ids come back as strings.
        assertEquals(Map.of("hrbu", "15", "T1", "16"), HRBUExtServiceHelper.getViewNumberToIdMapByNumberIds(List.of("hrbu", "T1", "none")));
        // With false the existing disabled views are returned; the missing view 18 is simply
        // absent.
        DynamicObject[] disabled = HRBUExtServiceHelper.getExistsViewsByViewId(List.of(15L, 16L, 17L, 18L), false);
        assertEquals(List.of(17L), Arrays.stream(disabled).map(v -> v.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void structuresAndOrgsOfTheBuViewAreFound() {
        // D has an org row but no place in the BU view, so it is left out.
        DynamicObject[] orgs = HRBUExtServiceHelper.getBosOrgByIdList(new ArrayList<>(List.of(1001L, 1002L, 1004L)));
        assertEquals(Set.of("A", "B"), Arrays.stream(orgs).map(o -> o.getString("number")).collect(Collectors.toSet()));
        // Keys join view number and org id with !; A has no place in T1, so T1!1001 is absent.
        assertEquals(Set.of("hrbu!100000", "hrbu!1001", "T1!100000"),
                HRBUExtServiceHelper.getBosOrgStructByBosOrg(List.of("hrbu", "T1"), List.of(100000L, 1001L)).keySet());
        // With desc, B's structure, the only one at level 3, comes first.
        assertEquals(1002L, HRBUExtServiceHelper.getAllBosOrgStructureByViewId(15L, "desc")[0].getLong("org.id"));
        assertEquals(List.of(1001L, 1002L), Arrays.stream(HRBUExtServiceHelper.getBosOrgStructuresByBosOrgs(List.of(1001L, 1002L)))
                .map(s -> s.getLong("org.id")).collect(Collectors.toList()));
    }

    @Test
    void childControlAreasAreWalkedAndFunctionsInUseFound() {
        // Areas 31 and 33 sit directly under 15, area 32 under 31, and area 34 in another tree;
        // only 32 is disabled.
        DB.execute(HBSS, "insert into t_hbss_hrbuca (fid, fnumber, fparentid, ffinalparentid, fhrbucafuncid, fenable) values"
                + " (31, 'c1', 15, 15, 72, '1'), (32, 'c2', 31, 15, 73, '0'), (33, 'c3', 15, 15, 72, '1'), (34, 'x', 0, 0, 74, '1')", null);
        List<DynamicObject> children = new ArrayList<>();
        // The walk appends into the caller's list depth first: 31, then its child 32, then 33.
        HRBUExtServiceHelper.getBosChildViewDyByParentViewId(HRBUExtServiceHelper.getAllViewDy(), 15L, children);
        assertEquals(List.of(31L, 32L, 33L), children.stream().map(c -> c.getLong("id")).collect(Collectors.toList()));
        // The lookup by top parent finds all three areas, including the disabled 32.
        assertEquals(3, HRBUExtServiceHelper.getBosChildViewDyByFinalParentViewId(15L).length);
        // c2's function 73 is used by no enabled area
        assertEquals(Set.of(72L), HRBUExtServiceHelper.getExistControlFunIds(children.toArray(new DynamicObject[0])));
        assertTrue(HRBUExtServiceHelper.getAllViewControlFuncIds().containsAll(Set.of(72L, 73L, 74L)));
    }
}

/*
 * Tests InitDataListServiceHelper on a fixture built once: items 101 and 102 of app a1 in cloud
 * c1, with 102 depending on 101. Plan 201 holds both items, 101 with import template 301 and 102
 * with none, while plan 202 has no plan items. Tasks 401 (plan 201) and 402 (plan 202) each hold
 * both items with status 'A'. Sample rows, templates and template entries feed the counting and
 * template lookups. The later tests change statuses of task 401, task 402's item 102 and plan 201,
 * which the other tests read.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class InitDataListServiceHelperTest {

    /**
     * Route to the hbss tables used by the fixture and the status reads.
     */
    private static final DBRoute HBSS = new DBRoute("hbss");

    /** A plan whose task has two items, the second depending on the first. */
    @BeforeAll
    static void data() {
        DB.execute(HBSS, "insert into t_bos_devportal_bizcloud (fid, fnumber) values ('c1', 'HR')", null);
        DB.execute(HBSS, "insert into t_bos_devportal_bizapp (fid, fnumber, fbizcloudid) values ('a1', 'HRCS', 'c1')", null);
        DB.execute(HBSS, "insert into t_hbss_inititem (fid, fname, fbizappid, fserviceid, fmainentityid) values "
                + "(101, 'A', 'a1', 'IInitService', 'hbss_initsample'), (102, 'B', 'a1', 'IInitService', 'hbss_initsample')", null);
        // Entry row of item 102 naming 101 as the item it depends on, with type '1'.
        DB.execute(HBSS, "insert into t_hbss_inititemdepend (fentryid, fid, fseq, fdependitemid, fdependtype) values (1, 102, 1, 101, '1')", null);
        DB.execute(HBSS, "insert into t_hbss_initplan (fid, finitstatus) values (201, 'A'), (202, 'A')", null);
        // Item 102 has a plan row but a null template, which the lookup reports as 0.
        DB.execute(HBSS, "insert into t_hbss_initplanitem (fid, fitemid, ftemplateid) values (201, 101, 301), (201, 102, null)", null);
        DB.execute(HBSS, "insert into t_hbss_inittask (fid, fplanid, finitstatus) values (401, 201, 'A'), (402, 202, 'A')", null);
        DB.execute(HBSS, "insert into t_hbss_inittaskitem (fid, fitemid, ffinishstatus) values (401, 101, 'A'), (401, 102, 'A'), "
                + "(402, 101, 'A'), (402, 102, 'A')", null);
        // Only rows 1 and 5 are in batch 401, from source 'I' and not yet inited; row 2 is inited,
        // row 3 is in batch 999 and row 4 has source 'M'.
        DB.execute(HBSS, "insert into t_hbss_initsample (fid, fbatchid, finitsource, fisinited) values "
                + "(1, 401, 'I', '0'), (2, 401, 'I', '1'), (3, 999, 'I', '0'), (4, 401, 'M', '0'), (5, 401, 'I', '0')", null);
        DBRoute sys = new DBRoute("sys");
        // Template 301 is enabled and 302 is not.
        DB.execute(sys, "insert into t_bas_importtemplate (fid, fbizobject, ftemplatetype, fenable) values "
                + "(301, 'hbss_initsample', 'IMPT', '1'), (302, 'hbss_initsample', 'IMPT', '0')", null);
        // Entry fseq values put batchid (1) before number (2); initsource has fisimport '0'.
        DB.execute(sys, "insert into t_bas_importtemplateentry (fentryid, fid, fseq, ffieldkey, fisimport, fisfield) values "
                + "(1, 301, 2, 'number', '1', '1'), (2, 301, 1, 'batchid', '1', '1'), (3, 301, 3, 'isinited', '1', '1'), (4, 301, 4, 'initsource', '0', '1')", null);
    }

    private static String itemStatus(long task, long item) {
        return InitDataListServiceHelper.queryInitTaskItemStatus(task, item);
    }

    /**
     * Reads a row's status and appends "+date" when its real finish date is set, so one string
     * shows both; it returns null when no row matches.
     */
    private static String status(String table, long id) {
        return DB.query(HBSS, "select finitstatus, frealfinishdate from " + table + " where fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) + (rs.getTimestamp(2) == null ? "" : "+date") : null);
    }

    @Test
    void itemAndAppLookups() {
        assertEquals("hbss_initsample", InitDataListServiceHelper.queryInitItem(101L).getString("mainentityid"));
        // The unknown id 999 gets no key.
        assertEquals(Set.of(101L, 102L), InitDataListServiceHelper.batchQueryInitItem(Set.of(101L, 102L, 999L)).keySet());
        DynamicObject app = InitDataListServiceHelper.queryBosBizapp("a1");
        assertEquals("HRCS", app.getString("number"));
        // The app's bizcloud reference comes loaded with its number.
        assertEquals("HR", app.getDynamicObject("bizcloud").getString("number"));
    }

    @Test
    void templateOfThePlanItemAndItsImportedFields() {
        assertEquals(301L, InitDataListServiceHelper.queryPlanTemplateId(201L, 101L));
        assertEquals(0L, InitDataListServiceHelper.queryPlanTemplateId(201L, 102L));
        // Plan 202 has no plan item rows at all, so the result is null rather than 0.
        assertNull(InitDataListServiceHelper.queryPlanTemplateId(202L, 101L));
        assertEquals("hbss_initsample", InitDataListServiceHelper.queryImptTemplateBizobject(301L));
        // Disabled template 302 gives null.
        assertNull(InitDataListServiceHelper.queryImptTemplateBizobject(302L));
        assertEquals(List.of("batchid", "number"), InitDataListServiceHelper.queryImptTemplateEntryList(301L));
    }

    @Test
    void dependenciesAndTheirStatus() {
        // The map is keyed by the id of the item depended on.
        Map<Long, DynamicObject> depends = InitDataListServiceHelper.queryAllDependItem(102L);
        assertEquals("1", depends.get(101L).getString("dependtype"));
        assertTrue(InitDataListServiceHelper.queryAllDependItem(101L).isEmpty());
        // Item 101 has a key even though it depends on nothing, while the unknown 999 has none.
        Map<Long, Map<Long, DynamicObject>> all = InitDataListServiceHelper.batchQueryAllDependItem(Set.of(101L, 102L, 999L));
        assertEquals(Set.of(101L, 102L), all.keySet());
        assertNotNull(all.get(102L).get(101L));
        assertEquals(Map.of(101L, "A", 102L, "A"), InitDataListServiceHelper.queryDependItemStatus(401L, Set.of(101L, 102L)));
    }

    @Test
    void progressCountsAndFinishingItems() {
        // Counts sample rows 1 and 5.
        assertEquals(2, InitDataListServiceHelper.countUnFinishDataNum(401L, "hbss_initsample"));
        assertEquals(2, InitDataListServiceHelper.queryInitItemCount(402L));
        assertEquals(0, InitDataListServiceHelper.queryInitItemFinishedCount(402L));
        // Marking 102 finished raises the finished count to 1 and leaves 101's status at "A".
        InitDataListServiceHelper.setInitItemFinish(402L, Set.of(102L));
        assertEquals(1, InitDataListServiceHelper.queryInitItemFinishedCount(402L));
        assertEquals("A", itemStatus(402L, 101L));
    }

    @Test
    void statusesChangeOnlyFromTheOldStatus() {
        // The expected old status "B" does not match the stored "A", so nothing changes.
        InitDataListServiceHelper.casInitTaskItemStatus(401L, 101L, "B", "C");
        assertEquals("A", itemStatus(401L, 101L));
        InitDataListServiceHelper.casInitTaskItemStatus(401L, 101L, "A", "C");
        assertEquals("C", itemStatus(401L, 101L));
        // A missing task item gives an empty string, not null.
        assertEquals("", itemStatus(401L, 999L));

        InitDataListServiceHelper.casInitTaskStatus(401L, "B", "C");
        assertEquals("A", status("t_hbss_inittask", 401L));
        InitDataListServiceHelper.casInitTaskStatus(401L, "A", "C");
        // Moving task 401 to "C" also sets its real finish date.
        assertEquals("C+date", status("t_hbss_inittask", 401L));
        // Task 401 still points to plan 201, the plan that the next call changes through the task.
        assertEquals(201L, (long) DB.query(HBSS, "select fplanid from t_hbss_inittask where fid = 401", null, rs -> rs.next() ? rs.getLong(1) : -1L));

        // The plan is found through task 401; "C" does not match plan 201's "A", so it stays.
        InitDataListServiceHelper.casInitPlanStatusByTask(401L, "C", "B");
        assertEquals("A", status("t_hbss_initplan", 201L));
        InitDataListServiceHelper.casInitPlanStatusByTask(401L, "A", "B");
        assertEquals("B", status("t_hbss_initplan", 201L));
    }
}

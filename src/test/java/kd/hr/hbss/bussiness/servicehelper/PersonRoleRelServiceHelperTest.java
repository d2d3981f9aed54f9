/*
 * Exercises PersonRoleRelServiceHelper against the hbss tables. People get roles through the three
 * add methods, and relations end by role and person, by depemp, or by row id. Each test then
 * compares the live relation rows with the history rows that his() reads. data() runs once and
 * sets up one org, its two roles and a reporting relation. Each test works on its own person ids,
 * so one test's counts never include another test's rows.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static kd.hr.hbss.bussiness.servicehelper.PersonRoleRelServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.model.PersonRelaitionModel;

/** Org 50 has the head role 510 and the role 511, which reports to 510. */
class PersonRoleRelServiceHelperTest {

    static final Date EFF = day("2024-01-01");

    /**
     * Returns a plain Date rather than the Timestamp. assertEquals calls equals on the expected
     * value, so a plain Date matches a date column that is read back as either a Date or a
     * Timestamp.
     */
    static Date day(String day) {
        return new Date(Timestamp.valueOf(day + " 00:00:00").getTime());
    }

    static void sql(String sql, Object... params) {
        DB.execute(new DBRoute("hbss"), sql, params);
    }

    /**
     * Orders by person and then role so that tests can compare lists by position. The where text
     * is spliced in as raw SQL.
     */
    static List<Map<String, Object>> his(String where) {
        return DB.query(new DBRoute("hbss"), "select fid, fpersonid, froleid, fsource, findex, fiseffective, fenddate, fcreatorid from t_hbss_personrolerelhis where "
                + where + " order by fpersonid, froleid", DB::rows);
    }

    static long[] persons(DynamicObject[] rows) {
        return Arrays.stream(rows).mapToLong(row -> row.getLong("person.id")).toArray();
    }

    @BeforeAll
    static void data() {
        // The history rows are expected to carry this user id as fcreatorid.
        RequestContext.get().setUserId("9");
        sql("insert into t_haos_adminorg (fid, fnumber) values (50, 'O')");
        sql("insert into t_hbss_workroles (fid, fmainpeoincharge, fadminorgid, fenable) values (510, true, 50, '1'), (511, false, 50, '1')");
        sql("insert into t_hr_person (fid, fnumber) values (500, 'B'), (501, 'A'), (502, 'C'), (503, 'D')");
        sql("insert into t_hbss_reportingrelation (fid, froleid, fparentid, freportingtypeid, fenable) values (1, 511, 510, 1010, '1')");
    }

    @Test
    void assigningRolesWritesLiveRowsAndHistoryCopiesUnderTheSameIds() {
        addNewRelations(511L, List.of(Map.of("person", 500L, "depemp", 5000L, "source", "hr"), Map.of("person", 501L)), EFF);
        addNewRelations(List.of(510L), Map.of("person", 502L), EFF);
        batchAddNewRelations(List.of(new PersonRelaitionModel("m", 510L, 501L, EFF, null, null, null)));
        // a source that is no String fails the whole call, and nothing is written
        assertThrows(ClassCastException.class, () -> addNewRelations(List.of(511L), Map.of("person", 503L, "source", 7), EFF));

        DynamicObject[] live = getPersonRoleRelByPersonIds(List.of(500L, 501L, 502L, 503L));
        List<Map<String, Object>> his = his("fpersonid between 500 and 503");
        assertEquals(4, live.length);
        assertEquals(4, his.size());
        assertEquals(Arrays.stream(live).map(r -> r.getLong("id")).sorted().toList(), his.stream().map(r -> (Long) r.get("fid")).sorted().toList());
        // In his() order the rows are (500, 511) with "hr"; (501, 510) from the model, whose first
        // argument gives "m"; (501, 511), whose map had no source and reads null; and (502, 510)
        // from the list-of-roles form, which stores an empty string.
        assertEquals(Arrays.asList("hr", "m", null, ""), his.stream().map(r -> r.get("fsource")).toList());
        for (Map<String, Object> row : his) {
            assertEquals(999, row.get("findex"));
            assertEquals(9L, row.get("fcreatorid"));
            assertEquals(day("2199-12-31"), row.get("fenddate"));
        }
        assertArrayEquals(new long[]{500}, persons(getPersonRoleRelByDepEmpIds(List.of(5000L))));
    }

    @Test
    void endedRolesLeaveTheLiveTableAndStayInHistoryAsNotEffective() {
        addNewRelations(List.of(510L, 511L), Map.of("person", 520L), EFF);
        addNewRelations(List.of(510L, 511L), Map.of("person", 521L, "depemp", 5210L), EFF);
        Date end = day("2024-06-30");
        // Ends only 520's row for role 511, so its row for 510 stays live.
        deleteRelation(511L, 520L, "person", end);
        assertArrayEquals(new long[]{520}, persons(getPersonRoleRelByPersonIds(List.of(520L))));
        // With a null role and the "depemp" key, all of 521's rows end through its depemp id 5210.
        deleteRelations(null, 5210L, "depemp", end);
        assertEquals(0, getPersonRoleRelByPersonIds(List.of(521L)).length);
        List<Map<String, Object>> his = his("fpersonid in (520, 521)");
        // The history order is (520, 510), (520, 511), (521, 510), (521, 511). Only the first is
        // still effective, and index 3, the (521, 511) row, holds the given end date.
        assertEquals(List.of(true, false, false, false), his.stream().map(r -> r.get("fiseffective")).toList());
        assertEquals(end, his.get(3).get("fenddate"));

        Long rowId = getPersonRoleRelByPersonIds(List.of(520L))[0].getLong("id");
        deleteRelationsByRowIds(new Long[]{rowId});
        assertEquals(0, getPersonRoleRelByPersonIds(List.of(520L)).length);
        // The row is still found by its id after it has left the live table, and it is now marked
        // not effective.
        DynamicObject row = getRelationsByRowIds(new Long[]{rowId}).get(0);
        assertFalse(row.getBoolean("iseffective"));
        assertEquals(510L, row.getLong("role.id"));
    }

    @Test
    void aFailedHistoryStepRollsTheLiveTableBackAndReachesTheCaller() {
        // the history table refuses rows of person 540 and the ending of rows of person 541
        sql("alter table t_hbss_personrolerelhis add constraint prr_his_fails check (fpersonid <> 540 and (fpersonid <> 541 or fiseffective))");
        // Person 541 gets two effective rows, which the check accepts. The constraint stays on the
        // table after this test, and no other test uses 540 or 541.
        addNewRelations(List.of(510L, 511L), Map.of("person", 541L), EFF);
        Long rowId = getPersonRoleRelByPersonIds(List.of(541L))[0].getLong("id");
        for (Executable call : List.<Executable>of(
                () -> addNewRelations(511L, List.of(Map.of("person", 540L)), EFF),
                () -> addNewRelations(List.of(511L), Map.of("person", 540L), EFF),
                () -> batchAddNewRelations(List.of(new PersonRelaitionModel("m", 511L, 540L, EFF, null, null, null))),
                () -> deleteRelation(511L, 541L, "person", EFF),
                () -> deleteRelations(null, 541L, "person", EFF),
                () -> deleteRelationsByRowIds(new Long[]{rowId}))) {
            // The first three calls fail when writing 540's history row. The last three fail when
            // marking 541's rows not effective.
            assertThrows(KDException.class, call);
        }
        // No live row for 540 survives and 541 keeps both of its rows, so each live-table write
        // was undone along with its failed history step.
        assertEquals(0, getPersonRoleRelByPersonIds(List.of(540L)).length);
        assertEquals(2, getPersonRoleRelByPersonIds(List.of(541L)).length);
        assertEquals(List.of(true, true), his("fpersonid in (540, 541)").stream().map(r -> r.get("fiseffective")).toList());
    }

    @Test
    void reorderingChangesOnlyEffectiveHistoryRows() {
        addNewRelations(List.of(510L, 511L), Map.of("person", 530L), EFF);
        deleteRelation(511L, 530L, "person", EFF);
        for (Map<String, Object> row : his("fpersonid = 530")) {
            syncUpdateRelationsToHisByRowId((Long) row.get("fid"), 3);
        }
        // Only the still-effective (530, 510) row takes index 3. The ended (530, 511) row keeps
        // 999.
        assertEquals(List.of(3, 999), his("fpersonid = 530").stream().map(r -> r.get("findex")).toList());
    }

    @Test
    void holdersHeadsAndSuperiorsCountEffectiveRowsOnly() {
        sql("insert into t_haos_adminorg (fid, fnumber) values (60, 'P')");
        sql("insert into t_hbss_workroles (fid, fmainpeoincharge, fadminorgid, fenable) values (610, true, 60, '1'), (611, false, 60, '1'), (612, false, 60, '1')");
        sql("insert into t_hbss_reportingrelation (fid, froleid, fparentid, freportingtypeid, fenable) values (2, 611, 610, 1010, '1'), (3, 612, 610, 1010, '1')");
        sql("insert into t_hr_person (fid, fnumber) values (600, 'Z'), (601, 'Y'), (602, 'X')");
        addNewRelations(610L, List.of(Map.of("person", 600L, "depemp", 6000L), Map.of("person", 601L), Map.of("person", 602L)), EFF);
        deleteRelation(610L, 602L, "person", EFF);

        assertEquals(List.of(600L, 601L), getPersonIdsByRoleId(610L));
        // Person 601 was added without a depemp and is returned as 0. Person 602 is absent because
        // its row was ended.
        assertEquals(List.of(6000L, 0L), getDepEmpIdsByRoleId(610L));
        // heads by person number
        assertArrayEquals(new long[]{601, 600}, persons(getMainChargePeoByOrgId(List.of(60L))));
        // Roles 611 and 612 both report to 610, whose effective holders are 600 and 601. Role 610
        // reports to no role, so it gets no key.
        assertEquals(Map.of(611L, List.of(600L, 601L), 612L, List.of(600L, 601L)), getParentPersonIdsByRoleIds(List.of(611L, 612L, 610L)));
        sql("update t_hbss_reportingrelation set fenable = '0' where fid = 3");
        // Disabling relation 3 removes 612's only link to 610.
        assertEquals(Map.of(611L, List.of(600L, 601L)), getParentPersonIdsByRoleIds(List.of(611L, 612L)));
        assertEquals(List.of(), getAdministrativeSuperiorByRoleId(612L));
    }
}

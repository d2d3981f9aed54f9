/*
 * Checks the read side of StrategyServiceHelper against a fixed data set that data() builds once.
 * The data holds emp strategy heads 301 (enabled, for company C) and 302 (disabled, for D) with
 * their entries, one org strategy for C, strategy types per business field, and two history
 * versions of 301. Each test calls a group of getters and asserts which ids come back. The tests
 * pin down which lookups skip disabled heads and entries and which return them anyway.
 * OrgsOfStrategyType is the class that strategy type 501 names.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Reading strategies: root R (group) > company C > department D > team E; C has strategies, D a disabled one. */
class StrategyServiceHelperReadTest {

    static void sql(String sql, Object... params) {
        DB.execute(new DBRoute("hbss"), sql, params);
    }

    static Timestamp day(String day) {
        return Timestamp.valueOf(day + " 00:00:00");
    }

    /**
     * Sorted, so assertions do not depend on the order in which rows come back.
     */
    static long[] ids(DynamicObject[] rows) {
        return Arrays.stream(rows).mapToLong(row -> row.getLong("id")).sorted().toArray();
    }

    @BeforeAll
    static void data() {
        sql("insert into t_haos_adminorgtypestd values (1010), (1020), (1030)");
        sql("insert into t_haos_adminorgtype values (11, '1010'), (12, '1020'), (13, '1030')");
        sql("insert into t_haos_adminorg (fid, fnumber, fparentid, fadminorgtypeid) values (100000, 'R', 0, 11), (2001, 'C', 100000, 12), (2002, 'D', 2001, 13), (2003, 'E', 2002, 13)");
        sql("insert into t_haos_adminstruct (fid, fadminorgid, flongnumber, flevel) values (1, 100000, 'R', 1), (2, 2001, 'R!C', 2), (3, 2002, 'R!C!D', 3), (4, 2003, 'R!C!D!E', 4)");
        sql("insert into t_bos_org (fid, fnumber) values (100000, 'R'), (2001, 'C')");
        sql("insert into t_hbss_bussinessfield (fid, fbussinessobjectid) values (1010, 1010), (1020, 1010), (1100, 1010), (1120, 1020)");
        // Only 501 names a class, the nested OrgsOfStrategyType. 504 has an empty class name and
        // the others have none.
        sql("insert into t_hbss_strategy (fid, fbussinessfieldid, fstrategytype, fclassname) values (501, 1010, '0', ?), (502, 1010, '3', null), (503, 1020, '0', null), (504, 1100, '3', ''), (505, 1120, '3', null)",
                OrgsOfStrategyType.class.getName());
        sql("insert into t_hbss_empstrategy (fid, fenable, forgteamid, fhrbuid, fstrategyid) values (301, '1', 2001, 2001, 504), (302, '0', 2002, 2001, 504)");
        // Entries 3012 and 3013 both cover field 1020 for C, at seq 2 and 3, with hrbu R and C.
        // Entry 3021 is D's disabled entry.
        sql("insert into t_hbss_empstrentry (fentryid, fid, fseq, fbussinessfieldid, fhrbuid, forgteamid, fsourceorgid, fstrategyid, fenable) values "
                + "(3011, 301, 1, 1010, 2001, 2001, 2001, 502, '1'), (3012, 301, 2, 1020, 100000, 2001, 100000, 503, '1'), (3013, 301, 3, 1020, 2001, 2001, 2001, 503, '1'), (3021, 302, 1, 1010, 2001, 2002, 2001, 501, '0')");
        sql("insert into t_hbss_orgstrategy (fid, fname, fenable, forgteamid, fhrbuid) values (401, 'org C', '1', 2001, 2001)");
        sql("insert into t_hbss_orgstrentry (fentryid, fid, fseq, fbussinessfieldid, fhrbuid, forgteamid, fsourceorgid, fenable) values (4011, 401, 1, 1120, 2001, 2001, 2001, '1')");
        sql("insert into t_hbss_empstrategyhis (fvid, fid, forgteamid, fmodifytime, fcreatetime, feffdt) values (901, 301, 2001, ?, ?, ?), (902, 301, 2001, ?, ?, ?)",
                day("2024-01-10"), day("2024-01-10"), day("2024-01-10"), day("2024-03-01"), day("2024-03-01"), day("2024-03-01"));
    }

    @Test
    void headsOfOrgsAreTheEnabledOnesButByEntryOrIdAnyStrategy() {
        assertEquals(301L, getEmpStrategyByOrg((Object) 2001L).getLong("id"));
        // D's only head, 302, is disabled, so both by-org lookups skip it.
        assertNull(getEmpStrategyByOrg((Object) 2002L));
        assertArrayEquals(new long[]{301}, ids(getEmpStrategyByOrgList(List.of(2001L, 2002L))));
        // Lookups by entry id and by strategy id return the disabled head 302 as well.
        assertArrayEquals(new long[]{302}, ids(getEmpStrategyByEntryId(List.of(3021L))));
        assertEquals(0L, getEmpStrategyByStrategyId(302L).getLong("enable"));
        assertEquals(3, getEmpStrategyAllFieldsByOrgList(List.of(2001L))[0].getDynamicObjectCollection("entryentity").size());
        // This lookup also reads D's disabled entry 3021, whose field is 1010.
        assertEquals(1010L, getStrategyEntryColByOrg("hbss_empstrategy", 2002L, "id, entryentity.bussinessfield").get(0).getLong("entryentity.bussinessfield"));
        assertEquals(2001L, getOrgStrategyByOrg(2001L).getLong("orgteam.id"));
    }

    @Test
    void entriesByOrgAndFieldAreEnabledOnesButBySourceOrgAll() {
        // Both enabled entries of C on field 1020 come back, although 3012's hrbu is R.
        assertArrayEquals(new long[]{3012, 3013}, ids(getEmpStrategyEntryByOrgAndBussinessField(2001L, 1020L)));
        // Entry 3021 is disabled, so D has no entry on field 1010 here.
        assertArrayEquals(new long[]{}, ids(getEmpStrategyEntryByOrgListAndBussinessField(List.of(2002L), 1010L)));
        // By source org C, the disabled entry 3021 is returned next to 3011.
        assertArrayEquals(new long[]{3011, 3021}, ids(getEmpStrategyEntryBySourceOrgListAndBussinessField(2001L, 1010L)));
        // strategy.id gives the head 301 that the entry sits under, not its strategy type 503.
        assertEquals(301L, getEmpStrategyEntryById(List.of(3013L))[0].getLong("strategy.id"));
        assertEquals(1120L, getOrgStrategyEntryByOrgAndBussinessField(2001L, 1120L)[0].getLong("bussinessfield.id"));
    }

    @Test
    void theHrbuOfAFieldIsTheFirstEnabledMatchingEntry() {
        // C has two entries on 1020. Entry 3012 at seq 2 comes before 3013 at seq 3, so the answer
        // is 3012 and its hrbu R.
        Map<String, Object> hrbu = getHrbuFromManageEmpStrategy(2001L, 0L, 1020L, 0L);
        assertEquals("sourceentry", hrbu.get("type"));
        assertEquals(3012L, hrbu.get("id"));
        assertEquals(100000L, ((DynamicObject) hrbu.get("hrbu")).getLong("id"));
        // D's only entry on 1010 is disabled, which yields an empty map rather than null.
        assertTrue(getHrbuFromManageEmpStrategy(2002L, 0L, 1010L, 0L).isEmpty());
        assertEquals(2001L, ((DynamicObject) getHRBUFromManageOrgStrategy(2001L, 1120L).get("hrbu")).getLong("id"));
    }

    /** A strategy type's class, as a calling module writes one. */
    public static class OrgsOfStrategyType {
        /**
         * Maps every org id to the type's strategytype and to objectType joined with allField; for
         * example, "emp" and true give "emptrue". Each org id must be a Long, or the cast fails.
         */
        public Map<Long, Map<String, Object>> setResultMap(DynamicObject type, List<?> orgIds, String objectType, Boolean allField) {
            Map<Long, Map<String, Object>> result = new HashMap<>();
            orgIds.forEach(org -> result.put((Long) org, Map.of("type", type.getString("strategytype"), "object", objectType + allField)));
            return result;
        }
    }

    @Test
    void theDataOfAStrategyTypeComesFromItsClass() {
        DynamicObject[] types = getStrategyByBussinessFieldAndStrategyType(List.of(1010L, 1020L), "0");
        assertArrayEquals(new long[]{501, 503}, ids(types));
        DynamicObject withClass = Arrays.stream(types).filter(t -> t.getLong("id") == 501L).findFirst().get();
        assertEquals(Map.of(2001L, Map.of("type", "0", "object", "emptrue")),
                getHrbuByStrategyType(withClass, List.of(2001L), "emp", true));
        // Strategy type 504 has an empty class name and gives an empty map.
        assertTrue(getHrbuByStrategyType(getStrategyTypeByBussinessfieldAndNumber(1100L, "3"), List.of(2001L), "emp", true).isEmpty());
        DynamicObject unknown = getStrategyTypeByBussinessfieldAndNumber(1010L, "3");
        unknown.set("classname", "no.such.Strategy");
        // A class name that cannot be loaded gives null, unlike the empty map above.
        assertNull(getHrbuByStrategyType(unknown, List.of(2001L), "emp", false));
        // Strategy type 504 sits on field 1100, not 1010, yet is expected. Fields 1010 and 1100
        // both belong to business object 1010, while 505, on field 1120 of object 1020, is not
        // returned.
        assertArrayEquals(new long[]{502, 504}, ids(getAllOrgStrategyType(List.of(1010L), List.of("3", "5"))));
    }

    @Test
    void theNearestCompanyOrGroupAboveAnAdminOrg() {
        // From team E the nearest company is C. With true, the walk goes on up to the group R.
        assertEquals(2001L, getCompanyByAdminOrgId(2003L, false).getLong("id"));
        assertEquals(100000L, getCompanyByAdminOrgId(2003L, true).getLong("id"));
        assertEquals(2001L, getCompanyByAdminOrgId(2001L, false).getLong("id"));
        assertEquals(2001L, getOnlyCompanyByAdminOrgId(2002L).getLong("id"));
        // R, the group, is not returned by the company-only lookup.
        assertNull(getOnlyCompanyByAdminOrgId(100000L));
    }

    @Test
    void adminOrgsAndStructureRows() {
        // These hbss-side structure and org rows are separate from the haos rows of data() and are
        // filled only here, for the four getters below.
        sql("insert into t_hbss_adminstruct (fid, forgteamid, fparentid, flongnumber) values (71, 2002, 2001, 'R!C!D'), (72, 2003, 2002, 'R!C!D!E')");
        sql("insert into t_hbss_adminorg (fid, fadminorgtypeid) values (2002, 13), (2003, 13), (2001, 12)");
        assertEquals(2001L, getStructOrgByOrgId(2002L).getLong("parent.id"));
        assertArrayEquals(new long[]{71, 72}, ids(getStructOrgByOrgIdList(List.of(2002L, 2003L))));
        assertArrayEquals(new long[]{2002, 2003}, ids(getAdminOrgByAdminorgType(13L)));
        assertEquals("D", getAdminOrgById(2002L).getString("number"));
    }

    @Test
    void historyInForceAtAChangeDateIsTheLatestEarlierVersion() {
        // A version counts only when its effective date is strictly before the change date. On
        // 2024-02-01 that is 901, on 2024-05-01 it is the later 902, and on 2024-01-10 itself
        // there is none.
        assertEquals(901L, getEmpStrategyHisByChangeDate(2001L, day("2024-02-01")).getLong("id"));
        assertEquals(902L, getEmpStrategyHisByChangeDate(2001L, day("2024-05-01")).getLong("id"));
        assertNull(getEmpStrategyHisByChangeDate(2001L, day("2024-01-10")));
        assertArrayEquals(new long[]{901}, ids(getManageStrategyHis("hbss_empstrategyhis", 2001L, "id", day("2024-02-01"))));
        // Both versions come back, so this lookup does not narrow down to the latest version per
        // head.
        assertArrayEquals(new long[]{901, 902}, ids(getEmpManageStrategyHis(day("2024-12-01"))));
        assertEquals(301L, getManageStrategyHisById("hbss_empstrategyhis", "strategy", 902L).getLong("strategy.id"));
    }
}

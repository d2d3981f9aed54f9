/*
 * Drives the write side of StrategyServiceHelper the way org changes reach it. The tests create
 * orgs, enable and disable their strategies, move an org under a new parent or into another
 * company, edit entries and save history snapshots. org() and strategies() insert org rows and a
 * full emp/org strategy pair straight into the tables. Each test then calls the helper and checks
 * heads, entries, history versions and event rows through the getters, or through raw SQL via
 * rows() and one(). data() runs once, so the tests share R, C, K and C's pair 311/312. Two tests
 * make a call fail and check that its writes were undone.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static kd.hr.hbss.bussiness.servicehelper.StrategyServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writing strategies as the org module calls it. Root R (group) with strategies, companies C and K
 * under it; C has strategies. Type-0 strategy types (same scope as the parent) are 1380..1420.
 */
class StrategyServiceHelperWriteTest {

    static void sql(String sql, Object... params) {
        DB.execute(new DBRoute("hbss"), sql, params);
    }

    static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(new DBRoute("hbss"), sql, params, DB::rows);
    }

    /**
     * Returns the first column of the first row. An empty result throws IndexOutOfBoundsException
     * from get(0).
     */
    static Object one(String sql, Object... params) {
        return rows(sql, params).get(0).values().iterator().next();
    }

    /**
     * Each org gets adminorg and adminstruct rows under the same id, with flevel counted from the
     * long number. For example, "R!C!N1" splits into three parts and gives level 3.
     */
    static void org(long id, String number, long parent, String longNumber, long type) {
        sql("insert into t_haos_adminorg (fid, fnumber, fparentid, fadminorgtypeid, fstructnumber) values (?, ?, ?, ?, ?)", id, number, parent, type, number);
        sql("insert into t_haos_adminstruct (fid, fadminorgid, flongnumber, fstructlongnumber, flevel) values (?, ?, ?, ?, ?)",
                id, id, longNumber, longNumber, longNumber.split("!").length);
    }

    /** Emp head id (entries 1010, 1020 with the given types) and org head id + 1 (entry 1120), all pointing at hrbu/source/inherited. */
    static void strategies(long id, long org, long hrbu, long source, long inherited, Long empType, long type1020, long orgType) {
        sql("insert into t_hbss_empstrategy (fid, fenable, fstatus, forgteamid, fhrbuid, fsourceorgid, finheritedorgid, fstrategyid) values (?, '1', 'C', ?, ?, ?, ?, ?)",
                id, org, hrbu, source, inherited, empType);
        sql("insert into t_hbss_orgstrategy (fid, fenable, fstatus, forgteamid, fhrbuid, fsourceorgid, finheritedorgid, fstrategyid) values (?, '1', 'C', ?, ?, ?, ?, ?)",
                id + 1, org, hrbu, source, inherited, orgType);
        String entry = "(fentryid, fid, fseq, fbussinessfieldid, fstrategyid, forgteamid, fhrbuid, fsourceorgid, finheritedorgid, fenable) values (?, ?, ?, ?, ?, ?, ?, ?, ?, '1')";
        // For id 301 this writes emp entries 3011 and 3012 and, under org head 302, entry 3021. A
        // null empType leaves the emp head without a strategy type and points entry 1010 at 2010
        // instead of 1380.
        sql("insert into t_hbss_empstrentry " + entry, id * 10 + 1, id, 1, 1010, empType == null ? 2010 : 1380, org, hrbu, source, inherited);
        sql("insert into t_hbss_empstrentry " + entry, id * 10 + 2, id, 2, 1020, type1020, org, hrbu, source, inherited);
        // The org entry always uses strategy type 1420, whatever orgType is; orgType sets only the
        // org head.
        sql("insert into t_hbss_orgstrentry " + entry, id * 10 + 11, id + 1, 1, 1120, 1420, org, hrbu, source, inherited);
    }

    static List<DynamicObject> orgs(Long... ids) {
        // Unlike the fixed-size Arrays.asList view, this ArrayList can be added to or removed
        // from.
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("haos_adminorg").query(new QFilter[]{new QFilter("id", "in", ids)})));
    }

    @BeforeAll
    static void data() {
        sql("insert into t_haos_adminorgtypestd values (1010), (1020), (1030)");
        sql("insert into t_haos_adminorgtype values (11, '1010'), (12, '1020'), (13, '1030')");
        org(100000, "R", 0, "R", 11);
        org(2001, "C", 100000, "R!C", 12);
        org(2002, "K", 100000, "R!K", 12);
        // Besides R and C, this table gets ids that later tests create as orgs or set as hrbus:
        // 2201, 2401, 2501 and 2503.
        sql("insert into t_bos_org (fid, fnumber) values (100000, 'R'), (2001, 'C'), (2201, 'H'), (2401, 'P'), (2501, 'F'), (2503, 'Q')");
        sql("insert into t_hbss_bussinessfield (fid, fbussinessobjectid) values (1010, 1010), (1020, 1010), (1100, 1010), (1110, 1020), (1120, 1020)");
        // Each field has a type-'3' strategy type (2010 to 2120). Type 2220 on field 1020 is the
        // only type '2', and 2111 on field 1110 the only type '1'.
        sql("insert into t_hbss_strategy (fid, fbussinessfieldid, fstrategytype) values (1380, 1010, '0'), (1390, 1020, '0'), (1400, 1100, '0'), (1410, 1110, '0'), "
                + "(1420, 1120, '0'), (2010, 1010, '3'), (2020, 1020, '3'), (2100, 1100, '3'), (2110, 1110, '3'), (2120, 1120, '3'), (2220, 1020, '2'), (2111, 1110, '1')");
        // R's pair 301/302 uses type-'3' head types. C's pair 311/312 uses the type-'0' ones 1400
        // and 1410, with hrbu and source C and inherited org R.
        strategies(301, 100000, 100000, 100000, 100000, 2100L, 2020, 2110);
        strategies(311, 2001, 2001, 2001, 100000, 1400L, 1390, 1410);
    }

    @BeforeEach
    void user() {
        // Events written by the tests are expected to carry this user id as fcreatorid.
        RequestContext.get().setUserId("7");
    }

    @Test
    void newSiblingsUnderAnExistingOrgCopyItsEntriesWithAFirstVersion() {
        org(2101, "N1", 2001, "R!C!N1", 13);
        org(2102, "N2", 2001, "R!C!N2", 13);
        enableOrgStrategyByOrg(orgs(2101L, 2102L));

        for (long org : new long[]{2101, 2102}) {
            DynamicObject head = getEmpStrategyByOrg((Object) org);
            // The new orgs take C as hrbu, source and inherited org, and copy C's head type 1400,
            // although C itself inherits from R.
            assertEquals(List.of(2001L, 2001L, 2001L, 1400L), List.of(head.getLong("hrbu.id"), head.getLong("sourceorg.id"),
                    head.getLong("inheritedorg.id"), head.getLong("defstrategytype.id")));
            assertEquals(List.of(1010L, 1020L), head.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("bussinessfield.id")).toList());
            assertEquals(2001L, head.getDynamicObjectCollection("entryentity").get(1).getLong("entryhrbu.id"));
            assertEquals(1120L, getOrgStrategyByOrg(org).getDynamicObjectCollection("entryentity").get(0).getLong("bussinessfield.id"));
            Object id = head.getPkValue();
            // The current version is the one whose fbsled is 2199-12-31, and it holds both copied
            // entries.
            assertEquals(2L, one("select count(*) from t_hbss_empstrentryhis e join t_hbss_empstrategyhis h on e.fvid = h.fvid where h.fid = ? and h.fbsled = ?",
                    id, Timestamp.valueOf("2199-12-31 00:00:00")));
            assertEquals(List.of("1", 7L), rows("select foperatetype, fcreatorid from t_hbss_empstrategyevent where fsourceboid = ?", id).get(0).values().stream().toList());
        }
    }

    @Test
    void aNewHrbuOrgGetsTypeThreeStrategiesOfItsOwn() {
        org(2201, "H", 100000, "R!H", 12);
        // H gets a t_bos_org_structure row. The test then expects H to be its own hrbu and source,
        // to take head type 2100, and to take the type-'3' entry types 2010 and 2020.
        sql("insert into t_bos_org_structure (fid, fviewid, forgid) values (2201, 15, 2201)");
        enableOrgStrategyByOrg(orgs(2201L));

        DynamicObject head = getEmpStrategyByOrg((Object) 2201L);
        assertEquals(List.of(2201L, 2201L, 2201L, 2100L), List.of(head.getLong("hrbu.id"), head.getLong("sourceorg.id"),
                head.getLong("inheritedorg.id"), head.getLong("defstrategytype.id")));
        assertEquals(List.of(2010L, 2020L), head.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("entrydefstrategy.id")).toList());
        assertEquals(2201L, ((DynamicObject) getHRBUFromManageOrgStrategy(2201L, 1120L).get("hrbu")).getLong("id"));
    }

    @Test
    void anHrbuOrgAndAnOrdinaryOrgInOneBatchBothGetStrategies() {
        org(2211, "H3", 100000, "R!H3", 12);
        org(2212, "N3", 2001, "R!C!N3", 13);
        // Unlike 2201, id 2211 is not in t_bos_org from data(), so it is added here.
        sql("insert into t_bos_org (fid, fnumber) values (2211, 'H3')");
        sql("insert into t_bos_org_structure (fid, fviewid, forgid) values (2211, 15, 2211)");
        enableOrgStrategyByOrg(orgs(2211L, 2212L));
        // Within one call, H3 becomes its own hrbu while N3 takes C's.
        assertEquals(List.of(2211L, 2001L), List.of(getEmpStrategyByOrg((Object) 2211L).getLong("hrbu.id"), getEmpStrategyByOrg((Object) 2212L).getLong("hrbu.id")));
    }

    @Test
    void aNewOrgAndItsNewSubOrgInOneBatchBothGetStrategies() {
        org(2121, "N4", 2001, "R!C!N4", 13);
        org(2122, "N5", 2121, "R!C!N4!N5", 13);
        enableOrgStrategyByOrg(orgs(2121L, 2122L));
        DynamicObject head = getEmpStrategyByOrg((Object) 2121L);
        assertEquals(List.of(2001L, 1400L, 1410L), List.of(head.getLong("hrbu.id"), head.getLong("defstrategytype.id"), getOrgStrategyByOrg(2121L).getLong("defstrategytype.id")));
        // N5's parent N4 is created in the same batch, and N5's hrbu is expected to be N4 rather
        // than C.
        assertEquals(2121L, getEmpStrategyByOrg((Object) 2122L).getLong("hrbu.id"));
    }

    @Test
    void disablingAndReEnablingAnOrgVersionsItsStrategiesWithOperateTypeFive() {
        org(2301, "Z", 2001, "R!C!Z", 13);
        strategies(321, 2301, 2001, 2001, 2001, 1400L, 1390, 1410);
        disableStrategyByOrg(new ArrayList<>(List.of(2301L)));
        assertNull(getEmpStrategyByOrg((Object) 2301L));
        // A max of '0' means none of org head 322's entries is still '1'.
        assertEquals("0", one("select max(fenable) from t_hbss_orgstrentry where fid = 322"));

        enableOrgStrategyByOrg(orgs(2301L));
        // Re-enabling brings back head 321 itself rather than a new head, and a min of '1' means
        // every emp entry is enabled again.
        assertEquals(321L, getEmpStrategyByOrg((Object) 2301L).getLong("id"));
        assertEquals("1", one("select min(fenable) from t_hbss_empstrentry where fid = 321"));
        assertEquals(List.of("5", "5"), rows("select foperatetype from t_hbss_orgstrategyevent where fsourceboid = 322").stream().map(r -> r.get("foperatetype")).toList());
        List<Map<String, Object>> versions = rows("select h.fbsed, h.fbsled, v.fislastversion from t_hbss_orgstrategyhis h join t_hbss_orgstrategyhis_h v on v.fvid = h.fvid where h.fid = 322 order by h.fbsed, v.fislastversion");
        // Sorted by start date, the older version ends exactly where the newer one starts, and
        // only the newer one is marked as the last version.
        assertEquals(versions.get(1).get("fbsed"), versions.get(0).get("fbsled"));
        assertEquals(List.of(0, 1), versions.stream().map(r -> r.get("fislastversion")).toList());
    }

    @Test
    void anOrgMovedUnderAnotherParentTakesItsScopeAndPassesItToItsSubOrgs() {
        org(2401, "P", 100000, "R!P", 12);
        org(2402, "D", 2001, "R!C!D", 13);
        org(2403, "E", 2402, "R!C!D!E", 13);
        strategies(341, 2401, 2401, 2401, 100000, 1400L, 1390, 1410);
        strategies(343, 2402, 2001, 2001, 2001, 1400L, 1390, 1410);
        strategies(345, 2403, 2001, 2001, 2402, 1400L, 1390, 1410);
        // The test changes no adminorg row, so the new parent P is given only by the second
        // argument.
        handleJuniorAdminOrgStragyByParentOrgId(2402L, 2401L);

        DynamicObject moved = getEmpStrategyByOrg((Object) 2402L);
        assertEquals(List.of(2401L, "0"), List.of(moved.getLong("inheritedorg.id"), moved.getString("changetype")));
        DynamicObject movedEntry = moved.getDynamicObjectCollection("entryentity").get(0);
        // The moved org's entry takes P as hrbu, source and inherited org.
        assertEquals(List.of(2401L, 2401L, 2401L), List.of(movedEntry.getLong("entryhrbu.id"), movedEntry.getLong("entrysourceorg.id"), movedEntry.getLong("entryinheritedorg.id")));
        DynamicObject sub = getEmpStrategyByOrg((Object) 2403L);
        DynamicObject subEntry = sub.getDynamicObjectCollection("entryentity").get(0);
        // Sub-org E takes P's hrbu and source but keeps D as its inherited org. Both E and its
        // entry get change type "1", while D got "0".
        assertEquals(List.of(2401L, 2401L, 2402L, "1", "1"), List.of(subEntry.getLong("entryhrbu.id"), subEntry.getLong("entrysourceorg.id"),
                subEntry.getLong("entryinheritedorg.id"), subEntry.getString("entrychangetype"), sub.getString("changetype")));
        assertEquals(2401L, getOrgStrategyByOrg(2403L).getDynamicObjectCollection("entryentity").get(0).getLong("entryhrbu.id"));
        assertEquals("3", one("select foperatetype from t_hbss_empstrategyevent where fsourceboid = 345"));
    }

    @Test
    void anEntryChangeOfAnOrgThatIsItsOwnSourceReachesItsSubOrgsButNotItself() {
        org(2501, "F", 2001, "R!C!F", 13);
        org(2502, "G", 2501, "R!C!F!G", 13);
        strategies(351, 2501, 2501, 2501, 2001, 1400L, 1390, 1410);
        strategies(353, 2502, 2501, 2501, 2501, 1400L, 1390, 1410);
        // old holds the state before the edit. sysnSubOrgStrategy compares it with changed after
        // changed has been saved with operate type "3".
        DynamicObject old = getEmpStrategyByOrg((Object) 2501L);
        DynamicObject changed = getEmpStrategyByOrg((Object) 2501L);
        changed.getDynamicObjectCollection("entryentity").get(0).set("entryhrbu", 2503L);
        modifyEmpStrategyByHis(new DynamicObject[]{changed}, "3");
        sysnSubOrgStrategy(old, changed, "emp");

        // There is just one event for F, so the sync adds none for F itself.
        assertEquals(1L, one("select count(*) from t_hbss_empstrategyevent where fsourceboid = 351"));
        assertEquals("0", getEmpStrategyByOrg((Object) 2501L).getString("changetype"));
        // G's entry on 1010 follows F's change to 2503. Its entry on 1020, which was not edited,
        // keeps F.
        assertEquals(List.of(2503L, 2501L), getEmpStrategyByOrg((Object) 2502L).getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("entryhrbu.id")).toList());
    }

    @Test
    void aMovedOrgTakesTheNewParentsScopeWhateverTheStrategyTypeOfItsEntry() {
        org(2411, "P2", 100000, "R!P2", 12);
        org(2412, "D2", 2001, "R!C!D2", 13);
        strategies(411, 2411, 2401, 2411, 100000, 1400L, 1390, 1410);
        // D2's entry on 1020 uses 2220, the type-'2' strategy type.
        strategies(413, 2412, 2001, 2001, 2001, 1400L, 2220, 1410);
        handleJuniorAdminOrgStragyByParentOrgId(2412L, 2411L);
        DynamicObject entry1020 = getEmpStrategyByOrg((Object) 2412L).getDynamicObjectCollection("entryentity").get(1);
        // That entry still takes P2's entry hrbu 2401 and source 2411.
        assertEquals(List.of(2401L, 2411L), List.of(entry1020.getLong("entryhrbu.id"), entry1020.getLong("entrysourceorg.id")));
    }

    @Test
    void aFailingMoveIsReportedToTheCallerAndRolledBack() {
        org(2421, "P3", 100000, "R!P3", 12);
        org(2422, "D3", 2001, "R!C!D3", 13);
        strategies(421, 2421, 2421, 2421, 100000, 1400L, 1390, 1410);
        strategies(423, 2422, 2001, 2001, 2001, 1400L, 1390, 1410);
        // Renaming the event table makes the event write fail. The finally block renames it back
        // so that later tests find it.
        sql("alter table t_hbss_empstrategyevent rename to t_hbss_empstrategyevent_off");
        try {
            assertThrows(RuntimeException.class, () -> handleJuniorAdminOrgStragyByParentOrgId(2422L, 2421L));
        } finally {
            sql("alter table t_hbss_empstrategyevent_off rename to t_hbss_empstrategyevent");
        }
        // D3's org strategy still inherits from C, so the failed move left no change behind.
        assertEquals(2001L, getOrgStrategyByOrg(2422L).getLong("inheritedorg.id"));
    }

    @Test
    void aLeafThatIsItsOwnSourceChangesItsSourceOrg() {
        org(2511, "L", 2001, "R!C!L", 13);
        // L has hrbu C, is its own source org, and has no sub-orgs.
        strategies(355, 2511, 2001, 2511, 2001, 1400L, 1390, 1410);
        DynamicObject old = getEmpStrategyByOrg((Object) 2511L);
        DynamicObject changed = getEmpStrategyByOrg((Object) 2511L);
        changed.getDynamicObjectCollection("entryentity").get(0).set("entrysourceorg", 2001L);
        modifyEmpStrategyByHis(new DynamicObject[]{changed}, "3");
        sysnSubOrgStrategy(old, changed, "emp");
        // The edit to entry 1010's source org is kept after the sync, even though L was its own
        // source.
        assertEquals(2001L, getEmpStrategyByOrg((Object) 2511L).getDynamicObjectCollection("entryentity").get(0).getLong("entrysourceorg.id"));
    }

    @Test
    void aStrategyWithoutEntriesGoesToHistory() {
        // The head has an id and an org but no entries.
        DynamicObject head = new HRBaseServiceHelper("hbss_orgstrategy").generateEmptyDynamicObject();
        head.set("id", 391L);
        head.set("orgteam", 2002L);
        addOrgStrategyByHis(new DynamicObject[]{head});
        assertEquals(1L, one("select count(*) from t_hbss_orgstrategyevent where fsourceboid = 391"));
    }

    /**
     * Describes the org's new place: the new adminorg, its parent and company, and the effective
     * date. Tests pass it keyed by the old org id.
     */
    static DynamicObject orgChange(long adminOrg, long parent, long company, String effect) {
        DynamicObject change = new DynamicObject(null);
        change.set("adminorg", ORM.loadReference("haos_adminorg", adminOrg));
        change.set("parent", ORM.loadReference("haos_adminorg", parent));
        change.set("company", ORM.loadReference("haos_adminorg", company));
        change.set("effectdate", Timestamp.valueOf(effect + " 00:00:00"));
        return change;
    }

    @Test
    void anOrgMovedToAnotherCompanyGetsCopiesAndItsOldStrategiesEnd() {
        org(2601, "M", 2001, "R!C!M", 13);
        org(2603, "KD", 2002, "R!K!KD", 13);
        org(2602, "M2", 2603, "R!K!KD!M2", 13);
        strategies(361, 2601, 2001, 2001, 2001, 1400L, 2220, 2111);
        // M (2601) becomes M2 (2602) under KD, in company K, effective 2025-01-01.
        synStrategyAfterOrgChangedPassCompany(List.of(Map.of(2601L, orgChange(2602, 2603, 2002, "2025-01-01"))));

        DynamicObject copy = getEmpStrategyByOrg((Object) 2602L);
        assertEquals(List.of(2603L, Timestamp.valueOf("2025-01-01 00:00:00").getTime()), List.of(copy.getLong("inheritedorg.id"), copy.getDate("effdt").getTime()));
        // Entry 1010, on type-'0' strategy type 1380, takes its source from the new parent KD.
        // Entry 1020, on type-'2' type 2220, takes its source from the company K.
        assertEquals(List.of(2603L, 2002L), copy.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("entrysourceorg.id")).toList());
        // The org head of pair 361 uses type-'1' strategy type 2111, and the copy's inherited org
        // is R.
        assertEquals(100000L, getOrgStrategyByOrg(2602L).getLong("inheritedorg.id"));
        assertNull(getEmpStrategyByOrg((Object) 2601L));
        // The old head ends with operate type "5", and the copy starts with "1".
        assertEquals("5", one("select foperatetype from t_hbss_empstrategyevent where fsourceboid = 361"));
        assertEquals("1", one("select foperatetype from t_hbss_empstrategyevent where fsourceboid = ?", copy.getPkValue()));
    }

    @Test
    void aTypeFourHeadMovedToAnotherCompanyInheritsFromTheNewOrg() {
        // Adds a type-'4' strategy type on field 1100, which serves as T's emp head type.
        sql("insert into t_hbss_strategy (fid, fbussinessfieldid, fstrategytype) values (2140, 1100, '4')");
        org(2611, "T", 2001, "R!C!T", 13);
        org(2612, "T2", 2002, "R!K!T2", 13);
        strategies(363, 2611, 2001, 2001, 2001, 2140L, 2220, 2111);
        synStrategyAfterOrgChangedPassCompany(List.of(Map.of(2611L, orgChange(2612, 2002, 2002, "2025-01-01"))));
        DynamicObject copy = getEmpStrategyByOrg((Object) 2612L);
        // The copy gets field 1100's type-'3' type 2100 in place of 2140, and it inherits from its
        // own new org T2.
        assertEquals(List.of(2100L, 2612L), List.of(copy.getLong("defstrategytype.id"), copy.getLong("inheritedorg.id")));
    }

    @Test
    void aFailingOrgChangeRollsEverythingBack() {
        org(2701, "V", 2001, "R!C!V", 13);
        org(2702, "V2", 2002, "R!K!V2", 13);
        org(2703, "W", 2001, "R!C!W", 13);
        strategies(371, 2701, 2001, 2001, 2001, 1400L, 1390, 1410);
        // W's pair has no emp head strategy type, and W's change below names org 2704, which is
        // never created.
        strategies(373, 2703, 2001, 2001, 2001, null, 1390, 1410);
        List<Map<Long, DynamicObject>> changes = List.of(Map.of(2701L, orgChange(2702, 2002, 2002, "2025-01-01")), Map.of(2703L, orgChange(2704, 2002, 2002, "2025-01-01")));
        // After the call fails, nothing of V's change remains: V2 has no org strategy, V still has
        // one, and org head 372 has no event.
        assertThrows(NullPointerException.class, () -> synStrategyAfterOrgChangedPassCompany(changes));
        assertNull(getOrgStrategyByOrg(2702L));
        assertNotNull(getOrgStrategyByOrg(2701L));
        assertEquals(0L, one("select count(*) from t_hbss_orgstrategyevent where fsourceboid = 372"));
    }

    @Test
    void aSnapshotGoesToHistoryUnderNewIds() {
        // Takes a snapshot of C's org head 312 from data().
        saveOrgStrategyHis(getOrgStrategyByStrategyId(312L), "1");
        Map<String, Object> his = rows("select fvid, fchangetype from t_hbss_orgstrategyhis where fid = 312").get(0);
        // The history row keeps fid 312 but gets a new fvid.
        assertNotEquals(312L, his.get("fvid"));
        assertEquals("1", his.get("fchangetype"));
        assertEquals(List.of("1", false), rows("select fchangetype, fentryid = 3131 same from t_hbss_orgstrentryhis where fvid = ?", his.get("fvid")).get(0).values().stream().toList());
    }

    @Test
    void theDefaultEntryIsSavedUnderItsStrategy() {
        DynamicObject head = getEmpStrategyByStrategyId(311L);
        // Saves a default entry for C's head 311, with type 1400 and hrbu C.
        saveEmpDefManageRelStrategy(head, ORM.loadReference("hbss_strategy", 1400L), ORM.loadReference("bos_org", 2001L), head.getDynamicObject("orgteam"));
        // The stored row has fenable "2", fisdefault "1" and fempcollection 1010, which is the
        // business object of 1400's field 1100.
        assertEquals(List.of("2", "1", 1010L, 2001L), rows("select fenable, fisdefault, fempcollection, fhrbuid from t_hbss_empstrentry where fid = 311 and fisdefault = '1'")
                .get(0).values().stream().toList());
    }

    @Test
    void aDefaultEntryKeepsItsFlagWhenItsStrategyIsSavedAgain() {
        org(2801, "Y", 2002, "R!K!Y", 13);
        strategies(393, 2801, 2001, 2001, 2002, 1400L, 1390, 1410);
        DynamicObject head = getEmpStrategyByStrategyId(393L);
        saveEmpDefManageRelStrategy(head, ORM.loadReference("hbss_strategy", 1400L), ORM.loadReference("bos_org", 2001L), head.getDynamicObject("orgteam"));
        // The head is read again after the default entry is saved. Saving it with operate type "3"
        // keeps the default row with its flag and business object.
        modifyEmpStrategyByHis(new DynamicObject[]{getEmpStrategyByStrategyId(393L)}, "3");
        assertEquals(List.of("1", 1010L), rows("select fisdefault, fempcollection from t_hbss_empstrentry where fid = 393 and fenable = '2'").get(0).values().stream().toList());
    }

    @Test
    void enablingAnEntrySwitchesOffTheOthersOfItsField() {
        strategies(381, 2002, 2002, 2002, 100000, 1400L, 1390, 1410);
        // Adds a third entry, 3813, on field 1020, next to 3812 from strategies().
        sql("insert into t_hbss_empstrentry (fentryid, fid, fseq, fbussinessfieldid, forgteamid, fenable) values (3813, 381, 3, 1020, 2002, '1')");
        HRBaseServiceHelper entries = new HRBaseServiceHelper("hbss_empstrentry");
        DynamicObject head = getEmpStrategyByStrategyId(381L);
        kd.bos.dataentity.entity.DynamicObjectCollection chosen = new kd.bos.dataentity.entity.DynamicObjectCollection();
        chosen.add(entries.queryOne(3813L));
        enableStrategyEntry(head, chosen, entries);
        // Entry 3812 shares field 1020 with the enabled 3813 and is switched off. Entry 3811, on
        // field 1010, keeps '1'.
        assertEquals(List.of("1", "0", "1"), rows("select fenable from t_hbss_empstrentry where fid = 381 order by fentryid").stream().map(r -> r.get("fenable")).toList());
    }
}

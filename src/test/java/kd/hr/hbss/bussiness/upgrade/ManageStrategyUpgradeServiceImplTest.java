/*
 * Runs the management-strategy upgrade against the hbss route and checks the tables it leaves
 * behind. strategies() seeds the strategy catalogue, heads() seeds employee and org strategy heads
 * plus one disabled custom entry, upgrade() calls afterExecuteSqlWithResult, and rows() prints
 * query results so whole result sets can be compared as text. One test checks head-to-entry
 * expansion, the root-org rewrite, history rows and that a second run stops at the isUpgraded
 * step; the other, on its own in-memory database, shows that a field with no strategies fails the
 * run and leaves every table as it was.
 */
package kd.hr.hbss.bussiness.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class ManageStrategyUpgradeServiceImplTest {

    static final DBRoute HBSS = new DBRoute("hbss");

    /** Strategy id = field * 10 + type, types 0 to 5, for every field the upgrade looks up but skipField. */
    static void strategies(long skipField) {
        List<Object[]> rows = new ArrayList<>();
        for (long f : new long[]{1010, 1020, 1030, 1040, 1050, 1060, 1070, 1080, 1090, 1100, 1120, 1130, 1140, 1150, 1160}) {
            // The condition skips every type for skipField; for example field 1030 with type 3
            // gives id 10303.
            for (int t = 0; t <= 5 && f != skipField; t++) {
                rows.add(new Object[]{f * 10 + t, f, String.valueOf(t)});
            }
        }
        // All catalogue rows are enabled.
        DB.executeBatch(HBSS, "insert into t_hbss_strategy (fid, fbussinessfieldid, fstrategytype, fenable) values (?, ?, ?, '1')", rows);
    }

    /** Emp heads of the root org (type 5), org 2001 (type 3, with a custom disabled salary row), 2002 (type 0), 2003 (type 4); two org heads. */
    static void heads() {
        // Head 501 uses 11005 (field 1100, type 5), 502 uses 10903 (field 1090, type 3, hrbu 300),
        // 503 uses 10900 and 504 uses 10904.
        DB.execute(HBSS, "insert into t_hbss_empstrategy (fid, fadminorgid, fstrategyid, fhrbuid, finheritedorgid, fsourceorgid, fcreatorid, feffdt, fenable)"
                + " values (501, 100000, 11005, 0, 0, 0, 7, '2021-03-01', '1'), (502, 2001, 10903, 300, 2001, 2001, 7, '2021-03-01', '1'),"
                + " (503, 2002, 10900, 0, 0, 0, 7, '2021-03-01', '1'), (504, 2003, 10904, 0, 0, 0, 7, '2021-03-01', '1')", null);
        // A disabled custom salary entry of field 1030 for org 2001, not attached to any head (fid
        // 0).
        DB.execute(HBSS, "insert into t_hbss_empstrentry (fentryid, fid, fseq, fadminorgid, fbussinessfieldid, fstrategyid, fhrbuid, finheritedorgid, fsourceorgid, feffdt, fenable)"
                + " values (901, 0, 0, 2001, 1030, 10303, 300, 2001, 2001, '2020-01-01', '0')", null);
        // Org head 601 uses 11203 with hrbu 300, and 602 uses 11201 with hrbu 400.
        DB.execute(HBSS, "insert into t_hbss_orgstrategy (fid, fadminorgid, fstrategyid, fhrbuid) values (601, 2001, 11203, 300), (602, 2002, 11201, 400)", null);
    }

    static String rows(String sql) {
        // toString turns the list of row maps into text, so asserts compare whole result sets.
        return DB.query(HBSS, sql, DB::rows).toString();
    }

    static UpgradeResult upgrade() {
        return new ManageStrategyUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "hbss", "hbss_upgrade.sql");
    }

    @Test
    void headsBecomeEntriesAndHistoryAndASecondRunIsSkipped() {
        // Zero matches no field, so every field gets all six types.
        strategies(0);
        heads();
        UpgradeResult result = upgrade();
        assertTrue(result.getLog().startsWith("开始执行管理关系策略升级isUpgraded: begin"), result.getLog());
        assertTrue(result.getLog().endsWith("upgradeAdminRootStrategy: end"), result.getLog());

        // nine emp entries for each head of type 0..3/5, with the strategy of the head's type for each field
        assertEquals("[{fid=501, c=9, s=10103}, {fid=502, c=9, s=10103}, {fid=503, c=9, s=10100}]",
                rows("select fid, count(*) c, min(fstrategyid) s from t_hbss_empstrentry group by fid order by fid"));
        // the custom row took the migrated salary row's place and lent its hrbu and dates to fields 1050-1090
        assertEquals("[{fentryid=901, fseq=3, fenable=1, fhrbuid=300}]",
                rows("select fentryid, fseq, fenable, fhrbuid from t_hbss_empstrentry where fid = 502 and fbussinessfieldid = 1030"));
        // For head 502, field 1040 takes hrbu 100000, while fields 1050 to 1090 take 300 from the
        // custom row.
        assertEquals("[{fbussinessfieldid=1040, fhrbuid=100000}, {fbussinessfieldid=1050, fhrbuid=300}, {fbussinessfieldid=1090, fhrbuid=300}]",
                rows("select fbussinessfieldid, fhrbuid from t_hbss_empstrentry where fid = 502 and fbussinessfieldid in (1040, 1050, 1090) order by 1"));
        // the root org's head and entries now use type 3 with hrbu and orgs 100000
        assertEquals("[{fstrategyid=11003, fhrbuid=100000, fsourceorgid=100000}]",
                rows("select fstrategyid, fhrbuid, fsourceorgid from t_hbss_empstrategy where fid = 501"));
        // The root head changes from 11005 to 11003, and its field 1090 entry becomes 10903.
        assertEquals("[{fstrategyid=10903, fhrbuid=100000, finheritedorgid=100000}]",
                rows("select fstrategyid, fhrbuid, finheritedorgid from t_hbss_empstrentry where fid = 501 and fbussinessfieldid = 1090"));
        // five org entries per org head, with the head's hrbu
        assertEquals("[{fid=601, c=5, h=300, s=11203}, {fid=602, c=5, h=400, s=11201}]",
                rows("select fid, count(*) c, max(fhrbuid) h, min(fstrategyid) s from t_hbss_orgstrentry group by fid order by fid"));
        // history: a version for every head, each entry under the version of its head
        assertEquals("[{c=4}]", rows("select count(*) c from t_hbss_empstrategy_his"));
        // 27 is three heads times nine entries; head 504, of type 4, gets none.
        assertEquals("[{c=27}]", rows("select count(*) c from t_hbss_empstrentry_his e join t_hbss_empstrategy_his h on h.fvid = e.fvid"
                + " join t_hbss_empstrentry s on s.fid = h.fid and s.fbussinessfieldid = e.fbussinessfieldid and s.fhrbuid = e.fhrbuid"));
        // 10 is two org heads times five entries.
        assertEquals("[{c=10}]", rows("select count(*) c from t_hbss_orgstrentry_his e join t_hbss_orgstrategy_his h on h.fvid = e.fvid"));

        UpgradeResult again = upgrade();
        // The second run stops after isUpgraded, and the counts stay at 27 and 4.
        assertTrue(again.getLog().endsWith("isUpgraded: end"), again.getLog());
        assertEquals("[{c=27}]", rows("select count(*) c from t_hbss_empstrentry"));
        assertEquals("[{c=4}]", rows("select count(*) c from t_hbss_empstrategy_his"));
    }

    @Test
    void aFieldWithoutStrategiesRollsEveryStepBack() {
        // A separate in-memory database keeps the failed run away from the shared one; the finally
        // block clears the route property.
        System.setProperty("db.route.hbss", "jdbc:h2:mem:upgradefails;DB_CLOSE_DELAY=-1");
        try {
            // Field 1160 gets no strategies, so the lookup for it fails with a
            // NullPointerException.
            strategies(1160);
            heads();
            UpgradeResult result = upgrade();
            assertTrue(result.getLog().startsWith("开始执行管理关系策略升级isUpgraded: begin") && result.getLog().contains("NullPointerException"), result.getLog());
            assertFalse(result.isSuccess());
            // Row 901 keeps fid 0 and stays disabled, and the root head keeps 11005, so no step's
            // writes survive.
            assertEquals("[{fentryid=901, fid=0, fenable=0}]", rows("select fentryid, fid, fenable from t_hbss_empstrentry"));
            assertEquals("[{c=0}]", rows("select count(*) c from t_hbss_orgstrentry"));
            assertEquals("[{c=0}]", rows("select count(*) c from t_hbss_empstrategy_his"));
            assertEquals("[{fstrategyid=11005}]", rows("select fstrategyid from t_hbss_empstrategy where fid = 501"));
        } finally {
            System.clearProperty("db.route.hbss");
        }
    }
}

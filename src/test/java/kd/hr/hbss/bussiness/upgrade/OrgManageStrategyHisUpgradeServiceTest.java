/*
 * Tests the history upgrade for org and employee management strategies on the hbss route.
 * strategies() seeds two org heads, two employee heads and their entries, including one entry with
 * no head; the caller supplies the entry type of entry 52 so a test can make that row fail.
 * upgrade() runs the service and rows() prints query results as text. The tests check the org-team
 * backfill, one event, version and history row per strategy, entry history and a skipped second
 * run, then, each on its own in-memory database, that an unreadable head loses only its own
 * version and that a failing row rolls every step back.
 */
package kd.hr.hbss.bussiness.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class OrgManageStrategyHisUpgradeServiceTest {

    static final DBRoute HBSS = new DBRoute("hbss");

    /** Org heads 601 (legacy org 2001, created only) and 602 (team 2002, modified), emp heads 501 (root org) and 502; entries, one of no head. */
    static void strategies(String entryType) {
        // Head 601 has legacy org 2001, no team and only a create time; 602 has team 2002 and only
        // a modify time.
        DB.execute(HBSS, "insert into t_hbss_orgstrategy (fid, fnumber, fstatus, fenable, fadminorgid, forgteamid, fcreatorid, fcreatetime, fmodifierid, fmodifytime)"
                + " values (601, 'O1', 'C', '1', 2001, 0, 7, '2021-05-06 13:45:00', 0, null), (602, 'O2', 'C', '1', 0, 2002, 7, null, 8, '2022-01-02 10:00:00')", null);
        DB.execute(HBSS, "insert into t_hbss_orgstrentry (fentryid, fid, fseq, fbussinessfieldid, fadminorgid, forgteamid, fstrategyentrytype)"
                + " values (61, 601, 1, 1120, 2001, 0, '0'), (62, 601, 2, 1130, 2001, 0, '0'), (63, 602, 1, 1120, 0, 2002, '0')", null);
        DB.execute(HBSS, "insert into t_hbss_empstrategy (fid, fnumber, fstatus, fenable, fadminorgid, forgteamid, fcreatorid, fcreatetime)"
                + " values (501, 'E1', 'C', '1', 100000, 0, 7, '2020-01-01 08:00:00'), (502, 'E2', 'C', '1', 2001, 0, 7, '2020-02-01 08:00:00')", null);
        // The placeholder binds the caller's entry type for entry 52, and entry 59 belongs to head
        // 999, which does not exist.
        DB.execute(HBSS, "insert into t_hbss_empstrentry (fentryid, fid, fseq, fbussinessfieldid, fadminorgid, forgteamid, fstrategyentrytype)"
                + " values (51, 501, 1, 1010, 100000, 0, '0'), (52, 502, 1, 1010, 2001, 0, ?), (59, 999, 1, 1010, 2003, 0, '0')", new Object[]{entryType});
    }

    static String rows(String sql) {
        return DB.query(HBSS, sql, DB::rows).toString();
    }

    static UpgradeResult upgrade() {
        return new OrgManageStrategyHisUpgradeService().afterExecuteSqlWithResult("1.0", "1", "hbss", "hbss_upgrade.sql");
    }

    @Test
    void strategiesGetEventsVersionsAndEntryHistoryOnceAndOrgteamFromTheLegacyOrg() {
        strategies("0");
        UpgradeResult result = upgrade();
        assertTrue(result.getLog().endsWith("setEmpStrEntryHis: end行政组织管理关系策略历史升级执行完毕"), result.getLog());

        // Head 601's team is filled from its admin org 2001, and 602 keeps 2002.
        assertEquals("[{fid=601, forgteamid=2001}, {fid=602, forgteamid=2002}]", rows("select fid, forgteamid from t_hbss_orgstrategy order by fid"));
        assertEquals("[{forgteamid=2001}]", rows("select distinct forgteamid from t_hbss_orgstrentry where fid = 601"));
        // one migration event a strategy, at its modify time, else its create time
        assertEquals("[{fsourceboid=601, fsourceentity=hbss_orgstrategy, foperatetype=2, d=2021-05-06 13:45:00},"
                + " {fsourceboid=602, fsourceentity=hbss_orgstrategy, foperatetype=2, d=2022-01-02 10:00:00}]",
                rows("select fsourceboid, fsourceentity, foperatetype, cast(foperatedate as varchar) d from t_hbss_orgstrategyevent order by 1"));
        // a version a strategy, open to 2199-12-31, starting the day it was made; its _h row names the event
        assertEquals("[{fid=601, forgteamid=2001, bsled=2199-12-31 00:00:00, fdatastatus=1, ok=true},"
                + " {fid=602, forgteamid=2002, bsled=2199-12-31 00:00:00, fdatastatus=1, ok=true}]",
                rows("select h.fid, h.forgteamid, cast(h.fbsled as varchar) bsled, h.fdatastatus, x.fceid = e.fid and x.flmeid = e.fid ok"
                        + " from t_hbss_orgstrategyhis h join t_hbss_orgstrategyhis_h x on x.fvid = h.fvid join t_hbss_orgstrategyevent e on e.fsourceboid = h.fid order by 1"));
        // 601's version starts on the day of its create time; 602 has no create time, so its
        // version starts today.
        assertEquals("[{d=2021-05-06 00:00:00}, {d=" + LocalDate.now() + " 00:00:00}]", rows("select cast(fbsed as varchar) d from t_hbss_orgstrategyhis order by fid"));
        // entries under their strategy's version; the entry of no strategy is left out
        assertEquals(2, new HRBaseServiceHelper("hbss_orgstrategyhis").queryOne("id", new QFilter[]{new QFilter("strategy", "=", 601L)})
                .getDynamicObjectCollection("entryentity").size());
        // Heads 501 and 502 each get one entry row in history, and entry 59 has no head, so it is
        // dropped.
        assertEquals("[{fid=501, c=1}, {fid=502, c=1}]", rows("select h.fid, count(*) c from t_hbss_empstrentryhis e join t_hbss_empstrategyhis h on h.fvid = e.fvid group by h.fid order by 1"));
        // Each of the two employee history rows names an existing event.
        assertEquals("[{c=2}]", rows("select count(*) c from t_hbss_empstrategyhis_h x join t_hbss_empstrategyevent e on e.fid = x.fceid"));

        UpgradeResult again = upgrade();
        assertTrue(again.getLog().endsWith("isUpgraded: end行政组织管理关系策略历史升级执行完毕"), again.getLog());
        // The rerun stops at isUpgraded, so there are still two versions and three entry history
        // rows (61, 62 and 63).
        assertEquals("[{c=2}]", rows("select count(*) c from t_hbss_orgstrategyhis"));
        assertEquals("[{c=3}]", rows("select count(*) c from t_hbss_orgstrentryhis"));
    }

    @Test
    void aRowThatCannotBeReadKeepsItsVersionSlotSoLaterRowsPairWithTheirOwnEvents() {
        // An in-memory database of its own keeps the altered column away from the other tests.
        System.setProperty("db.route.hbss", "jdbc:h2:mem:hisrow;DB_CLOSE_DELAY=-1");
        try {
            strategies("0");
            // a legacy index that is no number: strategy 501 gets no version
            DB.execute(HBSS, "alter table t_hbss_empstrategy alter column findex varchar(10)", null);
            DB.execute(HBSS, "update t_hbss_empstrategy set findex = 'x' where fid = 501", null);
            // Only head 502 gets a version, and it pairs with its own event rather than the one
            // made for 501.
            upgrade();
            assertEquals("[{fid=502, ok=true}]", rows("select h.fid, x.fceid = e.fid ok from t_hbss_empstrategyhis h"
                    + " join t_hbss_empstrategyhis_h x on x.fvid = h.fvid join t_hbss_empstrategyevent e on e.fsourceboid = h.fid"));
        } finally {
            System.clearProperty("db.route.hbss");
        }
    }

    @Test
    void aFailingRowRollsEveryStepBack() {
        System.setProperty("db.route.hbss", "jdbc:h2:mem:hisfails;DB_CLOSE_DELAY=-1");
        try {
            // Entry type "x" makes entry 52 fail during the run.
            strategies("x");
            UpgradeResult result = upgrade();
            assertTrue(result.getLog().startsWith("开始执行行政组织管理关系策略历史升级isUpgraded: begin") && result.getLog().contains("Exception"), result.getLog());
            assertFalse(result.isSuccess());
            // Head 601's team is back to 0, and no history rows or events remain.
            assertEquals("[{fid=601, forgteamid=0}, {fid=602, forgteamid=2002}]", rows("select fid, forgteamid from t_hbss_orgstrategy order by fid"));
            assertEquals("[{c=0}]", rows("select count(*) c from t_hbss_orgstrategyhis"));
            assertEquals("[{c=0}]", rows("select count(*) c from t_hbss_orgstrentryhis"));
            assertEquals("[{c=0}]", rows("select count(*) c from t_hbss_empstrategyevent"));
        } finally {
            System.clearProperty("db.route.hbss");
        }
    }
}

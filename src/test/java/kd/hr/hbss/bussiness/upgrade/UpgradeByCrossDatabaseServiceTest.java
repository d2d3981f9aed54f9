/*
 * Tests the cross-database copy of UpgradeByCrossDatabaseService through Copy, a subclass that
 * fills in the table, the source and target routes and the column list as a caller would. Each
 * test inserts rows with SQL, runs a full or diff copy and reads the target table back, comparing
 * the printed rows as text. The databases last for the whole run, so each test uses tables no
 * other test touches.
 */
package kd.hr.hbss.bussiness.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class UpgradeByCrossDatabaseServiceTest {

    /** A caller's copy job, as an app's upgrade service would write it. */
    static class Copy extends UpgradeByCrossDatabaseService {
        /**
         * True runs moveDiffTableData, false runs moveAllTableData.
         */
        final boolean diff;

        Copy(String table, String src, String tar, String columns, boolean diff) {
            tableStr = table;
            srcDBRoutKey = src;
            tarDBRoutKey = tar;
            colunmFileds = columns;
            this.diff = diff;
        }

        @Override
        public void excute() {
            try {
                if (diff) {
                    moveDiffTableData();
                } else {
                    moveAllTableData();
                }
            } catch (Exception e) {
                // Any exception is rethrown unchecked with its cause, since this override declares
                // no throws clause, and a failed copy still fails the test.
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeAll
    static void twoDatabases() {
        // DB_CLOSE_DELAY=-1 keeps each in-memory H2 database and its rows alive after its last
        // connection closes, so data outlives each call.
        System.setProperty("db.route.upsrc", "jdbc:h2:mem:upsrc;DB_CLOSE_DELAY=-1");
        System.setProperty("db.route.uptar", "jdbc:h2:mem:uptar;DB_CLOSE_DELAY=-1");
    }

    static void sql(String route, String sql) {
        DB.execute(DBRoute.of(route), sql, null);
    }

    static String rows(String route, String sql) {
        return DB.query(DBRoute.of(route), sql, DB::rows).toString();
    }

    @Test
    void allRowsGoIntoAnEmptyTargetTableOnly() {
        sql("upsrc", "insert into t_hbss_strategy (fid, fnumber, fstrategytype) values (1, 'S1', '3'), (2, 'S2', '0')");
        new Copy("t_hbss_strategy", "upsrc", "uptar", "FID,FNUMBER,FSTRATEGYTYPE", false).excute();
        assertEquals("[{fid=1, fnumber=S1, fstrategytype=3}, {fid=2, fnumber=S2, fstrategytype=0}]",
                rows("uptar", "select fid, fnumber, fstrategytype from t_hbss_strategy order by fid"));

        // The target now holds two rows, so this second full copy is expected to add nothing, not
        // even the new row 3.
        sql("upsrc", "insert into t_hbss_strategy (fid, fnumber) values (3, 'S3')");
        new Copy("t_hbss_strategy", "upsrc", "uptar", "FID,FNUMBER,FSTRATEGYTYPE", false).excute();
        assertEquals("[{c=2}]", rows("uptar", "select count(*) c from t_hbss_strategy"));
    }

    @Test
    void diffCopiesTheRowsWhoseFidOrFpkidTheTargetLacks() {
        sql("upsrc", "insert into t_hbss_orgstrategy (fid, fnumber) values (11, 'new'), (12, 'new')");
        // Row 11 differs on the two sides; the target's 'old' row must stay untouched and only row
        // 12 be added.
        sql("uptar", "insert into t_hbss_orgstrategy (fid, fnumber) values (11, 'old')");
        int open = DataSet.OPEN.get();
        new Copy("t_hbss_orgstrategy", "upsrc", "uptar", "FID,FNUMBER", true).excute();
        assertEquals("[{fid=11, fnumber=old}, {fid=12, fnumber=new}]", rows("uptar", "select fid, fnumber from t_hbss_orgstrategy order by fid"));
        assertEquals(open, DataSet.OPEN.get()); // each row's lookup on the target is closed

        for (String route : new String[]{"upsrc", "uptar"}) {
            sql(route, "create table t_up_multi (fpkid bigint, fid bigint, fname varchar)");
        }
        // Both source rows share FID 1, which the target already holds, so row 22 can arrive only
        // if FPKID, listed among the columns, is the key compared.
        sql("upsrc", "insert into t_up_multi values (21, 1, 'a'), (22, 1, 'b')");
        sql("uptar", "insert into t_up_multi values (21, 1, 'a')");
        new Copy("t_up_multi", "upsrc", "uptar", "FPKID,FID,FNAME", true).excute();
        assertEquals("[{fpkid=21, fname=a}, {fpkid=22, fname=b}]", rows("uptar", "select fpkid, fname from t_up_multi order by fpkid"));
    }

    @Test
    void nothingIsDoneWhenBothRoutesShareADatabaseOrAParameterIsEmpty() {
        sql("hbss", "insert into t_hbss_empstrategy (fid, fnumber) values (31, 'E')");
        // "hbss" and "haos" name one database; a copy would fail, as the key FID is not among the columns
        new Copy("t_hbss_empstrategy", "hbss", "haos", "FNUMBER", true).excute();
        // An empty column list, and below a null target route, must also end the copy before
        // anything is written.
        new Copy("t_hbss_empstrategy", "hbss", "uptar", "", false).excute();
        new Copy("t_hbss_empstrategy", "hbss", null, "FID,FNUMBER", false).excute();
        assertEquals("[{c=1}]", rows("hbss", "select count(*) c from t_hbss_empstrategy"));
        assertEquals("[{c=0}]", rows("uptar", "select count(*) c from t_hbss_empstrategy"));
    }
}

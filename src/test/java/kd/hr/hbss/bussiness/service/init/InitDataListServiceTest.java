/*
 * Tests InitDataListService and InitStdServiceHelper against init items that call back into a
 * business app's init service. data() registers AppInitService for app hrcs under IInitService.
 * Item 101 points at app a1 with main entity hbss_initsample, so completing or deleting batch
 * 401's rows of that item runs AppInitService on table t_hbss_initsample. Task item 401 starts
 * with a finish count of 5, which the completion test follows as successful ids are added.
 */
package kd.hr.hbss.bussiness.service.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.InitApiResult;
import kd.hr.hbp.common.model.InitApiResult.InitResult;
import kd.hr.hbss.bussiness.servicehelper.init.InitStdServiceHelper;

class InitDataListServiceTest {

    private static final DBRoute HBSS = new DBRoute("hbss");

    /** The business app's init service: completes or deletes the batch's rows, one result an id. */
    public static class AppInitService {
        public InitApiResult doInitDataComplete(String entity, String batchId, List<String> ids) {
            // The table is t_ plus the entity, e.g. t_hbss_initsample. The fisinited = '0'
            // condition makes an already-completed row update nothing, which apply reports as a
            // failure.
            return apply("update t_" + entity + " set fisinited = '1' where fid = ? and fbatchid = ? and fisinited = '0'", batchId, ids);
        }

        /**
         * Like completion, delete matches both id and batch, so an id from another batch reports
         * failure.
         */
        public InitApiResult doInitDelete(String entity, String batchId, List<String> ids) {
            return apply("delete from t_" + entity + " where fid = ? and fbatchid = ?", batchId, ids);
        }

        /**
         * Returns one result per id, in input order, and succeeds overall only when every id
         * changed exactly one row. Each id and the batch id must parse as longs.
         */
        private static InitApiResult apply(String sql, String batchId, List<String> ids) {
            Map<String, InitResult> data = new LinkedHashMap<>();
            for (String id : ids) {
                // For example, completing id 2 of batch 401 changes nothing because row 2 is
                // already inited, so that id fails.
                boolean done = DB.update(HBSS, sql, new Object[]{Long.valueOf(id), Long.valueOf(batchId)}) == 1;
                data.put(id, new InitResult(done, done ? null : "no pending row"));
            }
            return new InitApiResult(data.values().stream().allMatch(InitResult::isSuccess), data);
        }
    }

    @BeforeAll
    static void data() {
        DB.execute(HBSS, "insert into t_bos_devportal_bizcloud (fid, fnumber) values ('c1', 'HR')", null);
        DB.execute(HBSS, "insert into t_bos_devportal_bizapp (fid, fnumber, fbizcloudid) values ('a1', 'HRCS', 'c1')", null);
        // Item 103's main entity hbss_empgroup is what the last test uses to raise an error.
        DB.execute(HBSS, "insert into t_hbss_inititem (fid, fbizappid, fserviceid, fmainentityid) values "
                + "(101, 'a1', 'IInitService', 'hbss_initsample'), (103, 'a1', 'IInitService', 'hbss_empgroup')", null);
        DB.execute(HBSS, "insert into t_hbss_inittaskitem (fid, fitemid, ffinishnum) values (401, 101, 5)", null);
        // Among the ids the last test asks about, 11 and 16 are the only rows pending in batch 401
        // with source I. 12 is inited, 14 is in batch 999 and 15 has source M.
        DB.execute(HBSS, "insert into t_hbss_initsample (fid, fbatchid, finitsource, fisinited) values (1, 401, 'I', '0'), "
                + "(2, 401, 'I', '1'), (3, 401, 'I', '0'), (6, 401, 'I', '0'), (7, 401, 'I', '0'), "
                + "(11, 401, 'I', '0'), (12, 401, 'I', '1'), (14, 999, 'I', '0'), (15, 401, 'M', '0'), (16, 401, 'I', '0')", null);
        // Registered under hrcs in lower case, while the app row's number is HRCS.
        HRMServiceHelper.registerService("hrcs", "IInitService", new AppInitService());
    }

    private static int finishNum() {
        // Returns -1 when no task row matches.
        return DB.query(HBSS, "select ffinishnum from t_hbss_inittaskitem where fid = 401 and fitemid = 101", null,
                rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void completeAddsAllIdsOnSuccessAndOnlyTheSuccessfulOnesOtherwise() {
        // Id 1 completes and id 2 is already inited, so the call fails overall, but the count
        // still goes from 5 to 6 by the one success.
        InitApiResult partial = InitDataListService.syncCompleteInit(401L, 101L, List.of("1", "2"));
        assertFalse(partial.isSuccess());
        assertEquals("no pending row", partial.getData().get("2").getMsg());
        assertEquals(6, finishNum());
        // Ids 3 and 7 are both pending, so the whole call succeeds and both are added: 6 plus 2 is
        // 8.
        assertTrue(InitDataListService.syncCompleteInit(401L, 101L, List.of("3", "7")).isSuccess());
        assertEquals(8, finishNum());
    }

    @Test
    void deleteGoesToTheItemsAppServiceAndCountsNothing() {
        InitApiResult result = InitDataListService.syncDelete(401L, 101L, List.of("6"));
        assertTrue(result.isSuccess());
        assertEquals(0, (int) DB.query(HBSS, "select count(*) from t_hbss_initsample where fid = 6", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }

    @Test
    void summaryCountsErrorsAndSuccessesAndTellsTheFailedRows() {
        Map<String, InitResult> data = new LinkedHashMap<>();
        data.put("a", new InitResult(false, "bad"));
        data.put("b", new InitResult(true, null));
        data.put("c", new InitResult(false, "worse"));
        InitApiResult result = new InitApiResult(false, data);
        // Two failures and one success. The tip looks each failed id up in the given map, so a
        // becomes 3, and c, absent from the map, becomes null.
        assertEquals(2, InitDataListService.getApiRstErrorNum(result));
        assertEquals(1, InitDataListService.getApiRstSuccessNum(result));
        assertEquals("3:bad;null:worse;", InitDataListService.getApiRstErrorTip(Map.of("a", 3), result));
        // A result with no data counts zero successes.
        assertEquals(0, InitDataListService.getApiRstSuccessNum(new InitApiResult(true, null)));
    }

    @Test
    void uninitialisedIdsOfTheBatchAndTheEntityErrors() {
        // Result order isn't asserted, hence the comparison as a set.
        assertEquals(Set.of("11", "16"), new HashSet<>(InitStdServiceHelper.queryUnInitDataId(401L, 101L, List.of("11", "12", "14", "15", "16"))));
        KDBizException noFields = assertThrows(KDBizException.class, () -> InitStdServiceHelper.queryUnInitDataId(401L, 103L, List.of("1")));
        KDBizException unknown = assertThrows(KDBizException.class, () -> InitDataListService.validateStdInitEntity("hbss_nosuch"));
        assertTrue(noFields.getMessage().contains("[hbss_empgroup]"));
        assertTrue(unknown.getMessage().contains("[hbss_nosuch]"));
        // Replacing each entity name with x still leaves the messages different, so the two cases
        // raise different messages, not one text with another name.
        assertNotEquals(noFields.getMessage().replace("hbss_empgroup", "x"), unknown.getMessage().replace("hbss_nosuch", "x"));
    }
}

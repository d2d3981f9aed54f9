/*
 * Checks HBSSInitServiceHelper.recordNotifyData: per batch and item it stores only ids not yet
 * recorded, removes the already recorded ones from the caller's list, and returns how many it
 * stored.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class HBSSInitServiceHelperTest {

    @Test
    void recordsOnlyTheIdsNotYetRecordedForTheBatchAndItem() {
        List<String> ids = new ArrayList<>(List.of("1", "2"));
        assertEquals(2, HBSSInitServiceHelper.recordNotifyData("hbss_initsample", "401", 101L, ids));
        ids = new ArrayList<>(List.of("1", "2", "3"));
        // Ids 1 and 2 are already stored for batch 401 and item 101, so only 3 is stored and the
        // list is reduced to [3].
        assertEquals(1, HBSSInitServiceHelper.recordNotifyData("hbss_initsample", "401", 101L, ids));
        assertEquals(List.of("3"), ids);
        // The same id under item 102 counts as new.
        assertEquals(1, HBSSInitServiceHelper.recordNotifyData("hbss_initsample", "401", 102L, new ArrayList<>(List.of("1"))));
        // 2 + 1 + 1 = 4 rows for batch 401, each with a creation time.
        assertEquals(4, (int) DB.query(new DBRoute("hbss"), "select count(*) from t_hbss_initnotifydata where fbatchid = '401' and fcreatetime is not null",
                null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}

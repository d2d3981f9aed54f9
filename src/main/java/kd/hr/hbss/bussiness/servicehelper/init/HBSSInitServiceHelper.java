/*
 * Records which data IDs of an entity have already been announced for a batch and an init item,
 * storing one row per ID in the init notify entity. recordNotifyData first queries the rows that
 * already exist for the batch, item, entity and ID list. It then removes from the caller's list
 * both the repeats and the IDs already stored, and saves a new row for each ID left.
 * initNotifyDataEquals does the per-row comparison, and genInitNotifyDataId supplies each new
 * primary key from the ORM ID generator.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HBSSInitServiceHelper {

    private HBSSInitServiceHelper() {}

    /**
     * 记录初始化通知数据, 已记录的数据ID会从idList中移除, 不重复插入
     *
     * @return 新插入的记录条数
     */
    public static int recordNotifyData(String entityName, String batchId, long itemId, List<String> idList) {

        // An empty list returns before any query, so the IN filter is never built from an empty
        // list.
        if (idList.isEmpty()) {
            return 0;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_initnotifydata");

        QFilter[] filter = new QFilter[]{
                new QFilter("batchid", QCP.equals, batchId),
                new QFilter("itemid", QCP.equals, itemId),
                new QFilter("entitynumber", QCP.equals, entityName),
                new QFilter("dataid", QCP.in, idList)
        };
        // Only the key fields are read, because they are all that initNotifyDataEquals compares.
        DynamicObject[] dbRecordArr = serviceHelper.query("id, batchid, itemid, entitynumber, dataid", filter);

        // 已插入的初始化通知数据不重复插入
        Iterator<String> idListItr = idList.iterator();
        // seenIds drops repeats within the input itself. For ["a","b","a"] with nothing stored
        // yet, the second "a" is removed and two rows are inserted.
        Set<String> seenIds = new HashSet<>(idList.size());
        // Mutates the caller's list: afterwards idList holds only the IDs that were newly
        // inserted, each once, so the caller must pass a modifiable list.
        while (idListItr.hasNext()) {
            String dataId = idListItr.next();
            if (!seenIds.add(dataId)) {
                idListItr.remove();
                continue;
            }
            // Each remaining ID is compared against every fetched row, so the work grows with the
            // number of IDs times the number of stored rows.
            for (DynamicObject dynamicObject : dbRecordArr) {
                if (initNotifyDataEquals(entityName, batchId, itemId, dataId, dynamicObject)) {
                    idListItr.remove();
                    break;
                }
            }
        }
        // Every ID was either a repeat or already recorded, so nothing is saved and the count is
        // 0.
        if (idList.isEmpty()) {
            return 0;
        }

        // 插入初始化通知实体数据
        List<DynamicObject> recordList = Lists.newArrayListWithCapacity(idList.size());
        // The empty object only supplies the entity type; each record is built as its own new
        // DynamicObject.
        DynamicObject emptyDyo = serviceHelper.generateEmptyDynamicObject();
        for (String dataId : idList) {
            DynamicObject record = new DynamicObject(emptyDyo.getDynamicObjectType());
            // Each row gets its own key, generated one call at a time for the notify entity.
            record.set("id", genInitNotifyDataId());
            record.set("createtime", new Date());
            record.set("entitynumber", entityName);
            record.set("batchid", batchId);
            record.set("itemid", itemId);
            record.set("dataid", dataId);
            recordList.add(record);
        }
        // The count returned is the length of the array that save returns.
        return serviceHelper.save(recordList.stream().toArray(DynamicObject[]::new)).length;
    }

    /**
     * A fetched row matches only when all four keys are equal: itemid is compared as a long, and
     * the string keys through HRStringUtils.equals.
     */
    private static boolean initNotifyDataEquals(String entityName, String batchId, long itemId, String dataId, DynamicObject dynamicObject) {
        if (HRStringUtils.equals(dynamicObject.getString("batchid"), batchId)
                && dynamicObject.getLong("itemid") == itemId
                && HRStringUtils.equals(dynamicObject.getString("dataid"), dataId)
                && HRStringUtils.equals(dynamicObject.getString("entitynumber"), entityName)) {
            return true;
        }
        return false;
    }

    private static Long genInitNotifyDataId() {
        return ORM.create().genLongId("hbss_initnotifydata");
    }
}

/*
 * Query and update helpers for the initialization data: items and their dependencies, plan
 * templates, import template metadata, task-item progress, and task and plan status. Entity data
 * goes through HRBaseServiceHelper by entity name. Table data goes through HRDBUtil with
 * parameterised SQL, on the hbss route or, for import templates, the "sys" route. Task-item rows
 * in t_hbss_inittaskitem are keyed by task ID (fid) and item ID (fitemid); setting ffinishstatus
 * to 'C' also stamps frealfinishdate. The status helpers only write when the stored status equals
 * the expected old status.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.common.constants.InitConstants;

import org.apache.commons.lang.StringUtils;

public class InitDataListServiceHelper {
    /**
     * 未完成
     */
    private static final String ISINITED_UNFINISHED = "0";

    private InitDataListServiceHelper() {
    }

    /**
     * 查找项目
     */
    public static DynamicObject queryInitItem(Long itemId) {
        // Loaded by primary key; mainentityid is the entity name that InitStdServiceHelper later
        // queries.
        return new HRBaseServiceHelper("hbss_inititem").queryOriginalOne(
                "id,name,bizappid,serviceid,mainentityid", itemId);
    }

    /**
     * 获取多个项目对象
     */
    public static Map<Long, DynamicObject> batchQueryInitItem(Set<Long> itemIdSet) {
        // One IN query serves all IDs; an ID with no row is simply absent from the returned map.
        DynamicObject[] dynamicObjectArr = new HRBaseServiceHelper("hbss_inititem")
                .queryOriginalArray("id,name,bizappid,serviceid,mainentityid",
                        new QFilter[]{new QFilter("id", QCP.in, itemIdSet)});
        Map<Long, DynamicObject> dynamicObjectMap =
                Maps.newHashMapWithExpectedSize(dynamicObjectArr.length);
        for (DynamicObject dynamicObject : dynamicObjectArr) {
            dynamicObjectMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return dynamicObjectMap;
    }

    /**
     * 根据初始化方案ID 和 项目ID 查找模板ID
     */
    public static Long queryPlanTemplateId(Long planId, Long itemId) {
        // Here fid is the plan ID, so the result is the template set for one item within one plan.
        String queryPlanTemplateSql = "select ftemplateid from t_hbss_initplanitem where fid = ? and fitemid = ?";
        return HRDBUtil.query(InitConstants.DB_ROUTE_HBSS,
                queryPlanTemplateSql, new Object[]{planId, itemId}, rs -> {
                    Long templateId = null;
                    // Only the first row is read and no row gives null; a NULL ftemplateid reads
                    // as 0 through JDBC getLong.
                    if (rs.next()) {
                        templateId = rs.getLong("ftemplateid");
                    }
                    return templateId;
                });
    }

    /**
     * 查询导入模板对象
     */
    public static String queryImptTemplateBizobject(Long templateid) {
        // Only enabled templates of type 'IMPT' match; anything else yields null.
        String queryImptTemplateSql =
                "select fbizobject from t_bas_importtemplate where fid = ? and ftemplatetype = 'IMPT' and fenable = '1'";
        return HRDBUtil.query(new DBRoute("sys"), queryImptTemplateSql,
                new Object[]{templateid}, rs -> {
                    String bizobject = null;
                    if (rs.next()) {
                        bizobject = rs.getString("fbizobject");
                    }
                    return bizobject;
                });
    }

    /**
     * 查询应用信息
     */
    public static DynamicObject queryBosBizapp(String bizappid) {
        HRBaseServiceHelper bizappServiceHelper =
                new HRBaseServiceHelper("bos_devportal_bizapp");
        QFilter bizappQFilter = new QFilter("id", QCP.equals, bizappid);
        String selectFields = "id, number, bizcloud";
        return bizappServiceHelper.queryOne(selectFields, bizappQFilter);
    }


    /**
     * 在原初始化完成条数基础上, 增加完成条数.
     */
    public static void addInitTaskFinishNum(Long taskId, Long itemId, int addNum) {
        // The addition is made in the one update, so concurrent callers each add their own amount;
        // a missing task item matches no row.
        String updateSql = "update t_hbss_inittaskitem set ffinishnum = coalesce(ffinishnum, 0) + ? where fid = ? and fitemid = ? ";
        HRDBUtil.execute(InitConstants.DB_ROUTE_HBSS, updateSql,
                new Object[]{addNum, taskId, itemId});
    }

    /**
     * 查询导入模板字段列表
     */
    public static List<String> queryImptTemplateEntryList(Long templateid) {
        // The isinited column is excluded from the field keys, and order by fseq keeps the
        // template's column order.
        String queryImptTemplateEntrySql =
                "select ffieldkey from t_bas_importtemplateentry "
                        + " where fid = ? and fisimport = '1' and fisfield = '1' and ffieldkey <> 'isinited' order by fseq";
        return HRDBUtil
                .query(new DBRoute("sys"), queryImptTemplateEntrySql, new Object[]{templateid},
                        new ResultSetHandler<List<String>>() {
                            public List<String> handle(ResultSet rs) throws Exception {
                                // A template with no matching entries gives an empty list, not
                                // null.
                                List<String> resultList = Lists.newArrayListWithExpectedSize(1);
                                while (rs.next()) {
                                    resultList.add(rs.getString("ffieldkey"));
                                }
                                return resultList;
                            }
                        });
    }


    /**
     * 查询所有依赖项
     */
    public static Map<Long, DynamicObject> queryAllDependItem(Long itemId) {
        HRBaseServiceHelper serviceHelper =
                new HRBaseServiceHelper("hbss_inititem");
        QFilter[] filter = new QFilter[]{new QFilter("id", QCP.equals,
                itemId)};
        String selectProperties = "id, dependentry.dependitemid, dependentry.dependtype";
        DynamicObject initItemDyo = serviceHelper.queryOne(selectProperties, filter);

        // Each dependency entry points to the item it depends on through dependitemid.
        DynamicObjectCollection dependentry = initItemDyo.getDynamicObjectCollection("dependentry");
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(dependentry.size());
        // The map key is the depended-on item's ID, and the value is the whole entry row, so
        // dependtype is read from the value. Two entries for the same item keep the last one.
        for (DynamicObject dynamicObject : dependentry) {
            DynamicObject dependitem = dynamicObject.getDynamicObject("dependitemid");
            result.put(dependitem.getLong("id"), dynamicObject);
        }
        return result;
    }

    /**
     * 查询多个项目的依赖项
     */
    public static Map<Long, Map<Long, DynamicObject>> batchQueryAllDependItem(Set<Long> itemIdSet) {
        // The outer map is keyed by the queried item ID, and each inner map is built the same way
        // as in queryAllDependItem.
        Map<Long, Map<Long, DynamicObject>> itemAndDependItemMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper =
                new HRBaseServiceHelper("hbss_inititem");
        QFilter[] filter = new QFilter[]{new QFilter("id", QCP.in,
                itemIdSet)};
        String selectProperties = "id, dependentry.dependitemid, dependentry.dependtype";
        DynamicObject[] initItemDyoArr = serviceHelper.query(selectProperties, filter);
        for (DynamicObject initItemDyo : initItemDyoArr) {
            Long itemId = initItemDyo.getLong("id");
            DynamicObjectCollection dependEntry = initItemDyo.getDynamicObjectCollection("dependentry");
            Map<Long, DynamicObject> dependEntryMap =
                    Maps.newHashMapWithExpectedSize(dependEntry.size());
            for (DynamicObject dependItemDyo : dependEntry) {
                DynamicObject dependItem = dependItemDyo.getDynamicObject("dependitemid");
                dependEntryMap.put(dependItem.getLong("id"), dependItemDyo);
            }
            // An item without dependencies still gets an empty inner map; a requested ID with no
            // item row gets no key at all.
            itemAndDependItemMap.put(itemId, dependEntryMap);
        }
        return itemAndDependItemMap;
    }

    /**
     * 批量查询依赖项状态
     */
    public static Map<Long, String> queryDependItemStatus(Long taskId, Set<Long> itemIds) {
        // A null task or an empty set returns an empty map without touching the database, which
        // also avoids building "in ()".
        if (taskId == null || CollectionUtils.isEmpty(itemIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // There is one placeholder per ID: for three IDs the clause reads "fitemid in (?,?,?)".
        // The parameters are taskId followed by the IDs in the set's iteration order, matching the
        // placeholders one to one.
        String dependSql = "select fid,fitemid,ffinishstatus from t_hbss_inittaskitem where fid = ? and fitemid in ("
                + StringUtils.join(Collections.nCopies(itemIds.size(), "?"), ",") + ")";
        Object[] params = Stream.concat(Stream.of(taskId), itemIds.stream()).toArray(Object[]::new);
        return HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, dependSql, params, rs -> {
            Map<Long, String> result = Maps.newHashMapWithExpectedSize(16);
            while (rs.next()) {
                // Keyed by item ID; an item with no task-item row is absent, not mapped to null.
                result.put(rs.getLong("fitemid"), rs.getString("ffinishstatus"));
            }
            return result;
        });
    }

    /**
     * 统计未完成的数据条数。
     */
    public static int countUnFinishDataNum(Long taskId, String bizObject) {
        // bizObject is used as the entity name; the count covers rows of this batch that came from
        // import source 'I' and are not yet initialized.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(bizObject);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("batchid", QCP.equals, taskId),
                new QFilter("initsource", QCP.equals, "I"),
                new QFilter("isinited", QCP.equals, ISINITED_UNFINISHED),
        };
        // The count is the length of the array of loaded ids, so every matching row is fetched.
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id", qFilters);
        return dynamicObjects.length;
    }

    /**
     * 查询项目完成数.
     */
    public static int queryInitItemFinishedCount(Long taskId) {
        int resultCount = 0;
        String sql = "select fid from t_hbss_inittaskitem where fid=? and ffinishstatus='C'";
        Long[] params = new Long[]{taskId};
        // Every row shares fid = taskId, so counting fid gives the number of task items in status
        // 'C'.
        DataSet dataSet = HRDBUtil.queryDataSet("InitDataListServiceHelper.queryInitItemFinishedCount",
                InitConstants.DB_ROUTE_HBSS, sql, params);
        resultCount = dataSet.count("fid", false);
        // The data set is closed once the count has been read.
        dataSet.close();
        return resultCount;
    }

    /**
     * 查询项目总数量
     */
    public static int queryInitItemCount(Long taskId) {
        int resultCount = 0;
        // This is the same count without the status filter; together with
        // queryInitItemFinishedCount it gives progress such as 3 of 5.
        String sql = "select fid from t_hbss_inittaskitem where fid=?";
        Long[] params = new Long[]{taskId};
        DataSet dataSet = HRDBUtil.queryDataSet("InitDataListServiceHelper.queryInitItemCount",
                InitConstants.DB_ROUTE_HBSS, sql, params);
        resultCount = dataSet.count("fid", false);
        dataSet.close();
        return resultCount;
    }

    /**
     * 将任务项批量更新为已完成
     */
    public static void setInitItemFinish(Long taskId, Set<Long> itemIdSet) {
        if (CollectionUtils.isEmpty(itemIdSet)) {
            return;
        }
        // The placeholder list is built as in queryDependItemStatus, one per item ID.
        String sql =
                "update t_hbss_inittaskitem set ffinishstatus = ? ,frealfinishdate = ? where fid = ? and fitemid in ("
                        + StringUtils.join(Collections.nCopies(itemIdSet.size(), "?"), ",") + ")";

        // The fixed values come first in SQL order (status 'C', finish date, task ID), followed by
        // one value per item ID.
        Object[] paramPre = new Object[]{"C", new Date(), taskId};
        Object[] params = Stream.concat(Stream.of(paramPre), itemIdSet.stream()).toArray(Object[]::new);
        HRDBUtil.execute(InitConstants.DB_ROUTE_HBSS, sql, params);
    }


    /**
     * 查询初始化子项的状态
     */
    public static String queryInitTaskItemStatus(Long taskId, Long itemId) {
        String queryStatusSql = "select ffinishstatus from t_hbss_inittaskitem where fid = ? and fitemid = ?";

        return HRDBUtil.query(InitConstants.DB_ROUTE_HBSS, queryStatusSql,
                new Object[]{taskId, itemId}, rs -> {
                    // A missing task-item row yields an empty string rather than null.
                    String staus = "";
                    if (rs.next()) {
                        staus = rs.getString("ffinishstatus");
                    }
                    return staus;
                });
    }

    /**
     * CAS形式更新任务项状态
     */
    public static void casInitTaskItemStatus(Long taskId, Long itemId, String oldStatus, String status) {
        // The update itself checks the old status again, so of two concurrent changes from the
        // same old status only the first takes effect.
        String finishStatus = queryInitTaskItemStatus(taskId, itemId);
        // When the stored status already differs from oldStatus, no update is issued.
        if (HRStringUtils.equals(finishStatus, oldStatus)) {
            // Only a move to 'C' also stamps frealfinishdate; any other target status leaves the
            // date unchanged.
            if (HRStringUtils.equals("C", status)) {
                String updateSql = "update t_hbss_inittaskitem set ffinishstatus = ?, frealfinishdate = ? where fid = ? and fitemid = ? and ffinishstatus = ? ";
                HRDBUtil.execute(InitConstants.DB_ROUTE_HBSS, updateSql,
                        new Object[]{status, new Date(), taskId, itemId, oldStatus});
            } else {
                String updateSql = "update t_hbss_inittaskitem set ffinishstatus = ? where fid = ? and fitemid = ? and ffinishstatus = ? ";
                HRDBUtil.execute(InitConstants.DB_ROUTE_HBSS, updateSql,
                        new Object[]{status, taskId, itemId, oldStatus});
            }
        }
    }

    /**
     * CAS形式更新任务状态
     */
    public static void casInitTaskStatus(Long taskId, String oldStatus, String status) {
        casInitStatus("hbss_inittask", taskId, oldStatus, status);
    }

    /**
     * CAS形式更新方案状态
     */
    public static void casInitPlanStatus(Long planId, String oldStatus, String status) {
        casInitStatus("hbss_initplan", planId, oldStatus, status);
    }

    /**
     * 根据初始化任务更新方案状态
     */
    public static void casInitPlanStatusByTask(Long taskId, String oldStatus, String status) {
        HRBaseServiceHelper initTaskServiceHelper = new HRBaseServiceHelper("hbss_inittask");
        // Only planid is loaded for the task, and the plan status is then changed through
        // casInitStatus.
        DynamicObject dynamicObject = initTaskServiceHelper.queryOne("planid", taskId);
        casInitPlanStatus(dynamicObject.getLong("planid"), oldStatus, status);
    }

    /**
     * The status comparison is made in memory on the loaded row, and saveOne then writes the whole
     * row back. realfinishdate is set only when the new status is 'C'.
     */
    private static void casInitStatus(String entityName, Long pkId, String oldStatus, String status) {
        String fieldInitStatus = "initstatus";
        String fieldRealfinishdate = "realfinishdate";


        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

        // realfinishdate is loaded with the status so that the row saved back carries its current
        // value.
        DynamicObject initDyo = serviceHelper.queryOne("id, initstatus, realfinishdate", new QFilter("id", QCP.equals, pkId));

        String dbInitStatus = initDyo.getString(fieldInitStatus);

        if (HRStringUtils.equals(dbInitStatus, oldStatus)) {
            initDyo.set(fieldInitStatus, status);
            if (HRStringUtils.equals("C", status)) {
                initDyo.set(fieldRealfinishdate, new Date());
            }
            serviceHelper.saveOne(initDyo);
        }

    }
}

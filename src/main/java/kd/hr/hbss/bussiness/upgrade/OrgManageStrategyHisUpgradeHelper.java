/*
 * Copies every organization-control and personnel-control strategy, and every entry under them,
 * into event, history and history-advanced tables, all within one transaction. excute first checks
 * whether org entry history already holds rows. If it does not, excute fills forgteamid from
 * fadminorgid, then runs the org group and the emp group in turn. Each strategy step counts the
 * rows, reserves one block of ids, reads the source table three times and batch-inserts event,
 * history and advanced rows. The new ids are recorded in instance maps keyed by old FID, and the
 * entry-history steps read those vid maps, so each strategy step must run before its entry step.
 */
package kd.hr.hbss.bussiness.upgrade;

import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 *
 * 组织管控:组织授权方案、管控范围设置、授权管理数据迁移至历史表
 * 不能执行2次
 */
public class OrgManageStrategyHisUpgradeHelper {

    /**
     * Used by the no-argument excute and by the per-row failure handler in the history builder.
     */
    private final static Log logger = LogFactory.getLog(OrgManageStrategyHisUpgradeHelper.class);
    /**
     * Every query, update and batch in this class runs against the hbss route.
     */
    private static final DBRoute hbssRoute = new DBRoute("hbss");
    /**
     * Open-ended end date, parsed wherever a history or advanced row needs an upper bound: FLEFFDT
     * and FBSLED in history rows, FBRLED and FBRLEDT in advanced rows.
     */
    public static final String MAX_EXPIRYDATE = "2199-12-31";

    /**
     * Filled while org event rows are built, mapping each old strategy FID to its new event id;
     * like the other maps it holds state for one run of this instance.
     */
    private Map<Long, Long>  orgStrategyMap = new HashMap<>(); //旧的组织管控方案主键和组织管控方案事件的关系
    private Map<Long, Long>  empStrategyMap = new HashMap<>(); //旧的人员管控方案主键和人员管控方案事件的关系
    /**
     * Filled by the history builder when type is "org"; buildOrgstrentryHisParams looks up each
     * entry's FID here and drops entries with no match.
     */
    private Map<Long, Long>  orgStrategyVidMap = new HashMap<>();//旧的组织管控方案主键和组织管控方案历史版本的关系
    /**
     * Personnel counterpart of orgStrategyVidMap, filled for any type other than "org" and read by
     * buildEmpstrentryHisParams.
     */
    private Map<Long, Long>  empStrategyVidMap = new HashMap<>();

    /**
     * Upper size of each JDBC batch sent by excuteBatch.
     */
    private static final int INSERT_LIMIT = 10000;//插入数据的条目

    //表字段
    private static final String TABLE_FILED_ORGSTRATEGY = "FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FDISABLERID,FDISABLEDATE,FINDEX,FISSYSPRESET,FSIMPLENAME,FINHERITEDORGID,FSTRATEGYID,FSOURCEORGID,FHRBUID,FORGTEAMID,FEFFDT,FLEFFDT";
    /**
     * The order here must match the params indices 0 to 25 in buildOrgstrategyHisParams, with one
     * placeholder for each of the 26 columns.
     */
    private static final String TABLE_FILED_STRATEGYHIS = "FID,FNUMBER,FNAME,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FDISABLERID,FDISABLEDATE,FINDEX,FISSYSPRESET,FSIMPLENAME,FINHERITEDORGID,FSTRATEGYID,FSOURCEORGID,FHRBUID,FORGTEAMID,FEFFDT,FLEFFDT,FVID,FBSED,FBSLED,FDATASTATUS,FSTATUS";
    /**
     * 19 columns, matching params indices 0 to 18 in both history-advanced builders.
     */
    private static final String TABLE_FILED_STRATEGYHIS_H = "FBRED,FBREDT,FBRLED,FBRLEDT,FCEDT,FCEID,FDEDT,FDEID,FEEDT,FEEID,FISLASTVERSION,FISNEWBO,FLDEDT,FLDEID,FLEEDT,FLEEID,FLMEDT,FLMEID,FVID";
    /**
     * Selected from both the org and the emp entry tables; FID here is the owning strategy's id,
     * which is used to look up the vid.
     */
    private static final String TABLE_FILED_STRENTRY = "FENTRYID,FID,FBUSSINESSFIELDID,FHRBUID,FENABLE,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FLEFFDT,FEFFDT,FSOURCEENTRYID,FSTRATEGYID,FINHERITEDORGID,FSOURCEORGID,FSTRATEGYENTRYTYPE,FSEQ,FORGTEAMID";
    /**
     * 13 columns in the same order as the params built by both entry-history builders.
     */
    private static final String TABLE_FILED_STRENTRYHIS = "FENTRYID,FBUSSINESSFIELDID,FHRBUID,FLEFFDT,FEFFDT,FSOURCEENTRYID,FSTRATEGYID,FINHERITEDORGID,FSOURCEORGID,FSTRATEGYENTRYTYPE,FSEQ,FORGTEAMID,FVID";
    /**
     * The same column set as the org strategy select, listed in another order; values are read by
     * name, so the order has no effect.
     */
    private static final String TABLE_FILED_EMPSTRATEGY = "FCREATETIME,FCREATORID,FDISABLEDATE,FDISABLERID,FEFFDT,FENABLE,FHRBUID,FID,FINDEX,FINHERITEDORGID,FISSYSPRESET,FLEFFDT,FMASTERID,FMODIFIERID,FMODIFYTIME,FNAME,FNUMBER,FORGTEAMID,FSIMPLENAME,FSOURCEORGID,FSTATUS,FSTRATEGYID";
    /**
     * 13 columns in the order filled by both event builders.
     */
    private static final String TABLE_FILED_EVENT = "FID,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FSOURCEAPP,FSOURCEENTITY,FOPERATETYPE,FOPERATEUSERID,FOPERATEDATE,FEVENTCLS,FSTATUS,FSOURCEBOID";

    /**
     * Entry point for the upgrade service. Each step appends a begin/end marker to the result log,
     * so a failure shows which step was running.
     */
    public void excute(UpgradeResult result){
        result.setLog(result.getLog()+"isUpgraded: begin");
        // Checked before any transaction is opened; when data is already there, this returns
        // without changing the result's success flag or error info.
        boolean isUpgraded = isUpgraded();
        result.setLog(result.getLog()+"isUpgraded: end");
        if(isUpgraded){
            return;
        }
        // All five steps below share this handle, so markRollback discards the forgteamid backfill
        // along with every inserted row.
        TXHandle txHandle = TX.required();
        try {
            result.setLog(result.getLog()+"setOrgteamId: begin");
            // Must run first, because every later select copies FORGTEAMID into the history rows.
            setOrgteamId();
            result.setLog(result.getLog()+"setOrgteamId: end");
            result.setLog(result.getLog()+"setOrgstrategyHis: begin");
            // Must come before setOrgStrEntryHis, which reads the orgStrategyVidMap filled here;
            // with the order swapped, every org entry would be dropped.
            setOrgstrategyHis();
            result.setLog(result.getLog()+"setOrgstrategyHis: end");
            result.setLog(result.getLog()+"setOrgStrEntryHis: begin");
            setOrgStrEntryHis();
            result.setLog(result.getLog()+"setOrgStrEntryHis: end");
            result.setLog(result.getLog()+"setEmpstrategyHis: begin");
            // Fills empStrategyVidMap, which setEmpStrEntryHis needs in the same way.
            setEmpstrategyHis();
            result.setLog(result.getLog()+"setEmpstrategyHis: end");
            result.setLog(result.getLog()+"setEmpStrEntryHis: begin");
            setEmpStrEntryHis();
            result.setLog(result.getLog()+"setEmpStrEntryHis: end");
        } catch (Exception e) {
            // The exception is not rethrown: rollback is marked, and the caller sees it through the
            // result log and the failed result.
            result.setLog(result.getLog() + loggerExceptionMessage(e));
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            txHandle.markRollback();
        } finally {
            // Closed on both the success path and the failure path, so the transaction always ends
            // here.
            txHandle.close();
        }
    }

    /**
     * 组织管控 - 授权管理分录 历史表
     */
    private void setOrgStrEntryHis() {
        // The count only sizes the block of new entry ids, one per source row.
        String orgstrentryCountSql = "select count(1) as count from t_hbss_orgstrentry";
        // count(1) always returns exactly one row, so next() is called without a check.
        int orgstrentryCount = query(orgstrentryCountSql, (rs) -> {
            rs.next();
            return rs.getInt("count");
        });
        // Ids taken here become the new FENTRYID values, handed out by row position as the select
        // below is read.
        long[] genLongIds = DBServiceHelper.genLongIds("t_hbss_orgstrentry", orgstrentryCount);

        String orgstrentrySelectSql =  "select "+ TABLE_FILED_STRENTRY +" from t_hbss_orgstrentry";
        // Rows whose FID has no vid are left out of paramList, but they still use up their id
        // slot.
        List<Object[]> paramList = query(orgstrentrySelectSql,(rs)-> buildOrgstrentryHisParams(rs,genLongIds));
        String orgstrentryHisInsertSql = "insert into t_hbss_orgstrentryhis (" + TABLE_FILED_STRENTRYHIS + ")  values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        excuteBatch(orgstrentryHisInsertSql,paramList);
    }

    /**
     * 人员管控 - 授权管理分录 历史表
     */
    private void setEmpStrEntryHis() {
        // Same flow as the org entry step, run on the personnel entry tables and
        // empStrategyVidMap.
        String empstrentryCountSql = "select count(1) as count from t_hbss_empstrentry";
        int empstrentryCount = query(empstrentryCountSql, (rs) -> {
            rs.next();
            return rs.getInt("count");
        });
        long[] genLongIds = DBServiceHelper.genLongIds("t_hbss_empstrentry", empstrentryCount);

        String empstrentrySelectSql =  "select "+ TABLE_FILED_STRENTRY +" from t_hbss_empstrentry";
        List<Object[]> paramList = query(empstrentrySelectSql,(rs)-> buildEmpstrentryHisParams(rs,genLongIds));
        String empstrentryHisInsertSql = "insert into t_hbss_empstrentryhis (" + TABLE_FILED_STRENTRYHIS + ")  values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        excuteBatch(empstrentryHisInsertSql,paramList);
    }


    /**
     * Same sequence as excute(UpgradeResult), but a failure is only written to the logger before
     * rollback, and the caller gets no return value or exception.
     */
    public void excute(){
        boolean isUpgraded = isUpgraded();
        if(isUpgraded){
            return;
        }
        TXHandle txHandle = TX.required();
        try {
            setOrgteamId();
            setOrgstrategyHis();
            setOrgStrEntryHis();
            setEmpstrategyHis();
            setEmpStrEntryHis();
        } catch (Exception e) {
            logger.error(loggerExceptionMessage(e));
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * 人员管控 - 管控方案事件、历史、历史高级表
     */
    private void setEmpstrategyHis() {
        // One count sizes both id arrays, so slot i of genLongIds and slot i of genEventIds belong
        // to the i-th row read.
        String empstrategyCountSql = "select count(1) as count from t_hbss_empstrategy";
        int empstrategyCount = query(empstrategyCountSql, (rs) -> {
            rs.next();
            return rs.getInt("count");
        });
        long[] genLongIds = DBServiceHelper.genLongIds("t_hbss_empstrategy", empstrategyCount);
        long[] genEventIds = DBServiceHelper.genLongIds("t_hbss_empstrategyevent", empstrategyCount);

        //事件
        String empstrategySelectSql =  "select "+ TABLE_FILED_EMPSTRATEGY +" from t_hbss_empstrategy";
        // The same select is run three times, and each builder takes ids by row position, so the
        // vid, the event id and the source row line up only if all three reads return rows in the
        // same order.
        List<Object[]> paramList1 = query(empstrategySelectSql,(rs)-> buildEmpstrategyEventParams(rs,genEventIds));
        String empstrategyEventInsertSql = "insert into t_hbss_empstrategyevent (" + TABLE_FILED_EVENT + ")  values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        excuteBatch(empstrategyEventInsertSql,paramList1);

        //历史表
        List<Object[]> paramList2 = query(empstrategySelectSql,(rs)-> buildOrgstrategyHisParams(rs,genLongIds,"emp"));
        String empstrategyHisInsertSql = "insert into t_hbss_empstrategyhis (" + TABLE_FILED_STRATEGYHIS + ")  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        excuteBatch(empstrategyHisInsertSql,paramList2);

        //管控方案历史高级表
        List<Object[]> paramList3 = query(empstrategySelectSql,(rs)-> buildEmpstrategyHisHParams(rs,genLongIds,genEventIds));
        String empstrategyHisHInsertSql = "insert into t_hbss_empstrategyhis_h (" + TABLE_FILED_STRATEGYHIS_H + ")  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        excuteBatch(empstrategyHisHInsertSql,paramList3);
    }

    /**
     * 组织管控 - 管控方案事件、历史、历史高级表
     */
    private void setOrgstrategyHis() {
        // Same three-table flow as the personnel step, run on the org tables.
        String orgstrategyCountSql = "select count(1) as count from t_hbss_orgstrategy";
        int orgstrategyCount = query(orgstrategyCountSql, (rs) -> {
            rs.next();
            return rs.getInt("count");
        });
        long[] genLongIds = DBServiceHelper.genLongIds("t_hbss_orgstrategy", orgstrategyCount);
        long[] genEventIds = DBServiceHelper.genLongIds("t_hbss_orgstrategyevent", orgstrategyCount);

        //事件
        String orgstrategySelectSql =  "select "+ TABLE_FILED_ORGSTRATEGY +" from t_hbss_orgstrategy";
        List<Object[]> paramList1 = query(orgstrategySelectSql,(rs)-> buildOrgstrategyEventParams(rs,genEventIds));
        String orgstrategyEventInsertSql = "insert into t_hbss_orgstrategyevent (" + TABLE_FILED_EVENT + ")  values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        excuteBatch(orgstrategyEventInsertSql,paramList1);

        //历史表
        List<Object[]> paramList2 = query(orgstrategySelectSql,new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                return buildOrgstrategyHisParams(rs,genLongIds,"org");
            }
        });
        String orgstrategyHisInsertSql = "insert into t_hbss_orgstrategyhis (" + TABLE_FILED_STRATEGYHIS + ")  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        excuteBatch(orgstrategyHisInsertSql,paramList2);

        //管控方案历史高级表
        List<Object[]> paramList3 = query(orgstrategySelectSql,(rs)-> buildOrgstrategyHisHParams(rs,genLongIds,genEventIds));
        String orgstrategyHisHInsertSql = "insert into t_hbss_orgstrategyhis_h (" + TABLE_FILED_STRATEGYHIS_H + ")  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        excuteBatch(orgstrategyHisHInsertSql,paramList3);
    }


    /**
     * 组织管控 - 管控方案事件
     * @param rs
     * @param genEventIds 新增的eventId
     * @return
     * @throws SQLException
     */
    private List<Object[]> buildOrgstrategyEventParams(ResultSet rs, long[] genEventIds) throws SQLException {
        // index walks genEventIds in step with rs; the array was sized from the row count taken
        // just before.
        List<Object[]> paramList = new ArrayList<Object[]>(genEventIds.length);
        int index=0;
        while (rs.next()){
            Object[] params = new Object[13];
            // The event time falls back from modify time to create time, and then to today at
            // midnight. For example, a row with no modify time but a create time gets the create
            // time in FCREATETIME, FMODIFYTIME and FOPERATEDATE.
            Date createTime = rs.getTimestamp("FMODIFYTIME");
            if (createTime == null) {
                createTime = rs.getTimestamp("FCREATETIME");
            }
            if (createTime == null) {
                createTime = getDayDate(new Date());
            }
            // FID
            params[0] = genEventIds[index];
            // FCREATORID
            params[1] = rs.getLong("FMODIFIERID");
            // FCREATETIME
            params[2] = createTime;
            // FMODIFIERID
            params[3] = rs.getLong("FMODIFIERID");
            // FMODIFYTIME
            params[4] = createTime;
            // FSOURCEAPP
            params[5] = "hbss";
            // FSOURCEENTITY
            params[6] = "hbss_orgstrategy";
            // FOPERATETYPE
            params[7] = "2";
            // FOPERATEUSERID
            params[8] = rs.getLong("FCREATORID");;
            // FOPERATEDATE
            params[9] = createTime;
            // FEVENTCLS
            params[10] = "1";
            // FSTATUS
            params[11] = "1";
            // FSOURCEBOID
            params[12] = rs.getLong("FID");;
            // Keyed by the old strategy FID, with this row's new event id as the value.
            orgStrategyMap.put(rs.getLong("FID"),genEventIds[index]);
            paramList.add(params);
            index++;
        }
        return paramList;
    }

    /**
     * 人员管控 - 管控方案主表数据 到事件表对象
     * @param rs
     * @param genEventIds 新增的eventId
     * @return
     * @throws SQLException
     */
    private List<Object[]> buildEmpstrategyEventParams(ResultSet rs, long[] genEventIds) throws SQLException {
        // Personnel copy of the org event builder; only FSOURCEENTITY and the map filled differ.
        List<Object[]> paramList = new ArrayList<Object[]>(genEventIds.length);
        int index=0;
        while (rs.next()){
            Object[] params = new Object[13];
            Date createTime = rs.getTimestamp("FMODIFYTIME");
            if (createTime == null) {
                createTime = rs.getTimestamp("FCREATETIME");
            }
            if (createTime == null) {
                createTime = getDayDate(new Date());
            }
            // FID
            params[0] = genEventIds[index];
            // FCREATORID
            params[1] = rs.getLong("FMODIFIERID");
            // FCREATETIME
            params[2] = createTime;
            // FMODIFIERID
            params[3] = rs.getLong("FMODIFIERID");
            // FMODIFYTIME
            params[4] = createTime;
            // FSOURCEAPP
            params[5] = "hbss";
            // FSOURCEENTITY
            params[6] = "hbss_empstrategy";
            // FOPERATETYPE
            params[7] = "2";
            // FOPERATEUSERID
            params[8] = rs.getLong("FCREATORID");;
            // FOPERATEDATE
            params[9] = createTime;
            // FEVENTCLS
            params[10] = "1";
            // FSTATUS
            params[11] = "1";
            // FSOURCEBOID
            params[12] = rs.getLong("FID");;
            // Records old FID to event id for personnel strategies.
            empStrategyMap.put(rs.getLong("FID"),genEventIds[index]);
            paramList.add(params);
            index++;
        }
        return paramList;
    }


    /**
     * 组织管控 - 管控方案 到管控方案历史表 数据迁移
     * @param rs
     * @param genLongIds 新增的vid
     * @return
     * @throws SQLException
     * @throws ParseException
     */
    private List<Object[]> buildOrgstrategyHisParams(ResultSet rs, long[] genLongIds,String type) throws SQLException, ParseException {
        // index follows the row position, not the number of rows kept, so vid i always belongs to
        // the i-th row read.
        List<Object[]> paramList = new ArrayList<Object[]>(genLongIds.length);
        int index=0;
        while (rs.next()){
            // Any failure in a row is logged and that row is skipped. index still advances, so
            // each row keeps its own id slot. The skipped FID gets no vid map entry, so
            // its entries are not copied later.
            try {
                // Each slot matches the column of the same position in TABLE_FILED_STRATEGYHIS.
                Object[] params = new Object[26];
                //FID
                params[0] = rs.getLong("FID");
                // FNUMBER
                params[1] = rs.getString("FNUMBER");
                // FNAME
                params[2] = rs.getString("FNAME");
                //FCREATORID
                params[3] = rs.getLong("FCREATORID");
                //FMODIFIERID
                params[4] = rs.getLong("FMODIFIERID");
                //FENABLE
                params[5] = rs.getString("FENABLE");
                //FCREATETIME
                params[6] = rs.getTimestamp("FCREATETIME");
                //FMODIFYTIME
                params[7] = rs.getTimestamp("FMODIFYTIME");
                //FMASTERID
                params[8] = rs.getLong("FMASTERID");
                //FDISABLERID
                params[9] = rs.getLong("FDISABLERID");
                //FDISABLEDATE
                params[10] = rs.getTimestamp("FDISABLEDATE");
                //FINDEX
                params[11] = rs.getLong("FINDEX");
                // FISSYSPRESET
                params[12] = rs.getString("FISSYSPRESET");
                // FSIMPLENAME
                params[13] = rs.getString("FSIMPLENAME");
                // FINHERITEDORGID
                params[14] = rs.getLong("FINHERITEDORGID");
                // FSTRATEGYID
                params[15] = rs.getLong("FSTRATEGYID");
                // FSOURCEORGID
                params[16] = rs.getLong("FSOURCEORGID");
                // FHRBUID
                params[17] = rs.getLong("FHRBUID");
                // FORGTEAMID
                params[18] = rs.getLong("FORGTEAMID");
                // FEFFDT
                params[19] = rs.getTimestamp("FEFFDT");
                // FLEFFDT
                params[20] = HRDateTimeUtils.parseDate(MAX_EXPIRYDATE);
                // FVID
                params[21] = genLongIds[index];
                //FBSED
                if (rs.getTimestamp("FCREATETIME") == null) {
                    // With no create time, the start date is today.
                    params[22] = getDayDate(new Date());
                } else {
                    // The create timestamp becomes a date string through HRDateTimeUtils and is
                    // parsed back, so FBSED holds the creation day, not the full timestamp.
                    String trancateDateFromDate = HRDateTimeUtils.getTrancateDateFromTimestamp(rs.getTimestamp("FCREATETIME"));
                    Date parseDate = HRDateTimeUtils.parseDate(trancateDateFromDate);
                    params[22] = parseDate;
                }
                //FBSLED
                params[23] = HRDateTimeUtils.parseDate(MAX_EXPIRYDATE);
                //FDATASTATUS
                params[24] = "1";
                //FSTATUS
                params[25] = rs.getString("FSTATUS");;
                // Only the exact string "org" selects the org map; any other tag, including "emp",
                // fills the personnel map.
                if (type.equals("org")) {
                    orgStrategyVidMap.put(rs.getLong("FID"),genLongIds[index]);
                } else {
                    empStrategyVidMap.put(rs.getLong("FID"),genLongIds[index]);
                }
                paramList.add(params);
            } catch (Exception e) {
                // Only the message is logged, with no stack trace, and the row is not added.
                logger.error(e.getMessage());
            }
            index++;

        }
        return paramList;
    }

    /**
     * 组织管控 - 授权管理分录 到授权管理历史表 数据迁移
     * @param rs
     * @param genLongIds 新增的分录id
     * @return
     * @throws SQLException
     */
    private List<Object[]> buildOrgstrentryHisParams(ResultSet rs, long[] genLongIds) throws SQLException {
        // index advances for every row, including dropped ones, so each source row keeps the id at
        // its own position.
        List<Object[]> paramList = new ArrayList<Object[]>(genLongIds.length);
        int index=0;
        while (rs.next()){
            Object[] params = new Object[13];
            //FENTRYID
            params[0] = genLongIds[index];
            // FBUSSINESSFIELDID
            params[1] = rs.getLong("FBUSSINESSFIELDID");
            //FHRBUID
            params[2] = rs.getLong("FHRBUID");
            //FLEFFDT
            params[3] = rs.getTimestamp("FLEFFDT");
            //FEFFDT
            params[4] = rs.getTimestamp("FEFFDT");
            //FSOURCEENTRYID
            params[5] = rs.getLong("FSOURCEENTRYID");
            //FSTRATEGYID
            params[6] = rs.getLong("FSTRATEGYID");
            // FINHERITEDORGID
            params[7] = rs.getLong("FINHERITEDORGID");
            // FSOURCEORGID
            params[8] = rs.getLong("FSOURCEORGID");
            // FSTRATEGYENTRYTYPE
            params[9] = rs.getLong("FSTRATEGYENTRYTYPE");
            // FSEQ
            params[10] = rs.getLong("FSEQ");
            // FORGTEAMID
            params[11] = rs.getLong("FORGTEAMID");
            // FVID
            params[12] = orgStrategyVidMap.get(rs.getLong("FID"));
            // An entry is copied only when its strategy got a vid, that is, when the strategy was
            // read and not skipped by the history builder.
            if (params[12] != null) {
                paramList.add(params);
            }
            index++;
        }
        return paramList;
    }

    /**
     * 人员管控 - 授权管理分录 到授权管理历史表 数据迁移
     * @param rs
     * @param genLongIds 新增的分录id
     * @return
     * @throws SQLException
     */
    private List<Object[]> buildEmpstrentryHisParams(ResultSet rs, long[] genLongIds) throws SQLException {
        // Personnel copy of the org entry builder, using empStrategyVidMap for FVID.
        List<Object[]> paramList = new ArrayList<Object[]>(genLongIds.length);
        int index=0;
        while (rs.next()){
            Object[] params = new Object[13];
            //FENTRYID
            params[0] = genLongIds[index];
            // FBUSSINESSFIELDID
            params[1] = rs.getLong("FBUSSINESSFIELDID");
            //FHRBUID
            params[2] = rs.getLong("FHRBUID");
            //FLEFFDT
            params[3] = rs.getTimestamp("FLEFFDT");
            //FEFFDT
            params[4] = rs.getTimestamp("FEFFDT");
            //FSOURCEENTRYID
            params[5] = rs.getLong("FSOURCEENTRYID");
            //FSTRATEGYID
            params[6] = rs.getLong("FSTRATEGYID");
            // FINHERITEDORGID
            params[7] = rs.getLong("FINHERITEDORGID");
            // FSOURCEORGID
            params[8] = rs.getLong("FSOURCEORGID");
            // FSTRATEGYENTRYTYPE
            params[9] = rs.getLong("FSTRATEGYENTRYTYPE");
            // FSEQ
            params[10] = rs.getLong("FSEQ");
            // FORGTEAMID
            params[11] = rs.getLong("FORGTEAMID");
            // FVID
            params[12] = empStrategyVidMap.get(rs.getLong("FID"));
            // Personnel entries without a recorded vid are dropped the same way.
            if (params[12] != null) {
                paramList.add(params);
            }
            index++;
        }
        return paramList;
    }

    /**
     * 组织管控 - 管控方案历史高级表
     * @param rs
     * @param genLongIds 新增的vid
     * @return
     * @throws SQLException
     * @throws ParseException
     */
    private List<Object[]> buildOrgstrategyHisHParams(ResultSet rs,long[] genLongIds, long[] genEventIds) throws SQLException, ParseException {
        // Sized from the event id count, which equals the strategy row count.
        List<Object[]> paramList = Lists.newArrayListWithExpectedSize(genEventIds.length);
        int index=0;
        while (rs.next()){
            // FCEID, FEEID and FLMEID all take this row's event id, and FVID takes its vid. The
            // delete and later-version fields get null times and 0 ids, and FISLASTVERSION and
            // FISNEWBO are set to 1.
            Object[] params = new Object[19];
            // Read with getObject and cast, so the column must come back as a java.util.Date
            // subtype; any other type throws and fails the whole run.
            Date createTime = (Date) rs.getObject("FMODIFYTIME");
            if(createTime == null){
                createTime = (Date) rs.getObject("FCREATETIME");
            }
            if(createTime == null){
                // This is the same fallback chain the event builders use, so FBRED and FCEDT equal
                // FOPERATEDATE of the matching event row.
                createTime = getDayDate(new Date());
            }
            // FBRED
            params[0] = createTime;
            // FBREDT
            params[1] = createTime.getTime();;
            // FBRLED
            params[2] = HRDateTimeUtils.parseDate(MAX_EXPIRYDATE);
            // FBRLEDT
            params[3] = HRDateTimeUtils.parseDate(MAX_EXPIRYDATE).getTime();
            // FCEDT
            params[4] = createTime;
            // FCEID
            params[5] = genEventIds[index];
            // FDEDT
            params[6] = null;
            // FDEID
            params[7] = 0;
            // FEEDT
            params[8] = createTime;
            // FEEID
            params[9] = genEventIds[index];
            // FISLASTVERSION
            params[10] = 1;
            // FISNEWBO
            params[11] = 1;
            // FLDEDT
            params[12] = null;
            // FLDEID
            params[13] = 0;
            // FLEEDT
            params[14] = null;
            // FLEEID
            params[15] = 0;
            // FLMEDT
            params[16] = createTime;
            // FLMEID
            params[17] = genEventIds[index];
            // FVID
            params[18] = genLongIds[index];
            // Every row is added here, with no skip, one per source row.
            paramList.add(params);
            index++;
        }
        return paramList;
    }


    /**
     * 人员管控 - 管控方案历史高级表
     * @param rs
     * @param genLongIds 新增的vid
     * @return
     * @throws SQLException
     * @throws ParseException
     */
    private List<Object[]> buildEmpstrategyHisHParams(ResultSet rs,long[] genLongIds, long[] genEventIds) throws SQLException, ParseException {
        // The list grows as rows are added, so its starting capacity does not change the result.
        List<Object[]> paramList = new ArrayList<Object[]>(rs.getRow());
        int index=0;
        while (rs.next()){
            Object[] params = new Object[19];
            // Same fallback chain as the org version, keeping personnel advanced rows in line with
            // personnel event rows.
            Date createTime = (Date) rs.getObject("FMODIFYTIME");
            if(createTime == null){
                createTime = (Date) rs.getObject("FCREATETIME");
            }
            if(createTime == null){
                createTime = getDayDate(new Date());
            }
            // FBRED
            params[0] = createTime;
            // FBREDT
            params[1] = createTime.getTime();;
            // FBRLED
            params[2] = HRDateTimeUtils.parseDate(MAX_EXPIRYDATE);
            // FBRLEDT
            params[3] = HRDateTimeUtils.parseDate(MAX_EXPIRYDATE).getTime();
            // FCEDT
            params[4] = createTime;
            // FCEID
            params[5] = genEventIds[index];
            // FDEDT
            params[6] = null;
            // FDEID
            params[7] = 0;
            // FEEDT
            params[8] = createTime;
            // FEEID
            params[9] = genEventIds[index];
            // FISLASTVERSION
            params[10] = 1;
            // FISNEWBO
            params[11] = 1;
            // FLDEDT
            params[12] = null;
            // FLDEID
            params[13] = 0;
            // FLEEDT
            params[14] = null;
            // FLEEID
            params[15] = 0;
            // FLMEDT
            params[16] = createTime;
            // FLMEID
            params[17] = genEventIds[index];
            // FVID
            params[18] = genLongIds[index];
            // Each personnel row yields one advanced row, tied by position to its vid and event
            // id.
            paramList.add(params);
            index++;
        }
        return paramList;
    }

    /**
     * 组织管控是否迁移过
     *
     * @return
     */
    private boolean isUpgraded() {
        // Any row in org entry history counts as done. If a run copied no org entries, this
        // returns false again and the whole migration would run a second time.
        String orgstrentryHisSql = "select 1 from t_hbss_orgstrentryhis";
        return query(orgstrentryHisSql, (rs) -> {
            if (rs.next()) {
                return true;
            }
            return false;
        });
    }

    // 行政组织id不为0时回填到forgteamid
    private void setOrgteamId() {
        // For each of the four tables, a nonzero fadminorgid replaces forgteamid. For example,
        // fadminorgid 5 with forgteamid 3 becomes 5, while fadminorgid 0 with forgteamid 3 stays
        // 3.
        String updateOrgstrategySql = "update t_hbss_orgstrategy set forgteamid = case when fadminorgid = 0 then forgteamid else fadminorgid end";
        updateSql(updateOrgstrategySql, null);

        String updateOrgstrEntrySql = "update t_hbss_orgstrentry set forgteamid = case when fadminorgid = 0 then forgteamid else fadminorgid end";
        updateSql(updateOrgstrEntrySql, null);

        String updateEmpstrategySql = "update t_hbss_empstrategy set forgteamid = case when fadminorgid = 0 then forgteamid else fadminorgid end";
        updateSql(updateEmpstrategySql, null);

        String updateEmpstrEntrySql = "update t_hbss_empstrentry set forgteamid = case when fadminorgid = 0 then forgteamid else fadminorgid end";
        updateSql(updateEmpstrEntrySql, null);
    }

    private void deleteStrategyData() {
        // Clears all eight target tables with a single semicolon-separated statement string.
        String deleteSql = "delete from t_hbss_orgstrategyhis;" +
                "delete from t_hbss_orgstrategyhis_h;" +
                "delete from t_hbss_orgstrentryhis;" +
                "delete from t_hbss_orgstrategyevent;" +
                "delete from t_hbss_empstrategyhis;" +
                "delete from t_hbss_empstrategyhis_h;" +
                "delete from t_hbss_empstrentryhis;" +
                "delete from t_hbss_empstrategyevent;";
        executeSql(deleteSql, null);
    }

    private String loggerExceptionMessage(Exception e) {
        // Captures the full stack trace as text so it can be appended to the upgrade result log.
        StringWriter sw = new StringWriter(1024);
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Wraps HRDBUtil.query on the hbss route; varargs params are passed through in order.
     */
    protected <R> R query(String sql, ResultSetHandler<R> resultHandler, Object... params){
        return HRDBUtil.query(hbssRoute, sql, params, resultHandler);
    }

    /**
     * Reserves a single id from the named table's sequence.
     */
    protected Long genLong(String tableName){
        return DBServiceHelper.genLongIds(tableName, 1)[0];
    }


    protected void executeSql(String sql, Object[] param) {
        HRDBUtil.execute(hbssRoute, sql, param);
    }

    protected void updateSql(String sql, Object[] param) {
        HRDBUtil.update(hbssRoute,sql,param);
    }

    /**
     * Sends paramList in slices of at most INSERT_LIMIT rows.
     */
    protected void excuteBatch(String sql,List<Object[]> paramList){
        int size = paramList.size();
        // An empty list returns at once, so no empty batch is sent.
        if(size == 0){
            return;
        }
        int fromIndex = 0;
        List<Object[]> tempParamList = null;
        // For 25000 rows, the loop sends rows 0 to 10000 and 10000 to 20000, and the tail sends
        // 20000 to 25000. For exactly 10000 rows the loop does not run, and the tail sends them
        // all.
        while (fromIndex + INSERT_LIMIT < size){
            tempParamList = paramList.subList(fromIndex,fromIndex+INSERT_LIMIT);
            HRDBUtil.executeBatch(hbssRoute, sql, tempParamList);
            fromIndex += INSERT_LIMIT;
        }
        tempParamList = paramList.subList(fromIndex,size);
        HRDBUtil.executeBatch(hbssRoute, sql, tempParamList);

    }

    /**
     * Formats the date to yyyy-MM-dd and parses it back, which drops the time of day; a
     * ParseException yields null.
     */
    private Date getDayDate(Date date)  {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(date));
        } catch (ParseException e) {
            return null;
        }
    }


}

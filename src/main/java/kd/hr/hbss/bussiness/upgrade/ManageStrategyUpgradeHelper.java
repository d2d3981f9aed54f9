/*
 * Migrates manage-strategy data in the hbss database, but only while t_hbss_orgstrentry is still
 * empty. It first loads the enabled strategies into strategyMap, a lookup keyed by business field
 * id and then strategy type. Then, inside one transaction, it expands each employee-strategy and
 * org-strategy head row into one entry row per business field, reconciles customised employee
 * entries, and repoints the root admin org to type "3" strategies. Every SQL statement goes
 * through the query, executeSql, updateSql and excuteBatch helpers on the "hbss" route.
 * buildStrategyMap must run before any step that resolves a strategy id.
 * upgradeEmpAndOrgStrategyHis is an empty hook for subclasses and runs last.
 */
package kd.hr.hbss.bussiness.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.common.constants.HRBUConstants;

public class ManageStrategyUpgradeHelper {
    
    private static final Log logger = LogFactory.getLog(ManageStrategyUpgradeHelper.class);
    private static final DBRoute hbssRoute = new DBRoute("hbss");
    /**
     * Maximum rows per executeBatch call in excuteBatch; for example, 25,000 rows go out as
     * batches of 10,000, 10,000 and 5,000.
     */
    private static final int INSERT_LIMIT = 10000;
    
    /**
     * Business field ids that each employee-strategy head is expanded into; the array position
     * plus one becomes the entry's FSEQ, so 1010 gets seq 1 and 1090 gets seq 9.
     */
    private static final Long[] bussinessfieldArray = new Long[] { 
            1010L, 
            1020L,
            1030L, 
            1040L,
            1050L,
            1060L,
            1070L,
            1080L,
            1090L };
    /**
     * Business field id whose type "3" strategy updateRootEmpStrategy writes onto the root admin
     * org's employee-strategy heads.
     */
    private static final Long ADMINORGEMPSTR_ALLFIELD = 1100L;
    
    /**
     * Business field ids for org-strategy entries; as with the employee array, position plus one
     * is the FSEQ, so these get seq 1 to 5.
     */
    private static final Long[] orgBussinessfieldArray = new Long[] { 
            1120L,
            1130L,
            1140L,
            1150L,
            1160L };

    /**
     * Business field id -> (strategy type -> strategy id), filled by handleStrategyData; when the
     * same field and type appear twice, the later row read overwrites the earlier one.
     */
    private Map<Long, Map<String, Long>> strategyMap = new HashMap<>();

    /**
     * Appends a begin and an end marker for each step to the result log. Any row already in
     * t_hbss_orgstrentry makes it return at once, so a second run changes nothing.
     * buildStrategyMap only reads, and it runs before the transaction opens.
     */
    public void excute(UpgradeResult result) {
        
        result.setLog(result.getLog() + "isUpgraded: begin");
        boolean isUpgraded = this.isUpgraded();
        result.setLog(result.getLog() + "isUpgraded: end");
        if (isUpgraded) {
            return;
        }
        this.buildStrategyMap();
        
        // All writes below share this transaction; it is closed in finally on every path, and
        // markRollback before close is what discards the writes when a step fails.
        TXHandle txHandle = TX.required();
        try {
            result.setLog(result.getLog() + "insertEmpHeadToEntryData: begin");
            // Must come before dealCustomData, whose self-joins compare these newly inserted
            // enabled rows with entries already flagged fenable '0'.
            this.insertEmpHeadToEntryData();
            result.setLog(result.getLog() + "insertEmpHeadToEntryData: end");

            result.setLog(result.getLog() + "dealCustomData: begin");
            this.dealCustomData();
            result.setLog(result.getLog() + "dealCustomData: end");

            result.setLog(result.getLog() + "insertOrgHeadToEntryData: begin");
            this.insertOrgHeadToEntryData();
            result.setLog(result.getLog() + "insertOrgHeadToEntryData: end");

            result.setLog(result.getLog() + "upgradeAdminRootStrategy: begin");
            this.upgradeAdminRootStrategy();
            result.setLog(result.getLog() + "upgradeAdminRootStrategy: end");

            // Any exception in these steps rolls back all of them; it marks the result failed and
            // is logged to result, not rethrown.
            this.upgradeEmpAndOrgStrategyHis();

        } catch (Exception e) {
            // Appends the full stack trace, not just the message, so the upgrade log shows where
            // the step failed.
            result.setLog(result.getLog() + this.loggerExceptionMessage(e));
            // 设置升级结果为失败
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            // mark the transaction to rollback
            txHandle.markRollback();
            return;
        } finally {
            txHandle.close();
        }
    }

    // same steps as excute(UpgradeResult), errors go to the logger
    public void excute() {
        
        boolean isUpgraded = this.isUpgraded();
        if (isUpgraded) {
            return;
        }
        this.buildStrategyMap();
        
        TXHandle txHandle = TX.required();
        try {

            this.insertEmpHeadToEntryData();

            this.dealCustomData();

            this.insertOrgHeadToEntryData();

            this.upgradeAdminRootStrategy();

            this.upgradeEmpAndOrgStrategyHis();

        } catch (Exception e) {
            // With no UpgradeResult, the failure is only logged and not rethrown, so callers learn
            // of the rollback only from the log.
            logger.error(this.loggerExceptionMessage(e));
            // mark the transaction to rollback
            txHandle.markRollback();
            return;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Renders the stack trace, including any cause chain, into a string for the log.
     */
    private String loggerExceptionMessage(Exception e) {
        StringWriter sw = new StringWriter(1024);
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Order matters: updateCustomEmpentry flags rows '2', and deleteDuplicateData then removes
     * them. updateEntryDataByXinchou still selects fenable '0' rows, so
     * updateEnableCustomEmpentry, which turns every '0' into '1', must run last.
     */
    private void dealCustomData() {
        this.updateCustomEmpentry();
        this.updateCustomEntrySeq();
        this.deleteDuplicateData();
        this.updateEntryDataByXinchou();
        this.updateEnableCustomEmpentry();
    }

    private void updateEnableCustomEmpentry() {
        // Runs after the '2' rows are deleted, so every surviving custom row ends up enabled like
        // the generated entries.
        String updateSql = "update t_hbss_empstrentry set fenable = '1' where fenable = '0'";
        this.executeSql(updateSql, null);
    }

    private void updateCustomEmpentry() {
        // Selects enabled ('1') entries that share an admin org and business field with a
        // different entry flagged '0'. These are marked '2' so that the '0' row survives for that
        // pair. An id can appear more than once when several '0' rows match, which the IN list
        // tolerates.
        String selectSql = "select targetentry.fentryid fentryid from t_hbss_empstrentry targetentry "
                + "join t_hbss_empstrentry sourceentry "
                + "on targetentry.fentryid != sourceentry.fentryid "
                + "AND sourceentry.fadminorgid = targetentry.fadminorgid "
                + "AND sourceentry.fbussinessfieldid = targetentry.fbussinessfieldid "
                + "where sourceentry.fenable = '0' and targetentry.fenable = '1' ";
        // Joins the ids into a comma list; for example, rows 11 and 12 give "11,12". No match
        // gives an empty string, which skips the update.
        String entryIds = this.query(selectSql, rs -> {
            StringBuilder idStr = new StringBuilder();
            while(rs.next()) {
                idStr.append(rs.getLong("fentryid")).append(",");
            }
            if (idStr.length() > 0) {
                idStr.deleteCharAt(idStr.length()-1);
            }
            return idStr.toString();
        });
        if (HRStringUtils.isNotEmpty(entryIds)) {
            String updateSql = "update t_hbss_empstrentry set fenable = '2' where fentryid in (" + entryIds + ")";
            this.executeSql(updateSql, null);
        }
    }

    private void updateCustomEntrySeq() {
        // 只同步业务字段ID 1010,1020,1030,1040 的数据
        String selectSql = "select targetentry.fentryid fentryid,sourceentry.fseq fseq,sourceentry.fid fid "
                + "from t_hbss_empstrentry targetentry join t_hbss_empstrentry sourceentry "
                + "on targetentry.fadminorgid = sourceentry.fadminorgid " 
                + "and targetentry.fbussinessfieldid = sourceentry.fbussinessfieldid " 
                + " where sourceentry.fseq > 0 and targetentry.fseq = 0 "
                + "AND targetentry.fseq = 0 "
                + "AND targetentry.fbussinessfieldid IN (1010,1020,1030,1040) ";

        List<Object[]> paramList = this.query(selectSql, (ResultSet rs) -> {
            List<Object[]> list = new ArrayList<>(rs.getRow());
            while (rs.next()) {
                Object[] param = new Object[3];
                // The order fid, fseq, fentryid matches the placeholders of updateSql below.
                param[0] = rs.getLong("fid");
                param[1] = rs.getLong("fseq");
                param[2] = rs.getLong("fentryid");
                list.add(param);
            }
            return list;
        });
        
        String updateSql = "update t_hbss_empstrentry set fid=?,fseq = ? where fentryid = ?";
        if (paramList.size() > 0) {
            this.excuteBatch(updateSql, paramList);
        }
    }

    /**
     * Removes the rows that updateCustomEmpentry flagged '2'.
     */
    private void deleteDuplicateData() {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("delete from ").append("t_hbss_empstrentry")
                .append(" where ")
                .append("fenable").append(" = ").append("'2'");
        this.executeSql(sqlBuilder.toString(), null);
    }

    /**
     * Gets field 1030's type "3" strategy and collects the fid of each '0' entry that uses it. If
     * there are any, the entries for fields 1050 to 1090 under those fids take their hrbu,
     * inherited org, source org and effective date from the 1030 entry.
     */
    private void updateEntryDataByXinchou() {
        Long bussinessfieldId = 1030L;
        Long strategyId = this.getStrategyIdByHBSSType(bussinessfieldId, "3", true);
        String idStr = this.queryXinchouCustomEntry(bussinessfieldId, strategyId);

        if (idStr.length() > 0) {
            this.updateEntryDataByXinchou(bussinessfieldId, idStr);
        }
    }

    /**
     * Returns the matching fids as a comma-separated list, or an empty string when none match; the
     * caller tests this with length().
     */
    private String queryXinchouCustomEntry(Long bussinessfieldId, Long strategyId) {
        String enable = "0";
        String selectSql = "select fid from t_hbss_empstrentry where fbussinessfieldid = ? AND fstrategyid = ? AND fenable = ?";
        String idStr = this.query(selectSql, rs -> {
            StringBuilder idBuilder = new StringBuilder();
            while (rs.next()) {
                idBuilder.append(rs.getLong("fid")).append(",");
            }
            if (idBuilder.length() > 0) {
                idBuilder.deleteCharAt(idBuilder.length()-1);
            }

            return idBuilder.toString();
        }, bussinessfieldId, strategyId, enable);
        return idStr;
    }

    private void updateEntryDataByXinchou(Long bussinessfieldId, String idStr) {
        String bussinessfieldIds = "1050,1060,1070,1080,1090";

        String enable = "0";
        // Each target fid was taken from a '0' entry of the same business field, so the left join
        // always finds at least one source row. idStr holds only numbers produced by getLong.
        String sql = "select targetentry.fentryid entryid,sourceentry.fhrbuid hrbuid, sourceentry.finheritedorgid inheritedorgid, sourceentry.fsourceorgid sourceorgid, sourceentry.feffdt effdt "
                + "from t_hbss_empstrentry targetentry "
                + "left join t_hbss_empstrentry sourceentry "
                + "on sourceentry.fbussinessfieldid = ? and sourceentry.fid = targetentry.fid and sourceentry.fenable = ? "
                + "where targetentry.fid in (" + idStr + ") "
                + "and targetentry.fbussinessfieldid in ("+ bussinessfieldIds + ") ";

        // Parameter order (hrbu, inherited org, source org, effdt, entry id) matches the
        // placeholders of the update statement below; excuteBatch does nothing for an empty list.
        List<Object[]> paramList = this.query(sql, (ResultSet rs) -> {
                    List<Object[]> list = new ArrayList<>(rs.getRow());
                    while (rs.next()) {
                        Object[] param = new Object[5];
                        param[0] = rs.getLong("hrbuid");
                        param[1] = rs.getLong("inheritedorgid");
                        param[2] = rs.getLong("sourceorgid");
                        param[3] = rs.getTimestamp("effdt");
                        param[4] = rs.getLong("entryid");
                        list.add(param);
                    }
                    return list;
                }, bussinessfieldId, enable);

        String updateSql = "update t_hbss_empstrentry set fhrbuid = ?, finheritedorgid = ?, fsourceorgid = ?, feffdt = ? where fentryid = ?";
        this.excuteBatch(updateSql, paramList);
    }

    /**
     * Any row in t_hbss_orgstrentry counts as proof that the migration already ran, since
     * insertOrgHeadToEntryData is the step that fills that table.
     */
    private boolean isUpgraded() {

        // check orgstrentry if exists upgraded data.
        String orgstrentrySql = "select 1 from t_hbss_orgstrentry";
        return this.query(orgstrentrySql, rs -> {
            if (rs.next()) {
                return true;
            }
            return false;
        });
    }

    private void buildStrategyMap() {

        // select all manage strategy
        StringBuilder sqlBuilder = new StringBuilder();
        // Loads the enabled strategies for every field id used by either array and by
        // ADMINORGEMPSTR_ALLFIELD. The ordering decides which row handleStrategyData keeps when
        // the same field and type appear twice.
        String sql = "select fbussinessfieldid AS bussinessfieldid, fid as id, fstrategytype as strategytype "
                + "from t_hbss_strategy where " + 
                "fbussinessfieldid in ("
                + "1010,1020,1030,1040,1050,1060,1070,1080,1090,1100,1110,1120,1130,1140,1150,1160"
                +") and fenable = 1 ";
        String orderBys = " order by fbussinessfieldid asc, strategytype asc";
        sqlBuilder.append(sql).append(orderBys);

        // The handler returns null; the only effect it is called for is filling strategyMap.
        this.query(sqlBuilder.toString(), rs -> {
            this.handleStrategyData(rs);
            return null;
        });
    }

    
    /**
     * Reads every employee-strategy head whose strategy type is '3', '0', '1', '2' or '5' and
     * inserts nine entry rows for each. For example, a head with a type "1" strategy yields
     * entries for fields 1010 to 1090 with seq 1 to 9. Each of those entries points at the type
     * "1" strategy that strategyMap holds for its field.
     */
    private void insertEmpHeadToEntryData() {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ")
                .append("HEAD.FID AS ID, HEAD.FADMINORGID AS ADMINORG, HEAD.FSTRATEGYID AS STRATEGY, STRATEGY.FSTRATEGYTYPE STRATEGYTYPE, HEAD.FHRBUID AS HRBU, HEAD.FINHERITEDORGID AS INHERITEDORG, HEAD.FSOURCEORGID AS SOURCEORG, HEAD.FCREATORID AS CREATOR, HEAD.FCREATETIME AS CREATETIME, HEAD.FMODIFIERID AS MODIFIER, HEAD.FMODIFYTIME AS MODIFYTIME,HEAD.FLEFFDT AS LEFFDT, HEAD.FEFFDT AS EFFDT")
                .append(" from ").append("t_hbss_empstrategy")
                .append(" as head join ").append("t_hbss_strategy")
                .append(" as strategy on ")
                .append(" head.fstrategyid = strategy.fid ")
                .append(" where ");

        sqlBuilder.append(" strategy.fstrategytype in ('3','0','1','2','5')");

        List<Object[]> paramList = this.query(sqlBuilder.toString(), (ResultSet rs) -> {
            return this.buildEmpentryParamList(rs);
        });

        this.insertEmpstrentry(paramList);
    }

    /**
     * Expands each head row into one parameter array per business field, so n heads give 9n rows;
     * the capacity derived from getRow() only sets the initial list size.
     */
    List<Object[]> buildEmpentryParamList(ResultSet rs) throws Exception {

        int rowCount = rs.getRow();
        rowCount = rowCount * bussinessfieldArray.length;

        List<Object[]> paramList = new ArrayList<>(rowCount);
        Long bussinessFieldId;
        int index = 0;
        while (rs.next()) {
            for (index = 0; index < bussinessfieldArray.length; index ++) {
                bussinessFieldId = bussinessfieldArray[index];
                Object[] param = this.buildEmpentryParam(rs, bussinessFieldId, index + 1);
                paramList.add(param);
            }
        }
        return paramList;
    }

    /**
     * Keeps the head strategy's type but swaps in the strategy of that type belonging to this
     * business field.
     */
    private Object[] buildEmpentryParam(ResultSet rs, Long bussinessFieldId, int seq) throws Exception {
        
        String strategyType = rs.getString("STRATEGYTYPE");
        Long strategyId = this.getStrategyIdByHBSSType(bussinessFieldId, strategyType, true);
        return this.buildEmpentryParam(rs, bussinessFieldId, seq, strategyId);
    }
    
    /**
     * Array order must match the column list in insertEmpstrentry. Each call draws one new entry
     * id. FHRBUID is always the root id, FSTRATEGYENTRYTYPE is 0 and FENABLE is true; the head's
     * own hrbu column is not read.
     */
    private Object[] buildEmpentryParam(ResultSet rs, Long bussinessFieldId, int seq, Long strategyId) throws Exception {
        
        Object[] params = new Object[17];
        int index = 0;
        params[index++] = seq;
        params[index++] = rs.getLong("ID");
        params[index++] = this.genLong("t_hbss_empstrentry");

        Long adminOrgId = rs.getLong("ADMINORG");
        params[index++] = adminOrgId;
        params[index++] = bussinessFieldId;
        params[index++] = strategyId;
        params[index++] = rs.getLong("INHERITEDORG");
        params[index++] = HRBUConstants.TREE_ROOT_ID;
        params[index++] = rs.getLong("SOURCEORG");
        params[index++] = 0;
        params[index++] = Boolean.TRUE;
        params[index++] = rs.getLong("CREATOR");
        params[index++] = rs.getTimestamp("CREATETIME");
        params[index++] = rs.getLong("MODIFIER");
        params[index++] = rs.getTimestamp("MODIFYTIME");
        params[index++] = rs.getTimestamp("LEFFDT");
        params[index++] = rs.getTimestamp("EFFDT");
        
        return params;
    }
    
    /**
     * The column order here fixes the order in which buildEmpentryParam fills its 17 slots; change
     * both together.
     */
    private void insertEmpstrentry(List<Object[]> paramList) {
        
        StringBuilder insertSql = new StringBuilder();
        // EMPSTRATEGYENTRY
        insertSql.append("insert into ").append("t_hbss_empstrentry")
        .append("(")
        .append("FSEQ").append(",")
        .append("FID,FENTRYID,FADMINORGID,FBUSSINESSFIELDID,FSTRATEGYID,FINHERITEDORGID,FHRBUID,FSOURCEORGID,FSTRATEGYENTRYTYPE,FENABLE,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FLEFFDT,FEFFDT")
        .append(")").append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        this.excuteBatch(insertSql.toString(), paramList);
    }
    
    /**
     * Same flow as insertEmpHeadToEntryData but for org-strategy heads: five entries per head, one
     * for each id in orgBussinessfieldArray. The hrbu is copied from the head instead of being set
     * to the root id.
     */
    private void insertOrgHeadToEntryData() {
        
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ")
                .append("HEAD.FID AS ID, HEAD.FADMINORGID AS ADMINORG, HEAD.FSTRATEGYID AS STRATEGY, STRATEGY.FSTRATEGYTYPE AS STRATEGYTYPE, HEAD.FHRBUID AS HRBU, HEAD.FINHERITEDORGID AS INHERITEDORG, HEAD.FSOURCEORGID AS SOURCEORG, HEAD.FCREATORID AS CREATOR, HEAD.FCREATETIME AS CREATETIME, HEAD.FMODIFIERID AS MODIFIER, HEAD.FMODIFYTIME AS MODIFYTIME,HEAD.FLEFFDT AS LEFFDT, HEAD.FEFFDT AS EFFDT")
                .append(" from ").append("t_hbss_orgstrategy")
                .append(" as head join ").append("t_hbss_strategy")
                .append(" as strategy on ")
                .append(" head.fstrategyid = strategy.fid ")
                .append(" where ");

        sqlBuilder.append(" strategy.fstrategytype in ('3','0','1','2','5')");

        List<Object[]> paramList = this.query(sqlBuilder.toString(), (ResultSet rs) -> {
            return this.buildOrgentryParamList(rs);
        });

        this.insertOrgstrentry(paramList);
    }
    
    private Object[] buildOrgentryParam(ResultSet rs, Long bussinessFieldId, int seq) throws Exception {
        
        String strategyType = rs.getString("STRATEGYTYPE");
        Long strategyId = this.getStrategyIdByHBSSType(bussinessFieldId, strategyType, false);
        return this.buildOrgentryParam(rs, bussinessFieldId, seq, strategyId);
    }
    
    private Object[] buildOrgentryParam(ResultSet rs, Long bussinessFieldId, int seq, Long strategyId) throws Exception {
        
        Object[] params = new Object[17];
        int index = 0;
        params[index++] = seq;
        params[index++] = rs.getLong("ID");
        params[index++] = this.genLong("t_hbss_orgstrentry");

        Long adminOrgId = rs.getLong("ADMINORG");
        params[index++] = adminOrgId;
        params[index++] = bussinessFieldId;
        params[index++] = strategyId;
        params[index++] = rs.getLong("INHERITEDORG");
        // Reads the HRBU alias; JDBC column labels are matched case-insensitively.
        params[index++] = rs.getLong("hrbu");
        params[index++] = rs.getLong("SOURCEORG");
        params[index++] = 0;
        params[index++] = Boolean.TRUE;
        params[index++] = rs.getLong("CREATOR");
        params[index++] = rs.getTimestamp("CREATETIME");
        params[index++] = rs.getLong("MODIFIER");
        params[index++] = rs.getTimestamp("MODIFYTIME");
        params[index++] = rs.getTimestamp("LEFFDT");
        params[index++] = rs.getTimestamp("EFFDT");
        
        return params;
    }
    
    /**
     * n org heads give 5n parameter arrays, with seq 1 to 5 in the order of
     * orgBussinessfieldArray.
     */
    private List<Object[]> buildOrgentryParamList(ResultSet rs) throws Exception {

        int rowCount = rs.getRow();
        rowCount = rowCount * orgBussinessfieldArray.length;

        List<Object[]> paramList = new ArrayList<>(rowCount);
        Long bussinessFieldId;
        int index = 0;
        while (rs.next()) {
            for (index = 0; index < orgBussinessfieldArray.length; index++) {
                bussinessFieldId = orgBussinessfieldArray[index];
                Object[] param = this.buildOrgentryParam(rs, bussinessFieldId, index + 1);
                paramList.add(param);
            }
        }
        return paramList;
    }
    
    
    /**
     * Column order must match the 17 slots filled by buildOrgentryParam.
     */
    private void insertOrgstrentry(List<Object[]> paramList) {
        
        StringBuilder insertSql = new StringBuilder();
        // ORGSTRENTRY
        insertSql.append("insert into ").append("t_hbss_orgstrentry")
        .append("(")
        .append("FSEQ").append(",")
        .append("FID,FENTRYID,FADMINORGID,FBUSSINESSFIELDID,FSTRATEGYID,FINHERITEDORGID,FHRBUID,FSOURCEORGID,FSTRATEGYENTRYTYPE,FENABLE,FCREATORID,FCREATETIME,FMODIFIERID,FMODIFYTIME,FLEFFDT,FEFFDT")
        .append(")").append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        this.excuteBatch(insertSql.toString(), paramList);
    }
    
    /**
     * Acts only when the root admin org has an employee strategy of type '5'. It then reassigns
     * the root's heads and entries to type "3" strategies and sets hrbu, inherited org and source
     * org to the root id. It runs after insertEmpHeadToEntryData, so the root's entry rows already
     * exist to update.
     */
    private void upgradeAdminRootStrategy() {
        boolean checkStrategy = this.checkRootStrategy();
        if (checkStrategy) {
            long hrbuId = HRBUConstants.TREE_ROOT_ID;
            this.updateRootEmpStrategy(hrbuId);
            this.updateRootEmpStrentry(hrbuId);
        }
    }

    private boolean checkRootStrategy() {
        Long rootAdminOrg = HRBUConstants.TREE_ROOT_ID;
        // whether the root admin org uses a strategy of type '5'
        String checkSql = "select head.fid ID from t_hbss_empstrategy head "
                + "join t_hbss_strategy strategy "
                + "on head.fstrategyid = strategy.fid "
                + "where head.fadminorgId = ? "
                + "and strategy.fstrategytype = ?";
        // True as soon as one matching head row exists.
        return this.query(checkSql, rs -> {
            if (rs.next()) {
                return true;
            }
            return false;
        }, rootAdminOrg, "5");
    }

    /**
     * The update matches on admin org only, so every employee-strategy head of the root admin org
     * gets field 1100's type "3" strategy.
     */
    private void updateRootEmpStrategy(Long hrbu) {
        Long rootAdminOrg = HRBUConstants.TREE_ROOT_ID;
        StringBuilder updateSql = new StringBuilder();
        Long bussinessFieldId = ADMINORGEMPSTR_ALLFIELD;
        Long strategyId = this.getStrategyIdByHBSSType(bussinessFieldId, "3", true);

        updateSql.append("update t_hbss_empstrategy ")
                .append("set fstrategyid = ?, fhrbuid = ?, finheritedorgid = ?, fsourceorgid = ? ")
                .append("where fadminorgid = ?");

        this.updateSql(updateSql.toString(), new Object[] { strategyId, hrbu, rootAdminOrg, rootAdminOrg, rootAdminOrg });
    }

    private void updateRootEmpStrentry(Long hrbu) {

        Long rootAdminOrg = HRBUConstants.TREE_ROOT_ID;
        String strategyType = "3";
        String selectSql = "select empentry.fentryid entryid,empentry.fbussinessfieldid bussinessfieldid from t_hbss_empstrentry empentry "
                + "where fadminorgid = ?";
        
        
        // Each root entry gets the type "3" strategy of its own business field; for example, a
        // 1020 entry gets strategyMap 1020 -> "3". All rows are collected before the batch update
        // runs.
        List<Object[]> paramList = this.query(selectSql, (ResultSet rs) -> {
            List<Object[]> list = new ArrayList<>(rs.getRow());
            while (rs.next()) {
                Object[] param = new Object[5];
                Long bussinessfieldId = rs.getLong("bussinessfieldid");
                Long strategyId = this.getStrategyIdByHBSSType(bussinessfieldId, strategyType, true);
                param[0] = strategyId;
                param[1] = hrbu;
                param[2] = rootAdminOrg;
                param[3] = rootAdminOrg;
                param[4] = rs.getLong("entryid");
                list.add(param);
            }
            return list;
        }, rootAdminOrg);
        

        String updateSql = "update t_hbss_empstrentry set fstrategyid = ?, fhrbuid = ?, finheritedorgid = ?, fsourceorgid = ? where fentryid = ?";

        this.excuteBatch(updateSql, paramList);
    }

    // 针对his表数据进行迁移
    protected void upgradeEmpAndOrgStrategyHis() {
    }

    /**
     * Fills strategyMap from the strategy query, creating the inner map the first time a business
     * field id appears.
     */
    public void handleStrategyData(ResultSet rs) throws Exception {
        while (rs.next()) {
            Long bussinessfieldid = rs.getLong("bussinessfieldid");
            Map<String, Long> map = strategyMap.get(bussinessfieldid);
            if (map == null) {
                map = new HashMap<String, Long>();
                strategyMap.put(bussinessfieldid, map);
            }
            String strategyType = rs.getString("strategytype");
            Long strategyid = rs.getLong("id");
            map.put(strategyType, strategyid);
        }
    }

    /**
     * All reads use the hbss route; the extra params bind the ? placeholders in order.
     */
    protected <R> R query(String sql, ResultSetHandler<R> resultHandler, Object... params) {

        return HRDBUtil.query(hbssRoute, sql, params, resultHandler);
    }

    /**
     * Requests a single id for the given table on every call.
     */
    protected Long genLong(String tableName) {
        
        return DBServiceHelper.genLongIds(tableName, 1)[0];
    }

    protected void executeSql(String sql, Object[] param) {
        HRDBUtil.execute(hbssRoute, sql, param);
    }

    protected void updateSql(String sql, Object[] param) {
        HRDBUtil.update(hbssRoute, sql, param);
    }

    /**
     * Sends full INSERT_LIMIT chunks while more than INSERT_LIMIT rows remain, then sends the tail
     * of 1 to INSERT_LIMIT rows. For example, with 20,000 rows it sends rows 0 to 9,999; the check
     * 10,000 + 10,000 < 20,000 then fails, so the tail sends rows 10,000 to 19,999.
     */
    protected void excuteBatch(String sql, List<Object[]> paramList) {

        int size = paramList.size();
        if (size == 0) {
            return;
        }

        int fromIndex = 0;
        List<Object[]> tempParamList = null;
        while (fromIndex + INSERT_LIMIT < size) {
            tempParamList = paramList.subList(fromIndex, fromIndex + INSERT_LIMIT);
            HRDBUtil.executeBatch(hbssRoute, sql, tempParamList);

            // move the fromIndex position
            fromIndex = fromIndex + INSERT_LIMIT;
        }

        tempParamList = paramList.subList(fromIndex, size);
        HRDBUtil.executeBatch(hbssRoute, sql, tempParamList);
    }

    /**
     * Reads strategyMap, so buildStrategyMap must have run first; for a field that is present, a
     * type with no enabled strategy yields null.
     */
    private Long getStrategyIdByHBSSType(Long bussinessFieldId, String strategyType, boolean isEmpStrategy) {

        Map<String, Long> map = strategyMap.get(bussinessFieldId);
        Long strategyid = map.get(strategyType);
        return strategyid;
    }


    /**
     * Calls the haos IHAOSService method getHRBUFromManageRelStratgy with the root id, 0 and the
     * business field id, and returns the "hrbu" entry of the map it returns.
     */
    public DynamicObject getHRBU(Long adminOrgId, long bussinessfieldId) {
        Map<String, Object> resultMap = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSService",
                "getHRBUFromManageRelStratgy", new Object[] { HRBUConstants.TREE_ROOT_ID, 0L, bussinessfieldId});
        DynamicObject hrbu = (DynamicObject) resultMap.get("hrbu");
        return hrbu;
    }
}

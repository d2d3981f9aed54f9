/*
 * Copies the employee and organization management strategy tables into their history tables. Each
 * head row is copied with a new FVID, and each entry row is copied with a new FENTRYID and the
 * FVID of its head's history row. Every table pair takes the same path: read all rows through
 * query, then write them through excuteBatch. A kind's head history must be written before its
 * entries, because the entry read joins that history table.
 */
package kd.hr.hbss.bussiness.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * 管控策略历史数据升级工具类
 */
public class ManageStrategyHisUpgradeHelper extends ManageStrategyUpgradeHelper {

    @Override
    public void upgradeEmpAndOrgStrategyHis() {
        // Order matters here, because each entry step joins the head history table filled just
        // before it. Running an entry step first would leave every FVID at 0.
        upgradeEmpStrategyHis();
        upgradeEmpstrentryHis();
        upgradeOrgstrategyHis();
        upgradeOrgstrentryHis();
    }

    private void upgradeEmpStrategyHis() {
        String sourceTable = "t_hbss_empstrategy";
        String targetTable = "t_hbss_empstrategy_his";
        upgradeHeadHis(targetTable, sourceTable);
    }

    private void upgradeHeadHis(String targetTable, String sourceTable) {
        // (1)构造旧表查询语句
        String selectSql = "select FID,FADMINORGID,FSTRATEGYID,FSOURCEORGID,FINHERITEDORGID,FEFFDT,FENABLE,FCREATORID,FCREATETIME from %s";

        // (2)读取旧表数据
        selectSql = String.format(selectSql, sourceTable);
        List<Object[]> paramList = query(selectSql, rs -> {
            // getRow() is 0 before the first next(), so this capacity is only a hint. The list
            // grows with each row and holds the whole table in memory before the insert.
            List<Object[]> list = new ArrayList<>(rs.getRow());
            while (rs.next()) {
                Object[] param = buildHeadHisParam(rs, targetTable);
                list.add(param);
            }
            return list;
        });

        // (3)插入新表
        String insertSql = "insert into %s (FVID,FID,FADMINORGID,FSTRATEGYID,FSOURCEORGID,FINHERITEDORGID,FEFFDT,FENABLE,FCREATORID,FCREATETIME)values(?,?,?,?,?,?,?,?,?,?)";
        insertSql = String.format(insertSql, targetTable);
        // excuteBatch gets one Object[] per source row, in the column order of insertSql.
        excuteBatch(insertSql, paramList);
    }

    /**
     * Fills 10 values in the order of the insert column list, so a new column must go at the same
     * position in both. SQL NULL reads as 0 in long columns and as null in timestamp or string
     * columns.
     */
    private Object[] buildHeadHisParam(ResultSet rs, String tableName) throws Exception {
        Object[] param = new Object[10];
        int index = 0;
        // A new version id is generated per row, keyed by the target table. FID keeps the source
        // id, so the entry join can find this row.
        param[index++] = genLong(tableName); // FVID
        param[index++] = rs.getLong("FID");
        param[index++] = rs.getLong("FADMINORGID");
        param[index++] = rs.getLong("FSTRATEGYID");
        param[index++] = rs.getLong("FSOURCEORGID");
        param[index++] = rs.getLong("FINHERITEDORGID");
        param[index++] = rs.getTimestamp("FEFFDT");
        param[index++] = rs.getString("FENABLE");
        param[index++] = rs.getLong("FCREATORID");
        param[index++] = rs.getTimestamp("FCREATETIME");
        return param;
    }

    private void upgradeEmpstrentryHis() {
        String targetTable = "t_hbss_empstrentry_his";
        String[] sourceTable = new String[]{"t_hbss_empstrentry", "t_hbss_empstrategy_his"};
        this.upgradeEntryHis(targetTable, sourceTable);
    }

    /**
     * sourceTable[0] is the entry table and sourceTable[1] is the head history table whose FVID is
     * joined on FID. Callers must pass both, in that order.
     */
    private void upgradeEntryHis(String targetTable, String... sourceTable) {
        // (1)构造旧表查询语句
        String selectSql = "select headHis.FVID FVID,entry.FADMINORGID FADMINORGID,entry.FBUSSINESSFIELDID FBUSSINESSFIELDID, entry.FSTRATEGYID FSTRATEGYID,entry.FINHERITEDORGID FINHERITEDORGID,entry.FHRBUID FHRBUID,entry.FSOURCEORGID FSOURCEORGID, entry.FSTRATEGYENTRYTYPE FSTRATEGYENTRYTYPE,entry.FSOURCEENTRYID FSOURCEENTRYID,entry.FENABLE FENABLE,entry.FLEFFDT FLEFFDT,entry.FEFFDT FEFFDT,entry.FSEQ FSEQ from %s entry left join %s headHis on headHis.fid = entry.fid";

        // (2)读取旧表数据
        selectSql = String.format(selectSql, sourceTable[0], sourceTable[1]);
        // Because of the left join, an entry with no matching head history row is still copied,
        // with its FVID read as 0.
        List<Object[]> paramList = query(selectSql, rs -> {
            List<Object[]> list = new ArrayList<>(rs.getRow());
            while (rs.next()) {
                Object[] tempParam = buildEntryHisParam(rs, targetTable);
                list.add(tempParam);
            }
            return list;
        });

        // (3)插入新表
        String insertSql = "insert into %s(FENTRYID,FVID,FADMINORGID,FBUSSINESSFIELDID,FSTRATEGYID,FINHERITEDORGID,FHRBUID,FSOURCEORGID,FSTRATEGYENTRYTYPE,FSOURCEENTRYID,FENABLE,FLEFFDT,FEFFDT,FSEQ) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        insertSql = String.format(insertSql, targetTable);
        excuteBatch(insertSql, paramList);
    }

    private Object[] buildEntryHisParam(ResultSet rs, String tableName) throws Exception {
        // Positions 0 to 13 match the insert column list. FSEQ is read with getInt, so a null
        // sequence becomes 0.
        Object[] param = new Object[14];
        //FENTRYID
        param[0] = genLong(tableName);
        //FVID
        param[1] = rs.getLong("FVID");
        //FADMINORGID
        param[2] = rs.getLong("FADMINORGID");
        //FBUSSINESSFIELDID
        param[3] = rs.getLong("FBUSSINESSFIELDID");
        //FSTRATEGYID
        param[4] = rs.getLong("FSTRATEGYID");
        //FINHERITEDORGID
        param[5] = rs.getLong("FINHERITEDORGID");
        //FHRBUID
        param[6] = rs.getLong("FHRBUID");
        //FSOURCEORGID
        param[7] = rs.getLong("FSOURCEORGID");
        //FSTRATEGYENTRYTYPE
        param[8] = rs.getString("FSTRATEGYENTRYTYPE");
        //FSOURCEENTRYID
        param[9] = rs.getLong("FSOURCEENTRYID");
        //FENABLE
        param[10] = rs.getString("FENABLE");
        //FLEFFDT
        param[11] = rs.getTimestamp("FLEFFDT");
        //FEFFDT
        param[12] = rs.getTimestamp("FEFFDT");
        //FSEQ
        param[13] = rs.getInt("FSEQ");
        return param;
    }

    private void upgradeOrgstrategyHis() {
        String sourceTable = "t_hbss_orgstrategy";
        String targetTable = "t_hbss_orgstrategy_his";
        upgradeHeadHis(targetTable, sourceTable);
    }

    /**
     * Follows the employee entry pattern, joining the organization head history written by
     * upgradeOrgstrategyHis.
     */
    private void upgradeOrgstrentryHis() {
        String targetTable = "t_hbss_orgstrentry_his";
        String[] sourceTable = new String[]{"t_hbss_orgstrentry", "t_hbss_orgstrategy_his"};
        this.upgradeEntryHis(targetTable, sourceTable);
    }
}

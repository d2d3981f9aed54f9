/*
 * Copies a table's rows from a source database route to a target route during an upgrade. A
 * subclass fills the four public fields, then calls moveAllTableData or moveDiffTableData from its
 * excute method. Both skip the copy if any field is empty or if the two routes share one database
 * configuration. The full copy runs only when the target table is empty. The diff copy checks each
 * source row by key and inserts only the rows the target lacks.
 */
package kd.hr.hbss.bussiness.upgrade;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//升级时把表数据从源库插入到目标库
public abstract class UpgradeByCrossDatabaseService {
    private static final Log logger = LogFactory.getLog(UpgradeByCrossDatabaseService.class);

    public String tableStr = null;//要插入的表名

    public String srcDBRoutKey = null; //要查询的数据库

    public String tarDBRoutKey = null; //要插入的数据库

    /**
     * Comma-separated column list, used verbatim in the select and insert SQL. It is also split on
     * commas into the labels read from each source row.
     */
    public String colunmFileds = null; //表字段

    /**
     * 执行新的数据的插入的SQL
     */
    private void updateTarDatabase(String tableStr, String srcDBRoutKey, String tarDBRoutKey, String colunmFileds, boolean isBydiff) throws Exception {

        // Missing input is only logged. The method returns without error and nothing is copied.
        if (StringUtils.isEmpty(tableStr) || StringUtils.isEmpty(srcDBRoutKey) || StringUtils.isEmpty(tarDBRoutKey) || StringUtils.isEmpty(colunmFileds)) {
            logger.info("跨库迁移参数错误:" + tableStr + srcDBRoutKey + tarDBRoutKey + colunmFileds);
            return;
        }
        if (isSingleDataBase(srcDBRoutKey, tarDBRoutKey)) {//源库与目标库是同一个数据库时无需迁移
            logger.info("未分库无需迁移:" + tableStr + srcDBRoutKey + tarDBRoutKey + colunmFileds);
            return;
        }
        StringBuilder selectStrBf = new StringBuilder("select ").append(colunmFileds).append(" from ").append(tableStr);
        if (isBydiff) {
            String qFilterId = "FID";
            // This is a substring test, so a list such as "FID,FPKID,FNAME" keys on FPKID even
            // though FID is also present.
            if (colunmFileds.contains("FPKID")) {
                qFilterId = "FPKID";
            }
            // Copied into a local variable so the anonymous handler below can capture it.
            String finalQFilterId = qFilterId;
            DB.query(DBRoute.of(srcDBRoutKey), selectStrBf.toString(), new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet resultSet) throws Exception {
                    // Each source row costs one lookup on the target and at most one insert, so
                    // work grows linearly with the source row count.
                    while (resultSet.next()) {
                        insertDataByDiff(tarDBRoutKey, tableStr, colunmFileds, resultSet, finalQFilterId);
                    }
                    return null;
                }
            });
        } else {
            // isNeedMove is true only when the target table has no rows. A single existing row
            // blocks the whole full copy.
            if (!isNeedMove(tarDBRoutKey, tableStr, null)) {
                logger.info("目表库已存在该数据无需迁移:" + tableStr + srcDBRoutKey + tarDBRoutKey + colunmFileds);
                return;
            }
            DB.query(DBRoute.of(srcDBRoutKey), selectStrBf.toString(), new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet resultSet) throws Exception {
                    while (resultSet.next()) {
                        insertData(tarDBRoutKey, tableStr, colunmFileds, resultSet);
                    }
                    return null;
                }
            });
        }

    }

    private void insertData(String tarDBRoutKey, String tableStr, String colunmFileds, ResultSet resultSet) throws SQLException {

        // For example, "FID,FNAME" gives "insert into T (FID,FNAME)  VALUES (?,?)", with params
        // filled from the current row's FID and FNAME values in the same order.
        String[] filed = colunmFileds.split(",");
        Object[] params = new Object[filed.length];
        StringBuilder insertStr = new StringBuilder("insert into ").append(tableStr).append(" (").append(colunmFileds).append(")  VALUES (");
        for (int i = 0; i < filed.length; i++) {
            if (i > 0) {
                insertStr.append(",");
            }
            insertStr.append("?");
            params[i] = resultSet.getObject(filed[i]);
        }
        insertStr.append(")");
        // Each row is inserted by its own execute call against the target route.
        DB.execute(DBRoute.of(tarDBRoutKey), insertStr.toString(), params);

    }

    private void insertDataByDiff(String tarDBRoutKey, String tableStr, String colunmFileds, ResultSet resultSet, String qFilterColunm) throws SQLException {
        StringBuilder selectStrBf = new StringBuilder("select ").append(colunmFileds).append(" from ").append(tableStr).append(" where ").append(qFilterColunm).append("=?");
        // The key value comes from the current source row and is bound as the single parameter of
        // the target lookup.
        try (DataSet dataSet = DB.queryDataSet("", DBRoute.of(tarDBRoutKey), selectStrBf.toString(), new Object[]{resultSet.getObject(qFilterColunm)})) {
            // A row is inserted only when no target row has the same key. Existing target rows are
            // never updated.
            if (dataSet.isEmpty()) {
                insertData(tarDBRoutKey, tableStr, colunmFileds, resultSet);
            }
        }
    }

    //是否在单库情况
    private boolean isSingleDataBase(String srcDBRoutKey, String tarDBRoutKey) throws Exception {
        // Both connections are opened only to compare their database configurations, and are
        // closed right after.
        DelegateConnection sourceConnection = TX.getConnection(srcDBRoutKey, false);
        DelegateConnection targetConnection = TX.getConnection(tarDBRoutKey, false);
        boolean sameDB = sourceConnection.getDBConfig().canSharing(targetConnection.getDBConfig());
        sourceConnection.close();
        targetConnection.close();
        return sameDB;
    }

    /**
     * Implementations set tableStr, srcDBRoutKey, tarDBRoutKey and colunmFileds, then call one of
     * the move methods below.
     */
    public abstract void excute();

    protected void moveAllTableData() throws Exception {
        updateTarDatabase(tableStr, srcDBRoutKey, tarDBRoutKey, colunmFileds,false);
    }

    protected void moveDiffTableData() throws Exception {
        updateTarDatabase(tableStr, srcDBRoutKey, tarDBRoutKey, colunmFileds,true);
    }

    /**
     * filterStr is appended verbatim after the table name, so a non-null value must supply its own
     * leading " where" clause. The only shown caller passes null.
     */
    private boolean isNeedMove(String tarDBRoutKey, String tableStr, String filterStr) {
        StringBuilder selectStrBf = new StringBuilder("select 1 from ").append(tableStr);
        if (filterStr != null) {
            selectStrBf.append(filterStr);
        }
        try (DataSet dataSet = DB.queryDataSet("upgradeData", DBRoute.of(tarDBRoutKey), selectStrBf.toString())) {
            return dataSet.isEmpty();
        }
    }
}

/*
 * Upgrade-service hook that runs after the upgrade SQL. It gives the helper a fresh UpgradeResult
 * whose log starts with a localized start message and returns that result. The helper records step
 * failures in the result itself; any exception that escapes is wrapped in a KDException with the
 * SQL error code.
 */
package kd.hr.hbss.bussiness.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class ManageStrategyUpgradeServiceImpl implements IUpgradeService {
    
    private ManageStrategyUpgradeHelper upgradeHelper = new ManageStrategyHisUpgradeHelper();
    
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            result.setLog(ResManager.loadKDString("开始执行管理关系策略升级","ManageStrategyUpgradeServiceImpl_0",
                    "hrmp-hbss-business", new Object[0]));
            upgradeHelper.excute(result);
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage())});
        }
    }
}

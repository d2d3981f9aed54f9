/*
 * Runs the administrative-organization management-strategy history upgrade after the upgrade SQL
 * has executed. It writes a start message to the result, passes the same result to the helper,
 * then appends an end message. Any failure marks the result failed and is rethrown.
 */
package kd.hr.hbss.bussiness.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class OrgManageStrategyHisUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            result.setLog(ResManager.loadKDString("开始执行行政组织管理关系策略历史升级","OrgManageStrategyHisUpgradeService_0","hrmp-hbss-business"));
            OrgManageStrategyHisUpgradeHelper helper = new OrgManageStrategyHisUpgradeHelper();
            helper.excute(result);
            // Appending to getLog() keeps any log text the helper wrote between the start and end
            // messages, instead of overwriting it.
            result.setLog(result.getLog()+ResManager.loadKDString("行政组织管理关系策略历史升级执行完毕","OrgManageStrategyHisUpgradeService_1","hrmp-hbss-business"));
        }catch(Exception e) {
            // 设置升级结果为失败
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            // The exception is rethrown after the result is marked failed, so the return below is
            // reached only on success, and callers see the exception rather than this result.
            throw new KDException(e,BosErrorCode.sQL, String.format("Error:%s", e.getMessage()) );
        }
        return result;
    }
}

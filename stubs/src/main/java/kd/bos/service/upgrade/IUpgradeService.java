package kd.bos.service.upgrade;

/** Stand-in for the host platform: a service the upgrade framework calls after an app's SQL scripts ran. */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}

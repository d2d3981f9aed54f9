package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform: the licence service. There is no licence server here, so every
 * request is refused.
 */
public class LicenseServiceHelper {

    /** Would give the users the licence groups of these apps' entities; always refused. */
    public static void addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntities) {
        throw new KDBizException("The licence server refused to add licence groups for users " + userIds + ".");
    }
}

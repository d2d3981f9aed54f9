/*
 * Reads a user's permission file and its enabled jurisdiction-org entries through
 * HRBaseServiceHelper queries, then flattens them into a list of org IDs. getOrgListFromPermFiles
 * drives the flow: it checks that the permission file is enabled, loads the user's entries, splits
 * them by containssub, and expands the subordinate-inclusive ones through HRPermServiceHelper. The
 * query methods keep no shared state.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.servicehelper.perm.HRPermServiceHelper;

public class PermFilesServiceHelper {

    /**
     * 根据用户Id 获取启用的管辖范围
     */
    public static DynamicObject[] getPermAdminorgEntrysByUserId(Long userId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permorgentry");
        QFilter userFilter = new QFilter("user", "=", userId);
        // The literal "1" marks an enabled entry. The same value is used for the permfile-based
        // query and for the permission file's enable check.
        QFilter statusEnabel = new QFilter("status", "=", "1");

        return serviceHelper.query("adminorg, user, status, containssub, id, permfile", new QFilter[]{userFilter, statusEnabel});
    }

    /**
     * 根据员工权限档案ID 获取启用的管辖范围
     */
    public static DynamicObject[] getPermAdminorgEntrysByPermfileId(Long permfileId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permorgentry");
        QFilter permfileFilter = new QFilter("permfile", "=", permfileId);
        QFilter statusEnabel = new QFilter("status", "=", "1");

        return serviceHelper.query("adminorg, user, status, containssub, id, permfile", new QFilter[]{permfileFilter, statusEnabel});
    }

    /**
     * 根据用户Id获取员工权限档案
     */
    public static DynamicObject getPermFileByUserId(Long userId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permfiles");
        QFilter userFilter = new QFilter("user", "=", userId);

        // Only user, enable and org are loaded. The caller treats a null result as having no
        // permission file.
        return serviceHelper.queryOne("user, enable, org", new QFilter[]{userFilter});
    }

    /**
     * 员工权限组织转换（带看下级 + 不带看下级）
     */
    public static List<Long> getOrgListFromPermFiles(Long userId, Boolean isEnabled) {
        List<Long> orgIds = new ArrayList<>();
        List<Long> containsSubOrgIds = new ArrayList<>();
        DynamicObject permFiles = PermFilesServiceHelper.getPermFileByUserId(userId);
        // A missing or disabled permission file returns the empty list before any entries are
        // queried.
        if (permFiles == null || !HRStringUtils.equals("1", permFiles.getString("enable"))) {
            return orgIds;
        }
        // Entries are looked up by user again, not by the id of the permission file just read.
        DynamicObject[] orgEntrys = PermFilesServiceHelper.getPermAdminorgEntrysByUserId(userId);
        for (DynamicObject orgEntry : orgEntrys) {
            boolean containsSub = orgEntry.getBoolean("containssub");
            // Reads the id of the referenced admin org, not the entry's own id.
            Long orgId = orgEntry.getLong("adminorg.id");
            if (containsSub) {// 带看下级
                containsSubOrgIds.add(orgId);
            } else { // 不带看下级
                orgIds.add(orgId);
            }
        }
        // Entries with containssub set are expanded through HRPermServiceHelper, and
        // isEnabled is passed straight through to that call. Entries without it are kept as the
        // single org.
        List<Long> containsOrgIds = new ArrayList<>(HRPermServiceHelper.getSubAdminOrgList(new HashSet<>(containsSubOrgIds), isEnabled));

        // Direct orgs come first and expanded orgs follow. Nothing removes duplicates between the
        // two groups.
        orgIds.addAll(containsOrgIds);
        return orgIds;
    }
}

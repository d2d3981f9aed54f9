/*
 * Works out which administrative organizations and employment-history groups a user may access for
 * an app, entity and permission item, and reads per-form permission configuration. Candidate roles
 * come from the permission-detail tables through raw SQL. They are then narrowed to the user's
 * role assignments whose permission file is enabled, and split by the customenable flag. Roles
 * flagged "0" read grant rows whose permfile is 0, while roles flagged "1" read grant rows tied to
 * the user's enabled permission files. Organization grants can widen to sub-organizations through
 * structure long numbers and shrink through exclusion rows.
 */
package kd.hr.hbss.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 权限查询辅助服务类
 */
public class HRPermServiceHelper {

  /**
   * 查询用户权限文件
   *
   * @param userId long，用户ID
   * @return Set<Long>，生效的权限文件ID集合
   */
  private static Set<Long> queryUserPermFile(Long userId) {
    QFilter userIdFilter = new QFilter("user", QCP.equals, userId);
    QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

    // Only ids are loaded; the set is used as the permfile filter for custom-role grants, so a
    // user with no enabled file gets no custom grants.
    DynamicObject[] permFileDynoArr =
        new HRBaseServiceHelper("hbss_permfiles").queryOriginalArray("id",
            new QFilter[] {userIdFilter, enableFilter});
    Set<Long> permFileSet = Sets.newHashSetWithExpectedSize(permFileDynoArr.length);
    for (DynamicObject permFileDyno : permFileDynoArr) {
      permFileSet.add(permFileDyno.getLong("id"));
    }
    return permFileSet;
  }

  /**
   * 根据权限项查询拥有该权限的角色ID
   *
   * @param appId String，数据包ID
   * @param entityId String，实体ID
   * @param permItemId String，权限项ID
   * @return Set<String>，包含权限项的角色ID集合
   */
  private static Set<String> queryRoleIdSetByPermItem(String appId, String entityId,
      String permItemId) {
    // Joins permission detail to role permission to role and keeps only roles whose enable flag is
    // '1'; the placeholders bind in order appId, entityId, permItemId.
    String sql =
        "select b.froleid as roleid from t_perm_rolepermdetial a inner join t_perm_roleperm b on a.fid = b.fid  inner join t_perm_role c on b.froleid = c.fid  where a.fbizappid = ? and a.fentitytypeid = ? and a.fpermitemid = ? and c.fenable='1'";

    DataSet roleIdDataSet = HRDBUtil.queryDataSet("hr.getRoleIdSetFromPermDetail", DBRoute.permission,
        sql, new Object[] {appId, entityId, permItemId});
    // No rows gives null rather than an empty set, and the dataset is closed first; the caller
    // passes this value straight into its role filter.
    if (Objects.isNull(roleIdDataSet) || !roleIdDataSet.hasNext()) {
      if (roleIdDataSet != null) {
        roleIdDataSet.close();
      }
      return null;
    }
    Set<String> roleIdSet = Sets.newHashSetWithExpectedSize(16);
    // The dataset is read once from start to end and closed after the loop.
    while (roleIdDataSet.hasNext()) {
      roleIdSet.add(roleIdDataSet.next().getString("roleid"));
    }
    roleIdDataSet.close();
    return roleIdSet;
  }

  /**
   * 查询用户角色基本信息
   *
   * @param userId long，用户ID
   * @param appId String，数据包ID
   * @param entityId String，实体ID
   * @param permItemId String，权限项ID
   * @return List<Pair<String, String>>，用户角色基本信息集合
   */
  private static List<Pair<String, String>> queryUserRoleSet(Long userId, String appId,
      String entityId, String permItemId) {
    // Candidate roles from permission detail are intersected with the user's own role assignments
    // whose permission file is enabled.
    Set<String> funcRoleIdSet = queryRoleIdSetByPermItem(appId, entityId, permItemId);
    QFilter[] qfilterArr =
        new QFilter[] {new QFilter("user", QCP.equals, userId),
            new QFilter("role", QCP.in, funcRoleIdSet),
            new QFilter("permfile.enable", QCP.equals, "1")};
    // Each assignment becomes a (role id, customenable) pair; a list is used, so duplicate rows
    // stay as separate pairs.
    DynamicObject[] roleDynoArr =
        new HRBaseServiceHelper("hbss_userrole").queryOriginalArray("role.id,customenable",
            qfilterArr);
    List<Pair<String, String>> roleList = Lists.newArrayListWithExpectedSize(roleDynoArr.length);
    for (DynamicObject roleDyno : roleDynoArr) {
      roleList.add(Pair.of(roleDyno.getString("role.id"), roleDyno.getString("customenable")));
    }
    return roleList;
  }

  /**
   * 查询用户角色基本信息特殊处理（会考虑其他维度）
   *
   * @param userId 用户ID
   * @param appId
   * @param entityId
   * @param permItemId
   * @param isF7 是否是F7加载数据，F7加载数据特殊处理
   * @return 用户角色基本信息集合
   */
  private static List<Pair<String, String>> queryUserRoleSetWithF7Deal(Long userId, String appId,
      String entityId, String permItemId, Boolean isF7) {
    // 非f7数据加载正常查询
    if (!isF7) {
      // Outside F7 loading, only the caller's permission item is queried.
      return queryUserRoleSet(userId, appId, entityId, permItemId);
    }
    // 传入的是该权限项时直接查询
    if (HRStringUtils.equals(permItemId, "47150e89000000ac")) {
      // When the caller passes this fixed item, the fallback chain below is skipped and exactly
      // one query runs.
      return queryUserRoleSet(userId, appId, entityId, permItemId);
    }
    // 依次按固定权限项查询，均无结果时使用传入的权限项
    List<Pair<String, String>> userRoleList = queryUserRoleSet(userId, appId, entityId, "47156aff000000ac");
    if (CollectionUtils.isEmpty(userRoleList)) {
      userRoleList = queryUserRoleSet(userId, appId, entityId, "4715a0df000000ac");
    }
    // 普通权限，查询传过来的item
    if (CollectionUtils.isEmpty(userRoleList)) {
      userRoleList = queryUserRoleSet(userId, appId, entityId, permItemId);
    }
    return userRoleList;
  }

  /**
   * 从角色基本信息集合中查询指定是否定制的角色ID集合
   *
   * @param roleList List<Pair<String, String>>,角色基本信息集合
   * @param customenable String，是否定制
   * @return Set<String>，满足条件的角色ID集合
   */
  private static Set<String> queryRoleSetByCustomable(List<Pair<String, String>> roleList,
      String customenable) {
    // A role lands in the set only when its flag equals the given value exactly. With
    // [(r1,"0"),(r2,"1")] and "0" the result is {r1}; a pair with any other flag, including null,
    // is in neither the "0" set nor the "1" set.
    Set<String> roleSet = Sets.newHashSetWithExpectedSize(roleList.size());
    for (Pair<String, String> role : roleList) {
      if (HRStringUtils.equals(role.getRight(), customenable)) {
        roleSet.add(role.getLeft());
      }
    }
    return roleSet;
  }

  /**
   * 根据权限项查询用户拥有权限的任职经历组ID
   *
   * @param userId long，用户ID
   * @param appId String，数据包ID
   * @param entityId String，实体ID
   * @param permItemId String，权限项ID
   * @param isF7 是否是F7加载数据，F7加载数据特殊处理
   * @return Set<Long>，用户拥有权限的任职经历组ID集合
   */
  public static Set<Long> queryUserEmpGroupSet(Long userId, String appId, String entityId,
      String permItemId, Boolean isF7) {
    // The role pairs are fetched once and shared by the common and custom branches below.
    List<Pair<String, String>> roleList =
        queryUserRoleSetWithF7Deal(userId, appId, entityId, permItemId, isF7);

    // 普通任职经历组查询

    Set<String> commonRoleIdSet = queryRoleSetByCustomable(roleList, "0");
    HRBaseServiceHelper empGroupService = new HRBaseServiceHelper("hbss_roleempgrpperm");
    QFilter roleIdFilter = new QFilter("role", QCP.in, commonRoleIdSet);
    // A permfile of 0 marks a grant that belongs to the role itself, whatever the user's
    // permission file.
    QFilter permFileFilter = new QFilter("permfile", QCP.equals, 0);
    DynamicObject[] commonEmpGroupDynoArr =
        empGroupService.queryOriginalArray("empgrp", new QFilter[] {roleIdFilter, permFileFilter});
    Set<Long> commonEmpGroupSet = Sets.newHashSetWithExpectedSize(commonEmpGroupDynoArr.length);
    for (DynamicObject dyno : commonEmpGroupDynoArr) {
      commonEmpGroupSet.add(dyno.getLong("empgrp"));
    }


    // 定制任职经历组查询
    Set<String> customRoleIdSet = queryRoleSetByCustomable(roleList, "1");
    roleIdFilter = new QFilter("role", QCP.in, customRoleIdSet);
    // Custom grants count only when linked to one of this user's enabled permission files, so one
    // custom role can grant different groups to different users.
    permFileFilter = new QFilter("permfile", QCP.in, queryUserPermFile(userId));
    DynamicObject[] customEmpGroupDynoArr =
        empGroupService.queryOriginalArray("empgrp", new QFilter[] {roleIdFilter, permFileFilter});

    Set<Long> customEmpGroupSet = Sets.newHashSetWithExpectedSize(commonEmpGroupDynoArr.length);
    for (DynamicObject dyno : customEmpGroupDynoArr) {
      customEmpGroupSet.add(dyno.getLong("empgrp"));
    }

    // 汇总普通/定制的结果
    commonEmpGroupSet.addAll(customEmpGroupSet);

    // The common set holds the union of both branches and is returned as a mutable set.
    return commonEmpGroupSet;
  }

  /**
   * 根据权限项查询用户拥有权限的组织，包括（直接查看的管理组织ID，角色包含的组织）
   *
   * @param userId long，用户ID
   * @param appId String，数据包ID
   * @param entityId String，实体ID
   * @param permItemId String，权限项ID
   * @param isEnabled 是否需要获取有效组织
   * @param isF7 是否是F7加载数据，F7加载数据特殊处理
   * @return Set<Long>，用户拥有权限的组织ID集合
   */
  public static Set<Long> queryUserOrgSet(Long userId, String appId, String entityId,
      String permItemId, Boolean isEnabled, Boolean isF7) {
    // Direct grants and role grants are unioned by adding into the direct set, which is then
    // returned.
    Set<Long> directOrgSet = queryUserDirectOrgSet(userId, isEnabled);
    Set<Long> roleOrgSet = queryUserRoleOrgSet(userId, appId, entityId, permItemId, isEnabled, isF7);
    directOrgSet.addAll(roleOrgSet);
    return directOrgSet;
  }

  /**
   * 查询用户拥有直接查看权限的管理组织
   *
   * @param userId Long，用户ID
   * @param isEnabled 是否需要获取有效组织
   * @return Set<Long>，用户拥有直接查看权限的管理组织集合
   */
  private static Set<Long> queryUserDirectOrgSet(Long userId, Boolean isEnabled) {
    Set<Long> resultSet = Sets.newHashSetWithExpectedSize(16);
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_permorgentry");
    // Direct grants are entries for this user with status "1" whose permission file is enabled.
    QFilter userFilter = new QFilter("user", QCP.equals, userId);
    QFilter statusFilter = new QFilter("status", QCP.equals, "1");
    QFilter enableFilter = new QFilter("permfile.enable", QCP.equals, "1");
    QFilter[] filters = null;
    // With isEnabled set, entries pointing at a disabled organization are dropped; with it false,
    // disabled organizations are returned too.
    if (isEnabled) {
      QFilter adminorgEnableFilter = new QFilter("adminorg.enable", QCP.equals, "1");
      filters = new QFilter[] {userFilter, statusFilter, enableFilter, adminorgEnableFilter};
    } else {
      filters = new QFilter[] {userFilter, statusFilter, enableFilter};
    }

    DynamicObject[] orgArr = serviceHelper.query("adminorg, containssub", filters);
    Set<Long> containSubOrgArr = Sets.newHashSetWithExpectedSize(16);
    for (DynamicObject orgDyno : orgArr) {
      Long orgId = orgDyno.getLong("adminorg.id");
      resultSet.add(orgId);
      // The flag is compared as the string "true"; flagged organizations are gathered and expanded
      // in one batch call after the loop.
      if (HRStringUtils.equals("true", orgDyno.getString("containssub"))) {
        containSubOrgArr.add(orgId);
      }
    }

    if (!containSubOrgArr.isEmpty()) {
      // Descendants are fetched with the same isEnabled rule as the direct entries.
      resultSet.addAll(getSubAdminOrgList(containSubOrgArr, isEnabled));
    }



    return resultSet;
  }

  /**
   * 根据权限项查询用户拥有权限的组织
   *
   * @param userId long，用户ID
   * @param appId String，数据包ID
   * @param entityId String，实体ID
   * @param permItemId String，权限项ID
   * @param isEnabled Boolean，是否已启用
   * @param isF7 是否是F7加载数据，F7加载数据特殊处理
   * @return Set<Long>，用户拥有权限的组织ID集合
   */
  private static Set<Long> queryUserRoleOrgSet(Long userId, String appId, String entityId,
      String permItemId, Boolean isEnabled, Boolean isF7) {
    // Same role resolution as for groups; each branch gathers entry ids for exclusions,
    // organizations, and organizations flagged to include their sub-organizations.
    List<Pair<String, String>> roleList =
        queryUserRoleSetWithF7Deal(userId, appId, entityId, permItemId, isF7);

    // 普通组织查询
    Set<String> commonRoleIdSet = queryRoleSetByCustomable(roleList, "0");
    HRBaseServiceHelper roleOrgService = new HRBaseServiceHelper("hbss_roleorg");
    QFilter orgRoleIdFilter = new QFilter("role", QCP.in, commonRoleIdSet);
    QFilter permFileFilter = new QFilter("permfile", QCP.equals, 0);
    QFilter[] filters = {orgRoleIdFilter, permFileFilter};
    // The entry id is kept because exclusion rows reference the grant entry, not the organization.
    DynamicObject[] commonOrgDynoArr = roleOrgService.query("id,org,containssub", filters);

    Set<Long> commonEntryIds = Sets.newHashSetWithExpectedSize(commonOrgDynoArr.length);
    Set<Long> commonOrgs = Sets.newHashSetWithExpectedSize(16);
    Set<Long> commonContainsSubIds = Sets.newHashSetWithExpectedSize(commonOrgDynoArr.length);
    for (DynamicObject org : commonOrgDynoArr) {
      long orgId = org.getLong("org");
      commonEntryIds.add(org.getLong("id"));
      commonOrgs.add(orgId);// 直接有权限的管理组织ID

      if (HRStringUtils.equals("true", org.getString("containssub"))) {
        commonContainsSubIds.add(orgId);
      }
    }

    HRBaseServiceHelper adminOrgService = new HRBaseServiceHelper("haos_adminorg");
    // Disabled directly granted organizations are removed before expansion, but their containssub
    // flag is still kept. As a result, a disabled parent can still contribute its enabled
    // descendants through the expansion below.
    if (isEnabled) {
      QFilter qfilter =
          new QFilter("id", QCP.in, commonOrgs).and("enable", QCP.equals, '0');
      DynamicObject[] disabledOrgArr = adminOrgService.queryOriginalArray("id", qfilter.toArray());
      for (DynamicObject orgDyno : disabledOrgArr) {
        commonOrgs.remove(orgDyno.get("id"));
      }
    }
    if (!commonContainsSubIds.isEmpty()) {
      commonOrgs.addAll(getSubAdminOrgList(commonContainsSubIds, isEnabled));
    }

    // Exclusions are applied after expansion, so an excluded sub-organization is removed even when
    // reached through a parent. For example, org A granted with containssub and child B excluded
    // yields A and A's other descendants, but not B.
    HRBaseServiceHelper excludeOrgService = new HRBaseServiceHelper("hbss_roleorgexclude");

    DynamicObject[] commonExcludeOrgs = excludeOrgService.queryOriginalArray(
        "org", new QFilter("roleorg", QCP.in, commonEntryIds).toArray());
    if (Objects.nonNull(commonExcludeOrgs) && commonExcludeOrgs.length > 0) {
      for (DynamicObject excludeOrg : commonExcludeOrgs) {
        commonOrgs.remove(excludeOrg.getLong("org"));
      }
    }

    // 定制组织查询

    Set<String> customRoleIdSet = queryRoleSetByCustomable(roleList, "1");
    orgRoleIdFilter = new QFilter("role", QCP.in, customRoleIdSet);
    // The custom branch repeats the common steps, but matches grant rows by the user's enabled
    // permission files instead of permfile 0.
    permFileFilter = new QFilter("permfile", QCP.in, queryUserPermFile(userId));
    QFilter[] customFilters = {orgRoleIdFilter, permFileFilter};
    DynamicObject[] customOrgDynoArr =
        roleOrgService.queryOriginalArray("id,org,containssub", customFilters);

    Set<Long> customEntryIds = Sets.newHashSetWithExpectedSize(customOrgDynoArr.length);
    Set<Long> customOrgs = Sets.newHashSetWithExpectedSize(16);
    Set<Long> customContainsSubIds = Sets.newHashSetWithExpectedSize(customOrgDynoArr.length);
    for (DynamicObject org : customOrgDynoArr) {
      long orgId = org.getLong("org");
      customEntryIds.add(org.getLong("id"));
      customOrgs.add(orgId);

      if (HRStringUtils.equals("true", org.getString("containssub"))) {
        customContainsSubIds.add(orgId);
      }
    }

    if (isEnabled) {
      QFilter qfilter =
          new QFilter("id", QCP.in, customOrgs).and("enable", QCP.equals, '0');
      DynamicObject[] disabledOrgArr = adminOrgService.queryOriginalArray("id", qfilter.toArray());
      for (DynamicObject orgDyno : disabledOrgArr) {
        customOrgs.remove(orgDyno.get("id"));
      }
    }
    if (!customContainsSubIds.isEmpty()) {
      customOrgs.addAll(getSubAdminOrgList(customContainsSubIds, isEnabled));
    }
    DynamicObject[] customExcludeOrgs = excludeOrgService.queryOriginalArray(
        "org", new QFilter("roleorg", QCP.in, customEntryIds).toArray());
    if (Objects.nonNull(customExcludeOrgs) && customExcludeOrgs.length > 0) {
      for (DynamicObject excludeOrg : customExcludeOrgs) {
        customOrgs.remove(excludeOrg.getLong("org"));
      }
    }

    // 汇总普通/定制的结果
    commonOrgs.addAll(customOrgs);
    // Exclusions act within their own branch only, so the union above can bring back an
    // organization that was excluded from the common grants if a custom grant covers it.
    return commonOrgs;
  }

  /**
   * 根据BOS管理组织ID查询下属有效子节点组织集合
   *
   * @param orgIds Set<Long>，父节点组织ID集合
   * @param isEnabled Boolean，是否已启用
   * @return Set<Long>，下属的组织ID集合
   */
  public static Set<Long> getSubAdminOrgList(Set<Long> orgIds, Boolean isEnabled) {
    // The base filter matches the parent organizations themselves, so each parent that passes the
    // enable filter is returned along with its descendants.
    QFilter orgIdFilter = new QFilter("adminorg.id", QCP.in, orgIds);
    DynamicObject[] longNumberDys = HRBaseDaoFactory.getInstance("hbos_adminstruct")
        .query("structlongnumber", new QFilter[] {orgIdFilter});
    Set<Long> subOrgIds = Sets.newHashSetWithExpectedSize(16);
    // If no structure row exists for the parents, an empty set is returned and even the parents
    // are left out.
    if (Objects.isNull(longNumberDys) || longNumberDys.length == 0) {
      return subOrgIds;
    }
    for (DynamicObject longNumberDy : longNumberDys) {
      String longNumber = longNumberDy.getString("structlongnumber");
      if (HRStringUtils.isNotEmpty(longNumber)) {
        // The pattern matches every row whose long number begins with the parent's number followed
        // by "!". For example, parent "01!03" matches "01!03!07" and "01!03!07!02" but not
        // "01!030". A parent with an empty long number adds no pattern.
        QFilter longNumberFilter =
            new QFilter("structlongnumber", QCP.like, longNumber + "!" + "%");
        orgIdFilter.or(longNumberFilter);
      }
    }

    QFilter[] filters = null;
    if (isEnabled) {
      QFilter enableFilter = new QFilter("adminorg.enable", QCP.equals, "1");
      filters = new QFilter[] {orgIdFilter, enableFilter};
    } else {
      filters = new QFilter[] {orgIdFilter};
    }
    // The organization id is aliased as "adminorg", which is the name read back in the loop.
    DynamicObjectCollection dyColl =
        HRBaseDaoFactory.getInstance("hbos_adminstruct").queryColl("adminorg.id adminorg", filters,
            null);
    int size = dyColl.size();
    for (int i = 0; i < size; ++i) {
      subOrgIds.add(dyColl.get(i).getLong("adminorg"));
    }
    return subOrgIds;
  }

  public static List<Long> getAllAdminOrgs(Boolean isEnabled) {
    // With isEnabled false the filter array stays null and every organization id is returned,
    // enabled or not.
    QFilter[] filters = null;
    if (isEnabled) {
      QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
      filters = new QFilter[] {enableFilter};
    }
    HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorg");
    DynamicObject[] allOrg = helper.queryOriginalArray("id", filters);
    List<Long> orgList = Lists.newArrayListWithExpectedSize(allOrg.length);
    for (DynamicObject dyno : allOrg) {
      orgList.add(dyno.getLong("id"));
    }
    return orgList;
  }

  public static List<Long> getAllEmpgrp(Boolean isEnabled) {
    // Same rule as for organizations: only an isEnabled of true limits the result to enabled
    // groups.
    QFilter[] filters = null;
    if (isEnabled) {
      QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
      filters = new QFilter[] {enableFilter};
    }
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_empgroup");
    DynamicObject[] allEmpgrp = helper.queryOriginalArray("id", filters);
    List<Long> empgrpList = Lists.newArrayListWithExpectedSize(allEmpgrp.length);
    for (DynamicObject dyno : allEmpgrp) {
      empgrpList.add(dyno.getLong("id"));
    }
    return empgrpList;
  }

  public static Map<String, Object> queryPermConfig(String formId) {
    // Matches the form id against the configuration's entity number field.
    return queryPermConfig(formId, "entitynumber");
  }

  /**
   * 查询权限配置信息，根据查询实体字段查询
   *
   * @param formId
   * @return 权限配置信息
   */
  public static Map<String, Object> queryPermConfigByQueryEntity(String formId) {
    return queryPermConfig(formId, "queryentitynumber");
  }

  /**
   * 查询权限配置信息
   *
   * @param formId
   * @param fieldName 匹配 formId 的字段
   * @return 权限配置信息
   */
  public static Map<String, Object> queryPermConfig(String formId, String fieldName) {
    // These defaults are what callers receive when no enabled configuration row matches: not
    // configured, no filter fields, enabled-org filtering on, and scope "3".
    boolean isAuthConfig = false;
    String adminOrgFilterField = null;
    String empgrpFilterField = null;
    String buFilterField = null;
    String queryEntityNumber = null;
    boolean isAdminOrgEnabled = true;
    String filterScopr = "3";
    HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hbss_permauthconfig");
    String selectFields =
        "pagetype,iscontroladminorg,adminorgfilterfield,iscontrolempgrp,empgrpfilterfield,iscontrolbu,bufilterfield,isadminorgfilterenabled,queryentitynumber,filterscope";
    // Looks up one enabled configuration row whose given field equals formId.
    DynamicObject dyno = configHelper.queryOriginalOne(selectFields,
        new QFilter(fieldName, QCP.equals, formId).and("enable", QCP.equals, "1").toArray());
    if (dyno != null) {
      isAuthConfig = true;
      // 控制组织
      if (dyno.getBoolean("iscontroladminorg")) {
        adminOrgFilterField = dyno.getString("adminorgfilterfield");
      }
      // 控制任职经历组
      if (dyno.getBoolean("iscontrolempgrp")) {
        empgrpFilterField = dyno.getString("empgrpfilterfield");
      }
      // 控制业务单元
      if (dyno.getBoolean("iscontrolbu")) {
        buFilterField = dyno.getString("bufilterfield");
      }

      queryEntityNumber = dyno.getString("queryentitynumber");

      isAdminOrgEnabled = dyno.getBoolean("isadminorgfilterenabled");

      filterScopr = dyno.getString("filterscope");
    }
    // The map always holds the same seven keys, whether or not a configuration row was found.
    Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
    result.put("isauthconfig", isAuthConfig);
    result.put("adminorgfilterfield", adminOrgFilterField);
    result.put("empgrpfilterfield", empgrpFilterField);
    result.put("bufilterfield", buFilterField);
    result.put("queryentitynumber", queryEntityNumber);
    result.put("isadminorgfilterenabled", isAdminOrgEnabled);
    result.put("filterscope", filterScopr);
    return result;
  }

  /**
   * 获取权限方案
   *
   * @return 权限方案查询实体
   */
  public static String queryPermScheme() {
    // Returns the query entity number configured for the fixed form id, or null when no enabled
    // configuration row matches it.
    Map<String, Object> permConfig = HRPermServiceHelper.queryPermConfig("PERM_SCHEME_SELECT");
    return (String) permConfig.get("queryentitynumber");
  }
}

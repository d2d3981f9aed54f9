/*
 * Reads and maintains work roles and the reporting relations between them, and works out each
 * person's administrative superiors. Role lookups query the workroles entity.
 * createNewReportingRelation, the enable and disable methods and deleteReportingRelation maintain
 * reportingrelation rows, whose enable field moves between 1, 0 and 2 while enabledate and
 * disabledate are kept in step. Superiors are found by the single-person
 * getSuperiorByAdministrativeReport or by the batch getSuperiors. Both try an explicitly given
 * role first, then the role of the person's position, then the heads of the person's organization,
 * and take each role's superiors from PersonRoleRelServiceHelper. The class holds no fields;
 * shared state such as the batch result and scratch maps is passed between methods as arguments.
 */
package kd.hr.hbss.bussiness.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.ObjectArrays;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * All members are static and no fields are held, so calls need no setup and no particular order.
 */
public class WorkRolesServiceHelper {
    /**
     * 根据角色id获取部门主管
     *
     * @param roleId 角色id
     * @return 部门主管信息
     */
    public static DynamicObject getMainChargeRoleByRoleId(Long roleId) {
        // Two queries run: first the role's organization, then the enabled head role of that
        // organization.
        Long orgId = getOrgIdByRoleId(roleId);
        return getMainChargeRoleByOrgId(orgId);
    }

    /**
     * 根据角色id获取其组织id
     *
     * @param roleId 角色id
     * @return 组织id
     */
    public static Long getOrgIdByRoleId(Long roleId) {
        // Expects roleId to name an existing role, because the returned row is dereferenced at
        // once.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        String selectFields = "adminorg.id";
        QFilter idFilter = new QFilter("id", QCP.equals, roleId);
        DynamicObject adminOrg = serviceHelper.queryOne(selectFields, new QFilter[]{idFilter});
        return adminOrg.getLong("adminorg.id");
    }

    /**
     * 根据角色id集合获取角色及其组织信息
     *
     * @param roleId 角色id集合
     * @return 角色信息
     */
    public static DynamicObject[] getInfoByRoleId(List<Long> roleId) {
        // Uses an IN filter, so ids with no role are simply absent from the array, and the row
        // order need not follow the order of roleId.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        String selectFields = "id, adminorg.id, adminorg.enable, mainpeoincharge";
        QFilter idFilter = new QFilter("id", QCP.in, roleId);
        return serviceHelper.query(selectFields, new QFilter[]{idFilter});
    }

    /**
     * 获取角色基本信息
     * @param roleId 角色id
     * @return 角色信息
     */
    public static DynamicObject getRoleByRoleId(Long roleId){
        // No enable filter is applied, so a disabled role is returned as well.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        String selectFields = "number, name, mainpeoincharge, roletype, createtype, teamtype, adminorg, enable";
        QFilter idFilter = new QFilter("id", QCP.equals, roleId);
        return serviceHelper.queryOne(selectFields, new QFilter[]{idFilter});
    }

    /**
     * 获取组织部门主管信息
     * @param orgId 组织id
     * @return 部门主管角色信息
     */
    public static DynamicObject getMainChargeRoleByOrgId(Long orgId) {
        // The three filters are combined: the organization, enabled (enable is stored as the
        // string 1) and flagged as head. queryOne yields a single row, so if an organization had
        // several enabled head roles only one of them comes back.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        String selectFields = "name, mainpeoincharge, id, adminorg.id";

        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter mainChargeFilter = new QFilter("mainpeoincharge", QCP.equals, true);
        return serviceHelper.queryOne(selectFields, new QFilter[]{orgFilter, enableFilter, mainChargeFilter});
    }

    /**
     * 根据组织id获取角色信息
     *
     * @param orgId 组织id
     * @return 角色信息
     */
    public static DynamicObject[] getRoleByOrgId(Long orgId) {
        // Returns every enabled role of the organization, heads and non-heads alike;
        // getSuperiorIdsByOrgId walks this list and checks mainpeoincharge itself.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        String selectFields = "name, mainpeoincharge, id";
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return serviceHelper.query(selectFields, new QFilter[]{orgFilter, enableFilter});
    }

    public static DynamicObject[] getRoleByPositionId(List<Long> positionIds,String selProps) {
        // The caller chooses the loaded fields through selProps; only enabled roles whose position
        // is in positionIds are returned.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");

        QFilter positionFilter = new QFilter("position", QCP.in, positionIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return serviceHelper.query(selProps, new QFilter[]{positionFilter, enableFilter});
    }

    public static DynamicObject[] getAllRoleByOrgId(Long orgId) {
        // Same query as getRoleByOrgId but without the enable filter, so disabled roles of the
        // organization are included.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        String selectFields = "name, mainpeoincharge, id";
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        return serviceHelper.query(selectFields, new QFilter[]{orgFilter});
    }

    /**
     * 新建人员关系表的汇报关系
     *
     * @param role 角色的数据库实体
     */
    public static void createNewReportingRelation(DynamicObject role,Long adminorgId, DynamicObject parentRole, String enable) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");

        // Does nothing unless both role and parentRole are given; otherwise it builds one new
        // relation row from role to parentRole and saves it.
        if (role != null && parentRole != null) {
            Long orgId = role.getLong("adminorg.id");
            // A non-null, non-zero adminorgId overrides the role's own organization. For example,
            // a role in org 10 called with adminorgId 20 is recorded under org 20, and its company
            // is looked up for org 20.
            if (null != adminorgId && adminorgId !=0 ) {
                orgId = adminorgId;
            }

            // The parent's organization always comes from parentRole; only the child's
            // organization can be overridden.
            Long parentOrgId = parentRole.getLong("adminorg.id");
            // 获取公司信息，记录公司
            DynamicObject company = StrategyServiceHelper.getCompanyByAdminOrgId(orgId, false);
            // The company stays 0 when the organization resolves to no company.
            Long companyId = 0L;
            if (company != null) {
                companyId = company.getLong("id");
            }

            // 获取上级人员公司
            Long parentCompanyId = getParentCompanyId(orgId, parentOrgId, companyId);

            // The row is created empty from the entity metadata and filled field by field.
            // Reporting type 1010 is the type that enableReportingRelation,
            // batchEnableReportingRelation and getReportingRelationByRoleId filter on.
            DynamicObject reportRel = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_reportingrelation"));
            // 角色id写入
            reportRel.set("role", role.getLong("id"));
            reportRel.set("company", companyId);
            reportRel.set("reportingtype", "1010");
            reportRel.set("adminorg", orgId);
            reportRel.set("parent", parentRole.getLong("id"));
            reportRel.set("parentadmin", parentOrgId);
            reportRel.set("parentcompany", parentCompanyId);
            // Only roles whose createtype is 2 get a position copied in. For such a role, a
            // position pointing back at it through workrole must exist, since the lookup result is
            // read directly; the same holds for the parent below.
            if (HRStringUtils.equals(role.getString("createtype"), "2")) {
                DynamicObject position = getPositionByRoleId(role.getLong("id"));
                reportRel.set("position", position.getLong("id"));
            }

            if (HRStringUtils.equals(parentRole.getString("createtype"), "2")) {
                DynamicObject position = getPositionByRoleId(parentRole.getLong("id"));
                reportRel.set("parentposition", position.getLong("id"));
            }            // 记录状态
            reportRel.set("enable", enable);
            // Status 1 stamps enabledate and status 0 stamps disabledate; any other value is
            // stored with neither date set.
            if (HRStringUtils.equals("1", enable)) {
                reportRel.set("enabledate", new Date());
            } else if (HRStringUtils.equals("0", enable)) {
                reportRel.set("disabledate", new Date());
            }
            // The relation itself is recorded with createtype 1, whatever the createtype of the
            // two roles.
            reportRel.set("createtype", "1");
            serviceHelper.saveOne(reportRel);
        }
    }

    /**
     * 获取上级人员公司id
     *
     * @param orgId       当前id
     * @param parentOrgId 上级id
     * @param companyId   公司id
     */
    private static Long getParentCompanyId(Long orgId, Long parentOrgId, Long companyId) {
        Long parentCompanyId;
        // When both organizations are the same, the already resolved companyId is reused and no
        // second lookup runs. Otherwise the parent organization's company is fetched, falling back
        // to 0 when none is found, the same default used for the role's own company.
        if (!orgId.equals(parentOrgId)) {
            DynamicObject parentCompany = StrategyServiceHelper.getCompanyByAdminOrgId(parentOrgId, false);
            if (parentCompany != null) {
                parentCompanyId = parentCompany.getLong("id");
            } else {
                parentCompanyId = 0L;
            }
        } else {
            parentCompanyId = companyId;
        }
        return parentCompanyId;
    }

    public static DynamicObject getPositionByRoleId(Long roleId) {
        // Loads the whole position row whose workrole is this role; queryOne returns one row even
        // if several positions point at the same role.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_position");
        QFilter roleFilter = new QFilter("workrole", QCP.equals, roleId);
        return serviceHelper.queryOne(new QFilter[]{roleFilter});
    }

    /**
     * 角色修改为启用时，关联其现有的停用状态的汇报关系
     *
     * @param roleId 角色id
     */
    public static void enableReportingRelation(Long roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, "1010");
        String selectFileds = "id, enable,parent, enabledate, disabledate";
        // Takes the role's single type-1010 relation with the latest disabledate (sorted
        // descending) and does not filter on its current status.
        DynamicObject reportRel = serviceHelper.queryOne(selectFileds, new QFilter[]{roleFilter, reportTypeFilter}, "disabledate desc");
        if (null != reportRel) {
            String roleStatus = reportRel.getString("parent.enable");
            // The relation is re-enabled only when its parent role is enabled; otherwise nothing
            // is written. Re-enabling clears disabledate and stamps enabledate with the current
            // time.
            if (HRStringUtils.equals("1", roleStatus)) {
                reportRel.set("enable", "1");
                reportRel.set("disabledate", null);
                reportRel.set("enabledate", new Date());
                serviceHelper.updateOne(reportRel);
            }
        }
    }

    /**
     * 批量启用汇报关系
     * @param roleIds 角色id集合
     */
    public static void batchEnableReportingRelation(List<Long> roleIds) {
        //停用和已删除状态的汇报关系
        List<String> enableStatus = new ArrayList<>();
        // Statuses 0 and 2 are both candidates, so a relation in either state can be brought back
        // to 1.
        enableStatus.add("0");
        enableStatus.add("2");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter reportRelFilter = new QFilter("role", QCP.in, roleIds);
        QFilter enableStatusFilter = new QFilter("enable", QCP.in, enableStatus);
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, "1010");
        String selectFileds = "id,enable,role.id,parent, enabledate,disabledate";
        Date nowDate = new Date();

        //查询所有汇报关系
        DynamicObject[] dys = serviceHelper.query(selectFileds, new QFilter[]{reportRelFilter, enableStatusFilter, reportTypeFilter});
        // key 角色id，value 汇报关系id，汇报关系的停用时间
        Map<Long, List<Pair<Long, Date>>> reportRelDataMap = new HashMap<>();
        //筛选出每个角色在所有停用、删除状态的汇报关系里停用时间最新的
        reportRelDataFilter(dys, reportRelDataMap);

        // Each map value is a one-element list, so get(0) is the chosen relation. ids ends up with
        // exactly one relation id for each role that had any candidate.
        Set<Map.Entry<Long, List<Pair<Long, Date>>>> entrySet = reportRelDataMap.entrySet();
        Iterator<Map.Entry<Long, List<Pair<Long, Date>>>> reportRelEntries = entrySet.iterator();
        List<Long> ids = new ArrayList<>(reportRelDataMap.size());
        while (reportRelEntries.hasNext()) {
            Map.Entry<Long, List<Pair<Long, Date>>> reportRelEntry = reportRelEntries.next();
            ids.add(reportRelEntry.getValue().get(0).getLeft());
        }

        //查询需要修改的汇报关系
        QFilter reportRelIdFilter = new QFilter("id", QCP.in, ids);
        // Re-queried by id so that only the chosen relations are loaded; roleStatus below is read
        // from the parent role, not from the relation.
        DynamicObject[] reportRels = serviceHelper.query(selectFileds, new QFilter[]{reportRelIdFilter});

        for (DynamicObject reportRel : reportRels) {
            //拿到上级角色的状态
            String roleStatus = reportRel.getString("parent.enable");
            // Relations whose parent role is not enabled keep their status and dates but are still
            // passed to update together with the changed ones. All changed rows share one
            // timestamp.
            if (HRStringUtils.equals("1", roleStatus)) {
                reportRel.set("enable", "1");
                reportRel.set("enabledate", nowDate);
                reportRel.set("disabledate", null);
            }
        }
        //保存
        serviceHelper.update(reportRels);

    }

    /**
     * Keeps, for each role, the candidate with the latest disabledate. A role's first row is
     * stored as is; a later row replaces it only if its own date is non-null and the stored date
     * is null or not later. Example for one role with times t1 < t2: rows (id 4, null), (id 5,
     * t1), (id 6, t2), (id 7, t2) store 4, then 5, then 6, then 7, because equal dates let the
     * later row win. A row with a null date never replaces a stored one.
     */
    private static void reportRelDataFilter(DynamicObject[] dys, Map<Long, List<Pair<Long, Date>>> reportRelDataMap) {
        for (DynamicObject dyc : dys) {
            Long roleId =  dyc.getLong("role.id");
            Long reportRelId = dyc.getLong("id");
            Date disableDate =  dyc.getDate("disabledate");
            Pair<Long, Date> dataPair = Pair.of(reportRelId, disableDate);
            Date newDate = dataPair.getRight();

            if (!reportRelDataMap.containsKey(roleId)) {
                reportRelDataMap.put(roleId, Lists.newArrayList(dataPair));
            } else {
                Date oldDate = reportRelDataMap.get(roleId).get(0).getRight();
                if (null != newDate) {
                    if (null != oldDate) {
                        if (newDate.compareTo(oldDate) >= 0) {
                            reportRelDataMap.put(roleId, Lists.newArrayList(dataPair));
                        }
                    } else {
                        reportRelDataMap.put(roleId, Lists.newArrayList(dataPair));
                    }
                }
            }
        }
    }

    /**
     * The status filter is not-equal 0, so both enabled relations and those in status 2 match, and
     * queryOne returns one of them if a role has both.
     */
    public static DynamicObject getReportingRelationByRoleId (Long roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter enableFilter = new QFilter("enable", QCP.not_equals, "0");
        QFilter reportTypeFilter = new QFilter("reportingtype", QCP.equals, Long.valueOf("1010"));
        String selectFields = "parent, parentadmin, enable";
        return serviceHelper.queryOne(selectFields, new QFilter[]{roleFilter, enableFilter, reportTypeFilter});
    }

    /**
     * 停用汇报关系
     * @param roleId 角色id
     */
    public static void disableReportingRelation(Long roleId) {
        // Runs two passes: first over the role's own enabled relations, then over the enabled
        // relations in which the role is the parent, so links from its subordinates are closed
        // too. Each row gets its own new Date, and relations of every reporting type are affected
        // because no type filter is applied.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        String selectFields = "id, enable, adminorg, disabledate";
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter parentRoleFilter = new QFilter("parent.id", QCP.equals, roleId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // 将角色自身相关的启用汇报关系关闭
        DynamicObject[] reportingRelations = serviceHelper.query(selectFields, new QFilter[]{roleFilter, enableFilter});
        for (DynamicObject reportingRelation : reportingRelations) {
            reportingRelation.set("enable", "0");
            reportingRelation.set("disabledate", new Date());
        }
        // update runs even when the first query finds nothing; the second pass checks the length
        // first instead.
        serviceHelper.update(reportingRelations);

        // 将下级角色相关的启用汇报关系关闭
        reportingRelations = serviceHelper.query(selectFields,new QFilter[]{parentRoleFilter,enableFilter});
        if(reportingRelations.length > 0){
            for (DynamicObject reportingRelation : reportingRelations) {
                reportingRelation.set("enable","0");
                reportingRelation.set("disabledate",new Date());
            }
            serviceHelper.update(reportingRelations);
        }
    }

    /**
     * 角色批量停用,批量设置角色汇报关系的状态为禁用
     * @param roleIds 角色id集合
     */
    public static void batchDisableReportingRelation(List<Long> roleIds) {
        // Runs the same two passes as disableReportingRelation over a set of roles, but with one
        // shared timestamp and a single update of both arrays joined by ObjectArrays.concat.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        String selectFields =  "id, enable, adminorg, disabledate";
        QFilter roleFilter = new QFilter("role", QCP.in, roleIds);
        QFilter parentRoleFilter = new QFilter("parent.id", QCP.in, roleIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        Date nowDate = new Date();
        // 停用启用汇报关系
        DynamicObject[] reportingRelations = serviceHelper.query(selectFields, new QFilter[]{roleFilter, enableFilter});
        for (DynamicObject reportingRelation : reportingRelations) {
            reportingRelation.set("enable", "0");
            reportingRelation.set("disabledate", nowDate);
        }

        // 停用启用下级汇报关系
        DynamicObject[] subReportRelations = serviceHelper.query(selectFields, new QFilter[]{parentRoleFilter, enableFilter});
        for (DynamicObject subReportRelation : subReportRelations) {
            subReportRelation.set("enable", "0");
            subReportRelation.set("disabledate", nowDate);
        }

        // 保存
        DynamicObject[] reportRelations = ObjectArrays.concat(reportingRelations, subReportRelations, DynamicObject.class);
        serviceHelper.update(reportRelations);

    }

    /**
     * 批量停用时，返回具体的下级角色信息
     *
     * @param roleIds 角色id集合
     */
    public static HashMap<String, String> getSubRoleOfNowWorkRole(List<Long> roleIds) {
        // For each role in roleIds that has an enabled relation of its own, builds a comma list of
        // the names of roles reporting to it through enabled relations. Example: role A with id 1
        // and enabled children B and C yields key A with value B,C, including the trailing comma.
        // A role without children gets no entry.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter nowRoleFilter = new QFilter("role.id", QCP.in, roleIds);
        QFilter parentRoleFilter = new QFilter("parent.id", QCP.in, roleIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

        DynamicObject[] subRoles = serviceHelper.query("role,parent", new QFilter[]{parentRoleFilter, enableFilter});
        DynamicObject[] nowRoles = serviceHelper.query("role", new QFilter[]{nowRoleFilter, enableFilter});
        HashMap<String, String> roleNameMap = new HashMap<String, String>();
        // A nested loop runs over both arrays. The map is keyed by role name, so a role with
        // several relations of its own, or two roles sharing a name, write the same key and the
        // last write wins.
        for (DynamicObject nowRole : nowRoles) {
            StringBuilder subRoleNames = new StringBuilder();
            String nowRoleName = nowRole.getString("role.name");
            Long nowRoleId = nowRole.getLong("role.id");
            for (DynamicObject subRole : subRoles) {
                Long subRoleId = subRole.getLong("parent.id");
                if (nowRoleId.equals(subRoleId)) {
                    subRoleNames.append(subRole.get("role.name")).append(',');
                }
            }
            if (subRoleNames.length() > 0) {
                roleNameMap.put(nowRoleName, subRoleNames.toString());
            }
        }
        return roleNameMap;
    }

    public static void deleteReportingRelation(Long roleId) {
        // Deletes only the role's relations in status 2; enabled and disabled ones stay.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter roleFilter = new QFilter("role", QCP.equals, roleId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "2");
        serviceHelper.deleteByFilter(new QFilter[]{roleFilter, enableFilter});
    }

    /*根据岗位id来获取汇报角色信息*/
    public static Long getRoleIdByPositionId(Long positionId) {
        // Returns 0L, not null, when no position has this id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_position");
        String selectFields = "workrole.id";
        QFilter idFilter = new QFilter("id", QCP.equals, positionId);
        DynamicObject position = serviceHelper.queryOne(selectFields, new QFilter[]{idFilter});
        if (position != null) {
            return position.getLong("workrole.id");
        }
        return 0L;
    }

    public static DynamicObjectCollection getRolesByPersonId(Long personId){
        // Returns the person's role assignments from personrolerel, one row per assignment, with
        // only role.id loaded and no effectiveness filter.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
        QFilter personFilter = new QFilter("person", QCP.equals, personId);
        return serviceHelper.queryOriginalCollection("role.id", new QFilter[]{personFilter});
    }

    public static DynamicObjectCollection getRolesHisByPersonId(Long personId){
        // History counterpart of getRolesByPersonId: same person filter on the history entity,
        // also loading iseffective and the date range.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        QFilter personFilter = new QFilter("person", QCP.equals, personId);
        return serviceHelper.queryOriginalCollection("role.id, iseffective, startdate, enddate", new QFilter[]{personFilter});
    }

    /**
     * 行政汇报的计算逻辑
     * 在一个人有多个角色的场景下，有4种汇报关系，主角色，主角色的部门主管，岗位角色，岗位角色的部门主管，将获取到的Map取第一个值
     *
     * @param personId      人员主键
     * @param roleId        用于判断的角色主键
     * @param empposorgrelId 任职经历主键
     * @return 如果roleId不为0，则一定只有一条数据；如果为0，则返回所有汇报角色
     */
    public static Map<Long, List<Long>> getSuperiorByAdministrativeReport(Long personId, Long roleId,  Long empposorgrelId)
    {
        // 获取上级角色id的记录
        Map<Long, List<Long>> result = new HashMap<>();
        // The search stops at the first step that settles: the given roleId, then the role of the
        // relation's position, then the head roles of the relation's organization, then the people
        // holding those head roles. Each step stores at most one entry before returning, so result
        // holds at most one entry.
        List<Long> superiorIds = new ArrayList<>();
        // 获取当前人的人岗角色信息
        DynamicObjectCollection roleColl = getRolesByPersonId(personId);
        List<Long> roleIds= new ArrayList<>();
        // Collects every role the person currently holds; the steps below accept a role only if it
        // is in this list.
        for(DynamicObject roleDyn: roleColl){
            roleIds.add(roleDyn.getLong("role.id"));
        }
        // key主角色，value为上级人员
        Map<Long, List<Long>> personIdMap = PersonRoleRelServiceHelper.getParentPersonIdsByRoleIds(roleIds);

        //新的业务场景，判断主任职返回的角色是否在获取上级角色范围内
        if (getSuperiorIdsByRoleId(roleId, result, roleIds, personIdMap)) {return result;}

        superiorIds = new ArrayList<>();
        // 根据主任职获取上级主管
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_empposorgrel");
        // Uses the relation with id empposorgrelId when one is given, otherwise the primary one;
        // either way only relations with businessstatus 1 qualify.
        QFilter idFilter = new QFilter("person", QCP.equals, personId);
        QFilter statusFilter = new QFilter("businessstatus", QCP.equals, "1");
        QFilter mainQFilter;
        if (empposorgrelId != null) {//此处不在判断是否是主任职
            mainQFilter = new QFilter("id", QCP.equals, empposorgrelId);
        } else {
            mainQFilter = new QFilter("isprimary", QCP.equals, Boolean.TRUE);
        }
        // queryOne picks a single relation; when none matches, the empty result is returned.
        DynamicObject dynamicObject = serviceHelper.queryOne("position, adminorg",
                new QFilter[]{idFilter, statusFilter, mainQFilter});

        // 根据任职的岗位及组织找部门主管
        if (dynamicObject != null) {
            // 首先判断有没有岗位角色
            if (getSuperiorIdsByPositionId(result, roleIds, personIdMap, dynamicObject)) {return result;}
            // 查看本部门的部门主管信息
            if(getSuperiorIdsByOrgId(result, roleIds, personIdMap, dynamicObject)) {return result;}

            // Last step: the persons holding head roles of this organization become the superiors,
            // keyed by the role read from the rows.
            List<Long> orgIds = new ArrayList<>();
            superiorIds = new ArrayList<>();
            orgIds.add(dynamicObject.getLong("adminorg.id"));
            DynamicObject[] personDyn = PersonRoleRelServiceHelper.getMainChargePeoByOrgId(orgIds);
            if (getSuperiorIdsByPersonId(result, superiorIds, personDyn)) {return result;}
        }
        return result;
    }

    /**
     * Adds every head person to superiorIds and takes the role from the last row. A zero role
     * returns true without touching result; any other role stores the list under that role and
     * returns false. The caller returns result in both cases, and a null array returns false.
     */
    private static boolean getSuperiorIdsByPersonId(Map<Long, List<Long>> result, List<Long> superiorIds, DynamicObject[] personDyn) {
        if (personDyn != null) {
            Long mainRoleId = 0L;
            for (DynamicObject person : personDyn) {
                Long mainChargePersonId = person.getLong("person.id");// 组织主管的人岗角色人员主键
                superiorIds.add(mainChargePersonId);
                mainRoleId = person.getLong("role.id");
            }
            // 若角色id为0，则继续下一步
            if (mainRoleId.equals(0L)) {return true;}
            result.put(mainRoleId, superiorIds);
        }
        return false;
    }

    /**
     * Walks the organization's enabled roles and skips non-head roles. If the person holds a head
     * role that has superiors, those superiors are stored and true is returned. If the person
     * holds a head role without superiors, true is returned with result unchanged, which ends the
     * search before the head-person step.
     */
    private static boolean getSuperiorIdsByOrgId(Map<Long, List<Long>> result, List<Long> roleIds, Map<Long, List<Long>> personIdMap, DynamicObject dynamicObject) {
        List<Long> superiorIds;
        Long orgId = dynamicObject.getLong("adminorg.id");
        // 根据当前部门查找部门主管信息
        DynamicObject[] roleDys = getRoleByOrgId(orgId);
        for (DynamicObject roleDyn : roleDys) {
            Long orgRoleId = roleDyn.getLong("id");
            superiorIds = personIdMap.get(orgRoleId);
            Boolean mainCharge = roleDyn.getBoolean("mainpeoincharge");
            //新的业务场景，需读取上级主管角色的上级汇报人
            if (mainCharge && roleIds.contains(orgRoleId) && superiorIds !=null && superiorIds.size() > 0) {
                result.put(orgRoleId,superiorIds);
                return true;
            }
            if (roleIds.contains(orgRoleId) && mainCharge) {return true;}
        }
        return false;
    }

    /**
     * A missing or zero position skips this step; otherwise the position's role counts only when
     * the person holds it and it has at least one superior.
     */
    private static boolean getSuperiorIdsByPositionId(Map<Long, List<Long>> result, List<Long> roleIds, Map<Long, List<Long>> personIdMap, DynamicObject dynamicObject) {
        Long positionId = dynamicObject.getLong("position.id");
        if (positionId != null && !positionId.equals(0L)) {
            Long positionRoleId = getRoleIdByPositionId(positionId);
            List<Long> superiorIds = personIdMap.get(positionRoleId);
            //新的业务场景，需读取上级主管角色的上级汇报人
            if(roleIds.contains(positionRoleId) && superiorIds !=null && superiorIds.size() > 0){
                result.put(positionRoleId,superiorIds);
                return true;
            }
        }
        return false;
    }

    /**
     * A null roleId skips this step. A given role is used only when the person holds it and it has
     * at least one superior, so any other roleId falls through to the position step.
     */
    private static boolean getSuperiorIdsByRoleId(Long roleId, Map<Long, List<Long>> result,List<Long> roleIds, Map<Long, List<Long>> personIdMap) {
        if (roleId != null) {
            List<Long> superiorIds = personIdMap.get(roleId);
            //新的业务场景，需读取上级主管角色的上级汇报人
            if(roleIds.contains(roleId) && superiorIds !=null && superiorIds.size() > 0){
                result.put(roleId,superiorIds);
                return true;
            }
        }
        return false;
    }
    /**
     * 行政汇报
     * 查找 上级人员Id 人员id和汇报角色id的二元组
     * @return 如果roleId不为0，则一定只有一条数据；如果为0，则返回所有汇报角色
     */
    public static Map<Long, Map<Long, List<Long>>> getSuperiors(List<Long> sourcePersonIds, List<Long> sourceRoleIds, List<Long> sourceEmpposorgrelIds) {
        // Batch form of the search. The three lists are aligned by index, so entry i of
        // sourceRoleIds and of sourceEmpposorgrelIds belongs to sourcePersonIds entry i. Persons
        // are tried by role, then by given relation, then by primary relation. result maps a
        // person id to a one-entry map from role id to superior ids, and a person never settled
        // has no key.
        Map<Long, Map<Long, List<Long>>> result = new HashMap<>();
        Map<Long, List<Long>> innerResult = new HashMap<>();
        if (null == sourcePersonIds || sourcePersonIds.size() == 0) {
            return result;
        }
        // copyPersonIds tracks who is still unsettled; the source list stays intact because
        // indexOf on it is needed below to find each person's relation id.
        List<Long> copyPersonIds = new ArrayList<>(sourcePersonIds);
        DynamicObjectCollection dys = getRolesByPersonIds(sourcePersonIds);
        Map<Long,List<Long>> rolePersonMap = new HashMap<>();
        List<Long> allRoles = new ArrayList<>();
        Long personId = -1L,roleId = -1L;
        List<Long> tempList = new ArrayList<>();
        // Rows come ordered by person. rolePersonMap gathers, for each role, every listed person
        // holding it, and allRoles may repeat a role held by several people.
        for(DynamicObject dy:dys){
            personId = dy.getLong("person.id");
            roleId = dy.getLong("role.id");
            allRoles.add(roleId);
            List<Long> personTempList = rolePersonMap.get(roleId);
            if(null != personTempList){
                tempList = personTempList;
                tempList.add(personId);
                rolePersonMap.put(roleId, tempList);
            }else{
                tempList = new ArrayList<>();
                tempList.add(personId);
                rolePersonMap.put(roleId, tempList);
            }
        }
        // 角色对应的上级人员
        Map<Long, List<Long>> roleSuperiorMap = PersonRoleRelServiceHelper.getParentPersonIdsByRoleIds(allRoles);
        List<Long> superiorIds = new ArrayList<>();
        tempList = new ArrayList<>();
        // 按角色id寻找
        if (null != sourceRoleIds) {
            // index walks sourceRoleIds in step with sourcePersonIds, so the role at i is tried
            // only for the person at i; other holders of that role in the batch are not settled
            // here.
            int index = 0;
            for (Long sourceRoleId : sourceRoleIds) {
                superiorIds = roleSuperiorMap.get(sourceRoleId);
                if(allRoles.contains(sourceRoleId)  && superiorIds !=null && superiorIds.size() > 0) {
                    tempList = rolePersonMap.get(sourceRoleId);
                    for (Long person:tempList){
                        if(person.equals(sourcePersonIds.get(index))){
                            // remove is called with a Long, so the object overload removes the
                            // first matching person id, not an element by position.
                            copyPersonIds.remove(person);
                            innerResult.put(sourceRoleId, superiorIds);
                            // innerResult is a shared scratch map: a copy goes into result and the
                            // map is cleared at once, so entries never carry over from one person
                            // to the next.
                            result.put(person,new HashMap<>(innerResult));
                            innerResult.clear();
                            break;
                        }
                    }
                }
                index ++;
            }
        }
        // Everyone is settled by role, so no relation queries are needed.
        if(copyPersonIds.size() == 0){
            return result;
        }
        /**组织相关,所得id使用到*/
        List<Long> findOrgRelPersons = new ArrayList<>(); //根据页面传进来的组织状态id查找时使用到
        List<Long> findOrgRelIds = new ArrayList<>();//根据页面传进来的组织状态id查找时使用到
        if(null != sourceEmpposorgrelIds){
            // A person whose relation id at the same index is -2 is left for the primary-relation
            // pass. indexOf finds the first occurrence, so a repeated person id uses the relation
            // id of its first position.
            int notExsit = -1;
            Long empty = -2L;
            for (Long copyPersonId:copyPersonIds){
                int index = sourcePersonIds.indexOf(copyPersonId);
                if(notExsit == index){
                    continue;
                }
                Long curOrgRelId = sourceEmpposorgrelIds.get(index);
                if(empty.equals(curOrgRelId)){
                    continue;
                }
                findOrgRelPersons.add(copyPersonId);
                findOrgRelIds.add(curOrgRelId);
            }
        }
        // Splits the unsettled persons: those with a given relation id are searched by that id,
        // the rest by their primary relation.
        copyPersonIds.removeAll(findOrgRelPersons);
        // 按照当前任职经历找，即传递了任职经历行号的找
        QFilter filter = new QFilter("id", QCP.in, findOrgRelIds);
        // putSuperiorByOrgRel removes the persons it settles from the list it is given, and both
        // calls write into the same result and innerResult.
        putSuperiorByOrgRel(sourceRoleIds, result, innerResult, findOrgRelPersons, rolePersonMap, roleSuperiorMap, allRoles,
                filter);
        // 按主任职id查找
        filter = new QFilter("isprimary", QCP.equals, Boolean.TRUE);
        putSuperiorByOrgRel(sourceRoleIds, result, innerResult, copyPersonIds, rolePersonMap, roleSuperiorMap,
                allRoles, filter);
        return result;
    }

    /**
     * Turns a list of parameter maps into the three aligned lists the other overload expects,
     * reading the keys id, roleid and empposorgrelid. A value that is not a Long, or is 0, becomes
     * -2 so that indexes stay aligned. Example: [{id:5, roleid:7}, {id:6}] gives persons [5, 6],
     * roles [7, -2] and relations [-2, -2].
     */
    public static Map<Long, Map<Long, List<Long>>> getSuperiors(List<Map<String, Object>> params) {
        List<Long> personIds = new ArrayList<>();
        List<Long> roleIds = new ArrayList<>();
        List<Long> empposorgrelIds = new ArrayList<>();
        // The counters record whether any non-zero Long of each kind was seen.
        int pernum = 0, rolenum = 0, relnum = 0;//参数中是否含有某项
        Long empty = -2L;
        for (Map<String, Object> param : params) {
            Object personId = param.get("id");
            if (personId instanceof Long) {
                if (!personId.equals(0L)) {
                    personIds.add((Long) personId);
                    pernum++;
                } else {
                    personIds.add(empty);
                }

            } else {
                personIds.add(empty);
            }
            Object roleId = param.get("roleid");
            if (roleId instanceof Long) {
                if (!roleId.equals(0L)) {
                    roleIds.add((Long) roleId);
                    rolenum++;
                } else {
                    roleIds.add(empty);
                }

            } else {
                roleIds.add(empty);
            }
            Object empposorgrelId = param.get("empposorgrelid");
            if (empposorgrelId instanceof Long) {
                if (!empposorgrelId.equals(0L)) {
                    empposorgrelIds.add((Long) empposorgrelId);
                    relnum++;
                } else {
                    empposorgrelIds.add(empty);
                }
            } else {
                empposorgrelIds.add(empty);
            }

        }
        // A list with no such value becomes null. Null persons make the other overload return an
        // empty map, and null roles or relations skip those passes; in the example above the
        // relation list becomes null.
        if (pernum == 0) {//如果没有一个有效的personid
            personIds = null;
        }
        if (rolenum == 0) {
            roleIds = null;
        }
        if (relnum == 0) {
            empposorgrelIds = null;
        }
        return getSuperiors(personIds, roleIds, empposorgrelIds);
    }

    /**
     * Settles persons from their active employment relations chosen by filter: first by the roles
     * of the relations' positions, then by the heads of the relations' organizations. personIds is
     * changed in place: persons settled by a position role, or as heads of their own organization,
     * are removed. result and innerResult belong to the caller.
     */
    private static void putSuperiorByOrgRel(List<Long> sourceRoleIds, Map<Long, Map<Long, List<Long>>> result,
                                            Map<Long, List<Long>> innerResult, List<Long> personIds, Map<Long, List<Long>> rolePersonMap, Map<Long, List<Long>> roleSuperiorMap, List<Long> allRoles,
                                            QFilter filter) {
        List<Long> superiorIds;
        // An empty list returns before any query runs.
        if (personIds.size() == 0) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_empposorgrel");
        QFilter idFilter = new QFilter("person", QCP.in, personIds);
        QFilter statusFilter = new QFilter("businessstatus", QCP.equals, "1");
        DynamicObject[] orgReldys = serviceHelper.query("position.id, adminorg.id,person.id",
                new QFilter[]{idFilter, statusFilter, filter});
        // positionList and orgList hold one entry per relation row, repeats included.
        List<Long> positionList = Lists.newArrayListWithExpectedSize(orgReldys.length);
        List<Long> orgList = Lists.newArrayListWithExpectedSize(orgReldys.length);
        Map<Long, List<Long>> orgPersonMap = Maps.newHashMapWithExpectedSize(orgReldys.length);
        Long tempPositionId, tempOrgId, tempPersonId;
        for (DynamicObject orgReldy : orgReldys) {
            tempPositionId = orgReldy.getLong("position.id");
            tempPersonId = orgReldy.getLong("person.id");
            tempOrgId = orgReldy.getLong("adminorg.id");
            positionList.add(tempPositionId);
            orgList.add(tempOrgId);
            // Every person whose relation is in an org is listed under that org, so each of them
            // can be matched by the department-head step.
            if(!orgPersonMap.containsKey(tempOrgId)){
                List<Long> personValues = new ArrayList<>();
                personValues.add(tempPersonId);
                orgPersonMap.put(tempOrgId,personValues);
            }else{
                orgPersonMap.get(tempOrgId).add(tempPersonId);
            }
        }
        //获取拥有岗位主键的角色
        List<Long> positionRoleIds = getRoleIdsByPositionIds(positionList);
        // Position roles take precedence over department heads. A person is resolved here only if
        // one of the persons holds that role (allRoles, as in the single-person form) and the role
        // has superiors. Resolved persons are removed from personIds so the later head step skips them.
        for (Long positionRoleId : positionRoleIds) {
            superiorIds = roleSuperiorMap.get(positionRoleId);
            if (allRoles.contains(positionRoleId)  && superiorIds !=null && superiorIds.size() > 0 ) {
                List<Long> tempPersonList = rolePersonMap.get(positionRoleId);
                // Each holder of the role who is still in personIds is settled and removed; the
                // continue skips persons who belong to the other pass or are already settled.
                for (Long personId:tempPersonList){
                    if(!personIds.contains(personId)){
                        continue;
                    }
                    personIds.remove(personId);
                    innerResult.put(positionRoleId, superiorIds);
                    result.put(personId,new HashMap<>(innerResult));
                    innerResult.clear();
                }
            }
        }
        if(personIds.size() == 0){
            return;
        }
        superiorIds = new ArrayList<>();
        // 看部门主管.
        DynamicObject[] mainChargeDys = getMainChargePeoByOrgId(orgList);
        if (mainChargeDys == null || mainChargeDys.length == 0)
            return;
        // dyOrgId starts at -1 and dyRoleId at 0; the first row overwrites both, and its
        // organization seeds currentOrgId.
        long dyOrgId = -1L;
        long dyRoleId = 0L;
        long currentOrgId = mainChargeDys[0].getLong("role.adminorg.id");
        for(DynamicObject mainChargeDy:mainChargeDys){
            dyOrgId = mainChargeDy.getLong("role.adminorg.id");
            // A row of the current organization joins the group; a different organization, or an
            // organization id of 0, closes it. Example with rows (org 10, person 1), (org 10,
            // person 2), (org 20, person 3): persons 1 and 2 form org 10's group, which is flushed
            // when the org 20 row arrives, and person 3 forms the last group, flushed after the
            // loop.
            if(currentOrgId == dyOrgId  && dyOrgId!=0L ){
                superiorIds.add(mainChargeDy.getLong("person.id"));
            }else {
                // The group for currentOrgId is complete here. Every still-unresolved person whose
                // relation sits in that org gets the collected heads as superiors. The role key
                // used is dyRoleId, the role of the group's last row (read at the end of the loop).
                List<Long> orgPersonList = orgPersonMap.get(currentOrgId);
                if(null != orgPersonList ){
                    for (Long personId:orgPersonList){
                        if(!personIds.contains(personId)){
                            continue;
                        }
                        // A person who is not among the group's heads gets those heads as
                        // superiors but stays in personIds.
                        if(!superiorIds.contains(personId)){
                            innerResult.put(dyRoleId, superiorIds);
                            result.put(personId,new HashMap<>(innerResult));
                            innerResult.clear();
                        }else{//如果对自己的部门主管，则上级为部门主管对应的岗位或者角色的上级
                            List<Long> mainSuperiorIds = roleSuperiorMap.get(dyRoleId);
                            if(null != mainSuperiorIds && mainSuperiorIds.size() != 0 ){
                                personIds.remove(personId);
                                innerResult.put(dyRoleId, mainSuperiorIds);
                                result.put(personId, new HashMap<>(innerResult));
                                innerResult.clear();
                            }
                        }
                    }
                }
                // Starts the next group with the row that closed the previous one.
                superiorIds = new ArrayList<>();
                superiorIds.add(mainChargeDy.getLong("person.id"));
                currentOrgId = dyOrgId;
            }
            dyRoleId = mainChargeDy.getLong("role.id");
        }
        // The loop flushes a group only when a different organization appears, so the final group,
        // found by the last row's organization, is handled here under the same rules; this block
        // and the one in the loop must be kept in step.
        List<Long> orgPersonList = orgPersonMap.get(dyOrgId);
        if(null != orgPersonList ){
            for (Long personId:orgPersonList){
                if(!personIds.contains(personId)){
                    continue;
                }
                if(!superiorIds.contains(personId)){
                    innerResult.put(dyRoleId, superiorIds);
                    result.put(personId,new HashMap<>(innerResult));
                    innerResult.clear();
                }else{//如果对自己的部门主管，则上级为部门主管对应的岗位或者角色的上级
                    List<Long> mainSuperiorIds = roleSuperiorMap.get(dyRoleId);
                    if(null != mainSuperiorIds && mainSuperiorIds.size() != 0 ){
                        personIds.remove(personId);
                        innerResult.put(dyRoleId, mainSuperiorIds);
                        result.put(personId, new HashMap<>(innerResult));
                        innerResult.clear();
                    }
                }
            }
        }
    }

    /**
     * 获取组织部门主管对应的人岗角色，并按组织排序
     * @return DynamicObject 人员id，所属组织id
     */
    private static DynamicObject[] getMainChargePeoByOrgId(List<Long> orgIdList) {
        // Loads only effective assignments to head roles of the listed organizations. The third
        // query argument orders the rows by role.adminorg, which the grouping in
        // putSuperiorByOrgRel needs.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
        // 过滤: 角色是主管 且 角色属于组织 且 有效
        QFilter mainchargeFilter = new QFilter("role.mainpeoincharge", QCP.equals, Boolean.TRUE);
        QFilter orgFilter = new QFilter("role.adminorg", QCP.in, orgIdList);
        QFilter enable = new QFilter("iseffective",QCP.equals, Boolean.TRUE);
        return serviceHelper.query("person.id,role.adminorg.id",
                new QFilter[]{mainchargeFilter,orgFilter,enable},"role.adminorg");
    }

    /**
     * 根据岗位主键集合批量返回对应的角色主键
     * @param positionList 岗位主键集合
     * @return 角色主键集合
     */
    private static List<Long> getRoleIdsByPositionIds(List<Long> positionList) {
        // Returns one role id per position found, in query order rather than positionList order;
        // repeated positions yield one row, so the result can be shorter than the input.
        // selectFields also serves as the property read from each row.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_position");
        String selectFields = "workrole.id";
        QFilter idFilter = new QFilter("id", QCP.in, positionList);
        DynamicObject[] positions = serviceHelper.query(selectFields, new QFilter[]{idFilter});
        List<Long> result = Lists.newArrayListWithExpectedSize(positions.length);
        for(DynamicObject position:positions){
            result.add(position.getLong(selectFields));
        }
        return result;
    }

    private static DynamicObjectCollection getRolesByPersonIds(List<Long> personIds) {
        // Rows are ordered by person id. A null from the query is replaced by an empty collection,
        // which getSuperiors iterates directly.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
        QFilter personFilter = new QFilter("person", QCP.in, personIds);
        String orderFiled = "person.id";
        DynamicObjectCollection dys  = serviceHelper
                .queryOriginalCollection("role.id,person.id", new QFilter[]{personFilter},orderFiled);
        if(dys == null){
            return new DynamicObjectCollection();
        }
        return dys;
    }

    /**
     * 批量获取角色以及上级角色
     * @param roleIds 角色id
     * @param reportType 汇报类型
     * @return 汇报关系
     */
    public static DynamicObject[] getReportRelByRoleIdsAndReportType(Long[] roleIds, String reportType) {
        // Loads only enabled relations of the given type; each row pairs a role with its parent
        // role.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter roleIdFilter = new QFilter("role", QCP.in,roleIds);
        QFilter typeFilter = new QFilter("reportingtype", QCP.equals, reportType);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return serviceHelper.query("role.id, parent.id", new QFilter[]{roleIdFilter, typeFilter,enableFilter});
    }

    /**
     * 根据组织id获取非主管角色信息
     *
     * @param orgId 组织id
     * @return 角色信息
     */
    public static DynamicObject[] getNotMainChargeRoleByOrgId(Long orgId) {
        // Counterpart of getMainChargeRoleByOrgId: the enabled roles of the organization not
        // flagged as head, returning all of them rather than one.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_workroles");
        String selectFields = "name, mainpeoincharge, id, createtype, adminorg";
        QFilter orgFilter = new QFilter("adminorg", QCP.equals, orgId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        QFilter mainChargeFilter = new QFilter("mainpeoincharge", QCP.equals, false);
        return serviceHelper.query(selectFields, new QFilter[]{orgFilter, enableFilter, mainChargeFilter});
    }
}

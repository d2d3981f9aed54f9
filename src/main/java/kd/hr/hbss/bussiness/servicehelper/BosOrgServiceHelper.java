/*
 * Turns HR business-unit records (DynamicObject) into platform OrgParam and ViewSchemaParam
 * requests and submits them through OrgUnitServiceHelper. These requests create, update, enable,
 * disable or delete organisations and their duties within view schemas. The assemble methods map
 * entity fields to parameters, and the sync methods combine those parameters into batches. Before
 * a batch is sent, clearOrgParamList pulls out addDuty requests whose org is already in the target
 * view. The sync methods re-append those requests to the caller's list after the platform call, so
 * callers see every request while the platform receives only new ones. Two methods run their work
 * in a new transaction that is rolled back and rethrown on failure.
 */
package kd.hr.hbss.bussiness.servicehelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OperationType;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbss.common.constants.HRBUConstants;

public class BosOrgServiceHelper {
    /**
     * Used only by the two transactional wrappers, to log the exception message before rolling
     * back.
     */
    private static final Log logger = LogFactory.getLog(BosOrgServiceHelper.class);

    /**
     * Uses each entity's own "id" as a view id and asks HRBUExtServiceHelper which of those views
     * exist, passing the inverted flag. Only the ids that lookup returns go to the platform, so
     * views already in the requested state are left alone. The platform's success flag and error
     * message are copied into a new OperationResult.
     */
    public static OperationResult enableOrgViewSchema(DynamicObject[] hrBuCaDys, boolean enable) {
        // 先查询已存在的视图
        List<Long> viewIdList = Lists.newArrayListWithExpectedSize(hrBuCaDys.length);
        Arrays.stream(hrBuCaDys).forEach(hrbuCaDy -> viewIdList.add(hrbuCaDy.getLong("id")));
        DynamicObject [] existsViews = HRBUExtServiceHelper.getExistsViewsByViewId(viewIdList, !enable);
        List<Long> waitForEnableViewIdList = Lists.newArrayListWithExpectedSize(hrBuCaDys.length);
        Arrays.stream(existsViews).forEach(existsView -> waitForEnableViewIdList.add(existsView.getLong("id")));
        OperationResult operationResult = new OperationResult();
        // 没有需要更新的视图结构则不调
        if(waitForEnableViewIdList.size() == 0) {
            return operationResult;
        }
        OrgApiResult result = OrgUnitServiceHelper.enableOrgViewSchema(waitForEnableViewIdList, enable);
        operationResult.setSuccess(result.isSuccess());
        operationResult.setMessage(result.getErrorMsg());
        return operationResult;
    }


    /**
     * Appends a root-org addDuty request to the caller's paramList, so the list is mutated and
     * grows by one. The view schema param is built from the same entity. After the batch call, a
     * non-zero resolved view id is written back to the entity's "id" field; a zero id leaves the
     * entity untouched.
     */
    public static OrgApiResult syncHRViewSchemaAndOrg(DynamicObject hrBuCaDy, List<OrgParam> paramList) {
        ViewSchemaParam viewSchemaParam = assembleSaveOrgViewSchemaParam(hrBuCaDy);
        paramList.add(assembleOrgRootParamByHRBUCA(hrBuCaDy));
        OrgApiResult orgApiResult = batchSyncHRViewSchemaAndOrg(viewSchemaParam, paramList);
        if(viewSchemaParam.getId() != 0) {
            hrBuCaDy.set("id", viewSchemaParam.getId());
        }
        return orgApiResult;
    }

    /**
     * Each structure becomes an addDuty request appended to the caller's list before the batch
     * call, so paramList ends up holding both its old entries and the new ones.
     */
    public static OrgApiResult batchSyncHRViewSchemaAndOrg(DynamicObject hrBuCaDy, DynamicObject[] allBosOrgStructures, List<OrgParam> paramList) {
        for(DynamicObject structure : allBosOrgStructures){
            OrgParam orgParam = assembleOrgParamByHRBUSync(structure);
            paramList.add(orgParam);
        }
        ViewSchemaParam viewSchemaParam = assembleSaveOrgViewSchemaParam(hrBuCaDy);
        OrgApiResult orgApiResult = batchSyncHRViewSchemaAndOrg(viewSchemaParam, paramList);
        if(viewSchemaParam.getId() != 0) {
            hrBuCaDy.set("id", viewSchemaParam.getId());
        }
        return orgApiResult;
    }

    /**
     * Core sync step, which runs in this order: filter existing addDuty entries, call the
     * platform, resolve the view id, then restore the filtered entries. Whether the view already
     * exists is decided by its number. If it exists, only orgs are synced; if not, the schema and
     * orgs are created in one call.
     */
    public static OrgApiResult batchSyncHRViewSchemaAndOrg(ViewSchemaParam viewSchemaParam, List<OrgParam> orgParamList) {
        OrgApiResult orgApiResult = new OrgApiResult(true);
        // 过滤掉库中已存在的新增操作
        List<OrgParam> existOrgParamList =  clearOrgParamList(orgParamList);
        if(HRBUExtServiceHelper.isExistsViewByViewNumber(viewSchemaParam.getNumber())) {
            // 存在视图,走同步界面接口
           if(orgParamList.size() != 0) {
               orgApiResult = OrgUnitServiceHelper.batchSyncHROrg(orgParamList);
           }
        } else {
            // 不存在时,走同步界面及视图结构接口
            orgApiResult = OrgUnitServiceHelper.batchSyncHRViewSchemaAndOrg(viewSchemaParam, orgParamList);
        }

        // The id is looked up after the platform call so a view created just now is found. Callers
        // read it back through viewSchemaParam.getId().
        long viewId = HRBUExtServiceHelper.getViewIdByNumberId(viewSchemaParam.getNumber());
        viewSchemaParam.setId(viewId);
        // Restores the filtered entries at the end of the list. The list order becomes new
        // requests first, then the already-existing ones. For example, inputs [A(new),
        // B(existing)] come out as [A, B], but [B, A] comes out as [A, B].
        orgParamList.addAll(existOrgParamList);
        return orgApiResult;
    }

    /**
     * Splits orgParamList in place: addDuty entries whose org already sits in the target view are
     * removed from the caller's list and returned.
     */
    private static List<OrgParam> clearOrgParamList(List<OrgParam> orgParamList){
        // Only addDuty requests are checked; update, enable and delete requests always stay in the
        // list.
        List<OrgParam> addDutyOrgParamList = orgParamList.stream().filter(orgParam -> OperationType.addDuty.equals(orgParam.getOperationType())).collect(Collectors.toList());
        List<Object> orgIds = Lists.newArrayListWithExpectedSize(addDutyOrgParamList.size());
        // 将视图编码转成视图id
        List<String> viewNumbers = Lists.newArrayListWithExpectedSize(addDutyOrgParamList.size());
        addDutyOrgParamList.forEach(orgParam -> {
            orgIds.add(orgParam.getId());
            // For addDuty requests, the duty field holds the view number, as set by the assemble
            // methods, so it can be mapped to a view id below.
            viewNumbers.add(orgParam.getDuty());
        });
        // 查询对应编码的视图id
        Map<String, String> viewNumberToIdMap = HRBUExtServiceHelper.getViewNumberToIdMapByNumberIds(viewNumbers);
        // 找出对应的视图结构
        DynamicObject[] bosOrgStructures = HRBUExtServiceHelper.getAllBosOrgStructureByViewsAndStructures(new ArrayList<>(viewNumberToIdMap.values()), orgIds, "asc");
        // 需要删除的组织
        List<OrgParam> waiForRemoveOrgParamList = Lists.newArrayListWithExpectedSize(orgParamList.size());
        // 去查找库中是否存在，存在则移除
        for(OrgParam orgParam : addDutyOrgParamList) {
            // Nested scan costing requests × structures comparisons. A request matching several
            // structures is collected once per match.
            for(DynamicObject bosOrgStructure : bosOrgStructures) {
                long orgId = bosOrgStructure.getLong("org.id");
                String viewId = bosOrgStructure.getString("view.id");
                // A match needs the same org id and the view id resolved from the request's own
                // view number. A view number absent from the map gives null, so that request never
                // matches and stays in the list.
                if(orgId == orgParam.getId() && viewId.equals(viewNumberToIdMap.get(orgParam.getDuty()))) {
                    waiForRemoveOrgParamList.add(orgParam);
                }
            }
        }
        // 移除已存在的组织，只保留数据库中不存在的
        orgParamList.removeAll(waiForRemoveOrgParamList);
        return  waiForRemoveOrgParamList;
    }

    /**
     * @param waitForDisableStructureList    待禁用结构
     * @param waitForEnableStructureList   待启用结构
     * @param waitForUpdateStructureList     待更新结构
     * @param addOrgParams  新增组织
     * @param dataEntity    结构
     * @param resultOrgParamList   更新结果参数集
     */
    public static OrgApiResult batchSyncHROrg(List<DynamicObject> waitForDisableStructureList, List<DynamicObject> waitForEnableStructureList, List<OrgParam> waitForUpdateStructureList, List<OrgParam> addOrgParams, DynamicObject dataEntity, List<OrgParam> resultOrgParamList) {
        List<OrgParam> waitForDisableOrgParamList = Lists.newArrayListWithExpectedSize(waitForDisableStructureList.size());
        waitForDisableStructureList.forEach(structure -> waitForDisableOrgParamList.add(assembleUpdateOrgParamByStructure(structure, OperationType.deleteDuty)));
        List<OrgParam> waitForEnableOrgParamList = Lists.newArrayListWithExpectedSize(waitForEnableStructureList.size());
        waitForEnableStructureList.forEach(structure -> waitForEnableOrgParamList.add(assembleUpdateOrgParamByStructure(structure, OperationType.enableDuty)));
        // 获取过滤掉已存在数据库中的数据
        List<OrgParam> existOrgParamList = clearOrgParamList(addOrgParams);
        // 返回集不去筛选
        resultOrgParamList.addAll(addOrgParams);
        resultOrgParamList.addAll(waitForUpdateStructureList);
        resultOrgParamList.addAll(waitForDisableOrgParamList);
        resultOrgParamList.addAll(waitForEnableOrgParamList);
        // The update variant carries the entity id as the view id, so the platform targets the
        // existing schema instead of creating one.
        ViewSchemaParam viewSchemaParam = assembleUpdateOrgViewSchema(dataEntity);
        OrgApiResult orgApiResult = OrgUnitServiceHelper.batchSyncHRViewSchemaAndOrg(viewSchemaParam, resultOrgParamList);
        resultOrgParamList.addAll(existOrgParamList);
        return orgApiResult;
    }
    public static OrgApiResult batchSyncHROrg(List<OrgParam> orgParamList) {
        return OrgUnitServiceHelper.batchSyncHROrg(orgParamList);
    }

    /**
     * Builds a create-style schema param: no view id is set, the entity id becomes the custom id,
     * and the view type is the fixed value "11".
     */
    public static ViewSchemaParam assembleSaveOrgViewSchemaParam(DynamicObject hrBuCaDy ){
        String name = hrBuCaDy.getString("name");
        ViewSchemaParam param = new ViewSchemaParam();
        param.setCustomId(hrBuCaDy.getLong("id"));
        param.setNumber(hrBuCaDy.getString("number"));
        param.setName(name);
        param.setViewType("11");
        return param;
    }

    /**
     * Identical to the save variant except for setId. The entity's "id" is both the view id and
     * the custom id, so the entity must already hold the view's id.
     */
    public static ViewSchemaParam assembleUpdateOrgViewSchema(DynamicObject hrBuCaDy ){
        String name = hrBuCaDy.getString("name");
        long viewId = hrBuCaDy.getLong("id");
        ViewSchemaParam param = new ViewSchemaParam();
        param.setId(viewId);
        param.setCustomId(hrBuCaDy.getLong("id"));
        param.setNumber(hrBuCaDy.getString("number"));
        param.setName(name);
        param.setViewType("11");
        return param;
    }

    /**
     * Saves the schema with its id set, as an update of an existing view.
     */
    public static OrgApiResult updateOrgViewSchema(DynamicObject hrBuCaDy){
        ViewSchemaParam viewSchemaParam = assembleUpdateOrgViewSchema(hrBuCaDy);
        return OrgUnitServiceHelper.saveOrgViewSchema(viewSchemaParam);
    }


    /**
     * Builds update requests from updateStructures and enableDuty requests from the child
     * structures. These go into the caller's result list after saveList, in that order. Unlike
     * batchSyncHRViewSchemaAndOrg, no existing-duty filtering happens before the single platform
     * call.
     */
    public static OrgApiResult saveOrUpdateOrgUnit(List<OrgParam> saveList ,DynamicObject[] updateStructures,
                                                   List<DynamicObject> enableChildBosOrgStructures,
                                                   List<OrgParam> resultOrgParamList){
        // 需要更新的列表
        List<OrgParam> updateList = Lists.newArrayListWithExpectedSize(updateStructures.length);
        // 需要启用的列表
        List<OrgParam> enableList = Lists.newArrayListWithExpectedSize(enableChildBosOrgStructures.size());
        Arrays.stream(updateStructures).forEach(structure -> updateList.add(assembleUpdateOrgParamByStructure(structure, OperationType.update)));
        enableChildBosOrgStructures.stream().forEach(structure -> enableList.add(assembleUpdateOrgParamByStructure(structure, OperationType.enableDuty)));
        // 将所有的数据放到一起更新
        resultOrgParamList.addAll(saveList);
        resultOrgParamList.addAll(updateList);
        resultOrgParamList.addAll(enableList);
        OrgApiResult orgApiResult = batchSyncHROrg(resultOrgParamList);
        return orgApiResult;
    }

    /**
     * Applies the same operation type to every structure. An empty array still produces a call
     * with an empty list.
     */
    public static OrgApiResult updateOrgUnit(DynamicObject[] bosOrgStructures, OperationType operationType){
        List<OrgParam> list = Lists.newArrayListWithExpectedSize(bosOrgStructures.length);
        Arrays.stream(bosOrgStructures).forEach(bosOrgStructure -> {
            list.add(assembleUpdateOrgParamByStructure(bosOrgStructure, operationType));
        });
        return batchSyncHROrg(list);
    }


    /**
     * 新增动态对象组织结构
     */
    public static List<OrgParam> saveOrgUnit(DynamicObject dy) {
        List<OrgParam> list = new ArrayList<>();
        // requiresNew runs the add in its own transaction. An exception marks it for rollback and
        // is rethrown to the caller, and close in finally ends the transaction on both paths.
        TXHandle txHandle = TX.requiresNew();
        try {
            list = addNewBosOrgUnit(dy);
        } catch (Exception e) {
            logger.error("insertRegularPerson() exception:" + e.getMessage());
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        return list;
    }

    /**
     * A null array returns an empty immutable list without calling the platform.
     */
    public static List<OrgParam> syncViewUnit(DynamicObject[] dys) {
        // 同步组织架构
        return syncNewHRUnit(dys);
    }

    /**
     * As with saveOrgUnit, a failure is logged, rolled back and rethrown.
     */
    public static List<OrgParam> updateViewUnit(DynamicObject[] dys, String bosViewNumber, boolean isBosOrgStruct) {
        // 修改组织架构
        List<OrgParam> paramList = Lists.newArrayListWithExpectedSize(dys.length);
        // Same transaction pattern as saveOrgUnit: the update runs in a new transaction that is
        // closed in finally whether or not it failed.
        TXHandle tx = TX.requiresNew();
        try {
            // 修改组织架构
            paramList = updateViewOrgUnit(dys, bosViewNumber, isBosOrgStruct);
        } catch (Exception e) {
            logger.error("insertRegularPerson() exception:" + e.getMessage());
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        return paramList;
    }

    private static List<OrgParam> addNewBosOrgUnit(DynamicObject dy) {
        // Always a one-element list holding the request built from dy; the same list is what gets
        // added and what is returned.
        List<OrgParam> paramList = Lists.newArrayListWithExpectedSize(1);
        OrgParam orgParam = assembleSaveOrgParamByHRBU(dy);
        paramList.add(orgParam);
        //新增
        OrgUnitServiceHelper.add(paramList);
        return paramList;
    }

    /**
     * Appends one deleteDuty request per record to the caller's list, then sends the whole list,
     * including any entries the caller had already put there. In structure mode the org id comes
     * from "editname" and an empty bosViewNumber falls back to each record's "viewnumber". In
     * plain mode the org id comes from "bosorg" and bosViewNumber is used as given.
     */
    public static OrgApiResult delHRViewOrgUnit(List<OrgParam> paramList, DynamicObject[] dys, String bosViewNumber, boolean isBosOrgStruct){
        if (isBosOrgStruct) {
            for (DynamicObject HRBUDynObj : dys) {
                OrgParam orgParam = assembleDelOrgStructureParamByHRBU(HRBUDynObj, bosViewNumber);
                paramList.add(orgParam);
            }
        } else {
            for (DynamicObject HRBUDynObj : dys) {
                OrgParam orgParam = assembleDelOrgParamByHRBU(HRBUDynObj, bosViewNumber);
                paramList.add(orgParam);
            }
        }
        OrgApiResult orgApiResult = batchSyncHROrg(paramList);
        return orgApiResult;
    }


    /**
     * Builds two parallel lists in which index i pairs a view number with an org id. For example,
     * with an empty bosViewNumber, records {viewnumber:V1, editname:7} and {viewnumber:V2,
     * editname:9} give [V1, V2] and [7, 9].
     */
    public static List<Long> getBosOrgStructureIds(DynamicObject[] dys, String bosViewNumber){
        List<String> bosViewNumbers = Lists.newArrayListWithExpectedSize(dys.length);
        List<Long> bosOrgIds = Lists.newArrayListWithExpectedSize(dys.length);
        for (DynamicObject dy : dys) {
            bosViewNumbers.add(StringUtils.isEmpty(bosViewNumber) ? dy.getString("viewnumber"): bosViewNumber);
            bosOrgIds.add(dy.getLong("editname"));
        }
        return  HRBUExtServiceHelper.getBosOrgStructureIdsByBosOrg(bosViewNumbers, bosOrgIds);
    }

    /**
     * Structure mode builds addDuty-style requests with the structure's org id, while plain mode
     * builds full org requests with the bosorg id. Both kinds are sent through
     * OrgUnitServiceHelper.update in one call.
     */
    private static List<OrgParam> updateViewOrgUnit(DynamicObject[] dys, String bosViewNumber, boolean isBosOrgStruct) {
        List<OrgParam> paramList = Lists.newArrayListWithExpectedSize(dys.length);
        if (isBosOrgStruct) {
            for (DynamicObject hrbuViewDynObj : dys) {
                OrgParam orgParam = assembleUpOrgStructParamByHRBU(hrbuViewDynObj, bosViewNumber);
                paramList.add(orgParam);
            }
        } else {
            for (DynamicObject HRBUDynObj : dys) {
                OrgParam orgParam = assembleUpOrgParamByHRBU(HRBUDynObj);
                paramList.add(orgParam);
            }
        }
        OrgUnitServiceHelper.update(paramList);
        return paramList;
    }

    /**
     * @param HRBUExtDynObj 动态对象数据实体
     * @return 封装后的组织数据实体
     */
    private static OrgParam assembleSaveOrgParamByHRBU(DynamicObject HRBUExtDynObj) {
        // Field keys such as "editsipmlename" are read exactly as the entity defines them.
        String bosOrgName = HRBUExtDynObj.getString("editname");
        String bosOrgNumber = HRBUExtDynObj.getString("editnumber");
        String bosOrgSimpleName = HRBUExtDynObj.getString("editsipmlename");
        DynamicObject parentOrgDynObj = HRBUExtDynObj.getDynamicObject("editparent");
        // With no parent set, the parent id stays 0.
        Long parentId = 0L;
        if (parentOrgDynObj != null) {
            parentId = parentOrgDynObj.getLong("id");
        }
        OrgParam orgParam = new OrgParam();
        orgParam.setName(bosOrgName);
        orgParam.setNumber(bosOrgNumber);

        Map<String, Object> propertyMap = new HashMap<>();
        propertyMap.put("simplename", bosOrgSimpleName);
        orgParam.setPropertyMap(propertyMap);

        // No id is set here, so the request is suited to adding a new org. The org pattern 4 and
        // duty "11" are fixed. assembleUpOrgParamByHRBU reuses this builder and sets the id
        // afterwards.
        orgParam.setParentId(parentId);
        orgParam.setOrgPatternId(4L);
        orgParam.setDuty("11");
        return orgParam;
    }

    /**
     * @param HRBUExtDynObj 动态对象数据实体
     * @return 封装后的组织数据实体
     */
    private static OrgParam assembleDelOrgParamByHRBU(DynamicObject HRBUExtDynObj, String bosViewNumber) {
        // Here "bosorg" is read directly as a long id. The same org id fills both id and
        // customOrgId, and the view number is used as the duty without a fallback.
        Long bosOrgId = HRBUExtDynObj.getLong("bosorg");
        OrgParam orgParam = new OrgParam();
        orgParam.setCustomOrgId(bosOrgId);
        orgParam.setId(bosOrgId);
        orgParam.setDuty(bosViewNumber);
        orgParam.setOperationType(OperationType.deleteDuty);
        return orgParam;
    }


    /**
     * @param HRBUExtViewDynObj 动态对象数据实体
     * @return 封装后的组织数据实体
     */
    private static OrgParam assembleDelOrgStructureParamByHRBU(DynamicObject HRBUExtViewDynObj, String bosViewNumber) {
        OrgParam orgParam = new OrgParam();
        Long bosOrgId = HRBUExtViewDynObj.getLong("editname");
        orgParam.setCustomOrgId(bosOrgId);
        orgParam.setId(bosOrgId);
        // An empty bosViewNumber falls back to the record's own "viewnumber", so records from
        // different views can be removed in one batch.
        orgParam.setDuty(StringUtils.isEmpty(bosViewNumber)? HRBUExtViewDynObj.getString("viewnumber"): bosViewNumber);
        orgParam.setOperationType(OperationType.deleteDuty);
        return orgParam;
    }

    /**
     * newHRUnit 新增组织
     *
     * @param paramList 同步参数列表
     * @return 操作结果
     */
    public static OrgApiResult addNewHRUnit(List<OrgParam> paramList) {
        // Thin pass-through to the batch sync; no filtering of existing duties is applied.
        return batchSyncHROrg(paramList);
    }

    /**
     * 将界面组织实体数据实体转成同步单位接口中的参数OrgParam数据实体
     * assembleOrgParamByHrBuViewExtDy
     *
     * @param hrBuViewExtDys 单位结构数据实体
     * @return 单位组织OrgParam数据实体
     */
    public static List<OrgParam> assembleOrgParamByHrBuViewExtDy(DynamicObject[] hrBuViewExtDys) {
        // Produces one addDuty request per record, keeping the input order.
        List<OrgParam> paramList = Lists.newArrayListWithExpectedSize(hrBuViewExtDys.length);
        for (DynamicObject hrBuViewExtDy : hrBuViewExtDys) {
            OrgParam orgParam = assembleOrgParamByHrBuViewExtDy(hrBuViewExtDy);
            paramList.add(orgParam);
        }
        return paramList;
    }


    /**
     * 将界面组织实体数据实体转成同步单位接口中的参数OrgParam数据实体
     *
     * @param hrBuViewExtDy 单位结构数据实体
     * @return 单位组织OrgParam数据实体
     */
    public static OrgParam assembleOrgParamByHrBuViewExtDy(DynamicObject hrBuViewExtDy) {
        // Here "editname" holds the org object rather than text; its id becomes both the request
        // id and customOrgId.
        DynamicObject orgDy = hrBuViewExtDy.getDynamicObject("editname");
        Long parentId = 0L;
        // "editparent" may hold either an org object or a raw Long id, and both are handled. For
        // example, an object with id 55 gives parentId 55, a Long 55 also gives 55, and null or
        // any other type leaves 0.
        if (hrBuViewExtDy.get("editparent") instanceof DynamicObject) {
            DynamicObject parentOrgDynObj = hrBuViewExtDy.getDynamicObject("editparent");
            if (parentOrgDynObj != null) {
                parentId = parentOrgDynObj.getLong("id");
            }
        } else if (hrBuViewExtDy.get("editparent") instanceof Long) {
            parentId = hrBuViewExtDy.getLong("editparent");
        }
        OrgParam orgParam = new OrgParam();
        orgParam.setId(orgDy.getLong("id"));
        orgParam.setCustomOrgId(orgDy.getLong("id"));
        orgParam.setParentId(parentId);
        String orgViewNumber = hrBuViewExtDy.getString("viewnumber");
        orgParam.setDuty(orgViewNumber);
        orgParam.setOperationType(OperationType.addDuty);
        return orgParam;
    }

    /**
     * 将组织结构实体数据实体转成同步单位接口中的参数OrgParam数据实体
     * opTYpe 操作类型
     *
     * @param bosOrgStructure 单位结构数据实体
     * @return 单位组织OrgParam数据实体
     */
    public static OrgParam assembleUpdateOrgParamByStructure(DynamicObject bosOrgStructure, OperationType operationType) {
        // The parent value may be an org object or any value whose text parses as a long. For
        // example, "1001" becomes 1001L, and null gives 0. A non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        long orgId = bosOrgStructure.getLong("org.id");
        String orgViewNumber = bosOrgStructure.getString("view.number");
        Object parent = bosOrgStructure.get("parent");
        long parentOrgId = 0L;
        if (parent != null) {
            if(parent instanceof DynamicObject) {
                parentOrgId = ((DynamicObject) parent).getLong("id");
            } else {
                parentOrgId = Long.parseLong(parent.toString());
            }
        }
        return assembleUpdateOrgParam(orgId, orgViewNumber, parentOrgId, operationType);
    }


    /**
     * 组装更新组织集合
     *
     * @param orgId      组织id
     * @param viewNumber 组织结构
     * @param parentId   上级组织
     * @return 组织参数
     */
    public static OrgParam assembleUpdateOrgParam(long orgId, String viewNumber, long parentId, OperationType operationType) {
        // The parent id is stored twice: on the request and in a one-entry multi-view map keyed by
        // the view number. viewNumber must not be null, because a TreeMap with natural ordering
        // rejects null keys.
        OrgParam orgParam = new OrgParam();
        orgParam.setId(orgId);
        orgParam.setCustomOrgId(orgId);
        orgParam.setDuty(viewNumber);
        orgParam.setParentId(parentId);
        TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
        OrgDutyView dutyView = new OrgDutyView();
        dutyView.setParentId(parentId);
        multiViewMap.put(viewNumber, dutyView);
        orgParam.setMultiViewMap(multiViewMap);
        orgParam.setOperationType(operationType);
        return orgParam;
    }


    /**
     * 同步组织
     *
     * @param dys dys
     * @return 同步的组织信息
     */
    private static List<OrgParam> syncNewHRUnit(DynamicObject[] dys) {
        // A null array returns an empty list without calling the platform, while an empty array
        // still calls addDuty with an empty list.
        if (null == dys) {
            return Collections.emptyList();
        }
        List<OrgParam> paramList = Lists.newArrayListWithExpectedSize(dys.length);
        for (DynamicObject HRBUDynObj : dys) {
            OrgParam orgParam = assembleOrgParamByHRBUSync(HRBUDynObj);
            paramList.add(orgParam);
        }
        OrgUnitServiceHelper.addDuty(paramList);
        return paramList;
    }

    /**
     * @param structure 动态对象数据实体
     * @return 封装后的组织数据实体
     */
    private static OrgParam assembleOrgParamByHRBUSync(DynamicObject structure) {
        // Org id, parent id and view number are all read through dotted references on the
        // structure, producing an addDuty request for that view.
        OrgParam orgParam = new OrgParam();
        orgParam.setId(structure.getLong("org.id"));
        orgParam.setCustomOrgId(structure.getLong("org.id"));
        orgParam.setParentId(structure.getLong("parent.id"));
        String orgViewNumber = structure.getString("view.number");
        orgParam.setDuty(orgViewNumber);
        orgParam.setOperationType(OperationType.addDuty);
        return orgParam;
    }


    /**
     * @param hrbuExtDy 动态对象数据实体
     * @return 封装后的组织数据实体
     */
    private static OrgParam assembleUpOrgParamByHRBU(DynamicObject hrbuExtDy) {
        // Reuses the full save mapping (name, number, simple name, parent, fixed pattern and duty)
        // and only adds the id of the linked "bosorg" object, turning the create request into an
        // update of that org.
        DynamicObject bosOrgDy = hrbuExtDy.getDynamicObject("bosorg");
        OrgParam orgParam = assembleSaveOrgParamByHRBU(hrbuExtDy);
        orgParam.setId(bosOrgDy.getLong("id"));
        return orgParam;
    }

    /**
     * @param hrbuExtDy 动态对象数据实体
     * @return 封装后的组织数据实体
     */
    private static OrgParam assembleUpOrgStructParamByHRBU(DynamicObject hrbuExtDy, String bosViewNumber) {
        // Builds the view-ext addDuty request, then overrides only the id with the org id of the
        // linked "bosorgstructure". customOrgId keeps the value taken from "editname".
        DynamicObject bosOrgDy = hrbuExtDy.getDynamicObject("bosorgstructure");
        OrgParam orgParam = assembleOrgParamByHrBuViewExtDy(hrbuExtDy);
        orgParam.setId(bosOrgDy.getLong("org.id"));
        return orgParam;
    }


    /**
     * Root request for a business-unit view: the fixed tree-root id and the group org pattern,
     * with the duty set to the entity's number, which is also the view number used by the schema
     * param.
     */
    private static OrgParam assembleOrgRootParamByHRBUCA(DynamicObject dy) {
        OrgParam orgParam = new OrgParam();
        orgParam.setId(HRBUConstants.TREE_ROOT_ID);
        orgParam.setCustomOrgId(HRBUConstants.TREE_ROOT_ID);
        orgParam.setOrgPatternId(HRBUConstants.ORG_PATTERN_GROUP);
        orgParam.setDuty(dy.getString("number"));
        orgParam.setOperationType(OperationType.addDuty);
        return orgParam;
    }


    /**
     * Queries haos_adminorg for the given ids and returns only the "id" and "parent" fields of
     * each match.
     */
    public static DynamicObject[] getAdminOrgByIds (List<Object> idList) {
        HRBaseServiceHelper editEntityHelper = new HRBaseServiceHelper("haos_adminorg");
        QFilter idFilter = new QFilter("id", "in", idList);
        return editEntityHelper.query("id,parent", new QFilter[]{idFilter});
    }
}

/*
 * Supports standard data initialization in four ways: it checks that an entity declares the
 * batchid, initsource and isinited fields; it counts successes and failures in an InitApiResult;
 * it builds a per-row failure message; and it calls a business microservice to delete records or
 * complete their initialization. syncInvokeMservice resolves the cloud, app, service and main
 * entity from the init item's configuration before making the call. After a completion call, the
 * task's finish count grows by either the whole id list or only the successful entries.
 */
package kd.hr.hbss.bussiness.service.init;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.InitApiResult;
import kd.hr.hbss.bussiness.servicehelper.init.InitDataListServiceHelper;

public class InitDataListService {

    private InitDataListService() {

    }

    /**
     * The three fields an entity must declare to pass validateStdInitEntity.
     */
    private static final String KYE_FIELD_BATCHID = "batchid";
    private static final String KYE_FIELD_INITSOURCE = "initsource";
    private static final String KYE_FIELD_ISINITED = "isinited";

    /**
     * 校验标准初始化实体
     */
    public static void validateStdInitEntity(String entityName) throws KDBizException {
        // A null name and a metadata lookup that throws both end in the same "entity not found"
        // exception. The catch turns a lookup failure into that exception, so mainType is non-null
        // beyond that point.
        boolean entityValid = true;
        if (Objects.isNull(entityName)) {
            entityValid = false;
        }
        MainEntityType mainType = null;
        try {
            if (entityValid) {
                mainType = EntityMetadataCache.getDataEntityType(entityName);
            }
        } catch (Exception e) {
            entityValid = false;
        }
        if (!entityValid) {
            throw new KDBizException(String.format(ResManager.loadKDString("找不到实体[%s]", "InitDataListService_1", "hrmp-hbss-business", new Object[0]), entityName));
        }
        // 检查字段
        IDataEntityProperty batchIdProp = mainType.findProperty(KYE_FIELD_BATCHID);
        IDataEntityProperty initsourceProp = mainType.findProperty(KYE_FIELD_INITSOURCE);
        IDataEntityProperty isinitedProp = mainType.findProperty(KYE_FIELD_ISINITED);
        // All three fields must be present; missing any one of them marks the entity as
        // non-standard.
        if (Objects.isNull(batchIdProp) || Objects.isNull(initsourceProp) || Objects.isNull(isinitedProp)) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体[%s]不是标准初始化实体", "InitDataListService_2", "hrmp-hbss-business", new Object[0]), entityName));
        }
    }

    /**
     * Counts the entries whose isSuccess is false and returns 0 when the data map is empty. For
     * example, three entries with one failure give 1.
     */
    public static int getApiRstErrorNum(InitApiResult result) {
        int failNum = 0;
        Map<String, InitApiResult.InitResult> resultData = result.getData();
        if (CollectionUtils.isEmpty(resultData)) {
            return failNum;
        }
        for (Map.Entry<String, InitApiResult.InitResult> resultEntry : resultData.entrySet()) {
            if (!resultEntry.getValue().isSuccess()) {
                failNum++;
            }
        }
        return failNum;
    }

    /**
     * Mirrors getApiRstErrorNum but counts successful entries, so for the same result the two
     * counts add up to the number of entries.
     */
    public static int getApiRstSuccessNum(InitApiResult result) {
        int successNum = 0;
        Map<String, InitApiResult.InitResult> resultData = result.getData();
        if (CollectionUtils.isEmpty(resultData)) {
            return successNum;
        }
        for (Map.Entry<String, InitApiResult.InitResult> resultEntry : resultData.entrySet()) {
            if (resultEntry.getValue().isSuccess()) {
                successNum++;
            }
        }
        return successNum;
    }

    /**
     * Appends "row:message;" for each failed entry, looking up the row by the entry's key in
     * rowNumMap. For example, a key mapped to 5 with message "x" adds "5:x;". A key missing from
     * the map is appended as "null", and the text follows the map's iteration order.
     */
    public static String getApiRstErrorTip(Map<String, Integer> rowNumMap, InitApiResult result) {
        Map<String, InitApiResult.InitResult> resultData = result.getData();
        if (CollectionUtils.isEmpty(resultData)) {
            return "";
        }
        StringBuilder buzfailTipBuffer = new StringBuilder();
        for (Map.Entry<String, InitApiResult.InitResult> resultEntry : resultData.entrySet()) {
            if (!resultEntry.getValue().isSuccess()) {
                buzfailTipBuffer.append(rowNumMap.get(resultEntry.getKey())).append(":").append(resultEntry.getValue().getMsg()).append(";");
            }
        }
        return buzfailTipBuffer.toString();
    }

    /**
     * Returns the service result as is and leaves the task finish count unchanged.
     */
    public static InitApiResult syncDelete(Long taskId, Long itemId, List<String> idList) {
        return syncInvokeMservice(taskId, itemId, idList, "doInitDelete");
    }

    public static InitApiResult syncCompleteInit(Long taskId, Long itemId, List<String> idList) {
        InitApiResult initApiResult = syncInvokeMservice(taskId, itemId, idList, "doInitDataComplete");
        // On overall success the whole idList counts as finished. Otherwise only the successful
        // entries are added: 10 ids with 7 successful entries add 7.
        if (initApiResult.isSuccess()) {
            //成功则直接增加改任务项目所有完成
            InitDataListServiceHelper.addInitTaskFinishNum(taskId, itemId, idList.size());
        } else {
            //失败按照返回结果计算
            int rstSuccessNum = getApiRstSuccessNum(initApiResult);
            InitDataListServiceHelper.addInitTaskFinishNum(taskId, itemId, rstSuccessNum);
        }
        return initApiResult;
    }


    private static InitApiResult syncInvokeMservice(Long taskId, Long itemId, List<String> idList, String mserviceMethod) {
        // 单据初始化项配置
        DynamicObject initItemDyo = InitDataListServiceHelper.queryInitItem(itemId);
        // 标准初始化单据配置
        String bizappid = initItemDyo.getString("bizappid");
        String serviceid = initItemDyo.getString("serviceid");
        String mainentityid = initItemDyo.getString("mainentityid");
        //元数据信息
        DynamicObject bizappDyo = InitDataListServiceHelper.queryBosBizapp(bizappid);
        // The app and cloud numbers are lowercased before being used as the microservice target.
        String bizappNumber = bizappDyo.getString("number").toLowerCase();
        String cloudNumber = bizappDyo.getDynamicObject("bizcloud").getString("number").toLowerCase();
        // 调用业务微服务
        InitApiResult result = (InitApiResult) HRMServiceHelper.invokeBizService(cloudNumber, bizappNumber, serviceid, mserviceMethod, new Object[]{mainentityid, String.valueOf(taskId), idList});
        return result;
    }
}

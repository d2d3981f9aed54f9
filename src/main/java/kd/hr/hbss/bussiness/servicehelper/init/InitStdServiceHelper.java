/*
 * Finds which IDs in a given list are still uninitialized for an init task. queryUnInitDataId
 * resolves the item's main entity through InitDataListServiceHelper.queryInitItem, and
 * InitDataListService validates that entity. The method then queries the entity with the
 * conditions from genUnInitDataQFilter: ID in the list, batch equal to the task, source 'I' and
 * isinited '0'.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbss.bussiness.service.init.InitDataListService;

public class InitStdServiceHelper {

    private static final String KYE_FIELD_BATCHID = "batchid";
    private static final String KYE_FIELD_INITSOURCE = "initsource";
    private static final String KYE_FIELD_ISINITED = "isinited";
    private static final String HRMP_HBSS_BUSINESS = "hrmp-hbss-business";
    /**初始化来源-初始化数据**/
    private static final String INITSOURCE_INIT = "I";
    /** 未完成 **/
    private static final String ISINITED_UNFINISHED ="0";
    /** 已完成 **/
    private static final String ISINITED_FINISHED ="1";

    private InitStdServiceHelper () {
    }

    /**
     * 在ID集合中查询本批次仍未初始化的数据ID
     */
    public static List<String> queryUnInitDataId(Long taskId, Long itemId, List<String> idList) throws KDBizException {

        // 通过itemId查询实体
        DynamicObject initItemDyo = InitDataListServiceHelper.queryInitItem(itemId);
        // The main entity ID is read as a string and used directly as the entity name for the
        // query.
        String entityName = initItemDyo.getString("mainentityid");
        // 校验实体
        InitDataListService.validateStdInitEntity(entityName);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Only IDs meeting all four conditions come back. An ID that is already initialized, or
        // that belongs to another batch, is dropped.
        DynamicObject[] dyoArr = serviceHelper.query("id", genUnInitDataQFilter(taskId, idList));

        List<String> unInitDataIds = Lists.newArrayListWithExpectedSize(dyoArr.length);
        for (DynamicObject dy : dyoArr) {
            unInitDataIds.add(dy.getString("id"));
        }
        return unInitDataIds;
    }

    /**
     * These are the same batch, source and isinited conditions that countUnFinishDataNum uses,
     * narrowed here to the given IDs.
     */
    private static QFilter[] genUnInitDataQFilter(Long taskId, List<String> idList) {
        return new QFilter[] {
                // ID
                new QFilter("id", QCP.in, idList),
                // 导入批次
                new QFilter(KYE_FIELD_BATCHID, QCP.equals, taskId),
                // 数据来源
                new QFilter(KYE_FIELD_INITSOURCE, QCP.equals, INITSOURCE_INIT),
                // 是否初始化
                new QFilter(KYE_FIELD_ISINITED, QCP.equals, ISINITED_UNFINISHED)
        };
    }
}

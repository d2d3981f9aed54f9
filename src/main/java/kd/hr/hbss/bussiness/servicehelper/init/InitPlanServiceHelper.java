/*
 * Keeps, for each plan, the set of step IDs marked as skipped in the plan step-close entity.
 * queryStepCloseSet reads them back as a set. updatePlanStepClose replaces them wholesale: it
 * deletes every row for the plan, then saves one row per step in the given set. Both methods treat
 * a plan ID of 0 as no plan and touch nothing.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class InitPlanServiceHelper {

    /**
     * 根据方案ID查询跳过的序列
     */
    public static Set<Long> queryStepCloseSet(long planId) {
        // Plan 0 returns an immutable empty set without querying.
        if (planId == 0) {
            return Collections.emptySet();
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_initplanstepclose");
        DynamicObject[] dynamicObjects = serviceHelper.query("stepid", new QFilter[]{new QFilter("planid", QCP.equals, planId)});

        Set<Long> resultSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Collecting into a set collapses any duplicate step rows.
            resultSet.add(dynamicObject.getLong("stepid"));
        }
        return resultSet;
    }

    /**
     * 更新跳过序列
     */
    public static void updatePlanStepClose(long planId, Set<Long> stepIdSet) {
        if (planId == 0) {
            return;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_initplanstepclose");
        // 清除原先跳过序列
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("planid", QCP.equals, planId)});

        // Because the delete has already run, an empty or null set leaves the plan with no skipped
        // steps.
        if (CollectionUtils.isEmpty(stepIdSet)) {
            return;
        }
        // 添加新的跳过序列
        List<DynamicObject> stepCloseList =  Lists.newArrayListWithExpectedSize(stepIdSet.size());
        // The empty object only supplies the entity type for the new rows.
        DynamicObject empty = serviceHelper.generateEmptyDynamicObject();
        for (Long stepId : stepIdSet) {
            DynamicObject stepCloseObj = new DynamicObject(empty.getDynamicObjectType());
            stepCloseObj.set("planid", planId);
            stepCloseObj.set("stepid", stepId);
            stepCloseList.add(stepCloseObj);
        }

        serviceHelper.save(stepCloseList.toArray(new DynamicObject[0]));
    }
}

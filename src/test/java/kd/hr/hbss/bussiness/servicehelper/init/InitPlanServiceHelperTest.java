/*
 * Checks that InitPlanServiceHelper.updatePlanStepClose replaces a plan's whole set of closed step
 * ids rather than adding to it, keeps each plan's set separate, and clears it when given an empty
 * set.
 */
package kd.hr.hbss.bussiness.servicehelper.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

class InitPlanServiceHelperTest {

    @Test
    void updateReplacesThePlansSkippedSteps() {
        InitPlanServiceHelper.updatePlanStepClose(201L, Set.of(7L, 8L));
        InitPlanServiceHelper.updatePlanStepClose(202L, Set.of(7L));
        InitPlanServiceHelper.updatePlanStepClose(201L, Set.of(9L));
        assertEquals(Set.of(9L), InitPlanServiceHelper.queryStepCloseSet(201L));
        assertEquals(Set.of(7L), InitPlanServiceHelper.queryStepCloseSet(202L));
        InitPlanServiceHelper.updatePlanStepClose(201L, Set.of());
        assertEquals(Set.of(), InitPlanServiceHelper.queryStepCloseSet(201L));
    }
}

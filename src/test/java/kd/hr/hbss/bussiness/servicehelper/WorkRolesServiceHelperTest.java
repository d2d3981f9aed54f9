/*
 * Tests WorkRolesServiceHelper on one fixture built once before all tests: company C above
 * department D, five work roles, a position, five persons with their assignments, three reporting
 * relations and the person-role links, one of which is ended at once. The tests then check role
 * lookups by org, position and person, the reporting relation's derived fields, disabling,
 * enabling and deleting relations, and superior lookups for one person or many. Roles 140 and 141
 * are added inside one test, and the relation for 123 inside another. Other tests do not read
 * these, so they leave the fixture's counts as the other tests expect.
 */
package kd.hr.hbss.bussiness.servicehelper;

import static kd.hr.hbss.bussiness.servicehelper.WorkRolesServiceHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.model.PersonRelaitionModel;

/**
 * Company C (10, head role 110 held by 100) above department D (20: head role 120 held by 200, roles 121 held
 * by 201 and 122, the role of position 220, held by 202). 120 and 122 report to 110, 121 to 120. 202 has a
 * second assignment (312) in C; 203 held 120 until it was ended.
 */
class WorkRolesServiceHelperTest {

    /**
     * Runs one statement on the "hbss" route, binding the params to its placeholders in order.
     */
    static void sql(String sql, Object... params) {
        DB.execute(new DBRoute("hbss"), sql, params);
    }

    /**
     * Loads role id as a reference so it can be passed where the helper takes a role object rather
     * than an id.
     */
    static DynamicObject role(long id) {
        return ORM.loadReference("hbss_workroles", id);
    }

    @BeforeAll
    static void data() {
        // The current user is set before any helper call, so every write below runs with a user in
        // the request context.
        RequestContext.get().setUserId("9");
        // Org C (10) gets type 12 from standard 1020 and D (20) gets type 13 from standard 1030;
        // the company lookups later resolve C as the company of both orgs.
        sql("insert into t_haos_adminorgtypestd values (1020), (1030)");
        sql("insert into t_haos_adminorgtype values (12, '1020'), (13, '1030')");
        sql("insert into t_haos_adminorg (fid, fnumber, fparentid, fadminorgtypeid) values (10, 'C', 0, 12), (20, 'D', 10, 13)");
        // Long number C!D at level 2 places D under C in the structure, matching fparentid 10
        // above.
        sql("insert into t_haos_adminstruct (fid, fadminorgid, flongnumber, flevel) values (1, 10, 'C', 1), (2, 20, 'C!D', 2)");
        // Roles 110 and 120 are the heads of C and D; 122 has create type '2' and position 220;
        // 123 is the only disabled role (fenable '0').
        sql("insert into t_hbss_workroles (fid, fname, fmainpeoincharge, fcreatetype, fadminorgid, fpositionid, fenable) values "
                + "(110, 'head C', true, '1', 10, 0, '1'), (120, 'head D', true, '1', 20, 0, '1'), (121, 'clerk', false, '1', 20, 0, '1'),"
                + "(122, 'analyst', false, '2', 20, 220, '1'), (123, 'old', false, '1', 20, 0, '0')");
        // Position 220 points back at role 122, so the lookups from position to role and from role
        // to position both find the pair.
        sql("insert into t_hbss_position (fid, fworkroleid) values (220, 122)");
        sql("insert into t_hr_person (fid, fnumber) values (100, 'A'), (200, 'B'), (201, 'C'), (202, 'D'), (203, 'E')");
        // Person 202 has primary assignment 302 at position 220 in D and non-primary assignment
        // 312 in C with no position; each other person has one primary assignment.
        sql("insert into t_hbss_empposorgrel (fid, fpersonid, fpositionid, fadminorgid, fisprimary, fbusinessstatus) values (300, 100, 0, 10, true, '1'),"
                + "(301, 200, 0, 20, true, '1'), (311, 201, 0, 20, true, '1'), (302, 202, 220, 20, true, '1'), (312, 202, 0, 10, false, '1'), (303, 203, 0, 20, true, '1')");
        // Builds the tree 110 <- 120 <- 121 and 110 <- 122 with report type "1"; the second
        // argument is given as 0L here and null below.
        createNewReportingRelation(role(120), 0L, role(110), "1");
        createNewReportingRelation(role(121), null, role(120), "1");
        createNewReportingRelation(role(122), null, role(110), "1");
        // One date serves for every relation, including the ending of 203's link, so 203's
        // relation starts and ends at the same moment.
        Date eff = new Date();
        // Uses the three adding overloads: one role for many persons, many roles for one person,
        // and a batch of models each holding one role and one person.
        PersonRoleRelServiceHelper.addNewRelations(120L, List.of(Map.of("person", 200L), Map.of("person", 203L)), eff);
        PersonRoleRelServiceHelper.addNewRelations(List.of(110L), Map.of("person", 100L), eff);
        PersonRoleRelServiceHelper.batchAddNewRelations(List.of(new PersonRelaitionModel("s", 121L, 201L, eff, null, null, null),
                new PersonRelaitionModel("s", 122L, 202L, eff, null, null, null)));
        // Ends 203's link to 120 rather than removing it, so 203 shows in history but holds no
        // current role.
        PersonRoleRelServiceHelper.deleteRelation(120L, 203L, "person", eff);
    }

    @Test
    void rolesOfOrgsPositionsAndTheHeadRole() {
        // D's enabled roles are 120, 121 and 122; the next count adds the disabled 123, and the
        // one after drops the head role 120.
        assertEquals(3, getRoleByOrgId(20L).length);
        assertEquals(4, getAllRoleByOrgId(20L).length);
        assertEquals(2, getNotMainChargeRoleByOrgId(20L).length);
        assertEquals(122L, getRoleByPositionId(List.of(220L), "id")[0].getLong("id"));
        assertEquals(122L, getRoleIdByPositionId(220L));
        // An unknown position gives 0, not an exception.
        assertEquals(0L, getRoleIdByPositionId(999L));
        assertEquals(122L, getPositionByRoleId(122L).getLong("workrole.id"));
        assertEquals(20L, getOrgIdByRoleId(122L));
        // The head role comes from the org of role 122 (D, so 120), not from the role 122 reports
        // to (110).
        assertEquals(120L, getMainChargeRoleByRoleId(122L).getLong("id"));
        assertEquals(110L, getMainChargeRoleByOrgId(10L).getLong("id"));
    }

    @Test
    void aNewRelationCarriesTheCompaniesTypeAndPosition() {
        // The relation stored for 122 in data() with type "1" is found here under report type
        // "1010".
        DynamicObject rel = getReportRelByRoleIdsAndReportType(new Long[]{122L}, "1010")[0];
        assertEquals(110L, rel.getLong("parent.id"));
        // Role 122 sits in D, yet company is C (10), the company above D; parentcompany is 10
        // because parent role 110 sits in C.
        assertEquals(10L, rel.getLong("company.id"));
        assertEquals(10L, rel.getLong("parentcompany.id"));
        // The position is taken from role 122's own position 220.
        assertEquals(220L, rel.getLong("position.id"));
        assertNotNull(rel.getDate("enabledate"));
        // Disabled role 123 with no parent gets no relation that the role lookup returns.
        createNewReportingRelation(role(123), null, null, "1");
        assertNull(getReportingRelationByRoleId(123L));
    }

    @Test
    void disablingWarnsAboutAndClosesSubordinatesReEnablingOpensThemDeletedOnesArePurged() {
        // Org 30 has no org row, and neither role has a position, so these relations depend on
        // nothing else in the fixture.
        sql("insert into t_hbss_workroles (fid, fname, fmainpeoincharge, fcreatetype, fadminorgid, fenable) values (140, 'lead', false, '1', 30, '1'), (141, 'aide', false, '1', 30, '1')");
        createNewReportingRelation(role(140), null, role(110), "1");
        createNewReportingRelation(role(141), null, role(140), "1");
        // Maps the disabled role's name to the names of its subordinate roles, each followed by a
        // comma: "aide,".
        assertEquals(Map.of("lead", "aide,"), getSubRoleOfNowWorkRole(List.of(140L)));
        // Disabling 140 also closes 141's relation, which reports to it, so neither is returned
        // afterwards.
        disableReportingRelation(140L);
        assertEquals(0, getReportRelByRoleIdsAndReportType(new Long[]{140L, 141L}, "1010").length);
        assertNull(getReportingRelationByRoleId(140L));
        // Enabling 141 alone reopens only its own relation and leaves 140's closed.
        enableReportingRelation(141L);
        assertEquals(141L, getReportRelByRoleIdsAndReportType(new Long[]{140L, 141L}, "1010")[0].getLong("role.id"));
        // Enabling 140 reopens its subordinate 141 as well, giving two rows.
        batchEnableReportingRelation(List.of(140L));
        assertEquals(2, getReportRelByRoleIdsAndReportType(new Long[]{140L, 141L}, "1010").length);
        batchDisableReportingRelation(List.of(140L));
        assertEquals(0, getReportRelByRoleIdsAndReportType(new Long[]{140L, 141L}, "1010").length);
        // Sets 141's row to status "2" directly; the lookup returns such a row, which shows that
        // deleteReportingRelation removes it instead of only changing its status.
        sql("update t_hbss_reportingrelation set fenable = '2' where froleid = 141");
        assertEquals("2", getReportingRelationByRoleId(141L).getString("enable"));
        deleteReportingRelation(141L);
        assertNull(getReportingRelationByRoleId(141L));
    }

    @Test
    void aPersonsRolesNowAndInHistory() {
        // 203's only link was ended in data(), so it has no current role, but its history keeps
        // the link to 120 with iseffective false.
        assertEquals(0, getRolesByPersonId(203L).size());
        DynamicObject ended = getRolesHisByPersonId(203L).get(0);
        assertEquals(120L, ended.getLong("role.id"));
        assertFalse(ended.getBoolean("iseffective"));
        assertEquals(122L, getRolesByPersonId(202L).get(0).getLong("role.id"));
    }

    @Test
    void theSuperiorOfOnePerson() {
        // Each result maps the role a superior was found through to the superior person ids.
        // Person 200 holds head role 120, so its superior comes from 120's parent 110, held by
        // 100.
        assertEquals(Map.of(120L, List.of(100L)), getSuperiorByAdministrativeReport(200L, null, null));
        // With no role given, 201 gets its org D's head role 120, held by 200.
        assertEquals(Map.of(120L, List.of(200L)), getSuperiorByAdministrativeReport(201L, null, null));
        // Given role 121, which reports to 120, the superior is 200 and the key is 121.
        assertEquals(Map.of(121L, List.of(200L)), getSuperiorByAdministrativeReport(201L, 121L, null));
        // the position role of the primary assignment comes before the heads; another assignment gives its org's heads
        assertEquals(Map.of(122L, List.of(100L)), getSuperiorByAdministrativeReport(202L, null, null));
        // Assignment 312 is in C, so the superiors come from C's head role 110, held by 100.
        assertEquals(Map.of(110L, List.of(100L)), getSuperiorByAdministrativeReport(202L, null, 312L));
    }

    @Test
    void aHeadWithoutSuperiorsHasNoneAndAnEndedHeadIsNoHead() {
        // 100 holds 110, which reports to no role, so there is no superior and the map is empty.
        assertEquals(Map.of(), getSuperiorByAdministrativeReport(100L, null, null));
        assertEquals(Map.of(), getSuperiors(List.of(100L), null, null));
        // 203's link to 120 has ended, so 203 counts as a plain member of D and gets D's head 200.
        assertEquals(Map.of(120L, List.of(200L)), getSuperiorByAdministrativeReport(203L, null, null));
        assertEquals(List.of(100L), PersonRoleRelServiceHelper.getAdministrativeSuperiorByRoleId(120L));
    }

    @Test
    void theSuperiorsOfManyPersonsAreThoseOfEachAlone() {
        // Person 100 has no key in the result because its own lookup is empty.
        Map<Long, Map<Long, List<Long>>> all = getSuperiors(List.of(100L, 200L, 201L, 202L, 203L), null, null);
        assertEquals(Map.of(200L, Map.of(120L, List.of(100L)), 201L, Map.of(120L, List.of(200L)),
                202L, Map.of(122L, List.of(100L)), 203L, Map.of(120L, List.of(200L))), all);
        for (long person : all.keySet()) {
            assertEquals(all.get(person), getSuperiors(List.of(person), null, null).get(person));
        }
    }

    @Test
    void minusTwoHoldsTheRoleAndAssignmentPlacesOfPersonsWithout() {
        // The role and assignment lists run parallel to the persons; -2 marks that a person has no
        // value there: 202 has no role but has assignment 312, and 201 has role 121 but no
        // assignment.
        assertEquals(Map.of(201L, Map.of(121L, List.of(200L)), 202L, Map.of(110L, List.of(100L))),
                getSuperiors(List.of(202L, 201L), List.of(-2L, 121L), List.of(312L, -2L)));
        // The map form carries the same inputs under the keys id, roleid and empposorgrelid, with
        // 0L in the assignment slot where the list form uses -2.
        List<Map<String, Object>> params = new ArrayList<>();
        params.add(Map.of("id", 202L, "empposorgrelid", 312L));
        params.add(Map.of("id", 201L, "roleid", 121L, "empposorgrelid", 0L));
        params.add(new HashMap<>(Map.of("id", 200)));
        assertEquals(getSuperiors(List.of(202L, 201L), List.of(-2L, 121L), List.of(312L, -2L)), getSuperiors(params));
        // A person id of 0 yields an empty result.
        assertEquals(Map.of(), getSuperiors(List.of(Map.of("id", 0L))));
    }
}

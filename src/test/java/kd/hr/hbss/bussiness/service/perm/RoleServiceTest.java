/*
 * Exercises RoleService against a role form page and the hbss database. Business-unit selections
 * are tracked in the page cache under keys of the form function id @ area id, such as 21@11 for
 * function 21 in area 11. The role's data entity fields are ticked and cleared to match the cache.
 * One check reports which assigned functions still lack units, and queries group a role's unit
 * rows under the same keys. Cache state lives on one page per test, and database rows are seeded
 * per test through the sql helper.
 */
package kd.hr.hbss.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;

class RoleServiceTest {

    /**
     * Runs a raw statement with no parameters on the hbss route; the query test uses it to seed
     * every table it reads.
     */
    static void sql(String sql) {
        DB.execute(new DBRoute("hbss"), sql, null);
    }

    /**
     * Types the model by the hbss_role entity, so dynamic field names such as viewbubusy21@11 and
     * business21@11 resolve on its data entity; the page cache used by each test comes from this
     * view.
     */
    static FormView page() {
        FormView view = new FormView(null);
        view.setModel(new DataModel(EntityMetadataCache.getDataEntityType("hbss_role")));
        return view;
    }

    @Test
    void businessUnitsOfOneTopAreaAreSelectedTogetherAndClearedWithThePage() {
        FormView view = page();
        IPageCache cache = view.getPageCache();
        // The id map gives each key's top area: 21@11 and 22@12 both map to 11, while 23@13 maps
        // to 13, which is why only the first two end up selected together.
        cache.put("hrbucaIdMap", "{\"21@11\":\"11\",\"22@12\":\"11\",\"23@13\":\"13\"}");
        // A null first argument starts a selection; each later call passes the key added before it
        // as the first argument.
        RoleService.addHRBUCace(null, "21@11", cache);
        RoleService.addHRBUCace("21@11", "22@12", cache);
        RoleService.addHRBUCace("22@12", "23@13", cache);
        assertEquals(Set.of("21@11", "22@12"), RoleService.getSelectBuFunc(cache), "23@13 lies under another top area");
        // The business type held in the cache is 22@12, not 23@13, because the key under the other
        // top area never joined this selection.
        assertEquals("22@12", cache.get("hr.businessType"));
        RoleService.removeHRBUCace("22@12", cache);
        RoleService.removeHRBUCace("21@11", cache);
        // Removing both keys of the group empties the selection and also drops hr.businessType.
        assertNull(cache.get("hr.businessType"));
        assertTrue(RoleService.getSelectBuFunc(cache).isEmpty());
        cache.remove("hrbucaIdMap");
        RoleService.addHRBUCace(null, "21@11", cache);
        // With the id map gone, an add with no predecessor still succeeds, but chaining a second
        // key throws, so the map has to be cached before keys are linked.
        assertThrows(NullPointerException.class, () -> RoleService.addHRBUCace("21@11", "22@12", cache), "no hrbucaIdMap cached");

        cache.put("hrbucaids", "[\"21@11\"]");
        // selectSingleSign reads the selected keys from hrbucaids and ticks the matching
        // viewbubusy field on the data entity.
        RoleService.selectSingleSign(cache, view);
        assertEquals(Boolean.TRUE, ((DataModel) view.getModel()).getDataEntity().get("viewbubusy21@11"));
        // Disabled beforehand so the assertion below can show that clearing the cache enables the
        // field again.
        view.setEnable(false, "business21@11");
        cache.put("businessList", "[{\"id\":\"21@11\",\"name\":\"薪酬\"}]");
        // Clearing works from the entries of businessList: their business and open controls are
        // hidden, the business field is enabled and unticked, and the selection keys leave the
        // cache.
        RoleService.clearBusinessTypeCache(cache, view);
        assertNull(cache.get("hrbucaids"));
        assertNull(cache.get("hrequalsebuid"));
        assertFalse(view.isVisible("business21@11") || view.isVisible("open21@11"));
        assertTrue(view.isEnable("business21@11"));
        assertEquals(false, ((DataModel) view.getModel()).getDataEntity().get("business21@11"));
    }

    @Test
    void everyAssignedBusinessFunctionNeedsBusinessUnits() {
        IPageCache cache = page().getPageCache();
        // With nothing cached under hrbucaids, the generic prompt comes back unprefixed.
        assertEquals("还未分配业务单元，请先分配。", RoleService.checkHrBuAssigin(cache));
        cache.put("hrbucaids", "[\"21@11\",\"22@12\",\"23@13\"]");
        cache.put("businessMap", "{\"21\":\"薪酬\",\"22\":\"绩效\",\"23\":\"考勤\"}");
        cache.put("21@11", "[{\"org\":601,\"containssub\":true,\"hrbuca\":\"21@11\"}]");
        cache.put("22@12", "[]");
        // 22@12 has an empty list and 23@13 has no cached list, so both are named in brackets, in
        // hrbucaids order. Each name is looked up in businessMap by the function id before the @.
        assertEquals("【绩效】【考勤】还未分配业务单元，请先分配。", RoleService.checkHrBuAssigin(cache));
        cache.put("22@12", "[{\"org\":602}]");
        cache.put("23@13", "[{\"org\":603}]");
        // Once every key has a non-empty unit list, the result is the empty string rather than
        // null.
        assertEquals("", RoleService.checkHrBuAssigin(cache));
    }

    @Test
    void aRolesBusinessUnitsAreGroupedByFunctionAndArea() {
        sql("insert into t_hbss_hrbucafunc (fid, fenable, fstatus) values (21, '1', 'C'), (22, '1', 'C')");
        // Area 12 sits under area 11, and area 13 is disabled.
        sql("insert into t_hbss_hrbuca (fid, fparentid, fhrbucafuncid, fenable, fstatus) values (11, 0, 21, '1', 'C'), (12, 11, 22, '1', 'C'), (13, 0, 22, '0', 'C')");
        sql("insert into t_hbss_rolebu (fid, froleid, forgid, fcontainssub, fhrbucaid, fhrbucafuncid) values (31, 'R1', 601, true, 11, 21), (32, 'R1', 602, false, 11, 21)");
        sql("insert into t_hbss_userrole (fid, fuserid, froleid, fpermfileid, forgid, fisincludesuborg) values (41, 1, 'R1', 901, 601, true), (42, 1, 'R1', 901, 602, false), (43, 2, 'R1', 902, 603, true)");
        sql("insert into t_hbss_rolebuext (fid, fuserroleid, fhrbucaid, fbucafuncid) values (1, 41, 11, 21), (2, 42, 12, 22), (3, 43, 11, 21)");

        // Only enabled areas of enabled functions are kept, and each key maps to its top area: 11
        // has parent 0 and is its own top, 12 climbs to 11, and the disabled area 13 is left out.
        assertEquals(Map.of("21@11", "11", "22@12", "11"), RoleService.queryHrBuca());
        // Role-unit rows of R1 are grouped under their function@area key, and the org id comes
        // back as a string.
        assertEquals(Map.of("21@11", List.of(Map.of("org", "601", "containssub", true, "hrbuca", "21@11"),
                Map.of("org", "602", "containssub", false, "hrbuca", "21@11"))), RoleService.queryBuInfoByRoleId("R1"));
        // This query goes through the user-role rows of perm file 901 and their extension rows.
        // Each org lands under the key of its own extension, so 602 goes under 22@12, and the org
        // id stays a Long. Row 43, of file 902, is left out.
        assertEquals(Map.of("21@11", List.of(Map.of("org", 601L, "containssub", true, "hrbuca", "21@11")),
                "22@12", List.of(Map.of("org", 602L, "containssub", false, "hrbuca", "22@12"))), RoleService.queryUserHrBu("R1", 901));
    }
}

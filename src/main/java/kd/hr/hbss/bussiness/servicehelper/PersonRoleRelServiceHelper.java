/*
 * Keeps person-to-role relations in a live table, "hbss_personrolerel", and mirrors each change
 * into a history table, "hbss_personrolerelhis", under the same row id. The add methods build live
 * rows, save them, and then pass the saved rows to syncAddNewRelationsToHis. The delete methods
 * remove live rows and then mark the matching history rows as no longer effective, so history
 * keeps ended relations. Each public add or delete entry point opens a new transaction, so the
 * live write and the history write commit or roll back together. The lookups read mostly from the
 * history table filtered to iseffective = true, while the main-person and per-person lookups read
 * the live table.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.PersonRelaitionModel;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

import org.apache.commons.collections.CollectionUtils;

public class PersonRoleRelServiceHelper {
    private static final Log logger = LogFactory.getLog(PersonRoleRelServiceHelper.class);
    public static final String PAGE_HERS_DEPMP = "hers_depemp";
    /**
     * Default "index" given to every new relation. getMainChargePeoByOrgId sorts by index
     * ascending, so a new row with 999 sorts after any row given a smaller index.
     */
    public static final int DEFAULTINDEX = 999;
    /**
     * Creates one relation for each person map, all for the same role and start date. Each map
     * supplies "person", "depemp", "cmpemp" and "employee", and may supply "source". Creator and
     * create time are shared by the whole batch. An empty person list still calls save with an
     * empty collection and then the history sync.
     */
    public static void addNewRelations(Long roleId,List<Map<String, Object>> personList,Date effectDate){
        Date nowDate = new Date();
        String userId = RequestContext.get().getUserId();
        DynamicObjectCollection relationCollection = new DynamicObjectCollection();

        // The live save and the history copy share one new transaction. Any exception rolls both
        // back and is rethrown to the caller.
        TXHandle h = TX.requiresNew();
        try {
            for (int i = 0; i < personList.size(); i++) {
                Map<String, Object> personMap =  personList.get(i);
                DynamicObject relationObj = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_personrolerel"));
                // "source" is set only when present. Without it the row keeps whatever value the
                // new object starts with, unlike the list-of-roles overload, which writes an empty
                // string.
                if(personMap.get("source")!=null){
                    relationObj.set("source", personMap.get("source"));
                }
                relationObj.set("role", roleId);
                relationObj.set("person", personMap.get("person"));
                relationObj.set("iseffective", true);
                relationObj.set("startdate", effectDate);
                relationObj.set("creator", userId);
                relationObj.set("createtime", nowDate);
                relationObj.set("index", DEFAULTINDEX);
                relationObj.set("depemp", personMap.get("depemp"));
                relationObj.set("cmpemp", personMap.get("cmpemp"));
                relationObj.set("employee", personMap.get("employee"));
                // Every row gets the same fixed far-future end date, so a new relation is
                // open-ended. If parsing failed, the error is only logged, and enddate and
                // enddatetime would be stored as null.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date endDate=null;
                try {
                    endDate = sdf.parse("2199-12-31");
                } catch (Exception e1) {
                    logger.error("日期格式转换错误");
                }
                relationObj.set("enddate", endDate);
                // The datetime pair mirrors the date pair. On creation both start values are the
                // caller's effect date, and both end values are the fixed end date.
                relationObj.set("startdatetime", effectDate);
                relationObj.set("enddatetime", endDate);
                relationCollection.add(relationObj);
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
            // The save result is cast to DynamicObject[] and handed on, so the history copy uses
            // the saved rows, which carry the ids the history rows reuse.
            Object[] result  = serviceHelper.save(relationCollection);
            syncAddNewRelationsToHis((DynamicObject[])result);
        }catch (Exception exception){
            logger.error(exception);
            h.markRollback();
            throw exception;
        } finally {
            h.close();
        }
    }

    /**
     * Returns true only when all three of "depemp", "cmpemp" and "employee" map to non-null
     * values. An absent key reads as null and gives false.
     */
    private static boolean checkModel(Map<String, Object> personMap) {
        Object depemp = personMap.get("depemp");
        Object cmemp = personMap.get("cmpemp");
        Object employee = personMap.get("employee");
        if(depemp != null && cmemp != null && employee != null){
            return true;
        }
            return false;
    }

    /**
     * Creates one relation per role id for a single person, all with the same start date. "source"
     * is always set, and it is the empty string when the map has none. A non-String "source" value
     * throws ClassCastException, which the catch below rethrows after marking rollback.
     */
    public static void addNewRelations(List<Long> roleIds,Map<String, Object> personMap,Date effectDate){
        Date nowDate = new Date();
        String userId = RequestContext.get().getUserId();
        DynamicObjectCollection relationCollection = new DynamicObjectCollection();

        TXHandle h = TX.requiresNew();
        try {
            // The source is read once, outside the loop, so every role row for this person gets
            // the same value.
            String source="";
            if(personMap.get("source")!=null){
                source= (String) (personMap.get("source"));
            }
            // One row per role id, all for this person. Duplicate role ids produce duplicate rows,
            // because nothing here removes them.
            for (int i = 0; i < roleIds.size(); i++) {
                DynamicObject relationObj = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_personrolerel"));
                relationObj.set("source",source);
                relationObj.set("role",roleIds.get(i));
                relationObj.set("person", personMap.get("person"));
                relationObj.set("iseffective", true);
                relationObj.set("startdate", effectDate);
                relationObj.set("depemp", personMap.get("depemp"));
                relationObj.set("cmpemp", personMap.get("cmpemp"));
                relationObj.set("employee", personMap.get("employee"));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date endDate=null;
                try {
                    endDate = sdf.parse("2199-12-31");
                } catch (Exception e1) {
                    logger.error("日期格式转换错误");
                }
                relationObj.set("enddate", endDate);
                relationObj.set("startdatetime", effectDate);
                relationObj.set("enddatetime", endDate);
                relationObj.set("creator", userId);
                relationObj.set("createtime", nowDate);
                relationObj.set("index", DEFAULTINDEX);
                relationCollection.add(relationObj);
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
            Object[] result  = serviceHelper.save(relationCollection);
            syncAddNewRelationsToHis((DynamicObject[])result);
        }catch (Exception exception){
            logger.error(exception);
            h.markRollback();
            throw exception;
        } finally {
            h.close();
        }
    }

    /**
     * Batch form in which each model carries its own role, person, source, effect date and
     * employment ids, so one call can mix roles and people. Creator and create time are still
     * shared by all rows.
     */
    public static void batchAddNewRelations(List<PersonRelaitionModel> relations){
        Date nowDate = new Date();
        String userId = RequestContext.get().getUserId();
        DynamicObjectCollection relationCollection = new DynamicObjectCollection();

        TXHandle h = TX.requiresNew();
        try {
            // A null or empty list skips building, but save and the history sync are still called
            // with an empty collection inside the transaction.
            if (CollectionUtils.isNotEmpty(relations)) {
                relations.forEach(relation -> {
                    DynamicObject relationObj = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_personrolerel"));
                    relationObj.set("source",relation.getSource());
                    relationObj.set("role",relation.getRoleId());
                    relationObj.set("person", relation.getPerson());
                    relationObj.set("iseffective", true);
                    // Start date and start datetime come from each model's own effect date, not
                    // from a single argument as in the other overloads.
                    relationObj.set("startdate", relation.getEffectDate());
                    relationObj.set("depemp", relation.getDepEmp());
                    relationObj.set("cmpemp", relation.getCmpEmp());
                    relationObj.set("employee", relation.getEmployee());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date endDate=null;
                    try {
                        endDate = sdf.parse("2199-12-31");
                    } catch (Exception e1) {
                        logger.error("日期格式转换错误");
                    }
                    relationObj.set("enddate", endDate);
                    relationObj.set("startdatetime", relation.getEffectDate());
                    relationObj.set("enddatetime", endDate);
                    relationObj.set("creator", userId);
                    relationObj.set("createtime", nowDate);
                    relationObj.set("index", DEFAULTINDEX);
                    relationCollection.add(relationObj);
                });
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
            Object[] result  = serviceHelper.save(relationCollection);
            syncAddNewRelationsToHis((DynamicObject[])result);
        }catch (Exception exception){
            logger.error(exception);
            h.markRollback();
            throw exception;
        } finally {
            h.close();
        }
    }


    /**
     * Copies each saved live row into a new history row. It opens no transaction of its own, so it
     * depends on the caller's transaction for atomicity with the live save. The input must be rows
     * that were already saved, because each copy takes the live row's "id".
     */
    public static void syncAddNewRelationsToHis(DynamicObject[] relation){
        DynamicObjectCollection relationHisColl = new DynamicObjectCollection();
        for (int i = 0; i < relation.length; i++) {
            DynamicObject relationHisObj = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbss_personrolerelhis"));
            Map<String,String> transMap = new HashMap<>();
            transMap.put("id","id");
            // Copies the live row's fields into the history object, passing a map that pairs "id"
            // with "id".
            HRDynamicObjectUtils.copy(relation[i], relationHisObj, null, transMap);
            // The id is set explicitly so that a history row and its live row share one id.
            // deleteRelationsByRowIds and syncUpdateRelationsToHisByRowId depend on this, because
            // they look up history rows by live ids.
            relationHisObj.set("id", relation[i].getLong("id"));
            relationHisColl.add(relationHisObj);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        serviceHelper.save(relationHisColl);
    }

    /**
     * Deletes live rows and then marks the history rows with the same ids as ended. Both steps run
     * in one transaction. An error rolls both back and is rethrown.
     */
    public static void deleteRelationsByRowIds(Long[] rowIds){
        TXHandle h = TX.requiresNew();
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
            serviceHelper.delete(rowIds);
            syncDeleteRelationsToHisByRowIds(rowIds);
        }catch (Exception exception){
            logger.error(exception);
            h.markRollback();
            throw exception;
        } finally {
            h.close();
        }
    }

    /**
     * Reads from the history table, not the live one, so rows whose live rows were deleted are
     * still returned, with iseffective false. The "iseffective" column lets callers tell ended
     * rows from current ones.
     */
    public static DynamicObjectCollection getRelationsByRowIds(Long[] rowIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        QFilter idFilters = new QFilter("id", "in", rowIds);
        return serviceHelper.queryOriginalCollection("id, iseffective, person.id, role.id, source, role.createtype, role.position.name, depemp.id", new QFilter[]{idFilters});
    }

    /**
     * Ends the history rows whose ids are given. It sets end date and end datetime to the current
     * time, not to a caller-supplied date. It opens no transaction of its own.
     */
    public static void syncDeleteRelationsToHisByRowIds(Long[] rowIds){
        Date nowDate = new Date();
        String userId = RequestContext.get().getUserId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        // No iseffective filter is applied. A history row that had already ended is matched again,
        // and its end date is replaced by the current time.
        QFilter filter = new QFilter("id", "in", rowIds);
        String selectFields = "iseffective, enddate, enddatetime,modifier,modifytime";
        DynamicObject[] rowRelations = serviceHelper.query(selectFields, new QFilter[]{filter});
        // This is a separate clock read from nowDate, so the end time and the modify time can
        // differ by a few milliseconds.
        Date date = new Date();
        for (int i = 0; i < rowRelations.length; i++) {
            rowRelations[i].set("iseffective", false);
            rowRelations[i].set("enddate", date);
            rowRelations[i].set("enddatetime", date);
            rowRelations[i].set("modifier", userId);
            rowRelations[i].set("modifytime", nowDate);
        }
        serviceHelper.update(rowRelations);
    }

    /**
     * Sets the display "index" and the modifier fields on the effective history row with this id.
     * Only the history table is written. The live row's index, which getMainChargePeoByOrgId sorts
     * on, is left unchanged.
     */
    public static void syncUpdateRelationsToHisByRowId(Long rowId, int index){
        Date nowDate = new Date();
        String userId = RequestContext.get().getUserId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        QFilter filter = new QFilter("id", "=", rowId);
        QFilter effectiveFilter = new QFilter("iseffective","=", true);
        String selectFields = "modifier,modifytime,index";
        DynamicObject[] rowRelations = serviceHelper.query(selectFields, new QFilter[]{filter, effectiveFilter});
        for (int i = 0; i < rowRelations.length; i++) {
            rowRelations[i].set("modifier", userId);
            rowRelations[i].set("modifytime", nowDate);
            rowRelations[i].set("index", index);
        }
        serviceHelper.update(rowRelations);
    }

    /**
     * Ends one role, or every role, for a person inside a new transaction. personModel names the
     * relation field compared with personId, so the same method can match on whichever person-like
     * field the caller chooses. The live rows are deleted and the effective history rows are ended
     * with endData.
     */
    public static void deleteRelation(Long roleId,Long personId,String personModel,Date endData){
        TXHandle h = TX.requiresNew();
        try {
            logger.info("*****************进入失效人员角色方法*****************");
            logger.info("***personModel--->" + personModel);
            logger.info("***personId--->" + personId);

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
            QFilter personFilter = new QFilter(personModel,"=",personId);
            // When roleId is null, the role filter is dropped, and every live relation whose
            // personModel field equals personId is deleted.
            if(roleId!=null){
                logger.info("*****************角色id不为空*****************");
                logger.info("***roleId--->" + roleId);
                QFilter roleFilter = new QFilter("role","=",roleId);
                // The live delete has no iseffective filter, so it removes matching rows whatever
                // their state. The history update below touches only rows that are still
                // effective.
                serviceHelper.deleteByFilter(new QFilter[]{roleFilter,personFilter});
            }else{
                logger.info("*****************离职失效人员所有角色*****************");
                serviceHelper.deleteByFilter(new QFilter[]{personFilter});
            }
            syncDeleteRelationToHis(roleId,personId,personModel,endData);
        }catch (Exception exception){
            logger.error(exception);
            h.markRollback();
            throw exception;
        } finally {
            h.close();
        }
    }

    /**
     * List form of deleteRelation. A null or empty roleIds means all roles of the person, not
     * none. For example, passing an empty list for person 7 deletes every live relation of 7,
     * exactly as a null roleId does in deleteRelation.
     */
    public static void deleteRelations(List<Long> roleIds, Long personId, String personModel, Date endDate) {
        TXHandle h = TX.requiresNew();
        try {
            logger.info("*****************进入失效人员角色方法*****************");
            logger.info("***personModel--->" + personModel);
            logger.info("***personId--->" + personId);

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
            QFilter personFilter = new QFilter(personModel,"=",personId);
            // The size check must match the one in the history sync. Both treat an empty list as
            // "no role filter", so the live and history sides stay in step.
            if(roleIds!=null && roleIds.size() > 0){
                logger.info("*****************角色id不为空*****************");
                logger.info("***roleId--->" + roleIds);
                QFilter roleFilter = new QFilter("role","in",roleIds);
                serviceHelper.deleteByFilter(new QFilter[]{roleFilter,personFilter});
            }else{
                logger.info("*****************离职失效人员所有角色*****************");
                serviceHelper.deleteByFilter(new QFilter[]{personFilter});
            }
            syncDeleteRelationToHis(roleIds,personId,personModel,endDate);
        }catch (Exception exception){
            logger.error(exception);
            h.markRollback();
            throw exception;
        } finally {
            h.close();
        }
    }

    /**
     * Ends the effective history rows for a person, optionally limited to one role. enddate takes
     * the caller's end date, while enddatetime and modifytime take the current time. A caller can
     * therefore record a business end date that differs from the moment of the change.
     */
    public static void syncDeleteRelationToHis(Long roleId,Long personId,String personModel,Date endData){
        Date nowDate = new Date();
        String userId = RequestContext.get().getUserId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        QFilter personFilter = new QFilter(personModel,"=",personId);
        // Only effective rows are matched, so rows ended earlier keep their original end dates.
        QFilter effectiveFilter = new QFilter("iseffective","=", true);
        String selectFields = "iseffective, enddate, enddatetime,modifier,modifytime";
        QFilter[] filters;
        if(roleId!=null){
            QFilter roleFilter = new QFilter("role","=",roleId);
            filters = new QFilter[]{personFilter,roleFilter,effectiveFilter};
        }else{
            filters = new QFilter[]{personFilter,effectiveFilter};
        }
        DynamicObject[] rowRelations = serviceHelper.query(selectFields, filters);
        for (int i = 0; i < rowRelations.length; i++) {
            rowRelations[i].set("iseffective", false);
            rowRelations[i].set("enddate", endData);
            rowRelations[i].set("enddatetime", nowDate);
            rowRelations[i].set("modifier", userId);
            rowRelations[i].set("modifytime", nowDate);
        }
        serviceHelper.update(rowRelations);
    }

    /**
     * Same as the single-role version but with an "in" filter over roleIds. A null or empty list
     * ends all effective history rows of the person.
     */
    public static void syncDeleteRelationToHis(List<Long> roleIds, Long personId, String personModel, Date endData) {
        Date nowDate = new Date();
        String userId = RequestContext.get().getUserId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        QFilter personFilter = new QFilter(personModel,"=",personId);
        QFilter effectiveFilter = new QFilter("iseffective","=", true);
        String selectFields = "iseffective, enddate, enddatetime,modifier,modifytime";
        QFilter[] filters;
        if(roleIds!=null && roleIds.size() > 0){
            QFilter roleFilter = new QFilter("role","in",roleIds);
            filters = new QFilter[]{personFilter,roleFilter,effectiveFilter};
        }else{
            filters = new QFilter[]{personFilter,effectiveFilter};
        }
        DynamicObject[] rowRelations = serviceHelper.query(selectFields, filters);
        for (int i = 0; i < rowRelations.length; i++) {
            rowRelations[i].set("iseffective", false);
            rowRelations[i].set("enddate", endData);
            rowRelations[i].set("enddatetime", nowDate);
            rowRelations[i].set("modifier", userId);
            rowRelations[i].set("modifytime", nowDate);
        }
        serviceHelper.update(rowRelations);
    }


    /**
     * Collects person ids from effective history rows for the role. Duplicates are kept: a person
     * with two effective rows for the role, for example through two different depemp values,
     * appears twice. The result is an empty list when nothing matches.
     */
    public static List<Long> getPersonIdsByRoleId(Long roleId){
        List<Long> personIds = new ArrayList<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        QFilter roleFilter = new QFilter("role","=",roleId);
        QFilter effectiveFilter = new QFilter("iseffective","=", true);
        DynamicObjectCollection  personColl = serviceHelper.queryOriginalCollection("person.id",new QFilter[]{roleFilter,effectiveFilter});
        for(DynamicObject person : personColl){
            personIds.add(person.getLong("person.id"));
        }
        return personIds;
    }
    /**
     * Same lookup as getPersonIdsByRoleId, returning the "depemp" id of each effective history row
     * for the role, with duplicates kept.
     */
    public static List<Long> getDepEmpIdsByRoleId(Long roleId){
        List<Long> depEmpIds = new ArrayList<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        QFilter roleFilter = new QFilter("role","=",roleId);
        QFilter effectiveFilter = new QFilter("iseffective","=", true);
        DynamicObjectCollection  depEmpColl = serviceHelper.queryOriginalCollection("depemp.id",new QFilter[]{roleFilter,effectiveFilter});
        for(DynamicObject depEmp : depEmpColl){
            depEmpIds.add(depEmp.getLong("depemp.id"));
        }
        return depEmpIds;
    }

    /**
     * Maps each child role to the people who currently hold its parent role. It works in three
     * steps. First it reads the enabled reporting relations of the given type for the roles and
     * groups child roles under their parent. Next it reads the effective holders of those parent
     * roles from history. Last it gives each child the holder list of its parent.
     */
    public static Map<Long, List<Long>> getParentPersonIdsByRoleIds(List<Long> roleIds) {
        Map<Long, List<Long>> parentRoleIdMap = new HashMap<>();
        List<Long> parentRoleIds = new ArrayList<>();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
        QFilter roleFilter = new QFilter("role","in",roleIds);
        QFilter enableFilter = new QFilter("enable","=", "1");
        // The reporting type is compared as the Long value 1010, parsed from a string.
        QFilter reportType = new QFilter("reportingtype","=", Long.valueOf("1010"));
        DynamicObjectCollection reportRelColl = serviceHelper.queryOriginalCollection("parent.id, role.id", new QFilter[]{roleFilter, enableFilter, reportType});
        for (DynamicObject reportRel : reportRelColl) {
            Long roleId = reportRel.getLong("role.id");
            Long parentRoleId = reportRel.getLong("parent.id");
            // A parent shared by several children is added once per child, so the list can hold
            // repeats. This only repeats values in the "in" filter below.
            parentRoleIds.add(parentRoleId);
            // Groups child roles under their parent. For example, relations (role 11, parent 5)
            // and (role 12, parent 5) give {5: [11, 12]}.
            List<Long> childroleIds = parentRoleIdMap.get(parentRoleId);
            if (childroleIds == null) {
                childroleIds = new ArrayList<>();
            }
            childroleIds.add(roleId);
            parentRoleIdMap.put(parentRoleId, childroleIds);
        }

        Map<Long, List<Long>> parentPersonIdMap = new HashMap<>();
        serviceHelper = new HRBaseServiceHelper("hbss_personrolerelhis");
        QFilter roleIdFilter = new QFilter("role","in",parentRoleIds);
        QFilter effectiveFilter = new QFilter("iseffective","=", true);
        // Only parent roles that have at least one effective holder appear in parentPersonIdMap.
        // Child roles whose parent has no holder are left out of the result altogether and are not
        // given an empty list.
        DynamicObjectCollection  personColl = serviceHelper.queryOriginalCollection("role.id, person.id", new QFilter[]{roleIdFilter, effectiveFilter});
        for (DynamicObject person : personColl) {
            Long roleId = person.getLong("role.id");
            Long personId = person.getLong("person.id");
            List<Long> personIds = parentPersonIdMap.get(roleId);
            if (personIds == null) {
                personIds = new ArrayList<>();
            }
            personIds.add(personId);
            parentPersonIdMap.put(roleId, personIds);
        }

        Map<Long, List<Long>> personIdMap = new HashMap<>();
        // Every key here came from parentRoleIds, so parentRoleIdMap.get never returns null in
        // this loop. For example, with {5: [11, 12]} and holders {5: [100, 101]}, the result is
        // {11: [100, 101], 12: [100, 101]}.
        for (Map.Entry<Long, List<Long>> parentRoleEntry : parentPersonIdMap.entrySet()) {
            List<Long> personIds = parentRoleEntry.getValue();
            List<Long> childRoleIds = parentRoleIdMap.get(parentRoleEntry.getKey());
            for (Long childId : childRoleIds) {
                // Children of the same parent share one list instance, so changing the list for
                // one child changes it for the others. If a child has two parents, the one visited
                // later in HashMap order wins.
                personIdMap.put(childId, personIds);
            }
        }
        return personIdMap;
    }

    /**
     * Reads effective live relations whose role is flagged as main person in charge and belongs to
     * one of the given admin orgs. Callers get person name, headsculpture and id plus the role and
     * its org.
     */
    public static DynamicObject[] getMainChargePeoByOrgId(List<Long> orgIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
        QFilter mainchargeFilter = new QFilter("role.mainpeoincharge","=", Boolean.TRUE);
        QFilter orgFilter = new QFilter("role.adminorg", "in", orgIdList);
        QFilter enable = new QFilter("iseffective", "=", Boolean.TRUE);
        return serviceHelper.query("person.name, person.headsculpture, person.id, role, role.adminorg",
                new QFilter[]{mainchargeFilter, orgFilter, enable},
                "role.mainpeoincharge desc,index asc,person.number asc");
    }

    /**
     * Looks up the role's reporting relation through WorkRolesServiceHelper and returns the
     * effective holders of its parent role, read from history. When no relation is found, an empty
     * list is returned, not null.
     */
    public static List<Long> getAdministrativeSuperiorByRoleId(Long roleId){
        List<Long> superiorIds = new ArrayList<>();
        DynamicObject reportRel = WorkRolesServiceHelper.getReportingRelationByRoleId(roleId);
        if ( reportRel != null) {
            Long parentRoleId = reportRel.getLong("parent.id");
            superiorIds = getPersonIdsByRoleId(parentRoleId);
        }
        return superiorIds;
    }

    /**
     * Reads effective live relations for the given persons and returns person id, person name and
     * role id for each one. A person holding several roles appears once per role.
     */
    public static DynamicObject[] getPersonRoleRelByPersonIds(List<Long> personIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
        QFilter personIdFilter = new QFilter("person","in",personIds);
        QFilter iseffectiveFilter = new QFilter("iseffective","=", true);
        return serviceHelper.query("person.id, person.name, role.id", new QFilter[]{personIdFilter, iseffectiveFilter});
    }

    /**
     * Same as getPersonRoleRelByPersonIds but matched on "depemp", with the depemp id added to the
     * returned fields.
     */
    public static DynamicObject[] getPersonRoleRelByDepEmpIds(List<Long> depEmpIds){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_personrolerel");
        QFilter depEmpIdFilter = new QFilter("depemp","in",depEmpIds);
        QFilter iseffectiveFilter = new QFilter("iseffective","=", true);
        return serviceHelper.query("person.id, person.name, role.id, depemp.id", new QFilter[]{depEmpIdFilter, iseffectiveFilter});
    }
}

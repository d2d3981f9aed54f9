/*
 * Copies job-family rows into new "hjms_jobfamilyscm" records and provides lookups and deletion
 * for those records. Each saved row gets the current user as creator and the time of the call as
 * createtime. The two saveAll overloads differ only in the source field names they read. Queries
 * and deletes filter on the jobscm reference, and the single-row lookup adds the job family as a
 * second condition. Every method builds its own HRBaseServiceHelper, so no state is shared between
 * calls.
 */
package kd.hr.hbss.bussiness.md;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class JobFamilyScmServiceHelper {

    /**
     * Reads "family"-prefixed source fields and writes them under the target names, for example
     * familynumber becomes number and jobfamilyscm becomes jobscm. The array is sized from size(),
     * so an empty collection still reaches save as a zero-length array.
     */
    public static void saveAll(DynamicObjectCollection dynamicObjectCollection) {
        DynamicObject[] dynamicObjects = new DynamicObject[dynamicObjectCollection.size()];

        // One Date is taken before the loop, so every row in a single call gets the same
        // createtime.
        Date newDate = new Date();
        // The user is loaded once, with only name and picturefield, and the same object is set as
        // creator on every row.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");

        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // A fresh object is built from entity metadata for each row, so the source rows are
            // left unchanged and only the listed fields are carried over; the source id is not one
            // of them.
            DynamicObject jobfamilyObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hjms_jobfamilyscm"));
            jobfamilyObject.set("jobseq",dynamicObject.get("familyjobseq"));
            jobfamilyObject.set("jobscm",dynamicObject.get("jobfamilyscm"));
            jobfamilyObject.set("number",dynamicObject.get("familynumber"));
            jobfamilyObject.set("name",dynamicObject.get("familyname"));
            jobfamilyObject.set("jobfamily",dynamicObject.get("jobfamily"));
            jobfamilyObject.set("jobgradescm",dynamicObject.get("familyjobgradescm"));
            jobfamilyObject.set("joblevelscm",dynamicObject.get("familyjoblevelscm"));
            jobfamilyObject.set("creator",currentUser);
            jobfamilyObject.set("createtime",newDate);
            dynamicObjects[i] = jobfamilyObject;

            i++;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobfamilyscm");
        serviceHelper.save(dynamicObjects);
    }

    /**
     * Unlike the collection overload, this one reads the same property names it writes, so its
     * input already uses the target field names.
     */
    public static void saveAll(DynamicObject[] dynamicObjects) {
        DynamicObject[] jobfamilyObjects = new DynamicObject[dynamicObjects.length];

        Date newDate = new Date();
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");

        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject jobfamilyObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hjms_jobfamilyscm"));
            jobfamilyObject.set("jobseq",dynamicObject.get("jobseq"));
            jobfamilyObject.set("jobscm",dynamicObject.get("jobscm"));
            jobfamilyObject.set("number",dynamicObject.get("number"));
            jobfamilyObject.set("name",dynamicObject.get("name"));
            jobfamilyObject.set("jobfamily",dynamicObject.get("jobfamily"));
            jobfamilyObject.set("jobgradescm",dynamicObject.get("jobgradescm"));
            jobfamilyObject.set("joblevelscm",dynamicObject.get("joblevelscm"));
            jobfamilyObject.set("creator",currentUser);
            jobfamilyObject.set("createtime",newDate);
            jobfamilyObjects[i] = jobfamilyObject;

            i++;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobfamilyscm");
        serviceHelper.save(jobfamilyObjects);
    }

    /**
     * The single id goes into an "in" filter on jobscm. Referenced fields are selected as id and
     * name pairs, except jobgradescm, which is selected by id only.
     */
    public static DynamicObject[] getJobFamilyByScmId(Long id) {
        QFilter idFilter = new QFilter("jobscm", "in", id);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobfamilyscm");
        DynamicObject[] infoObject = serviceHelper.query("number,name,simplename,jobscm.id,jobscm.name,description,jobseq.id,jobseq.name,jobfamily.id,jobfamily.name,jobgradescm.id,joblevelscm.id,joblevelscm.name,creator,createtime", idFilterArray);
        return infoObject;
    }

    /**
     * Uses the same filter as getJobFamilyByScmId, so it removes every row that call would return.
     */
    public static void deleteJobFamilyByScmId(Long id) {
        QFilter idFilter = new QFilter("jobscm", "in", id);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobfamilyscm");
        serviceHelper.deleteByFilter(idFilterArray);
    }

    public static DynamicObject getJobFamilyByJobFamily(Long jobFamily,Long jobScm){
        // The two conditions are joined with and, so a row must match both the job family id and
        // jobscm. queryOne loads only id and the four reference fields.
        QFilter jobFamilyFilter = new QFilter("jobfamily.id","=",jobFamily);
        jobFamilyFilter.and("jobscm","=",jobScm);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobfamilyscm");
        DynamicObject jobFamilyObj = serviceHelper.queryOne( "id, jobseq,jobfamily,jobgradescm,joblevelscm", new QFilter[]{jobFamilyFilter});
        return jobFamilyObj;
    }

}

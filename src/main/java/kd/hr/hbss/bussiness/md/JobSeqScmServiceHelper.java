/*
 * Copies job-sequence rows into new "hjms_jobseqscm" records, stamping each with the current user
 * and the time of the call. It also queries and deletes those records by their jobscm reference
 * and looks up one row by sequence and jobscm. The two saveAll overloads differ only in the source
 * field names they read. Each method creates its own HRBaseServiceHelper and keeps no state
 * between calls.
 */
package kd.hr.hbss.bussiness.md;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class JobSeqScmServiceHelper {

    /**
     * Maps prefixed source names to target names: jobseqscm becomes jobscm, seqnumber becomes
     * number and seqname becomes name, while jobseq keeps its name. An empty collection results in
     * saving a zero-length array.
     */
    public static void saveAll(DynamicObjectCollection dynamicObjectCollection) {
        DynamicObject[] dynamicObjects = new DynamicObject[dynamicObjectCollection.size()];

        // One Date and one user lookup serve the whole batch, so all rows share the same creator
        // object and the same createtime.
        Date newDate = new Date();
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");

        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // A new object is built per row, so only jobseq, jobscm, number and name are copied
            // and the source rows are not modified.
            DynamicObject jobSeqObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hjms_jobseqscm"));
            jobSeqObject.set("jobseq",dynamicObject.get("jobseq"));
            jobSeqObject.set("jobscm",dynamicObject.get("jobseqscm"));
            jobSeqObject.set("number",dynamicObject.get("seqnumber"));
            jobSeqObject.set("name",dynamicObject.get("seqname"));
            jobSeqObject.set("creator",currentUser);
            jobSeqObject.set("createtime",newDate);
            dynamicObjects[i] = jobSeqObject;

            i++;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobseqscm");
        serviceHelper.save(dynamicObjects);
    }

    /**
     * Reads the same property names it writes, so its input is expected to already use the target
     * field names.
     */
    public static void saveAll(DynamicObject[] dynamicObjects) {
        DynamicObject[] jobSeqObjects = new DynamicObject[dynamicObjects.length];

        Date newDate = new Date();
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");

        int i = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject jobSeqObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hjms_jobseqscm"));
            jobSeqObject.set("jobseq",dynamicObject.get("jobseq"));
            jobSeqObject.set("jobscm",dynamicObject.get("jobscm"));
            jobSeqObject.set("number",dynamicObject.get("number"));
            jobSeqObject.set("name",dynamicObject.get("name"));
            jobSeqObject.set("creator",currentUser);
            jobSeqObject.set("createtime",newDate);
            jobSeqObjects[i] = jobSeqObject;

            i++;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobseqscm");
        serviceHelper.save(jobSeqObjects);
    }

    /**
     * Selects referenced jobscm and jobseq as id and name pairs, for every row whose jobscm
     * matches the given id.
     */
    public static DynamicObject[] getJobSeqByScmId(Long id) {
        QFilter idFilter = new QFilter("jobscm", "in", id);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobseqscm");
        DynamicObject[] infoObject = serviceHelper.query("number,name,simplename,jobscm.id,jobscm.name,description,jobseq.id,jobseq.name,creator,createtime", idFilterArray);
        return infoObject;
    }

    /**
     * Uses the same filter as getJobSeqByScmId, so it deletes exactly the rows that call would
     * return.
     */
    public static void deleteJobSeqByScmId(Long id) {
        QFilter idFilter = new QFilter("jobscm", "in", id);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobseqscm");
        serviceHelper.deleteByFilter(idFilterArray);
    }

    public static DynamicObject getJobSeqByJobSeq(Long jobseq,Long jobScm){
        // Compares jobseq directly, whereas the job-family lookup compares jobfamily.id. Both
        // conditions must hold, and only id and jobseq are loaded.
        QFilter jobSeqFilter = new QFilter("jobseq","=",jobseq);
        jobSeqFilter.and("jobscm","=",jobScm);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobseqscm");
        DynamicObject jobSeqObj = serviceHelper.queryOne("id, jobseq", new QFilter[]{jobSeqFilter});
        return jobSeqObj;
    }
}

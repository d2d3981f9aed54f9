/*
 * Reads, creates and updates single records of the "hjms_jobscm" entity. saveOne stores a new
 * record under an id the caller supplies, with blank number and name, fixed status and enable
 * values, and only simplename, description and createorg copied from the input. updateById reloads
 * the record by that id and overwrites number, name, simplename, description and createorg.
 */
package kd.hr.hbss.bussiness.md;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class JobScmServiceHelper {

    public static DynamicObject getJobScmById(Long id) {
        // The single id is passed to an "in" filter. queryOne returns one object loaded with only
        // the listed fields.
        QFilter idFilter = new QFilter("id", "in", id);
        QFilter[] idFilterArray = new QFilter[]{idFilter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobscm");
        DynamicObject infoObject = serviceHelper.queryOne("number,name,simplename,description,createorg.id,createorg.name,status,creator,createtime,enable", idFilterArray);
        return infoObject;
    }

    /**
     * The id comes from the caller, not from the input object. number and name stay blank strings
     * until updateById supplies them. status "A" and enable "2" are fixed for every new record.
     */
    public static void saveOne(DynamicObject dynamicObject,Long id) {
        Date newDate = new Date();
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");
        DynamicObject jobScmObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hjms_jobscm"));
        jobScmObject.set("number","");
        jobScmObject.set("name","");
        jobScmObject.set("id",id);
        jobScmObject.set("status","A");
        jobScmObject.set("enable","2");
        jobScmObject.set("simplename",dynamicObject.get("simplename"));
        jobScmObject.set("description",dynamicObject.get("description"));
        jobScmObject.set("createorg",dynamicObject.get("createorg"));
        jobScmObject.set("creator",currentUser);
        jobScmObject.set("createtime",newDate);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobscm");
        serviceHelper.saveOne(jobScmObject);
    }

    public static void updateById(Long id,DynamicObject createorg,String number,String name,String simpleName,String description){

        // Relies on getJobScmById, so the record must already exist under this id before its
        // fields are changed.
        DynamicObject infoObject = getJobScmById(id);
        infoObject.set("createorg",createorg);
        infoObject.set("number",number);
        infoObject.set("name",name);
        infoObject.set("simplename",simpleName);
        infoObject.set("description",description);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobscm");
        serviceHelper.updateOne(infoObject);
    }
}

/*
 * Copies job class rows into the hjms_jobclassscm entity and reads or deletes them by scheme. Each
 * row links a job class scheme to a job class and its family, with high and low job level and job
 * grade bounds. The two saveAll overloads build new entity objects from source rows, stamp them
 * with one creator and time, and save them in one batch. They differ only in the source field
 * names they read. The query and delete methods filter on the jobscm field, and each call builds
 * its own HRBaseServiceHelper.
 */
package kd.hr.hbss.bussiness.md;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: JobClassScmServiceHelper 职类方案Helper
 */
public class JobClassScmServiceHelper {

	/**
	 * 批量保存职类方案的职位类
	 */
	public static void saveAll(DynamicObjectCollection dynamicObjectCollection) {
		DynamicObject[] dynamicObjects = new DynamicObject[dynamicObjectCollection.size()];
		// Taken once before the loop, so every row in the batch gets the same createtime.
		Date newDate = new Date();
		// Fetched once with only the name and picture fields, and shared as creator by all rows in
		// the batch.
		DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");
		int i = 0; //迭代初始计数器为0
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			// Source rows use prefixed names (classnumber, classname, jobclassscm,
			// classjobfamily), which are mapped here to the entity's own field names on a fresh
			// object.
			DynamicObject JobClassObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hjms_jobclassscm"));
			JobClassObject.set("number", dynamicObject.get("classnumber")); //职位类编码
			JobClassObject.set("name", dynamicObject.get("classname")); // 职位类名称
			JobClassObject.set("jobscm", dynamicObject.get("jobclassscm")); // 职类方案
			JobClassObject.set("jobclass", dynamicObject.get("jobclass")); // 职位类
			JobClassObject.set("jobfamily", dynamicObject.get("classjobfamily")); // 职类
			JobClassObject.set("highjoblevel", dynamicObject.get("highjoblevel")); // 最高任职等级
			JobClassObject.set("lowjoblevel", dynamicObject.get("lowjoblevel")); // 最低任职等级
			JobClassObject.set("highjobgrade", dynamicObject.get("highjobgrade")); // 最高任职职级
			JobClassObject.set("lowjobgrade", dynamicObject.get("lowjobgrade")); // 最低任职职级
			JobClassObject.set("creator", currentUser); // 创建人
			JobClassObject.set("createtime", newDate); // 创建时间
			// The array is sized to the collection and filled in iteration order by i, so an empty
			// collection leads to saving an empty array.
			dynamicObjects[i] = JobClassObject; // 添加到数组中
			i++; //迭代计数器自增
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobclassscm");
		serviceHelper.save(dynamicObjects);
	}

	/**
	 * Source rows already use the entity's field names, so each field is copied by the same key;
	 * fields not listed here, such as simplename or description, are not carried over.
	 */
	public static void saveAll(DynamicObject[] dynamicObjects) {
		DynamicObject[] JobClassObjects = new DynamicObject[dynamicObjects.length];
		Date newDate = new Date();
		DynamicObject currentUser = UserServiceHelper.getCurrentUser("name,picturefield");
		int i = 0; //迭代初始计数器为0
		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObject JobClassObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("hjms_jobclassscm"));
			JobClassObject.set("number", dynamicObject.get("number")); //职位类编码
			JobClassObject.set("name", dynamicObject.get("name")); // 职位类名称
			JobClassObject.set("jobscm", dynamicObject.get("jobscm")); // 职类方案
			JobClassObject.set("jobclass", dynamicObject.get("jobclass")); // 职位类
			JobClassObject.set("jobfamily", dynamicObject.get("jobfamily")); // 职类
			JobClassObject.set("highjoblevel", dynamicObject.get("highjoblevel")); // 最高任职等级
			JobClassObject.set("lowjoblevel", dynamicObject.get("lowjoblevel")); // 最低任职等级
			JobClassObject.set("highjobgrade", dynamicObject.get("highjobgrade")); // 最高任职职级
			JobClassObject.set("lowjobgrade", dynamicObject.get("lowjobgrade")); // 最低任职职级
			JobClassObject.set("creator", currentUser); // 创建人
			JobClassObject.set("createtime", newDate); // 创建时间
			JobClassObjects[i] = JobClassObject; // 添加到数组中
			i++; //迭代计数器自增
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobclassscm");
		serviceHelper.save(JobClassObjects);
	}

	/**
	 * 根据职类方案ID查询职类方案下的职位类
	 */
	public static DynamicObject[] getJobClassByScmId(Long id) {
		// QCP.in with a single id matches the rows whose jobscm is that id.
		QFilter idFilter = new QFilter("jobscm", QCP.in, id);
		QFilter[] idFilterArray = {idFilter};
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobclassscm");
		// Dotted paths such as jobclass.name bring back the related objects' id and name with each
		// row.
		DynamicObject[] infoObject = serviceHelper.query("number,name,simplename,jobscm.id,jobscm.name,description," +
				"jobseq.id,jobseq.name,jobfamily.id,jobfamily.name,jobclass.createorg,jobclass.id,jobclass.name,jobclass.jobseqid," +
				"jobclass.parent,highjoblevel.id,highjoblevel.name,lowjoblevel.id,lowjoblevel.name,highjobgrade.id," +
				"highjobgrade.name,lowjobgrade.id,lowjobgrade.name,creator,createtime",
				idFilterArray);
		return infoObject;
	}

	/**
	 * 清理职类方案下的职位类数据
	 */
	public static void deleteJobClassByScmId(Long id) {
		QFilter idFilter = new QFilter("jobscm", QCP.in, id);
		QFilter[] idFilterArray = {idFilter};
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobclassscm");
		// Uses the same filter as getJobClassByScmId, so it removes the rows that query would
		// return for this id.
		serviceHelper.deleteByFilter(idFilterArray);
	}


	public static DynamicObject getJobClassByJobClass(Long jobClass, Long jobScm) {
		QFilter jobClassFilter = new QFilter("jobclass.id", QCP.equals, jobClass);
		jobClassFilter.and("jobscm", QCP.equals, jobScm);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hjms_jobclassscm");
		// Looks up the row for one job class within one scheme, returning only its id and the
		// related family, class, level and grade fields.
		DynamicObject jobClassObj = serviceHelper.queryOne(
				"id, jobfamily,jobclass,lowjoblevel,highjoblevel,lowjobgrade,highjobgrade",
				new QFilter[]{jobClassFilter});
		return jobClassObj;
	}


}

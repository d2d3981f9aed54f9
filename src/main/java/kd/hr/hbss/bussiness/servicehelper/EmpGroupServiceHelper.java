/*
 * Turns an application number into the ids of enabled employee groups in two queries. One enabled
 * hbss_appbusinesstype row for the app supplies a business type id, then the enabled hbss_empgroup
 * rows whose bussinessfield equals that id give their ids.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description 人员群组服务类
 */
public class EmpGroupServiceHelper {
	
	public static List<Long> getEmpgroupByAppNumber(String appNumber) {
		HRBaseServiceHelper hbssAppBusinessType = new HRBaseServiceHelper("hbss_appbusinesstype");
		QFilter appQFliter = new QFilter("app.number", QCP.equals, appNumber);
		QFilter typeEnableQFliter = new QFilter("enable", QCP.equals, "1");
		DynamicObject dynamicObject = hbssAppBusinessType.queryOriginalOne("businesstype", new QFilter[] {appQFliter.and(typeEnableQFliter)});
		// Null, not an empty list, comes back when the app has no enabled business type row; an
		// empty list means the type has no enabled groups.
		if(dynamicObject==null) {
			return null;
		}
		long businesstypeId = dynamicObject.getLong("businesstype");
		
		HRBaseServiceHelper empgroupHelper = new HRBaseServiceHelper("hbss_empgroup");
		QFilter empgroupQFliter = new QFilter("bussinessfield", QCP.equals, businesstypeId);
		QFilter enableQFliter = new QFilter("enable", QCP.equals, "1");
		DynamicObject[]  dys = empgroupHelper.query("id,number", new QFilter[] {empgroupQFliter.and(enableQFliter)});
		List<Long>  ids = new ArrayList<>(16);
		for(DynamicObject dy : dys) {
			ids.add(dy.getLong("id"));
		}
		return ids;
	}
}

/*
 * Static lookups and writes over organisation entities, each method building its own
 * HRBaseServiceHelper per call, with no fields shared in the class. The entities are hbss_hrbuext
 * keyed by bosorg, hbss_hrbuviewext keyed by bosorgstructure, bos_org_viewschema,
 * bos_org_structure and hbss_hrbuca. Some methods chain: assembleHrBuViewExtByBosOrgStructures
 * turns structure rows into an id set and then into a map of extension rows, and setBosViewDys
 * builds new hbss_hrbuviewext rows whose parents come from getParentByLongNumber.
 * getBosChildViewDyByParentViewId walks an array, such as the one from
 * getBosChildViewDyByFinalParentViewId, to collect a subtree.
 */
package kd.hr.hbss.bussiness.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbss.common.constants.HRBUConstants;

/** 
* @Description HRBUext helper类
*/
public class HRBUExtServiceHelper {
	
	public static DynamicObject getHrbuExtByQueryListId(Object bosOrgId) {
		HRBaseServiceHelper HRBUExtHelper = new HRBaseServiceHelper("hbss_hrbuext");
		QFilter bosOrgFilter = new QFilter("bosorg.id", QCP.equals, bosOrgId);
		return HRBUExtHelper.queryOne(new QFilter[]{bosOrgFilter});
	}
	
	/**
	 * Reads only the description field of the hbss_hrbuviewext row for one org structure; other
	 * fields are not loaded.
	 */
	public static DynamicObject getHrBuViewExtByQueryListId(Object bosOrgStructureId) {
		HRBaseServiceHelper HRBUExtHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
		QFilter bosOrgFilter = new QFilter("bosorgstructure.id", QCP.equals, bosOrgStructureId);
		return HRBUExtHelper.queryOne("description",new QFilter[]{bosOrgFilter});
	}
	
	public static DynamicObject[] getHRBUExtDysByOrgIdList(List<Object> orgIdList) {
		HRBaseServiceHelper HRBUExtHelper = new HRBaseServiceHelper("hbss_hrbuext");
		QFilter bosOrgFilter = new QFilter("bosorg.id", QCP.in, orgIdList);
		return HRBUExtHelper.query(new QFilter[]{bosOrgFilter});
	}
	
	/**
	 * Deletes every hbss_hrbuext row whose bosorg id is in the list, without first checking which
	 * rows exist.
	 */
	public static void deleteHRBUExt(List<Object> orgIdList) {
		HRBaseServiceHelper HRBUExtHelper = new HRBaseServiceHelper("hbss_hrbuext");
		QFilter orgIdListFilter = new QFilter("bosorg.id", QCP.in, orgIdList);
		HRBUExtHelper.deleteByFilter(new QFilter[] { orgIdListFilter });
	}
	
	/**
	 * Starts from "" so a view schema that is not found yields an empty string rather than null;
	 * queryOriginalOne is given the id directly as its key.
	 */
	public static String getViewNumberById(Object viewId) {
		String viewNumber = "";
		HRBaseServiceHelper viewSchemaHelper = new HRBaseServiceHelper("bos_org_viewschema");
		DynamicObject viewDy = viewSchemaHelper.queryOriginalOne("number", viewId);
		if(null != viewDy) {
			viewNumber = viewDy.getString("number");	
		}
		return viewNumber;	
	}

	/**
	 * Reads hbss_hrbuca by number with all fields, while the neighbouring view lookups use
	 * bos_org_viewschema.
	 */
	public static DynamicObject getViewByNumber(String viewNumber) {
		HRBaseServiceHelper viewSchemaHelper = new HRBaseServiceHelper("hbss_hrbuca");
		return viewSchemaHelper.queryOne(new QFilter[] { new QFilter("number", QCP.equals, viewNumber) });
	}

	public static boolean isExistsViewByViewNumber(String viewNumber) {
		HRBaseServiceHelper viewSchemaHelper = new HRBaseServiceHelper("bos_org_viewschema");
		return viewSchemaHelper.isExists(new QFilter("number",QCP.equals,viewNumber));
	}

	/**
	 * The boolean maps to the stored text flag: true filters on enable "1" and false on "0", so
	 * disabled views are fetched by passing false.
	 */
	public static DynamicObject[] getExistsViewsByViewId(List<Long> viewIds, boolean enable) {
		HRBaseServiceHelper viewSchemaHelper = new HRBaseServiceHelper("bos_org_viewschema");
		QFilter idQFilter = new QFilter("id", QCP.in, viewIds);
		QFilter enableQFilter = new QFilter("enable", QCP.equals, enable ? "1" : "0");
		return viewSchemaHelper.query(new QFilter[] { idQFilter.and(enableQFilter) });
	}

	/**
	 * Resolves a view number, not an id, to the schema id; returns 0 when no schema has that
	 * number.
	 */
	public static long getViewIdByNumberId(Object viewNumberId) {
		long viewId = 0;
		HRBaseServiceHelper viewSchemaHelper = new HRBaseServiceHelper("bos_org_viewschema");
		QFilter viewFilter = new QFilter("number", QCP.equals,viewNumberId);
		DynamicObject viewDy = viewSchemaHelper.queryOne("id", new QFilter[] { viewFilter });
		if(null != viewDy) {
			viewId = viewDy.getLong("id");
		}
		return viewId;
	}
	
	/**
	 * Keys are view numbers and values are the ids as strings; e.g. a row with id 1001 and number
	 * V1 gives "V1" -> "1001", and a number with no schema is simply absent.
	 */
	public static Map<String, String> getViewNumberToIdMapByNumberIds(List<String> viewNumbers) {
		HRBaseServiceHelper viewSchemaHelper = new HRBaseServiceHelper("bos_org_viewschema");
		QFilter viewFilter = new QFilter("number", QCP.in, viewNumbers);
		DynamicObject[] viewDys = viewSchemaHelper.queryOriginalArray("id,number", new QFilter[] { viewFilter });
		Map<String, String> viewIdMap = Maps.newHashMapWithExpectedSize(viewDys.length);
		for (DynamicObject viewDy : viewDys) {
			viewIdMap.put(viewDy.getString("number"), viewDy.getString("id"));
		}
		return viewIdMap;
	}

	/**
	 * Same query as the method above with the map inverted, id text to number; e.g. "1001" ->
	 * "V1".
	 */
	public static Map<String, String> getViewIdToNumberMapByNumberIds(List<String> viewNumbers) {
		HRBaseServiceHelper viewSchemaHelper = new HRBaseServiceHelper("bos_org_viewschema");
		QFilter viewFilter = new QFilter("number", QCP.in, viewNumbers);
		DynamicObject[] viewDys = viewSchemaHelper.queryOriginalArray("id,number", new QFilter[] { viewFilter });
		Map<String, String> viewIdMap = Maps.newHashMapWithExpectedSize(viewDys.length);
		for (DynamicObject viewDy : viewDys) {
			viewIdMap.put(viewDy.getString("id"), viewDy.getString("number"));
		}
		return viewIdMap;
	}
	
	/**
	 * A null org id is replaced by 0L so the filter can still be built; the row with the lowest
	 * level is returned, with only org and parent read.
	 */
	public static DynamicObject getBosOrgStructureParentId(Object orgId){
		HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		if(null == orgId) {
			orgId = 0L;
		}
		QFilter bosOrgFilter = new QFilter("org.id", QCP.equals, orgId);
		QFilter viewFilter = new QFilter("view.id", QCP.equals, Long.valueOf("11"));
		bosOrgFilter.and(viewFilter);
		return orgStructureHelper.queryOne("org,parent",new QFilter[]{bosOrgFilter},"level asc" );
	}
	
	/**
	 * Rows come back ordered by level ascending, with only the org field read.
	 */
	public static DynamicObject[] getAllBosOrgStructureByView(Object bosViewId) {
		HRBaseServiceHelper bosOrgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter viewFilter = new QFilter("view.id", QCP.equals, bosViewId);
		return bosOrgStructureHelper.query("org",new QFilter[]{viewFilter},"level asc");
	}
	
	/**
	 * levelSort is appended after "level " in the order clause, so it should be "asc" or "desc";
	 * e.g. "desc" gives "level desc".
	 */
	public static DynamicObject[] getAllBosOrgStructureByViewId(long bosViewId,String levelSort) {
		HRBaseServiceHelper bosOrgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter viewFilter = new QFilter("view.id", QCP.equals, bosViewId);
		return bosOrgStructureHelper.query("id,org,parent,view,enable,status", new QFilter[] { viewFilter },"level "+levelSort);
	}

	/**
	 * Same fields as the method above, but limited to enabled structures and always in ascending
	 * level order.
	 */
	public static DynamicObject[] getEnableBosOrgStructureByViewId(long bosViewId) {
		HRBaseServiceHelper bosOrgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter viewFilter = new QFilter("view.id", QCP.equals, bosViewId);
		QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
		return bosOrgStructureHelper.query("id,org,parent,view,enable,status",
				new QFilter[] { viewFilter.and(enableFilter) }, "level asc");
	}

	/**
	 * Matches the view by number rather than id and returns one structure row for that org in that
	 * view.
	 */
	public static DynamicObject getBosOrgStructByBosOrg(String bosViewNumber,Object bosOrgId) {
		HRBaseServiceHelper bosOrgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter bosOrgIdFilter = new QFilter("org.id", QCP.equals, bosOrgId);
		QFilter viewFilter = new QFilter("view.number", QCP.equals, bosViewNumber);
		bosOrgIdFilter.and(viewFilter);
		return bosOrgStructureHelper.queryOne(new QFilter[] { bosOrgIdFilter });
	}

	/**
	 * The map key joins view number and org id with "!"; e.g. view V1 and org 1001 give "V1!1001",
	 * and a later row with the same pair replaces an earlier one.
	 */
	public static Map<String,DynamicObject> getBosOrgStructByBosOrg(List<String> bosViewNumbers, List<Long> bosOrgIds) {
		HRBaseServiceHelper bosOrgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter bosOrgIdFilter = new QFilter("org.id", QCP.in, bosOrgIds);
		QFilter viewFilter = new QFilter("view.number", QCP.in, bosViewNumbers);
		bosOrgIdFilter.and(viewFilter);
		DynamicObject[] structures = bosOrgStructureHelper.query("view.number,org.id", new QFilter[] { bosOrgIdFilter });
		Map<String,DynamicObject> viewNumberOrgIdToStructureMap = Maps.newHashMapWithExpectedSize(structures.length);
		for (DynamicObject structure : structures) {
			viewNumberOrgIdToStructureMap.put(structure.getString("view.number")+"!"+structure.getString("org.id"), structure);
		}
		return viewNumberOrgIdToStructureMap;
	}

	/**
	 * Produces one list entry per structure row returned, so the list size equals the row count.
	 */
	public static List<Long> getBosOrgStructureIdsByBosOrg(List<String> bosViewNumbers, List<Long> bosOrgIds) {
		HRBaseServiceHelper bosOrgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter bosOrgIdFilter = new QFilter("org.id", QCP.in, bosOrgIds);
		QFilter viewFilter = new QFilter("view.number", QCP.in, bosViewNumbers);
		bosOrgIdFilter.and(viewFilter);
		DynamicObject[] structures = bosOrgStructureHelper.query("view.number,org.id", new QFilter[] { bosOrgIdFilter });
		List<Long>  structureIdList = Lists.newArrayListWithExpectedSize(structures.length);
		for (DynamicObject structure : structures) {
			structureIdList.add(structure.getLong("id"));
		}
		return structureIdList;
	}

	/**
	 * Returns the structures of the given orgs across all views, ordered by level ascending.
	 */
	public static DynamicObject[] getBosOrgStructuresByBosOrgs(List<Object> bosOrgIdList) {
		HRBaseServiceHelper bosOrgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter bosOrgIdFilter = new QFilter("org.id", QCP.in, bosOrgIdList);
		return bosOrgStructureHelper.query("org",new QFilter[]{bosOrgIdFilter}, "level asc");
	}

	/**
	 * Both id lists narrow a single filter through the reassigned QFilter, and levelSort is
	 * appended after "level " as in getAllBosOrgStructureByViewId.
	 */
	public static DynamicObject[] getAllBosOrgStructureByViewsAndStructures(List<Object> viewIdList,
			List<Object> orgIdList, String levelSort) {
		HRBaseServiceHelper bosOrgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter bosOrgIdFilter = new QFilter("org.id", QCP.in, orgIdList);
		QFilter viewIdFilter = new QFilter("view.id", QCP.in,viewIdList);
		bosOrgIdFilter = bosOrgIdFilter.and(viewIdFilter);
		return bosOrgStructureHelper.query("org.id,view.id,view.number,parent,status,enable", new QFilter[] { bosOrgIdFilter }, "level " + levelSort);
	}

	/**
	 * Takes a set of id strings, the form the assemble methods below produce.
	 */
	public static DynamicObject[] getHRBUExtViewByBosOrgStructureId(Set<String> bosOrgStructureIdList) {
		HRBaseServiceHelper HRBUExtViewHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
		QFilter bosOrgStructureFilter = new QFilter("bosorgstructure.id", QCP.in, bosOrgStructureIdList);
		return HRBUExtViewHelper.query("bosorgstructure.id,description", new QFilter[] { bosOrgStructureFilter });
	}
	
	public static Object[] updateHRBUExtView(DynamicObject[] dy) {
		HRBaseServiceHelper HRBUExtViewHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
		return HRBUExtViewHelper.update(dy);
	}
	
	public static Object[] saveHRBUExtView(DynamicObject[] dy) {
		HRBaseServiceHelper HRBUExtViewHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
		return HRBUExtViewHelper.save(dy);
	}
	
	
	public static void deleteHRBUExtView(List<Long> orgStructureIdList) {
		HRBaseServiceHelper HRBUExtHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
		QFilter orgIdListFilter = new QFilter("bosorgstructure.id", QCP.in, orgStructureIdList);
		HRBUExtHelper.deleteByFilter(new QFilter[] { orgIdListFilter });
	}
	


	/**
	 * @Description 组装hrbu个性化信息
	 */
	public static Map<String, DynamicObject> assembleHrBuViewExtByBosOrgStructures(DynamicObject[] bosOrgStructures) {
		// Ids are read as strings into a set, so a repeated structure is queried once; the String
		// overload then performs the lookup.
		Set<String> structureIdList = Sets.newHashSetWithExpectedSize(bosOrgStructures.length);
		for (DynamicObject bosOrgStructure : bosOrgStructures) {
			structureIdList.add(bosOrgStructure.getString("id"));
		}	
		return assembleHrBuViewExtByBosOrgStructures(structureIdList);
	}

	/**
	 * Keys are structure id text, matching the set entries; a structure with no hbss_hrbuviewext
	 * row has no key, so get returns null for it.
	 */
	public static Map<String, DynamicObject> assembleHrBuViewExtByBosOrgStructures(Set<String> structureIdList) {
		DynamicObject[] HRBUExtViewDys = getHRBUExtViewByBosOrgStructureId(structureIdList);
		Map<String, DynamicObject> HRBUExtViewMap = Maps.newHashMapWithExpectedSize(HRBUExtViewDys.length);
		for (DynamicObject hrbuExtViewDy : HRBUExtViewDys) {
			HRBUExtViewMap.put(hrbuExtViewDy.getString("bosorgstructure.id"), hrbuExtViewDy);
		}
		return HRBUExtViewMap;
	}
	
	
	/**
	 * Builds one hbss_hrbuviewext row per selected org found in the BU view and does not save
	 * them. Each row is tagged with viewNumber and carries the org, its parent in that view and
	 * its comment text. Returns null when none of the selected primary keys has a structure in
	 * HRBUConstants.BU_VIEW_ID.
	 */
	public static DynamicObject[] setBosViewDys(ListSelectedRowCollection collection , String viewNumber ) {
		Object[] bosOrgIds = collection.getPrimaryKeyValues();
		HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter idFilter = new QFilter("org.id", QCP.in, bosOrgIds);
		QFilter viewFilter = new QFilter("view.id", QCP.equals, HRBUConstants.BU_VIEW_ID);
		idFilter.and(viewFilter);
		DynamicObject[] bosOrgDys =  bosOrgHelper.query("org,parent,org.fcomment,longnumber", 
					new QFilter[] { idFilter });
		if(null ==bosOrgDys || 0 == bosOrgDys.length) {
			return null;
		}
		
		// The second query reads every structure in the target view, so the parent search below
		// can see orgs already placed there.
		viewFilter = new QFilter("view.number", QCP.equals, viewNumber);
		DynamicObject[] viewDy =  bosOrgHelper.query("org",
				new QFilter[] { viewFilter });
		Map<String,Long> viewAllDyMap = new HashMap<>(viewDy.length);
		for(DynamicObject dy: viewDy) {
			viewAllDyMap.put(dy.getString("org.number"), dy.getLong("org.id"));
		}
		// Selected orgs are added after the target view's orgs, so a parent that is itself
		// selected is found even if it is not yet in the target view.
		for (DynamicObject bodOrgDy: bosOrgDys) {
			viewAllDyMap.put(bodOrgDy.getString("org.number"), bodOrgDy.getLong("org.id"));
		}
		
		HRBaseServiceHelper editEntityHelper = new HRBaseServiceHelper("hbss_hrbuviewext");
		DynamicObject[] HRBUExtViewDys = new DynamicObject[bosOrgDys.length];
		// One row per structure found; selected keys with no structure in view 15 give none.
		for(int i = 0; i < HRBUExtViewDys.length; i++) {
			DynamicObject bosOrgDy = bosOrgDys[i];
			// Each row starts from generateEmptyDynamicObject; editparent receives a plain id
			// rather than a DynamicObject.
			HRBUExtViewDys[i] = editEntityHelper.generateEmptyDynamicObject();
			HRBUExtViewDys[i].set("editname", bosOrgDy.getDynamicObject("org"));
			// E.g. longnumber "A!B!C" makes B and then A the candidates, and the first one found
			// in the map supplies the parent id.
			Long parentId = getParentByLongNumber(viewAllDyMap,bosOrgDy);
			HRBUExtViewDys[i].set("editparent", parentId);
			HRBUExtViewDys[i].set("viewnumber", viewNumber);
			HRBUExtViewDys[i].set("description", bosOrgDy.getLocaleString("org.fcomment"));
		}
		return HRBUExtViewDys;
	}
	
	public static DynamicObject[] getBosOrgByIdList(List<Object> idList) {
		HRBaseServiceHelper orgStructureHelper = new HRBaseServiceHelper("bos_org_structure");
		QFilter idFilter = new QFilter("org.id", QCP.in, idList);
		QFilter viewFilter = new QFilter("view", QCP.equals, HRBUConstants.BU_VIEW_ID);
		DynamicObject[] orgStructureDys =  orgStructureHelper.query("org", new QFilter[] {viewFilter,idFilter });
		List<DynamicObject> orgDyList = Lists.newArrayListWithExpectedSize(orgStructureDys.length);
		Arrays.stream(orgStructureDys).forEach(orgStructureDy ->{
			DynamicObject orgDy = orgStructureDy.getDynamicObject("org");
			orgDyList.add(orgDy);
		});
		return orgDyList.toArray(new DynamicObject[] {});
	}
	
	/**
	 * 按长编码从近到远查找在视图中存在的上级组织，顶级组织返回固定根节点
	 */
	private static Long getParentByLongNumber(Map<String,Long> viewAllDyMap,DynamicObject bosOrgDy) {
		// Stays 0 when no ancestor number is found in the map.
		Long parentId = 0L;
		String longNumber = bosOrgDy.getString("longnumber");
		// split drops trailing empty strings, so a longnumber made only of "!" gives a zero-length
		// array; a null longnumber makes this call throw.
		String[] parentNumbers = longNumber.split("!");
		if(null == parentNumbers || 0 == parentNumbers.length) {
			return parentId;
		}else if (parentNumbers.length == 1) {
			return HRBUConstants.TREE_ROOT_ID;
		} else {
			// Starts at length-2 to skip the org's own number, the last segment, and walks toward
			// the root, so the nearest ancestor in the map wins; e.g. for "A!B!C" with only A in
			// the map, the result is A's id.
			for(int i=parentNumbers.length-2 ;i>=0 ;i--) {
				if(viewAllDyMap.containsKey(parentNumbers[i])) {
					parentId = viewAllDyMap.get(parentNumbers[i]);
					break;
				}
			}
			return parentId;
		}
	}

	public static Object[] updateHRBUCa(DynamicObject[] dy) {
		HRBaseServiceHelper HRBUCaHelper = new HRBaseServiceHelper("hbss_hrbuca");
		return HRBUCaHelper.update(dy);
	}

	/**
	 * Loads only id, parent, finalparent, syncstrategy and issyspreset of one hbss_hrbuca row.
	 */
	public static DynamicObject getHrBuCaDyById(long id) {
		HRBaseServiceHelper viewSchemaHelper = new HRBaseServiceHelper("hbss_hrbuca");
		QFilter idFilter = new QFilter("id", QCP.equals, id);
		return viewSchemaHelper.queryOne("id,parent,finalparent,syncstrategy,issyspreset", new QFilter[] { idFilter });
	}

	public static DynamicObject[] getBosChildViewDyByFinalParentViewId(long finalParentViewId) {
		HRBaseServiceHelper hrBuCaHelper = new HRBaseServiceHelper("hbss_hrbuca");
		// The id is turned into text before filtering on finalparent; all rows sharing that final
		// parent come back in one array, ready for the recursive walk below.
		QFilter idFilter = new QFilter("finalparent", QCP.equals, finalParentViewId + "");
		return hrBuCaHelper.query("id,parent,finalparent", new QFilter[] { idFilter });
	}

	/**
	 * Works depth-first: each direct child of parentViewId is appended and then its own children,
	 * so descendants follow their ancestor in the list. Every level rescans the whole array, and
	 * parent links must form a tree, since a cycle would recurse until the stack overflows. E.g.
	 * with B under A and C under B, a call for A yields [B, C].
	 */
	public static void getBosChildViewDyByParentViewId(DynamicObject[] childViews, long parentViewId,List<DynamicObject> childViewList) {
		for (DynamicObject childView : childViews) {
			if(parentViewId == childView.getLong("parent.id")) {
				childViewList.add(childView);
				getBosChildViewDyByParentViewId(childViews,childView.getLong("id"),childViewList);
			}
		}
	}
	
	public static DynamicObject[] getAllViewDy() {
		HRBaseServiceHelper hrBuCaHelper = new HRBaseServiceHelper("hbss_hrbuca");
		// Passes an empty filter array and reads id, parent and finalparent of the rows the helper
		// returns.
		return hrBuCaHelper.query("id,parent,finalparent", new QFilter[] {});
	}
	
	public static Set<Long> getAllViewControlFuncIds() {
		HRBaseServiceHelper hrBuCaHelper = new HRBaseServiceHelper("hbss_hrbuca");
		// No filter is passed; the set drops repeated function ids, so each id appears once
		// however many rows share it.
		DynamicObject[] dynamicObjects = hrBuCaHelper.queryOriginalArray("hrbucafunc", null);
		Set<Long> controlFuncIdList = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			controlFuncIdList.add(dynamicObject.getLong("hrbucafunc"));
		}
		return controlFuncIdList;
	}

	public static Set<Long> getExistControlFunIds(DynamicObject[] hrbuCaDys) {
		// First collects the function ids referenced by the given rows.
		Set<Long> controlFunIdSet = Sets.newHashSetWithExpectedSize(hrbuCaDys.length);
		for(DynamicObject hrbuCaDy: hrbuCaDys) {
			controlFunIdSet.add(hrbuCaDy.getLong("hrbucafunc.id"));
		}
		HRBaseServiceHelper hrBuCaHelper = new HRBaseServiceHelper("hbss_hrbuca");
		// Then keeps only the ids that some enabled hbss_hrbuca row references; e.g. input ids
		// {1,2,3} with enabled rows on 2 and 3 give {2,3}.
		QFilter controlFunIdQFliter = new QFilter("hrbucafunc", QCP.in, controlFunIdSet);
		QFilter enableQFliter = new QFilter("enable", QCP.equals, "1");
		DynamicObject[] hrBuCaFuncIds = hrBuCaHelper.queryOriginalArray("hrbucafunc", new QFilter[] { controlFunIdQFliter.and(enableQFliter) });
		Set<Long> existsControlFunIdSet = Sets.newHashSetWithExpectedSize(hrBuCaFuncIds.length);
		for(DynamicObject hrBuCaFuncId: hrBuCaFuncIds) {
			existsControlFunIdSet.add(hrBuCaFuncId.getLong("hrbucafunc"));
		}
		return existsControlFunIdSet;
	}
}

/*
 * Static helpers that read and write the message-center entities hbss_msgpublisher,
 * hbss_msgsubscriber, hbss_msgcenter, the publish and subscribe log entities and hbss_apideploy
 * through HRBaseServiceHelper. A publisher is usually found by its msgpubno, and its subscriptions
 * whose substatus is "1" become entry rows of a hbss_msgcenter record, one row per subscription,
 * which later calls append to, mark as consumed or update. The lookup methods run two queries,
 * first mapping given ids to publisher or subscriber ids and then loading those records, and join
 * the two results in memory. The API-deploy methods filter a deploy's field entries and use the
 * enabled ones as the select list of a query on its main entity. No state is shared between calls,
 * since each method creates its own helpers.
 */
package kd.hr.hbss.bussiness.servicehelper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.shaded.curator.org.apache.curator.shaded.com.google.common.collect.Lists;

/**  
 * @Description  消息中心对象的server helper
 */
public class MsgCenterServiceHelper {
	
	
	/**
	 * Saves the caller-built object as one hbss_actiontype record.
	 */
	public static void saveActionType(DynamicObject dy) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_actiontype");
		serviceHelper.saveOne(dy);
	}
	
	/**
	 * Saves the caller-built object as one hbss_action record.
	 */
	public static void saveAction(DynamicObject dy) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_action");
		serviceHelper.saveOne(dy);
	}
	
	/**
	 * Saves the caller-built object as one hbss_msgprobo record.
	 */
	public static void saveMsgProbo(DynamicObject dy) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_msgprobo");
		serviceHelper.saveOne(dy);
	}
	
	
	/**
	 * Gives the message a fresh id, appends one entry per active subscription of its msgpublisher
	 * to entryentity and saves it, returning the id read back from the saved object. Rows already
	 * in dy's entryentity are kept, because new rows are only added.
	 */
	public static long sendMsgToMsgCenter(DynamicObject dy) {
		// 1.先保存消息
		long id = ORM.create().genLongId("hbss_msgcenter");
		// The number is the decimal text of the generated id, so an id of 123456 gives the number
		// "123456".
		dy.set("number", String.valueOf(id));
		dy.set("id", id);

		DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
		//2.生成消息的消费者
		// 找到订阅此消息的订阅者
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
		// Only subscriptions of this message's publisher with substatus "1" are turned into
		// entries.
		QFilter subQfFilter = new QFilter("msgpublisher", "=", dy.getLong("msgpublisher"));
		subQfFilter.and(new QFilter("substatus", "=", "1"));
		DynamicObject[] result = subServiceHelper.queryOriginalArray("id,suber,subscribebd", new QFilter[] {subQfFilter});
		
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("hbss_msgcenter");
		// The entry type comes from the hbss_msgcenter metadata, so created rows have the fields
		// of its entryentity.
		EntityType type = mainType.getAllEntities().get("entryentity");
		
		for(DynamicObject subDy : result) {
			// Each subscription row gives one entry: subscribebd is copied, consumer takes suber,
			// and subscribe holds the subscription's own id.
			DynamicObject entryItem = (DynamicObject) type.createInstance();
			entryItem.set("subscribebd", subDy.get("subscribebd"));
			entryItem.set("consumer", subDy.get("suber"));
			entryItem.set("subscribe", subDy.getLong("id"));
			entryItem.set("recstatus", "B"); // 暂定接收未生效
			entryentity.add(entryItem);
		}
		
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_msgcenter");
		return ((DynamicObject)serviceHelper.saveOne(dy)).getLong("id");
	}
	
	/**
	 * Builds an empty hbss_msgcenter object, asks the code-rule service for the rule that applies
	 * to it (passing null as the third argument), and returns the next number that rule produces.
	 */
	private static String getNumber() {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_msgcenter");
		DynamicObject msgCenterDy = serviceHelper.generateEmptyDynamicObject();
		// 拿到编码规则
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("hbss_msgcenter", msgCenterDy, null);
		// 根据编码规则生成新的编码值
		return CodeRuleServiceHelper.getNumber(codeRule, msgCenterDy);
	}
	
	/**
	 * @Description 根据发布者的number查询订阅者的关键信息
	 */
	public static Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
		// The result has two keys: msgPublisherId, a long, and subInfoList, a list of
		// per-subscription maps.
		Map<String, Object> map = new HashMap<>(2);
		
		// 查询发布者的id
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
		QFilter pubQFilter = new QFilter("msgpubno", "=", msgPubNo);
		// requireNonNull throws NullPointerException when no publisher has this msgpubno, so an
		// unknown number fails rather than giving an empty map.
		DynamicObject pubDy = Objects.requireNonNull(pubServiceHelper.queryOne("id", new QFilter[] {pubQFilter}));
		long pubId = pubDy.getLong("id");
		map.put("msgPublisherId", pubId);
		
		// 查询订阅者的具体信息
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
		QFilter subQFilter = new QFilter("msgpublisher", "=", pubId);
		QFilter subStatus = new QFilter("substatus", "=", "1");
		subQFilter.and(subStatus);
		DynamicObject[] subDys = subServiceHelper.query("msgsubno,consumercloud.number,consumerapp.number,consumerservice,consumermethod", 
				new QFilter[] {subQFilter});
		
		// One five-key map per active subscription, with msgSubNo, consumerCloud, consumerAPP,
		// consumerService and consumerMethod; the list is empty when the publisher has no active
		// subscription.
		List<Map<String, String>> subInfoList = new ArrayList<>(subDys.length);
		for(DynamicObject subDy : subDys) {
			Map<String, String> subMap = new HashMap<>(5);
			String msgSubNo = subDy.getString("msgsubno");
			// Referenced fields are read back with the same dotted key used in the select list.
			String consumerCloud = subDy.getString("consumercloud.number");
			String consumerAPP = subDy.getString("consumerapp.number");
			String consumerService = subDy.getString("consumerservice");
			String consumerMethod = subDy.getString("consumermethod");
			subMap.put("msgSubNo", msgSubNo);
			subMap.put("consumerCloud", consumerCloud);
			subMap.put("consumerAPP", consumerAPP);
			subMap.put("consumerService", consumerService);
			subMap.put("consumerMethod", consumerMethod);
			subInfoList.add(subMap);
		}
		
		map.put("subInfoList", subInfoList);
		
		return map;
	}
	
	/**
	 * @Description 根据发布者的number查询发布者的动作信息
	 */
	public static Map<String, Object> getSimpleActionInfo(String msgPubNo) {
		// Returns the publisher's cloud, app, publish object, action type and action ids as
		// strings under five keys, or an empty map when no publisher has this msgpubno.
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
		QFilter pubQFilter = new QFilter("msgpubno", "=", msgPubNo);
		DynamicObject pubDy = pubServiceHelper.queryOriginalOne("actioncloud.id,actionapp.id,publishbd.id,actiontype.id,action.id",
				new QFilter[] {pubQFilter});
		if(pubDy == null) {
			// An empty map rather than null, so callers can test isEmpty without a null check.
			return Maps.newLinkedHashMapWithExpectedSize(0);
		}
		String actionCloud = pubDy.getString("actioncloud.id");
		String actionApp = pubDy.getString("actionapp.id");
		String publishBDId = pubDy.getString("publishbd.id");
		String actionTypeId = pubDy.getString("actiontype.id");
		String actionId = pubDy.getString("action.id");
		
		Map<String, Object> map = new HashMap<>(4);
		map.put("actionCloud", actionCloud);
		map.put("actionApp", actionApp);
		map.put("publishBDId", publishBDId);
		map.put("actionTypeId", actionTypeId);
		map.put("actionId", actionId);
		
		return map;
	}
	
	/**
	 * Writes changes to an existing message-center record with updateOne, so dy must already carry
	 * the id of a stored record.
	 */
	public static void receiveMsgToMsgCenter(DynamicObject dy) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_msgcenter");
		serviceHelper.updateOne(dy);
	}
	
	
	/**
	 * Two queries: the publisher is found by msgpubno, then every subscription whose msgpublisher
	 * is its id is loaded with id, number, name, subscribebd, suber, subtime and substatus.
	 */
	public static List<DynamicObject> getSubInfoList(String msgPubNo) {

		// 查询发布者的id
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
		// Subscriptions are returned whatever their substatus.
		QFilter pubQfFilter = new QFilter("msgpubno", "=", msgPubNo);
		DynamicObject msgDy = pubServiceHelper.queryOne(new QFilter[] {pubQfFilter});
		if(Objects.isNull(msgDy)) {
			// Lists.newArrayList returns an empty ArrayList when the publisher is unknown.
			return Lists.newArrayList();
		}

		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
		QFilter subQfFilter = new QFilter("msgpublisher", "=", msgDy.getLong("id"));
		DynamicObject[] subMsgs = subServiceHelper.query("id,number,name,subscribebd,suber,subtime,substatus", new QFilter[] {subQfFilter});
		if(Objects.isNull(subMsgs)) {
			return Lists.newArrayList();
		}
		
		// The array is copied into a list so callers get a List instead of the query's array.
		return Arrays.stream(subMsgs).collect(Collectors.toList());
	}
	
	
	/**
	 * Creates and saves a new message-center record for the publisher named by actionInfo's
	 * msgPubNo, with status "A" and one entry per active subscription. actionInfo also supplies
	 * actionId and actionevent; an unknown msgPubNo throws KDBizException before anything is
	 * saved.
	 */
	public static void generateMesseges(Map<String, Object> actionInfo) {
		String msgPubNo = (String) actionInfo.get("msgPubNo");
		

		// 查询发布者的id
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
		QFilter pubQfFilter = new QFilter("msgpubno", "=", msgPubNo);
		DynamicObject msgDy = pubServiceHelper.queryOne("id,number,msgtag,publishbd,actiontype,puber,publishdate,description",new QFilter[] {pubQfFilter});
		
		if(Objects.isNull(msgDy)) {
			// The message text is loaded from resources under the key MsgCenterServiceHelper_0 of
			// the hrmp-hbss-business project.
			throw new KDBizException(ResManager.loadKDString("发布消息唯一识别码无效", "MsgCenterServiceHelper_0", "hrmp-hbss-business", new Object[] {}));
		}
		
		// Only active subscriptions (substatus "1") get an entry, as in sendMsgToMsgCenter.
		List<DynamicObject> subInfoList = getSubInfoList(msgPubNo);
		subInfoList.removeIf(dy -> !StringUtils.equals(dy.getString("substatus"), "1"));
		
		
		HRBaseServiceHelper msgServiceHelper = new HRBaseServiceHelper("hbss_msgcenter");
		DynamicObject msgCenterDy = msgServiceHelper.generateEmptyDynamicObject();
		// The id is set first because msggroup below copies it, making each new message its own
		// group.
		msgCenterDy.set("id", ORM.create().genLongId("hbss_msgcenter"));
		// The number is copied from the publisher, not derived from the new id as in
		// sendMsgToMsgCenter.
		msgCenterDy.set("number", msgDy.get("number"));
		msgCenterDy.set("msgpublisher", msgDy.getLong("id"));
		// The action type field receives the value passed under actionId.
		msgCenterDy.set("actiontype", actionInfo.get("actionId"));
		msgCenterDy.set("msgtag", msgDy.get("msgtag"));
		msgCenterDy.set("msggroup", msgCenterDy.get("id"));
		msgCenterDy.set("sender", msgDy.get("puber"));
		msgCenterDy.set("sendtime", msgDy.get("publishdate"));
		msgCenterDy.set("actionevent", actionInfo.get("actionevent"));
		msgCenterDy.set("msgstatus", "A");//消息创建
		
		DynamicObjectCollection entryCollcetion = msgCenterDy.getDynamicObjectCollection("entryentity");
		for(DynamicObject dy : subInfoList) {
			DynamicObjectType entryType = entryCollcetion.getDynamicObjectType();
			// The row is added before its fields are set; it is the same object, so the values
			// still end up in the collection.
			DynamicObject entryItem = new DynamicObject(entryType);
			entryCollcetion.add(entryItem);
			entryItem.set("subscribe", dy.getLong("id"));
			entryItem.set("subscribebd", dy.get("subscribebd"));
			// New entries start with consumerstatus "B" and recstatus "A", and consumertime takes
			// the subscription's subtime.
			entryItem.set("consumerstatus", "B");
			entryItem.set("recstatus", "A");
			entryItem.set("consumer", dy.get("suber"));
			entryItem.set("consumertime", dy.get("subtime"));
			
		}
		// System fields are filled once all business fields are set, just before the save.
		HRBaseUtils.setSysField(msgCenterDy);
		msgServiceHelper.saveOne(msgCenterDy);
		
	}
	
	/**
	 * @Description  获取订阅信息对应的发布者信息
	 * @return 订阅id到对应发布者信息的映射
	 */
	public static Map<Long, DynamicObject> getPubInfoListBySuberId(List<Long> ids) {
		// Maps each given subscription id to its publisher record. Subscription ids not found, or
		// whose publisher is not found, are absent. Example: subscriptions 11 and 12 both pointing
		// at publisher 5 give pubIds [5, 5], one publisher row, and entries 11→row5 and 12→row5
		// sharing that object.
		HashMap<Long, DynamicObject> pubInfoMap = new HashMap<Long, DynamicObject>();
		
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");

		QFilter subQfFilter = new QFilter("id", "in", ids);
		DynamicObject[] result = subServiceHelper.queryOriginalArray("id,msgpublisher.id", new QFilter[] {subQfFilter});
		Map<Long, Long> map = new HashMap<Long, Long>(result.length);
		for(DynamicObject dy : result) {
			map.put(dy.getLong("id"), dy.getLong("msgpublisher.id"));
		}
		
		List<Long> pubIds = new ArrayList<Long>(result.length);
		for(DynamicObject dy : result) {
			
			// Duplicate publisher ids are kept; the "in" filter still returns each publisher once.
			pubIds.add(dy.getLong("msgpublisher.id"));
		}
		
		QFilter pubQfFilter = new QFilter("id", "in", pubIds);
		DynamicObject[] msgDy = pubServiceHelper.queryOriginalArray("id,puber.id,puber.name,subbusfield.id,actiontype.name,publishdate,publishbd.id,publishbd.name,msgtag,number,issubscribe,usestatus,modifytime",new QFilter[] {pubQfFilter});

		// Each publisher row is compared with every subscription entry, so the work grows with
		// publishers times subscriptions.
		for (DynamicObject dynamicObject : msgDy) {
			for (Map.Entry<Long, Long> entry : map.entrySet()) {
				// getLong returns a primitive long, so the Long map value is unboxed and compared
				// numerically.
				if (dynamicObject.getLong("id") == entry.getValue()) {
					pubInfoMap.put(entry.getKey(), dynamicObject);
				}
			}

		}
		return pubInfoMap;
		
	}
	
	/**
	 * @Description  获取订阅信息对应的发布者信息
	 * @return 订阅信息对应的发布者信息
	 */
	public static DynamicObject getPubInfoBySuberId(Long id) {
		
		// Returns the publisher of one subscription with puber, subbusfield, action type, publish
		// date, publish object, msgtag, number and issubscribe. The id must match a subscription,
		// since the first query's result is read without a null check.
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");

		QFilter subQfFilter = new QFilter("id", "=", id);
		DynamicObject result = subServiceHelper.queryOne("msgpublisher.id", new QFilter[] {subQfFilter});

		QFilter pubQfFilter = new QFilter("id", "=", result.getLong("msgpublisher.id"));
		return pubServiceHelper.queryOne("puber.id,subbusfield.id,actiontype.id,publishdate,publishbd.id,msgtag,number,issubscribe",new QFilter[] {pubQfFilter});
		
	}
	
	/**
	 * @Description  获取消息id对应的发布者信息
	 * @return 消息id到对应发布者信息的映射
	 */
	public static Map<Long, DynamicObject> getPubInfoByMsgId(List<Long> ids) {
		
		// A null list gives null, not an empty map.
		if(ids==null) {
			return null;
		}
		
		// Same two-step join as the subscription lookup, but starting from message-center ids and
		// their msgpublisher; the publisher rows also carry actioncloud.name and actionapp.name.
		HRBaseServiceHelper msgServiceHelper = new HRBaseServiceHelper("hbss_msgcenter");
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
		HashMap<Long, DynamicObject> nameMap = new HashMap<Long, DynamicObject>(ids.size());
		
		QFilter subQfFilter = new QFilter("id", "in", ids);
		DynamicObject[] result = msgServiceHelper.queryOriginalArray("id,msgpublisher.id", new QFilter[] {subQfFilter});
		Map<Long, Long> map = new HashMap<Long, Long>(result.length);
		for(DynamicObject dy : result) {
			map.put(dy.getLong("id"), dy.getLong("msgpublisher.id"));
		}
		
		List<Long> pubIds = new ArrayList<Long>(result.length);
		for(DynamicObject dy : result) {
			pubIds.add(dy.getLong("msgpublisher.id"));
		}
		
		QFilter pubQfFilter = new QFilter("id", "in", pubIds);
		DynamicObject[] msgDy = pubServiceHelper.queryOriginalArray("id,puber.id,subbusfield.id,actiontype.id,publishdate,publishbd.id,msgtag,number,issubscribe,actioncloud.name,actionapp.name",new QFilter[] {pubQfFilter});

		for (DynamicObject dynamicObject : msgDy) {
			for (Map.Entry<Long, Long> entry : map.entrySet()) {
				if (dynamicObject.getLong("id") == entry.getValue()) {
					nameMap.put(entry.getKey(), dynamicObject);
				}
			}

		}
		return nameMap;
		
	}
	
	/**
	 * @Description  根据订阅日志id获取消息发布者信息
	 * @return  订阅日志id到发布者信息的映射
	 */
	public static Map<Long, DynamicObject> getPubInfoListBySubLogId(List<Long> ids) {
		
		// Maps subscribe-log ids to publisher records, using the log's puber.id as the publisher
		// id; a null list gives null.
		if(ids==null) {
			return null;
		}
		
		HashMap<Long, DynamicObject> pubInfoMap = new HashMap<Long, DynamicObject>();
		
		HRBaseServiceHelper subLogServiceHelper = new HRBaseServiceHelper("hbss_submgslog");
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");

		QFilter subQfFilter = new QFilter("id", "in", ids);
		DynamicObject[] result = subLogServiceHelper.queryOriginalArray("id,puber.id", new QFilter[] {subQfFilter});
		
		Map<Long, Long> map = new HashMap<Long, Long>(result.length);
		for(DynamicObject dy : result) {
			map.put(dy.getLong("id"), dy.getLong("puber.id"));
		}
		
		List<Long> pubIds = new ArrayList<Long>(result.length);
		for(DynamicObject dy : result) {
			pubIds.add(dy.getLong("puber.id"));
		}
		
		QFilter pubQfFilter = new QFilter("id", "in", pubIds);
		DynamicObject[] msgDy = pubServiceHelper.queryOriginalArray("id,name,puber.id,actiontype.id,actiontype.name,number",new QFilter[] {pubQfFilter});

		for (DynamicObject dynamicObject : msgDy) {
			for (Map.Entry<Long, Long> entry : map.entrySet()) {
				if (dynamicObject.getLong("id") == entry.getValue()) {
					pubInfoMap.put(entry.getKey(), dynamicObject);
				}
			}

		}
		return pubInfoMap;
		
	}
	
	/**
	 * @Description   根据订阅日志id获取订阅信息
	 * @return 订阅日志id到订阅者信息的映射
	 */
	public static Map<Long, DynamicObject> getSubInfoListBySubLogId(List<Long> ids) {
			
		// Maps subscribe-log ids to subscriber records, using the log's suber.id as the subscriber
		// id, with number and the consumer cloud and app names; a null list gives null.
		if(ids == null) {
			return null;
		}
		
		Map<Long, DynamicObject> subInfoMap = new HashMap<Long, DynamicObject>(ids.size());
		
		HRBaseServiceHelper subLogServiceHelper = new HRBaseServiceHelper("hbss_submgslog");
		HRBaseServiceHelper suberServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");

		QFilter subQfFilter = new QFilter("id", "in", ids);
		DynamicObject[] result = subLogServiceHelper.queryOriginalArray("id,suber.id", new QFilter[] {subQfFilter});
		
		Map<Long, Long> map = new HashMap<Long, Long>(result.length);
		for(DynamicObject dy : result) {
			map.put(dy.getLong("id"), dy.getLong("suber.id"));
		}
		
		List<Long> suberIds = new ArrayList<Long>(result.length);
		for(DynamicObject dy : result) {
			suberIds.add(dy.getLong("suber.id"));
		}
		
		QFilter suberQfFilter = new QFilter("id", "in", suberIds);
		DynamicObject[] msgDy = suberServiceHelper.queryOriginalArray("id,number,consumercloud.name,consumerapp.name",new QFilter[] {suberQfFilter});

		for (DynamicObject dynamicObject : msgDy) {
			for (Map.Entry<Long, Long> entry : map.entrySet()) {
				if (dynamicObject.getLong("id") == entry.getValue()) {
					subInfoMap.put(entry.getKey(), dynamicObject);
				}
			}

		}
		return subInfoMap;
			
	}
	
	/**
	 * @Description   根据发布对象的id获取启用的订阅信息
	 * @return 消息订阅信息 
	 */
	public static Map<Long, DynamicObject[]> getSubInfoListBySubId(DynamicObject[] dys) {
		
		// The given objects are publishers; their ids select the active subscriptions, which are
		// grouped into arrays keyed by msgpublisher.id. Publishers with no active subscription
		// have no key. Example: publisher 5 with active subscriptions 11 and 12 gives 5→[row11,
		// row12].
		Map<Long, DynamicObject[]> map = new HashMap<Long, DynamicObject[]>(dys.length);
		
		
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");

		
		List<Long> pubIds = new ArrayList<Long>(dys.length);
		for(DynamicObject dy : dys) {
			pubIds.add(dy.getLong("id"));
		}
		
		QFilter subQfFilter = new QFilter("msgpublisher", "in", pubIds);
		subQfFilter.and(new QFilter("substatus", "=", "1"));
		DynamicObject[] result = subServiceHelper.queryOriginalArray("id,msgpublisher.id,suber.id", new QFilter[] {subQfFilter});

		// groupingBy collects each publisher's rows into a list, and collectingAndThen turns it
		// into an array before the groups are copied into map.
		map.putAll(Arrays.stream(result).collect(Collectors.groupingBy(dy -> dy.getLong("msgpublisher.id"),
				Collectors.collectingAndThen(Collectors.toList(), rows -> rows.toArray(new DynamicObject[0])))));
		
		return map;
			
	}
	
	
	/**
	 * @Description   根据发布日志id获取发布者信息
	 * @return 发布日志id到发布者信息的映射
	 */
	public static Map<Long, DynamicObject> getPubInfoListByPubLogId(List<Long> ids) {
		
		// Maps publish-log ids to publisher records through the log's pubmsg.id; unlike the
		// subscribe-log lookups, a null list is not checked here.
		HashMap<Long, DynamicObject> pubInfoMap = new HashMap<Long, DynamicObject>();
		
		HRBaseServiceHelper pubLogServiceHelper = new HRBaseServiceHelper("hbss_pubmsglog");
		HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");

		QFilter subQfFilter = new QFilter("id", "in", ids);
		DynamicObject[] result = pubLogServiceHelper.queryOriginalArray("id,pubmsg.id", new QFilter[] {subQfFilter});
		
		Map<Long, Long> map = new HashMap<Long, Long>(result.length);
		for(DynamicObject dy : result) {
			map.put(dy.getLong("id"), dy.getLong("pubmsg.id"));
		}
		
		List<Long> pubIds = new ArrayList<Long>(result.length);
		for(DynamicObject dy : result) {
			pubIds.add(dy.getLong("pubmsg.id"));
		}
		
		QFilter pubQfFilter = new QFilter("id", "in", pubIds);
		DynamicObject[] msgDy = pubServiceHelper.queryOriginalArray("id,actioncloud.name,publishbd.name,actionapp.name",new QFilter[] {pubQfFilter});

		for (DynamicObject dynamicObject : msgDy) {
			for (Map.Entry<Long, Long> entry : map.entrySet()) {
				if (dynamicObject.getLong("id") == entry.getValue()) {
					pubInfoMap.put(entry.getKey(), dynamicObject);
				}
			}

		}
		return pubInfoMap;
		
	}
	
	/**
	 * Despite the name, returns every active subscription (substatus "1") with its publisher id
	 * and consumer cloud, app, service and method.
	 */
	public static DynamicObject[] getAllPubInfo() {
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
		QFilter subQfFilter = new QFilter("substatus", "=", "1");
		return subServiceHelper.query("id,msgpublisher.id,subscribebd.id,consumercloud,consumerapp.name,consumerservice,consumermethod", new QFilter[] {subQfFilter});
	}
	
	/**
	 * Returns publishers whose enable field is "1", together with their API entry rows.
	 */
	public static DynamicObject[] getAllPubInfoValitor() {
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgpublisher");
		QFilter subQfFilter = new QFilter("enable", "=", "1");
		return subServiceHelper.query("id,apientryentity,apientryentity.apinumber", new QFilter[] {subQfFilter});
	}
	
	/**
	 * @Description  根据消息订阅者保存消息到消息中心
	 */
	public static void saveMsgToMsgCenter(Map<String, Object> bizMessage) {
		
		//1.查询订阅的基本信息
		Long msgCenterId = (Long) bizMessage.get("msgCenterId");
		// bizMessage must hold msgCenterId as a Long and msgSubNo as a String; each call appends
		// one entry for that subscription with consumerstatus and recstatus "B", even when the
		// message already lists it. Both the subscription and the message must exist, since
		// neither query result is checked.
		String msgSubNo = (String) bizMessage.get("msgSubNo");
		
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
		
		QFilter subQFilter = new QFilter("msgsubno", "=", msgSubNo);
		
		DynamicObject subDy = subServiceHelper.queryOne("id,subscribebd,suber,subtime", new QFilter[] {subQFilter});
		
		HRBaseServiceHelper msgServiceHelper = new HRBaseServiceHelper("hbss_msgcenter");
		QFilter qfFilter = new QFilter("id", "=", msgCenterId);
		//2.查询消息中心单据 
		DynamicObject msgCenterDy = msgServiceHelper.queryOne("id,entryentity.subscribe,entryentity.subscribebd,entryentity.consumerstatus,entryentity.recstatus,entryentity.consumer,entryentity.consumertime",
				new QFilter[] {qfFilter});
		//3.赋值，保存
		DynamicObjectCollection entryCollcetion = msgCenterDy.getDynamicObjectCollection("entryentity");
		DynamicObjectType entryType = entryCollcetion.getDynamicObjectType();
		DynamicObject entryItem = new DynamicObject(entryType);
		entryCollcetion.add(entryItem);
		entryItem.set("subscribe", subDy.getLong("id"));
		entryItem.set("subscribebd", subDy.get("subscribebd"));
		entryItem.set("consumerstatus", "B");
		entryItem.set("recstatus", "B");
		entryItem.set("consumer", subDy.get("suber"));
		entryItem.set("consumertime", subDy.get("subtime"));
		msgServiceHelper.saveOne(msgCenterDy);
	}
	
	/**
	 * @Description 根据动作的id查询所对应的动作类型的id
	 */
	public static DynamicObject getActionTypeByActionId(long actionId) {
		// Returns the action's id and actiontype.id, or whatever queryOne gives when no action has
		// this id.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_action");
		QFilter qFilter = new QFilter("id", "=", actionId);
		return serviceHelper.queryOne("id,actiontype.id", new QFilter[] {qFilter});
	}
	
	/**
	 * @Description  根据订阅者number获取发布的api的信息
	 */
	public static List<HashMap<String,String>> getAPIInfoByMsgSubNo(String msgSubNo) {
		// Returns the API rows of the subscription with this msgsubno that are still usable, each
		// as a map. Rows are dropped when apisubstatus is not "1", or when the publisher's API row
		// with the same apinumber is not enabled ("A"). An empty list is returned when the
		// publisher cannot be loaded.
		HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hbss_msgsubscriber");
		QFilter subQFilter = new QFilter("msgsubno", "=", msgSubNo);
		DynamicObject[] dyCols = subServiceHelper.query("msgpublisher.id,apientryentity,apientryentity.apisource,apientryentity.apisubstatus,apientryentity.apinumber,apientryentity.apiname,"
				+ "apientryentity.apiservice,apientryentity.apimethod,apientryentity.apicloud,apientryentity.apiapp,apientryentity.apidescription," +
				"apientryentity.params,apientryentity.apitype", new QFilter[] { subQFilter});
		// At least one subscription must have this msgsubno, since the first element is read
		// without a length check.
		DynamicObject subDy = dyCols[0];
		DynamicObjectCollection subEntityCols = (DynamicObjectCollection) subDy.get("apientryentity");
		
		long id = subDy.getLong("msgpublisher.id");
		DynamicObject dy = getPubDyById(id);
		// 在订阅端取到发布id后，判断是否空
		if(dy == null) {
			return Lists.newArrayListWithExpectedSize(0);
		}
		DynamicObjectCollection pubEntityCols = (DynamicObjectCollection) dy.get("apientryentity");
		
		List<DynamicObject> rowList = Lists.newArrayListWithExpectedSize(subEntityCols.size());
		for (int row = 0; row < subEntityCols.size(); row++) {
			boolean apiSubstatus = StringUtils.equals(subEntityCols.get(row).getString("apisubstatus"), "1");
			// An unsubscribed row is marked for removal even when the publisher has no API rows.
			if (!apiSubstatus) {
				rowList.add(subEntityCols.get(row));
				continue;
			}
			
			// A subscribed row with no publisher row of the same apinumber is kept.
			for (DynamicObject dynamicObject : pubEntityCols) {
				boolean apiEnable = StringUtils.equals(dynamicObject.getString("apienable"), "A");
				
				// The subscriber row is marked for removal if the publisher API row with the same
				// API number is not enabled ("A").
				if (!apiEnable && StringUtils.equals(dynamicObject.getString("apinumber"), subEntityCols.get(row).getString("apinumber"))) {
					rowList.add(subEntityCols.get(row));
					break;
				}
			}
		}
		
		// Rows are removed after the index loop ends so the indexes used in that loop stay valid.
		// Example: rows A (subscribed, publisher row "A"), B (not subscribed) and C (subscribed,
		// publisher row disabled) give rowList [B, C], leaving only A.
		for (DynamicObject row : rowList) {
			subEntityCols.remove(row);
		}
		
		List<HashMap<String,String>> result = Lists.newArrayListWithCapacity(subEntityCols.size());
		for(DynamicObject dyObject : subEntityCols) {
			// Ten keys per row; id comes from apisource.id, and bizcloud and bizapp from the cloud
			// and app numbers.
			HashMap<String,String> map = Maps.newHashMapWithExpectedSize(16);
			
			map.put("apitype", dyObject.getString("apitype"));
			map.put("id", dyObject.getString("apisource.id"));
			map.put("bizcloud", dyObject.getString("apicloud.number"));
			map.put("bizapp", dyObject.getString("apiapp.number"));
			map.put("number", dyObject.getString("apinumber"));
			map.put("name", dyObject.getString("apiname"));
			map.put("service", dyObject.getString("apiservice"));
			map.put("method", dyObject.getString("apimethod"));
			map.put("apidescription", dyObject.getString("apidescription"));
			map.put("params", dyObject.getString("params"));
			
			result.add(map);
		}
		return result;
	}
	
	/**
	 * Loads one publisher with its header fields and all API entry fields, returning the first
	 * match or null when no publisher has this id.
	 */
	public static DynamicObject getPubDyById(long id) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
		QFilter idQfFilter = new QFilter("id", "=", id);
		DynamicObject[] dyCols = helper.query("apientryentity,apientryentity.apisource,apientryentity.apipuber,apientryentity.issysset,apientryentity.apinumber,apientryentity.apiname,"
				+ "apientryentity.apidescription,apientryentity.apienable,apientryentity.apiservice,apientryentity.apimethod,"
				+ "apientryentity.apicloud,apientryentity.apiapp,apientryentity.params,apientryentity.apitype,number,name,publishbd.id,"
				+ "actiontype.id,action.id,publishdate,msgprobo,msgtag,puber.id,issubscribe,actioncloud.id,actionapp.id,issyspreset,description,usestatus", new QFilter[] {idQfFilter});
		if (dyCols.length > 0)
			return dyCols[0];
		else 
			return null;
	}
	
	public static String getXMLDescById(long id) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_apideploy");
		// requireNonNull throws NullPointerException when no hbss_apideploy record has this id.
		DynamicObject dy = Objects.requireNonNull(helper.queryOriginalOne("id,apixml", id));
		return dy.getString("apixml");
		
	}
	
	/**
	 * @Description 根据api部署的id 获取模型设计中字段的集合
	 */
	public static DynamicObjectCollection getAPIFieldsById(Long id, String queryEntityTpeStr) {
		// Loads the deploy's entryfield1 rows and removes, from that loaded collection, those
		// whose fieldmainentity differs from queryEntityTpeStr; returns null when the deploy is
		// not found. StringUtils.equals is null-safe, so a null queryEntityTpeStr keeps only rows
		// whose fieldmainentity is null.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_apideploy");
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject[] dy = helper.query("id,entryfield1,entryfield1.queryfieldentity1,entryfield1.queryfield11,entryfield1.apifieldkey1,entryfield1.apifieldname1,entryfield1.enablefield1,entryfield1.isparam1,entryfield1.fieldmainentity", new QFilter[] {qFilter});
		if(dy.length == 0) {
			return null;
		}
		DynamicObjectCollection cols = (DynamicObjectCollection) dy[0].get("entryfield1");
		
		Iterator<DynamicObject> iterator = cols.iterator();
		while (iterator.hasNext()) {
			DynamicObject dyCol = iterator.next();
			
			if (!StringUtils.equals(dyCol.getString("fieldmainentity"), queryEntityTpeStr)) {
				iterator.remove();
			}
		}
		return cols;
	}
	
	/**
	 * @Description  根据实体名称获取模型设计中这个实体的所有字段
	 */
	public static DynamicObjectCollection getAPIFieldsByEntityName(Long id, String entityName, String queryEntityTpeStr) {
		// Keeps only rows matching both entityName on queryfieldentity1 and queryEntityTpeStr on
		// fieldmainentity, one pass per condition; returns null when the deploy is not found.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_apideploy");
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject[] dy = helper.query("id,entryfield1,entryfield1.queryfield11,entryfield1.queryfieldentity1,entryfield1.apifieldkey1,entryfield1.apifieldname1,entryfield1.enablefield1,entryfield1.isparam1,entryfield1.fieldmainentity", new QFilter[] {qFilter});
		if(dy.length == 0) {
			return null;
		}
		DynamicObjectCollection cols = (DynamicObjectCollection) dy[0].get("entryfield1");
		
		Iterator<DynamicObject> iterator = cols.iterator();
		while (iterator.hasNext()) {
			DynamicObject dyCol = iterator.next();
			
			if (!StringUtils.equals(dyCol.getString("queryfieldentity1"), entityName)) {
				iterator.remove();
			}
		}
		
		iterator = cols.iterator();
		while (iterator.hasNext()) {
			DynamicObject dyCol = iterator.next();
			
			if (!StringUtils.equals(dyCol.getString("fieldmainentity"), queryEntityTpeStr)) {
				iterator.remove();
			}
		}
		return cols;
	}
	
	/**
	 * @Description 根据api部署id查询对应的数据
	 */
	public static Map<String,Object> getDataBySub(Long apiId, QFilter qFilter, String orderby) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_apideploy");
		QFilter idQFilter = new QFilter("id", "=", apiId);
		DynamicObject[] apiDys = helper.query("id,mainentity.number,entryfield1,entryfield1.queryfield11,entryfield1.queryfieldentity1,entryfield1.enablefield1,entryfield1.apifieldkey1", new QFilter[] {idQFilter});
		// The deploy must exist, since the first element is read without a length check.
		DynamicObject apiDy = apiDys[0];
		String mainEntity = apiDy.getString("mainentity.number");
		DynamicObjectCollection cols = (DynamicObjectCollection) apiDy.get("entryfield1");
		
		// 查询需要的字段
		QueryEntityType queryType = (QueryEntityType) EntityMetadataCache.getDataEntityType(mainEntity);
		
		Map<String,Object> responseBody = new HashMap<String,Object>();
		
		// 如果没有字段信息，返回空
		if(cols.isEmpty()) {
			return responseBody;
		}
		
		// 封装selectProperties之后进行进行查询
		StringBuilder querySB = new StringBuilder();
		// The select list is the queryfield11 of every enabled row followed by a comma, e.g.
		// enabled fields name and dept.number give "name,dept.number,", and the trailing comma is
		// removed below.
		cols.forEach(dy -> {
			
			if(dy.getBoolean("enablefield1")) {
				querySB.append(dy.getString("queryfield11"));
				querySB.append(',');
			}
			
		});
		// With no enabled field there is nothing to select, so an empty map is returned.
		if(querySB.length() == 0) {
			return responseBody;
		}
		querySB.deleteCharAt(querySB.length() - 1);
		// The caller's filter and order-by apply to the query on the main entity.
		DataSet queryResultSet = queryType.getQueryDataSet(querySB.toString(), new QFilter[] {qFilter}, orderby);
		
		if(queryResultSet.isEmpty()) {
			// The empty DataSet is closed before returning.
			queryResultSet.close();
			return responseBody;
		}
		
		// Only the first row is read; any further rows are ignored, which makes the order-by
		// decide which record is returned.
		Row queryResult = queryResultSet.next();
		
		cols.forEach(dy -> {
			
			if(dy.getBoolean("enablefield1")) {
				String keyData = dy.getString("queryfield11");
				String key = dy.getString("apifieldkey1");
				String queryfieldentity = dy.getString("queryfieldentity1");
				Object value = queryResult.get(keyData);
				// Keys join queryfieldentity1 and apifieldkey1, so entity "emp" and key "name"
				// give "emp.name", and the value is read by the queryfield11 alias.
				responseBody.put(queryfieldentity + "." + key, value);
			}
			
		});
		queryResultSet.close();
		
		return responseBody;
		
	}
	
	/**
	 * @Description  消费消息
	 */
	public static void consumeMsgToMsgCenter(Long msgCenterId) {

		// Loads the message by id and returns silently when it does not exist; otherwise every
		// entry gets consumerstatus "B" and the record is saved.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_msgcenter");
		DynamicObject dy = serviceHelper.queryOne(msgCenterId);
		if (dy == null) {
			return;
		}
		DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
		for (DynamicObject dynamicObject : entryentity) {

			dynamicObject.set("consumerstatus", "B");
		}
		serviceHelper.saveOne(dy);
	}
	
	
	/**
	 * @Description 根据actionId选择对应的已发布的publisher
	 */
	public static List<HashMap<String,String>> getPubByActionId(Long actionId) {
		// Returns publishers of this action with pubstatus "P", each as a map of msgpubno,
		// actionId (the action id as text) and msgtag.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgpublisher");
		QFilter idQfFilter = new QFilter("action", "=", actionId);
		idQfFilter.and(new QFilter("pubstatus", "=", "P"));
		DynamicObject[] dyCols = helper.query("msgpubno,action.id,msgtag", new QFilter[] {idQfFilter});
		
		List<HashMap<String,String>> result = Lists.newArrayListWithCapacity(dyCols.length);
		
		for(DynamicObject dy : dyCols) {
			HashMap<String,String> map = Maps.newHashMapWithExpectedSize(16);
			
			map.put("msgpubno", dy.getString("msgpubno"));
			map.put("actionId", dy.getString("action.id"));
			map.put("msgtag", dy.getString("msgtag"));
			result.add(map);
		}
		
		return result;
	}
	
}

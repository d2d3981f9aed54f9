/*
 * Static helpers for a role assignment form that track the ticked business units through string
 * entries in an IPageCache: "hrequalsebuid" holds a JSON set of selected keys, "hr.businessType"
 * the latest selected key, and "hrbucaids" a JSON list of unit ids. addHRBUCace, removeHRBUCace
 * and clearBusinessTypeCache keep these entries in step. Keys take the form "funcId@bucaId";
 * queryHrBuca maps each key to a root unit id, which isEqualHrbuId compares, and addHRBUCace
 * expects that map to be stored under "hrbucaIdMap". queryUserHrBu and queryBuInfoByRoleId group a
 * role's unit rows under the same key shape.
 */
package kd.hr.hbss.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * 角色实现
 */
public class RoleService {

  private static final Log LOGGER = LogFactory.getLog(RoleService.class);

  /**
   * 清理缓存信息,初始化页面
   */
  public static void clearBusinessTypeCache(IPageCache pageCache, final IFormView iFormView) {
    // Dropping these three entries clears the selection state, so the next addHRBUCace call starts
    // a new set.
    pageCache.remove("hr.businessType");
    pageCache.remove("hrbucaids");
    pageCache.remove("hrequalsebuid");
    // Expected to be a JSON list of maps, each with an "id" used to build the control keys
    // "business<id>" and "open<id>".
    final String allBuca = pageCache.get("businessList");
    if(HRStringUtils.isEmpty(allBuca)){
      return;
    }
    final List<Map<String, String>> businessList =(List<Map<String, String>>)SerializationUtils.fromJsonString(allBuca, List.class);
    if(CollectionUtils.isEmpty(businessList)){
      return;
    }
    // An exception in the loop is logged, not rethrown, so controls after the failing entry keep
    // their current state.
    try {
      int size = businessList.size();
      //初始化业务单元参数
      for (int i = 0; i < size; i++) {
        Map<String, String> buMap = businessList.get(i);
        // For each unit, both controls are hidden, the checkbox is unticked and then re-enabled.
        iFormView.setVisible(false, "business" + buMap.get("id"));
        iFormView.setVisible(false, "open" + buMap.get("id"));
        iFormView.getModel().setValue("business" + buMap.get("id"),false);
        iFormView.setEnable(true, "business" + buMap.get("id"));
      }
    } catch (Exception e) {
      LOGGER.error("clearBusinessTypeCache exception................",e);
    }
  }

  /**
   * 查询出角色下的所有业务单元
   */
   public static Map<String,List<Map<String,Object>>> queryUserHrBu(String roleId,long permfileId){
     // Keys are "bucafunc@hrbuca"; each value list gets one map per matching row, so rows sharing
     // function and unit end up in the same list.
     Map<String,List<Map<String,Object>>> userBuMap = Maps.newHashMapWithExpectedSize(16);
     StringBuilder sql = new StringBuilder();
     // Joins each user-role row to its extension rows, filtered by both role and permission file.
     sql.append("select a.forgid org ,a.fisincludesuborg containssub, b.fhrbucaid hrbuca,b.fbucafuncid bucafunc ")
        .append(" from T_HBSS_USERROLE a inner join T_HBSS_ROLEBUEXT b on a.fid = b.fuserroleid  ")
        .append(" where a.froleid = ? and a.fpermfileid = ? ");
     try {

       DataSet userBuDataSet = HRDBUtil.queryDataSet("RoleService.queryUserHrBu", new DBRoute("hbss"),
                                                              sql.toString(),
                                                              new Object[]{roleId,permfileId});
       // Records the loop failure so that a failure on close is attached to it as suppressed
       // instead of replacing it.
       Throwable e = null;
       try {
         while (userBuDataSet.hasNext()){
           Row row = userBuDataSet.next();
           String buKey = row.getString("bucafunc") + "@" + row.getString("hrbuca");
           Map<String,Object> buMap = new HashMap<String, Object>(3);
           buMap.put("org",row.get("org"));
           buMap.put("containssub",row.get("containssub"));
           // The "hrbuca" entry stores the composite key, not the bare unit id.
           buMap.put("hrbuca",buKey);
           userBuMap.computeIfAbsent(buKey,(key)->{
             return new ArrayList<Map<String, Object>>(16);
           }).add(buMap);
         }
       } catch (Throwable e1) {
         e = e1;
         throw e1;
       } finally {
        // 关闭数据集，关闭异常附加到原异常上
        if (userBuDataSet != null) {
        if (e != null) {
        try {
          userBuDataSet.close();
        } catch (Throwable e1) {
          e.addSuppressed(e1);
        }
        } else {
          userBuDataSet.close();
        }
        }
       }
     } catch (Exception e) {
       // Any failure, including one from closing the data set, is rethrown as a KDException with
       // the SQL error code.
       throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format("Error:%s", e.getMessage())});
     }
     return userBuMap;
   }

  /**
   * 查询所有业务单元
   */
   public static Map<String,String> queryHrBuca(){
     // Maps each "funcId@bucaId" key to the unit's root: its own id when parentid is "0",
     // otherwise its parentid. Example: unit 5 (parent 0, function 9) gives "9@5" -> "5"; unit 7
     // (parent 5, function 9) gives "9@7" -> "5". Only the direct parent is used.
     Map<String,String> hrBucaMap = Maps.newHashMapWithExpectedSize(16);
     StringBuilder sql = new StringBuilder();
     sql.append(" SELECT a.fid hrbucaid,a.fparentid parentid,b.fid hrbucafuncid ").append(" from t_hbss_hrbuca a ")
        .append(" inner join t_hbss_hrbucafunc b on a.fhrbucafuncid = b.fid ")
        .append(" where a.fstatus = 'C' and a.fenable = '1' ");

     try {
       DataSet userBuDataSet = HRDBUtil.queryDataSet("RoleService.queryHrBuca",
                                                     new DBRoute("hbss"),sql.toString(), new Object[]{});
       Throwable e = null;
       try {
         while (userBuDataSet.hasNext()){
           Row row = userBuDataSet.next();
           String parentid = row.getString("parentid");
           StringBuilder key = new StringBuilder();
           key.append(row.getString("hrbucafuncid")).append('@').append(row.getString("hrbucaid"));
           if(HRStringUtils.equals(parentid,"0")){
             hrBucaMap.put(key.toString(),row.getString("hrbucaid"));
           }else{
             hrBucaMap.put(key.toString(),row.getString("parentid"));
           }
         }
       } catch (Throwable e1) {
         e = e1;
         throw e1;
       } finally {
        // 关闭数据集，关闭异常附加到原异常上
        if (userBuDataSet != null) {
        if (e != null) {
        try {
          userBuDataSet.close();
        } catch (Throwable e1) {
          e.addSuppressed(e1);
        }
        } else {
          userBuDataSet.close();
        }
        }
       }

     } catch (Exception e) {
       throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format("Error:%s", e.getMessage())});
     }
     return hrBucaMap;
   }

  /**
   * True when lastKey is empty, or when both keys map to equal values in hrbucaIdMap. Example:
   * with the map above, "9@5" and "9@7" both give "5", so the result is true.
   */
  public static boolean isEqualHrbuId(String lastKey, String currentKey, Map<String,String> hrbucaIdMap) {
    boolean result = false;
     //如果为空
    if(HRStringUtils.isEmpty(lastKey)){
      result = true;
    }
    // The lookups still run after an empty lastKey; they can only set result to true, never back
    // to false.
    String lastKeyParentId = hrbucaIdMap.get(lastKey);
    String currentKeyParentId = hrbucaIdMap.get(currentKey);
    if(HRStringUtils.equals(lastKeyParentId,currentKeyParentId)){
      result = true;
    }
    return result;
  }

  /**
   * Once the last key is removed, both entries are dropped, so the next addHRBUCace takes its
   * first-selection branch.
   */
  public static void removeHRBUCace(String currentKey,IPageCache iPageCache){
    String hrEqualBuId = iPageCache.get("hrequalsebuid");
    if(HRStringUtils.isEmpty(hrEqualBuId)){
      return;
    }
    Set<String> bucafuncIdSet = (Set<String>)SerializationUtils.fromJsonString(hrEqualBuId, Set.class);
    bucafuncIdSet.remove(currentKey);
    iPageCache.put("hrequalsebuid",SerializationUtils.toJsonString(bucafuncIdSet));
    if(bucafuncIdSet.size() == 0){
      iPageCache.remove("hr.businessType");
      iPageCache.remove("hrequalsebuid");
    }

  }

  public static void addHRBUCace(String lastKey,String currentKey,IPageCache iPageCache) {
    // The map is only needed in the second branch, but it is parsed before the cache is checked.
    Map<String,String> hrbucaIdMap = (Map<String,String>)SerializationUtils.fromJsonString(iPageCache.get("hrbucaIdMap"), Map.class);
    Set<String> bucafuncIdSet = null;
    String hrEqualBuId = iPageCache.get("hrequalsebuid");
    // With no current selection, the first key is accepted without any comparison.
    if(HRStringUtils.isEmpty(hrEqualBuId)){
      bucafuncIdSet = Sets.newHashSet();
      bucafuncIdSet.add(currentKey);
      iPageCache.put("hrequalsebuid",SerializationUtils.toJsonString(bucafuncIdSet));
      iPageCache.put("hr.businessType",currentKey);
      return;
    }
    bucafuncIdSet = (Set<String>)SerializationUtils.fromJsonString(hrEqualBuId, Set.class);
    // A key whose root differs from lastKey's root is not added, and both cache entries stay
    // unchanged.
    if(isEqualHrbuId(lastKey,currentKey,hrbucaIdMap)){
      bucafuncIdSet.add(currentKey);
      iPageCache.put("hrequalsebuid",SerializationUtils.toJsonString(bucafuncIdSet));
      iPageCache.put("hr.businessType",currentKey);
    }
  }

   public static Set<String> getSelectBuFunc(IPageCache iPageCache){
     // Returns a new empty set when nothing is cached, so callers get a set to iterate either way.
     String hrEqualBuId = iPageCache.get("hrequalsebuid");
     Set<String> bucafuncIdSet = Sets.newHashSet();
     if(!HRStringUtils.isEmpty(hrEqualBuId)){
       bucafuncIdSet = (Set<String>)SerializationUtils.fromJsonString(hrEqualBuId, Set.class);
     }
     return bucafuncIdSet;
   }

   /**
    * Returns an empty string when every id in "hrbucaids" has a non-empty JSON list stored under
    * that id as its own cache key. Otherwise returns a message that prefixes each missing unit's
    * name in 【】.
    */
   public static String checkHrBuAssigin(IPageCache iPageCache){
     List<String> noSelectBuFuncList = Lists.newArrayListWithExpectedSize(16);
     String buIdStr = iPageCache.get("hrbucaids");
     if(HRStringUtils.isEmpty(buIdStr)){
       // With no unit ids cached, returns the bare message with no names.
       return ResManager.loadKDString("还未分配业务单元，请先分配。","RoleService_1","hrmp-hbss-business");
     }
     Map<String,String> keyMap = iPageCache.getAll();
     List<String> buIdList = new ArrayList<String>(16);
     try {
       buIdList = HRJSONUtils.cast(buIdStr,List.class);
       for(String buId : buIdList){
         // Each unit id is itself used as a page-cache key.
         String buStr = keyMap.get(buId);
         if(HRStringUtils.isEmpty(buStr)){
           noSelectBuFuncList.add(RoleServiceHelper.getBUId(buId,0));
         }else{
           List<Map<String,Object>> hrbuList = HRJSONUtils.cast(buStr,List.class);
           if(CollectionUtils.isEmpty(hrbuList)) {
             noSelectBuFuncList.add(RoleServiceHelper.getBUId(buId,0));
           }
         }
       }

     } catch (IOException e) {
       LOGGER.error(e);
     }
     StringBuilder text = new StringBuilder();
     if(noSelectBuFuncList.size() > 0) {
       // Names come from the "businessMap" entry, looked up by the converted id of each collected
       // entry.
       final Map<String, String> businessMap = (Map<String, String>)SerializationUtils.fromJsonString(iPageCache.get("businessMap"),
                                                                                                Map.class);
       noSelectBuFuncList.forEach(hrFunc -> {
         text.append('【').append(businessMap.get(RoleServiceHelper.getBUId(hrFunc,0))).append('】');
       });
       text.append(ResManager.loadKDString("还未分配业务单元，请先分配。","RoleService_1","hrmp-hbss-business"));
     }

    return text.toString();
   }
   /**
    * 勾选业务角色
    * 如果只有一个业务单元时
    */
  public static void selectSingleSign(IPageCache iPageCache,IFormView iFormView){
       // Acts only when the list holds exactly one id. It ticks "viewbubusy<id>" and stores the
       // bare id, not a composite key, as "hr.businessType".
       List<String> bucaidList = (List<String>)SerializationUtils.fromJsonString(iPageCache.get("hrbucaids"), List.class);
       if(!CollectionUtils.isEmpty(bucaidList) && bucaidList.size() <=1){
         String buid = bucaidList.get(0);
         iFormView.getModel().setValue("viewbubusy"+buid,Boolean.TRUE);
         iPageCache.put("hr.businessType",buid);
       }
   }

  /**
   * 根据角色ID查询业务单元信息
   */
  public static Map<String,List<Map<String,Object>>> queryBuInfoByRoleId(String roleId){
      // Groups rows like queryUserHrBu, but reads the hbss_rolebu entity filtered by role alone
      // and stores org as a string.
      HRBaseServiceHelper hrBuHelper = new HRBaseServiceHelper("hbss_rolebu");
      Map<String,List<Map<String,Object>>> buMutiMap = Maps.newHashMapWithExpectedSize(16);
      DynamicObject[] hrbus = hrBuHelper.queryOriginalArray("hrbuca,org,containssub,hrbucafunc",
                                                            new QFilter[]{new QFilter("role", "=",roleId)});
      Arrays.stream(hrbus).forEach(e -> {
        String buKey = e.getString("hrbucafunc") + "@" + e.getString("hrbuca");
        Map<String,Object> buMap = new HashMap<String, Object>(3);
        buMap.put("org",e.getString("org"));
        buMap.put("containssub",e.get("containssub"));
        buMap.put("hrbuca",buKey);
        buMutiMap.computeIfAbsent(buKey,(key)->{
          return new ArrayList<Map<String, Object>>(16);
        }).add(buMap);
      });
      return buMutiMap;
  }




}

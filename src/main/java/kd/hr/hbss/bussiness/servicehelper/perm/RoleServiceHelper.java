/*
 * Supports the HR role maintenance forms. It reads HR business functions from hbss tables through
 * SQL, builds checkbox, label and panel metadata for controls added at run time, and keeps
 * business-unit rows and edit flags in the page cache. Saving role members runs
 * setRoleMemberDataProp, which calls getRoleMember, then handleBosData for the platform
 * perm_userrole rows, caches and license groups, and finally rewrites the HR hbss_userrole rows;
 * each stage runs inside its own TX.required block. Removing a member through deletePerm deletes
 * the platform role rows first and the HR rows only after that step succeeds. The mutex helpers
 * wrap DataMutex with the "modify" operation key and use a page-cache flag, so a view that already
 * took the lock can keep editing.
 */
package kd.hr.hbss.bussiness.servicehelper.perm;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Holds only static helpers; its only static state is the logger and the constant keys below.
 */
public class RoleServiceHelper {
    /**
     * Page-cache key under which handleMutextLock stores the id of the record it has just locked.
     */
    private static final String LOCK_KEY_PKID = "pkid";
    private static final String MEMBER_ENTRY = "memberentry";// 成员分录
    /**
     * Hyperlink fields of the member entry; showMember fills them with localized "view" and
     * "setting" text and hides them, together with the data-permission field, when the role
     * property is "0".
     */
    private static final String HYP_VIEWDETAIL = "hypviewdetail";
    private static final String HYP_SETTING = "hypsetting";
    private static final String FIELD_DATA_PROPERTY = "dataproperty";// 数据权限字段

    /**
     * Assigned once in the static block; the query helpers log failures here and swallow them, so
     * their callers receive an empty or partial list instead of an exception.
     */
    private static final Log LOGGER;
    private static final String PROPERTY_ORG = "org";
    private static final String PROPERTY_ROLE = "role";



    static {
        LOGGER = LogFactory.getLog(RoleServiceHelper.class);
    }

    
    
    
    /**
     * 查询hr业务功能
     */
    public static List<Map<String, String>> getHRBusinnessFunctions() {
        // Joins app business type, business field, control function type, the function's localized
        // name and hrbuca rows, keeping only rows in the current locale with status 'C' and enable
        // '0' or '1'. Each result map has three entries: the function id mapped to its name, "id"
        // holding "funcId@caId", and "name".
        List<Map<String, String>> businessList = Lists.newArrayListWithExpectedSize(16);
        // 根据语言获取字段
        String langStr = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder();
        sql.append(" select d.fname name, c.fid id, e.fid caid ").append(
            "   from t_hbss_appbusinesstype a           ")
            .append("  inner join t_hbss_bussinessfield b       ")
            .append("     on a.fbusinesstypeid = b.fid          ")
            .append("  inner join t_hbss_hrbucafunc c           ")
            .append("     on b.fcontrolfuntypeid = c.fid        ")
            .append("  inner join t_hbss_hrbucafunc_l d         ")
            .append("     on c.fid = d.fid                      ")
            .append("  inner join t_hbss_hrbuca e               ")
            .append("     on c.fid = e.fhrbucafuncid            ")
            .append("  where d.flocaleid = ?                    ")
            .append("    and c.fenable in ('0', '1')            ")
            .append("    and c.fstatus = 'C'                    ")
            .append("    and a.fenable in ('0', '1')            ")
            .append("    and a.fstatus = 'C'                    ")
            .append("    and b.fenable in ('0', '1')            ")
            .append("    and b.fstatus = 'C'                    ")
            .append("    and e.fenable in ('0', '1')            ")
            .append("    and e.fstatus = 'C'                    ");
        // Try-with-resources closes the DataSet; any exception is logged and whatever was
        // collected so far is returned.
        try (final DataSet businessDataSet = HRDBUtil.queryDataSet(
            "RoleServiceHelper.getHRBusinnessFunctions", new DBRoute("hbss"), sql.toString(),
            new Object[] {langStr})) {
            Set<String> nameSet = new HashSet<>(16);
            while (businessDataSet.hasNext()) {
                Row row = businessDataSet.next();
                // Deduplicates by display name, not by id, so the first row for each name wins.
                // Rows (name A, id 10, caid 1) and (A, 10, 2) give a single map whose "id" is
                // "10@1", and a second function with the same localized name is dropped.
                if (nameSet.add(row.getString("name"))) {// 去重
                    Map<String, String> businessMap = new HashMap<>(3);
                    businessMap.put(row.getString("id"), row.getString("name"));
                    // getBUId splits such a key on "@": index 0 gives the function id and index 1
                    // gives the hrbuca id.
                    businessMap.put("id", row.getString("id") + "@" + row.getString("caid"));
                    businessMap.put("name", row.getString("name"));
                    businessList.add(businessMap);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }

        return businessList;
    }

    /**
     * 查询hr业务功能
     * 
     * @param appIds
     */
    public static List<Map<String, String>> getBusinnessFunctions(HashSet<String> appIds) {
        // A null or empty set returns a fresh empty list without running a query, which also
        // avoids building an empty "in ()" clause.
        if (CollectionUtils.isEmpty(appIds)) {
            return Lists.newArrayList();
        }
        List<Map<String, String>> businessList = Lists.newArrayListWithExpectedSize(16);
        // 根据语言获取字段
        String langStr = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder();
        // Stricter than getHRBusinnessFunctions: every joined row must have enable '1', and the
        // app type is limited to the given app ids.
        sql.append(
            "select d.fname name, c.fid id,e.fid caid from t_hbss_appbusinesstype a inner join t_hbss_bussinessfield b on a.fbusinesstypeid = b.fid ")
            .append(
                " inner join t_hbss_hrbucafunc c on b.fcontrolfuntypeid = c.fid inner join")
            .append(
                " t_hbss_hrbucafunc_l d on c.fid = d.fid  inner join t_hbss_hrbuca e on c.fid=e.fhrbucafuncid ")
            .append(
                " where  c.fenable = '1' and c.fstatus = 'C' and a.fenable = '1' and a.fstatus = 'C' and b.fenable = '1' and b.fstatus = 'C'  and e.fenable = '1' and e.fstatus = 'C' and  a.fappid in(");
        // The extra slot is for the locale parameter added after the loop; parameters must follow
        // placeholder order, which puts the app ids first and the locale last.
        List<Object> params = new ArrayList<>(appIds.size() + 1);
        int i = 0;
        int size = appIds.size();
        for (String appId : appIds) {
            sql.append('?');
            params.add(appId);
            // Adds a comma after every placeholder except the last, so three ids produce "?,?,?".
            if (i < size - 1) {
                sql.append(',');
            }
            i++;
        }
        // Closes the in-list and appends the locale condition, whose placeholder matches the last
        // entry of params.
        sql.append(')').append(" and d.flocaleid = ? ");
        params.add(langStr);

        try (final DataSet businessDataSet = HRDBUtil.queryDataSet(
            "RoleServiceHelper.getBusinnessFunctions", new DBRoute("hbss"), sql.toString(),
            params.toArray())) {
            Set<String> nameSet = new HashSet<>(16);
            while (businessDataSet.hasNext()) {
                Row row = businessDataSet.next();
                // Same first-name-wins deduplication as getHRBusinnessFunctions, so only one
                // "id@caid" key survives per localized name.
                if (nameSet.add(row.getString("name"))) {// 去重
                    Map<String, String> businessMap = new HashMap<>(3);
                    businessMap.put(row.getString("id"), row.getString("name"));
                    businessMap.put("id", row.getString("id") + "@" + row.getString("caid"));
                    businessMap.put("name", row.getString("name"));
                    businessList.add(businessMap);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }

        return businessList;
    }

    /**
     * Returns the app ids linked to one control function id through business field and business
     * type. There are no status or enable filters, and an app appears once per matching row, so
     * duplicates are possible.
     */
    public static List<String> getBusinnessAppIds(long businessId) {
        List<String> businessIdList = Lists.newArrayListWithExpectedSize(16);
        StringBuilder sql = new StringBuilder();
        sql.append(
            "select a.fappid appid from t_hbss_appbusinesstype a inner join t_hbss_bussinessfield b on a.fbusinesstypeid = b.fid ")
            .append(" inner join t_hbss_hrbucafunc c on b.fcontrolfuntypeid = c.fid ")
            .append(" where c.fid = ? ");

        try (final DataSet businessDataSet = HRDBUtil.queryDataSet(
            "RoleServiceHelper.getBusinnessAppIds", new DBRoute("hbss"), sql.toString(),
            new Object[] {businessId})) {
            while (businessDataSet.hasNext()) {
                Row row = businessDataSet.next();
                businessIdList.add(row.getString("appid"));
            }
        } catch (Exception e) {
            // Logged and swallowed; the caller receives whatever rows were read before the
            // failure.
            LOGGER.error(e);
        }
        return businessIdList;
    }

    // 创建checkbox字段
    public static FieldAp createBusinessTypeCheckBoxField(String id, String name, String prefix,
        IFormView formView) {
        // Builds a checkbox control whose key and id are both prefix + id, so later code can
        // address it by that key. It fires update events, is checked by default, shows the given
        // name, and is hidden on formView straight away; a caller must make it visible itself.
        FieldAp fieldAp = new FieldAp();
        // Both prefix and id must be non-null, because String.concat throws a NullPointerException
        // for a null receiver or argument.
        String key = prefix.concat(id);// key作为id
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setFireUpdEvt(Boolean.TRUE);
        fieldAp.setWidth(new LocaleString("100px"));
        fieldAp.setHeight(new LocaleString("30px"));
        fieldAp.setFieldTextAlign("center");// 设置居中
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(key);
        checkBoxField.setId(key);
        checkBoxField.setShowStyle(1);
        checkBoxField.setName(new LocaleString(name));
        checkBoxField.setDefValue(Boolean.TRUE);
        fieldAp.setField(checkBoxField);
        fieldAp.setName(new LocaleString(name));// 用于显示在页面的文本
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("20px");
        margin.setRight("20px");
        margin.setLeft("20px");
        margin.setTop("20px");
        style.setMargin(margin);
        fieldAp.setStyle(style);
        // Hidden on the live view at creation, before the returned FieldAp is added to any
        // container.
        formView.setVisible(Boolean.FALSE, new String[] {key});// 设字段为隐藏
        return fieldAp;
    }

    /**
     * Returns a panel keyed flexName with wrapping turned on, so child controls flow onto new rows
     * when a row is full; font size is fixed at 12.
     */
    public static FlexPanelAp createRowFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setFontSize(12);

        return flexPanelAp;
    }

    /**
     * Builds a boolean property named apKey with a localized display name. DbIgnore is set, so the
     * property is excluded from persistence.
     */
    public static BooleanProp getBooleanProp(String displayName, String apKey) {
        BooleanProp booleanProp = new BooleanProp();
        booleanProp.setName(apKey);
        booleanProp.setDisplayName(new LocaleString(displayName));
        booleanProp.setDbIgnore(Boolean.TRUE);
        return booleanProp;
    }

    /**
     * Binds the edit to the plugin's current view; the key has to match a control key on that view
     * for the edit to address anything.
     */
    public static FieldEdit getFieldEdit(String key, AbstractFormPlugin plugin) {
        FieldEdit fieldEdit = new FieldEdit();
        fieldEdit.setKey(key);
        fieldEdit.setView(plugin.getView());
        return fieldEdit;
    }

    /**
     * Returns every key/value pair currently held in the view's IPageCache service.
     */
    public static Map<String, String> getPageCache(IFormView view) {
        IPageCache pageCache = view.getService(IPageCache.class);
        return pageCache.getAll();
    }

    /**
     * Writes "1" only when no value is present, so repeated calls keep the existing value;
     * removeEditStatus clears it, and getEditStatus returns null until it is set again.
     */
    public static void setEditStatus(IPageCache cache) {
        String editStatus = cache.get("editStatus");
        if (HRStringUtils.isEmpty(editStatus)) {
            cache.put("editStatus", "1");
        }
    }

    public static void removeEditStatus(IPageCache cache) {
        cache.remove("editStatus");
    }

    public static String getEditStatus(IPageCache cache) {
        return cache.get("editStatus");
    }



    /**
     * Uses the cached "hr.businessType" value both as the cache key and as the hrbuca tag of every
     * row, and does nothing when that value is empty. Each entry row becomes {org, containssub,
     * hrbuca}, and the JSON list replaces whatever was stored under that key; an empty entry
     * stores an empty JSON array.
     */
    public static void putHrBuCache(IDataModel model, IPageCache cache, String entryKey) {
        String lastKey = cache.get("hr.businessType");
        if (HRStringUtils.isEmpty(lastKey)) {
            return;
        }
        DynamicObjectCollection adminOrgColl = model.getEntryEntity(entryKey);
        // 解析成对象集合
        List<Map<String, Object>> buList = Lists.newArrayListWithExpectedSize(adminOrgColl.size());
        for (int i = 0; i < adminOrgColl.size(); i++) {
            DynamicObject row = adminOrgColl.get(i);
            Map<String, Object> buMap = Maps.newHashMapWithExpectedSize(3);
            // "hrbu.id" is the id of the business unit the row references.
            Long buId = row.getLong("hrbu.id");
            Boolean includeSubBu = row.getBoolean("includesubbu");
            buMap.put("org", buId);
            buMap.put("containssub", includeSubBu);
            buMap.put("hrbuca", lastKey);// 使用缓存的标志
            buList.add(buMap);
        }
        cache.put(lastKey, SerializationUtils.toJsonString(buList));
    }

    /**
     * Reads the fixed entry "hrbuentryentity" and its "includesubhrbu" flag, then stores the same
     * {org, containssub, hrbuca} JSON list under the lastKey supplied by the caller.
     */
    public static void putHrMenberBuCache(IDataModel model, IPageCache cache, String entryKey,
        String lastKey) {
        DynamicObjectCollection adminOrgColl = model.getEntryEntity("hrbuentryentity");
        // 解析成对象集合
        List<Map<String, Object>> buList = Lists.newArrayListWithExpectedSize(adminOrgColl.size());
        for (int i = 0; i < adminOrgColl.size(); i++) {
            DynamicObject row = adminOrgColl.get(i);
            Map<String, Object> buMap = Maps.newHashMapWithExpectedSize(3);
            Long buId = row.getLong("hrbu.id");
            Boolean includesubhrbu = row.getBoolean("includesubhrbu");
            buMap.put("org", buId);
            buMap.put("containssub", includesubhrbu);
            buMap.put("hrbuca", lastKey);// 使用缓存的标志
            buList.add(buMap);
        }
        cache.put(lastKey, SerializationUtils.toJsonString(buList));
    }

    /**
     * Same serialization as the three-argument overload, but the cache key and hrbuca tag come
     * from the caller, so there is no early return on an empty cache value.
     */
    public static void putHrBuCache(IDataModel model, IPageCache cache, String entryKey,
        String hrbuca) {
        DynamicObjectCollection adminOrgColl = model.getEntryEntity(entryKey);
        // 解析成对象集合
        List<Map<String, Object>> buList = Lists.newArrayListWithExpectedSize(adminOrgColl.size());
        for (int i = 0; i < adminOrgColl.size(); i++) {
            DynamicObject row = adminOrgColl.get(i);
            Map<String, Object> buMap = Maps.newHashMapWithExpectedSize(3);
            Long buId = row.getLong("hrbu.id");
            Boolean includeSubBu = row.getBoolean("includesubbu");
            buMap.put("org", buId);
            buMap.put("containssub", includeSubBu);
            buMap.put("hrbuca", hrbuca);// 使用缓存的标志
            buList.add(buMap);
        }
        cache.put(hrbuca, SerializationUtils.toJsonString(buList));
    }



    /**
     * Rewrites the role's per-member authorization. It loads members keyed by permfile, reads the
     * role's business units from hbss_rolebu, pushes platform rows through handleBosData, and then
     * replaces the HR hbss_userrole rows with one row per member and unit. Returns true when there
     * are no members, in which case nothing is written, or when both stages succeed; returns false
     * when either stage fails.
     */
    public static boolean setRoleMemberDataProp(String roleId, IFormView view) {
        Map<Long, Map<String, Object>> roleMembers = getRoleMember(roleId);
        if (Objects.isNull(roleMembers) || roleMembers.size() == 0) {
            return true;
        }
        // 获取业务授权组织
        QFilter[] buFilters = new QFilter[] {new QFilter(PROPERTY_ROLE, "=", roleId)};
        HRBaseServiceHelper hrbuHelper = new HRBaseServiceHelper("hbss_rolebu");
        DynamicObject[] hrbus = hrbuHelper.queryOriginalArray("org,containssub", buFilters);
        List<Map<String, Object>> hrbusList = Lists.newArrayListWithExpectedSize(hrbus.length);
        for (DynamicObject hrbu : hrbus) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(hrbusList.size());
            tempMap.put("org", hrbu.getLong("org"));
            tempMap.put("containssub", hrbu.get("containssub"));
            hrbusList.add(tempMap);
        }

        // 获取所有成员用户id集合
        Set<Long> allUserIds = new HashSet<>(roleMembers.size());
        // Collects users into a set, so two permfiles belonging to one user produce platform rows
        // for that user only once.
        for (Map.Entry<Long, Map<String, Object>> member : roleMembers.entrySet()) {
            allUserIds.add((Long)member.getValue().get("user"));
        }

        // On a platform failure it returns false before any HR table is touched.
        if (!RoleServiceHelper.handleBosData(roleId, hrbusList, allUserIds, view)) {
            return false;
        }

        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hbss_userrole");
        DynamicObject userRoleObj = userRoleHelper.generateEmptyDynamicObject();
        DynamicObjectType objType = userRoleObj.getDynamicObjectType();
        // One row per member and business unit: 3 members and 2 units give 6 rows.
        List<DynamicObject> saveObjs = Lists.newArrayListWithExpectedSize(hrbus.length * roleMembers.size());
        for (Map.Entry<Long, Map<String, Object>> tempMap : roleMembers.entrySet()) {
            Map<String, Object> userRole = tempMap.getValue();
            for (DynamicObject hrbu : hrbus) {
                DynamicObject tempObj = new DynamicObject(objType);
                tempObj.set("org", hrbu.getLong("org"));
                tempObj.set("includesuborg", hrbu.get("containssub"));
                tempObj.set("user", userRole.get("user"));
                tempObj.set("permfile", userRole.get("permfile"));
                tempObj.set("role", roleId);
                // Every rewritten row gets customenable "0", so per-member values that showMember
                // later shows in the data-property field are reset.
                tempObj.set("customenable", "0");
                saveObjs.add(tempObj);
            }
        }

        // 删除老数据后保存新数据
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("hbss_roleorg");
        HRBaseServiceHelper empgrpHelper = new HRBaseServiceHelper("hbss_roleempgrpperm");
        // The permfile != 0 condition means rows whose permfile is 0 survive all three deletes.
        QFilter[] deleteFilters = new QFilter[] {new QFilter(PROPERTY_ROLE, "=", roleId),
            new QFilter("permfile", "!=", 0L)};
        // The three deletes and the save run inside one transaction block, so a failure in any of
        // them marks the block for rollback.
        TXHandle txHandle = TX.required();
        try {
            userRoleHelper.deleteByFilter(deleteFilters);
            orgHelper.deleteByFilter(deleteFilters);
            empgrpHelper.deleteByFilter(deleteFilters);
            // The save comes after the deletes, so the new rows are not removed by the same role
            // filter.
            userRoleHelper.save(saveObjs.toArray(new DynamicObject[saveObjs.size()]));
        } catch (Exception e) {
            txHandle.markRollback();
            LOGGER.error(ResManager.loadKDString("HR角色成员保存失败：", "RoleServiceHelper_0",
                "hrmp-hbss-business", new Object[0]) + e);
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }

        return true;
    }

    /**
     * Returns the role's raw hbss_userrole rows keyed by permfile id; rows that share a permfile
     * overwrite each other, and the last one read wins.
     */
    public static Map<Long, DynamicObject> getRoleMemberFromDb(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_userrole");
        QFilter[] filters = new QFilter[] {new QFilter(PROPERTY_ROLE, "=", roleId)};
        DynamicObjectCollection coll =
            helper.queryOriginalCollection("permfile,customenable,user", filters);
        Map<Long, DynamicObject> members = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : coll) {
            members.put(dynamicObject.getLong("permfile"), dynamicObject);
        }
        return members;
    }

    // 成员-openPage
    public static Map<Long, Map<String, Object>> getRoleMember(String roleId) {
        // An empty member map is returned at once, skipping the user position query.
        Map<Long, Map<String, Object>> returnData = queryMember(roleId);
        if (returnData.size() == 0) {
            return returnData;
        }
        // 获取成员用户id
        Set<Long> userSet = new HashSet<>(returnData.size());
        for (Map.Entry<Long, Map<String, Object>> entry : returnData.entrySet()) {
            userSet.add((Long)entry.getValue().get("user"));
        }

        getRoleMemberWithPosition(returnData, userSet);
        return returnData;
    }

    /**
     * Fills "dpt" and "position" into the member maps in place, taking the data from each user's
     * non-part-time entries in bos_usergroup_user. The first matching row wins, so a user with
     * several main-job entries gets whichever arrives first, and a member with no match gets
     * neither key.
     */
    public static void getRoleMemberWithPosition(Map<Long, Map<String, Object>> returnData,
        Set<Long> userSet) {
        // 用QFilter过滤查询
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_usergroup_user");
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", userSet),
            new QFilter("entryentity.ispartjob", "=", Boolean.FALSE)};
        DynamicObjectCollection coll = helper.queryOriginalCollection(
            "id,entryentity.dpt,entryentity.position", filters);
        // 设置岗位和部门
        for (Map.Entry<Long, Map<String, Object>> entry : returnData.entrySet()) {
            for (DynamicObject positionInfo : coll) {
                Map<String, Object> tempMap = entry.getValue();
                long _userId = positionInfo.getLong("id");
                // Each member map must hold a non-null Long under "user"; unboxing a null value
                // would throw a NullPointerException.
                long userId = (Long)tempMap.get("user");
                if (_userId == userId) {
                    tempMap.put("dpt", positionInfo.get("entryentity.dpt"));
                    tempMap.put("position", positionInfo.get("entryentity.position"));
                    break;
                }
            }
        }
    }

    /**
     * 查询角色的编码、启用状态及成员数量
     * 
     * @param roleIds
     */
    public static Map<String, Map<String, Object>> getRoleMembers(List<String> roleIds) {

        // 角色id:number,enable
        QFilter[] roleFilters = new QFilter[] {new QFilter("id", "in", roleIds)};
        // Each role found in perm_role gets a map with enable, number and memberCount 0, keyed by
        // its id string; ids missing from perm_role get no entry. The SQL below then overwrites
        // memberCount with the number of t_perm_userrole rows, which counts rows rather than
        // distinct users.
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        DynamicObjectCollection roleColl =
            roleHelper.queryOriginalCollection("id,number,enable", roleFilters);
        Map<String, Map<String, Object>> roleMap =
            Maps.newHashMapWithExpectedSize(roleColl.size());
        for (DynamicObject role : roleColl) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            tempMap.put("enable", role.getString("enable"));
            tempMap.put("number", role.getString("number"));
            tempMap.put("memberCount", 0);
            roleMap.put(role.getString("id"), tempMap);
        }
        // Returning here for an empty list avoids building an empty "in ()" clause in the SQL
        // below.
        if (roleIds.isEmpty()) {
            return roleMap;
        }

        // 统计每个角色的用户数量
        StringBuilder sbSql = new StringBuilder();
        sbSql.append("select froleid id ,count(fid) count ").append("from t_perm_userrole ")
            .append("where froleid in (");
        // Puts a comma before every placeholder except the first, so two ids produce "?,?".
        for (int i = 0; i < roleIds.size(); i++) {
            if (i > 0) {
                sbSql.append(',');
            }
            sbSql.append('?');
        }
        sbSql.append(") ").append("group by froleid");
        final String sql = sbSql.toString();
        // The handler runs during DB.query, so roleMap already holds the counts when the method
        // returns.
        DB.query(DBRoute.permission, sql, roleIds.toArray(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String id = rs.getString("id");
                    Integer count = rs.getInt("count");
                    Map<String, Object> tempMap = roleMap.get(id);
                    // Counts for role ids that are absent from roleMap are ignored; putting the
                    // map back stores the same object under the same key.
                    if (Objects.nonNull(tempMap)) {
                        tempMap.put("memberCount", count);
                        roleMap.put(id, tempMap);
                    }
                }
                return null;
            }
        });

        return roleMap;
    }

    /**
     * Same query as getRoleMemberFromDb, but each row is copied into a plain map with keys
     * permfile, user and customenable; rows that share a permfile collapse into one entry.
     */
    private static Map<Long, Map<String, Object>> queryMember(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_userrole");
        QFilter[] filters = new QFilter[] {new QFilter("role", "=", roleId)};
        DynamicObjectCollection coll =
            helper.queryOriginalCollection("permfile,customenable,user", filters);

        Map<Long, Map<String, Object>> members = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : coll) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
            tempMap.put("permfile", dynamicObject.get("permfile"));
            tempMap.put("user", dynamicObject.get("user"));
            tempMap.put("customenable", dynamicObject.get("customenable"));

            members.put(dynamicObject.getLong("permfile"), tempMap);
        }
        return members;
    }

    /**
     * 处理平台授权管理数据
     */
    public static boolean handleBosData(String roleId, List<Map<String, Object>> hrbuListAll,
        Set<Long> allUserIds, IFormView view) {
        // Replaces the platform perm_userrole rows for this role and these users with one row per
        // unit and user, tagged with the current dimension entity. It then clears the field, data
        // and operation-rule permission caches, adds the users to the license groups of the role's
        // apps and entities, and removes the page-cache flag "pgCache_custom_dataChanged". Any
        // exception rolls back and returns false.
        String curCtrlTypeEntNum = RoleServiceHelper.getCtrlTypeEntityNum(view);// 获取授权维度
        TXHandle txHandle = TX.required();// 开启事务
        try {
            HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("perm_userrole");
            DynamicObject userRoleObj = userRoleHelper.generateEmptyDynamicObject();
            DynamicObjectType objType = userRoleObj.getDynamicObjectType();
            List<DynamicObject> saveObjs =
                Lists.newArrayListWithExpectedSize(hrbuListAll.size() * allUserIds.size());

            buildData(roleId, hrbuListAll, allUserIds, curCtrlTypeEntNum, objType, saveObjs);

            // The filter matches role and users but not dimtype, so rows of other dimensions for
            // these users in this role are deleted too.
            QFilter[] deleteFilters = new QFilter[] {new QFilter("role", "in", roleId),
                new QFilter("user", "in", allUserIds)};
            userRoleHelper.deleteByFilter(deleteFilters);
            userRoleHelper.save(saveObjs.toArray(new DynamicObject[saveObjs.size()]));
            // 清缓存！！！
            FieldPermissionCache.removeAllCache();
            DataPermissionCache.removeAllCache();
            OperationRuleObjCache.removeAllCache();

            Set<String> roleIds = Sets.newHashSetWithExpectedSize(1);
            roleIds.add(roleId);

            // 赋予许可组
            Map<String, List<String>> appEntity =
                PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
            // Granted after the save; a license failure is caught below and rolls back the saved
            // rows as well.
            LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(allUserIds),
                appEntity);

            HRPageCache cache = new HRPageCache(view);
            cache.remove("pgCache_custom_dataChanged");
        } catch (Exception e) {
            // 事务回滚
            txHandle.markRollback();
            LOGGER.error(ResManager.loadKDString("角色成员保存失败：", "RoleServiceHelper_1",
                "hrmp-hbss-business", new Object[0]) + e);
            return false;
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
        return true;
    }

    /**
     * Appends to the caller's list one row per business unit and user, with source "2" and the
     * given dimtype; 2 units and 3 users give 6 rows.
     */
    private static void buildData(String roleId, List<Map<String, Object>> hrbuListAll,
        Set<Long> allUserIds, String curCtrlTypeEntNum, DynamicObjectType objType,
        List<DynamicObject> saveObjs) {
        for (Map<String, Object> hrbu : hrbuListAll) {
            Object hrbuId = hrbu.get("org");
            Object includesubhrbu = hrbu.get("containssub");
            for (Long userId : allUserIds) {
                DynamicObject roleMember = new DynamicObject(objType);
                roleMember.set("user", userId);
                roleMember.set("org", hrbuId);
                roleMember.set("role", roleId);
                roleMember.set("includesuborg", includesubhrbu);
                roleMember.set("source", "2");// 角色
                roleMember.set("dimtype", curCtrlTypeEntNum);// 授权维度
                saveObjs.add(roleMember);
            }
        }
    }

    // 获取授权维度对应的实体编码
    public static String getCtrlTypeEntityNum(IFormView view) {
        // Resolves the entity number of the current control dimension in three steps: the page
        // cache, then the form show parameter, then a perm_ctrltype lookup by the number from
        // getCtrlType. Each successful step stores its result under the same cache key, and a
        // failed cache read is logged and treated as a miss.
        HRPageCache cache = new HRPageCache(view);
        String ctrlTypeEntNum = null;
        try {
            ctrlTypeEntNum = cache.get("FormShowParam_CtrlType_EntityNum", String.class);// 先从pageCache中取值
        } catch (Exception ex) {
            LOGGER.error(ResManager.loadKDString("换成获取失败：", "RoleServiceHelper_2",
                "hrmp-hbss-business", new Object[0]) + ex);
        }
        if (HRStringUtils.isNotEmpty(ctrlTypeEntNum))
            return ctrlTypeEntNum;
        // 从pageCache中取的不了
        ctrlTypeEntNum =
            (String)view.getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (HRStringUtils.isNotEmpty(ctrlTypeEntNum)) {
            // Caches the show-parameter value so later calls return at the first step.
            cache.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }
        // getCtrlType may itself query perm_ctrltype and writes its own cache key
        // "FormShowParam_dimension".
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
            "bizobjectid.id", new QFilter[] {new QFilter("number", "=", RoleServiceHelper.getCtrlType(view))});// 使用了globalcache
        // With no perm_ctrltype row for the number, getCtrlType kept the business object id it was
        // given, and that id is the entity number.
        ctrlTypeEntNum = curCtrlTypeObj == null ? RoleServiceHelper.getCtrlType(view)
            : curCtrlTypeObj.getString("bizobjectid.id");
        cache.put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

    /**
     * Resolves the control type number. It reads the page cache first; otherwise it treats the
     * show parameter as a business object id and maps it to the perm_ctrltype number, falling back
     * to "DIM_ORG" when the parameter is empty. The result is cached even when it is the default,
     * so later calls skip every lookup.
     */
    public static String getCtrlType(IFormView view) {
        HRPageCache cache = new HRPageCache(view);
        // 先从pageCache中取值
        String dimType = null;
        try {
            dimType = cache.get("FormShowParam_dimension", String.class);
        } catch (Exception ex) {
            LOGGER.error(ResManager.loadKDString("换成获取控制类型失败：", "RoleServiceHelper_3",
                "hrmp-hbss-business", new Object[0]) + ex);
        }
        if (HRStringUtils.isNotEmpty(dimType))
            return dimType;
        // 从pageCache中没有取到，然后再从view的FormShowParameter中获取
        dimType = (String)view.getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (HRStringUtils.isEmpty(dimType)) {
            // 默认是DIM_ORG维度
            dimType = "DIM_ORG";
        } else {
            // 传入的是业务对象id，按perm_ctrltype的bizobjectid查找对应的控制类型编码
            DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "number",
                new QFilter[] {new QFilter("bizobjectid", "=", dimType)});
            // 还是根据number进行控制类型处理
            if (curCtryTypeObj != null)
                dimType = curCtryTypeObj.getString("number");
        }
        // 放入一次
        cache.put("FormShowParam_dimension", dimType);
        return dimType;
    }

    /**
     * Returns the indexes 0 to rowCount - 1, for example 3 gives [0, 1, 2]; 0 gives an empty
     * array, and a negative count throws NegativeArraySizeException.
     */
    public static int[] getIntArray(int rowCount) {
        int[] intArray = new int[rowCount];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = i;
        }
        return intArray;
    }

    /**
     * 业务授权：装载一个特定业务对象的全部分录信息（多方授予的业务数据）到分录grid视图
     */
    public static void setBusinessEntryGrid(List<Map<String, String>> hrcaIdList, String entryKey,
        IDataModel model, CardEntry entry) {

        // Clears the entry, batch-creates one row per map and fills entrykey and entryname from
        // the map's "key" and "name" values, then selects row 0 of the card entry. An empty list
        // returns after clearing, so no row is selected.
        int rowCount = model.getEntryRowCount(entryKey);// 回删之前已填数据，防止重复
        if (rowCount > 0) {
            model.deleteEntryRows(entryKey, getIntArray(rowCount));
        }
        if (hrcaIdList.size() == 0) {
            return;
        }
        // 批量新增分录行

        model.batchCreateNewEntryRow(entryKey,
            hrcaIdList.size());
        int index = 0;
        for (Map<String, String> buMap : hrcaIdList) {
            // The index follows list order and assumes the new rows start at 0, which holds
            // because the entry was just emptied.
            model.setValue("entrykey", buMap.get("key"), index);
            model.setValue("entryname", buMap.get("name"), index);
            index++;
        }
        entry.selectRows(0);
    }

    /**
     * Tells whether another role already uses the name. No match gives false; a single match whose
     * id equals roleId gives false; a single other role, or two or more matches, gives true. For
     * example, editing role "5" whose name only "5" uses gives false.
     */
    public static boolean checkNameExist(String roleId, String name) {
        // OQL查询
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_role");
        QFilter[] filters = new QFilter[] {new QFilter("name", "=", name)};
        DynamicObjectCollection dyColl =
            helper.queryOriginalCollection("id,name", filters);
        if (Objects.isNull(dyColl) || dyColl.size() == 0) {
            return false;
        }
        if (dyColl.size() == 1) {
            String _roleId = dyColl.get(0).getString("id");
            if (HRStringUtils.equals(roleId, _roleId)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Same rule as checkNameExist, applied to the role number: only a single match that is the
     * role itself counts as free.
     */
    public static boolean checkNumberExist(String roleId, String number) {
        // OQL查询
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_role");
        QFilter[] filters = new QFilter[] {new QFilter("number", "=", number)};
        DynamicObjectCollection dyColl =
            helper.queryOriginalCollection("id,number", filters);
        if (Objects.isNull(dyColl) || dyColl.size() == 0) {
            return false;
        }
        if (dyColl.size() == 1) {
            String _roleId = dyColl.get(0).getString("id");
            if (HRStringUtils.equals(roleId, _roleId)) {
                return false;
            }
            return true;
        }
        return true;
    }

    // rowIndex是否是选中行
    public static boolean isCurrentSelectRows(int[] selectRows, int rowIndex) {
        // Scans the whole array; an empty selection always gives false.
        return Arrays.stream(selectRows).filter(e -> e == rowIndex).count() > 0;
    }

    /**
     * Loads members with their positions, then the role's property from hbss_role, and returns
     * without touching the grid if the role row is missing. Otherwise it rebuilds the member
     * entry, shows or hides the data-permission field and links depending on the property, and
     * sends the form action to push the changes.
     */
    public static void showMember(IFormView view, EntryGrid entryGrid, IDataModel model,
        String roleId) {
        // The member query runs before the role check, so it is spent even when the method returns
        // early.
        Map<Long, Map<String, Object>> permfiles = getRoleMember(roleId);
        // 查询角色
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_role");
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", roleId)};
        DynamicObjectCollection coll =
            helper.queryOriginalCollection("property", filters);

        if (Objects.isNull(coll) || coll.size() == 0) {
            return;
        }



        String property = coll.get(0).getString("property");
        if (permfiles.size() > 0) {
            entryGrid.selectRows(-1);
            model.deleteEntryData(MEMBER_ENTRY);

            model.batchCreateNewEntryRow(MEMBER_ENTRY, permfiles.size());
            int tag = 0;
            // Row order follows the map's iteration order, not any sort on user or permfile.
            for (Map.Entry<Long, Map<String, Object>> entry : permfiles.entrySet()) {
                Map<String, Object> tempMap = entry.getValue();

                model.setValue("member_user", tempMap.get("user"), tag);
                // The permfile id comes from the map key, which is how queryMember indexes the
                // members.
                model.setValue("permfile", entry.getKey(), tag);
                model.setValue(FIELD_DATA_PROPERTY, tempMap.get("customenable"), tag);

                model.setValue("dpt", tempMap.get("dpt"), tag);
                model.setValue("position", tempMap.get("position"), tag);
                model.setValue(HYP_VIEWDETAIL,
                    ResManager.loadKDString("查看", "RoleServiceHelper_5", "hrmp-hbss-business",
                        new Object[0]),
                    tag);
                model.setValue(HYP_SETTING,
                    ResManager.loadKDString("设置", "RoleServiceHelper_6", "hrmp-hbss-business",
                        new Object[0]),
                    tag);
                tag++;
            }
        } else {
            // A role without members is left with an empty entry.
            model.deleteEntryData(MEMBER_ENTRY);
        }
        // 角色属性为0时隐藏成员的数据权限字段及查看、设置链接
        if (HRStringUtils.equals(property, "0")) {
            view.setVisible(false, FIELD_DATA_PROPERTY, HYP_SETTING, HYP_VIEWDETAIL);
        } else {
            view.setVisible(true, FIELD_DATA_PROPERTY, HYP_SETTING, HYP_VIEWDETAIL);
        }
        view.sendFormAction(view);
    }

    /**
     * Removes each permfile's role authorization, platform rows first and HR rows second.
     */
    public static void disablePermfile(List<String> permfileIds, IFormView view) {
        deletePerm(permfileIds, view);
    }

    private static void deletePerm(List<String> permfileIds, IFormView view) {
        // The dimension is resolved once and applied to every permfile in the list.
        String curCtrlType = RoleServiceHelper.getCtrlTypeEntityNum(view);
        DynamicObject[] permfiles = getUserByPermfile(permfileIds);// [[id:xx,user:xx],[],...]
        for (DynamicObject permfile : permfiles) {
            deletePerm(permfile, curCtrlType);
        }
    }

    /**
     * Loads the id, user and org of each permfile in the given id list from hbss_userpermfile.
     */
    private static DynamicObject[] getUserByPermfile(List<String> idList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_userpermfile");
        QFilter qFilter = new QFilter("id", "in", idList);
        return serviceHelper.queryOriginalArray("id,user.id,org.id", new QFilter[] {qFilter});
    }

    /**
     * Collects the org ids of the hbss_permfileshrbu rows linked to one permfile.
     */
    private static List<Long> loadFuncPermDimObjInfo(Long permfileId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_permfileshrbu");
        QFilter[] filters = new QFilter[] {new QFilter("permfile", "=", permfileId)};
        DynamicObjectCollection coll = helper.queryOriginalCollection("org", filters);

        List<Long> orgList = Lists.newArrayListWithExpectedSize(coll.size());
        for (DynamicObject org : coll) {
            orgList.add(org.getLong("org.id"));
        }
        return orgList;
    }

    /**
     * Runs the platform deletion in its own transaction block. On failure it rolls back and throws
     * a KDException with a localized message, so the HR deletion never runs and the caller's loop
     * stops at this permfile.
     */
    private static void deletePerm(DynamicObject permfile, String curCtrlType) {
        Long userId = permfile.getLong("user.id");
        Long orgId = permfile.getLong("org.id");
        Long permfileId = permfile.getLong("id");
        boolean flag = false;// 平台数据删除成功的标志
        TXHandle h = TX.required();
        try {
            deleteBosRolePerm(permfileId, userId, orgId, curCtrlType);
            flag = true;
        } catch (Exception ex) {
            h.markRollback();
            throw new KDException(BosErrorCode.render,
                new Object[] {ResManager.loadKDString("删除权限异常！", "RoleServiceHelper_4",
                    "hrmp-hbss-business", new Object[0]) + ex.getMessage()});
        } finally {
            if (h != null) {
                h.close();
            }
        }

        if (flag) {
            // 平台角色数据删除成功后再删除HR侧数据
            deleteHrRolePerm(permfileId);
        }
    }

    /**
     * Finds the roles for which this user's only hbss_userrole permfile is the one being removed,
     * and deletes only those roles' perm_userrole rows for the current dimension. For example, if
     * a user holds R1 through permfiles 7 and 8 and R2 through 7 only, removing 7 deletes the
     * platform rows of R2 alone.
     */
    private static void deleteBosRolePerm(Long permfileId, Long userId, Long orgId,
        String curCtrlType) {
        HRBaseServiceHelper hrUserRoleHelper = new HRBaseServiceHelper("hbss_userrole");
        QFilter[] hrFilters = new QFilter[] {new QFilter("user.id", "=", userId)};
        DynamicObjectCollection hrUserRoles_ =
            hrUserRoleHelper.queryOriginalCollection("id,role,permfile", hrFilters);

        Set<String> roleSet = new HashSet<>(16);
        ArrayListMultimap<String, String> hrUserRoles = ArrayListMultimap.create();
        for (DynamicObject hrUserRole : hrUserRoles_) {
            String roleId = hrUserRole.getString("role");
            String permfileId_ = hrUserRole.getString("permfile");
            hrUserRoles.put(roleId, permfileId_);
        }

        Set<String> keySet = hrUserRoles.keySet();
        for (String roleId : keySet) {
            List<String> list = hrUserRoles.get(roleId);
            Set<String> permfileSet = new HashSet<>(list);
            // Compares ids as strings, so permfileId.toString() must match the form that getString
            // returns for the permfile column.
            if (!(permfileSet.size() == 1 && permfileSet.contains(permfileId.toString()))) {
                continue;
            }
            roleSet.add(roleId);
        }

        // The user keeps every role through some other permfile, so no platform row is deleted.
        if (roleSet.size() == 0) {
            return;
        }

        HRBaseServiceHelper bosUserRoleHelper = new HRBaseServiceHelper("perm_userrole");
        QFilter[] bosfilters = new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("role", "in", roleSet), new QFilter("dimtype", "=", curCtrlType)};
        bosUserRoleHelper.deleteByFilter(bosfilters);
        return;
    }

    /**
     * Deletes every row tied to the permfile from the three HR tables in one transaction block; a
     * failure rolls back and throws the same localized KDException.
     */
    private static void deleteHrRolePerm(Long permfileId) {
        QFilter[] filters = new QFilter[] {new QFilter("permfile", "=", permfileId)};
        HRBaseServiceHelper hrbuHelper = new HRBaseServiceHelper("hbss_userrole");
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("hbss_roleorg");
        HRBaseServiceHelper empgrpHelper = new HRBaseServiceHelper("hbss_roleempgrpperm");

        TXHandle h = TX.required();
        try {
            hrbuHelper.deleteByFilter(filters);
            orgHelper.deleteByFilter(filters);
            empgrpHelper.deleteByFilter(filters);
        } catch (Exception ex) {
            h.markRollback();
            throw new KDException(BosErrorCode.render,
                new Object[] {ResManager.loadKDString("删除权限异常！", "RoleServiceHelper_4",
                    "hrmp-hbss-business", new Object[0]) + ex.getMessage()});
        } finally {
            if (h != null) {
                h.close();
            }
        }

    }

    /**
     * Splits on "@", so "10@3" with index 1 gives "3"; a null or empty key gives "". An index past
     * the parts, such as "10" with index 1, throws ArrayIndexOutOfBoundsException.
     */
    public static String getBUId(String key, int index) {
        if (HRStringUtils.isEmpty(key))
            return "";
        return key.split("@")[index];
    }

    // 创建label控件
    public static LabelAp createLabelField(String id, String name, IFormView formView) {
        // The key is "open" + id, so it differs from checkbox keys built with another prefix. The
        // label has a white background, 100×30 px size, a 1px grey solid border on all four sides
        // built from one spec string, 4px top padding, and starts hidden on formView.
        String key = "open".concat(id);// key作为id
        LabelAp labelAp = new LabelAp();
        labelAp.setId(key);
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(name));
        labelAp.setBackColor("#ffffff");
        labelAp.setTextAlign("center");
        labelAp.setWidth(new LocaleString("100px"));
        labelAp.setHeight(new LocaleString("30px"));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("20px");
        margin.setRight("20px");
        margin.setLeft("20px");
        margin.setTop("20px");
        style.setMargin(margin);
        Padding padding = new Padding();
        padding.setTop("4px");
        style.setPadding(padding);
        Border border = new Border();
        StringBuilder borderType = new StringBuilder();
        borderType.append("1px").append("#D8D8D8").append("_solid_");
        border.setTop(borderType.toString());
        border.setBottom(borderType.toString());
        border.setLeft(borderType.toString());
        border.setRight(borderType.toString());
        style.setBorder(border);
        labelAp.setStyle(style);
        formView.setVisible(Boolean.FALSE, new String[] {key});// 设字段为隐藏
        return labelAp;
    }

    /**
     * <p>
     * 标题：handleMutextLock
     * <p>
     * 说明：传入单据的id进行互斥锁校验，并返回是否可编辑
     *
     * @param pkId 单据的主键id
     * @param entityname 实体名称
     * @param view 页面视图
     */
    public static boolean handleMutextLock(String pkId, String entityname, IFormView view) {
        // Returns whether the view may edit the record. When another holder has lock info and this
        // view has no "key" flag, it shows a notification and returns false. Otherwise it returns
        // true; a view without the flag first requires the lock, stores pkId under "pkid" and sets
        // the flag, while a view that already has the flag gets true without locking again.
        boolean result = false;
        // 互斥锁分组id
        String groupId = MutexHelper.getMutexGroupId(entityname, "modify");
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfo =
            RoleServiceHelper.getMutexLockInfo(entityname, pkId, groupId, dataMutex);

        String key = RoleServiceHelper.getLockKey(view);
        // Lock info can be this view's own lock, and the page-cache "key" flag is what tells it
        // apart from someone else's.
        if (null != lockInfo && !lockInfo.isEmpty() && HRStringUtils.isEmpty(key)) {
            RoleServiceHelper.showMutexNotification(lockInfo, view);
        } else {
            if (HRStringUtils.isEmpty(key)) {
                // 校验后重新加锁
                HRPageCache cache = new HRPageCache(view);
                RoleServiceHelper.addMutexLock(entityname, pkId, groupId, dataMutex);
                cache.put(LOCK_KEY_PKID, pkId);
                RoleServiceHelper.setLockKey(view);
            }
            result = true;
        }
        // Closes the mutex handle; an IOException on close is only logged.
        try {
            dataMutex.close();
        } catch (IOException e) {
            LOGGER.error(e);
        }
        return result;
    }

    /**
     * Applies the same test as the refusing branch of handleMutextLock but takes no lock and shows
     * nothing: true means someone holds the lock and this view is not the holder.
     */
    public static boolean checkMutextLock(String pkId, String entityName, IFormView view) {
        String groupId = MutexHelper.getMutexGroupId(entityName, "modify");
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfo =
            RoleServiceHelper.getMutexLockInfo(entityName, pkId, groupId, dataMutex);
        String key = RoleServiceHelper.getLockKey(view);
        try {
            dataMutex.close();
        } catch (IOException e) {
            LOGGER.error(e);
        }

        return null != lockInfo && !lockInfo.isEmpty() && HRStringUtils.isEmpty(key);

    }

    /**
     * <p>
     * 标题：setLockKey
     * <p>
     * 说明：设置加锁标志（(解决锁状态下切换到其他单据问题）
     *
     * @param view
     */
    public static void setLockKey(IFormView view) {
        // handleMutextLock treats any non-empty value under "key" as meaning this view already
        // holds the lock.
        HRPageCache cache = new HRPageCache(view);
        cache.put("key", "1");
    }

    /**
     * <p>
     * 标题：getLockKey
     * <p>
     * 说明：获取加锁标志（解决锁状态下切换到其他单据问题）
     *
     * @param view
     */
    public static String getLockKey(IFormView view) {
        // Returns null or empty when this view has not locked yet, which lets handleMutextLock and
        // checkMutextLock go on to require or report the lock.
        HRPageCache cache = new HRPageCache(view);
        return cache.get("key", String.class);
    }

    /**
     * <p>
     * 标题：removeMutexLock
     * <p>
     * 说明：保存/取消 调用去除锁
     *
     * @param pkId 单据的主键id
     * @param entityName 实体名称
     */
    public static void removeMutexLock(String pkId, String entityName) {
        // Releases the "modify" lock and closes the handle in finally; the page-cache "key" flag
        // is left unchanged.
        DataMutex dataMutex = DataMutex.create();
        try {
            dataMutex.release(pkId, entityName, "modify");
        } finally {
            try {
                dataMutex.close();
            } catch (IOException e) {
                LOGGER.error(e);
            }
        }
    }

    /**
     * <p>
     * 标题：getMutexLockInfo
     * <p>
     * 说明：获取互斥锁信息
     *
     * @param entityId
     * @param pkId
     * @param groupId
     * @param dataMutex
     */
    public static Map<String, String> getMutexLockInfo(String entityId, String pkId, String groupId,
        DataMutex dataMutex) {
        // Passes pkId, groupId, entityId to getLockInfo, an order that differs from this method's
        // own parameter order.
        return dataMutex.getLockInfo(pkId, groupId, entityId);
    }

    /**
     * <p>
     * 标题：addMutexLock
     * <p>
     * 说明：添加互斥锁
     *
     * @param entityId
     * @param pkId
     * @param groupId
     * @param dataMutex
     */
    public static void addMutexLock(String entityId, String pkId, String groupId,
        DataMutex dataMutex) {
        // Requires the lock with the same "modify" operation key that removeMutexLock releases.
        dataMutex.require(pkId, groupId, entityId, "modify");
    }

    /**
     * <p>
     * 标题：showMutexNotification
     * <p>
     * 说明：通过互斥锁Map信息，提示单据编辑+（当前无法修改）
     *
     * @param lockInfo 互斥锁信息
     * @param view 页面视图
     */
    public static void showMutexNotification(Map<String, String> lockInfo, IFormView view) {
        // Notifies only when the lock info names a user and its operation is "modify"; otherwise
        // it shows nothing. A non-numeric userid makes Long.parseLong throw NumberFormatException,
        // and a user without a name gets the generic message.
        String userId = lockInfo.get("userid");
        String operateKey = lockInfo.get("opkey");
        if (!HRStringUtils.isEmpty(userId) && HRStringUtils.equals(operateKey, "modify")) {
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
            if (null != userInfo) {
                String userName = (String)userInfo.get("name");
                if (!HRStringUtils.isEmpty(userName)) {
                    view.showTipNotification(userName + "正在编辑该记录，当前无法进行修改。");
                } else {
                    view.showTipNotification("网络互斥检测出有人正在编辑该记录，当前无法进行修改。");
                }

            }
        }
    }

    /**
     * Cuts text longer than 12 characters to its first 12 plus "...": a 15-character word becomes
     * 12 characters and "...". Null, empty, or text of 12 characters or fewer is returned
     * unchanged.
     */
    public static String getFixNumberWords(String words) {
        String result = words;
        if (HRStringUtils.isEmpty(words)) {
            return result;
        }
        if (words.length() > 12) {
            result = words.substring(0, 12) + "...";
        }
        return result;
    }

    /**
     * Returns true when hbss_userrole has a row for this permfile and role, and false when
     * queryOne finds none.
     */
    public static boolean checkRoleMemberExist(Long permfileId, String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_userrole");
        QFilter[] filters = new QFilter[] {new QFilter("permfile", "=", permfileId),
            new QFilter("role", "=", roleId)};

        DynamicObject roleMember = helper.queryOne(filters);
        if (Objects.isNull(roleMember)) {
            return false;
        }
        return true;
    }
}

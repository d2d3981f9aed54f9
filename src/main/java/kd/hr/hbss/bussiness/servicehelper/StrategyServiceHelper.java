package kd.hr.hbss.bussiness.servicehelper;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.common.constants.HRBUConstants;
import kd.hr.hbss.common.constants.ManageStrategyConstants;

import org.apache.flink.shaded.curator.org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 管理策略辅助类
 */
public class StrategyServiceHelper {
    private final static Log logger = LogFactory.getLog(StrategyServiceHelper.class);
    /**
     * 人员管理策略
     */
    public final static HRBaseServiceHelper empStrategyHelper = new HRBaseServiceHelper(
            "hbss_empstrategy");
    /**
     * 机构管理策略
     */
    public final static HRBaseServiceHelper orgStrategyHelper = new HRBaseServiceHelper(
            "hbss_orgstrategy");
    /**
     * 人员管理策略分录
     */
    private final static HRBaseServiceHelper empStrategyEntryHelper = new HRBaseServiceHelper(
            "hbss_empstrentry");
    /**
     * 机构管理策略分录
     */
    private final static HRBaseServiceHelper orgStrategyEntryHelper = new HRBaseServiceHelper(
            "hbss_orgstrentry");
    /**
     * 组织架构
     */
    private final static HRBaseServiceHelper adminOrgStructHelper = new HRBaseServiceHelper(
            "hbss_adminstruct");
    /**
     * 行政组织
     */
    private final static HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper("hbss_adminorg");

    /**
     * 人员管理策略历史
     */
    private final static HRBaseServiceHelper empStrategyHisHelper = new HRBaseServiceHelper(
            "hbss_empstrategyhis");

    /**
     * 机构管理策略历史
     */
    private final static HRBaseServiceHelper orgStrategyHisHelper = new HRBaseServiceHelper(
            "hbss_orgstrategyhis");
    /**
     * 人员管理策略历史
     */
    private final static HRBaseServiceHelper empStrategyEntryHisHelper = new HRBaseServiceHelper(
            "hbss_empstrategyhis");

    /**
     * 机构管理策略历史
     */
    private final static HRBaseServiceHelper orgStrategyEntryHisHelper = new HRBaseServiceHelper(
            "hbss_orgstrategyhis");
    
    /**
     * 管理策略类型设置
     */
    private final static HRBaseServiceHelper strategyHelper = new HRBaseServiceHelper("hbss_strategy");
    
    /**
     * 支配范围业务机构管理策略的业务字段
     */
    private final static List<Long> ORG_STRATEGY_BIZ_TYPE_LIST = Arrays.asList(1050L, 1010L, 1020L, 1030L,
            1040L, 1380L, 1390L, 1400L, 1410L, 1420L, 1430L, 1440L, 1450L, 1460L, 1980L, 1060L
            , 1120L, 1180L, 1240L, 1300L, 1360L, 1070L, 1080L, 1090L, 1100L, 1110L, 1120L
            , 1470L, 1480L, 1490L, 1500L, 1510L, 1520L, 1530L, 1540L, 1550L, 1560L, 1130L, 1140L
            , 1150L, 1160L, 1170L, 1180L, 1570L, 1580L, 1590L, 1600L, 1610L, 1620L, 1630L, 1640L
            , 1650L, 1660L);

    /**
     * Route for the raw SQL in getCompanyByAdminOrgId and getOnlyCompanyByAdminOrgId, which read
     * the t_haos_* tables directly rather than through an HRBaseServiceHelper entity.
     */
    private static final DBRoute DB_ROUTE_HAOS = new DBRoute("haos");

    /**
     * Select list for strategy headers with their entryentity rows, used by most header lookups
     * here. Code that later reads a field from these results, such as entryentity.entryhrbu or
     * entryentity.entrydefstrategy in setStrategyDyUpList, depends on that field being listed, so
     * a new read of a header or entry field needs a matching addition here.
     */
    public final static String STRATEGYBYORGS_QUERY_STR = "id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg,entryentity.entryenable,"
            + "entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,"
            + "entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,entryentity.entrychangetype";

    /**
     * Select list for strategy entry entities (hbss_empstrentry, hbss_orgstrentry);
     * getStrategyByBussinessFieldAndStrategyType also applies it to hbss_strategy.
     */
    public final static String STRATEGYENTRY_QUERY_STR =
            "orgteam, strategy, inheritedorg, hrbu, classname,sourceorg, strategytype, enable, effdt,"
                    + " modifytime, modifier, bussinessfield, strategyentrytype";
    /**
     * Entity numbers used when building history events: the strategy entity names the event's
     * sourceentity, and the event entity supplies the DynamicObject type handed to
     * SingleEntityHistoryFacade.
     */
    private static final String PAGE_HBSS_ORGSTRATEGY = "hbss_orgstrategy";
    private static final String PAGE_HBSS_ORGSTRATEGYEVENT = "hbss_orgstrategyevent";
    private static final String EFFECTIVEDATE_FILED = "effectivedate";
    private static final String PAGE_HBSS_EMPSTRATEGY = "hbss_empstrategy";
    private static final String PAGE_HBSS_EMPSTRATEGYEVENT = "hbss_empstrategyevent";
    /**
     * Wider select list that adds master, preset, lifecycle and entry link fields (masterid,
     * leffdt, inittype, sourceentry, entrystrategy and others) to the standard one;
     * copyOrgStrategyByOrg and copyEmpStrategyByOrg load with it so each copied strategy carries
     * those values into the new record.
     */
    public final static String STRATEGYBYORGS_ALL_FEILDS =
            "id, number,name,status,creator,modifier,enable,createtime,modifytime,masterid,disabler,disabledate,index,issyspreset,simplename,description,"
                    + "inheritedorg,effdt,defstrategytype,leffdt,sourceorg,hrbu,orgteam,inittype,changetype,effectivedate,"
                    + "entryentity.id,"
                    + "entryentity.entryhrbu,entryentity.entryinheritedorg,entryentity.entryenable,"
                    + "entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,"
                    + "entryentity.entrysourceorg, entryentity.entryeffdt, entryentity.entrydefstrategy, "
                    + "entryentity.defstrategytype,entryentity.entrychangetype,entryentity.entryleffdt,entryentity.sourceentry,entryentity.entrystrategy";

    /**
     * @Description 查询行政组织的管理策略的基础信息
     * @Param orgId :行政组织id
     * @Return : kd.bos.dataentity.entity.DynamicObject
     **/

    public static DynamicObject getEmpStrategyByOrg(Object orgId) {

        // "1" is the enabled state throughout; the disable paths write "0". queryOne returns a
        // single strategy for the org.
        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return empStrategyHelper.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * Array overload with the same filters but an "in" condition, returning every enabled strategy
     * for the given ids; batchUpdateEmpStrategy calls it with a one-element array to reload the
     * child org's stored strategy.
     */
    public static DynamicObject[] getEmpStrategyByOrg(Object[] orgIds) {

        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return empStrategyHelper.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * <p>根据行政组织id获取行政组织策略管理信息
     * <p>仅查询启用状态的策略
     *
     * @param orgId 行政组织id
     * @return 行政组织策略数据
     */
    public static DynamicObject getOrgStrategyByOrg(Object orgId) {

        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return orgStrategyHelper.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * <p>根据行政组织id数组查询启用的组织策略
     *
     * @param orgIds, 行政组织id数组
     * @return 行政组织策略数据信息
     */
    public static DynamicObject[] getOrgStrategyListByOrgIds(Object[] orgIds) {

        // batchUpdateOrgStrategy reloads the moved org's current strategy through this lookup
        // before the edited version is written to history, so the result still holds the stored
        // entry values.
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return orgStrategyHelper.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * @Description 查询行政组织及业务字段的组织策略分录
     * @Param orgId :行政组织id
     * @Param bussinessFieldId :业务字段id
     * @Return :kd.bos.dataentity.entity.DynamicObject[]
     **/

    public static DynamicObject[] getOrgStrategyEntryByOrgAndBussinessField(Object orgId,
                                                                            Object bussinessFieldId) {

        // All three conditions must hold: the entry belongs to the org, its business field matches
        // by id, and it is enabled.
        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", "=", bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return orgStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR,
                        new QFilter[]{orgFilter, bussinessFieldFilter, enableFilter});
    }

    /**
     * @Description 查询行政组织及业务字段的人员策略分录
     * @Param orgId :行政组织id
     * @Param bussinessFieldId :业务字段id
     * @Return :kd.bos.dataentity.entity.DynamicObject[]
     **/

    public static DynamicObject[] getEmpStrategyEntryByOrgAndBussinessField(Object orgId,
                                                                            Object bussinessFieldId) {

        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", "=", bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return empStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR,
                        new QFilter[]{orgFilter, bussinessFieldFilter, enableFilter});
    }

    /**
     * @Description 查询行政组织list的管理策略的基础信息
     * @Param orgIds : 行政组织id list
     * @Return :kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] getEmpStrategyByOrgList(List<Object> orgIds) {

        // Used by saveEmpParentNotInHrbuStrategy, disableStrategyByOrg and
        // handleJuniorAdminOrgStragyByParentOrgId; because only enabled strategies are returned,
        // disabled ones are left out of those paths.
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return empStrategyHelper.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * Matches strategies that own any of the given entry ids; there is no enable filter, so
     * disabled strategies are returned too.
     */
    public static DynamicObject[] getOrgStrategyByEntryId(List<Long> entryIds) {

        QFilter orgFilter = new QFilter("entryentity.id", "in", entryIds);

        return orgStrategyHelper.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter});
    }

    /**
     * Employee counterpart of getOrgStrategyByEntryId, likewise without an enable filter.
     */
    public static DynamicObject[] getEmpStrategyByEntryId(List<Long> entryIds) {

        QFilter orgFilter = new QFilter("entryentity.id", "in", entryIds);

        return empStrategyHelper.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter});
    }

    /**
     * @Description 查询行政组织List的组织策略的基础信息
     * @Param orgIds : 行政组织id list
     * @Return :kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] getOrgStrategyByOrgList(List<Object> orgIds) {

        // Org counterpart of getEmpStrategyByOrgList; the default-strategy, disable and org-move
        // paths call it and so work only on enabled org strategies.
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return orgStrategyHelper.query(STRATEGYBYORGS_QUERY_STR, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * @Description 查询装配人员管理策略方案，获取人员分录
     * @Param orgIds /bussinessFieldId 行政组织id list /业务字段id
     * @Return  :kd.bos.dataentity.entity.DynamicObject[]  StrategyEntryDys
     **/
    public static DynamicObject[] getEmpStrategyEntryByOrgListAndBussinessField(
            List<Object> orgIds, Object bussinessFieldId) {

        // Entry-level lookup across several orgs for one business field, returning only enabled
        // entries.
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", "=", bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return empStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR,
                        new QFilter[]{orgFilter, bussinessFieldFilter, enableFilter});
    }

    /**
     * @Description 查询装配组织管理策略方案，获取组织分录
     * @Param orgIds /bussinessFieldId 行政组织id list /业务字段id
     * @Return  :kd.bos.dataentity.entity.DynamicObject[]  StrategyEntryDys
     **/
    public static DynamicObject[] getOrgStrategyEntryByOrgListAndBussinessField(
            List<Object> orgIds, Object bussinessFieldId) {

        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", "=", bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return orgStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR,
                        new QFilter[]{orgFilter, bussinessFieldFilter, enableFilter});
    }

    /**
     * @Description 获取组织架构实例
     * @Param orgteamId :行政组织id
     * @Return  :kd.bos.dataentity.entity.DynamicObject
     **/

    public static DynamicObject getStructOrgByOrgId(Object orgteamId) {

        // Reads hbss_adminstruct by its orgteam field and returns the parent and longnumber that
        // place the org in its structure.
        QFilter orgFilter = new QFilter("orgteam", "=", orgteamId);

        return adminOrgStructHelper
                .queryOne("orgteam,parent,longnumber", new QFilter[]{orgFilter});
    }

    public static DynamicObject[] getStructOrgByOrgIdList(List<Object> adminOrgIdList) {

        // Unlike getStructOrgByOrgId, this filters hbss_adminstruct on the adminorg field, and
        // each returned row carries adminorg instead of orgteam.
        QFilter orgFilter = new QFilter("adminorg", "in", adminOrgIdList);

        return adminOrgStructHelper
                .query("adminorg,parent,longnumber", new QFilter[]{orgFilter});
    }

    public static DynamicObject[] getAdminOrgByAdminorgType(Long adminorgTypeId) {

        // Passing only filters loads each matching hbss_adminorg row with whatever fields the
        // helper's default query returns.
        QFilter orgFilter = new QFilter("adminorgtype", "=", adminorgTypeId);

        return adminOrgHelper.query(new QFilter[]{orgFilter});
    }

    /**
     * @Description 查询行政组织的默认管理策略
     * @Param orgId :行政组织id
     * @Return :kd.bos.dataentity.entity.DynamicObject
     **/

    public static DynamicObject getDefManageRelStrategyByOrg(Long orgId) {

        // A fresh helper on the same entity as orgStrategyHelper; unlike STRATEGYBYORGS_QUERY_STR
        // this select includes leffdt and leaves out the entry rows.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HBSS_ORGSTRATEGY);

        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        return serviceHelper.queryOne(
                "orgteam, inheritedorg, sourceorg, Strategytype, enable, leffdt, effdt, modifytime, modifier",
                new QFilter[]{orgFilter, enableFilter});

    }

    /**
     * @Description 获取行政组织实体
     * @Param orgId :行政组织id
     * @Return :kd.bos.dataentity.entity.DynamicObject
     **/

    public static DynamicObject getAdminOrgById(Object orgId) {

        // Looks up haos_adminorg by primary key and returns name, number, parent, type and
        // company.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorg");

        String selectFileds = "id, name, number, parent, adminorgtype, company";

        return serviceHelper.queryOne(selectFileds, orgId);
    }

    /**
     * 获取行政组织所在的公司或集团信息
     *
     * @param adminOrgId 行政组织id
     * @param onlyGroup  是否只获取集团信息
     * @return 公司或集团信息
     */
    public static DynamicObject getCompanyByAdminOrgId(long adminOrgId, boolean onlyGroup) {

        // The self-join on t_haos_adminstruct returns the org itself and each of its ancestors: a
        // struct row matches when the org's longnumber starts with that row's longnumber plus "!",
        // or equals it. For an org whose longnumber is A!B!C, rows A, A!B and A!B!C match. Only
        // ancestors whose type standard id is 1010 or 1020 are kept, and ordering by flevel
        // descending puts the deepest, nearest ancestor first.
        String sql = "select adminorgstruct.fid," +
                "adminorgstructtypestd.fid " +
                "from t_haos_adminorg adminorg " +
                "inner join t_haos_adminstruct adminstruct " +
                "on adminorg.fid = adminstruct.fadminorgid " +
                "inner join t_haos_adminstruct struct " +
                "on " +
                "(charindex(concat(struct.flongnumber,'!'), adminstruct.flongnumber) = 1 or struct.flongnumber = adminstruct.flongnumber) " +
                "inner join t_haos_adminorg adminorgstruct " +
                "on " +
                "struct.fadminorgid = adminorgstruct.fid " +
                "inner join t_haos_adminorgtype adminorgstructtype " +
                "on " +
                "adminorgstruct.fadminorgtypeid = adminorgstructtype.fid " +
                "inner join t_haos_adminorgtypestd adminorgstructtypestd " +
                "on " +
                "TO_INTEGER(adminorgstructtype.fadminorgtypestdid) = adminorgstructtypestd.fid " +
                "where " +
                "adminorg.fid = ? " +
                "and (adminorgstructtypestd.fid = 1020 or adminorgstructtypestd.fid = 1010)" +
                "order by struct.flevel desc ";

        // The handler reads rows nearest-first and stops at the first accepted one, so the list
        // holds at most one id.
        List<Long> companyList = HRDBUtil.query(DB_ROUTE_HAOS, sql, new Object[]{adminOrgId},
                new ResultSetHandler<List<Long>>() {

                    public List<Long> handle(ResultSet rs) throws Exception {

                        List<Long> list = new ArrayList<>();

                        // A rejected row moves the loop to the next ancestor; since the SQL
                        // already limits rows to 1010 or 1020, with onlyGroup false the first row
                        // is always taken.
                        while (rs.next()) {
                            boolean ret = this.addIdToList(onlyGroup, rs, list);
                            if (ret) {

                                break;
                            }
                        }
                        return list;
                    }

                    // With onlyGroup true only a row whose second column is 1010 is accepted;
                    // otherwise 1010 and 1020 both are. For rows ordered 1020 then 1010, onlyGroup
                    // true skips the first and returns the second row's id.
                    private boolean addIdToList(boolean onlyGroup, ResultSet rs, List<Long> list) throws SQLException {
                        boolean result = false;

                        if (onlyGroup) {
                            if (rs.getLong(2) == 1010L) {
                                list.add(rs.getLong(1));
                                result = true;
                            }
                        } else if (rs.getLong(2) == 1020L || rs.getLong(2) == 1010L) {
                            list.add(rs.getLong(1));
                            result = true;
                        }

                        return result;
                    }


                });

        // No ancestor of a qualifying type yields null instead of an org object.
        if (companyList.size() == 0) {
            return null;
        }

        // Loads the full haos_adminorg record for the nearest qualifying ancestor id.
        long companyId = companyList.get(0).longValue();
        return HRBaseDaoFactory.getInstance("haos_adminorg")
                .queryOne(Long.valueOf(companyId));
    }

    /**
     * @Description 获取行政组织所在的公司
     * @Param adminOrgId :行政组织Id
     * @Return :kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject getOnlyCompanyByAdminOrgId(long adminOrgId) {
        // Same ancestor join as getCompanyByAdminOrgId, but only ancestors with type standard 1020
        // qualify, and the type id is joined without the TO_INTEGER conversion.
        String sql =
                "" + "select adminorgstruct.fid," + "adminorgstructtypestd.fid " +
                        "from " +
                        "t_haos_adminorg adminorg " + "inner join t_haos_adminstruct adminstruct " +
                        "on " + "adminorg.fid = adminstruct.fadminorgid " +
                        "inner join " +
                        "t_haos_adminstruct struct " + "on " +
                        "(charindex(concat(struct.flongnumber,'!'), adminstruct.flongnumber) = 1" +
                        " or " + "struct.flongnumber = adminstruct.flongnumber) " +
                        "inner join " +
                        "t_haos_adminorg adminorgstruct " + "on " + "struct.fadminorgid = adminorgstruct.fid " +
                        "inner join " +
                        "t_haos_adminorgtype adminorgstructtype " + "on " +
                        "adminorgstruct.fadminorgtypeid = adminorgstructtype.fid " + "inner join " +
                        "t_haos_adminorgtypestd adminorgstructtypestd " + "on " + "adminorgstructtype.fadminorgtypestdid = adminorgstructtypestd.fid " +
                        "" + "where " +
                        "adminorg.fid = ? " + "and adminorgstructtypestd.fid = 1020 " +
                        "order by struct.flevel desc ";
        List<Long> companyList = HRDBUtil
                .query(DB_ROUTE_HAOS, sql, new Object[]{adminOrgId}, new ResultSetHandler<List<Long>>() {
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> list = new ArrayList<>();
                        // Rows arrive nearest-first; the first 1020 row is kept and the loop
                        // stops.
                        while (rs.next())
                            if (rs.getLong(2) == 1020L) {
                                list.add(Long.valueOf(rs.getLong(1)));
                                break;
                            }
                        return list;
                    }
                });
        // Returns null when the org has no qualifying ancestor.
        if (companyList.size() == 0) {
            return null;
        }
        long companyId = companyList.get(0).longValue();
        return HRBaseDaoFactory.getInstance("haos_adminorg")
                .queryOne(Long.valueOf(companyId));
    }

    /**
     * <p>根据策略类型反射调用对应类获取被管理数据
     *
     * @param strategyTypeDy, 策略类型，classname 为对应类的全路径名
     * @param orgIdList,      行政组织ID list
     * @param objectType,     对象类型
     * @param isAllField,     判断是否为统一配置
     * @return <行政组织id, <hrbuId, List<被管理的对应数据>>>
     */
    public static Map<Long, Map<String, Object>> getHrbuByStrategyType(
            DynamicObject strategyTypeDy, List<Object> orgIdList, String objectType,
            boolean isAllField) {

        // An empty map is returned when the strategy type has no classname; a reflection failure
        // in invokeStrategyType returns null instead, so callers may see either.
        Map<Long, Map<String, Object>> resultMap = new HashMap<>();

        String clazzNameStr = strategyTypeDy.getString("classname");

        if (HRStringUtils.isEmpty(clazzNameStr)) {
            return resultMap;
        }

        // Delegates to the class named in classname, which builds the result map itself.
        resultMap = invokeStrategyType(clazzNameStr, strategyTypeDy, orgIdList, objectType, isAllField);

        return resultMap;
    }

    /**
     * @Description 维护机构管理策略自增历史列表
     * @Param StrategyDy
     * @Return :void
     **/
    public static void saveOrgStrategyHis(DynamicObject StrategyDy, String hisChangeType) {
        // Builds a history copy with getStrategyHisDy and saves it straight into
        // hbss_orgstrategyhis, bypassing SingleEntityHistoryFacade and its event objects.
        DynamicObject StrategyHis =
                getStrategyHisDy(StrategyDy, orgStrategyHisHelper, hisChangeType);
        orgStrategyHisHelper.saveOne(StrategyHis);
    }

    /**
     * @Description 维护人员管理策略自增历史列表
     * @Param StrategyDy
     * @Return  :void
     **/
    public static void saveEmpStrategyHis(DynamicObject StrategyDy, String hisChangeType) {
        // Employee counterpart: the copy goes straight into hbss_empstrategyhis with saveOne.
        DynamicObject StrategyHis = getStrategyHisDy(StrategyDy, empStrategyHisHelper, hisChangeType);
        empStrategyHisHelper.saveOne(StrategyHis);
    }

    /**
     * Stamps hisChangeType on every entry first; setDefaultEntryChangeType, run later inside
     * addOrgStrategyByHis, only fills blank values, so the stamped type is what gets recorded. A
     * strategy without entry rows passes through with only its header.
     */
    public static void addOrgStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
        for (DynamicObject dyc : strategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set("entrychangetype", hisChangeType);
            }
        }
        addOrgStrategyByHis(strategyDys);
    }

    /**
     * Same stamping, then records the strategies as modifications with operate type "3" rather
     * than as additions.
     */
    public static void saveOrgStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
        for (DynamicObject dyc : strategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set("entrychangetype", hisChangeType);
            }
        }
        modifyOrgStrategyByHis(strategyDys, "3");
    }

    /**
     * Employee counterpart of addOrgStrategyHisByList, recorded through addEmpStrategyByHis.
     */
    public static void addEmpStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
        for (DynamicObject dyc : strategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set("entrychangetype", hisChangeType);
            }
        }
        addEmpStrategyByHis(strategyDys);
    }

    /**
     * Employee counterpart of saveOrgStrategyHisByList, recorded with operate type "3".
     */
    public static void saveEmpStrategyHisByList(DynamicObject[] strategyDys, String hisChangeType) {
        for (DynamicObject dyc : strategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set("entrychangetype", hisChangeType);
            }
        }
        modifyEmpStrategyByHis(strategyDys, "3");
    }

    /**
     * @Description 获取对应日期的人员管理策略历史
     * @Param orgId 行政组织id，changeDate 变更日期
     * @Return  :kd.bos.dataentity.entity.DynamicObject
     **/
    public static DynamicObject getEmpStrategyHisByChangeDate(Object orgId, Date changeDate) {
        return getStrategyHisByChangeDate(orgId, changeDate, empStrategyHisHelper);
    }

    /**
     * Org counterpart of getEmpStrategyHisByChangeDate, searching hbss_orgstrategyhis.
     */
    public static DynamicObject getOrgStrategyHisByChangeDate(Object orgId, Date changeDate) {
        return getStrategyHisByChangeDate(orgId, changeDate, orgStrategyHisHelper);
    }

    /**
     * @Description 获取修改时间与变更日期最接近的策略历史
     * @Param changeDate 变更日期，orgId 对应机构id
     * @Return  :kd.bos.dataentity.entity.DynamicObject
     **/
    private static DynamicObject getStrategyHisByChangeDate(Object orgId, Date changeDate,
                                                            HRBaseServiceHelper serviceHelper) {
        // Stays null when the org has no history row with a positive difference.
        DynamicObject returnDy = null;

        QFilter minFilter = new QFilter("orgteam.id", "=", orgId);

        // Loads every history row of the org; the descending modifytime order matters only on
        // ties, because a later row must have a strictly smaller difference to replace the current
        // pick, so the most recently modified of equal rows wins.
        DynamicObject[] StrategyDys = serviceHelper.query(STRATEGYBYORGS_QUERY_STR,
                new QFilter[]{minFilter}, "order by modifytime desc");

        // Starting at Long.MAX_VALUE lets the first positive difference win.
        Long diffFlag = Long.MAX_VALUE;

        for (DynamicObject dy : StrategyDys) {
            Date modifyTime = dy.getDate("modifytime");

            // Keeps the row with the smallest positive dateDiff(changeDate, modifyTime); zero and
            // negative differences are skipped. For differences 5, 2, 0 and -3 the row with 2 is
            // returned.
            long diff = HRDateTimeUtils.dateDiff(changeDate, modifyTime);

            if ((diff > 0) && (diff < diffFlag)) {
                returnDy = dy;
                diffFlag = diff;
            }

        }
        return returnDy;

    }

    /**
     * @Description 获取管理策略对应日期历史
     */
    public static DynamicObject[] getManageStrategyHis(String entityName, Object orgId,
                                                       String selectFields, Date effdt) {

        // The helper is built from the caller's entity name, so the same lookup serves org and
        // employee history entities.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        QFilter qFilter = new QFilter("createtime", "<=", effdt);
        // The or lets rows with a null createtime pass the date condition; the org condition is
        // ANDed as a separate array element.
        qFilter.or(new QFilter("createtime", "is null", null));
        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter[] qFilterArr = {qFilter, orgFilter};
        // Most recently modified rows first, with createtime breaking ties.
        String orderby = "modifytime desc,createtime desc";
        return serviceHelper.query(selectFields, qFilterArr, orderby, 2);
    }

    public static DynamicObject getManageStrategyHisById(String entityName, String selectFields,
                                                         Long strategyId) {
        // Primary-key lookup on the caller's entity, returning only selectFields.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.queryOne(selectFields, strategyId);
    }

    /**
     * @Description 获取策略对应的历史实体
     * @Param StrategyDy :策略dy
     * @Return  :kd.bos.dataentity.entity.DynamicObject strategyHis
     **/

    private static DynamicObject getStrategyHisDy(DynamicObject strategyDy,
                                                  HRBaseServiceHelper serviceHelper, String hisChangeType) {

        // Starts from an empty history object so only the copied fields and the values set below
        // are populated.
        DynamicObject strategyHis = serviceHelper.generateEmptyDynamicObject();

        Map<String, String> transMap = new HashMap<String, String>();

        // The live strategy's id is written to the history field "strategy", linking each history
        // row back to its strategy.
        transMap.put("id", "strategy");

        // inittype 字段不做复制
        Set<String> ignoreKeySet = new HashSet<String>();
        // Excluded from the copy, so the history row keeps the empty object's inittype value.
        ignoreKeySet.add("inittype");

        HRDynamicObjectUtils.copy(strategyDy, strategyHis, ignoreKeySet, transMap);

        // 需要重置策略id
        long vid = DBServiceHelper.genGlobalLongId();

        // The history row gets a fresh global id of its own, whatever the copy wrote to id.
        strategyHis.set("id", vid);

        strategyHis.set("changetype", hisChangeType);

        DynamicObjectCollection entryDyColl = strategyHis.getDynamicObjectCollection("entryentity");

        // Each entry also gets a new global id and the same change type as the header.
        for (DynamicObject entryDy : entryDyColl) {
            long entryId = DBServiceHelper.genGlobalLongId();
            entryDy.set("id", entryId);
            entryDy.set("entrychangetype", hisChangeType);
        }

        strategyHis.set("entryentity", entryDyColl);

        return strategyHis;
    }

    /**
     * @Description 获取策略分录对应的历史实体
     * @Param StrategyDy :策略分录dy
     * @Return  :kd.bos.dataentity.entity.DynamicObject strategyHis
     **/
    private static DynamicObject setStrategyEntryHisDy(DynamicObject strategyEntryDy,
                                                       HRBaseServiceHelper serviceHelper) {

        // Copies every field of the source, with no ignore set and an empty rename map.
        DynamicObject strategyEntryHis = serviceHelper.generateEmptyDynamicObject();

        Map<String, String> transMap = new HashMap<String, String>();

        HRDynamicObjectUtils.copy(strategyEntryDy, strategyEntryHis, null, transMap);

        return strategyEntryHis;
    }

    /**
     * @Description 新增默认策略分录，并新增策略历史
     * @Param StrategyDy :新增的单据头dy
     * @Return :void
     **/
    public static void saveEmpDefManageRelStrategy(DynamicObject StrategyDy, DynamicObject defStrategyType,
                                                   DynamicObject defHrbu, DynamicObject defInheritedOrg) {

        // Builds and saves the default entry first, then writes a history record; the two saves
        // run one after the other in whatever transaction the caller holds.
        DynamicObject strategyEntryDy = empStrategyEntryHelper.generateEmptyDynamicObject();

        setEmpStrategyEntryDy(strategyEntryDy, StrategyDy, defStrategyType, defHrbu, defInheritedOrg);

        empStrategyEntryHelper.saveOne(strategyEntryDy);

        DynamicObject StrategyEntryHis = setStrategyEntryHisDy(StrategyDy, empStrategyEntryHisHelper);

        empStrategyEntryHisHelper.saveOne(StrategyEntryHis);
    }

    /**
     * @Description 新增分录，新增管理策略时，自动新增默认策略
     * @Param StrategyDy :新增的管理策略dy
     * @Param defHrbu :默认管理策略默认被管理人员对应的上级
     * @Param defStrategyType :默认管理策略默认上级策略
     * @Param defInheritedOrg :默认管理策略默认继承机构范围
     * @Return  :void
     **/
    public static void saveOrgDefManageRelStrategy(DynamicObject StrategyDy,
                                                   DynamicObject defStrategyType, DynamicObject defHrbu, DynamicObject defInheritedOrg) {

        // Org counterpart of saveEmpDefManageRelStrategy using the org entry and entry-history
        // helpers.
        DynamicObject strategyEntryDy = orgStrategyEntryHelper.generateEmptyDynamicObject();

        setOrgStrategyEntryDy(strategyEntryDy, StrategyDy, defStrategyType, defHrbu, defInheritedOrg);

        orgStrategyEntryHelper.saveOne(strategyEntryDy);

        DynamicObject StrategyEntryHis =
                setStrategyEntryHisDy(StrategyDy, orgStrategyEntryHisHelper);

        orgStrategyEntryHisHelper.saveOne(StrategyEntryHis);
    }

    /**
     * @Description 查询分录中默认管理策略
     * @Param strategyEntryHelper :分录service
     * @Return  :kd.bos.dataentity.entity.DynamicObject 默认策略分录行
     **/
    public static DynamicObject queryDefEntryStrategy(HRBaseServiceHelper strategyEntryHelper,
                                                      DynamicObject StrategyDy) {
        // The default entry is the one under the given strategy id whose business field id is
        // 1090; loadDynamicObject returns that single row.
        Long StrategyId = StrategyDy.getLong("id");
        QFilter StrategyIdFilter = new QFilter("strategy", "=", StrategyId);

        QFilter defFilter = new QFilter("bussinessfield.id", "=", 1090L);

        return strategyEntryHelper
                .loadDynamicObject(new QFilter[]{StrategyIdFilter, defFilter});
    }

    /**
     * @Description 更新分录，管理范围及默认上级变化时，要求默认上级后台进行改变，并更新默认策略分录
     * @Param StrategyDy :单据头标化dy
     * @Return :void
     **/
    public static void updateEmpDefManageRelStrategy(DynamicObject StrategyDy,
                                                     DynamicObject defStrategyType, DynamicObject defHrbu, DynamicObject defInheritedOrg) {
        // The strategy must already have its default entry, as written by
        // saveEmpDefManageRelStrategy, because the loaded row is modified directly; only hrbu and
        // inheritedorg change, and defStrategyType is not applied.
        DynamicObject defEntryDy = queryDefEntryStrategy(empStrategyEntryHelper, StrategyDy);
        defEntryDy.set("hrbu", defHrbu);
        defEntryDy.set("inheritedorg", defInheritedOrg);
        empStrategyEntryHelper.updateOne(defEntryDy);

        // After the entry update, a history record is saved for the strategy.
        DynamicObject StrategyEntryHis = setStrategyEntryHisDy(StrategyDy, empStrategyEntryHisHelper);

        empStrategyEntryHisHelper.saveOne(StrategyEntryHis);
    }

    /**
     * @Description 更新分录，管理范围及默认上级变化时，要求默认上级后台进行改变，并更新默认策略分录
     * @Param StrategyDy :单据头标化dy
     * @Return :void
     **/
    public static void updateOrgDefManageRelStrategy(DynamicObject StrategyDy,
                                                     DynamicObject defStrategyType, DynamicObject defHrbu, DynamicObject defInheritedOrg) {
        // Org counterpart of updateEmpDefManageRelStrategy; the default entry must likewise
        // already exist.
        DynamicObject defEntryDy = queryDefEntryStrategy(orgStrategyEntryHelper, StrategyDy);
        defEntryDy.set("hrbu", defHrbu);
        defEntryDy.set("inheritedorg", defInheritedOrg);
        orgStrategyEntryHelper.updateOne(defEntryDy);

        DynamicObject StrategyEntryHis =
                setStrategyEntryHisDy(StrategyDy, orgStrategyEntryHisHelper);
        orgStrategyEntryHisHelper.saveOne(StrategyEntryHis);
    }

    /**
     * @Description 装配组织管理策略相关字段， 主要是用作默认管理策略的分录装填
     * @Param strategyEntryDy :管理策略分录对象
     * @Param strategyDy :表单中仅符合默认管理策略的单据头对象
     * @Param defStrategyType :默认管理策略对象
     * @Param defHrbu :表单中仅符合默认管理策略的单据头中选择的被管理人员上级
     * @Param defInheritedOrg :表单中仅符合默认管理策略的单据头中选择的继承机构范围
     * @Return  :void
     **/

    private static void setOrgStrategyEntryDy(DynamicObject strategyEntryDy, DynamicObject StrategyDy,
                                              DynamicObject defStrategyType, DynamicObject defHrbu, DynamicObject defInheritedOrg) {

        // The entry references its header and takes org, creation and modification data from it,
        // so the default entry shares the header's timestamps and users.
        strategyEntryDy.set("strategy", StrategyDy);
        strategyEntryDy.set("strategytype", defStrategyType);
        strategyEntryDy.set("hrbu", defHrbu);
        strategyEntryDy.set("inheritedorg", defInheritedOrg);
        strategyEntryDy.set("orgteam", StrategyDy.getDynamicObject("orgteam"));
        strategyEntryDy.set("createtime", StrategyDy.getDate("createtime"));
        strategyEntryDy.set("creator", StrategyDy.getDynamicObject("creator"));
        strategyEntryDy.set("modifytime", StrategyDy.getDate("modifytime"));
        strategyEntryDy.set("modifier", StrategyDy.getDynamicObject("modifier"));
        // The default entry is written with enable "2" and isdefault "1", not the "1" that marks
        // enabled strategies.
        strategyEntryDy.set("enable", "2");
        strategyEntryDy.set("isdefault", "1");

    }

    /**
     * @Description 装配人员管理策略相关字段， 主要是用作默认管理策略的分录装填
     * @Param strategyEntryDy :管理策略分录对象
     * @Param strategyDy :表单中仅符合默认管理策略的单据头对象
     * @Param defStrategyType :默认管理策略对象
     * @Param defHrbu :表单中仅符合默认管理策略的单据头中选择的被管理人员上级
     * @Param defInheritedOrg :表单中仅符合默认管理策略的单据头中选择的继承机构范围
     * @Return  :void
     **/
    private static void setEmpStrategyEntryDy(DynamicObject strategyEntryDy,
                                              DynamicObject StrategyDy, DynamicObject defStrategyType, DynamicObject defHrbu,
                                              DynamicObject defInheritedOrg) {

        // Employee entries reuse every org entry field and add empcollection.
        setOrgStrategyEntryDy(strategyEntryDy, StrategyDy, defStrategyType, defHrbu, defInheritedOrg);

        strategyEntryDy.set("empcollection", 1010L);

    }

    /**
     * @Description 管理策略分录启用时，后台策略联动
     * @Param StrategyDy :管理策略单据头dy
     * @Param StrategyEntryColl :管理策略被操作的分录数据
     * @Return  :void
     **/
    public static void enableStrategyEntry(DynamicObject StrategyDy,
                                           DynamicObjectCollection StrategyEntryColl, HRBaseServiceHelper serviceHelper) {
        // Collects the ids and business fields of the rows being enabled, then sets enable "0" on
        // every other row of the same strategy that shares one of those fields. Enabling entry 11
        // with field 1050 switches off entries 12 and 13 that also carry 1050, leaving entries of
        // other fields untouched.
        Long StrategyId = StrategyDy.getLong("id");
        List<Long> entryIdList = new ArrayList<Long>();
        Set<Long> bussinessFieldIdSet = new HashSet<Long>();

        for (DynamicObject dy : StrategyEntryColl) {
            Long bussinessFieldId = dy.getLong("bussinessfield");
            entryIdList.add(dy.getLong("id"));
            bussinessFieldIdSet.add(bussinessFieldId);
        }

        DynamicObject[] otherEntryDys = queryOtherEntryBySelectedRow(StrategyId, entryIdList,
                bussinessFieldIdSet, serviceHelper);
        for (DynamicObject dy : otherEntryDys) {
            dy.set("enable", "0");
        }

        // Persists only the rows switched off; the enabled rows themselves are not saved here.
        serviceHelper.update(otherEntryDys);
    }

    /**
     * @Description 管理策略分录禁用时，后台策略联动
     * @Param StrategyDy :管理策略单据头dy
     * @Param StrategyEntryColl :管理策略被操作的分录数据
     * @Return  :void
     **/
    public static void disableStrategyEntry(DynamicObject StrategyDy,
                                            DynamicObjectCollection StrategyEntryColl) {

    }

    /**
     * @Description 恢复后台策略联动启用状态时，寻找相同业务字段的未启用策略
     * @Param StrategyId :管理策略id
     * @Param entryIdList :被启用的策略id list
     * @Param bussinessFieldIdSet :与被启用策略类型相同的id
     * @Return  kd.bos.dataentity.entity.DynamicObject[]
     **/
    private static DynamicObject[] queryOtherEntryBySelectedRow(Long StrategyId,
                                                                List<Long> entryIdList, Set<Long> bussinessFieldIdSet, HRBaseServiceHelper serviceHelper) {

        QFilter StrategyFilter = new QFilter("strategy", "=", StrategyId);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield", "in", bussinessFieldIdSet);
        // Excludes the rows being enabled so they keep their own state.
        QFilter entryFilter = new QFilter("id", "not in", entryIdList);

        return serviceHelper.loadDynamicObjectArray(new QFilter[]{StrategyFilter,
                bussinessFieldFilter, entryFilter});

    }

    /**
     * @Description 从人员策略中获取hrbu
     * @Param orgId :行政组织id
     * @Param bussinessField:业务字段
     * @Param perGroupId :员工组id
     * @Return Object
     **/
    public static Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long personId,
                                                                   Long bussinessField, Long perGroupId) {
        // Returns the map built by getHrbuReturnMap from enabled employee strategy entries of the
        // org for that business field.
        QFilter filter = queryEnableAndDefEntryByBussinessField(orgId, bussinessField);

        DynamicObject[] StrategyEntryDys = empStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR,
                        new QFilter[]{filter});

        return getHrbuReturnMap(StrategyEntryDys, bussinessField);
    }

    /**
     * @Description 从组织策略中获取hrbu
     * @Param orgId :行政组织id
     * @Param bussinessField:业务字段
     * @Return Object
     **/
    public static Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessField) {
        // Org counterpart, reading enabled org strategy entries.
        QFilter filter = queryEnableAndDefEntryByBussinessField(orgId, bussinessField);

        DynamicObject[] StrategyEntryDys = orgStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR,
                        new QFilter[]{filter});

        return getHrbuReturnMap(StrategyEntryDys, bussinessField);
    }

    /**
     * @Description 由策略分录获取hrbu和类型
     * @Param StrategyEntryDys:策略分录
     * @Param bussinessField:业务字段
     * @Return Map<String,Object>
     **/
    private static Map<String, Object> getHrbuReturnMap(DynamicObject[] StrategyEntryDys,
                                                        Long bussinessField) {

        // Returns the first row whose business field equals bussinessField, typed "sourceentry";
        // rows scanned before it are kept as "defStrategy" and returned only when nothing matches.
        // The callers' filter already limits rows to that field, so in practice the first row wins
        // and no rows give an empty map. Each filled map has keys type, id and hrbu.
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> defResult = new HashMap<String, Object>();

        if (null == StrategyEntryDys) {
            return result;
        }

        for (DynamicObject dy : StrategyEntryDys) {
            Long bussinessFieldId = dy.getLong("bussinessfield.id");

            if (bussinessField.compareTo(bussinessFieldId) == 0) {
                result.put("type", "sourceentry");
                result.put("id", dy.getLong("id"));
                result.put("hrbu", dy.getDynamicObject("hrbu"));
                break;
            }

            // Overwritten on each non-matching row, so the last one scanned before a match or the
            // end is kept.
            defResult.put("type", "defStrategy");
            defResult.put("id", dy.getLong("id"));
            defResult.put("hrbu", dy.getDynamicObject("hrbu"));
        }

        if (result.size() == 0) {
            return defResult;
        }

        return result;
    }

    /**
     * @Description 构建查询条件：筛选出指定组织、业务字段下启用的数据
     * @Param orgId :行政组织id
     * @Param bussinessField:业务字段
     * @Return :kd.bos.orm.query.QFilter
     **/
    private static QFilter queryEnableAndDefEntryByBussinessField(Long orgId,
                                                                  Long bussinessField) {
        // Combines the three conditions into one filter: org AND (business field AND enabled).
        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", "=", bussinessField);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        bussinessFieldFilter.and(enableFilter);
        orgFilter.and(bussinessFieldFilter);

        return orgFilter;
    }

    /**
     * @param  clazzName, 业务字段对应的类的全路径名
     * @param  orgIds, 行政组织ID list
     * @return <行政组织id, <hrbuId, List<被管理的对应数据>>>
     * @Description 反射调用对应类
     **/
    private static Map<Long, Map<String, Object>> invokeStrategyType(String clazzName,
                                                                     DynamicObject strategyTypeDy, List<Object> orgIds, String objectType,
                                                                     Boolean isAllField) {

        // Loads clazzName reflectively; the class needs a public no-argument constructor and a
        // public method setResultMap(DynamicObject, List, String, Boolean). A new instance is made
        // on each call.
        Object instance = null;
        Class<?> clazz = null;
        Method method = null;

        String errMsg = "StrategyServiceHelper invoke Class error :";

        try {
            clazz = Class.forName(clazzName);
            instance = clazz.newInstance();
            method = clazz.getMethod("setResultMap", DynamicObject.class, List.class, String.class,
                    Boolean.class);

            // The unchecked cast trusts setResultMap to return a Map; its key and value types are
            // not checked at runtime.
            return (Map<Long, Map<String, Object>>) method
                    .invoke(instance, strategyTypeDy, orgIds, objectType, isAllField);

        } catch (ClassNotFoundException e) {
            // Every reflective failure, including an exception thrown inside setResultMap and
            // wrapped as InvocationTargetException, is logged and leads to the null return below
            // rather than propagating.
            logger.error("ClassNotFoundException:" + errMsg + e);
        } catch (InstantiationException e) {
            logger.error("InstantiationException:" + errMsg + e);
        } catch (IllegalAccessException e) {
            logger.error("IllegalAccessException:" + errMsg + e);
        } catch (NoSuchMethodException e) {
            logger.error("NoSuchMethodException:" + errMsg + e);
        } catch (SecurityException e) {
            logger.error("SecurityException:" + errMsg + e);
        } catch (IllegalArgumentException e) {
            logger.error("IllegalArgumentException:" + errMsg + e);
        } catch (InvocationTargetException e) {
            logger.error("InvocationTargetException:" + errMsg + e);
        }

        return null;
    }

    /**
     * Returns all rows of the entity for this org without an enable filter.
     */
    public static DynamicObjectCollection getStrategyEntryColByOrg(String entityName, Long orgId,
                                                                   String selectFields) {
        // Selects every row of the entity for the org regardless of enable state.
        QFilter orgFilter = new QFilter("orgteam", "=", orgId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.queryOriginalCollection(selectFields,
                new QFilter[]{orgFilter});
    }
     
     /**
      * 
      * @Description 根据业务字段和需要的管理策略类型获取管理策略信息
      * @Param bussinessFieldIds 业务字段列表 
      * @Param strategyType 管理策略类型
      * @Return kd.bos.dataentity.entity.DynamicObject[] 管理策略信息
      **/
    public static DynamicObject[] getStrategyByBussinessFieldAndStrategyType(
            List<Long> bussinessFieldIds, String strategyType) {
        // Reads hbss_strategy rows for the given business fields and strategy type with the entry
        // select list.
        QFilter bussinessFieldFilter = new QFilter("bussinessfield", "in", bussinessFieldIds);
        QFilter strategyTypeFilter = new QFilter("strategytype", "=", strategyType);
        return strategyHelper.query(STRATEGYENTRY_QUERY_STR,
                new QFilter[]{bussinessFieldFilter, strategyTypeFilter});
    }
    /**
     * 
     * @Description 获取机构管理策略所有相关历史
     * @Param effdt
     * @Return
     * kd.bos.dataentity.entity.DynamicObject[]
     **/

    public static DynamicObject[] getOrgManageStrategyHis(Date effdt) {
        // Covers every org's history with effdt on or before the given date, newest effdt first.
        QFilter qFilter = new QFilter("effdt", "<=", effdt);

        QFilter[] qFilterArr = {qFilter};
        String orderby = "effdt desc";
        return orgStrategyHisHelper.query("id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,"
                        + "entryentity.entryhrbu,entryentity.entryinheritedorg,"
                        + "entryentity.entryenable,"
                        + "entryentity.entryorgteam,entryentity.bussinessfield, "
                        + "entryentity.strategyentrytype,"
                        + "entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,entryentity.entrychangetype",
                        qFilterArr, orderby, 2);
    }

    /**
     * 
     * @Description 获取人员管理策略所有相关历史
     * @Param effdt
     * @Return
     * kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] getEmpManageStrategyHis(Date effdt) {
        QFilter qFilter = new QFilter("effdt", "<=", effdt);
        QFilter[] qFilterArr = {qFilter};
        String orderby = "effdt desc";
        // Employee counterpart of getOrgManageStrategyHis over hbss_empstrategyhis.
        return empStrategyHisHelper.query("id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,effdt, effectivedate,changetype, modifytime, modifier, entryentity.id,"
                        + "entryentity.entryhrbu,entryentity.entryinheritedorg,"
                        + "entryentity.entryenable,"
                        + "entryentity.entryorgteam,entryentity.bussinessfield, "
                        + "entryentity.strategyentrytype,"
                        + "entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,entryentity.entrychangetype",
                        qFilterArr, orderby, 2);
    }

    /**
     * 
     * @Description 获取所有机构管理策略历史
     * @Return
     * kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] getOrgStrategyHis() {
        // A null filter returns every org strategy history row with org number, name, parent name,
        // modifier name and effdt.
        return orgStrategyHisHelper.query("orgteam.number, orgteam.name , orgteam.parent.name, modifier.name , effdt", null);

    }

    /**
     * 
     * @Description 获取机构管理策略和对应的组织
     * @Param orgIds
     * @Return
     * kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] getAdminOrgByIds(List<Object> orgIds) {

        // The filter is on hbss_orgstrategy's own id, so the ids are matched against strategy ids;
        // each row returns its orgteam.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HBSS_ORGSTRATEGY);
        String selectFileds = "id, name, orgteam";
        QFilter orgFilter = new QFilter("id", "in", orgIds);
        return serviceHelper.query(selectFileds, new QFilter[]{orgFilter});
    }

    /**
     * 
     * @Description 根据id查询机构管理策略分录
     * @Param Ids
     * @Return
     * kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] getOrgStrategyEntryById(List<Object> Ids) {

        // Entry lookup by entry id with no enable filter.
        QFilter orgFilter = new QFilter("id", "in", Ids);

        return orgStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR,
                        new QFilter[]{orgFilter});

    }

    public static DynamicObject[] getEmpStrategyEntryById(List<Object> Ids) {

        QFilter orgFilter = new QFilter("id", "in", Ids);

        return empStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR,
                        new QFilter[]{orgFilter});

    }

    /**
     * Saves the given org strategy entries directly, without history records.
     */
    public static void saveOrgStrategyEntry(DynamicObject[] strategyEntrys) {

        orgStrategyEntryHelper.save(strategyEntrys);

    }

    public static void saveEmpStrategyEntry(DynamicObject[] strategyEntrys) {

        empStrategyEntryHelper.save(strategyEntrys);

    }

    public static DynamicObject[] getEmpStrategyEntryBySourceOrgListAndBussinessField(Object orgIds,
                                                                                      Object bussinessFieldId) {
        // Matches entries whose sourceorg equals the single value passed as orgIds, for one
        // business field; disabled entries are included. getChildStrategyEntrysDys uses this to
        // find entries sharing a source org.
        QFilter orgFilter = new QFilter("sourceorg", "=", orgIds);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", "=", bussinessFieldId);

        return empStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR, new QFilter[]{orgFilter, bussinessFieldFilter});
    }

    /**
     * 
     * @Description 查询原直属机构的续接表
     * @Param orgIds
     * @Param bussinessFieldId
     * @Return
     * kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] getOrgStrategyEntryBySourceOrgListAndBussinessField(
            Object orgIds, Object bussinessFieldId) {
        // Org counterpart of getEmpStrategyEntryBySourceOrgListAndBussinessField.
        QFilter orgFilter = new QFilter("sourceorg", "=", orgIds);
        QFilter bussinessFieldFilter = new QFilter("bussinessfield.id", "=", bussinessFieldId);

        return orgStrategyEntryHelper
                .query(STRATEGYENTRY_QUERY_STR, new QFilter[]{orgFilter, bussinessFieldFilter});
    }

    /**
     * 
     * @Description 查询所有的管理策略
     * @Param bussinessObjectIds, strategyTypes 业务对象和策略类型
     * @Return
     * kd.bos.dataentity.entity.DynamicObject[]
     **/
    public static DynamicObject[] getAllOrgStrategyType(List<Long> bussinessObjectIds, List<String> strategyTypes) {

        // Returns hbss_strategy rows whose business field belongs to one of the business objects
        // and whose strategytype is in strategyTypes, selecting only bussinessfield and
        // strategytype.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_strategy");
        // 构建查询条件，按业务对象过滤业务字段
        QFilter filter = new QFilter("bussinessfield.bussinessobject.id", "in", bussinessObjectIds);

        QFilter strategyTypeFilter = new QFilter("strategytype", "in", strategyTypes);
        // 返回策略类型list
        return helper.query("bussinessfield,strategytype", new QFilter[]{filter, strategyTypeFilter});

    }

    /**
     * Finds the strategy type whose business field id equals allFieldId, or null when the list has
     * none. The save methods use it as the header's defstrategytype and remove it from the entry
     * types.
     */
    private static DynamicObject getAllFieldStrategy(Long allFieldId, List<DynamicObject> strategyList) {
        for (DynamicObject dy : strategyList) {
            Long bussinessFieldId = dy.getLong("bussinessfield.id");
            if (Long.compare(allFieldId.longValue(), bussinessFieldId.longValue()) == 0) {
                return dy;
            }
        }
        return null;
    }
    /**
     * Limits strategy type lookups to the employee and org business objects.
     */
    private static List<Long> initBussinessObjectIdList() {
        List<Long> bussinessObjectIds = new ArrayList<Long>();
        bussinessObjectIds.add(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP);
        bussinessObjectIds.add(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG);
        return bussinessObjectIds;
    }
    /**
     * Re-enables strategies of orgs that already have them: only disabled rows (enable "0") are
     * loaded, headers get status "C" and enable "1", entries get entryenable "1" and change type
     * "0", and each group is recorded as a modification with operate type "5". Empty input returns
     * at once.
     */
    private static void enableOrgStrategy(List<DynamicObject> hasAdminOrgList) {
        if(ObjectUtils.isEmpty(hasAdminOrgList)) {
            return;
        }
        // The org ids come from the given rows and are matched against orgteam.id.
        Set<Long> adminOrgIds = hasAdminOrgList.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_orgstrategy");
        QFilter orgFilter = new QFilter("orgteam.id", "in", adminOrgIds);
        QFilter disabledFilter = new QFilter("enable", "=", "0");
        DynamicObject[] hasSetOrgStrategyList = helper.query(STRATEGYBYORGS_QUERY_STR,new QFilter[]{orgFilter,disabledFilter});
        if(hasSetOrgStrategyList.length > 0) {
            Stream.of(hasSetOrgStrategyList).forEach(s -> {
                s.set("status", "C");
                s.set("enable", "1");
                DynamicObjectCollection dynamicObjectCollection = s.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "1");
                    //重新启用，需要将变更类型传为"自动变更"
                    dynamicObject.set("entrychangetype", "0");
                }

            });

            modifyOrgStrategyByHis(hasSetOrgStrategyList, "5");
        }

        // Reuses the same helper and filters for employee strategies; both entities filter on
        // orgteam.id and enable.
        helper.setEntityName("hbss_empstrategy");
        DynamicObject[] hasSetEmpStrategyList = helper.query(STRATEGYBYORGS_QUERY_STR,new QFilter[]{orgFilter,disabledFilter});
        if(hasSetEmpStrategyList.length > 0) {
            Stream.of(hasSetEmpStrategyList).forEach(s -> {
                s.set("enable", "1");
                s.set("status", "C");
                DynamicObjectCollection dynamicObjectCollection = s.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "1");
                    dynamicObject.set("entrychangetype", "0");
                }

            });
            modifyEmpStrategyByHis(hasSetEmpStrategyList,"5");
        }

    }

    /**
     * Splits the orgs into those that already have an org strategy in any enable state, which are
     * re-enabled, and the rest, which get new default strategies. Both steps share one TX.required
     * transaction.
     */
    public static void enableOrgStrategyByOrg(List<DynamicObject> orgDyList){
        TXHandle txHandle = TX.required();
        try {
            //分离出已维护过的行政组织数据，将这些数据的策略启用即可，不需要新增策略
            Set<Long> adminOrgIds = orgDyList.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_orgstrategy");
            QFilter filter = new QFilter("orgteam.id", "in", adminOrgIds);
            // No enable filter here, so an org with only disabled strategies still counts as
            // already set up.
            DynamicObject[] hasSetOrgStrategyList = helper.query("id,orgteam,enable",new QFilter[]{filter});
            if(!CollectionUtils.isEmpty(Arrays.asList(hasSetOrgStrategyList))) {
                Set<Long> hasSetStrategyAdminOrgIdys = Stream.of(hasSetOrgStrategyList).map(s -> s.getLong("orgteam.id")).collect(Collectors.toSet());
                // Orgs present in the strategy results are re-enabled; the rest stay in orgDyList
                // for creation.
                List<DynamicObject> hasAdminOrgList = orgDyList.stream().filter(s -> hasSetStrategyAdminOrgIdys.contains(s.getLong("id"))).collect(Collectors.toList());
                enableOrgStrategy(hasAdminOrgList);
                //剔除前面已经维护过的行政组织数据，剩下的都是全新的行政组织数据
                orgDyList = orgDyList.stream().filter(s -> !hasSetStrategyAdminOrgIdys.contains(s.getLong("id"))).collect(Collectors.toList());
            }

            // Only orgs without any org strategy reach addStrategyByNewOrg.
            if(!CollectionUtils.isEmpty(orgDyList)) {
                addStrategyByNewOrg(orgDyList);
            }
        } catch (Exception e) {
            logger.error(e);
            // Marking rollback before rethrowing undoes both the re-enable and the creation
            // writes; the handle is closed in finally either way.
            txHandle.markRollback();
            throw e;
        }
        finally {
            txHandle.close();
        }

    }


    /**
     * Creates default strategies for orgs that have none. Orgs found as HRBUs get type "3"
     * strategies; the rest of the batch then goes on. Orgs whose ancestor is in the batch take it
     * as their hrbu, and orgs whose parent is outside the batch copy the parent's strategy.
     */
    public static void addStrategyByNewOrg(List<DynamicObject> orgDyList) {
        //新增业务组织
        List<Long> bussinessObjectIds = initBussinessObjectIdList();

        // Strategy types start with "0"; addStrategyTypes adds "3" when the batch contains HRBU
        // orgs.
        List<String> strategyTypes = new ArrayList<String>();
        //策略类型 0：同上级机构范围  3：行政组织SBU
        strategyTypes.add("0");

        // Removes HRBU orgs from orgDyList, so the list must be modifiable; returns null when none
        // are HRBUs.
        List<DynamicObject> hrbuList = addStrategyTypes(orgDyList, strategyTypes);

        // One query covers both business objects, feeding the employee and org buckets alike.
        DynamicObject[] allStrategyType = getAllOrgStrategyType(bussinessObjectIds, strategyTypes);
        //同一个strategyType的放一个list
        Map<String, List<DynamicObject>> strategyTypeMap = getStrategyTypeMap(allStrategyType);
        //是否只需要设置hrbu策略，需要的话直接赋上当前行政组织的id即可，不需要遍历找上级机构的id
        long userId = UserServiceHelper.getCurrentUserId();
        //分割需要设置hrbu的行政组织list,设置同上级策略的组织list
        if(null != hrbuList) {
            //第一种情况，机构组织设置为公司,包含了业务组织的
            saveEmpHrbuStrategy(empStrategyHelper,hrbuList,userId, strategyTypeMap.get("empHrbu"));
            // Employee and org HRBU strategies are built from the "empHrbu" and "orgHrbu" buckets;
            // these lists are passed directly, and saveHrbuStrategy removes the all-field type
            // from them.
            saveOrgHrbuStrategy(orgStrategyHelper,hrbuList,userId,strategyTypeMap.get("orgHrbu"));
            // When every org was an HRBU, nothing is left to classify.
            if(orgDyList.isEmpty()) {
                return;
            }
        }

        //以行政组织id作为key保存,以上级行政组织为value的map参数
        Map<Long, DynamicObject> parentInHrbuMap = Maps.newHashMapWithExpectedSize(orgDyList.size());
        //以行政组织id作为key保存,以上级行政组织为value的map参数
        Map<Long, DynamicObject> parentNotInHrbuMap = Maps.newHashMapWithExpectedSize(orgDyList.size());
        //上级行政组织、行政组织同在一棵树的行政组织列表
        List<DynamicObject> parentInHrbuOrgList = Lists.newArrayListWithExpectedSize(orgDyList.size());
        //上级行政组织、行政组织不在同一棵树的行政组织列表
        List<DynamicObject> parentNotInHrbuOrgList = Lists.newArrayListWithExpectedSize(orgDyList.size());
        //用parentId作为key保存的以行政组织列表为value的map参数
        Map<Long, List<DynamicObject>> parentIdMap = Maps.newHashMapWithExpectedSize(orgDyList.size());
        //新增行政组织id
        List<Long> idList = Lists.newArrayListWithExpectedSize(orgDyList.size());
        //保存行政组织map集合
        for (DynamicObject orgDy : orgDyList) {
            // Groups new orgs by parent id so each parent's struct row can classify all its
            // children. For orgs 11 and 12 under parent 5, parentIdMap becomes {5: [11, 12]} and
            // idList [11, 12].
            Long id = orgDy.getLong("id");
            idList.add(id);
            Long parentId = orgDy.getLong("parent.id");
            parentIdMap.computeIfAbsent(parentId, key -> new ArrayList<>()).add(orgDy);
        }

        //比较、分离上级行政组织与行政组织是否在同一行政组织树中
        diffEachStrategy(idList, parentIdMap, parentInHrbuMap, parentNotInHrbuMap, parentInHrbuOrgList, parentNotInHrbuOrgList);


        //同一棵树的行政组织进行机构策略新建
        if(parentInHrbuMap.size() != 0) {
            //第二种情况，共同的上级包含在新增行政组织里面
            // Copies, since the save takes the all-field type out of the list it is given.
            saveEmpParentInHrbuStrategy(empStrategyHelper,parentInHrbuOrgList,userId,new ArrayList<>(strategyTypeMap.get("empSameParent")),parentInHrbuMap);
            // Org strategies are built after the employee ones from the same classified orgs and
            // ancestor map.
            saveOrgParentInHrbuStrategy(orgStrategyHelper,parentInHrbuOrgList,userId,new ArrayList<>(strategyTypeMap.get("orgSameParent")),parentInHrbuMap);
        }

        //不同树的行政组织的机构策略新建
        if(parentNotInHrbuMap.size() != 0) {
            //第三种情况，没有任何一个共同的上级机构
            //需要设置策略的上级机构列表
            List<Object> parentOrgList = Lists.newArrayListWithExpectedSize(parentNotInHrbuMap.size());
            //准备parentOrgList数据
            for(Map.Entry<Long,DynamicObject> entry : parentNotInHrbuMap.entrySet()){
                // Collects each new org's resolved parent id; the parent-not-in save methods load
                // enabled strategies for these ids.
                DynamicObject parentDys = entry.getValue();
                parentOrgList.add(parentDys.getLong("id"));
            }
            // Each of the two saves appends TREE_ROOT_ID to parentOrgList, so the root strategy is
            // loaded as a fallback for orgs whose parent has none.
            saveEmpParentNotInHrbuStrategy(empStrategyHelper,parentNotInHrbuOrgList,userId,parentOrgList,parentNotInHrbuMap, strategyTypeMap.get("empSameParent"));
            saveOrgParentNotInHrbuStrategy(orgStrategyHelper,parentNotInHrbuOrgList,userId,parentOrgList,parentNotInHrbuMap,strategyTypeMap.get("orgSameParent"));
            return;
        }



    }
    /**
     * 比较、分离上级行政组织与行政组织是否在同一行政组织树中
     * @param idList
     * @param parentIdMap
     * @param parentInHrbuMap
     * @param parentNotInHrbuMap
     * @param parentInHrbuOrgList
     * @param parentNotInHrbuOrgList
     */
    private static void diffEachStrategy(List<Long> idList, Map<Long, List<DynamicObject>> parentIdMap, Map<Long, DynamicObject> parentInHrbuMap,
                                         Map<Long, DynamicObject> parentNotInHrbuMap, List<DynamicObject> parentInHrbuOrgList, List<DynamicObject> parentNotInHrbuOrgList) {
        //行政组织所在的行政结构实体
        DynamicObject[] adminStructDys = queryAdminOrgStruct(parentIdMap.keySet());
        //结构上所有的行政组织的number和行政组织dy实体
        Map<String, DynamicObject> parentMap = getAllAdminOrgNumber(adminStructDys);
        // Each struct row belongs to a parent of some new org. A parent with more than one struct
        // row classifies its children more than once; the save methods call distinct() on their
        // lists before building strategies.
        for (DynamicObject structDy : adminStructDys) {
            //获取结构实体上结构长编码
            String structLongNumber = structDy.getString("structlongnumber");
            Long parentIdByDy = structDy.getLong("adminorg.id");
            // Splits the path into structure numbers, for example "A!B!C" into A, B and C; the
            // loop below reads them from the last back to the first.
            String[] number = structLongNumber.split("!");
            // parentIdMap holds every new org under its parent id, so new siblings are all classified.
            for (DynamicObject orgDy : parentIdMap.get(parentIdByDy)) {
            //处理只有一级的组织作为新增组织的父级的情况
            if(number.length == 1) {
                // A one-segment path sends the child to the parent-not-in group, paired with the
                // org found for that number or with an object carrying TREE_ROOT_ID built by
                // setRootOrgDy.
                parentNotInHrbuOrgList.add(orgDy);
                //给根设置默认值，系统根的默认id为100000，作为根策略
                DynamicObject rootAdminOrgDy = setRootOrgDy(parentMap.get(number[0]), orgDy.getDynamicObjectType());
                parentNotInHrbuMap.put(orgDy.getLong("id"), rootAdminOrgDy);
                continue;
            }
            //遍历整个行政结构
            for (int i=number.length-1;i>=0;i--) {
                //获取当前在结构树中的机构
                DynamicObject parentDyByMap = parentMap.get(number[i]);
                if(null != parentDyByMap) {
                    //获取结构树中机构的id进行比对是否在当前新增的组织id中
                    Long parentId = parentDyByMap.getLong("id");
                    if(null != idList && idList.contains(parentId)) {
                        parentInHrbuOrgList.add(orgDy);
                        parentInHrbuMap.put(orgDy.getLong("id"), parentDyByMap);
                        break;
                    }else if(null != idList && !idList.contains(parentId)) {
                        parentNotInHrbuOrgList.add(orgDy);
                        parentNotInHrbuMap.put(orgDy.getLong("id"), parentDyByMap);
                        break;
                    }
                }
            }
            }
        }
    }

    /**
     * @param parentDy    根组织对象
     * @param dyType      组织类型
     * @Description 给根设置默认值，系统根的默认id为100000，作为根策略
     **/
    private static DynamicObject setRootOrgDy(DynamicObject parentDy, DynamicObjectType dyType) {
        // When the top number had no matching org, builds an object of the new org's type holding
        // only TREE_ROOT_ID, so later lookups by id reach the root strategy.
        DynamicObject rootDy = null;
        if (null == parentDy) {
            rootDy = new DynamicObject(dyType);
            rootDy.set("id", HRBUConstants.TREE_ROOT_ID);
        } else {
            rootDy = parentDy;
        }
        return rootDy;
    }

    /**
     * 过滤掉需要设置HRBU的行政组织，让他们仅仅拥有一个HRBU策略
     * @return List<DynamicObject> hrbuList
     */
    private static List<DynamicObject> addStrategyTypes(List<DynamicObject> orgDyList, List<String> strategyTypes) {
        // Indexes the batch by id and treats the ids returned by
        // HRBUExtServiceHelper.getBosOrgByIdList as HRBU orgs. For a batch of 11, 12 and 13 where
        // 12 comes back, hrbuList is [org 12], orgDyList keeps 11 and 13, and strategyTypes
        // becomes ["0", "3"].
        Map<Long, DynamicObject> idMap = new HashMap<>(orgDyList.size());
        for(DynamicObject dy : orgDyList) {
        	Long orgId = dy.getLong("id");
        	idMap.put(orgId, dy);
        }
        List<DynamicObject> hrbuList = null;
        
        DynamicObject[] hrbuDys = HRBUExtServiceHelper.getBosOrgByIdList(new ArrayList<>(idMap.keySet()));
        if(null != hrbuDys && 0 != hrbuDys.length) {
            hrbuList = new ArrayList<DynamicObject>(hrbuDys.length);
            for(DynamicObject dy : hrbuDys ) {
                Long hrbuId = dy.getLong("id");
                // Returned ids that are not in the batch are ignored.
                if(null != idMap.get(hrbuId)) {
                	hrbuList.add(idMap.get(hrbuId));
                }
            }
            // Removes the same instances taken from idMap, so the caller's list loses exactly the
            // HRBU orgs.
            orgDyList.removeAll(hrbuList);
            strategyTypes.add("3");
        }
        return hrbuList;
    }

    /**
     * @param parentList 行政组织id集合
     * @Description 根据id从结构表中查询组织所在结构树中的结构行
     **/
    private static DynamicObject[] queryAdminOrgStruct(Set<Long> parentList) {
        // Struct rows of the given admin org ids, with their longnumber and structlongnumber.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminstruct");
        QFilter idFilter = new QFilter("adminorg.id", "in", parentList);
        return helper.query("adminorg,longnumber,structlongnumber", new QFilter[]{idFilter});
    }

    /**
     * @param adminStructDys 行政结构数组
     * @Description 获取结构表中记录的所有行政结构的number
     **/
    private static Map<String, DynamicObject> getAllAdminOrgNumber(DynamicObject[] adminStructDys) {
        // Gathers every segment of every path, loads the haos_adminorg rows carrying those
        // structure numbers and keys them by structnumber; segments with no org are absent from
        // the map.
        Set<String> numberSet = new HashSet<String>();
        for (DynamicObject dy : adminStructDys) {
            String structLongNumber = dy.getString("structlongnumber");
            String[] numbers = structLongNumber.split("!");
            for (String string : numbers) {
                numberSet.add(string);
            }
        }
        //查询各个组织结构的机构
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorg");

        QFilter idFilter = new QFilter("structnumber", "in", numberSet);
        DynamicObject[] parentDy = helper.query("structnumber", new QFilter[]{idFilter});
        Map<String, DynamicObject> parentMap = Maps.newHashMapWithExpectedSize(parentDy.length);
        //保存所有行政结构及其id
        for (DynamicObject dy : parentDy) {
            String number = dy.getString("structnumber");
            parentMap.put(number, dy);
        }
        return parentMap;
    }

    /**
     * @Description 策略类型查询比较，流程中需要的有三种情况
     * 1.统一设定HRBU
     * 2.全部相同上级策略
     * 3.部分统一上级策略部分有上级策略
     * 第一种是需要间接设置统一HRBU
     * 第二种和第三种需要后续遍历找上级策略或上级机构作为父级范围
     * @param allStrategyType 策略类型
     **/
    private static Map<String, List<DynamicObject>> getStrategyTypeMap(DynamicObject[] allStrategyType) {

        // A null query result yields an empty map, without any of the four bucket keys.
        if (null == allStrategyType) {
            return new HashMap<>();
        }
        return  addEmpHrbuList(allStrategyType);
    }


    /**
     * Buckets strategy types by business object (employee or org) and by strategytype "3" or "0";
     * other combinations are dropped. All four keys are always present, possibly with empty lists.
     */
    private static Map<String,List<DynamicObject>> addEmpHrbuList(DynamicObject[] allStrategyType) {
        Map<String,List<DynamicObject>> strategyTypeMap = new HashMap<>();
        List<DynamicObject> empHrbuList = new ArrayList<DynamicObject>();
        List<DynamicObject> empSameParentList = new ArrayList<DynamicObject>();
        List<DynamicObject> orgHrbuList = new ArrayList<DynamicObject>();
        List<DynamicObject> orgSameParentList = new ArrayList<DynamicObject>();
        for (DynamicObject dy : allStrategyType) {
            String strategyTypes = dy.getString("strategytype");
            Long bussinessObjTypeId = dy.getLong("bussinessfield.bussinessobject.id");
            if(Long.compare(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP.longValue(), bussinessObjTypeId.longValue()) == 0 && HRStringUtils.equals("3", strategyTypes)) {
                empHrbuList.add(dy);
            }else if (Long.compare(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP,bussinessObjTypeId) == 0 && HRStringUtils.equals("0", strategyTypes)) {
                empSameParentList.add(dy);
            }else if (Long.compare(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG.longValue(), bussinessObjTypeId.longValue())== 0 && HRStringUtils.equals("3", strategyTypes)) {
                orgHrbuList.add(dy);
            }else if (Long.compare(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG,bussinessObjTypeId) == 0 && HRStringUtils.equals("0", strategyTypes)) {
                orgSameParentList.add(dy);
            }

        }
        strategyTypeMap.put("empHrbu",empHrbuList);
        strategyTypeMap.put("empSameParent",empSameParentList);
        strategyTypeMap.put("orgHrbu",orgHrbuList);
        strategyTypeMap.put("orgSameParent",orgSameParentList);
        return strategyTypeMap;
    }
    /**
     * @param hrbuList    需要遍历统一设置为hrbu的行政组织 list
     * @param userId      当前用户id，避免遍历获取时浪费多次调用
     * @param strategyList   需要遍历设置的策略类型
     * @Description 新建机构后自动设置管理策略，此功能中有上级机构设置统一HRBU的情况
     **/
    public static void saveEmpHrbuStrategy(HRBaseServiceHelper serviceHelper,List<DynamicObject> hrbuList, long userId, List<DynamicObject> strategyList) {
        // Builds one strategy per HRBU org from the employee type list, with the employee
        // all-field type as header default, and records them as additions with change type "0".
        DynamicObject allFieldDy = getAllFieldStrategy(ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP, strategyList);
        DynamicObjectCollection strategyColl = saveHrbuStrategy(serviceHelper,hrbuList, userId, strategyList, allFieldDy);
        if(null != strategyColl) {
            addEmpStrategyHisByList(strategyColl.toArray(new DynamicObject[0]),"0");
        }
    }

    /**
     * Org counterpart using the org all-field type.
     */
    public static void saveOrgHrbuStrategy(HRBaseServiceHelper serviceHelper, List<DynamicObject> hrbuList, long userId, List<DynamicObject> strategyList) {
        DynamicObject allFieldDy = getAllFieldStrategy(ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG, strategyList);
        DynamicObjectCollection strategyColl = saveHrbuStrategy(serviceHelper,hrbuList, userId, strategyList, allFieldDy);
        if(null != strategyColl) {
            addOrgStrategyHisByList(strategyColl.toArray(new DynamicObject[0]),"0");
        }
    }

    /**
     * @param hrbuList
     * @param userId
     * @param strategyList   策略类型
     * @param parentInHrbuMap   key : orgId  保存上级机构作为共有上级和新增机构前半段结构相等的map参数
     * @Description 上级机构在新增机构已集团为起点的上级范围结构上,对应情况2
     **/
    public static void saveEmpParentInHrbuStrategy(HRBaseServiceHelper serviceHelper,List<DynamicObject> hrbuList, long userId, List<DynamicObject> strategyList, Map<Long, DynamicObject> parentInHrbuMap) {
        // Builds employee strategies for orgs whose ancestor is in the batch and records them as
        // additions with change type "0".
        DynamicObject allFieldDy = getAllFieldStrategy(ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP, strategyList);
        DynamicObjectCollection strategyColl = saveParentInHrbuStrategy(serviceHelper,hrbuList, userId, strategyList, parentInHrbuMap, allFieldDy);
        if(null != strategyColl) {
            addEmpStrategyHisByList(strategyColl.toArray(new DynamicObject[0]),"0");
        }
    }

    public static void saveOrgParentInHrbuStrategy(HRBaseServiceHelper serviceHelper, List<DynamicObject> hrbuList, long userId, List<DynamicObject> strategyList, Map<Long, DynamicObject> parentInHrbuMap) {
        DynamicObject allFieldDy = getAllFieldStrategy(ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG, strategyList);
        DynamicObjectCollection strategyColl = saveParentInHrbuStrategy(serviceHelper,hrbuList, userId, strategyList, parentInHrbuMap, allFieldDy);
        if(null != strategyColl) {
            addOrgStrategyHisByList(strategyColl.toArray(new DynamicObject[0]),"0");
        }
    }

    /**
     *
     * @param hrbuList
     * @param userId
     * @param parentOrgList：需要设置策略的上级机构列表
     * @param parentNotInHrbuMap：key：orgId,value：上级机构
     * @Description 上级机构不在新增机构已集团为起点的上级范围结构上,对应情况3
     **/
    public static void saveEmpParentNotInHrbuStrategy(HRBaseServiceHelper serviceHelper,List<DynamicObject> hrbuList, long userId, List<Object> parentOrgList, Map<Long, DynamicObject> parentNotInHrbuMap, List<DynamicObject> bussinessTypeList) {
        // Appending the root id, which mutates the caller's list, loads the root strategy
        // alongside the parents' so orgs whose parent has no enabled strategy fall back to it.
        parentOrgList.add(HRBUConstants.TREE_ROOT_ID);
        DynamicObject[] empStrategyDys = getEmpStrategyByOrgList(parentOrgList);
        // Maps each new org id to its parent's strategy, plus TREE_ROOT_ID to the root strategy.
        Map<Long, DynamicObject> parentStrategyMap = getParentStrategyMap(empStrategyDys, parentNotInHrbuMap);
        DynamicObject allFieldDy = getAllFieldStrategy(ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP, bussinessTypeList);
        // Entries come from the parent strategy, restricted to business fields present in
        // bussinessTypeList.
        DynamicObjectCollection strategyColl = saveParentNotInHrbuStrategy(serviceHelper,hrbuList, userId, parentStrategyMap,bussinessTypeList, allFieldDy);
        if(null != strategyColl) {
            // The collection is copied into an array and passed to addEmpStrategyByHis directly,
            // so entry change types are not stamped first; blank ones become "0" in
            // setDefaultEntryChangeType.
            DynamicObject[] dys = new DynamicObject[strategyColl.size()];
            int i = 0;
            for(DynamicObject dynamicObject : strategyColl) {
                dys[i++] = dynamicObject;
            }
            addEmpStrategyByHis(dys);
        }
    }

    public static void saveOrgParentNotInHrbuStrategy(HRBaseServiceHelper serviceHelper, List<DynamicObject> hrbuList, long userId, List<Object> parentOrgList, Map<Long, DynamicObject> parentNotInHrbuMap, List<DynamicObject> bussinessTypeList) {
        // Org counterpart: the root id is appended and enabled org strategies of the parents and
        // the root are loaded.
        parentOrgList.add(HRBUConstants.TREE_ROOT_ID);
        DynamicObject[] orgStrategyDys = getOrgStrategyByOrgList(parentOrgList);
        Map<Long, DynamicObject> parentStrategyMap = getParentStrategyMap(orgStrategyDys, parentNotInHrbuMap);
        DynamicObject allFieldDy = getAllFieldStrategy(ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG, bussinessTypeList);
        DynamicObjectCollection strategyColl = saveParentNotInHrbuStrategy(serviceHelper,hrbuList, userId, parentStrategyMap,bussinessTypeList, allFieldDy);
        if(null != strategyColl) {
            DynamicObject[] dys = new DynamicObject[strategyColl.size()];
            int i = 0;
            for(DynamicObject dynamicObject : strategyColl) {
                dys[i++] = dynamicObject;
            }
            // Records with addOrgStrategyByHis, again without stamping entry change types first.
            addOrgStrategyByHis(dys);
        }
    }

    /**
     * Stores each loaded strategy under TREE_ROOT_ID when it belongs to the root, and under every
     * new org whose resolved parent is its org. For parentNotInHrbuMap {21: org 5, 22: org 5} and
     * strategies of org 5 and the root, the result is {21: s5, 22: s5, ROOT: sRoot}.
     */
    private static Map<Long, DynamicObject> getParentStrategyMap(DynamicObject[] strategyDys, Map<Long, DynamicObject> parentNotInHrbuMap) {
        Map<Long, DynamicObject> parentStrategyMap = new HashMap<Long, DynamicObject>();
        for (DynamicObject dy : strategyDys) {
            Long orgId = dy.getLong("orgteam.id");
            if(Long.compare(orgId, HRBUConstants.TREE_ROOT_ID) == 0) {
                parentStrategyMap.put(HRBUConstants.TREE_ROOT_ID, dy);
            }
            for (Map.Entry<Long, DynamicObject> entry : parentNotInHrbuMap.entrySet()) {
                Long newOrgId = entry.getKey();
                Long parentOrgId = entry.getValue().getLong("id");
                if(Long.compare(orgId,parentOrgId) == 0) {
                    parentStrategyMap.put(newOrgId, dy);
                }
            }
        }
        return parentStrategyMap;
    }

    /**
     * Each HRBU org becomes its own hrbu, orgteam, sourceorg and inheritedorg; the all-field type
     * becomes the header default and each remaining type one entry.
     */
    private static DynamicObjectCollection saveHrbuStrategy(HRBaseServiceHelper serviceHelper,List<DynamicObject> hrbuList, long userId, List<DynamicObject> strategyList, DynamicObject allFieldDy) {
        DynamicObjectCollection strategyColl = new DynamicObjectCollection();
        // distinct drops repeated org objects so each org gets one strategy.
        hrbuList = hrbuList.stream().distinct().collect(Collectors.toList());
        for (DynamicObject orgDy : hrbuList) {
            Long orgId = orgDy.getLong("id");
            DynamicObject strategyDy = setCommonFieldStrategyByNewOrg(orgDy, serviceHelper,userId);
            //hrbu和被管理人同上
            strategyDy.set("hrbu", orgId);
            // orgteam replaces the 0L written by setCommonFieldStrategyByNewOrg.
            strategyDy.set("orgteam", orgDy);
            strategyDy.set("sourceorg", orgDy);
            strategyDy.set("inheritedorg", orgDy);

            strategyDy.set("defstrategytype", allFieldDy);
            //删除统一设置的业务类型，分别设置
            strategyList.remove(allFieldDy);
            // Entries use the org's own id as hrbu and the org itself as inherited and source org;
            // the all-field type was removed just before, so it is the header default and not also
            // an entry.
            DynamicObjectCollection entryColl = setEntryByNewOrg(orgDy,serviceHelper, strategyDy, strategyList, orgId, orgDy, orgDy);
            strategyDy.set("entryentity", entryColl);
            strategyColl.add(strategyDy);
        }
        return strategyColl;
    }

    /**
     * hrbu is the batch ancestor from parentInHrbuMap, or TREE_ROOT_ID when the org has none;
     * inheritedorg is the org's own parent.
     */
    private static DynamicObjectCollection saveParentInHrbuStrategy(HRBaseServiceHelper serviceHelper,List<DynamicObject> hrbuList, long userId, List<DynamicObject> strategyList, Map<Long, DynamicObject> parentInHrbuMap, DynamicObject allFieldDy) {
        DynamicObjectCollection strategyColl = new DynamicObjectCollection();
        hrbuList = hrbuList.stream().distinct().collect(Collectors.toList());
        for (DynamicObject orgDy : hrbuList) {
            Long orgId = orgDy.getLong("id");
            logger.info("orgId is:" + orgId);
            Long hrbuId = HRBUConstants.TREE_ROOT_ID;
            DynamicObject parentInHrbu = parentInHrbuMap.get(orgId);
            if(parentInHrbu != null) {
                hrbuId = parentInHrbu.getLong("id");
            }
            DynamicObject sourceDy = parentInHrbuMap.get(orgId);
            DynamicObject parentDy = orgDy.getDynamicObject("parent");
            DynamicObject strategyDy = setCommonFieldStrategyByNewOrg(orgDy, serviceHelper,userId);
            //hrbu和被管理人同上
            strategyDy.set("hrbu", hrbuId);
            strategyDy.set("orgteam", orgDy);
            // Without a batch ancestor the source org falls back to the same id used as hrbu.
            if(sourceDy == null) {
                strategyDy.set("sourceorg", hrbuId);
            }else {
                strategyDy.set("sourceorg", sourceDy);
            }
            strategyDy.set("inheritedorg", parentDy);
            strategyDy.set("defstrategytype", allFieldDy);
            strategyList.remove(allFieldDy);
            // Entries get the same hrbu, the org's parent as inherited org and the batch ancestor
            // as source org.
            DynamicObjectCollection entryColl = setEntryByNewOrg(orgDy, serviceHelper,strategyDy, strategyList, hrbuId, parentDy, sourceDy);
            strategyDy.set("entryentity", entryColl);
            strategyColl.add(strategyDy);
        }
        return strategyColl;
    }

    /**
     * Copies hrbu and sourceorg from the parent's strategy, or from the root strategy when the
     * parent has none; one of the two must exist, because the chosen strategy is read without a
     * check.
     */
    private static DynamicObjectCollection saveParentNotInHrbuStrategy(HRBaseServiceHelper serviceHelper,List<DynamicObject> hrbuList, long userId, Map<Long, DynamicObject> parentStrategyMap, List<DynamicObject> bussinessTypeList, DynamicObject allFieldDy) {
        DynamicObjectCollection strategyColl = new DynamicObjectCollection();
        hrbuList = hrbuList.stream().distinct().collect(Collectors.toList());
        for (DynamicObject orgDy : hrbuList) {
            Long orgId = orgDy.getLong("id");
            // The per-org entry is tried first and the root entry is the fallback.
            DynamicObject parentStrategy = null == parentStrategyMap.get(orgId) ? parentStrategyMap.get(HRBUConstants.TREE_ROOT_ID) : parentStrategyMap.get(orgId);
            Long hrbuId = parentStrategy.getLong("hrbu.id");
            DynamicObject sourceDy = parentStrategy.getDynamicObject("sourceorg");
            DynamicObject parentDy = orgDy.getDynamicObject("parent");
            DynamicObject strategyDy = setCommonFieldStrategyByNewOrg(orgDy, serviceHelper,userId);
            //找到对应的行政组织策略，填充管理策略的字段
            DynamicObjectCollection getEntryColl = parentStrategy.getDynamicObjectCollection("entryentity");
            strategyDy.set("hrbu", hrbuId);
            strategyDy.set("orgteam", orgDy);
            strategyDy.set("sourceorg", sourceDy);
            strategyDy.set("inheritedorg", parentDy);
            strategyDy.set("defstrategytype", allFieldDy);
            bussinessTypeList.remove(allFieldDy);
            // Entries mirror the parent strategy's entries for the allowed business fields.
            DynamicObjectCollection entryColl = setEntryByColl(orgDy, serviceHelper,strategyDy, getEntryColl, parentDy, sourceDy,bussinessTypeList);
            strategyDy.set("entryentity", entryColl);
            strategyColl.add(strategyDy);
        }
        return strategyColl;
    }

    /**
     * 填充组织策略的公共字段
     */
    private static DynamicObject setCommonFieldStrategyByNewOrg(DynamicObject orgDy, HRBaseServiceHelper serviceHelper, long userId) {
        // id and masterid share one new global id, and creation and modification use the same
        // instant and the given user. orgteam starts at 0L and every caller overwrites it.
        DynamicObject strategyDy = serviceHelper.generateEmptyDynamicObject();
        Date nowDate = new Date();
        long id = DBServiceHelper.genGlobalLongId();
        strategyDy.set("id", id);
        strategyDy.set("masterid", id);
        strategyDy.set("createtime", nowDate);
        strategyDy.set("creator", userId);
        strategyDy.set("modifytime", nowDate);
        strategyDy.set("modifier", userId);
        // New strategies start enabled with status "C".
        strategyDy.set("enable", "1");
        strategyDy.set("status", "C");
        strategyDy.set("orgteam", 0L);

        return strategyDy;
    }

    /**
     * 装配组织策略的分录字段
     */
    private static DynamicObjectCollection setEntryByNewOrg(DynamicObject orgDy,HRBaseServiceHelper serviceHelper, DynamicObject strategyDy, List<DynamicObject> strategyList, Long hrbuId, DynamicObject entryInheritedOrg, DynamicObject entrySourceOrg) {
        // One enabled entry per strategy type, numbered from seq 1 in list order.
        DynamicObjectCollection entryColl = new DynamicObjectCollection();
        int seq = 1;
        for (DynamicObject strategyTypeDy : strategyList) {

            DynamicObject strategyEntryDy = setStrategyEntryDy(serviceHelper,strategyTypeDy.getDynamicObject("bussinessfield"), strategyDy, orgDy, hrbuId, entryInheritedOrg, entrySourceOrg, strategyTypeDy, "1");
            strategyEntryDy.set("seq", seq);
            seq++;
            entryColl.add(strategyEntryDy);
        }
        return entryColl;
    }

    private static DynamicObjectCollection setEntryByColl(DynamicObject orgDy, HRBaseServiceHelper serviceHelper,DynamicObject strategyDy, DynamicObjectCollection getEntryColl, DynamicObject entryInheritedOrg, DynamicObject entrySourceOrg,List<DynamicObject> bussinessTypeList) {
        // Indexes the allowed strategy types by business field id, then walks the parent's entries
        // in order, copying each whose field has a type: entryhrbu, entrysourceorg and entryenable
        // come from the parent entry, entrydefstrategy from the local type. For parent entries
        // with fields 1050, 1060 and 1090 and types for 1050 and 1090, two entries are built,
        // numbered 1 and 2.
        Map<Long, DynamicObject> bussinessTypeIdMap = new HashMap<>(bussinessTypeList.size());
        for(DynamicObject dy : bussinessTypeList) {
            Long id = dy.getLong("bussinessfield.id");
            bussinessTypeIdMap.put(id, dy);
        }
        int seq = 1;
        DynamicObjectCollection entryColl = new DynamicObjectCollection();
        for (DynamicObject getStrategyDy : getEntryColl) {
            Long bussinessFieldId = getStrategyDy.getLong("bussinessfield.id");
            Long hrbuId = getStrategyDy.getLong("entryhrbu.id");
            DynamicObject enSourceOrg = getStrategyDy.getDynamicObject("entrysourceorg");
            if (bussinessTypeIdMap.containsKey(bussinessFieldId)) {
                String enable = getStrategyDy.getString("entryenable");
                DynamicObject strategyEntryDy = setStrategyEntryDy(serviceHelper,getStrategyDy.getDynamicObject("bussinessfield"), strategyDy, orgDy, hrbuId, entryInheritedOrg, enSourceOrg, bussinessTypeIdMap.get(bussinessFieldId), enable);
                strategyEntryDy.set("seq", seq);
                seq++;
                entryColl.add(strategyEntryDy);
            }
        }
        return entryColl;
    }

    /**
     * 保存策略分录的信息
     */
    private static DynamicObject setStrategyEntryDy(HRBaseServiceHelper serviceHelper,DynamicObject bussinessFieldDy, DynamicObject strategyDy, DynamicObject orgDy, Long hrbuId, DynamicObject entryInheritedOrg, DynamicObject entrySourceOrg, DynamicObject strategyTypeDy, String enable) {
        // Builds one entry row with a new global id and sourceentry pointing at the header id.
        DynamicObject strategyEntryDy = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
        long entryId = DBServiceHelper.genGlobalLongId();
        Long strategyDyId = strategyDy.getLong("id");
        strategyEntryDy.set("id", entryId);
        strategyEntryDy.set("sourceentry", strategyDyId);
        strategyEntryDy.set("entryhrbu", hrbuId);
        strategyEntryDy.set("entryorgteam", orgDy);
        // A missing source org falls back to hrbuId.
        if(entrySourceOrg == null) {
            strategyEntryDy.set("entrysourceorg", hrbuId);
        }else {
            strategyEntryDy.set("entrysourceorg", entrySourceOrg);
        }
        strategyEntryDy.set("entryinheritedorg", entryInheritedOrg);

        strategyEntryDy.set("bussinessfield", bussinessFieldDy);
        strategyEntryDy.set("entrydefstrategy", strategyTypeDy);
        strategyEntryDy.set("entryenable", enable);
        // Generated entries are typed "0" and effective from the current instant.
        strategyEntryDy.set("strategyentrytype", "0");
        strategyEntryDy.set("entryeffdt", new Date());
        strategyEntryDy.set("entryorgteam", orgDy.getLong("id"));
        return strategyEntryDy;
    }

    /**
     * Lookup by strategy id with no enable filter.
     */
    public static DynamicObject getEmpStrategyByStrategyId(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return empStrategyHelper.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[]{filter});
    }

    public static DynamicObject getOrgStrategyByStrategyId(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return orgStrategyHelper.queryOne(STRATEGYBYORGS_QUERY_STR, new QFilter[]{filter});
    }


    /**
     * 组织变更时同步其下级组织管理策略
     * @param orgTeamId 组织id
     * @param parentOrgteamId 目标父组织id
     */
    public static void handleJuniorAdminOrgStragyByParentOrgId(Long orgTeamId, Long parentOrgteamId) {
        // Joins the caller's transaction or opens one. Any exception is logged, the transaction is
        // marked for rollback and the exception is rethrown.
        TXHandle txHandle = TX.required();

        // Org strategies are handled before employee ones; each pair reads the moved org's and its
        // new parent's enabled strategies.
        try {
            // 处理组织管理策略
            DynamicObject[] orgstrategyList = getOrgStrategyByOrgList(Collections.singletonList(orgTeamId));
            // getStrategyUpList edits the child's loaded strategy in memory;
            // batchUpdateOrgStrategy then records it.
            DynamicObject[] parentOrgStrategyList = getOrgStrategyByOrgList(Collections.singletonList(parentOrgteamId));
            List<DynamicObject> keepOrgStrategyUpList =getStrategyUpList(orgstrategyList,parentOrgStrategyList);
            batchUpdateOrgStrategy(keepOrgStrategyUpList,orgTeamId);
            // 处理人员管理策略
            DynamicObject[] parentEmpStrategyByOrgList = getEmpStrategyByOrgList(Collections.singletonList(parentOrgteamId));
            // Employee strategies follow the same steps.
            DynamicObject[] empStrategyList = getEmpStrategyByOrgList(Collections.singletonList(orgTeamId));
            List<DynamicObject> empStrategyUpList = getStrategyUpList(empStrategyList, parentEmpStrategyByOrgList);
            batchUpdateEmpStrategy(empStrategyUpList,orgTeamId);
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        }
        finally {
            txHandle.close();
        }
    }

    /**
     * Returns when nothing changed. Otherwise it reloads the moved org's stored strategy before
     * the edited one is written to history, so queryStrategyDyList[0] still holds the old entry
     * values that sysnSubOrgStrategy compares against.
     */
    private static void batchUpdateEmpStrategy(List<DynamicObject> empStrategyUpList,Long orgTeamId) {
        if(ObjectUtils.isEmpty(empStrategyUpList)){
            logger.info("batchUpdateEmpStrategy log:assignEmpStrategyUpList is empty,"+ "orgTeamId="+orgTeamId);
            return;
        }
        DynamicObject[] queryStrategyDyList = StrategyServiceHelper.getEmpStrategyByOrg(new Long[]{orgTeamId});
        DynamicObject[] empStrategyArr = empStrategyUpList.toArray(new DynamicObject[empStrategyUpList.size()]);

        // Records the edited strategy with operate type "3", then propagates changed entry values
        // to dependent strategies.
        StrategyServiceHelper.modifyEmpStrategyByHis(empStrategyArr,"3");
        StrategyServiceHelper.sysnSubOrgStrategy(queryStrategyDyList[0],empStrategyUpList.get(0),"emp");
    }

    /**
     * Org counterpart of batchUpdateEmpStrategy with the same reload-before-write order.
     */
    private static void batchUpdateOrgStrategy(List<DynamicObject> orgStrategyUpList,Long orgTeamId) {
        if(ObjectUtils.isEmpty(orgStrategyUpList)){
            logger.info("batchUpdateOrgStrategy assignOrgStrategyUpList is empty,"+ "orgTeamId="+orgTeamId);
            return;
        }
        DynamicObject[] queryStrategyDyList = StrategyServiceHelper.getOrgStrategyListByOrgIds(new Long[]{orgTeamId});
        DynamicObject[] orgStrategyArr = orgStrategyUpList.toArray(new DynamicObject[orgStrategyUpList.size()]);

        StrategyServiceHelper.modifyOrgStrategyByHis(orgStrategyArr,"3");

        StrategyServiceHelper.sysnSubOrgStrategy(queryStrategyDyList[0],orgStrategyUpList.get(0),"org");
    }

    /**
     * Uses the first strategy on each side. The child header's inheritedorg becomes the parent's
     * org id and changetype "0"; the list holds the child only when setStrategyDyUpList changed an
     * entry's inherited org, and is empty when either side has no strategy.
     */
    private static List<DynamicObject> getStrategyUpList(DynamicObject[] strategyList,DynamicObject[] parentStrategyList) {
        List<DynamicObject> list = new ArrayList<>(1);
        if(ObjectUtils.isEmpty(strategyList) || ObjectUtils.isEmpty(parentStrategyList)){
            return list;
        }

        // 重置属性
        DynamicObject dyc = strategyList[0];
        DynamicObject parentDyc = parentStrategyList[0];
        dyc.set("inheritedorg",parentDyc.get("orgteam.id"));
        dyc.set("changetype","0");

        setStrategyDyUpList(dyc, parentDyc,list);

        return list;
    }

    /**
     * For each child entry, copies hrbu and source org from the first parent entry with the same
     * business field (limited to ORG_STRATEGY_BIZ_TYPE_LIST), then points the entry's inherited
     * org at the parent's org unless its strategy type is missing, "3" or "5". For a child with
     * entries typed "0" and "3", only the "0" entry gets the new inherited org, and the child is
     * returned because one entry changed.
     */
    private static void setStrategyDyUpList(DynamicObject dyc,DynamicObject parentDyc,List<DynamicObject> list){
        Date date = new Date();
        DynamicObjectCollection dycCollection = dyc.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection parentDycCollection = parentDyc.getDynamicObjectCollection("entryentity");
        boolean flag = false;
        for (DynamicObject dy : dycCollection) {
            Long bussinessTypeId = dy.getLong("bussinessfield.id");
            Long strategyId = dy.getLong("entrydefstrategy.id");
            for (DynamicObject parentDy : parentDycCollection) {
                Long parentBizTypeId = parentDy.getLong("bussinessfield.id");
                if(isSuccessSetStrategyUpFileldDy(date,dy,bussinessTypeId,strategyId,parentDy,parentBizTypeId)) {
                    break;
                }
            }
            // 策略类型为 3、5 的不需要调整继承机构
            DynamicObject strategyDy = dy.getDynamicObject("entrydefstrategy");
            if(ObjectUtils.isEmpty(strategyDy)){
                continue;
            }

            String strategyType = strategyDy.getString("strategytype");
            if(HRStringUtils.equals(strategyType, "3") || HRStringUtils.equals(strategyType, "5")){
                continue;
            }

            Long entryinheritedorgId = parentDyc.getLong("orgteam.id");
            dy.set("entryinheritedorg",entryinheritedorgId);
            // Both the reference and its _id property are set to the parent's org id.
            dy.set("entryinheritedorg_id",entryinheritedorgId);
            flag = true;
        }

        // Copying hrbu alone does not add the strategy; at least one inherited-org update is
        // needed.
        if(flag) {
            list.add(dyc);
        }
    }

    /**
     * Copies the parent's entryhrbu and entrysourceorg onto the child entry, but only when the
     * business fields match and the business field is in ORG_STRATEGY_BIZ_TYPE_LIST.
     * Returning true lets the caller stop scanning parent entries after the first match.
     */
    private static boolean isSuccessSetStrategyUpFileldDy(Date date, DynamicObject dy, Long bussinessTypeId,
                                                       Long strategyId, DynamicObject parentDy, Long parentBizTypeId) {
        if (parentBizTypeId.compareTo(bussinessTypeId) == 0 && ORG_STRATEGY_BIZ_TYPE_LIST.contains(bussinessTypeId)) {
            dy.set("entryhrbu", parentDy.get("entryhrbu"));
            dy.set("entrysourceorg", parentDy.get("entrysourceorg"));
            dy.set("entrychangetype", "0");
            dy.set("entryeffdt", date);
            return true;
        }
        return false;
    }

    public static DynamicObject[] loadOrgStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
        // Loads complete org strategies for the orgs with no enable filter; sysnSubOrgStrategy
        // edits and records them.
        QFilter filter = new QFilter("orgteam", "in", orgTeamIdSet);
        return orgStrategyHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * 通过组织id集合查询人员管理策略
     */
    public static DynamicObject[] loadEmpStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
        // Employee counterpart of loadOrgStrategyByOrgTeamIdList.
        QFilter filter = new QFilter("orgteam", "in", orgTeamIdSet);
        return empStrategyHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    /**
     * 设置历史服务相关默认值
     *
     * @param eventDynObj  事件对象
     * @param sourceentity 来源实体
     * @param sourceboid   主表主键
     * @param operatetype  操作
     * @param eventcls     事件类型
     * @param date         日期
     * @throws NumberFormatException
     */
    public static void setOrgEventParams(DynamicObject eventDynObj, String sourceentity, Long sourceboid,
                                         String operatetype, String eventcls, Date date) throws NumberFormatException {
        // Creator, modifier and operator take the current request's user id, or "0" when it is
        // blank, and all three dates take the given date.
        String userId = RequestContext.get().getUserId();
        eventDynObj.set("creator", StringUtils.isBlank(userId) ? "0" : userId);
        eventDynObj.set("modifier", StringUtils.isBlank(userId) ? "0" : userId);
        eventDynObj.set("operateuser", StringUtils.isBlank(userId) ? "0" : userId);
        eventDynObj.set("createtime", date);
        eventDynObj.set("modifytime", date);
        eventDynObj.set("operatedate", date);
        eventDynObj.set("sourceapp", "hbss");
        eventDynObj.set("sourceentity", sourceentity);
        eventDynObj.set("sourcebo", sourceboid);
        eventDynObj.set("operatetype", operatetype);
        eventDynObj.set("eventcls", eventcls);
        // Every event is written with status "1", sourceapp "hbss", the strategy id as sourcebo,
        // and the given operate type and event class.
        eventDynObj.set("status", "1");

    }

    /**
     * Versions are always kept in the "vid" field; the other settings come from the caller.
     */
    private static void setEntityHistoryModel(HistoryEntityModel entityHistoryModel, String entityType,
                                              String hisEntityNumber, String bsedFieldName, String hisHandlerName) {
        entityHistoryModel.setBsedFieldName(bsedFieldName);
        entityHistoryModel.setEntityType(entityType);
        entityHistoryModel.setHisEntityNumber(hisEntityNumber);
        entityHistoryModel.setHisVerFieldName("vid");
        entityHistoryModel.setHisHandlerName(hisHandlerName);
    }

    /**
     * Records new org strategies: each gets the batch timestamp as effectivedate, rebuilt and
     * defaulted entries, and an event with operate type "1", and the whole list is saved in one
     * batchSaveAndEffectBoDataHis call. Each strategy's primary key must be a Long for the cast.
     */
    public static void addOrgStrategyByHis(DynamicObject[] dys) {
        logger.info("addOrgStrategyByHis of params dys=" + SerializationUtils.toJsonString(dys));
        HistoryEntityModel entityHistoryModel = new HistoryEntityModel();

        setEntityHistoryModel(entityHistoryModel, "orgStrategy", "hbss_orgstrategyhis", "effectivedate",
                "kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");

        // 对历史服务进行实例化
        SingleEntityHistoryFacade singleEntityHistoryFacade = new SingleEntityHistoryFacade(entityHistoryModel, "id");

        List<HistoryObjectInfoMdoel> newModelList = new ArrayList<HistoryObjectInfoMdoel>(dys.length);

        // One Date for the batch, so every strategy and event share the same effective time.
        Date date = new Date();

        for (DynamicObject dyc : dys) {
            dyc.set("effectivedate", date);

            resetStrategyEntryId(dyc);
            setDefaultEntryChangeType(dyc);
            DynamicObject eventDynObj = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType("hbss_orgstrategyevent"));

            setOrgEventParams(eventDynObj, "hbss_orgstrategy", (Long) dyc.getPkValue(), "1", "1", date);

            HistoryObjectInfoMdoel historyObjectInfoMdoel =
                    new HistoryObjectInfoMdoel(eventDynObj, dyc, "effectivedate");

            newModelList.add(historyObjectInfoMdoel);
        }
        singleEntityHistoryFacade.batchSaveAndEffectBoDataHis(newModelList);
    }

    /**
     * Builds new entry objects of the same type, copies each old entry into its own new object and
     * swaps the new collection in, so the entries handed to history are not the instances the
     * caller holds.
     */
    private static void resetStrategyEntryId(DynamicObject dyc) {
        DynamicObjectCollection dynamicObjectCollection =
                dyc.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject entDy : dynamicObjectCollection) {
            DynamicObject entryentityObjTo = new DynamicObject(entDy.getDynamicObjectType());
            HRDynamicObjectUtils.copy(entDy, entryentityObjTo);
            collection.add(entryentityObjTo);
        }
        dyc.set("entryentity", collection);
    }

    /**
     * Like addOrgStrategyByHis but with the caller's operate type, without rebuilding entries, and
     * saved with batchSaveAndEffectDataHis.
     */
    public static void modifyOrgStrategyByHis(DynamicObject[] dys, String operateType) {
        logger.info("modifyOrgStrategyByHis of params dys=" + SerializationUtils.toJsonString(dys) + ",operateType="
                + operateType);
        HistoryEntityModel entityHistoryModel = new HistoryEntityModel();

        setEntityHistoryModel(entityHistoryModel, "orgStrategy", "hbss_orgstrategyhis", "effectivedate",
                "kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");
        // 对历史服务进行实例化
        SingleEntityHistoryFacade singleEntityHistoryFacade = new SingleEntityHistoryFacade(entityHistoryModel, "id");
        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<HistoryObjectInfoMdoel>(dys.length);
        Date date = new Date();

        for (DynamicObject dyc : dys) {
            dyc.set("effectivedate", date);
            setDefaultEntryChangeType(dyc);

            DynamicObject eventDynObj = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(PAGE_HBSS_ORGSTRATEGYEVENT));
            setOrgEventParams(eventDynObj, PAGE_HBSS_ORGSTRATEGY, (Long) dyc.getPkValue(), operateType, "1",
                    date);

            HistoryObjectInfoMdoel historyObjectInfoMdoel =
                    new HistoryObjectInfoMdoel(eventDynObj, dyc, "effectivedate");
            modifyModelList.add(historyObjectInfoMdoel);
        }
        singleEntityHistoryFacade.batchSaveAndEffectDataHis(modifyModelList);
    }

    /**
     * Rebuilds entries like the add path, records operate type "5" and saves through
     * batchSaveAndEffectDataHis.
     */
    public static void enableOrgStrategyByHis(DynamicObject[] dys) {
        logger.info("enableOrgStrategyByHis of params dys=" + SerializationUtils.toJsonString(dys));
        HistoryEntityModel entityHistoryModel = new HistoryEntityModel();
        setEntityHistoryModel(entityHistoryModel, "orgStrategy", "hbss_orgstrategyhis", "effectivedate",
                "kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");
        // 对历史服务进行实例化
        SingleEntityHistoryFacade singleEntityHistoryFacade = new SingleEntityHistoryFacade(entityHistoryModel, "id");

        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<HistoryObjectInfoMdoel>(dys.length);
        Date date = new Date();
        for (DynamicObject dyc : dys) {
            dyc.set("effectivedate", date);
            resetStrategyEntryId(dyc);
            setDefaultEntryChangeType(dyc);

            DynamicObject eventDynObj = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(PAGE_HBSS_ORGSTRATEGYEVENT));
            setOrgEventParams(eventDynObj, PAGE_HBSS_ORGSTRATEGY, (Long) dyc.getPkValue(), "5", "1", date);

            HistoryObjectInfoMdoel historyObjectInfoMdoel =
                    new HistoryObjectInfoMdoel(eventDynObj, dyc, "effectivedate");
            modifyModelList.add(historyObjectInfoMdoel);
        }
        singleEntityHistoryFacade.batchSaveAndEffectDataHis(modifyModelList);
    }

    /**
     * Employee counterpart of addOrgStrategyByHis, writing to hbss_empstrategyhis with
     * hbss_empstrategyevent events.
     */
    public static void addEmpStrategyByHis(DynamicObject[] dys) {

        logger.info("addEmpStrategyByHis of params dys=" + SerializationUtils.toJsonString(dys));
        HistoryEntityModel entityHistoryModel = new HistoryEntityModel();

        setEntityHistoryModel(entityHistoryModel, "empStrategy", "hbss_empstrategyhis", "effectivedate",
                "kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");

        // 对历史服务进行实例化
        SingleEntityHistoryFacade singleEntityHistoryFacade = new SingleEntityHistoryFacade(entityHistoryModel, "id");

        List<HistoryObjectInfoMdoel> newModelList = new ArrayList<HistoryObjectInfoMdoel>(dys.length);

        Date date = new Date();

        for (DynamicObject dyc : dys) {
            dyc.set("effectivedate", date);

            resetStrategyEntryId(dyc);
            setDefaultEntryChangeType(dyc);
            DynamicObject eventDynObj = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType("hbss_empstrategyevent"));

            setOrgEventParams(eventDynObj, "hbss_empstrategy", (Long) dyc.getPkValue(), "1", "1", date);

            HistoryObjectInfoMdoel historyObjectInfoMdoel =
                    new HistoryObjectInfoMdoel(eventDynObj, dyc, "effectivedate");

            newModelList.add(historyObjectInfoMdoel);
        }
        singleEntityHistoryFacade.batchSaveAndEffectBoDataHis(newModelList);
    }

    /**
     * Employee counterpart of modifyOrgStrategyByHis.
     */
    public static void modifyEmpStrategyByHis(DynamicObject[] dys, String operateTyep) {
        logger.info("modifyEmpStrategyByHis of params dys=" + SerializationUtils.toJsonString(dys) + ",operateTyep="
                + operateTyep);
        HistoryEntityModel entityHistoryModel = new HistoryEntityModel();
        setEntityHistoryModel(entityHistoryModel, "empStrategy", "hbss_empstrategyhis", "effectivedate",
                "kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");

        // 对历史服务进行实例化
        SingleEntityHistoryFacade singleEntityHistoryFacade = new SingleEntityHistoryFacade(entityHistoryModel, "id");

        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<HistoryObjectInfoMdoel>(dys.length);
        Date date = new Date();
        for (DynamicObject dyc : dys) {
            dyc.set("effectivedate", date);
            setDefaultEntryChangeType(dyc);
            DynamicObject eventDynObj = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType("hbss_empstrategyevent"));
            setOrgEventParams(eventDynObj, "hbss_empstrategy", (Long) dyc.getPkValue(), operateTyep, "1", date);
            HistoryObjectInfoMdoel historyObjectInfoMdoel =
                    new HistoryObjectInfoMdoel(eventDynObj, dyc, "effectivedate");
            modifyModelList.add(historyObjectInfoMdoel);
        }
        singleEntityHistoryFacade.batchSaveAndEffectDataHis(modifyModelList);
    }

    /**
     * Employee counterpart of enableOrgStrategyByHis with operate type "5".
     */
    public static void enableEmpStrategyByHis(DynamicObject[] dys) {
        logger.info("enableEmpStrategyByHis of params dys=" + SerializationUtils.toJsonString(dys));

        HistoryEntityModel entityHistoryModel = new HistoryEntityModel();

        setEntityHistoryModel(entityHistoryModel, "empStrategy", "hbss_empstrategyhis", "effectivedate",
                "kd.hr.hbp.business.history.service.CommonTimeSeqAttachService");
        // 对历史服务进行实例化
        SingleEntityHistoryFacade singleEntityHistoryFacade = new SingleEntityHistoryFacade(entityHistoryModel, "id");

        List<HistoryObjectInfoMdoel> enableModelList = new ArrayList<HistoryObjectInfoMdoel>(dys.length);
        Date date = new Date();

        for (DynamicObject dyc : dys) {
            dyc.set("effectivedate", date);
            resetStrategyEntryId(dyc);
            setDefaultEntryChangeType(dyc);

            DynamicObject eventDynObj = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType("hbss_empstrategyevent"));

            setOrgEventParams(eventDynObj, "hbss_empstrategy", (Long) dyc.getPkValue(), "5", "1", date);

            HistoryObjectInfoMdoel historyObjectInfoMdoel =
                    new HistoryObjectInfoMdoel(eventDynObj, dyc, "effectivedate");

            enableModelList.add(historyObjectInfoMdoel);
        }

        singleEntityHistoryFacade.batchSaveAndEffectDataHis(enableModelList);

    }

    /**
     * Fills the header changetype and each entrychangetype with "0" only when empty, so values set
     * by callers are recorded as given.
     */
    private static void setDefaultEntryChangeType(DynamicObject dyc) {
        if (ObjectUtils.isEmpty(dyc.get("changetype"))) {
            dyc.set("changetype", "0");
        }
        DynamicObjectCollection dynamicObjectCollection =
                dyc.getDynamicObjectCollection("entryentity");
        for (DynamicObject entDy : dynamicObjectCollection) {
            String entrychangetypeKey = "entrychangetype";
            Object object = entDy.get(entrychangetypeKey);
            if (ObjectUtils.isEmpty(object)) {
                entDy.set(entrychangetypeKey, "0");
            }
        }
    }

    /**
     * <p> 根据组织id禁用组织管理策略
     */
    public static void disableStrategyByOrg(List<Object> orgIdList) {
        // Disables the enabled org and employee strategies of the orgs: headers get status "C" and
        // enable "0", entries entryenable "0" and change type "0", and each group is recorded with
        // operate type "5". Orgs without enabled strategies are skipped.
        DynamicObject[] orgStrategyByOrgList = getOrgStrategyByOrgList(orgIdList);
        if(!ObjectUtils.isEmpty(orgStrategyByOrgList)){
            Stream.of(orgStrategyByOrgList).forEach(s -> {
                s.set("status", "C");
                s.set("enable", "0");
                DynamicObjectCollection dynamicObjectCollection = s.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "0");
                    dynamicObject.set("entrychangetype", "0");
                }
                // Setting the same collection back keeps the entries as edited.
                s.set("entryentity", dynamicObjectCollection);

            });
            modifyOrgStrategyByHis(orgStrategyByOrgList, "5");
        }
        DynamicObject[] empStrategyByOrgList = getEmpStrategyByOrgList(orgIdList);
        if(!ObjectUtils.isEmpty(empStrategyByOrgList)){
            Stream.of(empStrategyByOrgList).forEach(s -> {
                s.set("status", "C");
                s.set("enable", "0");
                DynamicObjectCollection dynamicObjectCollection = s.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "0");
                    dynamicObject.set("entrychangetype", "0");
                }
                s.set("entryentity", dynamicObjectCollection);

            });
            modifyEmpStrategyByHis(empStrategyByOrgList, "5");
        }
    }

    /**
     * Marks the header and each given entry disabled, and replaces the header's entries with only
     * the given ones.
     */
    private static void setStrategyEntryDisable(DynamicObject strategy, DynamicObject[] strategyEntity) {
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        strategy.set("enable", "0");
        Arrays.stream(strategyEntity).forEach(
                entity -> {
                    entity.set("entryenable", "0");
                    dynamicObjects.add(entity);
                }
        );
        strategy.set("entryentity", dynamicObjects);
    }

    /**
     * 组织被修改时其管理策略及引入的下属组织管理策略也相应修改
     */
    public static void sysnSubOrgStrategy(DynamicObject oldStrategy, DynamicObject newStrategy, String strategyTye) {
        // oldStrategy is the stored version and newStrategy the edited one; their entries are
        // compared by business field, the dependent entries of each changed one are found, those
        // orgs' full strategies are loaded, the changed values copied in and the results recorded.
        DynamicObjectCollection newStrategyEntitys =
                newStrategy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection oldStrategyEntitys =
                oldStrategy.getDynamicObjectCollection("entryentity");

        // 将新旧分录都存在Map中
        Map<Long, DynamicObject> strategyDysConvertToMap = StrategyDysConvertToMap(newStrategyEntitys);
        // newStrategy must have an entry for every business field of oldStrategy, because
        // getChangeStrategyEntitys reads the new entry for each old one without a check.
        Map<Long, DynamicObject> oldStrategyDysConvertToMap = StrategyDysConvertToMap(oldStrategyEntitys);

        // 将要获取变化的字段的业务类型对应的字段都存在一个集合中
        Map<Long, List<String>> businessFieldChangeListMap = Maps.newHashMapWithExpectedSize(newStrategyEntitys.size());
        // 遍历新旧分录，同时按照场景获取变化的分录实例
        List<DynamicObject> changeStrategyEntitys = getChangeStrategyEntitys(oldStrategyDysConvertToMap,
                strategyDysConvertToMap, businessFieldChangeListMap);

        // Collects every org that may need an update across all changed fields.
        Set<Long> orgTeamSet = Sets.newHashSetWithExpectedSize(20);

        // 将变更的分录中对应业务类型字段所影响的组织集合存在一个Map中
        Map<Long, List<Long>> bussinessfieldOrgListMap = Maps.newHashMapWithExpectedSize(changeStrategyEntitys.size());
        // 也将需要变更的组织存储在了一个集合中
        for (DynamicObject strategyEntity : changeStrategyEntitys) {
            // Child entries are found from the old entry's source org and business field, and
            // their orgs recorded under that field.
            Long oldBussinessFieldId = strategyEntity.getLong("bussinessfield.id");
            List<DynamicObject> childStrategyEntrysDys = getChildStrategyEntrysDys(strategyTye, strategyEntity, oldBussinessFieldId);
            if (ObjectUtils.isEmpty(childStrategyEntrysDys)) {
                continue;
            }
            List<Long> orgTeamList = Lists.newArrayListWithExpectedSize(childStrategyEntrysDys.size());
            for (DynamicObject childStrategyEntrys : childStrategyEntrysDys) {
                Long orgTeamId = childStrategyEntrys.getLong("orgteam.id");
                orgTeamSet.add(orgTeamId);
                orgTeamList.add(orgTeamId);
            }
            bussinessfieldOrgListMap.put(oldBussinessFieldId, orgTeamList);
        }

        // 根据组织去查询对应的管理策略实例
        DynamicObject[] orgStrategyDys = null;
        // "emp" selects employee strategies; any other value selects org strategies.
        if(strategyTye.equals("emp")){
            orgStrategyDys = StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(orgTeamSet);
        }else{
            orgStrategyDys = StrategyServiceHelper.loadOrgStrategyByOrgTeamIdList(orgTeamSet);
        }

        // 并将每个组织变化的字段存储在一个的Map中
        Map<Long,Set<String>> orgChangeFieldSetMap = getOrgChangeFieldSetMap(strategyDysConvertToMap, businessFieldChangeListMap, bussinessfieldOrgListMap, orgStrategyDys);

        // 对于那些变更了策略实例分类
        List<DynamicObject> sourceOrgChangeStrategys = Lists.newArrayListWithExpectedSize(10);
        List<DynamicObject> noOnlySourceOrgChangeStrategys = Lists.newArrayListWithExpectedSize(10);

        // Splits the updated strategies by which fields changed.
        classifyChangeStrategys(orgStrategyDys, orgChangeFieldSetMap, sourceOrgChangeStrategys, noOnlySourceOrgChangeStrategys);

        // 做公用更新逻辑
        batchChangeStrategyHis(strategyTye, sourceOrgChangeStrategys, noOnlySourceOrgChangeStrategys);
    }

    /**
     * Strategies whose only change is entrysourceorg are recorded with operate type "6", the rest
     * with "3"; empty groups are skipped.
     */
    private static void batchChangeStrategyHis(String strategyTye, List<DynamicObject> sourceOrgChangeStrategys, List<DynamicObject> noOnlySourceOrgChangeStrategys) {
        DynamicObject[] sourceOrgChangeStrategyDys =  changeToDys(sourceOrgChangeStrategys);
        DynamicObject[] noOnlySourceOrgChangeStrategyDys =  changeToDys(noOnlySourceOrgChangeStrategys);
        if(strategyTye.equals("emp")){
            if(!(noOnlySourceOrgChangeStrategyDys == null || noOnlySourceOrgChangeStrategyDys.length == 0)){
                StrategyServiceHelper.modifyEmpStrategyByHis(noOnlySourceOrgChangeStrategyDys,"3");
            }
            // 只更改了原直属机构
            if(!(sourceOrgChangeStrategyDys == null || sourceOrgChangeStrategyDys.length == 0)){
                StrategyServiceHelper.modifyEmpStrategyByHis(sourceOrgChangeStrategyDys,"6");
            }
        }else{
            //在这里进行新旧Strategy的List的历史变更记录
            if(!(noOnlySourceOrgChangeStrategyDys == null || noOnlySourceOrgChangeStrategyDys.length == 0)){
                StrategyServiceHelper.modifyOrgStrategyByHis(noOnlySourceOrgChangeStrategyDys,"3");
            }
            if(!(sourceOrgChangeStrategyDys == null || sourceOrgChangeStrategyDys.length == 0)){
                StrategyServiceHelper.modifyOrgStrategyByHis(sourceOrgChangeStrategyDys,"6");
            }
        }
    }

    /**
     * Finds the child entries to propagate to. If the changed entry is its own source org, this
     * takes every entry sharing that source org and business field, except the changed entry
     * itself (same entry id). Otherwise it walks the inherited-org tree
     * downward from the entry's org.
     */
    private static List<DynamicObject> getChildStrategyEntrysDys(String strategyTye, DynamicObject strategyEntity, Long oldBussinessFieldId) {
        DynamicObject[] childStrategyEntrysDysHolder = null;
        // Candidates share the changed entry's old source org and business field; these entry
        // lookups carry no enable filter.
        Long oldSourceOrgId = strategyEntity.getLong("entrysourceorg.id");
        if(strategyTye.equals("emp")){
            childStrategyEntrysDysHolder = StrategyServiceHelper.getEmpStrategyEntryBySourceOrgListAndBussinessField
                    (oldSourceOrgId, oldBussinessFieldId);
        }else{
            childStrategyEntrysDysHolder = StrategyServiceHelper.getOrgStrategyEntryBySourceOrgListAndBussinessField
                    (oldSourceOrgId, oldBussinessFieldId);
        }

        Long oldStrategyEntryId = strategyEntity.getLong("id");
        List<DynamicObject> childStrategyEntrysDys = Lists.newArrayListWithExpectedSize(childStrategyEntrysDysHolder.length);
        // 如果变更的策略分录与原隶属机构相等
        if(isSourceOrg(strategyEntity)){
            // The changed entry is its own source org here, so every candidate except the entry
            // itself depends on it.
            for (DynamicObject childStratgyEntry : childStrategyEntrysDysHolder) {
                Long childStrategyEntryId = childStratgyEntry.getLong("id");
                // 排除当前本行
                if(oldStrategyEntryId.intValue() != childStrategyEntryId.intValue()){
                    childStrategyEntrysDys.add(childStratgyEntry);
                }
            }
        // 如果变更的策略分录与原隶属机构不相等,按照递归策略变更下属组织的策略分录
        }else{
            // 按继承机构id对分录进行分类
            Map<Long,List<DynamicObject>> inheritedOrgStrategyMap = new HashMap<>(childStrategyEntrysDysHolder.length);
            // Groups candidates by inherited org, then collects the chain of entries inheriting
            // downward from the changed entry's org; the result is null when nothing inherits from
            // it.
            for (DynamicObject childStratgyEntry : childStrategyEntrysDysHolder) {
                Long inheritedOrgId = childStratgyEntry.getLong("inheritedorg.id");
                List<DynamicObject> inheritedOrgDys = inheritedOrgStrategyMap.get(inheritedOrgId);
                if(inheritedOrgDys == null){
                    inheritedOrgDys = new ArrayList<>();
                }
                inheritedOrgDys.add(childStratgyEntry);
                inheritedOrgStrategyMap.put(inheritedOrgId, inheritedOrgDys);
            }
            // The walk starts from the changed entry's own org.
            Long orgTeamId = strategyEntity.getLong("entryorgteam.id");
            List<Long> orgTeamIdList = Lists.newArrayListWithExpectedSize(1);
            orgTeamIdList.add(orgTeamId);
            childStrategyEntrysDys = getStratgyByInheritedOrg(inheritedOrgStrategyMap,orgTeamIdList,0);
        }
        return childStrategyEntrysDys;
    }

    /**
     * 根据实例的变更类型的不同进行分类处理
     * @param orgStrategyDys            变更过后的策略实例
     * @param orgChangeFieldSetMap      组织变更字段的集合
     * @param sourceOrgChangeStrategys  变更的策略实例只有原直属机构
     * @param noOnlySourceOrgChangeStrategys    变更的策略实例不仅仅有原直属机构
     */
    private static void classifyChangeStrategys(DynamicObject[] orgStrategyDys, Map<Long, Set<String>> orgChangeFieldSetMap, List<DynamicObject> sourceOrgChangeStrategys, List<DynamicObject> noOnlySourceOrgChangeStrategys) {
        // Every strategy gets today's date as effectivedate and changetype "1". A field set of
        // exactly {entrysourceorg} goes to the source-only list; any other set, including an empty
        // one or {entryhrbu, entrysourceorg}, goes to the other list. Each strategy has a set
        // because getOrgChangeFieldSetMap walked the same array.
        for (DynamicObject orgStrategyDy : orgStrategyDys) {
            orgStrategyDy.set("effectivedate", getCurrentDate());
            // 自动变更
            orgStrategyDy.set("changetype", "1");
            Long orgTeamId = orgStrategyDy.getLong("orgteam.id");
            Set<String> orgChangeFieldSet = orgChangeFieldSetMap.get(orgTeamId);
            if(orgChangeFieldSet.size() == 1 && orgChangeFieldSet.contains("entrysourceorg")){
                sourceOrgChangeStrategys.add(orgStrategyDy);
            }else{
                noOnlySourceOrgChangeStrategys.add(orgStrategyDy);
            }
        }
    }

    /**
     * 获取对于组织变化的字段的集合
     * @param strategyDysConvertToMap       修改后的策略
     * @param businessFieldChangeListMap    要修改的业务类型+对应修改的字段
     * @param bussinessfieldOrgListMap      受前者策略改变的组织
     * @param orgStrategyDys                最终需修改的组织策略
     * @return 组织id与变化字段集合的映射
     */
    private static Map<Long,Set<String>> getOrgChangeFieldSetMap(Map<Long, DynamicObject> strategyDysConvertToMap, Map<Long, List<String>> businessFieldChangeListMap, Map<Long, List<Long>> bussinessfieldOrgListMap, DynamicObject[] orgStrategyDys) {
        // For each loaded strategy, applies changed values to its entries and collects the names
        // of fields changed, keyed by org id.
        Map<Long,Set<String>> orgChangeFieldSetMap = Maps.newHashMapWithExpectedSize(orgStrategyDys.length);
        for (DynamicObject orgStrategyDy : orgStrategyDys) {
            Set<String> orgChangeFieldSet = Sets.newHashSetWithExpectedSize(4);
            DynamicObjectCollection orgStrategyEntrys = orgStrategyDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject orgStrategyEntry : orgStrategyEntrys) {
                setChangeEntryValue(strategyDysConvertToMap, businessFieldChangeListMap, bussinessfieldOrgListMap, orgStrategyDy, orgChangeFieldSet, orgStrategyEntry);
            }
            orgChangeFieldSetMap.put(orgStrategyDy.getLong("orgteam.id"), orgChangeFieldSet);
        }
        return orgChangeFieldSetMap;
    }

    /**
     * Copies each changed field from the edited entry of the same business field, but only when
     * this strategy's org is among the orgs affected for that field. For field 1050 with change
     * list [entryhrbu] and affected orgs [31, 32], an entry in org 31's strategy takes the new
     * entryhrbu, and entryhrbu joins org 31's set.
     */
    private static void setChangeEntryValue(Map<Long, DynamicObject> strategyDysConvertToMap, Map<Long, List<String>> businessFieldChangeListMap, Map<Long, List<Long>> bussinessfieldOrgListMap, DynamicObject orgStrategyDy, Set<String> orgChangeFieldSet, DynamicObject orgStrategyEntry) {
        Long bussinessfieldId = orgStrategyEntry.getLong("bussinessfield.id");
        DynamicObject strategyEntry = strategyDysConvertToMap.get(bussinessfieldId);
        List<String> changeFieldList = businessFieldChangeListMap.get(bussinessfieldId);
        List<Long> bussinessfieldOrgTeamList = bussinessfieldOrgListMap.get(bussinessfieldId);
        // Fields with no recorded change list or no affected orgs are left as they are.
        if(changeFieldList == null || bussinessfieldOrgTeamList == null){
            return;
        }
        if(bussinessfieldOrgTeamList.contains(orgStrategyDy.getLong("orgteam.id"))){
            for (String field : changeFieldList) {
                orgStrategyEntry.set(field,strategyEntry.get(field));
                orgChangeFieldSet.add(field);
            }
            // 自动变更
            orgStrategyEntry.set("entrychangetype", "1");
            // Touched entries are marked with change type "1" and today's date.
            orgStrategyEntry.set("entryeffdt", getCurrentDate());
        }
    }

    /**
     * Formats now as yyyy-MM-dd and parses it back, dropping the time of day: 14:35 becomes 00:00
     * of the same day. Returns null if parsing fails.
     */
    private static Date getCurrentDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
        }
        return null;
    }
    /**
     * Copies the list into an array in the same order; an empty list gives a zero-length array.
     */
    private static DynamicObject[] changeToDys(List<DynamicObject> changeStrategys) {
        DynamicObject [] ChangeStrategyDys =  new DynamicObject[changeStrategys.size()];
        for(int i=0;i<changeStrategys.size();i++){
            ChangeStrategyDys[i] = changeStrategys.get(i);
        }
        return ChangeStrategyDys;
    }
    /**
     * Keys entries by business field id; with two entries of one field the later one wins.
     */
    private static Map<Long,DynamicObject> StrategyDysConvertToMap(DynamicObjectCollection newStrategyEntitys) {
        Map<Long,DynamicObject> map = Maps.newHashMapWithExpectedSize(newStrategyEntitys.size());
        for (DynamicObject entity : newStrategyEntitys) {
            map.put(entity.getLong("bussinessfield.id"), entity);
        }
        return map;
    }

    /**
     * 按继承机构逐层递归收集下级策略分录，超过 15 层后停止
     */
    private static List<DynamicObject> getStratgyByInheritedOrg(Map<Long, List<DynamicObject>> inheritedOrgStrategyMap, List<Long> orgTeamList,int level) {
        // Collects entries whose inherited org is in the current org list, then recurses with
        // those entries' orgs, one generation per call; the guard allows levels 0 through 15, so
        // at most 16 generations. For map {5: [e of org 6], 6: [e of org 7]} starting at [5], the
        // result is [e6, e7]. Returns null when the first generation is empty.
        if(level > 15) {
            return null;
        }
        level ++;
        List<DynamicObject> strategys = Lists.newArrayListWithExpectedSize(inheritedOrgStrategyMap.size());

        for (Long orgTeamId : orgTeamList) {
            List<DynamicObject> inheritedStrategys = inheritedOrgStrategyMap.get(orgTeamId);
            if(inheritedStrategys != null){
                strategys.addAll(inheritedStrategys);
            }
        }
        if(strategys.size() == 0){
            return null;
        }

        List<Long> childAdminOrgIds = Lists.newArrayListWithExpectedSize(strategys.size());
        for (DynamicObject strategy : strategys) {
            // Entries without an org stay in the result but are not followed further.
            DynamicObject adminOrg = strategy.getDynamicObject("orgteam");
            if(adminOrg == null){
                continue;
            }
            childAdminOrgIds.add(adminOrg.getLong("id"));
        }
        List<DynamicObject> stratgyByInheritedOrg = getStratgyByInheritedOrg(inheritedOrgStrategyMap, childAdminOrgIds,level);
        if(stratgyByInheritedOrg != null) {
            strategys.addAll(stratgyByInheritedOrg);
        }

        return strategys;
    }


    /**
     * For each business field of the old strategy, compares entryhrbu and entrysourceorg ids with
     * the new entry of the same field and records the names of fields that differ, even when none
     * do. The old entries with at least one difference are returned, so children are later found
     * by the old source org.
     */
    private static List<DynamicObject> getChangeStrategyEntitys(Map<Long, DynamicObject> oldStrategyEntityMap,
                                                                Map<Long, DynamicObject> newStrategyEntityMap,
                                                                Map<Long, List<String>> businessFieldChangeListMap) {
        // 存储需要变化了外部引用的策略分录实例
        List<DynamicObject> changeStrategyEntityList = Lists.newArrayListWithExpectedSize(newStrategyEntityMap.size());
        // 遍历原来的分录集合
        for (Map.Entry<Long, DynamicObject> entry : oldStrategyEntityMap.entrySet()) {
            // 存储变化了的字段字段
            List<String> changeFieldList = Lists.newArrayListWithExpectedSize(2);
            Long oldHrbuId = oldStrategyEntityMap.get(entry.getKey()).getLong("entryhrbu.id");
            Long oldSourceOrgId = oldStrategyEntityMap.get(entry.getKey()).getLong("entrysourceorg.id");
            Long newHrbuId = newStrategyEntityMap.get(entry.getKey()).getLong("entryhrbu.id");
            Long newSourceOrgId = newStrategyEntityMap.get(entry.getKey()).getLong("entrysourceorg.id");

            // 如果原来与新来的hrbu和原直属机构有任何一个值不相等, 那么就作为变更过的信息进行记录
            if(oldHrbuId.intValue() != newHrbuId.intValue()){
                changeFieldList.add("entryhrbu");
            }
            if(oldSourceOrgId.intValue() != newSourceOrgId.intValue()){
                changeFieldList.add("entrysourceorg");
            }
            if(!changeFieldList.isEmpty()){
                changeStrategyEntityList.add(oldStrategyEntityMap.get(entry.getKey()));
            }
            // 在其业务类型字段对应的集合进行记录
            businessFieldChangeListMap.put(oldStrategyEntityMap.get(entry.getKey()).getLong("bussinessfield.id"),changeFieldList);
        }
        return changeStrategyEntityList;
    }

    /**
     * True when the entry's org equals its source org.
     */
    private static boolean isSourceOrg(DynamicObject stratgyEntry){
        Long orgId = stratgyEntry.getLong("entryorgteam.id");
        Long sourceOrg = stratgyEntry.getLong("entrysourceorg.id");
        if (orgId.intValue() == sourceOrg.intValue()) {
            return true;
        }
        return false;
    }

    /**
     * 组织变更后更新组织管理策略
     */
    public static void synStrategyAfterOrgChangedPassCompany(List<Map<Long, DynamicObject>> list) {
        // Each map is keyed by an old org id, with a value holding the new org's adminorg, parent,
        // company and effectdate. Copying comes first because the copies read only enabled
        // strategies; disabling first would leave nothing to copy. Only a RuntimeException
        // triggers rollback here.
        TXHandle txHandle = TX.required();
        try {
            for(Map<Long, DynamicObject> map : list){
                //先复制新的策略，再失效旧的策略
                copyStrategyByOrg(map);
                disableStrategyCrossByOrg(map);
            }
        } catch (RuntimeException e) {
            logger.error(e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Disables the enabled org and employee strategies of the old orgs, dating header effdt and
     * entry entryeffdt with the new org's effectdate, and records each group with operate type
     * "5".
     */
    private static void disableStrategyCrossByOrg(Map<Long, DynamicObject> map) {
        List<Object> orgIdList = new ArrayList<Object>(map.keySet());
        DynamicObject[] orgStrategyByOrgList = getOrgStrategyByOrgList(orgIdList);
        if(!ObjectUtils.isEmpty(orgStrategyByOrgList)){
            Stream.of(orgStrategyByOrgList).forEach(s -> {
                // The strategy's org id must be a key of the map; its value supplies the effect
                // date.
                DynamicObject newOrgDy = map.get(s.get("orgteam.id"));
                Date date = newOrgDy.getDate("effectdate");
                s.set("effdt", date);
                s.set("status", "C");
                s.set("enable", "0");
                DynamicObjectCollection dynamicObjectCollection = s.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryeffdt", date);
                    dynamicObject.set("entryenable", "0");
                    dynamicObject.set("entrychangetype", "0");
                }
                s.set("entryentity", dynamicObjectCollection);

            });
            StrategyServiceHelper.modifyOrgStrategyByHis(orgStrategyByOrgList, "5");
        }
        DynamicObject[] empStrategyByOrgList = getEmpStrategyByOrgList(orgIdList);
        if(!ObjectUtils.isEmpty(empStrategyByOrgList)){
            Stream.of(empStrategyByOrgList).forEach(s -> {
                DynamicObject newOrgDy = map.get(s.get("orgteam.id"));
                Date date = newOrgDy.getDate("effectdate");
                s.set("effdt", date);
                s.set("status", "C");
                s.set("enable", "0");
                DynamicObjectCollection dynamicObjectCollection = s.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryeffdt", date);
                    dynamicObject.set("entryenable", "0");
                    dynamicObject.set("entrychangetype", "0");
                }
                s.set("entryentity", dynamicObjectCollection);

            });
            StrategyServiceHelper.modifyEmpStrategyByHis(empStrategyByOrgList, "5");
        }
    }

    /**
     * Org strategies are copied before employee ones.
     */
    private static void copyStrategyByOrg(Map<Long, DynamicObject> map) {
        copyOrgStrategyByOrg(map);
        copyEmpStrategyByOrg(map);
    }

    /**
     * For each enabled employee strategy of an old org: copies all fields into a new object with a
     * new id, moves it to the new org with the new effect date, resets inherited orgs by strategy
     * type on header and entries, gives each entry a new id linked to the new header, and records
     * the copies as additions with change type "0".
     */
    private static void copyEmpStrategyByOrg(Map<Long, DynamicObject> map) {
        List<Object> beforeBillOfOrgList = new ArrayList<Object>(map.keySet());
        DynamicObject[] oldEmpStrategyByOrgList = getEmpStrategyAllFieldsByOrgList(beforeBillOfOrgList);
        DynamicObjectCollection strategyColl = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : oldEmpStrategyByOrgList) {
            DynamicObject curStrategyDy = new DynamicObject(dynamicObject.getDynamicObjectType());
            HRDynamicObjectUtils.copy(dynamicObject, curStrategyDy);
            long strategyId = DBServiceHelper.genGlobalLongId();
            curStrategyDy.set("id", strategyId);
            DynamicObject newOrgDy = map.get(dynamicObject.get("orgteam.id"));
            Date date = newOrgDy.getDate("effectdate");
            curStrategyDy.set("orgteam",newOrgDy.get("adminorg"));
            curStrategyDy.set("effdt",date);
            handleMainByStrageType(dynamicObject, curStrategyDy, newOrgDy);

            DynamicObjectCollection dynamicObjectCollection = curStrategyDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject strategyEntryDy : dynamicObjectCollection) {
                long entryId = DBServiceHelper.genGlobalLongId();
                Long strategyDyId = curStrategyDy.getLong("id");
                strategyEntryDy.set("id", entryId);
                strategyEntryDy.set("sourceentry", strategyDyId);
                strategyEntryDy.set("entryorgteam",newOrgDy.get("adminorg"));
                // Both the reference and its _id are set so the entry's org id matches the
                // reference.
                strategyEntryDy.set("entryorgteam_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "adminorg"));
                strategyEntryDy.set("entryeffdt", date);
                handleEntryByStragyType(newOrgDy, strategyEntryDy);
            }
            curStrategyDy.set("entryentity", dynamicObjectCollection);
            strategyColl.add(curStrategyDy);
        }
        if(strategyColl.size() > 0) {
            StrategyServiceHelper.addEmpStrategyHisByList(strategyColl.toArray(new DynamicObject[0]), "0");
        }
    }

    /**
     * Org counterpart of copyEmpStrategyByOrg.
     */
    private static void copyOrgStrategyByOrg(Map<Long, DynamicObject> map) {
        List<Object> beforeBillOfOrgList = new ArrayList<Object>(map.keySet());
        DynamicObject[] oldOrgStrategyByOrgList = getOrgStrategyAllFieldsByOrgList(beforeBillOfOrgList);
        DynamicObjectCollection strategyColl = new DynamicObjectCollection();
        for (DynamicObject dynamicObject : oldOrgStrategyByOrgList) {
            DynamicObject curStrategyDy = new DynamicObject(dynamicObject.getDynamicObjectType());
            HRDynamicObjectUtils.copy(dynamicObject, curStrategyDy);
            long strategyId = DBServiceHelper.genGlobalLongId();
            DynamicObject newOrgDy = map.get(dynamicObject.get("orgteam.id"));
            Date date = newOrgDy.getDate("effectdate");
            curStrategyDy.set("id", strategyId);
            curStrategyDy.set("orgteam", newOrgDy.get("adminorg"));
            curStrategyDy.set("effdt",date);
            handleMainByStrageType(dynamicObject, curStrategyDy, newOrgDy);
            DynamicObjectCollection dynamicObjectCollection = curStrategyDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject strategyEntryDy : dynamicObjectCollection) {
                long entryId = DBServiceHelper.genGlobalLongId();
                Long strategyDyId = curStrategyDy.getLong("id");
                strategyEntryDy.set("id", entryId);
                strategyEntryDy.set("sourceentry", strategyDyId);
                strategyEntryDy.set("entryorgteam",newOrgDy.get("adminorg"));
                strategyEntryDy.set("entryorgteam_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "adminorg"));
                strategyEntryDy.set("entryeffdt", date);
                handleEntryByStragyType(newOrgDy, strategyEntryDy);
            }
            curStrategyDy.set("entryentity", dynamicObjectCollection);
            strategyColl.add(curStrategyDy);
        }
        if(strategyColl.size() > 0) {
            StrategyServiceHelper.addOrgStrategyHisByList(strategyColl.toArray(new DynamicObject[0]), "0");
        }
    }

    /**
     * Chooses the entry's inherited and source org from its strategy type: "0" uses the new
     * parent, "1" the new org unless the haos service returns an object for the parent, "2" the
     * company, "3" the new org, and "4" switches the entry to the type "3" strategy of the same
     * business field and uses the new org. Other types keep the copied values.
     */
    private static void handleEntryByStragyType(DynamicObject newOrgDy, DynamicObject strategyEntryDy) {
        DynamicObject entryStrategy = strategyEntryDy.getDynamicObject("entrydefstrategy");
        switch (entryStrategy.getString("strategytype")){
            // 同上级机构范围
            case "0":
                strategyEntryDy.set("entryinheritedorg", newOrgDy.get("parent"));
                strategyEntryDy.set("entrysourceorg", newOrgDy.get("parent"));
                strategyEntryDy.set("entryinheritedorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "parent"));
                strategyEntryDy.set("entrysourceorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "parent"));
                break;
            case "1":
                strategyEntryDy.set("entryinheritedorg", newOrgDy.get("adminorg"));
                strategyEntryDy.set("entrysourceorg", newOrgDy.get("adminorg"));
                strategyEntryDy.set("entryinheritedorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "adminorg"));
                strategyEntryDy.set("entrysourceorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "adminorg"));

                // Calls the haos IHAOSService method getCompanyByAdminOrgId with the parent id and
                // true; a non-null result replaces the new org with that object's id.
                DynamicObject groupDy = (DynamicObject)HRMServiceHelper.invokeHRMPService("haos", "IHAOSService","getCompanyByAdminOrgId",new Object[]{HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "parent"),true});//获取直属集团
                if(groupDy != null) {
                    strategyEntryDy.set("entryinheritedorg", groupDy.get("id"));
                    strategyEntryDy.set("entrysourceorg", groupDy.get("id"));
                    strategyEntryDy.set("entryinheritedorg_id",HistoryEntityUtils.getDynamicObjectFieldId(groupDy, "id"));
                    strategyEntryDy.set("entrysourceorg_id",HistoryEntityUtils.getDynamicObjectFieldId(groupDy, "id"));
                }
                break;
            case "2":
                strategyEntryDy.set("entryinheritedorg", newOrgDy.get("company"));
                strategyEntryDy.set("entrysourceorg", newOrgDy.get("company"));
                strategyEntryDy.set("entryinheritedorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "company"));
                strategyEntryDy.set("entrysourceorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "company"));
                break;
            // 行政组织SBU
            case "3":
                strategyEntryDy.set("entryinheritedorg", newOrgDy.get("adminorg"));
                strategyEntryDy.set("entrysourceorg", newOrgDy.get("adminorg"));
                strategyEntryDy.set("entryinheritedorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "adminorg"));
                strategyEntryDy.set("entrysourceorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "adminorg"));
                break;
            case "4":
                // Looks up the type "3" strategy for the same business field in hbss_strategy.
                DynamicObject stragyDy = getStrategyTypeByBussinessfieldAndNumber(entryStrategy.getLong("bussinessfield.id"),"3");
                strategyEntryDy.set("entrydefstrategy", stragyDy);
                strategyEntryDy.set("entrydefstrategy_id",HistoryEntityUtils.getDynamicObjectFieldId(stragyDy, "id"));
                strategyEntryDy.set("entryinheritedorg", newOrgDy.get("adminorg"));
                strategyEntryDy.set("entrysourceorg", newOrgDy.get("adminorg"));
                strategyEntryDy.set("entryinheritedorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "adminorg"));
                strategyEntryDy.set("entrysourceorg_id",HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "adminorg"));
                break;
            default:
                break;
        }
    }

    /**
     * The header counterpart of handleEntryByStragyType.
     */
    private static void handleMainByStrageType(DynamicObject dynamicObject, DynamicObject curStrategyDy,
                                               DynamicObject newOrgDy) {
        // Header counterpart: reads defstrategytype from the copy and sets only inheritedorg, with
        // the same type rules as the entries.
        DynamicObject strategy = curStrategyDy.getDynamicObject("defstrategytype");
        switch (strategy.getString("strategytype")){
            // 同上级机构范围
            case "0":
                curStrategyDy.set("inheritedorg", newOrgDy.get("parent"));
                break;
            case "1":
                curStrategyDy.set("inheritedorg", newOrgDy.get("adminorg"));
                DynamicObject groupDy = (DynamicObject)HRMServiceHelper.invokeHRMPService("haos", "IHAOSService","getCompanyByAdminOrgId",new Object[]{HistoryEntityUtils.getDynamicObjectFieldId(newOrgDy, "parent"),true});
                if(groupDy != null) {
                    curStrategyDy.set("inheritedorg", groupDy.get("id"));
                }
                break;
            case "2":
                curStrategyDy.set("inheritedorg", newOrgDy.get("company"));
                break;
            // 行政组织SBU
            case "3":
                curStrategyDy.set("inheritedorg", newOrgDy.get("adminorg"));
                break;
            case "4":
                // Type "4" likewise becomes the type "3" strategy of the same business field.
                DynamicObject oldStragyDy = curStrategyDy.getDynamicObject("defstrategytype");
                DynamicObject stragyDy = getStrategyTypeByBussinessfieldAndNumber(oldStragyDy.getLong("bussinessfield.id"),"3");
                curStrategyDy.set("defstrategytype", stragyDy);
                curStrategyDy.set("inheritedorg", newOrgDy.get("adminorg"));
                break;
            default:
                break;
        }
    }

    /**
     * Enabled org strategies of the orgs with the wide field list, used for copying.
     */
    public static DynamicObject[] getOrgStrategyAllFieldsByOrgList(List<Object> orgIds) {
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return orgStrategyHelper.query(STRATEGYBYORGS_ALL_FEILDS, new QFilter[]{orgFilter, enableFilter});
    }

    public static DynamicObject[] getEmpStrategyAllFieldsByOrgList(List<Object> orgIds) {
        QFilter orgFilter = new QFilter("orgteam", "in", orgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        return empStrategyHelper.query(STRATEGYBYORGS_ALL_FEILDS, new QFilter[]{orgFilter, enableFilter});
    }

    /**
     * The strategy type row for a business field and strategytype, selecting id, bussinessfield
     * and strategytype.
     */
    public static DynamicObject getStrategyTypeByBussinessfieldAndNumber(Long bussinessFieldId, String strategyType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_strategy");
        QFilter filter = new QFilter("bussinessfield.id", "=", bussinessFieldId);
        QFilter strategyTypeFilter = new QFilter("strategytype", "=", strategyType);
        return helper.queryOriginalOne("id,bussinessfield,strategytype", new QFilter[]{filter,strategyTypeFilter});
    }
}

/*
 * Keeps permission data as strings in the shared distributed cache region "PERMISSION". Each entry
 * is found by a type name plus a key. Most type names are built as BS_PERM_ + category + "_" +
 * account id, so every account's entries live in separate types. Callers build a type with a
 * getType4 method, then read and write values with getCache and putCache. The loaded, isData and
 * isLoaded methods tell a "loaded but empty" marker apart from real data. clearAllCache empties
 * every account category for the current account and then drops the ORM caches of the permission
 * entities. All state is static, so one cache handle is shared by the whole JVM.
 */
package kd.hr.hbss.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;

public class CacheMrgHelper {

	/**
	 * Entity number for custom permission services. clearAllCache clears it together with the
	 * other permission entities.
	 */
	private static final String ENTITY_CUSTOMPERMSERV = "perm_custompermserv";
	private static final String BS_PERM_REGION = "PERMISSION";
	// region 缓存桶
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERMISSION");
	/**
	 * One day in seconds (60 * 60 * 24 = 86400). Both putCache overloads pass it; loaded does not.
	 */
	private static final int EXPIRE_TIME = 60 * 60 * 24;
	// 前缀
	private static final String BS_PERM = "BS_PERM_";
	// 类型
	public static final String DATA_PERM_OBJ = BS_PERM + "DATA_PERM_OBJ";
	/**
	 * DATA_RULE_OBJ, DATA_RULE and CUSTOMPERMSERV have no getType4 builder here, and clearAllCache
	 * does not remove them.
	 */
	public static final String DATA_RULE_OBJ = BS_PERM + "DATA_RULE_OBJ";
	public static final String DATA_PERM = BS_PERM + "DATA_PERM";
	public static final String DATA_RULE = BS_PERM + "DATA_RULE";
	public static final String FIELD_PERM_OBJ = BS_PERM + "FIELD_PERM_OBJ";
	public static final String FIELD_PERM = BS_PERM + "FIELD_PERM";
	public static final String OPERATION_RULE_OBJ = BS_PERM + "OPERATION_RULE_OBJ";
	public static final String OPERATION_RULE = BS_PERM + "OPERATION_RULE";
	public static final String ROLE = BS_PERM + "ROLE";
	public static final String ROLE_PERM = BS_PERM + "ROLE_PERM";
	public static final String USER = BS_PERM + "USER";
	public static final String USER_PERM = BS_PERM + "USER_PERM";
	public static final String USER_ROLE = BS_PERM + "USER_ROLE";
	public static final String DIS_FUN_PERM = BS_PERM + "DIS_FUN_PERM";
	public static final String USER_APP = BS_PERM + "USER_APP";
	public static final String USER_MENU = BS_PERM + "USER_MENU";
	public static final String SUPERUSER = BS_PERM + "SUPERUSER";
	public static final String ADMIN = BS_PERM + "ADMIN";
	// 有权限的维度对象
	public static final String HASPERMDIMOBJ = BS_PERM + "HASPERMDIMOBJ";

	public static final String CUSTOMPERMSERV = BS_PERM + "CUSTOM_PERMSERV";

	// 数据标识
	public static final String DATA_LOADED = "PERM_DATA_LOADED";

	// 日志
	private static Log logger = LogFactory.getLog(CacheMrgHelper.class);

	/**
	 * Reads the current account id from the cache key context. If the id is null or empty, it
	 * throws instead of building a type name that ends in "_" or "_null".
	 */
	private static String getAcctId() {
		String acctId = CacheKeyUtil.getAcctId();
		if (acctId == null || acctId.length() == 0)
			throw new RuntimeException(ResManager.loadKDString("当前数据中心为空.", "CacheMrg_0", "bos-permission-cache", new Object[0]));
		return acctId;
	}

	/**
	 * Example: getType4DataPermObj("1001") returns "BS_PERM_DATA_PERM_OBJ_1001". Every getType4
	 * builder and getHasPermDimObjs follow this prefix + "_" + id pattern.
	 */
	public static String getType4DataPermObj(String accountid) {
		return DATA_PERM_OBJ + "_" + accountid;
	}

	public static String getType4DataPerm(String accountid) {
		return DATA_PERM + "_" + accountid;
	}

	public static String getType4FieldPermObj(String accountid) {
		return FIELD_PERM_OBJ + "_" + accountid;
	}

	public static String getType4FieldPerm(String accountid) {
		return FIELD_PERM + "_" + accountid;
	}

	public static String getType4OperationRuleObj(String accountid) {
		return OPERATION_RULE_OBJ + "_" + accountid;
	}

	public static String getType4OperationRule(String accountid) {
		return OPERATION_RULE + "_" + accountid;
	}

	public static String getType4Role(String accountid) {
		return ROLE + "_" + accountid;
	}

	public static String getType4RolePerm(String accountid) {
		return ROLE_PERM + "_" + accountid;
	}

	public static String getType4User(String accountid) {
		return USER + "_" + accountid;
	}

	public static String getType4UserPerm(String accountid) {
		return USER_PERM + "_" + accountid;
	}

	public static String getType4UserRole(String accountid) {
		return USER_ROLE + "_" + accountid;
	}

	public static String getType4SuperUser(String accountid) {
		return SUPERUSER + "_" + accountid;
	}

	public static String getType4AdminUser(String accountid) {
		return ADMIN + "_" + accountid;
	}

	public static String getHasPermDimObjs(String accountid) {
		return HASPERMDIMOBJ + "_" + accountid;
	}

	public static String getType4DisFunPerm(String accountid) {
		return DIS_FUN_PERM + "_" + accountid;
	}

	public static String getType4UserApp(String accountid) {
		return USER_APP + "_" + accountid;
	}

	public static String getType4UserMenu(String accountid) {
		return USER_MENU + "_" + accountid;
	}

	/**
	 * Removes the 17 account-scoped types for the current account, then the entity caches. An
	 * exception from removeType or getAcctId is not caught. In the entity section, the first
	 * failure skips the remaining entities and is only logged, not rethrown.
	 */
	public static void clearAllCache() {
		String accountid = getAcctId();
		cache.removeType(getType4DataPermObj(accountid));
		cache.removeType(getType4DataPerm(accountid));
		cache.removeType(getType4FieldPerm(accountid));
		cache.removeType(getType4FieldPermObj(accountid));
		cache.removeType(getType4OperationRuleObj(accountid));
		cache.removeType(getType4OperationRule(accountid));
		cache.removeType(getType4Role(accountid));
		cache.removeType(getType4RolePerm(accountid));
		cache.removeType(getType4User(accountid));
		cache.removeType(getType4UserPerm(accountid));
		cache.removeType(getType4UserRole(accountid));
		cache.removeType(getType4SuperUser(accountid));
		cache.removeType(getType4AdminUser(accountid));
		cache.removeType(getType4DisFunPerm(accountid));
		cache.removeType(getType4UserApp(accountid));
		cache.removeType(getType4UserMenu(accountid));
		cache.removeType(getHasPermDimObjs(accountid));
		// 清除权限方案相关实体缓存
		try {
			clearDataEntityCache("perm_admin");
			clearDataEntityCache("perm_adminscheme");
			clearDataEntityCache("perm_bizrole");
			clearDataEntityCache("perm_dataperm");
			clearDataEntityCache("perm_datarule");
			clearDataEntityCache("perm_datarules");
			clearDataEntityCache("perm_disfunperm");
			clearDataEntityCache("perm_fieldperm");
			clearDataEntityCache("perm_operationrule");
			clearDataEntityCache("perm_director");
			clearDataEntityCache("perm_exceptrole");
			clearDataEntityCache("perm_exceptuser");
			clearDataEntityCache("perm_exceptusrgrp");
			clearDataEntityCache("perm_operationruleobj");
			clearDataEntityCache("perm_ctrltype");
			clearDataEntityCache("perm_role");
			clearDataEntityCache("perm_roledataperm");
			clearDataEntityCache("perm_roledatarules");
			clearDataEntityCache("perm_rolefieldperm");
			clearDataEntityCache("perm_roleperm");
			clearDataEntityCache("perm_superuser");
			clearDataEntityCache("perm_userdataperm");
			clearDataEntityCache("perm_userdatarules");
			clearDataEntityCache("perm_userfieldperm");
			clearDataEntityCache("perm_userperm");
			clearDataEntityCache("perm_userrole");
			clearDataEntityCache(ENTITY_CUSTOMPERMSERV);

		} catch (Exception e) {
			logger.error("清空权限缓存过程中发生异常：" + e.getMessage(), e);
		}
	}

	/**
	 * Looks up the entity metadata by its number and drops every cached row of that entity type.
	 */
	private static void clearDataEntityCache(String pEntityNum) {
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType(pEntityNum));
		cacheManager.removeByDt();
	}

	public static void clearCache(String type) {
		cache.removeType(type);
	}

	public static void clearCache(String type, String key) {
		cache.remove(type, key);
	}

	/**
	 * Removes several keys of one type in a single call.
	 */
	public static void clearCache(String type, String[] arrkeys) {
		cache.remove(type, arrkeys);
	}

	/**
	 * Uses the cache's own prefix lookup, so only the matching key names are fetched. The null and
	 * length checks skip the remove call when nothing matches.
	 */
	public static void clearCacheByPrekey(String type, String prefixkey) {
		List<String> keyList = cache.getKeysWithPrefix(type, prefixkey);
		if (keyList != null) {
			String[] arrKey = keyList.toArray(new String[0]);
			if (arrKey != null && arrKey.length > 0)
				cache.remove(type, arrKey);
		}
	}

	/**
	 * 清除key前缀匹配的缓存
	 * 
	 * @param type
	 * @param keyPrefix
	 */
	public static void clearCacheWithPrefix(String type, String keyPrefix) {
		// Unlike clearCacheByPrekey, this fetches every entry of the type with its value and
		// filters the keys locally with startsWith. An empty prefix matches every key. Example:
		// prefix "u1_" removes "u1_a" and "u1_b" but keeps "u10_a".
		Map<String, String> kvs = cache.getAll(type);
		List<String> list = new ArrayList<>();
		if (kvs != null && kvs.size() > 0) {
			for (String key : kvs.keySet()) {
				// 若key前缀相同则删除key
				if (key.startsWith(keyPrefix)) {
					list.add(key);
				}
			}
			if (!list.isEmpty()) {
				cache.remove(type, list.toArray(new String[list.size()]));
			}
		}
	}

	public static String getCache(String type, String key) {
		return cache.get(type, key);
	}

	/**
	 * 根据key的前缀获取缓存指定的key
	 * 
	 * @param type
	 * @param prefixKey
	 * @return
	 */
	public static List<String> getCacheKeyListByPrefixKey(String type, String prefixKey) {
		// Returns the cache's list as is. clearCacheByPrekey checks this list for null, so callers
		// should too.
		return cache.getKeysWithPrefix(type, prefixKey);
	}

	/**
	 * Each stored entry expires one day after it is written.
	 */
	public static void putCache(String type, String key, String value) {
		cache.put(type, key, value, EXPIRE_TIME);
	}

	/**
	 * Bulk write of a whole map into one type, with the same one-day expiry.
	 */
	public static void putCache(String type, Map<String, String> values) {
		cache.put(type, values, EXPIRE_TIME);
	}

	/**
	 * Returns every entry of the type. clearCacheWithPrefix checks this map for null before using
	 * it.
	 */
	public static Map<String, String> getCache(String type) {
		return cache.getAll(type);
	}

	/**
	 * Stores the marker as the value so a later read can tell "already loaded, nothing to store"
	 * from "never loaded". This put overload takes no expiry argument.
	 */
	public static void loaded(String type, String key) {
		cache.put(type, key, DATA_LOADED);
	}

	/**
	 * True only for a non-empty value other than the marker. Examples: null gives false,
	 * "PERM_DATA_LOADED" gives false, "[1,2]" gives true.
	 */
	public static boolean isData(String value) {
		if (value == null || value.length() == 0)
			return false;
		return !value.equals(DATA_LOADED);
	}

	/**
	 * True for both the marker and real data. Only null or empty means the key was never loaded or
	 * has expired.
	 */
	public static boolean isLoaded(String value) {
		return !(value == null || value.length() == 0);
	}

	public static boolean isNotLoaded(String value) {
		return !isLoaded(value);
	}

	/**
	 * Sets the expiry of the whole type at once, rather than of a single key.
	 */
	public static void expireAfter(String type, int seconds) {
		cache.expireAfter(type, seconds);
	}

}

package kd.bos.permission.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * Stand-in for the host platform: the cache of operation-rule objects, kept in the PERMISSION region of the
 * shared cache under the types "BS_PERM_<kind>_<account id>".
 */
public class OperationRuleObjCache {

    private static final String[] KINDS = {"OPERATION_RULE_OBJ"};

    /** Drops every cached entry of this cache for the current account. */
    public static void removeAllCache() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PERMISSION");
        for (String kind : KINDS) {
            cache.removeType("BS_PERM_" + kind + "_" + CacheKeyUtil.getAcctId());
        }
    }
}

package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/** Stand-in for the host platform: parts of cache keys taken from the current request. */
public class CacheKeyUtil {

    /** The account (data center) of the current request. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}

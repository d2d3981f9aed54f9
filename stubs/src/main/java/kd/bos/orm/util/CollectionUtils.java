package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/** Stand-in for the host platform: null-safe collection checks. */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}

/*
 * Each region name gets one MemoryCache, made on first request and kept for the life of the JVM.
 * Expiry is lazy: an expired type or value is dropped only when a later call on that type looks at
 * it. expireAfter sets nothing on a type with no entry in the cache.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform: the cache factory. Its distributed sessionless caches live in this
 * JVM's memory, one a region; every value may carry an expiry time, and so may a whole type.
 */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    /** Values by type and key, each with its deadline (Long.MAX_VALUE: none). */
    private static final class MemoryCache implements DistributeSessionlessCache {

        private final Map<String, Map<String, Object[]>> types = new LinkedHashMap<>();
        private final Map<String, Long> typeDeadlines = new ConcurrentHashMap<>();

        private static long deadline(int seconds) {
            return System.currentTimeMillis() + seconds * 1000L;
        }

        /** The live values of a type, after dropping what has expired. */
        private Map<String, Object[]> live(String type, boolean create) {
            long now = System.currentTimeMillis();
            Long typeDeadline = typeDeadlines.get(type);
            if (typeDeadline != null && typeDeadline <= now) {
                types.remove(type);
                typeDeadlines.remove(type);
            }
            Map<String, Object[]> values = types.get(type);
            if (values != null) {
                // A value is gone once its deadline is reached: with a timeout of 0 the deadline
                // is the current millisecond, so the next read already drops it.
                values.values().removeIf(v -> (Long) v[1] <= now);
            } else if (create) {
                values = new LinkedHashMap<>();
                types.put(type, values);
            }
            return values;
        }

        @Override
        public synchronized void put(String type, String key, String value) {
            live(type, true).put(key, new Object[]{value, Long.MAX_VALUE});
        }

        @Override
        public synchronized void put(String type, String key, String value, int timeoutSeconds) {
            live(type, true).put(key, new Object[]{value, deadline(timeoutSeconds)});
        }

        @Override
        public synchronized void put(String type, Map<String, String> keyValues, int timeoutSeconds) {
            Map<String, Object[]> values = live(type, true);
            keyValues.forEach((k, v) -> values.put(k, new Object[]{v, deadline(timeoutSeconds)}));
        }

        @Override
        public synchronized String get(String type, String key) {
            Map<String, Object[]> values = live(type, false);
            Object[] v = values == null ? null : values.get(key);
            return v == null ? null : (String) v[0];
        }

        @Override
        public synchronized Map<String, String> getAll(String type) {
            Map<String, String> all = new LinkedHashMap<>();
            Map<String, Object[]> values = live(type, false);
            if (values != null) {
                values.forEach((k, v) -> all.put(k, (String) v[0]));
            }
            return all;
        }

        @Override
        public synchronized List<String> getKeysWithPrefix(String type, String prefix) {
            List<String> keys = new ArrayList<>();
            for (String key : getAll(type).keySet()) {
                if (key.startsWith(prefix)) {
                    keys.add(key);
                }
            }
            return keys;
        }

        @Override
        public synchronized void remove(String type, String key) {
            Map<String, Object[]> values = live(type, false);
            if (values != null) {
                values.remove(key);
            }
        }

        @Override
        public synchronized void remove(String type, String[] keys) {
            for (String key : keys) {
                remove(type, key);
            }
        }

        @Override
        public synchronized void removeType(String type) {
            types.remove(type);
            typeDeadlines.remove(type);
        }

        @Override
        public synchronized void expireAfter(String type, int seconds) {
            if (live(type, false) != null) {
                typeDeadlines.put(type, deadline(seconds));
            }
        }
    }
}

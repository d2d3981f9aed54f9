package kd.bos.cache;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform: a shared cache of text values, grouped by type, with no session.
 * A lifetime is in seconds; a value or type past its lifetime is gone.
 */
public interface DistributeSessionlessCache {

    void put(String type, String key, String value);

    void put(String type, String key, String value, int timeoutSeconds);

    void put(String type, Map<String, String> keyValues, int timeoutSeconds);

    String get(String type, String key);

    Map<String, String> getAll(String type);

    List<String> getKeysWithPrefix(String type, String prefix);

    void remove(String type, String key);

    void remove(String type, String[] keys);

    void removeType(String type);

    /** The whole type expires after this many seconds. */
    void expireAfter(String type, int seconds);
}

package kd.bos.form;

import java.util.Map;

/** Stand-in for the host platform: a page-scoped string cache. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();
}

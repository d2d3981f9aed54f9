package kd.hr.hbp.common.cache;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Stand-in for the HR base platform: a typed view of a page cache. Strings are kept as they are,
 * other values as JSON; a null value leaves nothing under the key.
 */
public class HRPageCache {

    private static final ObjectMapper JSON = new ObjectMapper();
    private final IPageCache pageCache;

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public HRPageCache(IFormView view) {
        this(view.getService(IPageCache.class));
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else if (value instanceof String) {
            pageCache.put(key, (String) value);
        } else {
            try {
                pageCache.put(key, JSON.writeValueAsString(value));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    public <T> T get(String key, Class<T> type) {
        String value = pageCache.get(key);
        if (value == null || type == String.class || type == Object.class) {
            return type.cast(value);
        }
        try {
            return JSON.readValue(value, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}

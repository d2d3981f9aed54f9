package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: the data cache of one entity's objects. The stand-in ORM (and
 * BusinessDataServiceHelper.loadSingleFromCache) reads the database every time and keeps no objects,
 * so after removeByDt the next read sees the stored rows, as the host's does.
 */
public class DataEntityCacheManager {

    private final DynamicObjectType type;

    public DataEntityCacheManager(DynamicObjectType type) {
        if (type == null) {
            throw new IllegalArgumentException("entity type is null");
        }
        this.type = type;
    }

    /** Drops the cached objects of this entity: the stand-in holds none. */
    public void removeByDt() {
        // nothing is cached for type
    }
}

package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the host platform: the type of a main entity, with its entries. */
public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }

    /** The entity itself and each of its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicProperty p : getProperties()) {
            if (p.isEntry()) {
                all.put(p.getName(), (EntityType) p.getEntryType());
            }
        }
        return all;
    }
}

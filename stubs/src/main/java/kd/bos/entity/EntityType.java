package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform: an entity or entry type that can make new objects. */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}

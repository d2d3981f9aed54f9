package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the HR base platform: copies the values of one object into another, by property
 * name, the id included. Entry rows are copied into new rows of the target's entry. A property the
 * target's type lacks is left out; a reference is copied as its id.
 */
public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, null, null);
    }

    /** As copy(source, target), leaving out the names in ignore and renaming by transMap (source name to target name). */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignore, Map<String, String> transMap) {
        Set<String> skip = ignore == null ? Collections.emptySet() : ignore;
        Map<String, String> rename = transMap == null ? Collections.emptyMap() : transMap;
        DynamicObjectType targetType = target.getDynamicObjectType();
        for (String name : source.getPropertyNames().toArray(new String[0])) {
            String to = rename.getOrDefault(name, name);
            DynamicProperty p = targetType == null ? null : targetType.getProperty(to);
            if (skip.contains(name) || (targetType != null && p == null)) {
                continue;
            }
            Object value = source.getRaw(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(p == null ? null : p.getEntryType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copied = new DynamicObject(p == null ? row.getDynamicObjectType() : p.getEntryType());
                    copy(row, copied);
                    rows.add(copied);
                }
                target.set(to, rows);
            } else {
                target.set(to, value);
            }
        }
    }
}

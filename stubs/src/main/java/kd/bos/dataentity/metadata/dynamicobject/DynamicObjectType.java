package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: the type of a DynamicObject, read from the entity metadata files
 * (metadata/*.ent, see EntityMetadataCache): name, table, DB route, key column and properties. An
 * entry type also knows the column that points at its parent row.
 */
public class DynamicObjectType {

    private final String name;
    private String table;
    private String route = "hbss";
    private String parentColumn;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return table;
    }

    public void setAlias(String table) {
        this.table = table;
    }

    public String getDBRouteKey() {
        return route;
    }

    public void setDBRouteKey(String route) {
        this.route = route;
    }

    /** For an entry type: the column holding the parent row's id; null for a main entity. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }

    @Override
    public String toString() {
        return name;
    }
}

package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the host platform: one field of an entity type with its kind (text, mlang, long, int,
 * decimal, bool, date, ref, entry), its column and, for a reference, the entity it points to.
 */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String column;
    private final String target;
    private DynamicObjectType entryType;

    public DynamicProperty(String name, String kind, String column, String target) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.target = target;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }

    /** The entity a reference points to. */
    public String getTarget() {
        return target;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public void setEntryType(DynamicObjectType entryType) {
        this.entryType = entryType;
    }

    /** The value a new object holds before anything is set. */
    public Object defaultValue() {
        switch (kind) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "bool":
                return Boolean.FALSE;
            case "decimal":
                return java.math.BigDecimal.ZERO;
            default:
                return null;
        }
    }
}

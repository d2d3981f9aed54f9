package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host platform: metadata of an entity field: key, id, name and default value. */
public class Field {

    private String key;
    private String id;
    private LocaleString name;
    private Object defValue;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public Object getDefValue() { return defValue; }
    public void setDefValue(Object defValue) { this.defValue = defValue; }
}

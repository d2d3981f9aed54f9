package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the host platform: a boolean property of an entity type; dbIgnore: kept on the page only, not stored. */
public class BooleanProp {

    private String name;
    private LocaleString displayName;
    private boolean dbIgnore;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public LocaleString getDisplayName() { return displayName; }
    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
    public boolean isDbIgnore() { return dbIgnore; }
    public void setDbIgnore(boolean dbIgnore) { this.dbIgnore = dbIgnore; }
}

package kd.bos.entity.datamodel;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the host platform: a plain page model over one data object of the form's entity
 * type. A field belongs to the entry whose row type declares it, otherwise to the header; header
 * fields added to the page at run time (dynamic fields) are kept on the object too.
 */
public class DataModel implements IDataModel {

    private final DynamicObject data;

    public DataModel(DynamicObjectType type) {
        this.data = new DynamicObject(type);
    }

    /** The page's data: header values and entry rows. */
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public void setValue(String key, Object value) {
        // No property-change event fires here, unlike the platform's model, which passes each
        // setValue on to the form's plugins.
        data.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            data.set(key, value);
        } else {
            getEntryEntity(entry).get(rowIndex).set(key, value);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("seq", rows.size() + 1);
            indexes[i] = rows.size();
            rows.add(row);
        }
        return indexes;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    private String entryOf(String key) {
        for (DynamicProperty p : data.getDynamicObjectType().getProperties()) {
            if (p.isEntry() && p.getEntryType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }
}

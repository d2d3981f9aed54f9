package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in for the host platform: the data model of a page: header values and entry rows. */
public interface IDataModel {

    /** Sets a header field. */
    void setValue(String key, Object value);

    /** Sets a field of the row at rowIndex of the entry that holds the field. */
    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    /** Appends rowCount new rows; gives their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    /** Removes every row of the entry. */
    void deleteEntryData(String entryKey);
}

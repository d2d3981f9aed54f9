package kd.hr.hbp.common.history.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the HR base platform: one change for the history service: the event that makes it,
 * the business object as it is to be, and the field of the object holding the effective date.
 */
public class HistoryObjectInfoMdoel {

    private final DynamicObject eventObject;
    private final DynamicObject dataObject;
    private final String bsedFieldName;

    public HistoryObjectInfoMdoel(DynamicObject eventObject, DynamicObject dataObject, String bsedFieldName) {
        this.eventObject = eventObject;
        this.dataObject = dataObject;
        this.bsedFieldName = bsedFieldName;
    }

    public DynamicObject getEventObject() {
        return eventObject;
    }

    public DynamicObject getDataObject() {
        return dataObject;
    }

    public String getBsedFieldName() {
        return bsedFieldName;
    }
}

package kd.hr.hbp.common.history.model;

/**
 * Stand-in for the HR base platform: how an entity keeps its history: the history entity, its
 * version field, the field holding a version's effective (start) date, and the handler's name.
 */
public class HistoryEntityModel {

    private String entityType;
    private String hisEntityNumber;
    private String hisVerFieldName;
    private String bsedFieldName;
    private String hisHandlerName;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    public void setHisEntityNumber(String hisEntityNumber) {
        this.hisEntityNumber = hisEntityNumber;
    }

    public String getHisVerFieldName() {
        return hisVerFieldName;
    }

    public void setHisVerFieldName(String hisVerFieldName) {
        this.hisVerFieldName = hisVerFieldName;
    }

    public String getBsedFieldName() {
        return bsedFieldName;
    }

    public void setBsedFieldName(String bsedFieldName) {
        this.bsedFieldName = bsedFieldName;
    }

    public String getHisHandlerName() {
        return hisHandlerName;
    }

    public void setHisHandlerName(String hisHandlerName) {
        this.hisHandlerName = hisHandlerName;
    }
}

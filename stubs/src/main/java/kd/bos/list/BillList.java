package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform: the list control: its filters, rows and selection. */
public class BillList extends Control {

    private List<QFilter> filters = new ArrayList<>();
    private DynamicObject[] rows = new DynamicObject[0];
    private ListSelectedRow currentSelectedRowInfo;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key) {
        super(key);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        this.currentSelectedRowInfo = row;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public DynamicObject[] getRows() {
        return rows;
    }

    void setData(List<QFilter> filters, DynamicObject[] rows) {
        this.filters = filters;
        this.rows = rows;
    }
}

/*
 * Holds the record id and two statuses in plain fields, with no checks.
 */
package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

/** Stand-in for the host platform: what a base-data form is opened with (record, status). */
public class BaseShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;
    private OperationStatus status;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}

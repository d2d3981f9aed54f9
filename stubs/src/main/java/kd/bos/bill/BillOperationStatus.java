package kd.bos.bill;

/** Stand-in for the host platform: the status a bill form opens in. */
public enum BillOperationStatus {
    EDIT, VIEW
}

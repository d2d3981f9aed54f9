package kd.bos.bill;

/** Stand-in for the host platform: the status a form opens in. */
public enum OperationStatus {
    ADDNEW
}

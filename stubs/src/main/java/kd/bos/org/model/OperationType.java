package kd.bos.org.model;

/** Stand-in for the host platform: what an org param asks the org service to do with an org in a view. */
public enum OperationType {
    addDuty, deleteDuty, enableDuty, update
}

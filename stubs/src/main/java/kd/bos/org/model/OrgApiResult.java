package kd.bos.org.model;

/** Stand-in for the host platform: the answer of the org service; the messages of what failed. */
public class OrgApiResult {

    private boolean success;
    private String errorMsg;

    public OrgApiResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /** Records a failure: the result is then unsuccessful and the message is added. */
    public void addError(String message) {
        success = false;
        errorMsg = errorMsg == null ? message : errorMsg + "\n" + message;
    }
}

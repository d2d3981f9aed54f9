package kd.hr.hbp.common.model;

import java.util.Map;

/**
 * Stand-in for the HR base platform: the answer of a business app's init service: whether the whole
 * call succeeded, and a result per data id.
 */
public class InitApiResult {

    private final boolean success;
    private final Map<String, InitResult> data;

    public InitApiResult(boolean success, Map<String, InitResult> data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<String, InitResult> getData() {
        return data;
    }

    /** The result for one data id. */
    public static class InitResult {

        private final boolean success;
        private final String msg;

        public InitResult(boolean success, String msg) {
            this.success = success;
            this.msg = msg;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }
    }
}

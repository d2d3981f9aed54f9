package kd.bos.form.operate;

/** Stand-in for the host platform: an operation of a page, named by its key. */
public class FormOperate {

    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}

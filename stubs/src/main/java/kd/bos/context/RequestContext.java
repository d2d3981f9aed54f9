package kd.bos.context;

/** Stand-in for the host platform: the context of the current request (the host sets the user). */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String userId;
    private String accountId = "0";
    private Lang lang = Lang.zh_CN;

    /** The languages of a request; the name is the locale id of multi-language rows. */
    public enum Lang { zh_CN, zh_TW, en_US }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}

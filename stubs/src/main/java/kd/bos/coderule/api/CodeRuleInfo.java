package kd.bos.coderule.api;

/** Stand-in for the host platform: a code rule, a prefix followed by a running number of a fixed length. */
public class CodeRuleInfo {

    private final String entityNumber;
    private final String prefix;
    private final int serialLength;

    public CodeRuleInfo(String entityNumber, String prefix, int serialLength) {
        this.entityNumber = entityNumber;
        this.prefix = prefix;
        this.serialLength = serialLength;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }
}

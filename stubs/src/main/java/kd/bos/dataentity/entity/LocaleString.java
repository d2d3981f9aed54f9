package kd.bos.dataentity.entity;

/** Stand-in for the host platform: a text in the current language (one language here). */
public class LocaleString {

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

package kd.bos.dataentity.utils;

/** Stand-in for the host platform: null-safe string checks. */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}

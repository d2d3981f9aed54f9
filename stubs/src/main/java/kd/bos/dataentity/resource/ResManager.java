package kd.bos.dataentity.resource;

/** Stand-in for the host platform: the resource service. One language here: the text comes back as given. */
public class ResManager {

    /**
     * Ignores resourceId, systemType and args, unlike the platform, which looks the text up by
     * resourceId.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}

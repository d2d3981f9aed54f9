package kd.hr.hbp.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Stand-in for the HR base platform: reads JSON text into a value of the given class (Jackson). */
public class HRJSONUtils {

    private static final ObjectMapper JSON = new ObjectMapper();

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSON.readValue(json, type);
    }
}

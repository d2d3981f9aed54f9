package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: JSON of plain values (maps, lists, sets, numbers, texts) with
 * Jackson. A DynamicObject is written as its property values, a reference as its id. A null text
 * reads as null.
 */
public class SerializationUtils {

    private static final ObjectMapper JSON = new ObjectMapper().registerModule(new SimpleModule()
            .addSerializer(DynamicObject.class, new JsonSerializer<DynamicObject>() {
                @Override
                public void serialize(DynamicObject o, JsonGenerator gen, SerializerProvider sp) throws IOException {
                    gen.writeStartObject();
                    for (String name : o.getPropertyNames()) {
                        gen.writeFieldName(name);
                        sp.defaultSerializeValue(o.getRaw(name), gen);
                    }
                    gen.writeEndObject();
                }
            }));

    public static String toJsonString(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return JSON.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

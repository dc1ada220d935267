/*
 * Writes a tree of values as JSON through Android's JsonWriter. write tests each value in a fixed
 * order: null, string, boolean, number, map and iterable, then an encoder looked up by exact class
 * in objectEncoders, then in valueEncoders, and last the fallback. An encoder returns a
 * replacement value that write handles by recursing, so the recursion ends when an encoder yields
 * one of the built-in kinds. Call finish after the last write to flush the output.
 */
package json;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.function.Function;

/** Writes an object as JSON through the encoders of a JsonEncoderConfig. */
public final class JsonEncoderContext {
    public final Writer writer;
    private final JsonWriter json;
    private final Map<Class<?>, Function<Object, Object>> objectEncoders;
    private final Map<Class<?>, Function<Object, Object>> valueEncoders;
    private final Function<Object, Object> fallbackEncoder;
    private final boolean ignoreNullValues;

    public JsonEncoderContext(Writer writer, Map<Class<?>, Function<Object, Object>> objectEncoders,
            Map<Class<?>, Function<Object, Object>> valueEncoders, Function<Object, Object> fallbackEncoder,
            boolean ignoreNullValues) {
        this.writer = writer;
        this.json = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    public JsonEncoderContext write(Object value) throws IOException {
        if (value == null) {
            json.nullValue();
        } else if (value instanceof String) {
            json.value((String) value);
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof Map) {
            // Keys are written with String.valueOf, so a key of 3 becomes "3" and a null key
            // becomes "null".
            json.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A null value is left out when the config ignores nulls.
                if (entry.getValue() == null && ignoreNullValues) continue;
                json.name(String.valueOf(entry.getKey()));
                write(entry.getValue());
            }
            json.endObject();
        } else if (value instanceof Iterable) {
            json.beginArray();
            for (Object item : (Iterable<?>) value) {
                write(item);
            }
            json.endArray();
        } else if (objectEncoders.containsKey(value.getClass())) {
            write(objectEncoders.get(value.getClass()).apply(value));
        } else if (valueEncoders.containsKey(value.getClass())) {
            write(valueEncoders.get(value.getClass()).apply(value));
        } else {
            // JsonEncoderConfig's fallbackEncoder throws EncodeException naming the class, so an
            // unencodable value stops the write partway through, with the JSON already written
            // left incomplete.
            write(fallbackEncoder.apply(value));
        }
        return this;
    }

    /** Flushes what was written; the writer stays open. */
    public void finish() throws IOException {
        json.flush();
    }
}

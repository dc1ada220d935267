package json;

import encoders.EncodeException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * How JsonEncoderContext writes objects: each class maps to a function giving a JSON-ready value
 * (a map, a list, a string, a number, a boolean or null).
 */
public final class JsonEncoderConfig {
    public final Map<Class<?>, Function<Object, Object>> objectEncoders = new HashMap<>();
    public final Map<Class<?>, Function<Object, Object>> valueEncoders = new HashMap<>();
    /** Used for a class that has no encoder: it refuses the value. */
    public final Function<Object, Object> fallbackEncoder = value -> {
        throw new EncodeException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    };
    public boolean ignoreNullValues;
}

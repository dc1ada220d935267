/*
 * Static helpers that each throw IllegalStateException as soon as they are called, so none of them
 * ever returns normally.
 */
package app.channel;

/**
 * State checks that fail with IllegalStateException.
 */
public class Preconditions {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * The message is the prefix followed by the value as string concatenation renders it, so a
     * null value gives prefix plus "null".
     */
    public static void failWith(Object value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }

    public static void checkState(String message) {
        throw new IllegalStateException(message);
    }
}

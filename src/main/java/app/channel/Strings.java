package app.channel;

public final class Strings {
    private Strings() {
    }

    /** For example withPrefix(7, "other_") gives "other_7". */
    public static String withPrefix(int value, String prefix) {
        return prefix + value;
    }
}

package lang;

/** The value of a step that succeeded with nothing to return. */
public final class Empty {
    public static final Empty INSTANCE = new Empty();

    private Empty() {
    }
}

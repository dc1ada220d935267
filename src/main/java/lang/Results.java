package lang;

public final class Results {
    private Results() {
    }

    /** The exception a Failure holds; null for any other result. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}

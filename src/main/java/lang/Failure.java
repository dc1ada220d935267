package lang;

/** A result that holds the exception a step threw instead of its value. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}

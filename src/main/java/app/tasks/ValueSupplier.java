package app.tasks;

/** Computes a value; may throw. */
public interface ValueSupplier {
    Object get() throws Exception;
}

package app.result;

/** Receives the value a background job produced. */
public interface ResultCallback {
    void onResult(Object value);
}

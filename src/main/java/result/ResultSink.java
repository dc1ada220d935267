package result;

/** Receives a result together with the code it was posted under. */
public interface ResultSink {
    void deliver(int code, Object result);
}

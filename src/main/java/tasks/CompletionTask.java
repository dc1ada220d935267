package tasks;

import java.util.ArrayList;
import java.util.List;

/** A result that arrives later: a value or an exception, set once, with listeners told when it does. */
public class CompletionTask {
    private boolean complete;
    private Object result;
    private Exception exception;
    private final List<CompletionListener> listeners = new ArrayList<>();

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    /** Tells listener when the task finishes, or at once when it already has. */
    public CompletionTask addListener(CompletionListener listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onResult(this);
        return this;
    }

    /** Finishes the task with a value or an exception; false when it was already finished. */
    public boolean finish(Object value, Exception failure) {
        List<CompletionListener> toTell;
        synchronized (this) {
            if (complete) return false;
            complete = true;
            result = value;
            exception = failure;
            toTell = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (CompletionListener listener : toTell) {
            listener.onResult(this);
        }
        return true;
    }
}

package app.async;

import tasks.CompletionTask;

/** The writing side of a CompletionTask: finishes it once. */
public final class Completer {
    public final CompletionTask task = new CompletionTask();

    public boolean complete(Object value) {
        return task.finish(value, null);
    }

    public boolean fail(Exception exception) {
        return task.finish(null, exception);
    }
}

package app.executor;

import android.os.StrictMode;

/** The priority and StrictMode policy a worker thread runs with; a null policy keeps the thread's own. */
public final class ThreadConfig {
    public final int priority;
    public final StrictMode.ThreadPolicy policy;

    public ThreadConfig(int priority, StrictMode.ThreadPolicy policy) {
        this.priority = priority;
        this.policy = policy;
    }
}

package app.components;

import app.provider.ValueProvider;
import app.result.ResultCallback;

/** A provider whose value source is given later, once. */
public final class LazyProvider implements ValueProvider {
    /** Stands in for the source until one is provided; it gives null. */
    public static final ValueProvider UNSET = () -> null;

    public volatile ValueProvider provider = UNSET;
    /** Waits for the source to be provided, is handed it then, and is cleared. */
    public volatile ResultCallback deferred;

    public LazyProvider(ResultCallback deferred) {
        this.deferred = deferred;
    }

    @Override
    public Object get() {
        return provider.get();
    }
}

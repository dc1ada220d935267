package app.components;

import app.provider.ValueProvider;

/** A provider whose value source is given later, once. */
public final class LazyProvider implements ValueProvider {
    /** Stands in for the source until one is provided; it gives null. */
    public static final ValueProvider UNSET = () -> null;

    public volatile ValueProvider provider = UNSET;
    /** What waits for the source to be provided; cleared when it is. */
    public volatile Object deferred;

    public LazyProvider(Object deferred) {
        this.deferred = deferred;
    }

    @Override
    public Object get() {
        return provider.get();
    }
}

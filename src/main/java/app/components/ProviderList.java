package app.components;

import app.provider.ValueProvider;

import java.util.ArrayList;
import java.util.List;

/** Values from providers: they wait in waiting until the list is resolved, then go to provided. */
public final class ProviderList {
    /** Null until resolve. */
    public List<Object> provided;
    public final List<ValueProvider> waiting = new ArrayList<>();

    /** Gets the value of every waiting provider; later providers are got as they come. */
    public synchronized void resolve() {
        if (provided != null) return;
        provided = new ArrayList<>();
        for (ValueProvider value : waiting) {
            provided.add(value.get());
        }
        waiting.clear();
    }
}

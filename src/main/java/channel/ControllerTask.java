/*
 * Guarded work that runs the store's clean-up and returns whatever cleanUp returns as its result.
 */
package channel;

import persistence.TaskQueue;

import synchronization.GuardedWork;

/** Kind 1: drops the expired events of the store. */
public final class ControllerTask implements GuardedWork {
    public final TaskQueue store;
    public final int kind;

    public ControllerTask(TaskQueue store, int kind) {
        this.store = store;
        this.kind = kind;
    }

    @Override
    public Object execute() {
        return store.cleanUp();
    }
}

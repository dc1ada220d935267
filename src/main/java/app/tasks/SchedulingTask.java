/*
 * Guarded work that writes one event for its context to the scheduler's store, and then asks for
 * upload attempt 1.
 */
package app.tasks;

import app.events.EventData;
import app.events.ServerHandle;
import app.scheduling.EventScheduler;

import synchronization.GuardedWork;

/** Kind 1: stores an event and schedules the first upload attempt of its context. */
public final class SchedulingTask implements GuardedWork {
    public final EventScheduler scheduler;
    public final ServerHandle handle;
    public final EventData data;
    public final int kind;

    public SchedulingTask(EventScheduler scheduler, ServerHandle handle, EventData data, int kind) {
        this.scheduler = scheduler;
        this.handle = handle;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public Object execute() {
        scheduler.guard.persist(handle, data);
        // Attempt 1 has no delay. With force off, an attempt-1 job already pending for the same
        // backend is kept rather than replaced.
        scheduler.jobs.schedule(handle, 1, false);
        return null;
    }
}

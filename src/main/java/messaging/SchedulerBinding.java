package messaging;

/** The event store and the job scheduler that works through it. */
public final class SchedulerBinding {
    public final Object store;
    public final Object scheduler;

    public SchedulerBinding(Object store, Object scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }
}

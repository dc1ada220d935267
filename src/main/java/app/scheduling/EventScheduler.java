/*
 * Holds what the scheduling tasks share: a registry of backends by name, the event store that
 * persists events, and the job scheduler that queues upload attempts.
 */
package app.scheduling;

import app.backends.BackendEntry;
import app.channel.TransportJob;

import persistence.TaskQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/** Takes events for the registered backends, stores them and schedules their upload. */
public final class EventScheduler {
    public static final Logger logger = Logger.getLogger(EventScheduler.class.getName());

    public final Map<String, BackendEntry> backendRegistry = new HashMap<>();
    public final TaskQueue guard;
    public final TransportJob jobs;

    public EventScheduler(TaskQueue guard, TransportJob jobs) {
        this.guard = guard;
        this.jobs = jobs;
    }
}

/*
 * Runs one of three jobs picked by kind from three untyped slots. Kind 0 posts a delay result map
 * to a callback, kind 1 lets a messaging service handle an intent and then completes a completer,
 * and any other kind looks up a transport backend for an event and submits a scheduling task. The
 * four-argument public constructor always builds that last kind.
 */
package app.support;

import android.content.Intent;

import app.async.Completer;
import app.backends.BackendEntry;
import app.channel.Preconditions;
import app.collect.Maps;
import app.events.EventData;
import app.events.ServerHandle;
import app.result.ResultCallback;
import app.scheduling.EventScheduler;
import app.tasks.SchedulingTask;
import app.transport.BackendFactory;
import app.tuple.Pair;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.logging.Logger;

public final class EventTask implements Runnable {
    private final int kind;
    private final Object first;
    private final Object second;
    private final Object third;

    public EventTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public EventTask(EventScheduler scheduler, ServerHandle handle, Preconditions unused, EventData data) {
        this(scheduler, handle, data);
    }

    private EventTask(EventScheduler scheduler, ServerHandle handle, EventData data) {
        this.kind = 2;
        this.first = scheduler;
        this.second = handle;
        this.third = data;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                ResultCallback callback = (ResultCallback) first;
                Long delayMs = (Long) second;
                String error = (String) third;
                // The delayMs and error keys match the timeout map in TimeoutResultTask, so the
                // callback gets one shape for success, failure and timeout.
                callback.onResult(
                        Maps.of(
                                new Pair("delayMs", delayMs),
                                new Pair("error", error)));
                return;
            }
            case 1: {
                FirebaseMessagingService service = (FirebaseMessagingService) first;
                Intent intent = (Intent) second;
                Completer completer = (Completer) third;
                try {
                    service.handleIntent(intent);
                } finally {
                    completer.complete(null);
                }
                return;
            }
            default: {
                EventScheduler scheduler = (EventScheduler) first;
                ServerHandle handle = (ServerHandle) second;
                String type = handle.backend;
                EventData data = (EventData) third;
                Logger logger = EventScheduler.logger;
                try {
                    BackendEntry entry = scheduler.backendRegistry.get(type);
                    // An unregistered backend is only logged, and the event is dropped.
                    if (entry == null) {
                        String message = "Transport backend '" + type + "' is not registered";
                        logger.warning(message);
                    } else {
                        // The registry entry is cast to BackendFactory to decorate the event,
                        // which is then submitted to the guard as a kind 1 SchedulingTask.
                        EventData decorated = ((BackendFactory) entry).decorate(data);
                        scheduler.guard.submit(new SchedulingTask(scheduler, handle, decorated, 1));
                    }
                } catch (Exception e) {
                    // Any exception, including a failed cast, is logged with its message, and the
                    // event is dropped.
                    logger.warning("Error scheduling event " + e.getMessage());
                }
            }
        }
    }
}

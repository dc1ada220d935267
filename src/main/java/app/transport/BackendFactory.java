package app.transport;

import app.backends.BackendEntry;
import app.events.EventData;

/** A backend that adds its own fields to an event before the event is stored. */
public interface BackendFactory extends BackendEntry {
    EventData decorate(EventData data);
}

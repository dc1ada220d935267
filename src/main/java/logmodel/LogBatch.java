package logmodel;

import app.events.EventData;

import java.util.List;

/** The events of one upload. */
public final class LogBatch {
    public final List<EventData> events;

    public LogBatch(List<EventData> events) {
        this.events = events;
    }
}

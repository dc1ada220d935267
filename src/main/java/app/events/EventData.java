package app.events;

import java.util.LinkedHashMap;
import java.util.Map;

/** One log event: its fields, and its row id once it is stored (-1 before). */
public final class EventData {
    public final Map<String, Object> fields;
    public final long rowId;

    public EventData(Map<String, Object> fields) {
        this(fields, -1);
    }

    public EventData(Map<String, Object> fields, long rowId) {
        this.fields = fields;
        this.rowId = rowId;
    }

    /** A copy with the extra fields added. */
    public EventData with(Map<String, Object> extra) {
        Map<String, Object> copy = new LinkedHashMap<>(fields);
        copy.putAll(extra);
        return new EventData(copy, rowId);
    }
}

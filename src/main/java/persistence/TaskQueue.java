/*
 * Keeps log events in SQLite until they are uploaded, together with per-backend drop counts and
 * one row holding the last metrics upload time. persist finds or creates the transport_contexts
 * row for a backend and inserts the event's fields as JSON, stamped with the clock's time.
 * loadBatch reads a backend's rows back into EventData, delete removes them by row id, and cleanUp
 * expires old ones. submit and runInTransaction run work in one database transaction and commit
 * only when the work returns normally. Every method reaches the database through getDatabase, so a
 * store that cannot be opened surfaces as ServiceException.
 */
package persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.events.EventData;
import app.events.ServerHandle;

import error.ServiceException;

import functions.StoreFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import synchronization.GuardedWork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The store of log events waiting for upload. It is also the guard: work submitted to it runs
 * inside one transaction.
 */
public class TaskQueue extends SQLiteOpenHelper {
    /** Events older than this are dropped by cleanUp. */
    public static final long RETENTION_MS = 7L * 24 * 60 * 60 * 1000;
    /** The log_event_dropped reason of an event that expired before it was sent. */
    public static final int REASON_EXPIRED = 1;

    /**
     * Source of every timestamp here: event times, the expiry cutoff and the initial metrics time.
     */
    public final Clock clock;

    public TaskQueue(Context context, String name, Clock clock) {
        // Schema version 1 with no cursor factory; a null name gives an in-memory database.
        super(context, name, null, 1);
        this.clock = clock;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL UNIQUE)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL,"
                + " timestamp_ms INTEGER NOT NULL, payload TEXT NOT NULL)");
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL,"
                + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
        // Seeds the single state row with the creation time, so last_metrics_upload_ms has a value
        // before any upload.
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[] {clock.getTime()});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The open database; a database that cannot be opened throws ServiceException. */
    public SQLiteDatabase getDatabase() {
        try {
            // The first call creates the schema through onCreate; an open failure, such as a path
            // whose parent is a regular file, is rethrown as ServiceException.
            return getWritableDatabase();
        } catch (SQLiteException e) {
            throw new ServiceException("Couldn't open the event store", e);
        }
    }

    public Object runInTransaction(StoreFunction function) {
        // getDatabase runs again inside the work, and SQLiteOpenHelper hands back the same open
        // database, so the query runs inside the transaction that submit began.
        return submit(() -> function.apply(getDatabase()));
    }

    /** Runs the work inside one transaction; a store that cannot be opened or locked throws ServiceException. */
    public Object submit(GuardedWork work) {
        SQLiteDatabase db = getDatabase();
        // Opening comes before the transaction starts, so an open failure and a lock failure raise
        // ServiceException with different messages.
        try {
            db.beginTransaction();
        } catch (SQLiteException e) {
            throw new ServiceException("Couldn't lock the event store", e);
        }
        try {
            // If execute throws, setTransactionSuccessful is skipped and the endTransaction in
            // finally rolls back everything the work wrote.
            Object result = work.execute();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public long persist(ServerHandle handle, EventData data) {
        SQLiteDatabase db = getDatabase();
        ContentValues event = new ContentValues();
        // contextId may insert a backend row before the event row; persist opens no transaction of
        // its own, so both inserts share one only when persist runs under submit.
        event.put("context_id", contextId(db, handle));
        event.put("timestamp_ms", clock.getTime());
        // new JSONObject(map) turns nested maps and lists into org.json types; plain turns them
        // back on load.
        event.put("payload", new JSONObject(data.fields).toString());
        return db.insert("events", null, event);
    }

    private long contextId(SQLiteDatabase db, ServerHandle handle) {
        try (Cursor cursor = db.rawQuery("SELECT _id FROM transport_contexts WHERE backend_name = ?",
                new String[] {handle.backend})) {
            // An existing row is reused, so each backend name keeps one _id, which the UNIQUE
            // constraint also enforces.
            if (cursor.moveToFirst()) return cursor.getLong(0);
        }
        ContentValues context = new ContentValues();
        context.put("backend_name", handle.backend);
        // insert returns the new row id, or -1 if the insert fails.
        return db.insert("transport_contexts", null, context);
    }

    /** The handle's events, oldest first, each with its row id. */
    public List<EventData> loadBatch(ServerHandle handle) {
        List<EventData> events = new ArrayList<>();
        // Ordering by _id returns a backend's events in row-id order, oldest first.
        try (Cursor cursor = getDatabase().rawQuery("SELECT e._id, e.payload FROM events e"
                + " JOIN transport_contexts c ON e.context_id = c._id WHERE c.backend_name = ? ORDER BY e._id",
                new String[] {handle.backend})) {
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = (Map<String, Object>) plain(new JSONObject(cursor.getString(1)));
                events.add(new EventData(fields, cursor.getLong(0)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Corrupt event payload", e);
        }
        return events;
    }

    /** A value read back from org.json as it was stored: null, maps and lists instead of org.json's types. */
    private static Object plain(Object value) throws JSONException {
        // org.json keeps a JSON null as JSONObject.NULL; it is mapped back to a Java null.
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Keys go into a HashMap, so the stored field order is not kept.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        // Strings, numbers and booleans pass through as org.json parsed them; a number may come
        // back as Integer, Long or Double depending on its size and form.
        return value;
    }

    public void delete(Iterable<EventData> events) {
        SQLiteDatabase db = getDatabase();
        for (EventData event : events) {
            // Each event is deleted by the row id that loadBatch attached; the deletes run one by
            // one, so they form one transaction only under submit.
            db.delete("events", "_id = ?", new String[] {String.valueOf(event.rowId)});
        }
    }

    /** Drops the events older than RETENTION_MS, counting them per backend in log_event_dropped. */
    public int cleanUp() {
        SQLiteDatabase db = getDatabase();
        // Worked example: if an event is stamped 1000 and the clock then reads 1000 + RETENTION_MS
        // + 1, the cutoff is 1001, so that event is expired and an event stamped at the new time
        // is not.
        String cutoff = String.valueOf(clock.getTime() - RETENTION_MS);
        try (Cursor cursor = db.rawQuery("SELECT c.backend_name, COUNT(*) FROM events e JOIN transport_contexts c"
                + " ON e.context_id = c._id WHERE e.timestamp_ms < ? GROUP BY c.backend_name", new String[] {cutoff})) {
            while (cursor.moveToNext()) {
                String source = cursor.getString(0);
                long count = cursor.getLong(1);
                // INSERT OR IGNORE makes the (source, reason) row exist at 0, so the UPDATE that
                // follows always has a row to add to; counts build up across calls.
                db.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", new Object[] {source, REASON_EXPIRED});
                db.execSQL("UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ?"
                        + " WHERE log_source = ? AND reason = ?", new Object[] {count, source, REASON_EXPIRED});
            }
        }
        // Returns how many events were deleted; this delete uses the same cutoff string as the
        // counting query above.
        return db.delete("events", "timestamp_ms < ?", new String[] {cutoff});
    }
}

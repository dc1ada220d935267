package functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.events.ServerHandle;

import java.util.ArrayList;
import java.util.List;

/** A read of the event store. Its one job, kind 3, lists the contexts that have events; kind is kept, not checked. */
public final class StoreFunction {
    public final int kind;

    public StoreFunction(int kind) {
        this.kind = kind;
    }

    public Object apply(SQLiteDatabase db) {
        List<ServerHandle> handles = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT DISTINCT c.backend_name FROM transport_contexts c"
                + " JOIN events e ON e.context_id = c._id", null)) {
            while (cursor.moveToNext()) {
                handles.add(new ServerHandle(cursor.getString(0)));
            }
        }
        return handles;
    }
}

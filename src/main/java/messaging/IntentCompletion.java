package messaging;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/** Keeps the device awake while a messaging intent is handled. */
public final class IntentCompletion {
    static final String EXTRA_WAKE_LOCK_ID = "messaging.wake_lock_id";
    /** A wake lock is released after this long even when its intent never completes. */
    static final long WAKE_LOCK_TIMEOUT_MS = 60000L;
    private static final Map<Integer, PowerManager.WakeLock> held = new HashMap<>();
    private static int nextId = 1;

    private IntentCompletion() {
    }

    /** Takes a wake lock for the intent and marks the intent with its id. */
    public static synchronized void hold(Context context, Intent intent) {
        PowerManager.WakeLock lock = context.getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "messaging:intent");
        lock.setReferenceCounted(false);
        int id = nextId++;
        intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
        lock.acquire(WAKE_LOCK_TIMEOUT_MS);
        held.put(id, lock);
    }

    /** Releases the intent's wake lock, if it holds one. */
    public static synchronized void complete(Intent intent) {
        PowerManager.WakeLock lock = held.remove(intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0));
        if (lock != null) {
            lock.release();
        }
    }
}

/*
 * Reports a delay timeout for a request racing against it. After sleeping, it tries to claim the
 * shared completed flag; only if no result was reported yet does it close the HTTP client and post
 * a null-delay, delay_timeout result to the UI thread. Whichever side wins compareAndSet on the
 * flag reports, and the other stays silent.
 */
package app.support;

import app.result.ResultCallback;

import com.goldenvpn.golden_vpn.MainActivity;

import io.nekohasekai.libbox.HTTPClient;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DelayedTimeoutTask implements Runnable {

    private final int delayMs;
    private final AtomicBoolean completed;
    private final HTTPClient client;
    private final MainActivity activity;
    private final ResultCallback callback;

    public DelayedTimeoutTask(
            int delayMs,
            AtomicBoolean completed,
            HTTPClient client,
            MainActivity activity,
            ResultCallback callback) {
        this.delayMs = delayMs;
        this.completed = completed;
        this.client = client;
        this.activity = activity;
        this.callback = callback;
    }

    @Override public void run() {
        // Wait at least one second before reporting a timeout
        long sleepMs = delayMs < 1000 ? 1000L : delayMs;
        // An interrupt ends the sleep early and restores the interrupt status, but still falls
        // through to the timeout check; for example a delayMs of 500 sleeps 1000 ms and 2500
        // sleeps 2500 ms.
        try { Thread.sleep(sleepMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (completed.compareAndSet(false, true)) {
            try { client.close(); } catch (Exception ignored) {}
            activity.runOnUiThread(new TimeoutResultTask(callback, 0));
        }
    }
}

package watchdog;

import android.util.Log;

import app.result.ResultCallback;
import app.support.TimeoutResultTask;

import com.goldenvpn.golden_vpn.MainActivity;

import io.nekohasekai.libbox.HTTPClient;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports the public IP check as timed out after timeoutMs unless the shared completed flag was
 * already set.
 */
public final class PublicIpTimeoutTask implements Runnable {

    private final int timeoutMs;
    private final AtomicBoolean completed;
    private final long startedNs;
    private final HTTPClient client;
    private final MainActivity activity;
    private final ResultCallback callback;

    public PublicIpTimeoutTask(
            int timeoutMs,
            AtomicBoolean completed,
            long startedNs,
            HTTPClient client,
            MainActivity activity,
            ResultCallback callback) {
        this.timeoutMs = timeoutMs;
        this.completed = completed;
        this.startedNs = startedNs;
        this.client = client;
        this.activity = activity;
        this.callback = callback;
    }

    @Override public void run() {
        try { Thread.sleep(timeoutMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Winning the flag closes the client, which aborts the probe, and posts the proxy-style
        // timeout result.
        if (completed.compareAndSet(false, true)) {
            long elapsedMs = (System.nanoTime() - startedNs) / 1000000;
            Log.w("GoldenVPN", "GOLDEN_IPIFY native/proxy timeout elapsed_ms=" + elapsedMs);
            try { client.close(); } catch (Exception ignored) {}
            activity.runOnUiThread(new TimeoutResultTask(callback, 1));
        }
    }
}

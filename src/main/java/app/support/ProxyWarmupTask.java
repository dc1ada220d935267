/*
 * Measures request latency through a local SOCKS5 port. After one untimed warm-up GET, it times a
 * second GET of the same URL and posts the milliseconds, or an error message, to the callback on
 * the UI thread as a delayMs and error map. The shared completed flag lets only the first of this
 * task and its timeout report.
 */
package app.support;

import app.result.ResultCallback;

import com.goldenvpn.golden_vpn.MainActivity;

import io.nekohasekai.libbox.HTTPClient;
import io.nekohasekai.libbox.HTTPRequest;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ProxyWarmupTask implements Runnable {

    private final HTTPClient client;
    private final int port;
    private final String url;
    private final AtomicBoolean completed;
    private final MainActivity activity;
    private final ResultCallback callback;

    public ProxyWarmupTask(
            HTTPClient client,
            int port,
            String url,
            AtomicBoolean completed,
            MainActivity activity,
            ResultCallback callback) {
        this.client = client;
        this.port = port;
        this.url = url;
        this.completed = completed;
        this.activity = activity;
        this.callback = callback;
    }

    @Override public void run() {
        try {
            client.trySocks5(port);
            client.modernTLS();
            // First request warms up the connection; its failure is ignored
            try {
                HTTPRequest warmup = client.newRequest();
                warmup.setMethod("GET");
                warmup.setURL(url);
                warmup.setHeader("Accept", "*/*");
                warmup.execute().getContent();
            } catch (Exception ignored) {
            }
            HTTPRequest request = client.newRequest();
            request.setMethod("GET");
            request.setURL(url);
            request.setHeader("Accept", "*/*");
            // Timing starts after the warm-up, so only the second request is measured; for example
            // 1,250,400,000 ns elapsed reports 1250 ms, since the division truncates.
            long startNanos = System.nanoTime();
            request.execute().getContent();
            Long delayMs = (System.nanoTime() - startNanos) / 1000000;
            if (completed.compareAndSet(false, true)) {
                activity.runOnUiThread(new EventTask(callback, delayMs, null, 0));
            }
        } catch (Exception e) {
            // The exception's message, or its class name if the message is null, becomes the
            // error, and delayMs is then null.
            String error = e.getMessage();
            if (error == null) error = e.getClass().getSimpleName();
            if (completed.compareAndSet(false, true)) {
                activity.runOnUiThread(new EventTask(callback, null, error, 0));
            }
        } finally {
            // The client is closed whether or not this task won the flag.
            try { client.close(); } catch (Exception ignored) {}
        }
    }
}

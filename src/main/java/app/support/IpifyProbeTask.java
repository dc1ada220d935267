/*
 * Fetches a URL through a local SOCKS5 port with the libbox HTTP client, trims the response text,
 * and posts a map of status, body, error and mode to a callback on the UI thread. A completed flag
 * is shared with a timeout: a result is posted only by whoever first flips it from false to true,
 * so a response arriving after a timeout is discarded. The client is closed on every path.
 */
package app.support;

import android.util.Log;

import app.collect.Maps;
import app.result.ResultCallback;
import app.tuple.Pair;

import com.goldenvpn.golden_vpn.MainActivity;

import io.nekohasekai.libbox.HTTPClient;
import io.nekohasekai.libbox.HTTPRequest;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class IpifyProbeTask implements Runnable {

    private final int port;
    private final int timeoutMs;
    private final HTTPClient client;
    private final String url;
    private final long startNanos;
    private final AtomicBoolean completed;
    private final MainActivity activity;
    private final ResultCallback callback;

    public IpifyProbeTask(
            int port,
            int timeoutMs,
            HTTPClient client,
            String url,
            long startNanos,
            AtomicBoolean completed,
            MainActivity activity,
            ResultCallback callback) {
        this.port = port;
        this.timeoutMs = timeoutMs;
        this.client = client;
        this.url = url;
        this.startNanos = startNanos;
        this.completed = completed;
        this.activity = activity;
        this.callback = callback;
    }

    @Override public void run() {
        try {
            Log.i("GoldenVPN", "GOLDEN_IPIFY native/proxy request start port=" + port + " timeout_ms=" + timeoutMs);
            client.trySocks5(port);
            client.modernTLS();
            HTTPRequest request = client.newRequest();
            request.setMethod("GET");
            request.setURL(url);
            request.setHeader("Accept", "text/plain");

            // The status reported below is the constant 200 for any response that reaches this
            // point without throwing.
            String raw = request.execute().getContent().getValue();
            // Trim leading and trailing whitespace, including Unicode space characters
            int start = 0;
            int end = raw.length() - 1;
            boolean startFound = false;
            while (start <= end) {
                char c = raw.charAt(!startFound ? start : end);
                boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!blank) {
                        break;
                    }
                    end--;
                }
            }
            // For an all-blank response, start ends at end + 1, so body is the empty string.
            String body = raw.subSequence(start, end + 1).toString();
            long elapsedMs = (System.nanoTime() - startNanos) / 1000000;
            // This early check skips logging and map building once a timeout has fired;
            // compareAndSet below still decides who reports, since the timeout can win in between.
            if (!completed.get()) {
                Log.i(
                        "GoldenVPN",
                        "GOLDEN_IPIFY native/proxy response status=" + 200 + " body=" + body + " elapsed_ms=" + elapsedMs);
                Map map = Maps.of(
                        new Pair("status", 200),
                        new Pair("body", body),
                        new Pair("error", null),
                        new Pair("mode", "proxy_outbound"));
                if (completed.compareAndSet(false, true)) {
                    activity.runOnUiThread(new DispatchTask(2, callback, map));
                }
            }
        } catch (Exception e) {
            long elapsedMs = (System.nanoTime() - startNanos) / 1000000;
            if (!completed.get()) {
                Log.e(
                        "GoldenVPN",
                        "GOLDEN_IPIFY native/proxy failed error=" + e.getClass().getSimpleName() + " elapsed_ms=" + elapsedMs,
                        e);
            }
            // A null message falls back to the exception's simple class name, so error is never
            // null.
            String error = e.getMessage();
            if (error == null) error = e.getClass().getSimpleName();
            Map map = Maps.of(
                    new Pair("status", null),
                    new Pair("body", null),
                    new Pair("error", error),
                    new Pair("mode", "proxy_outbound"));
            // The failure map is built even after a timeout, but it is posted only if this task
            // claims the flag.
            if (completed.compareAndSet(false, true)) {
                activity.runOnUiThread(new DispatchTask(2, callback, map));
            }
        } finally {
            // Close errors, including those from a client already closed elsewhere, are ignored.
            try { client.close(); } catch (Exception ignored) {}
        }
    }
}

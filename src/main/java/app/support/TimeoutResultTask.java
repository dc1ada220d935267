/*
 * Posts a fixed timeout result to a callback. Kind 0 gives the delay-test shape with a null
 * delayMs and a delay_timeout error; any other kind gives the proxy probe shape with null status
 * and body, a native_proxy_timeout error and the proxy_outbound mode. The keys match the success
 * maps built by the request tasks, so callers read one shape either way.
 */
package app.support;

import app.collect.Maps;
import app.result.ResultCallback;
import app.tuple.Pair;

public final class TimeoutResultTask implements Runnable {
    private final int kind;
    private final ResultCallback callback;

    public TimeoutResultTask(ResultCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                callback.onResult(
                        Maps.of(
                                new Pair("delayMs", null),
                                new Pair("error", "delay_timeout")));
                return;
            }
            default: {
                callback.onResult(
                        Maps.of(
                                new Pair("status", null),
                                new Pair("body", null),
                                new Pair("error", "native_proxy_timeout"),
                                new Pair("mode", "proxy_outbound")));
            }
        }
    }
}

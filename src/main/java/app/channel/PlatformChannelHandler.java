/*
 * Routes several unrelated callbacks through one class: the int kind set at construction decides
 * how target is cast and which branch of onResult, execute or reply runs. onResult turns a
 * finished CompletionTask into a reply on a PigeonReply, a completion signal for an intent, queued
 * intent or future, or a ChannelResult success or error. onMethodCall casts target to MainActivity
 * and serves platform-channel calls that start and stop the VPN service, read traffic counters and
 * settings, and start background probe threads against a local proxy port. sendRequest posts a
 * gzip-compressed JSON log batch over HTTP and maps the outcome to an UploadResponse, while
 * execute either clears dropped-event rows or reschedules stored jobs.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.media.session.Reporting;
import android.util.Log;

import com.goldenvpn.golden_vpn.GoldenVpnService;
import com.goldenvpn.golden_vpn.MainActivity;

import io.nekohasekai.libbox.HTTPClient;
import io.nekohasekai.libbox.Libbox;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.support.DelayedTimeoutTask;
import app.support.IpifyProbeTask;
import app.support.PlatformCompat;
import app.support.ProxyWarmupTask;
import bridge.ChannelResult;
import cct.TransportBackend;
import app.collect.Maps;
import components.ComponentLookup;
import encoders.EncodeException;
import encoding.EncoderHolder;
import firebasecore.CoreDetails;
import firebasecore.CoreResult;
import firebasecore.PigeonReply;
import functions.StoreFunction;
import instances.InstanceFactory;
import json.JsonEncoderConfig;
import json.JsonEncoderContext;
import logmodel.LogBatch;
import logmodel.LogResponse;
import messaging.IntentCompletion;
import messaging.QueuedIntent;
import messaging.SchedulerBinding;
import messagingplugin.MessagingPlugin;
import app.tuple.Pair;
import persistence.TaskQueue;
import platformchannel.MessageReply;
import platformchannel.MethodHandler;
import platformchannel.MethodInvocation;
import platformchannel.MethodResult;
import quicktile.QuickTileState;
import app.events.ServerHandle;
import channel.VpnController;
import synchronization.GuardedWork;
import tasks.CompletionListener;
import tasks.CompletionTask;
import transport.UploadResponse;
import watchdog.PublicIpTimeoutTask;

/**
 * Single callback object whose role is picked by {@code kind}.
 */
public final class PlatformChannelHandler implements
    MethodHandler, 
    CompletionListener, 
    MessageReply, 
    GuardedWork,
    InstanceFactory {

    /**
     * Each branch casts this object to the type it expects, so a kind paired with a target of
     * another type fails with ClassCastException at that cast.
     */
    public final Object target;
    /**
     * Selects the branch in onResult and execute; kinds without a matching case, such as 11, take
     * the default branch, which treats target as a ChannelResult.
     */
    public final int kind;

    /**
     * Wraps a ChannelResult with kind 11, so onResult reaches its default branch and forwards the
     * task outcome to that result; only result is kept from the arguments.
     */
    public PlatformChannelHandler(MessagingPlugin registrar, ChannelResult result) {
        this.kind = 11;
        this.target = result;
    }

    @Override
    public void onResult(CompletionTask task) {
        // Kinds 9 and 10 reply through a PigeonReply, kinds 3, 4 and 5 signal completion without
        // looking at success, and every other kind reports to a ChannelResult.
        switch (kind) {
            case 9: {
                PigeonReply self = (PigeonReply) target;
                if (task.isSuccessful()) {
                    // Each variant inserts null at index 0 before replying, so the replied list
                    // carries an empty result slot ahead of the values already held.
                    switch (self.variant) {
                        case 0: self.values.add(0, null); self.reply.reply(self.values); break;
                        case 1: self.values.add(0, null); self.reply.reply(self.values); break;
                        default: self.values.add(0, null); self.reply.reply(self.values); break;
                    }
                } else {
                    // On failure no reply is sent here; the task's exception goes to fail instead.
                    self.fail(task.getException());
                }
                break;
            }
            case 10: {
                Object value;
                PigeonReply self = (PigeonReply) target;
                if (task.isSuccessful()) {
                    // The task result is placed at index 0 of values, cast by variant: CoreDetails
                    // for 3, List for 4 and CoreResult otherwise; a result of another type throws
                    // ClassCastException.
                    value = task.getResult();
                    switch (self.variant) {
                        case 3: {
                            CoreDetails details = (CoreDetails) value;
                            self.values.add(0, details);
                            self.reply.reply(self.values);
                            break;
                        }
                        case 4: {
                            List list = (List) value;
                            self.values.add(0, list);
                            self.reply.reply(self.values);
                            break;
                        }
                        default: {
                            CoreResult coreResult = (CoreResult) value;
                            self.values.add(0, coreResult);
                            self.reply.reply(self.values);
                            break;
                        }
                    }
                } else {
                    self.fail(task.getException());
                }
                break;
            }
            case 3: {
                // Runs on both success and failure, since the task outcome is not checked.
                IntentCompletion.complete((Intent) target);
                break;
            }
            // Cancels the scheduled future with mayInterruptIfRunning false, so an already running
            // job finishes; this happens whatever the task outcome.
            case 5: {
                ((java.util.concurrent.ScheduledFuture<?>) target).cancel(false);
                break;
            }
            case 4: {
                QueuedIntent service = (QueuedIntent) target;
                // Completes the queued intent's completion with null, so waiters see it finish but
                // receive no value.
                service.completion.complete(null);
                break;
            }
            default: {
                ChannelResult result = (ChannelResult) target;
                if (task.isSuccessful()) {
                    result.success(task.getResult());
                } else {
                    Throwable throwable = task.getException();
                    // The error code passed to result.error is the exception message itself and
                    // stays null when the task has no exception.
                    String errorCode = null;
                    if (throwable != null) {
                        errorCode = throwable.getMessage();
                    }
                    // Details always carry code "unknown" plus the message or a fixed fallback;
                    // for example a task failing with IOException("timeout") gives error code
                    // "timeout" and details {code: unknown, message: timeout}.
                    HashMap<String, Object> errorDetails = new HashMap<>();
                    errorDetails.put("code", "unknown");
                    if (throwable != null) {
                        errorDetails.put("message", throwable.getMessage());
                    } else {
                        errorDetails.put("message", "An unknown error has occurred.");
                    }
                    result.error("firebase_messaging", errorCode, errorDetails);
                }
                break;
            }
        }
    }


    @Override
    public Object getTarget(ComponentLookup context) {
        // Returns the wrapped object; the lookup context is not used.
        return target;
    }

    /**
     * Sends one log batch and returns an UploadResponse: 500 when the host cannot be reached, 400
     * when writing or encoding the body fails, the Location URL for 302, 301 and 307, the bare
     * status for other non-200 codes, and the server's next-request wait for 200. IOExceptions
     * after the body is written propagate to the caller.
     */
    public UploadResponse sendRequest(TransportJob transport) throws IOException {
        TransportBackend self = (TransportBackend) this.target;
        URL jsonUrl = (URL) transport.url;
        String logTag = Reporting.logTag("CctTransportBackend");
        if (Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, String.format("Making request to: %s", jsonUrl));
        }

        HttpURLConnection transportRequest = (HttpURLConnection) jsonUrl.openConnection();
        // The connect timeout is fixed at 30 seconds while the read timeout comes from the
        // backend.
        transportRequest.setConnectTimeout(30000);
        transportRequest.setReadTimeout(self.readTimeout);
        transportRequest.setDoOutput(true);
        // Redirects are not followed so that 301, 302 and 307 come back to the caller together
        // with their Location.
        transportRequest.setInstanceFollowRedirects(false);
        transportRequest.setRequestMethod("POST");
        transportRequest.setRequestProperty("User-Agent", "datatransport/3.1.9 android/");
        // This header matches the GZIPOutputStream that wraps the request body below.
        transportRequest.setRequestProperty("Content-Encoding", "gzip");
        transportRequest.setRequestProperty("Content-Type", "application/json");
        transportRequest.setRequestProperty("Accept-Encoding", "gzip");

        String apiKey = (String) transport.apiKey;
        // The API key header is sent only when the job supplies one.
        if (apiKey != null) {
            transportRequest.setRequestProperty("X-Goog-Api-Key", apiKey);
        }

        try {
            OutputStream connectionStream = transportRequest.getOutputStream();
            try {
                // Streams nest as connection, gzip, then buffered writer; the nested try blocks
                // close them innermost first and attach any close failure as a suppressed
                // exception to the original error.
                GZIPOutputStream gzipStream = new GZIPOutputStream(connectionStream);
                try {
                    EncoderHolder encoderHolder = self.encoderHolder;
                    LogBatch requestBody = (LogBatch) transport.body;
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(gzipStream));
                    JsonEncoderConfig config = (JsonEncoderConfig) encoderHolder.config;
                    // The encoder is built from the shared config's object and value encoders, its
                    // fallback encoder and its null-skipping flag.
                    JsonEncoderContext encoder = new JsonEncoderContext(writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
                    encoder.write(requestBody);
                    encoder.finish();
                    // Flushing the writer before gzipStream is closed pushes the buffered JSON
                    // into the compressor; text left in the BufferedWriter would otherwise be
                    // missing from the compressed body.
                    encoder.writer.flush();
                } catch (Throwable encodeError) {
                    try {
                        gzipStream.close();
                    } catch (Throwable closeError) {
                        encodeError.addSuppressed(closeError);
                    }
                    throw encodeError;
                }
                gzipStream.close();
            } catch (Throwable writeError) {
                if (connectionStream != null) {
                    try {
                        connectionStream.close();
                    } catch (Throwable closeError) {
                        writeError.addSuppressed(closeError);
                    }
                }
                throw writeError;
            }
            if (connectionStream != null) {
                connectionStream.close();
            }
        } catch (ConnectException | UnknownHostException connectError) {
            // Connection failures become a synthetic 500 with no redirect and zero wait instead of
            // an exception.
            Reporting.logError("CctTransportBackend", "Couldn't open connection, returning with 500", connectError);
            return new UploadResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L);
        } catch (EncodeException | IOException encodeError) {
            // An encoding failure, or any other IOException while writing the body, becomes a 400.
            Reporting.logError("CctTransportBackend", "Couldn't encode request, returning with 400", encodeError);
            return new UploadResponse(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L);
        }

        // getResponseCode completes the exchange; an IOException here is not caught and reaches
        // the caller.
        int responseCode = transportRequest.getResponseCode();
        String statusTag = Reporting.logTag("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }

        Reporting.logDebug("CctTransportBackend", "Content-Type: %s", transportRequest.getHeaderField("Content-Type"));
        Reporting.logDebug("CctTransportBackend", "Content-Encoding: %s", transportRequest.getHeaderField("Content-Encoding"));

        // 302, 301 and 307 skip this block and return the Location header as the next URL.
        if (responseCode != HttpURLConnection.HTTP_MOVED_TEMP && responseCode != HttpURLConnection.HTTP_MOVED_PERM
                && responseCode != 307) {
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Non-redirect, non-200 codes return at once without reading the body; for example
                // 503 gives UploadResponse(503, null, 0).
                return new UploadResponse(responseCode, null, 0L);
            }
            InputStream responseStream = transportRequest.getInputStream();
            UploadResponse response;
            try {
                InputStream inputStream = responseStream;
                // The body is decompressed only when the server labels it gzip, since sending
                // Accept-Encoding does not guarantee a compressed reply.
                if ("gzip".equals(transportRequest.getHeaderField("Content-Encoding"))) {
                    inputStream = new GZIPInputStream(responseStream);
                }
                try {
                    // Only nextRequestWaitMillis from the parsed log response is kept; a parse
                    // failure closes both streams and is rethrown.
                    long nextRequestWaitMillis = LogResponse.parse(new BufferedReader(new InputStreamReader(inputStream))).nextRequestWaitMillis;
                    response = new UploadResponse(responseCode, null, nextRequestWaitMillis);
                } catch (Throwable throwable) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                    }
                    throw throwable;
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable throwable) {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                    }
                }
                throw throwable;
            }
            if (responseStream != null) {
                responseStream.close();
            }
            return response;
        } else {
            // A Location value that is not a valid URL makes new URL throw MalformedURLException,
            // which reaches the caller.
            return new UploadResponse(responseCode, new URL(transportRequest.getHeaderField("Location")), 0L);
        }
    }

    @Override
    public Object execute() {
        // Kind 7 resets the dropped-event bookkeeping; any other kind reschedules stored jobs.
        switch (kind) {
            case 7: {
                TaskQueue eventStore = ((VpnController) target).eventStore;
                SQLiteDatabase db = eventStore.getDatabase();
                // Both statements share one transaction, so the dropped-event rows are cleared
                // only together with the new upload time; endTransaction in finally rolls back if
                // either statement throws.
                db.beginTransaction();
                try {
                    db.compileStatement("DELETE FROM log_event_dropped").execute();
                    // The timestamp comes from the store's clock and is concatenated into the SQL
                    // as a number.
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.clock.getTime()).execute();
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return null;
            }
            default: {
                SchedulerBinding binding = (SchedulerBinding) target;
                // Loads the handles inside a store transaction through StoreFunction(3), then
                // schedules each one with arguments 1 and false after that transaction returns.
                for (ServerHandle handle : (Iterable<ServerHandle>) ((TaskQueue) binding.store).runInTransaction(new StoreFunction(3))) {
                    ((TransportJob) binding.scheduler).schedule(handle, 1, false);
                }
                return null;
            }
        }
    }

    @Override
    public void onMethodCall(MethodInvocation call, MethodResult result) {
        // Most methods answer result before returning; checkOutboundPublicIp, measureOutboundDelay
        // and requestAddQuickTile hand result on, and startVpn parks it on main when VPN consent
        // is still needed.
        MainActivity main = (MainActivity) target;
        String method = call.method;
        switch (method) {
            case "forgetAccountConfig": {
                // The epoch is bumped before the saved entries are removed; startVpn copies the
                // current value into each start intent and pending request.
                GoldenVpnService.accountEpoch++;
                // apply writes to disk asynchronously, so success is reported before the removal
                // is persisted.
                main.getSharedPreferences("goldenvpn_service", Context.MODE_PRIVATE).edit().remove("last_config")
                    .remove("last_kill_switch").remove("tile_config").remove("tile_kill_switch")
                    .remove("tile_saved_at").apply();
                ((ChannelResult) result).success(true);
                break;
            }

            case "getAndroidId": {
                // A null ANDROID_ID reaches the caller as an empty string.
                String androidId = Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID);
                ((ChannelResult) result).success(androidId != null ? androidId : "");
                break;
            }

            case "startVpn": {
                String config = (String) call.argument("config");
                // Missing arguments default to an empty config and the kill switch turned off.
                if (config == null) config = "";
                Boolean ks = (Boolean) call.argument("kill_switch_enabled");
                boolean killSwitch = ks != null && ks;

                // VpnService.prepare returns null when consent is already granted, so the service
                // starts directly; otherwise it returns the consent intent to launch.
                Intent intent = android.net.VpnService.prepare(main);
                if (intent == null) {
                    Intent serviceIntent = new Intent(main, GoldenVpnService.class);
                    serviceIntent.setAction("START");
                    serviceIntent.putExtra("config", config);
                    serviceIntent.putExtra("kill_switch_enabled", killSwitch);
                    serviceIntent.putExtra("account_epoch", GoldenVpnService.accountEpoch);
                    main.sendServiceIntent(serviceIntent);
                    ((ChannelResult) result).success(true);
                } else {
                    // Keep the request until the VPN consent dialog returns.
                    main.startCancelled = false;
                    // The arguments are copied onto main because the reply has to wait for the
                    // consent activity result.
                    main.pendingConfig = config;
                    main.pendingKillSwitch = killSwitch;
                    main.pendingEpoch = GoldenVpnService.accountEpoch;
                    // A still-pending earlier request is answered false before being replaced, so
                    // that earlier caller is not left without a reply.
                    if (main.pendingResult != null) {
                        main.pendingResult.success(false);
                    }
                    main.pendingResult = (ChannelResult) result;
                    // result is not answered here; it stays in main.pendingResult.
                    main.startActivityForResult(intent, main.vpnRequestCode);
                }
                break;
            }

            case "stopVpn": {
                // Drop any pending permission request from startVpn.
                main.startCancelled = true;
                main.pendingConfig = "";
                // The parked startVpn caller gets false before its result is dropped, and STOP is
                // sent whether or not a tunnel is up.
                if (main.pendingResult != null) {
                    main.pendingResult.success(false);
                }
                main.pendingResult = null;
                Intent stopIntent = new Intent(main, GoldenVpnService.class);
                stopIntent.setAction("STOP");
                main.sendServiceIntent(stopIntent);
                ((ChannelResult) result).success(true);
                break;
            }

            // Reads the service's static tunnel flag without contacting the service.
            case "isRunning": {
                ((ChannelResult) result).success(GoldenVpnService.tunnelActive);
                break;
            }

            case "getStats": {
                // Counters are per app UID; TrafficStats returns a negative value when the counter
                // is unsupported, which is clamped to 0.
                int uid = main.getApplicationInfo().uid;
                long rxBytes = TrafficStats.getUidRxBytes(uid);
                if (rxBytes < 0) rxBytes = 0;
                long txBytes = TrafficStats.getUidTxBytes(uid);
                if (txBytes < 0) txBytes = 0;
                // running is sent as 1L or 0L rather than a boolean, next to the two byte counts
                // as longs.
                Map<String, Object> stats = Maps.of(new Pair[] {
                    new Pair("rxBytes", rxBytes),
                    new Pair("txBytes", txBytes),
                    new Pair("running", GoldenVpnService.tunnelActive ? 1L : 0L)
                });
                ((ChannelResult) result).success(stats);
                break;
            }

            // Passes the map built by PlatformCompat straight back to the caller.
            case "getLastExitInfo": {
                ((ChannelResult) result).success(PlatformCompat.getProcessExitInfoMap(main));
                break;
            }

            case "isIgnoringBatteryOptimizations": {
                // getSystemService(Class) and isIgnoringBatteryOptimizations both need API level
                // 23 or later.
                PowerManager pm = main.getSystemService(PowerManager.class);
                ((ChannelResult) result).success(pm.isIgnoringBatteryOptimizations(main.getPackageName()));
                break;
            }

            case "requestBatteryOptimization": {
                PowerManager pm = main.getSystemService(PowerManager.class);
                // The settings prompt opens only when the app is not yet exempt, and true is
                // returned either way, so it does not mean the user granted the exemption.
                if (!pm.isIgnoringBatteryOptimizations(main.getPackageName())) {
                    Intent optimizeIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    optimizeIntent.setData(android.net.Uri.parse("package:" + main.getPackageName()));
                    main.startActivity(optimizeIntent);
                }
                ((ChannelResult) result).success(true);
                break;
            }

            case "canAddQuickTile": {
                boolean can = false;
                // Adding a tile from the app needs Android 13 (TIRAMISU); older versions always
                // get false, newer ones get true only when QuickTileState.isAdded reports false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    can = !QuickTileState.isAdded(main);
                }
                ((ChannelResult) result).success(can);
                break;
            }

            case "requestAddQuickTile": {
                // result goes to main together with false, and main answers it.
                main.requestQuickTile((ChannelResult) result, false);
                break;
            }

            case "consumePendingTileConnect": {
                // The flag is read and then cleared, so a request is reported to one poll; later
                // polls return false until the flag is set again.
                boolean pending = MainActivity.pendingTileConnect;
                MainActivity.pendingTileConnect = false;
                Log.d("GoldenVPN", "tile connect flag polled by Dart: " + pending);
                ((ChannelResult) result).success(pending);
                break;
            }

            case "allocateHealthProxyPort": {
                // Let the OS pick a free port for the health proxy and release it right away.
                try (ServerSocket s = new ServerSocket(0)) {
                    s.setReuseAddress(true);
                    // The port is released when try-with-resources closes the socket, so nothing
                    // keeps another process from taking it before the proxy binds.
                    int port = s.getLocalPort();
                    Log.i("GoldenVPN", "GOLDEN_CONFIG health proxy allocated port=" + port);
                    ((ChannelResult) result).success(port);
                } catch (Exception e) {
                    // Any failure answers with error code health_proxy_port_failed, the exception
                    // message and no details.
                    Log.e("GoldenVPN", "GOLDEN_CONFIG health proxy port allocation failed: " + e.getMessage(), e);
                    ((ChannelResult) result).error("health_proxy_port_failed", e.getMessage(), null);
                }
                break;
            }

            case "checkOutboundPublicIp": {
                Integer portInt = (Integer) call.argument("port");
                // A missing port becomes 0, a missing URL a default IP lookup endpoint, and a
                // missing timeout 5500 ms.
                int proxyPort = portInt != null ? portInt : 0;
                String urlStr = (String) call.argument("url");
                if (urlStr == null) urlStr = "https://api.ipify.org";
                Integer timeoutInt = (Integer) call.argument("timeoutMs");
                int timeoutMs = timeoutInt != null ? timeoutInt : 5500;

                long startedNs = System.nanoTime();
                HTTPClient client = Libbox.newHTTPClient();
                // The same completed flag, client, start time and result go to both threads, and
                // the method returns without answering result itself.
                AtomicBoolean completed = new AtomicBoolean(false);

                Thread worker = new Thread(new IpifyProbeTask(proxyPort, timeoutMs, client, urlStr, startedNs, completed, main, (ChannelResult) result));
                worker.start();

                Thread reaper = new Thread(new PublicIpTimeoutTask(timeoutMs, completed, startedNs, client, main, (ChannelResult) result));
                reaper.start();
                break;
            }

            case "measureOutboundDelay": {
                Integer portInt = (Integer) call.argument("port");
                int proxyPort = portInt != null ? portInt : 0;
                String urlStr = (String) call.argument("url");
                // Defaults here are port 0, a URL that replies with status 204, and a 6000 ms
                // timeout.
                if (urlStr == null) urlStr = "http://cp.cloudflare.com/generate_204";
                Integer timeoutInt = (Integer) call.argument("timeoutMs");
                int timeoutMs = timeoutInt != null ? timeoutInt : 6000;

                HTTPClient client = Libbox.newHTTPClient();
                AtomicBoolean completed = new AtomicBoolean(false);

                // One thread measures the request, the other answers once the timeout passes.
                Thread warmUp = new Thread(new ProxyWarmupTask(client,
                    proxyPort, urlStr, completed, main, (ChannelResult) result));
                warmUp.start();

                // The timeout thread shares the completed flag and client with the warm-up thread
                // started above.
                Thread timeoutGuard = new Thread(new DelayedTimeoutTask(timeoutMs, completed, client, main, (ChannelResult) result));
                timeoutGuard.start();
                break;
            }

            // Unknown method names report notImplemented to the caller.
            default:
                ((ChannelResult) result).notImplemented();
        }
    }


    @Override
    public void reply(Object payload) {
        // Here target is itself a PlatformChannelHandler whose own target is the
        // KeyEventResponder; a null payload or unreadable JSON counts as not handled.
        PlatformChannelHandler outer = (PlatformChannelHandler) target;
        boolean handled = false;
        if (payload != null) {
            try {
                // getBoolean throws JSONException when the key is absent or not a boolean, which
                // leaves handled false.
                handled = ((org.json.JSONObject) payload).getBoolean("handled");
            } catch (org.json.JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponder) outer.target).handleReply(handled);
    }

    /**
     * General constructor; kind must match the target type that the selected branch casts to.
     */
    public PlatformChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}

/*
 * Robolectric tests that drive the app's support classes through their entry points and check what
 * each visibly produces. The shared fixtures are got, which collects whatever callbacks hand back;
 * now, a mutable clock read by the TaskQueue that store() builds; and received and apiKey, which
 * capture what the local HTTP collector saw. collector starts an in-process server whose answer
 * depends on the request path, and tearDown stops it after each test. Several tests pass numbered
 * kinds to PlatformChannelHandler and DispatchTask and assert only on the outcome each kind
 * yields.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.Process;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;

import app.async.Completer;
import app.channel.KeyEventResponder;
import app.channel.PlatformChannelHandler;
import app.channel.TransportJob;
import app.completion.CompletionSource;
import app.components.LazyProvider;
import app.components.ProviderList;
import app.events.EventData;
import app.events.ServerHandle;
import app.executor.FutureImpl;
import app.executor.ThreadConfig;
import app.loader.FontLoader;
import app.messaging.MethodSender;
import app.provider.ValueProvider;
import app.result.ResultCallback;
import app.scheduling.EventScheduler;
import app.support.DispatchTask;
import app.support.EventTask;
import app.support.PlatformCompat;
import app.support.ServiceActionTask;
import app.support.ServiceStartRunnable;
import app.support.VpnTaskRunnable;

import cct.TransportBackend;

import channel.ControllerTask;
import channel.VpnController;

import com.goldenvpn.golden_vpn.Host;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import firebasecore.CoreDetails;
import firebasecore.CoreResult;
import firebasecore.PigeonReply;

import handler.Holder;

import io.flutter.plugin.platform.SystemUiVisibilityListener;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import logmodel.LogBatch;

import messaging.IntentCompletion;
import messaging.QueuedIntent;
import messaging.SchedulerBinding;
import messagingplugin.MessagingPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;

import persistence.TaskQueue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import transport.UploadResponse;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * The Robolectric application context; system services such as JobScheduler come from it, so
     * jobs() sees jobs scheduled by the code under test.
     */
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty in every
     * test; callbacks append to it in call order.
     */
    final List<Object> got = new ArrayList<>();
    /**
     * A one-element array lets the store's clock lambda see changes a test makes to now[0]; the
     * clock starts at 1000 ms.
     */
    final long[] now = {1000};
    String received;
    String apiKey;
    HttpServer web;

    @After
    public void tearDown() {
        // Stopping with a delay of 0 frees the port at once; tests that never call collector leave
        // web null.
        if (web != null) web.stop(0);
    }

    /** A collector's endpoint: records the gunzipped body and key, answers by path. */
    String collector() throws IOException {
        web = Host.web(exchange -> {
            // The handler reads the request body as gzip, so the tests expect the upload to arrive
            // compressed.
            received = new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes());
            apiKey = exchange.getRequestHeaders().getFirst("X-Goog-Api-Key");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/gz")) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                exchange.sendResponseHeaders(200, 0);
                // /gz sends a gzip-encoded body whose wait value is a quoted string, which
                // exercises both response decompression and LogResponse's string branch.
                try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) { out.write("{\"nextRequestWaitMillis\":\"42\"}".getBytes()); }
            } else if (path.equals("/moved")) {
                // /moved answers 302 with a Location header, which the test expects back as
                // UploadResponse.redirect.
                exchange.getResponseHeaders().add("Location", "http://elsewhere.test/up");
                Host.reply(exchange, 302, "");
            } else {
                // Every other path returns a numeric wait of 7; /busy returns status 503 and the
                // rest return 200.
                Host.reply(exchange, path.equals("/busy") ? 503 : 200, "{\"nextRequestWaitMillis\":7}");
            }
        });
        // The server picks a free port, and each case appends its own path to this base URL.
        return "http://127.0.0.1:" + web.getAddress().getPort();
    }

    static UploadResponse upload(String url, String key, Object batch) throws IOException {
        TransportBackend backend = new TransportBackend(new URL(url), key, 5000);
        // The backend gets a 5000 ms timeout, and sendRequest receives the backend's own endpoint
        // and key through a TransportJob.
        return new PlatformChannelHandler(0, backend).sendRequest(new TransportJob(backend.endpoint, backend.apiKey, batch));
    }

    static LogBatch batch(Object value) {
        // One event with a single field k; passing a value with no encoder lets a test provoke an
        // encoding failure.
        return new LogBatch(List.of(new EventData(Map.of("k", value))));
    }

    @Test
    public void uploadSendsGzippedJsonAndMapsStatuses() throws Exception {
        String base = collector();
        // A result of 42 shows the gzipped response was decompressed and its string wait was
        // parsed.
        assertEquals(42, upload(base + "/gz", "key1", batch("v")).nextRequestWaitMillis);
        // The request body wraps the events under logEvent, each event written as its field map.
        assertEquals("{\"logEvent\":[{\"k\":\"v\"}]}", received);
        assertEquals("key1", apiKey);
        UploadResponse plain = upload(base + "/plain", null, batch(1));
        assertEquals(7, plain.nextRequestWaitMillis);
        // A null key sends no key header, so getFirst finds nothing.
        assertNull(apiKey);
        assertEquals(new URL("http://elsewhere.test/up"), upload(base + "/moved", null, batch(1)).redirect);
        assertEquals(503, upload(base + "/busy", null, batch(1)).status);
        // new Object() has no encoder, and the test expects that failure reported as status 400
        // rather than thrown.
        assertEquals(400, upload(base + "/plain", null, batch(new Object())).status);
        web.stop(0);
        // With the server stopped the connection fails, and the test expects status 500 instead of
        // an exception.
        assertEquals(500, upload(base + "/plain", null, batch(1)).status);
    }

    TaskQueue store() {
        // A null name gives an in-memory database, so each call starts empty; the clock reads
        // now[0] every time a timestamp is taken.
        return new TaskQueue(context, null, () -> now[0]);
    }

    List<JobInfo> jobs() {
        // Lists every job pending in the shared scheduler, including jobs from earlier steps of
        // the same test.
        return context.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    @Test
    public void storeDropsExpiredEventsAndMetricsResetClearsThem() {
        TaskQueue store = store();
        ServerHandle handle = new ServerHandle("cct");
        store.persist(handle, new EventData(Map.of("a", 1)));
        // Moving the clock by RETENTION_MS + 1 puts the first event, stamped 1000, before the
        // cutoff of 1001, while the second event is stamped at the new time.
        now[0] += TaskQueue.RETENTION_MS + 1;
        store.persist(handle, new EventData(Map.of("a", 2)));
        // The task is expected to return 1 and leave one event, which matches cleanUp's count of
        // expired rows.
        assertEquals(1, store.submit(new ControllerTask(store, 1)));
        assertEquals(1, store.loadBatch(handle).size());
        // The expired event is also counted once in log_event_dropped.
        assertEquals(1L, count(store, "SELECT events_dropped_count FROM log_event_dropped"));

        VpnController controller = new VpnController(context, store, new TransportJob(context), null);
        store.submit(new PlatformChannelHandler(7, controller));
        // After the metrics reset no drop row remains, so count gives -1, and
        // last_metrics_upload_ms is expected to equal the current clock.
        assertEquals(-1L, count(store, "SELECT events_dropped_count FROM log_event_dropped"));
        assertEquals(now[0], count(store, "SELECT last_metrics_upload_ms FROM global_log_event_state"));
    }

    static long count(TaskQueue store, String sql) {
        try (android.database.Cursor cursor = store.getDatabase().rawQuery(sql, null)) {
            // Returns the first column of the first row, or -1 when the query returns no rows.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    @Test
    public void contextsWithEventsAreScheduled() {
        TaskQueue store = store();
        store.persist(new ServerHandle("a"), new EventData(Map.of()));
        store.persist(new ServerHandle("b"), new EventData(Map.of()));
        new PlatformChannelHandler(0, new SchedulerBinding(store, new TransportJob(context))).execute();
        // Backends a and b each hold an event, so one pending job is expected for each.
        assertEquals(2, jobs().size());
    }

    @Test
    public void eventIsDecoratedStoredAndScheduledOnlyForRegisteredBackend() throws Exception {
        TaskQueue store = store();
        EventScheduler scheduler = new EventScheduler(store, new TransportJob(context));
        scheduler.backendRegistry.put("cct", new TransportBackend(new URL("http://127.0.0.1/"), null, 100));
        new EventTask(scheduler, new ServerHandle("cct"), null, new EventData(Map.of("e", 1))).run();
        new EventTask(scheduler, new ServerHandle("none"), null, new EventData(Map.of("e", 2))).run();
        List<EventData> stored = store.loadBatch(new ServerHandle("cct"));
        // The stored event has a model field it was not created with, so it was decorated before
        // being persisted.
        assertTrue(stored.get(0).fields.containsKey("model"));
        assertTrue(store.loadBatch(new ServerHandle("none")).isEmpty());
        // The first scheduled job carries attemptNumber 1 in its extras; the unregistered backend
        // none gets no job and stores nothing.
        assertEquals(1, jobs().get(0).getExtras().getInt("attemptNumber"));
        assertEquals(1, jobs().size());
    }

    @Test
    public void uploadAttemptSendsRetriesAndAlwaysFinishes() throws Exception {
        String base = collector();
        ServerHandle handle = new ServerHandle("cct");
        TaskQueue store = store();
        TransportJob scheduler = new TransportJob(context);
        VpnController controller = new VpnController(context, store, scheduler, new TransportBackend(new URL(base + "/gz"), null, 5000));
        JobInfoSchedulerService jobService = Robolectric.buildService(JobInfoSchedulerService.class).create().get();
        // A HashMap is used because Map.of rejects null values; the null carrier field and the
        // nested map and list check how a payload survives storage and encoding.
        Map<String, Object> nested = new java.util.HashMap<>(Map.of("detail", Map.of("rtt", 12), "list", List.of(1, 2)));
        nested.put("carrier", null);
        store.persist(handle, new EventData(nested));
        new VpnTaskRunnable(controller, handle, 1, new DispatchTask(5, jobService, null)).run();
        // A successful upload empties the backend's events, and the job is reported finished.
        assertTrue(store.loadBatch(handle).isEmpty());
        assertTrue(received.contains("\"detail\":{\"rtt\":12}") && received.contains("\"list\":[1,2]"));
        assertTrue(shadowOf(jobService).getIsJobFinished());

        store.persist(handle, new EventData(Map.of("a", 2)));
        // With no active network the attempt cannot send, so the test expects a job rescheduled
        // with attemptNumber 4 and the event still stored.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        new VpnTaskRunnable(controller, handle, 4, () -> got.add("done")).run();
        assertEquals(4, jobs().get(0).getExtras().getInt("attemptNumber"));
        assertEquals(1, store.loadBatch(handle).size());

        File notADirectory = File.createTempFile("store", null);
        // A path under a regular file cannot be opened; attempt 6 is expected to be rescheduled as
        // attempt 7 and still run its completion.
        TaskQueue broken = new TaskQueue(context, notADirectory.getPath() + "/events.db", () -> 0);
        new VpnTaskRunnable(new VpnController(context, broken, scheduler, null), handle, 6, () -> got.add("done")).run();
        assertEquals(7, jobs().get(0).getExtras().getInt("attemptNumber"));
        // The offline attempt and the broken-store attempt each run their completion exactly once.
        assertEquals(List.of("done", "done"), got);
    }

    @Test
    public void messagingCallbacksAnswerTheirTargets() {
        Host.Answers channel = new Host.Answers();
        Completer token = new Completer();
        token.task.addListener(new PlatformChannelHandler(new MessagingPlugin(), channel));
        token.complete("tok");
        Completer failed = new Completer();
        failed.fail(new Exception("boom"));
        failed.task.addListener(new PlatformChannelHandler(new MessagingPlugin(), channel));
        assertEquals("tok", channel.values.get(0));
        // A failed completion is expected to reply with a list of error, the channel name, the
        // message, and a details map whose code is unknown.
        assertEquals(Arrays.asList("error", "firebase_messaging", "boom", Map.of("code", "unknown", "message", "boom")), channel.values.get(1));

        CoreDetails details = new CoreDetails();
        CoreResult result = new CoreResult();
        pigeon(10, 3, details, null);
        pigeon(10, 4, List.of(1), null);
        pigeon(10, 0, result, null);
        // With kind 9, a value is expected to produce a reply list holding only null, and an error
        // a list that starts with the exception's simple class name and message, as
        // PigeonReply.fail builds it.
        pigeon(9, 0, "ignored", null);
        pigeon(9, 0, null, new IllegalStateException("bad"));
        assertEquals(List.of(details), got.get(0));
        assertEquals(List.of(List.of(1)), got.get(1));
        assertEquals(List.of(result), got.get(2));
        assertEquals(Arrays.asList((Object) null), got.get(3));
        // subList leaves out the third element, the stack trace, which changes between runs.
        assertEquals(List.of("IllegalStateException", "bad"), ((List<?>) got.get(4)).subList(0, 2));
    }

    void pigeon(int kind, int variant, Object value, Exception error) {
        Completer completer = new Completer();
        // got::add serves as the MessageReply, so each reply list lands in got in call order.
        completer.task.addListener(new PlatformChannelHandler(kind, new PigeonReply(variant, new ArrayList<>(), got::add)));
        if (error == null) completer.complete(value); else completer.fail(error);
    }

    @Test
    public void intentWakeLocksQueuedIntentsAndTimersAreReleased() throws Exception {
        Intent intent = new Intent("message");
        // hold tags the intent with a wake-lock id and acquires a lock with a 60-second timeout;
        // getLatestWakeLock returns that lock.
        IntentCompletion.hold(context, intent);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        QueuedIntent queued = new QueuedIntent(intent);
        // The timer is set an hour out and is never meant to fire; the test checks only that it is
        // cancelled.
        ScheduledFuture<?> timer = Executors.newSingleThreadScheduledExecutor().schedule(() -> { }, 1, TimeUnit.HOURS);
        Completer completer = new Completer();
        completer.task.addListener(new PlatformChannelHandler(3, intent));
        completer.task.addListener(new PlatformChannelHandler(4, queued));
        completer.task.addListener(new PlatformChannelHandler(5, timer));
        assertTrue(lock.isHeld());
        // A single failed completion is expected to release the wake lock, complete the queued
        // intent successfully and cancel the timer.
        completer.fail(new Exception("handler failed"));
        assertFalse(lock.isHeld());
        assertTrue(queued.completion.task.isSuccessful());
        assertTrue(timer.isCancelled());

        FirebaseMessagingService service = new FirebaseMessagingService();
        Completer handled = new Completer();
        new EventTask(service, intent, handled, 1).run();
        assertEquals(List.of(intent), service.handled);
        Completer thrown = new Completer();
        // A null intent makes the handler throw, yet the next line expects thrown to be completed
        // anyway.
        assertThrows(NullPointerException.class, () -> new EventTask(service, null, thrown, 1).run());
        assertTrue(handled.task.isComplete() && thrown.task.isComplete());

        CountDownLatch latch = new CountDownLatch(1);
        new DispatchTask(8, intent, latch).run();
        // A latch count of 0 shows that the dispatch counted down after handing the intent to the
        // background executor.
        assertEquals(0, latch.getCount());
        assertTrue(FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.delivered.contains(intent));
    }

    @Test
    public void keyEventRepliesAndSystemUiChanges() throws Exception {
        PlatformChannelHandler reply = new PlatformChannelHandler(0, new PlatformChannelHandler(0, (KeyEventResponder) got::add));
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(null);
        // The three replies are expected to give true, false and false: handled set to true, a
        // null reply, and an object without handled.
        reply.reply(new JSONObject("{}"));
        MethodSender sender = (method, args, callback) -> got.add(method + args);
        new ServiceActionTask(new SystemUiVisibilityListener(sender), 0, 2).run();
        // Arguments 0 and 4 are expected to send systemUIChange with true and false respectively.
        new ServiceActionTask(new SystemUiVisibilityListener(sender), 4, 2).run();
        assertEquals(List.of(true, false, false, "SystemChrome.systemUIChange[true]", "SystemChrome.systemUIChange[false]"), got);
    }

    @Test
    public void dispatchTaskKinds() throws Exception {
        new DispatchTask(2, (ResultCallback) got::add, "two").run();
        new DispatchTask(3, (app.tasks.IntentHandler) got::add, new Intent("three")).run();
        new DispatchTask(6, (app.fonts.Closer) got::add, Typeface.DEFAULT).run();
        // The Holder's target is a ResultSink, and the test expects it to receive code 7 with the
        // value seven.
        new ServiceStartRunnable(new Holder((result.ResultSink) (code, value) -> got.add(code + ":" + value)), 7, "seven", 2).run();
        assertEquals("two", got.get(0));
        assertEquals("three", ((Intent) got.get(1)).getAction());
        assertEquals(Typeface.DEFAULT, got.get(2));
        assertEquals("7:seven", got.get(3));

        Completer value = new Completer();
        Completer failure = new Completer();
        new DispatchTask(4, (app.tasks.ValueSupplier) () -> 4, value).run();
        // A supplier that throws is expected to fail its completer with that exception instead of
        // throwing out of run.
        new DispatchTask(4, (app.tasks.ValueSupplier) () -> { throw new IOException("no"); }, failure).run();
        assertEquals(4, value.task.getResult());
        assertEquals("no", failure.task.getException().getMessage());

        FontLoader.initialize("f");
        Completer deleted = new Completer();
        Completer missing = new Completer();
        new DispatchTask(7, "f", deleted).run();
        // Deleting the same font a second time is expected to fail with IllegalStateException.
        new DispatchTask(7, "f", missing).run();
        assertTrue(deleted.task.isSuccessful());
        assertTrue(missing.task.getException() instanceof IllegalStateException);
    }

    @Test
    public void providersAndThreadConfig() {
        List<Object> handed = new ArrayList<>();
        LazyProvider lazy = new LazyProvider(handed::add);
        ValueProvider source = () -> "v";
        new DispatchTask(9, lazy, source).run();
        assertEquals(List.of(source), handed);
        assertEquals("v", lazy.get());
        // Once the first provider is handed over, lazy.get yields its value and deferred is
        // cleared; a second provider is expected to be rejected.
        assertNull(lazy.deferred);
        assertThrows(IllegalStateException.class, () -> new DispatchTask(9, lazy, (ValueProvider) () -> "w").run());

        ProviderList list = new ProviderList();
        new DispatchTask(10, list, (ValueProvider) () -> "a").run();
        // Before resolve the value is held back and provided stays null; after resolve, both the
        // earlier and the later value appear in order.
        assertNull(list.provided);
        list.resolve();
        new DispatchTask(10, list, (ValueProvider) () -> "b").run();
        assertEquals(List.of("a", "b"), list.provided);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build();
        // The Runnable records the thread priority and StrictMode policy it runs under, which are
        // expected to be the ones ThreadConfig holds.
        new DispatchTask(11, new ThreadConfig(Process.THREAD_PRIORITY_BACKGROUND, policy), (Runnable) () -> {
            got.add(Process.getThreadPriority(Process.myTid()));
            got.add(StrictMode.getThreadPolicy().toString());
        }).run();
        assertEquals(List.of(Process.THREAD_PRIORITY_BACKGROUND, policy.toString()), got);
    }

    @Test
    public void callableResolvesOrFailsTheFuture() throws Exception {
        CompletionSource value = new CompletionSource();
        CompletionSource nothing = new CompletionSource();
        CompletionSource failure = new CompletionSource();
        // Each callable's outcome is expected in its CompletionSource's future: a value, null, or
        // a failure.
        new DispatchTask(0x7f, (Callable<Object>) () -> "x", value).run();
        new DispatchTask(0x7f, (Callable<Object>) () -> null, nothing).run();
        new DispatchTask(0x7f, (Callable<Object>) () -> { throw new IOException("no"); }, failure).run();
        assertEquals("x", ((FutureImpl) value.future).get());
        // A null result must still complete the future; the timed get keeps the test from hanging
        // if it does not.
        assertNull(((FutureImpl) nothing.future).get(1, TimeUnit.SECONDS));
        assertTrue(((FutureImpl) nothing.future).isDone());
        // The IOException reaches the caller wrapped in ExecutionException.
        assertThrows(ExecutionException.class, () -> ((FutureImpl) failure.future).get());
    }

    @Test
    public void exitTraceIsCutAndWindowFitTouchesOnlyLayoutStable() {
        ActivityManager am = context.getSystemService(ActivityManager.class);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                .setTraceInputStream(new ByteArrayInputStream("x".repeat(5000).getBytes())).build());
        String trace = (String) PlatformCompat.getProcessExitInfoMap(context).get("trace");
        // A 5000-character trace is expected to come back as its first 4000 characters plus a
        // truncation marker.
        assertEquals("x".repeat(4000) + "\n\u2026(truncated)", trace);

        Window window = Robolectric.buildActivity(android.app.Activity.class).setup().get().getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        PlatformCompat.setSystemWindowsFit(window, false);
        // Passing false adds LAYOUT_STABLE and keeps FULLSCREEN; passing true then removes only
        // LAYOUT_STABLE.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, window.getDecorView().getSystemUiVisibility());
        PlatformCompat.setSystemWindowsFit(window, true);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, window.getDecorView().getSystemUiVisibility());
    }
}

/*
 * Tests the VPN app end to end under Robolectric. They drive MainActivity through Host.call,
 * deliver the recorded service intents to one GoldenVpnService controller by hand, and check
 * events, notifications, stored preferences and shadow state. Static flags on the app classes and
 * on the Host shadows carry state between components, so setUp resets them before each activity is
 * built. The ShadowTunBuilder latches let a test hold the tunnel setup at the builder, so it can
 * observe or interrupt a start in progress. Proxy tests run a local HTTP server and a SOCKS5
 * relay, and tearDown stops the server.
 */
package com.goldenvpn.golden_vpn;

import static com.goldenvpn.golden_vpn.Host.call;
import static com.goldenvpn.golden_vpn.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import app.support.NetworkState;

import com.goldenvpn.golden_vpn.Host.Answers;
import com.goldenvpn.golden_vpn.Host.ShadowQsTile;
import com.goldenvpn.golden_vpn.Host.ShadowTileRequests;
import com.goldenvpn.golden_vpn.Host.ShadowTunBuilder;
import com.sun.net.httpserver.HttpServer;

import io.flutter.plugins.urllauncher.WebViewActivity;
import io.nekohasekai.libbox.CommandServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTileRequests.class, ShadowQsTile.class})
public class AppJobsTest {
    // Minimal config with one tun inbound; its address is what the tun builder is expected to
    // receive.
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],\"mtu\":1500}]}";
    // Expected notification text while the tunnel is connected.
    static final String CONNECTED = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e \u2014 \u0442\u0440\u0430\u0444\u0438\u043a \u0437\u0430\u0449\u0438\u0449\u0451\u043d";

    MainActivity activity;
    // Records every event the app emits, in order, so tests can compare whole sequences.
    Answers events = new Answers();
    // Built on the first delivery and reused after that, so a STOP reaches the same instance that
    // handled START.
    ServiceController<GoldenVpnService> service;
    // Only set by the proxy tests; tearDown stops it if present.
    HttpServer web;

    @Before
    public void setUp() {
        // These statics outlive a single test, so each is reset before the activity is built.
        GoldenVpnService.tunnelActive = false;
        MainActivity.pendingTileConnect = false;
        NetworkState.baselineTaken = false;
        ShadowTunBuilder.gate = null;
        ShadowTunBuilder.opened = null;
        // Answer 2 means the tile offer is treated as added.
        ShadowTileRequests.answer = 2;
        MainActivity.eventSink = events;
        ShadowVpnService.setPrepareResult(null);
        // setup() runs the activity up to resume, which triggers the tile offer checked in
        // quickTileOfferAndRequests.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (web != null) web.stop(0);
    }

    /** The START or STOP intent the activity sent, delivered to the service as Android does. */
    GoldenVpnService deliver() {
        // Takes the oldest recorded service intent, so the intents are handled in the order they
        // were sent.
        Intent intent = shadowOf(activity).getNextStartedService();
        if (service == null) service = Robolectric.buildService(GoldenVpnService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        return service.get();
    }

    GoldenVpnService connect() {
        assertEquals(true, call(activity, "startVpn", Map.of("config", CONFIG)).get(0));
        GoldenVpnService svc = deliver();
        // The tunnel comes up asynchronously, so the test polls for the flag instead of asserting
        // right away.
        waitFor(() -> GoldenVpnService.tunnelActive);
        return svc;
    }

    @Test
    public void startVpnWithConsentConnects() {
        GoldenVpnService svc = connect();
        assertEquals("connected", events.get(0));
        assertEquals(true, call(activity, "isRunning", null).get(0));
        // The tun builder receives the address from CONFIG's tun inbound unchanged.
        assertEquals("172.19.0.1/30", ShadowTunBuilder.address);
        assertTrue(svc.commandServer.serviceRunning);
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(CONNECTED, shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void startVpnAsksConsentAndAnswersWhenItReturns() {
        // A non-null prepare result makes startVpn open a consent activity and hold its answer
        // until that activity returns.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Answers declined = call(activity, "startVpn", Map.of("config", CONFIG));
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // If the user cancels, the call answers false and no service is started.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals(false, declined.get(0));
        assertNull(shadowOf(activity).getNextStartedService());

        Answers granted = call(activity, "startVpn", Map.of("config", CONFIG, "kill_switch_enabled", true));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(true, granted.get(0));
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals("START", start.getAction());
        // The kill-switch option passed to startVpn travels to the service as a boolean extra on
        // the START intent.
        assertTrue(start.getBooleanExtra("kill_switch_enabled", false));
    }

    @Test
    public void badConfigEndsInError() throws Exception {
        call(activity, "startVpn", Map.of("config", "not json"));
        GoldenVpnService svc = deliver();
        assertEquals("error", events.get(0));
        assertFalse(GoldenVpnService.tunnelActive);
        // A config that fails to parse leaves an error message with this prefix on the core.
        assertTrue(svc.commandServer.error.startsWith("android: start service:"));
        // The gate holds the tun builder and entered signals that it was reached, so the
        // in-progress notification can be read mid-start.
        ShadowTunBuilder.gate = new CountDownLatch(1);
        ShadowTunBuilder.entered = new CountDownLatch(1);
        call(activity, "startVpn", Map.of("config", CONFIG));
        deliver();
        assertTrue(ShadowTunBuilder.entered.await(10, java.util.concurrent.TimeUnit.SECONDS));
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026", shown.extras.getString(Notification.EXTRA_TEXT));
        // The builder is released so the held start can finish.
        ShadowTunBuilder.gate.countDown();
    }

    @Test
    public void stopVpnAnswersPendingStartAndTearsDown() {
        GoldenVpnService svc = connect();
        CommandServer core = svc.commandServer;
        // The second start now waits for consent, so its answer is still pending when stopVpn
        // runs.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Answers pending = call(activity, "startVpn", Map.of("config", CONFIG));
        assertEquals(true, call(activity, "stopVpn", null).get(0));
        // Stopping answers the pending start with false.
        assertEquals(false, pending.get(0));
        deliver();
        waitFor(() -> shadowOf(svc).isStoppedBySelf());
        // After the STOP intent the core is expected to be closed and no longer running, and
        // isRunning reports false.
        assertTrue(core.closed);
        assertFalse(core.serviceRunning);
        assertEquals(false, call(activity, "isRunning", null).get(0));
    }

    @Test
    public void startFinishingAfterStopIsTornDown() throws Exception {
        // The start is held at the tun builder while the stop is delivered, and only released
        // afterwards.
        ShadowTunBuilder.gate = new CountDownLatch(1);
        ShadowTunBuilder.entered = new CountDownLatch(1);
        call(activity, "startVpn", Map.of("config", CONFIG));
        GoldenVpnService svc = deliver();
        assertTrue(ShadowTunBuilder.entered.await(10, java.util.concurrent.TimeUnit.SECONDS));
        call(activity, "stopVpn", null);
        deliver();
        ShadowTunBuilder.gate.countDown();
        // Once released, the tunnel is still opened, then closed, and the descriptor is cleared.
        // No connected event may appear.
        waitFor(() -> ShadowTunBuilder.opened != null && ShadowTunBuilder.closed() && svc.tunDescriptor == null);
        assertFalse(GoldenVpnService.tunnelActive);
        assertFalse(events.values.contains("connected"));
    }

    @Test
    public void getStatsNeverNegative() {
        connect();
        Map<?, ?> stats = (Map<?, ?>) call(activity, "getStats", null).get(0);
        // running is reported as the long 1, and the byte counters must never be negative.
        assertEquals(1L, stats.get("running"));
        assertTrue((Long) stats.get("rxBytes") >= 0 && (Long) stats.get("txBytes") >= 0);
    }

    @Test
    public void forgetAccountConfigMakesOldStartsStale() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        // Seeds both stored configs and the tile timestamp so the test can check that forgetting
        // clears all of them.
        activity.getSharedPreferences("goldenvpn_service", 0).edit().putString("last_config", "x")
                .putString("tile_config", "y").putLong("tile_saved_at", 1).commit();
        // The epoch before forgetting; a start granted after forgetting belongs to the old epoch.
        int epoch = GoldenVpnService.accountEpoch;
        call(activity, "startVpn", Map.of("config", CONFIG));
        assertEquals(true, call(activity, "forgetAccountConfig", null).get(0));
        assertEquals(epoch + 1, GoldenVpnService.accountEpoch);
        assertTrue(activity.getSharedPreferences("goldenvpn_service", 0).getAll().isEmpty());
        // Consent is granted only after the forget, so the start that then reaches the service is
        // stale.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        GoldenVpnService svc = deliver();
        // The stale start gets no session and never creates a core.
        assertEquals(0, svc.sessionId);
        assertNull(svc.commandServer);
    }

    @Test
    public void androidIdExitInfoAndBattery() {
        // Without an android_id setting, the answer is an empty string rather than null.
        assertEquals("", call(activity, "getAndroidId", null).get(0));
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "a1");
        assertEquals("a1", call(activity, "getAndroidId", null).get(0));

        assertNull(call(activity, "getLastExitInfo", null).get(0));
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_USER_REQUESTED).build());
        // Of the two exit records, the test expects the low-memory one, whose timestamp is 5, to
        // be reported.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setTimestamp(5).build());
        Map<?, ?> exit = (Map<?, ?>) call(activity, "getLastExitInfo", null).get(0);
        assertEquals("low_memory", exit.get("reasonName"));
        // An exit record without a description is reported with an empty string.
        assertEquals("", exit.get("description"));

        PowerManager pm = activity.getSystemService(PowerManager.class);
        assertEquals(false, call(activity, "isIgnoringBatteryOptimizations", null).get(0));
        // While not exempt, the request opens the system settings screen and answers true.
        assertEquals(true, call(activity, "requestBatteryOptimization", null).get(0));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(pm).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        // Once exempt, the request still answers true but opens no screen.
        assertEquals(true, call(activity, "requestBatteryOptimization", null).get(0));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void quickTileOfferAndRequests() {
        // The offer on resume (from setUp) was answered "added" and marked.
        assertTrue(activity.getSharedPreferences("goldenvpn_tile", 0).getBoolean("tile_offered", false));
        assertFalse(activity.tileOfferPending);
        assertEquals(true, call(activity, "canAddQuickTile", null).get(0));
        // Answer 0 is reported as declined, and a null answer as error.
        ShadowTileRequests.answer = 0;
        assertEquals("declined", call(activity, "requestAddQuickTile", null).get(0));
        ShadowTileRequests.answer = null;
        assertEquals("error", call(activity, "requestAddQuickTile", null).get(0));
        // After onTileAdded the app no longer offers to add the tile.
        Robolectric.buildService(QuickTileService.class).create().get().onTileAdded();
        assertEquals(false, call(activity, "canAddQuickTile", null).get(0));
    }

    @Test
    public void tileClicksToggleAndFollowState() {
        QuickTileService tile = Robolectric.buildService(QuickTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // Clicking the inactive tile while unlocked opens MainActivity through the tile, and
        // leaves a pending connect that can be consumed only once.
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(ShadowQsTile.opened).getSavedIntent().getComponent().getClassName());
        assertEquals(true, call(activity, "consumePendingTileConnect", null).get(0));
        assertEquals(false, call(activity, "consumePendingTileConnect", null).get(0));

        // On a locked tile the click sets the pending flag asynchronously, hence the wait.
        shadowOf(tile).setLocked(true);
        tile.onClick();
        waitFor(() -> MainActivity.pendingTileConnect);

        GoldenVpnService.tunnelActive = true;
        // The state broadcast makes the tile read tunnelActive again; the looper must be idled for
        // the receiver to run.
        activity.sendBroadcast(new Intent(GoldenVpnService.STATE_ACTION).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // Clicking the active tile sends STOP, which is recorded on the application rather than on
        // the activity.
        assertEquals("STOP", shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void healthProxyPortIsFree() throws Exception {
        int port = (Integer) call(activity, "allocateHealthProxyPort", null).get(0);
        // Binding the returned port succeeds only if nothing already holds it.
        new ServerSocket(port).close();
    }

    @Test
    public void publicIpThroughProxy() throws Exception {
        // Requests to /slow wait 3 seconds; every other path gets an address padded with
        // whitespace, which is expected back trimmed.
        web = Host.web(exchange -> Host.reply(exchange, 200, exchange.getRequestURI().getPath().equals("/slow") ? slow() : "  203.0.113.7\n"));
        Host.Socks5Relay relay = new Host.Socks5Relay();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        Map<?, ?> ok = (Map<?, ?>) call(activity, "checkOutboundPublicIp", Map.of("port", relay.server.getLocalPort(), "url", base + "/ip")).get(0);
        assertEquals(Map.of("status", 200, "body", "203.0.113.7", "mode", "proxy_outbound"), Map.of("status", ok.get("status"), "body", ok.get("body"), "mode", ok.get("mode")));
        // The relay sees exactly one connection for a single check.
        assertEquals(1, relay.connects);
        // A 300 ms timeout is shorter than the 3 s reply, so the check reports the timeout error.
        Map<?, ?> late = (Map<?, ?>) call(activity, "checkOutboundPublicIp", Map.of("port", relay.server.getLocalPort(), "url", base + "/slow", "timeoutMs", 300)).get(0);
        assertEquals("native_proxy_timeout", late.get("error"));
        // The port is taken and then released, so nothing listens on it and the connection is
        // refused.
        ServerSocket unused = new ServerSocket(0);
        int closed = unused.getLocalPort();
        unused.close();
        Map<?, ?> refused = (Map<?, ?>) call(activity, "checkOutboundPublicIp", Map.of("port", closed, "url", base + "/ip")).get(0);
        assertNull(refused.get("status"));
        // A refused connection yields no status and an error other than the timeout one.
        assertTrue(refused.get("error") != null && !"native_proxy_timeout".equals(refused.get("error")));
        relay.server.close();
    }

    static String slow() {
        // The interrupt is swallowed so the handler still replies, even if late.
        try { Thread.sleep(3000); } catch (InterruptedException ignored) { }
        return "late";
    }

    @Test
    public void outboundDelayThroughProxy() throws Exception {
        web = Host.web(exchange -> Host.reply(exchange, 200, exchange.getRequestURI().getPath().equals("/slow") ? slow() : "ok"));
        Host.Socks5Relay relay = new Host.Socks5Relay();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        Map<?, ?> ok = (Map<?, ?>) call(activity, "measureOutboundDelay", Map.of("port", relay.server.getLocalPort(), "url", base + "/")).get(0);
        assertTrue((Long) ok.get("delayMs") >= 0);
        assertTrue(relay.connects >= 1);
        // 200 ms is well under the 3 s reply, so the measurement reports delay_timeout.
        Map<?, ?> late = (Map<?, ?>) call(activity, "measureOutboundDelay", Map.of("port", relay.server.getLocalPort(), "url", base + "/slow", "timeoutMs", 200)).get(0);
        assertEquals("delay_timeout", late.get("error"));
        relay.server.close();
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call(activity, "nope", null).get(0));
    }

    @Test
    public void screenOffPausesAndLongSleepAsksReconnect() {
        GoldenVpnService svc = connect();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off pauses the core once the main looper runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(svc.commandServer.paused);
        // Advances the main looper clock by 91 seconds, long enough for the first screen-on to
        // also ask for a reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The second screen-on follows at once and only produces a wake, as the expected sequence
        // shows.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(svc.commandServer.paused);
        assertEquals(List.of("connected", "nudge_pause", "nudge_wake", "reconnect_screen_on", "nudge_wake"), events.values);
    }

    @Test
    public void newDefaultNetworkResetsCore() {
        GoldenVpnService svc = connect();
        ConnectivityManager.NetworkCallback callback = shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
        // Networks 100, then 101, then 101 again; the test expects one reset and one wake in all.
        callback.onAvailable(ShadowNetwork.newInstance(100));
        callback.onAvailable(ShadowNetwork.newInstance(101));
        callback.onAvailable(ShadowNetwork.newInstance(101));
        assertEquals(1, svc.commandServer.networkResets);
        assertEquals(1, svc.commandServer.wakes);
    }

    @Test
    public void revokeAndDestroyCloseCoreAndTun() {
        GoldenVpnService svc = connect();
        CommandServer core = svc.commandServer;
        // Revoking is expected to close both the core and the tun.
        svc.onRevoke();
        waitFor(() -> core.closed && ShadowTunBuilder.closed());
        // Reconnecting reuses the same service controller, so destroy below ends that instance.
        GoldenVpnService svc2 = connect();
        CommandServer core2 = svc2.commandServer;
        service.destroy();
        waitFor(() -> core2.closed && ShadowTunBuilder.closed());
    }

    @Test
    public void webViewClosesOnCloseAction() {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // A broadcast with any other action must leave the web view open.
        web.sendBroadcast(new Intent("other").setPackage(web.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(web.isFinishing());
        web.sendBroadcast(new Intent("close action").setPackage(web.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());
    }
}

/*
 * Runs the libbox core behind an Android VPN tun and serves as the core's platform interface.
 * START checks the account epoch, saves the config, bumps sessionId and sessionEpoch, and starts
 * the core on a new thread. STOP and a revoke both go through stopTunnel, which hands the current
 * command server and tun to a teardown thread and reports "disconnected". The counters let late
 * work see that it is stale: stopIfSession, given the epoch a stop captured, stops the service
 * only if no START has come since. onCreate wires the network and screen monitors into
 * NetworkState, and onDestroy undoes them.
 */
package com.goldenvpn.golden_vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.media.session.Reporting;
import android.util.Log;

import app.support.ArrayIterator;
import app.support.DispatchTask;
import app.support.NetworkChangeCallback;
import app.support.NetworkState;
import app.support.ScreenStateReceiver;
import app.support.ServiceStartRunnable;
import app.support.VpnTaskRunnable;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.TunOptions;

import java.util.ArrayList;

/**
 * Runs the libbox core behind the VPN tun. START and STOP arrive as intents; the core's start and
 * the teardown run off the main thread and report back through mainHandler.
 */
public class GoldenVpnService extends VpnService implements CommandServerHandler, PlatformInterface {
    /** The app's state broadcast, sent with every VPN state event. */
    public static final String STATE_ACTION = "com.goldenvpn.golden_vpn.VPN_STATE";
    private static final String CHANNEL_ID = "goldenvpn_status";
    /**
     * One id serves startForeground and showStatus, so a status update replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Static so that it can be read without the instance; stopTunnel and onDestroy clear it.
     */
    public static volatile boolean tunnelActive;
    /** Bumped when the account's config is forgotten; a START made before that is stale. */
    public static volatile int accountEpoch;
    /**
     * onDestroy clears this only while it still points to this object, so a newer service instance
     * is not wiped.
     */
    public static volatile GoldenVpnService instance;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read into locals and nulled before each hand-off, so a second stop in a row passes nulls
     * instead of the same objects again.
     */
    public volatile CommandServer commandServer;
    public volatile ParcelFileDescriptor tunDescriptor;
    /**
     * stopTunnel sets this and START clears it; stopIfSession acts only while it is set.
     */
    public volatile boolean stopping;
    /** Bumped by every START and STOP; a start task that carries an older one is superseded. */
    public volatile int sessionId;
    /** Bumped by every START; a stop teardown that carries an older one leaves the service running. */
    public volatile int sessionEpoch;
    public volatile boolean debugLogging;
    /**
     * The first notification text, shown again at each START.
     */
    private static final String CONNECTING = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026";
    /**
     * Keeps the latest text, so the startForeground at each command rebuilds the notification with
     * the current status instead of going back to the first one.
     */
    private String statusText = CONNECTING;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The channel has to exist before startForeground posts a notification on it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
        NetworkState.appContext = getApplicationContext();
        NetworkState.connectivityManager = getSystemService(ConnectivityManager.class);
        NetworkState.monitor = new NetworkChangeCallback();
        NetworkState.connectivityManager.registerDefaultNetworkCallback(NetworkState.monitor);
        NetworkState.screenReceiver = new ScreenStateReceiver();
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(NetworkState.screenReceiver, screen, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every START and STOP is sent as a foreground-service start, so each goes foreground.
        startForeground(NOTIFICATION_ID, buildNotification(statusText));
        // A null intent counts as having no action: the service only stays in the foreground.
        String action = intent != null ? intent.getAction() : null;
        if ("START".equals(action)) {
            // The default is the current accountEpoch, so an intent without the extra is never
            // stale. If accountEpoch is 3 and the intent carries 2, the START is ignored.
            int epoch = intent.getIntExtra("account_epoch", accountEpoch);
            if (epoch != accountEpoch) {
                Log.d("GoldenVPN", "Ignoring stale START for account epoch " + epoch);
                // The service stops itself only when it holds no command server, so a stale START
                // leaves a running tunnel alone.
                if (commandServer == null) stopSelf();
                return START_NOT_STICKY;
            }
            String config = intent.getStringExtra("config");
            getSharedPreferences("goldenvpn_service", MODE_PRIVATE).edit().putString("last_config", config)
                    .putBoolean("last_kill_switch", intent.getBooleanExtra("kill_switch_enabled", false)).apply();
            showStatus(CONNECTING);
            stopping = false;
            // If a START takes sessionId to 5 and a STOP then makes it 6, the start task that
            // carries 5 is superseded.
            sessionId++;
            sessionEpoch++;
            // The start gets the new sessionId and runs on its own thread, so onStartCommand
            // returns quickly.
            new Thread(new ServiceStartRunnable(this, sessionId, config, 0)).start();
        } else if ("STOP".equals(action)) {
            stopTunnel();
        }
        return START_NOT_STICKY;
    }

    /** Marks the tunnel down and closes the core and the tun off the main thread. */
    private void stopTunnel() {
        stopping = true;
        // The bump supersedes any start still in flight, before its resources are taken for
        // teardown.
        sessionId++;
        tunnelActive = false;
        CommandServer cs = commandServer;
        ParcelFileDescriptor tun = tunDescriptor;
        commandServer = null;
        tunDescriptor = null;
        // The teardown gets the epoch as it is now. If it captures 4 and a START then raises
        // sessionEpoch to 5, stopIfSession(4) does nothing.
        new Thread(new VpnTaskRunnable(this, cs, tun, sessionEpoch, 0)).start();
        // The event goes out at once, without waiting for the teardown thread to finish.
        Reporting.sendVpnEvent("disconnected");
    }

    /** Leaves the foreground and stops when no START came after the stop that carried epoch. */
    public void stopIfSession(int epoch) {
        // Both checks are needed: a matching epoch alone could hold while a newer START had
        // already cleared stopping.
        if (epoch == sessionEpoch && stopping) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    @Override
    public void onRevoke() {
        // Android calls this when the VPN permission is taken away; it follows the same path as a
        // STOP intent.
        stopTunnel();
    }

    @Override
    public void onDestroy() {
        if (NetworkState.connectivityManager != null && NetworkState.monitor != null) {
            // Each static is nulled after it is unregistered, so a later pass skips what is
            // already gone.
            NetworkState.connectivityManager.unregisterNetworkCallback(NetworkState.monitor);
            NetworkState.monitor = null;
        }
        if (NetworkState.screenReceiver != null) {
            unregisterReceiver(NetworkState.screenReceiver);
            NetworkState.screenReceiver = null;
        }
        CommandServer cs = commandServer;
        ParcelFileDescriptor tun = tunDescriptor;
        commandServer = null;
        tunDescriptor = null;
        tunnelActive = false;
        // Unlike stopTunnel, this teardown carries no epoch and sends no state event.
        new Thread(new DispatchTask(this, cs, tun)).start();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Gives the core its directories and log level. */
    public void setupLibbox() {
        // The files directory is given as both of the first two paths.
        Libbox.setup(getFilesDir().getPath(), getFilesDir().getPath(), getCacheDir().getPath(), debugLogging);
    }

    /** Shows text in the foreground notification. */
    public void showStatus(String text) {
        statusText = text;
        // Posting again with the same id updates the foreground notification in place.
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(text));
    }

    private Notification buildNotification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Golden VPN")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    /** Opens the tun with the core's address and MTU, routing all IPv4 traffic through it. */
    @Override
    public int openTun(TunOptions options) {
        Builder builder = new Builder()
                .setSession("Golden VPN")
                .setMtu(options.mtu)
                .addAddress(options.address, options.prefixLength)
                .addRoute("0.0.0.0", 0);
        ParcelFileDescriptor tun = builder.establish();
        // establish gives null when the app is not prepared as the VPN, so the core's start fails
        // with this exception.
        if (tun == null) {
            throw new IllegalStateException("VPN permission not granted");
        }
        // The descriptor is kept for the teardown, while the core gets only the raw fd number.
        tunDescriptor = tun;
        return tun.getFd();
    }

    /** The device's networks, each with its addresses. */
    @Override
    public NetworkInterfaceIterator getInterfaces() throws Exception {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        ArrayList<NetworkInterface> list = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            LinkProperties link = manager.getLinkProperties(network);
            // Networks without link properties or an interface name are skipped.
            if (link == null || link.getInterfaceName() == null) continue;
            NetworkInterface item = new NetworkInterface();
            item.name = link.getInterfaceName();
            java.net.NetworkInterface system = java.net.NetworkInterface.getByName(item.name);
            // The index is -1 when Java finds no interface with that name.
            item.index = system != null ? system.getIndex() : -1;
            item.mtu = link.getMtu();
            ArrayList<String> addresses = new ArrayList<>();
            for (LinkAddress address : link.getLinkAddresses()) {
                addresses.add(address.toString());
            }
            item.addresses = new ArrayIterator(addresses, 0);
            list.add(item);
        }
        return new ArrayIterator(list, 0);
    }
}

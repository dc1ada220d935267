package com.goldenvpn.golden_vpn;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import app.channel.PlatformChannelHandler;
import app.support.TileRequestCallback;

import bridge.ChannelResult;

import quicktile.QuickTileState;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The screen the Dart side draws in. Its method calls reach channelHandler, and the VPN consent
 * dialog answers through onActivityResult.
 */
public class MainActivity extends Activity {
    /** Set by the quick tile when it asks the Dart side to connect; read once by the Dart side. */
    public static volatile boolean pendingTileConnect;
    /** The sink the Dart side sets while it listens to VPN state events; null when nobody listens. */
    public static volatile ChannelResult eventSink;

    /** Receives the Dart side's method calls. */
    public PlatformChannelHandler channelHandler;

    // A startVpn call that waits for the VPN consent dialog.
    public boolean startCancelled;
    public String pendingConfig = "";
    public boolean pendingKillSwitch;
    public int pendingEpoch;
    public ChannelResult pendingResult;

    public boolean tileOfferPending;
    public final int vpnRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelHandler = new PlatformChannelHandler(0, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tile is offered once: not when it is already added, already offered or being offered.
        if (!QuickTileState.isAdded(this)
                && !getSharedPreferences("goldenvpn_tile", MODE_PRIVATE).getBoolean("tile_offered", false)
                && !tileOfferPending) {
            tileOfferPending = true;
            requestQuickTile(null, true);
        }
    }

    /** Starts the VPN service in the foreground, as its START and STOP intents need. */
    public void sendServiceIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != vpnRequestCode) return;
        ChannelResult result = pendingResult;
        pendingResult = null;
        // A stopVpn while the dialog was open cancels the start even when consent was granted.
        boolean start = resultCode == RESULT_OK && !startCancelled;
        if (start) {
            Intent serviceIntent = new Intent(this, GoldenVpnService.class);
            serviceIntent.setAction("START");
            serviceIntent.putExtra("config", pendingConfig);
            serviceIntent.putExtra("kill_switch_enabled", pendingKillSwitch);
            serviceIntent.putExtra("account_epoch", pendingEpoch);
            sendServiceIntent(serviceIntent);
        }
        if (result != null) {
            result.success(start);
        }
    }

    /**
     * Asks SystemUI to add the quick tile; the answer ("added", "already", "declined" or "error")
     * goes to result when there is one.
     */
    public void requestQuickTile(ChannelResult result, boolean resetFlag) {
        TileRequestCallback callback = new TileRequestCallback(new AtomicBoolean(), resetFlag, this,
                result == null ? null : result::success);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            StatusBarManager statusBar = getSystemService(StatusBarManager.class);
            statusBar.requestAddTileService(new ComponentName(this, QuickTileService.class), "Golden VPN",
                    Icon.createWithResource(this, android.R.drawable.ic_lock_lock), getMainExecutor(), callback);
        } else {
            callback.accept(null);
        }
    }
}

/*
 * Runs the Quick Settings tile that shows and toggles the tunnel state. While the tile is
 * listening, it paints itself from GoldenVpnService.tunnelActive and registers a receiver for
 * GoldenVpnService.STATE_ACTION, which it unregisters when listening stops. A tap on a locked
 * screen runs only after unlock, through unlockAndRun. Otherwise toggle either sends STOP to the
 * service or sets MainActivity.pendingTileConnect and opens the activity. Adding or removing the
 * tile is recorded through QuickTileState.
 */
package com.goldenvpn.golden_vpn;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.support.CloseActionReceiver;
import app.support.TileUnlockTask;

import quicktile.QuickTileState;

/**
 * The Quick Settings tile: shows whether the tunnel is up and toggles it. A connect goes through
 * MainActivity, since the Dart side holds the config.
 */
public class QuickTileService extends TileService {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private CloseActionReceiver stateReceiver;

    public void refreshTile(boolean active) {
        Tile tile = getQsTile();
        // A null tile leaves nothing to paint, so the call does nothing instead of failing.
        if (tile == null) return;
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    /** Up: sends STOP. Down: opens MainActivity with the connect flag set for the Dart side. */
    public void toggle() {
        if (GoldenVpnService.tunnelActive) {
            Intent stop = new Intent(this, GoldenVpnService.class);
            stop.setAction("STOP");
            // The early return keeps a stop tap from also opening the activity.
            startForegroundService(stop);
            return;
        }
        // The flag is set before the activity starts, so the activity can see the connect request
        // as soon as it comes up.
        MainActivity.pendingTileConnect = true;
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 34 startActivityAndCollapse takes a PendingIntent, which must be immutable
        // here; older levels take the Intent directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        } else {
            startActivityAndCollapse(open);
        }
    }

    @Override
    public void onClick() {
        if (isLocked()) {
            unlockAndRun(new TileUnlockTask(this, 0));
        } else {
            toggle();
        }
    }

    @Override
    public void onStartListening() {
        refreshTile(GoldenVpnService.tunnelActive);
        // A new receiver is made for each listening period and paired with the unregister in
        // onStopListening; RECEIVER_NOT_EXPORTED lets only this app's broadcasts reach it.
        stateReceiver = new CloseActionReceiver(this, 0);
        registerReceiver(stateReceiver, new IntentFilter(GoldenVpnService.STATE_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStopListening() {
        // The null check covers a stop with no matching start, and clearing the field keeps a
        // second stop from unregistering the same receiver twice.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    @Override
    public void onTileAdded() {
        QuickTileState.setAdded(this, true);
    }

    @Override
    public void onTileRemoved() {
        QuickTileState.setAdded(this, false);
    }
}

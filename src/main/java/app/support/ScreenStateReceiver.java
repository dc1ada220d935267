/*
 * Pauses or wakes the sing-box command server of the running GoldenVpnService on screen broadcasts
 * and reports an event for each. The SCREEN_OFF stamp in NetworkState is consumed by the next
 * SCREEN_ON seen while the tunnel is active.
 */
package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.media.session.Reporting;
import android.util.Log;

import com.goldenvpn.golden_vpn.GoldenVpnService;

import io.nekohasekai.libbox.CommandServer;

/**
 * SCREEN_ON / SCREEN_OFF receiver for [GoldenVpnService].
 *
 *   SCREEN_OFF: stamps [NetworkState.screenOffSince] and pauses the
 *   sing-box command server.
 *   SCREEN_ON (only while the tunnel is active): wakes the command server
 *   and, after a screen-off period of at least 90 seconds, requests a
 *   reconnect.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
            // the later difference is the real off time.
            NetworkState.screenOffSince = SystemClock.elapsedRealtime();
            GoldenVpnService service = GoldenVpnService.instance;
            if (service != null) {
                CommandServer commandServer = service.commandServer;
                if (commandServer != null) {
                    // Any Throwable from pause is swallowed so the event below is still sent.
                    try {
                        commandServer.pause();
                    } catch (Throwable ignored) {}
                }
            }
            Reporting.sendVpnEvent("nudge_pause");
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // Returning here leaves screenOffSince stamped, so a later SCREEN_ON while active
            // measures from that older stamp.
            if (!GoldenVpnService.tunnelActive) return;
            GoldenVpnService service = GoldenVpnService.instance;
            if (service != null) {
                CommandServer commandServer = service.commandServer;
                if (commandServer != null) {
                    try {
                        commandServer.wake();
                    } catch (Throwable ignored) {}
                }
            }
            Reporting.sendVpnEvent("nudge_wake");

            long since = NetworkState.screenOffSince;
            // Reset before the checks so each stamp is used once; a second SCREEN_ON without a new
            // SCREEN_OFF reads 0 and stops below.
            NetworkState.screenOffSince = 0L;
            if (since <= 0L) return;
            long sleptMs = SystemClock.elapsedRealtime() - since;
            // For example, off at 1,000,000 ms and on at 1,095,000 gives 95,000, which passes; on
            // at 1,060,000 gives 60,000 and returns.
            if (sleptMs < 90_000L) return;
            // Long screen-off period: request a reconnect.
            Log.d("AcmeTunnel_Network", "Screen unlocked after " + sleptMs + "ms off \u2014 wake + verify");
            Reporting.sendVpnEvent("reconnect_screen_on");
        }
    }
}

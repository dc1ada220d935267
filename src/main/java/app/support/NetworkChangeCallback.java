/*
 * Watches for networks becoming available while the tunnel is up and, on a real change, asks the
 * running service's command server to reset its network state and wake, then sends a nudge_net
 * event. The first callback while baselineTaken is false only records a snapshot in the shared
 * NetworkState fields, and repeats of the same network within 3 seconds are ignored. Losing a
 * network is only logged.
 */
package app.support;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;
import android.support.v4.media.session.Reporting;
import android.util.Log;

import com.goldenvpn.golden_vpn.GoldenVpnService;

import io.nekohasekai.libbox.CommandServer;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public void onAvailable(Network network) {
        // Callbacks while the tunnel is down neither react nor update the snapshot.
        if (!GoldenVpnService.tunnelActive) return;
        long handle = network.getNetworkHandle();
        long now = SystemClock.elapsedRealtime();
        if (!NetworkState.baselineTaken) {
            NetworkState.baselineTaken = true;
            NetworkState.lastNetworkHandle = handle;
            NetworkState.lastChangeTime = now;
            Log.d("GoldenVPN_Network", "Network available (first snapshot, not a change)");
            return;
        }
        // React to a different network, or to the same one after 3 seconds have passed
        if (handle != NetworkState.lastNetworkHandle || now - NetworkState.lastChangeTime >= 3000L) {
            // For example, the same handle 1200 ms later is debounced, while 3500 ms later it resets
            // again.
            NetworkState.lastNetworkHandle = handle;
            NetworkState.lastChangeTime = now;
            Log.d("GoldenVPN_Network", "Network available — reset+wake");
            // Reset and wake each re-read the instance and commandServer and swallow their own
            // errors, so a failing reset still lets wake run.
            GoldenVpnService svc = GoldenVpnService.instance;
            if (svc != null) {
                CommandServer cs = svc.commandServer;
                if (cs != null) {
                    try { cs.resetNetwork(); } catch (Throwable ignored) {}
                }
            }
            GoldenVpnService svc2 = GoldenVpnService.instance;
            if (svc2 != null) {
                CommandServer cs2 = svc2.commandServer;
                if (cs2 != null) {
                    try { cs2.wake(); } catch (Throwable ignored) {}
                }
            }
            Reporting.sendVpnEvent("nudge_net");
            return;
        }
        Log.d("GoldenVPN_Network", "Network available (debounced)");
    }

    @Override
    public void onLost(Network network) {
        Log.d("GoldenVPN_Network", "Network lost — Kill Switch active");
    }
}

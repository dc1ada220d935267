package android.support.v4.media.session;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.support.NetworkState;

import com.goldenvpn.golden_vpn.GoldenVpnService;
import com.goldenvpn.golden_vpn.MainActivity;

/**
 * Log helpers of the transport runtime, and the hand-off of VPN state events to the Dart side and
 * the quick tile.
 */
public final class Reporting {
    private Reporting() {
    }

    /** The log tag of a transport component, for example "TRuntime.CctTransportBackend". */
    public static String logTag(String tag) {
        return "TRuntime." + tag;
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(logTag(tag), message, throwable);
    }

    /** Logs the formatted text only when the tag is loggable at DEBUG. */
    public static void logDebug(String tag, String format, Object arg) {
        String fullTag = logTag(tag);
        if (Log.isLoggable(fullTag, Log.DEBUG)) {
            Log.d(fullTag, String.format(format, arg));
        }
    }

    /**
     * Passes a VPN state event to the Dart side's event sink on the main thread, and sends the
     * app's state broadcast that the quick tile listens to.
     */
    public static void sendVpnEvent(String event) {
        GoldenVpnService.mainHandler.post(() -> {
            if (MainActivity.eventSink != null) {
                MainActivity.eventSink.success(event);
            }
        });
        Context context = NetworkState.appContext;
        if (context != null) {
            context.sendBroadcast(new Intent(GoldenVpnService.STATE_ACTION)
                    .setPackage(context.getPackageName())
                    .putExtra("event", event));
        }
    }
}

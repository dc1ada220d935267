package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Process-wide network and screen state shared by the network callback and
 * [ScreenStateReceiver].
 */
public abstract class NetworkState extends BroadcastReceiver {
    /**
     * These statics start as null and are shared by the whole process.
     */
    public static ConnectivityManager connectivityManager;
    public static NetworkChangeCallback monitor;
    public static Context appContext;
    public static ScreenStateReceiver screenReceiver;

    /**
     * [android.os.SystemClock.elapsedRealtime] stamped on SCREEN_OFF.
     * 0 = no recent SCREEN_OFF (or already consumed by a SCREEN_ON).
     */
    public static long screenOffSince;

    /**
     * Starts at -1 rather than 0, so it differs from the default of the other fields.
     */
    public static long lastNetworkHandle = -1L;
    public static long lastChangeTime;
    public static boolean baselineTaken;
}

/*
 * Wraps Android calls that exist only on newer API levels: building an adaptive icon from a
 * content URI, reading the last abnormal exit of this process, and choosing whether a window's
 * decor fits the system bars. Every method is static and keeps no state, so the caller supplies
 * the Context or Window each time. Only the exit reader checks the SDK level itself. It turns
 * every read problem into a null result instead of an exception.
 */
package app.support;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import app.channel.Strings;

import encoding.Charsets;

import app.tuple.Pair;

import app.collect.Maps;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

/** Version-gated platform access. */
public abstract class PlatformCompat {

    /**
     * Passes the URI straight to Icon.createWithAdaptiveBitmapContentUri, with no version check or
     * null handling of its own.
     */
    public static Icon uriToAdaptiveIcon(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }

    /**
     * The most recent signaled, low-memory, crash or ANR exit of this process
     * on API 30+, as a map; null when there is none or it cannot be read.
     */
    public static Map getProcessExitInfoMap(Context context) {
        // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API 30 (R), so
        // older devices get null here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null;
        Object rawManager = context.getSystemService(Context.ACTIVITY_SERVICE);
        // The instanceof test turns a null or unexpected service object into a null result rather
        // than a ClassCastException.
        ActivityManager manager = rawManager instanceof ActivityManager ? (ActivityManager) rawManager : null;
        if (manager == null) return null;
        List<ApplicationExitInfo> exits;
        try {
            // Asks for at most 8 records for this package, where pid 0 means any process; any
            // exception from the query yields null.
            exits = manager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 8);
        } catch (Throwable th) {
            return null;
        }
        ApplicationExitInfo info = null;
        // The platform returns the newest record first, so the first matching reason wins and
        // other reasons, such as a normal self exit, are passed over. Example: records [EXIT_SELF,
        // CRASH, ANR] select the CRASH record.
        for (ApplicationExitInfo exit : exits) {
            int reason = exit.getReason();
            if (reason == ApplicationExitInfo.REASON_SIGNALED
                    || reason == ApplicationExitInfo.REASON_LOW_MEMORY
                    || reason == ApplicationExitInfo.REASON_CRASH
                    || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    || reason == ApplicationExitInfo.REASON_ANR) {
                info = exit;
                break;
            }
        }
        if (info == null) return null;

        String trace = null;
        // Only native crashes and ANRs provide a trace stream, so the other reasons leave trace
        // null.
        if (info.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
                || info.getReason() == ApplicationExitInfo.REASON_ANR) {
            try {
                InputStream raw = info.getTraceInputStream();
                if (raw != null) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(raw, Charsets.UTF_8), 8192);
                    String text;
                    try {
                        StringWriter sw = new StringWriter();
                        char[] buf = new char[8192];
                        int n;
                        while ((n = reader.read(buf)) >= 0) sw.write(buf, 0, n);
                        text = sw.toString();
                    } finally {
                        // Closing the reader also closes the trace stream, even when a read
                        // throws.
                        reader.close();
                    }
                    // Caps the text at 4000 characters plus a marker; a 10000-character dump keeps
                    // its first 4000 characters followed by the ellipsis line.
                    trace = text.length() > 4000
                            ? text.substring(0, 4000) + "\n\u2026(truncated)" : text;
                }
            } catch (Throwable th) {
                // best effort
            }
        }
        int reason = info.getReason();
        String reasonName;
        // Gives each of the five filtered reasons a fixed lowercase name for the map.
        if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
            reasonName = "crash_native";
        } else if (reason == ApplicationExitInfo.REASON_CRASH) {
            reasonName = "crash_jvm";
        } else if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
            reasonName = "low_memory";
        } else if (reason == ApplicationExitInfo.REASON_SIGNALED) {
            reasonName = "signaled";
        } else if (reason == ApplicationExitInfo.REASON_ANR) {
            reasonName = "anr";
        } else {
            reasonName = Strings.withPrefix(reason, "other_");
        }
        // The description is replaced by an empty string when absent, so trace is the only value
        // that may be null; the timestamp is wall-clock milliseconds as the platform reports it.
        return Maps.of(
                new Pair("reason", info.getReason()),
                new Pair("reasonName", reasonName),
                new Pair("timestamp", info.getTimestamp()),
                new Pair("description", info.getDescription() != null
                        ? info.getDescription() : ""),
                new Pair("status", info.getStatus()),
                new Pair("importance", info.getImportance()),
                new Pair("trace", trace)
        );
    }

    /**
     * Sets whether the content view fits around the system bars, through both
     * the legacy layout-stable flag and setDecorFitsSystemWindows.
     */
    public static void setSystemWindowsFit(Window window, boolean fit) {
        // The legacy visibility flags are read, changed and written back before the newer window
        // call is made.
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (!fit) {
            // Not fitting sets LAYOUT_STABLE and fitting clears it; every other visibility bit
            // keeps the value just read.
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        decorView.setSystemUiVisibility(flags);

        window.setDecorFitsSystemWindows(fit);
    }

    /**
     * Applies only the newer window call and leaves the legacy visibility flags as they are.
     */
    public static void setDecorFitsSystemWindows(Window window, boolean fit) {
        window.setDecorFitsSystemWindows(fit);
    }

}

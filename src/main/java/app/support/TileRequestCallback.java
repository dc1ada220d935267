/*
 * Handles the result code of a request to add a quick settings tile and turns it into a short
 * string reply. The shared done flag lets only the first call act. When resetFlag is set, it also
 * clears the activity's pending-offer flag and, for any result except error, records in shared
 * preferences that the tile was offered.
 */
package app.support;

import android.app.StatusBarManager;
import android.content.Context;
import android.util.Log;

import app.messaging.ReplyHandler;

import com.goldenvpn.golden_vpn.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class TileRequestCallback implements Consumer {
    private final AtomicBoolean done;
    private final boolean resetFlag;
    private final MainActivity activity;
    private final ReplyHandler callback;

    public TileRequestCallback(AtomicBoolean done, boolean resetFlag,
                               MainActivity activity, ReplyHandler callback) {
        this.done = done;
        this.resetFlag = resetFlag;
        this.activity = activity;
        this.callback = callback;
    }

    @Override public void accept(Object resultRaw) {
        Integer result = (Integer) resultRaw;
        // The check comes before the result is mapped, so duplicate deliveries produce no log and
        // no reply.
        if (!done.compareAndSet(false, true)) return;
        // The added, already added and not added codes map to added, already and declined. Null or
        // any other code maps to error.
        String value = (result != null && result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED)
                ? "added"
                : (result != null && result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED)
                ? "already"
                : (result != null && result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED)
                ? "declined" : "error";
        Log.d("GoldenVPN", "requestAddTileService result=" + result + " (" + value + ")");
        if (resetFlag) {
            // The pending flag is cleared even on error, while tile_offered is stored only for
            // added, already or declined.
            activity.tileOfferPending = false;
            if (!value.equals("error")) {
                activity.getSharedPreferences("goldenvpn_tile", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("tile_offered", true)
                        .apply();
            }
        }
        // A null callback skips the reply; the preferences are still updated.
        if (callback != null) callback.reply(value);
    }
}

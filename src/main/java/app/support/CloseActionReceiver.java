package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.goldenvpn.golden_vpn.GoldenVpnService;
import com.goldenvpn.golden_vpn.QuickTileService;

import io.flutter.plugins.urllauncher.WebViewActivity;

/**
 * Shared receiver. Mode 0 refreshes the [QuickTileService] tile from the
 * tunnel state; any other mode finishes the [WebViewActivity] on the
 * "close action" broadcast.
 */
public final class CloseActionReceiver extends BroadcastReceiver {
    /**
     * The mode fixes the owner's type: mode 0 needs a QuickTileService and any other mode a
     * WebViewActivity, or the cast throws ClassCastException.
     */
    public final int mode;
    public final ContextWrapper owner;

    public CloseActionReceiver(ContextWrapper owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                ((QuickTileService) owner).refreshTile(GoldenVpnService.tunnelActive);
                return;
            default:
                // Broadcasts with any other action are ignored.
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) owner).finish();
                }
                return;
        }
    }
}

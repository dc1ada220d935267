/*
 * Runs either a session-scoped stop on the VPN service or a system UI visibility report to the
 * Flutter side, chosen by type. For types 0 and 1, value is a session number passed to
 * stopIfSession; for any other type it is a system UI flags word from which a visible flag is
 * derived.
 */
package app.support;

import android.view.View;

import app.messaging.MethodSender;

import com.goldenvpn.golden_vpn.GoldenVpnService;

import io.flutter.plugin.platform.SystemUiVisibilityListener;

import java.util.Arrays;
import java.util.List;

public final class ServiceActionTask implements Runnable {

    private final Object target;
    private final int value;
    private final int type;

    public ServiceActionTask(Object target, int value, int type) {
        this.type = type;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
            case 1:
                ((GoldenVpnService) target).stopIfSession(value);
                return;
            default:
                SystemUiVisibilityListener listener = (SystemUiVisibilityListener) target;
                // System UI counts as visible unless the fullscreen flag is set
                boolean visible = (value & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                MethodSender messenger = (MethodSender) listener.plugin.platformChannel.channel;
                List<Boolean> args = Arrays.asList(visible);
                // The single boolean goes in a list as the argument of
                // SystemChrome.systemUIChange, with no reply handler; for example flags of 0 send
                // true.
                messenger.send("SystemChrome.systemUIChange", args, null);
        }
    }
}

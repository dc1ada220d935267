/*
 * Runs the app through one full connect and disconnect under Robolectric and prints each channel
 * answer and event so a run can be read by eye. The config comes from the "config" system
 * property, or from example/config.json if the property is absent. The order matters. The event
 * sink goes in before the activity is built. Then startVpn runs, the start intent is handed to the
 * service, and the run waits for the first event before querying state. Last, stopVpn's intent is
 * handed to the same service, and the run waits until the service stops itself.
 */
package com.goldenvpn.golden_vpn;

import static com.goldenvpn.golden_vpn.Host.call;
import static com.goldenvpn.golden_vpn.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.Path;

/** The start example: mvn -B -q test -Dtest=AppExample -Dconfig=path/to/config.json */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ShadowTunBuilder.class, Host.ShadowTileRequests.class})
public class AppExample {
    @Test
    public void run() throws Exception {
        String config = Files.readString(Path.of(System.getProperty("config", "example/config.json")));
        // A null prepare result means VPN consent counts as already given, so startVpn goes
        // straight to starting the service.
        ShadowVpnService.setPrepareResult(null);
        Host.Answers events = new Host.Answers() {
            // Each event is printed and then still recorded by the base class, which the waitFor
            // below depends on.
            @Override public void success(Object event) { System.out.println("event: " + event); super.success(event); }
        };
        MainActivity.eventSink = events;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        System.out.println("startVpn -> " + call(activity, "startVpn", java.util.Map.of("config", config)).get(0));
        // Robolectric only records started services, so the start intent has to be taken and
        // delivered by hand.
        Intent start = shadowOf(activity).getNextStartedService();
        // The service is created and gets the start intent with start id 1.
        ServiceController<GoldenVpnService> service = Robolectric.buildService(GoldenVpnService.class, start).create().startCommand(0, 1);
        // The run continues once any event arrives, whether it reports success or an error.
        waitFor(() -> !events.values.isEmpty());
        System.out.println("isRunning -> " + call(activity, "isRunning", null).get(0));
        System.out.println("getStats -> " + call(activity, "getStats", null).get(0));
        System.out.println("stopVpn -> " + call(activity, "stopVpn", null).get(0));
        // The stop intent is delivered to the same service controller with start id 2, so the
        // running instance handles it.
        service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        // The run waits until the service has called stopSelf, then checks that isRunning reports
        // false.
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        System.out.println("isRunning -> " + call(activity, "isRunning", null).get(0));
    }
}

package app.support;

import android.os.SystemClock;
import android.util.Log;

import com.goldenvpn.golden_vpn.QuickTileService;

/**
 * Tile toggle after an unlock request. Step 0 starts a worker thread,
 * step 1 waits up to one second for the device to unlock and then posts
 * step 2, which toggles the tile on the service's handler.
 */
public final class TileUnlockTask implements Runnable {
    public final int step;
    public final QuickTileService service;

    public TileUnlockTask(QuickTileService service, int step) {
        this.step = step;
        this.service = service;
    }

    @Override
    public void run() {
        switch (step) {
            case 0:
                // The wait runs on a new worker thread, so the caller's thread never sleeps.
                new Thread(new TileUnlockTask(service, 1)).start();
                return;
            case 1: {
                // Polls every 100 ms until the device unlocks or 1000 ms pass, which is about ten
                // checks.
                long deadline = SystemClock.elapsedRealtime() + 1000L;
                while (service.isLocked() && SystemClock.elapsedRealtime() < deadline) {
                    try {
                        // Interrupts are ignored, and the loop keeps running until unlock or the
                        // deadline.
                        Thread.sleep(100L);
                    } catch (Throwable ignored) {}
                }
                if (service.isLocked()) {
                    Log.w("AcmeTunnel/Tile", "Still locked after unlockAndRun \u2014 skipping toggle");
                } else {
                    // Posting to the handler makes the toggle run on the handler's thread, not on
                    // this worker.
                    QuickTileService.handler.post(new TileUnlockTask(service, 2));
                }
                return;
            }
            // Any step other than 0 or 1 toggles.
            default:
                service.toggle();
                return;
        }
    }
}

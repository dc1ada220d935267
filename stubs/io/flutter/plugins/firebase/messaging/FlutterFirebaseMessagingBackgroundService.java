// Stand-in for the Flutter messaging plugin's background service: hands messages to the background handler.
package io.flutter.plugins.firebase.messaging;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class FlutterFirebaseMessagingBackgroundService {
    /** The background handler, where the Dart side's background isolate takes messages. */
    public static final BackgroundHandler flutterBackgroundExecutor = new BackgroundHandler();

    private FlutterFirebaseMessagingBackgroundService() {
    }

    public static final class BackgroundHandler {
        public final List<Intent> delivered = new ArrayList<>();

        /** Hands the message to the background handler, then counts the latch down. */
        public synchronized void executeDartCallbackInBackgroundIsolate(Intent intent, CountDownLatch latch) {
            delivered.add(intent);
            if (latch != null) {
                latch.countDown();
            }
        }
    }
}

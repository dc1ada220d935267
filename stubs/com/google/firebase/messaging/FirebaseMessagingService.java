// Stand-in for Firebase's messaging service: keeps and logs each message it is handed.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessagingService extends Service {
    public final List<Intent> handled = new ArrayList<>();

    /** Handles one message intent. */
    public void handleIntent(Intent intent) {
        handled.add(intent);
        Log.d("FirebaseMessaging", "Message received: " + intent.getAction());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

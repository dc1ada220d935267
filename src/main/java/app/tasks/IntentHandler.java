package app.tasks;

import android.content.Intent;

/** Handles an intent handed over to another thread. */
public interface IntentHandler {
    void handle(Intent intent);
}

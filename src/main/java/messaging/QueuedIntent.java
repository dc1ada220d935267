package messaging;

import android.content.Intent;

import app.async.Completer;

/** A messaging intent waiting to be handled, with the completion that says it was. */
public final class QueuedIntent {
    public final Intent intent;
    public final Completer completion = new Completer();

    public QueuedIntent(Intent intent) {
        this.intent = intent;
    }
}

package app.messaging;

import app.result.ResultCallback;

/** Sends a method call to the Dart side. */
public interface MethodSender {
    void send(String method, Object args, ResultCallback reply);
}

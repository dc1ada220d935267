package app.messaging;

/** Receives the reply to a request. */
public interface ReplyHandler {
    void reply(Object value);
}

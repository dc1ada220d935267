package app.channel;

/** Told whether the Dart side handled a key event. */
public interface KeyEventResponder {
    void handleReply(boolean handled);
}

package platformchannel;

/** Receives the reply to a message sent on a channel. */
public interface MessageReply {
    void reply(Object reply);
}

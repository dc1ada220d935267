package firebasecore;

import android.util.Log;

import platformchannel.MessageReply;

import java.util.ArrayList;

/** A pigeon call's reply list waiting for the call's result. */
public final class PigeonReply {
    public final int variant;
    public final ArrayList values;
    public final MessageReply reply;

    public PigeonReply(int variant, ArrayList values, MessageReply reply) {
        this.variant = variant;
        this.values = values;
        this.reply = reply;
    }

    /** Answers the reply with the error list: class name, message and stack trace. */
    public void fail(Throwable error) {
        ArrayList<Object> errors = new ArrayList<>();
        errors.add(error.getClass().getSimpleName());
        errors.add(error.getMessage());
        errors.add(Log.getStackTraceString(error));
        reply.reply(errors);
    }
}

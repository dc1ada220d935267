package bridge;

import app.result.ResultCallback;

import platformchannel.MethodResult;

/**
 * Answers one method call from the Dart side: a value, an error, or not implemented. A value
 * handed to onResult is answered as success.
 */
public interface ChannelResult extends MethodResult, ResultCallback {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();

    @Override
    default void onResult(Object value) {
        success(value);
    }
}

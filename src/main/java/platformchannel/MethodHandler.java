package platformchannel;

/** Handles the method calls that arrive on a platform channel. */
public interface MethodHandler {
    void onMethodCall(MethodInvocation call, MethodResult result);
}

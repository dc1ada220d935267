package platformchannel;

/** The answer side of one method call from the Dart side. */
public interface MethodResult {
}

package encoders;

/** A value that no encoder can write. */
public class EncodeException extends RuntimeException {
    public EncodeException(String message) {
        super(message);
    }
}

package encoding;

/** Holds a backend's encoder config. */
public final class EncoderHolder {
    public final Object config;

    public EncoderHolder(Object config) {
        this.config = config;
    }
}

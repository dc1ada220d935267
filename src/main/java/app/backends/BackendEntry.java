package app.backends;

/** An entry of the transport backend registry. */
public interface BackendEntry {
}

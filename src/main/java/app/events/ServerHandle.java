package app.events;

/** A transport context: the backend its events go to. */
public final class ServerHandle {
    public final String backend;

    public ServerHandle(String backend) {
        this.backend = backend;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerHandle && backend.equals(((ServerHandle) o).backend);
    }

    @Override
    public int hashCode() {
        return backend.hashCode();
    }
}

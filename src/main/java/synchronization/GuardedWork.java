package synchronization;

/** Work that the event store runs inside one transaction. */
public interface GuardedWork {
    Object execute();
}

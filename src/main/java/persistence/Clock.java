package persistence;

/** The time the event store stamps with, in milliseconds. */
public interface Clock {
    long getTime();
}

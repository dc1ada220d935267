package app.tuple;

/** Two values kept together, as a map entry before it goes into a map. */
public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}

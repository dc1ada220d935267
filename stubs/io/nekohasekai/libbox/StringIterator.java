// Stand-in for libbox's iterator over strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    int len();

    String next_2();
}

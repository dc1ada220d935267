// Stand-in for libbox's boxed string.
package io.nekohasekai.libbox;

public final class StringBox {
    private final String value;

    StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

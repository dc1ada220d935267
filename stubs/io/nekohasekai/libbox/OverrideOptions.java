// Stand-in for libbox's start overrides: the app sets none.
package io.nekohasekai.libbox;

public final class OverrideOptions {
}

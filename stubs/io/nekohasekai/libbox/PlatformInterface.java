// Stand-in for libbox's platform interface: what the core asks of Android.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    /** Opens the tun device and returns its file descriptor. */
    int openTun(TunOptions options) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;
}

// Stand-in for libbox's description of one of the device's networks.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public StringIterator addresses;
}

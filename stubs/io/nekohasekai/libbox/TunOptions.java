// Stand-in for libbox's tun options: the tun inbound's address with its prefix length, and its MTU.
package io.nekohasekai.libbox;

public final class TunOptions {
    public final String address;
    public final int prefixLength;
    public final int mtu;

    /** cidr is "address/prefix", for example "172.19.0.1/30". */
    public TunOptions(String cidr, int mtu) {
        int slash = cidr.indexOf('/');
        this.address = slash < 0 ? cidr : cidr.substring(0, slash);
        this.prefixLength = slash < 0 ? 32 : Integer.parseInt(cidr.substring(slash + 1));
        this.mtu = mtu;
    }
}

// Stand-in for the SDN controller's API: an IP address.
package com.hp.util.ip;

public final class IpAddress {

    public static final IpAddress LOOPBACK_IPv4 = new IpAddress("127.0.0.1");

    private final String text;

    private IpAddress(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

/*
 * Holds a broadcast address and a flag for whether IPv6 exists, with plain getters and setters;
 * the address starts null and the flag false until set.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import java.net.InetAddress;

public class BroadcastInfo {
    private InetAddress broadcastAddress = null;
    private boolean existsIPv6 = false;

    public InetAddress getBroadcastAddress() {
        return broadcastAddress;
    }

    public void setBroadcastAddress(InetAddress broadcastAddress) {
        this.broadcastAddress = broadcastAddress;
    }


    public boolean isExistsIPv6() {
        return existsIPv6;
    }

    public void setExistsIPv6(boolean existsIPv6) {
        this.existsIPv6 = existsIPv6;
    }


}

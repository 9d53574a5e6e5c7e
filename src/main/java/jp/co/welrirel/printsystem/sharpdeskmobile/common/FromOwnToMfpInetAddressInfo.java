/*
 * Pairs this device's own address with an MFP's address as a plain mutable holder; both start null
 * and stay null until set, so readers must handle null.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import java.net.InetAddress;

public class FromOwnToMfpInetAddressInfo {

    private InetAddress ownAddress = null;
    private InetAddress mfpAddress = null;

    public InetAddress getOwnAddress() {
        return ownAddress;
    }

    public void setOwnAddress(InetAddress ownAddress) {
        this.ownAddress = ownAddress;
    }

    public InetAddress getMfpAddress() {
        return mfpAddress;
    }

    public void setMfpAddress(InetAddress mfpAddress) {
        this.mfpAddress = mfpAddress;
    }

}

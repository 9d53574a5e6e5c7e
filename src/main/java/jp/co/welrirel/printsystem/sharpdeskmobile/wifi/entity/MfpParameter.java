package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity;

/**
 * The MFP part of an NFC or QR payload: the address at which the MFP is reached once the phone
 * has joined the payload's network. It starts as "".
 */
public final class MfpParameter {
    private String ipAddress = "";

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity;

/**
 * The Wi-Fi part of an NFC or QR payload: the network to join and how the MFP offers it. Every
 * value starts as "" so that callers can call isEmpty() and switch on them.
 */
public final class WifiParameter {
    private String ssid = "";
    private String password = "";
    /** "WPA", "WPA2", "WPA3", "WEP" or "NONE" */
    private String authType = "";
    /** "SELF" when the network is the MFP's own access point */
    private String apInfo = "";
    /** "YES" or "NO": whether the MFP's own access point stays on */
    private String alwaysAp = "";

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getApInfo() {
        return apInfo;
    }

    public void setApInfo(String apInfo) {
        this.apInfo = apInfo;
    }

    public String getAlwaysAp() {
        return alwaysAp;
    }

    public void setAlwaysAp(String alwaysAp) {
        this.alwaysAp = alwaysAp;
    }
}

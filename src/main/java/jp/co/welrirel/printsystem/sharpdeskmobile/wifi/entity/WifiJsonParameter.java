/*
 * Bundles a WifiParameter, an MfpParameter, a PropertyParameter and an error message into one
 * holder. Only the error message has a setter, so each getter returns the nested object made in
 * the constructor.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity;

public final class WifiJsonParameter {
    private WifiParameter wifiParameter;
    private MfpParameter mfpParameter;
    private PropertyParameter propertyParameter;
    private String errorMessage;

    /**
     * Every part is created up front so the getters never return null on a fresh instance, and the
     * error message starts empty rather than null.
     */
    public WifiJsonParameter() {
        wifiParameter = new WifiParameter();
        mfpParameter = new MfpParameter();
        propertyParameter = new PropertyParameter();
        errorMessage = "";
    }

    public WifiParameter getWifiParameter() {
        return wifiParameter;
    }

    public MfpParameter getMfpParameter() {
        return mfpParameter;
    }

    public PropertyParameter getPropertyParameter() {
        return propertyParameter;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}

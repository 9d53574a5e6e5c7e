package jp.co.welrirel.printsystem.sharpdeskmobile.common;

/**
 * WiFi SSIDのコールバックインターフェースクラス
 */
public interface WiFiSSIDCallback {
    /**
     * 更新
     * 
     * @param ssid
     *            SSID
     */
    public void upateSSID(String ssid);
}

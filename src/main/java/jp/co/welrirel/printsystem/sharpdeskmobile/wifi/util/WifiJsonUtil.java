package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.MfpParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiJsonParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiParameter;

/**
 * Reads the JSON text of an NFC record or a QR code (the format is in README.md, "NFC tag and QR
 * code payload"):
 * <pre>
 * {"wifi": {"ssid": "...", "password": "...", "authType": "WPA2", "apInfo": "SELF", "alwaysAp": "NO"},
 *  "mfp": {"ipAddress": "192.168.1.10"},
 *  "errorMessage": ""}
 * </pre>
 * A key that is absent, or a section that is absent, leaves its value "".
 */
public final class WifiJsonUtil {
    private WifiJsonUtil() {
    }

    /**
     * @param text payload text
     * @return the parameters, or null when the text is not a JSON object
     */
    public static WifiJsonParameter parse(String text) {
        JSONObject root;
        try {
            root = new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }

        WifiJsonParameter parameter = new WifiJsonParameter();
        JSONObject wifi = root.optJSONObject("wifi");
        if (wifi != null) {
            WifiParameter wifiParameter = parameter.getWifiParameter();
            wifiParameter.setSsid(wifi.optString("ssid", ""));
            wifiParameter.setPassword(wifi.optString("password", ""));
            wifiParameter.setAuthType(wifi.optString("authType", ""));
            wifiParameter.setApInfo(wifi.optString("apInfo", ""));
            wifiParameter.setAlwaysAp(wifi.optString("alwaysAp", ""));
        }
        JSONObject mfp = root.optJSONObject("mfp");
        if (mfp != null) {
            MfpParameter mfpParameter = parameter.getMfpParameter();
            mfpParameter.setIpAddress(mfp.optString("ipAddress", ""));
        }
        parameter.setErrorMessage(root.optString("errorMessage", ""));
        return parameter;
    }
}

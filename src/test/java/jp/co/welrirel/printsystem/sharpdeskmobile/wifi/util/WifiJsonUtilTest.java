/*
 * Checks that WifiJsonUtil.parse fills every getter of the wifi section, the mfp section and
 * errorMessage from a full payload, that absent keys or sections read as empty strings rather than
 * null, and that text which is not JSON gives null instead of a parameter object.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiJsonParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiParameter;

/** The payload of an NFC tag or a QR code, as README.md describes it. */
public class WifiJsonUtilTest {

    @Test
    public void readsEveryFieldOfAFullPayload() {
        WifiJsonParameter p = WifiJsonUtil.parse("{\"wifi\": {\"ssid\": \"MFP-AP\", \"password\": \"secret99\","
                + " \"authType\": \"WPA2\", \"apInfo\": \"SELF\", \"alwaysAp\": \"NO\"},"
                + " \"mfp\": {\"ipAddress\": \"192.168.1.10\"}, \"errorMessage\": \"E001\"}");
        WifiParameter wifi = p.getWifiParameter();
        assertEquals("MFP-AP", wifi.getSsid());
        assertEquals("secret99", wifi.getPassword());
        assertEquals("WPA2", wifi.getAuthType());
        assertEquals("SELF", wifi.getApInfo());
        assertEquals("NO", wifi.getAlwaysAp());
        assertEquals("192.168.1.10", p.getMfpParameter().getIpAddress());
        assertEquals("E001", p.getErrorMessage());
    }

    @Test
    public void absentKeysAndSectionsAreEmpty() {
        // No password for an open network, no mfp section, no error.
        WifiJsonParameter p = WifiJsonUtil.parse("{\"wifi\": {\"ssid\": \"Office\", \"authType\": \"NONE\"}}");
        WifiParameter wifi = p.getWifiParameter();
        assertEquals("Office", wifi.getSsid());
        assertEquals("NONE", wifi.getAuthType());
        assertEquals("", wifi.getPassword());
        assertEquals("", wifi.getApInfo());
        assertEquals("", wifi.getAlwaysAp());
        // Even with no mfp section, getMfpParameter() returns an object whose address is empty.
        assertEquals("", p.getMfpParameter().getIpAddress());
        assertEquals("", p.getErrorMessage());

        // Without a wifi section the SSID is empty, which the QR dialog rejects.
        assertEquals("", WifiJsonUtil.parse("{}").getWifiParameter().getSsid());
    }

    @Test
    public void textThatIsNotJsonGivesNull() {
        // Wi-Fi QR text in the common WIFI: form is not JSON, so parse returns null.
        assertNull(WifiJsonUtil.parse("WIFI:S:Office;T:WPA;P:secret;;"));
    }
}

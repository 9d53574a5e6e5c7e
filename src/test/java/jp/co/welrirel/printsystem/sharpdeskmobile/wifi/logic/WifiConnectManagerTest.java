package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic;

import static org.junit.Assert.assertEquals;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiNetworkSpecifier;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;

/** The Wi-Fi network that the app asks the system for, per security mode (Android 10 and later). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEvents.Connectivity.class)
public class WifiConnectManagerTest {

    @Test
    public void eachSecurityModeAsksForItsKindOfNetwork() throws Exception {
        WifiConfiguration wpa = request(WifiConnectManager.SEC_MODE_WPA, "secret99");
        assertEquals(WifiConfiguration.KeyMgmt.WPA_PSK, wpa.getAuthType());
        assertEquals("\"secret99\"", wpa.preSharedKey);
        assertEquals(WifiConfiguration.KeyMgmt.SAE, request(WifiConnectManager.SEC_MODE_WPA3, "secret99").getAuthType());
        // An open network: no passphrase, whatever mode the payload's "NONE" became.
        assertEquals(WifiConfiguration.KeyMgmt.NONE, request(WifiConnectManager.SEC_MODE_WEP, "").getAuthType());
    }

    /** Connects to "MFP-AP" in the background, as the app does, and answers that the network is there. */
    private static WifiConfiguration request(int securityMode, String password) throws InterruptedException {
        AtomicInteger result = new AtomicInteger(1);
        Thread connect = new Thread(() -> {
            WifiConnectManager manager = new WifiConnectManager(RuntimeEnvironment.getApplication());
            try {
                result.set(manager.connectNetwork("MFP-AP", password, securityMode));
            } finally {
                manager.postTerminate();
            }
        });
        connect.start();
        WifiNetworkSpecifier specifier = HostEvents.join(true);
        connect.join();
        assertEquals(WifiConnectManager.CONNECT_RESULT_SUCCESS, result.get());
        assertEquals("\"MFP-AP\"", specifier.wifiConfiguration.SSID);
        return specifier.wifiConfiguration;
    }
}

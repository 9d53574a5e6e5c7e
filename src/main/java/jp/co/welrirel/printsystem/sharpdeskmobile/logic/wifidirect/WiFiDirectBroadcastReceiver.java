/*
 * Turns Wi-Fi P2P system broadcasts into calls on the WiFiDirectManager given to the constructor.
 * State broadcasts set its enabled flag. A peer change requests a peer list, a completed
 * connection requests connection info, and a device change stores this device's details. Disabling
 * or disconnecting clears the manager's data through resetData. The same manager is passed as the
 * listener to requestPeers and requestConnectionInfo, so those results reach it asynchronously
 * rather than through this class.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.wifidirect;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import jp.co.welrirel.printsystem.sharpdeskmobile.SDMApplication;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 * Broadcast receiver for Wi-Fi Direct.
 */
class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "WiFiDirectBR";

    /**
     * When manager is null, peer and connection broadcasts make no request to the framework;
     * connection broadcasts return at once.
     */
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WiFiDirectManager wiFiDirectManager;

    /**
     * Constructor.
     * @param manager Wi-Fi P2P manager
     * @param channel Wi-Fi P2P channel
     * @param receiver Wi-Fi Direct Manager
     */
        public WiFiDirectBroadcastReceiver(WifiP2pManager manager,
            WifiP2pManager.Channel channel, WiFiDirectManager receiver) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.wiFiDirectManager = receiver;
    }

    /**
     * Callback onReceive
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra gives -1, which is not WIFI_P2P_STATE_ENABLED, so it is handled as
            // disabled and the manager's data is cleared.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                wiFiDirectManager.setIsWifiP2pEnabled(true);
                LogUtil.d(TAG, "P2P state changed : Enabled");
            } else {
                wiFiDirectManager.setIsWifiP2pEnabled(false);
                wiFiDirectManager.resetData();
                LogUtil.d(TAG, "P2P state changed : Disabled");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Before requesting peers, the runtime permission for the running release is checked:
            // fine location below API 33, nearby Wi-Fi devices from 33 on. Without it the
            // broadcast is dropped after one log line, and the peers-changed line below is not
            // written.
            if (manager != null) {
                //if SDK version < 33 (need FINE LOCATION)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    // If location permission not set, abort
                    if (ActivityCompat.checkSelfPermission(
                            SDMApplication.getContext().getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                        LogUtil.d(TAG, "Location not enabled.");
                        return;
                    }
                }

                //if SDK version >= 33 (need NEARBY_WIFI_DEVICES)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ActivityCompat.checkSelfPermission(
                            SDMApplication.getContext().getApplicationContext(),
                            Manifest.permission.NEARBY_WIFI_DEVICES
                    ) != PackageManager.PERMISSION_GRANTED) {
                        LogUtil.d(TAG, "Nearby devices not enabled.");
                        return;
                    }
                }

                // The peer list is not returned here; it arrives later through wiFiDirectManager
                // as the peer-list listener.
                manager.requestPeers(channel, wiFiDirectManager);
            }
            LogUtil.d(TAG, "P2P peers changed");
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            if (manager == null) {
                return;
            } else {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(
                        WifiP2pManager.EXTRA_NETWORK_INFO);
                // Three outcomes: connected asks for connection info, still connecting only logs
                // and waits for the next broadcast, and anything else counts as a disconnect that
                // clears the manager's data.
                if (networkInfo.isConnected()) {
                    LogUtil.d(TAG, "Device connected");
                    manager.requestConnectionInfo(channel, wiFiDirectManager);
                } else if (networkInfo.isConnectedOrConnecting()) {
                    LogUtil.d(TAG, "Device connecting...");
                } else {
                    LogUtil.d(TAG, "Device disconnected");
                    wiFiDirectManager.resetData();
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            LogUtil.d(TAG, "This device info");
            // Replaces the manager's record of the local device with the one carried in the
            // broadcast.
            wiFiDirectManager.setThisDevice((WifiP2pDevice) intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
        }
    }
}

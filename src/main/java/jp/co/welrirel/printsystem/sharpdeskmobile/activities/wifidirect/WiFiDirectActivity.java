package jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.SDMProgressDialog;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.wifidirect.WiFiDirectManager;

/**
 * Wi-Fi Direct 接続画面
 * <p>
 * Lists the MFPs that WiFiDirectManager finds, connects to the one tapped, reads it over SNMP and
 * returns it to print or scan: RESULT_OK with a ParcelablePrinterData under EXTRA_PRINTERDATA.
 * The connection stays up when the screen closes; the caller ends it
 * (WiFiDirectManager.clearAndDisconnectAll).
 */
public class WiFiDirectActivity extends AppCompatActivity implements WiFiDirectAdapter.ItemClickListener {
    private static final String TAG = "WiFiDirectActivity";

    /** Key of the printer in the result intent */
    public static final String EXTRA_PRINTERDATA = "PRINTERDATA";

    private static final int REQUEST_PERMISSION = 1;

    /** The MFP peers shown; the adapter reads this same list. */
    private final List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    private WiFiDirectAdapter adapter;
    private WiFiDirectManager wiFiDirectManager;
    /** Shown from a tap until the connection is made, fails or is cancelled. */
    private ProgressDialog connectingDialog = null;
    /** Set while the printer is read, so that a second connection report does not read it again. */
    private boolean isReadingPrinter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_direct);
        setTitle(getString(R.string.wifi_direct_item));

        adapter = new WiFiDirectAdapter(peers);
        adapter.setClickListener(this);
        RecyclerView peerList = findViewById(R.id.wifidirect_peer_list);
        peerList.setLayoutManager(new LinearLayoutManager(this));
        peerList.setAdapter(adapter);

        wiFiDirectManager = WiFiDirectManager.getInstance();
        wiFiDirectManager.setActivity(this);
        if (!wiFiDirectManager.initializeP2P()) {
            showMessageAndFinish(getString(R.string.wifi_direct_not_support_msg));
            return;
        }

        // Wi-Fi P2P needs the location permission below Android 13 and NEARBY_WIFI_DEVICES from
        // 13 on; WiFiDirectManager does nothing without it.
        String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            startDiscovery();
        } else {
            requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
        }
    }

    /**
     * Listens to the Wi-Fi P2P broadcasts and searches for peers. If this phone is already
     * connected to an MFP, the connection broadcast that the receiver gets at once returns it.
     */
    private void startDiscovery() {
        wiFiDirectManager.registerReceiver();
        wiFiDirectManager.requestThisDeviceInfo();
        wiFiDirectManager.discoverDevice();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDiscovery();
            } else {
                showMessageAndFinish(getString(R.string.wifidirect_permission_denied_msg));
            }
        }
    }

    @Override
    protected void onDestroy() {
        dismissConnectingDialog();
        wiFiDirectManager.stopPeerDiscovery();
        wiFiDirectManager.unregisterReceiver();
        wiFiDirectManager.setActivity(null);
        super.onDestroy();
    }

    /**
     * This phone's own Wi-Fi Direct name and state; the MFP shows the name when it asks to accept
     * the connection.
     */
    public void updateThisDevice(WifiP2pDevice device) {
        ((TextView) findViewById(R.id.wifidirect_this_device)).setText(
                device.deviceName + " (" + WiFiDirectManager.getDeviceStatus(device.status) + ")");
    }

    /**
     * The connection was lost or given up: the list can be tapped again.
     */
    public void resetData() {
        dismissConnectingDialog();
    }

    public void showErrorDialog(int titleId, int messageId) {
        dismissConnectingDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok_msg, null);
        builder.show();
    }

    public void onPeersAvailable(List<WifiP2pDevice> devices) {
        peers.clear();
        peers.addAll(devices);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position) {
        // NO_POSITION while the row is being removed; one connection at a time.
        if (position == RecyclerView.NO_POSITION || connectingDialog != null || isReadingPrinter) {
            return;
        }
        WifiP2pDevice device = peers.get(position);
        LogUtil.d(TAG, "onItemClick:" + device.deviceName);
        showConnectingDialog();
        if (device.status == WifiP2pDevice.CONNECTED) {
            // Connected already (an earlier job): only the connection info is needed.
            wiFiDirectManager.getConnectionInfo(device.deviceName, device.deviceAddress);
        } else {
            wiFiDirectManager.connect(device);
        }
    }

    /**
     * The group is formed. WiFiDirectManager asks the MFP to be the group owner, so the MFP is
     * reached at the group owner's address.
     */
    public void onConnectionInfoAvailable(final WifiP2pInfo info, final String deviceName, final String deviceAddress) {
        dismissConnectingDialog();
        if (isReadingPrinter) {
            return;
        }
        isReadingPrinter = true;
        SDMProgressDialog.openDialog(this, null, new SDMProgressDialog.Process() {
            private ParcelablePrinterData printerData = null;

            @Override
            public boolean doTask(SDMProgressDialog.Tool tool) {
                SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                ProfileData profileData = new ProfileData(sp, getString(R.string.profilesearch1st));
                printerData = new GetMibManager().getMib(info.groupOwnerAddress, profileData, getString(R.string.lang));
                if (printerData == null) {
                    return false;
                }
                printerData.setIsWifiDirect(true);
                printerData.setWifiDirectName(deviceName);
                printerData.setWifiDirectAddress(deviceAddress);
                return true;
            }

            @Override
            public void taskFinished(SDMProgressDialog.Tool tool) {
                if (printerData == null) {
                    isReadingPrinter = false;
                    tool.messageDialog(getString(R.string.alert_message_failed_get_mfpinfo), null);
                    return;
                }
                wiFiDirectManager.setParcelablePrinterData(printerData);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_PRINTERDATA, printerData);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void showConnectingDialog() {
        connectingDialog = new ProgressDialog(this);
        connectingDialog.setMessage(getString(R.string.MSG_WAITING));
        connectingDialog.setCancelable(false);
        connectingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectingDialog = null;
                        wiFiDirectManager.cancelConnection();
                    }
                });
        connectingDialog.show();
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
    }

    /**
     * Shows the message; OK closes the screen without a printer (RESULT_CANCELED).
     */
    private void showMessageAndFinish(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }
}

/*
 * Runs Wi-Fi Direct for the app through one shared instance: it checks device support, opens a
 * channel, registers a broadcast receiver, discovers peers, connects to a chosen peer and passes
 * each result to the current activity, but only when that activity is a WiFiDirectActivity.
 * isWiFiDirectSupport sets the manager and initializeP2P sets the channel, so one of them must run
 * before registerReceiver or any request; the request methods do nothing while either is null. The
 * peer's name and address, the last connection info and the printer data are shared across calls.
 * conRetryType records which operation is in progress, so that a later failure or resetData can
 * pick the right error path.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.wifidirect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.SDMApplication;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 * Also serves as the connection-info and peer-list listener. registerReceiver hands this object to
 * the receiver, and getConnectionInfo passes it to requestConnectionInfo.
 */
public class WiFiDirectManager implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener {
    public static final String TAG = "WiFiDirectManager";
    /**
     * Built once and filled with the four P2P actions in registerReceiver.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    /**
     * Results and error dialogs reach this activity only when it is a WiFiDirectActivity.
     * clearAndDisconnectAll sets it to null, which stops all later UI callbacks.
     */
    private Activity mActivity = null;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static WiFiDirectManager wiFiDirectManager = null;
    /**
     * Assigned as a side effect of isWiFiDirectSupport, and stays null if an earlier support check
     * fails.
     */
    private WifiP2pManager manager = null;
    /**
     * Assigned in initializeP2P. Most requests below check it together with manager before doing
     * anything.
     */
    private WifiP2pManager.Channel channel = null;
    private WiFiDirectBroadcastReceiver receiver = null;
    /**
     * The local device as last reported to setThisDevice. It is null until the first report, and
     * several methods treat null as "connected".
     */
    private WifiP2pDevice thisDevice = null;
    private boolean isWifiP2pEnabled = false;
    private final boolean retryChannel = false;
    /**
     * Name and address of the peer being connected or already connected. They are set by connect,
     * getConnectionInfo or onPeersAvailable, and an empty string means no peer.
     */
    private String deviceAddress ="";
    private String deviceName ="";
    /**
     * Info from the most recent onConnectionInfoAvailable call. clearVarData and
     * clearAndDisconnectAll set it back to null.
     */
    private WifiP2pInfo wifiP2pInfo = null;
    /**
     * Reset to 0 whenever a fresh connect starts or an operation ends. A discovery failure during
     * DISCOVERING raises it to maxRetryCount.
     */
    private int conRetryCount = 0;
    private int maxRetryCount = 3;
    //create enum for connection type
    public enum CONNECTION_RETRY_TYPE {
        CONNECTING,
        DISCOVERING,
        CONNPEERS,
        OTHER
    }
    /**
     * Kept as an int and always compared against ordinal(), never against the enum value itself.
     */
    private int conRetryType = CONNECTION_RETRY_TYPE.OTHER.ordinal();
    /**
     * Printer data kept here between screens. resetData and clearAndDisconnectAll clear it.
     */
    private ParcelablePrinterData parcelablePrinterData = null;

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private WiFiDirectManager() {

    }

    public static WiFiDirectManager getInstance() {
        if (wiFiDirectManager == null) {
            wiFiDirectManager = new WiFiDirectManager();
        }
        return wiFiDirectManager;
    }

    /**
     * Maps a WifiP2pDevice status constant to a localized label, starting from the unknown label.
     * For example, WifiP2pDevice.INVITED yields the invited string, and any value outside the five
     * listed constants keeps the unknown string.
     */
    public static String getDeviceStatus(int deviceStatus) {
        String status = SDMApplication.getContext().getApplicationContext().getString(R.string.wifi_direct_status_unknown);
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                status = SDMApplication.getContext().getApplicationContext().getString(R.string.wifi_direct_status_available);
                break;
            case WifiP2pDevice.INVITED:
                status = SDMApplication.getContext().getApplicationContext().getString(R.string.wifi_direct_status_invited);
                break;
            case WifiP2pDevice.CONNECTED:
                status = SDMApplication.getContext().getApplicationContext().getString(R.string.wifi_direct_status_connected);
                break;
            case WifiP2pDevice.FAILED:
                status = SDMApplication.getContext().getApplicationContext().getString(R.string.wifi_direct_status_failed);
                break;
            case WifiP2pDevice.UNAVAILABLE:
                status = SDMApplication.getContext().getApplicationContext().getString(R.string.wifi_direct_status_unavailable);
            // The UNAVAILABLE case continues into default, which only breaks, so the unavailable
            // string is kept.
            default:
                break;
        }
        return status;
    }

    /**
     * Set this before starting operations; otherwise results and errors are logged only.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Checks the feature flag, the Wi-Fi service, and P2P support on that service, in that order,
     * and returns false at the first check that fails. On success it also stores the P2P system
     * service in manager, which the rest of the class depends on.
     */
    public boolean isWiFiDirectSupport() {
        if (!SDMApplication.getContext().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            LogUtil.d(TAG, "Wi-Fi Direct is not supported by this device.");
            return false;
        }
        WifiManager wifi = (WifiManager) SDMApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            LogUtil.d(TAG, "Cannot get Wi-Fi system service.");
            return false;
        }
        if (!wifi.isP2pSupported()) {
            LogUtil.d(TAG, "Wi-Fi Direct is not supported by the hardware or Wi-Fi is off.");
            return false;
        }
        manager = (WifiP2pManager) SDMApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        if (manager == null) {
            LogUtil.d(TAG, "Cannot get Wi-Fi Direct system service.");
            return false;
        }
        return true;
    }

    /**
     * Returns false if support is missing or no channel could be created. The channel is bound to
     * the main looper, so listener callbacks from the manager run on the main thread.
     */
    public boolean initializeP2P() {
        if (!isWiFiDirectSupport()) {
            return false;
        }
        channel = manager.initialize(SDMApplication.getContext().getApplicationContext(), Looper.getMainLooper(), null);
        if (channel == null) {
            LogUtil.d(TAG, "Cannot initialize Wi-Fi Direct.");
            return false;
        }
        try {
            // enableP2p is looked up by name through reflection. Any exception, such as the method
            // not being found, is ignored and initialization still returns true.
            Method m = Class.forName("android.net.wifi.p2p.WifiP2pManager").getMethod("enableP2p", WifiP2pManager.Channel.class);
            m.invoke(manager, channel);
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Call after initializeP2P, because the receiver is built with the current manager and
     * channel. It is registered on the application context, so it keeps receiving broadcasts as
     * activities change.
     */
    public void registerReceiver() {
        receiver = new WiFiDirectBroadcastReceiver(manager, channel, this);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        SDMApplication.getContext().getApplicationContext().registerReceiver(receiver, intentFilter);
        LogUtil.d(TAG, "Registered the receiver.");
    }

    /**
     * Clearing the reference makes a second call a no-op instead of unregistering the receiver
     * twice.
     */
    public void unregisterReceiver() {
        if (receiver != null) {
            SDMApplication.getContext().getApplicationContext().unregisterReceiver(receiver);
            LogUtil.d(TAG, "Unregistered the receiver.");
            receiver = null;
        }
    }

    public WifiP2pDevice getThisDevice() {
        return thisDevice;
    }

    /**
     * A null device is only logged and the previous device is kept. A non-null device is stored
     * and also pushed to a WiFiDirectActivity.
     */
    public void setThisDevice(WifiP2pDevice device) {
        if (device != null) {
            thisDevice = device;
            if (mActivity instanceof WiFiDirectActivity) {
                ((WiFiDirectActivity) mActivity).updateThisDevice(device);
            }
            LogUtil.d(TAG, "setThisDevice Name:" + device.deviceName + ", Status :" + getDeviceStatus(device.status));
        } else {
            LogUtil.d(TAG, "setThisDevice Null");
        }
    }

    public boolean getIsWifiP2pEnabled() {
        return isWifiP2pEnabled;
    }

    public void setIsWifiP2pEnabled(boolean enabled) {
        isWifiP2pEnabled = enabled;
    }

    public void setParcelablePrinterData(ParcelablePrinterData printerData) {
        parcelablePrinterData = printerData;
    }

    public ParcelablePrinterData getParcelablePrinterData() {
        return parcelablePrinterData;
    }

    /**
     * Ends the current flow. With a WiFiDirectActivity in the CONNECTING state, it clears the
     * fields, resets the screen, shows the connection error dialog and sets the retry state back
     * to OTHER. In any other state it resets the screen and fields without a dialog. Without such
     * an activity it clears only the fields and leaves the retry state as it is.
     */
    public void resetData() {
        LogUtil.d(TAG, "resetData");
        if (mActivity instanceof WiFiDirectActivity) {
            if (conRetryType==CONNECTION_RETRY_TYPE.CONNECTING.ordinal()) {
                // Reads the status of getThisDevice, which setThisDevice fills in when a device is
                // reported.
                LogUtil.d(TAG, "resetData, thisDevice Status :" + getDeviceStatus(getThisDevice().status));
                LogUtil.d(TAG, "connection error");
                clearVarData();
                ((WiFiDirectActivity) mActivity).resetData();
                ((WiFiDirectActivity) mActivity).showErrorDialog(R.string.error_title_wifidirect, R.string.error_connect_message_wifidirect);
                conRetryCount=0;
                conRetryType=CONNECTION_RETRY_TYPE.OTHER.ordinal();
            } else {
                ((WiFiDirectActivity) mActivity).resetData();
                clearVarData();
            }
        } else {
            clearVarData();
        }
    }

    /**
     * Clears the peer identity, the connection info and the printer data. It does not touch
     * thisDevice, the retry state or the receiver.
     */
    private void clearVarData() {
        deviceAddress = "";
        deviceName = "";
        wifiP2pInfo = null;
        parcelablePrinterData = null;
    }

    /**
     * Full teardown. The activity is detached first, so no callback reaches it afterwards.
     * Discovery, any pending connect and the group are then dropped with null listeners, so their
     * outcome is never observed, and the receiver is unregistered. manager and channel are kept,
     * so only registerReceiver is needed to listen again.
     */
    public void clearAndDisconnectAll() {
        mActivity = null;
        deviceAddress = "";
        deviceName = "";
        wifiP2pInfo = null;
        parcelablePrinterData = null;
        conRetryCount = 0;
        conRetryType = CONNECTION_RETRY_TYPE.OTHER.ordinal();
        if (manager != null && channel != null) {
            manager.stopPeerDiscovery(channel, null);
            manager.cancelConnect(channel, null);
            manager.removeGroup(channel, null);
        }
        unregisterReceiver();
        // Logged right after the requests are issued, without waiting for their results.
        LogUtil.d(TAG, "Disconnect request success.");
    }

    /**
     * Asks the framework for the local device and hands it to setThisDevice. Below API 33 it needs
     * fine location permission; from API 33 on it needs NEARBY_WIFI_DEVICES. The two version
     * checks exclude each other, so exactly one permission is tested, and a missing permission
     * returns silently.
     */
    public void requestThisDeviceInfo() {
        LogUtil.d(TAG, "requestThisDeviceInfo");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(SDMApplication.getContext().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "Location not enabled.");
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(SDMApplication.getContext().getApplicationContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "Nearby devices not enabled.");
                return;
            }
        }
        // requestDeviceInfo is used only from API 29. On older versions this method sends no
        // request, and thisDevice depends on setThisDevice being called from elsewhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LogUtil.d(TAG, "requestThisDeviceInfo Android Q+");
            if (manager != null && channel != null) {
                LogUtil.d(TAG, "requestThisDeviceInfo requestDeviceInfo start");
                manager.requestDeviceInfo(channel, new WifiP2pManager.DeviceInfoListener() {
                    @Override
                    public void onDeviceInfoAvailable(WifiP2pDevice wifiP2pDevice) {
                        LogUtil.d(TAG, "requestThisDeviceInfo requestDeviceInfo finished");
                        setThisDevice(wifiP2pDevice);
                    }
                });
            }
        }
    }

    /**
     * Starts peer discovery after the same version-dependent permission check as
     * requestThisDeviceInfo. Found peers arrive later through onPeersAvailable, not through this
     * listener.
     */
    public void discoverDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            if (ActivityCompat.checkSelfPermission(SDMApplication.getContext().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "Location not enabled.");
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ActivityCompat.checkSelfPermission(SDMApplication.getContext().getApplicationContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "Nearby devices not enabled.");
                return;
            }
        }
        if (manager != null && channel != null) {
            LogUtil.d(TAG, "Discover request.");
            manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    LogUtil.d(TAG, "Discover device success.");
                }

                @Override
                public void onFailure(int failReason) {
                    // ERROR and any unlisted reason keep the generic discovery title and message;
                    // only P2P_UNSUPPORTED and BUSY get their own texts.
                    int errortitle = R.string.error_title_wifidirect;
                    int errormessage = R.string.error_discover_message_wifidirect;
                    switch (failReason) {
                        case WifiP2pManager.P2P_UNSUPPORTED:
                            errortitle = R.string.error_title_unsupported;
                            errormessage = R.string.error_message_unsupported;
                            break;
                        case WifiP2pManager.BUSY:
                            errortitle = R.string.error_title_busy;
                            errormessage = R.string.error_message_busy;
                            break;
                        case WifiP2pManager.ERROR:
                        default:
                            break;
                    }
                    LogUtil.w(TAG, "Discover device failed reason : " + SDMApplication.getContext().getApplicationContext().getString(errortitle));
                    if (mActivity instanceof WiFiDirectActivity) {
                        // When discovery was part of a retry (DISCOVERING), the state is switched
                        // to CONNECTING with the count at its maximum. resetData then takes its
                        // CONNECTING branch, shows the connection error and clears everything,
                        // instead of showing a discovery error.
                        if (conRetryType==CONNECTION_RETRY_TYPE.DISCOVERING.ordinal()) {
                            conRetryCount=maxRetryCount;
                            conRetryType=CONNECTION_RETRY_TYPE.CONNECTING.ordinal();
                            resetData();
                        }else {
                            ((WiFiDirectActivity) mActivity).showErrorDialog(errortitle, errormessage);
                        }
                    }
                }
            });
        }
    }

    /**
     * Remembers the peer, then asks to connect to it with push-button WPS. The name and address
     * are stored before the permission checks, so they stay set even when a missing permission
     * makes the method return early. A success only means the request was accepted; the connection
     * itself is reported later through the receiver.
     */
    public void connect(WifiP2pDevice peerDevice) {
        deviceAddress = peerDevice.deviceAddress;
        deviceName = peerDevice.deviceName;
        LogUtil.d(TAG, "Connection request.");
        LogUtil.d(TAG, "Device Address: " + deviceAddress + ", Device Name: " + deviceName);
        WifiP2pConfig config = new WifiP2pConfig();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // groupOwnerIntent ranges from 0 to 15, and 0 asks for the lowest preference for this
            // phone to become group owner, so the peer is expected to own the group. Both version
            // branches set the same value.
            config.groupOwnerIntent = 0;
        } else {
            config.groupOwnerIntent = 0;
        }
        LogUtil.d(TAG, "groupOwnerIntent: " + config.groupOwnerIntent);
        config.deviceAddress = deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            if (ActivityCompat.checkSelfPermission(SDMApplication.getContext().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "Location not enabled.");
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ActivityCompat.checkSelfPermission(SDMApplication.getContext().getApplicationContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "Nearby devices not enabled.");
                return;
            }
        }
        if (manager != null && channel != null) {
            // A connect made while in CONNPEERS keeps the current retry count. Any other state
            // starts a new attempt with the count at 0. Either way the state becomes CONNECTING
            // before the request goes out.
            if (conRetryType==CONNECTION_RETRY_TYPE.CONNPEERS.ordinal()){
                conRetryType=CONNECTION_RETRY_TYPE.CONNECTING.ordinal();
                LogUtil.d(TAG, "Retry connection");
            }
            else {
                conRetryCount=0;
                conRetryType=CONNECTION_RETRY_TYPE.CONNECTING.ordinal();
            }
            manager.connect(channel, config, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    LogUtil.d(TAG, "Connection request success");
                }

                @Override
                public void onFailure(int failReason) {
                    int errortitle = R.string.error_title_wifidirect;
                    int errormessage = R.string.error_connect_message_wifidirect;
                    switch (failReason) {
                        case WifiP2pManager.P2P_UNSUPPORTED:
                            errortitle = R.string.error_title_unsupported;
                            errormessage = R.string.error_message_unsupported;
                            break;
                        case WifiP2pManager.BUSY:
                            errortitle = R.string.error_title_busy;
                            errormessage = R.string.error_message_busy;
                            break;
                        case WifiP2pManager.ERROR:
                        default:
                            break;
                    }
                    LogUtil.w(TAG, "Connection request failed reason : " + SDMApplication.getContext().getApplicationContext().getString(errortitle));
                    // A rejected request ends the attempt: the retry state goes back to OTHER
                    // before the dialog is shown, so a later resetData shows no second connection
                    // error.
                    conRetryCount = 0;
                    conRetryType = CONNECTION_RETRY_TYPE.OTHER.ordinal();
                    if (mActivity instanceof WiFiDirectActivity) {
                        ((WiFiDirectActivity) mActivity).showErrorDialog(errortitle, errormessage);
                    }
                }
            });
        }
    }

    /**
     * Used for a peer that is already connected. It stores that peer's identity and sets
     * CONNECTING, then requests the connection info, which arrives in onConnectionInfoAvailable on
     * this object. Nothing is requested while manager or channel is null.
     */
    public void getConnectionInfo(String peerDeviceName, String peerDeviceAddress) {
        deviceName = peerDeviceName;
        deviceAddress = peerDeviceAddress;
        LogUtil.d(TAG, "getConnectionInfo Name :" + peerDeviceName + ", Mac Address :" + peerDeviceAddress);
        if (manager != null && channel != null) {
            conRetryCount=0;
            conRetryType=CONNECTION_RETRY_TYPE.CONNECTING.ordinal();
            manager.requestConnectionInfo(channel, this);
        }
    }

    /**
     * Removes the P2P group only when the local device is connected or still unknown (null). In
     * any other status nothing is sent and no error is shown.
     */
    public void disconnect() {
        if (manager != null && channel != null) {
            if (getThisDevice() == null || getThisDevice().status == WifiP2pDevice.CONNECTED) {
                LogUtil.d(TAG, "Disconnect request.");
                manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        LogUtil.d(TAG, "Disconnect request success.");
                    }

                    @Override
                    public void onFailure(int failReason) {
                        int errortitle = R.string.error_title_wifidirect;
                        int errormessage = R.string.error_disconnect_message_wifidirect;
                        switch (failReason) {
                            case WifiP2pManager.P2P_UNSUPPORTED:
                                errortitle = R.string.error_title_unsupported;
                                errormessage = R.string.error_message_unsupported;
                                break;
                            case WifiP2pManager.BUSY:
                                errortitle = R.string.error_title_busy;
                                errormessage = R.string.error_message_busy;
                                break;
                            case WifiP2pManager.ERROR:
                            default:
                                break;
                        }
                        LogUtil.w(TAG, "Disconnect request failed reason : " + SDMApplication.getContext().getApplicationContext().getString(errortitle));
                        if (mActivity instanceof WiFiDirectActivity) {
                            ((WiFiDirectActivity) mActivity).showErrorDialog(errortitle, errormessage);
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the retry state first, so an error during cancelling is never reported as a
     * connection failure. A connected or unknown device is disconnected, and an invited or
     * available device has its pending connect cancelled. For FAILED or UNAVAILABLE only the retry
     * state is reset.
     */
    public void cancelConnection() {
        if (manager != null && channel != null) {
            conRetryCount=0;
            conRetryType=CONNECTION_RETRY_TYPE.OTHER.ordinal();
            if (getThisDevice() == null || getThisDevice().status == WifiP2pDevice.CONNECTED) {
                disconnect();
            } else if (getThisDevice().status == WifiP2pDevice.INVITED || getThisDevice().status == WifiP2pDevice.AVAILABLE) {
                LogUtil.d(TAG, "Cancel request.");
                LogUtil.d(TAG, "Device Status:" + getDeviceStatus(getThisDevice().status));
                manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        LogUtil.d(TAG, "Cancel request success.");
                    }

                    @Override
                    public void onFailure(int failReason) {
                        int errortitle = R.string.error_title_wifidirect;
                        int errormessage = R.string.error_cancel_message_wifidirect;
                        switch (failReason) {
                            case WifiP2pManager.P2P_UNSUPPORTED:
                                errortitle = R.string.error_title_unsupported;
                                errormessage = R.string.error_message_unsupported;
                                break;
                            case WifiP2pManager.BUSY:
                                errortitle = R.string.error_title_busy;
                                errormessage = R.string.error_message_busy;
                                break;
                            case WifiP2pManager.ERROR:
                            default:
                                break;
                        }
                        LogUtil.w(TAG, "Cancel request failed reason : " + SDMApplication.getContext().getApplicationContext().getString(errortitle));
                        if (mActivity instanceof WiFiDirectActivity) {
                            ((WiFiDirectActivity) mActivity).showErrorDialog(errortitle, errormessage);
                        }
                    }
                });
            }
        }
    }

    /**
     * Stores the info and ends the connecting state before the permission checks. If permission is
     * missing, the retry state is still cleared, but the activity is never notified.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        wifiP2pInfo = info;
        conRetryCount=0;
        conRetryType=CONNECTION_RETRY_TYPE.OTHER.ordinal();
        LogUtil.d(TAG, "onConnectionInfoAvailable");
        // groupOwnerAddress can be null, for example before a group has formed, so the log falls
        // back to null instead of calling getHostAddress.
        LogUtil.d(TAG, "Connected device info Name :" + deviceName + ", Mac Address :" + deviceAddress + ", IP Address :" + (wifiP2pInfo.groupOwnerAddress != null ? wifiP2pInfo.groupOwnerAddress.getHostAddress() : null));
        LogUtil.d(TAG, "Connected device info groupFormed:" + info.groupFormed + ", isGroupOwner:" + info.isGroupOwner);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(SDMApplication.getContext().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "Location not enabled.");
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(SDMApplication.getContext().getApplicationContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                LogUtil.d(TAG, "Nearby devices not enabled.");
                return;
            }
        }
        LogUtil.d(TAG, "requestGroupInfo started.");
        // The group is requested only for logging. In both branches the activity receives the
        // original connection info together with the stored peer name and address.
        manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                LogUtil.d(TAG, "requestGroupInfo finished.");
                if (group != null) {
                    LogUtil.d(TAG, "isGroupOwner :" + group.isGroupOwner());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        LogUtil.d(TAG, "getFrequency :" + group.getFrequency());
                    }
                    LogUtil.d(TAG, "getInterface :" + group.getInterface());
                    LogUtil.d(TAG, "getNetworkName :" + group.getNetworkName());
                    // The client list is logged only when this device owns the group.
                    if (group.isGroupOwner()) {
                        LogUtil.d(TAG, "getClientList size:" + group.getClientList().size());
                        for (WifiP2pDevice device : group.getClientList()) {
                            LogUtil.d(TAG, "deviceName :" + device.deviceName);
                            LogUtil.d(TAG, "deviceAddress :" + device.deviceAddress);
                            LogUtil.d(TAG, "status :" + getDeviceStatus(device.status));
                            LogUtil.d(TAG, "isGroupOwner :" + device.isGroupOwner());
                            LogUtil.d(TAG, "isServiceDiscoveryCapable :" + device.isServiceDiscoveryCapable());
                            LogUtil.d(TAG, "wpsDisplaySupported :" + device.wpsDisplaySupported());
                            LogUtil.d(TAG, "primaryDeviceType :" + device.primaryDeviceType);
                            LogUtil.d(TAG, "secondaryDeviceType :" + device.secondaryDeviceType);
                            LogUtil.d(TAG, "describeContents :" + device.describeContents());
                        }
                    }
                    if (mActivity instanceof WiFiDirectActivity) {
                        ((WiFiDirectActivity) mActivity).onConnectionInfoAvailable(info, deviceName, deviceAddress);
                    }
                } else {
                    LogUtil.d(TAG, "group = null.");
                    if (mActivity instanceof WiFiDirectActivity) {
                        ((WiFiDirectActivity) mActivity).onConnectionInfoAvailable(info, deviceName, deviceAddress);
                    }
                }

            }
        });
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        List<WifiP2pDevice> devices = new ArrayList<WifiP2pDevice>();
        LogUtil.d(TAG, "onPeersAvailable success");
        String newDeviceName="";
        String newDeviceAddress="";
        boolean isConnnectedDeviceAvailable = false;
        LogUtil.d(TAG, "getDeviceList size:" + peers.getDeviceList().size());
        for (WifiP2pDevice device : peers.getDeviceList()) {
            LogUtil.d(TAG, "Peer device name :" + device.deviceName + ", Status :" + getDeviceStatus(device.status) + ", Mac Address :" + device.deviceAddress + ", Primary device type :" + device.primaryDeviceType);
            if (Common.primaryDeviceTypeIsMFP(device.primaryDeviceType)) {
                devices.add(device);
            }
            if (device.status==WifiP2pDevice.CONNECTED&&device.deviceName.equals(deviceName)) {
                isConnnectedDeviceAvailable=true;
            } else if (device.status==WifiP2pDevice.CONNECTED&& (TextUtils.isEmpty(deviceName)||!device.deviceName.equals(deviceName))) {
                newDeviceName = device.deviceName;
                newDeviceAddress = device.deviceAddress;
            }
        }
        if(!isConnnectedDeviceAvailable) {
            if (!TextUtils.isEmpty(newDeviceName) && !TextUtils.isEmpty(newDeviceAddress)){
                deviceName = newDeviceName;
                deviceAddress = newDeviceAddress;
            }
        }
        // An empty list is still passed on, so the activity can show that no devices were found.
        if (devices.size() == 0) {
            LogUtil.d(TAG, "No devices found");
        }
        if (mActivity instanceof WiFiDirectActivity) {
            ((WiFiDirectActivity) mActivity).onPeersAvailable(devices);
        }
    }

    /**
     * Uses a null listener, so whether discovery actually stops is not reported.
     */
    public void stopPeerDiscovery() {
        if (manager != null && channel != null) {
            manager.stopPeerDiscovery(channel, null);
        }
    }
}

/*
 * Connects the process to a Wi-Fi network described by a NetworkRequest, blocking the calling
 * thread until the system reports a result. registerConManager raises a waiting flag, requests the
 * network and polls every 250 ms. The callback then clears that flag and records 1 in a shared
 * status when the network is available, or 2 when it is lost or never found. unregisterConManager
 * releases the process binding and the callback, waits a bounded time for NetworkManager to drop
 * its network, and resets the status to 0. One instance is shared; the first caller supplies the
 * Context.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

public class WiFiSpecifiManager {
    private static final String TAG = WiFiSpecifiManager.class.getSimpleName();
    private static WiFiSpecifiManager wiFiSpecifiManagerInstance = null;
    private static Context mContext;
    private ConnectivityManager mConnectivityManager = null;
    /**
     * Milliseconds unregisterConManager keeps polling NetworkManager after releasing the network.
     */
    private static final int WIFI_STATE_UNREGISTER_TIMEOUT = 5 * 1000;
    /**
     * Two minutes, passed to requestNetwork so onUnavailable fires if no matching network appears
     * in time.
     */
    private static final int WIFI_CONNECTION_TIMEOUT = 2 * 60 * 1000;

    /**
     * Volatile because the callback thread clears it while registerConManager's loop reads it on
     * another thread.
     */
    private volatile boolean mIsNetworkWaiting = false;
    /**
     * 0 means no result since the last reset, 1 means connected, and 2 means lost or unavailable.
     */
    private static int wifiNetworkConnectingStatus = 0;
    /**
     * Tracks whether wNetworkCallback is held by ConnectivityManager, so it is unregistered only
     * once.
     */
    private boolean mIsCallbackRegistered = false;
    private int RECEIVER_WAIT_INTERVAL = 250;

    private WiFiSpecifiManager() {
    }

    /**
     * Only the first call creates the instance and stores its context; later calls return the same
     * instance and ignore their argument.
     */
    public static WiFiSpecifiManager WiFiSpecifiManager(Context context) {
        if (wiFiSpecifiManagerInstance == null) {
            wiFiSpecifiManagerInstance = new WiFiSpecifiManager();
            mContext = context;
        }
        return wiFiSpecifiManagerInstance;
    }

    private ConnectivityManager getWifiConnectivityManager() {
        if (mConnectivityManager == null) {
            mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return mConnectivityManager;
    }

    // AndroidQ対応 NetworkCallbackを作成
    final private ConnectivityManager.NetworkCallback wNetworkCallback =
            new ConnectivityManager.NetworkCallback() {

        //ネットワーク利用が可能になったときに呼び出されます。
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            LogUtil.d(TAG, "AndroidQ+ connected to wifi");
            // Binding makes this process's sockets go over the requested network instead of the
            // default one.
            getWifiConnectivityManager().bindProcessToNetwork(network);
            wifiNetworkConnectingStatus = 1;
            mIsNetworkWaiting = false;
        }

        //ネットワークがすぐに失われそうになったときに呼び出されます。
        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            LogUtil.d(TAG, "AndroidQ+ WIFI losing");
        }

        //ネットワーク接続が失われたときに呼び出されます。
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // 31未満は何もしない
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                // NFC/QRコードからのAndroidQ+処理ON/OFF制御
                NetworkManager.getInstance().setFromNFCQRCode(false);
            }
            LogUtil.d(TAG, "AndroidQ+ WIFI connection lost/disconnected");
            getWifiConnectivityManager().bindProcessToNetwork(null);
            // The callback unregisters itself so the same object can be passed to requestNetwork
            // again on the next attempt.
            getWifiConnectivityManager().unregisterNetworkCallback(wNetworkCallback);
            mIsCallbackRegistered = false;
            wifiNetworkConnectingStatus = 2;
            mIsNetworkWaiting = false;
        }

        //リクエストに合ったネットワークが長時間見つかりなかった場合に呼び出されます。
        @Override
        public void onUnavailable() {
            super.onUnavailable();
            LogUtil.d(TAG, "AndroidQ+ could not connect to wifi");
            getWifiConnectivityManager().bindProcessToNetwork(null);
            getWifiConnectivityManager().unregisterNetworkCallback(wNetworkCallback);
            mIsCallbackRegistered = false;
            wifiNetworkConnectingStatus = 2;
            mIsNetworkWaiting = false;
        }
    };

    public boolean unregisterConManager() {

        ConnectivityManager mConnectivityManager = getWifiConnectivityManager();

        LogUtil.d(TAG, "AndroidQ+ unregisterConManager");
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            // NFC/QRコードからのAndroidQ+処理ON/OFF制御
            NetworkManager.getInstance().setFromNFCQRCode(false);
        }
        // Skipped while the status is 0 and no request is still registered.
        if (wifiNetworkConnectingStatus > 0 || mIsCallbackRegistered) {
            if (getWifiConnectivityManager().getBoundNetworkForProcess() != null) {
                // バインド中の場合のみ解除
                LogUtil.d(TAG, "AndroidQ+ unregisterConManager bindProcessToNetwork");
                getWifiConnectivityManager().bindProcessToNetwork(null);
            }
            if (mIsCallbackRegistered) {
                LogUtil.d(TAG, "AndroidQ+ unregisterConManager unregisterNetworkCallback");
                mConnectivityManager.unregisterNetworkCallback(wNetworkCallback);
                mIsCallbackRegistered = false;
            }
            // Countdown budget: it drops by 250 per pass and the loop sleeps while it is at least
            // 0, so sleeps happen at 5000, 4750 … 0. That is 21 passes, about 5250 ms at most.
            int i = WIFI_STATE_UNREGISTER_TIMEOUT;

            LogUtil.d(TAG, "AndroidQ+ unregisterConManager start while");
            if (NetworkManager.getInstance().getNetwork() != null) {
                LogUtil.d(TAG, "AndroidQ+ unregisterConManager getNetwork != null");
            }
            while (NetworkManager.getInstance().getNetwork() != null) {
                try {
                    if (i >= 0) {
                        Thread.sleep(RECEIVER_WAIT_INTERVAL);
                        i -= RECEIVER_WAIT_INTERVAL;
                        LogUtil.d(TAG, "AndroidQ+ unregisterConManager loop");
                    } else {
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (NetworkManager.getInstance().getNetwork() != null) {
                LogUtil.d(TAG, "AndroidQ+ unregisterConManager while finished getNetwork != null");
            }
            // Reset even if NetworkManager still reports a network, so the next registerConManager
            // starts from "no result".
            wifiNetworkConnectingStatus = 0;
        }
        // Returns true on every path, including when nothing needed releasing.
        return true;
    }

    public int registerConManager(NetworkRequest nr) {
        int result;
        result = 0;
        int i;
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            // NFC/QRコードからのAndroidQ+処理ON/OFF制御
            NetworkManager.getInstance().setFromNFCQRCode(true);
        }
        // Set before the request, so that a callback that comes at once still ends the wait.
        mIsNetworkWaiting = true;
        // Marked before the request so a concurrent unregisterConManager unregisters the callback
        // even while the wait below is still running.
        mIsCallbackRegistered = true;
        getWifiConnectivityManager().requestNetwork(nr, wNetworkCallback, WIFI_CONNECTION_TIMEOUT);
        LogUtil.d(TAG, "AndroidQ+ requestNetwork");
        // レシーバーからの応答待ち
        LogUtil.d(TAG, "AndroidQ+ registerConManager start while");
        // The loop has no limit of its own; it ends when a callback clears the flag, at the latest
        // by the two-minute request timeout, or on interrupt.
        while (mIsNetworkWaiting) {
            try {
                LogUtil.d(TAG, "AndroidQ+ registerConManager wait");
                Thread.sleep(RECEIVER_WAIT_INTERVAL);
            } catch (InterruptedException e) {
                break;
            }
        }
        LogUtil.d(TAG, "AndroidQ+ registerConManager end while wifiNetworkConnectingStatus:" + wifiNetworkConnectingStatus);
        // Wi-Fi接続済 or タイムアウトした場合で処理判定
        i = wifiNetworkConnectingStatus;
        // Status 1 gives 0. Status 2 (lost or timed out) and status 0 (no callback recorded a
        // result) both give -1.
        if (i == 0 || i == 2) {
            result = -1;
        }

        return result;
    }

}

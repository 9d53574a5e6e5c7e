/*
 * Tracks a Wi-Fi network for the whole process through a single NetworkCallback. requestNetwork
 * registers the callback for unrestricted Wi-Fi, and onAvailable/onLost record the current
 * Network. unregisterNetworkCallback removes the callback and clears that state. When auto-switch
 * is on, each change is also bound as the process default network; turning it off unbinds it. The
 * NFC/QR flag forces auto-switch off, so setFromNFCQRCode must be called before
 * setAutoSwitchDefaultNetwork to affect it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

/**
 * ネットワーク管理クラス
 */
public class NetworkManager extends ConnectivityManager.NetworkCallback {
    private static NetworkManager instance = null;

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        // Lazily created, so every caller shares one callback object and its registration state.
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    // ネットワーク情報
    private Network mNetwork = null;

    // コールバック登録有無
    private boolean mIsRegistNetwork = false;

    // Wi-Fiへの自動接続設定(OFFが初期状態)
    private boolean mIsAutoSwitchDefaultNetwork = false;

    //NFCおよびQRコードによる初回起動かを識別する変数
    private boolean isFromNFCQRCode = false;

    /**
     * ネットワークが利用可能になった時の処理
     *
     * @param network ネットワーク情報
     */
    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        mNetwork = network;
        if (mIsAutoSwitchDefaultNetwork) {
            ConnectivityManager.setProcessDefaultNetwork(mNetwork);
        }
        Log.d("NetworkManager", "onAvailable " + network.toString());
    }

    /**
     * ネットワークへの接続切断時の処理
     *
     * @param network ネットワーク情報
     */
    @Override
    public void onLost(Network network) {
        super.onLost(network);
        mNetwork = null;
        // mNetwork is already null here, so the process binding is cleared rather than left on the
        // lost network.
        if (mIsAutoSwitchDefaultNetwork) {
            ConnectivityManager.setProcessDefaultNetwork(mNetwork);
        }
        Log.d("NetworkManager", "onLost " + network.toString());
    }

    /**
     * ネットワーク情報を取得
     *
     * @return ネットワーク情報
     */
    public Network getNetwork() {
        return mNetwork;
    }

    /**
     * コールバック登録の有無を取得
     *
     * @return コールバック登録の有無
     */
    public boolean isRegistNetwork() {
        return mIsRegistNetwork;
    }

    /**
     * Wi-Fi自動切換の設定状態を取得
     *
     * @return true: ON false:OFF
     */
    public boolean isAutoSwitchDefaultNetwork() {
        return mIsAutoSwitchDefaultNetwork;
    }

    public void setFromNFCQRCode(boolean fromNfcQrCode){
        isFromNFCQRCode = fromNfcQrCode;
    }

    /**
     * Wi-Fiへの自動切換の設定
     *
     * @param isAutoSwitch ON/OFFフラグ
     */
    public void setAutoSwitchDefaultNetwork(boolean isAutoSwitch) {
        // While the NFC/QR flag is set, any request is turned into OFF, e.g. passing true still
        // unbinds.
        if(isFromNFCQRCode){
            isAutoSwitch = false;
        }
        // Only a change of setting rebinds; repeated calls with the same value do nothing. Turning
        // it on before onAvailable binds null until a network arrives.
        if (mIsAutoSwitchDefaultNetwork != isAutoSwitch) {
            mIsAutoSwitchDefaultNetwork = isAutoSwitch;
            if (mIsAutoSwitchDefaultNetwork) {
                ConnectivityManager.setProcessDefaultNetwork(mNetwork);
            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }

    /**
     * Wi-Fi環境の有効化
     *
     * @param connectivityManager ConnectivityManagerインスタンス
     */
    public void requestNetwork(ConnectivityManager connectivityManager) {
        // Prevents registering the same callback object twice.
        if (mIsRegistNetwork) {
            return;
        }
        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        try {
            connectivityManager.requestNetwork(requestBuilder.build(), this);
            // Set only after the request succeeds; if it throws, the flag stays false so a later
            // call can retry.
            mIsRegistNetwork = true;
        } catch (Exception e) {
            // 例外処理なし(NOP)
        }
        Log.d("NetworkManager", "requestNetwork");
    }

    /**
     * Wi-Fi環境の無効化
     *
     * @param connectivityManager ConnectivityManagerインスタンス
     */
    public void unregisterNetworkCallback(ConnectivityManager connectivityManager) {
        if (!mIsRegistNetwork) {
            return;
        }
        connectivityManager.unregisterNetworkCallback(this);
        mIsRegistNetwork = false;
        mNetwork = null;
        // Unbinding is needed because onLost will no longer be delivered after unregistering.
        if (mIsAutoSwitchDefaultNetwork) {
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
        Log.d("NetworkManager", "unregisterNetworkCallback");
    }
}

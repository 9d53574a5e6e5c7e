/*
 * Drives the device's Wi-Fi for a caller that blocks until each step finishes: turning the radio
 * on, scanning, and joining a given SSID with a given security mode. Each long step makes a
 * WifiManager call, then waitReceiver registers the single mWifiReceiver for one broadcast action
 * and sleeps in 250 ms steps until the receiver clears mIsWaiting or the timeout runs out. On API
 * 29 and above, connectNetwork releases the earlier request and passes a NetworkRequest built from
 * a WifiNetworkSpecifier to WiFiSpecifiManager. Below that, it edits the saved WifiConfiguration
 * list, enables the target network ID and waits for a CONNECTED state on that ID. A static flag
 * makes the constructor refuse a second instance until postTerminate or finalize clears it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 * Wi-Fi接続マネージャ
 */
public final class WifiConnectManager {

	/** Wi-Fi 接続処理 戻り値：処理成功 */
	public static final int CONNECT_RESULT_SUCCESS = 0;

	/** Wi-Fi 接続処理 戻り値：Wi-Fi切断失敗 */
	public static final int CONNECT_RESULT_DISCONNECT_FAILURE = -1;

	/** Wi-Fi 接続処理 戻り値：Wi-Fi設定追加失敗 */
	public static final int CONNECT_RESULT_ADD_SETTING_FAILURE = -2;

	/** Wi-Fi 接続処理 戻り値：Wi-Fi接続失敗 */
	public static final int CONNECT_RESULT_CONNECT_FAILURE = -3;

	/** Wi-Fi セキュリティモード：その他 */
	public static final int SEC_MODE_OTHER = -1;

	/** Wi-Fi セキュリティモード：セキュリティなし */
	public static final int SEC_MODE_NONE = 0;

	/** Wi-Fi セキュリティモード：WEP */
	public static final int SEC_MODE_WEP = 1;

	/** Wi-Fi セキュリティモード：WPA/WPA2-Personal */
	public static final int SEC_MODE_WPA = 2;

	/** Wi-Fi セキュリティモード：WPA3 */
	public static final int SEC_MODE_WPA3 = 3;

	/** ログ用タグ */
	private static final String TAG = "WifiConnectManager";

	/** WifiManager待機間隔(mSec) */
	private static final int RECEIVER_WAIT_INTERVAL = 250;

	/** WIFI_STATE_CHANGED_ACTION待機タイムアウトまでの時間(mSec) */
	private static final int WIFI_STATE_CHANGE_TIMEOUT = 20000;

	/** SCAN_RESULTS_AVAILABLE_ACTION待機タイムアウトまでの時間(mSec) */
	private static final int SCAN_RESULTS_AVAILABLE_TIMEOUT = 20000;

	/** NETWORK_STATE_CHANGED_ACTION待機タイムアウトまでの時間(mSec) */
	private static final int NETWORK_STATE_CHANGE_TIMEOUT = 60000;

	/** インスタンスが既に生成済みか */
	private static boolean mIsCreated = false;

	/** インスタンスを破棄済みか */
	private boolean mIsTerminated = false;

	/** コンテキスト */
	private Context mContext = null;

	/** 処理待ちか */
	private volatile boolean mIsWaiting;

	/** 処理停止中か */
	private boolean mIsPaused;

	/** レシーバーフィルター */
	private IntentFilter mFilter;

	/** Wi-Fi */
	private WifiManager mWifiManager;

	/** ネットワークへの接続が完了したか */
	private boolean mIsConnected;

	/** 接続待ち対象のネットワークID */
	private volatile int mConnectNetId = -1;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @throws IllegalStateException
	 */
	public WifiConnectManager(Context context) {
		// mIsCreated is static, so building a second instance while an earlier one has not run
		// postTerminate or been finalized throws IllegalStateException.
		if (mIsCreated) {
			throw new IllegalStateException();
		}
		mContext = context;
		mIsCreated = true;
	}

	/**
	 * 破棄処理
	 * 破棄済みの場合は処理を実行しない
	 */
	public void postTerminate() {
		// Guarded by mIsTerminated, so repeated calls do nothing. Unregistering runs while
		// mContext is still set, and resetting the static flag lets a new instance be constructed.
		if (!mIsTerminated) {
			mIsTerminated = true;
			unregisterReceiver();
			mContext = null;
			mIsCreated = false;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Does the same teardown as postTerminate when the object is collected without it; the
		// extra mIsCreated check skips the teardown when the static flag is already clear.
		if (!mIsTerminated) {
			if (mIsCreated) {
				mIsTerminated = true;
				unregisterReceiver();
				mContext = null;
				mIsCreated = false;
			}
		}
		super.finalize();
	}

	/**
	 * Wi-Fi有効化確認
	 *
	 * @return
	 *		true：有効
	 * 		false：無効
	 */
	public boolean isEnabled() {
		// Returns the current enabled state at once, without waiting for any broadcast.
		WifiManager manager = getWifiManager();
		return manager.isWifiEnabled();
	}

	/**
	 * Wi-Fi有効化
	 *
	 * @return
	 *		true：成功
	 * 		false：失敗
	 */
	public boolean setEnabledTrue() {
		LogUtil.d(TAG, "setEnabledTrue:Start");

		/** Wi-Fi マネージャー */
		WifiManager wifiManager = getWifiManager();

		// Wi-Fi that is already enabled returns true at once, skipping both the state wait and the
		// scan.
		if (wifiManager.isWifiEnabled())
		{
			LogUtil.d(TAG, "setEnabledTrue:End Success:WifiManager.isWifiEnabled() = true");
			return true;
		}

		LogUtil.d(TAG, "setEnabledTrue:WifiManager.isWifiEnabled() = false");

		LogUtil.d(TAG, "setEnabledTrue:WifiManager.setWifiEnabled(true):Start");
		// A false result from setWifiEnabled ends the method before any receiver is registered.
		boolean ret = wifiManager.setWifiEnabled(true);
		if (!ret) {
			LogUtil.w(TAG, "setEnabledTrue:End Fail:WifiManager.setWifiEnabled(true) = " + ret);
			return false;
		}
			LogUtil.d(TAG, "setEnabledTrue:WifiManager.setWifiEnabled(true):End");

		LogUtil.d(TAG, "setEnabledTrue:waitReceiver(WIFI_STATE_CHANGED_ACTION):Start");
		// Blocks for up to WIFI_STATE_CHANGE_TIMEOUT. The receiver ends this wait only when
		// getWifiState reports WIFI_STATE_ENABLED, so earlier state broadcasts keep it waiting.
		ret =
				waitReceiver(new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION),
						WIFI_STATE_CHANGE_TIMEOUT);
		if (!ret) {
			LogUtil.w(TAG, "setEnabledTrue:End Fail:waitReceiver(WIFI_STATE_CHANGED_ACTION) = " + ret);
			return false;
		}
		LogUtil.d(TAG, "setEnabledTrue:waitReceiver(WIFI_STATE_CHANGED_ACTION):End");

		/** Wifi スキャンフラグ */
		boolean isScanStart = false;

		LogUtil.d(TAG, "setEnabledTrue:WifiManager.startScan():Start");
		// A scan starts once Wi-Fi is up; a refused scan makes the whole call return false even
		// though Wi-Fi was enabled.
		isScanStart = wifiManager.startScan();
		if (!isScanStart) {
			LogUtil.w(TAG, "setEnabledTrue:End Fail:WifiManager.startScan() = " + isScanStart);
			return false;
		}
		LogUtil.d(TAG, "setEnabledTrue:WifiManager.startScan():End");

		LogUtil.d(TAG, "setEnabledTrue:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION):Start");
		isScanStart =
				waitReceiver(new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
						SCAN_RESULTS_AVAILABLE_TIMEOUT);

		// A scan that reports no results before the timeout is logged and still treated as
		// success, so from here the method returns true on both branches.
		if (!isScanStart) {
			LogUtil.w(TAG, "setEnabledTrue:End Ignore:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION) = " + isScanStart);
			return true;
		} else {
			LogUtil.d(TAG, "setEnabledTrue:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION):End");
			ret = true;
		}

		LogUtil.d(TAG, "setEnabledTrue:End Success");

		return ret;
	}

	/**
	 * スキャン
	 *
	 * @return
	 *		true：成功
	 * 		false：失敗
	 */
	public boolean scanNetwork() {
		LogUtil.d(TAG, "scanNetwork:Start");

		/** Wi-Fi マネージャー */
		WifiManager wifiManager = getWifiManager();

		/** Wifi スキャンフラグ */
		boolean isScanStart = false;

		LogUtil.d(TAG, "scanNetwork:WifiManager.startScan():Start");
		// Only a refused startScan gives false; a timed-out wait for SCAN_RESULTS_AVAILABLE_ACTION
		// still returns true.
		isScanStart = wifiManager.startScan();
		if (!isScanStart) {
			LogUtil.w(TAG, "scanNetwork:End Fail:WifiManager.startScan() = " + isScanStart);
			return false;
		}
		LogUtil.d(TAG, "scanNetwork:WifiManager.startScan():End");

		LogUtil.d(TAG, "scanNetwork:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION):Start");
		isScanStart =
				waitReceiver(new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
						SCAN_RESULTS_AVAILABLE_TIMEOUT);

		/** 戻り値 */
		boolean ret = false;
		if (!isScanStart) {
			LogUtil.w(TAG, "scanNetwork:End Ignore:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION) = " + isScanStart);
			return true;
		} else {
			LogUtil.d(TAG, "scanNetwork:waitReceiver(SCAN_RESULTS_AVAILABLE_ACTION):End");
			ret = true;
		}
		LogUtil.d(TAG, "scanNetwork:End Success");
		return ret;
	}

	/**
	 * Wi-Fi接続
	 *
	 * @param ssid Wi-Fiアクセスポイント名
	 * @param password Wi-Fiアクセスポイントパスワード
	 * @param securityMode セキュリティモード
	 * @return
	 * CONNECT_RESULT_SUCCESS(0):処理成功 <br>
	 * CONNECT_RESULT_DISCONNECT_FAILURE(-1):Wi-Fi切断失敗 <br>
	 * CONNECT_RESULT_ADD_SETTING_FAILURE(-2):Wi-Fi設定追加失敗 <br>
	 * CONNECT_RESULT_CONNECT_FAILURE(-3):Wi-Fi接続失敗 <br>
	 */
	public int connectNetwork(String ssid, String password, @SecurityMode int securityMode) {

		// API 29 and above take the request-based path, which skips the saved-configuration
		// cleanup and the connection wait used on older versions.
		if (Build.VERSION.SDK_INT >= 29) {
			LogUtil.d(TAG, "connectNetworkAndroidQ:Start");
			LogUtil.d(TAG, "connectNetworkAndroidQ:SSID:" + ssid);
			LogUtil.d(TAG, "connectNetworkAndroidQ:Password:****");
			LogUtil.d(TAG, "connectNetworkAndroidQ:SecurityMode:" + securityMode);

			/** 第一ステップ Wi-Fi切断 */
			{
				LogUtil.d(TAG, "connectNetworkAndroidQ:disconnectAll():Start");
				// disconnectAll here unregisters the earlier request through WiFiSpecifiManager;
				// its failure maps to CONNECT_RESULT_DISCONNECT_FAILURE.
				boolean ret = disconnectAll();
				if (!ret) {
					LogUtil.w(TAG, "connectNetworkAndroidQ:End Fail:disconnectAll() = " + ret);
					return CONNECT_RESULT_DISCONNECT_FAILURE;
				}
				LogUtil.d(TAG, "connectNetworkAndroidQ:disconnectAll():End");
			}
			/** 第二ステップ ネットワーク設定追加 */
			int status = addNetwork(ssid, password, securityMode);
			LogUtil.d(TAG, "connectNetworkAndroidQ:addAndroidQNetwork status" + status);
			// On this path addNetwork returns the WiFiSpecifiManager status, not a network ID. Any
			// status other than STATUS_NETWORK_SUGGESTIONS_SUCCESS becomes
			// CONNECT_RESULT_CONNECT_FAILURE, so CONNECT_RESULT_ADD_SETTING_FAILURE is never
			// returned here.
			return (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS ? CONNECT_RESULT_SUCCESS : CONNECT_RESULT_CONNECT_FAILURE);
		} else {
			LogUtil.d(TAG, "connectNetwork:Start");
			LogUtil.d(TAG, "connectNetwork:SSID:" + ssid);
			LogUtil.d(TAG, "connectNetwork:Password:****");
			LogUtil.d(TAG, "connectNetwork:SecurityMode:" + securityMode);
			/** 第一ステップ Wi-Fi切断、ネットワーク設定削除 */
			{
				LogUtil.d(TAG, "connectNetwork:disconnectAll():Start");
				// Below API 29 this calls WifiManager.disconnect before the saved settings are
				// touched.
				boolean ret = disconnectAll();
				if (!ret) {
					LogUtil.w(TAG, "connectNetwork:End Fail:disconnectAll() = " + ret);
					return CONNECT_RESULT_DISCONNECT_FAILURE;
				}
				LogUtil.d(TAG, "connectNetwork:disconnectAll():End");

				LogUtil.d(TAG, "connectNetwork:WifiConfiguration Delete:Start");
				WifiManager wifiManager = getWifiManager();
				boolean isDelete = false;
				// Every saved configuration whose SSID equals the requested one is removed,
				// whatever its security mode. Saved SSIDs are wrapped in double quotes, so ssid
				// MyAP is compared with "MyAP". A failed removal is only logged.
				for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
					LogUtil.d(TAG, "connectNetwork:WifiConfiguration.SSID:" + conf.SSID);
					LogUtil.d(TAG, "connectNetwork:WifiConfiguration.networkId:" + conf.networkId);
					if (null != conf.SSID) {
						if (conf.SSID.equals("\"" + ssid + "\"")) {
							/** 同一SSIDの設定を削除 */
							LogUtil.d(TAG,
									"connectNetwork:WifiManager.removeNetwork(conf.networkId):Start");
							boolean ret2 = wifiManager.removeNetwork(conf.networkId);
							if (!ret2) {
								LogUtil.d(TAG,
										"connectNetwork:WifiManager.removeNetwork(conf.networkId) = "
												+ ret2);
							} else {
								LogUtil.d(TAG,
										"connectNetwork:WifiManager.removeNetwork(conf.networkId) = "
												+ ret2);
								isDelete = true;
							}
							LogUtil.d(TAG,
									"connectNetwork:WifiManager.removeNetwork(conf.networkId):End");
						}
					}
				}
				/** Wi-Fi設定を削除した場合は設定ファイルに反映する */
				if (isDelete) {
					// saveConfiguration runs only if at least one removal succeeded; its result is
					// logged and otherwise ignored.
					boolean ret2 = wifiManager.saveConfiguration();
					LogUtil.d(TAG, "connectNetwork:WifiManager.saveConfiguration() = " + ret2);
				}
				LogUtil.d(TAG, "connectNetwork:WifiConfiguration Delete:End");
			}

			// -1 means no usable network ID yet, and it is the value that triggers adding a new
			// configuration.
			int netId = -1;

			/** 第二ステップ 登録済みネットワーク設定 検索 */
			{
				LogUtil.d(TAG, "connectNetwork:WifiConfiguration Search:Start");
				WifiManager wifiManager = getWifiManager();
				// Searches again after the removals, so a match can only be a same-SSID entry
				// still present. It is reused only if getSecModeByWifiConfiguration gives the
				// requested mode, and with several matches the last one in the list wins.
				for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
					LogUtil.d(TAG, "connectNetwork:WifiConfiguration.SSID:" + conf.SSID);
					LogUtil.d(TAG, "connectNetwork:WifiConfiguration.networkId:" + conf.networkId);
					if (null != conf.SSID) {
						if (conf.SSID.equals("\"" + ssid + "\"")) {
							int secMode = getSecModeByWifiConfiguration(conf);
							LogUtil.d(TAG,
									"connectNetwork:WifiConfiguration Search:secMode:"
											+ secMode);
							if (secMode == securityMode) {
								netId = conf.networkId;
							}
							LogUtil.d(TAG,
									"connectNetwork:WifiConfiguration Search:conf.networkId:"
											+ conf.networkId);
						}
					}
				}
				LogUtil.d(TAG, "connectNetwork:WifiConfiguration Search:End");

				LogUtil.d(TAG, "connectNetwork:netId:" + netId);

				/** 第三ステップ ネットワーク設定追加 */
				if (-1 == netId) {
					LogUtil.d(TAG, "connectNetwork:addNetwork(ssid, password, securityMode):Start");
					// addNetwork returns the ID found by re-reading the saved list, or -1, which
					// maps to CONNECT_RESULT_ADD_SETTING_FAILURE.
					netId = addNetwork(ssid, password, securityMode);
					if (-1 == netId) {
						LogUtil.w(TAG,
								"connectNetwork:End Fail:addNetwork(ssid, password, securityMode) = "
										+ netId);
						return CONNECT_RESULT_ADD_SETTING_FAILURE;
					}
					LogUtil.d(TAG,
							"connectNetwork:addNetwork(ssid, password, securityMode):End:netId:" + netId);
				}
			}
			int ret = CONNECT_RESULT_SUCCESS;

			/** 第四ステップ Wi-Fi接続 */
			{
				LogUtil.d(TAG, "connectNetwork:Connect:Start");

				/** 接続要求 */
				boolean isConnect = connect(netId);

				/** waitReceiver完了待機フラグ */
				boolean isComplete = false;

				// A refused enableNetwork skips the wait entirely and yields
				// CONNECT_RESULT_CONNECT_FAILURE.
				if (!isConnect) {
					LogUtil.w(TAG, "connectNetwork:connect(netId) = "
							+ isConnect);
					ret = CONNECT_RESULT_CONNECT_FAILURE;
				} else {
					// mConnectNetId must be set before waiting, because the receiver accepts a
					// CONNECTED broadcast only when the current connection's network ID equals it;
					// a connection to any other network keeps the wait going.
					mConnectNetId = netId;
					// Waits up to NETWORK_STATE_CHANGE_TIMEOUT, 60000 ms. A timeout gives
					// CONNECT_RESULT_CONNECT_FAILURE.
					isComplete =
							waitReceiver(new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION),
									NETWORK_STATE_CHANGE_TIMEOUT);

					if (!isComplete) {
						LogUtil.w(TAG, "connectNetwork:waitReceiver(NETWORK_STATE_CHANGED_ACTION) = "
								+ isComplete);
						ret = CONNECT_RESULT_CONNECT_FAILURE;
					} else {
						// Checked as a second condition after a completed wait; the receiver sets
						// it only when it also ends the wait on a matching CONNECTED state.
						if (!mIsConnected) {
							LogUtil.w(TAG, "connectNetwork:mIsConnected = "
									+ mIsConnected);
							ret = CONNECT_RESULT_CONNECT_FAILURE;
						} else {
							ret = CONNECT_RESULT_SUCCESS;
						}
					}
				}
				LogUtil.d(TAG, "connectNetwork:Connect:End");
			}
			LogUtil.d(TAG, "connectNetwork:End:" + ret);
			return ret;
		}
	}

	private int getSecModeByWifiConfiguration(WifiConfiguration conf) {
		// The checks run in order: WPA_PSK wins over everything else, EAP or 802.1X key management
		// gives SEC_MODE_OTHER, a non-null first WEP key gives SEC_MODE_WEP, and anything left is
		// SEC_MODE_NONE. SEC_MODE_WPA3 is never produced here.
		if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
			return SEC_MODE_WPA;
		} else if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
			return SEC_MODE_OTHER;
		} else if (conf.wepKeys != null
				&& conf.wepKeys.length > 0
				&& conf.wepKeys[0] != null) {
			return SEC_MODE_WEP;
		} else {
			return SEC_MODE_NONE;
		}
	}

	/**
	 * ブロードキャストレシーバー登録
	 *
	 * @param filter
	 */
	private void registerReceiver(IntentFilter filter) {
		// mFilter doubles as the registered flag that unregisterReceiver tests. The same
		// mWifiReceiver object serves every wait, and waitReceiver unregisters it before
		// returning.
		mFilter = filter;
		mContext.registerReceiver(mWifiReceiver, filter);
	}

	/**
	 * ブロードキャストレシーバー登録解除
	 */
	private void unregisterReceiver() {
		// A null mFilter means nothing is registered, which stops postTerminate and finalize from
		// unregistering again after a wait already did; a null mContext skips the call.
		if (mFilter != null) {
			mFilter = null;
			if (mContext != null) {
				mContext.unregisterReceiver(mWifiReceiver);
			}
		}
	}

	/**
	 * WifiManager取得
	 *
	 * @return WifiManager
	 */
	private WifiManager getWifiManager() {
		// Fetched once from mContext and cached, so the first call needs a non-null mContext.
		if (mWifiManager == null) {
			mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		}
		return mWifiManager;
	}

	/**
	 * デバイスのWi-Fiが接続中のネットワークをすべて切断
	 * AndroidQ以降はWiFiSpecifiManagerの登録解除を、他バージョンはdisconnectを使用する。
	 *
	 * @return
	 * 		true：切断成功
	 * 		false：切断失敗
	 */
	private boolean disconnectAll() {
		WifiManager wifiManager = getWifiManager();
		// API 29 and above release the earlier request through WiFiSpecifiManager; older versions
		// ask WifiManager to disconnect from the current network.
		if(Build.VERSION.SDK_INT >= 29){
			WiFiSpecifiManager specifiManager = WiFiSpecifiManager.WiFiSpecifiManager(mContext);
			return specifiManager.unregisterConManager();
		}else {
			return wifiManager.disconnect();
		}
	}

	/**
	 * 指定SSIDを 端末のWi-Fi設定から削除
	 *
	 * @param ssid str
	 *
	 * @return
	 * 		true：成功
	 * 		false：失敗
	 */
	private boolean removeNetwork(String ssid) {
		WifiManager wifiManager = getWifiManager();
		// Stops and returns false at the first same-SSID entry that cannot be removed, which
		// leaves later matches in place and skips saveConfiguration. Otherwise the
		// saveConfiguration result decides the return value, even when nothing matched.
		for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
			if (null != conf.SSID) {
				if (conf.SSID.equals("\"" + ssid + "\"")) {
					boolean ret = wifiManager.removeNetwork(conf.networkId);
					if (!ret) {
						return false;
					}
				}
			}
		}

		/** Wi-Fi設定を削除した場合は設定ファイルに反映する */
		if (wifiManager.saveConfiguration()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Wi-Fiネットワークの設定追加
	 *
	 * @param ssid Wi-Fiアクセスポイント名
	 * @param password Wi-Fiアクセスポイントパスワード
	 * @param securityMode セキュリティモード
	 * @return
	 *	AndroidQ以降：WiFiSpecifiManagerの登録結果
	 *	それ以外：
	 *	-1：失敗
	 * 	-1以外：成功（NetworkID）
	 */
	private int addNetwork(String ssid, String password, @SecurityMode int securityMode) {
		// On API 29 and above only the SSID and, for a non-empty password, a passphrase go into
		// the WifiNetworkSpecifier. SEC_MODE_WPA uses a WPA2 passphrase and SEC_MODE_WPA3 a WPA3
		// one. An empty password, SEC_MODE_NONE or SEC_MODE_OTHER leaves the specifier with the
		// SSID only.
		if (Build.VERSION.SDK_INT >= 29) {
			WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
			switch (securityMode){
				case SEC_MODE_WEP:
				case SEC_MODE_WPA:
					if (!TextUtils.isEmpty(password)) {
						builder.setWpa2Passphrase(password);
					}
					break;
				case SEC_MODE_WPA3:
					if (!TextUtils.isEmpty(password)) {
						builder.setWpa3Passphrase(password);
					}
					break;
			}
			WifiNetworkSpecifier WifiNetworkSpecifier = builder.build();

			// The request asks for an unrestricted network on the Wi-Fi transport, bound to the
			// specifier; the status from WiFiSpecifiManager.registerConManager is passed back
			// unchanged.
			NetworkRequest request = new NetworkRequest.Builder()
					// Unrestricted network
					.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
					// We are looking for a Wi-Fi network
					.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
					.setNetworkSpecifier(WifiNetworkSpecifier)
					.build();
			WiFiSpecifiManager specifiManager = WiFiSpecifiManager.WiFiSpecifiManager(mContext);
			return specifiManager.registerConManager(request);
		} else {
			LogUtil.d(TAG, "addNetwork:Start");
			LogUtil.d(TAG, "addNetwork:SSID:" + ssid);
			LogUtil.d(TAG, "addNetwork:Password:****");
			LogUtil.d(TAG, "addNetwork:SecurityMode:" + securityMode);

			/** Wi-Fi設定・ネットワークID */
			int netId = -1;

			WifiManager wifiManager = getWifiManager();

			WifiConfiguration conf = new WifiConfiguration();
			// Saved SSIDs are wrapped in double quotes, matching the comparisons made elsewhere in
			// this class.
			conf.SSID = "\"" + ssid + "\"";
			conf.hiddenSSID = true;

			/**
			 * 接続優先順位を設定済みネットワークの最大値より高くする
			 */
			conf.priority = (getLastPriority() + 1);

			// SEC_MODE_OTHER returns -1 before anything is added, which connectNetwork reports as
			// CONNECT_RESULT_ADD_SETTING_FAILURE.
			switch (securityMode) {
				case SEC_MODE_OTHER:
					LogUtil.d(TAG, "addNetwork:End:-1");
					return -1;
				case SEC_MODE_NONE:
					conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					break;
				case SEC_MODE_WEP:
					/**
					 * WifiConfiguration.wepKeys
					 * 4個の要素分の String[4]作成
					 * WEPパスワードは10or26桁の場合は""で囲まず、それ以外は""で囲む
					 * wepTxKeyIndex=0なのでwepKeys[0]のみ設定
					 */
					conf.wepKeys = new String[] {
							(password.length() == 10
									|| password.length() == 26 ? password : "\"" + password + "\""),
							null,
							null,
							null };
					// Only wepKeys[0] is filled, so the transmit index must be 0. Lengths 10 and
					// 26 match the hex forms of 40-bit and 104-bit WEP keys and are stored raw;
					// any other length, such as a 13-character text key, is quoted as an ASCII
					// key.
					conf.wepTxKeyIndex = 0;
					// GroupCipher：WEP40、WEP104
					conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
					conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
					// key_mgmt=NONE
					conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					// auth_alg：OPEN、SHARED
					conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
					conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
					break;
				// A 64-character value is taken as a raw hex PSK and stored as is; any other
				// value, such as an 8 to 63 character passphrase, is quoted. Both TKIP and CCMP
				// ciphers and both the WPA and RSN protocols are allowed, so WPA and WPA2 access
				// points both match.
				case SEC_MODE_WPA:
					/**
					 * 64桁(HEX)の場合は""で囲まず、それ以外は""で囲む
					 */
					conf.preSharedKey =
							((password.length() == 64) ? password : "\"" + password + "\"");

					// GroupCipher：CCMP、TKIP
					conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					// key_mgmt=WPA_PSK
					conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					// PairwiseCipher：TKIP、CCMP
					conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
					conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
					// Protocol：WPA、RSN
					conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
					conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					break;
			}

			LogUtil.d(TAG, "addNetwork:WifiManager.addNetwork(conf):Start");
			// The ID returned by WifiManager.addNetwork is only logged; the result comes from the
			// search below.
			int ret = wifiManager.addNetwork(conf);
			LogUtil.d(TAG, "addNetwork:WifiManager.addNetwork(conf):End:"
					+ ret);

			/** 設定内容をファイルに上書き */
			wifiManager.saveConfiguration();

			LogUtil.d(TAG, "addNetwork:WifiConfiguration Search:Start");
			// Re-reads the saved list after saving and takes the network ID of the same-SSID entry
			// whose derived mode equals securityMode, the last such entry if there are several.
			// netId stays -1 when none matches.
			for (WifiConfiguration tempConf : wifiManager.getConfiguredNetworks()) {
				LogUtil.d(TAG, "addNetwork:WifiConfiguration.SSID:" + tempConf.SSID);
				LogUtil.d(TAG, "addNetwork:WifiConfiguration.networkId:" + tempConf.networkId);
				if (null != tempConf.SSID) {
					if (tempConf.SSID.equals("\"" + ssid + "\"")) {
						int secMode = getSecModeByWifiConfiguration(tempConf);
						LogUtil.d(TAG, "addNetwork:WifiConfiguration Search:secMode:" + secMode);
						if (secMode == securityMode) {
							netId = tempConf.networkId;
						}
						LogUtil.d(TAG, "addNetwork:WifiConfiguration Search:tempConf.networkId:" + tempConf.networkId);
					}
				}
			}
			LogUtil.d(TAG, "addNetwork:WifiConfiguration Search:End");

			LogUtil.d(TAG, "addNetwork:End:" + netId);
			return netId;
		}
	}

	/**
	 * Wi-Fi接続
	 *
	 * @param netId ネットワークID
	 * @return
	 *	true：成功
	 * 	false：失敗
	 */
	private boolean connect(int netId) {
		LogUtil.d(TAG, "connect:Start");
		LogUtil.d(TAG, "connect:netId:" + netId);

		WifiManager wifiManager = getWifiManager();

		LogUtil.d(TAG, "connect:Disable:Start");
		// Every other saved network that is not already DISABLED is disabled first, so only the
		// target stays eligible; the disableNetwork results are not checked.
		for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
			LogUtil.d(TAG, "connect:WifiConfiguration.SSID:" + conf.SSID);
			LogUtil.d(TAG, "connect:WifiConfiguration.networkId:" + conf.networkId);
			LogUtil.d(TAG, "connect:WifiConfiguration.status:" + conf.status);
			if (conf.networkId != netId) {
				if (conf.status != WifiConfiguration.Status.DISABLED) {
					wifiManager.disableNetwork(conf.networkId);
					LogUtil.d(TAG,"connect:WifiManager.disableNetwork(conf.networkId)");
				}
			}
		}
		LogUtil.d(TAG, "connect:Disable:End");

		// The second argument is disableOthers in the WifiManager API; this call's result alone
		// decides the return value.
		boolean ret = wifiManager.enableNetwork(netId, true);
		LogUtil.d(TAG, "connect:WifiManager.enableNetwork(netId, true) = " + ret);
		LogUtil.d(TAG, "connect:End");
		return ret;
	}

	/**
	 * 無効化されている設定済みネットワークへの接続を有効にする
	 */
	@SuppressWarnings("deprecation")
	public void enableAllNetwork() {
		LogUtil.d(TAG, "enableAllNetwork:Start");

		/** Wi-Fi マネージャー */
		WifiManager wifiManager = getWifiManager();

		// Reverses the disabling done in connect: each saved network in DISABLED status is enabled
		// again with disableOthers false, leaving the others unchanged.
		for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
			LogUtil.d(TAG, "enableAllNetwork:WifiConfiguration.SSID:" + conf.SSID);
			LogUtil.d(TAG, "enableAllNetwork:WifiConfiguration.networkId:" + conf.networkId);
			LogUtil.d(TAG, "enableAllNetwork:WifiConfiguration.status:" + conf.status);
			if (conf.status == WifiConfiguration.Status.DISABLED) {
				wifiManager.enableNetwork(conf.networkId, false);
				LogUtil.d(TAG,"enableAllNetwork:WifiManager.enableNetwork(conf.networkId, false)");
			}
		}

		LogUtil.d(TAG, "enableAllNetwork:End");
	}

	/**
	 * ブロードキャストを待機<br>
	 * ブロードキャストを受信するとmIsWaitingがfalseとなり待機を終了する <br>
	 * interval毎に判定する <br>
	 * タイムアウトした場合は失敗とする<br>
	 * mIsPausedがtrueの間は待機を継続する
	 *
	 * @param filter
	 * @param timeout タイムアウトまでの時間(mSec)
	 * @return
	 * 		true：完了
	 * 		false：失敗
	 */
	private boolean waitReceiver(IntentFilter filter, long timeout) {
		// mIsWaiting is set before registering, so a broadcast that arrives right after
		// registration is not lost. The receiver runs on the main thread, so this blocking loop
		// must run on another thread or no broadcast can end it.
		mIsWaiting = true;
		registerReceiver(filter);

		/** 残り待機時間 */
		long counter = timeout;
		// With a timeout of 20000 and a 250 ms step, counter reaches 0 after 80 sleeps and the
		// loop still runs once more, so the wait lasts about 20.25 s. While mIsPaused is true the
		// loop keeps going whatever the counter, and an interrupt ends it early.
		while ((mIsWaiting && counter >= 0) || mIsPaused) {
			try {
				Thread.sleep(RECEIVER_WAIT_INTERVAL);
				counter -= RECEIVER_WAIT_INTERVAL;
			} catch (InterruptedException e) {
				break;
			}
		}
		// Runs on every exit from the loop, so the next wait can register again.
		unregisterReceiver();

		/** タイムアウト */
		if (mIsWaiting) {
			mIsWaiting = false;
			return false;
		}
		return true;
	}

	/** BroadcastReceiver */
	private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {

		/**
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread while waitReceiver polls. Each case only clears mIsWaiting,
			// and for network state also sets mIsConnected; the waiting thread sees mIsWaiting
			// through its volatile field.
			String action = intent.getAction();
			switch (action) {
				case WifiManager.WIFI_STATE_CHANGED_ACTION: {
					WifiManager manager = getWifiManager();
					// The current state is read, and only WIFI_STATE_ENABLED ends the wait;
					// broadcasts for other states leave it running.
					if (manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
						mIsWaiting = false;
					}
				}
				break;
				// Any broadcast with these actions ends the wait without its extras being checked.
				case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
				case WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION:
					mIsWaiting = false;
					break;
				case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
					Bundle bundle = intent.getExtras();

					if (null != bundle) {
						// Only a CONNECTED state whose current connection ID equals mConnectNetId
						// counts; other states and other networks leave the wait running until the
						// timeout.
						NetworkInfo info = (NetworkInfo) bundle.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
						if (null != info) {
							if (info.getState().equals(NetworkInfo.State.CONNECTED)
									&& getWifiManager().getConnectionInfo().getNetworkId() == mConnectNetId) {
								mIsConnected = true;
								mIsWaiting = false;
							}
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * 設定済みネットワークの優先度の最大値を取得
	 *
	 * @return 優先度の最大値（設定がない場合は0）
	 */
	private int getLastPriority() {
		// Returns the highest priority among saved networks, starting from 0. For example,
		// priorities 3 and 7 give 7, so addNetwork assigns 8; an empty list or only non-positive
		// values give 0, so it assigns 1.
		WifiManager wifiManager = getWifiManager();
		int lastPriority = 0;

		for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {

			if (lastPriority < conf.priority) {

				lastPriority = conf.priority;
			}
		}

		return lastPriority;
	}

	/**
	 * Marks int parameters meant to take the SEC_MODE constants; it has no members and is not kept
	 * after compilation.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface SecurityMode {}
}

/*
 * Scans a QR code through a camera view in an NfcConnectionDialogActivity, joins the Wi-Fi network
 * the code describes, reads the printer's information over that network, and hands the outcome to
 * a QrConnectionResult callback. setReferenceActivity must be called first, because
 * openWithActivity, isCameraActive and closeCamera all read the held activity, and closeCamera
 * also needs the camera view that openWithActivity looks up. openWithActivity wires the camera so
 * that readiness starts QR reading and each decoded string reaches mCameraView_QRCodeRead. That
 * method builds a QrConnectionResultData, which parses the payload in its constructor, and runs
 * its updatePrinterInfo inside an SDMProgressDialog task before reporting the result. The flag
 * mIsWifiConnect and the NFC deny flag are held for the whole scan and reset only when the
 * callback runs.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.HashMap;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.QrReadCameraView;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiJsonParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util.WifiJsonUtil;

/**
 * QRコード読み取りによる接続処理
 */
public class QrConnection {
    /** TAG */
    private final static String TAG = "QrConnection";
    
    /**Activity*/
    private WeakReference<NfcConnectionDialogActivity> mActivity;
    /**QRリーダー*/
    private QrReadCameraView mCameraView;
    /**QrConnectionResult*/
    private WeakReference<QrConnectionResult> mResultResponder;
    
    /**
     * When true, a successful result goes straight to the callback; when false, even a success is
     * first shown in a message dialog.
     */
    private boolean mIsNoCheckDialog ;
  /** WI-FI接続の重複実行を制御するためのフラグ */
    private boolean mIsWifiConnect = false;

    /**
     * QR読み取り成功時に、外部へのコールバック関数。
     */
    public interface QrConnectionResult {
        /**
         * QR接続した時の処理。
         * @param data QrConnectionResultData
         */
        public void onQrConnected(QrConnectionResultData data);
    }
    
    /**
     * QR読み取り成功時の結果データ
     */
    public class QrConnectionResultData {
        /**メッセージ*/
        private String mMessage = null;
        /**MFP情報*/
        private WifiJsonParameter mWifiJsonParameter = null;
        /**IPアドレス*/
        private String mIpAddress;
        /**プリンタ情報*/
        private ParcelablePrinterData mParcelablePrinterData;
        /**Contextデータ */
        private WeakReference<Context> mContext;
        /**成功/失敗 */
        private boolean mIsSuccess = false;
        /** 常時ONか */
        private boolean mIsAlwaysOn;

        /**
         * Parsing runs here, so once construction returns, a non-null message means the payload
         * was rejected and no IP address was stored.
         */
        public QrConnectionResultData(String qr, Context context) {
            mContext = new WeakReference<>(context);
            getInformationFromQRBody(qr);
        }
        
        /**
         * Joins the Wi-Fi network and fetches printer data only when parsing produced an IP
         * address; a rejected payload skips to the last line, where its parse message makes the
         * result a failure.
         */
        public void updatePrinterInfo(){
            if (mIpAddress != null) {
                // A failed Wi-Fi switch has already stored its own message, so this returns
                // without overwriting it.
                if (!connectWiFiProcess(mWifiJsonParameter)) {
                    mIsSuccess = false;
                    return;
                }
                
                // 安定動作を期待して少し待つ
                try{Thread.sleep(1000);}catch(InterruptedException e){}
                
                // プリンタ情報を更新
                NetworkManager networkManager = NetworkManager.getInstance();
                // Automatic default-network switching is turned on just for the printer query and
                // turned back off in the finally block only if it was off before, so a setting
                // that was already on stays on even if the query throws.
                boolean isDefaultNetworkEnable = networkManager.isAutoSwitchDefaultNetwork();
                if (!isDefaultNetworkEnable) {
                    networkManager.setAutoSwitchDefaultNetwork(true);
                }
                try {
                    this.mParcelablePrinterData = getParcelablePrinterData(mIpAddress);
                } finally {
                    networkManager = NetworkManager.getInstance();
                    if (!isDefaultNetworkEnable) {
                        networkManager.setAutoSwitchDefaultNetwork(false);
                    }
                }

                // A null result covers both an unresolvable address and a failed query, and both
                // get the same two-part message.
                if (this.mParcelablePrinterData == null) {
                    mMessage = mContext.get().getString(R.string.alert_message_failed_get_mfpinfo);
                    mMessage += "\n";
                    mMessage += mContext.get().getString(R.string.alert_add_message_failed_by_payload);
                    mIsSuccess = false;
                    return;
                }
                
                this.mParcelablePrinterData.setIsAlwaysOn(mIsAlwaysOn);
            }
            
            // Success means no message was recorded; for example, a valid payload with a reachable
            // printer leaves mMessage null, so mIsSuccess becomes true.
            mIsSuccess = (mMessage != null) ? false : true;
        }
        
        /**
         * WiFiへの切り替え処理
         * @param jsonParameter Jsonパラメータ
         * @return WiFiへの切り替えの成否
         */
        private boolean connectWiFiProcess(WifiJsonParameter jsonParameter) {
            // Turns Wi-Fi on if needed, maps the payload's authentication type to a numeric code
            // and asks WifiConnectManager to connect; on failure it stores a user-facing message
            // and returns false.
            LogUtil.d(TAG, "connectWiFiProcess:Start");
            WifiConnectManager wifiConnectManager = null;
            try {
                LogUtil.d(TAG, "connectWiFiProcess:Parameter.SSID:" + jsonParameter.getWifiParameter().getSsid());
                LogUtil.d(TAG, "connectWiFiProcess:Parameter.Password:****");
                LogUtil.d(TAG, "connectWiFiProcess:Parameter.AuthType:" + jsonParameter.getWifiParameter().getAuthType());
                // Stays 0 when the payload's auth type matches none of the cases in the switch
                // below.
                int authType = 0;
                wifiConnectManager = new WifiConnectManager(mContext.get());
                boolean isEnabled = wifiConnectManager.isEnabled();
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.isEnabled:" + isEnabled);
                // If enabling Wi-Fi fails, including while the user still has to change the
                // setting, the attempt stops here with a turn-on-Wi-Fi message.
                if (!isEnabled) {
                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.setEnabledTrue:Start");
                    boolean result = wifiConnectManager.setEnabledTrue();
                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.setEnabledTrue:End:" + result);
                    if (!result) {
                        //ユーザーによる設定変更待ちor失敗時
                        mMessage = mContext.get().getString(R.string.alert_message_failed_turn_on_wifi);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        return false;
                    }
                }

                // WPA and WPA2 map to 2, WEP and NONE map to 1, and WPA3 maps to 3 on Android 10
                // and later but to 2 on earlier releases.
                switch (jsonParameter.getWifiParameter().getAuthType()) {
                    case "WPA":
                    case "WPA2":
                        authType = 2;
                        break;
                    case "WEP":
                    case "NONE":
                        authType = 1;
                        break;
                    case "WPA3":
                    	//Android 10(29)以上とそれ未満で認証種別を切り替える
                    	authType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? 3 : 2;
                    	break;
                }
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.connectNetwork:Start");
                int result = wifiConnectManager.connectNetwork(jsonParameter.getWifiParameter().getSsid(),
                        jsonParameter.getWifiParameter().getPassword(),
                        authType);
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.connectNetwork:End:" + result);
                // The codes -2, -1, -3 and 2 each set their own message and return false; any
                // other code falls through to success.
                switch (result) {
                    case -2:
                        mMessage = mContext.get().getString(R.string.alert_message_failed_add_networksetting);
                        mMessage += "\n";
                        mMessage += mContext.get().getString(R.string.alert_add_message_failed_by_payload);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        return false;
                    case -1:
                        mMessage = mContext.get().getString(R.string.alert_message_failed_disconnect_network);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        return false;
                    case -3:
                        mMessage = mContext.get().getString(R.string.alert_message_failed_connect_network);
                        mMessage += "\n";
                        mMessage += mContext.get().getString(R.string.alert_add_message_failed_by_payload);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        return false;
                    case 2:
					    mMessage = mContext.get().getString(R.string.alert_message_suggestions_error_app_disallowed);
					    // The app name is appended after the resource text, separated by a space.
					    mMessage += " " + mContext.get().getString(R.string.app_name);
					    LogUtil.w(TAG, "connectWiFiProcess:End Fail");
					    return false;
                    default:
                        //処理なし
                }
            } catch (Exception e) {
                LogUtil.outputStackTrace(TAG, e);
                // The exception is logged and rethrown unchanged, so the caller sees it, while the
                // finally block still runs.
                throw(e);
            } finally {
                // The finally block runs on every exit, including the early false returns, so
                // postTerminate is called whenever the manager was created.
                if (wifiConnectManager != null) {
                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.postTerminate");
                    wifiConnectManager.postTerminate();
                }
            }

            LogUtil.d(TAG, "connectWiFiProcess:End Success");
            return true;
        }

        /**
         * プリンタ情報取得
         * @param ipAddress ipアドレス
         * @return プリンタ情報
         */
        private ParcelablePrinterData getParcelablePrinterData(String ipAddress) {
            try {
                // Accepts either a literal address or a host name; only the first resolved address
                // is queried.
                InetAddress[] addresses = InetAddress.getAllByName(ipAddress);
                if (addresses == null || addresses.length == 0) {
                    return null;
                }

                // The profile is built from the app's private preferences together with the string
                // resource profilesearch1st, and that pair decides how the MIB query is made.
                SharedPreferences sp = mContext.get().getSharedPreferences(
                        "SharpdeskM", Context.MODE_PRIVATE);
                ProfileData profileData = new ProfileData(sp,
                        mContext.get().getString(R.string.profilesearch1st));

                GetMibManager manager = new GetMibManager();
                ParcelablePrinterData printerData = manager.getMib(addresses[0], profileData,
                        mContext.get().getString(R.string.lang));
                return printerData;
            } catch (Exception e) {
                Log.e("QR", "getParcelablePrinterData() fail", e);
                return null;
            }
        }
        
        /**
         * QRボディより必要情報抽出
         * @param body QRコード
         */
        private void getInformationFromQRBody(String body) {
            Log.d("QR", "getInformationFromQRBody");

            // A null parse result or an empty SSID marks the payload invalid and also sets the
            // static isSsidnull flag, which this code sets to true but never back to false.
            mWifiJsonParameter = WifiJsonUtil.parse(body);
            if (mWifiJsonParameter == null || mWifiJsonParameter.getWifiParameter().getSsid().isEmpty()) {
                isSsidnull = true;
                mMessage = mContext.get().getString(R.string.alert_message_invalid_qrpayload);
                return;
            }

            // A payload that parsed but carries an error message is rejected before the IP address
            // is stored, so updatePrinterInfo makes no connection attempt.
            if (mWifiJsonParameter.getErrorMessage().length() > 0) {
                mMessage = mContext.get().getString(R.string.alert_add_message_failed_by_payload);
                return;
            }

            mIpAddress = mWifiJsonParameter.getMfpParameter().getIpAddress();

            // Always-on is false only when the access-point info equals "SELF" and the always-AP
            // value equals "NO"; for example, "SELF" with "YES" gives true.
            if (!"SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo())
                    || !"NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
                mIsAlwaysOn = true;
            } else {
                mIsAlwaysOn = false;
            }
        }

        /**
         * 成功/失敗
         * 
         * @return 成功/失敗
         */
        public boolean isSuccess() {
            return mIsSuccess;
        }
        
        /**
         * IPアドレス
         * @return IPアドレス
         */
        public String getIpAddress(){
            return mIpAddress;
        }
        
        /**
         * プリンタ情報
         * @return プリンタ情報
         */
        public ParcelablePrinterData getParcelablePrinterData(){
            return mParcelablePrinterData;
        }
        
        /**
         * メッセージ
         * @return メッセージ
         */
        public String getMessage(){
            return mMessage;
        }        
    }

    /**
     * カメラアングルの変化を受け取るリスナ
     */
    public interface CameraOrientationListener {
        /**
         * カメラアングルに変化があった場合のイベントリスナ
         * @param cameraOrientation カメラアングル
         */
        public void onUpdateOrientation(int cameraOrientation);
    }

    /**
     * Treats the camera as active when the preview surface exists and is visible; with no live
     * activity it returns false.
     */
    public boolean isCameraActive() {
        Activity activity = mActivity.get();
        if (activity != null) {
            SurfaceView preview = (SurfaceView) activity.findViewById(
                    R.id.dialogDisplayCamera);
            return preview != null
                    && preview.getVisibility() == SurfaceView.VISIBLE;
        }

        return false;
    }

    /**
     * カメラ終了
     */
    public void closeCamera() {
        // Hides the preview, detaches all three listeners and pauses the camera; because the
        // listeners are removed, a frame read after this call reaches none of the handlers.
        Activity activity = mActivity.get();
        if (activity != null) {
            SurfaceView previewView = (SurfaceView) activity.findViewById(
                    R.id.dialogDisplayCamera);
            previewView.setVisibility(SurfaceView.INVISIBLE);
        }
        
        mCameraView.removeOnCameraReadyListener();
        mCameraView.removeOnQRCodeReadListener();
        mCameraView.removeOnCameraRotateListener();
        mCameraView.pause();
    }
   
    public QrConnection() {
    }
    
    /**
     * 初期化
     * @param result Result
     */
    public void openWithActivity(QrConnectionResult result){
        // The callback is held weakly, so the caller must keep its own reference to it for results
        // to be delivered.
        mResultResponder = new WeakReference<QrConnectionResult>(result);
        
        // カメラの起動
        Activity activity = mActivity.get();
        if(activity != null){
            // The same view id is treated as a SurfaceView in isCameraActive and closeCamera, so
            // the layout must place a QrReadCameraView under it.
            mCameraView = (QrReadCameraView)activity.findViewById(R.id.dialogDisplayCamera);
            mCameraView.setActivity(activity);
            
            // Stretches the preview to fill its parent before it is shown.
            ViewGroup.LayoutParams params = mCameraView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mCameraView.setLayoutParams(params);
            
            mCameraView.setOnCameraReadyListener(new QrReadCameraView.OnCameraReadyListener() {
                @Override
                public void onCameraReady() {
                    mCameraView_CameraReady();
                }
            });
            
            mCameraView.setOnQRCodeReadListener(new QrReadCameraView.OnQRCodeReadListener() {
                @Override
                public void onQRCodeRead(String qrBody) {
                    mCameraView_QRCodeRead(qrBody);
                }
            });
            
            // Rotation is passed to the activity only while it is still alive, so a rotation after
            // the activity is gone is ignored.
            mCameraView.setOnCameraRotateListener(new QrReadCameraView.OnCameraRotateListener() {
                @Override
                public void onCameraRotate() {
                    NfcConnectionDialogActivity activity = mActivity.get();
                    if(activity != null){
                        activity.onRotateByCamera();
                    }
                }
            });
            mCameraView.setVisibility(SurfaceView.VISIBLE);
            // Visibility is set before resume, which is the same state isCameraActive checks.
            mCameraView.resume();
        }
    }
    
    /**
     * Must be called before openWithActivity; otherwise mActivity is null when openWithActivity
     * reads it.
     */
    public void setReferenceActivity(NfcConnectionDialogActivity activity){
        mActivity = new WeakReference<NfcConnectionDialogActivity>(activity);
    }
    
    // カメラの用意ができたらQRコード読み取り開始
    private void mCameraView_CameraReady() {
        // Each time the camera reports ready, one QR read starts; decoded text comes back through
        // the QR listener.
        mCameraView.readQRCode();
    }
    
    // QRコードを読み取った
    private void mCameraView_QRCodeRead(String qr) {
        // Reads that arrive after the callback object has been collected are dropped.
        if (mResultResponder.get() != null) {
            // 読み取り処理中は何もしない
            if (mIsWifiConnect) {
                return;
            }
            // Set before any work, so further reads arriving during the same connection attempt
            // return early until the callback has run.
            mIsWifiConnect = true;
            // Saves whether NFC was already denied, so that only a denial made here is lifted
            // after the result is delivered.
            boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
            if (!isDenyNfc) {
                NFCAcceptedDialogActivity.setDenyNfc(true);
            }
            final QrConnectionResultData data = new QrConnectionResultData(qr, mActivity.get());
            
            String text = mActivity.get().getString(R.string.MSG_WAITING);
            // The waiting text gains a turn-on-Wi-Fi line only when Wi-Fi is off at scan time, and
            // it always ends with the change-network line.
            WifiManager wifiManager = (WifiManager) mActivity.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (!wifiManager.isWifiEnabled()) {
			    text += "\n" + mActivity.get().getString(R.string.waiting_message_turn_on_wifi);
			}
            
            text += "\n" + mActivity.get().getString(R.string.waiting_message_change_network);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("message", text);
            SDMProgressDialog.openDialog(mActivity.get(), params, new SDMProgressDialog.Process() {
                @Override
                public boolean doTask(SDMProgressDialog.Tool tool) {
                    // The network switch and printer query run here, inside the progress dialog's
                    // task, and the task always reports true; the real outcome is carried in data.
                    data.updatePrinterInfo();
                    return true;
                }

                @Override
                public void taskFinished(SDMProgressDialog.Tool tool) {
                    // Callback delivery, clearing of the busy flag and restoring of NFC happen
                    // here, or only after the message dialog is dismissed in the other branch.
                    if (data.isSuccess() && mIsNoCheckDialog)  {
                        mResultResponder.get().onQrConnected(data);
                        mIsWifiConnect = false;
                        if (!isDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    } else {
                        String message = data.getMessage();
                        // A result with no message, which is a success while the no-check flag is
                        // off, shows the connection-completed text instead.
                        message = ( message != null ) ? message :
                            mActivity.get().getString( R.string.preview_connect_completed_message );
                        tool.messageDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The result is delivered even after a failure, so the callback
                                // must check isSuccess and getMessage itself.
                                mResultResponder.get().onQrConnected(data);
                                mIsWifiConnect = false;
                                if (!isDenyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(false);
                                }
                            }
                        });
                    }
                    
                }
            });
        }
    }
    
    /** static変数　nullの場合はtrue それ以外はfalse*/
    public static boolean isSsidnull = false;

	/**
	 * mIsNoCheckDialogのゲッター.
	 * @return mIsNoCheckDialog 
	 */
	public boolean isNoCheckDialog() {
		return mIsNoCheckDialog;
	}

	/**
	 * mIsNoCheckDialogのセッター.
	 * @param isNoCheckDialog
	 */
	public void setNoCheckDialog(boolean isNoCheckDialog) {
		this.mIsNoCheckDialog = isNoCheckDialog;
	}
}

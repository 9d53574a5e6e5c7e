package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ExecuteJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobSettableElements;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.RequestUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.wifidirect.WiFiDirectManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/**
 * Screen that starts a scan on the selected device. It checks Wi-Fi, asks for confirmation,
 * prepares a per-scan FTP store directory and credentials, and records how far the remote job has
 * got so that leaving the app can undo the steps already reached.
 */
public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener
{

    /***********************************
     * 定数定義
     ************************************/

    /**
     * リクエストコード定数（スキャン設定）
     * 
     */
    private static final int SETTING_SCAN_RETURN = 8002;

    /**
     * リクエストコード定数（WiFi設定）
     * 
     */
    private static final int WIFI_SETTING = 9500;

    /**
     * リクエストコード定数（NFC）
     * 
     */
    private static final int REQUEST_NFC_DIALOG = 9895;

    /**
     * リクエストコード定数（NFC接続ダイアログ）
     */
    private static final int REQUEST_NFC_FIRST = 9899;

    /**
     * リクエストコード定数（WiFi Direct ダイアログ）
     */
    private static final int REQUEST_WIFI_DIRECT_DIALOG = 9900;

    /**
     * リクエストコード定数（WiFi Directの実行）
     */
    private static final int REQUEST_WIFI_DIRECT = 9992;

    /**
     * リクエストコード定数（スキャンファイラー）
     * 
     */
    private static final int SCAN_FILER = 7777;

    /**
     * setDeviceContextのリトライ回数
     * 
     */
    private static final int setDeviceContextRetryCount = 4;

    /**
     * setDeviceContextのリトライ間隔（ミリ秒）
     * 
     */
    private static final int setDeviceContextRetryInterval = 10000;

    /**
     * リクエストコード定数（ストレージ）
     */
    private static final int REQUEST_STORAGE = 0;

    /**
     * State of a polling task. FINISH also means nothing is running, which is why originalSizeMode
     * and jobPollingMode start with it.
     */
    private enum EXECUTE_MODE
    {
        START, CANCEL, FINISH
    }

    /**
     * How far the remote job has progressed, in order. onUserLeaveHint undoes more the further it
     * has got, and from ExecuteJob on it undoes nothing.
     */
    private enum EXECUTE_LEVEL
    {
        None, GetJobSettableElements, RequestUISessionId, SetDeviceContextTrue, ExecuteJob
    }

    /**
     * Cancel flag for one worker, kept per UUID in threadSessionMap.
     */
    public class ThreadSession
    {
        private boolean isCancel = false;

        public boolean getIsCancel()
        {
            return isCancel;
        }

        public void setIsCancel(boolean isCancel)
        {
            this.isCancel = isCancel;
        }
    }

    /**
     * Mode holder kept per UUID in the polling and detect-size maps.
     */
    public class ExecuteModeSession
    {
        private EXECUTE_MODE executeMode = EXECUTE_MODE.START;

        public EXECUTE_MODE getExecuteMode()
        {
            return executeMode;
        }

        public void setExecuteMode(EXECUTE_MODE executeMode)
        {
            this.executeMode = executeMode;
        }
    }

    /*************************************
     * 変数定義
     *************************************/

    /**
     * コンテキスト
     * 
     */
    private final Context mContext = this;

    /**
     * ハンドラ
     * 
     */
    private final Handler mHandler = new Handler();

    /**
     * スキャンスレッド
     * 
     */
    private Thread mScanTask;

    /**
     * プログレスダイアログ
     * 
     */
    private ProgressDialog mProgressDialog;

    /**
     * LinkedHashMap keeps the per-UUID entries in insertion order.
     */
    private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<>();

    private final Map<UUID, ExecuteModeSession> devicePollingModeMap = new LinkedHashMap<>();

    private final Map<UUID, ExecuteModeSession> updateDetectSizeMap = new LinkedHashMap<>();

    /**
     * 選択されたプリンタデータ
     * 
     */
    private PrinterData mScannerData = null;

    /**
     * 選択されたプリンタのConfigファイルに書き込まれたindex
     * 
     */
    private int mScannerIndex = -1;

    /**
     * 選択されたプリンタのConfigファイルに書き込まれたプリンタ名
     * 
     */
    private String mScannerPrimaryKey = "";

    /**
     * 選択されたプリンタ名
     * 
     */
    private String mScannerName = "";

    /**
     * NFCスキャナデータ
     * 
     */
    private PrinterData mNfcScannerData = null;

    /**
     * FTPサーバー格納ディレクトリ
     * 
     */
    private String mFtpServerStoreDir = null;

    /**
     * 一部戻るボタンをマスクするためのフラグ
     * 
     */
    private boolean mMaskBackKey = false;

    /**
     * プロファイル結果ID
     * 
     */
    private int mProfileResultId = 0;

    private int mFtpServerPort;

    private String mFtpServerStoreBaseDir;

    private String mFtpUserName;

    private String mFtpUserPassword;

    /**
     * スキャンストップフラグ
     * 
     */
    private boolean isStop = false;

    /**
     * スキャンエラーフラグ
     * 
     */
    private boolean isError = false;

    /**
     * ファイルが何も取得できなかった塲合
     */
    private boolean isNonFile = false;

    /**
     * スキャンキャンセルフラグ
     * 
     */
    private boolean isScanCanceled = false;

    /**
     * サーバー初期化エラーフラグ
     */
    private boolean isServerInitError = false;

    private PrinterDataManager mPrinterDataManager;

    private boolean isRemoteScanDataEnd = false;

    private ProfileData mProfileData;

    /**
     * 認証コード
     */
    private String authenticationCode = null;

    private boolean isDoExecuteJobError = false;

    private boolean isUserLeaveHint = false;

    private boolean isRemoteScanOn = true;

    private boolean isCancelSetDeviceContextTrue = false;

    private boolean isOKGetDeviceStatusReturn = false;

    private boolean isCancelRemoteScanStartSecond = false;

    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;

    private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;

    private String beforeJobStatus = "";

    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

    /**
     * Set before launching a child activity so the onUserLeaveHint that follows does not abort the
     * job. onUserLeaveHint clears it on every call.
     */
    private boolean isStartActivity = false;

    private AlertDialog mDlg = null;

    private ProgressDialog waitProgressDialog = null;

    private AlertDialog executeJobDlg = null;

    private ProgressDialog secondWaitProgressDialog = null;

    private boolean beforeAutoSwitchDefaultNetwork = false;

    /**
     * NFCから呼び出されたフラグ
     */
    private boolean isNFCScan = false;

    /**
     * NFC読み取りを拒否するフラグ
     */
    private boolean setDenyNfcTrue = false;

    private WiFiDirectManager wifiDirectManager = null;

    private static final int DOCUMENT_RETURN = 6002;
    private static final int BOTHSIDES_RETURN = 6003;
    private static final int FORMAT_RETURN = 6004;
    private static final int RESOLUTION_RETURN = 6005;
    private static final int COLORMODE_RETURN = 6001;
    private static final int OTHERS_RETURN = 6006;

    /**
     * 外部アプリからのリクエストかチェックするフラグ
     */
    private boolean isFromOutSideApp = false;

    /**
     * WiFi・ネットワーク状態の変化を受け取るレシーバー
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only an unknown Wi-Fi state is ignored. Every other registered action, such as a
            // connectivity or location provider change, always re-evaluates the Wi-Fi state.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
            {
                // 状態不明の場合は何もしない
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) != WifiManager.WIFI_STATE_UNKNOWN)
                {
                    wifiSettingResult();
                }
                return;
            }
            wifiSettingResult();
        }
    };

    /****************************************************
     * オーバーライドメゾット
     *****************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        NetworkManager networkManager = NetworkManager.getInstance();
        // The previous setting is saved so that onDestroy turns auto-switching back off only when
        // it was off before this screen opened.
        beforeAutoSwitchDefaultNetwork = networkManager.isAutoSwitchDefaultNetwork();

        if (!beforeAutoSwitchDefaultNetwork)
        {
            networkManager.setAutoSwitchDefaultNetwork(true);
        }

        Intent onCreateIntent = getIntent();
        // When scanner data is handed over by NFC, isNFCScan is set and the NFC and Wi-Fi Direct
        // selection dialogs below are skipped.
        if (onCreateIntent.hasExtra("NfcScannerData"))
        {
            isNFCScan = true;
            setSelectedScannerDataByNfc(((ParcelablePrinterData) onCreateIntent.getParcelableExtra("NfcScannerData"))
                    .toPrinterData());
        }

        // 外部アプリからの連携チェック
        if (onCreateIntent.hasExtra("isFromOutsideApp"))
        {
            this.isFromOutSideApp = onCreateIntent.getBooleanExtra("isFromOutsideApp", false);
        }

        // 選択中のWiFiSSID名からプリンタデータを取得
        getSccanerData(false, true, Common.wifiSSIDName);

        // NFCで選択されたプリンタの場合にはNFCのダイアログを出す
        if (isNFCScan == false)
        {
            // This preference file name must match the one used for printer data elsewhere in this
            // class.
            SharedPreferences sharedPrefs = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
            PrinterDataManager printerDataManager = new PrinterDataManager(sharedPrefs);
            if (printerDataManager.getSelectedPrinterIsPrintByNfc(sharedPrefs, Common.wifiSSIDName))
            {
                // NFC表示オプション確認ダイアログの表示

                // NfcConnectionDialogActivityが扱うメニューオプション
                int menuOption = 0;
                // 「ノーチェック」オプションを追加
                menuOption |= NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                // 「スキャン」オプションを追加
                menuOption |= NfcConnectionDialogActivity.MENUSELECT_SCAN;
                // 「MFPで接続・登録する」オプションを追加
                menuOption |= NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;

                // Marks a child activity launch so that onUserLeaveHint does not treat it as
                // leaving the app.
                isStartActivity = true;

                Intent nfcDialog = new Intent(this, NfcConnectionDialogActivity.class);
                nfcDialog.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuOption);
                startActivityForResult(nfcDialog, REQUEST_NFC_FIRST);
            }
            else if (printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPrefs, Common.wifiSSIDName))
            {
                // For Wi-Fi Direct, the auto-switch turned on above is turned off again. The saved
                // value is then re-read, so onDestroy restores from the state set here.
                if (!beforeAutoSwitchDefaultNetwork)
                {
                    networkManager.setAutoSwitchDefaultNetwork(false);
                    beforeAutoSwitchDefaultNetwork = networkManager.isAutoSwitchDefaultNetwork();
                }

                // WiFi DirectのSSIDにつなぐ
                isStartActivity = true;
                // Held so that onDestroy disconnects Wi-Fi Direct and deletes the stored Wi-Fi
                // Direct entries. It stays null unless this branch ran.
                wifiDirectManager = WiFiDirectManager.getInstance();
                Intent wfdIntent = new Intent(this, WiFiDirectActivity.class);

                startActivityForResult(wfdIntent, REQUEST_WIFI_DIRECT_DIALOG);
            }
        }

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registered in onStart and removed in onStop, so updates arrive only while the screen is
        // started. A failure is only logged.
        try
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(wifiStateReceiver, intentFilter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * レシーバーの登録解除
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        try
        {
            // Throws if the receiver is not registered, for example when registration in onStart
            // failed. That case is only logged.
            unregisterReceiver(wifiStateReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /*******************************
     * 画面回転の処理
     ********************************/
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Called only when the activity handles configuration changes itself. Otherwise the
        // activity is recreated and onCreate runs instead.
        super.onConfigurationChanged(newConfig);

        // 画面回転時にスキャナデータを再読み込みする
        getSccanerData_Load(true, true);
    }

    /**
     * アプリの終了処理
     *
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The per-scan FTP store directory is deleted with the activity. It is still null if no
        // scan was confirmed.
        if (mFtpServerStoreDir != null)
        {
            FileControl fileControl;

            fileControl = new FileControl();
            fileControl.directoryErase(mFtpServerStoreDir);
        }

        endExecute();

        // The NFC deny flag is cleared only if this activity set it, so a flag set elsewhere is
        // left alone.
        if (setDenyNfcTrue)
        {
            NFCAcceptedDialogActivity.setDenyNfc(false);
            setDenyNfcTrue = false;
        }

        NetworkManager networkManager = NetworkManager.getInstance();
        if (!beforeAutoSwitchDefaultNetwork)
        {
            networkManager.setAutoSwitchDefaultNetwork(false);
        }

        WifiConnectManager mWifiConnectManager = null;
        // postTerminate in finally runs even when enableAllNetwork throws. If the constructor
        // throws, the manager stays null and nothing is terminated.
        try
        {
            mWifiConnectManager = new WifiConnectManager(this);
            mWifiConnectManager.enableAllNetwork();
        }
        catch (Exception e)
        {
            LogUtil.outputStackTrace(this.getClass().getSimpleName(), e);

        }
        finally
        {
            if (mWifiConnectManager != null)
            {
                LogUtil.d(this.getClass().getSimpleName(), "onDestroy:WifiConnectManager.postTerminate");
                mWifiConnectManager.postTerminate();
            }

        }

        // Non-null only when the Wi-Fi Direct branch of onCreate ran.
        if (wifiDirectManager != null)
        {
            wifiDirectManager.clearAndDisconnectAll();
            SharedPreferences sharedPrefs = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
            PrinterDataManager printerDataManager = new PrinterDataManager(sharedPrefs);
            int[] indexList = printerDataManager.getIndexListIncludeWiFiDirect();
            if (indexList.length > 0)
            {
                for (int i = 0; i < indexList.length; i++)
                    printerDataManager.delete(sharedPrefs, indexList[i] + 1);
                LogUtil.d("WiFiDirectManager", "Deleted Wi-Fi Direct information success.");
            }

        }

        if (isFromOutSideApp)
        {
            // Unregistering is done only from Android 10 (API 29) on, and only for requests from
            // another app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // ネットワーク登録解除
                Common.unRegisterWiFiConnection();
            }
        }

    }

    /**
     * ホームキー等でアプリを離れた場合、実行中の処理を中断する
     */
    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();

        PrinterData myPrinter = getSelectedScannerData();

        // Work is aborted only when no child activity was launched, the scanner supports remote
        // scan and remote scan is on.
        if (!isStartActivity && myPrinter != null && myPrinter.getIsCapableRemoteScan() && isRemoteScanOn == true)
        {
            isUserLeaveHint = true;

            // Each level cleans up what the earlier levels acquired. From RequestUISessionId on,
            // the UI session is released. From SetDeviceContextTrue on, the device context is also
            // reset, before the session is released. Every level below ExecuteJob also stops
            // polling and unmasks the back key.
            switch (jobExecuteLevel)
            {
                case None:
                    setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                    setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                    originalSizeMode = EXECUTE_MODE.FINISH;
                    jobPollingMode = EXECUTE_MODE.FINISH;
                    mMaskBackKey = false;
                    if (setDenyNfcTrue)
                    {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                        setDenyNfcTrue = false;
                    }
                    break;
                case GetJobSettableElements:
                    setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                    setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                    originalSizeMode = EXECUTE_MODE.FINISH;
                    jobPollingMode = EXECUTE_MODE.FINISH;
                    mMaskBackKey = false;
                    if (setDenyNfcTrue)
                    {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                        setDenyNfcTrue = false;
                    }
                    break;
                case RequestUISessionId:
                    releaseUISessionIdForce();

                    setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                    setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                    originalSizeMode = EXECUTE_MODE.FINISH;
                    jobPollingMode = EXECUTE_MODE.FINISH;
                    mMaskBackKey = false;
                    if (setDenyNfcTrue)
                    {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                        setDenyNfcTrue = false;
                    }
                    break;
                case SetDeviceContextTrue:
                    if (executeJobDlg != null)
                    {
                        executeJobDlg.dismiss();
                        executeJobDlg = null;
                    }
                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();

                    setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                    setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                    originalSizeMode = EXECUTE_MODE.FINISH;
                    jobPollingMode = EXECUTE_MODE.FINISH;
                    mMaskBackKey = false;
                    if (setDenyNfcTrue)
                    {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                        setDenyNfcTrue = false;
                    }
                    break;
                case ExecuteJob:
                    // ExecuteJob実行中からのホームキーでの中断は出来ない
                    break;
                default:
                    break;
            }

        }

        // Cleared on every call, so each child launch has to set it again.
        isStartActivity = false;

    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        // Scanner data is reloaded only after a leave that actually aborted work. A running
        // ExecuteJob is left untouched.
        if (isUserLeaveHint)
        {
            isUserLeaveHint = false;

            switch (jobExecuteLevel)
            {
                case None:
                    getSccanerData_Load(false, false);
                    break;
                case GetJobSettableElements:
                    getSccanerData_Load(false, false);
                    break;
                case RequestUISessionId:
                    getSccanerData_Load(false, false);
                    break;
                case SetDeviceContextTrue:
                    getSccanerData_Load(false, false);
                    break;
                case ExecuteJob:
                    // ExecuteJob実行中からのホームキーでの中断はできない
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * メニューの作成
     * 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.scanstartmenue, menu);
        return true;
    }

    /**
     * オプションメニューの選択
     * 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        Intent in = null;

        switch (item.getItemId())
        {
            case R.id.ScanStart3:

                // インテント生成
                in = new Intent(this, SettingMenueActivity.class);

                // Activityの起動
                isStartActivity = true;
                startActivityForResult(in, SETTING_SCAN_RETURN);

                return true;

            default:
        }

        // Every item, handled or not, is reported as consumed.
        return true;
    }

    /*****************************
     * 関数部分
     ******************************/

    /**
     * スキャンスタート
     * 
     */
    private void scanStart()
    {
        WifiManager connecWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Without a Wi-Fi connection the method stops here, before the scanner selection is
        // checked.
        if (!Common.checkConnectWifi(connecWifiManager))
        {
            // 接続ネットワークがない場合はエラーを表示する。
            Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, this);
            return;
        }
        // スキャナーが選択されているかどうかのチェック
        final PrinterData mScanner = getSelectedScannerData();

        SharedPreferences sharedPrefs = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        String menssage = getString(R.string.MSG_SCAN_CONFIRM);

        if (mScanner == null)
        {
            Common.showSimpleAlertDialog(R.string.MSG_SCAN_REQ_ERR, this);
            return;
        }
        else
        {
            // 確認のダイアログ
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // 空き容量が100MB未満の場合は警告を追加する
            if (Common.getUsableInnerDiskSize() < 104857600L)
            {
                // 104857600 bytes is 100 × 1024 × 1024, that is 100 MiB. Below that the warning is
                // only appended, and the scan can still be confirmed.
                menssage += "\r\n\r\n";
                menssage += getString(R.string.MSG_SCAN_ALERTDISK);
            }

            builder.setMessage(menssage);

            builder.setCancelable(false);

            // ダイアログを表示する。
            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // 戻るキーをマスク
                    mMaskBackKey = true;
                    // The deny flag is set only if it was not already set, and setDenyNfcTrue
                    // records that this activity must clear it later.
                    if (!NFCAcceptedDialogActivity.isDenyNfc())
                    {
                        setDenyNfcTrue = true;
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }

                    // エラーフラグリセット
                    isStop = false;
                    isError = false;
                    isNonFile = false;
                    isScanCanceled = false;
                    isServerInitError = false;

                    // FTPサーバーのポート
                    mFtpServerPort = 4687;
                    // The port and user name stay fixed across scans. The password set below is
                    // new for each confirmed scan: the first 10 characters of a random UUID's
                    // text, which are 8 hex digits, a hyphen and one hex digit, for example
                    // "3f2a9c01-7".
                    mFtpServerStoreBaseDir = PathConstants.DIR_SCANDATA_TEMP;
                    // FTPログイン用ユーザー名
                    mFtpUserName = "ScanSPUser";
                    // FTPログイン用ユーザーパスワード（毎回ランダムな10文字）
                    mFtpUserPassword = String.valueOf(UUID.randomUUID().toString().substring(0, 10));

                    File mFtpServerBaseDir = new File(mFtpServerStoreBaseDir);

                    if (!mFtpServerBaseDir.exists())
                    {
                        // ディレクトリがない場合作成し、アクセス権を変更する。
                        mFtpServerBaseDir.mkdir();
                        // A failed permission change is only logged, and the scan continues.
                        try
                        {
                            Common.execRuntime(Common.getChmodString(mFtpServerStoreBaseDir));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // 現在時刻のミリ秒をディレクトリ名とする
                    Calendar calendar = Calendar.getInstance();

                    // The name is the current time in milliseconds followed by "/", so the store
                    // path becomes the base directory plus "<millis>/".
                    String mDirName = Long.toString(calendar.getTimeInMillis()) + "/";

                    // The previous scan's directory is erased first, so at most one store
                    // directory per activity remains.
                    if (mFtpServerStoreDir != null)
                    {
                        FileControl fileControl;

                        fileControl = new FileControl();
                        fileControl.directoryErase(mFtpServerStoreDir);
                    }

                    mFtpServerStoreDir = mFtpServerStoreBaseDir + mDirName;
                    File mFtpServerStoreDirectory = new File(mFtpServerStoreDir);

                    if (!mFtpServerStoreDirectory.exists())
                    {
                        // ディレクトリがない場合作成し、アクセス権を変更する。
                        mFtpServerStoreDirectory.mkdir();
                        try
                        {
                            Common.execRuntime(Common.getChmodString(mFtpServerStoreDir));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // If emptying an existing directory fails, the scan is not started.
                        try
                        {
                            // ファイルがある場合空にする。
                            FileControl.emptyDirectory(mFtpServerStoreDirectory);
                        }
                        catch (Exception e)
                        {
                            return;
                        }
                    }

                    // プロファイル設定
                    SharedPreferences sharedPreferences = ScanStartActivity.this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                    mProfileData = new ProfileData(sharedPreferences, getString(R.string.profilesearch1st));

                    // Reached only once the store directory is ready and the profile data is set.
                    startProfileAdd();

                    return;
                }
            });

            // ダイアログを表示する。
            builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                // Cancel only closes the dialog, since no state has been changed yet.
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });

            builder.create();
            AlertDialog dlg = builder.show();

            // Together with setCancelable(false), this leaves the two buttons as the only way to
            // close the dialog.
            dlg.setCanceledOnTouchOutside(false);
        }

    }

}

// EOF

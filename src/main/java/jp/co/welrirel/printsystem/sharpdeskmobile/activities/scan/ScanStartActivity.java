/*
 * Runs the scan screen: it picks a scanner and then moves scanned files from that device into the
 * app by one of two paths. In the plain path, the screen registers a profile on the device over
 * HTTP and starts a local FTP server. It waits until the device pushes files, then converts them.
 * In the remote path, a chain of worker threads makes request calls: GetJobSettableElements,
 * RequestUISessionId, SetDeviceContext, ExecuteJob, GetJobStatus and, when needed, ResumeJob or
 * CancelJob. Each step raises jobExecuteLevel, which decides what must be released on cancel, back
 * key, home key or destroy. Workers post all UI work through mHandler, and polling loops stop
 * through mode fields and the UUID-keyed session maps. A finished scan opens
 * ScanPreviewPagerActivity with the temporary directory as its data.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.WiFiSSIDCallback;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.CancelJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ExecuteJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetDeviceStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobSettableElements;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ReleaseUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.RequestUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ResumeJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.SetDeviceContext;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server.FTPDaemon;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server.SDProcListener;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.HttpManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.RemoteScanData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.CancelJobRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ExecuteJobRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.GetJobStatusRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ReleaseUISessionIdRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RequestUISessionIdRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ResumeJobRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SetDeviceContextRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.wifidirect.WiFiDirectManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/**
 * Implements View.OnClickListener itself, so every button on both layouts (plain scanstart and
 * remotescanstart2) routes through onClick and onClickDetail. Much state lives in plain fields
 * that worker threads and the UI thread both read and write. Before changing any of it, check
 * which thread touches each field and in which order.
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
     * Loop control for polling threads. Each loop keeps running only while its mode equals START,
     * so CANCEL and FINISH both stop it at its next check. CANCEL is set on user or error aborts
     * and FINISH on normal ends; no loop in this class tells the two apart.
     */
    private enum EXECUTE_MODE
    {
        START, CANCEL, FINISH
    }

    /**
     * Remote scan handshake stages in the order they are reached. None becomes
     * GetJobSettableElements after the capabilities are read, then RequestUISessionId after a
     * session id is granted, SetDeviceContextTrue after the device context is enabled, and
     * ExecuteJob after the job is accepted. Failures and cancels step back to
     * GetJobSettableElements. endExecute and onUserLeaveHint use the current stage to decide what
     * to release.
     */
    private enum EXECUTE_LEVEL
    {
        None, GetJobSettableElements, RequestUISessionId, SetDeviceContextTrue, ExecuteJob
    }

    /**
     * Cancellation token for one doGetJobSettableElements worker. The worker reads it before and
     * after each network call and exits quietly when it is set. endExecute sets it on every entry,
     * and cancelLastThreadSession sets it on the newest entry only.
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
     * Per-loop run state for the device status loop and the detect-size refresh loop. A new
     * session starts at START, so a loop keyed by it runs until something sets another mode on
     * that same object.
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
     * Insertion order matters: LinkedHashMap iterates oldest first, so the last key met while
     * iterating is the newest worker. Iteration runs inside synchronized on this map, as a
     * Collections.synchronizedMap view needs, so workers adding or removing entries cannot break
     * the loop.
     */
    private final Map<UUID, ThreadSession> threadSessionMap = Collections.synchronizedMap(new LinkedHashMap<UUID, ThreadSession>());

    /**
     * One entry per doGetDeviceStatus loop; the loop removes its entry when it exits.
     * setLastDevicePollingMode changes only the newest entry, while endExecute finishes every
     * entry.
     */
    private final Map<UUID, ExecuteModeSession> devicePollingModeMap = Collections.synchronizedMap(new LinkedHashMap<UUID, ExecuteModeSession>());

    /**
     * Held Map of updateDetectSize method internal SessionId and SubThread repeat state Object<br>
     */
    private final Map<UUID, ExecuteModeSession> updateDetectSizeMap = Collections.synchronizedMap(new LinkedHashMap<UUID, ExecuteModeSession>());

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

    /** FTPサーバのポートNo. **/
    private int mFtpServerPort;

    /** FTPサーバのが保存する基底ディレクトリ **/
    private String mFtpServerStoreBaseDir;

    /**
     * User Name
     */
    private String mFtpUserName;

    /**
     * User Password
     */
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

    // プリンタデータ管理クラス
    private PrinterDataManager mPrinterDataManager;

    // FTPサーバの内容が空の状態で取得処理が発行された
    private boolean isRemoteScanDataEnd = false;

    /**
     * ProfileData Object
     */
    private ProfileData mProfileData;

    /**
     * 認証コード
     */
    private String authenticationCode = null;

    /** Flag to indicate that ExecuteJob was error ended */
    private boolean isDoExecuteJobError = false;

    /**
     * Set only when onUserLeaveHint tore down remote scan work. onRestart then rebuilds the screen
     * once and clears the flag, so a later plain restart does not fetch capabilities again.
     */
    private boolean isUserLeaveHint = false;

    // リモートスキャンを実行するかのフラグ
    private boolean isRemoteScanOn = true;

    //SetDeviceContextTrueの途中でキャンセルされたかどうか(true:キャンセルされた、false:キャンセルされていない）
    private boolean isCancelSetDeviceContextTrue = false;

    /**
     * Status of remote scan<br>
     */
    private boolean isOKGetDeviceStatusReturn = false;

    /**
     * Are user cancel remote scan start?<br>
     * true: Cancel remote scan start<br>
     * false: Not cancel remote scan start<br>
     */
    private boolean isCancelRemoteScanStartSecond = false;

    /**
     * Original size detection mode<br>
     */
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;

    // ジョブ状態取得のポーリング状態
    private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;

    // ジョブステータス
    private String beforeJobStatus = "";

    /**
     * Reset to None whenever the scanner changes or remote scan is not used.
     */
    // ジョブ実行段階
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

    /**
     * Set just before this screen starts a child activity. Leaving for a screen the app opened
     * itself then does not count as the user leaving, and the remote session is kept.
     * onUserLeaveHint resets it at the end of every call.
     */
    private boolean isStartActivity = false;

    /**
     * AlertDialog Object for scan
     */
    private AlertDialog mDlg = null;

    //対象デバイスの利用可能なScan用パラメータ取得処理時に出す進捗表示用ダイアログ
    private ProgressDialog waitProgressDialog = null;

    /**
     * The scan confirmation dialog shown once the device context is enabled. The 2-second
     * refresher thread rewrites its message and positive button, so every path that dismisses it
     * also sets it to null.
     */
    private AlertDialog executeJobDlg = null;

    //Scanのセッション開始、セッションIDの取得時に出す進捗表示用ダイアログ
    private ProgressDialog secondWaitProgressDialog = null;

    /**
     * Holds the NetworkManager auto-switch setting as it was on entry. onDestroy sets auto-switch
     * back to false only when this is false, which restores what the user had before.
     */
    private boolean beforeAutoSwitchDefaultNetwork = false;

    /**
     * NFCから呼び出されたフラグ
     */
    private boolean isNFCScan = false;

    /**
     * NFC読み取りを拒否するフラグ
     */
    private boolean setDenyNfcTrue = false;

    /** WiFi Direct */
    private WiFiDirectManager wifiDirectManager = null;

    /**
     * Request codes of the remote scan property screens. Each OK result refreshes the summary
     * text. OTHERS_RETURN also recomputes which rows are enabled, since it can change the special
     * mode that locks the original size and duplex rows.
     */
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
            // Wi-Fi state broadcasts with an UNKNOWN state are ignored. Connectivity and location
            // provider changes, registered in onStart, always refresh the Wi-Fi button label.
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

        // Auto-switch of the default network is forced on while this screen exists. The earlier
        // value is kept so onDestroy can turn it off again.
        NetworkManager networkManager = NetworkManager.getInstance();
        beforeAutoSwitchDefaultNetwork = networkManager.isAutoSwitchDefaultNetwork();

        if (!beforeAutoSwitchDefaultNetwork)
        {
            networkManager.setAutoSwitchDefaultNetwork(true);
        }

        Intent onCreateIntent = getIntent();
        // A scanner passed in by NFC becomes the NFC selection. getSelectedScannerData returns
        // mNfcScannerData before mScannerData, so this device wins over any stored scanner.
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
            // Runs only when the screen was not started with NFC data. If the stored selection for
            // the current SSID was chosen by NFC, the options dialog opens. If it is Wi-Fi Direct,
            // the Wi-Fi Direct screen opens instead. Otherwise the layout built by getSccanerData
            // above is left as is.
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

                // The flags ORed above combine into one menu mask: the no-check dialog, scan and
                // register-with-device options. NfcConnectionDialogActivity reads this mask from
                // EXTRA_MENUSELECT.
                isStartActivity = true;

                Intent nfcDialog = new Intent(this, NfcConnectionDialogActivity.class);
                nfcDialog.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuOption);
                startActivityForResult(nfcDialog, REQUEST_NFC_FIRST);
            }
            else if (printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPrefs, Common.wifiSSIDName))
            {
                // For Wi-Fi Direct the auto-switch forced on above is turned off again. The saved
                // value is then read again so it matches the setting just applied.
                if (!beforeAutoSwitchDefaultNetwork)
                {
                    networkManager.setAutoSwitchDefaultNetwork(false);
                    beforeAutoSwitchDefaultNetwork = networkManager.isAutoSwitchDefaultNetwork();
                }

                // WiFi DirectのSSIDにつなぐ
                isStartActivity = true;
                // Keeping the manager marks that Wi-Fi Direct was used, so onDestroy disconnects
                // and deletes the stored Wi-Fi Direct entries.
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

        try
        {
            // The receiver is registered here and unregistered in onStop, so label updates happen
            // only while the screen is visible. Exceptions are only printed, so a failed
            // registration does not crash the screen.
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
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch absorbs that case, for example when registration in onStart
            // had failed.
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
        // Rebuilds the layout for the new configuration. With true as the first argument, the
        // remote branch skips the capability fetch and only refreshes summary and buttons when a
        // stage is already reached. With true as the second, the plain branch does not show the
        // no-scanner alert.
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

        // The per-scan directory under the FTP base directory is removed so received files do not
        // outlive the screen.
        if (mFtpServerStoreDir != null)
        {
            FileControl fileControl;

            fileControl = new FileControl();
            fileControl.directoryErase(mFtpServerStoreDir);
        }

        // Releases the device context and UI session by stage, and stops every polling loop before
        // the network state is changed below.
        endExecute();

        // NFC blocking is turned off only when this screen turned it on, so a block set elsewhere
        // stays in place.
        if (setDenyNfcTrue)
        {
            NFCAcceptedDialogActivity.setDenyNfc(false);
            setDenyNfcTrue = false;
        }

        // Restores the auto-switch setting saved in onCreate; when it was already on, nothing is
        // changed.
        NetworkManager networkManager = NetworkManager.getInstance();
        if (!beforeAutoSwitchDefaultNetwork)
        {
            networkManager.setAutoSwitchDefaultNetwork(false);
        }

        // Enables all saved networks again and always calls postTerminate in finally, even when
        // enableAllNetwork throws.
        WifiConnectManager mWifiConnectManager = null;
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

        // Disconnects Wi-Fi Direct and deletes every stored printer entry flagged as Wi-Fi Direct.
        // PrinterDataManager.delete is called with each listed index plus one, the same offset
        // onActivityResult uses for update.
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

        // For screens opened from another app on Android 10 (Q) and later, the Wi-Fi connection
        // registration held by Common is undone.
        if (isFromOutSideApp)
        {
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

        // Teardown happens only when leaving is the user's own action (not a child activity this
        // screen started), the scanner can do remote scan, and remote scan is on.
        PrinterData myPrinter = getSelectedScannerData();

        if (!isStartActivity && myPrinter != null && myPrinter.getIsCapableRemoteScan() && isRemoteScanOn == true)
        {
            isUserLeaveHint = true;

            // Each stage releases what has been acquired so far. At RequestUISessionId only the
            // session is released. At SetDeviceContextTrue the confirm dialog is closed, the
            // context is disabled first (it needs the session id to build its vkey), and then the
            // session is released. jobExecuteLevel itself is left as is so onRestart can read it.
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
                // A session id exists but no device context yet, so only the session is released
                // on the device.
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
                // The context is disabled before the session is released, because
                // releaseUISessionIdForce clears the session id that setDeviceContextFalseForce
                // needs.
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
                // A job already running on the device is left alone. Polling and dialogs keep
                // going, and onRestart does not rebuild the screen.
                case ExecuteJob:
                    // ExecuteJob実行中からのホームキーでの中断は出来ない
                    break;
                default:
                    break;
            }

        }

        // Cleared on every call, so the next time the user leaves, the check runs again unless
        // another child activity is started.
        isStartActivity = false;

    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        if (isUserLeaveHint)
        {
            isUserLeaveHint = false;

            // Every stage except ExecuteJob rebuilds the remote screen with a fresh capability
            // fetch, because onUserLeaveHint released the session and stopped the loops.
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
        // Inflates the scanstartmenue resource; its ScanStart3 item is handled in
        // onOptionsItemSelected.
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

        // Only ScanStart3 opens the settings screen. Every other item is still reported as handled
        // by returning true.
        switch (item.getItemId())
        {
            case R.id.ScanStart3:

                // インテント生成
                in = new Intent(this, SettingMenueActivity.class);

                // Activityの起動
                isStartActivity = true;
                // isStartActivity keeps onUserLeaveHint from tearing down remote scan state while
                // settings are shown.
                startActivityForResult(in, SETTING_SCAN_RETURN);

                return true;

            default:
        }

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
        // Plain scan entry point (ScanStart1). It checks Wi-Fi and the selected scanner and asks
        // the user to confirm. On OK it prepares the FTP credentials and a fresh receive
        // directory, then registers a profile on the device through startProfileAdd. The scan
        // itself starts from the profile result.
        WifiManager connecWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!Common.checkConnectWifi(connecWifiManager))
        {
            // 接続ネットワークがない場合はエラーを表示する。
            Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, this);
            return;
        }
        // スキャナーが選択されているかどうかのチェック
        final PrinterData mScanner = getSelectedScannerData();

        // Loaded but never read in this method; the OK handler loads its own preferences.
        SharedPreferences sharedPrefs = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        String menssage = getString(R.string.MSG_SCAN_CONFIRM);

        // Without a selected scanner, the scanner-required message is shown and no confirmation
        // appears.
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
                // Free space below 104857600 bytes, which is 100 × 1024 × 1024, adds the low-disk
                // warning after a blank line.
                menssage += "\r\n\r\n";
                menssage += getString(R.string.MSG_SCAN_ALERTDISK);
            }

            builder.setMessage(menssage);

            // Not cancelable with the back key; only the two buttons close the dialog.
            builder.setCancelable(false);

            // ダイアログを表示する。
            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // 戻るキーをマスク
                    mMaskBackKey = true;
                    // setDenyNfcTrue records that this screen switched NFC blocking on. When
                    // blocking was already on, the flag stays false and the later reset leaves the
                    // other owner's block alone.
                    if (!NFCAcceptedDialogActivity.isDenyNfc())
                    {
                        setDenyNfcTrue = true;
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }

                    // エラーフラグリセット
                    isStop = false;
                    // These flags come from the previous scan and drive the result message, so
                    // they are reset before a new scan starts.
                    isError = false;
                    isNonFile = false;
                    isScanCanceled = false;
                    isServerInitError = false;

                    // FTPサーバーのポート
                    mFtpServerPort = 4687;
                    // Port, user name and a new 10-character password are set here. The same
                    // values go to the device profile in startProfileAdd and to the FTP server in
                    // scanData, so all three must stay in step.
                    mFtpServerStoreBaseDir = PathConstants.DIR_SCANDATA_TEMP;
                    // FTPログイン用ユーザー名
                    mFtpUserName = "ScanSPUser";
                    // FTPログイン用ユーザーパスワード（毎回ランダムな10文字）
                    mFtpUserPassword = String.valueOf(UUID.randomUUID().toString().substring(0, 10));

                    // The base directory is created when missing and made accessible through
                    // Common.execRuntime. A failed permission change is only printed.
                    File mFtpServerBaseDir = new File(mFtpServerStoreBaseDir);

                    // Creates the base directory only when missing, then runs the command from
                    // Common.getChmodString on it.
                    if (!mFtpServerBaseDir.exists())
                    {
                        // ディレクトリがない場合作成し、アクセス権を変更する。
                        mFtpServerBaseDir.mkdir();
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

                    // The subdirectory name is the current time in milliseconds plus "/". For
                    // example, 123456 gives base + "123456/".
                    String mDirName = Long.toString(calendar.getTimeInMillis()) + "/";

                    // The previous scan's directory is erased first, so this activity keeps at
                    // most one receive directory.
                    if (mFtpServerStoreDir != null)
                    {
                        FileControl fileControl;

                        fileControl = new FileControl();
                        fileControl.directoryErase(mFtpServerStoreDir);
                    }

                    // mFtpServerStoreDir is the path that scanData serves, the conversion step
                    // reads and sendNextActivity passes on.
                    mFtpServerStoreDir = mFtpServerStoreBaseDir + mDirName;
                    File mFtpServerStoreDirectory = new File(mFtpServerStoreDir);

                    // A fresh timestamp usually gives a new directory. When it already exists, it
                    // is emptied instead. If emptying fails, the handler returns without
                    // registering a profile.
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
                        // Only reached when a directory with the same millisecond name already
                        // exists; its contents are cleared so no stale files get converted.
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
                    // Profile name, search string and the modify and delete flags come from the
                    // profile stored under the profilesearch1st key.
                    mProfileData = new ProfileData(sharedPreferences, getString(R.string.profilesearch1st));

                    // Registers the profile in the background; its result dialog then starts the
                    // FTP receive or shows an error.
                    startProfileAdd();

                    return;
                }
            });

            // ダイアログを表示する。
            builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });

            builder.create();
            AlertDialog dlg = builder.show();

            // Touching outside does not close the dialog, so the user must choose OK or Cancel.
            dlg.setCanceledOnTouchOutside(false);
        }

    }


	/**
	 * FTPサーバの開始処理を加えます.
	 *
	 */
	private void startFtpServer() {
		// Receive-side setup for the remote scan path, called from remoteScanStartSecond's worker
		// before ExecuteJob. It resets the result flags and creates the credentials and a
		// timestamped receive directory as scanStart does. It then deletes stray files in the base
		// directory and starts scanData on its own thread, so the server is listening before the
		// device sends.
		isStop = false;
		isError = false;
		isNonFile = false;
		isScanCanceled = false;
		isServerInitError = false;
		mFtpServerPort = 4687;
		mFtpServerStoreBaseDir = PathConstants.DIR_SCANDATA_TEMP;
		mFtpUserName = "SharpSPUser";
		// The password is the first 10 characters of a random UUID string. A UUID string is 8 hex
		// digits, a hyphen, then more groups, so the value is 8 hex digits, a hyphen and 1 hex
		// digit.
		String password = UUID.randomUUID().toString();
		mFtpUserPassword = password.substring(0, 10);

		// The base directory is created when missing and made accessible through
		// Common.execRuntime; failures are only printed.
		File target = new File(mFtpServerStoreBaseDir);

		if(!target.exists()){
			target.mkdir();
			try {
				String[] permissionCmd = Common.getChmodString(mFtpServerStoreBaseDir);
				Common.execRuntime(permissionCmd);
			}
			catch(IOException exception) {
				exception.printStackTrace();
			}
		}
		// 一時ディレクトリの作成
		String timeStamp =  Long.toString(Calendar.getInstance().getTimeInMillis());
		timeStamp += "/";

		// 前回の保存先ディレクトリを削除
		if(mFtpServerStoreDir != null) {
			// Only the previous receive directory recorded in mFtpServerStoreDir is erased here;
			// older ones are not searched for.
			FileControl fileControl = new FileControl();
			fileControl.directoryErase(mFtpServerStoreDir);
		}
		// ExecuteJob later sends mFtpUserName and mFtpUserPassword, and this directory is what
		// doGetJobStatus reads once the job is FINISHED.
		mFtpServerStoreDir = mFtpServerStoreBaseDir + timeStamp;

		target = new File(mFtpServerStoreDir);

		// When the timestamped directory already exists it is emptied; a failure returns before
		// any server thread starts.
		if(!target.exists()){
			target.mkdir();
			try {
				String[] permissionCmd = Common.getChmodString(mFtpServerStoreDir);
				Common.execRuntime(permissionCmd);
			}
			catch(IOException exception) {
				exception.printStackTrace();
			}
		}
		else{
			try {
				FileControl.emptyDirectory(target);
			}
			catch (Exception e) {
				return;
			}
		}


		//内部ストレージのTempに残っているデータを消す。
		File baseDir = new File(mFtpServerStoreBaseDir);
		// Only regular files directly in the base directory are deleted. Subdirectories, including
		// the new receive directory, are kept.
		File[] tmpFiles = baseDir.listFiles();
		// listFiles returns null when the path is not a readable directory, so this loop assumes
		// the directory exists at this point.
		for(File tmpFile : tmpFiles){
			if(tmpFile.isFile()){
				try {
					tmpFile.delete();
				} catch (Exception e) {
				}
			}
		}

		// isRemoteScanDataEnd is false while scanData runs and true once it returns.
		// doGetJobStatus reads it together with isServerInitError to detect a server that never
		// started.
		Runnable scanDataRunnable = new Runnable(){
			@Override
			public void run() {
				isRemoteScanDataEnd = false;
				scanData();
				isRemoteScanDataEnd = true;
			}
		};

		// The server runs on its own thread, so startFtpServer returns at once and the ExecuteJob
		// request can be sent.
		Thread thread = new Thread(scanDataRunnable);
		thread.start();

	}

	/**
	 * Enables the device context for remote scan and shows the scan confirmation. It runs on a new
	 * thread and then waits up to 40 seconds for it with join. It is called from
	 * doRequestUISessionId's worker, so that wait blocks the worker and not the UI. UI changes are
	 * posted through mHandler.
	 */
	private void doSetDeviceContext(){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				SharedPreferences mPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
				final ProfileData profileData = new ProfileData(mPref, getString(R.string.profilesearch1st) );

				// The vkey sent with the request is built from the UI session id that
				// doRequestUISessionId stored just before.
				String vkey = RemoteScanUtils.createVkey(RemoteScanSession.getInstance().getUISessionId());

				SetDeviceContext setDeviceContext = new SetDeviceContext();
				SetDeviceContextRequestOption reqOption = new SetDeviceContextRequestOption();

				// The request enables the remote scan job with a timeout value of "30" and names
				// the host with the stored profile name. That same name appears in the
				// confirmation message.
				reqOption.setEnableRemoteScanJob(true);
				reqOption.setVkey(vkey);
				reqOption.setRemoteScanTimeOut("30");
				reqOption.setRemoteScanHost(profileData.getprofileName());

				// 認証コード作成
				if (profileData.getisCreateCodeAutomatic()) {
					// The automatic code is a random number from 0 to 9999, padded with zeros and
					// cut to its last four characters. For example, 42 becomes "000042" and then
					// "0042", and 9999 becomes "00009999" and then "9999".
					SecureRandom random = new SecureRandom();
					int num = random.nextInt(10000);
					authenticationCode = "0000" + Integer.toString(num);
					authenticationCode = authenticationCode.substring(authenticationCode.length()-4);
				} else {
					authenticationCode = profileData.getauthenticationCode();
				}

				// An empty or null code is not sent, so the device gets no code option.
				if (authenticationCode != null && authenticationCode.length() > 0) {
					reqOption.setRemoteScanCode(authenticationCode);
				}

				// 最大4回、10秒間隔で再試行する
				boolean setDeviceContextResult = false;
				// Up to four attempts with a 10-second sleep between them. Success, a network
				// error, an unresolved address, a parse error or any listed error code ends the
				// loop at once. RemoteScanNotReady retries until the fourth attempt, and unlisted
				// codes retry too. Three RemoteScanNotReady answers sleep 30 seconds before the
				// fourth try.
				for(int i = 0; i < 4; i++){
					// The cancel button of the second wait dialog sets this flag; it is checked
					// before each attempt.
					if(isCancelSetDeviceContextTrue){
						return;
					}
					// The address is resolved again on each attempt, so a network change between
					// retries is picked up.
					PrinterData selectedScannerData = getSelectedScannerData();
					FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo =	Common.getFromOwnToMfpInetAddressInfo(selectedScannerData.getipAdd(), selectedScannerData.getIsWifiDirect());

					if(fromOwnToMfpInetAddressInfo.getMfpAddress() != null){
						String url = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

						// An IPv6 literal must be bracketed to be used as a URL host.
						if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
							url = "[" + url + "]";
						}

						setDeviceContext.setRequestUrl(url, Integer.parseInt(selectedScannerData.getremoteScanPort()));
						setDeviceContext.setGetParameter(reqOption);
						setDeviceContextResult = setDeviceContext.executeEosa();
					}
					// The loop stops at the first success; setDeviceContextResult stays false only
					// when every attempt failed.
					if(setDeviceContextResult){
						break;
					}
					if(setDeviceContext.getIsNetworkError()) break;
					if(fromOwnToMfpInetAddressInfo.getMfpAddress() == null) break;
					if(setDeviceContext.getIsXmlParseError()) break;
					if("InvalidArgs".equals(setDeviceContext.getErrorCode())) break;
					if("Forbidden".equals(setDeviceContext.getErrorCode())) break;
					if("ScreenIsNotHome".equals(setDeviceContext.getErrorCode())) break;
					if("NotAuthenticated".equals(setDeviceContext.getErrorCode())) break;
					if("ScreenIsNotLogin".equals(setDeviceContext.getErrorCode())) break;
					if("OperationFailed".equals(setDeviceContext.getErrorCode())) break;
					// With i == 3 this is the fourth and last attempt, so the check only skips the
					// final sleep.
					if("RemoteScanNotReady".equals(setDeviceContext.getErrorCode()) && i == 3) break;


					try{
						// Sleeps 10 seconds before the next attempt; an interrupt only cuts the
						// wait short.
						Thread.sleep(10000);
					} catch(InterruptedException e){

					}
				}

				// On success the confirmation is built on the UI thread. The stage is raised, the
				// back key is masked and NFC is blocked before the cancel check, so a late cancel
				// still finds the stage set for teardown.
				if(setDeviceContextResult){
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							// From here on, endExecute and onUserLeaveHint disable the context
							// before releasing the session.
							jobExecuteLevel = EXECUTE_LEVEL.SetDeviceContextTrue;
							mMaskBackKey = true;
							if(!NFCAcceptedDialogActivity.isDenyNfc()){
								setDenyNfcTrue = true;
								NFCAcceptedDialogActivity.setDenyNfc(true);
							}
							// A cancel pressed during the retries stops here, before any dialog is
							// shown; the cancel handler has already done the teardown.
							if(isCancelSetDeviceContextTrue){
								return;
							}

							// Sizes and modes read below come from the shared session, which the
							// doGetDeviceStatus loop keeps updating.
							final RemoteScanSession scanSession = RemoteScanSession.getInstance();
							// スキャン開始確認のダイアログを表示する。
							AlertDialog.Builder alert = new AlertDialog.Builder(ScanStartActivity.this);

							// The message holds the confirmation text, the profile name and the
							// authentication code, one per line, so the user can match them on the
							// device panel.
							String msg = getString(R.string.MSG_REMOTESCAN_CONFIRM)
									+ "\r\n" + String.format(getString(R.string.profilename_msg),profileData.getprofileName())
									+ "\r\n" + String.format(getString(R.string.authenticationCode_msg), authenticationCode);


							//原稿サイズが[自動判別][長尺]の場合は、スキャン開始しないようメッセージを表示する。
							alert.setMessage(msg);
							// Not cancelable, so only Scan or Cancel can close the dialog.
							alert.setCancelable( false );

							// Scan checks where the document was placed and starts the job through
							// doSetDeviceContextMain. executeJobDlg is nulled because the click
							// has already closed the dialog.
							alert.setPositiveButton(getString(R.string.scan_msg), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									doSetDeviceContextMain();
									executeJobDlg = null;
								}
							});

							// Cancel stops the refresher loop, steps back one stage, and disables
							// the context before releasing the session, because the release clears
							// the id that the disable needs.
							alert.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									originalSizeMode = EXECUTE_MODE.CANCEL;
									jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

									setDeviceContextFalseForce();

									releaseUISessionIdForce();

									mMaskBackKey = false;
									if(setDenyNfcTrue){
										NFCAcceptedDialogActivity.setDenyNfc(false);
										setDenyNfcTrue = false;
									}
									executeJobDlg = null;
								}
							});

							alert.create();

							// The dialog is kept in executeJobDlg so the refresher thread and the
							// teardown paths can update or close it.
							executeJobDlg = alert.show();
							executeJobDlg.setCanceledOnTouchOutside(false);

							// The wait dialog from doRequestUISessionId stays up until the
							// confirmation is visible.
							if(secondWaitProgressDialog != null){
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}

							// 空き容量が100MB未満なら警告を追加する
							if(("auto".equals(scanSession.getOriginalSize()) || "long".equals(scanSession.getOriginalSize())) &&
									!"multi_crop".equals(scanSession.getSpecialMode()) &&
									"unknown".equals(scanSession.getPlatenDetectSize()) &&
									"unknown".equals(scanSession.getFeederDetectSize())){
								// Reached when the size is auto or long, multi_crop is off, and
								// both platen and feeder report "unknown", meaning no document has
								// been detected yet. Scan stays disabled and the message asks the
								// user to place a document. The low-disk warning uses the same
								// 104857600-byte limit as scanStart.
								executeJobDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
								msg = getString(R.string.MSG_REMOTESCAN_CONFIRM2)
										+ "\r\n" + String.format(getString(R.string.profilename_msg),profileData.getprofileName())
										+ "\r\n" + String.format(getString(R.string.authenticationCode_msg),authenticationCode);
								if(Common.getUsableInnerDiskSize() < 104857600L){
									msg = msg + "\r\n\r\n" + getString(R.string.MSG_SCAN_ALERTDISK);
								}
								executeJobDlg.setMessage(msg);
							}else{
								// A document is detected or the size does not need detection, so
								// Scan is enabled. multi_crop adds its own notice below the
								// profile and code lines.
								executeJobDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
								msg = getString(R.string.MSG_REMOTESCAN_CONFIRM)
										+ "\r\n" + String.format(getString(R.string.profilename_msg),profileData.getprofileName())
										+ "\r\n" + String.format(getString(R.string.authenticationCode_msg),authenticationCode);
								// Adds the multi-crop notice when the special mode is multi_crop.
								if("multi_crop".equals(scanSession.getSpecialMode())){
									msg = msg + "\r\n\r\n" + getString(R.string.MSG_REMOTESCAN_ALERTMULTICROP);
								}
								if(Common.getUsableInnerDiskSize() < 104857600L){
									msg = msg + "\r\n\r\n" + getString(R.string.MSG_SCAN_ALERTDISK);
								}
								executeJobDlg.setMessage(msg);
							}

						    // Refresher: while originalSizeMode is START, it posts the same check
						    // every 2 seconds, so the dialog follows documents being placed or
						    // removed. doSetDeviceContextMain, the cancel paths, endExecute and
						    // onUserLeaveHint stop it by setting CANCEL or FINISH.
						    Runnable runnable = new Runnable(){
				    			@Override
				    			public void run() {
									// The loop is armed before it starts; any other code that sets
									// CANCEL or FINISH ends it after at most one more 2-second
									// wait.
									originalSizeMode = EXECUTE_MODE.START;
									while(originalSizeMode == EXECUTE_MODE.START){

										// Dialog changes must run on the UI thread, so each round
										// posts its work and only sleeps here.
										mHandler.post(new Runnable(){
											@Override
											public void run() {
												if(("auto".equals(scanSession.getOriginalSize()) || "long".equals(scanSession.getOriginalSize())) &&
														!"multi_crop".equals(scanSession.getSpecialMode()) &&
														"unknown".equals(scanSession.getPlatenDetectSize()) &&
														"unknown".equals(scanSession.getFeederDetectSize())){
													if(executeJobDlg != null){
														executeJobDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
														String msg = getString(R.string.MSG_REMOTESCAN_CONFIRM2)
																+ "\r\n" + String.format(getString(R.string.profilename_msg),profileData.getprofileName())
																+ "\r\n" + String.format(getString(R.string.authenticationCode_msg),authenticationCode);
														if(Common.getUsableInnerDiskSize() < 104857600L){
															msg = msg + "\r\n\r\n" + getString(R.string.MSG_SCAN_ALERTDISK);
														}
														executeJobDlg.setMessage(msg);
													}
												}else{
													if(executeJobDlg != null){
														executeJobDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
														String msg = getString(R.string.MSG_REMOTESCAN_CONFIRM)
																+ "\r\n" + String.format(getString(R.string.profilename_msg),profileData.getprofileName())
																+ "\r\n" + String.format(getString(R.string.authenticationCode_msg),authenticationCode);
														if("multi_crop".equals(scanSession.getSpecialMode())){
															msg = msg + "\r\n\r\n" + getString(R.string.MSG_REMOTESCAN_ALERTMULTICROP);
														}
														if(Common.getUsableInnerDiskSize() < 104857600L){
															msg = msg + "\r\n\r\n" + getString(R.string.MSG_SCAN_ALERTDISK);
														}
														executeJobDlg.setMessage(msg);
													}
												}
											}
										});

										try{
											// 2-second refresh interval; interrupts are ignored
											// and the loop condition is checked again.
											Thread.sleep(2000);
										} catch(InterruptedException e){

										}
									}
				    			}
				    		};

				    		// The refresher thread is started from the posted UI runnable, so it
				    		// starts after the dialog exists.
				    		Thread thread = new Thread(runnable);
				    		thread.start();

						}
					});
				}else{
					// A user cancel during the retries ends silently, because the cancel button
					// already released what was held.
					if(isCancelSetDeviceContextTrue){
						return;
					}

					// The context was never enabled, so only the session is released, and the
					// stage goes back to after the capability read.
					releaseUISessionIdForce();

					// This write runs on the worker thread, unlike the posted dialogs below.
					jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
					// Each error kind gets its own message. Every branch also closes the second
					// wait dialog on the UI thread. Codes that match no branch show no message.
					if(setDeviceContext.getIsNetworkError())
					{
						mHandler.post(new Runnable(){
							public void run() {
								Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR,ScanStartActivity.this);
								if(secondWaitProgressDialog != null){
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
					}
					else if(setDeviceContext.getIsXmlParseError()
							|| "InvalidArgs".equals(setDeviceContext.getErrorCode())
							|| "OperationFailed".equals(setDeviceContext.getErrorCode())
							|| "VKeyIsNotValid".equals(setDeviceContext.getErrorCode())
							|| "RemoteScanNotReady".equals(setDeviceContext.getErrorCode())
							)
					{
						// Parse errors and the listed codes share the communication-failure
						// message.
						mHandler.post(new Runnable(){
							public void run() {
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL,ScanStartActivity.this);

								if(secondWaitProgressDialog != null){
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});

					}else if("Forbidden".equals(setDeviceContext.getErrorCode())){
						// Forbidden shows a dialog whose OK turns remote scan off and rebuilds the
						// plain scan screen.
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(ScanStartActivity.this);

								alert.setMessage(R.string.MSG_REMOTESCAN_FORBIDDEN);
								alert.setCancelable( false );

								alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int whichButton){
										// Remote scan stays off until toggled again or until the
										// scanner or profile is reloaded.
										isRemoteScanOn = false;
										getSccanerData_Load(false,false);
									}
								});

								alert.create();

								AlertDialog dialog = alert.show();
								dialog.setCanceledOnTouchOutside(false);

								if(secondWaitProgressDialog != null){
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
					}else if("ScreenIsNotHome".equals(setDeviceContext.getErrorCode())){
						// The ScreenIsNotHome, NotAuthenticated and ScreenIsNotLogin codes each
						// map to their own message resource.
						mHandler.post(new Runnable(){
							public void run() {
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_SCREENISNOTHOME, ScanStartActivity.this);
								if(secondWaitProgressDialog != null){
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
					}else if("NotAuthenticated".equals(setDeviceContext.getErrorCode())){
						mHandler.post(new Runnable(){
							public void run() {
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_NOTAUTHENTICATED, ScanStartActivity.this);
								if(secondWaitProgressDialog != null){
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
					}else if("ScreenIsNotLogin".equals(setDeviceContext.getErrorCode())){
						mHandler.post(new Runnable(){
							public void run() {
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_SCREENISNOTLOGIN, ScanStartActivity.this);
								if(secondWaitProgressDialog != null){
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
					}

				}
			}
		});
		thread.start();

		try {
			// Waits at most 40 seconds, measured on the caller's thread; the inner thread keeps
			// running if the wait times out.
			thread.join(40 * 1000);
		} catch (InterruptedException e) { }
	}

    /**
     * Runs on the UI thread when Scan is pressed in the confirmation. It works out the fixed size
     * in millimetres for preset and custom originals and compares it with the device's detectable
     * minimum. With the detected placement, it decides whether the job may start. Each rejection
     * tears down the context and session and explains why. Otherwise all polling stops and
     * remoteScanStartSecond starts the job.
     */
    private void doSetDeviceContextMain() {

        // matchSize becomes true for presets, which keep its initial value. A custom size that is
        // smaller than the detectable minimum in width or height counts the same way in the
        // simplex checks below.
        boolean matchSize = true;
        boolean simplexSize = false;

        //読み取りスキャン原稿のサイズを取得する。
        RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();
        // Minimums come from the latest GetDeviceStatus in doGetDeviceStatus; parse failures there
        // leave 0.
        int setCustomSizeWidth = remoteScanSession.getDetectableMinWidth();
        int setCustomSizeHeight = remoteScanSession.getDetectableMinHeight();

        int setFixedSizeWidth = 0;
        int setFixedSizeHeight = 0;

        // ユーザー定義サイズor固定サイズ判定
        boolean isFixedSize = false;

        // CustomSize1 to CustomSize5 are resolved through CustomSizeDataManager. Unit "0" reads
        // the millimetre fields, and other units read whole inches plus eighths. isFixedSize is
        // set and matchSize cleared, so only the comparison with the minimum decides.
        if (("CustomSize1".equals(remoteScanSession.getOriginalSize()))
                || ("CustomSize2".equals(remoteScanSession.getOriginalSize()))
                || ("CustomSize3".equals(remoteScanSession.getOriginalSize()))
                || ("CustomSize4".equals(remoteScanSession.getOriginalSize()))
                || ("CustomSize5".equals(remoteScanSession.getOriginalSize()))) {
            SharedPreferences prefs = getSharedPreferences(
                    "SharpdeskM",
                    Context.MODE_PRIVATE);
            CustomSizeDataManager customSizeDataManager = new CustomSizeDataManager(
                    prefs);
            int targetIndex = customSizeDataManager
                    .getCustomSizeIndexForKey(remoteScanSession.getOriginalSize());
            CustomSizeData customSizeData = customSizeDataManager.getCustomSizeForIndex(targetIndex);
            // Unit "0" takes the millimetre fields as they are; any other unit uses the inch
            // branch.
            if ("0".equals(customSizeData.getunit())) {
                setFixedSizeWidth = Integer.parseInt(customSizeData
                        .gethorizontalMillimeter()); // 横方向[mm]
                setFixedSizeHeight = Integer.parseInt(customSizeData
                        .getverticalMillimeter()); // 縦方向[mm]
            } else {
                int hWhole = Integer.parseInt(customSizeData
                        .gethorizontalInch());
                int hFraction = Integer.parseInt(customSizeData
                        .gethorizontalInchFraction());
                // Inch values are whole inches plus a fraction in eighths; for example, 8 and 4
                // give 8.5.
                float hSize = hWhole + ((float) hFraction / 8);
                int vWhole = Integer.parseInt(customSizeData.getverticalInch());
                int vFraction = Integer.parseInt(customSizeData
                        .getverticalInchFraction());
                float vSize = vWhole + ((float) vFraction / 8);

                // Rounded at 25.4 mm per inch. For example, 8.5 in gives 215.9 and rounds to 216
                // mm, and 11 in gives 279.4 and rounds to 279 mm.
                setFixedSizeWidth = Math.round(hSize * 25.4f); // 横方向[mm]
                setFixedSizeHeight = Math.round(vSize * 25.4f); // 縦方向[mm]
            }
            // A custom size counts as too small only when its width or height is below the
            // detectable minimum.
            isFixedSize = true;
            matchSize = false;
        } else if (("MeishiSize").equals(remoteScanSession.getOriginalSize())) {
            // Presets get fixed millimetre sizes and keep matchSize true, so any preset takes part
            // in the simplex checks below. MeishiSize and business_card both map to 91 × 55 mm.
            setFixedSizeWidth = 91; //横方向[mm]
            setFixedSizeHeight = 55; //縦方向[mm]
        } else if (("LSize").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 89; //横方向[mm]
            setFixedSizeHeight = 127; //縦方向[mm]
        } else if (("2LSize").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 178; //横方向[mm]
            setFixedSizeHeight = 127; //縦方向[mm]
        } else if (("CardSize").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 86; //横方向[mm]
            setFixedSizeHeight = 54; //縦方向[mm]
        } else if (("japanese_postcard_a6").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 100; //横方向[mm]
            setFixedSizeHeight = 148; //縦方向[mm]
        } else if (("business_card").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 91; //横方向[mm]
            setFixedSizeHeight = 55; //縦方向[mm]
        } else if (("photo_l").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 89; //横方向[mm]
            setFixedSizeHeight = 127; //縦方向[mm]
        } else {
            // Any other size, such as auto, long or a size the device names, skips the size-based
            // checks.
            matchSize = false;
        }

        // The checks run in order and the first match wins. multi_crop with a document in the
        // feeder shows MSG_REMOTESCAN_USESTAND. long with a platen document and an empty feeder
        // shows MSG_REMOTESCAN_USEFEEDER, as does duplex with an empty feeder. A preset or
        // too-small custom size shows MSG_REMOTESCAN_REMOVEDOCUMENT when both sources hold
        // documents and MSG_REMOTESCAN_USESTAND when only the feeder does.
        if ("multi_crop".equals(remoteScanSession.getSpecialMode()) && !("unknown").equals(remoteScanSession.getFeederDetectSize())) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                /* メッセージ表示 */

                    originalSizeMode = EXECUTE_MODE.CANCEL;
                    // Stops the refresher, then disables the context before releasing the session;
                    // the order is needed because the release clears the id.
                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USESTAND);
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The back key mask and the NFC block are lifted only when the
                                    // user acknowledges the message.
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
        } else if ("long".equals(remoteScanSession.getOriginalSize()) && !("unknown").equals(remoteScanSession.getPlatenDetectSize()) && ("unknown").equals(remoteScanSession.getFeederDetectSize())) {
            // 長さ制限
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Same teardown as the multi_crop case, for a long original placed on the
                    // platen.
                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                /* メッセージ表示 */

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USEFEEDER);
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
        } else if ("duplex".equals(remoteScanSession.getDuplexMode()) && ("unknown").equals(remoteScanSession.getFeederDetectSize())) {
            // 両面を選択し、フラットベッドガラス上の原稿を置く場合
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Duplex needs the feeder. "unknown" there means no document was sensed in it,
                    // so the job is refused.
                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                    /* メッセージ表示 */

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USEFEEDER);
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });

        } else if ("simplex".equals(remoteScanSession.getDuplexMode()) && (matchSize || (isFixedSize && (setFixedSizeWidth < setCustomSizeWidth || setFixedSizeHeight < setCustomSizeHeight))) && !("unknown").equals(remoteScanSession.getFeederDetectSize()) && !("unknown").equals(remoteScanSession.getPlatenDetectSize())) {
            // 原稿サイズ設定が自動検出以外の場合、ADFとガラス上に原稿が置かれた場合


            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Simplex with a preset or too-small size and documents in both places: the
                    // user is asked to take one away first. For example, a custom 50 × 50 mm size
                    // with a minimum of 100 mm width, and sizes reported for both sources, ends
                    // here.
                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                    /* メッセージ表示 */

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_REMOVEDOCUMENT);
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
        } else if ("simplex".equals(remoteScanSession.getDuplexMode()) && (matchSize || (isFixedSize && (setFixedSizeWidth < setCustomSizeWidth || setFixedSizeHeight < setCustomSizeHeight))) && !("unknown").equals(remoteScanSession.getFeederDetectSize()) && ("unknown").equals(remoteScanSession.getPlatenDetectSize())) {
            // 原稿サイズ設定が自動検出以外の場合，ADFに原稿が置かれ、ガラス上に原稿が置かれていない場合
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Same size condition with only the feeder holding a document; the message
                    // points the user to the other source.
                    originalSizeMode = EXECUTE_MODE.CANCEL;
                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                 /* メッセージ表示 */

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USESTAND);
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
        } else {
            // Accepted: detect-size and device status loops and the refresher stop, so nothing
            // changes the session or dialogs while the job is submitted.
            setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
            setLastDevicePollingMode(EXECUTE_MODE.FINISH);
            originalSizeMode = EXECUTE_MODE.FINISH;
            // The confirmation dialog was already closed by its own button click.
            remoteScanStartSecond();
        }
    }

    /**
     * Perform operations up to the scanning start
     */
    private void remoteScanStartSecond() {

        // Both flags are reset so a cancel or ExecuteJob failure from an earlier attempt does not
        // affect this one.
        isDoExecuteJobError = false;
        isCancelRemoteScanStartSecond = false;

        // The scanning dialog, with its cancel button, is shown before the worker starts, so the
        // user can cancel at any step below.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                createScanningDialog();
            }
        });

        // Worker sequence: check Wi-Fi, resolve the own address, confirm the device is in
        // remoteScanJob mode, start the FTP server, build the ExecuteJob options, then send the
        // job. On success doGetJobStatus takes over.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Preferences here feed CustomSizeDataManager for the custom size lookup below.
                SharedPreferences preferences = getSharedPreferences("SharpdeskM", 0);

                //Judge the state of wifi.
                WifiManager wifiManager = (WifiManager) ScanStartActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Without Wi-Fi the job cannot be sent, so the context and session are released.
                // The network message's OK restarts device status polling for the next attempt.
                if (!Common.checkConnectWifi(wifiManager)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_NETWORK_ERR);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Restarts the device status loop that was stopped before
                                    // submitting.
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                    return;
                }

                //Get IPAddress of scanner.
                PrinterData printersDataRS = getSelectedScannerData();

                // The own address is needed because the device sends the scanned files to an FTP
                // server on this phone.
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(printersDataRS.getipAdd(), printersDataRS.getIsWifiDirect());

                // Without an own address, the job is dropped and the screen is rebuilt after the
                // message.
                if (fromOwnToMfpInetAddressInfo.getOwnAddress() == null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getSccanerData_Load(false, false);
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                    return;
                }

                //Change format of the ip address.
                String ownAddress = Common.trimScopeID(fromOwnToMfpInetAddressInfo.getOwnAddress().getHostAddress());

                //To suit the format (bracket), change the IPv6 format address.
                if (fromOwnToMfpInetAddressInfo.getOwnAddress() instanceof Inet6Address) {
                    // The own address is passed through Common.trimScopeID and then bracketed when
                    // it is IPv6, because it goes into the FTP host option as host:port.
                    ownAddress = "[" + ownAddress + "]";
                }

                // Check the status of the device
                if (!isOKGetDeviceStatus()) {
                    // isOKGetDeviceStatus blocks up to 40 seconds and has already posted its own
                    // message and teardown when it returns false.
                    return;
                }

                //Start the FTP server.
                startFtpServer();

                // The FTP server is started on its own thread just before this; the job options
                // below point the device at it.
                RemoteScanSession rss = RemoteScanSession.getInstance();

                //Create API parameters.

                String myVKey=RemoteScanUtils.createVkey(rss.getUISessionId());
                //ExecuteJob
                CustomSizeDataManager customSizeDataManager = new CustomSizeDataManager(preferences);
                // All options come from the shared session that the property screens edit, with
                // the overrides applied below.
                ExecuteJob ejob = new ExecuteJob();
                ExecuteJobRequestOption eorop = new ExecuteJobRequestOption();
                // The vkey is built from the current UI session id, as in doSetDeviceContext, so
                // it matches the session that holds the context.
                eorop.setVkey(myVKey);
                eorop.setColorMode(rss.getCalcColorMode());
                // Custom and most preset sizes are sent as "manual" with a size in millimetres.
                // The others are sent as the session value. japanese_postcard_a6, business_card
                // and photo_l take that last path, though send size is still forced to auto for
                // them below.
                if ("CustomSize1".equals(rss.getOriginalSize()) ||
                        "CustomSize2".equals(rss.getOriginalSize()) ||
                        "CustomSize3".equals(rss.getOriginalSize()) ||
                        "CustomSize4".equals(rss.getOriginalSize()) ||
                        "CustomSize5".equals(rss.getOriginalSize())
                ) {
                    String customSizeKey = rss.getOriginalSize();
                    int customSizeIndex = customSizeDataManager.getCustomSizeIndexForKey(customSizeKey);
                    CustomSizeData customSizeData = customSizeDataManager.getCustomSizeForIndex(customSizeIndex);

                    // Custom sizes go as width and height strings in millimetres, converted from
                    // inches and eighths when the unit is not "0", as in doSetDeviceContextMain.
                    eorop.setOriginalSize("manual");
                    if ("0".equals(customSizeData.getunit())) {
                        eorop.setManualSizeX(customSizeData.gethorizontalMillimeter());
                        eorop.setManualSizeY(customSizeData.getverticalMillimeter());
                    }
                    else {
                        // For example, 8 in plus 4/8 gives 8.5 × 25.4 = 215.9, and rounds to 216.
                        float horizontalInch = Float.parseFloat(customSizeData.gethorizontalInch()) + (Float.parseFloat(customSizeData.gethorizontalInchFraction()) / 8);
                        float verticalInch = Float.parseFloat(customSizeData.getverticalInch()) + (Float.parseFloat(customSizeData.getverticalInchFraction()) / 8);
                        int horizontalMillimeterConversion = Math.round(horizontalInch * 25.4f);
                        int verticalMillimeterConversion = Math.round(verticalInch * 25.4f);
                        eorop.setManualSizeX(Integer.toString(horizontalMillimeterConversion));
                        eorop.setManualSizeY(Integer.toString(verticalMillimeterConversion));
                    }

                } else if ("MeishiSize".equals(rss.getOriginalSize())) {

                    // The presets use the same fixed millimetre values as doSetDeviceContextMain
                    // and doResumeJob; change all three together.
                    eorop.setOriginalSize("manual");
                    eorop.setManualSizeX("91");
                    eorop.setManualSizeY("55");

                } else if ("LSize".equals(rss.getOriginalSize())) {

                    eorop.setOriginalSize("manual");
                    eorop.setManualSizeX("89");
                    eorop.setManualSizeY("127");

                } else if ("2LSize".equals(rss.getOriginalSize())) {

                    eorop.setOriginalSize("manual");
                    eorop.setManualSizeX("178");
                    eorop.setManualSizeY("127");

                } else if ("CardSize".equals(rss.getOriginalSize())) {

                    eorop.setOriginalSize("manual");
                    eorop.setManualSizeX("86");
                    eorop.setManualSizeY("54");

                } else {
                    // Values not handled above, such as auto, long or a size the device names,
                    // pass through unchanged.
                    eorop.setOriginalSize(rss.getOriginalSize());
                }
                // For long, presets and custom sizes the send size is forced to "auto"; otherwise
                // the session's send size is used.
                if ("long".equals(rss.getOriginalSize()) ||
                        "japanese_postcard_a6".equals(rss.getOriginalSize()) ||
                        "business_card".equals(rss.getOriginalSize()) ||
                        "photo_l".equals(rss.getOriginalSize()) ||
                        "MeishiSize".equals(rss.getOriginalSize()) ||
                        "LSize".equals(rss.getOriginalSize()) ||
                        "2LSize".equals(rss.getOriginalSize()) ||
                        "CardSize".equals(rss.getOriginalSize()) ||
                        "CustomSize1".equals(rss.getOriginalSize()) ||
                        "CustomSize2".equals(rss.getOriginalSize()) ||
                        "CustomSize3".equals(rss.getOriginalSize()) ||
                        "CustomSize4".equals(rss.getOriginalSize()) ||
                        "CustomSize5".equals(rss.getOriginalSize())
                ) {
                    eorop.setSendSize("auto");
                }
                else {
                    eorop.setSendSize(rss.getSendSize());
                }
                // Compact and priority-black PDF force resolution "300" whatever resolution is
                // chosen; the summary text shows the same override.
                if (rss.getIsHighCompressionPdf() || rss.getIsPriorityBlackPdf() ) {
                    eorop.setResolution("300");
                }
                else {
                    eorop.setResolution(rss.getResolution());
                }
                // The exposure level is always sent, but the exposure mode only when the level is
                // non-zero.
                eorop.setExposureLevel(Integer.toString(rss.getExposureLevel()));
                if (rss.getExposureLevel() != 0) {
                    eorop.setExposureMode(rss.getExposureMode());
                }

                eorop.setDuplexMode(rss.getDuplexMode());
                // The duplex direction is only meaningful for duplex, so simplex jobs leave it
                // out.
                if ("duplex".equals(rss.getDuplexMode())) {
                    eorop.setDuplexDir(rss.getDuplexDir());
                }

                // Any color mode except monochrome uses jpeg compression. Monochrome office
                // formats (docx, xlsx, pptx) use "none"; other monochrome formats use the chosen
                // compression.
                if (!"monochrome".equals(eorop.getColorMode())) {
                    eorop.setCompression("jpeg");
                }
                else {
                    //Save as file format is Microsoft Word/ Microsoft Excel/ Microsoft PowerPoint - if the color mode is monochrome.
                    // the function of setting compression will not work
                    if ("docx".equals(rss.getFileFormatUI()) ||
                            "xlsx".equals(rss.getFileFormatUI()) ||
                            "pptx".equals(rss.getFileFormatUI())) {
                        eorop.setCompression("none");
                    }
                    else {
                        eorop.setCompression(rss.getCompressionUI());
                    }
                }

                // The compression ratio is sent only for color jobs. Office, jpeg and tiff formats
                // always send it. PDF, PDF/A and PDF/A-1a send it only when no high-compression
                // type is set and the ratio is not priority_black, because those cases map to
                // other file format names below.
                if (!"monochrome".equals(eorop.getColorMode())) {
                    if ("docx".equals(rss.getFileFormatColorUI()) ||
                            "xlsx".equals(rss.getFileFormatColorUI()) ||
                            "pptx".equals(rss.getFileFormatColorUI())) {
                        //When all color and Save as file format is  Microsoft Word, Microsoft Excel, Microsoft PowerPoint
                        eorop.setCompressionRatio(rss.getCompressionRatioUI());
                    } else if ("jpeg".equals(rss.getFileFormatColorUI()) ||
                            "tiff".equals(rss.getFileFormatColorUI())) {
                        //When all color and Save as file format is these JPEG, TIFF
                        eorop.setCompressionRatio(rss.getCompressionRatioUI());
                    } else if (("pdf".equals(rss.getFileFormatColorUI()) ||
                            "pdfa".equals(rss.getFileFormatColorUI()) ||
                            "pdfa_1a".equals(rss.getFileFormatColorUI())) &&
                                "none".equals(rss.getHighCompressionPdfTypeUI()) &&
                                    !"priority_black".equals(rss.getCompressionRatioUI())) {
                        //When all color and Save as file format is PDF, PDF/A or PDF/A-1a (neither compact nor priority black)
                        eorop.setCompressionRatio(rss.getCompressionRatioUI());
                    }
                }
                // The special mode, such as multi_crop, is passed as chosen.
                eorop.setSpecialMode(rss.getSpecialMode());

                /*
                 * A. If all color, Save as file format= jpeg
                 * B. If all color, Save as file format = other than jpeg
                 * C. Monochrome, Save as file format = openxml
                 * D. Monochrome, Save as file format = others than openxml
                 */
                if ("monochrome".equals(eorop.getColorMode()) ||
                        !"jpeg".equals(rss.getFileFormatColorUI())) {
                    //C, D, B: pages per file as set
                    if(rss.getEveryPageFile()) {
                        // Case B, C or D with the every-page option on sends the page count; for
                        // example, 2 splits output into files of two pages. With the option off,
                        // "0" is sent.
                        eorop.setPagesPerFile(Integer.toString(rss.getPagesPerFile()));
                    }
                    else{
                        // "0" is sent when the every-page option is off; jpeg, handled below,
                        // always sends "0".
                        eorop.setPagesPerFile("0");
                    }
                }
                else{
                    //If all color, Save as file format = jpeg, then  page-to-page
                    eorop.setPagesPerFile("0");
                }

                // The transfer protocol and the FTP URL type below come from the session as
                // chosen.
                eorop.setTransferProtocol(rss.getTransferProtocol());
                // The file name is "Scanfile_" followed by 14 digits of local time in
                // yyyyMMddHHmmss form.
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",
                        Locale.getDefault());
                eorop.setFileName("Scanfile" + "_" + sdf.format(date));
                // The FTP host is the own address (bracketed for IPv6), a colon and the FTP port;
                // the same port was given to the server in startFtpServer.
                eorop.setFtpHost(ownAddress + ":" + mFtpServerPort);
                eorop.setFtpUrlType(rss.getFtpUrlType());
                // The same random credentials the FTP server accepts in scanData.
                eorop.setFtpUserName(mFtpUserName);
                eorop.setFtpPassword(mFtpUserPassword);
                // Rotation is sent as chosen in the session.
                eorop.setRotation(rss.getRotation());

                // Color formats come from FileFormatColorUI, refined by the high-compression type
                // and the compression ratio. Plain PDF variants get an encrypted name and the
                // password only when encryption is on and the password is non-empty. For example,
                // compact with encryption and a password gives "encrypt_compact_pdf". PDF/A and
                // PDF/A-1a are never encrypted. A value matching no branch leaves the file format
                // unset.
                if (!"monochrome".equals(eorop.getColorMode())) {
                    //If all color, save file format is JPEG
                    if ("jpeg".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("jpeg");
                    }
                    //If all color, save file format is TIFF
                    else if ("tiff".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("tiff");
                    }
                    //If all color, save file format is PDF
                    else if ("pdf".equals(rss.getFileFormatColorUI())) {
                        if ("compact".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact PDF
                            if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                                // Encryption applies only with a non-empty password; otherwise the
                                // unencrypted name is used.
                                eorop.setFileFormat("encrypt_compact_pdf");
                                eorop.setPdfPassword(rss.getPdfPassword());
                            } else {
                                eorop.setFileFormat("compact_pdf");
                            }
                        } else if ("compact_ultra_fine".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact ultra fine PDF
                            if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                                eorop.setFileFormat("encrypt_compact_pdf_ultra_fine");
                                eorop.setPdfPassword(rss.getPdfPassword());
                            } else {
                                eorop.setFileFormat("compact_pdf_ultra_fine");
                            }
                        } else if ("priority_black".equals(rss.getCompressionRatioUI())) {
                            //If all color, save file format is PDF priority black encryption
                            if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                                eorop.setFileFormat("encrypt_priority_black_pdf");
                                eorop.setPdfPassword(rss.getPdfPassword());
                            } else {
                                eorop.setFileFormat("priority_black_pdf");
                            }
                        } else {
                            //If all color, save file format is PDF encryption
                            if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                                eorop.setFileFormat("encrypt_pdf");
                                eorop.setPdfPassword(rss.getPdfPassword());
                            } else {
                                eorop.setFileFormat("pdf");
                            }
                        }
                    }
                    //If all color, save file format is PDF/A
                    else if ("pdfa".equals(rss.getFileFormatColorUI())) {
                        // PDF/A takes the same compact, ultra-fine and priority-black branches as
                        // PDF, but has no encrypted forms.
                        if ("compact".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact PDF/A
                            eorop.setFileFormat("compact_pdfa");
                        } else if ("compact_ultra_fine".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact ultra fine PDF/A
                            eorop.setFileFormat("compact_pdfa_ultra_fine");
                        } else if ("priority_black".equals(rss.getCompressionRatioUI())) {
                            //If all color, save file format is PDF/A priority black
                            eorop.setFileFormat("priority_black_pdfa");
                        } else {
                            //If all color, save file format is PDF/A
                            eorop.setFileFormat("pdfa");
                        }
                    }
                    // If all color, save file format is PDF/A-1a
                    else if ("pdfa_1a".equals(rss.getFileFormatColorUI())) {
                        // PDF/A-1a branches in the same order as PDF/A.
                        if ("compact".equals(rss.getHighCompressionPdfTypeUI())) {
                            // If all color, save file format is compact PDF/A-1a
                            eorop.setFileFormat("compact_pdfa_1a");
                        } else if ("compact_ultra_fine".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact ultra fine PDF/A-1a
                            eorop.setFileFormat("compact_pdfa_1a_ultra_fine");
                        } else if ("priority_black".equals(rss.getCompressionRatioUI())) {
                            // If all color, save file format is PDF/A-1a priority black
                            eorop.setFileFormat("priority_black_pdfa_1a");
                        } else {
                            // If all color, save file format is PDF/A-1a
                            eorop.setFileFormat("pdfa_1a");
                        }
                    }
                    //If all color, save file format is DOCX
                    else if ("docx".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("docx");
                    }
                    //If all color, save file format is XLSX
                    else if ("xlsx".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("xlsx");
                    }
                    //If all color, save file format is PPTX
                    else if ("pptx".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("pptx");
                    }
                } else {
                    // It is when Monochrome
                    if ("tiff".equals(rss.getFileFormatUI())) {
                        //If monochrome,  save file format is TIFF
                        eorop.setFileFormat("tiff");
                    } else if ("pdf".equals(rss.getFileFormatUI())) {
                        // Monochrome uses FileFormatUI. Only plain PDF can be encrypted, with the
                        // same non-empty password rule as in color.
                        if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                            //If monochrome,  save file format is PDF encryption
                            eorop.setFileFormat("encrypt_pdf");
                            eorop.setPdfPassword(rss.getPdfPassword());
                        } else {
                            //If monochrome, save file format is PDF
                            eorop.setFileFormat("pdf");
                        }
                    } else if ("pdfa".equals(rss.getFileFormatUI())) {
                        //If monochrome, save file format is PDF/A
                        eorop.setFileFormat("pdfa");
                    }
                    // If monochrome, save file format is PDF/A-1a
                    else if ("pdfa_1a".equals(rss.getFileFormatUI())) {
                        eorop.setFileFormat("pdfa_1a");
                    } else if ("docx".equals(rss.getFileFormatUI())) {
                        //If monochrome, save file format is DOCX
                        eorop.setFileFormat("docx");
                    } else if ("xlsx".equals(rss.getFileFormatUI())) {
                        //If monochrome, save file format is XLSX
                        eorop.setFileFormat("xlsx");
                    } else if ("pptx".equals(rss.getFileFormatUI())) {
                        //If monochrome, save file format is PPTX
                        eorop.setFileFormat("pptx");
                    }
                }

                // Stored so later steps can read which format was actually sent.
                rss.setFileFormat(eorop.getFileFormat());//Set file format in the remote scan session.
                //Specify platen if all of the following conditions are met:
                // 1.The original size is not set to auto.
                // 2.Neither the feeder nor the platen detected the original size.
                // 3.Platen is a capable original source.
                boolean size_set = !"auto".equals(rss.getOriginalSize());
                // Nothing is detected when both sources report "unknown", the value
                // doGetDeviceStatus sets when a status request fails.
                boolean size_nondetect = "unknown".equals(rss.getFeederDetectSize()) && "unknown".equals(rss.getPlatenDetectSize());
                // Platen counts as capable only when the device's original source options, read by
                // GetJobSettableElements, contain the "platen" key.
                boolean size_platen = rss.getOptions().getOriginalSourceOption().getCapableOptions().containsKey("platen");
                // For example, LSize with neither source detecting and platen available forces
                // platen as the source. With auto, or with anything detected, the device chooses.
                if (size_set && size_nondetect && size_platen) {
                    eorop.setOriginalSource("platen");
                }
                //Set the OCR parameters only when OCR is used.
                eorop.setUseOCR(rss.getUseOCR());
                // OCR details are sent only when OCR is "true"; the OCR flag itself is always
                // sent.
                if ("true".equals(rss.getUseOCR())) {
                    eorop.setOCRLanguage(rss.getOCRLanguage());
                    eorop.setOCROutputFont(rss.getOCROutputFont());
                    eorop.setCorrectImageRotation(rss.getCorrectImageRotation());
                    eorop.setExtractFileName(rss.getExtractFileName());
                    eorop.setOCRAccuracy(rss.getOCRAccuracy());
                }

                //Set IP address of server
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    // Without an MFP address the request is skipped, and the failure handling
                    // below treats it like a network error.
                    String mfpAddressStr = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
                    ejob.setRequestUrl(
                            (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address ? "[" + mfpAddressStr + "]" : mfpAddressStr)
                            , Integer.parseInt(printersDataRS.getremoteScanPort()));
                    ejob.setGetParameter(eorop);

                    // The cancel flag is checked right before and right after the blocking
                    // request. A cancel pressed during the call drops the result; the cancel
                    // button has already done the teardown.
                    if (isCancelRemoteScanStartSecond) {
                        return;
                    }

                    // Blocks this worker until the device answers or the request fails.
                    boolean executeResult = ejob.executeEosa();

                    if (isCancelRemoteScanStartSecond) {
                        return;
                    }

                    // On acceptance, the stage becomes ExecuteJob so cancels go through
                    // doCancelJob, and the job id is stored for status, resume and cancel.
                    if (executeResult) {

                        jobExecuteLevel = EXECUTE_LEVEL.ExecuteJob;
                        // Stored in the session because doGetJobStatus, doResumeJob and
                        // doCancelJob read it there.
                        rss.setJobId(ejob.getJobId());
                        // To the remote scan state.
                        Log.d("ExecuteJob", "DoGetJobStatus Run");
                        // Starts the status polling thread; this worker then ends.
                        doGetJobStatus();

                        return;
                    }
                }
                // Set before any message so the scanning dialog's cancel button, if pressed now,
                // shows no second cancel message.
                isDoExecuteJobError = true;
                jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                // Each failure posts teardown and a message. A network error or missing address, a
                // parse error, AccessDenied, LimitReached, OriginalNotDetected, InvalidArgs or
                // OperationFailed, and VKeyIsNotValid all restart device status polling on OK.
                // ActionNotSupported instead turns remote scan off. Codes not listed show nothing.
                if (ejob.getIsNetworkError() || (fromOwnToMfpInetAddressInfo.getMfpAddress() == null)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Disable the context first, then release the session; the release
                            // clears the id the disable needs.
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_NETWORK_ERR);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK restarts device status polling and clears the back mask;
                                    // isStop stops the FTP receive loop started for this job.
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if (ejob.getIsXmlParseError()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("ActionNotSupported".equals(ejob.getErrorCode())) {
                    // The device does not support this action, so remote scan is switched off and
                    // the plain scan screen is rebuilt on OK.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                    // Remote scan stays off until the user toggles it or another
                                    // scanner is chosen.
                                    isRemoteScanOn = false;
                                    getSccanerData_Load(false, false);
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("AccessDenied".equals(ejob.getErrorCode())) {
                    // AccessDenied, LimitReached and OriginalNotDetected each show their own
                    // message, with the same teardown and polling restart.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED_MAIN);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("LimitReached".equals(ejob.getErrorCode())) {
                    // LimitReached shows its own message; handling is the same as for
                    // AccessDenied.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_LIMITREACHED);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("OriginalNotDetected".equals(ejob.getErrorCode())) {
                    // OriginalNotDetected at submit time ends the attempt. Only doResumeJob offers
                    // a retry for this code.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_ORIGINALNOTDETECTED);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("InvalidArgs".equals(ejob.getErrorCode()) || "OperationFailed".equals(ejob.getErrorCode())) {
                    // InvalidArgs and OperationFailed share the generic scan-failed message.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("VKeyIsNotValid".equals(ejob.getErrorCode())) {
                    // VKeyIsNotValid uses the access-denied message, like a device that leaves
                    // remote scan mode.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Polls the job status every 2 seconds on its own thread while jobPollingMode is START, and
     * acts only when the status string changes. STARTED and QUEUED show the scanning dialog.
     * STOPPED shows the jam dialog and SCANNED enables its Scan button. CANCELED,
     * ERROR_ALL_PAGE_BLANK and ERROR tear down and explain. FINISHED converts the received files
     * and reports the result.
     */
    private void doGetJobStatus() {

        // A single GetJobStatus object is reused across polls, so its getStatus still holds the
        // previous answer at the start of each round.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                RemoteScanSession instance = RemoteScanSession.getInstance();

                GetJobStatus getJobStatus = new GetJobStatus();

                // Started here; the cancel paths and the terminal statuses end it by setting
                // CANCEL or FINISH.
                jobPollingMode = EXECUTE_MODE.START;

                while (jobPollingMode == EXECUTE_MODE.START) {

                    // Captures the previous answer before the new request. The + "" turns a null
                    // status into "null", so the first poll, which has no earlier answer, always
                    // counts as a change once a status arrives.
                    beforeJobStatus = getJobStatus.getStatus() + "";
                    PrinterData selectscanner = getSelectedScannerData();
                    // The address is resolved again on every poll.
                    FromOwnToMfpInetAddressInfo adrInfo = Common.getFromOwnToMfpInetAddressInfo(selectscanner.getipAdd(), selectscanner.getIsWifiDirect());

                    boolean isCommandSucess = false;
                    if (adrInfo.getMfpAddress() != null) {
                        String parsedIpAddress = adrInfo.getMfpAddress().getHostAddress();
                        if (adrInfo.getMfpAddress() instanceof Inet6Address) {
                            parsedIpAddress = "[" + parsedIpAddress + "]";
                        }
                        getJobStatus.setRequestUrl(parsedIpAddress,
                                Integer.parseInt(selectscanner.getremoteScanPort()));
                        GetJobStatusRequestOption getJobStatusParam = new GetJobStatusRequestOption();
                        getJobStatusParam.setJobId(instance.getJobId());
                        getJobStatus.setGetParameter(getJobStatusParam);

                        // Blocks until the device answers.
                        isCommandSucess = getJobStatus.executeEosa();
                    }

                    // A cancel or finish set during the request discards this answer without
                    // showing anything.
                    if (jobPollingMode != EXECUTE_MODE.START) {
                        return;
                    }

                    // A failed status request ends the scan. It stops polling, tears down the
                    // context and session, and closes both scanning and jam dialogs.
                    if (! isCommandSucess) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // CANCEL here stops the loop; the break below leaves it at once.
                                jobPollingMode = EXECUTE_MODE.CANCEL;
                                isStop = true;
                                setDeviceContextFalseForce();
                                releaseUISessionIdForce();
                                android.app.AlertDialog.Builder builder_rev = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                builder_rev.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
                                builder_rev.setCancelable(false);
                                builder_rev.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        mMaskBackKey = false; // 押下されたら解除する
                                        if (setDenyNfcTrue) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            setDenyNfcTrue = false;
                                        }
                                        // OK restarts the device status loop so the screen again
                                        // shows detected documents.
                                        doGetDeviceStatus();
                                    }
                                });

                                builder_rev.create();
                                builder_rev.show().setCanceledOnTouchOutside(false);

                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }

                                if (mDlg != null) {
                                    mDlg.dismiss();
                                    mDlg = null;
                                }
                            }
                        });
                        break;
                    }

                    // The FTP thread has returned and the server never started, so the job cannot
                    // deliver files. Polling stops and the screen is rebuilt on OK.
                    if (isRemoteScanDataEnd && isServerInitError) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                jobPollingMode = EXECUTE_MODE.CANCEL;
                                setDeviceContextFalseForce();
                                releaseUISessionIdForce();
                                android.app.AlertDialog.Builder builder_nfcNG = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                builder_nfcNG.setMessage(getString(R.string.MSG_FTP_SERVER_INIT_ERROR));
                                builder_nfcNG.setCancelable(false);
                                builder_nfcNG.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        mMaskBackKey = false; // 押下されたら解除する
                                        if (setDenyNfcTrue) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            setDenyNfcTrue = false;
                                        }
                                        // Rebuilds the remote screen and fetches capabilities
                                        // again.
                                        getSccanerData_Load(false, false);
                                    }
                                });
                                builder_nfcNG.create();
                                builder_nfcNG.show().setCanceledOnTouchOutside(false);
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                if (mDlg != null) {
                                    mDlg.dismiss();
                                    mDlg = null;
                                }
                            }
                        });
                        break;
                    }

                    // An unchanged status only waits 2 seconds. After a change the matching action
                    // runs and then also waits 2 seconds.
                    if (beforeJobStatus.equals(getJobStatus.getStatus() + "")) {
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // Checked again because the UI thread may have stopped polling since the
                        // request returned.
                        if (jobPollingMode != EXECUTE_MODE.START) {
                            Log.d("ExecuteJob", "jobPollingMode != EXECUTE_MODE.START break");
                            return;
                        }
                        // The receive directory the FTP server has been writing into for this job.
                        File scanTmpDirectory = new File(mFtpServerStoreDir);
                        // 中断されてもファイルがあれば完了として扱う
                        if ("CANCELED".equals(getJobStatus.getStatus())) {
                            // A CANCELED job that still delivered files is treated as FINISHED;
                            // for example, a cancel after two pages arrived still converts and
                            // previews those two.
                            if (scanTmpDirectory.list().length > 0) {
                                getJobStatus.setStatus("FINISHED");
                            }
                        }
                        // Running or queued: the scanning dialog is restored if it was closed, and
                        // the jam dialog is removed once scanning resumes.
                        if ("STARTED".equals(getJobStatus.getStatus())
                                || "QUEUED".equals(getJobStatus.getStatus())) {
                            // 進捗ダイアログを表示する。
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // createScanningDialog replaces any existing dialog, so it is
                                    // called only when none is showing.
                                    if (mProgressDialog == null) {
                                        createScanningDialog();

                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                        } else if ("STOPPED".equals(getJobStatus.getStatus())) {
                            // ジャムによる停止
                            final String skippedPageCount = getJobStatus.getSkippedPageCount();
                            // A stopped job (jam) shows the skipped page count, with Scan disabled
                            // until the device reports SCANNED.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The jam dialog is created lazily and reused across STOPPED
                                    // and SCANNED updates through mDlg.
                                    if (mDlg == null) {
                                        createJamAlertDialog();
                                    }
                                    // The skipped page count is formatted into the
                                    // MSG_REMOTESCAN_JAMED message.
                                    mDlg.setMessage(String.format(getString(R.string.MSG_REMOTESCAN_JAMED), skippedPageCount));
                                    mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });
                        } else if ("SCANNED".equals(getJobStatus.getStatus())) {
                            // SCANNED after a jam enables the jam dialog's Scan button, which
                            // sends ResumeJob.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posting again from inside a posted runnable places this
                                    // update behind any UI work queued before it, such as an
                                    // earlier STOPPED update.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDlg == null) {
                                                createJamAlertDialog();
                                            }
                                            mDlg.setMessage(getString(R.string.MSG_REMOTESCAN_JAMCLEAR));
                                            mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                                            if (mProgressDialog != null) {
                                                mProgressDialog.dismiss();
                                                mProgressDialog = null;
                                            }
                                        }
                                    });
                                }
                            });
                        } else if ("CANCELED".equals(getJobStatus.getStatus())) {
                            // These calls run on the polling thread, each waiting up to 5 seconds.
                            // The context is disabled before the session is released, because the
                            // release clears the id.
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            mHandler.post(new Runnable() {
                                public void run() {
                                    jobPollingMode = EXECUTE_MODE.CANCEL;
                                    isStop = true;

                                    android.app.AlertDialog.Builder builder_Cancel = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                    builder_Cancel.setMessage(R.string.MSG_REMOTESCAN_CANCELED);
                                    builder_Cancel.setCancelable(false);
                                    builder_Cancel.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            doGetDeviceStatus();
                                            mMaskBackKey = false; // 押下されたら解除する
                                            if (setDenyNfcTrue) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                        }
                                    });
                                    builder_Cancel.create();
                                    builder_Cancel.show().setCanceledOnTouchOutside(false);
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                        } else if ("ERROR_ALL_PAGE_BLANK".equals(getJobStatus.getStatus())) {
                            // All pages blank ends the job like a cancel, with its own message.
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            mHandler.post(new Runnable() {
                                public void run() {
                                    jobPollingMode = EXECUTE_MODE.CANCEL;
                                    isStop = true;

                                    android.app.AlertDialog.Builder builder_Cancel = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                    builder_Cancel.setMessage(R.string.MSG_REMOTESCAN_ALLPAGEBLANK);
                                    builder_Cancel.setCancelable(false);
                                    builder_Cancel.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            doGetDeviceStatus();
                                            mMaskBackKey = false; // 押下されたら解除する
                                            if (setDenyNfcTrue) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                        }
                                    });
                                    builder_Cancel.create();
                                    builder_Cancel.show().setCanceledOnTouchOutside(false);
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                        } else if ("ERROR".equals(getJobStatus.getStatus())) {
                            // ERROR ends the job; OK rebuilds the remote screen instead of only
                            // restarting status polling.
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            mHandler.post(new Runnable() {
                                public void run() {
                                    jobPollingMode = EXECUTE_MODE.CANCEL;
                                    isStop = true;
                                    android.app.AlertDialog.Builder builder_nfcNG = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                    builder_nfcNG.setMessage(R.string.MSG_REMOTESCAN_ERR);
                                    builder_nfcNG.setCancelable(false);
                                    builder_nfcNG.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            mMaskBackKey = false; // 押下されたら解除する
                                            if (setDenyNfcTrue) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                            // Rebuilds the remote screen; the capability fetch
                                            // runs again.
                                            getSccanerData_Load(false, false);
                                        }
                                    });
                                    builder_nfcNG.create();
                                    builder_nfcNG.show().setCanceledOnTouchOutside(false);
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                        } else if ("FINISHED".equals(getJobStatus.getStatus())) {
                            // 進捗ダイアログを表示する。
                            mHandler.post(new Runnable() {
                                // Restores the scanning dialog so the conversion progress messages
                                // below have a dialog to update.
                                public void run() {
                                    if (mProgressDialog == null) {
                                        createScanningDialog();
                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                            // Conversion is skipped when the user stopped the scan or an error was
                            // already recorded.
                            if (!isError && !isStop) {
                                // 画像ファイル作成中
                                updateMessage(getString(R.string.MSG_SCAN_MAKEFILE));

                                List<String> ftpServerTempScanImageFileList = new ArrayList<String>();

                                // Files are taken in the order FileSortUtil returns; files of type
                                // NON or OTHER are skipped.
                                File[] values = FileSortUtil.listSortedFiles(scanTmpDirectory);

                                // Only regular files are checked; directories are ignored.
                                for (File value : values) {
                                    if (value.isFile()) {
                                        Common.FILE_TYPE fileType = Common.checkFiletype(value.getAbsolutePath());
                                        // Files whose type Common.checkFiletype reports as NON or
                                        // OTHER are not converted.
                                        if (!(Common.FILE_TYPE.NON == fileType || Common.FILE_TYPE.OTHER == fileType)) {
                                            ftpServerTempScanImageFileList.add(value.getAbsolutePath());
                                        }
                                    }
                                }

                                // An empty directory means the device sent nothing, which is
                                // reported as a cancel rather than as missing files.
                                if (values.length == 0) {
                                    isScanCanceled = true;
                                }

                                // 作業用テンポラリ画像ファイル作成。
                                int sizeftpServerTempScanImageFileList = ftpServerTempScanImageFileList
                                        .size();
                                // No usable file sets both isNonFile and isError, which selects
                                // the no-file or cancel message below.
                                if (sizeftpServerTempScanImageFileList == 0) {
                                    isNonFile = true;
                                    isError = true;
                                } else {
                                    for (int i = 0; i < sizeftpServerTempScanImageFileList; i++) {
                                        try {
                                            int res = 0;
                                            ArrayList<String> tempFile = new ArrayList<String>();
                                            try {
                                                // -1 marks a failed conversion and -6 a file from
                                                // which no page could be made. A ForceCloseException
                                                // is swallowed and leaves res at 0, counted as
                                                // success.
                                                res = Common.createTempPictureGroup(ftpServerTempScanImageFileList
                                                        .get(i), tempFile, true, true,
                                                        mFtpServerStoreDir, mContext, true, false);
                                            } catch (ForceCloseException e) {
                                                // 処理しない
                                            }
                                            // -1 marks a failed conversion; -6 marks a file that
                                            // produced no page.
                                            if (-1 == res) {
                                                isError = true;
                                            } else if (-6 == res) {
                                                isNonFile = true;
                                                isError = true;
                                            }
                                        } catch (IOException e) {
                                            isError = true; // 画像変換に失敗した。
                                        }
                                    }
                                }
                            }

                            // The cancel button is hidden once the files are in, since cancelling
                            // no longer stops anything.
                            if (!isStop) {
                                delbuttonupdateMessage(getString(R.string.MSG_DID_SCAN));
                            }

                            // 1秒待機する
                            try {
                                // A one-second pause before the result dialog.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            // FINISH ends polling after this round's final 2-second sleep.
                            jobPollingMode = EXECUTE_MODE.FINISH;
                            // The job is done, so the context is disabled and then the session is
                            // released on the device.
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            // スキャン完了 or スキャンデータなし or エラーメッセージを表示
                            if (!isStop) {
                                // The message choice follows this order. isScanCanceled or any
                                // error without isNonFile gives the cancel message, and isNonFile
                                // alone gives the no-file message. For example, an empty directory
                                // sets isScanCanceled and isNonFile, so the cancel message is
                                // shown. Files that were all of other types give the no-file
                                // message, and a -1 conversion gives the cancel message. Only a
                                // clean run saves the session settings.
                                final String resultMsg;
                                // isStop is always false in this branch, so only isError and
                                // isNonFile decide.
                                if (isStop || isError || isNonFile) {
                                    if (isScanCanceled || !isNonFile) {
                                        resultMsg = getString(R.string.MSG_SCAN_CANCEL);
                                    } else {
                                        resultMsg = getString(R.string.MSG_NO_SCAN_FILE);
                                    }
                                } else {
                                    resultMsg = getString(R.string.MSG_SCAN_COMPLETE);

                                    // リモートスキャンデータの保存
                                    SharedPreferences pref = getSharedPreferences("SharpdeskM", 0);
                                    // The settings of a successful scan are stored in preferences
                                    // as the next defaults.
                                    instance.saveRemoteScanData(pref);
                                }

                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // メッセージダイアログを表示する。
                                        AlertDialog.Builder alert_dlg = new AlertDialog.Builder(
                                                ScanStartActivity.this);
                                        alert_dlg.setMessage(resultMsg);
                                        alert_dlg.setCancelable(false);
                                        alert_dlg.setPositiveButton(getString(R.string.ok_msg),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            final DialogInterface dialog, final int which) {
                                                        mMaskBackKey = false; // 押下されたら解除する
                                                        if (setDenyNfcTrue) {
                                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                                            setDenyNfcTrue = false;
                                                        }
                                                        // Any failure rebuilds the remote screen; success
                                                        // opens the preview through sendNextActivity.
                                                        if (isStop || isError || isNonFile) {
                                                            getSccanerData_Load(false, false);
                                                        } else {
                                                            sendNextActivity();
                                                        }
                                                        // After the user has seen the result, isStop marks
                                                        // the scan as ended.
                                                        isStop = true;
                                                    }
                                                });
                                        alert_dlg.create();
                                        alert_dlg.show().setCanceledOnTouchOutside(false);

                                        // 進捗ダイアログを閉じる。
                                        if (mProgressDialog != null) {
                                            mProgressDialog.dismiss();
                                            mProgressDialog = null;
                                        }
                                    }
                                });
                            }
                        }

                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        };
        // Polling runs on its own thread; the caller (remoteScanStartSecond's worker) returns at
        // once.
        Thread thread = new Thread(runnable);
        thread.start();
    }

	/**
	 * スキャン中ダイアログ生成
	 */
	private void createScanningDialog() {
		// Any existing scanning dialog is closed first, so at most one is shown.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		// The dialog's Cancel handles both phases. Before the job exists it tears down the session
		// locally. Once the job exists it asks the device to cancel through doCancelJob.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_REMOTESCAN_DOING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Cancel sets isCancelRemoteScanStartSecond so remoteScanStartSecond drops a pending
		// ExecuteJob result, stops job polling and sets isStop for the FTP loop.
		mProgressDialog.setButton(
				AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.cancel_msg),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// スキャンのキャンセル
						isCancelRemoteScanStartSecond = true;
						jobPollingMode = EXECUTE_MODE.CANCEL;
						isStop = true;
						// With a job running, CancelJob owns the teardown and shows its own
						// message.
						if (jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob) {
							doCancelJob();
						} else {
							// When ExecuteJob already failed, its error dialog did the teardown,
							// so nothing more happens here.
							if (!isDoExecuteJobError) {
								jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
								setDeviceContextFalseForce();
								releaseUISessionIdForce();
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// スキャンキャンセル中
								builder.setMessage(R.string.MSG_REMOTESCAN_CANCELING);
								builder.setCancelable(false);
								builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// OKボタンクリック時
										doGetDeviceStatus();
										mMaskBackKey = false;
										if(setDenyNfcTrue) {
											NFCAcceptedDialogActivity.setDenyNfc(false);
											setDenyNfcTrue = false;
										}
									}
								});
								builder.create();
								builder.show().setCanceledOnTouchOutside(
										false);
							}
						}
						// The button click closes the dialog, so the field is only cleared.
						mProgressDialog = null;
					}
				});

		// Show Dialog.
		mProgressDialog.show();
	}

	/**
	 * 原稿詰まり解除待ちダイアログ生成
	 */
	private void createJamAlertDialog() {
		// Create Alert Dialog Object.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Jam dialog. Scan sends ResumeJob and Cancel cancels the job on the device. The dialog is
		// stored in mDlg so doGetJobStatus can change its message and enable Scan.
		builder.setMessage(R.string.MSG_REMOTESCAN_JAMCLEAR);
		builder.setCancelable(false);
		// Scan stays disabled while the device reports STOPPED; doGetJobStatus enables it on
		// SCANNED.
		builder.setPositiveButton(getString(R.string.scan_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// スキャンボタンクリック時
				doResumeJob();
			}
		});
		// Cancel stops job polling and sets isStop before doCancelJob tears down the context and
		// session.
		builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// スキャンキャンセル
				Log.d("ExecuteJob", "isDoingRemoteScanOrder = false change");
				jobPollingMode = EXECUTE_MODE.CANCEL;
				isStop = true;
				doCancelJob();

				mDlg = null;
			}
		});
		builder.create();

		// The positive button can only be looked up after show(), which is why mDlg is set from
		// show's return value.
		mDlg = builder.show();
		mDlg.setCanceledOnTouchOutside(false);
	}

	/**
	 * ジョブ再開(Resume)リクエストをスレッドで実行
	 */
	private void doResumeJob() {
		// Resumes a stopped job with the current size, resolution, send size, exposure and
		// rotation, mapped the same way as in ExecuteJob. The request runs on a thread that this
		// UI thread joins without a time limit. On success, polling (still running) reports the
		// next status. OriginalNotDetected asks whether to try again, and transport failures end
		// the job.
		if(mProgressDialog == null){
			createScanningDialog();
		}

		// The scanning dialog is restored before the request so the user sees progress while the
		// thread runs.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				RemoteScanSession instance = RemoteScanSession.getInstance();
				PrinterData printerData = getSelectedScannerData();

				ResumeJob resumeJob = new ResumeJob();

				FromOwnToMfpInetAddressInfo from_own_to_mfp_inet_address_info =
					Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd(), printerData.getIsWifiDirect());
				// Without an MFP address no request is sent, and the error branch below treats it
				// as a transport failure.
				if (null != from_own_to_mfp_inet_address_info.getMfpAddress()) {	// IPv4/v6アドレス決定
					String address_string = from_own_to_mfp_inet_address_info.getMfpAddress().getHostAddress();
					// IPv6の場合、かぎ括弧付ける
					if (from_own_to_mfp_inet_address_info.getMfpAddress() instanceof Inet6Address) {
						address_string = "[" + address_string + "]";
					}
					resumeJob.setRequestUrl(address_string, Integer.parseInt(printerData.getremoteScanPort()));

					ResumeJobRequestOption reqest_opt = new ResumeJobRequestOption();
					reqest_opt.setJobId(instance.getJobId());
					// As in ExecuteJob, the exposure level is always sent and the exposure mode
					// only when the level is non-zero.
					reqest_opt.setExposureLevel(Integer.toString(instance.getExposureLevel()));
					if (instance.getExposureLevel() != 0) {
						reqest_opt.setExposureMode(instance.getExposureMode());
					}

					SharedPreferences preferenceS = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
					CustomSizeDataManager customSizeDataManager = new CustomSizeDataManager(preferenceS);
					// The size mapping must match remoteScanStartSecond so the resumed pages use
					// the same format: "manual" with millimetres for custom and preset sizes.
					if ("CustomSize1".equals(instance.getOriginalSize())
							|| "CustomSize2".equals(instance.getOriginalSize())
							|| "CustomSize3".equals(instance.getOriginalSize())
							|| "CustomSize4".equals(instance.getOriginalSize())
							|| "CustomSize5".equals(instance.getOriginalSize())) {
						CustomSizeData csd = customSizeDataManager.getCustomSizeForIndex(customSizeDataManager.getCustomSizeIndexForKey(instance.getOriginalSize()));

						// Custom sizes go as "manual" with millimetre values converted from inches
						// and eighths when needed.
						reqest_opt.setOriginalSize("manual");

						if ("0".equals(csd.getunit())) {
							reqest_opt.setManualSizeX(csd.gethorizontalMillimeter());
							reqest_opt.setManualSizeY(csd.getverticalMillimeter());
						} else {
							// inチからmmに変換
							float horizontalIn = Float.parseFloat(csd.gethorizontalInch()) + Float.parseFloat(csd.gethorizontalInchFraction())/8;
							float verticalIn = Float.parseFloat(csd.getverticalInch()) + Float.parseFloat(csd.getverticalInchFraction())/8;

							int horizontalMm = Math.round(horizontalIn * 25.4F);
							int verticalMm = Math.round(verticalIn * 25.4F);

							reqest_opt.setManualSizeX(Integer.toString(horizontalMm));
							reqest_opt.setManualSizeY(Integer.toString(verticalMm));
						}
					}
					else if ("MeishiSize".equals(instance.getOriginalSize())) {
						reqest_opt.setOriginalSize("manual");
						reqest_opt.setManualSizeX("91");
						reqest_opt.setManualSizeY("55");
					}
					else if ("LSize".equals(instance.getOriginalSize())) {
						reqest_opt.setOriginalSize("manual");
						reqest_opt.setManualSizeX("89");
						reqest_opt.setManualSizeY("127");
					}
					else if ("2LSize".equals(instance.getOriginalSize())) {
						reqest_opt.setOriginalSize("manual");
						reqest_opt.setManualSizeX("178");
						reqest_opt.setManualSizeY("127");
					}
					else if ("CardSize".equals(instance.getOriginalSize())) {
						reqest_opt.setOriginalSize("manual");
						reqest_opt.setManualSizeX("86");
						reqest_opt.setManualSizeY("54");
					}
					else {
						reqest_opt.setOriginalSize(instance.getOriginalSize());
					}

					// Compact and priority-black PDF again force resolution "300".
					if (instance.getIsHighCompressionPdf() ||
								instance.getIsPriorityBlackPdf()) {
						reqest_opt.setResolution("300");
					} else {
						reqest_opt.setResolution(instance.getResolution());
					}
					// The same sizes that forced send size auto at submit time force it here.
					if ("long".equals(instance.getOriginalSize()) ||
							"japanese_postcard_a6".equals(instance.getOriginalSize()) ||
							"business_card".equals(instance.getOriginalSize()) ||
							"photo_l".equals(instance.getOriginalSize()) ||
							"MeishiSize".equals(instance.getOriginalSize()) ||
							"LSize".equals(instance.getOriginalSize()) ||
							"2LSize".equals(instance.getOriginalSize()) ||
							"CardSize".equals(instance.getOriginalSize()) ||
							"CustomSize1".equals(instance.getOriginalSize()) ||
							"CustomSize2".equals(instance.getOriginalSize()) ||
							"CustomSize3".equals(instance.getOriginalSize()) ||
							"CustomSize4".equals(instance.getOriginalSize()) ||
							"CustomSize5".equals(instance.getOriginalSize())) {
						reqest_opt.setSendSize("auto");
					}
					else {
						reqest_opt.setSendSize(instance.getSendSize());
					}

					// Rotation from the session, as sent with the job.
					reqest_opt.setRotation(instance.getRotation());

					resumeJob.setGetParameter(reqest_opt);

					// On success nothing is shown; doGetJobStatus is still polling and reacts to
					// the next status.
					if (resumeJob.executeEosa()) {
						return;
					}
				}

				// A device-side error with a resolved address reaches the first branch; network
				// errors, parse errors and a missing address reach the second.
				if (!resumeJob.getIsNetworkError()
						&& !resumeJob.getIsXmlParseError()
						&& from_own_to_mfp_inet_address_info.getMfpAddress() != null) { // ネットワークエラー、XMLパースエラーも無い場合
					// Only the OriginalNotDetected code reaches the prompt, since that code also
					// passes the three other tests. Any other device error code shows nothing and
					// leaves the job as it is.
					if (!"InvalidArgs".equals(resumeJob.getErrorCode())
							&& !"ResourceNotFound".equals(resumeJob.getErrorCode())
							&& !"OperationFailed".equals(resumeJob.getErrorCode())
							&& "OriginalNotDetected".equals(resumeJob.getErrorCode())) { // 原稿無しエラー
						// エラー時処理
						mHandler.post(new Runnable() {
							public void run() {
								// 原稿未検知、再スキャン確認
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								builder.setMessage(R.string.MSG_REMOTESCAN_ORIGINALNOTDETECTED_CONFIRM);
								builder.setCancelable(false);
								builder.setPositiveButton(getString(R.string.scan_msg), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									// スキャンボタンクリック時
									doResumeJob();
									}
								});
								builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									// スキャンキャンセル
									jobPollingMode = EXECUTE_MODE.CANCEL;
									isStop = true;
									doCancelJob();
									}
								});

								builder.create();
								builder.show().setCanceledOnTouchOutside(
										false);

								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}

								if (mDlg != null) {
									mDlg.dismiss();
									mDlg = null;
								}
							}
						});
					}
				} else { // ネットワークエラー、XMLパースエラー、アドレス未決定時
					// エラー時処理
					mHandler.post(new Runnable() {
						public void run() {
							// A transport failure ends the job: polling stops, the context is
							// disabled and the session released, both dialogs close, and a
							// scan-failed message appears.
							jobPollingMode = EXECUTE_MODE.CANCEL;
							isStop = true;
							setDeviceContextFalseForce();
							releaseUISessionIdForce();
							// スキャン中エラー表示
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ScanStartActivity.this);
							// スキャン失敗
							builder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
							builder.setCancelable(false);
							builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// OKボタンクリック時
									mMaskBackKey = false;
									if(setDenyNfcTrue) {
										NFCAcceptedDialogActivity.setDenyNfc(false);
										setDenyNfcTrue = false;
									}
									doGetDeviceStatus();
								}
							});
							builder.create();
							builder.show().setCanceledOnTouchOutside(false);

							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}

							if (mDlg != null) {
								mDlg.dismiss();
								mDlg = null;
							}
						}
					});
				}
			}
		});
		thread.start();
		// The UI thread waits here until the resume request finishes.
		try {
			thread.join();
		} catch (InterruptedException e) {}

		// The jam dialog was closed by its own Scan click, so only the reference is cleared.
		mDlg = null;
	}

	/**
	 * プロファイル登録を開始す
	 */
	private void startProfileAdd() {
		// Registers the scan profile on the device for the plain scan path. The worker sets
		// mProfileResultId and then dismisses the progress dialog, and the dismiss listener
		// switches on that value. 1 starts the FTP receive, 2 asks to update an existing profile,
		// 6 reports a busy scanner, -2 reports a missing own address, and anything else reports a
		// failed registration.
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final AlertDialog.Builder subAdb = new AlertDialog.Builder(this);

		// The dismiss listener below is the only place that reads the result, so every worker path
		// must dismiss the dialog, including early returns.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_REG_PROFILE));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// Code comments mark 1 as success, 6 as scanner busy, 2 as an existing profile and -2 as
		// no own address; the default case also covers -1 (no device address).
		mProgressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Show Result.
						switch (mProfileResultId) {
						// Registration succeeded, so the FTP server starts and waits for the
						// device to send files.
						case 1: // 登録成功
							// Success starts the FTP receive and its progress dialog.
							startScanTask();
							break;

						// Scanner busy: the message is shown and the back mask and NFC block are
						// lifted on OK.
						case 6: // スキャナー処理中
							adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR_SCANNER_PROCESSING));

							adb.setCancelable(false);
							adb.setPositiveButton(
									getString(R.string.ok_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											mMaskBackKey = false;
											if(setDenyNfcTrue) {
												NFCAcceptedDialogActivity.setDenyNfc(false);
												setDenyNfcTrue = false;
											}
										}
									});
							adb.create();
							adb.show().setCanceledOnTouchOutside(false);
							break;

						// The profile exists already. When the stored profile allows changes it is
						// updated at once; otherwise the user is asked first.
						case 2: // 既存プロファイルの更新確認
							// With the modify flag set, the profile is updated without asking.
							if (mProfileData.getisModify()) {
								startProfileMod();
							} else {
								adb.setMessage(getString(R.string.MSG_UPDATE_CONFIRM));

								adb.setCancelable(false);
								adb.setPositiveButton(
										getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												startProfileMod();
											}
										});
								adb.setNegativeButton(
										getString(R.string.cancel_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Declining the update ends the flow with the
												// scan-cancel message.
												subAdb.setMessage(getString(R.string.MSG_SCAN_CANCEL));

												subAdb.setCancelable(false);
												subAdb.setPositiveButton(
														getString(R.string.ok_msg),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																mMaskBackKey = false;
																if(setDenyNfcTrue) {
																	NFCAcceptedDialogActivity.setDenyNfc(false);
																	setDenyNfcTrue = false;
																}
															}
														});
												subAdb.create();
												subAdb.show()
														.setCanceledOnTouchOutside(
																false);
											}
										});
								adb.create();
								adb.show().setCanceledOnTouchOutside(false);
							}
							break;

						// Own address unknown: a message is shown and the scan ends.
						case -2: // 自端末のアドレス未決定
							adb.setMessage(getString(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR));

							adb.setCancelable(false);
							adb.setPositiveButton(
									getString(R.string.ok_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											mMaskBackKey = false;
											if(setDenyNfcTrue) {
												NFCAcceptedDialogActivity.setDenyNfc(false);
												setDenyNfcTrue = false;
											}
										}
									});
							adb.create();
							adb.show().setCanceledOnTouchOutside(false);
							break;
						// Any other code, including -1 for an unresolved device address, gives the
						// generic registration error.
						default:
							adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR));

							adb.setCancelable(false);
							adb.setPositiveButton(getString(R.string.ok_msg),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									mMaskBackKey = false;
									if(setDenyNfcTrue) {
										NFCAcceptedDialogActivity.setDenyNfc(false);
										setDenyNfcTrue = false;
									}
								}
							});
							adb.create();
							adb.show().setCanceledOnTouchOutside(false);
							break;
						}
					}
				});

		// Show Dialog.
		mProgressDialog.show();

		// The worker resolves both addresses, calls HttpManager.addProfile with the profile name,
		// search string, FTP credentials and own address, and then dismisses the dialog to hand
		// over the result.
		mScanTask = new Thread(new Runnable() {
			@Override
			public void run() {
				// 端末とプリンタのアドレスを取得
				PrinterData printer_data = getSelectedScannerData();

				FromOwnToMfpInetAddressInfo from_own_to_mfp_inet_address_info =
					Common.getFromOwnToMfpInetAddressInfo(printer_data.getipAdd(), printer_data.getIsWifiDirect());
				// -2 and -1 mark a missing own address and a missing device address before any
				// HTTP call.
				if (null == from_own_to_mfp_inet_address_info.getOwnAddress()) {	// 自分のIPv4/v6アドレス未決定
					mProfileResultId = -2;
					mProgressDialog.dismiss();

					return;
				}
				// No device address gives -1, which takes the default error message.
				if (null == from_own_to_mfp_inet_address_info.getMfpAddress()) {	// MFPのIPv4/v6アドレス未決定
					mProfileResultId = -1;
					mProgressDialog.dismiss();

					return;
				}
				String  mfp_address_string = from_own_to_mfp_inet_address_info.getMfpAddress().getHostAddress();
				// IPv6の場合、かぎ括弧付ける
				if (from_own_to_mfp_inet_address_info.getMfpAddress() instanceof Inet6Address) {
					mfp_address_string = "[" + mfp_address_string + "]";
				}

				// HttpManager talks to the device at the bracketed address when it is IPv6.
				HttpManager httpManager = new HttpManager(mfp_address_string);

				// The own address is passed through Common.trimScopeID so the device gets a host
				// address it can use for FTP.
				mProfileResultId = httpManager
						.addProfile(
								mProfileData.getprofileName(),
								mProfileData.getserchString(),
								Common.PROFILE_POST_USER_AUTH.USERA_VALID,
								mFtpUserName,
								mFtpUserPassword,
								Common.trimScopeID(from_own_to_mfp_inet_address_info.getOwnAddress().getHostAddress())
								);

				// A result of 2 is retried once with the same arguments. Only a second 2 leads to
				// the update confirmation.
				if (2 == mProfileResultId) {
					mProfileResultId = httpManager
							.addProfile(
									mProfileData.getprofileName(),
									mProfileData.getserchString(),
									Common.PROFILE_POST_USER_AUTH.USERA_VALID,
									mFtpUserName,
									mFtpUserPassword,
									Common.trimScopeID(from_own_to_mfp_inet_address_info.getOwnAddress().getHostAddress())
									);
				}

				// Dismissing here hands the result to the listener above.
				mProgressDialog.dismiss();
			}
		});
		// mScanTask always holds the worker started last; earlier workers are not joined.
		mScanTask.start();
	}

    /**
     * Updates an existing device profile with this scan's FTP credentials and own address. The
     * result is handled like a registration: 1 starts the FTP receive, -2 reports the own address,
     * 4 reports a busy scanner, and anything else reports an error.
     */
    private void startProfileMod() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);

        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgressDialog.setMessage(this.getString(R.string.MSG_DEL_PROFILE));
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        // The dismiss listener reads mProfileResultId, which the worker sets before dismissing.
        this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The code comments here mark 4 as scanner busy; -1 (no device address) takes the
                // default message.
                switch (ScanStartActivity.this.mProfileResultId) {
                    // own address could not be obtained
                    case -2:
                        adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR));
                        adb.setCancelable(false);
                        adb.setPositiveButton(
                                ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                        break;
                    // profile registered
                    case 1:
                        // A successful update continues exactly like a new registration.
                        ScanStartActivity.this.startScanTask();
                        break;
                    // 4 selects the busy message; anything else, including -1, gives the generic
                    // registration error.
                    default:
                        // 4: scanner is busy
                        if (4 == ScanStartActivity
                                .this.mProfileResultId) {
                            // 4 is the busy code for update results.
                            adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_REG_PROFILE_ERR_SCANNER_PROCESSING));
                        } else {
                            adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_REG_PROFILE_ERR));
                        }
                        adb.setCancelable(false);
                        adb.setPositiveButton(
                                ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                        break;
                }

            }
        });
        this.mProgressDialog.show();
        // Same address checks as startProfileAdd, then HttpManager.modProfile with the same
        // arguments.
        this.mScanTask = new Thread(new Runnable() {
            @Override
            public void run() {
                PrinterData selectData = ScanStartActivity.this.getSelectedScannerData();
                FromOwnToMfpInetAddressInfo network = Common.getFromOwnToMfpInetAddressInfo(
                        selectData.getipAdd(),
                        selectData.getIsWifiDirect()
                );
                // No own address: -2, then the dialog is dismissed to report it.
                if (null == network.getOwnAddress()) {
                    ScanStartActivity.this.mProfileResultId = -2;
                    ScanStartActivity.this.mProgressDialog.dismiss();
                    return;
                }
                if (null == network.getMfpAddress()){
                    ScanStartActivity.this.mProfileResultId = -1;
                    ScanStartActivity.this.mProgressDialog.dismiss();
                    return;
                }

                String strMfpAddress = network.getMfpAddress().getHostAddress();
                if (network.getMfpAddress() instanceof Inet6Address) {
                    strMfpAddress = "[" + strMfpAddress + "]";
                }

                // The dialog text changes from the delete message to the registration message once
                // the addresses are known.
                ScanStartActivity.this.updateMessage(ScanStartActivity.this.getString(R.string.MSG_REG_PROFILE));
                HttpManager http = new HttpManager(strMfpAddress);
                // The result code reaches the dismiss listener above through mProfileResultId.
                ScanStartActivity.this.mProfileResultId = http.modProfile(
                        ScanStartActivity.this.mProfileData.getprofileName(),
                        ScanStartActivity.this.mProfileData.getserchString(),
                        Common.PROFILE_POST_USER_AUTH.USERA_VALID,
                        ScanStartActivity.this.mFtpUserName,
                        ScanStartActivity.this.mFtpUserPassword,
                        Common.trimScopeID(network.getOwnAddress().getHostAddress())
                );
                // The dismiss triggers the result handling on the UI thread.
                ScanStartActivity.this.mProgressDialog.dismiss();
            }
        }
        );
        this.mScanTask.start();
    }

    /**
     * Deletes the device profile after a plain scan when the profile's delete flag is set. The
     * worker waits 2 seconds, calls HttpManager.delProfile with the profile name and dismisses the
     * dialog. Either result then shows the scan outcome, and success opens the preview.
     */
    private void startProfileDel() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);

        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgressDialog.setMessage(getString(R.string.MSG_DEL_PROFILE));
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // 1 means the profile was deleted; anything else is a deletion error, with 4
                // giving the busy text.
                switch (ScanStartActivity.this.mProfileResultId) {
                    // profile deleted
                    case 1:
                        // Initial value, overwritten by the selection below.
                        String message = ScanStartActivity.this.getString(R.string.MSG_SCAN_CANCEL);
                        // The same selection as in doGetJobStatus. The cancel message wins when
                        // the scan was cancelled or failed without a no-file cause; the no-file
                        // message appears only for isNonFile without isScanCanceled.
                        if (isStop || isError || isNonFile) {
                            if (isScanCanceled || isNonFile != true) {
                                message = ScanStartActivity.this.getString(R.string.MSG_SCAN_CANCEL);
                            } else {
                                message = ScanStartActivity.this.getString(R.string.MSG_NO_SCAN_FILE);
                            }
                        } else {
                            message = ScanStartActivity.this.getString(R.string.MSG_SCAN_COMPLETE);
                        }
                        adb.setMessage(message);
                        adb.setCancelable(false);
                        adb.setPositiveButton(ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                        // Failures only close the dialog; a clean scan opens the
                                        // preview.
                                        if (isStop || isError || isNonFile) {

                                        } else {
                                            ScanStartActivity.this.sendNextActivity();
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                        break;
                    default:
                        // 4: scanner is busy
                        if (4 == ScanStartActivity
                                .this.mProfileResultId) {
                            adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_DEL_PROFILE_ERR_SCANNER_PROCESSING));
                        } else {
                            adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_DEL_PROFILE_ERR));
                        }
                        adb.setCancelable(false);
                        adb.setPositiveButton(
                                ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                        // Even when deletion fails, a clean scan still opens the
                                        // preview. A no-file result shows its own message, and any
                                        // other failure shows the cancel message.
                                        if (!ScanStartActivity.this.isStop && !ScanStartActivity.this.isError && !ScanStartActivity.this.isNonFile) {
                                            ScanStartActivity.this.sendNextActivity();
                                        } else if (ScanStartActivity.this.isNonFile) {
                                            if (ScanStartActivity.this.isScanCanceled) {
                                                Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
                                            } else {
                                                Common.showSimpleAlertDialog(R.string.MSG_NO_SCAN_FILE, ScanStartActivity.this);
                                            }
                                        } else {
                                            Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                        break;
                }
            }
        });
        this.mProgressDialog.show();
        // The worker waits before deleting the profile.
        this.mScanTask = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 2 seconds before sending the delete request.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                PrinterData selectData = ScanStartActivity.this.getSelectedScannerData();
                FromOwnToMfpInetAddressInfo network = Common.getFromOwnToMfpInetAddressInfo(
                        selectData.getipAdd(),
                        selectData.getIsWifiDirect()
                );

                // No device address gives -1, which takes the deletion error path.
                if (null == network.getMfpAddress()){
                    ScanStartActivity.this.mProfileResultId = -1;
                    ScanStartActivity.this.mProgressDialog.dismiss();
                    return;
                }

                String strMfpAddress = network.getMfpAddress().getHostAddress();
                if (network.getMfpAddress() instanceof Inet6Address) {
                    strMfpAddress = "[" + strMfpAddress + "]";
                }

                HttpManager http = new HttpManager(strMfpAddress);
                // The result reaches the dismiss listener through mProfileResultId.
                ScanStartActivity.this.mProfileResultId = http.delProfile(ScanStartActivity
                        .this.mProfileData.getprofileName());
                ScanStartActivity.this.mProgressDialog.dismiss();
            }
        }
        );
        this.mScanTask.start();
    }

    /**
     * Runs the plain FTP receive after the profile is registered. It clears stray files in the
     * base directory and shows a progress dialog with a cancel button. The worker runs scanData
     * until the device's FTP session ends, then converts the received files. The dismiss listener
     * shows the outcome or deletes the profile first.
     */
    private void startScanTask() {

        final AlertDialog.Builder adb = new AlertDialog.Builder(this);

        // 前回の受信データが残っていた場合は削除
        for (File file : new File(mFtpServerStoreBaseDir).listFiles()) {
            // Only regular files in the base directory are deleted; the receive directory itself
            // is kept.
            if (file.isFile()) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
        }

        String message = null;
        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // NovaLight devices get their own wait text; other devices show the profile name and
        // search string so the user can pick them on the panel.
        if (getSelectedScannerData().getIsNovaLight()) {
            message = getString(R.string.MSG_WAIT_SCAN_NOVALIGHT);
        } else {
            message = getString(R.string.MSG_WAIT_SCAN);
            message += "\r\n";
            message += String.format(
                    getString(R.string.profilename_msg),
                    this.mProfileData.getprofileName()
            );
            message += "\r\n";
            message += String.format(
                    getString(R.string.searchstring_msg),
                    this.mProfileData.getserchString()
            );
        }
        this.mProgressDialog.setMessage(message);

        // Not cancelable by back key or touch; only the Cancel button stops the wait.
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setCanceledOnTouchOutside(false);

        // Cancel closes the dialog and sets isStop, which ends scanData's loop and skips
        // conversion.
        this.mProgressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog runs the dismiss listener below. With isStop set,
                        // that gives the cancel message path.
                        dialog.cancel();
                        isStop = true;
                    }
                }
        );
        // Runs on every dismiss, whether from Cancel or from the worker. A server start error
        // shows its message first, then the profile is deleted when configured. Otherwise the
        // profile is deleted or the result shown directly.
        this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // If the server never started, the error comes first; profile deletion, when
                // configured, runs after OK.
                if (isServerInitError) {
                    adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_FTP_SERVER_INIT_ERROR));
                    adb.setCancelable(false);
                    adb.setPositiveButton(
                            ScanStartActivity.this.getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // プロファイル削除
                                    if (ScanStartActivity.this.mProfileData.getisDelete()) {
                                        ScanStartActivity.this.startProfileDel();
                                    }
                                }
                            });
                    adb.create();
                    adb.show().setCanceledOnTouchOutside(false);
                } else {
                    // プロファイル削除
                    if (ScanStartActivity.this.mProfileData.getisDelete()) {
                        // startProfileDel shows the outcome after deletion, so no message is shown
                        // here.
                        ScanStartActivity.this.startProfileDel();
                    } else {
                        String message = ScanStartActivity.this.getString(R.string.MSG_SCAN_CANCEL);
                        // The message choice is the same as in startProfileDel; a clean scan opens
                        // the preview on OK.
                        if (isStop || isError || isNonFile) {
                            if (isScanCanceled || isNonFile != true) {
                                message = ScanStartActivity.this.getString(R.string.MSG_SCAN_CANCEL);
                            } else {
                                message = ScanStartActivity.this.getString(R.string.MSG_NO_SCAN_FILE);
                            }
                        } else {
                            message = ScanStartActivity.this.getString(R.string.MSG_SCAN_COMPLETE);
                        }
                        adb.setMessage(message);
                        adb.setCancelable(false);
                        adb.setPositiveButton(
                                ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                        if (isStop || isError || isNonFile) {

                                        } else {
                                            ScanStartActivity.this.sendNextActivity();
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                    }
                }
            }
        });
        // The dialog must be showing before the worker can update or dismiss it.
        this.mProgressDialog.show();

        // scanData blocks this worker until the FTP session ends, fails or is stopped.
        this.mScanTask = new Thread(new Runnable() {
            @Override
            public void run() {
                // The FTP server runs inside this call until the device sends QUIT, reports an
                // error, or isStop is set.
                ScanStartActivity.this.scanData();
                // No server: the dialog is dismissed at once and the listener shows the start
                // error.
                if (isServerInitError) {
                    ScanStartActivity.this.mProgressDialog.dismiss();
                    return;
                }

                // ファイル選択処理
                if (!isError && !isStop) {

                    // The progress text changes while files are converted.
                    ScanStartActivity.this.updateMessage(ScanStartActivity.this.getString(R.string.MSG_SCAN_MAKEFILE));

                    File rootDir = new File(ScanStartActivity.this.mFtpServerStoreDir);
                    ArrayList<String> pathFileList = new ArrayList<String>();

                    // Same filtering as the remote path: regular files that checkFiletype does not
                    // report as NON or OTHER.
                    File[] files = FileSortUtil.listSortedFiles(rootDir);
                    for (File file : files) {
                        if (file.isFile() && Common.FILE_TYPE.NON != Common
                                .checkFiletype(file.getAbsolutePath()) && Common.FILE_TYPE.OTHER != Common.checkFiletype(file.getAbsolutePath())) {
                            pathFileList.add(file.getAbsolutePath());
                        }
                    }
                    // No files at all counts as a cancelled scan.
                    if (files.length == 0) {
                        isScanCanceled = true;
                    }
                    int fileSize = pathFileList.size();
                    // Nothing usable sets both isNonFile and isError, which selects the no-file or
                    // cancel message.
                    if (0 == fileSize) {
                        isNonFile = true;
                        isError = true;
                    } else {
                        for (int i = 0; i < fileSize; i++) {
                            try {
                                ArrayList<String> createPictureList = new ArrayList<String>();
                                int result = 0;
                                try {
                                    // -1 marks a failed conversion and -6 a file from which no
                                    // page could be made.
                                    result = Common.createTempPictureGroup(
                                            pathFileList.get(i),
                                            createPictureList,
                                            true,
                                            true,
                                            ScanStartActivity.this.mFtpServerStoreDir,
                                            mContext, true, false
                                    );
                                } catch (ForceCloseException e) {
                                    // A forced close of the converter resets
                                    // ConvertJpeg.forceClose for later conversions and counts the
                                    // file as successful.
                                    ConvertJpeg.forceClose = false;
                                    result = 0;
                                }
                                // -1 is a failed conversion.
                                if (-1 == result) {
                                    isError = true;
                                } else if (-6 == result) {
                                    // no page could be made from the file
                                    isNonFile = true;
                                    isError = true;
                                }
                            } catch (IOException e1) {
                                isError = true;
                            }
                        }
                    }
                }

                // The cancel button is hidden once conversion is done.
                if (!isStop) {
                    ScanStartActivity.this.delbuttonupdateMessage(
                            ScanStartActivity.this.getString(R.string.MSG_DID_SCAN)
                    );
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // A cancelled scan already dismissed the dialog through its button, so it is
                // dismissed here only when not stopped.
                if (!isStop) {
                    ScanStartActivity.this.mProgressDialog.dismiss();
                }
            }
        });
        this.mScanTask.start();
    }

    /**
     * Runs the FTP server for one scan and blocks until it ends. FTPDaemon.startServer receives
     * the port, credentials, receive directory, own address and a charset chosen by the app
     * language. The listener status is read every 100 ms: "STOR" updates the progress text,
     * "ERROR" records a failure, and "QUIT" or a completed server ends the wait. The server is
     * stopped once the loop ends.
     */
    private void scanData() {
        PrinterData selectData = getSelectedScannerData();
        FromOwnToMfpInetAddressInfo network = Common.getFromOwnToMfpInetAddressInfo(
                selectData.getipAdd(),
                selectData.getIsWifiDirect()
        );
        // The own address is given to the daemon, so the server binds to the interface the device
        // reaches.
        FTPDaemon sd = FTPDaemon.startServer(this.mFtpServerPort, this.mFtpUserName,
                this.mFtpUserPassword, this.mFtpServerStoreDir, network.getOwnAddress(), Common.getCharsetBylang(getString(R.string.lang)));
        // A server that cannot start sets both isServerInitError and isError. Callers read the
        // first to show the start error.
        if (sd == null) {
            this.isServerInitError = true;
            this.isError = true;
            return;
        }
        SDProcListener listen = sd.getListner();
        // isStop, set by a cancel button or an error dialog, also ends the wait.
        while (sd.isAlive() && !isStop) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            // getStatus returns the latest FTP command or state seen by the daemon.
            String command = listen.getStatus();
            // "STOR" means the device is sending a file, so the text switches to the scanning
            // message.
            if (command.equals("STOR") && !isStop) {
                updateMessage(getString(R.string.MSG_SCAN_DOING));
            }
            // "ERROR" stops the wait and marks the scan as failed.
            if (command.equals("ERROR") && !isStop) {
                isError = true;
                break;
            }
            // "QUIT" or a completed server ends the wait normally.
            if ((command.equals("QUIT") || sd.isCompleteServer()) && !isStop) {
                break;
            }
        }
        // Called on every exit from the loop, including cancel and error.
        sd.stopServer();

    }

    /**
     * Posts the text change to the UI thread. The dialog is looked up when the runnable runs, so
     * the text goes to whichever progress dialog is current then.
     */
    private void updateMessage(final String msg) {
        // Workers call this, so the change is posted to the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ScanStartActivity.this.mProgressDialog.setMessage(msg);
            }
        });
    }

    /**
     * Same as updateMessage, but also hides the cancel button; INVISIBLE keeps the button's space
     * in the layout.
     */
    private void delbuttonupdateMessage(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ScanStartActivity.this.mProgressDialog.setMessage(msg);
                ScanStartActivity.this.mProgressDialog.setCancelable(false);
                Button negativeButton = ScanStartActivity.this.mProgressDialog
                        .getButton(DialogInterface.BUTTON_NEGATIVE);
                // The button is hidden, not disabled, once conversion is done.
                negativeButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * finishAndRemoveTask also removes the task from the recent apps list, used when the screen
     * was started by NFC.
     */
    private void finishRemoveTask() {
        finishAndRemoveTask();
    }

    /**
     * アクティビティが返ってきた際のコールバック
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent decodedData){
		// Routes every child result by request code: the preview, settings, the property screens,
		// Wi-Fi settings, the NFC dialogs and the Wi-Fi Direct screens.
		if( requestCode == SCAN_FILER ) {		// スキャンプレビュー画面より
			// OK from the preview ends this screen, with the NFC variant also removing the task.
			if( resultCode == RESULT_OK ) {
				if (isNFCScan) {
                    finishRemoveTask();
                }else {
                    finish();
                }
			}else{
				// Back from the preview without OK rebuilds the remote screen, because the session
				// was released after the scan.
				PrinterData selPrinter = getSelectedScannerData();
				if (selPrinter != null && selPrinter.getIsCapableRemoteScan() && isRemoteScanOn){
					getSccanerData_Load(false, false);
				}
			}
		}else if( requestCode == SETTING_SCAN_RETURN ) {	// SSIDを再取得してスキャナ情報を更新する
			// After settings, the current SSID is read again and the scanner for it chosen again.
			// When a scanner was selected before and none is now, the user is sent back to Wi-Fi
			// Direct or NFC selection to pick one.
			Common.getSsid((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE),this,new WiFiSSIDCallback() {
				public void upateSSID(String SSIDName) {
					PrinterData preSelectPrinter = getSelectedScannerData();
					// The first argument true makes getSccanerData cancel stale work and stop the
					// loops when the stored key is still valid.
					getSccanerData(true, false, SSIDName);
					PrinterData selPrinter = getSelectedScannerData();
					// The earlier scanner no longer resolves; its Wi-Fi Direct flag decides which
					// picker opens.
					if(preSelectPrinter != null && selPrinter == null){
						if(preSelectPrinter.getIsWifiDirect()){
							wifiDirectManager = WiFiDirectManager.getInstance();
							Intent nextintent = new Intent(ScanStartActivity.this,WiFiDirectActivity.class);
							startActivityForResult(nextintent,REQUEST_WIFI_DIRECT);
						}else{
							int menuSelect = NfcConnectionDialogActivity.MENUSELECT_SCAN | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
							Intent nextintent = new Intent(ScanStartActivity.this,NfcConnectionDialogActivity.class);
							nextintent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT,menuSelect);
							startActivityForResult(nextintent,REQUEST_NFC_DIALOG);
						}
					}
				}
			});
		}else if( requestCode == COLORMODE_RETURN) {		// 設定変更後に概要表示を更新する
			// Property screens only change the session, so OK refreshes the summary without any
			// network call.
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == DOCUMENT_RETURN) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == BOTHSIDES_RETURN) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == FORMAT_RETURN) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == RESOLUTION_RETURN) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == OTHERS_RETURN) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
				getSccanerData_RemoteScanStart_ButtonEnabled();
			}
		}else if( requestCode == WIFI_SETTING) {		// Wi-Fi設定の結果を反映する
			// Runs even when the user backs out of Wi-Fi settings.
			wifiSettingResult();
		}else if( requestCode == REQUEST_NFC_FIRST || requestCode == REQUEST_NFC_DIALOG) {
			// NFC等接続オプション選択画面より
			if( resultCode == RESULT_OK ) {

				// Defaults to RETURNTYPE_SELECTEDID. A returned id selects a stored scanner.
				// Returned printer data becomes the NFC selection and is added to the stored list
				// or merged into it.
				int returnValue = decodedData.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE,NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);
				// A returned id selects a stored scanner by its key.
				if (returnValue == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID) {
					// 取得したprimaryKeyをリストのデータインデックスに変換
					mScannerPrimaryKey = decodedData.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);
					SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
					PrinterDataManager mPrinterDataManager = new PrinterDataManager(sharedPreferences);
					// スキャナーデータの取得
					mScannerIndex = mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
					// Assumes the id resolves; a -1 index would fail on get.
					mScannerData = (PrinterData) mPrinterDataManager.getInclude().get(mScannerIndex);
					mNfcScannerData = null;
				} else {
					// NFC等接続オプション選択画面を利用して取得したスキャナデータを共有する
					ParcelablePrinterData nfcScannerData = decodedData.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA);
					// Printer data from the dialog becomes the current NFC selection.
					PrinterData printerData = nfcScannerData.toPrinterData();
					setSelectedScannerDataByNfc(printerData);

				SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				PrinterDataManager mPrinterDataManager = new PrinterDataManager(sharedPreferences);
					// NFC以外から接続したものが、同じMFPをポイントしたとき、上書きする。
					int index = mPrinterDataManager.getPrinterIndexForKey(printerData.getId());
					// A new device is added. A known one is overwritten field by field;
					// PrinterDataManager.update is called with the found index plus one.
					if( index == -1 ) {		// 未登録のとき、ここに行く。
						mPrinterDataManager.add(sharedPreferences, printerData);
					}else{
						// ここに来るときは、以前からある奴だから、すべての項目を上書きしていい。
						PrinterData was = mPrinterDataManager.getPrinterForIndex(index);
						// Network and capability fields are copied from the new data; null name,
						// location and remarks become empty strings.
						was.setipAdd(printerData.getipAdd());						// IP-Address
						if( was.getName() == null ) was.setName("");
						if( was.getlocation() == null ) was.setlocation("");
						if( was.getremarks() == null ) was.setremarks("");
						was.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
						was.setremoteScanPort(printerData.getremoteScanPort());
						was.setisNovaLight(printerData.getIsNovaLight());
						was.setisNetScan(printerData.getIsNetScan());
						was.setisPrintRelease(printerData.getIsPrintRelease());
						was.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());
						was.setisAlwaysOn(printerData.getIsAlwaysOn());
						// update takes the found index plus one, the same offset used for delete
						// in onDestroy.
						index++;
						mPrinterDataManager.update(sharedPreferences, index, was);
					}
				}

				// For the in-screen NFC dialog, the capability fetch still running for the old
				// scanner is cancelled first.
				if (requestCode == REQUEST_NFC_DIALOG) {
					cancelLastThreadSession();
				}

				// A new scanner starts clean: the remote setting comes from the profile, the stage
				// goes to None, and every loop stops before the screen is rebuilt.
				SharedPreferences stringSharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				ProfileData profilesearch1st = new ProfileData(stringSharedPreferences, getString(R.string.profilesearch1st));
				isRemoteScanOn = profilesearch1st.getisSetupScannerFromTerminalside();
				// Reset so the rebuild fetches capabilities for the new device.
				jobExecuteLevel = EXECUTE_LEVEL.None;
				setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
				setLastDevicePollingMode(EXECUTE_MODE.FINISH);
				originalSizeMode = EXECUTE_MODE.FINISH;
				jobPollingMode = EXECUTE_MODE.FINISH;
				getSccanerData_Load(false, false);
			}else if( requestCode != REQUEST_NFC_DIALOG ){
				finish();
			}

		}else if( requestCode == REQUEST_WIFI_DIRECT_DIALOG || requestCode == REQUEST_WIFI_DIRECT ){
			if( resultCode == RESULT_OK ) {
				// Wi-Fi Direct接続画面から返されたMFPを選択して接続
				ParcelablePrinterData printerData = decodedData.getParcelableExtra("PRINTERDATA");
				// The Wi-Fi Direct device becomes the NFC-style selection, so it wins in
				// getSelectedScannerData.
				PrinterData data = printerData.toPrinterData();
				setSelectedScannerDataByNfc(data);
				SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				PrinterDataManager mPrinterDataManager = new PrinterDataManager(sharedPreferences);
				// NFC以外から接続したものが、同じMFPをポイントしたとき、上書きする。
				int index = mPrinterDataManager.getPrinterIndexForKey(data.getId());
				// Same merge as the NFC branch, also copying the Wi-Fi Direct flag, name and
				// address.
				if( index == -1 ) {		// 未登録のとき、ここに行く。
					mPrinterDataManager.add(sharedPreferences, data);
				}else{
					// ここに来るときは、以前からある奴だから、すべての項目を上書きしていい。
					PrinterData was = mPrinterDataManager.getPrinterForIndex(index);
					was.setipAdd(data.getipAdd());						// IP-Address
					if( was.getName() == null ) was.setName("");
					if( was.getlocation() == null ) was.setlocation("");
					if( was.getremarks() == null ) was.setremarks("");
					was.setisCapableRemoteScan(data.getIsCapableRemoteScan());
					was.setremoteScanPort(data.getremoteScanPort());
					was.setisNovaLight(data.getIsNovaLight());
					was.setisNetScan(data.getIsNetScan());
					was.setisPrintRelease(data.getIsPrintRelease());
					was.setisPrintReleaseDataReceive(data.getIsPrintReleaseDataReceive());
					was.setisAlwaysOn(data.getIsAlwaysOn());
					// The Wi-Fi Direct fields are copied too, so the stored entry stays marked and
					// onDestroy can remove it.
					was.setIsWifiDirect(data.getIsWifiDirect());
					was.setWifiDirectName(data.getWifiDirectName());
					was.setWifiDirectAddress(data.getWifiDirectAddress());
					// update takes the found index plus one.
					index++;
					mPrinterDataManager.update(sharedPreferences, index, was);
				}
				// The same reset and rebuild as after an NFC selection.
				SharedPreferences stringSharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				ProfileData profilesearch1st = new ProfileData(stringSharedPreferences, getString(R.string.profilesearch1st));
				isRemoteScanOn = profilesearch1st.getisSetupScannerFromTerminalside();
				jobExecuteLevel = EXECUTE_LEVEL.None;
				setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
				setLastDevicePollingMode(EXECUTE_MODE.FINISH);
				originalSizeMode = EXECUTE_MODE.FINISH;
				jobPollingMode = EXECUTE_MODE.FINISH;
				getSccanerData_Load(false, false);
			}else if( requestCode != REQUEST_WIFI_DIRECT ){
				finish();
			}
		}
     }

	/**
	 * Reads the SSID through Common.getSsid, stores it in Common.wifiSSIDName, and labels
	 * whichever Wi-Fi button the current layout has. The label is the Wi-Fi Direct name, the SSID,
	 * a connected-without-SSID text or a not-connected text, in that order of precedence.
	 */
	private void wifiSettingResult(){		// 現在のSSIDに合わせてWi-Fiボタンの表示を更新する。
		WifiManager mgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Common.getSsid hands the SSID to the callback; the label is set there.
		Common.getSsid(mgr,this,new WiFiSSIDCallback() {
			public void upateSSID(String s) {
				// Stored globally because onCreate and other screens look up the selected scanner
				// by this SSID.
				Common.wifiSSIDName = s;
				PrinterData printerData = getSelectedScannerData();
				// A Wi-Fi Direct scanner always shows its Wi-Fi Direct name. The remote layout's
				// button is used when remote scan is active, and the plain layout's otherwise.
				if (printerData != null && printerData.getIsWifiDirect()) {
					if (printerData.getIsCapableRemoteScan() && isRemoteScanOn) {
						Button button = (Button) findViewById(R.id.RemoteScanStart10);
						if (button != null) {
							button.setText(printerData.getWifiDirectName());
						}
					} else {
						Button button = (Button) findViewById(R.id.ScanStart4);
						if (button != null) {
							button.setText(printerData.getWifiDirectName());
						}
					}
				}else if( s != null && s.length() != 0 ){
					// A known SSID is shown as the label.
					if( printerData != null && printerData.getIsCapableRemoteScan() && isRemoteScanOn ){
						Button b = (Button)findViewById(R.id.RemoteScanStart10);
						if( b != null ){
							b.setText(s);
						}
					}else{
						Button b = (Button) findViewById(R.id.ScanStart4);
						if (b != null) {
							b.setText(s);
							//WIFIボタンを変更する。
						}
					}
                } else if( Common.checkWifiConnect(mgr)){
					// Connected but without a readable SSID shows the generic connected text.
					if( printerData != null && printerData.getIsCapableRemoteScan() && isRemoteScanOn ){
						Button b = (Button)findViewById(R.id.RemoteScanStart10);
						if( b != null ){
							b.setText(R.string.preview_print_ssid_connection);
						}
					}else {
						Button b = (Button) findViewById(R.id.ScanStart4);
						if (b != null) {
							b.setText(R.string.preview_print_ssid_connection);
							//WIFIボタンを変更する。
						}
					}
				}else{
					// Not connected shows the disconnected text.
					if( printerData != null && printerData.getIsCapableRemoteScan() && isRemoteScanOn ){
						Button b = (Button)findViewById(R.id.RemoteScanStart10);
						if( b != null ){
							b.setText(R.string.preview_print_ssid_noconnection);
						}
					}else {
						Button b = (Button) findViewById(R.id.ScanStart4);
						if (b != null) {
							b.setText(R.string.preview_print_ssid_noconnection);
							//WIFIボタンを変更する。
						}
					}
				}
			}
		});
	}

    /**
     * ScanPreviewPagerActivityのウインドウを開く処理
     */
    private void sendNextActivity(){

		// SSIDを取得
		Common.getSsid((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE),this,new WiFiSSIDCallback() {
			// When automatic device selection is on, the scanner is saved as selected for the
			// current SSID. It is saved by id for a stored scanner, or through
			// setSelectedPrinterByOverNfc otherwise. The preview then opens with the receive
			// directory as its data.
			public void upateSSID(String SSIDName) {
				// 今つながっているものをselectedとする。	セッティングも変更する。
				SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				// プロファイルの取得
				String profileKey = getString(R.string.profilesearch1st);
				ProfileData profile = new ProfileData(sharedPreferences, profileKey);
				// MFP自動選択
				if( profile.getisMfpAutoSelect() ){		// MFP自動選択がオンのときのみ、selectedを変更する。

					PrinterDataManager manager = new PrinterDataManager(sharedPreferences);
					// A stored scanner is saved by its id; an NFC or Wi-Fi Direct selection has no
					// stored id here.
					if( mScannerData != null ) {			// 今見つかっているものからSelectedをセットする。
							manager.setSelectedPrinter(sharedPreferences, mScannerData.getId(),SSIDName);
					}else{
						manager.setSelectedPrinterByOverNfc(sharedPreferences,SSIDName);
					}
				}
				// The preview reads files from the receive directory given as the intent data.
				Intent intent = new Intent(mContext, ScanPreviewPagerActivity.class);
				// The receive directory path is passed as the intent's data URI.
				Uri uri = Uri.parse(mFtpServerStoreDir);
				intent.setData(uri);

				// isStartActivity keeps onUserLeaveHint from treating the preview as the user
				// leaving.
				isStartActivity = true;
				startActivityForResult(intent, SCAN_FILER );
			}
		});
	}

    /**
     * パーミッションリクエスト送信
     */
    private void requestStoragePermission() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_STORAGE.
        this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }


    /**
     * パーミッション返却(WRITE_EXTERNAL_STORAGE)処理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Granted: does the same as sendNextActivity. Denied with the rationale no longer offered:
        // opens this app's system settings page so the user can grant it there.
        switch (requestCode) {
            case REQUEST_STORAGE: {
                // Exactly one result that is PERMISSION_GRANTED counts as granted.
                if ((grantResults.length == 1)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					Common.getSsid((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE),this,new WiFiSSIDCallback() {
						public void upateSSID(String SSIDName) {
							// 今つながっているものをselectedとする。	セッティングも変更する。
							SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
							// プロファイルの取得
							String profileKey = getString(R.string.profilesearch1st);
							ProfileData profile = new ProfileData(sharedPreferences, profileKey);
							// MFP自動選択
							if( profile.getisMfpAutoSelect() ){		// MFP自動選択がオンのときのみ、selectedを変更する。

								PrinterDataManager manager = new PrinterDataManager(sharedPreferences);
								if( mScannerData != null ) {			// 今見つかっているものからSelectedをセットする。
										manager.setSelectedPrinter(sharedPreferences, mScannerData.getId(),SSIDName);
								}else{
									manager.setSelectedPrinterByOverNfc(sharedPreferences,SSIDName);
								}
							}
							Intent intent = new Intent(mContext, ScanPreviewPagerActivity.class);
							Uri uri = Uri.parse(mFtpServerStoreDir);
							intent.setData(uri);
							isStartActivity = true;
							startActivityForResult(intent, SCAN_FILER);
						}
					});

                }else{
					// A false rationale after a denial means the user chose not to be asked again,
					// so only the settings page can grant it now.
					boolean ret = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (ret != true){
						// 拒否して設定されている場合は設定画面に遷移する。
						Intent intent = new Intent();
						// Opens this app's details page in system settings, built from a package
						// URI.
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				}
            }
        }
        // Always forwarded, whatever request code arrives.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** スキャナー情報取得処理 */
    private void getSccanerData(final boolean isFromserchAndAdd, boolean isNfcScan, String printerID) {

    	// 保存データを準備
		SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		// The profile decides whether remote scan is on for this screen.
		String profileKey = getString(R.string.profilesearch1st);	// プロファイルの取得
		ProfileData profile = new ProfileData(sharedPreferences, profileKey);
		// True here means the kept scanner key was still valid. That happens only for calls with
		// isNfcScan false; NFC calls always get false.
		boolean isFailScannerInfo = getSccanerData_PreLoad(isNfcScan, printerID);
		// When the kept key was not valid and a scanner was picked again, remote scan follows the
		// profile setting once more.
		if (!isFailScannerInfo) {
	    	isRemoteScanOn = profile.getisSetupScannerFromTerminalside();
		}
    	// After settings, with the same scanner still valid, the pending capability fetch is
    	// cancelled and the loops are stopped before the screen is rebuilt.
    	if (isFromserchAndAdd && !isFailScannerInfo){
    		cancelLastThreadSession();
    		setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
			setLastDevicePollingMode(EXECUTE_MODE.FINISH);
			originalSizeMode = EXECUTE_MODE.FINISH;
			jobPollingMode = EXECUTE_MODE.FINISH;
    	}
    	// Read after the preload, which may have changed the selection.
    	PrinterData selectedScannerData = getSelectedScannerData();
		// The second argument is true for an NFC call with no scanner, or after settings. It hides
		// the no-scanner alert on the plain layout and is passed on as isSettingBack for the
		// remote layout.
		getSccanerData_Load(isFailScannerInfo, (isNfcScan && selectedScannerData == null) || isFromserchAndAdd);
    }

	/**
	 * スキャナデータ事前チェック処理
	 * @param isNfcPrint		NFC利用によるプリント可否、NFCから起動されたか
	 * @param currentSSID		現在のSSID
	 * @return	boolean			true : 保持していたスキャナのキーがそのまま有効 false : それ以外(NFC利用時は常にfalse)
	 * */
	private boolean getSccanerData_PreLoad(boolean isNfcPrint, String currentSSID) {
		// Works out the current stored selection. With NFC data present, or when the stored
		// selection for this SSID is NFC-selected on an NFC call, the stored fields are cleared.
		// Otherwise the kept key is checked, and when it is empty or unknown, the stored selection
		// for the SSID is used.
		boolean isFailScannerInfo = false;
		boolean isNfcScan = false;	// 本メソッド内で使用するNFC利用フラグ

		// 設定データオブジェクト取得
		SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		// mPrinterDataManager is replaced on every call, so it reflects the latest stored list.
		mPrinterDataManager = new PrinterDataManager(sharedPreferences);
		// For NFC calls, either NFC data already held or a stored NFC-selected entry for this SSID
		// makes the selection an NFC one.
		if (isNfcPrint) {
			if (mNfcScannerData != null) {
				isNfcScan = true;
				mScannerData = null;
				mScannerPrimaryKey = "";
				mScannerIndex = -1;
			} else {
				// Asks the stored data whether the selection for this SSID came from NFC.
				isNfcScan = mPrinterDataManager.getSelectedPrinterIsPrintByNfc(sharedPreferences, currentSSID);
				if (isNfcScan) {
					mScannerData = null;
					mScannerPrimaryKey = "";
					mScannerIndex = -1;
				}
			}
		}else{
			// For other calls, held NFC data still overrides the stored selection.
			if (mNfcScannerData != null) {
				isNfcScan = true;					// NFCスキャンの場合
				mScannerData = null;
				mScannerPrimaryKey = "";
				mScannerIndex = -1;
			}
		}

		// error records that the kept key was empty or unknown. The condition below also refreshes
		// mScannerIndex for a non-empty key; an empty key skips the assignment.
		boolean error = false;
		// Only a stored selection is validated; an NFC selection skips this.
		if( !isNfcScan ){
			// プリント対象機器の未正確さをチェックする。
			if( mScannerPrimaryKey.equals("") || (mScannerIndex = mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey)) == -1 ){
				// For example, an empty key, or a key whose lookup gives -1, marks the kept
				// selection as invalid.
				error = true;
			}
			// The fallback is the stored selected printer for this SSID, or nothing.
			if( error ){
				// The stored selected printer for this SSID becomes the fallback.
				PrinterData selectedPrinterData = mPrinterDataManager.getSelectedPrinter(sharedPreferences, currentSSID);
				if (selectedPrinterData != null) {
					mScannerPrimaryKey = selectedPrinterData.getId();
				} else {
					mScannerPrimaryKey = "";
				}
				if (!mScannerPrimaryKey.equals("")) {
					mScannerIndex = mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);

				} else {
					mScannerIndex = -1;
				}
			}
			// MFP選択データの取得
			if (mScannerIndex == -1) {
				// No index means no stored scanner, so data and key are cleared.
				mScannerData = null;
				mScannerPrimaryKey = "";
			} else {
				// The index comes from the key check or from the fallback above.
				mScannerData = mPrinterDataManager.getPrinterForIndexInclude(mScannerIndex);
			}
		}

		// NFC calls always return false; other calls return true only when the kept key was valid.
		if(!isNfcPrint){
			isFailScannerInfo = !error;
		}
		return isFailScannerInfo;
	}

	/** スキャナ情報取得・設定処理 */
	private void getSccanerData_Load(boolean isFailScannerInfo, boolean startPreviewActivity) {
		// Chooses the layout. The remote layout is used when the scanner can do remote scan and
		// remote scan is on; the plain layout otherwise.
		PrinterData selectedScannerData = getSelectedScannerData();
		// Remote layout only for a remote-capable scanner with remote scan on.
		if( selectedScannerData != null && selectedScannerData.getIsCapableRemoteScan() && isRemoteScanOn ){
			// リモートスキャンが可能な場合
			if (!isFailScannerInfo) {
				// A full rebuild restarts the handshake, so the stage goes back to None; a resume
				// keeps the stage.
				jobExecuteLevel = EXECUTE_LEVEL.None;
			}
			getSccanerData_RemoteScanStart(isFailScannerInfo, startPreviewActivity);
		}else{
			// リモートスキャンが不可な場合
			jobExecuteLevel = EXECUTE_LEVEL.None;
			// The plain layout has no handshake, so the stage is always None.
			getSccanerData_ScanStart(startPreviewActivity);
		}
	}

	/** スキャナ情報取得・スキャン設定画面設定処理 */
	private void getSccanerData_ScanStart(boolean startPreviewActivity) {
		// ビューの生成
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated again on every call, replacing the previous content and its
		// buttons.
		View view = inflater.inflate(R.layout.scanstart, null, false);
		setContentView(view);
		setTitle(getString(R.string.scan_title));
		// Shows "" (two quote marks) when no scanner is selected.
		mScannerName = "\"\"";
		final PrinterData selPrinter = getSelectedScannerData();	// スキャナ・データの取得
		if( selPrinter != null ){
			// The scanner name in quotes goes into the start_scan title.
			mScannerName = "\"" + selPrinter.getnameWithoutPrefix() + "\"";
			setTitle(String.format(getString(R.string.start_scan), mScannerName));
			// The label next to the Wi-Fi button says Wi-Fi Direct or Wi-Fi to match the scanner.
			if(selPrinter.getIsWifiDirect()) {
                ((TextView)findViewById(R.id.txtSsid)).setText(R.string.wifi_direct_item);
            } else {
                ((TextView)findViewById(R.id.txtSsid)).setText(R.string.wifi_item);
            }
		}else{
			// With no scanner, the title shows the scanner-select text.
			setTitle(getText(R.string.scanstart_item4));
			// The alert is hidden when true was passed, such as after settings or on an NFC start
			// without a scanner.
			if( startPreviewActivity == false) {
				Common.showSimpleAlertDialog(R.string.MSG_NO_SCANNER, this);
			}
		}
		// ボタン設定
		getSccanerData_ScanStart_Button();
		// ボタン活性・非活性設定
		if( selPrinter != null && !selPrinter.getIsNetScan() ){
			// A scanner without NetScan support disables the scan button and shows "not supported"
			// as both label and title.
			Button b = (Button)findViewById(R.id.ScanStart1);
			if( b != null ){
				b.setEnabled(false);
				b.setText(R.string.button_scan_not_supported);
				b.setTextColor(Color.WHITE);
				setTitle(R.string.button_scan_not_supported);
			}
		}
		// NFCから起動された場合の表示設定
		if (isNFCScan) {
			// Started from NFC: the scanner picker and name are hidden, since the scanner is
			// fixed.
			setScanStart_Button_NFCScan();
		}
	}

	/** スキャナ情報取得・NFCからのスキャン時のUI設定 */
	private void setScanStart_Button_NFCScan() {
		// NFCからの起動の場合ScanStart2ボタンとマシン名表示欄は表示しないように
		View scannerProtciolView = findViewById(R.id.ScanStart2);
		// Both views are looked up by id and hidden only if present.
		if (scannerProtciolView != null) {
			scannerProtciolView.setVisibility(View.GONE);
		}
		View machineNameView = findViewById(R.id.txtScannerName);
		if (machineNameView != null) {
			machineNameView.setVisibility(View.GONE);
		}
	}

	/**
	 * スキャナーの操作ボタンの設定に関する処理
	 */
	private void getSccanerData_ScanStart_Button() {
		//トップ画面の各ボタンの処理設定
		View btnScan1 = findViewById(R.id.ScanStart1);
		// Listeners are set on every rebuild because the layout is inflated each time.
		if (null != btnScan1) {
			btnScan1.setOnClickListener(this);
		}

		Button btnScan2 = (Button)findViewById(R.id.ScanStart2);
		if (null != btnScan2) {
			btnScan2.setOnClickListener(this);
		}

		View btnScan3 = findViewById(R.id.ScanStart3);
		if (null != btnScan3) {
			btnScan3.setOnClickListener(this);
		}

		Button btnScan4 = (Button)findViewById(R.id.ScanStart4);
		if (null != btnScan4) {
			btnScan4.setOnClickListener(this);
		}

		View scannerNameText = findViewById(R.id.txtScannerName);
		View remoteScanModeLayout = findViewById(R.id.fraRemoteScanMode);

		PrinterData data = getSelectedScannerData();
		// With a scanner selected, scan and settings are enabled and the picker shows its name.
		// The remote toggle row appears only for remote-capable scanners.
		if (data != null) {
			//スキャナーが選ばれている場合の処理
			// 初期ボタンを表示
			if (null != btnScan1)
				btnScan1.setEnabled(true);
			if (null != btnScan2) {
				btnScan2.setEnabled(true);
				btnScan2.setText("\"" + data.getnameWithoutPrefix() + "\"");
			}
			if (null != scannerNameText)
				scannerNameText.setEnabled(true);
			if (null != btnScan3)
				btnScan3.setEnabled(true);
			
			// The remote scan toggle row is shown only when the device reports remote scan
			// support.
			if (null != remoteScanModeLayout) {
				if (data.getIsCapableRemoteScan()) {
					remoteScanModeLayout.setVisibility(View.VISIBLE);
				} else {
					remoteScanModeLayout.setVisibility(View.GONE);
				}
			}
		} else {
			//スキャナーが選ばれていない場合の処理
			if (null != btnScan1)
				btnScan1.setEnabled(false);
			if (null != btnScan2) {
				btnScan2.setEnabled(true);
				btnScan2.setText("");
			}
			if (null != scannerNameText)
				scannerNameText.setEnabled(true);
			if (null != btnScan3)
				btnScan3.setEnabled(false);
			
			if (null != remoteScanModeLayout)
				remoteScanModeLayout.setVisibility(View.GONE);
		}
		// The Wi-Fi button label follows the same rules as wifiSettingResult, set once at build
		// time.
		if (null != btnScan4){
			btnScan4.setEnabled(true);
			// A Wi-Fi Direct scanner shows its name; other scanners wait for the SSID callback.
			if (data != null && data.getIsWifiDirect()) {
				btnScan4.setText(data.getWifiDirectName());
			}else {
				WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// The lambda captures btnScan4 and sets its text when Common.getSsid reports the
				// SSID.
				Common.getSsid(wifiMgr,this,ssid -> {
					if(ssid != null && ssid.length() != 0)
						btnScan4.setText(ssid);
					else if(Common.checkWifiConnect(wifiMgr))
						btnScan4.setText(R.string.preview_print_ssid_connection);
					else
						btnScan4.setText(R.string.preview_print_ssid_noconnection);
				});
			}
		}
	}

	/**
	 * リモートスキャン設定画面
	 */
	private void getSccanerData_RemoteScanStart(boolean isResume, boolean isSettingBack) {
		// Builds the remote scan layout. With isResume false it shows the wait dialog and fetches
		// capabilities; isSettingBack is passed through to the error dialogs. With isResume true,
		// only the summary and buttons are refreshed, and only when a stage is already reached.
		// Callers ensure a remote-capable scanner is selected.
		PrinterData data;

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The layout is inflated anew each time, so all listeners below are set again.
		View remoteScanStartLayout = inflater.inflate(R.layout.remotescanstart2, null);
		setContentView(remoteScanStartLayout);
		setTitle(getString(R.string.scan_title));
		View remoteScanButton1 = findViewById(R.id.RemoteScanStart1);
		if (null != remoteScanButton1) {
			remoteScanButton1.setOnClickListener(this);
		}
		// The caller getSccanerData_Load checked this is non-null and remote-capable.
		data = getSelectedScannerData();

		// The quoted name is used in the title and on the picker button.
		mScannerName = "\"" + data.getnameWithoutPrefix() + "\"";
		setTitle(String.format(getString(R.string.start_scan), mScannerName));

		// Label says Wi-Fi Direct or Wi-Fi to match the scanner type.
		TextView ssidView = (TextView)findViewById(R.id.txtSsid);
		// A null view goes to the else branch, which also calls setText on ssidView.
		if(ssidView != null && data.getIsWifiDirect()) {
			ssidView.setText(R.string.wifi_direct_item);
		}else {
			ssidView.setText(R.string.wifi_item);
		}


		// The picker button shows the quoted scanner name.
		Button remoteScanButton2 = (Button) findViewById(R.id.RemoteScanStart2);
		if (null != remoteScanButton2) {
			remoteScanButton2.setOnClickListener(this);
			remoteScanButton2.setText("\"" + data.getnameWithoutPrefix() + "\"");
			remoteScanButton2.setEnabled(true);
		}
		
		View remoteScanButton9 = findViewById(R.id.RemoteScanStart9);
		if (null != remoteScanButton9) {
			remoteScanButton9.setOnClickListener(this);
			remoteScanButton9.setEnabled(true);
		}
		// Wi-Fi button with the same labelling rules as the plain layout.
		Button remoteScanButton10 = (Button)findViewById(R.id.RemoteScanStart10);
		if (null != remoteScanButton10){
			remoteScanButton10.setOnClickListener(this);
			remoteScanButton10.setEnabled(true);
			// A Wi-Fi Direct scanner shows its device name; others show the SSID from the
			// callback.
			if (data.getIsWifiDirect()) {
				remoteScanButton10.setText(data.getWifiDirectName());
			}else {
				WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				Common.getSsid(wifiMgr,this,ssid -> {
					if(ssid != null && ssid.length() != 0)
						remoteScanButton10.setText(ssid);
					else if(Common.checkWifiConnect(wifiMgr))
						remoteScanButton10.setText(R.string.preview_print_ssid_connection);
					else
						remoteScanButton10.setText(R.string.preview_print_ssid_noconnection);
				});
			}
		}

		// NFC start hides the scanner picker and name, as in the plain layout.
		if (isNFCScan) {
			setRemoteScanStart_Button_NFCScan();
		}

		// A full build fetches capabilities; summary and buttons are set when that succeeds.
		if (false == isResume) {
			showWaitProgressDialog();
			doGetJobSettableElements(isSettingBack);
		}
		else {
			// At stage None nothing has been fetched, so the summary stays empty.
			if (jobExecuteLevel != EXECUTE_LEVEL.None) {
				//サマリ部の情報更新処理
				getSccanerData_RemoteScanStart_SummaryText();

				//リモートスキャン画面のボタンの設定処理
				getSccanerData_RemoteScanStart_Button();
			}
		}
	}

	/**
	 * リモートスキャン画面左側ボタン非表示設定処理
	 */
	private void setRemoteScanStart_Button_NFCScan() {

		// Hides the picker button and name text when started by NFC.
		Button remoteScanButton2 = (Button) findViewById(R.id.RemoteScanStart2);
		if (null != remoteScanButton2){
			remoteScanButton2.setVisibility(View.GONE);
		}

		View ScannerNameView = findViewById(R.id.txtScannerName);
		if(null != ScannerNameView){
			ScannerNameView.setVisibility(View.GONE);
		}
	}

	/**
	 * 対象デバイスの利用可能なScan用パラメータの一覧を取得する時に出す進捗表示用ダイアログの表示処理
	 */
	private void showWaitProgressDialog() {
		// Replaces any earlier wait dialog so only one is shown.
		if (null != waitProgressDialog) {
			waitProgressDialog.dismiss();
			waitProgressDialog = null;
		}

		// Shown while capabilities load. Cancel only closes the dialog, and the fetch runs on to
		// its result or error.
		waitProgressDialog = new ProgressDialog(this);
		waitProgressDialog.setMessage(getString(R.string.MSG_WAITING));
		waitProgressDialog.setCancelable(false);
		waitProgressDialog.setCanceledOnTouchOutside(false);
		// The click closes the dialog by itself; the fetch is not stopped.
		waitProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				//キャンセルボタン押下時は何もしない
			}
		});

		waitProgressDialog.show();
	}

	/**
	 * Scan用パラメータ設定実行時、Scanのセッション開始、セッションIDの取得処理時に出す進捗表示用ダイアログの表示処理
	 */
	private void showSecondWaitProgressDialog() {
		// Replaces any earlier second wait dialog.
		if (null != secondWaitProgressDialog) {
			secondWaitProgressDialog.dismiss();
			secondWaitProgressDialog = null;
		}

		secondWaitProgressDialog = new ProgressDialog(this);
		secondWaitProgressDialog.setMessage(getString(R.string.MSG_WAITING));
		secondWaitProgressDialog.setCancelable(false);
		secondWaitProgressDialog.setCanceledOnTouchOutside(false);
		// Cancel stops the session and context steps. It sets isCancelSetDeviceContextTrue, which
		// the workers check, releases what the current stage holds, and steps back to
		// GetJobSettableElements.
		secondWaitProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Read by doRequestUISessionId and doSetDeviceContext before and after their
				// requests.
				isCancelSetDeviceContextTrue = true;
				// With the context enabled, the confirmation closes, the refresher stops, the
				// context is disabled, and then the session is released; the back mask and NFC
				// block are lifted too.
				if (jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue) {
					if(executeJobDlg != null){
						executeJobDlg.dismiss();
						executeJobDlg = null;
					}

					originalSizeMode = EXECUTE_MODE.CANCEL;
					setDeviceContextFalseForce();
					releaseUISessionIdForce();

					mMaskBackKey = false;
					if(setDenyNfcTrue){
						//NFC処理状態をアプリ設定にする
						NFCAcceptedDialogActivity.setDenyNfc(false);
						setDenyNfcTrue=false;
					}
				}
				else if (jobExecuteLevel == EXECUTE_LEVEL.RequestUISessionId) {
					// Only a session was granted, so only that is released.
					releaseUISessionIdForce();
				}
				// Any stage returns to after the capability read.
				jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
				secondWaitProgressDialog = null;
			}
		});
		secondWaitProgressDialog.show();
	}

	/**
	 * Scanのセッション開始、セッションIDの取得処理
	 */
	private void doRequestUISessionId() {
		// Starts the remote scan handshake (RemoteScanStart1). On the UI thread it clears the
		// cancel flag and shows the second wait dialog. The worker checks Wi-Fi, jams and option
		// combinations, requests a UI session id with timeout 30, and then calls
		// doSetDeviceContext on the same thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Cleared before the worker starts, so an earlier cancel does not stop this
				// attempt.
				isCancelSetDeviceContextTrue = false;
				showSecondWaitProgressDialog();
			}
		});
		// Each failed check posts a message, closes the wait dialog and ends the worker without
		// touching the device.
		new Thread(new Runnable() {
			@Override
			public void run() {
				//ネットワーク通信の前にWiFiがONになってるかどうかをチェックし、OFFの場合、状態を表すメッセージを表示し、処理をキャンセルする。
				WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// No Wi-Fi shows the network error before any request.
				if (false == Common.checkConnectWifi(wifiMgr)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, ScanStartActivity.this);

							if (null != secondWaitProgressDialog) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}
						}
					});
					return;
				}

				RemoteScanSession rs = RemoteScanSession.getInstance();

				//原稿のジャムを検出した場合、メッセージを出して処理をとめる。
				if ("JAM".equals(rs.getFeederDetectSize())) {
					// The feeder reports "JAM", so the jam message is shown and nothing is
					// requested.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_JAM_ERROR, ScanStartActivity.this);

							if (null != secondWaitProgressDialog) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}
						}
					});
					return;
				}

				//指定したScanオプションの組み合わせがデバイスでできるか確認してできない場合、メッセージを出して処理をとめる。
				if (rs.isNotSizeCapableOptions()) {
					// The session says the chosen options do not fit the device's sizes; the
					// combination error is shown.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);

							if (null != secondWaitProgressDialog) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}
						}
					});
					return;
				}

				//長尺スキャンモード、両面スキャンがともに指定された場合、メッセージを出して処理をとめる。
				if(("duplex").equals(rs.getDuplexMode()) && (("long").equals(rs.getOriginalSize()))) {
					// Duplex with long originals is refused with the combination error.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);

							if (null != secondWaitProgressDialog) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}
						}
					});
					return;
				}

				//特殊モードが"none"同士以外の組み合わせ時、長尺スキャンモードが指定されている場合、メッセージを出して処理をとめる。
				if(!(("none").equals(rs.getSpecialMode())) && ((("long").equals(rs.getOriginalSize())))){
					// A long original with any special mode other than "none" is refused.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);

							if (null != secondWaitProgressDialog) {
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}
						}
					});
					return;
				}

				//スキャンサイズが両面スキャン可能サイズであるかのチェック
				//両面サイズより小さい場合は組み合わせエラーを出力
				int check_height = rs.getDetectableMinHeight();
				// Minimum detectable sizes from the last device status; 0 when not yet known.
				int check_width = rs.getDetectableMinWidth();

				// Duplex size rule: duplex refuses every preset size. A custom size is refused
				// when smaller than the minimum in either dimension. Auto and other sizes are not
				// checked.
				boolean duplexCheck = false;
				// Cleared for auto and unlisted sizes, so their dimensions are not compared.
				boolean checkWidthHeight = true;
				//定形の小サイズ指定時は両面スキャン不可
				boolean fixedSize = false;
				// Width and height in millimetres, computed from the chosen size.
				int width=0;
				int height=0;


				//カスタムサイズ1-カスタムサイズ5
				if(("CustomSize1").equals(rs.getOriginalSize()) || ("CustomSize2").equals(rs.getOriginalSize()) || ("CustomSize3").equals(rs.getOriginalSize()) || ("CustomSize4").equals(rs.getOriginalSize()) || ("CustomSize5").equals(rs.getOriginalSize())) {
					// Custom sizes are compared with the minimum but do not set fixedSize.
					SharedPreferences shared_preference = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
					CustomSizeDataManager manager = new CustomSizeDataManager(shared_preference);
					int customSizeIndex = manager.getCustomSizeIndexForKey(rs.getOriginalSize());
					CustomSizeData data = manager.getCustomSizeForIndex(customSizeIndex);

					// Unit "0" uses the millimetre fields.
					if(("0").equals(data.getunit())){
						//mm単位
						width = Integer.parseInt(data.gethorizontalMillimeter());
						height = Integer.parseInt(data.getverticalMillimeter());
					}else{
						//インチ単位（端数は1/8インチ単位）
						float width_inch = Integer.parseInt(data.gethorizontalInch()) + (Integer.parseInt(data.gethorizontalInchFraction()) / 8f);
						// Eighths of an inch: for example, 11 and 0 give 11.0 in.
						float height_inch = Integer.parseInt(data.getverticalInch()) + (Integer.parseInt(data.getverticalInchFraction()) / 8f);
						// 25.4 mm per inch, rounded; for example, 8.5 in gives 216 mm.
						width = Math.round(width_inch * 25.4f);
						height = Math.round(height_inch * 25.4f);
					}
				}else if(("MeishiSize").equals(rs.getOriginalSize())){
					//名刺サイズ
					width = 91;
					// Each preset sets fixedSize, so duplex is refused whatever the minimum.
					height = 55;
					fixedSize = true;
				}else if(("LSize").equals(rs.getOriginalSize())){
					// L判
					width = 89;
					height = 127;
					fixedSize = true;
				}else if(("2LSize").equals(rs.getOriginalSize())){
					// 2L判
					width = 178;
					height = 127;
					fixedSize = true;
				}else if(("CardSize").equals(rs.getOriginalSize())){
					// カードサイズ
					width = 86;
					height = 54;
					fixedSize = true;
				}else if(("japanese_postcard_a6").equals(rs.getOriginalSize())){
					//ハガキ
					width = 100;
					height = 148;
					fixedSize = true;
				} else if(("business_card").equals(rs.getOriginalSize())) {
					//名刺サイズ
					width = 91;
					height = 55;
					fixedSize = true;
				} else if(("photo_l").equals(rs.getOriginalSize())) {
					// L判
					width = 89;
					height = 127;
					fixedSize = true;
				}else {
					//Auto、原稿サイズ
					checkWidthHeight = false;
				}

				// Only duplex jobs are size-checked here.
				if (("duplex").equals(rs.getDuplexMode())) {
					duplexCheck = true;
				}
				if(duplexCheck) {
					//原稿サイズの幅、高さのチェック
					if(fixedSize || (checkWidthHeight && (width < check_width || height < check_height))) {
						// A duplex preset, or a custom size such as 50 × 50 mm against a 100 mm
						// minimum width, gets the combination error.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, ScanStartActivity.this);

								if (null != secondWaitProgressDialog) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
						return;
					}
				}

				// The selected scanner gives the address and remote scan port for the request.
				PrinterData pd = getSelectedScannerData();

				// Requests the UI session the later context and job calls depend on.
				RequestUISessionId ruisid = new RequestUISessionId();

				//対象装置へ送信を行う為のパラメータ設定
				FromOwnToMfpInetAddressInfo own2MfpInetAddressInfo =
						Common.getFromOwnToMfpInetAddressInfo(pd.getipAdd(),
								pd.getIsWifiDirect());
				// A null address skips the request and is reported as a network error below.
				InetAddress mfpAddress =
						own2MfpInetAddressInfo.getMfpAddress();
				boolean procResult = false;
				// An IPv6 literal is bracketed for the URL.
				if (null != mfpAddress) {
					String ipAddress =
							mfpAddress.getHostAddress();
					if (mfpAddress instanceof Inet6Address) {
						// ipv6のアドレスは[]で囲む
						ipAddress = "[" + ipAddress + "]";
					}
					ruisid.setRequestUrl(ipAddress,
							Integer.parseInt(pd.getremoteScanPort()));

					RequestUISessionIdRequestOption getParam = new RequestUISessionIdRequestOption();
					// Asks for a session timeout of 30.
					getParam.setRemoteScanTimeOut(30);
					ruisid.setGetParameter(getParam);

					//EOSA通信
					procResult = ruisid.executeEosa();
				}
				// Success raises the stage and stores the id; later calls build their vkey from
				// it.
				if (procResult) {
					jobExecuteLevel = EXECUTE_LEVEL.RequestUISessionId;
					rs.setUISessionId(ruisid.getUISessionId());
				}
				else {
					// A user cancel during the request ends silently; the cancel button did the
					// teardown.
					if (isCancelSetDeviceContextTrue)
						//キャンセルが押された場合
						return;
					// Failure messages: a network error or no address, ServerBusy, and anything
					// else each get their own text.
					if ((ruisid.getIsNetworkError()) || (null == mfpAddress)) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, ScanStartActivity.this);

								if (null != secondWaitProgressDialog) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
						return;
					}
					else if ("ServerBusy".equals(ruisid.getErrorCode())) {
						// ServerBusy gets the session-id error message.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_SESSIONID_GET_ERROR, ScanStartActivity.this);

								if (null != secondWaitProgressDialog) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
						return;
					}
					else {
						// Any other failure gets the communication-failure message.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL, ScanStartActivity.this);

								if (null != secondWaitProgressDialog) {
									secondWaitProgressDialog.dismiss();
									secondWaitProgressDialog = null;
								}
							}
						});
						return;
					}
				}

				// A cancel after the session was granted stops before the context request. The
				// cancel button has already released the session.
				if (isCancelSetDeviceContextTrue)
					//キャンセルが押された場合
					return;

				// Continues on this worker, which waits up to 40 seconds for the context thread.
				doSetDeviceContext();
			}
		}).start();
	}

    /**
     * Reads what the device supports and fills the session with its options and defaults. The
     * worker is registered under a new UUID in threadSessionMap and checks its token around each
     * network call. It probes the device on port 80 with MfpIf and asks MfpIfService for the
     * remote scan port. It then calls GetJobSettableElements on that port. Every exit removes the
     * map entry. Failures show a message whose OK turns remote scan off and rebuilds the plain
     * screen.
     */
    private void doGetJobSettableElements(final boolean isSettingBack) {

        // The PrinterData object is taken once. Its capability fields are rewritten in memory
        // below, so later readers see the port found here.
        final PrinterData lScannerdata = getSelectedScannerData();
        // A new UUID per fetch lets cancelLastThreadSession and endExecute cancel this fetch alone
        // or all fetches.
        final UUID uuidKey = UUID.randomUUID();
        // The token is stored before the thread starts, so the map lookups below always find it.
        threadSessionMap.put(uuidKey, new ThreadSession());
        // The whole fetch runs on this thread; results go to the UI through mHandler.
        final Thread getJobSettableElementsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Without Wi-Fi the fetch ends with the first-scan failure; OK turns remote scan
                // off.
                if (!Common.checkConnectWifi(wifiManager)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_FIRSTSCANFAIL);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        isRemoteScanOn = false;
                                        getSccanerData_Load(false,isSettingBack);
                                    }
                                });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    // Every exit path removes this fetch's token.
                    threadSessionMap.remove(uuidKey);
                    return;
                }

                // MfpIf queries the device on port 80, separate from the remote scan port found
                // next.
                MfpIf mi = new MfpIf();
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo =
                        Common.getFromOwnToMfpInetAddressInfo(lScannerdata.getipAdd(), lScannerdata.getIsWifiDirect());
                boolean executeResult = false;
                InetAddress mfpAddress = null;
                String host = null;
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress();
                    host = mfpAddress.getHostAddress();
                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // IPv6 addresses are bracketed for use in a URL
                        host = "[" + host + "]";
                    }
                    // Port 80 is used for this probe.
                    mi.setRequestUrl(host, 80);
                    // Checked before and after the blocking probe. A cancelled fetch then leaves
                    // without any UI change, even if the probe succeeded.
                    if (threadSessionMap.get(uuidKey).getIsCancel()) {
                        threadSessionMap.remove(uuidKey);
                        return;
                    }
                    // Blocks until the device answers or the request fails.
                    executeResult = mi.executeEosa();
                    // A cancel during the probe drops its result.
                    if (threadSessionMap.get(uuidKey).getIsCancel()) {
                        threadSessionMap.remove(uuidKey);
                        return;
                    }
                }

                // True only when a non-empty remote scan port was found.
                boolean isSupportedRemoteScan = false;

                if (executeResult) {
                    // Capability and port are cleared before probing. A failed port query then
                    // leaves the scanner marked as not remote-capable.
                    lScannerdata.setisCapableRemoteScan(false);
                    lScannerdata.setremoteScanPort("");

                    // NovaLight and NetScan flags come from the probe.
                    lScannerdata.setisNovaLight(mi.getIsNovaLight());
                    lScannerdata.setisNetScan(mi.getIsNetScan());

                    // The port query runs only for devices that report both NetScan and remote
                    // scan.
                    if(mi.getIsNetScan() && mi.getIsCapableRemoteScan()) {
                        // Ask the device for its OSA (HTTP) port used by remote scan
                        MfpIfService mfpService = new MfpIfService();
                        // Only the OSA HTTP port is asked for, not print release data.
                        mfpService.setIsRequestOsaHttp(true);
                        mfpService.setIsRequestPrintRelease(false);
                        // executeResult is overwritten here. A failed port query therefore shows
                        // the first-scan failure message, not the not-supported message.
                        executeResult = mfpService.execute(host, mi.getServiceURL());
                        // The port must be non-null and non-empty to count as support.
                        if (executeResult
                                && (mfpService.getOsaHttpPort() != null && mfpService.getOsaHttpPort().length() > 0)) {
                            isSupportedRemoteScan = true;
                            lScannerdata.setisCapableRemoteScan(true);
                            lScannerdata.setremoteScanPort(mfpService.getOsaHttpPort());
                        }
                    }
                }

                // A failed probe, or a failed port query, gives the first-scan failure message.
                if (!executeResult) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_FIRSTSCANFAIL);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        isRemoteScanOn = false;
                                        getSccanerData_Load(false,isSettingBack);
                                    }
                                });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    threadSessionMap.remove(uuidKey);
                    return;
                }

                // The probe worked but gave no port, so the device is reported as not supporting
                // remote scan.
                if (!isSupportedRemoteScan) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            isRemoteScanOn = false;
                                            getSccanerData_Load(false,isSettingBack);
                                        }
                                    });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    threadSessionMap.remove(uuidKey);
                    return;
                }

                // The shared session that GetJobSettableElements fills with device options.
                RemoteScanSession rss = RemoteScanSession.getInstance();

                // The request object gets this activity as a Context.
                GetJobSettableElements getJobSettableElements = new GetJobSettableElements(ScanStartActivity.this);

                boolean executeRtn = false;
                // An empty port skips the request and goes to the error messages. A port that is
                // not a number is caught and handled the same way.
                if (!TextUtils.isEmpty(lScannerdata.getremoteScanPort())) {
                    try {
                        // The host string is the one built and bracketed for the probe.
                        getJobSettableElements.setRequestUrl(host, Integer.parseInt(lScannerdata.getremoteScanPort()));
                        if (threadSessionMap.get(uuidKey).getIsCancel()) {
                            threadSessionMap.remove(uuidKey);
                            return;
                        }
                        // Blocks until the options arrive or the request fails.
                        executeRtn = getJobSettableElements.executeEosa();
                        if (threadSessionMap.get(uuidKey).getIsCancel()) {
                            threadSessionMap.remove(uuidKey);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Success stores the options, builds defaults from preferences and options,
                    // and raises the stage.
                    if (executeRtn) {
                        // The stage is raised before the UI update is posted.
                        jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                        rss.setOptions(getJobSettableElements.getOptions());
                        // Defaults merge stored preferences with what the device supports.
                        SharedPreferences SharpdeskM = getSharedPreferences("SharpdeskM", 0);
                        rss.setDefaultOptions(new RemoteScanData(
                                SharpdeskM, getJobSettableElements.getOptions(), ScanStartActivity.this));

                        // The device status loop starts, and the summary and buttons are filled on
                        // the UI thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Starts document detection polling for this scanner.
                                doGetDeviceStatus();
                                getSccanerData_RemoteScanStart_SummaryText();
                                getSccanerData_RemoteScanStart_Button();
                                if (waitProgressDialog != null) {
                                    waitProgressDialog.dismiss();
                                    waitProgressDialog = null;
                                }
                            }
                        });
                        threadSessionMap.remove(uuidKey);
                        return;
                    }
                }

                // ActionNotSupported gets the not-supported message; any other failure gets the
                // first-scan failure message.
                if ("ActionNotSupported".equals(getJobSettableElements.getErrorCode())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            isRemoteScanOn = false;
                                            getSccanerData_Load(false,isSettingBack);
                                        }
                                    });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    threadSessionMap.remove(uuidKey);
                    return;
                } else {
                    // Every other failure gets the first-scan failure message.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_FIRSTSCANFAIL);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            isRemoteScanOn = false;
                                            getSccanerData_Load(false,isSettingBack);
                                        }
                                    });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                }
                // Also removes the entry after the two error branches above, which do not return.
                threadSessionMap.remove(uuidKey);
            }
        });
        // The caller returns at once; the fetch reports back through posted runnables.
        getJobSettableElementsThread.start();
    }

    private void doGetDeviceStatus() {
        // Each polling thread is keyed by its own UUID so that it can be stopped individually
        final UUID uuidKey = UUID.randomUUID();
        // Each loop gets its own UUID and run state. setLastDevicePollingMode stops only the
        // newest loop, and endExecute stops them all.
        devicePollingModeMap.put(uuidKey, new ExecuteModeSession());

        // Detection values are reset before polling: null sizes and 0 minimums until the first
        // answer arrives.
        final RemoteScanSession ins = RemoteScanSession.getInstance();
        // Null sizes here are later replaced by the device's values, or by "unknown" when a
        // request fails.
        ins.setPlatenDetectSize(null);
        ins.setFeederDetectSize(null);
        ins.setDetectableMinWidth(0);
        ins.setDetectableMinHeight(0);

        // The scanner is captured once, so this loop keeps polling the device it started with.
        final PrinterData lScannerData = getSelectedScannerData();

        Runnable checkStatus = new Runnable() {

            @Override
            public void run() {
                // Looked up once; the loop stops when this object's mode leaves START.
                ExecuteModeSession flagSession = (ExecuteModeSession)devicePollingModeMap.get(uuidKey);
                GetDeviceStatus getDeviceStatus;

                // Each round: check the mode, request the status, check the mode again, store the
                // result, then sleep 2 seconds.
                while (true) {
                    if (flagSession.getExecuteMode() != EXECUTE_MODE.START) {
                        break;
                    }
                    // A new request object is made each round.
                    getDeviceStatus = new GetDeviceStatus();

                    // The address is resolved again every round.
                    FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo =
                            Common.getFromOwnToMfpInetAddressInfo(lScannerData.getipAdd(), lScannerData.getIsWifiDirect());

                    boolean executeResult = false;

                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                        InetAddress mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress();
                        String host = mfpAddress.getHostAddress();
                        if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                            // IPv6 addresses are bracketed for use in a URL
                            host = "[" + host + "]";
                        }

                        // An empty port skips the request; the round then counts as failed.
                        if(!TextUtils.isEmpty(lScannerData.getremoteScanPort())){
                            try {
                                getDeviceStatus.setRequestUrl(host, Integer.parseInt(lScannerData.getremoteScanPort()));
                                executeResult = getDeviceStatus.executeEosa();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Polling may have been stopped while the request was running
                    if(flagSession.getExecuteMode() != EXECUTE_MODE.START){
                        break;
                    }

                    // The sizes detected on platen and feeder and the minimum dimensions are
                    // stored in the session. Unparseable minimums become 0.
                    if (executeResult) {
                        ins.setPlatenDetectSize(getDeviceStatus.getPlatenPaperSize());
                        ins.setFeederDetectSize(getDeviceStatus.getFeederPaperSize());

                        // For example, a minimum of "abc" gives 0, which means any custom size
                        // passes the minimum checks.
                        try {
                            ins.setDetectableMinWidth(Integer.parseInt(getDeviceStatus.getDetectableMinWidth()));
                        } catch (Exception e) {
                            ins.setDetectableMinWidth(0);
                        }
                        try {
                            ins.setDetectableMinHeight(Integer.parseInt(getDeviceStatus.getDetectableMinHeight()));
                        } catch (Exception e) {
                            ins.setDetectableMinHeight(0);
                        }

                        // The device left the remote scan mode while the device context was held
                        if(jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue
                                && !"remoteScanJob".equals(getDeviceStatus.getCurrentMode())){
                            // While the context is held, a device mode other than remoteScanJob
                            // means the device left remote scan. Everything is torn down and
                            // access denied is shown; this loop keeps polling.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // Stops the confirmation refresher, steps back, disables the
                                    // context and then releases the session.
                                    originalSizeMode = EXECUTE_MODE.CANCEL;
                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                                    setDeviceContextFalseForce();
                                    releaseUISessionIdForce();

                                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                                    alertDlg.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
                                    alertDlg.setCancelable(false);
                                    alertDlg.setPositiveButton(
                                            getString(R.string.ok_msg),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    mMaskBackKey = false;
                                                    if (setDenyNfcTrue) {
                                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                                        setDenyNfcTrue = false;
                                                    }
                                                }
                                            });
                                    alertDlg.create();
                                    AlertDialog finishAlert = alertDlg.show();
                                    finishAlert.setCanceledOnTouchOutside(false);
                                    if (executeJobDlg != null) {
                                        executeJobDlg.dismiss();
                                        executeJobDlg = null;
                                    }
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });
                        }
                    } else {
                        // A failed status request marks both sources "unknown", which disables
                        // Scan in the confirmation dialog.
                        ins.setPlatenDetectSize("unknown");
                        ins.setFeederDetectSize("unknown");
                        ins.setDetectableMinWidth(0);
                        ins.setDetectableMinHeight(0);

                        // Communication with the device failed while the device context was held
                        if(jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue){
                            // A communication failure while the context is held ends remote scan.
                            // The loop and the detect-size loop stop, and OK turns remote scan off
                            // and rebuilds.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    originalSizeMode = EXECUTE_MODE.CANCEL;
                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                                    setDeviceContextFalseForce();
                                    releaseUISessionIdForce();
                                    // The newest detect-size loop is stopped along with this
                                    // polling loop.
                                    setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                                    // Stops this loop itself, because it is this loop's own
                                    // session object.
                                    flagSession.setExecuteMode(EXECUTE_MODE.FINISH);

                                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                                    alertDlg.setMessage(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL);
                                    alertDlg.setCancelable(false);
                                    alertDlg.setPositiveButton(
                                            getString(R.string.ok_msg),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    mMaskBackKey = false;
                                                    if (setDenyNfcTrue) {
                                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                                        setDenyNfcTrue = false;
                                                    }

                                                    // Remote scan is turned off and the plain screen is
                                                    // rebuilt.
                                                    isRemoteScanOn = false;
                                                    getSccanerData_Load(false,false);
                                                }
                                            });
                                    alertDlg.create();
                                    AlertDialog finishAlert = alertDlg.show();
                                    finishAlert.setCanceledOnTouchOutside(false);
                                    if (executeJobDlg != null) {
                                        executeJobDlg.dismiss();
                                        executeJobDlg = null;
                                    }
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });
                        }
                    }

                    // Poll again after two seconds
                    try{
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // NOP
                    }
                }
                // The entry is removed only when the loop exits.
                devicePollingModeMap.remove(uuidKey);
            }
        };
        // The caller returns at once; results reach the session and dialogs from this thread.
        Thread checkStatsThread = new Thread(checkStatus);
        checkStatsThread.start();
    }

    /**
     * Forced release the UI session <br>
     */
    private void releaseUISessionIdForce() {

        // Sends ReleaseUISessionId for the stored session id on a new thread. The caller waits up
        // to 5 seconds, which blocks the UI when called from the UI thread. With no stored id
        // nothing is sent.
        Thread thrdReleaseUISessionId = new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteScanSession session = RemoteScanSession.getInstance();

                // No session id, so there is nothing to release; the session is left as it is.
                if (session.getUISessionId() == null || session.getUISessionId().length() == 0) {
                    return;
                }

                // The device is the one currently selected, resolved again now.
                PrinterData printerData = getSelectedScannerData();
                ReleaseUISessionId eosaRelease = new ReleaseUISessionId();
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd(), printerData.getIsWifiDirect());
                // Without an address nothing is sent, but the id is still cleared below.
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    String mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // IPv6
                        mfpAddress = "[".concat(mfpAddress).concat("]");
                    }

                    // An IPv6 literal is bracketed for the URL.
                    eosaRelease.setRequestUrl(mfpAddress, Integer.parseInt(printerData.getremoteScanPort()));

                    // The request carries the stored session id.
                    ReleaseUISessionIdRequestOption options = new ReleaseUISessionIdRequestOption();
                    options.setUISessionId(session.getUISessionId());
                    eosaRelease.setGetParameter(options);

                    // Execute EOSA
                    eosaRelease.executeEosa();
                }
                // Cleared whether or not the request was sent or succeeded. After this,
                // setDeviceContextFalseForce has no id and does nothing, so callers disable the
                // context first.
                session.setUISessionId("");
            }
        });
        // The release runs on its own thread.
        thrdReleaseUISessionId.start();

        try {
            // Waits at most 5 seconds, then returns even if the request is still pending.
            thrdReleaseUISessionId.join(5000L);
        }
        catch (InterruptedException ignored) {
        }
    }

    /**
     * Forced release the device context <br>
     */
    private void setDeviceContextFalseForce() {

        // Sends SetDeviceContext with remote scan disabled, using a vkey from the stored session
        // id. Like the release, it runs on its own thread and the caller waits at most 5 seconds.
        // It needs the session id, so it must be called before releaseUISessionIdForce, which
        // clears the id.
        Thread thrdSetDeviceContextFalse = new Thread(new Runnable() {
            @Override
            public void run() {

                RemoteScanSession session = RemoteScanSession.getInstance();

                // Returns at once when the session was already released, so calling it after the
                // release does nothing.
                if (session.getUISessionId() == null || session.getUISessionId().length() == 0) {
                    return;
                }

                // The vkey is built from the session id as in doSetDeviceContext, so the device
                // accepts the disable from the same session.
                String vkey = RemoteScanUtils.createVkey(session.getUISessionId());
                PrinterData printerData = getSelectedScannerData();
                SetDeviceContext eosaSetDeviceContext = new SetDeviceContext();
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd(), printerData.getIsWifiDirect());
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    String mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // IPv6
                        mfpAddress = "[".concat(mfpAddress).concat("]");
                    }

                    // The remote scan port of the selected scanner, as for the other requests.
                    eosaSetDeviceContext.setRequestUrl(mfpAddress, Integer.parseInt(printerData.getremoteScanPort()));

                    // Set SetDeviceContext options
                    SetDeviceContextRequestOption option = new SetDeviceContextRequestOption();
                    // Only the enable flag and vkey are sent; the timeout, host and code options
                    // are not sent.
                    option.setEnableRemoteScanJob(false);
                    option.setVkey(vkey);
                    eosaSetDeviceContext.setGetParameter(option);

                    // Execute EOSA
                    eosaSetDeviceContext.executeEosa();
                }
            }
        });
        // The request runs on its own thread.
        thrdSetDeviceContextFalse.start();

        try {
            // Waits at most 5 seconds for the request.
            thrdSetDeviceContextFalse.join(5000L);
        }
        catch (InterruptedException ignored) {
        }
    }

    /**
     * @brief Check device status<br>
     * @return true:OK, false:NG<br>
     */
    private boolean isOKGetDeviceStatus() {

        // Checks that the device is still in remote scan mode before a job is submitted. It starts
        // as true; the worker sets false on cancel, a wrong mode, a failed request or a missing
        // address, and posts a teardown message for each except cancel. The caller waits up to 40
        // seconds, then returns the flag.
        isOKGetDeviceStatusReturn = true;

        // Runs on its own thread while the calling worker waits.
        Runnable getDeviceStatusTask = new Runnable() {
            @Override
            public void run() {

                PrinterData printerData = getSelectedScannerData();
                GetDeviceStatus eosaGetDeviceStatus = new GetDeviceStatus();
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd(), printerData.getIsWifiDirect());
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    String mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // IPv6
                        mfpAddress = "[".concat(mfpAddress).concat("]");
                    }

                    // The remote scan port of the selected scanner.
                    eosaGetDeviceStatus.setRequestUrl(mfpAddress, Integer.parseInt(printerData.getremoteScanPort()));

                    // Cancelled by the user
                    if (isCancelRemoteScanStartSecond == true) {
                        isOKGetDeviceStatusReturn = false;
                        return;
                    }

                    // Execute EOSA
                    boolean isRet = eosaGetDeviceStatus.executeEosa();

                    // Cancelled by the user
                    if (isCancelRemoteScanStartSecond == true) {
                        isOKGetDeviceStatusReturn = false;
                        return;
                    }

                    if (isRet == true) {
                        // Only a mode of "remoteScanJob" passes; any other mode shows the
                        // access-denied message.
                        String currentMode = eosaGetDeviceStatus.getCurrentMode();

                        // Only "remoteScanJob" passes.
                        if ("remoteScanJob".equals(currentMode) == false) {
                            // Any other mode tears down, shows access denied and restarts device
                            // polling on OK.
                            isOKGetDeviceStatusReturn = false;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Stops the confirmation refresher and tears down: the context
                                    // is disabled before the session is released.
                                    originalSizeMode = EXECUTE_MODE.CANCEL;

                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                                    setDeviceContextFalseForce();
                                    releaseUISessionIdForce();

                                    // Remote scan error (AccessDenied)
                                    AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
                                    ad.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
                                    ad.setCancelable(false);
                                    ad.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doGetDeviceStatus();

                                            // Reset flag
                                            mMaskBackKey = false;

                                            if (setDenyNfcTrue == true) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                        }
                                    });
                                    ad.create();

                                    AlertDialog dialog = ad.show();
                                    dialog.setCanceledOnTouchOutside(false);

                                    if (mProgressDialog != null) {
                                        // When progress dialog is displaying, abort dialog
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });
                        }
                    }
                    else {
                        // A failed request gives the communication-failure message and the same
                        // teardown.
                        isOKGetDeviceStatusReturn = false;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                originalSizeMode = EXECUTE_MODE.CANCEL;

                                jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                                setDeviceContextFalseForce();
                                releaseUISessionIdForce();

                                // Remote scan error (Not communicate)
                                AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
                                ad.setMessage(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL);
                                ad.setCancelable(false);
                                ad.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doGetDeviceStatus();

                                        // Reset flag
                                        mMaskBackKey = false;

                                        if (setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            setDenyNfcTrue = false;
                                        }
                                    }
                                });
                                ad.create();

                                AlertDialog dialog = ad.show();
                                dialog.setCanceledOnTouchOutside(false);

                                if (mProgressDialog != null) {
                                    // When progress dialog is displaying, abort dialog
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                            }
                        });
                    }
                }
                else {
                    // No device address is handled the same as a failed request.
                    isOKGetDeviceStatusReturn = false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            originalSizeMode = EXECUTE_MODE.CANCEL;

                            jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();

                            // Remote scan error (Not communicate)
                            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
                            ad.setMessage(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL);
                            ad.setCancelable(false);
                            ad.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();

                                    // Reset flag
                                    mMaskBackKey = false;

                                    if (setDenyNfcTrue == true) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            });
                            ad.create();

                            AlertDialog dialog = ad.show();
                            dialog.setCanceledOnTouchOutside(false);

                            if (mProgressDialog != null) {
                                // When progress dialog is displaying, abort dialog
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                }
            }
        };

        Thread thrdGetDeviceStatus = new Thread(getDeviceStatusTask);
        thrdGetDeviceStatus.start();

        try {
            // Waits up to 40 seconds; a cancel pressed meanwhile sets the flag to false.
            thrdGetDeviceStatus.join(40000);
        }
        catch (InterruptedException e) {
        }

        // Read after the wait, so it holds whatever the worker has set by then.
        return isOKGetDeviceStatusReturn;
    }

    /**
     * Shows the current scan settings in the summary fields
     */
    private void getSccanerData_RemoteScanStart_SummaryText() {
        // Fills the summary fields from the session. Each chosen value is turned into its display
        // label through the device's capable options, and a value with no label shows as "". Auto
        // original size also starts or refreshes the live detected-size text.
        RemoteScanSession session = RemoteScanSession.getInstance();
        RemoteScanOptions options = session.getOptions();

        // Reused in turn for each option's label map.
        Map<String, String> tmpCapable;
        String tmpValue;

        // ColorMode
        tmpCapable = options.getColorModeOption().getCapableOptions();
        // The computed color mode picks both the color label and which file format setting is
        // shown.
        String calcColorMode = session.getCalcColorMode();
        // A value missing from the capable options shows as empty.
        tmpValue = (tmpCapable.containsKey(calcColorMode)) ? tmpCapable.get(calcColorMode) : "";
        TextView viewColorMode = (TextView) findViewById(R.id.remotescanstart_view_colormode);
        if (viewColorMode != null) {
            viewColorMode.setText(tmpValue);
        }

        // Original size
        tmpCapable = session.getOriginalSizeCapableOptions(this);
        // The session's own capable map is used for original sizes, not the options object.
        String tmpSelected = session.getOriginalSize();
        // A size missing from the map gives an empty label.
        tmpValue = (tmpCapable.containsKey(tmpSelected)) ? tmpCapable.get(tmpSelected) : "";
        // Auto shows the detected size: when no detect-size loop is running a new one is started,
        // otherwise the text is refreshed once now.
        if ("auto".equals(tmpSelected)) {
            // Only the newest loop is checked; START means one is already updating the text.
            if (getLastUpdateDetectSize() != EXECUTE_MODE.START) {
                updateDetectSize();
            }
            else {
                // A loop is running, so the text is just refreshed now.
                updateDetectSizeMain();
            }
        }
        else {
            // A fixed size needs no live detection, so the newest detect-size loop is stopped.
            setLastUpdateDetectSize(EXECUTE_MODE.FINISH);

            TextView viewOriginalSize = (TextView) findViewById(R.id.remotescanstart_view_originalsize);
            if (viewOriginalSize != null) {
                viewOriginalSize.setText(tmpValue);
            }
        }

        // DuplexMode
        tmpCapable = options.getDuplexModeOption().getCapableOptions();
        // Simplex shows the duplex mode label; duplex shows the label of its direction instead.
        if (tmpCapable.containsKey(session.getDuplexMode())) {
            // Simplex shows the mode label itself.
            if ("simplex".equals(session.getDuplexMode())) {
                tmpValue = tmpCapable.get(session.getDuplexMode());
            }
            else {
                // Duplex shows the direction label, or "" when the direction is not a capable
                // option.
                tmpCapable = options.getDuplexDirOption().getCapableOptions();
                if (tmpCapable.containsKey(session.getDuplexDir())) {
                    tmpValue = tmpCapable.get(session.getDuplexDir());
                }
                else {
                    tmpValue = "";
                }
            }
        }
        else {
            tmpValue = "";
        }
        TextView viewDuplexMode = (TextView) findViewById(R.id.remotescanstart_view_duplexmode);
        if (viewDuplexMode != null) {
            viewDuplexMode.setText(tmpValue);
        }

        // FileFormatUI
        Map<String, String> fileFormatUICapable = new LinkedHashMap<String, String>();
        // File format labels come from a fixed app map, not from the device options.
        fileFormatUICapable.put("pdf", getString(R.string.FileFormatUI_pdf));
        fileFormatUICapable.put("pdfa", getString(R.string.FileFormatUI_pdfa));
        fileFormatUICapable.put("pdfa_1a", getString(R.string.FileFormatUI_pdfa1a));
        fileFormatUICapable.put("tiff", getString(R.string.FileFormatUI_tiff));
        fileFormatUICapable.put("jpeg", getString(R.string.FileFormatUI_jpeg));
        fileFormatUICapable.put("docx", getString(R.string.FileFormatUI_docx));
        fileFormatUICapable.put("xlsx", getString(R.string.FileFormatUI_xlsx));
        fileFormatUICapable.put("pptx", getString(R.string.FileFormatUI_pptx));
        // Monochrome reads the monochrome format setting; any other mode reads the color setting.
        if ("monochrome".equals(calcColorMode)) {
            tmpValue = fileFormatUICapable.containsKey(session.getFileFormatUI()) ? fileFormatUICapable.get(session.getFileFormatUI()) : "";
        }
        else {
            tmpValue = fileFormatUICapable.containsKey(session.getFileFormatColorUI()) ? fileFormatUICapable.get(session.getFileFormatColorUI()) : "";
        }
        TextView viewFileFormatUI = (TextView) findViewById(R.id.remotescanstart_view_fileformatui);
        if (viewFileFormatUI != null) {
            viewFileFormatUI.setText(tmpValue);
        }

        // Resolution
        tmpCapable = options.getResolutionOption().getCapableOptions();
        String valResolution = "";
        // Compact or priority-black PDF shows 300, matching the resolution sent with the job.
        if (session.getIsHighCompressionPdf() == true || session.getIsPriorityBlackPdf() == true) {
            valResolution = "300";
        }
        else {
            valResolution = session.getResolution();
        }
        String viewValResolution = "";
        // "" when the resolution is not a capable option.
        if (tmpCapable.containsKey(valResolution)) {
            viewValResolution = tmpCapable.get(valResolution);
        }
        else {
            viewValResolution = "";
        }
        TextView viewResolution = (TextView) findViewById(R.id.remotescanstart_view_resolution);
        if (viewResolution != null) {
            viewResolution.setText(viewValResolution);
        }
    }

    /**
     * Execute updateDetectSize method<br>
     * @return void
     */
    private void updateDetectSize() {
        // A new UUID per loop; getLastUpdateDetectSize and setLastUpdateDetectSize act only on the
        // newest one.
        final UUID uuidKey = UUID.randomUUID();
        // The session starts at START, so the loop runs until its mode is changed.
        updateDetectSizeMap.put(uuidKey, new ExecuteModeSession());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Looked up once; the loop ends when this session's mode leaves START.
                ExecuteModeSession sessionValue = updateDetectSizeMap.get(uuidKey);
                // Posts a text refresh every 2 seconds; each refresh reads the latest values from
                // device polling.
                while (sessionValue.getExecuteMode() == EXECUTE_MODE.START) {
                    // Text updates must run on the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateDetectSizeMain();
                        }
                    });

                    // Wait
                    try {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                    }
                }
                // Removed when the loop ends, so the newest entry is always a loop still alive or
                // just stopping.
                updateDetectSizeMap.remove(uuidKey);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Update of paper size sensor method main<br>
     * @return void
     */
    private void updateDetectSizeMain() {
        // Builds the original size label. For auto it adds the detected size in parentheses: the
        // feeder's size first, then the platen's, then the unknown text when both report
        // "unknown". multi_crop adds nothing.
        RemoteScanSession session = RemoteScanSession.getInstance();

        String valOriginalSize = "";
        // The capable map also maps detected size values to labels.
        Map<String, String> originalSizeCapable = session.getOriginalSizeCapableOptions(mContext);
        String tmpSelected = session.getOriginalSize();

        // The chosen size's label; "" when missing.
        if (originalSizeCapable.containsKey(tmpSelected)) {
            valOriginalSize = originalSizeCapable.get(tmpSelected);
        }
        else {
            valOriginalSize = "";
        }

        // Only auto gets a detected size suffix.
        if ("auto".equals(tmpSelected)) {
            // multi_crop adds nothing after the label.
            if ("multi_crop".equals(session.getSpecialMode())) {

                // Original size
                valOriginalSize += "";
            }
            else if (originalSizeCapable.containsKey(session.getFeederDetectSize())) {
                // The feeder is checked first. For example, a feeder value found in the map gives
                // the auto label followed by that size's label in parentheses.
                valOriginalSize += " (" + originalSizeCapable.get(session.getFeederDetectSize()) + ")";
            }
            else if (originalSizeCapable.containsKey(session.getPlatenDetectSize())) {
                // The platen is used only when the feeder value has no label.
                valOriginalSize += " (" + originalSizeCapable.get(session.getPlatenDetectSize()) + ")";
            }
            else if ("unknown".equals(session.getFeederDetectSize()) && "unknown".equals(session.getPlatenDetectSize())) {
                // Both "unknown" gives the unknown text; other values, such as null before the
                // first poll, add nothing.
                valOriginalSize += " (" + getString(R.string.remotescanstart_detectsize_unknown) + ")";
            }
            else {
                valOriginalSize += "";
            }
        }

        TextView viewOriginalSize = (TextView) findViewById(R.id.remotescanstart_view_originalsize);
        if (viewOriginalSize != null) {
            viewOriginalSize.setText(valOriginalSize);
            Log.d("updateDetectSizeMain", "updateDetectSize() run");
        }
    }

    /**
     * Set of Button event method<br>
     * @return void
     */
    private void getSccanerData_RemoteScanStart_Button() {
        // Settings...
        View linerColorMode = findViewById(R.id.RemoteScanStart3);
        // Listeners for the five setting rows and the Next button, set when capabilities arrive or
        // the layout is rebuilt.
        if (linerColorMode != null) {
            linerColorMode.setOnClickListener(this);
        }

        View linerOriginalSize = findViewById(R.id.RemoteScanStart4);
        if (linerOriginalSize != null) {
            linerOriginalSize.setOnClickListener(this);
        }

        View linerDuplexMode = findViewById(R.id.RemoteScanStart5);
        if (linerDuplexMode != null) {
            linerDuplexMode.setOnClickListener(this);
        }

        View linerFileFormatUI = findViewById(R.id.RemoteScanStart6);
        if (linerFileFormatUI != null) {
            linerFileFormatUI.setOnClickListener(this);
        }

        View linerResolution = findViewById(R.id.RemoteScanStart7);
        if (linerResolution != null) {
            linerResolution.setOnClickListener(this);
        }

        // Next
        View buttonNext = findViewById(R.id.RemoteScanStart8);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        // Enable state is computed right after the listeners are set.
        getSccanerData_RemoteScanStart_ButtonEnabled();
    }

    /**
     * Button enable method<br>
     * @return void
     */
    private void getSccanerData_RemoteScanStart_ButtonEnabled() {
        // Enables every row except original size and duplex. Those two follow the special mode:
        // multi_crop locks them and any other mode enables them.
        RemoteScanSession session = RemoteScanSession.getInstance();

        View linerStart1 = findViewById(R.id.RemoteScanStart1);
        if (linerStart1 != null) {
            linerStart1.setEnabled(true);
        }

        // Enable color mode
        View linerColorMode = findViewById(R.id.RemoteScanStart3);
        if (linerColorMode != null) {
            linerColorMode.setEnabled(true);
        }

        View viewColorMode = findViewById(R.id.remotescanstart_view_colormode);
        if (viewColorMode != null) {
            viewColorMode.setEnabled(true);
        }

        View lowerarrowColorMode = findViewById(R.id.remotescanstart_lowerarrow_colormode);
        if (lowerarrowColorMode != null) {
            lowerarrowColorMode.setEnabled(true);
        }

        // Enable/Disable original size
        View linerOriginalSize = findViewById(R.id.RemoteScanStart4);
        View viewOriginalSize = findViewById(R.id.remotescanstart_view_originalsize);
        View lowerarrowOriginalSize = findViewById(R.id.remotescanstart_lowerarrow_originalsize);

        // Enable/Disable duplex mode
        View linerDuplexMode = findViewById(R.id.RemoteScanStart5);
        View viewDuplexMode = findViewById(R.id.remotescanstart_view_duplexmode);
        View lowerarrowDuplexMode = findViewById(R.id.remotescanstart_lowerarrow_duplexmode);

        // Multi crop mode ?
        if ("multi_crop".equals(session.getSpecialMode())) {
            // multi_crop locks the original size and duplex rows with their values and arrows.
            if (linerOriginalSize != null) {
                linerOriginalSize.setEnabled(false);
            }

            if (viewOriginalSize != null) {
                viewOriginalSize.setEnabled(false);
            }

            if (lowerarrowOriginalSize != null) {
                lowerarrowOriginalSize.setEnabled(false);
            }

            if (linerDuplexMode != null) {
                linerDuplexMode.setEnabled(false);
            }

            if (viewDuplexMode != null) {
                viewDuplexMode.setEnabled(false);
            }

            if (lowerarrowDuplexMode != null) {
                lowerarrowDuplexMode.setEnabled(false);
            }
        }
        else {
            // Without multi_crop, the original size and duplex rows are enabled again.
            if (linerOriginalSize != null) {
                linerOriginalSize.setEnabled(true);
            }

            if (viewOriginalSize != null) {
                viewOriginalSize.setEnabled(true);
            }

            if (lowerarrowOriginalSize != null) {
                lowerarrowOriginalSize.setEnabled(true);
            }

            if (linerDuplexMode != null) {
                linerDuplexMode.setEnabled(true);
            }

            if (viewDuplexMode != null) {
                viewDuplexMode.setEnabled(true);
            }

            if (lowerarrowDuplexMode != null) {
                lowerarrowDuplexMode.setEnabled(true);
            }
        }

        // Enable/Disable FileFormatUI
        View linerFileFormatUI = findViewById(R.id.RemoteScanStart6);
        if (linerFileFormatUI != null) {
            linerFileFormatUI.setEnabled(true);
        }

        View viewFileFormatUI = findViewById(R.id.remotescanstart_view_fileformatui);
        if (viewFileFormatUI != null) {
            viewFileFormatUI.setEnabled(true);
        }

        View lowerarrowFileFormatUI = findViewById(R.id.remotescanstart_lowerarrow_fileformatui);
        if (lowerarrowFileFormatUI != null) {
            lowerarrowFileFormatUI.setEnabled(true);
        }

        // Enable/Disable resolution
        View linerResolution = findViewById(R.id.RemoteScanStart7);
        if (linerResolution != null) {
            linerResolution.setEnabled(true);
        }

        View viewResolution = findViewById(R.id.remotescanstart_view_resolution);
        if (viewResolution != null) {
            viewResolution.setEnabled(true);
        }

        View lowerarrowResolution = findViewById(R.id.remotescanstart_lowerarrow_resolution);
        if (lowerarrowResolution != null) {
            lowerarrowResolution.setEnabled(true);
        }

        // Enable/Disable button 'Next'
        View buttonDetailSettings = findViewById(R.id.RemoteScanStart8);
        if (buttonDetailSettings != null) {
            buttonDetailSettings.setEnabled(true);
        }
    }

    /**
     *
     * リモートスキャンジョブのキャンセル処理
     *
     */
    private void doCancelJob() {

        // Cancels the running job on the device. Whatever the answer, it then disables the
        // context, releases the session, steps back one stage, sets isStop and clears the job id.
        // A success or ResourceNotFound shows the canceling message, and anything else shows scan
        // failure; each OK restarts device polling.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Stays false when no address is found, which leads to the failure message.
                boolean result = false;

                RemoteScanSession session = RemoteScanSession.getInstance();
                final PrinterData data = getSelectedScannerData();

                // The request carries the job id stored when ExecuteJob succeeded.
                CancelJob cancel = new CancelJob();

                // The device is resolved again from the selected scanner.
                FromOwnToMfpInetAddressInfo fromOwnToMfpInfo = Common.getFromOwnToMfpInetAddressInfo(data.getipAdd(), data.getIsWifiDirect());
                if (fromOwnToMfpInfo.getMfpAddress() != null) {
                    String strHostAddress = fromOwnToMfpInfo.getMfpAddress().getHostAddress();

                    // An IPv6 literal is bracketed for the URL.
                    cancel.setRequestUrl(((fromOwnToMfpInfo.getMfpAddress() instanceof Inet6Address) ?
                                    ("[" + strHostAddress + "]") : strHostAddress),
                            Integer.parseInt(data.getremoteScanPort()));

                    CancelJobRequestOption option = new CancelJobRequestOption();
                    option.setJobId(session.getJobId());
                    cancel.setGetParameter(option);

                    // Blocks this thread until the device answers.
                    result = cancel.executeEosa();
                }
                // リモートスキャンのセッション確定
                setDeviceContextFalseForce();
                // The context was disabled just before; the session is released last because that
                // clears the id.
                releaseUISessionIdForce();
                // Steps back to after the capability read, so a later cancel does not send
                // CancelJob again.
                jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                // isStop ends the FTP receive loop for this job.
                isStop = true;
                // Cleared so later status or resume calls do not use the old job id.
                session.setJobId("");

                // Success shows the canceling message. doGetJobStatus, already told to stop, does
                // not close the dialogs, so that happens in the other branches.
                if (result) {
                    // キャンセル処理成功
                    mHandler.post(new Runnable() {
                        public void run() {
                            // ジョブ終了ダイアログ表示
                            AlertDialog.Builder oDlgBuilder = new AlertDialog.Builder(ScanStartActivity.this);
                            oDlgBuilder.setMessage(R.string.MSG_REMOTESCAN_CANCELING);
                            oDlgBuilder.setCancelable(false);
                            oDlgBuilder.setPositiveButton(getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() { // OK
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // イベント発生待ちに戻す
                                            doGetDeviceStatus();
                                            mMaskBackKey = false;

                                            // nfc拒否伝達
                                            if (setDenyNfcTrue) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                        }
                                    });

                            // AlertDialogを生成して表示する
                            oDlgBuilder.create();
                            AlertDialog dlg = oDlgBuilder.show();
                            dlg.setCanceledOnTouchOutside(false);
                        }
                    });
                } else {
                    // ResourceNotFound means the job is already gone, which counts as canceled;
                    // the scanning and jam dialogs are closed as well.
                    if ("ResourceNotFound".equals(cancel.getErrorCode())) {
                        // ジョブが見つからない場合はジョブ終了。
                        mHandler.post(new Runnable() {
                            public void run() {
                                // ジョブ終了ダイアログ表示
                                AlertDialog.Builder oDlgBuilder = new AlertDialog.Builder(ScanStartActivity.this);
                                oDlgBuilder.setMessage(R.string.MSG_REMOTESCAN_CANCELING);
                                oDlgBuilder.setCancelable(false);
                                oDlgBuilder.setPositiveButton(getString(R.string.ok_msg),
                                        new DialogInterface.OnClickListener() { // OK
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // イベント発生待ちに戻す
                                                doGetDeviceStatus();
                                                mMaskBackKey = false;

                                                // nfc拒否伝達
                                                if (setDenyNfcTrue) {
                                                    NFCAcceptedDialogActivity.setDenyNfc(false);
                                                    setDenyNfcTrue = false;
                                                }
                                            }
                                        });

                                // AlertDialogを生成して表示する
                                oDlgBuilder.create();
                                AlertDialog dlg = oDlgBuilder.show();
                                dlg.setCanceledOnTouchOutside(false);

                                // Closes the scanning dialog and the jam dialog, if either is
                                // still up.
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }

                                if (mDlg != null) {
                                    mDlg.dismiss();
                                    mDlg = null;
                                }
                            }
                        });
                    } else {
                        // キャンセル処理に失敗
                        mHandler.post(new Runnable() {
                            public void run() {
                                // ジョブ終了ダイアログ表示
                                AlertDialog.Builder oDlgBuilder = new AlertDialog.Builder(ScanStartActivity.this);
                                oDlgBuilder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
                                oDlgBuilder.setCancelable(false);
                                oDlgBuilder.setPositiveButton(getString(R.string.ok_msg),
                                        new DialogInterface.OnClickListener() { // OK
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // イベント発生待ちに戻す
                                                doGetDeviceStatus();
                                                mMaskBackKey = false;

                                                // nfc拒否伝達
                                                if (setDenyNfcTrue) {
                                                    NFCAcceptedDialogActivity.setDenyNfc(false);
                                                    setDenyNfcTrue = false;
                                                }
                                            }
                                        });

                                // AlertDialogを生成して表示する
                                oDlgBuilder.create();
                                AlertDialog dlg = oDlgBuilder.show();
                                dlg.setCanceledOnTouchOutside(false);

                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }

                                if (mDlg != null) {
                                    mDlg.dismiss();
                                    mDlg = null;
                                }
                            }
                        });
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * バックキー処理
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key up. While masked it is consumed; otherwise running work is ended
        // before the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key-up event is checked; key down passes through.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // mMaskBackKey is set from scan start until the result or error dialog is
                // acknowledged.
                if(mMaskBackKey){
                    return true;
                }else{
                    // Cancels fetches, releases remote resources and stops loops before the
                    // default back handling runs.
                    endExecute();
                }
            }
        }
        // Key events not consumed above get the default handling.
        return super.dispatchKeyEvent(event);
    }

    /**
     * 実行中の非同期処理・リモートスキャンのセッションを終了する
     */
    private void endExecute() {
        // 非同期処理をすべてキャンセルする
        synchronized (threadSessionMap) {
            // Every pending capability fetch is cancelled, not just the newest one.
            for (ThreadSession session : threadSessionMap.values()) {
                session.setIsCancel(true);
            }
        }

        // 確保済みのリモートスキャンのセッションを解放する
        PrinterData scannerData = getSelectedScannerData();
        // Remote resources are released only when remote scan is active for a capable scanner.
        if (scannerData != null && scannerData.getIsCapableRemoteScan() && isRemoteScanOn) {
            // The context is held from SetDeviceContextTrue onward, so it is disabled before the
            // session is released.
            if (jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue || jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob) {
                setDeviceContextFalseForce();
            }
            // A session is held from RequestUISessionId onward.
            if (jobExecuteLevel == EXECUTE_LEVEL.RequestUISessionId
                    || jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue
                    || jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob) {
                // Runs after the context is disabled, since the release clears the id the disable
                // needs.
                releaseUISessionIdForce();
            }
        }

        // Stops every detect-size loop, not only the newest.
        synchronized (updateDetectSizeMap) {
            for (ExecuteModeSession session : updateDetectSizeMap.values()) {
                session.setExecuteMode(EXECUTE_MODE.FINISH);
            }
        }
        // Set to None so a second call, such as the back key followed by onDestroy, sends no more
        // requests.
        jobExecuteLevel = EXECUTE_LEVEL.None;
        // Stops every device status loop.
        synchronized (devicePollingModeMap) {
            for (ExecuteModeSession session : devicePollingModeMap.values()) {
                session.setExecuteMode(EXECUTE_MODE.FINISH);
            }
        }
        // Stops the confirmation refresher and job status polling.
        originalSizeMode = EXECUTE_MODE.FINISH;
        jobPollingMode = EXECUTE_MODE.FINISH;
    }

    /**
     * ボタン押下処理(View.OnClickListener)
     */
    @Override
    public void onClick(View v) {
        // All listed buttons are made unclickable before the click is handled, then made clickable
        // again after a delay, so a fast second tap cannot start a second flow.
        List<View>  views = null;
        // 連続押下遅延
        views = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.ScanStart1, R.id.ScanStart2, R.id.RemoteScanStart2, R.id.ScanStart3, R.id.RemoteScanStart9, R.id.ScanStart4, R.id.RemoteScanStart10, R.id.RemoteScanStart1, R.id.RemoteScanStart3, R.id.RemoteScanStart4, R.id.RemoteScanStart5, R.id.RemoteScanStart6, R.id.RemoteScanStart7, R.id.RemoteScanStart8});
        // The click is handled while the other buttons are blocked.
        onClickDetail(v);
        // Common restores clickability after its own delay.
        Common.setClickableTrueDelay(views);
    }

    /**
     * ボタン押下処理詳細(onClick()の中身)
     *
     * @param v
     */
    private void onClickDetail(View v) {

        // ScanStart ids belong to the plain layout and RemoteScanStart ids to the remote layout.
        // Pickers, toggles and Wi-Fi settings exist on both.
        switch (v.getId()) {
            // Plain scan: confirmation, profile registration, then FTP receive.
            case R.id.ScanStart1: {
                // スキャンボタンが押された

                // スキャン開始処理を実行する
                scanStart();

                break;
            }

            // Opens the scanner picker; ScanStart2 and RemoteScanStart2 share this.
            case R.id.ScanStart2: {
                // スキャンセレクトボタンが押された

                // スキャナー変更
                onClickChangeScanner();

                break;
            }

            // Toggles remote scan; RemoteScanStart9 does the same from the remote layout.
            case R.id.ScanStart3: {
                // リモートスキャン切替
                onClickChangeRemoteScan();

                break;
            }

            case R.id.ScanStart4: {
                // Wi-Fi設定画面を開く
                isStartActivity = true;
                // Opens the system Wi-Fi settings; the label is updated on return.
                startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), WIFI_SETTING);

                break;
            }

            // Starts the remote handshake: session id, device context, then the confirmation.
            case R.id.RemoteScanStart1: {
                // リモートスキャン開始
                doRequestUISessionId();
                break;
            }
            case R.id.RemoteScanStart2: {
                // スキャンセレクトボタンが押された

                // スキャナー変更
                onClickChangeScanner();

                break;
            }
            // Each property row opens its editor; OK on return refreshes the summary.
            case R.id.RemoteScanStart3: {
                Intent intent = new Intent(this, ColorModePropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, COLORMODE_RETURN);
                break;
            }
            case R.id.RemoteScanStart4: {

                Intent intent = new Intent(this, DocumentPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, DOCUMENT_RETURN);
                break;
            }
            case R.id.RemoteScanStart5: {
                Intent intent = new Intent(this, BothSidesPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, BOTHSIDES_RETURN);
                break;
            }
            case R.id.RemoteScanStart6: {
                Intent intent = new Intent(this, RemoteScanFormatPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, FORMAT_RETURN);
                break;
            }
            case R.id.RemoteScanStart7: {
                Intent intent = new Intent(this, ResolutionPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, RESOLUTION_RETURN);
                break;
            }
            case R.id.RemoteScanStart8: {
                Intent intent = new Intent(this, OthersPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, OTHERS_RETURN);
                break;
            }
            // Same toggle as ScanStart3, shown on the remote layout.
            case R.id.RemoteScanStart9: {
                // リモートスキャン切替
                onClickChangeRemoteScan();
                break;
            }
            case R.id.RemoteScanStart10: {
                // Wi-Fi設定画面を開く
                isStartActivity = true;
                startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), WIFI_SETTING);
                break;
            }
        }
    }

    /**
     * 印刷先変更(スキャナ変更)
     */
    private void onClickChangeScanner() {

        // プリンタ設定情報のリストを取得する ↓ SharedPreferences
        SharedPreferences oData =
                getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        // The list is read again from preferences each time the picker opens.
        mPrinterDataManager = new PrinterDataManager(oData);
        // Names of the stored scanners, in the order of selectedList below.
        final String[] list = mPrinterDataManager.getNameListInclude();
        // Parallel to the name list, so row positions map to PrinterData entries.
        final ArrayList<PrinterData> selectedList = mPrinterDataManager.getInclude();

        // ダイアログ表示
        AlertDialog.Builder oDlgBuilder = new AlertDialog.Builder(ScanStartActivity.this);
        // Single-choice dialog with a Cancel button.
        oDlgBuilder.setIcon(android.R.drawable.ic_menu_more);
        oDlgBuilder.setTitle(getText(R.string.scanstart_item2));

        // WiFi Directをリストに追加
        final String[] ITEMS;
        // Checked row; set from the current selection below.
        int setIndex = 1;
        // Region decides the rows. Common.isUSRegion gives Wi-Fi Direct followed by stored
        // scanners; otherwise NFC, Wi-Fi Direct, then stored scanners. Row offsets are 1 and 2.
        if(Common.isUSRegion()){
            // One extra slot for the Wi-Fi Direct row.
            ITEMS = new String[list.length + 1];
            // wifi direct, selectYour Printer
            ITEMS[0] = getString(R.string.wifi_direct_item);

            // Copies stored names after the single leading row.
            int loop = -1;
            while (++loop < list.length) {
                ITEMS[loop + 1] = list[loop];
            }
            // A stored scanner is checked at its index plus one.
            if(mScannerData != null){
                // For example, the third stored scanner (index 2) is row 3 in this layout.
                setIndex = 1 + mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
            }else{
                // An NFC or Wi-Fi Direct selection checks row 0; in this layout that is the Wi-Fi
                // Direct row either way.
                setIndex = 0;
                if((getSelectedScannerData() != null) && (getSelectedScannerData().getIsWifiDirect())) {
                    setIndex = 0;
                }
            }

        }else {
            // Two extra slots, for NFC and Wi-Fi Direct.
            ITEMS = new String[list.length + 2];
            //nfc, wifi direct, selectYour Printer
            ITEMS[0] = getString(R.string.printer_setting_message_nfc);
            ITEMS[1] = getString(R.string.wifi_direct_item);
            int loop = -1;
            while (++loop < list.length) {
                ITEMS[loop + 2] = list[loop];
            }
            // A stored scanner is checked at its index plus two.
            if(mScannerData != null){
                // For example, with three stored scanners and the current one at index 1, the NFC,
                // Wi-Fi Direct, A, B, C rows give setIndex 3.
                setIndex = 2 + mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
            }else{
                // An NFC selection checks the NFC row, and a Wi-Fi Direct one row 1.
                setIndex = 0;
                if((getSelectedScannerData() != null) && (getSelectedScannerData().getIsWifiDirect())) {
                    // A Wi-Fi Direct selection checks its own row.
                    setIndex = 1;
                }
            }
        }
        // Selecting a row acts at once and closes the dialog, except for the Wi-Fi Direct refusal
        // shown for one manufacturer.
        oDlgBuilder.setSingleChoiceItems(ITEMS, setIndex,
                new DialogInterface.OnClickListener() { // click
                    public void onClick(DialogInterface dialog, int which) {

                        // Rows map back to items with the same offsets used to build them.
                        if(Common.isUSRegion()) {
                            // Row 0 is Wi-Fi Direct in this layout.
                            if (which == 0) {
                                // WiFi Directを選択
                                if ("HUAWEI".equals(android.os.Build.MANUFACTURER)) {
                                    // When Build.MANUFACTURER matches the listed value, Wi-Fi
                                    // Direct is refused with a message.
                                    dialog.cancel();
                                    Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg), ScanStartActivity.this);
                                } else {
                                    // The Wi-Fi Direct screen returns under REQUEST_WIFI_DIRECT; a
                                    // cancel keeps the current scanner.
                                    isStartActivity = true;
                                    wifiDirectManager = WiFiDirectManager.getInstance();
                                    Intent intent = new Intent(ScanStartActivity.this, WiFiDirectActivity.class);
                                    startActivityForResult(intent, REQUEST_WIFI_DIRECT);
                                    dialog.cancel();
                                }
                            } else if (which == 1) {
                                // 登録済みスキャナーを選択
                                setSelectedScannerDataByMfpList(selectedList.get(0));
                                // Any fetch for the old scanner is cancelled so its late result
                                // does not overwrite the new one.
                                cancelLastThreadSession();


                                // プロファイル設定情報の取得
                                SharedPreferences oData =
                                        getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                                ProfileData oProfileData = new ProfileData(oData, getString(R.string.profilesearch1st));

                                // A new scanner resets remote scan to the profile setting, the
                                // stage to None and all loops, then rebuilds.
                                isRemoteScanOn = oProfileData.getisSetupScannerFromTerminalside();
                                jobExecuteLevel = EXECUTE_LEVEL.None;
                                setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                                setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                                originalSizeMode = EXECUTE_MODE.FINISH;
                                jobPollingMode = EXECUTE_MODE.FINISH;
                                getSccanerData_Load(false, false);
                                dialog.cancel();
                            } else {
                                // Stored scanners start at row 1, so row n is stored entry n - 1.
                                setSelectedScannerDataByMfpList(selectedList.get(which - 1));
                                cancelLastThreadSession();


                                // プロファイル設定情報の取得
                                SharedPreferences oData =
                                        getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                                ProfileData oProfileData = new ProfileData(oData, getString(R.string.profilesearch1st));

                                isRemoteScanOn = oProfileData.getisSetupScannerFromTerminalside();
                                jobExecuteLevel = EXECUTE_LEVEL.None;
                                setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                                setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                                originalSizeMode = EXECUTE_MODE.FINISH;
                                jobPollingMode = EXECUTE_MODE.FINISH;
                                getSccanerData_Load(false, false);
                                dialog.cancel();
                            }

                        }else {
                            // Row 0 is NFC in this layout.
                            if (which == 0) {
                                // NFCを選択
                                isStartActivity = true;
                                // Scan and no-check options, without the register-with-device
                                // option used at startup.
                                int flg = NfcConnectionDialogActivity.MENUSELECT_SCAN
                                        | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                                Intent intent = new Intent(ScanStartActivity.this, NfcConnectionDialogActivity.class);
                                intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, flg);
                                startActivityForResult(intent, REQUEST_NFC_DIALOG);
                                dialog.cancel();
                            } else if (which == 1) {
                                // WiFi Directを選択
                                if ("HUAWEI".equals(android.os.Build.MANUFACTURER)) {
                                    dialog.cancel();
                                    Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg), ScanStartActivity.this);
                                } else {
                                    isStartActivity = true;
                                    wifiDirectManager = WiFiDirectManager.getInstance();
                                    Intent intent = new Intent(ScanStartActivity.this, WiFiDirectActivity.class);
                                    startActivityForResult(intent, REQUEST_WIFI_DIRECT);
                                    dialog.cancel();
                                }
                            } else {
                                // 登録済みスキャナーを選択
                                setSelectedScannerDataByMfpList(selectedList.get(which - 2));
                                // Cancels the old scanner's pending fetch.
                                cancelLastThreadSession();


                                // プロファイル設定情報の取得
                                SharedPreferences oData =
                                        getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                                ProfileData oProfileData = new ProfileData(oData, getString(R.string.profilesearch1st));

                                // Same reset and rebuild as in the other layout; rows from 2 on
                                // are stored entries, at which - 2.
                                isRemoteScanOn = oProfileData.getisSetupScannerFromTerminalside();
                                jobExecuteLevel = EXECUTE_LEVEL.None;
                                setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                                setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                                originalSizeMode = EXECUTE_MODE.FINISH;
                                jobPollingMode = EXECUTE_MODE.FINISH;
                                getSccanerData_Load(false, false);
                                dialog.cancel();
                            }
                        }
                    }
         });

        // No button clicked
        oDlgBuilder
                .setNegativeButton(getText(R.string.cancel_msg),
                        new DialogInterface.OnClickListener() { // cancel
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
        // AlertDialogを表示する
        AlertDialog dlg = oDlgBuilder.show();
        dlg.setCanceledOnTouchOutside(false);
    }

    /**
     * Flips remote scan, cancels the newest capability fetch, stops loops and rebuilds. Switching
     * on fetches capabilities again; switching off shows the plain layout.
     */
    private void onClickChangeRemoteScan() {
        // Only the newest fetch is cancelled.
        cancelLastThreadSession();
        // The new value decides the layout in getSccanerData_Load.
        isRemoteScanOn = !isRemoteScanOn;
        setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
        jobExecuteLevel = EXECUTE_LEVEL.None;
        setLastDevicePollingMode(EXECUTE_MODE.FINISH);
        originalSizeMode = EXECUTE_MODE.FINISH;
        jobPollingMode = EXECUTE_MODE.FINISH;
        getSccanerData_Load(false, false);
    }

    /**
     * Cancels only the newest capability fetch, found as the last key in insertion order. Older
     * fetches keep running unless endExecute cancels them.
     */
    private void cancelLastThreadSession() {
        UUID uuidkey = null;
        // Iteration runs inside the map lock, as needed for a synchronized map view.
        synchronized (threadSessionMap) {
        if (threadSessionMap.size() > 0) {
            Set<UUID> uuidSet = threadSessionMap.keySet();
            ThreadSession threadSession = null;
            // 最後に登録されたキーを取得する
            for (UUID key : uuidSet) {
                // After the loop, uuidkey holds the last key, the one inserted most recently.
                uuidkey = key;
            }

            threadSession = threadSessionMap.get(uuidkey);
            // The worker reads this token around its network calls and exits quietly.
            threadSession.setIsCancel(true);
        }
        }

    }

    /**
     * Sets the mode of the newest device status loop only; an empty map is a no-op.
     */
    private void setLastDevicePollingMode(EXECUTE_MODE mode) {
        synchronized (devicePollingModeMap) {
        // Nothing is done when no loop is registered.
        if (devicePollingModeMap.size() > 0) {
            Set<UUID> key = devicePollingModeMap.keySet();
            ExecuteModeSession modeSession = null;
            UUID uuidKey = null;
            for (UUID uuid : key) {
                uuidKey = uuid;
            }
            // The entry added most recently.
            modeSession = devicePollingModeMap.get(uuidKey);
            modeSession.setExecuteMode(mode);
        }
        }

    }

    /**
     * Mode of the newest detect-size loop. An empty map returns FINISH, so the caller starts a new
     * loop.
     */
    private EXECUTE_MODE getLastUpdateDetectSize() {
        synchronized (updateDetectSizeMap) {
        if (updateDetectSizeMap.size() > 0) {
            Set<UUID> key = updateDetectSizeMap.keySet();
            ExecuteModeSession modeSession = null;
            UUID uuidKey = null;
            for (UUID uuid : key) {
                uuidKey = uuid;
            }
            modeSession = updateDetectSizeMap.get(uuidKey);
            return modeSession.getExecuteMode();
        } else {
            // No loop registered counts as FINISH.
            return EXECUTE_MODE.FINISH;
        }
        }

    }

	/**
	 * Sets the mode of the newest detect-size loop only; with no loop it does nothing.
	 */
	private void setLastUpdateDetectSize(EXECUTE_MODE executeMode) {
		UUID lastUUID = null;
		synchronized (updateDetectSizeMap) {
		// With an empty map nothing happens.
		if (0 < updateDetectSizeMap.size()) {
			// The map keeps insertion order, so the last key is the latest session
			for (UUID uuid : updateDetectSizeMap.keySet()) {
				lastUUID = uuid;
			}
			ExecuteModeSession executeModeSession = updateDetectSizeMap.get(lastUUID);
			executeModeSession.setExecuteMode(executeMode);
		}
		}
	}

	/**
	 * An NFC or Wi-Fi Direct selection takes precedence over a stored one; null when neither is
	 * set.
	 */
	private PrinterData getSelectedScannerData() {
		if( mNfcScannerData != null ){
			return mNfcScannerData;
		}
		return mScannerData;
	}

	/**
	 * Selects a stored scanner and clears any NFC selection, so this one is returned from now on.
	 */
	private void setSelectedScannerDataByMfpList(PrinterData data){
		mScannerData = data;
		mNfcScannerData = null;
		// The key and index are kept so getSccanerData_PreLoad and the picker can find this
		// scanner again.
		mScannerPrimaryKey = mScannerData.getId();
		SharedPreferences preferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		PrinterDataManager manager = new PrinterDataManager(preferences);
		// The index is looked up again in the full stored list.
		mScannerIndex = manager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
	}

	/**
	 * Clears the stored selection fields so getSccanerData_PreLoad sees an NFC selection.
	 */
	protected void setSelectedScannerDataByNfc(PrinterData data){
		mScannerData = null;
		mNfcScannerData = data;
		mScannerPrimaryKey = "";
		// -1 and an empty key mark that no stored scanner is selected.
		mScannerIndex = -1;
	}

	// Rethrows any throwable without declaring it as checked
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is erased, so the original object is thrown unchanged. The
		// RuntimeException return type lets callers write throw rethrow$(e) and the compiler
		// accepts the statement.
		throw (T) thrown;
	}

}

// EOF

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.CancelJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.CancelJobRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.wifidirect.WiFiDirectManager;

/**
 * スキャン開始画面
 *
 */
public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener {

    /** 操作フロー制御メッセージハンドラ */
    private final Handler mHandler = new Handler();

    /** 非同期処理キャンセルフラグマップ */
    private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<UUID, ThreadSession>();

    /** プリンタリスト*/
    private PrinterDataManager mPrinterDataManager;

    /** スキャナー情報 */
    private PrinterData mScannerData = null;

    /** スキャナー識別情報(プライマリキー) */
    private String mScannerPrimaryKey = "";

    /** KeyEvent有効・無効のフラグ */
    private boolean mMaskBackKey = false;

    /** ジョブポーリング停止フラグ */
    private boolean isStop = false;

    /** リモートスキャン有効・無効フラグ */
    private boolean isRemoteScanOn = true;
    /**
     * FINISH is the idle value; every mode field starts as FINISH and is reset to it on cancel or
     * scanner change.
     */
    private enum EXECUTE_MODE {START, CANCEL, FINISH};
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
    private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;
    /**
     * Steps of a remote scan job in the order they are reached. endExecute uses the current level
     * to decide which device-side resources still need releasing.
     */
    private enum EXECUTE_LEVEL {None, GetJobSettableElements, RequestUISessionId, SetDeviceContextTrue, ExecuteJob};
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

    /** 他画面起動フラグ(他のActivityを起動するときにtrueになる) */
    private boolean isStartActivity = false;

    /** プログレスダイアログ  */
    private ProgressDialog mProgressDialog = null;

    /** エラーダイアログ */
	private AlertDialog mDlg = null;
	/**
	 * True while this screen owes a NFCAcceptedDialogActivity.setDenyNfc(false) call. It is
	 * cleared once that call is made.
	 */
	private boolean setDenyNfcTrue = false;

    /** WiFi Direct */
    private WiFiDirectManager wifiDirectManager = null;

    /**
     * LinkedHashMap keeps insertion order so the last-registered session can be found by iterating
     * to the end.
     */
    private final Map<UUID, ExecuteModeSession> devicePollingModeMap = new LinkedHashMap<UUID, ExecuteModeSession>();
    private final Map<UUID, ExecuteModeSession> updateDetectSizeMap = new LinkedHashMap<UUID, ExecuteModeSession>();

    /**
     *
     * リモートスキャンジョブのキャンセル処理
     *
     */
    private void doCancelJob() {

        // The cancel request runs on a new worker thread. Every dialog and view change it causes
        // is posted back through mHandler.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean result = false;

                RemoteScanSession session = RemoteScanSession.getInstance();
                // The selected scanner must be non-null here, since its address and port are read
                // without a check.
                final PrinterData data = getSelectedScannerData();

                CancelJob cancel = new CancelJob();

                FromOwnToMfpInetAddressInfo fromOwnToMfpInfo = Common.getFromOwnToMfpInetAddressInfo(data.getipAdd(), data.getIsWifiDirect());
                if (fromOwnToMfpInfo.getMfpAddress() != null) {
                    String strHostAddress = fromOwnToMfpInfo.getMfpAddress().getHostAddress();

                    cancel.setRequestUrl(((fromOwnToMfpInfo.getMfpAddress() instanceof Inet6Address) ?
                                    ("[" + strHostAddress + "]") : strHostAddress),
                            Integer.parseInt(data.getremoteScanPort()));

                    CancelJobRequestOption option = new CancelJobRequestOption();
                    option.setJobId(session.getJobId());
                    cancel.setGetParameter(option);

                    result = cancel.executeEosa();
                }
                // リモートスキャンのセッション確定
                setDeviceContextFalseForce();
                releaseUISessionIdForce();
                // Level drops back to GetJobSettableElements, not None, because the device context
                // and UI session were just released. endExecute releases only from
                // RequestUISessionId upward, so it will not release them a second time.
                jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                isStop = true;
                // Clearing the job id keeps a later cancel or poll from reusing the ended job.
                session.setJobId("");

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
                                            // The back key is accepted again only after the user
                                            // acknowledges the result.
                                            mMaskBackKey = false;

                                            // nfc拒否伝達
                                            if (setDenyNfcTrue) {
                                                // Restores the NFC deny state only if this screen
                                                // set it. Clearing the flag keeps a second dialog
                                                // from repeating the call.
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                        }
                                    });

                            // AlertDialogを生成して表示する
                            oDlgBuilder.create();
                            AlertDialog dlg = oDlgBuilder.show();
                            // Together with setCancelable(false), only OK closes the dialog, so
                            // the OK handler's cleanup always runs.
                            dlg.setCanceledOnTouchOutside(false);
                        }
                    });
                } else {
                    // A "ResourceNotFound" error means the job no longer exists on the device. It
                    // ends with the same message as a successful cancel.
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

                                // The progress and error dialogs are closed after the end dialog
                                // is shown, leaving the end dialog as the only one on screen.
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
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_UP is acted on, so one press triggers one cleanup. ACTION_DOWN always
            // passes to the default handling.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if(mMaskBackKey){
                    // While masked, the back key release is consumed, so the screen cannot be left
                    // mid-operation.
                    return true;
                }else{
                    // Sessions are released before super handles the back key, which by default
                    // finishes the activity.
                    endExecute();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 実行中の非同期処理・リモートスキャンのセッションを終了する
     */
    private void endExecute() {
        // 非同期処理をすべてキャンセルする
        for (UUID uuid : threadSessionMap.keySet()) {
            threadSessionMap.get(uuid).setIsCancel(true);
        }

        // 確保済みのリモートスキャンのセッションを解放する
        PrinterData scannerData = getSelectedScannerData();
        if (scannerData != null && scannerData.getIsCapableRemoteScan() && isRemoteScanOn) {
            // Release order is the reverse of acquisition: the device context is cleared first,
            // then the UI session. The level checks release only what was reached, e.g.
            // RequestUISessionId releases the UI session alone.
            if (jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue || jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob) {
                setDeviceContextFalseForce();
            }
            if (jobExecuteLevel == EXECUTE_LEVEL.RequestUISessionId
                    || jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue
                    || jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob) {
                releaseUISessionIdForce();
            }
        }

        // All detect-size and device-polling sessions are set to FINISH, not only the last
        // registered ones.
        for (UUID uuid : updateDetectSizeMap.keySet()) {
            updateDetectSizeMap.get(uuid).setExecuteMode(EXECUTE_MODE.FINISH);
        }
        jobExecuteLevel = EXECUTE_LEVEL.None;
        for (UUID uuid : devicePollingModeMap.keySet()) {
            devicePollingModeMap.get(uuid).setExecuteMode(EXECUTE_MODE.FINISH);
        }
        originalSizeMode = EXECUTE_MODE.FINISH;
        jobPollingMode = EXECUTE_MODE.FINISH;
    }

    /**
     * ボタン押下処理(View.OnClickListener)
     */
    @Override
    public void onClick(View v) {
        // The listed buttons stay unclickable while the handler runs and are re-enabled after a
        // delay, blocking double taps. A new button id must be added to this list to be covered.
        List<View>  views = null;
        // 連続押下遅延
        views = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.ScanStart1, R.id.ScanStart2, R.id.RemoteScanStart2, R.id.ScanStart3, R.id.RemoteScanStart9, R.id.ScanStart4, R.id.RemoteScanStart10, R.id.RemoteScanStart1, R.id.RemoteScanStart3, R.id.RemoteScanStart4, R.id.RemoteScanStart5, R.id.RemoteScanStart6, R.id.RemoteScanStart7, R.id.RemoteScanStart8});
        onClickDetail(v);
        Common.setClickableTrueDelay(views);
    }

    /**
     * ボタン押下処理詳細(onClick()の中身)
     *
     * @param v
     */
    private void onClickDetail(View v) {

        switch (v.getId()) {
            case R.id.ScanStart1: {
                // スキャンボタンが押された

                // スキャン開始処理を実行する
                scanStart();

                break;
            }

            case R.id.ScanStart2: {
                // スキャンセレクトボタンが押された

                // スキャナー変更
                onClickChangeScanner();

                break;
            }

            case R.id.ScanStart3: {
                // リモートスキャン切替
                onClickChangeRemoteScan();

                break;
            }

            case R.id.ScanStart4: {
                // Wi-Fi設定画面を開く
                isStartActivity = true;
                // This action string is the platform's Wi-Fi settings screen. Result code 9500
                // identifies the return from it.
                startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 9500);

                break;
            }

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
            case R.id.RemoteScanStart3: {
                Intent intent = new Intent(this, ColorModePropertyActivity.class);
                // The flag is set before launching so the screen knows another activity was
                // started from here.
                isStartActivity = true;
                // Each property screen uses its own request code, 6001 to 6006, to tell the
                // results apart.
                startActivityForResult(intent, 6001);
                break;
            }
            case R.id.RemoteScanStart4: {

                Intent intent = new Intent(this, DocumentPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, 6002);
                break;
            }
            case R.id.RemoteScanStart5: {
                Intent intent = new Intent(this, BothSidesPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, 6003);
                break;
            }
            case R.id.RemoteScanStart6: {
                Intent intent = new Intent(this, RemoteScanFormatPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, 6004);
                break;
            }
            case R.id.RemoteScanStart7: {
                Intent intent = new Intent(this, ResolutionPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, 6005);
                break;
            }
            case R.id.RemoteScanStart8: {
                Intent intent = new Intent(this, OthersPropertyActivity.class);
                isStartActivity = true;
                startActivityForResult(intent, 6006);
                break;
            }
            case R.id.RemoteScanStart9: {
                // リモートスキャン切替
                onClickChangeRemoteScan();
                break;
            }
            case R.id.RemoteScanStart10: {
                // Wi-Fi設定画面を開く
                isStartActivity = true;
                startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 9500);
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
        mPrinterDataManager = new PrinterDataManager(oData);
        final String[] list = mPrinterDataManager.getNameListInclude();
        final ArrayList<PrinterData> selectedList = mPrinterDataManager.getInclude();

        // ダイアログ表示
        AlertDialog.Builder oDlgBuilder = new AlertDialog.Builder(ScanStartActivity.this);
        oDlgBuilder.setIcon(android.R.drawable.ic_menu_more);
        oDlgBuilder.setTitle(getText(R.string.scanstart_item2));

        // WiFi Directをリストに追加
        final String[] ITEMS;
        int setIndex = 1;
        if(Common.isUSRegion()){
            ITEMS = new String[list.length + 1];
            // wifi direct, selectYour Printer
            ITEMS[0] = getString(R.string.wifi_direct_item);

            int loop = -1;
            while (++loop < list.length) {
                ITEMS[loop + 1] = list[loop];
            }
            if(mScannerData != null){
                // Dialog rows are offset by the fixed leading entries. In this branch WiFi Direct
                // is row 0, so registered printer n is row n + 1.
                setIndex = 1 + mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
            }else{
                setIndex = 0;
                if((getSelectedScannerData() != null) && (getSelectedScannerData().getIsWifiDirect())) {
                    setIndex = 1;
                }
            }

        }else {
            ITEMS = new String[list.length + 2];
            //nfc, wifi direct, selectYour Printer
            ITEMS[0] = getString(R.string.printer_setting_message_nfc);
            ITEMS[1] = getString(R.string.wifi_direct_item);
            int loop = -1;
            while (++loop < list.length) {
                ITEMS[loop + 2] = list[loop];
            }
            if(mScannerData != null){
                // Here NFC and WiFi Direct take rows 0 and 1, so registered printer n is row n +
                // 2. With printers A and B the rows are {NFC, WiFi Direct, A, B}.
                setIndex = 2 + mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
            }else{
                setIndex = 0;
                if((getSelectedScannerData() != null) && (getSelectedScannerData().getIsWifiDirect())) {
                    setIndex = 1;
                }
            }
        }
        oDlgBuilder.setSingleChoiceItems(ITEMS, setIndex,
                new DialogInterface.OnClickListener() { // click
                    public void onClick(DialogInterface dialog, int which) {

                        if(Common.isUSRegion()) {
                            if (which == 0) {
                                // WiFi Directを選択
                                if ("HUAWEI".equals(android.os.Build.MANUFACTURER)) {
                                    // The selection dialog is closed first so the message is not
                                    // stacked on top of it.
                                    dialog.cancel();
                                    Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg), ScanStartActivity.this);
                                } else {
                                    isStartActivity = true;
                                    wifiDirectManager = WiFiDirectManager.getInstance();
                                    Intent intent = new Intent(ScanStartActivity.this, WiFiDirectActivity.class);
                                    startActivityForResult(intent, 9992);
                                    dialog.cancel();
                                }
                            } else if (which == 1) {
                                // 登録済みスキャナーを選択
                                setSelectedScannerDataByMfpList(selectedList.get(0));
                                // The most recent async task is flagged cancelled before the state
                                // is reset and the scanner data reloaded.
                                cancelLastThreadSession();


                                // プロファイル設定情報の取得
                                SharedPreferences oData =
                                        getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                                ProfileData oProfileData = new ProfileData(oData, getString(R.string.profilesearch1st));

                                // The remote scan on/off state is re-read from the profile for the
                                // newly selected scanner.
                                isRemoteScanOn = oProfileData.getisSetupScannerFromTerminalside();
                                // Level and modes are reset to their idle values before
                                // getSccanerData_Load so the reload starts from a clean state.
                                jobExecuteLevel = EXECUTE_LEVEL.None;
                                setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                                setLastDevicePollingMode(EXECUTE_MODE.FINISH);
                                originalSizeMode = EXECUTE_MODE.FINISH;
                                jobPollingMode = EXECUTE_MODE.FINISH;
                                getSccanerData_Load(false, false);
                                dialog.cancel();
                            } else {
                                // Row which maps to selectedList.get(which - 1), matching the
                                // single leading WiFi Direct row.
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
                            if (which == 0) {
                                // NFCを選択
                                isStartActivity = true;
                                // Both menu flags are combined with a bitwise OR into one extra.
                                int flg = NfcConnectionDialogActivity.MENUSELECT_SCAN
                                        | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                                Intent intent = new Intent(ScanStartActivity.this, NfcConnectionDialogActivity.class);
                                intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, flg);
                                startActivityForResult(intent, 9895);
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
                                    startActivityForResult(intent, 9992);
                                    dialog.cancel();
                                }
                            } else {
                                // 登録済みスキャナーを選択
                                setSelectedScannerDataByMfpList(selectedList.get(which - 2));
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
        // Outside touches do not close the list; the cancel button and the back key still do.
        dlg.setCanceledOnTouchOutside(false);
    }

    private void onClickChangeRemoteScan() {
        cancelLastThreadSession();
        // Switching remote scan goes through the same cancel, reset and reload sequence as a
        // scanner change.
        isRemoteScanOn = !isRemoteScanOn;
        setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
        jobExecuteLevel = EXECUTE_LEVEL.None;
        setLastDevicePollingMode(EXECUTE_MODE.FINISH);
        originalSizeMode = EXECUTE_MODE.FINISH;
        jobPollingMode = EXECUTE_MODE.FINISH;
        getSccanerData_Load(false, false);
    }

    private void cancelLastThreadSession() {
        UUID uuidkey = null;
        // Does nothing on an empty map.
        if (threadSessionMap.size() > 0) {
            Set<UUID> uuidSet = threadSessionMap.keySet();
            ThreadSession threadSession = null;
            // 最後に登録されたキーを取得する
            for (UUID key : uuidSet) {
                uuidkey = key;
            }

            threadSession = threadSessionMap.get(uuidkey);
            threadSession.setIsCancel(true);
        }

    }

    private void setLastDevicePollingMode(EXECUTE_MODE mode) {
        // Only the most recently registered polling session is updated; does nothing when the map
        // is empty.
        if (devicePollingModeMap.size() > 0) {
            Set<UUID> key = devicePollingModeMap.keySet();
            ExecuteModeSession modeSession = null;
            UUID uuidKey = null;
            for (UUID uuid : key) {
                uuidKey = uuid;
            }
            modeSession = devicePollingModeMap.get(uuidKey);
            modeSession.setExecuteMode(mode);
        }

    }

    private EXECUTE_MODE getLastUpdateDetectSize() {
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
            // With no detect-size session registered, the mode is reported as FINISH (idle).
            return EXECUTE_MODE.FINISH;
        }

    }
}

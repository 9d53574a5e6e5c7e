package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.V2MailAttachmentPrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Base screen for the print previews. Subclasses are checked with instanceof to decide how to
 * leave. V2NfcFilePrintPreviewActivity finishes and removes its task.
 * V2MailAttachmentPrintPreviewActivity goes back to PrintMenueActivity. Every other subclass
 * returns RESULT_CANCELED to its caller.
 */
public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "V2BasePrintPreviewActivity";

    //Activityから遷移するための値
    private final static int SETTING_PRINT_RETURN = 8001;

    public static final int PRINTPREVIEW_RETURN = 8002;

    private final static int DELETEFILE_RETURN = 8003;


    //サムネイルの描画等に使用
    private final Handler mHandler = new Handler();

    private static final int REQUEST_READ_GALLERY_STORAGE = 0;

    private final static int REQUEST_PICK_CONTACT = 9999;

    private final static int REQUEST_FILER = 9998;

    private final static int REQUEST_MAILATTACHMENT = 9997;

    /**
     * REQUEST_WIFI_DIRECT is the re-prompt after settings, and REQUEST_WIFI_DIRECT_DIALOG is the
     * first-entry transition. Their cancel handling differs.
     */
    private final static int REQUEST_WIFI_DIRECT = 9992;
    private final static int REQUEST_WIFI_DIRECT_DIALOG = 9991;

    /**
     * The five NFC codes, 9895 to 9899, share one branch in onActivityResult. Only
     * REQUEST_NFC_DIALOG marks a re-prompt rather than a first entry. All request codes here must
     * stay distinct.
     */
    private final static int REQUEST_NFC_DIALOG = 9895;
    private final static int REQUEST_NFC_OUTSIDE_FIRST = 9896;
    private final static int REQUEST_NFC_MAILATTACHMENT_FIRST = 9897;
    private final static int REQUEST_NFC_FILER_FIRST = 9898;
    private final static int REQUEST_NFC_PICK_CONTACT_FIRST = 9899;

    private final static int WIFI_SETTING = 9500;


    protected String printPreviewSessionKey;


    /**
     * LinkedHashMap keeps sessions in insertion order.
     */
    private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<>();
    /**
     * Each session owns its own SnmpManager, so cancelling one session's staple query leaves the
     * others running.
     */
    public class ThreadSession {

        public boolean getIsCancel() {
            return isCancel;
        }

        public void setIsCancel(boolean isCancel) {
            this.isCancel = isCancel;
        }

        private final SnmpManager localSnmpManager = new SnmpManager();

        public SnmpManager getSnmpManager() {
            return localSnmpManager;
        }

        private boolean isCancel = false;
    }

    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        /**
         * 受信したらここがコールバックされる
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until the layout containing PrintPreview12 is present.
            if(findViewById(R.id.PrintPreview12)==null) return;
            //Wifi状態変化が起こったとき、戻るintentを受け取る
            if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                // A WIFI_STATE_CHANGED broadcast with state UNKNOWN is ignored. Connectivity and
                // location-provider changes always refresh.
                if(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) != WifiManager.WIFI_STATE_UNKNOWN){
                    wifiSettingResult();
                }
            }
            else {
                wifiSettingResult();
            }
        }
    };


    private ProgressDialog mProgressDialog;

    private ArrayList<PrinterData> mPrinterList;

    File mPicPath;

    //印刷メニューで指定した設定を保存するための共通変数
    private PrinterData mPrinterData = null;
    private int mPrinterIndex = -1;
    private String mPrinterPrimaryKey = "";
    private PrinterData mNfcPrinterData = null;
    private int mPrintCount = 1;
    private int mPrintSide = 0;
    private int mColorMode = 0;
    private int mPaperSize = 0;
    private String mMediaType = "DEFAULTMEDIATYPE";
    private String mBinding = "LEFTEDGE";
    private int mBindingTmp = 0;
    private String mStaple = "STAPLENO";
    private int mStapleTmp = 0;
    private String mPunch = "NONE";
    private int mPunchTmp = 0;

    //メニューからの設定を一時的に保持
    private int mNup = 0;
    private int m2upSeq = 0;
    private int m4upSeq = 0;
    private int mNupTmp = 0;
    private int m2upSeqTmp = 0;
    private int m4upSeqTmp = 0;

    //ページ範囲指定での設定を一時的に保持
    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
    private int mPrintRangeFrom = 1;
    private int mPrintRangeTo = 99;

    private int mPrintMaxPage = 99;
    private int mPrintMaxPageReal = 99;

    private String mPrintRangeDirect = "";

    private boolean mIsRetentionHold = false;
    private boolean mIsRetentionAuth = false;
    private String mRetentionPassword = "";
    private boolean mIsPrintRelease = false;

    private int mAllSheets = 0;//Cancel時に使用

    private boolean isCanceled = false;

    private SocketChannel mNioChannel = null;
    private Thread ipthread;

    private boolean mIsEncryptError = false;

    private FTPClient mFp;

    private int mPrintableTotalCount = 0;
    private int mPrintableProcessingCount = 0;
    private String mResultMsg;

    //端末の向きが縦か横かどうか
    private boolean isVertical = true;

    //端末の画面サイズが大きい(タブレットなど)か小さい(スマホなど)か
    private boolean isSingle = true;

    private boolean[] printableItems = null;

    //Createを完了したかどうか
    protected boolean isOnCreateFinish = false;

    //サムネイルを読み込みから生成したかどうか
    protected boolean isFirstAddImage = false;

    //ギャラリーから追加してきたかどうか
    protected boolean isFromGallery = false;

    protected String addPath;

    private boolean notStartSNMPCancel = false;

    private boolean isExistsStapleSingle = false;
    private boolean isExistsStapleDual = false;
    private boolean isExistsStaplelessStaple = false;

    private boolean isExistsPunch2Holes = false;
    private boolean isExistsPunch3Holes = false;
    private boolean isExistsPunch4Holes = false;
    private boolean isExistsPunch4HolesWide = false;

    //MFPCapable、Genericを区別するための変数 0がMFPCapable、1がGenerial
    private int genericPdfVal = 1;

    private boolean isSupportMfpNup = false;

    private boolean multiplePdfVal = false;

    private ActivityResultLauncher<Intent> createGalleryLauncher;

    private boolean mSetDenyNfc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsRetentionHold = getIsRetentionHoldDefault();
        mIsRetentionAuth = getIsRetentionAuthDefault();
        mRetentionPassword = getRetentionPasswordDefault();

        SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        Boolean isSdcard = SaveDomainData.getIsFilerSdCardDirectory(sp);
        // With the SD-card directory chosen but no card present, the screen closes at once.
        // isOnCreateFinish is still set so later steps see creation as done.
        if ((isSdcard) && (!Common.isExistsSDCard())) {
            if ((this instanceof V2NfcFilePrintPreviewActivity)) {
                finishRemoveTask();
            } else {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
            isOnCreateFinish = true;

        }

        // The gallery launcher is registered even when the screen is closing.
        // registerForActivityResult must be called before the activity is started, which is why it
        // stays in onCreate.
        createGalleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Intent resultIntent = result.getData();
                        // Gallery results go through the same addRequestedImageFromGallery path as
                        // REQUEST_PICK_CONTACT.
                        addRequestedImageFromGallery(result.getResultCode(), resultIntent);
                    }
                }
        );
    }


    @Override
    protected void onStart() {
        super.onStart();

        try {
            //Wifi接続先アクセスポイントの状態変化にフックするためのインテントフィルター作成
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            // WIFI_STATE_CHANGED is a sticky broadcast, so registering usually delivers the
            // current state at once. That runs wifiSettingResult on each start.
            registerReceiver(wifiStateReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            //レシーバーの登録解除
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            // unregisterReceiver throws when the receiver was never registered, for example if
            // registration failed in onStart. That exception is swallowed here.
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 戻る操作の処理
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on both ACTION_DOWN and ACTION_UP, but the work runs only on
            // ACTION_UP. One press therefore cancels and navigates once.
            if (event.getAction() == KeyEvent.ACTION_UP) {

                //実行中のスレッドセッションをすべてキャンセル
                for (UUID key : threadSessionMap.keySet()) {
                    // Every running session is flagged as cancelled, and its staple MIB query is
                    // marked ended, before the screen is left.
                    threadSessionMap.get(key).setIsCancel(true);
                    threadSessionMap.get(key).getSnmpManager().setStapleGetMibEnd(true);
                }

                if (this instanceof V2MailAttachmentPrintPreviewActivity) {
                    Intent mailAttachment = new Intent(V2BasePrintPreviewActivity.this, PrintMenueActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing PrintMenueActivity and
                    // removes the activities above it, this one included.
                    mailAttachment.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mailAttachment.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(mailAttachment);

                } else if (this instanceof V2NfcFilePrintPreviewActivity) {
                    finishRemoveTask();
                } else {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Consuming ACTION_DOWN keeps the default back handling from finishing the
                // activity before ACTION_UP is seen.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.outprintpreview, menu);
        return true;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //オプションメニューがタップされたら
        if (item.getItemId() == R.id.PrintPreview5) {
            Intent settingIntent = new Intent(V2BasePrintPreviewActivity.this, SettingMenueActivity.class);
            startActivityForResult(settingIntent, SETTING_PRINT_RETURN);
        }

        // Every menu item counts as handled, including ones other than PrintPreview5.
        return true;

    }

    /* (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SETTING_PRINT_RETURN) {
            //設定画面からの戻り値を受け取る

            cancelLastThreadSession();
            // The settings refresh runs inside the SSID callback, so the before-and-after
            // comparison below uses the network state that this SSID lookup reports.
            Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE), this, ssid -> {
                //更新前の選択中のプリンタを保持
                PrinterData laseprinterData = getSelectedPrinterData();

                //ネットワーク情報を更新
                getPrinterData(true, false, ssid);

                //グリーン枠移動・フッター文字列の更新
                updatePrinterDataByMfpCapable();

                // The selection is read before getPrinterData and again after
                // updatePrinterDataByMfpCapable. Reconnection is offered only when a printer was
                // selected before and the refresh left none.
                PrinterData nowprinterData = getSelectedPrinterData();
                if (laseprinterData != null && nowprinterData == null) {
                    if (laseprinterData.getIsWifiDirect()) {
                        Intent intent = new Intent(V2BasePrintPreviewActivity.this, WiFiDirectActivity.class);
                        startActivityForResult(intent, REQUEST_WIFI_DIRECT);
                    } else {
                        // Unlike the first-entry dialogs, this re-prompt does not add
                        // MENUSELECT_NEED_MFP.
                        int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                        Intent intentDialog = new Intent(V2BasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
                        intentDialog.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
                        startActivityForResult(intentDialog, REQUEST_NFC_DIALOG);
                    }
                }
            });

        } else if (requestCode == WIFI_SETTING) {

            wifiSettingResult();

        } else if (requestCode == REQUEST_PICK_CONTACT) {
            addRequestedImageFromGallery(resultCode, data);

        } else if (requestCode == REQUEST_FILER) {

            // Both branches clear isFirstAddImage, so the first-entry printer checks below run at
            // most once per first add.
            List<V2PrintPreviewItem> itemList = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

            //rootディレクトリから移動してサムネイルを選択せずに抜けてきたら
            if ((isFirstAddImage)
                    && (itemList.size() == 0)) {
                // Returning from the filer on first entry with no items selected leaves the
                // screen. An empty preview is never shown.
                if ((this instanceof V2NfcFilePrintPreviewActivity)) {
                    finishRemoveTask();
                } else {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
                isFirstAddImage = false;
            }
            //サムネイルを一つ以上選択してきたら
            else {
                // Thumbnails are rebuilt before any printer dialog is started, so the dialogs open
                // over the selected items.
                createImageView(false, isFirstAddImage);
                //サムネイルを選択せずに、例外的にプリントプレビューに直接遷移してきたときは、
                //最後に選択したプリンタを対象とし、プリントプレビュー画面内のプリンタ選択を可能とする
                if (isFirstAddImage) {
                    SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                    PrinterDataManager pdm = new PrinterDataManager(sp);
                    // The NFC file preview already has its printer, so it skips the last-printer
                    // checks.
                    if (this instanceof V2NfcFilePrintPreviewActivity) {
                        updatePrinterDataByMfpCapable();
                    } else {
                        //最後に選択された設定済みプリンタが、NFCプリンタの場合
                        if (pdm.getSelectedPrinterIsPrintByNfc(sp, Common.wifiSSIDName)) {
                            //NFC接続ダイアログを表示させる
                            int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG | NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
                            // NFC is tested before Wi-Fi Direct. A last printer that reports both
                            // opens the NFC dialog.
                            Intent intent = new Intent(V2BasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
                            intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
                            startActivityForResult(intent, REQUEST_NFC_FILER_FIRST);
                            //最後に選択された設定済みプリンタが、Wi-Fiダイレクトプリンタの場合
                        } else if (pdm.getSelectedPrinterIsPrintByWiFiDirect(sp, Common.wifiSSIDName)) {
                            //Wi-Fiダイレクトへの遷移
                            Intent intent = new Intent(V2BasePrintPreviewActivity.this, WiFiDirectActivity.class);
                            intent.putExtra("MENUTYPE", "printer");
                            startActivityForResult(intent, REQUEST_WIFI_DIRECT_DIALOG);
                        } else {
                            updatePrinterDataByMfpCapable();
                        }
                    }
                }
                isFirstAddImage = false;
            }

        } else if (requestCode == REQUEST_MAILATTACHMENT) {
            List<V2PrintPreviewItem> itemList = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();
            //サムネイルを一つ以上選択してきたら
            if (itemList.size() > 0) {
                // Unlike the filer result, returning with no attachments keeps the screen open and
                // only clears isFirstAddImage.
                createImageView(false, isFirstAddImage);
                if (isFirstAddImage) {
                    SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                    PrinterDataManager pdm = new PrinterDataManager(sp);

                    //最後に選択された設定済みプリンタが、NFCプリンタの場合
                    if (pdm.getSelectedPrinterIsPrintByNfc(sp, Common.wifiSSIDName)) {
                        //NFC接続ダイアログを表示させる
                        int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG | NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
                        Intent intent = new Intent(V2BasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
                        intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
                        startActivityForResult(intent, REQUEST_NFC_MAILATTACHMENT_FIRST);
                        //最後に選択された設定済みプリンタが、Wi-Fiダイレクトプリンタの場合
                    } else if (pdm.getSelectedPrinterIsPrintByWiFiDirect(sp, Common.wifiSSIDName)) {
                        //Wi-Fiダイレクトへの遷移
                        Intent intent = new Intent(V2BasePrintPreviewActivity.this, WiFiDirectActivity.class);
                        intent.putExtra("MENUTYPE", "printer");
                        startActivityForResult(intent, REQUEST_WIFI_DIRECT_DIALOG);
                    } else {
                        // The last printer is neither NFC nor Wi-Fi Direct, so it is used
                        // directly.
                        updatePrinterDataByMfpCapable();
                    }
                }
                isFirstAddImage = false;
            } else {
                isFirstAddImage = false;
            }

        } else if (requestCode == DELETEFILE_RETURN) {
            //ファイル削除画面から戻ってきた場合
            //サムネイルを全部作り換える
            createImageView(false, isFirstAddImage);

        }
        //ダイアログからのNfcプリント処理結果
        //　タイミングとしては、サムネイルを選択せずに、例外的にプリントプレビューに直接遷移してきたとき
        //　または、プリントプレビュー画面に戻ってきたとき（Nfc-Wifi間での行き来を繰り返した場合も含む）
        else if (requestCode == REQUEST_NFC_PICK_CONTACT_FIRST
                || requestCode == REQUEST_NFC_FILER_FIRST
                || requestCode == REQUEST_NFC_MAILATTACHMENT_FIRST
                || requestCode == REQUEST_NFC_OUTSIDE_FIRST
                || requestCode == REQUEST_NFC_DIALOG) {
            if (resultCode == RESULT_OK) {
                // When the dialog omits EXTRA_RETURNTYPE, the result is treated as
                // RETURNTYPE_SELECTEDID. In that case only a saved printer key is expected.
                int returnType = data.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE, NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);

                //上書きされたプリンタ設定値を、プロパティに控えておく
                if (returnType == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID) {
                    mPrinterPrimaryKey = data.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);
                    // A printer chosen by key drops any printer data previously set through NFC.
                    mNfcPrinterData = null;
                } else {
                    Parcelable parcelableTmp = data.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA);
                    // Any return type other than SELECTEDID must carry a ParcelablePrinterData
                    // under EXTRA_PRINTERDATA.
                    PrinterData nfcPrinterData = ((ParcelablePrinterData)parcelableTmp).toPrinterData();

                    setSelectedPrinterDataByNfc(nfcPrinterData);

                    SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                    // When the printer is already saved, only the IP address and the NFC-readable
                    // capability flags are taken from the new data. The stored name, location and
                    // remarks are kept, with null replaced by an empty string before the entry is
                    // written back.
                    PrinterDataManager pdm = new PrinterDataManager(sp);

                    //すでにsharedpreferencesに存在しない場合
                    int index = pdm.getPrinterIndexForKey(nfcPrinterData.getId());

                    //新しいプリンタをprinterListに追加し、選択された状態にする
                    if (index == -1) {
                        // getPrinterIndexForKey returns -1 when no saved printer has this id, so
                        // the printer is added as a new entry.
                        pdm.add(sp, nfcPrinterData);
                        //すでにlistの中にあるプリンタの場合
                    } else {
                        //保存しているデータを現在のものと同期する
                        //リストの中から変更するプリンタを探す
                        PrinterData pd = pdm.getPrinterForIndex(index);

                        //polling時に取得できる項目を上書きする
                        pd.setipAdd(nfcPrinterData.getipAdd());

                        //Nullの項目は空文字にする
                        if (pd.getName() == null) {
                            pd.setName("");
                        }
                        if (pd.getlocation() == null) {
                            pd.setlocation("");
                        }
                        if (pd.getremarks() == null) {
                            pd.setremarks("");
                        }

                        //Noval等のNFCから取得できる項目を更新する
                        pd.setisCapableRemoteScan(nfcPrinterData.getIsCapableRemoteScan());
                        pd.setremoteScanPort(nfcPrinterData.getremoteScanPort());
                        pd.setisNovaLight(nfcPrinterData.getIsNovaLight());
                        pd.setisNetScan(nfcPrinterData.getIsNetScan());
                        pd.setisPrintRelease(nfcPrinterData.getIsPrintRelease());
                        pd.setisPrintReleaseDataReceive(nfcPrinterData.getIsPrintReleaseDataReceive());
                        pd.setisAlwaysOn(nfcPrinterData.getIsAlwaysOn());

                        // The stored index is zero-based but update takes a one-based position,
                        // hence index + 1. For example, a printer found at index 0 is written back
                        // at position 1. Passing index unchanged would overwrite the neighbouring
                        // entry.
                        pdm.update(sp, index + 1, pd);
                    }
                }

                // Only REQUEST_NFC_DIALOG cancels the last thread session. That request comes from
                // the settings return, where a session was already cancelled before the refresh.
                // The *_FIRST requests come from a first entry.
                if (requestCode == REQUEST_NFC_DIALOG) {
                    cancelLastThreadSession();
                }

                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                //ネットワーク情報を更新する
                getPrinterData(false, false, Common.wifiSSIDName);

                //グリーン枠移動・フッター文字列の更新
                updatePrinterDataByMfpCapable();

            } else {
                // A cancelled re-prompt (REQUEST_NFC_DIALOG) keeps the preview open with no
                // printer selected. A cancelled first-entry dialog leaves the screen, because no
                // printer was ever chosen.
                if (requestCode != REQUEST_NFC_DIALOG) {
                    if ((this instanceof V2MailAttachmentPrintPreviewActivity)) {
                        Intent mailAttachment = new Intent(V2BasePrintPreviewActivity.this, PrintMenueActivity.class);
                        mailAttachment.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mailAttachment.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(mailAttachment);

                    } else {
                        setResult(RESULT_CANCELED, getIntent());
                        finish();
                    }
                }
            }


        } else if (requestCode == REQUEST_WIFI_DIRECT || requestCode == REQUEST_WIFI_DIRECT_DIALOG) {
            if (resultCode == RESULT_OK) {

                // Wi-Fi Direct returns its printer under the literal key "PRINTERDATA", not the
                // NFC dialog's extra name.
                Parcelable parcelableTmp = data.getParcelableExtra("PRINTERDATA");
                PrinterData nfcPrinterData = ((ParcelablePrinterData)parcelableTmp).toPrinterData();

                setSelectedPrinterDataByNfc(nfcPrinterData);

                SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                PrinterDataManager pdm = new PrinterDataManager(sp);

                //すでにsharedpreferencesに存在しない場合
                int index = pdm.getPrinterIndexForKey(nfcPrinterData.getId());

                //新しいプリンタをprinterListに追加し、選択された状態にする
                if (index == -1) {
                    pdm.add(sp, nfcPrinterData);
                    //すでにlistの中にあるプリンタの場合
                } else {
                    //保存しているデータを現在のものと同期する
                    //リストの中から変更するプリンタを探す
                    PrinterData pd = pdm.getPrinterForIndex(index);

                    //polling時に取得できる項目を上書きする
                    pd.setipAdd(nfcPrinterData.getipAdd());

                    //Nullの項目は空文字にする
                    if (pd.getName() == null) {
                        pd.setName("");
                    }
                    if (pd.getlocation() == null) {
                        pd.setlocation("");
                    }
                    if (pd.getremarks() == null) {
                        pd.setremarks("");
                    }

                    //Noval等のNFCから取得できる項目を更新する
                    pd.setisCapableRemoteScan(nfcPrinterData.getIsCapableRemoteScan());
                    pd.setremoteScanPort(nfcPrinterData.getremoteScanPort());
                    pd.setisNovaLight(nfcPrinterData.getIsNovaLight());
                    pd.setisNetScan(nfcPrinterData.getIsNetScan());
                    pd.setisPrintRelease(nfcPrinterData.getIsPrintRelease());
                    pd.setisPrintReleaseDataReceive(nfcPrinterData.getIsPrintReleaseDataReceive());
                    pd.setisAlwaysOn(nfcPrinterData.getIsAlwaysOn());

                    // Same one-based position as the NFC branch: index 2 is updated as position 3.
                    pdm.update(sp, index + 1, pd);
                }

                if (requestCode == REQUEST_WIFI_DIRECT) {
                    cancelLastThreadSession();
                }

                Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE), this, ssid -> {
                    //ネットワーク情報を更新する
                    getPrinterData(false, false, ssid);

                    //グリーン枠移動・フッター文字列の更新
                    updatePrinterDataByMfpCapable();
                });

            } else {
                // A cancel from REQUEST_WIFI_DIRECT keeps the preview open. A cancel from
                // REQUEST_WIFI_DIRECT_DIALOG, used on first entry, leaves the screen.
                if (requestCode != REQUEST_WIFI_DIRECT) {
                    if ((this instanceof V2MailAttachmentPrintPreviewActivity)) {
                        Intent mailAttachment = new Intent(V2BasePrintPreviewActivity.this, PrintMenueActivity.class);
                        mailAttachment.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mailAttachment.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(mailAttachment);

                    } else {
                        setResult(RESULT_CANCELED, getIntent());
                        finish();
                    }
                }
            }
        }
    }

}

/*
 * Runs the print preview screen for the files queued in one preview session. It lets the user pick
 * a printer and print options, then sends the job to a networked multifunction printer. The
 * session's item list, reached through printPreviewSessionKey, feeds the thumbnail pager and
 * decides which option rows appear. Subclasses are told apart with instanceof to choose where
 * files are added from and how the screen closes. Printer capabilities are fetched on worker
 * threads, each registered in threadSessionMap so the back key or a printer change can cancel it;
 * results return to the UI through mHandler. Printing runs an option check (startSNMP or
 * notStartSNMP), then startPrintTask, which rebuilds files when the app applies range or N-up, and
 * sends each through sendDataToPrinter over FTP or a raw socket.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.MailAttachmentActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.V2MailAttachmentPrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common.FILE_TYPE;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CacheProperties;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.PDF;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.TIFF;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PjlCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Implements View.OnClickListener so the pager arrows wired in setViewPagerSetting, and any other
 * view given this listener, call onClick. onClick routes every press through onClickDetail by view
 * id.
 */
public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /*
     ****************************************************************
     * 定数定義
     ****************************************************************
     */
    /** クラス名タグ */
    private final static String TAG = "V2BasePrintPreviewActivity";

    //Activityから遷移するための値
    private final static int SETTING_PRINT_RETURN = 8001;

    public static final int PRINTPREVIEW_RETURN = 8002;

    /**
     * Request code for V2DeleteFileActivity. onClickDetail starts that screen with the literal
     * 8003, which equals this value. When it returns, onActivityResult rebuilds every thumbnail
     * from the session.
     */
    private final static int DELETEFILE_RETURN = 8003;


    //サムネイルの描画等に使用
    private final Handler mHandler = new Handler();

    /**
     * Same value as the literal 0 passed to requestPermissions and matched in
     * onRequestPermissionsResult when asking for storage read access.
     */
    private static final int REQUEST_READ_GALLERY_STORAGE = 0;

    /**
     * Request code for the image picker used below API 33. onClickDetailAddImageGallery starts it
     * with the literal 9999, and the result takes the same path as the photo picker's, through
     * addRequestedImageFromGallery.
     */
    private final static int REQUEST_PICK_CONTACT = 9999;

    /**
     * Request code for FilerActivity; onClickDetailAddImageFile uses the literal 9998. The result
     * branch also handles the case where the screen opened straight into the filer and nothing was
     * picked.
     */
    private final static int REQUEST_FILER = 9998;

    /**
     * Request code for MailAttachmentActivity; onClickDetailAddImageMailAttachment uses the
     * literal 9997.
     */
    private final static int REQUEST_MAILATTACHMENT = 9997;

    /**
     * Wi-Fi Direct screen opened from the printer choice dialog (literal 9992). If the user
     * cancels, the screen stays open with the old printer, and a successful return cancels the
     * newest capability fetch first.
     */
    private final static int REQUEST_WIFI_DIRECT = 9992;
    /**
     * Wi-Fi Direct screen opened with MENUTYPE printer when the last-used printer is a Wi-Fi
     * Direct one (literal 9991). Unlike 9992, cancelling it closes the preview, because no printer
     * has been connected yet.
     */
    private final static int REQUEST_WIFI_DIRECT_DIALOG = 9991;

    /**
     * NFC dialog opened from the printer choice list, or after settings when the selected printer
     * disappeared. Cancelling leaves the preview and its printer as they were.
     */
    private final static int REQUEST_NFC_DIALOG = 9895;
    /**
     * NFC dialog that createImageView starts for outside-launched previews (literal 9896).
     * Cancelling it closes the screen, as for the other first-time variants below.
     */
    private final static int REQUEST_NFC_OUTSIDE_FIRST = 9896;
    /**
     * NFC dialog started when the first mail attachments arrive and the last-used printer is an
     * NFC one.
     */
    private final static int REQUEST_NFC_MAILATTACHMENT_FIRST = 9897;
    /**
     * NFC dialog started when the first filer selection arrives and the last-used printer is an
     * NFC one.
     */
    private final static int REQUEST_NFC_FILER_FIRST = 9898;
    /**
     * NFC dialog started by addRequestedImageFromGallery after the first gallery image (literal
     * 9899).
     */
    private final static int REQUEST_NFC_PICK_CONTACT_FIRST = 9899;

    /**
     * Request code for the system Wi-Fi settings screen (literal 9500). On return only the Wi-Fi
     * button and label are refreshed.
     */
    private final static int WIFI_SETTING = 9500;


    /**
     * Key for V2PrintPreviewSession.getInstance. Every read of the queued items goes through it.
     * It is also passed in intents to the filer, mail attachment and delete screens, so they edit
     * the same session that this screen displays.
     */
    protected String printPreviewSessionKey;


    /**
     * Capability-fetch sessions started by updatePrinterDataByMfpCapable, kept in insertion order.
     * The last key is treated as the newest session by cancelLastThreadSession and
     * reGetPrinterData. A synchronizedMap still needs a synchronized block for iteration, which
     * every loop over its key set in this class takes.
     */
    private final Map<UUID, ThreadSession> threadSessionMap = Collections.synchronizedMap(new LinkedHashMap<UUID, ThreadSession>());
    /**
     * State of one capability fetch. It holds a cancel flag that the worker polls between network
     * steps, and its own SnmpManager. Because each fetch has its own SnmpManager, staple and punch
     * results are read from the instance that fetched them.
     */
    public class ThreadSession {

        public boolean getIsCancel() {
            return isCancel;
        }

        public void setIsCancel(boolean isCancel) {
            this.isCancel = isCancel;
        }

        /**
         * One SnmpManager per session, so cancelling through setStapleGetMibEnd affects only this
         * fetch's staple query.
         */
        private final SnmpManager localSnmpManager = new SnmpManager();

        public SnmpManager getSnmpManager() {
            return localSnmpManager;
        }

        private boolean isCancel = false;
    }

    /**
     * Registered in onStart and removed in onStop. It refreshes the Wi-Fi button text whenever
     * connectivity, Wi-Fi state or location providers change while the screen is visible.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        /**
         * 受信したらここがコールバックされる
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing until the layout holding the Wi-Fi button exists, because
            // wifiSettingResult writes into that view without a null check.
            if(findViewById(R.id.PrintPreview12)==null) return;
            //Wifi状態変化が起こったとき、戻るintentを受け取る
            if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                // For Wi-Fi state broadcasts, only a known state triggers a refresh. Connectivity
                // and location broadcasts always do.
                if(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) != WifiManager.WIFI_STATE_UNKNOWN){
                    wifiSettingResult();
                }
            }
            else {
                wifiSettingResult();
            }
        }
    };


    /** プログレスダイアログ */
    private ProgressDialog mProgressDialog;

    /**
     * プリンタ一覧データ
     */
    private ArrayList<PrinterData> mPrinterList;

    /**
     * Target directory for FileControl.createTemp when a picked image is copied into the cache.
     * This class reads it but does not assign it, so it has to be set before a gallery result
     * arrives.
     */
    File mPicPath;

    //印刷メニューで指定した設定を保存するための共通変数
    private PrinterData mPrinterData = null;
    /**
     * -1 means no printer. The index counts the "none" entry.
     */
    // 選択されているプリンタの位置(無しを含む)
    private int mPrinterIndex = -1;
    /**
     * プリンタプライマリキー
     */
    private String mPrinterPrimaryKey = "";
    // NFCで選択されたプリンタの情報
    private PrinterData mNfcPrinterData = null;
    /**
     * mPrintSide, mColorMode, mPaperSize and mNup index the display string tables, so each must
     * stay within its table's bounds.
     */
    // 部数
    private int mPrintCount = 1;
    /**
     * Index into stringTableBySide, also passed as is to PjlCtrl. Only 0 passes the checks against
     * paper sizes and media that refuse two-sided printing. It also picks the binding table: three
     * edges at 0, left and right at 1, upper only at 2.
     */
    private int mPrintSide = 0;
    /**
     * カラーモード
     */
    private int mColorMode = 0;
    /**
     * 用紙サイズ
     */
    private int mPaperSize = 0;
    /**
     * 用紙種類
     */
    private String mMediaType = "DEFAULTMEDIATYPE";
    /**
     * Binding(綴じ方向)
     */
    private String mBinding = "LEFTEDGE";
    /**
     * Binding, staple and punch indices chosen inside the finishing dialog. Its OK button turns
     * them into PJL codes through the matching *PJL tables; cancel discards them.
     */
    private int mBindingTmp = 0;
    /**
     * PJL staple code. STAPLENO means no stapling, and that is the value the finishing summary,
     * the paper size check and the media check test against.
     */
    private String mStaple = "STAPLENO";
    private int mStapleTmp = 0;
    /**
     * PJL punch code. NONE means no punching and is the value tested by the summary and by the
     * paper and media checks.
     */
    private String mPunch = "NONE";
    private int mPunchTmp = 0;

    //メニューからの設定を一時的に保持
    private int mNup = 0;
    // 重ね順 0～1
    private int m2upSeq = 0;
    // 重ね順 0～2
    private int m4upSeq = 0;
    /**
     * Working copies edited inside the N-up dialog. Only its OK button copies them back to mNup,
     * m2upSeq and m4upSeq, so cancelling leaves the job settings untouched.
     */
    private int mNupTmp = 0;
    private int m2upSeqTmp = 0;
    private int m4upSeqTmp = 0;

    //ページ範囲指定での設定を一時的に保持
    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
    /**
     * The range defaults to pages 1 to 99.
     */
    // 範囲印刷から
    private int mPrintRangeFrom = 1;
    /** 印刷範囲の指定ページTO  **/
    private int mPrintRangeTo = 99;

    /**
     * Page count used for the range lists and clamps, always at least 1 after createImageView has
     * run. mPrintMaxPageReal keeps the raw HTML image count (0 when unknown) and is the value
     * shown in the title.
     */
    private int mPrintMaxPage = 99;
    /**
     * 最大ページ数
     */
    private int mPrintMaxPageReal = 99;

    /** ダイレクト時のページ指定 */
    private String mPrintRangeDirect = "";

    /**
     * Loaded from the profile in onCreate. Hold and print release exclude each other: confirming
     * either in its dialog clears the other.
     */
    private boolean mIsRetentionHold = false;
    /** 本体経由の認証保存を選択済みか */
    private boolean mIsRetentionAuth = false;
    /** 本体経由の保存のパスワード */
    private String mRetentionPassword = "";
    /**
     * プリントリリース
     */
    private boolean mIsPrintRelease = false;

    /**
     * 0 or 1, the chosen index of the all-sheets dialog list. getAllSheetsPJL turns it into OFF or
     * ON, but only for a single spreadsheet item.
     */
    private int mAllSheets = 0;//Cancel時に使用

    /** 作業キャンセルフラグ */
    private boolean isCanceled = false;

    /** NIO用オブジェクト*/
    private SocketChannel mNioChannel = null;
    /**
     * The most recent option-check worker started by startSNMP or notStartSNMP.
     */
    private Thread ipthread;

    //現在のPDFページが暗号化されているPDFか否か
    private boolean mIsEncryptError = false;

    /** FTPクライアント */
    private FTPClient mFtpClient;

    /** 印刷可能数 */
    private int mPrintableTotalCount = 0;
    /* 印刷処理数 */
    private int mPrintableProcessingCount = 0;
    /** メッセージ */
    private String mResultMsg;

    //端末の向きが縦か横かどうか
    private boolean isVertical = true;

    //端末の画面サイズが大きい(タブレットなど)か小さい(スマホなど)か
    private boolean isSingle = true;

    /**
     * One flag per queued item, or a single flag when gallery images are sent as one N-up job. It
     * is built by startSNMP or notStartSNMP, and startPrintTask counts and sends only the items
     * still true.
     */
    private boolean[] printableItems = null;

    //Createを完了したかどうか
    protected boolean isOnCreateFinish = false;

    //サムネイルを読み込みから生成したかどうか
    protected boolean isFirstAddImage = false;

    //ギャラリーから追加してきたかどうか
    protected boolean isFromGallery = false;

    /**
     * Passed to MailAttachmentActivity as ADDFILEPATH. It is not assigned in this class.
     */
    protected String addPath;

    /**
     * Set by the cancel button of the wait dialog from showWaitProgressDialog. notStartSNMP reads
     * it once, after its one-second pause, to decide whether to stop.
     */
    private boolean notStartSNMPCancel = false;

    /**
     * ステイプル（１箇所）搭載有無。 true:搭載、false:非搭載
     */
    private boolean isExistsStapleSingle = false;
    /**
     * ステイプル（２箇所）搭載有無。 true:搭載、false:非搭載
     */
    private boolean isExistsStapleDual = false;
    /**
     * フィニッシャー ステイプルレス 有無。 true:搭載、false:非搭載
     */
    private boolean isExistsStaplelessStaple = false;

    /**
     * フィニッシャー2穴パンチ 有無。 true:搭載、false:非搭載
     */
    private boolean isExistsPunch2Holes = false;
    /**
     * フィニッシャー3穴パンチ 有無。 true:搭載、false:非搭載
     */
    private boolean isExistsPunch3Holes = false;
    /**
     * フィニッシャー4穴パンチ 有無。 true:搭載、false:非搭載
     */
    private boolean isExistsPunch4Holes = false;
    /**
     * フィニッシャー4穴パンチワイド 有無。 true:搭載、false:非搭載
     */
    private boolean isExistsPunch4HolesWide = false;

    //MFPCapable、Genericを区別するための変数 0がMFPCapable、1がGenerial
    private int genericPdfVal = 1;

    /**
     * MfpNupの対応有無
     */
    private boolean isSupportMfpNup = false;

    /**
     * True when more than one item is queued; updateAllButton sets it. The paper size dialog skips
     * its N-up paper check when it is true.
     */
    private boolean multiplePdfVal = false;

    // API33以上でPhotoPickerを起動し結果を受け取るランチャー
    private ActivityResultLauncher<Intent> createGalleryLauncher;

    /**
     * Whether NFC acceptance was already denied before the current print flow began. Each exit
     * path clears the deny flag only when this is false, so a deny set elsewhere is left in place.
     */
    private boolean mSetDenyNfc = false;

    /**
     * Loads the hold defaults from the profile, leaves at once if files belong on an SD card that
     * is gone, and registers the photo picker launcher. AndroidX requires
     * registerForActivityResult to run before the activity is started, which is why the launcher
     * is created here and not in the click handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsRetentionHold = getIsRetentionHoldDefault();
        mIsRetentionAuth = getIsRetentionAuthDefault();
        mRetentionPassword = getRetentionPasswordDefault();

        SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        Boolean isSdcard = SaveDomainData.getIsFilerSdCardDirectory(sp);
        // An NFC-launched screen removes its whole task. Other screens return RESULT_CANCELED with
        // the launching intent to the caller.
        if ((isSdcard) && (!Common.isExistsSDCard())) {
            if ((this instanceof V2NfcFilePrintPreviewActivity)) {
                finishRemoveTask();
            } else {
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
            isOnCreateFinish = true;

        }

        // The callback hands the picker's result code and intent to addRequestedImageFromGallery,
        // the same handler used for the pre-API-33 picker.
        createGalleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Intent resultIntent = result.getData();
                        addRequestedImageFromGallery(result.getResultCode(), resultIntent);
                    }
                }
        );
    }


    /**
     * The receiver is registered for as long as the screen is started, so the Wi-Fi label is
     * refreshed only while it can be seen. Registration errors are printed and otherwise ignored.
     */
    @Override
    protected void onStart() {
        super.onStart();

        try {
            //Wifi接続先アクセスポイントの状態変化にフックするためのインテントフィルター作成
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            registerReceiver(wifiStateReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paired with onStart. unregisterReceiver throws when the receiver isn't registered, and the
     * catch absorbs that.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            //レシーバーの登録解除
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back is handled on key-up. Every running capability fetch is flagged cancelled, including
     * its SnmpManager staple wait, and then the screen leaves by a route that depends on the
     * subclass. Key-down is consumed too, so the default back handling doesn't run.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 戻る操作の処理
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {

                //実行中のスレッドセッションをすべてキャンセル
                synchronized (threadSessionMap) {
                    // The key set is iterated while holding the map's lock, as synchronizedMap
                    // requires for iteration.
                    for (UUID key : threadSessionMap.keySet()) {
                        threadSessionMap.get(key).setIsCancel(true);
                        threadSessionMap.get(key).getSnmpManager().setStapleGetMibEnd(true);
                    }
                }

                // Mail-attachment previews go back to PrintMenueActivity, clearing the activities
                // above it, instead of finishing with a result.
                if (this instanceof V2MailAttachmentPrintPreviewActivity) {
                    Intent mailAttachment = new Intent(V2BasePrintPreviewActivity.this, PrintMenueActivity.class);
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
            // The only handled menu item opens the settings screen. Its return is processed in
            // onActivityResult under SETTING_PRINT_RETURN.
            Intent settingIntent = new Intent(V2BasePrintPreviewActivity.this, SettingMenueActivity.class);
            startActivityForResult(settingIntent, SETTING_PRINT_RETURN);
        }

        return true;

    }

    /* (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code. Most branches that change the printer end with
        // getPrinterData and updatePrinterDataByMfpCapable, so the title, enabled controls and
        // finishing options follow the newly chosen printer.
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from settings may have changed the saved printers. The newest fetch is
        // cancelled before the printer is reloaded.
        if (requestCode == SETTING_PRINT_RETURN) {
            //設定画面からの戻り値を受け取る

            cancelLastThreadSession();
            // The printer is reloaded for the SSID reported by Common.getSsid. If a printer was
            // selected before but none is now, the user is sent to pick one again: through the
            // Wi-Fi Direct screen when the old printer was Wi-Fi Direct, otherwise through the NFC
            // dialog.
            Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE), this, ssid -> {
                //更新前の選択中のプリンタを保持
                PrinterData laseprinterData = getSelectedPrinterData();

                //ネットワーク情報を更新
                getPrinterData(true, false, ssid);

                //グリーン枠移動・フッター文字列の更新
                updatePrinterDataByMfpCapable();

                // laseprinterData was read before getPrinterData reloaded the selection, so this
                // compares the selection before and after settings.
                PrinterData nowprinterData = getSelectedPrinterData();
                if (laseprinterData != null && nowprinterData == null) {
                    if (laseprinterData.getIsWifiDirect()) {
                        Intent intent = new Intent(V2BasePrintPreviewActivity.this, WiFiDirectActivity.class);
                        startActivityForResult(intent, REQUEST_WIFI_DIRECT);
                    } else {
                        int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                        Intent intentDialog = new Intent(V2BasePrintPreviewActivity.this, NfcConnectionDialogActivity.class);
                        intentDialog.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
                        startActivityForResult(intentDialog, REQUEST_NFC_DIALOG);
                    }
                }
            });

        } else if (requestCode == WIFI_SETTING) {

            // Only the Wi-Fi button and label depend on the Wi-Fi settings, so nothing else is
            // refreshed.
            wifiSettingResult();

        } else if (requestCode == REQUEST_PICK_CONTACT) {
            // The pre-API-33 picker result takes the same path as the photo picker result.
            addRequestedImageFromGallery(resultCode, data);

        } else if (requestCode == REQUEST_FILER) {

            // When isFirstAddImage is set, the screen opened straight into the filer. Coming back
            // with nothing picked closes the screen instead of showing an empty preview.
            List<V2PrintPreviewItem> itemList = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

            //rootディレクトリから移動してサムネイルを選択せずに抜けてきたら
            if ((isFirstAddImage)
                    && (itemList.size() == 0)) {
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
                // Thumbnails and page limits are rebuilt for whatever the filer added to the
                // session.
                createImageView(false, isFirstAddImage);
                //サムネイルを選択せずに、例外的にプリントプレビューに直接遷移してきたときは、
                //最後に選択したプリンタを対象とし、プリントプレビュー画面内のプリンタ選択を可能とする
                if (isFirstAddImage) {
                    // On the first add, a last-used NFC or Wi-Fi Direct printer needs its
                    // connection screen before capabilities can be read. NFC-launched previews
                    // skip that and read capabilities directly.
                    SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
                    PrinterDataManager pdm = new PrinterDataManager(sp);
                    if (this instanceof V2NfcFilePrintPreviewActivity) {
                        updatePrinterDataByMfpCapable();
                    } else {
                        //最後に選択された設定済みプリンタが、NFCプリンタの場合
                        if (pdm.getSelectedPrinterIsPrintByNfc(sp, Common.wifiSSIDName)) {
                            //NFC接続ダイアログを表示させる
                            int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG | NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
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
                // Cleared on every path, so later filer returns are treated as additions and not
                // as the opening pick.
                isFirstAddImage = false;
            }

        } else if (requestCode == REQUEST_MAILATTACHMENT) {
            // Unlike the filer branch, an empty return here only clears isFirstAddImage and leaves
            // the screen open.
            List<V2PrintPreviewItem> itemList = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();
            //サムネイルを一つ以上選択してきたら
            if (itemList.size() > 0) {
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
            // On success the dialog returns either the key of a saved printer
            // (RETURNTYPE_SELECTEDID, also the default when the extra is missing) or a full
            // printer record read over NFC.
            if (resultCode == RESULT_OK) {
                int returnType = data.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE, NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);

                //上書きされたプリンタ設定値を、プロパティに控えておく
                if (returnType == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID) {
                    // A saved printer is selected by key. Clearing mNfcPrinterData lets
                    // getPrinterData look the key up again in the saved list.
                    mPrinterPrimaryKey = data.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);
                    mNfcPrinterData = null;
                } else {
                    // The NFC record becomes the selection directly and is merged into the saved
                    // printers. If its id is new it is added; otherwise the stored copy gets the
                    // new address and the capability flags reported over NFC, with null text
                    // fields stored as empty strings.
                    Parcelable parcelableTmp = data.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA);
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

                        // update is passed index + 1 while getPrinterIndexForKey returned the
                        // index used with getPrinterForIndex. The same +1 offset appears at every
                        // PrinterDataManager.update call in this class.
                        pdm.update(sp, index + 1, pd);
                    }
                }

                // Only REQUEST_NFC_DIALOG cancels the newest capability fetch before the reload
                // below starts a new one.
                if (requestCode == REQUEST_NFC_DIALOG) {
                    cancelLastThreadSession();
                }

                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                //ネットワーク情報を更新する
                getPrinterData(false, false, Common.wifiSSIDName);

                //グリーン枠移動・フッター文字列の更新
                updatePrinterDataByMfpCapable();

            } else {
                // A cancelled first-time dialog closes the screen, because no printer was
                // connected for it. A cancelled REQUEST_NFC_DIALOG leaves the current printer as
                // it was.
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
            // Same merge as the NFC branch, but the printer record arrives under the PRINTERDATA
            // extra.
            if (resultCode == RESULT_OK) {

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

                    pdm.update(sp, index + 1, pd);
                }

                // Only the list-launched Wi-Fi Direct screen cancels the newest fetch, mirroring
                // the NFC branch.
                if (requestCode == REQUEST_WIFI_DIRECT) {
                    cancelLastThreadSession();
                }

                // The printer is reloaded against the SSID reported now by Common.getSsid, not the
                // cached Common.wifiSSIDName used in the NFC branch.
                Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE), this, ssid -> {
                    //ネットワーク情報を更新する
                    getPrinterData(false, false, ssid);

                    //グリーン枠移動・フッター文字列の更新
                    updatePrinterDataByMfpCapable();
                });

            } else {
                // A cancelled first-time Wi-Fi Direct screen closes the preview; a cancelled
                // list-launched one keeps the old printer.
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

    /**
     * Refreshes the Wi-Fi button and its label. A Wi-Fi Direct printer shows its direct name.
     * Otherwise the current SSID is shown, or a connected or not-connected text when the SSID is
     * empty. It also stores the SSID in Common.wifiSSIDName, which the other saved-printer lookups
     * in this class read.
     */
    private void wifiSettingResult() {
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        Common.getSsid(wm, this, wifiSSIDName -> {
            Common.wifiSSIDName = wifiSSIDName;
            if (getSelectedPrinterData() != null && getSelectedPrinterData().getIsWifiDirect()) {

                Button changeWifi = (Button) findViewById(R.id.PrintPreview12);
                changeWifi.setText(getSelectedPrinterData().getWifiDirectName());

                TextView txtSsid = (TextView) this.findViewById(R.id.txtSsid);
                txtSsid.setText(R.string.wifi_direct_item);

            } else {
                TextView txtSsid = (TextView) this.findViewById(R.id.txtSsid);
                txtSsid.setText(R.string.wifi_item);

                if (wifiSSIDName != null && wifiSSIDName.length() != 0) {
                    Button changeWifi = (Button) findViewById(R.id.PrintPreview12);
                    changeWifi.setText(wifiSSIDName);
                } else {
                    if (Common.checkWifiConnect(wm)) {
                        Button changeWifi = (Button) findViewById(R.id.PrintPreview12);
                        changeWifi.setText(R.string.preview_print_ssid_connection);
                    } else {
                        Button changeWifi = (Button) findViewById(R.id.PrintPreview12);
                        changeWifi.setText(R.string.preview_print_ssid_noconnection);
                    }
                }
            }
        });
    }

    /**
     * アクティビティを終了して、タスクからも削除する
     */
    private void finishRemoveTask() {
        // finishAndRemoveTask also removes the task from the recent apps list, which a plain
        // finish does not.
        finishAndRemoveTask();
    }

    /**
     * ギャラリー追加画像に対応するRequestが返ってきた場合の処理を行う。
     *
     * @param data Intent data
     */
    private void onActivityResultDetailAddImageGallery(Intent data) {

        // Copies the picked item into the cache with FileControl.createTemp, adds it to the
        // session and rebuilds the view. For content URIs, MediaStore's DATA column is used when
        // it holds a plain path. Otherwise the stream is copied into a fixed temp file chosen by
        // MIME type, and only PNG, JPEG, TIFF and PDF are accepted. Any throwable is rethrown
        // unchecked through rethrow$.
        try {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            String cameraPath = null;
            int[] outErrorCode = new int[]{0};
            FileOutputStream fosTemp = null;

            // URIs without a content scheme are treated as file paths and copied straight from
            // uri.getPath().
            if (uri.toString().contains("content://")) {
                ContentResolver cr = this.getContentResolver();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // A null cursor means the provider couldn't be queried, so the bytes are copied
                // from the stream instead.
                Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
                if (cursor == null) {
                    //タイプ情報が取得できる場合
                    String type;
                    //typeはMETAのものにする
                    if (data.getType() != null && !data.getType().equals("")) {
                        type = data.getType();
                    } else {
                        type = cr.getType(uri);
                    }
                    if (type == null) {
                        Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                        return;
                    }

                    //Byte配列
                    byte[] buffer = new byte[4096];
                    InputStream input = null;

                    String cameraPathTemp;

                    // The temp file name decides the extension createTemp sees, so the MIME type
                    // picks the matching PathConstants temp file. Any other type is refused with
                    // an alert.
                    switch (type) {
                        case "image/png":
                            cameraPathTemp = PathConstants.TEMP_PNG;
                            break;
                        case "image/jpeg":
                            cameraPathTemp = PathConstants.TEMP_JPEG;
                            break;
                        case "image/tiff":
                            cameraPathTemp = PathConstants.TEMP_TIFF;
                            break;
                        case "application/pdf":
                            cameraPathTemp = PathConstants.TEMP_PDF;
                            break;
                        default:
                            Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                            return;
                    }

                    try {
                        input = this.getContentResolver().openInputStream(uri);
                        fosTemp = new FileOutputStream(cameraPathTemp);
                        int length = -1;
                        while (-1 != (length = input.read(buffer))) {
                            fosTemp.write(buffer, 0, length);
                        }
                        fosTemp.close();
                        input.close();

                        // eContentからファイルコピーなので、cacheに格納する
                        cameraPath = FileControl.createTemp(new File(cameraPathTemp), true, false, mPicPath.getAbsolutePath(), this, outErrorCode, true, true);
                        // When createTemp writes -6 into outErrorCode, it is reported as an
                        // unviewable file and the add stops.
                        if (-6 == outErrorCode[0]) {
                            Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                            return;
                        }

                    } catch (Exception e) {
                        // 処理なし
                    } finally {

                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                // 処理なし
                            }
                        }
                        if (fosTemp != null) {
                            try {
                                fosTemp.close();
                            } catch (IOException e) {
                                // 処理なし
                            }
                        }
                    }
                } else {
                    // The DATA column is used only when it holds a non-null value that isn't
                    // itself a content URI. Otherwise the stream copy below runs, as in the
                    // null-cursor case.
                    if (cursor.moveToFirst() && cursor.getColumnCount() > 0 && cursor.getString(0) != null && !cursor.getString(0).startsWith("content://")) {
                        cameraPath = FileControl.createTemp(new File(cursor.getString(0)), true, false, mPicPath.getAbsolutePath(), this, outErrorCode, true, true);

                        if (-6 == outErrorCode[0]) {
                            Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                            cursor.close();
                            return;
                        }
                    } else {
                        //タイプ情報が取得できる場合
                        String type;
                        //typeはMETAのものにする
                        if (data.getType() != null && !data.getType().equals("")) {
                            type = data.getType();
                        } else {
                            type = cr.getType(uri);
                        }
                        if (type == null) {
                            Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                            cursor.close();
                            return;
                        }
                        //Byte配列
                        byte[] buffer = new byte[4096];
                        InputStream input = null;

                        String cameraPathTemp;

                        switch (type) {
                            case "image/png":
                                cameraPathTemp = PathConstants.TEMP_PNG;
                                break;
                            case "image/jpeg":
                                cameraPathTemp = PathConstants.TEMP_JPEG;
                                break;
                            case "image/tiff":
                                cameraPathTemp = PathConstants.TEMP_TIFF;
                                break;
                            case "application/pdf":
                                cameraPathTemp = PathConstants.TEMP_PDF;
                                break;
                            default:
                                Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                                cursor.close();
                                return;
                        }

                        try {
                            input = this.getContentResolver().openInputStream(uri);
                            fosTemp = new FileOutputStream(cameraPathTemp);
                            int length = -1;
                            while (-1 != (length = input.read(buffer))) {
                                fosTemp.write(buffer, 0, length);
                            }
                            fosTemp.close();
                            input.close();

                            // eContentからファイルコピーなので、cacheに格納する
                            cameraPath = FileControl.createTemp(new File(cameraPathTemp), true, false, mPicPath.getAbsolutePath(), this, outErrorCode, true, true);
                            if (-6 == outErrorCode[0]) {
                                Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                                cursor.close();
                                return;
                            }

                        } catch (Exception e) {
                            // 処理なし
                        } finally {

                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    // 処理なし
                                }
                            }
                            if (fosTemp != null) {
                                try {
                                    fosTemp.close();
                                } catch (IOException e) {
                                    // 処理なし
                                }
                            }
                        }
                    }
                    // Closed here on the normal path; each early return above closes the cursor
                    // itself.
                    cursor.close();
                }
            } else {
                try {
                    cameraPath = FileControl.createTemp(new File(uri.getPath()), true, false, mPicPath.getAbsolutePath(), this, outErrorCode, true, true);
                    if (-6 == outErrorCode[0]) {
                        Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                        return;
                    }
                } catch (Exception e) {
                    // 処理なし
                }
            }


            // cameraPath is still null when the copy or createTemp threw, since those exceptions
            // are swallowed, so nothing is added.
            if (cameraPath == null) {
                return;
            }

            //リストにファイルの情報を付加する
            List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

            // The parent of the cached copy is the item's cache directory. Later code scans it for
            // page images and the HTML page list.
            String padPath = new File(cameraPath).getParent();

            V2PrintPreviewItem screenItem = new V2PrintPreviewItem(padPath, cameraPath);
            items.add(screenItem);

            // JPEGとPNG限定で画像が横置き(Orientation=6)の場合は回転させる
            if (Common.checkFiletype(cameraPath) == Common.FILE_TYPE.JPEG || Common.checkFiletype(cameraPath) == Common.FILE_TYPE.PNG) {
                ExifInterface exif = null;
                try (InputStream fis = getContentResolver().openInputStream(uri)) {
                    exif = new ExifInterface(fis);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String orientation = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
                if (orientation != null) {
                    if (Integer.parseInt(orientation) == ExifInterface.ORIENTATION_ROTATE_90) {
                        Common.rotatePortraitImage(cameraPath);
                    }
                }
            }
            createImageView(false, isFirstAddImage);
        } catch (Throwable thrown) {
            // Checked exceptions leave this method unchecked, so callers need no throws clause.
            throw rethrow$(thrown);
        }
    }

    // Rethrows any throwable without declaring it as checked (as in ScanStartActivity)
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged while
        // the compiler treats it as unchecked. The RuntimeException return type lets callers write
        // throw rethrow$(...) to end the method.
        throw (T) thrown;
    }


    /**
     * ViewPagerの設定を行う
     */
    private void setViewPagerSetting() {
        // 画像を表示するViewPagerの作成
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // A new adapter bound to the same session key is made on each call, so createImageView can
        // rebuild every page after items change.
        V2PrintPreviewFragmentPagerAdapter fragmentAdapter = new V2PrintPreviewFragmentPagerAdapter(getSupportFragmentManager());
        fragmentAdapter.setPrintPreviewSessionKey(printPreviewSessionKey);
        viewPager.setAdapter(fragmentAdapter);

        // The session list captured here is read again on each page change, so its current size
        // decides the last page.
        final List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

        // ボタンの表示を制御
        final View btnPrev = findViewById(R.id.button_previous);
        final View btnNext = findViewById(R.id.button_next);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        // Hides the previous arrow on the first page and the next arrow on the last, then
        // refreshes the file details for the page shown. Example with 3 items: position 0 hides
        // previous, position 1 shows both, position 2 hides next.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    btnPrev.setVisibility(View.INVISIBLE);
                } else {
                    btnPrev.setVisibility(View.VISIBLE);
                }
                if (position == items.size() - 1) {
                    btnNext.setVisibility(View.INVISIBLE);
                } else {
                    btnNext.setVisibility(View.VISIBLE);
                }

                setFileAttributes(position);

            }
        });
        // 初期状態として1ページ目が表示されるので、↑ボタンは非表示にしておく
        btnPrev.setVisibility(View.INVISIBLE);

        // ViewPagerのページ数が1ページであれば↓ボタンを非表示に、1ページ以上であれば↓ボタンを表示する
        if (items.size() > 1) {
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.INVISIBLE);
        }

        // With no items the detail fields are cleared, since setFileAttributes would fail on
        // get(0) of an empty list.
        if (items.size() > 0) {
            setFileAttributes(0);
        } else {
            ((TextView)findViewById(R.id.filename_value)).setText("");
            ((TextView)findViewById(R.id.date_value)).setText("");
            ((TextView)findViewById(R.id.size_value)).setText("");
        }

    }

    /**
     * Shows the name, date and size of the item at position, and on single-item screens sets
     * isVertical from its first page image. The page image is the lowest-sorting JPEG in the cache
     * directory, falling back to <name>_001.jpg. Size is shown as pixel dimensions for JPEG and
     * PNG and as a scaled byte count for other files.
     */
    private void setFileAttributes(int position) {
        V2PrintPreviewItem item = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems().get(position);

        File imageFileDir = new File(item.getCacheDirectory());
        String imageFilepath = imageFileDir.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameFromCacheDirectory(imageFileDir) + "_001.jpg";

        // パスのソート
        List<String> imageFilenames = new ArrayList<String>();
        // ディレクトリ内のJPEGファイルの一覧を取得
        FilenameFilter filer = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                return Common.checkFiletype(filename) == Common.FILE_TYPE.JPEG;
            }
        };
        File[] files = imageFileDir.listFiles(filer);

        // ファイルがある場合はソートし1枚目をセット
        for (File file : files) {
            imageFilenames.add(file.getAbsolutePath());
        }
        // Sorted by full path, so the first entry is the name that sorts lowest; it becomes the
        // page image.
        Collections.sort(imageFilenames);
        if (imageFilenames.size() > 0) {
            imageFilepath = imageFilenames.get(0);
        }
        File imageFile = new File(imageFilepath);
        String filePath = item.getScandataFilepath();
        File file = new File(filePath);
        TextView textView = (TextView) findViewById(R.id.filename_value);
        textView.setText(file.getName());
        // inJustDecodeBounds reads only the width and height. A portrait or square image sets
        // isVertical true. This happens only on single-item screens, because createImageView sets
        // isVertical from all items when several are queued.
        if (imageFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilepath, options);
            if (isSingle) {
                isVertical = options.outWidth <= options.outHeight;
            }
        }
        if (file.exists()) {
            // The date is the source file's last-modified time, in a fixed year/month/day pattern
            // regardless of locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            Date lastModifiedTime = new Date(file.lastModified());
            TextView fileDate = (TextView) findViewById(R.id.date_value);
            fileDate.setText(sdf.format(lastModifiedTime));

            TextView fileSize = (TextView) findViewById(R.id.size_value);

            if (Common.checkFiletype(filePath) == Common.FILE_TYPE.JPEG || Common.checkFiletype(filePath) == Common.FILE_TYPE.PNG) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                fileSize.setText(options.outWidth + "×" + options.outHeight);
            } else {

                // Divides by 1024 while the value is above 1024 and counts the steps to pick the
                // unit. Example: 3,500,000 bytes become 3417.97 and then 3.34 with counter 2,
                // shown as 3.3 with the MB unit. Exactly 1024 bytes stays at counter 0.
                double byte_size = file.length();

                int counter = 0;    // 何回↓の式に当てはめるか格納用

                //  1024以下になるまで式に当てはめる
                //  When substituting it with <1024>, I repeat it
                while (byte_size > 1024) {
                    byte_size /= 1024;
                    counter++;
                }

                // Counter 0 prints the raw double, for example 512.0. Larger counters print one
                // decimal, and three or more steps all use the GB unit.
                switch (counter) {
                    case 0:
                        //  Byte
                        fileSize.setText(Double.toString(byte_size) + getString(R.string.unit_byte));
                        break;
                    case 1:
                        //  KB
                        fileSize.setText(String.format("%.1f", Double.valueOf(byte_size)) + getString(R.string.unit_kb));
                        break;
                    case 2:
                        //  MB
                        fileSize.setText(String.format("%.1f", Double.valueOf(byte_size)) + getString(R.string.unit_mb));
                        break;
                    default:
                        //  GB
                        fileSize.setText(String.format("%.1f", Double.valueOf(byte_size)) + getString(R.string.unit_gb));
                        break;
                }
            }
        } else {
            TextView fileDate = (TextView) findViewById(R.id.date_value);
            fileDate.setText("");

            TextView fileSize = (TextView) findViewById(R.id.size_value);
            fileSize.setText("");
        }

    }

    /**
     * Same page-image lookup as setFileAttributes, but it returns the orientation instead of
     * storing it: true for portrait or square, and true when no image exists. startPrintTask uses
     * it to find mixed orientations before N-up.
     */
    private boolean getIsVertical(String padPath) {
        File imageFileDir = new File(padPath);
        String imageFilepath = imageFileDir.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameFromCacheDirectory(imageFileDir) + "_001.jpg";

        // パスのソート
        List<String> imageFilenames = new ArrayList<String>();
        // ディレクトリ内のJPEGファイルの一覧を取得
        FilenameFilter filer = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                return Common.checkFiletype(filename) == Common.FILE_TYPE.JPEG;
            }
        };
        File[] files = imageFileDir.listFiles(filer);

        // ファイルがある場合はソートし1枚目をセット
        for (File file : files) {
            imageFilenames.add(file.getAbsolutePath());
        }
        Collections.sort(imageFilenames);
        if (imageFilenames.size() > 0) {
            imageFilepath = imageFilenames.get(0);
        }
        File imageFile = new File(imageFilepath);

        if (imageFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilepath, options);
            return options.outWidth <= options.outHeight;
        } else {
            return true;
        }
    }

    /**
     * プリンターデータの取得
     */
    private void getPrinterData(boolean isAlertEnabled, boolean isNfc, String ssid) {
        // 選択されているプリンタのデータをローカルデータに取得
        SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        // Resolves the selected printer into mPrinterData, mPrinterIndex and mPrinterPrimaryKey,
        // then sets the title and the control states. An NFC record clears the list selection.
        // Otherwise the kept key is looked up again, falling back to the saved selection for the
        // given SSID. The no-printer alert is shown only when isAlertEnabled is false.
        PrinterDataManager pdManager = new PrinterDataManager(sp);
        // With isNfc set, a saved NFC selection and no NFC record loaded yet, no list printer is
        // selected.
        if (isNfc && null == mNfcPrinterData && pdManager.getSelectedPrinterIsPrintByNfc(sp, ssid)) {
            // NFCで選択されたプリンタが選択中のとき
            mPrinterData = null;
            mPrinterPrimaryKey = "";
            mPrinterIndex = -1;
        } else if (null != mNfcPrinterData) {
            // NFCで選択されたプリンタの情報があるとき
            mPrinterData = null;
            mPrinterPrimaryKey = "";
            mPrinterIndex = -1;
        } else {
            // プリンターPKから現在位置を再検索
            if ((mPrinterPrimaryKey.equals("")) || (-1 == (mPrinterIndex = pdManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey)))) {
                PrinterData printerData = pdManager.getSelectedPrinter(sp, ssid);
                if (printerData != null) {
                    mPrinterPrimaryKey = printerData.getId();
                } else {
                    mPrinterPrimaryKey = "";
                }
                // 取得した値から位置を再度計算

                if (!mPrinterPrimaryKey.equals("")) {
                    mPrinterIndex = pdManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
                } else {
                    mPrinterIndex = -1;
                }
            }
            if (mPrinterIndex == -1) {
                mPrinterData = null;
                mPrinterPrimaryKey = "";
            } else {
                mPrinterData = pdManager.getPrinterForIndexInclude(mPrinterIndex);
            }

        }
        //画像数を取得
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

        // タイトルに選択された印刷可能なプリンタ名を表示する
        PrinterData printerData = getSelectedPrinterData();
        if (printerData != null) {
            // The page count is added to the title only for one item on a single-item screen.
            // Passing 0 makes createTitleString leave it out.
            setTitle(createTitleString(printerData, isSingle && items.size() == 1 ? mPrintMaxPageReal : 0));
        } else {
            setTitle(getText(R.string.preview_print_item7));
            // The alert fires only when the caller didn't ask to suppress it.
            if (!isAlertEnabled) {
                Common.showSimpleAlertDialog(R.string.MSG_NO_PRINTER, this);
            }
        }
        //プリントボタン活性制御
        updateAllButton(printerData);
    }

    /**
     * 印刷設定が反映された後にプリンタデータ取得を再設定
     */
    protected void reGetPrinterData() {
        //画像数を取得
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

        // タイトルに選択された印刷可能なプリンタ名を表示する
        PrinterData printerData = getSelectedPrinterData();
        // Refreshes the title and controls without resolving the printer again. If the newest
        // capability fetch hasn't finished, it disables the controls again, so updateAllButton
        // can't enable them while the fetch is still running.
        if (printerData != null) {
            setTitle(createTitleString(printerData, isSingle && items.size() == 1 ? mPrintMaxPageReal : 0));
        } else {
            setTitle(getText(R.string.preview_print_item7));
        }
        //プリントボタン活性制御
        updateAllButton(printerData);

        synchronized (threadSessionMap) {
        if(threadSessionMap.size() > 0)
        {
            // 最後に登録されたキーを取得

            Iterator<UUID> it = threadSessionMap.keySet().iterator();
            // Walking the whole key set leaves uuid on the last inserted key, which is the newest
            // session.
            UUID uuid = null;
            while(it.hasNext())
            {
                uuid = it.next();
            }

            //最後のスレッドセッションがキャンセルされていなければボタンを無効化する
            if(!threadSessionMap.get(uuid).getIsCancel()){
                disabledButtonWithoutPrinterWiFi(printerData);
            }
        }
        }
    }

    /**
     * プリントボタン活性制御
     * @param data プリンタのデータ
     */
    private void updateAllButton(PrinterData data) {


        // Shows or hides the option rows by file type and item count. It then either enables and
        // fills every setting, when a printer and items exist, or clears them through
        // disabledButtonWithoutPrinterWiFi. It also sets genericPdfVal from the HTML image count;
        // isGenericPDF treats 0 as the generic case.
        SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        // プロファイル読み込み SharedPreferencesから
        ProfileData profileData = new ProfileData(sp, getString(R.string.profilesearch1st));

        //画像数を取得
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();
        // On a single-item screen, HEIC and HEIF items are judged by the cached file that
        // ScanFileUtil names, so the type checks below see the file that will be sent.
        if (isSingle && items.size() == 1) {
            String cacheDirectory = items.get(0).getCacheDirectory();
            String scandataFilepath = "";

            // HEICファイル用
            if (items.get(0).getScandataFilepath().endsWith("HEIC")
                    || items.get(0).getScandataFilepath().endsWith("heic")
                    || items.get(0).getScandataFilepath().endsWith("HEIF")
                    || items.get(0).getScandataFilepath().endsWith("heif")) {
                scandataFilepath = ScanFileUtil
                        .getScandataCacheHeicFilepathFromCacheDirectory(new File(items.get(0).getCacheDirectory()));
            } else {
                scandataFilepath = items.get(0).getScandataFilepath();
            }

            // A PDF or TIFF with page images in the cache shows the range row; the N-up row is
            // shown only for a PDF.
            if ((Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF
                    || Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.TIFF)
                    && getHtmlImgCountByCacheDir(new File(cacheDirectory)) > 0) {
                // PDFまたはTIFF
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
                findViewById(R.id.fraHanni).setVisibility(View.VISIBLE);

                if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF ) {
                    findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.fraNup).setVisibility(View.GONE);
                }
            } else if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF && getHtmlImgCountByCacheDir(new File(cacheDirectory)) == 0 && !profileData.getIsExtraOptionEnabled() && !mIsEncryptError && isSupportMfpNup) {
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
                findViewById(R.id.fraHanni).setVisibility(View.GONE);
                findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
            } else if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF && profileData.getIsExtraOptionEnabled() && !mIsEncryptError) {
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
                findViewById(R.id.fraHanni).setVisibility(View.VISIBLE);
                if (isSupportMfpNup) {
                    findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                } else {
                    mNup = 0;
                    m2upSeq = 0;  // 2UP重ね順:左から右
                    m4upSeq = 0;  // 4UP重ね順:右上から下
                    findViewById(R.id.fraNup).setVisibility(View.GONE);
                }
            } else if(Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF && profileData.getIsExtraOptionEnabled() && mIsEncryptError) {
                mNup = 0;
                m2upSeq = 0;  // 2UP重ね順:左から右
                m4upSeq = 0;  // 4UP重ね順:右上から下
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
                findViewById(R.id.fraHanni).setVisibility(View.VISIBLE);
                findViewById(R.id.fraNup).setVisibility(View.GONE);
            } else if ((Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.JPEG || Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PNG) && profileData.getIsExtraOptionEnabled() && isFromGallery) {
                findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                findViewById(R.id.fraHanni).setVisibility(View.GONE);
            } else {
                // Any other file has neither row, and N-up is reset, so a hidden row can't leave a
                // stale setting in the job.
                mNup = 0;
                m2upSeq = 0;  // 2UP重ね順:左から右
                m4upSeq = 0;  // 4UP重ね順:右上から下
                findViewById(R.id.fraHanni).setVisibility(View.GONE);
                findViewById(R.id.fraNup).setVisibility(View.GONE);
            }

            //保持設定
            if(!mIsEncryptError) {
                findViewById(R.id.fraRetention).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.fraRetention).setVisibility(View.GONE);
            }

            // excelデータ判定
            if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.EXCEL) {
                // 全シート印刷
                findViewById(R.id.fraAllSheets).setVisibility(View.VISIBLE);
            } else {
                // 全シート印刷非表示
                findViewById(R.id.fraAllSheets).setVisibility(View.GONE);
            }

        } else if(items.size()>0){
            // With several items, genericPdfVal follows the last item when it is a PDF. The N-up
            // visibility is changed only when the row isn't already visible, so once shown it
            // stays shown.
            String scandataFilepath = items.get(items.size()-1).getScandataFilepath();
            String cacheDirectory = items.get(items.size()-1).getCacheDirectory();
            if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF) {
                // PDF
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
            }
            findViewById(R.id.fraHanni).setVisibility(View.GONE);
            if (findViewById(R.id.fraNup).getVisibility() != View.VISIBLE) {
                if (!isFromGallery) {
                    findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                } else if (profileData.getIsExtraOptionEnabled()) {
                    findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.fraNup).setVisibility(View.GONE);
                }
            }

            //保持設定
            findViewById(R.id.fraRetention).setVisibility(View.VISIBLE);

            // 全シート印刷非表示
            findViewById(R.id.fraAllSheets).setVisibility(View.GONE);
        }

        //最大読みとり必要項目　Wifi以外
        if(data != null && items.size() > 0)
        {
            // A printer and items exist: each row is enabled. Two-sided is gated by isEnabledSide,
            // hold and print release by each other, and N-up by paper support for a single generic
            // PDF.
            findViewById(R.id.PrintPreview1).setEnabled(true); //方法
            findViewById(R.id.PrintPreview2).setEnabled(true);  //プリンター
            findViewById(R.id.PrintPreview3).setEnabled(true);  //部数
            findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());  //面片両
            findViewById(R.id.PrintPreview8).setEnabled(true);  //カラーモード
            findViewById(R.id.PrintPreview9).setEnabled(true);  //用紙サイズ
            findViewById(R.id.PrintPreview11).setEnabled(true);  //印刷範囲選択
            findViewById(R.id.PrintPreview13).setEnabled(!getIsPrintRelease(data));  //保持設定
            // multiplePdfVal is set here for the paper size dialog, which reads it later.
            if (items.size() == 1) {
                multiplePdfVal = false;
                findViewById(R.id.PrintPreview14).setEnabled(isEnabledForNupSupport());
                findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(isEnabledForNupSupport());
                ((TextView) findViewById(R.id.txtNup)).setEnabled(isEnabledForNupSupport());
            } else {
                multiplePdfVal = true;
                findViewById(R.id.PrintPreview14).setEnabled(true);  //Nup
                findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(true);
                ((TextView) findViewById(R.id.txtNup)).setEnabled(true);
            }
            findViewById(R.id.PrintPreview15).setEnabled(true); //メディアタイプ
            findViewById(R.id.PrintPreview16).setEnabled(!getIsRetentionHold()); //プリントリリース
            findViewById(R.id.PrintPreview17).setEnabled(true); //ステイプル
            findViewById(R.id.PrintPreview18).setEnabled(true); //パンチ
            findViewById(R.id.txtPrinterName).setEnabled(true);
            findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
            findViewById(R.id.txtRetention).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.txtPrintRelease).setEnabled(!getIsRetentionHold());



            findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());
            findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(!getIsRetentionHold());
            findViewById(R.id.txtPreviewItem17LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(true);

            ((Button)findViewById(R.id.PrintPreview2)).setText("\"" +data.getnameWithoutPrefix() + "\"");
            // プリントプレビュー　部数
            ((TextView)findViewById(R.id.txtBusuu)).setText(String.format(getString(R.string.preview_print_item3_replace), mPrintCount));
            // プリントプレビュー　用紙面
            ((TextView)findViewById(R.id.txtRyoumenKatamen)).setText(stringTableBySide()[mPrintSide]);
            // プリントプレビュー　色モード
            ((TextView)findViewById(R.id.txtColorMode)).setText(stringTableByColorMode()[mColorMode]);
            // プリントプレビュー　用紙
            ((TextView)findViewById(R.id.txtYoushiSize)).setText(stringTableByPaperSize()[mPaperSize]);
            // プリントプレビュー　メディアタイプ

            ((TextView)findViewById(R.id.txtMediaType)).setText(getMediaTypeDisplayValue());
            // プリントプレビュー　範囲
            if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                ((TextView) findViewById(R.id.txtHanni)).setText(getString(R.string.rangeinputdialog_rangeall));
            } else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                ((TextView) findViewById(R.id.txtHanni)).setText(mPrintRangeFrom + "-" + mPrintRangeTo);
            } else {
                ((TextView) findViewById(R.id.txtHanni)).setText(mPrintRangeDirect);
            }
            // プリントプレビュー　集約
            ((TextView)findViewById(R.id.txtNup)).setText(stringTableByNup()[mNup]);

            // プリントプレビュー　保持設定
            if(getIsRetentionHold()) {
                ((TextView) findViewById(R.id.txtRetention)).setText(getString(R.string.preview_print_retention_hold));
            } else {
                ((TextView) findViewById(R.id.txtRetention)).setText(getString(R.string.preview_print_retention_nothold));
            }

            // プリントプレビュー　プリントリリース
            if(mIsPrintRelease) {
                ((TextView) findViewById(R.id.txtPrintRelease)).setText(getString(R.string.preview_print_printrelease_on));
            } else {
                ((TextView) findViewById(R.id.txtPrintRelease)).setText(getString(R.string.preview_print_printrelease_off));
            }

            // 全シート印刷
            if(mAllSheets == 0) {
                ((TextView) findViewById(R.id.txtAllSheets)).setText(getString(R.string.preview_print_allsheets_off));
            } else {
                ((TextView) findViewById(R.id.txtAllSheets)).setText(getString(R.string.preview_print_allsheets_on));
            }

            // 仕上げ
            if("STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_disabled));
            } else if (!"STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
            } else if ("STAPLENO".equals(mStaple) && !"NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
            } else {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple) + ", " + getString(R.string.preview_print_completion_punch));
            }

        }
        else
        {
            // Without a printer or without items, every setting is disabled and its text blanked.
            disabledButtonWithoutPrinterWiFi(data);
        }
        //プリントリリースが利用可能であれば表示する
        //利用できない場合は非表示
        if(getIsPrintReleaseCapable(data))
        {
            // The print release row appears only when the printer reported print release and its
            // data-receive capability.
            findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
        }

        //仕上げが利用可能であれば表示する
        //利用できない場合は非表示
        if(getIsCompletionCapable())
        {
            // The finishing row appears when the last capability fetch found any staple or punch
            // option.
            findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.fraCompletion).setVisibility(View.GONE);

        }
        // The Wi-Fi button stays enabled in every state, so Wi-Fi settings are always reachable.
        findViewById(R.id.PrintPreview12).setEnabled(true);

        //WiFi設定関連表示更新
        if(data == null || !data.getIsWifiDirect())
        {
            ((TextView)findViewById(R.id.txtSsid)).setText(R.string.wifi_item);
            // The SSID arrives through a callback, and the button text is set when it does.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Common.getSsid(wm, this, ssid -> {

                if(ssid == null || ssid.length() == 0 )
                {
                    if(Common.checkWifiConnect(wm)){
                        ((Button)findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_connection);
                    }
                    else {
                        ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_noconnection);
                    }
                }
                else {
                    ((Button) findViewById(R.id.PrintPreview12)).setText(ssid);
                }
            });
        }
        else
        {
            ((Button)findViewById((R.id.PrintPreview12))).setText(data.getWifiDirectName());
            ((TextView)findViewById(R.id.txtSsid)).setText(R.string.wifi_direct_item);
        }
        //プリントプレビュー下部

        //画像の追加・削除ボタン
        findViewById(R.id.addimage).setEnabled(true);
        findViewById(R.id.delimage).setEnabled(true);
        // Outside-launched previews can't add or delete files. Elsewhere, delete appears only when
        // there is something to delete.
        if (this instanceof V2OutsidePrintPreviewActivity) {
            findViewById(R.id.addimage).setVisibility(View.GONE);
            findViewById(R.id.delimage).setVisibility(View.GONE);
        } else {
            findViewById(R.id.addimage).setVisibility(View.VISIBLE);
            if (items.size() > 0) {
                findViewById(R.id.delimage).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.delimage).setVisibility(View.GONE);
            }
        }
    }

	/**
	 * 最新のMFP情報を取得する
	 */
	private void updatePrinterDataByMfpCapable() {

		// Reads the selected printer's finisher options over SNMP and its print release support
		// over the EOSA HTTP interface on a worker thread, behind a spinner the user can't dismiss
		// by tapping outside. Each run registers a ThreadSession under a random UUID and checks
		// its cancel flag after every network step. A cancelled run removes its session and
		// returns without updating the screen.
		final PrinterData lPrinterData = getSelectedPrinterData();
		if(lPrinterData == null) {
			//MFPを選択していない
			return;
		}

		// A random key per run lets several runs coexist in the map without clashing.
		final UUID uuidKey = UUID.randomUUID();
		threadSessionMap.put(uuidKey, new ThreadSession());

		// The finisher flags are reset before the fetch, so tables built in the meantime offer no
		// staple or punch options.
		isExistsStapleSingle = false;
		isExistsStapleDual = false;
		isExistsStaplelessStaple = false;
		isExistsPunch2Holes = false;
		isExistsPunch3Holes = false;
		isExistsPunch4Holes = false;
		isExistsPunch4HolesWide = false;

		final ProgressDialog prgDlg = new ProgressDialog(this);
		prgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		prgDlg.setMessage(getString(R.string.MSG_WAITING));
		prgDlg.setCancelable(false);
		prgDlg.setCanceledOnTouchOutside(false);
		// The cancel button's listener does nothing itself. Pressing it closes the dialog only,
		// and the fetch goes on.
		prgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		prgDlg.show();

		// The controls stay disabled until the main-thread post at the end calls updateAllButton.
		disabledButtonWithoutPrinterWiFi(lPrinterData);
		final Runnable printTask = new Runnable() {
			public void run() {
				// NFC acceptance is denied while the fetch runs. The finally block clears the deny
				// flag only if this run set it.
				boolean recentlyDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				if (!recentlyDenyNfc) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}

					// Non-Wi-Fi-Direct printers turn on automatic default network switching for
					// the requests below. Each exit then turns it back down once through
					// setAutoSwitchDefaultNetworkFalse.
					if (!lPrinterData.getIsWifiDirect()) {
						V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkTrue();
					}
					SharedPreferences prefs = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
					ProfileData profileData = new ProfileData(prefs, getString(R.string.profilesearch1st));
					// getPrinterID and then getStapleOption fill this session's SnmpManager. The
					// cancel check between them lets a back press stop the chain early.
					threadSessionMap.get(uuidKey).getSnmpManager().getPrinterID(lPrinterData.getipAdd(), profileData);

					if (threadSessionMap.get(uuidKey).getIsCancel()) {
						//キャンセル済み
						threadSessionMap.remove(uuidKey);
						V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
						return;
					}

					threadSessionMap.get(uuidKey).getSnmpManager().getStapleOption(lPrinterData.getipAdd(), profileData);

					if (threadSessionMap.get(uuidKey).getIsCancel()) {
						//キャンセル済み
						threadSessionMap.remove(uuidKey);
						V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
						return;
					}

					final MfpIf mfpIf = new MfpIf();
					boolean localExecute = false;
					String localStrRequestHost = null;
					// The MFP address is resolved for the phone's network. IPv6 addresses are
					// wrapped in brackets so they can form an HTTP URL on port 80. With no
					// address, localExecute stays false and print release is treated as
					// unsupported.
					FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(lPrinterData.getipAdd());
					if(fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
						localStrRequestHost = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
						if(fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
							//IPv6対策 アドレスの直接指定部分をカッコ[]で括る http://[Address]:port/directory
							localStrRequestHost = "[" + localStrRequestHost + "]";
						}
						mfpIf.setRequestUrl(localStrRequestHost, 80);

						if (threadSessionMap.get(uuidKey).getIsCancel()) {
							//キャンセル済み
							threadSessionMap.remove(uuidKey);
							V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
							return;
						}

						localExecute = mfpIf.executeEosa();

						if (threadSessionMap.get(uuidKey).getIsCancel()) {
							//キャンセル済み
							threadSessionMap.remove(uuidKey);
							V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
							return;
						}
					}

					// EOSA種別にOSA URLが存在し、かつ、その通信に成功する場合
					if(localExecute && mfpIf.getIsHttpStatusCodeOK()) {
						// プリントリリース取得
						// プリントリリース可否判定などに備え、処理結果をデータとして保存
						lPrinterData.setisPrintRelease(mfpIf.getIsPrintRelease());
						// Print release needs both the EOSA flag and a positive data-receive
						// answer from the service URL. Data receive starts false and changes only
						// when the service call succeeds.
						lPrinterData.setisPrintReleaseDataReceive(false);
						if(mfpIf.getIsPrintRelease()) {
							// The do-while(false) runs its body exactly once.
							do {
								MfpIfService localMfpIfService = new MfpIfService();
								localMfpIfService.setIsRequestOsaHttp(false);
								localMfpIfService.setIsRequestPrintRelease(true);
								if(localMfpIfService.execute(localStrRequestHost, mfpIf.getServiceURL())) {
									lPrinterData.setisPrintReleaseDataReceive(localMfpIfService.getIsPrintReleaseDataReceive());
								}
						    } while (false);
						}
					} else {
						// プリントリリース取得に失敗 好ましくはないが、プリントリリース非対応型式として処理
						// プリントリリース可否判定などに備え、処理結果をデータとして保存
						lPrinterData.setisPrintRelease(false);
						lPrinterData.setisPrintReleaseDataReceive(false);
					}

					if (threadSessionMap.get(uuidKey).getIsCancel()) {
						//キャンセル済み
						threadSessionMap.remove(uuidKey);
						V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
						return;
					}

					// The session is flagged cancelled before the results are read, so
					// reGetPrinterData treats this fetch as finished from here on.
					threadSessionMap.get(uuidKey).setIsCancel(true);
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();

					// The capability fields are written from this worker thread. The UI reads them
					// in updateAllButton after the post below.
					isExistsStapleSingle = threadSessionMap.get(uuidKey).getSnmpManager().isExistsStapleSingle();
					isExistsStapleDual = threadSessionMap.get(uuidKey).getSnmpManager().isExistsStapleDual();
					isExistsStaplelessStaple = threadSessionMap.get(uuidKey).getSnmpManager().isExistsStaplelessStaple();
					isExistsPunch2Holes = threadSessionMap.get(uuidKey).getSnmpManager().isExistsPunch2Holes();
					isExistsPunch3Holes = threadSessionMap.get(uuidKey).getSnmpManager().isExistsPunch3Holes();
					isExistsPunch4Holes = threadSessionMap.get(uuidKey).getSnmpManager().isExistsPunch4Holes();
					isExistsPunch4HolesWide = threadSessionMap.get(uuidKey).getSnmpManager().isExistsPunch4HolesWide();
					isSupportMfpNup = SnmpManager.isSupportMfpNup();

					//取得結果が存在しない場合への対応
					if (getStapleIndex() == -1) {
						mStaple = "STAPLENO";
					}
					if (getPunchIndex() == -1) {
						mPunch = "NONE";
					}
					if (!getIsStapleCapable() && !getIsPunchCapable()) {
						mBinding = stringTableByBindingPJL()[0];
					}

					// The refreshed print release flags are saved back. id + 1 matches the offset
					// used by the other update calls.
					PrinterDataManager dataManager = new PrinterDataManager(prefs);
					int id = dataManager.getPrinterIndexForKey(lPrinterData.getId());
					dataManager.update(prefs, id + 1, lPrinterData);

					// UI work goes through mHandler, the handler created with the activity on the
					// main thread.
					mHandler.post(new Runnable() {
						public void run() {
							updateAllButton(lPrinterData);
							prgDlg.dismiss();
						}
					});
					// The session leaves the map only after the UI post is queued, so
					// reGetPrinterData can still see it as finished until then.
					threadSessionMap.remove(uuidKey);
				} finally {
					//終了処理
					if (recentlyDenyNfc != true) {
						// Restores the deny flag only when this run was the one that set it.
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
			}
		};

		Thread thread = new Thread(printTask);
		thread.start();
	}

	/**
	 * プリントプレビュー画面の設定項目を非活性とし、表示文字列を初期化する
	 * 
	 * @param printerData
	 */
	private void disabledButtonWithoutPrinterWiFi(final PrinterData printerData) {
		// Disables every setting except the printer chooser and blanks their texts, keeping the
		// quoted printer name when one is given. It is used while a capability fetch runs and when
		// no printer or no item exists. The Wi-Fi button is left alone.
		findViewById(R.id.PrintPreview1).setEnabled(false); //項目
		findViewById(R.id.PrintPreview2).setEnabled(true); //プリンター名選択
		findViewById(R.id.PrintPreview3).setEnabled(false); //部数
		findViewById(R.id.PrintPreview4).setEnabled(false); //面付
		findViewById(R.id.PrintPreview8).setEnabled(false); //片面・両面
		findViewById(R.id.PrintPreview9).setEnabled(false); //カラー/白黒
		findViewById(R.id.PrintPreview11).setEnabled(false); //用紙サイズ
		findViewById(R.id.PrintPreview13).setEnabled(false); //保持
		findViewById(R.id.PrintPreview14).setEnabled(false); //メディアタイプ
		findViewById(R.id.PrintPreview15).setEnabled(false); //印刷部分指定
		findViewById(R.id.PrintPreview16).setEnabled(false); //プリントリリース
		findViewById(R.id.PrintPreview17).setEnabled(false);
		findViewById(R.id.PrintPreview18).setEnabled(false);

		findViewById(R.id.txtPrinterName).setEnabled(true); //プリンター名選択
		findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem17LowerArrow).setEnabled(false);
		findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(false);

		//画面文字列の初期化
		if (printerData != null) {
			((Button)findViewById(R.id.PrintPreview2)).setText("" + "\"" + printerData.getnameWithoutPrefix() + "\"" + ""); //プリンター名
		} else {
			((Button)findViewById(R.id.PrintPreview2)).setText(""); //プリンター名
		}
		((TextView)findViewById(R.id.txtBusuu)).setText(""); //部数
		((TextView)findViewById(R.id.txtRyoumenKatamen)).setText(""); //片面・両面
		((TextView)findViewById(R.id.txtColorMode)).setText(""); //カラー/白黒
		((TextView)findViewById(R.id.txtYoushiSize)).setText(""); //用紙サイズ
		((TextView)findViewById(R.id.txtMediaType)).setText(""); //メディアタイプ
		((TextView)findViewById(R.id.txtHanni)).setText(""); //印刷範囲
		((TextView)findViewById(R.id.txtNup)).setText(""); //面付
		((TextView)findViewById(R.id.txtRetention)).setText(""); //保持
		((TextView)findViewById(R.id.txtPrintRelease)).setText(""); //プリントリリース
		((TextView)findViewById(R.id.txtAllSheets)).setText("");
		((TextView)findViewById(R.id.txtCompletion)).setText(""); //仕上げ

		// Add and delete stay off until updateAllButton enables them again.
		findViewById(R.id.addimage).setEnabled(false); //画像追加ボタン
		findViewById(R.id.delimage).setEnabled(false); //画像削除ボタン
	}

	private void updateUIByMfpCapable() {

		// Applies again only the hold, print release and finishing rows after one of their dialogs
		// changes, leaving the other rows as they are. Hold and print release each disable the
		// other's row.
		final PrinterData lPrinterData = getSelectedPrinterData();

		List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

		// With no printer or no pages, hold and print release are disabled and the three summaries
		// blanked.
		if(lPrinterData == null || items.size() <= 0) {
			//MFP未選択またはページなし
			findViewById(R.id.PrintPreview13).setEnabled(false); //保持
			findViewById(R.id.PrintPreview16).setEnabled(false); //プリントリリース
			((TextView)findViewById(R.id.txtRetention)).setText(""); //保持
			((TextView)findViewById(R.id.txtPrintRelease)).setText(""); //プリントリリース
			((TextView)findViewById(R.id.txtCompletion)).setText(""); //仕上げ
		} else {
			//保持・プリントリリースの排他設定
			findViewById(R.id.PrintPreview13).setEnabled( ! getIsPrintRelease(lPrinterData)); //保持
			findViewById(R.id.PrintPreview16).setEnabled( ! getIsRetentionHold()); //プリントリリース

			findViewById(R.id.txtRetention).setEnabled( ! getIsPrintRelease(lPrinterData)); //プリントリリースが選択されていたら非活性
			findViewById(R.id.txtPrintRelease).setEnabled( ! getIsRetentionHold()); //保持が選択されていたら非活性

			findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled( ! getIsPrintRelease(lPrinterData)); //プリントリリースが選択されていたら非活性
			findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled( ! getIsRetentionHold()); //保持が選択されていたら非活性

			//保持表示設定
			if (getIsRetentionHold()) {
				((TextView)findViewById(R.id.txtRetention)).setText(getString(R.string.preview_print_retention_hold));
			} else {
				((TextView)findViewById(R.id.txtRetention)).setText(getString(R.string.preview_print_retention_nothold));
			}
			//プリントリリース表示設定
			if (mIsPrintRelease == true) {
				((TextView)findViewById(R.id.txtPrintRelease)).setText(getString(R.string.preview_print_printrelease_on));
			} else {
				((TextView)findViewById(R.id.txtPrintRelease)).setText(getString(R.string.preview_print_printrelease_off));
			}
			//仕上げ表示設定
			if ("STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
				((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_disabled));
			} else if ( ! "STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
				((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
			} else if ("STAPLENO".equals(mStaple) && ! "NONE".equals(mPunch)) {
				((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
			} else {
				((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple) + ", " + getString(R.string.preview_print_completion_punch));
			}

		}

		//プリントリリース行の表示設定
		if (getIsPrintReleaseCapable(lPrinterData)) {
			findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
		}
		//仕上げ(Completion)行の表示設定
		if (getIsCompletionCapable()) {
			findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.fraCompletion).setVisibility(View.GONE);
		}
	}

	/**
	 * キャッシュディレクトリに保存されたHTMLファイルからimgタグの数を取得する
	 * 
	 * @param destinationCacheDir
	 * @return imgタグの数。読み込めない場合は0
	 */
	@SuppressWarnings("resource")
	private int getHtmlImgCountByCacheDir(File destinationCacheDir) {
		// Counts img tags in the HTML page list saved in the cache directory. This class treats
		// the count as the item's number of page images, and createImageView uses it as the page
		// limit. A missing or unreadable file gives 0, so 0 means no page images, not an empty
		// document.
		String targetFilePath = ScanFileUtil.getHtmlFilepathFromCacheDirectory(destinationCacheDir);
		File targetFile = new File(targetFilePath);
		
		if (!targetFile.exists() || !targetFile.isFile() || !targetFile.canRead()) {
			return 0;
		}

		// The file is read into a buffer of its full length and decoded with the default charset
		// before the tags are counted.
		byte [] buffer = new byte[(int)targetFile.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(targetFile);
			fis.read(buffer);
			return Common.getImgTagCount(new String(buffer));
		} catch (FileNotFoundException e) {
			return 0;
		} catch (IOException e) {
			return 0;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Makes all setting buttons unclickable while one press is handled, then restores them after a
	 * delay through Common.setClickableTrueDelay. This stops a second press from opening another
	 * dialog while the first one opens.
	 */
	public void onClick(View v) {
		final List<View> disabledButtons = Common.getViewsAndSetClickableFalse(this,
				new Integer[]{
						R.id.PrintPreview1, R.id.PrintPreview2,
						R.id.PrintPreview3, R.id.PrintPreview4,
						R.id.PrintPreview8,     R.id.PrintPreview9,
						R.id.PrintPreview11,    R.id.PrintPreview12,
						R.id.PrintPreview13,
						R.id.PrintPreview14,    R.id.PrintPreview15,
						R.id.PrintPreview16,
						R.id.PrintPreview17,    R.id.PrintPreview18,
						R.id.button_previous, R.id.button_next,
						R.id.addimage, R.id.delimage
						});
		onClickDetail(v);
		Common.setClickableTrueDelay(disabledButtons);
	}

    /**
     * 詳細ボタン押下
     * @param v ボタン
     */
    private void onClickDetail(View v) {
        // Routes each control to its dialog or screen. Most dialogs write their choice straight
        // into the matching field and label, and the print button starts the print flow.
        int id = v.getId();
        Intent intent = null;

        switch (id) {
            // プレビュー画面上の「印刷」ボタン
            case R.id.PrintPreview1:
                // Wi-Fi接続チェック
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Printing needs a Wi-Fi connection, so this is checked before the printer.
                if (!Common.checkConnectWifi(wifiManager)) {
                    Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, this);
                    return;
                }

                PrinterData printerData = getSelectedPrinterData();
                SharedPreferences preferences = getSharedPreferences("SharpdeskM",
                        Context.MODE_PRIVATE);

                if (printerData == null) {
                    Common.showSimpleAlertDialog(R.string.MSG_PRINT_REQ_ERR, this);
                    return;
                }

                // Files meant for a removed SD card close the screen, except on outside-launched
                // previews.
                if (SaveDomainData.getIsFilerSdCardDirectory(preferences) == true
                        && Common.isExistsSDCard() == false) {
                    if (!(this instanceof V2OutsidePrintPreviewActivity)) {
                        if (this instanceof V2NfcFilePrintPreviewActivity) {
                            finishRemoveTask();
                        }
                        else {
                            setResult(RESULT_CANCELED, getIntent());
                            finish();
                            return;
                        }
                    }
                }

                // 印刷する前に確認ダイアログ表示
                AlertDialog.Builder builderPrint = new AlertDialog.Builder(this);
                builderPrint.setMessage(getString(R.string.MSG_PRINT_CONFIRM));
                builderPrint.setCancelable(false);
                builderPrint.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //ネットワークへの自動接続設定をONにする
                        PrinterData printerData = getSelectedPrinterData();
                        // After confirmation, the Japanese-language build and auto-added printers
                        // go through the SNMP option check in startSNMP. All others use
                        // notStartSNMP, which skips the printer queries.
                        if (!printerData.getIsWifiDirect()) {
                            setAutoSwitchDefaultNetworkTrue();
                        }
                        //言語が「ja」または自動追加プリンタの場合はSNMPを開始する
                        if ("ja".equals(getString(R.string.lang)) || printerData.isAutoAddPrinter()) {
                            startSNMP(printerData.getipAdd());
                        } else {
                            notStartSNMP();
                        }
                    }
                });
                builderPrint.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builderPrint.create();
                AlertDialog alertDialog = builderPrint.show();
                alertDialog.setCanceledOnTouchOutside(false);
                break;

            // プレビュー画面上の「次へ」ボタン
            case R.id.button_next:
                onClickDetailNext();
                break;
            // プレビュー画面上の「戻る」ボタン
            case R.id.button_previous:
                onClickDetailPrevious();
                break;

            // 画像追加
            case R.id.addimage:
                // The add button opens the source matching the subclass: gallery, filer (file and
                // NFC previews), or mail attachments for the rest.
                if (this instanceof V2GalleryPrintPreviewActivity) {
                    // ギャラリーから追加
                    checkGalleryPermission();
                } else if (this instanceof V2FilePrintPreviewActivity || this instanceof V2NfcFilePrintPreviewActivity) {
                    //ファイルから追加
                    onClickDetailAddImageFile();
                } else {
                    // 添付ファイル追加
                    onClickDetailAddImageMailAttachment();
                }
                break;

            // プリント設定削除
            case R.id.delimage:
                // 確認画面へ
                intent = new Intent(this, V2DeleteFileActivity.class);
                intent.putExtra("PrintPreviewSessionKey", printPreviewSessionKey);
                if (this instanceof V2GalleryPrintPreviewActivity) {
                    // 起動元がギャリーの場合
                    intent.putExtra("type", 9);
                } else if (this instanceof V2FilePrintPreviewActivity) {
                    // 起動元がファイル選択画面の場合
                    intent.putExtra("type", 0);
                } else if (this instanceof V2NfcFilePrintPreviewActivity) {
                    // 起動元が 他アプリ（NFC 経由）の場合
                    intent.putExtra("type", 11);
                } else {
                    // 起動元が ダイレクトプリント（外部IN）の場合
                    intent.putExtra("type", 10);
                }

                // The literal 8003 is DELETEFILE_RETURN, handled in onActivityResult.
                startActivityForResult(intent, 8003);
                break;

            // プリンタ選択
            case R.id.PrintPreview2:
                // プリンタ選択画面
                SharedPreferences preference = getSharedPreferences("SharpdeskM",
                        Context.MODE_PRIVATE);

                PrinterDataManager printerDataManager = new PrinterDataManager(
                        preference);
                // mPrinterList keeps the list order used by the dialog rows, so a row index minus
                // the fixed-row count finds the printer.
                mPrinterList = printerDataManager.getInclude();
                String[] items;
                String[] nameList = printerDataManager.getNameListInclude();
                // Stays 0, the first fixed row, when the current choice maps to no row.
                int selectedPrinterIndex = 0;
                // The list starts with fixed rows: Wi-Fi Direct alone in the US region, NFC then
                // Wi-Fi Direct elsewhere, so saved printer i sits at row i+1 or i+2. Example
                // outside the US: three saved printers give five rows, and the second saved
                // printer is row 3.
                if (Common.isUSRegion()) {
                    items = new String[nameList.length + 1];

                    int itemsIndex = 0;
                    // WiFi Direct
                    items[itemsIndex] = getString(R.string.wifi_direct_item);
                    itemsIndex++;

                    for (int i = 0; i < nameList.length; i++) {
                        items[i + itemsIndex] = nameList[i];
                    }
                    // プリンタ選択画面の現状画面にプリンターのキーはあるなら、選択済プリンがある判断する
                    if (mPrinterData != null) {
                        selectedPrinterIndex = printerDataManager
                                .getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 1;
                    } else {
                        // 現状画面にプリンターのキーはない場合は尚WiFiの選択状態であるかわかる
                        if (getSelectedPrinterData() != null && getSelectedPrinterData().getIsWifiDirect()) {
                            selectedPrinterIndex = 0;
                        }
                    }

                } else {
                    items = new String[nameList.length + 2];

                    int itemsIndex = 0;
                    // NFC
                    items[itemsIndex] = getString(R.string.printer_setting_message_nfc);
                    itemsIndex++;
                    // WiFi Direct
                    items[itemsIndex] = getString(R.string.wifi_direct_item);
                    itemsIndex++;

                    for (int i = 0; i < nameList.length; i++) {
                        items[i + itemsIndex] = nameList[i];
                    }
                    // プリンタ選択画面の現状画面にプリンターのキーはあるなら、選択済プリンがある判断する
                    if (mPrinterData != null) {
                        selectedPrinterIndex = printerDataManager
                                .getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 2;
                    } else {
                        // 現状画面にプリンターのキーはない場合は尚WiFiの選択状態であるかわかる
                        if (getSelectedPrinterData() != null && getSelectedPrinterData().getIsWifiDirect()) {
                            selectedPrinterIndex = 1;
                        }
                    }
                }

                // The checked row is the current printer, or the Wi-Fi Direct row when the
                // selection is a Wi-Fi Direct record.
                final int checkedItem = selectedPrinterIndex;
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_more)
                        .setTitle(getText(R.string.preview_print_item2))
                        .setSingleChoiceItems(items, checkedItem,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Row 0 is Wi-Fi Direct in the US and NFC elsewhere. Wi-Fi
                                        // Direct is refused for one device maker named in
                                        // Build.MANUFACTURER, where only an explanatory alert is
                                        // shown. The literal 9992 is REQUEST_WIFI_DIRECT.
                                        if (which == 0) {
                                            // [プリンター一覧] NFC
                                            if (Common.isUSRegion()) {
                                                // WiFi Direct
                                                if (Build.MANUFACTURER.equals("HUAWEI")) {
                                                    dialog.cancel();
                                                    Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg), V2BasePrintPreviewActivity.this);
                                                } else {
                                                    Intent intent = new Intent(V2BasePrintPreviewActivity.this, WiFiDirectActivity.class);
                                                    startActivityForResult(intent, 9992);
                                                    dialog.cancel();
                                                }
                                            } else {
                                                // The NFC dialog is opened for printing without its
                                                // own confirmation step. Its result comes back as
                                                // REQUEST_NFC_DIALOG (literal 9895).
                                                int menuSelect = 0;
                                                // 印刷の設定
                                                menuSelect |= NfcConnectionDialogActivity.MENUSELECT_PRINT;
                                                // 確認ダイアログを表示しない
                                                menuSelect |= NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;

                                                Intent intent = new Intent(V2BasePrintPreviewActivity.this,
                                                        NfcConnectionDialogActivity.class);
                                                // 選択された項目の情報
                                                intent.putExtra(
                                                        NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
                                                startActivityForResult(intent, 9895);
                                                dialog.cancel();
                                            }
                                        } else if (which == 1) {
                                            // US: 先頭のプリンタ、それ以外: WiFi Direct
                                            if (Common.isUSRegion()) {
                                                // In the US, row 1 is the first saved printer.
                                                // Choosing a saved printer updates the title and
                                                // button, cancels the newest fetch and starts a new
                                                // one for it.
                                                setSelectedPrinterDataByMfpList(mPrinterList
                                                        .get(which - 1));
                                                String strTemp = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";
                                                setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
                                                // プリンタ変更ボタン
                                                ((Button) findViewById(R.id.PrintPreview2))
                                                        .setText(strTemp);

                                                // 最後のセッションをキャンセルする
                                                cancelLastThreadSession();
                                                dialog.cancel();

                                                // プリンタデータを更新
                                                updatePrinterDataByMfpCapable();
                                            } else {
                                                if (Build.MANUFACTURER.equals("HUAWEI")) {
                                                    dialog.cancel();
                                                    Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg), V2BasePrintPreviewActivity.this);
                                                } else {
                                                    Intent intent = new Intent(V2BasePrintPreviewActivity.this, WiFiDirectActivity.class);
                                                    startActivityForResult(intent, 9992);
                                                    dialog.cancel();
                                                }
                                            }
                                        } else {

                                            // Saved printers are offset by one row in the US and
                                            // two elsewhere, matching how the rows were built
                                            // above.
                                            if (Common.isUSRegion()) {
                                                setSelectedPrinterDataByMfpList(mPrinterList
                                                        .get(which - 1));
                                            } else {
                                                setSelectedPrinterDataByMfpList(mPrinterList
                                                        .get(which - 2));
                                            }
                                            String strTemp = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";

                                            setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
                                            // プリンタ変更ボタン
                                            ((Button) findViewById(R.id.PrintPreview2))
                                                    .setText(strTemp);

                                            // 最後のセッションをキャンセルする
                                            cancelLastThreadSession();
                                            dialog.cancel();

                                            // プリンタデータを更新
                                            updatePrinterDataByMfpCapable();
                                        }
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                }).show().setCanceledOnTouchOutside(false);

                break;

            case R.id.PrintPreview11:
                onClickDetailRange();
                break;

            // プレビュー画面上のワイヤレスボタン
            case R.id.PrintPreview12:
                // Wi-Fi設定画面
                intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                // The literal 9500 is WIFI_SETTING; on return only the Wi-Fi display is refreshed.
                startActivityForResult(intent, 9500);
                break;

            // 部数設定
            case R.id.PrintPreview3:
                // The initial check is mPrintCount - 1, so a count of 1 checks the first row, and
                // row n sets n+1 copies.
                String[] itemsBusuu = stringTableByNumber();
                new AlertDialog.Builder(this)
                        // アラートアイコン設定
                        .setIcon(android.R.drawable.ic_menu_more)
                        // ダイアログタイトル設定
                        .setTitle(getText(R.string.preview_print_item3))
                        // リスト設定
                        .setSingleChoiceItems(itemsBusuu, mPrintCount - 1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mPrintCount = which + 1;
                                        TextView displayText = findViewById(R.id.txtBusuu);
                                        displayText.setText(String
                                                .format(getString(R.string.preview_print_item3_replace), mPrintCount));
                                        dialog.cancel();
                                    }
                                })
                        // NGボタン設定
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Direct entry accepts at most two digits, so the count
                                        // can't exceed 99.
                                        EditText editView = new EditText(V2BasePrintPreviewActivity.this);
                                        editView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                                        editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                                        editView.setHint("1-99");

                                        new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(
                                                        getText(R.string.preview_print_item3))
                                                .setNegativeButton(
                                                        getText(R.string.cancel_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int whichButton) {
                                                                dialog.cancel();
                                                            }
                                                        })
                                                .setPositiveButton(
                                                        getText(R.string.ok_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int whichButton) {
                                                                try {
                                                                    mPrintCount = Integer
                                                                            .parseInt(editView
                                                                                    .getText()
                                                                                    .toString());

                                                                    // 0 or unparsable input becomes 1, keeping the count
                                                                    // within 1 to 99.
                                                                    if (mPrintCount == 0) {
                                                                        mPrintCount = 1;
                                                                    }
                                                                } catch (NumberFormatException numberFormatException) {
                                                                    mPrintCount = 1;
                                                                }
                                                                // 部数ボタン
                                                                TextView busuBotton = findViewById(R.id.txtBusuu);
                                                                busuBotton
                                                                        .setText(String
                                                                                .format(getString(R.string.preview_print_item3_replace),
                                                                                        mPrintCount));
                                                                dialog.cancel();
                                                            }
                                                        }).show()
                                                .setCanceledOnTouchOutside(false);
                                    }

                                }).show()
                        .setCanceledOnTouchOutside(false);
                break;

            // 印刷面
            case R.id.PrintPreview4:
                String[] tmpStringBySide = stringTableBySide();
                // Choosing a side applies at once, with no check against the paper or media; those
                // are checked when paper or media change instead.
                int mPrintSideTmp = mPrintSide;
                new AlertDialog.Builder(this)
                        // アラートアイコン設定
                        .setIcon(android.R.drawable.ic_menu_more)
                        // ダイアログタイトル設定
                        .setTitle(getText(R.string.preview_print_item4))
                        // リスト設定
                        .setSingleChoiceItems(tmpStringBySide, mPrintSideTmp,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mPrintSide = which;
                                        // 印刷面
                                        TextView paperButton = findViewById(R.id.txtRyoumenKatamen);
                                        paperButton.setText(stringTableBySide()[mPrintSide]);
                                        // After a side change, the stored binding may not be in
                                        // the new table, for example RIGHTEDGE when side 2 offers
                                        // only UPPEREDGE. In that case it resets to that table's
                                        // first entry.
                                        if (getBindingIndex() == -1) { //情報がない場合はデフォルトにする
                                            mBinding = stringTableByBindingPJL()[0];
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        // NGボタン設定
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show()
                        .setCanceledOnTouchOutside(false);
                break;

            // カラーモード
            case R.id.PrintPreview8:
                String[] tmpStringByColorMode = stringTableByColorMode();
                // mColorMode indexes both the display table and stringTableByColorModePJL, which
                // sendDataToPrinter reads.
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_more)
                        .setTitle(getText(R.string.preview_print_item8))
                        .setSingleChoiceItems(tmpStringByColorMode, mColorMode,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mColorMode = which;
                                        ((TextView) findViewById(R.id.txtColorMode))
                                                .setText(stringTableByColorMode()[mColorMode]);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show()
                        .setCanceledOnTouchOutside(false);
                break;

            // 用紙サイズ
            case R.id.PrintPreview9:
                String[] tmpStringByPaperSize = stringTableByPaperSize();
                // A new size is refused, with a combination alert and no change, if it clashes
                // with the current two-sided, staple, punch or N-up setting. Example: with
                // two-sided on, index 0 or 9 is refused, because isEnabledSideByPaperSize rejects
                // those sizes.
                int mPaperSizeTmp = mPaperSize;
                new AlertDialog.Builder(this)
                        // アラートアイコン設定
                        .setIcon(android.R.drawable.ic_menu_more)
                        // ダイアログタイトル設定
                        .setTitle(getText(R.string.preview_print_item9))
                        // リスト設定
                        .setSingleChoiceItems(tmpStringByPaperSize,
                                mPaperSizeTmp,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Each check compares the candidate size with what is
                                        // already set, so the user has to clear a finishing or
                                        // two-sided choice before picking a size that can't take
                                        // it.
                                        if (!isEnabledSideByPaperSize(which) && mPrintSide != 0) {
                                            Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                    V2BasePrintPreviewActivity.this);
                                            dialog.dismiss();
                                            return;
                                        }

                                        if (!isEnabledStaple12ByPaperSize(which) && ("STAPLELEFT".equals(mStaple) || "STAPLEBOTH".equals(mStaple))) {
                                            Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                    V2BasePrintPreviewActivity.this);
                                            dialog.dismiss();
                                            return;
                                        }

                                        if (!isEnabledStaplelessByPaperSize(which) && "STAPLELESS".equals(mStaple)) {
                                            Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                    V2BasePrintPreviewActivity.this);
                                            dialog.dismiss();
                                            return;
                                        }

                                        if (!isEnabledPunchByPaperSize(which) && !"NONE".equals(mPunch)) {
                                            Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                    V2BasePrintPreviewActivity.this);
                                            dialog.dismiss();
                                            return;
                                        }

                                        // For a single generic PDF, a size without N-up support is
                                        // refused when N-up is already set; otherwise the N-up row
                                        // is enabled only for supported sizes. The N-up state is
                                        // read from the label text, compared against the none
                                        // entry.
                                        if (isGenericPDF() && !multiplePdfVal) {
                                            TextView paperButton = findViewById(R.id.txtNup);
                                            if (!paperButton.getText().toString().trim().equals(stringTableByNup()[0]) && !isNupSupport(which)) {
                                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                        V2BasePrintPreviewActivity.this);
                                                dialog.dismiss();
                                                return;
                                            }
                                            findViewById(R.id.PrintPreview14).setEnabled(isNupSupport(which));
                                            findViewById(R.id.txtNup).setEnabled(isNupSupport(which));
                                            findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(isNupSupport(which));
                                        }
                                        mPaperSize = which;
                                        // 用紙サイズボタン
                                        ((TextView) findViewById(R.id.txtYoushiSize))
                                                .setText(stringTableByPaperSize()[mPaperSize]);

                                        // Envelope and postcard sizes force their media type.
                                        // Other sizes keep the media type unless it no longer
                                        // exists in the 10-entry table, as happens after leaving
                                        // an envelope or postcard size.
                                        if (isEnvelope(mPaperSize)) {
                                            mMediaType = "ENVELOPE";
                                            ((TextView) findViewById(R.id.txtMediaType))
                                                    .setText(getMediaTypeDisplayValue());
                                        } else if (isPostCard(mPaperSize)) {
                                            mMediaType = "POSTCARD";
                                            ((TextView) findViewById(R.id.txtMediaType))
                                                    .setText(getMediaTypeDisplayValue());
                                        } else {
                                            if (getMediaTypeIndex() == -1) {
                                                mMediaType = "DEFAULTMEDIATYPE";
                                                ((TextView) findViewById(R.id.txtMediaType))
                                                        .setText(getMediaTypeDisplayValue());
                                            }
                                        }

                                        // The media type may have just changed, so whether
                                        // two-sided can be chosen is worked out again.
                                        findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());
                                        findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
                                        findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());

                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show()
                        .setCanceledOnTouchOutside(false);
                break;

            case R.id.PrintPreview13:
                onClickDetailRetention();
                break;

            case R.id.PrintPreview14:
                onClickDetailNup();
                break;

            case R.id.PrintPreview15:
                onClickDetailMediaType();
                break;

            case R.id.PrintPreview16:
                onClickDetailPrintRelease();
                break;

            case R.id.PrintPreview17:
                onClickDetailAllSheets();
                break;

            case R.id.PrintPreview18:
                onClickDetailCompletion();
                break;
            default:
                break;
        }
    }

	/**
    * メールの添付ファイルから追加をクリック
    */
    protected void onClickDetailAddImageMailAttachment() {
        // Opens the attachment picker on the same session. Results come back as
        // REQUEST_MAILATTACHMENT (literal 9997).
        Intent intent = new Intent(this, MailAttachmentActivity.class);
        intent.putExtra("ADDFILEPATH", addPath);
        intent.putExtra("PrintPreviewSessionKey", printPreviewSessionKey);
        startActivityForResult(intent, 9997);
    }


	/**
	 * ファイルから追加をクリック
	 */
	void onClickDetailAddImageFile() {
		// ボタンをクリック:ファイラー画面に遷移
		Intent intent = new Intent(this, FilerActivity.class);
		if (this instanceof V2NfcFilePrintPreviewActivity) {
			intent.putExtra("type", 11);
		} else {
			intent.putExtra("type", 0);
		}
        intent.putExtra("PrintPreviewSessionKey", printPreviewSessionKey);
        SharedPreferences sp = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
        // If the SD card setting is on but the card or its home directory is missing, the setting
        // is flipped back to internal storage before the directories passed to the filer are
        // chosen.
        if (SaveDomainData.getIsFilerSdCardDirectory(sp) && (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists()) ) ) {
            // SDカードが取り外された場合本体メモリに戻す
            SaveDomainData.setIsFilerSdCardDirectory(sp, !SaveDomainData.getIsFilerSdCardDirectory(sp));
        }
        boolean isSdCard = SaveDomainData.getIsFilerSdCardDirectory(sp);
        intent.putExtra("realFilesDir", (isSdCard ? PathConstants.DIR_SDCARD_HOME :PathConstants.DIR_INNER_HOME ));
        intent.putExtra("cacheFilesDir", (isSdCard ? PathConstants.DIR_SCANDATA :PathConstants.DIR_SCANDATA_INNER));
		startActivityForResult(intent, 9998);
	}
	
	/**
	 * ギャラリーから追加をクリック
	 */
	void onClickDetailAddImageGallery() {
		// On API 33 and later the system photo picker is launched through createGalleryLauncher;
		// earlier releases use ACTION_PICK with request 9999. Both first check that some activity
		// handles the intent, and show an album error when none does.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// PhotoPicker用のIntentを作成
			Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
			intent.setType("image/*");
			// 本intentに対して処理をしてくれるActivityが今の環境上にあるかのチェック
			if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				createGalleryLauncher.launch(intent);
			} else {
				Common.showSimpleAlertDialog(R.string.MSG_ALUBUM_ERR, this);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");

			// ギャラリーアプリの存在チェック
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
			if (resInfo.size() > 0) {
				startActivityForResult(intent, 9999);
			}else{
				Common.showSimpleAlertDialog(R.string.MSG_ALUBUM_ERR,this);
			}
		}
	}
	
	/**
	 * ギャラリー・PhotoPickerから戻った際の画像追加処理
	 * @param resultCode(PhotoPicker・ギャラリーアプリから返される結果コード)
	 * @param data(選択された画像の情報を持つintent)
	 */
	private void addRequestedImageFromGallery(int resultCode, Intent data) {
		// Handles both picker paths. An OK result adds the image; on the first add it then
		// connects the last-used printer through the NFC dialog, the Wi-Fi Direct screen or a
		// direct capability fetch. A cancel on the first add closes the screen, and later cancels
		// only clear isFirstAddImage.
		if(resultCode == RESULT_OK) {
			onActivityResultDetailAddImageGallery(data);
			if(isFirstAddImage) {
				// プレビュー画面から遷移して正常に画像追加させた後にされる処理
				SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
				PrinterDataManager printerDataManager = new PrinterDataManager(sharedPreferences);
				if(printerDataManager.getSelectedPrinterIsPrintByNfc(sharedPreferences,Common.wifiSSIDName)) {
					// NFCダイアログ起動処理
					int menuSelect = 0;
					menuSelect = menuSelect|NfcConnectionDialogActivity.MENUSELECT_PRINT; // メニュー画面から印刷である事を指定
					menuSelect = menuSelect|NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG; // 確認ダイアログを出さないことを指定
					menuSelect = menuSelect|NfcConnectionDialogActivity.MENUSELECT_NEED_MFP; // MFP対応チェックをしてほしいことを指定

					Intent nfcIntent = new Intent(this, NfcConnectionDialogActivity.class);
					nfcIntent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect); // 処理選択をExtraに渡す
					// The literal 9899 is REQUEST_NFC_PICK_CONTACT_FIRST, and 9991 below is
					// REQUEST_WIFI_DIRECT_DIALOG; cancelling either closes the preview.
					startActivityForResult(nfcIntent, 9899);
				} else if (printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPreferences, Common.wifiSSIDName)) {
					// WiFiDirectレイアウト起動処理
					Intent wifiIntent = new Intent(this, WiFiDirectActivity.class);
					wifiIntent.putExtra("MENUTYPE", "printer");
					startActivityForResult(wifiIntent, 9991);
				} else {
					// 機種情報通信し取得する
					updatePrinterDataByMfpCapable();
				}
			}
			isFirstAddImage = false;
		} else {
			if(isFirstAddImage) {
				// 最初の画像追加が取り消された場合は画面を閉じる
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
			isFirstAddImage = false;
		}
	}

	/**
	 * 後処理をクリック
	 */
	private void onClickDetailCompletion() {
		// Finishing dialog with binding, staple and punch buttons, each opening its own list.
		// Choices go into the *Tmp indices and only OK maps them to PJL codes, so cancelling
		// leaves the job unchanged. The staple and punch sections are hidden when the printer has
		// none.
		LayoutInflater layoutInflater = Common.getLayoutInflaterByVersion(this);
		View inflaterView = layoutInflater.inflate(R.layout.staple_dialog, null);
		final Button btnBinding = (Button) inflaterView.findViewById(R.id.stapledialog_binding);
		final Button btnStaple = (Button) inflaterView.findViewById(R.id.stapledialog_staple);
		final Button btnPunch = (Button) inflaterView.findViewById(R.id.stapledialog_punch);
		if (getIsStapleCapable()) {
			inflaterView.findViewById(R.id.stapledialog_staple_top).setVisibility(View.VISIBLE);
		} else {
			inflaterView.findViewById(R.id.stapledialog_staple_top).setVisibility(View.GONE);
		}
		if (getIsPunchCapable()) {
			inflaterView.findViewById(R.id.stapledialog_punch_top).setVisibility(View.VISIBLE);
		} else {
			inflaterView.findViewById(R.id.stapledialog_punch_top).setVisibility(View.GONE);
		}
		btnBinding.setText(getBindingDisplayValue());
		btnStaple.setText(getStapleDisplayValue());
		btnPunch.setText(getPunchDisplayValue());

		mBindingTmp = getBindingIndex();
		mStapleTmp = getStapleIndex();
		mPunchTmp = getPunchIndex();

		// The tables are built once, when the dialog opens, so the lists match the paper size,
		// side and printer options at that moment.
		String[] binding_item_list = stringTableByBinding();
		String[] staple_item_list = stringTableByStaple();
		String[] punch_item_list = stringTableByPunch();

		// Binding can change only when the current side allows more than one edge. Staple and
		// punch also need media that accepts them.
		btnBinding.setEnabled(binding_item_list.length > 1);
		btnStaple.setEnabled(isEnabledStaple());
		btnPunch.setEnabled(isEnabledPunch());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item18));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(inflaterView);
		builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The stored indices map to codes through tables built from the same state the
				// dialog used, so each index points at the entry the user saw.
				mBinding = stringTableByBindingPJL()[mBindingTmp];
				mStaple = stringTableByStaplePJL()[mStapleTmp];
				mPunch = stringTableByPunchPJL()[mPunchTmp];

				if (("STAPLENO".equals(mStaple)) && ("NONE".equals(mPunch))) {
					((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_disabled));
				} else if (!("STAPLENO".equals(mStaple)) && ("NONE".equals(mPunch))) {
					((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
				} else if (("STAPLENO".equals(mStaple)) && !("NONE".equals(mPunch))) {
					((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
				} else {
					((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple) + ", " +
																		  getString(R.string.preview_print_completion_punch));
				}
			}
		});
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
        dialog.setCanceledOnTouchOutside(false);
		Common.setWidthOfAlertDialog(dialog);

		btnBinding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
					.setTitle(getText(R.string.preview_print_item18))
					.setSingleChoiceItems(binding_item_list, mBindingTmp, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							mBindingTmp = which;
							btnBinding.setText(binding_item_list[mBindingTmp]);
							dlg.cancel();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					})
					.show()
                    .setCanceledOnTouchOutside(false);
			}
		});

		btnStaple.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
					.setTitle(getText(R.string.preview_print_item18))
					.setSingleChoiceItems(staple_item_list, mStapleTmp, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							mStapleTmp = which;
							btnStaple.setText(staple_item_list[mStapleTmp]);
							dlg.cancel();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					})
					.show()
                    .setCanceledOnTouchOutside(false);
			}
		});

		btnPunch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
					.setTitle(getText(R.string.preview_print_item18))
					.setSingleChoiceItems(punch_item_list, mPunchTmp, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							mPunchTmp = which;
							btnPunch.setText(punch_item_list[mPunchTmp]);
							dlg.cancel();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					})
					.show()
                    .setCanceledOnTouchOutside(false);
			}
		});
	}

	/**
	 * 全シート設定をクリック
	 */
	private void onClickDetailAllSheets() {
		// A two-entry list whose chosen index becomes mAllSheets: 0 for off, 1 for on.
		final String[] item_list = {
				getString(R.string.preview_print_allsheets_off),
				getString(R.string.preview_print_allsheets_on)
		};
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_menu_more)
			.setTitle(getText(R.string.preview_print_item17))
			.setSingleChoiceItems(item_list, mAllSheets, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
					mAllSheets = which;
					((TextView) findViewById(R.id.txtAllSheets)).setText(item_list[mAllSheets]);
					dlg.dismiss();
				}
			})
			.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
				}
			})
			.show()		
            .setCanceledOnTouchOutside(false);
	}

	/**
	 * プリントリリースをクリック
	 */
	private void onClickDetailPrintRelease() {
		// Print release uses a single on/off checkbox; nothing changes until OK is pressed.
		LayoutInflater layoutInflater = Common.getLayoutInflaterByVersion(this);
		View inflaterView = layoutInflater.inflate(R.layout.printrelease_dialog, null);
		final CheckBox chkOnOff = (CheckBox) inflaterView.findViewById(R.id.printreleasedialog_onoff);
		chkOnOff.setChecked(mIsPrintRelease);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item16));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(inflaterView);
		builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Turning print release on clears hold, auth and password, since the two modes
				// exclude each other. Turning it off leaves hold as it was.
				mIsPrintRelease = chkOnOff.isChecked();
				// プリントリリース有効時はリテンション設定を解除する
				if (mIsPrintRelease) {
					mIsRetentionHold = false;
					mIsRetentionAuth = false;
					mRetentionPassword = "";
				}
				updateUIByMfpCapable();
			}
		});
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
        dialog.setCanceledOnTouchOutside(false);
		Common.setWidthOfAlertDialog(dialog);
	}

	/**
	 * 用紙種類をクリック
	 */
	private void onClickDetailMediaType() {
		
		// The list has 11 entries for envelope or postcard sizes and 10 otherwise. A type is
		// refused when it rules out the current two-sided, staple or punch choice. An accepted
		// type updates the label and checks again whether two-sided can be chosen.
		final String[] mediatype_item_list = stringTableByMediaType();
		final int      mediatype_item_value = getMediaTypeIndex();
		
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_menu_more)
			.setTitle(getText(R.string.preview_print_item15))
			.setSingleChoiceItems(mediatype_item_list, mediatype_item_value, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
					// 両面非対応の用紙種類は、両面設定中は選択不可とする
					if( !isEnabledSideByMediaType( which ) && ( mPrintSide != 0 )){
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, V2BasePrintPreviewActivity.this);
						dlg.dismiss();
						return;
					}

					// 「ステープル」が"なし"以外の場合、使用不可とする
					if( !isEnabledStapleByMediaType( which ) && !"STAPLENO".equals( mStaple ) ){
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, V2BasePrintPreviewActivity.this);
						dlg.dismiss();
						return;
					}

					// 「穴あけ」が"なし"以外の場合、使用不可とする
					if( !isEnabledPunchByMediaType( which ) && !"NONE".equals( mPunch ) ){
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, V2BasePrintPreviewActivity.this);
						dlg.dismiss();
						return;
					}

					// The PJL code comes from the table built for the current paper size, at the
					// same index as the display entry.
					mMediaType = stringTableByMediaTypePJL()[which];
					((TextView) findViewById(R.id.txtMediaType)).setText(mediatype_item_list[which]);
					
					findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());
					findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
					findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());
					
					dlg.dismiss();
				}
			})
			.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
				}
			})
			.show()
			.setCanceledOnTouchOutside(false);
	}

    private void onClickDetailNup() {

        // N-up dialog with count and order buttons. All edits go to the *Tmp fields, and OK copies
        // them back. The order group is hidden for no N-up, shows the 2-up order for 2-up, and
        // shows the 4-up order for 4-up.
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View nupLayout = inflater.inflate(R.layout.nup_dialog, null);
        final Button btnNup = (Button) nupLayout.findViewById(R.id.nupdialog_nup);
        final LinearLayout seqGroup = (LinearLayout) nupLayout.findViewById(R.id.nupdialog_seqgroup);
        final Button btn2upSeq = (Button) nupLayout.findViewById(R.id.nupdialog_2upseq);
        final Button btn4upSeq = (Button) nupLayout.findViewById(R.id.nupdialog_4upseq);

        btnNup.setText(stringTableByNup()[mNup]);

        // Landscape content shows a fixed top-to-bottom text instead of the 2-up order, and the
        // 2-up button is disabled below, so m2upSeq can't be changed while isVertical is false.
        if (true == isVertical) {
            btn2upSeq.setText(stringTableBy2upSeq()[m2upSeq]);
        }
        else {
            btn2upSeq.setText(getString(R.string.preview_print_2up_toptobottom));
        }
        btn4upSeq.setText(stringTableBy4upSeq()[m4upSeq]);
        if (mNup == 0) {
            // INVISIBLE, unlike GONE, keeps the group's space in the layout, so the dialog keeps
            // its size when N-up is off.
            seqGroup.setVisibility(View.INVISIBLE);
            btn2upSeq.setVisibility(View.VISIBLE);
            btn4upSeq.setVisibility(View.GONE);
        } else if (mNup == 1) {
            seqGroup.setVisibility(View.VISIBLE);
            btn2upSeq.setVisibility(View.VISIBLE);
            btn2upSeq.setEnabled(isVertical);
            btn4upSeq.setVisibility(View.GONE);
        } else {
            seqGroup.setVisibility(View.VISIBLE);
            btn2upSeq.setVisibility(View.GONE);
            btn4upSeq.setVisibility(View.VISIBLE);
        }

        // The working copies start from the saved values each time the dialog opens.
        mNupTmp = mNup;
        m2upSeqTmp = m2upSeq;
        m4upSeqTmp = m4upSeq;

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getText(R.string.preview_print_item14));
        alertDialog.setIcon(android.R.drawable.ic_menu_more);
        alertDialog.setView(nupLayout);
        alertDialog.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mNup =  mNupTmp;
                m2upSeq = m2upSeqTmp;
                m4upSeq = m4upSeqTmp;
                TextView tv;
                tv = (TextView)findViewById(R.id.txtNup);
                tv.setText(stringTableByNup()[mNup]);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dlg  = alertDialog.create();

        dlg.show();
        // ダイアログ以外の領域をタップした際にダイアログを閉じない設定
        dlg.setCanceledOnTouchOutside(false);

        Common.setWidthOfAlertDialog(dlg);


        final String[] nup_item_list = stringTableByNup();
        btnNup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item14))
                        .setSingleChoiceItems(nup_item_list, mNupTmp,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        mNupTmp = item;
                                        btnNup.setText(stringTableByNup()[mNupTmp]);
                                        if (mNupTmp == 0) {
                                            seqGroup.setVisibility(View.INVISIBLE);
                                            btn2upSeq.setVisibility(View.VISIBLE);
                                            btn4upSeq.setVisibility(View.GONE);
                                        } else if (mNupTmp == 1) {
                                            seqGroup.setVisibility(View.VISIBLE);
                                            btn2upSeq.setVisibility(View.VISIBLE);
                                            btn2upSeq.setEnabled(isVertical);
                                            btn4upSeq.setVisibility(View.GONE);
                                        } else {
                                            seqGroup.setVisibility(View.VISIBLE);
                                            btn2upSeq.setVisibility(View.GONE);
                                            btn4upSeq.setVisibility(View.VISIBLE);
                                        }
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });

        final String[] twoUp_item_list = stringTableBy2upSeq();
        btn2upSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item14))
                        .setSingleChoiceItems(twoUp_item_list, m2upSeqTmp,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        m2upSeqTmp = item;
                                        btn2upSeq.setText(stringTableBy2upSeq()[m2upSeqTmp]);
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });

        final String[] fourUp_item_list = stringTableBy4upSeq();
        btn4upSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item14))
                        .setSingleChoiceItems(fourUp_item_list, m4upSeqTmp,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        m4upSeqTmp = item;
                                        btn4upSeq.setText(stringTableBy4upSeq()[m4upSeqTmp]);
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });
    }


    private void onClickDetailRetention() {
        // Hold dialog: auth is enabled only with hold checked, and the password field only with
        // both checked. The OK listener is attached after show(), replacing the default handling,
        // so validation errors keep the dialog open and show in tvError.
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View retentionLayout = inflater.inflate(R.layout.retention_dialog, null);
        final TextView tvError = (TextView) retentionLayout.findViewById(R.id.retentiondialog_textview);
        final CheckBox chkHold = (CheckBox) retentionLayout.findViewById(R.id.retentiondialog_ishold);
        final CheckBox chkAuth = (CheckBox) retentionLayout.findViewById(R.id.retentiondialog_auth);
        final EditText edtPassword = (EditText) retentionLayout.findViewById(R.id.retentiondialog_password);

        chkHold.setChecked(mIsRetentionHold);
        chkAuth.setChecked(mIsRetentionAuth);
        edtPassword.setText(mRetentionPassword);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mIsRetentionHold) {
            chkAuth.setEnabled(true);
            Common.setEditTextEnabled(edtPassword, mIsRetentionAuth, imm);
        } else {
            chkAuth.setEnabled(false);
            Common.setEditTextEnabled(edtPassword, false, imm);
        }

        chkHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, chkAuth.isChecked(), imm);
                } else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }
        });

        chkAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chkHold.isChecked()) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, isChecked, imm);
                } else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }
        });


        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getText(R.string.preview_print_item13));
        alertDialog.setIcon(android.R.drawable.ic_menu_more);
        alertDialog.setView(retentionLayout);
        alertDialog.setPositiveButton(R.string.ok_msg, null);
        alertDialog.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final android.app.AlertDialog dlg  = alertDialog.create();

        dlg.show();
        // ダイアログ以外の領域をタップした際にダイアログを閉じない設定
        dlg.setCanceledOnTouchOutside(false);

        Common.setWidthOfAlertDialog(dlg);

        // Attached through getButton after show(), because the button doesn't exist before the
        // dialog is shown.
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // With hold and auth on, the password must be present, between 5 and 8 as measured
                // by Common.lenB, and made of ASCII digits only. Each failure writes its message
                // and keeps the dialog open.
                if (chkHold.isChecked() && chkAuth.isChecked()) {
                    if (edtPassword.getText().toString().length() == 0) {
                        //パスワード必須エラー
                        String errMsg = String.format(getString(R.string.MSG_REQUIRED_ERR), getString(R.string.preview_print_retention_password));
                        tvError.setText(errMsg);
                        return;
                    } else if (8 < Common.lenB(edtPassword.getText().toString()) || 5 > Common.lenB(edtPassword.getText().toString())) {
                        //パスワードの長さエラー
                        String errMsg = String.format(getString(R.string.MSG_FORMAT_ERR), getString(R.string.preview_print_retention_password), getString(R.string.SUBMSG_RETENTIONPASSWORD_LEN_ERR));
                        tvError.setText(errMsg);
                        return;
                    } else if (0 < edtPassword.getText().toString().length()) {
                        if (!edtPassword.getText().toString().matches("^[0-9]+$")) {
                            //半角文字エラー
                            String errMsg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), getString(R.string.preview_print_retention_password), getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
                            tvError.setText(errMsg);
                            return;
                        }
                    }
                }
                // Saving hold turns print release off, mirroring the print release dialog, and
                // then only the hold, print release and finishing rows are redrawn.
                mIsRetentionHold = chkHold.isChecked();
                mIsRetentionAuth = chkAuth.isChecked();
                mRetentionPassword = edtPassword.getText().toString();
                // Hold PrintがONの時はプリントリリースをOFFにする
                if (mIsRetentionHold) {
                    mIsPrintRelease = false;
                }
                updateUIByMfpCapable();
                dlg.dismiss();
            }
        });
    }

    private void onClickDetailRange() {
        // Range dialog with three modes: all pages, a from/to pair chosen from 1 to mPrintMaxPage,
        // or direct text such as 1,3,5-7. OK is validated by hand, as in the hold dialog, and the
        // result is stored in mChoicePrintRange and the range fields.
        final Context context = this;
        @SuppressLint("InflateParams") View layout = Common.getLayoutInflaterByVersion(this).inflate(
                R.layout.rangeinput_dialog, null);
        final TextView tvError = (TextView) layout.findViewById(R.id.rangeinputdialog_textview);
        final RadioGroup rdog = (RadioGroup) layout.findViewById(R.id.rangeinputdialog_rangegroup);
        final Button btnFrom = (Button) layout.findViewById(R.id.rangeinputdialog_rangefrom);
        final Button btnTo = (Button) layout.findViewById(R.id.rangeinputdialog_rangeto);
        final EditText edtDirect = (EditText) layout.findViewById(R.id.rangeinputdialog_directrange);

        SharedPreferences pref;
        pref = this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        ProfileData pd = new ProfileData(pref, getString(R.string.profilesearch1st));

        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey)
                .getItems();
        // Only the first item is examined, since updateAllButton hides the range row on multi-item
        // screens. The from/to mode is hidden only for a PDF without cached page images while
        // extra options are on; every other case falls into an empty branch and keeps it.
        String cacheDir = items.get(0).getCacheDirectory();
        String filePath = items.get(0).getScandataFilepath();
        // PDF/TIFF whose cache directory already holds images: show
        if ((Common.checkFiletype(filePath) == Common.FILE_TYPE.PDF
                || Common.checkFiletype(filePath) == Common.FILE_TYPE.TIFF)
                && getHtmlImgCountByCacheDir(new File(cacheDir)) > 0) {
            // do nothing : show
        }else if(Common.checkFiletype(filePath) != Common.FILE_TYPE.PDF){
            // do nothing : show
        }else if(pd.getIsExtraOptionEnabled() == false){
            // do nothing : show
        }else {
            // PDF does not need these radio buttons: don't show first page and last page
            View rangeinputdialog_rangeinput = layout.findViewById(R.id.rangeinputdialog_rangeinput);
            View rangeinputdialog_rangeinputdetail = layout.findViewById(R.id.rangeinputdialog_rangeinputdetail);
            rangeinputdialog_rangeinput.setVisibility(View.GONE);
            rangeinputdialog_rangeinputdetail.setVisibility(View.GONE);
        }

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Restores the last saved mode and enables only the inputs that mode uses.
        rdog.check(mChoicePrintRange);
        if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
            btnFrom.setEnabled(false);
            btnTo.setEnabled(false);
            Common.setEditTextEnabled(edtDirect, false, imm);
        }else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
            btnFrom.setEnabled(true);
            btnTo.setEnabled(true);
            Common.setEditTextEnabled(edtDirect, false, imm);
        }else {
            btnFrom.setEnabled(false);
            btnTo.setEnabled(false);
            Common.setEditTextEnabled(edtDirect, true, imm);
        }

        rdog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rangeinputdialog_rangeall) {
                    btnFrom.setEnabled(false);
                    btnTo.setEnabled(false);
                    Common.setEditTextEnabled(edtDirect, false, imm);
                } else if (checkedId == R.id.rangeinputdialog_rangeinput) {
                    btnFrom.setEnabled(true);
                    btnTo.setEnabled(true);
                    Common.setEditTextEnabled(edtDirect, false, imm);
                } else {
                    btnFrom.setEnabled(false);
                    btnTo.setEnabled(false);
                    Common.setEditTextEnabled(edtDirect, true, imm);
                }
            };
        });

        btnFrom.setText(Integer.toString(mPrintRangeFrom));
        btnTo.setText(Integer.toString(mPrintRangeTo));
        edtDirect.setText(mPrintRangeDirect);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getText(R.string.preview_print_item11));
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok_msg, null);
        builder.setNegativeButton(R.string.cancel_msg,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final AlertDialog dlg = builder.create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A from/to pair with from greater than to is refused, for example 5 to 3.
                if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_rangeinput){
                    if (Integer.parseInt(btnFrom.getText().toString())
                            > Integer.parseInt(btnTo.getText().toString())){
                        tvError.setText(String.format(
                                getString(R.string.MSG_FORMAT_ERR2),
                                getString(R.string.rangeinputdialog_rangeinput))
                        );
                        return;
                    }
                }else if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_directinput) {
                    final String item = getString(R.string.rangeinputdialog_directinput);
                    String subItem =getString(R.string.SUBMSG_PRINTNUMBER_ERR);
                    String text = edtDirect.getText().toString().trim();

                    // Direct text checks, in order: not empty; only digits, spaces, commas and
                    // hyphens; then the pattern checks below. Each failure shows its message and
                    // keeps the dialog open.
                    if (text.length() == 0) {

                        String msg = String.format(getString(R.string.MSG_REQUIRED_ERR), item);
                        tvError.setText(msg);
                        return;
                    }

                    // Refuses any other character, for example 1;3 or a letter.
                    if (!text.matches("^[0-9 \\,\\-]+$")) {
                        String msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), item, subItem);
                        tvError.setText(msg);
                        return;
                    }

                    // Refuses two numbers separated only by spaces, such as 1 2, since ranges need
                    // a comma or hyphen.
                    if (text.matches(".*[0-9]+ +[0-9]+.*")) {

/* that is non-accepted text */
                        subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                subItem);
                        tvError.setText(msg);
                        return;
                    }
                    /* this is the case like '1,3,-7-9' */
                    if (text.matches(".*-+ *[0-9]+ *-+.*")) {
                        // Refuses a number with hyphens on both sides, such as 1,-3-5 or 1-2-3.
                        subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                subItem);
                        tvError.setText(msg);
                        return;
                    }
                    // Refuses two hyphens with only spaces between, such as 3--5 or 3- -5.
                    if (text.matches(".*- *-.*")) {
                        subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                subItem);
                        tvError.setText(msg);
                        return;
                    }
                    // Refuses text made only of separators, such as , - or a lone space.
                    if (text.matches("^[- ,]+$")) {
                        subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                subItem);
                        tvError.setText(msg);
                        return;
                    }
                    /* split what the user entered at ',' and check each range */
                    String rangeDirectArr[] = text.split(",", -1);
                    // Each comma part split at the hyphen is refused if both ends are blank (a
                    // lone -) or if its start exceeds its end (7-3). Open ends such as 5- or -3
                    // pass here and are resolved against the page count when printing.
                    for (String directVal : rangeDirectArr) {
                        String rangeInfoArr[] = directVal.split("-", -1);
                        /* that is non-accepted text */
                        if (rangeInfoArr.length == 2
                                && rangeInfoArr[0].trim().length() == 0
                                && rangeInfoArr[1].trim().length() == 0) {
                            subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                            String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                    subItem);
                            tvError.setText(msg);
                            return;
                        }
                        /* that is non-accepted text, which means KEY > VALUE */
                        if (rangeInfoArr.length == 2 && rangeInfoArr[0].trim().length() > 0
                                && rangeInfoArr[1].trim().length() > 0) {
                            // A number too large for int stays MAX_VALUE, so as a start it fails
                            // against any normal end.
                            int intFrom = Integer.MAX_VALUE;
                            int intTo = Integer.MAX_VALUE;
                            try {
                                intFrom = Integer.parseInt(rangeInfoArr[0].trim());
                            } catch (Exception e) {

                            }
                            try {
                                intTo = Integer.parseInt(rangeInfoArr[1].trim());
                            } catch (Exception e) {

                            }
                            if (intFrom > intTo) {
                                subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                                String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                        subItem);
                                tvError.setText(msg);
                                return;
                            }
                        }
                    }//end for
                }


                // Stores the choice. For all pages the range becomes 1 to mPrintMaxPage. For
                // direct text, from and to are still copied from the buttons and the trimmed text
                // is kept.
                mChoicePrintRange = rdog.getCheckedRadioButtonId();
                if (mChoicePrintRange == R.id.rangeinputdialog_rangeall){
                    mPrintRangeFrom = 1;
                    mPrintRangeTo = mPrintMaxPage;
                    mPrintRangeDirect = "";
                }else if(mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                    mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
                    mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
                    mPrintRangeDirect = "";
                }else {
                    mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
                    mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
                    mPrintRangeDirect = edtDirect.getText().toString().trim();
                }
                dlg.dismiss();

                if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                    TextView txtHanni = (TextView)findViewById(R.id.txtHanni);
                    txtHanni.setText(getString(R.string.rangeinputdialog_rangeall));
                } else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                    TextView txtHanni = (TextView)findViewById(R.id.txtHanni);
                    txtHanni.setText(mPrintRangeFrom + "-" + mPrintRangeTo);
                }else {
                    TextView txtHanni = (TextView)findViewById(R.id.txtHanni);
                    txtHanni.setText(mPrintRangeDirect);
                }

            }
        });

        // the list for choosing the range is built from the max page
        final String[] count_item_list = stringTableByMaxPage();

        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item11))
                        .setSingleChoiceItems(count_item_list,
                                Integer.parseInt(btnFrom.getText().toString()) - 1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Row n sets the button to n+1. The list's initial check
                                        // is the current value minus one.
                                        btnFrom.setText(Integer.toString(which + 1));
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(
                        		getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final EditText editView = new EditText(
                                                V2BasePrintPreviewActivity.this);
                                        editView.setFilters(new InputFilter[]{
                                                new InputFilter.LengthFilter(2)
                                        });
                                        editView.setKeyListener(DigitsKeyListener
                                                .getInstance("0123456789"));
                                        editView.setText(btnFrom.getText().toString());
                                        new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(getText(R.string.preview_print_item11))
                                                .setNegativeButton(
                                                		getText(R.string.cancel_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d,
                                                                                int which) {
                                                                d.cancel();
                                                            }
                                                        })
                                                .setPositiveButton(
                                                		getText(R.string.ok_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d,
                                                                                int which) {
                                                                // 0 keeps the default of 1, values above
                                                                // mPrintMaxPage are clamped to it, and unparsable
                                                                // input becomes 1. Example: with 12 pages, typing 40
                                                                // sets 12.
                                                                int direct = 1;
                                                                try {
                                                                    int tmp = Integer
                                                                            .parseInt(editView.getText()
                                                                                    .toString());
                                                                    if (tmp != 0) {
                                                                        if (tmp > mPrintMaxPage) {
                                                                            direct = mPrintMaxPage;
                                                                        }else {
                                                                            direct = tmp;
                                                                        }
                                                                    }
                                                                } catch (NumberFormatException e) {
                                                                    direct = 1;
                                                                }
                                                                btnFrom.setText(Integer.toString(direct));
                                                                d.cancel();
                                                            }
                                                        })
                                                .show()
                                                .setCanceledOnTouchOutside(false);
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });

        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item11))
                        .setSingleChoiceItems(count_item_list,
                                Integer.parseInt(btnTo.getText().toString()) - 1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        btnTo.setText(Integer.toString(which + 1));
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(
                        		getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final EditText editView = new EditText(
                                                V2BasePrintPreviewActivity.this);
                                        editView.setFilters(new InputFilter[]{
                                                new InputFilter.LengthFilter(2)
                                        });
                                        editView.setKeyListener(DigitsKeyListener
                                                .getInstance("0123456789"));
                                        editView.setText(btnTo.getText().toString());
                                        new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(getText(R.string.preview_print_item11))
                                                .setNegativeButton(
                                                		getText(R.string.cancel_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d,
                                                                                int which) {
                                                                d.cancel();
                                                            }
                                                        })
                                                .setPositiveButton(
                                                		getText(R.string.ok_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d,
                                                                                int which) {
                                                                // Same rules as the from button: 0 or bad input
                                                                // gives 1, and values above mPrintMaxPage are
                                                                // clamped.
                                                                int direct = 1;
                                                                try {
                                                                    int tmp = Integer
                                                                            .parseInt(editView.getText()
                                                                                    .toString());
                                                                    if (tmp != 0) {
                                                                        if (tmp > mPrintMaxPage) {
                                                                            direct = mPrintMaxPage;
                                                                        } else {
                                                                            direct = tmp;
                                                                        }
                                                                    }
                                                                } catch (NumberFormatException e) {
                                                                    direct = 1;
                                                                }
                                                                btnTo.setText(Integer.toString(direct));
                                                                d.cancel();
                                                            }
                                                        })
                                                .show()
                                                .setCanceledOnTouchOutside(false);
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });
    }

    private void onClickDetailPrevious() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // arrowScroll moves the pager one page, and its page listener then updates the arrows and
        // file details.
        pager.arrowScroll(View.FOCUS_LEFT);
    }

    private void onClickDetailNext() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.arrowScroll(View.FOCUS_RIGHT);
    }

    /**
     * プレビュー画像と印刷設定を初期化する。
     */
    protected void createImageView(boolean REVERSE, boolean BOTTOMSETTING) {
        // 用紙サイズ、メディア種類の初期設定
        if (REVERSE) {
            // Recomputes single or multi mode, orientation, encryption and page limits from the
            // session items, then rebuilds the pager and reloads the printer. REVERSE=true also
            // resets the paper size to the locale default, and it is passed to getPrinterData as
            // its isNfc argument.
            setDefaultPaperSizeIndex();
        }

        V2PrintPreviewSession printPreviewSession = V2PrintPreviewSession.getInstance(printPreviewSessionKey);
        List<V2PrintPreviewItem> printPreviewItemList = printPreviewSession.getItems();
        // Dropping to one item returns to single mode. Going to several resets the range choice to
        // all pages, since the range row is hidden then.
        if (!REVERSE && !isSingle && printPreviewItemList.size() == 1) {
            isSingle = true;
        } else if (!REVERSE && printPreviewItemList.size() != 1) {
            if (isSingle) {
                isSingle = false;
                mChoicePrintRange = R.id.rangeinputdialog_rangeall;
            }
            // ファイルの向きを判定
            isVertical = false;
            // Multi-item orientation: any PDF makes it portrait. Otherwise images are decoded only
            // while the result is landscape, so it ends portrait if any image is portrait or
            // square, and landscape only when every image is wider than tall.
            for (int i = 0; i < printPreviewItemList.size(); i++) {
                V2PrintPreviewItem printPreviewItem = printPreviewItemList.get(i);
                if (Common.checkFiletype(printPreviewItem.getScandataFilepath()) == Common.FILE_TYPE.PDF) {
                    isVertical = true;
                } else if (!isVertical) {
                    // 画像ファイルの場合
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(printPreviewItem.getScandataFilepath(), options);
                    if (options.outWidth > options.outHeight) {
                        isVertical = false;
                    } else {
                        isVertical = true;
                    }
                }
            }
        }

        if (isSingle && printPreviewItemList.size() > 0) {
            String cacheDirectory = printPreviewItemList.get(0).getCacheDirectory();

            // Outside-launched previews, and items with page images, read the encrypted flag saved
            // in the cache properties. Other items are test-split as PDFs, and the result is
            // saved.
            if((this instanceof V2OutsidePrintPreviewActivity) || getHtmlImgCountByCacheDir(new File(cacheDirectory)) > 0) {
                mIsEncryptError = getIsEncryptError(cacheDirectory);
            } else {
                for (int i = 0; i < printPreviewItemList.size(); i++) {
                    String itemCacheDirectory = printPreviewItemList.get(i).getCacheDirectory();
                    CacheProperties cacheProperties = new CacheProperties(itemCacheDirectory);
                    // 暗号化チェック
                    if (isEncryptedFile(printPreviewItemList) == -7) {
                        cacheProperties.setIsEncrypted(true);
                        cacheProperties.save();
                        mIsEncryptError = cacheProperties.getIsEncrypted();
                    }
                }
            }

            // Page limits come from the HTML image count. mPrintMaxPageReal keeps it as is,
            // mPrintMaxPage is at least 1, the to end is set to it, and from is pulled down when
            // larger. Example: 12 images with from at 15 give 12 to 12; 0 images give a max of 1
            // and a real count of 0.
            int maxPage = getHtmlImgCountByCacheDir(
                new File(cacheDirectory)
            );
            int minPage = 1;

            mPrintMaxPage = maxPage;
            mPrintMaxPageReal = mPrintMaxPage;

            // 取得したHTMLの枚数が0枚の場合、1枚にする。
            if (maxPage == 0) {
                mPrintMaxPage = minPage;
            }

            mPrintRangeTo = mPrintMaxPage;
            if (mPrintMaxPage < mPrintRangeFrom) {
                mPrintRangeFrom = mPrintMaxPage;
            }
        } else {
            // Multi-item screens have no page range, so the limits collapse to 1 and the title
            // shows no count.
            mIsEncryptError = false;
            mPrintMaxPageReal = 0;
            mPrintMaxPage = 1;

            mPrintRangeTo = mPrintMaxPage;
            if (mPrintMaxPage < mPrintRangeFrom) {
                mPrintRangeFrom = mPrintMaxPage;
            }
        }
        // ViewPager設定処理
        setViewPagerSetting();

        // プリンタ関係の設定を初期化する。
        if (!REVERSE && BOTTOMSETTING) {
            // When the bottom setting is requested without REVERSE, the no-printer alert is
            // suppressed only if the saved printer is reached over NFC or Wi-Fi Direct, whose
            // connection flows start separately. With REVERSE, the flag simply copies REVERSE.
            SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", 0);
            PrinterDataManager printerDataManager = new PrinterDataManager(sharedPreferences);
            BOTTOMSETTING = printerDataManager.getSelectedPrinterIsPrintByNfc(sharedPreferences, Common.wifiSSIDName) || printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPreferences, Common.wifiSSIDName);
        } else {
            BOTTOMSETTING = REVERSE;
        }

        getPrinterData(BOTTOMSETTING, REVERSE, Common.wifiSSIDName);
        // 外部アプリ起動時にのみ実行
        if (this instanceof V2OutsidePrintPreviewActivity) {
            // Outside-launched previews start the printer connection here: the NFC dialog (9896),
            // the Wi-Fi Direct screen (9991), or a direct capability fetch.
            SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", 0);
            PrinterDataManager printerDataManager = new PrinterDataManager(sharedPreferences);
            if(printerDataManager.getSelectedPrinterIsPrintByNfc(sharedPreferences, Common.wifiSSIDName)){
                // NFC接続の場合
                int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT |
                        NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG |
                        NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
                Intent intent = new Intent(this, NfcConnectionDialogActivity.class);
                intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
                startActivityForResult(intent, 9896);
            } else if (printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPreferences, Common.wifiSSIDName)) {
                // WiFi Direct接続の場合
                Intent intent = new Intent(this, WiFiDirectActivity.class);
                intent.putExtra("MENUTYPE", "printer");
                startActivityForResult(intent, 9991);
            } else {
                updatePrinterDataByMfpCapable();
            }
        }
    }


    private boolean getIsEncryptError(String cacheDirectory) {
        CacheProperties cacheProperties = new CacheProperties(cacheDirectory);
        boolean isEncryptError = cacheProperties.getIsEncrypted();
        return isEncryptError;
    }

    /**
     * エラーダイアログを表示する。
     * @param message message
     */
    private void showAlertDialog(final String message){
        // Posts to the main thread, so worker threads can show alerts.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                Common.showSimpleAlertDialog(message, V2BasePrintPreviewActivity.this);
            }
        });
    }

    // ======================================================================================
    // [区分]
    //    プリンター属性文字列群
    // --------------------------------------------------------------------------------------

    /**
     * ページ番号設定テーブル<br>取得
     */
    private String[] stringTableByMaxPage(){
        // Entries are 1 to mPrintMaxPage as text, so list position n means page n+1, matching how
        // the range buttons convert.
        String[] result = new String[mPrintMaxPage];
        for(int i = 0; i < mPrintMaxPage; i++){
            result[i] = Integer.toString(i + 1);
        }
        return result;
    }

    /**
     * 数値設定テーブル(1～99)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByNumber(){
        // Entries are 1 to 99 as text, so row n of the copies dialog means n+1 copies.
        String[] result = new String[99];
        for(int i = 0; i < 99; i++){
            result[i] = Integer.toString(i + 1);
        }
        return result;
    }

    // --------------------------------------------------------------------------------------
    // 片面／両面
    // --------------------------------------------------------------------------------------

    /**
     * 片面／両面設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableBySide(){
        // Order matters: index 0 is the only side that the two-sided checks accept for every paper
        // and media.
        return new String[]{
                getString(R.string.preview_print_type1),
                getString(R.string.preview_print_type2),
                getString(R.string.preview_print_type3)
        };
    }

    // --------------------------------------------------------------------------------------
    // カラーモード
    // --------------------------------------------------------------------------------------

    /**
     * カラーモード設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByColorMode(){
        return new String[]{
                getString(R.string.preview_print_colormode1),
                getString(R.string.preview_print_colormode2),
                getString(R.string.preview_print_colormode3)
        };
    }

    /**
     * カラーモード設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByColorModePJL(){
        // Index-parallel to stringTableByColorMode; mColorMode picks from both.
        return new String[]{
                "AUTO",
                "COLOR",
                "BW"
        };
    }

    // --------------------------------------------------------------------------------------
    // 用紙サイズ
    // --------------------------------------------------------------------------------------

    /**
     * 用紙サイズ設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByPaperSize(){
        // The order matters. mPaperSize indexes this table, the PJL table,
        // ImageProcessing.paperSize.values() and the numeric size checks at the end of the class;
        // for example 14 is DL and 18 is JPOST.
        return new String[]{
                getString(R.string.preview_print_papersize_A3WIDE),
                getString(R.string.preview_print_papersize_A3),
                getString(R.string.preview_print_papersize_A4),
                getString(R.string.preview_print_papersize_A5),
                getString(R.string.preview_print_papersize_B4),
                getString(R.string.preview_print_papersize_B5),
                getString(R.string.preview_print_papersize_LEDGER),
                getString(R.string.preview_print_papersize_LETTER),
                getString(R.string.preview_print_papersize_LEGAL),
                getString(R.string.preview_print_papersize_EXECUTIVE),
                getString(R.string.preview_print_papersize_INVOICE),
                getString(R.string.preview_print_papersize_FOOLSCAP),
                getString(R.string.preview_print_papersize_8k),
                getString(R.string.preview_print_papersize_16k),
                getString(R.string.preview_print_papersize_DL),
                getString(R.string.preview_print_papersize_C5),
                getString(R.string.preview_print_papersize_com10),
                getString(R.string.preview_print_papersize_MONARCH),
                getString(R.string.preview_print_papersize_JPOST),
                getString(R.string.preview_print_papersize_KAKUGATA2),
                getString(R.string.preview_print_papersize_CHOKEI3),
                getString(R.string.preview_print_papersize_YOKEI2),
                getString(R.string.preview_print_papersize_YOKEI4)
        };
    }

    /**
     * 用紙サイズ設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByPaperSizePJL(){
        // Index-parallel to the display table, with 23 entries in both. Changing either list needs
        // the other, and the numeric size checks, changed to match.
        return new String[]{
                "A3WIDE",
                "A3",
                "A4",
                "A5",
                "B4",
                "JISB5",
                "LEDGER",
                "LETTER",
                "LEGAL",
                "EXECUTIVE",
                "INVOICE",
                "FOOLSCAP",
                "CHINESE8K",
                "CHINESE16K",
                "DL",
                "C5",
                "COM10",
                "MONARCH",
                "JPOST",
                "KAKUGATA2",
                "CHOKEI3",
                "YOKEI2",
                "YOKEI4"
        };
    }

    // --------------------------------------------------------------------------------------
    // 両面
    // 用紙サイズ[非対応]の場合は 両面[非対応]となる
    // --------------------------------------------------------------------------------------

    /**
     * 両面[対応]/[非対応]<br>取得
     */
    private boolean isEnabledSide() {
        // 用紙サイズとメディア種類の両方が対応している場合
        boolean result = isEnabledSideByPaperSize(mPaperSize) &&
                isEnabledSideByMediaType(mMediaType);
        // True only when both the current paper size and media type allow two-sided printing. It
        // is checked again whenever either changes.
        return result;
    }

    /**
     * Nupをサポートしているかをチェックする。
     *
     * @return 判定値
     */
    private boolean isEnabledForNupSupport() {
        // 汎用PDF以外、または用紙サイズがNup対応の場合に有効
        return isNupSupport(mPaperSize) || !isGenericPDF();
    }

    private boolean isGenericPDF() {
        // True when the HTML image count last stored in genericPdfVal is 0.
        return genericPdfVal == 0;
    }

    /**
     * 両面対応用紙サイズ判定
     * @param p 用紙サイズプロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledSideByPaperSize(int p) {
        // Refuses A3 wide (0), executive (9), envelopes and postcard. Example: LETTER (7) passes,
        // DL (14) fails as an envelope.
        return   p != 0
                && p != 9
                && !isEnvelope(p)
                && !isPostCard(p);
    }

    /**
     * 両面対応メディア判定
     * @param p メディア種類プロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledSideByMediaType(int p) {
        // Maps a media index through the PJL table for the current paper size. The same index
        // names the same code except at position 10, which is ENVELOPE or POSTCARD depending on
        // the size.
        return isEnabledSideByMediaType(stringTableByMediaTypePJL()[p]);
    }

    /**
     * 両面対応メディア判定
     * @param p メディア種類プロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledSideByMediaType(String p) {
        return !"LABELS".equals(p)
                && !"TRANSPARENCY".equals(p)
                && !"ENVELOPE".equals(p)
                && !"POSTCARD".equals(p);
    }

    // --------------------------------------------------------------------------------------
    // 面付け
    // --------------------------------------------------------------------------------------

    /**
     * 面付け数設定テーブル
     */
    private String[] stringTableByNup() {
        // Index 0 is none, 1 is 2-up, 2 is 4-up. mNup uses these values everywhere, and
        // startPrintTask turns 1 and 2 into 2 and 4 pages per sheet.
        return new String[]{
                getString(R.string.preview_print_nup_non),
                getString(R.string.preview_print_nup_2up),
                getString(R.string.preview_print_nup_4up)
        };
    }

    /**
     * 面付け順序設定テーブル
     */
    private String[] stringTableBy2upSeq() {
        // In startPrintTask, index 1 selects RIGHT_TO_LEFT and 0 keeps LEFT_TO_RIGHT.
        return new String[]{
                getString(R.string.preview_print_2up_lefttoright),
                getString(R.string.preview_print_2up_righttoleft)
        };
    }

    /**
     * 面付け順序設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableBy4upSeq() {
        // In startPrintTask, indices 1 to 3 map to UPPERLEFT_TO_BOTTOM, UPPERRIGHT_TO_LEFT and
        // UPPERRIGHT_TO_BOTTOM; anything else maps to UPPERLEFT_TO_RIGHT.
        return new String[]{
                getString(R.string.preview_print_4up_upperlefttoright),
                getString(R.string.preview_print_4up_upperlefttobottom),
                getString(R.string.preview_print_4up_upperrighttoleft),
                getString(R.string.preview_print_4up_upperrighttobottom)
        };
    }

    // --------------------------------------------------------------------------------------
    // 用紙種類
    // --------------------------------------------------------------------------------------

    /**
     * 用紙種類インデックス<br>取得
     */
    private int getMediaTypeIndex() {
        // Position of mMediaType in the current PJL table, or -1 when it isn't there, such as
        // ENVELOPE after switching to a size that isn't an envelope.
        String[] tableStr = stringTableByMediaTypePJL();

        for (int i = 0; i < tableStr.length; i++) {
            if (mMediaType.equals(tableStr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 用紙種類表示値<br>取得
     */
    private String getMediaTypeDisplayValue() {
        // Expects mMediaType to be in the current table. The paper size dialog resets it to
        // DEFAULTMEDIATYPE before calling this when it isn't.
        int value = getMediaTypeIndex();
        return stringTableByMediaType()[value];
    }

    /**
     * 用紙種類設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByMediaType() {
        // Ten common entries plus an eleventh for envelope or postcard sizes, kept in step with
        // stringTableByMediaTypePJL so one index works for both.
        String[] result = new String[(isEnvelope(mPaperSize) || isPostCard(mPaperSize)) ? 11 : 10];
        result[0] = getString(R.string.preview_print_mediatype_defaultmediatype);
        result[1] = getString(R.string.preview_print_mediatype_plain);
        result[2] = getString(R.string.preview_print_mediatype_letterhead);
        result[3] = getString(R.string.preview_print_mediatype_preprinted);
        result[4] = getString(R.string.preview_print_mediatype_prepunched);
        result[5] = getString(R.string.preview_print_mediatype_recycled);
        result[6] = getString(R.string.preview_print_mediatype_color);
        result[7] = getString(R.string.preview_print_mediatype_labels);
        result[8] = getString(R.string.preview_print_mediatype_bond);
        result[9] = getString(R.string.preview_print_mediatype_transparency);

        if (isEnvelope(mPaperSize)) {
            result[10] = getString(R.string.preview_print_mediatype_envelope);
        } else if (isPostCard(mPaperSize)) {
            result[10] = getString(R.string.preview_print_mediatype_postcard);
        }

        return result;
    }

    /**
     * 用紙種類設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByMediaTypePJL() {
        String[] result = new String[(isEnvelope(mPaperSize) || isPostCard(mPaperSize)) ? 11 : 10];
        result[0] = "DEFAULTMEDIATYPE";
        result[1] = "PLAIN";
        result[2] = "LETTERHEAD";
        result[3] = "PREPRINTED";
        result[4] = "PREPUNCHED";
        result[5] = "RECYCLED";
        result[6] = "COLOR";
        result[7] = "LABELS";
        result[8] = "BOND";
        result[9] = "TRANSPARENCY";

        if (isEnvelope(mPaperSize)) {
            result[10] = "ENVELOPE";
        } else if (isPostCard(mPaperSize)) {
            result[10] = "POSTCARD";
        }

        return result;
    }

    // --------------------------------------------------------------------------------------
    // 綴じ位置
    // --------------------------------------------------------------------------------------

    /**
     * 綴じ位置インデックス<br>取得
     */
    private int getBindingIndex() {
        // Position of mBinding in the binding table for the current side, or -1 when the side
        // change removed it.
        String[] tableStr = stringTableByBindingPJL();

        for (int i = 0; i < tableStr.length; i++) {
            if(mBinding.equals(tableStr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 綴じ位置表示値<br>取得
     */
    private String getBindingDisplayValue() {
        // Expects mBinding to be in the current side's table. The side dialog and the capability
        // fetch reset it to the first entry when it isn't.
        int value = getBindingIndex();
        return stringTableByBinding()[value];
    }

    /**
     * 綴じ位置設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByBinding(){
        String[] result;
        // Depends on mPrintSide: 0 gives left, right and upper; 1 gives left and right; 2 gives
        // upper only. Kept parallel with stringTableByBindingPJL.
        if (mPrintSide == 0) {
            result = new String[]{
                    getString(R.string.preview_print_binding_left),
                    getString(R.string.preview_print_binding_right),
                    getString(R.string.preview_print_binding_upper)};
        } else if (mPrintSide == 1) {
            result = new String[]{
                    getString(R.string.preview_print_binding_left),
                    getString(R.string.preview_print_binding_right)};
        } else {
            result = new String[]{
                    getString(R.string.preview_print_binding_upper)};
        }
        return result;
    }

    /**
     * 綴じ位置設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByBindingPJL(){
        String[] result;
        // Same shape as the display table. Example: on side 2, index 0 means UPPEREDGE, while on
        // sides 0 and 1 it means LEFTEDGE.
        if (mPrintSide == 0) {
            result = new String[]{
                    "LEFTEDGE",
                    "RIGHTEDGE",
                    "UPPEREDGE"};
        } else if (mPrintSide == 1) {
            result = new String[]{
                    "LEFTEDGE",
                    "RIGHTEDGE"};
        } else {
            result = new String[]{
                    "UPPEREDGE"};
        }
        return result;
    }

    // --------------------------------------------------------------------------------------
    // ステープル
    // プリンターの詳細情報から取得
    // --------------------------------------------------------------------------------------

    private int getStapleIndex() {
        // Position of mStaple in the staple table built for the current printer and paper, or -1
        // when absent. The capability fetch uses -1 to reset the code to none.
        String[] tableStr = stringTableByStaplePJL();

        for (int i = 0; i < tableStr.length; i++) {
            if(mStaple.equals(tableStr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ステープル表示値<br>取得
     */
    private String getStapleDisplayValue() {
        int value = getStapleIndex();
        return stringTableByStaple()[value];
    }

    /*
     * ステープル設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByStaple() {
        // Built to stay index-parallel with stringTableByStaplePJL: none first, then one staple
        // when a single stapler exists and the paper allows it, then two staples after that when a
        // dual stapler exists, then stapleless when available. Example: single and dual staplers
        // on A4 give none, one, two.
        String[] result;
        if (isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {
            if (isExistsStapleDual) {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    result = new String[4];
                    result[3] = getString(R.string.preview_print_staple_stapleless);
                } else {
                    result = new String[3];
                }
                result[2] = getString(R.string.preview_print_staple_two);
            } else {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    result = new String[3];
                    result[2] = getString(R.string.preview_print_staple_stapleless);
                } else {
                    result = new String[2];
                }
            }
            result[1] = getString(R.string.preview_print_staple_one);
        } else {
            if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                result = new String[2];
                result[1] = getString(R.string.preview_print_staple_stapleless);
            } else {
                result = new String[1];
            }
        }
        result[0] = getString(R.string.preview_print_staple_none);
        return result;
    }

    /*
     * ステープル設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByStaplePJL(){
        // Same branches as the display table, so each display index maps to its PJL code.
        String[] result;
        if (isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {
            if (isExistsStapleDual) {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    result = new String[4];
                    result[3] = "STAPLELESS";
                } else {
                    result = new String[3];
                }
                result[2] = "STAPLEBOTH";
            } else {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    result = new String[3];
                    result[2] = "STAPLELESS";
                } else {
                    result = new String[2];
                }
            }
            result[1] = "STAPLELEFT";
        } else {
            if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                result = new String[2];
                result[1] = "STAPLELESS";
            } else {
                result = new String[1];
            }
        }
        result[0] = "STAPLENO";
        return result;
    }

    /**
     * ステープル[対応]/[非対応]<br>取得
     */
    private boolean isEnabledStaple() {
        // 取得プリンター情報の「ステープル」選択肢数が1個の場合「非対応」
        if (stringTableByStaplePJL().length == 1) {
            return false;
        }

        // 用紙種類がステープル非対応の場合「非対応」
        if (!isEnabledStapleByMediaType(mMediaType)) {
            return false;
        }
        return true;
    }

    /**
     * ステープル対応メディア判定
     * @param p メディア種類プロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledStapleByMediaType(int p) {
        return isEnabledStapleByMediaType(stringTableByMediaTypePJL()[p]);
    }

    /**
     * ステープル対応メディア判定
     * @param p メディア種類プロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledStapleByMediaType(String p) {
        // BOND refuses stapling, though it doesn't refuse two-sided printing or punching.
        return !"LABELS".equals(p)
                && !"BOND".equals(p)
                && !"TRANSPARENCY".equals(p)
                && !"ENVELOPE".equals(p)
                && !"POSTCARD".equals(p);
    }

    // --------------------------------------------------------------------------------------
    // パンチ穴
    // プリンターの詳細情報から取得
    // --------------------------------------------------------------------------------------

    private int getPunchIndex() {
        String[] tableStr = stringTableByPunchPJL();

        for (int i = 0; i < tableStr.length; i++) {
            if(mPunch.equals(tableStr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * パンチ穴表示値<br>取得
     */
    private String getPunchDisplayValue() {
        int value = getPunchIndex();
        return stringTableByPunch()[value];
    }

    /**
     * パンチ穴設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByPunch() {
        // None first, then each punch type the printer has, but only on sizes that allow punching;
        // parallel with the PJL table. Example: two- and three-hole units on LETTER give none,
        // two, three; on A5 only none.
        List<String> stringList = new ArrayList<>();
        stringList.add(getString(R.string.preview_print_punch_none));

        if (isEnabledPunchByPaperSize(mPaperSize)){
            if (isExistsPunch2Holes) {
                stringList.add(getString(R.string.preview_print_punch_two));
            }
            if (isExistsPunch3Holes) {
                stringList.add(getString(R.string.preview_print_punch_three));
            }
            if (isExistsPunch4Holes) {
                stringList.add(getString(R.string.preview_print_punch_four));
            }
            if (isExistsPunch4HolesWide) {
                stringList.add(getString(R.string.preview_print_punch_fourwide));
            }
        }

        String[] result = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            result[i] = stringList.get(i);
        }
        return result;
    }

    /*
     * パンチ穴設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByPunchPJL(){
        // Same order of additions as the display table, so each display index maps to its PJL
        // code.
        List<String> stringList = new ArrayList<>();
        stringList.add("NONE");

        if (isEnabledPunchByPaperSize(mPaperSize)) {
            if (isExistsPunch2Holes) {
                stringList.add("TWO");
            }
            if (isExistsPunch3Holes) {
                stringList.add("THREE");
            }
            if (isExistsPunch4Holes) {
                stringList.add("FOUR");
            }
            if (isExistsPunch4HolesWide) {
                stringList.add("FOURWIDE");
            }
        }

        String[] result = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            result[i] = stringList.get(i);
        }
        return result;
    }

    /**
     * パンチ穴[対応]/[非対応]<br>取得
     */
    private boolean isEnabledPunch() {
        // 取得プリンター情報の「パンチ穴」選択肢数が1個の場合「非対応」
        if (stringTableByPunchPJL().length == 1) {
            return false;
        }

        // 選択中の用紙種類がパンチ非対応の場合「非対応」
        if (!isEnabledPunchByMediaType(mMediaType)) {
            return false;
        }
        return true;
    }

	private boolean isEnabledPunchByMediaType(int mediatype) {
		String str_pjl = stringTableByMediaTypePJL()[mediatype];
		return isEnabledPunchByMediaType(str_pjl);
	}

	private boolean isEnabledPunchByMediaType(String str_pjl) {
		// PREPUNCHED refuses punching in addition to the media that refuse all finishing.
		if(   "PREPUNCHED".equals(str_pjl)
				|| "LABELS".equals(str_pjl)
				|| "TRANSPARENCY".equals(str_pjl)
				|| "ENVELOPE".equals(str_pjl)
				|| "POSTCARD".equals(str_pjl)
		) {
			return false;
		}
		return true;
	}

	private void setDefaultPaperSizeIndex() {

		// The default name is looked up in the PJL table, giving index 7 for LETTER and 2 for A4;
		// 0 remains if it isn't found.
		final String[] table = stringTableByPaperSizePJL();
		final Locale locale = Locale.getDefault();

		// North American locales default to LETTER, all others to A4
		String defaultSize = "A4";
		// Locale.equals needs the exact language and country, so, for example, a Spanish locale in
		// the US gets A4.
		if (Locale.US.equals(locale) || Locale.CANADA.equals(locale) || Locale.CANADA_FRENCH.equals(locale)) {
			defaultSize = "LETTER";
		}

		mPaperSize = 0;
		for (int i = 0; i < table.length; i++) {
			if (defaultSize.equals(table[i])) {
				mPaperSize = i;
				break;
			}
		}
	}

	private String createTitleString(PrinterData myprinter, int pageno) {

		// The printer's name without its prefix is quoted and formatted into the preview title
		// string.
		final String ret = String.format(getString(R.string.preview_print), "\"" + myprinter.getnameWithoutPrefix() + "\"");
		return createTitleString(ret, pageno);
	}

	private String createTitleString(String retTitle, int pageno) {

		String ret = null;

		// A pageno of 0 or less leaves the count out. Otherwise, for example, 5 appends a space
		// and title_page formatted with 5 in parentheses.
		if ( pageno <= 0 ) {

			ret = retTitle;

		} else {

			final String pages = String.format(getString(R.string.title_page), pageno);
			ret = retTitle + " (" + pages + ")";
		}

		return ret;
	}

	private String getFilepathByCacheDirPng(File dname) {

		// Builds <cacheDir>/PrintFile/<name>.jpg, the target of the PNG-to-JPEG conversion before
		// printing.
		String ret = "";
		ret = ret + dname.getAbsolutePath() + File.separator + "PrintFile/";
		ret = ret + ScanFileUtil.getFilenameFromCacheDirectory(dname) + ".jpg";

		return ret;
	}


	/**
	 * Checks the printer before printing, on a worker thread. It queries the printer's options
	 * over SNMP and asks EOSA whether office files can be printed directly. It then marks which
	 * items can be printed, and starts, confirms or refuses the job. The spinner's cancel sets
	 * SnmpManager's static cancel flags, which are checked after each network step. Every exit
	 * before printing restores auto network switching and the NFC deny flag.
	 */
	private void startSNMP(final String ip ){

		// The cancel flag is static, so one left over from an earlier run is cleared first.
		SnmpManager.setSearchCancel(false);
		mProgressDialog = new ProgressDialog(V2BasePrintPreviewActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_PRINTEROPTION_GET));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						SnmpManager.setGetMibEnd(true);
						SnmpManager.setSearchCancel(true);
					}
				});
		mProgressDialog.show();

		Runnable task = new Runnable() {
			@Override
			public void run() {

				// Remembers whether NFC was already denied, so every exit restores only what this
				// run changed.
				mSetDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				if (!mSetDenyNfc) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}

				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
				}

				SharedPreferences mPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
				ProfileData mProfileData = new ProfileData(mPref, getString(R.string.profilesearch1st));

				SnmpManager.getPrinterOption(ip, mProfileData);


				if (SnmpManager.isSearchCancel()) {

					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if (!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				// With no MFP answer, isEosaSuccess is set true, so the later no-MFP check reports
				// a network error rather than the EOSA failure.
				boolean isEosaSuccess = false;
				boolean isOfficeDirectPrint = false;
				if (SnmpManager.isExistsMFP()) {
					MfpIf mfpObj = new MfpIf();
					FromOwnToMfpInetAddressInfo mfpAddrInfo = Common.getFromOwnToMfpInetAddressInfo(ip);
					boolean isInitialized = false;
					if (mfpAddrInfo.getMfpAddress() != null) {
						isInitialized = true;
						String mfpAddr = mfpAddrInfo.getMfpAddress().getHostAddress();
						if (mfpAddrInfo.getMfpAddress() instanceof Inet6Address)
							mfpAddr = "[" + mfpAddr + "]";
						mfpObj.setRequestUrl(mfpAddr, 80);
					}
					if (isInitialized) isEosaSuccess = mfpObj.executeEosa();
					if (isEosaSuccess) isOfficeDirectPrint = mfpObj.getIsOfficeDirectPrint();
				} else {
					isEosaSuccess = true;
				}
				// The option queries are done, so cancel is hidden from here on.
				V2BasePrintPreviewActivity.this.invisibleProgressDialogCancel();

				if (SnmpManager.isSearchCancel()) {

					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				V2PrintPreviewSession session = V2PrintPreviewSession.getInstance(printPreviewSessionKey);
				List<V2PrintPreviewItem> items = session.getItems();

				// The first item's file drives the single-screen checks below, such as PostScript
				// for a PDF and direct office printing.
				String filename = items.get(0).getScandataFilepath();

				// Gallery N-up of images with extra options sends all images as one job, so a
				// single flag covers them; any other item gives one flag per item. The loop stops
				// at the first item that isn't such an image. Example: three JPEGs with 2-up give
				// 1 flag; a JPEG then a PDF give 2.
				for (int i = 0; i<items.size();i++) {
					String filename2 = "";
					if ( items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
							|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) {
						filename2 = ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(items.get(i).getCacheDirectory()));
					} else {
						filename2 = items.get(i).getScandataFilepath();
					}
					if ( mNup != 0 && items.size() >= 1 && mProfileData.getIsExtraOptionEnabled()
							&& isFromGallery && (filename2.endsWith("jpg") || filename2.endsWith("jpeg") || filename2.endsWith("JPG") || filename2.endsWith("JPEG")  || filename2.endsWith("png") || filename2.endsWith("PNG"))) {
						printableItems = new boolean[1];
					} else {
						printableItems = new boolean[items.size()];
						break;
					}
				}
				for (int i = 0; i < printableItems.length; i++){
					printableItems[i] = true;
				}

				// Refusal checks, in order: no PCL support; no PostScript for a single PDF; no MFP
				// answer; EOSA failure; office files on a single screen without direct office
				// printing. Each dismisses the spinner, shows its message and restores the network
				// and NFC state.
				if ( SnmpManager.isExistsMFP() && SnmpManager.isExistsPCL() == false ) {
					mProgressDialog.dismiss();
					showAlertDialog(getString(R.string.MSG_NO_PRINTOPTION_PCL));
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				if ( SnmpManager.isExistsMFP() && SnmpManager.isExistsPS() == false ) {
					if (isSingle && Common.FILE_TYPE.PDF == Common.checkFiletype(filename)) {
						mProgressDialog.dismiss();
						showAlertDialog(getString(R.string.MSG_NO_PRINTOPTION_PS));
						V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
						if (!mSetDenyNfc) {
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
						return;
					}
				}

				if ( !SnmpManager.isExistsMFP() ) {
					mProgressDialog.dismiss();
					showAlertDialog(getString(R.string.MSG_NETWORK_ERR));
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				if ( !isEosaSuccess ) {
					mProgressDialog.dismiss();
					showAlertDialog(getString(R.string.MSG_NETWORK_ERR));
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				if ( !isOfficeDirectPrint && isSingle && (Common.FILE_TYPE.WORD == Common.checkFiletype(filename)
						|| Common.FILE_TYPE.EXCEL == Common.checkFiletype(filename)
						|| Common.FILE_TYPE.POWERPOINT == Common.checkFiletype(filename)) ) {
					mProgressDialog.dismiss();
					showAlertDialog(getString(R.string.MSG_NO_PRINTOPTION_OFFICE));
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				boolean isSkipPSOption = false;
				boolean isSkipNup = false;
				boolean isSkipHoldPrint = false;
				boolean isSkipOfficeApp = false;

				// Per item, a PDF needs PostScript on the printer, or the item is skipped with the
				// PostScript reason.
				for (int i=0; i<printableItems.length; i++) {
					String filename_i = "";
					if ( items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
							|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) {
						filename_i = ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(items.get(i).getCacheDirectory()));
					} else {
						filename_i = items.get(i).getScandataFilepath();
					}
					String dirname_i = items.get(i).getCacheDirectory();

					if ( Common.FILE_TYPE.PDF == Common.checkFiletype(filename_i)
							&& SnmpManager.isExistsMFP()
							&& !SnmpManager.isExistsPS() ) {
						printableItems[i] = false;
						isSkipPSOption = true;
					}
					// With N-up, an item must be a PDF, a JPEG, or a PNG with page images. A PDF
					// passes as is when it isn't encrypted and has page images, or when the
					// printer supports N-up on this paper. Items that fail, including JPEG and
					// PNG, are dropped unless the screen came from the gallery.
					if(mNup != 0) {
						if (!((Common.FILE_TYPE.PDF == Common.checkFiletype(filename_i) ||
								Common.FILE_TYPE.JPEG == Common.checkFiletype(filename_i) ||
								Common.FILE_TYPE.PNG == Common.checkFiletype(filename_i) && getHtmlImgCountByCacheDir(new File(dirname_i)) > 0))) {
							printableItems[i] = false;
							isSkipNup = true;
						} else if (Common.FILE_TYPE.JPEG != Common.checkFiletype(filename_i) &&
								Common.FILE_TYPE.PNG != Common.checkFiletype(filename_i) &&
								!getIsEncryptError(dirname_i) &&
								(getHtmlImgCountByCacheDir(new File(dirname_i)) != 0 ||
										isSupportMfpNup && V2BasePrintPreviewActivity.this.isNupSupport(mPaperSize))) {
							// N-up can be applied to this item as it is
						} else if(!isFromGallery) {
							printableItems[i] = false;
							isSkipNup = true;
						}
					}

					// Hold printing skips encrypted items.
					if(mIsRetentionHold) {
						if ( getIsEncryptError(dirname_i) ) {
							printableItems[i] = false;
							isSkipHoldPrint = true;
						}
					}

					// Office files are skipped when the printer can't print them directly.
					if (  Common.FILE_TYPE.WORD == Common.checkFiletype(filename_i)
							|| Common.FILE_TYPE.EXCEL == Common.checkFiletype(filename_i)
							|| Common.FILE_TYPE.POWERPOINT == Common.checkFiletype(filename_i) ) {
						if(!isOfficeDirectPrint) {
							printableItems[i] = false;
							isSkipOfficeApp = true;
						}
					}
				}

				// The job goes ahead if at least one item is still marked.
				boolean isExistPrintableItem = false;
				for (boolean b : printableItems) {
					if (b == true) {
						isExistPrintableItem = true;
						break;
					}
				}

				// Gallery N-up on a size without N-up support blocks the whole job, even when
				// items survived.
				if ((mNup != 0) && isFromGallery) {
					if (!isNupSupport(mPaperSize)) {
						isSkipNup = true;
						isExistPrintableItem = false;
					}
				}

				// No item left gives a summary refusal. No item skipped prints at once. Some items
				// skipped asks first, listing the reasons.
				if (!isExistPrintableItem) {
					mProgressDialog.dismiss();
					showNoPrintableDialog(isSkipPSOption,isSkipNup,isSkipHoldPrint,isSkipOfficeApp);
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}
				if (!isSkipPSOption && !isSkipNup && !isSkipHoldPrint && !isSkipOfficeApp) {
					startPrintTask();
					return;
				}

				showNotPrintableSkipDialog(isSkipPSOption, isSkipNup, isSkipHoldPrint, isSkipOfficeApp);
			}
		};
		ipthread = new Thread(task);
		ipthread.start();
	}

	private void showNoPrintableDialog(boolean isSkipPSOption, boolean isSkipNup, boolean isSkipHoldPrint, boolean isSkipOfficeApp) {
		// Joins the nothing-printable text with one line per reason, separated by CR LF, and shows
		// it from the main thread.
		String msg = getString(R.string.MSG_NOTPRINT_ALL);
		if (isSkipPSOption) {
			msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_PS);
		}
		if (isSkipNup) {
			msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_NUP);
		}
		if (isSkipHoldPrint) {
			msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_RETENTION);
		}
		if (isSkipOfficeApp) {
			msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_OFFICE);
		}

		showAlertDialog(msg);
	}

	private void showNotPrintableSkipDialog(final boolean isSkipPSOption, final boolean isSkipNup, final boolean isSkipHoldPrint, final boolean isSkipOfficeApp) {

		// The confirmation is built on the main thread. OK prints the remaining items; cancel
		// dismisses the spinner and restores the network and NFC state. The spinner stays up
		// during the question, since startPrintTask reuses it.
		final android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this);

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				String msg = getString(R.string.MSG_NOTPRINT_CONFIRM);
				if (isSkipPSOption) {
					msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_PS);
				}
				if (isSkipNup) {
					msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_NUP);
				}
				if (isSkipHoldPrint) {
					msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_RETENTION);
				}
				if (isSkipOfficeApp) {
					msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_OFFICE);
				}

				adb.setMessage(msg);
				adb.setCancelable(false);
				adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						startPrintTask();
					}
				});

				adb.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						mProgressDialog.dismiss();
						V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
						if(!mSetDenyNfc) {
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}
				});

				final AlertDialog alertDialog = adb.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		});

	}

	private void showWaitProgressDialog() {
		// Creates mProgressDialog on the main thread. The later invisibleProgressDialogCancel post
		// runs after this one, because both go through mHandler in order.
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog = new ProgressDialog(V2BasePrintPreviewActivity.this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						notStartSNMPCancel = true;
					}
				});
				mProgressDialog.show();
			}
		});
	}

	private void notStartSNMP(){
		// Printing path without printer queries. After a one-second wait that can be cancelled, it
		// marks printable items from the session alone. It uses the N-up and hold rules of
		// startSNMP without the PostScript and office checks, then prints, confirms or refuses.
		notStartSNMPCancel = false;
		showWaitProgressDialog();
		Runnable r = new Runnable() {
			public void run() {
				mSetDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				if (!mSetDenyNfc ) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					Thread.sleep(1000);
				}catch (InterruptedException ex){
				}

				invisibleProgressDialogCancel();
				// A cancel during the wait restores the network switch and the NFC flag, and
				// stops.
				if (notStartSNMPCancel) {
					setAutoSwitchDefaultNetworkFalse();
					// キャンセルしたらNFCの設定を戻す
					if (!mSetDenyNfc ) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				// The profile's extra option flag decides whether gallery images can be merged
				// into one N-up job.
				List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

				SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
				ProfileData profileData = new ProfileData(preferences, getString(R.string.profilesearch1st));
				String tmpScandataFilepath = "";
				// JPEGにN-upを掛けるモデルがある場合データは1枚だけにする
				for(int i = 0; i < items.size(); i++){
					if (items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
								|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) {
							tmpScandataFilepath = ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(items.get(i).getCacheDirectory()));
						} else {
							tmpScandataFilepath = items.get(i).getScandataFilepath();
						}
					if (mNup != 0 && items.size() >= 1 && profileData.getIsExtraOptionEnabled() && isFromGallery
							&& (tmpScandataFilepath.endsWith("jpg") ||
								tmpScandataFilepath.endsWith("jpeg") ||
								tmpScandataFilepath.endsWith("JPG") ||
								tmpScandataFilepath.endsWith("JPEG") ||
								tmpScandataFilepath.endsWith("png") ||
								tmpScandataFilepath.endsWith("PNG"))
					) {
						// Same single-flag rule for gallery image N-up as in startSNMP.
						printableItems = new boolean[1];
					}else {
						printableItems = new boolean[items.size()];
						break;
					}
				}

				for (int i = 0; i < printableItems.length; i++) {
					printableItems[i] = true;
				}

				boolean isNupSkip = false;
				boolean isRetentionSkip = false;
				for (int i = 0; i < printableItems.length; i++) {
					if (items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
								|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) {
							tmpScandataFilepath = ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(items.get(i).getCacheDirectory()));
					} else {
						tmpScandataFilepath = items.get(i).getScandataFilepath();
					}
					String cash_path = items.get(i).getCacheDirectory();
					// The first test requires a PNG to have page images but accepts any PDF or
					// JPEG. The availability test needs page images, or both printer N-up support
					// and a supported paper size. Gallery screens keep items that fail it.
					if (mNup != 0) {
						// N-up指定時はPDF、JPEG、HTML画像のあるPNGだけ出力可
						if (Common.FILE_TYPE.PDF != Common.checkFiletype(tmpScandataFilepath) &&
								Common.FILE_TYPE.JPEG != Common.checkFiletype(tmpScandataFilepath) &&
								(Common.FILE_TYPE.PNG != Common.checkFiletype(tmpScandataFilepath) ||
										getHtmlImgCountByCacheDir(new File(cash_path)) <= 0)
						){
							printableItems[i] = false;
							isNupSkip = true;
						} else {
							// JPEG・PNG以外で暗号化されておらず、画像数またはMFP・用紙サイズでN-upに対応できるか
							boolean isNupAvailable = Common.FILE_TYPE.JPEG != Common.checkFiletype(tmpScandataFilepath) &&
									Common.FILE_TYPE.PNG != Common.checkFiletype(tmpScandataFilepath) &&
									!getIsEncryptError(cash_path) &&
									((getHtmlImgCountByCacheDir(new File(cash_path)) != 0) || isSupportMfpNup) &&
									((getHtmlImgCountByCacheDir(new File(cash_path)) != 0) || isNupSupport(mPaperSize));
							if (!isNupAvailable && !isFromGallery) {
								printableItems[i] = false;
								isNupSkip = true;
							}
						}
					}
					// 暗号化されている
					if (mIsRetentionHold
							&& getIsEncryptError(cash_path)) {
						printableItems[i] = false;
						isRetentionSkip = true;
					}
				}

				boolean isPrintable = false;
				for (boolean a : printableItems) {
					if (a) {
						isPrintable = true;
						break;
					}
				}
				// ギャラリーからのN-upで用紙サイズが非対応の場合は印刷不可
				if(mNup != 0 &&
					 isFromGallery &&
					  !isNupSupport(mPaperSize)
				){
					// Gallery N-up on a size without N-up support refuses the whole job.
					isPrintable = false;
					isNupSkip = true;
				}
				if (!isPrintable) {
					// すべて印刷できない場合
					mProgressDialog.dismiss();
					// The PostScript and office reasons are passed as false, because this path
					// doesn't check them.
					showNoPrintableDialog(false, isNupSkip, isRetentionSkip, false);
					setAutoSwitchDefaultNetworkFalse();
					// NFCの設定を戻す
					if (!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				else if (isNupSkip || isRetentionSkip) {
					// いくつか印刷できない場合
					showNotPrintableSkipDialog(false, isNupSkip, isRetentionSkip, false);
				}
				else {
					// すべて印刷できる場合
					startPrintTask();
				}
			}
		};
		ipthread = new Thread(r);
		ipthread.start();
    }

	/**
	 * 印刷タスク
	 */
	private void startPrintTask() {

		// Prints each marked item on a worker thread, reusing mProgressDialog. Its cancel button
		// becomes a flag polled between steps, and its dismiss listener shows the final message
		// and chooses where to go next. Per item, PNG is converted to JPEG, the file is rebuilt
		// into a temp PDF or TIFF when the app must apply range or N-up, and the result is sent. A
		// failure sets mResultMsg and dismisses the dialog, which ends the run.
		final android.app.AlertDialog.Builder adb = new AlertDialog.Builder(this);
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData mProfile = new ProfileData(pref, getString(R.string.profilesearch1st));
		// Files meant for a missing SD card stop the print, except on outside-launched previews.
		if(SaveDomainData.getIsFilerSdCardDirectory(pref) && !Common.isExistsSDCard() && !(this instanceof V2OutsidePrintPreviewActivity)){
			if(this instanceof V2NfcFilePrintPreviewActivity) {
					finishRemoveTask();
				}
				else {
					setResult(Activity.RESULT_CANCELED, getIntent());
					finish();
					if(!mSetDenyNfc){
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}
		}
		// The printer address is read once on the calling thread, and every item goes to it.
		String ipAddress = getSelectedPrinterData().getipAdd();

		// 非同期で実行して、プログレスダイアログでキャンセルできるようにする
		// 送信元ファイルの取得
		final List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(
				printPreviewSessionKey).getItems();



		// 印刷エラーとして処理する場合のフラグ
		mPrintableTotalCount = 0;
		// Both counters feed the n/m progress text shown during transfers.
		mPrintableProcessingCount = 0;
		mIsEncryptError = false;
		isCanceled = false;

		// 暗号化エラーの有無を確認
		for (int i = 0; i < printableItems.length; i++) {
			// Counts the marked items and switches to the encrypted-PDF completion message if any
			// marked item is encrypted.
			if (printableItems[i] == true) {
				mPrintableTotalCount++;

				if (getIsEncryptError(items.get(i).getCacheDirectory())) {
					mIsEncryptError = true;
				}
			}
		}

		if (mIsEncryptError) {
			mResultMsg = getString(R.string.MSG_PRINT_ENCRYPT_COMPLETE); //印刷完了(暗号化PDF)
		} else {
			mResultMsg = getString(R.string.MSG_PRINT_COMPLETE); //印刷完了
		}

		// The button is set with a null listener and then given a view listener, so pressing it
		// doesn't dismiss the dialog. It only sets the cancel flag and hides itself while the
		// current step ends.
		mProgressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg),
				(DialogInterface.OnClickListener) null);
		mProgressDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// キャンセルフラグをたてる
				isCanceled = true;
				mResultMsg = getString(R.string.MSG_PRINT_CANCEL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
				mProgressDialog.setMessage(getString(R.string.MSG_PRINT_DISCONNECT));
			}
		});

		final V2BasePrintPreviewActivity thisActivity = this;
		// Every dismissal lands here: success, failure or cancel. A run that wasn't cancelled
		// shows mResultMsg, and on OK returns to the top menu (file and gallery previews), the
		// print menu (mail previews), or closes the screen.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {

				// 閉じるときの挙動
				// 印刷完了or印刷エラーと表示してから、プレビュー画面を閉じる
				if (isCanceled == false) {
					adb.setMessage(mResultMsg);
					adb.setCancelable(false);				
					adb.setPositiveButton(getString(R.string.ok_msg), null);
					// The earlier setPositiveButton with a null listener is replaced by whichever
					// branch matches the subclass.
					if (thisActivity instanceof V2FilePrintPreviewActivity || thisActivity instanceof V2GalleryPrintPreviewActivity) {

						adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// ホーム画面を開く
								Intent intent = new Intent(thisActivity, TopMenueActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						});
					} else if (thisActivity instanceof V2MailAttachmentPrintPreviewActivity) {
						adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// 印刷メニューを開く
								Intent intent = new Intent(thisActivity, PrintMenueActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						});

					} else {
						adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								if(thisActivity instanceof V2NfcFilePrintPreviewActivity) {
									finishRemoveTask();
								}
								else {
									finish();
								}
							}
						});
					}
					adb.create();
					adb.show().setCanceledOnTouchOutside(false);
				}
				else {
					Common.showSimpleAlertDialog(R.string.MSG_PRINT_CANCEL, thisActivity);
				}
				// Turns network switching back down once per print run, whatever the outcome.
				setAutoSwitchDefaultNetworkFalse();
			}
		});

		// プリント処理
		Thread thread = new Thread(new Runnable() {

			public void run() {

				// 印刷処理
				for (int i = 0; i < printableItems.length; i++) {
					if (printableItems[i] == true) {
						mPrintableProcessingCount++;
						String cacheFilePath = items.get(i).getCacheDirectory();
						// genericPdfVal is recomputed per item, so isGenericPDF in
						// sendDataToPrinter describes the item being sent.
						genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheFilePath));
						// 送信元ファイルのフルパスを取得
						String sendFilePath = ((items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
								|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath))
								: items.get(i).getScandataFilepath());
						String orgFilePath = ((items.get(0).getScandataFilepath().endsWith("HEIC") || items.get(0).getScandataFilepath().endsWith("heic")
								|| items.get(0).getScandataFilepath().endsWith("HEIF") || items.get(0).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath)) :
								items.get(0).getScandataFilepath());
						// orgFilePath is the first item's file. For N-up over several images,
						// every PNG item is converted to JPEG first and replaced in the session
						// list, so the merge below reads JPEGs only.
						if (mNup != 0 && items.size() > 1 && (orgFilePath.endsWith("jpg") || orgFilePath.endsWith("jpeg") || orgFilePath.endsWith("JPG")
								|| orgFilePath.endsWith("JPEG") || orgFilePath.endsWith("png") || orgFilePath.endsWith("PNG"))) {
							for (int j = 0; j < items.size(); j++) {
								String cacheFilePath2 = items.get(j).getCacheDirectory();
								String sendFilePath2 = ((items.get(j).getScandataFilepath().endsWith("HEIC") || items.get(j).getScandataFilepath().endsWith("heic")
										|| items.get(j).getScandataFilepath().endsWith("HEIF") || items.get(j).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath2))
										: items.get(j).getScandataFilepath());
								// 格納したファイルがPNGの場合JPEGに変換
								String extention = cacheFilePath2.substring(cacheFilePath2.lastIndexOf("-") + 1);
								if ("png".equalsIgnoreCase(extention)) {
									String changeFileName = getFilepathByCacheDirPng(new File(cacheFilePath2));
									int resultPng = ConvertJpeg.convertPngToJpeg100(sendFilePath2, changeFileName);
									if (resultPng < 0) {
										mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
										mProgressDialog.dismiss();
										if(!mSetDenyNfc){
											NFCAcceptedDialogActivity.setDenyNfc(false);
										}
										return;
									}
									V2PrintPreviewItem printPreviewItem = new V2PrintPreviewItem(cacheFilePath2, changeFileName);
									items.set(j, printPreviewItem);
								}
							}
						}
						// 送信するファイルのパス
						String printFilePath = sendFilePath;
						// 格納したファイルがPNGの場合JPEGに変換
						String extention = cacheFilePath.substring(cacheFilePath.lastIndexOf("-") + 1);
						// PNG items are recognised by the text after the last hyphen of the cache
						// directory name, not by the file name. They are converted into
						// PrintFile/<name>.jpg, and a negative result aborts the run with a file
						// error.
						if ("png".equalsIgnoreCase(extention)) {
							String changeFileName = getFilepathByCacheDirPng(new File(cacheFilePath));
							int resultPng = ConvertJpeg.convertPngToJpeg100(sendFilePath, changeFileName);
							if (resultPng < 0) {
								mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
								mProgressDialog.dismiss();
								if(!mSetDenyNfc){
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
								return;
							}
							printFilePath = changeFileName;
						}

						// ファイル名を取得
						File tempSendFile = new File(sendFilePath);
						// The source file's name is used as both the job name and the file name in
						// the job.
						String sendFileName = tempSendFile.getName();

						// 1ファイル印刷ごとにプログレスダイアログのテキストを変更
						updateMessageDisconnectable();

						// 印刷用の一時ディレクトリ
						// 印刷後、この中に格納されているファイルはすべて削除される
						String dir = PathConstants.DIR_SCANDATA_TEMP;

						// 印刷用テンポラリディレクトリ
						File dirFileObj = new File(dir);
						// Makes sure the shared print temp directory exists before a per-item
						// folder is created inside it.
						if (dirFileObj.exists() != true) {
							try {
								FileControl.makeDir(dirFileObj);
							} catch (Exception e) {
								// 作成に失敗した場合
							}
						}

						// Each item gets a temp folder under the print temp directory, named by
						// the current time in milliseconds. It is deleted after sending or on
						// cancel.
						Calendar calendar = Calendar.getInstance();
						String baseDir = PathConstants.DIR_SCANDATA_TEMP;
						baseDir += Long.toString(calendar.getTimeInMillis()) + "/";
						File srcFile = new File(baseDir);
						try {
							FileControl.makeDir(srcFile);
						} catch (Exception e) {
						}

						String pdfFile = "";
						File file = null;
						// PDF and image items are rebuilt as PrintData.pdf, other items (TIFF) as
						// PrintData.tiff.
						if (Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF || Common.checkFiletype(sendFilePath) == FILE_TYPE.JPEG || Common.checkFiletype(sendFilePath) == FILE_TYPE.PNG) {
							// 格納したファイルがPDFもしくは画像の場合
							pdfFile = srcFile.getAbsolutePath();
							file = new File(pdfFile, "PrintData.pdf");

						}  else {
							pdfFile = srcFile.getAbsolutePath();
							file = new File(pdfFile, "PrintData.tiff");
						}

						boolean isExtraOpt;
						// A PDF without page images, with a partial range and extra options on, is
						// sent unchanged. The range then goes into the job as the direct page
						// list, through sendDataToPrinter's last argument.
						if(Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF && getHtmlImgCountByCacheDir(new File(cacheFilePath)) == 0 && mChoicePrintRange != R.id.rangeinputdialog_rangeall && mProfile.getIsExtraOptionEnabled()){
							isExtraOpt = true;
						} else {
							isExtraOpt = false;
						}
						// The file is sent unchanged for all pages without N-up, for the case
						// above, and for all pages with N-up when there are no page images; N-up
						// then travels only as job settings.
						final boolean printExtraOpt = isExtraOpt;

						// ファイルの変更を行わない場合（全ページ範囲印刷、かつN-up印刷無し）
						if ((mChoicePrintRange == R.id.rangeinputdialog_rangeall && mNup == 0) || printExtraOpt || (mChoicePrintRange == R.id.rangeinputdialog_rangeall && getHtmlImgCountByCacheDir(new File(cacheFilePath)) == 0 
								&& (mNup == 1 || mNup == 2))) {
						}
						// 以下、上記以外。範囲印刷設定、N-up設定等がされている場合はPDFの再構成を行う。
						else {

							// Otherwise the pages are extracted to raw images and merged into a
							// new file, with range and N-up applied by the app.
							ImageProcessing imageProcessing = new ImageProcessing();
							ArrayList<String> nupImageFile = new ArrayList<String>();
							List<String> nupImageCacheFile = new ArrayList<String>();
							ArrayList<Integer> nupImageWidthArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageHeightArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageVResoArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageHResoArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageWidthPdfArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageHeightPdfArray = new ArrayList<Integer>();

							ArrayList<String> printImageFile = new ArrayList<String>();
							ArrayList<String> printImageCacheFile = new ArrayList<String>();
							ArrayList<Integer> printImageWidthArray = new ArrayList<Integer>();
							ArrayList<Integer> printImageHeightArray = new ArrayList<Integer>();
							ArrayList<Integer> printImageVResoArray = new ArrayList<Integer>();
							ArrayList<Integer> printImageHResoArray = new ArrayList<Integer>();
							ArrayList<Integer> mPrintableWidthPdfArray = new ArrayList<Integer>();
							ArrayList<Integer> mPrintableHeightPdfArray = new ArrayList<Integer>();
							
							StringBuilder filepath = new StringBuilder();
							ImageProcessing.nupOrder nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
							// ImageProcessing.paperSize is indexed with mPaperSize, so its enum
							// order has to follow the paper size tables.
							ImageProcessing.paperSize paperSize = ImageProcessing.paperSize.values()[mPaperSize];

							String scandataBitmap = (items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
									|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath)) : 
									items.get(i).getScandataFilepath();
							// 分割結果のページ数（画像を直接使う場合は画像ごとに加算）
							int page = -9999;
							File[] cachedir = null;
							// For gallery N-up, all items' images go into one list with their
							// pixel sizes, so one merged document covers them.
							if (mNup != 0 && items.size() >= 1 && mProfile.getIsExtraOptionEnabled() && ((scandataBitmap.endsWith("jpg") || 
									scandataBitmap.endsWith("jpeg")) || scandataBitmap.endsWith("JPG") || scandataBitmap.endsWith("JPEG")
									|| scandataBitmap.endsWith("png") || scandataBitmap.endsWith("PNG"))) {
								cachedir = new File[items.size()];
								for (int k = 0; k < items.size(); k++) {
									String cacheFilePath2 = items.get(k).getCacheDirectory();
									cachedir[k] = new File(cacheFilePath2);
									String sendFilePath2 = ((items.get(k).getScandataFilepath().endsWith("HEIC") || items.get(k).getScandataFilepath().endsWith("heic")
											|| items.get(k).getScandataFilepath().endsWith("HEIF") || items.get(k).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath2))
											: items.get(k).getScandataFilepath());
									nupImageFile.add(sendFilePath2);
									nupImageWidthArray.add(BitmapFactory.decodeFile(sendFilePath2).getWidth());
									nupImageHeightArray.add(BitmapFactory.decodeFile(sendFilePath2).getHeight());
									page++;
								}
							} else if (Common.checkFiletype(sendFilePath) == FILE_TYPE.TIFF || Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF) {
								// キャッシュディレクトリからJPEGファイルのみ取得
								cachedir = new File(cacheFilePath).listFiles(new FilenameFilter() {
									
									public boolean accept(File dir, String filename) {
										return Common.checkFiletype(filename) == FILE_TYPE.JPEG;
									}
								});
							}

							// 取得した画像ファイルのパスを格納する
							if (cachedir != null) {
								for (File jpgfile : cachedir) {
									nupImageCacheFile.add(jpgfile.getAbsolutePath());
								}
							}

							// ファイル名を昇順へソートを行う
							Collections.sort(nupImageCacheFile);

							// The PDF or TIFF is split into raw page images in the temp folder,
							// filling the file and size lists. An exception leaves page and the
							// lists as they were.
							try {
								if (Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF) {

									// tempファイルパスのディレクトリにPDFから変換した画像ファイルを格納する
									String tempFilePath = srcFile.getAbsolutePath();
									PDF pdf = null;
									pdf = new PDF(sendFilePath, tempFilePath);

									page = pdf.splitToRaw(nupImageFile, nupImageWidthArray, nupImageHeightArray,
											nupImageWidthPdfArray, nupImageHeightPdfArray);
								} else if (Common.checkFiletype(sendFilePath) == FILE_TYPE.TIFF) {

									// 入力画像ファイルが１つ以上無いと変換は行わない
									if (printableItems.length > 0) {
										TIFF tiff = null;

										String tempFolderPath = srcFile.getAbsolutePath();
										tiff = new TIFF(sendFilePath, tempFolderPath);

										page = tiff.splitToRawImage(nupImageFile, nupImageWidthArray, nupImageHeightArray, nupImageVResoArray,
												nupImageHResoArray);
									}
								}
							} catch (Exception ex) {
								// 分割に失敗した場合はページ数を変更しない
							}
							
							// Without extra options, N-up on a file that isn't a JPEG and whose
							// split produced no pages is a file error.
							if(mProfile.getIsExtraOptionEnabled() == false && (mNup != 0) && Common.FILE_TYPE.JPEG != Common.checkFiletype(sendFilePath) && page <= 0){
								mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
								mProgressDialog.dismiss();
								if(!mSetDenyNfc){
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
								return;
							}
							
							// ファイル数分繰り返し処理を行うことで、変換時に指定が必要な各パラメータを収集する
							for (int j = 0; j < nupImageFile.size(); j++) {
								// 印刷範囲がすべてが印刷指示の場合
								int pageCnt = 1;
								// pageCnt is how many times page j+1 appears in the output: once
								// for all pages, once when inside from/to, and once per matching
								// comma part for direct text. Example: 1-3,2 gives page 2 twice
								// and pages 1 and 3 once. Open ends run from 1 or up to
								// mPrintMaxPage.
								if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
									pageCnt = 1;
								} else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
									if (mPrintRangeFrom <= (j+1) && (j+1) <= mPrintRangeTo) {
										pageCnt = 1;
									} else {
										pageCnt = 0;
									}
								} else {
									pageCnt = 0;

									String[] tempinputs = mPrintRangeDirect.split(",", -1);
									for (String temp : tempinputs) {
										String[] pages = temp.split("-", -1);
										if (pages.length == 1) {
											int pgs = Integer.MAX_VALUE;
											if (pages[0].trim().length() <= 0) {
												continue;
											}
											try {
												pgs = Integer.parseInt(pages[0].trim());
											} catch (Exception e) {
											}
											if (pgs != j + 1) {
												continue;
											}
										} else {
											int ts = 1;

											int te = mPrintMaxPage;
											if (pages[0].trim().length() > 0) {
												ts = Integer.MAX_VALUE;
												try {
													ts = Integer.parseInt(pages[0].trim());
												} catch (Exception e) {
												}
											}

											if (pages[1].trim().length() > 0) {
												te = Integer.MAX_VALUE;
												try {
													te = Integer.parseInt(pages[1].trim());
												} catch (Exception e) {
												}
											}

											if (!(ts <= (j + 1) && (j + 1) <= te)) {
												continue;
											}
										}

										pageCnt++;
									}
								}

								// Repeats page j pageCnt times in every list, so the merged output
								// prints it that many times.
								for (int loopcnt = 0; loopcnt < pageCnt; loopcnt++) {

									// 指定パラメータを面毎に設定する
									printImageFile.add(nupImageFile.get(j));
									printImageCacheFile.add(nupImageCacheFile.get(j));
									printImageWidthArray.add(nupImageWidthArray.get(j));
									printImageHeightArray.add(nupImageHeightArray.get(j));
									// TIFF resolution lists and PDF size lists follow the same
									// repeats, so every list stays index-parallel with
									// printImageFile.
									if (Common.checkFiletype(printFilePath) == FILE_TYPE.TIFF) {
										printImageVResoArray.add(nupImageVResoArray.get(j));
										printImageHResoArray.add(nupImageHResoArray.get(j));
									}

									// ＰＤＦの場合はPDF用のサイズ情報を使用する
									if (Common.checkFiletype(printFilePath) == FILE_TYPE.PDF) {
										mPrintableWidthPdfArray.add(nupImageWidthPdfArray.get(j));
										mPrintableHeightPdfArray.add(nupImageHeightPdfArray.get(j));
									} else {
										mPrintableWidthPdfArray.add(nupImageWidthArray.get(j));
										mPrintableHeightPdfArray.add(nupImageHeightArray.get(j));
									}
								}
							}

							// 1面あたりのページ数
							int pagesPerSheet;
							// 2-up: order index 1 reverses the placement; the pages-per-sheet
							// value goes to the merge routine.
							if (mNup == 1) {
								// --------------------------------
								// 2-Up
								// --------------------------------

								if (m2upSeq == 1) {
									nupOrder = ImageProcessing.nupOrder.RIGHT_TO_LEFT;
								}

								// 横向き変換処理
								Set<Boolean> setOrientarion = new HashSet<Boolean>();

								// For input that isn't a PDF, if the items' orientations differ,
								// every landscape item's image is rotated so all pages share
								// portrait orientation. isVertical ends true after any rotation.
								for (int k = 0; k < printImageFile.size(); k++) {
									if (Common.checkFiletype(sendFilePath) != FILE_TYPE.PDF) {
										//orientation判定用のcacheフォルダ
										String cacheFolder = items.get(k).getCacheDirectory();
										setOrientarion.add(getIsVertical(cacheFolder));
									}
								}

								// orientationの種類が複数となる場合は横向きの画像を回転する。
								if (setOrientarion.size() > 1) {
									for (int k = 0; k < printImageFile.size(); k++) {
										//orientation判定用のcacheフォルダ
										String cacheFolder = items.get(k).getCacheDirectory();
										isVertical = getIsVertical(cacheFolder);
										if (isVertical == false) { // 横向きの場合画像を回転
											Common.rotateLandscapeImage(printImageFile.get(k));
											isVertical = true;
										}
									}
								}
								// Two pages per sheet for 2-up, four for 4-up, and one otherwise
								// (range only).
								pagesPerSheet = 2;
							} else if (mNup == 2) {
								// --------------------------------
								// 4-Up
								// --------------------------------

								if (m4upSeq == 1) {
									nupOrder = ImageProcessing.nupOrder.UPPERLEFT_TO_BOTTOM;
								} else if (m4upSeq == 2) {
									nupOrder = ImageProcessing.nupOrder.UPPERRIGHT_TO_LEFT;
								} else if (m4upSeq == 3) {
									nupOrder = ImageProcessing.nupOrder.UPPERRIGHT_TO_BOTTOM;
								} else {
									nupOrder = ImageProcessing.nupOrder.UPPERLEFT_TO_RIGHT;
								}

								// 横向き変換処理
								Set<Boolean> setOrientarion = new HashSet<Boolean>();

								for (int k = 0; k < printImageFile.size(); k++) {
									if (Common.checkFiletype(sendFilePath) != FILE_TYPE.PDF) {
										//orientation判定用のcacheフォルダ
										String cacheFolder = items.get(k).getCacheDirectory();
										setOrientarion.add(getIsVertical(cacheFolder));
									}
								}

								// orientationの種類が複数となる場合は横向きの画像を回転する。
								if (setOrientarion.size() > 1) {
									for (int k = 0; k < printImageFile.size(); k++) {
										//orientation判定用のcacheフォルダ
										String cacheFolder = items.get(k).getCacheDirectory();
										isVertical = getIsVertical(cacheFolder);
										if (isVertical == false) { // 横向きの場合画像を回転
											Common.rotateLandscapeImage(printImageFile.get(k));
											isVertical = true;
										}
									}
								}

								pagesPerSheet = 4;
							} else {
								pagesPerSheet = 1;
							}

							// 印刷対象の画像があれば、変更後のファイルを作成する
							if (printImageFile.size() > 0) {
								// 出力ファイルパスの生成
								filepath.append(file.getAbsolutePath());

								// 拡張子の取得
								String beforeFileImageType = "";

								// The extension of the first image decides the merge routine. If
								// images have mixed extensions, all are converted to JPEG first
								// and jpg is used.
								String[] fileType = printImageFile.get(0).split("\\.");
								beforeFileImageType = fileType[fileType.length - 1];

								boolean isMonochrome = false;
								for (String nup : printImageFile) {
									String[] nupImageType = nup.split("\\.");
									String nupImage = nupImageType[nupImageType.length - 1];
									if (nupImage.equals(beforeFileImageType)) {
										continue;
									} else {
										isMonochrome = true;
										break;
									}
								}
								int output = -1;

								// Mixed inputs are converted through ConvertJpeg with their sizes
								// and resolutions, so one JPEG merge can take them all.
								if (isMonochrome) {
									ConvertJpeg.convertMonochromeToJpeg(printImageFile, printImageCacheFile, Common.checkFiletype(sendFilePath), printImageWidthArray, printImageHeightArray, printImageVResoArray, printImageHResoArray);
									beforeFileImageType = "jpg";
								}

								// PDFの変換
								// printImageFileの情報を元にPDF変換を行う
								int[] printWidth = new int[printImageWidthArray.size()];
								for (int k = 0; k < printWidth.length; k++) {
									printWidth[k] = printImageWidthArray.get(k);
								}
								int[] printHeight = new int[printImageHeightArray.size()];
								for (int k = 0; k < printHeight.length; k++) {
									printHeight[k] = printImageHeightArray.get(k);
								}
								// Every page flag is 0 for the merge calls.
								int[] pageFlags = new int[printImageFile.size()];
								for (int k = 0; k < pageFlags.length; k++) {
									pageFlags[k] = 0;
								}
								int[] pdfWidth = new int[mPrintableWidthPdfArray.size()];
								for (int k = 0; k < pdfWidth.length; k++) {
									pdfWidth[k] = mPrintableWidthPdfArray.get(k);
								}
								int[] pdfHeight = new int[mPrintableHeightPdfArray.size()];
								for (int k = 0; k < pdfHeight.length; k++) {
									pdfHeight[k] = mPrintableHeightPdfArray.get(k);
								}

								// PDF変換呼び出し
								if (Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF || Common.checkFiletype(sendFilePath) == FILE_TYPE.JPEG || Common.checkFiletype(sendFilePath) == FILE_TYPE.PNG) {
									// 変換ファイルがPDF,jpeg,pngの場合
									if (pagesPerSheet == 2 && !isVertical) {
										// Landscape 2-up always uses LEFT_TO_RIGHT, overriding the
										// chosen order.
										nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
									}

									// The merge routine follows the extension: jpg or jpeg, g4, g3
									// or nocomp. Any other extension leaves output at -1, which is
									// treated as failure below.
									if (beforeFileImageType.equalsIgnoreCase("jpg") || beforeFileImageType.equalsIgnoreCase("jpeg")) {
										// 出力ファイルがJPEGの場合
										output = imageProcessing.mergeJpegToPdf(printImageFile, filepath, pagesPerSheet, nupOrder.ordinal(), false, paperSize.ordinal(), pageFlags);
									} else if (beforeFileImageType.equalsIgnoreCase("g4")) {
										output = imageProcessing.mergeG4ToPdf(printImageFile, filepath, pagesPerSheet, nupOrder.ordinal(), false, paperSize.ordinal(), printWidth, printHeight,
												pdfWidth, pdfHeight, pageFlags);
									} else if (beforeFileImageType.equalsIgnoreCase("g3")) {
										output = imageProcessing.mergeG3ToPdf(printImageFile, filepath, pagesPerSheet, nupOrder.ordinal(), false, paperSize.ordinal(), printWidth, printHeight,
												pdfWidth, pdfHeight, pageFlags);
									} else if (beforeFileImageType.equalsIgnoreCase("nocomp")) {
										output = imageProcessing.mergeNonCompToPdf(printImageFile, filepath, pagesPerSheet, nupOrder.ordinal(), false, paperSize.ordinal(), printWidth, printHeight,
												pageFlags);
									}
								} else {

									int[] vReso = new int[printImageVResoArray.size()];
									for (int k = 0; k < vReso.length; k++) {
										vReso[k] = printImageVResoArray.get(k);
									}
									int[] hReso = new int[printImageHResoArray.size()];
									for (int k = 0; k < hReso.length; k++) {
										hReso[k] = printImageHResoArray.get(k);
									}

									// TIFF output turns the extension into the compression code
									// that mergeTiffBinalyToMultiPageTiff takes.
									int compression = 0;
									if (beforeFileImageType.equalsIgnoreCase("g4")) {
										compression = 4;
									} else if (beforeFileImageType.equalsIgnoreCase("jpg")) {
										compression = 7;
									} else if (beforeFileImageType.equalsIgnoreCase("nocomp")) {
										compression = 1;
									} else if (beforeFileImageType.equalsIgnoreCase("g3")) {
										compression = 3;
									}

									// Every page gets page type 1 for the TIFF merge.
									int[] pageType = new int[printImageFile.size()];
									for (int k = 0; k < pageType.length; k++) {
										pageType[k] = 1;
									}
									// 変換ファイルがPDF,JPEG,PNG以外の場合
									output = imageProcessing.mergeTiffBinalyToMultiPageTiff(printImageFile, compression, vReso, printWidth, printHeight, pageType, hReso,
											filepath.toString());
								}
								// 変換処理の結果がエラーの場合はダイアログを表示する
								if (output < 0) {
									mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
									mProgressDialog.dismiss();
									if(!mSetDenyNfc){
										NFCAcceptedDialogActivity.setDenyNfc(false);
									}
									return;
								} else {
									// On success the merged file replaces the original as the file
									// to send.
									printFilePath = filepath.toString();
								}
							} else {
								// 印刷対象の画像がない場合はエラー
								mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
								// No page survived the range, for example direct text 50 on a
								// 10-page file, so the job fails with a file error.
								mProgressDialog.dismiss();
								if(!mSetDenyNfc){
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
								return;
							}
						}

						// A cancel that came during conversion deletes the temp folder and ends
						// the run before anything is sent.
						if (isCanceled) { // キャンセルが有効の場合、
							// 一時フォルダの削除
							if (srcFile.exists()) {
								try {
									FileControl.delete(srcFile);
								} catch (Exception e) {
									// 削除に失敗した場合
								}
							}
							mProgressDialog.dismiss();
							if(!mSetDenyNfc){
								NFCAcceptedDialogActivity.setDenyNfc(false);
							}
							return;
						}

						// プリンタへ送信
						updateMessage(getString(R.string.MSG_PRINT_CONNECT));
						// FTP logs in as anonymous with an empty password. The job and file names
						// are both the source file's name.
						boolean result = sendDataToPrinter(ipAddress, "anonymous", "", printFilePath,
																			sendFileName, sendFileName, printExtraOpt);

						// 一時フォルダの削除
						if (srcFile.exists()) {
							try {
								FileControl.delete(srcFile);
							} catch (Exception e) {
								// 削除に失敗した場合
							}
						}
						
						// 送信を失敗した時に、メッセージを表示
						if (!result) {
							// ダイアログを閉じる
							mProgressDialog.dismiss();
							if(!mSetDenyNfc){
								NFCAcceptedDialogActivity.setDenyNfc(false);
							}
							return;
						}
					}
				}
				// ダイアログを閉じる
				mProgressDialog.dismiss();
				// Reached when every marked item was sent. The dismissal just above triggers the
				// completion dialog.
				if(!mSetDenyNfc){
					NFCAcceptedDialogActivity.setDenyNfc(false);
				}
				return;
			}
		});
		thread.start();
	}

    /**
     * PDFをPjlファイルで印刷
     *
     * @param ipAddress       IPアドレス
     * @param username        ユーザー
     * @param password        パスワード
     * @param srcPath         印刷するファイルのパス
     * @param jobName         ジョブ名
     * @param fileName        送信するファイル名
     * @param isLastPage      true:ダイレクト時のページ指定を使用
     * @return true:成功 / false:失敗
     */
    private boolean sendDataToPrinter(String ipAddress, String username, String password,String srcPath, String jobName,
                                                                                                    String fileName, boolean isLastPage) {

		// Builds a PJL job file from the current settings with PjlCtrl and sends it over a raw
		// socket or FTP, as the profile says. The finally block closes whichever connection was
		// used and deletes the PJL file on every outcome.
		try {
	   		Thread.sleep(1000);
	   	} catch (InterruptedException e) {
		   	//なにもしない
	    }

	    PjlCtrl pjl = new PjlCtrl();

	    String pjlFilePath = null;

	    SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//プロファイル情報
		ProfileData profileData = new ProfileData(pref,
		                                getString(R.string.profilesearch1st));

	    //ダイレクトからの印刷時のページ範囲指定
		// mPrintRangeDirect内のスペースを削除
		String noSpaceStr = null;
		// With isLastPage set, the direct page list is passed with spaces removed; otherwise it is
		// null.
		if(isLastPage){
			noSpaceStr = mPrintRangeDirect.replace(" ", "");
		}

		try {
			// A cancel before the job file is built returns false without a new message; the
			// cancel text was set when cancel was pressed.
			if (this.isCanceled) {
	    		return false;
	    	}

	        // The tables turn the stored indices into PJL codes, so each index has to be in range
	        // for its table.
	        pjlFilePath = pjl.createPjlData(jobName, mPrintCount,
	                                        mPrintSide, stringTableByColorModePJL()[mColorMode],
	                                        stringTableByPaperSizePJL()[mPaperSize],
	                                        srcPath, profileData.getisPrintHighQuality(),
	                                        profileData.getFtpUserName(),
	                                        profileData.getFtpPassword(),
               		                        profileData.getuserNumber(),
               		                        profileData.getuserName(),
               		                        profileData.getjobName(),
	                                        getIsRetentionHold(),
	                                        getIsRetentionAuth(),
	                                        getRetentionPassword(),
	                                        mNup, m2upSeq, m4upSeq, this.isVertical,
	                                        this,
	                                        fileName,
	                                        noSpaceStr,
	                                        profileData.getisUserNameToUserName(),
                                            mMediaType,
                                            getPrintReleasePJL(),
                                            getAllSheetsPJL(), mBinding, getStaplePJL(),
                                            getPunchPJL(), isGenericPDF());

        	if (this.isCanceled) {
	    		return false;
	    	}
        	
			// The raw path reports failures only by throwing, so reaching the return means the
			// data was written.
			if (profileData.getuseRawprint()) {

				this.sendDataToPrinterRAW(ipAddress, pjlFilePath);

				return true;

			} else {

				return this.sendDataToPrinterFTP(ipAddress, username, password, pjlFilePath);
			}
		}
  		catch (final FileNotFoundException e) {

			// A missing file gets the file error text. Any other exception, including raw
			// timeouts, gets the generic print error.
			mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
  			return false;

		}
		catch (final Exception e) {

			mResultMsg = getString(R.string.MSG_PRINT_ERR);
			return false;

		}
    	finally {

			try {
				if (profileData.getuseRawprint()) {
					
					if (this.mNioChannel != null) {
						
						updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
						this.mNioChannel.close();
						this.mNioChannel = null;
					
					}
					
				}
				else {

					// isConnected guards against a client that failed before connecting.
					if ((this.mFtpClient != null) && (this.mFtpClient.isConnected())) {
						updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
						this.mFtpClient.disconnect();
						this.mFtpClient = null;
					}
				
				}
				// The PJL file is deleted whatever happened, so nothing is left behind between
				// jobs.
				if (pjlFilePath != null) {

					final File file = new File(pjlFilePath);
					if (file.exists()) {

						file.delete();
	        
					}
	        
				}
			}
			catch (final Exception e) {

				Log.d("---- ERROR ---", e.getMessage());

			}

    	}

    }

    /**
     * PDFをPjlファイルで印刷
     *
     * @param aIpAddress  IPアドレス
     * @param aUserName   ユーザー
     * @param aPassword   パスワード
     * @param aPjlFile    Pjlファイル
     * @throws Exception
     */
    private boolean sendDataToPrinterFTP(String aIpAddress, String aUserName,
                                        String aPassword, String aPjlFile) throws Exception {
    	
    	// Uploads the PJL file to the printer over FTP: connect, check the reply, log in, switch
    	// to binary, and store the file under its own name. Cancel is checked between steps and
    	// returns false without a new message.
    	SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//プロファイル情報
		ProfileData profileData = new ProfileData(pref,
		                                getString(R.string.profilesearch1st));
		
		// The profile timeout is in seconds; for example 30 becomes 30000 ms. It is applied as the
		// socket timeout after connecting, while the default and data timeouts are fixed at 20
		// seconds.
		int lTimeout = profileData.getsendJobTimeout() * 1000;
	

		mFtpClient = new FTPClient();
        mFtpClient.setDefaultTimeout(20000);
		mFtpClient.setRemoteVerificationEnabled(false);
			
		// ポート番号の取り出し
		int ltPort = Integer.parseInt(this.getSelectedPrinterData().getport());
        if (isCanceled){
    		return false;
    	}
        // 無線LAN IPアドレス 取得
	  	FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = 
	   		Common.getFromOwnToMfpInetAddressInfo(aIpAddress);
	  	
	  	// No reachable address for the printer is a print error before any connection is tried.
	  	if (fromOwnToMfpInetAddressInfo.getMfpAddress() == null) {
	  		mResultMsg = getString(R.string.MSG_PRINT_ERR);
	  		return false;
	  	}

 	
	    // サーバに接続する
	    mFtpClient.connect(fromOwnToMfpInetAddressInfo.getMfpAddress(), ltPort);
        if (isCanceled){
    		return false;
    	}

	    // 接続できたかどうか確認する。
	  	if (!FTPReply.isPositiveCompletion(mFtpClient.getReplyCode())) {
	  		// Any reply other than a positive completion after connecting counts as a connection
	  		// failure.
	  		mResultMsg = getString(R.string.MSG_PRINT_ERR);
	  		Log.d("---- ERROR ---", "CONNECT ERROR!");
	  		return false;
	  	}
		// The longer socket timeout is set only once connected, since it applies to the open
		// socket.
		mFtpClient.setSoTimeout(lTimeout);
	  	// FTPサーバにログインする。
	  	if (!mFtpClient.login(aUserName, aPassword)) {
	  		mResultMsg = getString(R.string.MSG_PRINT_ERR);
	  		Log.d("--------", "LOG-IN ERROR!");
	  		return false;
	  	}
	  	
        if (isCanceled){
    		return false;
    	}
	  	
	  	String printingText = "";
	  	// Multi-item screens append the position, for example (2/5) while sending the second of
	  	// five marked items.
	  	if (this.isSingle) {
	  		printingText = getString(R.string.MSG_PRINT_FORWARD); 
	  	}
	  	else {
	  		printingText = getString(R.string.MSG_PRINT_FORWARD) + "("+this.mPrintableProcessingCount+"/"+this.mPrintableTotalCount+")";
	  	}
	  	// Once the transfer starts, the cancel button is hidden and the dialog made
	  	// non-cancelable.
	  	updateSendMessage(printingText);
	    // ファイル形式をバイナリーモードに変更
	  	mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);

	  	// 受信時のタイムアウトを設定します。
	  	mFtpClient.setDataTimeout(20000);

	  	// PJLファイルを転送する。
	  	File lFile = new File(aPjlFile);
	  	FileInputStream lFIS = new FileInputStream(aPjlFile);
	  	try {
		  	// storeFile returning false is a print error; the stream is closed either way in the
		  	// finally below.
		  	if (!mFtpClient.storeFile(lFile.getName(), lFIS)) {
		  		mResultMsg = getString(R.string.MSG_PRINT_ERR);
		  		return false;
		  	}
	  	}
	  	finally {
	  	
	  		try{
	  			lFIS.close();
	  		} catch(IOException ioe){}
	  	}
	  	
	  	updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
	  	
	  	Log.d("--------", "FINISH !!!!");
	  	

		//接続先プリンタ自動選択設定有効時はプリンタリスト退避
		if (profileData.getisMfpAutoSelect()) {
	    	// With automatic printer selection on, the printer just used is saved as the selection
	    	// for the current SSID. If the job went to an NFC printer, the NFC selection is saved
	    	// instead.
	    	PrinterDataManager pm = new PrinterDataManager(pref);
	    	
	    	if (mPrinterData != null) {
	    	pm.setSelectedPrinter(pref, mPrinterData.getId(), Common.getSsid(
	                   (WifiManager)getApplicationContext()
	                                           .getSystemService(Context.WIFI_SERVICE)));
	    	} else {
	    		pm.setSelectedPrinterByOverNfc(pref, Common.getSsid(
	                    (WifiManager)getApplicationContext()
	                                            .getSystemService(Context.WIFI_SERVICE)));		
	    	}
	    	
		}

	    return true;


    }

    
	/**
	 * PJLファイルを送信
	 *
	 * @param IpAddress     IPアドレス
	 * @param aFileName     作成したPjlファイルのパス
	 */
    private void sendDataToPrinterRAW(String IpAddress, String aFileName) throws Exception {

    	// Streams the PJL file to the printer's raw port through a non-blocking channel, 32 bytes
    	// per write. Before each chunk it waits up to the profile timeout for the channel to be
    	// writable. A timeout or a bad state throws, which sendDataToPrinter reports as a print
    	// error.
    	String printingText = "";
	  	if (this.isSingle) {
	  		printingText = getString(R.string.MSG_PRINT_FORWARD); 
	  	}
	  	else {
	  		printingText = getString(R.string.MSG_PRINT_FORWARD) + "("+this.mPrintableProcessingCount+"/"+this.mPrintableTotalCount+")";
	  	}
	  	updateSendMessage(printingText); 
	  	
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//プロファイル情報
		ProfileData profileData = new ProfileData(pref,
		                                getString(R.string.profilesearch1st));
		
		/* RAWポート番号の取得 */
		int ltRawPort = Integer.parseInt(this.getSelectedPrinterData().getrawport());

		// 無線LAN IPアドレス 取得
    	FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = 
   			Common.getFromOwnToMfpInetAddressInfo(IpAddress);
  	
  		// No reachable address throws at once, taking the same error path as a timeout.
  		if (fromOwnToMfpInetAddressInfo.getMfpAddress() == null) {
  			
  			throw new IOException("タイムアウトしました。");
  		
  		}
		// SocketChannel.open with an address connects in blocking mode, so the connection is
		// complete before the channel is switched to non-blocking for the selector.
		mNioChannel = SocketChannel.open(
							new InetSocketAddress(fromOwnToMfpInetAddressInfo.getMfpAddress(),
							ltRawPort));
		mNioChannel.configureBlocking(false);
		Selector selector = Selector.open();
		mNioChannel.register(selector, SelectionKey.OP_WRITE);

		// The file is read in 32-byte chunks, and each chunk waits for its own writable signal.
		final byte[] buffer = new byte[32];
		FileInputStream fis = new FileInputStream(aFileName);
		try {                           
			for (int bytesRead = fis.read(buffer); bytesRead != -1;
				                    bytesRead = fis.read(buffer)) {
				// The profile timeout is in seconds; for example 30 waits up to 30000 ms. select
				// returning 0 means nothing became writable in time.
				if ((selector.select(profileData.getsendJobTimeout()*1000)) <= 0) {

					throw new IOException("タイムアウトしました。");

				}                   
				for (Iterator<SelectionKey>
						it = selector.selectedKeys().iterator(); it.hasNext(); ) {
				                           
					SelectionKey keyData = it.next();
					it.remove();                                   
					// Writes the chunk to the writable key's channel and leaves the key loop.
					if (keyData.isWritable() && keyData.isValid()) {
						                               
						SocketChannel s = (SocketChannel)keyData.channel();
						                               
						s.write(ByteBuffer.wrap(buffer, 0, bytesRead));
						break;
						                                   
					} else {

						// A ready key that isn't writable, with no other key left, is treated as
						// an invalid state.
						if (it.hasNext() == false) {

							throw new Exception("不正な状態です。");

						}
					    
					}

				}
			    
			}
		} finally {
			
			try {
				fis.close();
			} catch (IOException ioe) {}
			try {
				selector.close();
			} catch (IOException ioe) {}
			
		}

		updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));		

	    	//接続先プリンタ自動選択設定有効時はプリンタリスト退避
	    	if (profileData.getisMfpAutoSelect()) {
		    	// Same saved-selection update as the FTP path when automatic printer selection is
		    	// on.
		    	PrinterDataManager pm = new PrinterDataManager(pref);

		    	if (mPrinterData != null) {
		    	pm.setSelectedPrinter(pref, mPrinterData.getId(), Common.getSsid(
		                   (WifiManager)getApplicationContext()
		                                           .getSystemService(Context.WIFI_SERVICE)));
		    	} else {
		    		pm.setSelectedPrinterByOverNfc(pref, Common.getSsid(
		                    (WifiManager)getApplicationContext()
		                                            .getSystemService(Context.WIFI_SERVICE)));		
		    	}
			}
  	
    }
    
    /**
     * プログレスダイアログにメッセージをセット
     *
     * @param aMessage   表示するメッセージ
	 */
    private void updateMessage(final String aMessage) {
    	
        // UIスレッドに操作依頼
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // メッセージをセット
                mProgressDialog.setMessage(aMessage);

            }

        });
        // The worker waits a second after each message change on the calling thread, giving the
        // text time to appear before the next step.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //なにもしない
        }
    
    }
    
    /**
     * 送信処理のダイアログにメッセージをセット
     *
     * @param aMessage   表示するメッセージ
	 */
    private void updateSendMessage(final String aMessage) {
    	
        // UIスレッドに操作依頼
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                mProgressDialog.setMessage(aMessage);
                //キャンセル禁止
                mProgressDialog.setCancelable(false);
                //キャンセルボタン非表示
                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
            }

        });
        // Also makes the dialog non-cancelable and hides its cancel button, followed by the same
        // one-second pause.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //なにもしない
        }
    
    }


    /**
     * メッセージをチェンジして、キャンセルボタンを点灯
     */
    private void updateMessageDisconnectable() {

        // UIスレッドに操作依頼
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // メッセージをセット
                mProgressDialog.setMessage(getString(R.string.MSG_WAITING));

                // キャンセルボタンを押下可能にする
                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
            }
        });
        // Shows the waiting text and makes cancel available again at the start of each item, then
        // pauses a second.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //なにもしない
        }
    }

     /**
     * キャンセルボタンを非表示
     */
    private void invisibleProgressDialogCancel() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // キャンセルボタンを非表示にする
                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setVisibility(View.INVISIBLE);
            }
        });
        // A short 100 ms pause after hiding cancel, shorter than the other message helpers.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            //なにもしない
        }
    }

    /**
     * 拠点ホールド/パスワード入力の
     * プロパティから初期値を取得
     *
     * @return チェックボックス
     */
     private boolean getIsRetentionHoldDefault() {

       // The hold default comes from the current profile, read each time this is called.
       SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        //プロファイル情報
        ProfileData profileData = new ProfileData(pref,
                                        getString(R.string.profilesearch1st));
        return profileData.getretentionIsHold();

    }

    /**
     * パスワード認可/ユーザー入力の
     * プロパティから初期値を取得
     *
     * @return チェックボックス
     */
    private boolean getIsRetentionAuthDefault() {

    	SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		    	//プロファイル情報
		ProfileData profileData = new ProfileData(pref,
    		                                getString(R.string.profilesearch1st));
    	return profileData.getretentionAuth();
    }

    /**
     * Stack of nested auto-switch requests: false for the call that turned switching on, true for
     * later calls made while it stayed on. Example: two on calls push false then true; the first
     * off call pops to size 1 and leaves switching on; the second finds size 1, turns switching
     * off and pops.
     */
    private final List<Boolean> calledAutoSwitchDefaultNetworkList = new ArrayList<>();

    /*
     ****************************************************************
     * プライベートメソッド
     ****************************************************************
     */
    private String getRetentionPasswordDefault() {
        // プロファイル管理から現在設定されているプロファイルを取得
        SharedPreferences prefer = this.getSharedPreferences("SharpdeskM", 0);
        String profileSearchFirstKey = this.getString(R.string.profilesearch1st); //初回起動時のキー
        ProfileData profileData = new ProfileData(prefer, profileSearchFirstKey);

        return profileData.getretentionPassword();
    }

    /**
     * 本体経由の保留保存を選択済みか取得します。
     */
    private boolean getIsRetentionHold() {
        // On a single-item screen, an encrypted file forces hold off. Multi-item screens keep the
        // user's choice and drop encrypted items later instead.
        return (!isSingle || !mIsEncryptError) && mIsRetentionHold;
    }

    /**
     * 本体経由の認証保存を選択済みか取得します。
     */
    private boolean getIsRetentionAuth() {
        // Same rule as getIsRetentionHold, applied to the auth setting.
        return (!isSingle || !mIsEncryptError) && mIsRetentionAuth;
    }

    /**
     * 本体経由の保存のパスワードを取得します。
     */
    private String getRetentionPassword() {
        // The password is blanked under the same rule, so an encrypted single file sends no hold
        // password.
        return (isSingle && mIsEncryptError) ? "" : mRetentionPassword;
    }

    /**
     * プリントリリースが有効か取得します。
     *
     */
    private boolean getIsPrintRelease(PrinterData printerData) {
        return getIsPrintReleaseCapable(printerData) && mIsPrintRelease;
    }

    /**
     * プリントリリースが設定できるか取得します。
     *
     */
    private boolean getIsPrintReleaseCapable(PrinterData printerData) {
        // Capable only with a printer that reported both print release and its data-receive
        // capability.
        return (printerData != null) && printerData.getIsPrintRelease() && printerData.getIsPrintReleaseDataReceive();
    }

    /**
     * プリントリリースの印刷ジョブ送信用の値を取得します。
     *
     */
    private String getPrintReleasePJL() {
        // ON or OFF only for a capable printer, otherwise an empty string.
        return getIsPrintReleaseCapable(getSelectedPrinterData()) ? (mIsPrintRelease ? "ON" : "OFF") : "";
    }

    /**
     * 完成のオプションが有効か取得します。
     *
     */
    private boolean getIsCompletionCapable() {
        return getIsStapleCapable() || getIsPunchCapable();
    }

    /**
     * すべてのシートの印刷ジョブ送信用の値を取得します。
     *
     */
    private String getAllSheetsPJL() {
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(this.printPreviewSessionKey).getItems();

        // ON or OFF only for one spreadsheet on a single-item screen, otherwise an empty string.
        return isSingle && items.size() == 1 && Common.checkFiletype(items.get(0).getScandataFilepath()) == Common.FILE_TYPE.EXCEL ? (mAllSheets == 0 ? "OFF" : "ON") : "";
    }

    /**
     * ステープルが設定可能か取得します。
     *
     */
    private boolean getIsStapleCapable() {
        // Capable with a single stapler or a stapleless unit. A dual stapler alone doesn't count,
        // since the tables offer two staples only alongside one staple.
        return isExistsStapleSingle || isExistsStaplelessStaple;
    }

    /**
     * ステープルの印刷ジョブ送信用の値を取得します。
     *
     */
    private String getStaplePJL() {
        // An empty string when the printer has no stapling, whatever mStaple holds.
        return getIsStapleCapable() ? mStaple : "";
    }

    /**
     * パンチが設定可能か取得します。
     *
     */
    private boolean getIsPunchCapable() {
        return isExistsPunch2Holes || isExistsPunch3Holes || isExistsPunch4Holes || isExistsPunch4HolesWide;
    }

    /**
     * パンチの印刷ジョブ送信用の値を取得します。
     *
     */
    private String getPunchPJL() {
        return getIsPunchCapable() ? mPunch : "";
    }

    /**
     * 最後のスレッド セッションのキャンセルフラグをtrueに設定します。
     *
     */
    private void cancelLastThreadSession() {
        // Flags only the newest session, the last in insertion order, and ends its staple MIB
        // wait; older sessions aren't flagged.
        synchronized (threadSessionMap) {
        if (threadSessionMap.size() > 0) {
            // SnmpManagerクラスでキャンセルフラグを有効にするためキャンセルボタンを押下した最後のスレッド セッションが必要
            UUID lastKey = null;
            for (UUID key : threadSessionMap.keySet()) {
                lastKey = key;
            }

            // キャンセルフラグ true設定
            threadSessionMap.get(lastKey).setIsCancel(true);
            threadSessionMap.get(lastKey).getSnmpManager().setStapleGetMibEnd(true);
        }
        }
    }

    /**
     * ネットワーク自動切り替えの状態を更新します。
     */
    private void setAutoSwitchDefaultNetworkTrue() {
        // NetworkManager is shared. When switching was already on before this class's first call,
        // the stack is empty and nothing is pushed, so the matching off call leaves it on.
        NetworkManager networkMgr = NetworkManager.getInstance();
        if (!networkMgr.isAutoSwitchDefaultNetwork()) {
            // ネットワーク自動切り替えがONでない場合はON
            networkMgr.setAutoSwitchDefaultNetwork(true);
            calledAutoSwitchDefaultNetworkList.add(false);
        } else if (calledAutoSwitchDefaultNetworkList.size() > 0) {
            // ネットワーク自動切り替え中はtrue追加
            calledAutoSwitchDefaultNetworkList.add(true);
        }
    }

    /**
     * ネットワーク自動切り替えの状態を戻します。
     */
    private void setAutoSwitchDefaultNetworkFalse() {
        // Turns switching off only when the stack holds just the entry pushed by the call that
        // turned it on.
        if (calledAutoSwitchDefaultNetworkList.size() == 1) {
            // 最初の呼び出しに対応する場合はOFF
            NetworkManager networkMgr = NetworkManager.getInstance();
            networkMgr.setAutoSwitchDefaultNetwork(false);
        }
        if (calledAutoSwitchDefaultNetworkList.size() > 0) {
            // 最後に追加した状態を削除
            calledAutoSwitchDefaultNetworkList.remove(calledAutoSwitchDefaultNetworkList.size() - 1);
        }
    }

    private PrinterData getSelectedPrinterData() {
        // An NFC or Wi-Fi Direct record, when set, takes precedence over the list printer; the two
        // setters below keep them exclusive.
        return this.mNfcPrinterData != null ? this.mNfcPrinterData : this.mPrinterData;
    }

    /**
     * Selecting from the saved list drops any NFC record and recomputes the index from the
     * printer's id.
     */
    private void setSelectedPrinterDataByMfpList(PrinterData selectedPrinterData) {
        this.mPrinterData = selectedPrinterData;
        this.mNfcPrinterData = null;

        this.mPrinterPrimaryKey = this.mPrinterData.getId();
        SharedPreferences prefer = this.getSharedPreferences("SharpdeskM", 0);
        this.mPrinterIndex = new PrinterDataManager(prefer).getPrinterIndexForKeyInclude(this.mPrinterPrimaryKey);
    }

    /**
     * An NFC or Wi-Fi Direct record clears the list selection, so getPrinterData keeps it instead
     * of looking up a key.
     */
    protected void setSelectedPrinterDataByNfc(PrinterData selectedPrinterData) {
        this.mPrinterData = null;
        this.mNfcPrinterData = selectedPrinterData;

        this.mPrinterPrimaryKey = "";
        this.mPrinterIndex = -1;
    }


    /**
     * ギャラリーへのアクセス権限を確認し、画像選択または権限要求を行います。
     */
    void checkGalleryPermission() {

        // Android13以上、または、Android13未満で権限を持っている場合、画像選択へ
        if (Build.VERSION.SDK_INT >= 33 ||
                getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // 画像選択へ
            onClickDetailAddImageGallery();
        } else {
            // 許可を求める
            requestGalleryPermission();
        }
    }

    /**
     * ギャラリーへのアクセス権限を要求します。
     */
    private void requestGalleryPermission() {
        // The literal 0 is REQUEST_READ_GALLERY_STORAGE, matched in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
    }

    /**
     * 権限要求の結果を処理します。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // When the permission is denied and the rationale can no longer be shown, the
                // app's settings page opens so the permission can be granted there.
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 画像選択へ
                    onClickDetailAddImageGallery();
                } else {
                    // 許可されなかった場合の処理
                    // 再度の許可要求ができない場合は設定画面（ユーザーが権限をONにできる画面）を開く
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // 設定画面へのintent
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 横幅モード時にLayoutの高さを最初を変更
     *
     */
    public void setLandscapeLayoutHeight() {
        RelativeLayout previewHeader1 = (RelativeLayout) this.findViewById(R.id.previewHeader1);

        final float height = 110;
        // 110 dp converted to pixels for the screen density; at a density of 2.0 that is 220 px.
        final int heightPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.getResources().getDisplayMetrics());

        // レイアウト高さを変更
        ViewGroup.LayoutParams layoutParam = previewHeader1.getLayoutParams();
        layoutParam.height = heightPX;
    }

    /**
     * 縦幅モード時にLayoutの高さを最初を変更
     *
     */
    public void setPortraitLayoutHeight() {
        RelativeLayout previewHeader1 = (RelativeLayout) this.findViewById(R.id.previewHeader1);

        final float height = 160;
        // 160 dp converted to pixels; at a density of 2.0 that is 320 px.
        final int heightPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.getResources().getDisplayMetrics());

        // レイアウト高さを変更
        ViewGroup.LayoutParams layoutParam = previewHeader1.getLayoutParams();
        layoutParam.height = heightPX;
    }

    /**
     * 各ファイルをPDF分割処理で確認し、最後の処理の戻り値を返却する
     *
     */
    public int isEncryptedFile(List<V2PrintPreviewItem> list) {
        // Tries to split every listed file as a PDF into a temp folder that is deleted afterwards,
        // and returns the code from the last file only. An exception becomes -9998.
        // createImageView compares the result with -7.
        int totalReturnCode = 0;

        for (int index = 0; index < list.size(); index++) {
            String filepath = list.get(index).getScandataFilepath();
            // The pages are split only to see whether the PDF is encrypted, so they go to a folder
            // of their own that is deleted afterwards, not beside the user's file.
            File filepathdir = new File(PathConstants.DIR_SCANDATA_TEMP, UUID.randomUUID().toString());
            String filepathExcel = list.get(index).getScandataFilepath();

            ArrayList<String> inList = new ArrayList<String>();
            ArrayList<Integer> pagesList = new ArrayList<Integer>();
            ArrayList<Integer> maxpagesList = new ArrayList<Integer>();
            ArrayList<Integer> ret = new ArrayList<Integer>();
            ArrayList<Integer> errorPages = new ArrayList<Integer>();


            inList.add(filepathExcel);
            pagesList.add(0);
            maxpagesList.add(0);
            try {
                FileControl.makeDir(filepathdir);
                // PDFオブジェクト作成
                PDF pdfImage = new PDF(filepath, filepathdir.getAbsolutePath());
                // 画像取り出し
                totalReturnCode = pdfImage.splitToRaw(inList, pagesList, maxpagesList, ret, errorPages);
            } catch (Exception e) {
                LogUtil.d(TAG, "Exception: " + e.getMessage());
                totalReturnCode = -9998;
            } finally {
                try {
                    FileControl.delete(filepathdir);
                } catch (IOException e) {
                    LogUtil.d(TAG, "IOException: " + e.getMessage());
                }
            }
        }
        return totalReturnCode;
    }

    private boolean isEnabledPunchByPaperSize(int paperSizeNo) {
        // Punching is allowed for A3, A4, B4, B5, ledger, letter and legal: indices 1, 2 and 4 to
        // 8.
        switch (paperSizeNo) {
            case 1: case 2: case 4: case 5:
            case 6: case 7: case 8:
                return true;
            default:
                return false;
        }
    }

    private boolean isEnabledStaple12ByPaperSize(int paperSizeNo) {
        // One- and two-position stapling is allowed for the same sizes as punching.
        switch (paperSizeNo) {
            case 1: case 2: case 4: case 5:
            case 6: case 7: case 8:
                return true;
            default:
                return false;
        }
    }

    private boolean isEnabledStaplelessByPaperSize(int paperSizeNo) {
        return false;
    }

    private boolean isEnvelope(int paperSizeNo) {
        // Envelope sizes are DL, C5, COM10, MONARCH and the four Japanese envelope sizes at 19 to
        // 22; JPOST at 18 is the postcard.
        switch (paperSizeNo) {
            case 14: case 15: case 16: case 17:
            case 19: case 20: case 21: case 22:
                return true;
            default:
                return false;
        }
    }

    /**
     * N-UPがサポートしている用紙か判定する.
     */
    private boolean isNupSupport(int paperSizeNo) {
        // N-up is allowed for A3, A4, B4, ledger, letter and legal. B5 (5) allows finishing but
        // not N-up.
        return paperSizeNo == 1 ||
                paperSizeNo == 2 ||
                paperSizeNo == 4 ||
                paperSizeNo == 6 ||
                paperSizeNo == 7 ||
                paperSizeNo == 8;
    }

    /**
     * ハガキか判定する.
     */
    private boolean isPostCard(int paperSizeNo) {
        // Only JPOST, index 18, counts as a postcard. Together with the envelopes it is the size
        // that adds an eleventh media entry.
        return paperSizeNo == 18;
    }

}

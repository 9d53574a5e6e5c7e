package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.InboxActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.ReceiveMailWrapper;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PjlCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * The activity is also its own click listener: onClick makes the listed controls unclickable,
 * hands the view to onClickDetail, which switches on the view id, and then passes the list to
 * Common.setClickableTrueDelay.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

	// ===========================================================================
    // Field
    // ===========================================================================
    private static final int SETTING_PRINT_RETURN = 0x1f41;
    private static final int PRINTPREVIEW_RETURN = 0x1f42;

    /**
     * Request codes given to startActivityForResult. onActivityResult branches on them:
     * REQUEST_WEB and REQUEST_EMAIL share one branch, and each first-time dialog code shares a
     * branch with its menu-driven twin, the two differing in whether a cancel closes the activity.
     */
    private static final int REQUEST_DELETE = 9998;   
    // メール添付の``WIFI``接続ダイアログ
    private static final int REQUEST_EMAIL = 9997;
    // WEB経由の``WIFI``接続ダイアログ
    private static final int REQUEST_WEB = 9996;
    // ``WiFi Direct``接続
    private static final int REQUEST_WIFI_DIRECT = 9992;
    // ``WiFi Direct``接続ダイアログ
    private static final int REQUEST_WIFI_DIRECT_DIALOG = 9991;
    // NFCによる印刷を指定
    private static final int REQUEST_NFC_DIALOG = 9895;
    // NFC SmartPass Webメール
    private static final int REQUEST_NFC_WEBEMAIL_FIRST = 9899;
    // WiFi設定画面
    private static final int WIFI_SETTING = 9500;
    
    /** 自動ネットワーク切替の呼び出し状態のリスト */
    private final List<Boolean> calledAutoSwitchDefaultNetworkList = new ArrayList<Boolean>();
    
    // プリンターインデックス
    private int mPrinterIndex = -1;
    /** プリンタマネージャで保持しているプライマリキー */
    private String mPrinterPrimaryKey = "";
    /** NFCのプリンタ情報を保存する変数 */
    private PrinterData mNfcPrinterData = null;
    
    
    /**
     * Per-worker record for updatePrinterDataByMfpCapable. Each instance owns a separate
     * SnmpManager, so one query's results are not mixed with another's, and it carries a cancel
     * flag that the worker polls between network steps. Instances live in threadSessionMap under a
     * random UUID, and the worker removes its own entry when it finishes or notices the flag.
     */
    public class ThreadSession {
		/**
		 * A new SnmpManager is made for every session by this field initializer; dispatchKeyEvent
		 * and cancelLastThreadSession call setStapleGetMibEnd(true) on it to end a running staple
		 * query.
		 */
		private final SnmpManager localSnmpManager = new SnmpManager();
		/**
		 * Set from the UI thread and read by the worker; once true, the worker removes its session
		 * and undoes the network switch at its next check. The worker also sets it to true itself
		 * after its queries finish, so a later cancel of that session has no effect.
		 */
		private boolean isCancel = false;
		
		public boolean getIsCancel() {
			return isCancel;
		}
		
		public void setIsCancel(boolean isCancel) {
			this.isCancel = isCancel;
		}
		
		public SnmpManager getSnmpManager() {
			return localSnmpManager;
		}
	}
    /**
     * スレッドのセッションマップ.
     */
    private final Map<UUID, ThreadSession> threadSessionMap = Collections.synchronizedMap(new LinkedHashMap<UUID, ThreadSession>());
    
    // 印刷設定一時保存
    private int mPrintCount = 1;
    /**
     * Index into stringTableBySide, 0 to 2. It also chooses which binding list
     * stringTableByBinding and stringTableByBindingPJL build. While it is not 0, the paper size
     * and media type dialogs refuse any choice that cannot be printed on both sides.
     */
    private int mPrintSide = 0;
    /** カラーモード. */
    private int mColorMode = 0;
    /** 用紙サイズ. */
    private int mPaperSize = 0;
    /**
     * PJL media type string; its display row is found by matching it against
     * stringTableByMediaTypePJL. ENVELOPE and POSTCARD exist in that table only while the paper
     * size is an envelope or postcard size, so changing the paper size can leave this value
     * without a matching row.
     */
    private String mMediaType = "DEFAULTMEDIATYPE";
    /** 製本モード */
    private String mBinding = "LEFTEDGE";
    /**
     * Binding index edited inside the finishing dialog; together with mStapleTmp and mPunchTmp it
     * is copied back into mBinding, mStaple and mPunch through the PJL tables only when that
     * dialog's OK is pressed, so Cancel leaves the committed values unchanged.
     */
    private int mBindingTmp = 0;
    /** ステープルの設定値 デフォルトは STAPLENO とする */
    private String mStaple = "STAPLENO";
    private int mStapleTmp = 0;
    /** パンチ機能の設定値 デフォルトは NONE とする */
    private String mPunch = "NONE";
    private int mPunchTmp = 0;

    /**
     * N-up mode: 0 for none, 1 for two pages per sheet, 2 for four, matching the rows of
     * stringTableByNup. startPrintTask turns it into the images-per-sheet count for
     * mergeJpegToPdf, and sendDataToPrinter puts it into the PJL only for PDF jobs.
     */
    private int mNup = 0;
    // 2up
    private int m2upSeq = 0;
    // 4up
    private int m4upSeq = 0;
    /**
     * Working copies for the N-up dialog; its OK button copies them into mNup, m2upSeq and
     * m4upSeq, and Cancel discards them.
     */
    private int mNupTmp = 0;
    // 2up バックアップ
    private int m2upSeqTmp = 0;
    // 4up バックアップ
    private int m4upSeqTmp = 0;
    
    // ページ指定
    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
    /**
     * First page of the From-To range. Together with mPrintRangeTo it selects pages only when
     * mChoicePrintRange is the range-input option. Confirming direct input also writes both from
     * the dialog buttons, but printing then reads only mPrintRangeDirect.
     */
    private int mPrintRangeFrom = 1;
    /** 印刷範囲の何ページ目まで. */
    private int mPrintRangeTo = 99;
    /** 印刷範囲の何ページ目まで（最大ページ）. */
    private int mPrintMaxPage = 99;
    /**
     * NEWADDFLG is true only when this is zero or less, so with the default of 99 it is false.
     */
    // Set the default for the max page number.
    private int mPrintMaxPageReal = 99;
    /** 印刷範囲のさらに詳細な直接入力. */
    private String mPrintRangeDirect = "";
    
    // データ保留一時保存
    private boolean mIsRetentionHold = false;
    // データ保留認証設定一時保存
    private boolean mIsRetentionAuth = false;
    // データ保留パスワード一時保存
    private String mRetentionPassword = "";
    // 印刷後削除フラグ
    private boolean mIsPrintRelease = false;
    /** 非同期処理スレッド*/
    private Thread ipthread;
    /**
     * 印刷キャンセルポーリング用
     */
    private boolean isCanceled = false;
    /**
     * FTP client for the current job, created in sendDataToPrinterFTP and disconnected and cleared
     * in the finally block of sendDataToPrinter.
     */
    private FTPClient mFtpClient;
    /**
     * ソケット　RAW印刷で使用
     */
    private SocketChannel mNioChannel = null;
    /** プリンターリスト. */
    private ArrayList<PrinterData> mPrinterList;
    /**
     * The preview file on display. Its parent directory holds the numbered preview_NNN.jpg pages
     * that createImageView counts and startPrintTask prints, and it is replaced from each Web,
     * mail or delete result.
     */
    File mFilePath;

    /** HTMLメールを含む場合true */
    private boolean includeHtmlMail = false;
    /**ユーザー操作でプログレスダイアログが消えるときにtrue セットする*/
    private boolean notStartSNMPCancel = false;
    /**
     * Progress dialog shared by the print flow: startSNMP or showWaitProgressDialog create it,
     * startPrintTask attaches its cancel and dismiss handlers, and the print worker dismisses it,
     * which triggers the result message.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Text shown when the job's progress dialog is dismissed. It starts as the completion message,
     * and the cancel handler or any failing step overwrites it, so the last writer decides what
     * the user sees.
     */
    private String mResultMsg;
    /** 選択プリンタ情報を保存する変数 */
    private PrinterData mPrinterData = null;
    /**
     * Output format of the running job, set by startPrintTask. TIFF selects the TIFF merge;
     * anything else, including null from notStartSNMP, takes the PDF merge. sendDataToPrinter
     * sends N-up only when this is exactly PDF.
     */
    private Common.FILE_TYPE fileType;

    /** SNMPによる印刷可能な状態か否か */
    /** ステープル
     *  シングルステープルがMFPに存在する場合true */
    private boolean isExistsStapleSingle = false;
    /** ステープル
     *  デュアルステープルがMFPに存在する場合true */
    private boolean isExistsStapleDual = false;
    /** プラグイン機能: ステープルレス(電子ステープル)の有無 */
    private boolean isExistsStaplelessStaple = false;
    /** パンチ
     *  ２穴パンチがMFPに存在する場合true */
    private boolean isExistsPunch2Holes = false;
    /** パンチ
     *  ３穴パンチがMFPに存在する場合true */
    private boolean isExistsPunch3Holes = false;
    /** パンチ
     *  ４穴パンチがMFPに存在する場合true */
    private boolean isExistsPunch4Holes = false;
    /** パンチ
     *  ４穴W（ワイド）パンチがMFPに存在する場合true */
    private boolean isExistsPunch4HolesWide = false;

    /**
     * Whether NFC was already denied before a print worker denied it. When it was, the print
     * flow's exit paths leave NFC denied instead of allowing it again.
     */
    private boolean mSetDenyNfc = false;

    /** ハンドラ定義 */
    private final Handler mHandler = new Handler();

    /**
     * Registered in onStart for connectivity, Wi-Fi state and location provider changes; each
     * relevant broadcast refreshes the SSID button through wifiSettingResult.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Returns before touching views when the SSID button cannot be found, since
			// wifiSettingResult writes to it and to the SSID label.
			if (findViewById(R.id.PrintPreview12) == null) {
				return;
			}
			
			// WiFi設定変更通知の場合
			if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// A missing extra yields the WIFI_STATE_UNKNOWN default and is skipped like a real
				// unknown state.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

				// 状態不明の通知は無視する
				if (wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
					wifiSettingResult();
				}
			}
			else {
				// Connectivity and location provider broadcasts refresh without any state
				// filtering.
				wifiSettingResult();
			}			
		}
	};

    /**
     * Registers on every start, and onStop unregisters, so SSID updates arrive only between
     * onStart and onStop; a registration error is printed and otherwise ignored.
     */
    @Override
    protected void onStart() {
    	
    	super.onStart();

    	try {
    	// WiFiの接続状態取得のブロードキャスト受信登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, filter);
    	}
        catch(Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {

    	super.onStop();

    	try {
    	// Unregistering a receiver that is not registered throws IllegalArgumentException; the
    	// catch swallows it, so a failed registration in onStart does not crash onStop.
    	unregisterReceiver(wifiStateReceiver);
    	}
        catch(Exception e) {
        	e.printStackTrace();
        }
    }

	/**
	 * Takes over the back key. Both the down and the up event are consumed, so the default back
	 * handling never runs, and only the up event acts.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				
				// Iterating the values of a synchronizedMap requires holding the map's lock. Every
				// live session is flagged as cancelled and its staple query told to end, so
				// capability workers stop at their next check.
				synchronized (threadSessionMap) {
					for(ThreadSession session : threadSessionMap.values()) {
						session.setIsCancel(true);
						session.getSnmpManager().setStapleGetMibEnd(true);
					}
				}
				
				// Returns RESULT_CANCELED together with the original intent before finishing.
				setResult(RESULT_CANCELED, getIntent());
				finish();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * isNewAddFirst marks the next successful Web or mail result as the first addition: that
	 * branch of onActivityResult then picks the printer by NFC, Wi-Fi Direct or the stored
	 * selection. The branch copies both flags into locals and clears them before doing anything
	 * else.
	 */
	boolean isNewAddFirst;
	/**
	 * While true, createImageView resets paper size, color mode and retention settings to their
	 * defaults. A delete result that returns the fixed marker URI sets it again.
	 */
	boolean isNewAdd;
	/** 表示元画面の種別 */
	int displayID;
	/**
	 * Address WebViewActivity opens when pages are added to a Web preview.
	 */
	String webUrl;
	/**
	 * Passed to WebViewActivity as URLRECEIVE. Together with isNewAdd it makes a cancelled Web or
	 * mail result close this activity.
	 */
	boolean isUrlReceive;
	
    
	/**
	 * Counts the preview pages of the file, shows its preview and fetches the printer data
	 * @param file - preview file to be displayed
	 * @param isRetry - passed on to the printer data lookup
	 */
	void createImageView(File file,final boolean isRetry) {

		// Defaults apply only to a new addition. Paper size follows the locale; color mode is 2
		// for mail, which is BW in stringTableByColorModePJL, and 0, which is AUTO, otherwise;
		// retention values come from the first stored profile.
		if (isNewAdd) {
			setDefaultPaperSizeIndex();
			
			if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal()){
				mColorMode = 2;
			} else {
				mColorMode = 0;
			}
			
			// データ保留設定一時保存
			mIsRetentionHold = getIsRetentionHoldDefault();
			// データ保留認証設定一時保存
			mIsRetentionAuth = getIsRetentionAuthDefault();
			// データ保留パスワード一時保存
			mRetentionPassword = getRetentionPasswordDefault();
		}

		// Counts pages by probing preview_001.jpg, preview_002.jpg and so on in the file's
		// directory until one is missing. Example: files 001 to 003 exist, the probe for 004 fails
		// at i = 3, and mPrintMaxPage, mPrintMaxPageReal and mPrintRangeTo all become 3. With no
		// pages, i = 0 leaves mPrintMaxPageReal at 0 but sets mPrintMaxPage to 1, so page pickers
		// are never empty. If all 999 files exist, the loop ends without updating these fields.
		if ( file != null) {
			String fullPath = file.getParent();
			if (!fullPath.endsWith("/")) {
				fullPath = fullPath + "/";
			}
 
			int i = 0;
			for( i = 0; i < 999; i++ )
			{
				// Zero-pads the 1-based page number to three digits: 7 becomes 007, 42 becomes
				// 042, and 100 or more is used as is.
				String index = Integer.toString(i + 1);
				if ( index.length() == 1) {
					index = "00" + index;
				}
				else if ( index.length() == 2 ) {
					index = "0" + index;
				}

				String pPath = fullPath + String.format("preview_%s.jpg" , index) ;
				File page = new File ( pPath );
				if ( page.exists() == false ) {
		            mPrintMaxPage = i;
		            mPrintMaxPageReal = i;
		            if(i == 0) {
		            	// ０で印刷はできないので１ページにする
		            	mPrintMaxPage = 1;
		            }
					mPrintRangeTo = mPrintMaxPage;
					break;
				}
			}
		} else {
			// Without a file there are no pages. mPrintMaxPageReal 0 makes updateAllButton hide
			// the range, N-up and delete controls and disable printing, while mPrintMaxPage and
			// mPrintRangeTo stay at 1 for the dialogs.
			mPrintMaxPage = 1;
			mPrintMaxPageReal = 0;
			mPrintRangeTo = 1;
		}
		
		// 選択したファイルをプレビュー表示
        super.setPreviewImageView( file );		
		
        // wifiManagerの取得
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The SSID arrives asynchronously, so the printer lookup and button refresh run in the
        // callback after this method has returned. isRetry becomes getPrinterData's useNfc
        // argument, which lets a stored NFC-print setting for this SSID clear the list-based
        // selection.
        Common.getSsid(wifiManager, this, ssid -> getPrinterData(true,isRetry,ssid));
	}
	
    @Override
	public void onClick(View v) {
		// All listed controls are made unclickable before the click is handled, so a second tap on
		// any of them during handling is not delivered; the list goes to
		// Common.setClickableTrueDelay afterwards.
		List<View> disableList = Common.getViewsAndSetClickableFalse(this,
				new Integer[]{
					R.id.PrintPreview1,
					R.id.PrintPreview2,
					R.id.PrintPreview3,
					R.id.PrintPreview4,
					R.id.PrintPreview8,
					R.id.PrintPreview9,	
					R.id.PrintPreview11,
					R.id.image,
					R.id.addimage,
					R.id.delimage,
					R.id.PrintPreview12,	
					R.id.PrintPreview13,	
					R.id.PrintPreview14,	
					R.id.PrintPreview15,	
					R.id.PrintPreview16,
					R.id.PrintPreview18	
					});
		
		onClickDetail(v);
		
		// 時間差でボタン有効化
		Common.setClickableTrueDelay(disableList);
	}

    /**
     * ボタンクリックを処理します.
     *
     * @param view
     *            クリックされたview.
     */
    private void onClickDetail(View view) {
        // Each case either opens a dialog whose callbacks update a setting field and its label, or
        // starts an activity whose result arrives in onActivityResult. Nothing is sent to the
        // printer until the print confirmation is accepted.
        switch (view.getId()) {
        case R.id.image:
            // イメージ押下時、イメージのプレビュー画面を表示する
            if (mPrintMaxPageReal > 0) {
                // イメージプレビュー表示
                Intent intent = new Intent(this, NewSplitPrintPreviewActivity.class);
                // Reached only when at least one real preview page exists; with mPrintMaxPageReal
                // at 0, tapping the image does nothing.
                intent.setData(Uri.fromFile(mFilePath));
                startActivityForResult(intent, PRINTPREVIEW_RETURN);
            }

            break;
        case R.id.PrintPreview1:
            // Printing needs both a Wi-Fi connection and a selected printer from the list or NFC;
            // each missing condition shows its own error instead of the confirmation.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            // Wi-Fi接続状態の判定
            if (false == Common.checkConnectWifi(wm)) {
                // ネットワークが接続されていないのでエラーダイアログ表示
                Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, SplitBasePrintPreviewActivity.this);
            } else if (getSelectedPrinterData() == null) {
                // プリンターが未選択なのでエラーダイアログ表示
                Common.showSimpleAlertDialog(R.string.MSG_PRINT_REQ_ERR, SplitBasePrintPreviewActivity.this);
            } else {
                // 印刷確認メッセージダイアログを表示する
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
                alertDialog.setMessage(getString(R.string.MSG_PRINT_CONFIRM));
                alertDialog.setCancelable(false);

                // OKボタン押下時の処理
                alertDialog.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                    // Runs on OK. Automatic network switching is enabled unless the printer uses
                    // Wi-Fi Direct, and the print flow later undoes it through
                    // setAutoSwitchDefaultNetworkFalse in its cancel, error and dismiss paths.
                    public void onClick(DialogInterface dialog, int which) {
                        // プリンターデータの取得
                        PrinterData printerData = getSelectedPrinterData();

                        // Wi-Fi Direct接続でない場合
                        if (printerData.getIsWifiDirect() == false) {
                            // デフォルトネットワークの自動切替を有効にする
                            setAutoSwitchDefaultNetworkTrue();
                        }

                        // The SnmpManager printer-option query runs when the app's lang resource
                        // is ja or the printer was added automatically. Otherwise notStartSNMP
                        // skips the query and starts the job with a null file type, which takes
                        // the PDF merge.
                        if ("ja".equals(getString(R.string.lang)) || printerData.isAutoAddPrinter()) {

                            startSNMP(printerData.getipAdd());

                        } else {

                            notStartSNMP();
                        }
                    }
                });

                // キャンセルボタン押下時は何もしない
                alertDialog.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // ダイアログ表示
                alertDialog.create();
                // show() returns the dialog it created, which is needed to turn off closing on an
                // outside touch.
                AlertDialog print = alertDialog.show();
                print.setCanceledOnTouchOutside(false);
            }

            break;

        // Printer
        case R.id.PrintPreview2:
            // The dialog rows are fixed entries followed by the stored printers from
            // getNameListInclude. mPrinterList is reloaded here so that a row number in the click
            // handler can be mapped back to a PrinterData.
            SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
            PrinterDataManager printerDataManager = new PrinterDataManager(pref);

            // プリンターリストおよびプリンター名リストの取得
            String[] items;

            mPrinterList = printerDataManager.getInclude();
            String[] nameStringList = printerDataManager.getNameListInclude();

            // 選択位置
            int nSelectCount;

            // USリージョンの場合、先頭はWi-Fi Direct
            if (Common.isUSRegion()) {
                // Layout with one fixed row: row 0 is Wi-Fi Direct, and stored printer k sits at
                // row k + 1.
                items = new String[nameStringList.length + 1];
                items[0] = getString(R.string.wifi_direct_item);
                for (int i = 0; i < nameStringList.length; i++) {
                    items[i + 1] = nameStringList[i];
                }

                // 選択位置の取得
                // プリンターが選択済みの場合
                if (mPrinterData != null) {
                    // Preselects the list printer's row, its index for mPrinterPrimaryKey plus the
                    // one fixed row. Example: index 2 gives row 3. With no list printer, row 0 is
                    // checked in every case.
                    nSelectCount = printerDataManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 1;
                } else if (getSelectedPrinterData() == null || getSelectedPrinterData().getIsWifiDirect() == false) {
                    // 未選択またはWi-Fi Directでない場合
                    nSelectCount = 0;
                } else {
                    // Wi-Fi Directの場合
                    nSelectCount = 0;
                }
            } else {
                // それ以外のリージョンでは先頭がNFC設定、次がWi-Fi Direct
                items = new String[nameStringList.length + 2];
                // Layout with two fixed rows: row 0 opens the NFC dialog, row 1 is Wi-Fi Direct,
                // and stored printer k sits at row k + 2.
                items[0] = getString(R.string.printer_setting_message_nfc);
                items[1] = getString(R.string.wifi_direct_item);
                for (int i = 0; i < nameStringList.length; i++) {
                    items[i + 2] = nameStringList[i];
                }

                // 選択位置の取得
                if (mPrinterData != null) {
                    // Example: the stored printer at index 0 is row 2. With no list printer, row 1
                    // is checked for a Wi-Fi Direct selection and row 0 otherwise.
                    nSelectCount = printerDataManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 2;
                } else if (getSelectedPrinterData() == null || getSelectedPrinterData().getIsWifiDirect() == false) {
                    nSelectCount = 0;
                } else {
                    nSelectCount = 1;
                }
            }

            // プリンターリスト表示ダイアログ表示
            new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
                    .setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item2))
                    .setSingleChoiceItems(items, nSelectCount, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Row meaning depends on the region. In the one-fixed-row layout, row
                            // 0 is Wi-Fi Direct and row 1 the first printer; in the two-fixed-row
                            // layout, row 0 is NFC and row 1 Wi-Fi Direct.
                            if (which == 0) {
                                if (Common.isUSRegion()) {
                                    // Wi-Fi Directの項目
                                    // HUAWEI端末の場合、Wi-Fi Direct非サポートメッセージ表示
                                    String manu = Build.MANUFACTURER;
                                    // On devices whose Build.MANUFACTURER equals the checked
                                    // string, Wi-Fi Direct is refused with a message instead of
                                    // opening its screen.
                                    if ("HUAWEI".equals(manu)) {
                                        dialog.cancel();
                                        Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg),
                                                SplitBasePrintPreviewActivity.this);
                                    } else {
                                        // Wi-Fi Direct画面を起動
                                        Intent intent = new Intent(SplitBasePrintPreviewActivity.this,
                                                WiFiDirectActivity.class);
                                        startActivityForResult(intent, REQUEST_WIFI_DIRECT);
                                        dialog.cancel();
                                    }

                                } else {
                                    // NFC設定の項目
                                    int printSetResouceId = NfcConnectionDialogActivity.MENUSELECT_PRINT
                                            | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                                    // The NFC dialog is started with the print menu flags; its
                                    // result returns as REQUEST_NFC_DIALOG, where a cancel keeps
                                    // the current selection.
                                    Intent intent = new Intent(SplitBasePrintPreviewActivity.this,
                                            NfcConnectionDialogActivity.class);
                                    intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT,
                                            printSetResouceId);
                                    startActivityForResult(intent, REQUEST_NFC_DIALOG);
                                    dialog.cancel();
                                }
                            } else if (which == 1) {
                                if (Common.isUSRegion()) {
                                    // Row 1 in this layout is the first stored printer. Choosing a
                                    // list printer clears any NFC choice, relabels the title and
                                    // button, cancels the newest capability worker and starts a
                                    // fresh query for the new printer.
                                    setSelectedPrinterDataByMfpList(mPrinterList.get(0));

                                    String title = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";
                                    setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
                                    Button tvPrinterName = (Button) findViewById(R.id.PrintPreview2);
                                    tvPrinterName.setText(title);

                                    // スレッドを終了する
                                    cancelLastThreadSession();

                                    dialog.cancel();
                                    // 複合機の機能情報を更新
                                    updatePrinterDataByMfpCapable();
                                } else {
                                    // Wi-Fi Directの項目
                                    String manu = Build.MANUFACTURER;
                                    if ("HUAWEI".equals(manu)) {
                                        dialog.cancel();
                                        Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg),
                                                SplitBasePrintPreviewActivity.this);
                                    } else {
                                        Intent intent = new Intent(SplitBasePrintPreviewActivity.this,
                                                WiFiDirectActivity.class);
                                        startActivityForResult(intent, REQUEST_WIFI_DIRECT);
                                        dialog.cancel();
                                    }
                                }
                            } else {
                                // Maps the row back to mPrinterList by removing the fixed rows.
                                // Example: row 4 is mPrinterList.get(3) with one fixed row and
                                // mPrinterList.get(2) with two.
                                if (Common.isUSRegion()) {
                                    setSelectedPrinterDataByMfpList(mPrinterList.get(which - 1));
                                } else {
                                    setSelectedPrinterDataByMfpList(mPrinterList.get(which - 2));
                                }

                                String title = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";
                                setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
                                Button tvPrinterName = (Button) findViewById(R.id.PrintPreview2);
                                tvPrinterName.setText(title);

                                // スレッドを終了する
                                cancelLastThreadSession();

                                dialog.cancel();
                                // 複合機の機能情報を更新
                                updatePrinterDataByMfpCapable();
                            }
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);

            break;
        case R.id.PrintPreview11:
            onClickDetailRange();
            break;
        case R.id.PrintPreview3:
            // Offers 1 to 99 copies; the checked row is mPrintCount - 1, so 1 copy checks row 0
            // and picking row 4 sets 5 copies.
            items = stringTableByNumber();

            // ダイアログを表示
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item3))
                    .setSingleChoiceItems(items, mPrintCount - 1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPrintCount = which + 1;
                            TextView textview = (TextView) findViewById(R.id.txtBusuu);
                            textview.setText(String.format(SplitBasePrintPreviewActivity.this
                                    .getString(R.string.preview_print_item3_replace), "" + mPrintCount));

                            dialog.cancel();
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNeutralButton(getText(R.string.preview_print_item3_direct), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Direct entry accepts at most two digit characters, so the value is 0
                            // to 99; on OK, 0 becomes 1.
                            final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
                            InputFilter[] inputFilter = {new InputFilter.LengthFilter(2)};
                            editView.setFilters(inputFilter);
                            editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                            editView.setText(Integer.toString(mPrintCount));
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
                            builder.setView(editView);
                            builder.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item3));
                            builder.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.setPositiveButton(SplitBasePrintPreviewActivity.this.getText(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // An empty field throws NumberFormatException, which also
                                    // falls back to 1 copy.
                                    try {
                                        mPrintCount = Integer.parseInt(editView.getText().toString());
                                        if(mPrintCount == 0) {
                                            mPrintCount = 1;
                                        }
                                    } catch(NumberFormatException ne) {
                                        mPrintCount = 1;
                                    }

                                    TextView textview = (TextView) findViewById(R.id.txtBusuu);
                                    textview.setText(String.format(SplitBasePrintPreviewActivity.this.getString(R.string.preview_print_item3_replace), "" + mPrintCount));
                                    dialog.cancel();
                                }
                              });
                            AlertDialog alertDialog =  builder.show();
                            alertDialog.setCanceledOnTouchOutside(false);
                        }
                    }).show().setCanceledOnTouchOutside(false);
            break;
        case R.id.PrintPreview4:
            // The side choice is stored as the row number, 0 to 2.
            items = stringTableBySide();

            // ダイアログを表示
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item4))
                    .setSingleChoiceItems(items, mPrintSide, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPrintSide = which;

                            final TextView tv = (TextView) findViewById(R.id.txtRyoumenKatamen);
                            tv.setText(stringTableBySide()[mPrintSide]);

                            // とじしろが選択できない場合は先頭の値に戻す
                            if (getBindingIndex() == -1) {
                                // The binding list depends on the side. Example: switching to side
                                // 2 leaves only UPPEREDGE, so a LEFTEDGE setting is not found,
                                // getBindingIndex returns -1, and binding becomes the first entry
                                // of the new list, UPPEREDGE.
                                mBinding = stringTableByBindingPJL()[0];
                            }

                            dialog.dismiss();
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);
            break;
        case R.id.PrintPreview8:
            // Mail previews offer only the two non-automatic modes, so dialog rows are shifted by
            // one against mColorMode. Example: mColorMode 2 checks row 1, and picking row 0 stores
            // 1, which stringTableByColorModePJL turns into COLOR. Other sources use the full
            // three-row list with an offset of 0.
            int offset = 1;

            // 項目取得(メール以外では自動を含むため先頭からの位置となる)
            if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal()) {
                items = stringTableByColorModeNoAuto();
            } else {
                items = stringTableByColorMode();
                offset = 0;
            }
            // Copied into a final local so the anonymous listener can read it.
            final int colorModeOffset = offset;

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item8))
                    .setSingleChoiceItems(items, mColorMode - colorModeOffset, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mColorMode = which + colorModeOffset;

                            TextView tv1 = (TextView) findViewById(R.id.txtColorMode);
                            tv1.setText(stringTableByColorMode()[mColorMode]);

                            dialog.dismiss();
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);
            break;
        case R.id.PrintPreview9:
            // A new paper size is checked against the current side, staple, stapleless and punch
            // settings. Any conflict shows an error and keeps the old size, so the user has to
            // change the conflicting setting first.
            items = stringTableByPaperSize();

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item9))
                    .setSingleChoiceItems(items, mPaperSize, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // 両面印刷の確認
                            if ((isEnabledSideByPaperSize(which) == false) && (mPrintSide != 0)) {
                                // Example: choosing index 0, A3WIDE, while mPrintSide is 1 is
                                // refused, because isEnabledSideByPaperSize rejects index 0.
                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                        SplitBasePrintPreviewActivity.this);

                                // ダイアログを閉じる
                                dialog.dismiss();
                                return;
                            }

                            // ステープルの確認
                            if ((isEnabledStaple12ByPaperSize(which) == false)
                                    && ("STAPLELEFT".equals(mStaple) || "STAPLEBOTH".equals(mStaple))) {
                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                        SplitBasePrintPreviewActivity.this);

                                // ダイアログを閉じる
                                dialog.dismiss();
                                return;
                            }

                            if ((isEnabledStaplelessByPaperSize(which) == false)
                                    && "STAPLELESS".equals(mStaple)) {
                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                        SplitBasePrintPreviewActivity.this);

                                // ダイアログを閉じる
                                dialog.dismiss();
                                return;
                            }

                            // Punch is allowed only for the sizes isEnabledPunchByPaperSize
                            // accepts, so a punch setting other than NONE blocks every other size.
                            // Example: with TWO set, index 3, A5, is refused.
                            if ((isEnabledPunchByPaperSize(which) == false) && ("NONE".equals(mPunch) == false)) {
                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                        SplitBasePrintPreviewActivity.this);

                                // ダイアログを閉じる
                                dialog.dismiss();
                                return;
                            }

                            // Committed only after every check has passed.
                            mPaperSize = which;

                            TextView tv = (TextView) findViewById(R.id.txtYoushiSize);
                            tv.setText(stringTableByPaperSize()[mPaperSize]);

                            // Envelope and postcard sizes force the matching media type, since
                            // stringTableByMediaTypePJL holds that entry only for those sizes. For
                            // other sizes, a media type no longer in the list, such as ENVELOPE
                            // after switching to A4, falls back to DEFAULTMEDIATYPE.
                            if (isEnvelope(mPaperSize)) {
                                mMediaType = "ENVELOPE";
                                TextView tvmediatype = (TextView) findViewById(R.id.txtMediaType);
                                tvmediatype.setText(getMediaTypeDisplayValue());
                            } else if (isPostCard(mPaperSize)) {
                                mMediaType = "POSTCARD";
                                TextView tvmediatype = (TextView) findViewById(R.id.txtMediaType);
                                tvmediatype.setText(getMediaTypeDisplayValue());
                            } else if (getMediaTypeIndex() == -1) {
                                // 現在のメディアタイプが選択できない場合はデフォルトに戻す
                                mMediaType = "DEFAULTMEDIATYPE";
                                TextView tvmediatype = (TextView) findViewById(R.id.txtMediaType);
                                tvmediatype.setText(getMediaTypeDisplayValue());
                            }

                            // Side controls are re-enabled from the new paper size and the current
                            // media type together.
                            View viewside = findViewById(R.id.PrintPreview4);
                            viewside.setEnabled(isEnabledSide());
                            View viewsideside = findViewById(R.id.txtRyoumenKatamen);
                            viewsideside.setEnabled(isEnabledSide());
                            View viewsideRightMark = findViewById(R.id.txtPreviewItem4LowerArrow);
                            viewsideRightMark.setEnabled(isEnabledSide());

                            // ダイアログを閉じる
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);
            break;
        case R.id.addimage:
            onClickDetailAddImage();
            break;
        case R.id.delimage:
            onClickDetailDelImage();
            break;
        // The system Wi-Fi settings screen returns as WIFI_SETTING, which refreshes the SSID
        // label.
        case R.id.PrintPreview12:
            // Wi-Fi設定画面を表示する
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), WIFI_SETTING);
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
        case R.id.PrintPreview18:
            onClickDetailCompletion();
            break;
        default:
            break;
        }
    }

    /**
     * Adds pages through the source's own screen: Web previews reopen WebViewActivity on webUrl,
     * and mail previews open InboxActivity. Both receive the preview directory with a trailing
     * slash, or null when there is no file yet, and NEWADDFLG true when no page exists. Other
     * display types do nothing.
     */
    void onClickDetailAddImage() {

        if (displayID == Common.DISPLAYID_TYPE.WEB.ordinal()) {

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.setData(Uri.parse(webUrl));
            String addFilePath = null;
            if (mFilePath != null) {
                addFilePath = mFilePath.getParent();
                if (!addFilePath.endsWith("/")) {
                    addFilePath += "/";
                }
            }

            intent.putExtra("ADDFILEPATH", addFilePath);
            intent.putExtra("NEWADDFLG", mPrintMaxPageReal > 0 ? false : true);
            intent.putExtra("URLRECEIVE", isUrlReceive);
            startActivityForResult(intent, REQUEST_WEB);

        } else if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal()) {
            Intent intent = new Intent(this, InboxActivity.class);
            String addFilePath = null;
            if (mFilePath != null) {
                addFilePath = mFilePath.getParent();
                if (!addFilePath.endsWith("/")) {
                    addFilePath += "/";
                }
            }
            intent.putExtra("ADDFILEPATH", addFilePath);
            intent.putExtra("NEWADDFLG", mPrintMaxPageReal > 0 ? false : true);
            startActivityForResult(intent, REQUEST_EMAIL);
        }
    }

    /**
     * The delete screen receives the current file and returns as REQUEST_DELETE with the file to
     * show next.
     */
    private void onClickDetailDelImage() {
        Intent intent = new Intent(this, SplitDeleteImageActivity.class);
        intent.setData(Uri.fromFile(mFilePath));
        startActivityForResult(intent, REQUEST_DELETE);
    }

    /**
     * Print release and retention hold exclude each other. Turning print release on clears hold,
     * authentication and password, and updateUIByMfpCapable then refreshes both rows.
     */
    private void onClickDetailPrintRelease() {

        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View txtEntryView = inflater.inflate(R.layout.printrelease_dialog, null);
        final CheckBox chkOnOff = (CheckBox)txtEntryView.findViewById(R.id.printreleasedialog_onoff);
        chkOnOff.setChecked(mIsPrintRelease);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getText(R.string.preview_print_item16));
        alert.setIcon(android.R.drawable.ic_menu_more);
        alert.setView(txtEntryView);

        alert.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

            mIsPrintRelease = chkOnOff.isChecked();

            if(mIsPrintRelease) {
                mIsRetentionHold = false;
                mIsRetentionAuth = false;
                mRetentionPassword = "";
            }
            updateUIByMfpCapable();

        }});

        alert.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

        }});

        AlertDialog dialog = alert.create();
        dialog.show();
        // 範囲外でタッチ時クローズしない
        dialog.setCanceledOnTouchOutside(false);

        // Adjust the width of the dialog
        Common.setWidthOfAlertDialog(dialog);
    }

    /**
     * Performs processing of When you press the completion button.
     */
    private void onClickDetailCompletion() {
        // Finishing dialog with three buttons, each opening a list. Changes go to the working
        // indexes and reach mBinding, mStaple and mPunch only through OK.
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View txtEntryView = inflater.inflate(R.layout.staple_dialog, null);

        final Button btnBinding = (Button)txtEntryView.findViewById(R.id.stapledialog_binding);
        final Button btnStaple = (Button)txtEntryView.findViewById(R.id.stapledialog_staple);
        final Button btnPunch = (Button)txtEntryView.findViewById(R.id.stapledialog_punch);
        // Staple and punch rows are shown only when the last capability query reported the
        // matching hardware.
        if(getIsStapleCapable())
        {
            txtEntryView.findViewById(R.id.stapledialog_staple_top).setVisibility(View.VISIBLE);
        }
        else
        {
            txtEntryView.findViewById(R.id.stapledialog_staple_top).setVisibility(View.GONE);
        }
        if(getIsPunchCapable())
        {
            txtEntryView.findViewById(R.id.stapledialog_punch_top).setVisibility(View.VISIBLE);
        }
        else
        {
            txtEntryView.findViewById(R.id.stapledialog_punch_top).setVisibility(View.GONE);
        }

        // Display the current setting
        btnBinding.setText(getBindingDisplayValue());
        btnStaple.setText(getStapleDisplayValue());
        btnPunch.setText(getPunchDisplayValue());

        // Seeds the working indexes from the committed strings so each sub-list opens on the
        // current choice.
        mBindingTmp = getBindingIndex();
        mStapleTmp = getStapleIndex();
        mPunchTmp = getPunchIndex();

        final String[] binding_item_list = stringTableByBinding();
        final String[] staple_item_list = stringTableByStaple();
        final String[] punch_item_list = stringTableByPunch();

        // Is valid?
        btnBinding.setEnabled(binding_item_list.length > 1);
        // Staple and punch buttons need more than the none row and a media type that allows them.
        // The binding button needs more than one entry, which happens only while mPrintSide is 0
        // or 1.
        btnStaple.setEnabled(isEnabledStaple());
        btnPunch.setEnabled(isEnabledPunch());


        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getText(R.string.preview_print_item18));
        alert.setIcon(android.R.drawable.ic_menu_more);
        alert.setView(txtEntryView);

        alert.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

            // Display and PJL tables are built under the same conditions, so a working index picks
            // the matching PJL string. Example: with single and dual staples on A4, index 2 maps
            // to STAPLEBOTH.
            mBinding = stringTableByBindingPJL()[mBindingTmp];
            mStaple = stringTableByStaplePJL()[mStapleTmp];
            mPunch = stringTableByPunchPJL()[mPunchTmp];

            // The summary label covers four cases: neither, staple only, punch only, or both
            // joined by a comma.
            if ("STAPLENO".equals(mStaple) && "NONE".equals(mPunch))
            {
                ((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_disabled));
            }
            else if (!"STAPLENO".equals(mStaple) && "NONE".equals(mPunch))
            {
                ((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
            }
            else if ("STAPLENO".equals(mStaple) && !"NONE".equals(mPunch))
            {
                ((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
            }
            else
            {
                ((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple) + ", " + getString(R.string.preview_print_completion_punch));
            }



        }});

        alert.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

        }});

        AlertDialog dialog = alert.create();
        dialog.show();
        // 範囲外でタッチ時クローズしない
        dialog.setCanceledOnTouchOutside(false);

        // Adjust the width of the dialog
        Common.setWidthOfAlertDialog(dialog);

        // Binding

        btnBinding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item18));

            alert.setSingleChoiceItems(binding_item_list, mBindingTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        // Only the working index and the button text change here; OK on the outer
                        // dialog commits them.
                        mBindingTmp = whichButton;
                        btnBinding.setText(binding_item_list[mBindingTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });

        // Staple

        btnStaple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item18));

            alert.setSingleChoiceItems(staple_item_list, mStapleTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        mStapleTmp = whichButton;
                        btnStaple.setText(staple_item_list[mStapleTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });

        // Punch

        btnPunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item18));

            alert.setSingleChoiceItems(punch_item_list, mPunchTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        mPunchTmp = whichButton;
                        btnPunch.setText(punch_item_list[mPunchTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * Performs processing of When you press the Media type button.
     */
    private void onClickDetailMediaType() {
        // The list and the checked row are computed once when the dialog opens; the list has an
        // extra envelope or postcard row only for those paper sizes.
        final String[] mediatype_item_list = stringTableByMediaType();
        int mediaTypeIndex = getMediaTypeIndex();
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_menu_more)
            .setTitle(getText(R.string.preview_print_item15))
            .setSingleChoiceItems(
                mediatype_item_list,
                mediaTypeIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

					// Each media type is checked against the current settings, as the paper size
					// dialog does. LABELS, TRANSPARENCY, ENVELOPE and POSTCARD cannot be chosen
					// while two-sided printing is set.
					if(!isEnabledSideByMediaType(which) && mPrintSide != 0)
					{
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
								SplitBasePrintPreviewActivity.this);
						dialog.dismiss();
						return;
					}

					// BOND and the types above cannot be chosen while any staple is set;
					// PREPUNCHED together with LABELS, TRANSPARENCY, ENVELOPE and POSTCARD cannot
					// be chosen while a punch is set.
					if (!isEnabledStapleByMediaType(which) && !"STAPLENO".equals(mStaple))
					{
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
								SplitBasePrintPreviewActivity.this);
						dialog.dismiss();
						return;
					}
					if (!isEnabledPunchByMediaType(which) && !"NONE".equals(mPunch))
					{
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
								SplitBasePrintPreviewActivity.this);
						dialog.dismiss();
						return;
					}

					// Stores the PJL string of the same row, which relies on the display and PJL
					// media tables keeping the same order and length.
					mMediaType = stringTableByMediaTypePJL()[which];
					((TextView)findViewById(R.id.txtMediaType)).setText(mediatype_item_list[which]);
					// Two-sided controls follow the new media type; for example, choosing LABELS
					// disables them.
					final View PrintPreview4 = findViewById(R.id.PrintPreview4);
					PrintPreview4.setEnabled(isEnabledSide());
					final View txtRyoumenKatamen = findViewById(R.id.txtRyoumenKatamen);
					txtRyoumenKatamen.setEnabled(isEnabledSide());
					final View txtPreviewItem4LowerArrow = findViewById(R.id.txtPreviewItem4LowerArrow);
					txtPreviewItem4LowerArrow.setEnabled(isEnabledSide());

					dialog.dismiss();
                    }
                }).setNegativeButton(
                getText(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show().setCanceledOnTouchOutside(false);

    }

    /**
     * Performs processing of When you press the Nup button.
     */
    private void onClickDetailNup() {
        // N-up dialog: a main mode button plus order buttons for 2-up and 4-up, edited through
        // working copies and committed on OK.
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View txtEntryView = inflater.inflate(R.layout.nup_dialog, null);

        final Button btnNup = (Button)txtEntryView.findViewById(R.id.nupdialog_nup);
        final LinearLayout seqGroup = (LinearLayout)txtEntryView.findViewById(R.id.nupdialog_seqgroup);
        final Button btn2upSeq = (Button)txtEntryView.findViewById(R.id.nupdialog_2upseq);
        final Button btn4upSeq = (Button)txtEntryView.findViewById(R.id.nupdialog_4upseq);


        // Display the current setting
        btnNup.setText(stringTableByNup()[mNup]);
        // isVertical is inherited. For a non-vertical preview, the 2-up button shows a fixed
        // top-to-bottom label and is disabled when 2-up is selected, while m2upSeq itself keeps
        // its value.
        if(isVertical){
            btn2upSeq.setText(stringTableBy2upSeq()[m2upSeq]);
        }else{
            btn2upSeq.setText(getString(R.string.preview_print_2up_toptobottom));
        }
        btn4upSeq.setText(stringTableBy4upSeq()[m4upSeq]);

        // Order buttons follow the mode. None keeps the group invisible but still laid out, 2-up
        // shows only the 2-up order button, and 4-up shows only the 4-up one.
        if(mNup == 0){
                seqGroup.setVisibility(View.INVISIBLE);
                btn2upSeq.setVisibility(View.VISIBLE);
                btn4upSeq.setVisibility(View.GONE);
        }else if(mNup == 1){
                seqGroup.setVisibility(View.VISIBLE);
                btn2upSeq.setVisibility(View.VISIBLE);
            btn2upSeq.setEnabled(isVertical);
                btn4upSeq.setVisibility(View.GONE);
        }else{
                seqGroup.setVisibility(View.VISIBLE);
                btn2upSeq.setVisibility(View.GONE);
                btn4upSeq.setVisibility(View.VISIBLE);
        }

        mNupTmp = mNup;
        m2upSeqTmp = m2upSeq;
        m4upSeqTmp = m4upSeq;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getText(R.string.preview_print_item14));
        alert.setIcon(android.R.drawable.ic_menu_more);
        alert.setView(txtEntryView);

        alert.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {
            // Copied back only on OK, so Cancel leaves mNup, m2upSeq and m4upSeq untouched even
            // after the sub-lists changed the working copies.
            mNup = mNupTmp;
            m2upSeq = m2upSeqTmp;
            m4upSeq = m4upSeqTmp;
            ((TextView)findViewById(R.id.txtNup)).setText(stringTableByNup()[mNup]);
        }});

        alert.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

        }});

        AlertDialog dialog = alert.create();
        dialog.show();
        // 範囲外でタッチ時クローズしない
        dialog.setCanceledOnTouchOutside(false);

        // Adjust the width of the dialog
        Common.setWidthOfAlertDialog(dialog);

        final String[] nup_item_list = stringTableByNup();

        btnNup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item14));

            alert.setSingleChoiceItems(nup_item_list, mNupTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        // Changing the mode inside the dialog switches the visible order button at
                        // once, using the same three cases as when the dialog opens.
                        mNupTmp = whichButton;
                        btnNup.setText(stringTableByNup()[mNupTmp]);

                        if(mNupTmp == 0){
                                seqGroup.setVisibility(View.INVISIBLE);
                                btn2upSeq.setVisibility(View.VISIBLE);
                                btn4upSeq.setVisibility(View.GONE);
                        }else if(mNupTmp == 1){
                                seqGroup.setVisibility(View.VISIBLE);
                                btn2upSeq.setVisibility(View.VISIBLE);
                            btn2upSeq.setEnabled(isVertical);
                                btn4upSeq.setVisibility(View.GONE);
                        }else{
                                seqGroup.setVisibility(View.VISIBLE);
                                btn2upSeq.setVisibility(View.GONE);
                                btn4upSeq.setVisibility(View.VISIBLE);
                        }

                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });


        final String[] twoUp_item_list = stringTableBy2upSeq();

        btn2upSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item14));

            alert.setSingleChoiceItems(twoUp_item_list, m2upSeqTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        m2upSeqTmp = whichButton;
                        btn2upSeq.setText(stringTableBy2upSeq()[m2upSeqTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });

        final String[] fourUp_item_list = stringTableBy4upSeq();

        btn4upSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item14));

            alert.setSingleChoiceItems(fourUp_item_list, m4upSeqTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        m4upSeqTmp = whichButton;
                        btn4upSeq.setText(stringTableBy4upSeq()[m4upSeqTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });

    }

    /**
     * オプション保留.
     */
    private void onClickDetailRetention()
    {
        // Retention dialog. Hold enables the authentication box, and authentication enables the
        // password field; unchecking hold disables both, whatever the authentication state.
        LayoutInflater factory = Common.getLayoutInflaterByVersion(this);
        final View textEntryView = factory.inflate(R.layout.retention_dialog, null);
        final TextView tvError = (TextView) textEntryView.findViewById(R.id.retentiondialog_textview);
        final CheckBox chkHold = (CheckBox) textEntryView.findViewById(R.id.retentiondialog_ishold);
        final CheckBox chkAuth = (CheckBox) textEntryView.findViewById(R.id.retentiondialog_auth);
        final EditText edtPassword = (EditText) textEntryView.findViewById(R.id.retentiondialog_password);
        // 選択項目を設定する
        chkHold.setChecked(mIsRetentionHold);
        chkAuth.setChecked(mIsRetentionAuth);
        edtPassword.setText(mRetentionPassword);
        // 初期の入力ボックスの状態を設定する
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Initial enablement mirrors the committed values: with hold off, authentication and
        // password are disabled even when mIsRetentionAuth is true.
        if (mIsRetentionHold == true) {
            chkAuth.setEnabled(true);
            Common.setEditTextEnabled(edtPassword, mIsRetentionAuth, imm);
        }
        else {
            chkAuth.setEnabled(false);
            Common.setEditTextEnabled(edtPassword, false, imm);
        }

        // 保留のチェックボックスが押されたか
        chkHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, chkAuth.isChecked(), imm);
                }
                else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }
        });
        // ユーザー認証のチェックボックスが押されたか
        chkAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling authentication changes the password field only while hold is checked;
                // without hold, both stay disabled.
                if (chkHold.isChecked() == true) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, isChecked, imm);
                }
                else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }
        });

        // 詳細設定
        // OKボタンは入力チェックに成功した場合のみ閉じ、失敗した場合はエラーを表示する

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getText(R.string.preview_print_item13));
        ad.setIcon(android.R.drawable.ic_menu_more);
        ad.setView(textEntryView);
        // A null listener still creates the OK button. After show(), its click handler is
        // replaced, so a failed check can return without closing the dialog.
        ad.setPositiveButton(R.string.ok_msg, null);
        ad.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dlg = ad.create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 入力チェック
                if (chkHold.isChecked() == true && chkAuth.isChecked() == true) {
                    // パスワードがない
                    if (edtPassword.getText().toString().length() == 0) {
                        // Checks run only when both hold and authentication are checked. Example:
                        // an empty password reports a required-field error, 1234 fails the 5 to 8
                        // length check measured by Common.lenB, and 12a45 fails the digits-only
                        // check.
                        String ms = String.format(getString(R.string.MSG_REQUIRED_ERR),
                                getString(R.string.preview_print_retention_password));
                        tvError.setText(ms);
                        return;
                    }
                    // パスワードが５バイトより短い、もしくは８バイトより長い
                    if (8 < Common.lenB(edtPassword.getText().toString())
                            || 5 > Common.lenB(edtPassword.getText().toString())) {
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                getString(R.string.preview_print_retention_password),
                                getString(R.string.SUBMSG_RETENTIONPASSWORD_LEN_ERR));
                        tvError.setText(ms);
                        return;
                    }
                    // パスワードが数字以外を含む
                    if (0 < edtPassword.getText().toString().length()
                            && !edtPassword.getText().toString().matches("^[0-9]+$")) {
                        String ms = String.format(getString(R.string.MSG_CHAR_TYPE_ERR),
                                getString(R.string.preview_print_retention_password),
                                getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
                        tvError.setText(ms);
                        return;
                    }
                }
                // チェック通ったので適用しクローズ
                mIsRetentionHold = chkHold.isChecked();
                mIsRetentionAuth = chkAuth.isChecked();
                mRetentionPassword = edtPassword.getText().toString();
                // 保留設定されていたら、プリントリリースを否とする
                if (mIsRetentionHold == true) {
                    // Turning hold on switches print release off, the reverse of the rule in the
                    // print release dialog.
                    mIsPrintRelease = false;
                }
                updateUIByMfpCapable();
                dlg.dismiss();
            }
        });
    }

    /**
     * 印刷範囲設定
     */
    private void onClickDetailRange()
    {
        LayoutInflater factory = Common.getLayoutInflaterByVersion(this);
        final View textEntryView = factory.inflate(R.layout.rangeinput_dialog, null);
        final TextView tvError = (TextView) textEntryView.findViewById(R.id.rangeinputdialog_textview);
        final RadioGroup rdog = (RadioGroup) textEntryView.findViewById(R.id.rangeinputdialog_rangegroup);
        final Button btnFrom = (Button) textEntryView.findViewById(R.id.rangeinputdialog_rangefrom);
        final Button btnTo = (Button) textEntryView.findViewById(R.id.rangeinputdialog_rangeto);
        final EditText edtDirect = (EditText) textEntryView.findViewById(R.id.rangeinputdialog_directrange);
        // 初期ステート設定
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The three radio options decide which inputs are live: all pages disables everything,
        // range input enables the From and To buttons, and direct input enables only the text
        // field.
        rdog.check(mChoicePrintRange);
        if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
            btnFrom.setEnabled(false);
            btnTo.setEnabled(false);
            Common.setEditTextEnabled(edtDirect, false, imm);
        }
        else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
            btnFrom.setEnabled(true);
            btnTo.setEnabled(true);
            Common.setEditTextEnabled(edtDirect, false, imm);
        }
        else { // mChoicePrintRange == R.id.rangeinputdialog_directinput
            btnFrom.setEnabled(false);
            btnTo.setEnabled(false);
            Common.setEditTextEnabled(edtDirect, true, imm);
        }

        // ラジオボタンが押された
        rdog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rangeinputdialog_rangeall) {
                    btnFrom.setEnabled(false);
                    btnTo.setEnabled(false);
                    Common.setEditTextEnabled(edtDirect, false, imm);
                }
                else if (checkedId == R.id.rangeinputdialog_rangeinput) {
                    btnFrom.setEnabled(true);
                    btnTo.setEnabled(true);
                    Common.setEditTextEnabled(edtDirect, false, imm);
                }
                else {
                    btnFrom.setEnabled(false);
                    btnTo.setEnabled(false);
                    Common.setEditTextEnabled(edtDirect, true, imm);
                }
            }
        });

        // 選択項目を設定する
        btnFrom.setText(Integer.toString(mPrintRangeFrom));
        btnTo.setText(Integer.toString(mPrintRangeTo));
        edtDirect.setText(mPrintRangeDirect);

        // 詳細設定
        // OKボタンは入力チェックに成功した場合のみ閉じ、失敗した場合はエラーを表示する

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getText(R.string.preview_print_item11));
        ad.setIcon(android.R.drawable.ic_menu_more);
        ad.setView(textEntryView);
        // Same OK-button arrangement as the retention dialog: errors are written to tvError and
        // the dialog stays open.
        ad.setPositiveButton(R.string.ok_msg, null);
        ad.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dlg = ad.create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_rangeinput) {
                    // From and To are button texts that only the pickers set, so they parse as
                    // numbers. From greater than To, for example 5 to 3, is refused.
                    int from = Integer.parseInt(btnFrom.getText().toString());
                    int to = Integer.parseInt(btnTo.getText().toString());
                    if (from > to) {
                        // 範囲入力のFromが大きい
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR2),
                                getString(R.string.rangeinputdialog_rangeinput));
                        tvError.setText(ms);
                        return;
                    }
                }
                else if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_directinput) {
                    String pdiStr = getString(R.string.rangeinputdialog_directinput);
                    String pErrMsg = getString(R.string.SUBMSG_PRINTNUMBER_ERR);
                    String d = edtDirect.getText().toString().trim();
                    // Direct input is trimmed and then checked in order: blank; characters other
                    // than digits, space, comma and hyphen; numbers separated only by spaces such
                    // as 1 2; a number between two hyphens such as 1-3-5; two hyphens in a row
                    // such as 1--3; and text without any digit such as a lone comma. The first
                    // rule that matches sets the message.
                    if (d.length() == 0) {
                        //
                        // 直接入力がブランクである
                        //
                        String ms = String.format(getString(R.string.MSG_REQUIRED_ERR),
                                pdiStr);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches("^[0-9 \\,\\-]+$") == false) {
                        //
                        // 直接入力が数字とカンマとブランクとハイフンで構成されていない
                        //
                        String ms = String.format(getString(R.string.MSG_CHAR_TYPE_ERR),
                                pdiStr, pErrMsg);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches(".*[0-9]+ +[0-9]+.*") == true) {
                        //
                        // 直接入力の数字の間にブランクがある
                        //
                        String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                pdiStr, pfStr);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches(".*-+ *[0-9]+ *-+.*") == true) {
                        //
                        // 直接入力のハイフンの間に数字がある
                        //
                        String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                pdiStr, pfStr);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches(".*- *-.*") == true) {
                        //
                        // 直接入力のハイフンが連続している
                        //
                        String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                pdiStr, pfStr);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches("^[- ,]+$") == true) {
                        //
                        // 数字が存在しない
                        //
                        String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                pdiStr, pfStr);
                        tvError.setText(ms);
                        return;
                    }
                    // カンマで細かく分ける
                    String[] s = d.split(",", -1);
                    // Each comma part is split on hyphens with limit -1, so empty ends are kept: a
                    // lone hyphen gives two empty parts and is refused, while -3 and 4- are open
                    // ranges that pass.
                    for (String s1 : s) {
                        String[] sd = s1.split("-", -1);
                        if (sd.length == 2
                                && sd[0].trim().length() == 0
                                && sd[1].trim().length() == 0) {
                            //
                            // ハイフンの前後が空である
                            //
                            String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                            String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                    pdiStr, pfStr);
                            tvError.setText(ms);
                            return;
                        }
                        if (sd.length == 2
                                && sd[0].trim().length() > 0
                                && sd[1].trim().length() > 0) {
                            // Numbers that do not fit in an int fail to parse and stay at
                            // Integer.MAX_VALUE. Example: 5-3 is refused; 99999999999-2 leaves
                            // from at MAX_VALUE and is refused; 1-99999999999 leaves to at
                            // MAX_VALUE and passes.
                            int from = Integer.MAX_VALUE;
                            int to = Integer.MAX_VALUE;
                            try {
                                from = Integer.parseInt(sd[0].trim());
                            } catch (Exception e) {
                            }
                            try {
                                to = Integer.parseInt(sd[1].trim());
                            } catch (Exception e) {
                            }
                            if (from > to) {
                                //
                                // 範囲の始点が終点より大きい
                                //
                                String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                                String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                        pdiStr, pfStr);
                                tvError.setText(ms);
                                return;
                            }
                        }
                    }
                }
                // チェック通ったので適用しクローズ
                mChoicePrintRange = rdog.getCheckedRadioButtonId();
                // All pages sets the range to 1 through mPrintMaxPage and clears the direct text.
                // Direct input keeps From and To from the buttons, but printing then reads only
                // mPrintRangeDirect.
                if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                    mPrintRangeFrom = 1;
                    mPrintRangeTo = mPrintMaxPage;
                    mPrintRangeDirect = "";
                }
                else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                    mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
                    mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
                    mPrintRangeDirect = "";
                }
                else { // mChoicePrintRange == R.id.rangeinputdialog_directinput
                    mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
                    mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
                    mPrintRangeDirect = edtDirect.getText().toString().trim();
                }
                // The label then shows the option name, the From-To pair, or the direct text.
                dlg.dismiss();
                if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                    ((TextView) findViewById(R.id.txtHanni)).setText(getString(R.string.rangeinputdialog_rangeall));
                }
                else {
                    if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                        ((TextView) findViewById(R.id.txtHanni)).setText(mPrintRangeFrom + "-"
                                + mPrintRangeTo);
                    }
                    else {
                        ((TextView) findViewById(R.id.txtHanni)).setText(mPrintRangeDirect);
                    }
                }
            }
        });

        // 【重要】最初に一度だけ呼び出して、使いまわしましょう
        final String[] count_item_list = stringTableByMaxPage();

        // The pickers list pages 1 to mPrintMaxPage and check the row of the current value. Direct
        // entry takes up to two digits, maps 0 or invalid text to 1 and caps the value at
        // mPrintMaxPage. Example: with 5 pages, entering 12 stores 5.
        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item11))
                        .setSingleChoiceItems(
                                count_item_list,
                                Integer.parseInt(btnFrom.getText().toString()) - 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        btnFrom.setText(Integer.toString(which + 1));
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // 何もしない
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
                                        editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
                                        editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                                        editView.setText(btnFrom.getText().toString());
                                        Dialog dialog2 = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(getText(R.string.preview_print_item11))
                                                .setNegativeButton(getText(R.string.cancel_msg),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .setPositiveButton(getText(R.string.ok_msg),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        // 不正な入力や0の場合は1とする
                                                        int num = 1;
                                                        try {
                                                            int parsed = Integer.parseInt(editView.getText().toString());
                                                            if (parsed != 0)
                                                            {
                                                                num = parsed > mPrintMaxPage ? mPrintMaxPage : parsed;
                                                            }
                                                        }
                                                        catch (NumberFormatException e) {
                                                        }
                                                        btnFrom.setText(Integer.toString(num));
                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();
                                        dialog2.setCanceledOnTouchOutside(false);
                                    }
                                }
                        ).show();
                dialog.setCanceledOnTouchOutside(false);
            }
        });
        // Same picker as From, applied to the To button.
        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new AlertDialog.Builder(
                        SplitBasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item11))
                        .setSingleChoiceItems(
                                count_item_list,
                                Integer.parseInt(btnTo.getText().toString()) - 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        btnTo.setText(Integer.toString(which + 1));
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
                                        editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
                                        editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                                        editView.setText(btnTo.getText().toString());
                                        Dialog dialog2 = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(getText(R.string.preview_print_item11))
                                                .setNegativeButton(getText(R.string.cancel_msg),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .setPositiveButton(getText(R.string.ok_msg),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        // 不正な入力や0の場合は1とする
                                                        int num = 1;
                                                        try {
                                                            int parsed = Integer.parseInt(editView.getText().toString());
                                                            if (parsed != 0)
                                                            {
                                                                num = parsed > mPrintMaxPage ? mPrintMaxPage : parsed;
                                                            }
                                                        }
                                                        catch (NumberFormatException e) {
                                                        }
                                                        btnTo.setText(Integer.toString(num));
                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();
                                        dialog2.setCanceledOnTouchOutside(false);
                                    }
                                }
                        ).show();
                dialog.setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * PS無し、かつN-UPしていない場合の印刷確認.
     */
    private void startPrintTaskForNoPsNoNUp() {
        // Asks the user to confirm printing without N-up, since sendDataToPrinter sends nup 0 for
        // every non-PDF job and the TIFF merge takes no N-up input. Its only caller is the
        // startSNMP worker, so the dialog is built inside mHandler.post on the UI thread.
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            adb.setMessage(getString(R.string.MSG_NUP_NON_CONFIRM));
            adb.setCancelable(false);

            adb.setPositiveButton(getString(R.string.ok_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SplitBasePrintPreviewActivity.this.startPrintTask(Common.FILE_TYPE.TIFF);
                        }
                    });
            adb.setNegativeButton(
                    getString(R.string.cancel_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Cancel ends the flow here: the progress dialog is closed, and the
                            // network switch and NFC state are restored as the other exit paths
                            // do.
                            mProgressDialog.dismiss();
                            setAutoSwitchDefaultNetworkFalse();

                            // NFC連携の拒否を解除する
                            if (!mSetDenyNfc) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }
                    });

            adb.create();
            adb.show().setCanceledOnTouchOutside(false);
            }
        });
    }
    
    /**
     * Starts a print job in the background: collects the preview images, builds the
     * output file, sends it to the printer and updates the progress dialog.
     */
    private void startPrintTask(Common.FILE_TYPE _fileType) {
        // Stores the type, resets the cancel flag and result message, wires up the progress
        // dialog, then starts a thread that builds and sends the file. The dismiss listener set
        // here reports the outcome, so each return path of that thread ends by dismissing
        // mProgressDialog.
        fileType = _fileType;
        final AlertDialog.Builder adb=new AlertDialog.Builder(this);
        String strip = getSelectedPrinterData().getipAdd();

        isCanceled = false;
        mResultMsg = getString(R.string.MSG_PRINT_COMPLETE);

        Log.i("File", "@@@@ File Name:" + mFilePath.getAbsolutePath() );

        //キャンセルされたとき
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,(CharSequence)getString(R.string.cancel_msg),(DialogInterface.OnClickListener)null);
        // Setting the button with a null listener and then replacing its View listener stops a
        // click from closing the dialog. The handler only sets isCanceled, swaps the message and
        // hides the button; the worker acts on the flag at its next check.
        mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isCanceled = true;
                mResultMsg = getString(R.string.MSG_PRINT_CANCEL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                mProgressDialog.setMessage(getString(R.string.MSG_PRINT_DISCONNECT));
            }
        });

        // Dismissal is the single place where the outcome is reported: unless the job was
        // cancelled, mResultMsg is shown and its OK finishes with RESULT_OK; a cancel shows the
        // cancel message instead. The network switch is undone in both cases.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (! isCanceled) {
                    adb.setMessage(mResultMsg);
                    adb.setCancelable(false);
                    adb.setPositiveButton(getString(R.string.ok_msg),(DialogInterface.OnClickListener)null);
                    // The second setPositiveButton replaces the first, so only the finishing
                    // listener remains.
                    adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent backIntent = getIntent();
                            setResult(Activity.RESULT_OK, backIntent);
                            finish();
                        }
                    });
                    adb.create();
                    AlertDialog alertDialog = adb.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                } else {
                    Common.showSimpleAlertDialog(R.string.MSG_PRINT_CANCEL, SplitBasePrintPreviewActivity.this);
                }
                setAutoSwitchDefaultNetworkFalse();
            }
        });

        // Shows the waiting text and the cancel button on the UI thread, then sleeps one second on
        // the calling thread.
        updateMessageDisconnectable();

        //印刷処理開始
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageProcessing ip = new ImageProcessing();
                /* ネイティブコードへの入力用 */
                List<String> inFilePath = new ArrayList<String>();
                List<String> inPrintFilePath = new ArrayList<String>();
                StringBuilder outFilePath = new StringBuilder();

                // Default order for one page per sheet; replaced below when N-up is set.
                ImageProcessing.nupOrder nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                /* 用紙サイズ指定パラメータを生成 */
                ImageProcessing.paperSize paperSizeParam = ImageProcessing.paperSize.values()[mPaperSize];
                int pageCount;
                String imagefilepath = "";
                String filepathHeader = mFilePath.getParent();
                if (!filepathHeader.endsWith("/"))
                {
                    filepathHeader += "/";
                }

                /* 埋め込みページ数を取得 */
                for (pageCount = 0; pageCount < 999; pageCount++) {
                    // Collects preview_001.jpg onwards until a file is missing, using the same
                    // naming and stop rule as createImageView.
                    String strCount = Integer.toString(pageCount + 1);
                    if (strCount.length() == 1) {
                        strCount = "00" + strCount;
                    }
                    else if (strCount.length() == 2) {
                        strCount = "0" + strCount;
                    }
                    imagefilepath = filepathHeader + String.format("preview_%s.jpg", strCount);
                    File filex = new File(imagefilepath);
                    if(filex.exists()){
                        //ファイルがあれば数をカウント
                        inFilePath.add(imagefilepath);
                    } else {
                        break;
                    }
                }


                /* 印刷範囲指定を確認 */
                for (int layCount = 0; layCount < inFilePath.size(); layCount++) {
                    // printCount is how many times this page is added to the job: 1 for all pages,
                    // 0 or 1 for a From-To range, and for direct input one per matching comma
                    // part, so 2,2 prints page 2 twice.
                    int printCount = 0;
                    if (mChoicePrintRange == R.id.rangeinputdialog_rangeall){
                        printCount = 1;
                    } else {
                        // Example for the range 2 to 4: page 1 is below From and page 5 above To,
                        // so both get 0; pages 2 to 4 get 1.
                        if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput){
                            /* ページ範囲指定を確認 */
                            if(mPrintRangeFrom > (layCount + 1)){
                                printCount = 0;
                            } else
                            if((layCount + 1) > mPrintRangeTo){
                                printCount = 0;
                            } else {
                                printCount = 1;
                            }

                        } else {
                            /* ダイレクト指定をカンマ"," ， ハイフン"-"で区切って判定する */
                            String[] text = mPrintRangeDirect.split(",", -1);
                            // Direct input example 1-3,5 with 6 pages: page 2 matches 1-3, page 5
                            // matches 5, and pages 4 and 6 match nothing.
                            for (String value : text) {
                                String[] range = value.split("-", -1);
                                if (range.length == 1) {
                                    // A single number that fails to parse stays at MAX_VALUE and
                                    // never equals a page number.
                                    int first = Integer.MAX_VALUE;   // エラーの場合この値は無視される　＝　印刷されない
                                    if (range[0].trim().length() > 0) {
                                        try {
                                            first = Integer.parseInt(range[0].trim());
                                        } catch(Exception exp1) {
                                        }
                                    }
                                    if (first == (layCount + 1)){
                                        printCount++;
                                    }

                                } else {
                                    // An empty start means page 1 and an empty end means
                                    // mPrintMaxPage, so -3 covers 1 to 3 and 4- covers 4 to the
                                    // last page.
                                    int first = 1;
                                    int last = mPrintMaxPage;
                                    if (range[0].trim().length() > 0) {
                                        // A filled bound that fails to parse becomes MAX_VALUE: as
                                        // a start it excludes every page, as an end it includes
                                        // every page from the start onwards.
                                        first = Integer.MAX_VALUE;   // エラーの場合この値は無視される　＝　印刷されない
                                        try {
                                            first = Integer.parseInt(range[0].trim());
                                        } catch(Exception exp2) {
                                        }
                                    }
                                    if (range[1].trim().length() > 0) {
                                        last = Integer.MAX_VALUE;
                                        try {
                                            last = Integer.parseInt(range[1].trim());
                                        } catch(Exception exp3) {
                                        }
                                    }
                                    if (first <= (layCount + 1) && (layCount + 1) <= last){
                                        printCount++;
                                    }
                                }
                            }
                        }
                    }
                    for (int page = 0; page < printCount; page ++) {
                        inPrintFilePath.add(inFilePath.get(layCount));
                    }

                }

                // pageCount is reused as images per sheet for mergeJpegToPdf: 2 for 2-up, 4 for
                // 4-up and 1 otherwise. m2upSeq 1 selects RIGHT_TO_LEFT; m4upSeq 1 to 3 select the
                // other three 4-up orders, and 0 keeps UPPERLEFT_TO_RIGHT.
                if (mNup == 1) {
                    if (m2upSeq == 1) {
                        nupOrder = ImageProcessing.nupOrder.RIGHT_TO_LEFT;
                    } else {
                        nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                    }
                    pageCount = 2;
                } else if (mNup == 2) {
                    if (m4upSeq == 1) {
                        nupOrder = ImageProcessing.nupOrder.UPPERLEFT_TO_BOTTOM;
                    } else if (m4upSeq == 2) {
                        nupOrder = ImageProcessing.nupOrder.UPPERRIGHT_TO_LEFT;
                    } else if (m4upSeq == 3) {
                        nupOrder = ImageProcessing.nupOrder.UPPERRIGHT_TO_BOTTOM;
                    } else {
                        nupOrder = ImageProcessing.nupOrder.UPPERLEFT_TO_RIGHT;
                    }
                    pageCount = 4;
                } else {
                    pageCount = 1;
                }
                

                /* ネイティブへ出力するファイル名を決定 */
                File outfile;

                /* TIFF出力の場合 */
                if (fileType == Common.FILE_TYPE.TIFF) {
                    // Both formats are written to a fixed name in the temporary scan folder, which
                    // is why a file left by an earlier job is deleted first.
                    outfile = new File(PathConstants.DIR_SCANDATA_TEMP, "PrintData.tiff");
                } else {
                    outfile = new File(PathConstants.DIR_SCANDATA_TEMP, "PrintData.pdf");
                }

                // An empty selection, for example a direct range naming only pages past the end,
                // skips file creation and reports the file error.
                if(inPrintFilePath.size() > 0) {
                    /* 一時フォルダを作成する */
                    File folder = new File(PathConstants.DIR_SCANDATA_TEMP);
                    if(!folder.exists()){
                        try {
                            FileControl.makeDir(folder);
                        } catch (Exception e) {
                        }
                    }

                    /* フォルダ内に印刷データファイルが存在する場合、削除する */
                    if (outfile.exists()) {
                        try {
                            FileControl.delete(outfile);
                        } catch (Exception e) {
                        }
                    }

                    outFilePath.append(outfile.getAbsolutePath());

                    int ret = 0;
                    if (fileType == Common.FILE_TYPE.TIFF){
                        // The TIFF merge receives, for each selected image, a fixed 200 dpi, the
                        // decoded width and height, an all-ones array and the file size in bytes.
                        int[] bitArray = new int[inPrintFilePath.size()];
                        for (int i = 0; i < bitArray.length; i++) {
                            bitArray[i] = 1;
                        }
                        /* TIFF出力 */
                        ret = ip.mergeTiffBinalyToMultiPageTiff(inPrintFilePath,
                                                                7,
                                                                getDpiArray(inPrintFilePath),
                                                                getBitmapFactoryOptionsWidthArray(inPrintFilePath, true),
                                                                getBitmapFactoryOptionsWidthArray(inPrintFilePath, false),
                                                                bitArray,
                                                                getFileLengthArray(inPrintFilePath),
                                                                outFilePath.toString());

                    } else {
                        int[] optimize = new int[inPrintFilePath.size()];
                        for (int i = 0; i < optimize.length; i++) {
                            optimize[i] = 0;
                        }
                        // The PDF merge receives the image list, images per sheet, the order
                        // ordinal and the paper size ordinal; paperSizeParam comes from indexing
                        // ImageProcessing.paperSize.values() with the same mPaperSize used for
                        // stringTableByPaperSize.
                        ret = ip.mergeJpegToPdf(inPrintFilePath, outFilePath, pageCount, nupOrder.ordinal(), false, paperSizeParam.ordinal(), optimize);
                    }
                    // A negative return from either merge counts as failure.
                    if (ret < 0) {
                        /* ファイル作成に失敗 */
                        mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
                        mProgressDialog.dismiss();
                        if(!mSetDenyNfc){
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                        return;
                    }

                    String strpath = outFilePath.toString();
                    String strnm = new File(outFilePath.toString()).getName();

                    /* キャンセルされていれば印刷の処理を行わない */
                    if (isCanceled) {
                        // A cancel pressed during the merge takes effect here, before any
                        // connection is opened, and the output file is removed.
                        if (outfile.exists()) {
                            try {
                                FileControl.delete(outfile);
                            } catch (Exception e) {
                            }
                        }
                        mProgressDialog.dismiss();
                        if(!mSetDenyNfc){
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                        return;
                    }

                    // updateMessage sleeps one second after posting, so each status text stays on
                    // screen at least that long.
                    updateMessage(getString(R.string.MSG_PRINT_CONNECT));

                    /* プリンタにデータ送信 */
                    sendDataToPrinter(strip, "anonymous", "", strpath, strnm, strnm);

                    /* 印刷データファイルを削除する */
                    if (outfile.exists()) {
                        try {
                            FileControl.delete(outfile);
                        } catch (Exception e) {
                        }
                    }

                } else {
                    /* 入力ファイル無し */
                    mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
                    mProgressDialog.dismiss();
                    if(!mSetDenyNfc){
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                    return;
                }
                // Closing the dialog triggers the result message; NFC is allowed again only if
                // this flow denied it.
                mProgressDialog.dismiss();
                if(!mSetDenyNfc){
                    NFCAcceptedDialogActivity.setDenyNfc(false);
                }
            }
        }).start();

    }

	/**
	 * Wraps the merged file with PJL and sends it. The print settings are read from the fields at
	 * send time. pjl.createPjlData returns the path of the PJL file, which goes out by raw socket
	 * or FTP depending on the profile. FileNotFoundException becomes the file error, any other
	 * exception the print error, and finally closes the connection and deletes that PJL file.
	 */
	private void sendDataToPrinter( final String ipaddress, final String userName, final String userPassword, final String srcPath, final String jobName, final String fileName) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore) {}
		PjlCtrl pjl = new PjlCtrl();

		SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

		String tmpPath = null;

		try {
			// isCanceled is checked before and after building the PJL file, so a cancel pressed
			// meanwhile stops before any connection.
			if (isCanceled) {
				return;
			}

			int nup = mNup;
			// N-up goes into the PJL only for PDF jobs; TIFF and null-type jobs send 0.
			if (this.fileType != Common.FILE_TYPE.PDF) {
				// NUP指定はPDFの場合のみ
				nup = 0;
			}

			int copies = mPrintCount;
			int side = mPrintSide;
			
			// Indexes become PJL strings through the tables that parallel the display lists:
			// mColorMode 1 gives COLOR, and mPaperSize 2 gives A4.
			String color = stringTableByColorModePJL()[mColorMode];
			String paperSize = stringTableByPaperSizePJL()[mPaperSize];
			boolean isCollate = profileData.getisPrintHighQuality();
			
			String ftpuName = profileData.getFtpUserName();
			String ftppswd = profileData.getFtpPassword();
			String usernumber = profileData.getuserNumber();
			String username = profileData.getuserName();
			String jobname = profileData.getjobName();

			boolean isRetentionHold = mIsRetentionHold;
			boolean isRetentionAuth = mIsRetentionAuth; // 暗証番号リクエスト
			String retentionPassword = mRetentionPassword; // パスワード

			int n2Up = m2upSeq;
			int n4Up = m4upSeq;

			boolean isRotate = this.isVertical;
			
			boolean escapeChar = profileData.getisUserNameToUserName();
			String mediaType = mMediaType;
			// Print release, staple and punch are sent as empty strings when the printer lacks the
			// feature, according to the getters near the end of the class.
			String printRelease = getPrintReleasePJL();
			String duplex = mBinding;
			String staple = getStaplePJL();
			String punch = getPunchPJL();
			//拡張PJLファイルを作成しデータに付加する。
			tmpPath = pjl.createPjlData(jobName, copies, side, color, paperSize, srcPath, isCollate, ftpuName,
					ftppswd, usernumber, username, jobname, isRetentionHold, isRetentionAuth, retentionPassword, nup, n2Up, n4Up, isRotate, this, fileName, null, escapeChar, mediaType, printRelease, "", duplex, staple, punch, false);

			if (isCanceled) {
				return;
			}

			if (profileData.getuseRawprint()) {
				sendDataToPrinterRAW(ipaddress, tmpPath);
			} else{
				sendDataToPrinterFTP(ipaddress, userName, userPassword, tmpPath);
			}

		} catch (FileNotFoundException e) {
			mResultMsg = this.getString(R.string.MSG_PRINT_FILE_ERR);
		} catch (Exception e) {
			mResultMsg = this.getString(R.string.MSG_PRINT_ERR);

		} finally {
			// 接続を切断し、一時ファイルを削除する
			try {
				// The profile is read again to close whichever transport was used. The FTP client
				// is disconnected and cleared only when it is still connected.
				if (profileData.getuseRawprint()) {
					if (mNioChannel != null) {
						updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
						mNioChannel.close();
						mNioChannel = null;
					}
				} else {
					if (mFtpClient != null) {
						if(mFtpClient.isConnected()) {
							updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
							mFtpClient.disconnect();
							mFtpClient = null;
						}
					}
				}

				// The PJL file is deleted even after a failure; startPrintTask deletes the merged
				// output file separately.
				if (tmpPath != null) {
					File fp = new File(tmpPath);
					if (fp.exists()) {
						fp.delete();
					}
				}
			} catch(Exception e) {
				Log.d("---- ERROR ---", e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * FTP印刷　データ送信
	 * @param ipaddress
	 * @param userName
	 * @param userPassword
	 * @param filepath
	 * @throws Exception
	 */
	private void sendDataToPrinterFTP(String ipaddress, String userName, String userPassword, String filepath) throws Exception {

		// FTP upload to the resolved printer address on the port stored with the selected printer.
		// Each failure before the upload sets mResultMsg and returns, leaving disconnection to the
		// finally block in sendDataToPrinter.
		SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

		// sendJobTimeout is in seconds; 60 becomes a 60000 ms socket timeout, applied after the
		// server's greeting reply is positive.
		int controlTimeout = profileData.getsendJobTimeout() * 1000;

		mFtpClient = new FTPClient();
		// The 20000 ms default timeout covers the connection. Turning remote verification off lets
		// the data connection come from a host other than the control connection's.
		mFtpClient.setDefaultTimeout(20000);
		mFtpClient.setRemoteVerificationEnabled(false);

		//ポート番号
		int ftpPort = Integer.parseInt(this.getSelectedPrinterData().getport());
		if (isCanceled) {
			return;
		}

		// Common resolves the printer address as seen from this device; a null address stops the
		// upload with the print error.
		FromOwnToMfpInetAddressInfo results = Common.getFromOwnToMfpInetAddressInfo(ipaddress);

		if (results.getMfpAddress() == null) {
			mResultMsg = getString(R.string.MSG_PRINT_ERR);
			return;
		}

		mFtpClient.connect(results.getMfpAddress(), ftpPort);
		if (isCanceled) {
			return;
		}

		// A refused connection leaves mFtpClient connected, so the caller's finally block disconnects it.
		if (!FTPReply.isPositiveCompletion(mFtpClient.getReplyCode())) {
			mResultMsg = getString(R.string.MSG_PRINT_ERR);
			Log.d("---- ERROR ---", "CONNECT ERROR!");
		} else {
			mFtpClient.setSoTimeout(controlTimeout);
			if (!mFtpClient.login(userName, userPassword)) {
				mResultMsg = getString(R.string.MSG_PRINT_ERR);
				Log.d("--------", "LOG-IN ERROR!");
			} else {
				if (isCanceled) {
					return;
				}
				updateSendMessage(getString(R.string.MSG_PRINT_FORWARD));
				// Binary mode keeps the PDF or TIFF bytes unchanged during the upload.
				mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
				mFtpClient.setDataTimeout(20000);
				FileInputStream fi = new FileInputStream(filepath);
				boolean stored;
				try {
					// The remote name is the PJL file's own name, not the fileName argument; the
					// stream is closed whether storing succeeds or not.
					stored = mFtpClient.storeFile(new File(filepath).getName(), fi);
				} finally {
					try {
						fi.close();
					} catch(IOException ignore) {}
				}
				if (!stored) {
					mResultMsg = getString(R.string.MSG_PRINT_ERR);
					Log.d("---- ERROR ---", "STORE ERROR!");
					return;
				}

				updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
				Log.d("--------", "FINISH !!!!");

				//プリンター自動選択の場合、選択中のプリンターを保存する
				if (profileData.getisMfpAutoSelect()) {
					// With automatic printer selection on, the printer used is remembered against
					// the current SSID, through the NFC-specific call when the job went to an NFC
					// or Wi-Fi Direct printer.
					PrinterDataManager mPrinterDataManager = new PrinterDataManager(pref);
					if(mPrinterData != null){
						mPrinterDataManager.setSelectedPrinter(pref, mPrinterData.getId(),Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
					} else{
						mPrinterDataManager.setSelectedPrinterByOverNfc(pref,Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
					}
				}
			}
		}
	}

	/**
	 * Raw印刷　データ送信
	 * @param ipaddress
	 * @param filepath
	 * @throws IOException
	 */
	private void sendDataToPrinterRAW(String ipaddress, String filepath) throws Exception {
		// Raw transfer over a TCP channel: the sending text and hidden cancel button are set
		// first, then the connection is opened and the file is written in 32-byte pieces.
		updateSendMessage(getString(R.string.MSG_PRINT_FORWARD));

		SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        PrinterDataManager mPrinterDataManager = null;
        ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

		//ポート番号
		int rawPort = Integer.parseInt(this.getSelectedPrinterData().getrawport());

		FromOwnToMfpInetAddressInfo results = Common.getFromOwnToMfpInetAddressInfo(ipaddress);

		// An unresolved address is thrown as IOException, which sendDataToPrinter turns into the
		// print error.
		if (results.getMfpAddress() == null) {
			throw new IOException("タイムアウトしました。");
		}

		// SocketChannel.open with an address connects in blocking mode; the channel has to be
		// switched to non-blocking before it can be registered with a Selector.
		mNioChannel = SocketChannel.open(new InetSocketAddress(results.getMfpAddress(), rawPort));
		mNioChannel.configureBlocking(false);
		Selector selector =  Selector.open();
		mNioChannel.register(selector, SelectionKey.OP_WRITE);
		int len;
		// Each chunk waits for writability up to sendJobTimeout seconds, and a select that reports
		// nothing ready counts as a timeout. Example: a 100-byte file goes out as 32, 32, 32 and 4
		// bytes, with one select per chunk.
		byte buff[] = new byte[32];
		FileInputStream fi = new FileInputStream(filepath);
		try {
			while((len = fi.read(buff)) != -1){
				if(selector.select(profileData.getsendJobTimeout()*1000) <= 0){
					throw new IOException("タイムアウトしました。");
				}
				// The selector does not clear its selected set, so each key is removed after use.
				// If the last selected key is not writable, the loop throws.
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey k = keys.next();
					keys.remove();
					if (k.isWritable() && k.isValid()) {
						// wrap(buff, 0, len) limits the write to the bytes read in this round; one
						// write call is made per chunk.
						ByteBuffer dest = ByteBuffer.wrap(buff, 0, len);
						SocketChannel s = (SocketChannel) k.channel();
						s.write(dest);
						break;
					}
					if (!keys.hasNext()) {
						throw new Exception("不正な状態です。");
					}
				}
			}
		} finally {
			try {
				fi.close();
			} catch(IOException ignore) {}
			try {
				selector.close();
			} catch(IOException ignore) {}
		}

		updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));

		//プリンター自動選択の場合、選択中のプリンターを保存する
        if (profileData.getisMfpAutoSelect()) {
        	// Same remembered-printer bookkeeping as the FTP path.
        	mPrinterDataManager = new PrinterDataManager(pref);
            if(mPrinterData != null){
            	mPrinterDataManager.setSelectedPrinter(pref, mPrinterData.getId(),Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
            } else{
            	mPrinterDataManager.setSelectedPrinterByOverNfc(pref,Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
            }
         }
	}

	/**
	 * Posts the text to the progress dialog on the UI thread, then sleeps one second on the
	 * caller; called on the UI thread, that sleep would freeze the screen for the second.
	 */
	private void updateMessage(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMessage(msg);
			}
		});
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore){}
	}

	/**
	 * Used when a job starts to show the waiting text and make the cancel button visible.
	 */
	private void updateMessageDisconnectable(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
				mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
			}
		});
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore){}
	}

	/**
	 * Once the transfer starts, the dialog is made non-cancelable and its cancel button hidden, so
	 * the user can no longer set isCanceled during sending.
	 */
	private void updateSendMessage(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMessage(msg);
				mProgressDialog.setCancelable(false);
				mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
			}
		});
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore){}
	}

	//キャンセル処理中ボタンを押せないようにする
	private void invisibleProgressDialogCancel(){
		// Hides cancel once the printer query has ended, with a shorter 100 ms pause.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
			}
		});
		try {
			Thread.sleep(100);
		} catch (InterruptedException ignore){}
	}

	/**
	 * Only the settings item is handled; it returns as SETTING_PRINT_RETURN. Returning true marks
	 * every menu item as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == (R.id.PrintPreview5)) {
			startActivityForResult(new Intent(this, SettingMenueActivity.class), SETTING_PRINT_RETURN);
		}
		return true;
	}

	//プリセット選択用
	private String[] stringTableByMaxPage() {
		// Page choices for the From and To pickers. Example: 3 pages give 1, 2 and 3.
		String[] stringList = new String[mPrintMaxPage];
		int i = 0;
		while (i < mPrintMaxPage) {
			stringList[i] = Integer.toString(i + 1);
			i++;
		}
		return stringList;

	}

	//プリセット選択用
	private String[] stringTableByNumber() {
		// Copy choices 1 to 99; row n means n + 1 copies.
		String[] stringList = new String[99];
		int i = 0;
		while (i < 99) {
			stringList[i] = Integer.toString(i + 1);
			i++;
		}
		return stringList;
	}

	//プリセット選択用
	private String[] stringTableBySide() {

		// Row order is the mPrintSide value, which also selects the binding lists.
		String[] typeStringArrayRid = new String[3];
		typeStringArrayRid[0] = getString(R.string.preview_print_type1);
		typeStringArrayRid[1] = getString(R.string.preview_print_type2);
		typeStringArrayRid[2] = getString(R.string.preview_print_type3);
		return typeStringArrayRid;
	}

	//プリセット選択用
	private String[] stringTableByColorMode() {

		String[] typeStringArrayRid = new String[3];
		typeStringArrayRid[0] = getString(R.string.preview_print_colormode1);
		typeStringArrayRid[1] = getString(R.string.preview_print_colormode2);
		typeStringArrayRid[2] = getString(R.string.preview_print_colormode3);
		return typeStringArrayRid;
	}

	//プリセット選択用(自動無し)
	private String[] stringTableByColorModeNoAuto() {

		// Mail color choices without the automatic mode; their rows correspond to mColorMode 1 and
		// 2, COLOR and BW in the PJL table.
		String[] NoAuto = new String[2];
		NoAuto[0] = getString(R.string.preview_print_colormode2);
		NoAuto[1] = getString(R.string.preview_print_colormode3);//{フルカラー・モノクロ}
		return NoAuto;
	}

	//プリセット設定PJL文字列格納用配列（プロトコル）
	private String[] stringTableByColorModePJL() {
		// Parallel to stringTableByColorMode: mColorMode indexes both.
		String[] typeStringArrayRid = new String[3];
		typeStringArrayRid[0] = "AUTO";
		typeStringArrayRid[1] = "COLOR";
		typeStringArrayRid[2] = "BW";
		return typeStringArrayRid;
	}

	//プリセット選択用
	private String[] stringTableByPaperSize() {
		// The 23 paper sizes. The row is mPaperSize, which also keys the envelope, postcard, side,
		// staple and punch checks, so the order must match stringTableByPaperSizePJL and
		// ImageProcessing.paperSize.
		String[] typeStringArrayRid = new String[23];
		typeStringArrayRid[0] = getString(R.string.preview_print_papersize_A3WIDE);
		typeStringArrayRid[1] =  getString(R.string.preview_print_papersize_A3);
		typeStringArrayRid[2] = getString(R.string.preview_print_papersize_A4);
		typeStringArrayRid[3] = getString(R.string.preview_print_papersize_A5);
		typeStringArrayRid[4] = getString(R.string.preview_print_papersize_B4);
		typeStringArrayRid[5] = getString(R.string.preview_print_papersize_B5);
		typeStringArrayRid[6] = getString(R.string.preview_print_papersize_LEDGER);
		typeStringArrayRid[7] = getString(R.string.preview_print_papersize_LETTER);
		typeStringArrayRid[8] = getString(R.string.preview_print_papersize_LEGAL);
		typeStringArrayRid[9] = getString(R.string.preview_print_papersize_EXECUTIVE);
		typeStringArrayRid[10] = getString(R.string.preview_print_papersize_INVOICE);
		typeStringArrayRid[11] =  getString(R.string.preview_print_papersize_FOOLSCAP);
		typeStringArrayRid[12] = getString(R.string.preview_print_papersize_8k);
		typeStringArrayRid[13] = getString(R.string.preview_print_papersize_16k);
		typeStringArrayRid[14] = getString(R.string.preview_print_papersize_DL);
		typeStringArrayRid[15] = getString(R.string.preview_print_papersize_C5);
		typeStringArrayRid[16] = getString(R.string.preview_print_papersize_com10);
		typeStringArrayRid[17] = getString(R.string.preview_print_papersize_MONARCH);
		typeStringArrayRid[18] = getString(R.string.preview_print_papersize_JPOST);
		typeStringArrayRid[19] = getString(R.string.preview_print_papersize_KAKUGATA2);
		typeStringArrayRid[20] = getString(R.string.preview_print_papersize_CHOKEI3);
		typeStringArrayRid[21] =  getString(R.string.preview_print_papersize_YOKEI2);
		typeStringArrayRid[22] =  getString(R.string.preview_print_papersize_YOKEI4);

		return typeStringArrayRid;
	}

	//プリセット設定PJL文字列格納用配列（プロトコル）
	private String[] stringTableByPaperSizePJL() {
		// Row 5 sends JISB5 for the B5 entry, and rows 12 and 13 send CHINESE8K and CHINESE16K.
		String[] typeStringArrayRid = new String[23];
		//stringTableByPaperSize と同じ並び
		typeStringArrayRid[0] = "A3WIDE";
		typeStringArrayRid[1] =  "A3";
		typeStringArrayRid[2] = "A4";
		typeStringArrayRid[3] = "A5";
		typeStringArrayRid[4] = "B4";
		typeStringArrayRid[5] = "JISB5";
		typeStringArrayRid[6] = "LEDGER";
		typeStringArrayRid[7] = "LETTER";
		typeStringArrayRid[8] = "LEGAL";
		typeStringArrayRid[9] = "EXECUTIVE";
		typeStringArrayRid[10] = "INVOICE";
		typeStringArrayRid[11] =  "FOOLSCAP";
		typeStringArrayRid[12] = "CHINESE8K";
		typeStringArrayRid[13] = "CHINESE16K";
		typeStringArrayRid[14] = "DL";
		typeStringArrayRid[15] = "C5";
		typeStringArrayRid[16] = "COM10";
		typeStringArrayRid[17] = "MONARCH";
		typeStringArrayRid[18] = "JPOST";
		typeStringArrayRid[19] = "KAKUGATA2";
		typeStringArrayRid[20] = "CHOKEI3";
		typeStringArrayRid[21] =  "YOKEI2";
		typeStringArrayRid[22] =  "YOKEI4";

		return typeStringArrayRid;
	}

	/**
	 * 用紙サイズとメディアタイプから両面印刷が可能かを判定する。
	 */
	private boolean isEnabledSide() {
		// Two-sided printing needs both the paper size and the media type to allow it.
		return isEnabledSideByPaperSize(mPaperSize)  &&
			   isEnabledSideByMediaType(mMediaType);
	}

    /**
     * Row form used by the media type dialog; it resolves the PJL name from the table for the
     * current paper size first.
     */
    private boolean isEnabledSideByMediaType(int index) {
        return isEnabledSideByMediaType(this.stringTableByMediaTypePJL()[index]);
    }

    /**
     * Only LABELS, TRANSPARENCY, ENVELOPE and POSTCARD block two-sided printing; any other string,
     * including an unknown one, allows it.
     */
    private boolean isEnabledSideByMediaType(String value) {
        if ("LABELS".equals(value)) {
            return false;
        }
        else if ("TRANSPARENCY".equals(value)) {
            return false;
        }
        else if ("ENVELOPE".equals(value)) {
            return false;
        }
        else if ("POSTCARD".equals(value)) {
            return false;
        }
        return true;
    }


    /**
     * Index 0 (A3WIDE), index 9 (EXECUTIVE), the envelope sizes 14 to 17 and 19 to 22, and the
     * postcard size 18 cannot be printed on both sides.
     */
    private boolean isEnabledSideByPaperSize(int index) {
        if (index == 0) {
            return false;
        } else {
            if (index == 9) {
                return false;
            }
        }

        if (isEnvelope(index)) {
            return false;
        }
        if (isPostCard(index)) {
            return false;
        }
        return true;
    }

    /**
     * Rows match the mNup values 0, 1 and 2.
     */
    private String[] stringTableByNup() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_nup_non));
        list.add(getString(R.string.preview_print_nup_2up));
        list.add(getString(R.string.preview_print_nup_4up));
        int cnt = 0;
        String[] rtn = new String[list.size()];
        for (cnt = 0; cnt < list.size(); cnt++) {
            rtn[cnt] = list.get(cnt);
        }
        return rtn;
    }


    /**
     * Row 1 is the order startPrintTask maps to RIGHT_TO_LEFT.
     */
    private String[] stringTableBy2upSeq() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_2up_lefttoright));
        list.add(getString(R.string.preview_print_2up_righttoleft));
        int cnt = 0;
        String[] rtn = new String[list.size()];
        for (cnt = 0; cnt < list.size(); cnt++) {
            rtn[cnt] = list.get(cnt);
        }
        return rtn;
    }

    /**
     * Row order mirrors the 4-up mapping in startPrintTask: 0 UPPERLEFT_TO_RIGHT, 1
     * UPPERLEFT_TO_BOTTOM, 2 UPPERRIGHT_TO_LEFT, 3 UPPERRIGHT_TO_BOTTOM.
     */
    private String[] stringTableBy4upSeq() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_4up_upperlefttoright));
        list.add(getString(R.string.preview_print_4up_upperlefttobottom));
        list.add(getString(R.string.preview_print_4up_upperrighttoleft));
        list.add(getString(R.string.preview_print_4up_upperrighttobottom));
        int cnt = 0;
        String[] rtn = new String[list.size()];
        for (cnt = 0; cnt < list.size(); cnt++) {
            rtn[cnt] = list.get(cnt);
        }
        return rtn;
    }

    /**
     * Returns the first row whose PJL string equals mMediaType, or -1 when the table for the
     * current paper size lacks it.
     */
    private int getMediaTypeIndex() {
        int rtn = -1;

        String[] mediaTypeTable = stringTableByMediaTypePJL();
        for (int cnt = 0; cnt < mediaTypeTable.length; cnt++) {
            if (mMediaType.equals(mediaTypeTable[cnt])) {
                rtn = cnt;
                break;
            }
        }

        return rtn;
    }

    private String getMediaTypeDisplayValue() {
        int mediaTypeIndex = getMediaTypeIndex();

        String mediaTypeValue = stringTableByMediaType()[mediaTypeIndex];
        return mediaTypeValue;
    }

    private String[] stringTableByMediaType() {
        // Ten shared rows plus one for envelope or postcard sizes, where row 10 is the envelope or
        // the postcard entry. Example: size 14 gives 11 rows and size 2 gives 10.
        int envelopeoffset = isEnvelope(mPaperSize) || isPostCard(mPaperSize) ? 1 : 0;
        String[] rtn = new String[10 + envelopeoffset];

        rtn[0] = getString(R.string.preview_print_mediatype_defaultmediatype);
        rtn[1] = getString(R.string.preview_print_mediatype_plain);
        rtn[2] = getString(R.string.preview_print_mediatype_letterhead);
        rtn[3] = getString(R.string.preview_print_mediatype_preprinted);
        rtn[4] = getString(R.string.preview_print_mediatype_prepunched);
        rtn[5] = getString(R.string.preview_print_mediatype_recycled);
        rtn[6] = getString(R.string.preview_print_mediatype_color);
        rtn[7] = getString(R.string.preview_print_mediatype_labels);
        rtn[8] = getString(R.string.preview_print_mediatype_bond);
        rtn[9] = getString(R.string.preview_print_mediatype_transparency);
        if (isEnvelope(mPaperSize)) {
            rtn[10] = getString(R.string.preview_print_mediatype_envelope);
        } else if (isPostCard(mPaperSize)) {
            rtn[10] = getString(R.string.preview_print_mediatype_postcard);
        }

        return rtn;
    }

    /**
     * Built under the same condition as stringTableByMediaType, so the rows of the two tables line
     * up.
     */
    private String[] stringTableByMediaTypePJL() {
        int envelopeoffset = isEnvelope(mPaperSize) || isPostCard(mPaperSize) ? 1 : 0;
        String[] rtn = new String[10 + envelopeoffset];

        rtn[0] = "DEFAULTMEDIATYPE";
        rtn[1] = "PLAIN";
        rtn[2] = "LETTERHEAD";
        rtn[3] = "PREPRINTED";
        rtn[4] = "PREPUNCHED";
        rtn[5] = "RECYCLED";
        rtn[6] = "COLOR";
        rtn[7] = "LABELS";
        rtn[8] = "BOND";
        rtn[9] = "TRANSPARENCY";
        if (isEnvelope(mPaperSize)) {
            rtn[10] = "ENVELOPE";
        } else if (isPostCard(mPaperSize)) {
            rtn[10] = "POSTCARD";
        }

        return rtn;
    }

    /**
     * Searches the side-dependent table, so the same mBinding can be found under one side and give
     * -1 under another.
     */
    private int getBindingIndex() {
        int rtn = -1;

        String[] bindingTablePJL = stringTableByBindingPJL();
        for (int cnt = 0; cnt < bindingTablePJL.length; cnt++) {
            if (mBinding.equals(bindingTablePJL[cnt])) {
                rtn = cnt;
                break;
            }
        }

        return rtn;
    }

    private String getBindingDisplayValue() {
        int bindingIndex = getBindingIndex();

        String bindingValue = stringTableByBinding()[bindingIndex];
        return bindingValue;
    }

    private String[] stringTableByBinding() {
        List<String> list = new ArrayList<String>();
        // Side 0 offers left, right and upper; side 1 left and right; any other value only upper.
        if (mPrintSide == 0) {
            list.add(getString(R.string.preview_print_binding_left));
            list.add(getString(R.string.preview_print_binding_right));
            list.add(getString(R.string.preview_print_binding_upper));
        } else if (mPrintSide == 1) {
            list.add(getString(R.string.preview_print_binding_left));
            list.add(getString(R.string.preview_print_binding_right));
        } else {
            list.add(getString(R.string.preview_print_binding_upper));
        }

        String[] rtn = null;
        rtn = new String[list.size()];
        for (int i = 0; i < rtn.length; i++) {
            rtn[i] = list.get(i);
        }

        return rtn;
    }

    private String[] stringTableByBindingPJL() {
        List<String> list = new ArrayList<String>();
        if (mPrintSide == 0) {
            list.add("LEFTEDGE");
            list.add("RIGHTEDGE");
            list.add("UPPEREDGE");
        } else if (mPrintSide == 1) {
            list.add("LEFTEDGE");
            list.add("RIGHTEDGE");
        } else {
            list.add("UPPEREDGE");
        }

        String[] rtn = null;
        rtn = new String[list.size()];
        for (int i = 0; i < rtn.length; i++) {
            rtn[i] = list.get(i);
        }

        return rtn;
    }

    /**
     * Returns -1 when mStaple is not offered for the current capability flags and paper size.
     */
    private int getStapleIndex() {
        int rtn = -1;

        String[] stapleTablePJL = stringTableByStaplePJL();
        for (int cnt = 0; cnt < stapleTablePJL.length; cnt++) {
            if (mStaple.equals(stapleTablePJL[cnt])) {
                rtn = cnt;
                break;
            }
        }

        return rtn;
    }

    private String getStapleDisplayValue() {
        int stapleIndex = getStapleIndex();

        String stapleValue = stringTableByStaple()[stapleIndex];
        return stapleValue;
    }

    private String[] stringTableByStaple() {
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_staple_none));

        // A single staple needs its flag and a size accepted by isEnabledStaple12ByPaperSize, and
        // dual is offered only on top of single. Example: single and dual on A4 give none, one and
        // two; on A5 only the none row plus any allowed stapleless row.
        if (isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {
            list.add(getString(R.string.preview_print_staple_one));
            if (isExistsStapleDual) {
                list.add(getString(R.string.preview_print_staple_two));
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    list.add(getString(R.string.preview_print_staple_stapleless));
                }
            } else {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    list.add(getString(R.string.preview_print_staple_stapleless));
                }
            }
        } else {
            if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                list.add(getString(R.string.preview_print_staple_stapleless));
            }
        }

        String[] rtn = null;
        rtn = new String[list.size()];
        for (int i = 0; i < rtn.length; i++) {
            rtn[i] = list.get(i);
        }

        return rtn;
    }

    /**
     * Built under exactly the same conditions as stringTableByStaple, so PJL row n matches display
     * row n.
     */
    private String[] stringTableByStaplePJL() {
        List<String> list = new ArrayList<String>();
        list.add("STAPLENO");
        if (isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {
            list.add("STAPLELEFT");
            if (isExistsStapleDual) {
                list.add("STAPLEBOTH");
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    list.add("STAPLELESS");
                }
            } else {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    list.add("STAPLELESS");
                }
            }
        } else {
            if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                list.add("STAPLELESS");
            }
        }

        String[] rtn = null;
        rtn = new String[list.size()];
        for (int i = 0; i < rtn.length; i++) {
            rtn[i] = list.get(i);
        }

        return rtn;
    }


    /**
     * Staple is usable when the table holds more than the STAPLENO row and the media type allows
     * it.
     */
    private boolean isEnabledStaple() {
        if (stringTableByStaplePJL().length == 1) {
            return false;
        }
        if (!isEnabledStapleByMediaType(mMediaType)) {
            return false;
        }
        return true;
    }

    private boolean isEnabledStapleByMediaType(int index) {
        return isEnabledStapleByMediaType(this.stringTableByMediaTypePJL()[index]);
    }

    /**
     * LABELS, BOND, TRANSPARENCY, ENVELOPE and POSTCARD block staples; every other string allows
     * them.
     */
    private boolean isEnabledStapleByMediaType(String value) {
        if ("LABELS".equals(value)) {
            return false;
        }
        else if ("BOND".equals(value)) {
            return false;
        }
        else if ("TRANSPARENCY".equals(value)) {
            return false;
        }
        else if ("ENVELOPE".equals(value)) {
            return false;
        }
        else if ("POSTCARD".equals(value)) {
            return false;
        }
        return true;
    }

    private int getPunchIndex() {
        int rtn = -1;

        String[] punchTablePJL = stringTableByPunchPJL();
        for (int cnt = 0; cnt < punchTablePJL.length; cnt++) {
            if (mPunch.equals(punchTablePJL[cnt])) {
                rtn = cnt;
                break;
            }
        }

        return rtn;
    }

    private String getPunchDisplayValue() {
        int punchIndex = getPunchIndex();

        String punchValue = stringTableByPunch()[punchIndex];
        return punchValue;
    }

    private String[] stringTableByPunch()
    {
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_punch_none));
        // Punch rows are offered only for sizes isEnabledPunchByPaperSize accepts, in the order
        // two, three, four, four-wide, each only when the printer reported it. Example: two and
        // four holes on LETTER give none, two and four.
        if(isEnabledPunchByPaperSize(mPaperSize))
        {
            if (isExistsPunch2Holes)            { list.add(getString(R.string.preview_print_punch_two));      }
            if (isExistsPunch3Holes)            { list.add(getString(R.string.preview_print_punch_three));    }
            if (isExistsPunch4Holes)            { list.add(getString(R.string.preview_print_punch_four));     }
            if (isExistsPunch4HolesWide)        { list.add(getString(R.string.preview_print_punch_fourwide)); }
        }
        String[] rtn = null;
        rtn = new String[list.size()];
        for(int i = 0; i < rtn.length; i++)
        {
            rtn[i] = list.get(i);
        }
        return rtn;
    }

    /**
     * Same conditions as stringTableByPunch, giving NONE, TWO, THREE, FOUR and FOURWIDE in that
     * order.
     */
    private String[] stringTableByPunchPJL()
    {
        List<String> list = new ArrayList<String>();
        list.add("NONE");

        if (isEnabledPunchByPaperSize(mPaperSize))
        {
            if (isExistsPunch2Holes)            { list.add("TWO");       }
            if (isExistsPunch3Holes)            { list.add("THREE");     }
            if (isExistsPunch4Holes)            { list.add("FOUR");      }
            if (isExistsPunch4HolesWide)        { list.add("FOURWIDE");  }
        }
        String[] rtn = null;
        rtn = new String[list.size()];
        for(int i = 0; i < rtn.length; i++)
        {
            rtn[i] = list.get(i);
        }
        return rtn;
    }

    /**
     * Punch counterpart of isEnabledStaple.
     */
    private boolean isEnabledPunch() {
        if (stringTableByPunchPJL().length == 1) {
            return false;
        }
        if (!isEnabledPunchByMediaType(mMediaType)) {
            return false;
        }
        return true;
    }

    private boolean isEnabledPunchByMediaType(int index) {
        return isEnabledPunchByMediaType(this.stringTableByMediaTypePJL()[index]);
    }

    /**
     * PREPUNCHED blocks punch in addition to the types that block staples, while BOND does not.
     */
    private boolean isEnabledPunchByMediaType(String value)
    {
        if ("PREPUNCHED".equals(value)) {
            return false;
        }
        else if ("LABELS".equals(value))
        {
            return false;
        }
        else if ("TRANSPARENCY".equals(value))
        {
            return false;
        }
        else if ("ENVELOPE".equals(value))
        {
            return false;
        }
        else if ("POSTCARD".equals(value))
        {
            return false;
        }
        return true;
    }

    /**
     * Picks LETTER for exact US, Canada and Canada-French locales and A4 otherwise, then finds its
     * row, 7 or 2. Locale.equals compares language and country, so en_GB or es_US get A4. If the
     * name were not found, the index would stay 0.
     */
    private void setDefaultPaperSizeIndex()
    {
        String[] paperSizeTablePJL = stringTableByPaperSizePJL();

        Locale clocale = Locale.getDefault();
        String defaultPaperSize = null;
        if (Locale.US.equals(clocale) || Locale.CANADA.equals(clocale) || Locale.CANADA_FRENCH.equals(clocale)) {	//北米
            defaultPaperSize = "LETTER";
        }
        else {
            defaultPaperSize = "A4";
        }

        mPaperSize = 0;
        for (int cnt = 0; cnt < paperSizeTablePJL.length; cnt++)
        {
            if (defaultPaperSize.equals(paperSizeTablePJL[cnt]))
            {
                mPaperSize = cnt;
                break;
            }
        }
    }


    /**
     * Handles every screen this activity starts; each branch refreshes the printer selection or
     * the preview from the returned data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == SETTING_PRINT_RETURN)
        {
            // The settings screen can change printer data, so the newest capability worker is
            // cancelled and the printer reloaded before a new query starts.
            cancelLastThreadSession();
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            Common.getSsid(wifiManager, SplitBasePrintPreviewActivity.this, ssid -> {
                // The previous selection is captured first so that a printer missing after the
                // reload can be detected.
                PrinterData lastPrinterData = getSelectedPrinterData();

                getPrinterData(true, false, ssid);
                updatePrinterDataByMfpCapable();
                PrinterData selectedprinterdata = getSelectedPrinterData();

                // The previously selected printer is no longer reachable: let the user pick it again
                if (lastPrinterData != null && selectedprinterdata == null) {
                    // The printer is chosen again the same way it was chosen before: the Wi-Fi
                    // Direct screen for a Wi-Fi Direct printer, the NFC dialog otherwise.
                    if (lastPrinterData.getIsWifiDirect()) {
                        startActivityForResult(new Intent(this, WiFiDirectActivity.class), REQUEST_WIFI_DIRECT);
                    } else {
                        int nfcMenuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                        Intent nfcIntent = new Intent(this, NfcConnectionDialogActivity.class);
                        nfcIntent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, nfcMenuSelect);
                        startActivityForResult(nfcIntent, REQUEST_NFC_DIALOG);
                    }
                }

            });
        }
        else if (requestCode == WIFI_SETTING)
        {
            // Returning from the system Wi-Fi settings only refreshes the SSID label.
            wifiSettingResult();

        }
        else if (requestCode == REQUEST_WEB
                || requestCode == REQUEST_EMAIL)
        {
            if (resultCode == RESULT_OK)
            {
                // Flags are copied and cleared before the calls below, so createImageView no
                // longer resets the defaults while handling this result, and later results are not
                // treated as first additions.
                boolean isNewAddLocal = isNewAdd;
                boolean isNewAddFirstLocal = isNewAddFirst;

                isNewAdd = false;
                isNewAddFirst = false;
                // An HTML mail in the selection keeps color mode selectable for mail previews in
                // updateAllButton.
                if (requestCode == REQUEST_EMAIL && ReceiveMailWrapper.getInstance().getIsHtmlMail())
                {
                    includeHtmlMail = true;
                }
                // A result without a file path closes the activity.
                mFilePath = super.getFilePath(intent);
                if (mFilePath == null)
                {
                    finish();
                    return;
                }
                createImageView(mFilePath, false);
                findViewById(R.id.image).setOnClickListener(this);

                // On the first addition the printer follows how the stored selection for the
                // current SSID prints: NFC opens the NFC dialog requiring a printer, Wi-Fi Direct
                // opens its screen in printer mode, and otherwise the stored printer's
                // capabilities are queried directly.
                if (isNewAddFirstLocal)
                {
                    SharedPreferences sharedPrinterData = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    PrinterDataManager printerDataManager = new PrinterDataManager(sharedPrinterData);
                    boolean isPrintNfc = printerDataManager.getSelectedPrinterIsPrintByNfc(sharedPrinterData, Common.wifiSSIDName);

                    if (isPrintNfc)
                    {
                        int nfcMenuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG | NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
                        Intent nfcIntent = new Intent(this, NfcConnectionDialogActivity.class);
                        nfcIntent .putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, nfcMenuSelect);
                        startActivityForResult(nfcIntent , REQUEST_NFC_WEBEMAIL_FIRST);
                    }
                    else if (printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPrinterData, Common.wifiSSIDName))
                    {
                        Intent wifiDirectIntent = new Intent(this, WiFiDirectActivity.class);
                        wifiDirectIntent.putExtra("MENUTYPE", "printer");
                        startActivityForResult(wifiDirectIntent, REQUEST_WIFI_DIRECT_DIALOG);
                    }
                    else
                    {
                        updatePrinterDataByMfpCapable();
                    }
                }
                else if (isNewAddLocal)
                {
                    updatePrinterDataByMfpCapable();
                }
            }
            else if (isNewAdd&&isUrlReceive)
            {
                // Cancelling the picker for a new addition from a received URL leaves nothing to
                // show, so the activity closes.
                finish();
            }
        }
        else if (requestCode == REQUEST_DELETE)
        {
            // A delete result without a URI changes nothing.
            URI uri = super.getUri(intent);
            if (uri == null)
            {
                return;
            }

            mFilePath = super.getFilePath(intent);
            createImageView(mFilePath, false);
            // A fixed marker URI from the delete screen marks the next added content as a new
            // addition again.
            if (uri.toString().equals("http://www.google.com/"))
            {
                isNewAdd = true;
            }

        }
        else if (requestCode == REQUEST_NFC_WEBEMAIL_FIRST || requestCode == REQUEST_NFC_DIALOG)
        {
            // Result of the NFC connection dialog
            if (resultCode == RESULT_OK)
            {
                // The NFC dialog returns either the primary key of a stored printer or a full
                // printer parcel; the key path drops any NFC printer so that the key lookup in
                // getPrinterData takes effect.
                int returnType = intent.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE, NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);
                if (returnType == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID)
                {
                    mPrinterPrimaryKey = intent.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);
                    mNfcPrinterData = null;
                }
                else
                {
                    // A parcel becomes the NFC selection and is merged into the stored printers by
                    // id: added when unknown, otherwise the stored entry takes the new address and
                    // capability flags, with null name, location and remarks replaced by empty
                    // strings.
                    ParcelablePrinterData parcelablePrinterData = intent.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA);
                    PrinterData printerData = parcelablePrinterData.toPrinterData();
                    setSelectedPrinterDataByNfc(printerData);
                    SharedPreferences sharedPrinterData = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    PrinterDataManager printerDataManager = new PrinterDataManager(sharedPrinterData);
                    int index = printerDataManager.getPrinterIndexForKey(printerData.getId());
                    if (index == -1)
                    {
                        printerDataManager.add(sharedPrinterData, printerData);
                    }
                    else
                    {
                        PrinterData updatePrinterData = printerDataManager.getPrinterForIndex(index);
                        updatePrinterData.setipAdd(printerData.getipAdd());

                        if (updatePrinterData.getName() == null) { updatePrinterData.setName(""); }
                        if (updatePrinterData.getlocation() == null) { updatePrinterData.setlocation(""); }
                        if (updatePrinterData.getremarks() == null) { updatePrinterData.setremarks(""); }
                        updatePrinterData.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
                        updatePrinterData.setremoteScanPort(printerData.getremoteScanPort());
                        updatePrinterData.setisNovaLight(printerData.getIsNovaLight());
                        updatePrinterData.setisNetScan(printerData.getIsNetScan());
                        updatePrinterData.setisPrintRelease(printerData.getIsPrintRelease());
                        updatePrinterData.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());
                        updatePrinterData.setisAlwaysOn(printerData.getIsAlwaysOn());


                        // update receives index + 1, while getPrinterForIndex above took index
                        // itself.
                        printerDataManager.update(sharedPrinterData, index + 1, updatePrinterData);
                    }
                }

                // Only the menu-driven dialog cancels the newest capability worker before
                // reloading.
                if (requestCode == REQUEST_NFC_DIALOG)
                {
                    cancelLastThreadSession();
                }
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Uses the cached Common.wifiSSIDName instead of fetching the SSID again. With an
                // NFC printer set, getPrinterData clears the list selection; with a key, it
                // resolves that key.
                getPrinterData(false, false, Common.wifiSSIDName);
                updatePrinterDataByMfpCapable();
            }
            else if (requestCode != REQUEST_NFC_DIALOG)
            {
                // Cancelling the first-time NFC dialog leaves no printer, so the activity returns
                // RESULT_CANCELED and closes; cancelling the menu dialog keeps the current state.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        }
        else if (requestCode == REQUEST_WIFI_DIRECT_DIALOG || requestCode == REQUEST_WIFI_DIRECT)
        {
            // Result of the Wi-Fi Direct printer selection
            if (resultCode == RESULT_OK)
            {
                // Wi-Fi Direct results carry a printer parcel under PRINTERDATA and are stored
                // through the same add-or-update steps as NFC results.
                ParcelablePrinterData parcelablePrinterData = intent.getParcelableExtra("PRINTERDATA");
                PrinterData printerData = parcelablePrinterData.toPrinterData();
                setSelectedPrinterDataByNfc(printerData);
                SharedPreferences sharedPrinterData = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                PrinterDataManager printerDataManager = new PrinterDataManager(sharedPrinterData);
                int index = printerDataManager.getPrinterIndexForKey(printerData.getId());
                if (index == -1)
                {
                    printerDataManager.add(sharedPrinterData, printerData);
                }
                else
                {
                    PrinterData updatePrinterData = printerDataManager.getPrinterForIndex(index);
                    updatePrinterData.setipAdd(printerData.getipAdd());

                    if (updatePrinterData.getName() == null) { updatePrinterData.setName(""); }
                    if (updatePrinterData.getlocation() == null) { updatePrinterData.setlocation(""); }
                    if (updatePrinterData.getremarks() == null) { updatePrinterData.setremarks(""); }
                    updatePrinterData.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
                    updatePrinterData.setremoteScanPort(printerData.getremoteScanPort());
                    updatePrinterData.setisNovaLight(printerData.getIsNovaLight());
                    updatePrinterData.setisNetScan(printerData.getIsNetScan());
                    updatePrinterData.setisPrintRelease(printerData.getIsPrintRelease());
                    updatePrinterData.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());
                    updatePrinterData.setisAlwaysOn(printerData.getIsAlwaysOn());

                    printerDataManager.update(sharedPrinterData, index + 1, updatePrinterData);
                }

                if (requestCode == REQUEST_WIFI_DIRECT)
                {
                    cancelLastThreadSession();
                }
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // Unlike the NFC branch, the SSID is fetched again before the reload.
                Common.getSsid(wifiManager, SplitBasePrintPreviewActivity.this, ssid -> {
                    getPrinterData(false, false, ssid);
                    updatePrinterDataByMfpCapable();
                });
            }
            else if (requestCode != REQUEST_WIFI_DIRECT)
            {
                // Cancelling the first-time Wi-Fi Direct screen closes the activity; cancelling
                // the menu-driven one keeps the current state.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        }
    }

    /**
     * Shows either the selected printer's Wi-Fi Direct name or the current SSID; an empty SSID
     * shows a connected or not-connected label chosen by Common.checkWifiConnect.
     */
    private void wifiSettingResult() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        Common.getSsid(wifiManager, SplitBasePrintPreviewActivity.this, ssid -> {
            // Common.wifiSSIDName is the cached SSID that the NFC result branch and the
            // first-addition lookup read.
            Common.wifiSSIDName = ssid;
            if (getSelectedPrinterData() != null && getSelectedPrinterData().getIsWifiDirect()) {
                ((Button) findViewById(R.id.PrintPreview12)).setText(getSelectedPrinterData().getWifiDirectName());
                ((TextView) findViewById(R.id.txtSsid)).setText(R.string.wifi_direct_item);
            } else {
                ((TextView) findViewById(R.id.txtSsid)).setText(R.string.wifi_item);
                if (ssid == null || ssid.length() == 0) {
                    if (Common.checkWifiConnect(wifiManager)) {
                        ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_connection);
                    } else {
                        ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_noconnection);
                    }
                } else {
                    ((Button) findViewById(R.id.PrintPreview12)).setText(ssid);
                }
            }
        });
    }



  /**
   * <pre>
   * プリンタのデータを取得し、画面に情報を表示する。
   * </pre>
   * @param isDirectFlag プリンタ選択画面以外から呼ばれたかの判定フラグ
   * @param useNfc NFC情報を使用するか
   * @param storagekey プリンタの情報
   */
  private void getPrinterData(boolean isDirectFlag, boolean useNfc, String storagekey) {
    SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

    // Chooses the printer from three sources in priority order: an NFC printer already held, or a
    // stored NFC-print setting for this SSID when useNfc is true, both of which clear the list
    // selection; otherwise the list printer by key, with the stored selection as fallback.
    PrinterDataManager pdm = new PrinterDataManager(pref);

    // プリンタ選択画面を表示しない場合
    // 印刷対象のデータを取得する。


    // nfc設定がされておりアプリ実行中のNFCで選択されたプリンタがnullの場合
    if ((useNfc && mNfcPrinterData == null && pdm.getSelectedPrinterIsPrintByNfc(pref, storagekey))
        // アプリ実行中のNFCで選択されたプリンタがnull以外の場合
        || mNfcPrinterData != null) {
      mPrinterData = null;
      mPrinterPrimaryKey = "";
      mPrinterIndex = -1;
    } else {
      // The assignment inside the condition updates mPrinterIndex while testing it. Example: a key
      // deleted from storage gives -1, so the stored selection for storagekey replaces it; if that
      // is missing too, the selection ends up empty.
      if (mPrinterPrimaryKey.equals("") || -1 == (mPrinterIndex = pdm.getPrinterIndexForKeyInclude(mPrinterPrimaryKey))) {
        PrinterData selectedPrinter = pdm.getSelectedPrinter(pref, storagekey);
        if (selectedPrinter != null) {
          mPrinterPrimaryKey = selectedPrinter.getId();
        } else {
          mPrinterPrimaryKey = "";
        }
        if(!mPrinterPrimaryKey.equals("")) {
          mPrinterIndex = pdm.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
        } else {
          mPrinterIndex = -1;
        }
      }
      if (mPrinterIndex != -1) {
        mPrinterData = pdm.getPrinterForIndexInclude(mPrinterIndex);
      } else {
        mPrinterData = null;
        mPrinterPrimaryKey = "";
      }
    }

    // プリンタ情報を取得
    PrinterData pt = getSelectedPrinterData();

    // With isDirectFlag true, a missing printer only changes the title, without the alert.
    if (pt != null) {
      // タイトル名設定
      setTitle(createTitleString(pt, mPrintMaxPageReal));
    } else {
      // プリンタ情報がnullの場合
      setTitle(getText(R.string.preview_print_item7));
      if (!isDirectFlag) {
        // プリンタ情報を取得できなかった場合エラーメッセージを表示する
        Common.showSimpleAlertDialog(R.string.MSG_NO_PRINTER, this);
      }
    }

    // ボタン類の更新
    updateAllButton(pt);
  }

  /**
   * プリンタ情報の再取得
   */
  void reGetPrinterData() {
    // プリンタ情報を取得
    PrinterData pt = getSelectedPrinterData();

    // Refreshes title and buttons for the current selection without reloading storage. If the
    // newest capability worker is still running, the settings buttons are disabled again so
    // updateAllButton cannot leave them enabled before that worker finishes.
    if (pt != null) {
      //タイトル名設定
      setTitle(createTitleString(pt, mPrintMaxPageReal));
    } else {
      //プリンタ情報がnullの場合
      setTitle(getText(R.string.preview_print_item7));
    }

    // ボタン類の更新
    updateAllButton(pt);

    // 実行中のスレッドがある場合
    synchronized (threadSessionMap) {
    if (0 < threadSessionMap.size()) {
      UUID uuidKey = null;
      // Walks the keys to the last inserted UUID, which is the newest session.
      for (Iterator<UUID> iteratorKey = threadSessionMap.keySet().iterator(); iteratorKey.hasNext();) {
        uuidKey = iteratorKey.next();
      }
      ThreadSession threadSession = threadSessionMap.get(uuidKey);

      if (!threadSession.getIsCancel()) {
        disabledButtonWithoutPrinterWiFi(pt);
      }
    }
    }
  }

  /**
   * <pre>
   * ボタン類の更新
   * </pre>
   * @param pd 選択したプリンタデータ
   */
  private void updateAllButton(PrinterData pd) {
    // ボタンの表示を更新
    // ページが無い場合設定は行えないのでボタンは表示させない
    if (mPrintMaxPageReal > 0) {
      // Rebuilds every control from the current fields. Without real pages, the range, N-up and
      // delete controls are hidden and those settings return to all pages and no N-up.
      findViewById(R.id.fraHanni).setVisibility(View.VISIBLE);
      findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
      findViewById(R.id.delimage).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.fraHanni).setVisibility(View.GONE);
      findViewById(R.id.fraNup).setVisibility(View.GONE);
      findViewById(R.id.delimage).setVisibility(View.GONE);

      // ページが無い場合印刷範囲とN-UPは規定値にする
      mChoicePrintRange = R.id.rangeinputdialog_rangeall;
      mNup = 0;
    }

    // With a printer, the settings are enabled and their labels filled from the fields. Print
    // stays disabled without pages, retention is disabled while print release is active, and print
    // release while hold is on.
    if (pd != null) {
      // プリンタ情報が取得された場合ボタン等を有効にする
      findViewById(R.id.PrintPreview1).setEnabled(mPrintMaxPageReal > 0);
      findViewById(R.id.PrintPreview2).setEnabled(true);
      findViewById(R.id.PrintPreview3).setEnabled(true);
      findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());
      // Mail previews keep color mode locked unless an HTML mail was included.
      if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal() && includeHtmlMail == false) {
        findViewById(R.id.PrintPreview8).setEnabled(false);
        findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(false);
        findViewById(R.id.txtColorMode).setEnabled(false);
      } else {
        findViewById(R.id.PrintPreview8).setEnabled(true);
        findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(true);
        findViewById(R.id.txtColorMode).setEnabled(true);
      }
      findViewById(R.id.PrintPreview9).setEnabled(true);
      findViewById(R.id.PrintPreview11).setEnabled(true);
      findViewById(R.id.PrintPreview13).setEnabled(!getIsPrintRelease(pd));
      findViewById(R.id.PrintPreview14).setEnabled(true);
      findViewById(R.id.PrintPreview15).setEnabled(true);
      findViewById(R.id.PrintPreview16).setEnabled(!mIsRetentionHold);
      findViewById(R.id.PrintPreview18).setEnabled(true);
      findViewById(R.id.txtPrinterName).setEnabled(true);
      findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
      findViewById(R.id.txtRetention).setEnabled(!getIsPrintRelease(pd));
      findViewById(R.id.txtPrintRelease).setEnabled(!mIsRetentionHold);
      findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());
      findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(!getIsPrintRelease(pd));
      findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(!mIsRetentionHold);
      findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(true);

      // プリンタボタンにプリンタ名を表示
      ((Button)findViewById(R.id.PrintPreview2)).setText(
          "\"" + pd.getnameWithoutPrefix() + "\"");

      ((TextView)findViewById(R.id.txtBusuu)).setText(
          String.format(getString(R.string.preview_print_item3_replace),""+mPrintCount));

      ((TextView)findViewById(R.id.txtColorMode)).setText(stringTableByColorMode()[mColorMode]);

      ((TextView)findViewById(R.id.txtRyoumenKatamen)).setText(stringTableBySide()[mPrintSide]);

      ((TextView)findViewById(R.id.txtYoushiSize)).setText(stringTableByPaperSize()[mPaperSize]);

      ((TextView)findViewById(R.id.txtMediaType)).setText(getMediaTypeDisplayValue());

      if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
        ((TextView)findViewById(R.id.txtHanni)).setText(
            getString(R.string.rangeinputdialog_rangeall));
      } else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
        ((TextView)findViewById(R.id.txtHanni)).setText(
            mPrintRangeFrom + "-" + mPrintRangeTo);
      } else {
        ((TextView)findViewById(R.id.txtHanni)).setText(mPrintRangeDirect);
      }

      ((TextView)findViewById(R.id.txtNup)).setText(stringTableByNup()[mNup]);

      if (mIsRetentionHold) {
        ((TextView)findViewById(R.id.txtRetention)).setText(
            getString(R.string.preview_print_retention_hold));
      } else {
        ((TextView)findViewById(R.id.txtRetention)).setText(
            getString(R.string.preview_print_retention_nothold));
      }
      /*  プリントリリース状態表示  */
      if (mIsPrintRelease) {
        ((TextView)findViewById(R.id.txtPrintRelease)).setText(
            getString(R.string.preview_print_printrelease_on));
      } else {
        ((TextView)findViewById(R.id.txtPrintRelease)).setText(
            getString(R.string.preview_print_printrelease_off));
      }

      /*( mStapleMode == STAPLENO && mPunchMode == NONE ) ステイプル、パンチどちらも無しの場合 */
      if ("STAPLENO".equals(mStaple)
          && "NONE".equals(mPunch)) {
        ((TextView)findViewById(R.id.txtCompletion)).setText(
            getString(R.string.preview_print_completion_disabled));
      }
      /*( mStapleMode != STAPLENO && mPunchMode == NONE ) ステイプル有、パンチ無しの場合 */
      else if (!"STAPLENO".equals(mStaple)
          && "NONE".equals(mPunch)) {
        ((TextView)findViewById(R.id.txtCompletion)).setText(
            getString(R.string.preview_print_completion_staple));
      }
      /*( mStapleMode == STAPLENO && mPunchMode != NONE ) ステイプル無、パンチ有りの場合 */
      else if ("STAPLENO".equals(mStaple)
          && !"NONE".equals(mPunch)) {
        ((TextView)findViewById(R.id.txtCompletion)).setText(
            getString(R.string.preview_print_completion_punch));
      }
      /*(それ以外)  */
      else {
        ((TextView)findViewById(R.id.txtCompletion)).setText(
            getString(R.string.preview_print_completion_staple)
            + ", "
            + getString(R.string.preview_print_completion_punch));
      }
    } else {
      // ボタン類を使用不可にする
      disabledButtonWithoutPrinterWiFi(null);
    }

    // プリントリリースが可能な場合プリントリリースボタンを表示する
    if (getIsPrintReleaseCapable(pd)) {
      // The print release row appears only when the printer reports both print release and data
      // receive.
      findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
    }

    // The all-sheets row and the file details are hidden on every call.
    findViewById(R.id.fraAllSheets).setVisibility(View.GONE);

    // 仕上げが可能な場合仕上げボタンを表示する
    if (getIsCompletionCapable()) {
      findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.fraCompletion).setVisibility(View.GONE);
    }
    // ファイル情報は表示しない
    findViewById(R.id.filename_title).setVisibility(View.GONE);
    findViewById(R.id.filename_value).setVisibility(View.GONE);
    findViewById(R.id.size_title).setVisibility(View.GONE);
    findViewById(R.id.size_value).setVisibility(View.GONE);
    findViewById(R.id.date_title).setVisibility(View.GONE);
    findViewById(R.id.date_value).setVisibility(View.GONE);

    WifiManager wifiManager;
    // アクセスポイント or ダイレクト仕分けSSIDの処理
    findViewById(R.id.PrintPreview12).setEnabled(true);
    // The SSID area shows the Wi-Fi Direct name for such printers and otherwise the current SSID,
    // fetched asynchronously.
    if(pd != null && pd.getIsWifiDirect()) {

      // ボタンのテキストを表示する
      ((Button) findViewById(R.id.PrintPreview12)).setText(pd.getWifiDirectName());
      ((TextView) findViewById(R.id.txtSsid)).setText(R.string.wifi_direct_item);
    }
    else {
      ((TextView) findViewById(R.id.txtSsid)).setText(R.string.wifi_item);
      // 現在のアクセスポイント情報を表示する

      wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
      Common.getSsid(wifiManager, this, ssid -> {
        // SSIDを表示する
        if(ssid == null || ssid.length() == 0 ) {
          boolean isWifiConnected = Common.checkWifiConnect(wifiManager);
          if(isWifiConnected) {
            ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_connection);
          } else {
            ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_noconnection);
          }
        } else {
          ((Button) findViewById(R.id.PrintPreview12)).setText(ssid);
        }
      });
    }

    /*  ファイル追加、ファイル削除 */
    findViewById(R.id.addimage).setEnabled(true);
    findViewById(R.id.delimage).setEnabled(true);
  }


  /**
   * MFP Capabilityに従いパラメータを更新
   *
   */
  private void updatePrinterDataByMfpCapable() {

    // プリンタ情報を取得
    PrinterData lPrinterData = getSelectedPrinterData();
    // Queries the selected printer's finishing options and print release support on a worker
    // thread; nothing happens without a selection. The capability flags are cleared first, so no
    // finishing options are offered until results arrive, and the controls stay disabled while the
    // spinner shows.
    if (lPrinterData == null) {
      return;
    }

    // スレッド情報を生成
    UUID uuidKey = UUID.randomUUID();
    // The session is registered before the worker starts, so cancelLastThreadSession and the back
    // key can reach it from the start.
    threadSessionMap.put(uuidKey, new ThreadSession());

    isExistsStapleSingle = false;
    isExistsStapleDual = false;
    isExistsStaplelessStaple = false;
    isExistsPunch2Holes = false;
    isExistsPunch3Holes = false;
    isExistsPunch4Holes = false;
    isExistsPunch4HolesWide = false;

    // ProgressDialogを取得する
    final ProgressDialog prgDlg = new ProgressDialog(this);
    // ProgressDialogの表示形式を設定する
    prgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    prgDlg.setMessage(getString(R.string.MSG_WAITING));
    // バックキーによるキャンセルを無効にする
    prgDlg.setCancelable(false);
    prgDlg.setCanceledOnTouchOutside(false);
    // The negative button's listener is empty, so pressing it only closes the spinner through the
    // default dialog behaviour while the worker keeps running.
    prgDlg.setButton(
          DialogInterface.BUTTON_NEGATIVE,
          getString(R.string.cancel_msg),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
    // ProgressDialog画面を表示する
    prgDlg.show();

    // ボタン類を使用不可にする
    disabledButtonWithoutPrinterWiFi(lPrinterData);

    final Runnable worker = new Runnable() {
      @Override
      public void run() {

        // NFC is denied for the query unless it already was, and the finally block allows it again
        // only in the first case.
        boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
        if (!denyNfc) {
          // NFCを使用不可にする
          NFCAcceptedDialogActivity.setDenyNfc(true);
        }


        try {
          try {
            // 基本処理待ち
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            // 動作なし
          }
          // ネットワークの切り替え
          if(!lPrinterData.getIsWifiDirect()) {
            // Automatic network switching is enabled for non-Wi-Fi Direct printers and undone
            // before each return below.
            setAutoSwitchDefaultNetworkTrue();
          }

          SharedPreferences prefs = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

          // 第一設定値をProfileData型に保管
          ProfileData pdata = new ProfileData(
              prefs,
              getString(R.string.profilesearch1st));


          // Cancellation is checked around every slow step; a cancelled worker removes its session
          // and leaves all capability flags false.
          if (threadSessionMap.get(uuidKey).getIsCancel()) {
            threadSessionMap.remove(uuidKey);
            setAutoSwitchDefaultNetworkFalse();
            return;
          }

          // CapabilityLib
          threadSessionMap.get(uuidKey).getSnmpManager()
              .getStapleOption(lPrinterData.getipAdd(), pdata);

          if (threadSessionMap.get(uuidKey).getIsCancel()) {
            threadSessionMap.remove(uuidKey);
            setAutoSwitchDefaultNetworkFalse();
            return;
          }

          // Print release is probed only for printers stored as capable of it; MfpIf is pointed at
          // port 80 of the resolved address.
          if (lPrinterData.getIsPrintRelease()) {

            MfpIf mi = new MfpIf();
            String mfpAddressIp = null;
            boolean bRet = false;
            // MFPのネットワークアドレスを取得
            FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common
                .getFromOwnToMfpInetAddressInfo(lPrinterData.getipAdd());
            if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
              mfpAddressIp = fromOwnToMfpInetAddressInfo.getMfpAddress()
                  .getHostAddress();
              // IPv6 literals are bracketed, as URL host syntax requires.
              if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                mfpAddressIp = "[" + mfpAddressIp + "]";
              }
              mi.setRequestUrl(mfpAddressIp, 80); // setting

              if (threadSessionMap.get(uuidKey).getIsCancel()) {
                threadSessionMap.remove(uuidKey);
                setAutoSwitchDefaultNetworkFalse();
                return;
              }

              bRet = mi.executeEosa(); //EOSA Mode

              if (threadSessionMap.get(uuidKey).getIsCancel()) {
                threadSessionMap.remove(uuidKey);
                setAutoSwitchDefaultNetworkFalse();
                return;
              }
            }
            // Print release support is stored on the printer object. Data receive becomes true
            // only when the second service call succeeds and reports it; otherwise it stays false
            // and the print release row stays hidden.
            if (bRet == true && mi.getIsHttpStatusCodeOK()) {
              lPrinterData.setisPrintRelease(mi.getIsPrintRelease()); // プリントリリース設定を設定
              lPrinterData.setisPrintReleaseDataReceive(false);
              if (mi.getIsPrintRelease()) {
                MfpIfService mfpIfService = new MfpIfService();
                mfpIfService.setIsRequestOsaHttp(false);
                mfpIfService.setIsRequestPrintRelease(true);
                bRet = mfpIfService.execute(mfpAddressIp, mi.getServiceURL());
                if (bRet == true) {
                  lPrinterData.setisPrintReleaseDataReceive(mfpIfService.getIsPrintReleaseDataReceive());
                }
              }
            } else {
              lPrinterData.setisPrintRelease(false); // プリントリリースOff
              lPrinterData.setisPrintReleaseDataReceive(false);
            }

            if (threadSessionMap.get(uuidKey).getIsCancel()) {
              threadSessionMap.remove(uuidKey);
              setAutoSwitchDefaultNetworkFalse();
              return;
            }
          }

          // Marks its own session finished, so a later cancel of this session no longer has an
          // effect.
          threadSessionMap.get(uuidKey).setIsCancel(true);

          // ネットワークを元に戻す
          setAutoSwitchDefaultNetworkFalse();

          // Capability flags are copied from this session's SnmpManager only after every step has
          // passed its cancel check.
          isExistsStapleSingle = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsStapleSingle();
          isExistsStapleDual = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsStapleDual();
          isExistsStaplelessStaple = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsStaplelessStaple();
          isExistsPunch2Holes = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsPunch2Holes();
          isExistsPunch3Holes = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsPunch3Holes();
          isExistsPunch4Holes = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsPunch4Holes();
          isExistsPunch4HolesWide = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsPunch4HolesWide();

          {
            // Settings the printer cannot handle are reset: an unavailable staple to STAPLENO, an
            // unavailable punch to NONE, and binding to the first side-dependent entry when
            // neither staple nor punch exists.
            if (getStapleIndex() == -1) {
              mStaple = "STAPLENO";
            }
            if (getPunchIndex() == -1) {
              mPunch = "NONE";
            }
            if (!(getIsStapleCapable() || getIsPunchCapable())) {
              mBinding = stringTableByBindingPJL()[0];
            }
          }

          // UI changes go through mHandler because this code runs on the worker thread.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              updateAllButton(lPrinterData);
              prgDlg.dismiss();
            }
          });
          threadSessionMap.remove(uuidKey);
        } finally {
          if (!denyNfc) {
            // NFC利用可能に戻す
            NFCAcceptedDialogActivity.setDenyNfc(false);
          }
        }
      }
    };
    // スレッドを起動する
    (new Thread(worker)).start();
  }

    /**
     * 選択されたプリンタに応じてGUIパーツの状態（有効・表示）を制御する<br>
     * ・プリンタ非選択時、一部ボタンの無効化。<br>
     * ・一旦保留 / プリントリリース / 冗長印刷の設定値表示更新
     */
    private void updateUIByMfpCapable(){
        // Lighter refresh after the print release or retention dialog: only those two rows, the
        // finishing label and the two optional areas are updated.
        PrinterData data = getSelectedPrinterData();
        if(data != null) {
            findViewById(R.id.PrintPreview13).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.PrintPreview16).setEnabled(!mIsRetentionHold);
            findViewById(R.id.txtRetention).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.txtPrintRelease).setEnabled(!mIsRetentionHold);
            findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(!mIsRetentionHold);
            // 一旦保留の表示設定
            if (mIsRetentionHold){
                // 一旦保留ON
                ((TextView) findViewById(R.id.txtRetention)).setText(
                        getString(R.string.preview_print_retention_hold));
            } else {
                // 一旦保留OFF
                ((TextView) findViewById(R.id.txtRetention)).setText(
                        getString(R.string.preview_print_retention_nothold));
            }
            // プリントリリースの表示設定
            if (mIsPrintRelease){
                // プリントリリースON
                ((TextView) findViewById(R.id.txtPrintRelease)).setText(
                                getString(R.string.preview_print_printrelease_on));
            } else {
                // プリントリリースOFF
                ((TextView) findViewById(R.id.txtPrintRelease)).setText(
                                getString(R.string.preview_print_printrelease_off));
            }
            // 冗長印刷の表示設定
            if (("STAPLENO".equals(mStaple))
                    && ("NONE".equals(mPunch))){
                // ステープルOFF かつ パンチOFF
                ((TextView) findViewById(R.id.txtCompletion)).setText(
                                    getString(R.string.preview_print_completion_disabled));
            } else if ((! "STAPLENO".equals(mStaple))
                    && ("NONE".equals(mPunch))) {
                // ステープルON かつ パンチOFF
                ((TextView) findViewById(R.id.txtCompletion)).setText(
                                    getString(R.string.preview_print_completion_staple));
            } else if (("STAPLENO".equals(mStaple))
                    && (! "NONE".equals(mPunch))){
                // ステープルOFF かつ パンチON
                ((TextView) findViewById(R.id.txtCompletion)).setText(
                        getString(R.string.preview_print_completion_punch));
            } else {
                // ステープルON かつ パンチON
                ((TextView) findViewById(R.id.txtCompletion)).setText(
                        getString(R.string.preview_print_completion_staple)
                        + ", "
                        + getString(R.string.preview_print_completion_punch));
            }
        } else {
            // 非選択時はボタンを無効化する
            findViewById(R.id.PrintPreview13).setEnabled(false);
            findViewById(R.id.PrintPreview16).setEnabled(false);
            ((TextView) findViewById(R.id.txtRetention)).setText("");
            ((TextView) findViewById(R.id.txtPrintRelease)).setText("");
            ((TextView) findViewById(R.id.txtCompletion)).setText("");
        }

        // プリントリリースが利用不可な場合、表示領域自体を非表示とする
        if (getIsPrintReleaseCapable(data)) {
            findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
        }

        // パンチ、ステープル共に利用不可な場合、表示領域自体を非表示とする
        if (getIsCompletionCapable()) {
            findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fraCompletion).setVisibility(View.GONE);
        }
    }

    /**
     * Disables every setting except the printer selector and blanks their labels, keeping only the
     * printer name when one is given.
     */
    private void disabledButtonWithoutPrinterWiFi(PrinterData data){
        findViewById(R.id.PrintPreview1).setEnabled(false);
        findViewById(R.id.PrintPreview2).setEnabled(true);
        findViewById(R.id.PrintPreview3).setEnabled(false);
        findViewById(R.id.PrintPreview4).setEnabled(false);
        findViewById(R.id.PrintPreview8).setEnabled(false);
        findViewById(R.id.PrintPreview9).setEnabled(false);
        findViewById(R.id.PrintPreview11).setEnabled(false);
        findViewById(R.id.PrintPreview13).setEnabled(false);
        findViewById(R.id.PrintPreview14).setEnabled(false);
        findViewById(R.id.PrintPreview15).setEnabled(false);
        findViewById(R.id.PrintPreview16).setEnabled(false);
        findViewById(R.id.PrintPreview18).setEnabled(false);
        findViewById(R.id.txtPrinterName).setEnabled(true);
        findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(false);

        if( data != null) {
            ((Button) findViewById(R.id.PrintPreview2)).setText(
                    "\"" + data.getnameWithoutPrefix() + "\"");
        } else {
            ((Button) findViewById(R.id.PrintPreview2)).setText("");
        }
        ((TextView) findViewById(R.id.txtBusuu)).setText("");
        ((TextView) findViewById(R.id.txtRyoumenKatamen)).setText("");
        ((TextView) findViewById(R.id.txtColorMode)).setText("");
        ((TextView) findViewById(R.id.txtYoushiSize)).setText("");
        ((TextView) findViewById(R.id.txtMediaType)).setText("");
        ((TextView) findViewById(R.id.txtHanni)).setText("");
        ((TextView) findViewById(R.id.txtNup)).setText("");
        // 一旦保留
        ((TextView) findViewById(R.id.txtRetention)).setText("");
        // プリントリリース
        ((TextView) findViewById(R.id.txtPrintRelease)).setText("");
        // 冗長印刷
        ((TextView) findViewById(R.id.txtCompletion)).setText("");
        findViewById(R.id.addimage).setEnabled(false);
        findViewById(R.id.delimage).setEnabled(false);
    }

    // エラーダイアログを表示する。
    private void showAlertDialog(final String message){
        // Posts the alert to the UI thread so worker threads can report errors through it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Common.showSimpleAlertDialog(message ,
                        SplitBasePrintPreviewActivity.this);
            }
        });
    }

    /**
     * SNMPでプリンタオプションを取得し、その結果に応じて印刷タスクを開始する。<br>
     */
    private void startSNMP(final String ipAddress){
        // The printer query runs through SnmpManager's static state, so its search-cancel flag is
        // reset first and the cancel button sets it; the worker reads it once, after the query
        // returns.
        SnmpManager.setSearchCancel(false);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// ぐるぐるを表示
        mProgressDialog.setMessage(getString(R.string.MSG_PRINTEROPTION_GET));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE
                , getString(R.string.cancel_msg)
                ,new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int i) {
                        SnmpManager.setGetMibEnd(true);
                        SnmpManager.setSearchCancel(true);
                    }
                });
        mProgressDialog.show();

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                //for NFC
                mSetDenyNfc  = NFCAcceptedDialogActivity.isDenyNfc();
                // mSetDenyNfc records whether NFC was already denied, for the restore steps in the
                // later exit paths.
                if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(true); }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}

                SharedPreferences preferences = getSharedPreferences(
                        "SharpdeskM",MODE_PRIVATE);
                ProfileData profileData = new ProfileData(
                        preferences,getString(R.string.profilesearch1st));

                // Blocks until the option query returns; the branches below choose the file format
                // from what it found.
                SnmpManager.getPrinterOption(ipAddress, profileData);

                invisibleProgressDialogCancel();
                if (SnmpManager.isSearchCancel()) {
                    setAutoSwitchDefaultNetworkFalse();
                    //for NFC
                    if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(false); }
                    return;
                }
                // MFPあり and PCLなし
                if(SnmpManager.isExistsMFP() && !SnmpManager.isExistsPCL()){
                    // A printer found without PCL cannot print here, so an error is shown.
                    mProgressDialog.dismiss();
                    showAlertDialog(getString(R.string.MSG_NO_PRINTOPTION_PCL));
                    setAutoSwitchDefaultNetworkFalse();
                    //for NFC
                    if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(false); }
                // MFPあり and PSなし
                } else if (SnmpManager.isExistsMFP() && !SnmpManager.isExistsPS()) {
                    // Without PS the job is TIFF; with N-up set, the user is asked first, because
                    // TIFF jobs carry no N-up.
                    if (mNup == 0) {
                        startPrintTask(Common.FILE_TYPE.TIFF);
                    } else {
                        //for NoPsNoNUp
                        startPrintTaskForNoPsNoNUp();
                    }
                    // MFPなし
                } else if (!SnmpManager.isExistsMFP()) {
                    // No printer found is reported as a network error.
                    mProgressDialog.dismiss();
                    showAlertDialog(getString(R.string.MSG_NETWORK_ERR));
                    setAutoSwitchDefaultNetworkFalse();
                    //for NFC
                    if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(false); }
                } else {
                    // With PS present the job is a PDF.
                    startPrintTask(Common.FILE_TYPE.PDF);
                }
            }
        };
        ipthread = new Thread(task);
        ipthread.start();
    }

    /**
     * Builds the spinner on the UI thread; its cancel button only sets notStartSNMPCancel, which
     * the worker reads after its one-second wait.
     */
    private void showWaitProgressDialog(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(SplitBasePrintPreviewActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// ぐるぐるを表示
                mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE
                        , getString(R.string.cancel_msg)
                        ,new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int i) {
                                notStartSNMPCancel = true;
                            }
                        });
                mProgressDialog.show();
            }
        });
    }

    /**
     * Print path without the printer query: the flag is reset, a spinner is shown, and after a
     * one-second pause the job starts with a null file type unless it was cancelled.
     */
    private void notStartSNMP(){
        notStartSNMPCancel = false;
        showWaitProgressDialog();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                //for NFC
                mSetDenyNfc  = NFCAcceptedDialogActivity.isDenyNfc();
                if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(true); }

                try { Thread.sleep(1000);
                } catch (InterruptedException e) { }

                invisibleProgressDialogCancel();
                if (notStartSNMPCancel) {
                    setAutoSwitchDefaultNetworkFalse();
                    if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(false); }
                } else {
                    startPrintTask(null);
                }
            }
        };
        ipthread = new Thread(task);
        ipthread.start();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // utility methods
    // dpi取得(200決め打ち)
    private int[] getDpiArray(List<String> filePaths) {
        // Every image is reported to the TIFF merge as 200 dpi.
        int[] fileDpiArray = new int[filePaths.size()];
        for( int i = 0; i < filePaths.size(); i++ ) {
            fileDpiArray[i] = 200;
        }
        return fileDpiArray;
    }

    // BitmapFactory.Options の width / height 取得
    private int[] getBitmapFactoryOptionsWidthArray(List<String> filePaths, boolean isWidth) {
        BitmapFactory.Options opt;
        int[] result = new int[filePaths.size()];;
        for( int i = 0; i < filePaths.size(); i++ ) {
            opt = new BitmapFactory.Options();
            // inJustDecodeBounds reads only the dimensions without decoding pixels; a file that
            // cannot be decoded leaves width and height at -1.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePaths.get(i), opt);
            if (isWidth) {
                result[i] = opt.outWidth;
            } else {
                result[i] = opt.outHeight;
            }
        }
        return result;
    }

    // ファイルのファイルサイズ取得
    private int[] getFileLengthArray(List<String> filePaths) {
        int[] sizeArray = new int[filePaths.size()];;
        for( int i = 0; i < filePaths.size(); i++ ) {
            // File.length returns 0 for a missing file.
            sizeArray[i] = (int)new File(filePaths.get(i)).length();
        }
        return sizeArray;
    }

    ////////////////////////////////////////////////////////////////////////////////

    private boolean getIsRetentionHoldDefault() {
        // Retention defaults come from the first stored profile, read fresh on each call.
        SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(preferences,getString(R.string.profilesearch1st));
        return profileData.getretentionIsHold();
    }

    private boolean getIsRetentionAuthDefault() {
        SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(preferences,getString(R.string.profilesearch1st));
        return profileData.getretentionAuth();
    }

    private String getRetentionPasswordDefault() {
        SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(preferences,getString(R.string.profilesearch1st));
        return profileData.getretentionPassword();
    }

    /**
     * 現在のプリントリリース実行可否状態を取得。
     */
    private boolean getIsPrintRelease(PrinterData data) {
       // Print release is active only when the printer supports it and the user turned it on.
       return getIsPrintReleaseCapable(data) && mIsPrintRelease;
    }

    /**
     * プリントリリース実行可否状態を取得。
     */
    private boolean getIsPrintReleaseCapable(PrinterData data) {
        return data != null
                && data.getIsPrintRelease()
                    && data.getIsPrintReleaseDataReceive();
    }

    /**
     * プリントリリース情報のPJLコードを取得。
     */
    private String getPrintReleasePJL() {
        // Empty when unsupported, otherwise ON or OFF from the user's choice.
        return getIsPrintReleaseCapable(getSelectedPrinterData()) ? (mIsPrintRelease ? "ON" : "OFF") : "" ;
    }

    /**
     * 冗長印刷の設定可否状態を取得。
     */
    private boolean getIsCompletionCapable() {
        return getIsStapleCapable() || getIsPunchCapable();
    }

    /**
     * プラグイン ステープルの利用可能状態を取得。
     */
    private boolean getIsStapleCapable() {
        // Staple counts as available with a single staple or stapleless; a dual staple alone does
        // not enable it.
        return (isExistsStapleSingle
                || isExistsStaplelessStaple);
    }

    /**
     * プラグイン ステープル情報のPJLコードを取得。
     */
    private String getStaplePJL() {
        /*
            プリンタが以下のような状態の場合にはステープルの値を印刷時にジョブに乗せない。
            ・ステープル、電子ステープルがともに非搭載
         */
        return getIsStapleCapable() ? mStaple : "";
    }

    /**
     * プラグイン パンチの利用可能状態を取得。
     */
    private boolean getIsPunchCapable() {
        return (isExistsPunch2Holes
                || isExistsPunch3Holes
                || isExistsPunch4Holes
                || isExistsPunch4HolesWide);
    }

    /**
     * プラグイン パンチ情報のPJLコードを取得。
     */
    private String getPunchPJL() {
        /*
            プリンタが以下のような状態の場合にはパンチの値を印刷時にジョブに乗せない。
            ・パンチが非搭載
         */
        return getIsPunchCapable() ? mPunch : "";
    }

    /** 最後に登録されたスレッドセッションをキャンセルする */
    private void cancelLastThreadSession() {
        // Cancels only the newest session, the last in insertion order, and leaves older ones to
        // finish; holding the map lock keeps the iteration consistent while workers remove their
        // entries.
        synchronized (threadSessionMap) {
        if (threadSessionMap.size() > 0) {
            UUID mLastId = null;
            for (UUID id : threadSessionMap.keySet()) {
                mLastId = id;
            }
            threadSessionMap.get(mLastId).setIsCancel(true);
            threadSessionMap.get(mLastId).getSnmpManager().setStapleGetMibEnd(true);
        }
        }
    }

    /**
     * NetworkManagerの自動デフォルトネットワーク切替を有効にし、
     * 呼び出し状態をリストに積む。
     * 　未設定だった場合はfalse、既に設定済みでリストが空でない場合はtrueを積む。
     */
    private void setAutoSwitchDefaultNetworkTrue() {
        // Records each enable call per activity. Example: two enables from an off state push
        // false, then true; the first disable sees size 2 and only pops, the second sees size 1,
        // turns switching off and pops. If switching was already on with an empty list, nothing is
        // pushed and the paired disable does nothing, leaving it on.
        NetworkManager networkManager = NetworkManager.getInstance();
        if (!networkManager.isAutoSwitchDefaultNetwork()) {
            networkManager.setAutoSwitchDefaultNetwork(true);
            calledAutoSwitchDefaultNetworkList.add(false);
        } else if (calledAutoSwitchDefaultNetworkList.size() > 0) {
            calledAutoSwitchDefaultNetworkList.add(true);
        }
    }

    /**
     * リストが1件の場合のみNetworkManagerの自動デフォルトネットワーク切替を無効にし、
     * リストの末尾を取り除く。
     */
    private void setAutoSwitchDefaultNetworkFalse() {
        if (calledAutoSwitchDefaultNetworkList.size() == 1) {
            NetworkManager.getInstance().setAutoSwitchDefaultNetwork(false);
        }
        if (calledAutoSwitchDefaultNetworkList.size() > 0) {
            calledAutoSwitchDefaultNetworkList.remove(calledAutoSwitchDefaultNetworkList.size() - 1);
        }
    }

    /**
     * 選択されたプリンタデータを取得する。
     */
    private PrinterData getSelectedPrinterData() {
        // The NFC or Wi-Fi Direct printer takes precedence over the list printer; the two setters
        // below keep only one of them non-null.
        return (mNfcPrinterData != null ? mNfcPrinterData : mPrinterData);
    }

    /**
     * MFPリストから選択したプリンタデータを設定する。
     * mPrinterDataにはMFPリストから選択したプリンタ情報を、
     * mPrinterPrimaryKeyにはプリンタデータのプライマリキーを、
     * mPrinterIndexにはそのキーに対応するインデックスを設定する。
     */
    private void setSelectedPrinterDataByMfpList(final PrinterData data) {
        // Clears the NFC choice so the list printer becomes the selection.
        mPrinterData = data;
        mNfcPrinterData = null;
        mPrinterPrimaryKey = data.getId();
        SharedPreferences preferences =
                getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        PrinterDataManager pdManager = new PrinterDataManager(preferences);
        mPrinterIndex = pdManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
    }

    /**
     *  プリンターのNFCカードから取得したプリンターデータを設定する。
     */
    protected void setSelectedPrinterDataByNfc(final PrinterData data) {
        // Also used for Wi-Fi Direct results; clearing the key and index makes getPrinterData take
        // its NFC branch.
        mPrinterData = null;
        mNfcPrinterData = data;
        mPrinterPrimaryKey = "";
        mPrinterIndex = -1;
    }

    /**
     * プリンタ詳細 パンチ有効判断
     */
    private boolean isEnabledPunchByPaperSize(int position) {
        // Punch sizes by row: A3, A4, B4, JISB5, LEDGER, LETTER and LEGAL, which are rows 1, 2 and
        // 4 to 8.
        boolean ret;
        switch(position)
        {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * プリンタ詳細 ステープル1-2辺有効判断
     */
    private boolean isEnabledStaple12ByPaperSize(int position) {
        // The same size set as punch, used for single and dual staples.
        boolean ret;
        switch(position)
        {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * プリンタ詳細 ステープルレス有効判断
     */
    private boolean isEnabledStaplelessByPaperSize(int position) {
        // 現時点では全サイズ無効にしておく。
        return false;
    }

    /**
     * プリンタ詳細 封筒判断
     * @param position サイズID
     * @return 封筒の場合true
     */
    private boolean isEnvelope (int position) {
        // Envelope sizes by row: DL, C5, COM10, MONARCH, KAKUGATA2, CHOKEI3, YOKEI2 and YOKEI4.
        boolean ret;
        switch (position) {
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * プリンタ詳細 ハガキ判断
     * @param position サイズID
     * @return ハガキの場合true
     */
    private boolean isPostCard(int position) {
        // Only JPOST, row 18, counts as a postcard.
        boolean ret;
        switch (position) {
            case 18:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }
}

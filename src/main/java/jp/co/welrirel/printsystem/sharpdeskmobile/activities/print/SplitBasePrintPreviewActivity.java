package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

import org.apache.commons.net.ftp.FTPClient;

public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

	// ===========================================================================
    // Field
    // ===========================================================================
    private static final int SETTING_PRINT_RETURN = 0x1f41;
    private static final int PRINTPREVIEW_RETURN = 0x1f42;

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
    
    private final List<Boolean> calledAutoSwitchDefaultNetworkList = new ArrayList<Boolean>();
    
    // プリンターインデックス
    private int mPrinterIndex = -1;
    private String mPrinterPrimaryKey = "";
    private PrinterData mNfcPrinterData = null;
    
    
    /**
     * Holds the state of one background task: a cancel flag and its own SnmpManager. Sessions are
     * kept in threadSessionMap by UUID.
     */
    public class ThreadSession {
		private final SnmpManager localSnmpManager = new SnmpManager();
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
    private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<UUID, ThreadSession>();
    
    // 印刷設定一時保存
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

    private int mNup = 0;
    // 2up
    private int m2upSeq = 0;
    // 4up
    private int m4upSeq = 0;
    private int mNupTmp = 0;
    // 2up バックアップ
    private int m2upSeqTmp = 0;
    // 4up バックアップ
    private int m4upSeqTmp = 0;
    
    // ページ指定
    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
    private int mPrintRangeFrom = 1;
    private int mPrintRangeTo = 99;
    private int mPrintMaxPage = 99;
    private int mPrintMaxPageReal = 99;
    private String mPrintRangeDirect = "";
    
    // データ保留一時保存
    private boolean mIsRetentionHold = false;
    // データ保留認証設定一時保存
    private boolean mIsRetentionAuth = false;
    // データ保留パスワード一時保存
    private String mRetentionPassword = "";
    // 印刷後削除フラグ
    private boolean mIsPrintRelease = false;
    private Thread ipthread;
    private boolean isCanceled = false;
    private FTPClient mFp;
    private SocketChannel mNioChannel = null;
    private ArrayList<PrinterData> mPrinterList;
    File mFilePath;

    private boolean includeHtmlMail = false;
    private boolean notStartSNMPCancel = false;
    private ProgressDialog mProgressDialog;
    private String mResultMsg;
    private PrinterData mPrinterData = null;
    private Common.FILE_TYPE fileType;

    private boolean isExistsStapleSingle = false;
    private boolean isExistsStapleDual = false;
    private boolean isExistsStaplelessStaple = false;
    private boolean isExistsPunch2Holes = false;
    private boolean isExistsPunch3Holes = false;
    private boolean isExistsPunch4Holes = false;
    private boolean isExistsPunch4HolesWide = false;

    private boolean mSetDenyNfc = false;

    private final Handler mHandler = new Handler();

    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skip notifications until this view exists in the current layout.
			if (findViewById(R.id.PrintPreview12) == null) {
				return;
			}
			
			// WiFi設定変更通知の場合
			if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

				// 状態不明の通知は無視する
				if (wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
					wifiSettingResult();
				}
			}
			else {
				wifiSettingResult();
			}			
		}
	};

    @Override
    protected void onStart() {
    	
    	super.onStart();

    	try {
    	// WiFiの接続状態取得のブロードキャスト受信登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Registered here and unregistered in onStop, so the receiver is active only while the
        // screen is visible.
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
    	// Unregistering a receiver that is not registered throws, so the exception is caught and
    	// only logged.
    	unregisterReceiver(wifiStateReceiver);
    	}
        catch(Exception e) {
        	e.printStackTrace();
        }
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				
				// Cancel every running session and stop any staple MIB fetch before finishing, so
				// no session keeps working after the screen closes.
				for(UUID uuid : threadSessionMap.keySet()) {
					threadSessionMap.get(uuid).setIsCancel(true);
					threadSessionMap.get(uuid).getSnmpManager().setStapleGetMibEnd(true);
				}
				
				setResult(RESULT_CANCELED, getIntent());
				finish();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	boolean isNewAddFirst;
	boolean isNewAdd;
	int displayID;
	String webUrl;
	boolean isUrlReceive;
	
    
	/**
	 * Counts the preview pages of the file, shows its preview and fetches the printer data
	 * @param file - preview file to be displayed
	 * @param isRetry - passed on to the printer data lookup
	 */
	void createImageView(File file,final boolean isRetry) {

		// Reset paper, color and retention defaults only for a newly added document, so settings
		// already chosen are kept otherwise.
		if (isNewAdd) {
			setDefaultPaperSizeIndex();
			
			// Email documents start with a different default color mode from all other sources.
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

		if ( file != null) {
			String fullPath = file.getParent();
			// Make sure the directory ends with a separator before the file name is appended.
			if (!fullPath.endsWith("/")) {
				fullPath = fullPath + "/";
			}
 
			// Count pages by probing preview_001.jpg, preview_002.jpg, and so on. The first
			// missing index is the page count. For example, if 001 to 003 exist, i is 3 and the
			// range ends at 3. If all 999 exist, the loop ends without a break and the counts keep
			// their earlier values.
			int i = 0;
			for( i = 0; i < 999; i++ )
			{
				// Pad the index to three digits: 1 becomes "001", 12 becomes "012", and 100 stays
				// "100".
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
		            // The real count may be 0, while mPrintMaxPage is raised to at least 1 below.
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
			// With no file there are no real pages, but the printable range is still one page.
			mPrintMaxPage = 1;
			mPrintMaxPageReal = 0;
			mPrintRangeTo = 1;
		}
		
		// 選択したファイルをプレビュー表示
        super.setPreviewImageView( file );		
		
        // wifiManagerの取得
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Printer data is looked up only once the SSID is passed to this callback.
        Common.getSsid(wifiManager, this, ssid -> getPrinterData(true,isRetry,ssid));
	}
	
    @Override
	public void onClick(View v) {
		// Disable these views before handling the click so that a second tap cannot start another
		// action. The delayed call below enables them again.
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
}

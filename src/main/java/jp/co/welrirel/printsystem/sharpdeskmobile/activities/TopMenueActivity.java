/*
 * Start screen of the app, which sends the user to the scan, print, mail, application, file and
 * settings screens. At creation it moves stored documents from an old directory to a new one and
 * then runs a one-time data format conversion. The scan and print buttons first pass through
 * runtime-permission and location-service checks. Those checks finish later in
 * onRequestPermissionsResult or onActivityResult, which use the saved viewId to decide where to
 * go. The mail, application and file buttons open FilerActivity with a type code and the document
 * and cache directories, falling back from SD card to internal storage when the card or its home
 * directory is missing. A broadcast receiver registered between onStart and onStop refreshes the
 * cached Wi-Fi SSID on connectivity, Wi-Fi and location-provider changes.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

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
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.SaveFilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.PrintMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanStartActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

public class TopMenueActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Preference store opened in onCreate. It is read and written by checkConvert,
     * updateConvertedFlag, dataMigration and markStorageMigrated, so it must be assigned before
     * dataMigration runs.
     */
    private SharedPreferences mPref;
    /**
     * Activity reference kept for dialog helpers, such as the SD root error dialog in
     * showCreateFolderConfirmDialog.
     */
    private final Context context = this;
    /**
     * Request code used only by requestStoragePermission, which dataMigration calls.
     */
    private static final int REQUEST_STORAGE = 0; // Storage Permission Code
    /**
     * Used both by requestLocationPermission and by requestNearByWifiDevicesPermission, so both
     * results arrive in the same REQUEST_LOCATION branch of onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1; // for wifi access
    /**
     * Request code for the system location-settings screen opened from requestLocation. It is
     * handled in onActivityResult.
     */
    private static final int REQUEST_GPS_LOCATION = 2; // for GPS access

    // テスト用コード定義
    private final String[] stringArray = {
    		"ok_msg",
    		"cancel_msg",
    		"set_button",
    		"MSG_LOGIN",
    		"MSG_LOGIN_ERR",
    		"MSG_SCAN_REQ_ERR",
    		"MSG_RECIEVE_ERR",
    		"MSG_SAVE",
    		"MSG_SAVE_ERR",
    		"MSG_SCAN_CONFIRM",
    		"MSG_REG_PROFILE",
    		"MSG_REG_PROFILE_ERR",
    		"MSG_DEL_PROFILE",
    		"MSG_DEL_PROFILE_ERR",
    		"MSG_WAIT_SCAN",
    		"MSG_SCAN_CANCEL",
    		"MSG_SCAN_DOING",
    		"MSG_NO_SCAN_FILE",
    		"MSG_DID_SCAN",
    		"MSG_SCAN_COMPLETE",
    		"MSG_UPDATE_CONFIRM",
    		"MSG_NO_SCANNER",
    		"MSG_NETWORK_ERR",
    		"MSG_PRINT_REQ_ERR",
    		"MSG_PRINT_ERR",
    		"MSG_PRINT_CANCEL",
    		"MSG_PRINT_CONNECT",
    		"MSG_PRINT_DISCONNECT",
    		"MSG_PRINT_FORWARD",
    		"MSG_PRINT_FILE_ERR",
    		"MSG_PRINT_CONFIRM",
    		"MSG_PRINT_COMPLETE",
    		"MSG_NO_PRINTER",
    		"MSG_ALUBUM_ERR",
    		"MSG_MAIL_START_ERR",
    		"MSG_MAIL_START",
    		"MSG_NO_SEND_APP",
    		"MSG_SEND_ERR",
    		"MSG_APPLICATION_START",
    		"MSG_DEL_REQUIRED",
    		"MSG_DEL_CONFIRM",
    		"MSG_DEL_COMPLETE",
    		"MSG_DEL_ERR",
    		"MSG_SEARCH_DOING",
    		"MSG_SEARCH_NOTHING",
    		"MSG_SEARCH_COMPLETE",
    		"MSG_SEARCH_COMPLETE_UPDATEONLY",
    		"MSG_DEL_MFP_CONFIRM",
    		"MSG_SETTING_DEL_REQUIRED",
    		"MSG_REQUIRED_ERR",
    		"MSG_CHAR_TYPE_ERR",
    		"MSG_FORMAT_ERR",
    		"MSG_FORMAT_ERR2",
    		"MSG_NUM_RANGE_ERR",
    		"MSG_LENGTH_ERR",
    		"SUBMSG_IPADDR_PORT_ERR",
    		"SUBMSG_IPADDR_ERR",
    		"SUBMSG_PORT_ERR",
    		"SUBMSG_NAME_ERR",
    		"SUBMSG_ONLY_HALFCHAR_NUMBER",
    		"SUBMSG_IPADDR_FORMAT",
    		"SUBMSG_PORTNO_RANGE",
    		"SUBMSG_PROFILENAME_SEARCHSTRING_ERR",
    		"SUBMSG_PROFILENAME_ERR",
    		"SUBMSG_SEARCHSTRING_ERR",
    		"SUBMSG_PRODUCTSNAME_ERR",
    		"SUBMSG_SETTINGPLACE_ERR",
    		"SUBMSG_PROFILENAME_LEN_ERR",
    		"SUBMSG_SEARCHSTRING_LEN_ERR",
    		"SUBMSG_NAME_LEN_ERR",
    		"SUBMSG_PRODUCTSNAME_LEN_ERR",
    		"SUBMSG_SETTINGPLACE_LEN_ERR",
    		"MSG_PREVIEW_ERR",
    		"MSG_IMAGE_PREVIEW_ERR",
    		"MSG_NO_VIEW_FILE",
    		"MSG_NO_FILE",
    		"MSG_WAITING",
    		"MSG_SAME_DEVICE_ERR",
    		"apachelicense_link",
    		"apachelicense_title",
    		"MSG_CONVERT_CONFIRM",
    		"MSG_CONVERT_DOING",
    		"MSG_CONVERT_COMPLETE",
    		"MSG_CACHE_CLEAR_CONFIRM",
    		"MSG_CONVERT_RESTART_CONFIRM",
    		"SUBMSG_FTPUSERNAME_ERR",
    		"SUBMSG_FTPPASSWORD_ERR",
    		"SUBMSG_FTPUSERNAME_LEN_ERR",
    		"SUBMSG_FTPPASSWORD_LEN_ERR",
    		"SUBMSG_COMMUNITYSTRING_ERR",
    		"SUBMSG_COMMUNITYSTRING_LEN_ERR",
    		"MSG_EXISTS_FOLDERNAME_ERR",
    		"MSG_EXISTS_FILENAME_ERR",
    		"SUBMSG_COMMUNITYSTRING_FORMAT_ERR",
    		"SUBMSG_FOLDERNAME_ERR",
    		"SUBMSG_FILENAME_ERR",
    		"SUBMSG_FILENAME_LEN_ERR",
    		"MSG_CREATEFOLDER_ERR",
    		"MSG_CHANGENAME_FILENAME_ERR",
    		"MSG_CHANGENAME_FOLDERNAME_ERR",
    		"MSG_MOVE_REQUIRED",
    		"MSG_MOVE_SAMEDIR",
    		"MSG_MOVE_PATHEXISTS",
    		"MSG_MOVE_PARENTCHILD",
    		"MSG_MOVE_COMPLETE",
    		"MSG_MOVE_ERR",
    		"MSG_CHANGENAME_FILENAME_COMPLETE",
    		"MSG_CHANGENAME_FOLDERNAME_COMPLETE",
    		"MSG_CREATEFOLDER_COMPLETE",
    		"MSG_DEL_ANY_CONFIRM",
    		"MSG_CHAR_TYPE_PATH_ERR",
    		"SUBMSG_FOLDER",
    		"SUBMSG_FILE",
    		"MSG_MOVE_FILEDIRECTORYSAME",
    		"MSG_MOVE_DIRECTORYFILESAME",
    		"MSG_MOVE_PERMISSION_ERR",
    		"MSG_MOVE_PARTS_ERR",
    		"MSG_PRINTEROPTION_GET",
    		"MSG_NO_PRINTOPTION_PCL",
    		"MSG_NO_PRINTOPTION_PS",
    		"MSG_SCAN_MAKEFILE",
    		"MSG_SAVE_DOING",
    		"MSG_DEL_DOING",
    		"MSG_MOVE_DOING",
    		"MSG_PRINT_ENCRYPT_COMPLETE",
    		"MSG_DEVICE_IPADDRESS_GET_ERROR",
    		"MSG_FTP_SERVER_INIT_ERROR",
    		"MSG_DEL_PROFILE_ERR_SCANNER_PROCESSING",
    		"MSG_REG_PROFILE_ERR_SCANNER_PROCESSING",
    		"MSG_SETTING_BACKBUTTON_CONFIRM",
    		"MSG_SETTING_DEL_CUSTOMSIZE_REQUIRED",
    		"MSG_DEL_CUSTOMSIZE_CONFIRM",
    		"SUBMSG_CUSTOMSIZE_NAME_ERR",
    		"SUBMSG_CUSTOMSIZE_NAME_LEN_ERR",
    		"SUBMSG_HORIZONTALMILLIMETER_ERR",
    		"SUBMSG_HORIZONTALMILLIMETER_RANGE",
    		"SUBMSG_VERTICALMILLIMETER_ERR",
    		"SUBMSG_VERTICALMILLIMETER_RANGE",
    		"SUBMSG_HORIZONTALINCH_ERR",
    		"SUBMSG_HORIZONTALINCH_RANGE",
    		"SUBMSG_VERTICALINCH_ERR",
    		"SUBMSG_VERTICALINCH_RANGE",
    		"MSG_REMOTESCAN_ERR",
    		"MSG_REMOTESCAN_CONFIRM",
    		"MSG_REMOTESCAN_CONFIRM2",
    		"MSG_REMOTESCAN_DOING",
    		"MSG_REMOTESCAN_CANCELED",
    		"MSG_REMOTESCAN_CANCELING",
    		"MSG_REMOTESCAN_JAMED",
    		"MSG_REMOTESCAN_JAMCLEAR",
    		"SUBMSG_AUTHENTICATIONCODE_ERR",
    		"SUBMSG_AUTHENTICATIONCODE_LEN_ERR",
    		"MSG_REMOTESCAN_NOTSUPPORT",
    		"MSG_REMOTESCAN_FORBIDDEN",
    		"MSG_REMOTESCAN_SCREENISNOTHOME",
    		"MSG_REMOTESCAN_NOTAUTHENTICATED",
    		"MSG_REMOTESCAN_SCREENISNOTLOGIN",
    		"MSG_REMOTESCAN_ACCESSDENIED",
    		"MSG_REMOTESCAN_ORIGINALNOTDETECTED",
    		"MSG_REMOTESCAN_LIMITREACHED",
    		"MSG_REMOTESCAN_ORIGINALNOTDETECTED_CONFIRM",
    		"MSG_REMOTESCAN_SCANFAIL",
    		"MSG_REMOTESCAN_REMOVEDOCUMENT",
    		"MSG_REMOTESCAN_USESTAND",
    		"MSG_REMOTESCAN_USEFEEDER",
    		"MSG_REMOTESCAN_COMBINATION_ERROR",
    		"SUBMSG_ONLY_HALFCHAR",
    		"MSG_RESERSETTINGVALUE_CONFIRM",
    		"MSG_RESERSETTINGVALUE_DID",
    		"MSG_REMOTESCAN_FIRSTSCANFAIL",
    		"MSG_REMOTESCAN_COMMUNICATEFAIL",
    		"MSG_REMOTESCAN_ALLPAGEBLANK",
    		"MSG_REMOTESCAN_SESSIONID_GET_ERROR",
    		"MSG_HTTPACCESS_ERR",
    		"MSG_REMOTESCAN_JAM_ERROR",
    		"MSG_PRINTPREVIEW_ERR",
    		"SUBMSG_USERNUMBER_ERR",
    		"SUBMSG_USERNUMBER_LEN_ERR",
    		"SUBMSG_USERNAME_ERR",
    		"SUBMSG_USERNAME_LEN_ERR",
    		"SUBMSG_JOBNAME_ERR",
    		"SUBMSG_JOBNAME_LEN_ERR",
    		"SUBMSG_KEYWORD_ERR",
    		"SUBMSG_MAIL_ACCOUNTNAME_ERR",
    		"SUBMSG_MAIL_PASSWORD_ERR",
    		"SUBMSG_MAIL_HOSTNAME_ERR",
    		"SUBMSG_MAIL_PORTNUMBER_ERR",
    		"MSG_MAIL_NOSUCHPROVIDER_ERR",
    		"MSG_MAIL_AUTH_ERR",
    		"MSG_MAIL_CONNECT_ERR",
    		"MSG_MAIL_GETFOLDER_ERR",
    		"MSG_MAIL_OPENFOLDER_ERR",
    		"MSG_MAIL_GETMESSAGE_ERR",
    		"MSG_MAIL_NOSETTING_ERR",
    		"MSG_MAIL_NOMAIL_ERR",
    		"MSG_MAIL_MAKE_ERR",
    		"MSG_MAIL_TOOLARGE_ERR",
    		"MSG_WEB_MAKE_ERR",
    		"MSG_WEB_TOOLARGE_ERR",
    		"MSG_MAIL_GETSUBFOLDER_ERR",
    		"MSG_SAVE_PATHEXISTS",
    		"MSG_URL_INVALID",
    		"SUBMSG_EMOJI",
    		"SUBMSG_RETENTIONPASSWORD_LEN_ERR",
    		"MSG_MAIL_NOTSUPPORT_ERR",
    		"license_string",
    		"cddllicense_link",
    		"cddllicense_title",
    		"SUBMSG_PRINTNUMBER_FORMAT_ERR",
    		"SUBMSG_PRINTNUMBER_ERR",
			// SDカード対応
    		"MSG_SCAN_ALERTDISK",
    		"MSG_DISABLE_SDCARD",
    		"MSG_PREVIEW_DELETE_CONFIRM",
    		"MSG_REMOTESCAN_ACCESSDENIED_MAIN",
    		"MSG_NUP_NON_CONFIRM",
    		"MSG_ZIPFILE_ERROR",
    		"MSG_PRINT_CONTINUE",
    		"yes_msg",
    		"no_msg",
    		"MSG_MAILCOUNT",
    		"MSG_NOTPRINT_ALL",
    		"MSG_NOTPRINT_PS",
    		"MSG_NOTPRINT_NUP",
    		"MSG_NOTPRINT_RETENTION",
    		"MSG_NOTPRINT_CONFIRM",
    		"MSG_SDROOTDIR_ERR",
    		"MSG_FILE_DEL_REQUIRED",
    		"MSG_DEL_FILE_CONFIRM",
    		"MSG_PRINT_MAILATTACHMENT_CONFIRM",
    		"MSG_REMOTESCAN_NOTSCANNERMODE",
    		"MSG_REMOTESCAN_SPFISNOTBOTHSIZE",
    		"MSG_DONOTVIEW_FILE",
    		"MSG_FILEFOLDER_LENGTH_ERR",
    		"MSG_SAME_PRINTSERVER_ERR",
    		"MSG_HELP_OPEN",
    		"MSG_WAIT_SCAN_NOVALIGHT",
    		"MSG_SCAN_NOTSUPPORT",
    		"MSG_MAILTEST_SUCCESS",
    		"MSG_MAILTEST_FAIL"
	};

    /**
     * Exit hint shown on the first back press. It is kept so the second press can cancel it before
     * finishing.
     */
    private Toast toast = null;
    /**
     * True after one back press has shown the exit hint. Every navigation to another screen resets
     * it, so after returning the user must press back twice again.
     */
    private boolean isShowToast = false;
    /**
     * Index of the next entry of stringArray to show in the message-check dialogs. It is reset to
     * 0 each time that menu item is chosen.
     */
    private int stringNum = 0;
    /**
     * Id of the last tapped menu button, or 0 if none has been tapped yet. Asynchronous callbacks
     * (permission results, activity results, dialog buttons) read it to resume the right
     * navigation.
     */
    private int viewId = 0;

    /**
     * Spinner shown while the storage migration thread runs. Its dismiss listener continues the
     * startup flow.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Migration outcome written by the worker thread before it dismisses mProgressDialog: 0 means
     * success, -1 means an IOException. The dismiss listener reads it afterwards.
     */
    private int progressResultCode = 0;

    /**
     * Builds the screen, wires the six buttons to onClick, and starts the
     * migration-then-conversion chain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.topmenue);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        this.setTitle(getString(R.string.topmenue_title));

        // Must come before dataMigration below, which reads the preferences through mPref.
        mPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

        // ボタンのリスナ登録
        findViewById(R.id.TopScanStartButton).setOnClickListener(this);
        findViewById(R.id.TopPrintMenueButton).setOnClickListener(this);
        findViewById(R.id.TopSendMailButton).setOnClickListener(this);
        findViewById(R.id.TopApplicationButton).setOnClickListener(this);
        findViewById(R.id.TopFileButton).setOnClickListener(this);
        findViewById(R.id.TopSettingButton).setOnClickListener(this);

        //データ移行
        dataMigration();

        // Clears the shared task counter of SaveFilerActivity. onResume does the same each time
        // this screen comes back to the front.
        SaveFilerActivity.taskCount = 0;

        // NFC認証ダイアログを表示可能にする
        NFCAcceptedDialogActivity.setDenyNfc(false);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
    	// When the screen is destroyed, re-enables every Wi-Fi network through WifiConnectManager.
    	super.onDestroy();

        WifiConnectManager wifiConnectManager = null;
        // A failure in the constructor or in enableAllNetwork is only logged. In that case the
        // finally block still tears down any manager that was created.
        try {
            wifiConnectManager = new WifiConnectManager(this);

            // 全てのネットワークを有効に戻す
            wifiConnectManager.enableAllNetwork();

        } catch (Exception e) {
            LogUtil.outputStackTrace(this.getClass().getSimpleName(), e);
        } finally {
            // wifiConnectManager stays null if its constructor threw, so postTerminate runs only
            // on an instance that exists.
            if (wifiConnectManager != null) {
                LogUtil.d(this.getClass().getSimpleName(), "onDestroy:WifiConnectManager.postTerminate");
                wifiConnectManager.postTerminate();
            }
        }
	}

	/* (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
	 * 処理が完了するまで画面のボタンを無効化する（ViewのClickableをfalseに変更）。
	 */
    @Override
    public void onClick(View v) {
    	// 画面上のViewを取得し、Clickableプロパティをfalse設定
    	List<View> viewList = Common.getViewsAndSetClickableFalse(this, new Integer[] {R.id.TopScanStartButton, R.id.TopPrintMenueButton, R.id.TopSendMailButton, R.id.TopApplicationButton, R.id.TopFileButton, R.id.TopSettingButton});

    	// タップ処理本体
    	onClickDetail(v);

        /*
         * 遅延処理で、設定したViewのClickableプロパティ設定をtrueでUI無効状態解除を実行
         */
    	Common.setClickableTrueDelay(viewList);
    }

    /**
     * ユーザのタッチを検知し、idに応じたウィジェットが呼び出される
     * @param v
     */
    private void onClickDetail(View v){

    	// Stored before branching because the permission and settings flows finish in later
    	// callbacks. Those callbacks need this id to know whether to open the scan or the print
    	// screen.
    	viewId = v.getId();

        // Ids that are not listed here fall through and do nothing.
        switch (v.getId()) {
        case R.id.TopScanStartButton:
        	onClickDetailScan();
            break;

        case R.id.TopPrintMenueButton:
        	onClickDetailPrint();
            break;

        case R.id.TopSendMailButton:
        	onClickDetailSendmail();
            break;

        case R.id.TopApplicationButton:
        	onClickDetailApplication();
            break;

        case R.id.TopFileButton:
        	onClickDetailFile();
            break;

        case R.id.TopSettingButton:
        	onClickDetailSetting();
            break;
        }
    }

    /**
     * Opens ScanStartActivity only once permissions and location services look ready. Otherwise it
     * starts exactly one request, and the matching callback later continues the navigation.
     * Example: Android 13, US region, no stored connection type. The nearby Wi-Fi request result
     * comes back as REQUEST_LOCATION. If location is then off, requestLocation shows its dialog.
     * After the settings screen returns, onActivityResult opens the scan screen.
     */
    private void onClickDetailScan(){
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //出力先プリンタの接続種別を取得
        SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // The stored connection type includes a trailing tab, so the comparisons below use
        // "PrintByWiFiDirect\t" and "PrintByNfc\t". An unset key yields the empty string, which
        // the US-region branch treats like NFC.
        String printOutPrinter = sharedPrefer.getString("printOutPrinterKey", "");

        // Android 13以上かつWifi Direct接続の場合
        if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            && ("PrintByWiFiDirect\t".equals(printOutPrinter)) ){
            // NEARBY_WIFI_DEVICESの権限を要求する
            requestNearByWifiDevicesPermission();
        // Android 13以上かつ米国地域で接続種別が未設定またはNFCの場合
        }else if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                && (Common.isUSRegion())
                && ((printOutPrinter.equals("")) || ("PrintByNfc\t".equals(printOutPrinter))) ){
            // NEARBY_WIFI_DEVICESの権限を要求する
            requestNearByWifiDevicesPermission();
        // Android 13未満の場合
        // 位置情報の権限がなければ、権限を要求する
        }else if( (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            && (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
            ){
            // Below Android 13, missing either fine or coarse location leads to a request for
            // both.
            requestLocationPermission();
        // Android 13以上かつWifi Direct以外が選択された場合
        // 位置情報の権限がなければ、権限を要求する
        }else if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                   && !("PrintByWiFiDirect\t".equals(printOutPrinter))
                   && (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                       || PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
            ){
            // On Android 13 and later without Wi-Fi Direct, location permission is still required.
            // The US-region cases with no type or NFC were already sent to the nearby-devices
            // request above.
            requestLocationPermission();
        } else if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (locationManager == null || !locationManager.isLocationEnabled())) {
            // On Android 9 and later, an unavailable LocationManager or location services turned
            // off show a dialog offering the system location settings.
            requestLocation();
        }else{
            // All checks passed: go straight to the scan screen.
            Intent intent = new Intent(TopMenueActivity.this, ScanStartActivity.class);
            startActivity(intent);
            isShowToast = false;
        }
    }

    /**
     * Same permission and location gating as onClickDetailScan, ending at PrintMenueActivity.
     * Before leaving, it also corrects the stored SD-card preference.
     */
    private void onClickDetailPrint(){
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        //出力先プリンタの接続種別を取得
        SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        String printOutPrinter = sharedPrefer.getString("printOutPrinterKey", "");

        // Android 13以上かつWifi Direct接続の場合
        if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            && ("PrintByWiFiDirect\t".equals(printOutPrinter)) ){
            // NEARBY_WIFI_DEVICESの権限を要求する
            requestNearByWifiDevicesPermission();
        // Android 13以上かつ米国地域で接続種別が未設定またはNFCの場合
        }else if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                && (Common.isUSRegion())
                && ((printOutPrinter.equals("")) || ("PrintByNfc\t".equals(printOutPrinter))) ){
            // NEARBY_WIFI_DEVICESの権限を要求する
            requestNearByWifiDevicesPermission();
        // Android 13未満の場合
        // 位置情報の権限がなければ、権限を要求する
        }else if( (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            && (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
                ){
           // Below Android 13, missing either fine or coarse location leads to a request for both.
           requestLocationPermission();
        // Android 13以上かつWifi Direct以外が選択された場合
        // 位置情報の権限がなければ、権限を要求する
        }else if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                   && !("PrintByWiFiDirect\t".equals(printOutPrinter))
                   && (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                       || PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
            ){
            // On Android 13 and later without Wi-Fi Direct, location permission is still required.
            requestLocationPermission();
        } else if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (locationManager == null || !locationManager.isLocationEnabled())) {
            // On Android 9 and later, location services that are off show the dialog offering the
            // system location settings.
            requestLocation();
        }else{
        	// SDカードが使用可能でない状態でドキュメント印刷メニュー押下した場合は内部ストレージパスに切替をする
        	boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);

        	// The SD-card setting is only ever turned off here, never on. If the card is absent or
        	// its home directory does not exist, the flag is flipped to false and saved, so later
        	// file dialogs use internal storage.
        	if (isFilerSdCardDirectory) {
        		boolean isExistsSDCard = Common.isExistsSDCard();
        		boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
        		if (!isExistsSDCard || !isExistsFile) {
        			isFilerSdCardDirectory = !isFilerSdCardDirectory;
    				// ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                    SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
        		}
        	}
        	// プリンタメニュー画面へ遷移
            Intent intent = new Intent(TopMenueActivity.this, PrintMenueActivity.class);
            // The local flag is not passed along. PrintMenueActivity only sees the updated value
            // through the saved preference.
            startActivity(intent);
            isShowToast = false;
        }
    }

    /**
     * Opens the file browser in mode 1, with the document and cache directories chosen from the
     * SD-card preference. No permission or location check runs before this screen.
     */
    private void onClickDetailSendmail(){
    	Intent intent = new Intent(TopMenueActivity.this, FilerActivity.class);

        // Mode code read by FilerActivity. This screen uses 1 for mail, 2 for application and 4
        // for file.
        intent.putExtra("type", 1);

        SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);
        // When the SD-card setting is on but the card or its home directory is missing, the
        // setting is switched off and saved. The directories below then point to internal storage.
        if (isFilerSdCardDirectory) {
        	boolean isExistsSDCard = Common.isExistsSDCard();
    		boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
    		if (!isExistsSDCard || !isExistsFile) {
    			isFilerSdCardDirectory = !isFilerSdCardDirectory;
				// ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
    		}
        }
        // ドキュメント格納パスの切替
        String realFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SDCARD_HOME : PathConstants.DIR_INNER_HOME;
        // Both directories follow the same flag, so documents and scan cache are never split
        // between SD card and internal storage.
        String cacheFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SCANDATA : PathConstants.DIR_SCANDATA_INNER;

        // Extra keys that FilerActivity reads to find the document root and the scan cache.
        intent.putExtra("realFilesDir", realFilesDir);
        intent.putExtra("cacheFilesDir", cacheFilesDir);

        startActivity(intent);
        isShowToast = false;
    }

    /**
     * Same as onClickDetailSendmail, but opens the file browser in mode 2.
     */
    private void onClickDetailApplication(){
        Intent intent = new Intent(TopMenueActivity.this, FilerActivity.class);

        intent.putExtra("type", 2);

        SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);
        if (isFilerSdCardDirectory) {
        	boolean isExistsSDCard = Common.isExistsSDCard();
    		boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
    		if (! isExistsSDCard || !isExistsFile) {
    			isFilerSdCardDirectory = !isFilerSdCardDirectory;
				// ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
    		}
        }
        // ドキュメント格納パスの切替
        String realFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SDCARD_HOME : PathConstants.DIR_INNER_HOME;
        String cacheFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SCANDATA : PathConstants.DIR_SCANDATA_INNER;

        intent.putExtra("realFilesDir", realFilesDir);
        intent.putExtra("cacheFilesDir", cacheFilesDir);

        startActivity(intent);
        isShowToast = false;
    }

    /**
     * Same as onClickDetailSendmail, but opens the file browser in mode 4.
     */
    private void onClickDetailFile(){
        Intent intent = new Intent(TopMenueActivity.this, FilerActivity.class);

        intent.putExtra("type", 4);

        SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);
        if (isFilerSdCardDirectory) {
        	boolean isExistsSDCard = Common.isExistsSDCard();
    		boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
    		if (! isExistsSDCard || !isExistsFile) {
    			isFilerSdCardDirectory = !isFilerSdCardDirectory;
				// ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
    		}
        }
        // ドキュメント格納パスの切替
        String realFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SDCARD_HOME : PathConstants.DIR_INNER_HOME;
        String cacheFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SCANDATA : PathConstants.DIR_SCANDATA_INNER;

        intent.putExtra("realFilesDir", realFilesDir);
        intent.putExtra("cacheFilesDir", cacheFilesDir);

        startActivity(intent);
        isShowToast = false;
    }

    /**
     * The settings screen needs no permission or storage checks.
     */
    private void onClickDetailSetting(){
        Intent intent = new Intent(TopMenueActivity.this, SettingMenueActivity.class);
        startActivity(intent);
        isShowToast = false;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.topmenue, menu);
        return true;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     * アクティビティにメニューを表示する前に呼び出される
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // メッセージ確認メニューは常に非表示にします
        menu.findItem(R.id.TopMenue4).setVisible(false);
        // The message-check item TopMenue4 is hidden every time the menu is prepared. Returning
        // true still lets the menu show.
        return true;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The return value is always true, even for items not listed here.
        switch (item.getItemId()) {
            case R.id.TopMenue2:

                Intent intent = new Intent(this, VersionInfomationActivity.class);
                startActivity(intent);
                isShowToast = false;
                break;
            // メッセージ確認メニュー押下時
            case R.id.TopMenue4:
                // Restarts the message walk from the first entry of stringArray. Each OK press
                // then shows the next entry.
                stringNum = 0;
                // Only the first dialog is shown here. Each later one is created and shown from
                // the OK listener inside getAlertDialog.
                getAlertDialog().show();
                break;
            // ヘルプメニュー
            case R.id.TopMenue3:
                // Asks for confirmation before leaving the app to open the online manual.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.MSG_HELP_OPEN);
                builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The manual address comes from the manual_url string resource and opens
                        // in whatever app handles ACTION_VIEW for it.
                        intent.setData(Uri.parse(getString(R.string.manual_url)));
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelが押下された場合何もしない
                    }
                });

                // builder.show creates and shows the dialog in one step. It returns the dialog so
                // outside-touch dismissal can be turned off.
                Dialog dialog = builder.show();
                // Dialog外タッチでDialogを消さないようにする
                dialog.setCanceledOnTouchOutside(false);
                isShowToast = false;
                break;
        }
        return true;
    }


    /**
     * BCC移行処理
     * BCC移行が必要な場合は、移行確認を表示する
     */
    private void checkConvert() {

    	// Chooses the follow-up to the storage migration from the status that Common computes from
    	// the preferences.
    	switch (Common.checkConvertStatus(mPref)) {
        case NEEDCREATEFOLDER:
        	showCreateFolderConfirmDialog();
        	break;
        case UNCONVERTED:
            showConvertConfirmDialog();
            break;
        case CONVERTED:
        	// Only ensures the SD home directory exists. The boolean returned by mkdir, false when
        	// the directory already exists or cannot be made, is ignored.
        	new File(PathConstants.DIR_SDCARD_HOME)
            .mkdir();
	        break;
        case NONEEDCONVERT:
        	// Records the data as converted before creating the directory, so the conversion
        	// prompt is not offered for data that needs none.
        	updateConvertedFlag();
    		new File(PathConstants.DIR_SDCARD_HOME)
            .mkdir();
	        break;
        default:
            break;
        }

    }


    /**
     * 位置情報の権限がなければ要求する
     */
    private void checkPermissions() {

        if(PackageManager.PERMISSION_GRANTED != this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            requestLocationPermission();
            return;
        }
    }


    /**
     * 位置情報の権限を取得する
     */
    public void requestLocationPermission(){
        // Asks for fine and coarse location together. The result comes back under
        // REQUEST_LOCATION.
        this.requestPermissions(
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                REQUEST_LOCATION);
    }

    /**
     * NEARBY_WIFI_DEVICES権限をリクエストする
     */
    public void requestNearByWifiDevicesPermission(){
        // NEARBY_WIFI_DEVICES exists only from Android 13. On older versions the guard makes this
        // call do nothing, so no result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.requestPermissions(
                new String[]{
                    Manifest.permission.NEARBY_WIFI_DEVICES,
                },
                REQUEST_LOCATION);
        }
    }

    /**
     * Non-cancelable prompt to turn on location services. OK opens the system settings. Cancel
     * continues to the scan or print screen anyway, based on viewId.
     */
    private void requestLocation(){
        // アラートダイアログ作成
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // メッセージ設定
        alertDialog.setMessage(R.string.MSG_SETTING_LOCATION)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Started for a result, so returning from settings triggers
                        // onActivityResult with REQUEST_GPS_LOCATION, which resumes the
                        // navigation.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_LOCATION);
                    }
                })
                .setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is closed before navigating. viewId then selects the screen,
                        // and any other id only closes the dialog.
                        dialog.cancel();
                        // Scan goes ahead without location services once the user declines.
                        if(viewId == R.id.TopScanStartButton){
                            Intent intent = new Intent(TopMenueActivity.this, ScanStartActivity.class);
                            startActivity(intent);
                            isShowToast = false;
                        } else if (viewId == R.id.TopPrintMenueButton) {
                           // SDカードが使用可能でない状態でドキュメント印刷メニュー押下した場合は内部ストレージパスに切替をする
                            SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                            boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);

                            if (isFilerSdCardDirectory) {
                                boolean isExistsSDCard = Common.isExistsSDCard();
                                boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
                                if (!isExistsSDCard || !isExistsFile) {
                                    isFilerSdCardDirectory = !isFilerSdCardDirectory;
                                    // ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                                    SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
                                }
                            }
                            // プリンタメニュー画面へ遷移
                            Intent intent = new Intent(TopMenueActivity.this, PrintMenueActivity.class);
                            startActivity(intent);
                            isShowToast = false;
                        }
                    }
                });
        alertDialog.create().show();
    }

    @Override
    protected void onResume() {
    	// Resets the SaveFilerActivity task counter on every return to this screen, not only at
    	// creation.
    	super.onResume();

    	// SaveFilerActivityのタスク数を初期化する
    	SaveFilerActivity.taskCount = 0;
    }

    //back
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // KeyUp時に一回だけ処理
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Acts only on ACTION_UP of back, so one press counts once. The first press only shows
            // the exit hint.
            if(!isShowToast){
                toast = Toast.makeText(this,R.string.App_finish,Toast.LENGTH_SHORT);
                toast.show();
                isShowToast = true;
            }else{

                // From Android 10, Common's Wi-Fi network callback is unregistered before the app
                // closes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // NetworkCallbackを登録解除
                    Common.unRegisterWiFiConnection();
                }

                // Hides the exit hint, if any, before finish so it does not linger after the
                // screen closes.
                if(toast != null) toast.cancel();
                finish();
            }
        }
        // super.dispatchKeyEvent is never called, so back presses are handled only by the code
        // above.
        return false;
    }

    /**
     * BCC移行確認画面を表示する
     */
    private void showConvertConfirmDialog() {

        // Offers the one-time data conversion.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.MSG_CONVERT_CONFIRM);

        // Declining disables the five function buttons through changeMenuListEnabled. The settings
        // button stays enabled.
        builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 取消が押下された場合
                // 各メニューを選択不能とする
                changeMenuListEnabled(false);
            }
        });

        // Accepting runs the conversion on a worker thread behind a progress dialog.
        builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 変換実行
                convert1_0to1_1();
            }
        });

        // The cancel listener gives dismissal by the back key the same effect as the cancel
        // button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // 各メニューを選択不能とする
                changeMenuListEnabled(false);

            }
        });

        // builder.show creates and shows the dialog in one step. It returns the dialog so
        // outside-touch dismissal can be turned off.
        Dialog dialog = builder.show();
        // Dialog外タッチでDialogを消さないようにする
        dialog.setCanceledOnTouchOutside(false);
    }

    private void showCreateFolderConfirmDialog(){
		// Empties the scan cache, then tries again to create the SD home directory. Failure of
		// that second attempt shows the SD root error dialog.
		clearCacheDirectory();

		try {
			FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
		} catch (IOException e) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_SDROOTDIR_ERR), context);
		}

    }


    /**
     * ストレージ書き込みの権限を取得する
     */
    private void requestStoragePermission() {
        // Only dataMigration calls this. The grant or refusal arrives in the REQUEST_STORAGE
        // branch of onRequestPermissionsResult.
        this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_STORAGE);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues the flows that were waiting for a permission answer. Only REQUEST_STORAGE and
        // REQUEST_LOCATION are handled here.
        switch(requestCode) {
        case REQUEST_STORAGE:
            // Counts as granted only when exactly one result came back and it is
            // PERMISSION_GRANTED.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // With storage granted, a stored mail, application or file button id reopens that
                // file browser. It uses the same SD-card fallback and directories as the click
                // handlers.
                if (viewId == R.id.TopSendMailButton) {
                    Intent intent = new Intent(TopMenueActivity.this, FilerActivity.class);

                    intent.putExtra("type", 1);

                    SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);
                    if (isFilerSdCardDirectory) {
                    	boolean isExistsSDCard = Common.isExistsSDCard();
                		boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
                		if (!isExistsSDCard || !isExistsFile) {
                			isFilerSdCardDirectory = !isFilerSdCardDirectory;
            				// ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                            SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
                		}
                    }
                    // ドキュメント格納パスの切替
                    String realFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SDCARD_HOME : PathConstants.DIR_INNER_HOME;
                    String cacheFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SCANDATA : PathConstants.DIR_SCANDATA_INNER;

                    intent.putExtra("realFilesDir", realFilesDir);
                    intent.putExtra("cacheFilesDir", cacheFilesDir);

                    startActivity(intent);
                    isShowToast = false;
                } else if(viewId == R.id.TopApplicationButton){

                    Intent intent = new Intent(TopMenueActivity.this, FilerActivity.class);

                    intent.putExtra("type", 2);

                    SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);
                    if (isFilerSdCardDirectory) {
                    	boolean isExistsSDCard = Common.isExistsSDCard();
                		boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
                		if (! isExistsSDCard || !isExistsFile) {
                			isFilerSdCardDirectory = !isFilerSdCardDirectory;
            				// ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                            SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
                		}
                    }
                    // ドキュメント格納パスの切替
                    String realFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SDCARD_HOME : PathConstants.DIR_INNER_HOME;
                    String cacheFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SCANDATA : PathConstants.DIR_SCANDATA_INNER;

                    intent.putExtra("realFilesDir", realFilesDir);
                    intent.putExtra("cacheFilesDir", cacheFilesDir);

                    startActivity(intent);
                    isShowToast = false;
                }else if(viewId == R.id.TopFileButton) {

			        Intent intent = new Intent(TopMenueActivity.this, FilerActivity.class);

			        intent.putExtra("type", 4);

			        SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);
                    if (isFilerSdCardDirectory) {
                    	boolean isExistsSDCard = Common.isExistsSDCard();
                		boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
                		if (! isExistsSDCard || !isExistsFile) {
                			isFilerSdCardDirectory = !isFilerSdCardDirectory;
            				// ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                            SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
                		}
                    }
                    // ドキュメント格納パスの切替
                    String realFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SDCARD_HOME : PathConstants.DIR_INNER_HOME;
                    String cacheFilesDir = isFilerSdCardDirectory ? PathConstants.DIR_SCANDATA : PathConstants.DIR_SCANDATA_INNER;

                    intent.putExtra("realFilesDir", realFilesDir);
                    intent.putExtra("cacheFilesDir", cacheFilesDir);

			        startActivity(intent);
			        isShowToast = false;
				} else {
                    dataMigration();
                }
			} else {
				//権限が取れていない場合はアプリ設定画面を開く
				if( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
		            // On versions below Android 13, when the system no longer shows a rationale,
		            // such as after the user chose not to be asked again, the app's system
		            // settings page is opened so the permission can be granted by hand.
		            Intent intentPermission = new Intent();
		            intentPermission.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

		            Uri uri = Uri.fromParts("package", getPackageName(), null);
		            intentPermission.setData(uri);
		            startActivity(intentPermission);
				}
			}
			break;
        case REQUEST_LOCATION:
            {
            // grantResults is not read in this branch. Whatever the user answered, the flow goes
            // on to the location-services check and then to the screen chosen by viewId.
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // On Android 9 and later, location services that are off send the user through
            // requestLocation before any navigation.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && (locationManager == null || !locationManager.isLocationEnabled())) {
                requestLocation();
            }
            else if(viewId == R.id.TopScanStartButton){
                // Scan button case: open the scan screen.
                startActivity(new Intent(TopMenueActivity.this, ScanStartActivity.class));
                isShowToast = false;
            }
            else if (viewId == R.id.TopPrintMenueButton) {
                // SDカードが使用可能でない状態でドキュメント印刷メニュー押下した場合は内部ストレージパスに切替をする
                SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);

                if (isFilerSdCardDirectory) {
                    boolean isExistsSDCard = Common.isExistsSDCard();
                    boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
                    if (!isExistsSDCard || !isExistsFile) {
                        isFilerSdCardDirectory = !isFilerSdCardDirectory;
                        // ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                        SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
                    }
                }
                // プリンタメニュー画面へ遷移
                Intent intent = new Intent(TopMenueActivity.this, PrintMenueActivity.class);
                startActivity(intent);
                isShowToast = false;
            }
            }
        }
        // Also passed to the superclass so the AppCompat and fragment layers receive the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored. Returning from the location settings screen always
        // continues to the screen stored in viewId, whether or not location was switched on.
        if (requestCode == REQUEST_GPS_LOCATION) {
            if(viewId == R.id.TopScanStartButton){
                startActivity(new Intent(TopMenueActivity.this, ScanStartActivity.class));
                isShowToast = false;
            } else if (viewId == R.id.TopPrintMenueButton) {
                // SDカードが使用可能でない状態でドキュメント印刷メニュー押下した場合は内部ストレージパスに切替をする
                SharedPreferences sharedPrefer = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                boolean isFilerSdCardDirectory = SaveDomainData.getIsFilerSdCardDirectory(sharedPrefer);

                if (isFilerSdCardDirectory) {
                    boolean isExistsSDCard = Common.isExistsSDCard();
                    boolean isExistsFile = new File(PathConstants.DIR_SDCARD_HOME).exists();
                    if (!isExistsSDCard || !isExistsFile) {
                        isFilerSdCardDirectory = !isFilerSdCardDirectory;
                        // ファイラダイアログのパス切替設定をSDカード使用あり→なしに変更
                        SaveDomainData.setIsFilerSdCardDirectory(sharedPrefer, isFilerSdCardDirectory);
                    }
                }
                // プリンタメニュー画面へ遷移
                Intent intent = new Intent(TopMenueActivity.this, PrintMenueActivity.class);
                startActivity(intent);
                isShowToast = false;
            }
        }
    }

    /**
     * Ver1.1への変換を実行する
     */
    private void convert1_0to1_1() {

        // プログレス表示
        final ProgressDialog pDialog = new ProgressDialog(this);
        // Non-cancelable progress shown while the conversion runs off the UI thread.
        pDialog.setMessage(getString(R.string.MSG_CONVERT_DOING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();

        // Created on the UI thread, so the runnable posted from the worker thread shows the
        // completion dialog on the UI thread.
        final Handler handler = new Handler();

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

            	// 変換中はNFC認証ダイアログを非表示にする
            	boolean nfcState = NFCAcceptedDialogActivity.isDenyNfc();
            	// Blocks the NFC dialog during the conversion. The previous state is saved in
            	// nfcState and restored in finally only if this code changed it, so a block set
            	// elsewhere stays in place.
            	if (!nfcState) {
            		// NFC認証ダイアログを表示不可にする
            		NFCAcceptedDialogActivity.setDenyNfc(true);
            	}

                // There is no catch block. If convertVersion1_0to1_1 throws, the converted flag is
                // not set and no completion dialog appears. The finally block still runs.
                try {
                    FileControl fileControl = new FileControl();
                    fileControl.convertVersion1_0to1_1();

                    // 変換完了にセット
                    updateConvertedFlag();

                    // Posted only after the flag is saved, so the completion message appears only
                    // for a conversion that returned normally.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // 変換完了メッセージ表示
                            showConvertCompleteDialog();
                        }
                    });

                } finally {

                	// NFC認証ダイアログの状態を復元
                	if (!nfcState) {
                		// NFC認証ダイアログを表示可能にする
                		NFCAcceptedDialogActivity.setDenyNfc(false);
                	}

                    // プログレス消去
                    pDialog.dismiss();
                }
            }
        });
        // The worker thread starts here and this method returns at once. The rest of the
        // conversion happens on that thread.
        thread.start();

    }
    /**
     * cacheフォルダをクリアする
     */
    private void clearCacheDirectory() {
		//scandataフォルダをクリアする
		File scandata = new File(PathConstants.DIR_SCANDATA);

		// listFiles returns null when the scan cache directory is missing or unreadable, so that
		// case deletes nothing.
		File[] files = scandata.listFiles();
		if (files != null) {
			for (File file : files) {
				try {
					// Each entry is deleted on its own. A failure on one is swallowed so the
					// remaining entries are still tried.
					FileControl.delete(file);
				} catch (Exception e) {
					// 削除できなかった場合も処理を継続する
				}
			}
		}

		// Ensures the SD home directory exists. An IOException is ignored, and callers that care
		// make their own attempt.
		try {
			FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
		} catch (IOException e) {
			// エラーは返さずに継続する
		}
	}

    /**
     * 各メニューの選択可否
     * @param isEnabled
     */
    private void changeMenuListEnabled(boolean isEnabled) {
        // Covers the five function buttons but not the settings button. After a declined
        // conversion, settings is the only button left enabled.
        findViewById(R.id.TopScanStartButton).setEnabled(isEnabled);
        findViewById(R.id.TopPrintMenueButton).setEnabled(isEnabled);
        findViewById(R.id.TopSendMailButton).setEnabled(isEnabled);
        findViewById(R.id.TopApplicationButton).setEnabled(isEnabled);
        findViewById(R.id.TopFileButton).setEnabled(isEnabled);
    }

    /**
     * BCC変換完了のダイアログを表示する
     */
    private void showConvertCompleteDialog() {
        // Called from the Handler posted in convert1_0to1_1, so it runs on the UI thread.
        Common.showSimpleAlertDialog(R.string.MSG_CONVERT_COMPLETE, this);
    }

    /**
     * Saves isConvertedTo1_1 as true. commit writes synchronously, so the value is on disk before
     * the conversion thread posts its completion message.
     */
    private void updateConvertedFlag() {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("isConvertedTo1_1", true);
        editor.commit();
    }

    // テスターチーム用仕様
    private String getStringId(){
        // Returns the resource name at stringNum and advances the index. Callers must keep
        // stringNum below stringArray.length, which the OK listener in getAlertDialog checks
        // before asking for the next one.
        String msg = "";
        // メッセージIDを1つずつ取得
        msg = stringArray[stringNum];
        stringNum++;
        return msg;
    }

    /**
     * Builds one dialog of the message-check walk. Its title is the resource name, and its message
     * is that resource with sample arguments. Example with N entries: the first dialog uses index
     * 0 and leaves stringNum at 1. After the dialog for index N-1, stringNum equals N and OK stops
     * the chain.
     */
    private AlertDialog.Builder getAlertDialog(){
        String msgId = getStringId();

        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
        alertDialog1.setTitle(msgId);
        alertDialog1.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shows the next message only while entries remain. Cancel ends the walk at once.
                if (stringArray.length  > stringNum ) {
                    getAlertDialog().show();
                }
            }
        });
        alertDialog1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            // Cancelボタンをタップした時の処理
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // 何もしない
            }
        });
        String str = "";
        try {
            String pkName = getPackageName();
            // getIdentifier returns 0 when no string resource has this name. getString(0, ...)
            // then throws Resources.NotFoundException, which is caught below, so that dialog shows
            // only its title.
            int id = getResources().getIdentifier(msgId, "string", pkName);
            // The five fixed arguments fill format placeholders so parameterised messages show
            // visible sample values. Arguments a string does not use are ignored.
            str = getString(id,
                    "111",
                    "222",
                    "333",
                    "444",
                    "555");
            // Only set when the lookup and formatting succeed.
            alertDialog1.setMessage(str);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return alertDialog1;

    }

    // データ移行処理の実装
    private void dataMigration(){
    	// When Common reports that migration is needed, it first makes sure storage write
    	// permission is held. Otherwise it marks migration done and goes straight to the
    	// conversion check.
    	if(Common.isMigrate(this, mPref)){

            // Without the permission, only the request is made. Migration resumes from the
            // REQUEST_STORAGE branch of onRequestPermissionsResult.
            if (getApplicationContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            }else{

                // The spinner blocks the screen while files are copied. Its dismissal, triggered
                // by the worker thread, drives the next step.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                // プログレスダイアログに表示させるメッセージを設定します。
                mProgressDialog.setMessage(getString(R.string.MSG_MIGRATION_DIALOG));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // Runs on the UI thread after the worker dismisses the dialog. It reads the
                // progressResultCode written just before that dismissal.
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(android.content.DialogInterface dialog) {

                        // On failure, it skips the success message and goes to the conversion
                        // check without marking the storage as migrated.
                        if(progressResultCode != 0){
                            checkConvert();
                        }else{

                            AlertDialog.Builder builder = new AlertDialog.Builder(TopMenueActivity.this);
                            builder.setMessage(getString(R.string.MSG_MIGRATION_COMPLETED_SUCCESS));
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //OK押下後にBCC移行処理へ進む
                                    checkConvert();
                                }
                            });
                            builder.create();
                            Dialog dialog_ok = builder.show();
                            // Dialog外タッチでDialogを消さないようにする
                            dialog_ok.setCanceledOnTouchOutside(false);
                            // Recorded once the success dialog is shown, before the user presses
                            // OK.
                            markStorageMigrated();
                        }
                    }
                });

                // Shown before the thread starts, so the dismiss call from the worker always finds
                // a visible dialog.
                mProgressDialog.show();
                //データ移行を行うスレッド
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Steps run in order: empty the scan cache, create the new home directory
                        // if needed, copy the old home into it, then delete the old home. An
                        // IOException at any step skips the remaining steps.
                        try {

                            // 移行処理
                            clearCacheDirectory();
                            // The copy target must exist before directoryCopy runs.
                            File dataMigrationDir = new File(PathConstants.DIR_SDCARD_HOME);
                            if (!dataMigrationDir.exists()) {
                                FileControl.makeDir(dataMigrationDir);
                            }

                            // The old directory is deleted only after the copy returns without an
                            // IOException.
                            FileControl.directoryCopy(PathConstants.OLD_DIR_SDCARD_HOME, PathConstants.DIR_SDCARD_HOME);
                            FileControl.delete(new File(PathConstants.OLD_DIR_SDCARD_HOME));
                            // Set after the delete as well, so a failing delete still reports -1.
                            progressResultCode = 0;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Set in the catch block so the dismiss listener takes the failure
                            // branch.
                            progressResultCode = -1;
                        }


                        // Called from the worker thread. This dismissal is what triggers the
                        // listener that continues the flow.
                        mProgressDialog.dismiss();

                    }
                });
                t.start();
            }
        }else{
            // Migration not needed: record that, then go straight to the conversion check.
            markStorageMigrated();
            checkConvert();
        }


    }
    /**
     * Saves isStorageMigrated as true, synchronously through commit.
     */
    private void markStorageMigrated(){
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean("isStorageMigrated", true);
        editor.commit();
    }

    @Override
    protected void onStart() {
        // Registers the Wi-Fi and location receiver while the screen is visible. onStop removes
        // it.
        super.onStart();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // GPSの状態の変化を監視
            intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);// ”android.location.PROVIDERS_CHANGED”
            // Any exception during registration is printed and otherwise ignored. The screen then
            // works without SSID updates.
            registerReceiver(wifiStateReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Exceptions are caught here too, for example when the receiver was never registered
            // because onStart failed.
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void wifiSettingResult() {
        // Looks up the current SSID through Common. The callback stores it in the static
        // Common.wifiSSIDName for other screens to read.
        Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE), this, wifiSSIDName -> Common.wifiSSIDName = wifiSSIDName);
    }

    /**
     * Refreshes the cached SSID for each of the three registered actions, except when the Wi-Fi
     * state is unknown.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connectivity change always triggers a refresh.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                wifiSettingResult();

            } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ) {

                int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // A Wi-Fi state change with no state extra, or with state UNKNOWN, is ignored.
                // Every other state, including disabled, refreshes the SSID.
                if ( wifi_state == WifiManager.WIFI_STATE_UNKNOWN) {
                    return;
                }
                // Reached for any other known Wi-Fi state.
                wifiSettingResult();
            }
            else {
                // GPSの状態の変化
                wifiSettingResult();
            }
        }
    };

}

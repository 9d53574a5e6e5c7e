package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.wifidirect.WiFiDirectManager;

/**
 * スキャンスタートアクティビティ
 */
public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener{

	private enum EXECUTE_MODE {
		START,
		CANCEL,
		FINISH,
	}

	private enum EXECUTE_LEVEL {
		None,
		GetJobSettableElements,
		RequestUISessionId,
		SetDeviceContextTrue,
		ExecuteJob
	}

	// スキャンスタートアクティビティ.変数定義
	private final Context mContext = this;						// 自クラスの参照用
	private PrinterDataManager mPrinterDataManager;				// プリンタデータ管理クラス
	private PrinterData mScannerData = null;					// スキャナーデータクラス
	/**
	 * -1 means no scanner. It always goes with an empty key and null scanner data.
	 */
	private int mScannerIndex = -1;								// スキャナーインデックス
	private String mScannerPrimaryKey = "";						// スキャナーのキー
    private String mScannerName = "";							// スキャナー名称
	/**
	 * When non-null, this data overrides the key and index above.
	 */
	private PrinterData mNfcScannerData = null;					// NFC用スキャナーデータクラス
	private String mFtpServerStoreDir = null;					// プレビュー画面に渡す格納先ディレクトリ
    private boolean isRemoteScanOn = true;						// リモートスキャンを実行するかのフラグ
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
    private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;
    /**
     * Reset to None whenever the scanner changes or remote scan is not used.
     */
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;	// ジョブ実行段階
    private boolean isStartActivity = false;					// アクティビティ起動中フラグ
    private boolean isNFCScan = false;							// NFCから起動されたスキャン処理フラグ
    private WiFiDirectManager wifiDirectManager = null;

    /**
     * アクティビティが返ってきた際のコールバック
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent decodedData){
		if( requestCode == 7777 ) {		// スキャンプレビュー画面より
			if( resultCode == RESULT_OK ) {
				// An NFC launch also removes the task from recent apps. Otherwise the activity
				// just closes.
				if (isNFCScan) {
                    finishRemoveTask();
                }else {
                    finish();
                }
			}else{
				PrinterData selPrinter = getSelectedScannerData();
				// A cancelled preview reloads scanner data only when remote scan is in use. The
				// plain scan screen is left as it is.
				if (selPrinter != null && selPrinter.getIsCapableRemoteScan() && isRemoteScanOn){
					getSccanerData_Load(false, false);
				}
			}
		}else if( requestCode == 8002 ) {	// SSIDを再取得してスキャナ情報を更新する
			Common.getSsid((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE),this,new Common.OnSSIDsearchCompleted() {
				public void complete(String SSIDName) {
					PrinterData preSelectPrinter = getSelectedScannerData();
					// The SSID goes in as the third argument, which the pre-check reads as the
					// current SSID.
					getSccanerData(true, false, SSIDName);
					PrinterData selPrinter = getSelectedScannerData();
					// Only when the SSID change drops a scanner that was selected before. Wi-Fi
					// Direct scanners reconnect through the Wi-Fi Direct screen, others through
					// the connection option dialog.
					if(preSelectPrinter != null && selPrinter == null){
						if(preSelectPrinter.getIsWifiDirect()){
							wifiDirectManager = WiFiDirectManager.getInstance();
							Intent nextintent = new Intent(ScanStartActivity.this,WiFiDirectActivity.class);
							startActivityForResult(nextintent,9992);
						}else{
							// The flags are OR-ed: the dialog opens for scan and without its check
							// dialog.
							int menuSelect = NfcConnectionDialogActivity.MENUSELECT_SCAN | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
							Intent nextintent = new Intent(ScanStartActivity.this,NfcConnectionDialogActivity.class);
							nextintent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT,menuSelect);
							startActivityForResult(nextintent,9895);
						}
					}
				}
			});
		}else if( requestCode == 6001) {		// 設定変更後に概要表示を更新する
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == 6002) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == 6003) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == 6004) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == 6005) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
			}
		}else if( requestCode == 6006) {
			if( resultCode == RESULT_OK ) {
				getSccanerData_RemoteScanStart_SummaryText();
				// This result also changes which start buttons are enabled, not only the summary.
				getSccanerData_RemoteScanStart_ButtonEnabled();
			}
		}else if( requestCode == 9500) {		// Wi-Fi設定の結果を反映する
			wifiSettingResult();
		}else if( requestCode == 9899 || requestCode == 9895) {
			// NFC等接続オプション選択画面より
			if( resultCode == RESULT_OK ) {

				// A missing extra counts as a selected id.
				int returnValue = decodedData.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE,NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);
				if (returnValue == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID) {
					// 取得したprimaryKeyをリストのデータインデックスに変換
					mScannerPrimaryKey = decodedData.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);
					SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
					// This local shadows the field, so the field keeps its earlier manager.
					PrinterDataManager mPrinterDataManager = new PrinterDataManager(sharedPreferences);
					// スキャナーデータの取得
					mScannerIndex = mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey);
					mScannerData = (PrinterData) mPrinterDataManager.getInclude().get(mScannerIndex);
					// Cleared so the key-based selection is used. A non-null value would override
					// it in the pre-check.
					mNfcScannerData = null;
				} else {
					// NFC等接続オプション選択画面を利用して取得したスキャナデータを共有する
					ParcelablePrinterData nfcScannerData = decodedData.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA);
					PrinterData printerData = nfcScannerData.toPrinterData();
					setSelectedScannerDataByNfc(printerData);

				SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				PrinterDataManager mPrinterDataManager = new PrinterDataManager(sharedPreferences);
					// NFC以外から接続したものが、同じMFPをポイントしたとき、上書きする。
					int index = mPrinterDataManager.getPrinterIndexForKey(printerData.getId());
					if( index == -1 ) {		// 未登録のとき、ここに行く。
						mPrinterDataManager.add(sharedPreferences, printerData);
					}else{
						// ここに来るときは、以前からある奴だから、すべての項目を上書きしていい。
						PrinterData was = mPrinterDataManager.getPrinterForIndex(index);
						was.setipAdd(printerData.getipAdd());						// IP-Address
						// Name, location and remarks keep their stored values, with only null
						// turned into "". The capability fields below come from the new data.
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
						// update is given the position one past the one read with
						// getPrinterForIndex. Keep this shift if either numbering changes, or a
						// different entry is overwritten.
						index++;
						mPrinterDataManager.update(sharedPreferences, index, was);
					}
				}

				// Only the dialog opened after the selected scanner was lost cancels the running
				// session before the reload.
				if (requestCode == 9895) {
					cancelLastThreadSession();
				}

				SharedPreferences stringSharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				ProfileData profilesearch1st = new ProfileData(stringSharedPreferences, getString(R.string.profilesearch1st));
				isRemoteScanOn = profilesearch1st.getisSetupScannerFromTerminalside();
				// The job stage and both modes are reset, so nothing from the previous scanner's
				// job carries into the reload below.
				jobExecuteLevel = EXECUTE_LEVEL.None;
				setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
				setLastDevicePollingMode(EXECUTE_MODE.FINISH);
				originalSizeMode = EXECUTE_MODE.FINISH;
				jobPollingMode = EXECUTE_MODE.FINISH;
				getSccanerData_Load(false, false);
			}else if( requestCode != 9895 ){
				finish();
			}

		}else if( requestCode == 9900 || requestCode == 9992 ){
			if( resultCode == RESULT_OK ) {
				// Wi-Fi Direct接続画面から返されたMFPを選択して接続
				ParcelablePrinterData printerData = decodedData.getParcelableExtra("PRINTERDATA");
				PrinterData data = printerData.toPrinterData();
				setSelectedScannerDataByNfc(data);
				SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				PrinterDataManager mPrinterDataManager = new PrinterDataManager(sharedPreferences);
				// NFC以外から接続したものが、同じMFPをポイントしたとき、上書きする。
				int index = mPrinterDataManager.getPrinterIndexForKey(data.getId());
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
					// Unlike the NFC branch, the Wi-Fi Direct fields are copied too.
					was.setIsWifiDirect(data.getIsWifiDirect());
					was.setWifiDirectName(data.getWifiDirectName());
					was.setWifiDirectAddress(data.getWifiDirectAddress());
					index++;
					// Same one-place shift as in the NFC branch: the entry is read at index and
					// written at index plus one.
					mPrinterDataManager.update(sharedPreferences, index, was);
				}
				SharedPreferences stringSharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
				ProfileData profilesearch1st = new ProfileData(stringSharedPreferences, getString(R.string.profilesearch1st));
				isRemoteScanOn = profilesearch1st.getisSetupScannerFromTerminalside();
				jobExecuteLevel = EXECUTE_LEVEL.None;
				setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
				setLastDevicePollingMode(EXECUTE_MODE.FINISH);
				originalSizeMode = EXECUTE_MODE.FINISH;
				jobPollingMode = EXECUTE_MODE.FINISH;
				getSccanerData_Load(false, false);
			}else if( requestCode != 9992 ){
				finish();
			}
		}
     }
	private void wifiSettingResult(){		// 現在のSSIDに合わせてWi-Fiボタンの表示を更新する。
		WifiManager mgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		Common.getSsid(mgr,this,new Common.OnSSIDsearchCompleted() {
			public void complete(String s) {
				// The SSID is stored in the shared Common field before any button is updated.
				Common.wifiSSIDName = s;
				PrinterData printerData = getSelectedScannerData();
				// The label is chosen in this order: Wi-Fi Direct name, then SSID, then a
				// connected text, then a not-connected text. RemoteScanStart10 is used when remote
				// scan is possible and on, ScanStart4 otherwise.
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
		Common.getSsid((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE),this,new Common.OnSSIDsearchCompleted() {
			public void complete(String SSIDName) {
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
				// mFtpServerStoreDir must be set before this runs, because Uri.parse throws on
				// null.
				Uri uri = Uri.parse(mFtpServerStoreDir);
				intent.setData(uri);

				isStartActivity = true;
				startActivityForResult(intent, 7777 );
			}
		});
	}
    /**
     * パーミッションリクエスト送信
     */
    private void requestStoragePermission() {
        // Request code 0 is the case handled in onRequestPermissionsResult.
        this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
    }


    /**
     * パーミッション返却(WRITE_EXTERNAL_STORAGE)処理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Exactly one result, and it must be granted. An empty array, as for an
                // interrupted request, goes to the else branch.
                if ((grantResults.length == 1)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Same steps as sendNextActivity. Keep both in step.
					Common.getSsid((WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE),this,new Common.OnSSIDsearchCompleted() {
						public void complete(String SSIDName) {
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
							startActivityForResult(intent, 7777);
						}
					});

                }else{
					// False after a denial means the user chose not to be asked again, so the
					// app's settings page is the only way left to grant it.
					boolean ret = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (ret != true){
						// 拒否して設定されている場合は設定画面に遷移する。
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				}
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** スキャナー情報取得処理 */
    private void getSccanerData(final boolean isFromserchAndAdd, boolean isNfcScan, String printerID) {

    	// 保存データを準備
		SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		String profileKey = getString(R.string.profilesearch1st);	// プロファイルの取得
		ProfileData profile = new ProfileData(sharedPreferences, profileKey);
		// A true result means the held key still points at a registered scanner, so the remote
		// scan flag, job stage and polling modes are left as they are.
		boolean isFailScannerInfo = getSccanerData_PreLoad(isNfcScan, printerID);
		if (!isFailScannerInfo) {
	    	isRemoteScanOn = profile.getisSetupScannerFromTerminalside();
		}
    	if (isFromserchAndAdd && !isFailScannerInfo){
    		cancelLastThreadSession();
    		setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
			setLastDevicePollingMode(EXECUTE_MODE.FINISH);
			originalSizeMode = EXECUTE_MODE.FINISH;
			jobPollingMode = EXECUTE_MODE.FINISH;
    	}
    	PrinterData selectedScannerData = getSelectedScannerData();
		// True after a search-and-add, or when an NFC scan has no scanner selected. On the plain
		// scan screen it only suppresses the no-scanner alert.
		getSccanerData_Load(isFailScannerInfo, (isNfcScan && selectedScannerData == null) || isFromserchAndAdd);
    }
	/**
	 * スキャナデータ事前チェック処理
	 * @param isNfcPrint		NFC利用によるプリント可否、NFCから起動されたか
	 * @param currentSSID		現在のSSID
	 * @return	boolean			true : 保持していたスキャナのキーがそのまま有効 false : それ以外(NFC利用時は常にfalse)
	 * */
	private boolean getSccanerData_PreLoad(boolean isNfcPrint, String currentSSID) {
		boolean isFailScannerInfo = false;
		boolean isNfcScan = false;	// 本メソッド内で使用するNFC利用フラグ

		// 設定データオブジェクト取得
		SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		mPrinterDataManager = new PrinterDataManager(sharedPreferences);
		// Held NFC data always wins and clears the key-based selection. For an NFC call without
		// it, the stored selection for this SSID decides whether this is an NFC scan.
		if (isNfcPrint) {
			if (mNfcScannerData != null) {
				isNfcScan = true;
				mScannerData = null;
				mScannerPrimaryKey = "";
				mScannerIndex = -1;
			} else {
				isNfcScan = mPrinterDataManager.getSelectedPrinterIsPrintByNfc(sharedPreferences, currentSSID);
				if (isNfcScan) {
					mScannerData = null;
					mScannerPrimaryKey = "";
					mScannerIndex = -1;
				}
			}
		}else{
			if (mNfcScannerData != null) {
				isNfcScan = true;					// NFCスキャンの場合
				mScannerData = null;
				mScannerPrimaryKey = "";
				mScannerIndex = -1;
			}
		}

		boolean error = false;
		if( !isNfcScan ){
			// プリント対象機器の未正確さをチェックする。
			if( mScannerPrimaryKey.equals("") || (mScannerIndex = mPrinterDataManager.getPrinterIndexForKeyInclude(mScannerPrimaryKey)) == -1 ){
				error = true;
			}
			if( error ){
				// Falls back to the scanner stored as selected for this SSID. No match leaves the
				// key "" and the index -1.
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
				mScannerData = null;
				mScannerPrimaryKey = "";
			} else {
				mScannerData = mPrinterDataManager.getPrinterForIndexInclude(mScannerIndex);
			}
		}

		if(!isNfcPrint){
			// True only for a non-NFC call whose held key was still found. Any NFC call returns
			// false, even when the key was valid.
			isFailScannerInfo = !error;
		}
		return isFailScannerInfo;
	}

	/** スキャナ情報取得・設定処理 */
	private void getSccanerData_Load(boolean isFailScannerInfo, boolean startPreviewActivity) {
		PrinterData selectedScannerData = getSelectedScannerData();
		if( selectedScannerData != null && selectedScannerData.getIsCapableRemoteScan() && isRemoteScanOn ){
			// リモートスキャンが可能な場合
			if (!isFailScannerInfo) {
				jobExecuteLevel = EXECUTE_LEVEL.None;
			}
			getSccanerData_RemoteScanStart(isFailScannerInfo, startPreviewActivity);
		}else{
			// リモートスキャンが不可な場合
			jobExecuteLevel = EXECUTE_LEVEL.None;
			getSccanerData_ScanStart(startPreviewActivity);
		}
	}

	/** スキャナ情報取得・スキャン設定画面設定処理 */
	private void getSccanerData_ScanStart(boolean startPreviewActivity) {
		// ビューの生成
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The whole layout is replaced, so the title and buttons are set again below on every
		// call.
		View view = inflater.inflate(R.layout.scanstart, null, false);
		setContentView(view);
		setTitle(getString(R.string.scan_title));
		// A quoted empty name when no scanner is selected. With a scanner the name is quoted, e.g.
		// Office becomes "Office".
		mScannerName = "\"\"";
		final PrinterData selPrinter = getSelectedScannerData();	// スキャナ・データの取得
		if( selPrinter != null ){
			mScannerName = "\"" + selPrinter.getnameWithoutPrefix() + "\"";
			setTitle(String.format(getString(R.string.start_scan), mScannerName));
			if(selPrinter.getIsWifiDirect()) {
                ((TextView)findViewById(R.id.txtSsid)).setText(R.string.wifi_direct_item);
            } else {
                ((TextView)findViewById(R.id.txtSsid)).setText(R.string.wifi_item);
            }
		}else{
			setTitle(getText(R.string.scanstart_item4));
			// No alert when the caller asked to start the preview.
			if( startPreviewActivity == false) {
				Common.showSimpleAlertDialog(R.string.MSG_NO_SCANNER, this);
			}
		}
		// ボタン設定
		getSccanerData_ScanStart_Button();
		// ボタン活性・非活性設定
		if( selPrinter != null && !selPrinter.getIsNetScan() ){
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
			setScanStart_Button_NFCScan();
		}
	}

	/** スキャナ情報取得・NFCからのスキャン時のUI設定 */
	private void setScanStart_Button_NFCScan() {
		// NFCからの起動の場合ScanStart2ボタンとマシン名表示欄は表示しないように
		View scannerProtciolView = findViewById(R.id.ScanStart2);
		if (scannerProtciolView != null) {
			scannerProtciolView.setVisibility(View.GONE);
		}
		View machineNameView = findViewById(R.id.txtScannerName);
		if (machineNameView != null) {
			machineNameView.setVisibility(View.GONE);
		}
	}

}

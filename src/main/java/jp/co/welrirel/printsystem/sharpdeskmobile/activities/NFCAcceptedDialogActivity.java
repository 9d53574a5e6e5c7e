/*
 * Runs when an NDEF tag is read and turns its first record's payload into a Wi-Fi connection,
 * optionally followed by the print or scan screen. In the first pass, onCreate checks the region,
 * the conversion status and the static deny flag. The base class then calls startActivityNext,
 * which may ask the user and relaunches this class in a cleared new task with the payload as an
 * extra. That second instance skips the NDEF branch and calls startNfcAction, which picks an
 * action from the profile or a dialog. The chosen action runs through SDMProgressDialog, sharing
 * mMessage, mWifiJsonParameter and mParcelablePrinterData between doTask and taskFinished.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.SDMProgressDialog;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.SDMProgressDialog.Process;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2NfcFilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanStartActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiJsonParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util.WifiJsonUtil;

// NFCAcceptedDialogActivity
public class NFCAcceptedDialogActivity extends LogoActivity {
	private static final String TAG = NFCAcceptedDialogActivity.class.getSimpleName();

	// NFCプリントへの遷移を拒否するためのフラグ
	private static boolean mIsDenyNfc = false;
	// 遷移先へ設定するNFC受信タイミング判断用の識別子
	public static final String EXTRA_IS_FROM_OUTSIDE_APP = "isFromOutsideApp";

	/**
	 * The flag is static, so one value is shared by every instance and read on each NDEF launch;
	 * it stays set until setDenyNfc changes it.
	 */
	public static boolean isDenyNfc() { return mIsDenyNfc; }
	public static void setDenyNfc(boolean isDeny) { mIsDenyNfc = isDeny; }

	/**
	 * Extra key that carries the tag payload from the NDEF-launched instance to the relaunched one
	 * in the new task; onCreate treats its presence as the signal to start the Wi-Fi flow.
	 */
	private static final String EXTRA_NFC_PAYLOAD = "NfcPayload";
	/**
	 * Error text for the current progress task; each connect method clears it first, and every
	 * failing path in doTask sets it, so null in taskFinished means success.
	 */
	private String mMessage = null;
	/**
	 * Result of parsing mNfcPayload inside doTask; connectWiFiProcess also reads this field
	 * directly for the AP-mode checks, not only its parameter.
	 */
	private WifiJsonParameter mWifiJsonParameter;
	/**
	 * Device data fetched at the payload's IP address, stored and then handed to the print or scan
	 * screen as an extra.
	 */
	private ParcelablePrinterData mParcelablePrinterData;
	/**
	 * Starts empty and is only filled from EXTRA_NFC_PAYLOAD, so a run with no extra parses an
	 * empty string.
	 */
	private String mNfcPayload = "";
    public static final String EXTRA_NFC_PRINTERDATA = "NfcPrinterData";
    public static final String EXTRA_NFC_SCANNERDATA = "NfcScannerData";
    /**
     * Set when the unconverted-data dialog is shown or the deny flag ends the activity;
     * startActivityNext returns early while it is true, so no relaunch happens.
     */
    private boolean finishFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place when the base class's
		// onCreate runs.
		DELEYTIME = 0;
		super.onCreate(savedInstanceState);

		// The US-region build ends here and removes the task; onResume repeats the check.
		if(Common.isUSRegion()) {
			finishRemoveTask();
			return;
		}

        Intent intent = getIntent();
        String actionStr = intent.getAction();
        // Only ACTION_NDEF_DISCOVERED takes this branch. The relaunched copy from startNewTask has
        // no action, so it falls to the else branch.
        if(isNFCAction(actionStr)) {
			checkConvert();
			// checkConvert may already have set finishFlag and shown its dialog, in which case the
			// deny check is skipped so that dialog stays up.
			if (!finishFlag) {
				// 遷移拒否設定されていたら処理なし
				if (mIsDenyNfc) {
					mRunResume = false;
					finishFlag = true;
					// 本Activityを即時に終わらせる
					super.finish();
				}
			}
        } else {

        	// The relaunched instance does its work through dialogs started here, so the base
        	// class's resume handling is turned off.
        	mRunResume = false;

        	// ペイロードを指定して起動された場合はNFC動作を開始する
            if(intent.hasExtra(EXTRA_NFC_PAYLOAD)) {
            	// The payload read here is the first record's text from createNFCData, possibly
            	// empty.
            	mNfcPayload = getIntent().getStringExtra(EXTRA_NFC_PAYLOAD);
            	startNfcAction();
            	return;
            }
            // Reached for any launch that is neither NDEF nor carries a payload, such as an intent
            // with no action or extra.
            finishRemoveTask();
        }
	}

	@Override
	public void onResume() {
		super.onResume();

		// Checked again on every resume, so the activity cannot stay open in the US region even if
		// it was brought back later.
		if(Common.isUSRegion()) {
			finishRemoveTask();
		}
	}

	/**
	 * 未変換の場合、確認ダイアログを表示して終了する
	 */
	private void checkConvert() {
		ContextThemeWrapper ctx = new ContextThemeWrapper(NFCAcceptedDialogActivity.this, R.style.LogoActivityDialogTheme);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Status is read from the "SharpdeskM" preferences; only UNCONVERTED shows the dialog, and
		// any other status returns with finishFlag unchanged.
		if (Common.checkConvertStatus(getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE))
				== Common.CONVERT_STATUS.UNCONVERTED) {
			// Set before the dialog shows, so startActivityNext, which runs later, sees it and
			// does nothing.
			finishFlag = true;
			builder.setMessage(R.string.MSG_CONVERT_RESTART_CONFIRM);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok_msg, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishRemoveTask();
				}
			});
			// Neither the back key nor a tap outside can dismiss the dialog, so OK is the only way
			// out, and it removes the task.
			builder.show().setCanceledOnTouchOutside(false);
		}
	}
	
	/**
	 * 派生klassで override する．
	 * 他ActivityへのIntentの呼び出し箇所に使用する．
	 */
	@Override
	public void startActivityNext() {
		// True when checkConvert showed its dialog or the deny flag ended the activity; either way
		// no payload is read and no task starts.
		if (finishFlag)
			return;
		
		// Read here from the original NDEF intent, since the relaunched instance only gets the
		// string extra.
		String payload = createNFCData(getIntent());
		
        // タスク取得 and アプリアクティベートチェック
    	if(isAlreadyActivated()) {
    		// タスク1つ以上
			showAlertDialog(payload);
    	} else {
			// タスクなし
			startNewTask(payload);
    	}
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the closing transition has no animation; onCreate's deny
		// path calls super.finish directly and skips this.
		overridePendingTransition(0, 0);
	}

	private void finishRemoveTask() {
		// Removes the whole task, so the activity does not stay in the recent-tasks list.
		finishAndRemoveTask();
	}

    /**
     * 確認ダイアログ
     * @param payload
     */
	private void showAlertDialog(final String payload) {
		// タスクが1つ以上ある場合
		ContextThemeWrapper ctx = new ContextThemeWrapper(NFCAcceptedDialogActivity.this, R.style.LogoActivityDialogTheme);
        // Shown only when isAlreadyActivated finds another task of this app. OK relaunches in a
        // cleared task, and Cancel removes this one.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.alert_message_find_nfc);

        builder.setMessage(R.string.alert_message_find_nfc_confirm);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.ok_msg, new OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// this = NFCAcceptedDialogActivity
        		startNewTask(payload);
        	}
        });

        builder.setNegativeButton(R.string.cancel_msg, new OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// this = NFCAcceptedDialogActivity
        		finishRemoveTask();
        	}
        });
        builder.create();
        // create() builds a dialog that is never used; show() builds and shows its own, and only
        // that one is made non-dismissable from outside.
        builder.show().setCanceledOnTouchOutside(false);
	}

    /**
     * NFCアクション
     * @param str
     * @return
     */
    private boolean isNFCAction(String str) {
        boolean result = false;
        // Equality is tested on the constant, so a null action gives false instead of throwing.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(str)) {
            result = true;
        }
        return result;
    }

    /**
     * 初回タスク
     * @return
     */
    private boolean isAlreadyActivated() {
    	boolean ret = false;
    	int maxNum = 0;

    	ActivityManager activityManager =
    			(ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	// Only this app's own tasks are returned; the package check below filters again by the
    	// base intent's component.
    	List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();

    	String myPackageName = getApplication().getPackageName();
    	for(ActivityManager.AppTask task : appTasks) {
    		String packageName =
    				task.getTaskInfo().baseIntent.getComponent().getPackageName();
    		// A task is ignored if it holds exactly one activity whose base class name contains
    		// this activity's local class name, since that is just the task this screen runs in.
    		if(myPackageName != null && myPackageName.equals(packageName)) {
				// 本Activityのみのタスクはカウントしない
				if(task.getTaskInfo().numActivities != 1 ||
					!task.getTaskInfo().baseActivity.getClassName().contains(getLocalClassName())) {
					// Only the largest activity count is kept; the result depends only on whether
					// it is nonzero.
					maxNum = Math.max(task.getTaskInfo().numActivities, maxNum);
				}
    		}
    	}
    	// Example: a task holding this screen alone gives 0, so the result is false; a task with 3
    	// activities gives 3, so the result is true and the confirm dialog shows.
    	if(maxNum != 0)
    		ret = true;

    	return ret;
    }

	/**
	 * 作成されているNFCデータを取得
	 * @return データ
	 */
	private String createNFCData(Intent intent) {
        // Only the first NDEF message is used; a missing or empty array returns "".
        Parcelable[] ndefRawMsgs =
                intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);

		if (ndefRawMsgs == null || ndefRawMsgs.length < 1)
			return "";

        NdefMessage msg = (NdefMessage) ndefRawMsgs[0];

        NdefRecord[] records = msg.getRecords();
        // The message must hold at least two records, or the result is ""; only the first record's
        // payload is decoded.
        if (records == null || records.length < 2)
        	return "";

        NdefRecord r1 = records[0];

    	// Decoded with the platform default charset; the payload bytes are used as is, with no
    	// NDEF header handling.
    	return new String(r1.getPayload());
	}

	/**
	 * 新しいタスクをスタート
	 * @param payload
	 */
	private void startNewTask(final String payload) {
		// This instance finishes first, then a new copy starts with NEW_TASK and CLEAR_TASK, which
		// empties any task the new activity joins, so older screens of this app in it are dropped.
		finish();
        Intent intent = null;
        intent = new Intent(NFCAcceptedDialogActivity.this,
        		NFCAcceptedDialogActivity.class);

		// CLEAR_TASK + NEW_TASK
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Even an empty payload is put as the extra, so the new instance always reaches
        // startNfcAction.
        intent.putExtra(EXTRA_NFC_PAYLOAD, payload);
        startActivity(intent);
	}

    private void startNfcAction() {

		SharedPreferences preferences =
    			getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		ProfileData profile = new ProfileData(preferences,
            getString(R.string.profilesearch1st));
		// The stored action is one of NO_SETTING, SELECT_WLAN, SELECT_PRINT or SELECT_SCAN;
		// NO_SETTING makes the user choose in a dialog.
		int nfc = profile.getNfcAction();

		// Android 10以降はWLAN選択不可にする
		if (Build.VERSION.SDK_INT >= 29 && nfc == NFCAcceptedDialogActivity.SELECT_WLAN) {
			// On API 29 and later (Android 10+), a stored Wi-Fi-only choice turns into NO_SETTING,
			// so the selection dialog shows with that option disabled.
			nfc = NFCAcceptedDialogActivity.NO_SETTING;
		}

		if (nfc != NO_SETTING) {
    	    requestProcess(nfc);
    	} else {
    		final ContextThemeWrapper ctx =
    				new ContextThemeWrapper(NFCAcceptedDialogActivity.this,
    						R.style.LogoActivityDialogTheme);
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(R.string.dialog_message_title_select_control);
            builder.setCancelable(false);
            final View selectableAlertView =
            	LayoutInflater.from(builder.getContext()).
            		inflate(R.layout.nfc_function_select_alert, null);

			// On API 29 and later the Wi-Fi-only radio button is unchecked and disabled, and print
			// is preselected.
			if (Build.VERSION.SDK_INT >= 29) {
				RadioButton wlanRadioBtn = (RadioButton) selectableAlertView.findViewById(R.id.ctr_radio_wifi);
				RadioButton printRadioBtn = (RadioButton) selectableAlertView.findViewById(R.id.ctr_radio_print);
				wlanRadioBtn.setChecked(false);
				wlanRadioBtn.setClickable(false);
				wlanRadioBtn.setEnabled(false);
				printRadioBtn.setChecked(true);
			}

            builder.setView(selectableAlertView);

            // The group is looked up in the inflated view when OK is pressed, so the choice made
            // at that moment is used.
            builder.setPositiveButton(R.string.ok_msg, new OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		// this = NFCAcceptedDialogActivity
            		RadioGroup controlRadio =
                		(RadioGroup)selectableAlertView.findViewById(R.id.control_radio);
            		checkedDialog(controlRadio);
            	}
            });

            builder.setNegativeButton(R.string.cancel_msg, new OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		// this = NFCAcceptedDialogActivity
            		finishRemoveTask();
            	}
            });

            builder.create();
            builder.show().setCanceledOnTouchOutside(false);
    	}
    }

    private void requestProcess(int nfc) {
        // NO_SETTING and any unknown value do nothing, which leaves the activity open with no
        // dialog.
        switch(nfc) {
    		case NO_SETTING:
    		   break;
    		case SELECT_WLAN:
    			connectWiFiOnly();
    		   break;
    		case SELECT_PRINT:
    			connectWiFiBeforePrintFile();
    		   break;
    		case SELECT_SCAN:
    			connectWiFiBeforeScan();
 		    break;
    	}
	}

    private void checkedDialog(RadioGroup controlRadio) {
	    // Stays 0 (NO_SETTING) when no button is checked, and requestProcess then does nothing.
	    int mRadioMode = 0;

		switch(controlRadio.getCheckedRadioButtonId()) {
	    	case R.id.ctr_radio_wifi:
	    		mRadioMode = SELECT_WLAN;
	    		break;
	    	case R.id.ctr_radio_print:
	    		mRadioMode = SELECT_PRINT;
	    		break;
	    	case R.id.ctr_radio_scan:
				mRadioMode = SELECT_SCAN;
	    		break;
	        }

	    requestProcess(mRadioMode);
    }

    /**
     * Wi-Fi設定を適用
     */
	private void connectWiFiOnly() {
		// Both fields are reset so taskFinished sees only the results of this run.
		mMessage = null;
		mWifiJsonParameter = null;

		String msg = getString(R.string.MSG_WAITING);

		WifiManager wMg = (WifiManager) getApplicationContext().
											getSystemService(Context.WIFI_SERVICE);
        // The waiting text gets an extra line when Wi-Fi is off, since connectWiFiProcess will
        // first try to turn it on.
        if (!wMg.isWifiEnabled()) {
        	msg += "\n" + getString(R.string.waiting_message_turn_on_wifi);
        }

        msg += "\n" + getString(R.string.waiting_message_change_network);

		HashMap<String, String> parm = new HashMap<String, String>();
		parm.put("message", msg);
		SDMProgressDialog.openDialog(
				NFCAcceptedDialogActivity.this,
				parm,
				new Process() {

			@Override
			public boolean doTask(SDMProgressDialog.Tool tool) {

				// A null result means the JSON could not be parsed. A non-empty getErrorMessage
				// means the payload parsed but held an error, and each case sets its own message.
				mWifiJsonParameter = WifiJsonUtil.parse(mNfcPayload);

				// JSONパースエラーの場合、終了.
				if (mWifiJsonParameter == null) {
					mMessage = getString(R.string.alert_message_invalid_nfcpayload);
					return false;
				}
				// エラー情報が存在する場合、終了.
				if (mWifiJsonParameter.getErrorMessage().length() > 0) {
					mMessage = getString(R.string.alert_add_message_failed_by_payload);
					return false;
				}

				// On failure, connectWiFiProcess has already set mMessage, so no message is set
				// here.
				if (!connectWiFiProcess(mWifiJsonParameter)) {
					return false;
				}

				return true;
			}

			@Override
			public void taskFinished(SDMProgressDialog.Tool tool) {

				// Both success and failure end in a message dialog whose OK removes the task;
				// success uses the completion text.
				String msg = mMessage;

				if (msg == null) {
					msg = getResources().getString(
							R.string.preview_connect_completed_message);
				}
				tool.messageDialog(msg,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishRemoveTask();
							}
						});
			}
		}, R.style.LogoActivityDialogTheme);
	}

	/**
	 * Applies the Wi-Fi settings from the payload through WifiConnectManager and returns true only
	 * for a connect result other than 2, -1, -2 or -3. Every false return leaves a message in
	 * mMessage. Exceptions are logged and rethrown, and the manager is always released in finally.
	 */
	private boolean connectWiFiProcess(WifiJsonParameter parameter) {
		LogUtil.d(TAG ,"connectWiFiProcess:Start");

		LogUtil.d(TAG ,"connectWiFiProcess:Parameter.SSID:" + parameter.getWifiParameter().getSsid());
		LogUtil.d(TAG ,"connectWiFiProcess:Parameter.AuthType:" + parameter.getWifiParameter().getAuthType());

		// APMODEの場合、5秒待つ
		if ("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo())) {
			// In AP mode ("SELF") with AlwaysAp "NO", the code waits 5 seconds before connecting;
			// any other combination skips the wait.
			if ("NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
				Common.sleep(1000 * 5);
			}
		}

		WifiConnectManager mgr = null;
		boolean result = false;

		try {

			// Wi-Fi接続管理クラスを生成
			mgr = new WifiConnectManager(this);

			// Wi-Fi設定取得
			boolean wifiStatus = mgr.isEnabled();
			LogUtil.d(TAG ,"connectWiFiProcess:WifiConnectManager.isEnabled:" + wifiStatus);

			// When Wi-Fi is off it is switched on, and a failure ends the method with a message.
			// When it is already on, the AP-mode case runs a network scan instead.
			if (!wifiStatus) {

				// Wi-Fi設定値を ON に設定する.
				LogUtil.d(TAG ,"connectWiFiProcess:WifiConnectManager.setEnabledTrue:Start");
				boolean ret = mgr.setEnabledTrue();
				LogUtil.d(TAG ,"connectWiFiProcess:WifiConnectManager.setEnabledTrue:End:" + ret);

				if (!ret) {
					mMessage = getString(R.string.alert_message_failed_turn_on_wifi);
					LogUtil.w(TAG ,"connectWiFiProcess:End Fail");
					return false;
				}
			} else {
				// APMODEの場合、スキャンしておく
				if ("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo())) {
					if ("NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
						LogUtil.d(TAG ,"connectWiFiProcess:WifiConnectManager.scanNetwork:Start");
						// The scan result is only logged; a failed scan does not stop the connect
						// attempt.
						boolean ret = mgr.scanNetwork();
						LogUtil.d(TAG ,"connectWiFiProcess:WifiConnectManager.scanNetwork:End:" + ret);
					}
				}
			}

			// ネットワーク追加
			int longAuth = 0;
			// Maps the auth type to the code passed to connectNetwork: WPA and WPA2 give 2, WPA3
			// gives 3 on API 29 and later and 2 before, WEP and NONE give 1, and any other string
			// leaves 0.
			String authType = parameter.getWifiParameter().getAuthType();
			switch(authType) {
			    case "WPA":
			    	longAuth = 2;
			        break;
			    case "WPA2":
			    	longAuth = 2;
			        break;
			    case "WPA3":
			    	if(Build.VERSION.SDK_INT >= 29) {
			    		longAuth = 3;
			    	} else {
			    		// 低バージョンのAndroid端末では該当コードが無いため、
						// 便宜上、WPA2-PSKで設定接続する
			    		longAuth = 2;
			    	}
			        break;
			    case "WEP":
			    	longAuth = 1;
			        break;
			    case "NONE":
			    	longAuth = 1;
			        break;
			}

			LogUtil.d(TAG ,"connectWiFiProcess:WifiConnectManager.connectNetwork:Start");
			int ret = mgr.connectNetwork(
					parameter.getWifiParameter().getSsid(),
					parameter.getWifiParameter().getPassword(),
					longAuth);
			LogUtil.d(TAG ,"connectWiFiProcess:WifiConnectManager.connectNetwork:End:" + ret);

			// Codes 2, -1, -3 and -2 are failures with their own messages; every other value, such
			// as 0 or 1, counts as connected.
			switch (ret) {
				// アプリが許可されていない
				case 2:
					mMessage = getString(R.string.alert_message_suggestions_error_app_disallowed);
					mMessage = mMessage + " " + getString(R.string.app_name);
					LogUtil.w(TAG ,"connectWiFiProcess:End Fail");
					break;

				// 切断に失敗
				case -1:
					mMessage = getString(R.string.alert_message_failed_disconnect_network);
					LogUtil.w(TAG ,"connectWiFiProcess:End Fail");
					break;

				// 接続に失敗
				case -3:
					mMessage = getString(R.string.alert_message_failed_connect_network);
					mMessage = mMessage + "\n";
					mMessage = mMessage + getString(R.string.alert_add_message_failed_by_payload);
					LogUtil.w(TAG ,"connectWiFiProcess:End Fail");
					break;

				// ネットワーク設定の追加に失敗
				case -2:
					mMessage = getString(R.string.alert_message_failed_add_networksetting);
					mMessage = mMessage + "\n";
					mMessage = mMessage + getString(R.string.alert_add_message_failed_by_payload);
					LogUtil.w(TAG ,"connectWiFiProcess:End Fail");
					break;

				// 接続
				default:
					result = true;
					break;
			}

		} catch (Exception ex) {
			LogUtil.outputStackTrace(TAG, ex);
			// Rethrowing keeps the failure visible to the caller; the finally block still releases
			// the manager first.
			throw ex;

		} finally {

			// Wi-Fi接続管理クラスを破棄
			if (mgr != null) {
				LogUtil.d(TAG ,"connectWiFiProcess:WifiConnectManager.postTerminate");
				// Runs on success, failure and exception alike, once the manager has been built.
				mgr.postTerminate();
			}
		}

		if (result) {
			LogUtil.d(TAG ,"connectWiFiProcess:End Success");
		}

		return result;
	}

    /**
     * Action codes kept in the profile and chosen in the dialog; SELECT_WLAN stands for the
     * Wi-Fi-only path that API 29 and later turn off.
     */
    private static final int NO_SETTING = 0;
    private static final int SELECT_WLAN = 1;
    private static final int SELECT_PRINT = 2;
    private static final int SELECT_SCAN = 3;

    /**
     * Wi-Fiに接続後、プリント処理にて起動
     */
    private void connectWiFiBeforePrintFile() {
		// Same Wi-Fi steps as connectWiFiOnly, then the device is looked up at the payload's IP
		// address, saved in the printer list and handed to the print screen.
		mMessage = null;
		mWifiJsonParameter = null;

		String msg = getString(R.string.MSG_WAITING);

		WifiManager wMg = (WifiManager) getApplicationContext().
											getSystemService(Context.WIFI_SERVICE);
        if (!wMg.isWifiEnabled()) {
        	msg += "\n" + getString(R.string.waiting_message_turn_on_wifi);
        }

        msg += "\n" + getString(R.string.waiting_message_change_network);

		HashMap<String, String> parm = new HashMap<String, String>();
		parm.put("message", msg);
		SDMProgressDialog.openDialog(
				NFCAcceptedDialogActivity.this,
				parm,
				new Process() {

			@Override
			public boolean doTask(SDMProgressDialog.Tool tool) {

				mWifiJsonParameter = WifiJsonUtil.parse(mNfcPayload);

				// JSONパースエラーの場合、終了.
				if (mWifiJsonParameter == null) {
					mMessage = getString(R.string.alert_message_invalid_nfcpayload);
					return false;
				}
				// エラー情報が存在する場合、終了.
				if (mWifiJsonParameter.getErrorMessage().length() > 0) {
					mMessage = getString(R.string.alert_add_message_failed_by_payload);
					return false;
				}

				if (!connectWiFiProcess(mWifiJsonParameter)) {
					return false;
				}

				try {
					// Gives the new connection a second before the lookup; an interrupt just ends
					// the wait early.
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
					;
				}


				NetworkManager nwMgr = NetworkManager.getInstance();

				boolean autoSwitchDefaultNetwork = nwMgr.isAutoSwitchDefaultNetwork();

				// Auto-switching of the default network is turned on only for the lookup, and
				// finally puts back the earlier value even if the lookup throws.
				if (!autoSwitchDefaultNetwork) {
					nwMgr.setAutoSwitchDefaultNetwork(true);
				}

				try {
					mParcelablePrinterData = getParcelablePrinterData(
							mWifiJsonParameter.getMfpParameter().getIpAddress());
				} finally {
					if (!autoSwitchDefaultNetwork) {
						nwMgr.setAutoSwitchDefaultNetwork(false);
					}
				}

				// A null result covers an unresolved address, no address, or any lookup exception,
				// all with the same message.
				if (mParcelablePrinterData == null) {
					mMessage = getString(R.string.alert_message_failed_get_mfpinfo);
					mMessage = mMessage + "\n";
					mMessage = mMessage + getString(R.string.alert_add_message_failed_by_payload);
					return false;
				}

				// APMODEかつ常時APでない場合、常時接続はfalseが設定される
				if ("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo())) {
					// AlwaysOn is false only for AP mode "SELF" with AlwaysAp "NO"; every other
					// case, including a missing ApInfo, stores true.
					if ("NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
						mParcelablePrinterData.setIsAlwaysOn(false);
					} else {
						mParcelablePrinterData.setIsAlwaysOn(true);
					}
				} else {
					mParcelablePrinterData.setIsAlwaysOn(true);
				}

				// Saved before taskFinished starts the next screen, so the printer list already
				// has the entry.
				addPrinter(mParcelablePrinterData);

				return true;
			}

			@Override
			public void taskFinished(SDMProgressDialog.Tool tool) {

				// A null message is the success signal here; there is no completion dialog, and
				// the print screen opens at once.
				if (mMessage == null) {
					processPrintFile();
							
				} else {
					tool.messageDialog(mMessage,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finishRemoveTask();
								}
							});
				}
			}
		}, R.style.LogoActivityDialogTheme);
    }

    private void processPrintFile() {
    	Intent intent = new Intent();
    	// The target screen gets the device data and the outside-app marker, then this activity
    	// finishes with no animation.
    	intent.putExtra(EXTRA_NFC_PRINTERDATA, mParcelablePrinterData);
		// 遷移先へNFC受信タイミングで本Activityが起動された状態であることを伝える。
		intent.putExtra(EXTRA_IS_FROM_OUTSIDE_APP, true);
		intent.setClass(NFCAcceptedDialogActivity.this, V2NfcFilePrintPreviewActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Wi-Fiに接続後、スキャン処理にて起動
     */
    private void connectWiFiBeforeScan() {
		// Same as connectWiFiBeforePrintFile except that on success it opens the scan screen.
		mMessage = null;
		mWifiJsonParameter = null;

		String msg = getString(R.string.MSG_WAITING);

		WifiManager wMg = (WifiManager) getApplicationContext().
											getSystemService(Context.WIFI_SERVICE);
        if (!wMg.isWifiEnabled()) {
        	msg += "\n" + getString(R.string.waiting_message_turn_on_wifi);
        }

        msg += "\n" + getString(R.string.waiting_message_change_network);

		HashMap<String, String> parm = new HashMap<String, String>();
		parm.put("message", msg);
		SDMProgressDialog.openDialog(
				NFCAcceptedDialogActivity.this,
				parm,
				new Process() {

			@Override
			public boolean doTask(SDMProgressDialog.Tool tool) {

				mWifiJsonParameter = WifiJsonUtil.parse(mNfcPayload);

				// JSONパースエラーの場合、終了.
				if (mWifiJsonParameter == null) {
					mMessage = getString(R.string.alert_message_invalid_nfcpayload);
					return false;
				}
				// エラー情報が存在する場合、終了.
				if (mWifiJsonParameter.getErrorMessage().length() > 0) {
					mMessage = getString(R.string.alert_add_message_failed_by_payload);
					return false;
				}

				if (!connectWiFiProcess(mWifiJsonParameter)) {
					return false;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {
					;
				}


				// Same temporary default-network switch as in the print path, restored in finally.
				NetworkManager nwMgr = NetworkManager.getInstance();

				boolean autoSwitchDefaultNetwork = nwMgr.isAutoSwitchDefaultNetwork();

				if (!autoSwitchDefaultNetwork) {
					nwMgr.setAutoSwitchDefaultNetwork(true);
				}

				try {
					mParcelablePrinterData = getParcelablePrinterData(
							mWifiJsonParameter.getMfpParameter().getIpAddress());
				} finally {
					if (!autoSwitchDefaultNetwork) {
						nwMgr.setAutoSwitchDefaultNetwork(false);
					}
				}

				if (mParcelablePrinterData == null) {
					mMessage = getString(R.string.alert_message_failed_get_mfpinfo);
					mMessage = mMessage + "\n";
					mMessage = mMessage + getString(R.string.alert_add_message_failed_by_payload);
					return false;
				}

				// APMODEかつ常時APでない場合、常時接続はfalseが設定される
				if ("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo())) {
					if ("NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {
						mParcelablePrinterData.setIsAlwaysOn(false);
					} else {
						mParcelablePrinterData.setIsAlwaysOn(true);
					}
				} else {
					mParcelablePrinterData.setIsAlwaysOn(true);
				}

				addPrinter(mParcelablePrinterData);

				return true;
			}

			@Override
			public void taskFinished(SDMProgressDialog.Tool tool) {

				// On success the scan screen opens directly; on failure the message dialog removes
				// the task.
				if (mMessage == null) {
					processScan();
							
				} else {
					tool.messageDialog(mMessage,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finishRemoveTask();
								}
							});
				}
			}
		}, R.style.LogoActivityDialogTheme);
    }

    private void processScan() {
    	Intent intent = new Intent();
    	// The same device data goes out under the scanner extra key, not the printer key.
    	intent.putExtra(EXTRA_NFC_SCANNERDATA, mParcelablePrinterData);
		// 遷移先へNFC受信タイミングで本Activityが起動された状態であることを伝える。
		intent.putExtra(EXTRA_IS_FROM_OUTSIDE_APP, true);

		intent.setClass(NFCAcceptedDialogActivity.this, ScanStartActivity.class);
        startActivity(intent);
        finish();
	}

	/**
	 * 必要となるParcelablePrinterDataを取得
	 */
	private ParcelablePrinterData getParcelablePrinterData(String ipAddress) {
    	// The local variable shadows the field of the same name; only the returned value reaches
    	// the field, through the caller.
    	ParcelablePrinterData mParcelablePrinterData = null;
    	try{   		
    		// A hostname or literal is resolved here; only the first address is queried, and an
    		// empty result returns null.
    		InetAddress[] ads = InetAddress.getAllByName(ipAddress);

    		if(ads == null || ads.length == 0)
    			return null;

    		SharedPreferences preferences =
    			getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
    		// The "SharpdeskM" profile and the language string are passed to GetMibManager.getMib
    		// together with the address.
    		ProfileData profile = new ProfileData(preferences,
    					getString(R.string.profilesearch1st));

    		// mib情報の取得        					
    		mParcelablePrinterData = new GetMibManager().getMib(
    				ads[0], profile, getString(R.string.lang));

		} catch(Exception e) {
			// Every exception, including a failed resolve, is logged and returns null, so the
			// caller shows its lookup-failed message.
			Log.e("NFC", "getParcelablePrinterData() fail", e);
            return null;
        }

        return mParcelablePrinterData;
	}

    private void addPrinter(ParcelablePrinterData printerData) {
    	PrinterData newPrinterData = printerData.toPrinterData();
		SharedPreferences pf = getSharedPreferences(
				"SharpdeskM",
				Context.MODE_PRIVATE);
		PrinterDataManager pdm = new PrinterDataManager(pf);
		// A device is matched by getId; -1 means it is new and is appended, and any other value
		// updates the entry at that position.
		int index = pdm.getPrinterIndexForKey(newPrinterData.getId());
		if(index == -1) {
            pdm.add(pf, newPrinterData);
		} else {
	       // The existing entry keeps its other values and takes the new IP address and the
	       // capability flags below.
	       PrinterData existingData = pdm.getPrinterForIndex(index);
	       existingData.setipAdd(newPrinterData.getipAdd());//更新されたIPアドレスをプリンタデータ に設定する
	       
	       // Null name, location and remarks become "" before saving, so the stored record has no
	       // null text fields.
	       if (existingData.getName() == null) {
				existingData.setName("");

			}
	       if (existingData.getlocation() == null) {
				existingData.setlocation("");
			}
	       if (existingData.getremarks() == null) {
				existingData.setremarks("");

			}
	       existingData.setisCapableRemoteScan(newPrinterData.getIsCapableRemoteScan());
	       existingData.setremoteScanPort(newPrinterData.getremoteScanPort());
	       existingData.setisNovaLight(newPrinterData.getIsNovaLight());
	       existingData.setisNetScan(newPrinterData.getIsNetScan());
	       existingData.setisPrintRelease(newPrinterData.getIsPrintRelease());
	       existingData.setisPrintReleaseDataReceive(newPrinterData.getIsPrintReleaseDataReceive());
	       existingData.setisAlwaysOn(newPrinterData.getIsAlwaysOn());
	       // update takes index + 1, while getPrinterForIndex took index. For example, a match at
	       // index 0 updates position 1.
	       pdm.update(pf, index + 1, existingData);
		}
    }

	@Override
	protected void onStart() {
		super.onStart();
		try {

			// Connectivity, Wi-Fi state and location-provider changes all refresh the cached SSID
			// while the activity is started.
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			registerReceiver(wifiStateReceiver, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Paired with onStart; an exception, for example if the receiver is not registered, is
			// only printed.
			unregisterReceiver(wifiStateReceiver);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A Wi-Fi state change triggers a refresh only when its state is known; the other two
			// actions always trigger it.
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int extra = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

				// WI-FIステータスが未知でなければ
				if (extra != WifiManager.WIFI_STATE_UNKNOWN) {
					wifiSettingResult();
				}

			} else {
				wifiSettingResult();
			}
		}
	};

	/**
	 * Wi-Fi設定結果
	 */
	private void wifiSettingResult() {

		Context context = getApplicationContext();
		WifiManager wMg= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		// The SSID comes back through a callback and is written to the shared Common.wifiSSIDName,
		// not returned here.
		Common.getSsid(wMg, this, value -> Common.wifiSSIDName = value);
	}
}

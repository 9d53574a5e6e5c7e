package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.net.Inet6Address;
import java.net.InetAddress;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.RequestUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RequestUISessionIdRequestOption;

	/** 
	 * Scan開始時の画面
	 *
	 */
	public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener {
		
		//SCAN実行モード
		private enum EXECUTE_MODE{
			START,
			CANCEL,
			FINISH
		}
		
		//SCAN実行階層
		private enum EXECUTE_LEVEL{
			None,
			GetJobSettableElements,
			RequestUISessionId,
			SetDeviceContextTrue,
			ExecuteJob,
		}
		
		/**
		 * The handler is bound to the thread that builds the activity. Worker threads post all UI
		 * work through it.
		 */
		private final Handler mHandler = new Handler();

		private String mScannerName = "";
		private boolean mMaskBackKey = false;
		
		//SetDeviceContextTrueの途中でキャンセルされたかどうか(true:キャンセルされた、false:キャンセルされていない）
		private boolean isCancelSetDeviceContextTrue = false;
		
		/**
		 * 直前の送信モード
		 */
		private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
		
		/**
		 * SCAN実行の途中で最後に実行した処理の階層
		 */
		private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
		
		//対象デバイスの利用可能なScan用パラメータ取得処理時に出す進捗表示用ダイアログ
		private ProgressDialog waitProgressDialog = null;

		private AlertDialog executeJobDlg = null;

		//Scanのセッション開始、セッションIDの取得時に出す進捗表示用ダイアログ
		private ProgressDialog secondWaitProgressDialog = null;
		
		private boolean isNFCScan=false;

		private boolean setDenyNfcTrue=false;

		/**
		 * スキャナーの操作ボタンの設定に関する処理
		 */
		private void getSccanerData_ScanStart_Button() {
			//トップ画面の各ボタンの処理設定
			View btnScan1 = findViewById(R.id.ScanStart1);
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
			if (data != null) {
				//スキャナーが選ばれている場合の処理
				// 初期ボタンを表示
				if (null != btnScan1)
					btnScan1.setEnabled(true);
				if (null != btnScan2) {
					btnScan2.setEnabled(true);
					// The scanner name is shown wrapped in double quotes.
					btnScan2.setText("\"" + data.getnameWithoutPrefix() + "\"");
				}
				if (null != scannerNameText)
					scannerNameText.setEnabled(true);
				if (null != btnScan3)
					btnScan3.setEnabled(true);
				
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
					// Without a selection this button stays enabled; only its label is cleared.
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
			if (null != btnScan4){
				btnScan4.setEnabled(true);
				// A Wi-Fi Direct scanner shows its direct name. Otherwise the current SSID is
				// looked up.
				if (data != null && data.getIsWifiDirect()) {
					btnScan4.setText(data.getWifiDirectName());
				}else {
					WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					// The SSID arrives through a callback. The label falls back to "connected"
					// when the SSID is empty, and to "not connected" when there is no Wi-Fi
					// connection.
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
			PrinterData data;

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View remoteScanStartLayout = inflater.inflate(R.layout.remotescanstart2, null);
			setContentView(remoteScanStartLayout);
			setTitle(getString(R.string.scan_title));
			View remoteScanButton1 = findViewById(R.id.RemoteScanStart1);
			if (null != remoteScanButton1) {
				remoteScanButton1.setOnClickListener(this);
			}
			data = getSelectedScannerData();

			mScannerName = "\"" + data.getnameWithoutPrefix() + "\"";
			setTitle(String.format(getString(R.string.start_scan), mScannerName));

			TextView ssidView = (TextView)findViewById(R.id.txtSsid);
			if(ssidView != null && data.getIsWifiDirect()) {
				ssidView.setText(R.string.wifi_direct_item);
			}else {
				ssidView.setText(R.string.wifi_item);
			}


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
			Button remoteScanButton10 = (Button)findViewById(R.id.RemoteScanStart10);
			if (null != remoteScanButton10){
				remoteScanButton10.setOnClickListener(this);
				remoteScanButton10.setEnabled(true);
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

			// For an NFC scan the scanner is already fixed, so its selection button and name are
			// hidden.
			if (isNFCScan) {
				setRemoteScanStart_Button_NFCScan();
			}

			// A fresh entry fetches the settable elements behind a progress dialog. A resume skips
			// the fetch and refreshes the summary and buttons only if a job step was already
			// reached.
			if (false == isResume) {
				showWaitProgressDialog();
				doGetJobSettableElements(isSettingBack);
			}
			else {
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
			// Any earlier dialog is dismissed first, so a repeated call never leaves two dialogs
			// on screen.
			if (null != waitProgressDialog) {
				waitProgressDialog.dismiss();
				waitProgressDialog = null;
			}

			waitProgressDialog = new ProgressDialog(this);
			waitProgressDialog.setMessage(getString(R.string.MSG_WAITING));
			waitProgressDialog.setCancelable(false);
			waitProgressDialog.setCanceledOnTouchOutside(false);
			// This button only closes the dialog. Nothing here stops the request that is already
			// running.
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
			// Any earlier dialog is dismissed first, so a repeated call never leaves two dialogs
			// on screen.
			if (null != secondWaitProgressDialog) {
				secondWaitProgressDialog.dismiss();
				secondWaitProgressDialog = null;
			}

			secondWaitProgressDialog = new ProgressDialog(this);
			secondWaitProgressDialog.setMessage(getString(R.string.MSG_WAITING));
			secondWaitProgressDialog.setCancelable(false);
			secondWaitProgressDialog.setCanceledOnTouchOutside(false);
			secondWaitProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The worker thread polls this flag after the request returns, so it sees a
					// cancel that arrives mid-request.
					isCancelSetDeviceContextTrue = true;
					// What gets released depends on how far the job got. After
					// SetDeviceContextTrue, both the device context and the UI session are
					// released. After RequestUISessionId, only the session is released.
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
						releaseUISessionIdForce();
					}
					// Cancelling always falls back to the level after the settable elements were
					// fetched, so those fetched settings stay usable.
					jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
					// The button press dismisses the dialog itself, so only the reference is
					// cleared here.
					secondWaitProgressDialog = null;
				}
			});
			secondWaitProgressDialog.show();
		}

		/**
		 * Scanのセッション開始、セッションIDの取得処理
		 */
		private void doRequestUISessionId() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The cancel flag is reset and the dialog shown on the UI thread through the
					// handler, not on the worker thread below.
					isCancelSetDeviceContextTrue = false;
					showSecondWaitProgressDialog();
				}
			});
			new Thread(new Runnable() {
				@Override
				public void run() {
					//ネットワーク通信の前にWiFiがONになってるかどうかをチェックし、OFFの場合、状態を表すメッセージを表示し、処理をキャンセルする。
					WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					// Wi-Fi is checked before any network call, so a disconnected device gets the
					// network message instead of a timeout.
					if (false == Common.checkConnectWifi(wifiMgr)) {
						// Each early exit posts its alert and the dialog dismissal to the UI
						// thread, because dialogs cannot be touched from this worker thread.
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
					int check_width = rs.getDetectableMinWidth();

					boolean duplexCheck = false;
					boolean checkWidthHeight = true;
					//定形の小サイズ指定時は両面スキャン不可
					boolean fixedSize = false;
					int width=0;
					int height=0;


					//カスタムサイズ1-カスタムサイズ5
					if(("CustomSize1").equals(rs.getOriginalSize()) || ("CustomSize2").equals(rs.getOriginalSize()) || ("CustomSize3").equals(rs.getOriginalSize()) || ("CustomSize4").equals(rs.getOriginalSize()) || ("CustomSize5").equals(rs.getOriginalSize())) {
						SharedPreferences shared_preference = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
						CustomSizeDataManager manager = new CustomSizeDataManager(shared_preference);
						int customSizeIndex = manager.getCustomSizeIndexForKey(rs.getOriginalSize());
						CustomSizeData data = manager.getCustomSizeForIndex(customSizeIndex);

						// A unit of "0" means millimetres; any other value is read as inches. The
						// stored fields must be decimal integer strings, or parseInt throws on
						// this thread.
						if(("0").equals(data.getunit())){
							//mm単位
							width = Integer.parseInt(data.gethorizontalMillimeter());
							height = Integer.parseInt(data.getverticalMillimeter());
						}else{
							//インチ単位（端数は1/8インチ単位）
							float width_inch = Integer.parseInt(data.gethorizontalInch()) + (Integer.parseInt(data.gethorizontalInchFraction()) / 8f);
							float height_inch = Integer.parseInt(data.getverticalInch()) + (Integer.parseInt(data.getverticalInchFraction()) / 8f);
							// Inch sizes are whole inches plus eighths, converted to millimetres
							// and rounded; for example 8 in + 4/8 = 8.5 in × 25.4 = 215.9, which
							// becomes 216 mm.
							width = Math.round(width_inch * 25.4f);
							height = Math.round(height_inch * 25.4f);
						}
					}else if(("MeishiSize").equals(rs.getOriginalSize())){
						//名刺サイズ
						width = 91;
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

					if (("duplex").equals(rs.getDuplexMode())) {
						duplexCheck = true;
					}
					if(duplexCheck) {
						//原稿サイズの幅、高さのチェック
						if(fixedSize || (checkWidthHeight && (width < check_width || height < check_height))) {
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

					PrinterData pd = getSelectedScannerData();

					RequestUISessionId ruisid = new RequestUISessionId();

					//対象装置へ送信を行う為のパラメータ設定
					FromOwnToMfpInetAddressInfo own2MfpInetAddressInfo =
							Common.getFromOwnToMfpInetAddressInfo(pd.getipAdd(),
									pd.getIsWifiDirect());
					InetAddress mfpAddress =
							own2MfpInetAddressInfo.getMfpAddress();
					boolean procResult = false;
					// A null address leaves procResult false, and that case falls into the
					// network-error alert below.
					if (null != mfpAddress) {
						String ipAddress =
								mfpAddress.getHostAddress();
						if (mfpAddress instanceof Inet6Address) {
							// ipv6のアドレスは[]で囲む
							ipAddress = "[" + ipAddress + "]";
						}
						// The port comes from the printer data as a string and must be a decimal
						// integer.
						ruisid.setRequestUrl(ipAddress,
								Integer.parseInt(pd.getremoteScanPort()));

						RequestUISessionIdRequestOption getParam = new RequestUISessionIdRequestOption();
						getParam.setRemoteScanTimeOut(30);
						ruisid.setGetParameter(getParam);

						//EOSA通信
						procResult = ruisid.executeEosa();
					}
					if (procResult) {
						// The level advances only on success, so a later cancel releases a session
						// only when one exists.
						jobExecuteLevel = EXECUTE_LEVEL.RequestUISessionId;
						rs.setUISessionId(ruisid.getUISessionId());
					}
					else {
						// A failure caused by cancelling ends quietly: the cancel handler has
						// already cleaned up, so no error alert is shown.
						if (isCancelSetDeviceContextTrue)
							//キャンセルが押された場合
							return;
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

					// If cancel was pressed while the session request was running, the cancel
					// handler has already released the session and reset the level, so the device
					// context must not be set.
					if (isCancelSetDeviceContextTrue)
						//キャンセルが押された場合
						return;

					// Reached only when the session ID was obtained and no cancel was pressed.
					doSetDeviceContext();
				}
			}).start();
		}
		
	}

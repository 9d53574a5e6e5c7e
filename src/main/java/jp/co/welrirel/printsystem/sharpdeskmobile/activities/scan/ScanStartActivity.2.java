package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ExecuteJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobSettableElements;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.RequestUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.SetDeviceContext;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SetDeviceContextRequestOption;

public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Created with the activity, so its posts run on the main thread.
	 */
	private final Handler	mHandler		= new Handler();			// Handlerクラス

	/**
	 * EOSAのExecuteJob関連の処理のアクセス単位の列挙体
	 *
	 */
	private enum EXECUTE_MODE {
		START,
		CANCEL,
		FINISH
	}

	/**
	 * EOSAのExecuteJob関連の処理の実行レベルの列挙体
	 *
	 */
	private enum EXECUTE_LEVEL {
		None,
		GetJobSettableElements,
		RequestUISessionId,
		SetDeviceContextTrue,
		ExecuteJob
	}

	/** FTPサーバのポートNo. **/
	private int mFtpServerPort;

	/** FTPサーバのが保存する基底ディレクトリ **/
	private String mFtpServerStoreBaseDir;

	/** FTPサーバ保存先ディレクトリ **/
	private String mFtpServerStoreDir = null;

	/** FTPサーバのユーザー名 **/
	private String mFtpUserName;

	/** FTPサーバのパスワード **/
	private String mFtpUserPassword;

	/** 画面操作をマスクするフラグ **/
	private boolean mMaskBackKey = false;

	private boolean isStop = false;
	private boolean isError = false;
	private boolean isNonFile = false;
	private boolean isScanCanceled = false;
	private boolean isServerInitError = false;

	private boolean isRemoteScanDataEnd = false;

	private String authenticationCode = null;

	private boolean isRemoteScanOn = true;

	private boolean isCancelSetDeviceContextTrue = false;

	private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;

	private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

	private AlertDialog executeJobDlg = null;

	private ProgressDialog secondWaitProgressDialog = null;

	private boolean setDenyNfcTrue = false;


	/**
	 * FTPサーバの開始処理を加えます.
	 *
	 */
	private void startFtpServer() {
		// Every start resets the result flags and creates a fresh 10-character password.
		isStop = false;
		isError = false;
		isNonFile = false;
		isScanCanceled = false;
		isServerInitError = false;
		mFtpServerPort = 4687;
		mFtpServerStoreBaseDir = PathConstants.DIR_SCANDATA_TEMP;
		mFtpUserName = "SharpSPUser";
		String password = UUID.randomUUID().toString();
		// The first 10 characters of a UUID string are 8 hex digits, a hyphen and one more hex
		// digit, for example "1b4e28ba-2".
		mFtpUserPassword = password.substring(0, 10);

		File target = new File(mFtpServerStoreBaseDir);

		if(!target.exists()){
			target.mkdir();
			try {
				String permissionCmd = Common.getChmodString(mFtpServerStoreBaseDir);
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
			FileControl fileControl = new FileControl();
			fileControl.directoryErase(mFtpServerStoreDir);
		}
		mFtpServerStoreDir = mFtpServerStoreBaseDir + timeStamp;

		target = new File(mFtpServerStoreDir);

		if(!target.exists()){
			target.mkdir();
			try {
				String permissionCmd = Common.getChmodString(mFtpServerStoreDir);
				Common.execRuntime(permissionCmd);
			}
			catch(IOException exception) {
				exception.printStackTrace();
			}
		}
		else{
			try {
				// If an existing directory cannot be emptied, the scan thread is never started.
				FileControl.emptyDirectory(target);
			}
			catch (Exception e) {
				return;
			}
		}


		//内部ストレージのTempに残っているデータを消す。
		File baseDir = new File(mFtpServerStoreBaseDir);
		File[] tmpFiles = baseDir.listFiles();
		// Only plain files left in the base directory are deleted. Subdirectories, including the
		// new store directory, are kept.
		for(File tmpFile : tmpFiles){
			if(tmpFile.isFile()){
				try {
					tmpFile.delete();
				} catch (Exception e) {
				}
			}
		}

		Runnable scanDataRunnable = new Runnable(){
			@Override
			public void run() {
				// isRemoteScanDataEnd is false only while scanData() is running.
				isRemoteScanDataEnd = false;
				scanData();
				isRemoteScanDataEnd = true;
			}
		};

		Thread thread = new Thread(scanDataRunnable);
		thread.start();

	}

	/**
	 * Sends SetDeviceContext from a worker thread and posts every UI change through mHandler.
	 */
	private void doSetDeviceContext(){
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				SharedPreferences mPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
				final ProfileData profileData = new ProfileData(mPref, getString(R.string.profilesearch1st) );

				String vkey = RemoteScanUtils.createVkey(RemoteScanSession.getInstance().getUISessionId());

				SetDeviceContext setDeviceContext = new SetDeviceContext();
				SetDeviceContextRequestOption reqOption = new SetDeviceContextRequestOption();

				reqOption.setEnableRemoteScanJob(true);
				reqOption.setVkey(vkey);
				reqOption.setRemoteScanTimeOut("30");
				reqOption.setRemoteScanHost(profileData.getprofileName());

				// 認証コード作成
				if (profileData.getisCreateCodeAutomatic()) {
					SecureRandom random = new SecureRandom();
					// The code is always four digits, zero-padded. nextInt(10000) gives 0 to 9999,
					// "0000" is prefixed and the last four characters are kept: 42 gives "000042",
					// which becomes "0042".
					int num = random.nextInt(10000);
					authenticationCode = "0000" + Integer.toString(num);
					authenticationCode = authenticationCode.substring(authenticationCode.length()-4);
				} else {
					authenticationCode = profileData.getauthenticationCode();
				}

				// A null or empty code is not sent.
				if (authenticationCode != null && authenticationCode.length() > 0) {
					reqOption.setRemoteScanCode(authenticationCode);
				}

				// 最大4回、10秒間隔で再試行する
				boolean setDeviceContextResult = false;
				// Up to four attempts with a 10-second pause after each failure. The errors listed
				// below end the loop at once, while RemoteScanNotReady and any unlisted error code
				// are retried.
				for(int i = 0; i < 4; i++){
					// Checked before every attempt, so a cancel stops further requests and skips
					// all result handling.
					if(isCancelSetDeviceContextTrue){
						return;
					}
					PrinterData selectedScannerData = getSelectedScannerData();
					FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo =	Common.getFromOwnToMfpInetAddressInfo(selectedScannerData.getipAdd(), selectedScannerData.getIsWifiDirect());

					if(fromOwnToMfpInetAddressInfo.getMfpAddress() != null){
						String url = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

						if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
							// An IPv6 literal must be bracketed to be used as the host part of a
							// URL.
							url = "[" + url + "]";
						}

						// parseInt throws NumberFormatException if the stored port is not numeric.
						setDeviceContext.setRequestUrl(url, Integer.parseInt(selectedScannerData.getremoteScanPort()));
						setDeviceContext.setGetParameter(reqOption);
						setDeviceContextResult = setDeviceContext.executeEosa();
					}
					if(setDeviceContextResult){
						break;
					}
					if(setDeviceContext.getIsNetworkError()) break;
					// When no MFP address was resolved, no request was sent, so retrying cannot
					// succeed.
					if(fromOwnToMfpInetAddressInfo.getMfpAddress() == null) break;
					if(setDeviceContext.getIsXmlParseError()) break;
					if("InvalidArgs".equals(setDeviceContext.getErrorCode())) break;
					if("Forbidden".equals(setDeviceContext.getErrorCode())) break;
					if("ScreenIsNotHome".equals(setDeviceContext.getErrorCode())) break;
					if("NotAuthenticated".equals(setDeviceContext.getErrorCode())) break;
					if("ScreenIsNotLogin".equals(setDeviceContext.getErrorCode())) break;
					if("OperationFailed".equals(setDeviceContext.getErrorCode())) break;
					// RemoteScanNotReady is retried, and only the final attempt gives up on it.
					if("RemoteScanNotReady".equals(setDeviceContext.getErrorCode()) && i == 3) break;


					try{
						Thread.sleep(10000);
					} catch(InterruptedException e){

					}
				}

				if(setDeviceContextResult){
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							// The level and the NFC block are set before the cancel check, so
							// cleanup after a cancel can see and undo them.
							jobExecuteLevel = EXECUTE_LEVEL.SetDeviceContextTrue;
							mMaskBackKey = true;
							if(!NFCAcceptedDialogActivity.isDenyNfc()){
								// Records that this screen turned on the NFC block, so it only
								// clears a block it set itself.
								setDenyNfcTrue = true;
								NFCAcceptedDialogActivity.setDenyNfc(true);
							}
							if(isCancelSetDeviceContextTrue){
								return;
							}

							final RemoteScanSession scanSession = RemoteScanSession.getInstance();
							// スキャン開始確認のダイアログを表示する。
							AlertDialog.Builder alert = new AlertDialog.Builder(ScanStartActivity.this);

							String msg = getString(R.string.MSG_REMOTESCAN_CONFIRM)
									+ "\r\n" + String.format(getString(R.string.profilename_msg),profileData.getprofileName())
									+ "\r\n" + String.format(getString(R.string.authenticationCode_msg), authenticationCode);


							//原稿サイズが[自動判別][長尺]の場合は、スキャン開始しないようメッセージを表示する。
							alert.setMessage(msg);
							// The dialog cannot be closed by back or an outside touch, so the user
							// must pick Scan or Cancel.
							alert.setCancelable( false );

							alert.setPositiveButton(getString(R.string.scan_msg), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									doSetDeviceContextMain();
									executeJobDlg = null;
								}
							});

							alert.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									// Setting CANCEL ends the 2-second polling loop that refreshes
									// this dialog.
									originalSizeMode = EXECUTE_MODE.CANCEL;
									// Cancelling drops back to GetJobSettableElements after
									// releasing the device context and the UI session.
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

							executeJobDlg = alert.show();
							executeJobDlg.setCanceledOnTouchOutside(false);

							if(secondWaitProgressDialog != null){
								secondWaitProgressDialog.dismiss();
								secondWaitProgressDialog = null;
							}

							// 空き容量が100MB未満なら警告を追加する
							if(("auto".equals(scanSession.getOriginalSize()) || "long".equals(scanSession.getOriginalSize())) &&
									!"multi_crop".equals(scanSession.getSpecialMode()) &&
									"unknown".equals(scanSession.getPlatenDetectSize()) &&
									"unknown".equals(scanSession.getFeederDetectSize())){
								executeJobDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
								msg = getString(R.string.MSG_REMOTESCAN_CONFIRM2)
										+ "\r\n" + String.format(getString(R.string.profilename_msg),profileData.getprofileName())
										+ "\r\n" + String.format(getString(R.string.authenticationCode_msg),authenticationCode);
								// 104857600 bytes is 100 × 1024 × 1024, that is, 100 MB.
								if(Common.getUsableInnerDiskSize() < 104857600L){
									msg = msg + "\r\n\r\n" + getString(R.string.MSG_SCAN_ALERTDISK);
								}
								executeJobDlg.setMessage(msg);
							}else{
								executeJobDlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
								msg = getString(R.string.MSG_REMOTESCAN_CONFIRM)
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

						    // Re-checks the session every 2 seconds for as long as
						    // originalSizeMode stays START. The dialog is updated on the UI
						    // thread, so the Scan button turns on once a size is detected.
						    Runnable runnable = new Runnable(){
				    			@Override
				    			public void run() {
									originalSizeMode = EXECUTE_MODE.START;
									while(originalSizeMode == EXECUTE_MODE.START){

										mHandler.post(new Runnable(){
											@Override
											public void run() {
												if(("auto".equals(scanSession.getOriginalSize()) || "long".equals(scanSession.getOriginalSize())) &&
														!"multi_crop".equals(scanSession.getSpecialMode()) &&
														"unknown".equals(scanSession.getPlatenDetectSize()) &&
														"unknown".equals(scanSession.getFeederDetectSize())){
													// The dialog field is cleared when a button is
													// pressed, so late posts must not touch it.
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
											Thread.sleep(2000);
										} catch(InterruptedException e){

										}
									}
				    			}
				    		};

				    		Thread thread = new Thread(runnable);
				    		thread.start();

						}
					});
				}else{
					if(isCancelSetDeviceContextTrue){
						return;
					}

					// On failure the UI session is released before the error message is shown.
					releaseUISessionIdForce();

					jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
					// Each error branch dismisses the waiting dialog on the UI thread. An error
					// code not matched here shows no message.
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
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(ScanStartActivity.this);

								alert.setMessage(R.string.MSG_REMOTESCAN_FORBIDDEN);
								alert.setCancelable( false );

								alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int whichButton){
										// Forbidden turns remote scan off and reloads the scanner
										// data without it.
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
			// Blocks the calling thread for at most 40 seconds. With four attempts and three or
			// four 10-second pauses, the worker can still be running when this returns.
			thread.join(40 * 1000);
		} catch (InterruptedException e) { }
	}
}

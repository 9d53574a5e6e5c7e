package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import java.net.Inet6Address;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ExecuteJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobSettableElements;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.RequestUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ResumeJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.HttpManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ResumeJobRequestOption;

/**
 * Drives a remote scan on a selected scanner: registers a profile, then resumes jobs and handles
 * cancel, jam and missing-original states through modal dialogs. Network calls run on worker
 * threads, and dialog work is posted back through mHandler.
 */
public class ScanStartActivity extends AppCompatActivity implements
		View.OnClickListener {

	/**
	 * Handler object
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Thread object for scan
	 */
	private Thread mScanTask;

	/**
	 * BackPressed Mask Flag.
	 */
	private boolean mMaskBackKey = false;

	/**
	 * ProfileData Object
	 */
	private ProfileData mProfileData;

	/**
	 * Value of the result
	 */
	private int mProfileResultId = 0;

	/**
	 * User Name
	 */
	private String mFtpUserName;

	/**
	 * User Password
	 */
	private String mFtpUserPassword;

	/**
	 * Progress Dialog.
	 */
	private ProgressDialog mProgressDialog;

	/** 実行モード */
	private enum EXECUTE_MODE {
		START, CANCEL, FINISH,
	}

	/** 実行レベル */
	private enum EXECUTE_LEVEL {
		/**
		 * Declared in the order a job moves through. Cancel only issues doCancelJob once the level
		 * is ExecuteJob; before that it force-releases the device context and the UI session
		 * instead.
		 */
		None, GetJobSettableElements, RequestUISessionId, SetDeviceContextTrue, ExecuteJob,
	}

	/** ポーリング途中終了フラグ */
	private boolean isStop = false;
	/** ジョブ実行リクエスト失敗判別用 */
	private boolean isDoExecuteJobError = false;
	/** Cancel リクエスト失敗判別用 */
	private boolean isCancelRemoteScanStartSecond = false;

	/** 実行モード */
	private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;
	/** 実行レベル */
	private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

	/**
	 * AlertDialog Object for scan
	 */
	private AlertDialog mDlg = null;
	/**
	 * NFC受付拒否をこの画面で設定したかのフラグ
	 */
	private boolean setDenyNfcTrue = false;

	/**
	 * スキャン中ダイアログ生成
	 */
	private void createScanningDialog() {
		// Dismisses any earlier spinner first so two scanning dialogs never stack.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_REMOTESCAN_DOING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setButton(
				AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.cancel_msg),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// スキャンのキャンセル
						isCancelRemoteScanStartSecond = true;
						// Polling must see CANCEL and isStop before any release request is sent.
						jobPollingMode = EXECUTE_MODE.CANCEL;
						isStop = true;
						if (jobExecuteLevel == EXECUTE_LEVEL.ExecuteJob) {
							doCancelJob();
						} else {
							// After an ExecuteJob request error there is nothing to release and no
							// canceling dialog is shown.
							if (!isDoExecuteJobError) {
								// Rewinds the level so a later cancel does not take the
								// doCancelJob path.
								jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
								setDeviceContextFalseForce();
								releaseUISessionIdForce();
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								// スキャンキャンセル中
								builder.setMessage(R.string.MSG_REMOTESCAN_CANCELING);
								builder.setCancelable(false);
								builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// OKボタンクリック時
										doGetDeviceStatus();
										mMaskBackKey = false;
										// Also restores the back key, which stays masked while a
										// scan is in progress.
										if(setDenyNfcTrue) {
											NFCAcceptedDialogActivity.setDenyNfc(false);
											setDenyNfcTrue = false;
										}
									}
								});
								builder.create();
								builder.show().setCanceledOnTouchOutside(
										false);
							}
						}
						mProgressDialog = null;
					}
				});

		// Show Dialog.
		mProgressDialog.show();
	}

	/**
	 * 原稿詰まり解除待ちダイアログ生成
	 */
	private void createJamAlertDialog() {
		// Create Alert Dialog Object.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.MSG_REMOTESCAN_JAMCLEAR);
		builder.setCancelable(false);
		// Resumes the same job once the jam is cleared; Cancel stops polling and cancels the job.
		builder.setPositiveButton(getString(R.string.scan_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// スキャンボタンクリック時
				doResumeJob();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// スキャンキャンセル
				Log.d("ExecuteJob", "isDoingRemoteScanOrder = false change");
				jobPollingMode = EXECUTE_MODE.CANCEL;
				isStop = true;
				doCancelJob();

				mDlg = null;
			}
		});
		builder.create();

		mDlg = builder.show();
		mDlg.setCanceledOnTouchOutside(false);
	}

	/**
	 * ジョブ再開(Resume)リクエストをスレッドで実行
	 */
	private void doResumeJob() {
		if(mProgressDialog == null){
			createScanningDialog();
		}

		// The caller is a dialog click handler, so join blocks the main thread until the request
		// returns. Runnables posted through mHandler therefore run only after this method has
		// finished.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				RemoteScanSession instance = RemoteScanSession.getInstance();
				PrinterData printerData = getSelectedScannerData();

				ResumeJob resumeJob = new ResumeJob();

				FromOwnToMfpInetAddressInfo from_own_to_mfp_inet_address_info =
					Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd(), printerData.getIsWifiDirect());
				if (null != from_own_to_mfp_inet_address_info.getMfpAddress()) {	// IPv4/v6アドレス決定
					String address_string = from_own_to_mfp_inet_address_info.getMfpAddress().getHostAddress();
					// IPv6の場合、かぎ括弧付ける
					if (from_own_to_mfp_inet_address_info.getMfpAddress() instanceof Inet6Address) {
						// An IPv6 literal must be bracketed to be used as the host in a request
						// URL.
						address_string = "[" + address_string + "]";
					}
					resumeJob.setRequestUrl(address_string, Integer.parseInt(printerData.getremoteScanPort()));

					ResumeJobRequestOption reqest_opt = new ResumeJobRequestOption();
					reqest_opt.setJobId(instance.getJobId());
					reqest_opt.setExposureLevel(Integer.toString(instance.getExposureLevel()));
					// Exposure mode is sent only for a non-zero exposure level; level 0 sends the
					// level alone.
					if (instance.getExposureLevel() != 0) {
						reqest_opt.setExposureMode(instance.getExposureMode());
					}

					SharedPreferences preferenceS = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
					CustomSizeDataManager customSizeDataManager = new CustomSizeDataManager(preferenceS);
					// The five user-defined sizes and the named fixed sizes below are sent as a
					// "manual" size, with X and Y given in millimetres.
					if ("CustomSize1".equals(instance.getOriginalSize())
							|| "CustomSize2".equals(instance.getOriginalSize())
							|| "CustomSize3".equals(instance.getOriginalSize())
							|| "CustomSize4".equals(instance.getOriginalSize())
							|| "CustomSize5".equals(instance.getOriginalSize())) {
						CustomSizeData csd = customSizeDataManager.getCustomSizeForIndex(customSizeDataManager.getCustomSizeIndexForKey(instance.getOriginalSize()));

						reqest_opt.setOriginalSize("manual");

						// Unit "0" means the stored millimetre strings are passed through
						// unchanged.
						if ("0".equals(csd.getunit())) {
							reqest_opt.setManualSizeX(csd.gethorizontalMillimeter());
							reqest_opt.setManualSizeY(csd.getverticalMillimeter());
						} else {
							// inチからmmに変換
							float horizontalIn = Float.parseFloat(csd.gethorizontalInch()) + Float.parseFloat(csd.gethorizontalInchFraction())/8;
							float verticalIn = Float.parseFloat(csd.getverticalInch()) + Float.parseFloat(csd.getverticalInchFraction())/8;

							int horizontalMm = Math.round(horizontalIn * 25.4F);
							int verticalMm = Math.round(verticalIn * 25.4F);

							reqest_opt.setManualSizeX(Integer.toString(horizontalMm));
							reqest_opt.setManualSizeY(Integer.toString(verticalMm));
						}
					}
					else if ("MeishiSize".equals(instance.getOriginalSize())) {
						reqest_opt.setOriginalSize("manual");
						reqest_opt.setManualSizeX("91");
						reqest_opt.setManualSizeY("55");
					}
					else if ("LSize".equals(instance.getOriginalSize())) {
						reqest_opt.setOriginalSize("manual");
						reqest_opt.setManualSizeX("89");
						reqest_opt.setManualSizeY("127");
					}
					else if ("2LSize".equals(instance.getOriginalSize())) {
						reqest_opt.setOriginalSize("manual");
						reqest_opt.setManualSizeX("178");
						reqest_opt.setManualSizeY("127");
					}
					else if ("CardSize".equals(instance.getOriginalSize())) {
						reqest_opt.setOriginalSize("manual");
						reqest_opt.setManualSizeX("86");
						reqest_opt.setManualSizeY("54");
					}
					else {
						reqest_opt.setOriginalSize(instance.getOriginalSize());
					}

					// Either PDF option forces resolution 300 and overrides the chosen resolution.
					if (instance.getIsHighCompressionPdf() ||
								instance.getIsPriorityBlackPdf()) {
						reqest_opt.setResolution("300");
					} else {
						reqest_opt.setResolution(instance.getResolution());
					}
					// Small and manual originals are always sent with send size "auto", whatever
					// size was chosen.
					if ("long".equals(instance.getOriginalSize()) ||
							"japanese_postcard_a6".equals(instance.getOriginalSize()) ||
							"business_card".equals(instance.getOriginalSize()) ||
							"photo_l".equals(instance.getOriginalSize()) ||
							"MeishiSize".equals(instance.getOriginalSize()) ||
							"LSize".equals(instance.getOriginalSize()) ||
							"2LSize".equals(instance.getOriginalSize()) ||
							"CardSize".equals(instance.getOriginalSize()) ||
							"CustomSize1".equals(instance.getOriginalSize()) ||
							"CustomSize2".equals(instance.getOriginalSize()) ||
							"CustomSize3".equals(instance.getOriginalSize()) ||
							"CustomSize4".equals(instance.getOriginalSize()) ||
							"CustomSize5".equals(instance.getOriginalSize())) {
						reqest_opt.setSendSize("auto");
					}
					else {
						reqest_opt.setSendSize(instance.getSendSize());
					}

					reqest_opt.setRotation(instance.getRotation());

					resumeJob.setGetParameter(reqest_opt);

					// On success nothing is shown here; polling elsewhere continues the job.
					if (resumeJob.executeEosa()) {
						return;
					}
				}

				// Reached when executeEosa fails or the MFP address was not resolved. With no
				// address, the request was never sent, so the else branch runs.
				if (!resumeJob.getIsNetworkError()
						&& !resumeJob.getIsXmlParseError()
						&& from_own_to_mfp_inet_address_info.getMfpAddress() != null) { // ネットワークエラー、XMLパースエラーも無い場合
					// Of the device error codes, only OriginalNotDetected leads to the re-scan
					// prompt. Any other code falls through with no dialog and no state change.
					if (!"InvalidArgs".equals(resumeJob.getErrorCode())
							&& !"ResourceNotFound".equals(resumeJob.getErrorCode())
							&& !"OperationFailed".equals(resumeJob.getErrorCode())
							&& "OriginalNotDetected".equals(resumeJob.getErrorCode())) { // 原稿無しエラー
						// エラー時処理
						mHandler.post(new Runnable() {
							public void run() {
								// 原稿未検知、再スキャン確認
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ScanStartActivity.this);
								builder.setMessage(R.string.MSG_REMOTESCAN_ORIGINALNOTDETECTED_CONFIRM);
								builder.setCancelable(false);
								builder.setPositiveButton(getString(R.string.scan_msg), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									// スキャンボタンクリック時
									doResumeJob();
									}
								});
								builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									// スキャンキャンセル
									jobPollingMode = EXECUTE_MODE.CANCEL;
									isStop = true;
									doCancelJob();
									}
								});

								builder.create();
								builder.show().setCanceledOnTouchOutside(
										false);

								// The spinner and any jam dialog are closed after the prompt is
								// shown, so only the prompt remains.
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
				} else { // ネットワークエラー、XMLパースエラー、アドレス未決定時
					// エラー時処理
					mHandler.post(new Runnable() {
						public void run() {
							// Stops polling before the device context and UI session are released,
							// then shows the failure.
							jobPollingMode = EXECUTE_MODE.CANCEL;
							isStop = true;
							setDeviceContextFalseForce();
							releaseUISessionIdForce();
							// スキャン中エラー表示
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ScanStartActivity.this);
							// スキャン失敗
							builder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
							builder.setCancelable(false);
							builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// OKボタンクリック時
									mMaskBackKey = false;
									if(setDenyNfcTrue) {
										NFCAcceptedDialogActivity.setDenyNfc(false);
										setDenyNfcTrue = false;
									}
									doGetDeviceStatus();
								}
							});
							builder.create();
							builder.show().setCanceledOnTouchOutside(false);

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
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {}

		// Drops the jam dialog reference. The posted runnables then find mDlg null unless a new
		// dialog was shown in the meantime.
		mDlg = null;
	}

	/**
	 * プロファイル登録を開始す
	 */
	private void startProfileAdd() {
		// adb is shared by every result branch, and only one branch runs per dismiss. subAdb is
		// kept separate so the cancel confirmation can open from inside adb's own button handler.
		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		final AlertDialog.Builder subAdb = new AlertDialog.Builder(this);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_REG_PROFILE));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		// The worker sets mProfileResultId before it dismisses, and this listener then picks the
		// follow-up from that value. 1 starts the scan, 2 means the profile already exists, 6
		// means the scanner is busy, and -2 means the device's own address is missing. -1 and any
		// other value get the generic error.
		mProgressDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Show Result.
						switch (mProfileResultId) {
						case 1: // 登録成功
							startScanTask();
							break;

						case 6: // スキャナー処理中
							adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR_SCANNER_PROCESSING));

							adb.setCancelable(false);
							adb.setPositiveButton(
									getString(R.string.ok_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											mMaskBackKey = false;
											if(setDenyNfcTrue) {
												NFCAcceptedDialogActivity.setDenyNfc(false);
												setDenyNfcTrue = false;
											}
										}
									});
							adb.create();
							adb.show().setCanceledOnTouchOutside(false);
							break;

						case 2: // 既存プロファイルの更新確認
							// A profile being modified is updated without asking for confirmation.
							if (mProfileData.getisModify()) {
								startProfileMod();
							} else {
								adb.setMessage(getString(R.string.MSG_UPDATE_CONFIRM));

								adb.setCancelable(false);
								adb.setPositiveButton(
										getString(R.string.ok_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												startProfileMod();
											}
										});
								adb.setNegativeButton(
										getString(R.string.cancel_msg),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												subAdb.setMessage(getString(R.string.MSG_SCAN_CANCEL));

												subAdb.setCancelable(false);
												subAdb.setPositiveButton(
														getString(R.string.ok_msg),
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																mMaskBackKey = false;
																if(setDenyNfcTrue) {
																	NFCAcceptedDialogActivity.setDenyNfc(false);
																	setDenyNfcTrue = false;
																}
															}
														});
												subAdb.create();
												subAdb.show()
														.setCanceledOnTouchOutside(
																false);
											}
										});
								adb.create();
								adb.show().setCanceledOnTouchOutside(false);
							}
							break;

						case -2: // 自端末のアドレス未決定
							adb.setMessage(getString(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR));

							adb.setCancelable(false);
							adb.setPositiveButton(
									getString(R.string.ok_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											mMaskBackKey = false;
											if(setDenyNfcTrue) {
												NFCAcceptedDialogActivity.setDenyNfc(false);
												setDenyNfcTrue = false;
											}
										}
									});
							adb.create();
							adb.show().setCanceledOnTouchOutside(false);
							break;
						default:
							adb.setMessage(getString(R.string.MSG_REG_PROFILE_ERR));

							adb.setCancelable(false);
							adb.setPositiveButton(getString(R.string.ok_msg),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									mMaskBackKey = false;
									if(setDenyNfcTrue) {
										NFCAcceptedDialogActivity.setDenyNfc(false);
										setDenyNfcTrue = false;
									}
								}
							});
							adb.create();
							adb.show().setCanceledOnTouchOutside(false);
							break;
						}
					}
				});

		// Show Dialog.
		mProgressDialog.show();

		mScanTask = new Thread(new Runnable() {
			@Override
			public void run() {
				// 端末とプリンタのアドレスを取得
				PrinterData printer_data = getSelectedScannerData();

				FromOwnToMfpInetAddressInfo from_own_to_mfp_inet_address_info =
					Common.getFromOwnToMfpInetAddressInfo(printer_data.getipAdd(), printer_data.getIsWifiDirect());
				// The own address is checked first because it is sent as the profile's
				// destination. Without it, the request is not made.
				if (null == from_own_to_mfp_inet_address_info.getOwnAddress()) {	// 自分のIPv4/v6アドレス未決定
					mProfileResultId = -2;
					mProgressDialog.dismiss();

					return;
				}
				if (null == from_own_to_mfp_inet_address_info.getMfpAddress()) {	// MFPのIPv4/v6アドレス未決定
					mProfileResultId = -1;
					mProgressDialog.dismiss();

					return;
				}
				String  mfp_address_string = from_own_to_mfp_inet_address_info.getMfpAddress().getHostAddress();
				// IPv6の場合、かぎ括弧付ける
				if (from_own_to_mfp_inet_address_info.getMfpAddress() instanceof Inet6Address) {
					mfp_address_string = "[" + mfp_address_string + "]";
				}

				HttpManager httpManager = new HttpManager(mfp_address_string);

				mProfileResultId = httpManager
						.addProfile(
								mProfileData.getprofileName(),
								mProfileData.getserchString(),
								Common.PROFILE_POST_USER_AUTH.USERA_VALID,
								mFtpUserName,
								mFtpUserPassword,
								Common.trimScopeID(from_own_to_mfp_inet_address_info.getOwnAddress().getHostAddress())
								);

				// A result of 2 is retried once with the same arguments. If it is 2 again, the
				// listener asks whether to update the existing profile.
				if (2 == mProfileResultId) {
					mProfileResultId = httpManager
							.addProfile(
									mProfileData.getprofileName(),
									mProfileData.getserchString(),
									Common.PROFILE_POST_USER_AUTH.USERA_VALID,
									mFtpUserName,
									mFtpUserPassword,
									Common.trimScopeID(from_own_to_mfp_inet_address_info.getOwnAddress().getHostAddress())
									);
				}

				// Dismissing from this worker thread is what triggers the result listener above;
				// every path through run ends in a dismiss.
				mProgressDialog.dismiss();
			}
		});
		mScanTask.start();
	}

}

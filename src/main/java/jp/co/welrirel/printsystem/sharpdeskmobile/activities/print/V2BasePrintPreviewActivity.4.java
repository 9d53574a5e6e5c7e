package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet6Address;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 *	メインスレッド向け
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Holds one ThreadSession per capability fetch, keyed by a random UUID. The entry is removed
	 * when that fetch finishes or is cancelled.
	 */
	private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<UUID, ThreadSession>();

	protected String printPreviewSessionKey;
	
	/**
	 * Binding(綴じ方向)
	 */
	private String mBinding = "LEFTEDGE";

	/**
	 * ステイプル
	 */
	private String mStaple = "STAPLENO";

	/**
	 * パンチ
	 */
	private String mPunch = "NONE";

	/**
	 * プリントリリース
	 */
	private boolean mIsPrintRelease = false;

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

	/**
	 * MfpNupの対応有無
	 */
	private boolean isSupportMfpNup = false;

	/**
	 * Per-fetch state: its own SnmpManager holds the capability results, and isCancel tells the
	 * worker to stop between steps.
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

	/**
	 * 最新のMFP情報を取得する
	 */
	private void updatePrinterDataByMfpCapable() {

		final PrinterData lPrinterData = getSelectedPrinterData();
		if(lPrinterData == null) {
			//MFPを選択していない
			return;
		}

		// Each refresh gets its own key, so an older fetch that is still running keeps a separate
		// SnmpManager and cancel flag from a newer one.
		final UUID uuidKey = UUID.randomUUID();
		threadSessionMap.put(uuidKey, new ThreadSession());

		// The capability flags are cleared before the fetch starts, so a cancelled or failed fetch
		// leaves every staple and punch option reported as absent.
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
		prgDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		prgDlg.show();

		disabledButtonWithoutPrinterWiFi(lPrinterData);
		final Runnable printTask = new Runnable() {
			public void run() {
				// Remembers whether NFC was already denied, so the finally block re-allows NFC
				// only if this task was the one that denied it.
				boolean recentlyDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				if (!recentlyDenyNfc) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {

					}

					// Automatic default-network switching is turned on only for printers that are
					// not Wi-Fi Direct. Every exit path below turns it off again.
					if (!lPrinterData.getIsWifiDirect()) {
						V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkTrue();
					}
					SharedPreferences prefs = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
					ProfileData profileData = new ProfileData(prefs, getString(R.string.profilesearch1st));
					threadSessionMap.get(uuidKey).getSnmpManager().getPrinterID(lPrinterData.getipAdd(), profileData);

					// Cancellation is checked after each network step. On cancel the session is
					// removed, automatic network switching is turned off again, and the task
					// returns before any capability flags are copied, so they keep the false
					// values set before the fetch.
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
					// If no MFP address is resolved, localExecute stays false and the printer is
					// stored as not supporting print release.
					FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(lPrinterData.getipAdd());
					if(fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
						localStrRequestHost = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
						// A literal IPv6 host such as fe80::1 becomes [fe80::1], so the URL keeps
						// it apart from the port.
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
						// The receive flag is cleared first, so a failed service request leaves it
						// false instead of keeping an earlier value.
						lPrinterData.setisPrintReleaseDataReceive(false);
						if(mfpIf.getIsPrintRelease()) {
							// do/while(false) runs the print release request exactly once. There
							// is no retry.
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

					// No cancel check follows this point, so the results below are always applied
					// once this line is reached.
					threadSessionMap.get(uuidKey).setIsCancel(true);
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();

					// These fields are written on the worker thread. The UI reads them only
					// through the runnable posted to mHandler below.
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
					// With neither staple nor punch available, binding returns to the first PJL
					// binding entry.
					if (!getIsStapleCapable() && !getIsPunchCapable()) {
						mBinding = stringTableByBindingPJL()[0];
					}

					PrinterDataManager dataManager = new PrinterDataManager(prefs);
					int id = dataManager.getPrinterIndexForKey(lPrinterData.getId());
					// The position passed to update is the looked-up index plus one, for example
					// index 2 is written as 3.
					dataManager.update(prefs, id + 1, lPrinterData);

					// Button updates and dismissing the dialog must run on the main thread, so
					// they are posted to mHandler.
					mHandler.post(new Runnable() {
						public void run() {
							updateAllButton(lPrinterData);
							prgDlg.dismiss();
						}
					});
					threadSessionMap.remove(uuidKey);
				} finally {
					//終了処理
					if (recentlyDenyNfc != true) {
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
		// Printer selection stays enabled so another MFP can be picked while the fetch runs. Every
		// other setting stays disabled until updateAllButton runs.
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

		findViewById(R.id.addimage).setEnabled(false); //画像追加ボタン
		findViewById(R.id.delimage).setEnabled(false); //画像削除ボタン
	}

	private void updateUIByMfpCapable() {

		final PrinterData lPrinterData = getSelectedPrinterData();

		List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

		// With no printer or no pages, hold and print release are disabled and the finishing text
		// is cleared.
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
			// Row visibility is decided even when no printer is selected or there are no pages.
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
		String targetFilePath = ScanFileUtil.getHtmlFilepathFromCacheDirectory(destinationCacheDir);
		File targetFile = new File(targetFilePath);
		
		// A missing, non-regular or unreadable file counts as zero img tags.
		if (!targetFile.exists() || !targetFile.isFile() || !targetFile.canRead()) {
			return 0;
		}

		// The buffer is sized to the whole file. The bytes are decoded with the platform default
		// charset.
		byte [] buffer = new byte[(int)targetFile.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(targetFile);
			fis.read(buffer);
			return Common.getImgTagCount(new String(buffer));
		} catch (FileNotFoundException e) {
			// Any read failure gives 0, the same result as a missing file.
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

	public void onClick(View v) {
		// The listed controls become unclickable while the click is handled, so a second tap
		// cannot start another action. They are restored after a delay.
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
}

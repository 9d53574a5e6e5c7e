package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

	private final Handler mHandler = new Handler();
	private ProgressDialog mProgressDialog = null;

	protected String printPreviewSessionKey;

	protected boolean isFromGallery                 = false;
	private   int     mPaperSize                    = 0;
	private   int     mNup                          = 0;
	private   boolean mIsRetentionHold              = false;

	private Thread ipthread;

	private boolean[] printableItems = null;

	private boolean notStartSNMPCancel = false;

	private boolean isSupportMfpNup = false;

	private boolean mSetDenyNfc = false;

	private void showWaitProgressDialog() {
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

	/**
	 * Runs the printability checks on a new thread after a one-second window in which the wait
	 * dialog's cancel button can stop the print before it starts.
	 */
	private void notStartSNMP(){
		// Clears any earlier cancel so that it cannot stop this run.
		notStartSNMPCancel = false;
		showWaitProgressDialog();
		Runnable r = new Runnable() {
			public void run() {
				// Keeps the earlier NFC deny state so that every later restore resets it only when
				// this method turned it on.
				mSetDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				if (!mSetDenyNfc ) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					// The cancel tap is only honoured if it lands during this wait, because the
					// flag is read right after it.
					Thread.sleep(1000);
				}catch (InterruptedException ex){
				}

				invisibleProgressDialogCancel();
				if (notStartSNMPCancel) {
					setAutoSwitchDefaultNetworkFalse();
					// キャンセルしたらNFCの設定を戻す
					if (!mSetDenyNfc ) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

				SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
				ProfileData profileData = new ProfileData(preferences, getString(R.string.profilesearch1st));
				String tmpScandataFilepath = "";
				// JPEGにN-upを掛けるモデルがある場合データは1枚だけにする
				for(int i = 0; i < items.size(); i++){
					if (items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
								|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) {
							// HEIC and HEIF items are typed by their cached file path rather than
							// by the original path.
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
				// Checks only the first printableItems.length items, which is one item in the
				// single-page N-up case.
				for (int i = 0; i < printableItems.length; i++) {
					if (items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
								|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) {
							tmpScandataFilepath = ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(items.get(i).getCacheDirectory()));
					} else {
						tmpScandataFilepath = items.get(i).getScandataFilepath();
					}
					String cash_path = items.get(i).getCacheDirectory();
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
							// Gallery items are not skipped here; their paper size is checked once
							// for the whole job below.
							if (!isNupAvailable && !isFromGallery) {
								printableItems[i] = false;
								isNupSkip = true;
							}
						}
					}
					// 暗号化されている
					if (mIsRetentionHold
							&& getIsEncryptError(cash_path)) {
						// Under retention hold, an encrypted item is skipped whether or not N-up
						// is set.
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
					// This overrides the per-item results: an unsupported paper size blocks the
					// whole gallery N-up job.
					isPrintable = false;
					isNupSkip = true;
				}
				if (!isPrintable) {
					// すべて印刷できない場合
					mProgressDialog.dismiss();
					// The NFC state is restored only on this path and on cancel. The other two
					// paths go on to print with NFC still denied.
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

}

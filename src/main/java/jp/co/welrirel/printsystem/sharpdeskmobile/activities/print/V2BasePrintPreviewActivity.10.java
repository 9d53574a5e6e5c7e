package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.net.Inet6Address;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

/**
 * Print preview base activity that queries the selected printer over SNMP and EOSA, then decides
 * which preview items can be printed with the chosen options before starting the print task.
 */
public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

	protected String printPreviewSessionKey;
	protected boolean isFromGallery = false;

	private final Handler mHandler = new Handler();

	private int mPaperSize = 0;
	private int mNup = 0;
	private boolean mIsRetentionHold = false;
	private boolean isSingle = true;

	/**
	 * One flag per item checked, in session item order. A false flag means that item is left out
	 * of the job.
	 */
	private boolean[] printableItems = null;

	private Thread ipthread;

	private boolean isSupportMfpNup = false;

	private ProgressDialog mProgressDialog;

	/**
	 * Holds the NFC deny state as it was before this activity set it, so the earlier state can be
	 * restored on every exit path.
	 */
	private boolean mSetDenyNfc = false;

	/**
	 * mediatype must be a valid index into the PJL media type table.
	 */
	private boolean isEnabledPunchByMediaType(int mediatype) {
		String str_pjl = stringTableByMediaTypePJL()[mediatype];
		return isEnabledPunchByMediaType(str_pjl);
	}

	private boolean isEnabledPunchByMediaType(String str_pjl) {
		// Punching is not offered for these media types. Any other value, including null, allows
		// it.
		if(   "PREPUNCHED".equals(str_pjl)
				|| "LABELS".equals(str_pjl)
				|| "TRANSPARENCY".equals(str_pjl)
				|| "ENVELOPE".equals(str_pjl)
				|| "POSTCARD".equals(str_pjl)
		) {
			return false;
		}
		return true;
	}

	private void setDefaultPaperSizeIndex() {

		final String[] table = stringTableByPaperSizePJL();
		final Locale locale = Locale.getDefault();

		// North American locales default to LETTER, all others to A4
		String defaultSize = "A4";
		if (Locale.US.equals(locale) || Locale.CANADA.equals(locale) || Locale.CANADA_FRENCH.equals(locale)) {
			defaultSize = "LETTER";
		}

		// Index 0 is used when the default size is not in the table.
		mPaperSize = 0;
		for (int i = 0; i < table.length; i++) {
			if (defaultSize.equals(table[i])) {
				mPaperSize = i;
				break;
			}
		}
	}

	private String createTitleString(PrinterData myprinter, int pageno) {

		final String ret = String.format(getString(R.string.preview_print), "\"" + myprinter.getnameWithoutPrefix() + "\"");
		return createTitleString(ret, pageno);
	}

	private String createTitleString(String retTitle, int pageno) {

		String ret = null;

		// A page number of zero or less gives the title without a page suffix.
		if ( pageno <= 0 ) {

			ret = retTitle;

		} else {

			final String pages = String.format(getString(R.string.title_page), pageno);
			ret = retTitle + " (" + pages + ")";
		}

		return ret;
	}

	private String getFilepathByCacheDirPng(File dname) {

		String ret = "";
		// The result is always the cache directory, then "PrintFile/", then the cache file name
		// with a ".jpg" extension.
		ret = ret + dname.getAbsolutePath() + File.separator + "PrintFile/";
		ret = ret + ScanFileUtil.getFilenameFromCacheDirectory(dname) + ".jpg";

		return ret;
	}


	private void startSNMP(final String ip ){

		SnmpManager.setSearchCancel(false);
		mProgressDialog = new ProgressDialog(V2BasePrintPreviewActivity.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_PRINTEROPTION_GET));
		// The dialog can't be dismissed by back or an outside touch. Only its cancel button sets
		// the flags that end the SNMP search.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						SnmpManager.setGetMibEnd(true);
						SnmpManager.setSearchCancel(true);
					}
				});
		mProgressDialog.show();

		Runnable task = new Runnable() {
			@Override
			public void run() {

				// Only a state this task changed is restored. If NFC was already denied, every
				// exit below leaves it denied.
				mSetDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				if (!mSetDenyNfc) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}

				try {
					// Waits one second before querying. An interrupt is ignored and the query
					// still runs.
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
				}

				SharedPreferences mPref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
				ProfileData mProfileData = new ProfileData(mPref, getString(R.string.profilesearch1st));

				SnmpManager.getPrinterOption(ip, mProfileData);


				// The cancel flag is checked after the SNMP query and again after EOSA, because
				// the user can cancel during either step.
				if (SnmpManager.isSearchCancel()) {

					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if (!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				boolean isEosaSuccess = false;
				boolean isOfficeDirectPrint = false;
				if (SnmpManager.isExistsMFP()) {
					MfpIf mfpObj = new MfpIf();
					FromOwnToMfpInetAddressInfo mfpAddrInfo = Common.getFromOwnToMfpInetAddressInfo(ip);
					boolean isInitialized = false;
					if (mfpAddrInfo.getMfpAddress() != null) {
						isInitialized = true;
						String mfpAddr = mfpAddrInfo.getMfpAddress().getHostAddress();
						// An IPv6 literal must be bracketed to be used as a URL host.
						if (mfpAddrInfo.getMfpAddress() instanceof Inet6Address)
							mfpAddr = "[" + mfpAddr + "]";
						mfpObj.setRequestUrl(mfpAddr, 80);
					}
					// With no resolved MFP address, EOSA never runs. isEosaSuccess stays false and
					// this ends in the network error below.
					if (isInitialized) isEosaSuccess = mfpObj.executeEosa();
					if (isEosaSuccess) isOfficeDirectPrint = mfpObj.getIsOfficeDirectPrint();
				} else {
					// With no MFP, EOSA counts as passed, and the missing MFP is reported by its
					// own check further down.
					isEosaSuccess = true;
				}
				V2BasePrintPreviewActivity.this.invisibleProgressDialogCancel();

				if (SnmpManager.isSearchCancel()) {

					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				V2PrintPreviewSession session = V2PrintPreviewSession.getInstance(printPreviewSessionKey);
				List<V2PrintPreviewItem> items = session.getItems();

				// The first item decides the single file PS and Office checks. The session must
				// hold at least one item, or get(0) throws.
				String filename = items.get(0).getScandataFilepath();

				// The array ends with length 1 only when every item is a gallery JPEG or PNG under
				// N-up with the extra option enabled. Otherwise it spans all items and the loop
				// stops at the first item that doesn't qualify.
				for (int i = 0; i<items.size();i++) {
					String filename2 = "";
					if ( items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
							|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) {
						filename2 = ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(items.get(i).getCacheDirectory()));
					} else {
						filename2 = items.get(i).getScandataFilepath();
					}
					if ( mNup != 0 && items.size() >= 1 && mProfileData.getIsExtraOptionEnabled()
							&& isFromGallery && (filename2.endsWith("jpg") || filename2.endsWith("jpeg") || filename2.endsWith("JPG") || filename2.endsWith("JPEG")  || filename2.endsWith("png") || filename2.endsWith("PNG"))) {
						printableItems = new boolean[1];
					} else {
						printableItems = new boolean[items.size()];
						break;
					}
				}
				// Every item starts out printable. The checks below can only clear flags.
				for (int i = 0; i < printableItems.length; i++){
					printableItems[i] = true;
				}

				// A missing PCL option blocks every job. A missing PS option blocks only a single
				// PDF here, and multi item PDFs are filtered per item below.
				if ( SnmpManager.isExistsMFP() && SnmpManager.isExistsPCL() == false ) {
					mProgressDialog.dismiss();
					showAlertDialog(getString(R.string.MSG_NO_PRINTOPTION_PCL));
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				if ( SnmpManager.isExistsMFP() && SnmpManager.isExistsPS() == false ) {
					if (isSingle && Common.FILE_TYPE.PDF == Common.checkFiletype(filename)) {
						mProgressDialog.dismiss();
						showAlertDialog(getString(R.string.MSG_NO_PRINTOPTION_PS));
						V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
						if (!mSetDenyNfc) {
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
						return;
					}
				}

				if ( !SnmpManager.isExistsMFP() ) {
					mProgressDialog.dismiss();
					showAlertDialog(getString(R.string.MSG_NETWORK_ERR));
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				if ( !isEosaSuccess ) {
					mProgressDialog.dismiss();
					showAlertDialog(getString(R.string.MSG_NETWORK_ERR));
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				if ( !isOfficeDirectPrint && isSingle && (Common.FILE_TYPE.WORD == Common.checkFiletype(filename)
						|| Common.FILE_TYPE.EXCEL == Common.checkFiletype(filename)
						|| Common.FILE_TYPE.POWERPOINT == Common.checkFiletype(filename)) ) {
					mProgressDialog.dismiss();
					showAlertDialog(getString(R.string.MSG_NO_PRINTOPTION_OFFICE));
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}

				boolean isSkipPSOption = false;
				boolean isSkipNup = false;
				boolean isSkipHoldPrint = false;
				boolean isSkipOfficeApp = false;

				// Only printableItems.length items are checked, so with a length 1 array only the
				// first item is judged.
				for (int i=0; i<printableItems.length; i++) {
					String filename_i = "";
					if ( items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
							|| items.get(i).getScandataFilepath().endsWith("HEIF") || items.get(i).getScandataFilepath().endsWith("heif")) {
						filename_i = ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(items.get(i).getCacheDirectory()));
					} else {
						filename_i = items.get(i).getScandataFilepath();
					}
					String dirname_i = items.get(i).getCacheDirectory();

					if ( Common.FILE_TYPE.PDF == Common.checkFiletype(filename_i)
							&& SnmpManager.isExistsMFP()
							&& !SnmpManager.isExistsPS() ) {
						printableItems[i] = false;
						isSkipPSOption = true;
					}
					// With N-up set, an item reaching the middle branch keeps its flag. A gallery
					// item reaching the last branch is also kept and judged by paper size after
					// the loop.
					if(mNup != 0) {
						if (!((Common.FILE_TYPE.PDF == Common.checkFiletype(filename_i) ||
								Common.FILE_TYPE.JPEG == Common.checkFiletype(filename_i) ||
								Common.FILE_TYPE.PNG == Common.checkFiletype(filename_i) && getHtmlImgCountByCacheDir(new File(dirname_i)) > 0))) {
							printableItems[i] = false;
							isSkipNup = true;
						} else if (Common.FILE_TYPE.JPEG != Common.checkFiletype(filename_i) &&
								Common.FILE_TYPE.PNG != Common.checkFiletype(filename_i) &&
								!getIsEncryptError(dirname_i) &&
								(getHtmlImgCountByCacheDir(new File(dirname_i)) != 0 ||
										isSupportMfpNup && V2BasePrintPreviewActivity.this.isNupSupport(mPaperSize))) {
							// N-up can be applied to this item as it is
						} else if(!isFromGallery) {
							printableItems[i] = false;
							isSkipNup = true;
						}
					}

					// Retention hold excludes items whose cache directory reports an encryption
					// error.
					if(mIsRetentionHold) {
						if ( getIsEncryptError(dirname_i) ) {
							printableItems[i] = false;
							isSkipHoldPrint = true;
						}
					}

					if (  Common.FILE_TYPE.WORD == Common.checkFiletype(filename_i)
							|| Common.FILE_TYPE.EXCEL == Common.checkFiletype(filename_i)
							|| Common.FILE_TYPE.POWERPOINT == Common.checkFiletype(filename_i) ) {
						if(!isOfficeDirectPrint) {
							printableItems[i] = false;
							isSkipOfficeApp = true;
						}
					}
				}

				boolean isExistPrintableItem = false;
				for (boolean b : printableItems) {
					if (b == true) {
						isExistPrintableItem = true;
						break;
					}
				}

				// For gallery N-up, a paper size without N-up support blocks the whole job,
				// whatever the per item flags say.
				if ((mNup != 0) && isFromGallery) {
					if (!isNupSupport(mPaperSize)) {
						isSkipNup = true;
						isExistPrintableItem = false;
					}
				}

				if (!isExistPrintableItem) {
					mProgressDialog.dismiss();
					showNoPrintableDialog(isSkipPSOption,isSkipNup,isSkipHoldPrint,isSkipOfficeApp);
					V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
					if(!mSetDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}
				// Printing starts without confirmation only when no item was excluded for any
				// reason.
				if (!isSkipPSOption && !isSkipNup && !isSkipHoldPrint && !isSkipOfficeApp) {
					startPrintTask();
					return;
				}

				// Some items were excluded. OK prints the rest, and Cancel restores the network
				// and NFC state.
				showNotPrintableSkipDialog(isSkipPSOption, isSkipNup, isSkipHoldPrint, isSkipOfficeApp);
			}
		};
		ipthread = new Thread(task);
		ipthread.start();
	}

	private void showNoPrintableDialog(boolean isSkipPSOption, boolean isSkipNup, boolean isSkipHoldPrint, boolean isSkipOfficeApp) {
		String msg = getString(R.string.MSG_NOTPRINT_ALL);
		if (isSkipPSOption) {
			msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_PS);
		}
		if (isSkipNup) {
			msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_NUP);
		}
		if (isSkipHoldPrint) {
			msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_RETENTION);
		}
		if (isSkipOfficeApp) {
			msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_OFFICE);
		}

		showAlertDialog(msg);
	}

	private void showNotPrintableSkipDialog(final boolean isSkipPSOption, final boolean isSkipNup, final boolean isSkipHoldPrint, final boolean isSkipOfficeApp) {

		final android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(this);

		// Posted to the main thread because this is called from the SNMP worker thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				String msg = getString(R.string.MSG_NOTPRINT_CONFIRM);
				if (isSkipPSOption) {
					msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_PS);
				}
				if (isSkipNup) {
					msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_NUP);
				}
				if (isSkipHoldPrint) {
					msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_RETENTION);
				}
				if (isSkipOfficeApp) {
					msg = msg + "\r\n" + getString(R.string.MSG_NOTPRINT_OFFICE);
				}

				adb.setMessage(msg);
				adb.setCancelable(false);
				adb.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						startPrintTask();
					}
				});

				adb.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Cancel ends the flow here, so the progress dialog and the NFC state are
						// cleaned up the same way as on the error paths.
						mProgressDialog.dismiss();
						V2BasePrintPreviewActivity.this.setAutoSwitchDefaultNetworkFalse();
						if(!mSetDenyNfc) {
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}
				});

				final AlertDialog alertDialog = adb.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
		});

	}


}

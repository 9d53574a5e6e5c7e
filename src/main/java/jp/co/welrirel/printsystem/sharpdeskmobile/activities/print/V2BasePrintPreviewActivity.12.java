package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.V2MailAttachmentPrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common.FILE_TYPE;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.PDF;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.TIFF;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

	protected String printPreviewSessionKey;
	private int mPaperSize = 0;
	private int mNup = 0;
	private int m2upSeq = 0;
	private int m4upSeq = 0;
	private boolean isVertical = true;
	private String mResultMsg;

	/** 印刷範囲選択 */
	private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
	private int mPrintRangeFrom = 1;
	private int mPrintRangeTo = 99;
	private int mPrintMaxPage = 99;
	private String mPrintRangeDirect = "";

	private boolean isCanceled = false;
	private boolean mIsEncryptError = false;
	private int mPrintableTotalCount = 0;
	private int mPrintableProcessingCount = 0;

	/** 進捗ダイアログ */
	private ProgressDialog mProgressDialog;

	/**
	 * Selection flags, one per preview item and in the same order.
	 */
	private boolean[] printableItems = null;

	private int genericPdfVal = 1;

	/** NFC不許可フラグ */
	private boolean mSetDenyNfc = false;

	/**
	 * 印刷タスク
	 */
	private void startPrintTask() {

		final android.app.AlertDialog.Builder adb = new AlertDialog.Builder(this);
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData mProfile = new ProfileData(pref, getString(R.string.profilesearch1st));
		// When the filer uses the SD card and no card is present, printing is not started, except
		// for outside-print previews.
		if(SaveDomainData.getIsFilerSdCardDirectory(pref) && !Common.isExistsSDCard() && !(this instanceof V2OutsidePrintPreviewActivity)){
			if(this instanceof V2NfcFilePrintPreviewActivity) {
					finishRemoveTask();
				}
				else {
					setResult(Activity.RESULT_CANCELED, getIntent());
					finish();
					if(!mSetDenyNfc){
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					return;
				}
		}
		String ipAddress = getSelectedPrinterData().getipAdd();

		// 非同期で実行して、プログレスダイアログでキャンセルできるようにする
		// 送信元ファイルの取得
		final List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(
				printPreviewSessionKey).getItems();



		// 印刷エラーとして処理する場合のフラグ
		mPrintableTotalCount = 0;
		// The counters and flags are reset on each call, because the same activity can print
		// again.
		mPrintableProcessingCount = 0;
		mIsEncryptError = false;
		isCanceled = false;

		// 暗号化エラーの有無を確認
		for (int i = 0; i < printableItems.length; i++) {
			if (printableItems[i] == true) {
				mPrintableTotalCount++;

				if (getIsEncryptError(items.get(i).getCacheDirectory())) {
					mIsEncryptError = true;
				}
			}
		}

		if (mIsEncryptError) {
			mResultMsg = getString(R.string.MSG_PRINT_ENCRYPT_COMPLETE); //印刷完了(暗号化PDF)
		} else {
			mResultMsg = getString(R.string.MSG_PRINT_COMPLETE); //印刷完了
		}

		// The cancel handler is set on the button view, not through setButton, so a tap does not
		// dismiss the dialog. This needs the dialog to have been shown already, because getButton
		// returns null before the dialog is created.
		mProgressDialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg),
				(DialogInterface.OnClickListener) null);
		mProgressDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// キャンセルフラグをたてる
				isCanceled = true;
				mResultMsg = getString(R.string.MSG_PRINT_CANCEL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
				mProgressDialog.setMessage(getString(R.string.MSG_PRINT_DISCONNECT));
			}
		});

		final V2BasePrintPreviewActivity thisActivity = this;
		// Every exit of the worker thread calls dismiss, so this listener is the single place
		// where the result is reported. It uses whatever mResultMsg holds at that moment.
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {

				// 閉じるときの挙動
				// 印刷完了or印刷エラーと表示してから、プレビュー画面を閉じる
				if (isCanceled == false) {
					adb.setMessage(mResultMsg);
					adb.setCancelable(false);				
					adb.setPositiveButton(getString(R.string.ok_msg), null);
					if (thisActivity instanceof V2FilePrintPreviewActivity || thisActivity instanceof V2GalleryPrintPreviewActivity) {

						adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// ホーム画面を開く
								Intent intent = new Intent(thisActivity, TopMenueActivity.class);
								// CLEAR_TOP with SINGLE_TOP returns to the existing top menu and
								// closes the screens above it.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						});
					} else if (thisActivity instanceof V2MailAttachmentPrintPreviewActivity) {
						adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// 印刷メニューを開く
								Intent intent = new Intent(thisActivity, PrintMenueActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						});

					} else {
						adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								if(thisActivity instanceof V2NfcFilePrintPreviewActivity) {
									finishRemoveTask();
								}
								else {
									finish();
								}
							}
						});
					}
					adb.create();
					adb.show().setCanceledOnTouchOutside(false);
				}
				else {
					// On cancel only the message is shown, and the preview stays open.
					Common.showSimpleAlertDialog(R.string.MSG_PRINT_CANCEL, thisActivity);
				}
				// This runs after completion, error and cancel alike.
				setAutoSwitchDefaultNetworkFalse();
			}
		});

		// プリント処理
		Thread thread = new Thread(new Runnable() {

			// The worker runs off the UI thread and only calls dismiss and the message updaters.
			// Any error exit stops the remaining items.
			public void run() {

				// 印刷処理
				for (int i = 0; i < printableItems.length; i++) {
					if (printableItems[i] == true) {
						mPrintableProcessingCount++;
						String cacheFilePath = items.get(i).getCacheDirectory();
						genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheFilePath));
						// 送信元ファイルのフルパスを取得
						String sendFilePath = ((items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
								|| items.get(0).getScandataFilepath().endsWith("HEIF") || items.get(0).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath))
								: items.get(i).getScandataFilepath());
						// Whether PNG items are converted for N-up is decided from the first
						// item's path.
						String orgFilePath = ((items.get(0).getScandataFilepath().endsWith("HEIC") || items.get(0).getScandataFilepath().endsWith("heic")
								|| items.get(0).getScandataFilepath().endsWith("HEIF") || items.get(0).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath)) :
								items.get(0).getScandataFilepath());
						if (mNup != 0 && items.size() > 1 && (orgFilePath.endsWith("jpg") || orgFilePath.endsWith("jpeg")) || orgFilePath.endsWith("JPG") 
								|| orgFilePath.endsWith("JPEG") || orgFilePath.endsWith("png") || orgFilePath.endsWith("PNG")) {
							for (int j = 0; j < items.size(); j++) {
								String cacheFilePath2 = items.get(j).getCacheDirectory();
								String sendFilePath2 = ((items.get(j).getScandataFilepath().endsWith("HEIC") || items.get(j).getScandataFilepath().endsWith("heic")
										|| items.get(0).getScandataFilepath().endsWith("HEIF") || items.get(0).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath))
										: items.get(j).getScandataFilepath());
								// 格納したファイルがPNGの場合JPEGに変換
								String extention = cacheFilePath2.substring(cacheFilePath2.lastIndexOf("-") + 1);
								if ("png".equalsIgnoreCase(extention)) {
									String changeFileName = getFilepathByCacheDirPng(new File(cacheFilePath2));
									int resultPng = ConvertJpeg.convertPngToJpeg100(sendFilePath2, changeFileName);
									if (resultPng < 0) {
										mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
										mProgressDialog.dismiss();
										if(!mSetDenyNfc){
											NFCAcceptedDialogActivity.setDenyNfc(false);
										}
										return;
									}
									V2PrintPreviewItem printPreviewItem = new V2PrintPreviewItem(cacheFilePath2, changeFileName);
									// The item is replaced by one that points at the converted
									// JPEG, so later lookups by this index see the JPEG.
									items.set(j, printPreviewItem);
								}
							}
						}
						// 送信するファイルのパス
						String printFilePath = sendFilePath;
						// 格納したファイルがPNGの場合JPEGに変換
						String extention = cacheFilePath.substring(cacheFilePath.lastIndexOf("-") + 1);
						if ("png".equalsIgnoreCase(extention)) {
							String changeFileName = getFilepathByCacheDirPng(new File(cacheFilePath));
							int resultPng = ConvertJpeg.convertPngToJpeg100(sendFilePath, changeFileName);
							if (resultPng < 0) {
								mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
								mProgressDialog.dismiss();
								if(!mSetDenyNfc){
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
								return;
							}
							printFilePath = changeFileName;
						}

						// ファイル名を取得
						File tempSendFile = new File(sendFilePath);
						String sendFileName = tempSendFile.getName();

						// 1ファイル印刷ごとにプログレスダイアログのテキストを変更
						updateMessageDisconnectable();

						// 印刷用の一時ディレクトリ
						// 印刷後、この中に格納されているファイルはすべて削除される
						String dir = PathConstants.DIR_SCANDATA_TEMP;

						// 印刷用テンポラリディレクトリ
						File dirFileObj = new File(dir);
						if (dirFileObj.exists() != true) {
							try {
								FileControl.makeDir(dirFileObj);
							} catch (Exception e) {
								// 作成に失敗した場合
							}
						}

						Calendar calendar = Calendar.getInstance();
						String baseDir = PathConstants.DIR_SCANDATA_TEMP;
						// Each file gets its own folder named by the current time in milliseconds.
						// The folder is deleted after sending or on cancel.
						baseDir += Long.toString(calendar.getTimeInMillis()) + "/";
						File srcFile = new File(baseDir);
						try {
							FileControl.makeDir(srcFile);
						} catch (Exception e) {
						}

						String pdfFile = "";
						File file = null;
						// PDF, JPEG and PNG sources are rebuilt as PrintData.pdf, and anything
						// else as PrintData.tiff. These names are used only if the file is
						// rebuilt.
						if (Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF || Common.checkFiletype(sendFilePath) == FILE_TYPE.JPEG || Common.checkFiletype(sendFilePath) == FILE_TYPE.PNG) {
							// 格納したファイルがPDFもしくは画像の場合
							pdfFile = srcFile.getAbsolutePath();
							file = new File(pdfFile, "PrintData.pdf");

						}  else {
							pdfFile = srcFile.getAbsolutePath();
							file = new File(pdfFile, "PrintData.tiff");
						}

						boolean isExtraOpt;
						// A PDF with no HTML images, a partial range and the extra option enabled
						// is sent unchanged. The flag goes to sendDataToPrinter instead of the
						// pages being rebuilt.
						if(Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF && getHtmlImgCountByCacheDir(new File(cacheFilePath)) == 0 && mChoicePrintRange != R.id.rangeinputdialog_rangeall && mProfile.getIsExtraOptionEnabled()){
							isExtraOpt = true;
						} else {
							isExtraOpt = false;
						}
						// The empty branch below sends the file unchanged in three cases: all
						// pages with no N-up, the extra option, or all pages with 2-up or 4-up and
						// no HTML images.
						final boolean printExtraOpt = isExtraOpt;

						// ファイルの変更を行わない場合（全ページ範囲印刷、かつN-up印刷無し）
						if ((mChoicePrintRange == R.id.rangeinputdialog_rangeall && mNup == 0) || printExtraOpt || (mChoicePrintRange == R.id.rangeinputdialog_rangeall && getHtmlImgCountByCacheDir(new File(cacheFilePath)) == 0 
								&& (mNup == 1 || mNup == 2))) {
						}
						// 以下、上記以外。範囲印刷設定、N-up設定等がされている場合はPDFの再構成を行う。
						else {

							// The nupImage lists hold one entry per source page. The printImage
							// lists hold one entry per emitted page, so a page listed twice
							// appears twice.
							ImageProcessing imageProcessing = new ImageProcessing();
							ArrayList<String> nupImageFile = new ArrayList<String>();
							List<String> nupImageCacheFile = new ArrayList<String>();
							ArrayList<Integer> nupImageWidthArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageHeightArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageVResoArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageHResoArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageWidthPdfArray = new ArrayList<Integer>();
							ArrayList<Integer> nupImageHeightPdfArray = new ArrayList<Integer>();

							ArrayList<String> printImageFile = new ArrayList<String>();
							ArrayList<String> printImageCacheFile = new ArrayList<String>();
							ArrayList<Integer> printImageWidthArray = new ArrayList<Integer>();
							ArrayList<Integer> printImageHeightArray = new ArrayList<Integer>();
							ArrayList<Integer> printImageVResoArray = new ArrayList<Integer>();
							ArrayList<Integer> printImageHResoArray = new ArrayList<Integer>();
							ArrayList<Integer> mPrintableWidthPdfArray = new ArrayList<Integer>();
							ArrayList<Integer> mPrintableHeightPdfArray = new ArrayList<Integer>();
							
							StringBuilder filepath = new StringBuilder();
							ImageProcessing.nupOrder nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
							// mPaperSize must be a valid ordinal of paperSize.
							ImageProcessing.paperSize paperSize = ImageProcessing.paperSize.values()[mPaperSize];

							String scandataBitmap = (items.get(i).getScandataFilepath().endsWith("HEIC") || items.get(i).getScandataFilepath().endsWith("heic")
									|| items.get(0).getScandataFilepath().endsWith("HEIF") || items.get(0).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath)) : 
									items.get(i).getScandataFilepath();
							// 分割結果のページ数（画像を直接使う場合は画像ごとに加算）
							int page = -9999;
							File[] cachedir = null;
							// With N-up and the extra option, each item's image becomes one page.
							// The file is decoded twice per image, once for width and once for
							// height.
							if (mNup != 0 && items.size() >= 1 && mProfile.getIsExtraOptionEnabled() && ((scandataBitmap.endsWith("jpg") || 
									scandataBitmap.endsWith("jpeg")) || scandataBitmap.endsWith("JPG") || scandataBitmap.endsWith("JPEG")
									|| scandataBitmap.endsWith("png") || scandataBitmap.endsWith("PNG"))) {
								cachedir = new File[items.size()];
								for (int k = 0; k < items.size(); k++) {
									String cacheFilePath2 = items.get(k).getCacheDirectory();
									cachedir[k] = new File(cacheFilePath2);
									String sendFilePath2 = ((items.get(k).getScandataFilepath().endsWith("HEIC") || items.get(k).getScandataFilepath().endsWith("heic")
											|| items.get(0).getScandataFilepath().endsWith("HEIF") || items.get(0).getScandataFilepath().endsWith("heif")) ? ScanFileUtil.getScandataCacheHeicFilepathFromCacheDirectory(new File(cacheFilePath2))
											: items.get(k).getScandataFilepath());
									nupImageFile.add(sendFilePath2);
									nupImageWidthArray.add(BitmapFactory.decodeFile(sendFilePath2).getWidth());
									nupImageHeightArray.add(BitmapFactory.decodeFile(sendFilePath2).getHeight());
									page++;
								}
							} else if (Common.checkFiletype(sendFilePath) == FILE_TYPE.TIFF || Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF) {
								// キャッシュディレクトリからJPEGファイルのみ取得
								cachedir = new File(cacheFilePath).listFiles(new FilenameFilter() {
									
									public boolean accept(File dir, String filename) {
										return Common.checkFiletype(filename) == FILE_TYPE.JPEG;
									}
								});
							}

							// 取得した画像ファイルのパスを格納する
							if (cachedir != null) {
								for (File jpgfile : cachedir) {
									nupImageCacheFile.add(jpgfile.getAbsolutePath());
								}
							}

							// ファイル名を昇順へソートを行う
							Collections.sort(nupImageCacheFile);

							try {
								if (Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF) {

									// tempファイルパスのディレクトリにPDFから変換した画像ファイルを格納する
									String tempFilePath = srcFile.getAbsolutePath();
									PDF pdf = null;
									pdf = new PDF(sendFilePath, tempFilePath);

									page = pdf.splitToRaw(nupImageFile, nupImageWidthArray, nupImageHeightArray,
											nupImageWidthPdfArray, nupImageHeightPdfArray);
								} else if (Common.checkFiletype(sendFilePath) == FILE_TYPE.TIFF) {

									// 入力画像ファイルが１つ以上無いと変換は行わない
									if (printableItems.length > 0) {
										TIFF tiff = null;

										String tempFolderPath = srcFile.getAbsolutePath();
										tiff = new TIFF(sendFilePath, tempFolderPath);

										page = tiff.splitToRawImage(nupImageFile, nupImageWidthArray, nupImageHeightArray, nupImageVResoArray,
												nupImageHResoArray);
									}
								}
							} catch (Exception ex) {
								// 分割に失敗した場合はページ数を変更しない
							}
							
							// This check fails the job only when the extra option is off, N-up is
							// set, the source is not JPEG and no page was split out.
							if(mProfile.getIsExtraOptionEnabled() == false && (mNup != 0) && Common.FILE_TYPE.JPEG != Common.checkFiletype(sendFilePath) && page <= 0){
								mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
								mProgressDialog.dismiss();
								if(!mSetDenyNfc){
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
								return;
							}
							
							// ファイル数分繰り返し処理を行うことで、変換時に指定が必要な各パラメータを収集する
							for (int j = 0; j < nupImageFile.size(); j++) {
								// 印刷範囲がすべてが印刷指示の場合
								int pageCnt = 1;
								// Each source page j is printed as page number j+1, pageCnt times.
								// For the range option, pageCnt is 1 inside
								// mPrintRangeFrom..mPrintRangeTo. For the direct option, pageCnt
								// counts the matching comma-separated tokens, so "1,3-4,3" prints
								// page 3 twice and skips page 2.
								if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
									pageCnt = 1;
								} else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
									if (mPrintRangeFrom <= (j+1) && (j+1) <= mPrintRangeTo) {
										pageCnt = 1;
									} else {
										pageCnt = 0;
									}
								} else {
									pageCnt = 0;

									String[] tempinputs = mPrintRangeDirect.split(",", -1);
									for (String temp : tempinputs) {
										String[] pages = temp.split("-", -1);
										// split with limit -1 keeps empty tokens, so "1,,2" yields
										// an empty token, which is skipped here. A single number
										// that fails to parse stays Integer.MAX_VALUE and never
										// matches.
										if (pages.length == 1) {
											int pgs = Integer.MAX_VALUE;
											if (pages[0].trim().length() <= 0) {
												continue;
											}
											try {
												pgs = Integer.parseInt(pages[0].trim());
											} catch (Exception e) {
											}
											if (pgs != j + 1) {
												continue;
											}
										} else {
											// An empty side of a range is open: "-3" means 1 to 3,
											// and "5-" means 5 to mPrintMaxPage. An unparsable
											// start becomes Integer.MAX_VALUE and matches nothing.
											// An unparsable end becomes Integer.MAX_VALUE and
											// leaves the range open upward. Only the first two
											// dash-separated parts are read.
											int ts = 1;

											int te = mPrintMaxPage;
											if (pages[0].trim().length() > 0) {
												ts = Integer.MAX_VALUE;
												try {
													ts = Integer.parseInt(pages[0].trim());
												} catch (Exception e) {
												}
											}

											if (pages[1].trim().length() > 0) {
												te = Integer.MAX_VALUE;
												try {
													te = Integer.parseInt(pages[1].trim());
												} catch (Exception e) {
												}
											}

											if (!(ts <= (j + 1) && (j + 1) <= te)) {
												continue;
											}
										}

										pageCnt++;
									}
								}

								for (int loopcnt = 0; loopcnt < pageCnt; loopcnt++) {

									// 指定パラメータを面毎に設定する
									printImageFile.add(nupImageFile.get(j));
									printImageCacheFile.add(nupImageCacheFile.get(j));
									printImageWidthArray.add(nupImageWidthArray.get(j));
									printImageHeightArray.add(nupImageHeightArray.get(j));
									// printFilePath is still the original or PNG-converted path at
									// this point. Resolutions are collected only for TIFF, and PDF
									// pages use the page size read from the PDF.
									if (Common.checkFiletype(printFilePath) == FILE_TYPE.TIFF) {
										printImageVResoArray.add(nupImageVResoArray.get(j));
										printImageHResoArray.add(nupImageHResoArray.get(j));
									}

									// ＰＤＦの場合はPDF用のサイズ情報を使用する
									if (Common.checkFiletype(printFilePath) == FILE_TYPE.PDF) {
										mPrintableWidthPdfArray.add(nupImageWidthPdfArray.get(j));
										mPrintableHeightPdfArray.add(nupImageHeightPdfArray.get(j));
									} else {
										mPrintableWidthPdfArray.add(nupImageWidthArray.get(j));
										mPrintableHeightPdfArray.add(nupImageHeightArray.get(j));
									}
								}
							}

							// 1面あたりのページ数
							int pagesPerSheet;
							// mNup is 0 for none, 1 for 2-up and 2 for 4-up. m2upSeq 1 reverses
							// 2-up order, and m4upSeq 1 to 3 select the other 4-up orders.
							if (mNup == 1) {
								// --------------------------------
								// 2-Up
								// --------------------------------

								if (m2upSeq == 1) {
									nupOrder = ImageProcessing.nupOrder.RIGHT_TO_LEFT;
								}

								// 横向き変換処理
								Set<Boolean> setOrientarion = new HashSet<Boolean>();

								// Orientation is collected only for non-PDF sources. items.get(k)
								// is indexed by printed page, so items must have at least as many
								// entries as there are printed pages.
								for (int k = 0; k < printImageFile.size(); k++) {
									if (Common.checkFiletype(sendFilePath) != FILE_TYPE.PDF) {
										//orientation判定用のcacheフォルダ
										String cacheFolder = items.get(k).getCacheDirectory();
										setOrientarion.add(getIsVertical(cacheFolder));
									}
								}

								// orientationの種類が複数となる場合は横向きの画像を回転する。
								if (setOrientarion.size() > 1) {
									for (int k = 0; k < printImageFile.size(); k++) {
										//orientation判定用のcacheフォルダ
										String cacheFolder = items.get(k).getCacheDirectory();
										isVertical = getIsVertical(cacheFolder);
										if (isVertical == false) { // 横向きの場合画像を回転
											Common.rotateLandscapeImage(printImageFile.get(k));
											isVertical = true;
										}
									}
								}
								pagesPerSheet = 2;
							} else if (mNup == 2) {
								// --------------------------------
								// 4-Up
								// --------------------------------

								if (m4upSeq == 1) {
									nupOrder = ImageProcessing.nupOrder.UPPERLEFT_TO_BOTTOM;
								} else if (m4upSeq == 2) {
									nupOrder = ImageProcessing.nupOrder.UPPERRIGHT_TO_LEFT;
								} else if (m4upSeq == 3) {
									nupOrder = ImageProcessing.nupOrder.UPPERRIGHT_TO_BOTTOM;
								} else {
									nupOrder = ImageProcessing.nupOrder.UPPERLEFT_TO_RIGHT;
								}

								// 横向き変換処理
								Set<Boolean> setOrientarion = new HashSet<Boolean>();

								for (int k = 0; k < printImageFile.size(); k++) {
									if (Common.checkFiletype(sendFilePath) != FILE_TYPE.PDF) {
										//orientation判定用のcacheフォルダ
										String cacheFolder = items.get(k).getCacheDirectory();
										setOrientarion.add(getIsVertical(cacheFolder));
									}
								}

								// orientationの種類が複数となる場合は横向きの画像を回転する。
								if (setOrientarion.size() > 1) {
									for (int k = 0; k < printImageFile.size(); k++) {
										//orientation判定用のcacheフォルダ
										String cacheFolder = items.get(k).getCacheDirectory();
										isVertical = getIsVertical(cacheFolder);
										if (isVertical == false) { // 横向きの場合画像を回転
											Common.rotateLandscapeImage(printImageFile.get(k));
											isVertical = true;
										}
									}
								}

								pagesPerSheet = 4;
							} else {
								pagesPerSheet = 1;
							}

							// 印刷対象の画像があれば、変更後のファイルを作成する
							if (printImageFile.size() > 0) {
								// 出力ファイルパスの生成
								filepath.append(file.getAbsolutePath());

								// 拡張子の取得
								String beforeFileImageType = "";

								// If the page files do not all share the first file's extension,
								// every page is converted to JPEG first. For example, "a.g4" and
								// "b.jpg" together take that path.
								String[] fileType = printImageFile.get(0).split("\\.");
								beforeFileImageType = fileType[fileType.length - 1];

								boolean isMonochrome = false;
								for (String nup : printImageFile) {
									String[] nupImageType = nup.split("\\.");
									String nupImage = nupImageType[nupImageType.length - 1];
									if (nupImage.equals(beforeFileImageType)) {
										continue;
									} else {
										isMonochrome = true;
										break;
									}
								}
								int output = -1;

								if (isMonochrome) {
									ConvertJpeg.convertMonochromeToJpeg(printImageFile, printImageCacheFile, Common.checkFiletype(sendFilePath), printImageWidthArray, printImageHeightArray, printImageVResoArray, printImageHResoArray);
									beforeFileImageType = "jpg";
								}

								// PDFの変換
								// printImageFileの情報を元にPDF変換を行う
								int[] printWidth = new int[printImageWidthArray.size()];
								for (int k = 0; k < printWidth.length; k++) {
									printWidth[k] = printImageWidthArray.get(k);
								}
								int[] printHeight = new int[printImageHeightArray.size()];
								for (int k = 0; k < printHeight.length; k++) {
									printHeight[k] = printImageHeightArray.get(k);
								}
								int[] pageFlags = new int[printImageFile.size()];
								for (int k = 0; k < pageFlags.length; k++) {
									pageFlags[k] = 0;
								}
								int[] pdfWidth = new int[mPrintableWidthPdfArray.size()];
								for (int k = 0; k < pdfWidth.length; k++) {
									pdfWidth[k] = mPrintableWidthPdfArray.get(k);
								}
								int[] pdfHeight = new int[mPrintableHeightPdfArray.size()];
								for (int k = 0; k < pdfHeight.length; k++) {
									pdfHeight[k] = mPrintableHeightPdfArray.get(k);
								}

								// PDF変換呼び出し
								if (Common.checkFiletype(sendFilePath) == FILE_TYPE.PDF || Common.checkFiletype(sendFilePath) == FILE_TYPE.JPEG || Common.checkFiletype(sendFilePath) == FILE_TYPE.PNG) {
									// 変換ファイルがPDF,jpeg,pngの場合
									if (pagesPerSheet == 2 && !isVertical) {
										nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
									}

									// An extension other than jpg, jpeg, g4, g3 or nocomp leaves
									// output at -1, which is reported as a file error.
									if (beforeFileImageType.equalsIgnoreCase("jpg") || beforeFileImageType.equalsIgnoreCase("jpeg")) {
										// 出力ファイルがJPEGの場合
										output = imageProcessing.mergeJpegToPdf(printImageFile, filepath, pagesPerSheet, nupOrder.ordinal(), false, paperSize.ordinal(), pageFlags);
									} else if (beforeFileImageType.equalsIgnoreCase("g4")) {
										output = imageProcessing.mergeG4ToPdf(printImageFile, filepath, pagesPerSheet, nupOrder.ordinal(), false, paperSize.ordinal(), printWidth, printHeight,
												pdfWidth, pdfHeight, pageFlags);
									} else if (beforeFileImageType.equalsIgnoreCase("g3")) {
										output = imageProcessing.mergeG3ToPdf(printImageFile, filepath, pagesPerSheet, nupOrder.ordinal(), false, paperSize.ordinal(), printWidth, printHeight,
												pdfWidth, pdfHeight, pageFlags);
									} else if (beforeFileImageType.equalsIgnoreCase("nocomp")) {
										output = imageProcessing.mergeNonCompToPdf(printImageFile, filepath, pagesPerSheet, nupOrder.ordinal(), false, paperSize.ordinal(), printWidth, printHeight,
												pageFlags);
									}
								} else {

									int[] vReso = new int[printImageVResoArray.size()];
									for (int k = 0; k < vReso.length; k++) {
										vReso[k] = printImageVResoArray.get(k);
									}
									int[] hReso = new int[printImageHResoArray.size()];
									for (int k = 0; k < hReso.length; k++) {
										hReso[k] = printImageHResoArray.get(k);
									}

									// These are TIFF Compression tag values. An unknown extension
									// leaves the value at 0.
									int compression = 0;
									if (beforeFileImageType.equalsIgnoreCase("g4")) {
										compression = 4;
									} else if (beforeFileImageType.equalsIgnoreCase("jpg")) {
										compression = 7;
									} else if (beforeFileImageType.equalsIgnoreCase("nocomp")) {
										compression = 1;
									} else if (beforeFileImageType.equalsIgnoreCase("g3")) {
										compression = 3;
									}

									int[] pageType = new int[printImageFile.size()];
									for (int k = 0; k < pageType.length; k++) {
										pageType[k] = 1;
									}
									// 変換ファイルがPDF,JPEG,PNG以外の場合
									output = imageProcessing.mergeTiffBinalyToMultiPageTiff(printImageFile, compression, vReso, printWidth, printHeight, pageType, hReso,
											filepath.toString());
								}
								// 変換処理の結果がエラーの場合はダイアログを表示する
								if (output < 0) {
									mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
									mProgressDialog.dismiss();
									if(!mSetDenyNfc){
										NFCAcceptedDialogActivity.setDenyNfc(false);
									}
									return;
								} else {
									printFilePath = filepath.toString();
								}
							} else {
								// 印刷対象の画像がない場合はエラー
								mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
								mProgressDialog.dismiss();
								if(!mSetDenyNfc){
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
								return;
							}
						}

						// Cancellation is checked only here, after this file's conversion and
						// before sending. The conversion in progress always runs to the end, then
						// the temporary folder is removed and the worker stops.
						if (isCanceled) { // キャンセルが有効の場合、
							// 一時フォルダの削除
							if (srcFile.exists()) {
								try {
									FileControl.delete(srcFile);
								} catch (Exception e) {
									// 削除に失敗した場合
								}
							}
							mProgressDialog.dismiss();
							if(!mSetDenyNfc){
								NFCAcceptedDialogActivity.setDenyNfc(false);
							}
							return;
						}

						// プリンタへ送信
						updateMessage(getString(R.string.MSG_PRINT_CONNECT));
						// The source file name is sent, not PrintData.pdf or PrintData.tiff.
						boolean result = sendDataToPrinter(ipAddress, "anonymous", "", printFilePath,
																			sendFileName, sendFileName, printExtraOpt);

						// 一時フォルダの削除
						if (srcFile.exists()) {
							try {
								FileControl.delete(srcFile);
							} catch (Exception e) {
								// 削除に失敗した場合
							}
						}
						
						// 送信を失敗した時に、メッセージを表示
						if (!result) {
							// ダイアログを閉じる
							mProgressDialog.dismiss();
							if(!mSetDenyNfc){
								NFCAcceptedDialogActivity.setDenyNfc(false);
							}
							return;
						}
					}
				}
				// ダイアログを閉じる
				mProgressDialog.dismiss();
				if(!mSetDenyNfc){
					NFCAcceptedDialogActivity.setDenyNfc(false);
				}
				return;
			}
		});
		thread.start();
	}
}

/*
 * Lets the user browse mail attachment folders under a home directory that has a parallel cache
 * tree, shown as a grid or a list. From here the user can go down into folders, extracting zip
 * archives with an optional password, go back up, open a file for print preview, or open the save
 * screen. Each refresh scans on a worker thread behind a modal progress dialog, then posts the
 * adapter to the UI thread. It then starts a background sync that deletes stale cache entries and
 * builds temp files and thumbnails. The static createStatus tracks that sync. Item clicks, button
 * clicks, menu items and the back key first cancel it and poll every 500 ms until it reports
 * finished. Only then do they run their action.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.PrintMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.SplitPrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewItem;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CreateCacheUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * メール添付画面クラス
 */

public class MailAttachmentActivity extends AppCompatActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/** 本クラス */
	private final Activity thisActivity = this;

	/** ハンドラ変数 */
	private final Handler mHandler = new Handler();

	/** 印刷プレビューセッションキー */
	private String mPrintPreviewSessionKey;

	/** スキャンデータ画面から転送されてきたファイルパス */
	private String addPath;

	/** 作成状態 */
	private static int createStatus = MailAttachmentActivity.CREATE_STATUS_FINISH;

	/**
	 * キャッシュ作成が終了していればtrueを返し、終了していなければ中断状態にしてfalseを返す
	 */
	private static synchronized boolean cancelCreateUnlessFinished() {
		// Synchronized on the class, the same lock the sync thread takes when it writes FINISH, so
		// the check and the switch to CANCEL happen as one step.
		if (createStatus == CREATE_STATUS_FINISH) {
			return true;
		}
		// The sync loops test for CANCEL before each item, so they stop at the next item and then
		// write FINISH. The next poll then returns true.
		createStatus = CREATE_STATUS_CANCEL;
		return false;
	}

	/** 作成状態：処理中 */
	private static final int CREATE_STATUS_DOING = 1;
	/** 作成状態：完了 */
	private static final int CREATE_STATUS_FINISH = 2;
	/** 作成状態：キャンセル要求 */
	private static final int CREATE_STATUS_CANCEL = 3;

	/**
	 * Request codes checked in onActivityResult; onClickSave launches the save screen with
	 * MULTI_SAVE.
	 */
	private static final int MULTI_SAVE = 8080;
	private static final int PRINT_PREVIEW = 8083;

	/** mailattach用内部ストレージ */
	private String realFilesDir = PathConstants.DIR_MAILTEMP_HOME;

	/** mailattachキャッシュ用内部ストレージ */
	private String cacheFilesDir = PathConstants.DIR_SCANDATA_MAILTEMP;

	/** グリッドモード */
	private boolean isGrid = true;
	/** グリッドビュー */
	private GridView mGrid = null;
	/** リストビュー */
	private ListView mList = null;

	/** ファイルコントロール */
	private FileControl fs = null;

	/** トーストオブジェクト. */
	private Toast toast = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailattachment);
		setTitle(getString(R.string.mailattachment_title));

		// Default result; the back-key path overrides it with RESULT_CANCELED when the preview
		// session already has items.
		setResult(RESULT_OK);

		mGrid = (GridView) findViewById(R.id.SaveFilerGrid);
		mList = (ListView) findViewById(R.id.SaveFilerList);

		// リスナー登録
		mGrid.setOnItemClickListener(this);
		mList.setOnItemClickListener(this);
		findViewById(R.id.savefiler_updir).setOnClickListener(this);
		findViewById(R.id.FILER_MULTI1).setOnClickListener(this);

		SharedPreferences sp = getSharedPreferences(
				"SharpdeskM",
				MODE_PRIVATE);
		// プロファイルからボタン表示情報取得
		ProfileData profileData = new ProfileData(sp,
				getString(R.string.profilesearch1st));
		// With the label setting off, the save button gets empty text and a fixed height of 50
		// pixels, so it keeps a usable size without a caption.
		if (profileData.getshowButtonName()) {
			// 保存ボタン:保存
			Button btn = (Button)findViewById(R.id.FILER_MULTI1);
			btn.setText(R.string.arrangefiler_item3);
		} else {
			// 保存ボタン:保存
			Button btn = (Button)findViewById(R.id.FILER_MULTI1);
			btn.setText("");
			btn.setHeight(50);
		}

		// スキャンデータ画面・スキャンデータ設定画面から転送されてきたファイルパス
		addPath = getIntent().getStringExtra("ADDFILEPATH");

		// 印刷プレビューセッションキー取得
		mPrintPreviewSessionKey = getIntent().getStringExtra("PrintPreviewSessionKey");

		// 処理中アクティビティ設定
		refreshListViewWait(null);
	}

	/** リストビュー更新（処理中アクティビティ有り） */
	private void refreshListViewWait(final String msg) {
		// Shows a non-cancelable wait dialog, refreshes on a worker thread, then dismisses it. On
		// dismissal the listener shows msg (only if non-empty; every caller here passes null) and
		// a toast if fs reported files that could not be added.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.MSG_WAITING));
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();

		// The listener is set before the worker thread starts, so the dismiss from that thread
		// always reaches it.
		pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// アラート表示
				if (msg != null && msg.length() > 0) {
					Common.showSimpleAlertDialog(msg, MailAttachmentActivity.this);
				}

				if (fs != null) {
					List<String> addFailFileList = fs.getAddFailFileList();
					if (addFailFileList != null && addFailFileList.size() > 0) {
						// Toast
						toast = Toast
								.makeText(
										thisActivity,
										getString(R.string.MSG_DONOTVIEW_FILE,
												getString(R.string.filename_title)), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Remembers whether NFC was already denied and only re-enables it if this thread
				// turned it off. The finally block restores it even if the refresh throws.
				boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
				if (!isNfcDeny) {
					// NFCを無効にする
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}

					refreshListView();
				} finally {
					if (!isNfcDeny) {
						// NFCを有効にする
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				pd.dismiss();
			}
		}).start();
	}

	/** リストビュー更新 */
	private void refreshListView() {
		// Runs on a worker thread. It builds one bind item per sub-folder tagged "@1" and one per
		// file tagged "@3"; onItemClickDetail relies on that tag. A failed scan returns early: no
		// views are updated and no sync is started.
		final String realFilesHomeDir = PathConstants.DIR_MAILTEMP_HOME;
		final String cacheFilesHomeDir = PathConstants.DIR_SCANDATA_MAILTEMP;

		final String pathPrefix = getString(R.string.filepathprefix_mail);

		List list = new ArrayList();

		// ファイルコントロールオブジェクト生成
		fs = new FileControl(cacheFilesHomeDir);
		fs.setExtension(getString(R.string.unit_byte),
				getString(R.string.unit_kb),
				getString(R.string.unit_mb),
				getString(R.string.unit_gb));
		try {
			// 操作ディレクトリ配下のファイルリストを（更新）取得
			fs.fileSearch5(realFilesDir, cacheFilesDir);
		} catch (Exception e) {
			return;
		}

		// 表示順ソート
		// 　ディレクトリとファイルで分けているのは、ディレクトリが先頭に集まるようにするため
		Collections.sort(fs.getNowDirList(), new Comparator<String>() {
			public int compare(String file1, String file2) {
				// Directories are ordered by plain lexicographic comparison of their full cache
				// paths.
				return file1.compareTo(file2);
			}
		});
		for (int i = 0; i < fs.getNowDirList().size(); i++) {
			String path = (String) fs.getNowDirList().get(i);
			// The label shown is the real-side path derived from the cache path; the cache path
			// itself is kept as the item's path.
			String displayName = ScanFileUtil
					.getScandataDirectorypathFromCacheDirectory(new File(path));

			MailAttachmentBindData bd = new MailAttachmentBindData(displayName, path, "@1");
			list.add(bd);
		}
		List<String> fileList = new ArrayList<String>();
		for (int j = 0; j < fs.getListSize2(); j++) {
			fileList.add(fs.getFilePath2(j));
		}
		// 表示順ソート
		Collections.sort(fileList, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// Files are ordered by the file name recovered from each cache path, not by the
				// cache path string itself.
				return ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(new File(lhs)).compareTo(
						ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(new File(rhs)));
			}
		});
		for (int j = 0; j < fileList.size(); j++) {
			String path = fileList.get(j);
			String displayName = ScanFileUtil
					.getScandataFilepathFromCacheDirectory(new File(path));
			MailAttachmentBindData bd = new MailAttachmentBindData(displayName, path, "@3");
			list.add(bd);
		}

		final List fListBindData = list;

		// Views may only be changed on the UI thread, so the adapter and header updates are posted
		// through mHandler.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// メインビューの生成
				// アップディレクトリ
				LinearLayout el = (LinearLayout) findViewById(R.id.savefiler_updir);
				// 余白
				LinearLayout listview_TopSpacer = (LinearLayout) findViewById(R.id.listview_TopSpacer);
				// 現在の作業ディレクトリがホームディレクトリのときは、アップディレクトリを表示しない
				if (!realFilesHomeDir.equals(realFilesDir)) {
					el.setVisibility(View.VISIBLE);
					listview_TopSpacer.setVisibility(View.VISIBLE);
				} else {
					el.setVisibility(View.GONE);
					listview_TopSpacer.setVisibility(View.GONE);
				}

				// ディレクトリ表示
				String displayDir = realFilesDir
						.substring(realFilesHomeDir.length());
				if (!displayDir.startsWith(File.separator)) {
					displayDir = File.separator + displayDir;
				}
				TextView mdl = (TextView) findViewById(R.id.SaveFilerPath);
				mdl.setText(pathPrefix + displayDir);

				// グリッドmode
				SharedPreferences sp = getSharedPreferences(
						"SharpdeskM",
						MODE_PRIVATE);
				// プロファイルからグリッド情報取得
				ProfileData profileData = new ProfileData(sp,
						getString(R.string.profilesearch1st));
				// プロファイルからグリッド情報取得
				isGrid = profileData.getIsGrid();
				// Only one of the two views is visible at a time, and it gets a fresh adapter over
				// the same bind data.
				if (isGrid) {
					mList.setVisibility(View.GONE);
					mGrid.setVisibility(View.VISIBLE);
					mGrid.setAdapter(new MailAttachmentListAdapter(thisActivity,
									fListBindData, isGrid));

				} else {
					mGrid.setVisibility(View.GONE);
					mList.setVisibility(View.VISIBLE);
					mList.setAdapter(new MailAttachmentListAdapter(thisActivity,
									fListBindData, isGrid));
				}
			}
		});

		// サムネイル等の同期処理を開始
		synchronizeCacheDirectory();
	}

	/**
	 * キャッシュディレクトリの同期処理
	 */
	private void synchronizeCacheDirectory() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Marks the sync as running, so user actions from here on take the cancel-and-wait
				// path.
				createStatus = CREATE_STATUS_DOING;
				// 追加ファイル
				final List<String> addFileList = fs.getAddFileList();
				// ソート
				Collections.sort(addFileList, new Comparator<String>() {
					public int compare(String file1, String file2) {
						return file2.compareTo(file1);
					}
				});

				// 削除ファイル処理
				for (String delFile : fs.getDelFileList()) {
					if (createStatus == CREATE_STATUS_CANCEL) {
						// サムネイル等の同期処理の破棄要求が発行された時は抜ける
						break;
					}
					try {
						FileControl.delete(new File(delFile));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// 削除ディレクトリ処理
				for (String delDir : fs.getDelDirList()) {
					if (createStatus == CREATE_STATUS_CANCEL) {
						// サムネイル等の同期処理の破棄要求が発行された時は抜ける
						break;
					}
					try {
						FileControl.delete(new File(delDir));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				for (final String addFile : addFileList) {
					if (createStatus == CREATE_STATUS_CANCEL) {
						// サムネイル等の同期処理の破棄要求が発行された時は抜ける
						break;
					}
					File temp = new File(addFile);
					// Only existing entries that are not regular files are processed, that is the
					// per-item cache folders.
					if (temp.exists() && !temp.isFile()) {
						// Fileオブジェクト生成
						final File cacheFile = temp;
						// 図形Tempの作成
						int[] resultArray = { 0 };
						File scanFile = new File(
								ScanFileUtil
										.getScandataFilepathFromCacheDirectory(cacheFile));
						// Builds a temp image for the scan file into the cache folder. A null
						// result skips the temp and date-file step, but the thumbnail check below
						// still runs.
						String filePath = FileControl.createTemp(
								scanFile,
								false, false, cacheFile.getAbsolutePath(),
								thisActivity, resultArray, false, true);
						if (filePath != null) {
							try {
								// 画像ファイルであるかを確認する
								if (Common.checkFiletype(filePath)==Common.FILE_TYPE.JPEG)
								{
									// 画像の場合Tempを保持
								}
								else
								{
									// 画像以外の場合Tempを削除
									FileControl.delete(new File(filePath));
								}

								// ■更新日・時間の作成
								FileControl.createUpdatedateFile(scanFile,
										cacheFile);
							} catch (Exception ex) {
							}
						}

						try {
							// サムネイルファイルが存在するかを確認する
							final File thumbFile = new File(
									ScanFileUtil
											.getThumbnailFilepathFromCacheDirectory(cacheFile));
							// Only when a thumbnail exists is a UI update posted. It looks up the
							// row's ImageView by its tag, the cache path that startNextDirectory
							// and startNextActivity also read. A row with no view attached is
							// skipped.
							if (thumbFile.exists()) {
								mHandler.post(new Runnable() {
									public void run() {
										// 自身のカレントディレクトリ内のサムネイルファイルが存在する場合
										ImageView ivList = null;

										if (isGrid) {
											ivList = (ImageView) mGrid
													.findViewWithTag(addFile);
										} else {
											ivList = (ImageView) mList
													.findViewWithTag(addFile);
										}
										if (ivList != null) {
											PictureCtrl pictureCtrl = new PictureCtrl();
											Bitmap bmp = pictureCtrl
													.getThumbnailBMP(ScanFileUtil
															.getThumbnailFilepathFromCacheDirectory(cacheFile));
											// If the thumbnail cannot be decoded, the icon for the
											// file's type is shown instead.
											if (bmp != null) {
												// リスト::サムネイル画像取得
												ivList.setImageBitmap(bmp);
											} else {
												Common.FILE_TYPE file_type = Common
														.checkFiletype(ScanFileUtil
																.getScandataFilenameFromCacheDirectory(cacheFile));
												Common.setFileIcon(ivList,
														file_type);
											}
										}
									}
								});
							}
						} catch (Exception ex) {
						}
					}
				}
				// FINISH is written even after a cancel break, under the same lock as
				// cancelCreateUnlessFinished, so waiting pollers always get released.
				synchronized (MailAttachmentActivity.class) {
					createStatus = CREATE_STATUS_FINISH;
				}
				// Clears the force-close flag that pollers raise, so the next conversion is not
				// closed early.
				ConvertJpeg.forceClose = false;
			}

		}).start();
	}

	/** 選択されたリスト項目のデータ取得 */
	@Override
	public void onItemClick(AdapterView<?> adapter, final View v, int position,
			long id) {
		// While a sync runs, the click is deferred. The first poll sets CANCEL and
		// ConvertJpeg.forceClose and returns false, then the thread sleeps 500 ms. Once the sync
		// writes FINISH, the next poll returns true. The dialog is dismissed and its listener
		// handles the click on the UI thread.
		if (MailAttachmentActivity.createStatus != CREATE_STATUS_FINISH) {
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.MSG_WAITING));
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();

			pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					onItemClickDetail(v);
				}
			});

			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
					if (!isNfcDeny) {
						// NFCを無効にする
						NFCAcceptedDialogActivity.setDenyNfc(true);
					}
					try {
						boolean first = true;
						while (!cancelCreateUnlessFinished()) {
							if (first) {
								// 操作中の画像ファイルを閉じるためのフラグを立てる
								ConvertJpeg.forceClose = true;
								first = false;
							}

							try {
								Thread.sleep(500);
							} catch (InterruptedException ex) {
							}
						}
					} finally {
						if (!isNfcDeny) {
							// NFCを有効にする
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}

					pd.dismiss();
				}

			}).start();
		} else {
			onItemClickDetail(v);
		}
	}

	private void onItemClickDetail(View v) {
		// tagにデータタイプが埋め込まれている
		String printType = (String) ((TextView) v
				.findViewById(R.id.title_text)).getTag();

		if ("@1".equals(printType)) {
			startNextDirectory(v);
		} else {
			startNextActivity(v);
		}
	}

	/**
	 * The image tag holds the row's cache path. The real path is realFilesDir plus a separator
	 * plus the real name derived from that cache folder; for example "/h" and "doc.zip" give
	 * "/h/doc.zip". A real .zip file is extracted first, asking for a password if it is encrypted.
	 * Anything else is entered directly.
	 */
	private void startNextDirectory(View v) {
		String dirPath = (String) ((ImageView) v
				.findViewById(R.id.list_item_image)).getTag();
		File cacheFilesObj = new File(dirPath);

		String realFilesPath = realFilesDir;
		if (!realFilesPath.endsWith(File.separator)) {
			realFilesPath = realFilesPath + File.separator;
		}
		String realDirectoryName = ScanFileUtil
				.getScandataDirectoryNameFromCacheDirectory(cacheFilesObj);
		realFilesPath = realFilesPath + realDirectoryName;

		final File realFilesObj = new File(realFilesPath);
		if (realFilesObj.isFile()
				&& realFilesObj.getName().toLowerCase().endsWith(".zip")) {
			try {
				ZipFile zipFile = new ZipFile(
						realFilesObj);
				if (zipFile.isEncrypted()) {
					LayoutInflater inflater = Common
							.getLayoutInflaterByVersion(this);
					View dialogView = inflater.inflate(R.layout.input_dialog,
							null);
					final EditText password = (EditText) dialogView
							.findViewById(R.id.inputdialog_edittext);
					final TextView error = (TextView) dialogView
							.findViewById(R.id.inputdialog_textview);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.inputdialog_passwordtitle);
					builder.setView(dialogView);
					// AlertDialog's own button handler always closes the dialog. So a View
					// listener is set on the button after show(), because getButton only returns
					// it once the dialog exists.
					builder.setPositiveButton(R.string.ok_msg, null); // dlg表示後にリスナー差し替え
					// (入力されていない時ダイアログを閉じないようにするため)
					builder.setNegativeButton(R.string.cancel_msg,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancelclick
								}
							});
					final AlertDialog dlg = builder.show();
					dlg.setCanceledOnTouchOutside(false);
					Common.setWidthOfAlertDialog(dlg);

					final File targetDirectory = cacheFilesObj;
					// OKボタンのリスナー差し替え
					dlg.getButton(DialogInterface.BUTTON_POSITIVE)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// エラーTextView初期化
									error.setText("");
									String strPassword = password.getText()
											.toString();
									// An empty password shows the required-field error inside the
									// dialog, which stays open. Any other input closes it and
									// tries extraction.
									if (strPassword.length() == 0) {
										// 必須入力エラーの場合
										Object[] objs = new Object[1];
										objs[0] = getString(R.string.SUBMSG_FTPPASSWORD_ERR);
										String errmsg = String.format(
												getString(R.string.MSG_REQUIRED_ERR),
												objs);
										error.setText(errmsg);
									} else {

										dlg.dismiss();

										startNextDirectoryExtractDetail(
												targetDirectory, realFilesObj,
												strPassword);
									}
								}
							});
				} else {
					startNextDirectoryExtractDetail(cacheFilesObj,
							realFilesObj, null);
				}
			} catch (ZipException e) {
				// エラーメッセージ
				Common.showSimpleAlertDialog(
						getString(R.string.MSG_ZIPFILE_ERROR),
						this);
			}
		} else {
			startNextDirectoryDetail(cacheFilesObj, realFilesObj);
		}
	}

	/**
	 * Extracts into DIR_SCANDATA_TEMP under the archive's name, then deletes the archive and
	 * renames the extracted folder to its path. The zip is thus replaced by a folder with the same
	 * name. On any ZipException it shows the zip error, removes the partial output, and stays in
	 * the current folder.
	 */
	private void startNextDirectoryExtractDetail(File cacheFilesDir,
			File realFilesObj, String password) {
		final File extractTemp = new File(
				PathConstants.DIR_SCANDATA_TEMP,
				realFilesObj.getName());

		try {
			ZipFile zipFile = new ZipFile(
					realFilesObj);
			// Entry names are decoded with the charset chosen from the UI language string.
			zipFile.setFileNameCharset(Common.getCharsetBylang(getString(R.string.lang)));
			// The password is set only for an encrypted archive and a non-empty value; a wrong one
			// surfaces as a ZipException from extractAll.
			if (zipFile.isEncrypted() && password != null
					&& password.length() > 0) {
				zipFile.setPassword(password);
			}
			// Runs before extractAll, so nothing is written when any entry would land outside the
			// temp folder.
			checkEntryNames(zipFile, extractTemp);
			zipFile.extractAll(extractTemp.getAbsolutePath());
		} catch (ZipException e) {
			// エラーメッセージ
			Common.showSimpleAlertDialog(
					getString(R.string.MSG_ZIPFILE_ERROR),
					this);
			try {
				FileControl.delete(extractTemp);
			} catch (IOException e1) {
			}
			return;
		}
		try {
			FileControl.delete(realFilesObj);
			extractTemp.renameTo(realFilesObj);
		} catch (IOException e) {
		}

		startNextDirectoryDetail(cacheFilesDir, realFilesObj);
	}

	/** ZIP内の各エントリが展開先ディレクトリ配下に収まることを確認 */
	private static void checkEntryNames(ZipFile zipFile, File destDir)
			throws ZipException {
		// Compares canonical paths. With destination /t/a.zip, the entry "x/y" gives /t/a.zip/x/y
		// and passes, while "../b" gives /t/b and throws. Appending the separator keeps a sibling
		// such as /t/a.zip2 from matching. Null headers mean nothing to check. IOException is
		// rewrapped so callers handle it as a zip error.
		List headers = zipFile.getFileHeaders();
		if (headers == null) {
			return;
		}
		try {
			String basePath = destDir.getCanonicalPath();
			for (Object header : headers) {
				String name = ((FileHeader) header).getFileName();
				String entryPath = new File(destDir, name).getCanonicalPath();
				if (!entryPath.equals(basePath)
						&& !entryPath.startsWith(basePath + File.separator)) {
					throw new ZipException("invalid entry name: " + name);
				}
			}
		} catch (IOException e) {
			throw new ZipException(e);
		}
	}

	private void startNextDirectoryDetail(File cacheFilesObj,
			File realFilesObj) {
		// Both cursors are set together so the real and cache folders stay paired, and then the
		// list is reloaded for the new folder.
		cacheFilesDir = cacheFilesObj.getAbsolutePath();
		realFilesDir = realFilesObj.getAbsolutePath();

		// 最新の情報からリスト再読み込み
		refreshListViewWait(null);
	}

	/**
	 * Builds the cache for the chosen file on a worker thread behind a wait dialog, then adds it
	 * to the preview session and opens the mail attachment print preview. When an attachment path
	 * exists and the session is empty, the user confirms first, and the attachment file is deleted
	 * after the item is added.
	 */
	private void startNextActivity(View v) {
		// 選択されたリスト項目のデータ取得
		String dirPath = (String) ((ImageView) v
				.findViewById(R.id.list_item_image)).getTag();
		final File cacheDirectory = new File(dirPath);

		List<V2PrintPreviewItem> printPreviewItemList =
				V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();
		if (addPath != null && addPath.length() > 0 && new File(addPath).exists()
				&& printPreviewItemList.size() == 0
				) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.MSG_PRINT_MAILATTACHMENT_CONFIRM);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.yes_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final ProgressDialog wait = CreateCacheUtil.createWaitProgressDialog(MailAttachmentActivity.this);
							wait.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// CreateCacheUtil.resultCode is static; the worker writes it
									// before calling dismiss, so this listener reads that run's
									// result. -1 shows the no-data dialog and leaves the session
									// unchanged.
									if (CreateCacheUtil.resultCode == -1) {
										CreateCacheUtil.showNoScanDataDialog(MailAttachmentActivity.this);
										return;
									}

									CreateCacheUtil.setV2PrintPreviewItem(cacheDirectory, mPrintPreviewSessionKey);

									// 添付ファイルを削除
									try {
										FileControl.delete(new File(addPath));
									} catch (IOException ex) {
									}

									Intent intent = new Intent(MailAttachmentActivity.this, V2MailAttachmentPrintPreviewActivity.class);
									// アクティビティ：破棄
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									// アクティビティ：繰返指定
									intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
								}
							});

							wait.show();
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
									if (!isNfcDeny) {
										// NFCを無効にする
										NFCAcceptedDialogActivity.setDenyNfc(true);
									}
									try {
										CreateCacheUtil.resultCode = CreateCacheUtil.createCache(MailAttachmentActivity.this, cacheDirectory);
									}
									finally {
										if (!isNfcDeny) {
											// NFCを有効にする
											NFCAcceptedDialogActivity.setDenyNfc(false);
										}
									}
									wait.dismiss();
								}
							};
							new Thread(runnable).start();
						}
					});
			builder.setNegativeButton(getString(R.string.no_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			AlertDialog dialog = builder.create();
			dialog = builder.show();
			dialog.setCanceledOnTouchOutside(false);
		} else {
			final ProgressDialog wait = CreateCacheUtil.createWaitProgressDialog(this);
			wait.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (CreateCacheUtil.resultCode == -1) {
						CreateCacheUtil.showNoScanDataDialog(MailAttachmentActivity.this);
						return;
					}

					CreateCacheUtil.setV2PrintPreviewItem(cacheDirectory, mPrintPreviewSessionKey);

					Intent intent = new Intent(MailAttachmentActivity.this, V2MailAttachmentPrintPreviewActivity.class);
					// アクティビティ：破棄
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// アクティビティ：繰返指定
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			});
			wait.show();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
					if (!isNfcDeny) {
						// NFCを無効にする
						NFCAcceptedDialogActivity.setDenyNfc(true);
					}
					try {
						CreateCacheUtil.resultCode = CreateCacheUtil.createCache(MailAttachmentActivity.this, cacheDirectory);
					}
					finally {
						if (!isNfcDeny) {
							// NFCを有効にする
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}
					wait.dismiss();
				}
			};
			new Thread(runnable).start();
		}
	}

	/**
	 * A successful print preview resets both cursors to their home folders before reloading. The
	 * save screen triggers a reload whatever its result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PRINT_PREVIEW) {
			if (resultCode == RESULT_OK) {
				// 画面初期化を行う
				cacheFilesDir = PathConstants.DIR_SCANDATA_MAILTEMP;
				realFilesDir = PathConstants.DIR_MAILTEMP_HOME;
				// 最新の情報からリスト再読み込み
				refreshListViewWait(null);
			}
		} else if (requestCode == MULTI_SAVE) {
			// 最新の情報からリスト再読み込み
			refreshListViewWait(null);
		}
	}

	/** 選択されたアクティビティ項目のデータ取得 */
	@Override
	public void onClick(View v) {
		// The up-folder row and the save button are collected through Common and handed back to
		// Common.setClickableTrueDelay once onClickSub returns.
		List<View> cancelViewList = Common.getViewsAndSetClickableFalse(this, new Integer[] {
				R.id.savefiler_updir,
				R.id.FILER_MULTI1,
		});

		onClickSub(v);

		Common.setClickableTrueDelay(cancelViewList);
	}

	/**
	 * Same cancel-and-wait pattern as onItemClick, ending in onClickDetail on the UI thread.
	 */
	private void onClickSub(final View v) {
		if (MailAttachmentActivity.createStatus != CREATE_STATUS_FINISH) {
			final ProgressDialog pd = new ProgressDialog(thisActivity);
			pd.setMessage(getString(R.string.MSG_WAITING));
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();

			pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					onClickDetail(v);
				}
			});

			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
					if (!isNfcDeny) {
						// NFCを無効にする
						NFCAcceptedDialogActivity.setDenyNfc(true);
					}
					try {
						boolean first = true;
						while (!cancelCreateUnlessFinished()) {
							if (first) {
								// 操作中の画像ファイルを閉じるためのフラグを立てる
								ConvertJpeg.forceClose = true;
								first = false;
							}

							try {
								Thread.sleep(500);
							} catch (InterruptedException ex) {
							}
						}
					} finally {
						if (!isNfcDeny) {
							// NFCを有効にする
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}

					pd.dismiss();
				}

			}).start();
		} else {
			onClickDetail(v);
		}
	}

	private void onClickDetail(View v) {
		int id = v.getId();
		if (id == R.id.FILER_MULTI1) {
			// 保存ボタン
			// 保存画面起動
			onClickSave();
		} else if (id == R.id.savefiler_updir) {
			// アップディレクトリ
			onClickUpDir();
		}
	}

	/** アップディレクトリ */
	private void onClickUpDir() {
		// Moves both cursors to their parents together. The up row is hidden at home, so this is
		// normally reached only from a sub-folder.
		realFilesDir = new File(realFilesDir).getParent();
		cacheFilesDir = new File(cacheFilesDir).getParent();

		// 最新の情報からリスト再読み込み
		refreshListViewWait(null);
	}

	/** 保存ボタン クリックイベント */
	private void onClickSave() {
		// Hands the attachment path, both current folders and the session key to the save screen;
		// its MULTI_SAVE result reloads the list.
		Intent i = new Intent(this, MailAttachmentSaveActivity.class);
		// スキャンデータ画面・スキャンデータ設定画面から転送されてきたファイルパス
		i.putExtra("ADDFILEPATH", addPath);
		i.putExtra("REALFILESDIR", realFilesDir);
		i.putExtra("CACHEFILESDIR", cacheFilesDir);
		// 印刷プレビューセッションキー
		i.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);

		startActivityForResult(i, MULTI_SAVE);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {

		// Only the release of back is acted on. With the sync finished it navigates now; otherwise
		// it cancels and waits, then runs the same three-way choice in the dismiss listener.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (MailAttachmentActivity.createStatus == CREATE_STATUS_FINISH) {
					List<V2PrintPreviewItem> printPreviewItemList =
							V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();
					// A non-empty preview session closes this screen with RESULT_CANCELED.
					// Otherwise an existing attachment path returns to the split preview, and the
					// print menu is the fallback.
					if (printPreviewItemList.size() > 0) {
						Intent i = getIntent();
						setResult(RESULT_CANCELED, i);
						finish();
					} else  if (addPath != null && addPath.length() > 0 && new File(addPath).exists()) {
						Intent intent = new Intent(this, SplitPrintPreviewActivity.class);
						// アクティビティ：破棄
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// アクティビティ：繰返指定
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else {
						Intent intent = new Intent(this, PrintMenueActivity.class);
						// アクティビティ：破棄
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// アクティビティ：繰返指定
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				} else {
					final ProgressDialog pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.MSG_WAITING));
					pd.setCancelable(false);
					pd.setCanceledOnTouchOutside(false);
					pd.show();

					pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							List<V2PrintPreviewItem> printPreviewItemList =
									V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();
							if (printPreviewItemList.size() > 0) {
								Intent i = getIntent();
								setResult(RESULT_CANCELED, i);
								finish();
							} else  if (addPath != null && addPath.length() > 0 && new File(addPath).exists()) {
								Intent intent = new Intent(MailAttachmentActivity.this, SplitPrintPreviewActivity.class);
								// アクティビティ：破棄
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// アクティビティ：繰返指定
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							} else {
								Intent intent = new Intent(MailAttachmentActivity.this, PrintMenueActivity.class);
								//アクティビティ：破棄
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								//アクティビティ：繰返指定
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
							}
						}
					});

					new Thread(new Runnable() {

						@Override
						public void run() {
							boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
							if (!isNfcDeny) {
								// NFCを無効にする
								NFCAcceptedDialogActivity.setDenyNfc(true);
							}
							try {
								boolean first = true;
								while (!cancelCreateUnlessFinished()) {
									if (first) {
										// 操作中の画像ファイルを閉じるためのフラグを立てる
										ConvertJpeg.forceClose = true;
										first = false;
									}

									try {
										Thread.sleep(500);
									} catch (InterruptedException ex) {
									}
								}
							} finally {
								if (!isNfcDeny) {
									// NFCを有効にする
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
							}

							pd.dismiss();
						}

					}).start();
				}
			}
		}

		// Back is reported as not consumed; every other key goes on to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// super is skipped for both press and release of back, so the default back handling
			// never runs; leaving the screen depends only on the branches above.
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	/* メニューオプション：メニュー生成 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニューインフレーター取得
		MenuInflater inflater = getMenuInflater();
		// XMLからメニューを生成
		inflater.inflate(R.menu.mailattachment, menu);

		return true;
	}

	/* メニューオプション：メニュー表示準備 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// オプションメニュー アイコン：カラーモード変換
		Common.setOptionsMenuIconColorWhite(menu);

		return true;
	}

	/* メニューオプション：オプション選択 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Uses the same cancel-and-wait pattern. It returns true at once, even though the deferred
		// action runs later and even for items onOptionsItemSelectedDetail ignores.
		if (MailAttachmentActivity.createStatus != CREATE_STATUS_FINISH) {
			final ProgressDialog pd = new ProgressDialog(thisActivity);
			pd.setMessage(getString(R.string.MSG_WAITING));
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.show();

			pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					onOptionsItemSelectedDetail(item);
				}
			});

			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
					if (!isNfcDeny) {
						// NFCを無効にする
						NFCAcceptedDialogActivity.setDenyNfc(true);
					}
					try {
						boolean first = true;
						while (!cancelCreateUnlessFinished()) {
							if (first) {
								// 操作中の画像ファイルを閉じるためのフラグを立てる
								ConvertJpeg.forceClose = true;
								first = false;
							}

							try {
								Thread.sleep(500);
							} catch (InterruptedException ex) {
							}
						}
					} finally {
						if (!isNfcDeny) {
							// NFCを有効にする
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}

					pd.dismiss();
				}

			}).start();
		} else {
			onOptionsItemSelectedDetail(item);
		}
		return true;
	}

	/**
	 * Only the MailAttachment1 item is acted on; any other id does nothing.
	 */
	private void onOptionsItemSelectedDetail(MenuItem item) {
		// リスト/グリッド
		if (item.getItemId() == R.id.MailAttachment1) {
			onClickListGridChange();
		}
	}

	/** リスト/グリッドの切り替え */
	private void onClickListGridChange() {
		// 画面表示状態を保持
		// プロファイル情報を取得・保持
		SharedPreferences sp = getSharedPreferences(
				"SharpdeskM",
				MODE_PRIVATE);
		// Flips the mode, saves it to the profile, and reloads. The refresh reads the value back
		// from the profile; for example, grid on becomes false, is saved, and the list view is
		// shown.
		ProfileData profileData =
				new ProfileData(sp, getString(R.string.profilesearch1st));
		// フラグを反転させる
		isGrid = !isGrid;
		// プロファイルに保存
		profileData.setIsGrid(isGrid);
		profileData.setProfileData(sp);

		// 最新の情報からリスト再読み込み
		refreshListViewWait(null);
	}
}

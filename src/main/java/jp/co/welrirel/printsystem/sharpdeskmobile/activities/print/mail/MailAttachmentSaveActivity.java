/*
 * Lists the mail attachment files found under the directory named in the launching intent, lets
 * the user tick rows in a grid or list, and then either prints the ticked files through a preview
 * session or copies them, with their cache folders, to the saved destination. onCreate reads the
 * intent and calls refreshListViewWait, which runs refreshListView on a worker thread; that posts
 * a new adapter to the UI thread through mHandler and starts synchronizeCacheDirectory on another
 * thread. While that sync runs, the static createStatus is DOING. The buttons, the back key and
 * the menu first wait until it is FINISH, raising CANCEL and ConvertJpeg.forceClose so the sync
 * stops early, and only then act.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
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
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.SaveFilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewItem;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CreateCacheUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * メール添付利用時のPrintFile選択画面クラス.
 */
public class MailAttachmentSaveActivity extends AppCompatActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	
	/** 保存先選択画面のリクエストコード。 */
	private static final int SAVE_SELECT = 8100;
	/** 処理ステータスが処理中であることを表す。 */
	private static final int CREATE_STATUS_DOING = 1;
	/** 処理ステータスが処理終了であることを表す。 */
	private static final int CREATE_STATUS_FINISH = 2;
	/** 処理ステータスがキャンセルされたことを表す。 */
	private static final int CREATE_STATUS_CANCEL = 3;
	/** 自身の参照。 */
	private final Activity thisActivity = this;
	/** スレッド間の管理をするオブジェクト。 */
	private final Handler mHandler = new Handler();
	/** ProgressDialogオブジェクト。 */
	private ProgressDialog mProgressDialog;
	/** 保存処理の結果を表す変数。 */
	private int progressResult;
	/** 元ファイルの保存先の共通ディレクトリを表す文字列。 */
	private String realFilesDir = PathConstants.DIR_MAILTEMP_HOME;
	/** キャッシュファイルの保存先の共通ディレクトリを表す文字列。 */
	private String cacheFilesDir = PathConstants.DIR_SCANDATA_MAILTEMP;
	/** ProfileData.javaから取得したリスト、グリッド切り替えフラグ。 */
	private boolean isGrid = true;
	/** グリッドビューのオブジェクト。 */
	private GridView mGrid = null;
	/** リストビューのオブジェクト。 */
	private ListView mList = null;
	/** FileControlクラスのオブジェクト。 */
	private FileControl fs = null;
	/** Toastオブジェクト。 */
	private Toast toast = null;
	/** メール添付一覧アダプター. */
	private MailAttachmentSaveListAdapter mAdapter = null;
	/** 画面遷移に必要な情報を保持. */
	private String addPath;
	/** 画面遷移に必要な情報を保持. */
	private String mPrintPreviewSessionKey;

	/**
	 * Shared by every instance because it is static. The sync thread sets DOING when it starts and
	 * FINISH when it ends; cancelCreateUnlessFinished sets CANCEL. It starts as FINISH, so an
	 * action taken before any sync has begun runs at once.
	 */
	private static int createStatus = CREATE_STATUS_FINISH;

	/**
	 * キャッシュ作成が終了していればtrueを返し、終了していなければ中断状態にしてfalseを返す
	 */
	private static synchronized boolean cancelCreateUnlessFinished() {
		// This holds the class lock, and the sync thread writes FINISH under the same lock, so the
		// check and the write of CANCEL cannot interleave with that final write. For example,
		// while DOING, the first call stores CANCEL and returns false; the next poll after the
		// sync loop breaks and writes FINISH returns true.
		if (createStatus == CREATE_STATUS_FINISH) {
			return true;
		}
		createStatus = CREATE_STATUS_CANCEL;
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailattachmentsave);
		setTitle(getString(R.string.mailattachment_title));
		// RESULT_OK is the default result; the cancel button and the back key replace it with
		// RESULT_CANCELED.
		setResult(RESULT_OK);
		Intent intent = getIntent();
		addPath = getIntent().getStringExtra("ADDFILEPATH");
		// The intent values replace the field defaults. refreshListView later cuts
		// DIR_MAILTEMP_HOME's length off the front of realFilesDir, so the caller must pass a path
		// that starts with that home.
		realFilesDir = intent.getStringExtra("REALFILESDIR");
		cacheFilesDir = intent.getStringExtra("CACHEFILESDIR");
		mPrintPreviewSessionKey = intent.getStringExtra("PrintPreviewSessionKey");
		mGrid = (GridView) this.findViewById(R.id.SaveFilerGrid);
		mList = (ListView) this.findViewById(R.id.SaveFilerList);
		mGrid.setOnItemClickListener(this);
		mList.setOnItemClickListener(this);
		this.findViewById(R.id.SaveFiler1).setOnClickListener(this);
		this.findViewById(R.id.SaveFiler2).setOnClickListener(this);
		this.findViewById(R.id.SaveFiler4).setOnClickListener(this);
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));
		// When the profile flag is false, the three buttons keep their listeners but show no
		// caption and are given a fixed height of 50.
		boolean mailAttachment = profileData.getshowButtonName();
		if (mailAttachment) {
			((Button) this.findViewById(R.id.SaveFiler1)).setText(R.string.savefiler_item1);
			((Button) this.findViewById(R.id.SaveFiler2)).setText(R.string.set_button);
			((Button) this.findViewById(R.id.SaveFiler4)).setText(R.string.savefiler_item4);
		} else {
			((Button) this.findViewById(R.id.SaveFiler1)).setText("");
			((Button) this.findViewById(R.id.SaveFiler2)).setText("");
			((Button) this.findViewById(R.id.SaveFiler4)).setText("");
			((Button) this.findViewById(R.id.SaveFiler1)).setHeight(50);
			((Button) this.findViewById(R.id.SaveFiler2)).setHeight(50);
			((Button) this.findViewById(R.id.SaveFiler4)).setHeight(50);
		}
		// This is the first load, so no completion message is shown afterwards.
		refreshListViewWait(null);
	}

	/**
	 * リストビュー更新を待ち状態で行う
	 *
	 * @param msg 完了時の表示メッセージ
	 */
	private void refreshListViewWait(String msg) {

		final String message = msg;
		// プログレスダイアログ
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.MSG_WAITING));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// The listener is attached before the worker thread starts, so the dismiss that the thread
		// calls always finds it in place.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// ファイル更新完了メッセージが指定されていた場合は出力
				if (message != null && message.length() > 0) {
					Common.showSimpleAlertDialog(message, MailAttachmentSaveActivity.this);
				}

				// 表示できないファイルがある旨を
				// Toastで通知
				if (fs != null) {
					// The failure list comes from the FileControl that the latest refresh built. A
					// toast appears only when at least one file could not be added.
					List<String> failList = fs.getAddFailFileList();
					if (failList != null && failList.size() > 0) {
						toast = Toast.makeText(thisActivity, getString(
								R.string.MSG_DONOTVIEW_FILE, getString(R.string.filename_title)), Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The NFC deny flag is raised only if it was clear, and cleared in finally only in
				// that case, so a flag already raised by another holder is left as it was.
				boolean isDeny = NFCAcceptedDialogActivity.isDenyNfc();
				if (!isDeny) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					// リストを更新する。
					try {
						// An interrupt only ends the pause early; the refresh still runs.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// Do nothing.
					}
					refreshListView();
				} finally {
					if (!isDeny) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				// Dialog.dismiss may be called from this worker thread. The onDismiss listener
				// then runs on the dialog's thread, where it shows the message and the toast.
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * ListViewの更新をする。
	 */
	private void refreshListView() {
		// The home constant is used only to shorten the path shown on screen. The listing itself
		// reads realFilesDir and cacheFilesDir from the intent.
		final String homePath = PathConstants.DIR_MAILTEMP_HOME;
		final String cacheDirectoryHomePath = PathConstants.DIR_SCANDATA_MAILTEMP;
		final String filePathPrefix = getString(R.string.filepathprefix_mail);

		// リストアダプター
		final List<MailAttachmentSaveBindData> objects = new ArrayList<MailAttachmentSaveBindData>();

		// Each refresh replaces fs. The sync thread started below and the toast listener both read
		// this new instance.
		fs = new FileControl(cacheDirectoryHomePath);
		fs.setExtension(getString(R.string.unit_byte), getString(R.string.unit_kb), getString(R.string.unit_mb),
				getString(R.string.unit_gb));
		try {
			// If the search fails, no adapter is posted and no sync is started, so the old list
			// stays on screen, or none on a first load, where Print and Save then ask for a file.
			// The caller still dismisses its dialog.
			fs.fileSearch5(realFilesDir, cacheFilesDir);
		} catch (Exception e) {
			return;
		}

		final List<String> items = new ArrayList<String>();
		// The entries are cache directory paths, because each one is handed to the ScanFileUtil
		// cache-directory helpers.
		for (int i = 0; i < fs.getListSize2(); i++) {
			items.add(fs.getFilePath2(i));
		}
		// Rows are ordered by the file name recovered from each cache directory, using
		// String.compareTo, which is case-sensitive: "B.pdf" comes before "a.pdf".
		Collections.sort(items, new Comparator<String>() {
			@Override
			public int compare(String path1, String path2) {
				String fileName1 = ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(new File(path1));
				String fileName2 = ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(new File(path2));

				return fileName1.compareTo(fileName2);
			}
		});

		for (int cnt = 0; cnt < items.size(); cnt++) {
			String cacheDir = items.get(cnt);
			// キャッシュディレクトリからスキャンデータファイルパスを取得
			String fileCache = ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(cacheDir));
			// Each row pairs the scandata file path with its cache directory. Print uses the cache
			// directory, and Save copies the source file and that directory.
			objects.add(new MailAttachmentSaveBindData(fileCache, cacheDir, "@3"));
		}

		// ホームディレクトリパス表示
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Shows the path relative to the home. With home "/h" and realFilesDir "/h/x",
				// "/x" is shown; when realFilesDir equals the home, the empty rest becomes "/".
				String realDir = realFilesDir.substring(homePath.length());
				if (!realDir.startsWith(File.separator)) {
					realDir = File.separator + realDir;
				}
				((TextView) findViewById(R.id.SaveFilerPath)).setText(filePathPrefix + realDir);

				// 表示形式を取得
				SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
				ProfileData data = new ProfileData(pref, getString(R.string.profilesearch1st));
				// The layout mode is read again from the stored profile on every refresh.
				// onClickListGridChange therefore saves its toggle before it refreshes.
				isGrid = data.getIsGrid();

				// A fresh adapter is built from fresh bind data each time, and the unused view is
				// hidden so that only one of them shows rows.
				mAdapter = new MailAttachmentSaveListAdapter(thisActivity, objects, isGrid);
				// リスト・グリッド表示切替
				if (isGrid) {
					mList.setVisibility(View.GONE);
					mGrid.setVisibility(View.VISIBLE);
					mGrid.setAdapter(mAdapter);
				} else {
					mGrid.setVisibility(View.GONE);
					mList.setVisibility(View.VISIBLE);
					mList.setAdapter(mAdapter);
				}
			}
		});
		// キャッシュディレクトリとの同期処理スレッド
		synchronizeCacheDirectory();
	}

	/**
	 *
	 * キャッシュディレクトリとの同期処理を行う。
	 */
	private void synchronizeCacheDirectory() {
		// This runs concurrently with the UI. Its progress is tracked only through createStatus
		// and posted thumbnail updates.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MailAttachmentSaveActivity.createStatus = CREATE_STATUS_DOING;

				// 更新日を更新すべきキャッシュディレクトリリスト
				final List<String> items = fs.getAddFileList();
				Collections.sort(items, new Comparator<String>() {
					@Override
					public int compare(String object1, String object2) {
						return object2.compareTo(object1);
					}
				});

				// 不要ファイルの削除
				for (String filePath : fs.getDelFileList()) {
					// Cancellation is checked before each deletion, so it takes effect between
					// files. A failed delete is logged and the loop moves on to the next path.
					if (MailAttachmentSaveActivity.createStatus == CREATE_STATUS_CANCEL) {
						break;
					}
					try {
						FileControl.delete(new File(filePath));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 不要ディレクトリの削除
				for (String dirPath : fs.getDelDirList()) {
					if (MailAttachmentSaveActivity.createStatus == CREATE_STATUS_CANCEL) {
						break;
					}
					try {
						FileControl.delete(new File(dirPath));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The same check stops thumbnail work between directories. After a break, control
				// still reaches the FINISH write below.
				for (final String cacheDirectoryName : items) {
					if (MailAttachmentSaveActivity.createStatus == CREATE_STATUS_CANCEL) {
						break;
					}
					File cacheDirectory = new File(cacheDirectoryName);
					// キャッシュディレクトリが存在する場合のみ処理する
					if (cacheDirectory.exists() && !cacheDirectory.isFile()) {
						// createTemp is given a one-element array as its progress holder; nothing
						// here reads it afterwards.
						int progressChecker[] = new int[1];
						progressChecker[0] = 0;

						File file = new File(
								ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDirectory));

						// A null result means no temp file was made, and then the update-date file
						// is not written for this directory.
						String createFilePath = FileControl.createTemp(file, false, false,
								cacheDirectory.getAbsolutePath(), MailAttachmentSaveActivity.this.thisActivity,
								progressChecker, false, true);
						if (createFilePath != null) {
							try {
								// Only a JPEG temp file is kept. A failure here is swallowed, so
								// one bad directory does not stop the rest.
								if (Common.checkFiletype(
										createFilePath) != Common.FILE_TYPE.JPEG) {
									// JPEG以外の一時ファイルは
									// 不要なので消去
									FileControl.delete(new File(createFilePath));
								}
								// 更新日ファイルの作成
								FileControl.createUpdatedateFile(file, cacheDirectory);
							} catch (Exception e) {
							}
						}
						try {
							File thumbnailFile = new File(
									ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
							// The UI is touched only when a thumbnail file exists; otherwise the
							// row keeps whatever the adapter gave it.
							if (thumbnailFile.exists()) {
								// サムネイルが存在するので、UIに反映する
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										// アイコン・サムネイルを付け替える
										Bitmap bitmap;
										ImageView iv;
										if (isGrid) {
											// The row image is looked up by a tag equal to the
											// cache directory path. When no attached view carries
											// that tag, iv is null and nothing changes.
											iv = (ImageView) mGrid.findViewWithTag(cacheDirectoryName);
										} else {
											iv = (ImageView) mList.findViewWithTag(cacheDirectoryName);
										}
										if (iv != null) {
											PictureCtrl pc = new PictureCtrl();
											bitmap = pc.getThumbnailBMP(ScanFileUtil
													.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
											// If the thumbnail cannot be decoded, the row falls
											// back to the icon for the scandata file's type.
											if (bitmap != null) {
												iv.setImageBitmap(bitmap);
											} else {
												Common.FILE_TYPE filetype = Common.checkFiletype(ScanFileUtil
														.getScandataFilenameFromCacheDirectory(cacheDirectory));
												Common.setFileIcon(iv, filetype);
											}
										}
									}
								});
							}
						} catch (Exception e) {
						}
					}
				}
				// FINISH is written under the same lock as cancelCreateUnlessFinished, so a
				// waiting poll returns true on its next pass.
				synchronized (MailAttachmentSaveActivity.class) {
					createStatus = CREATE_STATUS_FINISH;
				}
				// This clears the flag the waiters raised, so later conversions run without it.
				ConvertJpeg.forceClose = false;
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping anywhere on a row flips its checkbox. Print and Save later collect the items
		// whose isChecked is set.
		CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
		cb.setChecked(!cb.isChecked());
	}

	/**
	 * アプリケーションのボタンイベントの処理。
	 *
	 * @param button クリックされたView
	 */
	@Override
	public void onClick(View button) {
		// The three buttons are made non-clickable while this click is handled, then handed to
		// Common to become clickable again after a delay.
		List<View> buttons = Common.getViewsAndSetClickableFalse(this, new Integer[] {R.id.SaveFiler1, R.id.SaveFiler2, R.id.SaveFiler4});
		final View view = button;
		onClickSub(view);
		Common.setClickableTrueDelay(buttons);
	}

	private void onClickSub(final View view) {
		// While the sync is running, the action is deferred: a worker cancels the sync and waits,
		// and the dialog's dismiss runs the action on the UI thread.
		if (MailAttachmentSaveActivity.createStatus != CREATE_STATUS_FINISH) {
			final ProgressDialog progressDialog = new ProgressDialog(this.thisActivity);
			progressDialog.setMessage(getString(R.string.MSG_WAITING));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					onClickDetail(view);
				}
			});
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean isDeny = NFCAcceptedDialogActivity.isDenyNfc();
					if (!isDeny) {
						NFCAcceptedDialogActivity.setDenyNfc(true);
					}
					try {

						boolean first = true;
						// On the first pass this stores CANCEL and raises ConvertJpeg.forceClose
						// once. It then polls every 500 ms until the sync thread has written
						// FINISH.
						while (!cancelCreateUnlessFinished()) {
							if (first) {
								ConvertJpeg.forceClose = true;
								first = false;
							}
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								// Do nothing.
							}
						}
					} finally {
						if (!isDeny) {
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}
					progressDialog.dismiss();

				}
			}).start();
		} else {
			onClickDetail(view);
		}
	}

	private void onClickDetail(View button) {
		// SaveFiler1 cancels, SaveFiler2 saves and SaveFiler4 prints. Any other id is ignored.
		switch (button.getId()) {
		// キャンセル
		case R.id.SaveFiler1:
			onClickCancel();
			break;
		// 保存
		case R.id.SaveFiler2:
			onClickSave();
			break;
		case R.id.SaveFiler4:
			// プリント
			onClickPrint();
			break;
		default:
			break;
		}
	}

	/**
	 * Printボタン押下処理
	 *
	 */
	private void onClickPrint() {
		// If mAdapter is still null, because the first search failed or the adapter has not been
		// posted yet, nothing is collected and the "select a file" alert is shown.
		final List<MailAttachmentSaveBindData> objects = new ArrayList<MailAttachmentSaveBindData>();

		List<V2PrintPreviewItem> itemList = V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();

		for (int cnt = 0; mAdapter != null && cnt < mAdapter.getCount(); cnt++) {
			final MailAttachmentSaveBindData item = mAdapter.getItem(cnt);
			if (item.isChecked) {
				objects.add(item);
			}
		}
		if (objects.size() == 0) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
			return;
		}

		// A confirmation is asked only when addPath names an existing file and the preview session
		// holds no items. Otherwise printing starts at once with the same cache-then-preview
		// steps, but the file is not deleted.
		if (addPath!=null&&addPath.length()>0&&new File(addPath).exists() && itemList.size()==0) {
			// 追加ファイルが存在し、プレビュー項目が空の場合は、Printの実行確認ダイアログを表示（はい・いいえのボタン選択にて処理分岐）
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.MSG_PRINT_MAILATTACHMENT_CONFIRM);
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/// Yes選択時

					final List<File> cacheFileList = new ArrayList<File>();
					for (int cnt = 0; cnt < objects.size(); cnt++) {
						MailAttachmentSaveBindData item = objects.get(cnt);
						cacheFileList.add(new File(item.cacheFilesDir));
					}

					/// キャッシュ作成後、プリントプレビュー起動
					final ProgressDialog progDialog = CreateCacheUtil.createWaitProgressDialog(MailAttachmentSaveActivity.this);
					progDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

							// The worker stores createCache's result in this static field before
							// it dismisses the dialog. A value of -1 shows the no-scan-data
							// dialog, and the preview is not opened.
							int result = CreateCacheUtil.resultCode;
							if (result == -1) {
								CreateCacheUtil.showNoScanDataDialog(MailAttachmentSaveActivity.this);
								return;
							}

							// プレビューの設定をして、プレビュー起動
							CreateCacheUtil.setV2PrintPreviewItems(cacheFileList, mPrintPreviewSessionKey);

							// 追加ファイルを削除
							try {
								// The added file is deleted only after the preview items are set.
								// A failed delete is ignored, and the preview still opens.
								FileControl.delete(new File(addPath));
							} catch (IOException e) {}

							// V2MailAttachmentPrintPreviewActivityに遷移
							Intent intent = new Intent(MailAttachmentSaveActivity.this, V2MailAttachmentPrintPreviewActivity.class);
							// CLEAR_TOP with SINGLE_TOP reuses an existing preview activity in the
							// task, removing the activities above it, instead of stacking a new
							// one.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						}
					});

					progDialog.show();

					final Runnable task = new Runnable() {
						@Override
						public void run() {
							boolean bNFC = NFCAcceptedDialogActivity.isDenyNfc();
							if (!bNFC) NFCAcceptedDialogActivity.setDenyNfc(true);
							try {
								// The cache is built off the UI thread. Dismissing the dialog
								// afterwards hands control back to the listener above.
								int result = CreateCacheUtil.createCache(MailAttachmentSaveActivity.this, cacheFileList);
								CreateCacheUtil.resultCode = result;
							} finally {
								if (!bNFC) NFCAcceptedDialogActivity.setDenyNfc(false);
							}
							progDialog.dismiss();
						}

					};

					Thread th = new Thread(task);
					th.start();
				}
			});
			builder.setNegativeButton(getString(R.string.no_msg), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/// No選択時は何もしない
				}
			});
			builder.create();
			AlertDialog ad = builder.show();
			// The dialog can be neither cancelled nor closed by touching outside it, so only Yes
			// or No closes it.
			ad.setCanceledOnTouchOutside(false);
		}else{
			// リスト選択時の処理
			final List<File> cacheFileList = new ArrayList<File>();
			for (int cnt = 0; cnt < objects.size(); cnt++) {
				final MailAttachmentSaveBindData item = objects.get(cnt);
				cacheFileList.add(new File(item.cacheFilesDir));
			}

			/// キャッシュ作成後、プリントプレビュー起動
			final ProgressDialog progDialog = CreateCacheUtil.createWaitProgressDialog(MailAttachmentSaveActivity.this);
			progDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {

					int result = CreateCacheUtil.resultCode;
					if (result == -1) {
						CreateCacheUtil.showNoScanDataDialog(MailAttachmentSaveActivity.this);
						return;
					}

					// プレビューの設定をして、プレビュー起動
					CreateCacheUtil.setV2PrintPreviewItems(cacheFileList, mPrintPreviewSessionKey);

					// V2MailAttachmentPrintPreviewActivityに遷移
					Intent intent = new Intent(MailAttachmentSaveActivity.this, V2MailAttachmentPrintPreviewActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					MailAttachmentSaveActivity.this.startActivity(intent);
				}
			});

			progDialog.show();

			final Runnable task = new Runnable() {
				@Override
				public void run() {
					boolean bNFC = NFCAcceptedDialogActivity.isDenyNfc();
					if (!bNFC) NFCAcceptedDialogActivity.setDenyNfc(true);
					try {
						int result = CreateCacheUtil.createCache(MailAttachmentSaveActivity.this, cacheFileList);
						CreateCacheUtil.resultCode = result;
					} finally {
						if (!bNFC) NFCAcceptedDialogActivity.setDenyNfc(false);
					}
					progDialog.dismiss();
				}

			};

			Thread th = new Thread(task);
			th.start();
		}
	}

	/**
	 * キャンセルボタンイベントの処理。
	 */
	private void onClickCancel() {
		this.setResult(RESULT_CANCELED, this.getIntent());
		finish();
	}

	/**
	 * 保存ボタンイベントの処理。
	 */
	private void onClickSave() {
		final List<MailAttachmentSaveBindData> objects = new ArrayList<MailAttachmentSaveBindData>();
		for (int cnt = 0; mAdapter != null && cnt < mAdapter.getCount(); cnt++) {
			final MailAttachmentSaveBindData item = mAdapter.getItem(cnt);
			if (item.isChecked) {
				objects.add(item);
			}
		}
		if (objects.size() == 0) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
			return;
		}
		// The picker's result intent is not read. onClickSaveAfter takes the destination folder
		// from the stored profile instead.
		Intent intent = new Intent(this, SaveFilerActivity.class);
		this.startActivityForResult(intent, MailAttachmentSaveActivity.SAVE_SELECT);
	}

	/**
	 * 保存処理・保存先を選択した後の処理。
	 */
	private void onClickSaveAfter() {
		final List<MailAttachmentSaveBindData> objects = new ArrayList<MailAttachmentSaveBindData>();
		// This is reached only after onClickSave has found ticked items, so mAdapter is non-null
		// here.
		for (int cnt = 0; cnt < mAdapter.getCount(); cnt++) {
			final MailAttachmentSaveBindData item = mAdapter.getItem(cnt);
			if (item.isChecked) {
				objects.add(item);
			}
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_SAVE_DOING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// progressResult is 0 only when every item was copied. A failure on one item
				// leaves the items before it already saved.
				if (progressResult != 0) {
					Common.showSimpleAlertDialog(R.string.MSG_SAVE_ERR, MailAttachmentSaveActivity.this);
				} else {
					Common.showSimpleAlertDialog(R.string.MSG_SAVE, MailAttachmentSaveActivity.this);
				}
			}
		});
		mProgressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isDeny = NFCAcceptedDialogActivity.isDenyNfc();
				if (!isDeny) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					// プリファレンスから保存先のパスを取得する。
					SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
					ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));
					String path = profileData.getsavePath();

					// The destination's cache home is derived from the destination folder, and
					// each saved file gets its own cache folder under it.
					String cacheDirectoryHomePath = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(new File(path));
					for (int cnt = 0; cnt < objects.size(); cnt++) {
						MailAttachmentSaveBindData item = objects.get(cnt);
						File saveFileFrom = new File(item.realFilesDir);
						File saveFileTo = new File(path, saveFileFrom.getName());

						// A unique path keeps an existing file in the destination from being
						// overwritten. The name may change, which the rename step below handles.
						File saveFileActual = new File(
								Common.getUniqueFilePath200(saveFileTo.getAbsolutePath(), path));

						FileControl.fileCopy(saveFileFrom, saveFileActual.getAbsolutePath());

						String cacheDirectoryPathTo = Common.createFolder(saveFileActual.getAbsolutePath(),
								cacheDirectoryHomePath);
						File cacheDirectoryTo = new File(cacheDirectoryPathTo);
						FileControl.directoryCopy(item.cacheFilesDir, cacheDirectoryPathTo);

						// リネームを行った場合は、キャッシュフォルダ内もリネームする。
						boolean nameIsEquals = saveFileFrom.getName().equals(saveFileActual.getName());
						if (!nameIsEquals) {
							File cacheExe = new File(cacheDirectoryPathTo, saveFileFrom.getName());
							if (cacheExe.exists() && !cacheExe
									.renameTo(new File(ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(cacheDirectoryTo)))) {
								throw new IOException();
							}

							// The base name is everything before the last dot. A name with no dot
							// makes substring throw, and that item ends the save with
							// progressResult -1.
							String oldPpmName = saveFileFrom.getName().substring(0,
									saveFileFrom.getName().lastIndexOf('.'));
							String newPpmName = saveFileActual.getName().substring(0,
									saveFileActual.getName().lastIndexOf('.'));

							File jpgExe = new File(cacheDirectoryPathTo, oldPpmName + ".jpg");
							if (jpgExe.exists() && !jpgExe
									.renameTo(new File(cacheDirectoryPathTo, newPpmName + ".jpg"))) {
								throw new IOException();
							}

							File txtExe = new File(cacheDirectoryPathTo, oldPpmName + ".txt");
							if (txtExe.exists() && !txtExe
									.renameTo(new File(cacheDirectoryPathTo, newPpmName + ".txt"))) {
								throw new IOException();
							}

							File png = new File(cacheDirectoryPathTo + File.separator + "thumbnail/" + oldPpmName + ".png");
							if (png.exists() && !png.renameTo(new File(cacheDirectoryPathTo + File.separator
									+ "thumbnail/" + newPpmName + ".png"))) {
								throw new IOException();
							}

							String oldSinglePageTaskName = saveFileFrom.getName().substring(0,
									saveFileFrom.getName().lastIndexOf('.'));
							String newSinglePageTaskName = saveFileActual.getName().substring(0,
									saveFileActual.getName().lastIndexOf('.'));
							// The renamed HTML of a JPEG or PNG is deleted and written again from
							// a one-page list: the cache scandata file for a JPEG, the renamed
							// .jpg for a PNG. A non-zero result fails the save.
							File htmlExe = new File(cacheDirectoryPathTo, oldSinglePageTaskName + ".html");
							if (htmlExe.exists()) {
								File htmlExeTo = new File(cacheDirectoryPathTo, newSinglePageTaskName + ".html");
								if (!htmlExe.renameTo(htmlExeTo)) {
									throw new IOException();
								}

								Common.FILE_TYPE fileType = Common.checkFiletype(saveFileActual.getName());
								if (fileType == Common.FILE_TYPE.JPEG || fileType == Common.FILE_TYPE.PNG) {
									ArrayList<String> pageList = new ArrayList<String>();
									if (fileType == Common.FILE_TYPE.JPEG) {
										pageList.add(ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(cacheDirectoryTo));
									} else {
										pageList.add(new File(cacheDirectoryPathTo,
												newSinglePageTaskName + ".jpg").getAbsolutePath());
									}
									FileControl.delete(htmlExeTo);
									if (CreateHtml.createHtmlFileForSplit(htmlExeTo.getAbsolutePath(), pageList) != 0) {
										throw new IOException();
									}
								}

							}
						}
					}
					progressResult = 0;
				} catch (Exception e) {
					progressResult = -1;
				} finally {
					if (!isDeny) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				// Dismissing the dialog shows the success alert or the error alert, chosen by
				// progressResult.
				mProgressDialog.dismiss();
			}
		}).start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key acts on release. While the sync runs, it waits as the buttons do and then
		// finishes with RESULT_CANCELED.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (MailAttachmentSaveActivity.createStatus != CREATE_STATUS_FINISH) {
				// プログレスダイアログ
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.MSG_WAITING));
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = MailAttachmentSaveActivity.this.getIntent();
						MailAttachmentSaveActivity.this.setResult(RESULT_CANCELED, intent);
						finish();
					}
				});
				new Thread(new Runnable() {

					@Override
					public void run() {
						boolean isDeny = NFCAcceptedDialogActivity.isDenyNfc();
						if (!isDeny) {
							NFCAcceptedDialogActivity.setDenyNfc(true);
						}
						try {
							boolean first = true;
							while (!cancelCreateUnlessFinished()) {
								if (first) {
									ConvertJpeg.forceClose = true;
									first = false;
								}
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									// Do nothing.
								}
							}
						} finally {
							if (!isDeny) {
								NFCAcceptedDialogActivity.setDenyNfc(false);
							}
						}
						progressDialog.dismiss();
					}
				}).start();
			} else {
				this.setResult(RESULT_CANCELED, this.getIntent());
				finish();
			}
		}
		// Both the press and the release of back return false without reaching super, so the
		// default back handling never runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * アプリケーションのメニュー生成時の処理。
	 *
	 * @param menu メニュー情報
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mailattachment, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Common.setOptionsMenuIconColorWhite(menu);
		return true;
	}

	/**
	 * アプリケーションのメニュー選択時の処理。
	 *
	 * @param item 選択された項目
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The menu item waits for the sync in the same way. It returns true at once, before the
		// deferred action has run.
		if (MailAttachmentSaveActivity.createStatus != CREATE_STATUS_FINISH) {
			// プログレスダイアログ
			final ProgressDialog progressDialog = new ProgressDialog(thisActivity);
			progressDialog.setMessage(getString(R.string.MSG_WAITING));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					onOptionsItemSelectedDetail(item);
				}
			});
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean isDeny = NFCAcceptedDialogActivity.isDenyNfc();
					if (!isDeny) {
						NFCAcceptedDialogActivity.setDenyNfc(true);
					}
					try {
						boolean first = true;
						while (!cancelCreateUnlessFinished()) {
							if (first) {
								ConvertJpeg.forceClose = true;
								first = false;
							}
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								// Do nothing.
							}
						}
					} finally {
						if (!isDeny) {
							NFCAcceptedDialogActivity.setDenyNfc(false);
						}
					}
					progressDialog.dismiss();

				}
			}).start();
		} else {
			onOptionsItemSelectedDetail(item);
		}
		return true;
	}

	private void onOptionsItemSelectedDetail(MenuItem item) {
		// MailAttachment1 is the only menu item handled; any other id does nothing.
		if (item.getItemId() == R.id.MailAttachment1) {
			onClickListGridChange();
		}
	}

	/**
	 * リストとグリッド表示の切り替え。
	 */
	private void onClickListGridChange() {
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData profileData = new ProfileData(pref, this.getString(R.string.profilesearch1st));
		// The flipped flag is saved to the profile before the refresh, because refreshListView
		// reads the mode from there. The refresh also starts a new sync thread.
		isGrid = !isGrid;
		profileData.setIsGrid(isGrid);
		profileData.setProfileData(pref);
		refreshListViewWait(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a SAVE_SELECT result with RESULT_OK starts the copy. Any other result is ignored.
		switch (requestCode) {
		case SAVE_SELECT:
			if (resultCode == RESULT_OK) {
				onClickSaveAfter();
			}
		}
	}
}

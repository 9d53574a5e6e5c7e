/*
 * Receives files that other apps open or share with this app, stages them in a new temporary
 * folder for this run, and hands them to the print preview screen. onCreate can stop the flow with
 * a restart prompt. Otherwise startActivityNext shows a spinner, checks the read-storage
 * permission (asking for it below API 33), and runs createFoleder on a worker thread, which fills
 * mTempPath from a VIEW, SEND or SEND_MULTIPLE intent. When the spinner is dismissed, onDismiss
 * reads mTempPath and mErrorMsg, may save copies to the scan-data folders, and then calls
 * moveActivity, which passes the files on through a V2PrintPreviewSession keyed by a random UUID.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2OutsidePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewItem;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/*
 * 外部アプリからインテントを受け取った場合の処理クラスです。
 */
public class FileReceiveAction extends LogoActivity {
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult matches it to decide
	 * whether to start the staging thread.
	 */
	private static final int REQUEST_STORAGE = 0;
	/**
	 * Request code used when the app-details settings screen is opened; onActivityResult matches
	 * it to check the permission again after the user comes back.
	 */
	private static final int ACTIVITY_STORAGE_PER_REQUEST = 1;

	/** ダイアログ */
	private ProgressDialog mProgressDialog;
	/** 一時ファイルパスのリスト */
	private final ArrayList<File> mTempPath = new ArrayList<File>();
	/** 一時保存ディレクトリ */
	private String mTempDir;

	/** 一時保存(拡張子なし)ディレクトリ */
	private String mTempNoExtensionDir;

	/** ダイアログ非表示時の表示可否フラグ */
	private boolean mDispDialog = false;

	/** エラーメッセージ */
	private String mErrorMsg = "";

	/**
	 * The activity itself, kept so that code inside listener callbacks, where this is the
	 * listener, can still build AlertDialogs for this screen.
	 */
	private Context mContenxt;
	/** 終了フラグ. */
	private boolean finishFlag = false;
	/**
	 * DELEYTIME is set to zero before super.onCreate runs. When the conversion status read from
	 * the shared preferences is UNCONVERTED, finishFlag is raised so that startActivityNext does
	 * nothing, and the only way out is the dialog's OK button, which closes the activity.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// 標準のロゴを表示する遅延時間
		DELEYTIME = 0;
		super.onCreate(savedInstanceState);
		mContenxt = this;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// 変換の再起動が必要かどうか
		SharedPreferences sPref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		Common.CONVERT_STATUS convertStatus = Common.checkConvertStatus(sPref);
		// アプリ再起動が必要な場合
		if (convertStatus == Common.CONVERT_STATUS.UNCONVERTED) {
			// Checked first in startActivityNext, so no files are staged while the restart prompt
			// is showing.
			finishFlag = true;
			alert.setMessage(R.string.MSG_CONVERT_RESTART_CONFIRM);
			alert.setCancelable(false);
			alert.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
				@Override public void onClick(final DialogInterface dialog, final int which) {
					// 画面を終了
					FileReceiveAction.this.finish();
				}
			});
			// With setCancelable(false) above, turning off outside-touch cancel on the shown
			// dialog means neither the back key nor a tap outside can dismiss it without OK.
			alert.show().setCanceledOnTouchOutside(false);
		}
	}

	/**
	 * 一時保存ディレクトリを作成します。
	 * @return 一時保存ディレクトリが正常に作成されたらtrue
	 */
	private boolean createFoleder() {
		File tempDir;
		// One-element array that FileControl.createTemp fills as an out-parameter. After each
		// call, -6 sets MSG_NO_VIEW_FILE and fails, -9999 fails, and -7 or any other value lets
		// processing go on.
		int[] errorcode = {0};
		boolean result = true;
		File baseDir = new File(PathConstants.DIR_SCANDATA_TEMP);
		// The shared base folder is created only if it is missing. A failed create aborts the run,
		// but a failed chmod afterwards is ignored.
		if (!baseDir.exists()) {
			try {
				FileControl.makeDir(baseDir);
			} catch (IOException e) {
				return false;
			}
			// パーミッションを変更
			try {
				Common.execRuntime(Common.getChmodString(PathConstants.DIR_SCANDATA_TEMP));
			} catch (IOException e) {
				// 無視
			}
		}
		Calendar calendar = Calendar.getInstance();
		// Each run gets its own folder named by the current time in milliseconds, for example base
		// + "12345/". createTempNoExtensionDir checks against this exact string so that its folder
		// never gets the same name.
		mTempDir = PathConstants.DIR_SCANDATA_TEMP + Long.toString(calendar.getTimeInMillis()) + "/";
		tempDir = new File(mTempDir);

		try {
			FileControl.makeDir(tempDir);
		} catch (Exception e) {
			return false;
		}

		
		// Only VIEW, SEND and SEND_MULTIPLE are handled; any other action returns false, which
		// leaves mTempPath empty so onDismiss shows the error.
		String action = mIntent.getAction();
		if (action.equals(Intent.ACTION_VIEW)) {
			// typeが5の場合
			if (mIntent.getExtras() != null && mIntent.getExtras().getInt("type") == 5) {
				// 処理終了
				return false;
			}

			Uri uri = mIntent.getData();
			if (uri == null) {
				return false;
			}
			
			// Used only for non-content URIs; the content branch replaces it with the URI's last
			// path segment.
			String path = uri.getPath();

			if (uri.toString().contains("content://")) {
				// Asks the provider for the DATA column, hoping to get a real file system path
				// behind the content URI.
				String[] proj = { MediaStore.Images.Media.DATA };
				ContentResolver contentResolver = getContentResolver();
				Cursor cursor = null;
				try {
					cursor = contentResolver.query(uri, proj, null, null, null);
				} catch (Exception e) {
				}
				// An empty cursor is closed and set to null, so every later test treats it the
				// same as a failed query.
				if (cursor != null && !cursor.moveToFirst()) {
					cursor.close();
					cursor = null;
				}
				String mimeFileName = null;
				// mimeFileName is set only when the DATA column holds a plain path to a file that
				// exists, for example "/storage/x/report.pdf" gives "report.pdf".
				if (cursor != null && cursor.getColumnCount() > 0 && cursor.getString(0) != null && !cursor.getString(0).startsWith("content://")) {
					try {
						File file = new File(cursor.getString(0));
						if (file.exists()) {
							mimeFileName = file.getName();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
				// The stream-copy branch is taken above API 29, or when no usable existing path
				// was found. The else branch opens the file by its path directly and is reached
				// only on API 29 or lower with an existing file.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || cursor == null || cursor.getColumnCount() <= 0 || cursor.getString(0) == null
						|| cursor.getString(0).startsWith("content://") || TextUtils.isEmpty(mimeFileName)) {
					String mimeTypecursor = null;
					path = uri.getLastPathSegment();
					String tempPath = null; 
					// The staging name is picked in this order: the real file name, then the last
					// path segment if it has an extension that guesses to a supported type (for
					// example "report.pdf"), and otherwise a fixed temporary name chosen by MIME
					// type.
					if (!TextUtils.isEmpty(mimeFileName)) {
						if (!createTempNoExtensionDir()) {
							errorEnd();
							if (cursor != null) {
								cursor.close();
							}
							return false;
						}
						tempPath = mTempNoExtensionDir + mimeFileName;
					} else if (path != null && path.contains(".") && !path.endsWith(".") && validateMimeType(path)) {
						if (!createTempNoExtensionDir()) {
							errorEnd();
							if (cursor != null) {
								cursor.close();
							}
							return false;
						}
						tempPath = mTempNoExtensionDir + new File(path).getName();
					} else {
						if (mIntent.getType() == null || mIntent.getType().equals("") || mIntent.getType().endsWith("*")) {
							mimeTypecursor = contentResolver.getType(uri);
						} else {
							mimeTypecursor = mIntent.getType();
						}
						if (mimeTypecursor == null) {
							mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
							if (cursor != null) {
								cursor.close();
							}
							return false;
						}
						// 対応してない場合、処理終了
						switch (mimeTypecursor) {
						case "application/pdf":
							tempPath = PathConstants.TEMP_PDF;
							break;
						case "image/jpeg":
							tempPath = PathConstants.TEMP_JPEG;
							break;
						case "image/tiff":
							tempPath = PathConstants.TEMP_TIFF;
							break;
						case "image/png":
							tempPath = PathConstants.TEMP_PNG;
							break;
						case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
							tempPath = PathConstants.TEMP_WORD;
							break;
						case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
							tempPath = PathConstants.TEMP_EXCEL;
							break;
						case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
							tempPath = PathConstants.TEMP_POWERPOINT;
							break;
						default:
							// 非対応の為、処理終了
							mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
							if (cursor != null) {
								cursor.close();
							}
							return false;
						}
					}

					InputStream input = null;
					FileOutputStream output = null;
					// Copies the stream in 4 KB chunks. Both streams are closed before createTemp
					// reads the staged file, so it sees all the bytes; the finally block closes
					// them again and ignores any error from that second close.
					try {
						input = getContentResolver().openInputStream(uri);
						output = new FileOutputStream(tempPath);
						byte[] buffer = new byte[4096];
						int readLen = 0;
						while (true) {
							readLen = input.read(buffer);
							if (-1 == readLen) {
								break;
							}
							output.write(buffer, 0, readLen);
						}
						output.close();
						input.close();
						// createTemp builds the working copy inside mTempDir from the staged file;
						// the path it returns is what gets added to the list the preview will use.
						mTempPath.add(new File(FileControl.createTemp(new File(tempPath), true, false, mTempDir, this, errorcode, true, true)));

						if (-6 == errorcode[0]) {
							// エラーメッセージ再設定
							mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
							result = false;
						} else if (-7 == errorcode[0]) {
							// そのまま処理継続
						} else if (-9999 == errorcode[0]) {
							// エラーの場合は処理結果をfalseにする
							result = false;
						} else {
							// 正常
							// 処理継続
						}
					} catch (Exception e) {
						// Any failure while copying or creating the temp file erases both
						// temporary folders and reports failure.
						errorEnd();
						result = false;
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
								// 無視
							}
						}
						if (output != null) {
							try {
								output.close();
							} catch (IOException e) {
								// 無視
							}
						}
					}

				} else {
					// Direct-path branch: the MIME type comes from the intent, or from the
					// resolver when the intent has none, and is used only to add an extension if
					// the name lacks one.
					String mimeType = null;
					if (mIntent.getType() == null || mIntent.getType().equals("")) {
						mimeType = contentResolver.getType(uri);
					} else {
						mimeType = mIntent.getType();
					}
					// Returns the original path, a copy of the file with an extension added, or an
					// empty string to reject the file.
					String filePathWithExtension = getFilePathWithExtension(cursor.getString(0), mimeType);

					if ("".equals(filePathWithExtension)) {
						cursor.close();
						return false;
					}

					String filePath = null;
					try {
						// Decodes percent escapes in the path, so "a%20b.pdf" becomes "a b.pdf";
						// URLDecoder also turns "+" into a space.
						filePath = URLDecoder.decode(filePathWithExtension, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// 一時ファイルを追加
					mTempPath.add(new File(FileControl.createTemp(new File(filePath), true, false, mTempDir, this, errorcode, true, true)));
					if (-6 == errorcode[0]) {
						// エラーメッセージ再設定
						mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
						result = false;
					} else if (-7 == errorcode[0]) {
						// そのまま処理継続
					} else if (-9999 == errorcode[0]) {
						// エラーの場合は処理結果をfalseにする
						result = false;
					} else {
						// 正常
						// 処理継続
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			} else {
				// Non-content URIs, such as file URIs, use the URI path directly. With no intent
				// type the MIME type is "", so only names that already have an extension get
				// through getFilePathWithExtension.
				try {
					String mimeType;
					if (mIntent.getType() == null || mIntent.getType().equals("")) {
						mimeType = "";
					} else {
						mimeType = mIntent.getType();
					}
					String filePathWithExtension = getFilePathWithExtension(path, mimeType);

					if ("".equals(filePathWithExtension)) {
						return false;
					}

					String tempPath = FileControl.createTemp(new File(filePathWithExtension), true, false, mTempDir, this, errorcode, true, true);
					if (-6 == errorcode[0]) {
						// エラーメッセージ再設定
						mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
						result = false;
					} else if (-7 == errorcode[0]) {
						// そのまま処理継続
					} else if (-9999 == errorcode[0]) {
						// エラーの場合は処理結果をfalseにする
						result = false;
					} else {
						// 正常
						// 処理継続
					}

					// 一時ファイル作成失敗の場合は処理終了
					if (tempPath == null) {
						// When createTemp returns no path, the folders are erased and the result
						// set from the error code is returned, with nothing added to mTempPath.
						errorEnd();
						return result;
					}

					// 一時ファイルを追加
					mTempPath.add(new File(tempPath));
				} catch (Exception e) {
					errorEnd();
					return false;
				}
			}

			// テンポラリファイルがJpegまたはPngで、Portraitである場合は、回転させる
			if (Common.checkFiletype(mTempPath.get(0).getPath())==Common.FILE_TYPE.JPEG || Common.checkFiletype(mTempPath.get(0).getPath())==Common.FILE_TYPE.PNG) {
				InputStream input = null;
				ExifInterface exif = null;
				try {
					ContentResolver contentResolver = getContentResolver();
					input = contentResolver.openInputStream(uri);
					exif = new ExifInterface(input);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							// 無視
						}
					}
				}
				String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				if (attribute != null) {
					int rotation = Integer.parseInt(attribute);
					if (rotation == 6) {
						Common.rotatePortraitImage(mTempPath.get(0).getPath());
					}
				}
			}

		} else if (action.equals(Intent.ACTION_SEND)) {
			// SEND carries one stream in EXTRA_STREAM and is processed the same way as VIEW,
			// except that the type extra is not checked and, in the non-content branch, exceptions
			// are not caught here.
			Uri uri = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri == null) {
				return false;
			}
			
			InputStream input = null;
			FileOutputStream output = null;
			String[] proj = { MediaStore.Images.Media.DATA };
			ContentResolver contentResolver = getContentResolver();

			String mimeTypecursor = null;
			
			if (uri.toString().contains("content://")) {
				Cursor cursor = null;
				try {
					cursor = contentResolver.query(uri, proj, null, null, null);
				} catch (Exception e) {
				}
				if (cursor != null && !cursor.moveToFirst()) {
					cursor.close();
					cursor = null;
				}
				String mimeFileName = null;
				if (cursor != null && cursor.getColumnCount() > 0 && cursor.getString(0) != null && !cursor.getString(0).startsWith("content://")) {
					try {
						File file = new File(cursor.getString(0));
						if (file.exists()) {
							mimeFileName = file.getName();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || cursor == null || cursor.getColumnCount() <= 0 || cursor.getString(0) == null
						|| cursor.getString(0).startsWith("content://") || TextUtils.isEmpty(mimeFileName)) {
					String path = uri.getLastPathSegment();
					String tempPath = null;
					if (!TextUtils.isEmpty(mimeFileName)) {
						if (!createTempNoExtensionDir()) {
							errorEnd();
							if (cursor != null) {
								cursor.close();
							}
							return false;
						}
						tempPath = mTempNoExtensionDir + mimeFileName;
					} else if (path != null && path.contains(".") && !path.endsWith(".") && validateMimeType(path)) {
						if (!createTempNoExtensionDir()) {
							errorEnd();
							if (cursor != null) {
								cursor.close();
							}
							return false;
						}
						tempPath = mTempNoExtensionDir + new File(path).getName();
					} else {
						if (mIntent.getType() == null || mIntent.getType().equals("") || mIntent.getType().endsWith("*")) {
							mimeTypecursor = contentResolver.getType(uri);
						} else {
							mimeTypecursor = mIntent.getType();
						}
						if (mimeTypecursor == null) {
							mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
							if (cursor != null) {
								cursor.close();
							}
							return false;
						}
						// 対応してない場合、処理終了
						switch (mimeTypecursor) {
						case "application/pdf":
							tempPath = PathConstants.TEMP_PDF;
							break;
						case "image/jpeg":
							tempPath = PathConstants.TEMP_JPEG;
							break;
						case "image/tiff":
							tempPath = PathConstants.TEMP_TIFF;
							break;
						case "image/png":
							tempPath = PathConstants.TEMP_PNG;
							break;
						case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
							tempPath = PathConstants.TEMP_WORD;
							break;
						case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
							tempPath = PathConstants.TEMP_EXCEL;
							break;
						case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
							tempPath = PathConstants.TEMP_POWERPOINT;
							break;
						default:
							// 非対応の為、処理終了
							mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
							if (cursor != null) {
								cursor.close();
							}
							return false;
						}
					}

					try {
						input = getContentResolver().openInputStream(uri);
						output = new FileOutputStream(tempPath);
						byte[] buffer = new byte[4096];
						int readLen = 0;
						while (true) {
							readLen = input.read(buffer);
							if (-1 == readLen) {
								break;
							}
							output.write(buffer, 0, readLen);
						}
						output.close();
						input.close();
						mTempPath.add(new File(FileControl.createTemp(new File(tempPath), true, false, mTempDir, this, errorcode, true, true)));

						if (-6 == errorcode[0]) {
							// エラーメッセージ再設定
							mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
							result = false;
						} else if (-7 == errorcode[0]) {
							// そのまま処理継続
						} else if (-9999 == errorcode[0]) {
							// エラーの場合は処理結果をfalseにする
							result = false;
						} else {
							// 正常
							// 処理継続
						}
					} catch (Exception e) {
						errorEnd();
						result = false;
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
								// 無視
							}
						}
						if (output != null) {
							try {
								output.close();
							} catch (IOException e) {
								// 無視
							}
						}
					}

				} else {
					String mimeType = null;
					if (mIntent.getType() == null || mIntent.getType().equals("")) {
						mimeType = contentResolver.getType(uri);
					} else {
						mimeType = mIntent.getType();
					}
					String filePathWithExtension = getFilePathWithExtension(cursor.getString(0), mimeType);

					if ("".equals(filePathWithExtension)) {
						cursor.close();
						return false;
					}

					String filePath = null;
					try {
						filePath = URLDecoder.decode(filePathWithExtension, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// 一時ファイルを追加
					mTempPath.add(new File(FileControl.createTemp(new File(filePath), true, false, mTempDir, this, errorcode, true, true)));
					if (-6 == errorcode[0]) {
						// エラーメッセージ再設定
						mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
						result = false;
					} else if (-7 == errorcode[0]) {
						// そのまま処理継続
					} else if (-9999 == errorcode[0]) {
						// エラーの場合は処理結果をfalseにする
						result = false;
					} else {
						// 正常
						// 処理継続
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			} else {
				String mimeType;
				if (mIntent.getType() == null || mIntent.getType().equals("")) {
					mimeType = "";
				} else {
					mimeType = mIntent.getType();
				}
				// Unlike VIEW, the path is taken from uri.getPath() at this point rather than from
				// a variable set earlier.
				String filePathWithExtension = getFilePathWithExtension(uri.getPath(), mimeType);

				if ("".equals(filePathWithExtension)) {
					return false;
				}

				String tempPath = FileControl.createTemp(new File(filePathWithExtension), true, false, mTempDir, this, errorcode, true, true);
				if (-6 == errorcode[0]) {
					// エラーメッセージ再設定
					mErrorMsg = getString(R.string.MSG_NO_VIEW_FILE);
					result = false;
				} else if (-7 == errorcode[0]) {
					// そのまま処理継続
				} else if (-9999 == errorcode[0]) {
					// エラーの場合は処理結果をfalseにする
					result = false;
				} else {
					// 正常
					// 処理継続
				}

				// 一時ファイル作成失敗の場合は処理終了
				if (tempPath == null) {
					errorEnd();
					return result;
				}

				// 一時ファイルを追加
				mTempPath.add(new File(tempPath));
			}

			// テンポラリファイルがJpegまたはPngで、Portraitである場合は、回転させる
			if (Common.checkFiletype(mTempPath.get(0).getPath())==Common.FILE_TYPE.JPEG || Common.checkFiletype(mTempPath.get(0).getPath())==Common.FILE_TYPE.PNG) {
				InputStream exifInput = null;
				ExifInterface exif = null;
				try {
					exifInput = getContentResolver().openInputStream(uri);
					exif = new ExifInterface(exifInput);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (exifInput != null) {
						try {
							exifInput.close();
						} catch (IOException e) {
							// 無視
						}
					}
				}
				String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				if (attribute != null) {
					int rotation = Integer.parseInt(attribute);
					if (rotation == 6) {
						Common.rotatePortraitImage(mTempPath.get(0).getPath());
					}
				}
			}

		} else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
			// SEND_MULTIPLE handles each URI separately. result starts false and becomes true once
			// any item is staged. Unsupported items are skipped, but a null URI, a copy failure or
			// error -9999 erases the folders and rejects the whole batch.
			ArrayList<Uri> uris = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris == null) {
				return false;
			}

			int count = uris.size();
			ContentResolver contentResolver = getContentResolver();
			Cursor cursor = null;
			String[] proj = { MediaStore.Images.Media.DATA };
			result = false;
			for (int i = 0; i < count; i++) {
				Uri uri = uris.get(i);
				if (uri == null) {
					errorEnd();
					return false;
				}
				
				InputStream input = null;
				FileOutputStream output = null;
				String mimeTypecursor = "";
				// With a wildcard or missing intent type, only content URIs ask the resolver; for
				// other URIs mimeTypecursor stays "", so they are accepted only if their name
				// already has an extension.
				if (mIntent.getType() == null || mIntent.getType().equals("") || mIntent.getType().endsWith("*")) {
					if (uri.toString().contains("content://")) {
						mimeTypecursor = contentResolver.getType(uri);
					}
				} else {
					mimeTypecursor = mIntent.getType();
				}

				String path;
				if (uri.toString().contains("content://")) {
					cursor = null;
					try {
						cursor = contentResolver.query(uri, proj, null, null, null);
					} catch (Exception e) {
					}
					if (cursor != null && !cursor.moveToFirst()) {
						cursor.close();
						cursor = null;
					}
					// Unlike the single-file actions, there is no existence check on the DATA path
					// here; any non-null, non-content path is used directly.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || cursor == null || cursor.getColumnCount() <= 0 || cursor.getString(0) == null
							|| cursor.getString(0).startsWith("content://")) {
						// The cursor is closed before the folder check, so the close inside the
						// failure branch below never finds an open cursor.
						if (cursor != null) {
							cursor.close();
							cursor = null;
						}
						if (!createTempNoExtensionDir()) {
							errorEnd();
							if (cursor != null) {
								cursor.close();
							}
							return false;
						}
						String lastPath = uri.getLastPathSegment();
						String tempPath = null;
						// A last segment with an extension keeps its own name; otherwise the name
						// comes from the MIME type. A null or unsupported type skips only this
						// item.
						if (lastPath != null && lastPath.contains(".") && !lastPath.endsWith(".")) {
							tempPath = Common.getUniqueFilePath200(PathConstants.DIR_SCANDATA_TEMP+lastPath, mTempNoExtensionDir);
						} else {
							if (mimeTypecursor == null) {
								// 次へ行く
								continue;
							}
							// 対応してない場合、次へ行く
							switch (mimeTypecursor) {
							case "application/pdf":
								tempPath = Common.getUniqueFilePath200(PathConstants.TEMP_PDF, mTempNoExtensionDir);
								break;
							case "image/jpeg":
								tempPath = Common.getUniqueFilePath200(PathConstants.TEMP_JPEG, mTempNoExtensionDir);
								break;
							case "image/tiff":
								tempPath = Common.getUniqueFilePath200(PathConstants.TEMP_TIFF, mTempNoExtensionDir);
								break;
							case "image/png":
								tempPath = Common.getUniqueFilePath200(PathConstants.TEMP_PNG, mTempNoExtensionDir);
								break;
							case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
								tempPath = Common.getUniqueFilePath200(PathConstants.TEMP_WORD, mTempNoExtensionDir);
								break;
							case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
								tempPath = Common.getUniqueFilePath200(PathConstants.TEMP_EXCEL, mTempNoExtensionDir);
								break;
							case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
								tempPath = Common.getUniqueFilePath200(PathConstants.TEMP_POWERPOINT, mTempNoExtensionDir);
								break;
							default:
								// 次へ行く
								continue;
							}
						}
						// Whichever candidate path was chosen, only its file name is kept and
						// placed under mTempNoExtensionDir, so all stream copies land in that
						// folder.
						tempPath = mTempNoExtensionDir + new File(tempPath).getName();

						try {
							input = contentResolver.openInputStream(uri);
							output = new FileOutputStream(tempPath);
							byte[] buffer = new byte[4096];
							int readLen = 0;
							while (true) {
								readLen = input.read(buffer);
								if (-1 == readLen) {
									break;
								}
								output.write(buffer, 0, readLen);
							}
							output.close();
							input.close();
						} catch (Exception e) {
							errorEnd();
							return false;
						} finally {
							if (input != null) {
								try {
									input.close();
								} catch (IOException e) {
									// 無視
								}
							}
							if (output != null) {
								try {
									output.close();
								} catch (IOException e) {
									// 無視
								}
							}
						}
						path = tempPath;
					} else {
						String filepath = cursor.getString(0);

						// The DATA path is used in place, or copied with an added extension; an
						// empty return skips the item after closing the cursor.
						filepath = getFilePathWithExtension(filepath, mimeTypecursor);

						if (!"".equals(filepath)) {
							path = filepath;
						} else {
							// 次へ行く
							cursor.close();
							continue;
						}
					}
					if (cursor != null) {
						cursor.close();
					}
				} else {
					String filepath = uri.getPath();

					filepath = getFilePathWithExtension(filepath, mimeTypecursor);

					if (!"".equals(filepath)) {
						path = filepath;
					} else {
						// 次へ行く
						continue;
					}
				}

				// Items whose type checkFiletype cannot recognise are skipped before any temporary
				// copy is made.
				if (Common.checkFiletype(path) == Common.FILE_TYPE.OTHER) {
					// 対応していない場合次へ行く
					continue;
				}

				// 一時ファイルを作成
				String tempPath = FileControl.createTemp(new File(path), true, false, mTempDir, this, errorcode, true, true);
				// In this batch path only -9999 is treated as fatal; -6 and -7 fall through, and
				// the returned path is added.
				if (-9999 == errorcode[0]) {
					// エラーの場合は処理を終了
					errorEnd();
					return false;
				}
				mTempPath.add(new File(tempPath));

				// テンポラリファイルがJpegまたはPngで、Portraitである場合は、回転させる
				if (Common.checkFiletype(tempPath)==Common.FILE_TYPE.JPEG || Common.checkFiletype(tempPath)==Common.FILE_TYPE.PNG) {
					InputStream input2 = null;
					ExifInterface exif = null;
					try {
						input2 = getContentResolver().openInputStream(uri);
						exif = new ExifInterface(input2);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (input2 != null) {
							try {
								input2.close();
							} catch (IOException e) {
								// 無視
							}
						}
					}
					String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					if (attribute != null) {
						int rotation = Integer.parseInt(attribute);
						if (rotation == 6) {
							Common.rotatePortraitImage(tempPath);
						}
					}
				}
				result = true;
			}
			// No usable items leaves mTempPath empty; this message is the one onDismiss will then
			// show.
			if (mTempPath.size() == 0) {
				mErrorMsg =getString(R.string.MSG_NO_VIEW_FILE);
			}
			return result;

		} else {
			return false;
		}
		// VIEW and SEND reach this point with result still true unless an error code or a copy
		// failure cleared it.
		return result;
	}

	/**
	 * Makes sure a file handed over by path has an extension that later steps can use to detect
	 * its type. A name with an extension is returned unchanged with no copy. Otherwise the MIME
	 * type supplies one: "scan" with image/jpeg becomes "scan.jpg", and "scan." becomes "scan.jpg"
	 * without doubling the dot. The file is copied to a unique path in mTempNoExtensionDir. An
	 * empty return rejects the file: this happens for a path inside the package folder, an
	 * unresolvable path, a null or unsupported type, or a failed folder creation or copy.
	 */
	private String getFilePathWithExtension(String filepath, String mimeType) {
		File file = new File(filepath);
		// getCanonicalPath resolves ".." and symbolic links before the prefix test, and the added
		// separator stops a sibling folder whose name only starts with the same text from
		// matching.
		try {
			// A file inside this app's own data folder is never taken from another app.
			if (file.getCanonicalPath().startsWith(new File(PathConstants.DIR_PACKAGE).getCanonicalPath() + File.separator)) {
				return "";
			}
		} catch (IOException e) {
			return "";
		}
		String fileName = file.getName();
		// Reused below to hold the whole new file name, not just the extension.
		String extension = ".";
		if (fileName.contains(".")) {
			if (!fileName.endsWith(".")) {
				// 拡張子が含まれている場合はそのまま
				return filepath;
			}
			extension = "";
		}

		if (mimeType == null) {
			return "";
		}

		switch (mimeType) {
		case "application/pdf":
			extension = fileName + extension + "pdf";
			break;
		case "image/jpeg":
			extension = fileName + extension + "jpg";
			break;
		case "image/tiff":
			extension = fileName + extension + "tif";
			break;
		case "image/png":
			extension = fileName + extension + "png";
			break;
		case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
			extension = fileName + extension + "docx";
			break;
		case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
			extension = fileName + extension + "xlsx";
			break;
		case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
			extension = fileName + extension + "pptx";
			break;
		default:
			extension = "";
			break;
		}

		if ("".equals(extension)) {
			return "";
		}
		if (!createTempNoExtensionDir()) {
			return "";
		}

		String tempPath = Common.getUniqueFilePath200(mTempNoExtensionDir + extension, mTempNoExtensionDir);
		try {
			FileControl.fileCopy(file, tempPath);
		} catch (IOException e) {
			return "";
		}
		return tempPath;
	}

	private boolean validateMimeType(String path) {
		// Guesses the type from the file name's extension alone, without reading the content; a
		// null guess or any type outside the seven handled ones gives false.
		String mimeType = URLConnection.guessContentTypeFromName(path);
		if (mimeType != null) {
			switch (mimeType) {
			case "application/pdf":
			case "image/jpeg":
			case "image/tiff":
			case "image/png":
			case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
			case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
			case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the second temporary folder the first time it is called and returns true on later
	 * calls without doing anything. If the current millisecond equals the one in mTempDir, one is
	 * added, so "12345/" becomes "12346/" and the two folders stay separate.
	 */
	private boolean createTempNoExtensionDir() {
		if (mTempNoExtensionDir == null) {
			Calendar calendar = Calendar.getInstance();
			long time = calendar.getTimeInMillis();
			if ((PathConstants.DIR_SCANDATA_TEMP + Long.toString(time) + "/").equals(mTempDir)) {
				time++;
			}
			mTempNoExtensionDir = PathConstants.DIR_SCANDATA_TEMP + Long.toString(time) + "/";
			File tempDirNoExtension = new File(mTempNoExtensionDir);
			try {
				FileControl.makeDir(tempDirNoExtension);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 印刷プレビュー画面へ移動します。
	 */
	private void moveActivity() {
		// Sends mTempDir as the intent data and a fresh UUID as the session key. The preview items
		// are added to the session stored under that key before the activity starts; each item
		// gets the file's parent folder and its absolute path. This activity then finishes, so it
		// is not left on the back stack.
		Intent i = new Intent(FileReceiveAction.this, V2OutsidePrintPreviewActivity.class);
		i.setData(Uri.fromFile(new File(mTempDir)));
		String key = UUID.randomUUID().toString();
		i.putExtra("PrintPreviewSessionKey", key);
		i.putExtra("isFromOutsideApp", true);
		V2PrintPreviewSession session = V2PrintPreviewSession.getInstance(key);
		List<V2PrintPreviewItem> items = session.getItems();
		for (int count = 0; count < mTempPath.size(); count++) {
			String filepath = mTempPath.get(count).getAbsolutePath();
			String uuid = new File(filepath).getParent();
			V2PrintPreviewItem data = new V2PrintPreviewItem(uuid, filepath);
			items.add(data);
		}
		startActivity(i);
		finish();
	}

	@Override
	public void startActivityNext() {
		// Both guards make the staging flow run at most once, and never while the restart prompt
		// from onCreate is up.
		if (finishFlag) {
			return;
		}
		if (mDispDialog) {
			return;
		}
		mDispDialog = true;
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			// Runs on the UI thread when the worker dismisses the spinner, and is the only place
			// that reads the staging result. A non-empty mTempPath goes on to saving or preview;
			// an empty list shows mErrorMsg and finishes.
			@Override
			public void onDismiss(final DialogInterface dialog) {
				// 一時保存ディレクトリ、ファイルの作成に成功した場合はSDカードにデータを保存
				if (mTempPath.size() > 0) {
					// 共有プリファレンスの取得
					SharedPreferences sPref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
					// プロファイルデータの取得
					ProfileData mProfileData = new ProfileData(sPref, getString(R.string.profilesearch1st));
					// 保存設定が有効な場合は、スキャンデータを保存する
					if (mProfileData.getisSave()) {
						// The base folders depend on whether the SD-card home exists. The whole
						// temporary folder is copied first, then each copied file is moved to the
						// outer home and gets update-date files recorded for both its copy and its
						// temporary original.
						try {
							String innerPath = PathConstants.DIR_SCANDATA_INNER_;
							String outerPath = PathConstants.DIR_INNER_HOME;
							File path = new File(PathConstants.DIR_SDCARD_HOME);
							if (path.exists()) {
								innerPath = PathConstants.DIR_SCANDATA_;
								outerPath = PathConstants.DIR_SDCARD_HOME;
							}
							// テンポラリフォルダからSDカードへデータを移動
							FileControl.directoryCopy(mTempDir, innerPath);

							for (File file : new File(mTempDir).listFiles()) {
								File outputFile = new File(innerPath + File.separator + file.getName());
								FileControl.fileMove2(outputFile.getAbsolutePath(), outerPath);
								FileControl.createUpdatedateFile(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(outputFile)), outputFile);
								FileControl.createUpdatedateFile(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(outputFile)), file);
							}

							moveActivity();
						} catch (IOException e) {
							// A save error is shown, but pressing OK still opens the preview,
							// because the staged files in mTempDir are still in place.
							AlertDialog.Builder alert = new AlertDialog.Builder(mContenxt);
							alert.setMessage(R.string.MSG_SAVE_ERR);
							alert.setCancelable(false);
							alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
								@Override public void onClick(final DialogInterface dialog, final int which) {
									moveActivity();
								}
							});
							alert.create();
							alert.show().setCanceledOnTouchOutside(false);
						}
					} else {
						moveActivity();
					}
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(mContenxt);
					alert.setMessage(mErrorMsg);
					alert.setCancelable(false);
					alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						@Override public void onClick(final DialogInterface dialog, final int which) {
							FileReceiveAction.this.finish();
						}
					});
					alert.create();
					alert.show().setCanceledOnTouchOutside(false);
				}
			}
		});
		mProgressDialog.show();
		// Default message if staging fails with no more specific reason; createFoleder overwrites
		// it with MSG_NO_VIEW_FILE for unsupported files.
		mErrorMsg =getString(R.string.MSG_RECIEVE_ERR);

		// 外部出力の許可状態チェック
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
			&& getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Without the permission, staging waits for onRequestPermissionsResult, and the
			// spinner stays up until that result arrives or the activity finishes.
			requestStoragePermission();
		} else {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The NFC deny flag is raised only if it was not already set, and the finally
				// block clears it only in that case, so a flag set elsewhere is left alone.
				boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				try {
					if (!isDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(true);
					}
					if (createFoleder()) {
						// 作成成功
					} else {
						// Clearing mTempPath throws away anything staged before the failure, so
						// onDismiss takes the error path instead of previewing some of the files.
						mTempPath.clear();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (!isDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				// Dismissing the spinner here, after the work and the finally block, is what
				// triggers onDismiss on the UI thread.
				mProgressDialog.dismiss();
			}
		}).start();
		}

	}
	/**
	 * The answer arrives in onRequestPermissionsResult under REQUEST_STORAGE.
	 */
	private void requestStoragePermission() {
		requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_STORAGE);
	}
	
	/**
	 * Reached after the user comes back from the app-details settings screen. The permission is
	 * checked again, and only a grant below API 33 starts the same staging thread; any other case
	 * closes the screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case ACTIVITY_STORAGE_PER_REQUEST:
				// 許可状態チェック.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
					&& getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
							try {
								if (!isDenyNfc) {
									NFCAcceptedDialogActivity.setDenyNfc(true);
								}
								if (createFoleder()) {
									// 作成成功
								} else {
									mTempPath.clear();
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (!isDenyNfc) {
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
							}
							mProgressDialog.dismiss();
						}
					}).start();
				} else {
					// 許可されなかった場合の処理.
					finish();
				}
				break;
		}
	}

	/**
	 * A grant with exactly one result starts staging. On denial,
	 * shouldShowRequestPermissionRationale returning true just finishes. If it returns false, the
	 * first such denial records the never-ask flag and finishes, and later ones open the
	 * app-details settings screen, whose return is handled in onActivityResult.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE:
				if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
							try {
								if (!isDenyNfc) {
									NFCAcceptedDialogActivity.setDenyNfc(true);
								}
								if (createFoleder()) {
									// 作成成功
								} else {
									mTempPath.clear();
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (!isDenyNfc) {
									NFCAcceptedDialogActivity.setDenyNfc(false);
								}
							}
							mProgressDialog.dismiss();
						}
					}).start();
				} else {
					// 許可されなかった場合の処理.
					boolean b = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
					SharedPreferences sPref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
					if (!b) {
						if (SaveDomainData.getIsReadExternalStorageNeverAsk(sPref)) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							startActivityForResult(intent, ACTIVITY_STORAGE_PER_REQUEST);
						} else {
							SaveDomainData.setIsReadExternalStorageNeverAsk(sPref, true);
							finish();
						}
					} else {
						finish();
					}
				}
		}
	}
	
	/**
	 * 一時保存ディレクトリを削除します。
	 */
	private void errorEnd() {
		FileControl utilFile = new FileControl();
		// 一時保存ディレクトリのいずれかが作成されていたら削除
		if (mTempDir != null) {
			utilFile.directoryErase(mTempDir);
		}
		if (mTempNoExtensionDir != null) {
			utilFile.directoryErase(mTempNoExtensionDir);
		}
	}
	
	/**
	 * The receiver is registered here and unregistered in onStop, so it only runs while the screen
	 * is visible; errors from either call are printed and ignored.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);// 最初のアクションを設定
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);// 次のアクションを設定
			filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);// 次のアクションを設定
			registerReceiver(wifiStateReceiver, filter);// BroadcastReceiverをIntent
			// Filterを設定して実行
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// unregisterReceiver throws IllegalArgumentException if registration in onStart
			// failed, and the catch block absorbs that.
			unregisterReceiver(wifiStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wifiの状態取得レシーバ
	 */
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		// A Wi-Fi state change to WIFI_STATE_UNKNOWN is ignored. Any other Wi-Fi state, and every
		// connectivity or location-provider broadcast, refreshes the cached SSID through
		// wifiSettingResult.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_UNKNOWN:
					break;
				default:
					wifiSettingResult();
					break;
				}
			} else {
				wifiSettingResult();
			}
		}
	};
	
	/**
	 * Wifi設定状態を処理します。
	 */
	private void wifiSettingResult() {
		/** Wifi管理クラス */
		WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Wifi名を取得
		Common.getSsid(mWifiManager, this, wifiSSIDName -> Common.wifiSSIDName = wifiSSIDName);

	}
}

/*
 * Previews a scanned file and lets the user delete it, reporting the outcome to the calling screen
 * through setResult. onCreate reads the label flag from the "SharpdeskM" preferences, resolves
 * mFilePath from the launching intent and loads the web view preview. The delete button leads
 * through a confirmation dialog to deletePicture. deletePicture removes both the original file and
 * its converted copy in the cache directory, and the screen finishes with RESULT_OK when the
 * success dialog's OK is pressed. If the filer is set to use the SD card and no card is present,
 * the screen ends with RESULT_CANCELED, and the back key does the same. Non-JPEG files also get a
 * viewer menu.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * プレビュー画面（アレンジ）
 */
public class ArrengePreviewActivity extends PreviewActivity implements
		View.OnClickListener {

	/** ファイルパス */
	private File mFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips the rest of setup when the inherited isOnCreateFinish flag is set, and mFilePath
		// is then left null.
		if (isOnCreateFinish) {
			return;
		}

		setContentView(R.layout.preview);
		setTitle(getString(R.string.arrenge_title));

		// ファイルパスの取得
		mFilePath = super.getFilePath(this.getIntent());
		findViewById(R.id.DeletePreview1).setVisibility(View.VISIBLE);
		findViewById(R.id.DeletePreview1).setOnClickListener(this);
		findViewById(R.id.PreviewSpacer9).setVisibility(View.GONE);
		findViewById(R.id.PreviewSpacer10).setVisibility(View.GONE);

		//プロファイルデータを設定
		SharedPreferences spf = getSharedPreferences("SharpdeskM",
				MODE_PRIVATE);
		//最上段ボタンの表示設定
		ProfileData pd1st = new ProfileData(
				spf, getString(R.string.profilesearch1st));
		// With the label hidden, the button keeps a 50 pixel height so it still shows and can be
		// tapped.
		if(pd1st.getshowButtonName()){
			((Button) findViewById(R.id.DeletePreview1)
			).setText(R.string.preview_arrenge_item1);
		}else{
			((Button) findViewById(R.id.DeletePreview1)
			).setText("");
			((Button) findViewById(R.id.DeletePreview1)
			).setHeight(50);
		}
		
		super.setPreviewWebView(R.id.webview, mFilePath);

	}

	@Override
	public void onClick(View v) {
		// The delete button is made unclickable while the click is handled.
		// Common.setClickableTrueDelay makes it clickable again afterwards.
		Integer[] idList = { R.id.DeletePreview1 };
		List<View> views = Common.getViewsAndSetClickableFalse(this,
				idList);

		onClickDetail(v);
		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(View v) {
		switch (v.getId()) {
		case R.id.DeletePreview1:
			onClickDelete();
			break;

		}

	}

	/**
	 * 削除ボタン押下時の処理
	 */
	private void onClickDelete() {

		SharedPreferences spf = getSharedPreferences("SharpdeskM",
				MODE_PRIVATE);
		boolean sdCardFlag = SaveDomainData.getIsFilerSdCardDirectory(spf);

		// When the preferences say the filer works on the SD card and no card is present, the
		// screen goes back to the caller with RESULT_CANCELED and touches no files.
		if (sdCardFlag == true && Common.isExistsSDCard() == false) {
			// ＳＤカードがない場合
			// ファイラへ戻る
			Intent intent = getIntent();
			setResult(RESULT_CANCELED, intent);
			finish();
			return;
		}

		// 対象ファイル存在チェック
		File convFile = new File(ScanFileUtil
				.getScandataFilepathFromCacheDirectory(mFilePath));
		// Existence is checked on the cached converted copy, not on mFilePath. If that copy is
		// gone, the no-file dialog appears instead of the confirmation.
		if (!convFile.exists()) {
			openNofileDialog();
			return;
		}

		// ダイアログ表示
		AlertDialog.Builder alertDialogFile = new AlertDialog.Builder(this);
		alertDialogFile.setMessage(getString(R.string.MSG_DEL_CONFIRM));
		// 戻るキーで閉じない様にする
		alertDialogFile.setCancelable(false);

		// ＯＫボタン
		alertDialogFile.setPositiveButton(getString(R.string.ok_msg),
				new DialogInterface.OnClickListener() {
					// Deletion runs only from this OK button. Cancel just closes the dialog and
					// leaves both files in place.
					public void onClick(DialogInterface dialog, int which) {
						// 中身をけしてリターンする
						deletePicture(mFilePath);
					}
				});

		// キャンセルボタン
		alertDialogFile.setNegativeButton(getString(R.string.cancel_msg),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alert = alertDialogFile.create();
		// ダイアログ表示
		alert = alertDialogFile.show();
		// 「いいえ」ボタン以外で閉じない様にする
		alert.setCanceledOnTouchOutside(false);

	}

	/**
	 * アレンジ画面での画像削除<br>
	 */
	private void deletePicture(File picturePath) {
		// sharepreferenceの取得
		SharedPreferences spf = getSharedPreferences("SharpdeskM",
				MODE_PRIVATE);
		// Repeats the SD card and existence checks from onClickDelete, because the card or the
		// file can change while the confirmation dialog is open.
		boolean sdCardFlag = SaveDomainData.getIsFilerSdCardDirectory(spf);

		if (sdCardFlag == true && Common.isExistsSDCard() == false) {
			// ＳＤカードがない場合
			// ファイラへ戻る
			Intent intent = getIntent();
			setResult(RESULT_CANCELED, intent);
			finish();
			return;
		}

		// 対象ファイル存在チェック
		File convFile = new File(ScanFileUtil
				.getScandataFilepathFromCacheDirectory(mFilePath));
		if (!convFile.exists()) {
			openNofileDialog();
			return;
		}

		// Any exception thrown by either delete call lands in the catch below and shows the error
		// dialog. Nothing done by the first call is undone.
		try {
			// ファイル削除を実行
			FileControl.delete(picturePath);
			// キャッシュ上のファイル削除を実行
			FileControl.delete(new File(ScanFileUtil
					.getScandataFilepathFromCacheDirectory(picturePath)));

			// 成功ダイアログを出す
			AlertDialog.Builder alertDialogFolder = new AlertDialog.Builder(
					this);
			alertDialogFolder.setMessage(getString(R.string.MSG_DEL_COMPLETE));
			alertDialogFolder.setCancelable(false);
			// OKボタンの設定
			alertDialogFolder.setPositiveButton(getString(R.string.ok_msg),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 今の画面を終わらせる
							Intent intent = getIntent();
							// The caller gets RESULT_OK only after the user acknowledges success,
							// and the launching intent is passed back with it.
							setResult(RESULT_OK, intent);
							finish();
						}
					});

			AlertDialog alert = alertDialogFolder.create();
			// ダイアログ表示
			alert = alertDialogFolder.show();
			// 「いいえ」ボタン以外で閉じない様にする
			alert.setCanceledOnTouchOutside(false);
		} catch (Exception e) {
			// 失敗ダイアログを出す
			AlertDialog.Builder alertDialogFolder = new AlertDialog.Builder(
					this);
			// On failure the screen stays open, since this OK button does nothing and finish is
			// not called.
			alertDialogFolder.setMessage(getString(R.string.MSG_DEL_ERR));
			alertDialogFolder.setCancelable(false);
			// OKボタンの設定
			alertDialogFolder.setPositiveButton(getString(R.string.ok_msg),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			AlertDialog alert = alertDialogFolder.create();
			// ダイアログ表示
			alert = alertDialogFolder.show();
			// 「いいえ」ボタン以外で閉じない様にする
			alert.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 変換後ファイルのパス取得
		String convFile = ScanFileUtil
				.getScandataFilepathFromCacheDirectory(mFilePath);
		// 表示タイプのチェック
		Common.FILE_TYPE fileType = Common.checkFiletype(convFile);
		// JPEG files get no options menu because false is returned. Other types get the viewer
		// entry.
		if (Common.FILE_TYPE.JPEG != fileType) {
			// JPEG以外の場合メニューを表示
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.arrengepreviewmenu, menu);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 処理ＩＤ（メニューＩＤ）を判定
		switch (item.getItemId()) {
		// ビューワで開く
		case R.id.DeletePreview2:
			File convFile = new File(ScanFileUtil
					.getScandataFilepathFromCacheDirectory(mFilePath));
			startViewer(convFile);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ACTION_DOWN of the back key is consumed so the default back handling never runs.
		// ACTION_UP finishes with RESULT_CANCELED, the same result as the missing SD card case.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// ファイラへ戻る
				Intent intent = getIntent();
				setResult(RESULT_CANCELED, intent);
				finish();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		// Every other key keeps the default handling.
		return super.dispatchKeyEvent(event);
	}
}

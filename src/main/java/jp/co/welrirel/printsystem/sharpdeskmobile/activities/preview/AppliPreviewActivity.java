/*
 * Shows a scanned file in a web view and lets the user hand it to another app. onCreate reads a
 * profile flag from the "SharpdeskM" preferences to decide whether the single action button shows
 * its label, then resolves the file from the launching intent and loads the preview. Tapping the
 * button builds an ACTION_SEND intent, typed from the converted copy of the file in the cache
 * directory, and passes it to the inherited showDialog. For non-JPEG files an options menu offers
 * opening that cached copy in a viewer. mFilePath must be set in onCreate before any of these
 * handlers run.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * プレビュー画面(他アプリ)
 * 
 * 
 */
public class AppliPreviewActivity extends PreviewActivity implements
		View.OnClickListener {

	// ファイルパス
	private File mFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips all setup below when the inherited isOnCreateFinish flag is set, and mFilePath
		// then stays null.
		if (isOnCreateFinish) {
			return;
		}

		setContentView(R.layout.preview);
		setTitle(getString(R.string.sendapp_title));
		findViewById(R.id.AppliPreview1).setOnClickListener(this);
		findViewById(R.id.AppliPreview1).setVisibility(View.VISIBLE);
		findViewById(R.id.PreviewSpacer1).setVisibility(View.GONE);
		findViewById(R.id.PreviewSpacer2).setVisibility(View.GONE);

		SharedPreferences spf = getSharedPreferences("SharpdeskM",
				MODE_PRIVATE);

		ProfileData pd1st = new ProfileData(spf,
				getString(R.string.profilesearch1st));
		// Without a label the button keeps a fixed height of 50 pixels, so an empty button still
		// shows and can be tapped.
		if (pd1st.getshowButtonName()) {
			((Button) findViewById(R.id.AppliPreview1))
					.setText(R.string.preview_appli_item1);
		} else {
			((Button) findViewById(R.id.AppliPreview1)).setText("");
			((Button) findViewById(R.id.AppliPreview1)).setHeight(50);
		}

		mFilePath = super.getFilePath(this.getIntent());

		super.setPreviewWebView(R.id.webview, mFilePath);
	}

	/**
	 * ファイルの送信 <br>
	 */
	private void sendFile() {
		openDialog();
	}

	private void openDialog() {
		// The file sent is the converted copy in the cache directory derived from mFilePath, not
		// mFilePath itself, and its path also decides the MIME type.
		File sendFileData = new File(ScanFileUtil
				.getScandataFilepathFromCacheDirectory(mFilePath));
		mIntent = new Intent();

		// 送信アクション指定
		mIntent.setAction(Intent.ACTION_SEND);
		// ファイルタイプ指定
		mType = Common.checkPictureType(sendFileData.getAbsolutePath());
		mIntent.setType(mType);

		showDialog(mIntent, sendFileData, getString(R.string.MSG_APPLICATION_START),
				getString(R.string.MSG_NO_SEND_APP),
				1);
	}

	@Override
	public void onClick(View v) {
		// ボタンを一時的に押下不可にする
		Integer[] identifiers = { R.id.AppliPreview1 };
		List<View> views = Common.getViewsAndSetClickableFalse(this,
				identifiers);
		onClickDetail(v);
		// 押下不可にしたボタンを復活させる
		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(View v) {
		switch (v.getId()) {
		case R.id.AppliPreview1:
			sendFile();
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 変換後ファイルのパス取得
		String convFile = ScanFileUtil
				.getScandataFilepathFromCacheDirectory(mFilePath);
		// 表示タイプのチェック
		Common.FILE_TYPE fileType = Common.checkFiletype(convFile);
		// Returning false for JPEG means Android shows no options menu, so the viewer entry exists
		// only for other file types.
		if (Common.FILE_TYPE.JPEG != fileType) {
			// JPEG以外の場合メニューを表示
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.applipreviewmenue, menu);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 処理ＩＤ（メニューＩＤ）を判定
		switch (item.getItemId()) {
		// ビューワで開く
		case R.id.AppliPreview2:
			File convFile = new File(ScanFileUtil
					.getScandataFilepathFromCacheDirectory(mFilePath));
			// Recomputes the cached path from mFilePath the same way the menu check did, so the
			// viewer opens the file whose type was tested.
			startViewer(convFile);
			break;
		default:
			break;
		}
		return true;
	}
}

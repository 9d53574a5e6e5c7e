/*
 * Previews a scanned file and offers to send it by mail. onCreate reads the label flag from the
 * "SharpdeskM" preferences, resolves mFilePath from the launching intent and loads the preview.
 * Both the send button and the first options menu entry check that the converted copy in the cache
 * directory is a regular file. If it is, they build an ACTION_SENDTO intent with a mailto URI and
 * hand it, with that file, to the inherited showDialog. Otherwise the no-file dialog appears. For
 * non-JPEG files a second menu entry opens the cached copy in a viewer.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * メール画面
 * 
 * 
 */
public class MailPreviewActivity extends PreviewActivity implements
		View.OnClickListener {

	// ファイルパス
	private File mFilePath;

	// アプリケーションリスト
	ArrayList<ResolveInfo> mAppList = new ArrayList<ResolveInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips setup when the inherited isOnCreateFinish flag is set, leaving mFilePath null.
		if (isOnCreateFinish) {
			return;
		}

		setContentView(R.layout.preview);
		setTitle(getString(R.string.sendmail_title));
		findViewById(R.id.MailPreview1).setOnClickListener(this);
		findViewById(R.id.MailPreview1).setVisibility(View.VISIBLE);
		findViewById(R.id.PreviewSpacer2).setVisibility(View.GONE);
		findViewById(R.id.PreviewSpacer3).setVisibility(View.GONE);

		//プロファイルデータを設定
		SharedPreferences spf = getSharedPreferences("SharpdeskM",
				MODE_PRIVATE);
		
		//最上段ボタンの表示設定
		ProfileData pd1st = new ProfileData(
				spf, getString(R.string.profilesearch1st));
		// Without a label the button stays visible at a fixed 50 pixel height.
		if(pd1st.getshowButtonName()){
			((Button) findViewById(R.id.MailPreview1)
			).setText(R.string.preview_mail_item1);
		}else{
			((Button) findViewById(R.id.MailPreview1)
			).setText("");
			((Button) findViewById(R.id.MailPreview1)
			).setHeight(50);
        
		}
		mFilePath = super.getFilePath(this.getIntent());

		super.setPreviewWebView(R.id.webview, mFilePath);

	}

	@Override
	public void onClick(View v) {
		// ボタンを一時的に押下不可にする
		Integer[] identifiers = { R.id.MailPreview1 };
		// The mail button is made unclickable while the click is handled.
		// Common.setClickableTrueDelay makes it clickable again afterwards.
		List<View> views = Common.getViewsAndSetClickableFalse(this,
				identifiers);

		onClickDetail(v);

		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(View v) {
			// onCreate registers only MailPreview1 with this listener. Any other view id would
			// send the file and then close the screen with RESULT_OK.
			switch (v.getId()) {
			case R.id.MailPreview1:
				sendFileMail();
				break;
			default:
				sendFileMail();
				setResult(RESULT_OK, this.getIntent());
				finish();
				break;
	        }
	}
	
	private void sendFileMail() {
		File convFile = new File(ScanFileUtil
				.getScandataFilepathFromCacheDirectory(mFilePath));
		// isFile() is false both when the cached copy is missing and when the path is a directory.
		// Either case shows the no-file dialog.
		if (convFile.isFile()) {
			openDialog();
		} else {
			openNofileDialog();
		}
	}

	private void openDialog() {
		mIntent = new Intent();

		// 送信アクション指定
		Uri uri = Uri.parse("mailto:mail@dummy.abc");
		mIntent.setAction(Intent.ACTION_SENDTO);
		mIntent.setData(uri);

		// 送信ファイルの取得
		File sendFileData = new File(ScanFileUtil
				.getScandataFilepathFromCacheDirectory(mFilePath));
		// ファイルタイプ指定
		mType = Common.checkPictureType(sendFileData.getAbsolutePath());

		showDialog(mIntent, sendFileData, getString(R.string.MSG_MAIL_START),
				getString(R.string.MSG_MAIL_START_ERR),
				2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 変換後ファイルのパス取得
		String convFile = ScanFileUtil
				.getScandataFilepathFromCacheDirectory(mFilePath);
		// 表示タイプのチェック
		Common.FILE_TYPE fileType = Common.checkFiletype(convFile);
		// For JPEG files false is returned, so no menu appears and neither menu entry can be
		// chosen.
		if (Common.FILE_TYPE.JPEG != fileType) {
			// JPEG以外の場合メニューを表示
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.mailpreviewmenue, menu);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 処理ＩＤ（メニューＩＤ）を判定
		switch (item.getItemId()) {
		case R.id.MailPreview1:
			sendFileMail();
			break;
		case R.id.MailPreview2:
			// Opens the same cached copy whose type was checked when the menu was created.
			File convFile = new File(ScanFileUtil
					.getScandataFilepathFromCacheDirectory(mFilePath));
			startViewer(convFile);
			break;
		default:
			break;
		}
		return true;
	}

}

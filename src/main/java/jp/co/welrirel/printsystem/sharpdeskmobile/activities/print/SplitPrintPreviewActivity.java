/*
 * Sets up the split-print preview screen on top of SplitBasePrintPreviewActivity. onCreate loads
 * the scrolling preview layout, fills the footer with the button parts and sends their clicks to
 * this activity, and reads the display ID, URL and URL-receive flag from the intent. It then
 * starts with no image and opens the add-image flow at once. onConfigurationChanged rebuilds the
 * footer the same way and fetches printer data again. onDestroy erases the current image file,
 * terminates the mail wrapper and re-enables Wi-Fi networks.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.ReceiveMailWrapper;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/**
 * 分割印刷プレビュー画面
 *
 */
public class SplitPrintPreviewActivity extends SplitBasePrintPreviewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.previewscroll);
		setTitle(getString(R.string.printmenue_title));

		// Scrollable Layout
		final LinearLayout buttonLayout =
				(LinearLayout)findViewById(R.id.previewfooter);
		// Clearing the footer before inflating keeps a single copy of the button parts, and the
		// listeners below must be set after inflation because those button views are new.
		buttonLayout.removeAllViews();
		getLayoutInflater().inflate(R.layout.previewscrollparts, buttonLayout);
		findViewById(R.id.PrintPreview1).setOnClickListener(this);
		findViewById(R.id.PrintPreview2).setOnClickListener(this);
		findViewById(R.id.PrintPreview3).setOnClickListener(this);
		findViewById(R.id.PrintPreview4).setOnClickListener(this);
		findViewById(R.id.PrintPreview8).setOnClickListener(this);
		findViewById(R.id.PrintPreview9).setOnClickListener(this);
		findViewById(R.id.PrintPreview11).setOnClickListener(this);
		findViewById(R.id.PrintPreview12).setOnClickListener(this);
		findViewById(R.id.PrintPreview13).setOnClickListener(this);
		findViewById(R.id.PrintPreview14).setOnClickListener(this);
		findViewById(R.id.PrintPreview15).setOnClickListener(this);
		findViewById(R.id.PrintPreview16).setOnClickListener(this);
		findViewById(R.id.PrintPreview18).setOnClickListener(this);

		// 表示区分ID取得
		this.displayID = getIntent().getIntExtra(
				"DISPLAYID", Common.DISPLAYID_TYPE.NON.ordinal());
		// URL取得
		this.webUrl = getIntent().getStringExtra(
				"WEBURL");
		this.isUrlReceive = getIntent().getBooleanExtra(
				"URLRECEIVE",false);
		// 新規で追加中判定フラグ
		isNewAdd = true;
		// Both flags are set before the Uri check, so they hold even when onCreate returns early.
		isNewAddFirst = true;

		// Uri取得
		if (super.getUri(getIntent()) == null) return;

		// If the base class finds no Uri in the intent, onCreate has already returned, so no image
		// view, add button or add flow is set up.
		this.mFilePath = null;	// 起動時の画像はnullとする
		createImageView(mFilePath, true);
		// 追加ボタンを表示
		findViewById(R.id.addimage).setVisibility(View.VISIBLE);
		findViewById(R.id.addimage).setOnClickListener(this);
		findViewById(R.id.delimage).setOnClickListener(this);
		// Starting the add-image step here means the user goes straight into adding an image
		// without tapping the add button.
		onClickDetailAddImage();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		final FileControl fileCtrl = new FileControl();
		// mFilePath stays null when onCreate returned early or no image was set, so there is
		// nothing to erase.
		if (mFilePath != null){
			fileCtrl.fileErase(mFilePath.getAbsolutePath());
		}

		ReceiveMailWrapper.getInstance().terminate();

		WifiConnectManager wcm = null;
		// Building the manager or enabling networks may throw; the exception is only logged, and
		// postTerminate still runs in finally whenever construction succeeded.
		try {
			wcm = new WifiConnectManager(this);
			wcm.enableAllNetwork();
		} catch (Exception e) {
			LogUtil.outputStackTrace(this.getClass().getSimpleName(), e);
		} finally {
			if (wcm != null) {
				LogUtil.d(this.getClass().getSimpleName(), "onDestroy:WifiConnectManager.postTerminate");
				wcm.postTerminate();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Scrollable Layout
		final LinearLayout buttonLayout =
				(LinearLayout)findViewById(R.id.previewfooter);
		// Each configuration change rebuilds the footer and reattaches listeners exactly as
		// onCreate does, because the old button views are discarded.
		buttonLayout.removeAllViews();
		getLayoutInflater().inflate(R.layout.previewscrollparts, buttonLayout);
		findViewById(R.id.PrintPreview1).setOnClickListener(this);
		findViewById(R.id.PrintPreview2).setOnClickListener(this);
		findViewById(R.id.PrintPreview3).setOnClickListener(this);
		findViewById(R.id.PrintPreview4).setOnClickListener(this);
		findViewById(R.id.PrintPreview8).setOnClickListener(this);
		findViewById(R.id.PrintPreview9).setOnClickListener(this);
		findViewById(R.id.PrintPreview11).setOnClickListener(this);
		findViewById(R.id.PrintPreview12).setOnClickListener(this);
		findViewById(R.id.PrintPreview13).setOnClickListener(this);
		findViewById(R.id.PrintPreview14).setOnClickListener(this);
		findViewById(R.id.PrintPreview15).setOnClickListener(this);
		findViewById(R.id.PrintPreview16).setOnClickListener(this);
		findViewById(R.id.PrintPreview18).setOnClickListener(this);

		reGetPrinterData();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning true after inflating outprintpreview makes the menu show.
		getMenuInflater().inflate(R.menu.outprintpreview, menu);

		return true;
	}

}

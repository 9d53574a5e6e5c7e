/*
 * Print preview screen for mail attachments, built on V2BasePrintPreviewActivity. onCreate lays
 * out the scroll preview and wires the footer and image buttons to this activity as their click
 * listener. It then creates a fresh session key and immediately adds the file passed as
 * ADDFILEPATH. onConfigurationChanged rebuilds the footer for the new orientation, and onDestroy
 * releases the session under the same key and re-enables networks through WifiConnectManager.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2BasePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

/**
 * メール添付印刷プレビュー画面
 */
public class V2MailAttachmentPrintPreviewActivity extends V2BasePrintPreviewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // リソース解放をした場合はここで終了
        if (isOnCreateFinish) {
            // Returning here skips all layout and session setup, so none of the views below exist
            // in that case.
            return;
        }

        setContentView(R.layout.v2previewscroll);
        setTitle(getString(R.string.mailattachment_title));

        int orientation = getResources().getConfiguration().orientation;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		// Only phones switch to the landscape heights; a tablet keeps the portrait heights in both
		// orientations.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet) {
			setLandscapeLayoutHeight();
		} else {
			setPortraitLayoutHeight();
		}
        LinearLayout previewfooter = (LinearLayout) findViewById(R.id.previewfooter);
        // Clearing first keeps repeated inflation from stacking a second set of footer parts.
        previewfooter.removeAllViews();
        getLayoutInflater().inflate(R.layout.previewscrollparts, previewfooter);

        // These ids are looked up after the footer is inflated so the fresh views get this
        // listener.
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
        findViewById(R.id.PrintPreview17).setOnClickListener(this);
        findViewById(R.id.PrintPreview18).setOnClickListener(this);

        findViewById(R.id.addimage).setOnClickListener(this);
        findViewById(R.id.delimage).setOnClickListener(this);

        // セッション管理キーの初期化
        printPreviewSessionKey = UUID.randomUUID().toString();

        // メール取込の場合も画像ビューの生成を行う。（画像追加の処理で使用する。）
        createImageView(true, false);

        // 追加するファイルのパス
        addPath = getIntent().getStringExtra("ADDFILEPATH");
        // addPath and this flag are assigned before onClickDetailAddImageMailAttachment runs, so
        // the call sees the intent's ADDFILEPATH value and a true first-add flag; the random
        // session key set above is the one onDestroy releases.
        isFirstAddImage = true;
        onClickDetailAddImageMailAttachment();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	// Orientation is read from newConfig here rather than from resources, with the same tablet
    	// rule as onCreate.
    	super.onConfigurationChanged(newConfig);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet) {
			setLandscapeLayoutHeight();
		} else {
			setPortraitLayoutHeight();
		}
        LinearLayout previewfooter = (LinearLayout) findViewById(R.id.previewfooter);
        // removeAllViews discards the old footer views and their listeners, so the listeners below
        // are registered again after the footer is re-inflated.
        previewfooter.removeAllViews();

        getLayoutInflater().inflate(R.layout.previewscrollparts, previewfooter);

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
        findViewById(R.id.PrintPreview17).setOnClickListener(this);
        findViewById(R.id.PrintPreview18).setOnClickListener(this);

        // Runs only after the footer has been rebuilt and its listeners restored.
        reGetPrinterData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// セッション情報削除
		V2PrintPreviewSession.releaseInstance(printPreviewSessionKey);

		// 自動切断
		WifiConnectManager wifiConnectManager = null;
		// If the WifiConnectManager constructor throws, the reference stays null and postTerminate
		// is skipped; if only enableAllNetwork throws, the error is logged and postTerminate still
		// runs in finally.
		try {
			wifiConnectManager = new WifiConnectManager(this);
			wifiConnectManager.enableAllNetwork();
		} catch (Exception e) {
			LogUtil.outputStackTrace(getClass().getSimpleName(), e);
		} finally {
			if (wifiConnectManager != null) {
				LogUtil.d(getClass().getSimpleName(), "onDestroy:WifiConnectManager.postTerminate");
				wifiConnectManager.postTerminate();
			}
		}

	}
}

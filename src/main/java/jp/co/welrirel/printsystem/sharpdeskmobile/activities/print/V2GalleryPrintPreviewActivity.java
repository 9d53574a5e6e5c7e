/*
 * Shows the print preview for an image handed over from a gallery as the launching intent's data.
 * onCreate turns that data into a File kept in mPicPath, closing the screen if there is no data or
 * it cannot be parsed, then builds the same layout and settings footer as the file preview. Each
 * create makes a new session key, marks the preview as coming from the gallery and checks gallery
 * permission. onConfigurationChanged rebuilds the footer in place; onDestroy erases the mPicPath
 * file, releases the session and enables all networks again.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

public class V2GalleryPrintPreviewActivity extends V2BasePrintPreviewActivity {


	/**
	 * 画面作成<br/>
	 *
	 * <br/>
	 * <br/>
	 * リソース読み込み-setContentView<br/>
	 * プレビュー画像生成-createImageView<br/>
	 * 設定ボタン押下イベント登録<br/>
	 *
	 *
	 * @param savedInstanceState
	 * @see android.app.Activity#setContentView(int)
	 * @see #createImageView
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the base class has set isOnCreateFinish, nothing below runs, including the intent
		// checks.
		if (super.isOnCreateFinish) return;

		Intent intent = this.getIntent();
		// Without data there is nothing to preview, so the screen closes before any layout is set.
		if (intent.getData()==null) {
			// データがない場合は画面を終了する。
			finish();
			return;
		}

		Uri send_uri = intent.getData();
		URI uri = null;
		try {
			// The Android Uri goes through its string form into a java.net.URI so that a File can
			// be built from it; new File(URI) needs an absolute file: URI, and an unparseable
			// string closes the screen.
			uri = new URI(send_uri.toString());
		} catch (URISyntaxException e) {
			finish();
			return;
		}
		// オリジナルの画像ファイルを保持
		mPicPath = new File(uri);

		// レイアウト設定
		this.setContentView(R.layout.v2previewscroll);
		
		// タイトルバーの設定をする。
		this.setTitle(getString(R.string.printmenue_title));

		// 向きを取得
		int orientation = getResources().getConfiguration().orientation;

		//タブレット判定
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		//向きによって高さを変更する。
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet) {
			// Only a phone in landscape gets the landscape heights; a tablet in either orientation
			// takes the else branch.
			this.setLandscapeLayoutHeight();
		} else {
			this.setPortraitLayoutHeight();
		}

		LinearLayout actionbar = (LinearLayout)findViewById(R.id.previewfooter);
		// The footer is emptied before inflating so it holds exactly one set of the parts buttons.
		actionbar.removeAllViews();
		getLayoutInflater().inflate(R.layout.previewscrollparts, actionbar);

		findViewById(R.id.PrintPreview1).setOnClickListener(this);		//出力部数設定ボタン
		findViewById(R.id.PrintPreview2).setOnClickListener(this);		//用紙サイズ設定ボタン
		findViewById(R.id.PrintPreview3).setOnClickListener(this);		//両面設定ボタン
		findViewById(R.id.PrintPreview4).setOnClickListener(this);		//カラー設定ボタン
		findViewById(R.id.PrintPreview8).setOnClickListener(this);		//プリンタ設定
		findViewById(R.id.PrintPreview9).setOnClickListener(this);		//ファイル一覧へ戻るボタン
		findViewById(R.id.PrintPreview11).setOnClickListener(this);		//設定値クリアボタン
		findViewById(R.id.PrintPreview12).setOnClickListener(this);		//クリップ設定
		findViewById(R.id.PrintPreview13).setOnClickListener(this);		//パンチ穴設定
		findViewById(R.id.PrintPreview14).setOnClickListener(this);		//製本設定
		findViewById(R.id.PrintPreview15).setOnClickListener(this);		//中折り設定
		findViewById(R.id.PrintPreview16).setOnClickListener(this);		//[V2]透かし合成設定
		findViewById(R.id.PrintPreview17).setOnClickListener(this);		//[V2]スタンプ合成設定
		findViewById(R.id.PrintPreview18).setOnClickListener(this);		//[V2]日時合成設定
		findViewById(R.id.addimage).setOnClickListener(this);			//画像追加ボタン
		findViewById(R.id.delimage).setOnClickListener(this);			//画像削除ボタン


		// Unlike the file preview, a new random key is made on every create here, with no saved
		// key read back.
		printPreviewSessionKey = UUID.randomUUID().toString();

		createImageView(true, false);

		isFirstAddImage = true;

        // Set after the image view is created and before checkGalleryPermission runs; no add-image
        // step is opened on this path.
        isFromGallery = true;

        checkGalleryPermission();
	}

	/**
	 * 画面回転対応<br/>
	 * <br/>
	 * <br/>
	 * 必要に応じたViewの表示/非表示<br/>
	 * トレイ情報の再取得<br/>
	 *
	 * @param newConfig
	 * @see #setLandscapeLayoutHeight
	 * @see #setPortraitLayoutHeight
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Runs instead of recreation, so the layout from onCreate stays and only the heights and
        // footer are redone.
        super.onConfigurationChanged(newConfig);

		//タブレット判定
		boolean isTablet = getResources().getBoolean(R.bool.isTablet);

		//向きによって高さを変更する。
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isTablet) {
			this.setLandscapeLayoutHeight();
		} else {
			this.setPortraitLayoutHeight();
		}

		LinearLayout actionbar = (LinearLayout)findViewById(R.id.previewfooter);
		// The old footer views are discarded and new ones inflated, which is why every listener
		// below must be set again.
		actionbar.removeAllViews();
		getLayoutInflater().inflate(R.layout.previewscrollparts, actionbar);

		findViewById(R.id.PrintPreview1).setOnClickListener(this);		//出力部数設定ボタン
		findViewById(R.id.PrintPreview2).setOnClickListener(this);		//用紙サイズ設定ボタン
		findViewById(R.id.PrintPreview3).setOnClickListener(this);		//両面設定ボタン
		findViewById(R.id.PrintPreview4).setOnClickListener(this);		//カラー設定ボタン
		findViewById(R.id.PrintPreview8).setOnClickListener(this);		//プリンタ設定
		findViewById(R.id.PrintPreview9).setOnClickListener(this);		//ファイル一覧へ戻るボタン
		findViewById(R.id.PrintPreview11).setOnClickListener(this);		//設定値クリアボタン
		findViewById(R.id.PrintPreview12).setOnClickListener(this);		//クリップ設定
		findViewById(R.id.PrintPreview13).setOnClickListener(this);		//パンチ穴設定
		findViewById(R.id.PrintPreview14).setOnClickListener(this);		//製本設定
		findViewById(R.id.PrintPreview15).setOnClickListener(this);		//中折り設定
		findViewById(R.id.PrintPreview16).setOnClickListener(this);		//[V2]透かし合成設定
		findViewById(R.id.PrintPreview17).setOnClickListener(this);		//[V2]スタンプ合成設定
		findViewById(R.id.PrintPreview18).setOnClickListener(this);		//[V2]日時合成設定

		// Printer data is fetched again once the footer has been rebuilt.
		reGetPrinterData();
    }

	@Override
    public void onDestroy() {
        super.onDestroy();

		FileControl fileControl = new FileControl();

		// mPicPath is null when onCreate returned before assigning it, for example on missing
		// data, and the erase is then skipped; otherwise directoryErase gets the file's absolute
		// path.
		if(mPicPath != null) {
			// 一時ファイルの削除
			fileControl.directoryErase(mPicPath.getAbsolutePath());
		}

        // The session is released after the file erase, using the key made in onCreate.
        V2PrintPreviewSession.releaseInstance(printPreviewSessionKey);

        WifiConnectManager wifiManager = null;
        // If the WifiConnectManager constructor throws, wifiManager stays null and postTerminate
        // is skipped; if only enableAllNetwork throws, the error is logged and postTerminate still
        // runs.
        try {
            // wifi接続Manager初期化
            wifiManager = new WifiConnectManager(this);
            // ネットワーク復帰
            wifiManager.enableAllNetwork();
        } catch (Exception e) {
            LogUtil.outputStackTrace(this.getClass().getSimpleName(), e);
        } finally {
            // receiverの解除
            if ( wifiManager != null ){
               LogUtil.d(getClass().getSimpleName(), "onDestroy:WifiConnectManager.postTerminate");
               wifiManager.postTerminate();
            }
        }
	}
}

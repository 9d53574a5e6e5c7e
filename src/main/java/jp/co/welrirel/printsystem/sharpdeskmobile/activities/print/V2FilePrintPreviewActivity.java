/*
 * Shows the print preview for files chosen inside the app, building on the shared base preview
 * activity. onCreate sets the layout and sizes it by orientation. It then fills the footer with
 * the settings buttons, all handled by this activity as click listener, creates the image view
 * and, on a fresh start only, calls onClickDetailAddImageFile. A session key identifies the
 * preview session; it is made once, kept across recreation through the saved state, and released
 * in onDestroy. onConfigurationChanged rebuilds the footer in place, and onDestroy also asks
 * WifiConnectManager to enable all networks again.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

public class V2FilePrintPreviewActivity extends V2BasePrintPreviewActivity {

	/**
	 * 画面作成
	 * <p>Class and Method List
	 * <p>--onCreate
	 *  @see jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2BasePrintPreviewActivity#onCreate(android.os.Bundle)
	 *  @see #setLandscapeLayoutHeight
	 *  @see #setPortraitLayoutHeight
	 *  @see #createImageView(boolean, boolean)
	 *  @see #onClickDetailAddImageFile()
	 *
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the base class has set isOnCreateFinish, return at once and skip all layout, listener
		// and session setup below.
		if (super.isOnCreateFinish) return;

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
			// Only a phone in landscape gets the landscape heights; a tablet turned sideways still
			// takes the else branch and uses the portrait heights.
			this.setLandscapeLayoutHeight();
		} else {
			this.setPortraitLayoutHeight();
		}

		LinearLayout actionbar = (LinearLayout)findViewById(R.id.previewfooter);
		// The footer is emptied before inflating so it holds exactly one set of the parts buttons.
		actionbar.removeAllViews();
		getLayoutInflater().inflate(R.layout.previewscrollparts, actionbar);

		// Every button shares this activity as its listener; the freshly inflated footer views
		// have none until set here.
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

		// A first launch gets a new random key; after recreation the key written by
		// onSaveInstanceState is read back, so the screen keeps the same session key.
		if(savedInstanceState == null) {
			printPreviewSessionKey = UUID.randomUUID().toString();
		} else {
			printPreviewSessionKey = savedInstanceState.getString("printPreviewSessionKey");
		}

		createImageView(true, false);

		isFirstAddImage = true;

		//画像ファイルの一覧表示
		if(savedInstanceState == null) {
			// Skipped after recreation so the add-image step is not opened a second time.
			this.onClickDetailAddImageFile();		
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Written under the same name onCreate reads, so a recreated screen keeps its session key.
		outState.putString("printPreviewSessionKey", printPreviewSessionKey);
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
        // Runs instead of recreation, so the layout set in onCreate stays and only the heights and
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
		// The old footer views are discarded and new ones inflated, which is why each listener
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
        // Releases the session tied to this screen's key after the base teardown has run.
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

/*
 * Shows a browser screen and turns the displayed page into numbered JPEG page images plus an HTML
 * file listing them, which are returned to the caller. The first address comes from the launching
 * intent. The user can move back and forward or type a new address, and each navigation shows a
 * wait dialog while a worker thread briefly blocks NFC acceptance. Printing works in stages: it
 * asks the page for its width through a JavaScript bridge, zooms out fully, and waits a second. It
 * then draws the whole WebView into one bitmap on the UI thread, saves it, and cuts it into slices
 * with the page's aspect ratio. In append mode the new pages continue the numbering of those
 * already in the given folder. Default network auto-switching is turned off for the life of the
 * screen and restored in onDestroy.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;

// Activity that displays web page
public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {

	public static final String web_url = "http://www.google.com/";

	/** 印刷プレビューからのリクエストコード */
	private static final int PRINT_PREVIEW = 8083;

	/**
	 * Built when the activity is constructed on the main thread, so worker threads use it to run
	 * UI work and alert dialogs there.
	 */
	private final Handler mHandler = new Handler();

	/** スキャンデータフォルダパス */
	private String addPath;

	/** 新規追加フラグ */
	private boolean isNewAdd = true;

	/** URL受信画面から来たかどうかのフラグ */
	private boolean isUrlReceive = false;
	
	/** HTMLコンテンツの横幅 */
	private int webviewContentWidth = 0;

	/** 元のデフォルトネットワークの自動切り替え設定 */
	private boolean beforeAutoSwitchDefaultNetwork = false;

	// 画面作成
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// WebViewのページ全体を描画できるようにする
		WebView.enableSlowWholeDocumentDraw();

		// ウィンドウタイトルに読み込み状態を表示可能にする
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// Inflating the layout creates the WebView, so this follows the whole-document-draw switch
		// and the window feature request, both of which must come before it.
		setContentView(R.layout.webview);

		// タイトル設定
		setTitle(getString(R.string.webprint_title));
		
		// This is the default result; the back key in add or receive mode replaces it with
		// RESULT_CANCELED, and a finished print replaces it with the preview file URI.
		setResult(RESULT_OK);

		// デフォルトネットワークの自動切替を無効にする(onDestroyで元に戻す)
		NetworkManager mNetworkManager = NetworkManager.getInstance();
		// Remembers the previous setting so that onDestroy re-enables auto-switching only if this
		// screen turned it off.
		this.beforeAutoSwitchDefaultNetwork = mNetworkManager.isAutoSwitchDefaultNetwork();
		if (this.beforeAutoSwitchDefaultNetwork) {
			mNetworkManager.setAutoSwitchDefaultNetwork(false);
		}

		// Webページ読込設定
		final WebView webview = (WebView)findViewById(R.id.WebView);

		final WebViewClient client = new WebViewClient(){

			@Override
			//Webページ読み込み開始時
			public void onPageStarted(WebView view,String url,Bitmap favicon){
				super.onPageStarted(view,url,favicon);

				// Mirrors the address actually being loaded, including redirects, and selects it
				// so that typing replaces it.
				EditText editText_url = (EditText)findViewById(R.id.urlbar);
				editText_url.setText(url);
				editText_url.selectAll();

				//タイトルプログレスバーレイアウトを表示
				setProgressBarVisibility(true);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			//Webページ読み込み終了時
			public void onPageFinished(WebView view,String url){
				super.onPageFinished(view,url);

				/**	戻るボタン 進むボタン制御  start   */
				View btnWebviewBack = findViewById(R.id.WEBVIEW_BACK);
				// Both buttons are disabled on every navigation request and enabled again here
				// from the WebView's history once the page has loaded.
				btnWebviewBack.setEnabled(webview.canGoBack());

				View btnWebviewNext = findViewById(R.id.WEBVIEW_NEXT);
				btnWebviewNext.setEnabled(webview.canGoForward());
				/**  戻るボタン 進むボタン制御 end   */

				//フォーカスを画面外に移してキーボードを非表示
				webview.requestFocus(View.FOCUS_DOWN);
				InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(findViewById(R.id.urlbar).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		};

		//クライアント設定
		webview.setWebViewClient(client);

		// Webviewクライアント生成
		WebChromeClient wvcc = new WebChromeClient() {
					// ロード状態をプログレスバーに反映させる
					@Override
					public void onProgressChanged(WebView view, int progress) {
					// プログレスの値を設定しウィンドウタイトルに表示させる
					Activity activity = WebViewActivity.this;
					// The window progress scale runs from 0 to 10000 and the WebView reports 0 to
					// 100, so a value of 45 becomes 4500.
					activity.setProgress(progress * 100);

					// 全て読み込まれた場合のみ終了
					if (100 == progress) {
						activity.setProgressBarVisibility(false);
						}
					}
				};
		//ChromeClientセット
		webview.setWebChromeClient(wvcc);

		//ズームコントロール表示
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setVerticalScrollbarOverlay(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Registers the bridge under the name HTMLOUT, which the javascript: URL run in the print
		// flow calls to report the page width.
		webview.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");

		final View webviewBack = findViewById(R.id.WEBVIEW_BACK);
		webviewBack.setOnClickListener(WebViewActivity.this);

		final View webviewNext = findViewById(R.id.WEBVIEW_NEXT);
		webviewNext.setOnClickListener(this);

		//印刷ボタン
		final View web_print = findViewById(R.id.WEBVIEW_PRINT);
		web_print.setOnClickListener(this);

		//URLバーにURLセット
		final EditText editText_url = (EditText)findViewById(R.id.urlbar);
		// The launching intent must carry a data URI; its text becomes the address that
		// onClickDetailGoBtnWait loads below.
		editText_url.setText(this.getIntent().getData().toString());

		//新規追加、追加フラグを取得
		addPath = this.getIntent().getStringExtra("ADDFILEPATH");
		// Without these extras the screen starts a new folder (NEWADDFLG true) and is not in
		// URL-receive mode.
		isNewAdd = this.getIntent().getBooleanExtra("NEWADDFLG", true);
		isUrlReceive = this.getIntent().getBooleanExtra("URLRECEIVE", false);

		//URLバーのページを読み込み
		onClickDetailGoBtnWait();

	}

	// end onCreate

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 自動切り替え設定を元に戻す
		NetworkManager mNetworkManager = NetworkManager.getInstance();
		if (this.beforeAutoSwitchDefaultNetwork) {
			mNetworkManager.setAutoSwitchDefaultNetwork(true);
		}
	}
	
	//KeyEvent変換
	@Override
	public boolean dispatchKeyEvent(KeyEvent key) {

		// When adding to an existing job or coming from URL receive, Back returns to the caller as
		// cancelled; otherwise Back jumps to the print menu. In both modes Enter loads the address
		// bar. Each key acts on ACTION_UP, and its ACTION_DOWN is consumed so the default handling
		// never sees half a key press.
		if (!isNewAdd || isUrlReceive) {

			int keyaction = key.getKeyCode();
			if (keyaction == KeyEvent.KEYCODE_BACK) {
				if (key.getAction() == KeyEvent.ACTION_UP) {
					// Hands the launching intent back unchanged with a cancelled result, so the
					// caller keeps its earlier state.
					setResult(RESULT_CANCELED, getIntent());

					WebViewActivity.this.finish();

					return true;
				}
				if (key.getAction() == KeyEvent.ACTION_DOWN) {
					return true;
				}
			} else if (keyaction == KeyEvent.KEYCODE_ENTER) {
				if (key.getAction() == KeyEvent.ACTION_UP) {
					onClickDetailGoBtnWait();
					//キーボードを非表示
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(findViewById(R.id.urlbar).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


					return true;
				}
				if (key.getAction() == KeyEvent.ACTION_DOWN) {
					return true;
				}
			}
			return super.dispatchKeyEvent(key);

		} else {
			//ＴＯＰに戻る
			int keyaction = key.getKeyCode();
			if(keyaction == KeyEvent.KEYCODE_BACK){
				if(key.getAction() == KeyEvent.ACTION_UP){

					// Together, CLEAR_TOP and SINGLE_TOP reuse the print menu instance if it is in
					// the task and finish the activities above it, this one included.
					Intent intent = new Intent(WebViewActivity.this, PrintMenueActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);


					return true;
				}
				if(key.getAction() == KeyEvent.ACTION_DOWN){
					return true;
				}
			}else if(keyaction == KeyEvent.KEYCODE_ENTER){
				if(key.getAction() == KeyEvent.ACTION_UP){
					onClickDetailGoBtnWait();

					//キーボードを非表示
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(findViewById(R.id.urlbar).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


					return true;
				}
				if (key.getAction() == KeyEvent.ACTION_DOWN) {
					return true;
				}
			}
			return super.dispatchKeyEvent(key);
		}
	}

	// オプションメニュー作成時に呼ばれる
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is ever shown on this screen.
		return false;
	}

	// オプションメニュー表示直前に呼ばれる
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	// ボタン押下時に呼び出される
	@Override
	public void onClick(View viewBase) {

		// 連打防止
		List<View> disabledViews = Common.getViewsAndSetClickableFalse(this, new Integer[]{
				R.id.WEBVIEW_BACK,
				R.id.WEBVIEW_NEXT,
				R.id.WEBVIEW_PRINT
		});
		// The three buttons are made unclickable before the action runs, and the returned list is
		// handed to Common.setClickableTrueDelay to enable them again later, so rapid taps do not
		// start two loads or two prints.
		onClickDetail(viewBase);
		// disabledViews情報を使ってビューを有効にする
		Common.setClickableTrueDelay(disabledViews);
	}

	private void onClickDetail(View viewBase) {
		switch (viewBase.getId()){
		case R.id.WEBVIEW_BACK:
			onClickDetailBack();
			break;
		case R.id.WEBVIEW_NEXT:
			onClickDetailNext();
			break;
		case R.id.WEBVIEW_PRINT:
			onClickDetailPreviewPrintWait();
			break;
		}
	}

	private void onClickDetailBack() {

		WebView wv = (WebView) findViewById(R.id.WebView);
		if (wv.canGoBack()){
			wv.goBack();
		}

		// Both buttons stay disabled until onPageFinished sets them again from the history of the
		// page just reached.
		View btnWebviewBack = findViewById(R.id.WEBVIEW_BACK);
		btnWebviewBack.setEnabled(false);
		View btnWebviewNext = findViewById(R.id.WEBVIEW_NEXT);
		btnWebviewNext.setEnabled(false);
	}

	private void onClickDetailNext() {

		WebView wv = (WebView) findViewById(R.id.WebView);
		if (wv.canGoForward()){
			wv.goForward();
		}

		View btnWebviewBack = findViewById(R.id.WEBVIEW_BACK);
		btnWebviewBack.setEnabled(false);
		View btnWebviewNext = findViewById(R.id.WEBVIEW_NEXT);
		// Same as the Back case: onPageFinished decides again which buttons are usable.
		btnWebviewNext.setEnabled(false);
	}

	private void onClickDetailPreviewPrintWait() {

		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(this.getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();

		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		// View情報を取得(getContentHeightの更新をバックグランドで実行できないため)
		final WebView view = (WebView) findViewById(R.id.WebView);
		
		// Cleared before asking the page, so a width from an earlier page cannot remain; if no
		// callback arrives, the render falls back to the view width.
		webviewContentWidth = 0;
		view.post(new Runnable() {
			public void run() {
				// The script passes the scrollWidth of each html element to the bridge, which
				// keeps the largest value.
				view.loadUrl("javascript:var htmls = document.getElementsByTagName('html');for(var i = 0;i < htmls.length;i++){window.HTMLOUT.getContentWidth(htmls[i].scrollWidth);};");
			}
		});
		
		// 最小倍率までズームアウトする
		while(view.zoomOut());

		// The loop above zooms out until zoomOut returns false, at the minimum scale. This thread
		// then waits one second so the width callback and the zoom can take effect before
		// rendering, with NFC acceptance blocked meanwhile and restored only if this call blocked
		// it.
		new Thread(new Runnable() {
			@Override
			public void run() {

				//NFC受付禁止
				boolean beforeDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				if (!beforeDenyNfc) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// 特に処理無し
				}

				// This call only posts the rendering to the WebView and returns, so the finally
				// block and the dialog dismissal below run right after the post, not after the
				// render.
				WebViewActivity.this.onClickDetailPreviewPrint();

				} finally {
					// NFC受付許可
					if (!beforeDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}

				// 進捗ダイアログ破棄
				pDialog.dismiss();
			}
		}).start();
	}

	private void onClickDetailPreviewPrint() {

		final WebView view = (WebView)findViewById(R.id.WebView);

		//プレビュー印刷のための内部処理は全てハンドラで実行するため、ここではハンドラのキック処理のみ実行
		view.post(new Runnable() {
			public void run() {
				// Content height is in page units, so multiplying by the current scale gives drawn
				// pixels. Example: a width of 1080 gives a page height of (int)(1080 × 1.41421) =
				// 1527; a scaled height of 4000 gives 4000/1527 = 2 with remainder 946, so 3 pages
				// and a bitmap 4581 pixels tall.
				int scaledHeight = (int) (view.getContentHeight() * view.getScale());
				int scaledWidth = (webviewContentWidth == 0) ? view.getWidth() : (int) (webviewContentWidth * view.getScale());
				
				// 印刷対象の用紙サイズを決める
				int intPPWidth = scaledWidth;
				int intPPHeight = (int) (intPPWidth * Math.sqrt(2));	// A判（ISO）用紙の縦横比

				int intPageCount = scaledHeight / intPPHeight + ((scaledHeight % intPPHeight == 0) ? 0 : 1);
				int intNewBitmapHeight = intPPHeight * intPageCount;

				Bitmap wbimagebmp = null;
				try {
					// ARGB_4444 takes half the memory of ARGB_8888. A zero size throws
					// IllegalArgumentException, and both that and running out of memory end with
					// the too-large message.
					wbimagebmp = Bitmap.createBitmap(scaledWidth, intNewBitmapHeight, Bitmap.Config.ARGB_4444);
				} catch (Exception e) {
					showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_TOOLARGE_ERR));
					return;
				} catch (OutOfMemoryError e) {
					showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_TOOLARGE_ERR));
					return;
				}

				Canvas c = new Canvas(wbimagebmp);
				//JPEGでは透過処理が出来ないため白色で埋める
				c.drawColor(Color.WHITE);
				
				// Thanks to enableSlowWholeDocumentDraw this draws the whole document, not only
				// the visible part; the padding below the content stays white.
				view.draw(c);

				//境界線を描画
				Paint paint = new Paint();
				paint.setStrokeWidth(1);//幅
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);
				// The frame covers only the content area, not the white padding added to fill the
				// last page.
				c.drawRect(0f, 0f, scaledWidth, scaledHeight, paint);


				ArrayList<String> arrImgFileList = new ArrayList<String>();

				FileOutputStream os = null;
				Bitmap bmp = null;
				String top_path = null;

				try {

					// A new folder named after the current time in milliseconds is used only in
					// new-add mode; append mode switches to addPath.
					String strDirName = Long.toString(Calendar.getInstance().getTimeInMillis()) + "/";
					String strDirPath = PathConstants.DIR_SCANDATA_TEMP + strDirName;
					File fileFolder = new File(strDirPath);
					//総画像数
					int allpage =0;
					// Append mode lists preview_001.jpg upward until the first missing number, up
					// to 999 files, so the new pages continue the numbering. Example: if 001 and
					// 002 exist, allpage is 2 and the next page is 003. addPath is used as a
					// prefix, so it must end with a separator.
					if (isNewAdd == false) {
						//フォルダの中身を取得
						strDirPath = addPath;

						for (int i = 0; i < 999; i++) {
							String filename = strDirPath + String.format("preview_%s.jpg", (i + 1 < 10) ? ("00" + Integer.toString(i + 1)) : ((i + 1 < 100) ? ("0" + Integer.toString(i + 1)) : Integer.toString(i + 1)));
							File fPath = new File(filename);

							//既存ページをリストに追加
							if (!fPath.exists()) break;
							arrImgFileList.add(filename);
							allpage = allpage + 1;
						}

					} else {
						//出力フォルダを作成、または空にする
						if (fileFolder.exists() == false) {
							// A new folder is created, or an existing one is emptied, so only this
							// render's pages end up in it.
							FileControl.makeDir(fileFolder);
						} else {
							FileControl.emptyDirectory(fileFolder);
						}
					}

					// One column, so each page slice spans the full bitmap width.
					int separateMax = 1;

					bmp = wbimagebmp;
					int w = bmp.getWidth();
					int h = bmp.getHeight();
					int bmp_split_width = w / separateMax;
					int bmp_split_height = intPPHeight;
					// The full image goes to preview.jpg and is reopened with a region decoder, so
					// only one page slice is held in memory at a time; the finally block deletes
					// this file.
					top_path = strDirPath + "preview.jpg";


					os = new FileOutputStream(top_path);
					wbimagebmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
					// The large bitmap is freed before decoding starts, to make room for the
					// slices.
					wbimagebmp.recycle();
					wbimagebmp = null;
					os.close();
					os = null;

					System.gc();
					BitmapRegionDecoder decoder = null;
					BitmapFactory.Options options = null;
					decoder = BitmapRegionDecoder.newInstance(top_path, true);
					wbimagebmp = null;
					String filename = "";
					Rect rect = null;
					for (int j = 0; j < separateMax; j++) {
						int x = 0;
						int y = 0;

						if (x + bmp_split_width > w) {
							bmp_split_width = w-x;
						}

						for (int i = 0; i < intPageCount; i++) {
							// Incremented before the name is built, so numbering starts right
							// after the counted existing pages.
							allpage++;
							y = i * bmp_split_height;

							// 最終ページは画像の下端までに収める
							int split_height = bmp_split_height;
							if (y + bmp_split_height > h) {
								split_height = h - y;
							}

							rect = new Rect(x, y, x + bmp_split_width, y + split_height);

							try {
								// If decoding with null options throws NullPointerException, it is
								// retried with explicit ARGB_4444 options.
								wbimagebmp = decoder.decodeRegion(rect, null);

							} catch (NullPointerException e) {
								options = new BitmapFactory.Options();
								options.inPreferredConfig = Bitmap.Config.ARGB_4444;
								wbimagebmp = decoder.decodeRegion(rect, options);
							}
							// Three-digit zero padding matches the names the append loop looks
							// for, e.g. page 7 becomes preview_007.jpg.
							String pageStr = (allpage < 10) ? ("00" + Integer.toString(allpage)) : ((allpage < 100) ? ("0" + Integer.toString(allpage)) : Integer.toString(allpage));
							filename = String.format(strDirPath + "preview_%s.jpg", pageStr);

							os = new FileOutputStream(filename);
							wbimagebmp.compress(Bitmap.CompressFormat.JPEG, 100, os);
							wbimagebmp.recycle();
							wbimagebmp = null;
							os.close();
							os = null;

							System.gc();
							arrImgFileList.add(filename);
						}
					}
					decoder.recycle();


					//htmlファイルの作成
					String file_Path;
					file_Path = strDirPath + "preview.html";
					

					// The HTML lists existing pages before the new ones; any non-zero result
					// counts as failure and leaves the screen open.
					int intResult = CreateHtml.createHtmlFileForSplit(file_Path, arrImgFileList);
					if (intResult != 0) {
						showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_MAKE_ERR));
						return;
					}

					//Activity復帰処理
					Intent paramIntent = WebViewActivity.this.getIntent();
					// The caller receives the file URI of preview.html in the result intent with
					// RESULT_OK.
					paramIntent.setData(Uri.fromFile(new File(file_Path)));
					WebViewActivity.this.setResult(RESULT_OK,paramIntent);

					WebViewActivity.this.finish();

				} catch (Exception e) {
					showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_MAKE_ERR));
					return;
				} catch (OutOfMemoryError e) {
					showSimpleAlertDialog(WebViewActivity.this.getString(R.string.MSG_WEB_TOOLARGE_ERR));
					return;
				} finally {
					// Runs on every path, success included, so only the page slices and the HTML
					// stay in the folder.
					if (top_path != null) {
						try {
							FileControl.delete(new File(top_path));
						} catch (IOException e2) {
							// 後始末処理なので何もしない
						}
					}

					// bmp and the first wbimagebmp are the same bitmap, so the isRecycled checks
					// keep it from being recycled twice.
					if (wbimagebmp != null && !wbimagebmp.isRecycled()) {
						wbimagebmp.recycle();
						wbimagebmp = null;
					}

					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
						bmp = null;
					}
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							// 後始末処理なので何もしない
						}
					}
				}
			}
		});
	}

	/**
	 * Shows a wait dialog and, after 500 ms on a worker thread with NFC acceptance blocked, passes
	 * the dialog to onClickDetailGoBtn, which loads the page and dismisses it.
	 */
	private void onClickDetailGoBtnWait() {
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(this.getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();

		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {

				//NFC受付禁止
				boolean beforeDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				if (!beforeDenyNfc) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// 特に処理無し
				}

				WebViewActivity.this.onClickDetailGoBtn(pDialog);

				} finally {
					// NFC受付許可
					if (!beforeDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}

			}
		}).start();
	}

	private void onClickDetailGoBtn(final ProgressDialog pDialog) {
		// Called from the worker thread, so the view work is posted to the main thread through the
		// handler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final WebView wv = (WebView) findViewById(R.id.WebView);
				final EditText editText_url = (EditText) findViewById(R.id.urlbar);

				wv.post(new Runnable() {
					public void run() {
						String url = editText_url.getText().toString();

						// http://が含まれていない場合付与する
						if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
							url = "http://" + url;
						}

						wv.loadUrl(url);
					}
				});

				// 戻る、進むボタンを無効化
				View btnWebviewBack = findViewById(R.id.WEBVIEW_BACK);
				// Disabled until onPageFinished enables them from the new page's history.
				btnWebviewBack.setEnabled(false);
				View btnWebviewNext = findViewById(R.id.WEBVIEW_NEXT);
				btnWebviewNext.setEnabled(false);

				pDialog.dismiss();
			}
		});
	}

	private void showSimpleAlertDialog(final String msg) {
		// Posted through the handler so it can be called from the UI thread or from a worker
		// thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Common.showSimpleAlertDialog(msg, WebViewActivity.this);
			}
		});
	}
	
	private class JavaScriptInterface {
		
		@JavascriptInterface
		public void getContentWidth(final String width) {
			if (width != null) {
				int intWidth = Integer.parseInt(width);
				if (intWidth > webviewContentWidth) {
					webviewContentWidth = intWidth;
				}
			}
		}
		
	}
	
}

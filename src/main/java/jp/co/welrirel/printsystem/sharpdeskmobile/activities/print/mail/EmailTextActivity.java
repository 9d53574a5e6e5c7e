/*
 * Shows a received mail's body in a WebView and offers three actions: reveal embedded images, open
 * the attachment screen, or turn the rendered page into print preview images. Each action opens a
 * progress dialog and does the ReceiveMailWrapper work on a worker thread while the NFC deny flag
 * is raised, then posts the UI update to the main thread through mHandler. The body HTML is
 * written to preview.html in the cache directory and loaded as a file URL. For preview printing,
 * the page is drawn into one tall bitmap, saved as JPEG, cut into page-sized slices, and an HTML
 * index of the slices is returned to the caller as result data.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * メールメッセージの閲覧を行うWebView表示画面
 */
public class EmailTextActivity extends AppCompatActivity implements View.OnClickListener {

	/** 添付ファイル表示画面の起動に使用するリクエストコード */
	private static final int VIEW_MAILATTACHMENT = 8084;

	/**
	 * Process-wide holder of the open message, shared with the other mail screens; its cancel flag
	 * is the only link between each dialog's cancel button and the worker thread.
	 */
	private final ReceiveMailWrapper mailWrapper = ReceiveMailWrapper.getInstance();
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted to it
	 * runs on the UI thread; the workers use it to touch views.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Directory from the ADDFILEPATH extra; used as the preview output directory, and passed to
	 * the attachment screen, only when isNewAdd is false.
	 */
	private String addPath;

	/**
	 * Set from getMessageHtml's result and applied to the ViewImage button each time a page
	 * finishes loading.
	 */
	private boolean viewImageEnabled = false;

	/**
	 * From the NEWADDFLG extra, default true; true writes previews to a fresh timestamp directory,
	 * false appends after the preview_NNN.jpg files already in addPath.
	 */
	private boolean isNewAdd = true;

	/** WebViewのコンテンツの横幅 */
	private volatile int webviewContentWidth = 0;

	/**キャンセルフラグ*/
	private boolean isCancel = false;

	/**メッセージ本文が不正のフラグ*/
	private boolean isErrorViewMail = false;

	/**
	 * Removes the four mail temp directories; an IOException is ignored so the remaining deletions
	 * and teardown still happen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			FileControl.delete(new File(PathConstants.DIR_MAILTEMP_HOME));
			FileControl.delete(new File(PathConstants.DIR_SCANDATA_MAILTEMP_));
			FileControl.delete(new File(PathConstants.DIR_MAILTEMPBACKUP_HOME));
			FileControl.delete(new File(PathConstants.DIR_SCANDATA_MAILTEMPBACKUP_));
		}catch(IOException e){
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must run before any WebView is created; it lets webView.draw render the whole document
        // instead of only the visible part, which the preview print capture relies on.
        WebView.enableSlowWholeDocumentDraw();

		setContentView(R.layout.emailtext);
		setTitle(getString(R.string.emailtext_title));

		// Default result; the back key, the unsupported-mail dialog and cancellation replace it
		// with other codes.
		setResult(RESULT_OK);

		final WebView webview = (WebView) findViewById(R.id.WebView);
		findViewById(R.id.ViewImage).setOnClickListener(this);
		findViewById(R.id.PreviewPrint).setOnClickListener(this);
		findViewById(R.id.ViewMailAttachment).setOnClickListener(this);

		// Runs after the view is attached, so it can finish after onCreateDetailWait has started;
		// addPath and isNewAdd are read only by later button actions, which come after this runs.
		webview.post(new Runnable() {
			public void run() {
				webview.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						// The image button stays disabled while any page loads and is restored
						// from viewImageEnabled when loading ends.
						findViewById(R.id.ViewImage).setEnabled(false);
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						findViewById(R.id.ViewImage).setEnabled(viewImageEnabled);
					}
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Consumes every navigation request, so links in the mail never leave
						// preview.html.
						return true;
					}
				});
				// 組み込みズームコントロールを有効化
				webview.getSettings().setBuiltInZoomControls(true);
				// メール本文の表示中はJavascriptを無効化（コンテンツ幅の取得時のみ有効化する）
				webview.getSettings().setJavaScriptEnabled(false);
				// 縦スクロールバーをオーバーレイ表示
				webview.setVerticalScrollbarOverlay(true);

                // Plugin（Flash等）を有効化
                webview.getSettings().setPluginState(WebSettings.PluginState.ON);
                // Content プロバイダを許可
                webview.getSettings().setAllowContentAccess(true);
                // File System のアクセスを有効化
                webview.getSettings().setAllowFileAccess(true);

                // 画像表示を有効化
                webview.getSettings().setLoadsImagesAutomatically(true);

                // ネットワーク画像の読み込み無効化
                webview.getSettings().setBlockNetworkImage(true);

                //キャッシュを使用しない
                webview.clearCache(false);
                // Both the plain and the image body are written to the same preview.html path;
                // bypassing the cache makes each loadUrl read the file again.
                webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // コンテンツ幅を Javascriptから取得するためのインターフェースを追加
                webview.addJavascriptInterface(new JavaScriptInterface(), "HTMLOUT");

				//プロファイル情報
				String profileName = getString(R.string.profilesearch1st);
				// The profile's showButtonName setting chooses between labelled buttons and blank
				// buttons with a fixed height of 50 pixels.
				ProfileData pData = new ProfileData(getSharedPreferences("SharpdeskM", MODE_PRIVATE), profileName);
				if (pData.getshowButtonName() == true) {
					((Button) findViewById(R.id.ViewImage)).setText(R.string.emailtext_viewimage);
					((Button) findViewById(R.id.PreviewPrint)).setText(R.string.emailtext_previewprint);
					((Button) findViewById(R.id.ViewMailAttachment)).setText(R.string.emailtext_viewmailattachment);
				} else {
					((Button) findViewById(R.id.ViewImage)).setText("");
					((Button) findViewById(R.id.PreviewPrint)).setText("");
					((Button) findViewById(R.id.ViewMailAttachment)).setText("");
					((Button) findViewById(R.id.ViewImage)).setHeight(50);
					((Button) findViewById(R.id.PreviewPrint)).setHeight(50);
					((Button) findViewById(R.id.ViewMailAttachment)).setHeight(50);
				}
				// Extras from the launching screen.
				Intent parentIntent = getIntent();

				addPath = parentIntent.getStringExtra("ADDFILEPATH");
				isNewAdd = getIntent().getBooleanExtra("NEWADDFLG", true);
			}
		});
		// Starts loading the mail body immediately, in parallel with the posted setup above.
		onCreateDetailWait();
	}

	/**
	 * Cancel only raises the wrapper flag; the worker notices it after getMessageHtml returns,
	 * sets isCancel and dismisses, and the dismiss listener then finishes with RESULT_CANCELED.
	 */
	private void onCreateDetailWait() {
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// isCancel is set only on the cancel path, so a normal dismissal leaves the screen
				// open.
				if(isCancel == true){
					Intent intent = getIntent();
					setResult(RESULT_CANCELED,intent);
					finish();
				}
			}
		});
		// A null listener only creates the button; its real click handler is attached after show,
		// because getButton returns the button only once the dialog is shown.
		pDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), (DialogInterface.OnClickListener) null);
		pDialog.show();
		final Button btnCancel = pDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The button is disabled after one press so the flag is not raised repeatedly.
				mailWrapper.setIsCancel(true);
				btnCancel.setEnabled(false);
			}
		});

		new Thread(new Runnable(){
			public void run(){
				// The previous NFC deny state is kept so this thread restores the flag only if it
				// was the one that raised it.
				boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
				if(!isNfcDeny){
			    	NFCAcceptedDialogActivity.setDenyNfc(true);
			    }
				try{
					// Both cancel flags are cleared first so an earlier cancellation does not
					// abort this load.
					isCancel = false;
					mailWrapper.setIsCancel(false);
					onCreateDetail(pDialog);
				}finally{
					if(!isNfcDeny){
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
			}
		}).start();
	}

	/**
	 * Runs on the worker thread; fetches the body HTML without images, then hands the result to
	 * the UI thread.
	 */
	private void onCreateDetail(final ProgressDialog pDialog) {
		final int ret; {
			final StringBuilder stb = new StringBuilder();

			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			Point point = Common.GetHardwareSize(this.getWindowManager());
			// The viewport width is the shorter screen side in scaled-density units; for example,
			// 1080x2340 px at scaledDensity 3.0 gives 360 and 780, so 360 is set.
			int minWidth = (int)(point.x/metrics.scaledDensity);
			int minHeight = (int)(point.y/metrics.scaledDensity);

			if(minWidth < minHeight){
				mailWrapper.setViewPortWidth(minWidth);
			}else{
				mailWrapper.setViewPortWidth(minHeight);
			}

			// The int result drives everything below: -2 ends the screen with the unsupported-mail
			// dialog, other negatives show an error, a positive value enables the image button and
			// zero leaves it disabled.
			ret = mailWrapper.getMessageHtml(getApplicationContext(), false, stb);

			// Cancellation is checked only after the fetch returns; the dismissal triggers the
			// listener that finishes the activity.
			if(mailWrapper.getIsCancel()){
				isCancel = true;
				pDialog.dismiss();
				return;
			}

			viewImageEnabled = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try{
						final WebView webview = (WebView) findViewById(R.id.WebView);

						if (ret < 0) {
							findViewById(R.id.ViewImage).setEnabled(false);
							findViewById(R.id.PreviewPrint).setEnabled(false);
							findViewById(R.id.ViewMailAttachment).setEnabled(false);
							// The unsupported-mail dialog's OK button finishes with
							// RESULT_CANCELED.
							if(ret == -2){
								pDialog.dismiss();

								showSimpleAlertEndDialog(getString(R.string.MSG_MAIL_NOTSUPPORT_ERR));
							}else{
								// Marks the screen so the back key returns RESULT_FIRST_USER
								// instead of RESULT_CANCELED.
								isErrorViewMail = true;

								showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETMESSAGE_ERR));
								pDialog.dismiss();
							}
							return;
						} else if (ret > 0) {
							viewImageEnabled = true;
						} else {
							viewImageEnabled = false;
						}

						// The same file is overwritten by onClickDetailViewImage.
						final String htmlPath = getCacheDir().getAbsolutePath()+"/preview.html";

						OutputStreamWriter osw = null;
						try {
							// The file is opened with append false, so earlier content is
							// replaced, and written as UTF-8.
							osw = new OutputStreamWriter(new FileOutputStream(htmlPath, false), "UTF-8");
							osw.write(stb.toString());
							osw.close();
							// Loading is queued on the WebView so it runs after the file is
							// complete.
							webview.post(new Runnable(){
								public void run(){
									webview.loadUrl(new File(htmlPath).toURI().toString());
								}
							});
							// The image button stays off until onPageFinished applies
							// viewImageEnabled; the attachment button is enabled only when the
							// message has at least one attachment.
							findViewById(R.id.ViewImage).setEnabled(false);
							findViewById(R.id.ViewMailAttachment).setEnabled(existsMailAttachment());
						} catch (IOException e) {
							showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETMESSAGE_ERR));
							findViewById(R.id.ViewImage).setEnabled(false);
							findViewById(R.id.PreviewPrint).setEnabled(false);
							findViewById(R.id.ViewMailAttachment).setEnabled(false);
							viewImageEnabled = false;
						} finally {
							if (osw != null) {
								try {
									osw.close();
								} catch (IOException e) {
								}
							}
						}
						pDialog.dismiss();
					}catch(Throwable th){
						throw th;
					}
				}
			});
		}
	}

	/**
	 * True only when the wrapper reports one or more attachment files.
	 */
	private boolean existsMailAttachment() {
		if (this.mailWrapper.getAttachmentFileCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
     * アラートダイアログを表示する
     * @param msg ラベル
     */
    private void showSimpleAlertDialog(final String msg) {
    	// Posting through mHandler lets worker threads call this safely from off the UI thread.
    	mHandler.post(new Runnable(){
			@Override
			public void run() {
				Common.showSimpleAlertDialog(msg, EmailTextActivity.this);
			}
    	});
    }

	/**
	 * Not cancellable; the only way out is OK, which finishes the screen with RESULT_CANCELED.
	 */
	private void showSimpleAlertEndDialog(final String msg){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(EmailTextActivity.this);
				builder.setMessage(msg);
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.ok_msg),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = getIntent();
						setResult(RESULT_CANCELED,intent);
						finish();
					}
				});
				builder.create();
				AlertDialog alert = builder.show();
				alert.setCanceledOnTouchOutside(false);
			}
		});
	}

    /**
     * ボタン連打で処理が多重実行されるのを防ぐ為に、連打可能なボタンをfalseにし、ボタンの操作が終わったら連打可能な状態に戻す。
     */
    @Override
    public void onClick(final View v){
        //連打されたら処理が多重実行されるリソースの配列
        Integer[] resIdArray = {
                R.id.ViewImage, R.id.PreviewPrint, R.id.ViewMailAttachment
                };
        //連打されたら処理が多重実行されるViewの配列 連打可能をfalseにする
        List<View> repeatedViewsList = Common.getViewsAndSetClickableFalse(this,resIdArray);
        // onClickDetail only starts a worker and returns, so restoring clickability is handed to
        // setClickableTrueDelay, and the modal progress dialogs then block input while the work
        // runs.
        onClickDetail(v);
        //連打可能をtrueにする
        Common.setClickableTrueDelay(repeatedViewsList);
    }

	private void onClickDetail(final View v) {
		switch (v.getId()) {

//メール画像表示
		case R.id.ViewImage:
			onClickDetailViewImageWait();
			break;



//プレビュー印刷
		case R.id.PreviewPrint:
			onClickDetailPreviewPrintWait();
			break;



//添付ファイル表示
		case R.id.ViewMailAttachment:
			onClickDetailViewMailAttachmentWait();
			break;
		}
    }

	/**
	 * メールの添付ファイルを表示する。
	 */
    private void onClickDetailViewMailAttachmentWait(){
    	// Same dialog-and-worker pattern as onCreateDetailWait, but the dismiss listener is empty,
    	// so a cancel here leaves the mail screen open.
    	final ProgressDialog pDialog = new ProgressDialog(this);
    	pDialog.setMessage(getString(R.string.MSG_WAITING));
    	pDialog.setCancelable(false);
    	pDialog.setCanceledOnTouchOutside(false);
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
    	pDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), (DialogInterface.OnClickListener) null);
    	pDialog.show();
    	final Button btnCancel = pDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
    	btnCancel.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			mailWrapper.setIsCancel(true);
    			btnCancel.setEnabled(false);
    		}
    	});

		new Thread(new Runnable(){
			public void run(){
				boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
				if(!isNfcDeny){
			    	NFCAcceptedDialogActivity.setDenyNfc(true);
			    }
				try{
					isCancel = false;
					mailWrapper.setIsCancel(false);
					try {
						// Waits 500 ms before starting; an interruption only shortens the wait.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					onClickDetailViewMailAttachment(pDialog);
				}finally{
					if(!isNfcDeny){
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
			}
		}).start();
	}

	private void onClickDetailViewMailAttachment(final ProgressDialog pDialog){
		// Extracts the attachments on the worker thread; a negative result is an error, with -2
		// handled as an unsupported mail.
		final int ret = this.mailWrapper.getAttachmentFileInMessage();
		// isCancel is set, but this dialog's dismiss listener ignores it, so the user stays on the
		// mail body.
		if(mailWrapper.getIsCancel()){
			isCancel = true;
			pDialog.dismiss();
			return;
		}

		mHandler.post(new Runnable() {
			public void run() {
				if (ret < 0) {
					findViewById(R.id.ViewImage).setEnabled(false);
					findViewById(R.id.PreviewPrint).setEnabled(false);
					findViewById(R.id.ViewMailAttachment).setEnabled(false);
					if(ret == -2){
						pDialog.dismiss();

						showSimpleAlertEndDialog(getString(R.string.MSG_MAIL_NOTSUPPORT_ERR));
					}else{
						isErrorViewMail = true;

						showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETATTACH_ERR));
						pDialog.dismiss();
					}
					return;
				} else {
					// An empty path is passed for a new addition; otherwise the existing output
					// directory goes along.
					String path = "";
					if (!isNewAdd) {
						path = addPath;
					}
					Intent intent = new Intent(EmailTextActivity.this,V2MailAttachmentPrintPreviewActivity.class);
					intent.putExtra("ADDFILEPATH", path);
					// The returned result is ignored because onActivityResult is empty.
					startActivityForResult(intent, VIEW_MAILATTACHMENT);
					pDialog.dismiss();
				}
			}
		});
	}

	/**
	 * 本文に埋め込まれた画像を表示する。
	 */
	private void onClickDetailViewImageWait(){
		// Same pattern as the attachment action; a cancel here only closes the dialog.
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {

			}
		});
		pDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_msg), (DialogInterface.OnClickListener) null);
		pDialog.show();
		final Button btnCancel = pDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mailWrapper.setIsCancel(true);
				btnCancel.setEnabled(false);
			}
		});

		new Thread(new Runnable(){
			public void run(){
				boolean isNfcDeny = NFCAcceptedDialogActivity.isDenyNfc();
				if(!isNfcDeny){
			    	NFCAcceptedDialogActivity.setDenyNfc(true);
			    }
				try{
					isCancel = false;
					mailWrapper.setIsCancel(false);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					onClickDetailViewImage(pDialog);
				}finally{
					if(!isNfcDeny){
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
			}
		}).start();
	}

	private void onClickDetailViewImage(final ProgressDialog pDialog){
		final int ret; {
			final StringBuilder stb = new StringBuilder();

			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			Point point = Common.GetHardwareSize(this.getWindowManager());
			int minWidth = (int)(point.x/metrics.scaledDensity);
			int minHeight = (int)(point.y/metrics.scaledDensity);

			if(minWidth < minHeight){
				mailWrapper.setViewPortWidth(minWidth);
			}else{
				mailWrapper.setViewPortWidth(minHeight);
			}

			// true asks the wrapper for the body with embedded images included.
			ret = this.mailWrapper.getMessageHtml(getApplicationContext(), true, stb);

			if(mailWrapper.getIsCancel()){
				isCancel = true;
				pDialog.dismiss();
				return;
			}

			mHandler.post(new Runnable() {
				public void run() {
					try{
						if (ret < 0) {
							findViewById(R.id.ViewImage).setEnabled(false);
							findViewById(R.id.PreviewPrint).setEnabled(false);
							findViewById(R.id.ViewMailAttachment).setEnabled(false);

							if(ret == -2){
								pDialog.dismiss();

								showSimpleAlertEndDialog(getString(R.string.MSG_MAIL_NOTSUPPORT_ERR));
							}else{
								isErrorViewMail = true;

								showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETMESSAGE_ERR));
								pDialog.dismiss();
							}
							return;
						}

						final WebView webview = (WebView) findViewById(R.id.WebView);
						// JavaScript stays off and network images are unblocked, so remote images
						// in the mail now load.
						webview.getSettings().setJavaScriptEnabled(false);
						webview.getSettings().setBlockNetworkImage(false);

						final String htmlPath = getCacheDir().getAbsolutePath()+"/preview.html";
						OutputStreamWriter osw = null;
						try {
							osw = new OutputStreamWriter(new FileOutputStream(htmlPath, false), "UTF-8");
							osw.write(stb.toString());
							osw.close();
							webview.post(new Runnable(){
								public void run(){
									webview.loadUrl(new File(htmlPath).toURI().toString());
								}
							});
							findViewById(R.id.ViewImage).setEnabled(false);
							findViewById(R.id.ViewMailAttachment).setEnabled(existsMailAttachment());
							// Keeps the image button disabled after the page reloads, since images
							// are already shown.
							viewImageEnabled = false;
						} catch (IOException e) {
							showSimpleAlertDialog(getString(R.string.MSG_MAIL_GETMESSAGE_ERR));
							findViewById(R.id.ViewImage).setEnabled(false);
							findViewById(R.id.PreviewPrint).setEnabled(false);
							findViewById(R.id.ViewMailAttachment).setEnabled(false);
							viewImageEnabled = false;
						} finally {
							if (osw != null) {
								try {
									osw.close();
								} catch (IOException e) {
								}
							}
						}
						pDialog.dismiss();
					}catch(Throwable th){
						throw th;
					}
				}
			});
		}
	}

	/**
	 * 本文のプレビュー印刷を表示する。
	 */

	private void onClickDetailPreviewPrintWait(){
		// This dialog has no cancel button; it closes when the worker below finishes.
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
		final WebView view = (WebView) findViewById(R.id.WebView);
		// Reset before measuring; the JavaScript interface only raises it, keeping the largest
		// scrollWidth of all html elements.
		webviewContentWidth = 0;
		// Released by the evaluateJavascript callback, which fires after the script and its
		// synchronous getContentWidth calls have finished, so the width is set before the capture
		// reads it.
		final CountDownLatch widthLatch = new CountDownLatch(1);
		view.post(new Runnable() {
			public void run() {
				view.getSettings().setJavaScriptEnabled(true);
				view.evaluateJavascript("var htmls = document.getElementsByTagName('html');" +
						"for(var i = 0;i < htmls.length;i++){" +
						"window.HTMLOUT.getContentWidth(htmls[i].scrollWidth);" +
						"};", new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						widthLatch.countDown();
					}
				});
			}


		});

		// Zooms out until zoomOut reports no further change, so the capture uses the smallest
		// scale.
		while (view.zoomOut()) {

		}

		// Waits for the width measurement off the UI thread, then queues the capture;
		// onClickDetailPreviewPrint only posts to the WebView, so the dialog is dismissed once the
		// capture is queued, not when the files are written.
		new Thread(new Runnable() {
			public void run() {
				boolean isDeny = NFCAcceptedDialogActivity.isDenyNfc();
				if (!isDeny) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}
				try {
					try {
						widthLatch.await();
					} catch (InterruptedException e) {
					}
					onClickDetailPreviewPrint();
				} finally {
					if (!isDeny) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				pDialog.dismiss();
			}
		}).start();

	}

	/**
	 * The capture is posted to the WebView because drawing it must happen on the UI thread.
	 */
	private void onClickDetailPreviewPrint(){

		final WebView webView = (WebView) findViewById(R.id.WebView);
		webView.post(new Runnable() {
			public void run() {

				try{
					FileOutputStream fos = null;
					Bitmap bitmap = null;
					Bitmap bmp = null;
					BitmapRegionDecoder decoder = null;

					ArrayList<String> fileNameList = new ArrayList<String>();

					String uniqueFileName = null;
					String outDir = "";

					try{
						//WebViewのプレビューを取得
						int bmpHeight = webView.getHeight() + 10;
						// The initial page height is the longer side of the WebView plus 10 px;
						// for example, a 1080x1800 view gives 1810.
						if(webView.getHeight() < webView.getWidth()){
							bmpHeight = webView.getWidth() + 10;
						}

						//コンテンツの高さを取得
						int contentHeight = (int)(webView.getContentHeight() * webView.getScale());
						int contentWidth;

						// HTML mail uses the measured document width scaled by the current zoom,
						// or the view width if none was measured; plain mail uses the viewport
						// width scaled, plus the wrapper's body margin.
						if(mailWrapper.getIsHtmlMail()){
							//コンテンツ幅が取得できなかった場合はWebViewの幅を使用
							if(webviewContentWidth == 0){
								contentWidth = webView.getWidth();
							}
							//webviewContentWidthはWebViewのコンテント内のhtmlタグの中で枠の大きめのサイズを保持している
							else{
								contentWidth = (int)(webviewContentWidth * webView.getScale());
							}
						}else{
							contentWidth = (int)(mailWrapper.getViewPortWidth() * webView.getScale()) +mailWrapper.getBodyMargin();
						}

						// Width times √2 is the aspect ratio of ISO 216 A-series paper.
						double paperRate= Math.sqrt(2);
						int bmpWidth = contentWidth;
						//コンテンツの高さが用紙高さ以下の場合は用紙高さに設定
						if(contentHeight <= bmpWidth *paperRate || contentHeight > bmpHeight){
							bmpHeight = (int)(bmpWidth * paperRate);
						}

						// Ceiling division for the page count; for example, 5000/1414 is 3 with
						// remainder 758, so div is 4 and totalHeight 5656.
						int div = (contentHeight/bmpHeight);
						if ((contentHeight%bmpHeight) != 0) {
							div++;
						}
						int totalHeight = (bmpHeight*div);

						//プレビューを取得
						try{
							// ARGB_4444 halves the memory of ARGB_8888; if allocation fails, a
							// too-large alert is shown and the finally block still runs.
							bitmap = Bitmap.createBitmap(bmpWidth, totalHeight, Bitmap.Config.ARGB_4444);
						}catch(Exception e){
							showSimpleAlertDialog(getString(R.string.MSG_MAIL_TOOLARGE_ERR));
							return;
						}catch(OutOfMemoryError err){
							showSimpleAlertDialog(getString(R.string.MSG_MAIL_TOOLARGE_ERR));
							return;
						}

						Canvas canvas = new Canvas(bitmap);
						canvas.drawColor(Color.WHITE);
						// Draws the whole document onto the white background; any space below the
						// content stays white.
						webView.draw(canvas);

						try{
							int count = 0;
							//JPEGファイルに保存
							String fileName = Long.toString(Calendar.getInstance().getTimeInMillis()).concat("/");
							// A new directory under the scan temp area, named after the current
							// time in milliseconds.
							outDir = PathConstants.DIR_SCANDATA_TEMP.concat(fileName);

							File file = new File(outDir);
							// A new addition creates the directory, or empties it if it already
							// exists; otherwise output goes to addPath, which is joined directly
							// to file names and so must end with a separator.
							if(isNewAdd){
								if(!file.exists()){
									FileControl.makeDir(file);
								}else{
									FileControl.emptyDirectory(file);
								}
							}else{
								outDir = addPath;

								//既存のプレビューファイルを一覧に追加
								int index = 0;
								// Counts preview_001.jpg upward until the first missing file, at
								// most 999, so new slices continue the numbering; with 001 and 002
								// present, count is 2 and the first new slice is 003.
								while(999 > index){
									index++;
									String num = Integer.toString(index);
									// Zero-pads the index to three digits, for example 7 to 007
									// and 42 to 042.
									if(num.length() == 1){
										num = "00".concat(num);
									}else if(num.length() == 2){
										num = "0".concat(num);
									}

									String name = String.format("preview_%s.jpg", num);
									String existingFileName = outDir + name;
									file = new File(existingFileName);
									if(file.exists()){
										fileNameList.add(existingFileName);
										count++;
									}else{
										break;
									}
								}
							}

							int imageWidth = bitmap.getWidth();
							int imageHeight = bitmap.getHeight();

							// The full image is written to preview.jpg so the large bitmap can be
							// freed and slices decoded from the file one at a time.
							uniqueFileName = outDir + "preview.jpg";
							fos = new FileOutputStream(uniqueFileName);

							//プレビューファイルのJPEG圧縮処理
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							// Freed right after compression so the full image is not in memory
							// while slices are decoded.
							bitmap.recycle();
							bitmap = null;

							fos.close();
							fos = null;
							System.gc();
							decoder = BitmapRegionDecoder.newInstance(
									uniqueFileName, true);
							// Runs exactly once: there is a single column with startX 0, and the
							// width is clamped to the image width.
							for (int cuti = 0; cuti < 1; cuti = cuti + 1) {
								int startX = (cuti * bmpWidth);
								int cutWidth = bmpWidth;
								if (startX + bmpWidth > imageWidth) {
									cutWidth = imageWidth - startX;
								}
								// One slice per page, top to bottom; each slice is saved, recycled
								// and appended to fileNameList before the next one is decoded.
								for (int cutj = 0; cutj < div; cutj = cutj + 1) {
									++count;
									int startY = (cutj * bmpHeight);
									int cutHeight = bmpHeight;
									if (startY + bmpHeight > imageHeight) {
										cutHeight = imageHeight - startY;
									}
									Rect rect = new Rect(startX, startY, startX
											+ cutWidth, startY + cutHeight);
									// If decoding with default options throws a
									// NullPointerException, it is retried once with ARGB_4444.
									try {
										bmp = decoder.decodeRegion(rect, null);
									} catch (NullPointerException e) {
										//オプション指定なしで失敗した場合はARGB_4444で再デコード
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inPreferredConfig = Bitmap.Config.ARGB_4444;
										bmp = decoder.decodeRegion(rect,
												options);
									}

									String num;
									// count is incremented before naming, so numbers start at 001
									// or continue after the existing files; values of 100 and up
									// are used unpadded, so 1000 gives four digits.
									if (count < 10) {
										num = "00"
												+ Integer.toString(count);
									} else if (count >= 100) {
										num = Integer.toString(count);
									} else {
										num = "0" + Integer.toString(count);
									}
									String splitFileName = String.format(outDir
											+ "preview_%s.jpg", num);
									fos = new FileOutputStream(splitFileName);
									bmp.compress(Bitmap.CompressFormat.JPEG, 100,
											fos);
									bmp.recycle();
									fos.close();
									fos = null;

									System.gc();
									fileNameList.add(splitFileName);
									bmp = null;
								}
							}

							String htmlFileName = outDir + "preview.html";
							// A nonzero result means the index page failed; on success its file
							// URI is returned with RESULT_OK and the screen finishes.
							if (CreateHtml.createHtmlFileForSplit(htmlFileName, fileNameList) != 0) {
								showSimpleAlertDialog(getString(R.string.MSG_MAIL_MAKE_ERR));
							}else{
								Intent intent = getIntent();
								Uri uri = Uri.fromFile(new File(htmlFileName));
								intent.setData(uri);
								setResult(RESULT_OK, intent);
								finish();
							}
						}catch(Exception e){
							showSimpleAlertDialog(getString(R.string.MSG_MAIL_MAKE_ERR));
							return;
						}catch(OutOfMemoryError err){
							showSimpleAlertDialog(getString(R.string.MSG_MAIL_TOOLARGE_ERR));
							return;
						}
					}finally{

						// Runs on every path, including the early returns; only the whole-page
						// preview.jpg is deleted, and the slices and index stay for the caller.
						if (decoder != null) {
							decoder.recycle();
						}

						//一時プレビューファイルを削除
						try {

							if (uniqueFileName != null) {
								FileControl.delete(new File(uniqueFileName));
							}

						} catch (IOException e) {
							// nop
						}

						// The full bitmap is still live only if a failure happened between its
						// creation and its recycle above.
						if (bitmap != null && bitmap.isRecycled() == false) {
							bitmap.recycle();
						}

						if (bmp != null && bmp.isRecycled() == false) {
							bmp.recycle();
						}

						if (fos != null) {
							try {
								fos.close();
								fos = null;
							} catch (IOException e) {
								// nop
							}
						}
					}
				}catch(Throwable th){
					throw th;
				}
			}
		});
	}



	/**
	 * Intentionally empty, so the attachment screen's result has no effect here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}



	/**
	 * Back is consumed on DOWN and acts on UP, finishing with RESULT_FIRST_USER after a body or
	 * attachment error and RESULT_CANCELED otherwise.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				Intent intent = getIntent();
				if(isErrorViewMail == false){
					setResult(RESULT_CANCELED, intent);
				}else{
					setResult(RESULT_FIRST_USER, intent);
				}
				finish();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

    /**
     * WebViewのコンテント内のhtmlタグの中で枠の大きめのサイズを保持する
     */
    private class JavaScriptInterface {

        /**
         * Called from page JavaScript on the WebView's bridge thread, not the UI thread, which is
         * why the field it writes is volatile; the value is the decimal string of scrollWidth, and
         * parseInt would throw on anything else.
         */
        @JavascriptInterface
        public void getContentWidth(String width){
            if(width != null){
                int w = Integer.parseInt(width);
                if(w > webviewContentWidth){
                    webviewContentWidth = w;
                }
            }
        }
    }

	/**
	 * Returning false means no options menu is ever shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Also returns false, so the menu is not shown even when prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
}

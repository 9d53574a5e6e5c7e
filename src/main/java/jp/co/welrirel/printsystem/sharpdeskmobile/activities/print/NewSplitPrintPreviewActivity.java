/*
 * Shows a print preview of a local HTML file, named by the launching Intent's data URI, inside a
 * WebView. onCreate resolves the file, and setPreviewWebView sets up the view, shows a waiting
 * dialog and starts a thread that posts getPreviewExec to the main thread through mHandler.
 * getPreviewExec reads the HTML text to count pages for the title and to decide whether a rotate
 * button appears, then loads the file. The WebViewClient shows and dismisses progress dialogs
 * around each load. Back returns RESULT_CANCELED, and no options menu is shown.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;

public class NewSplitPrintPreviewActivity extends AppCompatActivity {

    private WebView mWebView;
    /**
     * Holds whichever progress dialog is current; onPageStarted replaces it with a new one, so the
     * first dialog is dismissed through a separate reference in setPreviewWebView.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Built during field initialisation on the main thread, so runnables posted to it run on the
     * UI thread, where the WebView and buttons are touched.
     */
    private final Handler mHandler = new Handler();
    /**
     * Number of "<IMG " matches found in the last read of the preview HTML, shown in the title.
     */
    private int pageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printpreview);

        // A missing or unparsable data URI gives null and ends the activity before any view is set
        // up.
        File file = getFilePath(this.getIntent());
        if (file == null) {
            finish();
            return;
        }

        creatView(file);
    }

    private void creatView(File file) {
        setPreviewWebView(R.id.webview, file);
    }

    private void setPreviewWebView(int id, File fDir) {
        mWebView = (WebView) findViewById(id);
        mWebView.getSettings().setBuiltInZoomControls(true);

        final File fi = fDir;
        // The mask keeps only the night-mode bits. Dark rendering is used only when the
        // ALGORITHMIC_DARKENING feature exists and night mode is on.
        final int uiMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkModeOnThisDevice = WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING) && uiMode == Configuration.UI_MODE_NIGHT_YES;
        if (isDarkModeOnThisDevice) {
            // Enable algorithmic darkening
            mWebView.setBackgroundColor(Color.BLACK);
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(mWebView.getSettings(), true);
        }
        else {
            mWebView.setBackgroundColor(Color.WHITE);
        }

        // onPageStarted shows a fresh non-cancelable spinner for each page load; onPageFinished
        // and onReceivedError dismiss whichever dialog is current.
        mWebView.setWebViewClient(
                new WebViewClient() {

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        mProgressDialog = new ProgressDialog(view.getContext());
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setMessage(NewSplitPrintPreviewActivity.this
                                .getString(R.string.MSG_WAITING));
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.show();
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                            String description, String failingUrl) {
                        // A missing file replaces the page with a generated message document; any
                        // other load error shows an alert dialog instead.
                        if (errorCode == -14 /* ERR_FILE_NOT_FOUND */) {
                            view.loadData(
                                    CreateHtml.createMessageHtml(
                                            NewSplitPrintPreviewActivity.this
                                                    .getString(R.string.MSG_PREVIEW_ERR)),
                                    "text/html", "UTF8");
                        } else {
                            Common.showSimpleAlertDialog(R.string.MSG_IMAGE_PREVIEW_ERR,
                                    view.getContext());
                        }
                        // Nulling the field keeps a later onPageFinished from dismissing the same
                        // dialog a second time.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    }

                }
        );

        WebSettings settings = mWebView.getSettings();
        // JavaScript is needed because the rotate button calls the page's rotate() function
        // through a javascript: URL, and file access lets loadUrl open the local file URI.
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);

        // Requests a 1 percent initial scale, so with wide viewport and overview mode the page
        // starts zoomed out as far as the WebView allows.
        mWebView.setInitialScale(1);

        // This first dialog covers the wait until getPreviewExec runs; it is not the one
        // onPageStarted creates.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(NewSplitPrintPreviewActivity.this
                .getString(R.string.MSG_WAITING));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        mProgressDialog.show();

        // Captured now because onPageStarted overwrites mProgressDialog; dismissing through this
        // reference closes the first dialog rather than a later one.
        final ProgressDialog initialDialog = mProgressDialog;
        Runnable execPreviewSetting = new Runnable() {

            @Override
            public void run() {

                // The deny flag is set only if it was clear and is restored in finally, so a flag
                // already set elsewhere stays set, and a clear flag is cleared again even if
                // getPreviewExec throws.
                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!isDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    getPreviewExec(fi);
                } finally {
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                initialDialog.dismiss();
            }
        };
        Thread mThread = new Thread(execPreviewSetting);
        mThread.start();

    }

    /**
     * Posts all work to the main thread. It reads the HTML file into one string with line breaks
     * dropped, derives the page count and the rotate button from it, then loads the file into the
     * WebView.
     */
    private void getPreviewExec(File fDir) {
        final File fi = fDir;

        mHandler.post(new Runnable() {
            public void run() {
                BufferedReader indexBR = null;
                try {
                    indexBR = new BufferedReader(new InputStreamReader(new FileInputStream(fi)));
                    StringBuilder  indexSB = new StringBuilder();

                    String line;
                    while ((line = indexBR.readLine()) != null) {
                        indexSB.append(line);
                    }

                    String strHtml = indexSB.toString();

                    // Counts case-sensitive "<IMG " matches, each taken as one page; three such
                    // tags give pageCount 3 and a title formatted with 3. Restarting the search at
                    // m.end() moves past each match.
                    Pattern p = Pattern.compile("<IMG ");
                    Matcher m = p.matcher(strHtml);
                    int startPoint = 0;
                    pageCount = 0;
                    while (m.find(startPoint)) {
                        pageCount = pageCount + 1;
                        startPoint = m.end();
                    }
                    setTitle(String.format(getString(R.string.title_page), pageCount));

                    // The rotate button is shown and wired only when this pattern finds a match in
                    // the HTML text; otherwise it is hidden.
                    p = Pattern.compile("function rotate()");
                    m = p.matcher(strHtml);
                    final Button rotateButton = (Button) findViewById(R.id.PreviewRotate);
                    if (m.find()) {
                        rotateButton.setVisibility(View.VISIBLE);
                        rotateButton.setOnClickListener(
                                new Button.OnClickListener() {
                                    public void onClick(View v) {
                                        // Runs the page's rotate() script. The thread below waits
                                        // 100 ms and then posts the scroll on waitHandler, which
                                        // was created on the main thread inside onClick.
                                        mWebView.loadUrl("javascript:rotate();");

                                        final Handler waitHandler = new Handler();
                                        Thread mThread = new Thread(
                                                new Runnable() {
                                                    public void run() {
                                                        try {
                                                            Thread.sleep(100);
                                                        } catch (InterruptedException e) {
                                                        }
                                                        waitHandler.post(
                                                                new Runnable() {
                                                                   public void run() {
                                                                      // scrollBy でページをスクロールさせて描画を更新させる
                                                                      mWebView.scrollBy(0,1);
                                                                      mWebView.scrollBy(0,-1);
                                                                   }
                                                                }
                                                        );
                                                    }
                                                }
                                        );
                                        mThread.start();
                                    }
                                }
                        );

                    } else {
                        rotateButton.setVisibility(View.GONE);
                    }

                } catch (IOException e) {
                } finally {
                    try {
                        if (indexBR != null) {
                            indexBR.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The file is loaded even when reading it failed, so a missing file still reaches
                // onReceivedError.
                String filePath = fi.toURI().toString();
                // false clears only the in-memory cache and leaves the WebView's disk cache files
                // in place.
                mWebView.clearCache(false);
                mWebView.loadUrl(filePath);

            }
        });
    }

    /**
     * Intentで指定されたファイル情報の取得
     * @return the file
     */
    private File getFilePath(final Intent intent) {
        // The data must be an absolute file: URI, because File(URI) accepts only that form. A null
        // data URI or a string that fails URI parsing ends the activity and returns null.
        if (intent.getData() == null) {
            finish();
            return null;
        }
        Uri uri = intent.getData();
        URI uriLocal = null;
        try {
            uriLocal = new URI(uri.toString());
        } catch (URISyntaxException e) {
            finish();
            return null;
        }

        File fi = new File(uriLocal);
        return fi;
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.clearCache(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both press and release of Back are consumed, so the default back handling never runs;
        // the release sets RESULT_CANCELED with the launching Intent and finishes. Other keys go
        // to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // キーバックでIntentにキャンセルを設定しIntent戻ります。
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    //-------------------------------------------------
    //  オプションメニュー
    //-------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false from both menu callbacks keeps the options menu from showing.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return false;
    }

}

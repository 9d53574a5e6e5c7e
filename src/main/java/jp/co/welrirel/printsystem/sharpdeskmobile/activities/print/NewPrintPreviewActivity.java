/*
 * Shows an HTML preview of a scanned or received file in a WebView and lets the user open the
 * underlying file in another app. onCreate turns the intent's data URI into a File.
 * setPreviewWebView configures the WebView, and getPreviewExec reads the cached HTML derived from
 * that path: it counts images for the title, shows a rotate button when the HTML defines a rotate
 * function, then loads the page. The options menu leads through startViewer and openViewerDialog
 * to showDialog, which lists matching apps and fills parallel package/class arrays that
 * startApplication later indexes by list position. The removable-card check is repeated at
 * creation, at dialog time and at launch.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.FileReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.BindData;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.ItemListAdapter;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;

/**
 * Preview screen whose result is RESULT_CANCELED whenever it closes through the back key or a
 * missing removable card.
 */
public class NewPrintPreviewActivity extends AppCompatActivity {

    private WebView mWebView;

    /**
     * MIME type chosen in openViewerDialog; startApplication reuses it, so it must be set before
     * an app is launched.
     */
    private String mType;
    /**
     * Parallel to mClassName: slot i of each holds the package and activity for row i of the app
     * chooser list.
     */
    private String[] mPakageName;
    private String[] mClassName;
    /**
     * Launch mode for a VIEW intent; startApplication sends ACTION_SEND for 1, and for 2 it also
     * adds subject and text extras.
     */
    private final int STARTAPPLI_VIEW = 0;
    protected int STARTAPPLI_SEND = 1;
    /**
     * App chooser dialog, kept so the item click handler can dismiss it after launching.
     */
    private AlertDialog m_Dlg = null;
    /**
     * File resolved from the intent data; the menu code derives the cached and stored file paths
     * from it.
     */
    private File mFilePath;
    /**
     * Spinner shown while a page loads; it is created anew on each page start and cleared on
     * error.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Check if we are saving to a removable SD card
        and if it is present */
        SharedPreferences pref = this.getSharedPreferences("SharpdeskM", 0);
        // Preference flag telling whether files are kept on the removable card; only then is the
        // card's presence checked.
        boolean rb = SaveDomainData.getIsFilerSdCardDirectory(pref);
        if (rb) {
            if (!Common.isExistsSDCard()) {
                // Finish this activity when the card is missing
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return;
            }
        }

        setContentView(R.layout.printpreview);
        // getFilePath has already called finish when it returns null, so returning here just skips
        // building the view.
        mFilePath = getFilePath(getIntent());
        if (mFilePath == null) {
            finish();
            return;
        }
        creatView(mFilePath);
    }

    private void creatView(File filePath) {
        setPreviewWebView(R.id.webview, filePath);
    }

    /**
     * Sets the preview web view.
     *
     * @param webViewId the web view id
     * @param filePath      the file path
     */
    private void setPreviewWebView(int webViewId, File filePath) {
        mWebView = (WebView) findViewById(webViewId);
        // Set ContentsView scale and ZoomControl
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);

        // Set WebView background
        // Accomodate light/dark background in light/dark theme display

        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // Algorithmic darkening is used only when the WebView supports it and the UI is in night
        // mode; otherwise the page is shown on white.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)
                && (nightMode == Configuration.UI_MODE_NIGHT_YES)) {
            mWebView.setBackgroundColor(Color.BLACK);
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(mWebView.getSettings(), true);
        } else {
            mWebView.setBackgroundColor(Color.WHITE);
        }

        // set WebViewClient

        mWebView.setWebViewClient(new WebViewClient() {
            /* (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Not cancelable, so the user cannot act on the preview until the page finishes or
                // an error clears it.
                mProgressDialog = new ProgressDialog(view.getContext());
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }

            /* (non-Javadoc)
             * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Guarded because onReceivedError may already have dismissed and cleared the
                // dialog before this callback runs.
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /* (non-Javadoc)
             * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
             */
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // A missing file is shown as an inline message page in the WebView; any other load
                // error gets a modal alert whose OK button only closes it.
                if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
                    view.loadData(CreateHtml.createMessageHtml(getString(R.string.MSG_PREVIEW_ERR)), "text/html", "UTF8");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage(getString(R.string.MSG_IMAGE_PREVIEW_ERR));
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog alert = builder.setCancelable(false).create();
                    alert = builder.show();
                    alert.setCanceledOnTouchOutside(false);

                }

                // Nulled here so onPageFinished's dismiss is the only other place that touches the
                // field.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });

        WebSettings settings = mWebView.getSettings();
        // JavaScript is needed because the rotate button runs the page's rotate() via a
        // javascript: URL.
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowContentAccess(true);
        // File access must stay on because the preview is loaded through a file: URI from the
        // cache directory.
        settings.setAllowFileAccess(true);
        // Start at the smallest scale so the page fits the view
        mWebView.setInitialScale(1);

        // get preview process
        if (!filePath.exists()) {
            filePath.isDirectory();
        }
        // Reads the HTML once to set up the title and rotate button, then loads it into the
        // WebView.
        getPreviewExec(filePath);
    }

    private void getPreviewExec(File filePath) {
        // Load preview HTML into the WebView

        String htmlFilepath = ScanFileUtil.getHtmlFilepathFromCacheDirectory(filePath);
        File htmlfile = new File(htmlFilepath);

        int nTotal = 0;
        BufferedReader br = null;
        try {
            // readLine strips line breaks, so the joined text has no newlines; the searches below
            // do not depend on them.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(htmlfile)));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            {
                // Only the exact uppercase text "<IMG " with a trailing space is counted as a
                // page; a page with three such tags gets a title formatted with 3.
                Matcher matcher = Pattern.compile("<IMG ").matcher(sb.toString());

                int pos = 0;
                nTotal = 0;
                // find(pos) resets the matcher and searches from pos, and pos moves to the end of
                // each match, so occurrences are counted once each without overlap.
                while (matcher.find(pos)) {
                    nTotal++;
                    pos = matcher.end();
                }
                this.setTitle(String.format(getString(R.string.title_page), nTotal));
            }


            //Display the rotate button only when there is a rotate functionality defined in the HTML create step
            Pattern p = Pattern.compile("function rotate()");
            Matcher m = p.matcher(sb.toString());
            boolean b = m.find();
            if (b) {
                Button rotBtn = (Button) findViewById(R.id.PreviewRotate);
                rotBtn.setVisibility(View.VISIBLE);

                rotBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Runs the page's own rotate function in the WebView.
                        mWebView.loadUrl("javascript:rotate();");

                        // Created on the UI thread so the posted scroll runs back on the UI thread
                        // after the worker's delay.
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // Waits 100 ms for the script to apply, then scrolls one pixel
                                    // down and back, which leaves the position unchanged but makes
                                    // the WebView redraw.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWebView.scrollBy(0, 1);
                                        mWebView.scrollBy(0, -1);
                                    }
                                });
                            }
                        }).start();

                    }
                });
            }
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Loads through the file's URI rather than the string read above, so relative image paths
        // in the HTML resolve against the cache directory.
        String baseUrl = htmlfile.toURI().toString();
        mWebView.loadUrl(baseUrl);

    }

    /**
     * Gets the folder or file path.
     *
     * @param intent the intent
     * @return the file path
     */
    private File getFilePath(Intent intent) {
        // Both failure paths finish the activity and return null; onCreate relies on the null to
        // stop.
        if (intent.getData() == null) {
            finish();
            return null;
        }
        try {
            Uri uri = intent.getData();
            // java.io.File accepts only an absolute, hierarchical file: URI, so the intent data is
            // expected to be a file URI.
            URI javaUri = new URI(uri.toString());
            return new File(javaUri);

        } catch (URISyntaxException e) {
            finish();
            return null;
        }
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            // false clears only the in-memory cache and keeps the WebView's disk cache files.
            mWebView.clearCache(false);
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on key down and acted on at key up, so the activity finishes once per
        // press; other keys go to the default handling.
        switch (event.getKeyCode()) {
            //BUTTON_BACKkey
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                    return true;

                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return true;
                }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Don't provide the open option for JPEG images
        String filePath = ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(mFilePath);
        if (Common.FILE_TYPE.JPEG == Common.checkFiletype(filePath)) {
            return false;
        }

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.scanpreviewmenue, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.ScanPreview2) {
            // Files under the scan temp directory are opened from their cache copy; other files
            // are opened from their stored scan data path.
            if (mFilePath.getAbsolutePath().startsWith(PathConstants.DIR_SCANDATA_TEMP)) {
                String jpgPath = ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(mFilePath);
                startViewer(new File(jpgPath));
            } else {
                String jpgPath = ScanFileUtil.getScandataFilepathFromCacheDirectory(mFilePath);
                startViewer(new File(jpgPath));
            }
        }
        return true;
    }

    /**
     * Start viewer.
     *
     * @param fileData the file data
     */
    private void startViewer(File fileData) {
        openViewerDialog(fileData);
    }

    /**
     * Open viewer dialog.
     *
     * @param fileData the file data
     */
    private void openViewerDialog(File fileData) {
        Intent sendMailIntent = new Intent();
        sendMailIntent.setAction(Intent.ACTION_VIEW);
        // Type is derived from the file's path and stored for startApplication to reuse.
        mType = Common.checkPictureType(fileData.getAbsolutePath());
        sendMailIntent.setType(mType);

        // Passes STARTAPPLI_VIEW, so the chosen app later receives an ACTION_VIEW intent.
        showDialog(sendMailIntent, fileData, this.getString(R.string.MSG_APPLICATION_START), getString(R.string.MSG_NO_SEND_APP), STARTAPPLI_VIEW);
    }

    /**
     * Shows the dialog.
     *
     * @param sendIntent the send intent
     * @param file       the file
     * @param title      the title
     * @param noAppText  the no app text
     * @param appliType  the appli type
     */
    private void showDialog(Intent sendIntent, final File file, String title, String noAppText, final int appliType) {
        //Check if we are saving to a removable SD card
        //and if it is present

        SharedPreferences pref = this.getSharedPreferences("SharpdeskM", 0);
        // The card is checked again here because it may have been removed since onCreate.
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {

            if (!Common.isExistsSDCard()) {
                // Finish this activity when the card is missing
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return;
            }
        }

        // file exists
        if (!file.exists()) {
            openNofileDialog();
            return;
        }
        Log.i("INFO", "showDialog()");
        // Get an instance of the PackageManager
        PackageManager pm = getPackageManager();
        // Lists every activity that can handle the intent; with flags 0 no extra filtering is
        // applied.
        List<ResolveInfo> appInfoList = pm
                .queryIntentActivities(sendIntent, 0);
        // Counting applications that can send intents.
        int nSize = appInfoList.size();
        Log.i("APPLI", "---- Size : " + String.valueOf(nSize));
        // Arrays are sized for all results, but only the first nCnt slots are filled after skipped
        // entries.
        mPakageName = new String[nSize];
        mClassName = new String[nSize];
        List<BindData> listdata = new ArrayList<BindData>();
        int nCnt = 0;
        for (ResolveInfo resolveInfo : appInfoList) {
            if (resolveInfo != null) {
                ActivityInfo ainfo = resolveInfo.activityInfo;

                // Do not launch the FileReceiveAction in the enumerated apps
                // for sending data to another application

                String tempClassName;
                tempClassName = ainfo.name;
                // The app's own receiving activity is left out of the list.
                if (tempClassName.equals(FileReceiveAction.class.getName())) {
                    continue;
                }

                // Written before the icon lookup; if that lookup fails nCnt is not advanced and
                // the next app overwrites this slot, keeping array index equal to list position.
                mPakageName[nCnt] = resolveInfo.activityInfo.packageName;
                mClassName[nCnt] = resolveInfo.activityInfo.name;
                String strLabel = (String) resolveInfo.loadLabel(pm);
                Drawable iIcon;
                try {
                    // The icon is loaded from the other app's own resources, so a package that
                    // cannot be found is skipped entirely.
                    iIcon = createPackageContext(
                            resolveInfo.activityInfo.packageName,
                            Context.CONTEXT_IGNORE_SECURITY).getResources()
                            .getDrawable(resolveInfo.getIconResource());
                    listdata.add(new BindData(strLabel, iIcon));

                    // Add for debug
                    Log.i("APPLI", "---- " + strLabel + " : " + mPakageName[nCnt] + "/" + mClassName[nCnt]);
                    nCnt++;
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }
        }
        // Show the application selection screen
        if (listdata.size() > 0) {
            ListView appList = new ListView(this);
            appList.setAdapter(new ItemListAdapter(this, listdata));
            appList.setScrollingCacheEnabled(false);
            appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView,
                                        int position, long id) {
                    // position is the row in listdata, which matches the array slots filled above.
                    startApplication(file, position, appliType);
                    m_Dlg.dismiss();
                }
            });
            // The cancel button has no listener, so pressing it only closes the dialog.
            m_Dlg = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setPositiveButton(getString(R.string.cancel_msg), null)
                    .setView(appList).create();
            m_Dlg.setCanceledOnTouchOutside(false);
            m_Dlg.show();
        } else {
            Common.showSimpleAlertDialog(noAppText, this);
        }
    }

    /**
     * Start application.
     *
     * @param file      the file
     * @param id        the id
     * @param appliType the appli type
     */
    private void startApplication(File file, int id, int appliType) {

        // Check if we are saving to a removable SD card
        // and if it is present
        SharedPreferences pref = this.getSharedPreferences("SharpdeskM", 0);
        // A third card check, since the card may be removed while the chooser is open.
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            if (!Common.isExistsSDCard()) {
                // Finish this activity when the card is missing
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return;
            }
        }

        Uri filePath = null;
        // file exists
        if (!file.exists()) {
            openNofileDialog();
            return;
        }

        // Create the Intent
        Intent sendIntent = new Intent();
        // Set package name and class name
        sendIntent.setClassName(mPakageName[id], mClassName[id]);
        // For the package named com.android.mms no content URI is built, so the intent carries a
        // null data or stream URI.
        if (!mPakageName[id].equalsIgnoreCase("com.android.mms")) {
            filePath = Common.getUriFromFile(this, file);
        }

        // Mode 0 views the file; mode 2 sends it with the file name as subject and empty text; any
        // other mode sends it as a bare stream.
        if (appliType == STARTAPPLI_VIEW) {
            // create a View file intent
            sendIntent.setAction(Intent.ACTION_VIEW);
            sendIntent.setDataAndType(filePath, mType);
        } else if (appliType == 2) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
            sendIntent.putExtra(Intent.EXTRA_TEXT, "");
            // create an Intent to send a file
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType(mType);
            sendIntent.putExtra(Intent.EXTRA_STREAM, filePath);
        } else {
            // create an Intent to send a file
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType(mType);
            sendIntent.putExtra(Intent.EXTRA_STREAM, filePath);
        }
        try {
            // Grants the launched app read access to the content URI for this intent.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Start the application
            startActivity(sendIntent);
        } catch (Exception e) {
            Common.showSimpleAlertDialog(R.string.MSG_SEND_ERR, this);
        }

    }

    /**
     * Open nofile dialog.
     */
    private void openNofileDialog() {

        // Shared by showDialog and startApplication when the file has vanished before an app can
        // open it.
        Common.showSimpleAlertDialog(R.string.MSG_RECIEVE_ERR, this);
    }
}

/*
 * Shows a cached HTML rendering of a file in a WebView and lets the user pass the file to another
 * app. onCreate only checks storage: if the saved filer setting points at the SD card and no card
 * is present, it cancels and finishes. A caller resolves a File from the intent with getFilePath
 * and passes it, with a WebView resource id, to setPreviewWebView. That method configures the view
 * and calls getPreviewExec, which reads the matching cache HTML, puts a page count in the title,
 * offers a rotate button when the page defines a rotate script, and loads the page. startViewer
 * opens a chooser that showDialog builds from matching activities; choosing a row calls
 * startApplication, which reads the package, class and mType fields that the earlier steps set.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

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
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;

/**
 * ファイラーからWebビューでファイルを表示させるクラス
 *
 */
public class PreviewActivity extends AppCompatActivity{

    /** プログレスバー(Webにて使用) */
    private ProgressDialog mProgressDialog;
    /** 表示用webView */
    private WebView mWebView;
    /** インテント */
    Intent mIntent;
    /** パッケージ名の配列 */
    private String[] mPakageName;
    /** クラス名の配列 */
    private String[] mClassName;
    /** アプリ起動(View) */
    private final int STARTAPPLI_VIEW = 0;
    /** アプリ起動(Send) */
    final int STARTAPPLI_SEND = 1;
    /** アプリ起動(Mail) */
    final int STARTAPPLI_MAIL = 2;
    /** ファイルタイプ */
    String mType;
    /**
     * Chooser dialog created by showDialog; its row click handler dismisses it, which works
     * because rows can only be clicked once the dialog exists.
     */
    private AlertDialog m_Dlg;

    protected boolean isVertical = true;
    /**
     * Set to true only when onCreate ends the activity early because the SD card is missing.
     */
    boolean isOnCreateFinish = false;

    /**
     * コンストラクタ
     */
    public PreviewActivity() {
        super();
        m_Dlg = null;
    }


    /**
     * onCreate
     * 画面生成時の処理
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //SharedPreferencesを取得します。
        SharedPreferences preference = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

        // Runs before any layout is set, so an activity that fails this check closes with
        // RESULT_CANCELED and its own intent and shows nothing.
        if(SaveDomainData.getIsFilerSdCardDirectory(preference) && !Common.isExistsSDCard()){
            setResult(RESULT_CANCELED, getIntent());
            finish();
            // finish() only schedules the close, so code that continues after super.onCreate can
            // read this flag and stop.
            isOnCreateFinish = true;
            return;
        }
    }

    /**
     * Webビューにて表示用のメソッド
     *
     * @param resID Webビュー等の部品定義のリソースID
     * @param file ファイルデータ
     */
    void setPreviewWebView(int resID, File file) {
        //Webビュー設定
        mWebView = (WebView) findViewById(resID);
        // Together with setSupportZoom below, this enables pinch zoom with the WebView's built-in
        // controls.
        mWebView.getSettings().setBuiltInZoomControls(true);

        WebSettings webSettings = mWebView.getSettings();

        // uiMode also carries device type bits, so the night flag must be masked out with
        // UI_MODE_NIGHT_MASK before the comparison.
        int state = getResources().getConfiguration().uiMode;

        // 設定ー＞画面モードが「ダーク」の場合
        boolean isUINightModeYes = (state & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;


        // Dark rendering needs both a WebView that supports ALGORITHMIC_DARKENING and the system night mode;
        // otherwise the page always gets a white background.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING) && isUINightModeYes) {
            /*
            Set the background color to black when the dark mode is true.
             */
            mWebView.setBackgroundColor(Color.BLACK);
            /*
            Forces the WebView content will be rendered in a dark theme.
             */
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, true);
        } else {
            /*
            Set the background color to white when the dark mode is false.
             */
            mWebView.setBackgroundColor(Color.WHITE);
        }

        // Each page load gets a blocking spinner, which is removed when the load finishes or
        // fails.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //プログレスバー(Web画面)
                mProgressDialog = new ProgressDialog(view.getContext());
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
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
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // -14 is WebViewClient.ERROR_FILE_NOT_FOUND; in that case the page is replaced in
                // place by a generated HTML error message, and any other error shows a modal alert
                // with an OK button instead.
                if (errorCode == -14) {
                    // ファイルが正常でない場合
                    view.loadData(CreateHtml.createMessageHtml(getString(R.string.MSG_PREVIEW_ERR)), "text/html", "UTF8");
                } else {
                    // それ以外のエラーの場合

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
                    alertDialog.setMessage(getString(R.string.MSG_IMAGE_PREVIEW_ERR));
                    alertDialog.setCancelable(false);
                    // The listener is empty; pressing OK simply closes the alert.
                    alertDialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.create();
                    AlertDialog alert = alertDialog.show();
                    alert.setCanceledOnTouchOutside(false);
                }

                // Cleared here, unlike in onPageFinished, so a later onPageFinished call for the
                // same load finds null and skips dismissal.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
        //Javascriptを有効にする
        webSettings.setJavaScriptEnabled(true);
        //パス・ワードを保存しない
        webSettings.setSavePassword(false);
        //フォームデータを保存しない
        webSettings.setSaveFormData(false);
        //ピンチイン・ピンチアウトによる画面拡大を許可
        webSettings.setSupportZoom(true);
        //ブラウザの表示画面のサイズを取得して拡大・縮小を行う
        webSettings.setUseWideViewPort(true);
        //ブラウザによる拡大・縮小の有効化
        webSettings.setLoadWithOverviewMode(true);
        // The preview page is opened as a file: URL built from a cache-directory path, so file
        // access must stay enabled for it to load.
        webSettings.setAllowContentAccess(true);
        //外部からのファイルアクセス有効
        webSettings.setAllowFileAccess(true);

        // A scale of 1 percent, combined with the wide viewport and overview mode, makes the page
        // open zoomed out to fit the view width.
        mWebView.setInitialScale(1);

        if(!file.exists()){
            file.isDirectory();
        }
        // The argument is the source file; getPreviewExec maps it to its cache HTML.
        getPreviewExec(file);
    }

    /**
     * 画面表示処理
     */
    private void getPreviewExec(File file) {
        //HTMLファイル読み込み
        File html = new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(file));
        // Declared outside the try so the finally block can close it.
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(html)));
            StringBuilder sb = new StringBuilder();
            String str;
            // readLine drops line breaks, so the text searched below is one continuous string.
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }

            int line_cnt = 0;
            // Each case-sensitive "<IMG " is counted as one page; the next search starts at the
            // end of the previous match. Example: a page with three such tags gives line_cnt 3 and
            // a title ending in the formatted page count for 3.
            Pattern p = Pattern.compile("<IMG ");
            Matcher m = p.matcher(sb.toString());
            int index = 0;

            while (m.find(index)) {
                line_cnt++;
                index = m.end();
            }
            //タイトルにページ数を付与
            setTitle(createTitleString(getTitle().toString(), line_cnt));

            //scriptの解析
            Pattern pattern = Pattern.compile("function rotate()");
            Matcher matcher = pattern.matcher(sb.toString());
            if(matcher.find()){
                //見つかったら回転ボタンを表示
                Button button = findViewById(R.id.PreviewRotate);
                // The caller's layout must contain R.id.PreviewRotate; if the script is absent the
                // button keeps the visibility the layout gives it.
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls the page's own rotate() through a javascript: URL, which relies on
                        // JavaScript being enabled in setPreviewWebView.
                        mWebView.loadUrl("javascript:rotate();");
                        //次の処理を待機する
                        final Handler handler = new Handler();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                } catch(InterruptedException ignored) {
                                }
                                handler.post(new Runnable() {
                                    public void run() {
                                        //画面再描画を促す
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
            // 読み込みエラーは無視してHTMLを表示する
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The page is loaded from a file: URI of the cache HTML even if reading it above failed.
        String url = html.toURI().toString();
        //uri型に変換し、パスを取得
        mWebView.loadUrl(url);
    }

    /**
     * ファイルパスの取得
     * @param file ファイルデータ
     * @return filePath ファイルパス
     */
    protected String getFilepathByCacheDir(File file) {
        // Paths under DIR_SCANDATA_TEMP are mapped with the scandata-cache lookup; every other
        // path uses the scandata lookup.
        String filePath;
        //scandataのキャッシュディレクトリにファイルがある場合と、一時保存ファイル(Temp)のディレクトリにあるファイルの場合で分岐
        if (file.getAbsolutePath().startsWith(PathConstants.DIR_SCANDATA_TEMP)) {
            filePath = ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(file);
        } else {
            filePath = ScanFileUtil.getScandataFilepathFromCacheDirectory(file);
        }
        return filePath;
    }
    /**
     * Fileの取得
     *
     * @param intent インテント
     * @return file ファイルデータ
     */
    File getFilePath(Intent intent) {
        // Only the intent's data URI is used. Missing data or an unparsable URI string finishes
        // the activity and returns null, so callers must check for null. A URI with a scheme other
        // than file makes the File constructor throw IllegalArgumentException, which is not caught
        // here.
        File file;
        URI uri = null;

        // パラメータのチェック
        if (intent.getData() != null) {
            // パラメータの取得
            Uri fileUri = intent.getData();
            try {
                uri = new URI(fileUri.toString());
            } catch (URISyntaxException e) {
                finish();
                return null;
            }
            file = new File(uri);
        } else {
            finish();
            return null;
        }
        return file;
    }

    /**
     * onDestroy
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // With false only the in-memory cache is cleared, and disk cache files are kept.
        if (mWebView != null) {
            mWebView.clearCache(false);
        }
        super.onDestroy();
    }

    /**
     * アプリ起動ダイアログ表示スレッド
     * @param file ファイルデータ
     */
    private void openViewerDialog(File file) {
        // mType is kept in a field because startApplication reuses it for the intent it sends.
        mIntent = new Intent();
        mIntent.setAction(Intent.ACTION_VIEW);
        mType = Common.checkPictureType(file.getAbsolutePath());

        mIntent.setType(mType);

        showDialog(mIntent, file, getString(R.string.MSG_APPLICATION_START),
                getString(R.string.MSG_NO_SEND_APP), STARTAPPLI_VIEW);

    }
    /**
     * dispatchKeyEvent
     *
     * @see android.app.Activity#dispatchKeyEvent(KeyEvent)
     *
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //Webビューの場合
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is consumed on both down and up, and only the up event ends the activity with
            // RESULT_CANCELED, so one press closes it once and the WebView never handles back
            // navigation.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                //Activityの終了(このActivity上には他Activityからの処理が待っているので、resultメッセージを返す)
                setResult(RESULT_CANCELED, getIntent());
                finish();

                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * アプリ起動ダイアログ処理
     * @param mIntent インテント
     * @param file ファイルデータ
     * @param title　タイトル
     * @param msg　メッセージ
     * @param kind　アプリ種別
     */
    void showDialog(Intent mIntent, File file, String title, String msg, int kind) {

        //SharedPreferencesを取得します。
        SharedPreferences preference = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

        // Checked again because the card can be removed after the activity was created.
        if(SaveDomainData.getIsFilerSdCardDirectory(preference) && !Common.isExistsSDCard()){
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }


        // A missing file shows the no-file alert instead of a chooser.
        if (!file.exists()) {
            openNofileDialog();
        } else {

            Log.i("INFO", "showDialog()");

            PackageManager pm = getPackageManager();
            // The arrays are sized to every matching activity, but only the first i slots are
            // filled, in the same order as the list rows.
            List<ResolveInfo> mAppList = pm.queryIntentActivities(mIntent, 0);
            int size = mAppList.size();
            Log.i("APPLI", "---- Size : " + String.valueOf(size));

            mPakageName = new String[size];
            mClassName = new String[size];

            List<BindData> bindDataList = new ArrayList<>();
            int i = 0;
            for (ResolveInfo info : mAppList) {
                if (info != null) {
                    ActivityInfo ai = info.activityInfo;
                    String className = ai.name;
                    // This app's own FileReceiveAction is left out of the chooser.
                    if (!className.equals(FileReceiveAction.class.getName())) {
                        //アプリ名を取得
                        String label = (String) info.loadLabel(pm);
                        //アプリアイコンを取得
                        try {
                            // The icon is loaded through the other package's context. If anything
                            // here throws, the whole entry is skipped, so row rows and array slots
                            // stay aligned.
                            Context c = createPackageContext(
                                    info.activityInfo.packageName,
                                    Context.CONTEXT_RESTRICTED);
                            Drawable id = c.getResources().getDrawable(
                                    info.getIconResource());
                            bindDataList.add(new BindData(label, id));

                            // パッケージ、クラス名配列へ設定
                            mPakageName[i] = ai.packageName;
                            mClassName[i] = className;

                            Log.i("APPLI", "---- " + label + " : " + mPakageName[i]
                                    + "/" + mClassName[i]);

                            // i only advances when both the row and the array slots were added, so
                            // list position n maps to mPakageName[n] and mClassName[n].
                            i++;
                        } catch (Exception e) {
                        }
                    }
                }
            }

            if (bindDataList.size() > 0) {
                // ダイアログにリストビュー設定
                ListView listView = new ListView(this);
                listView.setAdapter(new ItemListAdapter(this, bindDataList));
                listView.setScrollingCacheEnabled(false);
                final int j = kind;
                final File file1 = file;

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The clicked row position is used as the index into the package and class
                        // arrays filled above.
                        startApplication(file1, position, j);
                        m_Dlg.dismiss();
                    }
                });
                // The Cancel button has no listener, so it only closes the dialog.
                m_Dlg = new AlertDialog.Builder(this).setTitle(title)
                        .setPositiveButton(getString(R.string.cancel_msg), null)
                        .setView(listView).create();

                m_Dlg.setCanceledOnTouchOutside(false);
                m_Dlg.show();
            } else {
                // アプリが見つからないメッセージを表示
                Common.showSimpleAlertDialog(msg, this);
            }
        }
    }

    /**
     * アプリケーションの起動
     * @param file ファイルデータ
     * @param j アプリインデックス
     * @param kind アプリ種別
     */
    private void startApplication(File file, int j, int kind) {

        //SharedPreferencesを取得します。
        SharedPreferences preference = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

        // Checked again because the card may have been removed while the chooser was open.
        if(SaveDomainData.getIsFilerSdCardDirectory(preference) && !Common.isExistsSDCard()){
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }

        if(!file.exists()){
            openNofileDialog();
        } else{
            Intent intent = new Intent();
            // The chosen row's package and class name make an explicit intent aimed at that
            // activity.
            intent.setClassName(mPakageName[j], mClassName[j]);
            Uri uri = null;

            // For com.android.mms the uri stays null, so the intent carries no file data or
            // stream.
            if(!mPakageName[j].equalsIgnoreCase("com.android.mms")){
                uri = Common.getUriFromFile(PreviewActivity.this,file);
            }

            // send to other application kind 0:View、1:Send、2:Mail
            if(kind == STARTAPPLI_VIEW){
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mType);
            } else if(kind == STARTAPPLI_MAIL){
                // メール
                intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(mType);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(mType);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            try {
                //Viewerアプリに対して、sendしたファイルの閲覧を許可
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                //アプリの起動
                startActivity(intent);
            } catch (Exception e) {
                // アプリを起動できないメッセージを表示します。
                Common.showSimpleAlertDialog(R.string.MSG_SEND_ERR, this);
            }
        }
    }

    /**
     * Viewerインテントによる起動処理
     * @param file ファイルデータ
     */
    void startViewer(File file){
        openViewerDialog(file);
    }

    /**
     * The printer name, without its prefix and wrapped in double quotes, is put into the
     * preview_print format, and the page count is then appended as below.
     */
    protected String createTitleString(PrinterData pd,int line_cnt){
        return createTitleString(
                String.format(
                        getString(R.string.preview_print),
                        "\""+pd.getnameWithoutPrefix()+"\""
                ),
                line_cnt);
    }


    /**
     * A suffix is added only for a positive count. Example: title "X" with count 2 becomes "X ("
     * plus title_page formatted with 2 plus ")"; a count of 0 returns "X" unchanged.
     */
    private String createTitleString(String title,int line_cnt){
        String name = title;
        if(line_cnt>0){
            name += " ("+String.format(getString(R.string.title_page),line_cnt)+")";
        }
        return name;
    }

    /**
     * ファイル無しメッセージ
     */
    void openNofileDialog() {
        // Used whenever the file to preview or send no longer exists.
        Common.showSimpleAlertDialog(R.string.MSG_RECIEVE_ERR, this);
    }

}

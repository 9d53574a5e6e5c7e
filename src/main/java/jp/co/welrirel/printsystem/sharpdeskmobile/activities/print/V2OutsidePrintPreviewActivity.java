/*
 * Shows a print preview for a file passed in by another component through an Intent, building on
 * V2BasePrintPreviewActivity. onCreate turns the Intent's data Uri into a File kept in mPicPath
 * and reads the session key and the outside-app flag. It then sizes the layout for the
 * orientation, rebuilds the footer with click handlers and builds the preview.
 * onConfigurationChanged repeats the sizing and footer rebuild, then reloads printer data.
 * onDestroy erases the directory at mPicPath, releases the V2PrintPreviewSession for the key and
 * re-enables networks through WifiConnectManager; on API 29 and above it also unregisters the
 * Wi-Fi connection when launched from an outside app.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;

public class V2OutsidePrintPreviewActivity extends V2BasePrintPreviewActivity {
    /**
     * Set only from the "isFromOutsideApp" extra; it is read in onDestroy to decide whether the
     * Wi-Fi connection is unregistered.
     */
    private boolean isFromOutSideApp = false;

    // onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has set isOnCreateFinish, none of the setup below runs.
        if (isOnCreateFinish) {
            return;
        }

        Intent intent = getIntent();

        Uri uri = intent.getData();
        // An Intent without data has nothing to preview, so the activity closes at once.
        if (uri == null) {
            finish();
            return;
        }

        URI uritmp = null;
        // File(URI) takes a java.net.URI, not an Android Uri, so the string form is parsed again;
        // a string that fails to parse also closes the activity.
        try {
            uritmp = new URI(uri.toString());
        } catch (URISyntaxException e) {
            finish();
            return;
        }

        // mPicPath is also the directory erased in onDestroy, so whatever it points at is deleted
        // when the activity goes away.
        mPicPath = new File(uritmp);
        // This key names the V2PrintPreviewSession shared with the pager and fragments; the same
        // key is released in onDestroy.
        printPreviewSessionKey = intent.getStringExtra("PrintPreviewSessionKey");

        // その他アプリからの呼び出しの場合は trueのはず
        if (intent.hasExtra("isFromOutsideApp")) {
            isFromOutSideApp = intent.getBooleanExtra("isFromOutsideApp", false);
        }

        setContentView(R.layout.v2previewscroll);

        // Actionbar
        setTitle(getString(R.string.printmenue_title));

        // Footer
        int ori = getResources().getConfiguration().orientation;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        // Only phones in landscape get the landscape heights; tablets use the portrait heights in
        // both orientations.
        if ((ori == Configuration.ORIENTATION_LANDSCAPE) && !isTablet) {
            setLandscapeLayoutHeight();
        } else {
            setPortraitLayoutHeight();
        }


        // この画面のフッターはPreviewScrollのやつ
        LinearLayout p = findViewById(R.id.previewfooter);
        // Old footer views are removed first so the inflated parts are not stacked twice, and the
        // listeners must be set again because the buttons are new views.
        p.removeAllViews();
        getLayoutInflater().inflate(R.layout.previewscrollparts, p);
        // Every footer button routes its click to this activity's onClick handler.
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

        //プレビュー画面作成
        createImageView(true, false);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The activity is kept across the change, so the same orientation rule and footer rebuild
        // as in onCreate are applied for the new configuration.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && (!isTablet)) {
            setLandscapeLayoutHeight();
        } else {
            setPortraitLayoutHeight();
        }

        LinearLayout p = findViewById(R.id.previewfooter);
        p.removeAllViews();
        getLayoutInflater().inflate(R.layout.previewscrollparts, p);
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

        // Printer data is fetched again after the footer is rebuilt, so the new views can be
        // filled in.
        reGetPrinterData();
    }

    // onDestroy
    @Override
    public void onDestroy() {

        super.onDestroy();

        FileControl filecontrol = new FileControl();

        //プレビュー表示用に指定フォルダ以下のデータを削除する。
        if (mPicPath != null) {
            // Skipped when mPicPath is null, for example when onCreate finished early without
            // setting it.
            filecontrol.directoryErase(mPicPath.getAbsolutePath());
        }

        // Dropping the session removes its item list from the static map, so a later lookup with
        // this key starts with an empty list.
        V2PrintPreviewSession.releaseInstance(this.printPreviewSessionKey);

        // Wifi用設定
        WifiConnectManager manager = null;
        // postTerminate runs in finally whenever the manager was built, even if enableAllNetwork
        // throws; a failing constructor leaves manager null and is only logged.
        try {
            manager = new WifiConnectManager(this);
            manager.enableAllNetwork();
        } catch (Exception e) {
            LogUtil.outputStackTrace(this.getClass().getSimpleName(), e);
        } finally {
            if (manager != null) {
                LogUtil.d(this.getClass().getSimpleName(), "onDestroy:WifiConnectManager.postTerminate");
                manager.postTerminate();
            }
        }

        // Android10以上の場合、Wi-Fi接続を強制的に切断する
        if (isFromOutSideApp) {
            // SDK 29 is Android 10, and the connection is dropped only for launches from an
            // outside app.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                Common.unRegisterWiFiConnection();
            }
        }
    }
}

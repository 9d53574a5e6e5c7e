/*
 * Takes a shared-text intent, reads its text extra as a URL, and opens the split print preview
 * with that URL. If it is not http or https, a default page is used instead and a toast is shown.
 * The activity then finishes. onCreate first checks the stored data-conversion status. If the data
 * is unconverted, it sets finishFlag and shows a dialog whose OK finishes the activity, and
 * startActivityNext then does nothing. Between onStart and onStop, a receiver refreshes the shared
 * Wi-Fi SSID whenever connectivity, Wi-Fi state or location providers change.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.Toast;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.SplitPrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * URL受信アクティビティ.
 * インテントの情報からブラウザプリントプレビューを起動する。
 */
public class UrlReceiveAction extends LogoActivity {
    /** 処理済フラグ true:処理済み false:未処理  */
    private boolean mDispDialog = false;
    /** 終了予定フラグ true:データ未変換のため再起動確認後に終了する  */
    private boolean finishFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the inherited value is already changed when the parent's
        // onCreate runs.
        DELEYTIME = 0;
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder;
        AlertDialog alert = null;

        // データ変換状態を取得
        Common.CONVERT_STATUS convertStatus = Common.checkConvertStatus(getSharedPreferences(
                "SharpdeskM", MODE_PRIVATE));

        // 未変換の場合
        if ((Common.CONVERT_STATUS.UNCONVERTED) == convertStatus) {
            // With this flag set, startActivityNext returns at once, so no preview is launched.
            // The activity ends only through the dialog's OK button.
            finishFlag = true;
            // アップデートで再起動の旨ダイアログを表示後
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.MSG_CONVERT_RESTART_CONFIRM);
            // Back-key cancel is turned off here and outside touches are turned off below, so OK
            // is the only way to close the dialog.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok_msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // 終了
                            finish();
                        }
                    });

            // ダイアログ表示
            alert = builder.show();
            alert.setCanceledOnTouchOutside(false);
        }

    }

    @Override
    public void startActivityNext() {

        // Unconverted data: leave closing the activity to the restart-confirm dialog.
        if(finishFlag) {
            return;
        }

        // 処理済フラグを判断
        if (!mDispDialog) {

            // 初回のみ処理する
            mDispDialog = true;

            // URL共有
            if (Intent.ACTION_SEND.equals(getIntent().getAction())) {

                // Stays empty when there are no extras or no EXTRA_TEXT, so the empty string fails
                // the scheme check and falls through to the default URL.
                String url = "";

                // インテント情報が存在する。
                if (getIntent().getExtras() != null) {
                    CharSequence sequence = getIntent().getExtras().
                            getCharSequence(Intent.EXTRA_TEXT);
                    if (sequence != null) {
                        url = sequence.toString();
                    }
                }

                // ブラウザプレビューアクティビティ呼び出し
                Intent intent = new Intent(this,
                        SplitPrintPreviewActivity.class);

                // URLがhttpかhttpsか判断
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    intent.setData(Uri.parse(url));
                } else {
                    // 無効な場合は既定のURLを設定し、トースト通知
                    url = "http://www.google.com/";
                    intent.setData(Uri.parse(url));
                    Toast.makeText(UrlReceiveAction.this,
                            R.string.MSG_URL_INVALID, Toast.LENGTH_LONG)
                            .show();
                }

                // The enum ordinal is sent, not the name, so reordering DISPLAYID_TYPE changes the
                // number the preview screen receives.
                intent.putExtra("DISPLAYID", Common.DISPLAYID_TYPE.WEB
                        .ordinal());
                // Carries the same string as the intent data, including the default when the
                // shared text was rejected.
                intent.putExtra("WEBURL", url);
                intent.putExtra("URLRECEIVE", true);
                // アクティビティ呼び出し
                startActivity(intent);
            }
            // アクティビティ終了
            finish();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        //-----------------------------------------------------------------
        // WIFI,LOCATION状態変化時のレシーバの登録
        //-----------------------------------------------------------------
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction("android.location.PROVIDERS_CHANGED");
            // Paired with the unregister in onStop. A failure here is only printed, so the screen
            // still works without SSID updates.
            registerReceiver(wifiStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught and printed here.
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** [Wi-Fi] BroadCastReceiver */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Connectivity and location-provider broadcasts always refresh. A Wi-Fi state
            // broadcast refreshes only when its state extra is present and not UNKNOWN, since a
            // missing extra defaults to UNKNOWN.
            if (!action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                wifiSettingResult();
            } else {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);

                if (state != WifiManager.WIFI_STATE_UNKNOWN) {
                    // 不明な場合は無視
                    wifiSettingResult();
                }
            }
        }
    };

    private void wifiSettingResult() {
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // The callback stores the SSID in the static Common.wifiSSIDName, which is shared state
        // outside this activity.
        Common.getSsid(wifiManager, this, wifiSSIDName ->
                Common.wifiSSIDName = wifiSSIDName);
    }
}

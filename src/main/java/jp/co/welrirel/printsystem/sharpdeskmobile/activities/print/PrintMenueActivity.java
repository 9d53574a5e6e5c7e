/*
 * Print menu screen with four buttons, each opening a preview activity for a result. They cover
 * file printing, gallery printing into a fresh temporary folder, and web and email printing, which
 * share one preview activity told apart by an Intent extra. Gallery printing first checks the
 * storage read permission on older platform levels, and onRequestPermissionsResult either resumes
 * the launch or opens the app settings. A Wi-Fi and connectivity receiver, registered in onStart
 * and unregistered in onStop, refreshes a shared SSID value. A successful file or gallery print
 * closes the menu, and onDestroy removes stored Wi-Fi Direct printer entries.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.wifidirect.WiFiDirectManager;

public class PrintMenueActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes for permission prompts, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_STORAGE = 0;
    private static final int REQUEST_WRITE_STORAGE = 1;

    /**
     * Gallery target folder from the last Picture tap, kept so the permission result handler can
     * still launch the gallery preview with it after the prompt returns.
     */
    private File folder;
	/**
	 * Request codes whose RESULT_OK return closes this menu in onActivityResult.
	 */
	private static final int REQUEST_FILEPRINT = 9994;
	private static final int REQUEST_GALLERYPRINT = 9995;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.printmenue);
		setTitle(getString(R.string.printmenue_title));
		findViewById(R.id.FileSelectButton).setOnClickListener(this);
		findViewById(R.id.PictureSelectButton).setOnClickListener(this);
		findViewById(R.id.WebPageSelectButton).setOnClickListener(this);
		findViewById(R.id.EmailSelectButton).setOnClickListener(this);

	}

	@Override
	public void onClick(final View view) {

		// The four button views are collected before the tap is handled and passed to
		// Common.setClickableTrueDelay once handling returns.
		List<View> funcClickList = Common.getViewsAndSetClickableFalse(
				this, new Integer[]{
						R.id.FileSelectButton,
						R.id.PictureSelectButton,
						R.id.WebPageSelectButton,
						R.id.EmailSelectButton});

		// 押されたボタンの処理
		onClickDetail(view);

		Common.setClickableTrueDelay(funcClickList);

	}

	private void onClickDetail(final View view) {
	    // Ids other than the four menu buttons fall through to default and do nothing.
	    switch (view.getId()) {
            case R.id.FileSelectButton:
                onClickDetailFileSelect();
                break;
            case R.id.PictureSelectButton:
                onClickDetailPictureSelect();
                break;
            case R.id.WebPageSelectButton:
                onClickDetailWebPageSelect();
                break;
            case R.id.EmailSelectButton:
                onClickDetailEmailSelect();
                break;
            default:
                break;
        }
	}

	/**
	 * The file preview is launched with no data URI and with no permission check on this path.
	 */
	private void onClickDetailFileSelect() {
		final Intent intent = new Intent(
				PrintMenueActivity.this,
				V2FilePrintPreviewActivity.class);

		// アクティビティを起動。
		startActivityForResult(
				intent,
				REQUEST_FILEPRINT);
	}

	private void onClickDetailPictureSelect() {
		// フォルダ
		folder = new File(PathConstants.DIR_SCANDATA_TEMP);
		// フォルダが無い場合の処理
		if (!folder.exists()) {
			// フォルダの作成
			try {
				// If the base folder cannot be created, the tap ends with nothing launched.
				FileControl.makeDir(folder);
			} catch (IOException e) {
				return;
			}
			// 権限を付与実行
			try {
				// A failing chmod command is ignored, and the flow goes on to create the
				// subfolder.
				Common.execRuntime(Common.getChmodString(PathConstants.DIR_SCANDATA_TEMP));
			} catch (IOException ie) {

			}
		}

		Calendar c = Calendar.getInstance();
		// Each tap gets its own subfolder under the base folder, named by the current time in
		// milliseconds with a trailing slash.
		final String tempFile = PathConstants.DIR_SCANDATA_TEMP + Long.toString(c.getTimeInMillis()) + "/";

		folder = new File(tempFile);
		// A failure to create the subfolder also ends the tap with nothing launched.
		try {
			FileControl.makeDir(folder);
		} catch (Exception e) {
			return;
		}

		//権限を確認
		// パーミッション確認
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // READ_EXTERNAL_STORAGE is checked only below API 33 (TIRAMISU). Without it a prompt
            // is shown and the launch moves to onRequestPermissionsResult; from API 33 on, the
            // preview starts directly.
            if (this.getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // 権限がない場合
                requestGalleryPermission();
            } else {
                // 権限がある場合
                final Intent intent = new Intent(
                        PrintMenueActivity.this,
                        V2GalleryPrintPreviewActivity.class);

                // The new folder's file URI becomes the preview's data.
                intent.setData(Uri.fromFile(folder));

                startActivityForResult(intent, REQUEST_GALLERYPRINT);
            }
        } else {
            final Intent intent = new Intent(
                    PrintMenueActivity.this,
                    V2GalleryPrintPreviewActivity.class);

            intent.setData(Uri.fromFile(folder));

            startActivityForResult(intent, REQUEST_GALLERYPRINT);
        }



	}

	private void onClickDetailWebPageSelect() {
		// Web and email printing both open SplitPrintPreviewActivity with the same fixed start
		// page as data and as the WEBURL extra; only the DISPLAYID ordinal differs.
		final Intent intent = new Intent(PrintMenueActivity.this,
				SplitPrintPreviewActivity.class);

		// 受け取りたいasp画面リストとのインテント・フィルタを追加
		intent.setData(Uri.parse("http://www.google.com/"));

		// インテントに識別ID設定
		intent.putExtra("DISPLAYID",
				Common.DISPLAYID_TYPE.WEB.ordinal());

		intent.putExtra("WEBURL",
				"http://www.google.com/");

		// アクティビティを起動。
		startActivityForResult(intent, PRINT_PREVIEW);
	}

	private void onClickDetailEmailSelect() {
		final Intent intent = new Intent(PrintMenueActivity.this,
				SplitPrintPreviewActivity.class);

		// 受け取りたいasp画面リストとのインテント・フィルタを追加
		intent.setData(Uri.parse("http://www.google.com/"));

		// インテントに識別ID設定
		intent.putExtra("DISPLAYID",
				Common.DISPLAYID_TYPE.EMAIL.ordinal());

		intent.putExtra("WEBURL",
				"http://www.google.com/");

		// アクティビティを起動。
		startActivityForResult(intent, PRINT_PREVIEW);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK from the gallery or file preview closes the menu; cancels and the
		// PRINT_PREVIEW code leave it open.
		if (requestCode == REQUEST_GALLERYPRINT
				&& resultCode == RESULT_OK) {

			finish();
		} else if (requestCode == REQUEST_FILEPRINT
				&& resultCode == RESULT_OK) {

			finish();
		}
	}

    private static final int PRINT_PREVIEW = 8083;
    private void requestStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    private void requestGalleryPermission() {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result counts as granted only when exactly one result is present and it is granted.
        // For READ the gallery preview resumes with the saved folder; for WRITE the file preview
        // opens.
        if (requestCode != REQUEST_READ_STORAGE) {
            if (requestCode == REQUEST_WRITE_STORAGE) {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {   // ストレージ書き込み権限あり
                    final Intent filePrintIntent = new Intent(
                            PrintMenueActivity.this,
                            V2FilePrintPreviewActivity.class);
                    startActivityForResult(filePrintIntent, REQUEST_FILEPRINT);
                } else {    // ストレージ書き込み権限なし
                    // When the system reports that no rationale is needed, which includes the case
                    // where the user has blocked further prompts, the app's settings page is
                    // opened instead.
                    boolean isRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (!isRationale) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                }
            }
        } else {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //ギャラリー権限あり
                final Intent intent = new Intent(
                        PrintMenueActivity.this,
                        V2GalleryPrintPreviewActivity.class);

                intent.setData(Uri.fromFile(folder));

                startActivityForResult(intent, REQUEST_GALLERYPRINT);
            } else { //ギャラリー権限なし
                boolean isRationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                if (!isRationale) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		// Wi-Fi Direct　セッションの削除
        SharedPreferences preferences = this.getSharedPreferences(
                "SharpdeskM", Context.MODE_PRIVATE);

        PrinterDataManager dataManager = new PrinterDataManager(preferences);
        // Indexes of stored printer entries that involve Wi-Fi Direct. When any exist, all Wi-Fi
        // Direct connections are dropped first and then each entry is deleted.
        int[] nonexistentList = dataManager.getIndexListIncludeWiFiDirect();
        if (0 < nonexistentList.length) {
            WiFiDirectManager.getInstance().clearAndDisconnectAll();
            for (int index = 0; index < nonexistentList.length; index++) {
                // delete receives the index plus one, so a returned index 0 is deleted as 1.
                dataManager.delete(preferences, nonexistentList[index]+1);
            }
            LogUtil.d("WiFiDirectManager","Deleted Wi-Fi Direct information success.");
        }
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Registration here is paired with unregistering in onStop; exceptions in either are only
		// printed, so an unregister without a matching register does not end the activity.
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			registerReceiver(wifiStateReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			// WIFIの設定が変更された場合
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

				// A missing extra defaults to WIFI_STATE_UNKNOWN, so a Wi-Fi change without a
				// known state skips the refresh. Connectivity and location provider broadcasts
				// always refresh.
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				if (wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
					wifiSettingResult();
				}

			} else {
				wifiSettingResult();
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		try {
			unregisterReceiver(wifiStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void wifiSettingResult() {
		// Uses the application context's WifiManager; the callback stores the SSID it receives in
		// the static Common.wifiSSIDName.
		final WifiManager wm = (WifiManager) getApplicationContext()
				.getSystemService(WIFI_SERVICE);
        Common.getSsid(wm, this, wifiSSIDName -> Common.wifiSSIDName = wifiSSIDName);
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

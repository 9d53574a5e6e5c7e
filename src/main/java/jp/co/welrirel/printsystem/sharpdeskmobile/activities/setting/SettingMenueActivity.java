/*
 * Shows the settings menu, whose four buttons each open their own settings activity. The
 * device-setting button is gated: missing location permissions are requested first, and on API 28
 * and later a dialog offers the system location settings when location is off. These paths go on
 * to start DeviceSelectActivity. While the activity is started, a broadcast receiver registered in
 * onStart and removed in onStop refreshes Common.wifiSSIDName when connectivity, Wi-Fi state or
 * location providers change.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * 設定メニュー画面
 */
public class SettingMenueActivity extends AppCompatActivity implements android.view.View.OnClickListener {

	/** パーミッション許可(位置情報) */
	private static final int REQUEST_LOCATION = 0;
	/** 位置情報設定 */
	private static final int REQUEST_GPS_LOCATION = 1;

	/**
	 * WIFI変更の通知イベント
	 */
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {

		// A Wi-Fi state change refreshes the SSID unless the new state is WIFI_STATE_UNKNOWN,
		// which is also the default when the extra is missing. Connectivity and location-provider
		// broadcasts always refresh it.
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			String receiver_action = WifiManager.WIFI_STATE_CHANGED_ACTION;

			if (intentAction.equals(receiver_action)) {
				// wifi変更のみ
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

				// UNKNOWNへの状態変更の場合は通知しない
				if (wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
					wifiSettingResult();
				}
			} else {
				wifiSettingResult();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// アクティビティに使用するレイアウト
		setContentView(R.layout.settingmenue);

		// アクティビティタイトルの設定
		setTitle(getString(R.string.settingmenue_title));

		// 装置設定
		View btnDeviceSet = findViewById(R.id.DeviceSettingButton);
		btnDeviceSet.setOnClickListener(this);

		// プロファイル情報設定
		View btnProfileInfo = findViewById(R.id.ProfileSettingButton);
		btnProfileInfo.setOnClickListener(this);

		// アプリケーション設定
		View btnAppInfo = findViewById(R.id.ApplicatonSettingButton);
		btnAppInfo.setOnClickListener(this);

		// メール
		View btnEmailSet = findViewById(R.id.EmailSettingButton);
		btnEmailSet.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// オプションメニューは使用しない
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// オプションメニューは使用しない
		return false;
	}

	/**
	 * All four buttons are made non-clickable together while the chosen action runs, then passed
	 * to Common.setClickableTrueDelay to be made clickable again.
	 */
	@Override
	public void onClick(View v) {

		//　クリックアニメーション起動
		List<View> v_List = Common.getViewsAndSetClickableFalse(this, new Integer[]{
				R.id.DeviceSettingButton,
				R.id.ProfileSettingButton,
				R.id.ApplicatonSettingButton,
				R.id.EmailSettingButton});
		onClickDetail(v);

		Common.setClickableTrueDelay(v_List);
	}

	/**
	 * onClickの詳細ロジック
	 */
	private void onClickDetail(View v){
		switch (v.getId()) {

			case R.id.DeviceSettingButton:
				onClickDetailDeviceSetting();
				break;
			case R.id.ProfileSettingButton:
				onClickDetailProfileSetting();
				break;
			case R.id.ApplicatonSettingButton:
				onClickDetailApplicationSetting();
				break;
			case R.id.EmailSettingButton:
				onClickDetailEmailSetting();
				break;

			default:
				break;
		}
	}

	/**
	 * 装置設定ボタン
	 */
	private void onClickDetailDeviceSetting(){
		// Both fine and coarse location must be granted; otherwise the permission request is made
		// and the flow continues in onRequestPermissionsResult.
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

		// 位置情報の許可がある場合
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			// Android9以降で位置情報を「無効」にしている場合は位置情報設定を確認する
			if (Build.VERSION.SDK_INT >= 28 && (locationManager == null || !locationManager.isLocationEnabled())) {
				// On API 28 and later, a null LocationManager is treated the same as location
				// turned off.
				requestLocation();
			} else {
				Intent intent = new Intent(this, DeviceSelectActivity.class);
				startActivity(intent);
			}
		} else {
			// 位置情報の許可を確認する
			requestLocationPermission();
		}
	}

	/**
	 * プロファイル設定ボタン
	 */
	private void onClickDetailProfileSetting(){
		Intent intent = new Intent(this, ProfileInfomationActivity.class);
		startActivity(intent);
	}

	/**
	 * アプリケーション情報ボタン
	 */
	private void onClickDetailApplicationSetting(){
		Intent intent = new Intent(this, ApplicationInformationActivity.class);
		startActivity(intent);
	}

	/**
	 * メール設定ボタン
	 */
	private void onClickDetailEmailSetting(){
		Intent intent = new Intent(this, MailSettingActivity.class);
		startActivity(intent);
	}

	/**
	 * 位置情報の許可を確認
	 */
	public void requestLocationPermission(){
		// The answer arrives in onRequestPermissionsResult under REQUEST_LOCATION.
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
	}

	/**
	 * 位置情報確認ダイアログを表示
	 */
	private void requestLocation(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) forces a choice. OK opens the system location settings for a result
		// under REQUEST_GPS_LOCATION, and cancel goes straight to device selection with location
		// still off.
		builder.setMessage(R.string.MSG_SETTING_LOCATION)
				.setCancelable(false)
				.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
								, REQUEST_GPS_LOCATION);
					}
				})
				.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						Intent intent = new Intent(SettingMenueActivity.this, DeviceSelectActivity.class);
						startActivity(intent);
					}
				});
		builder.create().show();
	}

	/**
	 * onActivityResult
	 * @param requestCode	要求コード
	 * @param resultCode	結果コード
	 * @param data			呼び出し側で指定したデータ
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

		// 位置情報設定画面から戻った場合
		if(requestCode == REQUEST_GPS_LOCATION) {
			// Device selection is started whatever resultCode and location state are on return
			// from the settings screen.
			Intent intent = new Intent(this, DeviceSelectActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 許可を求めるためのavtivityから戻ってきた時に呼び出される
	 * @param requestCode 要求コード
	 * @param permissions 要求したパーミッション配列
	 * @param grantResults 許可の状態(許可 or 許可されませんでした)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// grantResults is not read, so the flow goes on to the location check whether or not the
		// permissions were granted.
		if (requestCode == REQUEST_LOCATION) { // 同じ番号か確認
			LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

			// Android9以降の場合、LocationManager.isLocationEnabledが有効化どうかを判断する
			if ((28 <= Build.VERSION.SDK_INT) && (locationManager == null || !locationManager.isLocationEnabled())) {
				requestLocation();
			} else {
				Intent intent = new Intent(this, DeviceSelectActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// bradcast関係登録
		try{
			// イベントフィルタ設定
			IntentFilter filter = new IntentFilter();
			// With connectivity and location-provider actions added, network and location switches
			// also refresh the SSID, not only Wi-Fi state changes.
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

			// イベントの受け皿を登録
			registerReceiver(wifiStateReceiver, filter);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Mirrors onStart, so the receiver runs only while the activity is started. An exception from
	 * unregistering, for example after a failed registration, is printed and ignored.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// bradcast関係解除
		try{
			// イベントの受け皿を解除
			unregisterReceiver(wifiStateReceiver);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 *  Wi-Fi・位置情報の状態変更時にSSIDを更新する
	 */
	private void wifiSettingResult(){
		// Common.getSsid delivers the SSID through the callback, which stores it in the static
		// Common.wifiSSIDName.
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		Common.getSsid(wifiManager, this, wifiSSIDName -> Common.wifiSSIDName = wifiSSIDName);
	}
}

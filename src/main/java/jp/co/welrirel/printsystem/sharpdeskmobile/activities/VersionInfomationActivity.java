/*
 * Shows the version screen: the app version, license texts with tappable links, a notice when no
 * network is registered, and two hidden panels. Holding productview or logo_version for five
 * seconds flips the extra-option or special-mode flag in the "SharpdeskM" profile preferences and
 * redraws that panel. Each press stores its start time in a field and starts a thread that sleeps
 * five seconds. The thread toggles, through the main-thread handler, only if the field still holds
 * that same time. Lifting the finger, a newer press, or onDestroy changes the field and so cancels
 * any pending toggle. License links open text assets in a scrolling dialog, and the privacy link
 * opens a URL in another app.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/** バージョン情報の画面クラス */
public class VersionInfomationActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener
{

	/** 延長オプション表示切替ボタンを長押しと判断する時間(ミリ秒) */
	private final long longPressEventTime = 5000;

	/** Activityのハンドラ */
	private final Handler mHandler = new Handler();

	/** 延長オプション表示切替用クリック時時刻(ミリ秒) */
	private long extraOptionStartTime = 0;
	/** 動作モード変更用クリック時時刻(ミリ秒) */
	private long specialModeStartTime = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false here and in onPrepareOptionsMenu means no options menu is shown on this
		// screen.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/** 初回処理 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//画面構築
		setContentView(R.layout.versioninfo);
		setTitle(getString(R.string.versioninfo_title));

		TextView app_version;
		TextView flag_network_error;
		TextView license1;
		TextView license2;
		TextView license3;
		TextView license4;
		TextView license5;
		TextView privacy_policy;

		//TextViewの取得
		license1 = findViewById(R.id.license1);
		license2 = findViewById(R.id.license2);
		license3 = findViewById(R.id.license3);
		app_version = findViewById(R.id.app_version);
		flag_network_error = findViewById(R.id.flag_networkerror);
		license4 = findViewById(R.id.license4);
		license5 = findViewById(R.id.license5);
		privacy_policy = findViewById(R.id.privacy_policy);

		//URL入りのライセンス文
		license1.setText(Html.fromHtml(getString(R.string.license_string)));
		license2.setText(Html.fromHtml(getString(R.string.apachelicense_link)));
		license3.setText(Html.fromHtml(getString(R.string.supportlicense_link)));
		license4.setText(Html.fromHtml(getString(R.string.cddllicense_link)));
		license5.setText(Html.fromHtml(getString(R.string.apachelicense_link2)));
		privacy_policy.setText(Html.fromHtml(getString(R.string.privacy_policy)));

		//リンクを有効化
		license2.setOnClickListener(this);
		license3.setOnClickListener(this);
		// The version string depends on the language resource; see createVersionNo.
		app_version.setText(createVersionNo());
		license5.setOnClickListener(this);
		
		license4.setOnClickListener(this);
		privacy_policy.setOnClickListener(this);

		// The warning is shown only when the NetworkManager singleton reports no registered
		// network.
		if (NetworkManager.getInstance().isRegistNetwork()) {
			// ネットワーク設定有効
			flag_network_error.setVisibility(View.GONE);
		} else {
			// ネットワーク設定無効
			flag_network_error.setVisibility(View.VISIBLE);
		}

		// 表示切替処理(延長オプション)
		findViewById(R.id.productview).setOnTouchListener(this);
		// Applied at creation so both hidden panels match the flags already stored in preferences.
		viewExOptionView();

		// 表示切替処理(動作モード)
		findViewById(R.id.logo_version).setOnTouchListener(this);
		viewSpecialModeView();
	}

	/** onDestroyに行う処理 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Zeroing the start times makes any sleeping long-press thread fail its "> 0" check, so no
		// toggle is posted after the screen is destroyed.
		extraOptionStartTime = 0;
		specialModeStartTime = 0;
	}

	// ---------------------------------------------------------------------
	// タッチイベントへの処理
	// ---------------------------------------------------------------------
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Touches on any other view are consumed without action.
		switch (v.getId())
		{
			case R.id.productview:
				return onTouchDetailProductView(v, event);
			case R.id.logo_version:
				return onTouchDetailLogoVersion(v, event);
			default:
				return true;
		}
	}

	/**
	 * オプション表示処理
	 * タッチ検知:押下検知
	 * タイマー:セット（5秒）
	 * イベント:押下したまま5秒経過したらイベント発生。
	 * 新たな押下で前のタイマーは無効となる
	 */
	public boolean onTouchDetailProductView(View v, MotionEvent event)
	{
		int action = event.getAction();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				// The field and the local copy get the same millisecond value. For example, a
				// press at t=1000 followed by a release at 3000 sets the field to 0, so at 6000
				// the thread sees 0 and does nothing. A press at 1000, release, then a new press
				// at 4000 leaves the field at 4000, so the first thread sees 4000 != 1000 and only
				// the second one can toggle, at 9000.
				final long localStartTime = extraOptionStartTime = new Date().getTime();

				// 長押し5秒のタイマーをセットするスレッド
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// An interrupt only cuts the wait short; the start-time check below
							// still decides whether to toggle.
							Thread.sleep(longPressEventTime);
						}
						catch (InterruptedException e)
						{
						}

						// スレッドオブジェクト生成時のクリック時刻と各操作イベント時刻が同一なら、
						// 長押しと判断する。
						if (extraOptionStartTime > 0 && extraOptionStartTime == localStartTime)
						{
							// 表示切替
							// 長押し動作しないように親スレッドに指示
							extraOptionStartTime = 0;
							// The preference write and the visibility change run on the thread
							// that created mHandler (the activity's main thread), not on this
							// timer thread.
							mHandler.post(new Runnable()
							{
								public void run()
								{
									changeExtraOption();//延長オプション表示切替
									viewExOptionView();//表示切替
								}
							});
						}
					}
				}).start();
				break;

			case MotionEvent.ACTION_UP:
				// 長押し動作しないように0を設定
				extraOptionStartTime = 0;
				break;

			default:
				break;
		}
		// Returning true for ACTION_DOWN is needed to go on receiving the ACTION_UP that cancels
		// the long press.
		return true;
	}

	/** 動作モード切替の長押し処理 */
	public boolean onTouchDetailLogoVersion(View v, MotionEvent event)
	{
		// Same long-press scheme as onTouchDetailProductView, but it uses specialModeStartTime and
		// toggles the special-mode flag.
		int action = event.getAction();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				final long localStartTime = specialModeStartTime = new Date().getTime();

				// 長押し5秒のタイマーをセットするスレッド
				new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							Thread.sleep(longPressEventTime);
						}
						catch (InterruptedException e)
						{
						}

						// スレッドオブジェクト生成時のクリック時刻と各操作イベント時刻が同一なら、
						// 長押しと判断する。
						if (specialModeStartTime > 0 && specialModeStartTime == localStartTime)
						{
							// 表示切替
							// 長押し動作しないように親スレッドに指示
							specialModeStartTime = 0;
							mHandler.post(new Runnable()
							{
								public void run()
								{
									changeSpecialMode();//動作モード隠し設定切替
									viewSpecialModeView();//表示切替
								}
							});
						}
					}
				}).start();
				break;

			case MotionEvent.ACTION_UP:
				// 長押し動作しないように0を設定
				specialModeStartTime = 0;
				break;

			default:
				break;
		}
		return true;
	}

	// ---------------------------------------------------------------------
	// トグルスイッチの処理(延長オプション)
	// ---------------------------------------------------------------------
	private void changeExtraOption()
	{
		// プロファイルを取得
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// Reads the whole profile, flips one boolean and writes the profile back with
		// setProfileData, so the change persists across launches.
		ProfileData pRet = new ProfileData(pref, getString(R.string.profilesearch1st));

		//延長オプションの表示/非表示を変更
		pRet.setIsExtraOptionEnabled(!pRet.getIsExtraOptionEnabled());

		//プロファイルを更新
		pRet.setProfileData(pref);
	}

	/** 延長オプション表示切替処理 */
	private void viewExOptionView()
	{
		// GONE, not INVISIBLE, so a hidden panel takes up no layout space.
		View view = findViewById(R.id.exoptionview);

		// プロファイルを取得
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData pRet = new ProfileData(pref, getString(R.string.profilesearch1st));

		//延長オプションの表示/非表示を変更
		if (pRet.getIsExtraOptionEnabled())
		{
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setVisibility(View.GONE);
		}
	}

	// ---------------------------------------------------------------------
	// トグルスイッチの処理(動作モード)
	// ---------------------------------------------------------------------
	/** 動作モード変更切替 */
	private void changeSpecialMode()
	{
		// プロファイルを取得
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// Same read-flip-write sequence as changeExtraOption, for the special-mode flag.
		ProfileData pRet = new ProfileData(pref, getString(R.string.profilesearch1st));

		//動作モードを切替
		pRet.setIsSpecialMode(!pRet.getIsSpecialMode());

		//プロファイルを更新
		pRet.setProfileData(pref);
	}

	/** 動作モード表示切替処理 */
	private void viewSpecialModeView()
	{
		View view = findViewById(R.id.specialmodeview);

		// プロファイルを取得
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData pRet = new ProfileData(pref, getString(R.string.profilesearch1st));

		//動作モード表示の表示/非表示を変更
		if (pRet.getIsSpecialMode())
		{
			view.setVisibility(View.VISIBLE);
		}
		else
		{
			view.setVisibility(View.GONE);
		}
	}

	// ---------------------------------------------------------------------
	// ライセンス文内リンクへのクリックイベント
	// ---------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		// Only license2, license3 and privacy_policy are made unclickable while the click is
		// handled, and they are re-enabled after a delay.
		List<View> controls = Common.getViewsAndSetClickableFalse(this, new Integer[] {
			R.id.license2, R.id.license3, R.id.privacy_policy
		});

		onClickDetail(v);

		Common.setClickableTrueDelay(controls);
	}

	private void onClickDetail(View v) {
		//クリックされたリンクに応じた処理
		switch (v.getId()) {
			// All three Apache links show the same asset file.
			case R.id.license2:
			case R.id.license3:
			case R.id.license5:
				viewLicense(R.string.apachelicense_title, "LICENSE-2.0.txt");
				break;
			case R.id.license4:
				viewLicense(R.string.cddllicense_title, "CDDL.txt");
				break;

			case R.id.privacy_policy:
				// startActivity throws when no installed app can view the URL. The exception is
				// caught so the screen stays open.
				try {
					Uri uri = Uri.parse(getString(R.string.privacy_policy_url));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	private void viewLicense(final int titleResId, final String assetName) {
		BufferedReader reader = null;

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			StringBuilder str = new StringBuilder();

			// アセットからライセンス文を読込む
			AssetManager am = getResources().getAssets();
			// The asset is decoded with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(am.open(assetName)));

			// Every line, including the last, gets a trailing newline.
			for (String line; (line = reader.readLine()) != null; )
				str.append(line).append("\n");

			TextView tv = new TextView(this);
			ScrollView scrollView = new ScrollView(this);
			tv.setTextSize(10);
			tv.setText(str.toString());
			scrollView.addView(tv);

			// The OK button has no listener, so it only dismisses the dialog. Outside touches do
			// not close it.
			builder.setTitle(getString(titleResId))
					.setView(scrollView)
					.setPositiveButton(jp.co.welrirel.printsystem.sharpdeskmobile.R.string.ok_msg, null)
					.show()
					.setCanceledOnTouchOutside(false);
		}
		catch (IOException e) {
			// 読込失敗時は表示しない
		}
		finally {
			// reader is still null if opening the asset failed, so it is closed only when it was
			// actually opened.
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ---------------------------------------------------------------------
	// その他メソッド
	// ---------------------------------------------------------------------
	/** バージョン番号文字列の作成 */
	private String createVersionNo() {
		String verNo;
		// Japanese resources give "2.5.4 (21)". All other languages give "2.5.4 (21A)".
		if ("ja".equals(getString(R.string.lang))) {
			verNo = String.format("%s (%s)", "2.5.4", "21");
		}
		else {
			verNo = String.format("%s (%sA)", "2.5.4", "21");
		}
		return verNo;
	}
}

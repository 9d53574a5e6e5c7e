/*
 * Lets the user edit the stored print profile: device name, search string, FTP user name and
 * password or a numeric user number, user name and job name. onCreate loads the values from a
 * ProfileData built over shared preferences and fills the views. It then records trimmed copies in
 * the _F fields and sets which fields are editable from the authentication radio group and the
 * user-name checkbox. Saving runs the check methods in a fixed order, shows the first failure in a
 * dialog, or otherwise writes through ProfileData and finishes with RESULT_OK. The back key
 * compares the current values with the _F snapshot and asks for confirmation before leaving with
 * RESULT_CANCELED when any of them differs.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.InetAddress;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * プロファイル情報画面
 */
public class ProfileInfomationActivity extends AppCompatActivity implements android.view.View.OnClickListener {

	// プロファイル情報
	private ProfileData profileData;

	// 装置名
	private EditText etxtDevice;
	/** 装置名 (画面遷移時)*/
	private String strDevicename_F;

	// 検索文字列
	private EditText etxtSearch;
	/** 検索文字列 (画面遷移時)*/
	private String strSearchString_F;

	// IPアドレス
	private TextView tvipaddress;

	/** FTPユーザ名 */
	private EditText etxtFtpUserName;
	/** FTPユーザ名 (画面遷移時)*/
	private String strFtpUserName_F;

	/** FTPパスワード */
	private EditText etxtFtpPassword;
	/** FTPパスワード (画面遷移時)*/
	private String strFtpPassword_F;

	/** ユーザ名をログイン名にする */
	private CheckBox tbtnIsUserNameToUserName;
	/** ユーザ名をログイン名にする (画面遷移時) */
	private boolean blnIsUserNameToUserName_F;

	// ユーザ番号
	private EditText etxtUserNumber;
	/** ユーザ番号 (画面遷移時)*/
	private String strUserNumber_F;

	// ユーザ名
	private EditText etxtUserName;
	/** ユーザ名 (画面遷移時)*/
	private String strUserName_F;

	// ジョブ名
	private EditText etxtJobName;
	/** ジョブ名 (画面遷移時)*/
	private String strJobName_F;

	/** 認証方法 */
	private RadioGroup rdogAuthenticationGroup;
	/** 認証方法 (画面遷移時) */
	private int intAuthenticationGroup_F;

	/**
	 * Listeners are attached only after the views get their stored values, so the enablement rules
	 * for the initial state are applied by hand at the end. The _F snapshot is taken after
	 * loading, before the user-name field is cleared.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState){
		super.onCreate( savedInstanceState );

		// アクティビティに使用するレイアウト
		setContentView( R.layout.profileinfo );

		// アクティビティタイトルの設定
		setTitle( getString( R.string.settingmenue_usrtinfosetting ) );

		// 「装置名」
		etxtDevice = (EditText)findViewById( R.id.DeviceName );

		// 「検索文字列」
		etxtSearch = (EditText)findViewById( R.id.ProfileSearch );

		// 「IPアドレス」
		tvipaddress = (TextView)findViewById(R.id.ProfileIpaddress);

		// 「FTPユーザ名」
		etxtFtpUserName = (EditText)findViewById( R.id.ProfileFtpUserName );

		// 「FTPパスワード」
		etxtFtpPassword = (EditText)findViewById( R.id.ProfileFtpPassword );

		// 「ユーザ名をログイン名にする」
		tbtnIsUserNameToUserName = (CheckBox)findViewById( R.id.ProfileUserNameToUserName );

		// 「ユーザ番号」
		etxtUserNumber = (EditText)findViewById( R.id.ProfileUserNumber );

		// 「ユーザ名」
		etxtUserName = (EditText)findViewById( R.id.ProfileUserName );

		// 「ジョブ名」
		etxtJobName = (EditText)findViewById( R.id.ProfileJobName );

		// 「認証方法」
		rdogAuthenticationGroup = (RadioGroup)findViewById( R.id.ProfileAuthenticationGroup );

		// 「保存」ボタン
		Button btnSave = (Button)findViewById( R.id.profileSave );
		// The activity itself is the listener, and onClick does not look at which view was
		// clicked, so this save button is its only expected source.
		btnSave.setOnClickListener( this );

		// 返り値(キャンセル))
		setResult( RESULT_CANCELED );

		// プロファイル情報を取得
		SharedPreferences settings =
				getSharedPreferences( "SharpdeskM", 0 );
		// ProfileData reads its values from these preferences, with the resource string
		// profilesearch1st handed in alongside; onClickDetail saves to the same preferences name.
		profileData = new ProfileData(
				settings,
				getString( R.string.profilesearch1st ) );

		// Viewにプロファイル情報を設定
		etxtDevice.setText( profileData.getprofileName() );
		etxtSearch.setText( profileData.getserchString() );

		// IPアドレスを取得
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// Stays empty when Common.getWifiInetAddress returns null, so the label then shows
				// an empty string.
				String ipAddress = "";

				// The address lookup runs on this worker thread; only the final setText is posted
				// to the UI thread.
				InetAddress inetAddress = Common.getWifiInetAddress();
				// Wifi接続時
				if (inetAddress != null) {
					// リンクローカルアドレスはスコープID付きになるので、表示用にスコープIDをトリムする
					ipAddress = Common.trimScopeID(inetAddress.getHostAddress());
				}

				// Copied into a final local because the inner Runnable cannot capture ipAddress,
				// which is reassigned above.
				final String finalIpAddress = ipAddress;
				// 非同期処理終了後にIP設定
				ProfileInfomationActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							// Views may be touched here because runOnUiThread moved this onto the
							// UI thread; any exception is only printed and the label keeps its
							// previous text.
							tvipaddress.setText(finalIpAddress);

						}catch(Exception e)	{
							e.printStackTrace();
						}
					}
				});
			}
		});
		// The thread is not joined, so onCreate carries on and the IP label fills in later.
		thread.start();

		etxtFtpUserName.setText( profileData.getFtpUserName() );
		etxtFtpPassword.setText( profileData.getFtpPassword() );

		tbtnIsUserNameToUserName.setChecked( profileData.getisUserNameToUserName() );

		etxtUserNumber.setText( profileData.getuserNumber() );

		etxtUserName.setText( profileData.getuserName() );

		etxtJobName.setText( profileData.getjobName() );

		// The authentication mode is not stored itself: a non-empty stored user number selects
		// user-number mode, otherwise login-name mode. Saving in login mode stores an empty user
		// number, so the next load selects login mode again.
		if ( profileData.getuserNumber().length() > 0 ) {
			rdogAuthenticationGroup.check( R.id.ProfileAuthentication_UserNumber );
		} else {
			rdogAuthenticationGroup.check( R.id.ProfileAuthentication_LoginName );
		}

		// キーボードの制御
		final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		// Registered after setChecked above, so it does not fire for the loaded value; the
		// explicit call after the radio block handles the initial state.
		tbtnIsUserNameToUserName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// ユーザ名をログイン名にするがチェックされた
				if( isChecked ){
					// ユーザ名編集無効
					Common.setEditTextEnabled( etxtUserName , false , inputMethodManager );

					// ユーザ名をクリアする
					etxtUserName.setText("");
				} else {
					// ユーザ名編集有効
					Common.setEditTextEnabled( etxtUserName , true , inputMethodManager );
				}
			}
		});

		// 認証方法チェックチェンジ
		rdogAuthenticationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Login-name mode enables the FTP fields and disables the user number; user-number
			// mode does the reverse. Text left in disabled fields stays in the views but is
			// replaced by empty strings when saving.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// ログイン名
				if ( R.id.ProfileAuthentication_LoginName == checkedId ) {
					Common.setEditTextEnabled( etxtFtpUserName , true , inputMethodManager );		// FTPユーザ名編集有効
					Common.setEditTextEnabled( etxtFtpPassword , true , inputMethodManager );		// FTPパスワード編集有効
					Common.setEditTextEnabled( etxtUserNumber , false , inputMethodManager );		// ユーザ番号編集無効
				}
				// ユーザ番号
				else {
					Common.setEditTextEnabled( etxtFtpUserName , false , inputMethodManager );		// FTPユーザ名編集無効
					Common.setEditTextEnabled( etxtFtpPassword , false , inputMethodManager );		// FTPパスワード編集無効
					Common.setEditTextEnabled( etxtUserNumber , true , inputMethodManager );		// ユーザ番号編集有効
				}
			}
		});

		// 装置名
		strDevicename_F = etxtDevice.getText().toString().trim();

		// 検索文字列
		strSearchString_F = etxtSearch.getText().toString().trim();

		// FTPユーザ名
		strFtpUserName_F = etxtFtpUserName.getText().toString().trim();

		// FTPパスワード
		strFtpPassword_F = etxtFtpPassword.getText().toString().trim();

		// ユーザ名をログイン名にする
		blnIsUserNameToUserName_F = tbtnIsUserNameToUserName.isChecked();

		// ユーザ番号
		strUserNumber_F = etxtUserNumber.getText().toString().trim();

		// ユーザ名
		strUserName_F = etxtUserName.getText().toString().trim();

		// ジョブ名
		strJobName_F = etxtJobName.getText().toString().trim();

		// 認証方法
		intAuthenticationGroup_F = rdogAuthenticationGroup.getCheckedRadioButtonId();

		// ログイン名
		if ( R.id.ProfileAuthentication_LoginName == intAuthenticationGroup_F ) {
			// The radio listener was registered after check() ran, so the initial mode's
			// enablement is applied here with the same rules as the listener.
			Common.setEditTextEnabled( etxtFtpUserName , true , inputMethodManager );		// FTPユーザ名編集有効
			Common.setEditTextEnabled( etxtFtpPassword , true , inputMethodManager );		// FTPパスワード編集有効
			Common.setEditTextEnabled( etxtUserNumber , false , inputMethodManager );		// ユーザ番号編集無効
		}
		// ユーザ番号
		else {
			Common.setEditTextEnabled( etxtFtpUserName , false , inputMethodManager );		// FTPユーザ名編集無効
			Common.setEditTextEnabled( etxtFtpPassword , false , inputMethodManager );		// FTPパスワード編集無効
			Common.setEditTextEnabled( etxtUserNumber , true , inputMethodManager );		// ユーザ番号編集有効
		}

		// 「ユーザー名をログイン名にする」設定時、ユーザー名の入力を無効にする
		Common.setEditTextEnabled( etxtUserName , !tbtnIsUserNameToUserName.isChecked() , inputMethodManager );
		// The snapshot was taken before this clearing, so strUserName_F keeps the loaded user name
		// even when the field is emptied here.
		if ( blnIsUserNameToUserName_F ){
			// ユーザー名をクリアする
			etxtUserName.setText("");
		}
	}

	/**
	 * 装置名のチェックを行う。
	 *
	 * @param strDevicename	装置名
	 * @return 0:OK 1:必須Err 5:桁数Err 103:絵文字エラー
	 */
	private int checkDevicename( String strDevicename ) {

		// 必須エラー
		if ( 1 > strDevicename.length() ) {
			return 1;
		}

		// 桁数エラー
		if (36 < Common.lenB(strDevicename)) {
			// The limit applies to Common.lenB of the name rather than its char count; anything
			// over 36 by that measure returns 5.
			return 5;
		}

		// 絵文字チェック
		if ( 0 < strDevicename.length()
				&& Common.isUsedEmoji( strDevicename )){
			// The length test is always true after the required check. Emoji use is tested only
			// after the length passes, so an over-long name containing emoji reports 5, not 103.
			return 103;
		}

		return 0;
	}

	/**
	 * 検索文字列のチェックを行う。
	 *
	 * @param strSearchString	検索文字列
	 * @return 0:OK 1:必須Err 5:桁数Err 103:絵文字エラー
	 */
	private int checkSearchString( String strSearchString ) {

		// 必須エラー
		if ( 1 > strSearchString.length() ) {
			return 1;
		}

		// 桁数エラー
		if ( 10 < strSearchString.length() ) {
			// Unlike the other limits this one uses the plain char count: an 11-character string
			// such as "abcdefghijk" returns 5, while 10 characters pass.
			return 5;
		}

		// 絵文字チェック
		if ( 0 < strSearchString.length()
				&& Common.isUsedEmoji( strSearchString )){
			return 103;
		}

		return 0;
	}

	/**
	 * FTPユーザー名のチェックを行う。
	 *
	 * @param strFtpUserName	FTPユーザー名
	 * @return 0:OK 1:必須Err 5:桁数Err 103:絵文字エラー
	 */
	private int checkFtpUserName( String strFtpUserName )
	{
		// 必須エラー
		if ( 1 > strFtpUserName.length() ) {
			return 1;
		}

		// 桁数エラー
		if (255 < Common.lenB(strFtpUserName)) {
			return 5;
		}

		// 絵文字チェック
		if ( 0 < strFtpUserName.length()
				&& Common.isUsedEmoji( strFtpUserName )){
			return 103;
		}

		return 0;
	}

	/**
	 * FTPパスワードのチェックを行う。
	 *
	 * @param strFtpPassword	FTPパスワード
	 * @return 0:OK 3:記号Err 5:桁数Err
	 */
	private int checkFtpPassword( String strFtpPassword )
	{
		// Matches one or more characters from letters, digits and the ranges space to '/', ':' to
		// '@', '[' to '`' and '{' to '~'. An empty password skips this test, so it is allowed.
		String compare = "^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]+$";

		// 記号エラー
		if ( 0 < strFtpPassword.length()
				&& false == strFtpPassword.matches( compare ) ) {
			// The character test runs before the length test, so a long password containing a
			// character outside the set returns 3, not 5.
			return 3;
		}

		// 桁数エラー
		if (32 < Common.lenB(strFtpPassword)) {
			return 5;
		}

		return 0;
	}

	/**
	 * ユーザ番号のチェックを行う。
	 *
	 * @param strUserNumber	ユーザ番号
	 * @return 0:OK 2:形式Err 3:記号Err
	 */
	private int checkUserNumber( String strUserNumber )
	{
		// Digits only; an empty number skips every test below and returns 0.
		String compare = "^[0-9]+$";

		// 記号エラー
		if ( 0 < strUserNumber.length()
				&& false == strUserNumber.matches( compare ) ) {
			// The digit test runs first, so "12a45" returns 3 even though its length is valid.
			return 3;
		}

		// 桁数エラー
		if ( 8 < strUserNumber.length() ) {
			// Both length failures return 2, the format error: "123" and "123456789" fail, while 5
			// to 8 digits pass.
			return 2;
		}

		// 桁数エラー
		if ( 0 < strUserNumber.length()
				&& 5 > strUserNumber.length() ) {
			return 2;
		}

		return 0;
	}

	/**
	 * ユーザ名のチェックを行う。
	 *
	 * @param strUserName	ユーザ名
	 * @return 0:OK 5:桁数Err 103:絵文字エラー
	 */
	private int checkUserName(String strUserName) {

		// 桁数エラー
		if (32 < Common.lenB(strUserName)) {
			// The user name may be empty; only a Common.lenB measure over 32 or emoji use fails.
			return 5;
		}

		// 絵文字チェック
		if ( 0 < strUserName.length()
				&& Common.isUsedEmoji( strUserName )){
			return 103;
		}

		return 0;
	}

	/**
	 * ジョブ名のチェックを行う。
	 *
	 * @param strJobName	ジョブ名
	 * @return 0:OK 5:桁数Err 103:絵文字エラー
	 */
	private int checkJobName(String strJobName) {

		// 桁数エラー
		if ( 80 < Common.lenB(strJobName) ) {
			// The job name may be empty; only a Common.lenB measure over 80 or emoji use fails.
			return 5;
		}

		// 絵文字チェック
		if ( 0 < strJobName.length()
				&& Common.isUsedEmoji( strJobName )){
			return 103;
		}

		return 0;
	}

	/**
	 * Both menu callbacks return false, so no options menu is displayed.
	 */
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

	@Override
	public void onClick(View v) {

		//　クリックアニメーション起動
		List<View> v_List = Common.getViewsAndSetClickableFalse(this, new Integer[]{
				R.id.profileSave});
		// The save button is made non-clickable before this runs and is then passed to
		// Common.setClickableTrueDelay to be made clickable again.
		onClickDetail();

		Common.setClickableTrueDelay(v_List);
	}

	/**
	 * onClickの詳細ロジック
	 */
	private void onClickDetail() {
		// 装置名
		String strDevicename = etxtDevice.getText().toString().trim();

		// 検索文字列
		String strSearchString = etxtSearch.getText().toString().trim();

		// 認証方法
		int chechedRadioId = rdogAuthenticationGroup.getCheckedRadioButtonId();


		// ユーザー名をログイン名にするにチェックあり
		if( tbtnIsUserNameToUserName.isChecked() ){
			// ユーザー名を空にする
			etxtUserName.setText("");
		}

		// FTPユーザ名
		String strFtpUserName = "" ;
		// FTPパスワード
		String strFtpPassword = "" ;
		// ユーザ番号
		String strUserNumber = "" ;
		// ログイン名
		if ( chechedRadioId == R.id.ProfileAuthentication_LoginName ) {
			// FTPユーザ名
			strFtpUserName = etxtFtpUserName.getText().toString().trim();

			// FTPパスワード
			strFtpPassword = etxtFtpPassword.getText().toString().trim();
		}
		// ユーザ番号
		else {
			// ユーザ番号
			strUserNumber = etxtUserNumber.getText().toString().trim();
		}

		// ユーザ名
		String strUserName = etxtUserName.getText().toString().trim();

		// ジョブ名
		String strJobName = etxtJobName.getText().toString().trim();

		// エラーチェック
		String itemerr = "";
		// itemerr and itemerr_L name the field of the last check that ran. Each check runs only
		// while err is 0, so when err ends up nonzero they describe the field that failed.
		String itemerr_L = "";
		int err = 0;
		// An empty device name or search string is caught here as error 1 before the per-field
		// checks, so the message names both fields together.
		if (0 == strDevicename.length()
				|| 0 == strSearchString.length()) {
			err = 1;
		}

		if ( 0 == err ) {
			err = checkDevicename(strDevicename);
			itemerr = getString( R.string.SUBMSG_PROFILENAME_ERR );
			itemerr_L = getString( R.string.SUBMSG_PROFILENAME_LEN_ERR );
		}
		if ( 0 == err ) {
			err = checkSearchString(strSearchString);
			itemerr = getString( R.string.SUBMSG_SEARCHSTRING_ERR );
			itemerr_L = getString( R.string.SUBMSG_SEARCHSTRING_LEN_ERR );
		}
		// ログイン名
		if ( chechedRadioId == R.id.ProfileAuthentication_LoginName ) {
			if ( 0 == err ) {
				err = checkFtpUserName(strFtpUserName);
				itemerr = getString( R.string.SUBMSG_FTPUSERNAME_ERR );
				itemerr_L = getString( R.string.SUBMSG_FTPUSERNAME_LEN_ERR );
				// A missing FTP user name is accepted only when the password is empty too. Both
				// empty resets err to 0; a password without a user name becomes 101, a
				// required-field message naming the FTP user name.
				if ( 1 == err ) {
					if ( 0 == strFtpPassword.length()) {
						err = 0;
					} else {
						err = 101;
					}
				}
			}
			if ( 0 == err ) {
				err = checkFtpPassword(strFtpPassword);
				itemerr = getString( R.string.SUBMSG_FTPPASSWORD_ERR );
				itemerr_L = getString( R.string.SUBMSG_FTPPASSWORD_LEN_ERR );
			}
		}
		// ユーザ番号
		else {
			// In user-number mode only the number is checked; the FTP strings stay empty and are
			// saved that way.
			if ( 0 == err ) {
				err = checkUserNumber(strUserNumber);
				itemerr = getString( R.string.SUBMSG_USERNUMBER_ERR );
				itemerr_L = getString( R.string.SUBMSG_USERNUMBER_LEN_ERR );
			}
		}
		if ( 0 == err ) {
			err = checkUserName(strUserName);
			itemerr = getString( R.string.SUBMSG_USERNAME_ERR );
			itemerr_L = getString( R.string.SUBMSG_USERNAME_LEN_ERR );
		}
		if ( 0 == err ) {
			err = checkJobName(strJobName);
			itemerr = getString( R.string.SUBMSG_JOBNAME_ERR );
			itemerr_L = getString( R.string.SUBMSG_JOBNAME_LEN_ERR );
		}

		// Code 1 always names the device name and search string pair. Codes 2, 3 and 5 fill in the
		// field name and its length text, and 103 fills in the emoji text instead.
		if ( 0 < err ) {
			String msg = "";
			switch ( err ) {
				case 1:
					msg = String.format(
							getString( R.string.MSG_REQUIRED_ERR ), getString( R.string.SUBMSG_PROFILENAME_SEARCHSTRING_ERR ) );
					break;
				case 2:
					msg = String.format(
							getString( R.string.MSG_FORMAT_ERR ), itemerr, itemerr_L );
					break;
				case 3:
					msg = String.format(
							getString( R.string.MSG_CHAR_TYPE_ERR ), itemerr, itemerr_L );
					break;
				case 5:
					msg = String.format(
							getString( R.string.MSG_LENGTH_ERR ), itemerr, itemerr_L );
					break;
				case 101:
					msg = String.format(
							getString( R.string.MSG_REQUIRED_ERR ), itemerr );
					break;
				case 103:
					msg = String.format(
							getString( R.string.MSG_CHAR_TYPE_ERR ), itemerr, getString( R.string.SUBMSG_EMOJI ) );
					break;
				default:
					break;
			}

			// ダイアログを表示
			Common.showSimpleAlertDialog( msg, this );
			// The activity stays open on any error so the input can be corrected; nothing is
			// saved.
			return;
		}

		// プロファイル設定を保存
		SharedPreferences settings = getSharedPreferences(
				"SharpdeskM", 0 );
		// These setters change only the ProfileData object loaded in onCreate; nothing reaches the
		// preferences until setProfileData is called.
		profileData.setprofileName(strDevicename);
		profileData.setserchString(strSearchString);
		profileData.setFtpUserName(strFtpUserName);
		profileData.setFtpPassword(strFtpPassword);
		profileData.setisUserNameToUserName(tbtnIsUserNameToUserName.isChecked());
		profileData.setuserNumber(strUserNumber);
		profileData.setuserName(strUserName);
		profileData.setjobName(strJobName);

		// Writes the fields set above into the same preferences onCreate read from.
		profileData.setProfileData(settings);


		/** 返り値編集 */
		Intent intent = getIntent();
		// Replaces the RESULT_CANCELED set in onCreate, returning the launching intent.
		setResult(RESULT_OK, intent);

		finish();


	}

	/**
	 * The back key is acted on at key-up. Its key-down is consumed by returning true, so the
	 * default back handling never starts.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// 戻るキー
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			int action = event.getAction();
			if (action == KeyEvent.ACTION_UP) {
				final Intent intent;

				// 装置名
				String strDevicename = etxtDevice.getText().toString().trim();

				// キーワード
				String strSearchString = etxtSearch.getText().toString().trim();

				// 認証方法
				int chechedRadioId = rdogAuthenticationGroup.getCheckedRadioButtonId();

				// FTPユーザ名
				String strFtpUserName = "";
				// FTPパスワード
				String strFtpPassword = "";
				// ユーザ番号
				String strUserNumber = "";
				// ログイン名
				if (chechedRadioId == R.id.ProfileAuthentication_LoginName) {
					// FTPユーザ名
					strFtpUserName = etxtFtpUserName.getText().toString().trim();

					// FTPパスワード
					strFtpPassword = etxtFtpPassword.getText().toString().trim();
				}
				// ユーザ番号
				else {
					// ユーザ番号
					strUserNumber = etxtUserNumber.getText().toString().trim();
				}

				// ユーザ名をログイン名にするにチェックあり
				boolean blnIsUserNameToUserName = tbtnIsUserNameToUserName.isChecked();
				// Clearing here makes the compared user name empty whenever the checkbox is
				// ticked, the same value saving would store.
				if ( blnIsUserNameToUserName ) {
					// ユーザ名を空にする
					etxtUserName.setText("");
				}
				// ユーザ名
				String strUserName = etxtUserName.getText().toString().trim();

				// ジョブ名
				String strJobName = etxtJobName.getText().toString().trim();

				// 初期値と比較
				if (strDevicename_F.compareTo(strDevicename) != 0 ||
						strSearchString_F.compareTo(strSearchString) != 0 ||
						strFtpUserName_F.compareTo(strFtpUserName) != 0 ||
						strFtpPassword_F.compareTo(strFtpPassword) != 0 ||
						strUserNumber_F.compareTo(strUserNumber) != 0 ||
						strUserName_F.compareTo(strUserName) != 0 ||
						strJobName_F.compareTo(strJobName) != 0 ||
						intAuthenticationGroup_F != chechedRadioId ||
						blnIsUserNameToUserName_F != blnIsUserNameToUserName) {
					// ダイアログ表示
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Shown only when a trimmed value, the checked radio id or the checkbox
					// differs from the onCreate snapshot. The credential fields of the inactive
					// mode are compared as empty strings.
					builder.setMessage(R.string.MSG_SETTING_BACKBUTTON_CONFIRM);
					builder.setCancelable(false); // キャンセルできるかできないか

					// OKボタン
					builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OKボタンを押下

							Intent intent = getIntent();
							// Confirming leaves without saving and still reports RESULT_CANCELED.
							setResult(RESULT_CANCELED, intent);
							finish();

						}
					});
					// キャンセルボタン
					builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
						// Cancel only dismisses the dialog and keeps the activity open with its
						// edits.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// モーダル解除
						}
					});
					builder.create();

					AlertDialog dlg = builder.show();
					// ダイアログ外をタッチ時に消えないようにする
					dlg.setCanceledOnTouchOutside(false);

					// Both branches return false without passing the back key-up to super, so the
					// activity closes only through finish.
					return false;
				} else {
					// 返り値編集
					intent = getIntent();
					setResult(RESULT_CANCELED, intent);
					finish();
					return false;
				}

			} else if (action == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		// Every key other than back goes through the default dispatch.
		return super.dispatchKeyEvent(event);
	}
}

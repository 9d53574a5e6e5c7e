/*
 * Lets the user share one or more files with another app. After checking storage and that every
 * file exists, it asks the package manager for activities that accept ACTION_SEND_MULTIPLE with
 * the files' MIME type. It lists them in a dialog, leaving out this app's FileReceiveAction. A tap
 * launches the chosen activity with the files as stream URIs. App labels, package names and class
 * names are kept in three lists filled in step, so one position picks the same app in each. The
 * storage and file checks run again at launch, because files can change while the dialog is open.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.FileReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.BindData;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.ItemListAdapter;

/**
 * 共有ダイアログ表示処理
 */
public class SendFile {

	/**
	 * Wraps each path in a File without checking it; the checks happen in the List overload it
	 * calls.
	 */
	public void openMultipleShareDialog( Activity activity, String titleName,
			String noAppAlertMessage, String[] filePathList ){

		List<File> fileList = new ArrayList<File>();

		for ( String filePath:filePathList ){
			fileList.add( new File( filePath ) );
		}

		openMultipleShareDialog( activity, titleName, noAppAlertMessage, fileList );
	}

	/**
	 * With no storage it ends the calling activity as cancelled, and with any missing file it
	 * shows an error; otherwise it shows the chooser. An empty list passes the file check and
	 * reaches the chooser.
	 */
	public void openMultipleShareDialog( Activity activity, String titleName,
			String noAppAlertMessage, List<File> fileList ){

		// SDカードなし
		if( !isExistsMountStorage( activity ) ){
			// 呼び出し元へ戻る
			activity.setResult( Activity.RESULT_CANCELED, activity.getIntent() );
			activity.finish();
			return;
		}

		// 送信ファイルなし
		if( isExistsSendFiles( fileList ) == false ){
			// エラーダイアログ表示
			showNofileDialog( activity );

		} else {
			//ダイアログ表示処理
			showDialog( activity, titleName, noAppAlertMessage, fileList );
		}
	}

	private void showDialog( Activity activity, String titleName, String noAppAlertMessage,
			List<File> fileList ){
		// 共有可能なアプリ一覧リスト作成
		List<String> pakageNameList = new ArrayList<String>();
		List<String> classNameList = new ArrayList<String>();
		List<BindData> appliInfos = getTargetAppliList( activity, pakageNameList, classNameList, fileList );

		// When no app matches, the caller's own message is shown instead of an empty dialog.
		if (appliInfos.size() > 0){
			// ダイアログ作成
			AlertDialog dialog = createDialog( activity, titleName, appliInfos, fileList,
					pakageNameList, classNameList );
			// ダイアログ表示
			dialog.show();

		} else {
			// 対応可能アプリ無しメッセージ表示
			Common.showSimpleAlertDialog( noAppAlertMessage, activity );
		}
	}

	/**
	 * 送信ファイル無しのダイアログを表示する
	 * @param fromAct
	 */
	private void showNofileDialog(Activity fromAct){
		Common.showSimpleAlertDialog( R.string.MSG_RECIEVE_ERR,
				fromAct );
	}

	/**
	 * 共有可能なアプリ一覧ダイアログ作成
	 *
	 * @param activity
	 * @param appliList
	 * @param fileList
	 * @param pakageNameList
	 * @param classNameList
	 * @return
	 */
	private AlertDialog createDialog( final Activity activity, String titleName, List<BindData> appliList,
			final List<File> fileList, final List<String> pakageNameList, final List<String> classNameList ){
		ListView appliListView = new ListView( activity );
		AlertDialog alertDialog = new AlertDialog.Builder( activity )
				.setTitle( titleName )
				.setPositiveButton( activity.getString( R.string.cancel_msg ), null )
				.setView( appliListView )
				.create();

		// A tap outside does not close it, and the button labelled cancel has no listener, so it
		// only dismisses the dialog.
		alertDialog.setCanceledOnTouchOutside( false );

		appliListView.setAdapter( new ItemListAdapter( activity, appliList ) );
		appliListView.setScrollingCacheEnabled( false );
		// The clicked position indexes the name lists directly, which holds because they were
		// filled in the same order as the adapter's items.
		appliListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> arg0, View view, int position, long arg3 ){

				// 選択されたアプリを起動
				startApplication( activity, fileList, pakageNameList.get( position ),
						classNameList.get( position ) );
				alertDialog.dismiss();
			}
		} );

		return alertDialog;
	}

	/**
	 * 共有可能なアプリリストを取得する
	 */
	private List<BindData> getTargetAppliList( Activity activity, List<String> pakageNameList,
			List<String> classNameList, List<File> fileList ){
		// 共有可能なアプリの一覧を取得
		Intent intent = new Intent();
		intent.setAction( Intent.ACTION_SEND_MULTIPLE );
		// The type comes from Common.checkPictureType over the whole list, so one type covers all
		// files and only activities accepting it are found.
		intent.setType( Common.checkPictureType( fileList ) );
		List<BindData> appliInfos = new ArrayList<BindData>();
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> appList = pm.queryIntentActivities( intent, 0 );

		int cnt = 0;
		Log.i( "APPLI", "---- Size : " + String.valueOf( appList.size() ) );
		for ( ResolveInfo r:appList ){
			if( r != null ){
				ActivityInfo info = r.activityInfo;
				final String packageName = info.packageName;
				final String className = info.name;
				// 自アプリの場合にはリストへ表示させない
				if( !className.equals( FileReceiveAction.class.getName() ) ){
					String appName = (String)r.loadLabel(pm);
					// If the package context or icon cannot be loaded, the app is skipped before
					// any list is touched, so the three lists stay the same length.
					try {
						// アイコン取得
						final Drawable icon = activity.createPackageContext( r.activityInfo.packageName, Context.CONTEXT_RESTRICTED ).getResources()
								.getDrawable( r.getIconResource() );
						BindData appInfo = new BindData( appName, icon );
						appliInfos.add( appInfo );
						pakageNameList.add( packageName );
						classNameList.add( className );
						Log.i( "APPLI", "---- " + appName + " : " + pakageNameList.get( cnt ) + "/" + classNameList.get( cnt ) );
						// cnt counts only added entries, so get(cnt) reads the entry just added;
						// if the first two apps are skipped and the third is added, the log reads
						// index 0.
						cnt++;
					} catch ( Exception e ){
						continue;
					}
				}
			}
		}

		return appliInfos;
	}

	/**
	 * アプリを起動する
	 *
	 * @param fromAct
	 * @param fileList
	 */
	private void startApplication( Activity fromAct, List<File> fileList, String pakageName, String className ){
		// SDカードなし
		if( !isExistsMountStorage( fromAct ) ){
			// 呼び出し元へ戻る
			fromAct.setResult( Activity.RESULT_CANCELED, fromAct.getIntent() );
			// This repeats the storage check made before the dialog, since the card may be removed
			// while the list is shown, and closes the calling activity as cancelled.
			fromAct.finish();
			return;
		}

		// 送信ファイルなし
		if( isExistsSendFiles( fileList ) == false ){
			// エラーダイアログ表示
			showNofileDialog( fromAct );

		} else {
			// 共有アプリを起動させる（複数ファイル）
			Intent intent = new Intent();
			// The explicit component means only the chosen activity receives the intent, with no
			// further system chooser.
			intent.setClassName( pakageName, className );
			intent.setAction( Intent.ACTION_SEND_MULTIPLE );
			intent.setType( Common.checkPictureType( fileList ) );
			// Grants the receiving app read access to the content URIs carried by the intent.
			intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			ArrayList<Uri> uris = new ArrayList<Uri>();

			for ( File file:fileList ){
				// For the package com.android.mms each entry is null instead of a URI, and the
				// list still has one entry per file.
				uris.add( pakageName.equalsIgnoreCase( "com.android.mms" ) ? null : Common.getUriFromFile( fromAct, file ) );
			}
			intent.putExtra( Intent.EXTRA_STREAM, uris );

			try {
				fromAct.startActivity( intent );
			} catch ( Exception e ){
				// Any launch failure, such as the chosen activity no longer being present, shows
				// the send error instead of propagating.
				Common.showSimpleAlertDialog( R.string.MSG_SEND_ERR, fromAct );
			}
		}
	}


	/**
	 * SDカードが存在するか確認する
	 * @param fromAct 呼び出し元アクティビティ
	 * @return true：ある, false：ない
	 */
	private boolean isExistsMountStorage( Context fromAct ){
		// Reads the app's SharpdeskM preferences; if the setting says files are not kept on the SD
		// card, the mount check is skipped and the answer is true.
		SharedPreferences pref = fromAct.getSharedPreferences( "SharpdeskM", Context.MODE_PRIVATE );
		// SDカードを使用しない場合
		if(!SaveDomainData.getIsFilerSdCardDirectory( pref ))
			return true;

		// sdカードが抜けていないか判定
		if( !Common.isExistsSDCard() )
			return false;

		return true;
	}

	/**
	 * 送信ファイルが存在するか
	 * @param fileList
	 * @return true:ある false:ない
	 */
	private boolean isExistsSendFiles( List<File> fileList ){
		// Stops at the first missing file; an empty list returns true.
		for ( File file:fileList ){
			if( !file.exists() )
				return false;
		}

		return true;
	}
}

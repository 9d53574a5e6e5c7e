/*
 * Shows the configured mail account's current IMAP folder as a paged list of subfolders and
 * message headers, and lets the user page, enter a subfolder, go up, refresh, or change page size
 * and filter. Each action sets refreshReason and calls refreshListViewWait, which shows a
 * cancelable progress dialog and starts a worker thread that applies the change to the shared
 * ReceiveMailWrapper and then calls refreshListView to build rows. The finished list is posted to
 * the UI thread through mHandler. The dialog's dismiss listener either reports mErrMessage or,
 * after a cancel, undoes the change using the backup fields.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.PrintMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPCommand;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * List rows follow a fixed order: a previous row at position 0, an optional folder header with one
 * row per subfolder, the header rows appended by the wrapper, and an optional next row.
 * onItemClick relies on this order to map a position back to an action.
 */
public class InboxActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** 定数 */
	/** EmailTextActivity */
	private final static int EMAIL_TEXT=8900;

	/** 定数 */
	private enum MailDisplay {
		/**
		 * Re-reads the page size from the profile, then refreshes the current root folder if the
		 * wrapper is already initialized.
		 */
		COUNT,
		/**
		 * Re-reads the display filter from the profile, then refreshes the current root folder if
		 * the wrapper is already initialized.
		 */
		DEFAULT_FILTER,
		/**
		 * Applies both settings and calls setDefaultInitialize on the wrapper instead of
		 * refreshing; only onCreate uses it.
		 */
		FROM_DEFAULT,
	};

	/** 定数 */
	private enum REFRESH_REASON {
		/**
		 * First load from onCreate; the worker makes no folder change before listing.
		 */
		None,
		/**
		 * Update button; the root folder is reloaded only when the wrapper is initialized.
		 */
		Update,
		/**
		 * Previous or next row; the caller has already changed the page number, and a cancel
		 * restores it from backupPageNo.
		 */
		PageNo,
		/**
		 * Subfolder row; nextFolder is pushed as the new root, and a cancel pops it again.
		 */
		Subfolder,
		/**
		 * Up button; the root folder is popped, and a cancel searches the subfolders for
		 * backupFolderFullName and pushes it back.
		 */
		Updir,
		/**
		 * Page-size menu choice; a cancel writes the previous index back to the profile and the
		 * wrapper.
		 */
		Count,
		/**
		 * Filter menu choice; a cancel restores the previous filter index the same way.
		 */
		Filter,
	};
	/** 送受信受信側オブジェクト */
	private final ReceiveMailWrapper mailWrapper = ReceiveMailWrapper.getInstance();
	/** プログレスDialog */
	private ProgressDialog pDialog;
	/** ハンドラ */
	private final Handler mHandler = new Handler();
	/** このActivity */
	private final Activity thisActivity = this;

	/** メールヘッダリスト取得　不確定Progress更新Listener */
	private final ReceiveMailWrapper.GetMailHeaderListener getMailHeaderListener = new ReceiveMailWrapper.GetMailHeaderListener() {
		@Override
		public void getMailHeader(final int messageNo) {
			// The wrapper calls getMailHeader while fetching off the UI thread, so the dialog text
			// is changed only inside a Runnable posted to mHandler.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Progress is messageNo as a percentage of the page size. With 30 lines per
					// page, message 15 shows 15 * 100 / 30 = 50. Integer division truncates, so
					// message 7 shows 23.
					String message = getString(R.string.MSG_WAITING) + "\r\n"
							+ String.format(getString(R.string.MSG_MAILCOUNT), (messageNo * 100 / mailWrapper.getLineCount()));
					pDialog.setMessage(message);
				}
			});
		}
	};
	/** 送られてきたエラーメッセージを保持する変数 */
	private String mErrMessage = "";
	/** Toast */
	private Toast toast = null;
	/** ファイルパス */
	private String addPath;
	/** 新規追加フラグ  true:画面遷移で[MainActivity→InboxActivity]新規追加*/
	//false[EmailTextActivity→InboxActivity]画面遷移で遷移したままで
	private boolean isNewAdd = true;
	/** メインスレッドでリストビューのセットを済んだかどうか。 */
	private boolean viewListView = false;
	/** 送信中にキャンセルが押下されたかどうかフラグ。 */
	private boolean isCancel = false;

	/** リフレッシュの原因 */
	private REFRESH_REASON refreshReason = REFRESH_REASON.None;
	/** 前ページボタン/次ページボタン押下前のページNo。ダイアログをキャンセルした時にページNoを戻す為、保持する。 */
	private int backupPageNo = -1;
	/** 上位ボタン押下前の親Folder名のFullName。ダイアログをキャンセルした時に現在Rootフォルダ配列の最後(現在Rootフォルダ)に追加し直す為、保持する。 */
	private String backupFolderFullName = null;
	/** ユーザーフォルダを選択した時次のFolder。ダイアログをキャンセルしたら無視する為、保持する。*/
	private Folder nextFolder = null;

	/** 表示項目数 */
	private int backupMailSettingDisplayCountIndex = -1;
	/** デフォルト表示フィルタ */
	private int backupMailSettingDefaultDisplayIndex = -1;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.inbox);
		// タイトルバーのテキストを設定
		setTitle(getString(R.string.emailtext_title));
		// The result starts as RESULT_OK. Releasing the back key may replace it with
		// RESULT_FIRST_USER.
		setResult(RESULT_OK);

		//listnerの設定
		findViewById(R.id.InboxUpdate).setOnClickListener(this);
		((ListView)findViewById(R.id.InboxList)).setOnItemClickListener(this);
		findViewById(R.id.inbox_updir).setOnClickListener(this);

		//最初は上位ボタンはGone
		if (findViewById(R.id.inbox_updir).getVisibility() != View.GONE)
			findViewById(R.id.inbox_updir).setVisibility(View.GONE);
		// The up button and its spacer start hidden; refreshListView shows them only when the root
		// folder stage is above 1.
		if (findViewById(R.id.listview_TopSpacer).getVisibility() != View.GONE)
			findViewById(R.id.listview_TopSpacer).setVisibility(View.GONE);

		//許可 受信中リストビューを表示させない為。
		if (findViewById(R.id.InboxList).getVisibility() != View.INVISIBLE)
			findViewById(R.id.InboxList).setVisibility(View.INVISIBLE);


		//SharedPreferencesInfoの取得
		SharedPreferences sharedprefer= getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		//プロファイルデータの読み込み(1件目)
		ProfileData profileData = new ProfileData(sharedprefer, getString(R.string.profilesearch1st));

		// Account, password, host, port and SSL flag from the first profile are copied into the
		// wrapper before any load starts. An empty account name later becomes the no-settings
		// error, and no initialize call is made.
		mailWrapper.setmailSettingAccountName(profileData.getmailSettingAccountName());
		mailWrapper.setmailSettingPassword(profileData.getmailSettingPassword());
		mailWrapper.setmailSettingHostName(profileData.getmailSettingHostName());
		mailWrapper.setmailSettingPortNumber(profileData.getmailSettingPortNumber());
		mailWrapper.setisMailSettingSSL(profileData.getisMailSettingSSL());

		// This listener drives the percentage text in the progress dialog; it is set to null again
		// when the back key is released.
		mailWrapper.setGetMailHeaderListener(getMailHeaderListener);

		//画面に応じた設定の取得(件数、DefaultDisplay)
		setMailSetting(profileData, MailDisplay.FROM_DEFAULT);

		//ボタン名（Update）の設定による判断
		if (profileData.getshowButtonName()) {
			//ボタン名をセット
			((Button) findViewById(R.id.InboxUpdate)).setText(R.string.inboxupdate);
		} else {
			//ボタン名をセットしない
			((Button) findViewById(R.id.InboxUpdate)).setText("");
			((Button) findViewById(R.id.InboxUpdate)).setHeight(50);
		}

		//パラーメターの取得
		// add/updateしたprnファイルのパスを保持
		addPath=getIntent().getStringExtra("ADDFILEPATH");
		// NEWADDFLG decides where back leads: true goes to PrintMenueActivity, false finishes with
		// RESULT_FIRST_USER. Both extras are forwarded as they are to EmailTextActivity.
		isNewAdd = getIntent().getBooleanExtra("NEWADDFLG", true);

		//リストビュー表示
		refreshReason = REFRESH_REASON.None;
		// true lets refreshListView call initialize when the wrapper is not yet initialized.
		refreshListViewWait(true);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		// The inflated menu holds the page-size and filter items handled in onOptionsItemSelected.
		menuInflater.inflate(R.menu.mailsettingmenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		//選択アイテムの色を設定する
		Common.setOptionsMenuIconColorWhite(menu);
		// Icon colors are set again each time the menu is about to be shown.
		return true;
	}

	/**
	 * 受信結果のListを表示
	 * @param needInit 初期化が必要かどうか
	 * @param pDialog
	 */
	private void refreshListView(boolean needInit, final ProgressDialog pDialog) {

		//現在表示中のListView先頭位置
		int firstVisiblePosition = ((ListView) findViewById(R.id.InboxList)).getFirstVisiblePosition();

		//メールヘッダリスト
		final List<InboxBindData> objects_h = new ArrayList<InboxBindData>();
		//エラーMSG
		mErrMessage = null;
		//現在のRootFolderにMailがあるかどうか。
		boolean isNoMail_h = false;

		//初期化が必要で、まだ初期化していないとき
		if (needInit && !mailWrapper.getIsInitialize()) {

			//[ 設定 ] - [ メール ]にてアカウント設定していない場合
			if (mailWrapper.getmailSettingAccountName() == null ||
					mailWrapper.getmailSettingAccountName().length() <= 0) {

				// With no account name no connection is attempted; the dismiss listener later
				// shows this message.
				mErrMessage = getString(R.string.MSG_MAIL_NOSETTING_ERR);

			} else {

				//メール受信の初期化
				mErrMessage = mailWrapper.initialize(getApplicationContext());
				// A null or empty return from initialize means success, and only then is the
				// message count checked.
				if (mErrMessage == null || mErrMessage.length() == 0) {

					//Rootフォルダにメールが1通も存在しない場合
					if (mailWrapper.getMessageCount() == 0) {
						// An empty folder still gets the previous row and any subfolder rows, but
						// the header fetch below is skipped.
						isNoMail_h = true;
					}
				}
			}

		} else {

			//Rootフォルダにメールが1通も存在しない場合
			if (mailWrapper.getMessageCount() == 0) {
				// An initialized wrapper with a message count of zero takes the same path;
				// otherwise the error text stays cleared.
				isNoMail_h = true;

			} else {

				//エラーメッセージNull
				mErrMessage = null;
			}
		}

		//キャンセル判断
		if (mailWrapper.getIsCancel()) {
			// Cancel is checked between the slow steps. Setting isCancel before dismissing sends
			// the dismiss listener into its undo branch instead of the error branch.
			isCancel = true;
			pDialog.dismiss();
			return;
		}

		//【 xx件前へ 】固定文字列を入れるための領域初期化
		objects_h.add(new InboxBindData("", null, "", 0, null,
				String.format(getString(R.string.inboxprevious), mailWrapper.getLineCount()),
				mailWrapper));

		//現在のRootフォルダのSubfolder一覧を表示リストに追加
		if (mErrMessage == null || mErrMessage.length() == 0) {
			if (mailWrapper.getNowSubFolders() != null) {
				for (int i=0; i<mailWrapper.getNowSubFolders().length; i++) {
					if (i == 0) {
						// The header row is added only before the first subfolder, so a folder
						// with no subfolders has no header. This puts subfolder i at position i +
						// 2, which onItemClick reverses.
						objects_h.add(new InboxBindData("", null, "", 0, getString(R.string.SUBMSG_FOLDER), null, null));
					}
					objects_h.add(new InboxBindData(
							mailWrapper.getNowSubFolders()[i].getName(),
							null,
							"",
							0,
							null,
							null,
							null));
				}
			}
		}

		//キャンセル判断
		if (mailWrapper.getIsCancel()) {
			isCancel = true;
			pDialog.dismiss();
			return;
		}

		//現在ページの行数
		int nowPageCount = objects_h.size();

		//メールヘッダリストを取得
		if ((mErrMessage == null || mErrMessage.length() == 0) && (!isNoMail_h)) {
			// The wrapper appends header rows to the same list, after the rows already in it.
			mailWrapper.getMailHeaderList(objects_h);
			//キャンセル判断
			if (mailWrapper.getIsCancel()) {
				isCancel = true;
				pDialog.dismiss();
				return;
			}

			//メール取得に失敗
			if (objects_h.size() == 0) {
				// A list that is still empty here means even the previous row is missing, which is
				// treated as a failed fetch.
				mErrMessage = getString(R.string.MSG_MAIL_GETMESSAGE_ERR);
			}
		}

		//メールが存在する時
		boolean existsMail = false;
		// nowPageCount is the row count before the fetch, so any growth means at least one header
		// row was added.
		if (nowPageCount < objects_h.size()) {
			//メールが存在する
			existsMail = true;
		}

		//【次ページ】固定文字列を入れるための領域確保
		if (existsMail) {
			int pageNo = mailWrapper.getPageNo();
			int columnCount = mailWrapper.getLineCount();
			// The page number is capped at 3 before it is multiplied by the page size, so the
			// threshold stops growing after page 3. With page 2, 10 lines per page and 4 rows
			// before the fetch (previous row, header, two subfolders), the next row needs at least
			// 2 * 10 + 4 = 24 rows; page 5 needs 3 * 10 + 4 = 34.
			if (3 < pageNo) {
				pageNo = 3;
				pageNo *= columnCount;
			} else {
				pageNo *= columnCount;
			}

			//未読フィルタで、表示件数が未読条件の件数以上の場合は表示させない。
			boolean isNeedShowToNextInAllMail = true;
			// Under the unseen filter, no next row is offered once the page size reaches the
			// number of entries in IMAPUtils.getConditionListForUnseen().
			if (IMAPCommand.UNSEEN == mailWrapper.getIMAPCommand()
					&& columnCount >= IMAPUtils.getConditionListForUnseen().size()) {
				isNeedShowToNextInAllMail = false;
			}

			if (pageNo + nowPageCount <= objects_h.size()
					&& isNeedShowToNextInAllMail) {

				// The next row has an empty tag, like the previous row; onItemClick tells the two
				// apart only by position.
				objects_h.add(new InboxBindData("", null, "", 0, null,
							String.format(getString(R.string.inboxnext), mailWrapper.getLineCount()),
							mailWrapper));
			}
		}

		//前ページに行って、メールがなく前ページに遷移した場合
		if ((firstVisiblePosition > nowPageCount) && (mailWrapper.getPageNo() > 3)) {
			//リストビューの位置
			int lineCount = mailWrapper.getLineCount() + 1;
			// Past page 3, a remembered scroll position below the fixed rows moves up by one page
			// plus one row. With 10 lines per page, position 35 becomes 35 - 11 = 24.
			firstVisiblePosition = firstVisiblePosition - lineCount;
		}

		// The values are copied into final locals so the posted Runnable can read them.
		final boolean isNoMail_h2 = isNoMail_h;
		final boolean existsMail2 = existsMail;
		final int firstVisiblePosition2 = firstVisiblePosition;
		// UIスレッドからのみ、ListViewを更新する。
		mHandler.post(new Runnable() {
			// Runs on the UI thread, because the ListView, TextViews and toast must be touched
			// there.
			public void run() {
				//リストビュー表示
				findViewById(R.id.InboxList).setVisibility(View.VISIBLE);

				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.inbox_updir);
				LinearLayout linearLayoutTopSpacer = (LinearLayout) findViewById(R.id.listview_TopSpacer);
				//上位ボタン表示切替
				if (mailWrapper.getNowRootFolderStage() > 1) {
					// A stage above 1 means a subfolder is the current root, so the up button and
					// spacer are shown; otherwise both are hidden.
					linearLayout.setVisibility(View.VISIBLE);
					linearLayoutTopSpacer.setVisibility(View.VISIBLE);

				} else {
					linearLayout.setVisibility(View.GONE);
					linearLayoutTopSpacer.setVisibility(View.GONE);
				}

				//エラーが無い場合、現在のBOX名
				if (mErrMessage == null || mErrMessage.length() == 0) {
					((TextView)findViewById(R.id.InboxPath)).setText(mailWrapper.getNowRootFolder().getFullName());
				}

				//ルートフォルダじゃないのにメールがない場合 or メールファイルなし
				if ((mailWrapper.getNowRootFolderStage() > 1 && isNoMail_h2) || !existsMail2) {
					//エラーが無い場合だけ
					if (mErrMessage == null || mErrMessage.length() == 0) {
						//新着メールなし Toast表示
						toast = Toast.makeText(thisActivity, R.string.MSG_MAIL_NOMAIL_ERR, Toast.LENGTH_SHORT);
						// The no-mail toast shows for an empty subfolder root or when no header
						// rows were added, but only without an error, since errors get a dialog
						// from the dismiss listener.
						toast.show();
					}
				}

				//ListViewにListをセット
				((ListView) findViewById(R.id.InboxList)).setAdapter(
						new InboxListAdapter(InboxActivity.this, objects_h));
				//スクロール位置が変わったので、セットし直す。
				((ListView) findViewById(R.id.InboxList)).setSelection(firstVisiblePosition2);
				//リストビューセットを済ませたので、フラグ是。
				viewListView = true;
				//プログレスダイアログが生きていれば、閉じる。
				if (pDialog != null && pDialog.isShowing()) {
					// This dismissal fires the dismiss listener; with isCancel false and no error,
					// it does nothing further.
					pDialog.dismiss();
				}
			}
		});
	}

	/**
	 * 画面表示初期化
	 */
	private void initializeInboxList() {
		((TextView)findViewById(R.id.InboxPath)).setText("");
		//リストビュー非表示
		if (findViewById(R.id.InboxList).getVisibility() != View.INVISIBLE) {
			// Hides the stale list; called after an error dialog and when EmailTextActivity
			// returns RESULT_FIRST_USER.
			findViewById(R.id.InboxList).setVisibility(View.INVISIBLE);
		}
		//画面上位ボタンGone
		if (findViewById(R.id.inbox_updir).getVisibility() != View.GONE) {
			findViewById(R.id.inbox_updir).setVisibility(View.GONE);
		}
		if (findViewById(R.id.listview_TopSpacer).getVisibility() != View.GONE) {
			findViewById(R.id.listview_TopSpacer).setVisibility(View.GONE);
		}
		//全終了処理を行う
		mailWrapper.terminate();
	}

	/**
	 * リストの表示更新の待ち(別スレッドにて処理を行う)。
	 * @param isInit 初期化 許可true / 不許可false
	 */
	private void refreshListViewWait(boolean isInit) {

		//文言設定
		String message = getString(R.string.MSG_WAITING) + "\r\n";
		// Each refresh creates a new dialog in pDialog, which the header listener, the worker and
		// refreshListView all use.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(message);
		// Back presses and outside touches cannot close the dialog. It closes only through the
		// cancel flag or the worker and refreshListView.
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		// Runs on the UI thread after every dismissal, whether the load succeeded, failed or was
		// cancelled, and picks its action from isCancel and mErrMessage.
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			/*
			 * (非 Javadoc)
			 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
			 */
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Not cancelled: only an error needs handling here, since a successful load has
				// already set the adapter.
				if (!isCancel) {
					//エラーメッセージが存在する時
					if (mErrMessage != null && mErrMessage.length() > 0) {
						//エラーダイアログを立ち上げて終了する。
						Common.showSimpleAlertDialog(mErrMessage, InboxActivity.this);
						//画面表示の初期化
						initializeInboxList();
					}

				} else {

					//リストの描画を行っている場合、プロパティを元に戻す。

					//エラーMsgをクリア
					mErrMessage = null;

					// viewListView becomes true only after a list has been shown once and is not
					// reset, so a cancel during the first load skips the navigation undo.
					if (viewListView) {

						boolean isBreak = false;
						Folder forUpdnext = null;

						switch (refreshReason) {
						case PageNo:
							//前ページボタン、次ページボタン にした場合、前に選択していたページに戻す。（ダイアログをキャンセルした為）
							mailWrapper.setPageNo(backupPageNo);

							isBreak = true;
							break;
						case Subfolder:
							//ユーザーフォルダボタンにした場合、選択前のRootフォルダに戻す。（ダイアログをキャンセルした為）
							mErrMessage = mailWrapper.popNowRootFolder(getApplicationContext());
							isBreak = true;
							break;
						case Updir:
							//上位ボタンにした場合、Subフォルダへ戻す。（ダイアログをキャンセルした為）
							Folder[] nowSubFolders = mailWrapper.getNowSubFolders();
							if (nowSubFolders != null) {
								//キャンセル前のフォルダを探す
								for (Folder folder : nowSubFolders) {
									// backupFolderFullName is the full name of the root before
									// going up. If no current subfolder matches it, the
									// open-folder error is shown instead.
									if (backupFolderFullName.equals(folder.getFullName())) {
										forUpdnext = folder;
										break;
									}
								}
							}
							//push
							if (forUpdnext != null) {
								//元に戻す。
								mErrMessage = mailWrapper.pushNowRootFolder(getApplicationContext(), forUpdnext);
							} else {
								mErrMessage = getApplicationContext().getString(R.string.MSG_MAIL_OPENFOLDER_ERR);
							}
							isBreak = true;
							break;
						default:
							break;
						}

						//エラーMsgが存在する時
						if (mErrMessage != null && mErrMessage.length() > 0) {
							//エラーダイアログを立ち上げて終了する。
							Common.showSimpleAlertDialog(mErrMessage, InboxActivity.this);
							//画面表示の初期化
							initializeInboxList();
						}
						// Navigation reasons end here. Count and Filter continue to the settings
						// restore below, which also runs when no list has been shown yet.
						if (isBreak) {
							return;
						}
					}

					//件数リスト、フィルタ選択の場合、選択前の設定に戻す。
					switch (refreshReason) {
					// The previous page-size index is saved back to the profile and applied to the
					// wrapper again, mirroring what setMailSetting does.
					case Count:
						//SharedPreferencesInfoの取得
						SharedPreferences sharedprefer= getSharedPreferences("SharpdeskM", MODE_PRIVATE);
						//プロファイルデータの読み込み(1件目)
						ProfileData profileData = new ProfileData(sharedprefer, getString(R.string.profilesearch1st));
						//プロファイルデータの設定
						profileData.setMailSettingDisplayCountIndex(backupMailSettingDisplayCountIndex);
						//プロファイルの保存
						profileData.setProfileData(sharedprefer);

						//件数
						int lineCount = Integer.valueOf(stringTableByMailSettingDisplayCount()[backupMailSettingDisplayCountIndex]);
						mailWrapper.setLineCount(lineCount);
						break;

					// The previous filter index is saved back and mapped to an IMAP command again.
					case Filter:
						//SharedPreferencesInfoの取得
						SharedPreferences sharedprefer_10= getSharedPreferences("SharpdeskM", MODE_PRIVATE);

						//プロファイルデータの読み込み(1件目)
						ProfileData profileData_10 = new ProfileData(sharedprefer_10, getString(R.string.profilesearch1st));

						//プロファイルデータの設定
						profileData_10.setMailSettingDefaultDisplayIndex(backupMailSettingDefaultDisplayIndex);
						//プロファイルの保存
						profileData_10.setProfileData(sharedprefer_10);

						//デフォルト表示
						IMAPCommand imapCommand = IMAPCommand.getEnum(backupMailSettingDefaultDisplayIndex);
						mailWrapper.setIMAPCommand(imapCommand);
						break;

					default:
						break;
					}
				}
			}
		});
		// A null listener only creates the cancel button; its click handling is replaced after
		// show, once getButton can return the button.
		pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), (DialogInterface.OnClickListener) null);

		pDialog.show();
		//キャンセルボタン押下
		final Button btnCancel = pDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		// This View listener replaces the dialog's own button handling, so the dialog stays open.
		// It only raises the wrapper's cancel flag, and the worker dismisses the dialog once it
		// sees the flag.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//キャンセル操作
				mailWrapper.setIsCancel(true);
				//二回目は押下させない
				btnCancel.setEnabled(false);
			}
		});

		//キャンセルメソッドが本流と別スレッドで動作する為、ストップウォッチ
		new Thread(new Runnable() {		//スレッド生成
			public void run() {
				//NFCDialogを禁止にする。
				/* NFCダイアログの呼び出しを許可しない */
				boolean defDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
				// NFC dialogs are blocked during the load. The finally block lifts the block only
				// if this thread set it, so a block that was already in place stays.
				if (!defDenyNfc) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}

				try {
					//キャンセルフラグ折る
					isCancel = false;
					// Both cancel flags are cleared at the start of each load, so a cancel from an
					// earlier load does not stop this one.
					mailWrapper.setIsCancel(false);
					//エラーMsgを初期化
					mErrMessage = null;

					//WIFIダイアログのsleep
					try {
						// Waits half a second before the network check.
						java.lang.Thread.sleep(500);
					} catch (InterruptedException e) { }

					//回線に接続されていない時処理
					if (canNotConnectWifiOrOthers()) {

						// With neither Wi-Fi nor another connected network, this dismissal shows
						// the network message, and a pending subfolder choice is dropped.
						mErrMessage = getApplicationContext().getString(R.string.MSG_NETWORK_ERR);
						//チェックで使用する為、ここでプログレスダイアログ終了
						pDialog.dismiss();
						//小フォルダは選択させない。
						nextFolder = null;
						return;
					}

					//ページNo遷移した後に更新ボタン押下の場合
					if (REFRESH_REASON.PageNo == refreshReason) {

						//INIT済の場合だけ処理
						if (mailWrapper.getIsInitialize()) {
							//現在のRootフォルダを取得
							Folder nowFolder = mailWrapper.getNowRootFolder();
							//フォルダを開く
							if (isClosedFolder(nowFolder)) {

								// A page change only re-reads headers, so the current folder must
								// still be open; if it is closed, the load ends with an error.
								mErrMessage = getApplicationContext().getString(R.string.MSG_MAIL_OPENFOLDER_ERR);
								pDialog.dismiss();
								return;
							}
						}
					}

					//更新ボタン、前、次、ユーザーフォルダ、上位、件数リスト、フィルタ押下 透明ダイアログを表示させ、更新する。
					switch (refreshReason){
					case None:
						break;
					case Update:
						// Before initialization there is no folder to reload, so Update does
						// nothing here and relies on the init flag passed to refreshListView.
						if (mailWrapper.getIsInitialize()) {
							//フォルダを再読込
							mErrMessage = mailWrapper.updateNowRootFolder(getApplicationContext());
						} else {
							//エラーにはしない。
						}
						break;
					case PageNo:
						//表示するPageNoを移動させた為の為何もしない
						break;
					case Subfolder:
						//選択ユーザーフォルダをRootフォルダにする
						mErrMessage = mailWrapper.pushNowRootFolder(InboxActivity.this, nextFolder);
						nextFolder = null;
						break;
					case Updir:
						mErrMessage = mailWrapper.popNowRootFolder(getApplicationContext());
						break;
					case Count:
						//SharedPreferencesInfoの取得
						SharedPreferences sharedprefer= getSharedPreferences("SharpdeskM", MODE_PRIVATE);
						//プロファイルデータの読み込み(1件目)
						ProfileData profileData = new ProfileData(sharedprefer, getString(R.string.profilesearch1st));
						// The menu handler has already saved the new index; setMailSetting reads
						// it back and refreshes the folder.
						setMailSetting(profileData, MailDisplay.COUNT);
						break;
					case Filter:
						//SharedPreferencesInfoの取得
						SharedPreferences sharedprefer_2= getSharedPreferences("SharpdeskM", MODE_PRIVATE);
						//プロファイルデータの読み込み(1件目)
						ProfileData profileData_2 = new ProfileData(sharedprefer_2, getString(R.string.profilesearch1st));
						setMailSetting(profileData_2, MailDisplay.DEFAULT_FILTER);
						break;
					default:
						break;
					}
					//キャンセル判断
					if ((mailWrapper.getIsCancel()) == true) {
						// A cancel raised during the folder step ends the load before any listing.
						isCancel = true;
						pDialog.dismiss();
						return;
					}

					//エラーMsgが存在する時
					if (mErrMessage != null && mErrMessage.length() > 0) {
						//ダイアログを終了する。
						pDialog.dismiss();
						// Any error from the folder step ends the load here, and the dismiss
						// listener then shows it.
						return;
					}

					//リストビューを表示
					refreshListView(isInit, pDialog);
				} finally {
					if (!defDenyNfc) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
			}
		}).start();
	};


	/**
	 * フォルダが開いているかどうか
	 * @param folder チェックするフォルダ
	 * @return 開いている場合、true - 開いていない場合 False
	 */
	private boolean isOpenFolder(final Folder folder) {

		// A null folder or any exception from isOpen counts as not open.
		boolean result_h = false;

		//フォルダが開いているかどうか
		try {
			if (folder != null) {
				if (folder.isOpen()) {
					result_h = true;
				}
			}
		} catch (Exception e) { }

		return result_h;
	}

	/**
	 * フォルダが閉じているかどうか
	 * @param folder チェックするフォルダ
	 * @return 閉じている場合、true - 閉じていない場合  False
	 */
	private boolean isClosedFolder(final Folder folder) {
		// Used only to decide whether a page change can go ahead.
		return (!isOpenFolder(folder));
	}

	/**
	 * WIFIまたはその他の回線が接続されているかどうか。
	 */
	private boolean canConnectWifiOrOthers() {

		// Wi-Fi is checked first through Common.checkConnectWifi; the active network from
		// ConnectivityManager is consulted only when that check fails.
		WifiManager mainWifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (Common.checkConnectWifi(mainWifi)) {
			return true;
		} else {
			ConnectivityManager cm =	(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// No active network counts as not connected.
			if (info != null) {
				return info.isConnected();
			} else {
				return false;
			}
		}
	}

	/**
	 * WIFIまたはその他の回線が接続されていないかどうか。
	 * @return 接続されていない場合 True / 接続されている場合 False
	 */
	private boolean canNotConnectWifiOrOthers() {
		return !(canConnectWifiOrOthers());
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		//タグをとっておく
		String forCheck = null;
		// Each row's FromName view carries a tag that gives its kind: empty for the previous and
		// next rows, "0" for a subfolder, and otherwise the message number.
		TextView textView_h= (TextView)view.findViewById(R.id.FromName);
		if (textView_h != null) {
			forCheck = textView_h.getTag().toString();
		}
		//Tag判断
		if (forCheck == null || forCheck.length() == 0) {

			// Among rows with an empty tag, only the previous row sits at position 0, so any other
			// position is taken as the next row.
			if (position == 0) {
				//【 前xx件へ 】ボタン操作
				onClickPrevious();
			} else {
				//【 次xx件へ 】ボタン操作
				onClickNext();
			}

		} else {

			//タグで判断
			if (Integer.valueOf(forCheck).equals(0)) {

				//ユーザーフォルダ タグが0の時
				refreshReason = REFRESH_REASON.Subfolder;
				// Subfolder i is shown at position i + 2, after the previous row and the folder
				// header, so position 2 maps to index 0.
				nextFolder = mailWrapper.getNowSubFolders()[position-2];
				//引数は初期化処理の実行
				refreshListViewWait(false);

			} else {
				//メール タグが0以外の時
				//現在取得済のMsgのIndexを取得(ArrayYのIndexとは違う事に注意。)
				int messageNo = Integer.valueOf(forCheck);
				//現在のMsgNoをMailWrapperに設定しておく
				mailWrapper.setMessageNo(messageNo);

				Intent intent = new Intent(this, EmailTextActivity.class);
				//受け渡し
				intent.putExtra("ADDFILEPATH", addPath);
				// The message number is stored on the shared wrapper first; the result comes back
				// to onActivityResult under EMAIL_TEXT.
				intent.putExtra("NEWADDFLG", isNewAdd);
				startActivityForResult(intent, EMAIL_TEXT);
			}
		}
	}


	/*
	 * (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// The update and up buttons are made unclickable while the click is handled. The returned
		// views are then given to Common.setClickableTrueDelay to be made clickable again.
		List<View> lockViewList = Common.getViewsAndSetClickableFalse(InboxActivity.this, new Integer[] {
				R.id.InboxUpdate,
				R.id.inbox_updir,
		});

		onClickDetail(v);

		Common.setClickableTrueDelay(lockViewList);
	}


	private void onClickDetail(final View v) {
		//ボタン押下
		switch (v.getId()) {
		case R.id.InboxUpdate:
			//更新ボタン押下
			onClickInboxUpdate();
			break;
		case R.id.inbox_updir:
			//上位ボタン押下
			onClickUpDir();
			break;
		}
	}

	/**
	 * 【 xx件前へ 】ボタン操作
	 * 前xx件へ操作を行う。（受信処理を別スレッドで行う）
	 */
	private void onClickPrevious() {

		// The current page is saved before the decrement; going from page 3 to 2 saves 3, which a
		// cancel restores.
		refreshReason = REFRESH_REASON.PageNo;
		//ダイアログをキャンセルした時に戻す
		backupPageNo = mailWrapper.getPageNo();

		//現在の表示PageNoをカウントダウン
		mailWrapper.setPageNo(mailWrapper.getPageNo()-1);

		//引数は初期化処理の実行
		refreshListViewWait(false);
	}
	/**
	 * 【 xx件次へ 】ボタン操作
	 * 次xx件へ操作を行う。（受信処理を別スレッドで行う）
	 */
	private void onClickNext() {

		refreshReason = REFRESH_REASON.PageNo;
		//ダイアログをキャンセルした時に戻す
		backupPageNo = mailWrapper.getPageNo();
		// Same backup as for previous; a cancel brings back the page that was shown before the
		// increment.
		mailWrapper.setPageNo(mailWrapper.getPageNo()+1);

		//引数は初期化処理の実行
		refreshListViewWait(false);
	}

	/**
	 * 更新ボタン操作
	 * 受信行う。（受信処理を別スレッドで行う）
	 */
	private void onClickInboxUpdate() {

		// Passes true only when the wrapper is not initialized, so the update button can retry a
		// full initialization.
		refreshReason = REFRESH_REASON.Update;
		//引数は初期化処理の実行不実行
		refreshListViewWait(!(mailWrapper.getIsInitialize()));
	}

	/**
	 * 上位ボタンを行う。（受信処理を別スレッドで行う）
	 */
	private void onClickUpDir() {

		// The root's full name is saved before the pop so the cancel path can find it among the
		// subfolders and push it again.
		refreshReason = REFRESH_REASON.Updir;
		//ここで、一つ上位のボタンをダイアログをキャンセルした時の為に保持しておく。
		backupFolderFullName = mailWrapper.getNowRootFolder().getFullName();

		//引数は初期化処理の実行不実行
		refreshListViewWait(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//動作の特殊設定
		//キー情報の取得
		final int ActionCode = event.getKeyCode();
		//BACK+ACTION_UP
		if(ActionCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){

			//ReceiveWrapperをDestroy(リスナーをnull)
			mailWrapper.setGetMailHeaderListener(null);

			// On release of the back key: with NEWADDFLG true it returns to PrintMenueActivity
			// with CLEAR_TOP and SINGLE_TOP; otherwise it finishes with RESULT_FIRST_USER and its
			// own intent.
			if(isNewAdd){
				//フラグ追加したので前の画面に戻らない
				Intent intent = new Intent(thisActivity, PrintMenueActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}else{
				//設定画面に戻る
				setResult(RESULT_FIRST_USER,	getIntent());
				this.finish();
			}
		}
		//本来の処理と共通する
		if (ActionCode == KeyEvent.KEYCODE_BACK) {
			// Back events of either action return false, and super.dispatchKeyEvent is not called
			// for them, so the default back handling does not run.
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 初期化処理
	 * @param profileData 設定ファイルからの情報
	 * @param mailDisplay 設定の種類
	 */
	private void setMailSetting(ProfileData profileData, MailDisplay mailDisplay) {

		//表示件数　INDEX
		int mailSettingDisplayCountIndex = profileData.getMailSettingDisplayCountIndex();

		//デフォルト表示　INDEX
		int mailSettingDefaultDisplayIndex = profileData.getMailSettingDefaultDisplayIndex();

		//件数
		int lineCount = Integer.valueOf(stringTableByMailSettingDisplayCount()[mailSettingDisplayCountIndex]);
		// The display-count index picks one of four strings that is parsed as the page size, so
		// the index must be 0 to 3 and each string must be numeric.
		mailWrapper.setLineCount(lineCount);

		//デフォルト表示
		IMAPCommand imapCommand = IMAPCommand.getEnum(mailSettingDefaultDisplayIndex);
		// The default-display index is mapped to the IMAP command that the wrapper uses as the
		// header filter.
		mailWrapper.setIMAPCommand(imapCommand);

		// FROM_DEFAULT resets the wrapper; COUNT and DEFAULT_FILTER refresh the current folder and
		// leave any error in mErrMessage for the worker to check.
		if (MailDisplay.FROM_DEFAULT == mailDisplay) {

			//初期化(領域解放無)
			mailWrapper.setDefaultInitialize();

		} else {

			//初期化済の場合更新
			if (mailWrapper.getIsInitialize()) {

				//エラーあったかどうか。
				mErrMessage = mailWrapper.updateNowRootFolder(getApplicationContext());
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from EmailTextActivity passes its data URI on to this activity's caller and
		// finishes; RESULT_FIRST_USER resets the screen to its blank state.
		if((requestCode == EMAIL_TEXT)){
			//EmailTextActivityで上位ボタン押下の場合
			if(resultCode == RESULT_OK){
				//パラメータをセットして前の画面に戻す
				Intent intent = getIntent();
				//インテントに追加処理後のファイルのURIをセット
				intent.setData(Uri.parse(data.getData().toString()));
				setResult(RESULT_OK, intent);
				finish();
			}else if(resultCode == RESULT_FIRST_USER){
				//一番最初のインボックス画面に戻る
				//画面表示初期化
				initializeInboxList();
			}
		}
	}

	/**
	 * メニュー選択時のリスナー
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {

		//SharedPreferencesInfo 取得及びプロファイルデータ取得
		final SharedPreferences sharedprefer= getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//プロファイルデータの読み込み(1件目)
		final ProfileData profileData = new ProfileData(sharedprefer, getString(R.string.profilesearch1st));

		//選択アイテム判断
		switch(mi.getItemId()) {
		// The page-size dialog opens with the saved index already selected.
		case R.id.MailSettingDisplayCountgroup2:

			//項目数
			final int mailSettingDisplayCountIndex = profileData.getMailSettingDisplayCountIndex();

			//項目数配列
			final String[] sel1Array = stringTableByMailSettingDisplayCount();

			//表示項目数選択Dialog
			AlertDialog alertDialog_mailAddresses = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_menu_more)
			.setTitle(getText(R.string.mailsettingdisplaytitle))//"表示項目数"
			.setSingleChoiceItems(sel1Array, mailSettingDisplayCountIndex, new DialogInterface.OnClickListener() {		//選択した場合の処理
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The old index is backed up before the new one is saved, so the cancel path
					// can restore it; the refresh then runs with the init flag true.
					dialog.dismiss();

					//リフレッシュ理由を設定
					refreshReason = REFRESH_REASON.Count;

					//ダイアログをキャンセルした時に戻す
					backupMailSettingDisplayCountIndex = profileData.getMailSettingDisplayCountIndex();

					//プロファイルデータの設定
					profileData.setMailSettingDisplayCountIndex(which);
					//プロファイルの保存
					profileData.setProfileData(sharedprefer);

					//リストビューを表示
					refreshListViewWait(true);
				}
			})
			.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {		//選択した場合の処理
				// The negative button changes no setting and starts no refresh.
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.show();	//表示項目数選択ダイアログの表示

			//ダイアログ外のタッチでキャンセルさせない。
			alertDialog_mailAddresses.setCanceledOnTouchOutside(false);
			break;
		// The filter dialog opens with the saved default-display index already selected.
		case R.id.MailSettingDefaultDisplayGroup2:

			//デフォルト表示タイプ
			final int mailSettingDefaultDisplayIndex = profileData.getMailSettingDefaultDisplayIndex();

			//デフォルト表示Type配列
			final String[] sel2Array = stringTableByMailSettingDefaultDisplay();

			//デフォルト表示選択Dialog
			AlertDialog alertDialog_DefaultDisplay = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_menu_more)
			.setTitle(getText(R.string.mailsettingdefaultdisplaytitleforoptionsmenu))//"デフォルト表示"
			.setSingleChoiceItems(sel2Array, mailSettingDefaultDisplayIndex, new DialogInterface.OnClickListener() {		//選択した場合の処理
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Same order as the page-size choice: back up the old index, save the new one,
					// then refresh with the init flag true.
					dialog.dismiss();

					//リフレッシュ理由を設定
					refreshReason = REFRESH_REASON.Filter;

					//ダイアログをキャンセルした時に戻す
					backupMailSettingDefaultDisplayIndex = profileData.getMailSettingDefaultDisplayIndex();

					//プロファイルデータの設定
					profileData.setMailSettingDefaultDisplayIndex(which);
					//プロファイルの保存
					profileData.setProfileData(sharedprefer);

					//リストビューを表示
					refreshListViewWait(true);
				}
			})
			.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {		//選択した場合の処理
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			})
			.show();	//デフォルト表示選択ダイアログの表示

			//ダイアログ外のタッチでキャンセルさせない。
			alertDialog_DefaultDisplay.setCanceledOnTouchOutside(false);
			break;
		}

		return true;
	}

	/** 表示件数 */
	private String[] stringTableByMailSettingDisplayCount() {
		// Entry positions match the saved display-count index, and each string must parse as an
		// integer page size.
		return new String[] {
				getString(R.string.mailsettingdisplayten),
				getString(R.string.mailsettingdisplaythirty),
				getString(R.string.mailsettingdisplayfifty),
				getString(R.string.mailsettingdisplayhundred),
		};
	}

	/** デフォルト表示 */
	private String[] stringTableByMailSettingDefaultDisplay() {
		// Entry positions match the saved filter index that IMAPCommand.getEnum converts.
		return new String[] {
				getString(R.string.mailsettingdefaultdisplayall),
				getString(R.string.mailsettingdefaultdisplayunseen),
				getString(R.string.mailsettingdefaultdisplaytoday),
				getString(R.string.mailsettingdefaultdisplaysince),
		};
	}
}

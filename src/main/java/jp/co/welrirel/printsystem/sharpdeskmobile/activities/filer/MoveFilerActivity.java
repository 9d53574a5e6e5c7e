/*
 * Lets the user pick a destination folder and moves the files named in the launching Intent into
 * it. Browsing keeps a current directory, baseDir, plus the last folder visited in each of two
 * storage domains, SD card and internal; the active domain is a flag in shared preferences read
 * through SaveDomainData. Item taps, the up button and the domain menu change baseDir, and
 * refreshListView redraws the folder list from it. The Move button checks, in order, same folder,
 * duplicate names, moving a folder into itself, name clashes and permissions. Only then does
 * onClickMoveDetail move the files on a worker thread, and the progress dialog's dismiss listener
 * reports the outcome and finishes.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * 移動先ファイラー画面
 *
 */
public class MoveFilerActivity extends AppCompatActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Used as the owner of the alert shown when the SD card root cannot be created.
     */
    private final Context context = this;

	/** 既に同じ名前のファイルが存在、上書きフラグ：OK */
	private static final int EXISTSOVERWRITEFILE_OK = 0;

	/** 既に同じ名前のファイルが存在、上書きフラグ：上書き */
	private static final int EXISTSOVERWRITEFILE_OVERWRITE = 1;

	/** 移動元がファイルで、移動先に同名のディレクトリが存在する */
	private static final int EXISTSOVERWRITEFILE_FILEDIRECTORYSAME = 2;

	/** 移動元がディレクトリで、移動先に同名のファイルが存在する */
	private static final int EXISTSOVERWRITEFILE_DIRECTORYFILESAME = 3;

    /** ベースディレクトリ */
    private String baseDir;

    /** SDカード領域ベースディレクトリ */
    private String sdCardBaseDir;

    /** 本体領域ベースディレクトリ */
    private String innerBaseDir;

    /** 移動ファイルのフルパス */
    private String[] realPathes;

    /** 移動ファイルのTAGデータ */
    private String[] dirTags;

    /** プログレスダイアログ */
    private ProgressDialog mProgressDialog;

    /** 1件以上のファイルを移動できたかどうかのflag */
	private boolean isMove = false;

	/** ファイル移動プログレスダイアログリザルト（0:正常 -1:エラー） */
	private int progressResult = 0;

	/** 縮小版アイコンの格子状/list状のフラグ(true:格子状 false:リスト状) */
	private boolean isGrid = true;

	/**
	 * Marks a folder entry; the same value is compared with the intent's dirtags in onClickMove.
	 */
	private static final String TAG_DIR = "@2";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.movefiler);
		setTitle(getString(R.string.move_title));
		// The result is preset so that any finish other than cancel reports RESULT_OK.
		setResult(RESULT_OK);

		// ベースディレクトリ指定
		// 常にSDカード領域と本体領域のベースディレクトリを持っておく
		sdCardBaseDir = PathConstants.DIR_SDCARD_HOME;
		// Both per-domain folders start at their roots, so baseDir below starts at a domain root.
		innerBaseDir = PathConstants.DIR_INNER_HOME;
		final SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// SDカード領域に移動中なのにSDカードが存在しない場合は、本体領域に移動する
		if(SaveDomainData.getIsMoveSdCardDirectory(pref) && ((!Common.isExistsSDCard()) 
    			 || (!new File(PathConstants.DIR_SDCARD_HOME).exists()))) {
            // Reached only when the flag is true, so the toggle always writes false and the screen
            // opens on internal storage.
            SaveDomainData.setIsMoveSdCardDirectory(pref, !SaveDomainData.getIsMoveSdCardDirectory(pref));
		}
		// 状態を引き継ぎ、ベースディレクトリを設定する
		if (SaveDomainData.getIsMoveSdCardDirectory(pref)) {
			// SDカード領域に移動したままの場合は、SDカード領域のベースディレクトリにする
			baseDir = sdCardBaseDir;
		} else {
			// 本体領域に移動したままの場合は、本体領域のベースディレクトリにする
			baseDir = innerBaseDir;
		}

		// イベントリスナ登録
		findViewById(R.id.MoveFiler1).setOnClickListener(this);
		findViewById(R.id.MoveFiler2).setOnClickListener(this);
		((GridView) findViewById(R.id.MoveFilerGrid)).setOnItemClickListener(this);
		((ListView) findViewById(R.id.MoveFilerList)).setOnItemClickListener(this);
		findViewById(R.id.movefiler_updir).setOnClickListener(this);

       	// 表示ボタン名設定
 		ProfileData pd = new ProfileData(pref, getString(R.string.profilesearch1st));
		// When names are off, the labels are cleared and both buttons get a fixed height of 50
		// pixels.
		boolean isButtonNameDraw = pd.getshowButtonName();
        	// ボタン表示にする場合
        if ( isButtonNameDraw ){
    		((Button)findViewById(R.id.MoveFiler1)).setText(R.string.movefiler_item1);
    		((Button)findViewById(R.id.MoveFiler2)).setText(R.string.movefiler_item2);
    	// 表示ボタン名設定にしない場合
    	} else {
    		((Button)findViewById(R.id.MoveFiler1)).setText("");
    		((Button)findViewById(R.id.MoveFiler2)).setText("");
    		((Button) findViewById(R.id.MoveFiler1)).setHeight(50);
    		((Button) findViewById(R.id.MoveFiler2)).setHeight(50);
    	}

		final Intent intent = getIntent();
		intent.getStringExtra("movefilerrealfilesdir");
		// pathes holds the absolute source paths; dirtags is read by the same index in
		// onClickMove, so it must be at least as long and line up with it.
		realPathes = intent.getStringArrayExtra("pathes");
		dirTags = intent.getStringArrayExtra("dirtags");

		// リスト表示
		refreshListView();
	}

	/**
	 * リスト(フォルダ)表示処理
	 *
	 */
	private void refreshListView() {

		final SharedPreferences pref = getSharedPreferences("SharpdeskM",
				MODE_PRIVATE);

		String betweenRoot;		// ベースディレクトリパスからルートディレクトリを抜いたパス

		// baseRoot is the active domain's root; it decides whether the up button shows and is
		// stripped from baseDir for the path label.
		String baseRoot;
		String pathPrefix;
		if (SaveDomainData.getIsMoveSdCardDirectory(pref)) {
			// SDカード領域に移動した場合
			// ベースディレクトリはSDカード領域のベースディレクトリ
			baseRoot = PathConstants.DIR_SDCARD_HOME;
			pathPrefix = getString(R.string.filepathprefix_sdcard)
					+ " ";
		} else {
			// 本体領域に移動した場合
			// ベースディレクトリは本体領域のベースディレクトリ
			baseRoot = PathConstants.DIR_INNER_HOME;
			pathPrefix = getString(R.string.filepathprefix_inner) + " ";
		}

		final List<MoveFilerBindData> filerBindDataList =
		new ArrayList<MoveFilerBindData>();

		final Resources resources = getResources();

		// 上階層へボタン
		final LinearLayout lilayout = (LinearLayout) findViewById(R.id.movefiler_updir);
		final LinearLayout topSpacer = (LinearLayout) findViewById(R.id.listview_TopSpacer);
		// Hiding the up button at the root is what keeps onClickUpDir from climbing above the
		// domain root.
		if (!baseRoot.equals(baseDir)) {
			// ルート階層の場合でなければ、上階層へボタンを表示
			lilayout.setVisibility(View.VISIBLE);
			topSpacer.setVisibility(View.VISIBLE);
		} else {
			lilayout.setVisibility(View.GONE);
			topSpacer.setVisibility(View.GONE);
		}

		// ベースディレクトリ名表示
		betweenRoot = baseDir
				.substring(baseRoot.length());
		// baseDir must begin with baseRoot. With root /r and baseDir /r/a/b the label gets /a/b;
		// at the root the substring is empty and becomes a lone separator.
		if (!betweenRoot.startsWith(File.separator)) {
			betweenRoot = File.separator + betweenRoot;
		}
		((TextView) findViewById(R.id.MoveFilerPath))
				.setText(pathPrefix
						+ betweenRoot);

		// フォルダ情報取得
		File[] files = new File(baseDir).listFiles(new FileFilter() {
			public boolean accept(final File file) {
				return file.isDirectory();
			}
		});
		// listFiles returns null when baseDir is not a readable directory; that case shows an
		// empty list.
		if (null == files) {
			// ファイルが1つも存在しない場合
			files = new File[0];
		}

		// ソートする
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			list.add(files[i].getName());
		}

		// String.compareTo is case-sensitive, so Zeta sorts before alpha.
		Collections.sort(list, new Comparator<String>() {
			public int compare(final String lhs, final String rhs) {
				return lhs.compareTo(rhs);
			}
		});

		for (int i = 0; i < list.size(); i++) {
			filerBindDataList.add(new MoveFilerBindData(list.get(i), resources
					.getDrawable(R.drawable.dir), TAG_DIR));
		}

		// profile 設定(縮小版　／ リスト)の取得
		ProfileData pd = new ProfileData(pref, getString(R.string.profilesearch1st));
		// The profile is reread on each refresh, so a switch made by onClickListGridChange shows
		// up here.
		isGrid = pd.getIsGrid();

		// A new adapter is built with the same isGrid, so the row layout it inflates matches the
		// visible view.
		if (isGrid) {
    		findViewById(R.id.MoveFilerList).setVisibility(View.GONE);
    		findViewById(R.id.MoveFilerGrid).setVisibility(View.VISIBLE);
    		((GridView) findViewById(R.id.MoveFilerGrid)).setAdapter(new MoveFilerListAdapter(this, // Context
    				filerBindDataList, isGrid));
		} else {
    		findViewById(R.id.MoveFilerGrid).setVisibility(View.GONE);
    		findViewById(R.id.MoveFilerList).setVisibility(View.VISIBLE);
    		((ListView) findViewById(R.id.MoveFilerList)).setAdapter(new MoveFilerListAdapter(this, // Context
    	    				filerBindDataList, isGrid));
		}
	}

	/**
	 * Descends into the tapped folder; its name is the text of the row's title_text, which
	 * MoveFilerListAdapter sets from the bind data.
	 */
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		// ユーザーがSDカードをONにして、SDカードを差し込んだ後にSDカードを
		// 抜き、再びこの画面後移動したときのために。

		final SharedPreferences pref = getSharedPreferences("SharpdeskM",
				MODE_PRIVATE);

		// SDカード領域に移動中なのにSDカードが存在しない場合は、本体領域に移動する
		if (SaveDomainData.getIsMoveSdCardDirectory(pref)
				&& !Common.isExistsSDCard()) {

			// The flag is known to be true, so this writes false; baseDir jumps to the remembered
			// internal folder and the tap itself is dropped.
			SaveDomainData.setIsMoveSdCardDirectory(pref,
					!SaveDomainData.getIsMoveSdCardDirectory(pref));
			baseDir = innerBaseDir;
			refreshListView();
			return;
		}

		// 選択したリストまで移動して表示し直す
		final TextView mbtv = (TextView) view.findViewById(R.id.title_text);

		String s = "";
		if (!baseDir.endsWith(File.separator)) {
			s = File.separator;
		}

		// A separator is added only when missing: /r/a plus b gives /r/a/b, and /r/ plus b gives
		// /r/b.
		baseDir += s + mbtv.getText();

		// 当該ディレクトリの情報をもつ
		if (SaveDomainData.getIsMoveSdCardDirectory(pref)) {
			// SDカード領域に移動中の場合は、SDカード領域のベースディレクトリを更新
			sdCardBaseDir = baseDir;
		} else {
			// 本体領域に移動中の場合は、本体領域のベースディレクトリを更新
			innerBaseDir = baseDir;
		}

		// Storing the new folder in the active domain's field lets a later domain switch come back
		// to it.
		refreshListView();
	}

	/**
	 * The three buttons are made unclickable before the action and the same list is handed back
	 * afterwards, so a fast second tap is not handled while one is in progress.
	 */
	public void onClick(final View v) {
		// ボタンの2回クリックを禁止する
    	final List<View> viewList = Common.getViewsAndSetClickableFalse(this, new Integer[]{
    			    			R.id.MoveFiler1
    			, R.id.MoveFiler2
    			, R.id.movefiler_updir});

		onClickDetail(v);


		// クリック許可を少時間差をつけて再び許可する。
		Common.setClickableTrueDelay(viewList);

	}


	/** onClick処理詳細 */
	private void onClickDetail(final View v) {
		// Only the three ids registered in onCreate reach here; any other id does nothing.
		switch (v.getId()) {

		// キャンセル
		case R.id.MoveFiler1:
			onClickCancel();
			break;

		// 移動
		case R.id.MoveFiler2:
			onClickMove();
			break;

		// 上へボタン
		case R.id.movefiler_updir:
			onClickUpDir();
			break;
		}
	}

	/**
	 * キャンセル処理
	 *
	 */
	private void onClickCancel() {
		// Returns the launching intent unchanged with RESULT_CANCELED.
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	/**
	 * 移動ボタン
	 *
	 * 移動元が移動ファイルと同一の場合は同一フォルダ内移動不可のアラートを行う
	 *
	 */
	private void onClickMove() {

		// 移動先が移動元と同じフォルダの場合、または同名のファイルを複数移動する場合はエラー
		if (true) {
			// File names seen so far; two sources with the same name from different folders would
			// land on the same path in baseDir.
			List<String> list = new ArrayList<String>();
			for (final String path : realPathes) {

				File file1 = new File(path);
				// A source whose parent is exactly baseDir stops the whole move before anything
				// else is checked.
				File file2 = file1.getParentFile();
				// 移動ファイルと移動先が一緒の場合
				if (baseDir.equals(file2.getAbsolutePath())) {
					Common.showSimpleAlertDialog(
							getString(R.string.MSG_MOVE_SAMEDIR), this);
					return;
				}
				// Example: /r/a/x.pdf and /r/b/x.pdf both end in x.pdf, so the second one raises
				// MSG_MOVE_ERR.
				if (list.contains(file1.getName())) {
					Common.showSimpleAlertDialog(
							getString(R.string.MSG_MOVE_ERR), this);
					return;
				}
				list.add(file1.getName());
			}
		}

		// 移動元ディレクトリの配下に移動しようとしている場合はエラー
		for (int i = 0; i < realPathes.length; i++) {
			String path = realPathes[i];
			// The trailing separators stop prefix matches between siblings: source /r/a with
			// baseDir /r/ab gives /r/ab/ versus /r/a/, no match; baseDir /r/a/b or /r/a itself
			// matches and is refused.
			if (TAG_DIR.equals(dirTags[i])
					&& (baseDir + File.separator).startsWith(path + File.separator)) {
				Common.showSimpleAlertDialog(
						getString(R.string.MSG_MOVE_PARENTCHILD), this);
				return;
			}
		}

		// OVERWRITE asks first; both mixed file/folder clashes refuse; OK falls through to the
		// permission check below.
		final int overWriteFlag = existsOverwriteFile(realPathes, baseDir);

		if (overWriteFlag == EXISTSOVERWRITEFILE_OVERWRITE) {
			AlertDialog.Builder checkBuilder = new AlertDialog.Builder(
					this);
			checkBuilder.setMessage(getString(R.string.MSG_MOVE_PATHEXISTS));
			checkBuilder.setCancelable(false);
			checkBuilder.setPositiveButton(getString(R.string.ok_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {

							// Permissions are checked only after the user accepts overwriting.
							if (existsPermissionFile(realPathes, baseDir)) {
								onClickMoveDetail();
							} else {
								Common.showSimpleAlertDialog(
										getString(R.string.MSG_MOVE_PERMISSION_ERR),
										MoveFilerActivity.this);
							}

						}
					});

			// Cancel only closes the dialog, leaving the user on this screen to pick another
			// folder.
			checkBuilder.setNegativeButton(getString(R.string.cancel_msg),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
						}
					});

			checkBuilder.create();
			// Together with setCancelable(false), only the two buttons can close this dialog.
			checkBuilder.show().setCanceledOnTouchOutside(false);
			return;
		} else if (overWriteFlag == EXISTSOVERWRITEFILE_FILEDIRECTORYSAME) {
			Common.showSimpleAlertDialog(
					getString(R.string.MSG_MOVE_FILEDIRECTORYSAME), this);
			return;
		} else if (overWriteFlag == EXISTSOVERWRITEFILE_DIRECTORYFILESAME) {
			Common.showSimpleAlertDialog(
					getString(R.string.MSG_MOVE_DIRECTORYFILESAME), this);
			return;
		}

		// Reached when no name clash was found.
		if (existsPermissionFile(realPathes, baseDir)) {
			onClickMoveDetail();
		} else {
			Common.showSimpleAlertDialog(
					getString(R.string.MSG_MOVE_PERMISSION_ERR), this);
		}
	}

	/**
	 * 移動処理
	 * 
	 * プログレスダイアログを表示し、別スレッドでファイルを移動する
	 * 
	 */
	private void onClickMoveDetail() {
		// The dialog cannot be cancelled, so the user waits until the worker thread dismisses it.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_MOVE_DOING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);

		mProgressDialog
				.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
					public void onDismiss(final DialogInterface dialog) {
						// progressResult is -1 when at least one path failed; isMove then tells a
						// partial failure from a total one.
						if (progressResult != 0) {
							final Intent intent = getIntent();
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
									MoveFilerActivity.this);
							if (isMove) {
								alertBuilder
										.setMessage(getString(R.string.MSG_MOVE_PARTS_ERR));
							} else {
								alertBuilder
										.setMessage(getString(R.string.MSG_MOVE_ERR));
							}
							alertBuilder.setCancelable(false);
							alertBuilder.setPositiveButton(
									getString(R.string.ok_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											// Even after a failure the screen finishes with
											// RESULT_OK and the launching intent.
											setResult(RESULT_OK, intent);
											finish();
										}
									});

							alertBuilder.create();
							alertBuilder.show().setCanceledOnTouchOutside(false);
						} else {
							final Intent intent = getIntent();
							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
									MoveFilerActivity.this);
							alertBuilder.setMessage(getString(R.string.MSG_MOVE_COMPLETE));
							alertBuilder.setCancelable(false);
							alertBuilder.setPositiveButton(
									getString(R.string.ok_msg),
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											setResult(RESULT_OK, intent);
											// 終了
											finish();
										}
									});

							alertBuilder.create();
							alertBuilder.show().setCanceledOnTouchOutside(false);
						}
					}
				});

		mProgressDialog.show();

		// The move runs off the UI thread; the UI reacts only through the dismiss listener above.
		new Thread(new Runnable() {
			@Override
			public void run() {

				// 移動処理前にNFC起動禁止にする
				boolean prevDenyNfcFlag = NFCAcceptedDialogActivity
						.isDenyNfc();
				// Deny is turned on only when it was off, so a deny already in force is left to
				// its owner.
				if (!prevDenyNfcFlag) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}

				try {
					// Reset so the dismiss listener sees the outcome of this run only.
					isMove = false;
					progressResult = 0;
					// Each path is moved on its own. Example: of three files, if the second
					// throws, the others still move, isMove is true and progressResult is -1,
					// giving MSG_MOVE_PARTS_ERR.
					for (final String path : realPathes) {
						try {
							File file = new File(path);

							FileControl.moveCacheFiles(file, new File(baseDir));
							FileControl.fileMove3(file, baseDir);

							// 移動後のファイル情報を更新する
							FileControl.updateDateFiles(new File(baseDir
									+ File.separator + file.getName()));
							isMove = true;
						} catch (IOException e) {
							// A failure is recorded and the loop goes on with the next path.
							progressResult = -1;
						}
					}

				} finally {
					// NFC起動禁止を元の状態に戻す
					if (!prevDenyNfcFlag) {
						// Restored only when this run turned deny on.
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}

				}
				// Dismissing fires onDismiss, which picks the result message.
				mProgressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * 領域変更ボタン クリック時
	 */
	private void onClickChangeDomain() {
		// SDカード領域と本体領域のベースディレクトリ切り替え処理
		final SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// 領域切り替え
		SaveDomainData.setIsMoveSdCardDirectory(pref, !SaveDomainData.getIsMoveSdCardDirectory(pref));


		// The flag has already been flipped, so this branch means the user is switching to the SD
		// card.
		if (SaveDomainData.getIsMoveSdCardDirectory(pref)) {
			if (!Common.isExistsSDCard()) {
				// SDカードを取り外し後の「領域変更ボタン」 アラートだす
				AlertDialog.Builder checkBuilder = new AlertDialog.Builder(
						this);
				// With no card, OK flips the flag back and redraws, leaving the screen on internal
				// storage.
				checkBuilder.setMessage(R.string.MSG_DISABLE_SDCARD);
				checkBuilder.setCancelable(false);
				checkBuilder.setPositiveButton(getString(R.string.ok_msg),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {

								// 領域切り替え
								SaveDomainData
										.setIsMoveSdCardDirectory(
												pref,
												!SaveDomainData
														.getIsMoveSdCardDirectory(pref));
								onClickChangeDomainDetail();
							}
						});

				checkBuilder.create();
				checkBuilder.show().setCanceledOnTouchOutside(false);

				// Nothing else runs until the dialog's OK is pressed.
				return;
			}

			// SDカードのルートディレクトリがなければ追加する
			if (!(new File(PathConstants.DIR_SDCARD_HOME)).exists()) {
				// SDカードのルートディレクトリがなければ追加する(まずキャッシュディレクトリ削除)
				this.clearCacheDirectory();
				//
				try {
					// clearCacheDirectory already tries makeDir and ignores errors; this second
					// call is the one whose failure is reported, and on success the remembered SD
					// folder resets to the new root.
					FileControl.makeDir(new File(
							PathConstants.DIR_SDCARD_HOME));
				} catch (IOException error) {
					// 領域切り替えを元に戻す
					SaveDomainData.setIsMoveSdCardDirectory(pref, !SaveDomainData.getIsMoveSdCardDirectory(pref));
					// Undoing the toggle keeps the previous domain; baseDir was not touched.
					Common.showSimpleAlertDialog(
							getString(R.string.MSG_SDROOTDIR_ERR),
							context);
					return;
				}

				// SDカードのルートディレクトリがない場合で作成した場合のみ
				sdCardBaseDir = PathConstants.DIR_SDCARD_HOME;
			}
		}

		// Reached for a switch to internal storage, or to an SD card that is present and has its
		// root.
		onClickChangeDomainDetail();

	}

	/**
	 * SDカードキャッシュディレクトリ cache ファイル 削除
	 */
	private void clearCacheDirectory() {

		// キャッシュファイル削除

		// SDカード領域のキャッシュを削除
		File[] files = new File(PathConstants.DIR_SCANDATA).listFiles();

		// listFiles gives null if the folder is missing; otherwise each entry is deleted and a
		// failure on one does not stop the rest.
		if (files != null) {
			for (File file : files) {
				try {
					FileControl.delete(file);
				} catch (Exception e) {
					// エラーは無視
				}
			}
		}

		// SDカードのルートディレクトリを追加する
		try {
			FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
		} catch (IOException error) {
			// エラーは無視
		}
	}

	/**
	 *  领域变更方法
	 */
	private void onClickChangeDomainDetail() {
		// Switches baseDir to the folder last visited in the now-active domain.
		final SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		if (SaveDomainData.getIsMoveSdCardDirectory(pref)) {
			// SDカード領域に移動中の場合、ベースディレクトリ更新
			baseDir = sdCardBaseDir;
		} else {
			// 本体領域に移動中の場合、ベースディレクトリ更新
			baseDir = innerBaseDir;
		}
		refreshListView();
	}

	/** リスト／格子　切替ボタンクリック */
	private void onClickListGridChange() {

		// 格子←→リスト 切替
		final SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// Flipped locally and written to the profile, because refreshListView rereads the profile
		// rather than this field.
		isGrid = !isGrid;

		ProfileData pd = new ProfileData(pref, getString(R.string.profilesearch1st));
		pd.setIsGrid(isGrid);
		pd.setProfileData(pref);

		// リストの再表示
		refreshListView();
	}

	/**
	 * 上の階層へボタン クリック時
	 */
	private void onClickUpDir() {

		final SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// ユーザーがSDカードをONにして、SDカードを差し込んだ後にSDカードを
		// 抜き、再びこの画面後移動したときのために。

		// SDカード領域に移動中なのにSDカードが存在しない場合は、本体領域に移動する
		if (SaveDomainData.getIsMoveSdCardDirectory(pref)
				&& !Common.isExistsSDCard()) {
            // The flag is known to be true, so this writes false and the screen drops back to the
            // remembered internal folder.
            SaveDomainData.setIsMoveSdCardDirectory(pref, !SaveDomainData.getIsMoveSdCardDirectory(pref));
			baseDir = innerBaseDir;
			refreshListView();
			return;
		}

		// getParent trims the last element: /r/a/b becomes /r/a.
		baseDir = new File(baseDir).getParent();

		// 上位階層の情報をもつ
		if (SaveDomainData.getIsMoveSdCardDirectory(pref)) {
			// SDカード領域に移動中の場合は、SDカード領域のベースディレクトリを更新
			sdCardBaseDir = baseDir;
		} else {
			// 本体領域に移動中の場合は、本体領域のベースディレクトリを更新
			innerBaseDir = baseDir;
		}

		refreshListView();
	}

	/**
	 * 既に同名のファイルが存在しているかチェック
	 *
	 * @param moveFiles
	 *            移動対象ファイルパス文字列配列
	 * @param destDirectory
	 *            移動先ディレクトリ文字列
	 * @return EXISTSOVERWRITEFILE_OK 既に同名のファイルは存在しない
	 *         EXISTSOVERWRITEFILE_OVERWRITE 既に同名のファイルが存在するが、全て上書き可
	 *         EXISTSOVERWRITEFILE_FILEDIRECTORYSAME
	 *         移動元がファイルで、移動先に同名のディレクトリが存在
	 *         EXISTSOVERWRITEFILE_DIRECTORYFILESAME
	 *         移動元がディレクトリで、移動先に同名のファイルが存在
	 *         （ディレクトリ同士の場合は配下を再帰的にチェック）
	 */
	private int existsOverwriteFile(final String[] moveFiles,
			final String destDirectory) {
		// The flag only rises, in the order of the constants: 0 no clash, 1 overwrite needed, 2
		// and 3 refusal, which return at once. Sources that are neither file nor folder add
		// nothing.
		int returnOverwriteFlag = EXISTSOVERWRITEFILE_OK;
		for (final String path : moveFiles) {
			final File sourceFile = new File(path);
			String movePathDir = destDirectory;
			if (!movePathDir.endsWith(File.separator)) {
				movePathDir += File.separator;
			}
			final String destFilePath = movePathDir + sourceFile.getName();
			final File destFile = new File(destFilePath);

			if (sourceFile.isFile()) {
				// Fileの場合
				if (destFile.exists()) {
					// 移動先にも同名のファイルが存在
					if (destFile.isFile()) {
						// 移動もとがファイルで、移動先も同名のファイルの場合
						if (returnOverwriteFlag < EXISTSOVERWRITEFILE_OVERWRITE) {
							// A file-over-file clash only raises the flag and keeps scanning the
							// other sources.
							returnOverwriteFlag = EXISTSOVERWRITEFILE_OVERWRITE;
						}
					} else {
						// 移動もとがファイルで、移動先が同名のディレクトリ
						return EXISTSOVERWRITEFILE_FILEDIRECTORYSAME;
					}
				}
			} else if (sourceFile.isDirectory()) {
				// ディレクトリの場合
				if (destFile.exists()) {
					if (destFile.isDirectory()) {
						// 移動もとがディレクトリで、移動先に同名のディレクトリが存在
						// 移動もとディレクトリ配下に対して、チェックする
						final File[] files = sourceFile.listFiles();
						int childReturnFlag = EXISTSOVERWRITEFILE_OK;
						if (files != null) {
							final String[] childPaths = new String[files.length];
							for (int i = 0; i < files.length; i++) {
								childPaths[i] = files[i].getAbsolutePath();
							}
							// The children are checked against the matching destination folder.
							// Example: source folder a holds x, and dest/a/x is a file, so the
							// child result is 1 and the flag becomes 1.
							childReturnFlag = existsOverwriteFile(childPaths,
									destFilePath);
						}
						if (returnOverwriteFlag < childReturnFlag) {
							returnOverwriteFlag = childReturnFlag;
						}
						// A mixed clash deep in the tree stops the scan right away.
						if (returnOverwriteFlag == EXISTSOVERWRITEFILE_FILEDIRECTORYSAME
								|| returnOverwriteFlag == EXISTSOVERWRITEFILE_DIRECTORYFILESAME) {
							return returnOverwriteFlag;
						}
					} else {
						// 移動もとがディレクトリで、移動先にファイルが存在
						return EXISTSOVERWRITEFILE_DIRECTORYFILESAME;
					}
				}
			}
		}
		return returnOverwriteFlag;

	}

	/**
	 * ファイル移動時のパーミッションチェック
	 * 移動元に読み込み・書き込み権限があり、移動先の同名ファイルに書き込み権限があるか
	 * （ディレクトリ同士の場合は配下を再帰的にチェック）
	 */
	private boolean existsPermissionFile(final String[] moveFiles,
			final String destDirectory) {
		// An empty array returns true; sources that are neither file nor folder are skipped.
		boolean returnFlag = true;
		for (final String path : moveFiles) {
			final File sourceFile = new File(path);
			String movePathDir = destDirectory;
			if (!movePathDir.endsWith(File.separator)) {
				movePathDir += File.separator;
			}
			final String destFilePath = movePathDir + sourceFile.getName();
			final File detFile = new File(destFilePath);

			if (sourceFile.isFile()) {
				// Fileの場合
				returnFlag = (sourceFile.canRead() && sourceFile.canWrite());
				if (returnFlag == false) {
					return false;
				}
				if (detFile.exists()) {
					// 移動先にも同名のファイルが存在
					returnFlag = detFile.canWrite();
					if (returnFlag == false) {
						return false;
					}
				}
			} else if (sourceFile.isDirectory()) {
				// ディレクトリの場合
				returnFlag = (sourceFile.canRead() && sourceFile.canWrite());
				if (returnFlag == false) {
					return false;
				}
				if (detFile.exists()) {
					// 移動先にも同名のディレクトリ、ファイルが存在
					returnFlag = detFile.canWrite();
					if (returnFlag == false) {
						return false;
					}
					if (detFile.isDirectory()) {
						// 移動もとディレクトリで、移動先に同名のディレクトリが存在
						// 移動もとディレクトリ配下に対して、チェックする
						final File[] files = sourceFile.listFiles();
						if (files != null) {
							final String[] childPaths = new String[files.length];
							for (int i = 0; i < files.length; i++) {
								childPaths[i] = files[i].getAbsolutePath();
							}
							// Recursion happens only when the target folder exists, checking its
							// children against dest/name.
							returnFlag = existsPermissionFile(childPaths, destFilePath);
							if (returnFlag == false) {
								return false;
							}
						}
					}
				}
			}
		}
		return returnFlag;
	}

	/**
	 * The cancel runs on key release, so one Back press finishes once with RESULT_CANCELED.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {

		// ユーザの「戻るボタン」押下の場合
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {

			// キャンセル処理
			onClickCancel();
		}

		// Back is consumed here; every other key goes on to the views and the default handling.
		return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.movefiler, menu);
		return true;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		// 領域切替ボタン
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// The menu title names the other domain, the one a tap would switch to.
		if (SaveDomainData.getIsMoveSdCardDirectory(pref)) {
			// SDカード領域に移動中の場合は本体領域に切り替わるボタン
			menu.findItem(R.id.MoveFiler3).setTitle(R.string.changedirectory_toinner);
		} else {
			// 本体領域に移動中の場合はSDカード領域に切り替わるボタン
			menu.findItem(R.id.MoveFiler3).setTitle(R.string.changedirectory_tosdcard);
		}

    	// メニューアイコンの色を白にする
    	Common.setOptionsMenuIconColorWhite(menu);

		return true;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

		// 領域切替
		case R.id.MoveFiler3:
			onClickChangeDomain();
			break;

		// リスト／格子切替
		case R.id.MoveFiler4:
			onClickListGridChange();
			break;

		default:
			break;
		}
		// Every item, known or not, is reported as handled.
		return true;
	}
}

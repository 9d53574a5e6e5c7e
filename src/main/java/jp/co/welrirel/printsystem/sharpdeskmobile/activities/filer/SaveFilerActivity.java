/*
 * Lets the user browse the directories under either the SD-card home or the internal home, create
 * folders there, and choose one directory as the profile's save path. baseDir is the directory
 * shown now. sdCardBaseDir and innerBaseDir remember the last position in each domain. The
 * selected domain is kept in shared preferences through SaveDomainData. Each navigation step
 * updates baseDir and then calls refreshListView, which rebuilds the path label, the up row and a
 * new adapter. Save writes baseDir into ProfileData and finishes with RESULT_OK; cancel and back
 * finish with RESULT_CANCELED.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * 保存ファイラーアクティビティ
 *
 *
 */
public class SaveFilerActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** ディレクトリ判別タグ */
	private static final String TAG_DIR = "@2";

	/** 自クラスコンテキスト */
	private final Context context = this;

	/** カレントSDカードベースディレクトリ */
	private String sdCardBaseDir;

	/** カレント内部ベースディレクトリ */
	private String innerBaseDir;

	/**
	 * ディレクトリ表示方法
	 * true:格子状表示
	 * false:リスト表示
	 */
	private boolean isGrid = true;

	/**
	 * Directory currently listed and the one stored on Save; tapping a folder appends to it and
	 * the up button replaces it with its parent.
	 */
	private String baseDir;

	/** 処理中のタスク数 */
	public static int taskCount = 0;

	/**
	 * アクティビティ初回生成時
	 * @param savedInstanceState アクティビティ生成前に保存されたステータスデータ
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.savefiler);
		setTitle(getString(R.string.save_title));

		// Default result, so any finish that does not set its own result reports OK; cancel, back
		// and the missing-card path on Save replace it with RESULT_CANCELED.
		setResult(RESULT_OK);

		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData pro = new ProfileData(pref, getString(R.string.profilesearch1st));

		// The stored save path chooses the starting domain and seeds that domain's remembered
		// directory, while the other domain starts at its home. A path under DIR_INNER_HOME gives
		// innerBaseDir = that path and sdCardBaseDir = DIR_SDCARD_HOME. A path under neither home
		// selects internal with both at their homes.
		if (pro.getsavePath().startsWith(PathConstants.DIR_SDCARD_HOME)) {
			SaveDomainData.setIsSaveSdCardDirectory(pref, true);

			sdCardBaseDir = pro.getsavePath();
			innerBaseDir = PathConstants.DIR_INNER_HOME;
		} else if (pro.getsavePath().startsWith(PathConstants.DIR_INNER_HOME)) {
			SaveDomainData.setIsSaveSdCardDirectory(pref, false);

			sdCardBaseDir = PathConstants.DIR_SDCARD_HOME;
			innerBaseDir = pro.getsavePath();
		} else {
			SaveDomainData.setIsSaveSdCardDirectory(pref, false);

			sdCardBaseDir = PathConstants.DIR_SDCARD_HOME;
			innerBaseDir = PathConstants.DIR_INNER_HOME;
		}

		// SD was chosen but no card is present or its home directory is missing, so the flag,
		// known true here, is toggled to internal.
		if (SaveDomainData.getIsSaveSdCardDirectory(pref)
				&& !(Common.isExistsSDCard()
						&& (new File(PathConstants.DIR_SDCARD_HOME)).exists())) {
			SaveDomainData.setIsSaveSdCardDirectory(pref, !SaveDomainData.getIsSaveSdCardDirectory(pref));
		}

		if (SaveDomainData.getIsSaveSdCardDirectory(pref)) {
			baseDir = sdCardBaseDir;
		} else {
			baseDir = innerBaseDir;
		}

		// The remembered directory may have been deleted since it was saved; falling back to the
		// domain home keeps the first listing on an existing directory.
		if (!(new File(baseDir)).exists()) {
			if (SaveDomainData.getIsSaveSdCardDirectory(pref)) {
				baseDir = PathConstants.DIR_SDCARD_HOME;
			} else {
				baseDir = PathConstants.DIR_INNER_HOME;
			}
		}

		// コントロールの取得とリスナーの登録
		findViewById(R.id.SaveFiler1).setOnClickListener(this);
		findViewById(R.id.SaveFiler2).setOnClickListener(this);
		findViewById(R.id.SaveFiler3).setOnClickListener(this);
		((GridView)findViewById(R.id.SaveFilerGrid)).setOnItemClickListener(this);
		((ListView)findViewById(R.id.SaveFilerList)).setOnItemClickListener(this);
		findViewById(R.id.savefiler_updir).setOnClickListener(this);

		// With labels hidden the three buttons get empty text and a fixed height, which
		// TextView.setHeight takes in pixels.
		if(pro.getshowButtonName()) {
			((Button)findViewById(R.id.SaveFiler1)).setText(R.string.savefiler_item1);
			((Button)findViewById(R.id.SaveFiler2)).setText(R.string.savefiler_item2);
			((Button)findViewById(R.id.SaveFiler3)).setText(R.string.savefiler_item3);
		}else {
			((Button)findViewById(R.id.SaveFiler1)).setText("");
			((Button)findViewById(R.id.SaveFiler2)).setText("");
			((Button)findViewById(R.id.SaveFiler3)).setText("");
			((Button)findViewById(R.id.SaveFiler1)).setHeight(50);
			((Button)findViewById(R.id.SaveFiler2)).setHeight(50);
			((Button)findViewById(R.id.SaveFiler3)).setHeight(50);

		}

		// First listing, after baseDir and the domain flag are settled.
		refreshListView();
	}

	/**
	 * リストビュー更新
	 */
	private void refreshListView() {
		// ベースディレクトリと、リスト表示文字列の接頭辞を設定
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		// base is the domain home, used both to decide whether the up row is shown and to strip
		// the home from the displayed path.
		String base;
		String prefix;

		if (SaveDomainData.getIsSaveSdCardDirectory(pref)) {
			base = PathConstants.DIR_SDCARD_HOME;
			prefix = getString(R.string.filepathprefix_sdcard) + " ";
		} else {
			base = PathConstants.DIR_INNER_HOME;
			prefix = getString(R.string.filepathprefix_inner) + " ";
		}

		// リストデータを格納するリストを生成
		final List<SaveFilerBindData> list = new ArrayList<>();

		// アプリケーションリソース取得
		final Resources r = getResources();

		final LinearLayout updirView = findViewById(R.id.savefiler_updir);
		LinearLayout topSpacerView = findViewById(R.id.listview_TopSpacer);

		// The up row and its spacer appear only when baseDir differs from the home, so the button
		// cannot climb above it. This is an exact string compare, so a trailing separator on only
		// one side counts as different.
		if (!base.equals(baseDir)) {
			updirView.setVisibility(View.VISIBLE);
			topSpacerView.setVisibility(View.VISIBLE);
		} else {
			updirView.setVisibility(View.GONE);
			topSpacerView.setVisibility(View.GONE);
		}

		// ルート文字列を削除して、Path文字列として表示
		String dispPath = baseDir.substring(base.length());

		// 先頭/が無い場合は付与する
		if (!dispPath.startsWith(File.separator)) {
			dispPath = File.separator + dispPath;
		}

		((TextView)findViewById(R.id.SaveFilerPath)).setText(prefix + dispPath);

		// 対象ディレクトリ取得
		File[] wDirectory = (new File(baseDir)).listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// ディレクトリのみ検出
				if (pathname.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		// listFiles returns null when the path is not a readable directory, so an empty array
		// gives an empty list instead of a crash.
		if (wDirectory == null) {
			wDirectory = new File[0];
        }

		final List<String> fileNameList = new ArrayList<>();

		for (final File file : wDirectory) {
			fileNameList.add(file.getName());
		}

		// Plain String.compareTo sorts by UTF-16 code units, so "B" comes before "a".
		Collections.sort(fileNameList, new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				return arg0.compareTo(arg1);
			}
		});

		// ディレクトリのループ処理
		for (int i = 0; i < fileNameList.size(); i++) {
			// ディレクトリ名とアイコンをセット
			SaveFilerBindData datum = new SaveFilerBindData(fileNameList.get(i), r.getDrawable(R.drawable.dir), TAG_DIR);
			// Every row is a directory, with the same icon and TAG_DIR tag.
			list.add(datum);
		}

		ProfileData pro = new ProfileData(pref, getString(R.string.profilesearch1st));
		// The display mode is re-read from the profile on each refresh, so the field follows the
		// stored setting.
		isGrid = pro.getIsGrid();

		// Only one of the grid and the list is visible at a time, and each refresh gives it a new
		// adapter built for that mode.
		if (isGrid) {
			// 表示方法が格子状の場合
			findViewById(R.id.SaveFilerList).setVisibility(View.GONE);
			findViewById(R.id.SaveFilerGrid).setVisibility(View.VISIBLE);
			((GridView)findViewById(R.id.SaveFilerGrid)).setAdapter(
				new SaveFilerListAdapter(this, list, isGrid));
		} else {
			// 表示方法がリストの場合
			findViewById(R.id.SaveFilerGrid).setVisibility(View.GONE);
			findViewById(R.id.SaveFilerList).setVisibility(View.VISIBLE);
			((ListView)findViewById(R.id.SaveFilerList)).setAdapter(
				new SaveFilerListAdapter(this, list, isGrid));
		}
	}

	/**
	 * リストアイテムタッチ時
	 * @param parent タッチされたアイテムの親コンテナ
	 * @param view タッチされたアイテムの表示コントロール
	 * @param position タッチされたアイテムのリスト中のid
	 * @param id タッチされたアイテムのid(多くの場合positionと同じ)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// 外部ストレージが使用不能にもかかわらずSD側が選択された場合
		if (SaveDomainData.getIsSaveSdCardDirectory(pref)
				&& !Common.isExistsSDCard()) {

			SaveDomainData.setIsSaveSdCardDirectory(pref, !SaveDomainData.getIsSaveSdCardDirectory(pref));
			baseDir = innerBaseDir;
			refreshListView();
			return;
		}

		// タッチされたディレクトリ名をベースディレクトリに連結する
		final TextView nameText = ((TextView)view.findViewById(R.id.title_text));

		// Joins with exactly one separator: "/a/" + "b" and "/a" + "b" both give "/a/b".
		if (baseDir.endsWith(File.separator)) {
			baseDir += nameText.getText();
		} else {
			baseDir += File.separator + nameText.getText();
		}
		// Remember the position per domain so switching away and back returns here.
		if (SaveDomainData.getIsSaveSdCardDirectory(pref)) {
			sdCardBaseDir = baseDir;
		} else {
			innerBaseDir = baseDir;
		}
		refreshListView();
	}

	/**
	 * ボタンタッチ時
	 * @param v タッチされたコントロールのView情報
	 */
	@Override
	public void onClick(@NonNull View v) {
		// 連打を防ぐために、処理を行う間ボタンを無効化する
		List<View> viewList = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.SaveFiler1, R.id.SaveFiler2, R.id.SaveFiler3, R.id.savefiler_updir});
		onClickDetail(v);
		Common.setClickableTrueDelay(viewList);
	}

	/**
	 * 端末の戻るボタン以外のボタンタッチ時
	 * @param v　タッチされたコントロールのView情報
	 */
	private void onClickDetail(@NonNull View v) {
		// Viewのid判定
		switch(v.getId()) {
			// キャンセルボタン
			case R.id.SaveFiler1:
				onClickCancel();
				break;

			// 保存ボタン
			case R.id.SaveFiler2:
				onClickSave();
				break;

			// フォルダ作成ボタン
			case R.id.SaveFiler3:
				onClickCreateFolder();
				break;

			// 上に移動ボタン
			case R.id.savefiler_updir:
				onClickUpDir();
				break;

			default:
				break;
		}
	}

	/**
	 * キャンセルボタンタッチ時
	 */
	private void onClickCancel() {
		// 警告無し
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	/**
	 * 保存ボタンタッチ時
	 */
	private void onClickSave() {
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// 外部ストレージが使用不能な状態でSD側が選択されている場合、警告無しで終了
		if (SaveDomainData.getIsSaveSdCardDirectory(pref)
				&& !Common.isExistsSDCard()) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return;
		}

		ProfileData pro = new ProfileData(pref, getString(R.string.profilesearch1st));
		// setsavePath changes only the object; setProfileData writes it to preferences before
		// RESULT_OK is returned.
		pro.setsavePath(baseDir);
		pro.setProfileData(pref);

		setResult(RESULT_OK, getIntent());
		finish();
	}

	/**
	 * フォルダ作成ボタンタッチ時
	 */
	private void onClickCreateFolder() {
		// ダイアログの生成
		View item = Common.getLayoutInflaterByVersion(this).inflate(R.layout.input_dialog, null);
		final EditText edt = item.findViewById(R.id.inputdialog_edittext);
		final TextView tvError = item.findViewById(R.id.inputdialog_textview);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.inputdialog_title);
		builder.setView(item);
		// No positive listener here; one is attached to the button after show so a validation
		// error keeps the dialog open, which the builder's handler would not.
		builder.setPositiveButton(R.string.inputdialog_positivebutton, null);
		builder.setNegativeButton(R.string.inputdialog_negativebutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 処理なし
			}
		});
		// getButton returns null until the dialog is shown, so the OK listener must be attached
		// after this call.
		final AlertDialog dlg = builder.show();
		dlg.setCanceledOnTouchOutside(false);
		Common.setWidthOfAlertDialog(dlg);

		// OKボタンタッチ時のリスナー登録
		Button btnOk = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// フォルダ名の検査
				tvError.setText("");
				String newFolderName = edt.getText().toString();
				// 0 means valid; every nonzero code checkFolderName returns (1, 3, 5, 103) has a
				// case below.
				int checkResult = checkFolderName(newFolderName);

				String title = getString(R.string.SUBMSG_FOLDERNAME_ERR);

				if (checkResult > 0) {
					String msg = "";
					switch(checkResult) {
						// 入力値なし
						case 1:
							msg = String.format(getString(R.string.MSG_REQUIRED_ERR), title);
							break;

							// 使用できない文字が存在する場合
						case 3:
							msg = String.format(getString(R.string.MSG_CHAR_TYPE_PATH_ERR), title);
							break;

							// 桁数が違う場合
						case 5:
							msg = String.format(getString(R.string.MSG_FILEFOLDER_LENGTH_ERR), title);
							break;

							// 絵文字が含まれる場合
						case 103:
							msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), title, getString(R.string.SUBMSG_EMOJI));
							break;
					}

					tvError.setText(msg);
					return;
				}

				String wFolderPath = baseDir;

				if (!wFolderPath.endsWith(File.separator)) {
					wFolderPath += File.separator;
				}
				wFolderPath += newFolderName;

				File newDir = new File(wFolderPath);
				// exists is true for files as well as folders, so a file of the same name also
				// blocks creation.
				if (newDir.exists()) {
					// 同じ名前のファイルが存在する場合
					String msg = String.format(getString(R.string.MSG_EXISTS_FOLDERNAME_ERR), title);
					tvError.setText(msg);
					return;
				}

				// A companion cache directory derived from the new folder by ScanFileUtil is
				// created with it. Any exception keeps the dialog open with an error message.
				File cacheDir = new File(ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(newDir));

				// フォルダ作成処理
				try {
					FileControl.makeDir(newDir);
					FileControl.makeDir(cacheDir);
				} catch (Exception e) {
					tvError.setText(getString(R.string.MSG_CREATEFOLDER_ERR));
					return;
				}

				// 警告を出して再ファイル一覧
                String msg = getString(R.string.MSG_CREATEFOLDER_COMPLETE);
                // After the notice the list is refreshed so the new folder appears, and only then
                // is the input dialog closed.
                Common.showSimpleAlertDialog(msg, SaveFilerActivity.this);

                // リスト再更新
                refreshListView();

				dlg.dismiss();
			}
		});
	}

	/**
	 * ドメイン選択ボタンタッチ時
	 */
	private void onClickChangeDomain() {
		final SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// The domain is flipped first and then checked; each failure branch flips it back.
		SaveDomainData.setIsSaveSdCardDirectory(pref, !SaveDomainData.getIsSaveSdCardDirectory(pref));
		if (SaveDomainData.getIsSaveSdCardDirectory(pref)) {
			// No card: the dialog cannot be cancelled, so its OK, which flips back to internal and
			// reapplies baseDir, is the only way out.
			if (!Common.isExistsSDCard()) {
				// 外部ストレージが無い場合は、警告を出して選択されたドメインを戻す
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.MSG_DISABLE_SDCARD);
				builder.setCancelable(false);
				builder.setPositiveButton (
					getString(R.string.ok_msg),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SaveDomainData.setIsSaveSdCardDirectory(pref, !SaveDomainData.getIsSaveSdCardDirectory(pref));
							onClickChangeDomainDetail();
						}
					}
				);

				builder.create();
				builder.show().setCanceledOnTouchOutside(false);
				return;
			} else if (!(new File(PathConstants.DIR_SDCARD_HOME)).exists()) {
				// 外部ストレージ使用可能だがディレクトリが無い場合、キャッシュ解放して作成し直す。失敗したら諦め。
				clearCacheDirectory();

				try {
					FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
				} catch (IOException e1) {
					SaveDomainData.setIsSaveSdCardDirectory(pref, !SaveDomainData.getIsSaveSdCardDirectory(pref));
					Common.showSimpleAlertDialog(getString(R.string.MSG_SDROOTDIR_ERR), context);
					return;
				}
				// The old remembered SD directory lay under the missing home, so the position
				// restarts at the home.
				sdCardBaseDir = PathConstants.DIR_SDCARD_HOME;
				onClickChangeDomainDetail();
				return;
			}
		}
		onClickChangeDomainDetail();
	}

	/**
	 * キャッシュディレクトリ・ファイルのクリア
	 */
	private void clearCacheDirectory() {
		// アプリが保存しているファイルの削除
		File[] delFiles = (new File(PathConstants.DIR_SCANDATA)).listFiles();
		// Deletes every entry under DIR_SCANDATA, skipping any that fail so one bad entry does not
		// stop the rest.
		for(File delFile : (delFiles != null) ? delFiles : new File[0]) {
			try {
				FileControl.delete(delFile);
			} catch (Exception e) {
				continue;
			}
		}

		// アプリが使用するディレクトリの再生成
		try {
			// Failure is ignored here; onClickChangeDomain repeats makeDir and reports the error.
			FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
		} catch (IOException e) {
		}
	}

	/**
	 * 選択中のドメインをベースディレクトリに反映
	 */
	private void onClickChangeDomainDetail() {
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// Shows the remembered directory of whichever domain the flag now selects.
		if (SaveDomainData.getIsSaveSdCardDirectory(pref)) {
			baseDir = sdCardBaseDir;
		} else {
			baseDir = innerBaseDir;
		}

		// リスト表示文字列を上書き
		refreshListView();
	}

	/**
	 * リスト/グリッド表示ボタンタッチ時
	 */
	private void onClickListGridChange() {
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData pro = new ProfileData(pref, getString(R.string.profilesearch1st));

		// isGrid ^= true flips the field and passes the new value. It must be stored before
		// refreshListView, which reads the mode back from the profile.
		pro.setIsGrid(isGrid ^= true);    // 表示方法反転
		pro.setProfileData(pref);

		refreshListView();
	}

	/**
	 * 上に移動ボタンタッチ時
	 */
	private void onClickUpDir() {
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// 外部ストレージが使用不能にもかかわらずSD側が選択された場合
		if (SaveDomainData.getIsSaveSdCardDirectory(pref)
				&& !Common.isExistsSDCard()) {

			SaveDomainData.setIsSaveSdCardDirectory(pref, !SaveDomainData.getIsSaveSdCardDirectory(pref));
			baseDir = innerBaseDir;
			refreshListView();
			return;
		}

		// 親ディレクトリに移動する
		baseDir = (new File(baseDir)).getParent();

		if (SaveDomainData.getIsSaveSdCardDirectory(pref)){
			sdCardBaseDir = baseDir;
		} else {
			innerBaseDir = baseDir;
		}
		refreshListView();
	}

	/**
	 * フォルダ名の検査メソッド
	 * @param folderName フォルダ名
	 * @return 0:問題無 0以外:エラー番号
	 */
	private int checkFolderName(String folderName) {
		// 値が無い場合エラー
		if (folderName.length() <= 0) {
			// Checks run in order and the first failure returns its code: 1 empty, 3 bad
			// character, 5 too long, 103 emoji.
			return 1;
		}

		// 使用できない文字が含まれている場合エラー
		if (folderName.length() > 0 && !folderName.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
			return 3;
		}

		// UTF-8のバイト数が200を超える場合エラー
		if (200 < Common.lenUTF8B(folderName)) {
			return 5;
		}

		// 絵文字が含まれる場合エラー
		if (folderName.length() > 0 && Common.isUsedEmoji(folderName)) {
			return 103;
		}

		return 0;
	}

	/**
	 * キーイベント毎に呼び出される
	 * @param event キーイベント
	 */
	@Override
	public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
		// 戻るキー(キーが離されたタイミングで発生)
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			// 警告無しで終了
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * オプションメニュー作成時
	 * @param menu メニューオブジェクト
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.savefiler, menu);
		return true;
	}

	/**
	 * オプションメニュー表示直前
	 * @param menu メニューオブジェクト
	 */
	@Override
	public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
		// 選択中のドメインによって、変更メニューの文字を設定
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		// The menu item names the other domain, the one it will switch to.
		if (SaveDomainData.getIsSaveSdCardDirectory(pref)) {
			menu.findItem(R.id.SaveFiler4).setTitle(R.string.changedirectory_toinner);
		} else {
			menu.findItem(R.id.SaveFiler4).setTitle(R.string.changedirectory_tosdcard);
		}

		// メニューアイコンの色をセット
		Common.setOptionsMenuIconColorWhite(menu);
		return true;
	}

	/**
	 * オプションメニュータッチ時
	 * @param item メニューアイテムオブジェクト
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			// 表示ドメイン変更ボタンタッチ
			case R.id.SaveFiler4:
				onClickChangeDomain();
				break;

			// グリッド/リスト表示変更ボタンタッチ
			case R.id.SaveFiler5:
				onClickListGridChange();
				break;

			default:
				break;
		}
		// Returns true for every item, including unknown ids.
		return true;
	}
}

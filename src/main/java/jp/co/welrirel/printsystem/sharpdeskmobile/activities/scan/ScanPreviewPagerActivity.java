/*
 * Shows the scanned pages held in a cache directory as a swipeable pager, lets the user rename the
 * output file and choose a save folder, then either saves the scan or discards it. onCreate takes
 * the cache location from the launching intent's data URI and lists the page files through
 * getFilePathes. It then splits the first page's name into a body, a sequence-number placeholder
 * and an extension. The rename dialog, the on-screen name label and the save thread all share
 * those three fields. setOrientationLayout rebuilds the button panel for the current orientation
 * and writes the name label, so it runs only after the name fields are set. Saving runs on a
 * worker thread that renames where needed, moves each page into the chosen folder, erases the
 * cache and reports back through the progress dialog's dismiss listener, while cancel and the back
 * key erase the cache without saving.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.SaveFilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SendFile;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * スキャンプレビューアクティビティ
 *
 */
public class ScanPreviewPagerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the save-folder filer; onActivityResult matches it to release the
     * SaveFilerActivity.taskCount slot and refresh the save-place label.
     */
    private static final int SAVE_SELECT = 8100; // 保存場所指定用リクエストコード
    /**
     * Request code accepted by onActivityResult, which takes no action for it.
     */
    public static final int PRINTPREVIEW_RETURN = 8002;
    private ViewPager mViewPager;
    /**
     * Cache location string from the intent's data URI; getFilePathes searches it for pages, and
     * save, cancel and back all erase it as a whole directory.
     */
    private String mPicPath;
    /**
     * Absolute page file paths in pager order; a length of 1 selects single-page naming, and index
     * i becomes sequence number i+1 in the saved names.
     */
    private String[] mPath;
    private boolean isSingle = false; //単ページか複数ページか
    private String filenameBody = ""; //ファイル名のベース
    /**
     * Holds the placeholder "_xxx" or "_xxxx" rather than real digits; only its length (4 or 5)
     * matters at save time, where it selects 3- or 4-digit numbering, and it is shown literally in
     * the name label.
     */
    private String filenameSuffix = ""; //ファイル名の連番部分
    private String filenameExt = ""; //ファイル名の拡張子
    private ProgressDialog mProgressDialog;
    /**
     * Set by the save thread (0 on success, -1 on any exception) and read by the progress dialog's
     * dismiss listener to choose which message to show.
     */
    private int progressResult = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanpreviewpager);
        setTitle(this.getString(R.string.scan_title));
        mViewPager = (ViewPager) findViewById(R.id.pager);
        Intent i = getIntent();
        if (i.getData() == null)
            this.finish();
        Uri uri = i.getData();
        // 不正なデータの場合実行されない
        if (uri == null) {
            this.finish();
        } else {
            //画像ファイルパスを取得
            mPicPath = uri.toString();
        }
        //複数ページのファイルパス配列を取得
        getFilePathes();

        // The adapter receives the same path array the buttons and save loop use, so page
        // positions and mPath indexes match.
        final ScanPreviewFragmentPagerAdapter fragmentPagerAdapter = new ScanPreviewFragmentPagerAdapter(getSupportFragmentManager(), mPath);
        mViewPager.setAdapter(fragmentPagerAdapter);
        // An empty listing, including the empty array getFilePathes leaves on failure, skips name
        // parsing and button setup.
        if (mPath.length == 0 || TextUtils.isEmpty(mPath[0])) {
            this.finish();
        } else {
            //ファイル名設定
            isSingle = mPath.length == 1;
            // The name is the text after the last separator, e.g. ".../scan_001.pdf" gives
            // "scan_001.pdf".
            String fileFullName = mPath[0].substring(mPath[0].lastIndexOf(File.separator) + 1);
            if (isSingle) {
                // Single page: the body is everything before the last dot and no number is kept,
                // e.g. "report.jpg" gives body "report", suffix "" and extension ".jpg".
                filenameBody = fileFullName.substring(0, fileFullName.lastIndexOf("."));
                filenameSuffix = "";
                filenameExt = fileFullName.substring(fileFullName.lastIndexOf("."));
            } else {
                // Multi-page: the trailing underscore and digits are stripped and replaced by a
                // placeholder of the same length, e.g. "scan_0012.pdf" gives body "scan_0012",
                // which matches the 4-digit pattern, so the suffix becomes "_xxxx" and the body
                // "scan".
                filenameBody = fileFullName.substring(0, fileFullName.lastIndexOf("."));
                // 連番は3桁or4桁と決まっているのでregex使って判定
                if (filenameBody.matches("^.+_\\d{3}$")) {
                    filenameSuffix = "_xxx";
                    filenameBody = filenameBody.substring(0, filenameBody.length() - filenameSuffix.length());
                } else if (filenameBody.matches("^.+_\\d{4}$")) {
                    filenameSuffix = "_xxxx";
                    filenameBody = filenameBody.substring(0, filenameBody.length() - filenameSuffix.length());
                } else {
                    // When neither pattern matches, the body is kept whole and 3-digit numbering
                    // is assumed, so saving appends _001, _002 and so on to the full body.
                    filenameSuffix = "_xxx"; //ここは来ないはず
                }
                filenameExt = fileFullName.substring(fileFullName.lastIndexOf("."));
            }

            final View btnPrev = findViewById(R.id.button_previous);
            final View btnNext = findViewById(R.id.button_next);
            btnPrev.setOnClickListener(this);
            btnNext.setOnClickListener(this);
            // Hides "previous" on the first page and "next" on the last; with one page both are
            // hidden because position 0 is also the last.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    //ボタン切り替え
                    if (position == 0) {
                        btnPrev.setVisibility(View.INVISIBLE);
                    } else {
                        btnPrev.setVisibility(View.VISIBLE);
                    }
                    if (position == mPath.length - 1) {
                        btnNext.setVisibility(View.INVISIBLE);
                    } else {
                        btnNext.setVisibility(View.VISIBLE);
                    }
                }
            });
            //初期状態は1ページ目なので前ボタンを消す
            btnPrev.setVisibility(View.INVISIBLE);
            // The starting state for page 0 is set directly here rather than through the page
            // listener.
            if (mPath.length > 1) {
                //複数ページの場合、次ボタン表示
                btnNext.setVisibility(View.VISIBLE);
            } else {
                //1ページのみの場合、次ボタン消す
                btnNext.setVisibility(View.INVISIBLE);
            }

            // 画面の向きによってレイアウトを切り替える
            setOrientationLayout(getResources().getConfiguration());
        }
    }

    /**
     * 画面の向きによってレイアウトを切り替える
     *
     * @param config 現在の構成
     */
    private void setOrientationLayout(Configuration config) {
        // The pager container's own layout params are changed in place and reapplied, so the
        // orientation branch sets every field it relies on.
        LinearLayout layout = (LinearLayout) findViewById(R.id.pagerLayout);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();

        // Portrait stacks the pager above the buttons, using height 0 with weight 1 so it fills
        // the space left over. Landscape places them side by side, using width 0 with weight 1
        // instead.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 縦画面（縦に並べる）
            LinearLayout llTopLayout = (LinearLayout) findViewById(R.id.topLayout);
            llTopLayout.setOrientation(LinearLayout.VERTICAL);
            // プレビューのレイアウト
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = 0;
            lp.weight = 1.0f;
            lp.topMargin = 0;
            lp.bottomMargin = 50;
            layout.setLayoutParams(lp);

            // ボタンレイアウト
            // 横表示のボタンをクリア
            LinearLayout llButtonHorizontal = (LinearLayout) findViewById(R.id.horizontalButton);
            llButtonHorizontal.setVisibility(LinearLayout.GONE);
            // The same parts layout is inflated into one container at a time. Both containers are
            // emptied so only one copy of the buttons exists, and the id lookups below then find
            // the visible set.
            llButtonHorizontal.removeAllViews();
            // 縦に配置するためのボタン
            LinearLayout llButtonVertical = (LinearLayout) findViewById(R.id.verticalButton);
            llButtonVertical.removeAllViews();
            // Inflating with a parent attaches the parts directly to the vertical container.
            this.getLayoutInflater().inflate(R.layout.scanpreviewpagerparts, llButtonVertical);
            llButtonVertical.setVisibility(LinearLayout.VISIBLE);

        } else {
            //横画面（横に並べる）
            LinearLayout llTopLayout = (LinearLayout) findViewById(R.id.topLayout);
            llTopLayout.setOrientation(LinearLayout.HORIZONTAL);
            // プレビューのレイアウト
            lp.width = 0;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.weight = 1.0f;
            lp.topMargin = 10;
            lp.bottomMargin = 0;
            layout.setLayoutParams(lp);

            // ボタンレイアウト
            // 縦の配置のボタンをクリア
            LinearLayout llButtonVertical = (LinearLayout) findViewById(R.id.verticalButton);
            llButtonVertical.setVisibility(LinearLayout.GONE);
            llButtonVertical.removeAllViews();
            // 横に配置するためのボタン
            LinearLayout llButtonHorizontal = (LinearLayout) findViewById(R.id.horizontalButton);
            llButtonHorizontal.removeAllViews();
            // Inflating with a parent attaches the parts directly to the horizontal container.
            this.getLayoutInflater().inflate(R.layout.scanpreviewpagerparts, llButtonHorizontal);
            llButtonHorizontal.setVisibility(LinearLayout.VISIBLE);
        }

        // ここにくるときはすでに生成済みなのでファイル名は取得済み
        ((TextView) findViewById(R.id.txtFileName)).setText(filenameBody + filenameSuffix + filenameExt);
        // 保存場所のテキストを更新
        refreshSavePlace();

        // ボタンのイベント登録
        findViewById(R.id.btnFileName).setOnClickListener(this);
        // Listeners for these buttons and the file-name button are attached on every call because
        // the previous button views, together with their listeners, were removed and re-inflated
        // above.
        findViewById(R.id.btnSavePlace).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    /**
     * 保存先を表示切替する
     */
    private void refreshSavePlace() {
        // The save folder is kept in a profile stored in the app's private preferences; the save
        // thread reads the same profile.
        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(sharedPreferences, getString(R.string.profilesearch1st));

        // Falls back in two steps and writes each fallback back to the profile, so later reads,
        // including the save thread's, see the corrected folder.
        String dir = profileData.getsavePath();

        // 有効なパスがなければ外部領域固定。
        if (null == dir || 0 == dir.length() || !new File(dir).exists()) {
            dir = PathConstants.DIR_SDCARD_HOME;
            profileData.setsavePath(dir);
            profileData.setProfileData(sharedPreferences);
        }

        // SDカードが無い時は端末領域に切り替える。
        if (dir.startsWith(PathConstants.DIR_SDCARD_HOME)) {
            // A folder under the external home is switched to the internal home when no card is
            // present or the external home directory is missing.
            if (!Common.isExistsSDCard() || !new File(PathConstants.DIR_SDCARD_HOME).exists()) {
                dir = PathConstants.DIR_INNER_HOME;
                profileData.setsavePath(dir);
                profileData.setProfileData(sharedPreferences);
            }
        }
        // The two home roots get fixed labels; any other folder is shown by its last path element
        // only.
        if (PathConstants.DIR_SDCARD_HOME.equals(dir)) {
            ((TextView) findViewById(R.id.txtSavePlace)).setText(
                    getString(R.string.filepathprefix_sdcard));
        } else if (PathConstants.DIR_INNER_HOME.equals(dir)) {
            ((TextView) findViewById(R.id.txtSavePlace)).setText(
                    getString(R.string.filepathprefix_inner));
        } else {
            ((TextView) findViewById(R.id.txtSavePlace)).setText(
                    new File(dir).getName());
        }
    }

    /**
     * キャッシュ内の画像ファイルパスを取得
     */
    private void getFilePathes() {
        // FileControl searches the cache location, and its result order becomes the page order.
        FileControl fileCtl = new FileControl(mPicPath);

        try {
            // dir配下のファイルを検索
            fileCtl.setExtension(getString(R.string.unit_byte), getString(R.string.unit_kb), getString(R.string.unit_mb), getString(R.string.unit_gb));
            // 既存Fileクラスを用いた検索処理
            fileCtl.fileSearch();

            // Results are copied out by index into a fresh array sized from getListSize2, so mPath
            // length always equals the listing size.
            int len = fileCtl.getListSize2();
            mPath = new String[len];
            for (int i = 0; i < len; i++) {
                mPath[i] = fileCtl.getFilePath2(i);
            }
        } catch (Exception ex) {
            // On any failure mPath becomes empty, so onCreate's length check skips setup.
            mPath = new String[0];
            this.finish();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // All six buttons are made non-clickable while the tap is handled. They are then handed to
        // Common.setClickableTrueDelay, so further taps are blocked while this one is processed.
        List<View> views = Common.getViewsAndSetClickableFalse(this, new Integer[]{
                R.id.button_previous, R.id.button_next, R.id.btnFileName, R.id.btnSavePlace, R.id.btnSave, R.id.btnCancel});
        onClickDetail(v);
        Common.setClickableTrueDelay(views);
    }

    /**
     * クリック時の処理
     *
     * @param v View
     */
    private void onClickDetail(View v) {
        // Dispatches on view id; ids not listed fall through with no action.
        switch (v.getId()) {
            case R.id.button_previous:
                // 前ページボタン押下
                onClickDetailPrevious();
                break;
            case R.id.button_next:
                // 次ページボタン押下
                onClickDetailNext();
                break;
            case R.id.btnFileName:
                // ファイル名変更
                onClickDetailChangeFileName();
                break;
            case R.id.btnSavePlace:
                // 保存場所変更
                onClickDetailChangeSavePlace();
                break;
            case R.id.btnSave:
                // 保存
                onClickDetailSave();
                break;
            case R.id.btnCancel:
                // 取消
                onClickDetailCancel();
                break;
            default:
                break;
        }
    }

    /**
     * 前ページボタン押下
     */
    private void onClickDetailPrevious() {
        // Moves one page to the left; the page listener then updates button visibility.
        mViewPager.arrowScroll(ViewPager.FOCUS_LEFT);
    }

    /**
     * 次ページボタン押下
     */
    private void onClickDetailNext() {
        // Moves one page to the right; the page listener then updates button visibility.
        mViewPager.arrowScroll(ViewPager.FOCUS_RIGHT);
    }

    /**
     * ファイル名変更ボタン押下
     */
    private void onClickDetailChangeFileName() {
        // ダイアログのレイアウトファイルを展開する
        LayoutInflater factory = Common.getLayoutInflaterByVersion(this);
        // Only the body is editable. The placeholder and extension are shown in a separate label,
        // so the user cannot change numbering or type.
        View textEntroyView = factory.inflate(R.layout.input_dialog_extension, null);
        final EditText edt = (EditText) textEntroyView.findViewById(R.id.inputdialog_edittext);
        final TextView tvError = (TextView) textEntroyView.findViewById(R.id.inputdialog_textview);
        TextView tvExtension = (TextView) textEntroyView.findViewById(R.id.inputdialog_extension);

        edt.setText(filenameBody);
        tvExtension.setText(filenameSuffix + filenameExt);
        edt.selectAll(); //選択
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.inputdialog_renamefilenametitle);
        alert.setView(textEntroyView);
        // No listener is passed here because the builder's listener would close the dialog even
        // when validation fails.
        alert.setPositiveButton(R.string.inputdialog_changenamepositivebutton, null);//後ほどOnClickListener登録
        alert.setNegativeButton(R.string.inputdialog_negativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // do nothing
            }
        });

        final AlertDialog dlg = alert.create();
        // getButton returns the button only once the dialog is shown, so the positive listener is
        // attached after show.
        dlg.show();
        // アラートダイアログ以外をタップしてもダイアログを非表示にしない。
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);

        // 正クリック時動作設定。エラーがある場合はダイアログを閉じないため呼び出し元から登録。
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String detail = "";
                tvError.setText(detail);
                String fieldName = "";
                String input = edt.getText().toString();
                String fullName = input;
                // Validation runs on the body plus placeholder plus extension, so the length limit
                // also counts the suffix and extension.
                fullName += (filenameSuffix + filenameExt);
                int statusCode;

                // Empty input yields code 1 without calling checkFileName.
                if (input.length() <= 0) {
                    //未入力
                    statusCode = 1;
                } else {
                    statusCode = checkFileName(fullName);
                }

                // エラーメッセージの項目名に設定するフィールド名を設定
                fieldName = getString(R.string.SUBMSG_FILENAME_ERR);
                // Any nonzero code leaves the dialog open with its message. Code 0 replaces the
                // body, refreshes the label and dismisses the dialog.
                if (statusCode > 0) {
                    switch (statusCode) {
                        case 1: // 入力チェックエラー
                            detail = String.format(getString(R.string.MSG_REQUIRED_ERR), fieldName);
                            break;
                        case 3: // 入力文字種エラー
                            detail = String.format(getString(R.string.MSG_CHAR_TYPE_PATH_ERR), fieldName);
                            break;
                        case 103: // 入力文字種エラー(Emoji文字)
                            detail = String.format(getString(R.string.MSG_CHAR_TYPE_ERR),
                                    fieldName, getString(R.string.SUBMSG_EMOJI));
                            break;
                        case 5: // 桁数オーバーエラー
                            detail = String.format(getString(R.string.MSG_FILEFOLDER_LENGTH_ERR), fieldName);
                            break;
                        default:
                            break;
                    }
                    tvError.setText(detail);
                } else {
                    //ファイル名入れ替え
                    filenameBody = input;
                    ((TextView) findViewById(R.id.txtFileName)).setText(filenameBody + filenameSuffix + filenameExt);

                    dlg.dismiss();
                }
            }
        });
    }

    /**
     * ファイル名が正しいかどうかを検査する
     *
     * @param fullName チェック対象のファイル名
     * @return 正しければ0を、そうでなければ0より大きいエラーコードを返す。
     */
    private int checkFileName(String fullName) {
        // Checks run in order and the first failure wins: empty (1), forbidden characters (3),
        // over 200 by Common.lenUTF8B (5), then emoji (103). For example "a:b.pdf" returns 3
        // before its length is checked.
        if (fullName.length() <= 0) {
            return 1;// 入力チェックエラー
        }
        // Forbidden are < > : * ? " / |, backslash (\x5C), the yen sign (\xA5), carriage return
        // and newline.
        if (fullName.length() > 0
                && !fullName.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
            return 3;// 入力文字種エラー
        }
        if (200 < Common.lenUTF8B(fullName)) {
            return 5;// 桁数オーバーエラー
        }
        if (fullName.length() > 0 && Common.isUsedEmoji(fullName)) {
            return 103; // 入力文字種エラー(Emoji文字)
        }
        return 0;
    }

    /**
     * 保存場所変更
     */
    private void onClickDetailChangeSavePlace() {
        // ファイラを起動
        if (SaveFilerActivity.taskCount == 0) {
            // The static SaveFilerActivity.taskCount admits one filer launch at a time;
            // onActivityResult for SAVE_SELECT decrements it.
            SaveFilerActivity.taskCount++;
            Intent intent = new Intent(this, SaveFilerActivity.class);
            startActivityForResult(intent, SAVE_SELECT);
        }
    }

    private void onClickDetailSave() {
        onClickDetailSaveDetail();
    }

    /**
     * 保存
     */
    private void onClickDetailSaveDetail() {
        // The save folder is read once before the thread starts, and every page is moved into that
        // value.
        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(sharedPreferences, getString(R.string.profilesearch1st));
        String savePath = profileData.getsavePath();

        //プログレス表示
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.MSG_SAVE_DOING));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Both branches show a message and then return RESULT_OK and finish, so the result code is
        // the same whether saving failed or succeeded.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //OKボタンタッチ時にアクティビティ終了
                //振り分けの処理を記述
                if (progressResult != 0) {
                    //エラーの場合(メッセージ表示後アクティビティ終了)
                    AlertDialog.Builder alert = new AlertDialog.Builder(ScanPreviewPagerActivity.this);
                    alert.setMessage(getString(R.string.MSG_SAVE_ERR));
                    alert.setCancelable(false);
                    alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 戻り値を呼び出し元に渡す
                            Intent intent = getIntent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    alert.create();
                    AlertDialog dlg = alert.show();
                    // アラートダイアログ以外をタップしてもダイアログを非表示にしない。
                    dlg.setCanceledOnTouchOutside(false);
                } else {
                    //正常の場合(メッセージ表示後アクティビティ終了)
                    AlertDialog.Builder alert = new AlertDialog.Builder(ScanPreviewPagerActivity.this);
                    alert.setMessage(getString(R.string.MSG_SAVE));
                    alert.setCancelable(false);
                    alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 戻り値を呼び出し元に渡す
                            Intent intent = getIntent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    alert.create();
                    AlertDialog dlg = alert.show();
                    // アラートダイアログ以外をタップしてもダイアログを非表示にしない。
                    dlg.setCanceledOnTouchOutside(false);
                }
            }
        });
        //構築したプログレスダイアログを表示
        mProgressDialog.show();

        //スレッド
        Thread thread = new Thread(new Runnable() {
            // The body runs on the new thread, processes all pages in turn, and ends with a
            // dismiss that hands control to the dismiss listener.
            @Override
            public void run() {
                // 現在のnfc拒否設定をしまっておく
                boolean currentDeny = NFCAcceptedDialogActivity.isDenyNfc();

                // The NFC deny flag is raised only if it was off, and the finally block clears it
                // only in that case, so a deny that was already set stays set.
                try {
                    // ファイルを保存したいのでnfc拒否にする
                    if (!currentDeny) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    //保存処理（ファイル名はこのアクティビティ側のファイル名を使用）
                    int numOfPages = mPath.length;

                    for (int i = 0; i < numOfPages; i++) {
                        String from = mPath[i];
                        String to;

                        //リネーム
                        File file = new File(mPath[i]);

                        // Each page file sits in its own cache subdirectory. The name renamed
                        // below is the one ScanFileUtil reads from that directory, not the mPath
                        // name.
                        File parentFile = file.getParentFile();

                        String saveTo;
                        String originalFilenameWithoutExt;
                        String originalFilepath;

                        String originalFilenameFromScanData = ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(parentFile);
                        originalFilenameWithoutExt = originalFilenameFromScanData.substring(0, originalFilenameFromScanData.lastIndexOf('.'));
                        originalFilepath = parentFile.getAbsolutePath() + File.separator + originalFilenameFromScanData;

                        String suffix2 = "";
                        if (!isSingle) {
                            // A 5-character placeholder gives 4 digits, otherwise 3; page index 0
                            // becomes "_001" or "_0001", and index 11 in 4-digit mode becomes
                            // "_0012".
                            String format = filenameSuffix.length() == 5 ? "_%1$04d" : "_%1$03d";
                            suffix2 = String.format(format, i + 1);
                        }
                        // 保存先に同じファイル名が存在している場合、ファイル名に (数字)を付けて重複しないようにする。
                        String saveParentDir = savePath;
                        String saveFilename = filenameBody + suffix2 + filenameExt;
                        File newFile = new File(saveParentDir + File.separator + saveFilename);
                        int fileCount = 0;

                        // Collisions are checked in the save folder and resolved with a counter
                        // before the extension, e.g. if "scan_001.pdf" exists, "scan_001(1).pdf"
                        // is tried, then "(2)".
                        while (newFile.exists()) {
                            fileCount++;
                            String doubleByteFileCount = "(" + Integer.toString(fileCount) + ")";
                            saveFilename = filenameBody + suffix2 + doubleByteFileCount + filenameExt;
                            newFile = new File(saveParentDir + File.separator + saveFilename);
                        }

                        // The chosen name is first applied inside the page's cache directory; the
                        // move to the save folder happens afterwards.
                        String saveFilePath = parentFile.getAbsolutePath() + File.separator + saveFilename;
                        String saveFilenameWithoutExt = saveFilename.substring(0, saveFilename.lastIndexOf('.'));
                        String saveExt = saveFilename.substring(saveFilename.lastIndexOf('.') + 1);

                        // When the name is unchanged, no rename is done and the page is moved from
                        // its original path.
                        if (!originalFilenameFromScanData.equals(saveFilename)) {
                            saveTo = saveFilePath;
                            // Any failed rename throws, so the catch sets progressResult to -1 and
                            // the cache erase is skipped. Earlier pages and earlier renames keep
                            // their new names.
                            boolean result = new File(originalFilepath).renameTo(new File(saveTo));
                            if (!result) {
                                throw new IOException();// 例外を強制的にthrow
                            }
                            //関連ファイルも全てリネーム
                            //テキスト
                            String originalTextFilepath = originalFilenameWithoutExt + ".txt";
                            // The text, thumbnail (under thumbnail/) and HTML companions share the
                            // page's base name. Each one is renamed to the new base only if it
                            // exists.
                            File originalTextFile = new File(parentFile.getAbsolutePath() + File.separator + originalTextFilepath);
                            if (originalTextFile.exists()) {
                                String newTextFilePath = saveFilenameWithoutExt + ".txt";
                                File newTextFile = new File(parentFile.getAbsolutePath() + File.separator + newTextFilePath);
                                boolean resultText = originalTextFile.renameTo(newTextFile);
                                if (!resultText) {
                                    throw new IOException();// 例外を強制的にthrow
                                }
                            }
                            //サムネイル
                            String originalThumbFilepath = originalFilenameWithoutExt + ".png";
                            File originalThumbFile = new File(parentFile.getAbsolutePath() + File.separator + "thumbnail/" + originalThumbFilepath);
                            if (originalThumbFile.exists()) {
                                String newThumbFilePath = saveFilenameWithoutExt + ".png";
                                File newThumbFile = new File(parentFile.getAbsolutePath() + File.separator + "thumbnail/" + newThumbFilePath);
                                boolean resultThumb = originalThumbFile.renameTo(newThumbFile);
                                if (!resultThumb) {
                                    throw new IOException();// 例外を強制的にthrow
                                }
                            }
                            //プレビュー
                            String originalHtmlFilepath = originalFilenameWithoutExt + ".html";
                            File originalHtmlFile = new File(parentFile.getAbsolutePath() + File.separator + originalHtmlFilepath);
                            if (originalHtmlFile.exists()) {
                                String newHtmlFilePath = saveFilenameWithoutExt + ".html";
                                File newHtmlFile = new File(parentFile.getAbsolutePath() + File.separator + newHtmlFilePath);
                                boolean resultHtml = originalHtmlFile.renameTo(newHtmlFile);
                                if (!resultHtml) {
                                    throw new IOException();// 例外を強制的にthrow
                                }
                            }
                            //JPEGの場合はHTMLを作り直す
                            String newHtmlFilePath = saveFilenameWithoutExt + ".html";
                            File newHtmlFile = new File(parentFile.getAbsolutePath() + File.separator + newHtmlFilePath);
                            // For a JPEG page, the existing HTML is deleted and rebuilt around the
                            // renamed image path; a nonzero result from CreateHtml throws.
                            if (newHtmlFile.exists() && Common.checkFiletype(saveFilename) == Common.FILE_TYPE.JPEG) {
                                ArrayList<String> imgpath = new ArrayList<String>();
                                imgpath.add(saveFilePath);
                                //一応消しておく
                                FileControl.delete(newHtmlFile);
                                int createHtmlResult = CreateHtml.createHtmlFileForSplit(newHtmlFile.getAbsolutePath(), imgpath);
                                if (createHtmlResult != 0) {
                                    throw new IOException();// 例外を強制的にthrow
                                }
                            }

                            //データ本体（子ディレクトリごとリネーム）
                            String originalDirName = ScanFileUtil.getTimeNumberFromCacheDirectory(parentFile);
                            String saveDirName = originalDirName + "-" + saveFilenameWithoutExt + "-" + saveExt;
                            File saveParentFile = new File(parentFile.getParent() + File.separator + saveDirName);
                            boolean resultParent = parentFile.renameTo(saveParentFile);
                            if (!resultParent) {
                                throw new IOException();// 例外を強制的にthrow
                            } else {
                                to = saveParentFile.getAbsolutePath() + File.separator + saveFilename;
                            }
                        } else {
                            to = from;
                        }

                        //ディレクトリ移動処理
                        //ディレクトハンドルを保持
                        File testFile = new File(to);

                        // Logs the page's modification time before the move.
                        String timeStamp1 = "SaveBefore:" + testFile.getName() + " = " + testFile.lastModified() + ";";
                        Log.i("onClickDetailSaveDetail", timeStamp1);

                        File moveDirFile = new File(testFile.getParent());
                        // Moves the page directory into the cache area tied to the save folder,
                        // clearing any same-named entry there first. It then moves the scan data
                        // into the save folder and aligns the image timestamps with it.
                        if (moveDirFile.isDirectory()) {
                            //移動先のキャッシュディレクトリを取得
                            File scanDirectory = new File(savePath);
                            String dirTo = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(scanDirectory);
                            // A trailing separator is added so the directory name can be appended
                            // directly.
                            if (!dirTo.endsWith(File.separator)) {
                                dirTo += File.separator;
                            }
                            File targetCacheDir = new File(dirTo + moveDirFile.getName());
                            //既にあるデータ本体の相手側と関係あるファイルを削除
                            File scanData = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(targetCacheDir));
                            // An existing entry under the same name has its scan data and image
                            // directory deleted before the move, so the new page replaces it.
                            if (scanData.exists()) {
                                FileControl.delete(scanData);
                                String imagePath = ScanFileUtil.getCacheFileDirectoryFromScanData(scanData);
                                if (imagePath.length() > 0) {
                                    FileControl.delete(new File((imagePath)));
                                }
                            }
                            FileControl.fileMove(moveDirFile.getAbsolutePath(), dirTo + moveDirFile.getName());

                            //ディレクトリ移動（スキャンデータ）
                            FileControl.fileMove2(targetCacheDir.getAbsolutePath(), savePath);
                            //移動先の画像ファイル群の更新日時とデータ内の更新日時を合わせる
                            FileControl.createUpdatedateFile(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(targetCacheDir)), targetCacheDir);
                        }
                    }

                    //キャッシュ削除(ディレクトリ全体)
                    new FileControl().directoryErase(mPicPath);
                    // The cache is erased only after every page has succeeded; any exception skips
                    // the erase and leaves the files for the caller.
                    progressResult = 0;
                } catch (Exception e) {
                    // Any exception from any page, including the forced IOExceptions, maps to the
                    // single failure code.
                    progressResult = -1;
                } finally {
                    // nfc拒否設定を元に戻す
                    if (!currentDeny) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                //ダイアログを閉じる（OnDismissが呼ばれる）
                mProgressDialog.dismiss();
            }
        });
        //スレッド開始
        thread.start();
    }

    /**
     * キャンセルボタン押下
     */
    private void onClickDetailCancel() {
        // Asks for confirmation. OK erases the whole cache location and returns RESULT_CANCELED;
        // the negative button leaves everything in place.
        AlertDialog.Builder alert = new AlertDialog.Builder(ScanPreviewPagerActivity.this);

        alert.setMessage(getString(R.string.MSG_DEL_CONFIRM));
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //キャッシュ削除(ディレクトリ全体)
                new FileControl().directoryErase(mPicPath);

                // 戻り値を呼び出し元に渡す
                Intent intent = getIntent();
                // プレビュー画面で取消が押された時の処理
                setResult(RESULT_CANCELED, intent);

                finish();
            }
        });
        alert.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        alert.create();
        AlertDialog dlg = alert.show();
        // アラートダイアログ以外をタップしてもダイアログを非表示にしない。
        dlg.setCanceledOnTouchOutside(false);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is consumed on both down and up so the default back handling never closes the
        // screen; the confirmation appears on release, once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            if (event.getAction() == KeyEvent.ACTION_UP) {
                AlertDialog.Builder alert = new AlertDialog.Builder(ScanPreviewPagerActivity.this);

                alert.setMessage(getString((R.string.MSG_DEL_CONFIRM)));
                alert.setCancelable(false);
                alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // キャッシュ削除
                        new FileControl().directoryErase(mPicPath);

                        // 戻り値を呼び出し元に渡す
                        Intent intent = getIntent();
                        // プレビュー画面で取消が押された時の処理
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }
                });
                alert.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                alert.create();
                AlertDialog dlg = alert.show();
                // アラートダイアログ以外をタップしてもダイアログを非表示にしない。
                dlg.setCanceledOnTouchOutside(false);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }

        }
        // All other keys, and back actions other than down and up, get the default handling.
        return super.dispatchKeyEvent(event);
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SAVE_SELECT refreshes the label whatever the resultCode, because the filer may have
        // changed the profile's folder; taskCount is decremented but never below zero.
        switch (requestCode) {
            case PRINTPREVIEW_RETURN:
                break;
            // 保存ファイラの返却値
            case SAVE_SELECT:
                // 保存場所表示を更新
                if (SaveFilerActivity.taskCount > 0) {
                    SaveFilerActivity.taskCount--;
                }
                refreshSavePlace();
                break;
            default:
                break;
        }

    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.
     * Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The button panel is rebuilt for the new orientation, and the name label and listeners
        // are reapplied; the pager and its adapter are left unchanged.
        super.onConfigurationChanged(newConfig);

        // 画面の向きによってレイアウトを切り替える
        setOrientationLayout(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies the share item handled below.
        getMenuInflater().inflate(R.menu.scanpreviewpagermenue, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share passes every page path to SendFile's multi-share dialog. Any selected item, shared
        // or not, is reported as handled.
        if (item.getItemId() == R.id.ScanPreview) {
            SendFile mSendFile = new SendFile();

            // 送信ダイアログ表示
            mSendFile.openMultipleShareDialog(this, getString(R.string.MSG_APPLICATION_START), getString(R.string.MSG_NO_SEND_APP), mPath);
        }
        return true;
    }

}

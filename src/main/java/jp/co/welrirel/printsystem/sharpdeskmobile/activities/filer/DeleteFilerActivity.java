/*
 * Lists the cached scan entries of one folder, lets the user tick rows, and then deletes, moves,
 * prints or shares the ticked entries, or returns to the caller. Setup starts in initializeData,
 * which reads profile settings and intent extras, picks a grid or expandable-list layout and shows
 * the buttons for the screen type. It then runs getFileInfoWait, whose worker calls getFileInfo.
 * That fills the parallel arrays mTitle, mTime, mPath and mSize and the index tables read by the
 * two inner adapters, then starts synchronizeCacheDirectory. The static createStatus is shared by
 * that cache thread and every button, menu and back handler; each handler forces a cancel and
 * waits for FINISH before acting. mChecked, indexed by flat entry index, holds the selection and
 * is written only through onCheckedChanged or the delete and move collectors.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2FilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2NfcFilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SendFile;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CreateCacheUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * 概要： キャッシュファイル一覧クラス
 *
 */
public class DeleteFilerActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /** タグ名 */
    private static final String TAG = "ADPTER";

    /** フォルダを示すサイズ欄のタグ */
    private static final String TAG_DIR = "@2";

    /** Activity */
    private final Activity thisActivity = this;

    /** ハンドラ */
    private final Handler mHandler = new Handler();

    /** ダイアログ */
    private ProgressDialog mProgressDialog;

    /** 表示画面のタイプ */
    private int mId = -1;

    /** エラー表示用のトースト */
    private Toast toast = null;

    /** ファイル制御 */
    private FileControl fs = null;

    /** グループの開閉状態 */
    private boolean[] isGroupExpand;

    /** 各項目のチェック状態 */
    private boolean[] mChecked;

    /** グループから先頭項目のインデックスへのマッピング用 */
    private int[] mGroupIndex;

    /** 表示項目からインデックスへのマッピング用*/
    private int[][] mChildIndex;


    /** 日付一覧用 */
    private String[] mTime;

    /** タイトル用 */
    private String[] mTitle;

    /** ファイルサイズ一覧用 */
    private String[] mSize;

    /** パス一覧用 */
    private String[] mPath;

    /** グループ数 */
    private int mGoupCount;

    /** 各グループ内の合計数 */
    private int[] mChildCount;

    /** コンテキスト */
    private Context mContext;

    /** ブリッジクラス */
    private ExpandableListAddImageAdapter adapter;

    /** グリッド用ブリッジクラス */
    private GridAddImageAdapter adapter_g;

    /** 階層構造リスト*/
    private ExpandableListView mList;

    /** グリッド */
    private GridView mGrid;

    /** CacheDirectory作成状態 作成中 */
    private static final int CREATE_STATUS_DOING = 1;

    /** CacheDirectory作成状態 作成完了 */
    private static final int CREATE_STATUS_FINISH = 2;

    /** CacheDirectory作成状態 作成中キャンセル */
    private static final int CREATE_STATUS_CANCEL = 3;

    /** CacheDirectory作成状態 */
    private static int createStatus = CREATE_STATUS_FINISH;

    /** 印刷プレビューのセッションキー */
    private String mPrintPreviewSessionKey;

    /**
     * Does all of its work through initializeData, which is also called again after a cancelled
     * move and after a list/grid toggle, so that method must stay safe to run more than once on
     * the same instance.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeData();
    }

    /**
     * 各データ準備
     */
    private void initializeData() {

        // プロファイルデータを取得
        SharedPreferences sharedpf = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // The profile object supplies the sort order, sort key, grid flag and whether buttons show
        // text labels; the three values read next decide the layout and the order of entries in
        // getFileInfo.
        ProfileData pData = new ProfileData(sharedpf, getString(R.string.profilesearch1st));

        // 一覧ソートデータ取得
        isSortAsc = pData.getIsSortAsc();
        sortId = pData.getSortId();
        isGrid = pData.getIsGrid();

        // The chosen layout decides which of R.id.grid or R.id.list exists; every later lookup
        // goes through isGrid so that it only touches the view that was inflated.
        if (isGrid) {
            // 設定レイアウト
            setContentView(R.layout.filergridlayout);
        } else {
            // 設定レイアウト
            setContentView(R.layout.filerlayout);

            // リストの動作
            ExpandableListView list = (ExpandableListView) findViewById(R.id.list);
            // Removing the group indicator hides the expand arrow, which fits because the collapse
            // listener in getFileInfo reopens any group the user tries to close.
            list.setGroupIndicator(null);
        }

        // SDカードの場合で存在しない場合
        if (SaveDomainData.getIsFilerSdCardDirectory(sharedpf) && !Common.isExistsSDCard()) {
            final Intent intent = getIntent();
            intent.putExtra("EXPAND", mChecked);
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        // インテントの取得
        final Intent intent = getIntent();
        // A missing "type" extra gives 4, which falls into every default branch below (arrange
        // title, delete and move buttons); 0 and 11 are the print screens and 1 and 2 the send
        // screens, going by the titles chosen.
        mId = intent.getIntExtra("type", 4);
        realFilesDir = intent.getStringExtra("REALFILESDIR");
        cacheFilesDir = intent.getStringExtra("CACHEFILESDIR");
        // The caller's group open/close state; it is replaced by a fresh array in getFileInfo when
        // the list is loaded with one_off true.
        isGroupExpand = intent.getBooleanArrayExtra("EXPAND");
        mPrintPreviewSessionKey = intent.getStringExtra("PrintPreviewSessionKey");

        // タイトル制御
        switch (mId) {
            // Types 0 and 11 share the print title and, further down, the print button and print
            // action; they differ only in which preview activity is opened.
            case 0:
            case 11:
                setTitle(getString(R.string.printmenue_title));
                break;
            case 1:
                setTitle(getString(R.string.sendmail_title));
                break;
            case 2:
                setTitle(getString(R.string.sendapp_title));
                break;
            default:
                setTitle(getString(R.string.arrenge_title));
                break;
        }

        // Sets OK as the default result; the SD-card, complete and finish-dialog paths later
        // replace it with an intent carrying the EXPAND extra.
        setResult(RESULT_OK);

        // 完了ボタン
        ((Button) findViewById(R.id.ARRANGE_MULTI2)).setOnClickListener(this);
        ((Button) findViewById(R.id.ARRANGE_MULTI2)).setVisibility(View.VISIBLE);
        // 完了ボタンスペーサ
        findViewById(R.id.ArrangeSpacer2).setVisibility(View.VISIBLE);

        // 画面タイプごとのボタン表示
        switch (mId) {
            // MULTI2 (complete) is always shown; print screens add MULTI4 as print, send screens
            // add MULTI4 with a send icon, and the default screen adds MULTI1 (delete) and MULTI3
            // (move), which onClickDetail routes to their actions.
            case 0:
            case 11:
                ((Button) findViewById(R.id.ARRANGE_MULTI4)).setOnClickListener(this);
                ((Button) findViewById(R.id.ARRANGE_MULTI4)).setVisibility(View.VISIBLE);
                findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
                break;
            case 1:
            case 2:
                ((Button) findViewById(R.id.ARRANGE_MULTI4)).setOnClickListener(this);
                ((Button) findViewById(R.id.ARRANGE_MULTI4)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.ARRANGE_MULTI4)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sendexternalsite, 0, 0);
                findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
                break;
            default:
                ((Button) findViewById(R.id.ARRANGE_MULTI1)).setOnClickListener(this);
                ((Button) findViewById(R.id.ARRANGE_MULTI3)).setOnClickListener(this);
                ((Button) findViewById(R.id.ARRANGE_MULTI1)).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.ARRANGE_MULTI3)).setVisibility(View.VISIBLE);
                findViewById(R.id.ArrangeSpacer1).setVisibility(View.VISIBLE);
                findViewById(R.id.ArrangeSpacer3).setVisibility(View.VISIBLE);
                break;
        }
        // These two spacers are shown for every screen type, unlike the numbered spacers set per
        // button above.
        findViewById(R.id.ArrangeSpacer5).setVisibility(View.VISIBLE);
        findViewById(R.id.filelayout_scrollmenueTopSpacer).setVisibility(View.VISIBLE);

        // ボタンのラベルづけ
        if (pData.getshowButtonName()) {
            ((Button) findViewById(R.id.ARRANGE_MULTI1)).setText(R.string.multi_arrangefiler_item1);
            ((Button) findViewById(R.id.ARRANGE_MULTI2)).setText(R.string.multi_arrangefiler_item2);
            ((Button) findViewById(R.id.ARRANGE_MULTI3)).setText(R.string.multi_arrangefiler_item3);

            // MULTI4 gets the print label on types 0 and 11 and the share label on all others,
            // matching the routing in onClickDetail.
            switch (mId) {
                case 0:
                case 11:
                    ((Button) findViewById(R.id.ARRANGE_MULTI4)).setText(R.string.arrangefiler_item1);
                    break;
                default:
                    ((Button) findViewById(R.id.ARRANGE_MULTI4)).setText(R.string.preview_appli_item1);
                    break;
            }
        } else {
            ((Button) findViewById(R.id.ARRANGE_MULTI1)).setText("");
            ((Button) findViewById(R.id.ARRANGE_MULTI2)).setText("");
            ((Button) findViewById(R.id.ARRANGE_MULTI3)).setText("");
            ((Button) findViewById(R.id.ARRANGE_MULTI4)).setText("");

            // ボタンの余白制御
            ((Button) findViewById(R.id.ARRANGE_MULTI1)).setHeight(50);
            ((Button) findViewById(R.id.ARRANGE_MULTI2)).setHeight(50);
            ((Button) findViewById(R.id.ARRANGE_MULTI3)).setHeight(50);
            ((Button) findViewById(R.id.ARRANGE_MULTI4)).setHeight(50);
        }

        // Print and send screens always start with every group expanded (one_off true); the
        // arrange screen keeps the open/close state that came in through the EXPAND extra.
        if (mId == 0
                || mId == 1
                || mId == 2
                || mId == 11) {
            // 一覧情報の取得（開閉状態を初期化する）
            getFileInfoWait(true);
        } else {
            // 一覧情報の取得
            getFileInfoWait(false);
        }
    }

    /**
     * 画像変換し、各ファイルのキャッシュを生成する
     * 画面表示の処理には影響を与えない
     */
    private void synchronizeCacheDirectory() {

        // 画面表示に時間がかかるため
        // 別スレッドにて実行する
        new Thread(new Runnable() {
            // Runs on its own thread so that deleting stale caches and converting images never
            // holds up the list, which is posted to the UI separately by getFileInfo.
            @Override
            public void run() {

                // Marks the cache work as running; the wait loops in the button, menu and back
                // handlers see this, switch it to CANCEL, and each loop below checks for CANCEL
                // before every entry so the thread can end early.
                createStatus = CREATE_STATUS_DOING;

                // The list filled by fileSearch3 in getFileInfo before this thread starts; it is
                // sorted by plain string order so caches are built in path order, for example
                // ".../a" before ".../b".
                List<String> addFileList = fs.getAddFileList();

                // ソート実行
                Collections.sort(addFileList, new Comparator<String>() {
                    public int compare(final String arg0, final String arg1) {
                        return arg0.compareTo(arg1);
                    }
                });

                // 削除する
                String cacheDirPath = cacheFilesDir;
                if (!cacheDirPath.endsWith(File.separator)) {
                    cacheDirPath += File.separator;
                }

                // Stale file entries are names relative to the cache directory; a failure is only
                // printed, so one bad entry does not stop the rest from being removed.
                for (final String item : fs.getDelFileList()) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }

                    try {
                        FileControl.delete(new File(cacheDirPath + item));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Stale directories are removed after the stale files, with the same cancel check
                // and per-entry error handling.
                for (final String item : fs.getDelDirList()) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }

                    try {
                        FileControl.delete(new File(cacheDirPath + item));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // 追加ファイルチェック
                // キャッシュファイル作成
                for (final String cacheDirectoryName : addFileList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }

                    final File cacheDirectory = new File(cacheDirectoryName);

                    // キャッシュデータフォルダが存在しない場合は対象外
                    if (!cacheDirectory.exists() || cacheDirectory.isFile()) {
                        continue;
                    }

                    // 作成してみる
                    // jpegに変換する 変換されなくても良い
                    int[] resultFlag = { 0 };
                    File scandata = new File(
                            ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDirectory));
                    // createTemp converts the scan data into a temporary file inside the cache
                    // directory; a null name means nothing was produced, so both the JPEG check
                    // and the date update are skipped.
                    String tmpFileName = FileControl.createTemp(
                            scandata, false, false, cacheDirectory.getAbsolutePath(), thisActivity, resultFlag, false, true);
                    if (tmpFileName != null) {
                        try {

                            // JPEGファイルでない場合
                            if (Common.checkFiletype(tmpFileName) != Common.FILE_TYPE.JPEG) {
                                FileControl.delete(new File(tmpFileName));
                            }

                            // 画像作成した場合は更新日を同じにする
                            FileControl.createUpdatedateFile(scandata, cacheDirectory);

                        } catch (Exception e) {
                            // エラーは無視
                        }
                    }

                    // サムネイルファイルがあるかチェックし、ある場合はアイコン画像をサムネイルに変更する
                    try {
                        File thumbnailFile = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
                        if (thumbnailFile.exists()) {
                            // Views may only be touched on the UI thread, so the icon update is
                            // posted through mHandler rather than done here.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    ImageView icon = null;
                                    if (isGrid) {
                                        // Adapters tag each icon view with its cache path, so
                                        // findViewWithTag finds the row now showing this entry; a
                                        // null result means the row is not on screen, and the
                                        // adapter loads the thumbnail when it binds that row
                                        // later.
                                        icon = (ImageView) mGrid.findViewWithTag(cacheDirectoryName);
                                    } else {
                                        icon = (ImageView) mList.findViewWithTag(cacheDirectoryName);
                                    }
                                    if (icon != null) {
                                        PictureCtrl ctrl = new PictureCtrl();

                                        // アイコン画像をサムネイル画像に変更する
                                        Bitmap thumbnail = ctrl.getThumbnailBMP(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
                                        if (thumbnail != null) {
                                            icon.setImageBitmap(thumbnail);
                                        } else {
                                            // 変換中はサムネイル画像がないので拡張子でアイコンを設定する
                                            Common.setFileIcon(icon, Common.checkFiletype(ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDirectory)));
                                        }
                                    }
                                }
                            });
                        }
                    } catch(Exception e) {}
                }

                // FINISH is written under the class lock that the waiters also use for their
                // check-and-set, so a waiter can never overwrite FINISH with CANCEL once it is
                // set, and its loop can end.
                synchronized (DeleteFilerActivity.class) {
                    createStatus = CREATE_STATUS_FINISH;
                }
                // Waiters set forceClose to cut a running conversion short; it is cleared here so
                // that the next conversion is not aborted as well.
                ConvertJpeg.forceClose = false;
            }
        }).start();
    }

    /**
     * ファイル一覧取得用
     * 待機ダイアログを表示しつつ一覧作成する
     */
    private void getFileInfoWait(final boolean one_off) {

        // A modal, non-cancellable wait dialog shown on the UI thread before the worker starts;
        // the worker's dismiss call ends it and triggers the listener below.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);                   // キャンセル不可
        pDialog.setCanceledOnTouchOutside(false);       // ダイアログ外タッチで終了させない
        pDialog.show();

        // ダイアログ終了時に取り込み不可のメッセージを表示
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // fs is created inside getFileInfo, so it can still be null if that call failed
                // early; files that could not be added to the list are reported in a short toast.
                if (fs != null) {
                    List<String> addFailFileList = fs.getAddFailFileList();
                    if (addFailFileList != null && addFailFileList.size() > 0) {
                        toast = Toast.makeText(thisActivity,
                                getString(R.string.MSG_DONOTVIEW_FILE, getString(R.string.filename_title)),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        new Thread(new Runnable() {
            public void run() {

                // 別スレッドでダイアログ待機中にNFC制御をするとキャンセルできないことがあるため
                // ここでのスレッド中に限り制御不可とする
                boolean nfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!nfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    // 待機ダイアログ表示用のsleep
                    // あまり早くリストが表示されると画面がわずらわしい
                    try {
                        // Holds the dialog for at least 500 ms so that a fast load does not flash
                        // the dialog on and off.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    // ファイル一覧取得
                    getFileInfo(one_off);
                } finally {
                    if (!nfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }

                // Dialog.dismiss may be called from this worker thread; the dismiss listener then
                // runs on the UI thread.
                pDialog.dismiss();
            }
        }).start();
    }

    /**
     * ファイル一覧セット用
     * ファイル一覧を取得し、一覧セットする
     * 時間:日付で表示/ファイル名:ファイル名で表示に分けている
     */
    private void getFileInfo(final boolean one_off) {

        // 設定クラス取得
        SharedPreferences sharedpf = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

        final String homePath;
        final String scandata;
        String filePathPrefix;
        // The storage setting picks the home path used to shorten the displayed folder path, the
        // scan-data root handed to FileControl, and the label shown before the path.
        if (SaveDomainData.getIsFilerSdCardDirectory(sharedpf)) {
            homePath = PathConstants.DIR_SDCARD_HOME;
            scandata = PathConstants.DIR_SCANDATA;
            filePathPrefix = getString(R.string.filepathprefix_sdcard) + " ";
        } else {
            homePath = PathConstants.DIR_INNER_HOME;
            scandata = PathConstants.DIR_SCANDATA_INNER;
            filePathPrefix = getString(R.string.filepathprefix_inner) + " ";
        }

        // A new FileControl replaces the previous one on every load; the dismiss toast and
        // synchronizeCacheDirectory both read the lists of this latest instance.
        fs = new FileControl(scandata);

        // 拡張子
        fs.setExtension(
                getString(R.string.unit_byte),
                getString(R.string.unit_kb),
                getString(R.string.unit_mb),
                getString(R.string.unit_gb));

        // fileSearch3 fills every list this method and synchronizeCacheDirectory read (folders,
        // files, add, delete); if it throws, the activity is asked to finish.
        try {
            // キャッシュファイル一覧作成
            fs.fileSearch3(realFilesDir, cacheFilesDir);
        } catch (Exception e) {
            // 外部さわっての回避用
            finish();
        }

        // Folder names are sorted by plain string order; the descending comparator flips the sign
        // of compareTo, so "b" comes before "a" and equal names compare as 0.
        if (isSortAsc) {
            // ソート 昇順
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                public int compare(final String arg0, final String arg1) {
                    return arg0.compareTo(arg1);
                }
            });
        } else {
            // ソート 降順
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                public int compare(final String arg0, final String arg1) {
                    if (arg0.compareTo(arg1) < 0) {
                        return 1;
                    } else if (arg0.compareTo(arg1) > 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        // 印刷・送信画面の場合はフォルダの項目がない
        if (mId == 0
                || mId == 1
                || mId == 2
                || mId == 11) {
            directorySize = 0;
        } else {
            directorySize = fs.getNowDirList().size();
        }

        // ファイル数
        final int size = fs.getListSize2();

        // ファイル一覧を表示
        mHandler.post(new Runnable() {
            public void run() {

                // ファイルが無い場合
                if (directorySize + size == 0) {
                    // 非表示
                    if (isGrid) {
                        findViewById(R.id.grid).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.list).setVisibility(View.INVISIBLE);
                    }
                } else {
                    // 表示
                    if (isGrid) {
                        findViewById(R.id.grid).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.list).setVisibility(View.VISIBLE);
                    }

                    // All parallel arrays share one flat index of N = folders + files entries,
                    // folders first; mChildIndex is N by N so that a single group could hold every
                    // entry, for example 3 folders and 5 files give 8 entries and an 8x8 table.
                    mTime = new String[directorySize + size];
                    mTitle = new String[directorySize + size];
                    mSize = new String[directorySize + size];
                    mPath = new String[directorySize + size];
                    mChildIndex = new int[directorySize + size][directorySize + size];
                    mGroupIndex = new int[directorySize + size];
                    mChildCount = new int[directorySize + size];
                    mChecked = new boolean[directorySize + size];
                    // Print and send screens get a fresh expand array of length N; other screens
                    // keep the array that came in through the intent.
                    if (one_off) {
                        isGroupExpand = new boolean[directorySize + size];
                    }

                    // ファイル表示カレント位置
                    String path = realFilesDir.substring(homePath.length());
                    if (!path.startsWith("/")) {
                        path = "/" + path;
                    }
                    ((TextView)findViewById(R.id.FilerPath)).setText(filePathPrefix + path);

                    // ファイル一覧フォルダを作成
                    for (int i = 0; i < directorySize; i++) {
                        mTitle[i] = getString(R.string.SUBMSG_FOLDER);
                        mTime[i] = "";
                        mPath[i] = fs.getNowDirList().get(i);
                        mSize[i] = TAG_DIR;
                    }

                    // ソートを行う
                    FileSortUtil.fileSortResult(directorySize, size, fs, mTitle, mTime, mPath, mSize, sortId, isSortAsc, thisActivity);

                    // ファイル一覧を作成　ソート結果を元に
                    int cnt = 0;
                    int indexCnt = 0;
                    int len = mTitle.length;
                    Log.d("FILER", "len :" + String.valueOf(len));

                    // The grid has no groups: row 0 of mChildIndex maps grid position to flat
                    // index one to one, so position 4 reads entry 4.
                    if (isGrid) {
                        int gridCount = 0;
                        // 項目数
                        for (int i = 0; i < len; i++) {
                            mChildIndex[0][gridCount] = i;
                            gridCount++;
                        }

                        // ブリッジクラスインスタンス作成
                        adapter_g = new GridAddImageAdapter(thisActivity);

                        // グルーフ一覧にアダプタを追加する
                        mGrid = (GridView) findViewById(R.id.grid);
                        mGrid.setAdapter(adapter_g);

                        // A tap only flips the checkbox; setChecked fires onCheckedChanged, which
                        // writes mChecked, so the selection always lives in mChecked rather than
                        // in the recycled view.
                        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CheckBox chk = (CheckBox) view.findViewById(R.id.checkbox);
                                // チェック状態を反転する
                                if (mChecked[mChildIndex[0][position]]) {
                                    chk.setChecked(false);
                                } else {
                                    chk.setChecked(true);
                                }
                            }
                        });

                        // 初期化処理
                        for (int i = 0; i < isGroupExpand.length; i++) {
                            if (one_off) {
                                isGroupExpand[i] = true;
                            }
                        }

                        // アップデート処理
                        for (int i = 0; i < mGroupIndex.length; i++) {
                            isGroupExpand[i] = true;
                        }
                    } else {

                        // グループ
                        String prevTitle = "";
                        // Builds groups from runs of equal titles, ignoring case: mGroupIndex[g]
                        // holds a group's first flat index, mChildIndex[g][j] its j-th entry and
                        // mChildCount[g] its size. Titles [A, A, B] give two groups, starts {0,
                        // 2}, children {0, 1} and {2}, and counts {2, 1}.
                        while (cnt < len && !mTitle[cnt].equalsIgnoreCase(prevTitle)) {
                            // 過去の項目と違う位置をグループに設定する
                            prevTitle = mTitle[cnt];
                            mGroupIndex[indexCnt] = cnt;
                            Log.d("FILE", "TIME:" + prevTitle + "***** cnt:  +++++++++++++++++++++++++++++++++++++++++");

                            // 項目数
                            int j = 0;
                            // Consumes one run of equal titles; when the run ends, the outer loop
                            // starts the next group at the first differing title.
                            while (mTitle[cnt].equalsIgnoreCase(prevTitle)) {
                                mChildIndex[indexCnt][j] = cnt;
                                Log.d("VIEW", "i:" + indexCnt + ", j:" + j + " cnt:" + cnt);
                                j++;
                                mChildCount[indexCnt] = j;
                                cnt++;
                                // Stops before reading past the last title; without this check the
                                // comparison above would index mTitle[len].
                                if (cnt >= len) {
                                    break;
                                }
                                Log.d("FILER", "IN :" + String.valueOf(cnt));
                            }
                            indexCnt++;
                            // mGoupCount is what the adapter reports as its group count, so it
                            // must equal the number of groups built here.
                            mGoupCount = indexCnt;
                            Log.d("FILE", "<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>");
                        }

                        // ブリッジクラスインスタンス作成
                        adapter = new ExpandableListAddImageAdapter(thisActivity);

                        // グルーフ一覧にアダプタを追加する
                        mList = (ExpandableListView) findViewById(R.id.list);
                        mList.setAdapter(adapter);

                        // グループをクリックしたときグループを閉じなくする
                        mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                            @Override
                            public void onGroupCollapse(int groupPosition) {
                                mList.expandGroup(groupPosition);
                            }
                        });

                        // 子をクリックしたときにチェック更新
                        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                    int childPosition, long id) {
                                CheckBox chk = (CheckBox) view.findViewById(R.id.checkbox);
                                // チェック状態を反転する
                                if (mChecked[mChildIndex[groupPosition][childPosition]]) {
                                    // 選択済みの場合は選択解除
                                    chk.setChecked(false);
                                } else {
                                    // 選択
                                    chk.setChecked(true);
                                }
                                return false;
                            }
                        });

                        // 初期化処理
                        for (int i = 0; i < isGroupExpand.length; i++) {

                            if (one_off) {
                                isGroupExpand[i] = true;
                            }
                            // 前回の開閉状態を再現する
                            if (isGroupExpand[i]) {
                                ((ExpandableListView) findViewById(R.id.list)).expandGroup(i);
                            }
                        }
                    }
                }
            }
        });

        // キャッシュファイル作成
        synchronizeCacheDirectory();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i(TAG, "onCheckedChanged");
        // Adapters tag each checkbox with its flat entry index as a string, so tag "5" updates
        // mChecked[5]; a checkbox without that tag changes nothing.
        String tag = (String) buttonView.getTag(R.id.checked);

        if (tag != null) {
            mChecked[Integer.parseInt(tag)] = isChecked;
        }

        if(isChecked) {
            Log.i("FILE", "*****************************: " + tag);
        } else {
            Log.i("FILE", "-----------------------------: " + tag);
        }
    }

    /**
     * 移動先選択完了後のコールバックメソッド
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only the move target screen is handled: OK returns the expand state and closes this
        // screen, anything else rebuilds the list because onClickMove already cleared the selected
        // flags.
        switch (requestCode) {
            case MOVE_SELECT:

            // 移動処理
            if (resultCode == RESULT_OK) {

                // グループの開閉状態を呼び出し元へ返す
                Intent intent2 = getIntent();
                intent2.putExtra("EXPAND", isGroupExpand);
                setResult(RESULT_OK, intent2);

                // 移動が完了した場合は自分は消える
                finish();
            } else {
                // 移動先選択画面でキャンセルされた場合は一覧を再作成する
                initializeData();
            }
            break;
        }
    }

    /** 移動先選択画面のリクエストコード */
    private static final int MOVE_SELECT = 8090;

    /** 実ファイルのディレクトリ */
    private String realFilesDir = PathConstants.DIR_SDCARD_HOME;

    /** キャッシュファイルのディレクトリ */
    private String cacheFilesDir = PathConstants.DIR_SCANDATA;

    /** ディレクトリサイズカウント */
    private int directorySize = 0;

    /** ファイル削除の実行結果用 0正常 -1異常 */
    private int progressResult = 0;

    /** ソート要素取得用 */
    private int sortId = 1;

    /** 画面表示を昇順にするかのフラグ 初期値は真 */
    private boolean isSortAsc = true;

    /** グリッド表示にするかのフラグ 初期値は真 */
    private boolean isGrid = true;

    /**
     * Back is acted on when the key is released: the DOWN event is consumed here, and UP opens the
     * previous screen by type instead of simply finishing.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {

                // キャッシュ作成中の場合は終了を待ってから遷移する
                if (createStatus != CREATE_STATUS_FINISH) {
                    final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                    pDialog.setMessage(getString(R.string.MSG_WAITING));
                    pDialog.setCancelable(false);                   // キャンセル不可
                    pDialog.setCanceledOnTouchOutside(false);       // ダイアログ外タッチで終了させない
                    pDialog.show();

                    // ダイアログ終了時に次画面に遷移
                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Type 0 returns to the file print preview, 11 to the NFC print
                            // preview, and any other type to the top menu; CLEAR_TOP with
                            // SINGLE_TOP reuses an existing instance of that screen and removes
                            // the screens above it.
                            if (mId == 0) {
                                Intent intent2 = new Intent(thisActivity, V2FilePrintPreviewActivity.class);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent2);
                            } else if (mId == 11) {
                                Intent intent2 = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent2);
                            } else {
                                Intent intent2 = new Intent(thisActivity, TopMenueActivity.class);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent2);
                            }
                        }
                    });

                    new Thread(new Runnable() {
                        public void run() {

                            // 別スレッドでダイアログ待機中にNFC制御をするとキャンセルできないことがあるため
                            // ここでのスレッド中に限り制御不可とする
                            boolean nfc = NFCAcceptedDialogActivity.isDenyNfc();
                            if (!nfc) {
                                NFCAcceptedDialogActivity.setDenyNfc(true);
                            }

                            try {
                                boolean flg = true;

                                // CacheDirectoryの作成が終わるまでWait
                                while (createStatus != CREATE_STATUS_FINISH) {
                                    // The check-and-set runs under the same lock as the FINISH
                                    // write, so FINISH is never overwritten with CANCEL.
                                    synchronized (DeleteFilerActivity.class) {
                                        if (createStatus != CREATE_STATUS_FINISH) {
                                            createStatus = CREATE_STATUS_CANCEL;
                                        }
                                    }
                                    // forceClose is set only on the first pass, to cut any running
                                    // conversion short; the cache thread clears it when it ends.
                                    if (flg) {
                                        ConvertJpeg.forceClose = true;
                                        flg = false;
                                    }

                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {}
                                }
                            } finally {
                                if (!nfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(false);
                                }
                            }

                            // Dismissing the dialog triggers the navigation listener above on the
                            // UI thread.
                            pDialog.dismiss();
                        }
                    }).start();
                } else {
                    // 前画面に遷移
                    if (mId == 0) {
                        Intent intent = new Intent(thisActivity,  V2FilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else if (mId == 11) {
                        Intent intent = new Intent(thisActivity,  V2NfcFilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(thisActivity, TopMenueActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
                // The back event is consumed here, so the default back handling does not also
                // finish this screen.
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(final View v) {
        // All four action buttons are made unclickable so that repeated taps cannot start a second
        // action, and they are turned back on after a delay whether the action ran at once or was
        // deferred.
        final List<View> buttons =
            Common.getViewsAndSetClickableFalse(
                this,
                new Integer[] {
                    R.id.ARRANGE_MULTI1,
                    R.id.ARRANGE_MULTI3,
                    R.id.ARRANGE_MULTI4,
                    R.id.ARRANGE_MULTI2 });

        onClickSub(v);

        Common.setClickableTrueDelay(buttons);
    }

    private void onClickSub(final View v) {
        // Same wait as the back key: when the cache thread is busy, it is cancelled and
        // onClickDetail runs from the dismiss listener once it has finished; otherwise the action
        // runs at once.
        if (createStatus != CREATE_STATUS_FINISH) {
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);                   // キャンセル不可
            pDialog.setCanceledOnTouchOutside(false);       // ダイアログ外タッチで終了させない
            pDialog.show();

            // ダイアログ表示終了時に開始
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 処理開始
                    onClickDetail(v);
                }
            });

            new Thread(new Runnable() {
                public void run() {

                    // 別スレッドでダイアログ待機中にNFC制御をするとキャンセルできないことがあるため
                    // ここでのスレッド中に限り制御不可とする
                    boolean nfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!nfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }

                    try {
                        boolean flg = true;

                        // CacheDirectoryの作成が終わるまでWait
                        while (createStatus != CREATE_STATUS_FINISH) {
                            synchronized (DeleteFilerActivity.class) {
                                if (createStatus != CREATE_STATUS_FINISH) {
                                    createStatus = CREATE_STATUS_CANCEL;
                                }
                            }
                            if (flg) {
                                ConvertJpeg.forceClose = true;
                                flg = false;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {}
                        }
                    } finally {
                        if (!nfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }

                    pDialog.dismiss();
                }
            }).start();
        } else {
            onClickDetail(v);
        }
    }

    /**
     * ボタン実処理の振り分け
     * @param view ユーザが選択したボタン
     */
    private void onClickDetail(final View view) {
        // MULTI1 deletes, MULTI2 completes and MULTI3 moves; MULTI4 prints on types 0 and 11 and
        // shares on every other type.
        switch (view.getId()) {
        case R.id.ARRANGE_MULTI1:
            onClickDelete();
            break;
        case R.id.ARRANGE_MULTI2:
            onClickComplete();
            break;
        case R.id.ARRANGE_MULTI3:
            onClickMove();
            break;
        case R.id.ARRANGE_MULTI4:
            switch (mId) {
                case 0:
                case 11:
                    onClickPrint();
                    break;
                default:
                    onClickShare();
                    break;
            }
            break;
        }
    }

    /**
     * 印刷ボタン処理
     */
    private void onClickPrint() {
        // mChecked is null until a non-empty list has been built, so a press on an empty screen
        // falls through to the no-selection message.
        boolean flg = false;
        if (mChecked != null) {
            int len = mChecked.length;
            for (int i = 0; i < len; i++) {
                if (mChecked[i]) {
                    flg = true;
                    break;
                }
            }
        }

        if (flg) {
            // The SD card is checked again at action time because it can be removed after the list
            // was built; the screen then closes with RESULT_CANCELED.
            if (SaveDomainData.getIsFilerSdCardDirectory(
                    getSharedPreferences("SharpdeskM", MODE_PRIVATE))
                    && !Common.isExistsSDCard()) {
                Intent intent = getIntent();
                intent.putExtra("EXPAND", mChecked);
                setResult(RESULT_CANCELED, intent);
                finish();
                return;
            }

            // 選択されたキャッシュディレクトリ一覧
            List<File> pathes = new ArrayList<File>();
            for (int i = 0; i < mChecked.length; i++) {
                if (mChecked[i]) {
                    pathes.add(new File(mPath[i]));
                }
            }

            // 待機ダイアログ
            final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this);
            final List<File> cacheDirectories = pathes;
            // The listener reads the static result that the worker stored before dismissing; -1
            // shows the no-scan-data dialog, any other value registers the directories under the
            // preview session key and opens the preview (the NFC preview for type 11).
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    if (CreateCacheUtil.resultCode == -1) {
                        CreateCacheUtil.showNoScanDataDialog(DeleteFilerActivity.this);
                    } else {
                        CreateCacheUtil.setV2PrintPreviewItems(cacheDirectories, mPrintPreviewSessionKey);

                        // 画面遷移
                        Intent intent = new Intent();
                        if (mId == 11) {
                            intent.setClass(DeleteFilerActivity.this, V2NfcFilePrintPreviewActivity.class);
                        } else {
                            intent.setClass(DeleteFilerActivity.this, V2FilePrintPreviewActivity.class);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
            });

            // The dialog is shown only after its listener is set, so a quick dismiss from the
            // worker still reaches the listener.
            pDialog.show();

            // 並列処理をする
            Runnable proc = new Runnable() {
                public void run() {

                    // 別スレッドでダイアログ待機中にNFC制御をするとキャンセルできないことがあるため
                    // ここでのスレッド中に限り制御不可とする
                    boolean nfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!nfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }

                    try {
                        // The result goes into a static field before dismiss is called, so the
                        // listener always sees this run's value.
                        CreateCacheUtil.resultCode = CreateCacheUtil.createCache(DeleteFilerActivity.this, cacheDirectories);
                    } finally {
                        if (!nfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }

                    pDialog.dismiss();
                }
            };
            new Thread(proc).start();
        } else {
            // メッセージダイアログ表示
            Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
        }
    }

    /**
     * デリートボタン処理
     */
    private void onClickDelete() {
        // Same selection test as print: at least one true entry in mChecked, and a null array
        // counts as nothing selected.
        boolean flg = false;
        if (mChecked != null) {
            int len = mChecked.length;
            for (int i = 0; i < len; i++) {
                if (mChecked[i]) {
                    flg = true;
                    break;
                }
            }
        }

        if (flg) {
            // The SD card is checked before the confirmation dialog is shown, and checked again in
            // onClickDeleteDetail once it is confirmed.
            if (SaveDomainData.getIsFilerSdCardDirectory(
                    getSharedPreferences("SharpdeskM", MODE_PRIVATE))
                    && !Common.isExistsSDCard()) {
                Intent intent = getIntent();
                intent.putExtra("EXPAND", mChecked);
                setResult(RESULT_CANCELED, intent);
                finish();
                return;
            }

            // 削除確認ダイアログ
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // The confirmation names both files and folders, since a selection may mix both kinds
            // of row.
            dialog
            .setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM),
                        getString(R.string.SUBMSG_FILE) + "/" + getString(R.string.SUBMSG_FOLDER)))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.ok_msg),
                    new DialogInterface.OnClickListener() {
                        // Deletion starts only from the positive button; cancelling leaves the
                        // selection and list untouched.
                        public void onClick(
                            final DialogInterface dialog,
                            final int which) {

                            // 削除実行
                            onClickDeleteDetail();
                        }
                    })
                .setNegativeButton(
                    getString(R.string.cancel_msg),
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                            // 処理なし
                        }
                    });
            dialog.create();
            ((AlertDialog)dialog.show()).setCanceledOnTouchOutside(false);
        } else {
            // メッセージダイアログ表示
            Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
        }
    }

    /**
     * 共有ボタン処理
     */
    private void onClickShare() {
        // Share works on the scan data files behind the selected cache directories; send screens
        // have no folder rows, so every path resolves to a file.
        boolean isEntry = false;
        if (mChecked != null) {
            int len = mChecked.length;
            for (int i = 0; i < len; i++) {
                if (mChecked[i]) {
                    isEntry = true;
                    break;
                }
            }
        }

        if (isEntry) {
            List<String> paths = new ArrayList<String>();
            for (int i = 0; i < mChecked.length; i++) {
                if (mChecked[i]) {
                    paths.add(ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(mPath[i])));
                }
            }

            // Extra guard before the share dialog opens: with no path collected, nothing is
            // shared.
            if (paths.size() == 0) {
                return;
            }

            // 共有
            SendFile sendTel = new SendFile();
            // Hands all selected files to one multi-file share dialog, with the messages to show
            // while an app starts and when no app can take them.
            sendTel.openMultipleShareDialog(this,
                    getString(R.string.MSG_APPLICATION_START),
                    getString(R.string.MSG_NO_SEND_APP),
                    paths.toArray(new String[paths.size()]));
        } else {
            // メッセージダイアログ表示
            Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
        }
    }

    /**
     * 選択されたファイル・フォルダの削除処理
     */
    private void onClickDeleteDetail() {
        // Checked again because the SD card may have been removed while the confirmation dialog
        // was open.
        if (SaveDomainData.getIsFilerSdCardDirectory(
                getSharedPreferences("SharpdeskM", MODE_PRIVATE))
                && !Common.isExistsSDCard()) {
            Intent intent = getIntent();
            intent.putExtra("EXPAND", mChecked);
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        // Kept in a field so that the worker thread can dismiss it; its listener then shows the
        // success or error dialog, whose OK closes the screen.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.MSG_DEL_DOING));
        mProgressDialog.setCancelable(false);                   // キャンセル不可
        mProgressDialog.setCanceledOnTouchOutside(false);       // ダイアログ外タッチで終了させない

        // ダイアログ終了時に結果を表示
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // 結果のダイアログ表示処理
                if (progressResult != 0) {
                    // エラーメッセージ表示
                    showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_ERR));
                } else {
                    // 完了メッセージ表示
                    showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_COMPLETE));
                }
            }
        });

        mProgressDialog.show();

        new Thread(new Runnable() {
            public void run() {

                // 別スレッドでダイアログ待機中にNFC制御をするとキャンセルできないことがあるため
                // ここでのスレッド中に限り制御不可とする
                boolean nfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!nfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    List<String> paths = new ArrayList<String>();
                    List<String> sizes = new ArrayList<String>();
                    int i= 0;
                    // 削除するファイルのみ抽出
                    for (i = 0; i < mChecked.length; i++) {
                        if (mChecked[i]) {
                            // ファイルパス
                            paths.add(mPath[i]);
                            mChecked[i] = false;

                            // ファイルサイズ一覧
                            sizes.add(mSize[i]);
                        }
                    }

                    if (i == 0) {
                        return;
                    }

                    // 削除
                    progressResult = 0;
                    for (i= 0; i < paths.size(); i++) {

                        String path = paths.get(i);
                        String type = sizes.get(i);

                        try {
                            // A folder row removes the scan data directory behind the cache path
                            // and a file row removes the scan data file, in both cases resolved
                            // from the cache directory path.
                            if (TAG_DIR.equals(type)) {
                                FileControl.delete(new File(ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(path))));
                            } else {
                                FileControl.delete(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(path))));
                            }
                        } catch (Exception e) {
                            // エラー時は中断する
                            progressResult = -1;
                            break;
                        }
                    }
                } finally {
                    if (!nfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }

                // Dismissing after the finally block means NFC is already restored before the
                // result dialog appears.
                mProgressDialog.dismiss();
            }
        }).start();
    }


    /**
     * 移動ボタン処理
     */
    private void onClickMove() {
        // Same selection test as the other actions; no selection shows the move-required message.
        boolean flg = false;
        if (mChecked != null) {
            int len = mChecked.length;
            for (int i = 0; i < len; i++) {
                if (mChecked[i]) {
                    flg = true;
                    break;
                }
            }
        }

        if (flg) {
            // Closes the screen with RESULT_CANCELED when the selected SD card storage is missing,
            // the same as the other actions.
            if (SaveDomainData.getIsFilerSdCardDirectory(
                    getSharedPreferences("SharpdeskM", MODE_PRIVATE))
                        && !Common.isExistsSDCard()) {
                Intent intent = getIntent();
                intent.putExtra("EXPAND", mChecked);
                setResult(RESULT_CANCELED, intent);
                finish();
                return;
            }

            // 移動するファイルのみ抽出
            List<String> paths = new ArrayList<String>();
            List<String> sizes = new ArrayList<String>();
            int i = 0;
            // Collects the selected paths and size values and clears each flag, which is why a
            // cancelled move makes onActivityResult rebuild the list.
            for (i = 0; i < mChecked.length; i++) {
                if (mChecked[i]) {
                    paths.add(mPath[i]);
                    mChecked[i] = false;
                    // ファイルサイズ一覧
                    sizes.add(mSize[i]);
                }
            }

            if (i == 0) {
                return;
            }

            // 次のActivityへ値を設定
            String[] type = new String[sizes.size()];
            // The size values are handed on as a type list, so TAG_DIR tells the move screen which
            // entries are folders.
            for (i = 0; i < sizes.size(); i++) {
                type[i] = sizes.get(i);
            }

            String[] pathes = new String[paths.size()];
            for (i = 0; i < pathes.length; i++) {

                // Converts each cache path into the real scan data path, a directory for folder
                // rows and a file for file rows, which the move target screen receives.
                if (TAG_DIR.equals(type[i])) {
                    pathes[i] = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(paths.get(i)));
                } else {
                    pathes[i] = ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(paths.get(i)));
                }
            }

            // 移動先選択画面を起動する
            Intent intent = new Intent(this, MoveFilerActivity.class);

            // 移動先選択画面用
            intent.putExtra("movefilerrealfilesdir", realFilesDir);
            // パス一覧
            intent.putExtra("pathes", pathes);
            // ディレクトリ種別一覧
            intent.putExtra("dirtags", type);

            // 移動先選択の結果はonActivityResultで受け取る
            startActivityForResult(intent, MOVE_SELECT);

        } else {
            // メッセージダイアログ表示
            Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
        }
    }

    /**
     * Finishes with RESULT_OK; the EXPAND extra here carries the mChecked array.
     */
    private void onClickComplete() {
        Intent intent = getIntent();
        intent.putExtra("EXPAND", mChecked);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Flips the grid flag, saves it to the profile, then rebuilds the whole screen, because
     * initializeData reads the flag back and inflates the other layout.
     */
    private void onClickListGridChange() {
        SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // プロファイル情報を設定する
        ProfileData conf = new ProfileData(sp,getString(R.string.profilesearch1st));
        // Toggled before it is saved, so initializeData reads the new value back from the profile.
        isGrid = !isGrid;
        conf.setIsGrid(isGrid);
        conf.setProfileData(sp);
        initializeData();
    }

    /**
     * 完了時のシンプルメッセージダイアログ
     * @param message
     */
    private void showSimpleAlertDialogFinish(final String message) {
        // Non-cancellable, so the only way out is OK, which always closes the screen with
        // RESULT_OK and the EXPAND extra.
        final AlertDialog.Builder dialog
            = new AlertDialog.Builder(this);
        dialog
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.ok_msg),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                        final DialogInterface dialog,
                        final int which) {

                        Intent intent = getIntent();
                        intent.putExtra("EXPAND", mChecked);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
        dialog.create();
        ((AlertDialog)dialog.show()).setCanceledOnTouchOutside(false);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu's toggle item shares the id R.id.ARRANGE_MULTI4 with the action button;
        // onOptionsItemSelectedDetail treats it as the list/grid switch.
        getMenuInflater().inflate(R.menu.filerlayout, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recolors the menu icons on every prepare, so the icons stay white whenever the menu is
        // shown.
        Common.setOptionsMenuIconColorWhite(menu);

        return true;
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {


        // Menu actions wait for the cache thread in the same way as the buttons; the method
        // returns true at once, and the action runs later from the dismiss listener.
        if (createStatus != CREATE_STATUS_FINISH) {
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);                   // キャンセル不可
            pDialog.setCanceledOnTouchOutside(false);       // ダイアログ外タッチで終了させない
            pDialog.show();

            // ダイアログ表示終了時に開始
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 処理開始
                    onOptionsItemSelectedDetail(item);
                }
            });

            new Thread(new Runnable() {
                public void run() {

                    // 別スレッドでダイアログ待機中にNFC制御をするとキャンセルできないことがあるため
                    // ここでのスレッド中に限り制御不可とする
                    boolean nfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!nfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }

                    try {
                        boolean flg = true;

                        // CacheDirectoryの作成が終わるまでWait
                        while (createStatus != CREATE_STATUS_FINISH) {
                            synchronized (DeleteFilerActivity.class) {
                                if (createStatus != CREATE_STATUS_FINISH) {
                                    createStatus = CREATE_STATUS_CANCEL;
                                }
                            }
                            if (flg) {
                                ConvertJpeg.forceClose = true;
                                flg = false;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {}
                        }
                    } finally {
                        if (!nfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }

                    pDialog.dismiss();
                }
            }).start();
        } else {
            onOptionsItemSelectedDetail(item);
        }
        return true;
    }

    private void onOptionsItemSelectedDetail(final MenuItem item) {
        switch (item.getItemId()) {
            // The only menu action handled: it switches between grid and list, which rebuilds the
            // screen.
            case R.id.ARRANGE_MULTI4:
                onClickListGridChange();
                break;
        }
    }

    /*******************************************************************
     * 概要：  イメージアダプター
     *
     */
    public class GridAddImageAdapter extends BaseAdapter {

        /**
         * 概要： イメージアダプタコンストラクタ
         *
         */
        public GridAddImageAdapter(Context context) {
            // Stores the activity as the outer mContext, which getView uses both to inflate rows
            // and as the checkbox listener, since the activity implements OnCheckedChangeListener.
            mContext = context;
        }

        public Object getItem(int position) {
            // The item is just its position; views read the parallel arrays through mChildIndex[0]
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            // mChildCount has length N, the number of entries, which matches the one-to-one map in
            // row 0 of mChildIndex.
            return mChildCount.length;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            Log.i(TAG, "getView");

            View v = convertView;
            // Recycled views are reused, so every text, tag, checkbox state and icon below is set
            // again on every call, leaving no trace of the previous row.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.album_grid, null);
            }

            TextView tv = (TextView) v.findViewById(R.id.text1);
            // The cache path is also stored as a view tag under R.id.path, linking the row back to
            // its entry.
            String path = mPath[mChildIndex[0][position]];
            tv.setTag(R.id.path, path);

            File file = new File(path);
            String filename;
            String thumbnailFilepath;
            // Folder rows show the scan data directory name and have no thumbnail; file rows show
            // the scan file name and look for the thumbnail in the cache directory.
            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                // ディレクトリ
                filename = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
                thumbnailFilepath = "";
            } else {
                // ファイル
                filename = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
                thumbnailFilepath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
            }
            tv.setText(filename);

            tv = (TextView) v.findViewById(R.id.text2);
            tv.setText(mTime[mChildIndex[0][position]]);

            // タグにディレクトリかどうかの判断をいれておく
            tv = (TextView) v.findViewById(R.id.text3);
            String size = mSize[mChildIndex[0][position]];
            // The text3 tag records whether the row is a folder (TAG_DIR) or a file (empty), and
            // folder rows show no size text.
            if (TAG_DIR.equals(size)) {
                tv.setTag(size);
                size = "";
            } else {
                tv.setTag("");
            }
            tv.setText(size);

            CheckBox cb = ((CheckBox) v.findViewById(R.id.checkbox));
            cb.setVisibility(View.VISIBLE);
            // The index tag is set before setChecked, so the callback fired by setChecked on a
            // recycled view writes mChecked[idx] back to its own value instead of touching the
            // previous row's entry.
            cb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
            cb.setTag(R.id.checked, String.valueOf(mChildIndex[0][position]));
            cb.setChecked(mChecked[mChildIndex[0][position]]);

            ImageView iconView = (ImageView) v.findViewById(R.id.rowicon);
            // 変換中対応のためTagは常にセットしておく
            iconView.setTag(path);

            try {

                // For folders the path is empty and this File is never used, because folder rows
                // take the folder icon directly.
                File thumbnailFile = new File(thumbnailFilepath);

                // ディレクトリの場合
                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                    iconView.setImageResource(R.drawable.dir);
                } else {
                    Bitmap thumbnail = null;
                    // A thumbnail that is missing or cannot be decoded falls back to the icon for
                    // the file's type; any exception is ignored and leaves the recycled icon as it
                    // was.
                    if (thumbnailFile.exists()) {
                        PictureCtrl FP = new PictureCtrl();
                        // アイコン画像をサムネイル画像に変更する
                        thumbnail = FP.getThumbnailBMP(thumbnailFilepath);
                    }

                    if (thumbnail != null) {
                        iconView.setImageBitmap(thumbnail);
                    } else {
                        // 変換中はサムネイル画像がないので拡張子でアイコンを設定する
                        Common.setFileIcon(iconView, Common.checkFiletype(filename));
                    }
                }

            } catch (Exception e) {
            }
            return v;
        }
    }

    /**
     * ベースアダプター
     *
     */
    public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {

        /**
         *
         * @param context
         *            画面のコンテキスト
         */
        public ExpandableListAddImageAdapter(Context context) {
            // Shares the outer mContext with the grid adapter; it is used to inflate rows and as
            // the checkbox listener.
            mContext = context;
        }

        /**
         * 指定された子項目の一覧上のインデックスを返す
         */
        public int getChildDate(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildDate");
            // Maps a group and child position to the flat index used by every parallel array.
            return mChildIndex[groupPosition][childPosition];
        }

        /**
         * Gets the ID for the current child that you want to retrieve.
         *
         * @return Returns the child ID with the specific group.
         */
        public long getChildId(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildId");
            // The child id is only its position inside the group.
            return childPosition;
        }

        /**
         * Builds a new header on every call without reusing views; the height comes from a
         * dimension resource and the background from a color resource.
         */
        public LinearLayout getGenericView(String groupName) {
            Log.i(TAG, "getGenericView");
            // Layout parameters for the ExpandableListView
            Resources r = getResources();
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) r.getDimension(R.dimen.expandablelist_grouphight));

            // グループ用レイアウト生成
            LayoutInflater docdorview = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View topView = docdorview.inflate(
                R.layout.groups, null);

            // グループレイアウト
            LinearLayout linearlayout = (LinearLayout) topView.findViewById(R.id.groupLayout);
            linearlayout.setGravity(Gravity.CENTER_VERTICAL);

            // グループ文字
            TextView textView = (TextView) topView.findViewById(R.id.groupTextView);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            // グループカラー設定
            linearlayout.setBackgroundColor(r.getColor(R.color.expandable_groupscolor));

            // グループサイズ設定
            linearlayout.setLayoutParams(lp);

            // テキスト設定
            textView.setText(groupName);

            return linearlayout;
        }

        /**
         * Makes a view for child items.
         */
        public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

            Log.i(TAG, "getChildView");
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.album_row, null);
            }

            TextView tv = (TextView) v.findViewById(R.id.text1);
            // Child rows resolve their data through mChildIndex[group][child], for example group
            // 1, child 0 gives entry 2 in the [A, A, B] case.
            String path = mPath[mChildIndex[groupPosition][childPosition]];
            tv.setTag(R.id.path, path);
            String filename;
            String thumbnailFilepath;
            File file = new File(path);
            // Folder rows show the directory name and no thumbnail; file rows show the scan file
            // name and look for its thumbnail.
            if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                // ディレクトリ
                filename = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
                thumbnailFilepath = "";
            } else {
                // ファイル
                filename = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
                thumbnailFilepath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
            }
            tv.setText(filename);

            tv = (TextView) v.findViewById(R.id.text2);
            tv.setText(mTime[mChildIndex[groupPosition][childPosition]]);

            // タグにディレクトリかどうかの判断をいれておく
            tv = (TextView) v.findViewById(R.id.text3);
            String size = mSize[mChildIndex[groupPosition][childPosition]];
            // The tag on text3 marks folder rows with TAG_DIR and file rows with an empty string,
            // and folders show no size text.
            if (TAG_DIR.equals(size)) {
                // ファイルサイズ
                tv.setTag(size);
                size = "";
            } else {
                tv.setTag("");
            }
            tv.setText(size);

            CheckBox cb = ((CheckBox) v.findViewById(R.id.checkbox));
            cb.setVisibility(View.VISIBLE);
            cb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);

            // Tag before setChecked, as in the grid adapter, so the change callback on a recycled
            // row updates the right entry.
            cb.setTag(R.id.checked,
                String.valueOf(mChildIndex[groupPosition][childPosition]));
            cb.setChecked(mChecked[mChildIndex[groupPosition][childPosition]]);


            ImageView iconView = (ImageView) v.findViewById(R.id.rowicon);

            // 変換中対応のためTagは常にセットしておく
            iconView.setTag(path);

            try {
                File thumbnailFile = new File(thumbnailFilepath);

                // ディレクトリの場合
                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                    iconView.setImageResource(R.drawable.dir);
                } else {
                    Bitmap thumbnail = null;
                    // A thumbnail is loaded only if the file exists; otherwise, or if it cannot be
                    // decoded, the icon falls back to the one for the file's type.
                    if (thumbnailFile.exists()) {
                        PictureCtrl FP = new PictureCtrl();
                        thumbnail = FP.getThumbnailBMP(thumbnailFilepath);
                    }

                    if (thumbnail != null) {
                        iconView.setImageBitmap(thumbnail);
                    } else {
                        iconView.setTag(path);

                        // 変換中はサムネイル画像がないので拡張子でアイコンを設定する
                        Common.setFileIcon(iconView, Common.checkFiletype(filename));
                    }
                }
            } catch (Exception e) {}
            return v;
        }

        /**
         * Gets the ID for the current group that you want to retrieve.
         *
         * @return Returns the group ID.
         */
        public long getGroupId(int groupPosition) {
            Log.i(TAG, "getGroupId");
            return groupPosition;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // There is no child object; the views read the parallel arrays directly through
            // mChildIndex.
            return null;
        }

        /**
         * Returns the total number of child items in the current group.
         *
         * @return Returns the total number of child items in the current group.
         */
        public int getChildrenCount(int groupPosition) {
            // The size of each group as counted in the grouping loop of getFileInfo.
            return mChildCount[groupPosition];
        }

        /**
         * グループ先頭項目のインデックスを返す
         *
         * @return Returns the starting index (current group).
         */
        public Object getGroup(int groupPosition) {
            Log.i(TAG, "getGroup");
            // The group object is the flat index of its first entry, boxed as an Integer.
            return mGroupIndex[groupPosition];
        }

        /**
         * Gets the total number of groups and returns the mGroupCount.
         *
         * @return Returns the total number of groups.
         */
        public int getGroupCount() {
            // Set by the grouping loop; it keeps its last value when a load finds no entries,
            // because that load skips the loop.
            return mGoupCount;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
            Log.i(TAG, "getGroupView");
            // A group's heading is the title of its first entry, which the grouping loop shares
            // with every child in the group.
            return getGenericView(mTitle[mGroupIndex[groupPosition]]);
        }

        /**
         * 子項目は常に選択可能
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            Log.i(TAG, "isChildSelectable");
            // Every child row can be selected, so taps reach the child click listener that flips
            // the checkbox.
            return true;
        }

        public boolean hasStableIds() {
            Log.i(TAG, "hasStableIds");
            // Ids are reported as stable, so the list treats them as unchanged between rebinds.
            return true;
        }

        /**
         * データ変更の監視は登録しない
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }
    }
}

/*
 * Shows the hits of a saved file search, either as an expandable list grouped by heading or as a
 * flat grid, and lets the user open, rename, move or delete them. A background thread runs the
 * search through FileControl. A UI-thread post then fills parallel arrays that both adapters read,
 * and a second thread updates the cache directories and posts thumbnails back through the same
 * Handler. The static createStatus flag ties the actions together: while cache building runs, each
 * action shows a wait dialog, asks the worker to stop, and polls until the worker reports it has
 * finished. Only then does the action run, from the dialog's dismiss listener.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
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
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.AppliPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.ArrengePreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.MailPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2FilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2NfcFilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CreateCacheUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSessionData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * ファイル検索画面<br>
 * ファイル検索を行い、検索結果の一覧をリスト形式もしくはグリッド形式で表示する。<br>
 */
@SuppressWarnings("deprecation")
public class DetailSearchFilerActivity extends AppCompatActivity implements ExpandableListView.OnGroupClickListener, View.OnClickListener {


    /* Finalフィールド */
    private final Activity thisActivity = this;
    /**
     * This Handler is created while the activity is being constructed, on the main thread, so
     * runnables posted to it run on the UI thread in FIFO order. The list build in getFileInfo is
     * posted before synchronizeCacheDirectory starts its worker. Any thumbnail update that worker
     * posts therefore runs after mGrid or mList has been assigned.
     */
    private final Handler mHandler = new Handler();

    /* 呼び出し種別 */
    private int mId = -1;

    /**
     * Log tag used only by the adapter callbacks at the bottom of the class.
     */
    private static final String TAG = "ADPTER";
    /**
     * Context menu item ids 0, 1 and 2, in that order. onContextItemSelected treats exactly these
     * three as rename, move and delete, and hands any other id to the superclass.
     */
    private static final int CONTEXT_MENU_CHANGENAME_ID = 0;
    private static final int CONTEXT_MENU_MOVE_ID = CONTEXT_MENU_CHANGENAME_ID + 1;
    private static final int CONTEXT_MENU_DELETE_ID = CONTEXT_MENU_MOVE_ID + 1;

    /**
     * In list mode, holds the slot in the parallel arrays where each group starts. It is sized to
     * the total hit count, but only the first mGoupCount entries are written by the grouping loop.
     */
    private int[] mGroupIndex;
    /**
     * Number of groups produced by the grouping loop in getFileInfo and returned by getGroupCount.
     * Only list mode sets it.
     */
    private int mGoupCount;
    /**
     * Number of children in each group in list mode. In grid mode the array is allocated but not
     * filled, and only its length is used, as the grid's item count.
     */
    private int[] mChildCount;
    /**
     * Maps [group][child] to a slot in the parallel arrays. Grid mode uses row 0 as an identity
     * map, so position p reads slot p. List mode fills one row per group. Both dimensions equal
     * the total hit count.
     */
    private int[][] mChildIndex;

    private Context mContext;
    /**
     * Parallel arrays with one slot per hit. Folders come first, at indices 0 to directorySize-1,
     * and FileSortUtil fills the file slots after them. mTitle holds the group heading, mPath the
     * cache-side path, mTime the date text and mSize the size text.
     */
    private String[] mTitle;
    private String[] mTime;
    private String[] mPath;
    /**
     * Besides size text, mSize may hold TAG_DIR. The adapters and both click handlers test for
     * TAG_DIR to decide whether a row opens a directory or a file.
     */
    private String[] mSize;

    /**
     * A new adapter is built on each list-mode refresh instead of notifying the old one.
     */
    private ExpandableListAddImageAdapter adapter;

    /**
     * Assigned inside the posted list build. The cache worker's thumbnail updates search it for
     * ImageViews by tag.
     */
    private ExpandableListView mList;
    /**
     * Expanded state per slot. It is sent to DeleteDetailSearchFilerActivity under the EXPAND key
     * and replaced by that activity's returned array.
     */
    private boolean[] isGroupExpand;

    /**
     * Request codes for startActivityForResult. onActivityResult only distinguishes MULTI_DELETE
     * and PREVIEW; results under the other codes take the plain reload path.
     */
    private static final int FILER = 8086;

    private static final int PREVIEW = 8082;

    private static final int MOVE_SELECT = 8090;

    private static final int SINGLE_DELETE = 8081;

    private static final int MULTI_DELETE = 8080;

    private static final int PRINT_PREVIEW = 8083;

    /**
     * States of the shared cache worker. DOING is set when synchronizeCacheDirectory starts,
     * CANCEL when a waiting action asks it to stop, and FINISH when the worker is done, cancelled
     * or not.
     */
    private static final int CREATE_STATUS_DOING = 1;

    private static final int CREATE_STATUS_FINISH = 2;

    private static final int CREATE_STATUS_CANCEL = 3;

    /** キャッシュディレクトリの変換処理状況 */
    private static int createStatus = CREATE_STATUS_FINISH;

    /**
     * キャッシュ作成が終了していればtrueを返し、終了していなければ中断状態にしてfalseを返す
     */
    private static synchronized boolean cancelCreateUnlessFinished() {
        // static synchronized locks the class object, which is the same lock the worker holds when
        // it writes FINISH. The check and the switch to CANCEL therefore cannot interleave with
        // that write. The wait loops call this every 500 ms: it returns false and keeps the state
        // at CANCEL until the worker has written FINISH.
        if (createStatus == CREATE_STATUS_FINISH) {
            return true;
        }
        // The worker checks for CANCEL before each item of its three loops and breaks out when it
        // sees it. It then writes FINISH itself, which is what ends the callers' polling.
        createStatus = CREATE_STATUS_CANCEL;
        return false;
    }

    /**
     * Passed unchanged to every screen started from here. For modes 0 and 11 it is also given to
     * CreateCacheUtil.setV2PrintPreviewItem before the print preview opens.
     */
    private String mPrintPreviewSessionKey;

    /**
     * The last toast shown is kept so that onPause can cancel it.
     */
    private Toast toast = null;

    /**
     * Replaced with a new instance at the start of every getFileInfo run, before the search
     * itself. The cache worker and the dismiss listener in getFileInfoWait read it. It is null
     * until the first search.
     */
    private FileControl fs = null;

    /* ListView用変数 */
    private int savedPosition = -1;

    /**
     * Pixel offset of the first visible row, paired with savedPosition for setSelectionFromTop.
     * Both are saved on every item click and in onSaveInstanceState.
     */
    private int savedPositionY = 0;

    /**
     * Set by onActivityResult and consumed exactly once by the next posted list build. That build
     * restores the scroll position only when this was true.
     */
    private boolean isRestoreScrollPosition = false;

    /**
     * The scan-data directory to search. It defaults to the SD card home, is then overwritten from
     * the intent extras and, on recreation, from saved state.
     */
    private String realFilesDir = PathConstants.DIR_SDCARD_HOME;

    /**
     * Cache-side directory passed to FileControl.fileSearchFilter together with realFilesDir.
     */
    private String cacheFilesDir = PathConstants.DIR_SCANDATA;

    /**
     * Number of folder hits in the last search. Folder rows take the first directorySize slots of
     * the parallel arrays.
     */
    private int directorySize = 0;

    /**
     * Key into FileSearchSession's map that selects the search string and filter flags. It goes
     * into saved state so a recreated activity repeats the same search.
     */
    private String fileSearchSessionDataKey = null;

    /* ソート用変数 */
    private int sortId = 1;

    /**
     * Read from the profile during setup and changed by the sort dialog. It also decides whether
     * the folder block is sorted ascending or descending.
     */
    private boolean isSortAsc = true;

    /* グリッド用変数 */
    private GridView mGrid;
    /**
     * Grid adapter, rebuilt on every grid-mode refresh just like the list adapter.
     */
    private GridAddImageAdapter adapter_g;
    /**
     * Loaded from the profile in initializeData. It chooses the layout, the adapter, and how the
     * context menu and click handlers read their target view.
     */
    private boolean isGrid = true;

    /**
     * Marker written into mSize for folder rows and copied onto the text3 view's tag.
     * onCreateContextMenu reads that tag to label the rename item as file or folder.
     */
    private static final String TAG_DIR = "@2";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup lives in initializeData, so the list/grid toggle and onActivityResult can
        // rerun it without recreating the activity.
        initializeData(savedInstanceState);
    }

    /**
     * 画面表示の為のメソッド
     * @param savedInstanceState
     */
    private void initializeData(Bundle savedInstanceState) {
        // Profile settings come from the app's private preferences, in the section named by the
        // profilesearch1st string. The layout toggle and the sort dialog reread the same section.
        SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        ProfileData mProfileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        isGrid = mProfileData.getIsGrid();

        // グリッド形式の場合
        if (this.isGrid) {
            // The two layouts use different ids for the up button, so later lookups branch on
            // isGrid.
            setContentView(R.layout.detailsearchfilergridlayout);


        } else {
            // Group headers come from getGenericView. With the indicator removed there is no
            // expand arrow, which fits groups that are kept expanded.
            setContentView(R.layout.detailsearchfilerlayout);

            // グループインジケータのアイコンを空にする
            this.getExpandableListView().setGroupIndicator(null);
        }

        // 呼び出し元からの文字列を取得
        Bundle extras = getIntent().getExtras();
        // Values from the launching intent come first. A missing String key leaves null, and a
        // missing "type" leaves mId at 0, which is the print preview mode.
        if (extras != null) {
            mId = extras.getInt("type");
            realFilesDir = extras.getString("realFilesDir");
            cacheFilesDir = extras.getString("cacheFilesDir");
            fileSearchSessionDataKey = extras.getString("fileSearchSessionDataKey");
            mPrintPreviewSessionKey = extras.getString("PrintPreviewSessionKey");
        }
        // Saved state is read after the extras, so it wins on recreation. mId is not in saved
        // state and always comes from the intent.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("lvFirstVisiblePosition");
            savedPositionY = savedInstanceState.getInt("lvGetTop");
            realFilesDir = savedInstanceState.getString("realFilesDir");
            cacheFilesDir = savedInstanceState.getString("cacheFilesDir");
            fileSearchSessionDataKey = savedInstanceState.getString("fileSearchSessionDataKey");

        }

        // Both layouts send up-button clicks to onClick. Only the list also registers
        // onGroupClick, which returns false so the list handles the click itself.
        if (this.isGrid) {
            findViewById(R.id.detailsearchfilergridlayout_updir).setOnClickListener(this);
        } else {
            this.getExpandableListView().setOnGroupClickListener(this);
            findViewById(R.id.detailsearchfilerlayout_updir).setOnClickListener(this);

        }

        // Mode 4 gets long-press menus on the hits and the select button FILER_MULTI1. Modes 0, 1,
        // 2 and 11 get FILER_MULTI3 instead, and any other mode gets neither. Both buttons lead to
        // onClickDetailSelect.
        if (mId == 4) {
            // 項目選択ボタン
            if (this.isGrid) {
                registerForContextMenu(getGridView());
            } else {
                registerForContextMenu(getExpandableListView());
            }

            // When button names are turned off in the profile, the label is blanked and the height
            // is set to 50.
            findViewById(R.id.FILER_MULTI1).setOnClickListener(this);
            // ボタン名の表示設定
            if (mProfileData.getshowButtonName()) {
                ((Button) findViewById(R.id.FILER_MULTI1)).setText(R.string.arrangefiler_item1);
            } else {
                ((Button) findViewById(R.id.FILER_MULTI1)).setText("");
                ((Button) findViewById(R.id.FILER_MULTI1)).setHeight(50);
            }
            findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
        } else {
            // 項目選択ボタン
            findViewById(R.id.FILER_MULTI1).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer1).setVisibility(View.GONE);
            // With boolean operands the single | evaluates all four comparisons and gives the same
            // result as ||.
            if (mId == 2 | mId == 0 | mId == 1 | mId == 11) {
                findViewById(R.id.FILER_MULTI3).setOnClickListener(this);
                // ボタン名の表示設定
                if (mProfileData.getshowButtonName()) {
                    ((Button) findViewById(R.id.FILER_MULTI3)).setText(R.string.arrangefiler_item3);
                } else {
                    ((Button) findViewById(R.id.FILER_MULTI3)).setText("");
                    ((Button) findViewById(R.id.FILER_MULTI3)).setHeight(50);
                }

            } else {
                findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
                findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
            }
        }

        // The sort settings must be loaded before getFileInfoWait, because the posted list build
        // reads sortId and isSortAsc. Passing null means no message is shown after the refresh.
        isSortAsc = mProfileData.getIsSortAsc();
        sortId = mProfileData.getSortId();
        getFileInfoWait(null);

    }

    /**
     * リスト形式表示用のExpandableListViewを取得する
     *
     * @return リスト形式のビューへの参照
     */
    private ExpandableListView getExpandableListView() {
        // Looks the view up on every call, so it always returns the view from the layout currently
        // set.
        return (ExpandableListView) findViewById(R.id.list);
    }

    private GridView getGridView() {
        return (GridView) findViewById(R.id.grid);
    }

    // コンテキストメニュー表示処理(オーバーライド)
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // 呼び出し元取得
        ExpandableListView.ExpandableListContextMenuInfo listMenuInfo = null;
        AdapterView.AdapterContextMenuInfo gridMenuInfo = null;
        View targetView = null;
        // The menu info type follows the widget: AdapterContextMenuInfo for the grid and
        // ExpandableListContextMenuInfo for the list. In the list, a long press on a header is
        // recognised because the header itself is the groupLayout view, and no menu is shown for
        // it.
        if (this.isGrid) {
            gridMenuInfo = (android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;
            targetView = gridMenuInfo.targetView;
        } else {
            listMenuInfo = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            targetView = listMenuInfo.targetView;
            // グループ部分が選択された場合はメニューを表示しない
            LinearLayout llGroup = (LinearLayout)targetView.findViewById(R.id.groupLayout);
            if (llGroup != null) {
                menu.close();
                return;
            }
        }

        // Both adapters tag text3 with TAG_DIR for folders and with an empty string for files, so
        // the rename item is labelled as folder or file accordingly.
        TextView tvPath = (TextView) targetView.findViewById(R.id.text3);
        // タイトル
        menu.setHeaderTitle("");

        if (tvPath.getTag().toString().equals(TAG_DIR)) {
            menu.add(Menu.NONE, CONTEXT_MENU_CHANGENAME_ID, Menu.NONE, R.string.filer_contextmenu_changefoldername);
        } else {
            menu.add(Menu.NONE, CONTEXT_MENU_CHANGENAME_ID, Menu.NONE, R.string.filer_contextmenu_changefilename);
        }
        // 移動
        menu.add(Menu.NONE, CONTEXT_MENU_MOVE_ID, Menu.NONE, R.string.filer_contextmenu_move);
        // 削除
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE_ID, Menu.NONE, R.string.filer_contextmenu_delete);
    }

    /***
     * コンテキストメニュー押下時処理(オーバーライド)<br>
     * キャッシュファイル作成 終了待ちダイアログを表示しキャッシュファイルの作成を中断する。
     *
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 識別用の番号で処理を分岐させています。

        // 名前変更・移動・削除のみ処理する
        if (item.getItemId() == CONTEXT_MENU_CHANGENAME_ID
                | item.getItemId() == CONTEXT_MENU_MOVE_ID | item.getItemId() == CONTEXT_MENU_DELETE_ID) {
            // キャッシュファイルの作成が終了している場合
            if (createStatus == CREATE_STATUS_FINISH) {
                // キャッシュファイル作成 終了待ちダイアログを表示せず処理を行う。
                return onContextItemSelectedDetail(item);
            } else {
                // キャッシュファイル作成 終了待ちダイアログを表示する。
                // 用意
                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                pDialog.setMessage(getString(R.string.MSG_WAITING));
                pDialog.setCancelable(false);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
                // The chosen menu action runs from this dismiss listener. The dialog is dismissed
                // only after the worker has reported FINISH, so rename, move or delete never run
                // while cache files are being written.
                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialog) {
                        onContextItemSelectedDetail(item);
                    }
                });
                // 待ち状態中

                final Runnable run = new Runnable() {

                    // The NFC dialog is suppressed only if it was not already suppressed. The
                    // finally block undoes only this block's own change, so a flag set by someone
                    // else stays set.
                    public void run() {
                        // NFCダイヤログ抑制
                        boolean bIsNoDisp = NFCAcceptedDialogActivity.isDenyNfc();
                        if (bIsNoDisp == false) {
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }
                        try {
                            boolean bIsFirstTime = true;
                            // ずっと回す
                            while (true) {

                                // Polls every 500 ms. The first poll that finds the worker still
                                // running also sets ConvertJpeg.forceClose, and the worker resets
                                // it to false when it finishes. InterruptedException is swallowed,
                                // so the loop ends only when the state is FINISH.
                                if (cancelCreateUnlessFinished()) {
                                    break;
                                } else {
                                    if (bIsFirstTime == true) {
                                        // キャッシュ作成中断
                                        ConvertJpeg.forceClose = true;
                                        bIsFirstTime = false;
                                    }
                                }
                                try {
                                    // 割り込みがはいっても、終了したくないのだが
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                        } finally {
                            // NFCダイヤログ抑制解除
                            if (bIsNoDisp == false) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }
                        // 解除認知したからリスナーを呼び出します。
                        pDialog.dismiss();
                    }
                };
                // スレット内の要求処理を非同期で行うための新しいスレットの作成
                new Thread(run).start();
                // Returns at once. The menu action runs later, when the wait dialog is dismissed;
                // Dialog.dismiss may be called from the polling thread, and the listener runs on
                // the dialog's own thread.
                return true;
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /***
     * コンテキストメニュー押下時処理の個別処理
     *
     * @param item メニューの情報
     * @return イベントがコンシュームされる場合はtrue、されない場合はfalse
     */
    private boolean onContextItemSelectedDetail(MenuItem item) {
        // Routes the three menu ids to their handlers. An unexpected id is still reported as
        // consumed.
        switch (item.getItemId()) {
            // 名前の変更
            case CONTEXT_MENU_CHANGENAME_ID:
                return onContextItemSelectedChangeName(item);
            // 移動
            case CONTEXT_MENU_MOVE_ID:
                return onContextItemSelectedMove(item);
            // 削除
            case CONTEXT_MENU_DELETE_ID:
                return onContextItemSelectedDelete(item);
        }
        return true;
    }

    /**
     * 名前変更メニュー選択時処理<br>
     *
     * @param item メニューの情報
     * @return イベントがコンシュームされる場合はtrue、されない場合はfalse
     */
    private boolean onContextItemSelectedChangeName(MenuItem item) {
        View targetView = null;

        // リスト形式でもグリッド形式でも呼び出し元Viewを取得する
        if (this.isGrid) {
            final android.widget.AdapterView.AdapterContextMenuInfo gridMenuInfo = (android.widget.AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            targetView = gridMenuInfo.targetView;
        } else {
            final ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item
                    .getMenuInfo();
            targetView = menuInfo.targetView;
        }

        // レイアウトからファイルパス取得用TextViewのオブジェクト取得
        final TextView oTvPath = (TextView) targetView.findViewById(R.id.text1);
        // The cache-side path is stored on text1 under the R.id.path key by getChildView and
        // getView. ScanFileUtil maps it back to the real scan-data path.
        final String path = (String) oTvPath.getTag(R.id.path);

        // パスからFileオブジェクトの作成
        File oFile = new File(path);
        final String oFileName = oTvPath.getText().toString();
        final boolean isFile;
        // ファイルバージョンかフォルダーバージョンかの判定
        TextView oSize = (TextView) targetView.findViewById(R.id.text2);
        String oSizeString = oSize.getText().toString();
        // A row counts as a file when its text2 view has text. The adapters show mTime there, and
        // getFileInfo gives folders an empty mTime, so an empty date means a folder.
        if (oSizeString.length() > 0) {
            isFile = true;
        } else {
            isFile = false;
        }

        // キャッシュファイルからScanData配下のファイルパスを取得
        final String scanDataRealPath;

        if (isFile) {
            scanDataRealPath = ScanFileUtil.getScandataFilepathFromCacheDirectory(oFile);
        } else {
            scanDataRealPath = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(oFile);

        }
        final File realFile = new File(scanDataRealPath);

        // ダイヤログで使用するUIパーツの用意

        final EditText edt;
        final TextView tvError;
        final TextView tvExt;
        final View v;
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);

        // ファイルの場合は拡張子付きのバージョン
        if (isFile) {
            // Files get the layout with a separate extension label, so the user edits only the
            // base name.
            v = inflater.inflate(R.layout.input_dialog_extension, null);
        } else {
            v = inflater.inflate(R.layout.input_dialog, null);
        }

        edt = (EditText) v.findViewById(R.id.inputdialog_edittext);
        tvError = (TextView) v.findViewById(R.id.inputdialog_textview);
        tvExt = (TextView) v.findViewById(R.id.inputdialog_extension);

        // 下準備
        if (isFile == true) {
            String str;
            String ext;

            // Splits at the last dot. For example, "scan.v2.pdf" gives base "scan.v2" and
            // extension ".pdf", and "readme" is all base. ".profile" has its dot at index 0, so it
            // is all extension with an empty base, and any rename of it then fails the
            // required-name check below.
            int type = oFileName.lastIndexOf(".");

            if (type == 0) {
                str = "";
                ext = oFileName;
            } else if (type < 0) {
                str = oFileName;
                ext = "";
            } else {
                str = oFileName.substring(0, type);
                ext = oFileName.substring(type);
            }
            edt.setText(str);
            tvExt.setText(ext);
        } else {
            edt.setText(oFileName);
        }

        edt.selectAll();
        // タイトルのテキストの準備
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (isFile == true) {
            builder.setTitle(R.string.inputdialog_changefilenametitle);
        } else {
            builder.setTitle(R.string.inputdialog_changefoldernametitle);
        }
        builder.setView(v);

        // The positive button gets no listener from the builder. A View.OnClickListener is
        // attached to the shown button instead, so a failed check can keep the dialog open; a
        // builder listener always closes it.
        builder.setPositiveButton(R.string.inputdialog_changenamepositivebutton, null);
        builder.setNegativeButton(R.string.inputdialog_negativebutton, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dlg = builder.create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);

        // The buttons exist only after show(), so the listener has to be attached after it.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // エラーラベルのクリア処理
                tvError.setText("");

                // ファイルの新しい名前の取得
                final String newFileName;

                // 拡張子の選択肢がある場合はそれを付与する
                if (isFile == true) {
                    // The full name is the edited base plus the fixed extension label. For
                    // example, base "minutes" and ".pdf" give "minutes.pdf".
                    newFileName = edt.getText().toString() + tvExt.getText().toString();
                } else {
                    newFileName = edt.getText().toString();
                }

                int iErrorCode;
                final String sItemName;
                // ファイル名のバリデーションの実施
                if (isFile == true) {
                    // An empty base is rejected with code 1 even when an extension is present.
                    // Otherwise the full name goes through checkFileName; folder names go straight
                    // to checkFolderName.
                    if (edt.getText().toString().length() <= 0) {
                        iErrorCode = 1;
                    } else {
                        iErrorCode = checkFileName(newFileName);
                    }
                    sItemName = getString(R.string.SUBMSG_FILENAME_ERR);
                } else {
                    iErrorCode = checkFolderName(newFileName);
                    sItemName = getString(R.string.SUBMSG_FOLDERNAME_ERR);
                }

                // 前と名前が変わっていない場合はそのまま処理を終了させる
                if (oFileName.equals(newFileName)) {
                    // The unchanged-name test runs after the checks but before any error is shown.
                    // An unchanged name therefore closes the dialog quietly, whatever the checks
                    // returned.
                    dlg.dismiss();
                    return;
                }

                // バリデーションエラーがある場合は処理を終了する
                if (0 < iErrorCode) {
                    // Codes 1, 3, 5 and 103 are the ones checkFileName and checkFolderName return.
                    // The message appears inside the dialog, which stays open for another try.
                    String strMsg = "";
                    switch (iErrorCode) {
                        case 1: // 未入力
                            strMsg = String.format(getString(R.string.MSG_REQUIRED_ERR), sItemName);
                            break;
                        case 3: // 使用不可の文字列が含まれる
                            strMsg = String.format(getString(R.string.MSG_CHAR_TYPE_PATH_ERR), sItemName);
                            break;
                        case 5: // ファイル名・フォルダ名の文字数が上限(200バイト)を超えた
                            strMsg = String.format(getString(R.string.MSG_FILEFOLDER_LENGTH_ERR), sItemName);
                            break;
                        case 103: // emojiが使用されている場合
                            strMsg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), sItemName, getString(R.string.SUBMSG_EMOJI));
                            break;
                    }
                    tvError.setText(strMsg);
                    return;
                }

                // 同一ディレクトリ内の存在チェック
                File parentFile = realFile.getParentFile();
                // The new name is placed in the real item's parent directory and its existence is
                // tested there, so a name already taken by a file or folder is refused. The
                // separator check adds a trailing slash only when the parent path lacks one.
                String newFolderPath = parentFile.getPath();
                if (!newFolderPath.endsWith(File.separator)) {
                    newFolderPath = newFolderPath + File.separator;
                }
                File oFileFolder = new File(newFolderPath + newFileName);

                String strMsg = "";
                if (oFileFolder.exists() == true) {
                    if (isFile == true) {
                        strMsg = String.format(getString(R.string.MSG_EXISTS_FILENAME_ERR), sItemName);
                    } else {
                        strMsg = String.format(getString(R.string.MSG_EXISTS_FOLDERNAME_ERR), sItemName);
                    }
                    tvError.setText(strMsg);
                    return;
                }

                // 変更前のファイル/フォルダ
                File oldFile = new File(newFolderPath + oFileName);

                // Cache entries are renamed first, then FileControl.move moves the real item. An
                // exception from either part shows the rename error in the dialog and keeps it
                // open. File.renameTo reports failure by returning false, so a cache rename that
                // does not happen never reaches this catch.
                try {
                    File oFileCache;
                    if (isFile == true) {
                        // キャッシュディレクトリの取得
                        String sCacheFilePath = ScanFileUtil.getCacheFileDirectoryFromScanData(oldFile);
                        // An empty path from ScanFileUtil means there is no cache directory, and
                        // only the real file is moved.
                        if ("".equals(sCacheFilePath) == false) {
                            oFileCache = new File(sCacheFilePath);

                            // キャッシュファイルのパス取得
                            String sCacheFileName = oFileCache.getName();

                            // Builds the new cache directory name: the old name's part before its
                            // first hyphen, then the new base with its inner dots, then a hyphen
                            // and the new extension. For example, a cache directory "P-scan-pdf"
                            // renamed to "minutes.v2.pdf" becomes "P-minutes.v2-pdf". A new name
                            // without a dot gives "P-minutes" with no extension part.
                            String[] sFileNames = sCacheFileName.split("-", -1);
                            String[] sFileExtensions = oldFile.getName().split("\\.", -1);
                            // sFileNameOnly is the old name without its last dot segment, so
                            // "scan.v2.pdf" gives "scan.v2", and a dotless name stays whole. The
                            // -1 limit keeps empty trailing parts, so "a." splits into "a" and an
                            // empty extension.
                            String sFileNameOnly = sFileExtensions[0];
                            for (int i = 1; i < sFileExtensions.length - 1; i++) {
                                sFileNameOnly = sFileNameOnly + "." + sFileExtensions[i];
                            }
                            String[] sAfterNewFileName = oFileFolder.getName().split("\\.", -1);
                            String sAfterNewFileNameOnly = sAfterNewFileName[0];
                            for (int i = 1; i < sAfterNewFileName.length - 1; i++) {
                                sAfterNewFileNameOnly = sAfterNewFileNameOnly + "." + sAfterNewFileName[i];
                            }

                            // キャッシュファイルの新しいパスを作成
                            String sNewCacheFileName = sFileNames[0] + "-" + sAfterNewFileName[0];
                            for (int i = 1; i < sAfterNewFileName.length - 1; i++) {
                                sNewCacheFileName = sNewCacheFileName + "." + sAfterNewFileName[i];
                            }
                            if (sAfterNewFileName.length > 1) {
                                sNewCacheFileName = sNewCacheFileName + "-" + sAfterNewFileName[sAfterNewFileName.length - 1];
                            }

                            String sNewCacheFilePath = oFileCache.getParent() + File.separator + sNewCacheFileName;
                            File newCacheFile = new File(sNewCacheFilePath);

                            // キャッシュファイル名変更
                            oFileCache.renameTo(newCacheFile);

                            // 中身のファイルを変更します。
                            String sOldTxtName;
                            String sNewTxtName;
                            // The text file inside the cache is named base plus ".txt" only when
                            // the name has an extension. A dotless name uses its bare name for the
                            // text file.
                            if (sFileExtensions.length > 1) {
                                sOldTxtName = sFileNameOnly + ".txt";
                            } else {
                                sOldTxtName = sFileNameOnly;
                            }
                            if (sAfterNewFileName.length > 1) {
                                sNewTxtName = sAfterNewFileNameOnly + ".txt";
                            } else {
                                sNewTxtName = sAfterNewFileNameOnly;
                            }

                            // txtファイル変更
                            File oldTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + sOldTxtName);
                            File newTxtFile = new File(newCacheFile.getAbsolutePath() + File.separator + sNewTxtName);
                            if (oldTxtFile.exists()) {
                                oldTxtFile.renameTo(newTxtFile);
                            }
                            // thumbnailファイル変更
                            sOldTxtName = sFileNameOnly + ".png";
                            sNewTxtName = sAfterNewFileNameOnly + ".png";
                            // The thumbnail sits in the thumbnail subfolder, named base plus
                            // ".png".
                            File oldThumbFile = new File(newCacheFile.getAbsolutePath() + File.separator + "thumbnail/" + sOldTxtName);
                            File newThumbFile = new File(newCacheFile.getAbsolutePath() + File.separator + "thumbnail/" + sNewTxtName);
                            if (oldThumbFile.exists()) {
                                oldThumbFile.renameTo(newThumbFile);
                            }
                            // 変更前ファイル変更
                            File beforeDeleteFile = new File(newCacheFile.getAbsolutePath() + File.separator + oldFile.getName());
                            // An entry named exactly like the real file is renamed to the new full
                            // name.
                            File deleteFile = new File(newCacheFile.getAbsolutePath() + File.separator + oFileFolder.getName());
                            if (beforeDeleteFile.exists()) {
                                beforeDeleteFile.renameTo(deleteFile);
                            }

                            // 変換後ファイル変更
                            sOldTxtName = sFileNameOnly + ".jpg";
                            sNewTxtName = sAfterNewFileNameOnly + ".jpg";
                            // A ".jpg" with the base name is renamed both at the top of the cache
                            // directory and under PrintFile.
                            File converedFile = new File(newCacheFile.getAbsolutePath() + File.separator + sOldTxtName);
                            File afterConverFile = new File(newCacheFile.getAbsolutePath() + File.separator + sNewTxtName);
                            if (converedFile.exists()) {
                                converedFile.renameTo(afterConverFile);
                            }

                            // 変換後ファイル変更2
                            sOldTxtName = sFileNameOnly + ".jpg";
                            sNewTxtName = sAfterNewFileNameOnly + ".jpg";
                            File beforePrintConverFile = new File(newCacheFile.getAbsolutePath() + File.separator + "PrintFile/" + sOldTxtName);
                            File printConverFile = new File(newCacheFile.getAbsolutePath() + File.separator + "PrintFile/" + sNewTxtName);
                            if (beforePrintConverFile.exists()) {
                                beforePrintConverFile.renameTo(printConverFile);
                            }

                            // html変更
                            sOldTxtName = sFileNameOnly + ".html";
                            sNewTxtName = sAfterNewFileNameOnly + ".html";
                            File beforeHtml = new File(newCacheFile.getAbsolutePath() + File.separator + sOldTxtName);
                            File afterHtml = new File(newCacheFile.getAbsolutePath() + File.separator + sNewTxtName);
                            if (beforeHtml.exists()) {
                                beforeHtml.renameTo(afterHtml);
                            }

                            // html生成
                            String sHtmlName = sAfterNewFileNameOnly + ".html";
                            // For JPEG and PNG names the HTML is regenerated rather than only
                            // renamed. The single image passed in is the renamed original for JPEG
                            // and the renamed ".jpg" conversion for PNG. The old HTML is deleted
                            // first, and a nonzero result from createHtmlFileForSplit throws,
                            // which leads to the rename error.
                            File fileHtml = new File(newCacheFile.getAbsolutePath() + File.separator + sHtmlName);
                            if (fileHtml.exists()) {
                                Common.FILE_TYPE fileType = Common.checkFiletype(oFileFolder.getName());
                                if (fileType == Common.FILE_TYPE.JPEG || fileType == Common.FILE_TYPE.PNG) {
                                    String sFilePath = "";
                                    if (fileType == Common.FILE_TYPE.JPEG) {
                                        sFilePath = newCacheFile.getAbsolutePath() + File.separator + oFileFolder.getName();
                                    } else {
                                        String sBmpName = sAfterNewFileNameOnly + ".jpg";
                                        sFilePath = newCacheFile.getAbsolutePath() + File.separator + sBmpName;
                                    }
                                    File bmpFile = new File(sFilePath);
                                    if (bmpFile.exists()) {
                                        ArrayList<String> oArrImage = new ArrayList<String>();
                                        oArrImage.add(sFilePath);

                                        // 変換後ファイルの作成
                                        FileControl.delete(fileHtml);
                                        int iReturn = CreateHtml
                                                .createHtmlFileForSplit(fileHtml.getAbsolutePath(), oArrImage);
                                        if (iReturn != 0) {
                                            throw new IOException();
                                        }
                                    }
                                }
                            }

                        }

                    } else {
                        // フォルダ名変更
                        String sCacheDirectoryOldPath = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(
                                oldFile);
                        // For a folder, the cache directory paths are derived from the old and new
                        // real paths, and the whole cache directory is renamed if the old one
                        // exists.
                        String sCacheDirectoryNewPath = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(
                                oFileFolder);

                        File oCacheOld = new File(sCacheDirectoryOldPath);
                        File oCacheNew = new File(sCacheDirectoryNewPath);

                        if (oCacheOld.exists()) {
                            // リネーム
                            oCacheOld.renameTo(oCacheNew);
                        }
                    }
                    // ファイル移動
                    FileControl.move(oldFile, oFileFolder.getAbsolutePath());
                } catch (Exception e) {
                    // エラー出力
                    if (isFile == true) {
                        tvError.setText(getString(R.string.MSG_CHANGENAME_FILENAME_ERR));
                    } else {
                        tvError.setText(getString(R.string.MSG_CHANGENAME_FOLDERNAME_ERR));
                    }
                    return;
                }

                // On success the dialog closes and the search runs again. The completion message
                // is shown by getFileInfoWait's dismiss listener after the refresh.
                dlg.dismiss();

                // 正常処理が終了したメッセージ
                if (isFile == true) {
                    getFileInfoWait(getString(R.string.MSG_CHANGENAME_FILENAME_COMPLETE));
                } else {
                    getFileInfoWait(getString(R.string.MSG_CHANGENAME_FOLDERNAME_COMPLETE));
                }
            }
        });
        return true;
    }

    /**
     * 「移動」選択時処理<br>
     *
     * @param item メニューの情報
     * @return イベントがコンシュームされる場合はtrue、されない場合はfalse
     */
    private boolean onContextItemSelectedMove(MenuItem item) {
        final View v;

        // リスト形式でもグリッド形式でも呼び出し元Viewを取得する
        if (this.isGrid) {
            final AdapterView.AdapterContextMenuInfo gridMenuInfo = (android.widget.AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            v = gridMenuInfo.targetView;
        } else {
            final ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item
                    .getMenuInfo();
            v = menuInfo.targetView;
        }

        // 位置取得

        final TextView oTvPath = (TextView) v.findViewById(R.id.text1);
        final String path = (String) oTvPath.getTag(R.id.path);

        File oFile = new File(path);

        // キャッシュファイルからScanData配下のパスを取得
        final String scanDataRealPath;

        // ファイル版かフォルダ版かの判定
        TextView oSize = (TextView) v.findViewById(R.id.text2);
        String oSizeString = oSize.getText().toString();
        if (oSizeString.length() > 0) {
            scanDataRealPath = ScanFileUtil.getScandataFilepathFromCacheDirectory(oFile);
        } else {
            scanDataRealPath = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(oFile);

        }

        // MoveFilerActivity receives one-element arrays: pathes holds the real path and dirtags
        // the text3 tag, which is TAG_DIR for a folder and empty for a file. Its result comes back
        // under MOVE_SELECT, which takes the plain reload path in onActivityResult.
        final String realPath = scanDataRealPath;

        String viewPath = ((TextView) v.findViewById(R.id.text3)).getTag().toString();
        final String[] dirtags = {viewPath};
        final String[] pathes = {realPath};

        Intent intent = new Intent(this, MoveFilerActivity.class);
        intent.putExtra("movefilerrealfilesdir", realFilesDir);
        intent.putExtra("pathes", pathes);
        intent.putExtra("dirtags", dirtags);
        startActivityForResult(intent, MOVE_SELECT);
        return true;
    }

    /**
     * 「削除」選択時処理<br>
     *
     * @param item メニューの情報
     * @return イベントがコンシュームされる場合はtrue、されない場合はfalse
     */
    private boolean onContextItemSelectedDelete(MenuItem item) {
        View v = null;

        // リスト形式でもグリッド形式でも呼び出し元Viewを取得する
        // ExpandableListViewに限って取り出し方が違う
        if (this.isGrid) {
            AdapterView.AdapterContextMenuInfo gridMenuInfo = (android.widget.AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            v = gridMenuInfo.targetView;
        } else {
            ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item
                    .getMenuInfo();
            v = menuInfo.targetView;
        }

        final TextView oTvPath = (TextView) v.findViewById(R.id.text1);
        final String path = (String) oTvPath.getTag(R.id.path);

        // キャッシュファイル
        File oFile = new File(path);
        final File realFile;
        final String scanDataRealPath;
        boolean isFile;
        // ファイル版かフォルダ版かの判定
        TextView oSize = (TextView) v.findViewById(R.id.text2);
        String oSizeString = oSize.getText().toString();
        // Same date-text test as in rename: an empty text2 means a folder.
        if (oSizeString.length() > 0) {
            isFile = true;
        } else {
            isFile = false;
        }

        // キャッシュファイルからScanData配下のパスを取得
        if (isFile) {
            scanDataRealPath = ScanFileUtil.getScandataFilepathFromCacheDirectory(oFile);
        } else {
            scanDataRealPath = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(oFile);

        }

        // Only the real scan-data item is deleted here, through FileControl.delete. The refresh
        // that follows runs the cache worker again.
        realFile = new File(scanDataRealPath);

        // ダイアログ用のパーツの取得
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (isFile == true) {
            builder.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM), getString(R.string.SUBMSG_FILE)));
        } else {
            builder.setMessage(String
                    .format(getString(R.string.MSG_DEL_ANY_CONFIRM), getString(R.string.SUBMSG_FOLDER)));
        }

        // Back cannot dismiss this dialog, and outside touches are turned off after show, so only
        // the two buttons close it.
        builder.setCancelable(false); // 押し戻し不可

        // ボタンの設定
        builder.setPositiveButton(getString(R.string.deletedialog_positivebutton), null);
        builder.setNegativeButton(getString(R.string.deletedialog_negativebutton),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        final AlertDialog dlg = builder.show();

        // 差し替え
        dlg.setCanceledOnTouchOutside(false);
        // If the delete throws, an error alert appears and this dialog stays open. Only a delete
        // that succeeds closes the dialog and refreshes with the completion message.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // ファイル消去
                    FileControl.delete(realFile);
                } catch (Exception e) {
                    // エラー出力
                    Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_ERR), DetailSearchFilerActivity.this);
                    return;
                }
                dlg.dismiss();
                getFileInfoWait(getString(R.string.MSG_DEL_COMPLETE));
            }
        });
        return true;
    }

    /**
     * キャッシュディレクトリの同期を行う
     *
     */
    private void synchronizeCacheDirectory() {
        final Runnable runnable = new Runnable() {
            public void run() {
                // Marks the worker as running before touching any list; every waiting action
                // watches this state. The steps run in a fixed order: delete stale cache files,
                // delete stale cache directories, then build caches for added entries. CANCEL is
                // checked before each item.
                createStatus = CREATE_STATUS_DOING;

                // ファイルを追加
                List<String> oAdditionalPathList = fs.getAddFileList();
                // Added paths are processed in reverse string order, because the comparator is
                // object2.compareTo(object1). For example, a path ending in "b" comes before one
                // ending in "a".
                Collections.sort(oAdditionalPathList, new Comparator<String>() {

                    public int compare(String object1, String object2) {
                        return object2.compareTo(object1);
                    }
                });

                // ファイルを削除
                List<String> oAllPathList = fs.getDelFileList();
                // A failed deletion is skipped, and the loop moves on to the next path.
                for (String strFile : oAllPathList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    try {
                        // ファイル消去
                        FileControl.delete(new File(strFile));
                    } catch (Exception e) {
                        // do nothing
                    }

                }

                // ディレクトリを削除
                oAllPathList = fs.getDelDirList();
                for (String strDir : oAllPathList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    try {
                        // フォルダ消去
                        FileControl.delete(new File(strDir));
                    } catch (Exception e) {
                        // do nothing
                    }

                }

                // キャッシュファイルの作成
                for (String sFileDirectoryPath : oAdditionalPathList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    final String cacheDirectoryName = sFileDirectoryPath;
                    final File oFileDirectory = new File(sFileDirectoryPath);
                    // Each added path names a cache directory. A path that does not exist or is a
                    // plain file is skipped.
                    if (oFileDirectory.exists() == false || oFileDirectory.isFile() == true) {
                        // フォルダじゃない場合には次へ
                        continue;
                    }

                    // A one-element array that FileControl.createTemp can write an error code
                    // into.
                    int[] iErrorCode = new int[]{0};

                    // スキャンデータディレクトリのファイルを取得
                    File oFileScanData = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(
                            oFileDirectory));

                    // キャッシュ作成
                    String cacheFilePath = FileControl.createTemp(oFileScanData, false,
                            false, oFileDirectory.getAbsolutePath(),
                            DetailSearchFilerActivity.this.thisActivity, iErrorCode, false, true);
                    // The path returned by createTemp is deleted unless Common.checkFiletype
                    // reports JPEG, and then FileControl.createUpdatedateFile runs for the scan
                    // file and cache directory. Exceptions are ignored so the loop continues.
                    if (cacheFilePath != null) {
                        try {
                            Common.FILE_TYPE type = Common.checkFiletype(cacheFilePath);
                            if (type != Common.FILE_TYPE.JPEG) {
                                FileControl.delete(new File(cacheFilePath));
                            }
                            FileControl.createUpdatedateFile(oFileScanData, oFileDirectory);
                        } catch (Exception e) {
                        }
                    }

                    // サムネイルファイルが存在するか判断
                    boolean isExist = false;
                    // A UI update is posted only when the thumbnail file exists. The update finds
                    // the row's ImageView by its tag, which the adapters set to the same cache
                    // path. Only rows currently attached can be found; other rows load the
                    // thumbnail when the adapter binds them.
                    try {
                        File f = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(oFileDirectory));
                        if (f.exists()) {
                            isExist = true;
                        }
                    } catch (Exception e) {

                    }
                    // サムネイルの取得
                    if (isExist) {
                        // 画面にアップデート
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageView oImageView = null;
                                if (isGrid) {
                                    oImageView = (ImageView) mGrid.findViewWithTag(cacheDirectoryName);
                                } else {
                                    oImageView = (ImageView) mList.findViewWithTag(cacheDirectoryName);
                                }

                                if (oImageView != null) {
                                    // ImageView取得したので、Bitmapを設定する
                                    Bitmap bmp = new PictureCtrl()
                                            .getThumbnailBMP(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(oFileDirectory));
                                    // If the bitmap cannot be read, the icon falls back to one
                                    // chosen from the file type of the scan-data file name.
                                    if (bmp != null) {
                                        oImageView.setImageBitmap(bmp);
                                    } else {
                                        // ファイル名からアイコンを設定する
                                        String sFileName = ScanFileUtil
                                                .getScandataFilenameFromCacheDirectory(oFileDirectory);

                                        Common.FILE_TYPE fileType = Common.checkFiletype(sFileName);

                                        Common.setFileIcon(oImageView, fileType);
                                    }
                                }
                            }
                        });

                    }

                }

                // FINISH is written under the class lock, so it cannot interleave with
                // cancelCreateUnlessFinished. forceClose is reset afterwards so later conversions
                // run normally. Both steps also run after a CANCEL, and that is what lets the wait
                // loops end.
                synchronized (DetailSearchFilerActivity.class) {
                    createStatus = CREATE_STATUS_FINISH;
                }
                ConvertJpeg.forceClose = false;
            }
        };

        // スレット内の要求処理を非同期で行うための新しいスレットの作成
        new Thread(runnable).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // toastが残っている場合はキャンセルする
        if (toast != null) {
            // Cancels the last toast when the screen pauses.
            toast.cancel();
        }
    }

    /**
     * 待機ダイアログを表示してファイル情報を取得し、画面を更新する
     *
     * @param msg 更新後に表示するメッセージ(不要な場合はnull)
     */
    private void getFileInfoWait(final String msg) {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        // Runs after the search thread dismisses the dialog. It shows msg in an alert when msg is
        // non-empty, and a toast when fs reports files that could not be added. fs is already the
        // new instance even when the search threw.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                if (msg != null && msg.length() > 0) {
                    Common.showSimpleAlertDialog(msg, DetailSearchFilerActivity.this);
                }
                // 表示できなかったファイルがある場合は通知する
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

        final Runnable run = new Runnable() {
            public void run() {
                // NFCダイヤログ抑制
                boolean bIsNoDisp = NFCAcceptedDialogActivity.isDenyNfc();
                if (bIsNoDisp == false) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    try {
                        // The 500 ms pause comes before the search, so the wait dialog stays up
                        // for at least that long.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    getFileInfo();
                } finally {
                    // NFCダイヤログ抑制解除
                    if (bIsNoDisp == false) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }

                pDialog.dismiss();
            }
        };
        // スレット内の要求処理を非同期で行うための新しいスレットの作成
        new Thread(run).start();
    }

    /**
     * 検索条件でファイルを検索し、結果を一覧に表示する
     */
    private void getFileInfo() {
        // Runs on the background thread started by getFileInfoWait. If the session has no entry
        // for the key, the search call inside the try throws. The method then returns with the
        // screen unchanged and no cache sync.
        final FileSearchSessionData oFileSearchSessionData = FileSearchSession.getInstance()
                .getFileSearchSessionDataMap().get(fileSearchSessionDataKey);

        final String homePath;
        final String scanDataPath;
        final String filePathPrefix;
        // The preferences flag picks the storage root. homePath is used only to strip the prefix
        // for the path label, and scanDataPath configures FileControl.
        if (SaveDomainData.getIsFilerSdCardDirectory(getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE))) {
            homePath = PathConstants.DIR_SDCARD_HOME;
            scanDataPath = PathConstants.DIR_SCANDATA;
            filePathPrefix = getString(R.string.filepathprefix_sdcard) + " ";
        } else {
            homePath = PathConstants.DIR_INNER_HOME;
            scanDataPath = PathConstants.DIR_SCANDATA_INNER;
            filePathPrefix = getString(R.string.filepathprefix_inner) + " ";
        }

        fs = new FileControl(scanDataPath);
        // Unit strings passed in the order byte, KB, MB, GB.
        fs.setExtension(getString(R.string.unit_byte), getString(R.string.unit_kb), getString(R.string.unit_mb),
                getString(R.string.unit_gb));
        try {
            // 検索の実行
            fs.fileSearchFilter(realFilesDir, cacheFilesDir, oFileSearchSessionData.getSearchString(),
                    oFileSearchSessionData.getIncludeSubFolder(), oFileSearchSessionData.getFilterFolder(),
                    oFileSearchSessionData.getFilterPdf(), oFileSearchSessionData.getFilterTiff(),
                    oFileSearchSessionData.getFilterImage(), oFileSearchSessionData.getFilterOffice());
        } catch (Exception e) {
            return;
        }

        // フォルダを名前順にソート
        if (isSortAsc) {
            // Sorts fs's folder list in place by last path segment only. Collections.sort is
            // stable, so folders with equal names keep their search order. The descending
            // comparator returns the opposite sign.
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {

                public int compare(String object1, String object2) {
                    File file1 = new File(object1);
                    File file2 = new File(object2);
                    return file1.getName().compareTo(file2.getName());
                }
            });
        } else {
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {

                public int compare(String object1, String object2) {
                    File file1 = new File(object1);
                    File file2 = new File(object2);
                    if (file1.getName().compareTo(file2.getName()) < 0) {
                        return 1;
                    }
                    if (file1.getName().compareTo(file2.getName()) > 0) {
                        return -1;
                    }
                    return 0;
                }
            });
        }

        // directorySize and fileSize are fixed here, on the background thread, before the UI work
        // is posted.
        directorySize = fs.getNowDirList().size();
        final int fileSize = fs.getListSize2();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reads and clears the restore flag first, so a later refresh that
                // onActivityResult did not start does not jump the scroll position.
                final boolean isRestore = isRestoreScrollPosition;
                isRestoreScrollPosition = false;
                // パス表示
                String sRelativePath = realFilesDir.substring(homePath.length());
                if (!sRelativePath.startsWith("/")) {
                    sRelativePath = "/" + sRelativePath;
                }
                ((TextView) findViewById(R.id.FilerPath)).setText(filePathPrefix + sRelativePath);
                setTitle(String.format(getString(R.string.search_title),
                        "\"" + oFileSearchSessionData.getSearchString() + "\"", directorySize + fileSize));

                // FILER_MULTI3 is enabled only when there are file hits; folder hits alone leave
                // it disabled.
                findViewById(R.id.FILER_MULTI3).setEnabled(fileSize != 0);

                // 該当なしの場合
                if (directorySize + fileSize == 0) {
                    // With no hits the view is hidden and the runnable returns before any array or
                    // adapter is rebuilt, so the previous arrays and adapter stay behind the
                    // hidden view.
                    if (isGrid) {
                        getGridView().setVisibility(View.INVISIBLE);
                    } else {
                        getExpandableListView().setVisibility(View.INVISIBLE);
                    }
                    findViewById(R.id.FILER_MULTI1).setEnabled(false);
                    toast = Toast.makeText(thisActivity, R.string.MSG_NO_FILE, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                if (isGrid) {
                    getGridView().setVisibility(View.VISIBLE);
                } else {
                    getExpandableListView().setVisibility(View.VISIBLE);
                }
                findViewById(R.id.FILER_MULTI1).setEnabled(true);

                // Every array is sized to the total hit count. For example, 2 folders and 3 files
                // give a total of 5: folders take slots 0 and 1, and the files fill the remaining
                // three.
                int total = directorySize + fileSize;
                mTime = new String[total];
                mTitle = new String[total];
                mSize = new String[total];
                mPath = new String[total];
                mChildIndex = new int[total][total];
                mGroupIndex = new int[total];
                mChildCount = new int[total];
                isGroupExpand = new boolean[total];

                // フォルダの設定
                for (int i = 0; i < directorySize; i++) {
                    mTitle[i] = getString(R.string.SUBMSG_FOLDER);
                    mTime[i] = "";
                    mPath[i] = fs.getNowDirList().get(i);
                    mSize[i] = TAG_DIR;
                }

                // ファイルの設定
                FileSortUtil.fileSortResult(directorySize, fileSize, fs, mTitle, mTime, mPath, mSize, sortId,
                        isSortAsc, thisActivity);

                // FileSortUtil gets directorySize, fileSize, the arrays and the sort settings. The
                // grouping below treats runs of adjacent equal titles as one group.
                int length = mTitle.length;
                Log.d("FILER", "len :" + String.valueOf(length));

                if (isGrid) {
                    // The grid has a single row of mChildIndex, filled as an identity map:
                    // mChildIndex[0][p] = p.
                    int iChild = 0;
                    for (int i = 0; i < length; i++) {
                        mChildIndex[0][iChild] = i;
                        iChild++;
                    }

                    adapter_g = new GridAddImageAdapter(thisActivity);
                    mGrid = getGridView();
                    mGrid.setAdapter(adapter_g);
                    // Item clicks wait for the cache worker like the other actions, then open a
                    // folder or file depending on mSize. The scroll position is saved on every
                    // click, including deferred ones.
                    mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            // キャッシュ作成完了してない場合は、待ちをいれる
                            if (createStatus != CREATE_STATUS_FINISH) {
                                // ダイアログを回す
                                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                                pDialog.setMessage(getString(R.string.MSG_WAITING));
                                pDialog.setCancelable(false);
                                pDialog.setCanceledOnTouchOutside(false);
                                pDialog.show();
                                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    public void onDismiss(DialogInterface dialog) {
                                        if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                                            // フォルダの場合は次のフォルダへ
                                            startNextDirectory(v);
                                        } else {
                                            // ファイル場合は次のアクティビティ
                                            startNextActivity(v);
                                        }
                                    }
                                });

                                final Runnable run = new Runnable() {
                                    public void run() {
                                        // NFCダイヤログ抑制
                                        boolean bIsNoDisp = NFCAcceptedDialogActivity.isDenyNfc();
                                        if (bIsNoDisp == false) {
                                            NFCAcceptedDialogActivity.setDenyNfc(true);
                                        }
                                        try {
                                            boolean bIsFirstTime = true;
                                            // ずっと回す
                                            while (true) {

                                                if (cancelCreateUnlessFinished()) {
                                                    break;
                                                } else {
                                                    if (bIsFirstTime == true) {
                                                        // キャッシュ作成中断
                                                        ConvertJpeg.forceClose = true;
                                                        bIsFirstTime = false;
                                                    }
                                                }
                                                try {
                                                    // 割り込みがはいっても、終了したくないのだが
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        } finally {
                                            // NFCダイヤログ抑制解除
                                            if (bIsNoDisp == false) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                            }
                                        }

                                        // 解除認知したからリスナーを呼び出します。
                                        pDialog.dismiss();

                                    }
                                };
                                // スレット内の要求処理を非同期で行うための新しいスレットの作成
                                new Thread(run).start();

                            } else {
                                // なければ処理続ける

                                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                                    startNextDirectory(v);
                                } else {
                                    startNextActivity(v);
                                }
                            }

                            // スクロール位置の退避.
                            savedPosition = mGrid.getFirstVisiblePosition();
                            savedPositionY = getGridViewTop(mGrid);
                        }
                    });

                    // The grid has no groups. Every slot is marked expanded before
                    // onClickDetailSelect hands the array on.
                    for (int i = 0; i < mGroupIndex.length; i++) {
                        isGroupExpand[i] = true;
                    }
                } else {
                    // 見出しごとにグループ分けする
                    String sTitle = "";
                    int iIndex = 0;
                    int iGroup = 0;
                    // Groups runs of equal titles, compared without regard to case. For example,
                    // titles Folder, Folder, A, A, B give mGroupIndex 0, 2, 4, mChildCount 2, 2, 1
                    // and mGoupCount 3. Equal titles that are not adjacent form separate groups.
                    // The inner loop always leaves iIndex on a different title, so grouping ends
                    // only when iIndex reaches length.
                    while (iIndex < length && !mTitle[iIndex].equalsIgnoreCase(sTitle)) {
                        sTitle = mTitle[iIndex];
                        mGroupIndex[iGroup] = iIndex;
                        Log.d("FILE", "TIME:" + sTitle + "***** cnt:  +++++++++++++++++++++++++++++++++++++++++");
                        int iChild = 0;
                        while (mTitle[iIndex].equalsIgnoreCase(sTitle)) {
                            mChildIndex[iGroup][iChild] = iIndex;
                            iChild++;
                            mChildCount[iGroup] = iChild;
                            if (++iIndex >= length) {
                                break;
                            }
                        }
                        iGroup++;
                        mGoupCount = iGroup;
                    }

                    adapter = new ExpandableListAddImageAdapter(thisActivity);
                    mList = getExpandableListView();
                    mList.setAdapter(adapter);
                    // グループは常に展開状態にする
                    mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

                        public void onGroupCollapse(int groupPosition) {
                            mList.expandGroup(groupPosition);
                        }
                    });
                    // Same waiting rule as the grid click, with the row found by group and child
                    // position through mChildIndex.
                    mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
                            // キャッシュ作成完了してない場合は、待ちをいれる

                            if (createStatus != CREATE_STATUS_FINISH) {
                                // ダイアログを回す
                                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                                pDialog.setMessage(getString(R.string.MSG_WAITING));
                                pDialog.setCancelable(false);
                                pDialog.setCanceledOnTouchOutside(false);
                                pDialog.show();
                                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    public void onDismiss(DialogInterface dialog) {
                                        if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                                            // フォルダの場合は次のフォルダへ
                                            startNextDirectory(v);
                                        } else {
                                            // ファイル場合は次のアクティビティ
                                            startNextActivity(v);
                                        }
                                    }
                                });

                                final Runnable run = new Runnable() {
                                    public void run() {
                                        // NFCダイヤログ抑制
                                        boolean bIsNoDisp = NFCAcceptedDialogActivity.isDenyNfc();
                                        if (bIsNoDisp == false) {
                                            NFCAcceptedDialogActivity.setDenyNfc(true);
                                        }
                                        try {
                                            boolean bIsFirstTime = true;
                                            // ずっと回す
                                            while (true) {

                                                if (cancelCreateUnlessFinished()) {
                                                    break;
                                                } else {
                                                    if (bIsFirstTime == true) {
                                                        // キャッシュ作成中断
                                                        ConvertJpeg.forceClose = true;
                                                        bIsFirstTime = false;
                                                    }
                                                }
                                                try {
                                                    // 割り込みがはいっても、終了したくないのだが
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        } finally {
                                            // NFCダイヤログ抑制解除
                                            if (bIsNoDisp == false) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                            }
                                        }

                                        // 解除認知したからリスナーを呼び出します。
                                        pDialog.dismiss();

                                    }
                                };
                                // スレット内の要求処理を非同期で行うための新しいスレットの作成
                                new Thread(run).start();

                            } else {
                                // なければ処理続ける

                                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                                    startNextDirectory(v);
                                } else {
                                    startNextActivity(v);
                                }
                            }

                            // スクロール位置の退避.
                            savedPosition = mList.getFirstVisiblePosition();
                            savedPositionY = getListViewTop(mList);

                            // Returning false leaves the click to the list's default handling.
                            return false;
                        }
                    });

                    for (int i = 0; i < mGroupIndex.length; i++) {
                        getExpandableListView().expandGroup(i);
                        isGroupExpand[i] = true;
                    }
                }

                // スクロール位置の復元
                if (isRestore && savedPosition >= 0) {
                    // Restores the position only when onActivityResult asked for it and a position
                    // was saved. The grid uses only the first visible position; the list also uses
                    // the pixel offset.
                    if (isGrid) {
                        getGridView().setSelection(savedPosition);
                    } else {
                        getExpandableListView().setSelectionFromTop(savedPosition, savedPositionY);
                    }
                }
            }
        });

        // Started after the list build is posted, so its thumbnail posts run after the new adapter
        // is set. It also runs when the search found nothing.
        synchronizeCacheDirectory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // スクロール位置の退避
        if (this.isGrid) {
            GridView grid = getGridView();
            savedPosition = grid.getFirstVisiblePosition();
            savedPositionY = getGridViewTop(grid);
        } else {
            ListView lv = getExpandableListView();
            savedPosition = lv.getFirstVisiblePosition();
            savedPositionY = getListViewTop(lv);
        }
        // These keys are read back in initializeData. mId and mPrintPreviewSessionKey come from
        // the intent again on recreation.
        outState.putInt("lvFirstVisiblePosition", savedPosition);
        outState.putInt("lvGetTop", savedPositionY);
        outState.putString("realFilesDir", realFilesDir);
        outState.putString("cacheFilesDir", cacheFilesDir);
        outState.putString("fileSearchSessionDataKey", fileSearchSessionDataKey);
    }

    /**
     * Returns the top of the first attached child relative to the list, or 0 when no child is
     * attached. A row partly scrolled off gives a negative value, which setSelectionFromTop
     * accepts.
     */
    private int getListViewTop(final ListView lv) {
        int listTop = 0;
        if (lv.getChildCount() > 0) {
            listTop = lv.getChildAt(0).getTop();
        }

        return listTop;

    }

    /**
     * Works the same way as getListViewTop, but for the grid. Restoring a grid uses only the
     * position, not this offset.
     */
    private int getGridViewTop(GridView grid) {
        int topY = 0;
        // 一番上の項目の位置取得を行う
        if (grid.getChildCount() > 0) {
            topY = grid.getChildAt(0).getTop();
        }

        return topY;
    }

    /**
     * 次画面起動<br>
     *
     * @param v 呼び出し元View
     */
    private void startNextDirectory(View v) {
        // ScanDataのPath
        TextView oTvCachePath = (TextView) v.findViewById(R.id.text1);
        String sCacheDataPath = (String) oTvCachePath.getTag(R.id.path);
        File oCacheFile = new File(sCacheDataPath);
        // The row's cache path becomes the next screen's cacheFilesDir, and the scan-data
        // directory derived from it becomes its realFilesDir.
        String sDirectoryPath = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(oCacheFile);

        // These locals shadow the fields of the same name, so this screen's own directories are
        // not changed.
        String cacheFilesDir = sCacheDataPath;
        String realFilesDir = sDirectoryPath;

        // FilerActivity receives the same mode and preview key; its result comes back under FILER
        // and reloads this screen.
        Intent intent = new Intent(this, FilerActivity.class);
        intent.putExtra("type", mId);
        intent.putExtra("realFilesDir", realFilesDir);
        intent.putExtra("cacheFilesDir", cacheFilesDir);

        intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);

        startActivityForResult(intent, FILER);
    }

    /**
     * 前画面に戻る
     *
     */
    private void startPreviousView() {
        // Returns RESULT_CANCELED with the original intent as the data, then closes this screen.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * 次画面起動<br>
     *
     * @param v 呼び出し元View
     */
    private void startNextActivity(View v) {
        // Viewからタグを取得してスキャンデータのパスの取得
        TextView oTvCachePath = (TextView) v.findViewById(R.id.text1);
        String sCacheDataPath = (String) oTvCachePath.getTag(R.id.path);
        final File oCacheFile = new File(sCacheDataPath);
        // oCacheDirectory is the same File as oCacheFile, so the tapped row's cache path is used
        // as the cache directory from here on.
        final File oCacheDirectory = oCacheFile;

        // キャッシュファイルが存在しない場合は、エラーメッセージを表示する
        // 生成処理を行う
        final ProgressDialog oProgressDialog = CreateCacheUtil.createWaitProgressDialog(this);

        // The cache is built on a background thread, which stores its code in the static
        // CreateCacheUtil.resultCode. This listener reads the code after the dismiss; -1 shows the
        // no-scan-data dialog instead of opening anything.
        oProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface arg0) {
                if (CreateCacheUtil.resultCode == -1) {
                    // エラーダイヤログ表示
                    CreateCacheUtil.showNoScanDataDialog(DetailSearchFilerActivity.this);
                } else {

                    // Modes 0 and 11 set the print preview item and open the print preview with
                    // CLEAR_TOP and SINGLE_TOP, so an existing instance in the task is reused and
                    // the screens above it close. Mode 4 opens ArrengePreviewActivity under
                    // SINGLE_DELETE. Modes 1 and 2 open the mail or app preview under PREVIEW,
                    // whose RESULT_OK finishes this screen. Any other mode opens nothing.
                    if (mId == 0) {
                        // プレビュー表示

                        // プリンター選択詳細プリントプレビューをセットする
                        CreateCacheUtil.setV2PrintPreviewItem(oCacheDirectory, mPrintPreviewSessionKey);

                        Intent intent = new Intent(DetailSearchFilerActivity.this,
                                V2FilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                    } else if (mId == 4) {

                        // 整理機能起動処理
                        Intent intent = new Intent(DetailSearchFilerActivity.this,
                                ArrengePreviewActivity.class);

                        intent.setData(Uri.fromFile(oCacheDirectory));
                        startActivityForResult(intent, SINGLE_DELETE);

                    } else if (mId == 1) {
                        // メール起動処理
                        Intent intent = new Intent(DetailSearchFilerActivity.this, MailPreviewActivity.class);

                        intent.setData(Uri.fromFile(oCacheDirectory));
                        startActivityForResult(intent, PREVIEW);

                    } else if (mId == 2) {

                        Intent intent = new Intent(DetailSearchFilerActivity.this,
                                AppliPreviewActivity.class);

                        intent.setData(Uri.fromFile(oCacheDirectory));
                        startActivityForResult(intent, PREVIEW);

                    } else if (mId == 11) {
                        // プレビュー表示

                        // プリンター選択詳細プリントプレビューをセットする
                        CreateCacheUtil.setV2PrintPreviewItem(oCacheDirectory, mPrintPreviewSessionKey);

                        Intent intent = new Intent(DetailSearchFilerActivity.this,
                                V2NfcFilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);

                    }
                }
            }
        });
        oProgressDialog.show();

        // Unlike the other waits, this thread does not touch createStatus. It only builds the
        // cache for the tapped item, under the same NFC suppression.
        final Runnable runnable = new Runnable() {
            public void run() {
                // NFCダイヤログ抑制
                boolean bIsNoDisp = NFCAcceptedDialogActivity.isDenyNfc();
                if (bIsNoDisp == false) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    // キャッシュ作成
                    CreateCacheUtil.resultCode = CreateCacheUtil.createCache(
                            DetailSearchFilerActivity.this, oCacheDirectory);
                } finally {
                    // NFCダイヤログ抑制を元に戻す
                    if (bIsNoDisp == false) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }

                oProgressDialog.dismiss();
            }

        };

        // スレット内の要求処理を非同期で行うための新しいスレットの作成
        new Thread(runnable).start();
    }

    /**
     * 各種ボタン押下時処理<br>
     *
     * @param v 呼び出し元View
     */
    @Override
    public void onClick(View v) {

        // ボタンを押下不可にする
        List<View> oList = Common.getViewsAndSetClickableFalse(DetailSearchFilerActivity.this,
                new Integer[]{R.id.FILER_MULTI1, R.id.FILER_MULTI3, R.id.detailsearchfilerlayout_updir,
                        R.id.detailsearchfilergridlayout_updir});
        // The four buttons are made unclickable around onClickSub and handed back to
        // Common.setClickableTrueDelay. onClickSub only starts a wait when one is needed, so it
        // returns at once.
        onClickSub(v);

        // ボタンを押下可能に戻す
        Common.setClickableTrueDelay(oList);

    }

    /**
     * 各種ボタン押下時処理のサブ<br>
     *
     * @param lv
     */
    private void onClickSub(final View lv) {
        // キャッシュ作成完了してない場合は、待ちをいれる
        if (createStatus != CREATE_STATUS_FINISH) {
            // ダイアログを回す
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            // Same wait-and-cancel pattern as the context menu. The clicked view is kept and
            // passed to onClickDetail once the worker has finished.
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {
                    onClickDetail(lv);
                }
            });

            final Runnable run = new Runnable() {
                public void run() {
                    // NFCダイヤログ抑制
                    boolean bIsNoDisp = NFCAcceptedDialogActivity.isDenyNfc();
                    if (bIsNoDisp == false) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        boolean bIsFirstTime = true;
                        // ずっと回す
                        while (true) {

                            if (cancelCreateUnlessFinished()) {
                                break;
                            } else {
                                if (bIsFirstTime == true) {
                                    // キャッシュ作成中断
                                    ConvertJpeg.forceClose = true;
                                    bIsFirstTime = false;
                                }
                            }
                            try {
                                // 割り込みがはいっても、終了したくないのだが
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        // NFCダイヤログ抑制解除
                        if (bIsNoDisp == false) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }

                    // 解除認知したからリスナーを呼び出します。
                    pDialog.dismiss();

                }
            };
            // スレット内の要求処理を非同期で行うための新しいスレットの作成
            new Thread(run).start();

        } else {
            // なければ処理続ける
            onClickDetail(lv);
        }
    }

    /**
     * 各種ボタン押下時処理の詳細
     *
     * @param view 呼び出し元View
     */
    private void onClickDetail(View view) {
        // Both select buttons open the same selection screen, and either up button leaves through
        // startPreviousView. Any other id does nothing.
        switch (view.getId()) {
            case R.id.FILER_MULTI1:
                onClickDetailSelect();
                break;
            // 前画面へ戻る
            case R.id.detailsearchfilerlayout_updir:
            case R.id.detailsearchfilergridlayout_updir:
                startPreviousView();
                break;
            case R.id.FILER_MULTI3:
                onClickDetailSelect();
                break;
        }
    }

    /**
     * [オプションメニュー] オプションメニューの[一覧形式/表形式]<br/>
     * 一覧形式⇔表形式に切り替える
     *
     */
    private void onClickListGridChange() {

        SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        ProfileData mProfileData = new ProfileData(pref, getString(R.string.profilesearch1st));
        // Flips the mode, saves it to the profile and reruns initializeData, which sets the other
        // layout and searches again. Saved scroll state is not applied, because the restore flag
        // is not set.
        isGrid = !isGrid;
        mProfileData.setIsGrid(isGrid);

        // 設定保存
        mProfileData.setProfileData(pref);
        // 表示処理
        initializeData(null);
    }

    /**
     * [オプションメニュー] オプションメニューの[詳細検索]<br/>
     * アラートダイヤログを表示し、検索条件を選択させる。
     *
     */
    private void onClickDetailDetailSearch() {

        // The shared FileSearchSessionData object is changed in place, so the new filters stay in
        // the session for this key after the screen closes.
        final FileSearchSessionData oFileSearchSessionData = FileSearchSession.getInstance()
                .getFileSearchSessionDataMap().get(fileSearchSessionDataKey);

        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        // レイアウトからダイヤログを取ってくる

        View v = inflater.inflate(R.layout.detailsearchinput_dialog, null);

        final CheckBox chkIncludeSubFolder = (CheckBox) v.findViewById(R.id.detailsearchinputdialog_includesubfolder);
        final CheckBox chkFilterFolder = (CheckBox) v.findViewById(R.id.detailsearchinputdialog_filterfolder);
        final CheckBox chkFilterPdf = (CheckBox) v.findViewById(R.id.detailsearchinputdialog_filterpdf);
        final CheckBox chkFilterTiff = (CheckBox) v.findViewById(R.id.detailsearchinputdialog_filtertiff);
        final CheckBox chkFilterImage = (CheckBox) v.findViewById(R.id.detailsearchinputdialog_filterimage);
        final CheckBox chkFilterOffice = (CheckBox) v.findViewById(R.id.detailsearchinputdialog_filteroffice);

        // The checkboxes start from the session's current values. Cancel leaves the session
        // untouched.
        chkIncludeSubFolder.setChecked(oFileSearchSessionData.getIncludeSubFolder());
        chkFilterFolder.setChecked(oFileSearchSessionData.getFilterFolder());
        chkFilterPdf.setChecked(oFileSearchSessionData.getFilterPdf());
        chkFilterTiff.setChecked(oFileSearchSessionData.getFilterTiff());
        chkFilterImage.setChecked(oFileSearchSessionData.getFilterImage());
        chkFilterOffice.setChecked(oFileSearchSessionData.getFilterOffice());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // タイトル「詳細検索」
        builder.setTitle(R.string.arrangefiler_detailsearch);
        builder.setView(v);

        // ＯＫボタンを押下した際の処理は下記で実装
        builder.setPositiveButton(R.string.ok_msg, null);
        // キャンセルボタンを押下した際の処理
        builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dlg = builder.create();

        // ＯＫボタンを押下した際の処理を実装
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);

        // As in rename, the OK listener is attached to the shown button; here it always closes the
        // dialog after copying the six flags.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            // ＯＫボタン押下
            public void onClick(View v) {

                // 検索条件のセット
                oFileSearchSessionData.setIncludeSubFolder(chkIncludeSubFolder.isChecked());
                oFileSearchSessionData.setFilterFolder(chkFilterFolder.isChecked());
                oFileSearchSessionData.setFilterPdf(chkFilterPdf.isChecked());
                oFileSearchSessionData.setFilterTiff(chkFilterTiff.isChecked());
                oFileSearchSessionData.setFilterImage(chkFilterImage.isChecked());
                oFileSearchSessionData.setFilterOffice(chkFilterOffice.isChecked());

                // The refresh runs on its own thread and shows its own wait dialog, so starting it
                // before this dismiss does not block.
                getFileInfoWait(null);

                dlg.dismiss();

            }
        });
    }

    /**
     * [オプションメニュー] オプションメニューの[検索]<br/>
     * ファイル名で検索を行う
     *
     */
    private void onClickDetailSearch() {

        final FileSearchSessionData oFileSearchSessionData = FileSearchSession.getInstance()
                .getFileSearchSessionDataMap().get(fileSearchSessionDataKey);

        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        // レイアウトからダイヤログを取ってくる

        View v = inflater.inflate(R.layout.searchinput_dialog, null);

        final EditText edt = (EditText) v.findViewById(R.id.searchinputdialog_edittext);
        final TextView tvError = (TextView) v.findViewById(R.id.searchinputdialog_textview);

        edt.setText(oFileSearchSessionData.getSearchString());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // タイトル「ファイルの検索」
        builder.setTitle(R.string.searchinputdialog_searchfile);
        builder.setView(v);

        // ＯＫボタンを押下した際の処理は下記で実装
        builder.setPositiveButton(R.string.ok_msg, null);
        // キャンセルボタンを押下した際の処理
        builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dlg = builder.create();

        // ＯＫボタンを押下した際の処理を実装
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            // ＯＫボタン押下
            public void onClick(View v) {

                // An empty keyword is refused inside the dialog. Otherwise the keyword replaces
                // the session's search string and the search runs again. Whitespace-only input
                // passes this check.
                if (edt.getText().toString().length() <= 0) {
                    String strMsg = String.format(getString(R.string.MSG_REQUIRED_ERR), getString(R.string.SUBMSG_KEYWORD_ERR));
                    tvError.setText(strMsg);
                    return;
                }

                // 検索条件のセット
                oFileSearchSessionData.setSearchString(edt.getText().toString());

                // 画面の更新
                getFileInfoWait(null);
                dlg.dismiss();

            }
        });
    }

    private void onClickDetailSelect() {
        // Both branches start DeleteDetailSearchFilerActivity with the same extras. The list
        // branch first copies each group's current expanded state into isGroupExpand. The
        // directory extras use the upper-case keys REALFILESDIR and CACHEFILESDIR, unlike the
        // intents to FilerActivity.
        if (this.isGrid) {
            Intent intent = new Intent(thisActivity, DeleteDetailSearchFilerActivity.class);
            intent.putExtra("type", mId);
            intent.putExtra("EXPAND", isGroupExpand);
            intent.putExtra("REALFILESDIR", realFilesDir);
            intent.putExtra("CACHEFILESDIR", cacheFilesDir);

            intent.putExtra("fileSearchSessionDataKey", fileSearchSessionDataKey);

            intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);

            startActivityForResult(intent, MULTI_DELETE);
        } else {

            // グループ展開状況の取得
            if (mGroupIndex != null) {
                // The bounds checks keep writes inside isGroupExpand, which may have been replaced
                // by an EXPAND array returned from the selection screen.
                for (int i = 0; i < mGroupIndex.length; i++) {
                    if (this.getExpandableListView().isGroupExpanded(i)) {
                        if (isGroupExpand != null && isGroupExpand.length > i) {
                            isGroupExpand[i] = true;
                        }
                    } else {
                        if (isGroupExpand != null && isGroupExpand.length > i) {
                            isGroupExpand[i] = false;
                        }
                    }
                }
            }

            Intent intent = new Intent(thisActivity, DeleteDetailSearchFilerActivity.class);
            intent.putExtra("type", mId);
            intent.putExtra("EXPAND", isGroupExpand);
            intent.putExtra("REALFILESDIR", realFilesDir);
            intent.putExtra("CACHEFILESDIR", cacheFilesDir);

            intent.putExtra("fileSearchSessionDataKey", fileSearchSessionDataKey);

            intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);

            startActivityForResult(intent, MULTI_DELETE);
        }
    }

    /**
     * [オプションメニュー] オプションメニューの[ソート]<br/>
     * ソート条件を設定させ、画面表示を更新する
     *
     */
    private void onClickDetailSort() {

        final SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        final ProfileData mProfileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        // レイアウトからダイヤログを取ってくる

        View v = inflater.inflate(R.layout.sort_dialog, null);
        final RadioGroup rgSortAscDesc = (RadioGroup) v.findViewById(R.id.sortdialog_sortascdescgroup);
        final RadioGroup rgSort = (RadioGroup) v.findViewById(R.id.sortdialog_sortgroup);

        // 初期選択値
        if (mProfileData.getIsSortAsc()) {
            rgSortAscDesc.check(R.id.sortdialog_sortasc);
        } else {
            rgSortAscDesc.check(R.id.sortdialog_sortdesc);
        }
        // Preselects the radio button for a stored sortId of 1 to 4. Any other value leaves the
        // group with nothing selected.
        if (mProfileData.getSortId() == 1) {
            rgSort.check(R.id.sortdialog_sort1);
        } else if (mProfileData.getSortId() == 2) {
            rgSort.check(R.id.sortdialog_sort2);
        } else if (mProfileData.getSortId() == 3) {
            rgSort.check(R.id.sortdialog_sort3);
        } else if (mProfileData.getSortId() == 4) {
            rgSort.check(R.id.sortdialog_sort4);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // タイトル「並べ替え」
        builder.setTitle(R.string.arrangefiler_item6);
        builder.setView(v);

        // This dialog uses the builder's own listeners, so OK always closes it; there is no input
        // to validate.
        builder.setNegativeButton(R.string.sortdialog_negativebutton, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setPositiveButton(R.string.sortdialog_positivebutton, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                // The order is ascending only when that button is checked. If no sort button is
                // checked, sortId keeps its previous value. The settings are saved to the profile
                // before the refresh, and the refresh reads the fields.
                isSortAsc = rgSortAscDesc.getCheckedRadioButtonId() == R.id.sortdialog_sortasc ? true : false;
                if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort1) {
                    sortId = 1;
                } else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort2) {
                    sortId = 2;
                } else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort3) {
                    sortId = 3;
                } else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort4) {
                    sortId = 4;
                }
                mProfileData.setIsSortAsc(isSortAsc);
                mProfileData.setSortId(sortId);
                // 設定保存
                mProfileData.setProfileData(pref);
                // 画面表示更新
                getFileInfoWait(null);

            }
        });

        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dialog);
    }

    /**
     * フォルダ名チェック<br>
     *
     * @param Name フォルダ名
     * @return 1：フォルダ名未入力の場合<br>
     *         3：フォルダ名に使用不可の文字列が含まれる場合<br>
     *         5：フォルダ名のUTF-8バイト数が上限(200)を超えた場合<br>
     *         103：絵文字が含まれる場合
     */
    private int checkFolderName(String Name) {
        int ret = 0;
        // The checks run in order and the first failure wins: empty, then disallowed characters,
        // then a Common.lenUTF8B value above 200, then emoji. The regex rejects angle brackets,
        // colon, asterisk, question mark, double quote, slash, pipe, the two escaped code points
        // and CR or LF. For example, "a:b" returns 3.
        if (Name.length() <= 0) {
            ret = 1;
        } else if (Name.length() > 0 && Name.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$") == false) {
            ret = 3;
        } else if (200 < Common.lenUTF8B(Name)) {
            ret = 5;
        } else if (Name.length() > 0 && Common.isUsedEmoji(Name)) {
            ret = 103;
        }

        return ret;
    }

    /**
     * ファイル名チェック<br>
     *
     * @param Name ファイル名
     * @return 1：ファイル名未入力の場合<br>
     *         3：ファイル名に使用不可の文字列が含まれる場合<br>
     *         5：ファイル名のUTF-8バイト数が上限(200)を超えた場合<br>
     *         103：絵文字が含まれる場合
     */
    private int checkFileName(String Name) {
        int ret = 0;
        // Same rules and codes as checkFolderName, applied to the full name with its extension. A
        // name whose Common.lenUTF8B value is 201 returns 5 even when every character is allowed.
        if (Name.length() <= 0) {
            ret = 1;
        } else if (Name.length() > 0 && Name.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$") == false) {
            ret = 3;
        } else if (200 < Common.lenUTF8B(Name)) {
            ret = 5;
        } else if (Name.length() > 0 && Common.isUsedEmoji(Name)) {
            ret = 103;
        }

        return ret;

    }

    /**
     * 削除選択画面を抜けた際等に再表示をする
     *
     * @param requestCode 呼び出し元でセットした識別コード
     * @param resultCode 戻り値
     * @param data 呼び出し先から渡されたデータ
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // EXPAND from the selection screen replaces isGroupExpand. A PREVIEW that ended with
        // RESULT_OK closes this screen without a reload. Every other result, cancellations
        // included, reloads with a scroll restore requested.
        if (requestCode == MULTI_DELETE) {
            isGroupExpand = data.getBooleanArrayExtra("EXPAND");
        } else if (requestCode == PREVIEW && resultCode == Activity.RESULT_OK) {
            finish();
            return;
        }

        // The flag has to be set before initializeData, whose posted list build reads it. That
        // build restores the position again once the new adapter is in place.
        isRestoreScrollPosition = true;
        initializeData(null);

        // スクロール位置の復元
        if (savedPosition >= 0) {
            if (this.isGrid) {
                this.getGridView().setSelection(savedPosition);
            } else {
                this.getExpandableListView().setSelectionFromTop(savedPosition, savedPositionY);
            }
        }
    }

    /**
     * <p>キーイベントのディスパッチ<br>
     * 「戻る」ボタン押下時は呼び出し種別に応じてプレビュー画面もしくはトップ画面に遷移する。</p>
     *
     * @param event 発生イベント
     * @return 常にfalse
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts on ACTION_UP, so one press triggers one navigation. Modes 0 and 11 go back to their
        // print preview and all other modes go to the top menu, each with CLEAR_TOP and
        // SINGLE_TOP. This activity does not call finish here.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) // 戻るボタン
                && (event.getAction() == KeyEvent.ACTION_UP)) {
            // While the cache worker is running, the navigation is deferred through the same
            // wait-and-cancel dialog.
            if (createStatus != CREATE_STATUS_FINISH) {
                // ダイアログを回す
                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                pDialog.setMessage(getString(R.string.MSG_WAITING));
                pDialog.setCancelable(false);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialog) {
                        if (mId == 0) {
                            Intent intent = new Intent(thisActivity, V2FilePrintPreviewActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } else if (mId == 11) {
                            Intent intent = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(thisActivity, TopMenueActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }

                    }
                });
                final Runnable run = new Runnable() {
                    public void run() {
                        // NFCダイヤログ抑制
                        boolean bIsNoDisp = NFCAcceptedDialogActivity.isDenyNfc();
                        if (bIsNoDisp == false) {
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }
                        try {
                            boolean bIsFirstTime = true;
                            // ずっと回す
                            while (true) {

                                if (cancelCreateUnlessFinished()) {
                                    break;
                                } else {
                                    if (bIsFirstTime == true) {
                                        // キャッシュ作成中断
                                        ConvertJpeg.forceClose = true;
                                        bIsFirstTime = false;
                                    }
                                }
                                try {
                                    // 割り込みがはいっても、終了したくないのだが
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                        } finally {
                            // NFCダイヤログ抑制解除
                            if (bIsNoDisp == false) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }

                        // 解除認知したからリスナーを呼び出します。
                        pDialog.dismiss();

                    }
                };
                // スレット内の要求処理を非同期で行うための新しいスレットの作成
                new Thread(run).start();
            } else {
                if (mId == 0) {
                    // プリントプレビュー画面起動
                    Intent intent = new Intent(thisActivity, V2FilePrintPreviewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if (mId == 11) {
                    // プリントプレビュー画面起動
                    Intent intent = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    // トップメニュー画面起動
                    Intent intent = new Intent(thisActivity, TopMenueActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        }

        // Back is consumed here; every other key goes on to the views and the default handling.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only forwards the change to the superclass; nothing here rebuilds the layout.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ids of the inflated items are handled in onOptionsItemSelectedDetail.
        getMenuInflater().inflate(R.menu.searchfilerlayout, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Common tints the menu icons white each time the menu is prepared.
        Common.setOptionsMenuIconColorWhite(menu);

        return true;
    }

    /////////////////////////////////////////////
    // option menu
    /////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 現在の処理状態がキャッシュ作成が完了している場合
        if (createStatus == CREATE_STATUS_FINISH) {
            // キャッシュ作成終了待ちダイアログを表示せず処理を行う
            onOptionsItemSelectedDetail(item);
        } else {
            // キャッシュ作成終了待ちダイアログを表示する

            // ダイアログの準備
            final ProgressDialog oDialog = new ProgressDialog(thisActivity);
            oDialog.setMessage(getString(R.string.MSG_WAITING));
            oDialog.setCancelable(false);
            oDialog.setCanceledOnTouchOutside(false);
            oDialog.show();
            // While the worker runs, the chosen menu item is kept and handled from this dismiss
            // listener, after the polling thread sees FINISH.
            oDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface arg0) {
                    // メニューアイテム選択時処理を行う
                    onOptionsItemSelectedDetail(item);
                }
            });
            final Runnable oProgressRunnnable = new Runnable() {
                public void run() {
                    // NFCダイヤログ抑制
                    boolean bIsNoDisp = NFCAcceptedDialogActivity.isDenyNfc();
                    if (bIsNoDisp == false) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        boolean bIsFirstTime = true;
                        while (true) {
                            // 現在の処理状態がキャッシュ作成が完了している場合
                            if (cancelCreateUnlessFinished()) {
                                break;
                            } else {
                                // 現在の処理状態を中断にし、中断処理を行う
                                if (bIsFirstTime == true) {
                                    // 変換処理を強制終了にする
                                    ConvertJpeg.forceClose = true;
                                    bIsFirstTime = false;
                                }
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        // NFCダイヤログ抑制を戻す
                        if (bIsNoDisp == false) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    // 待機状態を終了にする
                    oDialog.dismiss();
                }

            };
            // スレット内の要求処理を非同期で行うための新しいスレットの作成
            new Thread(oProgressRunnnable).start();
        }

        // Returns true in both paths, so every item counts as handled even when the action is
        // still waiting.
        return true;
    }

    /**
     * メニューアイテム選択時処理の詳細処理<br>
     *
     * @param item メニューアイテム情報
     */
    private void onOptionsItemSelectedDetail(MenuItem item) {
        // Dispatches to search, detail search, sort and the list/grid toggle. Any other id is
        // ignored.
        switch (item.getItemId()) {
            case R.id.FILER_MULTI4:
                // 検索ボタン
                onClickDetailSearch();
                break;
            case R.id.FILER_MULTI5:
                // 詳細検索ボタン
                onClickDetailDetailSearch();
                break;
            case R.id.FILER_MULTI6:
                // ソートボタン
                onClickDetailSort();
                break;
            case R.id.FILER_MULTI7:
                // リスト/グリッド表示切替ボタン
                onClickListGridChange();
                break;
        }
    }

    /**
     * 親アイテムクリック時処理<br>
     * 処理は行わない。
     *
     * @param parent 親リスト
     * @param v 呼び出し元View
     * @param groupPosition 親アイテムのインデックス
     * @param id 未使用変数
     * @return 常にfalse
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false lets the list handle the header click itself, and the collapse listener
        // set in getFileInfo then expands the group again.
        return false;
    }

    /**
     * ExpandableListAdapterオーバーライドクラス
     *
     */
    public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {

        /**
         * Stores the context in the activity's mContext field, which both adapters use for
         * inflating. Every callback reads the outer activity's arrays, so the adapter always sees
         * the latest allocation.
         */
        public ExpandableListAddImageAdapter(Context Context) {
            mContext = Context;
        }

        public int getChildDate(int GroupPosition, int ChildPosition) {
            Log.i(TAG, "getChildDate");
            // Maps a child to its slot in the parallel arrays.
            return mChildIndex[GroupPosition][ChildPosition];
        }

        @Override
        public long getChildId(int GroupPosition, int ChildPosition) {
            Log.i(TAG, "getChildId");
            // A child id is the child's position within its group.
            return ChildPosition;
        }

        /**
         * Builds a new header on every call, without reusing a view. The height comes from the
         * expandablelist_grouphight dimension and the text is the group title. The returned view
         * is the groupLayout itself, which is what onCreateContextMenu checks to skip headers.
         */
        public LinearLayout getGenericView(String Path) {
            Log.i(TAG, "getGenericView");

            final Resources res = getResources();

            // Layout parameters for the ExpandableListView
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) res
                    .getDimension(R.dimen.expandablelist_grouphight));

            // レイアウトインフレータの処理
            LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = factory.inflate(R.layout.groups, null);

            LinearLayout llayout = (LinearLayout) view.findViewById(R.id.groupLayout);
            llayout.setGravity(Gravity.CENTER_VERTICAL);

            // レイアウトから選択肢用テキストビュー
            TextView oTextView = (TextView) view.findViewById(R.id.groupTextView);
            oTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            llayout.setBackgroundColor(res.getColor(R.color.expandable_groupscolor));

            llayout.setLayoutParams(lp);

            // ValueTextViewの設定
            oTextView.setText(Path);

            return llayout;
        }

        @Override
        public View getChildView(int parent, int child, boolean isLast, View convertView, ViewGroup viewgroup) {
            Log.i(TAG, "getChildView");

            View oView = null;

            // Reuses convertView when one is given. Every text, tag and icon is rewritten below,
            // so nothing from a recycled row stays visible.
            if (convertView == null) {
                LayoutInflater oInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                oView = oInflater.inflate(R.layout.album_row, null);
            } else {
                oView = convertView;
            }
            TextView oTvPath = (TextView) oView.findViewById(R.id.text1);
            final String path = mPath[mChildIndex[parent][child]];
            // The cache path is stored on text1 under R.id.path and on the icon as its plain tag.
            // The menu and click handlers read the first; the cache worker's findViewWithTag uses
            // the second.
            oTvPath.setTag(R.id.path, path);
            File oFile = new File(path);

            String sFileName;
            String scanDataRealPath = "";

            // A folder row shows the scan-data directory name and needs no thumbnail. A file row
            // shows the scan-data file name and looks up the thumbnail path.
            if (TAG_DIR.equals(mSize[mChildIndex[parent][child]])) {
                sFileName = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(oFile);
            } else {
                sFileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(oFile);
                scanDataRealPath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(oFile);
            }

            oTvPath.setText(sFileName);

            TextView oTvTime = (TextView) oView.findViewById(R.id.text2);
            String date = mTime[mChildIndex[parent][child]];
            oTvTime.setText(date);

            TextView oTvSize = (TextView) oView.findViewById(R.id.text3);
            String Size = mSize[mChildIndex[parent][child]];
            // For files, text3 shows the size and gets an empty tag. For folders it is blank and
            // tagged TAG_DIR, which onCreateContextMenu reads.
            if (TAG_DIR.equals(Size)) {
                oTvSize.setTag(Size);
                Size = "";
            } else {
                oTvSize.setTag("");
            }
            oTvSize.setText(Size);

            // アイコンロード
            ImageView image = (ImageView) oView.findViewById(R.id.rowicon);
            image.setTag(path);
            try {
                // キャッシュファイルの判断
                File oF = new File(scanDataRealPath);
                Bitmap bm = null;
                if (TAG_DIR.equals(mSize[mChildIndex[parent][child]])) {
                    // ディレクトリの場合はfolderイメージを表示する
                    image.setImageResource(R.drawable.dir);
                } else {
                    if (oF.exists()) {
                        bm = new PictureCtrl().getThumbnailBMP(scanDataRealPath);
                    }

                    if (bm != null) {
                        image.setImageBitmap(bm);
                    } else {

                        // ファイル名からアイコンを設定する
                        Common.FILE_TYPE fileType = Common.checkFiletype(sFileName);

                        Common.setFileIcon(image, fileType);

                    }
                }
            } catch (Exception e) {
            }
            return oView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            Log.i(TAG, "getGroup");
            // Returns the slot where the group starts, boxed as an Integer.
            return mGroupIndex[groupPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            Log.i(TAG, "getGroupId");
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Log.i(TAG, "getGroupView");
            String strTime;
            // The header text is the title of the group's first entry.
            strTime = mTitle[mGroupIndex[groupPosition]];
            return getGenericView(strTime);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            Log.i(TAG, "isChildSelectable");
            return true;
        }

        @Override
        public boolean hasStableIds() {
            Log.i(TAG, "hasStableIds");
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // These counts come from the grouping loop in getFileInfo, which only list mode runs.
            return mChildCount[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return mGoupCount;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Always returns null. The callbacks here read rows through mChildIndex instead.
            return null;
        }

        /**
         * Registers nothing, so the list gets no change notifications from this adapter; each
         * refresh sets a new adapter instead.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }
    }

    /**
     * グリッド形式のアダプタ
     *
     */
    public class GridAddImageAdapter extends BaseAdapter {

        /**
         * Like the list adapter, it stores the context in the shared mContext field and reads the
         * activity's arrays on each call.
         */
        public GridAddImageAdapter(Context Context) {
            mContext = Context;
        }

        @Override
        public int getCount() {
            // mChildCount.length equals directorySize plus fileSize from the last search that
            // found hits.
            return mChildCount.length;
        }

        @Override
        public Object getItem(int position) {
            // Each item is its own position; getView reads the row through mChildIndex[0].
            return position;
        }

        /**
         * グリッドの1アイテムの表示を設定する。
         *
         * @param position
         * @param convertView
         * @param parent
         * @return View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Works like getChildView with group 0 and the album_grid layout. Because of the
            // identity map, position p reads slot p.
            Log.i(TAG, "getView");

            View oView = null;

            if (convertView == null) {
                LayoutInflater oInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                oView = oInflater.inflate(R.layout.album_grid, null);
            } else {
                oView = convertView;
            }

            TextView oTvPath = (TextView) oView.findViewById(R.id.text1);
            final String path = mPath[mChildIndex[0][position]];
            oTvPath.setTag(R.id.path, path);
            File oFile = new File(path);

            String sFileName;
            String scanDataRealPath = "";

            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                sFileName = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(oFile);
            } else {
                sFileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(oFile);
                scanDataRealPath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(oFile);
            }

            oTvPath.setText(sFileName);

            TextView oTvTime = (TextView) oView.findViewById(R.id.text2);
            String date = mTime[mChildIndex[0][position]];
            oTvTime.setText(date);

            TextView oTvSize = (TextView) oView.findViewById(R.id.text3);
            String Size = mSize[mChildIndex[0][position]];
            if (TAG_DIR.equals(Size)) {
                oTvSize.setTag(Size);
                Size = "";
            } else {
                oTvSize.setTag("");
            }
            oTvSize.setText(Size);

            // アイコンロード
            ImageView image = (ImageView) oView.findViewById(R.id.rowicon);
            image.setTag(path);
            try {
                // キャッシュファイルの判断
                File oF = new File(scanDataRealPath);
                Bitmap bm = null;

                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                    // ディレクトリの場合はfolderイメージを表示する
                    image.setImageResource(R.drawable.dir);
                } else {
                    if (oF.exists()) {
                        bm = new PictureCtrl().getThumbnailBMP(scanDataRealPath);
                    }

                    if (bm != null) {
                        image.setImageBitmap(bm);
                    } else {

                        // ファイル名からアイコンを設定する
                        Common.FILE_TYPE fileType = Common.checkFiletype(sFileName);
                        Common.setFileIcon(image, fileType);

                    }

                }
            } catch (Exception e) {
            }
            return oView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

}

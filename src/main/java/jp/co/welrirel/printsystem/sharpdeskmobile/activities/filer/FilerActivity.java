/*
 * Browses a folder tree as a grid or an expandable list in which each entry is a cache directory
 * paired with a real scan-data file or folder, and opens, previews, renames, moves, deletes,
 * creates, searches and sorts them. Each refresh runs getFileInfo on a worker thread through
 * getFileInfoWait: it lists the current realFilesDir/cacheFilesDir pair, fills the parallel
 * mTitle/mTime/mPath/mSize arrays, posts the adapter build to the main thread and then starts
 * synchronizeCacheDirectory. The static createStatus is shared by all instances, and while a
 * synchronization runs, user actions wait behind a dialog that cancels it first. The extra "type"
 * (mId) picks the title, the footer buttons and the preview screen.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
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
import java.util.UUID;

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
 * ファイラー実行を行う画面を表すアクティビティです。
 */
public class FilerActivity extends AppCompatActivity implements ExpandableListView.OnGroupClickListener,
        View.OnClickListener {

    /**
     * One flag per entry index. After each grid or list build every flag is set to true. Before
     * the multi-select screen starts in list mode, the flags are refreshed from the real group
     * state and sent to that screen as "EXPAND".
     */
    private boolean[] isGroupExpand;
    /**
     * Grid adapter, created anew on each grid refresh. It reads the outer arrays directly, so
     * those arrays must be filled before it is set on the view.
     */
    private GridAddImageAdapter adapter_g;
    private static final String TAG = "ADPTER";

    // Context
    private Context mContext;

    // Grid表示に必要な内部データ配列
    private int[] mGroupIndex;
    /**
     * mChildIndex[g][c] is the entry index of child c in group g. The array is n by n, where n is
     * the folder count plus the file count, so any grouping fits. Grid mode uses only row 0, and
     * there position i maps to entry i.
     */
    private int[][] mChildIndex;
    /**
     * mChildCount[g] is the number of children in group g in list mode. The grid adapter uses only
     * its length, which is the total entry count, as its item count.
     */
    private int[] mChildCount;
    /**
     * Number of groups built by the list grouping loop in getFileInfo, and the value getGroupCount
     * returns.
     */
    private int mGoupCount;

    // List表示に必要な内部データ配列
    private String[] mTitle;
    /**
     * Per-entry text shown in text2, set to "" for folders. The context-menu handlers treat a row
     * whose text2 is empty as a folder, so file entries need non-empty text here. mTitle, declared
     * just above, holds the group heading of each entry.
     */
    private String[] mTime;
    /**
     * Cache-directory path of each entry. The adapters put it on text1 under R.id.path and on the
     * row ImageView as its tag, and handlers turn it back into a real path through ScanFileUtil.
     */
    private String[] mPath;
    /**
     * TAG_DIR for folder entries, otherwise the text shown in text3. Click handlers compare it
     * with TAG_DIR to choose between opening the folder and opening a preview.
     */
    private String[] mSize;

    // 実処理に必要な内部データ
    final private Activity thisActivity = this;
    /**
     * Created while the activity is constructed on the main thread, so Runnables that worker
     * threads post through it (the adapter build, thumbnail updates) run on the UI thread.
     */
    final private Handler mHandler = new Handler();
    final private Context context = this;
    private ExpandableListAddImageAdapter adapter;
    /**
     * Stays -1 without extras. Bundle.getInt returns 0 when "type" is absent, so extras without
     * that key act as normal print (0). Only 4 (arrange) registers the context menu and shows the
     * FILER_MULTI1/FILER_MULTI2 footer buttons.
     */
    private int mId = -1;
    // フォルダ配下に表示するフォルダ情報を表す文字列。
    final static private String TAG_DIR = "@2";
    /**
     * Last toast shown (the no-file or failed-file notice), kept so onPause can cancel it.
     */
    private Toast toast = null;
    /**
     * FileControl of the latest listing. It is replaced on each getFileInfo and then read by the
     * synchronization thread and by the wait dialog's dismiss handler.
     */
    private FileControl fs = null;
    /**
     * Set only when a grid or list adapter is built. The synchronization thread's thumbnail posts
     * search these views by tag.
     */
    private GridView mGrid;
    private ExpandableListView mList;
    /**
     * First visible position to return to, or -1 for none. It is updated on accepted taps and in
     * onSaveInstanceState, read back from the saved bundle, and applied only after
     * onActivityResult sets restoreSavedPosition.
     */
    private int savedPosition = -1;
    /**
     * Pixel top of the first visible child. Only the list restore uses it, through
     * setSelectionFromTop; the grid restores the position alone.
     */
    private int savedPositionY = 0;
    /**
     * True while the saved scroll position is waiting to be applied once the adapter is set.
     */
    private boolean restoreSavedPosition = false;
    /**
     * Start folder of this screen. Going up stops here: at this folder startNextDirectoryUpDir
     * finishes the activity instead of moving. The realFilesDir extra replaces it when the two
     * differ.
     */
    private String firstRealFilesDir = PathConstants.DIR_SDCARD_HOME;
    private String firstCacheFilesDir = PathConstants.DIR_SCANDATA;
    /**
     * realFilesDir and cacheFilesDir are the current pair and always move together: entering a
     * folder sets both, and going up takes the parent of both.
     */
    private String realFilesDir = firstRealFilesDir;
    private String cacheFilesDir = firstCacheFilesDir;
    /**
     * Last folder pair visited on each storage. A storage switch and the fallback taken when the
     * SD card is missing restore the pair for the target storage from these four fields.
     */
    private String sdCardRealFilesDir;
    private String sdCardCacheFilesDir;
    private String innerRealFilesDir;
    private String innerCacheFilesDir;
    /**
     * Folder count of the latest listing. Folder entries take indices 0 to directorySize-1 in the
     * display arrays.
     */
    private int directorySize = 0;
    /**
     * Random per instance. It is registered in FileSearchSession in initializeData, removed in
     * onDestroy, kept across recreation through the saved bundle and handed to the search screen.
     * A map size above 1 is read throughout as a sign that an entry other than this one is
     * registered.
     */
    private String fileSearchSessionDataKey = UUID.randomUUID().toString();
    /**
     * Sort key 1 to 4, set from the sort dialog's radio buttons and passed to FileSortUtil.
     * isSortAsc also sets the order of the folder list.
     */
    private int sortId = 1;
    private boolean isSortAsc = true;
    /**
     * Chooses the layout, the adapter and which view the handlers read. onClickListGridChange
     * toggles it and saves it to the profile.
     */
    private boolean isGrid = true;
    /**
     * Passed on to print preview setup and to the search and multi-select screens. "" when the
     * extra is absent.
     */
    private String mPrintPreviewSessionKey = "";


    /** 複数選択画面の呼び出しリクエストコード */
    private final static int MULTI_DELETE = 8080;
    /** 個別プレビュー画面の呼び出しリクエストコード */
    private final static int SINGLE_DELETE = 8081;
    /** メール／アプリプレビュー画面の呼び出しリクエストコード */
    private final static int PREVIEW = 8082;
    /** 印刷プレビューの呼び出しリクエストコード */
    private final static int PRINT_PREVIEW = 8083;
    /** 検索画面の呼び出しリクエストコード */
    private final static int SEARCH = 8084;
    /** 移動選択画面の呼び出しリクエストコード */
    private final static int MOVE_SELECT = 8090;

    /** キャッシュ生成処理の状態値(処理中)です。 */
    private final static int CREATE_STATUS_DOING = 1;
    /** キャッシュ生成処理の状態値(処理終了)です。 */
    private final static int CREATE_STATUS_FINISH = 2;
    /** キャッシュ生成処理の状態値(処理キャンセル)です。 */
    private final static int CREATE_STATUS_CANCEL = 3;
    /** キャッシュ生成処理の現在の状態値です。 */
    private static int createStatus = CREATE_STATUS_FINISH;

    /**
     * キャッシュ作成が終了していればtrueを返し、終了していなければ中断状態にしてfalseを返す
     */
    private static synchronized boolean cancelCreateUnlessFinished() {
        // Synchronized on FilerActivity.class, the same lock the synchronization thread holds when
        // it writes FINISH, so the check and the write of CANCEL are one step. Trace: status
        // DOING, a waiter calls this, it writes CANCEL and returns false. The sync loop breaks at
        // its next check and writes FINISH, and the waiter's next poll returns true.
        if (createStatus == CREATE_STATUS_FINISH) {
            return true;
        }
        // The synchronization loops test for CANCEL before each item and stop early when they see
        // it.
        createStatus = CREATE_STATUS_CANCEL;
        return false;
    }

    /** コンテキストメニューの名前変更のID */
    private final static int CONTEXT_MENU_CHANGENAME_ID = 0;
    /** コンテキストメニューの移動のID */
    private final static int CONTEXT_MENU_MOVE_ID = 1;
    /** コンテキストメニューの削除のID */
    private final static int CONTEXT_MENU_DELETE_ID = 2;

    // パーミッションチェックに関わる変数
    private final static int REQUEST_STORAGE = 0;  // 権限（アプリのストレージ書き込み）

    /** 連続タップ防止用クリック時間 **/
    private long mLastClickTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initializeData runs again from onActivityResult and from the grid/list toggle, with a
        // null bundle. Fields keep their values between calls, and the current folder depends on
        // that.
        initializeData(savedInstanceState);
    }

    /**
     * データの初期化項目
     * @param savedInstanceState onCreateの引数が渡されます。
     */
    private void initializeData(Bundle savedInstanceState) {
        // 情報を取得します
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // Holds the saved grid/list choice, sort order, sort key and button-label setting used
        // below.
        ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        // 表示したい画面を選択します
        isGrid = profileData.getIsGrid();
        // Replaces the whole view tree on every call, so all listeners and visibilities below must
        // be set again each time.
        if (isGrid) {
            setContentView(R.layout.purefilergridlayout);
        }
        else {
            setContentView(R.layout.purefilerlayout);
            // The group arrow is dropped because collapsing is undone by the collapse listener set
            // in getFileInfo.
            getExpandableListView().setGroupIndicator(null);
        }

        // When a filer session is already registered, the filer is on the SD card, and the card is
        // missing, this screen cancels and closes before any layout wiring.
        if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 0
                && SaveDomainData.getIsFilerSdCardDirectory(pref)
                && !Common.isExistsSDCard()) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // id
            mId = extras.getInt("type");
            // Known values: 1 mail, 2 another app, 4 arrange, 0 and 11 print. Any other value
            // keeps the default title.
            if(mId == 1){
                // メール送信
                setTitle(getString(R.string.sendmail_title));
            }
            else if(mId == 2){
                // 他アプリ送信
                setTitle(getString(R.string.sendapp_title));
            }
            else if(mId == 4){
                // 並び替え
                setTitle(getString(R.string.arrenge_title));
            }
            else if(mId == 0 || mId == 11){
                // 印刷（通常印刷、NFC印刷）
                setTitle(getString(R.string.printmenue_title));
            }
            // 印刷プレビューキー
            mPrintPreviewSessionKey = extras.getString("PrintPreviewSessionKey", "");

            // 他アプリなどからでファイラーを開く場合
            // 前回のパスとActivity起動時に渡されたパスが同じなら
            // 今回の起動は他アプリが開く場合でない。(filerから起動)
            if (!firstRealFilesDir.equals(extras.getString("realFilesDir"))) {
                // Any realFilesDir extra that differs from the stored start folder resets both the
                // start pair and the current pair to the extras. On first creation the stored
                // value is PathConstants.DIR_SDCARD_HOME, so passing another folder takes this
                // branch.
                firstRealFilesDir = extras.getString("realFilesDir");
                firstCacheFilesDir = extras.getString("cacheFilesDir");
                realFilesDir = firstRealFilesDir;
                cacheFilesDir = firstCacheFilesDir;
            } else {
                if (realFilesDir.equals(firstRealFilesDir)) {
                    realFilesDir = firstRealFilesDir;
                }
                if (cacheFilesDir.equals(firstCacheFilesDir)) {
                    cacheFilesDir = firstCacheFilesDir;
                }
            }
        }

        // 他アプリからのActivity起動でないかつ他アプリなどからでファイラーを開く場合は
        // フォルダ操作内部データを初期化しない
        if ((extras != null) &&
                firstRealFilesDir.equals(extras.getString("realFilesDir"))) {
            // 前の画面からの復帰やら検索からもどるやらで、内部データを初期化しない
            if (realFilesDir.equals(firstRealFilesDir)) {
                // Reached only while the current folder is still the start folder. After the user
                // has moved, a rerun keeps the remembered per-storage folders, so a later storage
                // switch returns to them.
                sdCardRealFilesDir = PathConstants.DIR_SDCARD_HOME;
                innerRealFilesDir = PathConstants.DIR_INNER_HOME;
            }
            if (cacheFilesDir.equals(firstCacheFilesDir)) {
                sdCardCacheFilesDir = PathConstants.DIR_SCANDATA;
                innerCacheFilesDir = PathConstants.DIR_SCANDATA_INNER;
            }
        } else {
            // Filerから自アプリに送るの場合
            // Fileタブなどは、内部データを初期化
            sdCardRealFilesDir = PathConstants.DIR_SDCARD_HOME;
            // Extras absent or naming a new start folder: both storages' remembered folders go
            // back to their roots.
            innerRealFilesDir = PathConstants.DIR_INNER_HOME;
            sdCardCacheFilesDir = PathConstants.DIR_SCANDATA;
            innerCacheFilesDir = PathConstants.DIR_SCANDATA_INNER;
        }
        // A saved bundle overrides the positions, both folder pairs and the session key chosen
        // above. Reruns pass null, so they skip this.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("lvFirstVisiblePosition");
            savedPositionY = savedInstanceState.getInt("lvGetTop");
            firstRealFilesDir = savedInstanceState.getString("firstRealFilesDir");
            firstCacheFilesDir = savedInstanceState.getString("firstCacheFilesDir");
            realFilesDir = savedInstanceState.getString("realFilesDir");
            cacheFilesDir = savedInstanceState.getString("cacheFilesDir");
            // Reusing the saved key keeps the recreated screen tied to the same FileSearchSession
            // key. If no entry exists under it, one is registered just below.
            fileSearchSessionDataKey = savedInstanceState.getString("fileSearchSessionDataKey");
        }

        // FileSearchSessionに自分自身の情報を登録
        if (!FileSearchSession.getInstance().getFileSearchSessionDataMap()
                .containsKey(fileSearchSessionDataKey)) {
            // A new entry is added only when none exists, so a rerun keeps the stored search
            // string.
            FileSearchSession.getInstance().getFileSearchSessionDataMap().put(
                    fileSearchSessionDataKey, new FileSearchSessionData());
        }

        // リスナ登録
        if (isGrid) {
            // Only the views of the inflated layout exist, so grid and list use different
            // up-button ids.
            findViewById(R.id.purefilergridlayout_updir).setOnClickListener(this);
        }
        else {
            getExpandableListView().setOnGroupClickListener(this);
            findViewById(R.id.purefilerlayout_updir).setOnClickListener(this);
        }

        // Long-press menus (rename, move, delete) are wired only in arrange mode.
        if (mId == 4) {
            // Arrangeファイラー
            if (isGrid) {
                registerForContextMenu(getGridView());
            } else {
                registerForContextMenu(getExpandableListView());
            }
            findViewById(R.id.FILER_MULTI1).setOnClickListener(this);
            findViewById(R.id.FILER_MULTI2).setOnClickListener(this);
            // The map already holds this screen's own entry here, so a size above 1 means another
            // entry is registered; the new-folder button is then hidden.
            if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) {
                findViewById(R.id.FILER_MULTI2).setVisibility(View.GONE);
            } else {
                findViewById(R.id.FILER_MULTI2).setVisibility(View.VISIBLE);
            }

            // 設定で文言を出すかアイコンだけだすか切り換える
            if (profileData.getshowButtonName()) {
                // 文字列設定
                ((Button) findViewById(R.id.FILER_MULTI1)).setText(R.string.arrangefiler_item1);
                ((Button) findViewById(R.id.FILER_MULTI2)).setText(R.string.arrangefiler_item2);
            } else {
                // アイコンだけにするので文字列なし
                ((Button) findViewById(R.id.FILER_MULTI1)).setText("");
                ((Button) findViewById(R.id.FILER_MULTI2)).setText("");

                ((Button) findViewById(R.id.FILER_MULTI1)).setHeight(50);
                ((Button) findViewById(R.id.FILER_MULTI2)).setHeight(50);
            }

            // 消す。
            findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
            // In arrange mode, selection uses FILER_MULTI1, so FILER_MULTI3 and its spacer go
            // away.
            findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
        } else {
            // それ以外のファイラー(arrangeファイラー以外)
            // 消す。
            findViewById(R.id.FILER_MULTI1).setVisibility(View.GONE);
            findViewById(R.id.FILER_MULTI2).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer1).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer2).setVisibility(View.GONE);

            // True when mId is none of 0, 1, 2 and 11, for example -1 without extras. The footer
            // select button and its spacer are then hidden.
            if (!((mId == 0 | mId == 2) | mId == 1 | mId == 11)) {
                // 印刷、送信系画面では処理をせず
                // 他アプリからの開くなどで呼ばれている場合のみは
                // home切り替えボタンを消す。
                findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
                findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);

            } else {
                // それ以外の場合はフッターメニューを使う。
                findViewById(R.id.FILER_MULTI3).setOnClickListener(this);
                // 設定で文言を出すかアイコンだけだすか切り換える
                if (profileData.getshowButtonName()) {
                    // 文字列設定
                    ((Button) findViewById(R.id.FILER_MULTI3)).setText(R.string.arrangefiler_item3);
                } else {
                    // アイコンだけにするので文字列なし
                    ((Button) findViewById(R.id.FILER_MULTI3)).setText("");
                    ((Button) findViewById(R.id.FILER_MULTI3)).setHeight(50);
                }
            }
        }

        if (isGrid) {
            // The scroll menu area is shown in both layouts, so the listing starts from the same
            // footer state each time.
            findViewById(R.id.purefilergridlayout_scrollmenu).setVisibility(View.VISIBLE);
            findViewById(R.id.purefilergridlayout_scrollmenu_spacer).setVisibility(View.VISIBLE);
        } else {
        findViewById(R.id.purefilerlayout_scrollmenu).setVisibility(View.VISIBLE);
        findViewById(R.id.purefilerlayout_scrollmenu_spacer).setVisibility(View.VISIBLE);
        }

        // ソート順設定取得
        isSortAsc = profileData.getIsSortAsc();
        // Read on every run so getFileInfo passes the saved sort choice to FileSortUtil.
        sortId = profileData.getSortId();

        // ファイラー画面の表示処理(ファイルリスト取得)
        getFileInfoWait(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // FileSearchSessionから自分自身を削除
        if (FileSearchSession.getInstance().getFileSearchSessionDataMap()
                .containsKey(fileSearchSessionDataKey)) {
            // Removing the entry lowers the map size that other screens compare with 1.
            FileSearchSession.getInstance().getFileSearchSessionDataMap()
                    .remove(fileSearchSessionDataKey);
        }
    }

    /**
     * ExpandableリストViewを返します。
     */
    private ExpandableListView getExpandableListView() {
        // Looks the view up on each call. Only the list layout (purefilerlayout) provides
        // R.id.list.
        return (ExpandableListView)findViewById(R.id.list);
    }

    /**
     * グリッドViewを返します。
     * @return GridView
     */
    private GridView getGridView() {
        // Only the grid layout provides R.id.grid.
        return (GridView)findViewById(R.id.grid);
    }
    /**
     * Registered only in arrange mode. The menu header is empty, and the rename label depends on
     * whether the row is a folder.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View arg1, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, arg1, menuInfo);

        View targetView;
        if (isGrid) {
            // The grid reports an AdapterContextMenuInfo, the expandable list an
            // ExpandableListContextMenuInfo; both carry the pressed row view.
            targetView = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
        } else {
            targetView = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).targetView;
            // リストでグループをタップした場合は無視します。
            LinearLayout wLinear = (LinearLayout) targetView.findViewById(R.id.groupLayout);
            // Group header views from getGenericView contain groupLayout and child rows do not, so
            // a long press on a heading closes the menu without items.
            if (wLinear != null) {
                menu.close();
                return;
            }
        }
        TextView wSelected = (TextView) targetView.findViewById(R.id.text3);
        menu.setHeaderTitle("");
        // The adapters tag text3 with TAG_DIR for folders and with "" for files.
        if (TAG_DIR.equals(wSelected.getTag().toString())) {
            // フォルダの場合
            menu.add(0, CONTEXT_MENU_CHANGENAME_ID, 0, R.string.filer_contextmenu_changefoldername);
        } else {
            // ファイルの場合
            menu.add(0, CONTEXT_MENU_CHANGENAME_ID, 0, R.string.filer_contextmenu_changefilename);
        }
        menu.add(0, CONTEXT_MENU_MOVE_ID, 0, R.string.filer_contextmenu_move);
        menu.add(0, CONTEXT_MENU_DELETE_ID, 0, R.string.filer_contextmenu_delete);
    }

    /**
     * コンテキストアイテム選択処理
     * @param lItem コンテキストメニューで選択したアイテム
     * @return 処理した場合はtrueを返します。
     */
    public boolean onContextItemSelected(final MenuItem lItem) {
        // Rename, move and delete run at once when no synchronization is active. Otherwise they
        // wait; other ids go to the default handling.
        int lID = lItem.getItemId();
        if (lID == CONTEXT_MENU_CHANGENAME_ID
                || lID == CONTEXT_MENU_MOVE_ID
                || lID == CONTEXT_MENU_DELETE_ID) {
            // 選択メニューが「名前変更」「移動」「削除」
            if (createStatus == CREATE_STATUS_FINISH) {
                // 変換処理が完了している状態
                // メニュー選択の場合の詳細処理
                return onContextItemSelectedDetail(lItem);
            } else {
                // 変換処理が完了していない状態
                // 待ち合わせダイアログ表示
                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                pDialog.setMessage(getString(R.string.MSG_WAITING));
                pDialog.setCancelable(false);
                pDialog.setCanceledOnTouchOutside(false);
                // The dialog can't be cancelled by back or by a touch outside, so the user waits
                // until the worker below dismisses it.
                pDialog.show();

                // 待ち合わせダイアログ終了時の処理
                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs on the UI thread after the worker dismisses the dialog, so the chosen
                    // menu action starts only once createStatus is FINISH.
                    public void onDismiss(DialogInterface arg0) {
                        // ダイアログ終了後にメニュー選択処理を呼び出し
                        onContextItemSelectedDetail(lItem);
                    }
                });

                // Waiter pattern used by every user action: polls cancelCreateUnlessFinished every
                // 500 ms, so the first poll cancels a running synchronization and the loop ends
                // once that thread writes FINISH. NFC handling is denied only while waiting.
                new Thread(new Runnable() {
                    public void run() {
                        // The earlier deny state is saved, so only a flag this thread set is
                        // cleared again and a deny set elsewhere stays.
                        boolean chk = NFCAcceptedDialogActivity.isDenyNfc();
                        if (!chk) {
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }
                        try {
                            // フラグ
                            boolean loopFirstFlag = true;

                            // 変換処理が完了するまで待ち合わせ
                            while (!cancelCreateUnlessFinished()) {
                                // createCacheScanDataが作成中だった場合にcancel作動
                                if (loopFirstFlag) {
                                    // Raised once per wait. synchronizeCacheDirectory clears it
                                    // again when it finishes.
                                    ConvertJpeg.forceClose = true;
                                    loopFirstFlag = false;
                                }

                                try {
                                    // An interrupt only shortens one pause; the loop still runs
                                    // until the status is FINISH.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                        } finally {
                            if (!chk) {
                                // In finally, so the NFC deny flag is cleared even if the wait
                                // loop throws.
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }

                        // ダイアログ表示終了
                        pDialog.dismiss();
                    }
                }).start();
            }
        } else {
            // 選択したメニューが「名前変更」「移動」「削除」のどれでもない場合
            return super.onContextItemSelected(lItem);
        }

        // コンテキストメニュー選択処理を表すイベント処理を終了します。
        return true;
    }

    /**
     * コンテキストメニュー選択処理詳細
     * @param item コンテキストメニューで選択したアイテム
     * @return 処理した場合はtrueを返します。
     */
    private boolean onContextItemSelectedDetail(MenuItem item) {
        // Dispatches to the three handlers. An unknown id does nothing and still reports the event
        // as handled.
        int lID = item.getItemId();
        if(lID == CONTEXT_MENU_CHANGENAME_ID){
            // 名前変更の場合
            return onContextItemSelectedChangeName(item);

        } else if(lID == CONTEXT_MENU_MOVE_ID){
            // 移動の場合
            return onContextItemSelectedMove(item);

        } else if(lID == CONTEXT_MENU_DELETE_ID){
            // 削除の場合
            return onContextItemSelectedDelete(item);
        }

        // コンテキストメニュー選択処理詳細処理を表すイベント処理を終了します。
        return true;
    }

    /*
     * コンテキストアイテム選択処理
     * 「名前変更」の場合
     * @param 選択したアイテム
     * @return 処理した場合はtrueを返します。
     */
    private boolean onContextItemSelectedChangeName(MenuItem item) {
        // Rename works on the pressed row. Both menu info types expose targetView.
        View targetView;
        if (isGrid) {
            targetView = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;
        } else {
            targetView = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).targetView;
        }
        final TextView wText1 = (TextView) targetView.findViewById(R.id.text1);
        // R.id.path on text1 holds the cache-directory path written by the adapters.
        final String path = (String) wText1.getTag(R.id.path);
        // キャッシュのファイルを取得
        File wFile = new File(path);
        // 表示名を取得
        final String displayName = wText1.getText().toString();
        // ファイル情報のテキスト
        TextView wText2 = (TextView) targetView.findViewById(R.id.text2);
        // ファイルかフォルダかを判別
        final boolean isFile = (wText2.getText().toString().length() > 0);
        // 実体パスを取得する。(ディレクトリ) キャッシュからスキャンするオブジェクトのPathを取得する
        final String realPath = isFile ? ScanFileUtil.getScandataFilepathFromCacheDirectory(wFile)
                : ScanFileUtil.getScandataDirectorypathFromCacheDirectory(wFile);
        // ScanFileUtil maps the cache path to the real scan-data path: the file path for files,
        // the folder path for folders. Its parent becomes the folder for the new name.
        final File realPathFile = new File(realPath);

        // 入力ダイアログ設定
        final LayoutInflater factory = Common.getLayoutInflaterByVersion(this);
        final View inputDlgView;
        // Files use a layout with a separate extension label, so only the base name can be edited.
        if (isFile) {
            // 拡張子がある場合はダイアログが違う
            inputDlgView = factory.inflate(R.layout.input_dialog_extension, null);
        } else {
            inputDlgView = factory.inflate(R.layout.input_dialog, null);
        }
        // フォルダもしくは、ファイル名
        final EditText edt = (EditText) inputDlgView.findViewById(R.id.inputdialog_edittext);
        // エラーメッセージ
        final TextView tvError = (TextView) inputDlgView.findViewById(R.id.inputdialog_textview);
        // 拡張子(ファイルのみ)
        final TextView tvExt = (TextView) inputDlgView.findViewById(R.id.inputdialog_extension);

        // ファイルの場合、ファイル名と拡張子を分けて表示
        if (isFile) {
            String extension = "";
            String name = "";
            // Split at the last dot. "a.b.pdf" gives name "a.b" and extension ".pdf". ".pdf" (dot
            // at 0) gives an empty name and the whole text as extension. "readme" gives no
            // extension.
            int i = displayName.lastIndexOf(".");
            if(i==0){
                extension = displayName;
            }else if(i < 0){
                name = displayName;
            }else{
                name = displayName.substring(0, i);
                extension=displayName.substring(i);
            }
            edt.setText(name);
            tvExt.setText(extension);
        } else {
            edt.setText(displayName);
        }
        // Selecting the prefilled text lets typing replace it at once.
        edt.selectAll();

        // ダイアログの生成
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // ファイルフォルダーそれぞれ別のタイトルを出す
        if (isFile) {
            alert.setTitle(R.string.inputdialog_changefilenametitle);
        } else {
            alert.setTitle(R.string.inputdialog_changefoldernametitle);
        }
        // カスタムしたダイアログを出す
        alert.setView(inputDlgView);
        // The null listener is replaced after show. The button's own View.OnClickListener then
        // does not close the dialog, so an error message can stay on screen.
        alert.setPositiveButton(R.string.inputdialog_changenamepositivebutton, null);
        alert.setNegativeButton(R.string.inputdialog_negativebutton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface form, int which) {
                }
        });
        final AlertDialog dlg = alert.create();
        dlg.show();
        // Set after show on the created dialog, so a touch outside doesn't drop the typed name.
        dlg.setCanceledOnTouchOutside(false);
        // ダイアログの横幅設定
        Common.setWidthOfAlertDialog(dlg);

        // The dialog closes only on an unchanged name or a completed rename. Each error return
        // leaves it open with tvError set.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // エラー画面リセット
                tvError.setText("");
                // 新しいファイル/フォルダ名を取得
                String newReal = (isFile) ? edt.getText().toString() + tvExt.getText().toString()
                        : edt.getText().toString();

                int err;

                // エラーの種類に応じた文言を取得
                String errType;
                if (isFile) {
                    // An empty base is code 1 even when an extension is shown. Otherwise the full
                    // name with its extension is checked, so the extension counts toward the
                    // length limit.
                    err = (0 >= edt.getText().toString().length()) ? 1
                            : checkFileName(newReal);
                    errType = getString(R.string.SUBMSG_FILENAME_ERR);
                } else {
                    err = checkFolderName(newReal);
                    errType = getString(R.string.SUBMSG_FOLDERNAME_ERR);
                }
                // Tested before err is used, so an unchanged name closes the dialog even if it
                // would fail validation.
                if (displayName.equals(newReal)) {
                    // 変更前と変更後の名前が一致したら終了する。
                    dlg.dismiss();
                    return;
                } else if (0 < err) {
                    // エラー時の処理
                    String message = "";
                    // Codes come from checkFileName/checkFolderName. Any other code leaves message
                    // empty.
                    switch (err) {
                        case 1:
                            // 未入力
                            message = String.format(getString(R.string.MSG_REQUIRED_ERR), errType);
                            break;
                        case 3:
                            // 指定外文字
                            message = String.format(getString(R.string.MSG_CHAR_TYPE_PATH_ERR), errType);
                            break;
                        case 5:
                            // 最大文字数超過
                            message = String.format(getString(R.string.MSG_FILEFOLDER_LENGTH_ERR), errType);
                            break;
                        case 103:
                            // 絵文字
                            message = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), errType,
                                    getString(R.string.SUBMSG_EMOJI));
                            break;
                        default:
                    }
                    tvError.setText(message);
                    return;
                } else {
                    // 変更後のファイルパスを作成
                    String wBasePath = realPathFile.getParent();
                    // The parent path gets a trailing separator so the new name can be appended
                    // directly.
                    if (!wBasePath.endsWith(File.separator)) {
                        wBasePath += File.separator;
                    }
                    // 同じファイル名がすでに存在しないかチェック
                    File newFile = new File(wBasePath + newReal);
                    // Blocks both a file and a folder of the same name, since File.exists is true
                    // for either.
                    if (newFile.exists()) {
                        // 同じファイル名、フォルダ名が存在するとき
                        String message;
                        if (isFile) {
                            message = String.format(getString(R.string.MSG_EXISTS_FILENAME_ERR), errType);
                        } else {
                            message = String.format(getString(R.string.MSG_EXISTS_FOLDERNAME_ERR), errType);
                        }
                        tvError.setText(message);
                        return;
                    }

                    // The old real path is built from the same parent and the displayed name, and
                    // FileControl.move renames it last.
                    File oldFile = new File(wBasePath + displayName);
                    try {
                        // 変更前と変更後の名前が異なる場合は名前の変更を試みる
                        if (isFile) {
                            // ファイルの場合、スキャンデータからキャッシュフォルダーがあるかを調べる。
                            String oldCacheDirectoryName = ScanFileUtil.getCacheFileDirectoryFromScanData(oldFile);
                            // キャッシュフォルダーが存在する場合のみ実行
                            if (!"".equals(oldCacheDirectoryName)) {
                                // キャッシュフォルダーのファイルを取得
                                File oldCacheFile = new File(oldCacheDirectoryName);
                                // The cache directory name is split at hyphens. Only the part
                                // before the first hyphen is kept as the prefix of the new name.
                                String[] dirBaseName = oldCacheFile.getName().split("-", -1);
                                // Limit -1 keeps trailing empty parts, so "name." splits into
                                // "name" and "". The base is every part but the last, joined with
                                // dots.
                                String[] oldBaseName = oldFile.getName().split("\\.", -1);
                                StringBuilder oldBase = new StringBuilder();
                                oldBase.append(oldBaseName[0]);
                                for (int i = 1; i < oldBaseName.length - 1; i++) {
                                    oldBase.append(".").append(oldBaseName[i]);
                                }
                                String oldBaseNamess = oldBase.toString();
                                String[] newBase = newFile.getName().split("\\.", -1);
                                StringBuilder newBaseNames = new StringBuilder();
                                newBaseNames.append(newBase[0]);
                                for (int i = 1; i < newBase.length - 1; i++) {
                                    newBaseNames.append(".").append(newBase[i]);
                                }
                                String newBaseNamess = newBaseNames.toString();
                                StringBuilder newFileName = new StringBuilder();
                                // Builds prefix-base-extension. Example: prefix P, new file
                                // "new.v2.pdf" gives newBase parts new, v2, pdf, so the name is
                                // "P-new.v2-pdf". A new name without a dot gives "P-new" with no
                                // extension part.
                                newFileName.append(dirBaseName[0]).append("-").append(newBase[0]);
                                for (int i = 1; i < newBase.length - 1; i++) {
                                    newFileName.append(".").append(newBase[i]);
                                }
                                if (1 < newBase.length) {
                                    newFileName.append("-").append(newBase[newBase.length - 1]);
                                }
                                String newCacheDiectoryName = oldCacheFile.getParent() + File.separator
                                        + newFileName.toString();
                                File newCacheFile = new File(newCacheDiectoryName);

                                // ディレクトリ名変更
                                oldCacheFile.renameTo(newCacheFile);
                                String newCachePath = newCacheFile.getAbsolutePath() + File.separator;

                                // テキストファイル名変更
                                String oldTextName = (1 < oldBaseName.length) ? oldBaseNamess + ".txt" : oldBaseNamess;
                                String newTextName = (1 < newBase.length) ? newBaseNamess + ".txt" : newBaseNamess;
                                File oldTarget = new File(newCachePath + oldTextName);
                                File newTarget = new File(newCachePath + newTextName);
                                if (oldTarget.exists()) {
                                    oldTarget.renameTo(newTarget);
                                }

                                // サムネイルファイル名変更
                                oldTarget = new File(newCachePath + "thumbnail/" + oldBaseNamess + ".png");
                                newTarget = new File(newCachePath + "thumbnail/" + newBaseNamess + ".png");
                                if (oldTarget.exists()) {
                                    oldTarget.renameTo(newTarget);
                                }

                                // 実ファイル名変更
                                oldTarget = new File(newCachePath + oldFile.getName());
                                newTarget = new File(newCachePath + newFile.getName());
                                if (oldTarget.exists()) {
                                    oldTarget.renameTo(newTarget);
                                }

                                // JPEGファイル名変更
                                oldTarget = new File(newCachePath + oldBaseNamess + ".jpg");
                                newTarget = new File(newCachePath + newBaseNamess + ".jpg");
                                if (oldTarget.exists()) {
                                    oldTarget.renameTo(newTarget);
                                }

                                // プリントファイル名変更
                                oldTarget = new File(newCachePath + "PrintFile/" + oldBaseNamess + ".jpg");
                                newTarget = new File(newCachePath + "PrintFile/" + newBaseNamess + ".jpg");
                                if (oldTarget.exists()) {
                                    oldTarget.renameTo(newTarget);
                                }

                                // HTMLファイル名変更
                                oldTarget = new File(newCachePath + oldBaseNamess + ".html");
                                newTarget = new File(newCachePath + newBaseNamess + ".html");
                                if (oldTarget.exists()) {
                                    oldTarget.renameTo(newTarget);
                                }

                                // HTMLのリンク情報書き換え
                                File fileName = new File(newCachePath + newBaseNamess + ".html");
                                // HTML存在チェック
                                if (fileName.exists()) {
                                    // ファイルタイプをチェック
                                    Common.FILE_TYPE type = Common.checkFiletype(newFile.getName());

                                    // The HTML is rebuilt only for JPEG and PNG sources, whose
                                    // JPEG names change with the rename. A JPEG keeps its full new
                                    // name, and a PNG uses the new base plus ".jpg".
                                    if ((type == Common.FILE_TYPE.JPEG) || (type == Common.FILE_TYPE.PNG)) {
                                        // JPEGファイルまたはPNGファイルの場合、
                                        // JPEGファイル名を求める
                                        String jpgPath;
                                        if (type == Common.FILE_TYPE.JPEG) {
                                            jpgPath = newCacheFile.getAbsolutePath() + File.separator
                                                    + newFile.getName();
                                        } else { // PNG
                                            jpgPath = newCacheFile.getAbsolutePath() + File.separator
                                                    + newBaseNamess + ".jpg";
                                        }
                                        // JPEGファイル存在チェック
                                        File targetJpegFile = new File(jpgPath);
                                        // Without that JPEG the renamed HTML file is left as it
                                        // is.
                                        if (targetJpegFile.exists()) {
                                            // JPEGファイルを含むリストを作成
                                            ArrayList<String> jpegFileList = new ArrayList<String>();
                                            jpegFileList.add(jpgPath);

                                            // 既存のHtmlファイルを削除
                                            FileControl.delete(fileName);

                                            // 新規にHtmlファイルを作成
                                            int createResult = CreateHtml.createHtmlFileForSplit(
                                                    fileName.getAbsolutePath(), jpegFileList);
                                            // A non-zero result from CreateHtml is turned into an
                                            // IOException. The catch then shows the rename error
                                            // and stops before the real file is moved.
                                            if (createResult != 0) {
                                                throw new IOException();
                                            }
                                        }
                                    }
                                }
                            }


                        } else {
                            // ディレクトリはキャッシュフォルダーのディレクトリから、名前を変更する。
                            String oldCacheDirectoryName = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(oldFile);
                            // Both cache folder paths are derived from the real paths. The cache
                            // folder is renamed only when it exists, and the real folder is moved
                            // after the cache rename.
                            String newCacheDirectoryName = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(
                                    newFile);
                            File oldCacheFile = new File(oldCacheDirectoryName);
                            File newCacheFile = new File(newCacheDirectoryName);
                            if (oldCacheFile.exists()) {
                                oldCacheFile.renameTo(newCacheFile);
                            }
                        }

                        // 実ディレクトリの名前を変更
                        FileControl.move(oldFile, newFile.getAbsolutePath());
                    } catch(Exception e) {
                        // 名前変更失敗の場合
                        // エラーを表示して中断する。
                        if(isFile){
                            // The message goes into the dialog, which stays open so the user can
                            // change the name.
                            tvError.setText(getString(R.string.MSG_CHANGENAME_FILENAME_ERR));
                        } else {
                            tvError.setText(getString(R.string.MSG_CHANGENAME_FOLDERNAME_ERR));
                        }
                        return;
                    }
                    // ダイアログを閉じる。
                    dlg.dismiss();
                    // ファイラー画面の表示処理(ファイルリスト取得)
                    if (isFile) {
                        // The completion message appears after the refresh's wait dialog closes.
                        getFileInfoWait(getString(R.string.MSG_CHANGENAME_FILENAME_COMPLETE));
                    } else {
                        getFileInfoWait(getString(R.string.MSG_CHANGENAME_FOLDERNAME_COMPLETE));
                    }
                }
            }
        });
        // コンテキストメニュー選択処理を表すイベント処理を終了します。
        return true;
    }

    /**
     * ファイル・フォルダの移動
     * @param item コンテキストメニューで選択したアイテム
     * @return 処理した場合はtrueを返します。
     */
    private boolean onContextItemSelectedMove(MenuItem item) {
        // タッチ選択した一覧の対象インデックスを取得
        View targetView;
        // Move hands the choice to MoveFilerActivity. Its result returns through onActivityResult,
        // which reloads the listing.
        if (isGrid) {
            targetView = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;
        } else {
            targetView = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).targetView;
        }

        // 移動対象のパスを取得
        final TextView wText1 = (TextView) targetView.findViewById(R.id.text1);
        final String path = (String) wText1.getTag(R.id.path);
        // キャッシュのファイルを取得
        File wFile = new File(path);
        String realPath;

        // キャッシュからスキャンするオブジェクトのPathを取得する
        TextView wText2 = (TextView) targetView.findViewById(R.id.text2);
        // text2 is empty for folders (mTime ""), which selects the folder form of the path lookup.
        if (wText2.getText().toString().length() > 0) {
            // 選択対象がファイルの場合
            // キャッシュディレクトリからスキャンデータのフルパスを取得
            realPath = ScanFileUtil.getScandataFilepathFromCacheDirectory(wFile);
        } else {
            // 選択対象がフォルダの場合
            // キャッシュディレクトリからスキャンデータのフォルダパスを取得
            realPath = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(wFile);
        }
        // 移動先ポップアップ用タグ
        final TextView wText3 = (TextView) targetView.findViewById(R.id.text3);
        // MoveFilerActivity takes parallel arrays of real paths and text3 tags (TAG_DIR or ""),
        // here each with one element.
        String[] targetPaths = {realPath};
        String[] targetTags;
        String wTag = wText3.getTag().toString();
        targetTags = new String[] {wTag};

        // 移動先フォルダを選択する画面を呼び出す
        Intent intent = new Intent(this, MoveFilerActivity.class);
        // The current real folder is passed as "movefilerrealfilesdir".
        intent.putExtra("movefilerrealfilesdir", realFilesDir);
        intent.putExtra("pathes", targetPaths);
        intent.putExtra("dirtags", targetTags);
        this.startActivityForResult(intent, MOVE_SELECT);

        // コンテキストメニュー選択処理詳細処理を表すイベント処理を終了します。
        return true;
    }

    /**
     * ファイル・フォルダの削除
     * @param item コンテキストメニューで選択したアイテム
     * @return 処理した場合はtrueを返します。
     */
    private boolean onContextItemSelectedDelete(MenuItem item) {
        View targetView;
        if (isGrid) {
            targetView = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;
        } else {
            targetView = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).targetView;
        }
        final TextView wText1 = (TextView) targetView.findViewById(R.id.text1);
        final String path = (String) wText1.getTag(R.id.path);
        // キャッシュのファイルを取得します。
        File wFile = new File(path);
        // ファイルかフォルダかを判別
        TextView wText2 = (TextView) targetView.findViewById(R.id.text2);
        final boolean isFile = (wText2.getText().toString().length() > 0);
        // 実体パスを取得する。
        final String realPath;
        if (isFile) {
            // ファイルタイプの場合
            // キャッシュディレクトリからスキャンデータのフルパスを取得
            realPath = ScanFileUtil.getScandataFilepathFromCacheDirectory(wFile);
        } else {
            // フォルダタイプの場合
            // キャッシュディレクトリからスキャンデータのフォルダパスを取得
            realPath = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(wFile);
        }
        // Only the real path is deleted here. The listing that follows and its synchronization
        // compare the cache with the real files.
        final File realPathFile = new File(realPath);
        // アラートダイアログの生成
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // ファイルフォルダーそれぞれ別のメッセージを出す
        if (isFile) {
            alert.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM), getString(R.string.SUBMSG_FILE)));
        } else {
            alert.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM), getString(R.string.SUBMSG_FOLDER)));
        }
        // Not cancelable, and the positive listener is replaced after show, so a failed delete
        // leaves this confirm dialog open behind the error alert.
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.deletedialog_positivebutton), null);
        alert.setNegativeButton(getString(R.string.deletedialog_negativebutton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface form, int which) {
            }
        });
        // Builder.show creates and shows the dialog in one call, which getButton needs before it
        // can return the button.
        final AlertDialog dlg = alert.show();
        dlg.setCanceledOnTouchOutside(false);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                try {
                    // 実ディレクトリを削除
                    FileControl.delete(realPathFile);
                } catch (Exception e) {
                    // ファイル操作失敗のエラー
                    // エラーを表示して中断する。
                    Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_ERR), FilerActivity.this);
                    // Returns before dismiss, so the confirm dialog stays open after a failure.
                    return;
                }
                // ダイアログを閉じる。
                dlg.dismiss();
                // ファイラー画面の表示処理(ファイルリスト取得)
                // 進捗を出す
                getFileInfoWait(getString(R.string.MSG_DEL_COMPLETE));
            }
        });
        // コンテキストメニュー選択処理詳細処理を表すイベント処理を終了します。
        return true;
    }

    /**
     * フォルダよりリストを取得したとき、キャッシュディレクトリとの比較処理を実施
     * キャッシュディレクトリに情報を反映します。
     */
    private void synchronizeCacheDirectory() {
        // Cacheデータ操作スレッド
        new Thread(new Runnable() {
            // Runs on its own thread. It marks DOING, deletes stale cache files and then folders,
            // then builds cache content for each added entry, testing for CANCEL before each item.
            // It ends by writing FINISH under the class lock. Thumbnail updates go to the UI
            // thread through mHandler.
            public void run() {
                // 変換処理を実行中に設定します。
                createStatus = CREATE_STATUS_DOING;

                // キャッシュフォルダ、ディレクトリから情報取得
                List<String> wAddFileList = fs.getAddFileList();
                // ソート(降順)
                Collections.sort(wAddFileList, new Comparator<String>() {
                    // Reverse natural order: "b" sorts before "a".
                    public int compare(String arg0, String arg1) {
                        return arg1.compareTo(arg0);
                    }
                });
                // キャッシュフォルダ、ディレクトリから削除リスト情報を取得
                List<String> wDelFileList = fs.getDelFileList();
                // A failed delete is printed and skipped, so one bad path doesn't stop the rest.
                for (String delPath : wDelFileList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        // 処理をキャンセルする場合
                        break;
                    }
                    try {
                        // 削除対象キャッシュファイル削除
                        File wDelFile = new File(delPath);
                        FileControl.delete(wDelFile);
                    } catch (Exception e) {
                        // 削除対象ファイルが削除できなければ何もしない。
                        e.printStackTrace();
                    }
                }
                // Stale cache folders are removed only after the stale files.
                List<String> wDelDirList = fs.getDelDirList();
                for (String delPath : wDelDirList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        // 処理をキャンセルする場合
                        break;
                    }
                    try {
                        // キャッシュディレクトリ配下の削除対象キャッシュフォルダ削除
                        File wDelFile = new File(delPath);
                        FileControl.delete(wDelFile);
                    } catch (Exception e) {
                        // 削除対象フォルダが削除できなければ何もしない。
                        e.printStackTrace();
                    }
                }
                // Added paths are taken in the reverse order sorted above, and the loop stops
                // early on CANCEL.
                for (final String addPath : wAddFileList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        // 処理をキャンセルする場合
                        break;
                    }
                    final File wAddCache = new File(addPath);
                    // Only existing directories are processed, since each cache entry is a
                    // directory.
                    if (wAddCache.exists() && !wAddCache.isFile()) {
                        // 追加対象ファイルがあった場合
                        // 処理結果
                        int[] result = new int[1];
                        result[0] = 0;
                        // テンポラリファイルを生成して、パスを取得します。
                        File wScanFile = new File(
                                ScanFileUtil.getScandataFilepathFromCacheDirectory(wAddCache));
                        // createTemp receives the real scan file and the cache path, and returns
                        // the generated file's path or null. Null skips the cleanup and the
                        // update-date file.
                        String wResult = FileControl.createTemp(wScanFile, false, false, wAddCache
                                .getAbsolutePath(), thisActivity, result, false, true);
                        if (wResult != null) {
                            try {
                                // Of the generated files only a JPEG is kept, and any other type
                                // is deleted at once. Exceptions in this step are ignored.
                                if (Common.checkFiletype(wResult) != Common.FILE_TYPE.JPEG) {
                                    // 生成ファイルがJPEG以外は削除する。
                                    FileControl.delete(new File(wResult));
                                }

                                // 更新日時ファイルの生成
                                FileControl.createUpdatedateFile(wScanFile, wAddCache);
                            } catch (Exception e) {
                            }
                        }
                        // サムネイルが存在したら、表示画像を更新します。
                        try {
                            String wThumbnailPath = ScanFileUtil
                                    .getThumbnailFilepathFromCacheDirectory(wAddCache);
                            File wThumbnailFile = new File(wThumbnailPath);
                            if (wThumbnailFile.exists()) {
                                // Posted to the UI thread, which may touch views. The lookup uses
                                // the ImageView tag the adapters set to the cache path, so rows
                                // not on screen, or a view not built yet, give null and are
                                // skipped.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // 表示先の画像を取得
                                        ImageView wImageView;
                                        if (isGrid) {
                                            wImageView = (ImageView) mGrid.findViewWithTag(addPath);
                                        } else {
                                            wImageView = (ImageView) mList.findViewWithTag(addPath);
                                        }
                                        if (wImageView != null) {
                                            PictureCtrl pc = new PictureCtrl();
                                            Bitmap bmp = pc.getThumbnailBMP(ScanFileUtil
                                                    .getThumbnailFilepathFromCacheDirectory(wAddCache));
                                            if (bmp != null) {
                                                wImageView.setImageBitmap(bmp);
                                            } else {
                                                // 表示サムネイルがない場合
                                                Common.setFileIcon(wImageView, Common
                                                        .checkFiletype(ScanFileUtil
                                                                .getScandataFilenameFromCacheDirectory(wAddCache)));
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // The lock pairs with cancelCreateUnlessFinished, so a waiter can't write CANCEL
                // between this write and its own check.
                synchronized (FilerActivity.class) {
                    createStatus = CREATE_STATUS_FINISH;
                }
                // Clears the flag a waiter may have raised, so the next conversion isn't cut
                // short.
                ConvertJpeg.forceClose = false;
            }
        }).start();
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();

        // A queued toast would otherwise keep showing over the next screen.
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * 待ち合わせメッセージ生成
     */
    private void getFileInfoWait(final String msg) {
        // Shows a blocking wait dialog and runs getFileInfo on a worker thread. When the dialog
        // closes, msg is shown as an alert and entries that failed to add are reported in a toast.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();

        // ダイアログ終了処理
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                // ファイラー情報表示完了を通知するメッセージを表示。
                if ((msg != null) && (msg.length() > 0)) {
                    Common.showSimpleAlertDialog(msg, FilerActivity.this);
                }

                // fs is null until the first getFileInfo has run.
                if (fs != null) {
                    List<String> wAddFailFileList =
                            fs.getAddFailFileList();
                    if ((wAddFailFileList != null) && (wAddFailFileList.size() > 0)) {
                        toast = Toast.makeText(thisActivity, getString(
                                R.string.MSG_DONOTVIEW_FILE, getString(R.string.filename_title))
                                , Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        // スレッド終了タイミングで終了
        new Thread(new Runnable() {
            // The worker owns the dialog: it dismisses it even when getFileInfo returns early, so
            // the screen never stays blocked.
            public void run() {
                boolean chk = NFCAcceptedDialogActivity.isDenyNfc();
                if (!chk) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    // Cache情報取得まで休み
                    try {
                        // A fixed 500 ms pause precedes the listing. An interrupt only shortens
                        // it.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }

                    // ファイラー情報を取得。
                    getFileInfo();
                } finally {
                    if (!chk) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }

                // ダイアログ表示終了
                pDialog.dismiss();
            }
        }).start();

    }

    /**
     * ファイラー画面でストレージ書き込み権限が無い時の権限要求する
     */
    private void requestStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_STORAGE);
    }

    /** 権限要求時のコールバック */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // 許可された場合はファイル情報を再取得し、
        // 再度の要求ができない拒否状態の場合は設定アプリを起動します
        if (requestCode == REQUEST_STORAGE) {
            // The refresh runs only when exactly one result came back and it was granted.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getFileInfoWait(null);
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A denial with no rationale to show (the user chose not to be asked again) opens
                // this app's system settings page instead.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * ファイラー情報を取得
     */
    private void getFileInfo() {
        // Runs on the worker thread from getFileInfoWait. It lists the current folder pair, builds
        // the display arrays and adapter on the UI thread through mHandler, then starts
        // synchronizeCacheDirectory. The storage root and the path label prefix come from the
        // saved storage choice.
        String realDirPath;
        String cacheDirPath;
        String logIntegrateDisplayPrefix;
        // 最終保存場所に応じて、ファイラーの検索ルートを変える
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            realDirPath = PathConstants.DIR_SDCARD_HOME;
            cacheDirPath = PathConstants.DIR_SCANDATA;
            logIntegrateDisplayPrefix = getString(R.string.filepathprefix_sdcard) + " ";
        } else {
            realDirPath = PathConstants.DIR_INNER_HOME;
            cacheDirPath = PathConstants.DIR_SCANDATA_INNER;
            logIntegrateDisplayPrefix = getString(R.string.filepathprefix_inner) + " ";
        }

        // ファイル取得
        fs = new FileControl(cacheDirPath);
        // Unit strings used when building the size texts.
        fs.setExtension(
                getString(R.string.unit_byte),
                getString(R.string.unit_kb),
                getString(R.string.unit_mb),
                getString(R.string.unit_gb)
                );

        // A failed search returns before any UI change or synchronization. The wait dialog still
        // closes.
        try {
            fs.fileSearch3(realFilesDir, cacheFilesDir);
        } catch (Exception e) {
            // 検索に失敗した場合は中断する。
            return;
        }

        // リスト配列を取得
        if (isSortAsc) {
            // Folders are ordered by their full path string, whatever sortId is. isSortAsc alone
            // decides the direction.
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                public int compare(String arg0, String arg1) {
                    return arg0.compareTo(arg1);
                }
            });
        } else {
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                public int compare(String arg0, String arg1) {
                    // Reverses compareTo: "b" before "a". The result is the same order as
                    // arg1.compareTo(arg0).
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
        // フォルダサイズを取得
        directorySize = fs.getNowDirList().size();
        // ファイル数を取得
        final int size = fs.getListSize2();

        // size is the file count. TAG_DIR is copied into a final local for the anonymous
        // listeners.
        final String folder_icon = TAG_DIR;

        final String finalRealDirPath = realDirPath;
        final String finalLogIntegrateDisplayPrefix = logIntegrateDisplayPrefix;
        // Posted before synchronizeCacheDirectory starts, so that thread's thumbnail posts queue
        // after the adapter build on the main looper.
        mHandler.post(new Runnable() {

            public void run() {
                // The restore flag is taken once and cleared, so only the refresh after
                // onActivityResult returns to the saved position.
                final boolean isRestore = restoreSavedPosition;
                restoreSavedPosition = false;
                // アップボタン表示部分
                TextView lTextView;
                if (isGrid) {
                    lTextView = (TextView) findViewById(R.id.purefilergridlayout_updirtext);
                } else {
                    lTextView = (TextView) findViewById(R.id.purefilerlayout_updirtext);
                }
                // With another session entry, the up control is always shown: "up" below the start
                // folder, "return to previous" at it. With only this entry it shows "up" below the
                // storage root and is hidden at the root.
                if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) {
                    // 上へ戻るボタンを出す。
                    if (!firstRealFilesDir.equals(realFilesDir)) {
                        // 上へ戻るボタンを表示
                        lTextView.setText(R.string.filer_updir);

                        if (isGrid) {
                            findViewById(R.id.purefilergridlayout_updir).setVisibility(View.VISIBLE);
                            findViewById(R.id.purefilergridlayout_updir_spacer).setVisibility(View.VISIBLE);
                        }
                        else {
                            findViewById(R.id.purefilerlayout_updir).setVisibility(View.VISIBLE);
                            findViewById(R.id.purefilerlayout_updir_spacer).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 前画面へ戻るボタンを表示
                        lTextView.setText(R.string.return_previous);
                        if (isGrid) {
                            findViewById(R.id.purefilergridlayout_updir).setVisibility(View.VISIBLE);
                            findViewById(R.id.purefilergridlayout_updir_spacer).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.purefilerlayout_updir).setVisibility(View.VISIBLE);
                            findViewById(R.id.purefilerlayout_updir_spacer).setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // 上へ戻るボタンを出す。
                    if (!finalRealDirPath.equals(realFilesDir)) {
                        // 上へ戻るボタンを表示
                        lTextView.setText(R.string.filer_updir);

                        if (isGrid) {
                            findViewById(R.id.purefilergridlayout_updir).setVisibility(View.VISIBLE);
                            findViewById(R.id.purefilergridlayout_updir_spacer).setVisibility(View.VISIBLE);
                        }
                        else {
                            findViewById(R.id.purefilerlayout_updir).setVisibility(View.VISIBLE);
                            findViewById(R.id.purefilerlayout_updir_spacer).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 前画面へ戻るボタンを表示
                        lTextView.setText(R.string.return_previous);

                        if (isGrid) {
                            findViewById(R.id.purefilergridlayout_updir).setVisibility(View.GONE);
                            findViewById(R.id.purefilergridlayout_updir_spacer).setVisibility(View.GONE);
                        }
                        else {
                            findViewById(R.id.purefilerlayout_updir).setVisibility(View.GONE);
                            findViewById(R.id.purefilerlayout_updir_spacer).setVisibility(View.GONE);
                        }
                    }
                }

                // パス名表示部分
                String currentDir;
                int startIndex;
                // The label is the current folder after the storage root, with a leading "/".
                // Example: root "/x/home" and current "/x/home/docs" give "/docs". At the root the
                // result is "/".
                startIndex = finalRealDirPath.length();
                currentDir = realFilesDir.substring(startIndex);
                if (!currentDir.startsWith("/")) {
                    currentDir = "/" + currentDir;
                }

                // SDカードならSDカード、内部なら内部を表示
                ((TextView) findViewById(R.id.FilerPath))
                        .setText(finalLogIntegrateDisplayPrefix + currentDir);

                // ファイルがない場合は選択ボタンを無効にする
                findViewById(R.id.FILER_MULTI3).setEnabled(size != 0);
                // No folders and no files: the view is hidden, select is disabled and a toast is
                // shown. The return skips the adapter build and the position restore.
                if ((directorySize + size) == 0) {
                    // ファイルもフォルダも存在しない場合
                    if (isGrid) {
                        getGridView().setVisibility(View.INVISIBLE);
                    }
                    else {
                        getExpandableListView().setVisibility(View.INVISIBLE);
                    }
                    findViewById(R.id.FILER_MULTI1).setEnabled(false);
                    toast = Toast.makeText(thisActivity, R.string.MSG_NO_FILE,
                            Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                } else {
                    if (isGrid) {
                        getGridView().setVisibility(View.VISIBLE);
                    }
                    else {
                        getExpandableListView().setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.FILER_MULTI1).setEnabled(true);
                }

                // 画面に表示する情報配列を用意
                mTime = new String[directorySize + size];
                // Display arrays are sized to folders plus files, so each listing allocates them
                // again.
                mTitle = new String[directorySize + size];
                mSize = new String[directorySize + size];
                mPath = new String[directorySize + size];
                // n by n, so one group can hold every entry and every entry can be its own group.
                mChildIndex = new int[directorySize + size][directorySize + size];
                mGroupIndex = new int[directorySize + size];
                mChildCount = new int[directorySize + size];
                isGroupExpand = new boolean[directorySize + size];

                // フォルダタグ付与
                for (int cnt = 0; cnt < directorySize; cnt++) {
                    // Folder entries take the first directorySize slots, with the folder heading,
                    // an empty time and TAG_DIR as the size. FileSortUtil is handed the arrays
                    // with these slots already filled.
                    mTitle[cnt] = getString(R.string.SUBMSG_FOLDER);
                    mTime[cnt] = "";
                    mPath[cnt] = fs.getNowDirList().get(cnt);
                    mSize[cnt] = folder_icon;
                }
                // ファイルもしくはフォルダタグ貼り付け
                FileSortUtil.fileSortResult(directorySize, size, fs, mTitle, mTime, mPath, mSize,
                        sortId, isSortAsc, thisActivity);
                // 画面表示リスト生成
                final int len = mTitle.length;
                String nowTitle = "";
                int cnt = 0;
                Log.d("FILER", "len :" + String.valueOf(len));

                // Grid mode has no groups: one flat list over all entries.
                if (isGrid) {
                    int ccnt = 0;
                    for (int i = 0; i < len; i++) {
                        // Identity mapping: grid position i shows entry i.
                        mChildIndex[0][ccnt] = i;
                        ccnt++;
                    }
                    // A new adapter on each refresh is how the grid shows new data.
                    adapter_g = new GridAddImageAdapter(thisActivity);
                    mGrid = getGridView();
                    mGrid.setAdapter(adapter_g);
                    mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, final View v, final int position, long id) {
                            // 連続タップ防止処理
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                return;
                            }
                            // Only accepted taps update the time, so taps less than 1000 ms after
                            // the last accepted one are ignored. Taps at 5000, 5600 and 6100 ms:
                            // the tap at 5600 is dropped and the tap at 6100 is handled.
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // 変換処理が完了している状態
                            if (createStatus == CREATE_STATUS_FINISH) {
                                // mSize equal to TAG_DIR opens the folder in place; any other
                                // entry starts a cache build and a preview.
                                if (folder_icon.equals(
                                        mSize[mChildIndex[0][position]])) {
                                    // フォルダを開く
                                    startNextDirectory(v);
                                } else {
                                    // プレビューを開く
                                    startNextActivity(v);
                                }
                            } else {
                                // 変換処理が完了していない状態

                                // 待ち合わせダイアログ表示
                                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                                pDialog.setMessage(getString(R.string.MSG_WAITING));
                                pDialog.setCancelable(false);
                                pDialog.setCanceledOnTouchOutside(false);
                                pDialog.show();

                                // 待ち合わせダイアログ終了時の処理
                                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface arg0) {
                                        // ダイアログ終了後に処理を呼び出し
                                        if (folder_icon.equals(
                                                mSize[mChildIndex[0][position]])) {
                                            // フォルダを開く
                                            startNextDirectory(v);
                                        } else {
                                            // プレビューを開く
                                            startNextActivity(v);
                                        }
                                    }
                                });

                                // Same wait-and-cancel worker as in onContextItemSelected. The
                                // dismiss listener above then repeats the folder-or-preview
                                // choice.
                                new Thread(new Runnable() {
                                    public void run() {
                                        boolean chk = NFCAcceptedDialogActivity.isDenyNfc();
                                        if (!chk) {
                                            NFCAcceptedDialogActivity.setDenyNfc(true);
                                        }
                                        try {
                                            // フラグ
                                            boolean loopFirstFlag = true;

                                            // 変換処理が完了するまで待ち合わせ
                                            while (!cancelCreateUnlessFinished()) {
                                                // createCacheScanDataが作成中だった場合にcancel作動
                                                if (loopFirstFlag) {
                                                    ConvertJpeg.forceClose = true;
                                                    loopFirstFlag = false;
                                                }

                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        } finally {
                                            if (!chk) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                            }
                                        }

                                        // ダイアログ表示終了
                                        pDialog.dismiss();
                                    }
                                }).start();
                            }
                            // 現在のフォーカス位置を設定。
                            savedPosition = mGrid.getFirstVisiblePosition();
                            // Saved on every accepted tap, so coming back from a preview returns
                            // to this scroll place.
                            savedPositionY = getGridViewTop(mGrid);
                        }
                    });

                    // グループの展開状態を保持
                    for (int i = 0; i < mGroupIndex.length; i++) {
                        // Grid has no real groups, so every flag is set to true.
                        isGroupExpand[i] = true;
                    }
                } else {
                    cnt = 0;
                    // 同じタイトルごとにグループ化して取得
                    int i = 0;
                    // Groups consecutive entries whose titles match, ignoring case. Titles Folder,
                    // Folder, A, A, B give groups starting at 0, 2 and 4 with counts 2, 2 and 1,
                    // and mGoupCount 3.
                    while ((i < len)
                            && !(mTitle[i].equalsIgnoreCase(nowTitle))) {
                        nowTitle = mTitle[i];
                        mGroupIndex[cnt] = i;
                        int ccnt = 0;
                        Log.d("FILE", "TIME:" + nowTitle + "***** cnt: "
                                + "" + " +++++++++++++++++++++++++++++++++++++++++");
                        // Only adjacent entries join a group. The same title later in the array
                        // starts a new group.
                        while (mTitle[i].equalsIgnoreCase(nowTitle)) {
                            mChildIndex[cnt][ccnt] = i;
                            ccnt++;
                            mChildCount[cnt] = ccnt;
                            i++;
                            if (i >= len) {
                                break;
                            }
                        }
                        cnt++;
                        mGoupCount = cnt;
                    }
                    // A new adapter each refresh, since this adapter ignores data set observers.
                    adapter = new ExpandableListAddImageAdapter(thisActivity);

                    mList = getExpandableListView();
                    mList.setAdapter(adapter);
                    // 折りたたみを認めず、全展開を常に表示とする
                    mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                        public void onGroupCollapse(int arg0) {
                            // Any collapse is undone at once, so every group stays open.
                            mList.expandGroup(arg0);
                        }
                    });

                    // ChildClick時の処理(Expandable構造)
                    mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        public boolean onChildClick(ExpandableListView arg0,
                                final View v, final int groupPosition,
                                final int childPosition, long id) {
                            // 連続タップ防止処理
                            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                                // false leaves the click to the default handling; the same value
                                // is returned when the tap is handled.
                                return false;
                            }
                            mLastClickTime = SystemClock.elapsedRealtime();
                            // 変換処理が完了している状態
                            if (createStatus == CREATE_STATUS_FINISH) {
                                // The entry index comes from the group and child positions through
                                // mChildIndex.
                                if (folder_icon.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                                    // フォルダを開く
                                    startNextDirectory(v);
                                } else {
                                    // プレビューを開く
                                    startNextActivity(v);
                                }
                            } else {
                                // 変換処理が完了していない状態

                                // 待ち合わせダイアログ表示
                                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                                pDialog.setMessage(getString(R.string.MSG_WAITING));
                                pDialog.setCancelable(false);
                                pDialog.setCanceledOnTouchOutside(false);
                                pDialog.show();

                                // 待ち合わせダイアログ終了時の処理
                                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface arg0) {
                                        if (folder_icon.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                                            // フォルダを開く
                                            startNextDirectory(v);
                                        } else {
                                            // プレビューを開く
                                            startNextActivity(v);
                                        }
                                    }
                                });

                                // Same wait-and-cancel worker, followed by the folder-or-preview
                                // choice in the dismiss listener.
                                new Thread(new Runnable() {
                                    public void run() {
                                        boolean chk = NFCAcceptedDialogActivity.isDenyNfc();
                                        if (!chk) {
                                            NFCAcceptedDialogActivity.setDenyNfc(true);
                                        }
                                        try {
                                            // フラグ
                                            boolean loopFirstFlag = true;

                                            // 変換処理が完了するまで待ち合わせ
                                            while (!cancelCreateUnlessFinished()) {
                                                // createCacheScanDataが作成中だった場合にcancel作動
                                                if (loopFirstFlag) {
                                                    ConvertJpeg.forceClose = true;
                                                    loopFirstFlag = false;
                                                }

                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        } finally {
                                            if (!chk) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                            }
                                        }

                                        // ダイアログ表示終了
                                        pDialog.dismiss();
                                    }
                                }).start();
                            }

                            // 現在のフォーカス位置を設定。
                            savedPosition = mList.getFirstVisiblePosition();
                            // The list saves both position and pixel offset for
                            // setSelectionFromTop.
                            savedPositionY = getListViewTop(mList);
                            return false;
                        }
                    });

                    // Every group is expanded and flagged.
                    for (i = 0; i < mGroupIndex.length; i++) {
                        getExpandableListView().expandGroup(i);
                        isGroupExpand[i] = true;
                    }
                }

                // 現在のフォーカス位置を（復帰）。
                if (isRestore && savedPosition >= 0) {
                    if (isGrid) {
                        // GridView restores only the first visible position; the pixel offset
                        // applies to the list alone.
                        getGridView().setSelection(savedPosition);
                    }
                    else {
                        getExpandableListView().setSelectionFromTop(savedPosition, savedPositionY);
                    }
                }
            }
        });

        // キャッシュディレクトリとの同期
        synchronizeCacheDirectory();
    }

    /**
     * Saves the scroll place, both folder pairs and the session key, so the recreated screen
     * reopens the same folder with the same session key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 最初に表示するデータの位置を保存する。
        if (isGrid) {
            GridView gridView = getGridView();
            // Measured from the live view here, replacing the values saved on the last tap.
            savedPosition = gridView.getFirstVisiblePosition();
            savedPositionY = getGridViewTop(gridView);
        }
        else {
            ExpandableListView view = getExpandableListView();
            savedPosition = view.getFirstVisiblePosition();
            savedPositionY = getListViewTop(view);
        }
        outState.putInt("lvFirstVisiblePosition", savedPosition);
        outState.putInt("lvGetTop", savedPositionY);
        outState.putString("firstRealFilesDir", firstRealFilesDir);
        outState.putString("firstCacheFilesDir", firstCacheFilesDir);
        outState.putString("realFilesDir", realFilesDir);
        outState.putString("cacheFilesDir", cacheFilesDir);
        outState.putString("fileSearchSessionDataKey", fileSearchSessionDataKey);
    }

    /**
     * Top of the first visible child, or 0 with no children. A first row scrolled 40 pixels out of
     * view gives -40.
     */
    private int getListViewTop(ListView view){
        int top = 0;
        if (view.getChildCount() > 0) {
            int index = 0;
            // 先頭のviewを取得
            View item = view.getChildAt(index);
            // 取得したviewの上を設定
            top = item.getTop();
        }
        return top;
    }

    /**
     * Grid form of the same measure.
     */
    private int getGridViewTop(GridView view){
        int top = 0;
        if (view.getChildCount() > 0) {
            int index = 0;
            // 先頭のviewを取得
            View item = view.getChildAt(index);
            // 取得したviewの上を設定
            top = item.getTop();
        }
        return top;
    }


    /**
     * フォルダを開きます。
     * @param view View
     */
    private void startNextDirectory(View view) {
        // SD、内部の変更により迷子になり
        // SDカードのみ再チェック
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

        // The saved storage is SD but the card is gone: with another session entry this screen
        // closes as cancelled, otherwise the storage switches to internal and reloads its
        // remembered folder.
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            // SDカードの場合
            if (!Common.isExistsSDCard()) {
                if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                } else {
                    // 内部に自動変更
                    SaveDomainData.setIsFilerSdCardDirectory(pref,
                            !SaveDomainData.getIsFilerSdCardDirectory(pref));
                    realFilesDir = innerRealFilesDir;
                    cacheFilesDir = innerCacheFilesDir;
                    // ファイラー情報の情報表示
                    getFileInfoWait(null);
                }
                return;
            }
        }

        // 選択されたフォルダのキャッシュフォルダ位置を取得して
        // 実体フォルダに移動する
        TextView wText1 = (TextView) view.findViewById(R.id.text1);
        // The tapped row's cache path becomes the current cache folder.
        cacheFilesDir = (String) wText1.getTag(R.id.path);
        File fCacheDir = new File(cacheFilesDir);
        // 実体フォルダを変更します。
        if (!realFilesDir.endsWith(File.separator)) {
            // A separator is added if missing, and the real folder name derived from the cache
            // folder is appended.
            realFilesDir += File.separator;
        }
        // スキャンデータの名前を取得
        realFilesDir += ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(fCacheDir);

        // ファイラーで選択したディレクトで駆動することを保証するために
        // ディレクトリを保持
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            // The new pair is remembered for the current storage so a storage switch can come back
            // to it.
            sdCardRealFilesDir = realFilesDir;
            sdCardCacheFilesDir = cacheFilesDir;
        } else {
            innerRealFilesDir = realFilesDir;
            innerCacheFilesDir = cacheFilesDir;
        }

        // ファイラー画面の表示処理(ファイルリスト取得)
        getFileInfoWait(null);
    }

    /**
     * 上位フォルダに移動します。
     */
    private void startNextDirectoryUpDir() {
        // SDカードのみ再チェック
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // Same SD-card check as startNextDirectory.
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            if (!Common.isExistsSDCard()) {
                // SDカードの場合
                if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                } else {
                    // 内部に自動変更
                    SaveDomainData.setIsFilerSdCardDirectory(pref,
                            !SaveDomainData.getIsFilerSdCardDirectory(pref));
                    realFilesDir = innerRealFilesDir;
                    cacheFilesDir = innerCacheFilesDir;
                    // ファイラー情報の情報表示
                    getFileInfoWait(null);
                }
                return;
            }
        }

        // 戻るフォルダのキャッシュフォルダ位置を取得して
        // 上の場所に移動する。
        if (!firstRealFilesDir.equals(realFilesDir)) {
            // Below the start folder, both paths move to their parents.
            _dirSearch(realFilesDir);
            // ファイラーで選択したディレクトで駆動することを保証するために
            // ディレクトリを保持
            if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
                sdCardRealFilesDir = realFilesDir;
                sdCardCacheFilesDir = cacheFilesDir;
            } else {
                innerRealFilesDir = realFilesDir;
                innerCacheFilesDir = cacheFilesDir;
            }
            // ファイラー画面の表示処理(ファイルリスト取得)
            getFileInfoWait(null);
        } else {
            // フォルダの上移動がなく上位階層があるアクティビティに戻る。
            setResult(RESULT_CANCELED, getIntent());
            // At the start folder the screen closes with RESULT_CANCELED for the screen below.
            finish();
        }
    }

    /**
     * 次画面呼び出し
     * @param view View
     */
    private void startNextActivity(View view) {
        // The cache build runs on a worker thread. When the dialog closes, mId picks the next
        // screen.
        final TextView wText1 = (TextView) view.findViewById(R.id.text1);
        final String path = (String) wText1.getTag(R.id.path);
        // キャッシュのファイルを取得します。
        final File wFile = new File(path);

        // CreateCacheUtil.resultCode is static, so the worker writes it before dismissing and the
        // dismiss listener reads it after.
        final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this);
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                // スキャンデータがない場合は例外
                if (CreateCacheUtil.resultCode == -1) {
                    // -1 from createCache means no scan data; a dialog is shown and no screen
                    // starts.
                    CreateCacheUtil.showNoScanDataDialog(FilerActivity.this);
                } else {
                    Intent wIntent;
                    Uri wUri;
                    // mId 0 and 11 start the print preview screens, 4 arrange, 1 mail and 2
                    // another app. Any other value starts nothing.
                    if(mId == 0){
                        // 通常印刷の場合
                        // 印刷プレビューを表示する
                        CreateCacheUtil.setV2PrintPreviewItem(wFile, mPrintPreviewSessionKey);
                        // 印刷実施画面を呼び出す
                        wIntent = new Intent(FilerActivity.this, V2FilePrintPreviewActivity.class);
                        // CLEAR_TOP with SINGLE_TOP returns to a running print preview and removes
                        // the screens above it, rather than stacking a new one.
                        wIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        wIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(wIntent);
                    }
                    else if(mId == 4){
                        // 並び替え
                        wIntent = new Intent(FilerActivity.this, ArrengePreviewActivity.class);
                        wUri = Uri.fromFile(wFile);
                        wIntent.setData(wUri);
                        // SINGLE_DELETE returns through onActivityResult, which reloads the
                        // listing.
                        startActivityForResult(wIntent, SINGLE_DELETE);
                    }
                    else if(mId == 1){
                        // メール
                        wIntent = new Intent(FilerActivity.this, MailPreviewActivity.class);
                        wUri = Uri.fromFile(wFile);
                        wIntent.setData(wUri);
                        // A RESULT_OK from either preview closes this screen in onActivityResult.
                        startActivityForResult(wIntent, PREVIEW);
                    }
                    else if(mId == 2){
                        // 他アプリ
                        wIntent = new Intent(FilerActivity.this, AppliPreviewActivity.class);
                        wUri = Uri.fromFile(wFile);
                        wIntent.setData(wUri);
                        startActivityForResult(wIntent, PREVIEW);
                    }
                    else if(mId == 11){
                        // NFC/クラウド
                        // 印刷プレビューを表示する
                        CreateCacheUtil.setV2PrintPreviewItem(wFile, mPrintPreviewSessionKey);
                        // 印刷実施画面を呼び出す
                        wIntent = new Intent(FilerActivity.this, V2NfcFilePrintPreviewActivity.class);
                        wIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        wIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(wIntent);
                    }
                }
            }
        });
        pDialog.show();

        Runnable r = new Runnable() {
            public void run() {
                boolean chk = NFCAcceptedDialogActivity.isDenyNfc();
                if (!chk) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    // The NFC deny flag covers only the cache build and is cleared in finally.
                    CreateCacheUtil.resultCode = CreateCacheUtil.createCache(FilerActivity.this, wFile);
                } finally {
                    if (!chk) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                // スレッド実行が終わったらダイアログを閉じる
                pDialog.dismiss();
            }
        };
        // キャッシュ作成スレッドを開始
        new Thread(r).start();
    }

    /*
     * 上の階層のディレクトリを選択する。
     * @param String dir 現在のディレクトリ
     */
    private void _dirSearch(String dir) {
        // 上の階層を取得
        File wFile = new File(dir);
        // Both paths move to their parents together. Example: "/r/a/b" becomes "/r/a", and the
        // cache path moves up one level the same way.
        realFilesDir = wFile.getParentFile().getAbsolutePath();

        // キャッシュフォルダ取得
        wFile = new File(cacheFilesDir);
        cacheFilesDir = wFile.getParentFile().getAbsolutePath();
    }

    /**
     * The footer and up buttons are made non-clickable around the handling and re-enabled after a
     * delay, so a fast second press isn't handled twice.
     */
    @Override
    public void onClick(View lv) {

        // ボタンの二重押し展開を抑止する
        List<View> storeView = Common.getViewsAndSetClickableFalse(
                FilerActivity.this, new Integer[] {
                    R.id.FILER_MULTI1,
                    R.id.FILER_MULTI3,
                    R.id.FILER_MULTI2,
                    R.id.purefilerlayout_updir,
                    R.id.purefilergridlayout_updir
                                                  });

        // ボタンが2度押されないための処理判定処理
        // 作成処理が完了している状態ですべての処理が出来る状態
        onClickSub(lv);
        // 一定時間後にタッチ不可状態を解除
        Common.setClickableTrueDelay(storeView);
    }

    /**
     * onClick処理
     */
    private void onClickSub(final View lv) {
        // Runs at once when no synchronization is active; otherwise after the wait dialog closes.
        if (createStatus == CREATE_STATUS_FINISH) {
            // 変換処理が完了している状態
            // メニュー選択の場合の詳細処理
            onClickDetail(lv);
        } else {
            // 変換処理が完了していない状態
            // 待ち合わせダイアログ表示
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();

            // 待ち合わせダイアログ終了時の処理
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    // ダイアログ終了後にクリック処理を呼び出し
                    onClickDetail(lv);
                }
            });

            // Same wait-and-cancel worker. onClickDetail runs from the dismiss listener.
            new Thread(new Runnable() {
                public void run() {
                    boolean chk = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!chk) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        // フラグ
                        boolean loopFirstFlag = true;

                        // 変換処理が完了するまで待ち合わせ
                        while (!cancelCreateUnlessFinished()) {
                            // createCacheScanDataが作成中だった場合にcancel作動
                            if (loopFirstFlag) {
                                ConvertJpeg.forceClose = true;
                                loopFirstFlag = false;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        if (!chk) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }

                    // ダイアログ表示終了
                    pDialog.dismiss();
                }
            }).start();
        }
    }

    /**
     * フッターボタン押下処理詳細
     * @param lv 押下されたView
     */
    private void onClickDetail(final View lv) {
        // FILER_MULTI1 (arrange) and FILER_MULTI3 (other modes) both open selection. FILER_MULTI2
        // creates a folder.
        switch (lv.getId()) {
            case R.id.purefilerlayout_updir:
            case R.id.purefilergridlayout_updir:
                startNextDirectoryUpDir();
                break;
            case R.id.FILER_MULTI1:
                onClickDetailSelect();
                return;
            case R.id.FILER_MULTI3:
                onClickDetailSelect();
                break;
            case R.id.FILER_MULTI2:
                onClickDetailCreateFolder();
                break;
            default:
                break;
        }
    }

    /**
     * Flips isGrid, saves it, then reruns initializeData, which inflates the other layout and
     * reloads.
     */
    private void onClickListGridChange() {
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));
        profileData.setIsGrid(isGrid = !isGrid);
        profileData.setProfileData(pref);
        initializeData(null);
    }

    /**
     * 検索ボタン押下処理
     */
    private void onClickDetailSearch() {
        // 検索セッションデータの取得
        final FileSearchSessionData ins = FileSearchSession.getInstance()
                .getFileSearchSessionDataMap().get(fileSearchSessionDataKey);

        // 検索ダイアログ生成
        View inputDialogView = Common.getLayoutInflaterByVersion(this).inflate(
                R.layout.searchinput_dialog, null);
        // Prefilled with the keyword held in this screen's session entry.
        final EditText edt = (EditText) inputDialogView
                .findViewById(R.id.searchinputdialog_edittext);
        final TextView tvError = (TextView) inputDialogView
                .findViewById(R.id.searchinputdialog_textview);
        // 前回入力値を設定
        edt.setText(ins.getSearchString());
        // カスタムしたダイアログを出す
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.searchinputdialog_searchfile);
        alert.setView(inputDialogView);
        alert.setPositiveButton(R.string.ok_msg, null);
        alert.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dlg = alert.create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        // ダイアログの横幅設定
        Common.setWidthOfAlertDialog(dlg);

        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 必須チェックを行う。
                if (0 >= edt.getText().toString().length()) {
                    // An empty keyword keeps the dialog open with an error.
                    String message = String.format(getString(R.string.MSG_REQUIRED_ERR),
                            getString(R.string.SUBMSG_KEYWORD_ERR));
                    tvError.setText(message);
                    return;
                }
                // 検索セッションデータに入力値を設定
                ins.setSearchString(edt.getText().toString());

                // 検索画面に遷移する。
                Intent handwritingintent = new Intent(FilerActivity.this, SearchFilerActivity.class);
                // The search screen gets the mode, the current pair, the session key and the print
                // key, the same context this screen runs with.
                handwritingintent.putExtra("type", mId);
                handwritingintent.putExtra("realFilesDir", realFilesDir);
                handwritingintent.putExtra("cacheFilesDir", cacheFilesDir);
                handwritingintent.putExtra("fileSearchSessionDataKey",
                        fileSearchSessionDataKey);
                handwritingintent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
                // The SEARCH result falls through onActivityResult to a reload.
                FilerActivity.this.startActivityForResult(handwritingintent, SEARCH);
                // ダイアログを閉じる
                dlg.dismiss();
            }
        });
    }

    /**
     * 選択ボタン押下処理
     */
    private void onClickDetailSelect() {
        // Grid mode sends its all-true flags. List mode first copies the real expansion state.
        if (isGrid) {
            Intent intent = new Intent(thisActivity, DeleteFilerActivity.class);
            intent.putExtra("type", mId);
            intent.putExtra("EXPAND", isGroupExpand);
            intent.putExtra("REALFILESDIR", realFilesDir);
            intent.putExtra("CACHEFILESDIR", cacheFilesDir);
            intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
            startActivityForResult(intent, MULTI_DELETE);
        }
        else {
            // Expand状態を保持
            if (mGroupIndex != null) {
                // Bounds and null checks keep the copy from failing when the list has more groups
                // than flags.
                for (int i = 0; i < mGroupIndex.length; i++) {
                    if (getExpandableListView().isGroupExpanded(i)) {
                        if ((isGroupExpand != null) && (isGroupExpand.length > i)) {
                            isGroupExpand[i] = true;
                        }
                    } else {
                        if ((isGroupExpand != null) && (isGroupExpand.length > i)) {
                            isGroupExpand[i] = false;
                        }
                    }
                }
            }

            Intent intent = new Intent(thisActivity, DeleteFilerActivity.class);
            intent.putExtra("type", mId);
            intent.putExtra("EXPAND", isGroupExpand);
            intent.putExtra("REALFILESDIR", realFilesDir);
            intent.putExtra("CACHEFILESDIR", cacheFilesDir);
            intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
            startActivityForResult(intent, MULTI_DELETE);
        }
    }

    /**
     * フォルダ名設定ボタン押下
     */
    private void onClickDetailCreateFolder() {
        // 入力ダイアログ設定
        final LayoutInflater factory = Common.getLayoutInflaterByVersion(this);
        // Validates the name, creates the real folder in the current folder, then its cache
        // folder, and reloads.
        final View inputDlgView = factory.inflate(R.layout.input_dialog, null);
        final EditText edt = (EditText) inputDlgView.findViewById(R.id.inputdialog_edittext);
        final TextView tvError = (TextView) inputDlgView.findViewById(R.id.inputdialog_textview);

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.inputdialog_title);
        alert.setView(inputDlgView);
        alert.setPositiveButton(R.string.inputdialog_positivebutton, null);
        alert.setNegativeButton(R.string.inputdialog_negativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface form, int which) {
            }
        });
        final AlertDialog dlg = alert.show();
        dlg.setCanceledOnTouchOutside(false);
        // ダイアログの横幅設定
        Common.setWidthOfAlertDialog(dlg);

        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // エラー画面リセット
                tvError.setText("");
                String newReal = edt.getText().toString();

                // Same codes as in rename. Any code above 0 keeps the dialog open with a message.
                int err = checkFolderName(newReal);
                String errType = getString(R.string.SUBMSG_FOLDERNAME_ERR);
                if (0 < err) {
                    String message = "";
                    switch (err) {
                        case 1:
                            // 未入力
                            message = String.format(getString(R.string.MSG_REQUIRED_ERR), errType);
                            break;
                        case 3:
                            // 指定外文字
                            message = String.format(getString(R.string.MSG_CHAR_TYPE_PATH_ERR),
                                    errType);
                            break;
                        case 5:
                            // 最大文字数超過
                            message = String.format(getString(R.string.MSG_FILEFOLDER_LENGTH_ERR),
                                    errType);
                            break;
                        case 103:
                            // 絵文字
                            message = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), errType,
                                    getString(R.string.SUBMSG_EMOJI));
                            break;
                        default:
                    }
                    tvError.setText(message);
                } else {
                    // 実体フォルダ名を作成
                    String wBasePath = realFilesDir;
                    // The new folder goes into the current real folder, with a separator added if
                    // missing.
                    if (!wBasePath.endsWith(File.separator)) {
                        wBasePath += File.separator;
                    }
                    File wDirFile = new File(wBasePath + newReal);
                    if (wDirFile.exists()) {
                        // 同じ名前のフォルダが存在する
                        String message = String.format(
                                getString(R.string.MSG_EXISTS_FOLDERNAME_ERR), errType);
                        tvError.setText(message);
                        return;
                    } else {
                        // キャッシュフォルダ名を作成
                        String cacheDir = ScanFileUtil
                                .getCacheDirectoryDirectoryFromScanDirectory(wDirFile);
                        // The cache folder path is derived from the new real folder. The real
                        // folder is created first, and a failure of either creation keeps the
                        // dialog open.
                        File cacheFile = new File(cacheDir);
                        // 実ディレクトリの作成
                        try {
                            FileControl.makeDir(wDirFile);
                            // キャッシュディレクトリの作成
                            FileControl.makeDir(cacheFile);
                        } catch (Exception e) {
                            tvError.setText(getString(R.string.MSG_CREATEFOLDER_ERR));
                            return;
                        }
                    }
                    // ダイアログを閉じる。
                    dlg.dismiss();
                    // ファイラー画面の表示処理(ファイルリスト取得)
                    getFileInfoWait(getString(R.string.MSG_CREATEFOLDER_COMPLETE));
                }
            }
        });
    }

    /**
     * 最終保存場所を変更する。
     */
    private void onClickDetailChangeDomain() {
        // Flips the saved storage choice first, then reads it back to see which way the switch
        // went.
        final SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // 切替
        SaveDomainData.setIsFilerSdCardDirectory(pref,
                !SaveDomainData.getIsFilerSdCardDirectory(pref));

        // Internal now: reload the remembered internal folder.
        if (!SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            // SDカードから内部にした場合の変更
            onClickDetailChangeDomainDetail();
            return;
        }

        // 内部からSDカードに変更
        if (!Common.isExistsSDCard()) {
            // アラートダイアログの生成
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // SD chosen but no card: the alert's OK flips the choice back to internal and reloads
            // there.
            alert.setMessage(R.string.MSG_DISABLE_SDCARD);
            alert.setCancelable(false);
            alert.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface form, int which) {
                    SaveDomainData.setIsFilerSdCardDirectory(pref,
                            !SaveDomainData.getIsFilerSdCardDirectory(pref));
                    onClickDetailChangeDomainDetail();
                }
            });
            alert.create();
            AlertDialog dlg = alert.show();
            dlg.setCanceledOnTouchOutside(false);
            return;
        } else {
            // Card present but the home folder missing: the SD cache is cleared and the home
            // folder created.
            if (!new File(PathConstants.DIR_SDCARD_HOME).exists()) {
                // SDカードはあるが、現在、ホームディレクトリがない
                clearCacheDirectory();
                try {
                    // A failure here flips the choice back and alerts the user; the earlier
                    // attempt in clearCacheDirectory ignores errors.
                    FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
                } catch (IOException e) {
                    // 領域切り替えを元に戻す
                    SaveDomainData.setIsFilerSdCardDirectory(pref, !SaveDomainData.getIsFilerSdCardDirectory(pref));
                    Common.showSimpleAlertDialog(
                            getString(R.string.MSG_SDROOTDIR_ERR), context);
                    return;
                }

                // After rebuilding, the remembered SD folders restart at the roots.
                sdCardRealFilesDir = PathConstants.DIR_SDCARD_HOME;
                sdCardCacheFilesDir = PathConstants.DIR_SCANDATA;

                onClickDetailChangeDomainDetail();

                return;
            }
        }

        // Card and home folder present: reload the remembered SD folder.
        onClickDetailChangeDomainDetail();
    }

    /**
     * キャッシュフォルダをクリアします。
     */
    private void clearCacheDirectory() {
        // 前のキャッシュフォルダを消す。
        File wOldCacheDir = new File(PathConstants.DIR_SCANDATA);
        // listFiles gives null when the folder is missing, which becomes an empty loop. Each
        // delete failure is ignored.
        File[] wOldFiles = wOldCacheDir.listFiles();
        for (File wFile : (wOldFiles != null) ? wOldFiles : new File[0]) {
            try {
                // キャッシュファイル削除
                FileControl.delete(wFile);
            } catch (Exception e) {
                // キャッシュファイル削除は失敗する場合でも、何もしない
            }
        }

        try {
            // Errors are ignored here; onClickDetailChangeDomain tries again and reports a
            // failure.
            FileControl.makeDir(new File(PathConstants.DIR_SDCARD_HOME));
        } catch (IOException e) {
        }
    }

    /**
     * 切替ドメインの詳細処理です。
     */
    private void onClickDetailChangeDomainDetail() {
        // Restores the remembered folder pair of the storage now chosen, then reloads.
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // 最終保存場所から再生
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            realFilesDir = sdCardRealFilesDir;
            cacheFilesDir = sdCardCacheFilesDir;
        } else {
            realFilesDir = innerRealFilesDir;
            cacheFilesDir = innerCacheFilesDir;
        }

        // ファイラー画面の表示処理(ファイルリスト取得)
        getFileInfoWait(null);
    }

    /**
     * 並び替え領域
     */
    private void onClickDetailSort() {
        // 情報を取得します
        final SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // The dialog opens with the saved order. OK saves the chosen order and reloads, and Cancel
        // changes nothing.
        final ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        View inputDialogView = Common.getLayoutInflaterByVersion(this).inflate(
                R.layout.sort_dialog, null);

        final RadioGroup rgSortAscDesc = (RadioGroup) inputDialogView
                .findViewById(R.id.sortdialog_sortascdescgroup);
        final RadioGroup rgSort = (RadioGroup) inputDialogView
                .findViewById(R.id.sortdialog_sortgroup);

        // 前回入力値を設定
        if (profileData.getIsSortAsc()) {
            rgSortAscDesc.check(R.id.sortdialog_sortasc);
        } else {
            rgSortAscDesc.check(R.id.sortdialog_sortdesc);
        }

        // Sort ids outside 1 to 4 leave no key button checked.
        if (profileData.getSortId() == 1) {
            rgSort.check(R.id.sortdialog_sort1);
        } else if (profileData.getSortId() == 2) {
            rgSort.check(R.id.sortdialog_sort2);
        } else if (profileData.getSortId() == 3) {
            rgSort.check(R.id.sortdialog_sort3);
        } else if(profileData.getSortId() == 4){
            rgSort.check(R.id.sortdialog_sort4);
        }

        // カスタムしたダイアログを出す
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.arrangefiler_item6);
        alert.setView(inputDialogView);
        alert.setNegativeButton(R.string.sortdialog_negativebutton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alert.setPositiveButton(R.string.sortdialog_positivebutton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 昇順降順の選択状態を反映
                if (rgSortAscDesc.getCheckedRadioButtonId() == R.id.sortdialog_sortasc) {
                    // 昇順
                    isSortAsc = true;
                } else {
                    // 降順
                    isSortAsc = false;
                }

                // ソートキーの選択状態を反映
                if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort1) {
                    // With no key button checked, sortId keeps its previous value.
                    sortId = 1;
                } else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort2) {
                    sortId = 2;
                } else if (rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort3) {
                    sortId = 3;
                }
                else if(rgSort.getCheckedRadioButtonId() == R.id.sortdialog_sort4){
                    sortId = 4;
                }

                // Saved so the next initializeData reads the same order.
                profileData.setIsSortAsc(isSortAsc);
                profileData.setSortId(sortId);
                profileData.setProfileData(pref);
                // ファイラー画面の表示処理(ファイルリスト取得)
                getFileInfoWait(null);
            }
        });
        AlertDialog dialog = alert.show();
        dialog.setCanceledOnTouchOutside(false);

        // ダイアログの横幅設定
        Common.setWidthOfAlertDialog(dialog);
    }

    /**
     * フォルダに対するチェック
     * @param name フォルダ名
     * @return int Error Codeを返す(0の場合はエラーなし)
     */

    private int checkFolderName(String name) {
        // 禁止文字以外の1文字以上で構成されているかを正規表現でチェックする
        int err = 0;
        // 未入力のエラーチェックする
        if (0 >= name.length()) {
            // Checks run in order and the first failure wins: empty 1, forbidden character 3, over
            // the length limit 5, emoji 103, otherwise 0.
            err = 1;
        }
        // 指定外文字のエラーチェックする
        else if (0 < name.length() && !name.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
            // Accepts only names with at least one character and none of < > : * ? " / |,
            // backslash, yen sign, CR or LF. "a/b" gives 3.
            err = 3;
        }
        // 最大文字数のエラーチェックする
        else if (200 < Common.lenUTF8B(name)) {
            // The limit is 200 as measured by Common.lenUTF8B, not by Java character count.
            err = 5;
        }
        else if (0 < name.length() && Common.isUsedEmoji(name)) {
            // 絵文字のエラーチェック
            err = 103;
        }
        return err;
    }

    /**
     * ファイルに対するチェック
     * @param name ファイル名
     * @return int Error Codeを返す(0の場合はエラーなし)
     */
    private int checkFileName(String name) {
        // Same rules as checkFolderName. Rename passes the base name plus extension, so the
        // extension counts toward the length limit.
        int err = 0;
        // 未入力のエラーチェックする
        if (0 >= name.length()) {
            err = 1;
        }
        // 指定外文字のエラーチェックする
        else if (0 < name.length() && !name.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
            err = 3;
        }
        // 最大文字数のエラーチェックする
        else if (200 < Common.lenUTF8B(name)) {
            err = 5;
        }
        else if (0 < name.length() && Common.isUsedEmoji(name)) {
            // 絵文字のエラーチェック
            err = 103;
        }
        return err;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PREVIEW and PRINT_PREVIEW with RESULT_OK close this screen. Every other result falls
        // through to the SD check and a full reload at the saved position.
        if (requestCode == MULTI_DELETE) {
            // 複数選択からの遷移のとき
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // 複数選択の呼び出しで、項目展開状態を保持しておく
                    isGroupExpand = data.getBooleanArrayExtra("EXPAND");
                }
            }
        } else if (requestCode == MOVE_SELECT || requestCode == SINGLE_DELETE) {
            // 個別プレビューから
            // 移動選択からの遷移のとき
            // 個別プレビューと移動選択では特に処理せず抜ける。
        } else if (requestCode == PREVIEW) {
            // プレビューの呼び出しで実際に操作した場合
            if (resultCode == RESULT_OK) {
                // The preview finished its action, so this screen closes too.
                finish();
                return;
            }
        } else if (requestCode == PRINT_PREVIEW) {
            // 個別プレビュー印刷から復帰の時
            if (resultCode == RESULT_OK) {
                // RESULT_OK goes to the screen below before closing.
                setResult(RESULT_OK, getIntent());
                finish();
                return;
            }
        }

        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        // SD card removed while away: with another session entry this screen closes as cancelled,
        // otherwise the storage switches to internal.
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            // SDカードの場合
            if (!Common.isExistsSDCard()) {
                if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                    return;
                } else {
                    // 内部に自動変更
                    SaveDomainData.setIsFilerSdCardDirectory(pref,
                            !SaveDomainData.getIsFilerSdCardDirectory(pref));
                    // Uses the remembered internal pair, which initializeData keeps when the
                    // extras match the start folder.
                    realFilesDir = innerRealFilesDir;
                    cacheFilesDir = innerCacheFilesDir;
                }
            }
        }
        // 現在のフォーカス位置は、アダプター設定後に復帰する。
        restoreSavedPosition = true;
        // ファイラー画面の表示処理(ファイルリスト取得)
        initializeData(null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled only for the print, NFC print and top menu returns; other keys keep
        // their default handling.
        int code = event.getKeyCode();
        // Back is consumed here and acts only on ACTION_UP, by starting the target screen with
        // CLEAR_TOP and SINGLE_TOP; every other key goes on to the views and the default handling.
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
                switch (event.getAction()) {
                    // Only the release starts the target screen. If a synchronization is running,
                    // a waiter cancels it first.
                    case KeyEvent.ACTION_UP:
                        // 戻るボタンが押された場合
                        if (createStatus == CREATE_STATUS_FINISH) {
                            // 変換処理が完了している状態
                            if (mId == 0) {
                                // 印刷へ戻る。
                                Intent wIntent = new Intent(thisActivity, V2FilePrintPreviewActivity.class);
                                // CLEAR_TOP with SINGLE_TOP returns to a running print preview
                                // instead of starting another.
                                wIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                wIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(wIntent);
                            }
                            else if (mId == 11) {
                                // NFC/クラウド
                                // 印刷へ戻る。
                                Intent wIntent = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
                                wIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                wIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(wIntent);
                            }
                            else {
                                // それ以外はトップメニューへ戻る。
                                Intent intent = new Intent(thisActivity,TopMenueActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // Modes other than 0 and 11 return to the top menu, clearing the
                                // screens above it.
                                startActivity(intent);
                            }
                        } else {
                            // 変換処理が完了していない状態

                            // 待ち合わせダイアログ表示
                            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                            pDialog.setMessage(getString(R.string.MSG_WAITING));
                            pDialog.setCancelable(false);
                            pDialog.setCanceledOnTouchOutside(false);
                            pDialog.show();

                            // 待ち合わせダイアログ終了時の処理
                            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface arg0) {
                                    // ダイアログ終了後に戻る処理を呼び出し
                                    if (mId == 0) {
                                        // 印刷へ戻る。
                                        Intent wIntent = new Intent(thisActivity, V2FilePrintPreviewActivity.class);
                                        wIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        wIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(wIntent);
                                    }
                                    else if (mId == 11) {
                                        // NFC/クラウド
                                        // 印刷へ戻る。
                                        Intent wIntent = new Intent(thisActivity, V2NfcFilePrintPreviewActivity.class);
                                        wIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        wIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(wIntent);
                                    }
                                    else {
                                        // それ以外はトップメニューへ戻る。
                                        Intent intent = new Intent(thisActivity,TopMenueActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                    }
                                }
                            });

                            // Same wait-and-cancel worker; the dismiss listener then navigates.
                            new Thread(new Runnable() {
                                public void run() {
                                    boolean chk = NFCAcceptedDialogActivity.isDenyNfc();
                                    if (!chk) {
                                        NFCAcceptedDialogActivity.setDenyNfc(true);
                                    }
                                    try {
                                        // フラグ
                                        boolean loopFirstFlag = true;

                                        // 変換処理が完了するまで待ち合わせ
                                        while (!cancelCreateUnlessFinished()) {
                                            // createCacheScanDataが作成中だった場合にcancel作動
                                            if (loopFirstFlag) {
                                                ConvertJpeg.forceClose = true;
                                                loopFirstFlag = false;
                                            }

                                            try {
                                                Thread.sleep(500);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                    } finally {
                                        if (!chk) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                        }
                                    }

                                    // ダイアログ表示終了
                                    pDialog.dismiss();
                                }
                            }).start();
                        }
                        // The release reports false after starting the target screen.
                        return false;
                }
            default:
        }
        // A back press (ACTION_DOWN) matches no inner case, falls through to default and reaches
        // this line, which returns true for it without the default back handling.
        return code == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * リスト表示用のアダプタークラスです。
     */
    public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {

        /**
         * Writes the outer mContext, which both adapters use to inflate rows.
         */
        public ExpandableListAddImageAdapter(Context context) {
            mContext = context;
        }

        public int getChildDate(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildDate");
            return mChildIndex[groupPosition][childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildId");
            // The id is the child position. With stable ids declared, a new adapter on each
            // refresh keeps these ids consistent.
            return childPosition;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {

            Log.i(TAG, "getChildView");
            // Rows are recycled, so every text, tag and image below is set on each call to replace
            // the previous entry's values.
            if (convertView == null) {
                convertView = ((LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.album_row, null);
            }

            final TextView wText1 = (TextView) convertView.findViewById(R.id.text1);
            final String path = mPath[mChildIndex[groupPosition][childPosition]];
            // Context-menu and click handlers read this tag to find the entry's cache path.
            wText1.setTag(R.id.path, path);

            // キャッシュファイルを取得
            File wFile = new File(path);

            // テキストエリアを設定。
            String thumbPath = "";
            String displayName = "";
            // Folders show the real folder name and no thumbnail; files show the scan file name
            // and look for a thumbnail in the cache.
            if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                // ディレクトリの場合
                // ディレクトリの場合はキャッシュスキャンデータのディレクトリ名を表示
                // キャッシュディレクトリ名：スキャンデータのファイル名-スキャンデータの拡張子の形式
                displayName = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(wFile);
                thumbPath = "";
            } else {
                // ファイルの場合
                // ファイルの場合はキャッシュスキャンデータのファイル名を表示
                // キャッシュディレクトリ名：スキャンデータのファイル名-スキャンデータの拡張子の形式
                displayName = ScanFileUtil.getScandataFilenameFromCacheDirectory(wFile);
                // キャッシュフォルダからサムネイルフルパスを取得
                thumbPath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(wFile);
            }

            wText1.setText(displayName);
            TextView wText2 = (TextView) convertView.findViewById(R.id.text2);
            wText2.setText(mTime[mChildIndex[groupPosition][childPosition]]);
            TextView wText3 = (TextView) convertView.findViewById(R.id.text3);
            String wTag = mSize[mChildIndex[groupPosition][childPosition]];
            String tagStr = "";
            // Folders: text3 tag TAG_DIR and empty text. Files: tag "" and text from mSize. The
            // context menu reads this tag to label rename.
            if (TAG_DIR.equals(wTag)) {
                wText3.setTag(wTag);
            } else {
                wText3.setTag(tagStr);
                tagStr = wTag;
            }
            wText3.setText(tagStr);

            ImageView iv = (ImageView) convertView.findViewById(R.id.rowicon);
            // Tagged with the cache path so synchronizeCacheDirectory can find this image with
            // findViewWithTag.
            iv.setTag(path);

            // Any error while drawing the image is ignored and the row keeps whatever image it
            // had.
            try {
                // サムネイル表示処理
                final File weFile = new File(thumbPath);
                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                    // ディレクトリの場合
                    iv.setImageResource(R.drawable.dir);
                } else {
                    // キャッシュに対応するサムネイルを探します。
                    Bitmap bmp = null;
                    // A missing thumbnail, or one PictureCtrl can't read, falls back to the icon
                    // for the file type of the display name.
                    if (weFile.exists()) {
                        // サムネイルが存在した場合
                        PictureCtrl pc = new PictureCtrl();
                        bmp = pc.getThumbnailBMP(thumbPath);
                    }
                    if (bmp != null) {
                        iv.setImageBitmap(bmp);
                    } else {
                        // 表示サムネイルがない場合
                        Common.setFileIcon(iv, Common.checkFiletype(displayName));
                    }
                }
            } catch (Exception e) {
            }
            return convertView;
        }

        public Object getGroup(int groupPosition) {
            Log.i(TAG, "getGroup");
            // A group is represented by the entry index of its first child.
            return mGroupIndex[groupPosition];
        }

        public int getGroupCount() {
            // Set by the grouping loop in getFileInfo.
            return mGoupCount;
        }

        public long getGroupId(int groupPosition) {
            Log.i(TAG, "getGroupId");
            return groupPosition;
        }

        /**
         * Builds a group header with a fixed height from dimens and the group color. The returned
         * groupLayout is how the context menu recognises a heading.
         */
        public View getGenericView(String name) {

            Log.i(TAG, "getGenericView");
            Resources res = getResources();
            // GroupタイトルのTextviewの設定
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int)res.getDimension(R.dimen.expandablelist_grouphight));

            View view = ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.groups,
                    null);

            // グループタイトル背景
            LinearLayout group = (LinearLayout) view.findViewById(R.id.groupLayout);
            group.setGravity(Gravity.CENTER_VERTICAL);

            // グループタイトル文言
            TextView text = (TextView) view.findViewById(R.id.groupTextView);
            text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            // 背景、高さ、文言を設定
            group.setBackgroundColor(res.getColor(R.color.expandable_groupscolor));
            group.setLayoutParams(layoutParams);
            text.setText(name);
            return group;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            Log.i(TAG, "getGroupView");
            // The heading is the title of the group's first entry.
            return getGenericView(mTitle[mGroupIndex[groupPosition]]);
        }

        public boolean isChildSelectable(int arg0, int arg1) {
            Log.i(TAG, "isChildSelectable");
            return true;
        }

        public boolean hasStableIds() {
            Log.i(TAG, "hasStableIds");
            // Ids are positions and the adapter is replaced on each refresh, so positions stay
            // tied to one data set.
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Child count of the group, taken from the grouping loop.
            return mChildCount[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Handlers read entries through the outer arrays and view tags, not through getChild.
            return null;
        }

        /**
         * Registers no observer, so changes reach the list only through a new adapter, which
         * getFileInfo creates on every refresh.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }
    }


    /**
     * グリッド表示用のアダプタークラスです。
     */
    public class GridAddImageAdapter extends BaseAdapter {

        /**
         * Writes the outer mContext used to inflate grid cells.
         */
        public GridAddImageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Total entry count, folders plus files.
            return mChildCount.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "getView");
            if (convertView == null) {
                convertView = ((LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.album_grid, null);
            }

            final TextView wText1 = (TextView) convertView.findViewById(R.id.text1);
            // Grid cells go through row 0 of mChildIndex, where position i maps to entry i.
            final String path = mPath[mChildIndex[0][position]];
            wText1.setTag(R.id.path, path);

            // キャッシュファイルを取得
            File wFile = new File(path);

            // テキストエリアを設定。
            String thumbPath = "";
            String displayName = "";
            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                // ディレクトリの場合
                // ディレクトリの場合はキャッシュスキャンデータのディレクトリ名を表示
                // キャッシュディレクトリ名：スキャンデータのファイル名-スキャンデータの拡張子の形式
                displayName = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(wFile);
                thumbPath = "";
            } else {
                // ファイルの場合
                // ファイルの場合はキャッシュスキャンデータのファイル名を表示
                // キャッシュディレクトリ名：スキャンデータのファイル名-スキャンデータの拡張子の形式
                displayName = ScanFileUtil.getScandataFilenameFromCacheDirectory(wFile);
                // キャッシュフォルダからサムネイルフルパスを取得
                thumbPath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(wFile);
            }

            wText1.setText(displayName);
            TextView wText2 = (TextView) convertView.findViewById(R.id.text2);
            wText2.setText(mTime[mChildIndex[0][position]]);
            TextView wText3 = (TextView) convertView.findViewById(R.id.text3);
            String wTag = mSize[mChildIndex[0][position]];
            String tagStr = "";
            if (TAG_DIR.equals(wTag)) {
                wText3.setTag(wTag);
            } else {
                wText3.setTag(tagStr);
                tagStr = wTag;
            }
            wText3.setText(tagStr);

            ImageView iv = (ImageView) convertView.findViewById(R.id.rowicon);
            iv.setTag(path);

            try {
                // サムネイル表示処理
                final File weFile = new File(thumbPath);
                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                    // ディレクトリの場合
                    iv.setImageResource(R.drawable.dir);
                } else {
                    // キャッシュに対応するサムネイルを探します。
                    Bitmap bmp = null;
                    if (weFile.exists()) {
                        // サムネイルが存在した場合
                        PictureCtrl pc = new PictureCtrl();
                        bmp = pc.getThumbnailBMP(thumbPath);
                    }
                    if (bmp != null) {
                        iv.setImageBitmap(bmp);
                    } else {
                        // 表示サムネイルがない場合
                        Common.setFileIcon(iv, Common.checkFiletype(displayName));
                    }
                }
            } catch (Exception e) {
            }
            return convertView;
        }
    }

    /**
     * The menu holds storage switch, search, sort and grid/list items, dispatched in
     * onOptionsItemSelectedDetail.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.purefilerlayout, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // 情報を取得します
        SharedPreferences pref = getSharedPreferences("SharpdeskM",MODE_PRIVATE);
        // The storage switch is hidden when another session entry is registered, matching the
        // hidden new-folder button.
        if (FileSearchSession.getInstance().getFileSearchSessionDataMap().size() > 1) {
            // 「切り替え」を非表示にする。
            menu.findItem(R.id.FILER_MULTI3).setVisible(false);
        } else {
            menu.findItem(R.id.FILER_MULTI3).setVisible(true);
        }
        // Title and icon name the storage the switch moves to, the opposite of the current one.
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            menu.findItem(R.id.FILER_MULTI3).setTitle(R.string.changedirectory_toinner);
            menu.findItem(R.id.FILER_MULTI3).setIcon(R.drawable.changeinternal);
        } else {
            menu.findItem(R.id.FILER_MULTI3).setTitle(R.string.changedirectory_tosdcard);
            menu.findItem(R.id.FILER_MULTI3).setIcon(R.drawable.changesdcard);
        }

        Common.setOptionsMenuIconColorWhite(menu);

        return true;
    }

    /**
     * Runs at once when no synchronization is active; otherwise a waiter cancels the
     * synchronization and the dismiss listener runs the item. It always reports the item as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem lItem) {
        // 変換処理が完了している状態
        if (createStatus == CREATE_STATUS_FINISH) {
            // メニュー選択の場合の詳細処理
            onOptionsItemSelectedDetail(lItem);
        } else {
            // 変換処理が完了していない状態

            // 待ち合わせダイアログ表示
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();

            // 待ち合わせダイアログ終了時の処理
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    // ダイアログ終了後にメニュー選択処理を呼び出し
                    onOptionsItemSelectedDetail(lItem);
                }
            });

            // Same wait-and-cancel worker.
            new Thread(new Runnable() {
                public void run() {
                    boolean chk = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!chk) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        // フラグ
                        boolean loopFirstFlag = true;

                        // 変換処理が完了するまで待ち合わせ
                        while (!cancelCreateUnlessFinished()) {
                            // createCacheScanDataが作成中だった場合にcancel作動
                            if (loopFirstFlag) {
                                ConvertJpeg.forceClose = true;
                                loopFirstFlag = false;
                            }

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        if (!chk) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }

                    // ダイアログ表示終了
                    pDialog.dismiss();
                }
            }).start();
        }

        return true;
    }

    /**
     * As a menu item FILER_MULTI3 switches storage, while the footer button with the same id opens
     * selection through onClickDetail.
     */
    private void onOptionsItemSelectedDetail(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.FILER_MULTI3:
                onClickDetailChangeDomain();
                break;
            case R.id.FILER_MULTI4:
                onClickDetailSearch();
                break;
            case R.id.FILER_MULTI6:
                onClickDetailSort();
                break;
            case R.id.FILER_MULTI7:
                onClickListGridChange();
                break;
            default:
                break;
        }
    }


    /**
     * false keeps the default group click; the collapse listener re-expands any group it closes.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // グループのクリックは既定の処理に任せる
        return false;
    }
}

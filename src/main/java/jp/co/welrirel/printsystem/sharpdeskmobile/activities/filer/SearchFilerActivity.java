/*
 * Lists the hits of a saved full-text search over the scan-data tree, either as a grid or as an
 * expandable list grouped by title, and lets the user open an item, rename, move or delete it,
 * search again, refine, re-sort or switch layout. getFileInfoWait runs getFileInfo on a worker
 * thread behind a progress dialog. getFileInfo reads the search string from FileSearchSession
 * under fileSearchSessionDataKey, fills the parallel arrays mTitle, mTime, mPath and mSize and the
 * index tables the two inner adapters read, posts the view rebuild to the UI thread and then
 * starts synchronizeCacheDirectory. The static createStatus tracks that cache pass, and the click,
 * context menu, options menu and back key handlers wait for it to stop through
 * cancelCreateUnlessFinished before acting. mId, read from the launching intent, decides which
 * buttons are shown and where an opened file leads.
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
import android.view.MenuInflater;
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
import java.util.Map;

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
 * Handles group taps and button clicks itself. onGroupClick returns false, so the
 * ExpandableListView keeps its own expand and collapse handling, and the collapse listener set in
 * getFileInfo expands any collapsed group again at once.
 */
public class SearchFilerActivity extends AppCompatActivity implements
        ExpandableListView.OnGroupClickListener, View.OnClickListener {
    /**
     * Kept as a final reference so anonymous listeners and worker threads can pass the activity as
     * a Context without writing SearchFilerActivity.this.
     */
    private final Activity thisActivity = this;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * worker threads by getFileInfo and synchronizeCacheDirectory run on the UI thread, where
     * views may be touched.
     */
    private final Handler mHandler = new Handler();
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. MULTI_DELETE
     * reads back the expand flags, PREVIEW and DETAILSEARCH can finish this screen on RESULT_OK,
     * and any other code leads to a reload.
     */
    private static final int MULTI_DELETE = 8080;
    private static final int SINGLE_DELETE = 8081;
    private static final int PREVIEW = 8082;
    private static final int PRINT_PREVIEW = 8083;
    private static final int FILER= 8086;
    private static final int DETAILSEARCH= 8085;
    private static final int MOVE_SELECT = 8090;
    /**
     * Screen mode from the intent's "type" extra. It stays -1 only when the intent carries no
     * extras at all, because Bundle.getInt returns 0 for a missing key. With -1, MULTI1 and MULTI3
     * are hidden, no context menu is registered, and opening a file converts it but starts no
     * screen.
     */
    private int mId = -1;

    /**
     * Item ids for the long-press menu built in onCreateContextMenu. onContextItemSelectedDetail
     * dispatches on them, and any other id goes to the superclass.
     */
    private static final int CONTEXT_MENU_CHANGENAME_ID = 0;
    private static final int CONTEXT_MENU_MOVE_ID = 1;
    private static final int CONTEXT_MENU_DELETE_ID = 2;
    /**
     * Values of createStatus. DOING is set while synchronizeCacheDirectory runs, CANCEL when a
     * waiting handler asks it to stop early, and FINISH once it has ended. FINISH is also the
     * start value, so the first screen does not wait.
     */
    private static final int CREATE_STATUS_DOING = 1;
    private static final int CREATE_STATUS_FINISH = 2;
    private static final int CREATE_STATUS_CANCEL = 3;

    // for Realization Adapter Method
    private ExpandableListAddImageAdapter adapter;
    /**
     * Only one of the two adapters is built per load, chosen by isGrid, and each load with hits
     * installs a new instance rather than notifying the old one.
     */
    private GridAddImageAdapter adapter_g;
    /**
     * Set by both adapter constructors and used there to get the LayoutInflater.
     */
    private Context mContext;

    /**
     * Parallel arrays that getFileInfo sizes to folders plus files. Entry i has title mTitle[i]
     * (the group heading), time mTime[i] (empty for folders), cache path mPath[i] and size text
     * mSize[i], which holds TAG_DIR for a folder. mChildIndex[g][c] maps group g, child c to an
     * entry, and mGroupIndex[g] is the first entry of group g. The grid uses only row 0 of
     * mChildIndex, as an identity map.
     */
    private int[] mGroupIndex;
    private int[][] mChildIndex;
    private String[] mTitle;
    private String[] mTime;
    private String[] mSize;
    private String[] mPath;

    /**
     * mChildCount[g] is the number of children of list group g, and mGoupCount is the number of
     * groups. In grid mode only the length of mChildCount is used, as the grid's item count.
     */
    private int[] mChildCount;
    private int mGoupCount;

    private static final String TAG = "ADPTER";

    /**
     * Last toast shown, kept so onPause can cancel it when the screen goes to the background.
     */
    private Toast toast = null;

    /**
     * Replaced on every getFileInfo call. synchronizeCacheDirectory and the reload dialog's
     * dismiss listener read whichever instance is current when they run.
     */
    private FileControl fs = null;

    //for scroll positions
    private int savedPosition = -1;
    /**
     * First visible item and its pixel offset from the top. They are saved on item clicks and in
     * onSaveInstanceState, and restored after a reload that onActivityResult starts; -1 means
     * nothing has been saved yet.
     */
    private int savedPositionY = 0;

    /**
     * Set by onActivityResult just before it reloads. The UI runnable in getFileInfo reads and
     * clears it, so only that one reload restores the scroll position.
     */
    private boolean isRestoreScrollPosition = false;

    //For a Full Text Search
    private String realFilesDir = PathConstants.DIR_SDCARD_HOME;
    /**
     * Scan-data folder being searched and its cache counterpart. The launching intent or the saved
     * instance state overwrite these defaults, and both values are passed to fileSearchFilter and
     * to the refine and select screens.
     */
    private String cacheFilesDir = PathConstants.DIR_SCANDATA;
    /**
     * Marker stored in mSize for folder entries and set as the tag of the text3 view.
     * onCreateContextMenu, the click handlers and both adapters compare against it to tell folders
     * from files.
     */
    private static final String TAG_DIR = "@2";
    /**
     * Number of folder hits from the last search; entries 0 to directorySize - 1 of the parallel
     * arrays are folders.
     */
    private int directorySize = 0;
    /**
     * Key of this search's FileSearchSessionData in the FileSearchSession map. The search string
     * and filters are read and written through that shared object, and the key is passed on to the
     * refine and select screens.
     */
    private String fileSearchSessionDataKey = null;
    private String mPrintPreviewSessionKey = null;

    //For a Sort
    private int sortId = 1;
    /**
     * Sort key 1 to 4 and sort direction, loaded from the profile and changed by the sort dialog.
     * getFileInfo passes both to FileSortUtil.fileSortResult and uses isSortAsc for the folder
     * order.
     */
    private boolean isSortAsc = true;

    //For a Grid Display
    private boolean isGrid = true;
    /**
     * Set when an adapter is installed, so the cache thread can find a row's ImageView by its tag;
     * only the one that matches isGrid is used.
     */
    private GridView mGrid;
    private ExpandableListView mList;

    /**
     * One flag per entry, set to true on each load with hits and passed to
     * DeleteSearchFilerActivity as the EXPAND extra. onActivityResult replaces it with the array
     * that screen returns.
     */
    private boolean[] isGroupExpand;

    /**
     * Static, so every instance shares it and it outlives this activity.
     * cancelCreateUnlessFinished and the final FINISH write of the cache thread both hold the
     * SearchFilerActivity.class lock. A cancel request therefore cannot overwrite FINISH once the
     * pass has ended.
     */
    private static int createStatus = CREATE_STATUS_FINISH;

    /**
     * キャッシュ作成が終了していればtrueを返し、終了していなければ中断状態にしてfalseを返す
     */
    private static synchronized boolean cancelCreateUnlessFinished() {
        // A static synchronized method locks SearchFilerActivity.class, the same monitor the cache
        // thread takes for its FINISH write, so this check and set cannot interleave with it.
        // Callers poll it every 500 ms. The first call turns DOING into CANCEL, the cache thread
        // stops at its next item check and writes FINISH, and the next call returns true.
        if (createStatus == CREATE_STATUS_FINISH) {
            return true;
        }
        createStatus = CREATE_STATUS_CANCEL;
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup, including the first load, lives in initializeData, so onClickListGridChange
        // and onActivityResult can rebuild the screen the same way.
        initializeData(savedInstanceState);
    }

    /**
     * Builds the screen from scratch: it picks the layout from the saved profile, reads the intent
     * and the saved state, wires the buttons for mId, loads the sort settings and starts a load.
     * setContentView runs on every call, so views and listeners from an earlier call are replaced.
     */
    private void initializeData(Bundle savedInstanceState) {

        //Read a Profile Preferences
        SharedPreferences profilePref = getSharedPreferences(
                "SharpdeskM",
                Context.MODE_PRIVATE);
        // Layout, button label and sort settings come from the "SharpdeskM" preferences, with the
        // profilesearch1st string passed to ProfileData. onClickListGridChange and
        // onClickDetailSort write back through the same pair.
        ProfileData profileData = new ProfileData(profilePref, getString(R.string.profilesearch1st));

        //Create a ListView or GridView
        isGrid = profileData.getIsGrid();
        // The two layouts use different ids for their up buttons, and only the list layout has its
        // group indicator arrow removed.
        if (isGrid) {
            setContentView(R.layout.searchfilergridlayout);
        } else {
            setContentView(R.layout.searchfilerlayout);
            getExpandableListView().setGroupIndicator(null);
        }

        //Get an Intent Data
        Bundle extras = getIntent().getExtras();
        // Extras set by the launching screen. A missing "type" key gives 0 through getInt, and
        // missing strings give null.
        if (extras != null) {
            mId = extras.getInt("type");
            realFilesDir = extras.getString("realFilesDir");
            cacheFilesDir = extras.getString("cacheFilesDir");
            fileSearchSessionDataKey = extras.getString("fileSearchSessionDataKey");
            mPrintPreviewSessionKey = extras.getString("PrintPreviewSessionKey");
        }

        //Get a Saved Instance Data
        if (savedInstanceState != null) {
            // When saved state is present, its folder paths and session key replace the intent's
            // values. mId and mPrintPreviewSessionKey still come from the intent, and the saved
            // scroll values are applied only by a later reload from onActivityResult.
            savedPosition = savedInstanceState.getInt("lvFirstVisiblePosition");
            savedPositionY = savedInstanceState.getInt("lvGetTop");
            realFilesDir = savedInstanceState.getString("realFilesDir");
            cacheFilesDir = savedInstanceState.getString("cacheFilesDir");
            fileSearchSessionDataKey =  savedInstanceState.getString("fileSearchSessionDataKey");
        }

        if (isGrid) {
            findViewById(R.id.searchfilergridlayout_updir).setOnClickListener(this);
        } else {
            getExpandableListView().setOnGroupClickListener(this);
            findViewById(R.id.searchfilerlayout_updir).setOnClickListener(this);
        }

        // Mode 4 enables long-press editing and the MULTI1 button and hides MULTI3. Every other
        // mode hides MULTI1, and of those only modes 0, 1, 2 and 11 keep MULTI3.
        if (mId == 4) {

            //Register a context menu
            if (isGrid) {
                registerForContextMenu(getGridView());
            } else {
                registerForContextMenu(getExpandableListView());
            }

            // MULTI1 and MULTI3 both reach onClickDetailSelect through onClickDetail. When the
            // profile hides button names, the text is cleared and setHeight(50) fixes the height
            // at 50 pixels.
            findViewById(R.id.FILER_MULTI1).setOnClickListener(this);

            // ボタンにテキストを表示する
            if(profileData.getshowButtonName()){
                ((Button)findViewById(R.id.FILER_MULTI1)).setText(R.string.arrangefiler_item1);
            }
            else{
                ((Button)findViewById(R.id.FILER_MULTI1)).setText("");
                ((Button)findViewById(R.id.FILER_MULTI1)).setHeight(50);
            }
            findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
        } else {
            findViewById(R.id.FILER_MULTI1).setVisibility(View.GONE);
            findViewById(R.id.FilerSpacer1).setVisibility(View.GONE);
            if (mId == 2 || mId == 0 || mId == 1 || mId == 11) {
                findViewById(R.id.FILER_MULTI3).setOnClickListener(this);
                // ボタンにテキストを表示する
                if(profileData.getshowButtonName()){
                    ((Button)findViewById(R.id.FILER_MULTI3)).setText(R.string.arrangefiler_item3);
                }
                else{
                    ((Button)findViewById(R.id.FILER_MULTI3)).setText("");
                    ((Button)findViewById(R.id.FILER_MULTI3)).setHeight(50);
                }
            } else {
                findViewById(R.id.FILER_MULTI3).setVisibility(View.GONE);
                findViewById(R.id.FilerSpacer3).setVisibility(View.GONE);
            }
        }

        // The sort settings are loaded before the load starts because getFileInfo reads them on
        // its worker thread.
        isSortAsc = profileData.getIsSortAsc();
        sortId = profileData.getSortId();

        // Passing null means no completion message is shown when the load ends.
        getFileInfoWait(null);
    }

    /**
     * Looked up on each call rather than cached, because initializeData can replace the content
     * view with the other layout.
     */
    private ExpandableListView getExpandableListView() {
        return (ExpandableListView) findViewById(R.id.list);
    }

    private GridView getGridView() {
        return (GridView) findViewById(R.id.grid);
    }

    // ListViewのContextMenuを表示
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Registered only in mode 4. The incoming view is replaced by the pressed row taken from
        // menuInfo, whose cast depends on whether the grid or the expandable list is shown.
        super.onCreateContextMenu(menu, v, menuInfo);

        v = null;
        if (isGrid) {
            v = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
        } else {
            v = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).targetView;

            // GroupViewの場合は処理しない
            LinearLayout group = (LinearLayout) v.findViewById(R.id.groupLayout);
            // A row in which groupLayout is found is a group heading; getGenericView returns that
            // LinearLayout itself, and findViewById matches a view's own id. Headings get no menu
            // items.
            if (group != null) {
                menu.close();
                return;
            }
        }

        // getChildView and getView give text3 the TAG_DIR tag for folders and an empty tag for
        // files, and that tag picks the folder or file rename label.
        TextView TagName = (TextView) v.findViewById(R.id.text3);// タグ名を取得

        menu.setHeaderTitle("");

        if(TagName.getTag().toString().equals(TAG_DIR)){
            menu.add(0, CONTEXT_MENU_CHANGENAME_ID, 0, R.string.filer_contextmenu_changefoldername);
        }
        else{
            menu.add(0, CONTEXT_MENU_CHANGENAME_ID, 0, R.string.filer_contextmenu_changefilename);
        }

        menu.add(0, CONTEXT_MENU_MOVE_ID, 0, R.string.filer_contextmenu_move);
        menu.add(0, CONTEXT_MENU_DELETE_ID, 0, R.string.filer_contextmenu_delete);

    }

    // ContextMenuの押下時の処理
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // ------------------------------
        // 　事前確認処理
        // ------------------------------
        switch (item.getItemId()) {
            case CONTEXT_MENU_CHANGENAME_ID: // 0
            case CONTEXT_MENU_MOVE_ID: // 1
            case CONTEXT_MENU_DELETE_ID: // 2

                // When the cache pass has ended, the action runs at once. Otherwise it is deferred
                // to the dismiss of a wait dialog, and this method returns true without waiting.
                if (createStatus == CREATE_STATUS_FINISH) {
                    // ------------------------------
                    // 詳細処理
                    // ------------------------------
                    return onContextItemSelectedDetail(item);
                }

                // The user cannot cancel the wait dialog, so the deferred action runs only after
                // the thread below has stopped the cache pass and dismissed the dialog.
                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                pDialog.setMessage(getString(R.string.MSG_WAITING));
                pDialog.setCancelable(false);
                pDialog.setCanceledOnTouchOutside(false);
                pDialog.show();
                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onContextItemSelectedDetail(item);
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // b records whether NFC was already denied before this thread started.
                        // Only a thread that turned denial on turns it off in finally, so a denial
                        // held by another caller stays in place.
                        boolean b = NFCAcceptedDialogActivity.isDenyNfc();

                        if (b == false) {
                            // NFC受付を拒否
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }

                        try {
                            boolean first = true;
                            // ConvertJpeg.forceClose is raised once, on the first poll that does
                            // not see FINISH, and the cache thread lowers it again at its end.
                            // Each poll sleeps 500 ms, so the wait lasts until the cache thread
                            // reaches its next cancel check.
                            while (!cancelCreateUnlessFinished()) {
                                if (first) {
                                    ConvertJpeg.forceClose = true;
                                    first = false;
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                        } finally {
                            if (b == false) {
                                // NFC受付を許可
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }

                        // Dismissing fires the listener above, which runs the chosen menu action
                        // after the wait.
                        pDialog.dismiss();
                    }
                }).start();
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // ContextMenuの押下時の詳細処理
    private boolean onContextItemSelectedDetail(MenuItem item) {
        // The direct path and the deferred path both land here, so each action method gets the
        // MenuItem and its menuInfo only once the cache pass has stopped.
        switch (item.getItemId()) {
            case CONTEXT_MENU_CHANGENAME_ID:
                return onContextItemSelectedChangeName(item);// 名前変更選択時
            case CONTEXT_MENU_MOVE_ID:
                return onContextItemSelectedMove(item);//移動選択時
            case CONTEXT_MENU_DELETE_ID:
                return onContextItemSelectedDelete(item);//削除選択時
            default:
                break;
        }
        return true;
    }

    // 名前変更選択時
    private boolean onContextItemSelectedChangeName(MenuItem item) {

        //アイテムの情報を取得
        View v = null;
        // The pressed row comes from the MenuItem's menuInfo. Its text1 tag under R.id.path is the
        // cache path the adapter stored.
        if (isGrid) {
            v = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;
        } else {
            v = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).targetView;
        }
        //選択項目の名称部の取得
        TextView textLabel = (TextView) v.findViewById(R.id.text1);// 名称を取得
        final String textLabelTag = (String) textLabel.getTag(R.id.path);
        final File textLabelTagFile = new File(textLabelTag);
        final String labelStr = textLabel.getText().toString();

        //ファイルかどうかを判定
        final boolean isFile = ((TextView) v.findViewById(R.id.text2)).getText()
                .toString().length() > 0;

        //実パスの取得
        final File realPathFile;
        // Folders get an empty mTime in getFileInfo, so an empty text2 marks a folder and any text
        // marks a file. The scan-side path is then derived from the cache path with the matching
        // ScanFileUtil call.
        if (isFile) {
            realPathFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(textLabelTagFile));
        } else {
            realPathFile = new File(ScanFileUtil.getScandataDirectorypathFromCacheDirectory(textLabelTagFile));
        }

        // 名前変更ダイアログ表示
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        // Files use a layout with a separate extension label, so the user edits only the base
        // name.
        final View inputView;
        if (isFile) {
            //テキストフィールドの生成
            inputView = inflater.inflate(R.layout.input_dialog_extension, null);
        } else {
            //テキストフィールドの生成
            inputView = inflater.inflate(R.layout.input_dialog, null);
        }

        //EditTextの設定
        final EditText edt = (EditText) inputView.findViewById(R.id.inputdialog_edittext);
        final TextView dialogError = (TextView) inputView.findViewById(R.id.inputdialog_textview);
        final TextView dialogExtension = (TextView) inputView.findViewById(R.id.inputdialog_extension);

        if (isFile) {
            //入力文字と拡張子を分離
            String fileName = "";
            String fileExtension = "";
            // The last dot splits name from extension. "scan.report.pdf" gives "scan.report" and
            // ".pdf". ".profile" has its dot at index 0, so the whole label goes to the extension
            // field. "README" has no extension.
            int index = labelStr.lastIndexOf(".");
            if (index == 0) {
                //先頭がピリオドの場合は全体を拡張子欄に表示
                fileName = "";
                fileExtension = labelStr;
            } else if (index < 0) {
                fileName = labelStr;
                fileExtension = "";
            } else {
                fileName = labelStr.substring(0, index);
                fileExtension = labelStr.substring(index);
            }
            edt.setText(fileName);
            dialogExtension.setText(fileExtension);
        } else {
            //テキスト入力フィールドに初期値を設定
            edt.setText(labelStr);
        }

        // Selecting the whole text lets typing replace the old name directly.
        edt.selectAll();

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (isFile) {
            dialog.setTitle(R.string.inputdialog_changefilenametitle);
        } else {
            dialog.setTitle(R.string.inputdialog_changefoldernametitle);
        }
        dialog.setView(inputView);
        // The positive button gets no builder listener here; its real listener is set on the
        // button after show. The builder's own handling would close the dialog on any tap, and
        // this way the dialog stays open when validation fails.
        dialog.setPositiveButton(
                R.string.inputdialog_changenamepositivebutton, null);
        dialog.setNegativeButton(R.string.inputdialog_negativebutton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        //ダイアログの生成
        final AlertDialog dlg = dialog.create();
        // 表示
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        // サイズ変更
        Common.setWidthOfAlertDialog(dlg);

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // エラーメッセージ
                        String errMsg = "";
                        // The error line is cleared first so an old message does not remain after
                        // a retry.
                        dialogError.setText(errMsg);

                        //入力された名前を取得
                        final String changeName;
                        if (isFile) {
                            changeName = edt.getText().toString() + dialogExtension.getText().toString();
                        } else {
                            changeName = edt.getText().toString();
                        }

                        // 文字数チェック
                        int len = 0;
                        int nError = 0;
                        String fileName = "";
                        // For files, the base name is checked for emptiness on its own, because
                        // changeName always carries the extension. Emptying "a" in "a.pdf" gives
                        // ".pdf", which has length 4, but nError is still 1. checkFileName then
                        // runs on the full name.
                        if (isFile) {
                            len = edt.getText().toString().length();
                            if (len <= 0) {
                                nError = 1;
                            } else {
                                nError = checkFileName(changeName);
                            }
                            fileName = getString(R.string.SUBMSG_FILENAME_ERR);
                        } else {
                            nError = checkFolderName(changeName);
                            fileName = getString(R.string.SUBMSG_FOLDERNAME_ERR);
                        }

                        // An unchanged name closes the dialog before any error is shown, so
                        // keeping the original name is never rejected.
                        if (labelStr.equals(changeName)) {
                            //変更なし(ダイアログを閉じる)
                            dlg.dismiss();
                        } else if (nError > 0) {
                            // エラー表示
                            switch (nError) {
                                // The codes come from checkFileName or checkFolderName. An
                                // unlisted code leaves errMsg empty, which clears the error line.
                                case 1:
                                    errMsg = String.format(
                                            getString(R.string.MSG_REQUIRED_ERR),
                                            fileName);
                                    break;
                                case 3:
                                    errMsg = String.format(
                                            getString(R.string.MSG_CHAR_TYPE_PATH_ERR),
                                            fileName);
                                    break;
                                case 5:
                                    errMsg = String.format(
                                            getString(R.string.MSG_FILEFOLDER_LENGTH_ERR),
                                            fileName);
                                    break;
                                case 103:
                                    errMsg = String.format(
                                            getString(R.string.MSG_CHAR_TYPE_ERR),
                                            fileName,
                                            getString(R.string.SUBMSG_EMOJI));
                                    break;
                                default:
                                    break;
                            }
                            dialogError.setText(errMsg);

                        } else {
                            //親フォルダのパスを取得
                            String parentPath = realPathFile.getParent();
                            // The new name is checked in the scan-data folder that holds the item,
                            // and a separator is added when getParent returns a path without one.
                            if (!parentPath.endsWith(File.separator)) {
                                parentPath = parentPath + File.separator;
                            }
                            //変更後のパスを作成
                            File changeCacheFilePath = new File(parentPath + changeName);
                            // If a file or folder with the new name already exists, the rename
                            // stops with an error, before anything has been renamed.
                            if (changeCacheFilePath.exists()) {
                                if (isFile) {
                                    errMsg = String.format(getString(R.string.MSG_EXISTS_FILENAME_ERR), fileName);
                                } else {
                                    errMsg = String.format(getString(R.string.MSG_EXISTS_FOLDERNAME_ERR), fileName);
                                }
                                dialogError.setText(errMsg);
                                return;
                            }

                            // preFile is rebuilt from the displayed label rather than taken from
                            // realPathFile, so the rename works on the name the row shows.
                            File preFile = new File(parentPath + labelStr);
                            File aftFile = new File(parentPath + changeName);

                            // The cache side is renamed first and the scan item last, through
                            // FileControl.move. Any exception, including the IOException thrown
                            // when the HTML rebuild fails, skips that move and leaves the dialog
                            // open with a rename error.
                            try {
                                //Cacheフォルダの名前変更
                                if (isFile) {
                                    //Cacheディレクトリ配下のファイル名を変更
                                    //Cacheフォルダの取得
                                    String cacheDirPath = ScanFileUtil.getCacheFileDirectoryFromScanData(preFile);
                                    // An empty string from getCacheFileDirectoryFromScanData skips
                                    // all cache renames, and only the scan item is moved.
                                    if ("".equals(cacheDirPath) == false) {
                                        File cacheDirFile = new File(cacheDirPath);
                                        //Cacheフォルダ名を-で分割
                                        String[] oldCacheNameGet = cacheDirFile.getName().split("-", -1);
                                        String[] oldFileExtension = preFile.getName().split("\\.", -1);
                                        // oldFileName is the old label without its last extension,
                                        // with the middle parts joined by dots: "a.b.pdf" gives
                                        // "a.b", and "README" stays "README".
                                        String oldFileName = oldFileExtension[0];
                                        for (int i = 1; i < oldFileExtension.length - 1; ++i) {
                                            oldFileName += "." + oldFileExtension[i];
                                        }
                                        String[] newFileExtension = aftFile.getName().split("\\.", -1);
                                        String newFileName = newFileExtension[0];
                                        for (int i = 1; i < newFileExtension.length - 1; ++i) {
                                            newFileName += "." + newFileExtension[i];
                                        }
                                        //新しいCacheフォルダ名を作成
                                        String newCacheName = oldCacheNameGet[0] + "-" + newFileExtension[0];
                                        for (int i = 1; i < newFileExtension.length - 1; ++i) {
                                            newCacheName += "." + newFileExtension[i];
                                        }
                                        if (newFileExtension.length > 1) {
                                            //拡張子がある場合
                                            newCacheName += "-" + newFileExtension[newFileExtension.length - 1];
                                        }
                                        //新しいCacheフォルダのパス
                                        String newCacheFileName = cacheDirFile.getParent() + File.separator + newCacheName;
                                        // Every later path is built under newCacheFile, so the
                                        // folder must be moved before the files inside it are
                                        // renamed.
                                        File newCacheFile = new File(newCacheFileName);
                                        //Cacheフォルダの移動
                                        cacheDirFile.renameTo(newCacheFile);

                                        String oldTranslerTextName;
                                        String newTranslerTextName;

                                        // The text file in the cache folder is named base + ".txt"
                                        // when the name has an extension, and just the base
                                        // otherwise: "scan.pdf" maps to "scan.txt", and "README"
                                        // stays "README".
                                        if (oldFileExtension.length > 1) {
                                            //拡張子がある
                                            oldTranslerTextName = oldFileName + ".txt";
                                        } else {
                                            //拡張子がない
                                            oldTranslerTextName = oldFileName;
                                        }

                                        if (newFileExtension.length > 1) {
                                            //拡張子がある
                                            newTranslerTextName = newFileName + ".txt";
                                        } else {
                                            //拡張子がない
                                            newTranslerTextName = newFileName;
                                        }
                                        File moveOldTextFile = new File(newCacheFile.getAbsolutePath() + File.separator + oldTranslerTextName);
                                        File moveNewTextFile = new File(newCacheFile.getAbsolutePath() + File.separator + newTranslerTextName);
                                        if (moveOldTextFile.exists()) {
                                            moveOldTextFile.renameTo(moveNewTextFile);
                                        }

                                        //サムネイルファイル移動
                                        String oldThumbnailName = oldFileName + ".png";
                                        // The thumbnail, the copied source, the converted jpg, the
                                        // print jpg and the HTML file follow the new name. Each
                                        // rename is attempted only when the old file exists, so
                                        // missing pieces are skipped.
                                        String newThumbnailName = newFileName + ".png";
                                        File moveOldThumbnail = new File(newCacheFile.getAbsolutePath() + File.separator + "thumbnail/" + oldThumbnailName);
                                        File moveNewThumbnail = new File(newCacheFile.getAbsolutePath() + File.separator + "thumbnail/" + newThumbnailName);
                                        if (moveOldThumbnail.exists()) {
                                            moveOldThumbnail.renameTo(moveNewThumbnail);
                                        }

                                        //Cacheフォルダ配下のファイルの移動
                                        File moveOld = new File(newCacheFile.getAbsolutePath() + File.separator + preFile.getName());
                                        File moveNew = new File(newCacheFile.getAbsolutePath() + File.separator + aftFile.getName());
                                        if (moveOld.exists()) {
                                            moveOld.renameTo(moveNew);
                                        }

                                        //jpgファイル移動
                                        String oldjpgName = oldFileName + ".jpg";
                                        String newjpgName = newFileName + ".jpg";
                                        File moveOldJpg = new File(newCacheFile.getAbsolutePath() + File.separator + oldjpgName);
                                        File moveNewJpg = new File(newCacheFile.getAbsolutePath() + File.separator + newjpgName);
                                        if (moveOldJpg.exists()) {
                                            moveOldJpg.renameTo(moveNewJpg);
                                        }

                                        //プリントファイル移動
                                        String oldPrintName = oldFileName + ".jpg";
                                        // Files under PrintFile use the base name with ".jpg", the
                                        // same names as the converted jpg above.
                                        String newPrintName = newFileName + ".jpg";
                                        File moveOldPrint = new File(newCacheFile.getAbsolutePath() + File.separator + "PrintFile/" + oldPrintName);
                                        File moveNewPrint = new File(newCacheFile.getAbsolutePath() + File.separator + "PrintFile/" + newPrintName);
                                        if (moveOldPrint.exists()) {
                                            moveOldPrint.renameTo(moveNewPrint);
                                        }

                                        //html移動
                                        String oldhtmlName = oldFileName + ".html";
                                        String newhtmlName = newFileName + ".html";
                                        File moveOldhtml = new File(newCacheFile.getAbsolutePath() + File.separator + oldhtmlName);
                                        File moveNewhtml = new File(newCacheFile.getAbsolutePath() + File.separator + newhtmlName);
                                        if (moveOldhtml.exists()) {
                                            moveOldhtml.renameTo(moveNewhtml);
                                        }

                                        //htmlが存在する場合は作り直す
                                        String newhtmlName2 = newFileName + ".html";
                                        File next = new File(newCacheFile.getAbsolutePath() + File.separator + newhtmlName2);
                                        File f = new File(newCacheFile.getAbsolutePath() + File.separator + newhtmlName2);
                                        // A renamed HTML file is rebuilt only for JPEG and PNG
                                        // sources. A JPEG points at the renamed copy of the file
                                        // itself and a PNG at the converted jpg. The old HTML is
                                        // deleted first so CreateHtml writes a new one.
                                        if (next.exists()) {
                                            //画像ファイルの場合のみ
                                            Common.FILE_TYPE ft = Common.checkFiletype(aftFile.getName());
                                            if (ft == Common.FILE_TYPE.JPEG || ft == Common.FILE_TYPE.PNG) {
                                                //htmlファイルの生成
                                                String imageFilePathName = "";
                                                if (ft == Common.FILE_TYPE.JPEG) {
                                                    //JPG
                                                    imageFilePathName = newCacheFile.getAbsolutePath() + File.separator + aftFile.getName();
                                                } else {
                                                    //PNG(変換後のjpgを使用)
                                                    imageFilePathName = newCacheFile.getAbsolutePath() + File.separator + newjpgName;
                                                }
                                                File exist = new File(imageFilePathName);
                                                if (exist.exists()) {
                                                    ArrayList<String> htmlFileList = new ArrayList<String>();
                                                    htmlFileList.add(imageFilePathName);
                                                    // 拡張ファイル(html)の削除
                                                    FileControl.delete(f);

                                                    // A non-zero result from createHtmlFileForSplit
                                                    // becomes an IOException, so the catch below reports
                                                    // the rename as failed.
                                                    if (CreateHtml.createHtmlFileForSplit(f.getAbsolutePath(), htmlFileList) != 0) {
                                                        throw new IOException();
                                                    }
                                                }
                                            }
                                        }
                                    }

                                } else {

                                    // Folders have no inner files to rename here; only the
                                    // matching cache folder is moved, and only when it exists.
                                    String oldCacheDir = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(preFile);
                                    String newCacheDir = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(aftFile);

                                    File oldCacheFile = new File(oldCacheDir);
                                    File newCacheFile = new File(newCacheDir);

                                    if (oldCacheFile.exists()) {
                                        oldCacheFile.renameTo(newCacheFile);
                                    }
                                }

                                //Scanフォルダの名前変更
                                FileControl.move(preFile, aftFile.getAbsolutePath());
                            } catch (Exception err) {
                                if (isFile) {
                                    dialogError.setText(getString(R.string.MSG_CHANGENAME_FILENAME_ERR));
                                } else {
                                    dialogError.setText(getString(R.string.MSG_CHANGENAME_FOLDERNAME_ERR));
                                }
                                return;
                            }
                            // On success the dialog closes and a reload runs, which shows the
                            // completion message when its wait dialog is dismissed.
                            dlg.dismiss();
                            if (isFile) {
                                getFileInfoWait(getString(R.string.MSG_CHANGENAME_FILENAME_COMPLETE));
                            } else {
                                getFileInfoWait(getString(R.string.MSG_CHANGENAME_FOLDERNAME_COMPLETE));
                            }
                        }
                    }
                });

        return true;
    }

    // 移動選択時
    private boolean onContextItemSelectedMove(MenuItem item) {
        // Picks the scan-side path with the same empty-text2 test as rename. The folder marker
        // from text3 is also sent, so MoveFilerActivity gets one path and one tag in parallel
        // arrays.
        View v = null;
        if (isGrid) {
            v = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;
        } else {
            v = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).targetView;
        }
        TextView textLabel = (TextView) v.findViewById(R.id.text1);// 名称を取得
        final String textLabelTag = (String) textLabel.getTag(R.id.path);
        final File textLabelTagFile = new File(textLabelTag);

        //実パスの取得
        final String pathStrCache = ((TextView) v.findViewById(R.id.text2)).getText()
                .toString().length() > 0 ? ScanFileUtil.getScandataFilepathFromCacheDirectory(textLabelTagFile)
                : ScanFileUtil.getScandataDirectorypathFromCacheDirectory(textLabelTagFile);

        final String[] tags = new String[]{
                ((TextView) v.findViewById(R.id.text3)).getTag().toString()};// タグ名を取得

        // 移動先選択画面へ
        Intent intent = new Intent(this, MoveFilerActivity.class);
        intent.putExtra("movefilerrealfilesdir", realFilesDir);
        intent.putExtra("pathes", new String[]{pathStrCache});
        intent.putExtra("dirtags", tags);
        // onActivityResult has no special handling for MOVE_SELECT, so the result falls through to
        // a reload that shows the moved item gone.
        startActivityForResult(intent, MOVE_SELECT);

        return true;
    }

    // 削除選択時
    private boolean onContextItemSelectedDelete(MenuItem item) {
        // Only the scan-side item found through the row's cache path is passed to
        // FileControl.delete; this method does not touch the cache folder.
        View v = null;
        if (isGrid) {
            v = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView;
        } else {
            v = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).targetView;
        }
        TextView textLabel = (TextView) v.findViewById(R.id.text1);// 名称を取得
        final String textLabelTag = (String) textLabel.getTag(R.id.path);
        final File textLabelTagFile = new File(textLabelTag);

        //ファイルかどうかを判定
        final boolean isFile = ((TextView) v.findViewById(R.id.text2)).getText()
                .toString().length() > 0;

        //実パスの取得
        final File realPathFile;
        if (isFile) {
            realPathFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(textLabelTagFile));
        } else {
            realPathFile = new File(ScanFileUtil.getScandataDirectorypathFromCacheDirectory(textLabelTagFile));
        }

        //削除確認ダイアログの起動
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (isFile) {
            dialog.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM),
                    getString(R.string.SUBMSG_FILE)));
        } else {
            dialog.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM),
                    getString(R.string.SUBMSG_FOLDER)));
        }
        // setCancelable(false) keeps Back from closing the confirm dialog, and
        // setCanceledOnTouchOutside(false) below blocks outside taps, so only the two buttons
        // close it.
        dialog.setCancelable(false);
        dialog.setPositiveButton(
                getString(R.string.deletedialog_positivebutton), null);
        dialog.setNegativeButton(getString(R.string.deletedialog_negativebutton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        final AlertDialog dlg = dialog.show();
        dlg.setCanceledOnTouchOutside(false);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            // On failure an alert is shown and the confirm dialog stays open, so
                            // the user can retry or cancel.
                            FileControl.delete(realPathFile);

                        } catch (Exception err) {
                            Common.showSimpleAlertDialog(
                                    getString(R.string.MSG_DEL_ERR), SearchFilerActivity.this);
                            return;
                        }
                        dlg.dismiss();
                        getFileInfoWait(getString(R.string.MSG_DEL_COMPLETE));
                    }
                });

        return true;
    }

    // キャッシュエリアとscandata上のファイル整合性をとるためのスレッドを起動
    // 削除されたアイテムのキャッシュを削除し、追加されたアイテムのキャッシュを生成する
    private void synchronizeCacheDirectory() {

        // キャッシュ同期処理
        new Thread(new Runnable() {

            // createStatus becomes DOING only once this thread starts running.
            public void run() {
                createStatus = CREATE_STATUS_DOING;

                // ------------------------------
                // 同期: 新規アイテムのキャッシュ作成
                // ------------------------------
                List<String> addList = fs.getAddFileList();
                // Paths to create are sorted in reverse string order. A longer path compares
                // greater than its own prefix, so "/s/a/x" is handled before "/s/a", and "/s/b"
                // before "/s/a".
                Collections.sort(addList, new Comparator<String>() {
                    @Override
                    public int compare(String lhs_path, String rhs_path) {
                        // 降順
                        return rhs_path.compareTo(lhs_path);
                    }
                });

                // 削除
                // まずファイルを削除
                for (String delPath : fs.getDelFileList()) {
                    // Files are removed before folders. Each of the three loops checks for CANCEL
                    // before every item, so a cancel takes effect between items. A failed delete
                    // is ignored and the loop goes on.
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    try {
                        File delFile = new File(delPath);
                        FileControl.delete(delFile);
                    } catch (Exception e) {
                    }
                }
                // 次にフォルダを削除
                for (String delPath : fs.getDelDirList()) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    try {
                        File delFile = new File(delPath);
                        FileControl.delete(delFile);
                    } catch (Exception e) {
                    }
                }

                // 生成
                for (final String path : addList) {

                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }

                    final File cacheDir = new File(path);
                    // Only paths that exist and are not files are processed; anything else is
                    // skipped.
                    if (cacheDir.exists() && !cacheDir.isFile()) {

                        String cName = null;
                        int retCode[] = {0};
                        File scanDataFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory((cacheDir)));

                        // createTemp receives the scan file behind this cache folder. A null
                        // result skips the temp cleanup and the createUpdatedateFile call below.
                        cName = FileControl.createTemp(scanDataFile, false, false, cacheDir.getAbsolutePath(), SearchFilerActivity.this.thisActivity, retCode, false, true);
                        boolean isConvert = cName != null;

                        if (isConvert) {
                            try {
                                // 拡張ファイルの作成完了後は拡張アイテム用テンポラリーの削除
                                if (Common.checkFiletype(cName) != Common.FILE_TYPE.JPEG) {
                                    FileControl.delete(new File(cName));
                                }
                                // 成功したらupdate.sdを最新にする。
                                FileControl.createUpdatedateFile(scanDataFile, cacheDir);
                            } catch (Exception e) {
                            }
                        }

                        // サムネイルが生成されていれば表示を更新する
                        try {
                            // The refresh is posted to the UI thread and finds the icon through
                            // the path tag that getChildView and getView put on rowicon. A row
                            // that is off screen, or rebound to another path, yields null and is
                            // left alone.
                            String svTmp = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDir);
                            if (new File(svTmp).exists()) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final ImageView im;
                                        if (isGrid) {
                                            im = (ImageView) mGrid.findViewWithTag(path);
                                        } else {
                                            im = (ImageView) mList.findViewWithTag(path);
                                        }

                                        if (im != null) {
                                            boolean isSet = false;

                                            PictureCtrl pc = new PictureCtrl();
                                            Bitmap bmp = null;
                                            bmp = pc.getThumbnailBMP(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDir));

                                            // If the thumbnail cannot be decoded, the icon falls
                                            // back to the type icon for the scan file's name.
                                            if( bmp != null ){
                                                im.setImageBitmap(bmp);
                                                isSet = true;
                                            }

                                            if( !isSet ){
                                                // ファイル種別に応じたアイコンを設定
                                                Common.setFileIcon(im, Common.checkFiletype(ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDir)));
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }

                }

                // キャッシュ整合性チェックスレッドの終了
                synchronized (SearchFilerActivity.class) {
                    // FINISH is written under the class lock that cancelCreateUnlessFinished also
                    // takes. Afterwards forceClose, raised by a waiting handler, is lowered again.
                    createStatus = CREATE_STATUS_FINISH;
                }
                ConvertJpeg.forceClose = false;
            }
        }).start();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here stops a pending toast from showing over whatever screen comes next.
        if (toast != null) {
            toast.cancel();
        }
    }

    // リード処理
    private void getFileInfoWait(String complateMsg) {

        // Shows an uncancellable wait dialog, runs getFileInfo on a worker thread and dismisses
        // the dialog when it returns. The dismiss listener then shows complateMsg if it is
        // non-empty, and a toast when fs's add-fail list has entries.
        final String msg = complateMsg;
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (msg != null && msg.length() > 0) {
                    Common.showSimpleAlertDialog(msg, SearchFilerActivity.this);
                }

                // キャッシュファイル作成不可エラーの場合はメッセージを表示する。
                if (fs != null) {
                    List<String> failFileList = fs.getAddFailFileList();
                    if (failFileList != null && failFileList.size() > 0) {
                        // キャッシュファイルを開けないファイルがあれば
                        toast = Toast.makeText(thisActivity, thisActivity.getString(R.string.MSG_DONOTVIEW_FILE, getString(R.string.filename_title)), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean b = NFCAcceptedDialogActivity.isDenyNfc();

                if (b == false) {
                    // NFC受付を拒否
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    try {
                        // A fixed 500 ms pause comes before every search, whatever the result
                        // size.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    // getFileInfo posts the list rebuild to the UI thread itself; this thread only
                    // waits for the search to return.
                    getFileInfo();
                } finally {
                    if (b == false) {
                        // NFC受付を許可
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }

                pDialog.dismiss();
            }
        }).start();
    }

    //Full Text Search
    private void getFileInfo() {

        // If the key is missing from the map, ins is null. The ins.getSearchString() call inside
        // the try below then throws, and getFileInfo returns without touching the screen.
        FileSearchSession fileSearchSession = FileSearchSession.getInstance();
        Map<String,FileSearchSessionData> fileSearchSessionDataMap = fileSearchSession.getFileSearchSessionDataMap();
        final FileSearchSessionData ins = fileSearchSessionDataMap.get(fileSearchSessionDataKey);

        //Create a FileSearch Instance
        final String homePath;
        final String filePathPrefix;
        // The SD card flag selects both the home prefix shown in the path label and the scan-data
        // root passed to FileControl.
        if (SaveDomainData.getIsFilerSdCardDirectory(getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE))) {
            homePath = PathConstants.DIR_SDCARD_HOME;
            filePathPrefix = getString(R.string.filepathprefix_sdcard) + " ";
            fs = new FileControl(PathConstants.DIR_SCANDATA);
        } else {
            homePath = PathConstants.DIR_INNER_HOME;
            filePathPrefix = getString(R.string.filepathprefix_inner) + " ";
            fs = new FileControl(PathConstants.DIR_SCANDATA_INNER);
        }

        //Setting mFileCtrl Extension
        fs.setExtension(getString(R.string.unit_byte),
                getString(R.string.unit_kb),
                getString(R.string.unit_mb),
                getString(R.string.unit_gb));

        //Full Text Search & Get File List
        try {
            // Any exception from the search ends getFileInfo here. No UI update is posted and no
            // cache pass starts, so whatever the screen showed stays.
            fs.fileSearchFilter(realFilesDir, cacheFilesDir, ins.getSearchString(), true, true, true, true, true, true);
        } catch (Exception e) {
            return;
        }

        //Sort
        if (isSortAsc) {
            //Sorting Ascending
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Folders are sorted in place by their last path element in case-sensitive
                    // String order. File entries are ordered through FileSortUtil.fileSortResult
                    // instead.
                    File lhsFile = new File(lhs);
                    File rhsFile = new File(rhs);
                    return lhsFile.getName().compareTo(rhsFile.getName());
                }
            });
        } else {
            //Sorting Descending
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // 降順
                    File lhsFile = new File(lhs);
                    File rhsFile = new File(rhs);
                    // Descending reverses the sign of the name comparison, so "b" sorts before
                    // "a". Equal names keep their relative order because Collections.sort is
                    // stable.
                    if (lhsFile.getName().compareTo(rhsFile.getName()) < 0) {
                        return 1;
                    } else if (lhsFile.getName().compareTo(rhsFile.getName()) > 0) {
                        return -1;
                    }
                    return 0;
                }
            });
        }

        // The folder count comes from the sorted list and the file count from getListSize2. Their
        // sum sizes every array and is the number shown in the title.
        directorySize = fs.getNowDirList().size();

        final int size = fs.getListSize2();

        // The cache pass starts at the end of getFileInfo, after this runnable is posted, so it
        // can run while the new list is being drawn.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The restore flag is read and cleared first, so an empty result also uses it up.
                final boolean isRestore = isRestoreScrollPosition;
                isRestoreScrollPosition = false;

                //Set Path
                String path = realFilesDir.substring(homePath.length());
                // The label shows realFilesDir with the home prefix cut off by length. With home
                // "/h" and realFilesDir "/h/docs" it shows "/docs"; a path equal to home gives ""
                // and is shown as "/".
                if (!path.startsWith("/")) {
                    path = "/" + path;
                }
                TextView textlabel = (TextView) findViewById(R.id.FilerPath);
                textlabel.setText(filePathPrefix + path);

                //Set Title
                SearchFilerActivity.this.setTitle(String.format(getString(R.string.search_title), "\"" + ins.getSearchString() + "\"", (directorySize + size)));

                // MULTI3 depends only on file hits, while MULTI1 below depends on folders and
                // files together.
                findViewById(R.id.FILER_MULTI3).setEnabled(size != 0);

                //ファイルが0の場合を判定
                if ((directorySize + size) == 0) {
                    if (isGrid) {
                        getGridView().setVisibility(View.INVISIBLE);
                    } else {
                        getExpandableListView().setVisibility(View.INVISIBLE);
                    }
                    findViewById(R.id.FILER_MULTI1).setEnabled(false);
                    toast = Toast.makeText(thisActivity, R.string.MSG_NO_FILE, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                } else {
                    if (isGrid) {
                        getGridView().setVisibility(View.VISIBLE);
                    } else {
                        getExpandableListView().setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.FILER_MULTI1).setEnabled(true);
                }

                // Every array is reallocated on each load with hits, at size n = folders + files.
                // mChildIndex is n by n, so a single list group, or the grid's single row, can
                // hold every entry.
                mTime = new String[directorySize + size];
                mTitle = new String[directorySize + size];
                mSize = new String[directorySize + size];
                mPath = new String[directorySize + size];
                mChildIndex = new int[directorySize + size][directorySize + size];
                mGroupIndex = new int[directorySize + size];
                mChildCount = new int[directorySize + size];

                isGroupExpand = new boolean[directorySize + size];

                int i = 0;
                // Folder entries fill indices 0 to directorySize - 1 with the folder heading as
                // title, an empty time and TAG_DIR as size. The empty time is what later marks a
                // row as a folder for rename, move and delete.
                for (i = 0; i < directorySize; i++) {
                    mTitle[i] = getString(R.string.SUBMSG_FOLDER);
                    mTime[i] = "";
                    mPath[i] = fs.getNowDirList().get(i);
                    mSize[i] = TAG_DIR;
                }

                //ソート処理
                FileSortUtil.fileSortResult(directorySize, size, fs, mTitle, mTime, mPath, mSize, sortId, isSortAsc, thisActivity);

                //上記でセットされた件数を使用するため上限をここで得る
                final int fileNum = mTitle.length;
                Log.d("FILER", "len :" + String.valueOf(fileNum));

                if (isGrid) {

                    //Setting mChildIndex
                    int cnt = 0;
                    // In grid mode, row 0 of mChildIndex is the identity map, so grid position p
                    // shows entry p.
                    for (int h = 0; h < fileNum; h++) {
                        mChildIndex[0][cnt] = h;
                        cnt++;
                    }

                    //Creating an Adapter Instance
                    adapter_g = new GridAddImageAdapter(thisActivity);
                    mGrid = getGridView();
                    mGrid.setAdapter(adapter_g);
                    //Handle item click Event
                    mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
                            // Grid taps use the same wait pattern as the menus. While the cache
                            // pass runs, the open is deferred to the wait dialog's dismiss, with
                            // position and v captured as finals.
                            if (createStatus != CREATE_STATUS_FINISH) {
                                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                                pDialog.setMessage(getString(R.string.MSG_WAITING));
                                pDialog.setCancelable(false);
                                pDialog.setCanceledOnTouchOutside(false);
                                pDialog.show();
                                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // mSize decides between folder and file: a folder opens in
                                        // FilerActivity, and a file is converted and then opened
                                        // according to the mode.
                                        if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                                            startNextDirectory(v);
                                        } else {
                                            startNextActivity(v);
                                        }
                                    }
                                });
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean b = NFCAcceptedDialogActivity.isDenyNfc();

                                        if (b == false) {
                                            // NFC受付を拒否
                                            NFCAcceptedDialogActivity.setDenyNfc(true);
                                        }

                                        try {
                                            boolean first = true;
                                            while (!cancelCreateUnlessFinished()) {
                                                if (first) {
                                                    ConvertJpeg.forceClose = true;
                                                    first = false;
                                                }
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        } finally {
                                            if (b == false) {
                                                // NFC受付を許可
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                            }
                                        }

                                        pDialog.dismiss();
                                    }
                                }).start();
                            } else {
                                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                                    startNextDirectory(v);
                                } else {
                                    startNextActivity(v);
                                }
                            }

                            // スクロール位置を保存
                            savedPosition = mGrid.getFirstVisiblePosition();
                            // The scroll position is saved right after the open is started or
                            // deferred, before the next screen covers this one.
                            savedPositionY = getGridViewTop(mGrid);

                        }
                    });

                    // Grid entries have no groups. All flags are set, so DeleteSearchFilerActivity
                    // receives every entry as expanded.
                    for (int j = 0; j < mGroupIndex.length; j++) {
                        // 最初にグループを展開
                        isGroupExpand[j] = true;
                    }
                } else {
                    //Get Settings mChildIndex
                    String str = "";
                    int pre = 0;
                    int cnt = 0;
                    int GroupCnt = 0;
                    // Groups are consecutive runs of titles that are equal when case is ignored.
                    // Titles [Folder, Folder, A, a, B] give group 0 with entries 0 and 1, group 1
                    // with 2 and 3, and group 2 with 4, so mChildCount is {2,2,1} and mGoupCount
                    // is 3. The same title split by another run forms two groups. A first title
                    // equal to the starting "" ends the loop before any group forms.
                    while (pre < fileNum) {
                        String titStr = mTitle[pre];
                        if (titStr.equalsIgnoreCase(str) == true) {
                            break;
                        }
                        str = mTitle[pre];
                        mGroupIndex[GroupCnt] = pre;
                        Log.d("FILE", "TIME:" + str + "***** cnt: " + " +++++++++++++++++++++++++++++++++++++++++");
                        cnt = 0;
                        // The inner loop appends entries while the title matches, and stops at the
                        // first different title or at the end of the data. pre advances with it,
                        // so the outer loop resumes at the next run.
                        for (int j = pre; true; j++) {
                            titStr = str;
                            if (mTitle[j].equalsIgnoreCase(titStr) == false) {
                                break;
                            }
                            mChildIndex[GroupCnt][cnt] = j;
                            cnt++;

                            mChildCount[GroupCnt] = cnt;

                            pre++;
                            if (pre >= fileNum) {
                                break;
                            }
                        }
                        GroupCnt++;
                        // mGoupCount is updated after each group, so getGroupCount reflects the
                        // groups built so far.
                        mGoupCount = GroupCnt;

                    }

                    //Creating an Adapter Instance
                    adapter = new ExpandableListAddImageAdapter(thisActivity);
                    mList = getExpandableListView();
                    mList.setAdapter(adapter);
                    // Groups are kept open: any collapse is undone at once by expanding the same
                    // group again.
                    mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                        @Override
                        public void onGroupCollapse(int groupPosition) {
                            // 折りたたまれたグループを再度展開
                            mList.expandGroup(groupPosition);
                        }
                    });
                    //Handle item click Event
                    mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, final View v,
                                                    final int groupPosition, final int childPosition, long id) {
                            // Child taps use the same wait pattern as grid taps, reading the entry
                            // through mChildIndex[groupPosition][childPosition].
                            if (createStatus != CREATE_STATUS_FINISH) {
                                final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                                pDialog.setMessage(getString(R.string.MSG_WAITING));
                                pDialog.setCancelable(false);
                                pDialog.setCanceledOnTouchOutside(false);
                                pDialog.show();
                                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                                            startNextDirectory(v);
                                        } else {
                                            startNextActivity(v);
                                        }
                                    }
                                });
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean b = NFCAcceptedDialogActivity.isDenyNfc();

                                        if (b == false) {
                                            // NFC受付を拒否
                                            NFCAcceptedDialogActivity.setDenyNfc(true);
                                        }

                                        try {
                                            boolean first = true;
                                            while (!cancelCreateUnlessFinished()) {
                                                if (first) {
                                                    ConvertJpeg.forceClose = true;
                                                    first = false;
                                                }
                                                try {
                                                    Thread.sleep(500);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        } finally {
                                            if (b == false) {
                                                // NFC受付を許可
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                            }
                                        }

                                        pDialog.dismiss();
                                    }
                                }).start();
                            } else {
                                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                                    startNextDirectory(v);
                                } else {
                                    startNextActivity(v);
                                }
                            }

                            // スクロール位置を保存
                            savedPosition = mList.getFirstVisiblePosition();
                            // The list saves the first visible flat position and its pixel offset,
                            // which setSelectionFromTop uses on restore.
                            savedPositionY = getListViewTop(mList);

                            // Returning false tells the list this listener did not consume the
                            // click.
                            return false;
                        }
                    });

                    // Groups are expanded only after setAdapter, because the adapter must exist
                    // before expandGroup can act.
                    for (int j = 0; j < mGroupIndex.length; j++) {
                        // 最初にグループを展開
                        getExpandableListView().expandGroup(j);
                        isGroupExpand[j] = true;
                    }
                }

                // スクロール位置の復元
                if (isRestore && savedPosition >= 0) {
                    if (isGrid) {
                        getGridView().setSelection(savedPosition);
                    } else {
                        getExpandableListView().setSelectionFromTop(savedPosition, savedPositionY);
                    }
                }
            }
        });

        // キャッシュ整合性チェックスレッドの起動
        synchronizeCacheDirectory();

    }

    //For Saving Data
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the first visible item, its top offset, the folders and the session key.
        // initializeData reads them back into the fields, but they are applied only on a reload
        // that onActivityResult starts.
        super.onSaveInstanceState(outState);
        if (isGrid) {
            GridView gv = getGridView();
            savedPosition = gv.getFirstVisiblePosition();
            savedPositionY = getGridViewTop(gv);
        } else {
            ListView lv = getExpandableListView();
            savedPosition = lv.getFirstVisiblePosition();
            savedPositionY = getListViewTop(lv);
        }
        outState.putInt("lvFirstVisiblePosition", savedPosition);
        outState.putInt("lvGetTop", savedPositionY);
        outState.putString("realFilesDir", realFilesDir);
        outState.putString("cacheFilesDir", cacheFilesDir);
        outState.putString("fileSearchSessionDataKey", fileSearchSessionDataKey);
    }

    private int getListViewTop(ListView lv) {
        View cv = null;
        int fv = 0;

        // Returns the top of the first attached child, which is negative when that child is partly
        // scrolled off; with no children it returns 0.
        int listCount = lv.getChildCount();
        if (listCount > 0) {
            cv = lv.getChildAt(0);
            fv = cv.getTop();
        }
        return fv;
    }

    private int getGridViewTop(GridView gv) {
        View cv = null;
        int fv = 0;

        // Same measurement as getListViewTop, for the grid.
        int listCount = gv.getChildCount();
        if (listCount > 0) {
            cv = gv.getChildAt(0);
            fv = cv.getTop();
        }
        return fv;
    }


    /**
     * 次のディレクトリのアクティビティに進む
     */
    private void startNextDirectory(View view) {

        // Folders open in FilerActivity rather than in another search screen, with the same mode
        // and print session key. The scan path is derived from the cache path stored on text1. The
        // result comes back as FILER and causes a reload.
        final TextView item = (TextView) view.findViewById(R.id.text1);
        final String path = (String) item.getTag(R.id.path);
        final String scanDirPath = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(path));
        //次のディレクトリにイン
        Intent intent = new Intent(SearchFilerActivity.this, FilerActivity.class);
        intent.putExtra("type", this.mId);
        intent.putExtra("realFilesDir", scanDirPath);
        intent.putExtra("cacheFilesDir", path);
        intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
        startActivityForResult(intent, FILER);

    }


    /**
     * 前のアクティビティに戻る（上へボタンでの対応）
     */
    private void startPreviousView() {
        // The incoming intent is returned with RESULT_CANCELED, which the caller receives as a
        // plain cancel.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    /**
     * 次のアクティビティに進む
     */
    private void startNextActivity(View view) {
        //画像変換
        final TextView item = (TextView) view.findViewById(R.id.text1);
        // The cache folder path stored on the row's text1 is what createCache,
        // setV2PrintPreviewItem and the preview screens receive.
        final String path = (String) item.getTag(R.id.path);
        final File cacheDirectory = new File(path);

        // ファイル変換を実施する
        final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this);
        // CreateCacheUtil.resultCode is a static field that the worker below writes before it
        // dismisses the dialog, so this listener reads the result of this conversion. A value of
        // -1 shows an error dialog and opens nothing.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                if (CreateCacheUtil.resultCode == -1) {// 変換エラーを表示して処理を終了
                    CreateCacheUtil.showNoScanDataDialog(SearchFilerActivity.this);
                } else {
                    // Modes 0 and 11 hand the item to a print preview through
                    // setV2PrintPreviewItem and bring that screen forward with CLEAR_TOP and
                    // SINGLE_TOP, which closes the screens above it if it already runs in the
                    // task. Modes 4, 1 and 2 start a preview for a result. Any other mode opens
                    // nothing.
                    if (mId == 0) {
                        // 画像印刷（大画面版）画面へ
                        CreateCacheUtil.setV2PrintPreviewItem(cacheDirectory, mPrintPreviewSessionKey);
                        Intent intent = new Intent(SearchFilerActivity.this, V2FilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else if (mId == 4) {
                        // 整理画面へ
                        Intent intent = new Intent(SearchFilerActivity.this, ArrengePreviewActivity.class);
                        intent.setData(Uri.fromFile(cacheDirectory));
                        startActivityForResult(intent, SINGLE_DELETE);
                    } else if (mId == 1) {
                        // メール作成画面へ
                        Intent intent = new Intent(SearchFilerActivity.this, MailPreviewActivity.class);
                        intent.setData(Uri.fromFile(cacheDirectory));
                        startActivityForResult(intent, PREVIEW);
                    } else if (mId == 2) {
                        // 外部アプリ連携画面へ
                        Intent intent = new Intent(SearchFilerActivity.this, AppliPreviewActivity.class);
                        intent.setData(Uri.fromFile(cacheDirectory));
                        startActivityForResult(intent, PREVIEW);
                    } else if (mId == 11) {
                        // NFC印刷画面へ
                        CreateCacheUtil.setV2PrintPreviewItem(cacheDirectory, mPrintPreviewSessionKey);
                        Intent intent = new Intent(SearchFilerActivity.this, V2NfcFilePrintPreviewActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
            }
        });
        // The dialog is shown before the worker starts, so the worker's dismiss cannot come first.
        pDialog.show();

        Runnable ri = new Runnable() {
            @Override
            public void run() {
                boolean b = NFCAcceptedDialogActivity.isDenyNfc();

                if (b == false) {
                    // NFC受付を拒否
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    // Same NFC bracket as the wait threads: denial is lifted in finally only when
                    // this thread set it, even if createCache throws.
                    CreateCacheUtil.resultCode = CreateCacheUtil.createCache(SearchFilerActivity.this, cacheDirectory);
                } finally {
                    if (b == false) {
                        // NFC受付を許可
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }

                pDialog.dismiss();
            }
        };
        new Thread(ri).start();
    }

    @Override
    public void onClick(View v_param) {
        // The listed buttons go to Common.getViewsAndSetClickableFalse before the action and to
        // Common.setClickableTrueDelay after it. While the cache pass runs, onClickSub returns
        // before the deferred action has run.
        final View v = v_param;

        final List<View> clickableBlockList = Common.getViewsAndSetClickableFalse(SearchFilerActivity.this, new Integer[]{
                R.id.FILER_MULTI1, // 整理以外は無効
                R.id.FILER_MULTI3, // ファイルがない場合無効
                R.id.searchfilerlayout_updir,
                R.id.searchfilergridlayout_updir
        });

        onClickSub(v);

        Common.setClickableTrueDelay(clickableBlockList);

    }

    private void onClickSub(final View v) {
        // Same wait-then-act pattern as the menus, with onClickDetail run when the wait dialog is
        // dismissed.
        if (createStatus != CREATE_STATUS_FINISH) {
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onClickDetail(v);
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean b = NFCAcceptedDialogActivity.isDenyNfc();

                    if (b == false) {
                        // NFC受付を拒否
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }

                    try {
                        boolean first = true;
                        while (!cancelCreateUnlessFinished()) {
                            if (first) {
                                ConvertJpeg.forceClose = true;
                                first = false;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        if (b == false) {
                            // NFC受付を許可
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

    private void onClickDetail(View v_param) {

        final View v = v_param;
        // MULTI1 and MULTI3 both open the multi-select screen. The two up buttons, one per layout,
        // leave with RESULT_CANCELED.
        switch (v.getId()) {
            case R.id.FILER_MULTI1:
                onClickDetailSelect();
                break;
            case R.id.FILER_MULTI3:
                onClickDetailSelect();
                break;
            case R.id.searchfilerlayout_updir: // 上へ
            case R.id.searchfilergridlayout_updir: // 上へ
                startPreviousView();
                break;
            default:
                break;
        }
    }

    //リストとグリッド表示の切り替え処理
    private void onClickListGridChange() {
        // Flips isGrid, saves it to the profile and rebuilds through initializeData(null). Saved
        // state is not read again, and a new search runs in the new layout.
        SharedPreferences profilePref = getSharedPreferences(
                "SharpdeskM",
                Context.MODE_PRIVATE);
        ProfileData profileData = new ProfileData(profilePref, getString(R.string.profilesearch1st));
        isGrid ^= true;
        profileData.setIsGrid(isGrid);
        profileData.setProfileData(profilePref);

        initializeData(null);
    }

    //再絞り込み
    private void onClickDetailDetailSearch() {
        FileSearchSession fileSearchSession = FileSearchSession.getInstance();
        Map<String,FileSearchSessionData> fileSearchSessionDataMap = fileSearchSession.getFileSearchSessionDataMap();
        final FileSearchSessionData ins = fileSearchSessionDataMap.get(fileSearchSessionDataKey);

        final View inputView = Common.getLayoutInflaterByVersion(this).inflate(R.layout.detailsearchinput_dialog, null);
        final CheckBox chkIncludeSubFolder = (CheckBox)inputView.findViewById(R.id.detailsearchinputdialog_includesubfolder);
        final CheckBox chkFilterFolder = (CheckBox)inputView.findViewById(R.id.detailsearchinputdialog_filterfolder);
        final CheckBox chkFilterPdf = (CheckBox)inputView.findViewById(R.id.detailsearchinputdialog_filterpdf);
        final CheckBox chkFilterTiff = (CheckBox)inputView.findViewById(R.id.detailsearchinputdialog_filtertiff);
        final CheckBox chkFilterImage = (CheckBox)inputView.findViewById(R.id.detailsearchinputdialog_filterimage);
        final CheckBox chkFilterOffice = (CheckBox)inputView.findViewById(R.id.detailsearchinputdialog_filteroffice);

        // The session's six filters and the checkboxes are all reset to true before the dialog
        // shows, so the shared session keeps them true even if the dialog is cancelled. OK copies
        // the box states back and opens DetailSearchFilerActivity.
        ins.setIncludeSubFolder(true);
        ins.setFilterFolder(true);
        ins.setFilterPdf(true);
        ins.setFilterTiff(true);
        ins.setFilterImage(true);
        ins.setFilterOffice(true);

        chkIncludeSubFolder.setChecked(true);
        chkFilterFolder.setChecked(true);
        chkFilterPdf.setChecked(true);
        chkFilterTiff.setChecked(true);
        chkFilterImage.setChecked(true);
        chkFilterOffice.setChecked(true);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.arrangefiler_detailsearch);
        dialog.setView(inputView);
        dialog.setPositiveButton(R.string.ok_msg, null);
        dialog.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        //ダイアログの生成
        final AlertDialog dlg = dialog.create();
        // 表示
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        // サイズ変更
        Common.setWidthOfAlertDialog(dlg);

        // A RESULT_OK from DetailSearchFilerActivity makes onActivityResult finish this screen
        // with RESULT_OK too.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ins.setIncludeSubFolder(chkIncludeSubFolder.isChecked());
                        ins.setFilterFolder(chkFilterFolder.isChecked());
                        ins.setFilterPdf(chkFilterPdf.isChecked());
                        ins.setFilterTiff(chkFilterTiff.isChecked());
                        ins.setFilterImage(chkFilterImage.isChecked());
                        ins.setFilterOffice(chkFilterOffice.isChecked());
                        //再絞り込みへ移動
                        Intent intent = new Intent(SearchFilerActivity.this, DetailSearchFilerActivity.class);
                        intent.putExtra("type", mId);
                        intent.putExtra("realFilesDir", realFilesDir);
                        intent.putExtra("cacheFilesDir", cacheFilesDir);
                        intent.putExtra("fileSearchSessionDataKey", fileSearchSessionDataKey);
                        intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
                        startActivityForResult(intent, DETAILSEARCH);
                        dlg.dismiss();
                    }
                });

    }

    //検索
    private void onClickDetailSearch() {
        FileSearchSession fileSearchSession = FileSearchSession.getInstance();
        Map<String,FileSearchSessionData> fileSearchSessionDataMap = fileSearchSession.getFileSearchSessionDataMap();
        // The dialog starts with the current search string. OK with text stores the new string in
        // the shared session and reloads; empty input keeps the dialog open with a required-field
        // error.
        final FileSearchSessionData ins = fileSearchSessionDataMap.get(fileSearchSessionDataKey);

        //テキストフィールドの生成
        final View inputView = Common.getLayoutInflaterByVersion(this).inflate(R.layout.searchinput_dialog, null);

        //EditTextの設定
        final EditText edt = (EditText) inputView.findViewById(R.id.searchinputdialog_edittext);
        final TextView dialogError = (TextView) inputView.findViewById(R.id.searchinputdialog_textview);

        //テキスト入力フィールドに初期値を設定
        edt.setText(ins.getSearchString());

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.searchinputdialog_searchfile);
        dialog.setView(inputView);
        dialog.setPositiveButton(R.string.ok_msg, null);
        dialog.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        //ダイアログの生成
        final AlertDialog dlg = dialog.create();
        // 表示
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        // サイズ変更
        Common.setWidthOfAlertDialog(dlg);

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 文字数チェック
                        int len = 0;
                        len = edt.getText().toString().length();
                        // Only emptiness is checked, so a keyword made only of spaces is accepted.
                        if (len <= 0) {
                            String errMsg = String.format(getString(R.string.MSG_REQUIRED_ERR), getString(R.string.SUBMSG_KEYWORD_ERR));
                            dialogError.setText(errMsg);
                        } else
                        {
                            ins.setSearchString(edt.getText().toString());
                            // The reload starts before the dialog closes, and its worker thread
                            // reads the new string from the session.
                            getFileInfoWait(null);
                            dlg.dismiss();
                        }
                    }
                });

    }

    /**
     * In grid mode isGroupExpand is sent as it is. In list mode each group's current expanded
     * state is first copied into it, skipping indices past the array's end.
     */
    private void onClickDetailSelect() {
        if (isGrid) {
            // 整理 or 再度編集へ
            Intent intent = new Intent(thisActivity, DeleteSearchFilerActivity.class);
            intent.putExtra("type", mId);
            intent.putExtra("EXPAND", isGroupExpand);
            intent.putExtra("REALFILESDIR", realFilesDir);
            intent.putExtra("CACHEFILESDIR", cacheFilesDir);
            intent.putExtra("fileSearchSessionDataKey", fileSearchSessionDataKey);
            intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
            startActivityForResult(intent, MULTI_DELETE);
        } else {
            if (mGroupIndex != null) {
                for (int i = 0; i < mGroupIndex.length; i++) {
                    if (getExpandableListView().isGroupExpanded(i)) {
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

            // 整理 or 再度編集へ
            Intent intent = new Intent(thisActivity, DeleteSearchFilerActivity.class);
            intent.putExtra("type", mId);
            intent.putExtra("EXPAND", isGroupExpand);
            intent.putExtra("REALFILESDIR", realFilesDir);
            intent.putExtra("CACHEFILESDIR", cacheFilesDir);
            intent.putExtra("fileSearchSessionDataKey", fileSearchSessionDataKey);
            intent.putExtra("PrintPreviewSessionKey", mPrintPreviewSessionKey);
            startActivityForResult(intent, MULTI_DELETE);
        }
    }

    private void onClickDetailSort() {

        // 設定データの読み込み
        final SharedPreferences pref = getSharedPreferences("SharpdeskM",
                Context.MODE_PRIVATE);
        final ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        // テキストフィールドの生成
        final View inputView = Common.getLayoutInflaterByVersion(this).inflate(R.layout.sort_dialog, null);

        final RadioGroup radioGroupSortAscDesc = (RadioGroup) inputView.findViewById(R.id.sortdialog_sortascdescgroup);
        final RadioGroup radioGroupSort = (RadioGroup) inputView.findViewById(R.id.sortdialog_sortgroup);

        //ソート昇順、降順を選択
        if (profileData.getIsSortAsc()) {
            radioGroupSortAscDesc.check(R.id.sortdialog_sortasc);
        } else {
            radioGroupSortAscDesc.check(R.id.sortdialog_sortdesc);
        }

        //ソートを選択
        if (profileData.getSortId() == 1) {
            radioGroupSort.check(R.id.sortdialog_sort1);
        } else if (profileData.getSortId() == 2) {
            radioGroupSort.check(R.id.sortdialog_sort2);
        } else if (profileData.getSortId() == 3) {
            radioGroupSort.check(R.id.sortdialog_sort3);
        } else if (profileData.getSortId() == 4) {
            radioGroupSort.check(R.id.sortdialog_sort4);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.arrangefiler_item6);
        dialog.setView(inputView);
        dialog.setNegativeButton(R.string.sortdialog_negativebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        // OK is a plain builder listener, so the dialog closes on tap. The chosen values go into
        // the fields, are saved to the profile and take effect through a full reload. If no sort
        // button is checked, sortId keeps its earlier value.
        dialog.setPositiveButton(R.string.sortdialog_positivebutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                //昇順降順の状態を保持
                isSortAsc = radioGroupSortAscDesc.getCheckedRadioButtonId() == R.id.sortdialog_sortasc;

                //ソートの種類を保持
                if (radioGroupSort.getCheckedRadioButtonId() == R.id.sortdialog_sort1) {
                    sortId = 1;
                } else if (radioGroupSort.getCheckedRadioButtonId() == R.id.sortdialog_sort2) {
                    sortId = 2;
                } else if (radioGroupSort.getCheckedRadioButtonId() == R.id.sortdialog_sort3) {
                    sortId = 3;
                } else if (radioGroupSort.getCheckedRadioButtonId() == R.id.sortdialog_sort4) {
                    sortId = 4;
                }

                //SharedPreferencesに保存
                profileData.setIsSortAsc(isSortAsc);
                profileData.setSortId(sortId);
                profileData.setProfileData(pref);

                //並び替え
                getFileInfoWait(null);
            }
        });

        //ダイアログの生成
        final AlertDialog dlg = dialog.show();
        dlg.setCanceledOnTouchOutside(false);
        // サイズ変更
        Common.setWidthOfAlertDialog(dlg);
    }


    /**
     * フォルダ名の文字数チェック
     *
     * @param folderName 入力されたフォルダ名
     * @return 0:OK、1以上はエラー
     */
    private int checkFolderName(String folderName) {

        // The checks run in order and the first match wins. Empty gives 1; a character outside the
        // allowed pattern (< > : * ? " / | \x5C \xA5, CR or LF) gives 3; more than 200 as counted
        // by Common.lenUTF8B gives 5; Common.isUsedEmoji gives 103. Anything else gives 0. "a/b"
        // returns 3 even when it is also too long.
        int len = 0;
        int nError = 0;

        len = folderName.length();

        //空:1、使用不可文字:3、長さ超過:5、絵文字:103
        if (len <= 0) {
            nError = 1;
        } else if (len > 0 && !folderName.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
            nError = 3;
        } else if (200 < Common.lenUTF8B(folderName)) {
            nError = 5;
        } else if (len > 0 && Common.isUsedEmoji(folderName)) {
            // Emoji 使用チェック
            nError = 103;
        }

        return nError;
    }


    /**
     * ファイル名の文字数チェック
     *
     * @param fileName 入力されたファイル名
     * @return 0:OK、1以上はエラー
     */
    private int checkFileName(String fileName) {

        // Same rules and codes as checkFolderName; the rename dialog calls it with the base name
        // plus the extension.
        int len = 0;
        int nError = 0;

        len = fileName.length();

        //空:1、使用不可文字:3、長さ超過:5、絵文字:103
        if (len <= 0) {
            nError = 1;
        } else if (len > 0 && !fileName.matches("^[^<>:*?\"/|\\x5C\\xA5\r\n]+$")) {
            nError = 3;
        } else if (200 < Common.lenUTF8B(fileName)) {
            nError = 5;
        } else if (len > 0 && Common.isUsedEmoji(fileName)) {
            // Emoji 使用チェック
            nError = 103;
        }

        return nError;
    }


    /**
     * MULTI_DELETE copies back the EXPAND array from the returned intent. PREVIEW or DETAILSEARCH
     * with RESULT_OK end this screen before any reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 全削除画面から展開index情報を保持
        if (requestCode == MULTI_DELETE) {
            isGroupExpand = data.getBooleanArrayExtra("EXPAND");
        } else if (requestCode == MOVE_SELECT) {

        } else if (requestCode == SINGLE_DELETE) {

        } else  if (requestCode == PREVIEW) {
            // RESULT_OKのときはファイラを閉じる
            if (resultCode == RESULT_OK) {
                finish();
                return;
            }
        } else  if (requestCode == PRINT_PREVIEW) {

        } else if(requestCode == DETAILSEARCH) {
            if (resultCode == RESULT_OK) {
                //再絞り込み終了時は結果を返して画面を閉じる
                setResult(RESULT_OK, getIntent());
                finish();
                return;
            }
        }
        // Every other result, including PREVIEW or DETAILSEARCH without RESULT_OK, reloads through
        // initializeData(null). That re-runs setContentView and the search, and the saved scroll
        // is restored once the search has set the adapter. savedPosition stays -1 until a click
        // or a state save sets it.
        isRestoreScrollPosition = true;
        initializeData(null);

    }

    //for Lifecycle
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Back is acted on at ACTION_UP only, and the down event is consumed by the return below
        // without action. Mode 0 goes to the file print preview, mode 11 to the NFC print preview
        // and every other mode to the top menu, each with CLEAR_TOP and SINGLE_TOP. While the
        // cache pass runs, the navigation waits for it.
        if ((e.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (createStatus != CREATE_STATUS_FINISH) {
                    final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                    pDialog.setMessage(getString(R.string.MSG_WAITING));
                    pDialog.setCancelable(false);
                    pDialog.setCanceledOnTouchOutside(false);
                    pDialog.show();
                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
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
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean b = NFCAcceptedDialogActivity.isDenyNfc();

                            if (b == false) {
                                // NFC受付を拒否
                                NFCAcceptedDialogActivity.setDenyNfc(true);
                            }

                            try {
                                boolean first = true;
                                while (!cancelCreateUnlessFinished()) {
                                    if (first) {
                                        ConvertJpeg.forceClose = true;
                                        first = false;
                                    }
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException ie) {
                                    }
                                }
                            } finally {
                                if (b == false) {
                                    // NFC受付を許可
                                    NFCAcceptedDialogActivity.setDenyNfc(false);
                                }
                            }

                            pDialog.dismiss();
                        }
                    }).start();
                } else {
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
            }
        }

        // Back is consumed here; every other key goes on to the views and the default handling.
        return e.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(e);
    }

    //画面回転時に呼ばれる
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only calls the superclass; the screen is not rebuilt here.
        super.onConfigurationChanged(newConfig);
    }

    // ファイルの管理オプションメニュー
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items FILER_MULTI4 to FILER_MULTI7 from this menu are handled in
        // onOptionsItemSelectedDetail.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.searchfilerlayout, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Common recolours the menu icons before each display; returning true keeps the menu
        // shown.
        Common.setOptionsMenuIconColorWhite(menu);
        return true;
    }

    // ファイルの管理オプションメニューのItem選択時
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // ------------------------------
        // 　事前確認処理
        // ------------------------------
        if (createStatus != CREATE_STATUS_FINISH) {
            // Menu items use the same wait pattern. The method returns true whether the item ran
            // now or later, even for ids that onOptionsItemSelectedDetail ignores.
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // ------------------------------
                    // 詳細処理
                    // ------------------------------
                    onOptionsItemSelectedDetail(item);
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean b = NFCAcceptedDialogActivity.isDenyNfc();

                    if (b == false) {
                        // NFC受付を拒否
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }

                    try {
                        boolean first = true;
                        while (!cancelCreateUnlessFinished()) {
                            if (first) {
                                ConvertJpeg.forceClose = true;
                                first = false;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        if (b == false) {
                            // NFC受付を許可
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }

                    pDialog.dismiss();
                }
            }).start();
        } else {
            // ------------------------------
            // 詳細処理
            // ------------------------------
            onOptionsItemSelectedDetail(item);
        }

        return true;
    }

    /**
     * FILER_MULTI4 runs a new search, 5 refines, 6 re-sorts and 7 toggles between list and grid.
     */
    private void onOptionsItemSelectedDetail(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.FILER_MULTI4://再検索
                onClickDetailSearch();
                break;
            case R.id.FILER_MULTI5://再絞り込み
                onClickDetailDetailSearch();
                break;
            case R.id.FILER_MULTI6://並び替え
                onClickDetailSort();
                break;
            case R.id.FILER_MULTI7://リストとグリッド表示の切り替え
                onClickListGridChange();
                break;
            default:
                break;
        }
    }


    /**
     * Returning false lets the list handle the group tap itself.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                final int groupPosition, long id) {
        return false;
    }


    /**
     * Reads the outer arrays directly: groups come from mGroupIndex and mGoupCount, and children
     * from mChildIndex and mChildCount. An instance therefore matches only the arrays of the load
     * that created it.
     */
    public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {

        /**
         * Stores the context in the outer mContext field, not in the adapter.
         */
        public ExpandableListAddImageAdapter(Context context) {
            super();
            mContext = context;
        }

        /**
         * Returns null, because getChildView builds each row from the outer arrays rather than
         * from child objects.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        /**
         * Not part of the adapter contract. It returns the entry index for a child, the same
         * lookup getChildView uses.
         */
        public int getChildDate(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildDate");
            return mChildIndex[groupPosition][childPosition];
        }

        /**
         * Ids are positions, and hasStableIds returns true, so the list treats a position as the
         * identity of a child.
         */
        public long getChildId(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildId");
            return childPosition;
        }

        /**
         * Inflates a new heading row on every call, sized by the expandablelist_grouphight
         * dimension and coloured with expandable_groupscolor. It returns the groupLayout
         * LinearLayout, which onCreateContextMenu uses to recognise a heading.
         */
        public LinearLayout getGenericView(String title) {
            Log.i(TAG, "getGenericView");
            Resources r = getResources();

            // グループ行のレイアウトパラメータ
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) r.getDimension(R.dimen.expandablelist_grouphight));


            // LayoutInflaterを取り出す処理
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            final int layoutID = R.layout.groups;

            // 上で指定したlayoutを展開
            View contentView = inflater.inflate(layoutID, null);

            LinearLayout textVLayout = (LinearLayout) contentView
                    .findViewById(R.id.groupLayout);
            textVLayout.setGravity(Gravity.CENTER_VERTICAL);

            // タイトル用 View(TextView)
            TextView textView = (TextView) contentView
                    .findViewById(R.id.groupTextView);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

            // Group LinearLayout の背景色
            textVLayout.setBackgroundColor(r
                    .getColor(R.color.expandable_groupscolor));
            // Group LinearLayout のレイアウトパラメータ
            textVLayout.setLayoutParams(layoutParams);

            textView.setText(title);
            return textVLayout;
        }

        // 子View
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given. Every text and tag is set again on each call,
            // because a recycled row may still show another entry.
            Log.i(TAG, "getChildView");
            Bitmap iconBitmap = null;

            if (convertView == null) { // レイアウトがまだ作成されていなければ作成する
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                final int layoutID = R.layout.album_row;

                convertView = inflater.inflate(layoutID, null);
            }

            // Tag情報の取得
            TextView labelC = (TextView) convertView.findViewById(R.id.text1);

            String path = mPath[mChildIndex[groupPosition][childPosition]];
            // The cache path is stored under R.id.path on text1. The context menu handlers and the
            // open methods read it back from there.
            labelC.setTag(R.id.path, path);
            File child = new File(path);

            String name = "";
            String thumbnailPath = "";
            // Folders show the scan directory name and get no thumbnail path; files show the scan
            // file name and get a thumbnail path.
            if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                //ディレクトリだった場合
                name = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(child);
            } else {
                //ファイルだった場合
                name = ScanFileUtil.getScandataFilenameFromCacheDirectory(child);
                thumbnailPath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(child);
            }

            labelC.setText(name);

            TextView updateC = (TextView) convertView.findViewById(R.id.text2);
            updateC.setText(mTime[mChildIndex[groupPosition][childPosition]]);

            TextView tagC = (TextView) convertView.findViewById(R.id.text3);

            // For files, text3 shows the size text and gets an empty tag. For folders it shows
            // nothing but carries TAG_DIR as its tag, which onCreateContextMenu and
            // onContextItemSelectedMove read.
            if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                tagC.setTag(mSize[mChildIndex[groupPosition][childPosition]]);
                tagC.setText("");
            } else {
                tagC.setTag("");
                tagC.setText(mSize[mChildIndex[groupPosition][childPosition]]);
            }

            //Find a ImageView
            ImageView iconI = (ImageView) convertView.findViewById(R.id.rowicon);
            // The icon's tag is the cache path, so the cache thread can find it with
            // findViewWithTag once a thumbnail appears.
            iconI.setTag(path);
            try {
                File svTFile = new File(thumbnailPath);

                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                    iconI.setImageResource(R.drawable.dir);
                } else {
                    // サムネイルの存在確認
                    if (svTFile != null && svTFile.exists()) {
                        iconBitmap = new PictureCtrl().getThumbnailBMP(thumbnailPath);
                    }
                    if (iconBitmap != null) {
                        iconI.setImageBitmap(iconBitmap);
                    } else {
                        // 拡張子に応じてアイコンを変更
                        Common.setFileIcon(iconI, Common.checkFiletype(name));
                    }
                }

            } catch (Exception err) {

            }

            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            // Children per group, as counted by the grouping pass in getFileInfo.
            return mChildCount[groupPosition];
        }

        public Object getGroup(int groupPosition) {
            Log.i(TAG, "getGroup");
            // Returns the index of the group's first entry, whose title getGroupView shows as the
            // heading.
            return mGroupIndex[groupPosition];
        }

        public int getGroupCount() {
            // The group count from the last grouping pass.
            return mGoupCount;
        }

        public long getGroupId(int groupPosition) {
            Log.i(TAG, "getGroupId");
            return groupPosition;
        }

        // 親View
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            Log.i(TAG, "getGroupView");
            // The heading text is the title of the group's first entry. convertView is ignored,
            // and a new row is inflated on each call.
            LinearLayout ll = getGenericView(mTitle[mGroupIndex[groupPosition]]);
            return ll;
        }

        /**
         * Every child can be selected, so child clicks and long presses reach it.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            Log.i(TAG, "isChildSelectable");
            return true;
        }

        public boolean hasStableIds() {
            Log.i(TAG, "hasStableIds");
            return true;
        }

        /**
         * The empty override keeps the list's observer from being registered. Data changes
         * therefore reach the list only through a new adapter, which getFileInfo installs on each
         * load with hits.
         */
        public void registerDataSetObserver(DataSetObserver observer) {

        }

    }

    /**
     * GridAddImageAdapter
     */
    public class GridAddImageAdapter extends BaseAdapter {
        /**
         * Like the list adapter, it stores the context in the outer mContext field.
         */
        public GridAddImageAdapter(Context c) {
            mContext = c;
        }

        /**
         * One cell per entry: mChildCount has length folders + files, even though grid mode fills
         * none of its values.
         */
        public int getCount() {
            return mChildCount.length;
        }

        /**
         * Items and ids are simply positions; getView reads the outer arrays itself.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        //create a new Imageview for each item reference
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binds cells the same way as getChildView, using row 0 of mChildIndex as the identity
            // map from position to entry and album_grid instead of album_row as the layout.
            Log.i(TAG, "getView");
            View v = convertView;
            Bitmap iconBitmap = null;

            if (v == null) { // レイアウトがまだ作成されていなければ作成する
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                final int layoutID = R.layout.album_grid;


                v = inflater.inflate(layoutID, null);
            }

            // Tag情報の取得
            TextView labelC = (TextView) v.findViewById(R.id.text1);
            String path = mPath[mChildIndex[0][position]];
            labelC.setTag(R.id.path, path);
            File child = new File(path);

            String name = "";
            String thumbnailPath = "";
            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                //ディレクトリだった場合
                name = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(child);
            } else {
                //ファイルだった場合
                name = ScanFileUtil.getScandataFilenameFromCacheDirectory(child);
                thumbnailPath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(child);
            }

            labelC.setText(name);

            TextView updateC = (TextView) v.findViewById(R.id.text2);
            updateC.setText(mTime[mChildIndex[0][position]]);

            TextView tagC = (TextView) v.findViewById(R.id.text3);

            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                tagC.setTag(mSize[mChildIndex[0][position]]);
                tagC.setText("");
            } else {
                tagC.setTag("");
                tagC.setText(mSize[mChildIndex[0][position]]);
            }

            //set image based on selected text
            ImageView iconI = (ImageView) v.findViewById(R.id.rowicon);
            iconI.setTag(path);

            try {
                File svTFile = new File(thumbnailPath);

                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                    iconI.setImageResource(R.drawable.dir);
                } else {
                    // サムネイルの存在確認
                    if (svTFile != null && svTFile.exists()) {
                        iconBitmap = new PictureCtrl().getThumbnailBMP(thumbnailPath);
                    }

                    if (iconBitmap != null) {
                        iconI.setImageBitmap(iconBitmap);
                    } else {
                        // 拡張子に応じてアイコンを変更
                        Common.setFileIcon(iconI, Common.checkFiletype(name));
                    }
                }

            } catch (Exception err) {

            }

            return v;
        }
    }
}

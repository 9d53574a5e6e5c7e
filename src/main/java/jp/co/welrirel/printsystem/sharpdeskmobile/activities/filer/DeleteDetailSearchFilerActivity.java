/*
 * Shows the results of a detailed file search as a checkable grid or a grouped expandable list,
 * and lets the user delete, move, print or share the checked entries, or return their check state
 * to the caller. initializeData picks the layout and buttons from the launching Intent and the
 * saved profile. getFileInfoWait then runs getFileInfo on a worker thread. That method searches
 * through a FileControl, posts a UI build that fills the parallel arrays mTitle, mTime, mSize,
 * mPath and the index tables, and starts synchronizeCacheDirectory on another thread. The static
 * createStatus links that sync thread to every user action: an action that arrives while it is not
 * CREATE_STATUS_FINISH first polls cancelCreateUnlessFinished until the sync stops. Check state
 * lives in mChecked; onCheckedChanged writes it from the row checkboxes, and delete and move clear
 * it as they take entries.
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
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSessionData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * 詳細検索の処理で該当ファイルに削除が存在した時の処理
 * 
 */
public class DeleteDetailSearchFilerActivity extends AppCompatActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * デバックタグ
     */
    private static final String TAG = "ADPTER";
    
    /**
     * 親のアクティビティ
     */
    private final Activity thisActivity = this;
    
    /**
     * ハンドラ
     */
    private final Handler mHandler = new Handler();
    
    /**
     * 一つ前のアクティビティから送られたID
     */
    private int mId = -1;
    
    /**
     * トースト
     */
    private Toast toast = null;
    
    /**
     * 作成ステータス:作成作業中
     */
    private final static int CREATE_STATUS_DOING = 1;
    
    /**
     * 作成ステータス:作成作業完了
     */
    private final static int CREATE_STATUS_FINISH = 2;
    
    /**
     * 作成ステータス:作成作業キャンセル
     */
    private final static int CREATE_STATUS_CANCEL = 3;
    
    /**
     * 作成ステータス
     */
    private static int createStatus = CREATE_STATUS_FINISH;

    /**
     * キャッシュ作成が終了していればtrueを返し、終了していなければ中断状態にしてfalseを返す
     */
    private static synchronized boolean cancelCreateUnlessFinished() {
        // The sync thread's final write of CREATE_STATUS_FINISH holds the same class monitor as
        // this check, so a waiter cannot turn FINISH back into CANCEL once the thread has ended.
        // While the status is DOING or already CANCEL, it is set to CREATE_STATUS_CANCEL and false
        // is returned. The sync loops read CANCEL to stop early, and the caller keeps polling.
        if (createStatus == CREATE_STATUS_FINISH) {
            return true;
        }
        createStatus = CREATE_STATUS_CANCEL;
        return false;
    }
    
    /**
     * ファイルコントロールクラス
     */
    private FileControl fs = null;
    
    /**
     * 実ファイルの場所
     */
    private String realFilesDir = PathConstants.DIR_SDCARD_HOME;
    
    /**
     * キャッシュファイルの場所
     */
    private String cacheFilesDir = PathConstants.DIR_SCANDATA;
    
    /**
     * ディレクトリの数
     */
    private int directorySize = 0;
    
    /**
     * 戻り値
     */
    private int progressResult = 0;
    
    /**
     * アダプター
     */
    private ExpandableListAddImageAdapter adapter;
    
    /**
     * コンテキスト
     */
    private Context mContext;

    /**
     * 表示の内容（ディレクトリorファイル）
     */
    private String[] mTitle;
    
    /**
     * タイムスタンプ
     */
    private String[] mTime;
    
    /**
     * ファイルサイズ
     */
    private String[] mSize;
    
    /**
     * ファイルパス
     */
    private String[] mPath;
    
    /**
     * 子パスのインデックス
     */
    private int[][] mChildIndex;
    
    /**
     * 親パスのインデックス
     */
    private int[] mGroupIndex;
    
    /**
     * 子パスの数
     */
    private int[] mChildCount;
    
    /**
     * 親パスの数
     */
    private int mGoupCount;

    /**
     * グループがオープンしているかどうか
     */
    private boolean[] isGroupExpand;
    
    /**
     * チェックの場所
     */
    private boolean[] mChecked;
    
    /**
     * ディレクトリタグ
     */
    private static final String TAG_DIR = "@2";
    
    /**
     * リストコンポーネント
     */
    private ExpandableListView mList;
    
    /**
     * グリッドコンポーネント
     */
    private GridView mGrid;
    

    /**
     * 移動
     */
    private static final int MOVE_SELECT = 8090;

    /**
     * Gridアダプター
     */
    private GridAddImageAdapter adapter_g;
    
    /**
     * プログレスダイアログ
     */
    private ProgressDialog mProgressDialog;

    /**
     * ソートのID
     */
    private int sortId = 1;
    
    /**
     * 昇順が降順か
     */
    private boolean isSortAsc = true;
    
    /**
     * グリッド表示かリスト表示か
     */
    private boolean isGrid = true;

    /**
     * 検索実行SessionKey
     */
    private String fileSearchSessionDataKey = null;

    /**
     * プレビューData操作するキー
     */
    private String mPrintPreviewSessionKey = null;

    /**
     * 初期化処理
     * 
     * @param savedInstanceState
     *            収納データ
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All screen setup lives in initializeData, so onActivityResult and the grid/list toggle
        // can rebuild the screen by calling it again.
        super.onCreate(savedInstanceState);
        // 初期化する
        initializeData();
    }

    /**
     * 初期化する
     */
    private void initializeData() {
    	// 共有プリファレンスを取得する
        SharedPreferences sharedPref = this.getSharedPreferences("SharpdeskM",
                MODE_PRIVATE);
        // Sort order, sort key and grid/list mode come from the profile stored under the
        // profilesearch1st name. onClickListGridChange writes the same profile back when the view
        // is toggled.
        ProfileData mProfileData = new ProfileData(sharedPref, getString(R.string.profilesearch1st));
        isSortAsc = mProfileData.getIsSortAsc();
        sortId = mProfileData.getSortId();
        isGrid = mProfileData.getIsGrid();
        // The layout must be chosen before any findViewById call, because every later lookup
        // (buttons, grid or list, path label) depends on it. Calling this method again replaces
        // the whole view tree.
        if (isGrid) {
            setContentView(R.layout.filergridlayout);    // グリッドレイアウト
        } else {
            setContentView(R.layout.filerlayout);
            ExpandableListView lv = findViewById(R.id.list);
            // The default group indicator is hidden; groups are kept open anyway by the collapse
            // listener set in getFileInfo.
            lv.setGroupIndicator(null);
        }
        
        // SDカードにアクセス可能か
        if (SaveDomainData.getIsFilerSdCardDirectory(sharedPref)) {
            // When storage is set to the SD card and no card is present, the screen closes at once
            // with RESULT_CANCELED. On the first pass mChecked is still null, so the EXPAND extra
            // carries null in that case.
            if (!Common.isExistsSDCard()) {
                // SDカードがない場合、チェック状態を返して終了する
                Intent resultIt = getIntent();
                resultIt.putExtra("EXPAND", mChecked);
                setResult(RESULT_CANCELED, resultIt);
                finish();
                return;
            }
        }
        Intent intent = getIntent();
        // If the type extra is missing, the value 4 is used. That value takes the final else
        // branch below, which shows the delete and move buttons.
        mId = intent.getIntExtra("type", 4);
        realFilesDir = intent.getStringExtra("REALFILESDIR");
        cacheFilesDir = intent.getStringExtra("CACHEFILESDIR");
        fileSearchSessionDataKey = intent
                .getStringExtra("fileSearchSessionDataKey");
        // When renew is true, getFileInfo replaces this array. Otherwise the caller-supplied array
        // is used as it is and must have a slot for every entry index written later.
        isGroupExpand = intent.getBooleanArrayExtra("EXPAND");
        mPrintPreviewSessionKey = intent
                .getStringExtra("PrintPreviewSessionKey");
        // RESULT_OK is set up front, so a later finish() without an explicit result reports OK.
        setResult(RESULT_OK);
        findViewById(R.id.ARRANGE_MULTI2).setOnClickListener(this);
        findViewById(R.id.ARRANGE_MULTI2).setVisibility(View.VISIBLE);
        findViewById(R.id.ArrangeSpacer2).setVisibility(View.VISIBLE);
        // For types 1 and 2, only the fourth button is added, with the sendexternalsite icon;
        // onClickDetail routes it to onClickShare. Types 0 and 11 route the same button to
        // onClickPrint. Every other type gets the delete and move buttons instead. The complete
        // button (ARRANGE_MULTI2) is wired for all types.
        if (mId == 1 || mId == 2) {
            findViewById(R.id.ARRANGE_MULTI4).setOnClickListener(this);
            findViewById(R.id.ARRANGE_MULTI4).setVisibility(View.VISIBLE);
            findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
            // アイコンの変更
            Button btn4_icon_only = findViewById(R.id.ARRANGE_MULTI4);
            // Putting the drawable in the top slot draws the icon above the button text.
            btn4_icon_only.setCompoundDrawablesWithIntrinsicBounds(0,
                    R.drawable.sendexternalsite, 0, 0);
        } else if (mId == 0 || mId == 11) {
            findViewById(R.id.ARRANGE_MULTI4).setOnClickListener(this);
            findViewById(R.id.ARRANGE_MULTI4).setVisibility(View.VISIBLE);
            findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ARRANGE_MULTI1).setOnClickListener(this);
            findViewById(R.id.ARRANGE_MULTI3).setOnClickListener(this);
            findViewById(R.id.ARRANGE_MULTI1).setVisibility(View.VISIBLE);
            findViewById(R.id.ARRANGE_MULTI3).setVisibility(View.VISIBLE);
            findViewById(R.id.ArrangeSpacer1).setVisibility(View.VISIBLE);
            findViewById(R.id.ArrangeSpacer3).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.ArrangeSpacer5).setVisibility(View.VISIBLE);

        // 縦スクロールのメニューの上のスペーサーの表示
        findViewById(R.id.filelayout_scrollmenueTopSpacer).setVisibility(View.VISIBLE);
        // With names enabled, each button gets its label, and the fourth reads as print for types
        // 0 and 11 and as the preview_appli_item1 text otherwise. With names disabled, all four
        // lose their text and get a fixed height of 50 pixels.
        if (mProfileData.getshowButtonName()) {
            // ボタン表示
            // 削除
            Button btn_r = findViewById(R.id.ARRANGE_MULTI1);
            btn_r.setText(R.string.multi_arrangefiler_item1);
            // 完了
            Button btn_k = findViewById(R.id.ARRANGE_MULTI2);
            btn_k.setText(R.string.multi_arrangefiler_item2);
            // 移動
            Button btn_s = findViewById(R.id.ARRANGE_MULTI3);
            btn_s.setText(R.string.multi_arrangefiler_item3);
            // 印刷または共有
            if (mId == 0
                    || mId == 11) {
                Button btn4 = findViewById(R.id.ARRANGE_MULTI4);
                btn4.setText(R.string.arrangefiler_item1);
            } else {
                Button btn4 = findViewById(R.id.ARRANGE_MULTI4);
                btn4.setText(R.string.preview_appli_item1);
            }

        } else {
            ((Button) findViewById(R.id.ARRANGE_MULTI1)).setText("");
            ((Button) findViewById(R.id.ARRANGE_MULTI2)).setText("");
            ((Button) findViewById(R.id.ARRANGE_MULTI3)).setText("");
            ((Button) findViewById(R.id.ARRANGE_MULTI4)).setText("");
            ((Button) findViewById(R.id.ARRANGE_MULTI1)).setHeight(50);
            ((Button) findViewById(R.id.ARRANGE_MULTI2)).setHeight(50);
            ((Button) findViewById(R.id.ARRANGE_MULTI3)).setHeight(50);
            ((Button) findViewById(R.id.ARRANGE_MULTI4)).setHeight(50);
        }
        // 印刷・共有のモードではグループの開閉状態を初期化する
        if(mId == 0 || mId == 1 || mId == 2 || mId == 11) {
        	// For types 0, 1, 2 and 11, renew is true, so getFileInfo rebuilds isGroupExpand and
        	// opens every group. Other types keep the expand state passed in through the EXPAND
        	// extra.
        	getFileInfoWait(true);
        } else {
        	getFileInfoWait(false);
        }
    }
    
    /**
     * 実ファイルとCacheデータを同期化する処理
     */
    private void synchronizeCacheDirectory() {
    	// 実ファイルとScandataを同期化する
        final Thread th = new Thread(new Runnable() {
            // Started at the end of getFileInfo, this thread reconciles the cache tree under
            // cacheFilesDir with the changes fs reported. It first removes cache entries for
            // deleted files, then those for deleted folders, then prepares content for each added
            // entry and posts thumbnail updates to the UI thread. It sets createStatus to DOING on
            // entry, which makes dispatchKeyEvent, onClickSub and onOptionsItemSelected wait
            // before acting.
            @Override
            public void run() {
                // ステータスの設定
                createStatus = CREATE_STATUS_DOING;
                // 追加ファイル
                final List<String> addFileList = fs.getAddFileList();
                // Added entries are processed in ascending String order. compareTo compares char
                // codes, so for example '/s/B' comes before '/s/a'.
                Collections.sort(addFileList, new Comparator<String>() {
                    @Override
                    public int compare(final String object1, final String object2) {
                        return object1.compareTo(object2);
                    }
                });
                // キャッシュファイルの場所を取得する。
                String fullPath_scandata = cacheFilesDir;
                // 末尾が区切り文字なら付けない。違うなら付ける
                if(!fullPath_scandata.endsWith(File.separator)) {
                	fullPath_scandata += File.separator;
                }
                // scandataの削除（削除されたファイルの一覧)を行う｡
                List<String> mDelFileList = fs.getDelFileList();
                // CREATE_STATUS_CANCEL is checked before each deletion, so a waiting caller stops
                // the thread between items. A failed deletion is skipped rather than ending the
                // loop.
                for (String path : mDelFileList) {
                    // スレッド内から停止した場合、処理を停止する。
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    // 例外サポート
                    try {
                        File del = new File(fullPath_scandata + path);
                        FileControl.delete(del);
                    } catch (Exception ex_) {
                        // 失敗しても次へ
                    }
                }
                // Folder entries are removed after file entries, with the same cancel check and
                // the same skip-on-failure rule.
                List<String> mDelDirList = fs.getDelDirList();
                for (String path : mDelDirList) {
                    // スレッド内から停止した場合、処理を停止する。
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }
                    // 例外サポート
                    try {
                        File del = new File(fullPath_scandata + path);
                        FileControl.delete(del);
                    } catch (Exception ex_) {
                        // 失敗しても次へ
                    }

                }

                // Added entries are used as full paths without the cacheFilesDir prefix. Only
                // existing directories are processed; regular files and missing paths are skipped.
                for (String cacheDirectoryName : addFileList) {
                    // スレッド内から停止した場合、処理を停止する。
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        break;
                    }

                    File cacheDirectory = new File(cacheDirectoryName);

                    // キャッシュディレクトリが存在し、ファイルでない場合のみ処理する
                    if (cacheDirectory.exists()) {

                        if (!cacheDirectory.isFile()) {

                            // 変換対象のファイルを取得する
                            int[]copyDone =new int[1];
                            copyDone[0] = 0;
                            // The scan data file is derived from the cache directory and handed to
                            // FileControl.createTemp together with that directory. copyDone is a
                            // one-element array starting at 0. A null return skips both the type
                            // check and the update-date step.
                            File scandataFile = new File(ScanFileUtil
                                    .getScandataFilepathFromCacheDirectory(cacheDirectory));
                            String path = FileControl.createTemp(scandataFile,false,false,cacheDirectory.getAbsolutePath(),thisActivity,copyDone,false,true);
                            // 一時ファイルが作成された場合
                            if ( path != null) {
                            	try {
                            		// Only a JPEG result from createTemp is kept; any other type
                            		// is deleted. After that, the update-date file is written for
                            		// the scan data file into the cache directory.
                            		if ( Common.checkFiletype(path) != Common.FILE_TYPE.JPEG) {
                            			// JPEGならそのまま。そうでないなら削除
                            			FileControl.delete(new File(path));
                            		}
                            		
                            		// 更新日ファイル作成
                            		FileControl.createUpdatedateFile(scandataFile, cacheDirectory);
                                } catch (Exception e) {
                                    // 失敗しても処理続行
                                }
                            }
                            // サムネイルの変更
                            // 例外サポート
                            try {
                                // キャッシュディレクトリからサムネールファイルを取得する
                                File file = new File(ScanFileUtil
                                        .getThumbnailFilepathFromCacheDirectory(cacheDirectory));
                                // サムネールが存在している場合のみ処理する
                                if (file.exists()) {
                                    // メインスレッドでサムネールの表示を変更する
                                    mHandler.post(new Runnable() {
                                        // ImageView lookups must run on the UI thread, so this
                                        // Runnable goes through mHandler. findViewWithTag matches
                                        // the icon whose tag equals the added path. Both adapters
                                        // tag icons with their mPath entry, so only rows attached
                                        // to the view tree with an identical path string are
                                        // updated.
                                        @Override
                                        public void run() {
                                            ImageView iv = null;
                                            //Grid表示か
                                            if(isGrid) {
                                                // isGrid is read when the Runnable runs, not when it
                                                // was posted, so the view that is searched follows
                                                // the current mode.
                                                iv = (ImageView) mGrid.findViewWithTag(cacheDirectoryName);
                                            } else {
                                                iv = (ImageView) mList.findViewWithTag(cacheDirectoryName);
                                            }
                                            if (iv != null) {
                                                PictureCtrl pc = new PictureCtrl();
                                                // キャッシュディレクトリからサムネールファイルを取得する
                                                Bitmap bmp = pc.getThumbnailBMP(ScanFileUtil
                                                        .getThumbnailFilepathFromCacheDirectory(cacheDirectory));
                                                // 取得したサムネールが存在している場合
                                                if (bmp != null) {
                                                    iv.setImageBitmap(bmp);
                                                }
                                                // 取得したサムネールが存在していない場合
                                                else {
                                                    // スキャンデータのファイル名を取得する
                                                    Common.FILE_TYPE type = Common
                                                            .checkFiletype(ScanFileUtil
                                                                    .getScandataFilenameFromCacheDirectory(cacheDirectory));
                                                    // JPEGの場合
                                                    if (type == Common.FILE_TYPE.JPEG) {
                                                        iv.setImageResource(R.drawable.jpg);
                                                    }
                                                    // PDFの場合
                                                    else if (type == Common.FILE_TYPE.PDF) {
                                                        iv.setImageResource(R.drawable.pdf);
                                                    }
                                                    // TIFFの場合
                                                    else if (type == Common.FILE_TYPE.TIFF) {
                                                        iv.setImageResource(R.drawable.tiff);
                                                    }
                                                    // PNGの場合
                                                    else if (type == Common.FILE_TYPE.PNG) {
                                                        iv.setImageResource(R.drawable.png);
                                                    }
                                                    else if (type == Common.FILE_TYPE.WORD) {
                                                        iv.setImageResource(R.drawable.docx);
                                                    }
                                                    else if (type == Common.FILE_TYPE.EXCEL) {
                                                        iv.setImageResource(R.drawable.xlsx);
                                                    }
                                                    else if (type == Common.FILE_TYPE.POWERPOINT) {
                                                        iv.setImageResource(R.drawable.pptx);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // 失敗しても処理を継続する
                            }
                        }
                    }
                }
                // ステータスの設定
                synchronized (DeleteDetailSearchFilerActivity.class) {
                    // This write is what ends the waiters' polling loops, and it runs both when
                    // the thread completes and when it breaks out on CANCEL. Right after it,
                    // ConvertJpeg.forceClose, which a waiter may have set, is cleared for later
                    // conversions.
                    createStatus = CREATE_STATUS_FINISH;
                }
                // スレッドからの強制終了をfalseに戻す。
                ConvertJpeg.forceClose = false;
            }
        });
        // The thread is not joined; other code learns that it has ended only through createStatus.
        th.start();
    }
    
    /**
     * ファイル情報を取得するまで待つ
     * @param renew ：グループのクローズを初期化する
     */
    private void getFileInfoWait(final boolean renew) {
        // Shows a non-cancelable wait dialog and runs getFileInfo on a worker thread, which
        // dismisses the dialog when the search returns. The dismiss listener then reports any
        // entries fs could not add.
        final ProgressDialog pDialog = new ProgressDialog(DeleteDetailSearchFilerActivity.this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        // The listener reads fs, which getFileInfo assigns on the worker thread. It shows the
        // MSG_DONOTVIEW_FILE toast when getAddFailFileList is non-empty.
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // 表示ができないファイルがあるか
                if (fs != null) {
                    List<String> mFailList = fs.getAddFailFileList();
                    if (mFailList != null && mFailList.size() > 0) {
                        // 表示不可メッセージを表示する
                        toast = Toast.makeText(
                                thisActivity,
                                getString(R.string.MSG_DONOTVIEW_FILE,
                                        getString(R.string.filename_title)), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // NFC handling is denied while the work runs. The finally block restores the flag
                // only if this thread was the one that set it, so a deny already held by someone
                // else stays in place.
                boolean bIsDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!bIsDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    // メッセージを表示するためにスリープさせる
                    try {
                		// The 500 ms pause gives the wait dialog time to appear before the search
                		// starts; an interrupt simply shortens the pause.
                		Thread.sleep(500L);    // 0.5秒
                	} catch (InterruptedException e) {
                    }
                    // すべてのファイル情報を取得する
                    getFileInfo(renew);
                } finally {
                    if (!bIsDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                // Dismissing here triggers the failed-file toast listener registered above.
                pDialog.dismiss();
            }
        });
        th.start();    
    }

    /**
     * ファイル情報を取得する
     * 
     * @param renew ：グループのクローズを初期化する
     */
    private void getFileInfo(final boolean renew) {
        // 共有プリファレンスを取得する
        SharedPreferences sharedPref = this
                .getSharedPreferences("SharpdeskM", MODE_PRIVATE);

        // 検索条件を取得する
        FileSearchSession fs_filer = FileSearchSession.getInstance();
        // Runs on the getFileInfoWait worker thread. The search conditions come from the session
        // map entry under fileSearchSessionDataKey. If there is no entry, ins is null, the first
        // getter call in the search arguments throws inside the try below, and the screen
        // finishes.
        final FileSearchSessionData ins = fs_filer.getFileSearchSessionDataMap().get(
                fileSearchSessionDataKey);

        // ＜ライブラリの使い方＞
        // HOMEはディレクトリを作成出来るディレクトリを渡す
        // XXXX.dataが作成されるフォルダを渡す
        final String fullPathHome;
        // The storage setting chooses three things: the home directory used to shorten
        // realFilesDir for the path label, the scan data root given to FileControl, and the prefix
        // text shown before the path.
        String fullPathScan;
        final String baseFilePath;
        // SDカードにアクセス可能か
        if (SaveDomainData.getIsFilerSdCardDirectory(sharedPref)) {
            // ORIGINAL
            fullPathHome = PathConstants.DIR_SDCARD_HOME;
            fullPathScan = PathConstants.DIR_SCANDATA;
            baseFilePath = getString(R.string.filepathprefix_sdcard) + " ";
        } else {
            // INNER
            fullPathHome = PathConstants.DIR_INNER_HOME;
            fullPathScan = PathConstants.DIR_SCANDATA_INNER;
            baseFilePath = getString(R.string.filepathprefix_inner) + " ";
        }

        // インスタンス化
        fs = new FileControl(fullPathScan);
        // 拡張子を改めて設定する
        fs.setExtension(getString(R.string.unit_byte),
                getString(R.string.unit_kb),
                getString(R.string.unit_mb),
                getString(R.string.unit_gb));
        // If the search throws, finish() is requested and the rest of this method is skipped.
        try {
            // Each filter flag from the session is passed through unchanged. The results are read
            // back from fs afterwards through getNowDirList, getListSize2 and the add/delete
            // lists.
            fs.fileSearchFilter(realFilesDir, cacheFilesDir,
                    ins.getSearchString(), ins.getIncludeSubFolder(), ins.getFilterFolder(),
                    ins.getFilterPdf(), ins.getFilterTiff(), ins.getFilterImage(), ins.getFilterOffice());
        } catch (Exception e) {
            // ファイルが検索できなかったケース
            finish();
            return;
        }

        // Sorts the directory list in place by its last path component only. For example, when
        // ascending, '/a/zeta' comes after '/b/alpha'. The descending comparator returns the
        // inverse sign and returns 0 for equal names.
        if (isSortAsc) {
            // ソート
            Collections.sort(fs.getNowDirList(),
                    new Comparator<String>() {
                        @Override
                        public int compare(String s, String t) {
                            File fileS = new File(s);
                            File fileT = new File(t);
                            return fileS.getName().compareTo(fileT.getName());
                        }
                    });
        } else {
            // ソート 逆順
            Collections.sort(fs.getNowDirList(),
                    new Comparator<String>() {
                        @Override
                        public int compare(String s, String t) {
                            File fileS = new File(s);
                            File fileT = new File(t);
                            if (fileS.getName().compareTo(fileT.getName()) < 0) {
                                return 1;
                            } else if (fileS.getName().compareTo(fileT.getName()) > 0) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
        }

        // 印刷・共有のモードではディレクトリを表示しない
        if (!(mId == 0 || mId == 1
                || mId == 2 || mId == 11)) {
            // For print and share types (0, 1, 2, 11), directories are left out by setting
            // directorySize to 0, so the arrays hold only the fs.getListSize2() file entries.
            directorySize = fs.getNowDirList().size();
        } else {
            directorySize = 0;
        }
        final int size = fs.getListSize2();

        // Everything that touches views or the display arrays runs in this Runnable on the UI
        // thread. synchronizeCacheDirectory is started right after posting, so the sync thread can
        // run before, during or after this build.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The title gets the search string wrapped in double quotes and the total count.
                // For example, searching abc with 2 folders and 5 files passes "abc" and 7 to the
                // format.
                int size2 = size;
                // タイトルの表示
                setTitle(String.format(getString(R.string.search_title),
                        ("\"" + ins.getSearchString() + "\""),
                        directorySize + size));

                // 該当なしの場合は一覧を非表示にして終了する
                if (directorySize + size2 == 0) {
                    // With no results, the list or grid is hidden and no arrays or adapters are
                    // created. mChecked stays as it was; on first load it is null, so the action
                    // buttons show their nothing-selected alerts.
                    if (isGrid) {
                        findViewById(R.id.grid).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.list).setVisibility(View.INVISIBLE);
                    }
                    return;
                }
                if (isGrid) {
                    findViewById(R.id.grid).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.list).setVisibility(View.VISIBLE);
                }

                // 配列の初期化
                mTitle = new String[directorySize + size2];
                mTime = new String[directorySize + size2];
                mSize = new String[directorySize + size2];
                mPath = new String[directorySize + size2];
                
                mChildIndex = new int[directorySize + size2][directorySize + size2];
                mGroupIndex = new int[directorySize + size2];
                mChildCount = new int[directorySize + size2];
                mChecked = new boolean[directorySize + size2];

                // 再更新時のみ初期化する
                if(renew) {
                    // With renew, the expand state from the Intent is discarded and a fresh array
                    // of n falses is made; the loops below then set its flags.
                    isGroupExpand = new boolean[directorySize + size2];
                }

                // ホームディレクトリからの相対パスを表示する
                String StrSabfile = realFilesDir.substring(fullPathHome.length());
                String StrZentai_fname = "";

                // 場所の表示の最初は"/"とする。
                if (!StrSabfile.startsWith("/")) {
                    StrZentai_fname = "/" + StrSabfile;
                } else {
                    StrZentai_fname = StrSabfile;
                }
                // 場所を示す
                TextView tErr = findViewById(R.id.FilerPath);
                tErr.setText(baseFilePath + StrZentai_fname);
                // 全てのディレクトリが先に表示されます。
                for (int i = 0; i < directorySize; i++) {

                    // Directories fill the first directorySize slots in the sorted order of
                    // fs.getNowDirList(), all under the SUBMSG_FOLDER title with an empty time.
                    // Their mSize slot holds the TAG_DIR marker, which later code uses to tell
                    // folders from files.
                    mTitle[i] = getString(R.string.SUBMSG_FOLDER);
                    mTime[i] = "";
                    mPath[i] = fs.getNowDirList().get(i);
                    mSize[i] = TAG_DIR;
                }

                // 検索後のファイルリストをソートして配列に設定する
                FileSortUtil.fileSortResult(directorySize, size2, fs,
                        mTitle, mTime, mPath, mSize, sortId, isSortAsc, thisActivity);

                // ソート後の番号
                int index = 0;
                // FileSortUtil.fileSortResult fills the slots from directorySize onward, using
                // sortId and isSortAsc. The list grouping below depends on entries with equal
                // titles being adjacent after that call.
                String str_aiu = "";
                int len = mTitle.length;
                Log.d("FILER", "len :" + String.valueOf(len));
                
                if(isGrid) {
                    //二次配列は一次元配列と見なして使用する。
                    for (int i = 0; i < len; i++) {
                        // In grid mode, row 0 of mChildIndex is used as a flat identity map from
                        // position i to entry i; GridAddImageAdapter.getView reads it.
                        mChildIndex[0][index] = i;
                        index++;
                    }
                    adapter_g = new GridAddImageAdapter(thisActivity);
                    mGrid = findViewById(R.id.grid);
                    mGrid.setAdapter(adapter_g);
                    // Tapping a cell flips its checkbox based on mChecked, and the checkbox's
                    // listener, onCheckedChanged, writes the new state back into mChecked.
                    mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            CheckBox checkBox = view.findViewById(R.id.checkbox);
                            // チェックがついていたなら外す
                            if (mChecked[mChildIndex[0][position]]) {
                                checkBox.setChecked(false);
                            }else {
                                checkBox.setChecked(true);
                            }
                            
                        }
                    });
                    //グループ設定しない
                    for (int i2 = 0; i2 < isGroupExpand.length; i2++) {
                        //再更新の場合は初期化する。
                        if(renew) {
                            // Grid mode has no groups, but isGroupExpand is still filled with
                            // true. The second loop writes mGroupIndex.length (n) slots, so an
                            // array supplied by the caller must be at least that long.
                            isGroupExpand[i2] = true;
                        }
                    }
                    for (int i = 0; i < mGroupIndex.length; i++) {
                        isGroupExpand[i] = true;
                    }
                    
                } else {
                    // 進行中カウント
                    int cnt_ = 0;
                    // Walks the sorted titles once. A new group starts at each title that differs,
                    // ignoring case, from the previous group's title, and the equal titles that
                    // follow become its children. For example, titles [F, F, a, A, b] give
                    // mGroupIndex [0, 2, 4], mChildIndex rows [0,1], [2,3], [4], mChildCount [2,
                    // 2, 1] and mGoupCount 3.
                    while (cnt_ < len) {
                        String str_title = mTitle[cnt_];
                        // 比較（違う場合）
                        if (!str_title.equalsIgnoreCase(str_aiu)) {
                            // 異なるタイトル
                            str_aiu = mTitle[cnt_];
                            // 親
                            mGroupIndex[index] = cnt_;
                            // ----------------------------------------------
                            // 1組
                            Log.d("FILE", "TIME:" + str_aiu + "***** cnt:  +++++++++++++++++++++++++++++++++++++++++");
                            // The inner loop stops at the end of the arrays or at the first
                            // differing title, which leaves cnt_ on the first entry of the next
                            // group.
                            int cnt2 = 0;
                            while (true) {
                                if (mTitle[cnt_].equalsIgnoreCase(str_aiu)) {
                                    // タイトルが同じなら子供
                                    mChildIndex[index][cnt2] = cnt_;
                                    Log.d("VIEW", "i:" + index + ", j:" + cnt2 + " cnt:" + cnt_);
                                    cnt2++;
                                    // 子供の数
                                    mChildCount[index] = cnt2;
                                    // 番号を進める
                                    cnt_++;
                                    // 最後ならループを抜ける
                                    if (cnt_ >= len) {
                                        break;
                                    }
                                    Log.d("FILER", "IN :" + String.valueOf(cnt_));
                                    // 親のタグと違うならループを抜ける
                                } else {
                                    break;
                                }
                            }
                            // ----------------------------------------------
                            // 親の数
                            mGoupCount = index + 1;
                            // 親の番号
                            index++;
                            Log.d("FILE", "<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>");
                            // 比較（同じ場合）
                        } else {
                            break;
                        }
                    }
                    //初期化する
                    adapter = new ExpandableListAddImageAdapter(thisActivity);
                    // A fresh adapter is set on every build. registerDataSetObserver is overridden
                    // to do nothing, so the view sees changed data only when a new adapter is set
                    // like this.
                    mList = findViewById(R.id.list);
                    mList.setAdapter(adapter);
                    // Any collapse is undone immediately, so groups stay expanded.
                    mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                        @Override
                        public void onGroupCollapse(int groupPosition) {
                            mList.expandGroup(groupPosition);
                        }
                    });
                    // Tapping a child row flips its checkbox based on mChecked, and
                    // onCheckedChanged records the result. Returning false leaves the click
                    // unconsumed.
                    mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View view,
                                int groupPosition, int childPosition, long id) {
                            CheckBox checkbox = view.findViewById(R.id.checkbox);
                            // チェックがついていたなら外す
                            if (mChecked[mChildIndex[groupPosition][childPosition]]) {
                                checkbox.setChecked(false);
                            }else {
                                checkbox.setChecked(true);
                            }
                            return false;
                        }
                    });
                    //初期化する
                    for (int i2 = 0; i2 < isGroupExpand.length; i2++) {
                        //再更新の場合は初期化する。
                        if(renew) {
                            isGroupExpand[i2] = true;
                        }
                        //開いた状態のグループを展開する
                        if (isGroupExpand[i2]) {
                            // A group is expanded when its flag is true; with renew, every flag
                            // was set to true just above.
                            ExpandableListView elv = findViewById(R.id.list);
                            elv.expandGroup(i2);
                        }
                    }
                    
                }
                
            }
        });
        
        // 実ファイルとキャッシュの同期を取る
        synchronizeCacheDirectory();

    }

    /**
     * チェックが変更した時のイベント
     * 
     * @param buttonView
     *            ボタンビュー
     * @param isChecked
     *            チェック判定
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox carries its entry index as a String under the R.id.checked tag, which both
        // adapters set; checkboxes without that tag are ignored. The adapters set the tag before
        // calling setChecked. When a recycled row is rebound, the callback fired by setChecked
        // therefore writes the row's own state into its own slot, not into the previous row's.
        Log.i(TAG, "onCheckedChanged");
        String str = (String) buttonView.getTag(R.id.checked);
        if (str != null) {
            mChecked[Integer.parseInt(str)] = isChecked;
        }
        if (isChecked) {
            Log.i("FILE", "*****************************: " + str);
        } else {
            Log.i("FILE", "-----------------------------: " + str);
        }
    }

    /**
     * アクティビティの結果を取得する
     * 
     * @param requestCode
     *            リクエストコード
     * @param resultCode
     *            結果コード
     * @param data
     *            データ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only MOVE_SELECT results are handled. On success, the screen closes with RESULT_OK and
        // isGroupExpand under EXPAND. On any other result, initializeData rebuilds the screen and
        // re-runs the search, which also recreates mChecked after onClickMove cleared it.
        switch (requestCode) {
        // 移動
        case MOVE_SELECT:
            if (resultCode == RESULT_OK) {
                Intent resultIt = getIntent();
                resultIt.putExtra("EXPAND", isGroupExpand);
                setResult(RESULT_OK, resultIt);
                finish();
            } else // 失敗
            {
                // 初期化する
                initializeData();
            }
            break;
        }
    }
    
    /**
     * 戻るボタンの処理
     * @param event イベントの結果
     * @return イベント
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled here. ACTION_DOWN is consumed. On ACTION_UP, the target is chosen by
        // mId: V2FilePrintPreviewActivity for 0, V2NfcFilePrintPreviewActivity for 11,
        // TopMenueActivity otherwise. It is started with CLEAR_TOP and SINGLE_TOP, so if the
        // target is already in the task it is brought back and the activities above it, this one
        // included, are finished. finish() is not called here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // 戻るボタン
            if (event.getAction() == KeyEvent.ACTION_UP) {
                //同期化処理中なら停止を待ってから戻る
                if(createStatus != CREATE_STATUS_FINISH){
                    // ProgressDialogの表示
                    final ProgressDialog pDialog = new ProgressDialog(thisActivity);
                    // While the sync thread is still running, navigation waits. A worker polls
                    // cancelCreateUnlessFinished every 500 ms, sets ConvertJpeg.forceClose on the
                    // first failed poll only, and dismisses the dialog once the thread has
                    // finished. The dismiss listener then navigates.
                    pDialog.setMessage(getString(R.string.MSG_WAITING));
                    pDialog.setCancelable(false);
                    pDialog.setCanceledOnTouchOutside(false);
                    pDialog.show();
                    
                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            // 一つ前の画面に戻る処理 
                            if (mId == 0) {
                                Intent intent = new Intent(thisActivity,
                                        V2FilePrintPreviewActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else if (mId == 11) {
                                Intent intent = new Intent(thisActivity,
                                        V2NfcFilePrintPreviewActivity.class);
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

                    final Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Uses the same NFC deny-and-restore rule as getFileInfoWait: the flag
                            // is cleared only if this thread set it.
                            boolean bIsDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                            if (!bIsDenyNfc) {
                                NFCAcceptedDialogActivity.setDenyNfc(true);
                            }
                            try {
                                // 同期化スレッド処理を停止させる。
                                boolean once = true;
                                // The loop ends only after synchronizeCacheDirectory writes
                                // CREATE_STATUS_FINISH; each false return re-marks the status as
                                // CANCEL for the sync loops.
                                while (!cancelCreateUnlessFinished()) {
                                    // スレッド内へ停止を知らせる。
                                    // スレッド内でそのフラグをもとにキャンセルを行う。
                                    // デコーダへキャンセルを知らせる。一度だけ実施する。
                                    if(once) {
                                        ConvertJpeg.forceClose = true;
                                        once = false;
                                    }
                                    // スリープ
                                    try {
                                        Thread.sleep(500L);
                                    } catch (InterruptedException e) {
                                    }
                                }
                            } finally {
                                if (!bIsDenyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(false);
                                }
                            }
                            pDialog.dismiss();
                        }
                    });
                    th.start();
                } else {
                    // 一つ前の画面に戻る処理 
                    if (mId == 0) {
                        // No sync is running, so navigation happens at once, with the same targets
                        // as the waiting path.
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
                // ACTION_UP returns false without calling super, so the press does not fall
                // through to the default back handling.
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Consuming ACTION_DOWN keeps the default back handling from starting on the
                // press.
                return true;
            }
        }
        // スーパークラスを呼ぶ
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * メニューボタンの処理
     * @param arg0 ビュー
     */
    @Override
    public void onClick(View arg0) {
        // The four action buttons are made unclickable before the action. After onClickSub
        // returns, they are handed to Common.setClickableTrueDelay. onClickSub may only schedule
        // the work and return at once.
        List<View> views = Common.getViewsAndSetClickableFalse(this, new Integer[] {
                R.id.ARRANGE_MULTI1,
                R.id.ARRANGE_MULTI3,
                R.id.ARRANGE_MULTI4,
                R.id.ARRANGE_MULTI2
        });
        onClickSub(arg0);
        Common.setClickableTrueDelay(views);
    }

    /**
     * クリックのサブ処理
     * @param lv リストビュー
     */
    private void onClickSub(final View lv) {
        //スレッド処理中なら停止を待ってから処理する
        if(createStatus != CREATE_STATUS_FINISH){
            // ProgressDialogの表示
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            // Uses the same wait-for-sync pattern as the back key. The click is deferred to the
            // dialog's dismiss listener, which calls onClickDetail once the sync thread has
            // stopped.
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    onClickDetail(lv);
                }
            });
            final Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean bIsDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!bIsDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        // 同期化スレッド処理を停止させる。
                        boolean once = true;
                        while (!cancelCreateUnlessFinished()) {
                            // スレッド内へ停止を知らせる。
                            // スレッド内でそのフラグをもとにキャンセルを行う。
                            // デコーダへキャンセルを知らせる。一度だけ実施する。
                            if(once) {
                                ConvertJpeg.forceClose = true;
                                once = false;
                            }
                            // スリープ
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        if (!bIsDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    pDialog.dismiss();
                }
            });
            th.start();
        } else {
            // With no sync running, the action runs directly on the UI thread.
            onClickDetail(lv);
        }
    }
   
    /**
     * クリックの処理
     * 
     * @param lv
     *            リストビュー
     */
    private void onClickDetail(View lv) {
        // Dispatches by button id. The fourth button prints for types 0 and 11 and shares for
        // every other type; initializeData sets its click listener only for types 0, 1, 2 and 11.
        switch (lv.getId()) {
        // 削除
        case R.id.ARRANGE_MULTI1:
            onClickDelete();
            break;
        // 完了
        case R.id.ARRANGE_MULTI2:
            onClickComplete();
            break;
        // 移動
        case R.id.ARRANGE_MULTI3:
            onClickMove();
            break;
        // 印刷または共有
        case R.id.ARRANGE_MULTI4:
            if (mId == 0) {
                onClickPrint();
            } else if (mId == 11) {
                onClickPrint();
            } else {
                onClickShare();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * 印刷の処理
     */
    private void onClickPrint() {
        // The outer loop only looks for the first checked entry. Once one is found, the inner loop
        // collects every checked entry and the method returns, so the alert at the end appears
        // only when mChecked is null or nothing is checked.
        if (mChecked != null) {
            int size = mChecked.length;
            for (int i = 0; i < size; i++) {
                // ファイルが選択されていれば印刷処理に移動する
                if (mChecked[i]) {
                    // SDカードにアクセス可能か
                    SharedPreferences sharePref = this
                            .getSharedPreferences("SharpdeskM",
                                    MODE_PRIVATE);
                    // Storage is checked again at the moment of the action. A missing SD card
                    // closes the screen with RESULT_CANCELED and the current check flags.
                    if (SaveDomainData.getIsFilerSdCardDirectory(sharePref)) {
                        if (!Common.isExistsSDCard()) {
                            // SDカードがない場合、チェック状態を返して終了する
                            Intent resultIt = getIntent();
                            resultIt.putExtra("EXPAND", mChecked);
                            setResult(RESULT_CANCELED, resultIt);
                            finish();
                            return;
                        }
                    }
                    // Each checked entry's mPath value is wrapped in a File. Print types set
                    // directorySize to 0, so only file entries can be checked here.
                    final List<File> cacheDirectories = new ArrayList<File>();
                    for (int j = 0; j < mChecked.length; j++) {
                        if (mChecked[j]) {
                            File tempFile = new File(mPath[j]);
                            cacheDirectories.add(tempFile);
                        }
                    }
                    // CreateCacheUtil.createCache runs on a worker thread and stores its result in
                    // the static CreateCacheUtil.resultCode, which the dismiss listener reads on
                    // the UI thread. On -1 the listener shows the no-scan-data dialog. Any other
                    // value stores the directories as preview items under mPrintPreviewSessionKey
                    // and opens the NFC preview for type 11 or the standard preview otherwise.
                    final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this);
                    pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (CreateCacheUtil.resultCode == -1) {//すべて存在しないなら終了
                                CreateCacheUtil.showNoScanDataDialog(DeleteDetailSearchFilerActivity.this);
                            } else {
                                CreateCacheUtil.setV2PrintPreviewItems(cacheDirectories,
                                        mPrintPreviewSessionKey);
                                Intent intent = new Intent();
                                if (mId == 11) {
                                    intent.setClass(DeleteDetailSearchFilerActivity.this,
                                            V2NfcFilePrintPreviewActivity.class);
                                } else {
                                    intent.setClass(DeleteDetailSearchFilerActivity.this,
                                            V2FilePrintPreviewActivity.class);
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        }
                    });
                    // The dialog is shown before the thread starts, so it is already up when the
                    // thread dismisses it.
                    pDialog.show();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            boolean bIsDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                            if (!bIsDenyNfc) {
                                NFCAcceptedDialogActivity.setDenyNfc(true);
                            }
                            try {
                                CreateCacheUtil.resultCode = CreateCacheUtil.createCache(
                                        DeleteDetailSearchFilerActivity.this, cacheDirectories);
                            } finally {
                                if (!bIsDenyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(false);
                                }
                            }
                            pDialog.dismiss();
                        }
                    };
                    final Thread th = new Thread(runnable);
                    th.start();
                    // Returning here skips the MSG_MOVE_REQUIRED alert below, which this method
                    // uses for an empty selection.
                    return;
                }
            }
        }
        Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED),
                DeleteDetailSearchFilerActivity.this);
    }
    
    /**
     * 削除ボタンの処理
     */
    private void onClickDelete() {
        // Uses the same first-checked scan as onClickPrint. With at least one entry checked, it
        // shows a non-cancelable confirmation naming both files and folders. Only OK leads to
        // onClickDeleteDetail, which reads mChecked again at that point.
        if (mChecked != null) {
            int size = mChecked.length;
            for (int i = 0; i < size; i++) {
                // ファイルが選択されていれば削除処理に移動する
                if (mChecked[i]) {
                    // SDカードにアクセス可能か
                    SharedPreferences sharePref = this
                            .getSharedPreferences("SharpdeskM",
                                    MODE_PRIVATE);
                    if (SaveDomainData.getIsFilerSdCardDirectory(sharePref)) {
                        if (!Common.isExistsSDCard()) {
                            // SDカードがない場合、チェック状態を返して終了する
                            Intent resultIt = getIntent();
                            resultIt.putExtra("EXPAND", mChecked);
                            setResult(RESULT_CANCELED, resultIt);
                            finish();
                            return;
                        }
                    }
                    
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            DeleteDetailSearchFilerActivity.this);

                    alertDialogBuilder.setMessage(String.format(
                            getString(R.string.MSG_DEL_ANY_CONFIRM),
                            (getString(R.string.SUBMSG_FILE))
                                    + "/" + (getString(R.string.SUBMSG_FOLDER))));
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(
                            getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 「ＯＫ」時の処理
                                    onClickDeleteDetail();
                                }
                            });
                    alertDialogBuilder.setNegativeButton(
                            getString(R.string.cancel_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 「Cancel」時は何もしない
                                }
                            });
                    // The result of create() is discarded; show() builds and shows its own dialog,
                    // which is then set to ignore outside touches.
                    alertDialogBuilder.create();
                    AlertDialog alertDialog = alertDialogBuilder.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                    return;
                }
            }
        }
        // Reached only when mChecked is null or has no true entry.
        Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED),
                DeleteDetailSearchFilerActivity.this);
    }
    
    /**
     * 共有ボタンが押された時の処理
     */
    private void onClickShare() {
        // Collects the scan data file path for every checked entry, deriving each one from its
        // cache directory in mPath without looking at the TAG_DIR marker. The array goes to
        // SendFile.openMultipleShareDialog with the start and no-app messages.
        if (mChecked != null) {
            int size = mChecked.length;
            for (int i = 0; i < size; i++) {
                if (mChecked[i]) {
                    List<String> result = new ArrayList<String>(); 
                    int j = 0;
                    for (j = 0; j < mChecked.length; j++) {
                        // ファイルが選択されていれば共有対象に追加する
                        if (mChecked[j]) {
                            result.add(ScanFileUtil
                                    .getScandataFilepathFromCacheDirectory(new File(mPath[j])));
                        }
                    }
                    if(j == 0) {
                        return;
                    }
                    SendFile sf = new SendFile();
                    sf.openMultipleShareDialog(this, 
                            getString(R.string.MSG_APPLICATION_START),
                            getString(R.string.MSG_NO_SEND_APP),
                            result.toArray(new String[result.size()]));
                   
                    return;
                }
            }
        }
        // The empty-selection alert here uses MSG_DEL_REQUIRED.
        Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED),
                DeleteDetailSearchFilerActivity.this);
    }
    
    /**
     * 削除処理の詳細
     */
    private void onClickDeleteDetail() {
        // SDカードにアクセス可能か
        SharedPreferences sharePref = this
                .getSharedPreferences("SharpdeskM",
                        MODE_PRIVATE);
        // This runs from the confirmation's OK button, so the SD card may have been removed since
        // onClickDelete checked it; the check is repeated here.
        if (SaveDomainData.getIsFilerSdCardDirectory(sharePref)) {
            if (!Common.isExistsSDCard()) {
                // SDカードがない場合、チェック状態を返して終了する
                Intent resultIt = getIntent();
                resultIt.putExtra("EXPAND", mChecked);
                setResult(RESULT_CANCELED, resultIt);
                finish();
                return;
            }
        }
        
        // The spinner is kept in mProgressDialog so the worker thread can dismiss it. Its dismiss
        // listener picks the completion or error message from progressResult and shows a dialog
        // whose OK closes the screen.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.MSG_DEL_DOING));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // 戻り値で判定する
                if (progressResult == 0) {
                    showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_COMPLETE));
                } else {
                    showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_ERR));
                }

            }
        });
        mProgressDialog.show();

        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bIsDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!bIsDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    // Paths and their mSize values go into two parallel lists, so each path keeps
                    // its TAG_DIR marker. Every collected entry has its check cleared, so the
                    // EXPAND extra returned afterwards no longer flags the removed entries.
                    List<String> requestList = new ArrayList<>();
                    List<String> requestSizeList = new ArrayList<>();
                    int j = 0;
                    for (j = 0; j < mChecked.length; j++) {
                        // ファイルが選択されていれば削除対象に追加する
                        if (mChecked[j]) {
                            requestList.add(mPath[j]);
                            mChecked[j] = false;
                            requestSizeList.add(mSize[j]);
                        }
                    }
                    if (j == 0) {
                        return;
                    }
                    // progressResult starts at 0 for success. The first failed deletion sets it to
                    // -1 and stops the loop. For example, with three entries and a failure on the
                    // second, the first is deleted, the third is not attempted and the error
                    // message is shown.
                    progressResult = 0;
                    for (int i = 0; i < requestList.size(); i++) {
                        String user = requestList.get(i);
                        String markUser = requestSizeList.get(i);
                        try {
                            // Folders (TAG_DIR in mSize) map to their scan data directory and
                            // other entries to their scan data file. FileControl.delete receives
                            // that derived path, not the mPath value itself.
                            File del;
                            // フォルダの場合
                            if (TAG_DIR.equals(markUser)) {
                                del = new File(
                                        ScanFileUtil.getScandataDirectorypathFromCacheDirectory(
                                                new File(user)));

                            } 
                            // フォルダ以外の場合
                            else {
                                del = new File(ScanFileUtil
                                        .getScandataFilepathFromCacheDirectory(new File(user)));
                            }
                            FileControl.delete(del);
                        } catch (Exception e) {
                            // 削除に失敗した場合は中断する
                            progressResult = -1;
                            break;
                        }
                    }
                } finally {
                    if (!bIsDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                // Dismissing from the worker thread fires the listener above, which shows the
                // result dialog.
                mProgressDialog.dismiss();
            }
        });
        th.start();
    }
    
    /**
     * 移動ボタンが押された時の処理
     */
    private void onClickMove() {
        // With at least one entry checked, each checked entry is converted from its cache
        // directory to its scan data folder or file path and sent to MoveFilerActivity with
        // MOVE_SELECT. onActivityResult handles the reply.
        if (mChecked != null) {
            int size = mChecked.length;
            for (int i = 0; i < size; i++) {
                // ファイルが選択されていれば移動処理に移動する
                if (mChecked[i]) {
                    // SDカードにアクセス可能か
                    SharedPreferences sharePref = this
                            .getSharedPreferences("SharpdeskM",
                                    MODE_PRIVATE);
                    if (SaveDomainData.getIsFilerSdCardDirectory(sharePref)) {
                        if (!Common.isExistsSDCard()) {
                            // SDカードがない場合、チェック状態を返して終了する
                            Intent resultIt = getIntent();
                            resultIt.putExtra("EXPAND", mChecked);
                            setResult(RESULT_CANCELED, resultIt);
                            finish();
                            return;
                        }
                    }
                    
                    List<String> requestList = new ArrayList<String>();
                    List<String> requestSizeList = new ArrayList<String>();
                    int j = 0;
                    for (j = 0; j < mChecked.length; j++) {
                        // ファイルが選択されていれば移動対象に追加する
                        if (mChecked[j]) {
                            requestList.add(mPath[j]);
                            // Checks are cleared as entries are taken, before the move has
                            // happened. After a failed or canceled move, onActivityResult rebuilds
                            // the screen completely.
                            mChecked[j] = false;
                            requestSizeList.add(mSize[j]);
                        }
                    }
                    if (j == 0) {
                        return;
                    }
                    // sizes keeps each entry's mSize value in the same order as path. The receiver
                    // therefore gets the TAG_DIR marker for a folder under dirtags at the same
                    // index as its path under pathes.
                    String[] sizes = new String[requestSizeList.size()];
                    for (int k = 0; k < sizes.length; k++) {
                        sizes[k] = requestSizeList.get(k);
                    }
                    String[] path = new String[requestList.size()];
                    for (int k = 0; k < path.length; k++) {
                        String user = requestList.get(k);
                        String markUser = sizes[k];
                        // フォルダの場合
                        if (TAG_DIR.equals(markUser)) {
                            path[k] = ScanFileUtil
                                    .getScandataDirectorypathFromCacheDirectory(new File(user));
                        }
                        // フォルダ以外の場合
                        else {
                            path[k] = ScanFileUtil
                                    .getScandataFilepathFromCacheDirectory(new File(user));
                        }
                    }
                    Intent it = new Intent(DeleteDetailSearchFilerActivity.this,
                            MoveFilerActivity.class);
                    // realFilesDir is passed under movefilerrealfilesdir along with the converted
                    // paths.
                    it.putExtra("movefilerrealfilesdir", realFilesDir);
                    it.putExtra("pathes", path);
                    it.putExtra("dirtags", sizes);
                    startActivityForResult(it, MOVE_SELECT);
                    return;
                }
            }
        }
        Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED),
                DeleteDetailSearchFilerActivity.this);
    }
    
    /**
     * 完了ボタンが押された時の処理
     */
    private void onClickComplete() {
        // Returns the current check flags under EXPAND with RESULT_OK. Here the key holds
        // mChecked, while onActivityResult stores isGroupExpand under the same name.
        Intent resultIt = getIntent();
        resultIt.putExtra("EXPAND", mChecked);
        setResult(RESULT_OK, resultIt);
        finish();
    }
    
    /**
     * グリッドorリスト表示を切替
     */
    private void onClickListGridChange() {
        //グリッドorリスト表示切替
        //共有プリファレンスを取得する
        SharedPreferences sharedPref = this.getSharedPreferences("SharpdeskM",
                MODE_PRIVATE);
        ProfileData mProfileData = new ProfileData(sharedPref, getString(R.string.profilesearch1st));

        // The flipped mode is saved to the profile before initializeData runs again.
        // initializeData reads it back, calls setContentView for the new layout and repeats the
        // search, and the renew rule for the current mId applies again.
        isGrid = !isGrid;
        mProfileData.setIsGrid(isGrid);
         
        //保存
        mProfileData.setProfileData(sharedPref);

        //画面更新
        initializeData();
    }
    
    /**
     * ファイナルアラートダイアログ
     * @param Msg メッセージ
     */
    private void showSimpleAlertDialogFinish(String Msg) {
        // The dialog cannot be closed by back or by an outside touch, so its OK button, which
        // returns mChecked under EXPAND with RESULT_OK and finishes, is how the delete flow ends.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                DeleteDetailSearchFilerActivity.this);
        alertDialogBuilder.setMessage(Msg);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(
                getString(R.string.ok_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //「ＯＫ」時の処理
                        Intent resultIt = getIntent();
                        resultIt.putExtra("EXPAND", mChecked);
                        setResult(RESULT_OK, resultIt);
                        finish();
                    }
                });
        alertDialogBuilder.create();
        AlertDialog alertDialog = alertDialogBuilder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * オプションメニュー作成時の処理
     * 
     * @param menu
     *            メニュー
     * @return アイテム
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The only menu item acted on is the one with id ARRANGE_MULTI4, which toggles between
        // grid and list.
        getMenuInflater().inflate(R.menu.filerlayout, menu);
        return true;
    }

    /**
     * オプションメニューを準備する
     *
     * @param menu オプションメニュー
     * @return 結果
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Icon tinting is applied each time the menu is prepared.
        Common.setOptionsMenuIconColorWhite(menu);
        return true;
    }

    /**
     * オプションメニューが選択された時の処理
     * @param lItem 選択されたオプションメニューの状態
     * @return アイテム
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem lItem) {
        //スレッド処理中なら停止を待ってから処理する
        if(createStatus != CREATE_STATUS_FINISH){
            // ProgressDialogの表示
            final ProgressDialog pDialog =
                    new ProgressDialog(thisActivity);
            // Menu actions wait for the sync thread the same way button clicks do, then run
            // onOptionsItemSelectedDetail from the dismiss listener. true is returned at once in
            // both cases.
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    onOptionsItemSelectedDetail(lItem);
                }
            });
            final Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean bIsDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!bIsDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        // 同期化スレッド処理を停止させる。
                        boolean once = true;
                        while (!cancelCreateUnlessFinished()) {
                            // スレッド内へ停止を知らせる。
                            // スレッド内でそのフラグをもとにキャンセルを行う。
                            // デコーダへキャンセルを知らせる。一度だけ実施する。
                            if(once) {
                                ConvertJpeg.forceClose = true;
                                once = false;
                            }
                            // スリープ
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                            }
                        }
                    } finally {
                        if (!bIsDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    pDialog.dismiss();
                }
            });
            th.start();
        } else {
            onOptionsItemSelectedDetail(lItem);
        }

        return true;
    }

    /**
     * オプションメニューが選択された時の処理の詳細
     * @param item 選択されたオプションメニューの状態
     */
    private void onOptionsItemSelectedDetail(final MenuItem item) {
        // ARRANGE_MULTI4 is also a button id in the layout; the menu item and the button are
        // dispatched separately, through onOptionsItemSelected and onClick.
        switch (item.getItemId()) {
        // リスト表示・グリッド表示ボタン
        case R.id.ARRANGE_MULTI4:
            onClickListGridChange();
            break;
        default:
            break;
        }
    }

    /**
     * エキスパンダブルリストのアダプタ
     * 
     */
    public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {

        /**
         * コンストラクタ
         * 
         * @param context
         *            ビュー
         */
        public ExpandableListAddImageAdapter(Context context) {

            // The constructor writes the outer mContext field instead of keeping its own.
            // getChildView later casts it to OnCheckedChangeListener, so the context passed in
            // must be this activity.
            mContext = context;
            
        }

        /**
         * 子アイテムのインデックスを取得する
         * 
         * @param groupPosition
         *            グループポジション
         * @param childPosition
         *            チャイルドポジション
         * @return 子アイテムのインデックス
         */
        public int getChildDate(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildDate");
            // Maps a group and child position to the entry index in the parallel arrays. For
            // example, with titles [F, F, a], group 1 child 0 is entry 2.
            return mChildIndex[groupPosition][childPosition];
        }

        /**
         * チャイルドＩＤを取得する
         * 
         * @param groupPosition
         *            グループポジション
         * @param childPosition
         *            チャイルドポジション
         * @return チャイルドＩＤ
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildId");
            // Child ids are positions within the group, and hasStableIds below reports true for
            // them.
            return childPosition;
        }

        /**
         * ジェネリックビューを取得する
         * 
         * @param Title
         *            タイトル
         * @return ビュー
         */
        public LinearLayout getGenericView(String Title) {
            Log.i(TAG, "getGenericView");
            // 親
            Resources res = getResources();
            // Builds a new group header on every call without reusing a view. The row is the
            // expandablelist_grouphight dimension high, uses the group color as background, and
            // shows the title left-aligned and vertically centered.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) res.getDimension(R.dimen.expandablelist_grouphight));
            
            // 新しいインタフェースを取得する
            LayoutInflater inflater = (LayoutInflater) (mContext)
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.groups, null);
            LinearLayout layout = v.findViewById(R.id.groupLayout);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            TextView text_name = v.findViewById(R.id.groupTextView);
            text_name.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // 背景色を設定する
            layout.setBackgroundColor(res.getColor(R.color.expandable_groupscolor));
            // Groupタイトル部のビューに高さを設定する
            layout.setLayoutParams(lp);
            // グループのタイトルを設定する
            text_name.setText(Title);
            return layout;
        }

        /**
         * 子のビューを取得する
         * 
         * @param groupPosition
         *            グループポジション
         * @param childPosition
         *            チャイルドポジション
         * @param isLastChild
         *            最後チャイルド
         * @param convertView
         *            コンバートビュー
         * @param parent
         *            親
         * @return ビュー
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            Log.i(TAG, "getChildView");
            View view = convertView;
            // The list passes recycled rows as convertView, so every field below is reset on each
            // bind, including tags and the checkbox state.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) (mContext)
                                .getSystemService(LAYOUT_INFLATER_SERVICE);
                // xmlから画面のレイアウトを取り出す。
                view = inflater.inflate(R.layout.album_row, null);
            }

            // Labelを取得
            TextView label = view.findViewById(R.id.text1);
            // パス
            String user = mPath[mChildIndex[groupPosition][childPosition]];
            // Every array lookup goes through mChildIndex, so the row shows entry
            // mChildIndex[group][child] of the parallel arrays.
            label.setTag(R.id.path, user);
            // スキャンデータ置き場のフルパスを取得する。
            File file = new File(user);
            String title;
            String thumbnail = "";
            // Folders (TAG_DIR in mSize) show the scan data directory name and no thumbnail. Files
            // show the scan data file name and use the thumbnail path derived from the cache
            // directory.
            if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                title = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
            } else {
                title = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
                thumbnail = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
            }
            label.setText(title);

            // タイムスタンプ
            TextView time = view.findViewById(R.id.text2);
            time.setText((mTime[mChildIndex[groupPosition][childPosition]]));
            // タグ
            TextView tag = view.findViewById(R.id.text3);
            // For folders, the size column hides the TAG_DIR marker and stores it in the view tag
            // instead. Files show their mSize text and get an empty tag.
            String markUser = mSize[mChildIndex[groupPosition][childPosition]];
            // フォルダの場合
            if (TAG_DIR.equals(markUser)) {
                tag.setTag(markUser);
                markUser = "";
            }
            // フォルダ以外の場合
            else {
                markUser = mSize[mChildIndex[groupPosition][childPosition]];
                tag.setTag("");
            }
            tag.setText(markUser);

            // チェックボックスを取得する
            CheckBox cb = view.findViewById(R.id.checkbox);
            cb.setVisibility(View.VISIBLE);
            // The activity, held in mContext, receives checkbox changes. The tag is set before the
            // check state, so the callback fired by setChecked on a rebound row writes into this
            // row's slot.
            cb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
            // ＜説明＞
            // グルーピングされている、インデックスをタグにセットすることで
            // どの項目にチェックが入ったかを特定できる。
            cb.setTag(R.id.checked, String.valueOf(mChildIndex[groupPosition][childPosition]));
            cb.setChecked(mChecked[mChildIndex[groupPosition][childPosition]]);

            // アイコンを取得
            ImageView iv = view.findViewById(R.id.rowicon);
            // The icon is tagged with the entry path so synchronizeCacheDirectory can find it
            // later and swap in a fresh thumbnail.
            iv.setTag(user);
            try {
                // 作成場所をファイルで設定
                File fileThum = new File(thumbnail);

                // アイコンに応じてアイコンを設定する
                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                    iv.setImageResource(R.drawable.dir);
                } else {
                    // A thumbnail is decoded only if its file exists. If it does not exist, or
                    // decoding gives null, an icon is chosen from the title's file type; types not
                    // listed keep the recycled view's previous image.
                    Bitmap bm = null;
                    if (fileThum.exists()) {
                        PictureCtrl pc = new PictureCtrl();
                        bm = pc.getThumbnailBMP(thumbnail);
                    }

                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    } else {
                        // タグに設置
                        iv.setTag(user);
                        // ファイル種別に応じたアイコンを設定する
                        Common.FILE_TYPE type = Common.checkFiletype(title);
                        if (type == Common.FILE_TYPE.JPEG) {
                            iv.setImageResource(R.drawable.jpg);
                        } else if (type == Common.FILE_TYPE.PDF) {
                            iv.setImageResource(R.drawable.pdf);
                        } else if (type == Common.FILE_TYPE.TIFF) {
                            iv.setImageResource(R.drawable.tiff);
                        } else if (type == Common.FILE_TYPE.PNG) {
                            iv.setImageResource(R.drawable.png);
                        } else if (type == Common.FILE_TYPE.WORD) {
                            iv.setImageResource(R.drawable.docx);
                        } else if (type == Common.FILE_TYPE.EXCEL) {
                            iv.setImageResource(R.drawable.xlsx);
                        } else if (type == Common.FILE_TYPE.POWERPOINT) {
                            iv.setImageResource(R.drawable.pptx);
                        }
                    }
                }
            } catch (Exception ex) {
                // 例外を回避するためにそのまま進む
            }
            return view;
        }

        /**
         * グループを取得する
         * 
         * @param groupPosition
         *            グループポジション
         * @return グループポジション
         */
        @Override
        public Object getGroup(int groupPosition) {
            Log.i(TAG, "getGroup");
            // Returns the entry index of the group's first row, not a data object.
            return mGroupIndex[groupPosition];
        }

        /**
         * グループＩＤを取得する
         * 
         * @param groupPosition
         *            グループポジション
         * @return グループＩＤ
         */
        @Override
        public long getGroupId(int groupPosition) {
            Log.i(TAG, "getGroupId");
            return groupPosition;
        }

        /**
         * グループのビューを取得する
         * 
         * @param groupPosition
         *            グループポジション
         * @param isExpanded
         *            拡張されたかどうか
         * @param convertView
         *            コンバートビュー
         * @param parent
         *            親
         * @return ビュー
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            Log.i(TAG, "getGroupView");
            // The header text is the title of the group's first entry.
            return this.getGenericView(mTitle[mGroupIndex[groupPosition]]);
        }

        /**
         * 子の選択判定処理
         * 
         * @param groupPosition
         *            グループポジション
         * @param childPosition
         *            チャイルドポジション
         * @return 選択結果
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            Log.i(TAG, "isChildSelectable");
            return true;
        }

        /**
         * 安定したＩＤの有無判定
         * 
         * @return 安定したＩＤの有無
         */
        @Override
        public boolean hasStableIds() {
            Log.i(TAG, "hasStableIds");
            return true;
        }

        /**
         * チャイルドの数を取得する
         * 
         * @param groupPosition
         *            グループポジション
         * @return チャイルドの数
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts come from the grouping pass in getFileInfo, which gives each group at least
            // one child.
            return mChildCount[groupPosition];
        }

        /**
         * グループの数を取得する
         * 
         * @return グループの数
         */
        @Override
        public int getGroupCount() {
            // mGoupCount is written only by the list-mode grouping pass in getFileInfo.
            return mGoupCount;
        }

        /**
         * 子のデータを取得する
         * @param groupPosition グループのポジション
         * @param childPosition 子のポジション
         * @return null
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // No child object is supplied; the row views read the outer arrays directly by index.
            return null;
        }

        /**
         * データセットの監視を登録しない
         * @param observer オブザーバ
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }
    };

    /**
     * テーブルビューのアダプタ
     */
    public class GridAddImageAdapter extends BaseAdapter {
        /**
         * コンストラクタ
         * 
         * @param context
         *            ビュー
         */
        public GridAddImageAdapter(Context context) {
            // Like the list adapter, this constructor writes the outer mContext field, which
            // getView casts to OnCheckedChangeListener.
            mContext = context;
            
        }

        /**
         * カウント数を取得する
         * @return 数
         */
        @Override
        public int getCount() {
            // mChildCount has one slot per entry (n = directorySize + size2), so its length is the
            // number of cells.
            return mChildCount.length;
        }

        /**
         * アイテム
         * 
         * @param position
         *            表示項目の何番目
         * @return アイテム
         */
        @Override
        public Object getItem(int position) {

            // Each item is its own position; the data lives in the outer arrays.
            return position;
        }

        /**
         * アイテムID
         * 
         * @param position
         *            表示項目の何番目
         * @return ID(ポジション)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * ビューを取得する
         * 
         * @param position
         *            表示項目の何番目
         * @return ビュー
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "getView");
            View view = convertView;
            // Binds the cell the same way getChildView binds a list row, using the album_grid
            // layout and mChildIndex[0][position], an identity map in grid mode, as the entry
            // index.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) (mContext)
                                .getSystemService(LAYOUT_INFLATER_SERVICE);
                // xmlから画面のレイアウトを取り出す。
                view = inflater.inflate(R.layout.album_grid, null);
            }

            // Labelを取得
            TextView label = view.findViewById(R.id.text1);
            // パス
            String user = mPath[mChildIndex[0][position]];
            label.setTag(R.id.path, user);
            // スキャンデータ置き場のフルパスを取得する。
            File file = new File(user);
            String title;
            String thumbnail = "";
            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                title = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
            } else {
                title = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
                thumbnail = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
            }
            label.setText(title);

            // タイムスタンプ
            TextView time = view.findViewById(R.id.text2);
            time.setText((mTime[mChildIndex[0][position]]));
            // タグ
            TextView tag = view.findViewById(R.id.text3);
            // As in the list adapter, the TAG_DIR marker moves from the size text to the view tag
            // for folders, and files show their size text.
            String markUser = mSize[mChildIndex[0][position]];
            // フォルダの場合
            if (TAG_DIR.equals(markUser)) {
                tag.setTag(markUser);
                markUser = "";
            }
            // フォルダ以外の場合
            else {
                markUser = mSize[mChildIndex[0][position]];
                tag.setTag("");
            }
            tag.setText(markUser);

            // チェックボックスを取得する
            CheckBox cb = view.findViewById(R.id.checkbox);
            cb.setVisibility(View.VISIBLE);
            // The listener and the tag are set before setChecked, so rebinding a recycled cell
            // writes its own state back into its own mChecked slot.
            cb.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
            // ＜説明＞
            // インデックスをタグにセットすることで
            // どの項目にチェックが入ったかを特定できる。
            cb.setTag(R.id.checked, String.valueOf(mChildIndex[0][position]));
            cb.setChecked(mChecked[mChildIndex[0][position]]);

            // アイコンを取得
            ImageView iv = view.findViewById(R.id.rowicon);
            // The path tag lets synchronizeCacheDirectory find this icon through findViewWithTag.
            iv.setTag(user);
            try {
                // 作成場所をファイルで設定
                File fileThum = new File(thumbnail);

                // アイコンに応じてアイコンを設定する
                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                    iv.setImageResource(R.drawable.dir);
                } else {
                    Bitmap bm = null;
                    if (fileThum.exists()) {
                        PictureCtrl pc = new PictureCtrl();
                        bm = pc.getThumbnailBMP(thumbnail);
                    }

                    // Unlike the list adapter, the fallback icon comes from Common.setFileIcon for
                    // the title's file type.
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    } else {
                        // ファイル種別に応じたアイコンを設定する
                        Common.setFileIcon(iv,Common.checkFiletype(title));
                    }
                }
            } catch (Exception ex) {
                // 例外を回避するためにそのまま進む
            }

            return view;
        }
    }
    
}

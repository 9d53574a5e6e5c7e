/*
 * Shows the results of a saved filename search over the scan-data folders as a checkable grid or
 * expandable list, and lets the user delete, move, share or preview-print the checked entries.
 * initializeData reads the saved profile and picks a layout and toolbar buttons from the caller's
 * "type" extra. getFileInfoWait then runs getFileInfo on a worker thread, which posts one UI
 * runnable that fills the parallel arrays mTitle, mSize, mTime, mPath and mChecked and wires an
 * adapter. getFileInfo finally starts synchronizeCacheDirectory, whose progress sits in the static
 * createStatus. Toolbar clicks, menu items and the back key wait on that worker, cancelling it,
 * before acting; check boxes write back into mChecked by row index.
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
 * Acts as the check-box listener for both adapters, which cast mContext back to this interface,
 * and as the click listener for the toolbar buttons registered in initializeData.
 */
public class DeleteSearchFilerActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener  {

    /**
     * デバッグ用TAG.
     */
    private static final String TAG = "ADPTER";
    /**
     * メインActivity.
     */
    private final Activity thisActivity = this;
    /**
     * メインスレッドハンドラ.
     */
    private final Handler mHandler = new Handler();
   /**
    *ディレクトリかファイルかのジャッジ用のタグ.
    */
    private static final String TAG_DIR = "@2";
    /**
     * 遷移元ID.
     */
    private int mId = -1;
    /**
     * フォルダリスト
     */
    private ExpandableListView  mList;
    /**
     * フォルダグリッド
     */
    private GridView mGrid;


    /**
     * States of the cache-synchronisation worker: DOING while it runs, CANCEL once a waiter asks
     * it to stop, and FINISH when it has reached its final locked block.
     */
    private static final int CREATE_STATUS_DOING = 1;
    private static final int CREATE_STATUS_FINISH = 2;
    private static final int CREATE_STATUS_CANCEL = 3;
    /**
     * Static, so the state is shared by every instance of this activity. It starts at FINISH, so
     * actions taken before any worker has begun run at once. Waiting loops spin until it reads
     * FINISH, so every path that sets DOING has to reach the FINISH write at the end of
     * synchronizeCacheDirectory.
     */
    private static int createStatus = CREATE_STATUS_FINISH;


    /**
     * タイトル
     */
    private  String[] mTitle;
    /**
     * サイズ
     */
    private  String[] mSize;
    /**
     * 日時
     */
    private String[] mTime;
    /**
     * パス
     */
    private String[] mPath;
    /**
     * 表示順番
     */
    private int[] mGroupIndex;
    /**
     * 表示順番
     */
    private int[][] mChildIndex;

    /**
     * 子要素数
     */
    private int[] mChildCount;
    /**
     * 親要素数
     */
    private int mGoupCount;
    /**
     * チェック
     */
    private  boolean[] mChecked;
    /**
     * 折りたられるかフラグ
     */
    private boolean[] isGroupExpand;

    /**
     * トースト
     */
    private Toast toast = null;

    /**
     * コンテキスト
     */
    private Context mContext;

    /**
     * Created in getFileInfo on the loading thread and null until then; it holds the search result
     * lists read by the UI runnable and the add, delete and failed lists read by the cache worker
     * and by the load dialog's dismiss listener.
     */
    private FileControl fs = null;
    /**
     * Both defaults are replaced in initializeData by the REALFILESDIR and CACHEFILESDIR extras.
     * realFilesDir is the search root, the base of the path label and the folder passed to the
     * move screen; cacheFilesDir prefixes the entries of the delete lists.
     */
    private String realFilesDir = PathConstants.DIR_SDCARD_HOME;
    private String cacheFilesDir = PathConstants.DIR_SCANDATA;
    private ExpandableListAddImageAdapter adapter;
    private GridAddImageAdapter adapter_g;
    /**
     * Number of leading rows in the shared arrays that are folders; it is forced to zero for
     * callers 0, 1, 2 and 11, so those screens list files only.
     */
    private int directorySize = 0;
    /**
     * Zero after a delete run in which nothing threw, minus one once a deletion fails; the delete
     * dialog's dismiss listener reads it to choose the message.
     */
    private int progressResult = 0;
    private ProgressDialog mProgressDialog;
    /**
     * Key into FileSearchSession's map for the saved search whose string is both shown in the
     * title and passed to the filter.
     */
    private String fileSearchSessionDataKey = null;
    /**
     * Sort key and direction read from the saved profile and handed to FileSortUtil; isSortAsc
     * also sets the name order of the folder list.
     */
    private int sortId = 1;
    private boolean isSortAsc = true;
    /**
     * Chooses between the grid layout with GridAddImageAdapter and the list layout with
     * ExpandableListAddImageAdapter; onClickListGridChange flips and saves it.
     */
    private boolean isGrid = true;
    /**
     * Request code for the move screen; onActivityResult either finishes with the expand flags or
     * reloads, depending on that screen's result.
     */
    private static final int MOVE_SELECT = 8090;
    /**
     * Session key given to CreateCacheUtil when the checked entries are stored as print preview
     * items.
     */
    private String mPrintPreviewSessionKey;


    /**
     * All setup lives in initializeData, so onActivityResult and the list/grid toggle can run it
     * again to rebuild the screen.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeData();
    }

    /**
     * データ初期化
     */
    private void initializeData() {

        // The profile is read under the R.string.profilesearch1st name, the same one
        // onClickListGridChange writes the grid flag back to.
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData data = new ProfileData(pref, getString(R.string.profilesearch1st));
        isSortAsc = data.getIsSortAsc();
        sortId = data.getSortId();
        isGrid = data.getIsGrid();

        // The layout is set before any button is looked up, and both layouts are used with the
        // same button ids; only the list layout gets its group indicator removed.
        if (isGrid) {
            this.setContentView(R.layout.filergridlayout);
        } else {
            this.setContentView(R.layout.filerlayout);
            ((ExpandableListView) findViewById(R.id.list)).setGroupIndicator(null);
        }

        // 外部領域時に、外部ストレージが無い場合は終了
        if (SaveDomainData.getIsFilerSdCardDirectory(pref) && !Common.isExistsSDCard()) {
            // SDカードが無い場合
            Intent ret = getIntent();
            // When external storage is selected but absent the screen returns CANCELED at once; on
            // a first run mChecked is still null, so the EXPAND extra carries no selection.
            ret.putExtra("EXPAND",  mChecked);
            setResult(RESULT_CANCELED, ret);
            finish();
            return;
        }

        // 遷移元ID
        Intent intent = getIntent();
        // "type" decides the toolbar buttons and where the back key goes; when it is missing it
        // defaults to 4, which falls into the delete and move branch below.
        mId = intent.getIntExtra("type", 4);
        realFilesDir = intent.getStringExtra("REALFILESDIR");
        cacheFilesDir = intent.getStringExtra("CACHEFILESDIR");
        fileSearchSessionDataKey = intent.getStringExtra("fileSearchSessionDataKey");
        // Expand flags sent by the caller; they are used as given only when getFileInfo runs with
        // renew false, otherwise a fresh array replaces them.
        isGroupExpand = intent.getBooleanArrayExtra("EXPAND");
        mPrintPreviewSessionKey = intent.getStringExtra("PrintPreviewSessionKey");

        // 選択フォルダOK処理
        setResult(RESULT_OK);

        // The complete button is shown and wired for every caller.
        findViewById(R.id.ARRANGE_MULTI2).setOnClickListener(this);
        findViewById(R.id.ARRANGE_MULTI2).setVisibility(View.VISIBLE);
        findViewById(R.id.ArrangeSpacer2).setVisibility(View.VISIBLE);

        // Callers 0 and 11 get the preview-print button; 1 and 2 get the same button with the
        // share icon; any other value gets delete and move instead. onClickDetail uses the same
        // caller split for ARRANGE_MULTI4.
        if (mId == 0 || mId == 11) {
            findViewById(R.id.ARRANGE_MULTI4).setOnClickListener(this);
            findViewById(R.id.ARRANGE_MULTI4).setVisibility(View.VISIBLE);
            findViewById(R.id.ArrangeSpacer4).setVisibility(View.VISIBLE);
        } else if (mId == 1 || mId == 2) {
            findViewById(R.id.ARRANGE_MULTI4).setOnClickListener(this);
            findViewById(R.id.ARRANGE_MULTI4).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.ARRANGE_MULTI4)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sendexternalsite, 0, 0);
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
        findViewById(R.id.filelayout_scrollmenueTopSpacer).setVisibility(View.VISIBLE);

        // Label text depends on caller as well: callers 0 and 11 get the print label on
        // ARRANGE_MULTI4, all others the preview label. When names are hidden, setHeight takes
        // pixels, so each button is set to 50 pixels high.
        if(data.getshowButtonName()) {
            ((Button)findViewById(R.id.ARRANGE_MULTI1)).setText(R.string.multi_arrangefiler_item1);
            ((Button)findViewById(R.id.ARRANGE_MULTI2)).setText(R.string.multi_arrangefiler_item2);
            ((Button)findViewById(R.id.ARRANGE_MULTI3)).setText(R.string.multi_arrangefiler_item3);
            if (mId != 0 && mId != 11) {
                ((Button)findViewById(R.id.ARRANGE_MULTI4)).setText(R.string.preview_appli_item1);
            } else {
                ((Button)findViewById(R.id.ARRANGE_MULTI4)).setText(R.string.arrangefiler_item1);
            }
        } else {
            ((Button)findViewById(R.id.ARRANGE_MULTI1)).setText("");
            ((Button)findViewById(R.id.ARRANGE_MULTI2)).setText("");
            ((Button)findViewById(R.id.ARRANGE_MULTI3)).setText("");
            ((Button)findViewById(R.id.ARRANGE_MULTI4)).setText("");

            ((Button)findViewById(R.id.ARRANGE_MULTI1)).setHeight(50);
            ((Button)findViewById(R.id.ARRANGE_MULTI2)).setHeight(50);
            ((Button)findViewById(R.id.ARRANGE_MULTI3)).setHeight(50);
            ((Button)findViewById(R.id.ARRANGE_MULTI4)).setHeight(50);
        }

        // renew is true for callers 0, 1, 2 and 11, so those start with every group open; other
        // callers keep the EXPAND array they sent.
        if (mId == 0 || mId == 1 || mId == 2 || mId == 11) {
            getFileInfoWait(true);
        } else {
            getFileInfoWait(false);
        }

    }

    /**
     * キャッシュの更新情報を復旧させる
     */
    private void synchronizeCacheDirectory() {

        // Runs on its own thread, started by getFileInfo after the UI runnable has been posted. It
        // deletes cached entries named in the delete lists, then for each added directory rebuilds
        // the converted temp file and update-date file and posts a thumbnail refresh for any row
        // showing that path. Each loop checks for CANCEL before each entry; the final FINISH write
        // takes the same class lock as cancelCreateIfRunning.
        Thread t = new Thread(new Runnable() {
            public void run() {

                // Set before any work, so every waiter that polls createStatus keeps waiting until
                // the FINISH write at the end.
                createStatus = CREATE_STATUS_DOING;

                final List<String> addFileList = fs.getAddFileList();
                // Added paths are handled in ascending natural string order, so rows refresh in
                // path order.
                Collections.sort(addFileList, new Comparator<String>() {
                    public int compare(String arg0, String arg1) {
                        return arg0.compareTo(arg1);
                    }
                });

                // Delete-list entries are joined to cacheFilesDir with exactly one separator: with
                // cacheFilesDir "/a/cache" and entry "x", dirPath becomes "/a/cache/" and the
                // deleted path "/a/cache/x".
                String dirPath = cacheFilesDir;
                if (!dirPath.endsWith(File.separator)) {
                    dirPath += File.separator;
                }

                // 個別に追加・削除されたキャッシュに対して削除キャッシュ一覧の更新を行う
                List<String> delFileList = fs.getDelFileList();
                for (String file : delFileList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        // 中止
                        break;
                    }
                    // A failed deletion is ignored so the remaining entries are still tried.
                    try {
                        FileControl.delete(new File(dirPath + file));
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                // Directory entries are removed after the file entries, with the same cancel check
                // before each one.
                List<String> delDirList = fs.getDelDirList();
                for (String dir : delDirList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        // 中止
                        break;
                    }
                    try {
                        FileControl.delete(new File(dirPath + dir));
                    } catch (Exception e) {
                        // do nothing
                    }
                }

                /** サムネイルの更新の為、(個別に追加されたキャッシュに対して)各サムネイル1枚目の表示更新を行う */
                for (final String file : addFileList) {
                    if (createStatus == CREATE_STATUS_CANCEL) {
                        // 中止
                        break;
                    }

                    // Only entries that exist and are not plain files are handled; unlike the
                    // delete lists, these entries are used as full paths with no prefix.
                    File cacheDirectory = new File(file);
                    if (cacheDirectory.exists() == true && cacheDirectory.isFile() == false) {
                        // 個別に追加・削除されたキャッシュに対する処理
                        int[] countFix = new int[1];
                        // countFix is a one-element array handed to createTemp; nothing here reads
                        // it afterwards.
                        countFix[0] = 0;
                        File updateDateFile = new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(cacheDirectory));
                        // The temp file is built from the scan-data file that this cache directory
                        // maps to; a null result skips the format check and the update-date step.
                        String tempFileStr = FileControl.createTemp(updateDateFile, false, false, cacheDirectory.getAbsolutePath(), thisActivity, countFix, false, true);
                        if (tempFileStr != null) {
                            try {
                                Common.FILE_TYPE eFileType = null;
                                // キャッシュファイルのファイル形式を取得
                                eFileType = Common.checkFiletype(tempFileStr);
                                // JPEG以外のキャッシュは削除
                                if (eFileType != Common.FILE_TYPE.JPEG) {
                                    // Only JPEG output is kept; any other converted format is
                                    // deleted before the update-date file is written from the
                                    // scan-data file and cache directory.
                                    FileControl.delete(new File(tempFileStr));
                                }
                                // 更新日時の詳細設定
                                FileControl.createUpdatedateFile(updateDateFile, cacheDirectory);
                            } catch (Exception e) {
                                // 変換データの削除処理の失敗
                            }
                        }

                        try {
                            File thumbnailDirectory = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
                            // The refresh is posted only when the thumbnail directory exists. The
                            // posted runnable looks the icon up on the UI thread by the path tag
                            // that the adapters set on each row's icon; when no row shows that
                            // path, the lookup returns null and nothing is drawn.
                            if (thumbnailDirectory.exists()) {
                                // サムネイルの表示更新
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        ImageView iconImage;
                                        // This worker is started after getFileInfo posts its UI
                                        // runnable, so that runnable is ahead of every post made
                                        // from here in the handler's queue.
                                        if (isGrid) {
                                            iconImage = (ImageView) mGrid.findViewWithTag(file);
                                        } else {
                                            iconImage = (ImageView) mList.findViewWithTag(file);
                                        }
                                        if (iconImage != null) {
                                            // サムネイル表示
                                            PictureCtrl ctrl = new PictureCtrl();
                                            Bitmap pic = ctrl.getThumbnailBMP(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory));
                                            // When the thumbnail cannot be decoded, the icon falls
                                            // back to the one for the scan-data file's type,
                                            // chosen from its file name.
                                            if (pic != null) {
                                                iconImage.setImageBitmap(pic);
                                            } else {
                                                Common.FILE_TYPE fileType = Common.checkFiletype(ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDirectory));
                                                Common.setFileIcon(iconImage, fileType);
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
                // Holding the class lock means a cancel from cancelCreateIfRunning is either
                // applied before this block, and its forceClose is cleared here, or it sees FINISH
                // and does nothing, so forceClose is not left raised by a cancel once the worker
                // ends.
                synchronized (DeleteSearchFilerActivity.class) {
                    createStatus = CREATE_STATUS_FINISH;

                    // 強制終了フラグを戻す
                    ConvertJpeg.forceClose = false;
                }
            }
        });
        t.start();

    }

    /**
     * Asks the cache worker to stop unless it has already reported FINISH, and raises forceClose
     * when asked to. Uses the same lock as the worker's final FINISH write.
     */
    private static synchronized void cancelCreateIfRunning(boolean raiseForceClose) {
        // A FINISH state is left untouched, so a worker that has already ended is not marked
        // cancelled and the waiting loop can exit on its next check.
        if (createStatus != CREATE_STATUS_FINISH) {
            createStatus = CREATE_STATUS_CANCEL;
            // Callers pass true only on their first poll, so forceClose is raised once per wait
            // while CANCEL may be written again on each later poll.
            if (raiseForceClose) {
                ConvertJpeg.forceClose = true;
            }
        }
    }

    /**
     * ファイル情報取得
     */

    private void getFileInfoWait(final boolean renew) {
        // Shows a non-cancellable wait dialog while getFileInfo runs on a new thread. getFileInfo
        // only posts its view work to mHandler and starts the cache worker, so the dialog closes
        // once the search itself is done, not when thumbnails have been refreshed. On dismiss, a
        // short toast is shown when fs recorded files it could not add.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.MSG_WAITING));
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();
        pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 非対応フォーマットの画像ファイルが含まれていた場合はメッセージ表示

                if (fs != null) {
                    List<String> failedFiles = fs.getAddFailFileList();
                    if (failedFiles != null && failedFiles.size() > 0) {
                        toast = Toast.makeText(thisActivity,
                                getString(R.string.MSG_DONOTVIEW_FILE, getString(R.string.filename_title)), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

            }
        });
        Thread t = new Thread(new Runnable() {
            public void run() {
                // ローディング呼び出し時のみ、NFCOFF
                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!isDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }

                try {
                    try {
                        // The load starts after a 500 ms pause; an interrupt just ends the pause
                        // early.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                    getFileInfo(renew);
                } finally {
                    if (!isDenyNfc) {
                        // ローディング解除時に、NFCON
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                // Dismissing here fires the listener above, after NFC has been restored.
                pDialog.dismiss();
            }
        });
        t.start();
    }

    /**
     * Runs on the loading thread. It chooses the home folder, scan-data output folder and path
     * label from the storage setting, runs the filename filter for the saved search, and sorts the
     * folder list by name. It then posts one runnable that sizes the shared arrays to folders plus
     * files, fills and sorts them and wires the grid or list adapter; the cache worker is started
     * last, after that post.
     */
    private void getFileInfo(final boolean renew) {

        //	初期ディレクトリのファイル一覧を取得する。
        FileSearchSessionData sessionData = FileSearchSession.getInstance().getFileSearchSessionDataMap()
                .get(fileSearchSessionDataKey);

        // The label text is made by cutting strHome's length off realFilesDir, so the home chosen
        // here has to be a prefix of the folder passed in.
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        String strHome;
        String outputDir;
        String strFolderBase;

        // 外部ストレージが有効な場合
        if (SaveDomainData.getIsFilerSdCardDirectory(pref)) {
            strHome = PathConstants.DIR_SDCARD_HOME;
            outputDir = PathConstants.DIR_SCANDATA;
            strFolderBase = getString(R.string.filepathprefix_sdcard) + " ";
        } else {
            strHome = PathConstants.DIR_INNER_HOME;
            outputDir = PathConstants.DIR_SCANDATA_INNER;
            strFolderBase = getString(R.string.filepathprefix_inner) + " ";
        }

        // Dir一覧とFile一覧を取得する。
        fs = new FileControl(outputDir);
        fs.setExtension(getString(R.string.unit_byte), getString(R.string.unit_kb), getString(R.string.unit_mb), getString(R.string.unit_gb));

        //	一覧データの取得
        try {
            // On failure the activity is asked to finish and the rest of this method is skipped.
            fs.fileSearchFilter(realFilesDir, cacheFilesDir, sessionData.getSearchString(), true, true, true, true, true, true);
        } catch (Exception e) {
            // finish only asks the activity to close; the loading thread still goes on to dismiss
            // its dialog afterwards.
            finish();
            return;
        }

        //　フォルダとファイルに分かれているので、以下の様にソートしなおし
        if (isSortAsc) {
            // Ascending order compares only the last path component, so "/x/b" sorts after "/y/a".
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                public int compare(String arg0, String arg1) {
                    File f0 = new File(arg0);
                    File f1 = new File(arg1);

                    return f0.getName().compareTo(f1.getName());
                }
            });
        } else {
            // Descending order returns the reverse sign of the name comparison, giving "b" before
            // "a"; equal names compare as 0.
            Collections.sort(fs.getNowDirList(), new Comparator<String>() {
                public int compare(String arg0, String arg1) {
                    File f0 = new File(arg0);
                    File f1 = new File(arg1);

                    if (f0.getName().compareTo(f1.getName()) < 0) {
                        return 1;
                    } else if (f0.getName().compareTo(f1.getName()) > 0) {
                        return -1;
                    }

                    return 0;
                }
            });
        }

        // Folder rows are left out for callers 0, 1, 2 and 11 even though the folder list was
        // sorted.
        if (mId == 0 || mId == 1 || mId == 2 || mId == 11) {
            directorySize = 0;
        } else {
            directorySize = fs.getNowDirList().size();
        }

        // getListSize2 gives the number of rows that follow the folders, so every shared array
        // holds directorySize + size slots: three folders and five of these rows give eight.
        final int size = fs.getListSize2();

        //UIスレッドの処理をpostに載せる。
        mHandler.post(new Runnable() {
            // Runs on the UI thread. The shared arrays are reallocated here, so any adapter built
            // on a previous load reads the new arrays once this has run.
            public void run() {

                // タイトルバーに条件表示
                setTitle(String.format(getString(R.string.search_title), "\"" + sessionData.getSearchString() + "\"", (directorySize + size)));

                // With no hits the view is hidden and the arrays keep their previous contents,
                // which is null on a first load; the button handlers treat a null mChecked as
                // nothing selected.
                if (directorySize + size == 0) {
                    // データがなんもない場合
                    if (isGrid) {
                        findViewById(R.id.grid).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.list).setVisibility(View.INVISIBLE);
                    }
                    return;
                } else {
                    if (isGrid) {
                        findViewById(R.id.grid).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.list).setVisibility(View.VISIBLE);
                    }
                }

                mTime = new String[directorySize + size];
                mTitle = new String[directorySize + size];
                mSize = new String[directorySize + size];
                mPath = new String[directorySize + size];
                // mChildIndex is square, rows by rows, so any grouping of n rows fits: at most n
                // groups of at most n children each.
                mChildIndex = new int[directorySize + size][directorySize + size];
                mGroupIndex = new int[directorySize + size];
                mChildCount = new int[directorySize + size];
                mChecked = new boolean[directorySize + size];
                // With renew false the EXPAND array from the intent is kept as sent.
                if (renew) {
                    isGroupExpand = new boolean[directorySize + size];
                }

                // フォルダ表示テキスト作成
                String strSdCardPath = realFilesDir.substring(strHome.length());
                // Label example: with strHome "/h" and realFilesDir "/h/scan" the cut gives
                // "/scan"; with "/hscan" it gives "scan", which then gets the leading slash added.
                if (!strSdCardPath.startsWith("/")) {
                    strSdCardPath = "/" + strSdCardPath;
                }

                // フォルダパス
                ((TextView) findViewById(R.id.FilerPath)).setText(strFolderBase + strSdCardPath);

                // Folder rows fill indexes 0 to directorySize - 1, all with the folder label as
                // title and the TAG_DIR marker as size; every later check on mSize uses that
                // marker to tell folders from files.
                for (int i = 0; i < directorySize; i++) {
                    mTitle[i] = getString(R.string.SUBMSG_FOLDER);
                    mTime[i] = "";
                    mPath[i] = fs.getNowDirList().get(i);
                    mSize[i] = TAG_DIR;
                }

                // The list grouping below merges only runs of adjacent titles that are equal
                // ignoring case, so the order this call leaves in mTitle decides the groups.
                FileSortUtil.fileSortResult(directorySize, size, fs, mTitle, mTime, mPath, mSize, sortId, isSortAsc, thisActivity);

                // ファイル情報を設定（ファイル数分）
                int count = 0;

                int len = mTitle.length;
                Log.d("FILER", "len :" + String.valueOf(len));
                if (isGrid) {
                    // Grid mode uses one group: row 0 of mChildIndex maps each grid position to
                    // the same array index, so position 4 reads index 4.
                    for (int i = 0; i < len; i++) {
                        mChildIndex[0][count] = i;
                        count++;
                    }
                    adapter_g = new GridAddImageAdapter(thisActivity);
                    mGrid = (GridView) findViewById(R.id.grid);
                    mGrid.setAdapter(adapter_g);

                    // A tap flips the cell's check box; the box's listener, onCheckedChanged, then
                    // updates mChecked, so the array is not written here.
                    mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            final CheckBox cBox = (CheckBox) view.findViewById(R.id.checkbox);
                            boolean isCheck = mChecked[mChildIndex[0][position]];
                            if (isCheck) {
                                // チェックが外れたとき
                                cBox.setChecked(false);
                            } else {
                                // チェックが付いたとき
                                cBox.setChecked(true);
                            }
                        }
                    });

                    // In grid mode every expand flag up to the row count ends up true, whatever
                    // renew is, because the second loop sets them unconditionally.
                    for (int j = 0; j < isGroupExpand.length; j++) {
                        if (renew) {
                            isGroupExpand[j] = true;
                        }
                    }

                    for (int j = 0; j < mGroupIndex.length; j++) {
                        // 上部を折りたたみ状態にならないようにする。
                        isGroupExpand[j] = true;
                    }
                } else {
                    String time = "";
                    int cnt = 0;
                    int i = 0;
                    // Grouping example: titles [A, A, B] give group 0 with children 0 and 1 and
                    // group 1 with child 2, so mGroupIndex starts [0, 2], mChildCount starts [2,
                    // 1] and mGoupCount is 2.
                    while (cnt < len && !mTitle[cnt].equalsIgnoreCase(time)) {
                        // 時刻別比較内容
                        String newtime = mTitle[cnt];
                        mGroupIndex[i] = cnt;
                        int j = 0;
                        time = newtime;
                        Log.d("FILE", "TIME:" + time + "***** cnt:  " + "+++++++++++++++++++++++++++++++++++++++++");
                        while (mTitle[cnt].equalsIgnoreCase(time)) {
                            mChildIndex[i][j] = cnt;
                            Log.d("VIEW", "i:" + i + ", j:" + j + " cnt:" + cnt);
                            j++;
                            mChildCount[i] = j;
                            cnt++;
                            // 最後の要素まで処理したらループを抜ける
                            if (cnt >= len) {
                                // Without this break the inner condition would read mTitle past
                                // its last index.
                                break;
                            }
                            Log.d("FILER", "IN :" + String.valueOf(cnt));
                        }
                        i++;
                        mGoupCount = i;
                        Log.d("FILE", "<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>");
                    }

                    adapter = new ExpandableListAddImageAdapter(thisActivity);
                    mList = (ExpandableListView) findViewById(R.id.list);
                    mList.setAdapter(adapter);
                    // A collapse is undone at once, so groups always stay open.
                    mList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                        @Override
                        public void onGroupCollapse(int groupPosition) {
                            mList.expandGroup(groupPosition);
                        }
                    });

                    // As in the grid, a tap flips the child's check box and leaves mChecked to
                    // onCheckedChanged; returning false does not mark the click as consumed.
                    mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            final CheckBox cBox = (CheckBox) v.findViewById(R.id.checkbox);
                            boolean isCheck = mChecked[mChildIndex[groupPosition][childPosition]];
                            if (isCheck) {
                                // チェックが外れたとき
                                cBox.setChecked(false);
                            } else {
                                // チェックが付いたとき
                                cBox.setChecked(true);
                            }
                            return false;
                        }
                    });

                    // Expands each group whose flag is set; with renew every flag is set first.
                    for (int j = 0; j < isGroupExpand.length; j++) {
                        if (renew) {
                            isGroupExpand[j] = true;
                        }
                        if (isGroupExpand[j]) {
                            ((ExpandableListView) findViewById(R.id.list)).expandGroup(j);
                        }
                    }
                }
            }
        });

        // キャッシュの更新情報を復旧させる
        synchronizeCacheDirectory();
    }

    /**
     * チェックボックスがチェックされた時に実行
     * 
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i(TAG, "onCheckedChanged");
        // The tag is the row's index into the shared arrays as a decimal string, set by both
        // adapters: "12" updates mChecked[12]. A box without that tag changes nothing.
        String tag = (String) buttonView.getTag(R.id.checked);
        int intTag = 0;
        if (tag != null) {
            intTag = Integer.parseInt(tag);
            // The adapters attach this listener and the new tag before calling setChecked, so
            // rebinding a recycled box writes the new row's own stored value back instead of
            // touching the old row.
            mChecked[intTag] = isChecked;
        }

        if (isChecked) {
            Log.i("FILE", "*****************************: " + tag);
        } else {
            Log.i("FILE", "-----------------------------: " + tag);
        }
    }

    /**
     * フォルダ一覧と写真削除用のアダプタ
     * 
     */
    public class GridAddImageAdapter extends BaseAdapter {

        /**
         * コンストラクタ
         * 
         */
        public GridAddImageAdapter(Context c) {
            // Stores the context in the activity's mContext field, which getView uses to inflate
            // cells and casts to the check-box listener, so it has to be given this activity.
            mContext = c;
        }

        public int getCount() {
            // One cell per row of the shared arrays: mChildCount's length equals folders plus
            // files.
            return mChildCount.length;
        }

        public Object getItem(int position) {
            // Items and ids are just the position; cells read their data through mChildIndex
            // instead.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Maps the position through mChildIndex[0] to a row index, reuses convertView when given,
         * and resets every field so a recycled cell keeps nothing of its previous row. Folder
         * rows, marked by TAG_DIR in mSize, get the folder name, an empty size and the folder
         * icon; file rows get the scan-data file name, the size text and a thumbnail or, failing
         * that, a file-type icon.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i(TAG, "getView");

            View v = convertView;
            Bitmap pic = null;
            PictureCtrl ctrl = null;

            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.album_grid, null);
            }


            final TextView text1 = (TextView) v.findViewById(R.id.text1);
            final String path = mPath[mChildIndex[0][position]];
            text1.setTag(R.id.path, path);
            boolean isDir = false;
            final File file = new File(path);
            String filename = null;
            final String thumbnailFilepath;
            if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                isDir = true;
                filename = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
                // Folders have no thumbnail; the empty path is never checked for them because the
                // folder branch below sets the icon directly.
                thumbnailFilepath = "";
            } else {
                isDir = false;
                filename = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
                thumbnailFilepath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
            }

            text1.setText(filename);

            // 日時
            final TextView text2 = (TextView) v.findViewById(R.id.text2);
            text2.setText(mTime[mChildIndex[0][position]]);

            // サイズ
            final TextView text3 = (TextView) v.findViewById(R.id.text3);
            final String fsize = mSize[mChildIndex[0][position]];
            if (TAG_DIR.equals(fsize)) {
                // text3's tag records whether the row is a folder: the marker for folders, empty
                // for files.
                text3.setTag(fsize);
            } else {
                text3.setTag("");
            }
            text3.setText(isDir ? "" : fsize);

            final CheckBox cBox = (CheckBox) v.findViewById(R.id.checkbox);
            cBox.setVisibility(View.VISIBLE);
            cBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
            // Listener, then tag, then state: this order makes any state change from setChecked
            // land on this row's index.
            cBox.setTag(R.id.checked, String.valueOf(mChildIndex[0][position]));
            cBox.setChecked(mChecked[mChildIndex[0][position]]);

            final ImageView iconImage = (ImageView) v.findViewById(R.id.rowicon);
            // The cache worker finds this icon again by this plain path tag to refresh its
            // thumbnail.
            iconImage.setTag(path);
            // Any exception while setting the icon is swallowed and the cell is still returned.
            try {
                File destination = new File(thumbnailFilepath);
                // フォルダ
                if (TAG_DIR.equals(mSize[mChildIndex[0][position]])) {
                    iconImage.setImageResource(R.drawable.dir);
                } else {
                    // ファイルが存在する場合のみ、サムネイル画像をセットします。
                    if (destination.exists()) {
                        // サムネイル表示
                        ctrl = new PictureCtrl();
                        // The thumbnail is decoded only when its file exists, during binding on
                        // the UI thread.
                        pic = ctrl.getThumbnailBMP(thumbnailFilepath);
                    }
                    if (pic != null) {
                        iconImage.setImageBitmap(pic);
                    } else {
                        // アイコンの設定
                        Common.FILE_TYPE fileType = Common.checkFiletype(filename);
                        Common.setFileIcon(iconImage, fileType);
                    }
                }

            } catch (Exception e) {
                // do nothing
            }
            return v;
        }

    }


    /**
     * Serves the list layout from the same shared arrays: groups come from mGoupCount and
     * mGroupIndex, children from mChildCount and mChildIndex, all built by the grouping loop in
     * getFileInfo. Like the grid adapter, its constructor writes the activity's mContext field.
     */
    public class ExpandableListAddImageAdapter extends BaseExpandableListAdapter {
        public ExpandableListAddImageAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getGroupCount() {
            return mGoupCount;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mChildCount[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Child views read the arrays through mChildIndex directly instead of through this
            // method.
            return null;
        }

        public int getChildDate(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildDate");
            // Returns the shared-array index of the child; in the [A, A, B] example group 1, child
            // 0 gives 2.
            return mChildIndex[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            Log.i(TAG, "getChildId");
            // Child ids are positions within their group.
            return childPosition;
        }

        /**
         * Same binding as the grid cell, except that the row index comes from
         * mChildIndex[groupPosition][childPosition] and the row layout is album_row.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Log.i(TAG, "getChildView");
            View v = convertView;
            Bitmap pic = null;
            PictureCtrl ctrl = null;

            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.album_row, null);
            }


            final TextView text1 = (TextView) v.findViewById(R.id.text1);
            final String path = mPath[mChildIndex[groupPosition][childPosition]];
            text1.setTag(R.id.path, path);
            final File file = new File(path);
            String filename = null;
            final String thumbnailFilepath;
            if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                filename = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(file);
                thumbnailFilepath = "";
            } else {
                filename = ScanFileUtil.getScandataFilenameFromCacheDirectory(file);
                thumbnailFilepath = ScanFileUtil.getThumbnailFilepathFromCacheDirectory(file);
            }

            text1.setText(filename);
            // 日時
            final TextView text2 = (TextView) v.findViewById(R.id.text2);
            text2.setText(mTime[mChildIndex[groupPosition][childPosition]]);

            // サイズ
            final TextView text3 = (TextView) v.findViewById(R.id.text3);
            final String fsize = mSize[mChildIndex[groupPosition][childPosition]];
            if (TAG_DIR.equals(fsize)) {
                text3.setTag(fsize);
            } else {
                text3.setTag("");
            }
            text3.setText(TAG_DIR.equals(fsize) ? "" : fsize);

            final CheckBox cBox = (CheckBox) v.findViewById(R.id.checkbox);
            cBox.setVisibility(View.VISIBLE);
            cBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
            cBox.setTag(R.id.checked, String.valueOf(mChildIndex[groupPosition][childPosition]));
            cBox.setChecked(mChecked[mChildIndex[groupPosition][childPosition]]);

            final ImageView iconImage = (ImageView) v.findViewById(R.id.rowicon);
            iconImage.setTag(path);
            try {
                File destination = new File(thumbnailFilepath);
                // フォルダ
                if (TAG_DIR.equals(mSize[mChildIndex[groupPosition][childPosition]])) {
                    iconImage.setImageResource(R.drawable.dir);
                } else {
                    // ファイルが存在する場合のみ、サムネイル画像をセットします。
                    if (destination.exists()) {
                        // サムネイル表示
                        ctrl = new PictureCtrl();
                        pic = ctrl.getThumbnailBMP(thumbnailFilepath);
                    }
                    if (pic != null) {
                        iconImage.setImageBitmap(pic);
                    } else {
                        // アイコンの設定
                        iconImage.setTag(path);
                        Common.FILE_TYPE fileType = Common.checkFiletype(filename);
                        Common.setFileIcon(iconImage, fileType);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
            return v;
        }

        @Override
        public Object getGroup(int groupPosition) {
            Log.i(TAG, "getGroup");
            // Returns the array index of the group's first row, for example 2 for the second group
            // in the [A, A, B] example.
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
            // The header shows the title of the group's first row; a fresh view is built on every
            // call and convertView is ignored.
            return getGenericView(mTitle[mGroupIndex[groupPosition]]);
        }

        /**
         * Inflates the group layout, gives it the full width and the expandablelist_grouphight
         * height, the group colour, and the text centred vertically.
         */
        public LinearLayout getGenericView(String str) {
            Log.i(TAG, "getGenericView");
            // AbsListView.LayoutParamsの設定
            Resources res = getResources();
            AbsListView.LayoutParams lParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                    (int) res.getDimension(R.dimen.expandablelist_grouphight));
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View resView = inflater.inflate(R.layout.groups, null);

            LinearLayout llayout = (LinearLayout) resView.findViewById(R.id.groupLayout);
            llayout.setGravity(Gravity.CENTER_VERTICAL);
            TextView tv = (TextView) resView.findViewById(R.id.groupTextView);
            tv.setGravity(0x13);
            llayout.setBackgroundColor(res.getColor(R.color.expandable_groupscolor));

            // Layoutの高さを設定
            llayout.setLayoutParams(lParam);
            tv.setText(str);
            return llayout;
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

        /**
         * No observer is kept, so notifyDataSetChanged reaches no view; new data only shows by a
         * new adapter being set, as getFileInfo does on every load.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // do nothing
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the move screen's result is handled: success returns OK with the expand flags and
        // closes; any other result reruns initializeData, which reloads the search and, for
        // callers 0, 1, 2 and 11, resets the expand flags.
        if (requestCode == MOVE_SELECT) {
            if (resultCode == RESULT_OK) {
                Intent ret = getIntent();
                ret.putExtra("EXPAND", isGroupExpand);
                setResult(RESULT_OK, ret);
                finish();
            } else {
                initializeData();
            }
        }
    }

    /**
     * 
     * 戻るボタンが押された時のイベントハンドラ
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on key down and acted on at key up. If the cache worker is still
        // running, a wait dialog polls every 500 ms, cancelling it, and navigates once it reports
        // FINISH; otherwise navigation is immediate. Caller 0 goes to the file print preview, 11
        // to the NFC print preview and any other to the top menu, each with CLEAR_TOP and
        // SINGLE_TOP so an existing instance in the task is brought forward.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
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
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                // ローディング呼び出し時のみ、NFCOFF
                                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                                if (!isDenyNfc) {
                                    NFCAcceptedDialogActivity.setDenyNfc(true);
                                }
                                try {

                                    boolean firstFlg = true;
                                    // Polls until the worker writes FINISH; only the first poll
                                    // raises forceClose, later polls just repeat the cancel
                                    // request.
                                    while (createStatus != CREATE_STATUS_FINISH) {
                                        // キャンセルの場合
                                        cancelCreateIfRunning(firstFlg);


                                        if (firstFlg) {
                                            firstFlg = false;
                                        }
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            // 何もしない
                                        }
                                    }
                                } finally {
                                    if (!isDenyNfc) {
                                        // ローディング解除時に、NFCON
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                    }
                                }
                                pDialog.dismiss();
                            }
                        });
                        t.start();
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
                    // Returning without calling super keeps the default back handling from running
                    // for this key-up.
                    return false;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Key down is swallowed so only the key-up event acts.
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Clicks on the four toolbar buttons are disabled while the action runs and re-enabled after a
     * delay through Common.
     */
    public void onClick(View v) {
        // ボタン連打防止 START
        List<View> clickableViewList = Common.getViewsAndSetClickableFalse(this,
                new Integer[] {R.id.ARRANGE_MULTI1,R.id.ARRANGE_MULTI3,R.id.ARRANGE_MULTI4,R.id.ARRANGE_MULTI2});
        // ボタン連打防止 START

        onClickSub(v);

        // ボタン連打防止 END
        Common.setClickableTrueDelay(clickableViewList);
        // ボタン連打防止 END
    }


    /**
     * Same wait-and-cancel loop as the back key: while the worker runs, the action is deferred to
     * the wait dialog's dismiss listener, so onClickDetail runs on the UI thread only after
     * FINISH.
     */
    private void onClickSub(final View v) {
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
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // ローディング呼び出し時のみ、NFCOFF
                    boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {

                        boolean firstFlg = true;
                        while (createStatus != CREATE_STATUS_FINISH) {
                            // キャンセルの場合
                            cancelCreateIfRunning(firstFlg);

                            if (firstFlg) {
                                firstFlg = false;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // 何もしない
                            }
                        }
                    } finally {
                        if (!isDenyNfc) {
                            // ローディング解除時に、NFCON
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    pDialog.dismiss();
                }
            });
            t.start();
        } else {
            onClickDetail(v);
        }
    }

    /**
     * ARRANGE_MULTI4 means print preview for callers 0 and 11 and share for any other caller,
     * matching the icon and label chosen in initializeData.
     */
    private void onClickDetail(View v) {
        switch (v.getId()) {
            case R.id.ARRANGE_MULTI1: // 削除ボタン
                onClickDelete();
                break;
            case R.id.ARRANGE_MULTI2: // 完了ボタン
                onClickComplete();
                break;
            case R.id.ARRANGE_MULTI3: // 移動ボタン
                onClickMove();
                break;
            case R.id.ARRANGE_MULTI4: // プレビュー
                // 印刷の場合印刷確認アプリ起動
                if (mId == 0 || mId == 11) {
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
     * プレビューボタン押下時の処理を行う
     */
    private void onClickPrint() {

        // The outer loop only looks for a checked row; the first one found triggers a single pass
        // that gathers every checked path and returns, so the trailing alert runs only when
        // nothing is checked.
        if (mChecked == null) {
            Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
            return;
        }


        final int len = mChecked.length;
        for (int i = 0; i < len; i++) {
            if (mChecked[i]) {
                SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                // Storage is rechecked here because the card can be removed after the list was
                // loaded.
                if (SaveDomainData.getIsFilerSdCardDirectory(pref) && !Common.isExistsSDCard()) {
                    // SDカードが無い場合
                    Intent ret = getIntent();
                    ret.putExtra("EXPAND",  mChecked);
                    setResult(RESULT_CANCELED, ret);
                    finish();
                    return;
                }

                // 選択されたキャッシュディレクトリの一覧
                List<File> cacheDirectories = new ArrayList<File>();
                for (int j = 0; j < mChecked.length; j++) {
                    if (mChecked[j]) {
                        cacheDirectories.add(new File(mPath[j]));
                    }
                }
                // CreateCacheUtil builds the cache for the checked directories on a new thread.
                // Its result reaches the dismiss listener through the static
                // CreateCacheUtil.resultCode: -1 shows the no-scan-data dialog, any other value
                // stores the preview items under mPrintPreviewSessionKey and opens the print
                // preview matching the caller.
                final ProgressDialog pDialog = CreateCacheUtil.createWaitProgressDialog(this);
                final List<File> cacheDirectoriesFix = cacheDirectories;
                pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(CreateCacheUtil.resultCode == -1){
                            // スキャンデータが一件も無い場合
                            CreateCacheUtil.showNoScanDataDialog(DeleteSearchFilerActivity.this);
                        }else{
                            CreateCacheUtil.setV2PrintPreviewItems(cacheDirectoriesFix,mPrintPreviewSessionKey);
                            Intent intent = new Intent();
                            if (mId == 11) {
                                intent.setClass(DeleteSearchFilerActivity.this, V2NfcFilePrintPreviewActivity.class);
                            } else {
                                intent.setClass(DeleteSearchFilerActivity.this, V2FilePrintPreviewActivity.class);
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }
                });
                // The dialog is shown before the thread starts, so the thread's dismiss cannot
                // come first.
                pDialog.show();
                Runnable run = new Runnable() {
                    public void run() {
                        // ローディング呼び出し時のみ、NFCOFF
                        boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                        if (!isDenyNfc) {
                            NFCAcceptedDialogActivity.setDenyNfc(true);
                        }
                        try {
                            int tempCode = CreateCacheUtil.createCache(DeleteSearchFilerActivity.this, cacheDirectoriesFix);
                            CreateCacheUtil.resultCode = tempCode;
                        } finally {
                            if (!isDenyNfc) {
                                // ローディング解除時に、NFCON
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }
                        pDialog.dismiss();
                    }
                };
                Thread t = new Thread(run);
                t.start();
                return;
            }
        }
        Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
    }

    /**
     * 削除ボタン押下時の処理を行う
     */
    private void onClickDelete() {

        // Same detection as onClickPrint: when any row is checked, a non-cancellable confirm
        // dialog naming files and folders is shown, and only OK goes on to onClickDeleteDetail;
        // cancel leaves the checks in place.
        if (mChecked == null) {
            Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
            return;
        }

        final int len = mChecked.length;
        for (int i = 0; i < len; i++) {
            if (mChecked[i]) {
                SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                if (SaveDomainData.getIsFilerSdCardDirectory(pref) && !Common.isExistsSDCard()) {
                    // SDカードが無い場合
                    Intent ret = getIntent();
                    ret.putExtra("EXPAND",  mChecked);
                    setResult(RESULT_CANCELED, ret);
                    finish();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DeleteSearchFilerActivity.this);
                builder.setMessage(String.format(getString(R.string.MSG_DEL_ANY_CONFIRM), getString(R.string.SUBMSG_FILE) + "/" + getString(R.string.SUBMSG_FOLDER)));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        onClickDeleteDetail();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create();
                AlertDialog alert = builder.show();
                alert.setCanceledOnTouchOutside(false);
                return;
            }
        }
        Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
    }

    /**
     * 共有ボタン押下時の処理を行う
     */
    private void onClickShare() {
        // Maps each checked cache path to its scan-data file path and hands the whole list to
        // SendFile's multiple-share chooser with the start and no-app messages; the checks stay
        // set.
        if (mChecked == null) {
            Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
            return;
        }

        final int len = mChecked.length;
        for (int i = 0; i < len; i++) {
            if (mChecked[i]) {
                List<String> filepathArray = new ArrayList<String>();
                int j;
                for (j = 0; j < mChecked.length; j++) {
                    if (mChecked[j]) {
                        filepathArray.add(ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(mPath[j])));
                    }
                }

                if (j == 0) {
                    return;
                }
                // convert ArrayList to String[]
                SendFile oSendFile = new SendFile();
                oSendFile.openMultipleShareDialog(this,
                        getString(R.string.MSG_APPLICATION_START),
                        getString(R.string.MSG_NO_SEND_APP),
                        filepathArray.toArray(new String[filepathArray.size()]));
                return;
            }
        }
        Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
    }


    /**
     * Runs the deletions on a new thread behind a spinner. The dismiss listener reads
     * progressResult and shows the error or completion alert, whose OK closes the screen with
     * RESULT_OK.
     */
    private void onClickDeleteDetail() {
        // 参照先SDが無い場合
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        if (SaveDomainData.getIsFilerSdCardDirectory(pref) && !Common.isExistsSDCard()) {
            // SDカードが無い場合
            Intent ret = getIntent();
            ret.putExtra("EXPAND",  mChecked);
            setResult(RESULT_CANCELED, ret);
            finish();
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.MSG_DEL_DOING));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (progressResult != 0) {
                    showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_ERR));
                } else {
                    showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_COMPLETE));
                }
            }
        });
        mProgressDialog.show();

        Thread t = new Thread(new Runnable() {
            public void run() {
                // ローディング呼び出し時のみ、NFCOFF
                boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                if (!isDenyNfc) {
                    NFCAcceptedDialogActivity.setDenyNfc(true);
                }
                try {
                    List<String> pathArray = new ArrayList<String>();
                    List<String> dirArray = new ArrayList<String>();
                    int i;
                    // Collects each checked row's path and TAG_DIR marker in step and clears its
                    // flag, so the EXPAND extra sent on finish carries no checks.
                    for (i = 0; i < mChecked.length; i++) {
                        if (mChecked[i]) {
                            pathArray.add(mPath[i]);
                            // チェック解除
                            mChecked[i] = false;
                            dirArray.add(mSize[i]);
                        }
                    }

                    if (i == 0) {
                        return;
                    }

                    // Reset before the loop so a failure from an earlier run does not carry over.
                    progressResult = 0;

                    for (int k = 0; k < pathArray.size(); k++) {
                        String path = pathArray.get(k);
                        String dirTags = dirArray.get(k);
                        try {
                            // Folders delete the scan-data directory and files the scan-data file,
                            // each resolved from the cache path; the first exception marks failure
                            // and stops the loop, so later entries stay on disk.
                            if (TAG_DIR.equals(dirTags)) {
                                FileControl.delete(new File(ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(path))));
                            } else {
                                FileControl.delete(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(path))));
                            }

                        } catch (Exception e) {
                            progressResult = -1;
                            break;
                        }
                    }
                } finally {
                    if (!isDenyNfc) {
                        // ローディング解除時に、NFCON
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                }
                // Dismissed after NFC is restored, which fires the result alert.
                mProgressDialog.dismiss();
            }
        });
        t.start();
    }

    /**
     * 移動ボタン押下時の処理を行う
     */
    private void onClickMove() {
        // Gathers the checked rows, clears their flags and opens MoveFilerActivity for a result
        // with realFilesDir, the scan-data paths and the TAG_DIR markers; the result comes back
        // through onActivityResult under MOVE_SELECT.
        if (mChecked == null) {
            Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
            return;
        }

        final int len = mChecked.length;
        for (int i = 0; i < len; i++) {
            if (mChecked[i]) {
                SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                if (SaveDomainData.getIsFilerSdCardDirectory(pref) && !Common.isExistsSDCard()) {
                    // SDカードが無い場合
                    Intent ret = getIntent();
                    ret.putExtra("EXPAND",  mChecked);
                    setResult(RESULT_CANCELED, ret);
                    finish();
                    return;
                }

                int count = 0;
                List<String> pathArray = new ArrayList<String>();
                List<String> dirArray = new ArrayList<String>();
                for (int j = 0; j < mChecked.length; j++) {
                    if (mChecked[j]) {
                        pathArray.add(mPath[j]);
                        // チェック解除
                        mChecked[j] = false;
                        dirArray.add(mSize[j]);
                        count++;
                    }
                }

                if (count == 0) {
                    return;
                }

                // pathes[k] and dirTags[k] describe the same entry, so the two arrays are built in
                // the order the rows were collected.
                String[] dirTags = new String[dirArray.size()];

                for (int k = 0; k < dirArray.size(); k++) {
                    dirTags[k] = dirArray.get(k);
                }

                String[] pathes = new String[pathArray.size()];

                for (int k = 0; k < pathArray.size(); k++) {
                    if (TAG_DIR.equals(dirTags[k])) {
                        // Folders are sent as scan-data directory paths and files as scan-data
                        // file paths, both derived from the cache path.
                        pathes[k] = ScanFileUtil.getScandataDirectorypathFromCacheDirectory(new File(pathArray.get(k)));
                    } else {
                        pathes[k] = ScanFileUtil.getScandataFilepathFromCacheDirectory(new File(pathArray.get(k)));
                    }
                }

                Intent intent = new Intent(DeleteSearchFilerActivity.this, MoveFilerActivity.class);
                intent.putExtra("movefilerrealfilesdir", realFilesDir);
                intent.putExtra("pathes", pathes);
                intent.putExtra("dirtags", dirTags);
                startActivityForResult(intent, MOVE_SELECT);

                return;
            }
        }
        Common.showSimpleAlertDialog(getString(R.string.MSG_MOVE_REQUIRED), this);
    }

    /**
     * 完了ボタン押下時の処理を行う
     */
    private void onClickComplete() {

        // Returns OK with the current check flags under EXPAND, the same key other exits use for
        // either mChecked or isGroupExpand.
        Intent ret = getIntent();
        ret.putExtra("EXPAND",  mChecked);
        setResult(RESULT_OK, ret);
        finish();
    }

    /**
     * Flips isGrid, saves it in the profile, and rebuilds the screen with initializeData, which
     * loads the search again from disk.
     */
    private void onClickListGridChange() {
        SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData data = new ProfileData(pref, getString(R.string.profilesearch1st));
        isGrid = !isGrid;
        data.setIsGrid(isGrid);
        data.setProfileData(pref);
        initializeData();
    }

    /**
     * Non-cancellable alert whose OK returns RESULT_OK with mChecked under EXPAND and closes the
     * screen.
     */
    private void showSimpleAlertDialogFinish(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeleteSearchFilerActivity.this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent ret = getIntent();
                ret.putExtra("EXPAND",  mChecked);
                setResult(RESULT_OK, ret);
                finish();
            }
        });
        builder.create();
        AlertDialog alert = builder.show();
        alert.setCanceledOnTouchOutside(false);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filerlayout, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // リソースのアイコンの色を変更する
        Common.setOptionsMenuIconColorWhite(menu);
        // Returning true lets the menu be shown after the icons are recoloured.
        return true;
    }


    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem lItem) {
        // Same deferral as onClickSub; this returns true at once while the item's action may still
        // be waiting for the worker to finish.
        if (createStatus != CREATE_STATUS_FINISH) {
            final ProgressDialog pDialog = new ProgressDialog(thisActivity);
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onOptionsItemSelectedDetail(lItem);

                }
            });
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // ローディング呼び出し時のみ、NFCOFF
                    boolean isDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    if (!isDenyNfc) {
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {

                        boolean firstFlg = true;
                        while (createStatus != CREATE_STATUS_FINISH) {
                            // キャンセルの場合
                            cancelCreateIfRunning(firstFlg);

                            if (firstFlg) {
                                firstFlg = false;
                            }
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // 何もしない
                            }
                        }
                    } finally {
                        if (!isDenyNfc) {
                            // ローディング解除時に、NFCON
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    pDialog.dismiss();
                }
            });
            t.start();
        } else {
            onOptionsItemSelectedDetail(lItem);
        }
        return true;
    }

    private void onOptionsItemSelectedDetail(MenuItem lItem){
        int lId = lItem.getItemId();
        // The menu item uses the id ARRANGE_MULTI4, like the toolbar button, but here it toggles
        // between grid and list.
        if (lId == R.id.ARRANGE_MULTI4) {
            onClickListGridChange();
        }
    }



}

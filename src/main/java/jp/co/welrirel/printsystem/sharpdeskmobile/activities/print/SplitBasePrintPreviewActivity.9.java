package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener{

    /** 非同期処理スレッド*/
    private Thread ipthread;
    /** ハンドラ定義 */
    private final Handler mHandler = new Handler();
    /** 非同期処理スレッドの管理マップ */
    private final Map<UUID, ThreadSession> threadSessionMap
                                            = new LinkedHashMap<UUID, ThreadSession>();
    /** 自動ネットワーク切替の呼び出し状態のリスト */
    private final List<Boolean> calledAutoSwitchDefaultNetworkList
                                                = new ArrayList<Boolean>();
    /** プリンタ情報 */
    private PrinterData mPrinterData = null;;
    /** 設定画面で選択されたプリンタ情報のインデックス */
    private int mPrinterIndex = -1;
    /** プリンタマネージャで保持しているプライマリキー */
    private String mPrinterPrimaryKey = "";
    /**NFCデータ*/
    private PrinterData mNfcPrinterData = null;

    /** ステープルの設定値 デフォルトは STAPLENO とする */
    private String mStaple = "STAPLENO";
    /** パンチ機能の設定値 デフォルトは NONE とする */
    private String mPunch = "NONE";
    /** 集約印刷の設定値 デフォルトは 0 とする */
    private int mNup = 0;
    /** 一旦保留の設定値 true:一旦保留設定ON false:一旦保留設定OFF */
    private boolean mIsRetentionHold = false;
    /** プリントリリースの設定値
     true = ON, false = OFF */
    private boolean mIsPrintRelease = false;

    /**ユーザー操作でプログレスダイアログが消えるときにtrue セットする*/
    private boolean notStartSNMPCancel = false;
    
    /** プラグイン機能: ステープルの有無 */
    private boolean isExistsStapleSingle = false;
    /** プラグイン機能: ステープルレス(電子ステープル)の有無 */
    private boolean isExistsStaplelessStaple = false;
    /** プラグイン機能: パンチ2穴の有無 */
    private boolean isExistsPunch2Holes = false;
    /** プラグイン機能: パンチ3穴の有無 */
    private boolean isExistsPunch3Holes = false;
    /** プラグイン機能: パンチ4穴の有無 */
    private boolean isExistsPunch4Holes = false;
    /** プラグイン機能: 幅広パンチ4穴の有無 */
    private boolean isExistsPunch4HolesWide = false;
    /**
     * Whether NFC was already denied when the current worker started. Both worker threads write
     * it.
     */
    private boolean mSetDenyNfc = false;

    /**
     * 選択されたプリンタに応じてGUIパーツの状態（有効・表示）を制御する<br>
     * ・プリンタ非選択時、一部ボタンの無効化。<br>
     * ・一旦保留 / プリントリリース / 冗長印刷の設定値表示更新
     */
    private void updateUIByMfpCapable(){
        PrinterData data = getSelectedPrinterData();
        if(data != null) {
            // Retention hold and print release exclude each other. Active print release disables
            // the hold controls, and an active hold disables print release.
            findViewById(R.id.PrintPreview13).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.PrintPreview16).setEnabled(!mIsRetentionHold);
            findViewById(R.id.txtRetention).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.txtPrintRelease).setEnabled(!mIsRetentionHold);
            findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(!mIsRetentionHold);
            // 一旦保留の表示設定
            if (mIsRetentionHold){
                // 一旦保留ON
                ((TextView) findViewById(R.id.txtRetention)).setText(
                        getString(R.string.preview_print_retention_hold));
            } else {
                // 一旦保留OFF
                ((TextView) findViewById(R.id.txtRetention)).setText(
                        getString(R.string.preview_print_retention_nothold));
            }
            // プリントリリースの表示設定
            if (mIsPrintRelease){
                // プリントリリースON
                ((TextView) findViewById(R.id.txtPrintRelease)).setText(
                                getString(R.string.preview_print_printrelease_on));
            } else {
                // プリントリリースOFF
                ((TextView) findViewById(R.id.txtPrintRelease)).setText(
                                getString(R.string.preview_print_printrelease_off));
            }
            // 冗長印刷の表示設定
            if (("STAPLENO".equals(mStaple))
                    && ("NONE".equals(mPunch))){
                // ステープルOFF かつ パンチOFF
                ((TextView) findViewById(R.id.txtCompletion)).setText(
                                    getString(R.string.preview_print_completion_disabled));
            } else if ((! "STAPLENO".equals(mStaple))
                    && ("NONE".equals(mPunch))) {
                // ステープルON かつ パンチOFF
                ((TextView) findViewById(R.id.txtCompletion)).setText(
                                    getString(R.string.preview_print_completion_staple));
            } else if (("STAPLENO".equals(mStaple))
                    && (! "NONE".equals(mPunch))){
                // ステープルOFF かつ パンチON
                ((TextView) findViewById(R.id.txtCompletion)).setText(
                        getString(R.string.preview_print_completion_punch));
            } else {
                // ステープルON かつ パンチON
                ((TextView) findViewById(R.id.txtCompletion)).setText(
                        getString(R.string.preview_print_completion_staple)
                        + ", "
                        + getString(R.string.preview_print_completion_punch));
            }
        } else {
            // 非選択時はボタンを無効化する
            findViewById(R.id.PrintPreview13).setEnabled(false);
            findViewById(R.id.PrintPreview16).setEnabled(false);
            ((TextView) findViewById(R.id.txtRetention)).setText("");
            ((TextView) findViewById(R.id.txtPrintRelease)).setText("");
            ((TextView) findViewById(R.id.txtCompletion)).setText("");
        }

        // プリントリリースが利用不可な場合、表示領域自体を非表示とする
        if (getIsPrintReleaseCapable(data)) {
            findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
        }

        // パンチ、ステープル共に利用不可な場合、表示領域自体を非表示とする
        if (getIsCompletionCapable()) {
            findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.fraCompletion).setVisibility(View.GONE);
        }
    }

    private void disabledButtonWithoutPrinterWiFi(PrinterData data){
        findViewById(R.id.PrintPreview1).setEnabled(false);
        // The printer button and name stay enabled so another printer can still be chosen.
        // Everything else is disabled and cleared.
        findViewById(R.id.PrintPreview2).setEnabled(true);
        findViewById(R.id.PrintPreview3).setEnabled(false);
        findViewById(R.id.PrintPreview4).setEnabled(false);
        findViewById(R.id.PrintPreview8).setEnabled(false);
        findViewById(R.id.PrintPreview9).setEnabled(false);
        findViewById(R.id.PrintPreview11).setEnabled(false);
        findViewById(R.id.PrintPreview13).setEnabled(false);
        findViewById(R.id.PrintPreview14).setEnabled(false);
        findViewById(R.id.PrintPreview15).setEnabled(false);
        findViewById(R.id.PrintPreview16).setEnabled(false);
        findViewById(R.id.PrintPreview18).setEnabled(false);
        findViewById(R.id.txtPrinterName).setEnabled(true);
        findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(false);
        findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(false);

        // Null data leaves the printer button blank. Otherwise the name is shown in double quotes.
        if( data != null) {
            ((Button) findViewById(R.id.PrintPreview2)).setText(
                    "\"" + data.getnameWithoutPrefix() + "\"");
        } else {
            ((Button) findViewById(R.id.PrintPreview2)).setText("");
        }
        ((TextView) findViewById(R.id.txtBusuu)).setText("");
        ((TextView) findViewById(R.id.txtRyoumenKatamen)).setText("");
        ((TextView) findViewById(R.id.txtColorMode)).setText("");
        ((TextView) findViewById(R.id.txtYoushiSize)).setText("");
        ((TextView) findViewById(R.id.txtMediaType)).setText("");
        ((TextView) findViewById(R.id.txtHanni)).setText("");
        ((TextView) findViewById(R.id.txtNup)).setText("");
        // 一旦保留
        ((TextView) findViewById(R.id.txtRetention)).setText("");
        // プリントリリース
        ((TextView) findViewById(R.id.txtPrintRelease)).setText("");
        // 冗長印刷
        ((TextView) findViewById(R.id.txtCompletion)).setText("");
        findViewById(R.id.addimage).setEnabled(false);
        findViewById(R.id.delimage).setEnabled(false);
    }
    // エラーダイアログを表示する。
    private void showAlertDialog(final String message){
        // Posted to mHandler, so this may be called from the worker threads. The dialog is then
        // built on the thread that created the activity.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Common.showSimpleAlertDialog(message ,
                        SplitBasePrintPreviewActivity.this);
            }
        });
    }
    private ProgressDialog mProgressDialog;
    /**
     * SNMPでプリンタオプションを取得し、その結果に応じて印刷タスクを開始する。<br>
     */
    private void startSNMP(final String ipAddress){
        // Clear the cancel flag from an earlier search. Otherwise the check after getPrinterOption
        // would end this run at once.
        SnmpManager.setSearchCancel(false);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// ぐるぐるを表示
        mProgressDialog.setMessage(getString(R.string.MSG_PRINTEROPTION_GET));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE
                , getString(R.string.cancel_msg)
                ,new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface di, int i) {
                        // Both flags are set so the running option query stops and the result is
                        // treated as cancelled.
                        SnmpManager.setGetMibEnd(true);
                        SnmpManager.setSearchCancel(true);
                    }
                });
        mProgressDialog.show();

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                //for NFC
                mSetDenyNfc  = NFCAcceptedDialogActivity.isDenyNfc();
                // Deny NFC only if it was not already denied, and remember that in mSetDenyNfc so
                // the exit paths re-allow it only in that case. A denial set elsewhere is never
                // cleared here.
                if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(true); }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {}

                SharedPreferences preferences = getSharedPreferences(
                        "SharpdeskM",MODE_PRIVATE);
                ProfileData profileData = new ProfileData(
                        preferences,getString(R.string.profilesearch1st));

                SnmpManager.getPrinterOption(ipAddress, profileData);

                invisibleProgressDialogCancel();
                // Cancel is only seen once getPrinterOption has returned. This path undoes the
                // network switch and the NFC denial before exiting.
                if (SnmpManager.isSearchCancel()) {
                    setAutoSwitchDefaultNetworkFalse();
                    //for NFC
                    if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(false); }
                    return;
                }
                // MFPあり and PCLなし
                if(SnmpManager.isExistsMFP() && !SnmpManager.isExistsPCL()){
                    mProgressDialog.dismiss();
                    showAlertDialog(getString(R.string.MSG_NO_PRINTOPTION_PCL));
                    setAutoSwitchDefaultNetworkFalse();
                    //for NFC
                    if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(false); }
                // MFPあり and PSなし
                } else if (SnmpManager.isExistsMFP() && !SnmpManager.isExistsPS()) {
                    // Without PS, a job with no N-up goes out as TIFF, and an N-up job takes its
                    // own path. These success branches leave the NFC denial and network switch as
                    // they are.
                    if (mNup == 0) {
                        startPrintTask(Common.FILE_TYPE.TIFF);
                    } else {
                        //for NoPsNoNUp
                        startPrintTaskForNoPsNoNUp();
                    }
                    // MFPなし
                } else if (!SnmpManager.isExistsMFP()) {
                    mProgressDialog.dismiss();
                    showAlertDialog(getString(R.string.MSG_NETWORK_ERR));
                    setAutoSwitchDefaultNetworkFalse();
                    //for NFC
                    if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(false); }
                } else {
                    // MFP with both PCL and PS present prints as PDF.
                    startPrintTask(Common.FILE_TYPE.PDF);
                }
            }
        };
        ipthread = new Thread(task);
        ipthread.start();
    }
    private void showWaitProgressDialog(){
        // Built inside the posted Runnable because this is called from outside the handler's
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(SplitBasePrintPreviewActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// ぐるぐるを表示
                mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE
                        , getString(R.string.cancel_msg)
                        ,new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int i) {
                                notStartSNMPCancel = true;
                            }
                        });
                mProgressDialog.show();
            }
        });
    }
    private void notStartSNMP(){
        // Reset before the dialog is shown. The dialog is posted to the handler, so it may appear
        // after the worker has already started.
        notStartSNMPCancel = false;
        showWaitProgressDialog();
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                //for NFC
                mSetDenyNfc  = NFCAcceptedDialogActivity.isDenyNfc();
                if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(true); }

                try { Thread.sleep(1000);
                } catch (InterruptedException e) { }

                invisibleProgressDialogCancel();
                // The flag is read once, after the one-second wait. Cancel pressed later than that
                // does not stop the print task.
                if (notStartSNMPCancel) {
                    setAutoSwitchDefaultNetworkFalse();
                    if (!mSetDenyNfc) { NFCAcceptedDialogActivity.setDenyNfc(false); }
                } else {
                    // No file type is passed because printer options were not queried on this
                    // path.
                    startPrintTask(null);
                }
            }
        };
        ipthread = new Thread(task);
        ipthread.start();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // utility methods
    // dpi取得(200決め打ち)
    private int[] getDpiArray(List<String> filePaths) {
        // Every file gets 200, whatever its content. The array length always matches the list
        // size.
        int[] fileDpiArray = new int[filePaths.size()];
        for( int i = 0; i < filePaths.size(); i++ ) {
            fileDpiArray[i] = 200;
        }
        return fileDpiArray;
    }

    // BitmapFactory.Options の width / height 取得
    private int[] getBitmapFactoryOptionsWidthArray(List<String> filePaths, boolean isWidth) {
        BitmapFactory.Options opt;
        int[] result = new int[filePaths.size()];;
        for( int i = 0; i < filePaths.size(); i++ ) {
            // A fresh Options per file, so one file's bounds never carry over to the next.
            opt = new BitmapFactory.Options();
            // Reads only the image header, so no bitmap is allocated. A file that cannot be
            // decoded yields -1 for width and height.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePaths.get(i), opt);
            if (isWidth) {
                result[i] = opt.outWidth;
            } else {
                result[i] = opt.outHeight;
            }
        }
        return result;
    }
    // ファイルのファイルサイズ取得
    private int[] getFileLengthArray(List<String> filePaths) {
        int[] sizeArray = new int[filePaths.size()];;
        for( int i = 0; i < filePaths.size(); i++ ) {
            // A missing file reports length 0.
            sizeArray[i] = (int)new File(filePaths.get(i)).length();
        }
        return sizeArray;
    }
    ////////////////////////////////////////////////////////////////////////////////

    private boolean getIsRetentionHoldDefault() {
        SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(preferences,getString(R.string.profilesearch1st));
        return profileData.getretentionIsHold();
    }

    private boolean getIsRetentionAuthDefault() {
        SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(preferences,getString(R.string.profilesearch1st));
        return profileData.getretentionAuth();
    }

    private String getRetentionPasswordDefault() {
        SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(preferences,getString(R.string.profilesearch1st));
        return profileData.getretentionPassword();
    }

    /**
     * 現在のプリントリリース実行可否状態を取得。
     */
    private boolean getIsPrintRelease(PrinterData data) {
       // True only when the device supports print release and the user turned it on.
       return getIsPrintReleaseCapable(data) && mIsPrintRelease;
    }

    /**
     * プリントリリース実行可否状態を取得。
     */
    private boolean getIsPrintReleaseCapable(PrinterData data) {
        return data != null
                && data.getIsPrintRelease()
                    && data.getIsPrintReleaseDataReceive();
    }

    /**
     * プリントリリース情報のPJLコードを取得。
     */
    private String getPrintReleasePJL() {
        // An empty string means the job carries no print release value. ON or OFF is sent only for
        // a capable printer.
        return getIsPrintReleaseCapable(getSelectedPrinterData()) ? (mIsPrintRelease ? "ON" : "OFF") : "" ;
    }

    /**
     * 冗長印刷の設定可否状態を取得。
     */
    private boolean getIsCompletionCapable() {
        return getIsStapleCapable() || getIsPunchCapable();
    }

    /**
     * プラグイン ステープルの利用可能状態を取得。
     */
    private boolean getIsStapleCapable() {
        return (isExistsStapleSingle
                || isExistsStaplelessStaple);
    }

    /**
     * プラグイン ステープル情報のPJLコードを取得。
     */
    private String getStaplePJL() {
        /*
            プリンタが以下のような状態の場合にはステープルの値を印刷時にジョブに乗せない。
            ・ステープル、電子ステープルがともに非搭載
         */
        return getIsStapleCapable() ? mStaple : "";
    }

    /**
     * プラグイン パンチの利用可能状態を取得。
     */
    private boolean getIsPunchCapable() {
        return (isExistsPunch2Holes
                || isExistsPunch3Holes
                || isExistsPunch4Holes
                || isExistsPunch4HolesWide);
    }

    /**
     * プラグイン パンチ情報のPJLコードを取得。
     */
    private String getPunchPJL() {
        /*
            プリンタが以下のような状態の場合にはパンチの値を印刷時にジョブに乗せない。
            ・パンチが非搭載
         */
        return getIsPunchCapable() ? mPunch : "";
    }
    /** 最後に登録されたスレッドセッションをキャンセルする */
    private void cancelLastThreadSession() {
        if (threadSessionMap.size() > 0) {
            UUID mLastId = null;
            // LinkedHashMap iterates in insertion order, so the last key visited is the most
            // recently registered session. An empty map is skipped above.
            for (UUID id : threadSessionMap.keySet()) {
                mLastId = id;
            }
            threadSessionMap.get(mLastId).setIsCancel(true);
            // Ends only this session's SnmpManager instance, so other sessions' MIB reads keep
            // running.
            threadSessionMap.get(mLastId).getSnmpManager().setStapleGetMibEnd(true);
        }
    }
    /**
     * NetworkManagerの自動デフォルトネットワーク切替を有効にし、
     * 呼び出し状態をリストに積む。
     * 　未設定だった場合はfalse、既に設定済みでリストが空でない場合はtrueを積む。
     */
    private void setAutoSwitchDefaultNetworkTrue() {
        // Works like a reference count. The first caller that switches auto switching on pushes
        // false. Later callers push true, but only while the list is non-empty. If auto switching
        // was already on with an empty list, something else enabled it, so nothing is pushed and
        // this class never turns it off.
        NetworkManager networkManager = NetworkManager.getInstance();
        if (!networkManager.isAutoSwitchDefaultNetwork()) {
            networkManager.setAutoSwitchDefaultNetwork(true);
            calledAutoSwitchDefaultNetworkList.add(false);
        } else if (calledAutoSwitchDefaultNetworkList.size() > 0) {
            calledAutoSwitchDefaultNetworkList.add(true);
        }
    }
    /**
     * リストが1件の場合のみNetworkManagerの自動デフォルトネットワーク切替を無効にし、
     * リストの末尾を取り除く。
     */
    private void setAutoSwitchDefaultNetworkFalse() {
        // Only the last remaining entry, the call that actually enabled auto switching, turns it
        // off. Example: two True calls give [false, true]. The first False leaves [false] with
        // switching still on. The second False disables it and leaves []. Calling this on an empty
        // list does nothing.
        if (calledAutoSwitchDefaultNetworkList.size() == 1) {
            NetworkManager.getInstance().setAutoSwitchDefaultNetwork(false);
        }
        if (calledAutoSwitchDefaultNetworkList.size() > 0) {
            calledAutoSwitchDefaultNetworkList.remove(calledAutoSwitchDefaultNetworkList.size() - 1);
        }
    }
    /**
     * Each session owns its own SnmpManager, so a session can be cancelled without touching the
     * static search state.
     */
    public class ThreadSession {
        private final SnmpManager localSnmpManager = new SnmpManager();
        private boolean isCancel = false;
        public boolean getIsCancel() {
            return isCancel;
        }
        public void setIsCancel(boolean isCancel) {
            this.isCancel = isCancel;
        }
        public SnmpManager getSnmpManager() {
            return localSnmpManager;
        }
    }
    /**
     * 選択されたプリンタデータを取得する。
     */
    private PrinterData getSelectedPrinterData() {
        // A printer chosen by NFC takes precedence over one chosen from the list.
        return (mNfcPrinterData != null ? mNfcPrinterData : mPrinterData);
    }
    /**
     * MFPリストから選択したプリンタデータを設定する。
     * mPrinterDataにはMFPリストから選択したプリンタ情報を、
     * mPrinterPrimaryKeyにはプリンタデータのプライマリキーを、
     * mPrinterIndexにはそのキーに対応するインデックスを設定する。
     */
    private void setSelectedPrinterDataByMfpList(final PrinterData data) {
        mPrinterData = data;
        // Clear the NFC choice, or getSelectedPrinterData would keep returning it. data must not
        // be null because getId is called on it.
        mNfcPrinterData = null;
        mPrinterPrimaryKey = data.getId();
        SharedPreferences preferences =
                getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        PrinterDataManager pdManager = new PrinterDataManager(preferences);
        // The index is looked up by primary key in the stored printer list.
        mPrinterIndex = pdManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
    }

    /**
     *  プリンターのNFCカードから取得したプリンターデータを設定する。
     */
    protected void setSelectedPrinterDataByNfc(final PrinterData data) {
        mPrinterData = null;
        mNfcPrinterData = data;
        // The same values as the field defaults, meaning no list selection.
        mPrinterPrimaryKey = "";
        mPrinterIndex = -1;
    }
    /**
     * プリンタ詳細 パンチ有効判断
     */
    private boolean isEnabledPunchByPaperSize(int position) {
        boolean ret;
        switch(position)
        {
            // Punch and 1-2 point staple are allowed for the same set of size IDs.
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }
    /**
     * プリンタ詳細 ステープル1-2辺有効判断
     */
    private boolean isEnabledStaple12ByPaperSize(int position) {
        boolean ret;
        switch(position)
        {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }
    /**
     * プリンタ詳細 ステープルレス有効判断
     */
    private boolean isEnabledStaplelessByPaperSize(int position) {
        // 現時点では全サイズ無効にしておく。
        return false;
    }
    /**
     * プリンタ詳細 封筒判断
     * @param position サイズID
     * @return 封筒の場合true
     */
    private boolean isEnvelope (int position) {
        boolean ret;
        switch (position) {
            // Envelope IDs exclude 18, which isPostCard handles on its own.
            case 14:
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }
    /**
     * プリンタ詳細 ハガキ判断
     * @param position サイズID
     * @return ハガキの場合true
     */
    private boolean isPostCard(int position) {
        boolean ret;
        switch (position) {
            case 18:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }
}

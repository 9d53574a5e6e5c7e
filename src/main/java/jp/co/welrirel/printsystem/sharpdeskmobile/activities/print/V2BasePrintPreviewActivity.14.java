package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.PDF;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /*
     ****************************************************************
     * 定数定義
     ****************************************************************
     */
    /** クラス名タグ */
    private final static String TAG;
    protected String printPreviewSessionKey;

    /** スレッド処理のマップ */
    private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<>();
    private final List<Boolean> calledAutoSwitchDefaultNetworkList = new ArrayList<>();

    /*
     ****************************************************************
     * フィールド定義
     ****************************************************************
     */
    /** 選択プリンター情報 */
    private PrinterData mPrinterData = null;

    /** 選択したプリンター情報のインデックス */
    private int mPrinterIndex = -1;

    /** プリンターのプライマリーキー（ビジネスキー） */
    private String mPrinterPrimaryKey = "";

    private PrinterData mNfcPrinterData = null;

    /** ステープル */
    private String mStaple = "STAPLENO";

    /** パンチ */
    private String mPunch = "NONE";

    /** 本体経由の保留保存を選択済みか */
    private boolean mIsRetentionHold = false;

    /** 本体経由の認証保存を選択済みか */
    private boolean mIsRetentionAuth = false;

    /** 本体経由の保存のパスワード */
    private String mRetentionPassword = "";

    /** プリントリリースが有効か */
    private boolean mIsPrintRelease = false;

    /** すべてのシートが選択済みか */
    private int mAllSheets = 0;

    /** 暗号化データエラーなら true  */
    private boolean mIsEncryptError = false;

    /** プレビュー単一対応/複数対応 */
    private boolean isSingle = true;

    /** ステープル1位置有効 */
    private boolean isExistsStapleSingle = false;

    /** ステープルレス有効 */
    private boolean isExistsStaplelessStaple = false;

    /** 2穴パンチ有効 */
    private boolean isExistsPunch2Holes = false;

    /** 3穴パンチ有効 */
    private boolean isExistsPunch3Holes = false;

    /** 4穴パンチ有効 */
    private boolean isExistsPunch4Holes = false;

    /** 4穴(ワイド)パンチ有効 */
    private boolean isExistsPunch4HolesWide = false;

    /*
     ****************************************************************
     * プライベートメソッド
     ****************************************************************
     */
    private String getRetentionPasswordDefault() {
        // プロファイル管理から現在設定されているプロファイルを取得
        SharedPreferences prefer = this.getSharedPreferences("SharpdeskM", 0);
        String profileSearchFirstKey = this.getString(R.string.profilesearch1st); //初回起動時のキー
        ProfileData profileData = new ProfileData(prefer, profileSearchFirstKey);

        return profileData.getretentionPassword();
    }

    /**
     * 本体経由の保留保存を選択済みか取得します。
     */
    private boolean getIsRetentionHold() {
        // With a single-item preview whose data failed decryption, hold storage is reported off
        // whatever the user chose. In multi-item mode the user's choice is kept.
        return (!isSingle || !mIsEncryptError) && mIsRetentionHold;
    }

    /**
     * 本体経由の認証保存を選択済みか取得します。
     */
    private boolean getIsRetentionAuth() {
        return (!isSingle || !mIsEncryptError) && mIsRetentionAuth;
    }

    /**
     * 本体経由の保存のパスワードを取得します。
     */
    private String getRetentionPassword() {
        // Same rule as the retention flags: single-item mode with a decryption error sends an
        // empty password.
        return (isSingle && mIsEncryptError) ? "" : mRetentionPassword;
    }

    /**
     * プリントリリースが有効か取得します。
     *
     */
    private boolean getIsPrintRelease(PrinterData printerData) {
        return getIsPrintReleaseCapable(printerData) && mIsPrintRelease;
    }

    /**
     * プリントリリースが設定できるか取得します。
     *
     */
    private boolean getIsPrintReleaseCapable(PrinterData printerData) {
        return (printerData != null) && printerData.getIsPrintRelease() && printerData.getIsPrintReleaseDataReceive();
    }

    /**
     * プリントリリースの印刷ジョブ送信用の値を取得します。
     *
     */
    private String getPrintReleasePJL() {
        // An empty string means the printer cannot do print release, so no value is sent.
        // Otherwise the user's choice becomes ON or OFF. This uses the NFC printer when one is
        // set.
        return getIsPrintReleaseCapable(getSelectedPrinterData()) ? (mIsPrintRelease ? "ON" : "OFF") : "";
    }

    /**
     * 完成のオプションが有効か取得します。
     *
     */
    private boolean getIsCompletionCapable() {
        return getIsStapleCapable() || getIsPunchCapable();
    }

    /**
     * すべてのシートの印刷ジョブ送信用の値を取得します。
     *
     */
    private String getAllSheetsPJL() {
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(this.printPreviewSessionKey).getItems();

        // The value applies only to a single-item preview holding exactly one Excel file.
        // mAllSheets 0 gives OFF and any other value gives ON.
        return isSingle && items.size() == 1 && Common.checkFiletype(items.get(0).getScandataFilepath()) == Common.FILE_TYPE.EXCEL ? (mAllSheets == 0 ? "OFF" : "ON") : "";
    }

    /**
     * ステープルが設定可能か取得します。
     *
     */
    private boolean getIsStapleCapable() {
        return isExistsStapleSingle || isExistsStaplelessStaple;
    }

    /**
     * ステープルの印刷ジョブ送信用の値を取得します。
     *
     */
    private String getStaplePJL() {
        // An empty string is sent when the printer reports neither staple option, so a leftover
        // mStaple value is never sent to such a printer.
        return getIsStapleCapable() ? mStaple : "";
    }

    /**
     * パンチが設定可能か取得します。
     *
     */
    private boolean getIsPunchCapable() {
        return isExistsPunch2Holes || isExistsPunch3Holes || isExistsPunch4Holes || isExistsPunch4HolesWide;
    }

    /**
     * パンチの印刷ジョブ送信用の値を取得します。
     *
     */
    private String getPunchPJL() {
        // Likewise, mPunch is sent only when at least one punch option was reported.
        return getIsPunchCapable() ? mPunch : "";
    }

    /**
     * 最後のスレッド セッションのキャンセルフラグをtrueに設定します。
     *
     */
    private void cancelLastThreadSession() {
        if (threadSessionMap.size() > 0) {
            // SnmpManagerクラスでキャンセルフラグを有効にするためキャンセルボタンを押下した最後のスレッド セッションが必要
            UUID lastKey = null;
            for (UUID key : threadSessionMap.keySet()) {
                lastKey = key;
            }

            // キャンセルフラグ true設定
            threadSessionMap.get(lastKey).setIsCancel(true);
            // The SnmpManager also gets the end flag set, so the cancel reaches the SNMP side as
            // well as this session's own flag.
            threadSessionMap.get(lastKey).getSnmpManager().setStapleGetMibEnd(true);
        }
    }

    /**
     * ネットワーク自動切り替えの状態を更新します。
     */
    private void setAutoSwitchDefaultNetworkTrue() {
        NetworkManager networkMgr = NetworkManager.getInstance();
        if (!networkMgr.isAutoSwitchDefaultNetwork()) {
            // ネットワーク自動切り替えがONでない場合はON
            networkMgr.setAutoSwitchDefaultNetwork(true);
            // Only the call that actually turned auto-switching on pushes false. Later calls push
            // true, so the stack depth counts nested users. If something else had already enabled
            // it and the list is empty, nothing is pushed, and the matching release leaves it on.
            calledAutoSwitchDefaultNetworkList.add(false);
        } else if (calledAutoSwitchDefaultNetworkList.size() > 0) {
            // ネットワーク自動切り替え中はtrue追加
            calledAutoSwitchDefaultNetworkList.add(true);
        }
    }

    /**
     * ネットワーク自動切り替えの状態を戻します。
     */
    private void setAutoSwitchDefaultNetworkFalse() {
        // Each call must pair with one setAutoSwitchDefaultNetworkTrue. Auto-switching goes off
        // only when the outermost entry is popped, e.g. True, True, False, False turns it off on
        // the second False only.
        if (calledAutoSwitchDefaultNetworkList.size() == 1) {
            // 最初の呼び出しに対応する場合はOFF
            NetworkManager networkMgr = NetworkManager.getInstance();
            networkMgr.setAutoSwitchDefaultNetwork(false);
        }
        if (calledAutoSwitchDefaultNetworkList.size() > 0) {
            // 最後に追加した状態を削除
            calledAutoSwitchDefaultNetworkList.remove(calledAutoSwitchDefaultNetworkList.size() - 1);
        }
    }

    private PrinterData getSelectedPrinterData() {
        // An NFC selection takes precedence over a list selection. The two setters below keep at
        // most one of them non-null.
        return this.mNfcPrinterData != null ? this.mNfcPrinterData : this.mPrinterData;
    }

    private void setSelectedPrinterDataByMfpList(PrinterData selectedPrinterData) {
        this.mPrinterData = selectedPrinterData;
        this.mNfcPrinterData = null;

        // selectedPrinterData must not be null here. The index is looked up by the printer's id in
        // the same "SharpdeskM" preferences.
        this.mPrinterPrimaryKey = this.mPrinterData.getId();
        SharedPreferences prefer = this.getSharedPreferences("SharpdeskM", 0);
        this.mPrinterIndex = new PrinterDataManager(prefer).getPrinterIndexForKeyInclude(this.mPrinterPrimaryKey);
    }

    protected void setSelectedPrinterDataByNfc(PrinterData selectedPrinterData) {
        this.mPrinterData = null;
        this.mNfcPrinterData = selectedPrinterData;

        // An empty key and index -1 mark that the selected printer has no entry in the stored
        // printer list.
        this.mPrinterPrimaryKey = "";
        this.mPrinterIndex = -1;
    }


    /**
     * ギャラリーへのアクセス権限を確認し、画像選択または権限要求を行います。
     */
    void checkGalleryPermission() {

        // Android13以上、または、Android13未満で権限を持っている場合、画像選択へ
        if (Build.VERSION.SDK_INT >= 33 ||
                getApplicationContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // 画像選択へ
            onClickDetailAddImageGallery();
        } else {
            // 許可を求める
            requestGalleryPermission();
        }
    }

    /**
     * ギャラリーへのアクセス権限を要求します。
     */
    private void requestGalleryPermission() {
        // Request code 0 must match the case handled in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
    }

    /**
     * 権限要求の結果を処理します。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading an element.
                if (grantResults.length == 1 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 画像選択へ
                    onClickDetailAddImageGallery();
                } else {
                    // 許可されなかった場合の処理
                    // 再度の許可要求ができない場合は設定画面（ユーザーが権限をONにできる画面）を開く
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // 設定画面へのintent
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 横幅モード時にLayoutの高さを最初を変更
     *
     */
    public void setLandscapeLayoutHeight() {
        RelativeLayout previewHeader1 = (RelativeLayout) this.findViewById(R.id.previewHeader1);

        final float height = 110;
        // 110 dp is converted to pixels and truncated, e.g. 220 px at density 2.0.
        final int heightPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.getResources().getDisplayMetrics());

        // レイアウト高さを変更
        ViewGroup.LayoutParams layoutParam = previewHeader1.getLayoutParams();
        layoutParam.height = heightPX;
    }

    /**
     * 縦幅モード時にLayoutの高さを最初を変更
     *
     */
    public void setPortraitLayoutHeight() {
        RelativeLayout previewHeader1 = (RelativeLayout) this.findViewById(R.id.previewHeader1);

        final float height = 160;
        // 160 dp becomes, e.g., 480 px at density 3.0.
        final int heightPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, this.getResources().getDisplayMetrics());

        // レイアウト高さを変更
        ViewGroup.LayoutParams layoutParam = previewHeader1.getLayoutParams();
        layoutParam.height = heightPX;
    }

    /**
     * 各ファイルをPDF分割処理で確認し、最後の処理の戻り値を返却する
     *
     */
    public int isEncryptedFile(List<V2PrintPreviewItem> list) {
        // Each pass overwrites this value, so only the last file's result is returned. An empty
        // list returns 0, and an earlier failure, including -9998, is lost if a later file
        // succeeds.
        int totalReturnCode = 0;

        for (int index = 0; index < list.size(); index++) {
            String filepath = list.get(0).getScandataFilepath();
            String filepathdir = new File(filepath).getParent();
            String filepathExcel = list.get(index).getScandataFilepath();

            ArrayList<String> inList = new ArrayList<String>();
            ArrayList<Integer> pagesList = new ArrayList<Integer>();
            ArrayList<Integer> maxpagesList = new ArrayList<Integer>();
            ArrayList<Integer> ret = new ArrayList<Integer>();
            ArrayList<Integer> errorPages = new ArrayList<Integer>();


            inList.add(filepathExcel);
            pagesList.add(0);
            maxpagesList.add(0);
            try {
                // PDFオブジェクト作成
                PDF pdfImage = new PDF(filepath, filepathdir);
                // 画像取り出し
                totalReturnCode = pdfImage.splitToRaw(inList, pagesList, maxpagesList, ret, errorPages);
            } catch (Exception e) {
                LogUtil.d(TAG, "Exception: " + e.getMessage());
                totalReturnCode = -9998;
            }
        }
        return totalReturnCode;
    }

    private boolean isEnabledPunchByPaperSize(int paperSizeNo) {
        switch (paperSizeNo) {
            case 1: case 2: case 4: case 5:
            case 6: case 7: case 8:
                return true;
            default:
                return false;
        }
    }

    private boolean isEnabledStaple12ByPaperSize(int paperSizeNo) {
        switch (paperSizeNo) {
            case 1: case 2: case 4: case 5:
            case 6: case 7: case 8:
                return true;
            default:
                return false;
        }
    }

    private boolean isEnabledStaplelessByPaperSize(int paperSizeNo) {
        // Stapleless stapling is never enabled, whatever the paper size.
        return false;
    }

    private boolean isEnvelope(int paperSizeNo) {
        switch (paperSizeNo) {
            case 14: case 15: case 16: case 17:
            case 19: case 20: case 21: case 22:
                return true;
            default:
                return false;
        }
    }

    /**
     * N-UPがサポートしている用紙か判定する.
     */
    private boolean isNupSupport(int paperSizeNo) {
        // This is the punch and staple size set without 5.
        return paperSizeNo == 1 ||
                paperSizeNo == 2 ||
                paperSizeNo == 4 ||
                paperSizeNo == 6 ||
                paperSizeNo == 7 ||
                paperSizeNo == 8;
    }

    /**
     * ハガキか判定する.
     */
    private boolean isPostCard(int paperSizeNo) {
        return paperSizeNo == 18;
    }

    /**
     * Each background request gets its own SnmpManager and cancel flag, so cancelling the newest
     * session leaves earlier ones untouched.
     */
    public class ThreadSession {

        /** スレッドから実行するSnmpManager */
        private final SnmpManager localSnmpManager = new SnmpManager();

        /** ステープル取得の中断フラグ */
        private boolean isCancel = false;

        /**
         * ステープル取得を中断するか返却します。
         *
        */
        public boolean getIsCancel() {
            return this.isCancel;
        }

        /**
         * ステープル取得を中断するかを設定します。
         *
         * @param isCancel ステープル取得を中断するか
         */
        public void setIsCancel(boolean isCancel) {
            this.isCancel = isCancel;
        }

        /**
         * スレッドから実行するSnmpManagerを返却します。
         *
        */
        public SnmpManager getSnmpManager() {
            return this.localSnmpManager;
        }
    }
}

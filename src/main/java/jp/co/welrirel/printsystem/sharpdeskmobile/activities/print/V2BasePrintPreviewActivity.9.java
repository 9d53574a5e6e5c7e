package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CacheProperties;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * This key selects the preview session whose items drive the page count and orientation.
     */
    protected String printPreviewSessionKey;

    private final Handler mHandler = new Handler();

    /** 印刷する片面・両面設定の値  **/
    private int mPrintSide = 0;
    /** 印刷する用紙サイズ  **/
    private int mPaperSize = 0;
    /** 印刷する用紙種類  **/
    private String mMediaType = "DEFAULTMEDIATYPE";
    /** 印刷する綴じ位置  **/
    private String mBinding = "LEFTEDGE";
    /** 印刷するステープル  **/
    private String mStaple = "STAPLENO";
    /** 印刷するパンチ穴  **/
    private String mPunch = "NONE";
    /** 印刷する印刷範囲設定の値  **/
    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
    /** 印刷範囲の指定ページFROM  **/
    private int mPrintRangeFrom = 1;
    /** 印刷範囲の指定ページTO  **/
    private int mPrintRangeTo = 99;
    /** 印刷プレビュー範囲の最大ページ数  **/
    private int mPrintMaxPage = 99;
    /** 実プレビュー範囲の最大ページ数  **/
    private int mPrintMaxPageReal = 99;
    /** 暗号化ドキュメントエラー **/
    private boolean mIsEncryptError = false;
    /** 縦向きフラグ  **/
    private boolean isVertical = true;
    /** 単一ファイルフラグ  true:単一 /false:複数 **/
    private boolean isSingle = true;
    /** ステープル使用フラグ(片ステープル)  **/
    private boolean isExistsStapleSingle = false;
    /** ステープル使用フラグ(両ステープル)  **/
    private boolean isExistsStapleDual = false;
    /** ステープル使用フラグ(ステープルレス)  **/
    private boolean isExistsStaplelessStaple = false;
    /** パンチ使用フラグ(2穴)  **/
    private boolean isExistsPunch2Holes = false;
    /** パンチ使用フラグ(3穴) **/
    private boolean isExistsPunch3Holes = false;
    /** パンチ使用フラグ(4穴) **/
    private boolean isExistsPunch4Holes = false;
    /** パンチ使用フラグ(4穴ワイド) **/
    private boolean isExistsPunch4HolesWide = false;
    /** ジェネリックドライバー時のPDF判別用 PJL使用フラグ **/
    private int genericPdfVal = 1;

    /**
     * プレビュー画像と印刷設定を初期化する。
     */
    protected void createImageView(boolean REVERSE, boolean BOTTOMSETTING) {
        // 用紙サイズ、メディア種類の初期設定
        if (REVERSE) {
            // On the REVERSE path, the default paper size index is applied before any page or
            // range values are calculated.
            setDefaultPaperSizeIndex();
        }

        V2PrintPreviewSession printPreviewSession = V2PrintPreviewSession.getInstance(printPreviewSessionKey);
        List<V2PrintPreviewItem> printPreviewItemList = printPreviewSession.getItems();
        // This block only runs on the non-REVERSE path. If the list shrinks back to one item,
        // single mode is restored. If it grows, the page range is reset to "all", because a page
        // range only applies to a single file.
        if (!REVERSE && !isSingle && printPreviewItemList.size() == 1) {
            isSingle = true;
        } else if (!REVERSE && printPreviewItemList.size() != 1) {
            if (isSingle) {
                isSingle = false;
                // The range is reset only on the transition from single to multiple files.
                mChoicePrintRange = R.id.rangeinputdialog_rangeall;
            }
            // ファイルの向きを判定
            for (int i = 0; i < printPreviewItemList.size(); i++) {
                V2PrintPreviewItem printPreviewItem = printPreviewItemList.get(i);
                // A PDF always sets the orientation to vertical. For an image, only the bounds are
                // decoded, so no pixel data is loaded, and a width greater than the height sets
                // the orientation to horizontal.
                if (Common.checkFiletype(printPreviewItem.getScandataFilepath()) == Common.FILE_TYPE.PDF) {
                    isVertical = true;
                } else if (!isVertical) {
                    // 画像ファイルの場合
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile only fills in outWidth and
                    // outHeight.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(printPreviewItem.getScandataFilepath(), options);
                    if (options.outWidth > options.outHeight) {
                        isVertical = false;
                    } else {
                        isVertical = true;
                    }
                }
            }
        }

        // The page count comes from the number of HTML images in the first item's cache directory.
        if (isSingle && printPreviewItemList.size() > 0) {
            String cacheDirectory = printPreviewItemList.get(0).getCacheDirectory();

            // The external-launch screen and a cache that already holds rendered pages both rely
            // on the encryption flag stored in the first item's cache properties. Otherwise each
            // item is checked, and a detected encryption is saved to that item's cache properties
            // so later runs can read it instead of checking again.
            if((this instanceof V2OutsidePrintPreviewActivity) || getHtmlImgCountByCacheDir(new File(cacheDirectory)) > 0) {
                mIsEncryptError = getIsEncryptError(cacheDirectory);
            } else {
                for (int i = 0; i < printPreviewItemList.size(); i++) {
                    String itemCacheDirectory = printPreviewItemList.get(i).getCacheDirectory();
                    CacheProperties cacheProperties = new CacheProperties(itemCacheDirectory);
                    // 暗号化チェック
                    if (isEncryptedFile(printPreviewItemList) == -7) {
                        cacheProperties.setIsEncrypted(true);
                        cacheProperties.save();
                        mIsEncryptError = cacheProperties.getIsEncrypted();
                    }
                }
            }

            // When the directory has no images, the count used here is 0.
            int maxPage = getHtmlImgCountByCacheDir(
                new File(cacheDirectory)
            );
            int minPage = 1;

            mPrintMaxPage = maxPage;
            mPrintMaxPageReal = mPrintMaxPage;

            // 取得したHTMLの枚数が0枚の場合、1枚にする。
            if (maxPage == 0) {
                mPrintMaxPage = minPage;
            }

            // The range end always tracks the page count, and the start is clamped so that it is
            // never greater than the end. For example, with 3 pages and a previous start of 5, the
            // range becomes 3 to 3.
            mPrintRangeTo = mPrintMaxPage;
            if (mPrintMaxPage < mPrintRangeFrom) {
                mPrintRangeFrom = mPrintMaxPage;
            }
        } else {
            // With several files there is no per-page range. The range is fixed at 1 to 1 and the
            // real page count is 0.
            mIsEncryptError = false;
            mPrintMaxPageReal = 0;
            mPrintMaxPage = 1;

            mPrintRangeTo = mPrintMaxPage;
            if (mPrintMaxPage < mPrintRangeFrom) {
                mPrintRangeFrom = mPrintMaxPage;
            }
        }
        // ViewPager設定処理
        setViewPagerSetting();

        // プリンタ関係の設定を初期化する。
        if (!REVERSE && BOTTOMSETTING) {
            SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", 0);
            PrinterDataManager printerDataManager = new PrinterDataManager(sharedPreferences);
            // BOTTOMSETTING is overwritten here. On the non-REVERSE path it stays true only when
            // the selected printer is reached over NFC or Wi-Fi Direct. On every other path it
            // simply takes the value of REVERSE.
            BOTTOMSETTING = printerDataManager.getSelectedPrinterIsPrintByNfc(sharedPreferences, Common.wifiSSIDName) || printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPreferences, Common.wifiSSIDName);
        } else {
            BOTTOMSETTING = REVERSE;
        }

        // Printer data is read with the BOTTOMSETTING value decided above, not with the argument
        // that was passed in.
        getPrinterData(BOTTOMSETTING, REVERSE, Common.wifiSSIDName);
        // 外部アプリ起動時にのみ実行
        if (this instanceof V2OutsidePrintPreviewActivity) {
            SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", 0);
            PrinterDataManager printerDataManager = new PrinterDataManager(sharedPreferences);
            if(printerDataManager.getSelectedPrinterIsPrintByNfc(sharedPreferences, Common.wifiSSIDName)){
                // NFC接続の場合
                int menuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT |
                        NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG |
                        NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
                Intent intent = new Intent(this, NfcConnectionDialogActivity.class);
                intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
                startActivityForResult(intent, 9896);
            } else if (printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPreferences, Common.wifiSSIDName)) {
                // WiFi Direct接続の場合
                Intent intent = new Intent(this, WiFiDirectActivity.class);
                intent.putExtra("MENUTYPE", "printer");
                startActivityForResult(intent, 9991);
            } else {
                updatePrinterDataByMfpCapable();
            }
        }
    }


    private boolean getIsEncryptError(String cacheDirectory) {
        CacheProperties cacheProperties = new CacheProperties(cacheDirectory);
        boolean isEncryptError = cacheProperties.getIsEncrypted();
        return isEncryptError;
    }

    /**
     * エラーダイアログを表示する。
     * @param message message
     */
    private void showAlertDialog(final String message){
        // The dialog is posted to the handler created with this activity, so this method can be
        // called from a worker thread.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                Common.showSimpleAlertDialog(message, V2BasePrintPreviewActivity.this);
            }
        });
    }

    // ======================================================================================
    // [区分]
    //    プリンター属性文字列群
    // --------------------------------------------------------------------------------------

    /**
     * ページ番号設定テーブル<br>取得
     */
    private String[] stringTableByMaxPage(){
        // This gives entries "1" to mPrintMaxPage. After createImageView, mPrintMaxPage is at
        // least 1.
        String[] result = new String[mPrintMaxPage];
        for(int i = 0; i < mPrintMaxPage; i++){
            result[i] = Integer.toString(i + 1);
        }
        return result;
    }

    /**
     * 数値設定テーブル(1～99)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByNumber(){
        // This always gives 99 entries, "1" to "99", regardless of the page count.
        String[] result = new String[99];
        for(int i = 0; i < 99; i++){
            result[i] = Integer.toString(i + 1);
        }
        return result;
    }

    // --------------------------------------------------------------------------------------
    // 片面／両面
    // --------------------------------------------------------------------------------------

    /**
     * 片面／両面設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableBySide(){
        return new String[]{
                getString(R.string.preview_print_type1),
                getString(R.string.preview_print_type2),
                getString(R.string.preview_print_type3)
        };
    }

    // --------------------------------------------------------------------------------------
    // カラーモード
    // --------------------------------------------------------------------------------------

    /**
     * カラーモード設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByColorMode(){
        return new String[]{
                getString(R.string.preview_print_colormode1),
                getString(R.string.preview_print_colormode2),
                getString(R.string.preview_print_colormode3)
        };
    }

    /**
     * カラーモード設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByColorModePJL(){
        // These codes are index-aligned with stringTableByColorMode.
        return new String[]{
                "AUTO",
                "COLOR",
                "BW"
        };
    }

    // --------------------------------------------------------------------------------------
    // 用紙サイズ
    // --------------------------------------------------------------------------------------

    /**
     * 用紙サイズ設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByPaperSize(){
        return new String[]{
                getString(R.string.preview_print_papersize_A3WIDE),
                getString(R.string.preview_print_papersize_A3),
                getString(R.string.preview_print_papersize_A4),
                getString(R.string.preview_print_papersize_A5),
                getString(R.string.preview_print_papersize_B4),
                getString(R.string.preview_print_papersize_B5),
                getString(R.string.preview_print_papersize_LEDGER),
                getString(R.string.preview_print_papersize_LETTER),
                getString(R.string.preview_print_papersize_LEGAL),
                getString(R.string.preview_print_papersize_EXECUTIVE),
                getString(R.string.preview_print_papersize_INVOICE),
                getString(R.string.preview_print_papersize_FOOLSCAP),
                getString(R.string.preview_print_papersize_8k),
                getString(R.string.preview_print_papersize_16k),
                getString(R.string.preview_print_papersize_DL),
                getString(R.string.preview_print_papersize_C5),
                getString(R.string.preview_print_papersize_com10),
                getString(R.string.preview_print_papersize_MONARCH),
                getString(R.string.preview_print_papersize_JPOST),
                getString(R.string.preview_print_papersize_KAKUGATA2),
                getString(R.string.preview_print_papersize_CHOKEI3),
                getString(R.string.preview_print_papersize_YOKEI2),
                getString(R.string.preview_print_papersize_YOKEI4)
        };
    }

    /**
     * 用紙サイズ設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByPaperSizePJL(){
        // Each code is index-aligned with the display entry at the same position in
        // stringTableByPaperSize.
        return new String[]{
                "A3WIDE",
                "A3",
                "A4",
                "A5",
                "B4",
                "JISB5",
                "LEDGER",
                "LETTER",
                "LEGAL",
                "EXECUTIVE",
                "INVOICE",
                "FOOLSCAP",
                "CHINESE8K",
                "CHINESE16K",
                "DL",
                "C5",
                "COM10",
                "MONARCH",
                "JPOST",
                "KAKUGATA2",
                "CHOKEI3",
                "YOKEI2",
                "YOKEI4"
        };
    }

    // --------------------------------------------------------------------------------------
    // 両面
    // 用紙サイズ[非対応]の場合は 両面[非対応]となる
    // --------------------------------------------------------------------------------------

    /**
     * 両面[対応]/[非対応]<br>取得
     */
    private boolean isEnabledSide() {
        // 用紙サイズとメディア種類の両方が対応している場合
        boolean result = isEnabledSideByPaperSize(mPaperSize) &&
                isEnabledSideByMediaType(mMediaType);
        return result;
    }

    /**
     * Nupをサポートしているかをチェックする。
     *
     * @return 判定値
     */
    private boolean isEnabledForNupSupport() {
        // 汎用PDF以外、または用紙サイズがNup対応の場合に有効
        return isNupSupport(mPaperSize) || !isGenericPDF();
    }

    private boolean isGenericPDF() {
        // A genericPdfVal of 0 marks the generic PDF driver. The default of 1 means it is not
        // generic.
        return genericPdfVal == 0;
    }

    /**
     * 両面対応用紙サイズ判定
     * @param p 用紙サイズプロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledSideByPaperSize(int p) {
        return   p != 0
                && p != 9
                && !isEnvelope(p)
                && !isPostCard(p);
    }

    /**
     * 両面対応メディア判定
     * @param p メディア種類プロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledSideByMediaType(int p) {
        // p is a position in the current media type PJL table, so it must be below that table's
        // length (10 or 11).
        return isEnabledSideByMediaType(stringTableByMediaTypePJL()[p]);
    }

    /**
     * 両面対応メディア判定
     * @param p メディア種類プロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledSideByMediaType(String p) {
        // Labels, transparencies, envelopes and postcards do not allow duplex printing.
        return !"LABELS".equals(p)
                && !"TRANSPARENCY".equals(p)
                && !"ENVELOPE".equals(p)
                && !"POSTCARD".equals(p);
    }

    // --------------------------------------------------------------------------------------
    // 面付け
    // --------------------------------------------------------------------------------------

    /**
     * 面付け数設定テーブル
     */
    private String[] stringTableByNup() {
        return new String[]{
                getString(R.string.preview_print_nup_non),
                getString(R.string.preview_print_nup_2up),
                getString(R.string.preview_print_nup_4up)
        };
    }

    /**
     * 面付け順序設定テーブル
     */
    private String[] stringTableBy2upSeq() {
        return new String[]{
                getString(R.string.preview_print_2up_lefttoright),
                getString(R.string.preview_print_2up_righttoleft)
        };
    }

    /**
     * 面付け順序設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableBy4upSeq() {
        return new String[]{
                getString(R.string.preview_print_4up_upperlefttoright),
                getString(R.string.preview_print_4up_upperlefttobottom),
                getString(R.string.preview_print_4up_upperrighttoleft),
                getString(R.string.preview_print_4up_upperrighttobottom)
        };
    }

    // --------------------------------------------------------------------------------------
    // 用紙種類
    // --------------------------------------------------------------------------------------

    /**
     * 用紙種類インデックス<br>取得
     */
    private int getMediaTypeIndex() {
        String[] tableStr = stringTableByMediaTypePJL();

        for (int i = 0; i < tableStr.length; i++) {
            if (mMediaType.equals(tableStr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 用紙種類表示値<br>取得
     */
    private String getMediaTypeDisplayValue() {
        int value = getMediaTypeIndex();
        // The index comes from the PJL table and is used directly on the display table, so both
        // tables must stay in the same order and have the same length.
        return stringTableByMediaType()[value];
    }

    /**
     * 用紙種類設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByMediaType() {
        // The size must stay equal to the size in stringTableByMediaTypePJL. Envelope and postcard
        // paper sizes add an 11th entry at index 10. Every other paper size has exactly 10
        // entries.
        String[] result = new String[(isEnvelope(mPaperSize) || isPostCard(mPaperSize)) ? 11 : 10];
        result[0] = getString(R.string.preview_print_mediatype_defaultmediatype);
        result[1] = getString(R.string.preview_print_mediatype_plain);
        result[2] = getString(R.string.preview_print_mediatype_letterhead);
        result[3] = getString(R.string.preview_print_mediatype_preprinted);
        result[4] = getString(R.string.preview_print_mediatype_prepunched);
        result[5] = getString(R.string.preview_print_mediatype_recycled);
        result[6] = getString(R.string.preview_print_mediatype_color);
        result[7] = getString(R.string.preview_print_mediatype_labels);
        result[8] = getString(R.string.preview_print_mediatype_bond);
        result[9] = getString(R.string.preview_print_mediatype_transparency);

        if (isEnvelope(mPaperSize)) {
            result[10] = getString(R.string.preview_print_mediatype_envelope);
        } else if (isPostCard(mPaperSize)) {
            result[10] = getString(R.string.preview_print_mediatype_postcard);
        }

        return result;
    }

    /**
     * 用紙種類設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByMediaTypePJL() {
        // This table is index-aligned with stringTableByMediaType, and getMediaTypeIndex returns a
        // position into both. If mMediaType is ENVELOPE or POSTCARD and the paper size is neither
        // of these, the table has no matching entry and getMediaTypeIndex returns -1.
        String[] result = new String[(isEnvelope(mPaperSize) || isPostCard(mPaperSize)) ? 11 : 10];
        result[0] = "DEFAULTMEDIATYPE";
        result[1] = "PLAIN";
        result[2] = "LETTERHEAD";
        result[3] = "PREPRINTED";
        result[4] = "PREPUNCHED";
        result[5] = "RECYCLED";
        result[6] = "COLOR";
        result[7] = "LABELS";
        result[8] = "BOND";
        result[9] = "TRANSPARENCY";

        if (isEnvelope(mPaperSize)) {
            result[10] = "ENVELOPE";
        } else if (isPostCard(mPaperSize)) {
            result[10] = "POSTCARD";
        }

        return result;
    }

    // --------------------------------------------------------------------------------------
    // 綴じ位置
    // --------------------------------------------------------------------------------------

    /**
     * 綴じ位置インデックス<br>取得
     */
    private int getBindingIndex() {
        String[] tableStr = stringTableByBindingPJL();

        for (int i = 0; i < tableStr.length; i++) {
            if(mBinding.equals(tableStr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 綴じ位置表示値<br>取得
     */
    private String getBindingDisplayValue() {
        int value = getBindingIndex();
        // This uses the position from the binding PJL table, which is built for the same
        // mPrintSide.
        return stringTableByBinding()[value];
    }

    /**
     * 綴じ位置設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByBinding(){
        String[] result;
        // The binding options depend on mPrintSide. A value of 0 gives left, right and upper. A
        // value of 1 gives left and right. Any other value gives upper only. This branching must
        // match stringTableByBindingPJL.
        if (mPrintSide == 0) {
            result = new String[]{
                    getString(R.string.preview_print_binding_left),
                    getString(R.string.preview_print_binding_right),
                    getString(R.string.preview_print_binding_upper)};
        } else if (mPrintSide == 1) {
            result = new String[]{
                    getString(R.string.preview_print_binding_left),
                    getString(R.string.preview_print_binding_right)};
        } else {
            result = new String[]{
                    getString(R.string.preview_print_binding_upper)};
        }
        return result;
    }

    /**
     * 綴じ位置設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByBindingPJL(){
        String[] result;
        // After mPrintSide changes, mBinding may be missing from the new table, for example
        // UPPEREDGE when mPrintSide is 1. In that case getBindingIndex returns -1.
        if (mPrintSide == 0) {
            result = new String[]{
                    "LEFTEDGE",
                    "RIGHTEDGE",
                    "UPPEREDGE"};
        } else if (mPrintSide == 1) {
            result = new String[]{
                    "LEFTEDGE",
                    "RIGHTEDGE"};
        } else {
            result = new String[]{
                    "UPPEREDGE"};
        }
        return result;
    }

    // --------------------------------------------------------------------------------------
    // ステープル
    // プリンターの詳細情報から取得
    // --------------------------------------------------------------------------------------

    private int getStapleIndex() {
        String[] tableStr = stringTableByStaplePJL();

        for (int i = 0; i < tableStr.length; i++) {
            if(mStaple.equals(tableStr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ステープル表示値<br>取得
     */
    private String getStapleDisplayValue() {
        int value = getStapleIndex();
        // stringTableByStaple and stringTableByStaplePJL must stay the same length and order for
        // this lookup to show the right label.
        return stringTableByStaple()[value];
    }

    /*
     * ステープル設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByStaple() {
        String[] result;
        // "None" is always at index 0. Options follow in the order one staple, two staples,
        // stapleless, and each is present only if the printer reports it and the paper size allows
        // it. For example, single and dual stapling without stapleless gives a 3-entry table:
        // none, one, two.
        if (isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {
            if (isExistsStapleDual) {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    result = new String[4];
                    result[3] = getString(R.string.preview_print_staple_stapleless);
                } else {
                    result = new String[3];
                }
                result[2] = getString(R.string.preview_print_staple_two);
            } else {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    result = new String[3];
                    result[2] = getString(R.string.preview_print_staple_stapleless);
                } else {
                    result = new String[2];
                }
            }
            result[1] = getString(R.string.preview_print_staple_one);
        } else {
            if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                result = new String[2];
                result[1] = getString(R.string.preview_print_staple_stapleless);
            } else {
                result = new String[1];
            }
        }
        result[0] = getString(R.string.preview_print_staple_none);
        return result;
    }

    /*
     * ステープル設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByStaplePJL(){
        String[] result;
        // This branching must stay identical to stringTableByStaple, so that an index found here
        // selects the matching display string.
        if (isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {
            if (isExistsStapleDual) {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    result = new String[4];
                    result[3] = "STAPLELESS";
                } else {
                    result = new String[3];
                }
                result[2] = "STAPLEBOTH";
            } else {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    result = new String[3];
                    result[2] = "STAPLELESS";
                } else {
                    result = new String[2];
                }
            }
            result[1] = "STAPLELEFT";
        } else {
            if(isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                result = new String[2];
                result[1] = "STAPLELESS";
            } else {
                result = new String[1];
            }
        }
        result[0] = "STAPLENO";
        return result;
    }

    /**
     * ステープル[対応]/[非対応]<br>取得
     */
    private boolean isEnabledStaple() {
        // 取得プリンター情報の「ステープル」選択肢数が1個の場合「非対応」
        if (stringTableByStaplePJL().length == 1) {
            return false;
        }

        // 用紙種類がステープル非対応の場合「非対応」
        if (!isEnabledStapleByMediaType(mMediaType)) {
            return false;
        }
        return true;
    }

    /**
     * ステープル対応メディア判定
     * @param p メディア種類プロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledStapleByMediaType(int p) {
        // p is a position in the current media type PJL table, so it must be below that table's
        // length.
        return isEnabledStapleByMediaType(stringTableByMediaTypePJL()[p]);
    }

    /**
     * ステープル対応メディア判定
     * @param p メディア種類プロパティ
     * @return true:対象/false:対象外
     */
    private boolean isEnabledStapleByMediaType(String p) {
        // Bond paper is excluded here as well as the media types that rule out duplex.
        return !"LABELS".equals(p)
                && !"BOND".equals(p)
                && !"TRANSPARENCY".equals(p)
                && !"ENVELOPE".equals(p)
                && !"POSTCARD".equals(p);
    }

    // --------------------------------------------------------------------------------------
    // パンチ穴
    // プリンターの詳細情報から取得
    // --------------------------------------------------------------------------------------

    private int getPunchIndex() {
        String[] tableStr = stringTableByPunchPJL();

        for (int i = 0; i < tableStr.length; i++) {
            if(mPunch.equals(tableStr[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * パンチ穴表示値<br>取得
     */
    private String getPunchDisplayValue() {
        int value = getPunchIndex();
        // This uses the position from the PJL table, so both punch tables must list their entries
        // in the same order.
        return stringTableByPunch()[value];
    }

    /**
     * パンチ穴設定テーブル<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByPunch() {
        List<String> stringList = new ArrayList<>();
        stringList.add(getString(R.string.preview_print_punch_none));

        // "None" is always first. Hole options are added only when the paper size allows punching,
        // in the order 2, 3, 4, 4-wide, and each only if the printer reports it. This order must
        // match stringTableByPunchPJL.
        if (isEnabledPunchByPaperSize(mPaperSize)){
            if (isExistsPunch2Holes) {
                stringList.add(getString(R.string.preview_print_punch_two));
            }
            if (isExistsPunch3Holes) {
                stringList.add(getString(R.string.preview_print_punch_three));
            }
            if (isExistsPunch4Holes) {
                stringList.add(getString(R.string.preview_print_punch_four));
            }
            if (isExistsPunch4HolesWide) {
                stringList.add(getString(R.string.preview_print_punch_fourwide));
            }
        }

        // The list is copied into an array of exactly its size, so the result has no empty slots.
        String[] result = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            result[i] = stringList.get(i);
        }
        return result;
    }

    /*
     * パンチ穴設定コード(PJL)<br>取得===プリンター設定ごと変更NG
     */
    private String[] stringTableByPunchPJL(){
        List<String> stringList = new ArrayList<>();
        stringList.add("NONE");

        if (isEnabledPunchByPaperSize(mPaperSize)) {
            if (isExistsPunch2Holes) {
                stringList.add("TWO");
            }
            if (isExistsPunch3Holes) {
                stringList.add("THREE");
            }
            if (isExistsPunch4Holes) {
                stringList.add("FOUR");
            }
            if (isExistsPunch4HolesWide) {
                stringList.add("FOURWIDE");
            }
        }

        String[] result = new String[stringList.size()];
        for (int i = 0; i < stringList.size(); i++) {
            result[i] = stringList.get(i);
        }
        return result;
    }

    /**
     * パンチ穴[対応]/[非対応]<br>取得
     */
    private boolean isEnabledPunch() {
        // 取得プリンター情報の「パンチ穴」選択肢数が1個の場合「非対応」
        if (stringTableByPunchPJL().length == 1) {
            return false;
        }

        // 選択中の用紙種類がパンチ非対応の場合「非対応」
        if (!isEnabledPunchByMediaType(mMediaType)) {
            return false;
        }
        return true;
    }

}

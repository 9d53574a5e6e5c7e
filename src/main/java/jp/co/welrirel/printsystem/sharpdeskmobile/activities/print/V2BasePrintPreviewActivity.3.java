package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * Base preview activity. It resolves the selected printer and shows, hides, enables and labels the
 * print setting controls from the items in the preview session.
 */
public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener{

    /** プレビューセッションのキー */
    protected String printPreviewSessionKey;
    /** スレッドセッションMap */
    private final Map<UUID,ThreadSession> threadSessionMap = new LinkedHashMap<>();

    //---------------------------
    // Private変数
    //---------------------------

    protected boolean isFromGallery = false;
    private PrinterData mPrinterData = null;           // 選択されているプリンタ
    /**
     * -1 means no printer. The index counts the "none" entry.
     */
    private int mPrinterIndex = -1;                    // 選択されているプリンタの位置(無しを含む)
    private String mPrinterPrimaryKey = "";            // プリンタの主キー
    private PrinterData mNfcPrinterData = null;        // NFCで選択されたプリンタの情報

    /**
     * mPrintSide, mColorMode, mPaperSize and mNup index the display string tables, so each must
     * stay within its table's bounds.
     */
    private int mPrintCount         = 1;           // 部数
    private int mPrintSide          = 0;           // 用紙両面０－片面 / １－両面長辺 / ２－両面短辺
    private int mColorMode          = 0;           // カラーモード	 １内部値 2/3/4 参照
    private int mPaperSize          = 0;           // 用紙サイズ    ０－自動 /１－Ａ２/ ２－Ａ３/ ３－Ａ４/ ４－Ａ５/ ５－Ａ６/ ６－用紙サイズ指定
    private String mStaple          = "STAPLENO";
    private String mPunch           = "NONE";
    private int mNup                = 0;           // nUp枚集約 0～3
    private int m2upSeq             = 0;           // 重ね順 0～1
    private int m4upSeq             = 0;           // 重ね順 0～2
    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall; // 印刷範囲選択
    /**
     * The range defaults to pages 1 to 99.
     */
    private int mPrintRangeFrom     = 1;           // 範囲印刷から
    private int mPrintRangeTo       = 99;          // 範囲印刷まで
    private int mPrintMaxPageReal   = 99;          // 印刷の上限ページ数
    private String mPrintRangeDirect = "";         // 範囲印刷指定(Excel用)
    private boolean mIsPrintRelease = false;        // プリントリリースのON/OFF
    private int mAllSheets          = 0;            // Excelデータ印刷にて選択された全シートの印刷(0:False、1:True)
    private boolean mIsEncryptError = false;        //現在のPDFページが暗号化されているPDFか否か
    private boolean isSingle = true;

    /**
     * Rendered-image count from the cache directory. It can be 0 when nothing was rendered.
     */
    private int genericPdfVal = 1;
    private boolean isSupportMfpNup = false;
    /**
     * True when more than one item is shown with a printer selected.
     */
    private boolean multiplePdfVal = false;

    /**
     * プリンターデータの取得
     */
    private void getPrinterData(boolean isAlertEnabled, boolean isNfc, String ssid) {
        // 選択されているプリンタのデータをローカルデータに取得
        SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        PrinterDataManager pdManager = new PrinterDataManager(sp);
        // The list selection is cleared whenever NFC applies: either the stored selection is
        // NFC-based and no NFC data is held yet, or NFC printer data is already held.
        if (isNfc && null == mNfcPrinterData && pdManager.getSelectedPrinterIsPrintByNfc(sp, ssid)) {
            // NFCで選択されたプリンタが選択中のとき
            mPrinterData = null;
            mPrinterPrimaryKey = "";
            mPrinterIndex = -1;
        } else if (null != mNfcPrinterData) {
            // NFCで選択されたプリンタの情報があるとき
            mPrinterData = null;
            mPrinterPrimaryKey = "";
            mPrinterIndex = -1;
        } else {
            // プリンターPKから現在位置を再検索
            if ((mPrinterPrimaryKey.equals("")) || (-1 == (mPrinterIndex = pdManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey)))) {
                // Reached when no key is held or the held key no longer resolves to a printer.
                // Falls back to the printer currently selected for this SSID.
                PrinterData printerData = pdManager.getSelectedPrinter(sp, ssid);
                if (printerData != null) {
                    mPrinterPrimaryKey = printerData.getId();
                } else {
                    mPrinterPrimaryKey = "";
                }
                // 取得した値から位置を再度計算

                if (!mPrinterPrimaryKey.equals("")) {
                    mPrinterIndex = pdManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
                } else {
                    mPrinterIndex = -1;
                }
            }
            // An index of -1 also clears the key, so the next call searches from the selected
            // printer again instead of reusing a key that no longer matches.
            if (mPrinterIndex == -1) {
                mPrinterData = null;
                mPrinterPrimaryKey = "";
            } else {
                mPrinterData = pdManager.getPrinterForIndexInclude(mPrinterIndex);
            }

        }
        //画像数を取得
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

        // タイトルに選択された印刷可能なプリンタ名を表示する
        PrinterData printerData = getSelectedPrinterData();
        if (printerData != null) {
            // The page maximum goes into the title only for a single lone item, otherwise 0.
            // Example: one item with mPrintMaxPageReal 99 passes 99, two items pass 0.
            setTitle(createTitleString(printerData, isSingle && items.size() == 1 ? mPrintMaxPageReal : 0));
        } else {
            setTitle(getText(R.string.preview_print_item7));
            // The no-printer alert is shown only when isAlertEnabled is false. The title falls
            // back to the generic label in both cases.
            if (!isAlertEnabled) {
                Common.showSimpleAlertDialog(R.string.MSG_NO_PRINTER, this);
            }
        }
        //プリントボタン活性制御
        updateAllButton(printerData);
    }

    /**
     * 印刷設定が反映された後にプリンタデータ取得を再設定
     */
    protected void reGetPrinterData() {
        //画像数を取得
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

        // タイトルに選択された印刷可能なプリンタ名を表示する
        PrinterData printerData = getSelectedPrinterData();
        if (printerData != null) {
            setTitle(createTitleString(printerData, isSingle && items.size() == 1 ? mPrintMaxPageReal : 0));
        } else {
            setTitle(getText(R.string.preview_print_item7));
        }
        //プリントボタン活性制御
        updateAllButton(printerData);

        // threadSessionMap is a LinkedHashMap, so walking its keys to the end yields the most
        // recently registered session. Earlier sessions are not checked.
        if(threadSessionMap.size() > 0)
        {
            // 最後に登録されたキーを取得

            Iterator<UUID> it = threadSessionMap.keySet().iterator();
            UUID uuid = null;
            while(it.hasNext())
            {
                uuid = it.next();
            }

            //最後のスレッドセッションがキャンセルされていなければボタンを無効化する
            if(!threadSessionMap.get(uuid).getIsCancel()){
                // Re-disables the buttons just enabled by updateAllButton, but only while that
                // latest session has not been cancelled.
                disabledButtonWithoutPrinterWiFi(printerData);
            }
        }
    }

    /**
     * プリントボタン活性制御
     * @param data プリンタのデータ
     */
    private void updateAllButton(PrinterData data) {


        // The profile is re-read from preferences on every call, so extra-option changes take
        // effect on the next update.
        SharedPreferences sp = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        // プロファイル読み込み SharedPreferencesから
        ProfileData profileData = new ProfileData(sp, getString(R.string.profilesearch1st));

        //画像数を取得
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();
        if (isSingle && items.size() == 1) {
            String cacheDirectory = items.get(0).getCacheDirectory();
            String scandataFilepath = "";

            // HEICファイル用
            if (items.get(0).getScandataFilepath().endsWith("HEIC")
                    || items.get(0).getScandataFilepath().endsWith("heic")
                    || items.get(0).getScandataFilepath().endsWith("HEIF")
                    || items.get(0).getScandataFilepath().endsWith("heif")) {
                // HEIC/HEIF is matched only in all-upper or all-lower case extensions. The file
                // type is then checked on the cached file in the item's cache directory.
                scandataFilepath = ScanFileUtil
                        .getScandataCacheHeicFilepathFromCacheDirectory(new File(items.get(0).getCacheDirectory()));
            } else {
                scandataFilepath = items.get(0).getScandataFilepath();
            }

            // Branch order matters. A PDF or TIFF with a rendered-image count above 0 is caught
            // here, so the later PDF branches only see PDFs whose count is 0 or less.
            if ((Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF
                    || Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.TIFF)
                    && getHtmlImgCountByCacheDir(new File(cacheDirectory)) > 0) {
                // PDFまたはTIFF
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
                findViewById(R.id.fraHanni).setVisibility(View.VISIBLE);

                if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF ) {
                    findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.fraNup).setVisibility(View.GONE);
                }
            } else if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF && getHtmlImgCountByCacheDir(new File(cacheDirectory)) == 0 && !profileData.getIsExtraOptionEnabled() && !mIsEncryptError && isSupportMfpNup) {
                // A PDF with no rendered images, without the extra option and not encrypted, gets
                // Nup only when the MFP supports it. The range frame stays hidden.
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
                findViewById(R.id.fraHanni).setVisibility(View.GONE);
                findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
            } else if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF && profileData.getIsExtraOptionEnabled() && !mIsEncryptError) {
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
                findViewById(R.id.fraHanni).setVisibility(View.VISIBLE);
                if (isSupportMfpNup) {
                    findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                } else {
                    // Whenever Nup is hidden in the single-item case, mNup and both sequence
                    // values are reset to 0, so no hidden Nup choice stays set.
                    mNup = 0;
                    m2upSeq = 0;  // 2UP重ね順:左から右
                    m4upSeq = 0;  // 4UP重ね順:右上から下
                    findViewById(R.id.fraNup).setVisibility(View.GONE);
                }
            } else if(Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF && profileData.getIsExtraOptionEnabled() && mIsEncryptError) {
                // An encrypted PDF with the extra option keeps the range frame but loses Nup, and
                // the retention frame is hidden below.
                mNup = 0;
                m2upSeq = 0;  // 2UP重ね順:左から右
                m4upSeq = 0;  // 4UP重ね順:右上から下
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
                findViewById(R.id.fraHanni).setVisibility(View.VISIBLE);
                findViewById(R.id.fraNup).setVisibility(View.GONE);
            } else if ((Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.JPEG || Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PNG) && profileData.getIsExtraOptionEnabled() && isFromGallery) {
                // A gallery JPEG or PNG with the extra option shows Nup but no range.
                findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                findViewById(R.id.fraHanni).setVisibility(View.GONE);
            } else {
                mNup = 0;
                m2upSeq = 0;  // 2UP重ね順:左から右
                m4upSeq = 0;  // 4UP重ね順:右上から下
                findViewById(R.id.fraHanni).setVisibility(View.GONE);
                findViewById(R.id.fraNup).setVisibility(View.GONE);
            }

            //保持設定
            if(!mIsEncryptError) {
                // The retention frame hides only for an encrypted PDF in the single-item case.
                // With several items it is always shown.
                findViewById(R.id.fraRetention).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.fraRetention).setVisibility(View.GONE);
            }

            // excelデータ判定
            if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.EXCEL) {
                // 全シート印刷
                findViewById(R.id.fraAllSheets).setVisibility(View.VISIBLE);
            } else {
                // 全シート印刷非表示
                findViewById(R.id.fraAllSheets).setVisibility(View.GONE);
            }

        } else if(items.size()>0){
            // With several items, only the last item sets genericPdfVal, and only if it is a PDF.
            // Otherwise the previous value stays.
            String scandataFilepath = items.get(items.size()-1).getScandataFilepath();
            String cacheDirectory = items.get(items.size()-1).getCacheDirectory();
            if (Common.checkFiletype(scandataFilepath) == Common.FILE_TYPE.PDF) {
                // PDF
                genericPdfVal = getHtmlImgCountByCacheDir(new File(cacheDirectory));
            }
            findViewById(R.id.fraHanni).setVisibility(View.GONE);
            // fraNup is only ever made visible here, never hidden once visible, so a visible state
            // from an earlier call persists.
            if (findViewById(R.id.fraNup).getVisibility() != View.VISIBLE) {
                if (!isFromGallery) {
                    findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                } else if (profileData.getIsExtraOptionEnabled()) {
                    findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.fraNup).setVisibility(View.GONE);
                }
            }

            //保持設定
            findViewById(R.id.fraRetention).setVisibility(View.VISIBLE);

            // 全シート印刷非表示
            findViewById(R.id.fraAllSheets).setVisibility(View.GONE);
        }

        //最大読みとり必要項目　Wifi以外
        if(data != null && items.size() > 0)
        {
            findViewById(R.id.PrintPreview1).setEnabled(true); //方法
            findViewById(R.id.PrintPreview2).setEnabled(true);  //プリンター
            findViewById(R.id.PrintPreview3).setEnabled(true);  //部数
            findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());  //面片両
            findViewById(R.id.PrintPreview8).setEnabled(true);  //カラーモード
            findViewById(R.id.PrintPreview9).setEnabled(true);  //用紙サイズ
            findViewById(R.id.PrintPreview11).setEnabled(true);  //印刷範囲選択
            // Retention hold and print release exclude each other. Each control is enabled only
            // while the other is off.
            findViewById(R.id.PrintPreview13).setEnabled(!getIsPrintRelease(data));  //保持設定
            // With one item, Nup follows isEnabledForNupSupport. With several items it is always
            // enabled. multiplePdfVal is updated only when a printer and items exist.
            if (items.size() == 1) {
                multiplePdfVal = false;
                findViewById(R.id.PrintPreview14).setEnabled(isEnabledForNupSupport());
                findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(isEnabledForNupSupport());
                ((TextView) findViewById(R.id.txtNup)).setEnabled(isEnabledForNupSupport());
            } else {
                multiplePdfVal = true;
                findViewById(R.id.PrintPreview14).setEnabled(true);  //Nup
                findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(true);
                ((TextView) findViewById(R.id.txtNup)).setEnabled(true);
            }
            findViewById(R.id.PrintPreview15).setEnabled(true); //メディアタイプ
            findViewById(R.id.PrintPreview16).setEnabled(!getIsRetentionHold()); //プリントリリース
            findViewById(R.id.PrintPreview17).setEnabled(true); //ステイプル
            findViewById(R.id.PrintPreview18).setEnabled(true); //パンチ
            findViewById(R.id.txtPrinterName).setEnabled(true);
            findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
            findViewById(R.id.txtRetention).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.txtPrintRelease).setEnabled(!getIsRetentionHold());



            findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());
            findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(!getIsPrintRelease(data));
            findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(!getIsRetentionHold());
            findViewById(R.id.txtPreviewItem17LowerArrow).setEnabled(true);
            findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(true);

            ((Button)findViewById(R.id.PrintPreview2)).setText("\"" +data.getnameWithoutPrefix() + "\"");
            // プリントプレビュー　部数
            ((TextView)findViewById(R.id.txtBusuu)).setText(String.format(getString(R.string.preview_print_item3_replace), mPrintCount));
            // プリントプレビュー　用紙面
            ((TextView)findViewById(R.id.txtRyoumenKatamen)).setText(stringTableBySide()[mPrintSide]);
            // プリントプレビュー　色モード
            ((TextView)findViewById(R.id.txtColorMode)).setText(stringTableByColorMode()[mColorMode]);
            // プリントプレビュー　用紙
            ((TextView)findViewById(R.id.txtYoushiSize)).setText(stringTableByPaperSize()[mPaperSize]);
            // プリントプレビュー　メディアタイプ

            ((TextView)findViewById(R.id.txtMediaType)).setText(getMediaTypeDisplayValue());
            // プリントプレビュー　範囲
            if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                ((TextView) findViewById(R.id.txtHanni)).setText(getString(R.string.rangeinputdialog_rangeall));
            } else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                ((TextView) findViewById(R.id.txtHanni)).setText(mPrintRangeFrom + "-" + mPrintRangeTo);
            } else {
                ((TextView) findViewById(R.id.txtHanni)).setText(mPrintRangeDirect);
            }
            // プリントプレビュー　集約
            ((TextView)findViewById(R.id.txtNup)).setText(stringTableByNup()[mNup]);

            // プリントプレビュー　保持設定
            if(getIsRetentionHold()) {
                ((TextView) findViewById(R.id.txtRetention)).setText(getString(R.string.preview_print_retention_hold));
            } else {
                ((TextView) findViewById(R.id.txtRetention)).setText(getString(R.string.preview_print_retention_nothold));
            }

            // プリントプレビュー　プリントリリース
            if(mIsPrintRelease) {
                ((TextView) findViewById(R.id.txtPrintRelease)).setText(getString(R.string.preview_print_printrelease_on));
            } else {
                ((TextView) findViewById(R.id.txtPrintRelease)).setText(getString(R.string.preview_print_printrelease_off));
            }

            // 全シート印刷
            if(mAllSheets == 0) {
                ((TextView) findViewById(R.id.txtAllSheets)).setText(getString(R.string.preview_print_allsheets_off));
            } else {
                ((TextView) findViewById(R.id.txtAllSheets)).setText(getString(R.string.preview_print_allsheets_on));
            }

            // 仕上げ
            if("STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_disabled));
            } else if (!"STAPLENO".equals(mStaple) && "NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
            } else if ("STAPLENO".equals(mStaple) && !"NONE".equals(mPunch)) {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
            } else {
                ((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple) + ", " + getString(R.string.preview_print_completion_punch));
            }

        }
        else
        {
            // Without a printer or without items, the setting controls are disabled as a group and
            // their texts are not refreshed.
            disabledButtonWithoutPrinterWiFi(data);
        }
        //プリントリリースが利用可能であれば表示する
        //利用できない場合は非表示
        if(getIsPrintReleaseCapable(data))
        {
            findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
        }

        //仕上げが利用可能であれば表示する
        //利用できない場合は非表示
        if(getIsCompletionCapable())
        {
            findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.fraCompletion).setVisibility(View.GONE);

        }
        // The Wi-Fi button is enabled whether or not a printer is selected.
        findViewById(R.id.PrintPreview12).setEnabled(true);

        //WiFi設定関連表示更新
        if(data == null || !data.getIsWifiDirect())
        {
            ((TextView)findViewById(R.id.txtSsid)).setText(R.string.wifi_item);
            // Taken from the application context so the manager does not hold a reference to this
            // activity.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null or empty SSID falls back to connected or not-connected text, depending on
            // checkWifiConnect.
            Common.getSsid(wm, this, ssid -> {

                if(ssid == null || ssid.length() == 0 )
                {
                    if(Common.checkWifiConnect(wm)){
                        ((Button)findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_connection);
                    }
                    else {
                        ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_noconnection);
                    }
                }
                else {
                    ((Button) findViewById(R.id.PrintPreview12)).setText(ssid);
                }
            });
        }
        else
        {
            ((Button)findViewById((R.id.PrintPreview12))).setText(data.getWifiDirectName());
            ((TextView)findViewById(R.id.txtSsid)).setText(R.string.wifi_direct_item);
        }
        //プリントプレビュー下部

        //画像の追加・削除ボタン
        findViewById(R.id.addimage).setEnabled(true);
        findViewById(R.id.delimage).setEnabled(true);
        // The outside preview never shows the add or delete buttons. Otherwise, delete appears
        // only when at least one item exists.
        if (this instanceof V2OutsidePrintPreviewActivity) {
            findViewById(R.id.addimage).setVisibility(View.GONE);
            findViewById(R.id.delimage).setVisibility(View.GONE);
        } else {
            findViewById(R.id.addimage).setVisibility(View.VISIBLE);
            if (items.size() > 0) {
                findViewById(R.id.delimage).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.delimage).setVisibility(View.GONE);
            }
        }
    }
}

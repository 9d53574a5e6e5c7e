package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

/**
 * Shared base for the print preview screens. Subclasses are told apart with instanceof checks,
 * which select the file source, delete-screen type and SD-card handling. Print options are kept in
 * fields and changed through single-choice dialogs.
 */
public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    // プリンタ情報
    /**
     * プリンターデータ
     */
    private PrinterData mPrinterData = null;
    /**
     * プリンタ一覧データ
     */
    private ArrayList<PrinterData> mPrinterList;
    /**
     * プリンタプライマリキー
     */
    private String mPrinterPrimaryKey = "";

    /**
     * プレビューのセッションキー
     */
    protected String printPreviewSessionKey;

    // プレビュー情報/プリントオプション
    /**
     * 部数
     */
    private int mPrintCount = 1;
    /**
     * 印刷面
     */
    private int mPrintSide = 0;
    /**
     * カラーモード
     */
    private int mColorMode = 0;
    /**
     * 用紙サイズ
     */
    private int mPaperSize = 0;
    /**
     * 用紙種類
     */
    private String mMediaType = "DEFAULTMEDIATYPE";
    /**
     * 綴じ位置
     */
    private String mBinding = "LEFTEDGE";
    /**
     * Compared against "STAPLELEFT", "STAPLEBOTH" and "STAPLELESS" when a paper size is validated.
     */
    private String mStaple = "STAPLENO";
    /**
     * Any value other than "NONE" means punching is requested and limits which paper sizes are
     * accepted.
     */
    private String mPunch = "NONE";
    /**
     * 最大ページ数
     */
    private int mPrintMaxPageReal = 99;

    /**
     * When true, the paper size dialog skips the N-up compatibility check and leaves the N-up
     * controls as they are.
     */
    private boolean multiplePdfVal = false;

    /**
     * 詳細ボタン押下
     * @param v ボタン
     */
    private void onClickDetail(View v) {
        // Dispatches a click by view id. Every dialog opened here turns off
        // cancel-on-touch-outside, so only its buttons or list items close it.
        int id = v.getId();
        Intent intent = null;

        switch (id) {
            // プレビュー画面上の「印刷」ボタン
            case R.id.PrintPreview1:
                // Wi-Fi接続チェック
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // The Wi-Fi connection is checked first. Without it, an error is shown and no
                // printer lookup or dialog follows.
                if (!Common.checkConnectWifi(wifiManager)) {
                    Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, this);
                    return;
                }

                PrinterData printerData = getSelectedPrinterData();
                SharedPreferences preferences = getSharedPreferences("SharpdeskM",
                        Context.MODE_PRIVATE);

                // A missing printer selection stops printing before the confirmation dialog.
                if (printerData == null) {
                    Common.showSimpleAlertDialog(R.string.MSG_PRINT_REQ_ERR, this);
                    return;
                }

                if (SaveDomainData.getIsFilerSdCardDirectory(preferences) == true
                        && Common.isExistsSDCard() == false) {
                    // The outside-print preview never takes this branch. Any other preview that is
                    // not the NFC variant returns RESULT_CANCELED with its launching intent and
                    // closes without printing.
                    if (!(this instanceof V2OutsidePrintPreviewActivity)) {
                        if (this instanceof V2NfcFilePrintPreviewActivity) {
                            finishRemoveTask();
                        }
                        else {
                            setResult(RESULT_CANCELED, getIntent());
                            finish();
                            return;
                        }
                    }
                }

                // 印刷する前に確認ダイアログ表示
                AlertDialog.Builder builderPrint = new AlertDialog.Builder(this);
                builderPrint.setMessage(getString(R.string.MSG_PRINT_CONFIRM));
                builderPrint.setCancelable(false);
                builderPrint.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //ネットワークへの自動接続設定をONにする
                        PrinterData printerData = getSelectedPrinterData();
                        // The printer is read again when OK is pressed, not captured from the
                        // earlier check. Automatic network switching is turned on only for
                        // printers that are not Wi-Fi Direct.
                        if (!printerData.getIsWifiDirect()) {
                            setAutoSwitchDefaultNetworkTrue();
                        }
                        //言語が「ja」または自動追加プリンタの場合はSNMPを開始する
                        if ("ja".equals(getString(R.string.lang)) || printerData.isAutoAddPrinter()) {
                            startSNMP(printerData.getipAdd());
                        } else {
                            notStartSNMP();
                        }
                    }
                });
                builderPrint.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builderPrint.create();
                AlertDialog alertDialog = builderPrint.show();
                // Combined with setCancelable(false), the confirmation can only be closed with OK
                // or Cancel.
                alertDialog.setCanceledOnTouchOutside(false);
                break;

            // プレビュー画面上の「次へ」ボタン
            case R.id.button_next:
                onClickDetailNext();
                break;
            // プレビュー画面上の「戻る」ボタン
            case R.id.button_previous:
                onClickDetailPrevious();
                break;

            // 画像追加
            case R.id.addimage:
                // Where images are added from depends on the concrete preview subclass. Any
                // subclass not listed here falls through to the mail attachment source.
                if (this instanceof V2GalleryPrintPreviewActivity) {
                    // ギャラリーから追加
                    checkGalleryPermission();
                } else if (this instanceof V2FilePrintPreviewActivity || this instanceof V2NfcFilePrintPreviewActivity) {
                    //ファイルから追加
                    onClickDetailAddImageFile();
                } else {
                    // 添付ファイル追加
                    onClickDetailAddImageMailAttachment();
                }
                break;

            // プリント設定削除
            case R.id.delimage:
                // 確認画面へ
                intent = new Intent(this, V2DeleteFileActivity.class);
                intent.putExtra("PrintPreviewSessionKey", printPreviewSessionKey);
                // The type extra tells V2DeleteFileActivity which kind of preview launched it.
                // Each subclass has its own code.
                if (this instanceof V2GalleryPrintPreviewActivity) {
                    // 起動元がギャリーの場合
                    intent.putExtra("type", 9);
                } else if (this instanceof V2FilePrintPreviewActivity) {
                    // 起動元がファイル選択画面の場合
                    intent.putExtra("type", 0);
                } else if (this instanceof V2NfcFilePrintPreviewActivity) {
                    // 起動元が 他アプリ（NFC 経由）の場合
                    intent.putExtra("type", 11);
                } else {
                    // 起動元が ダイレクトプリント（外部IN）の場合
                    intent.putExtra("type", 10);
                }

                // Request codes 8003, 9992, 9895 and 9500 identify which screen returned when its
                // result comes back.
                startActivityForResult(intent, 8003);
                break;

            // プリンタ選択
            case R.id.PrintPreview2:
                // プリンタ選択画面
                SharedPreferences preference = getSharedPreferences("SharpdeskM",
                        Context.MODE_PRIVATE);

                PrinterDataManager printerDataManager = new PrinterDataManager(
                        preference);
                mPrinterList = printerDataManager.getInclude();
                String[] items;
                String[] nameList = printerDataManager.getNameListInclude();
                int selectedPrinterIndex = 0;
                // Printer rows come after fixed leading entries. The US list has one (Wi-Fi
                // Direct), so printers start at index 1. Other regions have two (NFC, then Wi-Fi
                // Direct), so printers start at index 2. For example, outside the US with three
                // printers, items has 5 entries and the printer at list index 0 is shown at index
                // 2.
                if (Common.isUSRegion()) {
                    items = new String[nameList.length + 1];

                    int itemsIndex = 0;
                    // WiFi Direct
                    items[itemsIndex] = getString(R.string.wifi_direct_item);
                    itemsIndex++;

                    for (int i = 0; i < nameList.length; i++) {
                        items[i + itemsIndex] = nameList[i];
                    }
                    // プリンタ選択画面の現状画面にプリンターのキーはあるなら、選択済プリンがある判断する
                    if (mPrinterData != null) {
                        // Converts the printer's position in the include list into a dialog index
                        // by adding the one US leading entry.
                        selectedPrinterIndex = printerDataManager
                                .getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 1;
                    } else {
                        // 現状画面にプリンターのキーはない場合は尚WiFiの選択状態であるかわかる
                        if (getSelectedPrinterData() != null && getSelectedPrinterData().getIsWifiDirect()) {
                            selectedPrinterIndex = 1;
                        }
                    }

                } else {
                    items = new String[nameList.length + 2];

                    int itemsIndex = 0;
                    // NFC
                    items[itemsIndex] = getString(R.string.printer_setting_message_nfc);
                    itemsIndex++;
                    // WiFi Direct
                    items[itemsIndex] = getString(R.string.wifi_direct_item);
                    itemsIndex++;

                    for (int i = 0; i < nameList.length; i++) {
                        items[i + itemsIndex] = nameList[i];
                    }
                    // プリンタ選択画面の現状画面にプリンターのキーはあるなら、選択済プリンがある判断する
                    if (mPrinterData != null) {
                        // Adds the two leading entries (NFC and Wi-Fi Direct) to convert a list
                        // position into a dialog index.
                        selectedPrinterIndex = printerDataManager
                                .getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 2;
                    } else {
                        // 現状画面にプリンターのキーはない場合は尚WiFiの選択状態であるかわかる
                        if (getSelectedPrinterData() != null && getSelectedPrinterData().getIsWifiDirect()) {
                            // In this list, index 1 is the Wi-Fi Direct entry.
                            selectedPrinterIndex = 1;
                        }
                    }
                }

                final int checkedItem = selectedPrinterIndex;
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_more)
                        .setTitle(getText(R.string.preview_print_item2))
                        .setSingleChoiceItems(items, checkedItem,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // What index 0 means depends on the region. In the US it
                                        // is Wi-Fi Direct; elsewhere it is NFC. The same region
                                        // test must be used here as when the list was built, or
                                        // the offsets will not match.
                                        if (which == 0) {
                                            // [プリンター一覧] NFC
                                            if (Common.isUSRegion()) {
                                                // WiFi Direct
                                                if (Build.MANUFACTURER.equals("HUAWEI")) {
                                                    dialog.cancel();
                                                    Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg), V2BasePrintPreviewActivity.this);
                                                } else {
                                                    Intent intent = new Intent(V2BasePrintPreviewActivity.this, WiFiDirectActivity.class);
                                                    startActivityForResult(intent, 9992);
                                                    dialog.cancel();
                                                }
                                            } else {
                                                // Flags are combined with OR, so the NFC dialog
                                                // opens in print mode and skips its own
                                                // confirmation.
                                                int menuSelect = 0;
                                                // 印刷の設定
                                                menuSelect |= NfcConnectionDialogActivity.MENUSELECT_PRINT;
                                                // 確認ダイアログを表示しない
                                                menuSelect |= NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;

                                                Intent intent = new Intent(V2BasePrintPreviewActivity.this,
                                                        NfcConnectionDialogActivity.class);
                                                // 選択された項目の情報
                                                intent.putExtra(
                                                        NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
                                                startActivityForResult(intent, 9895);
                                                dialog.cancel();
                                            }
                                        } else if (which == 1) {
                                            // US: 先頭のプリンタ、それ以外: WiFi Direct
                                            if (Common.isUSRegion()) {
                                                // In the US, index 1 is the first printer, so which
                                                // - 1 is 0.
                                                setSelectedPrinterDataByMfpList(mPrinterList
                                                        .get(which - 1));
                                                String strTemp = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";
                                                setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
                                                // プリンタ変更ボタン
                                                ((Button) findViewById(R.id.PrintPreview2))
                                                        .setText(strTemp);

                                                // 最後のセッションをキャンセルする
                                                cancelLastThreadSession();
                                                dialog.cancel();

                                                // プリンタデータを更新
                                                updatePrinterDataByMfpCapable();
                                            } else {
                                                if (Build.MANUFACTURER.equals("HUAWEI")) {
                                                    dialog.cancel();
                                                    Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg), V2BasePrintPreviewActivity.this);
                                                } else {
                                                    Intent intent = new Intent(V2BasePrintPreviewActivity.this, WiFiDirectActivity.class);
                                                    startActivityForResult(intent, 9992);
                                                    dialog.cancel();
                                                }
                                            }
                                        } else {

                                            // Subtracts the region's number of leading entries to
                                            // turn the dialog index back into a position in
                                            // mPrinterList.
                                            if (Common.isUSRegion()) {
                                                setSelectedPrinterDataByMfpList(mPrinterList
                                                        .get(which - 1));
                                            } else {
                                                setSelectedPrinterDataByMfpList(mPrinterList
                                                        .get(which - 2));
                                            }
                                            // mPrinterData has just been set from the list, so the
                                            // quoted name and title show the new printer.
                                            String strTemp = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";

                                            setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
                                            // プリンタ変更ボタン
                                            ((Button) findViewById(R.id.PrintPreview2))
                                                    .setText(strTemp);

                                            // 最後のセッションをキャンセルする
                                            cancelLastThreadSession();
                                            dialog.cancel();

                                            // プリンタデータを更新
                                            updatePrinterDataByMfpCapable();
                                        }
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                }).show().setCanceledOnTouchOutside(false);

                break;

            case R.id.PrintPreview11:
                onClickDetailRange();
                break;

            // プレビュー画面上のワイヤレスボタン
            case R.id.PrintPreview12:
                // Wi-Fi設定画面
                intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, 9500);
                break;

            // 部数設定
            case R.id.PrintPreview3:
                String[] itemsBusuu = stringTableByNumber();
                new AlertDialog.Builder(this)
                        // アラートアイコン設定
                        .setIcon(android.R.drawable.ic_menu_more)
                        // ダイアログタイトル設定
                        .setTitle(getText(R.string.preview_print_item3))
                        // リスト設定
                        .setSingleChoiceItems(itemsBusuu, mPrintCount - 1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mPrintCount = which + 1;
                                        TextView displayText = findViewById(R.id.txtBusuu);
                                        displayText.setText(String
                                                .format(getString(R.string.preview_print_item3_replace), mPrintCount));
                                        dialog.cancel();
                                    }
                                })
                        // NGボタン設定
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        EditText editView = new EditText(V2BasePrintPreviewActivity.this);
                                        // The two-character limit plus digits-only input allows
                                        // "0" to "99". "0" becomes 1 below. Empty text makes
                                        // parseInt throw, and the count also falls back to 1. For
                                        // example, "07" gives 7 and "" gives 1.
                                        editView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                                        editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                                        editView.setHint("1-99");

                                        new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(
                                                        getText(R.string.preview_print_item3))
                                                .setNegativeButton(
                                                        getText(R.string.cancel_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int whichButton) {
                                                                dialog.cancel();
                                                            }
                                                        })
                                                .setPositiveButton(
                                                        getText(R.string.ok_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int whichButton) {
                                                                try {
                                                                    mPrintCount = Integer
                                                                            .parseInt(editView
                                                                                    .getText()
                                                                                    .toString());

                                                                    if (mPrintCount == 0) {
                                                                        mPrintCount = 1;
                                                                    }
                                                                } catch (NumberFormatException numberFormatException) {
                                                                    mPrintCount = 1;
                                                                }
                                                                // 部数ボタン
                                                                TextView busuBotton = findViewById(R.id.txtBusuu);
                                                                busuBotton
                                                                        .setText(String
                                                                                .format(getString(R.string.preview_print_item3_replace),
                                                                                        mPrintCount));
                                                                dialog.cancel();
                                                            }
                                                        }).show()
                                                .setCanceledOnTouchOutside(false);
                                    }

                                }).show()
                        .setCanceledOnTouchOutside(false);
                break;

            // 印刷面
            case R.id.PrintPreview4:
                String[] tmpStringBySide = stringTableBySide();
                // Copied so the dialog opens with the current side pre-checked. The field itself
                // changes only when an item is picked.
                int mPrintSideTmp = mPrintSide;
                new AlertDialog.Builder(this)
                        // アラートアイコン設定
                        .setIcon(android.R.drawable.ic_menu_more)
                        // ダイアログタイトル設定
                        .setTitle(getText(R.string.preview_print_item4))
                        // リスト設定
                        .setSingleChoiceItems(tmpStringBySide, mPrintSideTmp,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mPrintSide = which;
                                        // 印刷面
                                        TextView paperButton = findViewById(R.id.txtRyoumenKatamen);
                                        paperButton.setText(stringTableBySide()[mPrintSide]);
                                        // If the current binding has no index for the new side
                                        // setting, it falls back to the first PJL binding value.
                                        if (getBindingIndex() == -1) { //情報がない場合はデフォルトにする
                                            mBinding = stringTableByBindingPJL()[0];
                                        }
                                        dialog.dismiss();
                                    }
                                })
                        // NGボタン設定
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show()
                        .setCanceledOnTouchOutside(false);
                break;

            // カラーモード
            case R.id.PrintPreview8:
                String[] tmpStringByColorMode = stringTableByColorMode();
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_more)
                        .setTitle(getText(R.string.preview_print_item8))
                        .setSingleChoiceItems(tmpStringByColorMode, mColorMode,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        mColorMode = which;
                                        ((TextView) findViewById(R.id.txtColorMode))
                                                .setText(stringTableByColorMode()[mColorMode]);
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show()
                        .setCanceledOnTouchOutside(false);
                break;

            // 用紙サイズ
            case R.id.PrintPreview9:
                String[] tmpStringByPaperSize = stringTableByPaperSize();
                int mPaperSizeTmp = mPaperSize;
                new AlertDialog.Builder(this)
                        // アラートアイコン設定
                        .setIcon(android.R.drawable.ic_menu_more)
                        // ダイアログタイトル設定
                        .setTitle(getText(R.string.preview_print_item9))
                        // リスト設定
                        .setSingleChoiceItems(tmpStringByPaperSize,
                                mPaperSizeTmp,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // The checks below run in this order, and each one returns
                                        // before mPaperSize is assigned. A refused size leaves the
                                        // previous paper size, media type and control states
                                        // unchanged. Only the error dialog is shown.
                                        if (!isEnabledSideByPaperSize(which) && mPrintSide != 0) {
                                            Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                    V2BasePrintPreviewActivity.this);
                                            dialog.dismiss();
                                            return;
                                        }

                                        // STAPLELEFT and STAPLEBOTH share one paper-size rule.
                                        // STAPLELESS has its own rule below.
                                        if (!isEnabledStaple12ByPaperSize(which) && ("STAPLELEFT".equals(mStaple) || "STAPLEBOTH".equals(mStaple))) {
                                            Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                    V2BasePrintPreviewActivity.this);
                                            dialog.dismiss();
                                            return;
                                        }

                                        if (!isEnabledStaplelessByPaperSize(which) && "STAPLELESS".equals(mStaple)) {
                                            Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                    V2BasePrintPreviewActivity.this);
                                            dialog.dismiss();
                                            return;
                                        }

                                        // Any punch value other than "NONE" needs a paper size
                                        // that allows punching.
                                        if (!isEnabledPunchByPaperSize(which) && !"NONE".equals(mPunch)) {
                                            Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                    V2BasePrintPreviewActivity.this);
                                            dialog.dismiss();
                                            return;
                                        }

                                        // N-up is checked only for a generic PDF that is not a
                                        // multi-PDF job. If N-up is set to anything but the first
                                        // entry of stringTableByNup() and the new size does not
                                        // support it, the size is refused. Otherwise the N-up
                                        // controls are enabled or disabled to match the new size.
                                        if (isGenericPDF() && !multiplePdfVal) {
                                            TextView paperButton = findViewById(R.id.txtNup);
                                            if (!paperButton.getText().toString().trim().equals(stringTableByNup()[0]) && !isNupSupport(which)) {
                                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                                        V2BasePrintPreviewActivity.this);
                                                dialog.dismiss();
                                                return;
                                            }
                                            findViewById(R.id.PrintPreview14).setEnabled(isNupSupport(which));
                                            findViewById(R.id.txtNup).setEnabled(isNupSupport(which));
                                            findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(isNupSupport(which));
                                        }
                                        mPaperSize = which;
                                        // 用紙サイズボタン
                                        ((TextView) findViewById(R.id.txtYoushiSize))
                                                .setText(stringTableByPaperSize()[mPaperSize]);

                                        // Envelope and postcard sizes force the media type. For
                                        // any other size, the media type is reset to
                                        // "DEFAULTMEDIATYPE" only when the current value has no
                                        // index for the new size. Otherwise the user's choice is
                                        // kept.
                                        if (isEnvelope(mPaperSize)) {
                                            mMediaType = "ENVELOPE";
                                            ((TextView) findViewById(R.id.txtMediaType))
                                                    .setText(getMediaTypeDisplayValue());
                                        } else if (isPostCard(mPaperSize)) {
                                            mMediaType = "POSTCARD";
                                            ((TextView) findViewById(R.id.txtMediaType))
                                                    .setText(getMediaTypeDisplayValue());
                                        } else {
                                            if (getMediaTypeIndex() == -1) {
                                                mMediaType = "DEFAULTMEDIATYPE";
                                                ((TextView) findViewById(R.id.txtMediaType))
                                                        .setText(getMediaTypeDisplayValue());
                                            }
                                        }

                                        // Placed after mPaperSize is assigned, so the print-side
                                        // controls follow the newly accepted size.
                                        findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());
                                        findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
                                        findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());

                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show()
                        .setCanceledOnTouchOutside(false);
                break;

            case R.id.PrintPreview13:
                onClickDetailRetention();
                break;

            case R.id.PrintPreview14:
                onClickDetailNup();
                break;

            case R.id.PrintPreview15:
                onClickDetailMediaType();
                break;

            case R.id.PrintPreview16:
                onClickDetailPrintRelease();
                break;

            case R.id.PrintPreview17:
                onClickDetailAllSheets();
                break;

            case R.id.PrintPreview18:
                onClickDetailCompletion();
                break;
            default:
                break;
        }
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

/**
 * Print preview screen that handles taps on the print settings rows and the print button. Each
 * setting is kept as a field and shown in a matching TextView.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

    /** 表示元画面ID. */
    int displayID;

    /** 表示ファイルのパス. */
    File mFilePath;

    /** プリンターリスト. */
    private ArrayList<PrinterData> mPrinterList;

    /** プリンター情報. */
    private PrinterData mPrinterData = null;

    /** プリンターのプライマリキー. */
    private String mPrinterPrimaryKey = "";

    /** 印刷部数. */
    private int mPrintCount = 1;
    /** 印刷面(片面/両面). */
    private int mPrintSide = 0;
    /** カラーモード. */
    private int mColorMode = 0;
    /** 用紙サイズ. */
    private int mPaperSize = 0;
    /** メディアタイプ. */
    private String mMediaType = "DEFAULTMEDIATYPE";
    /** とじしろ. */
    private String mBinding = "LEFTEDGE";
    /** ステープル. */
    private String mStaple = "STAPLENO";
    /** パンチ. */
    private String mPunch = "NONE";

    /** 上限枚数. */
    private int mPrintMaxPageReal = 99;

    /**
     * ボタンクリックを処理します.
     *
     * @param view
     *            クリックされたview.
     */
    private void onClickDetail(View view) {
        // Each case opens at most one dialog or activity. Setting fields change only inside the
        // dialog callbacks, not when the row is tapped.
        switch (view.getId()) {
        case R.id.image:
            // イメージ押下時、イメージのプレビュー画面を表示する
            if (mPrintMaxPageReal > 0) {
                // イメージプレビュー表示
                Intent intent = new Intent(this, NewSplitPrintPreviewActivity.class);
                intent.setData(Uri.fromFile(mFilePath));
                // The result comes back through onActivityResult with request code 8002. The same
                // holds for 9992, 9895 and 9500 below.
                startActivityForResult(intent, 8002);
            }

            break;
        case R.id.PrintPreview1:
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            // Wi-Fi接続状態の判定
            if (false == Common.checkConnectWifi(wm)) {
                // ネットワークが接続されていないのでエラーダイアログ表示
                Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR, SplitBasePrintPreviewActivity.this);
            } else if (getSelectedPrinterData() == null) {
                // プリンターが未選択なのでエラーダイアログ表示
                Common.showSimpleAlertDialog(R.string.MSG_PRINT_REQ_ERR, SplitBasePrintPreviewActivity.this);
            } else {
                // 印刷確認メッセージダイアログを表示する
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
                alertDialog.setMessage(getString(R.string.MSG_PRINT_CONFIRM));
                // Together with setCanceledOnTouchOutside(false) below, this means the dialog
                // closes only through OK or Cancel.
                alertDialog.setCancelable(false);

                // OKボタン押下時の処理
                alertDialog.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // プリンターデータの取得
                        PrinterData printerData = getSelectedPrinterData();

                        // Wi-Fi Direct接続でない場合
                        if (printerData.getIsWifiDirect() == false) {
                            // デフォルトネットワークの自動切替を有効にする
                            setAutoSwitchDefaultNetworkTrue();
                        }

                        // SNMP runs when the lang resource is "ja" or the printer was added
                        // automatically. Every other case goes through notStartSNMP.
                        if ("ja".equals(getString(R.string.lang)) || printerData.isAutoAddPrinter()) {

                            startSNMP(printerData.getipAdd());

                        } else {

                            notStartSNMP();
                        }
                    }
                });

                // キャンセルボタン押下時は何もしない
                alertDialog.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // ダイアログ表示
                alertDialog.create();
                AlertDialog print = alertDialog.show();
                print.setCanceledOnTouchOutside(false);
            }

            break;

        // Printer
        case R.id.PrintPreview2:
            // The printer list is rebuilt from preferences each time the picker opens. The item
            // positions in the dialog map into this fresh mPrinterList.
            SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
            PrinterDataManager printerDataManager = new PrinterDataManager(pref);

            // プリンターリストおよびプリンター名リストの取得
            String[] items;

            mPrinterList = printerDataManager.getInclude();
            String[] nameStringList = printerDataManager.getNameListInclude();

            // 選択位置
            int nSelectCount;

            // USリージョンの場合、先頭はWi-Fi Direct
            if (Common.isUSRegion()) {
                // The US list has one fixed entry first: [Wi-Fi Direct, printer0, printer1, ...].
                // Printer i is at position i + 1.
                items = new String[nameStringList.length + 1];
                items[0] = getString(R.string.wifi_direct_item);
                for (int i = 0; i < nameStringList.length; i++) {
                    items[i + 1] = nameStringList[i];
                }

                // 選択位置の取得
                // プリンターが選択済みの場合
                if (mPrinterData != null) {
                    // The offset of 1 skips the Wi-Fi Direct entry. A printer at list index 2 is
                    // checked at position 3.
                    nSelectCount = printerDataManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 1;
                } else if (getSelectedPrinterData() == null || getSelectedPrinterData().getIsWifiDirect() == false) {
                    // 未選択またはWi-Fi Directでない場合
                    nSelectCount = 0;
                } else {
                    // Wi-Fi Directの場合
                    nSelectCount = 1;
                }
            } else {
                // それ以外のリージョンでは先頭がNFC設定、次がWi-Fi Direct
                items = new String[nameStringList.length + 2];
                // Outside the US there are two fixed entries: [NFC, Wi-Fi Direct, printer0, ...].
                // Printer i is at position i + 2.
                items[0] = getString(R.string.printer_setting_message_nfc);
                items[1] = getString(R.string.wifi_direct_item);
                for (int i = 0; i < nameStringList.length; i++) {
                    items[i + 2] = nameStringList[i];
                }

                // 選択位置の取得
                if (mPrinterData != null) {
                    // The offset of 2 skips the NFC and Wi-Fi Direct entries. A printer at list
                    // index 2 is checked at position 4.
                    nSelectCount = printerDataManager.getPrinterIndexForKeyInclude(mPrinterPrimaryKey) + 2;
                } else if (getSelectedPrinterData() == null || getSelectedPrinterData().getIsWifiDirect() == false) {
                    nSelectCount = 0;
                } else {
                    nSelectCount = 1;
                }
            }

            // プリンターリスト表示ダイアログ表示
            new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
                    .setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item2))
                    .setSingleChoiceItems(items, nSelectCount, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // What position 0 and 1 mean depends on the region. In the US, 0 is
                            // Wi-Fi Direct and 1 is the first printer. Elsewhere, 0 is NFC and 1
                            // is Wi-Fi Direct. The region test here must match the one used when
                            // the items were built.
                            if (which == 0) {
                                if (Common.isUSRegion()) {
                                    // Wi-Fi Directの項目
                                    // HUAWEI端末の場合、Wi-Fi Direct非サポートメッセージ表示
                                    String manu = Build.MANUFACTURER;
                                    // On HUAWEI devices the Wi-Fi Direct screen is not opened, and
                                    // a not-supported message is shown instead. The same check is
                                    // repeated in the non-US branch.
                                    if ("HUAWEI".equals(manu)) {
                                        dialog.cancel();
                                        Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg),
                                                SplitBasePrintPreviewActivity.this);
                                    } else {
                                        // Wi-Fi Direct画面を起動
                                        Intent intent = new Intent(SplitBasePrintPreviewActivity.this,
                                                WiFiDirectActivity.class);
                                        startActivityForResult(intent, 9992);
                                        dialog.cancel();
                                    }

                                } else {
                                    // NFC設定の項目
                                    int printSetResouceId = NfcConnectionDialogActivity.MENUSELECT_PRINT
                                            | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                                    // Both menu flags are OR-ed into one int extra.
                                    Intent intent = new Intent(SplitBasePrintPreviewActivity.this,
                                            NfcConnectionDialogActivity.class);
                                    intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT,
                                            printSetResouceId);
                                    startActivityForResult(intent, 9895);
                                    dialog.cancel();
                                }
                            } else if (which == 1) {
                                if (Common.isUSRegion()) {
                                    // In the US, position 1 is the first printer, so it maps to
                                    // list index 0, the same as which - 1.
                                    setSelectedPrinterDataByMfpList(mPrinterList.get(0));

                                    // The button shows the printer name wrapped in double quotes,
                                    // e.g. "Office".
                                    String title = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";
                                    setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
                                    Button tvPrinterName = (Button) findViewById(R.id.PrintPreview2);
                                    tvPrinterName.setText(title);

                                    // スレッドを終了する
                                    cancelLastThreadSession();

                                    dialog.cancel();
                                    // 複合機の機能情報を更新
                                    updatePrinterDataByMfpCapable();
                                } else {
                                    // Wi-Fi Directの項目
                                    String manu = Build.MANUFACTURER;
                                    if ("HUAWEI".equals(manu)) {
                                        dialog.cancel();
                                        Common.showSimpleAlertDialog(getString(R.string.wifi_direct_not_support_msg),
                                                SplitBasePrintPreviewActivity.this);
                                    } else {
                                        Intent intent = new Intent(SplitBasePrintPreviewActivity.this,
                                                WiFiDirectActivity.class);
                                        startActivityForResult(intent, 9992);
                                        dialog.cancel();
                                    }
                                }
                            } else {
                                if (Common.isUSRegion()) {
                                    // US position to list index: which 3 gives mPrinterList index
                                    // 2.
                                    setSelectedPrinterDataByMfpList(mPrinterList.get(which - 1));
                                } else {
                                    // Non-US position to list index: which 3 gives mPrinterList
                                    // index 1.
                                    setSelectedPrinterDataByMfpList(mPrinterList.get(which - 2));
                                }

                                String title = "\"" + mPrinterData.getnameWithoutPrefix() + "\"";
                                setTitle(createTitleString(mPrinterData, mPrintMaxPageReal));
                                Button tvPrinterName = (Button) findViewById(R.id.PrintPreview2);
                                tvPrinterName.setText(title);

                                // スレッドを終了する
                                cancelLastThreadSession();

                                dialog.cancel();
                                // 複合機の機能情報を更新
                                updatePrinterDataByMfpCapable();
                            }
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);

            break;
        case R.id.PrintPreview11:
            onClickDetailRange();
            break;
        case R.id.PrintPreview3:
            // items is declared in the printer case, and all cases of the switch share one scope,
            // so it is reused here.
            items = stringTableByNumber();

            // ダイアログを表示
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item3))
                    .setSingleChoiceItems(items, mPrintCount - 1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPrintCount = which + 1;
                            TextView textview = (TextView) findViewById(R.id.txtBusuu);
                            textview.setText(String.format(SplitBasePrintPreviewActivity.this
                                    .getString(R.string.preview_print_item3_replace), "" + mPrintCount));

                            dialog.cancel();
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNeutralButton(getText(R.string.preview_print_item3_direct), new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
                            // A two-character limit and a digits-only key listener together allow
                            // only 0 to 99 to be typed.
                            InputFilter[] inputFilter = {new InputFilter.LengthFilter(2)};
                            editView.setFilters(inputFilter);
                            editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                            // The field is prefilled with the current count.
                            editView.setText(Integer.toString(mPrintCount));
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
                            builder.setView(editView);
                            builder.setTitle(SplitBasePrintPreviewActivity.this.getText(R.string.preview_print_item3));
                            builder.setNegativeButton(SplitBasePrintPreviewActivity.this.getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.setPositiveButton(SplitBasePrintPreviewActivity.this.getText(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The accepted count is always 1 to 99. Zero becomes 1,
                                        // and empty input throws NumberFormatException and also
                                        // becomes 1.
                                        mPrintCount = Integer.parseInt(editView.getText().toString());
                                        if(mPrintCount == 0) {
                                            mPrintCount = 1;
                                        }
                                    } catch(NumberFormatException ne) {
                                        mPrintCount = 1;
                                    }

                                    TextView textview = (TextView) findViewById(R.id.txtBusuu);
                                    textview.setText(String.format(SplitBasePrintPreviewActivity.this.getString(R.string.preview_print_item3_replace), "" + mPrintCount));
                                    dialog.cancel();
                                }
                              });
                            AlertDialog alertDialog =  builder.show();
                            alertDialog.setCanceledOnTouchOutside(false);
                        }
                    }).show().setCanceledOnTouchOutside(false);
            break;
        case R.id.PrintPreview4:
            items = stringTableBySide();

            // ダイアログを表示
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item4))
                    .setSingleChoiceItems(items, mPrintSide, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mPrintSide = which;

                            // mPrintSide is used as an index into stringTableBySide, so it must
                            // stay within that table.
                            final TextView tv = (TextView) findViewById(R.id.txtRyoumenKatamen);
                            tv.setText(stringTableBySide()[mPrintSide]);

                            // とじしろが選択できない場合は先頭の値に戻す
                            if (getBindingIndex() == -1) {
                                // When the current binding is not offered for the new side
                                // setting, it falls back to the first PJL value.
                                mBinding = stringTableByBindingPJL()[0];
                            }

                            dialog.dismiss();
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);
            break;
        case R.id.PrintPreview8:
            // mColorMode always indexes the full table that includes Auto. The email list drops
            // the first entry, so its positions are shifted by one.
            int offset = 1;

            // 項目取得(メール以外では自動を含むため先頭からの位置となる)
            if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal()) {
                items = stringTableByColorModeNoAuto();
            } else {
                items = stringTableByColorMode();
                offset = 0;
            }
            final int colorModeOffset = offset;

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item8))
                    .setSingleChoiceItems(items, mColorMode - colorModeOffset, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mColorMode = which + colorModeOffset;

                            TextView tv1 = (TextView) findViewById(R.id.txtColorMode);
                            tv1.setText(stringTableByColorMode()[mColorMode]);

                            dialog.dismiss();
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);
            break;
        case R.id.PrintPreview9:
            items = stringTableByPaperSize();

            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more)
                    .setTitle(getText(R.string.preview_print_item9))
                    .setSingleChoiceItems(items, mPaperSize, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // 両面印刷の確認
                            if ((isEnabledSideByPaperSize(which) == false) && (mPrintSide != 0)) {
                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                        SplitBasePrintPreviewActivity.this);

                                // ダイアログを閉じる
                                dialog.dismiss();
                                return;
                            }

                            // ステープルの確認
                            if ((isEnabledStaple12ByPaperSize(which) == false)
                                    && ("STAPLELEFT".equals(mStaple) || "STAPLEBOTH".equals(mStaple))) {
                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                        SplitBasePrintPreviewActivity.this);

                                // ダイアログを閉じる
                                dialog.dismiss();
                                return;
                            }

                            if ((isEnabledStaplelessByPaperSize(which) == false)
                                    && "STAPLELESS".equals(mStaple)) {
                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                        SplitBasePrintPreviewActivity.this);

                                // ダイアログを閉じる
                                dialog.dismiss();
                                return;
                            }

                            if ((isEnabledPunchByPaperSize(which) == false) && ("NONE".equals(mPunch) == false)) {
                                Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
                                        SplitBasePrintPreviewActivity.this);

                                // ダイアログを閉じる
                                dialog.dismiss();
                                return;
                            }

                            // This is reached only when no duplex, staple or punch conflict exists
                            // for the new size.
                            mPaperSize = which;

                            TextView tv = (TextView) findViewById(R.id.txtYoushiSize);
                            tv.setText(stringTableByPaperSize()[mPaperSize]);

                            // Envelope and postcard sizes force their media type. Any other size
                            // keeps the current media type only if it is still selectable, and
                            // otherwise resets it to the default.
                            if (isEnvelope(mPaperSize)) {
                                mMediaType = "ENVELOPE";
                                TextView tvmediatype = (TextView) findViewById(R.id.txtMediaType);
                                tvmediatype.setText(getMediaTypeDisplayValue());
                            } else if (isPostCard(mPaperSize)) {
                                mMediaType = "POSTCARD";
                                TextView tvmediatype = (TextView) findViewById(R.id.txtMediaType);
                                tvmediatype.setText(getMediaTypeDisplayValue());
                            } else if (getMediaTypeIndex() == -1) {
                                // 現在のメディアタイプが選択できない場合はデフォルトに戻す
                                mMediaType = "DEFAULTMEDIATYPE";
                                TextView tvmediatype = (TextView) findViewById(R.id.txtMediaType);
                                tvmediatype.setText(getMediaTypeDisplayValue());
                            }

                            // The size decides whether duplex is available, so the side row, its
                            // value and its arrow are enabled or disabled together.
                            View viewside = findViewById(R.id.PrintPreview4);
                            viewside.setEnabled(isEnabledSide());
                            View viewsideside = findViewById(R.id.txtRyoumenKatamen);
                            viewsideside.setEnabled(isEnabledSide());
                            View viewsideRightMark = findViewById(R.id.txtPreviewItem4LowerArrow);
                            viewsideRightMark.setEnabled(isEnabledSide());

                            // ダイアログを閉じる
                            dialog.dismiss();
                        }
                    }).setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show().setCanceledOnTouchOutside(false);
            break;
        case R.id.addimage:
            onClickDetailAddImage();
            break;
        case R.id.delimage:
            onClickDetailDelImage();
            break;
        case R.id.PrintPreview12:
            // Wi-Fi設定画面を表示する
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 9500);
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
        case R.id.PrintPreview18:
            onClickDetailCompletion();
            break;
        default:
            break;
        }
    }
}

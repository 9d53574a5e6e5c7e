package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;

public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

    File mFilePath = null;
    private int mPaperSize = 0;
    private int mNup = 0;
    private int m2upSeq = 0;
    private int m4upSeq = 0;
    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;  // 印刷範囲のラジオ選択位置
    private int mPrintRangeFrom = 1;        // 範囲指定の開始ページ
    private int mPrintRangeTo = 99;         // 範囲指定の終了ページ
    private int mPrintMaxPage = 99;         // 有効ページ数
    private String mPrintRangeDirect = "";  // ダイレクト指定
    private boolean isCanceled = false;
    private boolean  mSetDenyNfc = false;
    private ProgressDialog mProgressDialog;
    private String mResultMsg;
    private Common.FILE_TYPE fileType;
    
    /**
     * Starts a print job in the background: collects the preview images, builds the
     * output file, sends it to the printer and updates the progress dialog.
     */
    private void startPrintTask(Common.FILE_TYPE _fileType) {
        // The worker thread reads this field, not the parameter, to choose TIFF or PDF output.
        fileType = _fileType;
        final AlertDialog.Builder adb=new AlertDialog.Builder(this);
        // The printer address is read here, before the worker thread starts.
        String strip = getSelectedPrinterData().getipAdd();

        isCanceled = false;
        mResultMsg = getString(R.string.MSG_PRINT_COMPLETE);

        Log.i("File", "@@@@ File Name:" + mFilePath.getAbsolutePath() );

        //キャンセルされたとき
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,(CharSequence)getString(R.string.cancel_msg),(DialogInterface.OnClickListener)null);
        // The view's own click listener replaces the dialog button handler, so pressing cancel
        // keeps the dialog open to show the disconnect message. getButton only returns the button
        // once mProgressDialog has been shown, so it must already be showing.
        mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This only sets a flag. The worker checks it once, after the file is built and
                // before sending.
                isCanceled = true;
                mResultMsg = getString(R.string.MSG_PRINT_CANCEL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                mProgressDialog.setMessage(getString(R.string.MSG_PRINT_DISCONNECT));
            }
        });

        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // On success or error the result message is shown, and OK closes the activity with
                // RESULT_OK. A cancel shows only the cancel alert.
                if (! isCanceled) {
                    adb.setMessage(mResultMsg);
                    adb.setCancelable(false);
                    adb.setPositiveButton(getString(R.string.ok_msg),(DialogInterface.OnClickListener)null);
                    adb.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent backIntent = getIntent();
                            setResult(Activity.RESULT_OK, backIntent);
                            finish();
                        }
                    });
                    adb.create();
                    AlertDialog alertDialog = adb.show();
                    alertDialog.setCanceledOnTouchOutside(false);
                } else {
                    Common.showSimpleAlertDialog(R.string.MSG_PRINT_CANCEL, SplitBasePrintPreviewActivity.this);
                }
                // This runs after every dismissal, whatever the outcome.
                setAutoSwitchDefaultNetworkFalse();
            }
        });

        updateMessageDisconnectable();

        //印刷処理開始
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageProcessing ip = new ImageProcessing();
                /* ネイティブコードへの入力用 */
                List<String> inFilePath = new ArrayList<String>();
                List<String> inPrintFilePath = new ArrayList<String>();
                StringBuilder outFilePath = new StringBuilder();

                ImageProcessing.nupOrder nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                /* 用紙サイズ指定パラメータを生成 */
                ImageProcessing.paperSize paperSizeParam = ImageProcessing.paperSize.values()[mPaperSize];
                int pageCount;
                String imagefilepath = "";
                String filepathHeader = mFilePath.getParent();
                // This makes sure the folder ends in "/" before preview names are appended.
                if (!filepathHeader.endsWith("/"))
                {
                    filepathHeader += "/";
                }

                /* 埋め込みページ数を取得 */
                for (pageCount = 0; pageCount < 999; pageCount++) {
                    String strCount = Integer.toString(pageCount + 1);
                    if (strCount.length() == 1) {
                        strCount = "00" + strCount;
                    }
                    else if (strCount.length() == 2) {
                        strCount = "0" + strCount;
                    }
                    imagefilepath = filepathHeader + String.format("preview_%s.jpg", strCount);
                    File filex = new File(imagefilepath);
                    if(filex.exists()){
                        //ファイルがあれば数をカウント
                        inFilePath.add(imagefilepath);
                    } else {
                        break;
                    }
                }


                /* 印刷範囲指定を確認 */
                for (int layCount = 0; layCount < inFilePath.size(); layCount++) {
                    int printCount = 0;
                    if (mChoicePrintRange == R.id.rangeinputdialog_rangeall){
                        printCount = 1;
                    } else {
                        if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput){
                            /* ページ範囲指定を確認 */
                            if(mPrintRangeFrom > (layCount + 1)){
                                printCount = 0;
                            } else
                            if((layCount + 1) > mPrintRangeTo){
                                printCount = 0;
                            } else {
                                printCount = 1;
                            }

                        } else {
                            /* ダイレクト指定をカンマ"," ， ハイフン"-"で区切って判定する */
                            String[] text = mPrintRangeDirect.split(",", -1);
                            for (String value : text) {
                                String[] range = value.split("-", -1);
                                if (range.length == 1) {
                                    int first = Integer.MAX_VALUE;   // エラーの場合この値は無視される　＝　印刷されない
                                    if (range[0].trim().length() > 0) {
                                        try {
                                            first = Integer.parseInt(range[0].trim());
                                        } catch(Exception exp1) {
                                        }
                                    }
                                    if (first == (layCount + 1)){
                                        printCount++;
                                    }

                                } else {
                                    // An open start or end takes the page bounds: "-5" selects
                                    // pages 1 to 5, and "3-" selects page 3 up to mPrintMaxPage.
                                    int first = 1;
                                    int last = mPrintMaxPage;
                                    if (range[0].trim().length() > 0) {
                                        first = Integer.MAX_VALUE;   // エラーの場合この値は無視される　＝　印刷されない
                                        try {
                                            first = Integer.parseInt(range[0].trim());
                                        } catch(Exception exp2) {
                                        }
                                    }
                                    if (range[1].trim().length() > 0) {
                                        last = Integer.MAX_VALUE;
                                        try {
                                            last = Integer.parseInt(range[1].trim());
                                        } catch(Exception exp3) {
                                        }
                                    }
                                    if (first <= (layCount + 1) && (layCount + 1) <= last){
                                        // Matches are counted rather than flagged, so a page named
                                        // twice is queued twice. For example, "2,2" or "1-3,2"
                                        // prints page 2 two times.
                                        printCount++;
                                    }
                                }
                            }
                        }
                    }
                    // A page is added once per match. This gives zero copies when it is outside
                    // the range.
                    for (int page = 0; page < printCount; page ++) {
                        inPrintFilePath.add(inFilePath.get(layCount));
                    }

                }

                if (mNup == 1) {
                    if (m2upSeq == 1) {
                        nupOrder = ImageProcessing.nupOrder.RIGHT_TO_LEFT;
                    } else {
                        nupOrder = ImageProcessing.nupOrder.LEFT_TO_RIGHT;
                    }
                    // pageCount is reused here as pages per sheet for mergeJpegToPdf: 2 for 2-up,
                    // 4 for 4-up and 1 otherwise. The earlier page total is no longer needed.
                    pageCount = 2;
                } else if (mNup == 2) {
                    if (m4upSeq == 1) {
                        nupOrder = ImageProcessing.nupOrder.UPPERLEFT_TO_BOTTOM;
                    } else if (m4upSeq == 2) {
                        nupOrder = ImageProcessing.nupOrder.UPPERRIGHT_TO_LEFT;
                    } else if (m4upSeq == 3) {
                        nupOrder = ImageProcessing.nupOrder.UPPERRIGHT_TO_BOTTOM;
                    } else {
                        nupOrder = ImageProcessing.nupOrder.UPPERLEFT_TO_RIGHT;
                    }
                    pageCount = 4;
                } else {
                    pageCount = 1;
                }
                

                /* ネイティブへ出力するファイル名を決定 */
                File outfile;

                /* TIFF出力の場合 */
                if (fileType == Common.FILE_TYPE.TIFF) {
                    // The output has a fixed name in the shared temp folder. It is deleted before
                    // merging and again after sending, so a stale file never gets resent.
                    outfile = new File(PathConstants.DIR_SCANDATA_TEMP, "PrintData.tiff");
                } else {
                    outfile = new File(PathConstants.DIR_SCANDATA_TEMP, "PrintData.pdf");
                }

                // If the range selects no page, or no preview exists, this goes straight to the
                // file error message.
                if(inPrintFilePath.size() > 0) {
                    /* 一時フォルダを作成する */
                    File folder = new File(PathConstants.DIR_SCANDATA_TEMP);
                    if(!folder.exists()){
                        try {
                            FileControl.makeDir(folder);
                        } catch (Exception e) {
                        }
                    }

                    /* フォルダ内に印刷データファイルが存在する場合、削除する */
                    if (outfile.exists()) {
                        try {
                            FileControl.delete(outfile);
                        } catch (Exception e) {
                        }
                    }

                    outFilePath.append(outfile.getAbsolutePath());

                    int ret = 0;
                    if (fileType == Common.FILE_TYPE.TIFF){
                        // There is one entry per queued page, matching the other per-page arrays
                        // passed in.
                        int[] bitArray = new int[inPrintFilePath.size()];
                        for (int i = 0; i < bitArray.length; i++) {
                            bitArray[i] = 1;
                        }
                        /* TIFF出力 */
                        ret = ip.mergeTiffBinalyToMultiPageTiff(inPrintFilePath,
                                                                7,
                                                                getDpiArray(inPrintFilePath),
                                                                getBitmapFactoryOptionsWidthArray(inPrintFilePath, true),
                                                                getBitmapFactoryOptionsWidthArray(inPrintFilePath, false),
                                                                bitArray,
                                                                getFileLengthArray(inPrintFilePath),
                                                                outFilePath.toString());

                    } else {
                        int[] optimize = new int[inPrintFilePath.size()];
                        for (int i = 0; i < optimize.length; i++) {
                            optimize[i] = 0;
                        }
                        ret = ip.mergeJpegToPdf(inPrintFilePath, outFilePath, pageCount, nupOrder.ordinal(), false, paperSizeParam.ordinal(), optimize);
                    }
                    // A negative return means the merge failed. Nothing is sent and the error
                    // message is shown.
                    if (ret < 0) {
                        /* ファイル作成に失敗 */
                        mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
                        mProgressDialog.dismiss();
                        // Every exit path of the worker ends by dismissing the dialog and, unless
                        // mSetDenyNfc is set, allowing NFC again.
                        if(!mSetDenyNfc){
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                        return;
                    }

                    String strpath = outFilePath.toString();
                    String strnm = new File(outFilePath.toString()).getName();

                    /* キャンセルされていれば印刷の処理を行わない */
                    if (isCanceled) {
                        if (outfile.exists()) {
                            try {
                                FileControl.delete(outfile);
                            } catch (Exception e) {
                            }
                        }
                        mProgressDialog.dismiss();
                        if(!mSetDenyNfc){
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                        return;
                    }

                    updateMessage(getString(R.string.MSG_PRINT_CONNECT));

                    /* プリンタにデータ送信 */
                    sendDataToPrinter(strip, "anonymous", "", strpath, strnm, strnm);

                    /* 印刷データファイルを削除する */
                    if (outfile.exists()) {
                        try {
                            FileControl.delete(outfile);
                        } catch (Exception e) {
                        }
                    }

                } else {
                    /* 入力ファイル無し */
                    mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
                    mProgressDialog.dismiss();
                    if(!mSetDenyNfc){
                        NFCAcceptedDialogActivity.setDenyNfc(false);
                    }
                    return;
                }
                // On the normal path mResultMsg keeps the completion message set at the start.
                mProgressDialog.dismiss();
                if(!mSetDenyNfc){
                    NFCAcceptedDialogActivity.setDenyNfc(false);
                }
            }
        }).start();

    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.GetJobStatusRequestOption;

//スキャン実行アクティビティ
public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener {

    /** 進捗ダイアログ */
    private ProgressDialog mProgressDialog;
    // **メンバ変数************************************************************
    /** コンテキスト */
    private final Context mContext = this;
    /** ハンドラー */
    private final Handler mHandler = new Handler();

    /** スキャンしたファイルの保存先 */
    private String mFtpServerStoreDir = null;
    /** 戻るキー無効化フラグ */
    private boolean mMaskBackKey = false;

    /** 中断ボタン押下による中断フラグ */
    private boolean isStop = false;
    /** 作業用ファイル(画像ファイル)作成でエラーが発生したかどうかを保持するフラグ */
    private boolean isError = false;
    /** FTPサーバからダウンロードした(または、スキャンを実施した)ファイルが処理対象外のファイルのみのかどうかを保持するフラグ */
    private boolean isNonFile = false;
    // 該当なし用
    private boolean isScanCanceled = false;
    // FTPサーバ初期設定の有無
    private boolean isServerInitError = false;
    // FTPサーバの内容が空の状態で取得処理が発行された
    private boolean isRemoteScanDataEnd = false;
    // ジョブ状態取得のポーリング状態
    private EXECUTE_MODE jobPollingMode = EXECUTE_MODE.FINISH;
    // ジョブステータス
    private String beforeJobStatus = "";
    // ダイアログ
    private AlertDialog mDlg = null;
    // NFC拒否を設定したかどうかを示すフラグ
    private boolean setDenyNfcTrue = false;

    /**
     * Only START keeps the polling loop running; CANCEL and FINISH both end it.
     */
    private enum EXECUTE_MODE {
        START,
        CANCEL,
        FINISH
    }

    /**
     * Polls the job status on a background thread while jobPollingMode is START, and posts every
     * dialog change through mHandler.
     */
    private void doGetJobStatus() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                RemoteScanSession instance = RemoteScanSession.getInstance();

                GetJobStatus getJobStatus = new GetJobStatus();

                // START must be set before the loop, since any other mode skips it entirely; other
                // code ends polling by setting CANCEL or FINISH.
                jobPollingMode = EXECUTE_MODE.START;

                while (jobPollingMode == EXECUTE_MODE.START) {

                    // The status is read before the request so it can be compared after it;
                    // appending "" turns a null status into the text "null", so the equals check
                    // below cannot throw.
                    beforeJobStatus = getJobStatus.getStatus() + "";
                    PrinterData selectscanner = getSelectedScannerData();
                    // The scanner and its address are resolved again on every poll.
                    FromOwnToMfpInetAddressInfo adrInfo = Common.getFromOwnToMfpInetAddressInfo(selectscanner.getipAdd(), selectscanner.getIsWifiDirect());

                    boolean isCommandSucess = false;
                    // With no MFP address no request is sent, and isCommandSucess stays false,
                    // which takes the failure path.
                    if (adrInfo.getMfpAddress() != null) {
                        String parsedIpAddress = adrInfo.getMfpAddress().getHostAddress();
                        // An IPv6 literal has to be wrapped in brackets to be used as the host of
                        // a URL.
                        if (adrInfo.getMfpAddress() instanceof Inet6Address) {
                            parsedIpAddress = "[" + parsedIpAddress + "]";
                        }
                        getJobStatus.setRequestUrl(parsedIpAddress,
                                Integer.parseInt(selectscanner.getremoteScanPort()));
                        GetJobStatusRequestOption getJobStatusParam = new GetJobStatusRequestOption();
                        // The job id is read from the shared session on every poll.
                        getJobStatusParam.setJobId(instance.getJobId());
                        getJobStatus.setGetParameter(getJobStatusParam);

                        isCommandSucess = getJobStatus.executeEosa();
                    }

                    // The mode is checked again after the blocking request, because the UI thread
                    // may have set CANCEL or FINISH meanwhile; returning here ends polling without
                    // posting any dialog.
                    if (jobPollingMode != EXECUTE_MODE.START) {
                        return;
                    }

                    // A failed request, or no resolvable MFP address, ends polling at once through
                    // the break; the UI cleanup runs later on the handler.
                    if (! isCommandSucess) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                jobPollingMode = EXECUTE_MODE.CANCEL;
                                isStop = true;
                                setDeviceContextFalseForce();
                                releaseUISessionIdForce();
                                android.app.AlertDialog.Builder builder_rev = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                builder_rev.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
                                builder_rev.setCancelable(false);
                                builder_rev.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // The back key is unmasked only when the user confirms the
                                        // result.
                                        mMaskBackKey = false; // 押下されたら解除する
                                        // NFC is allowed again only if this activity was the one
                                        // that denied it, and the flag is cleared so this happens
                                        // once.
                                        if (setDenyNfcTrue) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            setDenyNfcTrue = false;
                                        }
                                        // After a failed request the device status is queried
                                        // again, whereas the FTP and ERROR paths reload scanner
                                        // data.
                                        doGetDeviceStatus();
                                    }
                                });

                                builder_rev.create();
                                // With setCancelable(false) and no cancel on outside touch, only
                                // the OK button closes the dialog, so the cleanup in its onClick
                                // always runs.
                                builder_rev.show().setCanceledOnTouchOutside(false);

                                // Dialog fields are nulled after dismiss, because later branches
                                // use null to decide whether to create a new dialog.
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }

                                if (mDlg != null) {
                                    mDlg.dismiss();
                                    mDlg = null;
                                }
                            }
                        });
                        break;
                    }

                    // The FTP server initialisation error is shown only when both the data-end
                    // flag and the init-error flag are set.
                    if (isRemoteScanDataEnd && isServerInitError) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                jobPollingMode = EXECUTE_MODE.CANCEL;
                                setDeviceContextFalseForce();
                                releaseUISessionIdForce();
                                android.app.AlertDialog.Builder builder_nfcNG = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                builder_nfcNG.setMessage(getString(R.string.MSG_FTP_SERVER_INIT_ERROR));
                                builder_nfcNG.setCancelable(false);
                                builder_nfcNG.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        mMaskBackKey = false; // 押下されたら解除する
                                        if (setDenyNfcTrue) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            setDenyNfcTrue = false;
                                        }
                                        // After the FTP init error, OK reloads scanner data
                                        // instead of querying device status.
                                        getSccanerData_Load(false, false);
                                    }
                                });
                                builder_nfcNG.create();
                                builder_nfcNG.show().setCanceledOnTouchOutside(false);
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                if (mDlg != null) {
                                    mDlg.dismiss();
                                    mDlg = null;
                                }
                            }
                        });
                        break;
                    }

                    // Only a change of status between two polls is acted on; an unchanged status
                    // just waits 2 seconds, so each branch below runs once per transition rather
                    // than on every poll.
                    if (beforeJobStatus.equals(getJobStatus.getStatus() + "")) {
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // The mode is checked again before the new status is handled, so a cancel
                        // from the UI thread is not overridden.
                        if (jobPollingMode != EXECUTE_MODE.START) {
                            Log.d("ExecuteJob", "jobPollingMode != EXECUTE_MODE.START break");
                            return;
                        }
                        // mFtpServerStoreDir must be set before polling reaches a status change;
                        // new File(null) throws NullPointerException.
                        File scanTmpDirectory = new File(mFtpServerStoreDir);
                        // 中断されてもファイルがあれば完了として扱う
                        if ("CANCELED".equals(getJobStatus.getStatus())) {
                            // The store directory must exist here, since File.list() returns null
                            // when the path is not a directory.
                            if (scanTmpDirectory.list().length > 0) {
                                // A cancelled job that already left files in the store directory
                                // is promoted to FINISHED, so it takes the FINISHED branch below;
                                // the CANCELED branch is reached only with an empty directory.
                                getJobStatus.setStatus("FINISHED");
                            }
                        }
                        // STARTED and QUEUED both show the progress dialog and close any jam
                        // dialog that is still open.
                        if ("STARTED".equals(getJobStatus.getStatus())
                                || "QUEUED".equals(getJobStatus.getStatus())) {
                            // 進捗ダイアログを表示する。
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (mProgressDialog == null) {
                                        createScanningDialog();

                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                        } else if ("STOPPED".equals(getJobStatus.getStatus())) {
                            // ジャムによる停止
                            final String skippedPageCount = getJobStatus.getSkippedPageCount();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The next line dereferences mDlg, so createJamAlertDialog has
                                    // to leave it set.
                                    if (mDlg == null) {
                                        createJamAlertDialog();
                                    }
                                    mDlg.setMessage(String.format(getString(R.string.MSG_REMOTESCAN_JAMED), skippedPageCount));
                                    // While the job is jammed, OK stays disabled; the SCANNED
                                    // branch re-enables it once the jam is cleared.
                                    mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });
                        } else if ("SCANNED".equals(getJobStatus.getStatus())) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The inner post puts the jam-clear update behind anything
                                    // already queued on the handler.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDlg == null) {
                                                createJamAlertDialog();
                                            }
                                            // SCANNED means the jam is cleared, so the same dialog
                                            // gets the clear message and OK is enabled.
                                            mDlg.setMessage(getString(R.string.MSG_REMOTESCAN_JAMCLEAR));
                                            mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                                            if (mProgressDialog != null) {
                                                mProgressDialog.dismiss();
                                                mProgressDialog = null;
                                            }
                                        }
                                    });
                                }
                            });
                        } else if ("CANCELED".equals(getJobStatus.getStatus())) {
                            // Here the device context and session are released on the polling
                            // thread before the dialog is posted, unlike the request-failure path,
                            // which releases them on the UI thread.
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // Polling stops only when this runnable has run on the UI
                                    // thread; until then the loop keeps sleeping and re-polling,
                                    // and the mode checks end it afterwards.
                                    jobPollingMode = EXECUTE_MODE.CANCEL;
                                    isStop = true;

                                    android.app.AlertDialog.Builder builder_Cancel = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                    builder_Cancel.setMessage(R.string.MSG_REMOTESCAN_CANCELED);
                                    builder_Cancel.setCancelable(false);
                                    builder_Cancel.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            doGetDeviceStatus();
                                            mMaskBackKey = false; // 押下されたら解除する
                                            if (setDenyNfcTrue) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                        }
                                    });
                                    builder_Cancel.create();
                                    builder_Cancel.show().setCanceledOnTouchOutside(false);
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                        } else if ("ERROR_ALL_PAGE_BLANK".equals(getJobStatus.getStatus())) {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            mHandler.post(new Runnable() {
                                public void run() {
                                    jobPollingMode = EXECUTE_MODE.CANCEL;
                                    isStop = true;

                                    android.app.AlertDialog.Builder builder_Cancel = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                    builder_Cancel.setMessage(R.string.MSG_REMOTESCAN_ALLPAGEBLANK);
                                    builder_Cancel.setCancelable(false);
                                    builder_Cancel.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            doGetDeviceStatus();
                                            mMaskBackKey = false; // 押下されたら解除する
                                            if (setDenyNfcTrue) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                        }
                                    });
                                    builder_Cancel.create();
                                    builder_Cancel.show().setCanceledOnTouchOutside(false);
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                        } else if ("ERROR".equals(getJobStatus.getStatus())) {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            mHandler.post(new Runnable() {
                                public void run() {
                                    jobPollingMode = EXECUTE_MODE.CANCEL;
                                    isStop = true;
                                    android.app.AlertDialog.Builder builder_nfcNG = new android.app.AlertDialog.Builder(ScanStartActivity.this);
                                    builder_nfcNG.setMessage(R.string.MSG_REMOTESCAN_ERR);
                                    builder_nfcNG.setCancelable(false);
                                    builder_nfcNG.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            mMaskBackKey = false; // 押下されたら解除する
                                            if (setDenyNfcTrue) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                            getSccanerData_Load(false, false);
                                        }
                                    });
                                    builder_nfcNG.create();
                                    builder_nfcNG.show().setCanceledOnTouchOutside(false);
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                        } else if ("FINISHED".equals(getJobStatus.getStatus())) {
                            // 進捗ダイアログを表示する。
                            mHandler.post(new Runnable() {
                                public void run() {
                                    if (mProgressDialog == null) {
                                        createScanningDialog();
                                    }
                                    if (mDlg != null) {
                                        mDlg.dismiss();
                                        mDlg = null;
                                    }
                                }
                            });
                            // File conversion runs on the polling thread, so the UI thread is not
                            // blocked while the temporary images are created.
                            if (!isError && !isStop) {
                                // 画像ファイル作成中
                                updateMessage(getString(R.string.MSG_SCAN_MAKEFILE));

                                List<String> ftpServerTempScanImageFileList = new ArrayList<String>();

                                // Files are converted in the order listSortedFiles returns them.
                                File[] values = FileSortUtil.listSortedFiles(scanTmpDirectory);

                                for (File value : values) {
                                    if (value.isFile()) {
                                        Common.FILE_TYPE fileType = Common.checkFiletype(value.getAbsolutePath());
                                        // Files typed NON or OTHER are left out, so only
                                        // recognised image types are converted.
                                        if (!(Common.FILE_TYPE.NON == fileType || Common.FILE_TYPE.OTHER == fileType)) {
                                            ftpServerTempScanImageFileList.add(value.getAbsolutePath());
                                        }
                                    }
                                }

                                // An empty directory marks the scan as cancelled, which differs
                                // from a directory holding only unsupported files; both set
                                // isNonFile below, but they lead to different result messages.
                                if (values.length == 0) {
                                    isScanCanceled = true;
                                }

                                // 作業用テンポラリ画像ファイル作成。
                                int sizeftpServerTempScanImageFileList = ftpServerTempScanImageFileList
                                        .size();
                                if (sizeftpServerTempScanImageFileList == 0) {
                                    isNonFile = true;
                                    isError = true;
                                } else {
                                    // Every file is converted even after a failure; one failed
                                    // file is enough to flag the whole scan as an error.
                                    for (int i = 0; i < sizeftpServerTempScanImageFileList; i++) {
                                        try {
                                            int res = 0;
                                            ArrayList<String> tempFile = new ArrayList<String>();
                                            try {
                                                // A ForceCloseException is swallowed and leaves res
                                                // at 0, which is treated the same as a successful
                                                // conversion.
                                                res = Common.createTempPictureGroup(ftpServerTempScanImageFileList
                                                        .get(i), tempFile, true, true,
                                                        mFtpServerStoreDir, mContext, true, false);
                                            } catch (ForceCloseException e) {
                                                // 処理しない
                                            }
                                            // -1 counts as a conversion error; -6 also marks the
                                            // scan as having no usable file. Any other result
                                            // counts as success.
                                            if (-1 == res) {
                                                isError = true;
                                            } else if (-6 == res) {
                                                isNonFile = true;
                                                isError = true;
                                            }
                                        } catch (IOException e) {
                                            isError = true; // 画像変換に失敗した。
                                        }
                                    }
                                }
                            }

                            // The scan-done message is shown only if the user has not stopped the
                            // scan.
                            if (!isStop) {
                                delbuttonupdateMessage(getString(R.string.MSG_DID_SCAN));
                            }

                            // 1秒待機する
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                            // FINISH ends the loop at its next condition check, after the trailing
                            // 2-second sleep.
                            jobPollingMode = EXECUTE_MODE.FINISH;
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            // スキャン完了 or スキャンデータなし or エラーメッセージを表示
                            if (!isStop) {
                                final String resultMsg;
                                if (isStop || isError || isNonFile) {
                                    // The message depends on which flags are set. Empty directory:
                                    // isScanCanceled and isNonFile, giving the cancel message.
                                    // Only NON or OTHER files: isNonFile alone, giving the
                                    // no-scan-file message. A conversion result of -1: isError
                                    // without isNonFile, giving the cancel message.
                                    if (isScanCanceled || !isNonFile) {
                                        resultMsg = getString(R.string.MSG_SCAN_CANCEL);
                                    } else {
                                        resultMsg = getString(R.string.MSG_NO_SCAN_FILE);
                                    }
                                } else {
                                    resultMsg = getString(R.string.MSG_SCAN_COMPLETE);

                                    // リモートスキャンデータの保存
                                    SharedPreferences pref = getSharedPreferences("SharpdeskM", 0);
                                    instance.saveRemoteScanData(pref);
                                }

                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // メッセージダイアログを表示する。
                                        AlertDialog.Builder alert_dlg = new AlertDialog.Builder(
                                                ScanStartActivity.this);
                                        alert_dlg.setMessage(resultMsg);
                                        alert_dlg.setCancelable(false);
                                        alert_dlg.setPositiveButton(getString(R.string.ok_msg),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            final DialogInterface dialog, final int which) {
                                                        mMaskBackKey = false; // 押下されたら解除する
                                                        if (setDenyNfcTrue) {
                                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                                            setDenyNfcTrue = false;
                                                        }
                                                        // The same flags decide where OK leads: any failure
                                                        // reloads scanner data, and only a clean result
                                                        // moves on to the next activity.
                                                        if (isStop || isError || isNonFile) {
                                                            getSccanerData_Load(false, false);
                                                        } else {
                                                            sendNextActivity();
                                                        }
                                                        // isStop is set after OK, so later checks treat this
                                                        // scan as finished.
                                                        isStop = true;
                                                    }
                                                });
                                        alert_dlg.create();
                                        alert_dlg.show().setCanceledOnTouchOutside(false);

                                        // 進捗ダイアログを閉じる。
                                        if (mProgressDialog != null) {
                                            mProgressDialog.dismiss();
                                            mProgressDialog = null;
                                        }
                                    }
                                });
                            }
                        }

                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        };
        // The thread is not kept, so polling can be stopped only through jobPollingMode.
        Thread thread = new Thread(runnable);
        thread.start();
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSortUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server.FTPDaemon;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server.SDProcListener;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.HttpManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener {
    private final Context mContext = this;

    private Thread mScanTask = null;

    private String mFtpServerStoreBaseDir;
    private String mFtpServerStoreDir = null;

    private int mFtpServerPort;

    private String mFtpUserName;
    private String mFtpUserPassword;

    private ProgressDialog mProgressDialog;

    private boolean mMaskBackKey = false;

    /**
     * Written by worker threads and read by the dismiss listeners.
     */
    private int mProfileResultId = 0;

    private boolean isStop = false;
    private boolean isError = false;
    private boolean isNonFile = false;
    private boolean isScanCanceled = false;

    private boolean isServerInitError = false;

    private ProfileData mProfileData;

    /**
     * Registers the scan profile on the selected scanner on a worker thread, then starts the scan
     * when registration returns 1.
     */
    private void startProfileMod() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);

        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgressDialog.setMessage(this.getString(R.string.MSG_DEL_PROFILE));
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // mProfileResultId must be written by the worker before it calls dismiss(), since
                // this listener reads it. Codes seen here: -2 no own address, 1 registered, 4
                // scanner busy. Any other code, including -1 (no MFP address), falls to default
                // and shows the generic error.
                switch (ScanStartActivity.this.mProfileResultId) {
                    // own address could not be obtained
                    case -2:
                        adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR));
                        adb.setCancelable(false);
                        adb.setPositiveButton(
                                ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Acknowledging the alert clears the back key mask. NFC
                                        // denial is lifted only if this activity turned it on, as
                                        // tracked by setDenyNfcTrue.
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                        break;
                    // profile registered
                    case 1:
                        // Runs from the dismiss listener, so the scan dialog is built only after
                        // registration succeeded.
                        ScanStartActivity.this.startScanTask();
                        break;
                    default:
                        // 4: scanner is busy
                        if (4 == ScanStartActivity
                                .this.mProfileResultId) {
                            adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_REG_PROFILE_ERR_SCANNER_PROCESSING));
                        } else {
                            adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_REG_PROFILE_ERR));
                        }
                        adb.setCancelable(false);
                        adb.setPositiveButton(
                                ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                        break;
                }

            }
        });
        this.mProgressDialog.show();
        this.mScanTask = new Thread(new Runnable() {
            @Override
            public void run() {
                PrinterData selectData = ScanStartActivity.this.getSelectedScannerData();
                FromOwnToMfpInetAddressInfo network = Common.getFromOwnToMfpInetAddressInfo(
                        selectData.getipAdd(),
                        selectData.getIsWifiDirect()
                );
                if (null == network.getOwnAddress()) {
                    ScanStartActivity.this.mProfileResultId = -2;
                    ScanStartActivity.this.mProgressDialog.dismiss();
                    return;
                }
                if (null == network.getMfpAddress()){
                    ScanStartActivity.this.mProfileResultId = -1;
                    ScanStartActivity.this.mProgressDialog.dismiss();
                    return;
                }

                String strMfpAddress = network.getMfpAddress().getHostAddress();
                // IPv6 literals must be bracketed to be used as a URL host, e.g. fe80::1 becomes
                // [fe80::1]; IPv4 is used as is.
                if (network.getMfpAddress() instanceof Inet6Address) {
                    strMfpAddress = "[" + strMfpAddress + "]";
                }

                // Replaces the initial spinner text once both addresses are known.
                ScanStartActivity.this.updateMessage(ScanStartActivity.this.getString(R.string.MSG_REG_PROFILE));
                HttpManager http = new HttpManager(strMfpAddress);
                ScanStartActivity.this.mProfileResultId = http.modProfile(
                        ScanStartActivity.this.mProfileData.getprofileName(),
                        ScanStartActivity.this.mProfileData.getserchString(),
                        Common.PROFILE_POST_USER_AUTH.USERA_VALID,
                        ScanStartActivity.this.mFtpUserName,
                        ScanStartActivity.this.mFtpUserPassword,
                        Common.trimScopeID(network.getOwnAddress().getHostAddress())
                );
                ScanStartActivity.this.mProgressDialog.dismiss();
            }
        }
        );
        this.mScanTask.start();
    }

    /**
     * Deletes the scan profile after a scan and reports the scan outcome once deletion finishes.
     */
    private void startProfileDel() {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);

        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.mProgressDialog.setMessage(getString(R.string.MSG_DEL_PROFILE));
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                switch (ScanStartActivity.this.mProfileResultId) {
                    // profile deleted
                    case 1:
                        String message = ScanStartActivity.this.getString(R.string.MSG_SCAN_CANCEL);
                        // Outcome rule shared with the dialog at 361: no flag set means complete;
                        // a flag set with isNonFile and not isScanCanceled means no scan file;
                        // anything else means cancel. For example, an empty store dir sets both
                        // isNonFile and isScanCanceled, so it reads as cancel, while files of no
                        // usable type give no scan file.
                        if (isStop || isError || isNonFile) {
                            if (isScanCanceled || isNonFile != true) {
                                message = ScanStartActivity.this.getString(R.string.MSG_SCAN_CANCEL);
                            } else {
                                message = ScanStartActivity.this.getString(R.string.MSG_NO_SCAN_FILE);
                            }
                        } else {
                            message = ScanStartActivity.this.getString(R.string.MSG_SCAN_COMPLETE);
                        }
                        adb.setMessage(message);
                        adb.setCancelable(false);
                        adb.setPositiveButton(ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                        if (isStop || isError || isNonFile) {

                                        } else {
                                            ScanStartActivity.this.sendNextActivity();
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                        break;
                    default:
                        // 4: scanner is busy
                        if (4 == ScanStartActivity
                                .this.mProfileResultId) {
                            adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_DEL_PROFILE_ERR_SCANNER_PROCESSING));
                        } else {
                            adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_DEL_PROFILE_ERR));
                        }
                        adb.setCancelable(false);
                        adb.setPositiveButton(
                                ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                        if (!ScanStartActivity.this.isStop && !ScanStartActivity.this.isError && !ScanStartActivity.this.isNonFile) {
                                            ScanStartActivity.this.sendNextActivity();
                                        } else if (ScanStartActivity.this.isNonFile) {
                                            if (ScanStartActivity.this.isScanCanceled) {
                                                Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
                                            } else {
                                                Common.showSimpleAlertDialog(R.string.MSG_NO_SCAN_FILE, ScanStartActivity.this);
                                            }
                                        } else {
                                            Common.showSimpleAlertDialog(R.string.MSG_SCAN_CANCEL, ScanStartActivity.this);
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                        break;
                }
            }
        });
        this.mProgressDialog.show();
        this.mScanTask = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits about 2 s before resolving addresses; an interrupt only shortens the
                    // wait.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                PrinterData selectData = ScanStartActivity.this.getSelectedScannerData();
                FromOwnToMfpInetAddressInfo network = Common.getFromOwnToMfpInetAddressInfo(
                        selectData.getipAdd(),
                        selectData.getIsWifiDirect()
                );

                // Deletion needs only the MFP address, so a missing own address is not checked
                // here.
                if (null == network.getMfpAddress()){
                    ScanStartActivity.this.mProfileResultId = -1;
                    ScanStartActivity.this.mProgressDialog.dismiss();
                    return;
                }

                String strMfpAddress = network.getMfpAddress().getHostAddress();
                if (network.getMfpAddress() instanceof Inet6Address) {
                    strMfpAddress = "[" + strMfpAddress + "]";
                }

                HttpManager http = new HttpManager(strMfpAddress);
                ScanStartActivity.this.mProfileResultId = http.delProfile(ScanStartActivity
                        .this.mProfileData.getprofileName());
                ScanStartActivity.this.mProgressDialog.dismiss();
            }
        }
        );
        this.mScanTask.start();
    }

    /**
     * Shows the wait dialog, runs the FTP receive phase and converts received files on a worker
     * thread; the dismiss listener then reports the result or deletes the profile.
     */
    private void startScanTask() {

        final AlertDialog.Builder adb = new AlertDialog.Builder(this);

        // 前回の受信データが残っていた場合は削除
        for (File file : new File(mFtpServerStoreBaseDir).listFiles()) {
            if (file.isFile()) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
        }

        String message = null;
        this.mProgressDialog = new ProgressDialog(this);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The NovaLight wait message leaves out the profile name and search string.
        if (getSelectedScannerData().getIsNovaLight()) {
            message = getString(R.string.MSG_WAIT_SCAN_NOVALIGHT);
        } else {
            message = getString(R.string.MSG_WAIT_SCAN);
            message += "\r\n";
            message += String.format(
                    getString(R.string.profilename_msg),
                    this.mProfileData.getprofileName()
            );
            message += "\r\n";
            message += String.format(
                    getString(R.string.searchstring_msg),
                    this.mProfileData.getserchString()
            );
        }
        this.mProgressDialog.setMessage(message);

        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setCanceledOnTouchOutside(false);

        this.mProgressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling dismisses the dialog, so the dismiss listener runs. isStop
                        // also ends the polling loop in scanData and skips file conversion.
                        dialog.cancel();
                        isStop = true;
                    }
                }
        );
        this.mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                if (isServerInitError) {
                    adb.setMessage(ScanStartActivity.this.getString(R.string.MSG_FTP_SERVER_INIT_ERROR));
                    adb.setCancelable(false);
                    adb.setPositiveButton(
                            ScanStartActivity.this.getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // プロファイル削除
                                    if (ScanStartActivity.this.mProfileData.getisDelete()) {
                                        ScanStartActivity.this.startProfileDel();
                                    }
                                }
                            });
                    adb.create();
                    adb.show().setCanceledOnTouchOutside(false);
                } else {
                    // プロファイル削除
                    if (ScanStartActivity.this.mProfileData.getisDelete()) {
                        ScanStartActivity.this.startProfileDel();
                    } else {
                        String message = ScanStartActivity.this.getString(R.string.MSG_SCAN_CANCEL);
                        if (isStop || isError || isNonFile) {
                            if (isScanCanceled || isNonFile != true) {
                                message = ScanStartActivity.this.getString(R.string.MSG_SCAN_CANCEL);
                            } else {
                                message = ScanStartActivity.this.getString(R.string.MSG_NO_SCAN_FILE);
                            }
                        } else {
                            message = ScanStartActivity.this.getString(R.string.MSG_SCAN_COMPLETE);
                        }
                        adb.setMessage(message);
                        adb.setCancelable(false);
                        adb.setPositiveButton(
                                ScanStartActivity.this.getString(R.string.ok_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ScanStartActivity.this.mMaskBackKey = false;
                                        if (ScanStartActivity.this.setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            ScanStartActivity.this.setDenyNfcTrue = false;
                                        }
                                        if (isStop || isError || isNonFile) {

                                        } else {
                                            ScanStartActivity.this.sendNextActivity();
                                        }
                                    }
                                }
                        );
                        adb.create();
                        adb.show().setCanceledOnTouchOutside(false);
                    }
                }
            }
        });
        this.mProgressDialog.show();

        this.mScanTask = new Thread(new Runnable() {
            @Override
            public void run() {
                ScanStartActivity.this.scanData();
                // The server never started, so dismiss at once. The listener then shows the FTP
                // init error, and only after OK is the profile deleted.
                if (isServerInitError) {
                    ScanStartActivity.this.mProgressDialog.dismiss();
                    return;
                }

                // ファイル選択処理
                if (!isError && !isStop) {

                    ScanStartActivity.this.updateMessage(ScanStartActivity.this.getString(R.string.MSG_SCAN_MAKEFILE));

                    File rootDir = new File(ScanStartActivity.this.mFtpServerStoreDir);
                    ArrayList<String> pathFileList = new ArrayList<String>();

                    File[] files = FileSortUtil.listSortedFiles(rootDir);
                    for (File file : files) {
                        // Only files whose type is neither NON nor OTHER are converted, in the
                        // order FileSortUtil returns.
                        if (file.isFile() && Common.FILE_TYPE.NON != Common
                                .checkFiletype(file.getAbsolutePath()) && Common.FILE_TYPE.OTHER != Common.checkFiletype(file.getAbsolutePath())) {
                            pathFileList.add(file.getAbsolutePath());
                        }
                    }
                    // This counts every entry in the store dir, not only usable files, so
                    // isScanCanceled is set only when nothing at all arrived. That is what turns
                    // the later message into cancel rather than no scan file.
                    if (files.length == 0) {
                        isScanCanceled = true;
                    }
                    int fileSize = pathFileList.size();
                    // Files arrived but none had a usable type, which is reported as no scan file.
                    if (0 == fileSize) {
                        isNonFile = true;
                        isError = true;
                    } else {
                        for (int i = 0; i < fileSize; i++) {
                            try {
                                ArrayList<String> createPictureList = new ArrayList<String>();
                                int result = 0;
                                try {
                                    result = Common.createTempPictureGroup(
                                            pathFileList.get(i),
                                            createPictureList,
                                            true,
                                            true,
                                            ScanStartActivity.this.mFtpServerStoreDir,
                                            mContext, true, false
                                    );
                                } catch (ForceCloseException e) {
                                    // ConvertJpeg.forceClose is static, so it is reset here before
                                    // the next conversion. A forced close counts as result 0,
                                    // which is neither an error nor an empty file.
                                    ConvertJpeg.forceClose = false;
                                    result = 0;
                                }
                                // A failing file does not stop the loop; the rest are still
                                // converted and only the flags record that it failed.
                                if (-1 == result) {
                                    isError = true;
                                } else if (-6 == result) {
                                    // no page could be made from the file
                                    isNonFile = true;
                                    isError = true;
                                }
                            } catch (IOException e1) {
                                isError = true;
                            }
                        }
                    }
                }

                // Past this point cancel is no longer offered; the button is hidden before the
                // final pause.
                if (!isStop) {
                    ScanStartActivity.this.delbuttonupdateMessage(
                            ScanStartActivity.this.getString(R.string.MSG_DID_SCAN)
                    );
                }
                try {
                    // Keeps MSG_DID_SCAN on screen for about 1 s before the dialog closes.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // When the user cancelled, the Cancel button has already dismissed the dialog and
                // its listener has run, so the worker skips a second dismiss.
                if (!isStop) {
                    ScanStartActivity.this.mProgressDialog.dismiss();
                }
            }
        });
        this.mScanTask.start();
    }

    /**
     * Runs on the scan worker thread and blocks until the server phase ends.
     */
    private void scanData() {
        PrinterData selectData = getSelectedScannerData();
        FromOwnToMfpInetAddressInfo network = Common.getFromOwnToMfpInetAddressInfo(
                selectData.getipAdd(),
                selectData.getIsWifiDirect()
        );
        FTPDaemon sd = FTPDaemon.startServer(this.mFtpServerPort, this.mFtpUserName,
                this.mFtpUserPassword, this.mFtpServerStoreDir, network.getOwnAddress(), Common.getCharsetBylang(getString(R.string.lang)));
        // A null server means startup failed; both flags are set so the dismiss listener shows the
        // init error and no files are processed.
        if (sd == null) {
            this.isServerInitError = true;
            this.isError = true;
            return;
        }
        SDProcListener listen = sd.getListner();
        // Polls the listener status every 100 ms. The loop ends when the server thread dies, on
        // stop, on ERROR, on QUIT, or when the server reports completion.
        while (sd.isAlive() && !isStop) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            String command = listen.getStatus();
            if (command.equals("STOR") && !isStop) {
                updateMessage(getString(R.string.MSG_SCAN_DOING));
            }
            if (command.equals("ERROR") && !isStop) {
                isError = true;
                break;
            }
            if ((command.equals("QUIT") || sd.isCompleteServer()) && !isStop) {
                break;
            }
        }
        // The server is stopped on every exit from the loop, including cancel and error.
        sd.stopServer();

    }

    /**
     * Worker threads post through mHandler so that only the UI thread touches the dialog.
     */
    private void updateMessage(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ScanStartActivity.this.mProgressDialog.setMessage(msg);
            }
        });
    }

    /**
     * Same as updateMessage, but also hides the Cancel button so the last phase cannot be
     * cancelled.
     */
    private void delbuttonupdateMessage(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ScanStartActivity.this.mProgressDialog.setMessage(msg);
                ScanStartActivity.this.mProgressDialog.setCancelable(false);
                Button negativeButton = ScanStartActivity.this.mProgressDialog
                        .getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void finishRemoveTask() {
        finishAndRemoveTask();
    }

    /**
     * Created with the activity, so it posts to the thread that built the activity.
     */
    private final Handler mHandler = new Handler();
    /**
     * True only while this activity has turned NFC denial on; each OK handler clears it along with
     * the denial.
     */
    private boolean setDenyNfcTrue = false;
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetDeviceStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetJobSettableElements;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.RemoteScanData;

public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener {
    private ProgressDialog mProgressDialog;
    private final Handler mHandler = new Handler();
    /**
     * One cancellation flag per running request thread, keyed by a random UUID. An entry lives
     * from just before its thread starts until that thread exits.
     */
    private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<UUID, ThreadSession>();

    private boolean mMaskBackKey = false;
    private boolean isRemoteScanOn = true;
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;
    private ProgressDialog waitProgressDialog = null;
    private AlertDialog executeJobDlg = null;
    private boolean setDenyNfcTrue = false;

    /**
     * Only START keeps a polling loop running. CANCEL and FINISH both stop it.
     */
    private enum EXECUTE_MODE {
        START,
        CANCEL,
        FINISH
    }

    /**
     * Stages of a remote scan job in the order they are reached. Polling compares against
     * SetDeviceContextTrue to notice the device dropping out mid-job.
     */
    private enum EXECUTE_LEVEL {
        None,
        GetJobSettableElements,
        RequestUISessionId,
        SetDeviceContextTrue,
        ExecuteJob
    }

    /** Cancellation flag of one background request thread. */
    public class ThreadSession {
        private boolean isCancel = false;

        public boolean getIsCancel() {
            return isCancel;
        }

        public void setIsCancel(boolean isCancel) {
            this.isCancel = isCancel;
        }
    }

    /** Execution state of one device status polling thread. */
    public class ExecuteModeSession {
        private EXECUTE_MODE executeMode = EXECUTE_MODE.START;

        public EXECUTE_MODE getExecuteMode() {
            return executeMode;
        }

        public void setExecuteMode(EXECUTE_MODE executeMode) {
            this.executeMode = executeMode;
        }
    }

    /**
     * Queries the selected scanner on a background thread in three steps: capability over port 80,
     * then the OSA port, then the settable job elements. On success the options are stored and
     * device status polling starts. Every failure shows a dialog whose OK turns remote scan off
     * and reloads the screen, passing isSettingBack through. All UI work is posted through
     * mHandler.
     */
    private void doGetJobSettableElements(final boolean isSettingBack) {

        final PrinterData lScannerdata = getSelectedScannerData();
        final UUID uuidKey = UUID.randomUUID();
        // Registered before the thread starts so the thread's lookups by uuidKey find the entry.
        // Every exit path of the thread removes it again.
        threadSessionMap.put(uuidKey, new ThreadSession());
        final Thread getJobSettableElementsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Without a Wi-Fi connection no request is attempted, and the first-scan failure
                // dialog is shown.
                if (!Common.checkConnectWifi(wifiManager)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_FIRSTSCANFAIL);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        isRemoteScanOn = false;
                                        getSccanerData_Load(false,isSettingBack);
                                    }
                                });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            // The wait dialog is closed on every outcome that posts to the UI
                            // thread.
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    threadSessionMap.remove(uuidKey);
                    return;
                }

                MfpIf mi = new MfpIf();
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo =
                        Common.getFromOwnToMfpInetAddressInfo(lScannerdata.getipAdd(), lScannerdata.getIsWifiDirect());
                // Stays false when no device address is resolved, which leads to the first-scan
                // failure dialog below.
                boolean executeResult = false;
                InetAddress mfpAddress = null;
                String host = null;
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress();
                    host = mfpAddress.getHostAddress();
                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // IPv6 addresses are bracketed for use in a URL
                        host = "[" + host + "]";
                    }
                    // The capability query goes to port 80. The later remote-scan requests use the
                    // OSA port the device reports.
                    mi.setRequestUrl(host, 80);
                    // Cancellation is checked just before and just after each network request. A
                    // cancelled thread removes its entry and exits without posting any dialog or
                    // closing waitProgressDialog.
                    if (threadSessionMap.get(uuidKey).getIsCancel()) {
                        threadSessionMap.remove(uuidKey);
                        return;
                    }
                    executeResult = mi.executeEosa();
                    if (threadSessionMap.get(uuidKey).getIsCancel()) {
                        threadSessionMap.remove(uuidKey);
                        return;
                    }
                }

                boolean isSupportedRemoteScan = false;

                if (executeResult) {
                    // Capability and port are cleared before probing. A failed or negative probe
                    // then leaves the scanner marked as not capable instead of keeping earlier
                    // values.
                    lScannerdata.setisCapableRemoteScan(false);
                    lScannerdata.setremoteScanPort("");

                    lScannerdata.setisNovaLight(mi.getIsNovaLight());
                    lScannerdata.setisNetScan(mi.getIsNetScan());

                    if(mi.getIsNetScan() && mi.getIsCapableRemoteScan()) {
                        // Ask the device for its OSA (HTTP) port used by remote scan
                        MfpIfService mfpService = new MfpIfService();
                        mfpService.setIsRequestOsaHttp(true);
                        mfpService.setIsRequestPrintRelease(false);
                        // Overwrites executeResult. A failed service request therefore shows the
                        // first-scan failure dialog, while a successful request that reports no
                        // port shows the not-supported dialog.
                        executeResult = mfpService.execute(host, mi.getServiceURL());
                        // A null or empty port means remote scan is not supported.
                        if (executeResult
                                && (mfpService.getOsaHttpPort() != null && mfpService.getOsaHttpPort().length() > 0)) {
                            isSupportedRemoteScan = true;
                            lScannerdata.setisCapableRemoteScan(true);
                            lScannerdata.setremoteScanPort(mfpService.getOsaHttpPort());
                        }
                    }
                }

                // Outcomes are checked in order: request failure, then missing remote scan
                // support, then the settable-elements request.
                if (!executeResult) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_FIRSTSCANFAIL);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        isRemoteScanOn = false;
                                        getSccanerData_Load(false,isSettingBack);
                                    }
                                });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    threadSessionMap.remove(uuidKey);
                    return;
                }

                if (!isSupportedRemoteScan) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            isRemoteScanOn = false;
                                            getSccanerData_Load(false,isSettingBack);
                                        }
                                    });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    threadSessionMap.remove(uuidKey);
                    return;
                }

                RemoteScanSession rss = RemoteScanSession.getInstance();

                GetJobSettableElements getJobSettableElements = new GetJobSettableElements(ScanStartActivity.this);

                boolean executeRtn = false;
                // A non-numeric port throws NumberFormatException before any request is sent.
                // executeRtn then stays false and the error-code check below picks the dialog.
                if (!TextUtils.isEmpty(lScannerdata.getremoteScanPort())) {
                    try {
                        getJobSettableElements.setRequestUrl(host, Integer.parseInt(lScannerdata.getremoteScanPort()));
                        if (threadSessionMap.get(uuidKey).getIsCancel()) {
                            threadSessionMap.remove(uuidKey);
                            return;
                        }
                        executeRtn = getJobSettableElements.executeEosa();
                        if (threadSessionMap.get(uuidKey).getIsCancel()) {
                            threadSessionMap.remove(uuidKey);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    if (executeRtn) {
                        // The first job stage is reached. The returned options become both the
                        // current and the default remote scan options.
                        jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                        rss.setOptions(getJobSettableElements.getOptions());
                        // Mode 0 is Context.MODE_PRIVATE.
                        SharedPreferences SharpdeskM = getSharedPreferences("SharpdeskM", 0);
                        rss.setDefaultOptions(new RemoteScanData(
                                SharpdeskM, getJobSettableElements.getOptions(), ScanStartActivity.this));

                        // Status polling starts on the UI thread only after the options are
                        // stored. The wait dialog is closed afterwards.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                doGetDeviceStatus();
                                getSccanerData_RemoteScanStart_SummaryText();
                                getSccanerData_RemoteScanStart_Button();
                                if (waitProgressDialog != null) {
                                    waitProgressDialog.dismiss();
                                    waitProgressDialog = null;
                                }
                            }
                        });
                        threadSessionMap.remove(uuidKey);
                        return;
                    }
                }

                // Only the device error code "ActionNotSupported" means remote scan is
                // unsupported. Any other failure, including a non-numeric port, shows the
                // first-scan failure dialog.
                if ("ActionNotSupported".equals(getJobSettableElements.getErrorCode())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            isRemoteScanOn = false;
                                            getSccanerData_Load(false,isSettingBack);
                                        }
                                    });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                    threadSessionMap.remove(uuidKey);
                    return;
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                            alertDlg.setMessage(R.string.MSG_REMOTESCAN_FIRSTSCANFAIL);
                            alertDlg.setCancelable(false);
                            alertDlg.setPositiveButton(
                                    getString(R.string.ok_msg),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            isRemoteScanOn = false;
                                            getSccanerData_Load(false,isSettingBack);
                                        }
                                    });
                            alertDlg.create();
                            AlertDialog finishAlert = alertDlg.show();
                            finishAlert.setCanceledOnTouchOutside(false);
                            if (waitProgressDialog != null) {
                                waitProgressDialog.dismiss();
                                waitProgressDialog = null;
                            }
                        }
                    });
                }
                // Reached only after the else branch. All other paths remove the entry themselves
                // before returning.
                threadSessionMap.remove(uuidKey);
            }
        });
        getJobSettableElementsThread.start();
    }

    /**
     * One mode session per running status poller, keyed by a random UUID. An entry is removed only
     * when its loop exits.
     */
    private final Map<UUID, ExecuteModeSession> devicePollingModeMap = new LinkedHashMap<UUID, ExecuteModeSession>();

    /**
     * Starts a thread that polls the device status every two seconds while its own session stays
     * in START. It stores the detected paper sizes and minimum sizes in RemoteScanSession, and it
     * drops the job if the device leaves remote scan mode or stops answering while the device
     * context is held.
     */
    private void doGetDeviceStatus() {
        // Each polling thread is keyed by its own UUID so that it can be stopped individually
        final UUID uuidKey = UUID.randomUUID();
        devicePollingModeMap.put(uuidKey, new ExecuteModeSession());

        final RemoteScanSession ins = RemoteScanSession.getInstance();
        // Detection results are cleared before polling starts. Null here means nothing has been
        // polled yet, while "unknown" below means the last poll failed.
        ins.setPlatenDetectSize(null);
        ins.setFeederDetectSize(null);
        ins.setDetectableMinWidth(0);
        ins.setDetectableMinHeight(0);

        final PrinterData lScannerData = getSelectedScannerData();

        Runnable checkStatus = new Runnable() {

            @Override
            public void run() {
                // The entry was put before the thread started, so this lookup finds it. The same
                // session object is later written from the UI thread to stop the loop.
                ExecuteModeSession flagSession = (ExecuteModeSession)devicePollingModeMap.get(uuidKey);
                GetDeviceStatus getDeviceStatus;

                while (true) {
                    // Checked before each pass so that a stop requested during the sleep ends the
                    // loop without another request.
                    if (flagSession.getExecuteMode() != EXECUTE_MODE.START) {
                        break;
                    }
                    getDeviceStatus = new GetDeviceStatus();

                    // The device address is resolved again on every pass.
                    FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo =
                            Common.getFromOwnToMfpInetAddressInfo(lScannerData.getipAdd(), lScannerData.getIsWifiDirect());

                    boolean executeResult = false;

                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                        InetAddress mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress();
                        String host = mfpAddress.getHostAddress();
                        if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                            // IPv6 addresses are bracketed for use in a URL
                            host = "[" + host + "]";
                        }

                        // Without a port no request is sent, and the pass counts as a failure.
                        if(!TextUtils.isEmpty(lScannerData.getremoteScanPort())){
                            try {
                                getDeviceStatus.setRequestUrl(host, Integer.parseInt(lScannerData.getremoteScanPort()));
                                executeResult = getDeviceStatus.executeEosa();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Polling may have been stopped while the request was running
                    if(flagSession.getExecuteMode() != EXECUTE_MODE.START){
                        break;
                    }

                    if (executeResult) {
                        ins.setPlatenDetectSize(getDeviceStatus.getPlatenPaperSize());
                        ins.setFeederDetectSize(getDeviceStatus.getFeederPaperSize());

                        // A missing or non-numeric value makes parseInt throw and is stored as 0.
                        try {
                            ins.setDetectableMinWidth(Integer.parseInt(getDeviceStatus.getDetectableMinWidth()));
                        } catch (Exception e) {
                            ins.setDetectableMinWidth(0);
                        }
                        try {
                            ins.setDetectableMinHeight(Integer.parseInt(getDeviceStatus.getDetectableMinHeight()));
                        } catch (Exception e) {
                            ins.setDetectableMinHeight(0);
                        }

                        // The device left the remote scan mode while the device context was held
                        if(jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue
                                && !"remoteScanJob".equals(getDeviceStatus.getCurrentMode())){
                            // Fires only while the device context is held and the device reports a
                            // mode other than "remoteScanJob". The level is lowered back to
                            // GetJobSettableElements on the UI thread, so later polls skip this
                            // branch, and polling itself keeps running.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    // CANCEL and the lowered level record that the job ended
                                    // without running.
                                    originalSizeMode = EXECUTE_MODE.CANCEL;
                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                                    // The device context is released before the UI session id, the
                                    // reverse of the order in which EXECUTE_LEVEL lists them.
                                    setDeviceContextFalseForce();
                                    releaseUISessionIdForce();

                                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                                    alertDlg.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
                                    alertDlg.setCancelable(false);
                                    alertDlg.setPositiveButton(
                                            getString(R.string.ok_msg),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // OK re-enables the back key. If this screen turned
                                                    // NFC denial on, it is turned off again.
                                                    mMaskBackKey = false;
                                                    if (setDenyNfcTrue) {
                                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                                        setDenyNfcTrue = false;
                                                    }
                                                }
                                            });
                                    alertDlg.create();
                                    AlertDialog finishAlert = alertDlg.show();
                                    finishAlert.setCanceledOnTouchOutside(false);
                                    if (executeJobDlg != null) {
                                        executeJobDlg.dismiss();
                                        executeJobDlg = null;
                                    }
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });
                        }
                    } else {
                        // A failed poll clears both sizes to "unknown" and both minimum dimensions
                        // to 0.
                        ins.setPlatenDetectSize("unknown");
                        ins.setFeederDetectSize("unknown");
                        ins.setDetectableMinWidth(0);
                        ins.setDetectableMinHeight(0);

                        // Communication with the device failed while the device context was held
                        if(jobExecuteLevel == EXECUTE_LEVEL.SetDeviceContextTrue){
                            // Unlike a mode change, a failed status request while the context is
                            // held also ends this polling loop, and once the user confirms, the
                            // screen reloads with remote scan off.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    originalSizeMode = EXECUTE_MODE.CANCEL;
                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                                    setDeviceContextFalseForce();
                                    releaseUISessionIdForce();
                                    setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
                                    // Stops this polling loop. The thread sees FINISH at its next
                                    // mode check, exits and removes its own map entry.
                                    flagSession.setExecuteMode(EXECUTE_MODE.FINISH);

                                    AlertDialog.Builder alertDlg = new AlertDialog.Builder(ScanStartActivity.this);
                                    alertDlg.setMessage(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL);
                                    alertDlg.setCancelable(false);
                                    alertDlg.setPositiveButton(
                                            getString(R.string.ok_msg),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    mMaskBackKey = false;
                                                    if (setDenyNfcTrue) {
                                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                                        setDenyNfcTrue = false;
                                                    }

                                                    isRemoteScanOn = false;
                                                    getSccanerData_Load(false,false);
                                                }
                                            });
                                    alertDlg.create();
                                    AlertDialog finishAlert = alertDlg.show();
                                    finishAlert.setCanceledOnTouchOutside(false);
                                    if (executeJobDlg != null) {
                                        executeJobDlg.dismiss();
                                        executeJobDlg = null;
                                    }
                                    if (mProgressDialog != null) {
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });
                        }
                    }

                    // Poll again after two seconds
                    try{
                        // An interrupt only cuts the wait short. The loop ends only through the
                        // session's mode.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // NOP
                    }
                }
                devicePollingModeMap.remove(uuidKey);
            }
        };
        Thread checkStatsThread = new Thread(checkStatus);
        checkStatsThread.start();
    }

}

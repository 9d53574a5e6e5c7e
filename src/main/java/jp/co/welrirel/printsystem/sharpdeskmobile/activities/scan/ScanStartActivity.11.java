package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.net.Inet6Address;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.GetDeviceStatus;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ReleaseUISessionId;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.SetDeviceContext;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ReleaseUISessionIdRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SetDeviceContextRequestOption;

public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener {

    private final Context mContext = this;
    /**
     * Bound to the looper of the thread that constructs the activity. Posts from worker threads
     * run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Held Map of updateDetectSize method internal SessionId and SubThread repeat state Object<br>
     */
    private final Map<UUID, ExecuteModeSession> updateDetectSizeMap = new LinkedHashMap<UUID, ExecuteModeSession>();

    /**
     * Give when updateDetectSize method terminate<br>
     */
    private enum EXECUTE_MODE {
        /**
         * updateDetectSize method execute state(Newly updateDetectSize method execute)<br>
         */
        START,

        /**
         * updateDetectSize method cancel state(SubThread terminate)<br>
         */
        CANCEL,

        /**
         * updateDetectSize method execute finish state(SubThread terminate)<br>
         */
        FINISH
    }

    /**
     * Held updateDetectSize method internal SessionId and SubThread repeat state Object<br>
     */
    public class ExecuteModeSession {
        private EXECUTE_MODE executeMode;

        /**
         * Constructor. Give initial value of SubThread repeat state<br>
         */
        public ExecuteModeSession() {
            executeMode = EXECUTE_MODE.START;
        }

        /**
         * Get SubThread repeat state<br>
         * @return SubThread repeat state
         */
        public EXECUTE_MODE getExecuteMode() {
            return executeMode;
        }

        /**
         * Set SubThread repeat state<br>
         * @param pExecuteMode : SubThread repeat state
         */
        public void setExecuteMode(EXECUTE_MODE pExecuteMode) {
            executeMode = pExecuteMode;
        }
    }

    /**
     * Status of remote scan<br>
     */
    private boolean isOKGetDeviceStatusReturn = false;

    /**
     * Are user cancel remote scan start?<br>
     * true: Cancel remote scan start<br>
     * false: Not cancel remote scan start<br>
     */
    private boolean isCancelRemoteScanStartSecond = false;

    /**
     * Whether the back key is masked<br>
     */
    private boolean mMaskBackKey = false;

    /**
     * ProgressDialog<br>
     */
    private ProgressDialog mProgressDialog;

    /**
     * Original size detection mode<br>
     */
    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;

    /**
     * Processing level reached during remote scan start processing<br>
     */
    private enum EXECUTE_LEVEL {

        /**
         * Processing level of none<br>
         */
        None,

        /**
         * Processing level: GetJobSettableElements<br>
         */
        GetJobSettableElements,

        /**
         * Processing level: RequestUISessionId<br>
         */
        RequestUISessionId,

        /**
         * Processing level: SetDeviceContext (enableRemoteScan=true)<br>
         */
        SetDeviceContextTrue,

        /**
         * Processing level: ExecuteJob(serviceMode=start)<br>
         */
        ExecuteJob
    }

    /**
     * Forced release the UI session <br>
     */
    private void releaseUISessionIdForce() {

        Thread thrdReleaseUISessionId = new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteScanSession session = RemoteScanSession.getInstance();

                // With no session id there is nothing to release and no request is sent.
                if (session.getUISessionId() == null || session.getUISessionId().length() == 0) {
                    return;
                }

                PrinterData printerData = getSelectedScannerData();
                ReleaseUISessionId eosaRelease = new ReleaseUISessionId();
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd(), printerData.getIsWifiDirect());
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    String mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

                    // IPv6 literals must be wrapped in brackets to be used as the host part of a
                    // URL, e.g. fe80::1 becomes [fe80::1].
                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // IPv6
                        mfpAddress = "[".concat(mfpAddress).concat("]");
                    }

                    // The remote scan port must be a decimal string; parseInt throws
                    // NumberFormatException otherwise, on this worker thread.
                    eosaRelease.setRequestUrl(mfpAddress, Integer.parseInt(printerData.getremoteScanPort()));

                    ReleaseUISessionIdRequestOption options = new ReleaseUISessionIdRequestOption();
                    options.setUISessionId(session.getUISessionId());
                    eosaRelease.setGetParameter(options);

                    // Execute EOSA
                    eosaRelease.executeEosa();
                }
                // Cleared even when no device address was resolved, so later forced calls return
                // at once.
                session.setUISessionId("");
            }
        });
        thrdReleaseUISessionId.start();

        try {
            thrdReleaseUISessionId.join(5000L);
        }
        catch (InterruptedException ignored) {
        }
    }

    /**
     * Forced release the device context <br>
     */
    private void setDeviceContextFalseForce() {

        Thread thrdSetDeviceContextFalse = new Thread(new Runnable() {
            @Override
            public void run() {

                RemoteScanSession session = RemoteScanSession.getInstance();

                if (session.getUISessionId() == null || session.getUISessionId().length() == 0) {
                    return;
                }

                // The vkey is derived from the session id, so this must run before the id is
                // cleared.
                String vkey = RemoteScanUtils.createVkey(session.getUISessionId());
                PrinterData printerData = getSelectedScannerData();
                SetDeviceContext eosaSetDeviceContext = new SetDeviceContext();
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd(), printerData.getIsWifiDirect());
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    String mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // IPv6
                        mfpAddress = "[".concat(mfpAddress).concat("]");
                    }

                    eosaSetDeviceContext.setRequestUrl(mfpAddress, Integer.parseInt(printerData.getremoteScanPort()));

                    // Set SetDeviceContext options
                    SetDeviceContextRequestOption option = new SetDeviceContextRequestOption();
                    option.setEnableRemoteScanJob(false);
                    option.setVkey(vkey);
                    eosaSetDeviceContext.setGetParameter(option);

                    // Execute EOSA
                    eosaSetDeviceContext.executeEosa();
                }
            }
        });
        thrdSetDeviceContextFalse.start();

        try {
            thrdSetDeviceContextFalse.join(5000L);
        }
        catch (InterruptedException ignored) {
        }
    }

    /**
     * @brief Check device status<br>
     * @return true:OK, false:NG<br>
     */
    private boolean isOKGetDeviceStatus() {

        // Preset to true. Every failure or cancel path sets it to false. If the task is still
        // running when the join times out, the value read at the end is whatever it holds then.
        isOKGetDeviceStatusReturn = true;

        Runnable getDeviceStatusTask = new Runnable() {
            @Override
            public void run() {

                PrinterData printerData = getSelectedScannerData();
                GetDeviceStatus eosaGetDeviceStatus = new GetDeviceStatus();
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(printerData.getipAdd(), printerData.getIsWifiDirect());
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    String mfpAddress = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();

                    if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                        // IPv6
                        mfpAddress = "[".concat(mfpAddress).concat("]");
                    }

                    eosaGetDeviceStatus.setRequestUrl(mfpAddress, Integer.parseInt(printerData.getremoteScanPort()));

                    // Cancelled by the user
                    if (isCancelRemoteScanStartSecond == true) {
                        isOKGetDeviceStatusReturn = false;
                        return;
                    }

                    // Execute EOSA
                    boolean isRet = eosaGetDeviceStatus.executeEosa();

                    // Cancelled by the user
                    if (isCancelRemoteScanStartSecond == true) {
                        isOKGetDeviceStatusReturn = false;
                        return;
                    }

                    if (isRet == true) {
                        String currentMode = eosaGetDeviceStatus.getCurrentMode();

                        // Any mode other than remoteScanJob, including null, is reported as access
                        // denied.
                        if ("remoteScanJob".equals(currentMode) == false) {
                            isOKGetDeviceStatusReturn = false;
                            // Dialogs and view state are touched only on the handler thread. If
                            // isOKGetDeviceStatus was called on that thread, this runs only after
                            // it has returned.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Stops any detect-size polling that checks this mode.
                                    originalSizeMode = EXECUTE_MODE.CANCEL;

                                    // Drop back to the first level so a later start begins again
                                    // from GetJobSettableElements.
                                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                                    // Each forced call blocks this handler thread for up to 5
                                    // seconds while its worker runs.
                                    setDeviceContextFalseForce();
                                    // Order matters: releaseUISessionIdForce clears the session
                                    // id, and setDeviceContextFalseForce returns early on an empty
                                    // id, so the device context has to be switched off first.
                                    releaseUISessionIdForce();

                                    // Remote scan error (AccessDenied)
                                    AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
                                    ad.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
                                    // Together with setCanceledOnTouchOutside(false), only the OK
                                    // button can close the dialog, so the flag resets below always
                                    // run.
                                    ad.setCancelable(false);
                                    ad.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doGetDeviceStatus();

                                            // Reset flag
                                            mMaskBackKey = false;

                                            // Re-allow NFC only if this screen was the one that
                                            // denied it, so a denial set elsewhere is left as is.
                                            if (setDenyNfcTrue == true) {
                                                NFCAcceptedDialogActivity.setDenyNfc(false);
                                                setDenyNfcTrue = false;
                                            }
                                        }
                                    });
                                    ad.create();

                                    AlertDialog dialog = ad.show();
                                    dialog.setCanceledOnTouchOutside(false);

                                    if (mProgressDialog != null) {
                                        // When progress dialog is displaying, abort dialog
                                        mProgressDialog.dismiss();
                                        mProgressDialog = null;
                                    }
                                }
                            });
                        }
                    }
                    else {
                        isOKGetDeviceStatusReturn = false;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                originalSizeMode = EXECUTE_MODE.CANCEL;

                                jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                                setDeviceContextFalseForce();
                                releaseUISessionIdForce();

                                // Remote scan error (Not communicate)
                                AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
                                ad.setMessage(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL);
                                ad.setCancelable(false);
                                ad.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doGetDeviceStatus();

                                        // Reset flag
                                        mMaskBackKey = false;

                                        if (setDenyNfcTrue == true) {
                                            NFCAcceptedDialogActivity.setDenyNfc(false);
                                            setDenyNfcTrue = false;
                                        }
                                    }
                                });
                                ad.create();

                                AlertDialog dialog = ad.show();
                                dialog.setCanceledOnTouchOutside(false);

                                if (mProgressDialog != null) {
                                    // When progress dialog is displaying, abort dialog
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                            }
                        });
                    }
                }
                else {
                    isOKGetDeviceStatusReturn = false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            originalSizeMode = EXECUTE_MODE.CANCEL;

                            jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();

                            // Remote scan error (Not communicate)
                            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
                            ad.setMessage(R.string.MSG_REMOTESCAN_COMMUNICATEFAIL);
                            ad.setCancelable(false);
                            ad.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();

                                    // Reset flag
                                    mMaskBackKey = false;

                                    if (setDenyNfcTrue == true) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            });
                            ad.create();

                            AlertDialog dialog = ad.show();
                            dialog.setCanceledOnTouchOutside(false);

                            if (mProgressDialog != null) {
                                // When progress dialog is displaying, abort dialog
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                }
            }
        };

        Thread thrdGetDeviceStatus = new Thread(getDeviceStatusTask);
        thrdGetDeviceStatus.start();

        try {
            // Waits at most 40 seconds for the status request, then returns regardless.
            thrdGetDeviceStatus.join(40000);
        }
        catch (InterruptedException e) {
        }

        return isOKGetDeviceStatusReturn;
    }

    /**
     * Whether NFC reception was denied here and has to be allowed again<br>
     */
    private boolean setDenyNfcTrue = false;

    /**
     * Current processing level of the remote scan start
     */
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

    /**
     * Shows the current scan settings in the summary fields
     */
    private void getSccanerData_RemoteScanStart_SummaryText() {
        RemoteScanSession session = RemoteScanSession.getInstance();
        RemoteScanOptions options = session.getOptions();

        Map<String, String> tmpCapable;
        String tmpValue;

        // ColorMode
        tmpCapable = options.getColorModeOption().getCapableOptions();
        String calcColorMode = session.getCalcColorMode();
        // A value missing from the capable options shows as an empty string rather than failing.
        tmpValue = (tmpCapable.containsKey(calcColorMode)) ? tmpCapable.get(calcColorMode) : "";
        TextView viewColorMode = (TextView) findViewById(R.id.remotescanstart_view_colormode);
        if (viewColorMode != null) {
            viewColorMode.setText(tmpValue);
        }

        // Original size
        tmpCapable = session.getOriginalSizeCapableOptions(this);
        String tmpSelected = session.getOriginalSize();
        tmpValue = (tmpCapable.containsKey(tmpSelected)) ? tmpCapable.get(tmpSelected) : "";
        if ("auto".equals(tmpSelected)) {
            // A new polling loop is started only when the last recorded state is not START.
            // Otherwise the text is refreshed once here.
            if (getLastUpdateDetectSize() != EXECUTE_MODE.START) {
                updateDetectSize();
            }
            else {
                updateDetectSizeMain();
            }
        }
        else {
            // Any size other than auto records FINISH and shows the plain label.
            setLastUpdateDetectSize(EXECUTE_MODE.FINISH);

            TextView viewOriginalSize = (TextView) findViewById(R.id.remotescanstart_view_originalsize);
            if (viewOriginalSize != null) {
                viewOriginalSize.setText(tmpValue);
            }
        }

        // DuplexMode
        tmpCapable = options.getDuplexModeOption().getCapableOptions();
        if (tmpCapable.containsKey(session.getDuplexMode())) {
            // Simplex shows the duplex mode label itself. Any other duplex mode shows the duplex
            // direction label instead.
            if ("simplex".equals(session.getDuplexMode())) {
                tmpValue = tmpCapable.get(session.getDuplexMode());
            }
            else {
                tmpCapable = options.getDuplexDirOption().getCapableOptions();
                if (tmpCapable.containsKey(session.getDuplexDir())) {
                    tmpValue = tmpCapable.get(session.getDuplexDir());
                }
                else {
                    tmpValue = "";
                }
            }
        }
        else {
            tmpValue = "";
        }
        TextView viewDuplexMode = (TextView) findViewById(R.id.remotescanstart_view_duplexmode);
        if (viewDuplexMode != null) {
            viewDuplexMode.setText(tmpValue);
        }

        // FileFormatUI
        Map<String, String> fileFormatUICapable = new LinkedHashMap<String, String>();
        fileFormatUICapable.put("pdf", getString(R.string.FileFormatUI_pdf));
        fileFormatUICapable.put("pdfa", getString(R.string.FileFormatUI_pdfa));
        fileFormatUICapable.put("pdfa_1a", getString(R.string.FileFormatUI_pdfa1a));
        fileFormatUICapable.put("tiff", getString(R.string.FileFormatUI_tiff));
        fileFormatUICapable.put("jpeg", getString(R.string.FileFormatUI_jpeg));
        fileFormatUICapable.put("docx", getString(R.string.FileFormatUI_docx));
        fileFormatUICapable.put("xlsx", getString(R.string.FileFormatUI_xlsx));
        fileFormatUICapable.put("pptx", getString(R.string.FileFormatUI_pptx));
        // Monochrome shows the mono file format. Every other color mode shows the color file
        // format.
        if ("monochrome".equals(calcColorMode)) {
            tmpValue = fileFormatUICapable.containsKey(session.getFileFormatUI()) ? fileFormatUICapable.get(session.getFileFormatUI()) : "";
        }
        else {
            tmpValue = fileFormatUICapable.containsKey(session.getFileFormatColorUI()) ? fileFormatUICapable.get(session.getFileFormatColorUI()) : "";
        }
        TextView viewFileFormatUI = (TextView) findViewById(R.id.remotescanstart_view_fileformatui);
        if (viewFileFormatUI != null) {
            viewFileFormatUI.setText(tmpValue);
        }

        // Resolution
        tmpCapable = options.getResolutionOption().getCapableOptions();
        String valResolution = "";
        // High compression PDF and priority black PDF always show 300, whatever resolution is
        // stored.
        if (session.getIsHighCompressionPdf() == true || session.getIsPriorityBlackPdf() == true) {
            valResolution = "300";
        }
        else {
            valResolution = session.getResolution();
        }
        String viewValResolution = "";
        if (tmpCapable.containsKey(valResolution)) {
            viewValResolution = tmpCapable.get(valResolution);
        }
        else {
            viewValResolution = "";
        }
        TextView viewResolution = (TextView) findViewById(R.id.remotescanstart_view_resolution);
        if (viewResolution != null) {
            viewResolution.setText(viewValResolution);
        }
    }

    /**
     * Execute updateDetectSize method<br>
     * @return void
     */
    private void updateDetectSize() {
        // Each polling loop gets its own key, so several loops can be tracked in the map at the
        // same time.
        final UUID uuidKey = UUID.randomUUID();
        // Stored before the thread starts so the lookup in run() finds the entry.
        updateDetectSizeMap.put(uuidKey, new ExecuteModeSession());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Fetched once. The loop stops only when this same object leaves START, either
                // through CANCEL or FINISH.
                ExecuteModeSession sessionValue = updateDetectSizeMap.get(uuidKey);
                // Refreshes the size text every 2 seconds. A stop request takes effect only after
                // the current sleep, so up to 2 seconds later.
                while (sessionValue.getExecuteMode() == EXECUTE_MODE.START) {
                    // The view update is posted because this loop runs off the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateDetectSizeMain();
                        }
                    });

                    // Wait
                    try {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                    }
                }
                // The entry is removed only when the loop ends, so the map holds one entry per
                // running loop.
                updateDetectSizeMap.remove(uuidKey);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Update of paper size sensor method main<br>
     * @return void
     */
    private void updateDetectSizeMain() {
        RemoteScanSession session = RemoteScanSession.getInstance();

        String valOriginalSize = "";
        Map<String, String> originalSizeCapable = session.getOriginalSizeCapableOptions(mContext);
        String tmpSelected = session.getOriginalSize();

        if (originalSizeCapable.containsKey(tmpSelected)) {
            valOriginalSize = originalSizeCapable.get(tmpSelected);
        }
        else {
            valOriginalSize = "";
        }

        if ("auto".equals(tmpSelected)) {
            // Multi crop shows the plain label without any detected size.
            if ("multi_crop".equals(session.getSpecialMode())) {

                // Original size
                valOriginalSize += "";
            }
            else if (originalSizeCapable.containsKey(session.getFeederDetectSize())) {
                valOriginalSize += " (" + originalSizeCapable.get(session.getFeederDetectSize()) + ")";
            }
            else if (originalSizeCapable.containsKey(session.getPlatenDetectSize())) {
                valOriginalSize += " (" + originalSizeCapable.get(session.getPlatenDetectSize()) + ")";
            }
            else if ("unknown".equals(session.getFeederDetectSize()) && "unknown".equals(session.getPlatenDetectSize())) {
                valOriginalSize += " (" + getString(R.string.remotescanstart_detectsize_unknown) + ")";
            }
            else {
                valOriginalSize += "";
            }
        }

        // Must run on the UI thread because it sets view text.
        TextView viewOriginalSize = (TextView) findViewById(R.id.remotescanstart_view_originalsize);
        if (viewOriginalSize != null) {
            viewOriginalSize.setText(valOriginalSize);
            Log.d("updateDetectSizeMain", "updateDetectSize() run");
        }
    }

    /**
     * Set of Button event method<br>
     * @return void
     */
    private void getSccanerData_RemoteScanStart_Button() {
        // Settings...
        View linerColorMode = findViewById(R.id.RemoteScanStart3);
        if (linerColorMode != null) {
            linerColorMode.setOnClickListener(this);
        }

        View linerOriginalSize = findViewById(R.id.RemoteScanStart4);
        if (linerOriginalSize != null) {
            linerOriginalSize.setOnClickListener(this);
        }

        View linerDuplexMode = findViewById(R.id.RemoteScanStart5);
        if (linerDuplexMode != null) {
            linerDuplexMode.setOnClickListener(this);
        }

        View linerFileFormatUI = findViewById(R.id.RemoteScanStart6);
        if (linerFileFormatUI != null) {
            linerFileFormatUI.setOnClickListener(this);
        }

        View linerResolution = findViewById(R.id.RemoteScanStart7);
        if (linerResolution != null) {
            linerResolution.setOnClickListener(this);
        }

        // Next
        View buttonNext = findViewById(R.id.RemoteScanStart8);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        getSccanerData_RemoteScanStart_ButtonEnabled();
    }

    /**
     * Button enable method<br>
     * @return void
     */
    private void getSccanerData_RemoteScanStart_ButtonEnabled() {
        RemoteScanSession session = RemoteScanSession.getInstance();

        View linerStart1 = findViewById(R.id.RemoteScanStart1);
        if (linerStart1 != null) {
            linerStart1.setEnabled(true);
        }

        // Enable color mode
        View linerColorMode = findViewById(R.id.RemoteScanStart3);
        if (linerColorMode != null) {
            linerColorMode.setEnabled(true);
        }

        View viewColorMode = findViewById(R.id.remotescanstart_view_colormode);
        if (viewColorMode != null) {
            viewColorMode.setEnabled(true);
        }

        View lowerarrowColorMode = findViewById(R.id.remotescanstart_lowerarrow_colormode);
        if (lowerarrowColorMode != null) {
            lowerarrowColorMode.setEnabled(true);
        }

        // Enable/Disable original size
        View linerOriginalSize = findViewById(R.id.RemoteScanStart4);
        View viewOriginalSize = findViewById(R.id.remotescanstart_view_originalsize);
        View lowerarrowOriginalSize = findViewById(R.id.remotescanstart_lowerarrow_originalsize);

        // Enable/Disable duplex mode
        View linerDuplexMode = findViewById(R.id.RemoteScanStart5);
        View viewDuplexMode = findViewById(R.id.remotescanstart_view_duplexmode);
        View lowerarrowDuplexMode = findViewById(R.id.remotescanstart_lowerarrow_duplexmode);

        // Multi crop mode ?
        if ("multi_crop".equals(session.getSpecialMode())) {
            if (linerOriginalSize != null) {
                linerOriginalSize.setEnabled(false);
            }

            if (viewOriginalSize != null) {
                viewOriginalSize.setEnabled(false);
            }

            if (lowerarrowOriginalSize != null) {
                lowerarrowOriginalSize.setEnabled(false);
            }

            if (linerDuplexMode != null) {
                linerDuplexMode.setEnabled(false);
            }

            if (viewDuplexMode != null) {
                viewDuplexMode.setEnabled(false);
            }

            if (lowerarrowDuplexMode != null) {
                lowerarrowDuplexMode.setEnabled(false);
            }
        }
        else {
            if (linerOriginalSize != null) {
                linerOriginalSize.setEnabled(true);
            }

            if (viewOriginalSize != null) {
                viewOriginalSize.setEnabled(true);
            }

            if (lowerarrowOriginalSize != null) {
                lowerarrowOriginalSize.setEnabled(true);
            }

            if (linerDuplexMode != null) {
                linerDuplexMode.setEnabled(true);
            }

            if (viewDuplexMode != null) {
                viewDuplexMode.setEnabled(true);
            }

            if (lowerarrowDuplexMode != null) {
                lowerarrowDuplexMode.setEnabled(true);
            }
        }

        // Enable/Disable FileFormatUI
        View linerFileFormatUI = findViewById(R.id.RemoteScanStart6);
        if (linerFileFormatUI != null) {
            linerFileFormatUI.setEnabled(true);
        }

        View viewFileFormatUI = findViewById(R.id.remotescanstart_view_fileformatui);
        if (viewFileFormatUI != null) {
            viewFileFormatUI.setEnabled(true);
        }

        View lowerarrowFileFormatUI = findViewById(R.id.remotescanstart_lowerarrow_fileformatui);
        if (lowerarrowFileFormatUI != null) {
            lowerarrowFileFormatUI.setEnabled(true);
        }

        // Enable/Disable resolution
        View linerResolution = findViewById(R.id.RemoteScanStart7);
        if (linerResolution != null) {
            linerResolution.setEnabled(true);
        }

        View viewResolution = findViewById(R.id.remotescanstart_view_resolution);
        if (viewResolution != null) {
            viewResolution.setEnabled(true);
        }

        View lowerarrowResolution = findViewById(R.id.remotescanstart_lowerarrow_resolution);
        if (lowerarrowResolution != null) {
            lowerarrowResolution.setEnabled(true);
        }

        // Enable/Disable button 'Next'
        View buttonDetailSettings = findViewById(R.id.RemoteScanStart8);
        if (buttonDetailSettings != null) {
            buttonDetailSettings.setEnabled(true);
        }
    }
}

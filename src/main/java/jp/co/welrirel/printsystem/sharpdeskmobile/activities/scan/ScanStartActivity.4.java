package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import java.net.Inet6Address;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.ExecuteJob;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ExecuteJobRequestOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanUtils;

/**
 * Activity that starts a remote scan
 */
public class ScanStartActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Records how far remote scan preparation got. Every failure path here resets it to
     * GetJobSettableElements, and only an accepted job sets ExecuteJob.
     */
    private enum EXECUTE_LEVEL {
        None,
        GetJobSettableElements,
        RequestUISessionId,
        SetDeviceContextTrue,
        ExecuteJob,
    }

    /* Handlers */
    private final Handler mHandler = new Handler();

    /** Flag for masking back key */
    private boolean mMaskBackKey = false;

    /** Flag for canceling wait */
    private boolean isStop = false;

    /** Flag to indicate that ExecuteJob was error ended */
    private boolean isDoExecuteJobError = false;

    /** Flag for Remote Scan ON/OFF */
    private boolean isRemoteScanOn = true;

    /** Flag for canceling remote scan preparation */
    private boolean isCancelRemoteScanStartSecond = false;

    /** Indicate where the remote scan start preparation started */
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

    /** Progress dialog */
    private ProgressDialog mProgressDialog;

    /** True when NFC has been denied by this activity */
    private boolean setDenyNfcTrue = false;

    /** FTP server port number */
    private int mFtpServerPort;

    /** FTP server user name */
    private String mFtpUserName;

    /** FTP server password */
    private String mFtpUserPassword;

    /**
     * Perform operations up to the scanning start
     */
    private void remoteScanStartSecond() {

        // Reset per run, so an error or cancel left from an earlier attempt does not stop this
        // one.
        isDoExecuteJobError = false;
        isCancelRemoteScanStartSecond = false;

        // The progress dialog is created through mHandler before the worker thread starts. Every
        // error path dismisses it through the same handler, so creation is always queued ahead of
        // any dismiss.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                createScanningDialog();
            }
        });

        // Network calls and the FTP server start run off the UI thread. Every dialog and progress
        // change goes back through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Mode 0 is Context.MODE_PRIVATE. The preferences feed the custom size lookup
                // below.
                SharedPreferences preferences = getSharedPreferences("SharpdeskM", 0);

                //Judge the state of wifi.
                WifiManager wifiManager = (WifiManager) ScanStartActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Without Wi-Fi the run stops before any FTP server is started or request sent.
                // Earlier preparation is undone by forcing the device context off and releasing
                // the UI session.
                if (!Common.checkConnectWifi(wifiManager)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_NETWORK_ERR);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    // The NFC block is lifted only if this activity set it, so a
                                    // block set elsewhere is left in place.
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            // With no cancel and no outside-touch dismissal, OK is the only way
                            // out, so its cleanup always runs.
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                    return;
                }

                //Get IPAddress of scanner.
                PrinterData printersDataRS = getSelectedScannerData();

                // The local address is chosen for the selected scanner's address, and the Wi-Fi
                // Direct setting is passed in as well.
                FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(printersDataRS.getipAdd(), printersDataRS.getIsWifiDirect());

                // Without a local address the MFP cannot be given an FTP host to upload to, so the
                // run stops here. On OK the scanner data is reloaded instead of the device status.
                if (fromOwnToMfpInetAddressInfo.getOwnAddress() == null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_DEVICE_IPADDRESS_GET_ERROR);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getSccanerData_Load(false, false);
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                    return;
                }

                //Change format of the ip address.
                String ownAddress = Common.trimScopeID(fromOwnToMfpInetAddressInfo.getOwnAddress().getHostAddress());

                //To suit the format (bracket), change the IPv6 format address.
                if (fromOwnToMfpInetAddressInfo.getOwnAddress() instanceof Inet6Address) {
                    // An IPv6 literal must be bracketed before ":port" is appended, or its own
                    // colons run into the port. Example: "fe80::1" becomes "[fe80::1]", and the
                    // FTP host becomes "[fe80::1]:" plus the port.
                    ownAddress = "[" + ownAddress + "]";
                }

                // Check the status of the device
                if (!isOKGetDeviceStatus()) {
                    return;
                }

                //Start the FTP server.
                startFtpServer();

                RemoteScanSession rss = RemoteScanSession.getInstance();

                //Create API parameters.

                String myVKey=RemoteScanUtils.createVkey(rss.getUISessionId());
                //ExecuteJob
                CustomSizeDataManager customSizeDataManager = new CustomSizeDataManager(preferences);
                ExecuteJob ejob = new ExecuteJob();
                ExecuteJobRequestOption eorop = new ExecuteJobRequestOption();
                eorop.setVkey(myVKey);
                eorop.setColorMode(rss.getCalcColorMode());
                // Custom sizes are sent to the MFP as a manual size in whole millimetres. Unit "0"
                // passes the stored millimetre values through as they are. Any other unit builds
                // inches from a whole part plus a fraction in eighths, then rounds after
                // multiplying by 25.4. Example: 8 and 4/8 in gives 8.5 in, 215.9 mm, sent as
                // "216". 11 and 0/8 in gives 279.4 mm, sent as "279". A stored value that is not a
                // number makes Float.parseFloat throw NumberFormatException on this worker thread.
                if ("CustomSize1".equals(rss.getOriginalSize()) ||
                        "CustomSize2".equals(rss.getOriginalSize()) ||
                        "CustomSize3".equals(rss.getOriginalSize()) ||
                        "CustomSize4".equals(rss.getOriginalSize()) ||
                        "CustomSize5".equals(rss.getOriginalSize())
                ) {
                    String customSizeKey = rss.getOriginalSize();
                    // The session stores the size key; the manager maps it to an index and then to
                    // the saved size.
                    int customSizeIndex = customSizeDataManager.getCustomSizeIndexForKey(customSizeKey);
                    CustomSizeData customSizeData = customSizeDataManager.getCustomSizeForIndex(customSizeIndex);

                    eorop.setOriginalSize("manual");
                    if ("0".equals(customSizeData.getunit())) {
                        eorop.setManualSizeX(customSizeData.gethorizontalMillimeter());
                        eorop.setManualSizeY(customSizeData.getverticalMillimeter());
                    }
                    else {
                        float horizontalInch = Float.parseFloat(customSizeData.gethorizontalInch()) + (Float.parseFloat(customSizeData.gethorizontalInchFraction()) / 8);
                        float verticalInch = Float.parseFloat(customSizeData.getverticalInch()) + (Float.parseFloat(customSizeData.getverticalInchFraction()) / 8);
                        int horizontalMillimeterConversion = Math.round(horizontalInch * 25.4f);
                        int verticalMillimeterConversion = Math.round(verticalInch * 25.4f);
                        eorop.setManualSizeX(Integer.toString(horizontalMillimeterConversion));
                        eorop.setManualSizeY(Integer.toString(verticalMillimeterConversion));
                    }

                } else if ("MeishiSize".equals(rss.getOriginalSize())) {

                    eorop.setOriginalSize("manual");
                    eorop.setManualSizeX("91");
                    eorop.setManualSizeY("55");

                } else if ("LSize".equals(rss.getOriginalSize())) {

                    eorop.setOriginalSize("manual");
                    eorop.setManualSizeX("89");
                    eorop.setManualSizeY("127");

                } else if ("2LSize".equals(rss.getOriginalSize())) {

                    eorop.setOriginalSize("manual");
                    eorop.setManualSizeX("178");
                    eorop.setManualSizeY("127");

                } else if ("CardSize".equals(rss.getOriginalSize())) {

                    eorop.setOriginalSize("manual");
                    eorop.setManualSizeX("86");
                    eorop.setManualSizeY("54");

                } else {
                    // Any other original size is passed through unchanged.
                    eorop.setOriginalSize(rss.getOriginalSize());
                }
                // These originals always send size "auto" instead of the user's send size. The
                // list covers every key mapped to a manual size above, so a new manual-size key
                // must be added in both places.
                if ("long".equals(rss.getOriginalSize()) ||
                        "japanese_postcard_a6".equals(rss.getOriginalSize()) ||
                        "business_card".equals(rss.getOriginalSize()) ||
                        "photo_l".equals(rss.getOriginalSize()) ||
                        "MeishiSize".equals(rss.getOriginalSize()) ||
                        "LSize".equals(rss.getOriginalSize()) ||
                        "2LSize".equals(rss.getOriginalSize()) ||
                        "CardSize".equals(rss.getOriginalSize()) ||
                        "CustomSize1".equals(rss.getOriginalSize()) ||
                        "CustomSize2".equals(rss.getOriginalSize()) ||
                        "CustomSize3".equals(rss.getOriginalSize()) ||
                        "CustomSize4".equals(rss.getOriginalSize()) ||
                        "CustomSize5".equals(rss.getOriginalSize())
                ) {
                    eorop.setSendSize("auto");
                }
                else {
                    eorop.setSendSize(rss.getSendSize());
                }
                // High-compression and priority-black PDFs are always requested at resolution
                // "300", whatever resolution the user chose.
                if (rss.getIsHighCompressionPdf() || rss.getIsPriorityBlackPdf() ) {
                    eorop.setResolution("300");
                }
                else {
                    eorop.setResolution(rss.getResolution());
                }
                eorop.setExposureLevel(Integer.toString(rss.getExposureLevel()));
                // The exposure level is always sent. The exposure mode is sent only when the level
                // is non-zero.
                if (rss.getExposureLevel() != 0) {
                    eorop.setExposureMode(rss.getExposureMode());
                }

                eorop.setDuplexMode(rss.getDuplexMode());
                // The duplex direction is sent only for "duplex".
                if ("duplex".equals(rss.getDuplexMode())) {
                    eorop.setDuplexDir(rss.getDuplexDir());
                }

                // The colour mode is read back from the request, as set from getCalcColorMode().
                // Any value other than "monochrome" counts as colour.
                if (!"monochrome".equals(eorop.getColorMode())) {
                    eorop.setCompression("jpeg");
                }
                else {
                    //Save as file format is Microsoft Word/ Microsoft Excel/ Microsoft PowerPoint - if the color mode is monochrome.
                    // the function of setting compression will not work
                    if ("docx".equals(rss.getFileFormatUI()) ||
                            "xlsx".equals(rss.getFileFormatUI()) ||
                            "pptx".equals(rss.getFileFormatUI())) {
                        eorop.setCompression("none");
                    }
                    else {
                        eorop.setCompression(rss.getCompressionUI());
                    }
                }

                // A compression ratio is sent only for colour scans. For the PDF family it is sent
                // only when the PDF is neither compact nor priority black. In every other case the
                // ratio is never set.
                if (!"monochrome".equals(eorop.getColorMode())) {
                    if ("docx".equals(rss.getFileFormatColorUI()) ||
                            "xlsx".equals(rss.getFileFormatColorUI()) ||
                            "pptx".equals(rss.getFileFormatColorUI())) {
                        //When all color and Save as file format is  Microsoft Word, Microsoft Excel, Microsoft PowerPoint
                        eorop.setCompressionRatio(rss.getCompressionRatioUI());
                    } else if ("jpeg".equals(rss.getFileFormatColorUI()) ||
                            "tiff".equals(rss.getFileFormatColorUI())) {
                        //When all color and Save as file format is these JPEG, TIFF
                        eorop.setCompressionRatio(rss.getCompressionRatioUI());
                    } else if (("pdf".equals(rss.getFileFormatColorUI()) ||
                            "pdfa".equals(rss.getFileFormatColorUI()) ||
                            "pdfa_1a".equals(rss.getFileFormatColorUI())) &&
                                "none".equals(rss.getHighCompressionPdfTypeUI()) &&
                                    !"priority_black".equals(rss.getCompressionRatioUI())) {
                        //When all color and Save as file format is PDF, PDF/A or PDF/A-1a (neither compact nor priority black)
                        eorop.setCompressionRatio(rss.getCompressionRatioUI());
                    }
                }
                eorop.setSpecialMode(rss.getSpecialMode());

                /*
                 * A. If all color, Save as file format= jpeg
                 * B. If all color, Save as file format = other than jpeg
                 * C. Monochrome, Save as file format = openxml
                 * D. Monochrome, Save as file format = others than openxml
                 */
                if ("monochrome".equals(eorop.getColorMode()) ||
                        !"jpeg".equals(rss.getFileFormatColorUI())) {
                    //C, D, B: pages per file as set
                    if(rss.getEveryPageFile()) {
                        // Pages per file come from the session only when every-page-file is on.
                        // Otherwise "0" is sent.
                        eorop.setPagesPerFile(Integer.toString(rss.getPagesPerFile()));
                    }
                    else{
                        eorop.setPagesPerFile("0");
                    }
                }
                else{
                    //If all color, Save as file format = jpeg, then  page-to-page
                    eorop.setPagesPerFile("0");
                }

                eorop.setTransferProtocol(rss.getTransferProtocol());
                // The name is "Scanfile_" plus a 14-digit timestamp to the second, so two jobs
                // started in the same second get the same name.
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",
                        Locale.getDefault());
                eorop.setFileName("Scanfile" + "_" + sdf.format(date));
                // ownAddress is already bracketed for IPv6, so this yields a valid "host:port".
                eorop.setFtpHost(ownAddress + ":" + mFtpServerPort);
                eorop.setFtpUrlType(rss.getFtpUrlType());
                eorop.setFtpUserName(mFtpUserName);
                eorop.setFtpPassword(mFtpUserPassword);
                eorop.setRotation(rss.getRotation());

                if (!"monochrome".equals(eorop.getColorMode())) {
                    //If all color, save file format is JPEG
                    if ("jpeg".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("jpeg");
                    }
                    //If all color, save file format is TIFF
                    else if ("tiff".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("tiff");
                    }
                    //If all color, save file format is PDF
                    else if ("pdf".equals(rss.getFileFormatColorUI())) {
                        // Compact types are tested before priority black, so a compact choice wins
                        // even when the ratio is "priority_black". Encryption needs both the
                        // encrypt flag and a non-empty password. Without a password the plain
                        // variant is sent silently.
                        if ("compact".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact PDF
                            if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                                eorop.setFileFormat("encrypt_compact_pdf");
                                eorop.setPdfPassword(rss.getPdfPassword());
                            } else {
                                eorop.setFileFormat("compact_pdf");
                            }
                        } else if ("compact_ultra_fine".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact ultra fine PDF
                            if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                                eorop.setFileFormat("encrypt_compact_pdf_ultra_fine");
                                eorop.setPdfPassword(rss.getPdfPassword());
                            } else {
                                eorop.setFileFormat("compact_pdf_ultra_fine");
                            }
                        } else if ("priority_black".equals(rss.getCompressionRatioUI())) {
                            //If all color, save file format is PDF priority black encryption
                            if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                                eorop.setFileFormat("encrypt_priority_black_pdf");
                                eorop.setPdfPassword(rss.getPdfPassword());
                            } else {
                                eorop.setFileFormat("priority_black_pdf");
                            }
                        } else {
                            //If all color, save file format is PDF encryption
                            if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                                eorop.setFileFormat("encrypt_pdf");
                                eorop.setPdfPassword(rss.getPdfPassword());
                            } else {
                                eorop.setFileFormat("pdf");
                            }
                        }
                    }
                    //If all color, save file format is PDF/A
                    else if ("pdfa".equals(rss.getFileFormatColorUI())) {
                        if ("compact".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact PDF/A
                            eorop.setFileFormat("compact_pdfa");
                        } else if ("compact_ultra_fine".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact ultra fine PDF/A
                            eorop.setFileFormat("compact_pdfa_ultra_fine");
                        } else if ("priority_black".equals(rss.getCompressionRatioUI())) {
                            //If all color, save file format is PDF/A priority black
                            eorop.setFileFormat("priority_black_pdfa");
                        } else {
                            //If all color, save file format is PDF/A
                            eorop.setFileFormat("pdfa");
                        }
                    }
                    // If all color, save file format is PDF/A-1a
                    else if ("pdfa_1a".equals(rss.getFileFormatColorUI())) {
                        if ("compact".equals(rss.getHighCompressionPdfTypeUI())) {
                            // If all color, save file format is compact PDF/A-1a
                            eorop.setFileFormat("compact_pdfa_1a");
                        } else if ("compact_ultra_fine".equals(rss.getHighCompressionPdfTypeUI())) {
                            //If all color, save file format is compact ultra fine PDF/A-1a
                            eorop.setFileFormat("compact_pdfa_1a_ultra_fine");
                        } else if ("priority_black".equals(rss.getCompressionRatioUI())) {
                            // If all color, save file format is PDF/A-1a priority black
                            eorop.setFileFormat("priority_black_pdfa_1a");
                        } else {
                            // If all color, save file format is PDF/A-1a
                            eorop.setFileFormat("pdfa_1a");
                        }
                    }
                    //If all color, save file format is DOCX
                    else if ("docx".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("docx");
                    }
                    //If all color, save file format is XLSX
                    else if ("xlsx".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("xlsx");
                    }
                    //If all color, save file format is PPTX
                    else if ("pptx".equals(rss.getFileFormatColorUI())) {
                        eorop.setFileFormat("pptx");
                    }
                } else {
                    // It is when Monochrome
                    if ("tiff".equals(rss.getFileFormatUI())) {
                        //If monochrome,  save file format is TIFF
                        eorop.setFileFormat("tiff");
                    } else if ("pdf".equals(rss.getFileFormatUI())) {
                        // In monochrome only plain PDF can be encrypted, under the same
                        // flag-and-non-empty-password rule as colour.
                        if (rss.getIsEncrypt() && (rss.getPdfPassword() != null) && (0 < rss.getPdfPassword().length())) {
                            //If monochrome,  save file format is PDF encryption
                            eorop.setFileFormat("encrypt_pdf");
                            eorop.setPdfPassword(rss.getPdfPassword());
                        } else {
                            //If monochrome, save file format is PDF
                            eorop.setFileFormat("pdf");
                        }
                    } else if ("pdfa".equals(rss.getFileFormatUI())) {
                        //If monochrome, save file format is PDF/A
                        eorop.setFileFormat("pdfa");
                    }
                    // If monochrome, save file format is PDF/A-1a
                    else if ("pdfa_1a".equals(rss.getFileFormatUI())) {
                        eorop.setFileFormat("pdfa_1a");
                    } else if ("docx".equals(rss.getFileFormatUI())) {
                        //If monochrome, save file format is DOCX
                        eorop.setFileFormat("docx");
                    } else if ("xlsx".equals(rss.getFileFormatUI())) {
                        //If monochrome, save file format is XLSX
                        eorop.setFileFormat("xlsx");
                    } else if ("pptx".equals(rss.getFileFormatUI())) {
                        //If monochrome, save file format is PPTX
                        eorop.setFileFormat("pptx");
                    }
                }

                // The session keeps the format actually requested, which can differ from the UI
                // choice, for example encrypt_pdf or compact_pdf.
                rss.setFileFormat(eorop.getFileFormat());//Set file format in the remote scan session.
                //Specify platen if all of the following conditions are met:
                // 1.The original size is not set to auto.
                // 2.Neither the feeder nor the platen detected the original size.
                // 3.Platen is a capable original source.
                boolean size_set = !"auto".equals(rss.getOriginalSize());
                boolean size_nondetect = "unknown".equals(rss.getFeederDetectSize()) && "unknown".equals(rss.getPlatenDetectSize());
                boolean size_platen = rss.getOptions().getOriginalSourceOption().getCapableOptions().containsKey("platen");
                // The platen is forced only when all three conditions hold. Otherwise no original
                // source is set in the request.
                if (size_set && size_nondetect && size_platen) {
                    eorop.setOriginalSource("platen");
                }
                //Set the OCR parameters only when OCR is used.
                eorop.setUseOCR(rss.getUseOCR());
                // useOCR is a string and is always sent. The OCR details are added only for the
                // exact value "true".
                if ("true".equals(rss.getUseOCR())) {
                    eorop.setOCRLanguage(rss.getOCRLanguage());
                    eorop.setOCROutputFont(rss.getOCROutputFont());
                    eorop.setCorrectImageRotation(rss.getCorrectImageRotation());
                    eorop.setExtractFileName(rss.getExtractFileName());
                    eorop.setOCRAccuracy(rss.getOCRAccuracy());
                }

                //Set IP address of server
                if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
                    String mfpAddressStr = fromOwnToMfpInetAddressInfo.getMfpAddress().getHostAddress();
                    // The remote scan port is stored as a string. Integer.parseInt throws
                    // NumberFormatException if it is not a number.
                    ejob.setRequestUrl(
                            (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address ? "[" + mfpAddressStr + "]" : mfpAddressStr)
                            , Integer.parseInt(printersDataRS.getremoteScanPort()));
                    ejob.setGetParameter(eorop);

                    // The cancel flag is checked just before and just after the blocking request.
                    // A cancel raised while executeEosa() runs is seen only after it returns. The
                    // result is then dropped: no job id is stored, no status polling starts, no
                    // dialog is shown, and jobExecuteLevel is left unchanged, even if the MFP
                    // accepted the job.
                    if (isCancelRemoteScanStartSecond) {
                        return;
                    }

                    // Blocking network request; it runs on this worker thread only.
                    boolean executeResult = ejob.executeEosa();

                    // Reached after the blocking call. If a cancel arrived meanwhile, a successful
                    // job is abandoned here too.
                    if (isCancelRemoteScanStartSecond) {
                        return;
                    }

                    // On success the job id is stored in the session before doGetJobStatus() is
                    // called. The level becomes ExecuteJob, the only path that sets it.
                    if (executeResult) {

                        jobExecuteLevel = EXECUTE_LEVEL.ExecuteJob;
                        rss.setJobId(ejob.getJobId());
                        // To the remote scan state.
                        Log.d("ExecuteJob", "DoGetJobStatus Run");
                        doGetJobStatus();

                        return;
                    }
                }
                // Reached both when the request failed and when there was no MFP address. The
                // level falls back to GetJobSettableElements.
                isDoExecuteJobError = true;
                jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                // Checks run in this order: network error or missing MFP address, then XML parse
                // error, then the MFP's error codes. Each branch undoes the device context and UI
                // session first, so the device is released before the user sees the dialog.
                if (ejob.getIsNetworkError() || (fromOwnToMfpInetAddressInfo.getMfpAddress() == null)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_NETWORK_ERR);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    // OK also sets isStop, ending any wait that checks it.
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if (ejob.getIsXmlParseError()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("ActionNotSupported".equals(ejob.getErrorCode())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_NOTSUPPORT);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unlike the other errors, this one does not re-query the
                                    // device status. It turns remote scan off and reloads the
                                    // scanner data.
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                    isRemoteScanOn = false;
                                    getSccanerData_Load(false, false);
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("AccessDenied".equals(ejob.getErrorCode())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            // AccessDenied and VKeyIsNotValid show different messages.
                            builder.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED_MAIN);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("LimitReached".equals(ejob.getErrorCode())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_LIMITREACHED);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("OriginalNotDetected".equals(ejob.getErrorCode())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_ORIGINALNOTDETECTED);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("InvalidArgs".equals(ejob.getErrorCode()) || "OperationFailed".equals(ejob.getErrorCode())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_SCANFAIL);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                } else if ("VKeyIsNotValid".equals(ejob.getErrorCode())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceContextFalseForce();
                            releaseUISessionIdForce();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                            builder.setMessage(R.string.MSG_REMOTESCAN_ACCESSDENIED);
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doGetDeviceStatus();
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                    isStop = true;
                                }
                            });
                            builder.create();
                            Dialog dialog = builder.show();
                            dialog.setCanceledOnTouchOutside(false);
                            // hide progress dialog
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                        }
                    });
                }

            }
        }).start();
    }

}

/*
 * Keeps one shared, in-memory set of remote scan choices: a device RemoteScanOptions object, plus
 * the user's current values for color, sizes, exposure, duplex, file format, PDF and OCR.
 * setDefaultOptions fills the values from a stored RemoteScanData record. It takes the file
 * format, transfer protocol and FTP URL type defaults from the options object, so setOptions must
 * run first. saveRemoteScanData copies the values into a fresh RemoteScanData and writes it to
 * SharedPreferences. The remaining methods build selectable lists from the options object, check
 * original-size/send-size pairs against fixed tables chosen by rotation, and derive PDF
 * compression modes from the current values.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.RemoteScanData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;

/**
 * リモートスキャン情報管理クラス.
 *
 */
public class RemoteScanSession {

    // インスタンス
    private static final RemoteScanSession instance = new RemoteScanSession();

    /**
     * デフォルトコンストラクタ.
     */
    private RemoteScanSession() {

    }

    /**
     * インスタンス取得.
     *
     * @return RemoteScanSession
     */
    public static RemoteScanSession getInstance() {
        // Returns the instance created when the class loads. The constructor is private, so this
        // is the only instance. Every caller, including this class's own
        // getInstance().getOptions() calls, reads and writes the same fields.
        return instance;
    }

    /**
     * Device capabilities. This must be set before setDefaultOptions and the capable-option
     * methods, because they dereference it without a null check and would throw
     * NullPointerException.
     */
    private RemoteScanOptions options;

    // UI
    private String uiSessionId;
    /**
     * Like uiSessionId above, this is changed only through its setter. Neither setDefaultOptions
     * nor saveRemoteScanData reads or writes it.
     */
    private String jobId;
    private String colorMode;
    private String originalSize;
    private String sendSize;
    private String resolution;
    private String exposureMode;
    /**
     * When the stored level is 0, setDefaultOptions treats it as "no exposure information" and
     * sets exposureMode to an empty string.
     */
    private int exposureLevel;
    private String duplexMode;
    private String duplexDir;
    private String rotation;
    private String fileFormat;
    private String specialMode;
    private int pagesPerFile;
    /**
     * Starts false, as isEncrypt below does, until setDefaultOptions or a setter replaces it.
     */
    private boolean everyPageFile = false;
    private String transferProtocol;
    private String ftpUrlType;
    /**
     * Starts as an empty string rather than null, so getPdfPassword returns "" before any load or
     * set.
     */
    private String pdfPassword = "";
    private boolean isEncrypt = false;
    private String compressionUI;
    private String compressionRatioUI;
    private String highCompressionPdfTypeUI;
    private String fileFormatColorUI; // ファイル形式 カラー/グレースケール
    private String fileFormatUI; // ファイル形式 白黒
    private String formatColorUI;
    private String useOCR;
    private String ocrLanguage;
    private String ocrOutputFont;
    private String correctImageRotation;
    private String extractFileName;
    private String ocrAccuracy;
    /**
     * The detectable minimum sizes and the platen/feeder detect sizes are not loaded by
     * setDefaultOptions or saved by saveRemoteScanData. Only their setters change them, and the
     * int fields stay 0 until then.
     */
    private int detectableMinWidth;
    private int detectableMinHeight;
    private String platenDetectSize;
    private String feederDetectSize;

    /**
     * @return the useOCR
     */
    public String getUseOCR() {
        return useOCR;
    }

    /**
     * @param useOCR the useOCR to set
     */
    public void setUseOCR(String useOCR) {
        this.useOCR = useOCR;
    }

    /**
     * @return the ocrLanguage
     */
    public String getOCRLanguage() {
        return ocrLanguage;
    }

    /**
     * @param ocrLanguage the ocrLanguage to set
     */
    public void setOCRLanguage(String ocrLanguage) {
        this.ocrLanguage = ocrLanguage;
    }

    /**
     * @return the ocrOutputFont
     */
    public String getOCROutputFont() {
        return ocrOutputFont;
    }

    /**
     * @param ocrOutputFont the ocrOutputFont to set
     */
    public void setOCROutputFont(String ocrOutputFont) {
        this.ocrOutputFont = ocrOutputFont;
    }

    /**
     * @return the correctImageRotation
     */
    public String getCorrectImageRotation() {
        return correctImageRotation;
    }

    /**
     * @param correctImageRotation the correctImageRotation to set
     */
    public void setCorrectImageRotation(String correctImageRotation) {
        this.correctImageRotation = correctImageRotation;
    }

    /**
     * @return the extractFileName
     */
    public String getExtractFileName() {
        return extractFileName;
    }

    /**
     * @param extractFileName the extractFileName to set
     */
    public void setExtractFileName(String extractFileName) {
        this.extractFileName = extractFileName;
    }

    /**
     * @return the ocrAccuracy
     */
    public String getOCRAccuracy() {
        return ocrAccuracy;
    }

    /**
     * @param ocrAccuracy the ocrAccuracy to set
     */
    public void setOCRAccuracy(String ocrAccuracy) {
        this.ocrAccuracy = ocrAccuracy;
    }

    /**
     * @return the platenDetectSize
     */
    public String getPlatenDetectSize() {
        return platenDetectSize;
    }

    /**
     * @param platenDetectSize the platenDetectSize to set
     */
    public void setPlatenDetectSize(String platenDetectSize) {
        this.platenDetectSize = platenDetectSize;
    }

    /**
     * @return the feederDetectSize
     */
    public String getFeederDetectSize() {
        return feederDetectSize;
    }

    /**
     * @param feederDetectSize the feederDetectSize to set
     */
    public void setFeederDetectSize(String feederDetectSize) {
        this.feederDetectSize = feederDetectSize;
    }

    /**
     * @return the detectableMinWidth
     */
    public int getDetectableMinWidth() {
        return detectableMinWidth;
    }

    /**
     * @param detectableMinWidth the detectableMinWidth to set
     */
    public void setDetectableMinWidth(int detectableMinWidth) {
        this.detectableMinWidth = detectableMinWidth;
    }

    /**
     * @return the detectableMinHeight
     */
    public int getDetectableMinHeight() {
        return detectableMinHeight;
    }

    /**
     * @param detectableMinHeight the detectableMinHeight to set
     */
    public void setDetectableMinHeight(int detectableMinHeight) {
        this.detectableMinHeight = detectableMinHeight;
    }

    /**
     * @return the formatColorUI
     */
    public String getFormatColorUI() {
        return formatColorUI;
    }

    /**
     * @param formatColorUI the formatColorUI to set
     */
    public void setFormatColorUI(String formatColorUI) {
        this.formatColorUI = formatColorUI;
    }

    /**
     * @return the fileFormatUI
     */
    public String getFileFormatUI() {
        return fileFormatUI;
    }

    /**
     * @param fileFormatUI the fileFormatUI to set
     */
    public void setFileFormatUI(String fileFormatUI) {
        this.fileFormatUI = fileFormatUI;
    }

    /**
     * @return the fileFormatColorUI
     */
    public String getFileFormatColorUI() {
        return fileFormatColorUI;
    }

    /**
     * @param fileFormatColorUI the fileFormatColorUI to set
     */
    public void setFileFormatColorUI(String fileFormatColorUI) {
        this.fileFormatColorUI = fileFormatColorUI;
    }

    /**
     * @return the compressionUI
     */
    public String getCompressionUI() {
        return compressionUI;
    }

    /**
     * @param compressionUI the compressionUI to set
     */
    public void setCompressionUI(String compressionUI) {
        this.compressionUI = compressionUI;
    }

    /**
     * @return the compressionRatioUI
     */
    public String getCompressionRatioUI() {
        return compressionRatioUI;
    }

    /**
     * @param compressionRatioUI the compressionRatioUI to set
     */
    public void setCompressionRatioUI(String compressionRatioUI) {
        this.compressionRatioUI = compressionRatioUI;
    }

    /**
     * @return the highCompressionPdfTypeUI
     */
    public String getHighCompressionPdfTypeUI() {
        return highCompressionPdfTypeUI;
    }

    /**
     * @param highCompressionPdfTypeUI the highCompressionPdfTypeUI to set
     */
    public void setHighCompressionPdfTypeUI(String highCompressionPdfTypeUI) {
        this.highCompressionPdfTypeUI = highCompressionPdfTypeUI;
    }

    /**
     * @return the options
     */
    public RemoteScanOptions getOptions() {
        return options;
    }

    /**
     * @param options the options to set
     */
    public void setOptions(RemoteScanOptions options) {
        // Replacing options does not re-run setDefaultOptions. Values already copied from the old
        // options' default keys stay as they were until setDefaultOptions is called again.
        this.options = options;
    }

    /**
     * @return the uiSessionId
     */
    public String getUISessionId() {
        return uiSessionId;
    }

    /**
     * @param uiSessionId the uiSessionId to set
     */
    public void setUISessionId(String uiSessionId) {
        this.uiSessionId = uiSessionId;
    }

    /**
     * @return the jobId
     */
    public String getJobId() {
        return jobId;
    }

    /**
     * @param jobId the jobId to set
     */
    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /**
     * @return the colorMode
     */
    public String getColorMode() {
        return colorMode;
    }

    /**
     * @param colorMode the colorMode to set
     */
    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * @return the originalSize
     */
    public String getOriginalSize() {
        return originalSize;
    }

    /**
     * @param originalSize the originalSize to set
     */
    public void setOriginalSize(String originalSize) {
        this.originalSize = originalSize;
    }

    /**
     * @return the sendSize
     */
    public String getSendSize() {
        return sendSize;
    }

    /**
     * @param sendSize the sendSize to set
     */
    public void setSendSize(String sendSize) {
        this.sendSize = sendSize;
    }

    /**
     * @return the rotation
     */
    public String getRotation() {
        return rotation;
    }

    /**
     * @param rotation the rotation to set
     */
    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    /**
     * @return the fileFormat
     */
    public String getFileFormat() {
        return fileFormat;
    }

    /**
     * @param fileFormat the fileFormat to set
     */
    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    /**
     * @return the specialMode
     */
    public String getSpecialMode() {
        return specialMode;
    }

    /**
     * @param specialMode the specialMode to set
     */
    public void setSpecialMode(String specialMode) {
        this.specialMode = specialMode;
    }

    /**
     * @return the pagesPerFile
     */
    public int getPagesPerFile() {
        return pagesPerFile;
    }

    /**
     * @param pagesPerFile the pagesPerFile to set
     */
    public void setPagesPerFile(int pagesPerFile) {
        this.pagesPerFile = pagesPerFile;
    }

    /**
     * @return the everyPageFile
     */
    public boolean getEveryPageFile() {
        return everyPageFile;
    }

    /**
     * @param everyPageFile the everyPageFile to set
     */
    public void setEveryPageFile(boolean everyPageFile) {
        this.everyPageFile = everyPageFile;
    }

    /**
     * @return the transferProtocol
     */
    public String getTransferProtocol() {
        return transferProtocol;
    }

    /**
     * @param transferProtocol the transferProtocol to set
     */
    public void setTransferProtocol(String transferProtocol) {
        this.transferProtocol = transferProtocol;
    }

    /**
     * @return the ftpUrlType
     */
    public String getFtpUrlType() {
        return ftpUrlType;
    }

    /**
     * @param ftpUrlType the ftpUrlType to set
     */
    public void setFtpUrlType(String ftpUrlType) {
        this.ftpUrlType = ftpUrlType;
    }

    /**
     * @return the pdfPassword
     */
    public String getPdfPassword() {
        return pdfPassword;
    }

    /**
     * @param pdfPassword the pdfPassword to set
     */
    public void setPdfPassword(String pdfPassword) {
        this.pdfPassword = pdfPassword;
    }

    /**
     * @return the isEncrypt
     */
    public boolean getIsEncrypt() {
        return isEncrypt;
    }

    /**
     * @param isEncrypt the isEncrypt to set
     */
    public void setIsEncrypt(boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    /**
     * @return resolution
     */
    public String getResolution() {
        return resolution;
    }

    /**
     * @param resolution resolution to set
     */
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * @return exposureMode
     */
    public String getExposureMode() {
        return exposureMode;
    }

    /**
     * @param exposureMode to set
     */
    public void setExposureMode(String exposureMode) {
        this.exposureMode = exposureMode;
    }

    /**
     * @return exposureLevel
     */
    public int getExposureLevel() {
        return exposureLevel;
    }

    /**
     * @param exposureLevel to set
     */
    public void setExposureLevel(int exposureLevel) {
        this.exposureLevel = exposureLevel;
    }

    /**
     * @return duplexMode
     */
    public String getDuplexMode() {
        return duplexMode;
    }

    /**
     * @param duplexMode to set
     */
    public void setDuplexMode(String duplexMode) {
        this.duplexMode = duplexMode;
    }
    /**
     * @return duplexDir
     */
    public String getDuplexDir() {
        return duplexDir;
    }

    /**
     * @param duplexDir to set
     */
    public void setDuplexDir(String duplexDir) {
        this.duplexDir = duplexDir;
    }

    /**
     * データベースに保存されている値を利用してオプション選択を行う.
     *
     * @param remoteScanData RemoteScanData
     */
    public void setDefaultOptions(RemoteScanData remoteScanData) {

        // システムデフォルトの設定.
        colorMode = remoteScanData.getColorMode();
        // Most values are copied straight from the stored record. A null from the record simply
        // becomes a null field here.
        originalSize = remoteScanData.getOriginalSize();
        sendSize = remoteScanData.getSendSize();
        rotation = remoteScanData.getRotation();
        // File format, transfer protocol and FTP URL type come from the device option defaults
        // rather than from the stored record. Each of these three lines throws if options has not
        // been set.
        fileFormat = options.getFileFormatOption().getDefaultKey();
        specialMode = remoteScanData.getSpecialMode();
        pagesPerFile = remoteScanData.getPagesPerFile();
        everyPageFile = remoteScanData.getEveryPageFile();
        transferProtocol = options.getTransferProtocolOption().getDefaultKey();
        ftpUrlType = options.getFtpUrlTypeOption().getDefaultKey();
        pdfPassword = remoteScanData.getPdfPassword();
        isEncrypt = remoteScanData.getIsEncrypt();
        resolution = remoteScanData.getResolution();
        /*
         * ExposureLevel 情報有り(0以外)だけExposureModeを保存
         */
        if (remoteScanData.getExposureLevel() == 0) {
            // Example: a stored level 0 with a stored mode still gives exposureMode "" and
            // exposureLevel 0. A stored level of 3 keeps the stored mode unchanged.
            exposureMode = "";
        } else {
            exposureMode = remoteScanData.getExposureMode();
        }
        // The level is copied in both branches, so a stored 0 stays 0 here.
        exposureLevel = remoteScanData.getExposureLevel();
        duplexMode = remoteScanData.getDuplexMode();
        duplexDir = remoteScanData.getDuplexDir();
        // The compression and format UI values are restored as stored. The PDF decision methods at
        // the end of the class read several of them directly.
        compressionUI = remoteScanData.getCompressionUI();
        compressionRatioUI = remoteScanData.getCompressionRatioUI();
        highCompressionPdfTypeUI = remoteScanData.getHighCompressionPdfTypeUI();
        fileFormatColorUI = remoteScanData.getFileFormatColorUI();
        fileFormatUI = remoteScanData.getFileFormatUI();
        formatColorUI = remoteScanData.getFormatColorUI();
        useOCR = remoteScanData.getUseOCR();
        ocrLanguage = remoteScanData.getOCRLanguage();
        ocrOutputFont = remoteScanData.getOCROutputFont();
        correctImageRotation = remoteScanData.getCorrectImageRotation();
        extractFileName = remoteScanData.getExtractFileName();
        ocrAccuracy = remoteScanData.getOCRAccuracy();
    }

    /**
     * 最終的に選択された値をデータベースに保存する.
     *
     * @param editor SharedPreferences
     */
    public void saveRemoteScanData(SharedPreferences editor) {
        // A new record is filled from the current fields. Nothing is written until
        // setRemoteScanData is called with the preferences at the end.
        RemoteScanData remoteScanData = new RemoteScanData();

        remoteScanData.setColorMode(colorMode);
        remoteScanData.setOriginalSize(originalSize);
        remoteScanData.setSendSize(sendSize);
        remoteScanData.setResolution(resolution);
        remoteScanData.setExposureLevel(exposureLevel);
        // exposureMode is saved as it is. After a load with level 0, that means the empty string
        // set in setDefaultOptions.
        remoteScanData.setExposureMode(exposureMode);
        remoteScanData.setDuplexMode(duplexMode);
        remoteScanData.setDuplexDir(duplexDir);
        remoteScanData.setSpecialMode(specialMode);
        remoteScanData.setPagesPerFile(pagesPerFile);
        remoteScanData.setEveryPageFile(everyPageFile);
        remoteScanData.setRotation(rotation);
        remoteScanData.setPdfPassword(pdfPassword);
        remoteScanData.setIsEncrypt(isEncrypt);
        // The current fileFormat is stored in the record, although setDefaultOptions takes
        // fileFormat from the options default.
        remoteScanData.setFileFormat(fileFormat);
        remoteScanData.setCompressionUI(compressionUI);
        remoteScanData.setCompressionRatioUI(compressionRatioUI);
        remoteScanData.setFileFormatColorUI(fileFormatColorUI);
        remoteScanData.setFileFormatUI(fileFormatUI);
        remoteScanData.setHighCompressionPdfTypeUI(highCompressionPdfTypeUI);
        remoteScanData.setFormatColorUI(formatColorUI);
        remoteScanData.setUseOCR(useOCR);
        remoteScanData.setOCRLanguage(ocrLanguage);
        remoteScanData.setOCROutputFont(ocrOutputFont);
        remoteScanData.setCorrectImageRotation(correctImageRotation);
        remoteScanData.setExtractFileName(extractFileName);
        remoteScanData.setOCRAccuracy(ocrAccuracy);

        // The write to SharedPreferences happens in this last step. Everything above only prepares
        // the record.
        remoteScanData.setRemoteScanData(editor);
    }

    /**
     * 選択可能な原稿サイズの取得.
     *
     * @param context コンテキスト
     * @return 原稿サイズ一覧
     */
    public Map<String, String> getOriginalSizeCapableOptions(Context context) {

        // デバイス情報から選択可能なサイズを取得.
        Map<String, String> originalSizeCapable =
                RemoteScanSession.getInstance().getOptions().getOriginalSizeOption().getCapableOptions();

        // Any "manual" entry reported by the device is dropped before the list is offered.
        if (originalSizeCapable.containsKey("manual")) {
            originalSizeCapable.remove("manual");
        }

        // 「名刺」,「L判」,「2L判」,「カード」を追加する
        if (!originalSizeCapable.containsKey("business_card")) {
            // MeishiSize is added only when the device list lacks business_card. If the device
            // reports business_card, only the device entry appears.
            originalSizeCapable.put("MeishiSize", context.getString(R.string.remotescanstart_MeishiSize));
        }
        if (!originalSizeCapable.containsKey("photo_l")) {
            // LSize follows the same rule as MeishiSize, keyed on whether photo_l is present.
            originalSizeCapable.put("LSize", context.getString(R.string.remotescanstart_LSize));
        }
        // 2LSize and CardSize are added on every call. Any value already under those keys is
        // replaced with the localized string.
        originalSizeCapable.put("2LSize", context.getString(R.string.remotescanstart_2LSize));
        originalSizeCapable.put("CardSize", context.getString(R.string.remotescanstart_CardSize));
        // ユーザー定義のカスタムサイズを追加する
        SharedPreferences prefs = context.getSharedPreferences(
                "SharpdeskM",
                Context.MODE_PRIVATE);
        // Custom sizes are read from the app's private preferences file. The same prefs object is
        // passed both to the manager's constructor and to its list methods.
        CustomSizeDataManager csdm = new CustomSizeDataManager(prefs);
        String[] formatNameList = csdm.getFormatNameList(prefs, context); // フォーマット一覧を取得
        String[] keyList = csdm.getKeyList(prefs); // IDを取得
        // Index i of keyList pairs with formatNameList[i]. The name array must be at least as long
        // as the key array, or this loop throws ArrayIndexOutOfBoundsException. A custom key equal
        // to an existing key overwrites that entry, and an empty keyList adds nothing.
        for (int i = 0; i < keyList.length; i++) {
            originalSizeCapable.put(keyList[i], formatNameList[i]);
        }

        // Returns the same map object obtained from getCapableOptions, edited in place, not a new
        // copy.
        return originalSizeCapable;
    }

    /**
     * 選択可能な送信サイズの取得.
     *
     * @return 送信サイズ一覧
     */
    public Map<String, String> getSendSizeCapableOptions() {

        // デバイス情報から選択可能なサイズを取得.
        Map<String, String> sendSizeCapable =
                RemoteScanSession.getInstance().getOptions().getSendSizeOption().getCapableOptions();

        // Returned exactly as the options object gives it, without the extra or custom entries
        // that the original-size list receives.
        return sendSizeCapable;
    }

    /**
     * 原稿サイズ-送信サイズ 対応不可リス判定
     * @return 判定結果
     */
    public boolean isNotSizeCapableOptions() {
        // Only the exact string "rot_off" selects the vertical table. Any other rotation value,
        // including null, selects the horizontal table.
        Map<String, List<String>> notCapableOptions = null;
        // 回転の対応
        if ("rot_off".equals(getRotation())) {
            notCapableOptions = getVerticalSizeNotCapableOptions();
        } else {
            notCapableOptions = getHorizontalSizeNotCapableOptions();
        }

        // 原稿サイズの取得
        String originalSize = getOriginalSize();

        // 送信サイズの取得
        String sendSize = getSendSize();

        // An original size that has no key in the chosen table returns false. This covers a6 (only
        // a6_r is a key), long, the added photo or card sizes, custom size IDs and null.
        if (notCapableOptions.containsKey(originalSize)) {
            List<String> notCapableSendSize = notCapableOptions.get(originalSize);
            // Example: with rotation rot_off, original a3 and send a4, the vertical a3 list
            // contains a4, so the result is true. With any other rotation, the horizontal a3 list
            // holds a4_r but not a4, so the same pair returns false.
            if (notCapableSendSize.contains(sendSize)) {
                return true;
            } else {
                return false;
            }

        }

        return false;
    }

    /*
     * 原稿サイズ-送信サイズ 対応不可リス取得（縦）
     * @return 対応不可リス
     */
    private Map<String, List<String>> getVerticalSizeNotCapableOptions() {

        // A new map is built on every call. Each key is an original-size key, and its list holds
        // the send-size keys rejected for that original when rotation is rot_off.
        Map<String, List<String>> options = new HashMap<String, List<String>>();

        // 原稿サイズ-送信サイズ 対応不可リス
        List<String> a3 = new ArrayList<String>(); // a3 Size
        // Lists are checked with List.contains, so an exact string match is required. Order and
        // duplicates have no effect on the result.
        a3.add("a4");
        a3.add("b5");
        a3.add("b5_r");
        a3.add("a5");
        a3.add("a5_r");
        a3.add("a6");
        a3.add("a6_r");
        a3.add("letter");
        a3.add("invoice");
        a3.add("invoice_r");
        a3.add("16k");
        options.put("a3", a3);

        List<String> b4 = new ArrayList<String>(); // b4 Size
        b4.add("a4");
        b4.add("b5");
        b4.add("a5");
        b4.add("a5_r");
        b4.add("a6");
        b4.add("a6_r");
        b4.add("letter");
        b4.add("invoice");
        b4.add("invoice_r");
        b4.add("16k");
        options.put("b4", b4);

        List<String> a4 = new ArrayList<String>(); // a4 Size
        // Under rot_off, original a4 rejects a4_r but not a4. Example: a4 with a4 gives false,
        // while a4 with a4_r gives true.
        a4.add("a4_r");
        a4.add("b5_r");
        a4.add("a5_r");
        a4.add("a6");
        a4.add("a6_r");
        a4.add("letter_r");
        a4.add("invoice_r");
        a4.add("16k_r");
        options.put("a4", a4);

        List<String> a4_r = new ArrayList<String>(); // a4 Size Rotate
        // This list is the same as the horizontal table's a4 list. The a4 list above is the same
        // as the horizontal a4_r list, so each member of the pair takes the other's list when
        // rotation changes. The b5 and b5_r pair swaps the same way.
        a4_r.add("a4");
        a4_r.add("b5");
        a4_r.add("a5");
        a4_r.add("a6");
        a4_r.add("a6_r");
        a4_r.add("letter");
        a4_r.add("invoice");
        a4_r.add("16k");
        options.put("a4_r", a4_r);

        List<String> b5 = new ArrayList<String>(); // b5 Size
        b5.add("a4_r");
        b5.add("b5_r");
        b5.add("a5_r");
        b5.add("a6");
        b5.add("a6_r");
        b5.add("letter_r");
        b5.add("invoice_r");
        b5.add("16k_r");
        options.put("b5", b5);

        List<String> b5_r = new ArrayList<String>(); // b5 Size Rotate
        b5_r.add("a4");
        b5_r.add("b5");
        b5_r.add("a5");
        b5_r.add("a6");
        b5_r.add("a6_r");
        b5_r.add("letter");
        b5_r.add("invoice");
        b5_r.add("16k");
        options.put("b5_r", b5_r);

        List<String> a5 = new ArrayList<String>(); // a5 Size
        a5.add("a4_r");
        a5.add("b5_r");
        a5.add("a5_r");
        a5.add("a6");
        a5.add("a6_r");
        a5.add("letter_r");
        a5.add("invoice_r");
        a5.add("16k_r");
        options.put("a5", a5);

        List<String> a5_r = new ArrayList<String>(); // a5 Size Rotate
        a5_r.add("a4");
        a5_r.add("b5");
        a5_r.add("a5");
        a5_r.add("a6");
        // The a5_r list has seven entries and leaves out a6_r, unlike the a6_r list below, which
        // also leaves out a6_r but includes a6.
        a5_r.add("letter");
        a5_r.add("invoice");
        a5_r.add("16k");
        options.put("a5_r", a5_r);

        // Only the rotated a6 key exists in this table. An unrotated a6 original is never flagged,
        // whatever the send size.
        List<String> a6_r = new ArrayList<String>(); // a6 Size Rotate
        a6_r.add("a4");
        a6_r.add("b5");
        a6_r.add("a5");
        a6_r.add("a6");
        a6_r.add("letter");
        a6_r.add("invoice");
        a6_r.add("16k");
        options.put("a6_r", a6_r);

        // Ledger has the longest list, 12 entries, and includes both 16k and 16k_r, so both 16k
        // variants are rejected for it.
        List<String> ledger = new ArrayList<String>(); // Ledger Size
        ledger.add("a4");
        ledger.add("b5");
        ledger.add("b5_r");
        ledger.add("a5");
        ledger.add("a5_r");
        ledger.add("a6");
        ledger.add("a6_r");
        ledger.add("letter");
        ledger.add("invoice");
        ledger.add("invoice_r");
        ledger.add("16k");
        ledger.add("16k_r");
        options.put("ledger", ledger);

        List<String> legal = new ArrayList<String>(); // Legal Size
        legal.add("a4");
        legal.add("b5");
        legal.add("a5");
        legal.add("a5_r");
        legal.add("a6");
        legal.add("a6_r");
        legal.add("letter");
        legal.add("invoice");
        legal.add("invoice_r");
        legal.add("16k");
        options.put("legal", legal);

        List<String> x13_1_2 = new ArrayList<String>(); // 13 1/2x8 1/2 Size
        x13_1_2.add("a4");
        x13_1_2.add("b5");
        x13_1_2.add("a5");
        x13_1_2.add("a5_r");
        x13_1_2.add("a6");
        x13_1_2.add("a6_r");
        x13_1_2.add("letter");
        x13_1_2.add("invoice");
        x13_1_2.add("invoice_r");
        x13_1_2.add("16k");
        // The map key is the string "8_1/2x13_1/2", not the variable name. Original-size values
        // must use that exact key to be found.
        options.put("8_1/2x13_1/2", x13_1_2);

        List<String> x13_2_5 = new ArrayList<String>(); // 13 2/5x8 1/2 Size
        x13_2_5.add("a4");
        x13_2_5.add("b5");
        x13_2_5.add("a5");
        x13_2_5.add("a5_r");
        x13_2_5.add("a6");
        x13_2_5.add("a6_r");
        x13_2_5.add("letter");
        x13_2_5.add("invoice");
        x13_2_5.add("16k");
        // This list has nine entries. Unlike the 8_1/2x13_1/2 list, it does not contain invoice_r.
        options.put("8_1/2x13_2/5", x13_2_5);

        List<String> foolscap = new ArrayList<String>(); // Foolscap Size
        foolscap.add("a4");
        foolscap.add("b5");
        foolscap.add("a5");
        foolscap.add("a6");
        foolscap.add("a6_r");
        foolscap.add("letter");
        foolscap.add("invoice");
        foolscap.add("16k");
        options.put("foolscap", foolscap);

        List<String> letter = new ArrayList<String>(); // Letter Size
        letter.add("a4_r");
        letter.add("b5_r");
        letter.add("a5_r");
        letter.add("a6");
        letter.add("a6_r");
        letter.add("letter_r");
        letter.add("invoice_r");
        letter.add("16k_r");
        options.put("letter", letter);

        List<String> letter_r = new ArrayList<String>(); // Letter Size rotate
        letter_r.add("a4");
        letter_r.add("b5");
        letter_r.add("a5");
        letter_r.add("a6");
        letter_r.add("a6_r");
        letter_r.add("letter");
        letter_r.add("invoice");
        letter_r.add("16k");
        options.put("letter_r", letter_r);

        List<String> invoice = new ArrayList<String>(); // Invoice Size
        invoice.add("a4_r");
        invoice.add("b5_r");
        invoice.add("a5_r");
        invoice.add("a6");
        invoice.add("a6_r");
        invoice.add("letter_r");
        invoice.add("invoice_r");
        invoice.add("16k_r");
        options.put("invoice", invoice);

        List<String> invoice_r = new ArrayList<String>(); // Invoice Size rotate
        invoice_r.add("a4");
        invoice_r.add("b5");
        invoice_r.add("a5");
        invoice_r.add("a6");
        invoice_r.add("letter");
        invoice_r.add("invoice");
        invoice_r.add("16k");
        options.put("invoice_r", invoice_r);

        List<String> x8k_size = new ArrayList<String>(); // 8K(267 x 390mm) Size
        x8k_size.add("a4");
        x8k_size.add("b5");
        x8k_size.add("a5");
        x8k_size.add("a5_r");
        x8k_size.add("a6");
        x8k_size.add("a6_r");
        x8k_size.add("letter");
        x8k_size.add("invoice");
        x8k_size.add("invoice_r");
        x8k_size.add("16k");
        // Stored under the key "8k". Its rejected list matches the one for b4.
        options.put("8k", x8k_size);

        List<String> x16k = new ArrayList<String>(); // 16K Size
        x16k.add("a4_r");
        x16k.add("b5_r");
        x16k.add("a5_r");
        x16k.add("a6");
        x16k.add("a6_r");
        x16k.add("letter_r");
        x16k.add("invoice_r");
        x16k.add("16k_r");
        options.put("16k", x16k);

        List<String> x16k_r = new ArrayList<String>(); // 16K rotate Size
        x16k_r.add("a4");
        x16k_r.add("b5");
        x16k_r.add("a5");
        x16k_r.add("a6");
        x16k_r.add("a6_r");
        x16k_r.add("letter");
        x16k_r.add("invoice");
        x16k_r.add("16k");
        options.put("16k_r", x16k_r);

        // The caller reads this table only once. Lists are not shared with the horizontal table,
        // which is built separately.
        return options;
    }

    /*
     * 原稿サイズ-送信サイズ 対応不可リス取得（横）
     * @return 対応不可リス
     */
    private Map<String, List<String>> getHorizontalSizeNotCapableOptions() {

        // The horizontal table is used for every rotation except rot_off. It is also rebuilt on
        // each call.
        Map<String, List<String>> options = new HashMap<String, List<String>>();

        // 原稿サイズ-送信サイズ 対応不可リス
        List<String> a3 = new ArrayList<String>(); // a3 Size
        // Example: with a non-rot_off rotation, original a3 and send a4_r, this list contains
        // a4_r, so the result is true.
        a3.add("a4_r");
        a3.add("b5");
        a3.add("b5_r");
        a3.add("a5");
        a3.add("a5_r");
        a3.add("a6");
        a3.add("a6_r");
        a3.add("letter_r");
        a3.add("invoice");
        a3.add("invoice_r");
        a3.add("16k_r");
        options.put("a3", a3);

        List<String> b4 = new ArrayList<String>(); // b4 Size
        b4.add("a4_r");
        b4.add("b5_r");
        b4.add("a5");
        b4.add("a5_r");
        b4.add("a6");
        b4.add("a6_r");
        b4.add("letter_r");
        b4.add("invoice");
        b4.add("invoice_r");
        b4.add("16k_r");
        options.put("b4", b4);

        List<String> a4 = new ArrayList<String>(); // a4 Size
        // Here original a4 rejects send a4. Example: a4 with a4 is true under this table, but
        // false under the vertical one.
        a4.add("a4");
        a4.add("b5");
        a4.add("a5");
        a4.add("a6");
        a4.add("a6_r");
        a4.add("letter");
        a4.add("invoice");
        a4.add("16k");
        options.put("a4", a4);

        List<String> a4_r = new ArrayList<String>(); // a4 Size Rotate
        a4_r.add("a4_r");
        a4_r.add("b5_r");
        a4_r.add("a5_r");
        a4_r.add("a6");
        a4_r.add("a6_r");
        a4_r.add("letter_r");
        a4_r.add("invoice_r");
        a4_r.add("16k_r");
        options.put("a4_r", a4_r);

        List<String> b5 = new ArrayList<String>(); // b5 Size
        b5.add("a4");
        b5.add("b5");
        b5.add("a5");
        b5.add("a6");
        b5.add("a6_r");
        b5.add("letter");
        b5.add("invoice");
        b5.add("16k");
        options.put("b5", b5);

        List<String> b5_r = new ArrayList<String>(); // b5 Size Rotate
        b5_r.add("a4_r");
        b5_r.add("b5_r");
        b5_r.add("a5_r");
        b5_r.add("a6");
        b5_r.add("a6_r");
        b5_r.add("letter_r");
        b5_r.add("invoice_r");
        b5_r.add("16k_r");
        options.put("b5_r", b5_r);

        List<String> a5 = new ArrayList<String>(); // a5 Size
        a5.add("a4");
        a5.add("b5");
        a5.add("a5");
        a5.add("a6");
        a5.add("a6_r");
        a5.add("letter");
        a5.add("invoice");
        a5.add("16k");
        options.put("a5", a5);

        List<String> a5_r = new ArrayList<String>(); // a5 Size Rotate
        // This a5_r list has seven entries and leaves out a6. The vertical a5 list holds both a6
        // and a6_r.
        a5_r.add("a4_r");
        a5_r.add("b5_r");
        a5_r.add("a5_r");
        a5_r.add("a6_r");
        a5_r.add("letter_r");
        a5_r.add("invoice_r");
        a5_r.add("16k_r");
        options.put("a5_r", a5_r);

        List<String> a6_r = new ArrayList<String>(); // a6 Size Rotate
        a6_r.add("a4_r");
        a6_r.add("b5_r");
        a6_r.add("a5_r");
        a6_r.add("a6_r");
        a6_r.add("letter_r");
        a6_r.add("invoice_r");
        a6_r.add("16k_r");
        options.put("a6_r", a6_r);

        List<String> ledger = new ArrayList<String>(); // Ledger Size
        ledger.add("a4_r");
        ledger.add("b5");
        ledger.add("b5_r");
        ledger.add("a5");
        ledger.add("a5_r");
        ledger.add("a6");
        ledger.add("a6_r");
        ledger.add("letter_r");
        ledger.add("invoice");
        ledger.add("invoice_r");
        ledger.add("16k");
        ledger.add("16k_r");
        // Ledger again has the longest list, 12 entries, the same size as in the vertical table.
        options.put("ledger", ledger);

        List<String> legal = new ArrayList<String>(); // Legal Size
        legal.add("a4_r");
        legal.add("b5_r");
        legal.add("a5");
        legal.add("a5_r");
        legal.add("a6");
        legal.add("a6_r");
        legal.add("letter_r");
        legal.add("invoice");
        legal.add("invoice_r");
        legal.add("16k_r");
        options.put("legal", legal);

        List<String> x13_1_2 = new ArrayList<String>(); // 13 1/2x8 1/2 Size
        x13_1_2.add("a4_r");
        x13_1_2.add("b5_r");
        x13_1_2.add("a5");
        x13_1_2.add("a5_r");
        x13_1_2.add("a6");
        x13_1_2.add("a6_r");
        x13_1_2.add("letter_r");
        x13_1_2.add("invoice");
        x13_1_2.add("invoice_r");
        x13_1_2.add("16k_r");
        // Uses the same "8_1/2x13_1/2" key string as the vertical table, so a stored original size
        // matches in both.
        options.put("8_1/2x13_1/2", x13_1_2);

        List<String> x13_2_5 = new ArrayList<String>(); // 13 2/5x8 1/2 Size
        x13_2_5.add("a4_r");
        x13_2_5.add("b5_r");
        x13_2_5.add("a5");
        x13_2_5.add("a5_r");
        x13_2_5.add("a6");
        x13_2_5.add("a6_r");
        x13_2_5.add("letter_r");
        x13_2_5.add("invoice_r");
        x13_2_5.add("16k_r");
        // This list has nine entries. Unlike the 8_1/2x13_1/2 list, it does not contain invoice.
        options.put("8_1/2x13_2/5", x13_2_5);

        List<String> foolscap = new ArrayList<String>(); // Foolscap Size
        foolscap.add("a4_r");
        foolscap.add("b5_r");
        foolscap.add("a5_r");
        foolscap.add("a6");
        foolscap.add("a6_r");
        foolscap.add("letter_r");
        foolscap.add("invoice_r");
        foolscap.add("16k_r");
        options.put("foolscap", foolscap);

        List<String> letter = new ArrayList<String>(); // Letter Size
        letter.add("a4");
        letter.add("b5");
        letter.add("a5");
        letter.add("a6");
        letter.add("a6_r");
        letter.add("letter");
        letter.add("invoice");
        letter.add("16k");
        options.put("letter", letter);

        List<String> letter_r = new ArrayList<String>(); // Letter Size rotate
        letter_r.add("a4_r");
        letter_r.add("b5_r");
        letter_r.add("a5_r");
        letter_r.add("a6");
        letter_r.add("a6_r");
        letter_r.add("letter_r");
        letter_r.add("invoice_r");
        letter_r.add("16k_r");
        options.put("letter_r", letter_r);

        List<String> invoice = new ArrayList<String>(); // Invoice Size
        invoice.add("a4");
        invoice.add("b5");
        invoice.add("a5");
        invoice.add("a6");
        invoice.add("a6_r");
        invoice.add("letter");
        invoice.add("invoice");
        invoice.add("16k");
        options.put("invoice", invoice);

        List<String> invoice_r = new ArrayList<String>(); // Invoice Size rotate
        invoice_r.add("a4_r");
        invoice_r.add("b5_r");
        invoice_r.add("a5_r");
        invoice_r.add("a6_r");
        invoice_r.add("letter_r");
        invoice_r.add("invoice_r");
        invoice_r.add("16k_r");
        options.put("invoice_r", invoice_r);

        List<String> x8k_size = new ArrayList<String>(); // 8K(267 x 390mm) Size
        x8k_size.add("a4_r");
        x8k_size.add("b5_r");
        x8k_size.add("a5");
        x8k_size.add("a5_r");
        x8k_size.add("a6");
        x8k_size.add("a6_r");
        x8k_size.add("letter_r");
        x8k_size.add("invoice");
        x8k_size.add("invoice_r");
        x8k_size.add("16k_r");
        // Stored under the key "8k". As in the vertical table, its rejected list matches b4's.
        options.put("8k", x8k_size);

        List<String> x16k = new ArrayList<String>(); // 16K Size
        x16k.add("a4");
        x16k.add("b5");
        x16k.add("a5");
        x16k.add("a6");
        x16k.add("a6_r");
        x16k.add("letter");
        x16k.add("invoice");
        x16k.add("16k");
        options.put("16k", x16k);

        List<String> x16k_r = new ArrayList<String>(); // 16K rotate Size
        x16k_r.add("a4_r");
        x16k_r.add("b5_r");
        x16k_r.add("a5_r");
        x16k_r.add("a6");
        x16k_r.add("a6_r");
        x16k_r.add("letter_r");
        x16k_r.add("invoice_r");
        x16k_r.add("16k_r");
        options.put("16k_r", x16k_r);

        // Like the vertical table, this is a fresh map that the caller discards after one lookup.
        return options;
    }
    /**
     * 露出モード
     * @param context  コンテキスト
     * @return 露出モード選択肢
     */
    public Map<String, String> getExposureModeCapableOptions(Context context) {
        // デバイス情報から選択可能な露出モードを取得.
        Map<String, String> exposureModeCapable =
            RemoteScanSession.getInstance().getOptions().getExposureModeOption()
                    .getCapableOptions();

        // The LinkedHashMap keeps insertion order, so "auto" is listed first. If the device map
        // also has an "auto" key, putAll replaces its label but the entry stays first.
        Map<String, String> returnExposureModeCapable = new LinkedHashMap<String, String>();

        // ドライバから獲得したリストに"自動"を追加する。
        returnExposureModeCapable.put("auto", context.getString(R.string.ExposureLevel_auto));
        // Device modes follow "auto" in the iteration order of the device map.
        returnExposureModeCapable.putAll(exposureModeCapable);
        return returnExposureModeCapable;
    }

    /**
     * カラーモード取得
     * <p>原稿サイズが長尺の場合はモノクロのみ対応のため、「モノクロ」を返す.
     * @return 「長尺」の時はモノクロ、それ以外はユーザ設定値
     */
    public String getCalcColorMode() {
        // モノクロのみ対応
        if ("long".equals(getOriginalSize())) {
            // An original size of "long" forces "monochrome" whatever colorMode holds. Both PDF
            // checks below use this computed value rather than colorMode.
            return "monochrome";
        }
        return getColorMode();
    }

    /**
     * 高圧縮PDFを行うかどうかを判定
     *
     * @return 高圧縮PDFを行う場合はTrue
     */
    public boolean getIsHighCompressionPdf() {
        // 「モノクロ」の場合はfalseを返す
        if ("monochrome".equals(getCalcColorMode())) {
            // Example: a long original always makes this false, even with a pdf color format and a
            // compression type set.
            return false;
        }
        // file format UIが「pdf」「PDFA」「PDFA1a」のいずれか以外はfalse
        if (!("pdf".equals(fileFormatColorUI) || "pdfa".equals(fileFormatColorUI)
                || "pdfa_1a".equals(fileFormatColorUI))) {
            // Only the color/grayscale file format field is checked; fileFormatUI is not
            // consulted. A null fileFormatColorUI also returns false here.
            return false;
        }
        // 高圧縮PDFの種類がnone以外はtrue
        if (!"none".equals(highCompressionPdfTypeUI)) {
            // Any type other than "none" gives true, and so does a null type. Example: format pdfa
            // with type null returns true.
            return true;
        }
        // その他はFalse
        return false;
    }

    /**
     * 優先黒モードを利用するかの判定
     *
     * @return カラー/グレースケールのPDFで高圧縮PDFなし、圧縮率が優先黒の場合はtrue
     */
    public boolean getIsPriorityBlackPdf() {
        // 「モノクロ」の場合はfalseを返す
        if ("monochrome".equals(getCalcColorMode())) {
            // Uses the same monochrome gate as getIsHighCompressionPdf, so a long original also
            // rules out this mode.
            return false;
        }
        // file format UIが「pdf」「PDFA」「PDFA1a」のいずれか以外はfalse
        if (!("pdf".equals(fileFormatColorUI) || "pdfa".equals(fileFormatColorUI)
                || "pdfa_1a".equals(fileFormatColorUI))) {
            // Only pdf, pdfa and pdfa_1a in fileFormatColorUI can pass this check; null fails it.
            return false;
        }
        // 高圧縮PDFの種類がnone以外はfalse
        if (!"none".equals(highCompressionPdfTypeUI)) {
            // This requires the type to be exactly "none", the reverse of
            // getIsHighCompressionPdf's test. With the same field values, at most one of the two
            // methods returns true.
            return false;
        }
        // 圧縮がpriority_black以外はfalse
        if (!"priority_black".equals(compressionRatioUI)) {
            // compressionRatioUI must equal "priority_black" exactly. Null or any other ratio
            // gives false.
            return false;
        }

        // その他はtrue
        return true;
    }
}

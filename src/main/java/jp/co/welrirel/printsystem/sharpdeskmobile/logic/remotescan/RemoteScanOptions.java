/*
 * Groups one option object per remote scan setting, so the options can be filled from MFP
 * capability data and read back as a unit. List and bool options are built from string resources
 * through the Context, while the four integer options carry plain numeric ranges. Each option
 * object keeps its own reported keys, default and range. The getters hand out those same live
 * objects, so a change made through any getter is visible to every holder of this instance. The
 * setters swap in another object wholesale, and none of the old object's state carries over.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

public class RemoteScanOptions {

    /**
     * カラーモードオプション
     */
    private RemoteScanListTypeOptions colorModeOption;

    /**
     * 原稿サイズオプション
     */
    private RemoteScanListTypeOptions originalSizeOption;

    /**
     * 送信サイズオプション
     */
    private RemoteScanListTypeOptions sendSizeOption;

    /**
     * 圧縮オプション
     */
    private RemoteScanListTypeOptions compressionOption;

    /**
     * 送信圧縮率オプション
     */
    private RemoteScanListTypeOptions compressionRatioOption;

    /**
     * 回転オプション
     */
    private RemoteScanListTypeOptions rotationOption;

    /**
     * ファイル形式オプション
     */
    private RemoteScanListTypeOptions fileFormatOption;

    /**
     * 特殊モードオプション
     */
    private RemoteScanListTypeOptions specialModeOption;

    /**
     * 1ファイルあたりのページ数オプション
     */
    private RemoteScanIntegerTypeOptions pagesPerFileOption;
    
    /**
     * 転送プロトコルオプション
     */
    private RemoteScanListTypeOptions transferProtocolOption;

    /**
     * FTPアドレス区分オプション
     */
    private RemoteScanListTypeOptions ftpUrlTypeOption;

    /**
     * 定型外原稿 X mmオプション
     */
    private RemoteScanIntegerTypeOptions manualSizeXOption;

    /**
     * 定型外原稿 Y mmオプション
     */
    private RemoteScanIntegerTypeOptions manualSizeYOption;

    /**
     * 解像度オプション
     */
    private RemoteScanListTypeOptions resolutionOption;

    /**
     * 濃度モードオプション
     */
    private RemoteScanListTypeOptions exposureModeOption;

    /**
     * 濃度レベルオプション
     */
    private RemoteScanIntegerTypeOptions exposureLevelOption;
    
    /**
     * 片面/両面指定オプション
     */
    private RemoteScanListTypeOptions duplexModeOption;
    
    /**
     * 両面時の綴じ方向オプション
     */
    private RemoteScanListTypeOptions duplexDirOption;
    
    /**
     * 原稿種類指定オプション
     */
    private RemoteScanListTypeOptions originalSourceOption;
    
    /**
     * OCR の利用の有無オプション
     */
    private RemoteScanBoolTypeOptions useOCROption;
    
    /**
     * OCR の言語オプション
     */
    private RemoteScanListTypeOptions ocrLanguageOption;
    
    /**
     * OCR 出力ファイルのフォントオプション
     */
    private OCROutputFontOption ocrOutputFontOption;
    
    /**
     * 画像回転補正 の利用の有無オプション
     */
    private RemoteScanBoolTypeOptions correctImageRotationOption;
    
    /**
     * 出力ファイルのファイル名処理オプション
     */
    private RemoteScanBoolTypeOptions extractFileNameOption;
    
    /**
     * OCR の処理方式オプション
     */
    private RemoteScanListTypeOptions ocrAccuracyOption;

    /**
     * All 25 fields are assigned here, so a getter returns null only if a setter was later passed
     * null.
     */
    public RemoteScanOptions(Context context) {
        // Each list option starts with no capable keys, so getCapableOptions is empty and
        // getDefaultKey is "" until the MFP's keys are added.
        colorModeOption = new ColorModeOption(context);
        // A catalogue of 27 sizes with default "auto", as defined in OriginalSizeOption.
        originalSizeOption = new OriginalSizeOption(context);
        sendSizeOption = new SendSizeOption(context);
        compressionOption = new CompressionOption(context);
        compressionRatioOption = new CompressionRatioOption(context);
        rotationOption = new RotationOption(context);
        fileFormatOption = new FileFormatOption(context);
        specialModeOption = new SpecialModeOption(context);
        transferProtocolOption = new TransferProtocolOption(context);
        ftpUrlTypeOption = new FtpUrlTypeOption(context);
        // Resolution keys run from "100" to "600", with catalogue default "200".
        resolutionOption = new ResolutionOption(context);
        exposureModeOption = new ExposureModeOption(context);
        duplexModeOption = new DuplexModeOption(context);
        duplexDirOption = new DuplexDirOption(context);
        // Its labels are fixed literals, so this option ignores the context's locale.
        originalSourceOption = new OriginalSourceOption(context);
        // Three separate RemoteScanBoolTypeOptions objects are created here and below, so a
        // capability reported for OCR use does not carry over into image rotation or file-name
        // extraction.
        useOCROption = new RemoteScanBoolTypeOptions(context);
        ocrLanguageOption = new OCRLanguageOption(context);
        // Built as the concrete font type, so language-based filtering stays reachable through its
        // getter.
        ocrOutputFontOption = new OCROutputFontOption(context);
        correctImageRotationOption = new RemoteScanBoolTypeOptions(context);
        extractFileNameOption = new RemoteScanBoolTypeOptions(context);
        ocrAccuracyOption = new OCRAccuracyOption(context);

        // Integer options need no Context. PagesPerFileOption, for instance, starts at 0 to 99
        // with default 0 before any MFP limits narrow it.
        pagesPerFileOption = new PagesPerFileOption();
        manualSizeXOption = new ManualSizeXOption();
        manualSizeYOption = new ManualSizeYOption();
        exposureLevelOption = new ExposureLevelOption();
    }

    /**
     * Returns the shared instance, not a copy, so calling addCapableKey or setDefaultKey on it
     * changes what every later reader sees.
     */
    public RemoteScanListTypeOptions getColorModeOption() {
        return colorModeOption;
    }

    /**
     * Replaces the whole option: keys and default reported to the previous object are lost, and
     * null is stored as given.
     */
    public void setColorModeOption(RemoteScanListTypeOptions colorModeOption) {
        this.colorModeOption = colorModeOption;
    }

    /**
     * The sizes this object offers follow OriginalSizeOption's catalogue order, whatever order the
     * MFP reported them in.
     */
    public RemoteScanListTypeOptions getOriginalSizeOption() {
        return originalSizeOption;
    }

    public void setOriginalSizeOption(RemoteScanListTypeOptions originalSizeOption) {
        this.originalSizeOption = originalSizeOption;
    }

    public RemoteScanListTypeOptions getSendSizeOption() {
        return sendSizeOption;
    }

    public void setSendSizeOption(RemoteScanListTypeOptions sendSizeOption) {
        this.sendSizeOption = sendSizeOption;
    }

    public RemoteScanListTypeOptions getCompressionOption() {
        return compressionOption;
    }

    public void setCompressionOption(RemoteScanListTypeOptions compressionOption) {
        this.compressionOption = compressionOption;
    }

    public RemoteScanListTypeOptions getCompressionRatioOption() {
        return compressionRatioOption;
    }

    public void setCompressionRatioOption(RemoteScanListTypeOptions compressionRatioOption) {
        this.compressionRatioOption = compressionRatioOption;
    }

    public RemoteScanListTypeOptions getRotationOption() {
        return rotationOption;
    }

    public void setRotationOption(RemoteScanListTypeOptions rotationOption) {
        this.rotationOption = rotationOption;
    }

    public RemoteScanListTypeOptions getFileFormatOption() {
        return fileFormatOption;
    }

    public void setFileFormatOption(RemoteScanListTypeOptions fileFormatOption) {
        this.fileFormatOption = fileFormatOption;
    }

    public RemoteScanListTypeOptions getSpecialModeOption() {
        return specialModeOption;
    }

    public void setSpecialModeOption(RemoteScanListTypeOptions specialModeOption) {
        this.specialModeOption = specialModeOption;
    }

    /**
     * Callers narrow this object's range in place with setMinimumValue and setMaximumValue.
     */
    public RemoteScanIntegerTypeOptions getPagesPerFileOption() {
        return pagesPerFileOption;
    }

    /**
     * An integer option's range can only shrink, so swapping in a fresh object is the way to get a
     * wider starting range back.
     */
    public void setPagesPerFileOption(RemoteScanIntegerTypeOptions pagesPerFileOption) {
        this.pagesPerFileOption = pagesPerFileOption;
    }

    public RemoteScanListTypeOptions getTransferProtocolOption() {
        return transferProtocolOption;
    }

    public void setTransferProtocolOption(
            RemoteScanListTypeOptions transferProtocolOption) {
        this.transferProtocolOption = transferProtocolOption;
    }

    public RemoteScanListTypeOptions getFtpUrlTypeOption() {
        return ftpUrlTypeOption;
    }

    public void setFtpUrlTypeOption(RemoteScanListTypeOptions ftpUrlTypeOption) {
        this.ftpUrlTypeOption = ftpUrlTypeOption;
    }

    /**
     * Manual X and Y are separate objects, so a limit applied to one leaves the other's range
     * untouched.
     */
    public RemoteScanIntegerTypeOptions getManualSizeXOption() {
        return manualSizeXOption;
    }

    public void setManualSizeXOption(RemoteScanIntegerTypeOptions manualSizeXOption) {
        this.manualSizeXOption = manualSizeXOption;
    }

    public RemoteScanIntegerTypeOptions getManualSizeYOption() {
        return manualSizeYOption;
    }

    public void setManualSizeYOption(RemoteScanIntegerTypeOptions manualSizeYOption) {
        this.manualSizeYOption = manualSizeYOption;
    }

    public RemoteScanListTypeOptions getResolutionOption() {
        return resolutionOption;
    }

    public void setResolutionOption(RemoteScanListTypeOptions resolutionOption) {
        this.resolutionOption = resolutionOption;
    }

    public RemoteScanListTypeOptions getExposureModeOption() {
        return exposureModeOption;
    }

    public void setExposureModeOption(RemoteScanListTypeOptions exposureModeOption) {
        this.exposureModeOption = exposureModeOption;
    }

    /**
     * Exposure level is numeric, while the exposure mode beside it is a list option with string
     * keys.
     */
    public RemoteScanIntegerTypeOptions getExposureLevelOption() {
        return exposureLevelOption;
    }

    public void setExposureLevelOption(RemoteScanIntegerTypeOptions exposureLevelOption) {
        this.exposureLevelOption = exposureLevelOption;
    }
    
    public RemoteScanListTypeOptions getDuplexModeOption() {
        return duplexModeOption;
    }
    
    public void setDuplexModeOption(RemoteScanListTypeOptions duplexModeOption){
        this.duplexModeOption = duplexModeOption;
    }
    
    public RemoteScanListTypeOptions getDuplexDirOption(){
        return duplexDirOption;
    }
    
    public void setDuplexDirOption(RemoteScanListTypeOptions duplexDirOption){
        this.duplexDirOption = duplexDirOption;
    }
    
    public RemoteScanListTypeOptions getOriginalSourceOption() {
        return originalSourceOption;
    }
    
    public void setOriginalSourceOption(RemoteScanListTypeOptions originalSourceOption){
        this.originalSourceOption = originalSourceOption;
    }

    /**
     * Its default comes back as the string "false", "true" or "", never as a boolean, so callers
     * compare strings.
     */
    public RemoteScanBoolTypeOptions getUseOCROption() {
        return useOCROption;
    }

    /**
     * Accepts only RemoteScanBoolTypeOptions or a subclass, unlike the general list setters.
     */
    public void setUseOCROption(RemoteScanBoolTypeOptions useOCROption) {
        this.useOCROption = useOCROption;
    }

    public RemoteScanListTypeOptions getOCRLanguageOption() {
        return ocrLanguageOption;
    }

    public void setOCRLanguageOption(RemoteScanListTypeOptions ocrLanguageOption) {
        this.ocrLanguageOption = ocrLanguageOption;
    }

    /**
     * Typed as OCROutputFontOption so callers can use getCapableOptionsByLang and
     * getDefaultKeyByLang without a cast.
     */
    public OCROutputFontOption getOCROutputFontOption() {
        return ocrOutputFontOption;
    }

    /**
     * A general list option cannot be stored here, because the field type requires the font
     * subclass.
     */
    public void setOCROutputFontOption(OCROutputFontOption ocrOutputFontOption) {
        this.ocrOutputFontOption = ocrOutputFontOption;
    }

    public RemoteScanBoolTypeOptions getCorrectImageRotationOption() {
        return correctImageRotationOption;
    }

    public void setCorrectImageRotationOption(RemoteScanBoolTypeOptions correctImageRotationOption) {
        this.correctImageRotationOption = correctImageRotationOption;
    }

    public RemoteScanBoolTypeOptions getExtractFileNameOption() {
        return extractFileNameOption;
    }

    public void setExtractFileNameOption(RemoteScanBoolTypeOptions extractFileNameOption) {
        this.extractFileNameOption = extractFileNameOption;
    }

    /**
     * Unlike the three bool options, OCR accuracy is held as a general list option.
     */
    public RemoteScanListTypeOptions getOCRAccuracyOption() {
        return ocrAccuracyOption;
    }

    /**
     * Like the other list setters, this accepts any RemoteScanListTypeOptions subclass, including
     * one built for a different setting.
     */
    public void setOCRAccuracyOption(RemoteScanListTypeOptions ocrAccuracyOption) {
        this.ocrAccuracyOption = ocrAccuracyOption;
    }
}

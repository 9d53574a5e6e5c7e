/*
 * Collects every setting for a remote scan job as plain strings and turns them into a parameter
 * map for the request. Callers fill the fields through the setters in any order, then call
 * getRequestParameter once they are done. Nothing is validated or converted on the way in. When
 * the map is built, most settings are added only when they are non-null and non-empty, so unset
 * options are left out of the request rather than sent blank. The vkey and the FTP user name and
 * password are URL-encoded at that point, and every other value goes into the map exactly as
 * stored.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * ExecuteJobRequestOption
 *
 * イメージスキャン機能のオプションを保持します。
 *
 */
public class ExecuteJobRequestOption extends RemoteScanRequestOptions{

    /**
     * Sent under "vkey" in every map that is built. getRequestParameter encodes it with no null
     * check, so it has to be set before the map is built.
     */
    private String _vkey;
    /**
     * Each field from here down is null until its setter runs, except _transferProtocol. For every
     * field but _fileName, null and the empty string both keep the matching parameter out of the
     * map.
     */
    private String _colorMode;
    private String _originalSize;
    private String _sendSize;
    private String _resolution;
    private String _exposureMode;
    private String _exposureLevel;
    private String _duplexMode;
    private String _duplexDir;
    private String _compression;
    private String _compressionRatio;
    private String _specialMode;
    private String _pagesPerFile;
    /**
     * Starts as "ftp", so TransferProtocol is sent even if the setter is never called. Setting it
     * to null or "" drops the entry and does not bring back "ftp".
     */
    private String _transferProtocol = "ftp";
    /**
     * Unlike the other optional fields, the file name is always put in the map, as a null value if
     * it was never set.
     */
    private String _fileName;
    private String _ftpHost;
    private String _ftpUrlType;
    private String _ftpDestPath;
    /**
     * The user name and password are kept unencoded here and are URL-encoded only when the map is
     * built, so the getters return the raw text.
     */
    private String _ftpUsername;
    private String _ftpPassword;
    /**
     * The two manual sizes are checked separately when the map is built, so setting only one of
     * them sends only that one.
     */
    private String _manualSizeX;
    private String _manualSizeY;
    private String _rotation;
    private String _fileFormat;
    /**
     * The PDF password goes into the map without URL encoding, unlike the FTP credentials.
     */
    private String _pdfPassword;
    private String _originalSource;
    private String _useOCR;
    private String _ocrLanguage;
    private String _ocrOutputFont;
    private String _correctImageRotation;
    private String _extractFileName;
    private String _ocrAccuracy;

    public String getVkey() {
        return _vkey;
    }

    public void setVkey(String vkey){
        this._vkey = vkey;
    }

    public String getColorMode() {
        return _colorMode;
    }

    public void setColorMode(String colorMode){
        this._colorMode = colorMode;
    }

    public String getOriginalSize() {
        return _originalSize;
    }

    public void setOriginalSize(String originalSize){
        this._originalSize = originalSize;
    }

    public String getSendSize() {
        return _sendSize;
    }

    public void setSendSize(String sendSize){
        this._sendSize = sendSize;
    }

    public String getResolution() {
        return _resolution;
    }

    public void setResolution(String resolution){
        this._resolution = resolution;
    }

    public String getExposureMode() {
        return _exposureMode;
    }

    public void setExposureMode(String exposureMode){
        this._exposureMode = exposureMode;
    }

    public String getExposureLevel() {
        return _exposureLevel;
    }

    public void setExposureLevel(String exposureLevel){
        this._exposureLevel = exposureLevel;
    }

    public String getDuplexMode() {
        return _duplexMode;
    }

    public void setDuplexMode(String duplexMode){
        this._duplexMode = duplexMode;
    }

    public String getDuplexDir() {
        return _duplexDir;
    }

    public void setDuplexDir(String duplexDir){
        this._duplexDir = duplexDir;
    }

    public String getCompression() {
        return _compression;
    }

    public void setCompression(String compression){
        this._compression = compression;
    }

    public String getCompressionRatio() {
        return _compressionRatio;
    }

    public void setCompressionRatio(String compressionRatio){
        this._compressionRatio = compressionRatio;
    }

    public String getSpecialMode() {
        return _specialMode;
    }

    public void setSpecialMode(String specialMode){
        this._specialMode = specialMode;
    }

    public String getPagesPerFile() {
        return _pagesPerFile;
    }

    public void setPagesPerFile(String pagesPerFile){
        this._pagesPerFile = pagesPerFile;
    }

    public String getTransferProtocol() {
        return _transferProtocol;
    }

    /**
     * Storing null or "" here removes TransferProtocol from later maps instead of restoring the
     * initial "ftp".
     */
    public void setTransferProtocol(String transferProtocol){
        this._transferProtocol = transferProtocol;
    }

    public String getFileName() {
        return _fileName;
    }

    /**
     * Whatever is stored here, including null or "", is sent under "FileName".
     */
    public void setFileName(String fileName){
        this._fileName = fileName;
    }

    public String getFtpHost() {
        return _ftpHost;
    }

    public void setFtpHost(String ftpHost){
        this._ftpHost = ftpHost;
    }

    public String getFtpUrlType() {
        return _ftpUrlType;
    }

    public void setFtpUrlType(String ftpUrlType){
        this._ftpUrlType = ftpUrlType;
    }

    public String getFtpDestPath() {
        return _ftpDestPath;
    }

    public void setFtpDestPath(String ftpDestPath){
        this._ftpDestPath = ftpDestPath;
    }

    public String getFtpUserName() {
        return _ftpUsername;
    }

    /**
     * The field set here is sent under the key "FtpUsername", which is spelled differently from
     * this method's name.
     */
    public void setFtpUserName(String ftpUsername){
        this._ftpUsername = ftpUsername;
    }

    public String getFtpPassword() {
        return _ftpPassword;
    }

    public void setFtpPassword(String ftpPassword){
        this._ftpPassword = ftpPassword;
    }

    public String getManualSizeX() {
        return _manualSizeX;
    }

    public void setManualSizeX(String manualSizeX){
        this._manualSizeX = manualSizeX;
    }

    public String getManualSizeY() {
        return _manualSizeY;
    }

    public void setManualSizeY(String manualSizeY){
        this._manualSizeY = manualSizeY;
    }

    public String getRotation() {
        return _rotation;
    }

    public void setRotation(String rotation){
        this._rotation = rotation;
    }

    public String getFileFormat() {
        return _fileFormat;
    }

    public void setFileFormat(String fileFormat){
        this._fileFormat = fileFormat;
    }

    public String getPdfPassword() {
        return _pdfPassword;
    }

    public void setPdfPassword(String pdfPassword){
        this._pdfPassword = pdfPassword;
    }

    public String getOriginalSource() {
        return _originalSource;
    }

    public void setOriginalSource(String originalSource){
        this._originalSource = originalSource;
    }

    public String getUseOCR() {
        return _useOCR;
    }

    public void setUseOCR(String useOCR){
        this._useOCR = useOCR;
    }

    public String getOCRLanguage() {
        return _ocrLanguage;
    }

    public void setOCRLanguage(String ocrLanguage){
        this._ocrLanguage = ocrLanguage;
    }

    public String getOCROutputFont() {
        return _ocrOutputFont;
    }

    public void setOCROutputFont(String ocrOutputFont){
        this._ocrOutputFont = ocrOutputFont;
    }

    public String getCorrectImageRotation() {
        return _correctImageRotation;
    }

    public void setCorrectImageRotation(String correctImageRotation){
        this._correctImageRotation = correctImageRotation;
    }

    public String getExtractFileName() {
        return _extractFileName;
    }

    public void setExtractFileName(String extractFileName){
        this._extractFileName = extractFileName;
    }

    public String getOCRAccuracy() {
        return _ocrAccuracy;
    }

    public void setOCRAccuracy(String ocrAccuracy){
        this._ocrAccuracy = ocrAccuracy;
    }

    /**
     * Builds a new HashMap on each call, so changes to the returned map do not touch this object.
     * A HashMap also does not keep insertion order, so the order of the put calls below says
     * nothing about parameter order. Example: with vkey "a b", colorMode "fullcolor",
     * exposureLevel "" and nothing else set, the result holds vkey "a+b", ColorMode "fullcolor",
     * TransferProtocol "ftp" and FileName null, and ExposureLevel is left out.
     */
    @Override
    public Map<String,String> getRequestParameter(){
        Map<String,String> parameter = new HashMap<>();
        // Added without the non-empty check used below and passed straight to URLEncoder.encode,
        // so _vkey must be set before this method is called. An empty vkey still produces a "vkey"
        // entry.
        parameter.put("vkey", URLEncoder.encode(this._vkey));

        // Each guarded block puts its value only when the field is non-null and has at least one
        // character. A string of only spaces still passes and is sent as is.
        if (_colorMode != null && _colorMode.length() > 0) {
            parameter.put("ColorMode", this._colorMode);
        }
        if (_originalSize != null && _originalSize.length() > 0) {
            parameter.put("OriginalSize", this._originalSize);
        }
        if (_sendSize != null && _sendSize.length() > 0) {
            parameter.put("SendSize", this._sendSize);
        }
        if (_resolution != null && _resolution.length() > 0) {
            parameter.put("Resolution", this._resolution);
        }
        if (_exposureMode != null && _exposureMode.length() > 0) {
            parameter.put("ExposureMode", this._exposureMode);
        }
        if (_exposureLevel != null && _exposureLevel.length() > 0) {
            parameter.put("ExposureLevel", this._exposureLevel);
        }
        if (_duplexMode != null && _duplexMode.length() > 0) {
            parameter.put("DuplexMode", this._duplexMode);
        }
        if (_duplexDir != null && _duplexDir.length() > 0) {
            parameter.put("DuplexDir", this._duplexDir);
        }
        if (_compression != null && _compression.length() > 0) {
            parameter.put("Compression", this._compression);
        }
        if (_compressionRatio != null && _compressionRatio.length() > 0) {
            parameter.put("CompressionRatio", this._compressionRatio);
        }
        if (_specialMode != null && _specialMode.length() > 0) {
            parameter.put("SpecialMode", this._specialMode);
        }
        if (_pagesPerFile != null && _pagesPerFile.length() > 0) {
            parameter.put("PagesPerFile", this._pagesPerFile);
        }
        // Because _transferProtocol starts as "ftp", this check fails only after the setter has
        // stored null or "".
        if (_transferProtocol != null && _transferProtocol.length() > 0) {
            parameter.put("TransferProtocol", this._transferProtocol);
        }
        // No guard here: HashMap accepts null values, so an unset file name still appears as a
        // "FileName" key mapped to null.
        parameter.put("FileName", this._fileName);
        if (_ftpHost != null && _ftpHost.length() > 0) {
            parameter.put("FtpHost", this._ftpHost);
        }
        if (_ftpUrlType != null && _ftpUrlType.length() > 0) {
            parameter.put("FtpUrlType", this._ftpUrlType);
        }
        if (_ftpDestPath != null && _ftpDestPath.length() > 0) {
            parameter.put("FtpDestPath", this._ftpDestPath);
        }
        // The emptiness check runs on the raw text before encoding, so an empty name is skipped. A
        // name such as "a b" reaches the map as "a+b".
        if (_ftpUsername != null && _ftpUsername.length() > 0) {
            parameter.put("FtpUsername", URLEncoder.encode(this._ftpUsername));
        }
        // The password is encoded the same way as the user name. For example, a "+" in the raw
        // password becomes "%2B" in the map.
        if (_ftpPassword != null && _ftpPassword.length() > 0) {
            parameter.put("FtpPassword", URLEncoder.encode(this._ftpPassword));
        }
        if (_manualSizeX != null && _manualSizeX.length() > 0) {
            parameter.put("ManualSizeX", this._manualSizeX);
        }
        if (_manualSizeY != null && _manualSizeY.length() > 0) {
            parameter.put("ManualSizeY", this._manualSizeY);
        }
        if (_rotation != null && _rotation.length() > 0) {
            parameter.put("Rotation", this._rotation);
        }
        if (_fileFormat != null && _fileFormat.length() > 0) {
            parameter.put("FileFormat", this._fileFormat);
        }
        // The PDF password is put in as stored, without the URL encoding the FTP password gets.
        if (_pdfPassword != null && _pdfPassword.length() > 0) {
            parameter.put("PdfPassword", this._pdfPassword);
        }
        if (_originalSource != null && _originalSource.length() > 0) {
            parameter.put("OriginalSource", this._originalSource);
        }
        if (_useOCR != null && _useOCR.length() > 0) {
            parameter.put("UseOCR", this._useOCR);
        }
        if (_ocrLanguage != null && _ocrLanguage.length() > 0) {
            parameter.put("OCRLanguage", this._ocrLanguage);
        }
        if (_ocrOutputFont != null && _ocrOutputFont.length() > 0) {
            parameter.put("OCROutputFont", this._ocrOutputFont);
        }
        if (_correctImageRotation != null && _correctImageRotation.length() > 0) {
            parameter.put("CorrectImageRotation", this._correctImageRotation);
        }
        if (_extractFileName != null && _extractFileName.length() > 0) {
            parameter.put("ExtractFileName", this._extractFileName);
        }
        if (_ocrAccuracy != null && _ocrAccuracy.length() > 0) {
            parameter.put("OCRAccuracy", this._ocrAccuracy);
        }

        // Keys are the capitalised names used above, not the field names. For example,
        // _ocrLanguage is sent as "OCRLanguage".
        return parameter;
    }
}

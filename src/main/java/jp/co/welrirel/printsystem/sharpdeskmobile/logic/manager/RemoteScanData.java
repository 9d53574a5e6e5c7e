/*
 * Holds one set of remote scan parameters as string, int and boolean fields, loads them from
 * SharedPreferences, and writes or clears them there again. The preference constructor reads each
 * stored value, checks it against the choices that RemoteScanOptions lists as capable, and uses
 * the option's default key when the stored value is not among them. Several fields depend on ones
 * read earlier: specialMode and originalSize decide forced values and which file formats are
 * offered, and fileFormatColorUI decides the high compression and compression ratio choices. Those
 * choices in turn decide whether encryption can be on, so the read order in the constructor
 * matters. setRemoteScanData stores the fields under their keys, and resetRemoteScanData removes
 * the same keys so a later load falls back to the defaults.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.RemoteScanSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;

/**
 * A plain mutable holder with no synchronization; the setters store whatever they are given,
 * without the capability checks and forced values that the preference constructor applies.
 */
public class RemoteScanData {

    /*****************************************************************
     * Definitions
     ******************************************************************/
    public static final String ORIGINALSIZE_KEY = "remotescan_originalSize";

    /**
     * Each key pairs with the field of the same name. A new field needs its key added to
     * setRemoteScanData and resetRemoteScanData as well, or it is not saved or it survives a
     * reset.
     */
    private static final String COLORMODE_KEY = "remotescan_colorMode";
    private static final String SENDSIZE_KEY = "remotescan_sendSize";
    private static final String RESOLUTION_KEY = "remotescan_resolution";
    private static final String EXPOSURELEVEL_KEY = "remotescan_exposureLevel";
    private static final String EXPOSUREMODE_KEY = "remotescan_exposureMode";
    private static final String DUPLEXMODE_KEY = "remotescan_duplexMode";
    private static final String DUPLEXDIR_KEY = "remotescan_duplexDir";
    private static final String SPECIALMODE_KEY = "remotescan_specialMode";
    private static final String PAGESPERFILE_KEY = "remotescan_pagesPerFile";
    private static final String EVERYPAGEFILE_KEY = "remotescan_everyPageFile";
    private static final String ROTATION_KEY = "remotescan_rotation";
    private static final String PDFPASSWORD_KEY = "remotescan_pdfPassword";
    private static final String ISENCRYPT_KEY = "remotescan_isEncrypt";
    private static final String FILEFORMAT_KEY = "remotescan_fileFormat";
    private static final String COMPRESSIONUI_KEY = "remotescan_compressionUI";
    private static final String COMPRESSIONRATIOUI_KEY = "remotescan_compressionRatioUI";
    private static final String FILEFORMATCOLORUI_KEY = "remotescan_fileFormatColorUI";
    /**
     * Written by setRemoteScanData and removed by resetRemoteScanData, but the constructor does
     * not read it: fileFormatUI is always derived from fileFormatColorUI when loading.
     */
    private static final String FILEFORMATUI_KEY = "remotescan_fileFormatUI";
    private static final String HIGHCOMPRESSIONPDFTYPEUI_KEY = "remotescan_highCompressionPdfTypeUI";
    private static final String FORMATCOLORUI_KEY = "remotescan_formatColorUI";
    private static final String USEOCR_KEY = "remotescan_useOCR";
    private static final String OCRLANGUAGE_KEY = "remotescan_ocrLanguage";
    private static final String OCROUTPUTFONT_KEY = "remotescan_ocrOutputFont";
    private static final String CORRECTIMAGEROTATION_KEY = "remotescan_correctImageRotation";
    private static final String EXTRACTFILENAME_KEY = "remotescan_extractFileName";
    private static final String OCRACCURACY_KEY = "remotescan_ocrAccuracy";

    /*****************************************************************
     * Member Variables
     ******************************************************************/
    private String colorMode = "";
    /**
     * These initial values are what the no-argument constructor leaves, and what any field keeps
     * when the preference constructor throws before reaching its assignment.
     */
    private String originalSize = "";
    private String sendSize = "";
    private String resolution = "";
    /**
     * Integer fields start at 0 and booleans at false; exposureLevel and pagesPerFile are later
     * taken from preferences with no range check.
     */
    private int exposureLevel = 0;
    private String exposureMode = "";
    private String duplexMode = "";
    private String duplexDir = "";
    private String specialMode = "";
    private int pagesPerFile = 0;
    private boolean everyPageFile = false;
    private String rotation = "";
    /**
     * The length of this value decides the default for isEncrypt when no encryption flag is
     * stored.
     */
    private String pdfPassword = "";
    private boolean isEncrypt = false;
    private String fileFormat = "";
    private String compressionUI = "";
    private String compressionRatioUI = "";
    private String fileFormatColorUI = "";
    private String fileFormatUI = "";
    private String highCompressionPdfTypeUI = "";
    private String formatColorUI = "";
    /**
     * The OCR settings are strings, not booleans. The constructor sets useOCR to "true" or "false"
     * in the forced cases, to the empty string for TIFF and JPEG, and otherwise to a key of the
     * OCR option.
     */
    private String useOCR = "";
    private String ocrLanguage = "";
    private String ocrOutputFont = "";
    private String correctImageRotation = "";
    private String extractFileName = "";
    private String ocrAccuracy = "";


    /*****************************************************************
     * Constructor
     ******************************************************************/
    public RemoteScanData() {
    }

    /*****************************************************************
     * SharedPreferencesからRemoteScanパラメーターの初期値を生成するコンストラクタ
     * @param prefs
     * @param options
     * @param context
     ******************************************************************/
    public RemoteScanData(SharedPreferences prefs, RemoteScanOptions options, Context context) {
        // Any exception inside this block is caught and ignored. Fields assigned before the
        // failure keep their values, and later ones keep their initial empty string, 0 or false.
        // SharedPreferences getters throw ClassCastException when a key holds a value of another
        // type.
        try {
            // This is the read, check and default pattern used throughout: a stored key missing
            // from getCapableOptions() is replaced by the option's default key, so a saved value
            // is dropped once the options no longer include it.
            colorMode = prefs.getString(COLORMODE_KEY, options.getColorModeOption().getDefaultKey());
            if (!options.getColorModeOption().getCapableOptions().containsKey(colorMode)) {
                colorMode = options.getColorModeOption().getDefaultKey();
            }
            // specialMode is read second because the size, resolution, duplex, page splitting,
            // rotation, high compression and OCR steps below all branch on whether it is
            // "multi_crop".
            specialMode = prefs.getString(SPECIALMODE_KEY, options.getSpecialModeOption().getDefaultKey());
            if (!options.getSpecialModeOption().getCapableOptions().containsKey(specialMode)) {
                specialMode = options.getSpecialModeOption().getDefaultKey();
            }

            // 特殊読み取りの設定
            if ("multi_crop".equals(specialMode)) {
                // With "multi_crop" the stored original size is ignored and "auto" is used, which
                // also keeps originalSize from being "long" in the rotation, format and OCR checks
                // below.
                originalSize = "auto";
            } else {
                originalSize = prefs.getString(ORIGINALSIZE_KEY, options.getOriginalSizeOption().getDefaultKey());
                // The original size choices come from RemoteScanSession, which is given the
                // context, and not from options; the fallback still takes the default key from
                // options.
                if (!RemoteScanSession.getInstance().getOriginalSizeCapableOptions(context).containsKey(originalSize)) {
                    originalSize = options.getOriginalSizeOption().getDefaultKey();
                }
            }

            // The send size gets the same forcing; otherwise the stored value is checked against
            // the capable send sizes held by RemoteScanSession.
            if ("multi_crop".equals(specialMode)) {
                sendSize = "auto";
            } else {
                sendSize = prefs.getString(SENDSIZE_KEY, options.getSendSizeOption().getDefaultKey());
                if (!RemoteScanSession.getInstance().getSendSizeCapableOptions().containsKey(sendSize)) {
                    sendSize = options.getSendSizeOption().getDefaultKey();
                }
            }
            resolution = prefs.getString(RESOLUTION_KEY, options.getResolutionOption().getDefaultKey());
            if (!options.getResolutionOption().getCapableOptions().containsKey(resolution)) {
                resolution = options.getResolutionOption().getDefaultKey();
            }

            // "multi_crop"時、解像度600は使わず、600以外の最大解像度を使用
            if ("multi_crop".equals(specialMode)
                    && "600".equals(resolution)) {
                // Picks the numerically largest capable resolution key other than "600". The first
                // other key seeds maxResolution, and each later key replaces it when larger; for
                // example the keys "200", "600", "300" give "300". If "600" is the only key,
                // resolution becomes the empty string. A non-numeric key that reaches the
                // comparison makes Integer.parseInt throw, which ends loading through the catch.
                String maxResolution = "";
                for (Map.Entry<String, String> entry:options.getResolutionOption().getCapableOptions().entrySet()) {
                    if ("600".equals(entry.getKey())) {
                        continue;
                    }
                    // An empty maxResolution means no candidate has been taken yet, so the first
                    // one is stored without parsing.
                    if ("".equals(maxResolution)) {
                        maxResolution = entry.getKey();
                        continue;
                    }
                    if (Integer.parseInt(maxResolution) < Integer.parseInt(entry.getKey())) {
                        maxResolution = entry.getKey();
                    }
                }
                resolution = maxResolution;
            }

            // exposureLevel uses getDefaultValue and is stored as read; unlike the key-based
            // options, it is not checked against any range.
            exposureLevel = prefs.getInt(EXPOSURELEVEL_KEY, options.getExposureLevelOption().getDefaultValue());
            exposureMode = prefs.getString(EXPOSUREMODE_KEY, options.getExposureModeOption().getDefaultKey());
            if (!options.getExposureModeOption().getCapableOptions().containsKey(exposureMode)) {
                exposureMode = options.getExposureModeOption().getDefaultKey();
            }

            // Multi crop forces single-sided scanning and the default duplex direction; neither is
            // read from preferences in that case.
            if ("multi_crop".equals(specialMode)) {
                duplexMode = "simplex";
                duplexDir = options.getDuplexDirOption().getDefaultKey();
            } else {
                duplexMode = prefs.getString(DUPLEXMODE_KEY, options.getDuplexModeOption().getDefaultKey());
                if (!options.getDuplexModeOption().getCapableOptions().containsKey(duplexMode)) {
                    duplexMode = options.getDuplexModeOption().getDefaultKey();
                }

                duplexDir = prefs.getString(DUPLEXDIR_KEY, options.getDuplexDirOption().getDefaultKey());
                if (!options.getDuplexDirOption().getCapableOptions().containsKey(duplexDir)) {
                    duplexDir = options.getDuplexDirOption().getDefaultKey();
                }
            }

            // Multi crop always splits the output into one page per file, whatever is stored.
            if ("multi_crop".equals(specialMode)) {
                everyPageFile = true;
                pagesPerFile = 1;
            } else {
                pagesPerFile = prefs.getInt(PAGESPERFILE_KEY, options.getPagesPerFileOption().getDefaultValue());
                // When no everyPageFile flag is stored, it defaults to true exactly when
                // pagesPerFile is non-zero; for example a stored or default pagesPerFile of 0
                // gives false.
                everyPageFile = prefs.getBoolean(EVERYPAGEFILE_KEY, pagesPerFile != 0);
            }

            // Rotation is fixed to "rot_off" for multi crop and for the "long" original size,
            // which relies on originalSize having been set above.
            if ("multi_crop".equals(specialMode)
                    || "long".equals(originalSize)) {
                rotation = "rot_off";
            } else {
                rotation = prefs.getString(ROTATION_KEY, options.getRotationOption().getDefaultKey());
                if (!options.getRotationOption().getCapableOptions().containsKey(rotation)) {
                    rotation = options.getRotationOption().getDefaultKey();
                }
            }

            // fileFormat keeps the device-level key, which may be a variant such as
            // "encrypt_compact_pdf", while fileFormatColorUI below holds the grouped UI value. The
            // two are validated separately and not compared with each other.
            fileFormat = prefs.getString(FILEFORMAT_KEY, options.getFileFormatOption().getDefaultKey());
            if (!options.getFileFormatOption().getCapableOptions().containsKey(fileFormat)) {
                fileFormat = options.getFileFormatOption().getDefaultKey();
            }

            //カラーを考慮したファイル形式を判定
            String defaultFileFormat = convertFileFormatUI(options.getFileFormatOption().getDefaultKey());
            // The default device format is converted to its UI group, and getFileFormatColorUIList
            // reads the specialMode and originalSize fields, so this must run after both are
            // assigned.
            List<String> capableList = getFileFormatColorUIList(options);
            fileFormatColorUI = prefs.getString(FILEFORMATCOLORUI_KEY, defaultFileFormat);
            // The UI format falls back from the stored value to the default group, then to the
            // first list entry. For example, a stored "docx" while specialMode is "multi_crop" is
            // not listed, because Office formats are left out then.
            if (!capableList.contains(fileFormatColorUI)) {
                if (capableList.contains(defaultFileFormat)) {
                    fileFormatColorUI = defaultFileFormat;
                } else {
                    // get(0) throws IndexOutOfBoundsException when no known format is capable; the
                    // catch then ends loading, leaving fileFormatUI and every later field at its
                    // initial value.
                    fileFormatColorUI = capableList.get(0);
                }
            }
            //JPEG選択時はTIFFで初期化
            if ("jpeg".equals(fileFormatColorUI)) {
                // JPEG is the only UI format not copied as-is: it puts "tiff" into fileFormatUI,
                // while fileFormatColorUI keeps "jpeg".
                fileFormatUI = "tiff";
            } else {
                fileFormatUI = fileFormatColorUI;
            }

            // compressionUI is taken as stored, with "mmr" as the default and no capability check.
            compressionUI = prefs.getString(COMPRESSIONUI_KEY, "mmr");

            // マルチクロップ時、高圧縮は設定なし
            if ("multi_crop".equals(specialMode)) {
                // Multi crop never uses a high compression PDF type.
                highCompressionPdfTypeUI = "none";
            } else {
                // The stored type must appear in the list built from the fileFormatColorUI already
                // chosen. For example, "compact" stored while the format is now "tiff" becomes
                // "none", because for TIFF that list holds only "none".
                highCompressionPdfTypeUI = prefs.getString(HIGHCOMPRESSIONPDFTYPEUI_KEY, "none");
                List<String> highCompressionPdfTypeUIList = getHighCompressionPdfTypeList(options);
                if (!highCompressionPdfTypeUIList.contains(highCompressionPdfTypeUI)) {
                    highCompressionPdfTypeUI = "none";
                }
            }

            // The ratio is checked against the capable ratios plus "priority_black" where allowed,
            // which depends on the high compression type and format chosen above; an unsupported
            // stored ratio becomes "middle".
            compressionRatioUI = prefs.getString(COMPRESSIONRATIOUI_KEY, "middle");
            if (!getCompressionRatioMap(options).containsKey(compressionRatioUI)) {
                compressionRatioUI = "middle";
            }

            // formatColorUI is not validated. Its default is "monochrome" only when colorMode is
            // exactly "monochrome", and "color" for any other mode, including the empty string.
            formatColorUI = prefs.getString(FORMATCOLORUI_KEY,
                    "monochrome".equals(colorMode)
                    ? "monochrome"
                    : "color");

            // When no password is stored, this reads as the empty string.
            pdfPassword = prefs.getString(PDFPASSWORD_KEY, "");

            //暗号化は暗号化グループの表示時のみ有効
            if (isVisibleEncryptGroup(options)) {
                // isVisibleEncryptGroup reads fileFormatColorUI, highCompressionPdfTypeUI and
                // compressionRatioUI, all set above. When encryption is allowed, a missing stored
                // flag defaults to true if a password is saved and false if it is empty. When it
                // is not allowed, encryption is forced off whatever was stored.
                boolean isEinable = (pdfPassword.length() > 0);
                isEncrypt = prefs.getBoolean(ISENCRYPT_KEY, isEinable);
            } else {
                isEncrypt = false;
            }

            // TIFF・JPEGはOCR設定なし
            if ("tiff".equals(fileFormatColorUI)
                    || "jpeg".equals(fileFormatColorUI)) {
                // TIFF and JPEG have no OCR settings, so all OCR fields are cleared and the
                // constructor returns here. The OCR blocks are the last work in the try, so any
                // step added after them would also be skipped for these formats.
                useOCR = "";
                ocrLanguage = "";
                ocrOutputFont = "";
                correctImageRotation = "";
                extractFileName = "";
                ocrAccuracy = "";
                return;
            }

            // PDF/A-1a・Office形式の場合、ON固定
            if ("pdfa_1a".equals(fileFormatColorUI)
                    || "docx".equals(fileFormatColorUI)
                    || "xlsx".equals(fileFormatColorUI)
                    || "pptx".equals(fileFormatColorUI)) {
                // PDF/A-1a and the Office formats always have OCR on. These formats are never in
                // the capable list under multi crop or a long original, so only other formats
                // reach the next branch.
                useOCR = "true";
            } else if ("multi_crop".equals(specialMode)
                    || "long".equals(originalSize)) {
                // "multi_crop"時、OCR機能は利用不可にして画面設定不可
                useOCR = "false";
            } else {
                // Only in this branch is the stored OCR on/off choice used, checked against the
                // OCR option's capable keys.
                useOCR = prefs.getString(USEOCR_KEY, options.getUseOCROption().getDefaultKey());
                if (!options.getUseOCROption().getCapableOptions().containsKey(useOCR)) {
                    useOCR = options.getUseOCROption().getDefaultKey();
                }
            }

            // OCR設定値
            if ("multi_crop".equals(specialMode)
                    || "long".equals(originalSize)) {
                // "multi_crop"時、OCR機能は利用不可にして画面設定不可
                ocrLanguage = "";
                // The OCR detail fields are emptied together with the language, so nothing
                // OCR-related is kept for multi crop or long originals.
                ocrOutputFont = "";
                correctImageRotation = "";
                extractFileName = "";
                ocrAccuracy = "";
            } else {
                // The language is resolved before the font, because both the font default and its
                // capable set are looked up per language. A stored font that the resolved language
                // does not list falls back to that language's default font.
                ocrLanguage = prefs.getString(OCRLANGUAGE_KEY, options.getOCRLanguageOption().getDefaultKey());
                if (!options.getOCRLanguageOption().getCapableOptions().containsKey(ocrLanguage)) {
                    ocrLanguage = options.getOCRLanguageOption().getDefaultKey();
                }
                ocrOutputFont = prefs.getString(OCROUTPUTFONT_KEY, options.getOCROutputFontOption().getDefaultKeyByLang(ocrLanguage));
                if (!options.getOCROutputFontOption().getCapableOptionsByLang(ocrLanguage).containsKey(ocrOutputFont)) {
                    ocrOutputFont = options.getOCROutputFontOption().getDefaultKeyByLang(ocrLanguage);
                }
                // The remaining OCR settings use the same read, check and default pattern, with no
                // dependence on the language.
                correctImageRotation = prefs.getString(CORRECTIMAGEROTATION_KEY, options.getCorrectImageRotationOption().getDefaultKey());
                if (!options.getCorrectImageRotationOption().getCapableOptions().containsKey(correctImageRotation)) {
                    correctImageRotation = options.getCorrectImageRotationOption().getDefaultKey();
                }
                extractFileName = prefs.getString(EXTRACTFILENAME_KEY, options.getExtractFileNameOption().getDefaultKey());
                if (!options.getExtractFileNameOption().getCapableOptions().containsKey(extractFileName)) {
                    extractFileName = options.getExtractFileNameOption().getDefaultKey();
                }
                ocrAccuracy = prefs.getString(OCRACCURACY_KEY, options.getOCRAccuracyOption().getDefaultKey());
                if (!options.getOCRAccuracyOption().getCapableOptions().containsKey(ocrAccuracy)) {
                    ocrAccuracy = options.getOCRAccuracyOption().getDefaultKey();
                }
            }
        } catch (Exception e) {
            // 例外発生時は、それまでに設定した値のまま
        }
    }

    /**
     * ファイル形式の選択肢リストを取得
     *
     * @param options
     * @return
     */
    private List<String> getFileFormatColorUIList(RemoteScanOptions options) {
        // Builds the UI format list in a fixed order: pdf, pdfa_1a, pdfa, tiff, jpeg, docx, xlsx,
        // pptx. The order matters because the constructor falls back to the first entry. PDF/A-1a
        // and the three Office formats are left out when specialMode is "multi_crop" or
        // originalSize is "long", so both fields must be set before the call. The list is empty
        // when no known format is capable.
        final List<String> fileFormatList = new ArrayList<String>();
        if (isPdfSupport(options)) {
            fileFormatList.add("pdf");
        }
        // マルチクロップ時・長尺時は表示しない
        if (isPdfa1aSupport(options)
                && !"multi_crop".equals(specialMode)
                && !"long".equals(originalSize)) {
            fileFormatList.add("pdfa_1a");
        }
        if (isPdfaSupport(options)) {
            fileFormatList.add("pdfa");
        }
        if (isTiffSupport(options)) {
            fileFormatList.add("tiff");
        }
        if (isJpegSupport(options)) {
            fileFormatList.add("jpeg");
        }
        // マルチクロップ時・長尺時は表示しない
        if (isDocxSupport(options)
                && !"multi_crop".equals(specialMode)
                && !"long".equals(originalSize)) {
            fileFormatList.add("docx");
        }
        if (isXlsxSupport(options)
                && !"multi_crop".equals(specialMode)
                && !"long".equals(originalSize)) {
            fileFormatList.add("xlsx");
        }
        if (isPptxSupport(options)
                && !"multi_crop".equals(specialMode)
                && !"long".equals(originalSize)) {
            fileFormatList.add("pptx");
        }
        return fileFormatList;
    }

    /**
     * PDFがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPdfSupport(RemoteScanOptions options) {
        // Any of the eight plain, black-priority, encrypted or compact PDF variants counts as PDF
        // support; these are the same keys that convertFileFormatUI maps to "pdf".
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("pdf".equals(option)
                    || "priority_black_pdf".equals(option)
                    || "encrypt_pdf".equals(option)
                    || "encrypt_priority_black_pdf".equals(option)
                    || "compact_pdf".equals(option)
                    || "encrypt_compact_pdf".equals(option)
                    || "compact_pdf_ultra_fine".equals(option)
                    || "encrypt_compact_pdf_ultra_fine".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * PDF/A-1aがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPdfa1aSupport(RemoteScanOptions options) {
        // Any of the four PDF/A-1a variants counts; there are no encrypted PDF/A-1a keys in this
        // check.
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("pdfa_1a".equals(option)
                    || "priority_black_pdfa_1a".equals(option)
                    || "compact_pdfa_1a".equals(option)
                    || "compact_pdfa_1a_ultra_fine".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * PDF/Aがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPdfaSupport(RemoteScanOptions options) {
        // Any of the four PDF/A variants counts, matching the keys that convertFileFormatUI groups
        // under "pdfa".
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("pdfa".equals(option)
                    || "priority_black_pdfa".equals(option)
                    || "compact_pdfa".equals(option)
                    || "compact_pdfa_ultra_fine".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * TIFFがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isTiffSupport(RemoteScanOptions options) {
        // TIFF has a single key with no variants, so only an exact match counts.
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("tiff".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * JPEGがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isJpegSupport(RemoteScanOptions options) {
        // This is an exact single-key check, like the TIFF, DOCX, XLSX and PPTX checks.
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("jpeg".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Docxがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isDocxSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("docx".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Xlsxがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isXlsxSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("xlsx".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pptxがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPptxSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("pptx".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 暗号化グループ表示可否（サポートされているファイル形式か判定）
     *
     * @param options
     * @return
     */
    private boolean isVisibleEncryptGroup(RemoteScanOptions options) {

        // Encryption is offered only for the plain "pdf" UI format; every other format returns
        // false. Within PDF, the device must offer the matching encrypted key: "encrypt_pdf" with
        // no high compression and a ratio other than "priority_black",
        // "encrypt_priority_black_pdf" with "priority_black", "encrypt_compact_pdf" for "compact",
        // and the encrypted ultra fine key for "compact_ultra_fine". Any other high compression
        // value falls through to false.
        if ("pdf".equals(fileFormatColorUI)) {
            // 高圧縮以外
            if ("none".equals(highCompressionPdfTypeUI)
                    && !"priority_black".equals(compressionRatioUI)) {
                return isEncryptPdfSupport(options);
            // 黒優先
            } else if ("none".equals(highCompressionPdfTypeUI)
                    && "priority_black".equals(compressionRatioUI)){
                return isEncryptPriorityBlackPdfSupport(options);
            // 極小
            } else if ("compact".equals(highCompressionPdfTypeUI)) {
                return isEncryptCompactPdfSupport(options);
            // 極小 ultra fine
            } else if ("compact_ultra_fine".equals(highCompressionPdfTypeUI)) {
                return isEncryptCompactPdfUltraFineSupport(options);
            }
        }
        return false;
    }

    /**
     * ENCRYPT_PDFがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isEncryptPdfSupport(RemoteScanOptions options) {
        // Only the encrypted key itself counts; plain "pdf" support alone does not allow
        // encryption.
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("encrypt_pdf".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ENCRYPT_BWPDFがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isEncryptPriorityBlackPdfSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("encrypt_priority_black_pdf".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ENCRYPT_COMPACT_PDFがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isEncryptCompactPdfSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("encrypt_compact_pdf".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ENCRYPT_COMPACT_PDF_ULTRA_FINEがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isEncryptCompactPdfUltraFineSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("encrypt_compact_pdf_ultra_fine".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 高圧縮設定の選択肢リストを取得
     *
     * @param options
     * @return
     */
    private List<String> getHighCompressionPdfTypeList(RemoteScanOptions options) {
        // The list always contains "none", so the constructor's fallback to "none" is always a
        // listed value. "compact" and "compact_ultra_fine" are each added at most once, only for
        // the three PDF UI formats and only when the matching compact key is capable. For example,
        // "pdf" with only "encrypt_compact_pdf" capable gives ["none", "compact"].
        final List<String> highCompressionPdfTypeList = new ArrayList<String>();
        highCompressionPdfTypeList.add("none");
        if ("pdf".equals(fileFormatColorUI)
                && isPdfCompactSupport(options)) {
            highCompressionPdfTypeList.add("compact");
        } else if ("pdfa".equals(fileFormatColorUI)
                && isPdfaCompactSupport(options)) {
            highCompressionPdfTypeList.add("compact");
        } else if ("pdfa_1a".equals(fileFormatColorUI)
                && isPdfa1aCompactSupport(options)) {
            highCompressionPdfTypeList.add("compact");
        }

        if ("pdf".equals(fileFormatColorUI)
                && isPdfCompactUltraFineSupport(options)) {
            highCompressionPdfTypeList.add("compact_ultra_fine");
        } else if ("pdfa".equals(fileFormatColorUI)
                && isPdfaCompactUltraFineSupport(options)) {
            highCompressionPdfTypeList.add("compact_ultra_fine");
        } else if ("pdfa_1a".equals(fileFormatColorUI)
                && isPdfa1aCompactUltraFineSupport(options)) {
            highCompressionPdfTypeList.add("compact_ultra_fine");
        }

        return highCompressionPdfTypeList;
    }

    /**
     * COMPACT_PDFがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPdfCompactSupport(RemoteScanOptions options) {
        // Either the plain or the encrypted compact PDF key enables the "compact" choice for
        // "pdf".
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("compact_pdf".equals(option)
                    || "encrypt_compact_pdf".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * COMPACT_PDF_ULTRA_FINEがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPdfCompactUltraFineSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("compact_pdf_ultra_fine".equals(option)
                    || "encrypt_compact_pdf_ultra_fine".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * COMPACT_PDFAがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPdfaCompactSupport(RemoteScanOptions options) {
        // PDF/A has only a plain compact key to match here, with no encrypted form.
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("compact_pdfa".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * COMPACT_PDFA_ULTRA_FINEがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPdfaCompactUltraFineSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("compact_pdfa_ultra_fine".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * COMPACT_PDFA_1Aがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPdfa1aCompactSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("compact_pdfa_1a".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * COMPACT_PDFA_1A_ULTRA_FINEがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPdfa1aCompactUltraFineSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("compact_pdfa_1a_ultra_fine".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 「圧縮率」用Mapを取得
     *
     * @param options
     * @return
     */
    private Map<String, String> getCompressionRatioMap(RemoteScanOptions options) {
        // Starts from the capable compression ratios and adds "priority_black" when no high
        // compression type is chosen, the UI format is a PDF type whose black-priority variant is
        // capable, and specialMode is not "multi_crop". The value "dummy" is never read, because
        // the constructor checks only the key. The returned map is the one getCapableOptions()
        // gave, with the key added.
        final Map<String, String> compressionRatioMap = options.getCompressionRatioOption().getCapableOptions();
        if ("none".equals(highCompressionPdfTypeUI)) {
            if (("pdf".equals(fileFormatColorUI) && isPriorityBlackPdfSupport(options))
                || ("pdfa".equals(fileFormatColorUI) && isPriorityBlackPdfaSupport(options))
                || ("pdfa_1a".equals(fileFormatColorUI) && isPriorityBlackPdfa1aSupport(options))) {
                if (!"multi_crop".equals(specialMode)) {
                    compressionRatioMap.
                        put("priority_black",
                        "dummy");
                }
            }
        }
        return compressionRatioMap;
    }

    /**
     * PRIORITY_BLACK_PDFがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPriorityBlackPdfSupport(RemoteScanOptions options) {
        // The plain or the encrypted black-priority PDF key counts; for PDF/A and PDF/A-1a only a
        // plain black-priority key is checked.
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("priority_black_pdf".equals(option)
                    || "encrypt_priority_black_pdf".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * PRIORITY_BLACK_PDFAがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPriorityBlackPdfaSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("priority_black_pdfa".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * PRIORITY_BLACK_PDFA_1Aがサポートされているか判定
     *
     * @param options
     * @return
     */
    private boolean isPriorityBlackPdfa1aSupport(RemoteScanOptions options) {
        Map<String, String> capableOptions = options.getFileFormatOption().getCapableOptions();
        for (String option : capableOptions.keySet()) {
            if ("priority_black_pdfa_1a".equals(option)) {
                return true;
            }
        }
        return false;
    }

    /**
     * MFP用のFileFormatをUI用に変換
     *
     * @param value
     * @return
     */
    private String convertFileFormatUI(String value) {
        // Collapses device format keys into UI groups: every PDF variant gives "pdf", the PDF/A
        // variants give "pdfa", the PDF/A-1a variants give "pdfa_1a", and tiff, jpeg, docx, xlsx
        // and pptx map to themselves. For example, "compact_pdfa_1a_ultra_fine" gives "pdfa_1a".
        // Any other value, including null or the empty string, falls back to "pdf", since equals
        // on a literal returns false for null.
        if ("pdf".equals(value)
                || "priority_black_pdf".equals(value)
                || "encrypt_pdf".equals(value)
                || "encrypt_priority_black_pdf".equals(value)
                || "compact_pdf".equals(value)
                || "encrypt_compact_pdf".equals(value)
                || "compact_pdf_ultra_fine".equals(value)
                || "encrypt_compact_pdf_ultra_fine".equals(value)) {
            return "pdf";

        } else if ("pdfa".equals(value)
                || "priority_black_pdfa".equals(value)
                || "compact_pdfa".equals(value)
                || "compact_pdfa_ultra_fine".equals(value)) {
            return "pdfa";

        } else if ("pdfa_1a".equals(value)
                || "priority_black_pdfa_1a".equals(value)
                || "compact_pdfa_1a".equals(value)
                || "compact_pdfa_1a_ultra_fine".equals(value)) {
            return "pdfa_1a";

        } else if ("tiff".equals(value)) {
            return "tiff";

        } else if ("jpeg".equals(value)) {
            return "jpeg";

        } else if ("docx".equals(value)) {
            return "docx";

        } else if ("xlsx".equals(value)) {
            return "xlsx";

        } else if ("pptx".equals(value)) {
            return "pptx";
        }

        return "pdf";
    }

    public String getColorMode() {
        return colorMode;
    }

    /**
     * Changing colorMode here does not update formatColorUI, whose default was derived from
     * colorMode only when loading.
     */
    public void setColorMode(String color) {
        colorMode = color;
    }

    public String getOriginalSize() {
        return originalSize;
    }

    public void setOriginalSize(String size) {
        originalSize = size;
    }

    public String getSendSize() {
        return sendSize;
    }

    public void setSendSize(String size) {
        sendSize = size;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public int getExposureLevel() {
        return exposureLevel;
    }

    public void setExposureLevel(int exposurelevel) {
        this.exposureLevel = exposurelevel;
    }

    public String getExposureMode() {
        return exposureMode;
    }

    public void setExposureMode(String exposureMode) {
        this.exposureMode = exposureMode;
    }

    public String getDuplexMode() {
        return duplexMode;
    }

    public void setDuplexMode(String duplexMode) {
        this.duplexMode = duplexMode;
    }

    public String getDuplexDir() {
        return duplexDir;
    }

    public void setDuplexDir(String duplexDir) {
        this.duplexDir = duplexDir;
    }

    public String getSpecialMode() {
        return specialMode;
    }

    /**
     * This only stores the value. The multi crop rules (auto sizes, simplex, one page per file, no
     * rotation, no high compression, OCR off) are applied only by the preference constructor, so
     * callers must keep the related fields consistent.
     */
    public void setSpecialMode(String specialMode) {
        this.specialMode = specialMode;
    }

    public int getPagesPerFile() {
        return pagesPerFile;
    }

    public void setPagesPerFile(int pagesPerFile) {
        this.pagesPerFile = pagesPerFile;
    }

    public boolean getEveryPageFile() {
        return everyPageFile;
    }

    public void setEveryPageFile(boolean isPerFile) {
        everyPageFile = isPerFile;
    }

    public String getRotation() {
        return rotation;
    }

    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    public String getPdfPassword() {
        return pdfPassword;
    }

    /**
     * This does not change isEncrypt; the password length only sets the encryption default in the
     * constructor when no flag is stored.
     */
    public void setPdfPassword(String pdfPassword) {
        this.pdfPassword = pdfPassword;
    }

    public boolean getIsEncrypt() {
        return isEncrypt;
    }

    public void setIsEncrypt(boolean isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    /**
     * fileFormat, fileFormatColorUI and fileFormatUI are independent fields, and setting one does
     * not update the others.
     */
    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public String getCompressionUI() {
        return compressionUI;
    }

    public void setCompressionUI(String compressionUI) {
        this.compressionUI = compressionUI;
    }

    public String getCompressionRatioUI() {
        return compressionRatioUI;
    }

    public void setCompressionRatioUI(String compressionRatioUI) {
        this.compressionRatioUI = compressionRatioUI;
    }

    public String getFileFormatColorUI() {
        return fileFormatColorUI;
    }

    public void setFileFormatColorUI(String fileFormatColorUI) {
        this.fileFormatColorUI = fileFormatColorUI;
    }

    public String getFileFormatUI() {
        return fileFormatUI;
    }

    public void setFileFormatUI(String fileFormatUI) {
        this.fileFormatUI = fileFormatUI;
    }

    public String getHighCompressionPdfTypeUI() {
        return highCompressionPdfTypeUI;
    }

    public void setHighCompressionPdfTypeUI(String highCompressionPdfTypeUI) {
        this.highCompressionPdfTypeUI = highCompressionPdfTypeUI;
    }

    public String getFormatColorUI() {
        return formatColorUI;
    }

    public void setFormatColorUI(String formatColorUI) {
        this.formatColorUI = formatColorUI;
    }

    /**
     * This returns a string: compare it with "true" instead of treating it as a boolean, and
     * expect the empty string for TIFF and JPEG.
     */
    public String getUseOCR() {
        return useOCR;
    }

    public void setUseOCR(String useOCR) {
        this.useOCR = useOCR;
    }

    public String getOCRLanguage() {
        return ocrLanguage;
    }

    /**
     * The output font is checked per language only when loading, so changing the language here
     * leaves ocrOutputFont unchanged.
     */
    public void setOCRLanguage(String ocrLanguage) {
        this.ocrLanguage = ocrLanguage;
    }

    public String getOCROutputFont() {
        return ocrOutputFont;
    }

    public void setOCROutputFont(String ocrOutputFont) {
        this.ocrOutputFont = ocrOutputFont;
    }

    public String getCorrectImageRotation() {
        return correctImageRotation;
    }

    public void setCorrectImageRotation(String correctImageRotation) {
        this.correctImageRotation = correctImageRotation;
    }

    public String getExtractFileName() {
        return extractFileName;
    }

    public void setExtractFileName(String extractFileName) {
        this.extractFileName = extractFileName;
    }

    public String getOCRAccuracy() {
        return ocrAccuracy;
    }

    public void setOCRAccuracy(String ocrAccuracy) {
        this.ocrAccuracy = ocrAccuracy;
    }

    /*****************************************************************
     * スキャンパラメータをSharedPreferencesに設定
     ******************************************************************/
    public void setRemoteScanData(SharedPreferences prefs) {
        // Writes every field in one editor, including the values forced by multi crop and the
        // empty OCR fields, and commit() writes synchronously. The values are validated again the
        // next time the preference constructor loads them.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(COLORMODE_KEY, colorMode);
        edit.putString(ORIGINALSIZE_KEY, originalSize);
        edit.putString(SENDSIZE_KEY, sendSize);
        edit.putString(RESOLUTION_KEY, resolution);
        edit.putInt(EXPOSURELEVEL_KEY, exposureLevel);
        edit.putString(EXPOSUREMODE_KEY, exposureMode);
        edit.putString(DUPLEXMODE_KEY, duplexMode);
        edit.putString(DUPLEXDIR_KEY, duplexDir);
        edit.putString(SPECIALMODE_KEY, specialMode);
        edit.putInt(PAGESPERFILE_KEY, pagesPerFile);
        edit.putBoolean(EVERYPAGEFILE_KEY, everyPageFile);
        edit.putString(ROTATION_KEY, rotation);
        edit.putString(PDFPASSWORD_KEY, pdfPassword);
        edit.putBoolean(ISENCRYPT_KEY, isEncrypt);
        edit.putString(FILEFORMAT_KEY, fileFormat);
        edit.putString(COMPRESSIONUI_KEY, compressionUI);
        edit.putString(COMPRESSIONRATIOUI_KEY, compressionRatioUI);
        edit.putString(FILEFORMATCOLORUI_KEY, fileFormatColorUI);
        edit.putString(FILEFORMATUI_KEY, fileFormatUI);
        edit.putString(HIGHCOMPRESSIONPDFTYPEUI_KEY, highCompressionPdfTypeUI);
        edit.putString(FORMATCOLORUI_KEY, formatColorUI);
        edit.putString(USEOCR_KEY, useOCR);
        edit.putString(OCRLANGUAGE_KEY, ocrLanguage);
        edit.putString(OCROUTPUTFONT_KEY, ocrOutputFont);
        edit.putString(CORRECTIMAGEROTATION_KEY, correctImageRotation);
        edit.putString(EXTRACTFILENAME_KEY, extractFileName);
        edit.putString(OCRACCURACY_KEY, ocrAccuracy);
        edit.commit();
    }

    /*****************************************************************
     * スキャンパラメータをSharedPreferencesからリセット
     ******************************************************************/
    public void resetRemoteScanData(SharedPreferences prefs) {
        // Removes the same keys that setRemoteScanData writes, in one commit, so the next
        // preference constructor uses the option defaults. The fields of this instance are left
        // unchanged.
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(COLORMODE_KEY);
        edit.remove(ORIGINALSIZE_KEY);
        edit.remove(SENDSIZE_KEY);
        edit.remove(RESOLUTION_KEY);
        edit.remove(EXPOSURELEVEL_KEY);
        edit.remove(EXPOSUREMODE_KEY);
        edit.remove(DUPLEXMODE_KEY);
        edit.remove(DUPLEXDIR_KEY);
        edit.remove(SPECIALMODE_KEY);
        edit.remove(PAGESPERFILE_KEY);
        edit.remove(EVERYPAGEFILE_KEY);
        edit.remove(ROTATION_KEY);
        edit.remove(PDFPASSWORD_KEY);
        edit.remove(ISENCRYPT_KEY);
        edit.remove(FILEFORMAT_KEY);
        edit.remove(COMPRESSIONUI_KEY);
        edit.remove(COMPRESSIONRATIOUI_KEY);
        edit.remove(FILEFORMATCOLORUI_KEY);
        edit.remove(FILEFORMATUI_KEY);
        edit.remove(HIGHCOMPRESSIONPDFTYPEUI_KEY);
        edit.remove(FORMATCOLORUI_KEY);
        edit.remove(USEOCR_KEY);
        edit.remove(OCRLANGUAGE_KEY);
        edit.remove(OCROUTPUTFONT_KEY);
        edit.remove(CORRECTIMAGEROTATION_KEY);
        edit.remove(EXTRACTFILENAME_KEY);
        edit.remove(OCRACCURACY_KEY);
        edit.commit();
    }

}

/*
 * Lists the 24 output file formats a remote scan can request: plain, PDF/A, encrypted, compact and
 * priority-black PDF variants, plus TIFF, JPEG, XPS, RTF, TXT and Office formats. Unlike the other
 * list options, no label is taken from string resources. Each display value is the same literal as
 * its key, so the entries show untranslated. "pdf" is the default key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

/**
 * FileFormat
 *
 * OptionData
 *
 */
public class FileFormatOption extends RemoteScanListTypeOptions{
    public FileFormatOption(Context context){
        super(context);
        }

    /**
     * fullKeys and fullValues are two separate arrays of 24 strings whose entries match one for
     * one. For example, index 3 is "encrypt_pdf" in both and index 13 is "compact_pdf_ultra_fine"
     * in both. A new format has to be added at the same position in both arrays, or the pairing
     * shifts for every later entry. The context parameter is not used here.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"pdf",
                                "pdfa",
                                "pdfa_1a",
                                "encrypt_pdf",
                                "tiff",
                                "jpeg",
                                "xps",
                                "rtf",
                                "txt",
                                "docx",
                                "xlsx",
                                "pptx",
                                "compact_pdf",
                                "compact_pdf_ultra_fine",
                                "compact_pdfa",
                                "compact_pdfa_ultra_fine",
                                "compact_pdfa_1a",
                                "compact_pdfa_1a_ultra_fine",
                                "encrypt_compact_pdf",
                                "encrypt_compact_pdf_ultra_fine",
                                "priority_black_pdf",
                                "priority_black_pdfa",
                                "priority_black_pdfa_1a",
                                "encrypt_priority_black_pdf" };
        // These values are literal copies of the keys rather than localized text, so what is shown
        // is the request key itself. The default "pdf" is the first entry in both arrays.
        fullValues = new String[] {"pdf",
                                "pdfa",
                                "pdfa_1a",
                                "encrypt_pdf",
                                "tiff",
                                "jpeg",
                                "xps",
                                "rtf",
                                "txt",
                                "docx",
                                "xlsx",
                                "pptx",
                                "compact_pdf",
                                "compact_pdf_ultra_fine",
                                "compact_pdfa",
                                "compact_pdfa_ultra_fine",
                                "compact_pdfa_1a",
                                "compact_pdfa_1a_ultra_fine",
                                "encrypt_compact_pdf",
                                "encrypt_compact_pdf_ultra_fine",
                                "priority_black_pdf",
                                "priority_black_pdfa",
                                "priority_black_pdfa_1a",
                                "encrypt_priority_black_pdf" };
        defaultKey = "pdf";
    }
}

/*
 * Lists the 23 OCR languages a remote scan can request. The keys are short language tags such as
 * "ja", "en" and "zh_tw", and each is paired by position with a localized label from string
 * resources. The default key is "en", which is the second entry, not the first.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * OCRLanguage
 *
 * OptionData
 *
 */

public class OCRLanguageOption  extends RemoteScanListTypeOptions{

    public OCRLanguageOption(Context context){
        super(context);
        }

    /**
     * The key and label arrays each have 23 entries in matching order. For example, index 7 pairs
     * "ca_es" with R.string.OCRLanguage_ca_es, and index 22 pairs "ko" with
     * R.string.OCRLanguage_ko. Adding a language means inserting its key and its label at the same
     * position in both arrays, or every later label shifts onto the wrong key. The labels are
     * looked up each time this runs, so they follow the current locale.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"ja",
                                "en",
                                "de",
                                "fr",
                                "es",
                                "it",
                                "nl",
                                "ca_es",
                                "sv",
                                "no",
                                "fi",
                                "da",
                                "cs",
                                "pl",
                                "hu",
                                "el",
                                "ru",
                                "pt",
                                "tr",
                                "sk",
                                "zh_cn",
                                "zh_tw",
                                "ko" };
        fullValues = new String[] {
                context.getString(R.string.OCRLanguage_ja),
                context.getString(R.string.OCRLanguage_en),
                context.getString(R.string.OCRLanguage_de),
                context.getString(R.string.OCRLanguage_fr),
                context.getString(R.string.OCRLanguage_es),
                context.getString(R.string.OCRLanguage_it),
                context.getString(R.string.OCRLanguage_nl),
                context.getString(R.string.OCRLanguage_ca_es),
                context.getString(R.string.OCRLanguage_sv),
                context.getString(R.string.OCRLanguage_no),
                context.getString(R.string.OCRLanguage_fi),
                context.getString(R.string.OCRLanguage_da),
                context.getString(R.string.OCRLanguage_cs),
                context.getString(R.string.OCRLanguage_pl),
                context.getString(R.string.OCRLanguage_hu),
                context.getString(R.string.OCRLanguage_el),
                context.getString(R.string.OCRLanguage_ru),
                context.getString(R.string.OCRLanguage_pt),
                context.getString(R.string.OCRLanguage_tr),
                context.getString(R.string.OCRLanguage_sk),
                context.getString(R.string.OCRLanguage_zh_cn),
                context.getString(R.string.OCRLanguage_zh_tw),
                context.getString(R.string.OCRLanguage_ko)
        };
        // The default is "en" rather than the first-listed "ja", so the default does not depend on
        // list order.
        defaultKey = "en";
    }
}

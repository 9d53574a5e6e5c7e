/*
 * Lists two OCR accuracy choices, "auto" and "priority_text", each paired by position with a
 * localized label, and defaults to "auto".
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * OCRAccuracy
 *
 * OptionData
 *
 */

public class OCRAccuracyOption extends RemoteScanListTypeOptions{

    public OCRAccuracyOption(Context context){
        super(context);
        }

    /**
     * The two keys are fixed literals and the two labels come from string resources in the same
     * order. "auto" is both the default and the first entry.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"auto",
                                "priority_text"};
        fullValues = new String[] {
                context.getString(R.string.OCRAccuracy_auto),
                context.getString(R.string.OCRAccuracy_priority_text)
        };
        defaultKey = "auto";
    }
}

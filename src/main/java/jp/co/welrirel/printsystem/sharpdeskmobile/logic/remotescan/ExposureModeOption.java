/*
 * Lists six exposure-mode choices for a remote scan, from "text" to "map", each paired by position
 * with a localized label from string resources. "text" is the default key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * ExposureMode
 *
 * OptionData
 *
 */
public class ExposureModeOption  extends RemoteScanListTypeOptions{
    public ExposureModeOption(Context context){
        super(context);
        }

    /**
     * The six keys and six resource labels are in matching order, so index 2 pairs "print_photo"
     * with its label. Inserting a mode means adding it at the same position in both arrays. The
     * default "text" is the first entry.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"text",
                                "text_print_photo",
                                "print_photo",
                                "text_photo",
                                "photo",
                                "map" };
        fullValues = new String[] {
                context.getString(R.string.ExposureMode_text),
                context.getString(R.string.ExposureMode_text_print_photo),
                context.getString(R.string.ExposureMode_print_photo),
                context.getString(R.string.ExposureMode_text_photo),
                context.getString(R.string.ExposureMode_photo),
                context.getString(R.string.ExposureMode_map) };
        defaultKey = "text";
    }
}

/*
 * Defines the four colour-mode choices for a remote scan, "auto", "fullcolor", "grayscale" and
 * "monochrome". Each key is paired by position with a localized label, and "auto" is the default
 * key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * ColorMode
 *
 * Option Information
 *
 */
public class ColorModeOption extends RemoteScanListTypeOptions{

    public ColorModeOption(Context context){
        super(context);
        }

    /**
     * The keys are fixed literals and only the labels come from string resources, so the labels
     * follow the locale and the keys do not. Entry i of fullValues labels entry i of fullKeys, so
     * both arrays must be edited together.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"auto",
                                "fullcolor",
                                "grayscale",
                                "monochrome" };
        fullValues = new String[] {
                context.getString(R.string.RemoteScan_ColorMode_auto),
                context.getString(R.string.RemoteScan_ColorMode_fullcolor),
                context.getString(R.string.RemoteScan_ColorMode_grayscale),
                context.getString(R.string.RemoteScan_ColorMode_monochrome)
        };
        defaultKey = "auto";
    }
}

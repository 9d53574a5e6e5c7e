/*
 * Lists the simplex and duplex scan choices, each with a localized label paired by position, and
 * uses "simplex" as the default key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * DuplexMode
 *
 * OptionData
 *
 */
public class DuplexModeOption  extends RemoteScanListTypeOptions{
    public DuplexModeOption(Context context){
        super(context);
        }

    /**
     * The keys are fixed literals and only the labels come from string resources, so the labels
     * change with the locale while the keys stay the same.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"simplex",
                                "duplex" };
        fullValues = new String[] {
                context.getString(R.string.DuplexMode_simplex),
                context.getString(R.string.DuplexMode_duplex) };
        defaultKey = "simplex";
    }
}

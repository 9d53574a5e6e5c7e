/*
 * Lists three compression-ratio choices, low, middle and high, each paired by position with a
 * localized label, and defaults to "low".
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * CompressionRatio
 *
 * OptionData
 *
 */
public class CompressionRatioOption extends RemoteScanListTypeOptions{

    public CompressionRatioOption(Context context){
        super(context);
        }

    /**
     * Labels are read through the given context each time this runs, so they follow the current
     * locale while the keys stay fixed. The two arrays must keep the same order.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"low",
                                "middle",
                                "high" };
        fullValues = new String[] {
                context.getString(R.string.CompressionRatio_low),
                context.getString(R.string.CompressionRatio_middle),
                context.getString(R.string.CompressionRatio_high) };
        defaultKey = "low";
    }
}

/*
 * Lists the two duplex-direction choices, "book" and "tablet", with localized labels paired by
 * position and "book" as the default key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * DuplexDir
 *
 * OptionData
 *
 */
public class DuplexDirOption  extends RemoteScanListTypeOptions{
    public DuplexDirOption(Context context){
        super(context);
        }

    /**
     * Both arrays hold two entries in matching order, so index 0 is book and index 1 is tablet.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"book",
                                "tablet" };
        fullValues = new String[] {
                context.getString(R.string.DuplexDir_book),
                context.getString(R.string.DuplexDir_tablet) };
        defaultKey = "book";
    }
}

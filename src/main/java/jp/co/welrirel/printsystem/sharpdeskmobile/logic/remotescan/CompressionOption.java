/*
 * Lists the compression choices for a remote scan, pairing each request key with a label by
 * position and choosing "jpeg" as the default key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * Compression
 *
 * OptionData
 *
 */
public class CompressionOption extends RemoteScanListTypeOptions{

    public CompressionOption(Context context){
        super(context);
        }

    /**
     * The "jpeg" entry is also the default, and it is paired with an empty string instead of a
     * localized resource label. The other three labels come from string resources.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"none",
                                "mh",
                                "mmr",
                                "jpeg" };
        fullValues = new String[] {
                context.getString(R.string.Compression_none),
                context.getString(R.string.Compression_mh),
                context.getString(R.string.Compression_mmr),
                "" };
        defaultKey = "jpeg";
    }
}

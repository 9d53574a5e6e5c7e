/*
 * Lists the three FTP URL types, plain "ftp" and the implicit and explicit "ftps" variants, with
 * "ftp" as the default key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

/**
 * FtpUrlType
 *
 * OptionData
 *
 */
public class FtpUrlTypeOption  extends RemoteScanListTypeOptions{

    public FtpUrlTypeOption(Context context){
        super(context);
        }

    /**
     * All three keys are paired with empty strings, so no display text comes from this option. The
     * context parameter is not used.
     */
    @Override
    protected void setFullValues(Context context){
        fullKeys = new String[]{"ftp",
                                "ftps_implicit",
                                "ftps_explicit" };
        fullValues = new String[] {
                "",
                "",
                ""
        };
        defaultKey = "ftp";
    }
}

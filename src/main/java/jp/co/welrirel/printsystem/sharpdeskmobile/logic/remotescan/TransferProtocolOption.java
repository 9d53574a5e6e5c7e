package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

public class TransferProtocolOption extends RemoteScanListTypeOptions {

    /**
     * @param c Context
     */
    public TransferProtocolOption(Context c) {
        super(c);
    }

    /**
     * Sets all keys of this option; the display values are empty.
     * @param c Context
     */
    @Override
    protected void setFullValues(Context c) {
        fullKeys = new String[] { "ftp", "http", "smb" };
        fullValues = new String[] { "", "", "" };
        defaultKey = "ftp";
    }

}

/*
 * A two-choice list option whose keys and labels are the literal strings "false" and "true"; its
 * default resolves as a string, with "false" used only if the MFP reports it as capable.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

public class RemoteScanBoolTypeOptions extends RemoteScanListTypeOptions {

    public RemoteScanBoolTypeOptions(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] {
                "false",
                "true"};
        
        fullValues = new String[] {
                "false",
                "true"};
        
        defaultKey = "false";
    }
}

/*
 * Offers three original-source choices with default "auto", subject to the keys the MFP reports.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

public class OriginalSourceOption extends RemoteScanListTypeOptions {

    public OriginalSourceOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        fullKeys = new String[] {
                "auto", 
                "feeder", 
                "platen"};
        
        // Labels are fixed Japanese literals rather than string resources, so they do not follow
        // the device locale.
        fullValues = new String[] {
                "自動", 
                "原稿送り装置", 
                "原稿台"};
        
        defaultKey = "auto";
    }
}

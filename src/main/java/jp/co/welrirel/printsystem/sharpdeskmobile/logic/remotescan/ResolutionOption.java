/*
 * Defines six resolution choices with localized labels and "200" as the catalogue default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class ResolutionOption extends RemoteScanListTypeOptions {
    public ResolutionOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        // Numeric strings in ascending order, which getCapableOptions keeps as the display order;
        // the keys the MFP reports must match these exactly.
        fullKeys = new String[] {
        "100",
        "150",
        "200",
        "300",
        "400",
        "600"};

        fullValues = new String[] {
        context.getString(R.string.RemoteScan_Resolution_100),
        context.getString(R.string.RemoteScan_Resolution_150),
        context.getString(R.string.RemoteScan_Resolution_200),
        context.getString(R.string.RemoteScan_Resolution_300),
        context.getString(R.string.RemoteScan_Resolution_400),
        context.getString(R.string.RemoteScan_Resolution_600)};

        // "200" applies only when the MFP reports it as capable and sends no capable default of
        // its own.
        defaultKey = "200";
    }
}

/*
 * Supplies the send-size choices for a remote scan as two parallel arrays, internal keys and
 * localized display strings, plus the key chosen by default. The constructor passes the Context to
 * the parent class. This override fills the inherited arrays from string resources.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class SendSizeOption extends RemoteScanListTypeOptions {

    /**
     * @param c
     *            Context
     */
    public SendSizeOption(Context c) {
        super(c);
    }

    /**
     * Sets all keys and display values of this option.
     * 
     * @param c
     *            Context
     */
    @Override
    protected void setFullValues(Context c) {
        // Keys and display values are matched by index, so both arrays need the same order and
        // length, 23 entries each; for example, index 3 pairs "a4_r" with SendSize_a4_r.
        fullKeys = new String[] { "auto", "a3", "a4", "a4_r", "a5", "a5_r", "a6", "a6_r", "b4", "b5", "b5_r", "ledger",
            "letter", "letter_r", "8_1/2x13_2/5", "legal", "invoice", "invoice_r", "foolscap", "8k", "16k", "16k_r",
            "8_1/2x13_1/2" };
        fullValues = new String[] { c.getString(R.string.SendSize_auto), c.getString(R.string.SendSize_a3),
            c.getString(R.string.SendSize_a4), c.getString(R.string.SendSize_a4_r),
            c.getString(R.string.SendSize_a5), c.getString(R.string.SendSize_a5_r),
            c.getString(R.string.SendSize_a6), c.getString(R.string.SendSize_a6_r),
            c.getString(R.string.SendSize_b4), c.getString(R.string.SendSize_b5),
            c.getString(R.string.SendSize_b5_r), c.getString(R.string.SendSize_ledger),
            c.getString(R.string.SendSize_letter), c.getString(R.string.SendSize_letter_r),
            c.getString(R.string.SendSize_8_1_2x13_2_5), c.getString(R.string.SendSize_legal),
            c.getString(R.string.SendSize_invoice), c.getString(R.string.SendSize_invoice_r),
            c.getString(R.string.SendSize_foolscap), c.getString(R.string.SendSize_8k),
            c.getString(R.string.SendSize_16k), c.getString(R.string.SendSize_16k_r),
            c.getString(R.string.SendSize_8_1_2x13_1_2),

        };
        // The default, "auto", is also the first entry of fullKeys.
        defaultKey = "auto";
    }
}

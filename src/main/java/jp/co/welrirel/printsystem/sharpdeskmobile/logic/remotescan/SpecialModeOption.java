package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class SpecialModeOption extends RemoteScanListTypeOptions {

	/**
	 * @param c Context
	 */
	public SpecialModeOption(Context c) {
		super(c);
	}

	/**
	 * Sets all keys and display values of this option.
	 * @param c Context
	 */
	@Override
	protected void setFullValues(Context c) {
		fullKeys = new String[]{"none", "blank_page_skip", "blank_and_back_shadow_skip", "multi_crop"};
		fullValues = new String[] {
			c.getString(R.string.SpecialMode_none),
			c.getString(R.string.SpecialMode_blank_page_skip),
			c.getString(R.string.SpecialMode_blank_and_back_shadow_skip),
			c.getString(R.string.SpecialMode_multi_crop),

		};
		defaultKey = "none";
	}
}

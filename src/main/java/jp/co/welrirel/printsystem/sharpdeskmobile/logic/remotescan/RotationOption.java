package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class RotationOption extends RemoteScanListTypeOptions {

	/**
	 * @param c Context
	 */
	public RotationOption(Context c) {
		super(c);
	}

	/**
	 * Sets all keys and display values of this option.
	 * @param c Context
	 */
	@Override
	protected void setFullValues(Context c) {
		fullKeys = new String[]{"rot_off", "rot_90"};
		fullValues = new String[] {
			c.getString(R.string.Rotation_rot_off),
			c.getString(R.string.Rotation_rot_90),
		};
		defaultKey = "rot_off";
	}
	
}

/*
 * Holds one folder row's name, icon and tag, built by the move screen and drawn by the adapter.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.graphics.drawable.Drawable;

class MoveFilerBindData {

	final String tag;
	final String text;

	final Drawable icon;

	public MoveFilerBindData(final String text, final Drawable icon, final String tag) {

		this.text = text;
		this.icon = icon;
		this.tag = tag;
	}
}

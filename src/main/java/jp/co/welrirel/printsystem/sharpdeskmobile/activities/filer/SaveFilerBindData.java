/*
 * Holds one listed directory's name, icon and tag, all final, for SaveFilerListAdapter to bind
 * into a row.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.graphics.drawable.Drawable;

/**
 * ファイラー一覧のバインドデータ
 *

 */
class SaveFilerBindData {

	public SaveFilerBindData(String text, Drawable icon, String tag) {
		this.text = text;
		this.icon = icon;
		this.tag = tag;
	}

	/** テキスト */
	final String text;

	/** アイコン */
	final Drawable icon;

	/** タグ */
	final String tag;
}

/*
 * Holds the label and icon that ItemListAdapter puts into one list row. Both fields are final.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.graphics.drawable.Drawable;

/**
 * カスタムリスト作成時に用いるデータクラス
 * ListItemの内部要素を保持する
 * 
 * 
 */
public class BindData {
	final String text;
	final Drawable icon;

	public BindData(String text, Drawable icon) {
		this.text = text;
		this.icon = icon;
	}
}

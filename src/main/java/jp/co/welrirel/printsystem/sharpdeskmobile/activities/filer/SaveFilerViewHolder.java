package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * ファイラーのリストアイテムビューホルダクラス
 *
 */
class SaveFilerViewHolder {
	/** アイコンコントロール */
	ImageView imageView;

	/** テキストビューコントロール */
	TextView textView;
}

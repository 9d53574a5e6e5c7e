/*
 * Caches the inbox row's child views for InboxListAdapter; txtDispButtonView is filled on each
 * bind rather than at inflation.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 
 * メールボックスのViewHolder実装。
 * 
 */
class InboxViewHolder {
	TextView fromNameView;
	TextView sendDateView;
	TextView subjectNameView;
	TextView txtDispButtonView;
	ImageView imageView;
	ImageView groupimageView;
	TextView groupTitleView;
}

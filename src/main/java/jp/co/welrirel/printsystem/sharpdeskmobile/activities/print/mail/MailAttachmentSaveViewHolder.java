/*
 * Child views of a checkable attachment cell, kept as the view tag by
 * MailAttachmentSaveListAdapter to skip repeated lookups.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * <PRE>
 * メール添付ファイルのViewHolder実装。
 * </PRE>
 */
class MailAttachmentSaveViewHolder {
	TextView textView;
	ImageView imageView;
	CheckBox checkBox;
}

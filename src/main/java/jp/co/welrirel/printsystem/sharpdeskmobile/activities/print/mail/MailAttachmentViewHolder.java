/*
 * Icon and title views of an attachment cell, cached as the view tag by MailAttachmentListAdapter.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * <PRE>
 * メール添付ファイルのViewHolder実装。
 * </PRE>
 */
class MailAttachmentViewHolder {
	TextView textView;
	ImageView imageView;
}

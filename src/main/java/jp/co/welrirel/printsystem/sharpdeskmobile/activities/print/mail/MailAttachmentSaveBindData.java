/*
 * Row data for MailAttachmentSaveListAdapter; unlike the other fields, isChecked is mutable,
 * starts false and is written by the row's checkbox listener.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

/**
 * <PRE>
 * メール添付ファイルのデータバインドデータ。
 * </PRE>
 */
class MailAttachmentSaveBindData {

	final String realFilesDir;
	final String cacheFilesDir;
	boolean isChecked;
	final String tag;

	public MailAttachmentSaveBindData(String realFilesDir, String cacheFilesDir, String tag) {

		this.realFilesDir = realFilesDir;
		this.cacheFilesDir = cacheFilesDir;
		this.isChecked = false;
		this.tag = tag;
	}
}

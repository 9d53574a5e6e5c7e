/*
 * Row data for MailAttachmentListAdapter: a real file path for the name and icon, a cache
 * directory that locates the thumbnail, and a title tag.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

/**
 * <PRE>
 * メール添付ファイルのデータバインドデータ。
 * </PRE>
 */
class MailAttachmentBindData {

	final String realFilesDir;
	final String cacheFilesDir;
	final String tag;

	public MailAttachmentBindData(String realFilesDir, String cacheFilesDir, String tag) {

		this.realFilesDir = realFilesDir;
		this.cacheFilesDir = cacheFilesDir;
		this.tag = tag;
	}
}

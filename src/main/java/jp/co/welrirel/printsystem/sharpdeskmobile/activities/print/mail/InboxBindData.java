/*
 * Holds one fixed row of the mailbox list for InboxListAdapter; a non-null groupTitle marks the
 * row as a disabled header, and a non-empty dispButton turns it into a paging button that reads
 * ins for its page numbers.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import java.util.Date;

/**
 * <PRE>
 * メールボックスのデータバインドデータ。
 * </PRE>
 */
class InboxBindData {

	final String fromName;
	final Date sendDate;
	final String subjectName;
	final int count;
	final String groupTitle;
	final String dispButton;
	final ReceiveMailWrapper ins;

	public InboxBindData(String fromName, Date sendDate, String subjectName,
			int count, String groupTitle, String dispButton,
			ReceiveMailWrapper inst) {
		this.fromName = fromName;
		this.sendDate = sendDate;
		this.subjectName = subjectName;
		this.count = count;
		this.groupTitle = groupTitle;
		this.dispButton = dispButton;
		this.ins = inst;
	}
}

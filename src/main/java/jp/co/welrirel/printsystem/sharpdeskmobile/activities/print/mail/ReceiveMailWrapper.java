/*
 * Keeps one shared IMAP or IMAPS connection built from stored account settings, and walks a stack
 * of folders whose last entry is the current folder. Callers set the account fields, lineCount and
 * the IMAPCommand, then call initialize. initialize connects and pushes the root namespace and
 * then INBOX. pushNowRootFolder and popNowRootFolder move through folders, and each move resets
 * the shared page counters and header cache. getMailHeaderList fills one page of header rows,
 * while getMessageHtml and getAttachmentFileInMessage fetch the message at messageNo, counted from
 * the newest, into HTML or temporary attachment files. Long loops poll the isCancel flag so
 * another thread can stop them part way.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.content.Context;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.protocol.BODYSTRUCTURE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPCommand;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPExtBodyPart;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.MessageBean;

/**
 * メール受信アクセスツール。<br />
 * メール受信機能はこのクラス経由で呼び出します。<br />
 * 
 */
public class ReceiveMailWrapper
{
	/**
	 * メールヘッダー情報をロードする処理時に実行したい処理を書きます。
	 */
	public interface GetMailHeaderListener
	{
		/**
		 * メールヘッダー取得時に、取得したヘッダーに対し処理を書きます。<br />
		 * 
		 * @param index ヘッダー番号
		 */
		void getMailHeader(int index);
	}
	
	// メールのBody記述のマージンを定義する。
	private final int bodyMargin = 4;

	/**
	 * Created eagerly; every caller of getInstance shares this one set of connection, folder and
	 * page fields.
	 */
	private static final ReceiveMailWrapper instance = new ReceiveMailWrapper();
	/**
	 * Called once per header row in getMailHeaderList, with a 1-based row number; null means no
	 * callback.
	 */
	private GetMailHeaderListener getMailHeaderListener = null;
	
	/**
	 * Path from the root to the current folder: after initialize, index 0 is the default (root)
	 * folder and index 1 is INBOX. Its size is the stage that initNowRootFolder matches against
	 * subfolder name depth.
	 */
	private final List<Folder> treeFolderList = new ArrayList<Folder>();
	
	////////////////////////// response info /////////////////////////////
	private IMAPCommand iMAPCommand;
	/**
	 * Mails per page. initNowRootFolder divides by it for pageMaxNo, and getMailHeaderList uses it
	 * for the row window, so it must be set before a folder is opened.
	 */
	private int lineCount;
	/////////////////////////////////////////////////////////////////////

	/////////////////////// member variable /////////////////////////////
	/** メッセージ内の画像リスト (テンポラリ利用) */
	private final Map<String, File> mImgList = new LinkedHashMap<String, File>();
	// サーバ接続後に必要な変数群
	private Session session = null;
	/**
	 * Open from a successful connect in initialize until terminate closes it and sets it back to
	 * null.
	 */
	private Store store = null;
	/**
	 * Children one level below the current folder, sorted by full name; null rather than empty
	 * when there are none.
	 */
	private Folder[] nowSubFolders = null;

	// mail setting values
	private String mailSettingAccountName = "";
	/**
	 * Passed as-is to store.connect together with the account name.
	 */
	private String mailSettingPassword = "";
	private String mailSettingHostName = "";
	/**
	 * Parsed with Integer.valueOf at connect time; a non-numeric value throws
	 * NumberFormatException, which neither connect method catches.
	 */
	private String mailSettingPortNumber = "";
	/**
	 * Chooses the protocol "imaps" or "imap", which also names the mail properties set before
	 * connecting.
	 */
	private boolean isMailSettingSSL = false;

	// ページ情報
	private int pageNo = 1, pageMaxNo = 0, messageCount = 0, messageNo = 1;
	/**
	 * Header rows already built, keyed by zero-based position in the newest-first list, so later
	 * pages can reuse them; replaced by a fresh map whenever the folder changes or the connection
	 * ends.
	 */
	private Map<Integer, InboxBindData> inboxBindDataMap;
	/**
	 * Set true only when initialize pushes both folders without an error message; terminate clears
	 * it.
	 */
	private boolean isInitialize = false;
	
	/** キャンセルしたかどうかのフラグ */
	private boolean isCancel = false;

	/** メッセージ内の画像の取得数カウント */
	private int mImgTagCount = 0;
	/** 添付ファイル件数 */
	private int attachmentFileCount = 0;
	
	/**
	 * Reset at the start of getMessageHtml and set when any text/html content is rendered.
	 */
	private boolean isHtmlMail = false;
	//////////////////////////////////////////////////////////////////
	
	private int viewPortWidth = 600;
	
	/**
	 * コンストラクタ
	 */
	private ReceiveMailWrapper(){
		// default instance
	}
	
	/**
	 * @return ReceiveMailWrapper.
	 */
	public static ReceiveMailWrapper getInstance() {
		return instance;
	};

	/**
	 * 添付ファイルの件数を取得する。
	 * @return attachmentFileCount 添付ファイルの件数
	 */
	public int getAttachmentFileCount() {
	    // Counts supported attachments of the last message processed; getMessageHtml and
	    // getAttachmentFileInMessage reset it to 0 first.
	    return attachmentFileCount;
	}

	public boolean getIsHtmlMail() {
		return isHtmlMail;
	}
	
	/**
	 * ViewPortの敷居幅を取得します。
	 * @return
	 */
	public int getViewPortWidth() {
		// Used as the pixel width in the inline body style of every generated HTML document.
		return viewPortWidth;
	}
	
	/**
	 * ViewPortの敷居幅をセットします。
	 * @param viewPortWidth
	 */
	public void setViewPortWidth(int viewPortWidth) {
		this.viewPortWidth = viewPortWidth;
	}
	
	/**
	 * キャンセルボタンが押下されたかのフラグ値を取得します。
	 * @return
	 */
	public boolean getIsCancel() {
		// Polled by the header loop, the part traversals and the stream copies. Nothing in this
		// class clears it, so the caller must reset it before starting a new operation.
		return this.isCancel;
	}
	
	/**
	 * キャンセルボタンが押下されたかのフラグ値を設定します。
	 * @param isCancel
	 */
	public void setIsCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
	
	/**
	 * メールヘッダーリスト一覧を取得したい場合、下記リスナーをセットしてください。
	 * @param getMailHeaderListener
	 */
	public void setGetMailHeaderListener(GetMailHeaderListener getMailHeaderListener) {
		this.getMailHeaderListener = getMailHeaderListener;
	}

	/**
	 * メール受信に必要なアカウント情報。ユーザ名を返します。
	 * @return String getAccount
	 */
	public String getmailSettingAccountName(){
		return mailSettingAccountName;
	}
	/**
	 * メール受信に必要なアカウント情報。ユーザ名を保持します。
	 * @param userName String
	 */
	public void setmailSettingAccountName( String userName ){
		this.mailSettingAccountName = userName;
	}

	/**
	 * メール受信に必要なアカウント情報。パスワードを返します。
	 * @return String
	 */
	public String getmailSettingPassword(){
		return mailSettingPassword;
	}
	/**
	 * メール受信に必要なアカウント情報。パスワードを保持します。
	 * @param password String
	 */
	public void setmailSettingPassword( String password ){
		this.mailSettingPassword = password;
	}


	/**
	 * メール受信に必要なアカウント情報ホスト名を返します。
	 * @return String
	 */
	public String getmailSettingHostName(){
		return mailSettingHostName;
	}
	/**
	 * メール受信に必要なアカウント情報のホスト名を保持します。
	 * @param hostName String
	 */
	public void setmailSettingHostName( String hostName ){
		this.mailSettingHostName = hostName;
	}

	/**
	 * メール受信に必要なアカウント情報のポート番号を返します。
	 * @return String
	 */
	public String getmailSettingPortNumber(){
		return mailSettingPortNumber;
	}
	/**
	 * メール受信に必要なアカウント情報のポート番号を保持します。
	 * @param portNumber String
	 */
	public void setmailSettingPortNumber( String portNumber ){
		this.mailSettingPortNumber = portNumber;
	}

	/**
	 * メール受信に必要なアカウント情報のSSL使用有無を返します。
	 * @return boolean
	 */
	public boolean getisMailSettingSSL(){
		return isMailSettingSSL;
	}
	/**
	 * メール受信に必要なアカウント情報のSSL使用有無を保持します。
	 * @param isSSL boolean
	 */
	public void setisMailSettingSSL( boolean isSSL ){
		this.isMailSettingSSL = isSSL;
	}

	/**
	 * メールメッセージ総数を取得します。
	 * @return int
	 */
	public int getMessageCount(){
		return messageCount;
	}

	/**
	 * 表示ページ番号を取得します。
	 * @return pageNo int
	 */
	public int getPageNo(){
		return pageNo;
	}
	/**
	 * 表示ページ番号を設定します。
	 * @param pageNo int
	 */
	public void setPageNo( int pageNo ){
		// getMailHeaderList ignores any page outside 1..pageMaxNo.
		this.pageNo = pageNo;
	}


	/**
	 * 表示最大ページ番号を取得します。
	 * @return pageMaxNo int
	 */
	public int getPageMaxNo(){
		return pageMaxNo;
	}

	/**
	 * 表示対象のメッセージ番号を取得します。
	 * @return messageNo int
	 */
	public int getMessageNo(){
		return messageNo;
	}

	/**
	 * 表示対象のメッセージ番号を設定します。
	 * @param messageNo int
	 */
	public void setMessageNo( int messageNo ){
		// 1-based position counted from the newest message; the fetch methods turn it into a
		// sequence number as messageCount - messageNo + 1.
		this.messageNo = messageNo;
	}

	/**
	 * 1頁あたりの表示メール件数を取得します。
	 * @return lineCount int
	 */
	public int getLineCount(){
		return this.lineCount;
	}

	/**
	 * 1頁あたりの表示メール件数を設定します。
	 * @param lineCount int
	 */
	public void setLineCount( int lineCount ){
		// A zero value makes the page division yield Infinity, which the int cast turns into
		// Integer.MAX_VALUE, or NaN when there are no messages, which casts to 0.
		this.lineCount = lineCount;
	}

	/**
	 * IMAPコマンド一覧を取得する。
	 * @return iMAPCommand IMAPCommand
	 */
	public IMAPCommand getIMAPCommand(){
		return iMAPCommand;
	}
	/**
	 * IMAPコマンド一覧を設定する。
	 * @param command
	 */
	public void setIMAPCommand(IMAPCommand command){
		// ALL skips the search step, UNSEEN changes how a message is looked up, and SENTON and
		// SINCE change how header rows are numbered.
		this.iMAPCommand = command;
	}

	/**
	 * 初期化されたかどうかを取得する。
	 * @return isInitialize boolean
	 */
	public boolean getIsInitialize(){
		return isInitialize;
	}

	/**
	 * デフォルトの初期化に戻す。
	 */
	public void setDefaultInitialize(){
		// Only clears the flag; the store and folders stay open until terminate.
		this.isInitialize = false;
	}

	/**
	 * メール接続。<br />
	 * 接続を試し、最後に切断します。<br />
	 * @param context
	 * @return error message. if it is null, connect is success.
	 */
	public String testMailConnect(Context context) {
		// Stays null on the success path, so a null return means the login worked.
		String errorMessage = null;

		// 新設処理
		terminate();

		// The same string builds the property names below and selects the Store provider.
		String protocol = isMailSettingSSL ? "imaps" : "imap";

		// connection create.
		Properties prop = System.getProperties();
		// These are JVM-wide System properties and stay set for any later Session built from them;
		// the values are milliseconds, 10 s to connect and 60 s per read.
		prop.setProperty(String.format("mail.%s.connectiontimeout", protocol), "10000");
		prop.setProperty(String.format("mail.%s.timeout", protocol), "60000");
		// Turns off the AUTHENTICATE PLAIN mechanism for this protocol, so JavaMail logs in with
		// another mechanism or plain LOGIN.
		prop.setProperty("mail." + protocol + ".auth.plain.disable", "true" );	

		// A new Session is created on each call, with no Authenticator; the credentials are passed
		// directly to connect.
		session = Session.getInstance(prop, null);

		// signing in by account data.
		try {
			store = session.getStore(protocol);
		} catch (NoSuchProviderException e) {
			terminate();
			errorMessage = String.format(context.getString(R.string.MSG_MAIL_NOSUCHPROVIDER_ERR), protocol);
			return errorMessage;
		}
		// reciving some important message to server.(login...)
		try {
			// The host name first goes through Common.getIPv4Address, and the port string is
			// parsed here.
			store.connect(Common.getIPv4Address(mailSettingHostName), Integer.valueOf(mailSettingPortNumber).intValue(),
					mailSettingAccountName, mailSettingPassword);
		} catch (AuthenticationFailedException e) {
			// 認証失敗した場合、ロールバックする。
			terminate();
			// AuthenticationFailedException extends MessagingException, so this catch must stay
			// ahead of the general one to get its own message.
			errorMessage = context.getString(R.string.MSG_MAIL_AUTH_ERR);
			return errorMessage;
		} catch (MessagingException e) {
			terminate();
			errorMessage = context.getString(R.string.MSG_MAIL_CONNECT_ERR);
			return errorMessage;
		}


		// 最後に、明示的にクローズ
		terminate();
		
		// Reached only after a successful connect and the closing terminate, so it returns null.
		return errorMessage;
	}
	

	/**
	 * 受け取ったIDとパスワードを元にメールサーバに接続する。<br />
	 * 接続後、ルートフォルダとINBOXを現コンテキストにセットする。<br />
	 * @param context
	 * @return null is success. otherwise is error message.
	 */
	public String initialize(Context context) {
		// Null means success; any non-null value is a localized error message and leaves
		// isInitialize false.
		String result = null;
		// root mail boxes.
		Folder defaultFolder = null, folder = null;

		// 新設処理
		terminate();

		// Same connection setup as testMailConnect, but here the store stays open afterwards.
		String protocol = isMailSettingSSL ? "imaps" : "imap";
		
		
		// connection create.
		Properties prop = System.getProperties();
		prop.setProperty(String.format("mail.%s.connectiontimeout", protocol), "10000");
		prop.setProperty(String.format("mail.%s.timeout", protocol), "60000");
		prop.setProperty("mail." + protocol + ".auth.plain.disable", "true" );

		session = Session.getInstance(prop, null);

		// signing in by account data.
		try {
			store = session.getStore(protocol);
		} catch (NoSuchProviderException e) {
			terminate();
			result = String.format(context.getString(R.string.MSG_MAIL_NOSUCHPROVIDER_ERR), protocol);
			return result;
		}
		// reciving some important message to server.(login...)
		try {
			store.connect(Common.getIPv4Address(mailSettingHostName), Integer.valueOf(mailSettingPortNumber).intValue(),
					mailSettingAccountName, mailSettingPassword);
		} catch (AuthenticationFailedException e) {
			// 認証失敗した場合、ロールバックする。
			terminate();
			result = context.getString(R.string.MSG_MAIL_AUTH_ERR);
			return result;
		} catch (MessagingException e) {
			terminate();
			result = context.getString(R.string.MSG_MAIL_CONNECT_ERR);
			return result;
		}

		// A cancel returns null just like success, but terminate has set isInitialize false, so
		// callers must check getIsInitialize to tell the two apart.
		if (isCancel) {
			terminate();
			return null;
		}
		
		try {
			// The default folder is the namespace root and is only listed; INBOX is looked up by
			// name and is not checked for existence here.
			defaultFolder = store.getDefaultFolder(); // namespace [ROOT]
			folder = store.getFolder("INBOX");
		} catch (MessagingException e) {
			terminate();
			result = context.getString(R.string.MSG_MAIL_GETFOLDER_ERR);
			return result;
		}
		
		if (isCancel) {
			terminate();
			return null;
		}

		
		// Pushing the root and then INBOX gives stage 2 with INBOX current, so INBOX is opened and
		// paged and the root is only listed. INBOX is pushed only when the root push succeeds.
		result = pushNowRootFolder(context, defaultFolder);
		if (result == null || result.length() == 0) {
			result = pushNowRootFolder(context, folder);
		}
		
		if (isCancel) {
			terminate();
			return null;
		}
		
		// The empty-string test treats "" like null, though initNowRootFolder returns only null or
		// a message.
		isInitialize = (result == null || result.length() == 0);
		
		return result;
	}

	/**
	 * 現コンテキストフォルダのサブフォルダ一覧を取得します。<br />
	 * @return nowSubFolders Folder[]
	 */
	public Folder[] getNowSubFolders(){
		return nowSubFolders;
	}

	/**
	 * 現コンテキストフォルダの階層を取得します。<br />
	 * @return int
	 */
	public int getNowRootFolderStage(){
		// 1 means only the root is on the stack; 2 means a folder directly under it, such as
		// INBOX.
		return treeFolderList.size();
	}

	/**
	 * 現コンテキストのフォルダを取得します。<br />
	 * @return folder Folder
	 */
	public Folder getNowRootFolder() {
		if (treeFolderList.size() == 0) 
			return null;
		
		// The current folder is the top of the stack.
		return treeFolderList.get(treeFolderList.size() - 1);
	}

	/**
	 * 現コンテキストのフォルダをセットし、下位階層のフォルダを取得します。
	 * @param context
	 * @param folder
	 * @return errorMessage null is success.
	 */
	public String pushNowRootFolder(Context context, Folder folder) {
		// CHANGE REFERENCE
		terminateNowRootFolder();

		// terminateNowRootFolder has already closed the previous top folder and reset the page
		// fields. That folder stays on the stack closed, and is reopened only when a pop brings it
		// back to the top.
		this.treeFolderList.add(folder);
		return initNowRootFolder(context);
	}

	/**
	 * 一階層上に繰り上げる処理を行います。<br />
	 * @param context
	 * @return errorMessage null is success.
	 */
	public String popNowRootFolder(Context context){
		String result = null;
		// CHECK AND CHANGE REFERENCE
		if( getNowRootFolderStage() > 1 ){
			terminateNowRootFolder();
			treeFolderList.remove(treeFolderList.size() - 1);
			// Reopens the new top folder and rebuilds its subfolder list and page counters from
			// scratch.
			result = initNowRootFolder(context);
		}
		
		return result;
	}

	/**
	 * 現コンテキストのフォルダを最新の状態に更新します。<br />
	 * @param context
	 * @return errorMessage null is success.
	 */
	public String updateNowRootFolder(Context context) {
		String result = null;

		// TERMINATE
		terminateNowRootFolder();

		// GET SUB FOLDER
		result = initNowRootFolder(context);

		return result;
	}

	/**
	 * 現コンテキストのフォルダのサブフォルダを取得し、階層が2以上の場合はフォルダを開いてページ情報を初期化します。<br />
	 * 
	 * @param context
	 * @return errorMessage String (null is success)
	 */
	private String initNowRootFolder(Context context){
		// Stays null on success, including when a folder has no subfolders.
		String result = null;

		///////////////////////// GET SUB FOLDER. /////////////////////////
		try {
			// Throws NullPointerException if the stack is empty, since getNowRootFolder then
			// returns null.
			Folder[] tmpNowSubFolders = getNowRootFolder().list();
			if (tmpNowSubFolders == null) {
				nowSubFolders = null;
			} else {
				// subfolders init.
				List<Folder> s = new ArrayList<Folder>();
				// OPERATE ALL NODE(PARENT NODE AND SUB NODE)
				char separator = getNowRootFolder().getSeparator();
				for (Folder tmpfolder : tmpNowSubFolders) {
					String folderName = tmpfolder.getFullName();
					// Turns the separator char into a String so it can be used as a split pattern.
					String checkSeparater = String.format("%s", separator);
					// split時の正規表現キャラ対策
					if (checkSeparater.equals(".")) {
						// split takes a regular expression, and "." would match any character, so
						// it is escaped; "/" needs no escaping.
						checkSeparater = "\\" + checkSeparater;
					}

					// The limit -1 keeps trailing empty parts. With the current folder INBOX at
					// stage 2, "INBOX.Work" splits into 2 parts and is kept, while
					// "INBOX.Work.Old" has 3 and is dropped.
					String[] folderParts = folderName.split(checkSeparater, -1);
					if (folderParts.length == getNowRootFolderStage()) {
						s.add(tmpfolder);
					}
				}

				if( s.size() > 0 ){
					nowSubFolders = new Folder[s.size()];

					// ソーティング
					Collections.sort(s, new Comparator<Folder>() {
						@Override
						public int compare(Folder object1, Folder object2) {
							// String order, so it is case-sensitive and uppercase names sort
							// before lowercase ones.
							return object1.getFullName().compareTo(object2.getFullName());
						}
					});

					for (int i = 0; i < s.size(); i++) {
						nowSubFolders[i] = s.get(i);
					}
				} else {
					nowSubFolders = null;
				}
			}
		} catch (MessagingException e) {
			// On a listing failure the folder is not opened and the page fields keep the values
			// set by terminateNowRootFolder.
			return context.getString(R.string.MSG_MAIL_GETSUBFOLDER_ERR);
		}
		///////////////////////////////////////////////////////////////////

		if (getNowRootFolderStage() > 1) {
			try {// 読み込み専用で開く
				// Read-only mode (IMAP EXAMINE), together with setPeek on fetched messages, keeps
				// viewing from changing flags on the server.
				getNowRootFolder().open(Folder.READ_ONLY);
			} catch (MessagingException e) {
				return context.getString(R.string.MSG_MAIL_OPENFOLDER_ERR);
			}
			try {
				messageCount = getNowRootFolder().getMessageCount();
				
				// For example, 45 messages with 20 per page gives ceil(2.25) = 3 pages; an empty
				// folder gives 0 pages, so getMailHeaderList then returns at once.
				pageMaxNo = (int) Math.ceil((double)messageCount / (double)lineCount);
				pageNo = 1; // init
				messageNo = 1; // init
				// A new cache for the new folder, so rows from another folder are never reused.
				inboxBindDataMap = new LinkedHashMap<Integer, InboxBindData>();
			} catch (MessagingException e) {
				return context.getString(R.string.MSG_MAIL_GETMESSAGE_ERR);
			}
		}
		
		return result;
	}
	
	

	/**
	 * 現在のページのメールヘッダ情報を取得し、一覧に追加する。<br />
	 * 取得ごとにgetMailHeaderListener.getMailHeaderメソッドを呼び出す。<br />
	 * 
	 * @param listData
	 */
	public void getMailHeaderList(List<InboxBindData> listData){
		// CHECK
		if (pageNo <= 0 || pageNo > pageMaxNo){
			// Also covers an empty or unopened folder, where pageMaxNo is 0.
			return;
		}

		///// get mail headder list data.
		IMAPFolder folder = (IMAPFolder)getNowRootFolder();
		int mailCount = getLineCount();
		List<MessageBean> tmpMessageBeanList = null;
		List<Integer> searchResult = null;
		try {
			// Any command other than ALL gets its matching sequence numbers from IMAPUtils.search,
			// which may return none; ALL passes an empty list instead.
			if (IMAPCommand.ALL != getIMAPCommand()) {
				// 指定された条件で検索(0件の場合が有りうる)
				int day = IMAPCommand.DAY_FOR_SINCE.getValue();
				searchResult = IMAPUtils.search(folder, getIMAPCommand(), pageNo, lineCount, messageCount, day);
			} else {
				searchResult = new ArrayList<Integer>(1);
			}

			// The same page parameters and search result choose which messages' headers come back.
			tmpMessageBeanList = IMAPUtils.getMessageBeanList(folder, getIMAPCommand(), pageNo, lineCount, messageCount, searchResult);
		} catch (MessagingException e) {
			// Rethrown unchecked with only the message text, so callers must catch
			// RuntimeException, not MessagingException.
			throw new RuntimeException(e.getMessage());
		}
		///////////////////////////////////
		int len = tmpMessageBeanList.size();

		if (len == 0) {
			return;
		}

		if (len < mailCount) {
			// Fewer beans than a full page, for example on the last page, shrink every array to
			// the number actually returned.
			mailCount = len;
		}

		Date[] dates = new Date[mailCount];
		String[] subjects = new String[mailCount];
		String[] froms = new String[mailCount];

		// 1~nの順番にヘッダー取得
		for (int j = 0; j < mailCount; j++) {
			// ヘッダー取得時のアクション
			if (getMailHeaderListener != null) {
				// Called before the cancel check, so the callback sees row j + 1 even when the
				// loop then stops.
				this.getMailHeaderListener.getMailHeader(j + 1);
			}
			// キャンセルされた場合
			if (isCancel) {
				// A cancel adds nothing to listData, and the rows read so far are dropped.
				return;
			}
			// Reads the bean list backwards: with 3 beans, j = 0, 1 and 2 take beans 2, 1 and 0,
			// so array slot 0 holds the last bean.
			MessageBean tmpMessageBean = tmpMessageBeanList.get(mailCount - 1 - j);

			// DATE
			dates[j] = tmpMessageBean.getDate();

			// SUBJECT
			subjects[j] = IMAPUtils.toDecodeText(tmpMessageBean.getSubject());

			// FROM
			Address[] tmp = tmpMessageBean.getFrom();
			if (tmp != null && tmp.length > 0) {
				try {
					// Only the first From address is shown; a decode failure leaves this slot
					// null.
					froms[j] = MimeUtility.decodeText( tmp[0].toString() );
				} catch (UnsupportedEncodingException e) {
					// Nothing
				}
			}
		}

		///// Create UI DAO .
		int startNo = pageNo * lineCount - (lineCount*3);
		if (startNo < 0) {
			startNo = 0;
		}
		int endNo = pageNo * lineCount;
		List<InboxBindData> listTemp = new ArrayList<InboxBindData>();
		// index2 walks the newly fetched headers and moves forward only when a position is missing
		// from the cache. Fresh headers therefore fill the first uncached positions in order, and
		// the loop stops at messageCount.
		for (int index = startNo, index2 = 0 ; index < endNo && index < messageCount; index++) {
			// すでにメールを取得している場合
			if (inboxBindDataMap.containsKey(index)) {
				listTemp.add(inboxBindDataMap.get(index));
			} else if (index2 < mailCount) {
				// By default a row's number is its position from the newest, starting at 1. UNSEEN
				// keeps that number and resolves the real message later through
				// getConditionListForUnseen.
				int no = index + 1;
				// SENTON and SINCE list only the matches of the page: each row carries the number of its own
				// message, counted from the newest as getMessageHtml and getAttachmentFileInMessage count
				if (IMAPCommand.SENTON == getIMAPCommand() || IMAPCommand.SINCE == getIMAPCommand()) {
					// searchResult is read in the same reversed order as the beans. With 100
					// messages, sequence number 98 becomes 100 - 98 + 1 = 3.
					no = messageCount - searchResult.get(mailCount - 1 - index2) + 1;
				}
				InboxBindData bindData = new InboxBindData(froms[index2], dates[index2], subjects[index2], no,
						null, null, null);
				// キャッシュしておく
				inboxBindDataMap.put(index, bindData);
				// Cached rows and new rows are collected together, then sorted as one list.
				listTemp.add(bindData);
				index2++;
			}
		}
		// listData is appended to, never cleared, so the caller decides whether earlier rows stay.
		mailListSort(listTemp);
		listData.addAll(listTemp);
	}
	
	/** 
	 * 表示対象のメッセージの添付ファイルをテンポラリフォルダに保存し、その件数を返す。<br> 
	 * <br> 
	 * @return 添付ファイル件数。テキストのみのメールは0、マルチパートでない場合は-2、<br>
	 *         エラーの場合は-1、メモリ不足の場合は-3 <br> 
	 */
	// @category ファイル読み込み
	////////////////////////////////////////////////////////////////////////
	public int getAttachmentFileInMessage() {
		// Stays -1 only when an exception path is taken; every normal exit returns earlier.
		int result = -1;
		
		
		try {
			// テンポラリフォルダ再生成
			File attachmentDir = new File(PathConstants.DIR_MAILTEMP_HOME);
			// Both temporary directories are wiped and recreated on every call, so files from the
			// previous message, including those written by getMessageHtml, are gone.
			FileControl.delete(attachmentDir);
			FileControl.makeDir(attachmentDir);

			// 上記スキャンファイル用ディレクトリ
			File dir = new File(PathConstants.DIR_SCANDATA_MAILTEMP_);
			FileControl.delete(dir);
			FileControl.makeDir(dir);

			int errCount = 0;
			// 添付件数リセットする。
			attachmentFileCount = 0;

			// With 100 messages, messageNo 1 gives sequence 100, the newest, and messageNo 3 gives
			// 98.
			int seqNo = messageCount - messageNo + 1; // 最新のメッセージから順に降っていく
			// 未読検索時は、検索結果のメッセージ番号を使う。
			if (IMAPCommand.UNSEEN == getIMAPCommand()) {
				// For UNSEEN, messageNo is a 1-based index into the sequence numbers of unread
				// messages instead.
				seqNo = IMAPUtils.getConditionListForUnseen().get(messageNo - 1).intValue();
			}
			Folder folderwk = getNowRootFolder();
			long start = System.nanoTime();
			IMAPMessage message =  (IMAPMessage) folderwk.getMessage(seqNo);
			long end = System.nanoTime();
			// With peek set, content fetched later does not set the \Seen flag.
			message.setPeek(true);

			// 経過時間を表示
			System.out.printf("\u25a0\u7d4c\u904e\u6642\u9593\uff1a%d\u30ca\u30ce\u79d2%n", (end - start));

			// テキストの場合は、何もしない。
			if (Pattern.compile(Pattern.quote("text/plain"), Pattern.CASE_INSENSITIVE).matcher(message.getContentType())
					.find() || Pattern.compile(Pattern.quote("text/html"), Pattern.CASE_INSENSITIVE)
							.matcher(message.getContentType()).find()) {
				// 何もしない。
				return errCount;
			}
			// IMAPMessageの内部フィールドからBODYSTRUCTUREを取得する。
			BODYSTRUCTURE bs = null;
			try {
				// Reads the message's private BODYSTRUCTURE after the getContentType calls above.
				// getDeclaredField only searches the runtime class itself, and on any reflection
				// failure bs stays null and the method returns -2.
				Field bsField = message.getClass().getDeclaredField("bs");
				bsField.setAccessible(true);
				bs = (BODYSTRUCTURE)bsField.get(message);
			} catch (NoSuchFieldException e) {
				// 発生しない。
			} catch (IllegalArgumentException e) {
				// 発生しない。
			} catch (IllegalAccessException e) {
				// 発生しない。
			}

			// Only multipart or nested structures can hold attachments; a single-part body falls
			// through to -2.
			if (bs != null && (bs.isMulti() || bs.isNested())) {
				// マルチパートであること。
				
				// BODYSTRUCTUREからbodiesを抜き出し、bodiesの要素数分ループ
				long start2 = System.nanoTime();
				// A null parent number makes top-level parts "1", "2", and so on; this pass saves
				// files and counts them.
				readBodyStructureForAttachmentFile(bs, null, message);
				long end2 = System.nanoTime();
				
				// 経過時間を表示
				System.out.printf("\u25a0read()\u7d4c\u904e\u6642\u9593\uff1a%d\u30ca\u30ce\u79d2%n", (end2 - start2));

				// 添付ファイルの件数を返す。
				return attachmentFileCount;
			}

			message.getContentType();
			// -2 marks a single-part message that is neither text/plain nor text/html.
			return -2;

		} catch (MessagingException e) {
			result = -1; // 例外の場合、エラーにする。
		} catch (IOException e) {
			result = -1; // 例外の場合、エラーにする。
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is caught so a large attachment yields -3 instead of ending the
			// app; other runtime exceptions still propagate.
			result = -3;
		}

		return result;
	}
	
	/** 
	 * 表示対象のメッセージをHTMLに変換し、sbに追加する。<br> 
	 * <br> 
	 * @param context <br> 
	 * @param isCopyHtml 画像を一時ファイルに出力する場合true <br> 
	 * @param sb <br> 
	 * @return 画像タグ数。マルチパートでない場合は-2、エラーの場合またはsbがnullの場合は-1、<br>
	 *         メモリ不足の場合は-3 <br> 
	 */
	// @category メール処理
	////////////////////////////////////////////////////////////////////////
	public int getMessageHtml(Context context, boolean isCopyHtml, StringBuilder sb) {
		
		// Cleared first so cid entries from an earlier message are never substituted into this
		// one.
		mImgList.clear();
		// Stays -1 when an exception occurs or when sb is null.
		int errCount = -1;
		StringBuilder message = new StringBuilder();
		try {
			// テンポラリフォルダ再生成
			File attachmentDir = new File(PathConstants.DIR_MAILTEMP_HOME);
			FileControl.delete(attachmentDir);
			FileControl.makeDir(attachmentDir);
			
			// 上記スキャンファイル用ディレクトリ
			File scanDataDir = new File(PathConstants.DIR_SCANDATA_MAILTEMP_);
			FileControl.delete(scanDataDir);
			FileControl.makeDir(scanDataDir);
			
			// 添付件数リセットする。
			attachmentFileCount = 0;
			
			// HTMLメールか否かの判定初期化
			isHtmlMail = false;
			
			// Same newest-first numbering, with the same UNSEEN lookup, as
			// getAttachmentFileInMessage.
			int seqNo = messageCount - messageNo + 1; // 最新のメッセージから順に降っていく
			// 未読検索時は、検索結果のメッセージ番号を使う。
			if (IMAPCommand.UNSEEN == getIMAPCommand()) {
				seqNo = IMAPUtils.getConditionListForUnseen().get(messageNo - 1).intValue();
			}
			Folder folderwk = getNowRootFolder();
			long start = System.nanoTime();
			IMAPMessage message1 =  (IMAPMessage) folderwk.getMessage(seqNo);
			long end = System.nanoTime();
			message1.setPeek(true);
			// 経過時間を表示
			System.out.printf("\u25a0\u7d4c\u904e\u6642\u9593\uff1a%d\u30ca\u30ce\u79d2%n", (end - start));

			// SUBJECT
			String subject = message1.getSubject();
			// A missing subject still prints the label followed by an empty value.
			if (subject == null) {
				subject = "";
			}
			// Header values are HTML-escaped before newlines are turned into <br /> tags, so the
			// inserted tags are not escaped themselves.
			message.append(context.getString(R.string.labelsubjectname)).append(TextUtils.htmlEncode(subject)).append("\n");
			// FROM
			Address[] fromAddressAry = message1.getFrom();
			if (fromAddressAry != null && fromAddressAry.length > 0) {
				for (Address address : fromAddressAry) {
					message.append(context.getString(R.string.labelfrom)).append(TextUtils.htmlEncode(MimeUtility.decodeText( address.toString() ))).append("\n");
				}
			} else {
				// With no From address the label line is still written so the header layout stays
				// the same.
				message.append(context.getString(R.string.labelfrom)).append("\n");
			}
			// SENT
			Date date = message1.getReceivedDate();
			// Formats in the device's default locale and time zone, down to the minute.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
			// Uses the received date from the server, not the Date header.
			message.append(context.getString(R.string.labelsenddate)).append(date == null ? "" : dateFormat.format(date)).append("\n");
			// TO
			Address[] arrToAddress = message1.getRecipients(Message.RecipientType.TO);
			// An empty or missing To list writes no To line at all, unlike From.
			if (arrToAddress != null) {
				if (arrToAddress.length > 0) {
					for (Address address : arrToAddress) {
						message.append(context.getString(R.string.labelto)).append(TextUtils.htmlEncode(MimeUtility.decodeText(address.toString()))).append("\n");
					}
				}
			}
			// CC
			Address[] arrCcAddress = message1.getRecipients(Message.RecipientType.CC);
			if (arrCcAddress != null) {
				if (arrCcAddress.length > 0) {
					for (Address address : arrCcAddress) {
						message.append(context.getString(R.string.labelcc)).append(TextUtils.htmlEncode(MimeUtility.decodeText(address.toString()))).append("\n");
					}
				}
			}
			// 改行を<br />タグに変換しておく  
			message = new StringBuilder(message.toString().replace("\r\n", "\n").replace("\r", "<br />").replace("\n", "<br />"));
			// ヘッダー部分のHTML
			StringBuilder messageDsp = new StringBuilder();
			// The header block is written as a complete html document of its own, and the message
			// body is appended after it in the same buffer.
			messageDsp.append("<html><head>");
			messageDsp.append("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
			messageDsp.append("</head>");
			// With the defaults, the body is 600 px wide with a 4 px left margin.
			messageDsp.append("<body style=\"width: " + viewPortWidth + "px;margin-left:" + bodyMargin + "px;\">");
			messageDsp.append("<div style=\"width:100%; height:1px\" width=\"100%\" height=\"1\">");
			messageDsp.append("<div style=\"font-size: 14px;word-break:break-all;\">");
			messageDsp.append(message).append("<hr size=\"1\" color=\"#000000\"></body></html>\n");

			// 本文(text/plain の場合は<br>タグをつける。)
			if (Pattern.compile(Pattern.quote("text/plain"), Pattern.CASE_INSENSITIVE)
							.matcher(message1.getContentType()).find()) {
				// text/plainの処理
				String txt = (String)message1.getContent();
				// CRLF is collapsed first so each line break becomes one <br /> instead of two.
				// "a\r\nb" becomes "a<br />b", and a lone "\r" also becomes a break.
				txt = TextUtils.htmlEncode(txt).replace("\r\n", "\n").replace("\r", "<br />").replace("\n", "<br />");
				messageDsp.append("<html><head>");
				messageDsp.append("<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">");
				messageDsp.append("</head>");
				messageDsp.append("<body style=\"width: " + viewPortWidth + "px;margin-left:" + bodyMargin + "px;\">");
				messageDsp.append("<div style=\"width:100%; height:1px\" width=\"100%\" height=\"1\">");
				messageDsp.append("<div style=\"font-size: 14px;word-break:break-all;\">");
				messageDsp.append(txt).append("</body></html>");
				messageDsp.append("\n");
				// Plain text has no image tags, so the result is 0.
				errCount = 0;
			} else if (Pattern.compile(Pattern.quote("text/html"), Pattern.CASE_INSENSITIVE)
							.matcher(message1.getContentType()).find()) {
				// HTMLの処理
				String txt = message1.getContent() + "\n";
				messageDsp.append(txt);
				//画像タグ数取得用
				errCount = Common.getImgTagCount(txt);
				// Only this branch and text/html parts found inside readBodyStructure set the
				// flag.
				isHtmlMail = true;
			} else {
				// IMAPMessageの内部フィールドからBODYSTRUCTUREを取得する。
				BODYSTRUCTURE bs = null;
				try {
					Field bsField = message1.getClass().getDeclaredField("bs");
					bsField.setAccessible(true);
					bs = (BODYSTRUCTURE)bsField.get(message1);
				} catch (NoSuchFieldException e) {
					// 発生しない。
				} catch (IllegalArgumentException e) {
					// 発生しない。
				} catch (IllegalAccessException e) {
					// 発生しない。
				}

				if (bs != null && (bs.isMulti() || bs.isNested())) {
					// マルチパートであること。
					
					// BODYSTRUCTUREからbodiesを抜き出し、bodiesの要素数分ループ
					long start2 = System.nanoTime();
					// readBodyStructure adds the image tag count of each HTML part into this
					// field, so it must be zeroed before the traversal.
					mImgTagCount = 0;
					// When the top-level type is multipart/alternative, top-level text/plain parts
					// are skipped and only the HTML form is shown.
					String readBodyStructure = readBodyStructure(context, bs, isCopyHtml, Pattern.compile(Pattern.quote("multipart/alternative"), Pattern.CASE_INSENSITIVE).matcher(message1.getContentType()).find(), null, message1);
					messageDsp.append(readBodyStructure);
					long end2 = System.nanoTime();
					
					// 経過時間を表示
					System.out.printf("\u25a0read()\u7d4c\u904e\u6642\u9593\uff1a%d\u30ca\u30ce\u79d2%n", (end2 - start2));
					// The return value is the total image tag count over all HTML parts.
					errCount = mImgTagCount;
					
					// 画像のcid参照を一時ファイル名に置き換える
					if (isCopyHtml) {
						for (Map.Entry<String, File> entry: mImgList.entrySet()) {
							// Each "cid:..." reference is replaced by the temp file's bare name,
							// for example "cid:a1@x" becomes a name such as "tmp123.img". When
							// isCopyHtml is false, the references stay as they are.
							messageDsp = new StringBuilder(messageDsp.toString().replace(entry.getKey(), entry.getValue().getName()));
						}
					}
				} else {
					message1.getContentType();
					// A multipart message whose structure could not be read yields -2, and only
					// the header HTML is appended to sb.
					errCount = -2;
				}
			}

			if (sb != null) {
				// Both the header document and the body go to the caller's builder; nothing is
				// cleared first.
				sb.append(messageDsp);
			} else {
				// A null builder still runs the whole fetch and cleanup, then reports -1.
				errCount = -1;
			}

		} catch (MessagingException e) {
			errCount = -1; // 例外の場合、エラーにする。
		} catch (IOException e) {
			errCount = -1; // 例外の場合、エラーにする。
		} catch (OutOfMemoryError e) {
			errCount = -3;
		}

		return errCount;
	}
	
	/**
	 * BODYSTRUCTUREから再帰的に読み込み、以下を実施する。<br>
	 * 1.添付ファイルの場合：対応ファイルの件数をカウント<br>
	 * 2.multipart/alternative, multipart/relatedの場合：再帰的に読み込む<br>
	 * 3.text/htmlの場合：bodyのtext（本文メッセージ）を取得<br>
	 * 4.text/plainの場合：bodyのtext（本文メッセージ）を取得（alternative内の場合は無視）<br>
	 * 5.画像の場合：一時ファイルを作成<br>
	 * 6.その他の場合：無視<br>
	 *  <br> 
	 *  <br> 
	 * @param context <br> 
	 * @param bodystructure <br> 
	 * @param isCopyHtml <br> 
	 * @param isAlternative <br> 
	 * @param parentNumber <br> 
	 * @param message <br> 
	 * @return bodyStr 本文 <br> 
	 * @throws MessagingException 例外 <br> 
	 * @throws IOException 例外 <br> 
	 */
	// @category メール処理
	////////////////////////////////////////////////////////////////////////
	private String readBodyStructure(Context context, BODYSTRUCTURE bodystructure, boolean isCopyHtml, boolean isAlternative, String parentNumber, IMAPMessage message) throws MessagingException, IOException {
		
		String bodyStr = "";
		// A leaf structure has no child bodies and adds nothing.
		if (bodystructure.bodies == null) {
			return bodyStr;
		}
		// BODYSTRUCTUREからbodiesを抜き出し、bodiesの要素数分ループ
		for (int i = 0, len = bodystructure.bodies.length; i < len; i++) {
			// キャンセルされた場合
			if (isCancel) {
				// A cancel returns the body text gathered so far.
				return bodyStr;
			}
			BODYSTRUCTURE bsw = bodystructure.bodies[i];
			// IMAP section numbering: the second child of part "2" becomes "2.2".
			String bodyNumber = parentNumber == null ? Integer.toString(i + 1) : parentNumber + "." + Integer.toString(i + 1) ;
			// Wraps the structure, section number and message so this part's headers, file name
			// and content can be read.
			IMAPExtBodyPart imapExtBodyPart = new IMAPExtBodyPart( bsw, bodyNumber, message);
			// 添付ファイル可否の判別
			String disposition = imapExtBodyPart.getDisposition();
			// 添付ファイルの場合は、キー「Content-Id」が取得されない（nullになる。）。
			String[] conIds = imapExtBodyPart.getHeader("Content-Id");
			// Falls back to the id carried in the BODYSTRUCTURE when there is no Content-Id
			// header.
			String conId = conIds != null && conIds.length != 0 ? conIds[0] : bsw.id;
			// A part counts as an attachment only with an "attachment" disposition, a file name
			// and no content id. An inline image with a Content-Id falls through to the image
			// branch even if marked as an attachment.
			if (disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT) && imapExtBodyPart.getFileName() != null && conId == null) {
				// ファイル種別を判定する。
				String attachmentFileName = MimeUtility.decodeText(imapExtBodyPart.getFileName());
				Common.FILE_TYPE fileType = Common.checkFiletype(attachmentFileName);
				
				// 各ファイルの判別
				//   対応拡張子またはzipファイルであること。
				switch (fileType) {
					case PDF:
					case TIFF:
					case JPEG:
					case PNG:
					case WORD:
					case EXCEL:
					case POWERPOINT:
						// 処理なし
						break;
					case OTHER:
						// zip以外は対応外
						if (attachmentFileName.toLowerCase().endsWith(".zip") == false) {
							// Moves to the next part, skipping the count below.
							continue;
						}
						break;
					default:
						// 上記以外は対応しないので、次の添付ファイルへ
						continue;
				}

				// 添付ファイル件数をカウントする。
				attachmentFileCount = attachmentFileCount + 1;
			} else if (Pattern.compile(Pattern.quote("multipart/alternative"), Pattern.CASE_INSENSITIVE).matcher(imapExtBodyPart.getContentType()).find()) {
				// multipart/alternativeの場合、再帰的に本文取得する。
				bodyStr += readBodyStructure(context, bsw, isCopyHtml, true, bodyNumber, message) + "\n";
			} else if (Pattern.compile(Pattern.quote("multipart/related"), Pattern.CASE_INSENSITIVE).matcher(imapExtBodyPart.getContentType()).find()) {
				// multipart/relatedの場合、再帰的に本文取得する。
				bodyStr += readBodyStructure(context, bsw, isCopyHtml, false, bodyNumber, message) + "\n";
			} else if (Pattern.compile(Pattern.quote("text/html"), Pattern.CASE_INSENSITIVE).matcher(imapExtBodyPart.getContentType()).find()) {
				// text/htmlの場合、本文をそのまま取得する。
				String txt = imapExtBodyPart.getContent() + "\n";
				// 画像のタグ数取得
				mImgTagCount += Common.getImgTagCount(txt);
				// Several HTML parts are simply joined one after another.
				bodyStr += txt;
				isHtmlMail = true;
			} else if (Pattern.compile(Pattern.quote("text/plain"), Pattern.CASE_INSENSITIVE).matcher(imapExtBodyPart.getContentType()).find()) {
				// alternativeの場合、無視
				if (!isAlternative) {
					// text/plainの場合、HTMLエスケープして改行を<br />に変換し、bodyタグで囲む。
					String txt = (String)imapExtBodyPart.getContent();
					// Same escape and CRLF handling as the single-part text/plain branch in
					// getMessageHtml.
					txt = TextUtils.htmlEncode(txt).replace("\r\n", "\n").replace("\r", "<br />").replace("\n", "<br />");
					bodyStr += "<html><head>";
					bodyStr += "<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">";
					bodyStr += "</head>";
					bodyStr += "<body style=\"width: " + viewPortWidth + "px;margin-left:" + bodyMargin + "px;\">";
					bodyStr += "<div style=\"width:100%; height:1px\" width=\"100%\" height=\"1\">";
					bodyStr += "<div style=\"font-size: 14px;word-break:break-all;\">";
					bodyStr += txt + "</body></html>" + "\n";
				}
			} else if (Pattern.compile(Pattern.quote("Image/"), Pattern.CASE_INSENSITIVE).matcher(imapExtBodyPart.getContentType()).find()) {
				// imageの場合、Content-Idをキーに一時ファイルを作成する。
				if (conId != null) {
					// Drops the first and last characters, normally the angle brackets: "<a1@x>"
					// becomes "cid:a1@x", which is the form used in HTML src attributes.
					String cid = "cid:" + conId.substring(1, conId.length()-1);
					// With isCopyHtml false, this returns an empty temp file that still takes up a
					// map entry.
					File tmpFile = putImageFile(context, imapExtBodyPart, isCopyHtml);
					// A repeated content id replaces the earlier file in the map.
					mImgList.put(cid, tmpFile);
				}
			} else {
				//その他(Content-Typeの仕様が不明な場合など)の場合は無視。
			}
		}
				
		// Holds the HTML of all renderable parts in structure order, each nested multipart result
		// followed by "\n".
		return bodyStr;		
	}
		
			
	/**
	 * BODYSTRUCTUREから再帰的に読み込み、対応する添付ファイルをテンポラリフォルダに保存する。
	 *  <br> 
	 * @throws IOException ファイル操作に関する例外 <br> 
	 */
	////////////////////////////////////////////////////////////////////////
	private void readBodyStructureForAttachmentFile(BODYSTRUCTURE bodystructure, String parentNumber, IMAPMessage message) throws MessagingException, IOException {
		// bodiesがnull=テキストと同意である場合
		if (bodystructure.bodies == null) {
			// A leaf has no children, so there is nothing to save.
			return;
		}
		// BODYSTRUCTUREからbodiesを抜き出し、bodiesの要素数分ループ
		for (int i = 0, len = bodystructure.bodies.length; i < len; i++) {
			// キャンセルされた場合
			if (isCancel) {
				// A cancel leaves files already written in place, and attachmentFileCount counts
				// only those.
				return;
			}
			BODYSTRUCTURE bsw = bodystructure.bodies[i];
			String bodyNumber = parentNumber == null ? Integer.toString(i + 1) : parentNumber + "." + Integer.toString(i + 1) ;
			IMAPExtBodyPart imapExtBodyPart = new IMAPExtBodyPart( bsw, bodyNumber, message);
			// 添付ファイル可否の判別
			String disposition = imapExtBodyPart.getDisposition();
			// 添付ファイルの場合は、キー「Content-Id」が取得されない（nullになる。）。
			String[] conIds = imapExtBodyPart.getHeader("Content-Id");
			String conId = conIds != null && conIds.length != 0 ? conIds[0] : bsw.id;
			// Same attachment test as readBodyStructure, so the count here matches what the HTML
			// pass reports.
			if (disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT) && imapExtBodyPart.getFileName() != null && conId == null) {
				// ファイル種別を判定する。
				String attachmentFileName = MimeUtility.decodeText(imapExtBodyPart.getFileName());
				Common.FILE_TYPE fileType = Common.checkFiletype(attachmentFileName);
				
				// 各ファイルの判別
				//   対応拡張子またはzipファイルであること。
				switch (fileType) {
					case PDF:
					case TIFF:
					case JPEG:
					case PNG:
					case WORD:
					case EXCEL:
					case POWERPOINT:
						// 処理なし
						break;
					case OTHER:
						// zip以外は対応外
						if (attachmentFileName.toLowerCase().endsWith(".zip") == false) {
							continue;
						}
						break;
					default:
						// 上記以外は対応しないので、次の添付ファイルへ
						continue;
				}

				// 添付ファイルを保存する。
				putAttachmentFile(imapExtBodyPart);
				// Counted after the save, so a failed write throws before the count grows.
				attachmentFileCount = attachmentFileCount + 1;
			} else if (Pattern.compile(Pattern.quote("multipart/alternative"), Pattern.CASE_INSENSITIVE).matcher(imapExtBodyPart.getContentType()).find()) {
				// multipart/alternativeの場合、再帰的に取得する。
				readBodyStructureForAttachmentFile(bsw, bodyNumber, message);
			} else if (Pattern.compile(Pattern.quote("multipart/related"), Pattern.CASE_INSENSITIVE).matcher(imapExtBodyPart.getContentType()).find()) {
				// multipart/relatedの場合、再帰的に取得する。
				readBodyStructureForAttachmentFile(bsw, bodyNumber, message);
			}
		}
	}

	/**
	 * Multipartを再帰的にたどって本文を読み込みます。<br>
	 * ＜混合パターン1＞<br>
	 * 　├multipart/related<br>
	 * 　　├multipart/alternative (innerpart1)
	 * 　　├html
	 * 　　└img（inline）<br> <br>
	 * ＜混合パターン2＞<br>
	 * 　├multipart/alternative<br>
	 * 　　├text/plain (innerpart1)<br>
	 * 　　└multipart/related<br>
	 * 　　　├html<br>
	 * 　　　└img（inline）<br>　<br>
	 * ＜混合パターン3＞<br>
	 * 　├multipart/related<br>
	 * 　　├multipart/alternative (innerpart1)<br>
	 * 　　　├text/plain<br>
	 * 　　　└text/html<br>
	 * 　　└img（inline）<br> <br> 
	 * 
	 * 以下を実施する。<br>
	 * 1.添付ファイルの場合：対応ファイルをテンポラリフォルダに保存<br>
	 * 2.Content-Typeがmultipart/alternative, multipart/relatedの場合：再帰的に読み込む<br>
	 * 3.Content-Typeがtext/htmlの場合：本文をそのまま取得<br>
	 * 4.Content-Typeがtext/plainの場合：HTMLエスケープしてbodyタグで囲む（alternative内の場合は無視）<br>
	 * 5.Content-Typeがimageの場合：Content-Idをキーに一時ファイルを作成<br>
	 * 6.その他の場合：無視<br>
	 * <br> 
	 *  <br> 
	 * @param multipart 読み込むマルチパートData <br> 
	 * @param isCopyHtml <br> 
	 * @param isAlternative <br> 
	 * @return bodyStr 本文 <br> 
	 * @throws MessagingException メール関連の例外 <br> 
	 * @throws IOException ファイル・I/Oの例外 <br> 
	 */
	////////////////////////////////////////////////////////////////////////
	private String readMultipart(Context context, Multipart multipart, boolean isCopyHtml, boolean isAlternative) throws MessagingException, IOException {
		String bodyStr = "";

		// Uses JavaMail's parsed Multipart instead of BODYSTRUCTURE, so each part's content comes
		// through getContent.
		int countInner = multipart.getCount();
		
		for (int j = 0; j < countInner; j++) {
			// キャンセルされた場合
			if (isCancel) {
				// A cancel returns the body gathered so far.
				return bodyStr;
			}
			BodyPart bodyPart = multipart.getBodyPart(j);
			
			String disposition = bodyPart.getDisposition();
			// 添付ファイルの場合は、キー「Content-Id」が取得されない（nullになる。）。
			String[] conIds = bodyPart.getHeader("Content-Id");
			// Unlike the BODYSTRUCTURE version, only the Content-Id header decides whether a part
			// is inline. This method saves attachments but does not change attachmentFileCount or
			// isHtmlMail.
			if (disposition != null && disposition.equalsIgnoreCase(Part.ATTACHMENT) && bodyPart.getFileName() != null && (conIds == null || conIds.length == 0)) {
				// ファイル種別を判定する。
				String attachmentFileName = MimeUtility.decodeText(bodyPart.getFileName());
				Common.FILE_TYPE fileType = Common.checkFiletype(attachmentFileName);
				
				// 各ファイルの判別
				//   対応拡張子またはzipファイルであること。
				switch (fileType) {
					case PDF:
					case TIFF:
					case JPEG:
					case PNG:
					case WORD:
					case EXCEL:
					case POWERPOINT:
						// 処理なし
						break;
					case OTHER:
						// zip以外は対応外
						if (attachmentFileName.toLowerCase().endsWith(".zip") == false) {
							continue;
						}
						break;
					default:
						// 上記以外は対応しないので、次の添付ファイルへ
						continue;
				}

				// 添付ファイルを保存する。
				putAttachmentFile(bodyPart);
			} else if (Pattern.compile(Pattern.quote("multipart/alternative"), Pattern.CASE_INSENSITIVE).matcher(bodyPart.getContentType()).find()) {
				// multipart/alternativeの場合、再帰的に本文取得する。
				bodyStr += readMultipart(context, (Multipart)bodyPart.getContent(), isCopyHtml, true) + "\n";
			} else if (Pattern.compile(Pattern.quote("multipart/related"), Pattern.CASE_INSENSITIVE).matcher(bodyPart.getContentType()).find()) {
				// multipart/relatedの場合、再帰的に本文取得する。
				bodyStr += readMultipart(context, (Multipart)bodyPart.getContent(), isCopyHtml, false) + "\n";
			} else if (Pattern.compile(Pattern.quote("text/html"), Pattern.CASE_INSENSITIVE).matcher(bodyPart.getContentType()).find()) {
				// text/htmlの場合、本文をそのまま取得する。
				String txt = bodyPart.getContent() + "\n";
				//画像タグ数取得用
				mImgTagCount += Common.getImgTagCount(txt);
				// mImgTagCount adds up here as in readBodyStructure, so the caller must reset it
				// first.
				bodyStr += txt;
			} else if (Pattern.compile(Pattern.quote("text/plain"), Pattern.CASE_INSENSITIVE).matcher(bodyPart.getContentType()).find()) {
				// alternativeの場合、無視
				if (!isAlternative) {
					// text/plainの場合、HTMLエスケープして改行を<br />に変換し、bodyタグで囲む。
					String txt = (String)bodyPart.getContent();
					txt = TextUtils.htmlEncode(txt).replace("\r\n", "\n").replace("\r", "<br />").replace("\n", "<br />");
					bodyStr += "<html><head>";
					bodyStr += "<meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\">";
					bodyStr += "</head>";
					bodyStr += "<body style=\"width: " + viewPortWidth + "px;margin-left:" + bodyMargin + "px;\">";
					bodyStr += "<div style=\"width:100%; height:1px\" width=\"100%\" height=\"1\">";
					bodyStr += "<div style=\"font-size: 14px;word-break:break-all;\">";
					bodyStr += txt + "</body></html>" + "\n";
				}
			} else if (Pattern.compile(Pattern.quote("Image/"), Pattern.CASE_INSENSITIVE).matcher(bodyPart.getContentType()).find()) {
				// imageの場合、Content-Idをキーに一時ファイルを作成する。
				if (conIds != null && conIds.length > 0) {
					// Same bracket stripping as readBodyStructure, using the header value.
					String cid = "cid:" + conIds[0].substring(1, conIds[0].length()-1);
					File tmpFile = putImageFile(context, bodyPart, isCopyHtml);
					mImgList.put(cid, tmpFile);
				}
			} else {
				//その他(Content-Typeの仕様が不明な場合など)の場合は無視。
			}
		}
				
		return bodyStr;		
	}
		
			
	/**
	 * 添付ファイルの出力と設定を行う。
	 *  <br> 
	 * @throws IOException ファイル操作に関する例外 <br> 
	 */
	// @category ファイル操作
	////////////////////////////////////////////////////////////////////////
	private void putAttachmentFile(BodyPart bodyPart) throws IOException, MessagingException {

		// テンポラリフォルダ内の添付ファイルダウンロード
		String fileName = stripDirectory(MimeUtility.decodeText(bodyPart.getFileName()));
		// The directory-free name is joined to the temp directory, and Common.getUniqueFilePath200
		// derives the final path from it.
		String filePath = Common.getUniqueFilePath200(new File(PathConstants.DIR_MAILTEMP_HOME, fileName).getAbsolutePath(), PathConstants.DIR_MAILTEMP_HOME);
		File attachmentFile = new File(filePath);
		// The trailing separator stops a sibling directory whose name starts with the same text
		// from passing the prefix test.
		String baseDir = new File(PathConstants.DIR_MAILTEMP_HOME).getCanonicalPath() + File.separator;
		// A name such as "..", which stripDirectory leaves unchanged, resolves outside the
		// directory and is rejected with IOException; callers turn that into -1.
		if (!attachmentFile.getCanonicalPath().startsWith(baseDir)) {
			throw new IOException("Invalid attachment file name: " + fileName);
		}

		// Opened before the try, so a failure in FileOutputStream still reaches the finally block
		// that closes it.
		InputStream in = bodyPart.getInputStream();
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(attachmentFile);
			// Copies in 256-byte chunks, checking for cancel between reads.
			byte[] buf = new byte[256];
			int len;
			while ((len = in.read(buf)) != -1) {
				// キャンセルされた場合
				if (isCancel) {
					// A cancel leaves a truncated file on disk, and that file still gets the
					// permission change below.
					break;
				}
				fos.write(buf, 0, len);
			}
			fos.flush();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
					// 発生しない
			}
			try {
				in.close();
			} catch (IOException e) {
				// 発生しない
			}
			// パーミッションを755に変更する。
			if (attachmentFile.exists()) {
			// Runs whenever the file exists, even after a copy error, through an external chmod
			// command.
			Common.execRuntime(new String[] {
				"chmod", "755", attachmentFile.getAbsolutePath()});
			}
		}
	}
	
	/**
	 * ファイル名からディレクトリ部分を取り除く。
	 * @param fileName ファイル名
	 * @return ディレクトリ部分を除いたファイル名
	 */
	private static String stripDirectory(String fileName) {
		// Cuts at whichever separator comes last: "a/b\\c.pdf" gives "c.pdf", and "dir/" gives an
		// empty string.
		int idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return idx >= 0 ? fileName.substring(idx + 1) : fileName;
	}

	/**
	 * 画像ファイルの出力と設定を行う。
	 *  <br> 
	 * @throws IOException ファイル操作に関する例外 <br> 
	 */
	// @category ファイル操作
	////////////////////////////////////////////////////////////////////////
	private File putImageFile(Context context, BodyPart bodyPart, boolean fetchContent) throws IOException, MessagingException {

		// createTempFile picks a unique "tmp…img" name in the app's cache directory; these files
		// are not among those wiped by the directory deletes above.
		File imageFile = File.createTempFile("tmp", ".img", context.getCacheDir());
		
		// 画像を取得しない場合は、空の一時ファイルのみ返す。
		if (!fetchContent) {
			// The file is still created so readBodyStructure can map the cid to a name.
			return imageFile;
		}
		
		InputStream in = bodyPart.getInputStream();
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(imageFile);
			byte[] buf = new byte[256];
			int len;
			while ((len = in.read(buf)) != -1) {
				// キャンセルされた場合
				if (isCancel) {
					// A cancel leaves a partial image file that is still returned and mapped.
					break;
				}

				fos.write(buf, 0, len);
			}
			fos.flush();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
					// 発生しない
			}
			try {
				in.close();
			} catch (IOException e) {
				// 発生しない
			}
		}
		
		return imageFile;
	}
	
	/**
	 * 現コンテキストフォルダの情報を初期化します。(サブフォルダ一覧はのぞく)<br />
	 */
	private void terminateNowRootFolder(){
		// Closes only the current top folder; it stays on the stack, and nowSubFolders is left as
		// it is.
		Folder folder = getNowRootFolder();
		terminateFolder(folder);
		pageNo = 1; // init
		pageMaxNo = 0;
		messageCount = 0;
		messageNo = 1;
		// A new cache, so rows from the closed folder are never shown again.
		inboxBindDataMap = new LinkedHashMap<Integer, InboxBindData>();
	}
	

	/**
	 * フォルダクローズ。<br />
	 * @param folder
	 */
	private void terminateFolder( Folder folder ){
		try{
			if( folder != null && folder.isOpen() ){
				folder.close(false); // 第1引数をtrueにすると、削除フラグの付いたメッセージがサーバから削除される。
			}
		} catch(Exception e){
			// Nothing
		}
	}


	/**
	 * 終息処理を行う。<br />
	 * フォルダとストアを閉じ、ページ情報を初期化する。<br />
	 *
	 */
	public void terminate(){
		
		// The size is read once and index 0 is removed each pass, so folders close from the root
		// down until the stack is empty.
		int len = treeFolderList.size();
		for (int index = 0; index < len; index++) {
			Folder folder = treeFolderList.get(0);
			terminateFolder(folder);
			treeFolderList.remove(folder);
		}

		if (store != null) {
			try {
				if (store.isConnected()) {
					// close also closes any folders of this store that are still open.
					store.close(); // 接続解除
				}
			} catch (Exception e) {
				// Nothing
			}
			store = null;
		}
		// Only the reference is dropped; the System properties set earlier stay in place.
		session = null;
		pageNo = 1; // init
		pageMaxNo = 0;
		messageCount = 0;
		messageNo = 1;
		inboxBindDataMap = new LinkedHashMap<Integer, InboxBindData>();
		// Every cleanup path, including the error rollbacks in the connect methods, ends with the
		// wrapper uninitialized.
		isInitialize = false;
	}

	/** 
	 * 送信日時の新しい順に並べ替え、年月ごとに見出しデータを挿入する。<br> 
	 *  <br> 
	 * @param imbList <br> 
	 */
	////////////////////////////////////////////////////////////////////////
	private void mailListSort(List<InboxBindData> imbList) {
		// Copied into an array so elements can be swapped by index.
		int len = imbList.size();
		InboxBindData[] imbAry = new InboxBindData[len];
		for (int kj = 0; kj < len; kj++) {
			imbAry[kj] = imbList.get(kj);
		}
		int lenJ = len - 1;
		InboxBindData tmp_data;
		// Exchange sort, quadratic in the row count, putting the newest dates first. A null date
		// swaps behind any non-null date, so dated rows come first, and equal dates are never
		// swapped.
		for (int ki = 0; ki < lenJ; ki++) {
			InboxBindData objA = imbAry[ki];
			int lenI = ki + 1;
			for (int ij = lenI; ij < len; ij++) {
				InboxBindData objB = imbAry[ij];
				
				boolean check;
				if (objA.sendDate != null && objB.sendDate != null) {
					check = objA.sendDate.compareTo(objB.sendDate) < 0;
				} else if (objA.sendDate == null && objB.sendDate != null) {
					check = true;
				} else {
					check = false;
				}
				if (check) {
					tmp_data = objB;
					imbAry[ij] = objA;
					imbAry[ki] = tmp_data;
					// objA must follow the new element in slot ki so later comparisons use the
					// current front value.
					objA = imbAry[ki];
				}
			}
		}
		// The list is rebuilt in sorted order, with heading rows added.
		imbList.clear();
		String formatss = "";
		SimpleDateFormat formatSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		for (int i = 0; i < len; i++) {
			InboxBindData data = imbAry[i];
			String format = "";
			if (data.sendDate != null) {
				String sdf = formatSdf.format(data.sendDate);
				// The first 7 characters of the "yyyy/MM/dd HH:mm:ss" form are the year and month,
				// which group rows by month.
				format = sdf.substring(0, 7);
			} else {
				// All undated rows share one "nothing" group at the end.
				format = "nothing";
			}

			// formatss starts empty, so the first row always gets a heading; because rows are
			// sorted, each month then gets exactly one heading row.
			if (!format.equalsIgnoreCase(formatss)) {
				// Heading rows have number 0, empty sender and subject, a null date, and the month
				// key in the fifth field.
				InboxBindData bindData = new InboxBindData("", null, "", 0, format, null, null );
				imbList.add(bindData);
				formatss = format;
			}
			imbList.add(data);
		}
	}
	
	//-------------------------------------------------------------------------
	// メールの処理にて描画エリアと端末両サイドのマージン量を取得する。(px)
	//-------------------------------------------------------------------------
	public int getBodyMargin() {
		// The fixed 4 px left margin used in every generated body style.
		return bodyMargin;
	}
}

/*
 * Static helpers that page through an IMAP folder with raw protocol commands, each run inside
 * IMAPFolder.doCommand. search sends SEARCH, either limited to one page's sequence range for the
 * date criteria or over the whole folder for UNSEEN, and returns message numbers. For UNSEEN it
 * also stores the reversed list in a shared static field. getMessageBeanList then fetches
 * INTERNALDATE and ENVELOPE for one page, taken from those numbers or, for ALL, from a computed
 * range, and turns each reply into a MessageBean. getIMAPMessageForOne fetches one message's
 * headers and full raw body into an IMAPMessageForOne.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap;

import android.text.TextUtils;

import com.sun.mail.iap.Argument;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.iap.Response;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.BODY;
import com.sun.mail.imap.protocol.ENVELOPE;
import com.sun.mail.imap.protocol.FetchResponse;
import com.sun.mail.imap.protocol.IMAPProtocol;
import com.sun.mail.imap.protocol.IMAPResponse;
import com.sun.mail.imap.protocol.INTERNALDATE;
import com.sun.mail.imap.protocol.Item;
import com.sun.mail.imap.protocol.RFC822DATA;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

/**
 * IMAP用ユーティリティ
 */
public class IMAPUtils {
    /** 未読検索の結果(降順) */
    private static List<Integer> conditionListForUnseen = new ArrayList<>(1);

    /**
     * コンストラクタ
     */
    private IMAPUtils() {
    }

    /**
     * 検索リスト取得
     *
     * @param imapFolder      IMAPFolder
     * @param imapCommand     IMAPコマンド
     * @param dispBasePageNo  表示対象とするページ(1始まり)
     * @param maxDispCount    表示上限数
     * @param messageCount    メール総数
     * @param dayForSince     遡る日数(SINCEのときのみ有効)
     * @return 取得したメール番号
     * @throws MessagingException 接続エラー
     */
    public static List<Integer> search(final IMAPFolder imapFolder, final IMAPCommand imapCommand, final int dispBasePageNo,
            final int maxDispCount, final int messageCount, final int dayForSince) throws MessagingException {
        // doCommand hands the folder's protocol object to the callback and returns whatever it
        // returns, so the cast relies on the callback building a List of Integer.
        return (List<Integer>) imapFolder.doCommand(new IMAPFolder.ProtocolCommand() {
            @Override
            public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                // Caps how many numbers are read from each SEARCH line: one page for date
                // searches, whose range already limits them, and every message for UNSEEN.
                int resultCountThisTime = 0;
                final Argument args = new Argument();

                if (imapCommand == IMAPCommand.SENTON) { // 送信日
                    resultCountThisTime = maxDispCount;
                    // The date criterion only filters inside this page's range. For example, page
                    // 1 with 100 messages and 20 per page sends "81:100".
                    args.writeAtom(getCommandIndex(dispBasePageNo, messageCount, maxDispCount));
                    args.writeAtom(IMAPCommand.SENTON.name());
                    args.writeAtom(getDateForSearch());
                } else if (imapCommand == IMAPCommand.SINCE) { // 到着日
                    resultCountThisTime = maxDispCount;
                    args.writeAtom(getCommandIndex(dispBasePageNo, messageCount, maxDispCount));
                    args.writeAtom(IMAPCommand.SINCE.name());
                    // dayForSince of zero or less makes getDateBeforeForSearch throw
                    // IllegalArgumentException, which leaves the callback unconverted.
                    args.writeAtom(getDateBeforeForSearch(dayForSince));
                } else if (imapCommand == IMAPCommand.UNSEEN) { // 未読
                    resultCountThisTime = messageCount;
                    // UNSEEN searches the whole folder; paging is done later in getMessageBeanList
                    // on the stored list.
                    args.writeAtom("1:*");
                    args.writeAtom(IMAPCommand.UNSEEN.name());
                }

                final Response[] r = protocol.command("SEARCH", args);
                // The last response is the tagged completion. Untagged SEARCH lines are read only
                // when it is OK; otherwise an empty list is returned.
                final Response response = r[r.length - 1];
                final List<Integer> resultList = new ArrayList<Integer>();
                if (response.isOK()) {
                    for (final Response response2 : r) {
                        if (response2 instanceof IMAPResponse) {
                            final IMAPResponse ir = (IMAPResponse) response2;
                            if (ir.keyEquals("SEARCH")) {
                                for (int i = 0; i < resultCountThisTime; i++) {
                                    // readNumber gives -1 once the line has no more numbers, which
                                    // ends this line early.
                                    final int msgNum = ir.readNumber();
                                    if (-1 == msgNum) {
                                        break;
                                    }

                                    resultList.add(msgNum);
                                }
                            }
                        }
                    }
                }

                // 未読の場合は降順に並べ替えて保持しておく
                if (imapCommand == IMAPCommand.UNSEEN) {
                    // The list is reversed from the order received and kept in the static field,
                    // replacing any earlier result, so getMessageBeanList can page it from the
                    // front.
                    Collections.reverse(resultList);
                    setConditionListForUnseen(resultList);
                }

                return resultList;
            }
        });
    }

    /**
     * Beanリスト取得
     *
     * @param imapFolder     IMAPFolder
     * @param imapCommand    IMAPコマンド
     * @param dispBasePageNo 表示対象とするページ
     * @param maxDispCount   表示上限数
     * @param messageCount   メール総数
     * @param conditionList  既存の検索結果
     * @return 取得したBeanリスト
     * @throws MessagingException
     */
    public static List<MessageBean> getMessageBeanList(final IMAPFolder imapFolder, final IMAPCommand imapCommand,
            final int dispBasePageNo, final int maxDispCount, final int messageCount,
            final List<Integer> conditionList) throws MessagingException {

        // For search-based commands an empty list means there is nothing to fetch, so the server
        // is not contacted.
        if (IMAPCommand.ALL != imapCommand && conditionList.size() == 0) {
            return new ArrayList<MessageBean>(1);
        }

        // For ALL, a page with no messages in it returns an empty list without contacting the server.
        if (IMAPCommand.ALL == imapCommand
                && messageCount - (Math.max(dispBasePageNo, 1) - 1) * maxDispCount < 1) {
            // Example with 45 messages and 20 per page: page 3 leaves 45 - 40 = 5, so it proceeds,
            // while page 4 gives 45 - 60 < 1 and stops here. A page below 1 counts as page 1.
            return new ArrayList<MessageBean>(1);
        }

        return (List<MessageBean>) imapFolder.doCommand(new IMAPFolder.ProtocolCommand() {
            @Override
            public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                StringBuilder sb = new StringBuilder();

                // 検索条件をセット
                // 送信日、到着日の場合は検索結果を利用
                if (imapCommand == IMAPCommand.SENTON || imapCommand == IMAPCommand.SINCE) {
                    // Date searches were already confined to one page, so every returned number
                    // goes into the comma-separated fetch set.
                    sb.append(TextUtils.join(",", conditionList.toArray()));
                } else if (imapCommand == IMAPCommand.UNSEEN) {
                    // 未読の検索結果から指定ページ分の番号を取り出す
                    int fromPosition = (dispBasePageNo - 1) * maxDispCount;

                    if (fromPosition < 0) {
                        fromPosition = 0;
                    }

                    int toPosition = fromPosition + maxDispCount;
                    final int readCountTotal = conditionList.size();

                    if (readCountTotal < toPosition) {
                        toPosition = readCountTotal;
                    }

                    List<Integer> dispList = new ArrayList<>(maxDispCount);
                    // Walking the reversed list backwards puts this page's numbers back in the
                    // order the server first returned them.
                    for (int i = toPosition - 1; i >= fromPosition; i--) {
                        dispList.add(conditionList.get(i));
                    }

                    sb.append(TextUtils.join(",", dispList));

                } else { // 全件の場合は番号指定
                    // ALL uses the same sequence range that search computes for the date criteria.
                    sb.append(getCommandIndex(dispBasePageNo, messageCount, maxDispCount));
                }

                final Argument args = new Argument();

                args.writeAtom(sb.toString());
                // Only the arrival date and envelope are requested, so message bodies are not
                // downloaded for the list.
                args.writeAtom("(INTERNALDATE ENVELOPE)");

                final Response[] r = protocol.command("FETCH", args);
                final Response response = r[r.length - 1];
                // Beans are added in the order the server sends FETCH responses, not necessarily
                // the order of the requested set.
                final List<MessageBean> resultList = new ArrayList<MessageBean>(maxDispCount);

                if (response.isOK()) {
                    for (final Response response2 : r) {
                        if (response2 instanceof FetchResponse) {
                            final FetchResponse ir = (FetchResponse) response2;
                            if (ir.keyEquals("FETCH")) {
                                final MessageBean bean = getMessageBean(ir);
                                if (bean != null) {
                                    resultList.add(bean);
                                }
                            }
                        }
                    }
                }

                // The folder's handlers receive all responses, such as mailbox updates.
                // handleResult then throws a ProtocolException when the completion is not OK, and
                // doCommand turns it into a MessagingException.
                protocol.notifyResponseHandlers(r);
                protocol.handleResult(response);

                return resultList;
            }
        });
    }

    /**
     * <code>conditionListForUnseen</code>変数
     *
     * @param conditionList 条件
     */
    private static void setConditionListForUnseen(List<Integer> conditionList) {
        IMAPUtils.conditionListForUnseen = conditionList;
    }

    /**
     * <code>conditionListForUnseen</code>変数
     *
     * @return IMAPUtils.conditionListForUnseen
     */
    public static List<Integer> getConditionListForUnseen() {
        return IMAPUtils.conditionListForUnseen;
    }

    /**
     * IMAPMessageForOneオブジェクトを取得する。
     * 
     * @param imapFolder IMAPFolder
     * @param messageKey キー
     * @param session セッションオブジェクト
     * @return IMAPMessageForOneオブジェクト
     * @throws MessagingException メール取得エラー
     */
    public static IMAPMessageForOne getIMAPMessageForOne(final IMAPFolder imapFolder,
            final int messageKey , final Session session) throws MessagingException {
        // IMAP sequence numbers start at 1, so zero or a negative key is rejected before any
        // command is sent.
        if (messageKey <= 0) {
            throw new IllegalArgumentException();
        }
        return (IMAPMessageForOne) imapFolder.doCommand(new IMAPFolder.ProtocolCommand() {
            @Override
            public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                final Argument args = new Argument();
                args.writeNumber(messageKey);
                // RFC822.HEADER returns the header block, and BODY.PEEK[] returns the whole raw
                // message without setting the Seen flag.
                args.writeAtom("(RFC822.HEADER BODY.PEEK[])");

                final Response[] r = protocol.command("FETCH", args);
                final IMAPMessageForOne message = new IMAPMessageForOne(session);

                final Response response = r[r.length - 1];
                if (response.isOK()) {
                    for (final Response response2 : r) {
                        if (response2 instanceof FetchResponse) {
                            final FetchResponse ir = (FetchResponse) response2;
                            if (ir.keyEquals("FETCH")) {
                                final int itemCount = ir.getItemCount();
                                for (int i = 0; i < itemCount; i++) {
                                    final Item item = ir.getItem(i);
                                    ByteArrayInputStream bais = null;
                                    // Header bytes are parsed below. The full body item is stored
                                    // as raw content and skips header parsing. Any other item is
                                    // ignored.
                                    if (item instanceof RFC822DATA) {
                                        bais = ((RFC822DATA) item).getByteArrayInputStream();
                                    } else if (item instanceof BODY) {
                                        bais = ((BODY) item).getByteArrayInputStream();
                                        message.setContent(bais);
                                        continue;
                                    } else {
                                        continue;
                                    }

                                    final InternetHeaders headers = new InternetHeaders();
                                    try {
                                        headers.load(bais);
                                    } catch (MessagingException e) {
                                        // The callback may only throw ProtocolException, so a
                                        // header parse failure is wrapped and propagates as a
                                        // RuntimeException.
                                        throw new RuntimeException(e);
                                    }

                                    final Enumeration he = headers.getAllHeaders();
                                    while (he.hasMoreElements()) {
                                        final Header h = (Header) he.nextElement();
                                        final String name = h.getName();
                                        final String value = h.getValue();
                                        // addHeader appends, so repeated names such as Received
                                        // are all kept in the order they were loaded.
                                        message.getHeaders().addHeader(name, value);
                                    }
                                }
                            }
                        }
                    }
                }

                protocol.notifyResponseHandlers(r);
                protocol.handleResult(response);
                return message;
            }
        });
    }

    /**
     * メールの番号に基づきコマンドを組み立てる
     * 
     * @param pageNo      指定ページ
     * @param messageCount   メール総数
     * @param maxDispCount 表示上限数
     * @return コマンド
     */
    private static String getCommandIndex(final int pageNo, final int messageCount, final int maxDispCount) {
        // Counts pages back from the highest sequence number. With 100 messages and 20 per page,
        // page 1 gives "81:100" and page 2 gives start 100 - 39 = 61 and end 100 - 20 = 80. With
        // 30 messages, page 2 gives start 30 - 39, raised to 1, and end 10, so "1:10".
        StringBuilder sb = new StringBuilder();

        if (pageNo <= 1) {
            int start = messageCount - (maxDispCount - 1);
            if (start < 1) {
                start = 1;
            }
            sb.append(start);
            sb.append(":");
            sb.append(messageCount);
        } else {
            int start = messageCount - (pageNo * maxDispCount - 1);
            int end = messageCount - ((pageNo - 1) * maxDispCount);

            if (start < 1) {
                start = 1;
            }

            sb.append(start);
            sb.append(":");
            sb.append(end);
        }

        return sb.toString();
    }

    /**
     * レスポンスからMessageBeanを取得
     * 
     * @param ir レスポンス
     * @return MessageBean
     */
    private static MessageBean getMessageBean(final FetchResponse ir) {
        // Items other than INTERNALDATE and ENVELOPE are ignored, and fields whose item is missing
        // stay unset. The subject is stored exactly as the envelope carries it.
        final int itemCount = ir.getItemCount();
        final MessageBean bean = new MessageBean();
        for (int i = 0; i < itemCount; i++) {
            final Item item = ir.getItem(i);
            if (item instanceof INTERNALDATE) {
                bean.setDate(((INTERNALDATE) item).getDate());
            } else if (item instanceof ENVELOPE) {
                final ENVELOPE envelope = ((ENVELOPE) item);
                bean.setSubject(envelope.subject);
                bean.setFrom(envelope.from);
            }
        }
        return bean;
    }

    /**
     * 文字列をデコード
     * 
     * @param text テキスト
     * @return デコード済み
     */
    public static String toDecodeText(final String text) {
        // Null or empty input yields "". unfold joins folded header lines before decodeText
        // decodes MIME encoded words, and an unsupported charset also yields "".
        if (TextUtils.isEmpty(text)) {
            return "";
        }

        try {
            return MimeUtility.decodeText(MimeUtility.unfold(text));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * 現在日時を「15-Dec-2014」形式で返す。
     * 
     * @return 検索用日時
     */
    private static String getDateForSearch() {
        // Locale.US keeps month abbreviations in English, as IMAP date search criteria expect,
        // whatever the device language.
        final SimpleDateFormat sdf = new SimpleDateFormat("d'-'MMM'-'yyyy", Locale.US);
        final java.util.Calendar calendar = java.util.Calendar.getInstance();
        final Date today = calendar.getTime();
        final String dateText = sdf.format(today);
        return dateText;
    }

    /**
     * 現在日時から{dayBefore}日前の日時を「15-Dec-2014」形式で返す。
     * @param dayBefore 日数
     * @return 検索用日時
     */
    private static String getDateBeforeForSearch(final int dayBefore) {
        // A zero or negative day count is rejected instead of producing today or a future date.
        if (dayBefore <= 0) {
            throw new IllegalArgumentException();
        }
        final SimpleDateFormat sdf = new SimpleDateFormat("d'-'MMM'-'yyyy", Locale.US);
        final java.util.Calendar calendar = java.util.Calendar.getInstance();

        // Calendar.add crosses month and year boundaries as needed, so subtracting 30 days early
        // in a month lands in the previous month.
        calendar.add(java.util.Calendar.DAY_OF_MONTH, -dayBefore);

        final Date fromDate = calendar.getTime();
        final String dateText = sdf.format(fromDate);
        return dateText;
    }
}

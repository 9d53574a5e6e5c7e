package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;

import com.icegreen.greenmail.store.MailFolder;
import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.MailSettingActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPCommand;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.IMAPUtils;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mail.imap.MessageBean;

/**
 * The rules under the mail jobs: the input checks of the mail settings, the IMAP searches and pages
 * of the inbox, the connection errors, and how a message becomes HTML and attachment files.
 */
@RunWith(RobolectricTestRunner.class)
public class MailRulesTest extends MailServer {
    TopMenueActivity top;
    /**
     * Comes from getInstance rather than being built here, so the settings that account() writes
     * stay on this one object. MailServer terminates it after every test.
     */
    final ReceiveMailWrapper wrapper = ReceiveMailWrapper.getInstance();

    @Before
    public void startApp() {
        // Reaches the top menu through Launcher.start and Launcher.agree; the settings test walks
        // on from here, and the other tests take their application context from it.
        top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
    }

    @Test
    public void mailSettingsRejectWrongInputWithTheFieldAndRule() throws Exception {
        top.findViewById(R.id.TopSettingButton).performClick();
        SettingMenueActivity menu = Launcher.follow(top, SettingMenueActivity.class);
        menu.findViewById(R.id.EmailSettingButton).performClick();
        MailSettingActivity setting = Launcher.follow(menu, MailSettingActivity.class);
        // Without SSL the port field shows 143, and ticking SSL changes it to 993.
        assertEquals("143", text(setting, R.id.MailSettingPortNumber));
        ((CheckBox) setting.findViewById(R.id.MailSettingSSL)).setChecked(true);
        assertEquals("993", text(setting, R.id.MailSettingPortNumber));

        // Each row breaks exactly one field. The rows cover an empty account, a non-ASCII password
        // character, an over-long host name, a letter in the port, a leading zero ("0143", which
        // counts as out of range rather than badly formatted) and 65536, one above the top port.
        // The expected text is built with fmt from the same string resources the screen uses.
        String[][] cases = {
                // account, password, host, port, expected message
                {"", "", "127.0.0.1", "143", fmt(setting, R.string.MSG_REQUIRED_ERR, R.string.SUBMSG_MAIL_ACCOUNTNAME_ERR)},
                {"user", "pässword", "127.0.0.1", "143", fmt(setting, R.string.MSG_CHAR_TYPE_ERR,
                        R.string.SUBMSG_MAIL_PASSWORD_ERR, R.string.SUBMSG_FTPPASSWORD_LEN_ERR)},
                {"user", "", "mail.example.com.a-very-long-domain.jp", "143", fmt(setting, R.string.MSG_LENGTH_ERR,
                        R.string.SUBMSG_MAIL_HOSTNAME_ERR, R.string.SUBMSG_PROFILENAME_LEN_ERR)},
                {"user", "", "127.0.0.1", "14a", fmt(setting, R.string.MSG_FORMAT_ERR,
                        R.string.SUBMSG_MAIL_PORTNUMBER_ERR, R.string.SUBMSG_PORTNO_RANGE)},
                {"user", "", "127.0.0.1", "0143", fmt(setting, R.string.MSG_NUM_RANGE_ERR,
                        R.string.SUBMSG_MAIL_PORTNUMBER_ERR, R.string.SUBMSG_PORTNO_RANGE)},
                {"user", "", "127.0.0.1", "65536", fmt(setting, R.string.MSG_NUM_RANGE_ERR,
                        R.string.SUBMSG_MAIL_PORTNUMBER_ERR, R.string.SUBMSG_PORTNO_RANGE)},
        };
        for (String[] c : cases) {
            type(setting, R.id.MailSettingAccountName, c[0]);
            type(setting, R.id.MailSettingPassword, c[1]);
            type(setting, R.id.MailSettingHostName, c[2]);
            type(setting, R.id.MailSettingPortNumber, c[3]);
            // Advances the main looper one second of its clock so posted work runs before Save is
            // pressed.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            setting.findViewById(R.id.MailSettingSave).performClick();
            // Every invalid row must raise an alert with exactly this text; the alert is dismissed
            // before the next row is typed.
            assertEquals(c[4], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // No rejected save closed the screen.
        assertFalse(setting.isFinishing());
    }

    @Test
    public void theInboxSearchesAndPagesByMessageNumber() throws Exception {
        MailFolder inbox = inbox();
        // Twelve mails: 1 to 6 are read, so 7 to 12 are unread. Numbers divisible by 3 are 60 days
        // old, so the 30-day search matches 1, 2, 4, 5, 7, 8, 10 and 11.
        for (int i = 1; i <= 12; i++) {
            // 1 to 6 are read; 3, 6, 9 and 12 came 60 days ago
            deliver(inbox, text("M" + i, "m", i % 3 == 0 ? 60 : 0), i <= 6);
        }
        // Opens INBOX read-only with JavaMail directly, so IMAPUtils is tested without the
        // wrapper.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", IMAP_PORT, "user", "secret");
        IMAPFolder folder = (IMAPFolder) store.getFolder("INBOX");
        folder.open(Folder.READ_ONLY);
        try {
            // All: page 1 holds the newest five, the last page only what is left
            assertEquals(Arrays.asList("M8", "M9", "M10", "M11", "M12"), subjects(IMAPUtils.getMessageBeanList(
                    folder, IMAPCommand.ALL, 1, 5, 12, null)));
            // Paging counts from the newest mail. Page 1 of five is 12−5+1..12, that is 8..12;
            // page 3 would start at 12−15+1 = −2, which is cut to 1, leaving 1..2. Each list comes
            // back oldest first.
            assertEquals(Arrays.asList("M1", "M2"), subjects(IMAPUtils.getMessageBeanList(
                    folder, IMAPCommand.ALL, 3, 5, 12, null)));

            // Unread: the whole mailbox is searched, newest first, and kept for opening a row
            List<Integer> unseen = IMAPUtils.search(folder, IMAPCommand.UNSEEN, 1, 2, 12, 30);
            // The page arguments do not narrow this search: all six unread numbers come back,
            // newest first.
            assertEquals(Arrays.asList(12, 11, 10, 9, 8, 7), unseen);
            // The very list returned is the one kept for getConditionListForUnseen.
            assertSame(unseen, IMAPUtils.getConditionListForUnseen());
            // Page 2 of two takes entries 2 and 3 of the unseen list, numbers 10 and 9, which come
            // back oldest first as M9 and M10.
            assertEquals(Arrays.asList("M9", "M10"), subjects(IMAPUtils.getMessageBeanList(
                    folder, IMAPCommand.UNSEEN, 2, 2, 12, unseen)));

            // 30 days: only the numbers of the page are searched
            List<Integer> since = IMAPUtils.search(folder, IMAPCommand.SINCE, 2, 5, 12, 30);
            // Page 2 of five covers numbers 3..7. Of these, 3 and 6 are 60 days old, leaving 4, 5
            // and 7.
            assertEquals(Arrays.asList(4, 5, 7), since);
            assertEquals(Arrays.asList("M4", "M5", "M7"), subjects(IMAPUtils.getMessageBeanList(
                    folder, IMAPCommand.SINCE, 2, 5, 12, since)));
            // No match: no fetch
            assertTrue(IMAPUtils.getMessageBeanList(folder, IMAPCommand.SINCE, 1, 5, 12,
                    Collections.<Integer>emptyList()).isEmpty());
        } finally {
            // Closing in finally ends the IMAP connection even when an assertion fails.
            store.close();
        }
    }

    @Test
    public void theConnectionFailsWithTheCodesMessages() {
        Context context = top.getApplicationContext();
        // The wrong password reaches the server, so both entry points report an authentication
        // error, and the wrapper stays uninitialised.
        account("wrong", IMAP_PORT);
        assertEquals(context.getString(R.string.MSG_MAIL_AUTH_ERR), wrapper.initialize(context));
        assertEquals(context.getString(R.string.MSG_MAIL_AUTH_ERR), wrapper.testMailConnect(context));
        assertFalse(wrapper.getIsInitialize());
        // With the server stopped nothing listens on the port, so even the right password now
        // gives the connect error.
        greenMail.stop();
        account("secret", IMAP_PORT);
        assertEquals(context.getString(R.string.MSG_MAIL_CONNECT_ERR), wrapper.initialize(context));
        assertEquals(context.getString(R.string.MSG_MAIL_CONNECT_ERR), wrapper.testMailConnect(context));
        assertFalse(wrapper.getIsInitialize());
    }

    @Test
    public void messagesBecomeHtmlAndAttachmentFiles() throws Exception {
        MailFolder inbox = inbox();
        // Delivered in the order PDF-only, mixed, picture, HTML. setMessageNo counts from the
        // newest, so message 1 below is the HTML mail and message 4 is the PDF-only one.
        deliver(inbox, mail("Report only", 0, "%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"), "application/pdf"), false);
        deliver(inbox, mail("Some files", 0, multipart("mixed",
                part("Two files", "text/plain; charset=UTF-8", null),
                part("%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"), "application/pdf", "report.pdf"),
                part("notes".getBytes("US-ASCII"), "text/plain", "notes.txt")), null), false);
        deliver(inbox, picture(), false);
        deliver(inbox, mail("Html news", 0, "<h1>News</h1><img src=\"http://example.com/a.png\">",
                "text/html; charset=UTF-8"), false);
        Context context = top.getApplicationContext();
        account("secret", IMAP_PORT);
        // A null result from initialize means success.
        assertNull(wrapper.initialize(context));

        // HTML: taken as it is, its image tags counted
        StringBuilder html = new StringBuilder();
        wrapper.setMessageNo(1);
        // The result is the image-tag count: the HTML has one img, so 1.
        assertEquals(1, wrapper.getMessageHtml(context, false, html));
        assertTrue(wrapper.getIsHtmlMail() && html.toString().contains("<h1>News</h1>"));

        // Related: the cid picture is written to a file that the HTML names instead
        html.setLength(0);
        wrapper.setMessageNo(2);
        // With the flag true, the related picture's cid reference is replaced by a tmp….img file
        // name in the cache directory, and the result still counts one image.
        assertEquals(1, wrapper.getMessageHtml(context, true, html));
        Matcher image = Pattern.compile("<img src=\"(tmp[^\"]*\\.img)\">").matcher(html);
        assertTrue(html.toString(), image.find());
        // The written file must hold exactly the JPEG bytes that jpeg() encodes.
        assertArrayEquals(jpeg(), Files.readAllBytes(new File(context.getCacheDir(), image.group(1)).toPath()));

        // Mixed: the text is shown, the supported attachments counted and saved, others skipped
        html.setLength(0);
        wrapper.setMessageNo(3);
        // The mixed mail has no img tag, so 0. Only report.pdf counts as an attachment; notes.txt
        // is neither counted nor written into the mail temp directory.
        assertEquals(0, wrapper.getMessageHtml(context, false, html));
        assertTrue(html.toString().contains("Two files"));
        assertEquals(1, wrapper.getAttachmentFileCount());
        assertEquals(1, wrapper.getAttachmentFileInMessage());
        assertEquals(Arrays.asList("report.pdf"), Arrays.asList(new File(PathConstants.DIR_MAILTEMP_HOME).list()));

        // A single part that is not text is not supported
        wrapper.setMessageNo(4);
        // A body that is one non-text part gives −2 from both calls.
        assertEquals(-2, wrapper.getMessageHtml(context, false, new StringBuilder()));
        assertEquals(-2, wrapper.getAttachmentFileInMessage());
    }

    void account(String password, int port) {
        wrapper.setmailSettingAccountName("user");
        wrapper.setmailSettingPassword(password);
        wrapper.setmailSettingHostName("127.0.0.1");
        wrapper.setmailSettingPortNumber(String.valueOf(port));
        wrapper.setisMailSettingSSL(false);
        wrapper.setLineCount(10);
        wrapper.setIMAPCommand(IMAPCommand.ALL);
    }

    static List<String> subjects(List<MessageBean> beans) {
        List<String> subjects = new ArrayList<>();
        for (MessageBean bean : beans) {
            subjects.add(bean.getSubject());
        }
        return subjects;
    }

    /**
     * Resolves each sub-message id to its string and formats the main template with them. For
     * example, MSG_REQUIRED_ERR with SUBMSG_MAIL_ACCOUNTNAME_ERR gives the exact text the alert
     * must show.
     */
    static String fmt(Context context, int message, int... args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = context.getString(args[i]);
        }
        return String.format(context.getString(message), values);
    }

    static String text(MailSettingActivity setting, int id) {
        return ((EditText) setting.findViewById(id)).getText().toString();
    }
}

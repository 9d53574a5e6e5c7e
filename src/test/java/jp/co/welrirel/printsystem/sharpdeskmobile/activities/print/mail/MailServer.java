package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import static jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Flags;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * GreenMail, the IMAP server of the mail tests, on 127.0.0.1 in this process with the account
 * user/secret, and the mails that the tests deliver to it.
 */
@Config(shadows = {MailServer.SearchWithStar.class, HostEvents.LaidOutWebView.class, MailServer.PhoneBitmapFactory.class},
        instrumentedPackages = "com.icegreen.greenmail.imap.commands")
public abstract class MailServer {
    static final int IMAP_PORT = 3143;

    /**
     * GreenMail 1.6 reads a SEARCH sequence set such as "1:*" as an atom, which stops at '*', and
     * answers the app's unread search with BAD. Its atoms take '*' here, as IMAP sequence sets do.
     */
    @Implements(className = "com.icegreen.greenmail.imap.commands.CommandParser$AtomCharValidator", isInAndroidSdk = false)
    public static class SearchWithStar {
        @Implementation
        public boolean isValid(char c) {
            return c > 0x1f && c < 0x7f && "(){ %\"\\]".indexOf(c) < 0;
        }
    }

    /**
     * BitmapFactory answers null for a file that it cannot decode, as on a phone. The attachment
     * list draws its rows while the app's sync thread is still writing their thumbnails (it sets
     * each one on its row once written); Robolectric's decoder throws on a half-written PNG.
     */
    @Implements(BitmapFactory.class)
    public static class PhoneBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
            try {
                return ShadowBitmapFactory.decodeFile(pathName, options);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    GreenMail greenMail;
    GreenMailUser user;

    @Before
    public void startImap() {
        greenMail = new GreenMail(new ServerSetup(IMAP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        user = greenMail.setUser("user@localhost", "user", "secret");
    }

    @After
    public void stopImap() {
        ReceiveMailWrapper.getInstance().terminate();
        greenMail.stop();
    }

    /** A mail sent at the start of the day daysAgo days ago (GreenMail's SENTON takes that instant). */
    static MimeMessage mail(String subject, int daysAgo) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom("sender@example.com");
        m.setRecipients(MimeMessage.RecipientType.TO, "user@localhost");
        m.setSubject(subject);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        m.setSentDate(day.getTime());
        return m;
    }

    static MimeMessage mail(String subject, int daysAgo, Object content, String type) throws Exception {
        MimeMessage m = mail(subject, daysAgo);
        if (content instanceof MimeMultipart) {
            m.setContent((MimeMultipart) content);
        } else if (content instanceof byte[]) {
            m.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) content, type)));
        } else {
            m.setContent(content, type);
        }
        m.saveChanges();
        return m;
    }

    static MimeMessage text(String subject, String body, int daysAgo) throws Exception {
        return mail(subject, daysAgo, body, "text/plain; charset=UTF-8");
    }

    /** A body part; an attachment when it has a file name. */
    static MimeBodyPart part(Object data, String type, String fileName) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        if (data instanceof byte[]) {
            part.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) data, type)));
        } else {
            part.setContent(data, type);
        }
        if (fileName != null) {
            part.setFileName(fileName);
            part.setDisposition(Part.ATTACHMENT);
        }
        return part;
    }

    static MimeMultipart multipart(String subtype, MimeBodyPart... parts) throws Exception {
        MimeMultipart multipart = new MimeMultipart(subtype);
        for (MimeBodyPart part : parts) {
            multipart.addBodyPart(part);
        }
        return multipart;
    }

    /** Puts a mail into a folder as the server delivers it, received when it was sent, unread unless seen. */
    static void deliver(MailFolder folder, MimeMessage m, boolean seen) throws Exception {
        folder.appendMessage(m, seen ? new Flags(Flags.Flag.SEEN) : new Flags(), m.getSentDate());
    }

    MailFolder inbox() throws Exception {
        return greenMail.getManagers().getImapHostManager().getInbox(user);
    }

    /** A small JPEG photo. */
    static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 40, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A zip made with zip4j holding the photo inside-NAME.jpg, locked with password unless it is null. */
    byte[] zip(String name, String password) throws Exception {
        File dir = temp.newFolder();
        File entry = new File(dir, "inside-" + name + ".jpg");
        Files.write(entry.toPath(), jpeg());
        ZipParameters parameters = new ZipParameters();
        if (password != null) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            parameters.setPassword(password);
        }
        File zip = new File(dir, name + ".zip");
        new ZipFile(zip).addFile(entry, parameters);
        return Files.readAllBytes(zip.toPath());
    }

    /** The mail with a PDF, a photo and two zips, the second locked with "zip-secret". */
    MimeMessage attachments() throws Exception {
        return mail("Attachments", 0, multipart("mixed",
                part("See the files", "text/plain; charset=UTF-8", null),
                part("%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"), "application/pdf", "report.pdf"),
                part(jpeg(), "image/jpeg", "photo.jpg"),
                part(zip("open", null), "application/zip", "open.zip"),
                part(zip("locked", "zip-secret"), "application/zip", "locked.zip")), null);
    }

    /** An HTML mail whose picture is a related part that the HTML names by its Content-ID. */
    static MimeMessage picture() throws Exception {
        MimeBodyPart image = part(jpeg(), "image/jpeg", null);
        image.setContentID("<pic1>");
        return mail("Picture", 0, multipart("related",
                part("<p>Look</p><img src=\"cid:pic1\">", "text/html; charset=UTF-8", null), image), null);
    }

    /**
     * Fills the inbox, oldest first: seven fillers (sent today, or 60 days ago for even ones, and
     * Filler 3 ten days ago; Filler 3 to 7 read), the attachments mail, an old letter from 60 days
     * ago, the picture mail, an HTML mail and a plain text mail; and INBOX.Work with one mail.
     */
    void mailbox() throws Exception {
        MailFolder inbox = inbox();
        for (int i = 1; i <= 7; i++) {
            deliver(inbox, text("Filler " + i, "filler", i == 3 ? 10 : i % 2 == 0 ? 60 : 0), i > 2);
        }
        deliver(inbox, attachments(), false);
        deliver(inbox, text("Old letter", "from long ago", 60), false);
        deliver(inbox, picture(), false);
        deliver(inbox, mail("Html news", 0, "<h1>News</h1>", "text/html; charset=UTF-8"), false);
        deliver(inbox, text("Plain note", "Hello from the plain text mail", 0), false);
        deliver(greenMail.getManagers().getImapHostManager().createMailbox(user, "INBOX.Work"),
                text("In the work folder", "work", 0), false);
    }

    /** Stores the account as the mail settings screen saves it: ten rows a page, all mails. */
    static void account(Activity activity) {
        SharedPreferences prefs = Launcher.prefs();
        ProfileData profile = new ProfileData(prefs, activity.getString(R.string.profilesearch1st));
        profile.setmailSettingAccountName("user");
        profile.setmailSettingPassword("secret");
        profile.setmailSettingHostName("127.0.0.1");
        profile.setmailSettingPortNumber(String.valueOf(IMAP_PORT));
        profile.setMailSettingDisplayCountIndex(0);
        profile.setMailSettingDefaultDisplayIndex(0);
        profile.setProfileData(prefs);
    }

    /** Registers the MFP stand-in on 127.0.0.1 and chooses it, as the app stores a printer. */
    static void printer() {
        PrinterData mfp = Mfp.printer("127.0.0.1");
        mfp.setisAlwaysOn(true);
        mfp.setisExistsPCL(true);
        mfp.setisExistsPS(true);
        Mfp.register(mfp, "");
    }

    /** Waits for the app's alert with the given message and closes it. */
    static void alert(Activity activity, int message) throws InterruptedException {
        String text = activity.getString(message);
        until(text, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && text.equals(shadowOf(d).getMessage().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /**
     * Builds the activity that from has started. It gets a copy of the intent, as on a phone,
     * since these activities put their result into their own intent.
     */
    static <T extends Activity> T child(Activity from, Class<T> next) throws InterruptedException {
        until(next.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, new Intent(intent)).setup().get();
    }

    /** Hands the result of a finished activity to the one that started it for a result. */
    static void back(Activity from, Activity to) {
        shadowOf(to).receiveResult(new Intent(to, from.getClass()),
                shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The rows of a list view's adapter. */
    static List<Object> items(Activity activity, int listId) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /** Runs action and waits until the list view has a new adapter. */
    static void refresh(Activity activity, int listId, Runnable action) throws InterruptedException {
        ListView list = activity.findViewById(listId);
        Object before = list.getAdapter();
        action.run();
        until("the list", () -> list.getAdapter() != before);
    }

    /** Taps a row as the list view's own click does. */
    static void tapRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }
}

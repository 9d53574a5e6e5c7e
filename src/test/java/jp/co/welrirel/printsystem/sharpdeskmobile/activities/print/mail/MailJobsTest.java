/*
 * Drives the mail screens end to end against a local IMAP server, through helpers inherited from
 * MailServer such as mailbox, deliver, refresh and child. openInbox walks from the top menu to the
 * print menu's e-mail button, keeps the split preview in the preview field and returns the inbox
 * child. print later sends a job from that preview or from an attachment preview. The static
 * helpers read rows straight from a list's adapter items and tap them. tap, filter and the folder
 * steps wrap their clicks in refresh, so the test goes on only once the list is shown again.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import static jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.SaveFilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.PrintMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.SplitPrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.MailSettingActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import stubs.mfp.MfpStandIn;

/**
 * The mail jobs from their starts against GreenMail: mail settings and their connection test, the
 * inbox with its folders, pages and filters, a mail printed on the MFP stand-in, and attachments
 * listed, unzipped, saved and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest extends MailServer {

    @Test
    public void mailSettingsAreTestedAgainstTheServerAndSaved() throws Exception {
        // Passes the EULA and opens the mail settings through the settings menu. The settings are
        // typed first with a wrong password so that the connection test fails, then with the right
        // one.
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        top.findViewById(R.id.TopSettingButton).performClick();
        SettingMenueActivity menu = Launcher.follow(top, SettingMenueActivity.class);
        menu.findViewById(R.id.EmailSettingButton).performClick();
        MailSettingActivity setting = Launcher.follow(menu, MailSettingActivity.class);

        type(setting, R.id.MailSettingAccountName, "user");
        type(setting, R.id.MailSettingPassword, "wrong");
        type(setting, R.id.MailSettingHostName, "127.0.0.1");
        type(setting, R.id.MailSettingPortNumber, String.valueOf(IMAP_PORT));
        setting.findViewById(R.id.MailSettingTest).performClick();
        alert(setting, R.string.MSG_MAILTEST_FAIL);

        type(setting, R.id.MailSettingPassword, "secret");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        setting.findViewById(R.id.MailSettingTest).performClick();
        alert(setting, R.string.MSG_MAILTEST_SUCCESS);

        // The thirty-mail display and the unread default are stored as the indices 1 and 1 checked
        // below.
        setting.findViewById(R.id.MailSettingDisplayThirty).performClick();
        setting.findViewById(R.id.MailSettingDefaultDisplayUnseen).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        setting.findViewById(R.id.MailSettingSave).performClick();
        // The save closes the screen. The values are read back through a new ProfileData on the
        // stored preferences, so they must have been written there.
        assertTrue(setting.isFinishing());
        ProfileData saved = new ProfileData(Launcher.prefs(), setting.getString(R.string.profilesearch1st));
        assertArrayEquals(new Object[] {"user", "secret", "127.0.0.1", String.valueOf(IMAP_PORT), 1, 1},
                new Object[] {saved.getmailSettingAccountName(), saved.getmailSettingPassword(),
                        saved.getmailSettingHostName(), saved.getmailSettingPortNumber(),
                        saved.getMailSettingDisplayCountIndex(), saved.getMailSettingDefaultDisplayIndex()});
    }

    @Test
    public void theInboxListsFiltersOpensAndPrintsAMail() throws Exception {
        mailbox();
        InboxActivity inbox = openInbox();
        // Only rows with a send date count as mails, so folder and paging rows drop out, and the
        // first page holds ten mails.
        assertEquals(Arrays.asList("Plain note", "Html news", "Picture", "Attachments", "Filler 7", "Filler 5",
                "Filler 3", "Old letter", "Filler 4", "Filler 6"), subjects(inbox));
        // Row 2 is the Work folder, whose name sits in fromName.
        assertEquals("Work", rows(inbox).get(2).fromName);
        // The last row is the next-page row. Tapping it brings the total to twelve mails, adding
        // Filler 1 and Filler 2.
        tap(inbox, rows(inbox).size() - 1); // the next-page row
        assertEquals(12, subjects(inbox).size());
        assertTrue(subjects(inbox).containsAll(Arrays.asList("Filler 1", "Filler 2")));

        filter(inbox, 1);
        assertEquals(Arrays.asList("Plain note", "Html news", "Picture", "Attachments", "Filler 1", "Filler 2",
                "Old letter"), subjects(inbox));
        filter(inbox, 2);
        assertEquals(Arrays.asList("Plain note", "Html news", "Picture", "Attachments", "Filler 7", "Filler 5"),
                subjects(inbox));
        filter(inbox, 3);
        assertEquals(Arrays.asList("Plain note", "Html news", "Picture", "Attachments", "Filler 7", "Filler 5",
                "Filler 3"), subjects(inbox));
        // Back to all mails before the folder is opened.
        filter(inbox, 0);

        // Opening the folder lists only its one mail.
        tap(inbox, position(inbox, "Work"));
        assertEquals(Arrays.asList("In the work folder"), subjects(inbox));
        // The up-dir button returns to the top folder, which the path then names as INBOX.
        refresh(inbox, R.id.InboxList, () -> inbox.findViewById(R.id.inbox_updir).performClick());
        assertEquals("INBOX", ((android.widget.TextView) inbox.findViewById(R.id.InboxPath)).getText().toString());

        tap(inbox, position(inbox, "Plain note"));
        EmailTextActivity text = child(inbox, EmailTextActivity.class);
        String shown = shown(text);
        // The preview HTML holds the subject as a header line, followed by the plain text body.
        assertTrue(shown.contains("Subject: Plain note<br />") && shown.contains("Hello from the plain text mail"));

        try (MfpStandIn mfp = Mfp.start("jobs=" + temp.newFolder("mfp"))) {
            text.findViewById(R.id.PreviewPrint).performClick();
            until("the print image of the mail", text::isFinishing);
            back(text, inbox);
            back(inbox, preview);
            print(preview, mfp);
        }
    }

    @Test
    public void aRowOfThe30DayFilterOpensItsOwnMail() throws Exception {
        mailbox();
        InboxActivity inbox = openInbox();
        filter(inbox, 3);
        // The filter leaves out "Old letter", which lies between "Picture" and "Attachments".
        tap(inbox, position(inbox, "Attachments"));
        // The opened mail is the one tapped, so positions in the filtered list map to the right
        // message.
        assertTrue(shown(child(inbox, EmailTextActivity.class)).contains("Subject: Attachments<br />"));
    }

    @Test
    public void attachmentsAreListedUnzippedSavedAndPrinted() throws Exception {
        // Only the attachments mail is delivered to the inbox.
        deliver(inbox(), attachments(), false);
        InboxActivity inbox = openInbox();
        tap(inbox, position(inbox, "Attachments"));
        EmailTextActivity text = child(inbox, EmailTextActivity.class);
        shown(text);
        text.findViewById(R.id.ViewMailAttachment).performClick();
        V2MailAttachmentPrintPreviewActivity attachmentPreview = child(text, V2MailAttachmentPrintPreviewActivity.class);
        MailAttachmentActivity files = child(attachmentPreview, MailAttachmentActivity.class);
        // The listing loads asynchronously, so the test waits for names before comparing them.
        until("the attachments", () -> names(files).size() > 0);
        assertEquals(Arrays.asList("locked.zip", "open.zip", "photo.jpg", "report.pdf"), names(files));

        // Tapping open.zip unpacks it and lists its one image in place of the attachments.
        refresh(files, R.id.SaveFilerList, () -> tapFile(files, "open.zip"));
        assertEquals(Arrays.asList("inside-open.jpg"), names(files));
        refresh(files, R.id.SaveFilerList, () -> files.findViewById(R.id.savefiler_updir).performClick());
        // A wrong password for locked.zip gives the zip error; the right password then opens it.
        password(files, "wrong");
        alert(files, R.string.MSG_ZIPFILE_ERROR);
        refresh(files, R.id.SaveFilerList, () -> password(files, "zip-secret"));
        assertEquals(Arrays.asList("inside-locked.jpg"), names(files));
        refresh(files, R.id.SaveFilerList, () -> files.findViewById(R.id.savefiler_updir).performClick());

        // The multi button opens the save screen for the attachments.
        files.findViewById(R.id.FILER_MULTI1).performClick();
        MailAttachmentSaveActivity save = child(files, MailAttachmentSaveActivity.class);
        until("the files to save", () -> names(save).contains("photo.jpg"));
        tapFile(save, "photo.jpg");
        // photo.jpg is chosen and a folder screen is opened and confirmed; the save message
        // follows once the test is back on the save screen.
        save.findViewById(R.id.SaveFiler2).performClick();
        SaveFilerActivity folder = child(save, SaveFilerActivity.class);
        folder.findViewById(R.id.SaveFiler2).performClick();
        back(folder, save);
        alert(save, R.string.MSG_SAVE);
        // The saved copy under the inner home folder must match the JPEG byte for byte.
        assertArrayEquals(jpeg(), Files.readAllBytes(new File(PathConstants.DIR_INNER_HOME, "photo.jpg").toPath()));

        try (MfpStandIn mfp = Mfp.start("jobs=" + temp.newFolder("mfp"))) {
            // Tapping an image starts the print preview. The test waits for the start, then backs
            // out to the attachment preview to print.
            tapFile(files, "photo.jpg");
            until("the print preview", () -> shadowOf(files).peekNextStartedActivity() != null);
            back(files, attachmentPreview);
            print(attachmentPreview, mfp);
        }
    }

    /**
     * Set by openInbox and used afterwards to print; it is null until openInbox runs.
     */
    SplitPrintPreviewActivity preview;

    /** Opens the inbox as the print menu's e-mail button does, with the account and printer set. */
    InboxActivity openInbox() throws Exception {
        // Stores the account and the printer before the menus are used.
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        account(top);
        printer();
        HostEvents.locationAllowed();
        top.findViewById(R.id.TopPrintMenueButton).performClick();
        PrintMenueActivity menu = Launcher.follow(top, PrintMenueActivity.class);
        menu.findViewById(R.id.EmailSelectButton).performClick();
        preview = Launcher.follow(menu, SplitPrintPreviewActivity.class);
        InboxActivity inbox = child(preview, InboxActivity.class);
        // Waits until the inbox list has rows, so callers start from a loaded list.
        until("the inbox", () -> !rows(inbox).isEmpty());
        return inbox;
    }

    /** Prints from a preview once it shows the printer, and returns when the MFP has the job. */
    static void print(Activity preview, MfpStandIn mfp) throws InterruptedException {
        until("the printer", () -> preview.getTitle().toString().contains("\"MFP-5000"));
        preview.findViewById(R.id.PrintPreview1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(preview.getString(R.string.MSG_PRINT_CONFIRM), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the print job", () -> mfp.jobs().list().length == 1 && new File(mfp.jobs(), mfp.jobs().list()[0]).length() > 0);
    }

    /** The text of the message that EmailTextActivity shows, once it has loaded it. */
    static String shown(EmailTextActivity text) throws Exception {
        // Waits for the cached preview.html to exist and for the latest dialog to close, then
        // reads the file as UTF-8.
        File html = new File(text.getCacheDir(), "preview.html");
        until("the message", () -> html.exists() && !ShadowDialog.getLatestDialog().isShowing());
        return new String(Files.readAllBytes(html.toPath()), "UTF-8");
    }

    /**
     * Every adapter item is cast to InboxBindData, so an item of another type would throw.
     */
    static List<InboxBindData> rows(InboxActivity inbox) {
        List<InboxBindData> rows = new ArrayList<>();
        for (Object row : items(inbox, R.id.InboxList)) {
            rows.add((InboxBindData) row);
        }
        return rows;
    }

    static List<String> subjects(InboxActivity inbox) {
        List<String> subjects = new ArrayList<>();
        for (InboxBindData row : rows(inbox)) {
            // Folder and paging rows have no send date.
            if (row.sendDate != null) {
                subjects.add(row.subjectName);
            }
        }
        return subjects;
    }

    /** The position of the mail or folder row with that subject or name. */
    static int position(InboxActivity inbox, String name) {
        List<InboxBindData> rows = rows(inbox);
        for (int i = 0; i < rows.size(); i++) {
            // Mail rows match on the subject and folder rows on the name in fromName. The first
            // match wins, and no match fails the test.
            if (name.equals(rows.get(i).subjectName) || name.equals(rows.get(i).fromName)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Taps a row: a paging row on its button, as the user does, any other row on the row. A
     * folder or page tap waits until the list is shown again.
     */
    static void tap(InboxActivity inbox, int position) throws InterruptedException {
        android.widget.ListView list = inbox.findViewById(R.id.InboxList);
        android.view.View row = list.getAdapter().getView(position, null, list);
        InboxBindData data = rows(inbox).get(position);
        // Paging rows carry a button and are tapped on it. Folder rows, which have no send date,
        // reload the list, so both kinds go through refresh. A mail row opens a child screen and
        // is tapped directly.
        if (data.dispButton != null) {
            refresh(inbox, R.id.InboxList, () -> row.findViewById(R.id.txtDispButton).performClick());
        } else if (data.sendDate == null) {
            refresh(inbox, R.id.InboxList, () -> list.performItemClick(row, position, 0));
        } else {
            list.performItemClick(row, position, 0);
        }
    }

    /** Chooses a filter in the inbox's menu: 0 all, 1 unread, 2 sent today, 3 received in 30 days. */
    static void filter(InboxActivity inbox, int which) throws InterruptedException {
        refresh(inbox, R.id.InboxList, () -> {
            // Opens the filter choice from the options menu, then picks the item at index which in
            // the dialog.
            shadowOf(inbox).clickMenuItem(R.id.MailSettingDefaultDisplayGroup2);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        });
    }

    /** The names of the files and folders that an attachment screen lists. */
    static List<String> names(Activity screen) {
        List<String> names = new ArrayList<>();
        for (Object row : items(screen, R.id.SaveFilerList)) {
            // The attachment list and the save list use different row types, and each names the
            // file through realFilesDir.
            names.add(new File(row instanceof MailAttachmentBindData ? ((MailAttachmentBindData) row).realFilesDir
                    : ((MailAttachmentSaveBindData) row).realFilesDir).getName());
        }
        return names;
    }

    static void tapFile(Activity screen, String name) {
        // A name that is not listed passes the index -1 to tapRow.
        tapRow(screen, R.id.SaveFilerList, names(screen).indexOf(name));
    }

    /** Taps locked.zip and answers its password question. */
    static void password(MailAttachmentActivity files, String password) {
        tapFile(files, "locked.zip");
        // The password goes into the dialog that the tap opened, and then OK is pressed.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.inputdialog_edittext)).setText(password);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.FileReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PjlConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.lib.userauthentication.UserAuthentication;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PjlCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;
import stubs.mfp.MfpStandIn;

/** The rules, branches and error paths that the print jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEvents.Connectivity.class)
public class PrintRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test: Wi-Fi is reported up on wlan0 and storage as mounted, which is the
     * state the print paths expect. The refusal test turns Wi-Fi off itself.
     */
    @Before
    public void setUp() {
        HostEvents.onWifi(null, "wlan0");
        HostEvents.storageMounted();
    }

    @Test
    public void thePjlHeaderCarriesEachChosenOptionAroundTheData() throws Exception {
        File data = temp.newFile("PrintData.pdf");
        // Written as ISO-8859-1 so that the bytes match the spool text, which is read back the
        // same way. These nine characters must reappear unchanged after the language line.
        Files.write(data.toPath(), "%PDF-page".getBytes(StandardCharsets.ISO_8859_1));
        // This name is 38 characters long. The header must carry only its first 32,
        // "user.name.longer.than.thirty.two", in both USERNAMEW and USERNAME.
        String user = "user.name.longer.than.thirty.two.bytes";
        // createPjlData returns the path of the spool file it wrote. The asserts below show which
        // arguments become which lines: 2 as QTY, "Weekly" as the job name, "9999" as the hold PIN
        // and "1,3-5" as PRINTPAGES.
        String held = spool(new PjlCtrl().createPjlData("report.pdf", 2, 1, "BW", "A4", data.getPath(), false,
                user, "secret", "0042", "", "Weekly", true, true, "9999", 2, 0, 3, true, app, "report.pdf", "1,3-5",
                true, "PLAIN", "ON", "ON", "TOPEDGE", "STAPLELESS", "3", true));
        // The spool time comes from the clock, so the HOLDKEY cannot be fixed in advance. The test
        // takes the SPOOLTIME value the header wrote and recomputes the key from "9999" with it.
        Matcher spoolTime = Pattern.compile("@PJL SET SPOOLTIME=\"([^\"]+)\"").matcher(held);
        assertTrue(spoolTime.find());
        // The header opens with the PJL Universal Exit Language escape, and both job name lines
        // carry "Weekly" rather than the file name.
        assertTrue(held, held.startsWith("\u001b%-12345X@PJL JOB NAME=\"Weekly\"\r\n@PJL SET JOBNAMEW=\"Weekly\"\r\n"));
        // This is one contiguous string, so the order of these lines is checked as well as their
        // presence. The text stops at the opening quote of ACCOUNTLOGINW, whose value is not
        // asserted.
        assertTrue(held, held.contains("@PJL SET USERNAMEW=\"" + user.substring(0, 32) + "\"\r\n"
                + "@PJL SET USERNAME=\"" + user.substring(0, 32) + "\"\r\n"
                + "@PJL SET PAGEIMAGEINFO=ONEUP\r\n@PJL SET NUPCOUNT=4\r\n@PJL SET FITIMAGETOPAGE=ON\r\n"
                + "@PJL SET PAGENUPORDERINFO=DANDL\r\n@PJL SET FILING=PERMANENCE\r\n"
                + "@PJL SET FILINGFOLDERPATHW=\"*standard\"\r\n@PJL SET FILINGFOLDERPATH=\"*standard\"\r\n"
                + "@PJL SET HOLD=STORE\r\n@PJL SET HOLDTYPE=PRIVATE\r\n"
                + "@PJL SET HOLDKEY=\"" + UserAuthentication.getRetentionPassword("9999", spoolTime.group(1)) + "\"\r\n"
                + "@PJL SET PRINTRELEASE=ON\r\n@PJL SET QTY=2\r\n@PJL SET DUPLEX=ON\r\n@PJL SET BINDING=TOPEDGE\r\n"
                + "@PJL SET STAPLEOPTION=STAPLELESS\r\n@PJL SET PUNCH=ON\r\n@PJL SET PUNCH-NUMBER=3\r\n"
                + "@PJL SET ACCOUNTNUMBER=\"0042\"\r\n@PJL SET ACCOUNTLOGINW=\""));
        // Only the shape is checked here: a closed quoted value followed by the ACCOUNTPASSWORD
        // line.
        assertTrue(held.contains("\"\r\n@PJL SET ACCOUNTPASSWORD=\""));
        // Colour mode, paper and media come from "BW", "A4" and "PLAIN", and the page range
        // follows in quotes.
        assertTrue(held, held.contains("@PJL SET COLORMODE=BW\r\n@PJL SET PAPER=A4\r\n@PJL SET MEDIATYPE=PLAIN\r\n"
                + "@PJL SET RESOLUTION=600\r\n@PJL SET RENDERMODEL=G1\r\n@PJL SET PRINTPAGES=\"1,3-5\"\r\n"
                + "@PJL SET ALLSHEETS=ON\r\n@PJL SET OUTBIN=AUTO\r\n"));
        // The tail holds the language line with the automatic choice and the data bytes untouched.
        // After them come an exit escape, the end-of-job line naming the same job, and a closing
        // escape.
        assertTrue(held.endsWith(String.format(PjlConstants.PJL_LANGUAGE, PjlConstants.PJL_LANGUAGE_AUTO) + "%PDF-page\u001b%-12345X@PJL EOJ NAME=\"Weekly\"\r\n\u001b%-12345X"));

        // Held without a PIN, two pages side by side on a landscape sheet, a stapled corner.
        String plain = spool(new PjlCtrl().createPjlData("report.pdf", 1, 0, "COLOR", "A4", data.getPath(), true,
                "", "", "", "", "", true, false, "", 1, 1, 0, false, app, "report.pdf", null,
                false, "PLAIN", "", "", "LEFTEDGE", "STAPLELEFT", "NONE", false));
        // With no PIN, the HOLD line is followed at once by QTY, with no HOLDTYPE or HOLDKEY.
        // STAPLELEFT comes out as JOBSTAPLE instead of STAPLEOPTION, and punching reads OFF.
        assertTrue(plain, plain.contains("@PJL SET PAGEIMAGEINFO=TWOUP\r\n@PJL SET PAGENUPORDERINFO=TTOB\r\n"));
        assertTrue(plain, plain.contains("@PJL SET HOLD=STORE\r\n@PJL SET QTY=1\r\n"));
        assertTrue(plain, plain.contains("@PJL SET JOBSTAPLE=STAPLELEFT\r\n@PJL SET PUNCH=OFF\r\n@PJL SET COLORMODE=COLOR\r\n"));
    }

    /**
     * Reads the whole spool as ISO-8859-1, which maps each byte to one char, so escape bytes and
     * data survive for plain string matching.
     */
    private static String spool(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void snmpReportsTheLanguagesFinishersAndNupOfTheMfp() throws Exception {
        // Read from the stored preferences under the first search profile's name. Each SNMP call
        // takes this profile, and the later block shows that its community settings steer the
        // queries.
        ProfileData profile = new ProfileData(Launcher.prefs(), app.getString(R.string.profilesearch1st));
        try (MfpStandIn mfp = standIn("interpreters=47:PCL6", "staple=6,10", "punch=6,5", "stapleless=false",
                "productId=1.3.6.1.4.1.2385.3.1.150.1")) {
            // The static call sets static flags that the static isExists methods read, so the
            // flags hold until the next such call.
            SnmpManager.getPrinterOption("127.0.0.1", profile);
            assertTrue(SnmpManager.isExistsMFP() && SnmpManager.isExistsPCL());
            assertFalse(SnmpManager.isExistsPS());
            SnmpManager snmp = new SnmpManager();
            snmp.getStapleOption("127.0.0.1", profile);
            assertTrue(snmp.isExistsStapleSingle() && snmp.isExistsStapleDual() && snmp.isExistsPunch3Holes());
            // Of two and three holes only three are offered.
            assertFalse(snmp.isExistsSaddleStitch() || snmp.isExistsPunch2Holes() || snmp.isExistsStaplelessStaple());
            // With this product id the N-up flag comes out false.
            snmp.getPrinterID("127.0.0.1", profile);
            assertFalse(SnmpManager.isSupportMfpNup());
        }
        // A printer that answers only its own community is still asked through it after "public".
        ProfileData own = new ProfileData(Launcher.prefs(), app.getString(R.string.profilesearch1st));
        own.setisSearchPublic(true);
        own.setcommunityString("private");
        try (MfpStandIn mfp = standIn("communities=private")) {
            new SnmpManager().getPrinterID("127.0.0.1", own);
            assertTrue(SnmpManager.isSupportMfpNup());
        }
        try (MfpStandIn mfp = standIn()) {
            SnmpManager.getPrinterOption("127.0.0.1", profile);
            assertTrue(SnmpManager.isExistsPS());
            SnmpManager snmp = new SnmpManager();
            snmp.getStapleOption("127.0.0.1", profile);
            assertTrue(snmp.isExistsSaddleStitch() && snmp.isExistsPunch4Holes() && snmp.isExistsStaplelessStaple());
            // Model 167 and later can N-up, given PostScript.
            snmp.getPrinterID("127.0.0.1", profile);
            assertTrue(SnmpManager.isSupportMfpNup());
        }
    }

    private MfpStandIn standIn(String... overrides) throws Exception {
        String[] all = Arrays.copyOf(overrides, overrides.length + 1);
        all[overrides.length] = "jobs=" + new File(temp.getRoot(), "jobs");
        return Mfp.start(all);
    }

    @Test
    public void typedPageNumbersAreCheckedBeforeTheyAreTaken() throws Exception {
        V2OutsidePrintPreviewActivity preview = preview(PrintJobsTest.pdfIn(temp, new File(temp.getRoot(), "r.pdf"), 3));
        // The click opens the range dialog, which PrintJobsTest.latest returns. Direct input is
        // chosen so that the typed text is what gets checked.
        preview.findViewById(R.id.PrintPreview11).performClick();
        AlertDialog range = PrintJobsTest.latest();
        ((RadioGroup) range.findViewById(R.id.rangeinputdialog_rangegroup)).check(R.id.rangeinputdialog_directinput);
        String item = app.getString(R.string.rangeinputdialog_directinput);
        // The expected messages are built from the same resources, with the direct-input label as
        // the item.
        String format = String.format(app.getString(R.string.MSG_FORMAT_ERR), item, app.getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR));
        // A lone space counts as empty and gives the required-field message.
        assertEquals(String.format(app.getString(R.string.MSG_REQUIRED_ERR), item), typed(range, " "));
        // A semicolon lies outside the allowed characters, which has its own message, distinct
        // from the format one.
        assertEquals(String.format(app.getString(R.string.MSG_CHAR_TYPE_ERR), item, app.getString(R.string.SUBMSG_PRINTNUMBER_ERR)), typed(range, "1;3"));
        // Each of these uses only allowed characters but has a wrong shape: a space between
        // numbers, stray or doubled dashes, separators alone, or a descending range. After each
        // one the dialog stays open.
        for (String wrong : new String[] {"1 3", "1,-2-", "1--3", ", -", "1,-", "5-3"}) {
            assertEquals(wrong, format, typed(range, wrong));
        }
        assertTrue(range.isShowing());
        // An open-ended range after a comma and a space is accepted: the dialog closes and the
        // text goes to txtHanni exactly as typed.
        typed(range, "1, 3-");
        assertFalse(range.isShowing());
        assertEquals("1, 3-", ((TextView) preview.findViewById(R.id.txtHanni)).getText().toString());
    }

    @Test
    public void printingIsRefusedWithoutWifiOrPostScriptAndAnUnansweredPrinterIsReported() throws Exception {
        PrintJobsTest.registerPrinter("00:00:5E:00:53:01");   // found by the search: asked over SNMP first
        File pdf = PrintJobsTest.pdfIn(temp, new File(temp.getRoot(), "r.pdf"), 1);
        try (MfpStandIn noPostScript = standIn("interpreters=47:PCL6")) {
            V2OutsidePrintPreviewActivity preview = preview(pdf);
            // Waits until no progress dialog remains, so the printer query has finished before the
            // print button is used.
            HostEvents.until(HostEvents::noProgress);
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi off, the click stops at the network message before any printer check.
            wifi.setWifiEnabled(false);
            preview.findViewById(R.id.PrintPreview1).performClick();
            assertEquals(app.getString(R.string.MSG_NETWORK_ERR), shadowOf(PrintJobsTest.latest()).getMessage().toString());
            wifi.setWifiEnabled(true);
            // With Wi-Fi back, a printer without PostScript refuses the PDF, and its jobs folder
            // stays empty.
            assertEquals(app.getString(R.string.MSG_NO_PRINTOPTION_PS), PrintJobsTest.print(preview));
            assertEquals(0, noPostScript.jobs().list().length);
        }
        try (MfpStandIn noFtp = standIn("port.ftp=2121")) {
            V2OutsidePrintPreviewActivity preview = preview(pdf);
            HostEvents.until(HostEvents::noProgress);
            assertEquals(app.getString(R.string.MSG_PRINT_ERR), PrintJobsTest.print(preview));
        }
    }

    /**
     * Types into the range field, presses OK and runs the main looper so the check completes. It
     * then returns the message text the dialog shows.
     */
    private static String typed(AlertDialog range, String text) {
        ((TextView) range.findViewById(R.id.rangeinputdialog_directrange)).setText(text);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostEvents.idle();
        return ((TextView) range.findViewById(R.id.rangeinputdialog_textview)).getText().toString();
    }

    /** The preview of a file shared from another app (kept as FileReceiveAction keeps it), no printer chosen. */
    private V2OutsidePrintPreviewActivity preview(File file) throws Exception {
        // A new folder per call holds the copy, and its URI becomes the intent's data.
        File received = temp.newFolder();
        // createTemp copies the file into that folder and returns the copy's path.
        String copy = FileControl.createTemp(file, true, false, received.getPath(), app, new int[1], true, true);
        // getInstance hands out sessions by key, so a random key keeps this session apart from
        // those left by other previews. The intent carries the key so the activity finds the item.
        String key = UUID.randomUUID().toString();
        V2PrintPreviewSession.getInstance(key).getItems().add(new V2PrintPreviewItem(new File(copy).getParent(), copy));
        Intent intent = new Intent().setData(Uri.fromFile(received)).putExtra("PrintPreviewSessionKey", key);
        // setup() runs the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(V2OutsidePrintPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void theEncryptionCheckSplitsAPdfWithoutLeavingPagesBesideIt() throws Exception {
        // Built with no intent, only to reach isEncryptedFile.
        V2BasePrintPreviewActivity preview = Robolectric.buildActivity(V2BasePrintPreviewActivity.class).setup().get();
        File folder = temp.newFolder("Documents");
        File plain = PrintJobsTest.pdfIn(temp, new File(folder, "plain.pdf"), 2);
        // An unencrypted two-page PDF gives a positive result. Afterwards the folder holds only
        // plain.pdf, so no split pages remain.
        assertTrue(0 < preview.isEncryptedFile(Collections.singletonList(new V2PrintPreviewItem(folder.getPath(), plain.getPath()))));
        assertArrayEquals(new String[] {"plain.pdf"}, folder.list());

        File locked = new File(folder, "locked.pdf");
        Files.copy(plain.toPath(), locked.toPath());
        // Appending a trailer with an /Encrypt entry makes the copy look encrypted to the check.
        Files.write(locked.toPath(), "trailer\n<< /Root 1 0 R /Encrypt 9 0 R >>\n".getBytes(StandardCharsets.ISO_8859_1),
                StandardOpenOption.APPEND);
        // The check returns -7 for this file rather than a positive value.
        assertEquals(-7, preview.isEncryptedFile(Collections.singletonList(new V2PrintPreviewItem(folder.getPath(), locked.getPath()))));
    }

    @Test
    public void thePickersAnswersThatGiveNoPhoto() throws Exception {
        File folder = temp.newFolder("picked");
        Intent start = new Intent().setData(Uri.fromFile(folder));
        // No picker is registered yet, so starting the gallery preview shows the album error.
        V2GalleryPrintPreviewActivity noPicker = Robolectric.buildActivity(V2GalleryPrintPreviewActivity.class, start).setup().get();
        assertEquals(app.getString(R.string.MSG_ALUBUM_ERR), shadowOf(PrintJobsTest.latest()).getMessage().toString());

        // Registers a photo picker and the provider that serves the shared test files.
        HostEvents.photoPicker();
        Robolectric.setupContentProvider(PrintJobsTest.SharedFiles.class, PrintJobsTest.SharedFiles.AUTHORITY);
        // A video is not taken.
        V2GalleryPrintPreviewActivity video = Robolectric.buildActivity(V2GalleryPrintPreviewActivity.class, start).setup().get();
        // The activity asks the picker for a result. The answer given back is a content URI with a
        // video type.
        Intent asked = shadowOf(video).getNextStartedActivityForResult().intent;
        shadowOf(video).receiveResult(asked, Activity.RESULT_OK, new Intent().setDataAndType(
                Uri.parse("content://" + PrintJobsTest.SharedFiles.AUTHORITY + "/clip.mp4"), "video/mp4"));
        assertEquals(app.getString(R.string.MSG_NO_VIEW_FILE), shadowOf(PrintJobsTest.latest()).getMessage().toString());
        // The refused video adds nothing to the activity's session.
        assertTrue(V2PrintPreviewSession.getInstance(video.printPreviewSessionKey).getItems().isEmpty());
        // Backing out of the first pick leaves the screen.
        V2GalleryPrintPreviewActivity cancelled = Robolectric.buildActivity(V2GalleryPrintPreviewActivity.class, start).setup().get();
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        // The screen hands RESULT_CANCELED back to its caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void aSharedFileOfAnotherKindIsRefusedWithItsMessage() throws Exception {
        Robolectric.setupContentProvider(PrintJobsTest.SharedFiles.class, PrintJobsTest.SharedFiles.AUTHORITY);
        // An HTML stream shared to the receiver, a kind of file it does not open.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/html")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + PrintJobsTest.SharedFiles.AUTHORITY + "/page"))
                .setClassName(app, FileReceiveAction.class.getName());
        FileReceiveAction receiver = Robolectric.buildActivity(FileReceiveAction.class, send).setup().get();
        PrintJobsTest.latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // the EULA
        // Waits for progress to end so that the refusal dialog is the latest one.
        HostEvents.until(HostEvents::noProgress);
        AlertDialog refused = PrintJobsTest.latest();
        assertEquals(app.getString(R.string.MSG_NO_VIEW_FILE), shadowOf(refused).getMessage().toString());
        // Confirming the refusal finishes the receiver without starting any other screen.
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostEvents.idle();
        assertTrue(receiver.isFinishing());
        assertEquals(null, shadowOf(receiver).getNextStartedActivity());
    }
}

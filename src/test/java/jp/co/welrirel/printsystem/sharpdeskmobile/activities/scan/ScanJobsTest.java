/*
 * Drives the scan screens end to end under Robolectric against the MFP that ScanRun's standIn
 * starts, checking both the user-visible results and the calls the MFP received. Each test calls
 * standIn with a page first, then openScan, which together set up the network, the stored printer
 * and the top menu that scanAgain reuses. Remote scans go through startRemoteScan, a confirmation
 * dialog, the completion message and then the preview screen; save closes the preview and hands
 * its result back so the scan screen finishes too. Dialogs are found with
 * ShadowDialog.getLatestDialog, and the main looper is idled after clicks so that queued work runs
 * before the next assertion.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.SaveFilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/** Jobs 23 to 25: remote scan, scan from the MFP's panel and the scan settings, from the top menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEvents.Connectivity.class)
public class ScanJobsTest extends ScanRun {

    @Test
    public void remoteScanOfAJpegATiffAndAPdfIsPreviewedRenamedSavedAndShared() throws Exception {
        // The first page is a 40 by 30 black JPEG, so the preview's file name must end in .jpg.
        standIn(jpeg(40, 30));
        ScanStartActivity scan = openScan();
        ScanPreviewPagerActivity preview = remoteScan(scan);
        // The received helper takes index 0 for the first call of a name and -1 for the last,
        // giving an empty map when there is none; here the first session request must carry a
        // timeout of 30.
        assertEquals("30", received("RequestUISessionId", 0).get("remoteScanTimeOut"));
        assertEquals("true", received("SetDeviceContext", 0).get("enableRemoteScanJob"));
        // The last ExecuteJob must name the phone's own Wi-Fi address with port 4687 as FtpHost,
        // showing the job points the MFP back at the phone.
        assertEquals(wifiAddress() + ":4687", received("ExecuteJob", -1).get("FtpHost"));
        // The remote-scan flag is set to true at the start of the job and must be back to false
        // after it, and the session must be free for another client.
        assertEquals("false", received("SetDeviceContext", -1).get("enableRemoteScanJob"));
        assertTrue("the session released", sessionFree());
        String scanned = ((TextView) preview.findViewById(R.id.txtFileName)).getText().toString();
        // The generated name is Scanfile_, then exactly 14 digits, then .jpg.
        assertTrue(scanned, scanned.matches("Scanfile_\\d{14}\\.jpg"));

        // renamed, and saved to a new folder
        preview.findViewById(R.id.btnFileName).performClick();
        // btnFileName opens an input dialog; confirming "receipt" keeps the .jpg extension.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.inputdialog_edittext)).setText("receipt");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("receipt.jpg", ((TextView) preview.findViewById(R.id.txtFileName)).getText().toString());
        preview.findViewById(R.id.btnSavePlace).performClick();
        SaveFilerActivity filer = Launcher.follow(preview, SaveFilerActivity.class);
        // SaveFiler3 opens the new-folder dialog on the folder list.
        filer.findViewById(R.id.SaveFiler3).performClick();
        AlertDialog folder = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) folder.findViewById(R.id.inputdialog_edittext)).setText("Receipts");
        folder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView folders = filer.findViewById(R.id.SaveFilerList);
        // A Robolectric ListView has no child rows until populateItems, so performItemClick needs
        // it first.
        shadowOf(folders).populateItems();
        // Row 0 is taken to be the new folder, which the check of txtSavePlace below confirms.
        shadowOf(folders).performItemClick(0);
        filer.findViewById(R.id.SaveFiler2).performClick();
        // The folder list's result is passed back to the preview so it can show the chosen place.
        returnResult(preview, filer);
        assertEquals("Receipts", ((TextView) preview.findViewById(R.id.txtSavePlace)).getText().toString());
        // The target path is built from the stored save path and the new name, and the file is
        // checked after save.
        File saved = new File(savePath(), "receipt.jpg");
        save(scan, preview);
        assertTrue(saved.getPath(), saved.isFile());

        // a G4 TIFF, shared with a mail app
        scan = scanAgain(g4Tiff(64, 16));
        preview = remoteScan(scan);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/tiff");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = preview.getPackageName();
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.icon = R.drawable.dir;
        // Registering an activity for ACTION_SEND_MULTIPLE with type image/tiff makes it appear in
        // the app's chooser; its class name only has to match the assertion on the started intent.
        shadowOf(preview.getPackageManager()).addResolveInfoForIntent(send, mail);
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.ScanPreview));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message helper returns an empty string when the dialog has no message view, so the
        // chooser shows a list with no message text.
        assertEquals("", message(chooser));
        ListView apps = HostEvents.listIn(chooser.getWindow().getDecorView());
        shadowOf(apps).performItemClick(0);
        Intent shared = shadowOf(preview).getNextStartedActivity();
        assertEquals("org.example.mail.Compose", shared.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("image/tiff", shared.getType());
        // Even for a TIFF, the preview's folder must hold a page ending _001.jpg.
        assertTrue("a JPEG page made", pageMade(preview));
        String tiff = ((TextView) preview.findViewById(R.id.txtFileName)).getText().toString();
        assertTrue(tiff, tiff.endsWith(".tiff") || tiff.endsWith(".tif"));
        // Exactly one stream is shared for the one scanned page.
        assertEquals(1, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        save(scan, preview);
        assertTrue(new File(savePath(), tiff).isFile());

        // a PDF
        scan = scanAgain(pdf(30, 40));
        preview = remoteScan(scan);
        assertTrue("a JPEG page made", pageMade(preview));
        String pdf = ((TextView) preview.findViewById(R.id.txtFileName)).getText().toString();
        assertTrue(pdf, pdf.endsWith(".pdf"));
        save(scan, preview);
        assertTrue(new File(savePath(), pdf).isFile());
    }

    @Test
    public void remoteScanCancelledDuringTheJobCancelsItAndReleasesTheSession() throws Exception {
        // The extra jam=true setting is passed after the jobs folder and the page, making the job
        // stop on a jam.
        standIn(jpeg(40, 30), "jam=true");
        ScanStartActivity scan = openScan();
        startRemoteScan(scan);
        // the job waits for the jam to be cleared; the user cancels it
        press(awaitMessage(scan, R.string.MSG_REMOTESCAN_JAMCLEAR), DialogInterface.BUTTON_NEGATIVE);
        ok(scan, R.string.MSG_REMOTESCAN_CANCELING);
        // The expected "1" can only match if an ExecuteJob was received; otherwise null is
        // compared and the test fails. The last CancelJob must carry job id 1.
        assertEquals("1", received("ExecuteJob", 0).isEmpty() ? null : received("CancelJob", -1).get("jobid"));
        assertEquals("false", received("SetDeviceContext", -1).get("enableRemoteScanJob"));
        assertTrue("the session released", sessionFree());
        // Nothing is started after a cancel, so no preview opens.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void scanFromThePanelRegistersTheProfileReceivesTheScanDeletesTheProfileAndSaves() throws Exception {
        standIn(pdf(30, 40));
        ScanStartActivity scan = openScan();
        awaitSettings(scan);
        // remote scan off: the scan screen of a scan started on the MFP's panel
        scan.findViewById(R.id.RemoteScanStart9).performClick();
        // Idling runs the work queued by switching remote scan off before the panel scan button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        scan.findViewById(R.id.ScanStart1).performClick();
        press(awaitMessage(scan, R.string.MSG_SCAN_CONFIRM), DialogInterface.BUTTON_POSITIVE);
        awaitMessage(scan, R.string.MSG_WAIT_SCAN);

        // The profile name is read from the app's stored preferences, the same ones the app
        // registered with the MFP.
        String profile = new ProfileData(Launcher.prefs(), "").getprofileName();
        // panelScan acts as a user scanning on the panel with that profile and returns the name of
        // the file sent.
        String sent = mfp.panelScan(profile);
        ok(scan, R.string.MSG_SCAN_COMPLETE);
        try {
            // A second panel scan must fail with "no profile" plus the name, proving the app
            // deleted the profile once the scan completed.
            mfp.panelScan(profile);
            fail("the profile is still registered");
        } catch (IOException e) {
            assertEquals("no profile " + profile, e.getMessage());
        }

        ScanPreviewPagerActivity preview = awaitPreview(scan);
        assertEquals(sent, ((TextView) preview.findViewById(R.id.txtFileName)).getText().toString());
        assertTrue("a JPEG page made", pageMade(preview));
        save(scan, preview);
        assertTrue(new File(savePath(), sent).isFile());
    }

    @Test
    public void eachSettingReachesExecuteJobAndCustomSizesAreAddedEditedAndDeleted() throws Exception {
        // The original.feeder=a4 setting is passed on to the MFP after the jobs folder and the
        // page.
        standIn(jpeg(40, 30), "original.feeder=a4");
        ScanStartActivity scan = openScan();
        awaitSettings(scan);

        Activity color = open(scan, R.id.RemoteScanStart3, ColorModePropertyActivity.class);
        color.findViewById(R.id.remotescanstart_colormodegrayscale).performClick();
        close(color, R.id.remotescanstart_colormodefinish, scan);

        // custom sizes: a width out of range is refused with its message; two added, one edited, one deleted
        Activity document = open(scan, R.id.RemoteScanStart4, DocumentPropertyActivity.class);
        document.findViewById(R.id.remotescanstart_customsizeregist).performClick();
        CustomSizeListActivity sizes = Launcher.follow(document, CustomSizeListActivity.class);
        // A width of 500 mm is refused: the size screen shows the range error built from the
        // field's name and range and stays open, so it is corrected to 210 before finishing,
        // giving Poster at 210 by 250.
        Activity size = customSize(sizes, null, "Poster", "500", "250");
        assertEquals(size.getString(R.string.MSG_NUM_RANGE_ERR, size.getString(R.string.SUBMSG_HORIZONTALMILLIMETER_ERR),
                size.getString(R.string.SUBMSG_HORIZONTALMILLIMETER_RANGE)), message(ShadowDialog.getLatestDialog()));
        assertFalse(size.isFinishing());
        ((EditText) size.findViewById(R.id.remotescanstart_horizontalmillimeter)).setText("210");
        close(size, R.id.remotescanstart_customsizefinish, sizes);
        close(customSize(sizes, null, "Spare", "100", "100"), R.id.remotescanstart_customsizefinish, sizes);
        // Editing row 0 with only a height leaves the name and width as they are, turning Poster
        // into 210 by 280.
        close(customSize(sizes, 0, null, null, "280"), R.id.remotescanstart_customsizefinish, sizes);
        ListView list = sizes.findViewById(R.id.CustomSizelistView);
        shadowOf(list).populateItems();
        // Row 1 is Spare (100 by 100); ticking its checkbox and deleting leaves one row,
        // Poster(210 x 280.
        list.getChildAt(1).findViewById(R.id.sortcheckbox).performClick();
        sizes.findViewById(R.id.remotescanstart_customsizedelete).performClick();
        press(awaitMessage(sizes, R.string.MSG_DEL_CUSTOMSIZE_CONFIRM), DialogInterface.BUTTON_POSITIVE);
        ok(sizes, R.string.MSG_DEL_COMPLETE);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertTrue(list.getAdapter().getItem(0).toString(), list.getAdapter().getItem(0).toString().startsWith("Poster(210 x 280"));
        close(sizes, R.id.remotescanstart_customsizefinish, document);
        choose(document, R.id.remotescanstart_documentsize, "Poster(");
        close(document, R.id.remotescanstart_documentfinish, scan);

        Activity sides = open(scan, R.id.RemoteScanStart5, BothSidesPropertyActivity.class);
        sides.findViewById(R.id.remotescanstart_bothsideslongbinding).performClick();
        close(sides, R.id.remotescanstart_bothsidesfinish, scan);

        Activity format = open(scan, R.id.RemoteScanStart6, RemoteScanFormatPropertyActivity.class);
        format.findViewById(R.id.remotescanstart_isencryptpdf).performClick();
        ((EditText) format.findViewById(R.id.remotescanstart_encryptpdfpassword)).setText("secret7");
        close(format, R.id.remotescanstart_formatfinish, scan);

        Activity resolution = open(scan, R.id.RemoteScanStart7, ResolutionPropertyActivity.class);
        resolution.findViewById(R.id.remotescanstart_resolution300dpi).performClick();
        close(resolution, R.id.remotescanstart_resolutionfinish, scan);

        Activity others = open(scan, R.id.RemoteScanStart8, OthersPropertyActivity.class);
        choose(others, R.id.remotescanstart_concentration, others.getString(R.string.ExposureMode_text));
        ((SeekBar) others.findViewById(R.id.remotescanstart_concentrationlevel)).setProgress(2);
        choose(others, R.id.remotescanstart_whitepagetrim, others.getString(R.string.SpecialMode_blank_page_skip));
        close(others, R.id.remotescanstart_othersfinish, scan);

        startRemoteScan(scan);
        ok(scan, R.string.MSG_SCAN_COMPLETE);
        // The first ExecuteJob holds every setting made above: grayscale, the custom size in
        // millimetres with SendSize auto, duplex with book binding, encrypted PDF with its
        // password, 300 dpi, text exposure and blank page skip.
        Map<String, String> job = received("ExecuteJob", 0);
        assertEquals("grayscale", job.get("ColorMode"));
        assertEquals(Arrays.asList("manual", "210", "280", "auto"), Arrays.asList(job.get("OriginalSize"),
                job.get("ManualSizeX"), job.get("ManualSizeY"), job.get("SendSize")));
        assertEquals(Arrays.asList("duplex", "book"), Arrays.asList(job.get("DuplexMode"), job.get("DuplexDir")));
        assertEquals(Arrays.asList("encrypt_pdf", "secret7"), Arrays.asList(job.get("FileFormat"), job.get("PdfPassword")));
        assertEquals("300", job.get("Resolution"));
        assertEquals(Arrays.asList("text", "3"), Arrays.asList(job.get("ExposureMode"), job.get("ExposureLevel")));
        assertEquals("blank_page_skip", job.get("SpecialMode"));
    }

    /** From the custom size list: a new size (at null) or the one at this row, with the fields given. */
    static Activity customSize(CustomSizeListActivity sizes, Integer row, String name, String width, String height) {
        // A null row means the new-size button; otherwise the list is populated and that row is
        // clicked to edit it.
        if (row == null) {
            sizes.findViewById(R.id.remotescanstart_customsizeregistnew).performClick();
        } else {
            ListView list = sizes.findViewById(R.id.CustomSizelistView);
            shadowOf(list).populateItems();
            shadowOf(list).performItemClick(row);
        }
        Activity size = Launcher.follow(sizes, CustomSizeListPropertyActivity.class);
        // Millimetres are chosen first so the widths and heights typed are read in that unit.
        size.findViewById(R.id.remotescanstart_unitmillimeter).performClick();
        int[] fields = {R.id.remotescanstart_customsizename, R.id.remotescanstart_horizontalmillimeter,
                R.id.remotescanstart_verticalmillimeter};
        String[] values = {name, width, height};
        for (int i = 0; i < fields.length; i++) {
            // A null value leaves the field's current text, which is how an edit changes only some
            // fields.
            if (values[i] != null) {
                ((EditText) size.findViewById(fields[i])).setText(values[i]);
            }
        }
        // The screen is returned even when finishing was refused, so the caller can read the error
        // and check isFinishing.
        size.findViewById(R.id.remotescanstart_customsizefinish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return size;
    }

    /** The stand-in now scans this page; the top menu's scan button again. */
    ScanStartActivity scanAgain(File page) throws Exception {
        // The running MFP is closed before a new one starts with the next page.
        mfp.close();
        standIn(page);
        top.findViewById(R.id.TopScanStartButton).performClick();
        // Advancing the main looper by one second lets delayed work from the click run before the
        // scan screen is followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Launcher.follow(top, ScanStartActivity.class);
    }

    /** The preview's folder holds the first page that the app made of the scan. */
    static boolean pageMade(ScanPreviewPagerActivity preview) throws Exception {
        // The preview intent's data, as a string, is the folder walked; the walk includes
        // subfolders, and the stream is closed by the try block.
        try (Stream<Path> files = Files.walk(Paths.get(preview.getIntent().getData().toString()))) {
            return files.anyMatch(f -> f.getFileName().toString().endsWith("_001.jpg"));
        }
    }

    static String savePath() {
        // The same stored ProfileData, read with an empty second argument as in the panel scan
        // test, gives the folder that saves land in.
        return new ProfileData(Launcher.prefs(), "").getsavePath();
    }

    /** Saves from the preview; the preview and the scan screen close. */
    static void save(ScanStartActivity scan, ScanPreviewPagerActivity preview) {
        preview.findViewById(R.id.btnSave).performClick();
        ok(preview, R.string.MSG_SAVE);
        // The preview must finish after the MSG_SAVE message is confirmed, and passing its result
        // back must finish the scan screen as well.
        assertTrue(preview.isFinishing());
        returnResult(scan, preview);
        assertTrue(scan.isFinishing());
    }

    /** Start, confirm, the job, the result's OK: the preview that the scan screen opens. */
    ScanPreviewPagerActivity remoteScan(ScanStartActivity scan) {
        // startRemoteScan waits for the settings before pressing start and confirming; completion
        // is then acknowledged before the preview is awaited.
        startRemoteScan(scan);
        ok(scan, R.string.MSG_SCAN_COMPLETE);
        return awaitPreview(scan);
    }
}

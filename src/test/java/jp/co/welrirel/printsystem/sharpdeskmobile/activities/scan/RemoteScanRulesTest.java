/*
 * Tests remote scan and the scan started from the panel through ScanStartActivity and its property
 * screens, after standIn has prepared the MFP for each test. Every test opens the scan screen,
 * drives buttons and dialogs, and then checks the alert shown. It also checks the requests
 * recorded by received or mfp.received, and whether the UI session was given back. The last test
 * builds an ExecuteJobRequestOption directly and checks the parameters it makes.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ExecuteJobRequestOption;

/**
 * The rules that remote scan and the scan from the panel rest on: the MFP's error codes and job
 * states, the checks made before a job, the request that the settings make, and how a scan from the
 * panel ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEvents.Connectivity.class)
public class RemoteScanRulesTest extends ScanRun {

    @Test
    public void theMfpsRefusalsEachEndWithTheirMessageAndLeaveNoSessionHeld() throws Exception {
        // Passing null to standIn lets the final step of this test end with OriginalNotDetected.
        standIn(null);
        ScanStartActivity scan = openScan();
        awaitSettings(scan);

        // another phone holds the MFP: ServerBusy
        Matcher other = Pattern.compile("<uiSessionId>(\\w+)<").matcher(call("mfpcommon/RequestUISessionId/v1?x=1"));
        // A session id taken by a direct call makes the app's own request fail, so Start shows the
        // session error.
        assertTrue(other.find());
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        ok(scan, R.string.MSG_REMOTESCAN_SESSIONID_GET_ERROR);
        // Releasing that session lets the next Start obtain one.
        call("mfpcommon/ReleaseUISessionId/v1?uiSessionId=" + other.group(1));

        // the MFP leaves the remote-scan mode while the user confirms
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        awaitMessage(scan, R.string.MSG_REMOTESCAN_CONFIRM);
        // The MFP turns remote scan off while the confirm dialog is open, so the job ends with
        // access denied and the session is freed.
        call("mfpcommon/SetDeviceContext/v1?enableRemoteScanJob=false");
        ok(scan, R.string.MSG_REMOTESCAN_ACCESSDENIED);
        assertTrue("the session released", sessionFree());

        // nothing on the glass: OriginalNotDetected
        startRemoteScan(scan);
        ok(scan, R.string.MSG_REMOTESCAN_ORIGINALNOTDETECTED);
        // The SetDeviceContext request that received picks with −1 must switch enableRemoteScanJob
        // off.
        assertEquals("false", received("SetDeviceContext", -1).get("enableRemoteScanJob"));
        assertTrue("the session released", sessionFree());
    }

    @Test
    public void aJobCancelledOnTheMfpEndsAndAJamClearedResumesTheJob() throws Exception {
        // With "jam=true" each job stops at the jam-clear dialog. The first job is cancelled on
        // the MFP side as job 1.
        standIn(jpeg(40, 30), "jam=true");
        ScanStartActivity scan = openScan();
        startRemoteScan(scan);
        awaitMessage(scan, R.string.MSG_REMOTESCAN_JAMCLEAR);
        call("mfpscan/CancelJob/v1?jobid=1");
        ok(scan, R.string.MSG_REMOTESCAN_CANCELED);
        assertTrue("the session released", sessionFree());

        // The first job's polling must end before the second Start.
        awaitPollingEnd();
        startRemoteScan(scan);
        AlertDialog jam = awaitMessage(scan, R.string.MSG_REMOTESCAN_JAMCLEAR);
        // Confirming the jam dialog sends exactly one ResumeJob, for the second job (jobid 2), and
        // the scan completes.
        press(jam, DialogInterface.BUTTON_POSITIVE);
        ok(scan, R.string.MSG_SCAN_COMPLETE);
        assertEquals("2", received("ResumeJob", 0).get("jobid"));
        assertEquals(1, mfp.received("ResumeJob").size());
    }

    @Test
    public void settingsTheMfpCannotScanAreRefusedBeforeTheJob() throws Exception {
        standIn(jpeg(40, 30));
        ScanStartActivity scan = openScan();
        awaitSettings(scan);
        Activity sides = open(scan, R.id.RemoteScanStart5, BothSidesPropertyActivity.class);
        sides.findViewById(R.id.remotescanstart_bothsidesshortbinding).performClick();
        close(sides, R.id.remotescanstart_bothsidesfinish, scan);

        // both sides of a card-sized original: no session is asked for
        Activity document = open(scan, R.id.RemoteScanStart4, DocumentPropertyActivity.class);
        choose(document, R.id.remotescanstart_documentsize, document.getString(R.string.remotescanstart_CardSize));
        close(document, R.id.remotescanstart_documentfinish, scan);
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        // Short-edge duplex with a card-sized original is refused on the phone, before any
        // RequestUISessionId is sent.
        ok(scan, R.string.MSG_REMOTESCAN_COMBINATION_ERROR);
        assertTrue(mfp.received("RequestUISessionId").isEmpty());

        // both sides with nothing in the feeder: the session is given back
        document = open(scan, R.id.RemoteScanStart4, DocumentPropertyActivity.class);
        choose(document, R.id.remotescanstart_documentsize, "A4");
        close(document, R.id.remotescanstart_documentfinish, scan);
        startRemoteScan(scan);
        // Duplex on A4 with an empty feeder is refused after a session was taken. No ExecuteJob is
        // sent and the session is released.
        ok(scan, R.string.MSG_REMOTESCAN_USEFEEDER);
        assertTrue(mfp.received("ExecuteJob").isEmpty());
        assertTrue("the session released", sessionFree());
    }

    @Test
    public void aMonochromeInchSizedTiffAndACompactPdfAreAskedForAsTheMfpNeedsThem() throws Exception {
        standIn(jpeg(40, 30));
        ScanStartActivity scan = openScan();
        awaitSettings(scan);
        Activity color = open(scan, R.id.RemoteScanStart3, ColorModePropertyActivity.class);
        color.findViewById(R.id.remotescanstart_colormodewhiteblack).performClick();
        close(color, R.id.remotescanstart_colormodefinish, scan);
        Activity format = open(scan, R.id.RemoteScanStart6, RemoteScanFormatPropertyActivity.class);
        format.findViewById(R.id.remotescanstart_colorwhiteblack).performClick();
        choose(format, R.id.remotescanstart_fileformat, format.getString(R.string.FileFormatUI_tiff));
        choose(format, R.id.remotescanstart_monochromecompressionformat, format.getString(R.string.Compression_mmr));
        close(format, R.id.remotescanstart_formatfinish, scan);
        Activity resolution = open(scan, R.id.RemoteScanStart7, ResolutionPropertyActivity.class);
        resolution.findViewById(R.id.remotescanstart_resolution600dpi).performClick();
        close(resolution, R.id.remotescanstart_resolutionfinish, scan);
        // a custom size of 8 1/2 by 11 inches
        Activity document = open(scan, R.id.RemoteScanStart4, DocumentPropertyActivity.class);
        document.findViewById(R.id.remotescanstart_customsizeregist).performClick();
        CustomSizeListActivity sizes = Launcher.follow(document, CustomSizeListActivity.class);
        sizes.findViewById(R.id.remotescanstart_customsizeregistnew).performClick();
        Activity size = Launcher.follow(sizes, CustomSizeListPropertyActivity.class);
        // Inch units: 8 1/2 by 11 is sent as 8.5×25.4 = 215.9, about 216, and 11×25.4 = 279.4,
        // about 279, as asserted below.
        size.findViewById(R.id.remotescanstart_unitinch).performClick();
        ((EditText) size.findViewById(R.id.remotescanstart_customsizename)).setText("Letter");
        ((EditText) size.findViewById(R.id.remotescanstart_horizontalinch)).setText("8");
        choose(size, R.id.remotescanstart_horizontalinchfraction, "1/2");
        ((EditText) size.findViewById(R.id.remotescanstart_verticalinch)).setText("11");
        close(size, R.id.remotescanstart_customsizefinish, sizes);
        close(sizes, R.id.remotescanstart_customsizefinish, document);
        choose(document, R.id.remotescanstart_documentsize, "Letter(8-1/2 x 11");
        close(document, R.id.remotescanstart_documentfinish, scan);

        startRemoteScan(scan);
        ok(scan, R.string.MSG_SCAN_COMPLETE);
        Map<String, String> job = received("ExecuteJob", 0);
        // A monochrome TIFF with MMR compression carries no CompressionRatio key.
        assertEquals(Arrays.asList("monochrome", "tiff", "mmr", null), Arrays.asList(job.get("ColorMode"),
                job.get("FileFormat"), job.get("Compression"), job.get("CompressionRatio")));
        assertEquals(Arrays.asList("manual", "216", "279", "600"), Arrays.asList(job.get("OriginalSize"),
                job.get("ManualSizeX"), job.get("ManualSizeY"), job.get("Resolution")));

        // back from the preview: full colour, compact PDF, still 600 dpi chosen
        ScanPreviewPagerActivity preview = awaitPreview(scan);
        // Cancelling the preview asks for deletion; the result then goes back to the scan screen.
        preview.findViewById(R.id.btnCancel).performClick();
        ok(preview, R.string.MSG_DEL_CONFIRM);
        returnResult(scan, preview);
        // Waits for the second GetJobSettableElements so the reloaded settings are in place before
        // new choices are made.
        HostEvents.until("the settable elements again", () -> mfp.received("GetJobSettableElements").size() == 2);
        awaitSettings(scan);
        awaitPollingEnd();
        shadowOf(Looper.getMainLooper()).idle();
        color = open(scan, R.id.RemoteScanStart3, ColorModePropertyActivity.class);
        color.findViewById(R.id.remotescanstart_colormodefullcolor).performClick();
        close(color, R.id.remotescanstart_colormodefinish, scan);
        format = open(scan, R.id.RemoteScanStart6, RemoteScanFormatPropertyActivity.class);
        format.findViewById(R.id.remotescanstart_colorcolor).performClick();
        choose(format, R.id.remotescanstart_fileformat, format.getString(R.string.FileFormatUI_pdf));
        choose(format, R.id.remotescanstart_highcompressionpdftype, format.getString(R.string.remotescanstart_compact));
        close(format, R.id.remotescanstart_formatfinish, scan);
        startRemoteScan(scan);
        ok(scan, R.string.MSG_SCAN_COMPLETE);
        job = received("ExecuteJob", 1);
        // A compact PDF in full colour is requested with jpeg compression and a resolution of 300,
        // although 600 dpi stays chosen on the screen.
        assertEquals(Arrays.asList("fullcolor", "compact_pdf", "jpeg", null, "300"), Arrays.asList(job.get("ColorMode"),
                job.get("FileFormat"), job.get("Compression"), job.get("CompressionRatio"), job.get("Resolution")));
    }

    @Test
    public void anMfpWithoutRemoteScanLeavesTheScanFromThePanel() throws Exception {
        // With "mobileIf=3" the screen reports that remote scan is not supported. It removes the
        // remote Start button and leaves the panel scan button enabled.
        standIn(jpeg(40, 30), "mobileIf=3");
        ScanStartActivity scan = openScan();
        ok(scan, R.string.MSG_REMOTESCAN_NOTSUPPORT);
        assertNull(scan.findViewById(R.id.RemoteScanStart1));
        assertTrue(scan.findViewById(R.id.ScanStart1).isEnabled());
    }

    @Test
    public void aScanFromThePanelEndsCancelledOrWithNoFileAndTheProfileIsDeleted() throws Exception {
        File text = temp.newFile("notes.txt");
        Files.write(text.toPath(), "not a scan".getBytes("UTF-8"));
        // The file handed to standIn is plain text, so the panel scan later receives a file that
        // is not an image.
        standIn(text);
        ScanStartActivity scan = openScan();
        awaitSettings(scan);
        scan.findViewById(R.id.RemoteScanStart9).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the profile name from the stored preferences; the panel scan and the registration
        // check below both use it.
        String profile = new ProfileData(Launcher.prefs(), "").getprofileName();

        // the user gives up waiting
        scan.findViewById(R.id.ScanStart1).performClick();
        press(awaitMessage(scan, R.string.MSG_SCAN_CONFIRM), DialogInterface.BUTTON_POSITIVE);
        press(awaitMessage(scan, R.string.MSG_WAIT_SCAN), DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the wait ends the scan and removes the profile.
        ok(scan, R.string.MSG_SCAN_CANCEL);
        assertFalse(profileRegistered(profile));

        // the MFP sends a file that is no image
        scan.findViewById(R.id.ScanStart1).performClick();
        press(awaitMessage(scan, R.string.MSG_SCAN_CONFIRM), DialogInterface.BUTTON_POSITIVE);
        awaitMessage(scan, R.string.MSG_WAIT_SCAN);
        mfp.panelScan(profile);
        // A file that is not an image gives the no-file message, removes the profile, and starts
        // no further activity.
        ok(scan, R.string.MSG_NO_SCAN_FILE);
        assertFalse(profileRegistered(profile));
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    /**
     * Probes registration by sending a panel scan for the profile. An IOException counts as not
     * registered, while success really sends that scan.
     */
    boolean profileRegistered(String profile) {
        try {
            mfp.panelScan(profile);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void executeJobLeavesOutUnsetOptionsAndEncodesTheFtpAccount() {
        ExecuteJobRequestOption option = new ExecuteJobRequestOption();
        option.setVkey("a+b/c=");
        option.setFileName("Scanfile_1");
        option.setColorMode("");
        option.setFtpUserName("scan user");
        option.setFtpPassword("p&q");
        Map<String, String> parameters = option.getRequestParameter();
        // The vkey and FTP account are URL-encoded: '+', '/' and '=' become %2B, %2F and %3D, a
        // space becomes '+', and '&' becomes %26.
        assertEquals("a%2Bb%2Fc%3D", parameters.get("vkey"));
        assertEquals("ftp", parameters.get("TransferProtocol"));
        assertEquals(Arrays.asList("scan+user", "p%26q"), Arrays.asList(parameters.get("FtpUsername"), parameters.get("FtpPassword")));
        // The empty colour mode and the unset resolution are left out. TransferProtocol ftp is
        // added, and only one entry beyond the four checked keys remains.
        assertFalse(parameters.containsKey("ColorMode"));
        assertFalse(parameters.containsKey("Resolution"));
        assertEquals(5, parameters.size());
    }
}

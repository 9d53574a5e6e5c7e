/*
 * Drives NFCAcceptedDialogActivity under Robolectric from a tag intent to the screen it hands off
 * to. In the tests that reach the MFP, Mfp.start() runs inside try-with-resources, so it is closed
 * when the test ends. Every test enters through open, which clears earlier dialogs, builds the
 * activity from HostEvents.tag, clicks through a EULA dialog if one shows, idles the main looper
 * and follows to the started NFCAcceptedDialogActivity. The overload with an action first writes
 * that action into the profile in shared preferences, so the activity can read it on start.
 * Successful flows are checked in the stored printer list and in the started screen, and failures
 * through assertMessage.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2NfcFilePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanStartActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import stubs.mfp.MfpStandIn;

/**
 * A tag held to the phone opens the app (NFCAcceptedDialogActivity on NDEF_DISCOVERED): it joins
 * the tag's Wi-Fi, reads and registers the MFP (the stand-in on 127.0.0.1), then prints or scans.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEvents.Connectivity.class)
public class NFCAcceptedDialogActivityTest {

    @Test
    public void aTagJoinsItsWifiRegistersTheMfpAndOpensThePrintPreview() throws Exception {
        try (MfpStandIn mfp = Mfp.start()) {
            // Without an action argument the profile is left untouched, so this start shows the
            // action dialog.
            NFCAcceptedDialogActivity nfc = open(HostEvents.payload("WPA2", "", ""));

            // The action dialog offers print, checked; OK.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The SSID carries double quotes because WifiConfiguration keeps a text SSID wrapped
            // in them.
            assertEquals("\"MFP-AP\"", HostEvents.join(true).wifiConfiguration.SSID);
            // The printer is read from preferences only after the activity finishes, once
            // registration has completed.
            HostEvents.until(nfc::isFinishing);

            // onlyPrinter asserts that exactly one printer is stored, so a duplicate registration
            // fails here.
            PrinterData stored = onlyPrinter(nfc);
            assertEquals("127.0.0.1", stored.getipAdd());
            // The second test's payload makes this flag false.
            assertTrue(stored.getIsAlwaysOn());
            HostEvents.storageMounted();
            V2NfcFilePrintPreviewActivity preview = Launcher.follow(nfc, V2NfcFilePrintPreviewActivity.class);
            // The title carries the registered MFP's name in quotes.
            assertEquals("Print: \"MFP-5000(Room 101)\"", preview.getTitle().toString());
        }
    }

    @Test
    public void theStoredNfcActionChoosesWithoutAskingAndWifiOnlyIsNotOffered() throws Exception {
        try (MfpStandIn mfp = Mfp.start()) {
            // "Wi-Fi only" (1) cannot be had from Android 10 on: the dialog comes, its Wi-Fi choice off.
            NFCAcceptedDialogActivity nfc = open(HostEvents.payload("WPA2", "", ""), 1);
            // open reset the dialogs after the EULA, so the latest dialog is the action choice.
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            RadioButton wifi = choice.findViewById(R.id.ctr_radio_wifi);
            assertFalse(wifi.isEnabled());
            // Print is the preselected choice when the stored action cannot be offered.
            assertTrue(((RadioButton) choice.findViewById(R.id.ctr_radio_print)).isChecked());

            // Scan (3): no dialog, the scan screen gets the MFP.
            nfc = open(HostEvents.payload("WPA2", "SELF", "NO"), 3);
            // ProgressDialog extends AlertDialog, so this instanceof check tells a progress dialog
            // from the action choice.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            // The MFP's own access point that goes off: the app waits for it and scans first.
            HostEvents.scanResults();
            // The scan results are delivered before the join, in the order the app waits for them.
            HostEvents.join(true);
            HostEvents.until(nfc::isFinishing);
            assertFalse("an access point that goes off", onlyPrinter(nfc).getIsAlwaysOn());
            ScanStartActivity scan = Launcher.follow(nfc, ScanStartActivity.class);
            // The scan screen receives the MFP as a ParcelablePrinterData in this extra.
            ParcelablePrinterData scanner = scan.getIntent().getParcelableExtra(NFCAcceptedDialogActivity.EXTRA_NFC_SCANNERDATA);
            assertEquals("127.0.0.1", scanner.getIpAddress());
        }
    }

    @Test
    public void aTagThatIsNotJsonOrCarriesAnErrorOrWhoseWifiIsNotFoundGivesItsMessage() {
        // A payload that is not JSON is refused before any Wi-Fi work.
        assertMessage(open("WIFI:S:MFP-AP;T:WPA;P:secret99;;", 2), R.string.alert_message_invalid_nfcpayload);
        // A JSON payload with an errorMessage key gets its own message.
        assertMessage(open("{\"errorMessage\": \"E001\"}", 2), R.string.alert_add_message_failed_by_payload);

        NFCAcceptedDialogActivity nfc = open(HostEvents.payload("WPA2", "", ""), 2);
        // A failed join gives the connection failure message.
        HostEvents.join(false);
        assertMessage(nfc, R.string.alert_message_failed_connect_network);
    }

    private static void assertMessage(NFCAcceptedDialogActivity nfc, int message) {
        AlertDialog dialog = HostEvents.message();
        // startsWith lets the app append detail after the resource text.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(nfc.getString(message)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted, so the finish has happened before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nfc.isFinishing());
        // No next activity was started, so the failure leads nowhere.
        assertNull(shadowOf(nfc).getNextStartedActivity());
        // Clears the dialog so the next open or check finds only new dialogs.
        ShadowAlertDialog.reset();
    }

    private static PrinterData onlyPrinter(Context context) {
        // Reads the same preferences the activity writes its printers to.
        PrinterDataManager stored = new PrinterDataManager(Launcher.prefs());
        assertEquals(1, stored.countPrinterData());
        return stored.getPrinterForIndex(0);
    }

    /** Sets the NFC action of the app settings, then lets the tag start the app. */
    private static NFCAcceptedDialogActivity open(String payload, int nfcAction) {
        SharedPreferences preferences = Launcher.prefs();
        ProfileData profile = new ProfileData(preferences,
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.profilesearch1st));
        // Write setNfcAction before setProfileData: only the stored value is visible to the
        // activity built next.
        profile.setNfcAction(nfcAction);
        profile.setProfileData(preferences);
        return open(payload);
    }

    /** The tag starts the app; on the first start the user agrees to the EULA first. */
    private static NFCAcceptedDialogActivity open(String payload) {
        // Without this reset, a dialog from an earlier open could be taken for the EULA.
        ShadowAlertDialog.reset();
        NFCAcceptedDialogActivity tag =
                Robolectric.buildActivity(NFCAcceptedDialogActivity.class, HostEvents.tag(payload)).setup().get();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        // The EULA only shows on the first start in a test, so on later starts this is null.
        if (eula != null) {
            eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowAlertDialog.reset();
        }
        // Runs the work queued after agreeing, so the started activity exists to follow.
        shadowOf(Looper.getMainLooper()).idle();
        return Launcher.follow(tag, NFCAcceptedDialogActivity.class);
    }
}

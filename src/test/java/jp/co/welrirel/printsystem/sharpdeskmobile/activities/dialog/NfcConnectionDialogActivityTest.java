/*
 * Exercises NfcConnectionDialogActivity as each of its callers starts it. A started-for-result
 * intent is taken from the caller, the dialog is built from it, and a tag or QR payload is fed
 * through HostEvents. Once the dialog finishes, Callers.returnResult hands its result back, and
 * the caller's screen or stored printer list is checked. Tests that skip the callers use open,
 * which builds the dialog from an EXTRA_MENUSELECT value: a menu constant OR-ed with flags.
 * HostEvents.nfcAndCamera comes first wherever NFC and a camera are expected; the test that leaves
 * it out gets the invalid-device title. A system property set before each test and cleared after
 * it gives activities a display context.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.Callers;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2OutsidePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanStartActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSelectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import stubs.mfp.MfpStandIn;

/**
 * The in-app NFC/QR dialog: the device list, the print preview and the scan screen open it, the
 * user holds a tag to the phone or shows its camera a QR code, and the MFP (the stand-in on
 * 127.0.0.1, reached over the payload's Wi-Fi) comes back to the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEvents.Connectivity.class)
public class NfcConnectionDialogActivityTest {

    /** Activities get a display, as on a phone (the dialog reads its rotation). */
    @Before
    public void activitiesOnADisplay() {
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    @After
    public void restore() {
        // Clearing the property keeps it from reaching other tests run in the same JVM.
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    public void aQrCodeAddsTheMfpToTheDeviceList() throws Exception {
        try (MfpStandIn mfp = Mfp.start()) {
            // The phone gets NFC and a camera before any activity is built, so the dialog sees
            // them on start.
            HostEvents.nfcAndCamera();
            TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
            top.findViewById(R.id.TopSettingButton).performClick();
            SettingMenueActivity settings = Launcher.follow(top, SettingMenueActivity.class);
            settings.findViewById(R.id.DeviceSettingButton).performClick();
            DeviceSelectActivity devices = Launcher.follow(settings, DeviceSelectActivity.class);
            // This menu entry starts the dialog for a result, which is captured next with its
            // request code.
            devices.findViewById(R.id.DeviceMenue5).performClick();
            ShadowActivity.IntentForResult started = shadowOf(devices).getNextStartedActivityForResult();
            // Building the dialog from the caller's own intent gives it the caller's extras, as on
            // a phone.
            NfcConnectionDialogActivity dialog = Robolectric.buildActivity(NfcConnectionDialogActivity.class, started.intent).setup().get();

            // The camera button asks for the camera; the user allows it.
            dialog.findViewById(R.id.btnDialogCamera).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(dialog).getLastRequestedPermission();
            // The camera is the first and only permission asked for.
            assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // The grant and the result callback are both needed: one makes later checks pass and
            // the other resumes the dialog's flow.
            dialog.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            // The payload is shown to the camera view as a QR code.
            HostEvents.showQrCode(dialog.findViewById(R.id.dialogDisplayCamera), HostEvents.payload("WPA2", "SELF", "NO"));
            HostEvents.join(true);
            // The dialog finishes only after the Wi-Fi join and the MFP lookup, so the result is
            // ready here.
            HostEvents.until(dialog::isFinishing);

            // The caller registers the MFP from the returned result, so the stored list is read
            // only after this.
            Callers.returnResult(devices, started, dialog);
            PrinterDataManager stored = new PrinterDataManager(Launcher.prefs());
            assertEquals(1, stored.countPrinterData());
            assertEquals("127.0.0.1", stored.getPrinterForIndex(0).getipAdd());
            // The MFP's own access point goes off: not always on, and the list says it can be used unregistered.
            assertFalse(stored.getPrinterForIndex(0).getIsAlwaysOn());
            // After adding, the device list shows this message in an alert.
            assertEquals(devices.getString(R.string.mfp_manage_can_use_mfp_without_registration),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void aTagReturnsTheMfpToThePrintPreview() throws Exception {
        try (MfpStandIn mfp = Mfp.start()) {
            HostEvents.nfcAndCamera();
            V2OutsidePrintPreviewActivity preview = Callers.printPreview();
            // The caller's button starts the dialog for a result, and the started intent is
            // returned here.
            ShadowActivity.IntentForResult started = Callers.choose(preview, R.id.PrintPreview2, 0, NfcConnectionDialogActivity.class);
            ActivityController<NfcConnectionDialogActivity> dialog =
                    Robolectric.buildActivity(NfcConnectionDialogActivity.class, started.intent).setup();
            // This tag carries a WPA3 payload, while the QR tests use WPA2 and WPA.
            HostEvents.holdTag(dialog, HostEvents.payload("WPA3", "", ""));
            HostEvents.join(true);
            HostEvents.until(dialog.get()::isFinishing);

            Callers.returnResult(preview, started, dialog.get());
            // The preview's printer button now shows the returned MFP's name in quotes.
            assertEquals("\"MFP-5000(Room 101)\"", ((Button) preview.findViewById(R.id.PrintPreview2)).getText().toString());
        }
    }

    @Test
    public void aQrCodeReturnsTheMfpToTheScanScreen() throws Exception {
        try (MfpStandIn mfp = Mfp.start()) {
            HostEvents.nfcAndCamera();
            // The camera permission is granted beforehand, so the camera button opens the camera
            // with no request.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            ScanStartActivity scan = Callers.scanScreen();
            ShadowActivity.IntentForResult started = Callers.choose(scan, R.id.ScanStart2, 0, NfcConnectionDialogActivity.class);
            NfcConnectionDialogActivity dialog = Robolectric.buildActivity(NfcConnectionDialogActivity.class, started.intent).setup().get();
            dialog.findViewById(R.id.btnDialogCamera).performClick();
            HostEvents.showQrCode(dialog.findViewById(R.id.dialogDisplayCamera), HostEvents.payload("WPA", "", ""));
            HostEvents.join(true);
            HostEvents.until(dialog::isFinishing);

            Callers.returnResult(scan, started, dialog);
            // The scan title now names the returned MFP.
            assertEquals("Scan: \"MFP-5000(Room 101)\"", scan.getTitle().toString());
        }
    }

    @Test
    public void onAPhoneWithoutNfcOrCameraTheDialogSaysSoAndOffersNoCamera() {
        // Without nfcAndCamera the phone has neither NFC nor a camera.
        NfcConnectionDialogActivity dialog = open(NfcConnectionDialogActivity.MENUSELECT_PRINT);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getString(R.string.dialog_message_nfc_title_invalid_device), shadowOf(alert).getTitle().toString());
        // The neutral button (settings in the NFC-off case) is not shown, since there is nothing
        // to turn on.
        assertFalse(alert.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        // With no camera, the camera button's area is hidden too.
        assertFalse(dialog.findViewById(R.id.dialog_camera_button_contents).isShown());
    }

    @Test
    public void withNfcOffItsSettingsAreOfferedAndBackWithNfcOnNoAlertIsLeft() {
        HostEvents.nfcAndCamera();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        nfc.setEnabled(false);
        NfcConnectionDialogActivity dialog = open(NfcConnectionDialogActivity.MENUSELECT_PRINT);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog.getString(R.string.dialog_message_nfc_title_disabled), shadowOf(alert).getTitle().toString());
        // The neutral button opens the system NFC settings for a result.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals("android.settings.NFC_SETTINGS", settings.intent.getAction());

        // NFC is switched on and the dialogs cleared before returning, so any new alert would be
        // caught below.
        nfc.setEnabled(true);
        ShadowAlertDialog.reset();
        // The result is CANCELED, yet the title turns normal, so the dialog reads the adapter
        // again and not the result code.
        shadowOf(dialog).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(dialog.getString(R.string.dialog_message_nfc_title_normal),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withWifiOffTheWifiPanelComesFirstAndLeavingItOffClosesTheDialog() {
        HostEvents.nfcAndCamera();
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
        NfcConnectionDialogActivity dialog = open(NfcConnectionDialogActivity.MENUSELECT_SCAN);
        // With Wi-Fi off, the Wi-Fi panel is started for a result before anything else.
        ShadowActivity.IntentForResult panel = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(Settings.Panel.ACTION_WIFI, panel.intent.getAction());
        // Coming back with Wi-Fi still off closes the dialog.
        shadowOf(dialog).receiveResult(panel.intent, Activity.RESULT_CANCELED, null);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aQrCodeThatIsNoPayloadOrCarriesAnErrorIsRefused() throws Exception {
        HostEvents.nfcAndCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A plain link is not a payload.
        assertRefused("https://example.com/", R.string.alert_message_invalid_qrpayload);
        // JSON carrying an errorMessage is refused even though it also carries Wi-Fi data.
        assertRefused("{\"wifi\": {\"ssid\": \"MFP-AP\"}, \"errorMessage\": \"E001\"}",
                R.string.alert_add_message_failed_by_payload);
    }

    private static void assertRefused(String qr, int message) throws Exception {
        // The menu values are bit flags, so they combine with OR.
        NfcConnectionDialogActivity dialog = open(NfcConnectionDialogActivity.MENUSELECT_SCAN
                | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG);
        dialog.findViewById(R.id.btnDialogCamera).performClick();
        // A frame without a code: the camera is asked for the next one.
        HostEvents.showQrCode(dialog.findViewById(R.id.dialogDisplayCamera), null);
        // A frame without a code raises no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        HostEvents.showQrCode(dialog.findViewById(R.id.dialogDisplayCamera), qr);
        AlertDialog alert = HostEvents.message();
        assertEquals(dialog.getString(message), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        // A refused code finishes the dialog with RESULT_CANCELED, so the caller gets nothing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
    }

    @Test
    public void theMfpButtonReturnsARegisteredPrinterById() {
        SharedPreferences preferences = Launcher.prefs();
        PrinterData registered = new PrinterData();
        registered.setId("00:00:5E:00:53:01");
        registered.setName("MFP-5000");
        registered.setipAdd("127.0.0.1");
        // The printer is saved to preferences before the dialog opens, so the MFP button can list
        // it.
        new PrinterDataManager(preferences).add(preferences, registered);

        // The print preview asks with "need MFP" when its last printer came over NFC.
        NfcConnectionDialogActivity dialog = open(NfcConnectionDialogActivity.MENUSELECT_PRINT
                | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG | NfcConnectionDialogActivity.MENUSELECT_NEED_MFP);
        // Clearing earlier alerts makes the list dialog the latest one.
        ShadowAlertDialog.reset();
        dialog.findViewById(R.id.dialog_mfp_select_button).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The list holds one entry more than the single stored printer, and the registered printer
        // is at index 1.
        assertEquals(2, list.getListView().getAdapter().getCount());
        shadowOf(list).clickOnItem(1);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        Intent result = shadowOf(dialog).getResultIntent();
        // A chosen printer comes back by its id, with a return type that marks the result as an
        // id.
        assertEquals(NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID, result.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE, 0));
        assertEquals("00:00:5E:00:53:01", result.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID));
    }

    /** The dialog as a caller starts it, with the caller's menu value and flags. */
    private static NfcConnectionDialogActivity open(int menuSelect) {
        // The reset makes later checks see only dialogs from this start.
        ShadowAlertDialog.reset();
        // An explicit intent carries only the menu value, as a caller would send it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NfcConnectionDialogActivity.class)
                .putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect);
        return Robolectric.buildActivity(NfcConnectionDialogActivity.class, intent).setup().get();
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import static jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.StartAndTopMenuTest;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import stubs.mfp.MfpStandIn;

/**
 * The printer jobs of the settings menu: registering by hand, automatic search, the default marks,
 * delete and reorder, each against the MFP stand-in on 127.0.0.1. The phone is on the Wi-Fi
 * network "Office"; NSD announces the stand-in as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostEvents.Connectivity.class, HostEvents.P2pWifiManagerShadow.class})
public class DeviceSettingsTest {

    // Started before each test and closed after it, so each test gets its own MFP; the tests reach
    // it by its address, not through this field.
    private MfpStandIn mfp;

    @Before
    public void startMfp() throws Exception {
        // The network is set before any activity is built, so every screen sees the phone on
        // "Office" from its first read.
        HostEvents.onWifi("Office", "lo");
        mfp = Mfp.start();
    }

    @After
    public void stopMfp() {
        // Closing in @After frees the MFP even when an assertion has failed part-way through a
        // test.
        mfp.close();
    }

    @Test
    public void registeringByHandStoresWhatTheMfpReportsAndTheRowCanBeEditedButNotAddedTwice() throws Exception {
        DeviceSelectActivity devices = openDevices();
        DeviceListPropertyActivity add = add(devices);
        // With the default app settings a new printer form starts on port 21;
        // ProfileAndAppSettingsTest shows raw printing turning this into 9100.
        assertEquals("21", text(add, R.id.device_portno_edit));
        // The last octet 256 is above 255, so the form rejects the address and stays open.
        type(add, R.id.device_ipaddress_edit, "127.0.0.256");
        add.findViewById(R.id.deviceSave).performClick();
        assertEquals("IP address: the format is not valid.\n" + add.getString(R.string.SUBMSG_IPADDR_FORMAT), lastMessage());
        assertFalse(add.isFinishing());

        // mfpif.xml and get_information give the name, the location and the remote-scan port.
        type(add, R.id.device_ipaddress_edit, "127.0.0.1");
        save(devices, add);
        // A list row's title is the model followed by the location in parentheses, taken from the
        // MFP's answers, not typed in the form.
        assertEquals(List.of("MFP-5000(Room 101)"), printerRows(devices));
        PrinterData stored = printers().get(0);
        assertEquals("127.0.0.1", stored.getipAdd());
        // The stored remarks end with the model name after a space; the part before it is not
        // checked.
        assertTrue(stored.getremarks().endsWith(" MFP-5000"));
        assertEquals("Room 101", stored.getlocation());
        assertTrue(stored.getIsCapableRemoteScan());
        assertEquals("10080", stored.getremoteScanPort());

        // Tapping the row opens it for editing; a new location is saved in the same place.
        DeviceListPropertyActivity edit = tapRow(devices, 0);
        assertEquals("MFP-5000(Room 101)", edit.getTitle().toString());
        assertEquals("Room 101", text(edit, R.id.device_settingplace_edit));
        // Reset asks first; the positive button confirms, and a dialog then reports the reset was
        // done.
        edit.findViewById(R.id.device_resetsettingvalue).performClick();
        clickLastDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(edit.getString(R.string.MSG_RESERSETTINGVALUE_DID), lastMessage());
        type(edit, R.id.device_settingplace_edit, "Room 102");
        save(devices, edit);
        // Editing replaces the stored entry, so the count stays at one and only the location
        // changes.
        assertEquals(1, printers().size());
        assertEquals("Room 102", printers().get(0).getlocation());

        // A second form with the same address is refused and stays open, so no duplicate can be
        // saved.
        DeviceListPropertyActivity again = add(devices);
        type(again, R.id.device_ipaddress_edit, "127.0.0.1");
        again.findViewById(R.id.deviceSave).performClick();
        assertEquals("IP address: a printer with this address is already registered.", lastMessage());
        assertFalse(again.isFinishing());
    }

    @Test
    public void searchListsTheMfpThatNsdAnnouncesWithTheModelAndLocationItReports() throws Exception {
        DeviceSelectActivity devices = openDevices();
        // The printer found by search is stored with the MFP-reported value as its id, where a
        // printer added by hand uses its address as id (compare ids() in the reorder test).
        assertEquals("The search is finished. Printers added: 1", search(devices, true));
        assertEquals(List.of("MFP-5000(Room 101)"), printerRows(devices));
        PrinterData found = printers().get(0);
        assertEquals("00:00:5e:00:53:01", found.getId());
        assertEquals("127.0.0.1", found.getipAdd());
        assertEquals("Room 101", found.getlocation());
        assertTrue(found.getIsCapableRemoteScan());

        // Found again, the printer is updated, not added twice.
        assertEquals(devices.getString(R.string.MSG_SEARCH_COMPLETE_UPDATEONLY), search(devices, true));
        assertEquals(1, printers().size());
    }

    @Test
    public void aSearchThatFindsNothingFailsToStartOrHasNoWifiSaysSo() throws Exception {
        DeviceSelectActivity devices = openDevices();
        // With nothing announced the search runs to its end and reports that it found nothing.
        assertEquals(devices.getString(R.string.MSG_SEARCH_NOTHING), search(devices, false));

        // Every discovery listener registered for the PDL service type is told discovery failed;
        // waitForSearchEnd lets the progress dialog close before the message is read.
        devices.findViewById(R.id.DeviceMenue1).performClick();
        for (NsdManager.DiscoveryListener listener : nsd().getDiscoveryListeners("_pdl-datastream._tcp")) {
            listener.onStartDiscoveryFailed("_pdl-datastream._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        }
        waitForSearchEnd();
        assertEquals(devices.getString(R.string.nsd_internal_error), lastMessage());

        ((WifiManager) devices.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi turned off the search does not start and shows the network error, and no
        // printer is stored by any of the three tries.
        devices.findViewById(R.id.DeviceMenue1).performClick();
        assertEquals(devices.getString(R.string.MSG_NETWORK_ERR), lastMessage());
        assertEquals(0, printers().size());
    }

    @Test
    public void theDefaultMarkFollowsTheTappedRowForTheNetworkAndIsReadBack() throws Exception {
        // With Wi-Fi Direct reported, the list has three rows before any printer: NFC at 0, Wi-Fi
        // Direct at 1 and the added printer at 2, and NFC starts out marked.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        DeviceSelectActivity devices = openDevices();
        DeviceListPropertyActivity add = add(devices);
        type(add, R.id.device_ipaddress_edit, "127.0.0.1");
        save(devices, add);
        assertEquals(List.of(true, false, false), marks(devices));

        // The printer's address is stored both as the current choice and under a key built from
        // the network's quoted SSID, percent-encoded.
        tapMark(devices, 2);
        SharedPreferences prefs = Launcher.prefs();
        assertEquals("127.0.0.1", prefs.getString("printOutPrinterKey", ""));
        assertEquals("127.0.0.1", prefs.getString("printOutPrinterSsid_%22Office%22", ""));
        assertEquals(List.of(false, false, true), marks(devices));
        // A freshly built list reads the mark back from the preferences, not from the old
        // activity.
        assertEquals(List.of(false, false, true), marks(reopen(devices)));

        tapMark(devices, 1);
        // The two fixed rows store a tag ending in a tab instead of an address.
        assertEquals("PrintByWiFiDirect\t", prefs.getString("printOutPrinterKey", ""));
        assertEquals(List.of(false, true, false), marks(devices));
        tapMark(devices, 0);
        assertEquals("PrintByNfc\t", prefs.getString("printOutPrinterKey", ""));
        assertEquals(List.of(true, false, false), marks(devices));
    }

    @Test
    public void withAutomaticSelectionEachNetworkKeepsItsOwnDefault() throws Exception {
        SettingMenueActivity settings = openSettingsMenu();
        DeviceSelectActivity devices = openDevices(settings);
        DeviceListPropertyActivity add = add(devices);
        type(add, R.id.device_ipaddress_edit, "127.0.0.1");
        save(devices, add);
        tapMark(devices, 2);
        // Office keeps the printer (row 2) as its default; after moving to Home, row 0 becomes
        // Home's default.
        joinWifi(devices, "Home");
        tapMark(devices, 0);

        // App settings: the printer is chosen by the network the phone is on.
        settings.findViewById(R.id.ApplicatonSettingButton).performClick();
        ApplicationInformationActivity app = Launcher.follow(settings, ApplicationInformationActivity.class);
        app.findViewById(R.id.profilemfpautoselect).performClick();
        app.findViewById(R.id.profileSave).performClick();
        assertTrue(app.isFinishing());

        DeviceSelectActivity again = openDevices(settings);
        // On Office the mark comes back on the printer, and row 0's radio button is disabled;
        // moving back to Home restores row 0.
        joinWifi(again, "Office");
        assertEquals(List.of(false, false, true), marks(again));
        assertFalse(row(again, 0).findViewById(R.id.DeviceDefaultMarkRadioButton).isEnabled());
        joinWifi(again, "Home");
        assertEquals(List.of(true, false, false), marks(again));
    }

    @Test
    public void printersAreReorderedByDragAndTheCheckedOnesDeleted() throws Exception {
        DeviceSelectActivity devices = openDevices();
        DeviceListPropertyActivity add = add(devices);
        // A name typed in the form is the row title instead of model and location.
        type(add, R.id.device_name_edit, "Front desk");
        type(add, R.id.device_ipaddress_edit, "127.0.0.1");
        save(devices, add);
        // The search adds the MFP as a second printer with its reported id, after the one added by
        // hand.
        search(devices, true);
        assertEquals(List.of("Front desk", "MFP-5000(Room 101)"), printerRows(devices));

        devices.findViewById(R.id.DeviceMenue3).performClick();
        DeleteDeviceActivity delete = Launcher.follow(devices, DeleteDeviceActivity.class);
        delete.findViewById(R.id.Device_MULTI1).performClick();
        // Delete with no row checked shows a message and deletes nothing.
        assertEquals(delete.getString(R.string.MSG_SETTING_DEL_REQUIRED), lastMessage());

        // Hold the second row, drag it onto the first and let go.
        ListView list = delete.findViewById(R.id.DeleteDevicelistView);
        // Idling lets the list lay out its children so their positions can be read.
        idle();
        View second = list.getChildAt(1);
        // Both points sit at the middle of a row: from is the second row's centre; to is the first
        // row's top plus half a row height, its centre when rows are the same height.
        int x = second.getWidth() / 2;
        int from = second.getTop() + second.getHeight() / 2;
        int to = list.getChildAt(0).getTop() + second.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        // The one-second idle between down and move is the hold that starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, to, 0));
        idle();
        assertEquals(List.of("00:00:5e:00:53:01", "127.0.0.1"), ids());

        // Checks the second row, now the hand-added printer; the positive button confirms the
        // delete.
        list.performItemClick(list.getChildAt(1), 1, 1);
        delete.findViewById(R.id.Device_MULTI1).performClick();
        clickLastDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(delete.getString(R.string.MSG_DEL_COMPLETE), lastMessage());
        assertEquals(List.of("00:00:5e:00:53:01"), ids());
        // Robolectric does not pass a finished activity's result to its caller, so the delete
        // screen's result is handed to the list by hand to make it reload.
        delete.findViewById(R.id.Device_MULTI2).performClick();
        shadowOf(devices).receiveResult(delete.getIntent(), Activity.RESULT_OK, delete.getIntent());
        assertEquals(List.of("MFP-5000(Room 101)"), printerRows(devices));
    }

    // ---- the way there, as the user goes ----

    /** Start, agree, top menu, settings: the settings menu. */
    static SettingMenueActivity openSettingsMenu() {
        // Agreeing on the start screen leads to the top menu; its settings button opens the
        // settings menu.
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        top.findViewById(R.id.TopSettingButton).performClick();
        return Launcher.follow(top, SettingMenueActivity.class);
    }

    /** The printer list, after the location permission is allowed. */
    static DeviceSelectActivity openDevices() {
        return openDevices(openSettingsMenu());
    }

    static DeviceSelectActivity openDevices(SettingMenueActivity settings) {
        settings.findViewById(R.id.DeviceSettingButton).performClick();
        // A next intent with no component is the location permission request instead of the list,
        // so the permission is granted before following.
        if (shadowOf(settings).peekNextStartedActivity().getComponent() == null) {
            StartAndTopMenuTest.grantAsked(settings);
        }
        DeviceSelectActivity devices = Launcher.follow(settings, DeviceSelectActivity.class);
        // Idling lets the list build its rows before any helper reads them.
        idle();
        return devices;
    }

    static DeviceListPropertyActivity add(DeviceSelectActivity devices) {
        devices.findViewById(R.id.DeviceMenue2).performClick();
        return Launcher.follow(devices, DeviceListPropertyActivity.class);
    }

    static DeviceListPropertyActivity tapRow(DeviceSelectActivity devices, int printer) {
        ListView list = devices.findViewById(R.id.DevicelistView);
        // Printers begin at list position 2, after the NFC and Wi-Fi Direct rows, so printer 0 is
        // position 2.
        list.performItemClick(row(devices, printer + 2), printer + 2, 0);
        return Launcher.follow(devices, DeviceListPropertyActivity.class);
    }

    /** Saves, waits for the MFP's answers and hands the result back to the list. */
    static void save(DeviceSelectActivity devices, DeviceListPropertyActivity property) throws Exception {
        property.findViewById(R.id.deviceSave).performClick();
        // The form finishes only once the MFP has answered, so the wait ends on isFinishing
        // instead of after the click.
        HostEvents.until(property::isFinishing);
        // The form's result is passed to the list by hand, the same way as for the delete screen,
        // so the list reloads with the saved entry.
        shadowOf(devices).receiveResult(property.getIntent(), shadowOf(property).getResultCode(), shadowOf(property).getResultIntent());
    }

    /** Automatic search: NSD finds the stand-in (or nothing) and the search runs to its result dialog. */
    static String search(DeviceSelectActivity devices, boolean mfpAnnounced) throws Exception {
        devices.findViewById(R.id.DeviceMenue1).performClick();
        if (mfpAnnounced) {
            // The service is first reported found with only its name and type, then updated with
            // address and port 9100 through the info callbacks the app registered for it.
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName("MFP-5000");
            service.setServiceType("_pdl-datastream._tcp.");
            for (NsdManager.DiscoveryListener listener : nsd().getDiscoveryListeners("_pdl-datastream._tcp")) {
                listener.onServiceFound(service);
            }
            service.setHostAddresses(Collections.singletonList(InetAddress.getByName("127.0.0.1")));
            service.setPort(9100);
            for (NsdManager.ServiceInfoCallback callback : nsd().getServiceInfoCallbacks(service)) {
                callback.onServiceUpdated(service);
            }
        }
        // Advancing the main looper three seconds runs delayed work posted by the search before
        // waiting for the progress dialog to go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitForSearchEnd();
        return lastMessage();
    }

    static void waitForSearchEnd() throws Exception {
        // The search counts as ended once the newest dialog is not a ProgressDialog or is no
        // longer showing.
        HostEvents.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    static ShadowNsdManager nsd() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
    }

    /** The phone moves to another Wi-Fi network; the system announces the change. */
    static void joinWifi(DeviceSelectActivity devices, String ssid) throws Exception {
        // Before the broadcast the current adapter is kept, so the wait ends when the list has
        // rebuilt for the new network.
        HostEvents.onWifi(ssid, "lo");
        ListView list = devices.findViewById(R.id.DevicelistView);
        Object shown = list.getAdapter();
        devices.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        HostEvents.until(() -> list.getAdapter() != shown);
        // The app keeps the SSID in quotes, so "Home" is expected as "\"Home\"".
        assertEquals("\"" + ssid + "\"", Common.wifiSSIDName);
    }

    static DeviceSelectActivity reopen(DeviceSelectActivity devices) {
        // A new activity from the same intent shows only what was stored, not what the old screen
        // held in memory.
        return Robolectric.buildActivity(DeviceSelectActivity.class, devices.getIntent()).setup().get();
    }

    static void tapMark(DeviceSelectActivity devices, int position) throws Exception {
        // The wait ends only when the preferences differ from this snapshot, so the tap must
        // change the stored choice.
        String before = Launcher.prefs().getAll().toString();
        row(devices, position).findViewById(R.id.DeviceDefaultMarkButton).performClick();
        HostEvents.until(() -> !before.equals(Launcher.prefs().getAll().toString()));
    }

    // ---- what the screens show ----

    static View row(DeviceSelectActivity devices, int position) {
        ListView list = devices.findViewById(R.id.DevicelistView);
        // Each call builds a new view from the adapter with no recycled view, so it reflects the
        // adapter's data whatever is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static List<Boolean> marks(DeviceSelectActivity devices) {
        List<Boolean> marks = new ArrayList<>();
        ListView list = devices.findViewById(R.id.DevicelistView);
        // Marks cover every row, including the two fixed rows at positions 0 and 1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            marks.add(((RadioButton) row(devices, i).findViewById(R.id.DeviceDefaultMarkRadioButton)).isChecked());
        }
        return marks;
    }

    static List<String> printerRows(DeviceSelectActivity devices) {
        List<String> rows = new ArrayList<>();
        ListView list = devices.findViewById(R.id.DevicelistView);
        // Starts at 2 to skip the NFC and Wi-Fi Direct rows, so only printers are listed.
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) row(devices, i).findViewById(R.id.DeviceTitle)).getText().toString());
        }
        return rows;
    }

    static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (PrinterData printer : printers()) {
            ids.add(printer.getId());
        }
        return ids;
    }

    static List<PrinterData> printers() {
        // A new manager over the app preferences reads the stored printers in their saved order.
        return new PrinterDataManager(Launcher.prefs()).get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String lastMessage() {
        // Idling first lets a dialog posted by the last step show before it is read.
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void clickLastDialog(int button) {
        // Idling after the click lets the work the button starts run before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }
}

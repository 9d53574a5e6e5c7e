/*
 * Drives WiFiDirectActivity under Robolectric through its permission check, peer list and connect
 * flow by sending the Wi-Fi P2P broadcasts the system would send. Each test calls start(), which
 * grants or withholds NEARBY_WIFI_DEVICES and enables the Wi-Fi Direct feature before setup. Next,
 * showPeersAndGetOnlyRow puts a peer list on HostEvents.P2pManagerShadow.peers, broadcasts
 * PEERS_CHANGED and lays out the RecyclerView so its row exists. Then connectToTheMfp taps that
 * row, sets connection info on the shadow's channel, broadcasts a connected state and waits for
 * the activity to finish. The caller tests run the same flow from an intent the print preview or
 * scan screen started, and hand the result back to that caller.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect;

import static jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.Callers;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2OutsidePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanStartActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import stubs.mfp.MfpStandIn;

/**
 * Print or scan opens the Wi-Fi Direct screen: it lists the MFP that the phone finds, connects to
 * it on a tap and returns it. Wi-Fi P2P is the host's (Robolectric's shadows, with the calls they
 * lack added in HostEvents); the MFP, reached at the group owner's address, is the stand-in on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostEvents.P2pManagerShadow.class, HostEvents.P2pWifiManagerShadow.class})
public class WiFiDirectActivityTest {

    @Test
    public void listsTheMfpPeerConnectsOnATapAndReturnsThePrinter() throws Exception {
        try (MfpStandIn mfp = Mfp.start()) {
            WiFiDirectActivity activity = start(true);
            // Only the prefix of the own-device label is compared, so the test does not depend on
            // the rest of the host device's name.
            assertTrue(((TextView) activity.findViewById(R.id.wifidirect_this_device)).getText().toString().startsWith("Phone"));
            connectToTheMfp(activity);

            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The printer comes back as a parcelable under the "PRINTERDATA" extra: its name and
            // address are the tapped peer's, and its IP is the group owner address set in
            // connectToTheMfp.
            ParcelablePrinterData data = shadowOf(activity).getResultIntent().getParcelableExtra("PRINTERDATA");
            assertTrue(data.getIsWifiDirect());
            assertEquals("MFP-Direct", data.getWifiDirectName());
            assertEquals("02:00:5e:00:53:02", data.getWifiDirectAddress());
            assertEquals("127.0.0.1", data.getIpAddress());
        }
    }

    @Test
    public void thePrintPreviewGetsTheMfpAsItsPrinter() throws Exception {
        try (MfpStandIn mfp = Mfp.start()) {
            V2OutsidePrintPreviewActivity preview = Callers.printPreview();
            // Callers.choose returns the intent-for-result that the preview started for
            // WiFiDirectActivity; starting the activity from that intent carries over whatever the
            // preview put in it.
            ShadowActivity.IntentForResult started = Callers.choose(preview, R.id.PrintPreview2, 1, WiFiDirectActivity.class);
            WiFiDirectActivity activity = start(true, started.intent);
            connectToTheMfp(activity);

            Callers.returnResult(preview, started, activity);
            HostEvents.until(() -> "\"MFP-5000(Room 101)\"".equals(((Button) preview.findViewById(R.id.PrintPreview2)).getText().toString()));
        }
    }

    @Test
    public void theScanScreenGetsTheMfpAsItsScanner() throws Exception {
        try (MfpStandIn mfp = Mfp.start()) {
            ScanStartActivity scan = Callers.scanScreen();
            ShadowActivity.IntentForResult started = Callers.choose(scan, R.id.ScanStart2, 1, WiFiDirectActivity.class);
            WiFiDirectActivity activity = start(true, started.intent);
            connectToTheMfp(activity);

            Callers.returnResult(scan, started, activity);
            // Unlike the preview's button, the scan screen's title is asserted directly after
            // returnResult without polling.
            assertEquals("Scan: \"MFP-5000(Room 101)\"", scan.getTitle().toString());
        }
    }

    @Test
    public void aRefusedConnectRequestShowsTheManagersErrorAndKeepsTheList() {
        WiFiDirectActivity activity = start(true);
        View row = showPeersAndGetOnlyRow(activity,
                peer("MFP-Direct", "02:00:5e:00:53:02", Common.WIFI_DIRECT_PRIMARY_DEVICE_TYPE));

        // The next P2P action fails with BUSY, so the connect request fired by the tap is refused
        // and the activity must show the matching error_message_busy text.
        p2pShadow().setNextActionFailure(WifiP2pManager.BUSY);
        row.performClick();
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_message_busy), shadowOf(dialog).getMessage().toString());
        // A refused connect leaves the screen open, so the user can pick a peer again.
        assertFalse(activity.isFinishing());
        // The connecting dialog is gone, so the row can be tapped again.
        assertTrue(HostEvents.noProgress());
    }

    @Test
    public void withoutThePermissionTheScreenClosesWithoutAPrinter() {
        // Without the grant, the activity requests NEARBY_WIFI_DEVICES during setup, and the
        // shadow records that request for the test to read back.
        WiFiDirectActivity activity = start(false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, asked[0]);

        // Robolectric does not answer permission requests, so the denial is delivered by calling
        // the callback with the recorded request code and permissions.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        // Confirming the dialog shown after the denial is what closes the screen with
        // RESULT_CANCELED and no printer data.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Discovery finds the MFP and a phone, only the MFP is listed; a tap connects, the MFP owns the group. */
    private static void connectToTheMfp(WiFiDirectActivity activity) throws Exception {
        // The other phone's primary device type differs from
        // Common.WIFI_DIRECT_PRIMARY_DEVICE_TYPE, so the activity's filter drops it and the single
        // remaining row must be the MFP.
        View row = showPeersAndGetOnlyRow(activity,
                peer("MFP-Direct", "02:00:5e:00:53:02", Common.WIFI_DIRECT_PRIMARY_DEVICE_TYPE),
                peer("Other phone", "02:00:5e:00:53:03", "10-0050F204-5"));
        assertEquals("MFP-Direct", ((TextView) row.findViewById(R.id.device_name)).getText().toString());

        row.performClick();
        idle();
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // The info is stored on the same channel the shadow gave the activity, so a
        // connection-info request made after the broadcast below is answered with it.
        p2pShadow().setConnectionInfo(HostEvents.P2pManagerShadow.channel, info);
        Intent connected = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // A CONNECTED network info of type TYPE_WIFI_P2P is what tells the receiver the group is
        // up.
        connected.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(connected);

        // The screen reads the MFP over SNMP in the background, then closes with it.
        HostEvents.until(activity::isFinishing);
    }

    // A plain intent with no caller extras, as when the screen is opened on its own.
    private static WiFiDirectActivity start(boolean permitted) {
        return start(permitted, new Intent(RuntimeEnvironment.getApplication(), WiFiDirectActivity.class));
    }

    private static WiFiDirectActivity start(boolean permitted, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (permitted) {
            // On a denied run the permission is simply never granted, so the activity's runtime
            // check fails and it asks for it.
            shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        // The feature has to be declared before the activity is built, since setup() runs onCreate
        // through onResume at once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        WiFiDirectActivity activity = Robolectric.buildActivity(WiFiDirectActivity.class, intent).setup().get();
        // Draining the main looper runs anything posted during setup before the test inspects the
        // screen.
        idle();
        return activity;
    }

    /** The system announces changed peers and the receiver asks for them, as on the phone. */
    private static View showPeersAndGetOnlyRow(WiFiDirectActivity activity, WifiP2pDevice... devices) {
        // The static field is what the shadow hands back when the activity asks for peers; each
        // call replaces the whole list.
        HostEvents.P2pManagerShadow.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(devices)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
        RecyclerView list = activity.findViewById(R.id.wifidirect_peer_list);
        // Robolectric lays nothing out on its own, so the list is measured and laid out at a fixed
        // 480 x 800 to make the adapter bind rows; without this, getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Exactly one row must survive the activity's filtering, whatever number of peers was
        // passed in.
        assertEquals(1, list.getChildCount());
        return list.getChildAt(0);
    }

    private static ShadowWifiP2pManager p2pShadow() {
        // This is Robolectric's own WifiP2pManager shadow, which is used here for the forced
        // action failure and the connection info.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_P2P_SERVICE));
    }

    private static WifiP2pDevice peer(String name, String address, String primaryDeviceType) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.primaryDeviceType = primaryDeviceType;
        // Each peer is marked AVAILABLE, which is the state of a device that has been found but is
        // not connected.
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }
}

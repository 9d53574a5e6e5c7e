package jp.co.welrirel.printsystem.sharpdeskmobile.wifi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;

/**
 * The phone's side of an NFC or QR connection: the tag that the NFC service hands over, and the
 * Wi-Fi network that the system joins for the app's request (Robolectric records the request; the
 * test answers it as the system would).
 */
public final class WifiHost {

    private WifiHost() {
    }

    /** Robolectric's connectivity shadow that also keeps the last network request. */
    @Implements(ConnectivityManager.class)
    public static class RequestShadow extends ShadowConnectivityManager {
        public static volatile NetworkRequest request;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest r, ConnectivityManager.NetworkCallback callback, int timeoutMs) {
            super.requestNetwork(r, callback, timeoutMs);
            request = r;
        }

        @Resetter
        public static void reset() {
            request = null;
            ShadowConnectivityManager.reset();
        }
    }

    /** A payload in the README's format, for an MFP at 127.0.0.1. */
    public static String payload(String authType, String apInfo, String alwaysAp) {
        return "{\"wifi\": {\"ssid\": \"MFP-AP\", \"password\": \"secret99\", \"authType\": \"" + authType
                + "\", \"apInfo\": \"" + apInfo + "\", \"alwaysAp\": \"" + alwaysAp + "\"},"
                + " \"mfp\": {\"ipAddress\": \"127.0.0.1\"}, \"errorMessage\": \"\"}";
    }

    /** The NDEF_DISCOVERED intent of a tag: a MIME record of the manifest's type, then a second record. */
    public static Intent tag(String payload) {
        ComponentName nfc = new ComponentName(RuntimeEnvironment.getApplication(), NFCAcceptedDialogActivity.class);
        String mimeType = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getIntentFiltersForActivity(nfc).get(0).getDataType(0);
        NdefMessage message = new NdefMessage(
                NdefRecord.createMime(mimeType, payload.getBytes(StandardCharsets.UTF_8)),
                NdefRecord.createApplicationRecord(RuntimeEnvironment.getApplication().getPackageName()));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setType(mimeType)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    /** Waits for the app's Wi-Fi request, answers that the network is there and returns its specifier. */
    public static WifiNetworkSpecifier join(boolean available) {
        until(() -> RequestShadow.request != null);
        WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) RequestShadow.request.getNetworkSpecifier();
        RequestShadow.request = null;
        for (ConnectivityManager.NetworkCallback callback : ((ShadowConnectivityManager) shadowOf(
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(ShadowNetwork.newInstance(100));
            } else {
                callback.onUnavailable();
            }
        }
        return specifier;
    }

    /** Waits until the app listens for the results of a Wi-Fi scan, then reports them as the system does. */
    public static void scanResults() {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** Waits for the message dialog that ends a connection (the progress dialog is an AlertDialog too). */
    public static AlertDialog message() {
        until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper until the condition holds (background work and the MFP take a while). */
    public static void until(BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.QrReadCameraView;

/**
 * The phone's side of an NFC or QR connection, fed as the phone would: the tag that the NFC
 * service hands over, the camera's preview frames, the Wi-Fi scan results, and the Wi-Fi network
 * that the system joins for the app's request (Robolectric records the request; the test answers
 * it as the system would).
 */
public final class HostEvents {

    private HostEvents() {
    }

    /** Robolectric's connectivity shadow that also keeps the last network request with a timeout (the app's Wi-Fi join). */
    @Implements(ConnectivityManager.class)
    public static class RequestShadow extends ShadowConnectivityManager {
        static volatile NetworkRequest request;
        static volatile ConnectivityManager.NetworkCallback callback;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest r, ConnectivityManager.NetworkCallback c, int timeoutMs) {
            super.requestNetwork(r, c, timeoutMs);
            callback = c;
            request = r;
        }

        @Resetter
        public static void reset() {
            request = null;
            callback = null;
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

    /**
     * The tag is held to the phone while the activity is in front: the NFC service hands it over
     * through the activity's foreground dispatch if the tag matches its filter (paused, new intent,
     * resumed).
     */
    public static void holdTag(ActivityController<? extends Activity> front, String payload) {
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(front.get()));
        assertSame("no foreground dispatch", front.get(), nfc.getEnabledActivity());
        Intent tag = tag(payload);
        assertTrue("the tag does not match", nfc.getFilters()[0].match(null, tag, false, "tag") >= 0);
        front.pause().newIntent(tag).resume();
    }

    /** Waits for the app's Wi-Fi request, answers that the network is there (or not) and returns its specifier. */
    public static WifiNetworkSpecifier join(boolean available) {
        until(() -> RequestShadow.request != null);
        WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) RequestShadow.request.getNetworkSpecifier();
        RequestShadow.request = null;
        if (available) {
            RequestShadow.callback.onAvailable(ShadowNetwork.newInstance(100));
        } else {
            RequestShadow.callback.onUnavailable();
        }
        return specifier;
    }

    /** A phone with NFC switched on and a back camera that focuses. */
    public static void nfcAndCamera() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_NFC, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ((ShadowNfcAdapter) shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))).setEnabled(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    /**
     * The camera looks at a QR code of the text, or at nothing (null): the preview surface comes up
     * the first time, the camera focuses when asked to, and it hands the frame (NV21, the code in
     * its luminance plane) to the one-shot callback that the app set.
     */
    public static void showQrCode(QrReadCameraView view, String text) throws WriterException {
        if (ReflectionHelpers.getField(view, "mCamera") == null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1440);
            }
        }
        Camera camera = ReflectionHelpers.getField(view, "mCamera");
        if (shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        BitMatrix code = text == null ? new BitMatrix(size.width, size.height)
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // A one-shot callback: the camera forgets it once the frame is handed over.
        Camera.PreviewCallback oneShot = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
        assertNotNull("the app asked for no frame", oneShot);
        ReflectionHelpers.setField(shadowOf(camera), "previewCallback", null);
        oneShot.onPreviewFrame(frame, camera);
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

    /**
     * Runs the main looper until the condition holds (background work and the MFP take a while,
     * longer on a busy machine; the 60 s only matter when something is broken).
     */
    public static void until(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("timed out" + (last != null && last.isShowing() ? ", showing: " + shadowOf(last).getMessage() : ""),
                condition.getAsBoolean());
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.QrReadCameraView;

/**
 * The phone's side of the tests, fed as the phone would: its Wi-Fi (the network it has joined, and
 * the one that the system joins for the app's request: Robolectric records the request and the
 * test answers it as the system would), Wi-Fi P2P, location, storage, photos, photo picker and
 * WebView, the tag that the NFC service hands over, the camera's preview frames and the Wi-Fi scan
 * results; and waiting for the app's background work.
 */
public final class HostEvents {

    private HostEvents() {
    }

    /**
     * Robolectric's connectivity service and what the system does with callbacks: a callback
     * registered for networks hears at once of each Wi-Fi network the phone has joined
     * ({@link #onWifi}), and the last request with a timeout (the app's Wi-Fi join) is kept for
     * {@link #join} to answer.
     */
    @Implements(ConnectivityManager.class)
    public static class Connectivity extends ShadowConnectivityManager {
        static volatile NetworkRequest request;
        static volatile ConnectivityManager.NetworkCallback callback;
        static volatile Network joined;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest r, ConnectivityManager.NetworkCallback c, int timeoutMs) {
            super.requestNetwork(r, c, timeoutMs);
            callback = c;
            request = r;
        }

        @Implementation
        @Override
        protected void registerNetworkCallback(NetworkRequest r, ConnectivityManager.NetworkCallback c) {
            super.registerNetworkCallback(r, c);
            if (joined != null) {
                c.onAvailable(joined);
                c.onCapabilitiesChanged(joined, getNetworkCapabilities(joined));
                c.onLinkPropertiesChanged(joined, getLinkProperties(joined));
            }
        }

        @Resetter
        public static void reset() {
            request = null;
            callback = null;
            joined = null;
            ShadowConnectivityManager.reset();
        }
    }

    /**
     * Wi-Fi is on and the phone has joined the network ssid (null: a name the system does not
     * give) on its interface of that name; {@link Connectivity} reports it.
     */
    public static void onWifi(String ssid, String interfaceName) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        ShadowConnectivityManager cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        Network wifi = ShadowNetwork.newInstance(100);
        cm.clearAllNetworks();
        cm.addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).setTransportInfo(info);
        cm.setNetworkCapabilities(wifi, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(interfaceName);
        cm.setLinkProperties(wifi, link);
        Connectivity.joined = wifi;
    }

    /** Robolectric's P2P shadow plus discovery: the peers the system would report. */
    @Implements(WifiP2pManager.class)
    public static class P2pManagerShadow extends ShadowWifiP2pManager {
        public static WifiP2pManager.Channel channel;
        public static WifiP2pDeviceList peers = new WifiP2pDeviceList();

        @Implementation
        @Override
        protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
            channel = super.initialize(context, looper, listener);
            return channel;
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
            listener.onPeersAvailable(peers);
        }

        @Implementation
        protected void requestDeviceInfo(WifiP2pManager.Channel c, WifiP2pManager.DeviceInfoListener listener) {
            WifiP2pDevice phone = new WifiP2pDevice();
            phone.deviceName = "Phone";
            phone.status = WifiP2pDevice.AVAILABLE;
            listener.onDeviceInfoAvailable(phone);
        }
    }

    /** The host's Wi-Fi has P2P. */
    @Implements(WifiManager.class)
    public static class P2pWifiManagerShadow extends ShadowWifiManager {
        @Implementation
        protected boolean isP2pSupported() {
            return true;
        }
    }

    /**
     * Robolectric's WebView loads and draws nothing; a phone's WebView takes the room and the place
     * that the layout gives it and reports the height of the page it laid out, unscaled. The
     * captured pages are therefore blank, which is the host's limit.
     */
    @Implements(WebView.class)
    public static class LaidOutWebView extends ShadowWebView {
        @RealObject
        WebView real;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            ReflectionHelpers.setField(View.class, real, "mLeft", left);
            ReflectionHelpers.setField(View.class, real, "mTop", top);
            ReflectionHelpers.setField(View.class, real, "mRight", right);
            ReflectionHelpers.setField(View.class, real, "mBottom", bottom);
            return true;
        }

        @Implementation
        protected int getContentHeight() {
            return 1000;
        }

        @Implementation
        protected float getScale() {
            return 1f;
        }

        /** A phone's WebView answers each script on the main thread; with no script engine here the answer is "null". */
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
            }
        }
    }

    /** The user has allowed the location permission, and location is on. */
    public static void locationAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    /** The phone's shared storage is mounted, as on any phone. */
    public static void storageMounted() {
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                Environment.MEDIA_MOUNTED);
    }

    /** The phone's photo picker, which answers ACTION_PICK_IMAGES. */
    public static void photoPicker() {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.photopicker";
        picker.activityInfo.name = "PhotoPickerActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"), picker);
    }

    /** A photo of w by h pixels in one colour, stored as a JPEG at file. */
    public static File jpeg(File file, int w, int h) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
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
        until(() -> Connectivity.request != null);
        WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) Connectivity.request.getNetworkSpecifier();
        Connectivity.request = null;
        if (available) {
            Connectivity.callback.onAvailable(ShadowNetwork.newInstance(100));
        } else {
            Connectivity.callback.onUnavailable();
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

    /** Runs the main looper until the condition holds; see {@link #until(String, BooleanSupplier)}. */
    public static void until(BooleanSupplier condition) {
        until("the condition", condition);
    }

    /**
     * Runs the main looper until what the app's threads post makes the condition hold (background
     * work and the MFP take a while, longer on a busy machine; the 60 s only matter when something
     * is broken), and names what it waited for and the dialog it ended on if not.
     */
    public static void until(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (System.nanoTime() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError("timed out waiting for " + what
                + (last != null && last.isShowing() ? ", showing: " + shadowOf(last).getMessage() : ""));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No wait (progress) dialog of the app shows. */
    public static boolean noProgress() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** The list in a view, such as the apps that a chooser dialog offers. */
    public static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}

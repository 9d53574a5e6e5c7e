package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import stubs.mfp.MfpStandIn;

/**
 * What the scan tests share: the phone on a Wi-Fi network (HostEvents), the MFP stand-in on
 * 127.0.0.1 registered as the app stores a printer, the way from the launcher to the scan screen,
 * and waiting for the app's worker threads.
 */
abstract class ScanRun {

    static final String SSID = "\"MFP-AP\"";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    MfpStandIn mfp;
    TopMenueActivity top;

    /**
     * The phone's Wi-Fi interface: this machine's first interface with an IPv4 address that is not
     * a loopback one, which the app skips when it looks for its own address.
     */
    static NetworkInterface wifiInterface() throws Exception {
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (nic.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return nic;
                }
            }
        }
        fail("the phone's Wi-Fi address: this machine needs an IPv4 address that is not a loopback one");
        return null;
    }

    /** The phone's Wi-Fi address, as the app finds it. */
    static String wifiAddress() throws Exception {
        for (InetAddress address : Collections.list(wifiInterface().getInetAddresses())) {
            if (address instanceof Inet4Address) {
                return address.getHostAddress();
            }
        }
        return null;
    }

    /** A remote-scan call to the stand-in as another client makes it; the answer's XML. */
    static String call(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:10080/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A UI session is free: another client gets one (and gives it back). */
    static boolean sessionFree() throws Exception {
        Matcher id = Pattern.compile("<uiSessionId>(\\w+)</uiSessionId>").matcher(call("mfpcommon/RequestUISessionId/v1?x=1"));
        return id.find() && call("mfpcommon/ReleaseUISessionId/v1?uiSessionId=" + id.group(1)).contains("<result>");
    }

    /** A black JPEG page. */
    File jpeg(int width, int height) throws Exception {
        File file = temp.newFile("page" + width + ".jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", file);
        return file;
    }

    /** A black and white page in a little-endian TIFF with CCITT G4 (T.6) compression, as scanners write it. */
    File g4Tiff(int width, int height) throws Exception {
        File file = temp.newFile("page.tif");
        BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        page.getGraphics().fillRect(0, 0, width / 2, height);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType("CCITT T.6");
        IIOMetadata stream = writer.getDefaultStreamMetadata(param);
        IIOMetadataNode root = new IIOMetadataNode(stream.getNativeMetadataFormatName());
        IIOMetadataNode order = new IIOMetadataNode("ByteOrder");
        order.setAttribute("value", "LITTLE_ENDIAN");
        root.appendChild(order);
        stream.mergeTree(stream.getNativeMetadataFormatName(), root);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(stream, new IIOImage(page, null, null), param);
        }
        return file;
    }

    /** A one-page PDF holding a JPEG image, as a scanner makes it. */
    File pdf(int width, int height) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", image);
        String content = "q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n"
                + "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                + " /Resources << /XObject << /Im0 5 0 R >> >> /Contents 4 0 R >>\nendobj\n"
                + "4 0 obj\n<< /Length " + content.length() + " >>\nstream\r\n" + content + "\r\nendstream\nendobj\n"
                + "5 0 obj\n<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + image.size()
                + " >>\nstream\r\n").getBytes(StandardCharsets.ISO_8859_1));
        image.writeTo(pdf);
        pdf.write("\r\nendstream\nendobj\ntrailer\n<< /Root 1 0 R >>\nstartxref\n0\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
        File file = temp.newFile("page.pdf");
        Files.write(file.toPath(), pdf.toByteArray());
        return file;
    }

    /** Starts the stand-in with a page to scan, and puts the phone on Wi-Fi with location on and its storage mounted. */
    MfpStandIn standIn(File page, String... settings) throws Exception {
        String[] all = new String[settings.length + 2];
        all[0] = "jobs=" + temp.newFolder();
        all[1] = "page=" + (page == null ? "" : page.getPath());
        System.arraycopy(settings, 0, all, 2, settings.length);
        mfp = Mfp.start(all);
        HostEvents.onWifi(SSID, wifiInterface().getName());
        HostEvents.locationAllowed();
        HostEvents.storageMounted();
        return mfp;
    }

    @After
    public void stopStandIn() {
        if (mfp != null) {
            mfp.close();
        }
    }

    /**
     * The user's way to the scan screen: the launcher, the EULA, the MFP at 127.0.0.1 registered as
     * the app stores a printer found there (chosen for this network), then the top menu's scan button.
     */
    ScanStartActivity openScan() {
        top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        PrinterData printer = Mfp.printer("00:00:5E:00:53:01");
        printer.setisCapableRemoteScan(true);
        Mfp.register(printer, SSID);
        top.findViewById(R.id.TopScanStartButton).performClick();
        return Launcher.follow(top, ScanStartActivity.class);
    }

    /** Waits until the scan screen shows the settings that the MFP offers (its settable elements). */
    static void awaitSettings(ScanStartActivity scan) {
        HostEvents.until("the settable elements", () -> {
            TextView colorMode = scan.findViewById(R.id.remotescanstart_view_colormode);
            return colorMode != null && colorMode.getText().length() > 0;
        });
    }

    /** Once the settings are in: the start button, and Scan in the confirmation. */
    void startRemoteScan(ScanStartActivity scan) {
        awaitSettings(scan);
        scan.findViewById(R.id.RemoteScanStart1).performClick();
        press(awaitMessage(scan, R.string.MSG_REMOTESCAN_CONFIRM), DialogInterface.BUTTON_POSITIVE);
    }

    /** The preview that the scan screen opens once the user has taken note of the result. */
    static ScanPreviewPagerActivity awaitPreview(ScanStartActivity scan) {
        HostEvents.until("the preview", () -> shadowOf(scan).peekNextStartedActivity() != null);
        return Launcher.follow(scan, ScanPreviewPagerActivity.class);
    }

    /**
     * Waits until the app has stopped asking the MFP about the last job (it asks every 2 s), as a
     * user takes a moment before the next scan.
     */
    void awaitPollingEnd() {
        HostEvents.until("the end of the job's polling", () -> {
            int polls = mfp.received("GetJobStatus").size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            sleep(3000);
            return polls == mfp.received("GetJobStatus").size();
        });
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a dialog showing the message, and returns it. */
    static AlertDialog awaitMessage(Activity activity, int message) {
        String text = activity.getString(message);
        HostEvents.until("the message \"" + text + "\"", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && message(d).startsWith(text);
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        if (dialog instanceof ProgressDialog) {
            return String.valueOf(shadowOf((ProgressDialog) dialog).getMessage());
        }
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null ? "" : view.getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        assertTrue(dialog.getButton(button).isEnabled());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void ok(Activity activity, int message) {
        press(awaitMessage(activity, message), DialogInterface.BUTTON_POSITIVE);
    }

    /** The parameters of the first (0), second … or, counting from -1, the last calls of this name received. */
    Map<String, String> received(String call, int index) {
        List<Map<String, String>> calls = mfp.received(call);
        int i = index < 0 ? calls.size() + index : index;
        return i >= 0 && i < calls.size() ? calls.get(i) : Collections.emptyMap();
    }

    /** Opens a settings screen from the scan screen. */
    static Activity open(ScanStartActivity scan, int button, Class<? extends Activity> screen) {
        scan.findViewById(button).performClick();
        return Launcher.follow(scan, screen);
    }

    /** A button that closes the screen (unless it has already); its result to the screen that opened it. */
    static void close(Activity screen, int button, Activity opener) {
        if (!screen.isFinishing()) {
            screen.findViewById(button).performClick();
        }
        returnResult(opener, screen);
    }

    /** A button that opens a list of choices, and the choice that starts with the label. */
    static void choose(Activity activity, int button, String label) {
        activity.findViewById(button).performClick();
        ShadowAlertDialog choices = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        CharSequence[] items = choices.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(label)) {
                choices.clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(label + " is not among " + Arrays.toString(items));
    }

    /** The result of a screen to the one that opened it. */
    static void returnResult(Activity to, Activity from) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Opens each activity that the app's manifest declares, apart from the base classes in BASES, the
 * way its caller would, then checks that it stays open and shows a view of its layout.
 * activities() turns the manifest into one parameter per activity's simple name, and the runner
 * builds one instance per name and runs agreeAndRegisterPrinter, the single test and
 * closeScreensAndMfp in that order. open() maps the name to a chain of start and follow calls, and
 * each call records its ActivityController in opened so that teardown can destroy the screens in
 * reverse. Between steps, settle() drives the main looper and polls progress dialogs and new
 * threads, so each follow reads an intent that the finished work has already started.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import static jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.*;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.*;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.*;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.*;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.*;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.*;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSessionData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import stubs.mfp.MfpStandIn;

/**
 * Every activity of the manifest opens with the intent that its caller gives it and shows its
 * layout. The app is started behind the EULA as a user starts it, one printer (the MFP stand-in on
 * 127.0.0.1) is registered, and the files an intent names are put into the app's storage first.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {HostEvents.Connectivity.class, HostEvents.P2pManagerShadow.class, HostEvents.P2pWifiManagerShadow.class})
public class EveryScreenTest {

    // The package name gives an explicit component to intents that would otherwise arrive from
    // outside the app (ACTION_SEND, ACTION_VIEW), so Robolectric.buildActivity knows which class
    // to build.
    private static final String PKG = "jp.co.welrirel.printsystem.sharpdeskmobile";

    /** Base classes of other screens: nothing starts them, they have no layout of their own. */
    private static final List<String> BASES = Arrays.asList(".activities.preview.PreviewActivity",
            ".activities.print.V2BasePrintPreviewActivity", ".activities.print.SplitPreviewActivity",
            ".activities.print.SplitBasePrintPreviewActivity");

    // The name pattern "{0}" makes each run carry the activity's simple name, so a failing run
    // shows which screen failed.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // directory or parse fails on a missing file.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        List<Object[]> names = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // The default DocumentBuilderFactory is not namespace aware, so the attribute is
            // looked up by its literal qualified name; values come back as written, such as
            // ".activities.preview.PreviewActivity" with its leading dot, which is the form that
            // BASES holds.
            String name = ((Element) nodes.item(i)).getAttribute("android:name");
            if (!BASES.contains(name)) {
                // Only the text after the last dot is kept, so
                // ".activities.print.SplitPrintPreviewActivity" becomes
                // "SplitPrintPreviewActivity", the string that open() switches on.
                names.add(new Object[] {name.substring(name.lastIndexOf('.') + 1)});
            }
        }
        return names;
    }

    private final String name;
    // Snapshot of the live threads, taken when the instance is built and so before @Before runs;
    // quiet() ignores these threads, so only threads started afterwards can hold settle() back.
    private final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    // Every controller that start() builds is stored here in opening order, and the
    // EmailTextActivity case adds its own; teardown walks this list backwards.
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Application app;
    private MfpStandIn mfp;
    // Static, so the SNMP read in setup runs only while this field is still null, and later runs
    // that see the same field reuse the first result.
    private static ParcelablePrinterData mfpData;

    public EveryScreenTest(String name) {
        this.name = name;
    }

    /**
     * Starts the app from the launcher, agrees to the EULA in its dialog and registers the MFP
     * (the stand-in on 127.0.0.1) as the NFC tag's job registers it: read over SNMP, stored by
     * PrinterDataManager and chosen as the printer.
     */
    @Before
    public void agreeAndRegisterPrinter() throws Exception {
        // The host as on a phone: activities have a display, the storage is mounted, the phone has
        // NFC (on), a camera, Wi-Fi Direct (with HostEvents' shadows), a photo picker and Wi-Fi (on
        // this machine's loopback interface), and the user has allowed what the top menu asks for
        // before print and scan.
        System.setProperty("robolectric.createActivityContexts", "true");
        // Each run sets up the host and then agrees to the EULA before any screen under test is
        // opened directly, because open() skips the launcher for most screens.
        app = RuntimeEnvironment.getApplication();
        HostEvents.locationAllowed();
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        HostEvents.storageMounted();
        HostEvents.nfcAndCamera();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
        HostEvents.photoPicker();
        HostEvents.onWifi(null, "lo");
        // The top menu that this returns is not kept; the call only leaves the app past the EULA,
        // as a user would have left it.
        Launcher.agree(Launcher.start(), TopMenueActivity.class);
        // Settings given as "key=value" override stubs/mfp/mfp.properties; here jobs points into
        // this run's cache directory.
        mfp = Mfp.start("jobs=" + app.getCacheDir());
        if (mfpData == null) {
            mfpData = new GetMibManager().getMib(InetAddress.getByName("127.0.0.1"),
                    new ProfileData(Launcher.prefs(), app.getString(R.string.profilesearch1st)), app.getString(R.string.lang));
        }
        // Registration runs in every run, even when mfpData is reused, so the printer is stored
        // and selected for the SSID held in Common.wifiSSIDName each time; only the SNMP read is
        // shared.
        Mfp.register(mfpData.toPrinterData(), Common.wifiSSIDName);
    }

    // Teardown order matters: first the screens, then a wait for their threads, then the MFP
    // server.
    @After
    public void closeScreensAndMfp() throws Exception {
        // Walks backwards so that a screen is destroyed before the screen that opened it; screens
        // that already reached onDestroy on their own are skipped.
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).pause().stop().destroy();
            }
        }
        // With true, settle ignores progress dialogs and waits until new "Thread-" threads have
        // ended, not merely slept, so no screen thread still runs when the MFP closes.
        settle(true);
        mfp.close();
        // Clears the property set in setup, so tests that run afterwards get Robolectric's
        // default.
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Test
    public void opensWithItsCallersIntentAndShowsItsLayout() throws Exception {
        View view = open();
        // The last controller in opened is the screen under test, because start and follow append
        // it last; a screen that calls finish() during setup, for example over a missing extra,
        // fails here.
        assertFalse(name + ": closed at once", opened.get(opened.size() - 1).get().isFinishing());
        assertNotNull(name + ": no view of its layout", view);
        // isShown is true only when the view and all of its ancestors are visible and attached to
        // a window, so a view that was inflated but never displayed fails.
        assertTrue(name + ": its layout is not on screen", view.isShown());
    }

    /** Opens the activity {@link #name} as its caller does and returns a view of its layout. */
    private View open() throws Exception {
        String realDir = PathConstants.DIR_SDCARD_HOME;
        String cacheDir = PathConstants.DIR_SCANDATA;
        // A random key keeps each run's FileSearchSession entry and print-preview session key
        // apart from those of other runs.
        String session = UUID.randomUUID().toString();
        switch (name) {
            case "LogoActivity":
                return view(start(LogoActivity.class, Launcher.launcherIntent()), R.id.logo_image);
            case "NFCAcceptedDialogActivity": {
                // The system hands the tag's NDEF message over; the activity restarts itself with the payload.
                Activity first = start(NFCAcceptedDialogActivity.class, HostEvents.tag(HostEvents.payload("WPA2", "SELF", "NO")));
                follow(first, NFCAcceptedDialogActivity.class);
                // The result is looked up in the latest dialog, because this screen's controls are
                // inside a dialog rather than its own content view.
                return dialogView(R.id.control_radio);
            }
            case "FileReceiveAction":
            case "V2OutsidePrintPreviewActivity":
                // Both names end at the print preview: FileReceiveAction only passes the photo on,
                // and the test checks the last screen opened.
                return view(shared(), R.id.pager);
            case "UrlReceiveAction": {
                Activity receive = start(UrlReceiveAction.class, new Intent(Intent.ACTION_SEND)
                        .setClassName(PKG, UrlReceiveAction.class.getName()).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/"));
                // UrlReceiveAction passes the shared text on to SplitPrintPreviewActivity, so the
                // view is looked up there.
                return view(follow(receive, SplitPrintPreviewActivity.class), R.id.image);
            }
            case "TopMenueActivity":
                return view(start(TopMenueActivity.class, intent(TopMenueActivity.class)), R.id.TopScanStartButton);
            case "OnlineHelpActivity":
                return view(start(OnlineHelpActivity.class, intent(OnlineHelpActivity.class)), R.id.helpWebView);
            case "VersionInfomationActivity":
                return view(start(VersionInfomationActivity.class, intent(VersionInfomationActivity.class)), R.id.app_version);
            case "NfcConnectionDialogActivity":
                return view(start(NfcConnectionDialogActivity.class, intent(NfcConnectionDialogActivity.class)
                        .putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, NfcConnectionDialogActivity.MENUSELECT_WIFICONNECT
                                | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG)), R.id.dialog_layout_base);
            case "SettingMenueActivity":
                return view(start(SettingMenueActivity.class, intent(SettingMenueActivity.class)), R.id.DeviceSettingButton);
            case "ApplicationInformationActivity":
                return view(start(ApplicationInformationActivity.class, intent(ApplicationInformationActivity.class)), R.id.profiledelmode);
            case "DeviceSelectActivity":
                return view(start(DeviceSelectActivity.class, intent(DeviceSelectActivity.class)), R.id.DeviceMenue1);
            case "DeviceListPropertyActivity":
                // A tap on the row of the stored printer.
                return view(start(DeviceListPropertyActivity.class, intent(DeviceListPropertyActivity.class).putExtra("PROPERTY", 0)),
                        R.id.device_name_edit);
            case "DeleteDeviceActivity":
                return view(start(DeleteDeviceActivity.class, intent(DeleteDeviceActivity.class)), R.id.DeleteDevicelistView);
            case "MailSettingActivity":
                return view(start(MailSettingActivity.class, intent(MailSettingActivity.class)), R.id.MailSettingAccountName);
            case "ProfileInfomationActivity":
                return view(start(ProfileInfomationActivity.class, intent(ProfileInfomationActivity.class)), R.id.ProfileSearch);
            case "FilerActivity":
                jpeg(new File(realDir, "photo.jpg"), 40, 30);
                // Type 4 is the manage filer, as filer() documents; the photo is written first so
                // the list is not empty.
                return view(start(FilerActivity.class, filer(4)), R.id.list);
            case "SearchFilerActivity":
                return view(start(SearchFilerActivity.class, intent(SearchFilerActivity.class).putExtra("type", 4)
                        .putExtra("realFilesDir", realDir).putExtra("cacheFilesDir", cacheDir)
                        .putExtra("fileSearchSessionDataKey", search(session)).putExtra("PrintPreviewSessionKey", "")), R.id.list);
            case "DetailSearchFilerActivity":
                return view(start(DetailSearchFilerActivity.class, intent(DetailSearchFilerActivity.class).putExtra("type", 4)
                        .putExtra("realFilesDir", realDir).putExtra("cacheFilesDir", cacheDir)
                        .putExtra("fileSearchSessionDataKey", search(session)).putExtra("PrintPreviewSessionKey", "")), R.id.list);
            case "DeleteFilerActivity":
                jpeg(new File(realDir, "photo.jpg"), 40, 30);
                return view(start(DeleteFilerActivity.class, intent(DeleteFilerActivity.class).putExtra("type", 4)
                        .putExtra("EXPAND", new boolean[] {true}).putExtra("REALFILESDIR", realDir).putExtra("CACHEFILESDIR", cacheDir)
                        .putExtra("PrintPreviewSessionKey", "")), R.id.list);
            case "DeleteSearchFilerActivity":
                return view(start(DeleteSearchFilerActivity.class, intent(DeleteSearchFilerActivity.class).putExtra("type", 4)
                        .putExtra("EXPAND", new boolean[] {true}).putExtra("REALFILESDIR", realDir).putExtra("CACHEFILESDIR", cacheDir)
                        .putExtra("fileSearchSessionDataKey", search(session)).putExtra("PrintPreviewSessionKey", "")), R.id.list);
            case "DeleteDetailSearchFilerActivity":
                return view(start(DeleteDetailSearchFilerActivity.class, intent(DeleteDetailSearchFilerActivity.class).putExtra("type", 4)
                        .putExtra("EXPAND", new boolean[] {true}).putExtra("REALFILESDIR", realDir).putExtra("CACHEFILESDIR", cacheDir)
                        .putExtra("fileSearchSessionDataKey", search(session)).putExtra("PrintPreviewSessionKey", "")), R.id.list);
            case "MoveFilerActivity": {
                // The filer's long-press menu hands over the real path of the file and its tag (empty for a file).
                File photo = jpeg(new File(realDir, "photo.jpg"), 40, 30);
                return view(start(MoveFilerActivity.class, intent(MoveFilerActivity.class).putExtra("movefilerrealfilesdir", realDir)
                        .putExtra("pathes", new String[] {photo.getPath()}).putExtra("dirtags", new String[] {""})), R.id.MoveFilerPath);
            }
            case "SaveFilerActivity":
                return view(start(SaveFilerActivity.class, intent(SaveFilerActivity.class)), R.id.SaveFilerPath);
            case "ArrengePreviewActivity":
                return view(fromFiler(4, ArrengePreviewActivity.class), R.id.webview);
            case "MailPreviewActivity":
                return view(fromFiler(1, MailPreviewActivity.class), R.id.webview);
            case "AppliPreviewActivity":
                return view(fromFiler(2, AppliPreviewActivity.class), R.id.webview);
            case "PrintMenueActivity":
                return view(start(PrintMenueActivity.class, intent(PrintMenueActivity.class)), R.id.FileSelectButton);
            case "V2FilePrintPreviewActivity":
                return view(start(V2FilePrintPreviewActivity.class, intent(V2FilePrintPreviewActivity.class)), R.id.pager);
            case "V2GalleryPrintPreviewActivity": {
                // The current time in milliseconds makes the folder name differ from one run to
                // the next; mkdirs creates it, so the activity gets a file URI of a directory that
                // exists and has just been made.
                File folder = new File(PathConstants.DIR_SCANDATA_TEMP + System.currentTimeMillis() + "/");
                folder.mkdirs();
                return view(start(V2GalleryPrintPreviewActivity.class, intent(V2GalleryPrintPreviewActivity.class)
                        .setData(Uri.fromFile(folder))), R.id.pager);
            }
            case "V2NfcFilePrintPreviewActivity":
                // NFCAcceptedDialogActivity hands over the tag's MFP as it read it over SNMP.
                return view(start(V2NfcFilePrintPreviewActivity.class, intent(V2NfcFilePrintPreviewActivity.class)
                        .putExtra(NFCAcceptedDialogActivity.EXTRA_NFC_PRINTERDATA, mfpData).putExtra("isFromOutsideApp", true)), R.id.pager);
            case "V2DeleteFileActivity": {
                // Reaches the delete screen the way a user does: from a file preview whose filer
                // has handed a photo back.
                V2FilePrintPreviewActivity preview = filePrint();
                preview.findViewById(R.id.delimage).performClick();
                return view(follow(preview, V2DeleteFileActivity.class), R.id.DeleteFilelistView);
            }
            case "NewPrintPreviewActivity": {
                V2OutsidePrintPreviewActivity preview = shared();
                // Tapping the preview image opens NewPrintPreviewActivity, which follow then
                // checks and opens.
                preview.findViewById(R.id.image).performClick();
                return view(follow(preview, NewPrintPreviewActivity.class), R.id.webview);
            }
            case "SplitPrintPreviewActivity":
                return view(start(SplitPrintPreviewActivity.class, intent(SplitPrintPreviewActivity.class)
                        .setData(Uri.parse("http://www.google.com/")).putExtra("DISPLAYID", Common.DISPLAYID_TYPE.WEB.ordinal())
                        .putExtra("WEBURL", "http://www.google.com/")), R.id.image);
            case "SplitDeleteImageActivity":
                return view(start(SplitDeleteImageActivity.class, intent(SplitDeleteImageActivity.class)
                        .setData(Uri.fromFile(webPages()))), R.id.grid);
            case "NewSplitPrintPreviewActivity":
                return view(start(NewSplitPrintPreviewActivity.class, intent(NewSplitPrintPreviewActivity.class)
                        .setData(Uri.fromFile(webPages()))), R.id.webview);
            case "WebViewActivity":
                return view(start(WebViewActivity.class, intent(WebViewActivity.class).setData(Uri.parse("http://www.google.com/"))
                        .putExtra("ADDFILEPATH", (String) null).putExtra("NEWADDFLG", true).putExtra("URLRECEIVE", false)), R.id.urlbar);
            case "InboxActivity":
                return view(start(InboxActivity.class, intent(InboxActivity.class)
                        .putExtra("ADDFILEPATH", (String) null).putExtra("NEWADDFLG", true)), R.id.InboxPath);
            case "EmailTextActivity": {
                // The mail it shows is the one picked in InboxActivity's IMAP session; without a
                // mailbox here its body never comes, so only its layout is waited for.
                ActivityController<EmailTextActivity> mail = Robolectric.buildActivity(EmailTextActivity.class,
                        intent(EmailTextActivity.class).putExtra("ADDFILEPATH", (String) null).putExtra("NEWADDFLG", true));
                opened.add(mail);
                return view(mail.setup().get(), R.id.WebView);
            }
            case "MailAttachmentActivity":
                return view(start(MailAttachmentActivity.class, intent(MailAttachmentActivity.class)
                        .putExtra("ADDFILEPATH", "").putExtra("PrintPreviewSessionKey", session)), R.id.SaveFilerPath);
            case "MailAttachmentSaveActivity":
                return view(start(MailAttachmentSaveActivity.class, intent(MailAttachmentSaveActivity.class)
                        .putExtra("ADDFILEPATH", "").putExtra("REALFILESDIR", realDir).putExtra("CACHEFILESDIR", cacheDir)
                        .putExtra("PrintPreviewSessionKey", session)), R.id.SaveFilerPath);
            case "V2MailAttachmentPrintPreviewActivity":
                return view(start(V2MailAttachmentPrintPreviewActivity.class, intent(V2MailAttachmentPrintPreviewActivity.class)
                        .putExtra("ADDFILEPATH", "")), R.id.pager);
            case "ScanStartActivity":
                return view(start(ScanStartActivity.class, intent(ScanStartActivity.class)), R.id.RemoteScanStart1);
            case "ScanPreviewPagerActivity": {
                // The scan's folder as ScanStartActivity makes it from the file its FTP server received.
                String folder = PathConstants.DIR_SCANDATA_TEMP + System.currentTimeMillis() + "/";
                File received = jpeg(new File(app.getCacheDir(), "scan.jpg"), 40, 30);
                // Builds the scan's temporary picture folder from the received JPEG, the way
                // ScanStartActivity would.
                Common.createTempPictureGroup(received.getPath(), new ArrayList<>(), true, true, folder, app, true, false);
                // Uri.parse of a bare path gives a URI without a scheme, unlike the Uri.fromFile
                // URIs that the other preview cases pass.
                return view(start(ScanPreviewPagerActivity.class, intent(ScanPreviewPagerActivity.class).setData(Uri.parse(folder))), R.id.pager);
            }
            case "ColorModePropertyActivity":
                return view(fromScan(R.id.RemoteScanStart3, ColorModePropertyActivity.class), R.id.remotescanstart_colormodegroup);
            case "DocumentPropertyActivity":
                return view(fromScan(R.id.RemoteScanStart4, DocumentPropertyActivity.class), R.id.remotescanstart_documentsize);
            case "CustomSizeListActivity":
                return view(customSizes(), R.id.remotescanstart_customsizeregistnew);
            case "CustomSizeListPropertyActivity": {
                CustomSizeListActivity sizes = customSizes();
                sizes.findViewById(R.id.remotescanstart_customsizeregistnew).performClick();
                return view(follow(sizes, CustomSizeListPropertyActivity.class), R.id.remotescanstart_customsizename);
            }
            case "BothSidesPropertyActivity":
                return view(fromScan(R.id.RemoteScanStart5, BothSidesPropertyActivity.class), R.id.remotescanstart_bothsidesgroup);
            case "RemoteScanFormatPropertyActivity":
                return view(fromScan(R.id.RemoteScanStart6, RemoteScanFormatPropertyActivity.class), R.id.remotescanstart_colorgroup);
            case "ResolutionPropertyActivity":
                return view(fromScan(R.id.RemoteScanStart7, ResolutionPropertyActivity.class), R.id.remotescanstart_resolutiongroup);
            case "OthersPropertyActivity":
                return view(fromScan(R.id.RemoteScanStart8, OthersPropertyActivity.class), R.id.remotescanstart_concentration);
            case "WiFiDirectActivity":
                return view(start(WiFiDirectActivity.class, intent(WiFiDirectActivity.class).putExtra("MENUTYPE", "printer")), R.id.wifidirect_peer_list);
            default:
                // A manifest activity with no case here and no entry in BASES fails with its name,
                // so each new activity needs one or the other.
                throw new AssertionError("no caller known for " + name);
        }
    }

    /** Opens the scan screen (remote scan on the MFP), taps one of its setting buttons and opens that screen. */
    private <T extends Activity> T fromScan(int button, Class<T> next) throws Exception {
        // start() settles after setup, and follow() settles again after the tap, so the started
        // intent is read only once the tap's work is done.
        ScanStartActivity scan = start(ScanStartActivity.class, intent(ScanStartActivity.class));
        scan.findViewById(button).performClick();
        return follow(scan, next);
    }

    /** The custom sizes list, opened from the document size screen of the scan. */
    private CustomSizeListActivity customSizes() throws Exception {
        // The custom sizes list can only be reached through the document size screen, so two
        // follow steps are chained.
        DocumentPropertyActivity document = fromScan(R.id.RemoteScanStart4, DocumentPropertyActivity.class);
        document.findViewById(R.id.remotescanstart_customsizeregist).performClick();
        return follow(document, CustomSizeListActivity.class);
    }

    /** The top menu's intent for the filer of {@code type} (1 mail, 2 other app, 4 manage). */
    private Intent filer(int type) {
        // Both directories are the app's fixed paths from PathConstants, the same ones that open()
        // passes to the search and delete filers.
        return intent(FilerActivity.class).putExtra("type", type)
                .putExtra("realFilesDir", PathConstants.DIR_SDCARD_HOME).putExtra("cacheFilesDir", PathConstants.DIR_SCANDATA);
    }

    /** Opens the filer of {@code type} over a stored photo, taps the photo and opens the screen it starts. */
    private <T extends Activity> T fromFiler(int type, Class<T> next) throws Exception {
        // The photo is written before the filer starts, so it is in the list when the filer loads
        // it.
        jpeg(new File(PathConstants.DIR_SDCARD_HOME, "photo.jpg"), 40, 30);
        FilerActivity filer = start(FilerActivity.class, filer(type));
        tapPhoto(filer);
        return follow(filer, next);
    }

    /** Taps the stored photo in the filer's list. */
    private void tapPhoto(FilerActivity filer) throws Exception {
        ExpandableListView list = filer.findViewById(R.id.list);
        // Only rows that are laid out are child views, so the loop checks each visible row; its
        // flat position is the first visible position plus i, for example 0 + 1 = 1 when row 0 is
        // a group header and row 1 is a file.
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i;
            // A packed position of type CHILD is a file inside a group; group headers are skipped.
            if (ExpandableListView.getPackedPositionType(list.getExpandableListPosition(position))
                    == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                // Settles after the click, so any activity that the tap starts is recorded before
                // the caller's follow reads it.
                settle();
                return;
            }
        }
        // Reached when no laid-out row is a child, for example when every group is collapsed.
        throw new AssertionError("the filer lists no file");
    }

    /** The print menu's file print: the preview opens the filer, where the photo is tapped and handed back. */
    private V2FilePrintPreviewActivity filePrint() throws Exception {
        jpeg(new File(PathConstants.DIR_SDCARD_HOME, "photo.jpg"), 40, 30);
        V2FilePrintPreviewActivity preview = start(V2FilePrintPreviewActivity.class, intent(V2FilePrintPreviewActivity.class));
        // The preview's controller is taken right after start() adds it, because the filer's
        // answer has to reach this same instance through newIntent.
        ActivityController<?> previewController = opened.get(opened.size() - 1);
        FilerActivity filer = follow(preview, FilerActivity.class);
        tapPhoto(filer);
        // The filer answers by starting the preview again with a new intent, not by setting a
        // result, so that intent is read from the filer's shadow.
        Intent back = shadowOf(filer).getNextStartedActivity();
        assertEquals(V2FilePrintPreviewActivity.class.getName(), back.getComponent().getClassName());
        // The filer is finished before the preview gets the intent, as it would be when leaving
        // it.
        filer.finish();
        // newIntent delivers the intent to the preview that already exists, through onNewIntent,
        // instead of building a second preview.
        previewController.newIntent(back);
        settle();
        return preview;
    }

    /** A photo shared from another app (VIEW): FileReceiveAction copies it and opens the print preview. */
    private V2OutsidePrintPreviewActivity shared() throws Exception {
        // The photo lives in the app's external files directory, and the VIEW intent names it by a
        // file URI.
        File photo = jpeg(new File(app.getExternalFilesDir(null), "shared.jpg"), 40, 30);
        Activity receive = start(FileReceiveAction.class, new Intent(Intent.ACTION_VIEW)
                .setClassName(PKG, FileReceiveAction.class.getName()).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        return follow(receive, V2OutsidePrintPreviewActivity.class);
    }

    /** The search that the filer's search dialog stores under {@code key}. */
    private static String search(String key) throws Exception {
        jpeg(new File(PathConstants.DIR_SDCARD_HOME, "photo.jpg"), 40, 30);
        FileSearchSessionData data = new FileSearchSessionData();
        data.setSearchString("photo");
        // The entry is put straight into the FileSearchSession singleton under the key that the
        // intent then carries, so the filer finds a search for "photo" as if the dialog had stored
        // it.
        FileSearchSession.getInstance().getFileSearchSessionDataMap().put(key, data);
        return key;
    }

    private Intent intent(Class<? extends Activity> activity) {
        return new Intent(app, activity);
    }

    // The controller is added to opened before setup, so teardown can still reach it if setup
    // throws.
    private <T extends Activity> T start(Class<T> activity, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        opened.add(controller);
        controller.setup();
        settle();
        return controller.get();
    }

    /** Opens the activity that {@code from} has started, with the intent it was given. */
    private <T extends Activity> T follow(Activity from, Class<T> next) throws Exception {
        // Settles first, so work still running from the last tap has had time to start its next
        // screen.
        settle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with the caller's name when nothing was started, for example when settle gave up
        // after 20 s.
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return start(next, intent);
    }

    /** Runs the main looper until the screens wait for nothing more (at most 20 s). */
    private void settle() throws Exception {
        settle(false);
    }

    /**
     * Runs the main looper until no progress
     * dialog shows and the threads that the screens started have ended (or, unless {@code ended},
     * only sleep between polls), at most 20 s.
     */
    private void settle(boolean ended) throws Exception {
        // Deadline of 20,000 ms; when it passes the loop just returns, and the following assertion
        // reports what was missing.
        long end = System.currentTimeMillis() + 20_000;
        int quiet = 0;
        // Needs 10 quiet rounds in a row, about 200 ms of sleeps at the least; any round that is
        // not quiet resets the count to 0.
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // A round counts as quiet only when the main looper has nothing due and quiet()
            // agrees.
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && quiet(ended) ? quiet + 1 : 0;
        }
    }

    /** No progress dialog shows, and the app's own threads (not pools or servers) of this test have ended or sleep. */
    private boolean quiet(boolean ended) {
        // In normal mode a visible progress dialog means work is still running; in ended mode
        // dialogs are ignored.
        if (!ended && !HostEvents.noProgress()) {
            return false;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads that are alive, appeared after the instance was built and keep Java's
            // default name "Thread-" plus a number are checked.
            if (thread.isAlive() && !before.contains(thread) && thread.getName().startsWith("Thread-")
                    && (ended || thread.getState() != Thread.State.TIMED_WAITING)) {
                return false;
            }
        }
        return true;
    }

    // Returns null when the id is not in the activity's current view tree; the test asserts
    // against that.
    private static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static View dialogView(int id) {
        // Robolectric returns null when no dialog has been shown yet, so the lookup yields null
        // and the test's assertion reports it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.findViewById(id);
    }

    /** A web page cut into JPEG pages with its preview HTML, as the web view makes them. */
    private static File webPages() throws Exception {
        // The directory name uses the current time in milliseconds, so each call writes a new set
        // of pages.
        String dir = PathConstants.DIR_SCANDATA_TEMP + System.currentTimeMillis() + "/";
        File page = jpeg(new File(dir, "preview_001.jpg"), 40, 30);
        // The HTML is made from the one page path by createHtmlFileForSplit and written next to it
        // in the same directory.
        CreateHtml.createHtmlFileForSplit(dir + "preview.html", new ArrayList<>(Collections.singletonList(page.getPath())));
        // The screens receive the HTML file; the JPEG pages sit beside it in the same directory.
        return new File(dir, "preview.html");
    }
}

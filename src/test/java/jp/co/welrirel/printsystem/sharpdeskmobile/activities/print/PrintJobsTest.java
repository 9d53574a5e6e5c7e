/*
 * Drives the app's print flows end to end under Robolectric and checks what the printer server
 * held in mfp receives. setUp starts mfp with its jobs folder in temp, sets up the host's Wi-Fi,
 * location and storage through HostEvents, and registers SharedFiles so that another app's content
 * URIs resolve. Each test walks the screens by clicks and hands each started activity on, either
 * with Launcher.follow or by building it from the intent the previous screen started, then feeds
 * results back with receiveResult. print waits for the job to finish, and onlyJob and data read
 * the job file and cut out the print data between the PJL header and end. until and idle run the
 * main looper between steps, so the steps must follow the order the screens expect.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import static jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents.idle;
import static jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents.jpeg;
import static jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.FileReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.UrlReceiveAction;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PjlConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;
import stubs.mfp.MfpStandIn;

/**
 * The print jobs, from their starts to the MFP stand-in on 127.0.0.1, which keeps each job it
 * receives (PJL header, the print data, PJL end). The phone's Wi-Fi, location and the apps that
 * hand over files (the photo picker, a sharing app) are the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostEvents.Connectivity.class, HostEvents.LaidOutWebView.class})
public class PrintJobsTest {

    // A fresh folder for each test; it holds mfp's jobs folder and the page JPEGs that pdfIn
    // builds PDFs from.
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    // Set by standIn and closed in tearDown; a test that calls standIn again closes the previous
    // one first, so only one is open at a time.
    MfpStandIn mfp;

    @Before
    public void setUp() throws Exception {
        // mfp starts before the host events and the provider, with no overrides; a test that needs
        // other settings replaces it.
        standIn();
        HostEvents.locationAllowed();
        HostEvents.onWifi(null, "wlan0");
        HostEvents.storageMounted();
        // The Download folder must exist before a test writes the files that SharedFiles and share
        // serve from it.
        Files.createDirectories(shared().toPath());
        Robolectric.setupContentProvider(SharedFiles.class, SharedFiles.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Releases the mfp of the test, including one that a test replaced through standIn.
        mfp.close();
    }

    @Test
    public void aWebPageGoesAsTiffWhereSnmpReportsNoPostScript() throws Exception {
        // Replaces the default mfp with one that reports only the given interpreter, so no
        // PostScript is reported.
        standIn("interpreters=47:PCL6");
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        registerPrinter("00:00:5E:00:53:01");   // as the automatic search stores it
        top.findViewById(R.id.TopPrintMenueButton).performClick();
        PrintMenueActivity menu = Launcher.follow(top, PrintMenueActivity.class);
        menu.findViewById(R.id.WebPageSelectButton).performClick();
        SplitPrintPreviewActivity preview = Launcher.follow(menu, SplitPrintPreviewActivity.class);
        capturePage(preview, "http://www.google.com/");

        assertEquals(preview.getString(R.string.MSG_PRINT_COMPLETE), print(preview));
        // The job file comes from the ftp route, and the print data between the PJL header and end
        // should be a TIFF.
        String tiff = data(onlyJob("ftp-"));
        // The page, 1000 pixels high, in three blank A-ratio pages.
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        // Encoding back with ISO-8859-1 turns each char into its original byte, because latin1
        // decoded the job one byte per char.
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(tiff.getBytes(StandardCharsets.ISO_8859_1))));
        // With allowSearch true the reader counts every page in the stream, so three pages means
        // the captured page was split into three.
        assertEquals(3, reader.getNumImages(true));
    }

    @Test
    public void aSharedUrlOpensTheWebPrintAndOtherTextGivesTheMessage() throws Exception {
        start();
        UrlReceiveAction notUrl = Robolectric.buildActivity(UrlReceiveAction.class, sendText("lunch at noon")).setup().get();
        idle();
        // Text that is not a URL gives this toast, and the activity still starts the web screen
        // with the fixed default page checked below.
        assertEquals(notUrl.getString(R.string.MSG_URL_INVALID), ShadowToast.getTextOfLatestToast());
        assertEquals("http://www.google.com/", shadowOf(notUrl).getNextStartedActivity().getDataString());

        // A URL in the shared text leads to the split preview, and capturePage checks that the
        // same URL was loaded.
        UrlReceiveAction url = Robolectric.buildActivity(UrlReceiveAction.class, sendText("https://example.com/menu")).setup().get();
        idle();
        SplitPrintPreviewActivity preview = Launcher.follow(url, SplitPrintPreviewActivity.class);
        capturePage(preview, "https://example.com/menu");
        assertEquals(preview.getString(R.string.MSG_PRINT_COMPLETE), print(preview));
        String pdf = data(onlyJob("ftp-"));
        assertTrue(pdf.startsWith("%PDF"));
        // The regex counts page objects but not the page tree (/Pages), so 3 means three printed
        // pages.
        assertEquals(3, count(pdf, "/Type /Page[^s]"));
    }

    // The explicit class name makes Robolectric build UrlReceiveAction for this intent instead of
    // resolving it.
    private static Intent sendText(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClassName(RuntimeEnvironment.getApplication(), UrlReceiveAction.class.getName());
    }

    @Test
    public void filesSharedByAnotherAppArePreviewedAndPrinted() throws Exception {
        start();
        // Two-page PDF and a 400 by 300 JPEG in the Download folder, as another app would keep
        // them.
        pdf(new File(shared(), "minutes.pdf"), 2);
        jpeg(new File(shared(), "board.jpg"), 400, 300);

        // A file URI with a PDF type, as a file manager opens a file; the preview then lists the
        // file under its own name.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(shared(), "minutes.pdf")), "application/pdf");
        assertEquals(Arrays.asList("minutes.pdf"), received(view).names());
        // The copy sits in the app's temporary folder, which only the app itself may open.
        assertEquals("rwx------", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(PathConstants.DIR_SCANDATA_TEMP).toPath())));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, share("board.jpg", ""));
        assertEquals(Arrays.asList("board.jpg"), received(send).names());
        // The norow/ path makes SharedFiles.query return an empty cursor, and the preview must
        // still list the file as board.jpg.
        Intent norow = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, share("board.jpg", "norow/"));
        assertEquals(Arrays.asList("board.jpg"), received(norow).names());
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(share("minutes.pdf", ""), share("board.jpg", ""))));
        // Two streams in one intent become two items in the one preview session.
        V2OutsidePrintPreviewActivity preview = received(several).preview;
        assertEquals(2, V2PrintPreviewSession.getInstance(preview.printPreviewSessionKey).getItems().size());

        assertEquals(preview.getString(R.string.MSG_PRINT_COMPLETE), print(preview));
        File[] jobs = mfp.jobs().listFiles();
        // listFiles gives no fixed order, so sorting by name fixes it; the test expects the PDF
        // job first and the JPEG job second.
        Arrays.sort(jobs);
        assertEquals(2, jobs.length);
        assertTrue(data(latin1(Files.readAllBytes(jobs[0].toPath()))).startsWith("%PDF"));
        // The second job's data begins with the JPEG start bytes, so the image is sent as a JPEG.
        assertTrue(data(latin1(Files.readAllBytes(jobs[1].toPath()))).startsWith("\u00ff\u00d8\u00ff"));
    }

    /** The preview that FileReceiveAction opens for an intent from another app. */
    private static final class Received {
        /**
         * The preview that received follows to once FileReceiveAction has started it.
         */
        V2OutsidePrintPreviewActivity preview;

        /**
         * The file names of the items in the preview's session, in the session's order.
         */
        List<String> names() {
            return PrintJobsTest.names(V2PrintPreviewSession.getInstance(preview.printPreviewSessionKey).getItems());
        }
    }

    private static Received received(Intent intent) throws Exception {
        // Targets FileReceiveAction directly, whatever action and type the intent carries.
        intent.setClassName(RuntimeEnvironment.getApplication(), FileReceiveAction.class.getName());
        FileReceiveAction receiver = Robolectric.buildActivity(FileReceiveAction.class, intent).setup().get();
        // FileReceiveAction may start the preview only after its own work is done, so the test
        // waits until a started intent is queued.
        until(() -> shadowOf(receiver).peekNextStartedActivity() != null);
        Received received = new Received();
        received.preview = Launcher.follow(receiver, V2OutsidePrintPreviewActivity.class);
        // Waits until no progress is shown, so the items are in the session before names reads
        // them.
        until(HostEvents::noProgress);
        return received;
    }

    @Test
    public void theSetIsReorderedAndTrimmedAndPreviewedFullSize() throws Exception {
        TopMenueActivity top = start();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            // Both JPEGs are 200 by 300 and sit in the app's home folder, where the filer lists
            // them.
            jpeg(new File(PathConstants.DIR_SDCARD_HOME, name), 200, 300);
        }
        pdf(new File(PathConstants.DIR_SDCARD_HOME, "c.pdf"), 2);
        // a.jpg starts the set; b.jpg and c.pdf are then added through the add button, each
        // through the filer again.
        V2FilePrintPreviewActivity preview = chooseInFiler(top, "a.jpg");
        for (String name : new String[] {"b.jpg", "c.pdf"}) {
            preview.findViewById(R.id.addimage).performClick();
            chooseInFiler(preview, name);
        }
        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(preview.printPreviewSessionKey).getItems();

        // Drag a.jpg below c.pdf, then remove b.jpg.
        preview.findViewById(R.id.delimage).performClick();
        Intent toEdit = shadowOf(preview).getNextStartedActivityForResult().intent;
        V2DeleteFileActivity edit = Robolectric.buildActivity(V2DeleteFileActivity.class, toEdit).setup().get();
        SortableListView list = edit.findViewById(R.id.DeleteFilelistView);
        // Row 0 (a.jpg) dropped on row 2 (c.pdf) moves a.jpg to the end: a, b, c becomes b, c, a.
        drag(list, 0, 2);
        assertEquals(Arrays.asList("b.jpg", "c.pdf", "a.jpg"), names(items));
        // Selects row 0, which is b.jpg after the drag, for the delete button.
        list.performItemClick(list.getChildAt(0), 0, 0);
        edit.findViewById(R.id.FILE_MULTI1).performClick();
        assertEquals(edit.getString(R.string.MSG_DEL_FILE_CONFIRM), shadowOf(latest()).getMessage().toString());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(edit.getString(R.string.MSG_DEL_COMPLETE), shadowOf(latest()).getMessage().toString());
        assertEquals(Arrays.asList("c.pdf", "a.jpg"), names(items));
        edit.findViewById(R.id.FILE_MULTI2).performClick();
        // Hands the edit screen's result back to the preview, as the system would when the edit
        // screen closes.
        shadowOf(preview).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        // The first page full size, and from there the PDF in a viewer app, by the app's FileProvider.
        preview.findViewById(R.id.image).performClick();
        // The full-size preview opens from the first item, which is now c.pdf.
        NewPrintPreviewActivity full = Launcher.follow(preview, NewPrintPreviewActivity.class);
        assertEquals(String.format(full.getString(R.string.title_page), 2), full.getTitle().toString());
        // Without a registered viewer the share menu would find no app to show in its dialog.
        installViewer(full);
        shadowOf(full).clickMenuItem(R.id.ScanPreview2);
        AlertDialog apps = latest();
        ListView appList = HostEvents.listIn(apps.getWindow().getDecorView());
        // The dialog's list has no child rows until it is laid out, and getChildAt(0) needs one.
        layout(appList);
        appList.performItemClick(appList.getChildAt(0), 0, 0);
        Intent opened = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("jp.co.welrirel.printsystem.sharpdeskmobile.File", opened.getData().getAuthority());
        // The FileProvider answers a query on the URI it issued with the file's display name.
        try (Cursor named = full.getContentResolver().query(opened.getData(), null, null, null, null)) {
            named.moveToFirst();
            assertEquals("c.pdf", named.getString(named.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }

        // A captured web page: its first page deleted, the rest renumbered; the full-size preview counts them.
        preview.finish();
        top.findViewById(R.id.TopPrintMenueButton).performClick();
        PrintMenueActivity menu = Launcher.follow(top, PrintMenueActivity.class);
        menu.findViewById(R.id.WebPageSelectButton).performClick();
        SplitPrintPreviewActivity web = Launcher.follow(menu, SplitPrintPreviewActivity.class);
        capturePage(web, "http://www.google.com/");
        // The captured pages and preview.html lie in one folder, next to the file in mFilePath.
        File pages = web.mFilePath.getParentFile();
        // The size of the second page, kept to show after the delete that the old second page now
        // carries number 001.
        long second = new File(pages, "preview_002.jpg").length();
        web.findViewById(R.id.delimage).performClick();
        Intent toTrim = shadowOf(web).getNextStartedActivityForResult().intent;
        SplitDeleteImageActivity trim = Robolectric.buildActivity(SplitDeleteImageActivity.class, toTrim).setup().get();
        // The trim screen loads its thumbnails in the background; the grid is empty until that is
        // done.
        until(HostEvents::noProgress);
        GridView grid = trim.findViewById(R.id.grid);
        layout(grid);
        // Selects the first page for deletion.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        trim.findViewById(R.id.ARRANGE_MULTI1).performClick();
        // Confirms the delete; the completion message appears later, when the background work
        // ends.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> trim.getString(R.string.MSG_DEL_COMPLETE).equals(shadowOf(latest()).getMessage().toString()));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Two pages remain and are numbered from 001 again with no gap, next to preview.html.
        assertEquals(Arrays.asList("preview.html", "preview_001.jpg", "preview_002.jpg"), sorted(pages.list()));
        // Equal lengths show that the old preview_002 was renamed to preview_001, not that the
        // first file was kept.
        assertEquals(second, new File(pages, "preview_001.jpg").length());
        shadowOf(web).receiveResult(toTrim, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
        until(HostEvents::noProgress);
        web.findViewById(R.id.image).performClick();
        NewSplitPrintPreviewActivity split = Launcher.follow(web, NewSplitPrintPreviewActivity.class);
        until(HostEvents::noProgress);
        // The split full-size preview is titled with the formatted page count shown, after one
        // page was deleted.
        assertEquals(String.format(split.getString(R.string.title_page), 2), split.getTitle().toString());
    }

    /** A long press on one row, a move onto another and the lift, as a finger drags it. */
    private static void drag(SortableListView list, int from, int to) {
        // Both rows must be laid out and on screen, since their positions give the touch points.
        View fromRow = list.getChildAt(from);
        View toRow = list.getChildAt(to);
        long t = SystemClock.uptimeMillis();
        // The x of the middle of the row, used for all three events so the finger moves only up or
        // down.
        float x = fromRow.getWidth() / 2f;
        // Five pixels below the top edge of the row, so the touch falls inside it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromRow.getTop() + 5, 0));
        // A second on the main looper lets the long-press delay run out, so the list begins a drag
        // and not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, toRow.getTop() + 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, toRow.getTop() + 5, 0));
        // Runs the work the drop posted, so the reordered list is in place before the caller
        // checks it.
        idle();
    }

    /** A PDF viewer app installed on the phone. */
    private static void installViewer(Activity activity) {
        PackageInfo app = new PackageInfo();
        app.packageName = "other.app.viewer";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        // An installed package lets the package manager find the icon and application info the
        // chooser row shows.
        shadowOf(activity.getPackageManager()).installPackage(app);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = app.packageName;
        viewer.activityInfo.name = "other.app.viewer.ViewerActivity";
        viewer.activityInfo.applicationInfo = app.applicationInfo;
        viewer.nonLocalizedLabel = "Viewer";
        // The match is on ACTION_VIEW with type application/pdf, the intent the full-size preview
        // uses to open the PDF.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewer);
    }

    // Keeps only the last part of each item's path, so copies in temporary folders still compare
    // by the file's name.
    private static List<String> names(List<V2PrintPreviewItem> items) {
        List<String> names = new ArrayList<>();
        for (V2PrintPreviewItem item : items) {
            names.add(new File(item.getScandataFilepath()).getName());
        }
        return names;
    }

    // Sorts the given array in place and returns a list backed by it, since File.list gives no
    // fixed order.
    private static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** The web page screen loads the URL; its print button captures the page for the preview. */
    static void capturePage(SplitBasePrintPreviewActivity preview, String url) throws Exception {
        // Takes the intent the preview started for a result, which must be the web screen, and
        // leaves it consumed.
        Intent toWeb = shadowOf(preview).getNextStartedActivityForResult().intent;
        // A copy of the intent so the original can still be matched when the result is handed
        // back.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(toWeb)).setup().get();
        until(HostEvents::noProgress);
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.WebView)).getLastLoadedUrl());
        web.findViewById(R.id.WEBVIEW_PRINT).performClick();
        // The print button captures the page and then finishes the screen; the result is only
        // complete once it is finishing.
        until(web::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // The preview receives RESULT_OK with the screen's data, which starts its own processing
        // of the capture, so the test waits again.
        shadowOf(preview).receiveResult(toWeb, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        until(HostEvents::noProgress);
    }

    @Test
    public void aStoredJpegGoesByFtpWithTheChosenOptions() throws Exception {
        TopMenueActivity top = start();
        File photo = jpeg(new File(PathConstants.DIR_SDCARD_HOME, "photo.jpg"), 200, 300);
        V2FilePrintPreviewActivity preview = chooseInFiler(top, "photo.jpg");
        // pick counts items from zero, so each index here is one less than the entry it picks.
        pick(preview, R.id.PrintPreview3, 2);   // 3 copies
        pick(preview, R.id.PrintPreview4, 1);   // 2-sided
        pick(preview, R.id.PrintPreview8, 2);   // black and white
        pick(preview, R.id.PrintPreview9, 2);   // A4
        assertEquals(preview.getString(R.string.MSG_PRINT_COMPLETE), print(preview));
        String job = onlyJob("ftp-");
        // Copies and duplex are expected as adjacent PJL lines, in this order.
        assertTrue(job, job.contains("@PJL SET QTY=3\r\n@PJL SET DUPLEX=ON\r\n"));
        assertTrue(job, job.contains("@PJL SET COLORMODE=BW\r\n@PJL SET PAPER=A4\r\n"));
        assertTrue(job.contains("@PJL JOB NAME=\"photo.jpg\""));
        // The print data is the stored JPEG byte for byte, so the file is sent unchanged.
        assertEquals(latin1(Files.readAllBytes(photo.toPath())), data(job));

        // OK on the message goes back to the top menu.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The OK button on the completion message starts the top menu.
        assertEquals(TopMenueActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPageRangeOfAStoredPdfGoesTwoUpByRaw() throws Exception {
        TopMenueActivity top = start();
        // Raw printing is switched on in the settings, so the job is expected under the raw-
        // prefix.
        profile(p -> p.setuseRawprint(true));
        pdf(new File(PathConstants.DIR_SDCARD_HOME, "report.pdf"), 3);
        V2FilePrintPreviewActivity preview = chooseInFiler(top, "report.pdf");

        preview.findViewById(R.id.PrintPreview11).performClick();
        AlertDialog range = latest();
        ((RadioGroup) range.findViewById(R.id.rangeinputdialog_rangegroup)).check(R.id.rangeinputdialog_rangeinput);
        // From index 2 and to index 1 put the start after the end, the case the dialog must
        // refuse.
        pick(range.findViewById(R.id.rangeinputdialog_rangefrom), 2);
        pick(range.findViewById(R.id.rangeinputdialog_rangeto), 1);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A start after the end is refused in the dialog, which stays open.
        assertEquals(String.format(preview.getString(R.string.MSG_FORMAT_ERR2), preview.getString(R.string.rangeinputdialog_rangeinput)),
                ((TextView) range.findViewById(R.id.rangeinputdialog_textview)).getText().toString());
        assertTrue(range.isShowing());
        // Pages typed as a list: from page 2 to the end.
        ((RadioGroup) range.findViewById(R.id.rangeinputdialog_rangegroup)).check(R.id.rangeinputdialog_directinput);
        ((TextView) range.findViewById(R.id.rangeinputdialog_directrange)).setText("2-");
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed range is shown in the preview as entered.
        assertEquals("2-", ((TextView) preview.findViewById(R.id.txtHanni)).getText().toString());
        twoUp(preview);

        assertEquals(preview.getString(R.string.MSG_PRINT_COMPLETE), print(preview));
        // raw- shows the job went by the raw route rather than by FTP.
        String job = onlyJob("raw-");
        assertTrue(job.contains("@PJL SET PAGEIMAGEINFO=TWOUP\r\n"));
        // Pages 2 and 3, split out of the PDF and merged side by side on one landscape sheet.
        String pdf = data(job);
        assertTrue(pdf.startsWith("%PDF"));
        // One page object with two images means the two chosen pages share a sheet.
        assertEquals(1, count(pdf, "/Type /Page[^s]"));
        assertEquals(2, count(pdf, "/Subtype /Image"));
        // A MediaBox 792 wide and 612 high is wider than tall, so the sheet is landscape.
        assertTrue(pdf.contains("/MediaBox [0 0 792 612]"));
    }

    @Test
    public void photosFromThePickerGoTwoUpOnOneSheet() throws Exception {
        TopMenueActivity top = start();
        // The option is switched on in the settings before the picker flow starts.
        profile(p -> p.setIsExtraOptionEnabled(true));
        // The files are named like media IDs, since pickPhoto builds each photo's content URI from
        // the name under picker/0/media/.
        jpeg(new File(shared(), "1000"), 300, 400);
        jpeg(new File(shared(), "1001"), 300, 400);
        HostEvents.photoPicker();

        top.findViewById(R.id.TopPrintMenueButton).performClick();
        PrintMenueActivity menu = Launcher.follow(top, PrintMenueActivity.class);
        menu.findViewById(R.id.PictureSelectButton).performClick();
        V2GalleryPrintPreviewActivity preview = Launcher.follow(menu, V2GalleryPrintPreviewActivity.class);
        pickPhoto(preview, "1000");
        // The first photo must be loaded before the add button starts the picker again.
        until(HostEvents::noProgress);

        preview.findViewById(R.id.addimage).performClick();
        pickPhoto(preview, "1001");
        // Two picker results give two items in the same session.
        assertEquals(2, V2PrintPreviewSession.getInstance(preview.printPreviewSessionKey).getItems().size());
        twoUp(preview);

        assertEquals(preview.getString(R.string.MSG_PRINT_COMPLETE), print(preview));
        String pdf = data(onlyJob("ftp-"));
        assertEquals(1, count(pdf, "/Type /Page[^s]"));
        assertEquals(2, count(pdf, "/Subtype /Image"));
    }

    /** The photo picker hands back the content URI of the photo the user chose. */
    private static void pickPhoto(Activity preview, String id) {
        // Runs the posted work first, so the picker intent has been started before it is read.
        idle();
        // Peeks without removing; receiveResult still matches the intent against the activity's
        // started requests.
        Intent asked = shadowOf(preview).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, asked.getAction());
        // The URI resolves through share to the file of the same name in the Download folder.
        shadowOf(preview).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(share(id, "picker/0/media/")));
        idle();
    }

    // ---- shared steps ----

    void standIn(String... overrides) throws Exception {
        // Closes the previous mfp so a test can restart it with other settings, without two left
        // open.
        if (mfp != null) {
            mfp.close();
        }
        List<String> all = new ArrayList<>(Arrays.asList(overrides));
        // The jobs folder is added last, under temp, so each test reads only its own jobs through
        // mfp.jobs().
        all.add("jobs=" + new File(temp.getRoot(), "jobs"));
        mfp = Mfp.start(all.toArray(new String[0]));
    }

    /** Starts the app, agrees to the EULA and registers the stand-in as the default printer. */
    static TopMenueActivity start() {
        // Launcher.agree passes the EULA screen and returns the top menu only after it has opened.
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        registerPrinter("127.0.0.1");
        return top;
    }

    /** The stand-in as the registration screen stores it (id = the address typed), chosen as the default printer. */
    static void registerPrinter(String id) {
        // The empty second argument is passed to Mfp.register as it stands.
        Mfp.register(Mfp.printer(id), "");
    }

    // What a test changes in the settings, given the loaded ProfileData.
    interface ProfileChange {
        void apply(ProfileData profile);
    }

    /** Changes the app settings as the settings screen stores them. */
    static void profile(ProfileChange change) {
        SharedPreferences sp = Launcher.prefs();
        // Loads the current settings from the shared preferences under the profilesearch1st name,
        // so the values a test does not touch stay as they are.
        ProfileData profile = new ProfileData(sp, RuntimeEnvironment.getApplication().getString(R.string.profilesearch1st));
        change.apply(profile);
        // Writes the changed profile back, so screens started afterwards read the new values.
        profile.setProfileData(sp);
    }

    /** Print menu, stored file, the filer (type 0): taps the file; the preview then shows it. */
    static V2FilePrintPreviewActivity chooseInFiler(TopMenueActivity top, String name) throws Exception {
        // Walks top menu, print menu, file button, and lets the file preview start the filer.
        top.findViewById(R.id.TopPrintMenueButton).performClick();
        PrintMenueActivity menu = Launcher.follow(top, PrintMenueActivity.class);
        menu.findViewById(R.id.FileSelectButton).performClick();
        V2FilePrintPreviewActivity preview = Launcher.follow(menu, V2FilePrintPreviewActivity.class);
        chooseInFiler(preview, name);
        return preview;
    }

    static void chooseInFiler(V2BasePrintPreviewActivity preview, String name) throws Exception {
        // The filer is the activity the preview most recently started for a result; taking it
        // consumes that request.
        Intent toFiler = shadowOf(preview).getNextStartedActivityForResult().intent;
        ActivityController<FilerActivity> controller = Robolectric.buildActivity(FilerActivity.class, toFiler).setup();
        FilerActivity filer = controller.get();
        // The user waits for the thumbnails: the filer's thread that makes them is done (status FINISH, 2).
        until(() -> HostEvents.noProgress() && (Integer) ReflectionHelpers.getStaticField(FilerActivity.class, "createStatus") == 2);
        ExpandableListView list = filer.findViewById(R.id.list);
        // The list creates its rows only once laid out, and the search below reads them through
        // getChildAt.
        layout(list);
        boolean tapped = false;
        // Stops at the first row whose text equals the name; rows without a text1 view, such as
        // group headers, are passed over.
        for (int i = 0; i < list.getChildCount() && !tapped; i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.text1);
            if (text != null && name.equals(text.getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                tapped = true;
            }
        }
        // Fails with the name when no laid-out row showed it, for example because the file was not
        // in the folder.
        assertTrue("no row " + name, tapped);
        // Waits until the tap has started the preview again, which is what the existing comment
        // below relies on.
        until(() -> shadowOf(filer).peekNextStartedActivity() != null);
        // The filer brings the preview back to the top (CLEAR_TOP): it closes and its result returns.
        filer.finish();
        // Runs the filer through pause, stop and destroy so its lifecycle ends as when the system
        // closes it.
        controller.pause().stop().destroy();
        // A finished activity that sets no result returns RESULT_CANCELED with no data; the
        // preview gets the file from the filer's start intent instead.
        shadowOf(preview).receiveResult(toFiler, Activity.RESULT_CANCELED, null);
        until(HostEvents::noProgress);
    }

    static void twoUp(Activity preview) {
        // Opens the N-up dialog; index 1 of its list is the 2-up choice checked on the label
        // below.
        preview.findViewById(R.id.PrintPreview14).performClick();
        AlertDialog nup = latest();
        pick(nup.findViewById(R.id.nupdialog_nup), 1);
        nup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(preview.getString(R.string.preview_print_nup_2up), ((TextView) preview.findViewById(R.id.txtNup)).getText().toString());
    }

    /** Print, OK; returns the message shown once the job is done. */
    static String print(Activity preview) throws Exception {
        // The print button asks for confirmation before anything is sent.
        preview.findViewById(R.id.PrintPreview1).performClick();
        AlertDialog confirm = latest();
        assertEquals(preview.getString(R.string.MSG_PRINT_CONFIRM), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done only once progress has ended and a new dialog has replaced the confirmation; the
        // caller compares its message with MSG_PRINT_COMPLETE.
        until(() -> HostEvents.noProgress() && ShadowDialog.getLatestDialog() != confirm);
        return shadowOf(latest()).getMessage().toString();
    }

    /** Taps a row that opens a single-choice list and picks an item. */
    static void pick(Activity activity, int row, int item) {
        // Finds the row in the activity's own layout, then uses the View version.
        pick(activity.findViewById(row), item);
    }

    static void pick(View row, int item) {
        // The click must open a single-choice dialog, since latest then treats the newest dialog
        // as the list.
        row.performClick();
        shadowOf(latest()).clickOnItem(item);
        // Runs work the choice posted, so the label on the screen is updated before the caller
        // checks it.
        idle();
    }

    /** The one job the stand-in received, as Latin-1 text. */
    String onlyJob(String prefix) throws Exception {
        // Exactly one file must be in the jobs folder; none or two fails the test.
        File[] jobs = mfp.jobs().listFiles();
        assertEquals(1, jobs.length);
        // The prefix shows which route the job took, ftp- or raw-, and the message names the file
        // that did not match.
        assertTrue(jobs[0].getName(), jobs[0].getName().startsWith(prefix));
        return latin1(Files.readAllBytes(jobs[0].toPath()));
    }

    /** The print data between the PJL header and the PJL end. */
    static String data(String job) {
        // The PJL line that switches to the print language; the data begins right after it.
        String enter = String.format(PjlConstants.PJL_LANGUAGE, PjlConstants.PJL_LANGUAGE_AUTO);
        // If the line is missing, indexOf gives -1 and start is one less than its length, which
        // the check below refuses.
        int start = job.indexOf(enter) + enter.length();
        // lastIndexOf finds the final end marker, so the same byte sequence inside the data does
        // not cut it short.
        int end = job.lastIndexOf("\u001b%-12345X@PJL EOJ");
        // The job must open with the PJL job-name header, and the data must lie after the language
        // line and before the end.
        assertTrue(job.startsWith("\u001b%-12345X@PJL JOB NAME=") && start > enter.length() && end > start);
        return job.substring(start, end);
    }

    static int count(String text, String regex) {
        // Counts matches that do not overlap, found from left to right.
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    static String latin1(byte[] bytes) {
        // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so binary data goes
        // through a String unchanged.
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    static AlertDialog latest() {
        // Dialogs are often shown from posted work, so the looper runs first; with no dialog shown
        // the result is null.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    File pdf(File file, int pages) throws Exception {
        // Builds the PDF from page images in this test's temp folder.
        return pdfIn(temp, file, pages);
    }

    /** A PDF of JPEG pages, as the app's own merge makes it. */
    static File pdfIn(TemporaryFolder temp, File file, int pages) throws Exception {
        // Pages are 300 by 400 JPEGs named page0.jpg, page1.jpg and so on; each call rewrites the
        // same files in temp.
        List<String> jpegs = new ArrayList<>();
        for (int i = 0; i < pages; i++) {
            jpegs.add(jpeg(new File(temp.getRoot(), "page" + i + ".jpg"), 300, 400).getPath());
        }
        // The target folder may not exist yet, for example the app's home folder in a fresh test.
        file.getParentFile().mkdirs();
        // The output path goes in as a StringBuilder and A4 as the ordinal of the paper size; the
        // other arguments are passed as they stand.
        new ImageProcessing().mergeJpegToPdf(jpegs, new StringBuilder(file.getPath()), 1, 0, false,
                ImageProcessing.paperSize.A4.ordinal(), new int[pages]);
        return file;
    }

    static void layout(View view) {
        // Fixed 480 by 1600 pixels, tall enough that the few rows the tests use all get laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    /** Another app's folder in shared storage, outside this app's own data folder. */
    static File shared() {
        // The Download folder under external storage; setUp creates it, and share and the tests
        // read files from it.
        return new File(Environment.getExternalStorageDirectory(), "Download");
    }

    /** The content URI under which another app serves one of its files, with the file's bytes. */
    static Uri share(String name, String path) {
        // The path only shapes the URI; the bytes always come from the file of the same name in
        // the Download folder.
        Uri uri = Uri.parse("content://" + SharedFiles.AUTHORITY + "/" + path + name);
        // Robolectric's resolver answers openInputStream for this URI with a fresh stream from the
        // supplier each time.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(new File(shared(), name));
            } catch (FileNotFoundException e) {
                // The supplier cannot throw a checked exception, so a missing file becomes an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** Another app (the photo picker, a file manager) that serves files by content URI. */
    public static class SharedFiles extends ContentProvider {
        /**
         * The authority used both in setUp's registration and in the URIs that share builds.
         */
        static final String AUTHORITY = "other.app.files";

        @Override
        public boolean onCreate() {
            // Nothing to set up; returning true marks the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A provider that keeps no row for a file answers with an empty cursor.
            return uri.getPath().startsWith("/norow/") ? new MatrixCursor(projection) : null;
        }

        @Override
        public String getType(Uri uri) {
            // Goes by the last path segment: minutes.pdf is application/pdf, and board.jpg or a
            // picker ID such as 1000 is image/jpeg.
            return uri.getLastPathSegment().endsWith(".pdf") ? "application/pdf" : "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The tests only read from this provider, so writes store nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

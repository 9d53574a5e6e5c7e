/*
 * Checks that files leave by mail or to another app as content URIs of the app's file provider,
 * one from its preview and two from the selection screen, and that the user is told when no app
 * can take them or a file is gone. A fake app is installed into the package manager's shadow;
 * pick() settles, chooses it from the app dialog and returns the intent it was started with.
 * assertSent then checks each URI's form and reads it back through the content resolver against
 * the stored bytes. Each test builds its own files and filer through open(), which records the
 * home folder that assertSent reads.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.AppliPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.MailPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

/**
 * Jobs 13 and 14: files sent by mail (type 1) and to another app (type 2), one from its preview and
 * several through the share dialog, as content URIs of the app's FileProvider. The receiving app is
 * the host's part: one is installed through the package manager's shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class SendFilesTest {

    /**
     * Package of the installed app; pick() checks the started intent against its activity.
     */
    private static final String APP = "com.example.mail";
    /**
     * Set by open() and read by assertSent, so open() must run before any send is checked.
     */
    private File home;

    @Before
    public void freshProcess() throws Exception {
        Filer.freshProcess();
    }

    @Test
    public void sendByMail() throws Exception {
        FilerActivity filer = open(R.id.TopSendMailButton);
        Filer.tap(Filer.row(filer, "report.pdf"));
        MailPreviewActivity preview = Launcher.follow(filer, MailPreviewActivity.class);
        preview.findViewById(R.id.MailPreview1).performClick();
        Intent mail = pick(preview);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The MIME type follows the extension, and the file name is the subject.
        assertEquals("application/pdf", mail.getType());
        assertEquals("report.pdf", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertSent(preview, mail.getParcelableExtra(Intent.EXTRA_STREAM), "report.pdf");
        preview.finish();

        sendSeveral(filer);
    }

    @Test
    public void sendToAnotherApp() throws Exception {
        FilerActivity filer = open(R.id.TopApplicationButton);
        Filer.tap(Filer.row(filer, "photo.jpg"));
        AppliPreviewActivity preview = Launcher.follow(filer, AppliPreviewActivity.class);
        preview.findViewById(R.id.AppliPreview1).performClick();
        Intent send = pick(preview);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertSent(preview, send.getParcelableExtra(Intent.EXTRA_STREAM), "photo.jpg");
        preview.finish();

        sendSeveral(filer);
    }

    @Test
    public void withoutAnAppOrAFileTheUserIsTold() throws Exception {
        // No app installed, so the send dialog has nothing to offer.
        FilerActivity filer = open(R.id.TopSendMailButton, false);
        Filer.tap(Filer.row(filer, "report.pdf"));
        MailPreviewActivity preview = Launcher.follow(filer, MailPreviewActivity.class);
        preview.findViewById(R.id.MailPreview1).performClick();
        assertEquals(preview.getString(R.string.MSG_MAIL_START_ERR), Filer.message(Filer.dialog()));
        // With the file gone the message changes, though the app is still missing, so the file
        // check comes before the app check.
        new File(home, "report.pdf").delete();
        preview.findViewById(R.id.MailPreview1).performClick();
        assertEquals(preview.getString(R.string.MSG_RECIEVE_ERR), Filer.message(Filer.dialog()));
        preview.finish();

        // In this mode FILER_MULTI3 opens the selection screen; ARRANGE_MULTI4 sends the checked
        // rows.
        filer.findViewById(R.id.FILER_MULTI3).performClick();
        DeleteFilerActivity select = Launcher.follow(filer, DeleteFilerActivity.class);
        Filer.settle();
        Filer.tap(Filer.row(select, "photo.jpg"));
        select.findViewById(R.id.ARRANGE_MULTI4).performClick();
        assertEquals(select.getString(R.string.MSG_NO_SEND_APP), Filer.message(Filer.dialog()));
        new File(home, "photo.jpg").delete();
        select.findViewById(R.id.ARRANGE_MULTI4).performClick();
        assertEquals(select.getString(R.string.MSG_RECIEVE_ERR), Filer.message(Filer.dialog()));
    }

    /** The filer's select button, both files checked, then the share dialog. */
    private void sendSeveral(FilerActivity filer) throws Exception {
        filer.findViewById(R.id.FILER_MULTI3).performClick();
        DeleteFilerActivity select = Launcher.follow(filer, DeleteFilerActivity.class);
        Filer.settle();
        Filer.tap(Filer.row(select, "report.pdf"));
        Filer.tap(Filer.row(select, "photo.jpg"));
        select.findViewById(R.id.ARRANGE_MULTI4).performClick();
        Intent send = pick(select);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Two files of different types go as one ACTION_SEND_MULTIPLE of any type.
        assertEquals("*/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertSent(select, uri, uri.getLastPathSegment());
        }
        // photo.jpg comes first; it was set 10 s older than report.pdf in open().
        assertEquals(Arrays.asList("photo.jpg", "report.pdf"),
                Arrays.asList(uris.get(0).getLastPathSegment(), uris.get(1).getLastPathSegment()));
    }

    private FilerActivity open(int button) throws Exception {
        return open(button, true);
    }

    private FilerActivity open(int button, boolean mailApp) throws Exception {
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        home = new File(PathConstants.DIR_INNER_HOME);
        Filer.pdf(home, "report.pdf");
        // The photo is made 10 000 ms older than the report, so the two have distinct times and a
        // fixed list order.
        Filer.jpeg(home, "photo.jpg").setLastModified(new File(home, "report.pdf").lastModified() - 10_000);
        if (mailApp) {
            install(top);
        }
        top.findViewById(button).performClick();
        FilerActivity filer = Launcher.follow(top, FilerActivity.class);
        Filer.settle();
        return filer;
    }

    /** A mail app that takes mailto:, and one or several files of any type. */
    private static void install(Activity context) {
        // Installs a package, one exported activity, and its filters; ACTION_SENDTO for mailto,
        // and ACTION_SEND and ACTION_SEND_MULTIPLE for any MIME type.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = APP;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = APP;
        pm.installPackage(pkg);
        ActivityInfo compose = new ActivityInfo();
        compose.packageName = APP;
        compose.name = APP + ".Compose";
        compose.nonLocalizedLabel = "Mail";
        compose.icon = android.R.drawable.sym_def_app_icon;
        compose.applicationInfo = pkg.applicationInfo;
        compose.exported = true;
        pm.addOrUpdateActivity(compose);
        ComponentName name = new ComponentName(APP, compose.name);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        // Implicit intents resolve only to filters that carry CATEGORY_DEFAULT, so each filter
        // adds it.
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(name, mailto);
        for (String action : new String[] {Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter files = IntentFilter.create(action, "*/*");
            files.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(name, files);
        }
    }

    /** Picks the one app that the dialog offers and returns what it was started with. */
    private static Intent pick(Activity screen) throws Exception {
        Filer.settle();
        // The app chooser is found as the ListView in the latest dialog, and it must offer exactly
        // one app.
        ListView apps = HostEvents.listIn(Filer.dialog().getWindow().getDecorView());
        assertEquals(1, apps.getAdapter().getCount());
        // A row view from the adapter is clicked at position 0, as a user's tap on the single
        // entry.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        // The intent the screen started, read from its shadow, which is the intent the chosen app
        // receives.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(new ComponentName(APP, APP + ".Compose"), started.getComponent());
        return started;
    }

    /** The URI is the FileProvider's, and reading it gives the stored file. */
    private void assertSent(Activity screen, Uri uri, String name) throws Exception {
        // The authority is the package name plus ".File", followed by "files", the home folder's
        // name and the file name.
        assertEquals("content://" + screen.getPackageName() + ".File/files/" + home.getName() + "/" + name, uri.toString());
        // left open: closing the descriptor under Robolectric on Java 17 needs java.io opened to it
        InputStream in = screen.getContentResolver().openInputStream(uri);
        // The bytes read through the URI must equal the stored file's bytes.
        assertArrayEquals(Files.readAllBytes(new File(home, name).toPath()), in.readAllBytes());
    }
}

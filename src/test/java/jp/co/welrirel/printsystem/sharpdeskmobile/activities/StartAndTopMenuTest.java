/*
 * Runs LogoActivity, TopMenueActivity and VersionInfomationActivity under Robolectric, each test
 * starting from Launcher.start(), which returns the logo's controller. Launcher.agree clicks
 * through the EULA and yields the top menu. Launcher.follow then yields the activity that a button
 * or menu item started, so each step is checked through the intent actually sent. Time moves only
 * by idling the main looper for a given Duration, which plays out the logo delay and the work
 * posted by dialog clicks. grantAsked and pressBack are public and static, so other tests can
 * answer a permission request or press back in the same way.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.PrintMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanStartActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;

/**
 * The start (EULA), the top menu with its buttons and options menu, and version info, each run
 * from the launcher intent as a phone starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndTopMenuTest {

    @Test
    public void theEulaFromAssetsLeadsToTheTopMenuAndIsAskedOnlyOnce() {
        // On a first start the EULA dialog shows over the logo.
        ActivityController<LogoActivity> logo = Launcher.start();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("License Agreement", shadowOf(eula).getTitle().toString());
        TextView text = eula.findViewById(R.id.eulatextview);
        // The text comes from the app's assets and starts with this heading line.
        assertTrue(text.getText().toString().startsWith("End User License Agreement\n"));

        TopMenueActivity top = Launcher.agree(logo, TopMenueActivity.class);
        // Agreeing finishes the logo, so back does not return to it.
        assertTrue(logo.get().isFinishing());
        assertEquals("Main Menu", top.getTitle().toString());

        // The next start goes to the top menu after the logo, without asking again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The count of shown dialogs is unchanged after this start, which proves the EULA is not
        // asked again.
        ActivityController<LogoActivity> again = Launcher.start();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // One second is enough for the logo delay to pass and the top menu to start.
        idle(Duration.ofSeconds(1));
        assertEquals(TopMenueActivity.class.getName(),
                shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());

        // Left while the logo shows, the start waits until the logo is back.
        ActivityController<LogoActivity> left = Launcher.start();
        left.pause();
        // Two paused seconds start nothing, so the start is held while the activity is paused and
        // not merely late.
        idle(Duration.ofSeconds(2));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
        left.resume();
        // After resume, one more second lets the held start go through.
        idle(Duration.ofSeconds(1));
        assertEquals(TopMenueActivity.class.getName(),
                shadowOf(left.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeingOrBackingOutOfTheEulaEndsTheApp() {
        ActivityController<LogoActivity> logo = Launcher.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The idle lets any delayed start run, so the null check below is meaningful.
        idle(Duration.ofSeconds(2));
        assertTrue(logo.get().isFinishing());
        assertNull(shadowOf(logo.get()).getNextStartedActivity());

        ActivityController<LogoActivity> back = Launcher.start();
        // Back on the EULA counts the same as disagreeing.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle(Duration.ofSeconds(2));
        assertTrue(back.get().isFinishing());
        assertNull(shadowOf(back.get()).getNextStartedActivity());
        // Nothing was saved as agreed, so the next start asks again.
        assertFalse(Launcher.prefs().getBoolean("isAgreeEULA", false));
    }

    @Test
    public void theSixButtonsOpenTheirScreensAfterTheLocationPromptAndTheMenuOpensTheManual() {
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);

        // Scan asks for the location permission first; the user allows it and the scan screen opens.
        top.findViewById(R.id.TopScanStartButton).performClick();
        // grantAsked also takes the permission intent off the started queue, so the next follow
        // sees the scan screen.
        grantAsked(top);
        Launcher.follow(top, ScanStartActivity.class);

        // Print opens without a prompt because the permission granted for scan still holds.
        top.findViewById(R.id.TopPrintMenueButton).performClick();
        Launcher.follow(top, PrintMenueActivity.class);
        // filers[i] pairs with types[i]: each button opens FilerActivity, and the buttons differ
        // only in the "type" extra.
        int[] filers = {R.id.TopSendMailButton, R.id.TopApplicationButton, R.id.TopFileButton};
        int[] types = {1, 2, 4};
        for (int i = 0; i < filers.length; i++) {
            top.findViewById(filers[i]).performClick();
            // -1 is the default, so a missing extra fails the check instead of matching.
            assertEquals(types[i], Launcher.follow(top, FilerActivity.class).getIntent().getIntExtra("type", -1));
        }
        top.findViewById(R.id.TopSettingButton).performClick();
        Launcher.follow(top, SettingMenueActivity.class);

        shadowOf(top).clickMenuItem(R.id.TopMenue2);
        Launcher.follow(top, VersionInfomationActivity.class);
        // TopMenue3 first asks, and the manual opens only after OK.
        shadowOf(top).clickMenuItem(R.id.TopMenue3);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.MSG_HELP_OPEN), shadowOf(help).getMessage().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Duration.ZERO runs the work already posted without moving the clock.
        idle(Duration.ZERO);
        Intent manual = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("https://example.com/manual/", manual.getDataString());
    }

    @Test
    public void withLocationServicesOffPrintAsksAndStillOpensOnCancel() {
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        // Location services are switched off on the shadow LocationManager, while the permission
        // is still granted below.
        shadowOf((LocationManager) top.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);

        top.findViewById(R.id.TopPrintMenueButton).performClick();
        grantAsked(top);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(top.getString(R.string.MSG_SETTING_LOCATION), shadowOf(ask).getMessage().toString());
        // Nothing is started while the location question is open.
        assertNull(shadowOf(top).getNextStartedActivity());
        // Cancelling still opens the print menu.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(PrintMenueActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnceWarnsAndBackTwiceEndsTheApp() {
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        // No time passes between the two presses, so they count as a double press.
        pressBack(top);
        assertEquals(top.getString(R.string.App_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(top.isFinishing());
        pressBack(top);
        assertTrue(top.isFinishing());
    }

    @Test
    public void versionInfoShowsTheVersionTheLicencesThePolicyAndTheHiddenToggles() throws Exception {
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        shadowOf(top).clickMenuItem(R.id.TopMenue2);
        VersionInfomationActivity info = Launcher.follow(top, VersionInfomationActivity.class);
        // The version label joins the version name and a value in parentheses.
        assertEquals("2.5.4 (21A)", ((TextView) info.findViewById(R.id.app_version)).getText().toString());

        info.findViewById(R.id.license2).performClick();
        assertLicence(info.getString(R.string.apachelicense_title), "Apache License");
        info.findViewById(R.id.license4).performClick();
        assertLicence(info.getString(R.string.cddllicense_title), "COMMON DEVELOPMENT AND DISTRIBUTION LICENSE");
        info.findViewById(R.id.privacy_policy).performClick();
        // The privacy policy opens as a data intent whose address is checked.
        assertEquals("https://example.com/privacy/", shadowOf(info).getNextStartedActivity().getDataString());

        // Holding the product name and the version each 5 s shows their hidden sections, and keeps them on.
        assertEquals(View.GONE, info.findViewById(R.id.exoptionview).getVisibility());
        touch(info.findViewById(R.id.productview), MotionEvent.ACTION_DOWN);
        // Both views are held down at once, and each starts its own timer.
        touch(info.findViewById(R.id.logo_version), MotionEvent.ACTION_DOWN);
        // The app's timer threads sleep 5 s of real time, then post the switch (later on a busy machine).
        HostEvents.until("both hidden sections", () -> info.findViewById(R.id.exoptionview).getVisibility() == View.VISIBLE
                && info.findViewById(R.id.specialmodeview).getVisibility() == View.VISIBLE);
        // Only the product name is released, and the section stays on even so.
        touch(info.findViewById(R.id.productview), MotionEvent.ACTION_UP);
        shadowOf(top).clickMenuItem(R.id.TopMenue2);
        VersionInfomationActivity reopened = Launcher.follow(top, VersionInfomationActivity.class);
        // A new instance shows the section, so the switch was stored and not kept only in the
        // view.
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.exoptionview).getVisibility());
    }

    private static void assertLicence(String title, String start) {
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(licence).getTitle().toString());
        // The licence text is the first child of the dialog's custom view.
        View text = ((android.view.ViewGroup) shadowOf(licence).getView()).getChildAt(0);
        // trim drops the leading whitespace the text may carry before its heading.
        assertTrue(((TextView) text).getText().toString().trim().startsWith(start));
    }

    /** Answers the permission request that the activity made last, as the user allowing it. */
    public static void grantAsked(Activity activity) {
        // The shadow keeps the last permission request, with its request code and permissions.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Robolectric records a permission request as a started activity with this action, and
        // reading it also removes it from the queue that follow reads next.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // Granting on the application makes later permission checks report granted.
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
    }

    /** The back key, pressed and let go. */
    public static void pressBack(Activity activity) {
        // Both down and up are sent, as in a real key press, so handling on either event is
        // reached.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // obtain takes down time, event time, action, x, y and meta state, so this is a touch at
        // (1, 1) starting now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private static void idle(Duration duration) {
        // idleFor moves the looper's clock forward and runs every task that falls due within the
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}

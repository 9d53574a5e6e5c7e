package jp.co.welrirel.printsystem.sharpdeskmobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.activities.LogoActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * Starts the app as a phone's launcher does (SDMApplication, then the MAIN/LAUNCHER activity) and
 * takes the user through the EULA dialog, so that tests begin behind it.
 */
public final class Launcher {

    private Launcher() {
    }

    /** The launcher intent of the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("jp.co.welrirel.printsystem.sharpdeskmobile",
                        LogoActivity.class.getName());
    }

    /** Starts LogoActivity and returns it with its first dialog (the EULA on a first start) shown. */
    public static ActivityController<LogoActivity> start() {
        ActivityController<LogoActivity> logo =
                Robolectric.buildActivity(LogoActivity.class, launcherIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return logo;
    }

    /** Agrees to the EULA in its dialog, waits the start delay and opens the activity it starts (the top menu). */
    public static <T extends Activity> T agree(ActivityController<LogoActivity> logo, Class<T> next) {
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the EULA dialog", eula);
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return follow(logo.get(), next);
    }

    /** Builds and starts the activity that {@code from} has just started with startActivity. */
    public static <T extends Activity> T follow(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /** The app's preferences, where its screens keep the settings and printers. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Common.PRIFERNCE_KEY, Context.MODE_PRIVATE);
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2OutsidePrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan.ScanStartActivity;

/**
 * The screens that ask for a printer over NFC, QR or Wi-Fi Direct, opened as a user opens them:
 * the print preview of a photo that another app shares, and the scan screen of the top menu.
 */
public final class Callers {

    private Callers() {
    }

    /** Another app shares a photo; after the EULA the print preview shows it. */
    public static V2OutsidePrintPreviewActivity printPreview() throws IOException {
        HostEvents.storageMounted();
        File photo = HostEvents.jpeg(new File(Environment.getExternalStorageDirectory(), "photo.jpg"), 200, 300);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg");
        FileReceiveAction receive = Robolectric.buildActivity(FileReceiveAction.class, view).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HostEvents.until(() -> shadowOf(receive).peekNextStartedActivity() != null);
        return Launcher.follow(receive, V2OutsidePrintPreviewActivity.class);
    }

    /** The top menu's scan button, with the location permission that it asks for granted. */
    public static ScanStartActivity scanScreen() {
        HostEvents.locationAllowed();
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        top.findViewById(R.id.TopScanStartButton).performClick();
        return Launcher.follow(top, ScanStartActivity.class);
    }

    /** Taps the printer button and a row of its list (0: NFC/QR, 1: Wi-Fi Direct); returns the screen it opens. */
    public static ShadowActivity.IntentForResult choose(Activity caller, int button, int row, Class<?> opened) {
        ShadowAlertDialog.reset();
        caller.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(row);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(opened.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    /** Hands the result of the screen that closed back to its caller, as the system does. */
    public static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity closed) {
        shadowOf(caller).receiveResult(started.intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}

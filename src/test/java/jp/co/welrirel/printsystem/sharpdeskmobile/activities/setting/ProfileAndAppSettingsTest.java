/*
 * Checks the profile and app settings screens opened from the settings menu. Entries are checked
 * on save, saved values come back when a screen is opened again, and other screens read them. The
 * tests reuse the navigation and form helpers of DeviceSettingsTest; open follows a settings-menu
 * button to its screen, and save clicks save expecting a refusal and returns the message shown.
 * Each test starts on the Wi-Fi network "Office". Only the last part of the app settings test
 * starts an MFP, in a try-with-resources block so it is closed even if an assertion fails.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSettingsTest.add;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSettingsTest.clickLastDialog;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSettingsTest.lastMessage;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSettingsTest.openDevices;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSettingsTest.openSettingsMenu;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSettingsTest.printerRows;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSettingsTest.search;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSettingsTest.text;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSettingsTest.type;
import static jp.co.welrirel.printsystem.sharpdeskmobile.activities.StartAndTopMenuTest.pressBack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.Mfp;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import stubs.mfp.MfpStandIn;

/** Profile settings and app settings: saved, shown again, and read by the screens that use them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostEvents.Connectivity.class)
public class ProfileAndAppSettingsTest {

    @Before
    public void onWifi() {
        // No MFP is started here; the one test that needs a printer starts its own.
        HostEvents.onWifi("Office", "lo");
    }

    @Test
    public void theProfileIsSavedShownAgainAndNamesThePhoneOnThePrinterScreen() {
        SettingMenueActivity settings = openSettingsMenu();
        ProfileInfomationActivity profile = open(settings, R.id.ProfileSettingButton, ProfileInfomationActivity.class);
        // The search string starts as "Mobile" before anything is saved.
        assertEquals("Mobile", text(profile, R.id.ProfileSearch));
        type(profile, R.id.DeviceName, "Reception");
        type(profile, R.id.ProfileSearch, "desk");
        type(profile, R.id.ProfileFtpUserName, "scanner");
        type(profile, R.id.ProfileFtpPassword, "pa55word");
        type(profile, R.id.ProfileJobName, "Weekly");
        profile.findViewById(R.id.profileSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());
        // The FTP login is kept encrypted.
        assertFalse(Launcher.prefs().getAll().containsValue("pa55word"));

        ProfileInfomationActivity again = open(settings, R.id.ProfileSettingButton, ProfileInfomationActivity.class);
        assertEquals("Reception", text(again, R.id.DeviceName));
        assertEquals("desk", text(again, R.id.ProfileSearch));
        assertEquals("scanner", text(again, R.id.ProfileFtpUserName));
        assertEquals("pa55word", text(again, R.id.ProfileFtpPassword));
        assertEquals("Weekly", text(again, R.id.ProfileJobName));

        DeviceListPropertyActivity printer = add(openDevices(settings));
        // The saved profile name is shown as the phone's name on a new printer form.
        assertEquals("Reception", text(printer, R.id.device_displayname));
    }

    @Test
    public void profileEntriesAreCheckedAndTheUserNumberChoosesItsMode() {
        SettingMenueActivity settings = openSettingsMenu();
        ProfileInfomationActivity profile = open(settings, R.id.ProfileSettingButton, ProfileInfomationActivity.class);
        // A name of only a space counts as empty, and the message names the field.
        type(profile, R.id.DeviceName, " ");
        assertEquals("Enter a value for: Profile name and search string", save(profile));
        type(profile, R.id.DeviceName, "Reception");
        type(profile, R.id.ProfileFtpPassword, "pa55word");
        // A password without a login name is refused.
        assertEquals("Enter a value for: Login name", save(profile));

        ((RadioGroup) profile.findViewById(R.id.ProfileAuthenticationGroup)).check(R.id.ProfileAuthentication_UserNumber);
        type(profile, R.id.ProfileUserNumber, "1234");
        // Four digits is one short of the 5 to 8 allowed; five digits is accepted below.
        assertEquals("User number: the format is not valid.\nEnter 5 to 8 digits.", save(profile));
        type(profile, R.id.ProfileUserNumber, "12345");
        profile.findViewById(R.id.profileSave).performClick();
        assertTrue(profile.isFinishing());

        // The stored number brings the user-number mode back; the login of the other mode is not kept.
        ProfileInfomationActivity again = open(settings, R.id.ProfileSettingButton, ProfileInfomationActivity.class);
        assertEquals(R.id.ProfileAuthentication_UserNumber,
                ((RadioGroup) again.findViewById(R.id.ProfileAuthenticationGroup)).getCheckedRadioButtonId());
        assertEquals("12345", text(again, R.id.ProfileUserNumber));
        // The FTP password saved earlier is cleared when the user-number mode is saved.
        assertEquals("", text(again, R.id.ProfileFtpPassword));

        // Back after a change asks first, and OK leaves without saving.
        type(again, R.id.DeviceName, "Lobby");
        // Back with an unsaved change asks for confirmation instead of leaving at once.
        pressBack(again);
        assertEquals(again.getString(R.string.MSG_SETTING_BACKBUTTON_CONFIRM), lastMessage());
        clickLastDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
        // Leaving this way returns RESULT_CANCELED, and reopening shows the stored name, not
        // "Lobby".
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals("Reception", text(open(settings, R.id.ProfileSettingButton, ProfileInfomationActivity.class), R.id.DeviceName));
    }

    @Test
    public void appSettingsAreSavedShownAgainAndUsedByThePrinterScreens() throws Exception {
        // NFC is reported as a system feature before the screens open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SettingMenueActivity settings = openSettingsMenu();
        ApplicationInformationActivity app = open(settings, R.id.ApplicatonSettingButton, ApplicationInformationActivity.class);
        app.findViewById(R.id.profileuserawprint).performClick();
        type(app, R.id.profilesendjobtimeout, "120");
        app.findViewById(R.id.profileautoaddnamebutton).performClick();
        // The second item of the automatic name dialog is chosen; it is shown later as "IP
        // Address".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        app.findViewById(R.id.profileretentionbutton).performClick();
        AlertDialog retention = ShadowAlertDialog.getLatestAlertDialog();
        retention.findViewById(R.id.retentiondialog_ishold).performClick();
        retention.findViewById(R.id.retentiondialog_auth).performClick();
        ((EditText) retention.findViewById(R.id.retentiondialog_password)).setText("1234");
        retention.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A four-digit PIN is refused inside the retention dialog, whose own text view shows the
        // message while it stays open.
        assertEquals("PIN: the format is not valid.\nEnter 5 to 8 digits.", ((TextView) retention.findViewById(R.id.retentiondialog_textview)).getText().toString());
        ((EditText) retention.findViewById(R.id.retentiondialog_password)).setText("12345");
        retention.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Five digits is accepted and the dialog closes.
        assertFalse(retention.isShowing());
        app.findViewById(R.id.profilenfcActionButton).performClick();
        AlertDialog nfc = ShadowAlertDialog.getLatestAlertDialog();
        nfc.findViewById(R.id.rb_radio_print).performClick();
        clickLastDialog(DialogInterface.BUTTON_POSITIVE);
        app.findViewById(R.id.profileSave).performClick();
        assertTrue(app.isFinishing());

        ApplicationInformationActivity again = open(settings, R.id.ApplicatonSettingButton, ApplicationInformationActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.profileuserawprint)).isChecked());
        assertEquals("120", text(again, R.id.profilesendjobtimeout));
        assertEquals("IP Address", text(again, R.id.txtAutoAddName));
        assertEquals("Hold", text(again, R.id.txtRetention));
        assertEquals("Print", text(again, R.id.txtNfcAction));

        // Raw printing makes 9100 the port of a new printer; found printers are named by address.
        try (MfpStandIn mfp = Mfp.start()) {
            DeviceSelectActivity devices = openDevices(settings);
            assertEquals("9100", text(add(devices), R.id.device_portno_edit));
            search(devices, true);
            assertEquals(List.of("MFP-5000(127.0.0.1)"), printerRows(devices));
        }
    }

    @Test
    public void appSettingsRefuseABadTimeoutOrCommunity() {
        ApplicationInformationActivity app = open(openSettingsMenu(), R.id.ApplicatonSettingButton, ApplicationInformationActivity.class);
        type(app, R.id.profilesendjobtimeout, "59");
        // 59 is one below the lower bound of 60 seconds; 60 is accepted next.
        assertEquals("Job send timeout: the value is out of range.\nEnter a number of seconds from 60 to 300.", save(app));
        type(app, R.id.profilesendjobtimeout, "60");
        // A non-ASCII letter is refused as a character that cannot be used.
        type(app, R.id.ProfileCommunityString, "priv\u00e4te");
        assertEquals("Community name: contains characters that cannot be used.\n"
                + "Up to 15 single-byte letters, digits and symbols per line.", save(app));
        type(app, R.id.ProfileCommunityString, "\n\n");
        app.findViewById(R.id.profileissearchpublic).performClick();
        // After the profileissearchpublic click, a community of only blank lines counts as empty.
        assertEquals("Enter a value for: Community name", save(app));
        // Eleven lines is one more than the ten names allowed.
        type(app, R.id.ProfileCommunityString, "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\nk");
        assertEquals("Community name: the format is not valid.\nEnter up to 10 community names, one per line.", save(app));
        // Blank lines are dropped before the count.
        type(app, R.id.ProfileCommunityString, "a\n\nb\n");
        app.findViewById(R.id.profileSave).performClick();
        assertTrue(app.isFinishing());
        // The stored value keeps the two names joined by a single newline, with blank and trailing
        // lines gone.
        assertEquals("a\nb", Launcher.prefs().getString("profile_community", ""));
    }

    private static <T extends Activity> T open(SettingMenueActivity settings, int button, Class<T> screen) {
        settings.findViewById(button).performClick();
        // Each settings screen is reached by its menu button and followed from the settings menu.
        return Launcher.follow(settings, screen);
    }

    private static String save(Activity screen) {
        screen.findViewById(R.id.profileSave).performClick();
        // The refused save must leave the screen open; the message comes from the newest alert
        // dialog.
        assertFalse(screen.isFinishing());
        return lastMessage();
    }
}

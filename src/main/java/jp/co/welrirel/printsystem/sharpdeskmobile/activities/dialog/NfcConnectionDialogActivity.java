/*
 * Shows a dialog-style activity that gets a printer device's connection data, either from an NFC
 * tag or from a QR code read through QrConnection, and returns it to the caller as an activity
 * result. onCreate decodes the menu flags and builds the layout. It then either opens the system
 * Wi-Fi panel or checks NFC and reports its state. onResume and onPause turn NFC foreground
 * dispatch on and off, and opening the camera also turns it off. A tag caught in onNewIntent is
 * stored and handled in the next onResume by startNFCProcess, which parses the payload, joins the
 * Wi-Fi network it names, fetches the device's MIB data by IP and sets the result; the flags
 * mIsWifiConnect, mIsExecuteStartNFCProcess and mIsReceiveNfc carry this sequence between
 * callbacks.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.DeviceSelectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.entity.WifiJsonParameter;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WifiConnectManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.util.WifiJsonUtil;

/**
 * A DialogActivity for NFC Connection.
 *
 */
public class NfcConnectionDialogActivity extends Activity
                implements View.OnClickListener, QrConnection.QrConnectionResult,
                QrConnection.CameraOrientationListener {

    /**
     * OrientationListener
     */
    NfcConnectionOrientationListener mOrientation = null;

    private final static String TAG = NfcConnectionDialogActivity.class.getSimpleName();

    // Extras
    public static String EXTRA_MENUSELECT = "MENUSELECT";
    /**
     * Keys of the extras read from the launching intent and written into the result intent;
     * RETURNTYPE tells the caller whether PRINTERDATA or SELECTEDID carries the answer.
     */
    public static String EXTRA_RETURNTYPE = "RETURNTYPE";
    public static String EXTRA_PRINTERDATA = "PRINTERDATA";
    public static String EXTRA_SELECTEDID = "SELECTEDID";

    /**
     * Values 1 to 3 are menu codes kept in the low six bits; the others are single-bit flags OR-ed
     * on top, e.g. MENUSELECT_PRINT | MENUSELECT_NEED_MFP = 0x82.
     */
    public static int MENUSELECT_WIFICONNECT = 0x01;
    public static int MENUSELECT_PRINT = 0x02;
    public static int MENUSELECT_SCAN = 0x03;
    public static int MENUSELECT_ONLY_NFC = 0x40;
    public static int MENUSELECT_NEED_MFP = 0x80;
    public static int MENUSELECT_NO_CHECK_DIALOG = 0x0100;

    /**
     * Written as EXTRA_RETURNTYPE so the caller knows which extra to read: a full printer record
     * from NFC or QR, or the id of a saved device picked from the list.
     */
    public static int RETURNTYPE_PRINTERDATA = 0x01;
    public static int RETURNTYPE_SELECTEDID = 0x02;


    // -1:non_equip, 0:success, 1:disabled_NFC
    public static final int NFC_STATUS_NO_EQUIP = -1;
    public static final int NFC_STATUS_SUCCESS = 0;
    public static final int NFC_STATUS_DISABLED_NFC = 1;

    /**
     * Camera Permission Request Code
     */
    private static final int REQUEST_CAMERA = 0;


    /**
     * Request codes for startActivityForResult; each is distinct so onActivityResult can route the
     * return to the right follow-up step.
     */
    private static final int SETTING_RETURN = 9999;

    private static final int PRINTERSCANNER_RETURN = 9998;

    /**
     * Sizes in dp; resizeDialogBase multiplies them by the display density to get pixels.
     */
    public static final int LAYOUT_DISPLAY_WIDTH = 400;
    public static final int LAYOUT_DISPLAY_HEIGHT = 600;
    public static final int LAYOUT_DISPLAY_SHORT_HEIGHT = 500;
    public static final int LAYOUT_DISPLAY_MIN_PADDING = 10;

    /* WifiAuto */
    public static final int WIFI_SETTING_RETURN = 9997;
    public static final int WIFI_SETTING_QR_CODE_RETURN = 9996;

    /* result class implements Parcelable */
    private ParcelablePrinterData mParcelablePrinterData;

    /* QrConnection */
    private QrConnection mQrConnection;

    /* WifiAuto JsonParameter */
    private WifiJsonParameter mWifiJsonParameter;

    /* Message */
    private String mMessage;

    /**
     * True while NFC foreground dispatch is on, so disableForegroundDispatch only calls the
     * adapter after a matching enable.
     */
    private boolean mIsReceiveNfc = false;

    /**
     * Set by onNewIntent when a tag arrives; the next onResume clears it and runs startNFCProcess
     * with mNfcPayload.
     */
    private boolean mIsExecuteStartNFCProcess = false;

    /**
     * Set when a tag is accepted and cleared when the result dialog ends, so onNewIntent ignores
     * further tags while one connection is running.
     */
    private boolean mIsWifiConnect = false;

    /**
     * Payload of the first record of the first NDEF message, decoded with the platform default
     * charset.
     */
    private String mNfcPayload;

    /**
     * True when the device lacks a camera or autofocus; initializeLayout then hides the QR camera
     * button.
     */
    private boolean mIsOnlyNFC = false;
    private boolean mIsNeedMFP = false;

    /**
     * Menu code with the flag bits stripped; only compared with MENUSELECT_SCAN to choose the
     * no-device wording.
     */
    private int mMenuSelect;
    private boolean mIsNoCheckDialog = false;

    /**
     * Created in onCreate, so it posts to the main thread's looper; orientation callbacks use it
     * to queue onRotate.
     */
    private Handler mHandler = null;

    /** Save Display OrientationState */
    private int mRotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, otherwise the platform throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nfc_connection_dialog);
        // The QR helper needs the activity reference before the layout and camera button are wired
        // to it.
        mQrConnection = new QrConnection();
        mQrConnection.setReferenceActivity(this);


        // Falls back to MENUSELECT_WIFICONNECT when the caller sends no extra.
        int menuSelect = getIntent().getIntExtra(EXTRA_MENUSELECT, MENUSELECT_WIFICONNECT);
        // Masks with 0x3F, keeping only the menu code: 0x82 (print plus need-MFP) becomes 0x02.
        // The ONLY_NFC bit is dropped here, and mIsOnlyNFC comes from the camera features instead.
        mMenuSelect = menuSelect & (MENUSELECT_ONLY_NFC - 0x01);

        mIsOnlyNFC = getIsOnlyNFCByCameraFeature();

        mIsNeedMFP = (menuSelect & MENUSELECT_NEED_MFP) != 0;
        mIsNoCheckDialog =  (menuSelect & MENUSELECT_NO_CHECK_DIALOG) != 0;
        // Passes the no-check flag on so the QR path follows the same rule about skipping the
        // final confirmation.
        mQrConnection.setNoCheckDialog(mIsNoCheckDialog);

        initializeLayout();

        // Stores the starting rotation so onUpdateOrientation can tell a real display rotation
        // from sensor noise; Activity.getDisplay exists only from Android R.
        mRotation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay().getRotation() :
                getWindowManager().getDefaultDisplay().getRotation();
        mHandler = new Handler();
        // set OrientationListener
        mOrientation = new NfcConnectionOrientationListener(this , this);
        mOrientation.enable();

        // if Android Q(10) or later, check WiFi AutoToggle.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // From Android Q an app cannot switch Wi-Fi on by itself, so the system Wi-Fi panel is
        // opened and the NFC check waits for WIFI_SETTING_RETURN in onActivityResult.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !wifiManager.isWifiEnabled()) {
            Intent intent = new Intent(android.provider.Settings.Panel.ACTION_WIFI);
            startActivityForResult(intent, WIFI_SETTING_RETURN);
        } else {

            // Sets the title for the current NFC state and, unless NFC is ready, shows an
            // explaining dialog.
            int nfcStatus = getNFCStatus(this);
            updateDialogMessage(nfcStatus);
            openNFCDialog(nfcStatus);

        }
    }


    @Override
    protected void onDestroy(){
        // The listener is disabled after super.onDestroy so no more rotation work is posted for a
        // destroyed activity.
        super.onDestroy();
        // disable OrientationListener
        mOrientation.disable();
    }

    /**
     * Receives every sensor angle but ignores its value; only a change in display rotation (0, 90,
     * 180 or 270 degree steps) leads to a rebuild, queued on mHandler rather than run inside the
     * sensor callback.
     */
    @Override
    public void onUpdateOrientation(int orientation) {
        Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? getDisplay() :
                getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        if (mRotation != rotation) {
            this.mRotation = rotation;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    onRotate();
                }

            });
        }
    }

    /**
     * Re-inflates the layout so the resources for the new orientation apply, then redoes the
     * listeners, visibility and title that setContentView threw away.
     */
    public void onRotate() {
        Log.d(TAG, "onRotate");

        // Read before setContentView replaces the views, because the camera state decides whether
        // switchCameraStatus is run against the new layout.
        boolean isActive = mQrConnection.isCameraActive();
        setContentView(R.layout.activity_nfc_connection_dialog);
        initializeLayout();
        int nfcStatus = getNFCStatus(this);
        updateDialogMessage(nfcStatus);


        if (isActive) {
            switchCameraStatus();
        }

    }

    /**
     * Lets QrConnection request the same rebuild; it is queued on mHandler instead of running
     * inline.
     */
    public void onRotateByCamera() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                onRotate();
            }

        });

    }

    /**
     * Wires click handlers and hides optional sections; it runs again after each rotation because
     * setContentView creates fresh views.
     */
    private void initializeLayout() {

        if (mIsNeedMFP) {
            Button btnMfpSelect = findViewById(R.id.dialog_mfp_select_button);
            btnMfpSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The saved device list is read on each click, so devices added through
                    // DeviceSelectActivity show up on the next tap.
                    SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    PrinterDataManager printerDataManager = new PrinterDataManager(preferences);
                    ArrayList<PrinterData> printerList = printerDataManager.getInclude();

                    // With no saved devices a notice comes first, and its OK leads to the same
                    // selection list.
                    if (printerList.size() > 0) {
                        showMfpSelectAlert();
                    } else {
                        showNoMfpAlert();
                    }
                }
            });
        }
        else {
            RelativeLayout mfpLayout = findViewById(R.id.dialog_mfp_select_layout);
            mfpLayout.setVisibility(View.GONE);
        }


        findViewById(R.id.btnAlreadyConnected).setOnClickListener(this);

        // The background gets this listener but onClick has no branch for its id, so taps there
        // are consumed without closing the dialog.
        findViewById(R.id.container_background).setOnClickListener(this);

        // Without camera or autofocus the QR section is hidden and the message is blanked with a
        // single space.
        if(mIsOnlyNFC) {
            TextView dialogMessage = findViewById(R.id.dialog_message);
            dialogMessage.setText(" ");
            findViewById(R.id.dialog_camera_button_contents).setVisibility(View.GONE);
        }
        else {
            // The US-region check hides the camera section too; the button listener is still
            // attached, but its container is gone.
            if(Common.isUSRegion()) {
                View cameraButtonContents = findViewById(R.id.dialog_camera_button_contents);
                cameraButtonContents.setVisibility(View.GONE);

                TextView dialogMessage = findViewById(R.id.dialog_message);
                dialogMessage.setText(" ");
            }
            findViewById(R.id.btnDialogCamera).setOnClickListener(this);
        }
    }

    private void showMfpSelectAlert() {

        SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        PrinterDataManager printerDataManager = new PrinterDataManager(preferences);
        ArrayList<PrinterData> printerList = printerDataManager.getInclude();

        // items and idList are parallel arrays with one extra first row: with two saved devices
        // both have length 3, row 0 is the NFC prompt with an empty id, and rows 1 and 2 follow
        // the order of getInclude.
        CharSequence[] items = new CharSequence[printerList.size() + 1];
        CharSequence[] idList = new CharSequence[printerList.size() + 1];
        int i = 1;
        items[0] = getString(R.string.printer_setting_message_nfc);
        idList[0] = "";
        for (PrinterData printerData : printerList) {

            items[i] = printerData.getnameWithoutPrefix();
            idList[i] = printerData.getId();

            i++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_message_select_mfp);
        builder.setCancelable(false);
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any device row returns its id as RETURNTYPE_SELECTEDID and finishes; row 0 only
                // closes the list, since it has no id.
                if (which > 0) {

                    Intent intent = getIntent();
                    intent.putExtra(EXTRA_RETURNTYPE, RETURNTYPE_SELECTEDID);
                    intent.putExtra(EXTRA_SELECTEDID, idList[which].toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    dialog.cancel();
                }
            }
        });

        // Cancel only dismisses the list; the NFC dialog underneath stays open.
        builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Opens device selection; its return arrives as PRINTERSCANNER_RETURN, which
        // onActivityResult leaves alone, so new devices appear only when the list is opened again.
        builder.setNeutralButton(R.string.dialog_message_button_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(NfcConnectionDialogActivity.this, DeviceSelectActivity.class);
                startActivityForResult(intent, PRINTERSCANNER_RETURN);
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showNoMfpAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        // Only the scan menu gets the scanner wording; every other menu code uses the printer
        // text.
        if (mMenuSelect == MENUSELECT_SCAN) {
            builder.setMessage(R.string.MSG_NO_SCANNER_NFC);
        }
        else {
            builder.setMessage(R.string.MSG_NO_PRINTER_NFC);
        }

        // OK still opens the selection list, where just the first row and the settings button are
        // usable.
        builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showMfpSelectAlert();
            }
        });

        builder.create().show();
    }

    /**
     * <p>
     * Handles the return from the NFC settings, the device selection,
     * and the Wi-Fi settings panel.
     * </p>
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the NFC settings screen the state is read again, so the title updates and the
        // explaining dialog returns if NFC is still off.
        if(requestCode == SETTING_RETURN) {
            int nfcStatus = getNFCStatus(this);
            updateDialogMessage(nfcStatus);
            openNFCDialog(nfcStatus);
        }
        else if(requestCode == PRINTERSCANNER_RETURN){
            // nothing to do
        }
        else if(requestCode == WIFI_SETTING_RETURN) {
            // Return from the Wi-Fi panel opened in onCreate: without Wi-Fi the activity closes,
            // otherwise the deferred NFC check runs.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if(!wifiManager.isWifiEnabled()) {
                finish();
            }
            else {
                int nfcStatus = getNFCStatus(this);
                updateDialogMessage(nfcStatus);
                openNFCDialog(nfcStatus);
            }
        }
        else if(requestCode == WIFI_SETTING_QR_CODE_RETURN) {
            // Return from the panel opened by the camera button: the panel reopens with the same
            // code until Wi-Fi is on, and only then is the camera toggle tried again.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if(!wifiManager.isWifiEnabled()) {
                Intent intent = new Intent(android.provider.Settings.Panel.ACTION_WIFI);
                startActivityForResult(intent, WIFI_SETTING_QR_CODE_RETURN);
            }
            else {
                switchCameraStatus();
            }
        }

    }

    /**
     * Checks whether only NFC can be used because of the camera features.
     *
     * @return If unit lacks a camera or auto focus, return true. Else return false.
     */
    private boolean getIsOnlyNFCByCameraFeature() {

        PackageManager pm = getPackageManager();
        boolean hasCameraFeature = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        boolean hasAutoFocusFeature = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        // Either missing feature is enough, so a camera without autofocus also counts as NFC-only.
        return !hasCameraFeature || !hasAutoFocusFeature;
    }

    /**
     * <p>
     * Return the status of NFC
     * </p>
     */
    private int getNFCStatus(Context context) {
        // Returns NFC_STATUS_NO_EQUIP when the hardware feature is absent, NFC_STATUS_DISABLED_NFC
        // when it is present but off, otherwise NFC_STATUS_SUCCESS; the feature check runs first
        // so isEnabled is only asked on devices that report NFC.
        int ret = NFC_STATUS_SUCCESS;

        NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            ret = NFC_STATUS_NO_EQUIP;
        } else if (!mNfcAdapter.isEnabled()) {
            ret = NFC_STATUS_DISABLED_NFC;
        }
        return ret;
    }

    /**
     * <p>
     * Get title, message, action string from NFC status
     * </p>
     */
    private SimpleArrayMap<String, String> getMessageDataFromStatus(int status){
        // The empty defaults matter: openNFCDialog adds a settings button only for a non-empty
        // action, and in the US region the success message stays empty.
        String message = "";
        String title = "";
        String action = "";

        if(status == NFC_STATUS_SUCCESS) {
            title = getResources().getString(R.string.dialog_message_nfc_title_normal);
            if(!Common.isUSRegion()) {
                message = getResources().getString(R.string.dialog_message_nfc_message_normal);
            }
        } else if(status == NFC_STATUS_NO_EQUIP) {
            title = getResources().getString(R.string.dialog_message_nfc_title_invalid_device);
            message = getResources().getString(R.string.dialog_message_nfc_message_invalid_device);
        } else if((status & NFC_STATUS_DISABLED_NFC) != 0) {
            title = getResources().getString(R.string.dialog_message_nfc_title_disabled);
            message = getResources().getString(R.string.dialog_message_nfc_message_disabled);
            // Settings action for the system NFC settings screen, started by the neutral button in
            // openNFCDialog.
            action = "android.settings.NFC_SETTINGS";
        } else {
            // Any other status gets a dash as title and message.
            message = "-";
            title = "-";
        }
        SimpleArrayMap<String, String> messageData = new SimpleArrayMap<String, String>();
        messageData.put("title", title);
        messageData.put("message", message);
        messageData.put("action", action);

        return messageData;
    }

    /**
     * <p>
     * Update title
     * </p>
     */
    private void updateDialogMessage(int status) {
        SimpleArrayMap<String, String> messageData = getMessageDataFromStatus(status);

        // Only the title is written here; the null check lets a layout without a title view pass.
        TextView title = (TextView) findViewById(R.id.dialog_title);
        if (title != null) {
            title.setText(messageData.get("title"));
        }
    }

    /**
     * <p>
     * Create the NFC Dialog
     * about the status of the initial setting.
     * </p>
     */
    private void openNFCDialog(int status) {
        // Nothing is shown when NFC is ready; the title set by updateDialogMessage is the only
        // sign of that state.
        if(status == NFC_STATUS_SUCCESS) {
            return;
        }
        SimpleArrayMap<String, String> messageData = getMessageDataFromStatus(status);
        final String action = messageData.get("action");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(messageData.get("title"));
        builder.setMessage(messageData.get("message"));
        builder.setCancelable(false);
        // OK only dismisses; the activity stays open for QR scanning or the other buttons.
        builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        // Only the disabled state carries an action, so only it gets a Settings button; the
        // no-hardware case shows OK alone.
        if(action.length() >= 1) {
            builder.setNeutralButton(getResources().getString(R.string.dialog_message_button_setting), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent();
                    intent.setAction(action);
                    // SETTING_RETURN makes onActivityResult check NFC again when the user comes
                    // back.
                    startActivityForResult(intent, SETTING_RETURN);
                }
            });
        }

        Dialog dialog = builder.create();
        dialog.show();
        // Blocks dismissal by outside touches; together with setCancelable(false) the back key
        // does not close it either.
        dialog.setCanceledOnTouchOutside(false);
    }


    /**
     * <p>
     * Change the size and display position of the background
     * and the body of the dialog.
     * </p>
     */
    private void resizeDialogBase(Activity activity, int width, int height, int padding) {
        // Both views must exist in the current layout, otherwise nothing changes.
        View bodyView = activity.findViewById(R.id.dialog_background);
        View baseView = activity.findViewById(R.id.dialog_layout_base);

        if (bodyView == null || baseView == null) {
            return;
        }

        // Calculate Margin
        Point size = new Point();
        // getSize fills the usable display size in pixels.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        float magnification = activity.getResources().getDisplayMetrics().density;
        // dp to px: at density 2.0 a padding of 10 gives 20 px.
        final int forcedArea = (int)(padding * magnification);

        final int displayHeight = (int)(height * magnification);
        final int displayWidth = (int)(width * magnification);

        int dialogBodyHeight = displayHeight;
        int dialogBodyWidth = displayWidth;
        // If either side does not fit inside the screen minus the padding, both sides are clamped
        // to the screen minus the padding, which drops the requested aspect ratio. At density 2,
        // 400x600 dp is 800x1200 px; on a 720x1280 screen 800 >= 700, so the body becomes
        // 700x1260.
        if (dialogBodyHeight >= size.y - forcedArea
                || dialogBodyWidth >= size.x - forcedArea){

            dialogBodyHeight = size.y - forcedArea;
            dialogBodyWidth = size.x - forcedArea;
        }

        // Equal margins on opposite sides centre the body: 720x1280 with a 700x1260 body gives 10
        // px each; 1080x1920 with an unclamped 800x1200 gives 140 px and 360 px.
        int margeWidth = (size.x - dialogBodyWidth) / 2;
        int margeHeight = (size.y - dialogBodyHeight) / 2;

        // View Resizing
        FrameLayout.LayoutParams physicsBodyLayout = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
        FrameLayout.LayoutParams physicsBaseLayout = (FrameLayout.LayoutParams) baseView.getLayoutParams();

        // Giving the background and the base the same margins keeps the two views on top of each
        // other.
        physicsBodyLayout.setMargins(margeWidth, margeHeight, margeWidth, margeHeight);
        physicsBaseLayout.setMargins(margeWidth, margeHeight, margeWidth, margeHeight);

        bodyView.setLayoutParams(physicsBodyLayout);
        baseView.setLayoutParams(physicsBaseLayout);
    }

    @Override
    protected void onResume() {
        // Dispatch is only requested when NFC is ready and the camera is closed, so tag reading
        // and QR scanning never run at the same time.
        super.onResume();

        // receive NFC while the camera is not active
        if (getNFCStatus(this) == NFC_STATUS_SUCCESS
                && !mQrConnection.isCameraActive()) {

            enableForegroundDispatch();
        }

        // onNewIntent is delivered while the activity is paused and onResume follows it, so a tag
        // stored there is processed here, once the activity is in front and able to show the
        // progress dialog.
        if (mIsExecuteStartNFCProcess){
            mIsExecuteStartNFCProcess = false;
            startNFCProcess(mNfcPayload);
        }
    }

    /**
     * Sends NDEF tags of the one MIME type below to this activity while it is in the foreground,
     * ahead of other apps.
     */
    private void enableForegroundDispatch() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        PendingIntent pending = createPendingIntent();
        IntentFilter[] ndeffilter = new IntentFilter[1];
        ndeffilter[0]= new IntentFilter();
        ndeffilter[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // addDataType declares a checked exception, so it has to be caught even for a fixed
            // literal.
            ndeffilter[0].addDataType("application/x-vnd.sharp.mfp-wireless-settings");
        }catch (IntentFilter.MalformedMimeTypeException e) {
        }
        // A null tech list means tags are matched by the intent filter alone.
        nfcAdapter.enableForegroundDispatch(this, pending, ndeffilter, null); // start getting NFC

        mIsReceiveNfc = true;
        Log.d("NfcConnectionDialog", "enableForegroundDispatch");
    }

    /**
     * Targets this same activity with SINGLE_TOP, so a tag arrives through onNewIntent instead of
     * starting a new instance.
     */
    private PendingIntent createPendingIntent(){
        Intent intent = new Intent(this, getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // From Android S a mutability flag is required; the intent has to be mutable because the
        // NFC service adds the tag extras to it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            return PendingIntent.getActivity(this, 0, intent, 0);
        }
    }

    @Override
    protected void onPause() {
        // Dispatch is turned off before super.onPause, because the platform requires foreground
        // dispatch to be disabled while the activity is still resumed.
        disableForegroundDispatch();
        super.onPause();
    }

    private void disableForegroundDispatch() {
        // The flag avoids a disable call when dispatch was never enabled, e.g. with NFC off or the
        // camera open.
        if (mIsReceiveNfc) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

            nfcAdapter.disableForegroundDispatch(this); // stop getting NFC
            mIsReceiveNfc = false;
            Log.d("NfcConnectionDialog", "disableForegroundDispatch");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("NfcConnectionDialog", "onNewIntent");

        // A connection already in progress blocks new tags until taskFinished clears the flag.
        if (mIsWifiConnect) {
            return;
        }

        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // A missing or empty message list leaves all state unchanged.
            if(messages == null || messages.length < 1){
                return;
            }

            // Only the first record of the first message is read; any later records or messages
            // are ignored.
            NdefMessage message = (NdefMessage)messages[0];
            NdefRecord[] records = message.getRecords();

            if(records == null || records.length < 1){
                return;
            }
            // The payload is kept in mNfcPayload until onResume, because the progress dialog
            // should not start while the activity is paused.
            NdefRecord record = records[0];

            // Get wifi auto connect parameter
            mIsExecuteStartNFCProcess = true;
            // get payload from records
            mNfcPayload = new String(record.getPayload());
            // Set together with the stored payload so no second tag is taken before onResume
            // starts the process.
            mIsWifiConnect = true;
        }
    }


    /**
     * <p>
     * Acts as a listener when User clicks on the button.
     * </p>
     */
    @Override
    public void onClick(View v) {
        // btnAlreadyConnected finishes with result code 0, the value of RESULT_CANCELED; ids
        // without a branch, such as the background, do nothing.
        int id = v.getId();
        if (id == R.id.btnAlreadyConnected) {
            setResult(0);
            finish();
        } else if (id == R.id.btnDialogCamera) {
            switchCameraStatus();
        }
    }
    /**
     * <p>
     * start NFC Procrss.
     * </p>
     */
    private void startNFCProcess(final String aPayload) {
        // Clears the fields of any earlier attempt; mMessage stays null only on success, and both
        // the result and the final dialog are chosen from it.
        mMessage = null;
        mWifiJsonParameter = null;
        StringBuilder aStringBuilder = new StringBuilder();
        aStringBuilder.append(getString(R.string.MSG_WAITING));

        // The turn-on-Wi-Fi line is added only when Wi-Fi is off at the start.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()){
            aStringBuilder.append("\n");
            aStringBuilder.append(getString(R.string.waiting_message_turn_on_wifi));
        }

        aStringBuilder.append("\n");
        aStringBuilder.append(getString(R.string.waiting_message_change_network));

        HashMap<String, String> keyValue = new HashMap<String, String>();
        keyValue.put("message", aStringBuilder.toString());

        // SDMProgressDialog runs doTask and then taskFinished; taskFinished decides by mMessage,
        // not by the boolean doTask returns.
        SDMProgressDialog.openDialog(this, keyValue,
                new SDMProgressDialog.Process() {
                    @Override
                    public boolean doTask(SDMProgressDialog.Tool tool) {

                        // if WifiAuto JsonParameter is valid, proceed to execute the connection process.
                        mWifiJsonParameter = WifiJsonUtil.parse(aPayload);

                        // null means the payload could not be parsed as the expected JSON.
                        if (mWifiJsonParameter == null) {
                            mMessage = getString(R.string.alert_message_invalid_nfcpayload);
                            return false;
                        }

                        // The payload parsed, but the parameter reports a non-empty error message.
                        if (mWifiJsonParameter.getErrorMessage().length() > 0) {
                            mMessage = getString(R.string.alert_add_message_failed_by_payload);
                            return false;
                        }

                        // WiFi Connect
                        if (!connectWiFiProcess(mWifiJsonParameter)){
                            // connectWiFiProcess has already written mMessage on each of its false
                            // returns.
                            return false;
                        }

                        // One-second pause so that NetworkManager, which watches the network
                        // state, can pick up the new Wi-Fi network before the device is queried.
                        try {
                            // Wait until the WiFi is connected to the NetworkManager is monitoring.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            //infinitessimal chance of failure, just continue
                        }


                        NetworkManager networkManager = NetworkManager.getInstance();
                        // Automatic switching of the default network is forced on only for the
                        // lookup; the saved value is restored in finally, even if the lookup
                        // throws.
                        boolean isAutoSwitchDefaultNetworkBackup = networkManager.isAutoSwitchDefaultNetwork();
                        if(!isAutoSwitchDefaultNetworkBackup) {
                            networkManager.setAutoSwitchDefaultNetwork(true);
                        }

                        try {
                            // set mfp IP address.
                            String mfpIpAddress = mWifiJsonParameter.getMfpParameter()
                                    .getIpAddress();
                            // from IP address, get printer device Mib.
                            mParcelablePrinterData = getParcelablePrinterData(mfpIpAddress);
                        } finally {

                            networkManager = NetworkManager.getInstance();
                            if (!isAutoSwitchDefaultNetworkBackup) {
                                networkManager.setAutoSwitchDefaultNetwork(false);
                            }

                        }

                        // A null result covers both an unknown host and a failed MIB query.
                        if (mParcelablePrinterData == null) {
                            mMessage = getString(R.string.alert_message_failed_get_mfpinfo);
                            mMessage += "\n" +getString(R.string.alert_add_message_failed_by_payload) ;
                            return false;
                        }

                        return true;
                    }

                    // Builds the activity result from what doTask stored; when mMessage is null,
                    // doTask reached its success return, which happens only after it set both
                    // mWifiJsonParameter and mParcelablePrinterData.
                    private void sendNFCResult() {
                        if(mMessage == null) {
                            Intent intent = getIntent();
                            // check the contains of aPayload's apInfo and alwaysAp
                            if ("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo()) &&
                                    "NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {

                                // The device is marked not always-on only when it serves its own
                                // access point (apInfo SELF) that is not kept up (alwaysAp NO);
                                // every other combination, missing fields included, counts as
                                // always-on.
                                mParcelablePrinterData.setIsAlwaysOn(false);
                            } else {
                                mParcelablePrinterData.setIsAlwaysOn(true);

                            }
                            intent.putExtra(EXTRA_RETURNTYPE, RETURNTYPE_PRINTERDATA);
                            intent.putExtra(EXTRA_PRINTERDATA, mParcelablePrinterData);
                            setResult(RESULT_OK, intent);
                        } else {

                            // Result code 0 is RESULT_CANCELED, so the caller sees a failure
                            // without data.
                            setResult(0);
                        }
                    }

                    @Override
                    public void taskFinished(SDMProgressDialog.Tool tool) {

                        // Success with the no-check flag returns at once; otherwise a message
                        // dialog shows the error or a completion text, and the result is set only
                        // when the user dismisses it.
                        if(mMessage == null && mIsNoCheckDialog) {
                            sendNFCResult();
                            finish();
                            // Clearing the flag lets onNewIntent accept tags again.
                            mIsWifiConnect = false;
                        } else {

                            // show the connect result message.
                            String messageData = mMessage;
                            if (messageData == null) {
                                messageData = getResources().getString(R.string.preview_connect_completed_message);
                            }

                            tool.messageDialog(messageData, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    sendNFCResult();
                                    finish();

                                    mIsWifiConnect = false;
                                }
                            });
                        }
                    }
                });
    }

    /**
     * <p>
     * Wi-Fi Connect Process
     * </p>
     */
    private boolean connectWiFiProcess(final WifiJsonParameter aWifiJsonParameter) {

        // Returns true when the network was joined; each false path first writes mMessage.
        // WifiConnectManager is created per call and released in finally whenever it was created.
        boolean ret = true;

        WifiConnectManager aWifiConnectManager = null;
        LogUtil.d(TAG, "connectWiFiProcess:Start");

        LogUtil.d(TAG, "connectWiFiProcess:Parameter.SSID:"+aWifiJsonParameter.getWifiParameter().getSsid());
        LogUtil.d(TAG, "connectWiFiProcess:Parameter.AuthType:"+aWifiJsonParameter.getWifiParameter().getAuthType());

        // These checks read the mWifiJsonParameter field, which startNFCProcess set to the same
        // object it passes in; for a device's own access point that is not kept up, the method
        // waits five seconds before touching Wi-Fi.
        if ("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo()) &&
                "NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {

            // wait 5 seconds
            Common.sleep(5000);
        }

        try {
            // WifiConnectManager Create
            aWifiConnectManager = new WifiConnectManager(this);
            // WifiConnectManager isEnabled
            boolean isEnabled = aWifiConnectManager.isEnabled();
            LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.isEnabled:"+ isEnabled);
            boolean isFail = false;
            // If Wi-Fi is off it is switched on first; if that fails, isFail skips the connect
            // step.
            if (!isEnabled){
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.setEnabledTrue:Start");
                // WifiConnectManager setEnabledTrue
                boolean result = aWifiConnectManager.setEnabledTrue();
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.setEnabledTrue:End:"+result);
                if (!result){
                    mMessage = getString(R.string.alert_message_failed_turn_on_wifi);
                    LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                    isFail = true;
                    ret = false;
                }
            }
            else {
                // With Wi-Fi already on and the same own-access-point condition, a network scan
                // runs; its result is only logged.
                if ("SELF".equals(mWifiJsonParameter.getWifiParameter().getApInfo()) &&
                        "NO".equals(mWifiJsonParameter.getWifiParameter().getAlwaysAp())) {

                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.scanNetwork:Start");
                    LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.scanNetwork:End:"
                            + aWifiConnectManager.scanNetwork());
                }
            }

            if (!isFail){
                String authTypeString = aWifiJsonParameter.getWifiParameter().getAuthType();
                // Auth codes handed to connectNetwork: WPA and WPA2 give 2, WPA3 gives 3 from
                // Android Q and 2 before it, WEP and NONE give 1, and any other string stays 0.
                int authType = 0;
                switch (authTypeString) {
                    case "WPA":
                    case "WPA2":
                        authType = 2;
                        break;
                    case "WPA3":
                        // before Android Q, WPA3 is connected like WPA
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            authType = 2;
                        } else {
                            authType = 3;
                        }
                        break;
                    case "WEP":
                    case "NONE":
                        authType = 1;
                        break;
                    default:
                        break;
                }

                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.connectNetwork:Start");

                int connectNetworkResult = aWifiConnectManager.connectNetwork(aWifiJsonParameter
                        .getWifiParameter().getSsid()
                        , aWifiJsonParameter.getWifiParameter().getPassword()
                        , authType);
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.connectNetwork:End:"+connectNetworkResult);
                // -2, -3, -1 and 2 are failures, each with its own message; -2 and -3 add the
                // payload hint line, -1 does not, and 2 appends the app name. Any other value,
                // such as 0 or 1, counts as connected.
                switch (connectNetworkResult) {
                    case -2:
                        mMessage = getString(R.string.alert_message_failed_add_networksetting);
                        mMessage += "\n" +getString(R.string.alert_add_message_failed_by_payload) ;
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        ret = false;
                        break;
                    case -3:
                        mMessage = getString(R.string.alert_message_failed_connect_network);
                        mMessage += "\n" + getString(R.string.alert_add_message_failed_by_payload);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        ret = false;
                        break;
                    case -1:
                        mMessage = getString(R.string.alert_message_failed_disconnect_network);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        ret = false;
                        break;
                    case 2:
                        mMessage = getString(R.string.alert_message_suggestions_error_app_disallowed);
                        mMessage += " " + getString(R.string.app_name);
                        LogUtil.w(TAG, "connectWiFiProcess:End Fail");
                        ret = false;
                        break;
                    default:
                        // connected
                        break;
                }
            }

        } catch (Exception e) {
            // The exception is logged and rethrown, so it leaves this method after finally has
            // released the manager.
            LogUtil.outputStackTrace(TAG, e);
            throw e;
        } finally {
            if (aWifiConnectManager != null) {
                LogUtil.d(TAG, "connectWiFiProcess:WifiConnectManager.postTerminate");
                aWifiConnectManager.postTerminate();
            }
        }

        if (ret){
            LogUtil.d(TAG, "connectWiFiProcess:End Success");
        }

        return ret;

    }

    /**
     * <p>
     * From IP address, get printer device Mib.
     * </p>
     */
    private ParcelablePrinterData getParcelablePrinterData(String aHostName) {
        // Resolves the host from the payload and asks GetMibManager about the first resolved
        // address, with the first search profile from preferences and the UI language; any
        // exception, an unknown host included, becomes null.
        try {
            // from IP address, get address.
            final InetAddress[] addresses = InetAddress.getAllByName(aHostName);
            // If Host name does not exist, return null.
            if (addresses == null || addresses.length == 0) {
                return null;
            }
            SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
            String lang = getString(R.string.lang);
            ProfileData profileData = new ProfileData(preferences, getString(R.string.profilesearch1st));
            GetMibManager getMibManager = new GetMibManager();
            return getMibManager.getMib(addresses[0], profileData, lang);
        } catch (Exception e) {
            Log.e("NFC", "getParcelablePrinterData() fail", e);
            return null;
        }
    }

    /**
     * Opens/closes photo.
     *
     */
    private void switchCameraStatus() {
        // Steps run in order: camera permission, then on Android Q and later Wi-Fi must be on, and
        // only then does the camera toggle; the permission result and the Wi-Fi panel return both
        // lead back to the toggle.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (getApplicationContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            requestCameraPermission();
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !wifiManager.isWifiEnabled()) {
            Intent intent = new Intent(android.provider.Settings.Panel.ACTION_WIFI);
            startActivityForResult(intent, WIFI_SETTING_QR_CODE_RETURN);
        } else {
            TextView description = findViewById(R.id.cameraText);
            View image = findViewById(R.id.dialogDisplayImage);
            // Opening the camera first disables NFC dispatch, so a tag cannot start the NFC flow
            // during a scan; closing it enables dispatch again when NFC is ready.
            if (!mQrConnection.isCameraActive()) {
                disableForegroundDispatch();

                mQrConnection.openWithActivity(this);
                image.setVisibility(View.INVISIBLE);
                description.setText(getResources().getString(R.string.dialog_button_nfc_finish_camera));
            } else {
                mQrConnection.closeCamera();
                image.setVisibility(View.VISIBLE);
                description.setText(getResources().getString(R.string.dialog_button_nfc_start_camera));
                if (getNFCStatus(this) == NFC_STATUS_SUCCESS) {
                    enableForegroundDispatch();
                }

            }

        }
    }

    private void requestCameraPermission() {
        String[] permission = {Manifest.permission.CAMERA};
        requestPermissions(permission, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == REQUEST_CAMERA) {
            // On grant, performs the same open or close toggle as switchCameraStatus, including
            // the switch of NFC dispatch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TextView description = findViewById(R.id.cameraText);
                View image = findViewById(R.id.dialogDisplayImage);
                if (!mQrConnection.isCameraActive()) {
                    disableForegroundDispatch();

                    mQrConnection.openWithActivity(this);
                    image.setVisibility(View.INVISIBLE);
                    description.setText(getResources()
                            .getString(R.string.dialog_button_nfc_finish_camera));
                } else {
                    mQrConnection.closeCamera();
                    image.setVisibility(View.VISIBLE);
                    description.setText(getResources()
                            .getString(R.string.dialog_button_nfc_start_camera));
                    if (getNFCStatus(this) == NFC_STATUS_SUCCESS) {
                        enableForegroundDispatch();
                    }
                }
            } else {
                // When the permission is denied and no rationale should be shown, as after a
                // "don't ask again" choice, the user is sent to this app's details page in system
                // settings, where the permission can be granted.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onQrConnected(QrConnection.QrConnectionResultData result) {

        // QrConnection reports here: success returns the printer data in the same extras as the
        // NFC path, anything else cancels, and the activity finishes in both cases.
        Intent intent = getIntent();
        if (result.isSuccess()) {
            intent.putExtra(EXTRA_RETURNTYPE, RETURNTYPE_PRINTERDATA);
            intent.putExtra(EXTRA_PRINTERDATA, result.getParcelablePrinterData());
            setResult(RESULT_OK, intent);
        }
        else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
    * OrientationEventListener class of NfcConnectionDialogActivity
    */
    static final class NfcConnectionOrientationListener extends OrientationEventListener {
        /**
         * Reference to the listener notified of orientation changes
         */
        WeakReference<QrConnection.CameraOrientationListener> mParent;

        /**
         * Holds the parent only weakly, so the sensor listener does not keep the activity alive.
         */
        NfcConnectionOrientationListener (Context context, QrConnection.CameraOrientationListener parent)
        {
            super(context);
            this.mParent = new WeakReference<QrConnection.CameraOrientationListener>(parent);
        }

        /**
         * Angles arrive often; ORIENTATION_UNKNOWN, reported while the device lies flat, and a
         * parent that is already gone are both dropped.
         */
        @Override
        public void onOrientationChanged (int orientation){
            //No process.
            if(mParent == null || mParent.get() == null ||
                    orientation == OrientationEventListener.ORIENTATION_UNKNOWN){
                return;
            }

            QrConnection.CameraOrientationListener parent = mParent.get();
            parent.onUpdateOrientation(orientation);
        }

    }

}

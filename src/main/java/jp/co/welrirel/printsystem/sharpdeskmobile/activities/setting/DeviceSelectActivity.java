/*
 * Lists the saved printers and lets the user add, edit or delete them: by network search, by
 * manual entry, by NFC or by opening the system Wi-Fi settings. A search starts an mDNS discovery
 * through NsdServiceHelper, and its onCompleted callback starts a background thread. That thread
 * runs removeDuplicate and then validateInetAddress, which queries every found address once per
 * SNMP community on a thread pool and fills printerDataList. Closing the progress dialog then
 * saves the collected printers and reports how many were added or updated. The static flags isStop
 * and isCancel are shared by the UI thread, the background thread and the dismiss handler. The
 * search must reset them before it starts.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.BroadcastInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SDMSnmpConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.GetMibManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mdns.GetMFPInfoThread;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mdns.NsdServiceHelper;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.mdns.PrinterInfoModel;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

/**
 * wlan 設定画面を表示する機能、
 * 印刷対象機器設定画面を表示する機能を有するActivity
 */
public class DeviceSelectActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
        , View.OnClickListener, NsdServiceHelper.MDNSChangeListener {

    // 複数削除画面ID
    private static final int MULTI_DELETE = 9000;
    // プロパティ画面ID
    private static final int DEVICE_PROPERTY = 9001;
    // 単発登録画面ID
    private static final int MANUAL_SETTING = 9999;
    // WIFI設定画面ID
    private static final int WIFI_SETTING = 9500;

    /**
     * Request code for the NFC registration screen; onActivityResult uses it to read the returned
     * printer and store it.
     */
    private static final int NFC_ADD = 9900;

    /**
     * Scroll state of the device list: the first visible row, where -1 means nothing to restore,
     * and that row's pixel offset from the top. Both are saved before leaving the screen and
     * reapplied by reloadDeviceList.
     */
    private int savedPosition = -1;
    private int savedPositionY = 0;
    private boolean beforeAutoSwitchDefaultNetwork = false;

    // ＳＮＭＰ Get リトライ回数
    private static final int GETMIB_RETRYCOUNT = 3;

    // ＭＩＢコマンド
    static final byte[] request = {0x30, 0x26, 0x02, 0x01, 0x00, 0x04,
            0x06, 0x70, 0x75, 0x62, 0x6c, 0x69, 0x63, (byte) 0xa0,
            0x19, 0x02, 0x01, 0x01, 0x02, 0x01, 0x00, 0x02, 0x01,
            0x00, 0x30, 0x0e, 0x30, 0x0c, 0x06, 0x08, 0x2b, 0x06,
            0x01, 0x02, 0x01, 0x01, 0x01, 0x00, 0x05, 0x00};

    //検索打ち切りフラグ
    private static boolean isStop = false;
    //検索実行中断フラグ
    private static boolean isCancel = false;

    /**
     * Printers found by the current search. It is replaced with a new empty list at the start of
     * every search and handed to each GetMFPInfoThread task. The dismiss handler writes it to the
     * stored profiles.
     */
    private ArrayList<PrinterData> printerDataList;
    /**
     * Static flag and counters, shared by every instance. snmpGet and validateInetAddress reset
     * the counters to zero, and the dismiss handler increments them while saving.
     */
    private static boolean isDeviceIpGetError = false;
    private static int savecount = 0;
    private static int addcount = 0;

    //検索中、ダイアログ表示
    private ProgressDialog progressDialog;
    /**
     * Background thread that runs duplicate removal and validation after discovery. It stays null
     * until onCompleted creates it, which lets the cancel button decide whether it has to wait for
     * the thread to end.
     */
    private Thread ipthread;
    private String resultMsg;

    private static final String TAG = DeviceSelectActivity.class.getSimpleName();
    /**
     * Created together, the first time a search starts. stopDiscovery clears the helper, so the
     * next search builds a new one.
     */
    private PrinterInfoModel printerInfoModel = null;
    private NsdServiceHelper nsdServiceHelper = null;
    /**
     * Pool that runs the per-address queries. The cancel button and validateInetAddress both shut
     * it down; the field is copied to a local before use because it can be cleared on another
     * thread.
     */
    private ExecutorService mfpInfoFromMDNS = null;
    /**
     * Error code reported by discovery when it found nothing. It is reset to -1 before each
     * search, and the dismiss handler picks the error message from it.
     */
    private int mDNSErrorCode = -1;
    /**
     * 画面初期表示時処理<br>
     * プリンタ情報一覧を表示する
     *
     * @param savedInstanceState Activityインスタンス保存用
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_select);
        setTitle(getString(R.string.devicelist_title));

        // イベントハンドラ登録
        findViewById(R.id.DeviceMenue1).setOnClickListener(this);
        findViewById(R.id.DeviceMenue5).setOnClickListener(this);
        findViewById(R.id.DeviceMenue2).setOnClickListener(this);
        findViewById(R.id.DeviceMenue3).setOnClickListener(this);
        findViewById(R.id.DeviceMenue4).setOnClickListener(this);

        // プロファイル情報を読込む
        SharedPreferences prefer = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
        // The profile decides whether the buttons show text labels or are drawn as blank 50-pixel
        // buttons.
        ProfileData prodata = new ProfileData(prefer,
                getString(R.string.profilesearch1st));

        if (prodata.getshowButtonName()) {
            // 画面のボタンに名前を描写
            ((Button) findViewById(R.id.DeviceMenue1)).setText(R.string.deviceselect_item1);
            // In the US region the NFC button is hidden in both layouts; onResume applies the same
            // region rule again.
            if (Common.isUSRegion()) {
                findViewById(R.id.DeviceMenue5).setVisibility(View.GONE);
            } else {
                ((Button) findViewById(R.id.DeviceMenue5)).setText(R.string.mfp_manage_add_select_by_nfc);
            }
            ((Button) findViewById(R.id.DeviceMenue2)).setText(R.string.deviceselect_item2);
            ((Button) findViewById(R.id.DeviceMenue3)).setText(R.string.deviceselect_item3);

            // The SSID is delivered through a callback. The Wi-Fi button is labelled when it
            // arrives, and the value is cached in Common.wifiSSIDName, where reloadDeviceList
            // reads it.
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Common.getSsid(wifiManager, this, wifiSSIDName -> {
                Common.wifiSSIDName = wifiSSIDName;

                // With no SSID, the label shows only whether Wi-Fi is connected or not.
                if (wifiSSIDName == null || wifiSSIDName.length() == 0) {
                    if (Common.checkWifiConnect(wifiManager)) {
                        ((Button) findViewById(R.id.DeviceMenue4)).setText(R.string.preview_print_ssid_connection);
                    } else {
                        ((Button) findViewById(R.id.DeviceMenue4)).setText(R.string.preview_print_ssid_noconnection);
                    }
                } else {
                    ((Button) findViewById(R.id.DeviceMenue4)).setText(wifiSSIDName);
                }
            });
        } else {
            ((Button) findViewById(R.id.DeviceMenue1)).setText("");
            ((Button) findViewById(R.id.DeviceMenue2)).setText("");
            ((Button) findViewById(R.id.DeviceMenue3)).setText("");
            ((Button) findViewById(R.id.DeviceMenue4)).setText("");
            ((Button) findViewById(R.id.DeviceMenue1)).setHeight(50);
            ((Button) findViewById(R.id.DeviceMenue2)).setHeight(50);
            ((Button) findViewById(R.id.DeviceMenue3)).setHeight(50);
            ((Button) findViewById(R.id.DeviceMenue4)).setHeight(50);
            // Same region rule for the label-less layout: the NFC button is either hidden or
            // blanked to the same height as the others.
            if (Common.isUSRegion()) {
                findViewById(R.id.DeviceMenue5).setVisibility(View.GONE);
            } else {
                ((Button) findViewById(R.id.DeviceMenue5)).setText("");
                ((Button) findViewById(R.id.DeviceMenue5)).setHeight(50);
            }
        }

        // Restores the scroll position saved by onSaveInstanceState, so the first load below
        // scrolls back to it.
        if (savedInstanceState != null) {
            // Save the Inner State of lv
            savedPosition = savedInstanceState.getInt("lvFirstVisiblePosition");
            savedPositionY = savedInstanceState.getInt("lvGetTop");
        }
        // Passing false keeps the list at savedPosition instead of jumping to the last row.
        reloadDeviceList(false);
    }

    /**
     * Listens for connectivity, Wi-Fi state and location-provider changes only while the screen is
     * visible; onStop removes the receiver.
     */
    @Override
    protected void onStart() {
        super.onStart();

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // WiFi設定
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            // GPS機能状態変更
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

            // Any exception from registering is only printed, so opening the screen never fails
            // because of the receiver.
            registerReceiver(wifiStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so the NFC button's visibility always follows the
        // current region setting.
        if (Common.isUSRegion()) {
            findViewById(R.id.DeviceMenue5).setVisibility(View.GONE);
        } else {
            findViewById(R.id.DeviceMenue5).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // unregisterReceiver throws if the receiver is not registered. Catching the exception
            // keeps onStop from crashing when registration in onStart failed.
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * リストボタン押下時の処理
     *
     * @param parent   そのビューが属しているAbsListView
     * @param view     クリックの起こったビュー
     * @param position リストにおけるビューの位置
     * @param id       クリック時のビューの行ID
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position
            , long id) {
        // Remembers the scroll position before leaving, so that reloadDeviceList can restore it
        // when the property screen returns.
        ListView lv = (ListView) findViewById(R.id.DevicelistView);
        savedPosition = lv.getFirstVisiblePosition();
        savedPositionY = getListViewTop(lv);

        // Stored printers start after the fixed header rows: one row in the US region and two rows
        // elsewhere. For example, outside the US position 3 opens stored printer 1. Clicks on a
        // header row open nothing.
        if (position >= 1 && Common.isUSRegion()) {
            Intent intent = new Intent(DeviceSelectActivity.this
                    , DeviceListPropertyActivity.class);

            intent.putExtra("PROPERTY", position - 1);
            startActivityForResult(intent, DEVICE_PROPERTY);
        } else if (position > 1) {
            // プロパティ画面へ遷移
            Intent intent = new Intent(DeviceSelectActivity.this
                    , DeviceListPropertyActivity.class);

            intent.putExtra("PROPERTY", position - 2);
            startActivityForResult(intent, DEVICE_PROPERTY);
        }
    }

    /**
     * 起動したActivityから処理が戻ってきた時の処理
     *
     * @param requestCode 呼び出し時のコード値
     * @param resultCode  返却コード値
     * @param data        戻したい情報
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode
            , final Intent data) {

        // 単発登録から復帰
        if (requestCode == MANUAL_SETTING) {
            // The list is reloaded in both cases; a save scrolls to the last row, where the new
            // printer appears.
            if (resultCode == RESULT_OK) {
                // 保存されていた場合一覧を再読み込み
                reloadDeviceList(true);
            } else {
                reloadDeviceList(false);
            }
        } else if (requestCode == NFC_ADD) { // NFCから復帰

            if (resultCode == RESULT_OK) {

                // The NFC screen returns the printer as a parcelable, which is converted to
                // PrinterData before it is matched against the stored profiles by id.
                ParcelablePrinterData parcelablePrinterData = data.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA);
                PrinterData printerData = parcelablePrinterData.toPrinterData();

                SharedPreferences prefer = getSharedPreferences("SharpdeskM",
                        Activity.MODE_PRIVATE);
                // getPrinterIndexForKey returns -1 when no stored profile has the id, which
                // selects adding over updating.
                PrinterDataManager printerDataManager = new PrinterDataManager(prefer);
                // 同じIDのプロファイルを取得
                int existIndex = printerDataManager.getPrinterIndexForKey(printerData.getId());
                //  同じ機器が登録されていない場合
                if (existIndex == -1) {
                    // プロファイルを追加
                    printerDataManager.add(prefer, printerData);
                } else {
                    // プロファイルを更新
                    PrinterData targetData = printerDataManager.getPrinterForIndex(existIndex);
                    // Only the address and the capability flags are copied onto the stored entry.
                    // Null name, location or remarks become empty strings, so the user's own text
                    // is kept.
                    targetData.setipAdd(printerData.getipAdd());
                    if (targetData.getName() == null) {
                        targetData.setName("");
                    }
                    if (targetData.getlocation() == null) {
                        targetData.setlocation("");
                    }
                    if (targetData.getremarks() == null) {
                        targetData.setremarks("");
                    }
                    // Unlike the search path, the always-on flag is copied as it is here, so it
                    // can also change from true to false.
                    targetData.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
                    targetData.setremoteScanPort(printerData.getremoteScanPort());
                    targetData.setisNovaLight(printerData.getIsNovaLight());
                    targetData.setisNetScan(printerData.getIsNetScan());
                    targetData.setisPrintRelease(printerData.getIsPrintRelease());
                    targetData.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());
                    targetData.setisAlwaysOn(printerData.getIsAlwaysOn());

                    //プロファイルを編集
                    printerDataManager.update(prefer, existIndex + 1, targetData);
                }

                // Outside the US, a printer that is not always-on triggers a notice before the
                // list reloads. The reload then selects the last row whether the entry was added
                // or updated.
                if (!printerData.getIsAlwaysOn() && !Common.isUSRegion()) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                    builder1.setMessage(R.string.mfp_manage_can_use_mfp_without_registration);
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(getString(R.string.ok_msg),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    reloadDeviceList(true);
                                }
                            });

                    builder1.create();
                    // The dialog cannot be dismissed by back or an outside touch, so the OK button
                    // is the only way to reach the reload.
                    builder1.show().setCanceledOnTouchOutside(false);
                } else {
                    // The list scrolls to the end only when a new profile was added, where
                    // existIndex is -1; an update keeps the saved scroll position.
                    reloadDeviceList(existIndex == -1);
                }
            } else {
                // Cancelled NFC registration reloads without moving the list.
                reloadDeviceList(false);
            }

        } else {
            // Returns from delete, property, Wi-Fi settings and every other screen reload the
            // list, because any of them may have changed the stored printers or the connection.
            reloadDeviceList(false);
        }
    }

    /**
     * 印刷対象一覧を読込む
     *
     * @param isLastIndex trueの場合、リストの最後の項目を選択する
     */
    private void reloadDeviceList(boolean isLastIndex) {
        // Rebuilds the adapter from storage on every call, so changes made by other screens or by
        // a search show up here.
        SharedPreferences prefer = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);

        PrinterDataManager printerDataManager = new PrinterDataManager(prefer);
        // wlanList holds the row labels and ipadrList the matching addresses. Both get the same
        // header rows, so index i in one array lines up with index i in the other.
        String[] modelNameArray = printerDataManager.getNameListInclude();
        String[] wlanList = {};
        String[] ipadrList = {};

        // The US region gets one header row. For example, 3 stored printers give arrays of length
        // 4, with printer k at index k+1.
        if (Common.isUSRegion()) {
            wlanList = new String[modelNameArray.length + 1];
            wlanList[0] = getString(R.string.mfp_manage_message_select_wifi_direct);
            for (int i = 1; i < wlanList.length; i++) {
                wlanList[i] = modelNameArray[i - 1];
            }

            // Header rows get an empty address, because they are not stored printers.
            String[] ipadr = printerDataManager.getIpaddressListInclude();
            ipadrList = new String[ipadr.length + 1];
            ipadrList[0] = "";
            for (int i = 1; i < ipadrList.length; i++) {
                ipadrList[i] = ipadr[i - 1];
            }
        } else {
            // Other regions get two header rows. For example, 3 stored printers give arrays of
            // length 5, with printer k at index k+2, which matches the position - 2 used in
            // onItemClick.
            wlanList = new String[modelNameArray.length + 2];
            wlanList[0] = getString(R.string.mfp_manage_message_always_select);
            wlanList[1] = getString(R.string.mfp_manage_message_select_wifi_direct);
            for (int i = 2; i < wlanList.length; i++) {
                wlanList[i] = modelNameArray[i - 2];
            }

            // Same two-row offset for the address array.
            String[] ipadr = printerDataManager.getIpaddressListInclude();
            ipadrList = new String[ipadr.length + 2];
            ipadrList[0] = "";
            ipadrList[1] = "";
            for (int i = 2; i < ipadrList.length; i++) {
                ipadrList[i] = ipadr[i - 2];
            }
        }

        // The Wi-Fi button label is refreshed from the cached SSID, but only when labels are
        // shown; the label-less layout keeps its blank buttons.
        ProfileData prof = new ProfileData(prefer, getString(R.string.profilesearch1st));
        // ボタン表示の設定から文字列を取得
        String connectSsid = Common.wifiSSIDName;
        final WifiManager wifiManager =
                (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (prof.getshowButtonName()) {
            if (connectSsid == null || connectSsid.length() == 0) {
                //無線接続状態を表す文字列を設定
                if (Common.checkWifiConnect(wifiManager)) {
                    ((Button) findViewById(R.id.DeviceMenue4))
                            .setText(R.string.preview_print_ssid_connection);
                } else {
                    ((Button) findViewById(R.id.DeviceMenue4))
                            .setText(R.string.preview_print_ssid_noconnection);
                }
            } else {
                //無線接続状態を表すSSID名
                ((Button) findViewById(R.id.DeviceMenue4)).setText(connectSsid);
            }
        }

        ListView lv = (ListView) findViewById(R.id.DevicelistView);
        String wifiSSIDName = null;
        // The adapter receives the SSID only when auto-select is on in the profile; otherwise it
        // receives null.
        boolean isAutoSelect = prefer.getBoolean("profile_isMfpAutoSelect", false);
        if (isAutoSelect) {
            wifiSSIDName = connectSsid;
        }
        // A new adapter is built on every reload instead of updating the old one.
        DeviceSelectListView dslv = new DeviceSelectListView(DeviceSelectActivity.this
                , wlanList, ipadrList, prefer, wifiSSIDName);

        lv.setAdapter(dslv);
        lv.setOnItemClickListener(this);

        // onContentChanged is called again after the adapter is set, even though the layout itself
        // did not change.
        onContentChanged();

        // After an addition, the selection jumps to the last row, and that position becomes the
        // new saved scroll state.
        if (isLastIndex) {
            int count = lv.getCount();
            if (count > 0) {
                // count is at least 1 here, so the index is never negative.
                lv.setSelection(count - 1);

                savedPosition = lv.getFirstVisiblePosition();
                savedPositionY = getListViewTop(lv);
            }
        } else if (savedPosition >= 0) {
            // Restores both the row and its pixel offset. savedPosition stays -1 until something
            // records a position, and in that case the list keeps its default top position.
            lv.setSelectionFromTop(savedPosition, savedPositionY);
        }
    }

    /* (非 Javadoc)
     * メソッドのオーバーライド
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        // Captures the current scroll position just before the state is saved, under the keys that
        // onCreate reads back.
        final ListView lv = (ListView) findViewById(R.id.DevicelistView);
        savedPosition = lv.getFirstVisiblePosition();
        savedPositionY = getListViewTop(lv);

        savedInstanceState.putInt("lvFirstVisiblePosition", savedPosition);
        savedInstanceState.putInt("lvGetTop", savedPositionY);
    }

    /**
     * Builds the request bytes for one community string. It writes seven prefix bytes, then the
     * community bytes, then the 27 bytes of tmpRequest. For "public" (6 bytes) the second byte is
     * 0x20 + 6 = 0x26, the seventh is 6, and the total length is 7 + 6 + 27 = 40.
     */
    private byte[] getRequestData(String community) {

        byte[] tmpRequest = {(byte) 0xa0,
                (byte) 0x19, (byte) 0x02, (byte) 0x01, (byte) 0x01, (byte) 0x02,
                (byte) 0x01, (byte) 0x00, (byte) 0x02, (byte) 0x01, (byte) 0x00,
                (byte) 0x30, (byte) 0x0e, (byte) 0x30, (byte) 0x0c, (byte) 0x06,
                (byte) 0x08, (byte) 0x2b, (byte) 0x06, (byte) 0x01, (byte) 0x02,
                (byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x05,
                (byte) 0x00};

        // A growable list is used because the length depends on the community, and it is copied
        // into a plain array at the end.
        ArrayList<Byte> tmp = new ArrayList<Byte>();
        tmp.add(Byte.valueOf((byte) 0x30));
        // The second byte grows with the community length. getBytes uses the platform charset, so
        // the count is in bytes, not characters.
        tmp.add(Byte.valueOf((byte) (0x20 + community.getBytes().length)));
        tmp.add(Byte.valueOf((byte) 0x02));
        tmp.add(Byte.valueOf((byte) 0x01));
        tmp.add(Byte.valueOf((byte) 0x01));
        tmp.add(Byte.valueOf((byte) 0x04));
        tmp.add(Byte.valueOf((byte) community.getBytes().length));
        for (byte communityByte : community.getBytes()) {
            tmp.add(Byte.valueOf(communityByte));
        }
        // All 27 bytes of tmpRequest are copied unchanged after the community.
        for (int i = 0; i < 27; i++) {
            tmp.add(Byte.valueOf(tmpRequest[i]));
        }
        byte[] ret = new byte[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            ret[i] = tmp.get(i);
        }
        return ret;
    }

    /**
     * 自動的にSNMP GETでプリンタを検索する
     */
    private void snmpGet() {

        //SNMPリクエストデータ
        byte[] builtRequest;
        //コマンドコミュニティ
        String community;

        // Profile settings supply both the communities to try and the auto-naming option passed to
        // getMib.
        SharedPreferences prefer = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
        //プロファイル設定値を取得
        ProfileData prodata = new ProfileData(prefer,
                getString(R.string.profilesearch1st));

        //publicかprivateかに基づいてコミュニティを分割
        List<String> communityList = new ArrayList<String>();
        // Builds the community list: "public" first when public search is enabled, then each
        // non-empty line of the custom community text. A line equal to "public" is skipped if it
        // is already present. For example, with public search on, "public\nabc\n\nxyz" gives
        // public, abc and xyz.
        if (prodata.getisSearchPublic()) {
            //public検索が有効の場合
            communityList.add("public");
        }
        if (0 < prodata.getcommunityString().length()) {

            //コミュニティが入力されている場合
            String community2 = prodata.getcommunityString();
            //書式はひとかたまりを改行コードで区切る
            String[] commArray = community2.split("\n", -1);
            // split with limit -1 keeps empty trailing pieces, and the length check below drops
            // them together with the empty lines in between.
            for (String commTmp : commArray) {
                //長さがゼロなら読み飛ばす
                if (0 >= commTmp.length()) {
                    continue;
                }
                //public重複を排除
                if ((prodata.getisSearchPublic()
                        && "public".equals(commTmp))) {
                    continue;
                }
                communityList.add(commTmp);
            }
        }

        // The counters are reset at the start of every search, before any saving.
        savecount = 0;
        addcount = 0;

        // Each community gets its own broadcast round and then its own per-address queries.
        for (int i = 0; i < communityList.size(); i++) {
            community = communityList.get(i);

            // ＭＩＢコマンド生成
            List<InetAddress> list = new ArrayList<InetAddress>();

            // The request is rebuilt for each community, because the bytes embed the community
            // string.
            builtRequest = getRequestData(community);

            MulticastSocket multicastSocket = null;
            try {

                // Without broadcast information the search is marked both cancelled and failed to
                // get an IP address, and the method stops for all communities.
                BroadcastInfo bci = Common.getBroadcastInfo();
                // Check IP acquisition result
                if (bci == null) {
                    // IP address get error
                    isCancel = true;
                    isDeviceIpGetError = true;
                    return;
                }

                // A null broadcast address skips the network step for this community, so list
                // stays empty.
                InetAddress sendBi = bci.getBroadcastAddress();
                if (sendBi != null) {

                    // One socket sends the broadcast and collects every reply to it.
                    multicastSocket = new MulticastSocket();
                    InetSocketAddress isa = new InetSocketAddress(
                            bci.getBroadcastAddress(), SDMSnmpConstants.SNMP_PORT);

                    // UDP Packet Generate
                    DatagramPacket sendPacket = new DatagramPacket(
                            builtRequest, 0, builtRequest.length, isa);

                    // Broadcast must be enabled before sending to a broadcast address.
                    multicastSocket.setBroadcast(true);
                    multicastSocket.send(sendPacket);
                    byte[] recvData = new byte[1024];
                    DatagramPacket recvPacket = new DatagramPacket(recvData,
                            1024);
                    // Each receive waits at most 2000 ms. isStop is false during a search, so the
                    // loop normally ends when receive throws a timeout, which the catch below
                    // handles.
                    multicastSocket.setSoTimeout(2000);
                    System.err.println("wait responce");

                    // Only the sender addresses are kept. recvPacket is reused, so the reply
                    // contents are overwritten each time.
                    do {
                        multicastSocket.receive(recvPacket);
                        list.add(recvPacket.getAddress());
                    } while (!isStop);

                    multicastSocket.close();

                }
            } catch (RuntimeException e) {
                // Runtime exceptions close the socket and are rethrown. Checked exceptions,
                // including the receive timeout, close it and let processing continue with the
                // addresses collected so far.
                if (multicastSocket != null) {
                    multicastSocket.close();
                    multicastSocket = null;
                }
                throw e;
            } catch (Exception e) {
                if (multicastSocket != null) {
                    multicastSocket.close();
                    multicastSocket = null;
                }
            }

            // A cancel during the receive phase ends the loop over communities.
            if (isStop) {
                break;
            }

            try {
                // Each responding address is queried in turn, and isStop is checked before every
                // query so a cancel can cut the loop short.
                for (InetAddress inetAddress : list) {

                    if (isStop) {
                        return;
                    }

                    GetMibManager gMib = new GetMibManager();
                    ParcelablePrinterData pParcelablePrinterData = null;
                    // getMib returns null for an address that gives no usable printer data, and
                    // such addresses are skipped.
                    pParcelablePrinterData = gMib.getMib(inetAddress, community, prodata.getautoAddName(), true, getString(R.string.lang));

                    if (pParcelablePrinterData != null) {
                        PrinterData printerData = pParcelablePrinterData.toPrinterData();

                        PrinterData targetData = null;
                        // Looks for an earlier result with the same id, for example the same
                        // printer answering under another community.
                        for (PrinterData registered : printerDataList) {
                            if (printerData.getId().equals(registered.getId())) {
                                targetData = registered;
                                break;
                            }
                        }
                        if (targetData != null) {
                            // An existing entry is replaced only when the new reply came from an
                            // IPv4 address; a non-IPv4 reply for a known id is dropped.
                            if (inetAddress instanceof Inet4Address) {
                                printerDataList.remove(targetData);
                                printerDataList.add(printerData);
                            }
                        } else {
                            // A printer id not seen before in this search is added.
                            printerDataList.add(printerData);
                        }
                    }
                }

                // After the last community has been processed, isStop is set so that anything
                // still running stops.
                boolean isLastIndex = (i == (communityList.size() - 1));
                if (isLastIndex) {
                    isStop = true;
                }

            } catch (Exception e) {

            }
        }
    }


    /* (非 Javadoc)
     * メソッドのオーバーライド
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // All five menu buttons are made unclickable while the click is handled and handed back to
        // Common to be enabled again, which guards against double taps starting two actions.
        List<View> mViewList = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.DeviceMenue1, R.id.DeviceMenue2, R.id.DeviceMenue3, R.id.DeviceMenue4, R.id.DeviceMenue5});
        onClickDetail(view);
        Common.setClickableTrueDelay(mViewList);
    }

    private void onClickDetail(View view) {

        // The list view is looked up here so each branch can record the scroll position before
        // leaving the screen.
        ListView lview = (ListView) findViewById(R.id.DevicelistView);

        switch (view.getId()) {
            case R.id.DeviceMenue1:  // ① 機器を自動検索する
                //検索打ち切りフラグ初期化
                isStop = false;

                //検索実行中断フラグ初期化
                isCancel = false;

                //デバイスIP取得エラーフラグ初期化
                isDeviceIpGetError = false;

                //検索デバイスリスト初期化
                printerDataList = null;
                // The old result list is discarded before each search, so results never carry over
                // from an earlier search.
                printerDataList = new ArrayList<PrinterData>();

                // ネットワークに接続できるか判定し、できない場合
                final WifiManager wifiManager =
                        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Without a Wi-Fi connection only an error is shown; no dialog opens and no
                // discovery starts.
                if (!Common.checkConnectWifi(wifiManager)) {
                    //ネットワークエラーを通知する
                    Common.showSimpleAlertDialog(R.string.MSG_NETWORK_ERR,
                            DeviceSelectActivity.this);
                    break;
                }

                // 検索中ダイアログを生成する
                progressDialog = new ProgressDialog(this);
                // The progress dialog can be closed only by its Cancel button or by code, so the
                // dismiss handler below runs exactly when the search ends or is cancelled.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.MSG_SEARCH_DOING));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                //ダイアログ中断時の動作
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(R.string.cancel_msg),
                        new DialogInterface.OnClickListener() {
                            // Cancel marks the search both stopped and cancelled, so the dismiss
                            // handler saves nothing. It also stops discovery and the query pool.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //検索打ち切りフラグを設定
                                isStop = true;

                                //検索実行中断フラグを設定
                                isCancel = true;
                                // The pool field is copied to a local first, because the
                                // background thread can set it to null at any time.
                                stopDiscovery();
                                ExecutorService pool = mfpInfoFromMDNS;
                                if (pool != null) {
                                    pool.shutdown();
                                }
                                // If the validation thread has started, a separate waiting dialog
                                // is shown until it finishes, and that thread dismisses the
                                // progress dialog itself. Otherwise the progress dialog is
                                // dismissed here.
                                if (ipthread != null) {
                                    showWaitingDialog();
                                } else {
                                    progressDialog.dismiss();
                                }
                            }
                        });

                //ダイアログ終了時に検索結果を保存し、結果を通知する処理
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs whenever the progress dialog closes: after a finished search, after an
                    // empty discovery, or after a cancel.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A normal finish saves every collected printer. New ids are added. Known
                        // ids get their address and capability flags updated, and null text fields
                        // become empty strings.
                        if (!isCancel) {
                            // 検索結果を保存する
                            for (PrinterData data : printerDataList) {

                                // Preferences and the manager are re-read for each printer, so
                                // every index lookup sees the profiles already saved in this loop.
                                SharedPreferences prefer = getSharedPreferences("SharpdeskM",
                                        Activity.MODE_PRIVATE);
                                PrinterDataManager printerDataManager = new PrinterDataManager(prefer);
                                // 同じIDのプロファイルを取得
                                int existIndex = printerDataManager.getPrinterIndexForKey(data.getId());
                                //  同じ機器が登録されていない場合
                                if (-1 == existIndex) {
                                    // プロファイルを追加
                                    printerDataManager.add(prefer, data);
                                    // addcount counts new profiles; savecount, below, counts every
                                    // printer written.
                                    addcount++;

                                } else {
                                    // プロファイルを更新
                                    PrinterData targetData = printerDataManager.getPrinterForIndex(existIndex);
                                    // The stored address and capability flags are replaced with
                                    // the values found by the search.
                                    targetData.setipAdd(data.getipAdd());
                                    if (targetData.getName() == null) {
                                        targetData.setName("");
                                    }
                                    if (targetData.getlocation() == null) {
                                        targetData.setlocation("");
                                    }
                                    if (targetData.getremarks() == null) {
                                        targetData.setremarks("");
                                    }
                                    targetData.setisCapableRemoteScan(data.getIsCapableRemoteScan());
                                    targetData.setremoteScanPort(data.getremoteScanPort());
                                    targetData.setisNovaLight(data.getIsNovaLight());
                                    targetData.setisNetScan(data.getIsNetScan());
                                    targetData.setisPrintRelease(data.getIsPrintRelease());
                                    targetData.setisPrintReleaseDataReceive(data.getIsPrintReleaseDataReceive());
                                    // The always-on flag is only ever raised here: a false-to-true
                                    // change counts as an addition, and true is never cleared by a
                                    // search.
                                    if (!targetData.getIsAlwaysOn() && data.getIsAlwaysOn()) {
                                        targetData.setisAlwaysOn(data.getIsAlwaysOn());
                                        addcount++;
                                    }
                                    // The same offset of one as in the NFC path is applied to the
                                    // index before it is passed to update.
                                    existIndex++;
                                    //プロファイルを編集
                                    printerDataManager.update(prefer, existIndex, targetData);
                                }
                                // savecount counts every printer written, whether it was added or
                                // updated.
                                savecount++;
                            }

                            // Three outcomes: at least one addition reports the added count,
                            // updates alone report an update, and nothing found reports that
                            // nothing was found. For example, 3 found printers where 1 is new and
                            // 2 were already stored gives savecount 3, addcount 1 and the
                            // completion message with 1.
                            if (savecount > 0 && addcount > 0) {
                                // 1件以上追加された場合
                                savedPosition = lview.getFirstVisiblePosition();
                                savedPositionY = getListViewTop(lview);
                                reloadDeviceList(false);
                                resultMsg = String.format(
                                        getString(R.string.MSG_SEARCH_COMPLETE), addcount);

                            } else if (savecount > 0 && addcount <= 0) {
                                // 1件以上更新されたが追加なしの場合
                                savedPosition = lview.getFirstVisiblePosition();
                                savedPositionY = getListViewTop(lview);
                                reloadDeviceList(false);
                                resultMsg = getString(R.string.MSG_SEARCH_COMPLETE_UPDATEONLY);

                            } else {
                                // 更新されなかった場合
                                resultMsg = getString(R.string.MSG_SEARCH_NOTHING);
                            }

                            //検索結果ダイアログを表示
                            Common.showSimpleAlertDialog(resultMsg, DeviceSelectActivity.this);

                        } else {
                            // 検索失敗または取消
                            if (mDNSErrorCode == 0 || mDNSErrorCode == 6) {
                                // After a cancel or a failed discovery, the message depends on the
                                // stored error code. Codes 0 and 6 share one message, and 3 and 4
                                // each have their own. Any other code, including -1 after a user
                                // cancel, shows nothing.
                                Common.showSimpleAlertDialog(getString(R.string.nsd_internal_error),
                                        DeviceSelectActivity.this);
                            } else if (mDNSErrorCode == 3) {
                                Common.showSimpleAlertDialog(getString(R.string.nsd_already_active_error),
                                        DeviceSelectActivity.this);
                            } else if (mDNSErrorCode == 4) {
                                Common.showSimpleAlertDialog(getString(R.string.nsd_maximum_limit_error),
                                        DeviceSelectActivity.this);
                            }
                        }
                    }
                });
                // The dialog is shown before discovery starts, so its handlers are in place when
                // onCompleted arrives.
                progressDialog.show();

                // ipthread is cleared so that a cancel before onCompleted dismisses the dialog
                // directly instead of waiting on a thread from an earlier search.
                ipthread = null;

                mDNSErrorCode = -1;
                // mDNSによる機器検索を開始する
                if (nsdServiceHelper == null) {
                    // The helper is created on demand. Its completion callback is this activity's
                    // onCompleted.
                    printerInfoModel = new PrinterInfoModel();
                    nsdServiceHelper = new NsdServiceHelper(printerInfoModel);
                    nsdServiceHelper.setDiscoverUpdate(this);
                }

                // The search continues asynchronously; this handler returns while the progress
                // dialog stays open.
                nsdServiceHelper.startDiscovery();
                break;

            case R.id.DeviceMenue2:  // ② 単発でのプリンタ登録
                // プロパティ画面へ遷移
                savedPosition = lview.getFirstVisiblePosition();
                // Saves the scroll position before opening the property screen with no printer
                // index, which enters a new printer by hand.
                savedPositionY = getListViewTop(lview);
                // RESULT_OK from this screen makes onActivityResult scroll to the new last row.
                startActivityForResult(new Intent(DeviceSelectActivity.this
                        , DeviceListPropertyActivity.class), MANUAL_SETTING);
                break;

            case R.id.DeviceMenue3:  // ③ 登録されたプリンタの削除
                // プリンタ削除処理を行うためにActivityを生成します
                savedPosition = lview.getFirstVisiblePosition();
                savedPositionY = getListViewTop(lview);
                // The delete screen's result is handled by the general branch of onActivityResult,
                // which reloads the list in place.
                startActivityForResult(new Intent(DeviceSelectActivity.this
                        , DeleteDeviceActivity.class), MULTI_DELETE);
                break;

            case R.id.DeviceMenue4: //WIFI設定画面を表示
                // Opens the system Wi-Fi settings; the reload on return and the receiver keep the
                // SSID label current.
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), WIFI_SETTING);
                break;

            case R.id.DeviceMenue5: //NFCで機器を追加
                // Saves the scroll position before handing off to the NFC screen.
                savedPosition = lview.getFirstVisiblePosition();
                savedPositionY = getListViewTop(lview);

                Intent intent = new Intent(DeviceSelectActivity.this
                        , NfcConnectionDialogActivity.class);
                // The two mode flags are combined with a bitwise OR into one extra for the NFC
                // screen.
                int mode = NfcConnectionDialogActivity.MENUSELECT_WIFICONNECT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                intent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, mode);
                startActivityForResult(intent, NFC_ADD);
                break;
        }
    }

    /** wifi接続変更を受け取るレシーバ */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        // Every broadcast that arrives caches a new SSID and reloads the list, which also relabels
        // the Wi-Fi button.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check skips the update when the Wi-Fi button is not in the current layout.
            Button button = (Button) findViewById(R.id.DeviceMenue4);

            if (button != null) {
                final WifiManager wifiManager =
                        (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // 「WIFI状態変更」が引っかかた場合
                if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // A Wi-Fi state broadcast with no state extra falls back to UNKNOWN and is
                    // ignored.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN);

                    // WIFI状態が不明でない場合
                    if (wifiState != WifiManager.WIFI_STATE_UNKNOWN) {
                        // The reload runs inside the callback, after the new SSID has been cached.
                        Common.getSsid(wifiManager, DeviceSelectActivity.this, wifiSSIDName -> {
                            Common.wifiSSIDName = wifiSSIDName;
                            reloadDeviceList(false);
                        });
                    }
                }
                // 「ネットワーク接続変更」などが引っかかった場合
                else {
                    // WIFIがON/OFFに関わらずwifi状態をチェックする
                    Common.getSsid(wifiManager, DeviceSelectActivity.this, wifiSSIDName -> {
                        // Connectivity and location-provider changes refresh the SSID whether
                        // Wi-Fi is on or off.
                        Common.wifiSSIDName = wifiSSIDName;
                        reloadDeviceList(false);
                    });
                }
            }
        }
    };

    /**
     * ListViewの表示位置取得
     *
     * @param lv 対象ListVIew
     * @return ListViewの表示位置
     */
    private int getListViewTop(ListView lv) {
        // Returns the pixel top of the first visible child, or 0 for an empty list; together with
        // getFirstVisiblePosition it feeds setSelectionFromTop.
        int top = 0;
        // Child 0 is the first visible row, not item 0 of the adapter, and its top can be negative
        // when the row is partly scrolled off.
        if (lv.getChildCount() > 0) {
            View v = lv.getChildAt(0);
            top = v.getTop();
        }
        return top;
    }

    /**
     * Create menu
     *
     * @param menu  menu
     * @return {@code true} if used
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * Prepare menu
     *
     * @param menu  menu
     * @return {@code true} if used
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Also returns false, so the options menu is not shown here either.
        return false;
    }

    /**
     * 検索スレッドの終了を待つダイアログを表示する
     */
    private void showWaitingDialog() {
        // Stands in for the progress dialog after a cancel, until the validation thread has
        // finished.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(getString(R.string.MSG_WAITING));
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);

        //ダイアログ中断時の動作
        pd.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // no operation for waiting
                    }
                });
        // The dialog must be shown before getButton can return its button, so the button is hidden
        // only after show.
        pd.show();
        // The Cancel button exists but is invisible, so this waiting step cannot be interrupted.
        pd.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);

        // Waits on a separate thread, so the UI thread is never blocked by join.
        Runnable action = () -> {
            try {
                // An interrupt only ends the wait early; the dialog is dismissed either way.
                ipthread.join();
            } catch (InterruptedException e) {
            }
            pd.dismiss();
        };

        // The validation thread dismisses the progress dialog when it ends, which runs the dismiss
        // handler, and then this dialog closes too.
        new Thread(action).start();
    }

    /**
     * Receives the discovery result from NsdServiceHelper. Discovery is stopped in every case, and
     * nothing else happens if the user has already cancelled.
     */
    @Override
    public void onCompleted(final List<InetAddress> inetAddressList, int errorCode) {

        LogUtil.d(TAG, "onCompleted, errorCode:" + errorCode);
        // Discovery is stopped and the helper released before the result is handled.
        stopDiscovery();

        if (!isCancel) {

            // An empty result with an error code of 0 or more is treated as a failure. The code is
            // stored and the dialog closed, so the dismiss handler shows the matching error. For
            // example, an empty list with code 3 shows the already-active message.
            if (inetAddressList.size() == 0 && errorCode > -1) {
                isCancel = true;
                mDNSErrorCode = errorCode;
                progressDialog.dismiss();
            }

            // The background thread is started even after a failure; in that case it gets an empty
            // list, so validateInetAddress submits nothing.
            Runnable action = () -> {
                try {
                    // Duplicates are removed first, so each address is queried once per community.
                    List<InetAddress> tmpInetAddressList = removeDuplicate(inetAddressList);
                    validateInetAddress(tmpInetAddressList);

                    // isStop is set after validation so no further tasks start. It is set only
                    // when no exception was thrown.
                    isStop = true;
                } catch (Exception e) {
                    LogUtil.e(TAG, "onCompleted, exception :" + e.getMessage());
                }

                // Dismissing from this thread triggers the save-and-report step in the dismiss
                // handler.
                progressDialog.dismiss();
            };
            // The thread is stored in the field so that a cancel can wait for it through
            // showWaitingDialog.
            ipthread = new Thread(action);
            ipthread.start();
        }
    }

    /**
     * Safe to call more than once: after the first call the helper is null, and later calls do
     * nothing.
     */
    private void stopDiscovery() {
        if (nsdServiceHelper != null) {
            nsdServiceHelper.stopDiscovery();
            nsdServiceHelper = null;
        }
    }

    /**
     * Keeps the first address for each distinct host address string and preserves the order. For
     * example, the list A, B, A becomes A, B.
     */
    private List<InetAddress> removeDuplicate(List<InetAddress> inetAddressList) {
        Set<String> setReviewer = new HashSet<String>();
        List<InetAddress> listUniqueTerms
                = new ArrayList<InetAddress>();
        for (InetAddress inetAddress : inetAddressList) {
            // Addresses are compared by their text form, not by the InetAddress objects.
            String host = inetAddress.getHostAddress();
            if (!setReviewer.contains(host)) {
                setReviewer.add(host);
                listUniqueTerms.add(inetAddress);
            }

        }
        return listUniqueTerms;
    }

    /**
     * Queries every address once per community on a bounded pool and blocks until all tasks have
     * finished; the tasks write into printerDataList.
     */
    private void validateInetAddress(List<InetAddress> inetAddressList) {
        SharedPreferences prefer = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
        //プロファイル設定値を取得
        ProfileData prodata = new ProfileData(prefer,
                getString(R.string.profilesearch1st));

        //publicかprivateかに基づいてコミュニティを分割
        List<String> communityList = new ArrayList<String>();
        // Builds the same community list as snmpGet: "public" if enabled, then the non-empty
        // custom lines without a second "public".
        if (prodata.getisSearchPublic()) {
            //public検索が有効の場合
            communityList.add("public");
        }
        if (0 < prodata.getcommunityString().length()) {
            //コミュニティが入力されている場合
            String community2 = prodata.getcommunityString();
            //書式はひとかたまりを改行コードで区切る
            String[] commArray = community2.split("\n", -1);
            // Empty lines, including the trailing ones kept by split with -1, are skipped.
            for (String commTmp : commArray) {
                //長さがゼロなら読み飛ばす
                if (0 >= commTmp.length()) {
                    continue;
                }
                //public重複を排除
                if ((prodata.getisSearchPublic()
                        && "public".equals(commTmp))) {
                    continue;
                }
                communityList.add(commTmp);
            }
        }
        // Counters are reset here as well, before any result is saved.
        savecount = 0;
        addcount = 0;

        // One task is created for each pair of address and community.
        int communityListSize = communityList.size();
        int sizeofIA = inetAddressList.size();
        if (sizeofIA > 0) {
            // The pool gets one thread per task, capped at 20. For example, 8 addresses and 3
            // communities give 24 tasks but only 20 threads; the remaining 4 wait in the queue.
            int totalThreadSize = sizeofIA * communityListSize;
            totalThreadSize = totalThreadSize > 20 ? 20 : totalThreadSize;
            LogUtil.d(TAG, "validateInetAddress, totalThreadSize:" + totalThreadSize);
            // The pool is stored in the field so that the cancel button can shut it down while
            // tasks run.
            mfpInfoFromMDNS = Executors.newFixedThreadPool(totalThreadSize);

            List<Future<?>> taskList = new ArrayList<Future<?>>();
            // Tasks are queued community by community, with every address queued under each
            // community.
            for (int i = 0; i < communityList.size(); i++) {
                String community = communityList.get(i);
                try {
                    for (InetAddress inetAddress : inetAddressList) {
                        // A cancel during submission stops queuing further tasks. The pool is
                        // shut down here before returning.
                        if (isStop) {
                            // shutdownNow also tries to interrupt tasks that are already running.
                            mfpInfoFromMDNS.shutdownNow();
                            mfpInfoFromMDNS = null;
                            return;
                        }

                        // Every task receives the same printerDataList, so results from all pairs
                        // collect in one shared list.
                        Future<?> task = mfpInfoFromMDNS.submit(new GetMFPInfoThread(inetAddress,
                                community, prodata.getautoAddName(), getString(R.string.lang), printerDataList));
                        taskList.add(task);
                    }


                } catch (Exception e) {
                    LogUtil.e(TAG, "validateInetAddress, exception 1:" + e.getMessage());
                }
            }
            // Waits on the futures in order. The first exception, such as a cancellation, ends the
            // wait for the rest.
            try {
                LogUtil.d(TAG, "validateInetAddress, started waiting");
                for (Future<?> task : taskList) {
                    // get blocks until the task has ended and rethrows any exception the task
                    // threw.
                    task.get();
                }
                LogUtil.d(TAG, "validateInetAddress, ended waiting");
            } catch (Exception e) {
                LogUtil.e(TAG, "validateInetAddress, exception 2:" + e.getMessage());
            } finally {
                // The field can already be null after a cancel; when it is not, the pool is shut
                // down and cleared, so the next search creates a new one.
                if (mfpInfoFromMDNS != null) {
                    mfpInfoFromMDNS.shutdownNow();
                    mfpInfoFromMDNS = null;
                }
            }
        }
    }
}

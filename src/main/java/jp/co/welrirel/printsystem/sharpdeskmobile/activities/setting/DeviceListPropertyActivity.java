/*
 * Shows a screen for adding a device by hand or editing a registered one, backed by the device
 * list and profile kept in the "SharpdeskM" shared preferences. onCreate picks one of three edit
 * modes from the intent extras, fills and shows or hides the fields, and snapshots the values
 * first shown. Save runs the input checks in a fixed order and reports the first error. If all
 * pass, a background thread queries the device over the network, fills in blank names from its
 * reply, stores the record through PrinterDataManager and finishes with RESULT_OK. The Back key
 * compares the current inputs with the snapshot before leaving, and the reset button clears only
 * the stored remote scan data.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.Inet6Address;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.NetworkManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.RemoteScanData;

/**
 * Description :: 機器追加/編集画面画面ロジック
 */
public class DeviceListPropertyActivity extends AppCompatActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Decides which fields can be edited and which checks run on save. NEW_ADD is used when no
     * index is passed or no device is found at it. AUTO_ADD is used for records where
     * isAutoAddPrinter is true, and MANUAL_ADD for every other existing record. The IP address is
     * editable and re-validated only in NEW_ADD and MANUAL_ADD, and the exclude checkbox stays
     * enabled only in AUTO_ADD.
     */
    private enum EDIT_MODE {
        NEW_ADD,
        MANUAL_ADD,
        AUTO_ADD
    }

    /**
     * Overwritten in onCreate before any other use; the worker thread reads it later to decide
     * whether to write the profile, rewrite the id and build a default name.
     */
    private EDIT_MODE editMode = EDIT_MODE.NEW_ADD;
    /**
     * Set in onCreate and used by savePrinterData for add and update, so both read and write the
     * same preference file.
     */
    private SharedPreferences pref = null;
    private PrinterDataManager printerDataManager = null;
    /**
     * The record being edited or created; the worker thread changes its fields in place before
     * savePrinterData stores it.
     */
    private PrinterData printerdata = null;
    /**
     * Comes from the "PROPERTY" extra and defaults to -1 when absent; savePrinterData takes -1 to
     * mean add and any other value to mean update.
     */
    private int index = 0;
    /**
     * Kept as a field rather than a local because the worker thread reads the typed name and may
     * replace it with a generated one before saving.
     */
    private String deviceName;
    /**
     * The address the record had on opening. A MANUAL_ADD save re-validates the address, checks it
     * for duplicates and rewrites the record id only when the typed address differs from this
     * value.
     */
    private String initIpAddress = "";
    /**
     * Set to 1 when the "type" extra equals 8. It then makes onCreate look the device up with
     * getPrinterForIndexExclude instead of getPrinterForIndexInclude.
     */
    private int isExclude = 0;
    /**
     * Shown on the UI thread before the save thread starts, and dismissed by that thread at the
     * end of its run.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Holds the NetworkManager auto-switch flag as it was before the save thread turned it on, so
     * the thread can switch it back off only if it had been off.
     */
    private boolean beforeAutoSwitchDefaultNetwork = false;

    // 最初に表示した値保持
    private String deviceName_F;
    /**
     * These snapshot fields are filled at the end of onCreate from the trimmed widget contents,
     * after all defaults are set. dispatchKeyEvent compares against them to decide whether leaving
     * needs confirmation.
     */
    private String productsName_F;
    private String ipAddress_F;
    private String portNo_F;
    private String settingPlace_F;
    private boolean excludeMfp_F;
    private boolean setupScannerFromTerminalside_F;
    private boolean createCodeAutomatic_F;
    private String authenticationCode_F;

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devicelistproperty);
        // A missing "PROPERTY" extra yields -1, which selects the new-device path below.
        index = getIntent().getIntExtra("PROPERTY", -1);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            if(extras.getInt("type")==8){
                isExclude=1;
            }
        }
        // The same preference file is reopened by the reset dialog and by the save thread, so all
        // three read and write one store.
        pref = this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        printerDataManager = new PrinterDataManager(pref);
        // The profile supplies the raw-print choice for the port default, the scanner options and
        // the naming rule the save thread uses for blank names.
        ProfileData profileData = new ProfileData(pref, this.getString(R.string.profilesearch1st));
        if (index == -1) {
            // 新規登録
            printerdata = new PrinterData();
            editMode = EDIT_MODE.NEW_ADD;
        } else {
            // 編集or閲覧
            if(isExclude==0){
                printerdata = printerDataManager.getPrinterForIndexInclude(index);
            }
            else{
                printerdata = printerDataManager.getPrinterForIndexExclude(index);
            }
            // A lookup that finds nothing falls back to an empty record in NEW_ADD mode. Because
            // of that fallback, printerdata is non-null from here on.
            if (printerdata == null) {
                // 該当する機器がない場合は新規登録とする
                printerdata = new PrinterData();
                editMode = EDIT_MODE.NEW_ADD;
            } else if (printerdata.isAutoAddPrinter()) {
                // 自動登録の機器情報の場合
                editMode = EDIT_MODE.AUTO_ADD;
            } else {
                // 手動で登録した機器情報の場合
                editMode = EDIT_MODE.MANUAL_ADD;
            }
        }
        if(printerdata == null){
            initIpAddress = null;
        } else {
            // Captured before any edits so that doDeviceSave and the save thread can tell whether
            // the user changed the address.
            initIpAddress = printerdata.getipAdd();
        }

        // 表示項目制御
        if (editMode == EDIT_MODE.NEW_ADD) {
            // 機器手動追加画面
            this.setTitle(R.string.manualadddevice_title);
            // In add mode every editable field is shown and its read-only twin hidden. The remote
            // scan section is hidden, and the exclude option is forced off and disabled.
            this.findViewById(R.id.device_name).setVisibility(View.GONE);
            this.findViewById(R.id.device_name_edit).setVisibility(
                    View.VISIBLE);
            this.findViewById(R.id.device_productsname).setVisibility(View.GONE);
            this.findViewById(R.id.device_productsname_edit).setVisibility(
                    View.VISIBLE);
            this.findViewById(R.id.device_ipaddress).setVisibility(View.GONE);
            this.findViewById(R.id.device_ipaddress_edit).setVisibility(
                    View.VISIBLE);
            this.findViewById(R.id.device_portno).setVisibility(View.GONE);
            this.findViewById(R.id.device_portno_edit).setVisibility(
                    View.VISIBLE);
            this.findViewById(R.id.device_settingplace).setVisibility(
                    View.GONE);
            this.findViewById(R.id.device_settingplace_edit)
                    .setVisibility(View.VISIBLE);
            this.findViewById(R.id.devicetop_scanneroperation).setVisibility(
                    View.GONE);
            ((CheckBox) this.findViewById(R.id.device_excludemfp))
                    .setChecked(false);
            this.findViewById(R.id.device_excludemfp).setEnabled(false);

            // The default port follows the profile: 9100 when raw printing is on, otherwise 21.
            // The value is written to both the label and the edit field so the snapshot and the
            // saved port start from it.
            if (profileData.getuseRawprint()) {
                ((TextView) this.findViewById(R.id.device_portno))
                        .setText("9100");
                ((TextView) this.findViewById(R.id.device_portno_edit))
                        .setText("9100");
            } else {
                ((TextView) this.findViewById(R.id.device_portno))
                        .setText("21");
                ((TextView) this.findViewById(R.id.device_portno_edit))
                        .setText("21");
            }
        } else {
            // 機器編集画面
            // 編集対象の機器情報をセット
            if (printerdata != null) {
                // The name without its prefix is used both as the screen title and as the initial
                // name text.
                String name2 = printerdata.getnameWithoutPrefix();
                this.setTitle(name2);
                ((TextView) this.findViewById(R.id.device_name)).setText(name2);
                ((TextView) this.findViewById(R.id.device_name_edit)).setText(name2);
                ((TextView) this.findViewById(R.id.device_productsname))
                        .setText(printerdata.getremarks());
                ((TextView) this.findViewById(R.id.device_productsname_edit))
                        .setText(printerdata.getremarks());
                ((TextView) this.findViewById(R.id.device_ipaddress))
                        .setText(printerdata.getipAdd());
                ((TextView) this.findViewById(R.id.device_ipaddress_edit))
                        .setText(printerdata.getipAdd());
                // The field shows the raw port or the normal port depending on the same profile
                // flag the save thread uses to decide which port to write back.
                if (profileData.getuseRawprint()) {
                    ((TextView) this.findViewById(R.id.device_portno))
                            .setText(printerdata.getrawport());
                    ((TextView) this.findViewById(R.id.device_portno_edit))
                            .setText(printerdata.getrawport());
                } else {
                    ((TextView) this.findViewById(R.id.device_portno))
                            .setText(printerdata.getport());
                    ((TextView) this.findViewById(R.id.device_portno_edit))
                            .setText(printerdata.getport());
                }
                ((TextView) this.findViewById(R.id.device_settingplace))
                        .setText(printerdata.getlocation());
                ((TextView) this.findViewById(R.id.device_settingplace_edit))
                        .setText(printerdata.getlocation());
                ((CheckBox) this.findViewById(R.id.device_excludemfp))
                        .setChecked(printerdata.getisExcludeMfp());
                // For manually registered devices the exclude checkbox keeps its stored value but
                // cannot be changed.
                if (editMode != EDIT_MODE.AUTO_ADD) {
                    // 自動検索した機器の場合のみフェールセーフ機能の設定変更可能にする
                    this.findViewById(R.id.device_excludemfp).setEnabled(false);
                }

                // 選択中機器のリモートスキャン機能有無で設定欄表示制御
                if (printerdata.getIsCapableRemoteScan()) {
                    // リモートスキャン対応
                    this.findViewById(R.id.devicetop_scanneroperation)
                            .setVisibility(View.VISIBLE);
                } else {
                    // リモートスキャン非対応
                    this.findViewById(R.id.devicetop_scanneroperation)
                            .setVisibility(View.GONE);
                }
            } else {
                // This branch is reached only if printerdata is null, which the fallback above
                // prevents; it would show a generic title and hide the scan section.
                this.setTitle(this.getString(R.string.settingmenue_title));
                this.findViewById(R.id.devicetop_scanneroperation).setVisibility(
                        View.GONE);
            }
            // In edit mode the name, product name, port and location are always editable.
            findViewById(R.id.device_name).setVisibility(View.GONE);
            findViewById(R.id.device_name_edit).setVisibility(View.VISIBLE);
            findViewById(R.id.device_productsname).setVisibility(View.GONE);
            findViewById(R.id.device_productsname_edit).setVisibility(View.VISIBLE);
            findViewById(R.id.device_portno).setVisibility(View.GONE);
            findViewById(R.id.device_portno_edit).setVisibility(View.VISIBLE);
            findViewById(R.id.device_settingplace).setVisibility(View.GONE);
            findViewById(R.id.device_settingplace_edit).setVisibility(View.VISIBLE);
            // Only manually registered devices get an editable address. For auto-added ones the
            // read-only label is shown, so the hidden edit field keeps its original value and the
            // address is never re-validated.
            if (editMode == EDIT_MODE.MANUAL_ADD) {
                findViewById(R.id.device_ipaddress).setVisibility(View.GONE);
                findViewById(R.id.device_ipaddress_edit).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.device_ipaddress).setVisibility(View.VISIBLE);
                findViewById(R.id.device_ipaddress_edit).setVisibility(View.GONE);
            }
        }

        // プロファイル設定の内容をセット
        ((CheckBox) this.findViewById(R.id.device_setupscannerfromterminalside))
                .setChecked(profileData.getisSetupScannerFromTerminalside());
        ((TextView)this.findViewById(R.id.device_displayname)).setText(profileData.getprofileName());
        ((CheckBox) this.findViewById(R.id.device_createcodeautomatic))
                .setChecked(profileData.getisCreateCodeAutomatic());
        ((TextView) this.findViewById(R.id.device_authenticationcode))
                .setText(profileData.getauthenticationCode());
        // The authentication code field is editable only when automatic code creation is off.
        // onCheckedChanged repeats this rule whenever the checkbox changes.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Common.setEditTextEnabled(((EditText) this.findViewById(R.id.device_authenticationcode)),
                !profileData.getisCreateCodeAutomatic(), imm);

        // リスナ登録
        this.findViewById(R.id.deviceSave).setOnClickListener(this);
        // The listener on the auto-create checkbox is registered after setChecked above, so the
        // initial state does not trigger onCheckedChanged and overwrite the stored code with
        // "0000".
        this.findViewById(R.id.device_resetsettingvalue).setOnClickListener(this);
        ((CheckBox) this.findViewById(R.id.device_createcodeautomatic)).setOnCheckedChangeListener(this);

        // 最初に表示した値保持
        deviceName_F = ((EditText)this.findViewById(R.id.device_name_edit)).getText().toString().trim();
        // Each snapshot is trimmed the same way dispatchKeyEvent trims the current values, so
        // whitespace-only edits do not count as changes.
        productsName_F = ((EditText)this.findViewById(R.id.device_productsname_edit)).getText().toString().trim();
        ipAddress_F = ((EditText)this.findViewById(R.id.device_ipaddress_edit)).getText().toString().trim();
        portNo_F = ((EditText)this.findViewById(R.id.device_portno_edit)).getText().toString().trim();
        settingPlace_F = ((EditText)this.findViewById(R.id.device_settingplace_edit)).getText().toString().trim();
        excludeMfp_F = ((CheckBox)this.findViewById(R.id.device_excludemfp)).isChecked();
        setupScannerFromTerminalside_F = ((CheckBox)this.findViewById(R.id.device_setupscannerfromterminalside)).isChecked();
        createCodeAutomatic_F = ((CheckBox)this.findViewById(R.id.device_createcodeautomatic)).isChecked();
        authenticationCode_F = ((EditText)this.findViewById(R.id.device_authenticationcode)).getText().toString().trim();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is ever shown for this screen.
        return false;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Also returns false, so the menu stays suppressed even if it is requested again.
        return false;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Both buttons are made unclickable while the click is handled, so a second tap cannot
        // start a second save or reset dialog.
        List<View> unClickableViews = Common
                .getViewsAndSetClickableFalse(
                        DeviceListPropertyActivity.this,
                        new Integer[] { R.id.deviceSave
                                , R.id.device_resetsettingvalue
                        });

        // The save path only shows a dialog or starts a thread, so this call returns quickly.
        onClickDetail(v);

        // The same views disabled above are handed to Common.setClickableTrueDelay, which restores
        // their clickability.
        Common.setClickableTrueDelay(unClickableViews);
    }

    /**
     * Description :: 押下処理詳細処理
     *
     * @param v
     *            ビュー
     */
    private void onClickDetail(View v) {
        final View selectView = v;
        // Any other view id is ignored.
        int id = selectView.getId();
        if (id == R.id.deviceSave) {// 保存
            doDeviceSave();
        } else if (id == R.id.device_resetsettingvalue) {
            doResetSettingValue();
        }
    }

    /**
     * Description :: 設定を削除・確認ダイアログを表示する
     */
    private void doResetSettingValue() {
        // 確認ダイアログを表示
        AlertDialog.Builder confDialog = new AlertDialog.Builder(DeviceListPropertyActivity.this);
        // The dialog cannot be dismissed with Back or by touching outside, so the user must choose
        // OK or Cancel.
        confDialog.setMessage(R.string.MSG_RESERSETTINGVALUE_CONFIRM);
        confDialog.setCancelable(false);// バックキーイベント無効化
        confDialog.setPositiveButton(
                this.getString(R.string.ok_msg),
                new DialogInterface.OnClickListener() {

                    /*
                     * (非 Javadoc)
                     *
                     * @see android.content.DialogInterface.OnClickListener#
                     * onClick(android.content.DialogInterface, int)
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 1.ProfileDataに対しリモート操作設定を削除
                        SharedPreferences pref = DeviceListPropertyActivity.this.getSharedPreferences(
                                "SharpdeskM",
                                Context.MODE_PRIVATE);
                        // Only the stored remote scan data is reset. The on-screen fields, the
                        // snapshot and printerdata are left as they are, and a follow-up alert
                        // reports completion.
                        RemoteScanData rsd = new RemoteScanData();
                        rsd.resetRemoteScanData(pref);
                        Common.showSimpleAlertDialog(R.string.MSG_RESERSETTINGVALUE_DID,
                                DeviceListPropertyActivity.this );

                    }
                });
        confDialog.setNegativeButton(this.getString(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    /*
                     * (非 Javadoc)
                     *
                     * @see android.content.DialogInterface.OnClickListener#
                     * onClick(android.content.DialogInterface, int)
                     */
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // 処理なし
                    }
                });
        confDialog.create();
        // setCanceledOnTouchOutside is applied to the shown dialog, because the builder does not
        // offer it.
        Dialog dialog = confDialog.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Description :: 機器情報を保存/確認処理〜プログレスダイアログを表示する
     */
    private void  doDeviceSave() {
        // 入力チェックの上、保存
        deviceName = ((EditText) this
                .findViewById(R.id.device_name_edit)).getText()
                .toString().trim();
        // All inputs are trimmed before checking, so leading or trailing spaces never count toward
        // length limits or format rules.
        String productsName = ((EditText) this.findViewById(R.id.device_productsname_edit)).getText()
                .toString().trim();
        String ipAddress = ((EditText) this.findViewById(R.id.device_ipaddress_edit)).getText()
                .toString().trim();
        String portNo = ((EditText) this.findViewById(R.id.device_portno_edit)).getText()
                .toString().trim();
        String settingPlace = ((EditText) this
                .findViewById(R.id.device_settingplace_edit)).getText()
                .toString().trim();
        boolean excludeMfp = ((CheckBox) this.findViewById(R.id.device_excludemfp)).isChecked();
        boolean setupScannerFromTerminalside = ((CheckBox) this.findViewById(R.id.device_setupscannerfromterminalside)).isChecked();
        boolean createCodeAutomatic = ((CheckBox) this.findViewById(R.id.device_createcodeautomatic)).isChecked();
        String authenticationCode = ((EditText) this.findViewById(R.id.device_authenticationcode)).getText().toString().trim();
        // Error codes shared by the check methods: 0 means ok, 1 missing input, 2 format, 3
        // character type, 4 numeric range, 5 length, 6 duplicate address and 103 emoji.
        int rtn = 0;
        // Set to the label of each check as it runs, so when a check fails it names the field
        // whose check returned the error.
        String checkObj = "";
        // IPアドレス
        if (editMode == EDIT_MODE.NEW_ADD
                || (editMode == EDIT_MODE.MANUAL_ADD && !initIpAddress.equals(ipAddress))) {
            // The IP check runs for new devices, and for manual devices whose address changed.
            // Auto-added devices and unchanged addresses skip it.
            rtn = this.checkIpAddres(ipAddress);
            checkObj = this.getString(R.string.SUBMSG_IPADDR_ERR);
        }
        // ポート番号
        if (rtn == 0) {
            // Each later check runs only while rtn is still 0, so only the first failing field is
            // reported.
            rtn = this.checkPortNo(portNo);
            checkObj = this.getString(R.string.SUBMSG_PORT_ERR);
        }
        // 機器名
        if (rtn == 0) {
            rtn = this.checkName(deviceName);
            checkObj = this.getString(R.string.SUBMSG_NAME_ERR);
        }

        // 名称
        if (rtn == 0) {
            rtn = this.checkProductsName(productsName);
            checkObj = this.getString(R.string.SUBMSG_PRODUCTSNAME_ERR);
        }

        // 設置場所
        if (rtn == 0) {
            rtn = this.checkSettingPlace(settingPlace);
            checkObj = this.getString(R.string.SUBMSG_SETTINGPLACE_ERR);
        }

        // 認証コード
        if (rtn == 0 && printerdata.getIsCapableRemoteScan()
                && !createCodeAutomatic) {
            // The authentication code is checked only for remote-scan devices with automatic
            // creation off; otherwise whatever the field holds is not validated.
            rtn = this.checkAuthenticationCode(authenticationCode);
            checkObj = this.getString(R.string.SUBMSG_AUTHENTICATIONCODE_ERR);
        }

        // IPアドレスが既に登録されている場合はエラー
        if (editMode == EDIT_MODE.NEW_ADD || (editMode == EDIT_MODE.MANUAL_ADD && !initIpAddress.equals(ipAddress))) {
            // The duplicate test runs even if an earlier check failed and then sets 6. A duplicate
            // address therefore replaces any earlier error in the message.
            if (-1 != printerDataManager.getPrinterIndexForKey(ipAddress)) {
                rtn = 6;
            }
        }

        // Any positive code shows a single alert and leaves the screen open; nothing is saved.
        if (rtn > 0) {
            String errMsag = "";
            // メッセージ設定
            switch (rtn) {
                // 未入力チェックエラー
                case 1:
                    // Code 1 comes only from the IP, port or authentication code checks. The
                    // message names the authentication code for that check, and the combined
                    // IP/port label otherwise.
                    if (checkObj.equals(this
                            .getString(R.string.SUBMSG_AUTHENTICATIONCODE_ERR))) {
                        errMsag = String.format(
                                this.getString(R.string.MSG_REQUIRED_ERR),
                                this.getString(R.string.SUBMSG_AUTHENTICATIONCODE_ERR));
                    } else {
                        errMsag = String.format(
                                this.getString(R.string.MSG_REQUIRED_ERR),
                                this.getString(R.string.SUBMSG_IPADDR_PORT_ERR));
                    }
                    break;
                // フォーマットチェックエラー
                case 2:
                    // Only checkIpAddres returns 2, so the format message always carries the IP
                    // address format hint.
                    errMsag = String.format(
                            this.getString(R.string.MSG_FORMAT_ERR),
                            checkObj,
                            this.getString(R.string.SUBMSG_IPADDR_FORMAT));
                    break;
                // 文字種別エラー
                case 3:
                    if (checkObj.equals(this.getString(R.string.SUBMSG_HOSTNAME_ERR))) {
                        errMsag = String.format(
                                this.getString(R.string.MSG_CHAR_TYPE_ERR),
                                checkObj,
                                this.getString(R.string.SUBMSG_HOSTNAME_LEN_ERR));
                    } else {
                        errMsag = String.format(
                                this.getString(R.string.MSG_CHAR_TYPE_ERR),
                                checkObj,
                                this.getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
                    }
                    break;
                // 数値範囲エラー
                case 4:
                    // Only checkPortNo returns 4, so the range hint always refers to port numbers.
                    errMsag = String.format(
                            this.getString(R.string.MSG_NUM_RANGE_ERR),
                            checkObj,
                            this.getString(R.string.SUBMSG_PORTNO_RANGE));
                    break;
                // Length errors come from the name, product name, location or authentication code
                // checks. The hint is picked by matching checkObj against each label, and the
                // authentication code hint is used when none of the first three match.
                case 5:
                    if (checkObj.equals(this.getString(R.string.SUBMSG_NAME_ERR))) {
                        errMsag = String.format(
                                this.getString(R.string.MSG_LENGTH_ERR),
                                checkObj,
                                this.getString(R.string.SUBMSG_NAME_LEN_ERR));
                    } else if (checkObj.equals(this.getString(R.string.SUBMSG_PRODUCTSNAME_ERR))) {
                        errMsag = String.format(
                                this.getString(R.string.MSG_LENGTH_ERR),
                                checkObj,
                                this.getString(R.string.SUBMSG_PRODUCTSNAME_LEN_ERR));
                    } else if (checkObj.equals(this.getString(R.string.SUBMSG_SETTINGPLACE_ERR))) {
                        errMsag = String.format(
                                this.getString(R.string.MSG_LENGTH_ERR),
                                checkObj,
                                this.getString(R.string.SUBMSG_SETTINGPLACE_LEN_ERR));
                    } else {
                        errMsag = String.format(
                                this.getString(R.string.MSG_LENGTH_ERR),
                                checkObj,
                                this.getString(R.string.SUBMSG_AUTHENTICATIONCODE_LEN_ERR));
                    }
                    break;
                // IPアドレス登録済エラー
                case 6:
                    errMsag = String
                            .format(this.getString(R.string.MSG_SAME_DEVICE_ERR),
                                    this.getString(R.string.SUBMSG_IPADDR_ERR));
                    break;
                // 文字種別エラー（絵文字）
                case 103:
                    // Code 103 comes from the name, product name or location checks when
                    // Common.isUsedEmoji reports emoji.
                    errMsag = String.format(
                            this.getString(R.string.MSG_CHAR_TYPE_ERR),
                            checkObj,
                            this.getString(R.string.SUBMSG_EMOJI));
                    break;
                default:
                    break;
            }
            // An unmatched code would leave errMsag empty, and the alert is still shown.
            Common.showSimpleAlertDialog(errMsag, this);
        } else {
            // プログレスダイアログを表示する
            mProgressDialog = new ProgressDialog(this);
            // The spinner cannot be cancelled, so it blocks the screen until the save thread
            // dismisses it.
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(this.getString(R.string.MSG_WAITING));
            mProgressDialog.setCancelable(false);// バックキーイベント無効化
            mProgressDialog.setCanceledOnTouchOutside(false);// ダイアログ外押下無効化
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                }
            });
            mProgressDialog.show();

            // The inputs are copied into final locals so the anonymous Runnable can capture them,
            // and the worker uses these copies rather than re-reading the widgets.
            final String pAddress = ipAddress;
            final String pPortNo = portNo;
            final String pPlace = settingPlace;
            final String pProductsname = productsName;
            final boolean pExcludeMfp = excludeMfp;
            final boolean pSetupScannerFromTerminalside = setupScannerFromTerminalside;
            final boolean pCreateCodeAutomatic = createCodeAutomatic;
            final String pAuthenticationCode = authenticationCode;

            // 機器情報を保存をするランナブル
            Runnable saveDataRunnable = new Runnable() {
                @Override
                public void run() {
                    // NFC起動防止対応
                    boolean bNfcDenyState = false;      // NFC設定前状態を保持するフラグ

                    // NFC handling is suppressed for the whole save. The previous state is
                    // remembered so that only a suppression set here gets undone.
                    bNfcDenyState = NFCAcceptedDialogActivity.isDenyNfc();
                    if (bNfcDenyState == false) {
                        // NFC動作を抑止設定にする
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }

                    // The finally block restores the NFC flag even if the network exchange or
                    // saving throws.
                    try {
                        SharedPreferences pref = DeviceListPropertyActivity.this.getSharedPreferences(
                                "SharpdeskM",
                                Context.MODE_PRIVATE);
                        // The profile is reloaded from preferences inside the thread. A scanner
                        // setting changed through the reset dialog is therefore read fresh rather
                        // than from the onCreate copy.
                        ProfileData profileData = new ProfileData(pref, DeviceListPropertyActivity.this.getString(R.string.profilesearch1st));

                        // ProfileDataを設定
                        if (editMode != EDIT_MODE.NEW_ADD && printerdata.getIsCapableRemoteScan()) {
                            // 新規追加のスキャナ対応機器の場合は、プロファイルの設定値を使用
                            // 既存対応の場合は、入力された値を使用
                            profileData.setisSetupScannerFromTerminalside(pSetupScannerFromTerminalside);
                            profileData.setisCreateCodeAutomatic(pCreateCodeAutomatic);
                            // With automatic creation on, the stored code is cleared to an empty
                            // string rather than keeping the last typed value.
                            if (!pCreateCodeAutomatic) {
                                // 自動発行なしの場合のみ
                                profileData.setauthenticationCode(pAuthenticationCode);
                            } else {
                                profileData.setauthenticationCode("");
                            }
                            // The profile is written only for existing devices that support remote
                            // scanning. New devices leave the stored profile untouched.
                            profileData.setProfileData(pref);
                        }

                        // IDにIPアドレスセットを保つ
                        if (editMode == EDIT_MODE.NEW_ADD
                                || (editMode == EDIT_MODE.MANUAL_ADD && !initIpAddress
                                .equals(pAddress))) {
                            // Setting both id and address to the new value lets savePrinterData
                            // later find the record by id, and lets later duplicate checks see the
                            // new address.
                            printerdata.setId(pAddress);
                            printerdata.setipAdd(pAddress);
                        }

                        // Stays empty unless the HTTP exchange reports a non-empty port.
                        String osaHttpPort = "";// OSA_HTTP_PORT
                        String pGetProductsName_name = pProductsname;
                        String pGetSettingPlace_name = pPlace;

                        // EnterPriseMFP Start
                        // OSA通信制御担当開始
                        MfpIf   mfpIf = new MfpIf();

                        // フェールオーバ対応
                        NetworkManager networkManager = NetworkManager.getInstance();
                        // Automatic network switching is forced on for the device exchange and
                        // turned back off below only if it was off before.
                        beforeAutoSwitchDefaultNetwork = networkManager.isAutoSwitchDefaultNetwork();
                        if (beforeAutoSwitchDefaultNetwork == false) {
                            networkManager.setAutoSwitchDefaultNetwork(true);
                        }

                        // 機器名が空白のみか
                        boolean nameBlank = deviceName.trim()
                                .replaceAll("^[\\s\u3000]*", "")
                                .replaceAll("[\\s\u3000]*$", "")
                                .equals("");
                        // 名称・設置場所が未入力の場合は機器から取得する
                        boolean productNameRequired = pProductsname.length() == 0;
                        // An empty product name or location means the device's own values are
                        // requested, but only for new devices. In edit mode blanks are saved as
                        // blanks.
                        boolean settingPlaceRequired = pPlace.length() == 0;
                        boolean nameAndPlaceRequired = editMode == EDIT_MODE.NEW_ADD
                                && (productNameRequired || settingPlaceRequired);

                        // 機器の選択
                        FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddrInfo = Common.getFromOwnToMfpInetAddressInfo(pAddress);

                        // Stays null when no device address can be resolved, in which case no
                        // request is made and isResultOsa stays false.
                        String mfpIpAdd = null;// OSA_MFP_IP_ADD
                        boolean isResultOsa = false;
                        if (fromOwnToMfpInetAddrInfo.getMfpAddress() != null) {
                            mfpIpAdd = fromOwnToMfpInetAddrInfo.getMfpAddress().getHostAddress();
                            // IPv6 literals are wrapped in brackets so they can be used as the
                            // host part of a URL. For example, fe80::1 becomes [fe80::1].
                            if (fromOwnToMfpInetAddrInfo.getMfpAddress() instanceof Inet6Address) {
                                mfpIpAdd = "[" + mfpIpAdd + "]";
                            }
                            // The first request always goes to port 80 of the resolved address,
                            // whatever port the user entered.
                            mfpIf.setRequestUrl(mfpIpAdd, 80);
                            isResultOsa = mfpIf.executeEosa();
                        }

                        // OSA true
                        if (isResultOsa){
                            // いったんスキャナ非対応にする
                            printerdata.setisCapableRemoteScan(false);
                            // Remote scan support is cleared first and set again below only when
                            // the HTTP reply supplies a port, so a failed follow-up leaves the
                            // device marked as not capable.
                            printerdata.setremoteScanPort("");

                            printerdata.setisNovaLight(mfpIf.getIsNovaLight());
                            printerdata.setisNetScan(mfpIf.getIsNetScan());
                            printerdata.setisPrintRelease(mfpIf.getIsPrintRelease());
                            printerdata.setisPrintReleaseDataReceive(false);

                            boolean isRequestOsaHttp = false; // IS_REQUEST_OSA_HTTP
                            // 検出方法に関わらずOSA対応なら認証フローに則ってOSAポートを取得する
                            if (mfpIf.getIsNetScan() && mfpIf.getIsCapableRemoteScan()) {
                                // The OSA port is requested only when the device reports both net
                                // scan and remote scan capability.
                                isRequestOsaHttp = true;
                            }

                            boolean isPrintRelease = mfpIf.getIsPrintRelease();
                            // The second, HTTP exchange is made only if something is needed from
                            // it: the OSA port, the print release data, or the name and location
                            // for a new device.
                            if (isRequestOsaHttp || isPrintRelease || nameAndPlaceRequired) {
                                // HTTP通信
                                MfpIfService mfpService = new MfpIfService();
                                mfpService.setIsRequestOsaHttp(isRequestOsaHttp);
                                mfpService.setIsRequestPrintRelease(isPrintRelease);
                                mfpService.setIsRequestNameAndPlace(nameAndPlaceRequired);
                                // The request goes to the same address, using the service URL that
                                // the first exchange returned.
                                boolean isEosaWHttp = mfpService.execute(mfpIpAdd, mfpIf.getServiceURL());

                                if (isEosaWHttp){
                                    // Remote scan support is enabled only when the port was
                                    // requested and came back non-empty.
                                    if(isRequestOsaHttp && mfpService.getOsaHttpPort() != null && mfpService.getOsaHttpPort().length() > 0){
                                        osaHttpPort = mfpService.getOsaHttpPort();
                                        // スキャナ対応にする
                                        printerdata.setisCapableRemoteScan(true);
                                        printerdata.setremoteScanPort(osaHttpPort);
                                    }
                                    if(isPrintRelease) {
                                        printerdata.setisPrintReleaseDataReceive(mfpService.getIsPrintReleaseDataReceive());
                                    }
                                    // XMLの内容からセットする
                                    if (nameAndPlaceRequired){
                                        // Only the fields the user left empty are replaced; typed
                                        // values are kept.
                                        if (productNameRequired) {
                                            pGetProductsName_name = mfpService.getProductName();
                                        }
                                        if (settingPlaceRequired) {
                                            pGetSettingPlace_name = mfpService.getSettingPlace();
                                        }
                                    }
                                }
                            }

                        } else {
                            // スキャナ対応チェック 通信エラーのものはスキャナ非対応
                            // スキャナ非対応にする
                            printerdata.setisCapableRemoteScan(false);
                            // A failed or skipped first exchange marks the device as not
                            // scan-capable, with net scan set to true and all other feature flags
                            // false.
                            printerdata.setremoteScanPort("");

                            printerdata.setisNovaLight(false);
                            printerdata.setisNetScan(true);
                            printerdata.setisPrintRelease(false);
                            printerdata.setisPrintReleaseDataReceive(false);
                        }
                        // EnterPriseMFP End

                        // フェールオーバ対応
                        networkManager = NetworkManager.getInstance();
                        // The network flag is restored only if it had been off; an exception
                        // earlier in the thread skips this, since it is outside the finally block.
                        if (beforeAutoSwitchDefaultNetwork == false) {
                            networkManager.setAutoSwitchDefaultNetwork(false);
                        }

                        if (nameBlank) {
                            if(editMode == EDIT_MODE.NEW_ADD){
                                // 手動追加の場合
                                if (pGetProductsName_name.length() > 0) {
                                    // With autoAddName 0 the location is appended to the product
                                    // name; any other value appends the address instead.
                                    if (profileData.getautoAddName() == 0) {
                                        // The location is trimmed of normal and full-width spaces
                                        // before the test, so a location of only spaces counts as
                                        // empty.
                                        if(pGetSettingPlace_name.trim()
                                                .replaceAll("^[\\s\u3000]*","")
                                                .replaceAll("[\\s\u3000]*$","")
                                                .equals("")){
                                            deviceName = pGetProductsName_name;
                                        }
                                        else{

                                            // For example, product "MX" and location "3F" give
                                            // "MX(3F)", while an empty location gives just "MX".
                                            deviceName = pGetProductsName_name + "(" + pGetSettingPlace_name + ")";
                                        }

                                    } else {
                                        deviceName = pGetProductsName_name + "(" + pAddress + ")";
                                    }
                                } else {
                                    // Without a product name, whether typed or from the device,
                                    // the address itself becomes the name.
                                    deviceName = pAddress;
                                }
                            } else {
                                // In edit mode a blank name always becomes the address, because no
                                // device values were requested.
                                deviceName = pAddress;
                            }
                        }
                        // 機器の情報をセットして機器リストを更新する
                        printerdata.setName(deviceName);
                        // 識別名をセット
                        printerdata.setremarks(pGetProductsName_name);
                        // ポート/RAWポートの設定
                        if (profileData.getuseRawprint()) {
                            // The entered port is stored either as the raw port or as the normal
                            // port, according to the same profile flag onCreate used to display
                            // it. The other port is left unchanged.
                            printerdata.setrawport(pPortNo);
                        } else {
                            printerdata.setport(pPortNo);
                        }
                        //設置場所をセット
                        printerdata.setlocation(pGetSettingPlace_name);
                        // フェールセーフ機能設定をセット
                        printerdata.setisExcludeMfp(pExcludeMfp);

                        // 機器の情報を更新する
                        savePrinterData();
                    } finally {
                        // NFC設定前状態を保持するフラグを参照し、NFC設定状態を戻す
                        if (bNfcDenyState == false) {
                            // NFC動作設定を戻す
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    // The dismissal runs after the finally block, so if saving throws, the spinner
                    // is not dismissed.
                    mProgressDialog.dismiss();
                }
            };
            // The network exchange runs on its own thread so the UI thread is not blocked while
            // the spinner shows.
            Thread thread = new Thread(saveDataRunnable);
            thread.start();
        }
    }

    /**
     * Description :: 機器名の入力チェックを行う
     *
     * @param name .. 機器名
     * @return .. エラーコード(文字数エラー=5, 絵文字エラー=103, 入力チェックOK=0)
     */
    private int checkName(String name) {
        // Returns on the first failing rule, checking length before emoji. An empty name passes,
        // because the save thread generates one.
        int rtn = 0;
        // 長さチェック
        // 文字数は255バイトまで
        if (255 < Common.lenB(name)) {
            // The limit is measured with Common.lenB rather than String.length, so the byte count
            // can differ from the character count.
            rtn = 5;
        } else if (name.length() > 0 && Common.isUsedEmoji(name)) {
            rtn = 103;// 文字種別エラー（絵文字）
        }

        return rtn;
    }

    /**
     * Description :: 名称の入力チェックを行う
     *
     * @param productsName .. 名称
     * @return .. エラーコード(文字数エラー=5, 絵文字エラー=103, 入力チェックOK=0)
     */
    private int checkProductsName(String productsName) {
        int rtn = 0;
        // Product names allow up to 120 by Common.lenB, half the limit for device names. Empty
        // input passes and triggers the device lookup for new devices.
        if (120 < Common.lenB(productsName)) {
            rtn = 5;
        } else if (productsName.length() > 0 && Common.isUsedEmoji(productsName)) {
            rtn = 103;// 文字種別エラー（絵文字）
        }

        return rtn;
    }

    /**
     * Description :: IPアドレスの形式チェックを行う
     *
     * @param address .. IPアドレス
     * @return .. エラーコード(入力なし=1, フォーマットエラー=2, 入力チェックOK=0)
     */
    private int checkIpAddres(String address) {

        // 入力未チェック
        if (address.length() <= 0) {
            // An empty address gives code 1, which is reported with the combined IP/port label.
            return 1;// 未入力エラー
        }

        // 入力長チェック
        if (address.length() > 15) {
            return 2;// フォーマットエラー
        }

        // 文字種別チェック
        String patternIp = "^[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+$";
        // Requires exactly four dot-separated groups of ASCII digits, so "1.2.3" or "1.2.3.4.5"
        // fail here with code 2.
        if (!address.matches(patternIp)) {
            return 2;// フォーマットエラー
        }

        // フォーマットチェック
        String[] ipArray = address.split("\\.", -1);
        // After the pattern match the split always yields four non-empty numeric parts, so
        // indexing 0 to 3 is in range.
        int intVal = 0;
        for (int i = 0; i < 4; i++) {
            patternIp = "[0][0-9]+$";
            if (ipArray[i].matches(patternIp)) {
                return 2;// フォーマットエラー
            }

            intVal = Integer.valueOf(ipArray[i]).intValue();
            if (intVal > 255) {
                return 2;// フォーマットエラー
            }
        }
        return 0;// エラーなし
    }

    /**
     * Description :: ポート番号のチェックを行う
     *
     * @param portNo .. ポート番号
     * @return .. エラーコード
     */
    private int checkPortNo(String portNo) {
        // The first pattern accepts digits only; the second matches any value starting with 0 that
        // has more digits after it.
        String pattern = "^[0-9]+$"; // 数字チェック
        String patternOfPort = "[0][0-9]+$"; // 0から始まるフォーマットかの形式チェック

        if (portNo.length() <= 0) {
            return 1;// 未入力エラー
        }

        // 数字チェック
        if (!portNo.matches(pattern)) {
            // Non-digit input, including a sign or spaces inside the value, gives code 3.
            return 3;// 文字種別エラー
        }

        // 0から始まる形式チェック
        if (portNo.matches(patternOfPort)) {
            // Leading zeros count as a range error, so "0080" returns 4. A lone "0" does not match
            // and passes the range test below.
            return 4;// 数値範囲エラー
        }

        // ポート番号の範囲チェック
        try {
            // Numbers too large for an int make parseInt throw, which the catch also maps to 4.
            // For example, "70000" fails the bound and "99999999999" fails parsing.
            if (Integer.parseInt(portNo) < 0
                    || 65535 < Integer
                    .parseInt(portNo)) {
                return 4;// 数値範囲エラー
            }
        } catch (Exception e) {
            return 4;// 数値範囲エラー
        }

        return 0;
    }

    /**
     * Description :: 設置場所の入力チェックを行う
     *
     * @param settingPlace .. 設置場所
     * @return .. エラーコード(文字数エラー=5, 絵文字エラー=103, 入力チェックOK=0)
     */
    private int checkSettingPlace(String settingPlace) {
        int rtn = 0;
        // Same 120 limit and emoji rule as the product name; an empty location passes.
        if (120 < Common.lenB(settingPlace)) {
            rtn = 5;
        } else if (settingPlace.length() > 0 && Common.isUsedEmoji(settingPlace)) {
            rtn = 103;// 文字種別エラー（絵文字）
        }

        return rtn;
    }

    /**
     * Description :: 認証コードのチェックを行う
     *
     * @param authenticationCode .. 認証コード
     * @return .. エラーコード
     */
    private int checkAuthenticationCode(String authenticationCode) {

        // 入力未チェック
        if (authenticationCode.length() <= 0) {
            // Empty input is reported with the authentication code label in the required-field
            // message.
            return 1;// 未入力エラー
        }

        // 入力長チェック
        if (8 < Common.lenB(authenticationCode)) {
            // Length is checked before the digit rule, so "123456789" returns 5 and "12ab" returns
            // 3.
            return 5;// 文字数エラー
        }

        // 文字種別チェック
        if (authenticationCode.length() > 0
                && !authenticationCode.matches("^[0-9]+$")) {
            // Only ASCII digits are accepted; "0000", the value set when auto creation is
            // unchecked, passes.
            return 3;// 文字種別エラー
        }

        return 0;// エラーなし
    }

    /**
     * Description :: 機器の情報を保存・更新する
     */
    private void savePrinterData() {
        // Called from the save thread; -1 means the screen was opened without a device index, so a
        // new record is appended.
        if (index == -1) {
            // PrinterDataManagerに登録して機器リストを更新する
            printerDataManager.add(pref, printerdata);
        } else {
            Log.d("SDM", "IndexForKey: " + printerDataManager.getPrinterIndexForKey(printerdata.getId()));
            Log.d("SDM", "index: " + index);
            // The update position is looked up by the record's id and then increased by one. The
            // index field is only logged and not used here.
            printerDataManager.update(pref, printerDataManager.getPrinterIndexForKey(printerdata.getId()) + 1, printerdata);
        }
        // 変更されたものを戻り値にセット
        this.setResult(RESULT_OK, this.getIntent());
        // The original intent is returned with RESULT_OK, and finish closes the screen once the
        // record is stored.
        finish();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.widget.CompoundButton.OnCheckedChangeListener#
     * onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 認証コードの自動発行チェックなしの場合のみ認証コードを入力可能にする
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Unchecking enables the code field, and checking disables it through
        // Common.setEditTextEnabled.
        Common.setEditTextEnabled(((EditText) this.findViewById(R.id.device_authenticationcode)),
                !isChecked, imm);
        // チェックなし時には、初期値をセットする
        if (!isChecked) {
            ((EditText) this.findViewById(R.id.device_authenticationcode)).setText("0000");
        }
    }

    /**
     * Back Key イベント
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the Back key's release is handled here; its press and all other keys go to the
        // default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            // 変更有無確認
            String deviceName = ((EditText)this.findViewById(R.id.device_name_edit)).getText().toString().trim();
            String productsName = ((EditText)this.findViewById(R.id.device_productsname_edit)).getText().toString().trim();
            String ipAddress = ((EditText)this.findViewById(R.id.device_ipaddress_edit)).getText().toString().trim();
            String portNo = ((EditText)this.findViewById(R.id.device_portno_edit)).getText().toString().trim();
            String settingPlace = ((EditText)this.findViewById(R.id.device_settingplace_edit)).getText().toString().trim();
            boolean excludeMfp = ((CheckBox)this.findViewById(R.id.device_excludemfp)).isChecked();
            boolean setupScannerFromTerminalside = ((CheckBox)this.findViewById(R.id.device_setupscannerfromterminalside)).isChecked();
            boolean createCodeAutomatic = ((CheckBox)this.findViewById(R.id.device_createcodeautomatic)).isChecked();
            String authenticationCode = ((EditText)this.findViewById(R.id.device_authenticationcode)).getText().toString().trim();
            // Every field is compared with the snapshot after trimming. If all match, the screen
            // closes with no prompt and no result set.
            if(  deviceName_F.compareTo(deviceName) == 0
                    && productsName_F.compareTo(productsName) == 0
                    && ipAddress_F.compareTo(ipAddress) == 0
                    && portNo_F.compareTo(portNo) == 0
                    && settingPlace_F.compareTo(settingPlace) == 0
                    && excludeMfp_F == excludeMfp
                    && setupScannerFromTerminalside_F == setupScannerFromTerminalside
                    && createCodeAutomatic_F == createCodeAutomatic
                    && authenticationCode_F.compareTo(authenticationCode) == 0){
                finish();
                // Returning false after finish means the event is not passed on to the default
                // Back handling.
                return false;
            }
            // If any value differs, a confirmation is shown. OK closes the screen without saving,
            // and Cancel keeps the edits.
            AlertDialog.Builder confDialog = new AlertDialog.Builder(this);
            confDialog.setMessage(R.string.MSG_SETTING_BACKBUTTON_CONFIRM);
            confDialog.setCancelable(false);// バックキーイベント無効化
            confDialog.setPositiveButton(
                    this.getString(R.string.ok_msg),
                    new DialogInterface.OnClickListener() {
                        /*
                         * (非 Javadoc)
                         *
                         * @see android.content.DialogInterface.OnClickListener
                         * #onClick(android.content.DialogInterface, int)
                         */
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeviceListPropertyActivity.this.finish();
                        }
                    });
            confDialog.setNegativeButton(this.getString(R.string.cancel_msg),
                    new DialogInterface.OnClickListener() {
                        /*
                         * (非 Javadoc)
                         *
                         * @see android.content.DialogInterface.OnClickListener
                         * #onClick(android.content.DialogInterface, int)
                         */
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // 処理なし
                        }
                    });
            confDialog.create();
            Dialog dialog = confDialog.show();
            // The dialog, like the reset dialog, ignores Back and outside touches, so only its two
            // buttons dismiss it.
            dialog.setCanceledOnTouchOutside(false);
            return false;
        } else {
            // Everything except the release of the Back key, including its press, goes through the
            // default dispatch.
            return super.dispatchKeyEvent(event);
        }
    }
}

/*
 * Shows and edits the app-wide print settings that ProfileData keeps in the "SharpdeskM" shared
 * preferences. onCreate fills the check boxes and text fields from ProfileData and loads three
 * dialog-edited working values (_N). It then copies every value into snapshot fields (_F). The
 * save button validates the community string and the job timeout, writes everything back through
 * ProfileData and finishes with RESULT_OK. The back key compares the current values against the
 * snapshot and asks before finishing with RESULT_CANCELED when anything differs.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * アプリケーション情報設定画面のアクティビティクラス<br>
 * onCreateからレイアウトファイルへアクセスしボタンの処理を行う<br>
 * 従ってこのクラスは通信(WebAPI,LPR)はもちろんスレッド処理を使いません.
 */
public class ApplicationInformationActivity extends AppCompatActivity implements View.OnClickListener {

    //データ保持クラス
    private ProfileData profileData;
  //View
    //CheckBox
    private CheckBox tbtndelmode;
    private CheckBox tbtnmodifymode;
    private CheckBox tbtnsaveoutsidemode;
    private CheckBox tbtnmfpautoselect;
    private CheckBox tbtnprinthighquality;
    private CheckBox tbtnissearchpublic;
    private CheckBox tbtnisupdateselectedmfp;
    private CheckBox tbtnuserawprint;
    private CheckBox tbtnissaveprintsetting;
    private CheckBox tbtnshowbuttonname;

    //EditText
    private EditText etxtCommunityString;
    private EditText etxtSendJobTimeout;

    //TextView
    private TextView txtvRetention;
    private TextView txtvAutoAddName;
    private TextView txtvNfcAction;

    //フラグ（この画面に遷移したときの初期状態を保持するためのフラグ）
    private boolean isdelmode_F;
    private boolean ismodifymode_F;
    private boolean issavemode_F;
    private boolean ismfpautoselect_F;
    private boolean isprinthighquality_F;
    private boolean issearchpublic_F;
    private boolean isupdateselectedmfp_F;
    private boolean userawprint_F;
    private boolean issaveprintsetting_F;
    private boolean showbuttonname_F;
    private String strCommunityString_F;
    private String strSendJobTimeout_F;

    //値保持変数（この画面に遷移したときの初期状態を保持するための変数）
    private int intAutoAddName_F;
    /**
     * The _F values are read only by dispatchKeyEvent. A setting added to this screen needs a
     * snapshot here, an assignment at the end of onCreate and a comparison in dispatchKeyEvent.
     * Without all three, leaving with the back key discards its change without asking.
     */
    private boolean retentionishold_F;
    private boolean retentionauth_F;
    private String strRetentionPassword_F;
    private int intNfcAction_F;

    //各種データ保持用の変数
    private int intAutoAddName_N;
    private boolean retentionishold_N;
    private boolean retentionauth_N;
    private String strRetentionPassword_N;
    private int intNfcAction_N;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      //親クラスのonCreateを呼ぶ.システム側で処理をしてしまうので
        //必ず呼ぶようにする
        super.onCreate(savedInstanceState);
      //レイアウトファイルをViewとして規定
        setContentView(R.layout.applicationinfo);
        setTitle(getString(R.string.settingmenue_applicatoninfosetting));
      //各種レイアウト要素
        //CheckBox
        tbtndelmode = (CheckBox)findViewById(R.id.profiledelmode);
        tbtnmodifymode = (CheckBox)findViewById(R.id.profilemodifymode);
        tbtnsaveoutsidemode = (CheckBox)findViewById(R.id.profilesaveoutsidemode);
        tbtnmfpautoselect = (CheckBox)findViewById(R.id.profilemfpautoselect);
        tbtnprinthighquality = (CheckBox)findViewById(R.id.profileprinthighquality);
        tbtnissearchpublic = (CheckBox)findViewById(R.id.profileissearchpublic);
        tbtnisupdateselectedmfp = (CheckBox)findViewById(R.id.profileisupdateselectedmfp);
        tbtnuserawprint = (CheckBox)findViewById(R.id.profileuserawprint);
        tbtnissaveprintsetting = (CheckBox)findViewById(R.id.profileissaveprintsetting);
        tbtnshowbuttonname = (CheckBox)findViewById(R.id.profileshowbuttonname);
        //EditText
        etxtCommunityString = (EditText)findViewById(R.id.ProfileCommunityString);
        etxtSendJobTimeout = (EditText)findViewById(R.id.profilesendjobtimeout);
        //Button
        Button btnsave = (Button)findViewById(R.id.profileSave);
        Button btnRetention = (Button)findViewById(R.id.profileretentionbutton);
        Button btnAutoAddName = (Button)findViewById(R.id.profileautoaddnamebutton);
        Button btnNfcAction = (Button)findViewById(R.id.profilenfcActionButton);
      //コントロールのLayout要素のイベントリスナーの設定
        //Button
        btnsave.setOnClickListener(this);
        btnRetention.setOnClickListener(this);
        btnAutoAddName.setOnClickListener(this);
        btnNfcAction.setOnClickListener(this);

        //TextView
        txtvRetention = (TextView)findViewById(R.id.txtRetention);
        txtvAutoAddName = (TextView)findViewById(R.id.txtAutoAddName);
        txtvNfcAction = (TextView)findViewById(R.id.txtNfcAction);

        //応答値初期化(RESULT_CANCELED=キャンセルとして閉じる)
        setResult(RESULT_CANCELED);
      //各種設定値を初期表示する処理を行う
        //アプリ共通設定データ保持領域を取得
        SharedPreferences sharedData = getSharedPreferences("SharpdeskM",MODE_PRIVATE);
        // This one ProfileData instance lives as long as the screen. It is loaded here and written
        // back in onClickDetailSave, so values that this screen does not touch keep what was read
        // at creation.
        profileData = new ProfileData(sharedData,this.getString(R.string.profilesearch1st)) ;
        //自動削除モードの初期分岐
        tbtndelmode.setChecked(profileData.getisDelete());
        //編集モードの初期分岐
        tbtnmodifymode.setChecked(profileData.getisModify());
        //外部保存モードの初期分岐
        tbtnsaveoutsidemode.setChecked(profileData.getisSave());
        //MFP自動選択初期分岐
        tbtnmfpautoselect.setChecked(profileData.getisMfpAutoSelect());
        //高画質の初期分岐
        tbtnprinthighquality.setChecked(profileData.getisPrintHighQuality());
        //周辺MFP探索の初期分岐
        tbtnissearchpublic.setChecked(profileData.getisSearchPublic());
        // Restores the flag from getisUpdateSelectedMFP. Like every check box here, its initial
        // state is copied into its _F snapshot at the end of onCreate, after all views are filled.
        tbtnisupdateselectedmfp.setChecked(profileData.getisUpdateSelectedMFP());
        //RAWプリント使用の初期分岐
        tbtnuserawprint.setChecked(profileData.getuseRawprint());
        //プリンタ毎印刷設定を保存の初期分岐
        tbtnissaveprintsetting.setChecked(profileData.getisSavePrintSetting());
        //ボタン名表示モードの初期分岐
        tbtnshowbuttonname.setChecked(profileData.getshowButtonName());
        //コミュニティ文字列の初期分岐
        etxtCommunityString.setText(profileData.getcommunityString());
        //自動付加名の初期分岐
        intAutoAddName_N = profileData.getautoAddName();
        // The retention hold flag, auth flag and password have no views on this screen. They go
        // straight into _N fields, which the retention dialog later reads and overwrites.
        retentionishold_N = profileData.getretentionIsHold();
        retentionauth_N = profileData.getretentionAuth();
        strRetentionPassword_N = profileData.getretentionPassword();
        //プリントジョブ送信タイムアウトの初期分岐
        etxtSendJobTimeout.setText(Integer.toString(profileData.getsendJobTimeout()));

        // NFC action codes are 0 to 3. setNfcActionDisplayValue maps them to the check, Wi-Fi,
        // print and scan labels, and the NFC dialog maps its radio buttons back to the same
        // numbers.
        intNfcAction_N = profileData.getNfcAction();

        // These calls must follow the loads above, because the display methods read only the _N
        // fields. Called earlier, they would render the default values 0 and false.
        setRetentionDisplayValue();
        setAutoAddNameDisplayValue();
        setNfcActionDisplayValue();
        setNfcActionVisible();

        //フラグ設定
        isdelmode_F = tbtndelmode.isChecked();
        ismodifymode_F = tbtnmodifymode.isChecked();
        issavemode_F = tbtnsaveoutsidemode.isChecked();
        ismfpautoselect_F = tbtnmfpautoselect.isChecked();
        isprinthighquality_F = tbtnprinthighquality.isChecked();
        issearchpublic_F = tbtnissearchpublic.isChecked();
        isupdateselectedmfp_F = tbtnisupdateselectedmfp.isChecked();
        userawprint_F = tbtnuserawprint.isChecked();
        issaveprintsetting_F = tbtnissaveprintsetting.isChecked();
        showbuttonname_F = tbtnshowbuttonname.isChecked();
        strCommunityString_F = etxtCommunityString.getText().toString();
        // The snapshot must be taken after the views are filled. Copying the _N primitives and the
        // String reference fixes the starting state, so later dialog edits to _N do not move the
        // snapshot.
        intAutoAddName_F = intAutoAddName_N;
        retentionishold_F = retentionishold_N;
        retentionauth_F = retentionauth_N;
        strRetentionPassword_F = strRetentionPassword_N;
        strSendJobTimeout_F = etxtSendJobTimeout.getText().toString();
        intNfcAction_F = intNfcAction_N;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again each time the screen returns to the foreground,
        // so this decides the final visibility. The NFC group is hidden when Common.isUSRegion()
        // is true or the device lacks the NFC feature, and is shown otherwise.
        if(Common.isUSRegion() || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)){
            findViewById(R.id.grpNfcAction).setVisibility(View.GONE);
        }else {
            findViewById(R.id.grpNfcAction).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 自動付加名表示メソッド
     */
    private void setAutoAddNameDisplayValue() {
        //自動付加名変更
        if(intAutoAddName_N == 0){
            // Only 0 selects the location label; every other value, including 1 from the dialog's
            // second item, shows the IP address label.
            txtvAutoAddName.setText(R.string.autoaddname_location);
        } else {
            txtvAutoAddName.setText(R.string.autoaddname_ipaddress);
        }
    }

    /**
     * 保留契機表示メソッド
     */
    private void setRetentionDisplayValue() {
        //レテンション変更
        if(retentionishold_N) {
            txtvRetention.setText(R.string.preview_print_retention_hold);
        } else {
            txtvRetention.setText(R.string.preview_print_retention_nothold);
        }
    }

    /**
     * 本体操作設定表示メソッド
     */
    private void setNfcActionDisplayValue() {
        // Example: a stored value of 2 shows the print label. A value outside 0 to 3 matches no
        // case and leaves whatever text the view already has.
        switch (intNfcAction_N) {
            case 0:
                txtvNfcAction.setText(R.string.nfcaction_check);
                break;
            case 1:
                txtvNfcAction.setText(R.string.nfcaction_wifi);
                break;
            case 2:
                txtvNfcAction.setText(R.string.nfcaction_print);
                break;
            case 3:
                txtvNfcAction.setText(R.string.nfcaction_scan);
                break;
            default:
                break;
        }
    }

    /**
     * 本体操作設定表示メソッド
     */
    private void setNfcActionVisible() {
        // Returns quietly when the layout has no NFC group. This method can only hide the group;
        // onResume decides the visibility again each time the screen resumes.
        View base = findViewById(R.id.grpNfcAction);
        if(base == null) {
            return;
        }
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC) && !Common.isUSRegion()){
            // 何もしない
        }
        else{
            base.setVisibility(View.GONE);
        }
    }

    /**
     * ジョブタイムアウト値確認処理
     *
     * @param str_SendJobTimeout
     * ジョブタイムアウト値の文字列
     *
     * @return　エラーコード
     */
    private int checkSendJobTimeout(String str_SendJobTimeout) {
        // Returns 0 when valid, 1 when empty, 3 when any character is not an ASCII digit, and 4
        // when the number is outside 60 to 300. Checks run in that order and the first failure
        // returns. Examples: "" gives 1, "2m" gives 3, "30" gives 4, "0120" gives 0 because it
        // parses as 120.
        int ret = 0;

      //必須チェック
        if(str_SendJobTimeout.length() <= 0) {
            ret = 1;
            return ret;
        }
      //数字のみor数字以外かどうかチェック
        if(str_SendJobTimeout.matches("^[0-9]+$") == false) {
            ret = 3;
            return ret;
        }
      //値チェック,文字列を数値に変換
        try {
            //エラーチェック
            if(60 > Integer.parseInt(str_SendJobTimeout) ||
                300 < Integer.parseInt(str_SendJobTimeout))
            {
                // Both bounds are inclusive, so 60 and 300 pass. A digit-only string too large for
                // an int, such as "99999999999", makes parseInt throw NumberFormatException, and
                // the catch below also returns 4.
                ret = 4;
                return ret;
            }
        } catch(Exception e) {
            //数値に変換できない場合は範囲外として扱う
            ret = 4;
        }

        //全部問題なければエラー無しを返す
        return ret;
    }

    /**
     * コミュニティ文字列内容チェックメソッド
     *
     * @param str_CommunityString
     * コミュニティ文字列
     *
     * @param is_usersmfpsearch
     * 周辺MFP探索を行うか
     *
     * @return　エラーコード
     */
    private int checkCommunityString(String str_CommunityString, boolean is_usersmfpsearch) {
        // Returns 0 when valid, 3 for a character outside the allowed set, 1 when the search flag
        // is off and every line is empty, 102 for more than 10 lines, and 5 when a line's
        // Common.lenB value exceeds 15. The labelled loop runs once; each break V leaves with the
        // first failing code.
        int ret = 0;
        String[] splitedstr;

        //チェック実行
        V: while(true) {
          //半角1バイト文字以外が入力されていないかチェック
            if(str_CommunityString.length() > 0 && str_CommunityString.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~\r\n]+$") == false) {
                // The class allows letters, digits, the ranges space to '/', ':' to '@', '[' to
                // '`' and '{' to '~', plus CR and LF, which together cover printable ASCII. A
                // full-width character therefore gives 3. An empty string skips this check.
                ret = 3;
                break V;
            }
          //必須チェック
            splitedstr = str_CommunityString.split("\n", -1);
            // split with limit -1 keeps trailing empty strings, so "a\n" yields two items and ""
            // yields one empty item. With the search flag off, at least one non-empty line is
            // required, so "" returns 1. With it on, an empty string passes.
            if(is_usersmfpsearch == false) {
                ret = 1;
                for(String item : splitedstr) {
                    if(item.length() > 0) {
                        ret = 0;
                        break;
                    }
                }
                if(ret != 0) {
                    break V;
                }
            }
          //文字列の分割数をチェック
            if(10 < splitedstr.length) {
                // Example: eleven lines give 102. Because limit -1 counts empty lines,
                // onClickDetailSave strips blank lines before calling, so only real entries count
                // toward the limit of ten.
                ret = 102;
                break V;
            }
          //分割された文字数列それぞれの長さをチェック
            for(String item : splitedstr) {
                // Each line is measured separately through Common.lenB against the limit of 15.
                // The first line over the limit returns 5, and later lines are not checked.
                if(15 < Common.lenB(item)) {
                    ret = 5;
                    break V;
                }
            }
            break V;
        }
        return ret;
    }

    /**
     * onClickメソッド.
     * 各種ボタンのイベントを取り扱う.
     *
     * @param v Viewクラスインスタンス.
     *          このイベントがhookされたViewのインスタンスが渡される。
     *          このイベントがhookされたViewのIDから処理を割り当てる.
     */
    @Override
    public void onClick(View v) {
        // All four buttons are gathered by Common.getViewsAndSetClickableFalse before the handler
        // runs, then passed to Common.setClickableTrueDelay afterwards. A new button on this
        // screen should be added to idarray to be covered the same way.
        List<View> click_disabled_list;
        Integer[] idarray = {
            R.id.profileSave,
            R.id.profileretentionbutton,
            R.id.profileautoaddnamebutton,
            R.id.profilenfcActionButton,
        };
      // クリック不可View取得
        click_disabled_list = Common.getViewsAndSetClickableFalse(this, idarray);

      // クリック時処理
        onClickDetail(v);

        Common.setClickableTrueDelay(click_disabled_list);
    }

    /**
     * クリック処理
     * 各種ボタンのイベントを取り扱う.
     *
     * @param v Viewクラスインスタンス.
     *          このイベントがhookされたViewのインスタンスが渡される。
     *          このイベントがhookされたViewのIDから処理を割り当てる.
     */
    private void onClickDetail(View v) {
        // Routes by view id. The retention and auto-add-name cases return while the others break,
        // which has the same effect here because nothing follows the switch.
        switch(v.getId()){
            //保存ボタンが押された場合の処理を行う
            case R.id.profileSave:
                onClickDetailSave();
                break;

            case R.id.profileretentionbutton:
                onClickDetailRetention();
                return;

            case R.id.profileautoaddnamebutton:
                onClickDetailAutoAddName();
                return;

            case R.id.profilenfcActionButton:
                onClickDetailNfcAction();
                break;

            default:
                break;
        }
    }

    /**
     * 保留処理
     * 保留の設定を変更
     */
    private void onClickDetailRetention() {
        // The dialog starts from the _N retention values. Its fields are copied back into _N only
        // when OK passes validation, and nothing reaches preferences until the save button is
        // pressed.
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);

        final View layout = inflater.inflate(R.layout.retention_dialog, null);

        TextView textview = (TextView) layout.findViewById(R.id.retentiondialog_textview);

        final CheckBox chkHold = (CheckBox)layout.findViewById(R.id.retentiondialog_ishold);
        final CheckBox chkAuth = (CheckBox)layout.findViewById(R.id.retentiondialog_auth);
        final EditText edtPassword = (EditText)layout.findViewById(R.id.retentiondialog_password);

        chkHold.setChecked(retentionishold_N);
        chkAuth.setChecked(retentionauth_N);
        edtPassword.setText(strRetentionPassword_N);

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // Enablement rule kept here and in both listeners below: the auth box is usable only while
        // hold is checked, and the password field is editable only while hold and auth are both
        // checked.
        if(retentionishold_N) {
            chkAuth.setEnabled(true);
            Common.setEditTextEnabled(edtPassword, retentionauth_N, imm);
        } else {
            chkAuth.setEnabled(false);
            Common.setEditTextEnabled(edtPassword, false, imm);
        }

        //イベント設定
        chkHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(isChecked) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, chkAuth.isChecked(), imm);
                } else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }
        });

        chkAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                if(chkHold.isChecked()) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, isChecked, imm);
                } else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.preview_print_item13));
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setView(layout);

        builder.setPositiveButton(R.string.ok_msg,null);
        builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //なにもしない
            }
        });

        final AlertDialog dlg = builder.create();

        dlg.show();
        //ダイアログのキャンセルを無効化
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String MSG = "";
                // Validation runs only when hold and auth are both checked. It checks, in order:
                // empty password gives the required message; a Common.lenB value outside 5 to 8
                // gives the format message; any non-digit gives the character-type message. Each
                // error goes to the dialog's own text view and returns without dismissing.
                if(chkHold.isChecked() && chkAuth.isChecked()) {
                    if(edtPassword.getText().toString().length() == 0) {
                        MSG = String.format(getString(R.string.MSG_REQUIRED_ERR),getString(R.string.preview_print_retention_password));

                        textview.setText(MSG);
                        return;
                    }
                    if(Common.lenB(edtPassword.getText().toString()) > 8
                        || Common.lenB(edtPassword.getText().toString()) < 5) {
                        MSG = String.format(getString(R.string.MSG_FORMAT_ERR)
                                           ,getString(R.string.preview_print_retention_password)
                                           ,getString(R.string.SUBMSG_RETENTIONPASSWORD_LEN_ERR));

                        textview.setText(MSG);
                        return;
                    }
                    if(edtPassword.getText().toString().length() > 0 && !edtPassword.getText().toString().matches("^[0-9]+$")) {
                        MSG = String.format(getString(R.string.MSG_CHAR_TYPE_ERR)
                                ,getString(R.string.preview_print_retention_password)
                                ,getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));

                        textview.setText(MSG);
                        return;
                    }
                }
                //ダイアログの値を変数に保持
                retentionishold_N = chkHold.isChecked();
                retentionauth_N = chkAuth.isChecked();
                strRetentionPassword_N = edtPassword.getText().toString();
                setRetentionDisplayValue();

                dlg.dismiss();
            }
        });
    }

    /**
     * 自動付加名処理
     * 自動付加名の設定を変更
     */
    private void onClickDetailAutoAddName() {
        // The item order must match setAutoAddNameDisplayValue: index 0 is location and index 1 is
        // IP address. The current _N value preselects the matching item.
        String[] arrayitem = {getString(R.string.autoaddname_location),getString(R.string.autoaddname_ipaddress)};

        AlertDialog builder = new AlertDialog.Builder(this)
               .setIcon(android.R.drawable.ic_menu_more)
               .setTitle(getText(R.string.profileautoaddnamestring))
               .setSingleChoiceItems(arrayitem,intAutoAddName_N, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int idx) {
                       // Tapping an item stores its index and closes the dialog immediately,
                       // without needing OK. The cancel button leaves intAutoAddName_N unchanged.
                       intAutoAddName_N = idx;
                       setAutoAddNameDisplayValue();
                       dialog.dismiss();
                   }
               })
               .setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                   }
               })
               .show();

              // Applied to the dialog that show() returned, so a touch outside does not close it.
              // Only an item tap or cancel closes it.
              builder.setCanceledOnTouchOutside(false);
    }

    /**
     * 本体操作処理
     * 本体操作設定設定を変更
     */
    private void onClickDetailNfcAction() {
        //アラートダイアログ生成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
      //アイコン設定
        builder.setIcon(android.R.drawable.ic_menu_more);
      //ダイアログのタイトル設定
        builder.setTitle(getText(R.string.profilenfcaction));
      //ダイアログをキャンセル可能にするかどうかの設定
        builder.setCancelable(false);
      //カスタムレイアウトをビルダーに設定する
      //LayoutInflaterを取得
        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
      //レイアウトファイルからViewを作成
        final View selectableAlertView = inflater.inflate(R.layout.nfc_application_settings_dialog, null);

      //ラジオボタンの選択状態の設定を行う
        switch (intNfcAction_N){
            // Preselects the radio button for the current value. On Android 10 (Q) and later, a
            // stored 1 (Wi-Fi) preselects the confirm option instead, because the Wi-Fi option is
            // disabled below. Pressing OK then saves 0.
            case 0:
                ((RadioButton)selectableAlertView.findViewById(R.id.rb_confirm_opr)).setChecked(true);
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ((RadioButton) selectableAlertView.findViewById(R.id.rb_confirm_opr)).setChecked(true);
                } else {
                    ((RadioButton) selectableAlertView.findViewById(R.id.rb_radio_wifi)).setChecked(true);
                }
                break;
            case 2:
                ((RadioButton)selectableAlertView.findViewById(R.id.rb_radio_print)).setChecked(true);
                break;
            case 3:
                ((RadioButton)selectableAlertView.findViewById(R.id.rb_radio_scan)).setChecked(true);
                break;
            default:
                break;
        }

        //Android10以上の場合、Wi-Fiの選択肢はグレーアウト表示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This runs after the preselection switch, so the Wi-Fi button ends up unchecked and
            // unusable on Q and later whatever value was stored.
            RadioButton widado = (RadioButton)selectableAlertView.findViewById(R.id.rb_radio_wifi);
            widado.setChecked(false);
            widado.setClickable(false);
            widado.setEnabled(false);
        }

      //ビルダーにレイアウトを設定する
        builder.setView(selectableAlertView);
      //OKボタンイベント設定
        builder.setPositiveButton(getString(R.string.ok_msg),
                                 new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                //選択されたラジオボタンのIDを取得
                RadioGroup rg = (RadioGroup)selectableAlertView.findViewById(R.id.app_control_radio_grp);
                // Maps the checked button back to the codes used by setNfcActionDisplayValue. If
                // no button is checked, the id is -1, the default case applies and intNfcAction_N
                // stays unchanged.
                switch (rg.getCheckedRadioButtonId()) {
                    case R.id.rb_confirm_opr:
                        intNfcAction_N = 0;
                        break;
                    case R.id.rb_radio_wifi:
                        intNfcAction_N = 1;
                        break;
                    case R.id.rb_radio_print:
                        intNfcAction_N = 2;
                        break;
                    case R.id.rb_radio_scan:
                        intNfcAction_N = 3;
                        break;
                    default:
                        break;
                }
                setNfcActionDisplayValue();
                dialog.dismiss();
            }
        });
      //キャンセルボタンイベント設定
        builder.setNegativeButton(getText(R.string.cancel_msg),
                                  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                //なにもしない
            }
        });
      //ダイアログ生成
        builder.create();
      //ダイアログ表示
        builder.show().setCanceledOnTouchOutside(false);
    }

    /**
     * 保存処理
     * 各種設定のみを処理する
     */
    private void onClickDetailSave() {
        //値チェック
        boolean is_delete;
        boolean is_modify;
        boolean is_save;
        boolean is_mfpautoselect;
        boolean is_printhighquality;
        boolean is_searchpublic;
        boolean is_updateselectedmfp;
        boolean useRAWprint;
        boolean is_saveprintsetting;
        boolean is_showbuttonname;
        String str_CommunityString;
        boolean is_RetentionIshold;
        boolean is_RetentionAuth;
        String str_RetentionPassword;
        String str_SendJobTimeout;
        // displayint carries the error code from the two check methods, and displaydata the label
        // of the field that failed, which later becomes the full alert message.
        int displayint = 0;
        String displaydata = "";
        SharedPreferences sharedData;

        //ViewそのものからboolやStringを取得
        is_delete = tbtndelmode.isChecked();
        is_modify = tbtnmodifymode.isChecked();
        is_save = tbtnsaveoutsidemode.isChecked();
        is_mfpautoselect = tbtnmfpautoselect.isChecked();
        is_printhighquality = tbtnprinthighquality.isChecked();
        is_searchpublic = tbtnissearchpublic.isChecked();
        is_updateselectedmfp = tbtnisupdateselectedmfp.isChecked();
        useRAWprint = tbtnuserawprint.isChecked();
        is_saveprintsetting = tbtnissaveprintsetting.isChecked();
        is_showbuttonname = tbtnshowbuttonname.isChecked();
        str_CommunityString = etxtCommunityString.getText().toString();
        is_RetentionIshold = retentionishold_N;
        is_RetentionAuth = retentionauth_N;
        str_RetentionPassword = strRetentionPassword_N;
        str_SendJobTimeout = etxtSendJobTimeout.getText().toString();

        //コミュニティ文字列から空行を除去
        {
            // Removes empty lines before validating and saving. Example: "a\n\nb\n" becomes
            // "a\nb". Blank lines therefore never count toward the ten-line limit. If only blank
            // lines were typed and search is off, the result is "" and the required error follows.
            String[] comArr = str_CommunityString.split("\n", -1);

            StringBuilder sb = new StringBuilder();
            for (String com : comArr) {
                if(com.length()>0){
                    if(sb.length() > 0){
                        sb.append("\n");
                    }
                    sb.append(com);
                }
            }

            str_CommunityString = sb.toString();
        }

        //保存前チェック
        displayint = checkCommunityString(str_CommunityString, is_searchpublic);
        // The label starts as the community string label and is replaced by the job timeout label
        // only when the community check passes. The message therefore always names the check that
        // failed, and case 3 below compares the label to choose its sub-message.
        displaydata = getString(R.string.SUBMSG_COMMUNITYSTRING_ERR);
        if(displayint == 0) {
            displayint = checkSendJobTimeout(str_SendJobTimeout);
            displaydata = getString(R.string.SUBMSG_SENDJOBTIMEOUT_ERR);
        }
        // Maps each code to a message resource: 1 required, 3 character type, 5 length, 102 format
        // and 4 numeric range. The alert is shown and the method returns before anything is
        // written, so the screen stays open.
        if(displayint > 0) {
            switch(displayint) {
                case 1:
                    displaydata = String.format(getString(R.string.MSG_REQUIRED_ERR)
                                               ,displaydata);
                    break;
                case 3:
                    if(displaydata.equals(getString(R.string.SUBMSG_COMMUNITYSTRING_ERR))) {
                        displaydata = String.format(getString(R.string.MSG_CHAR_TYPE_ERR)
                                ,displaydata
                                ,getString(R.string.SUBMSG_COMMUNITYSTRING_LEN_ERR)
                        );
                    } else {
                        displaydata = String.format(getString(R.string.MSG_CHAR_TYPE_ERR)
                                ,displaydata
                                ,getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER)
                        );
                    }
                    break;
                case 5:
                    displaydata = String.format(getString(R.string.MSG_LENGTH_ERR)
                                               ,displaydata
                                               ,getString(R.string.SUBMSG_COMMUNITYSTRING_LEN_ERR));
                    break;
                case 102:
                    displaydata = String.format(getString(R.string.MSG_FORMAT_ERR)
                                               ,displaydata
                                               ,getString(R.string.SUBMSG_COMMUNITYSTRING_FORMAT_ERR));
                    break;
                case 4:
                    displaydata = String.format(getString(R.string.MSG_NUM_RANGE_ERR)
                                               ,displaydata
                                               ,getString(R.string.SUBMSG_SENDJOBTIMEOUT_RANGE));
                    break;

                default:
                    break;
            }
            //表示
            Common.showSimpleAlertDialog(displaydata, this);
            return;
        }

        //保存前処理、もし各設定を保存しないときは-1を保存
        if(!is_saveprintsetting) {
            //用紙サイズ
            profileData.setprintPaperSize(-1);
            //カラーモード
            profileData.setprintColorMode(-1);
            //両面設定
            profileData.setprintDuplexSettings(-1);
        }

        //アプリ共通設定データ保持領域を取得
        sharedData = getSharedPreferences("SharpdeskM",MODE_PRIVATE);

        //フラグ処理
        profileData.setisDelete(is_delete);
        // These setters only change the in-memory ProfileData; nothing reaches preferences until
        // setProfileData below. When per-printer settings saving is off, paper size, colour mode
        // and duplex have already been set to -1 just above.
        profileData.setisModify(is_modify);
        profileData.setisSave(is_save);
        profileData.setisMfpAutoSelect(is_mfpautoselect);
        profileData.setisPrintHighQuality(is_printhighquality);
        profileData.setisSearchPublic(is_searchpublic);
        profileData.setisUpdateSelectedMFP(is_updateselectedmfp);
        profileData.setuseRawprint(useRAWprint);
        profileData.setisSavePrintSetting(is_saveprintsetting);
        profileData.setshowButtonName(is_showbuttonname);
        profileData.setcommunityString(str_CommunityString);
        profileData.setautoAddName(intAutoAddName_N);
        profileData.setretentionIsHold(is_RetentionIshold);
        profileData.setretentionAuth(is_RetentionAuth);
        // The password is stored only when hold and auth are both on; otherwise "" is stored.
        // dispatchKeyEvent normalises the password the same way before comparing.
        if(is_RetentionIshold && is_RetentionAuth) {
            profileData.setretentionPassword(str_RetentionPassword);
        } else {
            profileData.setretentionPassword("");
        }
        // parseInt cannot fail here, because reaching this line needs checkSendJobTimeout to have
        // returned 0, which means digits only and a value from 60 to 300.
        profileData.setsendJobTimeout(Integer.parseInt(str_SendJobTimeout));
        profileData.setNfcAction(intNfcAction_N);

        //データ保持領域に保存を行う
        profileData.setProfileData(sharedData);

        // RESULT_OK is returned only on this path. Every other way out keeps the RESULT_CANCELED
        // set in onCreate or set again by dispatchKeyEvent.
        setResult(RESULT_OK, getIntent());
        finish(); // this Activityを終了

    }

    /**
     * キーディスパッチ.
     * 戻るキーを制御するために用意する.
     * この画面ではバックキーでなんらかのデータを持ち回ることもしないので
     * 内部でキャンセルとして処理する
     *
     * @param event キーイベントクラス.
     * 発生したキーイベントが渡される.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //戻るキーが押された場合は変更の有無を確認してからActivityを終了する
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The back key is handled on release. The press (ACTION_DOWN) is consumed so the
            // default back handling never runs, and keys other than back go to the superclass.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                boolean is_delete;
                boolean is_modify;
                boolean is_save;
                boolean is_mfpautoselect;
                boolean is_printhighquality;
                boolean is_searchpublic;
                boolean is_updateselectedmfp;
                boolean useRAWprint;
                boolean is_saveprintsetting;
                boolean is_showbuttonname;
                String str_CommunityString;
                int int_AutoAddName;
                boolean is_RetentionIshold;
                boolean is_RetentionAuth;
                String str_RetentionPassword;
                String str_SendJobTimeout;
                int int_NfcAction;

                //Viewから各種値を取得
                is_delete = tbtndelmode.isChecked();
                is_modify = tbtnmodifymode.isChecked();
                is_save = tbtnsaveoutsidemode.isChecked();
                is_mfpautoselect = tbtnmfpautoselect.isChecked();
                is_printhighquality = tbtnprinthighquality.isChecked();
                is_searchpublic = tbtnissearchpublic.isChecked();
                is_updateselectedmfp = tbtnisupdateselectedmfp.isChecked();
                useRAWprint = tbtnuserawprint.isChecked();
                is_saveprintsetting = tbtnissaveprintsetting.isChecked();
                is_showbuttonname = tbtnshowbuttonname.isChecked();
                str_CommunityString = etxtCommunityString.getText().toString();
                int_AutoAddName = intAutoAddName_N;
                is_RetentionIshold = retentionishold_N;
                is_RetentionAuth = retentionauth_N;
                // The password is normalised to "" unless hold and auth are both on, matching what
                // onClickDetailSave would store. A password typed while auth is off therefore does
                // not count as a change.
                if(is_RetentionIshold && is_RetentionAuth) {
                    str_RetentionPassword = strRetentionPassword_N;
                } else {
                    str_RetentionPassword = "";
                }
                str_SendJobTimeout = etxtSendJobTimeout.getText().toString();
                int_NfcAction = intNfcAction_N;

                //個別設定に戻る.もし前に変更が加わっている場合はダイアログを表示
                if(isdelmode_F != is_delete ||
                   ismodifymode_F != is_modify ||
                   issavemode_F != is_save ||
                   ismfpautoselect_F != is_mfpautoselect ||
                   isprinthighquality_F != is_printhighquality ||
                   issearchpublic_F != is_searchpublic ||
                   isupdateselectedmfp_F != is_updateselectedmfp ||
                   userawprint_F != useRAWprint ||
                   issaveprintsetting_F != is_saveprintsetting ||
                   showbuttonname_F != is_showbuttonname ||
                   strCommunityString_F.compareTo(str_CommunityString) != 0 ||
                   intAutoAddName_F != int_AutoAddName ||
                   retentionishold_F != is_RetentionIshold ||
                   retentionauth_F != is_RetentionAuth ||
                   strRetentionPassword_F.compareTo(str_RetentionPassword) != 0 ||
                   strSendJobTimeout_F.compareTo(str_SendJobTimeout) != 0 ||
                   intNfcAction_F != int_NfcAction) {

                    // Shown when any value differs from its snapshot. The community text is
                    // compared raw, so adding only a blank line counts as a change. OK finishes
                    // with RESULT_CANCELED and discards the edits; cancel keeps the screen open.
                    AlertDialog.Builder builderback = new AlertDialog.Builder(this);
                    //ダイアログメッセージ内容設定
                    builderback.setMessage(R.string.MSG_SETTING_BACKBUTTON_CONFIRM);
                    builderback.setCancelable(false); //キャンセルを無効化

                    //OKボタンイベント設定
                    builderback.setPositiveButton(getString(R.string.ok_msg),
                                             new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which){
                            Intent intent = getIntent();
                            // 応答値設定
                            setResult(RESULT_CANCELED, intent);

                            //ダイアログが終了するときは、このActivity自身を終了する
                            finish();
                        }
                    });
                    //キャンセルボタンイベント設定
                    builderback.setNegativeButton(getString(R.string.cancel_msg),
                                              new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which){
                            //なにもしない
                        }
                    });
                    //ダイアログ生成
                    builderback.create();
                    //ダイアログ表示
                    builderback.show().setCanceledOnTouchOutside(false);
                }else{
                    // 応答値設定
                    setResult(RESULT_CANCELED, getIntent());

                    //個別設定に戻る
                    finish();
                }
                // Returned after the release is handled, whether the confirmation dialog was shown
                // or the activity finished directly.
                return false;
            }else if(event.getAction() == KeyEvent.ACTION_DOWN){
                //なにもしない
                return true;
            }

        }
        return super.dispatchKeyEvent(event);
    }

    //オプションメニューは表示しない
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false here and from onPrepareOptionsMenu means no options menu is ever shown
        // on this screen.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }
}

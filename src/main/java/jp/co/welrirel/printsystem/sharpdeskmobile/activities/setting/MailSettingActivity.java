/*
 * Shows and edits the mail-receive settings: account name, password, host, port, SSL flag, display
 * count and default display. onCreate loads these from a ProfileData built on the "SharpdeskM"
 * preferences, fills the views, records the starting text values, and sets the result to canceled
 * so leaving without Save reports no change. The Test and Save buttons go through onClick and
 * onClickDetail, and both run the same validation chain, which stops at the first failing check
 * and shows one alert. Test passes the values to ReceiveMailWrapper on a worker thread and reports
 * the outcome when its progress dialog is dismissed. Save writes the values through ProfileData,
 * returns RESULT_OK and closes, while the back key compares the current fields with the recorded
 * values and asks before discarding edits.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.ReceiveMailWrapper;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * メール受信設定
 *
 * メール受信情報の設定に関する処理や、設定値の保存に関わる処理を行う。
 */
public class MailSettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created once in onCreate and reused by onClickDetailSave, so Save updates the same object
     * that supplied the initial values before writing it to preferences.
     */
    private ProfileData profileData;

    /**
     * The view fields are bound in onCreate, and every handler reads the current input from them
     * rather than from profileData.
     */
    private EditText etxtMailSettingAccountName;
    private EditText etxtMailSettingPassword;
    private EditText etxtMailSettingHostName;
    private EditText etxtMailSettingPortNumber;
    private CheckBox chkMailSettingSSL;
    private RadioGroup rdgMailSettingDisplayCount;
    private RadioGroup rdgMailSettingDefaultDisplay;

    /**
     * Starting values recorded at the end of onCreate, read only by dispatchKeyEvent. The two
     * radio groups have no recorded value, so they play no part in the back-key change check.
     */
    private String strMailSettingAccountName_F;
    private String strMailSettingPassword_F;
    private String strMailSettingHostName_F;
    private String strMailSettingPortNumber_F;
    private boolean isMailSettingSSL_F;

    /**
     * The array order defines the stored index: position 0 to 3 is what getCheckedRadioButtonIndex
     * returns and what onCreate uses to pick the button. A stored index outside 0 to 3 would throw
     * ArrayIndexOutOfBoundsException in onCreate.
     */
    private final int[] mRadioButtonCountIds = {                            // 表示件数選択ラジオボタンID格納変数
            R.id.MailSettingDisplayTen,
            R.id.MailSettingDisplayThirty,
            R.id.MailSettingDisplayFifty,
            R.id.MailSettingDisplayHundred };

    /**
     * Same index contract as mRadioButtonCountIds, here for the default display group.
     */
    private final int[] mRadioButtonDefaultIds = {                          // デフォルト表示選択ラジオボタンID格納変数
            R.id.MailSettingDefaultDisplayAll,
            R.id.MailSettingDefaultDisplayUnseen,
            R.id.MailSettingDefaultDisplayToday,
            R.id.MailSettingDefaultDisplaySince};

    /**
     * Assigned in onCreate before the SSL listener is registered. They are used both for an empty
     * stored port and for every SSL toggle.
     */
    private String strDefaultPortNoSslOn;        // "SSL"有効時ポート番号デフォルト値
    private String strDefaultPortNoSslOff;       // "SSL"無効時ポート番号デフォルト値

    /**
     * Written by the test worker thread and read by the dismiss listener on the UI thread. Null
     * means the connection test succeeded, and each Test run overwrites it with its own result.
     */
    private String tempMsg = null;                                                   // テスト実行用

    /**
     * Activityの生成処理
     *
     * メール受信情報登録画面のActivity生成要求を受け、初期化処理を行う。
     *
     * @param savedInstanceState 前回終了時の状態が保存されたオブジェクト
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // メール受信情報登録画面を表示
        setContentView(R.layout.mailsetting);
        setTitle(this.getString(R.string.mailsettingtitle));
        // 項目とメール受信情報の紐づけ、イベントの追加
        etxtMailSettingAccountName = findViewById(R.id.MailSettingAccountName);
        etxtMailSettingPassword = findViewById(R.id.MailSettingPassword);
        etxtMailSettingHostName = findViewById(R.id.MailSettingHostName);
        etxtMailSettingPortNumber = findViewById(R.id.MailSettingPortNumber);
        chkMailSettingSSL = findViewById(R.id.MailSettingSSL);
        rdgMailSettingDisplayCount = findViewById(R.id.MailSettingDisplayCountgroup);
        rdgMailSettingDefaultDisplay = findViewById(R.id.MailSettingDefaultDisplayGroup);
        Button btnMailSettingTest = findViewById(R.id.MailSettingTest);
        btnMailSettingTest.setOnClickListener(this);
        Button btnMailSettingSave = findViewById(R.id.MailSettingSave);
        btnMailSettingSave.setOnClickListener(this);

        // 初期化
        this.setResult(RESULT_CANCELED);
        // 初期値設定
        strDefaultPortNoSslOn = "993";     // ポート番号デフォルト値:SSLあり
        strDefaultPortNoSslOff = "143";    // ポート番号デフォルト値:SSLなし

        // プロファイル情報取得データ取得のPREFERENCSの取得
        SharedPreferences pref = getSharedPreferences("SharpdeskM",
                MODE_PRIVATE);

        // プロファイルクラスの生成
        profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

        // 各設定の状態の設定
        etxtMailSettingAccountName.setText(profileData.getmailSettingAccountName());
        etxtMailSettingPassword.setText(profileData.getmailSettingPassword());
        etxtMailSettingHostName.setText(profileData.getmailSettingHostName());
        // A stored port wins. Only an empty stored port falls back to the SSL-based default: for
        // example, empty port with SSL stored as true shows "993", and with SSL false shows "143".
        if (profileData.getmailSettingPortNumber().length() > 0 ) {
            // ポート番号が設定されていればそのまま表示
            etxtMailSettingPortNumber.setText(profileData.getmailSettingPortNumber());
        } else if  (profileData.getisMailSettingSSL()) {
            // SSLが有効かつポート番号が設定されていない場合：ポート番号デフォルト値(SSLあり)
            etxtMailSettingPortNumber.setText(strDefaultPortNoSslOn);
        } else {
            // SSLが無効かつポート番号が設定されていない場合：ポート番号デフォルト値(SSLなし)
            etxtMailSettingPortNumber.setText(strDefaultPortNoSslOff);
        }
        chkMailSettingSSL.setChecked(profileData.getisMailSettingSSL());
        // The stored indexes are used directly as array positions, so ProfileData must return
        // values between 0 and 3.
        rdgMailSettingDisplayCount.check(mRadioButtonCountIds[profileData.getMailSettingDisplayCountIndex()]);
        rdgMailSettingDefaultDisplay.check(mRadioButtonDefaultIds[profileData.getMailSettingDefaultDisplayIndex()]);

        // 編集前の値の保持を行う
        strMailSettingAccountName_F = etxtMailSettingAccountName.getText().toString().trim();
        // The snapshot is taken after the views are filled, so a defaulted port counts as the
        // starting value. Values are trimmed just as the handlers trim them, so changes to leading
        // or trailing spaces alone are not treated as edits on back.
        strMailSettingPassword_F = etxtMailSettingPassword.getText().toString().trim();
        strMailSettingHostName_F = etxtMailSettingHostName.getText().toString().trim();
        strMailSettingPortNumber_F = etxtMailSettingPortNumber.getText().toString().trim();

        // The SSL state is captured before the change listener below is attached, so setChecked in
        // onCreate does not rewrite the port.
        isMailSettingSSL_F = chkMailSettingSSL.isChecked();

        // チェックボックスのリスナーを設定する
        chkMailSettingSSL.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    // Every toggle replaces whatever port is in the field with the default for the
                    // new state, so a custom port typed before toggling is lost.
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked){
                            // ポート番号(デフォルト 993)をセット
                            etxtMailSettingPortNumber.setText(strDefaultPortNoSslOn);
                        } else {
                            // ポート番号(デフォルト 143)をセット
                            etxtMailSettingPortNumber.setText(strDefaultPortNoSslOff);
                        }
                    }
                });
    }

    /**
     * ポート番号のチェック
     *
     * 対象の文字列を検査し、ポート番号として妥当かどうかを検査する。<br/>
     * 書式と数値の範囲（0～65535）をチェック
     *
     * @param portNumString 対象とする文字列
     * @return 対象の文字列が妥当なポート番号である場合は0<br/>妥当でない場合は以下の値が返る
     *      <li> 0  : 問題ないポート番号</li>
     *      <li> 2  : 不正な書式</li>
     *      <li> 4  : 不正な数値範囲</li>
     */
    private int checkPortNumber(String portNumString) {
        // An empty string is accepted here. Callers enforce presence separately: Test always
        // requires a port, while Save requires one only when any text field is filled.
        if (portNumString.length() <= 0) {
            return 0;
        }
        // Only ASCII digits pass, so "-1", "+80" or "8 0" return 2 before any number parsing.
        if (!portNumString.matches("^[0-9]+$")) {
            // 不正な書式
            return 2;
        }
        // String.matches tests the whole string, so this rejects any multi-digit value with a
        // leading zero: "080" returns 4, while a lone "0" passes through.
        if (portNumString.matches("[0][0-9]+$")) {
            // 不正な数値範囲
            return 4;
        }
        try {
            // Values above 65535, such as "65536", return 4. Digit strings too long for an int,
            // such as "99999999999", make parseInt throw, and the catch also maps that to 4.
            // Negative values cannot reach this point after the digit check.
            if ((Integer.parseInt(portNumString) < 0) || ((Integer.parseInt(portNumString) > 65535))) {
                // 不正な数値範囲
                return 4;
            }
        } catch (Exception e) {
            // 不正な数値範囲
            return 4;
        }
        return 0;
    }

    /**
     * メールアカウント名のチェック
     *
     * 対象の文字列を検査し、アカウント名として妥当かどうかを検査する。<br/>
     * 文字列のバイト数が255以下かチェック
     *
     * @param accountNameString 対象とする文字列
     * @return 対象の文字列が妥当なアカウント名である場合は0<br/>妥当でない場合は以下の値が返る
     *      <li> 0   : 問題ない文字列</li>
     *      <li> 5   : 不正な文字数</li>
     *      <li> 103 : 使用できない文字が含まれる</li>
     * @see Common#lenB(java.lang.String)
     */
    private int checkAccountName(String accountNameString) {
        // The length measure from Common.lenB is checked before the emoji test, so an over-long
        // name containing emoji reports 5, not 103.
        if (Common.lenB(accountNameString) > 255) {
            return 5;
        }

        // The emoji check is skipped for an empty name. A required-field error for an empty name
        // comes from the callers.
        if (accountNameString.length() > 0) {
            // 絵文字が含まれていた場合NGとする
            if (Common.isUsedEmoji(accountNameString)) {
                return 103;
            }
        }
        return 0;
    }

    /**
     * パスワードのチェック
     *
     * 対象の文字列を検査し、パスワードとして妥当かどうかを検査する。<br/>
     * 半角英数字・記号のみが使用されているか、バイト数が32以下かをチェック
     *
     * @param passwordString 対象とする文字列
     * @return 対象の文字列が妥当なパスワードである場合は0<br/>妥当でない場合は以下の値が返る
     *      <li> 0 : 問題ない文字列</li>
     *      <li> 3 : 使用できない文字が含まれる</li>
     *      <li> 5 : 不正な文字数</li>
     */
    private int checkPassword(String passwordString) {
        // The class allows letters, digits and the ranges space to '/', ':' to '@', '[' to '`' and
        // '{' to '~', which together are printable ASCII including space. An empty password skips
        // this test and is accepted. Because this runs first, a password that is both too long and
        // contains other characters returns 3.
        if ((passwordString.length() > 0) && (!passwordString.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]+$"))) {
            // 使用できない文字が含まれる
            return 3;
        }

        // The limit is applied to the trimmed text, so leading and trailing spaces entered by the
        // user never count toward the 32.
        if (Common.lenB(passwordString) > 32) {
            // 32バイトを超える
            return 5;
        }
        return 0;
    }

    /**
     * ホストドメイン名のチェック
     *
     * 対象の文字列を検査し、ホストドメイン名として妥当かどうかを検査する。<br/>
     * バイト数が36以下かチェック
     *
     * @param hostNameString 対象とする文字列
     * @return 対象の文字列が妥当なホストドメイン名である場合は0<br/>妥当でない場合は以下の値が返る
     *      <li> 0   : 問題ない文字列</li>
     *      <li> 5   : 不正な文字数</li>
     *      <li> 103 : 使用できない文字が含まれる</li>
     * @see Common#lenB(java.lang.String)
     */
    private int checkHostName(String hostNameString) {
        // The host limit of 36 is checked before emoji, mirroring checkAccountName with a smaller
        // bound.
        if (Common.lenB(hostNameString) > 36) {
            // 36バイトを超える
            return 5;
        }
        if (hostNameString.length() > 0) {
            // 絵文字が含まれていた場合NGとする
            if (Common.isUsedEmoji(hostNameString)) {
                return 103;
            }
        }
        return 0;
    }

    /**
     * メール受信情報を表すRadioGroup内で有効となっているRadioButtonを通し番号で返す。
     *
     * メール受信情報を表すRadioGroup内で有効となっているRadioButtonを通し番号で返す。
     *
     * @param radioGroup 対象のRadioGroupオブジェクト
     * @param radioButtonIds 対象のRadioGroup内のRadioButtonIDリスト
     * @return 引数で指定されたRadioGroup内で有効となっているRadioButtonの通し番号
     */
    private int getCheckedRadioButtonIndex(RadioGroup radioGroup, int[] radioButtonIds) {
        // 有効となっているRadioButtonの通し番号の取得
        int activeID = radioGroup.getCheckedRadioButtonId();

        // 引数のRadioButtonIDリストと一致した場合そのインデックスを返す
        int idx = 0;
        // Returns the position of the first id equal to the checked one. If nothing is checked
        // (getCheckedRadioButtonId gives -1) or the id is not listed, the loop ends and 0 is used.
        for (int id: radioButtonIds) {
            if (activeID == id) {
                return idx;
            }
            idx++;
        }

        // 該当が見つからない場合、先頭を返す
        return 0;
    }

    /**
     * 各ボタン押下時の処理
     *
     * メール受信情報が設定されたファイルへの保存処理やテスト処理を行う。<br/>
     * 実際の処理の振り分けは{@link #onClickDetail(android.view.View)}メソッドで行う。
     *
     * @param v 操作を受けたView
     */
    public void onClick(View v) {
        // ボタン連打制御用にいったんすべてのボタンを非活性に変更
        final List<View> viewButtons = Common.getViewsAndSetClickableFalse(
                this, new Integer[]{R.id.MailSettingTest, R.id.MailSettingSave});
        // Buttons are re-enabled once onClickDetail returns. For Test that is right after the
        // worker thread starts, not when the connection test ends; during the test the
        // non-cancelable progress dialog blocks the screen instead.
        onClickDetail(v);
        Common.setClickableTrueDelay(viewButtons);
    }

    /**
     * 各ボタン処理の振り分け
     *
     * 各ボタンの押下状態に合わせて処理を割り振る。
     *
     * @param v 操作を受けたView
     */
    private void onClickDetail(View v) {
        // Clicks on any view other than the two buttons fall to the default branch and do nothing,
        // but the buttons are still disabled and re-enabled around the call.
        int btn_id = v.getId();

        switch (btn_id) {
            case R.id.MailSettingTest:
                // テストキー押下を選択
                onClickDetailTest();
                break;
            case R.id.MailSettingSave:
                // 保存キー押下を選択
                onClickDetailSave();
                break;
            default:
                break;
        }
    }

    /**
     * テストボタン押下時の処理
     *
     * 設定値のチェックを行い、チェックOKだった場合にメール状態取得処理を実行する。
     */
    private void onClickDetailTest() {
        // 各設定の取得
        String strMailSettingAccountName = etxtMailSettingAccountName.getText().toString().trim();
        String strMailSettingPassword = etxtMailSettingPassword.getText().toString().trim();
        String strMailSettingHostName = etxtMailSettingHostName.getText().toString().trim();
        String strMailSettingPortNumber = etxtMailSettingPortNumber.getText().toString().trim();
        boolean isMailSettingSSL = chkMailSettingSSL.isChecked();

        // 入力の必須チェック
        String checkItem = "";           // エラー項目
        int checkResult = 0;
        // Required fields are checked in the order account, host, port, and the first empty one
        // sets code 1. Password is optional for Test.
        if (strMailSettingAccountName.length() == 0) {
            checkItem = getString(R.string.SUBMSG_MAIL_ACCOUNTNAME_ERR);
            checkResult = 1;
        } else if (strMailSettingHostName.length() == 0) {
            checkItem = getString(R.string.SUBMSG_MAIL_HOSTNAME_ERR);
            checkResult = 1;
        } else if (strMailSettingPortNumber.length() == 0) {
            checkItem = getString(R.string.SUBMSG_MAIL_PORTNUMBER_ERR);
            checkResult = 1;
        }

        // 入力データの詳細チェック
        String strConfSub = "";                 // 詳細チェックエラー内容
        // アカウント名
        if (checkResult == 0) {
            // Each detailed check runs only while checkResult is still 0, and it assigns checkItem
            // and strConfSub even when it passes. As a result, the labels in use when a later
            // check fails always belong to that failing check.
            checkResult =  checkAccountName(strMailSettingAccountName);
            checkItem = getString(R.string.SUBMSG_MAIL_ACCOUNTNAME_ERR);
            strConfSub = getString(R.string.SUBMSG_FTPUSERNAME_LEN_ERR);
        }
        // パスワード
        if (checkResult == 0) {
            checkResult =  checkPassword(strMailSettingPassword);
            checkItem = getString(R.string.SUBMSG_MAIL_PASSWORD_ERR);
            strConfSub = getString(R.string.SUBMSG_FTPPASSWORD_LEN_ERR);
        }
        // ホストドメイン
        if (checkResult == 0) {
            checkResult =  checkHostName(strMailSettingHostName);
            checkItem = getString(R.string.SUBMSG_MAIL_HOSTNAME_ERR);
            strConfSub = getString(R.string.SUBMSG_PROFILENAME_LEN_ERR);
        }
        // ポート番号
        if (checkResult == 0) {
            // strConfSub is left as the host-name text here, but the port codes 2 and 4 use
            // SUBMSG_PORTNO_RANGE instead, so that value goes unused.
            checkResult = checkPortNumber(strMailSettingPortNumber);
            checkItem = getString(R.string.SUBMSG_MAIL_PORTNUMBER_ERR);
        }

        // エラーメッセージ作成
        if (checkResult > 0) {
            String message = "";
            // Codes map to message templates. For example, a host of 40 units from Common.lenB
            // gives 5, which becomes MSG_LENGTH_ERR filled with the host label and strConfSub. An
            // emoji in the account name gives 103, which becomes MSG_CHAR_TYPE_ERR with
            // SUBMSG_EMOJI.
            switch (checkResult) {
                case 1:
                    message = String.format(getString(R.string.MSG_REQUIRED_ERR), checkItem);
                    break;
                case 2:
                    message = String.format(getString(R.string.MSG_FORMAT_ERR), checkItem,
                            getString(R.string.SUBMSG_PORTNO_RANGE));
                    break;
                case 3:
                    message = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), checkItem,
                            strConfSub);
                    break;
                case 4:
                    message = String.format(getString(R.string.MSG_NUM_RANGE_ERR), checkItem,
                            getString(R.string.SUBMSG_PORTNO_RANGE));
                    break;
                case 5:
                    message = String.format(getString(R.string.MSG_LENGTH_ERR), checkItem,
                            strConfSub);
                    break;
                case 103:
                    message = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), checkItem,
                            getString(R.string.SUBMSG_EMOJI));
                    break;
                default:
                    break;
            }
            // エラーアラートの表示
            Common.showSimpleAlertDialog(message,
                    MailSettingActivity.this);
        } else {
            // 入力データ詳細チェックOKの場合
            // 通信中プログレス表示
            final ProgressDialog pDialog = new ProgressDialog(this);
            // The dialog is shown before the worker starts, so the screen is covered for the whole
            // test.
            pDialog.setMessage(getString(R.string.MSG_WAITING));
            // With back and outside touches disabled, the only way the dialog closes is the
            // worker's dismiss call, which is what triggers the result alert.
            pDialog.setCancelable(false);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();

            // 通信終了時、ダイアログで接続結果の表示
            pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Success is judged only by tempMsg being null. Any returned text selects the
                    // failure message, and that text itself is not displayed.
                    if (tempMsg == null){
                        Common.showSimpleAlertDialog(R.string.MSG_MAILTEST_SUCCESS, MailSettingActivity.this);
                    } else {
                        Common.showSimpleAlertDialog(R.string.MSG_MAILTEST_FAIL, MailSettingActivity.this);
                    }
                }
            });

            // 接続テスト処理を呼び出す
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // NFCが無効設定されていない場合、通信中は無効に設定
                    boolean bDenyNfc = NFCAcceptedDialogActivity.isDenyNfc();
                    // The flag is changed only when NFC was not already denied, and the finally
                    // block restores it only in that same case, so a deny set elsewhere is left in
                    // place.
                    if(!bDenyNfc){
                        NFCAcceptedDialogActivity.setDenyNfc(true);
                    }
                    try {
                        try {
                            // A half-second pause happens before connecting. An interrupt only
                            // cuts the pause short and does not stop the test.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // 何もしない
                        }

                        // メール情報受信共通クラス呼び出し
                        ReceiveMailWrapper receiveMail = ReceiveMailWrapper.getInstance();

                        // メールサーバへのログインチェック
                        receiveMail.setmailSettingAccountName(strMailSettingAccountName);
                        // These values are the trimmed ones validated above, captured by the inner
                        // class because they are effectively final locals.
                        receiveMail.setmailSettingPassword(strMailSettingPassword);
                        receiveMail.setmailSettingHostName(strMailSettingHostName);
                        receiveMail.setmailSettingPortNumber(strMailSettingPortNumber);
                        receiveMail.setisMailSettingSSL(isMailSettingSSL);
                        // testMailConnect runs on this worker thread. Its return value is stored
                        // in the field so that the dismiss listener, running later on the UI
                        // thread, can read it.
                        tempMsg=receiveMail.testMailConnect(MailSettingActivity.this);
                        // ログイン成功時はtempMsg==null
                    } finally {
                        // NFC無効設定状態を戻す（通信前のNFC無効設定と異なる場合）
                        if(!bDenyNfc){
                            // Restored inside finally, so NFC handling returns to its earlier
                            // state even if the connection attempt throws.
                            NFCAcceptedDialogActivity.setDenyNfc(false);
                        }
                    }
                    // ダイアログを閉じる
                    pDialog.dismiss();
                }
            });
            // The click handler returns right after start, and the result is delivered later
            // through pDialog's dismiss listener.
            thread.start();
        }
    }

    /**
     * 保存ボタン押下時の処理
     *
     * 設定値のチェックを行い、チェックOKだった場合にメール受信情報をファイルに保存する。<br/>
     */
    private void onClickDetailSave() {
        // 各設定の取得
        String strMailSettingAccountName = etxtMailSettingAccountName.getText().toString().trim();
        String strMailSettingPassword = etxtMailSettingPassword.getText().toString().trim();
        String strMailSettingHostName = etxtMailSettingHostName.getText().toString().trim();
        String strMailSettingPortNumber = etxtMailSettingPortNumber.getText().toString().trim();
        boolean isMailSettingSSL = chkMailSettingSSL.isChecked();

        // 入力の必須チェック
        String checkItem = "";           // エラー項目
        int checkResult = 0;
        // Fields are required only if at least one text field has content, so clearing all four
        // saves an empty configuration. For example, typing only a password fails with code 1 on
        // the account name. The password itself is never required.
        if ((strMailSettingAccountName.length() > 0) || (strMailSettingPassword.length() > 0)
                || (strMailSettingHostName.length() > 0) || (strMailSettingPortNumber.length() > 0)) {
            // 4つの文字列のいずれかに入力がある場合は全て必須
            if (strMailSettingAccountName.length() == 0) {
                checkItem = getString(R.string.SUBMSG_MAIL_ACCOUNTNAME_ERR);
                checkResult = 1;
            } else if (strMailSettingHostName.length() == 0) {
                checkItem = getString(R.string.SUBMSG_MAIL_HOSTNAME_ERR);
                checkResult = 1;
            } else if (strMailSettingPortNumber.length() == 0) {
                checkItem = getString(R.string.SUBMSG_MAIL_PORTNUMBER_ERR);
                checkResult = 1;
            }
        }

        // 入力データの詳細チェック
        String strConfSub = "";                 // 詳細チェックエラー内容
        // アカウント名
        if (checkResult == 0) {
            // This is the same first-failure validation chain as in onClickDetailTest. An
            // all-empty form passes every check, because each check accepts an empty string.
            checkResult =  checkAccountName(strMailSettingAccountName);
            checkItem = getString(R.string.SUBMSG_MAIL_ACCOUNTNAME_ERR);
            strConfSub = getString(R.string.SUBMSG_FTPUSERNAME_LEN_ERR);
        }
        // パスワード
        if (checkResult == 0) {
            checkResult =  checkPassword(strMailSettingPassword);
            checkItem = getString(R.string.SUBMSG_MAIL_PASSWORD_ERR);
            strConfSub = getString(R.string.SUBMSG_FTPPASSWORD_LEN_ERR);
        }
        // ホストドメイン
        if (checkResult == 0) {
            checkResult =  checkHostName(strMailSettingHostName);
            checkItem = getString(R.string.SUBMSG_MAIL_HOSTNAME_ERR);
            strConfSub = getString(R.string.SUBMSG_PROFILENAME_LEN_ERR);
        }
        // ポート番号
        if (checkResult == 0) {
            checkResult = checkPortNumber(strMailSettingPortNumber);
            checkItem = getString(R.string.SUBMSG_MAIL_PORTNUMBER_ERR);
        }

        // エラーメッセージ作成
        if (checkResult > 0) {
            String message = "";
            switch (checkResult) {
                case 1:
                    message = String.format(getString(R.string.MSG_REQUIRED_ERR), checkItem);
                    break;
                case 2:
                    message = String.format(getString(R.string.MSG_FORMAT_ERR), checkItem,
                            getString(R.string.SUBMSG_PORTNO_RANGE));
                    break;
                case 3:
                    message = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), checkItem,
                            strConfSub);
                    break;
                case 4:
                    message = String.format(getString(R.string.MSG_NUM_RANGE_ERR), checkItem,
                            getString(R.string.SUBMSG_PORTNO_RANGE));
                    break;
                case 5:
                    message = String.format(getString(R.string.MSG_LENGTH_ERR), checkItem,
                            strConfSub);
                    break;
                case 103:
                    message = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), checkItem,
                            getString(R.string.SUBMSG_EMOJI));
                    break;
                default:
                    break;
            }
            // エラーアラートの表示
            Common.showSimpleAlertDialog(message,
                    MailSettingActivity.this);
        } else {
            // 入力データ詳細チェックOKの場合

            // メール受信情報を保持するPREFERENCESを取得
            SharedPreferences pref = getSharedPreferences("SharpdeskM",
                    MODE_PRIVATE);

            // メール受信情報をセットする
            profileData.setmailSettingAccountName(strMailSettingAccountName);
            // Values go into the profileData created in onCreate. Nothing is written to
            // preferences until setProfileData is called below.
            profileData.setmailSettingPassword(strMailSettingPassword);
            profileData.setmailSettingHostName(strMailSettingHostName);
            profileData.setmailSettingPortNumber(strMailSettingPortNumber);
            profileData.setisMailSettingSSL(isMailSettingSSL);
            // The checked buttons are turned back into indexes in array order, so they match what
            // onCreate reads the next time the screen opens.
            profileData.setMailSettingDisplayCountIndex(
                    getCheckedRadioButtonIndex(rdgMailSettingDisplayCount, mRadioButtonCountIds));
            profileData.setMailSettingDefaultDisplayIndex(
                    getCheckedRadioButtonIndex(rdgMailSettingDefaultDisplay, mRadioButtonDefaultIds));

            // メール受信情報をPrefarenceに書き込む
            profileData.setProfileData(pref);

            // 設定完了
            setResult(RESULT_OK, getIntent());
            // RESULT_OK is returned together with the launching intent, replacing the canceled
            // result set in onCreate.
            finish();
        }
    }

    /**
     * キー押下時の処理
     *
     * 戻るキー押下時の振る舞いを設定する。<br/>
     * 戻るキー以外のキーは伝播される。
     *
     * @param event キーイベント
     * @return キーイベントが消費された場合はtrue<br/>伝播していく場合はfalse
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // キーコード取得
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back is acted on only at key release. The press is consumed below, so the default
            // back handling never runs for this key.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // 各設定値の取得
                String strAccountNameN = etxtMailSettingAccountName.getText().toString().trim();
                // Despite its name, this variable holds the password field's value, compared
                // against strMailSettingPassword_F.
                String strUserNameN = etxtMailSettingPassword.getText().toString().trim();
                String strHostNameN = etxtMailSettingHostName.getText().toString().trim();
                String strPortNumberN = etxtMailSettingPortNumber.getText().toString().trim();
                boolean isSslN = chkMailSettingSSL.isChecked();

                // 各設定値が変更されていなければ変更前表示の状態とする
                // 比較の対象は 変更前(F) と 現在値(N)
                if ((strMailSettingAccountName_F.compareTo(strAccountNameN) == 0)       // 変更なし
                        && (strMailSettingPassword_F.compareTo(strUserNameN) == 0)      // 変更なし
                        && (strMailSettingHostName_F.compareTo(strHostNameN) == 0)      // 変更なし
                        && (strMailSettingPortNumber_F.compareTo(strPortNumberN) == 0)  // 変更なし
                        && (isMailSettingSSL_F == isSslN))
                {
                    // 変更なしの場合
                    this.setResult(RESULT_CANCELED, getIntent());
                    // With no text or SSL change, the screen closes as canceled right away, even
                    // though the radio selections may have been changed.
                    finish();
                    return false;
                } else {
                    // 変更ありの場合
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Any difference in the four trimmed texts or the SSL flag leads here.
                    // Choosing OK discards the edits and closes with RESULT_CANCELED.
                    builder.setMessage(R.string.MSG_SETTING_BACKBUTTON_CONFIRM);
                    // Non-cancelable, so the back key does not close this prompt; only its two
                    // buttons do, and outside touches are blocked at dialog creation below.
                    builder.setCancelable(false);

                    // OKボタン押下処理
                    builder.setPositiveButton(this.getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // 変更を破棄して画面を閉じる
                                    Intent intent = MailSettingActivity.this.getIntent();
                                    MailSettingActivity.this.setResult(RESULT_CANCELED, intent);
                                    MailSettingActivity.this.finish();
                                }
                            }
                    );

                    // Cancelボタン押下処理
                    builder.setNegativeButton(this.getString(R.string.cancel_msg),
                            new DialogInterface.OnClickListener() {
                                // Cancel only closes the prompt, which AlertDialog buttons do by
                                // default. The screen and its edited values stay as they were.
                                public void onClick(DialogInterface dialog, int id) {
                                    return;
                                }
                            }
                    );
                    // アラートダイアログを生成
                    builder.create();

                    // 表示
                    AlertDialog dialog = builder.show();
                    // builder.show creates and shows its own dialog, and this setting applies to
                    // that instance.
                    dialog.setCanceledOnTouchOutside(false);
                    return false;
                }
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Consuming the back key press keeps the framework from finishing the activity
                // before the release is handled above.
                return true;
            }
        }
        // All other keys, and other back-key actions, take the normal dispatch path.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Activityのメニュー生成処理
     *
     * Activityに設定されるメニューを生成する。
     *
     * @param menu メニュー表示内容を保持するメニューオブジェクト
     * @return デフォルトの挙動にまかせる場合はfalse
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returning false means no options menu is displayed for this screen.
        return false;
    }

    /**
     * Activityのメニュー変更時処理
     *
     * Activityのメニューが呼び出される前にコールバックされる。
     *
     * @param menu メニュー表示内容を保持するメニューオブジェクト
     * @return デフォルトの挙動にまかせる場合はfalse
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Returning false here also keeps the menu from being shown each time it would open.
        return false;
    }
}

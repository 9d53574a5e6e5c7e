package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * Print preview screen with dialogs for the print range and for retention (hold) settings, plus a
 * confirmation before printing without PS and without N-up. The settings live in the fields below
 * and change only when a dialog's OK passes its checks.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

    private final Handler mHandler = new Handler();
    private ProgressDialog mProgressDialog;

    // 印刷範囲
    /** 印刷範囲の選択肢. */
    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
    /** 印刷範囲の何ページ目から. */
    private int mPrintRangeFrom = 1;
    /** 印刷範囲の何ページ目まで. */
    private int mPrintRangeTo = 99;
    /** 印刷範囲の何ページ目まで（最大ページ）. */
    private int mPrintMaxPage = 99;
    /** 印刷範囲のさらに詳細な直接入力. */
    private String mPrintRangeDirect = "";

    // 保留
    /** 保留印刷を行うかどうか. */
    private boolean mIsRetentionHold = false;
    /** 保留印刷のユーザー認証を行うかどうか. */
    private boolean mIsRetentionAuth = false;
    /** 保留印刷のパスワード. */
    private String mRetentionPassword = "";
    // プリントリリース
    /** 保留プリントジョブをプリントリリースで印刷するかどうか. */
    private boolean mIsPrintRelease = false;

    // NFC拒否の設定フラグ
    private boolean mSetDenyNfc = false;

    /**
     * オプション保留.
     */
    private void onClickDetailRetention()
    {
        // Opens the retention dialog filled from the fields. The fields are written back only when
        // OK passes the checks; Cancel or back leaves them as they were.
        LayoutInflater factory = Common.getLayoutInflaterByVersion(this);
        final View textEntryView = factory.inflate(R.layout.retention_dialog, null);
        final TextView tvError = (TextView) textEntryView.findViewById(R.id.retentiondialog_textview);
        final CheckBox chkHold = (CheckBox) textEntryView.findViewById(R.id.retentiondialog_ishold);
        final CheckBox chkAuth = (CheckBox) textEntryView.findViewById(R.id.retentiondialog_auth);
        final EditText edtPassword = (EditText) textEntryView.findViewById(R.id.retentiondialog_password);
        // 選択項目を設定する
        chkHold.setChecked(mIsRetentionHold);
        chkAuth.setChecked(mIsRetentionAuth);
        edtPassword.setText(mRetentionPassword);
        // 初期の入力ボックスの状態を設定する
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Applies the same rule as the listeners below: authentication is usable only with hold
        // on, and the password only with both on. The listeners are attached after the boxes are
        // set, so this initial state has to be applied by hand.
        if (mIsRetentionHold == true) {
            chkAuth.setEnabled(true);
            Common.setEditTextEnabled(edtPassword, mIsRetentionAuth, imm);
        }
        else {
            chkAuth.setEnabled(false);
            Common.setEditTextEnabled(edtPassword, false, imm);
        }

        // 保留のチェックボックスが押されたか
        chkHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked == true) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, chkAuth.isChecked(), imm);
                }
                else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }
        });
        // ユーザー認証のチェックボックスが押されたか
        chkAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the authentication box enabled in step with hold. The password is enabled
                // only when this box is also checked.
                if (chkHold.isChecked() == true) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, isChecked, imm);
                }
                else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }
        });

        // 詳細設定
        // OKボタンは入力チェックに成功した場合のみ閉じ、失敗した場合はエラーを表示する

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getText(R.string.preview_print_item13));
        ad.setIcon(android.R.drawable.ic_menu_more);
        ad.setView(textEntryView);
        // A null listener here, replaced after show(), keeps the dialog open when validation
        // fails. A listener set on the builder would dismiss the dialog on every press.
        ad.setPositiveButton(R.string.ok_msg, null);
        ad.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dlg = ad.create();
        dlg.show();
        // Outside touches no longer close the dialog, so a stray tap does not throw away edits.
        // Back still cancels.
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);
        // getButton returns the button only once the dialog is shown, so this must come after
        // show(). The fields are written only after every check passes, so Cancel leaves the saved
        // settings unchanged.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 入力チェック
                if (chkHold.isChecked() == true && chkAuth.isChecked() == true) {
                    // パスワードがない
                    if (edtPassword.getText().toString().length() == 0) {
                        String ms = String.format(getString(R.string.MSG_REQUIRED_ERR),
                                getString(R.string.preview_print_retention_password));
                        tvError.setText(ms);
                        return;
                    }
                    // パスワードが５バイトより短い、もしくは８バイトより長い
                    if (8 < Common.lenB(edtPassword.getText().toString())
                            || 5 > Common.lenB(edtPassword.getText().toString())) {
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                getString(R.string.preview_print_retention_password),
                                getString(R.string.SUBMSG_RETENTIONPASSWORD_LEN_ERR));
                        tvError.setText(ms);
                        return;
                    }
                    // パスワードが数字以外を含む
                    if (0 < edtPassword.getText().toString().length()
                            && !edtPassword.getText().toString().matches("^[0-9]+$")) {
                        String ms = String.format(getString(R.string.MSG_CHAR_TYPE_ERR),
                                getString(R.string.preview_print_retention_password),
                                getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
                        tvError.setText(ms);
                        return;
                    }
                }
                // チェック通ったので適用しクローズ
                mIsRetentionHold = chkHold.isChecked();
                mIsRetentionAuth = chkAuth.isChecked();
                // The password is stored even when authentication is off, so it reappears the next
                // time the dialog opens.
                mRetentionPassword = edtPassword.getText().toString();
                // 保留設定されていたら、プリントリリースを否とする
                if (mIsRetentionHold == true) {
                    mIsPrintRelease = false;
                }
                // Refreshes the screen from the new retention and print release values before the
                // dialog closes.
                updateUIByMfpCapable();
                dlg.dismiss();
            }
        });
    }

    /**
     * 印刷範囲設定
     */
    private void onClickDetailRange()
    {
        // Opens the print range dialog with three choices: all pages, a From-To pair picked from
        // lists, or free text such as "1-3,5". The fields change only on a valid OK.
        LayoutInflater factory = Common.getLayoutInflaterByVersion(this);
        final View textEntryView = factory.inflate(R.layout.rangeinput_dialog, null);
        final TextView tvError = (TextView) textEntryView.findViewById(R.id.rangeinputdialog_textview);
        final RadioGroup rdog = (RadioGroup) textEntryView.findViewById(R.id.rangeinputdialog_rangegroup);
        final Button btnFrom = (Button) textEntryView.findViewById(R.id.rangeinputdialog_rangefrom);
        final Button btnTo = (Button) textEntryView.findViewById(R.id.rangeinputdialog_rangeto);
        final EditText edtDirect = (EditText) textEntryView.findViewById(R.id.rangeinputdialog_directrange);
        // 初期ステート設定
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The radio listener is attached after this call, so the initial enabled state is applied
        // by hand below.
        rdog.check(mChoicePrintRange);
        if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
            btnFrom.setEnabled(false);
            btnTo.setEnabled(false);
            Common.setEditTextEnabled(edtDirect, false, imm);
        }
        else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
            btnFrom.setEnabled(true);
            btnTo.setEnabled(true);
            Common.setEditTextEnabled(edtDirect, false, imm);
        }
        else { // mChoicePrintRange == R.id.rangeinputdialog_directinput
            btnFrom.setEnabled(false);
            btnTo.setEnabled(false);
            Common.setEditTextEnabled(edtDirect, true, imm);
        }

        // ラジオボタンが押された
        rdog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rangeinputdialog_rangeall) {
                    btnFrom.setEnabled(false);
                    btnTo.setEnabled(false);
                    Common.setEditTextEnabled(edtDirect, false, imm);
                }
                else if (checkedId == R.id.rangeinputdialog_rangeinput) {
                    btnFrom.setEnabled(true);
                    btnTo.setEnabled(true);
                    Common.setEditTextEnabled(edtDirect, false, imm);
                }
                else {
                    btnFrom.setEnabled(false);
                    btnTo.setEnabled(false);
                    Common.setEditTextEnabled(edtDirect, true, imm);
                }
            }
        });

        // 選択項目を設定する
        btnFrom.setText(Integer.toString(mPrintRangeFrom));
        btnTo.setText(Integer.toString(mPrintRangeTo));
        edtDirect.setText(mPrintRangeDirect);

        // 詳細設定
        // OKボタンは入力チェックに成功した場合のみ閉じ、失敗した場合はエラーを表示する

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getText(R.string.preview_print_item11));
        ad.setIcon(android.R.drawable.ic_menu_more);
        ad.setView(textEntryView);
        ad.setPositiveButton(R.string.ok_msg, null);
        ad.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dlg = ad.create();
        dlg.show();
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);
        // Same pattern as the retention dialog: the dialog stays open with a message until the
        // input is valid.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_rangeinput) {
                    // The button text is set from ints in this method, so the parse expects a
                    // plain number. The pickers do not keep From at or below To; that order is
                    // checked only here.
                    int from = Integer.parseInt(btnFrom.getText().toString());
                    int to = Integer.parseInt(btnTo.getText().toString());
                    if (from > to) {
                        // 範囲入力のFromが大きい
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR2),
                                getString(R.string.rangeinputdialog_rangeinput));
                        tvError.setText(ms);
                        return;
                    }
                }
                else if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_directinput) {
                    String pdiStr = getString(R.string.rangeinputdialog_directinput);
                    String pErrMsg = getString(R.string.SUBMSG_PRINTNUMBER_ERR);
                    // Surrounding spaces are ignored, and the trimmed text is what gets saved.
                    String d = edtDirect.getText().toString().trim();
                    if (d.length() == 0) {
                        //
                        // 直接入力がブランクである
                        //
                        String ms = String.format(getString(R.string.MSG_REQUIRED_ERR),
                                pdiStr);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches("^[0-9 \\,\\-]+$") == false) {
                        //
                        // 直接入力が数字とカンマとブランクとハイフンで構成されていない
                        //
                        String ms = String.format(getString(R.string.MSG_CHAR_TYPE_ERR),
                                pdiStr, pErrMsg);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches(".*[0-9]+ +[0-9]+.*") == true) {
                        //
                        // 直接入力の数字の間にブランクがある
                        //
                        String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                pdiStr, pfStr);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches(".*-+ *[0-9]+ *-+.*") == true) {
                        //
                        // 直接入力のハイフンの間に数字がある
                        //
                        String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                pdiStr, pfStr);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches(".*- *-.*") == true) {
                        //
                        // 直接入力のハイフンが連続している
                        //
                        String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                pdiStr, pfStr);
                        tvError.setText(ms);
                        return;
                    }
                    else if (d.matches("^[- ,]+$") == true) {
                        //
                        // 数字が存在しない
                        //
                        String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                pdiStr, pfStr);
                        tvError.setText(ms);
                        return;
                    }
                    // カンマで細かく分ける
                    String[] s = d.split(",", -1);
                    for (String s1 : s) {
                        String[] sd = s1.split("-", -1);
                        // A lone hyphen, such as the middle piece of "1,-,3", splits into two
                        // empty sides and is rejected.
                        if (sd.length == 2
                                && sd[0].trim().length() == 0
                                && sd[1].trim().length() == 0) {
                            //
                            // ハイフンの前後が空である
                            //
                            String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                            String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                    pdiStr, pfStr);
                            tvError.setText(ms);
                            return;
                        }
                        if (sd.length == 2
                                && sd[0].trim().length() > 0
                                && sd[1].trim().length() > 0) {
                            // A side that fails to parse, such as a number too large for int,
                            // stays at Integer.MAX_VALUE. So "99999999999-5" is reported as
                            // reversed, while "3-99999999999", or a piece where both sides fail,
                            // passes this check.
                            int from = Integer.MAX_VALUE;
                            int to = Integer.MAX_VALUE;
                            try {
                                from = Integer.parseInt(sd[0].trim());
                            } catch (Exception e) {
                            }
                            try {
                                to = Integer.parseInt(sd[1].trim());
                            } catch (Exception e) {
                            }
                            if (from > to) {
                                //
                                // 範囲の始点が終点より大きい
                                //
                                String pfStr = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                                String ms = String.format(getString(R.string.MSG_FORMAT_ERR),
                                        pdiStr, pfStr);
                                tvError.setText(ms);
                                return;
                            }
                        }
                    }
                }
                // チェック通ったので適用しクローズ
                mChoicePrintRange = rdog.getCheckedRadioButtonId();
                if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                    mPrintRangeFrom = 1;
                    mPrintRangeTo = mPrintMaxPage;
                    mPrintRangeDirect = "";
                }
                else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                    mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
                    mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
                    mPrintRangeDirect = "";
                }
                else { // mChoicePrintRange == R.id.rangeinputdialog_directinput
                    mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
                    mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
                    mPrintRangeDirect = edtDirect.getText().toString().trim();
                }
                dlg.dismiss();
                // The label shows "From-To" for a range, for example "3-7", or the trimmed direct
                // text.
                if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                    ((TextView) findViewById(R.id.txtHanni)).setText(getString(R.string.rangeinputdialog_rangeall));
                }
                else {
                    if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                        ((TextView) findViewById(R.id.txtHanni)).setText(mPrintRangeFrom + "-"
                                + mPrintRangeTo);
                    }
                    else {
                        ((TextView) findViewById(R.id.txtHanni)).setText(mPrintRangeDirect);
                    }
                }
            }
        });

        // 【重要】最初に一度だけ呼び出して、使いまわしましょう
        final String[] count_item_list = stringTableByMaxPage();

        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item11))
                        .setSingleChoiceItems(
                                count_item_list,
                                Integer.parseInt(btnFrom.getText().toString()) - 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        btnFrom.setText(Integer.toString(which + 1));
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // 何もしない
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
                                        // At most two ASCII digits can be typed, so the value is 0
                                        // to 99 before the clamp below.
                                        editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
                                        editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                                        editView.setText(btnFrom.getText().toString());
                                        Dialog dialog2 = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(getText(R.string.preview_print_item11))
                                                .setNegativeButton(getText(R.string.cancel_msg),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .setPositiveButton(getText(R.string.ok_msg),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        // 不正な入力や0の場合は1とする
                                                        int num = 1;
                                                        try {
                                                            int parsed = Integer.parseInt(editView.getText().toString());
                                                            if (parsed != 0)
                                                            {
                                                                num = parsed > mPrintMaxPage ? mPrintMaxPage : parsed;
                                                            }
                                                        }
                                                        catch (NumberFormatException e) {
                                                        }
                                                        btnFrom.setText(Integer.toString(num));
                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();
                                        dialog2.setCanceledOnTouchOutside(false);
                                    }
                                }
                        ).show();
                dialog.setCanceledOnTouchOutside(false);
            }
        });
        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new AlertDialog.Builder(
                        SplitBasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item11))
                        .setSingleChoiceItems(
                                count_item_list,
                                Integer.parseInt(btnTo.getText().toString()) - 1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        btnTo.setText(Integer.toString(which + 1));
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final EditText editView = new EditText(SplitBasePrintPreviewActivity.this);
                                        // Same input limits and clamp as the From picker.
                                        editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
                                        editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                                        editView.setText(btnTo.getText().toString());
                                        Dialog dialog2 = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(getText(R.string.preview_print_item11))
                                                .setNegativeButton(getText(R.string.cancel_msg),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                })
                                                .setPositiveButton(getText(R.string.ok_msg),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        // 不正な入力や0の場合は1とする
                                                        int num = 1;
                                                        try {
                                                            int parsed = Integer.parseInt(editView.getText().toString());
                                                            if (parsed != 0)
                                                            {
                                                                num = parsed > mPrintMaxPage ? mPrintMaxPage : parsed;
                                                            }
                                                        }
                                                        catch (NumberFormatException e) {
                                                        }
                                                        btnTo.setText(Integer.toString(num));
                                                        dialog.cancel();
                                                    }
                                                })
                                                .show();
                                        dialog2.setCanceledOnTouchOutside(false);
                                    }
                                }
                        ).show();
                dialog.setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * PS無し、かつN-UPしていない場合の印刷確認.
     */
    private void startPrintTaskForNoPsNoNUp() {
        // Asks for confirmation before printing without PS and without N-up.
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // mHandler belongs to the thread that created the activity, so the dialog is built and
        // shown on that thread whichever thread calls this method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            adb.setMessage(getString(R.string.MSG_NUP_NON_CONFIRM));
            // With back and outside touches both disabled, only OK or Cancel can close this
            // prompt, so the Cancel cleanup runs whenever printing is declined.
            adb.setCancelable(false);

            adb.setPositiveButton(getString(R.string.ok_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK goes on to print as TIFF.
                            SplitBasePrintPreviewActivity.this.startPrintTask(Common.FILE_TYPE.TIFF);
                        }
                    });
            adb.setNegativeButton(
                    getString(R.string.cancel_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Declining closes the progress dialog and resets the network switch
                            // setting.
                            mProgressDialog.dismiss();
                            setAutoSwitchDefaultNetworkFalse();

                            // NFC連携の拒否を解除する
                            if (!mSetDenyNfc) {
                                NFCAcceptedDialogActivity.setDenyNfc(false);
                            }
                        }
                    });

            adb.create();
            adb.show().setCanceledOnTouchOutside(false);
            }
        });
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * mNup indexes stringTableByNup(). Index 0 hides the sequence group, 1 shows the 2-up order
     * and any other value shows the 4-up order. m2upSeq and m4upSeq index their own string tables.
     */
    private int mNup = 0;
    private int m2upSeq = 0;
    private int m4upSeq = 0;

    /**
     * Working copies used only while the N-up dialog is open.
     */
    private int mNupTmp = 0;
    private int m2upSeqTmp = 0;
    private int m4upSeqTmp = 0;

    /**
     * Hold-print settings. The password is stored even when authentication is off, but it is
     * checked only when both boxes are ticked.
     */
    private boolean mIsRetentionHold = false;
    private boolean mIsRetentionAuth = false;
    private String mRetentionPassword = "";

    private boolean mIsPrintRelease = false;

    private boolean isVertical = true;

    private void onClickDetailNup() {

        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View nupLayout = inflater.inflate(R.layout.nup_dialog, null);
        final Button btnNup = (Button) nupLayout.findViewById(R.id.nupdialog_nup);
        final LinearLayout seqGroup = (LinearLayout) nupLayout.findViewById(R.id.nupdialog_seqgroup);
        final Button btn2upSeq = (Button) nupLayout.findViewById(R.id.nupdialog_2upseq);
        final Button btn4upSeq = (Button) nupLayout.findViewById(R.id.nupdialog_4upseq);

        btnNup.setText(stringTableByNup()[mNup]);

        // In landscape the 2-up order is shown as the fixed top-to-bottom label rather than
        // m2upSeq, and the button is disabled further down.
        if (true == isVertical) {
            btn2upSeq.setText(stringTableBy2upSeq()[m2upSeq]);
        }
        else {
            btn2upSeq.setText(getString(R.string.preview_print_2up_toptobottom));
        }
        btn4upSeq.setText(stringTableBy4upSeq()[m4upSeq]);
        // INVISIBLE keeps the sequence group's space in the layout, so the dialog does not change
        // size when switching to and from mode 0. This visibility table is repeated in the choice
        // handler below, and the two must stay in sync.
        if (mNup == 0) {
            seqGroup.setVisibility(View.INVISIBLE);
            btn2upSeq.setVisibility(View.VISIBLE);
            btn4upSeq.setVisibility(View.GONE);
        } else if (mNup == 1) {
            seqGroup.setVisibility(View.VISIBLE);
            btn2upSeq.setVisibility(View.VISIBLE);
            btn2upSeq.setEnabled(isVertical);
            btn4upSeq.setVisibility(View.GONE);
        } else {
            seqGroup.setVisibility(View.VISIBLE);
            btn2upSeq.setVisibility(View.GONE);
            btn4upSeq.setVisibility(View.VISIBLE);
        }

        // Edits made in the dialog go into the Tmp copies. OK copies them back, while Cancel
        // leaves the saved mNup, m2upSeq and m4upSeq untouched.
        mNupTmp = mNup;
        m2upSeqTmp = m2upSeq;
        m4upSeqTmp = m4upSeq;

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getText(R.string.preview_print_item14));
        alertDialog.setIcon(android.R.drawable.ic_menu_more);
        alertDialog.setView(nupLayout);
        alertDialog.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Commits the working copies. Only the N-up label on the screen is refreshed here.
                mNup =  mNupTmp;
                m2upSeq = m2upSeqTmp;
                m4upSeq = m4upSeqTmp;
                TextView tv;
                tv = (TextView)findViewById(R.id.txtNup);
                tv.setText(stringTableByNup()[mNup]);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dlg  = alertDialog.create();

        dlg.show();
        // ダイアログ以外の領域をタップした際にダイアログを閉じない設定
        dlg.setCanceledOnTouchOutside(false);

        Common.setWidthOfAlertDialog(dlg);


        // The item arrays are captured once, when the dialog opens.
        final String[] nup_item_list = stringTableByNup();
        btnNup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item14))
                        .setSingleChoiceItems(nup_item_list, mNupTmp,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        // The choice index becomes the new mNupTmp and selects the
                                        // same visibility case as the initial setup.
                                        mNupTmp = item;
                                        btnNup.setText(stringTableByNup()[mNupTmp]);
                                        if (mNupTmp == 0) {
                                            seqGroup.setVisibility(View.INVISIBLE);
                                            btn2upSeq.setVisibility(View.VISIBLE);
                                            btn4upSeq.setVisibility(View.GONE);
                                        } else if (mNupTmp == 1) {
                                            seqGroup.setVisibility(View.VISIBLE);
                                            btn2upSeq.setVisibility(View.VISIBLE);
                                            btn2upSeq.setEnabled(isVertical);
                                            btn4upSeq.setVisibility(View.GONE);
                                        } else {
                                            seqGroup.setVisibility(View.VISIBLE);
                                            btn2upSeq.setVisibility(View.GONE);
                                            btn4upSeq.setVisibility(View.VISIBLE);
                                        }
                                        // Closes only the choice list, not the N-up dialog.
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });

        final String[] twoUp_item_list = stringTableBy2upSeq();
        btn2upSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item14))
                        .setSingleChoiceItems(twoUp_item_list, m2upSeqTmp,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        m2upSeqTmp = item;
                                        btn2upSeq.setText(stringTableBy2upSeq()[m2upSeqTmp]);
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });

        final String[] fourUp_item_list = stringTableBy4upSeq();
        btn4upSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item14))
                        .setSingleChoiceItems(fourUp_item_list, m4upSeqTmp,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        m4upSeqTmp = item;
                                        btn4upSeq.setText(stringTableBy4upSeq()[m4upSeqTmp]);
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });
    }


    private void onClickDetailRetention() {
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View retentionLayout = inflater.inflate(R.layout.retention_dialog, null);
        final TextView tvError = (TextView) retentionLayout.findViewById(R.id.retentiondialog_textview);
        final CheckBox chkHold = (CheckBox) retentionLayout.findViewById(R.id.retentiondialog_ishold);
        final CheckBox chkAuth = (CheckBox) retentionLayout.findViewById(R.id.retentiondialog_auth);
        final EditText edtPassword = (EditText) retentionLayout.findViewById(R.id.retentiondialog_password);

        chkHold.setChecked(mIsRetentionHold);
        chkAuth.setChecked(mIsRetentionAuth);
        edtPassword.setText(mRetentionPassword);

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The enabled state follows the checkbox listeners. Authentication is usable only with
        // hold on, and the password field only with both hold and authentication on.
        if (mIsRetentionHold) {
            chkAuth.setEnabled(true);
            Common.setEditTextEnabled(edtPassword, mIsRetentionAuth, imm);
        } else {
            chkAuth.setEnabled(false);
            Common.setEditTextEnabled(edtPassword, false, imm);
        }

        chkHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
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
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Re-reads the hold box so that ticking authentication never enables the password
                // field while hold is off.
                if (chkHold.isChecked()) {
                    chkAuth.setEnabled(true);
                    Common.setEditTextEnabled(edtPassword, isChecked, imm);
                } else {
                    chkAuth.setEnabled(false);
                    Common.setEditTextEnabled(edtPassword, false, imm);
                }
            }
        });


        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getText(R.string.preview_print_item13));
        alertDialog.setIcon(android.R.drawable.ic_menu_more);
        alertDialog.setView(retentionLayout);
        alertDialog.setPositiveButton(R.string.ok_msg, null);
        alertDialog.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final android.app.AlertDialog dlg  = alertDialog.create();

        dlg.show();
        // ダイアログ以外の領域をタップした際にダイアログを閉じない設定
        dlg.setCanceledOnTouchOutside(false);

        Common.setWidthOfAlertDialog(dlg);

        // The positive button was given a null listener and is rewired here, after show(), because
        // getButton() yields a button only once the dialog is shown. A listener set this way does
        // not close the dialog by itself, so each validation failure below can return and leave
        // the dialog open with its error text; only the success path calls dismiss().
        dlg.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The checks run in this order, so an empty password gets the required message,
                // then a wrong length gets the length message, and only then are the characters
                // checked.
                if (chkHold.isChecked() && chkAuth.isChecked()) {
                    if (edtPassword.getText().toString().length() == 0) {
                        //パスワード必須エラー
                        String errMsg = String.format(getString(R.string.MSG_REQUIRED_ERR), getString(R.string.preview_print_retention_password));
                        // The error is shown inside the dialog, and the return keeps it open so
                        // the input can be corrected.
                        tvError.setText(errMsg);
                        return;
                    } else if (8 < Common.lenB(edtPassword.getText().toString()) || 5 > Common.lenB(edtPassword.getText().toString())) {
                        //パスワードの長さエラー
                        String errMsg = String.format(getString(R.string.MSG_FORMAT_ERR), getString(R.string.preview_print_retention_password), getString(R.string.SUBMSG_RETENTIONPASSWORD_LEN_ERR));
                        tvError.setText(errMsg);
                        return;
                    } else if (0 < edtPassword.getText().toString().length()) {
                        // Only ASCII digits are accepted. "12345" passes, while "1234a" fails
                        // here.
                        if (!edtPassword.getText().toString().matches("^[0-9]+$")) {
                            //半角文字エラー
                            String errMsg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), getString(R.string.preview_print_retention_password), getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
                            tvError.setText(errMsg);
                            return;
                        }
                    }
                }
                // Reached when hold or authentication is off, or when all checks pass.
                mIsRetentionHold = chkHold.isChecked();
                mIsRetentionAuth = chkAuth.isChecked();
                mRetentionPassword = edtPassword.getText().toString();
                // Hold PrintがONの時はプリントリリースをOFFにする
                if (mIsRetentionHold) {
                    mIsPrintRelease = false;
                }
                // Runs after the fields are updated, so the UI reflects the new hold and
                // print-release values before the dialog closes.
                updateUIByMfpCapable();
                dlg.dismiss();
            }
        });
    }
}

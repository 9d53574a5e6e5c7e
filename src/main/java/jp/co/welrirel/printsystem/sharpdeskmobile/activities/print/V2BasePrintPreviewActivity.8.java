package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

public class V2BasePrintPreviewActivity extends AppCompatActivity
        implements View.OnClickListener {

    protected String printPreviewSessionKey;
    /**
     * The last range accepted through the range dialog's OK button. It is only written there and
     * is used to pre-fill the dialog the next time it opens.
     */
    private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
    private int mPrintRangeFrom = 1;
    private int mPrintRangeTo = 99;
    /**
     * Upper bound for From/To; "All" stores 1..mPrintMaxPage and direct entries above it are
     * clamped down to it.
     */
    private int mPrintMaxPage = 99;
    private String mPrintRangeDirect = "";

    /**
     * Builds and shows the print-range dialog with three modes: all pages, From/To picked from
     * lists or typed, and free text of pages and ranges such as "1,3,5-7".
     */
    private void onClickDetailRange() {
        final Context context = this;
        @SuppressLint("InflateParams") View layout = Common.getLayoutInflaterByVersion(this).inflate(
                R.layout.rangeinput_dialog, null);
        final TextView tvError = (TextView) layout.findViewById(R.id.rangeinputdialog_textview);
        final RadioGroup rdog = (RadioGroup) layout.findViewById(R.id.rangeinputdialog_rangegroup);
        final Button btnFrom = (Button) layout.findViewById(R.id.rangeinputdialog_rangefrom);
        final Button btnTo = (Button) layout.findViewById(R.id.rangeinputdialog_rangeto);
        final EditText edtDirect = (EditText) layout.findViewById(R.id.rangeinputdialog_directrange);

        SharedPreferences pref;
        pref = this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        ProfileData pd = new ProfileData(pref, getString(R.string.profilesearch1st));

        List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey)
                .getItems();
        // The session must hold at least one item; get(0) throws on an empty list. Only the first
        // item decides which controls are shown.
        String cacheDir = items.get(0).getCacheDirectory();
        String filePath = items.get(0).getScandataFilepath();
        // PDF/TIFF whose cache directory already holds images: show
        if ((Common.checkFiletype(filePath) == Common.FILE_TYPE.PDF
                || Common.checkFiletype(filePath) == Common.FILE_TYPE.TIFF)
                && getHtmlImgCountByCacheDir(new File(cacheDir)) > 0) {
            // do nothing : show
        }else if(Common.checkFiletype(filePath) != Common.FILE_TYPE.PDF){
            // do nothing : show
        }else if(pd.getIsExtraOptionEnabled() == false){
            // do nothing : show
        }else {
            // PDF does not need these radio buttons: don't show first page and last page
            View rangeinputdialog_rangeinput = layout.findViewById(R.id.rangeinputdialog_rangeinput);
            View rangeinputdialog_rangeinputdetail = layout.findViewById(R.id.rangeinputdialog_rangeinputdetail);
            rangeinputdialog_rangeinput.setVisibility(View.GONE);
            rangeinputdialog_rangeinputdetail.setVisibility(View.GONE);
        }

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // This restores the last accepted choice. The enable/disable rules below must stay
        // identical to the ones in the change listener, or the controls will disagree with the
        // checked radio button.
        rdog.check(mChoicePrintRange);
        if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
            btnFrom.setEnabled(false);
            btnTo.setEnabled(false);
            Common.setEditTextEnabled(edtDirect, false, imm);
        }else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
            btnFrom.setEnabled(true);
            btnTo.setEnabled(true);
            Common.setEditTextEnabled(edtDirect, false, imm);
        }else {
            btnFrom.setEnabled(false);
            btnTo.setEnabled(false);
            Common.setEditTextEnabled(edtDirect, true, imm);
        }

        // "Range" enables only the From/To buttons, direct input enables only the text field, and
        // "All" disables all three.
        rdog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.rangeinputdialog_rangeall) {
                    btnFrom.setEnabled(false);
                    btnTo.setEnabled(false);
                    Common.setEditTextEnabled(edtDirect, false, imm);
                } else if (checkedId == R.id.rangeinputdialog_rangeinput) {
                    btnFrom.setEnabled(true);
                    btnTo.setEnabled(true);
                    Common.setEditTextEnabled(edtDirect, false, imm);
                } else {
                    btnFrom.setEnabled(false);
                    btnTo.setEnabled(false);
                    Common.setEditTextEnabled(edtDirect, true, imm);
                }
            };
        });

        btnFrom.setText(Integer.toString(mPrintRangeFrom));
        btnTo.setText(Integer.toString(mPrintRangeTo));
        // The dialog reopens with the values last accepted by OK.
        edtDirect.setText(mPrintRangeDirect);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getText(R.string.preview_print_item11));
        builder.setIcon(android.R.drawable.ic_menu_more);
        builder.setView(layout);
        // The null listener here is intentional: the real OK handler is attached after show(), so
        // a validation error does not close the dialog.
        builder.setPositiveButton(R.string.ok_msg, null);
        builder.setNegativeButton(R.string.cancel_msg,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        final AlertDialog dlg = builder.create();
        dlg.show();
        // Touching outside does not close the dialog, so only OK or Cancel can end it.
        dlg.setCanceledOnTouchOutside(false);
        Common.setWidthOfAlertDialog(dlg);
        // The OK listener is attached only after show(), because the dialog's buttons exist only
        // then. Replacing the default handler means a failed check can return and leave the dialog
        // open. The dialog closes only at the dismiss() below, once every check has passed.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_rangeinput){
                    // Both button texts are always set from Integer.toString, so these parses
                    // succeed. From and To are picked independently, so this is the only place a
                    // reversed range such as 7 to 3 is caught.
                    if (Integer.parseInt(btnFrom.getText().toString())
                            > Integer.parseInt(btnTo.getText().toString())){
                        tvError.setText(String.format(
                                getString(R.string.MSG_FORMAT_ERR2),
                                getString(R.string.rangeinputdialog_rangeinput))
                        );
                        return;
                    }
                }else if (rdog.getCheckedRadioButtonId() == R.id.rangeinputdialog_directinput) {
                    final String item = getString(R.string.rangeinputdialog_directinput);
                    String subItem =getString(R.string.SUBMSG_PRINTNUMBER_ERR);
                    String text = edtDirect.getText().toString().trim();

                    if (text.length() == 0) {

                        String msg = String.format(getString(R.string.MSG_REQUIRED_ERR), item);
                        tvError.setText(msg);
                        return;
                    }

                    // This runs before the pattern checks below, so they only ever see digits,
                    // spaces, commas and hyphens.
                    if (!text.matches("^[0-9 \\,\\-]+$")) {
                        String msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), item, subItem);
                        tvError.setText(msg);
                        return;
                    }

                    // Numbers separated only by spaces are rejected, e.g. "1 3" or "2,4 5".
                    if (text.matches(".*[0-9]+ +[0-9]+.*")) {

/* that is non-accepted text */
                        subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                subItem);
                        tvError.setText(msg);
                        return;
                    }
                    /* this is the case like '1,3,-7-9' */
                    if (text.matches(".*-+ *[0-9]+ *-+.*")) {
                        subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                subItem);
                        tvError.setText(msg);
                        return;
                    }
                    // Two hyphens in a row, even with spaces between them, are rejected, e.g.
                    // "1--3" or "2- -4".
                    if (text.matches(".*- *-.*")) {
                        subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                subItem);
                        tvError.setText(msg);
                        return;
                    }
                    // Input made only of separators is rejected, e.g. " , - ".
                    if (text.matches("^[- ,]+$")) {
                        subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                        String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                subItem);
                        tvError.setText(msg);
                        return;
                    }
                    /* split what the user entered at ',' and check each range */
                    String rangeDirectArr[] = text.split(",", -1);
                    for (String directVal : rangeDirectArr) {
                        // One side of a hyphen may be blank, so "-5" and "5-" are accepted as
                        // open-ended ranges. Only a piece that is a bare hyphen, such as the last
                        // one in "1,-", is rejected below.
                        String rangeInfoArr[] = directVal.split("-", -1);
                        /* that is non-accepted text */
                        if (rangeInfoArr.length == 2
                                && rangeInfoArr[0].trim().length() == 0
                                && rangeInfoArr[1].trim().length() == 0) {
                            subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                            String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                    subItem);
                            tvError.setText(msg);
                            return;
                        }
                        /* that is non-accepted text, which means KEY > VALUE */
                        if (rangeInfoArr.length == 2 && rangeInfoArr[0].trim().length() > 0
                                && rangeInfoArr[1].trim().length() > 0) {
                            // A side that fails to parse (too large for int) keeps
                            // Integer.MAX_VALUE. So "99999999999-3" is rejected as From > To,
                            // while "3-99999999999" passes.
                            int intFrom = Integer.MAX_VALUE;
                            int intTo = Integer.MAX_VALUE;
                            try {
                                intFrom = Integer.parseInt(rangeInfoArr[0].trim());
                            } catch (Exception e) {

                            }
                            try {
                                intTo = Integer.parseInt(rangeInfoArr[1].trim());
                            } catch (Exception e) {

                            }
                            if (intFrom > intTo) {
                                subItem = getString(R.string.SUBMSG_PRINTNUMBER_FORMAT_ERR);
                                String msg = String.format(getString(R.string.MSG_FORMAT_ERR), item,
                                        subItem);
                                tvError.setText(msg);
                                return;
                            }
                        }
                    }//end for
                }


                // The fields are written only when OK passes, so Cancel leaves the last accepted
                // range in place for the next time the dialog opens.
                mChoicePrintRange = rdog.getCheckedRadioButtonId();
                // "All" resets From/To to the full 1..mPrintMaxPage span and clears the direct
                // text.
                if (mChoicePrintRange == R.id.rangeinputdialog_rangeall){
                    mPrintRangeFrom = 1;
                    mPrintRangeTo = mPrintMaxPage;
                    mPrintRangeDirect = "";
                }else if(mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                    mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
                    mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
                    mPrintRangeDirect = "";
                }else {
                    // Direct input still stores the From/To buttons' current values alongside the
                    // typed text.
                    mPrintRangeFrom = Integer.parseInt(btnFrom.getText().toString());
                    mPrintRangeTo = Integer.parseInt(btnTo.getText().toString());
                    mPrintRangeDirect = edtDirect.getText().toString().trim();
                }
                dlg.dismiss();

                // txtHanni is looked up in the activity's layout, not the dialog's. It shows the
                // accepted range as "All", "From-To" or the direct text.
                if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
                    TextView txtHanni = (TextView)findViewById(R.id.txtHanni);
                    txtHanni.setText(getString(R.string.rangeinputdialog_rangeall));
                } else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
                    TextView txtHanni = (TextView)findViewById(R.id.txtHanni);
                    txtHanni.setText(mPrintRangeFrom + "-" + mPrintRangeTo);
                }else {
                    TextView txtHanni = (TextView)findViewById(R.id.txtHanni);
                    txtHanni.setText(mPrintRangeDirect);
                }

            }
        });

        // the list for choosing the range is built from the max page
        final String[] count_item_list = stringTableByMaxPage();

        btnFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item11))
                        .setSingleChoiceItems(count_item_list,
                                Integer.parseInt(btnFrom.getText().toString()) - 1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        btnFrom.setText(Integer.toString(which + 1));
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(
                        		getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final EditText editView = new EditText(
                                                V2BasePrintPreviewActivity.this);
                                        // Two digits only, so the typed value is 0..99 before
                                        // clamping.
                                        editView.setFilters(new InputFilter[]{
                                                new InputFilter.LengthFilter(2)
                                        });
                                        editView.setKeyListener(DigitsKeyListener
                                                .getInstance("0123456789"));
                                        editView.setText(btnFrom.getText().toString());
                                        new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(getText(R.string.preview_print_item11))
                                                .setNegativeButton(
                                                		getText(R.string.cancel_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d,
                                                                                int which) {
                                                                d.cancel();
                                                            }
                                                        })
                                                .setPositiveButton(
                                                		getText(R.string.ok_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d,
                                                                                int which) {
                                                                // The typed value is clamped to 1..mPrintMaxPage. An
                                                                // empty field (NumberFormatException) or 0 gives 1;
                                                                // with a max of 20, typing 45 gives 20.
                                                                int direct = 1;
                                                                try {
                                                                    int tmp = Integer
                                                                            .parseInt(editView.getText()
                                                                                    .toString());
                                                                    if (tmp != 0) {
                                                                        if (tmp > mPrintMaxPage) {
                                                                            direct = mPrintMaxPage;
                                                                        }else {
                                                                            direct = tmp;
                                                                        }
                                                                    }
                                                                } catch (NumberFormatException e) {
                                                                    direct = 1;
                                                                }
                                                                btnFrom.setText(Integer.toString(direct));
                                                                d.cancel();
                                                            }
                                                        })
                                                .show()
                                                .setCanceledOnTouchOutside(false);
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });

        // This mirrors the From button's handler exactly, so a change to one should be made to the
        // other.
        btnTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                        .setTitle(getText(R.string.preview_print_item11))
                        .setSingleChoiceItems(count_item_list,
                                Integer.parseInt(btnTo.getText().toString()) - 1,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        btnTo.setText(Integer.toString(which + 1));
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(
                        		getText(R.string.cancel_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setNeutralButton(getText(R.string.preview_print_item3_direct),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        final EditText editView = new EditText(
                                                V2BasePrintPreviewActivity.this);
                                        // Same two-digit, digits-only limit as the From direct
                                        // input.
                                        editView.setFilters(new InputFilter[]{
                                                new InputFilter.LengthFilter(2)
                                        });
                                        editView.setKeyListener(DigitsKeyListener
                                                .getInstance("0123456789"));
                                        editView.setText(btnTo.getText().toString());
                                        new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
                                                .setView(editView)
                                                .setTitle(getText(R.string.preview_print_item11))
                                                .setNegativeButton(
                                                		getText(R.string.cancel_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d,
                                                                                int which) {
                                                                d.cancel();
                                                            }
                                                        })
                                                .setPositiveButton(
                                                		getText(R.string.ok_msg),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface d,
                                                                                int which) {
                                                                // Same clamping as From: empty or 0 gives 1, and
                                                                // anything above mPrintMaxPage gives mPrintMaxPage.
                                                                int direct = 1;
                                                                try {
                                                                    int tmp = Integer
                                                                            .parseInt(editView.getText()
                                                                                    .toString());
                                                                    if (tmp != 0) {
                                                                        if (tmp > mPrintMaxPage) {
                                                                            direct = mPrintMaxPage;
                                                                        } else {
                                                                            direct = tmp;
                                                                        }
                                                                    }
                                                                } catch (NumberFormatException e) {
                                                                    direct = 1;
                                                                }
                                                                btnTo.setText(Integer.toString(direct));
                                                                d.cancel();
                                                            }
                                                        })
                                                .show()
                                                .setCanceledOnTouchOutside(false);
                                    }
                                })
                        .show()
                        .setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * Moves the pager one page left, as the left arrow key would.
     */
    private void onClickDetailPrevious() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.arrowScroll(View.FOCUS_LEFT);
    }

    /**
     * Moves the pager one page right, as the right arrow key would.
     */
    private void onClickDetailNext() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.arrowScroll(View.FOCUS_RIGHT);
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.InboxActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * Print preview screen.
 * Holds the detail dialogs for adding and deleting images, print release,
 * completion options (binding, staple, punch), media type, and N-up layout settings.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

    /**
     * Its parent directory, with a trailing slash, is passed as ADDFILEPATH to the add-image
     * screens. It is the file handed to SplitDeleteImageActivity.
     */
    File mFilePath;

    String webUrl;
    boolean isUrlReceive;

    int displayID;

    /**
     * 0 is the only value the media type check accepts for a media type whose side setting is
     * disabled. Any other value makes that media type choice fail.
     */
    private int mPrintSide = 0;

    /**
     * Holds an entry of stringTableByMediaTypePJL(), not the display text shown in txtMediaType.
     */
    private String mMediaType = "DEFAULTMEDIATYPE";

    private String mBinding = "LEFTEDGE";   //左綴じ

    /**
     * Index chosen in the completion dialog. It is copied into mBinding only when that dialog's OK
     * is pressed.
     */
    private int mBindingTmp = 0;

    private String mStaple = "STAPLENO";    //ステプル無し

    private int mStapleTmp = 0;

    private String mPunch = "NONE";     //パンチ無し

    private int mPunchTmp = 0;

    /**
     * Index into stringTableByNup(). 0 hides the sequence group, 1 shows the 2-up order and any
     * higher value shows the 4-up order.
     */
    private int mNup = 0;

    private int m2upSeq = 0;

    private int m4upSeq = 0;

    /**
     * Working copies used while the N-up dialog is open. Cancel discards them.
     */
    private int mNupTmp = 0;

    private int m2upSeqTmp = 0;

    private int m4upSeqTmp = 0;

    /**
     * NEWADDFLG is true only when this is zero or less, so with the default of 99 it is false.
     */
    private int mPrintMaxPageReal = 99;	// Set the default for the max page number.

    /**
     * These three are cleared whenever print release is turned on, so both are never active
     * together from this screen.
     */
    private boolean mIsRetentionHold = false;
    private boolean mIsRetentionAuth = false;
    private String mRetentionPassword = "";

    private boolean mIsPrintRelease = false;

    void onClickDetailAddImage() {

        if (displayID == Common.DISPLAYID_TYPE.WEB.ordinal()) {

            Intent intent = new Intent(this, WebViewActivity.class);
            intent.setData(Uri.parse(webUrl));
            String addFilePath = null;
            if (mFilePath != null) {
                addFilePath = mFilePath.getParent();
                // Ensures a trailing slash, e.g. parent "/data/docs" of "/data/docs/a.pdf" becomes
                // "/data/docs/".
                if (!addFilePath.endsWith("/")) {
                    addFilePath += "/";
                }
            }

            intent.putExtra("ADDFILEPATH", addFilePath);
            intent.putExtra("NEWADDFLG", mPrintMaxPageReal > 0 ? false : true);
            intent.putExtra("URLRECEIVE", isUrlReceive);
            // Request codes 9996, 9997 and 9998 tell the web, mail and delete results apart when
            // they return.
            startActivityForResult(intent, 9996);

        } else if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal()) {
            Intent intent = new Intent(this, InboxActivity.class);
            String addFilePath = null;
            if (mFilePath != null) {
                addFilePath = mFilePath.getParent();
                if (!addFilePath.endsWith("/")) {
                    addFilePath += "/";
                }
            }
            intent.putExtra("ADDFILEPATH", addFilePath);
            intent.putExtra("NEWADDFLG", mPrintMaxPageReal > 0 ? false : true);
            startActivityForResult(intent, 9997);
        }
    }
    private void onClickDetailDelImage() {
        Intent intent = new Intent(this, SplitDeleteImageActivity.class);
        intent.setData(Uri.fromFile(mFilePath));
        startActivityForResult(intent, 9998);
    }

    private void onClickDetailPrintRelease() {

        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View txtEntryView = inflater.inflate(R.layout.printrelease_dialog, null);
        final CheckBox chkOnOff = (CheckBox)txtEntryView.findViewById(R.id.printreleasedialog_onoff);
        chkOnOff.setChecked(mIsPrintRelease);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getText(R.string.preview_print_item16));
        alert.setIcon(android.R.drawable.ic_menu_more);
        alert.setView(txtEntryView);

        alert.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

            // Only OK applies the checkbox. Cancel leaves mIsPrintRelease and the retention
            // settings as they were.
            mIsPrintRelease = chkOnOff.isChecked();

            // Turning print release on drops any retention hold, authentication and password.
            // Turning it off restores none of them.
            if(mIsPrintRelease) {
                mIsRetentionHold = false;
                mIsRetentionAuth = false;
                mRetentionPassword = "";
            }
            updateUIByMfpCapable();

        }});

        alert.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

        }});

        AlertDialog dialog = alert.create();
        dialog.show();
        // 範囲外でタッチ時クローズしない
        dialog.setCanceledOnTouchOutside(false);

        // Adjust the width of the dialog
        Common.setWidthOfAlertDialog(dialog);
    }

    /**
     * Performs processing of When you press the completion button.
     */
    private void onClickDetailCompletion() {
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View txtEntryView = inflater.inflate(R.layout.staple_dialog, null);

        final Button btnBinding = (Button)txtEntryView.findViewById(R.id.stapledialog_binding);
        final Button btnStaple = (Button)txtEntryView.findViewById(R.id.stapledialog_staple);
        final Button btnPunch = (Button)txtEntryView.findViewById(R.id.stapledialog_punch);
        // The staple and punch rows are hidden when unsupported, but their indices are still read
        // and written back on OK.
        if(getIsStapleCapable())
        {
            txtEntryView.findViewById(R.id.stapledialog_staple_top).setVisibility(View.VISIBLE);
        }
        else
        {
            txtEntryView.findViewById(R.id.stapledialog_staple_top).setVisibility(View.GONE);
        }
        if(getIsPunchCapable())
        {
            txtEntryView.findViewById(R.id.stapledialog_punch_top).setVisibility(View.VISIBLE);
        }
        else
        {
            txtEntryView.findViewById(R.id.stapledialog_punch_top).setVisibility(View.GONE);
        }

        // Display the current setting
        btnBinding.setText(getBindingDisplayValue());
        btnStaple.setText(getStapleDisplayValue());
        btnPunch.setText(getPunchDisplayValue());

        // The sub-dialogs change only these copies. The real settings change only in the OK
        // handler, so Cancel reverts every choice made in the sub-lists.
        mBindingTmp = getBindingIndex();
        mStapleTmp = getStapleIndex();
        mPunchTmp = getPunchIndex();

        final String[] binding_item_list = stringTableByBinding();
        final String[] staple_item_list = stringTableByStaple();
        final String[] punch_item_list = stringTableByPunch();

        // Is valid?
        btnBinding.setEnabled(binding_item_list.length > 1);
        btnStaple.setEnabled(isEnabledStaple());
        btnPunch.setEnabled(isEnabledPunch());


        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getText(R.string.preview_print_item18));
        alert.setIcon(android.R.drawable.ic_menu_more);
        alert.setView(txtEntryView);

        alert.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

            // Each PJL table must list its values in the same order as its display table, because
            // one index selects from both.
            mBinding = stringTableByBindingPJL()[mBindingTmp];
            mStaple = stringTableByStaplePJL()[mStapleTmp];
            mPunch = stringTableByPunchPJL()[mPunchTmp];

            // The summary depends only on the literal "STAPLENO" and "NONE" values. Binding never
            // appears in it.
            if ("STAPLENO".equals(mStaple) && "NONE".equals(mPunch))
            {
                ((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_disabled));
            }
            else if (!"STAPLENO".equals(mStaple) && "NONE".equals(mPunch))
            {
                ((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
            }
            else if ("STAPLENO".equals(mStaple) && !"NONE".equals(mPunch))
            {
                ((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
            }
            else
            {
                ((TextView)findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple) + ", " + getString(R.string.preview_print_completion_punch));
            }



        }});

        alert.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

        }});

        AlertDialog dialog = alert.create();
        dialog.show();
        // 範囲外でタッチ時クローズしない
        dialog.setCanceledOnTouchOutside(false);

        // Adjust the width of the dialog
        Common.setWidthOfAlertDialog(dialog);

        // Binding

        btnBinding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item18));

            alert.setSingleChoiceItems(binding_item_list, mBindingTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        // Selecting an item applies it to the working copy and closes the list at
                        // once, with no separate OK.
                        mBindingTmp = whichButton;
                        btnBinding.setText(binding_item_list[mBindingTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });

        // Staple

        btnStaple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item18));

            alert.setSingleChoiceItems(staple_item_list, mStapleTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        mStapleTmp = whichButton;
                        btnStaple.setText(staple_item_list[mStapleTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });

        // Punch

        btnPunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item18));

            alert.setSingleChoiceItems(punch_item_list, mPunchTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        mPunchTmp = whichButton;
                        btnPunch.setText(punch_item_list[mPunchTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * Performs processing of When you press the Media type button.
     */
    private void onClickDetailMediaType() {
        final String[] mediatype_item_list = stringTableByMediaType();
        int mediaTypeIndex = getMediaTypeIndex();
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_menu_more)
            .setTitle(getText(R.string.preview_print_item15))
            .setSingleChoiceItems(
                mediatype_item_list,
                mediaTypeIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

					// A media type that conflicts with the current side, staple or punch setting
					// is refused. The checks run in that order, the first conflict shows the
					// error, and mMediaType stays unchanged.
					if(!isEnabledSideByMediaType(which) && mPrintSide != 0)
					{
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
								SplitBasePrintPreviewActivity.this);
						dialog.dismiss();
						return;
					}

					if (!isEnabledStapleByMediaType(which) && !"STAPLENO".equals(mStaple))
					{
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
								SplitBasePrintPreviewActivity.this);
						dialog.dismiss();
						return;
					}
					if (!isEnabledPunchByMediaType(which) && !"NONE".equals(mPunch))
					{
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR,
								SplitBasePrintPreviewActivity.this);
						dialog.dismiss();
						return;
					}

					// The side controls are re-enabled from the new media type, so this must
					// follow the assignment above.
					mMediaType = stringTableByMediaTypePJL()[which];
					((TextView)findViewById(R.id.txtMediaType)).setText(mediatype_item_list[which]);
					final View PrintPreview4 = findViewById(R.id.PrintPreview4);
					PrintPreview4.setEnabled(isEnabledSide());
					final View txtRyoumenKatamen = findViewById(R.id.txtRyoumenKatamen);
					txtRyoumenKatamen.setEnabled(isEnabledSide());
					final View txtPreviewItem4LowerArrow = findViewById(R.id.txtPreviewItem4LowerArrow);
					txtPreviewItem4LowerArrow.setEnabled(isEnabledSide());

					dialog.dismiss();
                    }
                }).setNegativeButton(
                getText(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show().setCanceledOnTouchOutside(false);

    }

    /**
     * Performs processing of When you press the Nup button.
     */
    private void onClickDetailNup() {
        LayoutInflater inflater = Common.getLayoutInflaterByVersion(this);
        View txtEntryView = inflater.inflate(R.layout.nup_dialog, null);

        final Button btnNup = (Button)txtEntryView.findViewById(R.id.nupdialog_nup);
        final LinearLayout seqGroup = (LinearLayout)txtEntryView.findViewById(R.id.nupdialog_seqgroup);
        final Button btn2upSeq = (Button)txtEntryView.findViewById(R.id.nupdialog_2upseq);
        final Button btn4upSeq = (Button)txtEntryView.findViewById(R.id.nupdialog_4upseq);


        // Display the current setting
        btnNup.setText(stringTableByNup()[mNup]);
        // When not vertical, the 2-up order is shown as top to bottom whatever m2upSeq holds, and
        // the button is disabled in 2-up mode below.
        if(isVertical){
            btn2upSeq.setText(stringTableBy2upSeq()[m2upSeq]);
        }else{
            btn2upSeq.setText(getString(R.string.preview_print_2up_toptobottom));
        }
        btn4upSeq.setText(stringTableBy4upSeq()[m4upSeq]);

        // INVISIBLE rather than GONE keeps the sequence group's space, so the dialog does not
        // change size when N-up is off.
        if(mNup == 0){
                seqGroup.setVisibility(View.INVISIBLE);
                btn2upSeq.setVisibility(View.VISIBLE);
                btn4upSeq.setVisibility(View.GONE);
        }else if(mNup == 1){
                seqGroup.setVisibility(View.VISIBLE);
                btn2upSeq.setVisibility(View.VISIBLE);
            btn2upSeq.setEnabled(isVertical);
                btn4upSeq.setVisibility(View.GONE);
        }else{
                seqGroup.setVisibility(View.VISIBLE);
                btn2upSeq.setVisibility(View.GONE);
                btn4upSeq.setVisibility(View.VISIBLE);
        }

        // Seeds the working copies so the sub-lists open on the current values and Cancel changes
        // nothing.
        mNupTmp = mNup;
        m2upSeqTmp = m2upSeq;
        m4upSeqTmp = m4upSeq;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getText(R.string.preview_print_item14));
        alert.setIcon(android.R.drawable.ic_menu_more);
        alert.setView(txtEntryView);

        alert.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {
            // Only the N-up label is refreshed. The sequence values are stored without any text of
            // their own on the preview.
            mNup = mNupTmp;
            m2upSeq = m2upSeqTmp;
            m4upSeq = m4upSeqTmp;
            ((TextView)findViewById(R.id.txtNup)).setText(stringTableByNup()[mNup]);
        }});

        alert.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whereID) {

        }});

        AlertDialog dialog = alert.create();
        dialog.show();
        // 範囲外でタッチ時クローズしない
        dialog.setCanceledOnTouchOutside(false);

        // Adjust the width of the dialog
        Common.setWidthOfAlertDialog(dialog);

        // The position in this list is the value stored in mNupTmp and later in mNup.
        final String[] nup_item_list = stringTableByNup();

        btnNup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item14));

            alert.setSingleChoiceItems(nup_item_list, mNupTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        mNupTmp = whichButton;
                        btnNup.setText(stringTableByNup()[mNupTmp]);

                        // Same visibility rules as when the dialog opens, applied to the working
                        // value. Both places must be kept in step.
                        if(mNupTmp == 0){
                                seqGroup.setVisibility(View.INVISIBLE);
                                btn2upSeq.setVisibility(View.VISIBLE);
                                btn4upSeq.setVisibility(View.GONE);
                        }else if(mNupTmp == 1){
                                seqGroup.setVisibility(View.VISIBLE);
                                btn2upSeq.setVisibility(View.VISIBLE);
                            btn2upSeq.setEnabled(isVertical);
                                btn4upSeq.setVisibility(View.GONE);
                        }else{
                                seqGroup.setVisibility(View.VISIBLE);
                                btn2upSeq.setVisibility(View.GONE);
                                btn4upSeq.setVisibility(View.VISIBLE);
                        }

                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });


        final String[] twoUp_item_list = stringTableBy2upSeq();

        btn2upSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item14));

            // Opens on the working value, so a choice made earlier in the same dialog is
            // preselected.
            alert.setSingleChoiceItems(twoUp_item_list, m2upSeqTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        m2upSeqTmp = whichButton;
                        btn2upSeq.setText(stringTableBy2upSeq()[m2upSeqTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });

        final String[] fourUp_item_list = stringTableBy4upSeq();

        btn4upSeq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(SplitBasePrintPreviewActivity.this);
            alert.setTitle(getText(R.string.preview_print_item14));

            alert.setSingleChoiceItems(fourUp_item_list, m4upSeqTmp,
                new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        m4upSeqTmp = whichButton;
                        btn4upSeq.setText(stringTableBy4upSeq()[m4upSeqTmp]);
                        dialog.cancel();
                    }
                });

            alert.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int whichButton){
            }});

            alert.show().setCanceledOnTouchOutside(false);
            }
        });

    }

}

/*
 * Lets the user review and change the document size, save size and page orientation held by the
 * shared RemoteScanSession singleton. setMapValueToUI builds parallel key and display-name arrays
 * from the session's capable-option maps and picks a selected index for each list. The dialogs
 * change those indexes, and the finish button writes the chosen keys and rotation back to the
 * session. A background thread started by updateDetectSize refreshes the detected-size label every
 * two seconds through mHandler until isUpdateDetectSize is cleared. A set of fixed document sizes
 * locks the save size, and the "long" size also locks orientation and, on finish, forces
 * file-format and OCR settings.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * This is a DocumentProperty activity.
 *
 */
public class DocumentPropertyActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Handler.
     */
    private final Handler mHandler = new Handler();


    /**
     * Index of the selected entry in documentsizeValues and documentsizeDisplayNames. It stays -1
     * until a key matching the session's original size is found, and falls back to 0 when none
     * matches.
     */
    private int idxDocumentsize = -1;
    /**
     * Index of the selected entry in savesizeValues and savesizeDisplayNames, with the same
     * -1-then-0 fallback rule as idxDocumentsize.
     */
    private int idxSavesize = -1;


    /**
     * Dialog labels. Each is paired by index with the key at the same position in the matching
     * values array, because both arrays are filled in a single pass over the same map.
     */
    private String[] documentsizeDisplayNames = null;
    private String[] savesizeDisplayNames = null;

    /**
     * Option keys that are written back to the session on finish and compared with literals such
     * as "auto" and "long".
     */
    private String[] documentsizeValues = null;
    private String[] savesizeValues = null;

    /**
     * Loop condition for the detect-size polling thread. The thread sets it to true when it
     * starts, and cancel, finish, back, the custom-size button and onDestroy clear it so the loop
     * ends after its current sleep.
     */
    private boolean isUpdateDetectSize = false;

    /**
     * Request code for CustomSizeListActivity. onActivityResult ignores results that carry any
     * other code.
     */
    private static final int CUSTOMSIZELIST_RETURN = 6000;

    /**
     * setMapValueToUI must run before updateDetectSize, because the polling thread reads
     * documentsizeValues[idxDocumentsize], which only setMapValueToUI fills in.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.documentproperty);
        setTitle(getString(R.string.remotescanstart_item4));
        findViewById(R.id.remotescanstart_documentcancel).setOnClickListener(this);
        findViewById(R.id.remotescanstart_documentfinish).setOnClickListener(this);

        // The profile's getshowButtonName flag decides whether the cancel and finish buttons show
        // their labels. When it is false, both buttons get empty text and a height of 50.
        SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        ProfileData profileData = new ProfileData(sharedPreferences, getString(R.string.profilesearch1st));
        if (profileData.getshowButtonName()) {
            ((Button) findViewById(R.id.remotescanstart_documentcancel)).setText(R.string.remotescanstart_cancel);
            ((Button) findViewById(R.id.remotescanstart_documentfinish)).setText(R.string.remotescanstart_finish);
        } else {
            ((Button) findViewById(R.id.remotescanstart_documentcancel)).setText("");
            ((Button) findViewById(R.id.remotescanstart_documentfinish)).setText("");
            ((Button) findViewById(R.id.remotescanstart_documentcancel)).setHeight(50);
            ((Button) findViewById(R.id.remotescanstart_documentfinish)).setHeight(50);
        }

        findViewById(R.id.remotescanstart_customsizeregist).setOnClickListener(this);
        findViewById(R.id.remotescanstart_documentsize).setOnClickListener(this);
        findViewById(R.id.remotescanstart_savesize).setOnClickListener(this);
        // Fills the arrays and indexes and sets up every control from the session before polling
        // starts on the next line.
        setMapValueToUI();

        updateDetectSize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag so a polling thread that is still running exits after its current sleep
        // instead of posting to a destroyed activity.
        isUpdateDetectSize = false;
    }

    /**
     * Update DetectSize
     */
    private void updateDetectSize() {
        // start thread to update detect size
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The thread sets the flag itself, so calling updateDetectSize again after the
                // flag was cleared restarts polling. onActivityResult relies on this.
                isUpdateDetectSize = true;
                while (isUpdateDetectSize) {
                    // The singleton is fetched again on each pass, so each poll reads the
                    // session's current detected sizes.
                    final RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();
                    // When the session has no options, the activity is closed on the UI thread and
                    // this thread returns without polling again.
                    if (remoteScanSession.getOptions() == null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        return;
                    }

                    // Reads the original-size capable map straight from the options object, not
                    // through getOriginalSizeCapableOptions(this). The map is captured as final so
                    // the posted runnable can use it.
                    final Map<String, String> capableOptionsOrig
                            = remoteScanSession.getOptions().getOriginalSizeOption().getCapableOptions();

                    // The label is updated inside a runnable posted to mHandler, so every view
                    // access happens on the main thread while this loop only waits and reads.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView textview_detectsize = (TextView) findViewById(R.id.remotescanstart_detectsize);
                            // If the view can no longer be found, this tick is skipped and the
                            // loop keeps going.
                            if (null == textview_detectsize) {
                                return;
                            }
                            // The detected-size label is enabled only while the selected document
                            // size key is "auto".
                            if ("auto".equals(documentsizeValues[idxDocumentsize])) {
                                textview_detectsize.setEnabled(true);
                            } else {
                                textview_detectsize.setEnabled(false);
                            }
                            // Text priority: the feeder's detected size if it is a known key, then
                            // the platen's, then the "unknown" text only when both report
                            // "unknown", otherwise blank. For example, if the feeder value is not
                            // a key but the platen value is, the platen's display name is shown.
                            if (!"auto".equals(documentsizeValues[idxDocumentsize])) {
                                // If Document Size isn't auto, set empty string
                                textview_detectsize.setText("");
                            } else if (capableOptionsOrig.containsKey(remoteScanSession.getFeederDetectSize())) {
                                textview_detectsize.setText(capableOptionsOrig.get(remoteScanSession.getFeederDetectSize()));
                            } else if (capableOptionsOrig.containsKey(remoteScanSession.getPlatenDetectSize())) {
                                textview_detectsize.setText(capableOptionsOrig.get(remoteScanSession.getPlatenDetectSize()));
                            } else if ("unknown".equals(remoteScanSession.getFeederDetectSize())
                                    && "unknown".equals(remoteScanSession.getPlatenDetectSize())) {
                                textview_detectsize.setText(getString(R.string.remotescanstart_detectsize_unknown));
                            } else {
                                textview_detectsize.setText("");
                            }
                        }
                    });

                    // 2sec sleep
                    try {
                        // Sets the two-second poll interval. An interrupt is swallowed, so only
                        // the flag ends the loop.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // nop
                    }
                }
            }
        };

        // Each call starts a new, unreferenced thread. Stopping it depends only on the flag.
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Set Map Value to UI Object.
     *
     */
    private void setMapValueToUI() {
        // Sets up every control on screen from the session and fills the document-size and
        // save-size arrays that the dialogs, the polling thread and finish all read.
        RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();

        RadioButton rb_mRadioOrientationVertical = (RadioButton) findViewById(R.id.remotescanstart_orientationvertical);
        RadioButton rb_mRadioOrientationHorizontal = (RadioButton) findViewById(R.id.remotescanstart_orientationhorizontal);

        // Each radio is checked only for its exact rotation key. Any other rotation value leaves
        // both unchecked.
        rb_mRadioOrientationVertical.setChecked("rot_off".equals(remoteScanSession.getRotation()));
        rb_mRadioOrientationHorizontal.setChecked("rot_90".equals(remoteScanSession.getRotation()));

        // With no options, the activity closes and the arrays are left null. This check comes
        // after the rotation radios have already been set.
        if (remoteScanSession.getOptions() == null) {
            finish();
            return;
        }

        //////////////////////////////////////////////////////////////
        //  Document Size
        //////////////////////////////////////////////////////////////

        final Map<String, String> capableOptionsOrig = remoteScanSession.getOriginalSizeCapableOptions(this);
        // The session's current original-size key, used to find the initial selection.
        final String originalSize = remoteScanSession.getOriginalSize();

        // Set Capable Options
        documentsizeDisplayNames = new String[capableOptionsOrig.size()];
        // idx_tmp starts at -1 and is incremented before each store, so the first entry lands at
        // 0. For example, with three entries where the second matches originalSize,
        // idxDocumentsize becomes 1. If no key matches, the check below picks 0.
        documentsizeValues = new String[capableOptionsOrig.size()];
        int idx_tmp = -1;
        for (final Map.Entry<String, String> entry : capableOptionsOrig.entrySet()) {
            idx_tmp++;
            documentsizeValues[idx_tmp] = entry.getKey();
            documentsizeDisplayNames[idx_tmp] = entry.getValue();
            if (entry.getKey().equals(originalSize)) {
                idxDocumentsize = idx_tmp;
            }
        }
        // Falls back to the first option when the session's size is not among the capable keys.
        if (idxDocumentsize == -1) {
            idxDocumentsize = 0;
        }

        ((Button) findViewById(R.id.remotescanstart_documentsize)).setText(documentsizeDisplayNames[idxDocumentsize]);
        // Set the text of Original Size
        if ("auto".equals(documentsizeValues[idxDocumentsize])) {
            // As in the polling thread, the label is enabled only for "auto".
            findViewById(R.id.remotescanstart_detectsize).setEnabled(true);
        } else {
            findViewById(R.id.remotescanstart_detectsize).setEnabled(false);
        }
        // Sets the first label immediately, without waiting for a poll. Unlike the polling thread,
        // it shows the "unknown" text whenever neither detected size is a known key, even if
        // neither value is "unknown".
        if (!"auto".equals(documentsizeValues[idxDocumentsize])) {
            // If Document Size isn't auto, set empty string
            ((TextView) findViewById(R.id.remotescanstart_detectsize)).setText("");
        } else if (capableOptionsOrig.containsKey(remoteScanSession.getFeederDetectSize())) {
            ((TextView) findViewById(R.id.remotescanstart_detectsize)).setText(capableOptionsOrig.get(remoteScanSession.getFeederDetectSize()));
        } else if (capableOptionsOrig.containsKey(remoteScanSession.getPlatenDetectSize())) {
            ((TextView) findViewById(R.id.remotescanstart_detectsize)).setText(capableOptionsOrig.get(remoteScanSession.getPlatenDetectSize()));
        } else {
            ((TextView) findViewById(R.id.remotescanstart_detectsize)).setText(getString(R.string.remotescanstart_detectsize_unknown));
        }

        //////////////////////////////////////////////////////////////
        //  Save Size
        //////////////////////////////////////////////////////////////

        final Map<String, String> capableOptionsSend = remoteScanSession.getSendSizeCapableOptions();
        // The session's current send-size key, matched below in the same way as the original size.
        final String sendSize = remoteScanSession.getSendSize();

        // Set Capable Options
        savesizeDisplayNames = new String[capableOptionsSend.size()];
        // Same indexing scheme as the document-size arrays: keys and names share positions, and an
        // unmatched send size falls back to index 0.
        savesizeValues = new String[capableOptionsSend.size()];
        idx_tmp = -1;


        for (final Map.Entry<String, String> entry : capableOptionsSend.entrySet()) {
            idx_tmp++;
            savesizeValues[idx_tmp] = entry.getKey();
            savesizeDisplayNames[idx_tmp] = entry.getValue();
            if (entry.getKey().equals(sendSize)) {
                idxSavesize = idx_tmp;
            }
        }
        if (idxSavesize == -1) {
            idxSavesize = 0;
        }


        // The save-size button reflects the document size selected above.
        Button button = (Button) findViewById(R.id.remotescanstart_savesize);
        // For any of these fixed document sizes, the save-size button is disabled and shows the
        // display name of the send option "auto", or stays blank if "auto" is absent. idxSavesize
        // is left unchanged, so finish still writes savesizeValues[idxSavesize].
        if ("long".equals(documentsizeValues[idxDocumentsize]) ||
                "japanese_postcard_a6".equals(documentsizeValues[idxDocumentsize]) ||
                "business_card".equals(documentsizeValues[idxDocumentsize]) ||
                "photo_l".equals(documentsizeValues[idxDocumentsize]) ||
                "MeishiSize".equals(documentsizeValues[idxDocumentsize]) ||
                "LSize".equals(documentsizeValues[idxDocumentsize]) ||
                "2LSize".equals(documentsizeValues[idxDocumentsize]) ||
                "CardSize".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize1".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize2".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize3".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize4".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize5".equals(documentsizeValues[idxDocumentsize])) {
            if (capableOptionsSend.containsKey("auto")) {
                button.setText(capableOptionsSend.get("auto"));
            } else {
                button.setText("");
            }
            button.setEnabled(false);
        } else {
            // For any other document size, the button shows the stored save-size choice and can be
            // tapped.
            button.setText(savesizeDisplayNames[idxSavesize]);
            button.setEnabled(true);
        }

        //////////////////////////////////////////////////////////////
        //  Page Orientation
        //////////////////////////////////////////////////////////////

        RadioButton mRadioOrientationVertical = (RadioButton) findViewById(R.id.remotescanstart_orientationvertical);
        RadioButton mRadioOrientationHorizontal = (RadioButton) findViewById(R.id.remotescanstart_orientationhorizontal);

        // "long" checks vertical and disables both orientation radios, so finish always stores
        // "rot_off" for it. Other sizes re-enable both radios without changing which one is
        // checked.
        if ("long".equals(documentsizeValues[idxDocumentsize])) {
            mRadioOrientationVertical.setChecked(true);
            mRadioOrientationVertical.setEnabled(false);
            mRadioOrientationHorizontal.setEnabled(false);
        } else {
            mRadioOrientationVertical.setEnabled(true);
            mRadioOrientationHorizontal.setEnabled(true);
        }
    }

    /**
     * Runs when CustomSizeListActivity returns. resultCode and intentRet are not read. The
     * document-size map is read again so the arrays and button match it as it stands now.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent intentRet) {

        if (requestCode != CUSTOMSIZELIST_RETURN) {
            return;
        }

        RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();
        // The selected key is saved before the arrays are replaced so it can be found again by
        // value, because its position may have changed.
        String documentSizeValue = documentsizeValues[idxDocumentsize];
        final Map<String, String> capableOptionsOrig = remoteScanSession.getOriginalSizeCapableOptions(this);

        // Set Capable Options
        documentsizeDisplayNames = new String[capableOptionsOrig.size()];
        documentsizeValues = new String[capableOptionsOrig.size()];
        int idx_tmp = -1;
        // Reset to -1 so the fallback below can tell whether the previous key is still present. If
        // it is gone, the first option is chosen.
        idxDocumentsize = -1;
        for (final Map.Entry<String, String> entry : capableOptionsOrig.entrySet()) {
            idx_tmp++;
            documentsizeValues[idx_tmp] = entry.getKey();
            documentsizeDisplayNames[idx_tmp] = entry.getValue();
            if (entry.getKey().equals(documentSizeValue)) {
                idxDocumentsize = idx_tmp;
            }
        }
        if (idxDocumentsize == -1) {
            idxDocumentsize = 0;
        }
        ((Button) findViewById(R.id.remotescanstart_documentsize)).setText(documentsizeDisplayNames[idxDocumentsize]);
        // Restarts polling, which the custom-size button stopped before launching the list.
        updateDetectSize();

        //////////////////////////////////////////////////////////////
        //  Save Size
        //////////////////////////////////////////////////////////////

        Button button = (Button) findViewById(R.id.remotescanstart_savesize);
        // Uses the same fixed-size rule as setMapValueToUI. The save-size arrays are not rebuilt
        // here, so the existing idxSavesize and names are reused.
        if ("long".equals(documentsizeValues[idxDocumentsize]) ||
                "japanese_postcard_a6".equals(documentsizeValues[idxDocumentsize]) ||
                "business_card".equals(documentsizeValues[idxDocumentsize]) ||
                "photo_l".equals(documentsizeValues[idxDocumentsize]) ||
                "MeishiSize".equals(documentsizeValues[idxDocumentsize]) ||
                "LSize".equals(documentsizeValues[idxDocumentsize]) ||
                "2LSize".equals(documentsizeValues[idxDocumentsize]) ||
                "CardSize".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize1".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize2".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize3".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize4".equals(documentsizeValues[idxDocumentsize]) ||
                "CustomSize5".equals(documentsizeValues[idxDocumentsize])) {
            // Set Capable Options
            final Map<String, String> capableOptionsSend = remoteScanSession.getSendSizeCapableOptions();
            if (capableOptionsSend.containsKey("auto")) {
                button.setText(capableOptionsSend.get("auto"));
            } else {
                button.setText("");
            }
            button.setEnabled(false);
        } else {
            button.setText(savesizeDisplayNames[idxSavesize]);
            button.setEnabled(true);
        }

        //////////////////////////////////////////////////////////////
        //  Page Orientation
        //////////////////////////////////////////////////////////////

        final RadioButton mRadioOrientationVertical = (RadioButton) findViewById(R.id.remotescanstart_orientationvertical);
        final RadioButton mRadioOrientationHorizontal = (RadioButton) findViewById(R.id.remotescanstart_orientationhorizontal);

        // Reapplies the "long" orientation lock for the document size selected again.
        if ("long".equals(documentsizeValues[idxDocumentsize])) {
            mRadioOrientationVertical.setChecked(true);
            mRadioOrientationVertical.setEnabled(false);
            mRadioOrientationHorizontal.setEnabled(false);
        } else {
            mRadioOrientationVertical.setEnabled(true);
            mRadioOrientationHorizontal.setEnabled(true);
        }

    }

    /**
     * Makes the five buttons unclickable while the tap is handled, then passes the same views to
     * Common.setClickableTrueDelay once onClickDetail returns.
     */
    @Override
    public void onClick(View v) {
        List<View> lista = Common.getViewsAndSetClickableFalse(this, new Integer[]{
                R.id.remotescanstart_documentcancel,
                R.id.remotescanstart_documentfinish,
                R.id.remotescanstart_customsizeregist,
                R.id.remotescanstart_documentsize,
                R.id.remotescanstart_savesize,
        });

        // All of the real handling happens here. Any dialog it opens is shown without blocking, so
        // the re-enable call below runs right after the dialog appears.
        onClickDetail(v);

        Common.setClickableTrueDelay(lista);
    }

    /**
     * Chooses the action by view id: cancel, finish, open the custom-size list, or open one of the
     * two single-choice dialogs.
     */
    private void onClickDetail(View v) {
        switch (v.getId()) {
            // Cancel stops polling and closes without writing anything to the session.
            case R.id.remotescanstart_documentcancel:
                isUpdateDetectSize = false;
                setResult(RESULT_CANCELED, getIntent());
                finish();
                break;

            // Rotation is written only when one of the two radios is checked. With neither
            // checked, the session's rotation is left as it was.
            case R.id.remotescanstart_documentfinish:
                final RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();
                final RadioGroup radioGroupOrientation = (RadioGroup) findViewById(R.id.remotescanstart_orientationgroup);
                final int radioId = radioGroupOrientation.getCheckedRadioButtonId();
                if (radioId == R.id.remotescanstart_orientationvertical) {
                    remoteScanSession.setRotation("rot_off");
                } else if (radioId == R.id.remotescanstart_orientationhorizontal) {
                    remoteScanSession.setRotation("rot_90");
                }

                // Stores the keys, not the display names, for both sizes.
                remoteScanSession.setOriginalSize(documentsizeValues[idxDocumentsize]);
                remoteScanSession.setSendSize(savesizeValues[idxSavesize]);

                // Stops polling before finishing.
                isUpdateDetectSize = false;

                // For "long", builds an ordered map of the supported format families, in the order
                // pdf, pdfa, tiff, jpeg. That order decides which format is the default below.
                if ("long".equals(documentsizeValues[idxDocumentsize])) {
                    // If Long is selected, File format and Color is forced.
                    final Map<String, String> LongSizeColorMainte = new LinkedHashMap<String, String>();

                    // Select file format
                    if (isPdfSupport()) {
                        LongSizeColorMainte.put("pdf", getString(R.string.FileFormatUI_pdf));
                    }
                    if (isPdfaSupport()) {
                        LongSizeColorMainte.put("pdfa", getString(R.string.FileFormatUI_pdfa));
                    }
                    if (isTiffSupport()) {
                        LongSizeColorMainte.put("tiff", getString(R.string.FileFormatUI_tiff));
                    }
                    if (isJpegSupport()) {
                        LongSizeColorMainte.put("jpeg", getString(R.string.FileFormatUI_jpeg));
                    }

                    // Keys copied in insertion order, so index 0 is the first supported family.
                    String[] fileformatColorUIValues = new String[LongSizeColorMainte.size()];
                    int idxFF = -1;
                    int idx_tmp = -1;
                    for (final String key : LongSizeColorMainte.keySet()) {
                        idx_tmp++;
                        fileformatColorUIValues[idx_tmp] = key;
                        // If the session's current color file format is a supported key, it is
                        // left alone. Otherwise the first supported key is chosen.
                        if (key.equals(remoteScanSession.getFileFormatColorUI())) {
                            idxFF = idx_tmp;
                        }
                    }
                    // For example, with pdf and tiff supported and the current value "jpeg", both
                    // the color format and the file format become "pdf". With only jpeg supported,
                    // the color format becomes "jpeg" and the file format "tiff".
                    if (idxFF == -1) {
                        remoteScanSession.setFileFormatColorUI(fileformatColorUIValues[0]);
                        if ("jpeg".equals(fileformatColorUIValues[0])) {
                            // If Jpeg is selected, the save file format is TIFF
                            remoteScanSession.setFileFormatUI("tiff");
                        } else {
                            remoteScanSession.setFileFormatUI(fileformatColorUIValues[0]);
                        }
                    }
                    // Set UseOCR according to file format
                    if ("tiff".equals(remoteScanSession.getFileFormatColorUI()) ||
                            "jpeg".equals(remoteScanSession.getFileFormatColorUI())) {
                        // TIFF and JPEG clear UseOCR. For other formats it becomes "false" when
                        // the OCR option lists any capable values, and empty otherwise.
                        remoteScanSession.setUseOCR("");
                    } else {
                        // If OCR is supported
                        if (remoteScanSession.getOptions().getUseOCROption().getCapableOptions().size() > 0) {
                            // If OCR is supported, set "false"
                            remoteScanSession.setUseOCR("false");
                        } else {
                            remoteScanSession.setUseOCR("");
                        }
                    }

                    // These OCR-related settings are cleared for "long" whatever format was
                    // chosen.
                    remoteScanSession.setOCRLanguage("");
                    remoteScanSession.setOCROutputFont("");
                    remoteScanSession.setCorrectImageRotation("");
                    remoteScanSession.setExtractFileName("");
                    remoteScanSession.setOCRAccuracy("");
                }

                // The launching intent is returned as the result data.
                setResult(RESULT_OK, getIntent());
                finish();
                break;

            // Polling is stopped before the list opens. onActivityResult rebuilds the list and
            // restarts polling when the request code matches.
            case R.id.remotescanstart_customsizeregist:
                isUpdateDetectSize = false;
                startActivityForResult(new Intent(this, CustomSizeListActivity.class), CUSTOMSIZELIST_RETURN);
                break;
            case R.id.remotescanstart_documentsize:
                // Opens a single-choice dialog pre-selected at idxDocumentsize. Tapping an item
                // applies it at once, and the negative button changes nothing.
                String title = getText(R.string.remotescanstart_documentsizestring).toString();

                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_more)
                        .setTitle(title)
                        .setSingleChoiceItems(documentsizeDisplayNames, idxDocumentsize, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The new index is stored as soon as an item is tapped. The
                                // session itself is only updated when the user presses finish.
                                idxDocumentsize = whichButton;
                                ((Button) findViewById(R.id.remotescanstart_documentsize)).setText(documentsizeDisplayNames[idxDocumentsize]);
                                // Set the text of Original Size
                                if ("auto".equals(documentsizeValues[idxDocumentsize])) {
                                    findViewById(R.id.remotescanstart_detectsize).setEnabled(true);
                                } else {
                                    // A non-auto choice disables and clears the label. Choosing
                                    // "auto" enables it, but the text waits for the next poll.
                                    findViewById(R.id.remotescanstart_detectsize).setEnabled(false);
                                    ((TextView) findViewById(R.id.remotescanstart_detectsize)).setText("");
                                }

                                // Set the text of Save Size
                                Button button = (Button) findViewById(R.id.remotescanstart_savesize);
                                // Same fixed-size rule as setMapValueToUI, run again for the newly
                                // chosen document size.
                                if ("long".equals(documentsizeValues[idxDocumentsize]) ||
                                        "japanese_postcard_a6".equals(documentsizeValues[idxDocumentsize]) ||
                                        "business_card".equals(documentsizeValues[idxDocumentsize]) ||
                                        "photo_l".equals(documentsizeValues[idxDocumentsize]) ||
                                        "MeishiSize".equals(documentsizeValues[idxDocumentsize]) ||
                                        "LSize".equals(documentsizeValues[idxDocumentsize]) ||
                                        "2LSize".equals(documentsizeValues[idxDocumentsize]) ||
                                        "CardSize".equals(documentsizeValues[idxDocumentsize]) ||
                                        "CustomSize1".equals(documentsizeValues[idxDocumentsize]) ||
                                        "CustomSize2".equals(documentsizeValues[idxDocumentsize]) ||
                                        "CustomSize3".equals(documentsizeValues[idxDocumentsize]) ||
                                        "CustomSize4".equals(documentsizeValues[idxDocumentsize]) ||
                                        "CustomSize5".equals(documentsizeValues[idxDocumentsize])) {
                                    // Set Capable Options
                                    final Map<String, String> capableOptionsSend = RemoteScanSession.getInstance().getSendSizeCapableOptions();
                                    if (capableOptionsSend.containsKey("auto")) {
                                        button.setText(capableOptionsSend.get("auto"));
                                    } else {
                                        button.setText("");
                                    }
                                    button.setEnabled(false);
                                } else {
                                    // Leaving a fixed size restores the remembered save-size name
                                    // and enables the button.
                                    button.setText(savesizeDisplayNames[idxSavesize]);
                                    button.setEnabled(true);
                                }

                                //////////////////////////////////////////////////////////////
                                //  Page Orientation
                                //////////////////////////////////////////////////////////////

                                final RadioButton mRadioOrientationVertical = (RadioButton) findViewById(R.id.remotescanstart_orientationvertical);
                                final RadioButton mRadioOrientationHorizontal = (RadioButton) findViewById(R.id.remotescanstart_orientationhorizontal);

                                // Reapplies the "long" orientation lock for the new choice.
                                if ("long".equals(documentsizeValues[idxDocumentsize])) {
                                    mRadioOrientationVertical.setChecked(true);
                                    mRadioOrientationVertical.setEnabled(false);
                                    mRadioOrientationHorizontal.setEnabled(false);
                                } else {
                                    mRadioOrientationVertical.setEnabled(true);
                                    mRadioOrientationHorizontal.setEnabled(true);
                                }
                                // Closes the dialog once all dependent controls are updated.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // nop
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false);
                break;
            case R.id.remotescanstart_savesize:
                // Opens a save-size dialog pre-selected at idxSavesize. A tap stores the index and
                // updates the button text, and the negative button leaves both unchanged.
                title = getText(R.string.remotescanstart_savesizestring).toString();


                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_more)
                        .setTitle(title)
                        .setSingleChoiceItems(savesizeDisplayNames, idxSavesize, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                idxSavesize = whichButton;
                                ((Button) findViewById(R.id.remotescanstart_savesize)).setText(savesizeDisplayNames[idxSavesize]);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // nop
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false);
                break;
        }
    }

    /**
     * Returns true as soon as any file-format capable key is one of the PDF variants listed. The
     * other three support checks use the same scan with their own keys.
     */
    private boolean isPdfSupport() {
        boolean isPdfSupport = false;
        RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();

        final Map<String, String> FileFormatCapableOptions
                = remoteScanSession.getOptions().getFileFormatOption().getCapableOptions();
        for (String format : FileFormatCapableOptions.keySet()) {
            if ("pdf".equals(format) ||
                    "priority_black_pdf".equals(format) ||
                    "encrypt_pdf".equals(format) ||
                    "encrypt_priority_black_pdf".equals(format) ||
                    "compact_pdf".equals(format) ||
                    "encrypt_compact_pdf".equals(format) ||
                    "compact_pdf_ultra_fine".equals(format) ||
                    "encrypt_compact_pdf_ultra_fine".equals(format)) {
                isPdfSupport = true;
                break;
            }
        }
        return isPdfSupport;
    }

    /**
     * Returns true when any capable file-format key is one of the PDF/A variants listed.
     */
    private boolean isPdfaSupport() {
        boolean isPdfaSupport = false;
        RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();

        final Map<String, String> FileFormatCapableOptions
                = remoteScanSession.getOptions().getFileFormatOption().getCapableOptions();

        for (String format : FileFormatCapableOptions.keySet()) {
            if ("pdfa".equals(format) ||
                    "priority_black_pdfa".equals(format) ||
                    "compact_pdfa".equals(format) ||
                    "compact_pdfa_ultra_fine".equals(format)) {
                isPdfaSupport = true;
                break;
            }
        }
        return isPdfaSupport;
    }

    /**
     * Returns true only when the capable file-format keys include "tiff".
     */
    private boolean isTiffSupport() {
        boolean isTiffSupport = false;
        RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();

        final Map<String, String> FileFormatCapableOptions
                = remoteScanSession.getOptions().getFileFormatOption().getCapableOptions();

        for (String format : FileFormatCapableOptions.keySet()) {
            if ("tiff".equals(format)) {
                isTiffSupport = true;
                break;
            }
        }
        return isTiffSupport;
    }

    /**
     * Returns true only when the capable file-format keys include "jpeg".
     */
    private boolean isJpegSupport() {
        boolean isJpegSupport = false;
        RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();

        final Map<String, String> FileFormatCapableOptions
                = remoteScanSession.getOptions().getFileFormatOption().getCapableOptions();

        for (String format : FileFormatCapableOptions.keySet()) {
            if ("jpeg".equals(format)) {
                isJpegSupport = true;
                break;
            }
        }
        return isJpegSupport;
    }

    /**
     * The back key is consumed on both down and up. Only the up event acts, and it behaves like
     * the cancel button.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Caught in key-UP
            if (event.getAction() == KeyEvent.ACTION_UP) {
                isUpdateDetectSize = false;
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return true;
                // Dispose of the key operation.
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Consuming the down event as well keeps the default back handling from running
                // before the up event arrives.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }

    /**
     * Returning false here also keeps the menu from being displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.ReceiveMailWrapper;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ParcelablePrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener
{
    boolean isNewAdd = false;
    boolean isUrlReceive = false;
    boolean isNewAddFirst = false;
    File mFilePath;
    private String mPrinterPrimaryKey = "";
    private PrinterData mNfcPrinterData = null;

    private int mPrintSide = 0;

    private int mPaperSize = 0;
    private String mMediaType = "DEFAULTMEDIATYPE";
    private String mBinding = "LEFTEDGE";
    private String mStaple = "STAPLENO";
    private String mPunch = "NONE";

    private boolean includeHtmlMail = false;

    private boolean isExistsStapleSingle = false;
    private boolean isExistsStapleDual = false;
    private boolean isExistsStaplelessStaple = false;
    private boolean isExistsPunch2Holes = false;
    private boolean isExistsPunch3Holes = false;
    private boolean isExistsPunch4Holes = false;
    private boolean isExistsPunch4HolesWide = false;

    /**
     * The index refers to the media type table built for the current mPaperSize, so it must come
     * from a table read after the last paper size change.
     */
    private boolean isEnabledSideByMediaType(int index) {
        return isEnabledSideByMediaType(this.stringTableByMediaTypePJL()[index]);
    }

    private boolean isEnabledSideByMediaType(String value) {
        if ("LABELS".equals(value)) {
            return false;
        }
        else if ("TRANSPARENCY".equals(value)) {
            return false;
        }
        else if ("ENVELOPE".equals(value)) {
            return false;
        }
        else if ("POSTCARD".equals(value)) {
            return false;
        }
        return true;
    }


    /**
     * Paper size indexes 0 and 9 turn off the print side choice, as do envelope and postcard
     * sizes.
     */
    private boolean isEnabledSideByPaperSize(int index) {
        if (index == 0) {
            return false;
        } else {
            if (index == 9) {
                return false;
            }
        }

        if (isEnvelope(index)) {
            return false;
        }
        if (isPostCard(index)) {
            return false;
        }
        return true;
    }

    private String[] stringTableByNup() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_nup_non));
        list.add(getString(R.string.preview_print_nup_2up));
        list.add(getString(R.string.preview_print_nup_4up));
        int cnt = 0;
        String[] rtn = new String[list.size()];
        for (cnt = 0; cnt < list.size(); cnt++) {
            rtn[cnt] = list.get(cnt);
        }
        return rtn;
    }


    private String[] stringTableBy2upSeq() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_2up_lefttoright));
        list.add(getString(R.string.preview_print_2up_righttoleft));
        int cnt = 0;
        String[] rtn = new String[list.size()];
        for (cnt = 0; cnt < list.size(); cnt++) {
            rtn[cnt] = list.get(cnt);
        }
        return rtn;
    }

    private String[] stringTableBy4upSeq() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_4up_upperlefttoright));
        list.add(getString(R.string.preview_print_4up_upperlefttobottom));
        list.add(getString(R.string.preview_print_4up_upperrighttoleft));
        list.add(getString(R.string.preview_print_4up_upperrighttobottom));
        int cnt = 0;
        String[] rtn = new String[list.size()];
        for (cnt = 0; cnt < list.size(); cnt++) {
            rtn[cnt] = list.get(cnt);
        }
        return rtn;
    }

    private int getMediaTypeIndex() {
        int rtn = -1;

        String[] mediaTypeTable = stringTableByMediaTypePJL();
        for (int cnt = 0; cnt < mediaTypeTable.length; cnt++) {
            if (mMediaType.equals(mediaTypeTable[cnt])) {
                rtn = cnt;
                break;
            }
        }

        return rtn;
    }

    /**
     * mMediaType must be one of the codes in stringTableByMediaTypePJL() for the current paper
     * size. Otherwise the index is -1 and the lookup below throws ArrayIndexOutOfBoundsException.
     */
    private String getMediaTypeDisplayValue() {
        int mediaTypeIndex = getMediaTypeIndex();

        String mediaTypeValue = stringTableByMediaType()[mediaTypeIndex];
        return mediaTypeValue;
    }

    /**
     * The display labels must stay in the same order and length as stringTableByMediaTypePJL(),
     * because an index found in the code table is used to read this one.
     */
    private String[] stringTableByMediaType() {
        // There are 10 entries for most sizes and 11 when the paper size is an envelope or
        // postcard. If isEnvelope and isPostCard were both true, the envelope entry wins.
        int envelopeoffset = isEnvelope(mPaperSize) || isPostCard(mPaperSize) ? 1 : 0;
        String[] rtn = new String[10 + envelopeoffset];

        rtn[0] = getString(R.string.preview_print_mediatype_defaultmediatype);
        rtn[1] = getString(R.string.preview_print_mediatype_plain);
        rtn[2] = getString(R.string.preview_print_mediatype_letterhead);
        rtn[3] = getString(R.string.preview_print_mediatype_preprinted);
        rtn[4] = getString(R.string.preview_print_mediatype_prepunched);
        rtn[5] = getString(R.string.preview_print_mediatype_recycled);
        rtn[6] = getString(R.string.preview_print_mediatype_color);
        rtn[7] = getString(R.string.preview_print_mediatype_labels);
        rtn[8] = getString(R.string.preview_print_mediatype_bond);
        rtn[9] = getString(R.string.preview_print_mediatype_transparency);
        if (isEnvelope(mPaperSize)) {
            rtn[10] = getString(R.string.preview_print_mediatype_envelope);
        } else if (isPostCard(mPaperSize)) {
            rtn[10] = getString(R.string.preview_print_mediatype_postcard);
        }

        return rtn;
    }

    /**
     * These are the codes stored in mMediaType. Changing mPaperSize can shrink this table from 11
     * to 10 entries and drop "ENVELOPE" or "POSTCARD", so a stored value may then not be found.
     */
    private String[] stringTableByMediaTypePJL() {
        int envelopeoffset = isEnvelope(mPaperSize) || isPostCard(mPaperSize) ? 1 : 0;
        String[] rtn = new String[10 + envelopeoffset];

        rtn[0] = "DEFAULTMEDIATYPE";
        rtn[1] = "PLAIN";
        rtn[2] = "LETTERHEAD";
        rtn[3] = "PREPRINTED";
        rtn[4] = "PREPUNCHED";
        rtn[5] = "RECYCLED";
        rtn[6] = "COLOR";
        rtn[7] = "LABELS";
        rtn[8] = "BOND";
        rtn[9] = "TRANSPARENCY";
        if (isEnvelope(mPaperSize)) {
            rtn[10] = "ENVELOPE";
        } else if (isPostCard(mPaperSize)) {
            rtn[10] = "POSTCARD";
        }

        return rtn;
    }

    private int getBindingIndex() {
        int rtn = -1;

        String[] bindingTablePJL = stringTableByBindingPJL();
        for (int cnt = 0; cnt < bindingTablePJL.length; cnt++) {
            if (mBinding.equals(bindingTablePJL[cnt])) {
                rtn = cnt;
                break;
            }
        }

        return rtn;
    }

    /**
     * mBinding must be in the binding table for the current mPrintSide, or this throws. For
     * example, "UPPEREDGE" is absent when mPrintSide is 1.
     */
    private String getBindingDisplayValue() {
        int bindingIndex = getBindingIndex();

        String bindingValue = stringTableByBinding()[bindingIndex];
        return bindingValue;
    }

    /**
     * The label list must mirror stringTableByBindingPJL() entry for entry. mPrintSide 0 gives
     * left, right and upper; 1 gives left and right; any other value gives upper only.
     */
    private String[] stringTableByBinding() {
        List<String> list = new ArrayList<String>();
        if (mPrintSide == 0) {
            list.add(getString(R.string.preview_print_binding_left));
            list.add(getString(R.string.preview_print_binding_right));
            list.add(getString(R.string.preview_print_binding_upper));
        } else if (mPrintSide == 1) {
            list.add(getString(R.string.preview_print_binding_left));
            list.add(getString(R.string.preview_print_binding_right));
        } else {
            list.add(getString(R.string.preview_print_binding_upper));
        }

        String[] rtn = null;
        rtn = new String[list.size()];
        for (int i = 0; i < rtn.length; i++) {
            rtn[i] = list.get(i);
        }

        return rtn;
    }

    private String[] stringTableByBindingPJL() {
        List<String> list = new ArrayList<String>();
        if (mPrintSide == 0) {
            list.add("LEFTEDGE");
            list.add("RIGHTEDGE");
            list.add("UPPEREDGE");
        } else if (mPrintSide == 1) {
            list.add("LEFTEDGE");
            list.add("RIGHTEDGE");
        } else {
            list.add("UPPEREDGE");
        }

        String[] rtn = null;
        rtn = new String[list.size()];
        for (int i = 0; i < rtn.length; i++) {
            rtn[i] = list.get(i);
        }

        return rtn;
    }

    private int getStapleIndex() {
        int rtn = -1;

        String[] stapleTablePJL = stringTableByStaplePJL();
        for (int cnt = 0; cnt < stapleTablePJL.length; cnt++) {
            if (mStaple.equals(stapleTablePJL[cnt])) {
                rtn = cnt;
                break;
            }
        }

        return rtn;
    }

    private String getStapleDisplayValue() {
        int stapleIndex = getStapleIndex();

        String stapleValue = stringTableByStaple()[stapleIndex];
        return stapleValue;
    }

    /**
     * This must mirror stringTableByStaplePJL() in order and in conditions. Dual staple is offered
     * only when single staple is offered. For example, single, dual and stapleless all available
     * gives four entries; only stapleless gives none and stapleless.
     */
    private String[] stringTableByStaple() {
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_staple_none));

        if (isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {
            list.add(getString(R.string.preview_print_staple_one));
            if (isExistsStapleDual) {
                list.add(getString(R.string.preview_print_staple_two));
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    list.add(getString(R.string.preview_print_staple_stapleless));
                }
            } else {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    list.add(getString(R.string.preview_print_staple_stapleless));
                }
            }
        } else {
            if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                list.add(getString(R.string.preview_print_staple_stapleless));
            }
        }

        String[] rtn = null;
        rtn = new String[list.size()];
        for (int i = 0; i < rtn.length; i++) {
            rtn[i] = list.get(i);
        }

        return rtn;
    }

    /**
     * The order is STAPLENO, then STAPLELEFT, STAPLEBOTH and STAPLELESS as each is allowed.
     * STAPLENO is always at index 0.
     */
    private String[] stringTableByStaplePJL() {
        List<String> list = new ArrayList<String>();
        list.add("STAPLENO");
        if (isExistsStapleSingle && isEnabledStaple12ByPaperSize(mPaperSize)) {
            list.add("STAPLELEFT");
            if (isExistsStapleDual) {
                list.add("STAPLEBOTH");
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    list.add("STAPLELESS");
                }
            } else {
                if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                    list.add("STAPLELESS");
                }
            }
        } else {
            if (isExistsStaplelessStaple && isEnabledStaplelessByPaperSize(mPaperSize)) {
                list.add("STAPLELESS");
            }
        }

        String[] rtn = null;
        rtn = new String[list.size()];
        for (int i = 0; i < rtn.length; i++) {
            rtn[i] = list.get(i);
        }

        return rtn;
    }


    /**
     * A length of 1 means only "STAPLENO" is left, because the device or paper size allows no
     * staple option.
     */
    private boolean isEnabledStaple() {
        if (stringTableByStaplePJL().length == 1) {
            return false;
        }
        if (!isEnabledStapleByMediaType(mMediaType)) {
            return false;
        }
        return true;
    }

    private boolean isEnabledStapleByMediaType(int index) {
        return isEnabledStapleByMediaType(this.stringTableByMediaTypePJL()[index]);
    }

    private boolean isEnabledStapleByMediaType(String value) {
        if ("LABELS".equals(value)) {
            return false;
        }
        else if ("BOND".equals(value)) {
            return false;
        }
        else if ("TRANSPARENCY".equals(value)) {
            return false;
        }
        else if ("ENVELOPE".equals(value)) {
            return false;
        }
        else if ("POSTCARD".equals(value)) {
            return false;
        }
        return true;
    }

    private int getPunchIndex() {
        int rtn = -1;

        String[] punchTablePJL = stringTableByPunchPJL();
        for (int cnt = 0; cnt < punchTablePJL.length; cnt++) {
            if (mPunch.equals(punchTablePJL[cnt])) {
                rtn = cnt;
                break;
            }
        }

        return rtn;
    }

    private String getPunchDisplayValue() {
        int punchIndex = getPunchIndex();

        String punchValue = stringTableByPunch()[punchIndex];
        return punchValue;
    }

    /**
     * This must mirror stringTableByPunchPJL(). Each hole option is independent, but all are
     * dropped when the paper size does not allow punching.
     */
    private String[] stringTableByPunch()
    {
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.preview_print_punch_none));
        if(isEnabledPunchByPaperSize(mPaperSize))
        {
            if (isExistsPunch2Holes)            { list.add(getString(R.string.preview_print_punch_two));      }
            if (isExistsPunch3Holes)            { list.add(getString(R.string.preview_print_punch_three));    }
            if (isExistsPunch4Holes)            { list.add(getString(R.string.preview_print_punch_four));     }
            if (isExistsPunch4HolesWide)        { list.add(getString(R.string.preview_print_punch_fourwide)); }
        }
        String[] rtn = null;
        rtn = new String[list.size()];
        for(int i = 0; i < rtn.length; i++)
        {
            rtn[i] = list.get(i);
        }
        return rtn;
    }

    /**
     * The order is NONE, TWO, THREE, FOUR, FOURWIDE, keeping only the options that exist. "NONE"
     * is always at index 0, so a length of 1 means there is nothing to punch with.
     */
    private String[] stringTableByPunchPJL()
    {
        List<String> list = new ArrayList<String>();
        list.add("NONE");

        if (isEnabledPunchByPaperSize(mPaperSize))
        {
            if (isExistsPunch2Holes)            { list.add("TWO");       }
            if (isExistsPunch3Holes)            { list.add("THREE");     }
            if (isExistsPunch4Holes)            { list.add("FOUR");      }
            if (isExistsPunch4HolesWide)        { list.add("FOURWIDE");  }
        }
        String[] rtn = null;
        rtn = new String[list.size()];
        for(int i = 0; i < rtn.length; i++)
        {
            rtn[i] = list.get(i);
        }
        return rtn;
    }

    private boolean isEnabledPunch() {
        if (stringTableByPunchPJL().length == 1) {
            return false;
        }
        if (!isEnabledPunchByMediaType(mMediaType)) {
            return false;
        }
        return true;
    }

    private boolean isEnabledPunchByMediaType(int index) {
        return isEnabledPunchByMediaType(this.stringTableByMediaTypePJL()[index]);
    }

    private boolean isEnabledPunchByMediaType(String value)
    {
        if ("PREPUNCHED".equals(value)) {
            return false;
        }
        else if ("LABELS".equals(value))
        {
            return false;
        }
        else if ("TRANSPARENCY".equals(value))
        {
            return false;
        }
        else if ("ENVELOPE".equals(value))
        {
            return false;
        }
        else if ("POSTCARD".equals(value))
        {
            return false;
        }
        return true;
    }

    /**
     * mPaperSize falls back to 0 when the default name is not in the paper size table.
     */
    private void setDefaultPaperSizeIndex()
    {
        String[] paperSizeTablePJL = stringTableByPaperSizePJL();

        Locale clocale = Locale.getDefault();
        String defaultPaperSize = null;
        // Locale.equals compares the whole locale. A locale that only shares the country, such as
        // Spanish in the US, gets A4.
        if (Locale.US.equals(clocale) || Locale.CANADA.equals(clocale) || Locale.CANADA_FRENCH.equals(clocale)) {	//北米
            defaultPaperSize = "LETTER";
        }
        else {
            defaultPaperSize = "A4";
        }

        mPaperSize = 0;
        for (int cnt = 0; cnt < paperSizeTablePJL.length; cnt++)
        {
            if (defaultPaperSize.equals(paperSizeTablePJL[cnt]))
            {
                mPaperSize = cnt;
                break;
            }
        }
    }


    /**
     * The request codes pair with the startActivityForResult calls in this class. 9895 and 9992
     * are the re-selection flows started from 8001, and 9899 and 9991 are the first-add flows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 8001)
        {
            cancelLastThreadSession();
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            Common.getSsid(wifiManager, SplitBasePrintPreviewActivity.this, ssid -> {
                // This must be read before getPrinterData refreshes the list. Otherwise a lost
                // printer cannot be told apart from one that was never selected.
                PrinterData lastPrinterData = getSelectedPrinterData();

                getPrinterData(true, false, ssid);
                updatePrinterDataByMfpCapable();
                PrinterData selectedprinterdata = getSelectedPrinterData();

                // The previously selected printer is no longer reachable: let the user pick it again
                if (lastPrinterData != null && selectedprinterdata == null) {
                    if (lastPrinterData.getIsWifiDirect()) {
                        startActivityForResult(new Intent(this, WiFiDirectActivity.class), 9992);
                    } else {
                        int nfcMenuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG;
                        Intent nfcIntent = new Intent(this, NfcConnectionDialogActivity.class);
                        nfcIntent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, nfcMenuSelect);
                        startActivityForResult(nfcIntent, 9895);
                    }
                }

            });
        }
        else if (requestCode == 9500)
        {
            wifiSettingResult();

        }
        else if (requestCode == 9996
                || requestCode == 9997)
        {
            if (resultCode == RESULT_OK)
            {
                // The flags are copied before being cleared so the branches below use the values
                // from before this result. The fields are also reset even when the activity
                // finishes on a null file.
                boolean isNewAddLocal = isNewAdd;
                boolean isNewAddFirstLocal = isNewAddFirst;

                isNewAdd = false;
                isNewAddFirst = false;
                // The HTML flag is taken only from the 9997 request and is never cleared here.
                if (requestCode == 9997 && ReceiveMailWrapper.getInstance().getIsHtmlMail())
                {
                    includeHtmlMail = true;
                }
                mFilePath = super.getFilePath(intent);
                if (mFilePath == null)
                {
                    finish();
                    return;
                }
                createImageView(mFilePath, false);
                findViewById(R.id.image).setOnClickListener(this);

                // For a first add, the stored selection decides the next step. NFC opens the
                // dialog (9899), Wi-Fi Direct opens the picker (9991), and otherwise the printer
                // data is refreshed at once.
                if (isNewAddFirstLocal)
                {
                    SharedPreferences sharedPrinterData = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    PrinterDataManager printerDataManager = new PrinterDataManager(sharedPrinterData);
                    boolean isPrintNfc = printerDataManager.getSelectedPrinterIsPrintByNfc(sharedPrinterData, Common.wifiSSIDName);

                    if (isPrintNfc)
                    {
                        int nfcMenuSelect = NfcConnectionDialogActivity.MENUSELECT_PRINT | NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG | NfcConnectionDialogActivity.MENUSELECT_NEED_MFP;
                        Intent nfcIntent = new Intent(this, NfcConnectionDialogActivity.class);
                        nfcIntent .putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, nfcMenuSelect);
                        startActivityForResult(nfcIntent , 9899);
                    }
                    else if (printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPrinterData, Common.wifiSSIDName))
                    {
                        Intent wifiDirectIntent = new Intent(this, WiFiDirectActivity.class);
                        wifiDirectIntent.putExtra("MENUTYPE", "printer");
                        startActivityForResult(wifiDirectIntent, 9991);
                    }
                    else
                    {
                        updatePrinterDataByMfpCapable();
                    }
                }
                else if (isNewAddLocal)
                {
                    updatePrinterDataByMfpCapable();
                }
            }
            else if (isNewAdd&&isUrlReceive)
            {
                // A cancelled pick closes the activity only for a new add that came in by URL.
                // Other cancels keep the current preview.
                finish();
            }
        }
        else if (requestCode == 9998)
        {
            // A null URI leaves mFilePath and the preview unchanged.
            URI uri = super.getUri(intent);
            if (uri == null)
            {
                return;
            }

            mFilePath = super.getFilePath(intent);
            createImageView(mFilePath, false);
            // This is an exact string match, trailing slash included.
            if (uri.toString().equals("http://www.google.com/"))
            {
                isNewAdd = true;
            }

        }
        else if (requestCode == 9899 || requestCode == 9895)
        {
            // Result of the NFC connection dialog
            if (resultCode == RESULT_OK)
            {
                // When the extra is absent, getIntExtra returns the default, so a missing return
                // type counts as a selected ID.
                int returnType = intent.getIntExtra(NfcConnectionDialogActivity.EXTRA_RETURNTYPE, NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID);
                if (returnType == NfcConnectionDialogActivity.RETURNTYPE_SELECTEDID)
                {
                    mPrinterPrimaryKey = intent.getStringExtra(NfcConnectionDialogActivity.EXTRA_SELECTEDID);
                    // Selecting by ID clears any printer data held from an earlier NFC read.
                    mNfcPrinterData = null;
                }
                else
                {
                    ParcelablePrinterData parcelablePrinterData = intent.getParcelableExtra(NfcConnectionDialogActivity.EXTRA_PRINTERDATA);
                    PrinterData printerData = parcelablePrinterData.toPrinterData();
                    setSelectedPrinterDataByNfc(printerData);
                    SharedPreferences sharedPrinterData = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                    PrinterDataManager printerDataManager = new PrinterDataManager(sharedPrinterData);
                    // A printer not yet stored is added whole. A stored one keeps its name,
                    // location and remarks but takes the address and capability flags from the new
                    // data.
                    int index = printerDataManager.getPrinterIndexForKey(printerData.getId());
                    if (index == -1)
                    {
                        printerDataManager.add(sharedPrinterData, printerData);
                    }
                    else
                    {
                        PrinterData updatePrinterData = printerDataManager.getPrinterForIndex(index);
                        updatePrinterData.setipAdd(printerData.getipAdd());

                        // Null text fields become empty strings so the record written back never
                        // holds null for them.
                        if (updatePrinterData.getName() == null) { updatePrinterData.setName(""); }
                        if (updatePrinterData.getlocation() == null) { updatePrinterData.setlocation(""); }
                        if (updatePrinterData.getremarks() == null) { updatePrinterData.setremarks(""); }
                        updatePrinterData.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
                        updatePrinterData.setremoteScanPort(printerData.getremoteScanPort());
                        updatePrinterData.setisNovaLight(printerData.getIsNovaLight());
                        updatePrinterData.setisNetScan(printerData.getIsNetScan());
                        updatePrinterData.setisPrintRelease(printerData.getIsPrintRelease());
                        updatePrinterData.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());
                        updatePrinterData.setisAlwaysOn(printerData.getIsAlwaysOn());


                        // The position passed to update is one more than the index returned by
                        // getPrinterIndexForKey, while getPrinterForIndex takes the index itself.
                        printerDataManager.update(sharedPrinterData, index + 1, updatePrinterData);
                    }
                }

                // Only the re-selection flow cancels the last thread session before the printer
                // list is reloaded.
                if (requestCode == 9895)
                {
                    cancelLastThreadSession();
                }
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                getPrinterData(false, false, Common.wifiSSIDName);
                updatePrinterDataByMfpCapable();
            }
            else if (requestCode != 9895)
            {
                // Cancelling the first-add NFC dialog ends the preview with RESULT_CANCELED.
                // Cancelling a re-selection (9895) keeps it open.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        }
        else if (requestCode == 9991 || requestCode == 9992)
        {
            // Result of the Wi-Fi Direct printer selection
            if (resultCode == RESULT_OK)
            {
                // Here the printer data comes under the "PRINTERDATA" key, not the NFC dialog's
                // extra.
                ParcelablePrinterData parcelablePrinterData = intent.getParcelableExtra("PRINTERDATA");
                PrinterData printerData = parcelablePrinterData.toPrinterData();
                setSelectedPrinterDataByNfc(printerData);
                SharedPreferences sharedPrinterData = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
                PrinterDataManager printerDataManager = new PrinterDataManager(sharedPrinterData);
                int index = printerDataManager.getPrinterIndexForKey(printerData.getId());
                if (index == -1)
                {
                    printerDataManager.add(sharedPrinterData, printerData);
                }
                else
                {
                    PrinterData updatePrinterData = printerDataManager.getPrinterForIndex(index);
                    updatePrinterData.setipAdd(printerData.getipAdd());

                    if (updatePrinterData.getName() == null) { updatePrinterData.setName(""); }
                    if (updatePrinterData.getlocation() == null) { updatePrinterData.setlocation(""); }
                    if (updatePrinterData.getremarks() == null) { updatePrinterData.setremarks(""); }
                    updatePrinterData.setisCapableRemoteScan(printerData.getIsCapableRemoteScan());
                    updatePrinterData.setremoteScanPort(printerData.getremoteScanPort());
                    updatePrinterData.setisNovaLight(printerData.getIsNovaLight());
                    updatePrinterData.setisNetScan(printerData.getIsNetScan());
                    updatePrinterData.setisPrintRelease(printerData.getIsPrintRelease());
                    updatePrinterData.setisPrintReleaseDataReceive(printerData.getIsPrintReleaseDataReceive());
                    updatePrinterData.setisAlwaysOn(printerData.getIsAlwaysOn());

                    // The same index + 1 position rule applies as in the NFC branch.
                    printerDataManager.update(sharedPrinterData, index + 1, updatePrinterData);
                }

                if (requestCode == 9992)
                {
                    cancelLastThreadSession();
                }
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                Common.getSsid(wifiManager, SplitBasePrintPreviewActivity.this, ssid -> {
                    getPrinterData(false, false, ssid);
                    updatePrinterDataByMfpCapable();
                });
            }
            else if (requestCode != 9992)
            {
                // Cancelling the first-add Wi-Fi Direct picker ends the preview. Cancelling a
                // re-selection (9992) keeps it open.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        }
    }

    /**
     * The SSID is handled in the callback, and Common.wifiSSIDName is updated there before the
     * label is set.
     */
    private void wifiSettingResult() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        Common.getSsid(wifiManager, SplitBasePrintPreviewActivity.this, ssid -> {
            Common.wifiSSIDName = ssid;
            // A Wi-Fi Direct printer shows its own name in place of the network SSID.
            if (getSelectedPrinterData() != null && getSelectedPrinterData().getIsWifiDirect()) {
                ((Button) findViewById(R.id.PrintPreview12)).setText(getSelectedPrinterData().getWifiDirectName());
                ((TextView) findViewById(R.id.txtSsid)).setText(R.string.wifi_direct_item);
            } else {
                ((TextView) findViewById(R.id.txtSsid)).setText(R.string.wifi_item);
                // A null or empty SSID shows the connection state text instead of a name.
                if (ssid == null || ssid.length() == 0) {
                    if (Common.checkWifiConnect(wifiManager)) {
                        ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_connection);
                    } else {
                        ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_noconnection);
                    }
                } else {
                    ((Button) findViewById(R.id.PrintPreview12)).setText(ssid);
                }
            }
        });
    }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;

/**
 * リモートスキャンセッション開始Activity
 */
public class ScanStartActivity extends AppCompatActivity implements
        View.OnClickListener {

    private final Handler mHandler = new Handler();
    /* 内部設定値 */
    private boolean mMaskBackKey = false;

    // 実行モードの種類を表すEnum型
    private enum EXECUTE_MODE {
        START, CANCEL, FINISH
    }

    private EXECUTE_MODE originalSizeMode = EXECUTE_MODE.FINISH;

    /**
     * 実行実処理
     */
    private enum EXECUTE_LEVEL {
        None,
        GetJobSettableElements,
        RequestUISessionId,
        SetDeviceContextTrue,
        ExecuteJob
    }

    /**
     * 最終実行実処理
     */
    private EXECUTE_LEVEL jobExecuteLevel = EXECUTE_LEVEL.None;

    private boolean setDenyNfcTrue = false;
    /**
     * Checks the original size chosen for the session against what the device detected on the
     * feeder and on the platen glass. The branches are tested in order and only the first match
     * runs. Every mismatch branch posts a cancel with a message, and only the final else goes on
     * to remoteScanStartSecond().
     */
    private void doSetDeviceContextMain() {

        boolean matchSize = true;
        boolean simplexSize = false;

        //読み取りスキャン原稿のサイズを取得する。
        RemoteScanSession remoteScanSession = RemoteScanSession.getInstance();
        // Detectable minimum size from the session. It is compared in mm only against user-defined
        // sizes, in the simplex branches.
        int setCustomSizeWidth = remoteScanSession.getDetectableMinWidth();
        int setCustomSizeHeight = remoteScanSession.getDetectableMinHeight();

        int setFixedSizeWidth = 0;
        int setFixedSizeHeight = 0;

        // ユーザー定義サイズor固定サイズ判定
        boolean isFixedSize = false;

        // The five user-defined sizes set isFixedSize and clear matchSize. This means they count
        // as a mismatch only when their width or height is below the detectable minimum.
        if (("CustomSize1".equals(remoteScanSession.getOriginalSize()))
                || ("CustomSize2".equals(remoteScanSession.getOriginalSize()))
                || ("CustomSize3".equals(remoteScanSession.getOriginalSize()))
                || ("CustomSize4".equals(remoteScanSession.getOriginalSize()))
                || ("CustomSize5".equals(remoteScanSession.getOriginalSize()))) {
            SharedPreferences prefs = getSharedPreferences(
                    "SharpdeskM",
                    Context.MODE_PRIVATE);
            CustomSizeDataManager customSizeDataManager = new CustomSizeDataManager(
                    prefs);
            int targetIndex = customSizeDataManager
                    .getCustomSizeIndexForKey(remoteScanSession.getOriginalSize());
            CustomSizeData customSizeData = customSizeDataManager.getCustomSizeForIndex(targetIndex);
            // Unit "0" means the stored values are whole millimetres. Any other unit is read as
            // inches plus eighths. Integer.parseInt throws NumberFormatException on an empty or
            // non-numeric field.
            if ("0".equals(customSizeData.getunit())) {
                setFixedSizeWidth = Integer.parseInt(customSizeData
                        .gethorizontalMillimeter()); // 横方向[mm]
                setFixedSizeHeight = Integer.parseInt(customSizeData
                        .getverticalMillimeter()); // 縦方向[mm]
            } else {
                int hWhole = Integer.parseInt(customSizeData
                        .gethorizontalInch());
                int hFraction = Integer.parseInt(customSizeData
                        .gethorizontalInchFraction());
                // The fraction counts eighths of an inch. For example, 8 and 4/8 gives 8.5 inches.
                float hSize = hWhole + ((float) hFraction / 8);
                int vWhole = Integer.parseInt(customSizeData.getverticalInch());
                int vFraction = Integer.parseInt(customSizeData
                        .getverticalInchFraction());
                float vSize = vWhole + ((float) vFraction / 8);

                // Rounded to the nearest mm. For example, 8.5 in × 25.4 = 215.9, which becomes 216
                // mm, and 11 in gives 279.4, which becomes 279 mm.
                setFixedSizeWidth = Math.round(hSize * 25.4f); // 横方向[mm]
                setFixedSizeHeight = Math.round(vSize * 25.4f); // 縦方向[mm]
            }
            isFixedSize = true;
            matchSize = false;
        } else if (("MeishiSize").equals(remoteScanSession.getOriginalSize())) {
            // The named fixed sizes keep matchSize true and leave isFixedSize false. In both
            // simplex branches they are therefore always treated as a mismatch, whatever the
            // detectable minimum.
            setFixedSizeWidth = 91; //横方向[mm]
            setFixedSizeHeight = 55; //縦方向[mm]
        } else if (("LSize").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 89; //横方向[mm]
            setFixedSizeHeight = 127; //縦方向[mm]
        } else if (("2LSize").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 178; //横方向[mm]
            setFixedSizeHeight = 127; //縦方向[mm]
        } else if (("CardSize").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 86; //横方向[mm]
            setFixedSizeHeight = 54; //縦方向[mm]
        } else if (("japanese_postcard_a6").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 100; //横方向[mm]
            setFixedSizeHeight = 148; //縦方向[mm]
        } else if (("business_card").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 91; //横方向[mm]
            setFixedSizeHeight = 55; //縦方向[mm]
        } else if (("photo_l").equals(remoteScanSession.getOriginalSize())) {
            setFixedSizeWidth = 89; //横方向[mm]
            setFixedSizeHeight = 127; //縦方向[mm]
        } else {
            // Any other size value, such as automatic detection, clears both flags, so neither
            // simplex branch can fire for it.
            matchSize = false;
        }

        // "unknown" is taken to mean that nothing was detected at that location. With multi_crop,
        // a document detected in the feeder is rejected first, before the duplex and size checks
        // are reached.
        if ("multi_crop".equals(remoteScanSession.getSpecialMode()) && !("unknown").equals(remoteScanSession.getFeederDetectSize())) {

            // Posted to mHandler, so the cancel and the dialog run later on the thread mHandler
            // was created on, not inside this call.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                /* メッセージ表示 */

                    originalSizeMode = EXECUTE_MODE.CANCEL;
                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USESTAND);
                    // The dialog cannot be closed by back or by an outside touch. Only OK clears
                    // mMaskBackKey and restores NFC.
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    // NFC denial is undone only if this activity set it, and the
                                    // flag is cleared so a second OK does not reset it again.
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
        } else if ("long".equals(remoteScanSession.getOriginalSize()) && !("unknown").equals(remoteScanSession.getPlatenDetectSize()) && ("unknown").equals(remoteScanSession.getFeederDetectSize())) {
            // 長さ制限
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Long originals are rejected when something is on the platen and nothing is
                    // in the feeder. The message asks for the feeder.
                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                /* メッセージ表示 */

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USEFEEDER);
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
        } else if ("duplex".equals(remoteScanSession.getDuplexMode()) && ("unknown").equals(remoteScanSession.getFeederDetectSize())) {
            // 両面を選択し、フラットベッドガラス上の原稿を置く場合
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Duplex is rejected when nothing is detected in the feeder. The message asks
                    // for the feeder.
                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                    /* メッセージ表示 */

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USEFEEDER);
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });

        } else if ("simplex".equals(remoteScanSession.getDuplexMode()) && (matchSize || (isFixedSize && (setFixedSizeWidth < setCustomSizeWidth || setFixedSizeHeight < setCustomSizeHeight))) && !("unknown").equals(remoteScanSession.getFeederDetectSize()) && !("unknown").equals(remoteScanSession.getPlatenDetectSize())) {
            // 原稿サイズ設定が自動検出以外の場合、ADFとガラス上に原稿が置かれた場合


            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Simplex with a size mismatch and documents detected both in the feeder and
                    // on the platen. The message asks for a document to be removed.
                    originalSizeMode = EXECUTE_MODE.CANCEL;

                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                    /* メッセージ表示 */

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_REMOVEDOCUMENT);
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
        } else if ("simplex".equals(remoteScanSession.getDuplexMode()) && (matchSize || (isFixedSize && (setFixedSizeWidth < setCustomSizeWidth || setFixedSizeHeight < setCustomSizeHeight))) && !("unknown").equals(remoteScanSession.getFeederDetectSize()) && ("unknown").equals(remoteScanSession.getPlatenDetectSize())) {
            // 原稿サイズ設定が自動検出以外の場合，ADFに原稿が置かれ、ガラス上に原稿が置かれていない場合
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The same simplex mismatch with a document only in the feeder, nothing on the
                    // platen. The message here differs from the branch above.
                    originalSizeMode = EXECUTE_MODE.CANCEL;
                    setDeviceContextFalseForce();
                    releaseUISessionIdForce();
                    jobExecuteLevel = EXECUTE_LEVEL.GetJobSettableElements;
                 /* メッセージ表示 */

                    AlertDialog.Builder builder = new AlertDialog.Builder(ScanStartActivity.this);
                    builder.setMessage(R.string.MSG_REMOTESCAN_USESTAND);
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.ok_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMaskBackKey = false;
                                    if (setDenyNfcTrue) {
                                        NFCAcceptedDialogActivity.setDenyNfc(false);
                                        setDenyNfcTrue = false;
                                    }
                                }
                            }
                    );

                    builder.create();
                    builder.show().setCanceledOnTouchOutside(false);
                }
            });
        } else {
            // No mismatch was found, so both tracked modes and originalSizeMode are marked FINISH
            // before the second start stage runs.
            setLastUpdateDetectSize(EXECUTE_MODE.FINISH);
            setLastDevicePollingMode(EXECUTE_MODE.FINISH);
            originalSizeMode = EXECUTE_MODE.FINISH;
            remoteScanStartSecond();
        }
    }
}

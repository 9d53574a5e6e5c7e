package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import java.net.Inet6Address;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.SnmpManager;

/**
 * Print preview screen: loading the selected printer, refreshing the preview buttons and labels,
 * and querying the printer's finishing and release capabilities on a background thread.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements View.OnClickListener {

  /** ハンドラ */
  private final Handler mHandler = new Handler();

  /**
   * スレッドのセッションマップ.
   */
  private final Map<UUID, ThreadSession> threadSessionMap = new LinkedHashMap<>();


  /** 選択プリンタ情報を保存する変数 */
  private PrinterData mPrinterData = null;

  /** 選択プリンタのインデックスを保存する変数 */
  private int mPrinterIndex = -1;

  /** 選択プリンタのキー情報を保存する変数 */
  private String mPrinterPrimaryKey = "";

  /** NFCのプリンタ情報を保存する変数 */
  private PrinterData mNfcPrinterData = null;

  /** 印刷部数 */
  private int mPrintCount = 1;

  /** 片面/両面 */
  private int mPrintSide = 0;

  /** カラーモード */
  private int mColorMode = 0;

  /** 用紙サイズ */
  private int mPaperSize = 0;

  /** 製本モード */
  private String mBinding = "LEFTEDGE";

  /** ステープルモード */
  private String mStaple = "STAPLENO";

  /** パンチモード */
  private String mPunch = "NONE";

  /** N-Up */
  private int mNup = 0;

  /** 印刷範囲 */
  private int mChoicePrintRange = R.id.rangeinputdialog_rangeall;
  /**
   * The range defaults to 1-99, matching the default maximum page count.
   */
  private int mPrintRangeFrom = 1;
  private int mPrintRangeTo = 99;
  /** 印刷範囲最大ページ数 */
  private int mPrintMaxPageReal = 99;
  private String mPrintRangeDirect = "";

  /** リテンション/プリントリリース設定 */
  private boolean mIsRetentionHold = false;
  private boolean mIsPrintRelease = false;

  /** HTMLメールを含む場合true */
  private boolean includeHtmlMail = false;

  /** SNMPによる印刷可能な状態か否か */
  /** ステープル
   *  シングルステープルがMFPに存在する場合true */
  private boolean isExistsStapleSingle = false;

  /** ステープル
   *  デュアルステープルがMFPに存在する場合true */
  private boolean isExistsStapleDual = false;

  /** ステープルレスステープルがMFPに存在する場合true */
  private boolean isExistsStaplelessStaple = false;

  /** パンチ
   *  ２穴パンチがMFPに存在する場合true */
  private boolean isExistsPunch2Holes = false;

  /** パンチ
   *  ３穴パンチがMFPに存在する場合true */
  private boolean isExistsPunch3Holes = false;

  /** パンチ
   *  ４穴パンチがMFPに存在する場合true */
  private boolean isExistsPunch4Holes = false;

  /** パンチ
   *  ４穴W（ワイド）パンチがMFPに存在する場合true */
  private boolean isExistsPunch4HolesWide = false;

  /** 表示元画面の種別 */
  int displayID;

  /**
   * This holds the state of one capability query: its SNMP manager and a flag. The flag is set
   * either on cancellation or when the query has finished.
   */
  public class ThreadSession {

    /**
     * SNMPマネージャ.
     */
    private final SnmpManager localSnmpManager = new SnmpManager();

    /**
     * キャンセルかどうかのフラグ
     */
    private boolean isCancel = false;

    /**
     * キャンセルかどうかのフラグを取得するメソッド
     *
     * @return キャンセルかどうか
     */
    public boolean getIsCancel() {
      return isCancel;
    }

    /**
     * キャンセルかどうかのフラグを設定するメソッド
     * <pre>
     *  キャンセルボタンが押された場合はtrue
     *  キャンセルボタンが押されていない場合はfalse
     * </pre>
     *
     * @param isCancel キャンセルかどうか
     */
    public void setIsCancel(boolean isCancel) {
      this.isCancel = isCancel;
    }

    /**
     * SNMPマネージャを取得するメソッド
     *
     * @return SNMPマネージャ
     */
    public SnmpManager getSnmpManager() {
      return localSnmpManager;
    }
  }



  /**
   * <pre>
   * プリンタのデータを取得し、画面に情報を表示する。
   * </pre>
   * @param isDirectFlag プリンタ選択画面以外から呼ばれたかの判定フラグ
   * @param useNfc NFC情報を使用するか
   * @param storagekey プリンタの情報
   */
  private void getPrinterData(boolean isDirectFlag, boolean useNfc, String storagekey) {
    SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

    PrinterDataManager pdm = new PrinterDataManager(pref);

    // プリンタ選択画面を表示しない場合
    // 印刷対象のデータを取得する。


    // nfc設定がされておりアプリ実行中のNFCで選択されたプリンタがnullの場合
    if ((useNfc && mNfcPrinterData == null && pdm.getSelectedPrinterIsPrintByNfc(pref, storagekey))
        // アプリ実行中のNFCで選択されたプリンタがnull以外の場合
        || mNfcPrinterData != null) {
      mPrinterData = null;
      mPrinterPrimaryKey = "";
      mPrinterIndex = -1;
    } else {
      // A non-empty key refreshes mPrinterIndex inside this condition. If the key is empty or no
      // longer found, the printer saved in preferences for storagekey is used instead.
      if (mPrinterPrimaryKey.equals("") || -1 == (mPrinterIndex = pdm.getPrinterIndexForKeyInclude(mPrinterPrimaryKey))) {
        PrinterData pt01 = pdm.getSelectedPrinter(pref, storagekey);
        if (pt01 != null) {
          mPrinterPrimaryKey = pt01.getId();
        } else {
          mPrinterPrimaryKey = "";
        }
        if(!mPrinterPrimaryKey.equals("")) {
          mPrinterIndex = pdm.getPrinterIndexForKeyInclude(mPrinterPrimaryKey);
        } else {
          mPrinterIndex = -1;
        }
      }
      if (mPrinterIndex != -1) {
        mPrinterData = pdm.getPrinterForIndexInclude(mPrinterIndex);
      } else {
        // The key is cleared together with a -1 index, so the next call resolves the printer from
        // preferences again.
        mPrinterData = null;
        mPrinterPrimaryKey = "";
      }
    }

    // プリンタ情報を取得
    PrinterData pt = getSelectedPrinterData();

    if (pt != null) {
      // タイトル名設定
      setTitle(createTitleString(pt, mPrintMaxPageReal));
    } else {
      // プリンタ情報がnullの場合
      setTitle(getText(R.string.preview_print_item7));
      // The no-printer alert is suppressed when the call does not come from the printer selection
      // flow.
      if (!isDirectFlag) {
        // プリンタ情報を取得できなかった場合エラーメッセージを表示する
        Common.showSimpleAlertDialog(R.string.MSG_NO_PRINTER, this);
      }
    }

    // ボタン類の更新
    updateAllButton(pt);
  }

  /**
   * プリンタ情報の再取得
   */
  void reGetPrinterData() {
    // プリンタ情報を取得
    PrinterData pt = getSelectedPrinterData();

    if (pt != null) {
      //タイトル名設定
      setTitle(createTitleString(pt, mPrintMaxPageReal));
    } else {
      //プリンタ情報がnullの場合
      setTitle(getText(R.string.preview_print_item7));
    }

    // ボタン類の更新
    updateAllButton(pt);

    // 実行中のスレッドがある場合
    if (0 < threadSessionMap.size()) {
      UUID uuidKey = null;
      // LinkedHashMap keeps insertion order, so this loop ends on the most recently started
      // session. The size check above guarantees uuidKey is non-null.
      for (Iterator<UUID> iteratorKey = threadSessionMap.keySet().iterator(); iteratorKey.hasNext();) {
        uuidKey = iteratorKey.next();
      }
      ThreadSession threadSession = threadSessionMap.get(uuidKey);

      // Buttons are kept disabled only while the latest query is still running, meaning it has
      // neither been cancelled nor finished.
      if (!threadSession.getIsCancel()) {
        disabledButtonWithoutPrinterWiFi(pt);
      }
    }
  }

  /**
   * <pre>
   * ボタン類の更新
   * </pre>
   * @param pd 選択したプリンタデータ
   */
  private void updateAllButton(PrinterData pd) {
    // ボタンの表示を更新
    // ページが無い場合設定は行えないのでボタンは表示させない
    if (mPrintMaxPageReal > 0) {
      findViewById(R.id.fraHanni).setVisibility(View.VISIBLE);
      findViewById(R.id.fraNup).setVisibility(View.VISIBLE);
      findViewById(R.id.delimage).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.fraHanni).setVisibility(View.GONE);
      findViewById(R.id.fraNup).setVisibility(View.GONE);
      findViewById(R.id.delimage).setVisibility(View.GONE);

      // ページが無い場合印刷範囲とN-UPは規定値にする
      mChoicePrintRange = R.id.rangeinputdialog_rangeall;
      mNup = 0;
    }

    if (pd != null) {
      // プリンタ情報が取得された場合ボタン等を有効にする
      findViewById(R.id.PrintPreview1).setEnabled(mPrintMaxPageReal > 0);
      findViewById(R.id.PrintPreview2).setEnabled(true);
      findViewById(R.id.PrintPreview3).setEnabled(true);
      findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());
      // For email without HTML mail, the colour mode controls are disabled.
      if (displayID == Common.DISPLAYID_TYPE.EMAIL.ordinal() && includeHtmlMail == false) {
        findViewById(R.id.PrintPreview8).setEnabled(false);
        findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(false);
        findViewById(R.id.txtColorMode).setEnabled(false);
      } else {
        findViewById(R.id.PrintPreview8).setEnabled(true);
        findViewById(R.id.txtPreviewItem8LowerArrow).setEnabled(true);
        findViewById(R.id.txtColorMode).setEnabled(true);
      }
      findViewById(R.id.PrintPreview9).setEnabled(true);
      findViewById(R.id.PrintPreview11).setEnabled(true);
      // Retention and print release exclude each other. Retention controls are disabled while
      // print release is on for this printer.
      findViewById(R.id.PrintPreview13).setEnabled(!getIsPrintRelease(pd));
      findViewById(R.id.PrintPreview14).setEnabled(true);
      findViewById(R.id.PrintPreview15).setEnabled(true);
      // Print release controls are disabled while retention hold is on.
      findViewById(R.id.PrintPreview16).setEnabled(!mIsRetentionHold);
      findViewById(R.id.PrintPreview18).setEnabled(true);
      findViewById(R.id.txtPrinterName).setEnabled(true);
      findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
      findViewById(R.id.txtRetention).setEnabled(!getIsPrintRelease(pd));
      findViewById(R.id.txtPrintRelease).setEnabled(!mIsRetentionHold);
      findViewById(R.id.txtPreviewItem3LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());
      findViewById(R.id.txtPreviewItem9LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem11LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem13LowerArrow).setEnabled(!getIsPrintRelease(pd));
      findViewById(R.id.txtPreviewItem14LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem15LowerArrow).setEnabled(true);
      findViewById(R.id.txtPreviewItem16LowerArrow).setEnabled(!mIsRetentionHold);
      findViewById(R.id.txtPreviewItem18LowerArrow).setEnabled(true);

      // プリンタボタンにプリンタ名を表示
      ((Button)findViewById(R.id.PrintPreview2)).setText(
          "\"" + pd.getnameWithoutPrefix() + "\"");

      ((TextView)findViewById(R.id.txtBusuu)).setText(
          String.format(getString(R.string.preview_print_item3_replace),""+mPrintCount));

      ((TextView)findViewById(R.id.txtColorMode)).setText(stringTableByColorMode()[mColorMode]);

      ((TextView)findViewById(R.id.txtRyoumenKatamen)).setText(stringTableBySide()[mPrintSide]);

      ((TextView)findViewById(R.id.txtYoushiSize)).setText(stringTableByPaperSize()[mPaperSize]);

      ((TextView)findViewById(R.id.txtMediaType)).setText(getMediaTypeDisplayValue());

      // The range label has three forms: all pages, "from-to" such as "1-99", or the directly
      // entered text.
      if (mChoicePrintRange == R.id.rangeinputdialog_rangeall) {
        ((TextView)findViewById(R.id.txtHanni)).setText(
            getString(R.string.rangeinputdialog_rangeall));
      } else if (mChoicePrintRange == R.id.rangeinputdialog_rangeinput) {
        ((TextView)findViewById(R.id.txtHanni)).setText(
            mPrintRangeFrom + "-" + mPrintRangeTo);
      } else {
        ((TextView)findViewById(R.id.txtHanni)).setText(mPrintRangeDirect);
      }

      ((TextView)findViewById(R.id.txtNup)).setText(stringTableByNup()[mNup]);

      if (mIsRetentionHold) {
        ((TextView)findViewById(R.id.txtRetention)).setText(
            getString(R.string.preview_print_retention_hold));
      } else {
        ((TextView)findViewById(R.id.txtRetention)).setText(
            getString(R.string.preview_print_retention_nothold));
      }
      /*  プリントリリース状態表示  */
      if (mIsPrintRelease) {
        ((TextView)findViewById(R.id.txtPrintRelease)).setText(
            getString(R.string.preview_print_printrelease_on));
      } else {
        ((TextView)findViewById(R.id.txtPrintRelease)).setText(
            getString(R.string.preview_print_printrelease_off));
      }

      /*( mStapleMode == STAPLENO && mPunchMode == NONE ) ステイプル、パンチどちらも無しの場合 */
      if ("STAPLENO".equals(mStaple)
          && "NONE".equals(mPunch)) {
        ((TextView)findViewById(R.id.txtCompletion)).setText(
            getString(R.string.preview_print_completion_disabled));
      }
      /*( mStapleMode != STAPLENO && mPunchMode == NONE ) ステイプル有、パンチ無しの場合 */
      else if (!"STAPLENO".equals(mStaple)
          && "NONE".equals(mPunch)) {
        ((TextView)findViewById(R.id.txtCompletion)).setText(
            getString(R.string.preview_print_completion_staple));
      }
      /*( mStapleMode == STAPLENO && mPunchMode != NONE ) ステイプル無、パンチ有りの場合 */
      else if ("STAPLENO".equals(mStaple)
          && !"NONE".equals(mPunch)) {
        ((TextView)findViewById(R.id.txtCompletion)).setText(
            getString(R.string.preview_print_completion_punch));
      }
      /*(それ以外)  */
      else {
        ((TextView)findViewById(R.id.txtCompletion)).setText(
            getString(R.string.preview_print_completion_staple)
            + ", "
            + getString(R.string.preview_print_completion_punch));
      }
    } else {
      // ボタン類を使用不可にする
      disabledButtonWithoutPrinterWiFi(null);
    }

    // プリントリリースが可能な場合プリントリリースボタンを表示する
    if (getIsPrintReleaseCapable(pd)) {
      findViewById(R.id.fraPrintRelease).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.fraPrintRelease).setVisibility(View.GONE);
    }

    findViewById(R.id.fraAllSheets).setVisibility(View.GONE);

    // 仕上げが可能な場合仕上げボタンを表示する
    if (getIsCompletionCapable()) {
      findViewById(R.id.fraCompletion).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.fraCompletion).setVisibility(View.GONE);
    }
    // ファイル情報は表示しない
    findViewById(R.id.filename_title).setVisibility(View.GONE);
    findViewById(R.id.filename_value).setVisibility(View.GONE);
    findViewById(R.id.size_title).setVisibility(View.GONE);
    findViewById(R.id.size_value).setVisibility(View.GONE);
    findViewById(R.id.date_title).setVisibility(View.GONE);
    findViewById(R.id.date_value).setVisibility(View.GONE);

    WifiManager wifiManager;
    // アクセスポイント or ダイレクト仕分けSSIDの処理
    findViewById(R.id.PrintPreview12).setEnabled(true);
    // For Wi-Fi Direct printers, the button shows the direct network name instead of the current
    // SSID.
    if(pd != null && pd.getIsWifiDirect()) {

      // ボタンのテキストを表示する
      ((Button) findViewById(R.id.PrintPreview12)).setText(pd.getWifiDirectName());
      ((TextView) findViewById(R.id.txtSsid)).setText(R.string.wifi_direct_item);
    }
    else {
      ((TextView) findViewById(R.id.txtSsid)).setText(R.string.wifi_item);
      // 現在のアクセスポイント情報を表示する

      wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
      // The SSID arrives through a callback. A null or empty value falls back to showing only
      // whether Wi-Fi is connected.
      Common.getSsid(wifiManager, this, ssid -> {
        // SSIDを表示する
        if(ssid == null || ssid.length() == 0 ) {
          boolean isWifiConnected = Common.checkWifiConnect(wifiManager);
          if(isWifiConnected) {
            ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_connection);
          } else {
            ((Button) findViewById(R.id.PrintPreview12)).setText(R.string.preview_print_ssid_noconnection);
          }
        } else {
          ((Button) findViewById(R.id.PrintPreview12)).setText(ssid);
        }
      });
    }

    /*  ファイル追加、ファイル削除 */
    findViewById(R.id.addimage).setEnabled(true);
    findViewById(R.id.delimage).setEnabled(true);
  }


  /**
   * MFP Capabilityに従いパラメータを更新
   *
   */
  private void updatePrinterDataByMfpCapable() {

    // プリンタ情報を取得
    PrinterData lPrinterData = getSelectedPrinterData();
    // With no selected printer, no session is created and no progress dialog is shown.
    if (lPrinterData == null) {
      return;
    }

    // スレッド情報を生成
    UUID uuidKey = UUID.randomUUID();
    // The session is registered before the worker starts, so reGetPrinterData can see that a query
    // is in progress.
    threadSessionMap.put(uuidKey, new ThreadSession());

    // All capability flags are cleared before the query. A cancelled or failed query therefore
    // leaves every staple and punch option marked absent.
    isExistsStapleSingle = false;
    isExistsStapleDual = false;
    isExistsStaplelessStaple = false;
    isExistsPunch2Holes = false;
    isExistsPunch3Holes = false;
    isExistsPunch4Holes = false;
    isExistsPunch4HolesWide = false;

    // ProgressDialogを取得する
    final ProgressDialog prgDlg = new ProgressDialog(this);
    // ProgressDialogの表示形式を設定する
    prgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    prgDlg.setMessage(getString(R.string.MSG_WAITING));
    // バックキーによるキャンセルを無効にする
    prgDlg.setCancelable(false);
    prgDlg.setCanceledOnTouchOutside(false);
    prgDlg.setButton(
          DialogInterface.BUTTON_NEGATIVE,
          getString(R.string.cancel_msg),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
    // ProgressDialog画面を表示する
    prgDlg.show();

    // ボタン類を使用不可にする
    disabledButtonWithoutPrinterWiFi(lPrinterData);

    final Runnable worker = new Runnable() {
      @Override
      public void run() {

        // NFC is blocked for the duration of the query. The finally block re-enables it only if
        // this worker was the one that blocked it, so an earlier block is left in place.
        boolean denyNfc = NFCAcceptedDialogActivity.isDenyNfc();
        if (!denyNfc) {
          // NFCを使用不可にする
          NFCAcceptedDialogActivity.setDenyNfc(true);
        }


        try {
          try {
            // 基本処理待ち
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            // 動作なし
          }
          // ネットワークの切り替え
          if(!lPrinterData.getIsWifiDirect()) {
            setAutoSwitchDefaultNetworkTrue();
          }

          SharedPreferences pref01 = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

          // 第一設定値をProfileData型に保管
          ProfileData pdata = new ProfileData(
              pref01,
              getString(R.string.profilesearch1st));


          // Each cancel check that follows removes the session and restores automatic network
          // switching before returning. This keeps the map and the network state consistent on
          // every early exit.
          if (threadSessionMap.get(uuidKey).getIsCancel()) {
            threadSessionMap.remove(uuidKey);
            setAutoSwitchDefaultNetworkFalse();
            return;
          }

          // CapabilityLib
          threadSessionMap.get(uuidKey).getSnmpManager()
              .getStapleOption(lPrinterData.getipAdd(), pdata);

          if (threadSessionMap.get(uuidKey).getIsCancel()) {
            threadSessionMap.remove(uuidKey);
            setAutoSwitchDefaultNetworkFalse();
            return;
          }

          // The print release query runs only when the printer is stored as print release. Its
          // result overwrites the stored setting.
          if (lPrinterData.getIsPrintRelease()) {

            MfpIf mi = new MfpIf();
            String mfpAddressIp = null;
            boolean bRet = false;
            // MFPのネットワークアドレスを取得
            FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common
                .getFromOwnToMfpInetAddressInfo(lPrinterData.getipAdd());
            // If no MFP address is resolved, bRet stays false and print release is switched off
            // below.
            if (fromOwnToMfpInetAddressInfo.getMfpAddress() != null) {
              mfpAddressIp = fromOwnToMfpInetAddressInfo.getMfpAddress()
                  .getHostAddress();
              if (fromOwnToMfpInetAddressInfo.getMfpAddress() instanceof Inet6Address) {
                // An IPv6 literal must be bracketed to be used as a URL host. For example, fe80::1
                // becomes [fe80::1] before the port is appended.
                mfpAddressIp = "[" + mfpAddressIp + "]";
              }
              mi.setRequestUrl(mfpAddressIp, 80); // setting

              if (threadSessionMap.get(uuidKey).getIsCancel()) {
                threadSessionMap.remove(uuidKey);
                setAutoSwitchDefaultNetworkFalse();
                return;
              }

              bRet = mi.executeEosa(); //EOSA Mode

              if (threadSessionMap.get(uuidKey).getIsCancel()) {
                threadSessionMap.remove(uuidKey);
                setAutoSwitchDefaultNetworkFalse();
                return;
              }
            }
            // Print release is kept on only when the EOSA request succeeded and the HTTP status
            // was OK. Any other outcome forces both print release flags to false.
            if (bRet == true && mi.getIsHttpStatusCodeOK()) {
              lPrinterData.setisPrintRelease(mi.getIsPrintRelease()); // プリントリリース設定を設定
              // Data-receive is reset first so that it stays false when the service request fails.
              lPrinterData.setisPrintReleaseDataReceive(false);
              if (mi.getIsPrintRelease()) {
                MfpIfService mfpIfService = new MfpIfService();
                mfpIfService.setIsRequestOsaHttp(false);
                mfpIfService.setIsRequestPrintRelease(true);
                // The service request reuses the address already bracketed for IPv6.
                bRet = mfpIfService.execute(mfpAddressIp, mi.getServiceURL());
                if (bRet == true) {
                  lPrinterData.setisPrintReleaseDataReceive(mfpIfService.getIsPrintReleaseDataReceive());
                }
              }
            } else {
              lPrinterData.setisPrintRelease(false); // プリントリリースOff
              lPrinterData.setisPrintReleaseDataReceive(false);
            }

            if (threadSessionMap.get(uuidKey).getIsCancel()) {
              threadSessionMap.remove(uuidKey);
              setAutoSwitchDefaultNetworkFalse();
              return;
            }
          }

          // The cancel flag also marks a finished query. Once it is set here, reGetPrinterData no
          // longer disables the buttons for this session, even though the session stays in the map
          // until the posted UI update has been queued.
          threadSessionMap.get(uuidKey).setIsCancel(true);

          // ネットワークを元に戻す
          setAutoSwitchDefaultNetworkFalse();

          isExistsStapleSingle = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsStapleSingle();
          isExistsStapleDual = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsStapleDual();
          isExistsStaplelessStaple = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsStaplelessStaple();
          isExistsPunch2Holes = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsPunch2Holes();
          isExistsPunch3Holes = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsPunch3Holes();
          isExistsPunch4Holes = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsPunch4Holes();
          isExistsPunch4HolesWide = threadSessionMap.get(uuidKey).getSnmpManager()
              .isExistsPunch4HolesWide();

          {
            // Staple, punch and binding choices the printer cannot honour are reset to their
            // defaults. Binding falls back to the first PJL entry when neither stapling nor
            // punching is available.
            if (getStapleIndex() == -1) {
              mStaple = "STAPLENO";
            }
            if (getPunchIndex() == -1) {
              mPunch = "NONE";
            }
            if (!(getIsStapleCapable() || getIsPunchCapable())) {
              mBinding = stringTableByBindingPJL()[0];
            }
          }

          // The worker thread must not touch views, so the refresh and the dialog dismissal are
          // posted to mHandler. That handler was created with the activity on the main thread.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              updateAllButton(lPrinterData);
              prgDlg.dismiss();
            }
          });
          threadSessionMap.remove(uuidKey);
        } finally {
          if (!denyNfc) {
            // NFC利用可能に戻す
            NFCAcceptedDialogActivity.setDenyNfc(false);
          }
        }
      }
    };
    // スレッドを起動する
    (new Thread(worker)).start();
  }
}

package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PjlCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Builds a PJL job from a PDF and sends it to the selected MFP, either over FTP or through a raw
 * socket, based on the profile.
 */
public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

	/** FTPクライアント */
    private FTPClient mFp;
    /** ハンドラー */
    private final Handler mHandler = new Handler();
    /** 選択中のプリンター情報 */
    private PrinterData mPrinterData = null;
    /** プログレスダイアログ */
    private ProgressDialog mProgressDialog;
    /** 印刷枚数 */
    private int mPrintCount = 1;
    /**
     * Index into stringTableByColorModePJL / stringTableByPaperSizePJL for the next two fields;
     * they must stay within those tables.
     */
    private int mPrintSide = 0;
    private int mColorMode = 0;
    private int mPaperSize = 0;
    private String mMediaType = "DEFAULTMEDIATYPE";
    private String mBinding = "LEFTEDGE";
    private int mNup = 0;
    private int m2upSeq = 0;
    private int m4upSeq = 0;
    /** ダイレクト時のページ指定 */
    private String mPrintRangeDirect = "";
    /** メッセージ */
    private String mResultMsg;
    
    /** 作業キャンセルフラグ */
    private boolean isCanceled = false;

    /** NIO用オブジェクト*/
    private SocketChannel mNioChannel = null;

    /** 印刷可能数 */
    private int mPrintableTotalCount = 0;
    
    /* 印刷処理数 */
    private int mPrintableProcessingCount = 0;     
    
    private boolean isVertical = true;
    private boolean isSingle = true;

    /**
     * PDFをPjlファイルで印刷
     *
     * @param ipAddress       IPアドレス
     * @param username        ユーザー
     * @param password        パスワード
     * @param docName         ドキュメント名
     * @param filePath        ファイルパス
     * @param aMediatypeNo    メディアタイプ番号
     * @param isLastPage      true:ダイレクト時のページ指定を使用
     * @return true:成功 / false:失敗
     */
    private boolean sendDataToPrinter(String ipAddress, String username, String password,String docName, String filePath,
                                                                                                    String aMediatypeNo, boolean isLastPage) {

		try {
	   		// Blocks the calling thread for 1 s and ignores interrupts. This method does network
	   		// I/O, so it must not run on the UI thread.
	   		Thread.sleep(1000);
	   	} catch (InterruptedException e) {
		   	//なにもしない
	    }

	    PjlCtrl pjl = new PjlCtrl();

	    String pjlFilePath = null;

	    SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//プロファイル情報
		ProfileData profileData = new ProfileData(pref,
		                                getString(R.string.profilesearch1st));

	    //ダイレクトからの印刷時のページ範囲指定
		// mPrintRangeDirect内のスペースを削除
		String noSpaceStr = null;
		// The direct page range is applied only when isLastPage is true; otherwise null is passed
		// and no range is sent.
		if(isLastPage){
			noSpaceStr = mPrintRangeDirect.replace(" ", "");
		}

		try {
			// Returning false on cancel leaves mResultMsg as it was.
			if (this.isCanceled) {
	    		return false;
	    	}

	        // mColorMode and mPaperSize index the PJL string tables. An out-of-range value throws,
	        // and that ends in MSG_PRINT_ERR.
	        pjlFilePath = pjl.createPjlData(filePath, mPrintCount,
	                                        mPrintSide, stringTableByColorModePJL()[mColorMode],
	                                        stringTableByPaperSizePJL()[mPaperSize],
	                                        docName, profileData.getisPrintHighQuality(),
	                                        profileData.getFtpUserName(),
	                                        profileData.getFtpPassword(),
               		                        profileData.getuserNumber(),
               		                        profileData.getuserName(),
               		                        profileData.getjobName(),
	                                        getIsRetentionHold(),
	                                        getIsRetentionAuth(),
	                                        getRetentionPassword(),
	                                        mNup, m2upSeq, m4upSeq, this.isVertical,
	                                        this,
	                                        aMediatypeNo,
	                                        noSpaceStr,
	                                        profileData.getisUserNameToUserName(),
                                            mMediaType,
                                            getPrintReleasePJL(),
                                            getAllSheetsPJL(), mBinding, getStaplePJL(),
                                            getPunchPJL(), isGenericPDF());

        	// Cancel is checked again because PJL creation may take long; the finally block still
        	// deletes the created file.
        	if (this.isCanceled) {
	    		return false;
	    	}
        	
			// The RAW path returns true whenever no exception is thrown; its failures arrive only
			// as exceptions.
			if (profileData.getuseRawprint()) {

				this.sendDataToPrinterRAW(ipAddress, pjlFilePath);

				return true;

			} else {

				return this.sendDataToPrinterFTP(ipAddress, username, password, pjlFilePath);
			}
		}
  		catch (final FileNotFoundException e) {

			// Raised when the PJL file cannot be opened for sending.
			mResultMsg = getString(R.string.MSG_PRINT_FILE_ERR);
  			return false;

		}
		catch (final Exception e) {

			mResultMsg = getString(R.string.MSG_PRINT_ERR);
			return false;

		}
    	finally {

			// Runs on every exit, including cancel and errors: it closes whichever connection the
			// profile selects, then deletes the temporary PJL file.
			try {
				if (profileData.getuseRawprint()) {
					
					if (this.mNioChannel != null) {
						
						updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
						this.mNioChannel.close();
						this.mNioChannel = null;
					
					}
					
				}
				else {

					if ((this.mFp != null) && (this.mFp.isConnected())) {
						updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
						this.mFp.disconnect();
						this.mFp = null;
					}
				
				}
				// Null when cancelled or when PJL creation threw, so there is nothing to delete.
				if (pjlFilePath != null) {

					final File file = new File(pjlFilePath);
					if (file.exists()) {

						file.delete();
	        
					}
	        
				}
			}
			catch (final Exception e) {

				Log.d("---- ERROR ---", e.getMessage());

			}

    	}

    }

    /**
     * PDFをPjlファイルで印刷
     *
     * @param aIpAddress  IPアドレス
     * @param aUserName   ユーザー
     * @param aPassword   パスワード
     * @param aPjlFile    Pjlファイル
     * @throws Exception
     */
    private boolean sendDataToPrinterFTP(String aIpAddress, String aUserName,
                                        String aPassword, String aPjlFile) throws Exception {
    	
    	SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//プロファイル情報
		ProfileData profileData = new ProfileData(pref,
		                                getString(R.string.profilesearch1st));
		
		// The profile stores seconds; e.g. 30 becomes 30000 ms.
		int lTimeout = profileData.getsendJobTimeout() * 1000;
	

		mFp = new FTPClient();
        mFp.setDefaultTimeout(20000);
		mFp.setRemoteVerificationEnabled(false);
			
		// ポート番号の取り出し
		int ltPort = Integer.parseInt(this.getSelectedPrinterData().getport());
        if (isCanceled){
    		return false;
    	}
        // 無線LAN IPアドレス 取得
	  	FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = 
	   		Common.getFromOwnToMfpInetAddressInfo(aIpAddress);
	  	
	  	// No resolved MFP address means the printer cannot be reached, so fail before connecting.
	  	if (fromOwnToMfpInetAddressInfo.getMfpAddress() == null) {
	  		mResultMsg = getString(R.string.MSG_PRINT_ERR);
	  		return false;
	  	}

 	
	    // サーバに接続する
	    mFp.connect(fromOwnToMfpInetAddressInfo.getMfpAddress(), ltPort);
        if (isCanceled){
    		return false;
    	}

	    // 接続できたかどうか確認する。
	  	if (!FTPReply.isPositiveCompletion(mFp.getReplyCode())) {
	  		mResultMsg = getString(R.string.MSG_PRINT_ERR);
	  		Log.d("---- ERROR ---", "CONNECT ERROR!");
	  		return false;
	  	}
		// Applies to the connected socket, so it must come after connect. Until then, the 20000 ms
		// default timeout governs.
		mFp.setSoTimeout(lTimeout);
	  	// FTPサーバにログインする。
	  	if (!mFp.login(aUserName, aPassword)) {
	  		mResultMsg = getString(R.string.MSG_PRINT_ERR);
	  		Log.d("--------", "LOG-IN ERROR!");
	  		return false;
	  	}
	  	
        if (isCanceled){
    		return false;
    	}
	  	
	  	String printingText = "";
	  	if (this.isSingle) {
	  		printingText = getString(R.string.MSG_PRINT_FORWARD); 
	  	}
	  	else {
	  		// Batch progress, e.g. "(2/5)" while the second of five files is being sent.
	  		printingText = getString(R.string.MSG_PRINT_FORWARD) + "("+this.mPrintableProcessingCount+"/"+this.mPrintableTotalCount+")";
	  	}
	  	updateSendMessage(printingText);
	    // ファイル形式をバイナリーモードに変更
	  	mFp.setFileType(FTP.BINARY_FILE_TYPE);

	  	// 受信時のタイムアウトを設定します。
	  	mFp.setDataTimeout(20000);

	  	// PJLファイルを転送する。
	  	File lFile = new File(aPjlFile);
	  	FileInputStream lFIS = new FileInputStream(aPjlFile);
	  	try {
		  	// The file is stored under its bare name, without its local directory.
		  	mFp.storeFile(lFile.getName(), lFIS);
	  	}
	  	finally {
	  	
	  		try{
	  			lFIS.close();
	  		} catch(IOException ioe){}
	  	}
	  	
	  	updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
	  	
	  	Log.d("--------", "FINISH !!!!");
	  	

		//接続先プリンタ自動選択設定有効時はプリンタリスト退避
		if (profileData.getisMfpAutoSelect()) {
	    	PrinterDataManager pm = new PrinterDataManager(pref);
	    	
	    	if (mPrinterData != null) {
	    	pm.setSelectedPrinter(pref, mPrinterData.getId(), Common.getSsid(
	                   (WifiManager)getApplicationContext()
	                                           .getSystemService(Context.WIFI_SERVICE)));
	    	} else {
	    		pm.setSelectedPrinterByOverNfc(pref, Common.getSsid(
	                    (WifiManager)getApplicationContext()
	                                            .getSystemService(Context.WIFI_SERVICE)));		
	    	}
	    	
		}

	    return true;


    }

    
	/**
	 * PJLファイルを送信
	 *
	 * @param IpAddress     IPアドレス
	 * @param aFileName     作成したPjlファイルのパス
	 */
    private void sendDataToPrinterRAW(String IpAddress, String aFileName) throws Exception {

    	String printingText = "";
	  	if (this.isSingle) {
	  		printingText = getString(R.string.MSG_PRINT_FORWARD); 
	  	}
	  	else {
	  		printingText = getString(R.string.MSG_PRINT_FORWARD) + "("+this.mPrintableProcessingCount+"/"+this.mPrintableTotalCount+")";
	  	}
	  	updateSendMessage(printingText); 
	  	
		SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		//プロファイル情報
		ProfileData profileData = new ProfileData(pref,
		                                getString(R.string.profilesearch1st));
		
		/* RAWポート番号の取得 */
		int ltRawPort = Integer.parseInt(this.getSelectedPrinterData().getrawport());

		// 無線LAN IPアドレス 取得
    	FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = 
   			Common.getFromOwnToMfpInetAddressInfo(IpAddress);
  	
  		// The message maps to MSG_PRINT_ERR in sendDataToPrinter, since IOException is not
  		// FileNotFoundException.
  		if (fromOwnToMfpInetAddressInfo.getMfpAddress() == null) {
  			
  			throw new IOException("タイムアウトしました。");
  		
  		}
		// SocketChannel.open connects in blocking mode, so the connect phase is not bounded by the
		// select timeout below; only the writes are.
		mNioChannel = SocketChannel.open(
							new InetSocketAddress(fromOwnToMfpInetAddressInfo.getMfpAddress(),
							((Integer)ltRawPort).intValue()));
		// Non-blocking mode is needed to register with the selector, so each write is gated by
		// select and its timeout.
		mNioChannel.configureBlocking(false);
		Selector selector = Selector.open();
		mNioChannel.register(selector, SelectionKey.OP_WRITE);

		// The file is sent in 32-byte chunks, with one select/write round per chunk. For example,
		// a 64 KB PJL file takes 2048 rounds.
		final byte[] buffer = new byte[32];
		FileInputStream fis = new FileInputStream(aFileName);
		try {                           
			for (int bytesRead = fis.read(buffer); bytesRead != -1;
				                    bytesRead = fis.read(buffer)) {
				// Select waits at most sendJobTimeout seconds converted to ms (30 gives 30000). If
				// no key is ready within that wait, the send is treated as a timeout.
				if ((selector.select(profileData.getsendJobTimeout()*1000)) <= 0) {

					throw new IOException("タイムアウトしました。");

				}                   
				for (Iterator<SelectionKey>
						it = selector.selectedKeys().iterator(); it.hasNext(); ) {
				                           
					SelectionKey keyData = (SelectionKey)it.next();
					// The key must be removed from the selected set, or the next select would
					// report it again without waiting.
					it.remove();                                   
					if (keyData.isWritable() && keyData.isValid()) {
						                               
						SocketChannel s = (SocketChannel)keyData.channel();
						                               
						s.write(ByteBuffer.wrap(buffer, 0, bytesRead));
						// Only one write is done per chunk; breaking out here lets the loop read
						// the next chunk.
						break;
						                                   
					} else {

						// Fails only when no other selected key is left to try after a key that is
						// not writable.
						if (it.hasNext() == false) {

							throw new Exception("不正な状態です。");

						}
					    
					}

				}
			    
			}
		} finally {
			
			try {
				fis.close();
			} catch (IOException ioe) {}
			
		}

		updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));		

	    	//接続先プリンタ自動選択設定有効時はプリンタリスト退避
	    	if (profileData.getisMfpAutoSelect()) {
		    	PrinterDataManager pm = new PrinterDataManager(pref);

		    	if (mPrinterData != null) {
		    	pm.setSelectedPrinter(pref, mPrinterData.getId(), Common.getSsid(
		                   (WifiManager)getApplicationContext()
		                                           .getSystemService(Context.WIFI_SERVICE)));
		    	} else {
		    		pm.setSelectedPrinterByOverNfc(pref, Common.getSsid(
		                    (WifiManager)getApplicationContext()
		                                            .getSystemService(Context.WIFI_SERVICE)));		
		    	}
			}
  	
    }
    
    /**
     * プログレスダイアログにメッセージをセット
     *
     * @param aMessage   表示するメッセージ
	 */
    private void updateMessage(final String aMessage) {
    	
        // UIスレッドに操作依頼
        mHandler.post(new Runnable() {

            // Runs on the handler's thread. The caller then blocks 1 s with interrupts ignored, so
            // each status update costs a second of send time.
            @Override
            public void run() {
                // メッセージをセット
                mProgressDialog.setMessage(aMessage);

            }

        });
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //なにもしない
        }
    
    }
    
    /**
     * 送信処理のダイアログにメッセージをセット
     *
     * @param aMessage   表示するメッセージ
	 */
    private void updateSendMessage(final String aMessage) {
    	
        // UIスレッドに操作依頼
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                // Once the transfer starts, both back-key cancel and the cancel button are
                // disabled.
                mProgressDialog.setMessage(aMessage);
                //キャンセル禁止
                mProgressDialog.setCancelable(false);
                //キャンセルボタン非表示
                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
            }

        });
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //なにもしない
        }
    
    }


    /**
     * メッセージをチェンジして、キャンセルボタンを点灯
     */
    private void updateMessageDisconnectable() {

        // UIスレッドに操作依頼
        mHandler.post(new Runnable() {

            // Shows the waiting text and restores the cancel button that updateSendMessage hid.
            @Override
            public void run() {
                // メッセージをセット
                mProgressDialog.setMessage(getString(R.string.MSG_WAITING));

                // キャンセルボタンを押下可能にする
                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
            }
        });
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            //なにもしない
        }
    }

     /**
     * キャンセルボタンを非表示
     */
    private void invisibleProgressDialogCancel() {
        // This waits only 100 ms, unlike the 1 s waits of the other updaters.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // キャンセルボタンを非表示にする
                mProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setVisibility(View.INVISIBLE);
            }
        });
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            //なにもしない
        }
    }

    /**
     * 拠点ホールド/パスワード入力の
     * プロパティから初期値を取得
     *
     * @return チェックボックス
     */
     private boolean getIsRetentionHoldDefault() {

       SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
        //プロファイル情報
        ProfileData profileData = new ProfileData(pref,
                                        getString(R.string.profilesearch1st));
        // Each call reads a fresh ProfileData from preferences, so later profile changes are seen.
        return profileData.getretentionIsHold();

    }

    /**
     * パスワード認可/ユーザー入力の
     * プロパティから初期値を取得
     *
     * @return チェックボックス
     */
    private boolean getIsRetentionAuthDefault() {

    	SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		    	//プロファイル情報
		ProfileData profileData = new ProfileData(pref,
    		                                getString(R.string.profilesearch1st));
    	return profileData.getretentionAuth();
    }


}

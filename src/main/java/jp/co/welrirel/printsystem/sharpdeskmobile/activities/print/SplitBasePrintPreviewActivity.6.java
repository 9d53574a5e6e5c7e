package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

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
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting.SettingMenueActivity;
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
 * Preview screen that builds a print job and sends it to the selected printer over FTP or a raw
 * socket. Its progress dialog is updated through mHandler, so the send methods run off the UI
 * thread.
 */
public class SplitBasePrintPreviewActivity extends SplitPreviewActivity implements android.view.View.OnClickListener {

	private FTPClient mFp;
	private ProgressDialog mProgressDialog;
	private String mResultMsg;
	private final Handler mHandler = new Handler();
	private Common.FILE_TYPE fileType;
	private PrinterData mPrinterData = null;
	private int mPrintCount = 1;
	private int mPrintSide = 0;
	private int mColorMode = 0;
	private int mPaperSize = 0;
	private String mMediaType = "DEFAULTMEDIATYPE";
	private String mBinding = "LEFTEDGE";

	private int mNup = 0;
	private int m2upSeq = 0;
	private int m4upSeq = 0;

	private int mPrintMaxPage = 99;

	private boolean mIsRetentionHold = false;
	private boolean mIsRetentionAuth = false;
	private String mRetentionPassword = "";

	/**
	 * 印刷キャンセルポーリング用
	 */
	private boolean isCanceled = false;

	/**
	 * ソケット　RAW印刷で使用
	 */
	private SocketChannel mNioChannel = null;

	/**
	 * Runs on a worker thread. It sleeps 1 s first, then checks isCanceled between steps. Failures
	 * never propagate: they only set mResultMsg, and the finally block always closes the
	 * connection and deletes the temporary PJL file.
	 */
	private void sendDataToPrinter( final String ipaddress, final String userName, final String userPassword, final String jobTitle, final String srcPath, final String tempDirectory) {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore) {}
		PjlCtrl pjl = new PjlCtrl();

		SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

		String tmpPath = null;

		try {
			if (isCanceled) {
				return;
			}

			int nup = mNup;
			if (this.fileType != Common.FILE_TYPE.PDF) {
				// NUP指定はPDFの場合のみ
				nup = 0;
			}

			int copies = mPrintCount;
			int side = mPrintSide;
			
			// mColorMode must be 0..2 and mPaperSize 0..22, or these lookups throw and the job
			// ends with MSG_PRINT_ERR.
			String color = stringTableByColorModePJL()[mColorMode];
			String paperSize = stringTableByPaperSizePJL()[mPaperSize];
			boolean isCollate = profileData.getisPrintHighQuality();
			
			String ftpuName = profileData.getFtpUserName();
			String ftppswd = profileData.getFtpPassword();
			String usernumber = profileData.getuserNumber();
			String username = profileData.getuserName();
			String jobname = profileData.getjobName();

			boolean isRetentionHold = mIsRetentionHold;
			boolean isRetentionAuth = mIsRetentionAuth; // 暗証番号リクエスト
			String retentionPassword = mRetentionPassword; // パスワード

			int n2Up = m2upSeq;
			int n4Up = m4upSeq;

			boolean isRotate = this.isVertical;
			
			boolean escapeChar = profileData.getisUserNameToUserName();
			String mediaType = mMediaType;
			String printRelease = getPrintReleasePJL();
			String duplex = mBinding;
			String staple = getStaplePJL();
			String punch = getPunchPJL();
			//拡張PJLファイルを作成しデータに付加する。
			tmpPath = pjl.createPjlData(srcPath, copies, side, color, paperSize, jobTitle, isCollate, ftpuName,
					ftppswd, usernumber, username, jobname, isRetentionHold, isRetentionAuth, retentionPassword, nup, n2Up, n4Up, isRotate, this, tempDirectory, null, escapeChar, mediaType, printRelease, "", duplex, staple, punch, false);

			// Returning here still runs the finally block, so a job cancelled after the PJL file
			// is built still has that file deleted.
			if (isCanceled) {
				return;
			}

			if (profileData.getuseRawprint()) {
				sendDataToPrinterRAW(ipaddress, tmpPath);
			} else{
				sendDataToPrinterFTP(ipaddress, userName, userPassword, tmpPath);
			}

		} catch (FileNotFoundException e) {
			mResultMsg = this.getString(R.string.MSG_PRINT_FILE_ERR);
		} catch (Exception e) {
			mResultMsg = this.getString(R.string.MSG_PRINT_ERR);

		} finally {
			// 接続を切断し、一時ファイルを削除する
			try {
				// The same profile flag that chose the transport decides which connection to
				// close, so the setting must not change during a send.
				if (profileData.getuseRawprint()) {
					if (mNioChannel != null) {
						updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
						mNioChannel.close();
						mNioChannel = null;
					}
				} else {
					if (mFp != null) {
						if(mFp.isConnected()) {
							updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
							mFp.disconnect();
							mFp = null;
						}
					}
				}

				// Deleted on success, cancel and failure alike, because createPjlData writes a new
				// file for every job.
				if (tmpPath != null) {
					File fp = new File(tmpPath);
					if (fp.exists()) {
						fp.delete();
					}
				}
			} catch(Exception e) {
				Log.d("---- ERROR ---", e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * FTP印刷　データ送信
	 * @param ipaddress
	 * @param userName
	 * @param userPassword
	 * @param filepath
	 * @throws Exception
	 */
	private void sendDataToPrinterFTP(String ipaddress, String userName, String userPassword, String filepath) throws Exception {

		SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

		// The profile stores seconds; 30 becomes 30000 ms for replies on the control connection.
		int controlTimeout = profileData.getsendJobTimeout() * 1000;

		mFp = new FTPClient();
		// 20000 ms applies to opening the connection, before the profile timeout is set after
		// connect.
		mFp.setDefaultTimeout(20000);
		mFp.setRemoteVerificationEnabled(false);

		//ポート番号
		int ftpPort = Integer.parseInt(this.getSelectedPrinterData().getport());
		if (isCanceled) {
			return;
		}

		FromOwnToMfpInetAddressInfo results = Common.getFromOwnToMfpInetAddressInfo(ipaddress);

		if (results.getMfpAddress() == null) {
			mResultMsg = getString(R.string.MSG_PRINT_ERR);
			return;
		}

		mFp.connect(results.getMfpAddress(), ftpPort);
		if (isCanceled) {
			return;
		}

		// A refused connection leaves mFp connected, so the caller's finally block disconnects it.
		if (!FTPReply.isPositiveCompletion(mFp.getReplyCode())) {
			mResultMsg = getString(R.string.MSG_PRINT_ERR);
			Log.d("---- ERROR ---", "CONNECT ERROR!");
		} else {
			mFp.setSoTimeout(controlTimeout);
			if (!mFp.login(userName, userPassword)) {
				mResultMsg = getString(R.string.MSG_PRINT_ERR);
				Log.d("--------", "LOG-IN ERROR!");
			} else {
				if (isCanceled) {
					return;
				}
				updateSendMessage(getString(R.string.MSG_PRINT_FORWARD));
				// Binary mode stops FTP from changing line endings inside the PJL data.
				mFp.setFileType(FTP.BINARY_FILE_TYPE);
				mFp.setDataTimeout(20000);
				FileInputStream fi = new FileInputStream(filepath);
				try {
					// Only the file name is sent, so the file is stored in the server's current
					// directory.
					mFp.storeFile(new File(filepath).getName(), fi);
				} finally {
					try {
						fi.close();
					} catch(IOException ignore) {}
				}

				updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));
				Log.d("--------", "FINISH !!!!");

				//プリンター自動選択の場合、選択中のプリンターを保存する
				if (profileData.getisMfpAutoSelect()) {
					PrinterDataManager mPrinterDataManager = new PrinterDataManager(pref);
					if(mPrinterData != null){
						mPrinterDataManager.setSelectedPrinter(pref, mPrinterData.getId(),Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
					} else{
						mPrinterDataManager.setSelectedPrinterByOverNfc(pref,Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
					}
				}
			}
		}
	}

	/**
	 * Raw印刷　データ送信
	 * @param ipaddress
	 * @param filepath
	 * @throws IOException
	 */
	private void sendDataToPrinterRAW(String ipaddress, String filepath) throws Exception {
		updateSendMessage(getString(R.string.MSG_PRINT_FORWARD));

		SharedPreferences pref = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
        PrinterDataManager mPrinterDataManager = null;
        ProfileData profileData = new ProfileData(pref, getString(R.string.profilesearch1st));

		//ポート番号
		int rawPort = Integer.parseInt(this.getSelectedPrinterData().getrawport());

		FromOwnToMfpInetAddressInfo results = Common.getFromOwnToMfpInetAddressInfo(ipaddress);

		if (results.getMfpAddress() == null) {
			// Thrown rather than returned, so the caller reports it as MSG_PRINT_ERR and closes
			// nothing, since no channel exists yet.
			throw new IOException("タイムアウトしました。");
		}

		mNioChannel = SocketChannel.open(new InetSocketAddress(results.getMfpAddress(), rawPort));
		// Non-blocking mode lets each write be bounded by the selector timeout instead of waiting
		// without limit.
		mNioChannel.configureBlocking(false);
		Selector selector =  Selector.open();
		mNioChannel.register(selector, SelectionKey.OP_WRITE);
		int len;
		// Data goes out 32 bytes at a time, each chunk after its own writability check.
		byte buff[] = new byte[32];
		FileInputStream fi = new FileInputStream(filepath);
		try {
			while((len = fi.read(buff)) != -1){
				// A timeout setting of 0 gives select(0), which waits with no limit.
				if(selector.select(profileData.getsendJobTimeout()*1000) <= 0){
					throw new IOException("タイムアウトしました。");
				}
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey k = keys.next();
					// The key must be removed, or the selector keeps it in the selected set and
					// does not report it as newly ready.
					keys.remove();
					if (k.isWritable() && k.isValid()) {
						ByteBuffer dest = ByteBuffer.wrap(buff, 0, len);
						SocketChannel s = (SocketChannel) k.channel();
						s.write(dest);
						break;
					}
					if (!keys.hasNext()) {
						// Reached only when no selected key was writable and valid.
						throw new Exception("不正な状態です。");
					}
				}
			}
		} finally {
			try {
				fi.close();
			} catch(IOException ignore) {}
		}

		updateMessage(getString(R.string.MSG_PRINT_DISCONNECT));

		//プリンター自動選択の場合、選択中のプリンターを保存する
        if (profileData.getisMfpAutoSelect()) {
        	mPrinterDataManager = new PrinterDataManager(pref);
            if(mPrinterData != null){
            	mPrinterDataManager.setSelectedPrinter(pref, mPrinterData.getId(),Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
            } else{
            	mPrinterDataManager.setSelectedPrinterByOverNfc(pref,Common.getSsid((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)));
            }
         }
	}

	/**
	 * Posts to the UI thread, then sleeps 1 s on the calling thread so the message stays visible.
	 * It must not be called on the UI thread.
	 */
	private void updateMessage(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMessage(msg);
			}
		});
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore){}
	}

	/**
	 * Shows the negative button again so a job can be cancelled while it waits.
	 */
	private void updateMessageDisconnectable(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
				mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
			}
		});
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore){}
	}

	/**
	 * Once transfer starts, the dialog can no longer be cancelled and its negative button is
	 * hidden.
	 */
	private void updateSendMessage(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMessage(msg);
				mProgressDialog.setCancelable(false);
				mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
			}
		});
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ignore){}
	}

	//キャンセル処理中ボタンを押せないようにする
	private void invisibleProgressDialogCancel(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
			}
		});
		// A shorter pause than the message updates, only long enough for the button to be hidden.
		try {
			Thread.sleep(100);
		} catch (InterruptedException ignore){}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == (R.id.PrintPreview5)) {
			// Request code 8001 identifies the settings screen when its result comes back.
			startActivityForResult(new Intent(this, SettingMenueActivity.class), 8001);
		}
		// Returns true for every item, so no menu selection is passed on to other handlers.
		return true;
	}

	//プリセット選択用
	private String[] stringTableByMaxPage() {
		// Entry i is the text of i + 1, so 99 gives "1".."99". A value of 0 gives an empty array,
		// and a negative one throws.
		String[] stringList = new String[mPrintMaxPage];
		int i = 0;
		while (i < mPrintMaxPage) {
			stringList[i] = Integer.toString(i + 1);
			i++;
		}
		return stringList;

	}

	//プリセット選択用
	private String[] stringTableByNumber() {
		String[] stringList = new String[99];
		int i = 0;
		while (i < 99) {
			stringList[i] = Integer.toString(i + 1);
			i++;
		}
		return stringList;
	}

	//プリセット選択用
	private String[] stringTableBySide() {

		String[] typeStringArrayRid = new String[3];
		typeStringArrayRid[0] = getString(R.string.preview_print_type1);
		typeStringArrayRid[1] = getString(R.string.preview_print_type2);
		typeStringArrayRid[2] = getString(R.string.preview_print_type3);
		return typeStringArrayRid;
	}

	//プリセット選択用
	private String[] stringTableByColorMode() {

		String[] typeStringArrayRid = new String[3];
		typeStringArrayRid[0] = getString(R.string.preview_print_colormode1);
		typeStringArrayRid[1] = getString(R.string.preview_print_colormode2);
		typeStringArrayRid[2] = getString(R.string.preview_print_colormode3);
		return typeStringArrayRid;
	}

	//プリセット選択用(自動無し)
	private String[] stringTableByColorModeNoAuto() {

		// Index 0 here matches index 1 of stringTableByColorModePJL, so selections from this list
		// must be shifted by one before the lookup.
		String[] NoAuto = new String[2];
		NoAuto[0] = getString(R.string.preview_print_colormode2);
		NoAuto[1] = getString(R.string.preview_print_colormode3);//{フルカラー・モノクロ}
		return NoAuto;
	}
	//プリセット設定PJL文字列格納用配列（プロトコル）
	private String[] stringTableByColorModePJL() {
		// The order must match stringTableByColorMode, because mColorMode indexes both tables.
		String[] typeStringArrayRid = new String[3];
		typeStringArrayRid[0] = "AUTO";
		typeStringArrayRid[1] = "COLOR";
		typeStringArrayRid[2] = "BW";
		return typeStringArrayRid;
	}

	//プリセット選択用
	private String[] stringTableByPaperSize() {
		String[] typeStringArrayRid = new String[23];
		typeStringArrayRid[0] = getString(R.string.preview_print_papersize_A3WIDE);
		typeStringArrayRid[1] =  getString(R.string.preview_print_papersize_A3);
		typeStringArrayRid[2] = getString(R.string.preview_print_papersize_A4);
		typeStringArrayRid[3] = getString(R.string.preview_print_papersize_A5);
		typeStringArrayRid[4] = getString(R.string.preview_print_papersize_B4);
		typeStringArrayRid[5] = getString(R.string.preview_print_papersize_B5);
		typeStringArrayRid[6] = getString(R.string.preview_print_papersize_LEDGER);
		typeStringArrayRid[7] = getString(R.string.preview_print_papersize_LETTER);
		typeStringArrayRid[8] = getString(R.string.preview_print_papersize_LEGAL);
		typeStringArrayRid[9] = getString(R.string.preview_print_papersize_EXECUTIVE);
		typeStringArrayRid[10] = getString(R.string.preview_print_papersize_INVOICE);
		typeStringArrayRid[11] =  getString(R.string.preview_print_papersize_FOOLSCAP);
		typeStringArrayRid[12] = getString(R.string.preview_print_papersize_8k);
		typeStringArrayRid[13] = getString(R.string.preview_print_papersize_16k);
		typeStringArrayRid[14] = getString(R.string.preview_print_papersize_DL);
		typeStringArrayRid[15] = getString(R.string.preview_print_papersize_C5);
		typeStringArrayRid[16] = getString(R.string.preview_print_papersize_com10);
		typeStringArrayRid[17] = getString(R.string.preview_print_papersize_MONARCH);
		typeStringArrayRid[18] = getString(R.string.preview_print_papersize_JPOST);
		typeStringArrayRid[19] = getString(R.string.preview_print_papersize_KAKUGATA2);
		typeStringArrayRid[20] = getString(R.string.preview_print_papersize_CHOKEI3);
		typeStringArrayRid[21] =  getString(R.string.preview_print_papersize_YOKEI2);
		typeStringArrayRid[22] =  getString(R.string.preview_print_papersize_YOKEI4);

		return typeStringArrayRid;
	}

	//プリセット設定PJL文字列格納用配列（プロトコル）
	private String[] stringTableByPaperSizePJL() {
		// A new size must be added to both tables at the same position. The B5 entry is sent as
		// "JISB5".
		String[] typeStringArrayRid = new String[23];
		//stringTableByPaperSize と同じ並び
		typeStringArrayRid[0] = "A3WIDE";
		typeStringArrayRid[1] =  "A3";
		typeStringArrayRid[2] = "A4";
		typeStringArrayRid[3] = "A5";
		typeStringArrayRid[4] = "B4";
		typeStringArrayRid[5] = "JISB5";
		typeStringArrayRid[6] = "LEDGER";
		typeStringArrayRid[7] = "LETTER";
		typeStringArrayRid[8] = "LEGAL";
		typeStringArrayRid[9] = "EXECUTIVE";
		typeStringArrayRid[10] = "INVOICE";
		typeStringArrayRid[11] =  "FOOLSCAP";
		typeStringArrayRid[12] = "CHINESE8K";
		typeStringArrayRid[13] = "CHINESE16K";
		typeStringArrayRid[14] = "DL";
		typeStringArrayRid[15] = "C5";
		typeStringArrayRid[16] = "COM10";
		typeStringArrayRid[17] = "MONARCH";
		typeStringArrayRid[18] = "JPOST";
		typeStringArrayRid[19] = "KAKUGATA2";
		typeStringArrayRid[20] = "CHOKEI3";
		typeStringArrayRid[21] =  "YOKEI2";
		typeStringArrayRid[22] =  "YOKEI4";

		return typeStringArrayRid;
	}

	/**
	 * 用紙サイズとメディアタイプから両面印刷が可能かを判定する。
	 */
	private boolean isEnabledSide() {
		return isEnabledSideByPaperSize(mPaperSize)  &&
			   isEnabledSideByMediaType(mMediaType);
	}

}

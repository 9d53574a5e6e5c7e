/*
 * Discovers a printer over SNMP, then checks it over HTTP through MfpIf and MfpIfService, and
 * returns a ParcelablePrinterData or null. The profile-based getMib builds a list of community
 * strings, runs the single-community getMib on one thread per string, joins them and returns what
 * the successful threads stored in mPrinterData. The single-community getMib sends up to three
 * rounds of SNMP GET requests (identification, optional character code, details), filters the
 * device by description and name, and keeps it only if the HTTP check succeeds. The static
 * isGetMibEnd flag is shared by all threads: a full success sets it, and the other threads see it
 * between requests and return null.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SDMSnmpConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIf;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.MfpIfService;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * プリンタ情報取得クラス
 */
public class GetMibManager {

	/** SNMP通信再実行施行回数 */
	private static final int GETMIB_RETRYCOUNT = 3;
	/** 複数Community string対応 */
	private ParcelablePrinterData mPrinterData;
	/** ThreadGroup処理が終了したかの判定用 */
	private static boolean isGetMibEnd = false;

	/**
	 * ThreadGroup処理が終了したかを取得する
	 * @return ThreadGroup処理が終了したか？
	 */
	public static boolean isGetMibEnd(){
		// Static, so the value is shared by every instance and by every worker thread started by
		// the profile-based getMib.
		return isGetMibEnd;
	}

	/**
	 * ThreadGroup処理が終了したかをセットする
	 * @param isGetMibEnd ThreadGroup処理が終了したか？
	 */
	public static void setGetMibEnd(boolean isGetMibEnd){
		GetMibManager.isGetMibEnd = isGetMibEnd;
	}


	/**
	 * プリンタ情報を取得する（複数Community string対応）
	 * @param inetAddress IPアドレス
	 * @param profileData SNMPプロファイルデータ
	 * @param resourceLang リソースランゲージ
	 * @return プリンタ情報
	 */
	public ParcelablePrinterData getMib(final InetAddress inetAddress, final ProfileData profileData, final String resourceLang) {
		// Reset before starting workers, because a leftover true from an earlier success would
		// make every worker return null at its first check.
		isGetMibEnd = false;

		//プリンタデータオブジェクト
		mPrinterData = null;

		List<String> comList = new ArrayList<String>();

		//Publicかつプロファイルにチェックがある場合はPublicを処理する。
		if(profileData.getisSearchPublic()){
			comList.add("public");
		}

		//Community string設定がある場合
		if (profileData.getcommunityString().length() > 0) {
			// Splitting with limit -1 keeps empty pieces, which the length check then skips; e.g.
			// "abc\n\npublic" with public search on gives [public, abc], since the repeated public
			// is dropped.
			String[] spString = profileData.getcommunityString().split("\n", -1);
			for (int i = 0; i < spString.length; i++) {
				//文字列が存在する かつ ((検索対象Publicにチェックがない) or (文字列がPublicではない))
				if(spString[i].length() >0 && !(profileData.getisSearchPublic() && "public".equals(spString[i]))){
					comList.add(spString[i]);
				}
			}
		}

		// One thread per community string; with an empty list no thread starts and the method
		// returns null at once.
		Thread[] threads = new Thread[comList.size()];
		for (int i = 0; i < comList.size(); i++) {
			final String comstring = comList.get(i);

			Runnable run = new Runnable() {

				public void run() {
					ParcelablePrinterData printerData;

					// Passes false so the worker does not reset the shared flag that its sibling
					// workers use to learn that one of them has already succeeded.
					printerData = getMib(inetAddress, comstring, profileData.getautoAddName(), false, resourceLang);

					//プリンタが見つかった場合のみセットする。
					if (printerData != null) {
						// Only non-null results are written, so a worker that fails never erases a
						// found printer; if several succeed, the last write wins.
						mPrinterData = printerData;
					}
				}
			};

			threads[i] = new Thread(run);
			threads[i].start();
		}

		//すべてのスレッドが終了するまで待つ
		for (int i = 0; i < comList.size(); i++) {
			try {
				if (threads[i].isAlive()) {
					// Threads are joined one after another; an interruption is swallowed and the
					// wait moves on to the next thread.
					threads[i].join();
				}
			} catch (InterruptedException e) {
				// 処理なし
			}
		}
		return mPrinterData;
	}

	/**
	 * プリンタ情報を取得する（単一Community string対応）
	 * @param inetAddress IPアドレス
	 * @param comstring Community string
	 * @param nameMode 自動プリンタ名付加方法
	 * @param getMibEnd isGetMibEndを初期化するか否か
	 * @param resourceLang リソースランゲージ
	 * @return プリンタ情報
	 */
	@SuppressWarnings("unchecked")
	public ParcelablePrinterData getMib(final InetAddress inetAddress, final String comstring, final int nameMode, boolean getMibEnd, final String resourceLang) {

		// ThreadGroup処理中のgetMibでない場合isGetMibEndを初期化
		if(getMibEnd) {
			// Standalone callers pass true so that a flag left set by an earlier success does not
			// abort this lookup.
			isGetMibEnd = false;
		}

		//SNMPオブジェクト
		Snmp snmp = null;
		try {
			ResponseEvent event = null;
			PDU pdu = new PDU();
			ParcelablePrinterData printerData = null;

			snmp = new Snmp(new DefaultUdpTransportMapping());
			// listen starts the UDP transport so that responses can be received; each return path
			// below closes this session.
			snmp.listen();

			CommunityTarget target = new CommunityTarget();
			target.setAddress(new UdpAddress(inetAddress, SDMSnmpConstants.SNMP_PORT));
			target.setCommunity(new OctetString(comstring));
			// In SNMP4J the version value 1 means SNMPv2c; SNMP4J does no retries and each request
			// times out after 2000 ms, so each retry loop below can wait about 6 seconds.
			target.setVersion(1);
			target.setRetries(0);
			target.setTimeout(2000L);

			// get printer index
			pdu.add(new VariableBinding(new OID(new int[] {1,3,6,1,2,1,43,5,1,1,10,1})));
			pdu.add(new VariableBinding(new OID(new int[] {1,3,6,1,2,1,25,3,2,1,3,1})));
			pdu.add(new VariableBinding(new OID(new int[] {1,3,6,1,2,1,1,1,0})));

			// The shared flag is checked both before and after each blocking get, so a worker
			// stops as soon as another worker has finished.
			for (int retryCount = 0; retryCount < GETMIB_RETRYCOUNT; retryCount++) {
				if(isGetMibEnd){
					snmp.close();
					return null;
				}
				event = snmp.get(pdu, target);
				if (isGetMibEnd) {
					snmp.close();
					return null;
				}
				// A timed-out request leaves the response null; any response ends the loop.
				if (event != null && event.getResponse() != null) {
					break;
				}
			}

			String index = "";
			String code = "";
			if (event == null || event.getResponse() == null) {
				snmp.close();
				return null;
			} else {
				Vector<VariableBinding> varBinds = event.getResponse().getVariableBindings();
				for (Iterator<VariableBinding> it = varBinds.iterator(); it.hasNext();) {
					VariableBinding varBind = it.next();
					if (varBind.getOid().toString().equals("1.3.6.1.2.1.25.3.2.1.3.1")) {
						if (varBind.getVariable().toString().equals("noSuchInstance")) {
							snmp.close();
							return null;
						}
					} else if (varBind.getOid().toString().equals("1.3.6.1.2.1.1.1.0")) {
						if (varBind.getVariable().toString().equals("noSuchInstance")) {
							snmp.close();
							return null;
						}
						// Lowercased prefix test that includes the trailing space; a description
						// that fails it rejects the device.
						if (!varBind.getVariable().toString().toLowerCase().startsWith("sharp ")) {
							snmp.close();
							return null;
						}
					} else if (varBind.getOid().toString().equals("1.3.6.1.2.1.43.5.1.1.10.1")) {
						if (!varBind.getVariable().toString().equals("noSuchInstance")) {
							index = varBind.getVariable().toString();
							try{
								// A non-numeric index cannot be appended to an OID, so the
								// character code comes from the display language instead, and the
								// empty index skips the second round.
								Integer.parseInt(index);
							} catch(NumberFormatException nfe) {
								//数値以外の場合、表示言語から文字コードを取得する
								code = Common.getOidByDisplayLang(resourceLang);
								index = "";
							}
						}
					}
				}
			}

			// get character code
			if (!index.equals("")) {
				//セッションをクリアする
				pdu.clear();
				// The index becomes the last OID arc, e.g. index "2" gives
				// 1.3.6.1.2.1.43.7.1.1.4.1.2.
				pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.43.7.1.1.4.1." + index)));

				for (int retryCount = 0; retryCount < GETMIB_RETRYCOUNT; retryCount++) {
					if(isGetMibEnd){
						snmp.close();
						return null;
					}
					event = snmp.get(pdu, target);
					if (isGetMibEnd) {
						snmp.close();
						return null;
					}
					if (event != null && event.getResponse() != null) {
						break;
					}
				}

				// A failed second round is not fatal; code stays empty or keeps its language-based
				// value and the lookup goes on.
				if (event != null && event.getResponse() != null) {
					Vector<VariableBinding> coded = event.getResponse().getVariableBindings();

					// noSuchInstanceでない最初の値を文字コードとする
					for (Iterator<VariableBinding> it = coded.iterator(); it.hasNext();) {
						VariableBinding varBind = it.next();
						if (!varBind.getVariable().toString().equals("noSuchInstance")) {
							code = varBind.getVariable().toString();
							break;
						}
					}
				}
			}

			//セッションをクリアする
			pdu.clear();
			// The third round's response is matched by OID string, so the order of the bindings
			// does not matter.
			pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.25.3.2.1.3.1")));
			pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.5.0")));  // sysName
			pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.1.0"))); // sysDescr
			pdu.add(new VariableBinding(new OID("1.3.6.1.4.1.2385.2.1.3.2.1.3.10701.14.1")));
			pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.6.0"))); //OctetString
			pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.6.1")));   // printerMACAddress

			for (int retryCount = 0; retryCount < GETMIB_RETRYCOUNT; retryCount++) {
				if(isGetMibEnd){
					snmp.close();
					return null;
				}
				event = snmp.get(pdu, target);
				if (isGetMibEnd) {
					snmp.close();
					return null;
				}
				if (event != null && event.getResponse() != null) {
					break;
				}
			}
			if (event == null || event.getResponse() == null) {
				snmp.close();
				return null;
			} else {
				Vector<VariableBinding> varBinds = event.getResponse().getVariableBindings();
				printerData = new ParcelablePrinterData();
				for (int i = 0; i < varBinds.size(); i++) {
					VariableBinding varBind = (VariableBinding) varBinds.elementAt(i);
					if (varBind.getOid().toString().equals("1.3.6.1.2.1.25.3.2.1.3.1")) {
						if (varBind.getVariable().toString().equals("noSuchInstance")) {
							// Setting null here stops parsing and leads to the RuntimeException
							// below, which the outer catch passes on after closing the session.
							printerData = null;
							break;
						}
					} else if (varBind.getOid().toString().equals("1.3.6.1.2.1.2.2.1.6.1")) {
						// An empty MAC string leaves the id unset.
						if (!varBind.getVariable().toString().equals("")) {
							printerData.setId(varBind.getVariable().toString());
						}
					} else if (varBind.getOid().toString().equals("1.3.6.1.2.1.1.1.0")) {
						printerData.setModelName(varBind.getVariable().toString());
					} else if (varBind.getOid().toString().equals("1.3.6.1.4.1.2385.2.1.3.2.1.3.10701.14.1")) {
						printerData.setFtpPort(varBind.getVariable().toString());
					} else if (varBind.getOid().toString().equals("1.3.6.1.2.1.1.6.0")) {

						// SNMP4J renders a non-printable OctetString as colon-separated hex; the
						// colons are removed and the hex digits go with the character code to
						// Common.byteencode.
						if(((OctetString)varBind.getVariable()).isPrintable()) {
							printerData.setLocation(varBind.getVariable().toString());
						} else {
							printerData.setLocation(Common.byteencode(varBind.getVariable().toString().replaceAll(":", ""), code));
						}
						//設置場所が空の場合は空白を設定する
						if (printerData.getLocation().equals("")){
							// The single space counts as empty for the trimming in the naming
							// step, so no location suffix is added.
							printerData.setLocation(" ");
						}
					}
				}
				if (printerData == null) {
					snmp.close();
					throw new RuntimeException();
				}

				//IP
				printerData.setIpAddress(inetAddress.getHostAddress());

				//プリンタ表示名設定前の準備
				printerData.setName(printerData.getModelName());

				//プリンタ表示名設定（MIB: モデル名称）
				if (nameMode == 0) {
					//プリンタ追加情報に応じた名称を付加
					String modelLocation = printerData.getLocation().trim().replaceAll("^[\\s　]*", "").replaceAll("[\\s　]*$", "");
					// modelLocation strips ASCII and full-width spaces from both ends and serves
					// only this test; the appended text is the untrimmed location, e.g. model "M"
					// and location " R1" give "M( R1)".
					if (!modelLocation.equals("")) {
						//設置場所をプリンタ表示名に付加
						printerData.setName(printerData.getName() + "(" +printerData.getLocation() + ")");
					}
				} else {
					// Any nonzero nameMode appends the host address in parentheses instead of the
					// location.
					printerData.setName(printerData.getName() + "(" +printerData.getIpAddress() + ")");
				}

				//プリンタのチェック。最後の文字がDSではないかつsharp から始まっている。sharp    al-1100、sharp    dm-xxxxなどの疑似プリンタはカットする。
				if (!(printerData.getName().toLowerCase().startsWith("sharp ") && !printerData.getModelName().toLowerCase().endsWith("ds")
						&& (!printerData.getName().toLowerCase().startsWith("sharp al-") && !printerData.getName().toLowerCase().startsWith("sharp dm-")))){
					// Reached when the name lacks the prefix with its space, the model name ends
					// in "ds", or the name starts with the prefix followed by "al-" or "dm-"; the
					// name begins with the model name, so these tests apply to the model name.
					snmp.close();
					return null;
				}

				//リソースランゲージが日本語の場合はsharp ar-で始まるプリンタを除く
				if (("ja".equals(resourceLang)&&(printerData.getName().toLowerCase().startsWith("sharp ar-")))) {
					snmp.close();
					return null;
				}

				//EOSA
				String tmpIPAddress = inetAddress.getHostAddress();
				//RemoteIPがV6の場合 [ ] を付ける
				if (inetAddress instanceof Inet6Address){
					// The brackets let the IPv6 literal be used as a URL host together with port
					// 80.
					tmpIPAddress = "[" + tmpIPAddress + "]";
				}

				MfpIf mfpIf = new MfpIf();
				mfpIf.setRequestUrl(tmpIPAddress, 80);
				boolean eosaResult = mfpIf.executeEosa();
				// Only a successful EOSA call with an OK HTTP status keeps the printer; otherwise
				// the SNMP result is dropped and null is returned.
				if (eosaResult && mfpIf.getIsHttpStatusCodeOK()) {
					// EOSA接続に成功

					// リモートスキャン非対応を設定
					printerData.setIsCapableRemoteScan(false);
					// Remote scan starts out unsupported and is turned on below only when the
					// service query returns a port.
					printerData.setRemoteScanPort("");

					// NOVA Light対応可否を設定
					printerData.setIsNovaLight(mfpIf.getIsNovaLight());

					// Scan to Network1 対応可否を設定
					printerData.setIsNetScan(mfpIf.getIsNetScan());

					// Print Release対応可否を設定
					printerData.setIsPrintRelease(mfpIf.getIsPrintRelease());
					// Print Releaseジョブ保持状態を非取得に設定
					printerData.setIsPrintReleaseDataReceive(false);

					//リモートスキャン用の変数
					boolean needOsaHttp = false;
					//PrintRelease用の変数
					boolean needPrintRelease = false;

					//Scan to Network1 対応可否がtrueの場合のみリモートスキャン起動ポート番号取得
					if (mfpIf.getIsNetScan() && mfpIf.getIsCapableRemoteScan()) {
						needOsaHttp = true;
					}
					//Print Release対応可否がtrueの場合のみPrint Releaseジョブ保持状態を取得
					if (mfpIf.getIsPrintRelease()) {
						needPrintRelease = true;
					}

					// MfpIfService is contacted only when at least one of the two details is
					// needed; if it fails, the defaults set above remain.
					if (needOsaHttp || needPrintRelease) {
						MfpIfService mfpIfService = new MfpIfService();
						mfpIfService.setIsRequestOsaHttp(needOsaHttp);
						mfpIfService.setIsRequestPrintRelease(needPrintRelease);

						boolean serviceResult = mfpIfService.execute(tmpIPAddress, mfpIf.getServiceURL());
						if (serviceResult) {
							if (needOsaHttp && mfpIfService.getOsaHttpPort() != null && mfpIfService.getOsaHttpPort().length() > 0) {
								// リモートスキャン対応を設定し、受信したスキャン起動ポート番号を設定
								printerData.setIsCapableRemoteScan(true);
								printerData.setRemoteScanPort(mfpIfService.getOsaHttpPort());
							}
							if (needPrintRelease) {
								// PrinterDataにPrint Releaseジョブ保持状態を設定
								printerData.setIsPrintReleaseDataReceive(mfpIfService.getIsPrintReleaseDataReceive());
							}
						}
					}
					// Set only on this full-success path, so sibling workers give up at their next
					// check.
					isGetMibEnd = true;
					snmp.close();
					return printerData;
				} else {
					// EOSA接続に失敗
					snmp.close();
					return null;
				}
			}
		} catch (RuntimeException e) {
			// Runtime errors reach the caller after a quiet close; in a worker thread such an
			// error ends the thread without writing mPrinterData.
			closeSnmp(snmp);
			throw e;
		} catch (Exception e) {
			closeSnmp(snmp);
			// Checked exceptions, such as an IO error while creating the transport, give null.
			return null;
		}
	}

	/**
	 * SNMPセッションを閉じる
	 * @param snmp SNMPオブジェクト
	 */
	private static void closeSnmp(Snmp snmp) {
		// snmp is still null when creating the transport failed; errors on close are ignored so
		// that the result already decided stands.
		if (snmp != null) {
			try {
				snmp.close();
			} catch (Exception e) {
				// 処理なし
			}
		}
	}
}

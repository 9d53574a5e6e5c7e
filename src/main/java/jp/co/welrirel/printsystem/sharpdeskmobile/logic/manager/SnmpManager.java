/*
 * Queries a multifunction printer over SNMP v2c to learn which printer languages, PostScript
 * support, N-up support, and staple and punch finishing it offers. Each query resolves the device
 * address through Common and builds a list of community strings from the profile. It then either
 * walks a MIB column with GETNEXT, using one thread per community that is joined before returning,
 * or sends a single GET to each community in turn. Results land in boolean flags read back through
 * the getters. The language, PS, MFP and N-up flags are static and shared by every instance and
 * thread, while the finishing flags belong to one instance. Callers can stop running walks early
 * by setting the end flags, and getPrinterID reuses getPSOption, which resets the shared flags
 * when it starts.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.FromOwnToMfpInetAddressInfo;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SDMSnmpConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpManager {
    /**
     * Tag passed to LogUtil when getPrinterID logs an I/O failure.
     */
    private static final String TAG = SnmpManager.class.getSimpleName();
    /**
     * Number of attempts per request, counting the first one. With the 2000 ms timeout and zero
     * library retries set below, one walk step can wait about 6 seconds before a community is
     * given up.
     */
    private static final int GETMIB_RETRYCOUNT = 3;

    /**
     * Shared stop flag for the static walks. getPrinterOption and getPSOption reset it to false.
     * It is set true when the wanted result is found or through setGetMibEnd, and every thread
     * checks it before each request so the other community threads return early.
     */
    private static boolean isGetMibEnd = false;
    private static boolean isSearchCancel = false;
    /**
     * Set true once any getPrinterOption thread gets an error-free reply; getPSOption resets it
     * and never sets it.
     */
    private static boolean isExistsMFP = false;
    /**
     * These start true, but each getPrinterOption call clears them, so they report true only
     * before the first call.
     */
    private static boolean isExistsPCL = true;
    private static boolean isExistsPS = true;
    /**
     * Finishing flags owned by one instance. getStapleOption clears them, and its threads only
     * ever set them true, except that a thread clears the two-hole flag when three holes are also
     * present.
     */
    private boolean isExistsStapleSingle = false;
    private boolean isExistsStapleDual = false;
    private boolean isExistsSaddleStitch = false;
    private boolean isExistsStaplelessStaple = false;
    private boolean isExistsPunch2Holes = false;
    private boolean isExistsPunch3Holes = false;
    private boolean isExistsPunch4Holes = false;
    private boolean isExistsPunch4HolesWide = false;
    /**
     * Result of the last getPSOption; true until the first call resets it.
     */
    private static boolean isAdobePS = true;
    /**
     * Set by getPrinterID, which never resets it, so it keeps its previous value when no community
     * answers.
     */
    private static boolean isSupportMfpNup = false;
    /**
     * Per-instance stop flag for the getStapleOption threads; cleared at the start of each call.
     */
    private boolean isStapleGetMibEnd = false;

    /**
     * Walks one MIB column for every configured community in parallel. It records whether the
     * device answers at all and whether any entry holds the value 3 or 47 (PCL flag) or 6 (PS
     * flag). It blocks until the threads are joined, and the results are read through isExistsMFP,
     * isExistsPCL and isExistsPS.
     */
    public static void getPrinterOption(String ipAddress, ProfileData profileData) {
        // Reset before any thread starts so that results from an earlier call, or the true
        // defaults, do not carry into this one.
        isExistsMFP = false;
        isExistsPCL = false;
        isExistsPS = false;
        isGetMibEnd = false;

        FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(ipAddress);
        // When the address cannot be resolved, no thread is started and the flags keep the false
        // values set above.
        if (fromOwnToMfpInetAddressInfo.getMfpAddress() == null) {
            return;
        }
        final InetAddress inetAddress = fromOwnToMfpInetAddressInfo.getMfpAddress();
        List<String> communityList = new ArrayList<>();

        // 設定コミュニティーを改行で分割
        if (profileData.getisSearchPublic()) {
            communityList.add("public");
        }
        // The community string is split on newlines; limit -1 keeps trailing empty pieces, which
        // the length check then drops. Example: with public search on and "public\nprivate\n", the
        // list becomes public, private, because the empty tail is skipped and public is not added
        // twice. Other repeated names are kept, and each copy gets its own thread.
        if (0 < profileData.getcommunityString().length()) {
            String[] communities = profileData.getcommunityString().split("\n", -1);
            for (String community : communities) {
                if (0 < community.length()) {
                    // "public"の重複登録を行わないようにする
                    if (!profileData.getisSearchPublic() || !"public".equals(community)) {
                        communityList.add(community);
                    }
                }
            }
        }

        // スレッド
        Thread[] threads = new Thread[communityList.size()];
        // One thread per community. With an empty list no thread starts and the flags keep their
        // reset values.
        for (int i = 0; i < communityList.size(); i++) {
            final String community = communityList.get(i);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Snmp snmp = null;
                    try {
                        // Each thread owns its own session and UDP transport; listen() must run
                        // before any request so that replies can be received.
                        snmp = new Snmp(new DefaultUdpTransportMapping());
                        snmp.listen();

                        // リクエスト生成
                        CommunityTarget communityTarget = new CommunityTarget(); // SNMPメッセージセット
                        communityTarget.setAddress(new UdpAddress(inetAddress, SDMSnmpConstants.SNMP_PORT)); // 接続先アドレス設定
                        communityTarget.setCommunity(new OctetString(community)); // コミュニティ設定
                        communityTarget.setVersion(SnmpConstants.version2c); // SNMPバージョンセット
                        // Library retries stay at zero because the attempt loop below does its own
                        // retrying.
                        communityTarget.setRetries(0); // リトライ回数
                        communityTarget.setTimeout(2000l); // タイムアウト時間
                        // The walk starts at this column OID; GETNEXT returns the first entry
                        // after it.
                        OID oid = new OID("1.3.6.1.2.1.43.15.1.1.2");
                        PDU pdu = new PDU();
                        pdu.setType(PDU.GETNEXT); // PDUタイプ(GETNEXT)
                        pdu.add(new VariableBinding(oid));

                        // Last OID requested. A reply carrying the same OID means the agent made
                        // no progress, and that ends the walk.
                        OID backupOid = oid;
                        while (true) {
                            ResponseEvent responseEvent = null;
                            PDU responsePdu = null;

                            // Up to three attempts. A null event, a null response (timeout) or an
                            // error status is retried, and responseEvent is cleared on failure.
                            // After the loop it is therefore non-null only when an error-free
                            // reply arrived. The loop also stops at once if another thread has set
                            // isGetMibEnd.
                            for (int i = 0; i < GETMIB_RETRYCOUNT; i++) {
                                if (isGetMibEnd) {
                                    break;
                                }
                                responseEvent = snmp.getNext(pdu, communityTarget);
                                if (responseEvent == null) {
                                    continue;
                                }
                                responsePdu = responseEvent.getResponse();
                                if (responsePdu != null && responsePdu.getErrorStatus() == PDU.noError) {
                                    break;
                                }
                                responseEvent = null;
                            }

                            // Either another thread already finished or all three attempts failed;
                            // this thread closes its session and returns without touching the
                            // flags.
                            if (isGetMibEnd || responseEvent == null) {
                                snmp.close();
                                return;
                            }

                            if (responsePdu != null && responsePdu.getErrorStatus() == PDU.noError) {
                                // Any error-free reply proves the device answers under this
                                // community, even if the entry then turns out to lie outside the
                                // column.
                                isExistsMFP = true;
                                VariableBinding varBind = responsePdu.get(0);
                                OID oidValue = varBind.getOid();
                                String value = varBind.getVariable().toString();

                                // OIDが一致しない場合は終了
                                if (varBind.isException() || backupOid.equals(oidValue) || 0 != oid.leftMostCompare(oid.size(), oidValue)) {
                                    break;
                                }

                                // Values are compared as strings; any other value leaves both
                                // flags alone and the walk moves to the next entry.
                                if ("3".equals(value) || "47".equals(value)) {
                                    isExistsPCL = true;
                                } else if ("6".equals(value)) {
                                    isExistsPS = true;
                                }

                                // PCLとPSの両方が設定有りの場合は下記の残り処理を行わない
                                if (isExistsPCL && isExistsPS) {
                                    // Once both languages are seen, isGetMibEnd tells every other
                                    // community thread to stop before its next request.
                                    isGetMibEnd = true;
                                    break;
                                }

                                // A fresh PDU asks for the entry after the one just received.
                                pdu = new PDU();
                                pdu.setType(PDU.GETNEXT); // PDUタイプ(GETNEXT)
                                pdu.addOID(new VariableBinding(oidValue)); // OID指定
                                backupOid = oidValue;

                            }else{
                                break;
                            }
                        }
                        // Normal end of the walk after a break. I/O errors go through closeSnmp
                        // instead, which ignores a null session.
                        snmp.close();
                    } catch (IOException e) {
                        closeSnmp(snmp);
                        return;
                    }
                }
            };

            threads[i] = new Thread(runnable);
            threads[i].start();
        }

        // Waits for each thread in order. An interrupt during a join is ignored and the loop moves
        // on, so the method can return while that thread still runs.
        for (int i = 0; i < communityList.size(); i++) {
            try {
                if (threads[i].isAlive()) {
                    threads[i].join();
                }
            } catch (InterruptedException e) {
                // IGNORE
            }
        }

    }

    /**
     * The same parallel walk over another column, looking for an entry whose text contains
     * "postscript" in any letter case. It returns true once any thread finds one, and false when
     * the address is unknown, no community is configured or no thread sees such an entry.
     */
    public static boolean getPSOption(String ipAddress, ProfileData profileData) {
        // Also clears isExistsMFP, which this walk never sets back, so calling it after
        // getPrinterOption wipes that method's MFP result.
        isExistsMFP = false;
        isAdobePS = false;
        isGetMibEnd = false;

        FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(ipAddress);
        if (fromOwnToMfpInetAddressInfo.getMfpAddress() == null) {
            // isAdobePS was just reset, so this returns false.
            return isAdobePS;
        }
        final InetAddress inetAddress = fromOwnToMfpInetAddressInfo.getMfpAddress();
        List<String> communityList = new ArrayList<>();

        // 設定コミュニティーを改行で分割
        if (profileData.getisSearchPublic()) {
            communityList.add("public");
        }

        if (0 < profileData.getcommunityString().length()) {
            String[] communities = profileData.getcommunityString().split("\n", -1);
            for (String community : communities) {
                if (0 < community.length()) {
                    // "public"の重複登録を行わないようにする
                    if (!profileData.getisSearchPublic() || !"public".equals(community)) {
                        communityList.add(community);
                    }
                }
            }
        }

        // スレッド
        Thread[] threads = new Thread[communityList.size()];
        // Threads, attempts and stop checks work as in getPrinterOption; only the column and the
        // test on each value differ.
        for (int i = 0; i < communityList.size(); i++) {
            final String community = communityList.get(i);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Snmp snmp = null;
                    try {
                        snmp = new Snmp(new DefaultUdpTransportMapping());
                        snmp.listen();

                        // リクエスト生成
                        CommunityTarget communityTarget = new CommunityTarget(); // SNMPメッセージセット
                        communityTarget.setAddress(new UdpAddress(inetAddress, SDMSnmpConstants.SNMP_PORT)); // 接続先アドレス設定
                        communityTarget.setCommunity(new OctetString(community)); // コミュニティ設定
                        communityTarget.setVersion(SnmpConstants.version2c); // SNMPバージョンセット
                        communityTarget.setRetries(0); // リトライ回数
                        communityTarget.setTimeout(2000L); // タイムアウト時間
                        OID oid = new OID("1.3.6.1.2.1.43.15.1.1.5");
                        PDU pdu = new PDU();
                        pdu.setType(PDU.GETNEXT); // PDUタイプ(GETNEXT)
                        pdu.add(new VariableBinding(oid));

                        OID backupOid = oid;
                        while (true) {
                            ResponseEvent responseEvent = null;
                            PDU responsePdu = null;
                            for (int i = 0; i < GETMIB_RETRYCOUNT; i++) {
                                if (isGetMibEnd) {
                                    break;
                                }
                                responseEvent = snmp.getNext(pdu, communityTarget);
                                if (responseEvent == null) {
                                    continue;
                                }
                                responsePdu = responseEvent.getResponse();
                                if (responsePdu != null && responsePdu.getErrorStatus() == PDU.noError) {
                                    break;
                                }
                                responseEvent = null;
                            }

                            if (isGetMibEnd || responseEvent == null) {
                                snmp.close();
                                return;
                            }

                            if (responsePdu != null && responsePdu.getErrorStatus() == PDU.noError) {
                                VariableBinding varBind = responsePdu.get(0);
                                OID oidValue = varBind.getOid();
                                String value = varBind.getVariable().toString();

                                // OIDが一致しない場合は終了
                                if (varBind.isException() || backupOid.equals(oidValue) || 0 != oid.leftMostCompare(oid.size(), oidValue)) {
                                    break;
                                }

                                // Locale.US keeps the lower-casing independent of the default
                                // locale, so a value such as "PostScript Level 3" matches.
                                if (value.toLowerCase(Locale.US).contains("postscript")) {
                                    isAdobePS = true;
                                }

                                // Adobe PSが検出された場合は下記の残り処理を行わない
                                if (isAdobePS) {
                                    // Setting isGetMibEnd makes the other threads return before
                                    // their next request. It stays true after this method returns,
                                    // until the next reset.
                                    isGetMibEnd = true;
                                    break;
                                }

                                pdu = new PDU();
                                pdu.setType(PDU.GETNEXT); // PDUタイプ(GETNEXT)
                                pdu.addOID(new VariableBinding(oidValue)); // OID指定
                                backupOid = oidValue;


                            }else{
                                break;
                            }
                        }
                        snmp.close();
                    } catch (IOException e) {
                        closeSnmp(snmp);
                        return;
                    }
                }
            };

            threads[i] = new Thread(runnable);
            threads[i].start();
        }

        // Waits for every thread so that isAdobePS is final when it is returned.
        for (int i = 0; i < communityList.size(); i++) {
            try {
                if (threads[i].isAlive()) {
                    threads[i].join();
                }
            } catch (InterruptedException e) {
                // IGNORE
            }
        }

        return isAdobePS;
    }

    /**
     * Reads one scalar OID from each community in turn, without threads, derives a model number
     * from the returned value and sets isSupportMfpNup from it. For a supported model, getPSOption
     * is also called, and its PostScript result becomes the final answer. Every community that
     * answers repeats this, so the last one decides.
     */
    public void getPrinterID(String ipAddress, ProfileData profileData) {
        // モデルID取得
        InetAddress inetAddress = null;
        FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(ipAddress);
        if (fromOwnToMfpInetAddressInfo.getMfpAddress() == null) {
            return;
        }
        inetAddress = fromOwnToMfpInetAddressInfo.getMfpAddress();
        List<String> communityList = new ArrayList<>();

        // 設定コミュニティーを改行で分割
        if (profileData.getisSearchPublic()) {
            communityList.add("public");
        }

        if (0 < profileData.getcommunityString().length()) {
            String[] communities = profileData.getcommunityString().split("\n", -1);
            for (String community : communities) {
                if (0 < community.length()) {
                    // "public"の重複登録を行わないようにする
                    if (!profileData.getisSearchPublic() || !"public".equals(community)) {
                        communityList.add(community);
                    }
                }
            }
        }

        // No loop exits early, so every configured community is queried even after one has
        // answered.
        for (int i = 0; i < communityList.size(); i++) {
            Snmp snmp = null;
            String community = communityList.get(i);

            try {
                snmp = new Snmp(new DefaultUdpTransportMapping());
                snmp.listen();

                // リクエスト生成
                CommunityTarget communityTarget = new CommunityTarget(); // SNMPメッセージセット
                communityTarget.setAddress(new UdpAddress(inetAddress, SDMSnmpConstants.SNMP_PORT)); // 接続先アドレス設定
                communityTarget.setCommunity(new OctetString(community)); // コミュニティ設定
                communityTarget.setVersion(SnmpConstants.version2c); // SNMPバージョンセット
                communityTarget.setRetries(0); // リトライ回数
                communityTarget.setTimeout(2000l); // タイムアウト時間
                PDU pdu = new PDU();
                // A single scalar request; snmp.get below sends it without any walk.
                pdu.add(new VariableBinding(new OID("1.3.6.1.2.1.1.2.0")));
                ResponseEvent responseEvent = null;
                // Up to three attempts. Unlike the walks, any reply ends the retries, even one
                // that carries an error status.
                for (int i2 = 0; i2 < GETMIB_RETRYCOUNT; i2++) {
                    responseEvent = snmp.get(pdu, communityTarget);
                    if (responseEvent != null && responseEvent.getResponse() != null) {
                        break;
                    }
                }

                if (responseEvent != null && responseEvent.getResponse() != null) {
                    Vector<? extends VariableBinding> variableBindings = responseEvent.getResponse().getVariableBindings();
                    Iterator<? extends VariableBinding> iterator = variableBindings.iterator();
                    while (iterator.hasNext()) {
                        VariableBinding variableBinding = iterator.next();
                        // Only the binding for the requested OID is used; any other binding is
                        // skipped.
                        if (!variableBinding.getOid().toString().equals("1.3.6.1.2.1.1.2.0")) {
                            continue;
                        }
                        // A device without this object answers noSuchInstance, which leaves
                        // isSupportMfpNup unchanged for this community.
                        if (variableBinding.getVariable().toString().equals("noSuchInstance")) {
                            break;
                        }
                        // The variable's text is itself a dotted OID, and getModelNumber takes its
                        // tenth component. Example: "1.2.3.4.5.6.7.8.9.170.1" gives "170".
                        String ModelNumber = getModelNumber(variableBinding.getVariable().toString());
                        String[] nup_support_modelNumbers = SDMSnmpConstants.NUP_SUPPORT_MODELNUMBERS;
                        // 新機種(167〜)はすべて対応している
                        if(!ModelNumber.isEmpty() && 167<=Integer.parseInt(ModelNumber)){
                            isSupportMfpNup = true;
                        }
                        // 古い機種は機種ごとに切り分け
                        else{
                            // ModelNumberと対応機種のModelNumberが一致するか検索
                            isSupportMfpNup = Arrays.stream(nup_support_modelNumbers).anyMatch(number -> ModelNumber.equals(number));
                        }

                        // MFPのN-up対応確認
                        if (isSupportMfpNup) {
                            // getPSOption runs its own threaded walk and resets isExistsMFP,
                            // isAdobePS and isGetMibEnd. Its result replaces the model-based
                            // answer, so a listed model without a PostScript entry ends up false.
                            isSupportMfpNup = getPSOption(ipAddress, profileData);
                        }
                    }
                    // Nulling the session keeps the finally block from closing it a second time.
                    // Both this path and the no-reply path continue to the next community.
                    snmp.close();
                    snmp = null;
                    continue;
                }
                // 応答が無い場合は次のコミュニティーへ
                continue;
            } catch (IOException e) {
                // I/O failures are only logged, and the loop goes on to the next community;
                // finally still closes the session.
                LogUtil.d(TAG, "IOException: " + e.getMessage());
            } finally {
                if (snmp != null) {
                    try {
                        snmp.close();
                    } catch (IOException e) {
                        // IGNORE
                    }
                }
            }
        }
    }

    /**
     * Set getMibEnd
     *
     * @param isGetMibEnd getMibEnd.
     */
    public static void setGetMibEnd(boolean isGetMibEnd) {
        // Setting true makes running getPrinterOption or getPSOption threads stop before their
        // next request. Both methods reset the flag when they start, so a value set before the
        // call is overwritten.
        SnmpManager.isGetMibEnd = isGetMibEnd;
    }

    /**
     * Get isGetMibEnd.
     *
     * @return isGetMibEnd.
     */
    public static boolean isGetMibEnd() {
        return isGetMibEnd;
    }

    /**
     * Set isSearchCancel
     *
     * @param isSearchCancel SearchCancel.
     */
    public static void setSearchCancel(boolean isSearchCancel) {
        // Only stored here; the walks in this class check isGetMibEnd or isStapleGetMibEnd, not
        // this flag.
        SnmpManager.isSearchCancel = isSearchCancel;
    }

    /**
     * Get isSearchCancel.
     *
     * @return isSearchCancel.
     */
    public static boolean isSearchCancel() {
        return isSearchCancel;
    }

    /**
     * Get isExistsMFP.
     *
     * @return isExistsMFP.
     */
    public static boolean isExistsMFP() {
        // Meaningful after getPrinterOption returns; getPSOption clears it.
        return isExistsMFP;
    }

    /**
     * Get isExistsPCL.
     *
     * @return isExistsPCL.
     */
    public static boolean isExistsPCL() {
        return isExistsPCL;
    }

    /**
     * Get isExistsPS.
     *
     * @return isExistsPS.
     */
    public static boolean isExistsPS() {
        return isExistsPS;
    }

    /**
     * Get isSupportMfpNup.
     *
     * @return isSupportMfpNup.
     */
    public static boolean isSupportMfpNup() {
        return isSupportMfpNup;
    }

    /**
     * Walks one MIB column for every community in parallel and decodes finishing options from
     * entries with four index components. It then walks a second column looking for the exact text
     * "Stapleless Staple". Results are OR-combined across threads into this instance's fields and
     * read through the getters after the method returns.
     */
    public void getStapleOption(String ipAddress, ProfileData profileData) {
        isExistsStapleSingle = false;
        isExistsStapleDual = false;
        isExistsSaddleStitch = false;
        isExistsStaplelessStaple = false;
        isExistsPunch2Holes = false;
        isExistsPunch3Holes = false;
        isExistsPunch4Holes = false;
        isExistsPunch4HolesWide = false;
        // Clearing the stop flag here means a setStapleGetMibEnd(true) made before the call does
        // not affect it.
        isStapleGetMibEnd = false;

        FromOwnToMfpInetAddressInfo fromOwnToMfpInetAddressInfo = Common.getFromOwnToMfpInetAddressInfo(ipAddress);
        if (fromOwnToMfpInetAddressInfo.getMfpAddress() == null) {
            return;
        }
        final InetAddress inetAddress = fromOwnToMfpInetAddressInfo.getMfpAddress();
        List<String> communityList = new ArrayList<>();

        // 設定コミュニティーを改行で分割
        if (profileData.getisSearchPublic()) {
            communityList.add("public");
        }
        if (0 < profileData.getcommunityString().length()) {
            String[] communities = profileData.getcommunityString().split("\n", -1);
            for (String community : communities) {
                if (0 < community.length()) {
                    // "public"の重複登録を行わないようにする
                    if (!profileData.getisSearchPublic() || !"public".equals(community)) {
                        communityList.add(community);
                    }
                }
            }
        }

        // スレッド
        Thread[] threads = new Thread[communityList.size()];
        for (int i = 0; i < communityList.size(); i++) {
            final String community = communityList.get(i);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Local to each thread. It becomes true once any error-free reply arrives in
                    // the first walk, and the second walk runs only then, so a community that
                    // never answers skips it.
                    boolean isExistsPDLSupport = false;
                    Snmp snmp = null;
                    try {
                        snmp = new Snmp(new DefaultUdpTransportMapping());
                        snmp.listen();

                        // リクエスト生成
                        CommunityTarget communityTarget = new CommunityTarget(); // SNMPメッセージセット
                        communityTarget.setAddress(new UdpAddress(inetAddress, SDMSnmpConstants.SNMP_PORT)); // 接続先アドレス設定
                        communityTarget.setCommunity(new OctetString(community)); // コミュニティ設定
                        communityTarget.setVersion(SnmpConstants.version2c); // SNMPバージョンセット
                        communityTarget.setRetries(0); // リトライ回数
                        communityTarget.setTimeout(2000L); // タイムアウト時間
                        // Entries of this walk are recognised by their index components below, not
                        // by their position in the walk.
                        OID oid = new OID("1.3.6.1.2.1.43.33.1.1.3");
                        PDU pdu = new PDU();
                        pdu.setType(PDU.GETNEXT); // PDUタイプ(GETNEXT)
                        pdu.add(new VariableBinding(oid));

                        OID backupOid = oid;
                        while (true) {
                            ResponseEvent responseEvent = null;
                            PDU responsePdu = null;

                            for (int i = 0; i < GETMIB_RETRYCOUNT; i++) {
                                // Checks the instance flag, so stopping one SnmpManager does not
                                // affect walks run by another.
                                if (isStapleGetMibEnd) {
                                    break;
                                }
                                responseEvent = snmp.getNext(pdu, communityTarget);
                                if (responseEvent == null) {
                                    continue;
                                }
                                responsePdu = responseEvent.getResponse();
                                if (responsePdu != null && responsePdu.getErrorStatus() == PDU.noError) {
                                    isExistsPDLSupport = true;
                                    break;
                                }
                                responseEvent = null;
                            }

                            // Unlike the static walks this breaks instead of returning, so the
                            // punch adjustment and the second walk still run; the second walk's
                            // attempts stop at once if the stop flag is set.
                            if (isStapleGetMibEnd || responseEvent == null) {
                                break;
                            }

                            if (responsePdu != null && responsePdu.getErrorStatus() == PDU.noError) {
                                VariableBinding varBind = responsePdu.get(0);
                                OID oidValue = varBind.getOid();
                                String value = varBind.getVariable().toString();

                                // OIDが一致しない場合は終了
                                if (varBind.isException() || backupOid.equals(oidValue) || 0 != oid.leftMostCompare(oid.size(), oidValue)) {
                                    break;
                                }

                                // Only entries with exactly four index components after the
                                // 11-component column are decoded; others are skipped but still
                                // advance the walk. The first index must be 1, and the third index
                                // is treated as the staple group when it is 30 and the punch group
                                // when it is 83. Example: an OID ending in 3.1.5.30.2 with value
                                // "4" sets isExistsStapleSingle.
                                if (oid.size() + 4 == oidValue.size()) {
                                    if (1 == oidValue.getValue()[oidValue.size() - 4] && 30 == oidValue.getValue()[oidValue.size() - 2]) {
                                        // Values are compared as strings; unlisted values fall to
                                        // default and set nothing.
                                        switch (value) {
                                            case "4":
                                            case "6":
                                                isExistsStapleSingle = true;
                                                break;
                                            case "10":
                                                isExistsStapleDual = true;
                                                break;
                                            case "8":
                                                isExistsSaddleStitch = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (1 == oidValue.getValue()[oidValue.size() - 4] && 83 == oidValue.getValue()[oidValue.size() - 2]) {
                                        switch (value) {
                                            case "6":
                                                isExistsPunch2Holes = true;
                                                break;
                                            case "5":
                                                isExistsPunch3Holes = true;
                                                break;
                                            case "7":
                                                isExistsPunch4Holes = true;
                                                break;
                                            case "11":
                                                isExistsPunch4HolesWide = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }

                                    // ステープルとパンチの項目がすべて取得できた場合
                                    if (isExistsStapleSingle &&
                                            isExistsStapleDual &&
                                            isExistsSaddleStitch &&
                                            isExistsPunch2Holes &&
                                            isExistsPunch3Holes &&
                                            isExistsPunch4Holes &&
                                            isExistsPunch4HolesWide) {
                                        // Ends the first walk early once every staple and punch
                                        // flag is set. The stapleless flag is not part of this
                                        // check because the second walk looks for it.
                                        break;

                                    }
                                }

                                // A fresh PDU asks for the entry after the one just received.
                                pdu = new PDU();
                                pdu.setType(PDU.GETNEXT); // PDUタイプ(GETNEXT)
                                pdu.addOID(new VariableBinding(oidValue)); // OID指定
                                backupOid = oidValue;


                            }else{
                                break;
                            }
                        }

                        // 2穴と3穴の両方がある場合は3穴を優先する
                        if (isExistsPunch2Holes && isExistsPunch3Holes) {
                            // When both are present, only three holes is reported. Each thread
                            // applies this after its own walk, to whatever flags all threads have
                            // set by then.
                            isExistsPunch2Holes = false;
                        }

                        // Stapleless Staple対応有無の情報取得を行う
                        OID oid2 = new OID("1.3.6.1.2.1.43.30.1.1.10");
                        // The second walk follows the same attempt and stop rules as the first.
                        PDU pdu2 = new PDU();
                        pdu2.setType(PDU.GETNEXT); // PDUタイプ(GETNEXT)
                        pdu2.add(new VariableBinding(oid2));

                        OID backupOid2 = oid2;
                        // PDL取得状態次第実施
                        while (isExistsPDLSupport) {
                            ResponseEvent responseEvent2 = null;
                            PDU responsePdu2 = null;

                            for (int i = 0; i < GETMIB_RETRYCOUNT; i++) {
                                if (isStapleGetMibEnd) {
                                    break;
                                }
                                responseEvent2 = snmp.getNext(pdu2, communityTarget);
                                if (responseEvent2 == null) {
                                    continue;
                                }
                                responsePdu2 = responseEvent2.getResponse();
                                if (responsePdu2 != null && responsePdu2.getErrorStatus() == PDU.noError) {
                                    break;
                                }
                                responseEvent2 = null;
                            }

                            // Any failure, including an error status, ends the second walk without
                            // changing the stapleless flag.
                            if (isStapleGetMibEnd || responseEvent2 == null || responsePdu2 == null || responsePdu2.getErrorStatus() != PDU.noError) {
                                break;
                            }

                            VariableBinding varBind2 = responsePdu2.get(0);
                            OID oidValue2 = varBind2.getOid();
                            String value2 = varBind2.getVariable().toString();

                            // OIDが一致しない場合は終了
                            if (varBind2.isException() || backupOid2.equals(oidValue2) || 0 != oid2.leftMostCompare(oid2.size(), oidValue2)) {
                                // Ends on an exception value, an OID that did not advance, or
                                // leaving the second column, as in the first walk.
                                break;
                            }

                            // Stapleless Stapleが検出された場合は下記の残り処理を行わない
                            if ("Stapleless Staple".equals(value2)) {
                                // Matching is exact and case-sensitive, unlike the PostScript test
                                // in getPSOption.
                                isExistsStaplelessStaple = true;
                                break;
                            }

                            pdu2 = new PDU();
                            pdu2.setType(PDU.GETNEXT); // PDUタイプ(GETNEXT)
                            pdu2.addOID(new VariableBinding(oidValue2)); // OID指定
                            backupOid2 = oidValue2;

                        }

                        // ステープルとパンチの項目がすべて取得できたのでMIBの取得処理を終わる
                        if (isExistsStapleSingle &&
                                isExistsStapleDual &&
                                isExistsSaddleStitch &&
                                isExistsStaplelessStaple &&
                                isExistsPunch2Holes &&
                                isExistsPunch3Holes &&
                                isExistsPunch4Holes &&
                                isExistsPunch4HolesWide) {
                            isStapleGetMibEnd = true;
                        }
                        snmp.close();
                    } catch (IOException e) {
                        // closeSnmp tolerates a null session, which occurs when creating the
                        // transport itself failed.
                        closeSnmp(snmp);
                        return;
                    }
                }
            };

            threads[i] = new Thread(runnable);
            threads[i].start();
        }

        // Joins every thread so the instance flags are final when the method returns; an interrupt
        // skips the wait for that thread.
        for (int i = 0; i < communityList.size(); i++) {
            try {
                if (threads[i].isAlive()) {
                    threads[i].join();
                }
            } catch (InterruptedException e) {
                // IGNORE
            }
        }
    }

    public boolean isExistsStapleSingle() {
        return isExistsStapleSingle;
    }

    public boolean isExistsStapleDual() {
        return isExistsStapleDual;
    }

    public boolean isExistsSaddleStitch() { return isExistsSaddleStitch; }

    public boolean isExistsStaplelessStaple() { return isExistsStaplelessStaple; }

    public boolean isExistsPunch2Holes() {
        return isExistsPunch2Holes;
    }

    public boolean isExistsPunch3Holes() {
        return isExistsPunch3Holes;
    }

    public boolean isExistsPunch4Holes() {
        return isExistsPunch4Holes;
    }

    public boolean isExistsPunch4HolesWide() {
        return isExistsPunch4HolesWide;
    }

    public boolean isStapleGetMibEnd() {
        return isStapleGetMibEnd;
    }

    /**
     * Setting true makes this instance's getStapleOption threads stop before their next request;
     * getStapleOption resets it when it starts.
     */
    public void setStapleGetMibEnd(boolean isGetMibEnd) {
        this.isStapleGetMibEnd = isGetMibEnd;
    }

    /**
     * Closes a session if there is one and swallows any close error, so the walks' catch blocks
     * can call it without another try.
     */
    private static void closeSnmp(Snmp snmp) {
        if (snmp == null) {
            return;
        }
        try {
            snmp.close();
        } catch (IOException e) {
            // IGNORE
        }
    }

    /**
     * 機種の型式番号を取得します。
     *
     * @param oidStr OIDの文字列
     * @return 機種の型式番号
     */
    public static String getModelNumber(String oidStr) {

        // .(ドット)で分割
        String[] oidArray = oidStr.split("\\.", -1);
        // The prefix is used only for its component count, ten, so the tenth component of the
        // input is returned; the input's leading components are never compared with the prefix.
        String[] prOidArray = "1.3.6.1.4.1.2385.3.1.1".split("\\.", -1);

        // Input with fewer than ten components yields an empty string, which getPrinterID treats
        // as an unlisted model. Example: "1.2.3" returns "".
        if (oidArray == null || oidArray.length < prOidArray.length) {
            return new String();
        }

        // 型式番号取得
        return oidArray[prOidArray.length - 1];

    }

}

/*
 * Static helpers shared across the app: Unicode and byte-length checks on text, hex-to-charset
 * decoding, Wi-Fi address and SSID lookup, preparing a picture file for preview, creating and
 * checking storage folders, and small UI helpers. On Android 12 and later the Wi-Fi lookups all
 * follow one pattern. They request and register a Wi-Fi callback, let onCapabilitiesChanged fill a
 * one-element array, poll that array every 250 ms for roughly five seconds, and then unregister
 * the callback unless it already unregistered itself. isOurAppWiFi classifies each reported
 * network. These synchronous lookups block the calling thread while they poll; the asynchronous
 * getSsid overload runs that work on its own thread.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.icu.util.TimeZone;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.SDMApplication;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.CacheProperties;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.LogUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.wifi.logic.WiFiSpecifiManager;

@SuppressWarnings("WeakerAccess")
public class Common {

    /**
     * Log tag passed to LogUtil by the Wi-Fi helpers below.
     */
    private static final String TAG = "Common";

    // レスポンスヘッダ "SHARP SCANNED COMPACT" 判定用
    public final static String SHARP_SCANNED_HEADER1 = "SHARP";
    public final static String SHARP_SCANNED_HEADER2 = "SCANNED";
    public final static String SHARP_SCANNED_HEADER3 = "COMPACT";

    public final static String KEY_ID = "type";
    public final static String PATH = "path";

    public final static String IMG_TAG = "<IMG ";

    /**
     * primaryDeviceTypeIsMFP compares against this dashed form on every SDK level except Android
     * 8.0 exactly, which uses the compact form below.
     */
    public final static String WIFI_DIRECT_PRIMARY_DEVICE_TYPE = "3-0050F204-1";
    // Android 8.0 用
    public final static String WIFI_DIRECT_PRIMARY_DEVICE_TYPE_AV_O = "00030050F2040001";
    public final static String LOGIN_WORD_MX = "mx-";
    public final static String LOGIN_WORD_FX = "dx-";

    /**
     * Enumerations grouped here so callers share a single set of values; nothing in this class
     * branches on them.
     */
    public enum PROFILE_POST_TYPE {
        ADD,
        MOD,
        DEL,
    }

    public enum PROFILE_POST_USER_AUTH {
        USERA_INVALID,
        USERA_VALID,
    }

    public enum DISPLAYID_TYPE {
        NON,
        WEB,
        EMAIL,
    }

    /**
     * checkFiletype produces these values. OTHER is its default for an unknown extension, and NON
     * only appears when splitting the name on dots leaves no elements at all.
     */
    public enum FILE_TYPE {
        OTHER,
        PDF,
        TIFF,
        JPEG,
        PNG,
        WORD,
        EXCEL,
        POWERPOINT,
        NON,
        HEIC,
        HEIF
    }

    public static String wifiSSIDName = "";

    // FTP server
    public final static String FTP_USERNAME = "ScanSPUser";
    public final static int FTP_SERVER_LISTEN_PORT = 4687;
    public final static String ENCODEKEY_FTPUSERNAMEPASSWORD = "ENCODE_KEY_PLACEHOLDER";

    public static final String PRINTER_CNT_KEY = "printerCount"; //$NON-NLS-1$
    public static final String PRINTOUT_PRINTER_KEY = "printOutPrinterKey"; //$NON-NLS-1$
    public static final String PRINTER_KEY = "printer_"; //$NON-NLS-1$
    public static final String PRINTOUT_PRINTER_SSID = "printOutPrinterSsid_"; //$NON-NLS-1$

    public static final int BUTTON_MINHEIGHT = 50;

    /**
     * Preference key read by checkConvertStatus with a default of false, so a missing entry means
     * the scan data still needs converting.
     */
    public static final String CONVERTED_TO_1_1 = "isConvertedTo1_1"; //$NON-NLS-1$

    /**
     * getChmodString combines these two constants with a path; mode 700 gives the owner read,
     * write and execute and gives nobody else anything.
     */
    public static final String CMD_CHMOD = "chmod"; //$NON-NLS-1$
    public static final String CMD_CHMOD_700 = "700"; //$NON-NLS-1$

    public static final String LOGIN_KEY = "isLogin"; //$NON-NLS-1$
    public static final String AGREEEULA_KEY = "isAgreeEULA";
    public static final String PRIFERNCE_KEY = "SharpdeskM"; //$NON-NLS-1$

    /**
     * Result of checkConvertStatus. It tells callers whether scan data was migrated and whether
     * the external home folder and card are present.
     */
    public enum CONVERT_STATUS {
        CONVERTED,          // 物理フォルダ移行完了済み
        UNCONVERTED,       // 物理フォルダ移行未完了
        NONEEDCONVERT,     // 移行不要
        NEEDCREATEFOLDER,   // フォルダが存在しない
        NOSDCARD	       // SDカード未挿入
    }

    public static final int COMPACT_PDF_A3_SIZE = 1080000;
    /**
     * Preference key read by isMigrate with a default of false; it must be stored as true
     * elsewhere to stop migration from being requested again.
     */
    public static final String IS_STORAGE_MIGRATED = "isStorageMigrated"; //$NON-NLS-1$

    public static final String EXTRA_PRINT_PREVIEW_SESSION_KEY = "PrintPreviewSessionKey";

    public static final String DEVICE_MANUFACTURER_HUAWEI = "HUAWEI";

    // 内部ストレージの空き容量警告サイズ
    public final static long ALERT_USABLEINNERDISKSIZE = 104857600L; // 100MB

    public static final String PORTNO_FTP_DEFAULT = "21";
    public static final String PORTNO_RAWPRINT_DEFAULT = "9100";
    public static final String PORTNO_REMOTESCAN_DEFAULT = "10080";

    public static double widthDisp;
    public static double heightDisp;

    public static final String PRT_FTP_USERNAME = "anonymous";
    public static final String PRT_FTP_PASSWORD = "";

    public static final int PRT_ONE_SIDE = 0;
    public static final int PRT_DUPLEX_SIDE_HORIZONTAL = 1;
    public static final int PRT_DUPLEX_SIDE_VERTICAL = 2;

    public static final int ID_PRINT = 0;
    public static final int ID_MAIL = 1;
    public static final int ID_APPLI = 2;
    public static final int ID_SCAN = 3;
    public static final int ID_ARRENGE = 4;
    public static final int ID_PREVIEW = 5;
    public static final int ID_SINGLESCAN = 6;
    public static final int ID_MULTISCAN = 7;
    public static final int ID_EXCLUDE = 8;
    public static final int ID_GALLERY = 9;
    public static final int ID_ATTACHMENT = 10;
    public static final int ID_NFC_PRINT = 11;

    public static final int NFC_PROCESS_INDEX_ALWAYS_CHECK = 0;
    public static final int NFC_PROCESS_INDEX_WIFI_CONNECT = 1;
    public static final int NFC_PROCESS_INDEX_PRINT_FILE = 2;
    public static final int NFC_PROCESS_INDEX_SCAN = 3;

    public static final int DATA_SPLIT = 10;

    /**
     * Walks the text one code point at a time and returns true at the first character that falls
     * in a listed symbol range. Any high surrogate also counts, so every character outside the
     * Basic Multilingual Plane is reported, emoji or not. Empty text returns false, and null text
     * throws a NullPointerException.
     */
    public static boolean isUsedEmoji(String text) {
        char[] temp = text.toCharArray();
        int len = text.length();

        int codePoint;
        // The step is Character.charCount of the current code point, so a surrogate pair advances
        // two chars and is tested once as a single code point.
        for (int i = 0; i < len; i += Character.charCount(codePoint)) {
            char highSurrogate = temp[i];
            codePoint = Character.codePointAt(temp, i);

            // Worked example: for "a😀", 'a' (0x61) matches nothing, and the next char is a high
            // surrogate, so the method returns true. "©" returns true through the explicit 0xA9
            // test, and plain "abc" returns false.
            if (0x20E3 == codePoint
                    || (0x2194 <= codePoint && codePoint <= 0x21F9)
                    || (0x2300 <= codePoint && codePoint <= 0x23FF)
                    || (0x249C <= codePoint && codePoint <= 0x24E9)
                    || (0x2500 <= codePoint && codePoint <= 0x27FF)
                    || (0x2900 <= codePoint && codePoint <= 0x297F)
                    || (0x2B00 <= codePoint && codePoint <= 0x2BFF)
                    || (0x3290 <= codePoint && codePoint <= 0x32B0)
                    || (0xE000 <= codePoint && codePoint <= 0xF8FF)
                    || (Character.isHighSurrogate(highSurrogate))
                    || codePoint == 0xA9 || codePoint == 0xAE
                    || codePoint == 0x2122 || codePoint == 0x2139
                    || codePoint == 0x3030 || codePoint == 0x303D) {
                return true;
            }
        }

        return false;
    }

    // 16進文字列を指定OIDの文字コードで文字列に変換する
    public static String byteencode(String convertStr, String convertOid) {
        // Turns a hex string such as "4142" into bytes (0x41, 0x42) and decodes them with the
        // charset that getCharset picks for the OID, so "2001" gives "AB". A non-hex pair raises
        // NumberFormatException. An unknown charset name raises UnsupportedEncodingException,
        // which is an IOException. Both cases return an empty string.
        String convertedString = "";
        StringReader reader = new StringReader(convertStr);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        char[] buf = new char[2];
        byte[] resultBytes;
        try {
            // read fills buf with up to two chars and returns -1 at the end of input, which ends
            // the loop.
            while (reader.read(buf) > 0) {
                // Each pair of hex digits becomes one byte, because ByteArrayOutputStream.write
                // keeps only the low eight bits of the parsed int.
                baos.write(Integer.parseInt(String.valueOf(buf), 16));
            }
            resultBytes = baos.toByteArray();
            convertedString = new String(resultBytes, getCharset(convertOid));
        } catch (NumberFormatException e) {
            /* 変換に失敗したときは結果を空にします */
            convertedString = "";
        } catch (IOException e) {
            /* 変換に失敗したときは結果を空にします */
            convertedString = "";
        }
        return convertedString;
    }

    /**
     * Maps an OID string to a Java charset name. Any OID not listed falls back to ISO-8859-1. A
     * null oid throws a NullPointerException, because switch on a String dereferences it.
     */
    private static String getCharset(String oid) {
        String charset;
        switch (oid) {
            //Latin-1
            case "2001":
                charset = "windows-1252";
                break;
            //The PC Latin-2
            case "2002":
                charset = "windows-1250";
                break;
            //Latin-5
            case "2003":
                charset = "windows-1254";
                break;
            //JISX0201&0208/Shift-JIS
            case "2024":
                charset = "Shift-JIS";
                break;
            //GB2312
            case "2025":
                charset = "GB2312";
                break;
            //Big5
            case "2026":
                charset = "Big5";
                break;
            //The PC Cyrillic
            case "2251":
                charset = "windows-1251";
                break;
            //The PC Latin/Greek
            case "2253":
                charset = "windows-1253";
                break;
            //The PC Latin/Hebrew
            case "2255":
                charset = "windows-1255";
                break;
            //The PC Latin/Baltic
            case "2257":
                charset = "windows-1257";
                break;
            default:
                charset = "ISO-8859-1";
                break;
        }
        return charset;
    }


    /**
     * Inverse lookup used to choose an OID for a UI language. "en" and every unlisted language
     * share the default branch and get "2001", which getCharset maps to windows-1252. No language
     * here yields "2255" or "2257". "zh-rTW" matches only that exact string.
     */
    public static String getOidByDisplayLang(String displayLang) {
        String oid;
        switch (displayLang) {
            //Latin-1 ("ISO-8859-1", "windows-1252")
            case "en":
            default:
                oid = "2001";
                break;

            //Latin-2 ("ISO-8859-2", "windows-1250")
            case "pl":
            case "hu":
            case "sk":
            case "cs":
                oid = "2002";
                break;

            //Latin-5 ("ISO-8859-5", "windows-1254")
            case "tr":
                oid = "2003";
                break;

            //日本語(JISX0201&0208, Shift-JIS)
            case "ja":
                oid = "2024";
                break;
            //GB2312
            case "zh":
                oid = "2025";
                break;
            //Big5
            case "zh-rTW":
                oid = "2026";
                break;
            //The PC Cyrillic
            case "ru":
                oid = "2251";
                break;
            //The PC Latin/Greek
            case "el":
                oid = "2253";
                break;
        }
        return oid;
    }

    // 表示言語から文字コードを取得する
    public static String getCharsetBylang(String displayLang) {
        // Direct language-to-charset mapping that does not go through an OID, and it does not
        // always agree with getCharset(getOidByDisplayLang(lang)). For "en" it falls to the
        // default ISO-8859-1, while the OID route gives windows-1252. da, nb, pt and fi get
        // windows-1252 here but fall to "2001" on the OID route.
        String charset;
        switch (displayLang) {
            //JISX0201&0208/Shift-JIS
            case "ja":
                charset = "Shift-JIS";
                break;

            //GB2312
            case "zh":
                charset = "GB2312";
                break;

            //Big5
            case "zh-rTW":
                charset = "Big5";
                break;

            //The PC Cyrillic
            case "ru":
                charset = "windows-1251";
                break;

            //The PC Latin/Greek
            case "el":
                charset = "windows-1253";
                break;
            //Norwegian,Denmark,Suomi,Portuguese
            case "da":
            case "nb":
            case "pt":
            case "fi":
                charset = "windows-1252";
                break;

            //Latin-2 ("ISO-8859-2", "windows-1250")
            case "pl":
            case "hu":
            case "sk":
            case "cs":
                charset = "windows-1250";
                break;

            //Latin-5 ("ISO-8859-5", "windows-1254")
            case "tr":
                charset = "windows-1254";
                break;
            //The PC Latin
            default:
                charset = "ISO-8859-1";
                break;

        }
        return charset;
    }

    /**
     * IPV6 の場合にはスコープIDを省略する
     */
    public static String trimScopeID(String inetAddress) {

        // Strips an IPv6 zone suffix: "fe80::1%wlan0" becomes "fe80::1", a string that starts with
        // '%' becomes empty, and a string without '%' is returned unchanged. A null argument
        // throws.
        String result = inetAddress;

        int percentMark = inetAddress.indexOf('%');

        if (percentMark > -1) {
            if (percentMark == 0) {
                result = "";
            } else {
                result = inetAddress.substring(0, percentMark);
            }
        }

        return result;
    }

    /**
     * Polling budget for the Wi-Fi callbacks. The loop keeps sleeping while the counter is at or
     * above 0, so it runs 5000, 4750, …, 0, which is 21 sleeps of 250 ms, at most 5.25 s.
     */
    private static final int WIFI_CONNECTION_INFO_REQUEST_TIMEOUT = 5000;
    private static final int WIFI_CONNECTION_INFO_REQUEST_WAIT_INTERVAL = 250;
    /**
     * isOurAppWiFi returns these ordinals as ints (0, 1, 2). The callers use -1 as "no network
     * classified yet".
     */
    public enum WIFI_TYPE {
        OUR_APP_WIFI,
        DEFAULT_WIFI,
        OTHER_WIFI
    }

    /**
     * Wi-FiのIPv4アドレスを取得する
     *
     * @return Wi-FiのIPv4アドレス、取得できなかった場合 null
     */
    public static InetAddress getWifiInetAddress() {
        // On Android 12 and later the IPv4 address comes from the link properties of a Wi-Fi
        // network reported to a temporary callback. On older versions it comes from
        // WifiInfo.getIpAddress. The result is null when nothing arrives within the polling budget
        // or the address cannot be built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            // One-element arrays let the anonymous callback write results into locals it can only
            // capture when they are effectively final. The polling loop below reads them.
            final InetAddress[] inetAddress = {null};
            final int[] wifiType = {-1};
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            ConnectivityManager connectivityManager = (ConnectivityManager) SDMApplication.getContext()
                    .getApplicationContext()
                    .getSystemService(ConnectivityManager.class);
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@androidx.annotation.NonNull Network network) {
                }
                @Override
                public void onCapabilitiesChanged(@androidx.annotation.NonNull Network network,
                                                  @androidx.annotation.NonNull NetworkCapabilities networkCapabilities) {
                    // Only callbacks whose transport info is a WifiInfo are used, because
                    // isOurAppWiFi needs that object to classify the network.
                    if (networkCapabilities != null && networkCapabilities.getTransportInfo() instanceof WifiInfo) {
                        WifiInfo info = (WifiInfo) networkCapabilities.getTransportInfo();
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        int ourAppWiFiType = isOurAppWiFi(info);
                        if (linkProperties != null) {
                            for (LinkAddress l: linkProperties.getLinkAddresses()) {
                                InetAddress inetAddr = l.getAddress();
                                // Loopback and IPv6 link addresses are skipped. If a link has
                                // several IPv4 addresses, each one overwrites the previous, so the
                                // last one is kept.
                                if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                                    wifiType[0] = ourAppWiFiType;
                                    // The app's own requested network is final. The callback
                                    // records the address and unregisters itself here, and the
                                    // later unregister is skipped because wifiType then holds
                                    // OUR_APP_WIFI.
                                    if (ourAppWiFiType == WIFI_TYPE.OUR_APP_WIFI.ordinal()) {
                                        inetAddress[0] = inetAddr;
                                        Log.d("getWifiInetAddress", "onCapabilitiesChanged,OUR_APP_WIFI, inetAddress:" + inetAddress[0].getHostAddress());
                                        try {
                                            connectivityManager.unregisterNetworkCallback(this);
                                        }catch (Exception e) {
                                            LogUtil.e(TAG, "getWifiInetAddress, onCapabilitiesChanged, unregisterNetworkCallback, e:"+e.getMessage());
                                        }
                                    } else if (ourAppWiFiType == WIFI_TYPE.DEFAULT_WIFI.ordinal()) {
                                        // A default Wi-Fi address is also recorded. It ends the
                                        // polling loop just the same, but the callback stays
                                        // registered until the unregister after the loop. An
                                        // OTHER_WIFI network sets wifiType but records no address.
                                        inetAddress[0] = inetAddr;
                                        Log.d("getWifiInetAddress", "onCapabilitiesChanged,DEFAULT_WIFI, inetAddress:" + inetAddress[0].getHostAddress());
                                    }
                                    Log.d("getWifiInetAddress", "onCapabilitiesChanged, inetAddress:" + inetAddr.getHostAddress());
                                }
                            }
                        }
                    }
                }

            };
            try {
                // Both calls use the same callback. A failure in either is only logged; polling
                // still runs, and the method then returns null after the full wait unless the
                // callback has already produced an address.
                connectivityManager.requestNetwork(networkRequest, networkCallback);
                connectivityManager.registerNetworkCallback(networkRequest,networkCallback);
            } catch (Exception e) {
                LogUtil.e(TAG, "getWifiInetAddress, requestNetwork, e:"+e.getMessage());
            }
            // Sleeps in 250 ms steps until the callback sets the address or the budget runs out.
            // An interrupt ends the wait early.
            int i = WIFI_CONNECTION_INFO_REQUEST_TIMEOUT;
            while(inetAddress[0] == null && i>=0) {
                try {
                    Thread.sleep(WIFI_CONNECTION_INFO_REQUEST_WAIT_INTERVAL);
                    i = i-WIFI_CONNECTION_INFO_REQUEST_WAIT_INTERVAL;
                } catch (InterruptedException e) {
                    break;
                }
            }
            // This if has no braces, so it governs the whole try statement that follows. The
            // callback is unregistered here only when it did not already unregister itself for
            // OUR_APP_WIFI.
            if (wifiType[0]!= WIFI_TYPE.OUR_APP_WIFI.ordinal())
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                LogUtil.e(TAG, "getWifiInetAddress, unregisterNetworkCallback, e:"+e.getMessage());
            }
            if (inetAddress[0]!= null) {
                return inetAddress[0];
            }
            else {
                return null;
            }
        }
        else {
            // The older path reads the IPv4 address as an int from the connection info.
            WifiManager wm = (WifiManager) SDMApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            if (wi == null) {
                return null;
            }
            int intIp = wi.getIpAddress();

            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                intIp = Integer.reverseBytes(intIp);
            }

            // BigInteger.toByteArray gives the minimal big-endian two's-complement form.
            // 0xC0A80105 is negative as an int and yields the four bytes C0 A8 01 05. A zero first
            // octet, including the 0 reported when not connected, yields fewer than four bytes, so
            // getByAddress throws and null is returned.
            byte[] byteIp = BigInteger.valueOf(intIp).toByteArray();
            try {
                InetAddress inetAddress = InetAddress.getByAddress(byteIp);
                return inetAddress;
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }

    /**
     * 自機のIPアドレスとMFPのIPアドレス情報の取得
     *
     * @param mfpIPAddress MFPのIPアドレス
     * @return 自機のIPアドレスとMFPのIPアドレスの情報
     */
    public static FromOwnToMfpInetAddressInfo getFromOwnToMfpInetAddressInfo(String mfpIPAddress) {
        // Convenience overload that looks up the phone's own address on the regular Wi-Fi
        // interface rather than the P2P one.
        return getFromOwnToMfpInetAddressInfo(mfpIPAddress, false);
    }

    /**
     * Pairs one IPv4 address of the MFP host with one IPv4 address of this phone; either can be
     * null. IPv6 addresses only serve to stop each scan early. The own-address lookup may block
     * for several seconds on Android 12 and later, because it polls a network callback.
     */
    public static FromOwnToMfpInetAddressInfo getFromOwnToMfpInetAddressInfo(String mfpIPAddress, boolean isGetP2PIP) {
        FromOwnToMfpInetAddressInfo ret = new FromOwnToMfpInetAddressInfo();

        // IPv4のアドレスのみ採用する(IPv6のアドレスは探索の打ち切り判定にのみ使用)
        Inet4Address mfpAddress = null;
        InetAddress ownAddress = null;
        InetAddress[] allAddresses = null;
        try {
            // A literal IP is parsed without a DNS query, while a hostname is resolved and may
            // block. Resolution failure leaves the array null, so the MFP address stays null.
            allAddresses = InetAddress.getAllByName(mfpIPAddress);
        } catch (UnknownHostException e) {
            allAddresses = null;
        }

        if (allAddresses != null && allAddresses.length > 0) {
            Inet6Address mfpV6Address = null;
            // Each IPv4 entry overwrites the last until both families have been seen. For [v4a,
            // v4b, v6] the result is v4b, and for [v6, v4a, v4b] it is v4a.
            for (InetAddress addr : allAddresses) {
                if (addr instanceof Inet4Address) {
                    mfpAddress = (Inet4Address) addr;
                } else if (mfpV6Address == null && addr instanceof Inet6Address) {
                    mfpV6Address = (Inet6Address) addr;
                }
                if (mfpAddress != null && mfpV6Address != null) {
                    break;
                }
            }
        }
        // With isGetP2PIP true, this list holds IPv4 addresses from interfaces whose names contain
        // "p2p"; otherwise it holds addresses of the Wi-Fi interface.
        List<InetAddress> hosts = getWifiInetAddressListBySystemProperty(isGetP2PIP);
        if (hosts != null && hosts.size() > 0) {
            Inet4Address ownV4Address = null;
            for (InetAddress addr : hosts) {
                if (addr instanceof Inet4Address) {
                    ownV4Address = (Inet4Address) addr;
                } else if (ownAddress == null && addr instanceof Inet6Address) {
                    // Here ownAddress briefly holds the first IPv6 address, only as a signal to
                    // stop the scan. It is overwritten with the IPv4 result right after the loop.
                    ownAddress = addr;
                }
                if (ownV4Address != null && ownAddress != null) {
                    break;
                }
            }
            // The result is always IPv4 or null. When no host address is found, ownAddress keeps
            // its initial null.
            ownAddress = ownV4Address;
        }
        ret.setOwnAddress(ownAddress);
        ret.setMfpAddress(mfpAddress);

        return ret;
    }

    /**
     * Wi-FiアドレスのIPアドレスをリストで取得
     *
     * @return Wi-FiアドレスのIPアドレス、取得できなかった場合 null
     */
    public static List<InetAddress> getWifiInetAddressList() {
        // Regular Wi-Fi interface only. The result is null when the interface name cannot be found
        // or enumeration fails, and an empty list when the interface has no usable addresses.
        return getWifiInetAddressListBySystemProperty(false);
    }

    /**
     * WifiInfo より、Mac アドレスに該当する Wi-FiアドレスのIPアドレスを返却します。
     */
    public static InetAddress getWifiInetAddressByMacAddress() {
        // First entry of the MAC-matched list, or null when the list is null or empty.
        List<InetAddress> list = getWifiInetAddressListByMacAddress();
        if (list != null && list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    /**
     * WifiInfo より、Mac アドレスに該当する Wi-FiアドレスのIPアドレスをリストで返却します。
     */
    public static List<InetAddress> getWifiInetAddressListByMacAddress() {
        // Parses the colon-separated MAC text from WifiInfo into bytes and collects the
        // non-loopback addresses of every interface with that hardware address. IPv4 and IPv6 are
        // both included. The result is null when there is no connection info or enumeration fails.
        WifiManager wifiManager = (WifiManager) SDMApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectInfo = wifiManager.getConnectionInfo();
        if (connectInfo == null) {
            return null;
        }
        String macAdr = connectInfo.getMacAddress();
        String[] splitMacAdr = macAdr.split(":");
        byte[] splitMacAdrByte = new byte[splitMacAdr.length];
        for (int i = 0; i < splitMacAdr.length; i++) {
            // Each pair of hex digits becomes a byte; the cast keeps values above 0x7F as negative
            // bytes so they compare equal to getHardwareAddress output.
            splitMacAdrByte[i] = (byte) Integer.parseInt(splitMacAdr[i], 16);
        }

        List<InetAddress> addressList = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();

                // Interfaces without a hardware address return null, and Arrays.equals(null,
                // nonNull) is false, so those interfaces are skipped.
                if (Arrays.equals(networkInterface.getHardwareAddress(), splitMacAdrByte)) {
                    for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                        InetAddress inetAddress = interfaceAddress.getAddress();
                        // ループバックアドレスの場合は処理しない
                        if (!inetAddress.isLoopbackAddress()) {
                            // IPv4/IPv6 問わずに IPアドレスを返却する
                            addressList.add(inetAddress);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // Returning null here, rather than an empty list, lets callers tell an enumeration
            // failure from "no addresses".
            return null;
        }

        return addressList;
    }

    /**
     * Wi-Fiインタフェースの先頭のIPアドレスを返却します。
     *
     * @return WifiアドレスのIPアドレス
     */
    public static InetAddress getWifiInetAddressBySystemProperty() {
        // First address of the Wi-Fi interface in enumeration order, which may be IPv6. The result
        // is null when the list is null or empty.
        List<InetAddress> list = getWifiInetAddressListBySystemProperty(false);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Wi-FiインタフェースのIPアドレスをリストで返却します。
     *
     * @param isGetP2PIP p2pのipアドレスを取得する場合はtrue
     * @return WifiアドレスのIPアドレス
     */
    public static List<InetAddress> getWifiInetAddressListBySystemProperty(boolean isGetP2PIP) {
        // Two paths. In P2P mode it collects IPv4 addresses from every interface whose name
        // contains "p2p". Otherwise it finds the Wi-Fi interface name, from a network callback on
        // Android 12 and later or from the "wifi.interface" system property before that, and
        // returns all non-loopback addresses of that interface.
        final String[] interfaceName = {null};
        final int[] wifiType = {-1};

        if (isGetP2PIP) {
            LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty isGetP2PIP : true");
            LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty product: " + Build.PRODUCT);
            LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty model: " + Build.MODEL);
            LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty brand: " + Build.BRAND);
            LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty manufacturer: " + Build.MANUFACTURER);
            List<InetAddress> addressList2 = new ArrayList<>();
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface networkInterface = en.nextElement();
                    LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty networkInterface Name :" + networkInterface.getName());
                    // The match is a substring test, so any interface with "p2p" anywhere in its
                    // name contributes addresses.
                    if (networkInterface.getName().contains("p2p")) {
                        List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                        LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty interfaceAddresses size :" + interfaceAddresses.size());
                        for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                            InetAddress inetAddress = interfaceAddress.getAddress();
                            LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty address isLoopbackAddress:" + inetAddress.isLoopbackAddress());
                            if (!inetAddress.isLoopbackAddress()) {
                                LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty address isLoopbackAddress is false, address add to the list");
                                // Only IPv4 addresses are kept on this path, unlike the regular
                                // path below, which keeps IPv6 too.
                                if (inetAddress instanceof Inet4Address) {
                                    addressList2.add(inetAddress);
                                    LogUtil.d(TAG, "getWifiInetAddressListBySystemProperty, address add to the list");
                                }
                            }
                        }
                    }
                }
                LogUtil.e(TAG, "getWifiInetAddressListBySystemProperty address return list:" + addressList2.size());

                return addressList2;
            } catch (SocketException e) {
                LogUtil.e(TAG, "getWifiInetAddressListBySystemProperty address SocketException:" + e.getMessage());
                LogUtil.e(TAG, "getWifiInetAddressListBySystemProperty address return null");
                return null;
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                ConnectivityManager connectivityManager = (ConnectivityManager) SDMApplication.getContext()
                        .getApplicationContext()
                        .getSystemService(ConnectivityManager.class);
                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@androidx.annotation.NonNull Network network) {
                    }
                    @Override
                    public void onCapabilitiesChanged(@androidx.annotation.NonNull Network network,
                                                      @androidx.annotation.NonNull NetworkCapabilities networkCapabilities) {
                        if (networkCapabilities != null && networkCapabilities.getTransportInfo() instanceof WifiInfo) {
                            WifiInfo info = (WifiInfo) networkCapabilities.getTransportInfo();
                            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                            int ourAppWiFiType = isOurAppWiFi(info);
                            if (linkProperties != null) {
                                // wifiType records the class of the last network reported with
                                // link properties. The unregister after the loop reads it.
                                wifiType[0] = ourAppWiFiType;
                                if (ourAppWiFiType == WIFI_TYPE.OUR_APP_WIFI.ordinal()) {
                                    // For the app's own network the interface name is final, so
                                    // the callback unregisters itself just as in
                                    // getWifiInetAddress.
                                    interfaceName[0] = linkProperties.getInterfaceName();
                                    try {
                                        connectivityManager.unregisterNetworkCallback(this);
                                    }catch (Exception e) {
                                        LogUtil.e(TAG, "getWifiInetAddressListBySystemProperty, onCapabilitiesChanged, unregisterNetworkCallback, e:"+e.getMessage());
                                    }
                                    Log.d("getWifiInetAddressListBySystemProperty", "onCapabilitiesChanged,OUR_APP_WIFI, interfaceName:" + interfaceName[0]);
                                } else if (ourAppWiFiType == WIFI_TYPE.DEFAULT_WIFI.ordinal()) {
                                    // A default Wi-Fi interface name also ends the polling loop,
                                    // but the callback stays registered until the unregister after
                                    // the loop.
                                    interfaceName[0] = linkProperties.getInterfaceName();
                                    Log.d("getWifiInetAddressListBySystemProperty", "onCapabilitiesChanged,DEFAULT_WIFI, interfaceName:" + interfaceName[0]);
                                }
                                Log.d("getWifiInetAddressListBySystemProperty", "onCapabilitiesChanged,OUR_APP_WIFI, interfaceName:" + interfaceName[0]);
                            }
                        }
                    }

                };
                try {
                    connectivityManager.requestNetwork(networkRequest, networkCallback);
                    connectivityManager.registerNetworkCallback(networkRequest,networkCallback);
                } catch (Exception e) {
                    LogUtil.e(TAG, "getWifiInetAddressListBySystemProperty, requestNetwork, e:"+e.getMessage());
                }
                int i = WIFI_CONNECTION_INFO_REQUEST_TIMEOUT;
                // Same 21-step, 250 ms polling as getWifiInetAddress; an interrupt ends it early,
                // leaving the name null if nothing has arrived yet.
                while(interfaceName[0] == null && i>=0) {
                    try {
                        Thread.sleep(WIFI_CONNECTION_INFO_REQUEST_WAIT_INTERVAL);
                        i = i-WIFI_CONNECTION_INFO_REQUEST_WAIT_INTERVAL;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // This brace-less if governs the following try; the callback is unregistered only
                // when it has not already unregistered itself.
                if (wifiType[0]!= WIFI_TYPE.OUR_APP_WIFI.ordinal())
                    try {
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "getWifiInetAddressListBySystemProperty, unregisterNetworkCallback, e:"+e.getMessage());
                    }
            } else {
                Class<?> c = null;

                try {
                    // SystemProperties is a hidden platform class, so it is reached through
                    // reflection. If it is absent, the method returns null.
                    c = Class.forName("android.os.SystemProperties");
                } catch (ClassNotFoundException e) {
                }

                if (c == null) {
                    return null;
                }

                try {
                    Method get = c.getMethod("get", String.class, String.class);
                    // The second argument is the default returned when the property is unset, so
                    // "wlan0" is used then. Reflection failures are swallowed and leave the name
                    // null.
                    interfaceName[0] = (String) get.invoke(null, "wifi.interface", "wlan0");
                } catch (NoSuchMethodException e) {
                } catch (InvocationTargetException e) {
                } catch (IllegalAccessException e) {
                }
            }

            // A missing or empty interface name gives null rather than an empty list.
            if (interfaceName[0] == null || interfaceName[0].length() == 0) {
                return null;
            }

            List<InetAddress> addressList = new ArrayList<>();
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface networkInterface = en.nextElement();
                    // Exact name match. If no interface has this name, the method returns an empty
                    // list.
                    if (interfaceName[0].equals(networkInterface.getName())) {
                        List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                        for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                            InetAddress inetAddress = interfaceAddress.getAddress();
                            if (!inetAddress.isLoopbackAddress()) {
                                addressList.add(inetAddress);
                            }
                        }
                    }
                }

                return addressList;
            } catch (SocketException e) {
                return null;
            }
        }
    }

    /**
     * Wi-Fi 接続時に BroadcastAddress を返却します。
     *
     * @return BroadCast アドレス情報
     */
    public static BroadcastInfo getBroadcastInfo() {
        // Finds the interface that owns the Wi-Fi IPv4 address and reports its IPv4 broadcast
        // address and whether it also has an IPv6 address. The result is null when there is no
        // Wi-Fi address, no interface owns it, or enumeration fails. It inherits the blocking wait
        // of getWifiInetAddress.
        InetAddress addr = getWifiInetAddress();
        if (addr == null) {
            return null;
        }
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();

                boolean isFound = false;
                // First pass only checks ownership: InetAddress.equals compares the raw address
                // bytes against each interface address.
                for (InterfaceAddress ia : interfaceAddresses) {
                    if (addr.equals(ia.getAddress())) {
                        isFound = true;
                        break;
                    }
                }

                if (isFound) {
                    BroadcastInfo resultBroadcastInfo = new BroadcastInfo();
                    // Second pass over the owning interface: each IPv4 entry overwrites the
                    // broadcast value, so the last one wins, and any IPv6 entry sets the flag.
                    for (InterfaceAddress ia : interfaceAddresses) {
                        // ループバックアドレスの場合は処理しない
                        if (ia.getAddress().isLoopbackAddress()) {
                            continue;
                        }

                        if (ia.getAddress() instanceof Inet4Address) {
                            resultBroadcastInfo.setBroadcastAddress(ia.getBroadcast());
                            continue;
                        }
                        // Ipv6アドレスを保持
                        if (ia.getAddress() instanceof Inet6Address) {
                            resultBroadcastInfo.setExistsIPv6(true);
                        }
                    }
                    return resultBroadcastInfo;
                }
            }
        } catch (SocketException e) {
        }

        return null;
    }

    // 別スレッドでSSIDを取得し、UIスレッドでコールバックに通知する
    public static void getSsid(final WifiManager wifiManager, final Activity activity, final WiFiSSIDCallback wiFiSSIDCallback) {

        // Runs the blocking SSID lookup on a new thread and posts the result to the activity's UI
        // thread, so the callback always runs on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String ssid = getSsid(wifiManager);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wiFiSSIDCallback.upateSSID(ssid);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the SSID or an empty string. The gates run first: Wi-Fi must be enabled, the fine
     * location permission granted, and on Android 9 and later location services switched on. Then
     * it reads the SSID from a network callback on Android 12 and later, or from the connection
     * info before that, and falls back to NetworkInfo extra info when the system hides the name.
     * Before Android 10 the name must also match a saved network. Any exception is printed and
     * gives an empty string.
     */
    public static String getSsid(WifiManager wifiManager) {
        try {
            //wifiが無効なら空を返す
            if(!wifiManager.isWifiEnabled()) {
                return "";
            }
            //位置情報の権限が無い、または位置情報サービスが利用不可ならSSIDは空を返す
            if(SDMApplication.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                return "";
            }
            LocationManager locationManager = (LocationManager) SDMApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Without location enabled the system hides the SSID, so the method returns early
            // instead of polling for a value it cannot read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (locationManager == null || !locationManager.isLocationEnabled())) {
                return "";
            }

            String ssid = "";
            int wifiState = wifiManager.getWifiState();
            // Set from the first Wi-Fi network: true unless that network is still obtaining an IP
            // address. Only the pre-Android-12 branch reads it.
            boolean existWifiNoIpAddress = false;
            ConnectivityManager connManager = (ConnectivityManager) SDMApplication.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // 最初に見つかったWi-Fiネットワークの状態で判定する
            for (Network network : connManager.getAllNetworks()) {
                NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    existWifiNoIpAddress = !connManager.getNetworkInfo(network).getDetailedState().name().equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.name());
                    break;
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String[] ssidHolder = {null};
                int[] wifiType = {-1};
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();
                ConnectivityManager connectivityManager = (ConnectivityManager) SDMApplication.getContext()
                        .getApplicationContext()
                        .getSystemService(ConnectivityManager.class);
                // FLAG_INCLUDE_LOCATION_INFO makes the WifiInfo passed to the callback carry the
                // real SSID instead of a redacted one.
                ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(
                        ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                    @Override
                    public void onAvailable(@androidx.annotation.NonNull Network network) {
                    }
                    @Override
                    public void onCapabilitiesChanged(@androidx.annotation.NonNull Network network,
                                                      @androidx.annotation.NonNull NetworkCapabilities networkCapabilities) {
                        if (networkCapabilities != null && networkCapabilities.getTransportInfo() instanceof WifiInfo) {
                            WifiInfo info = (WifiInfo) networkCapabilities.getTransportInfo();
                            int ourAppWiFiType = isOurAppWiFi(info);
                            // The SSID is recorded for the app's own network and for a default
                            // network; an OTHER_WIFI network leaves ssidHolder null, so polling
                            // continues.
                            wifiType[0] = ourAppWiFiType;
                            if (ourAppWiFiType == WIFI_TYPE.OUR_APP_WIFI.ordinal()) {
                                // getSSID returns the name as the platform formats it, with
                                // surrounding double quotes for UTF-8 names. The quotes are kept
                                // in the returned value.
                                ssidHolder[0] = info.getSSID();
                                try {
                                    connectivityManager.unregisterNetworkCallback(this);
                                }catch (Exception e) {
                                    LogUtil.e(TAG, "getSsid, onCapabilitiesChanged, unregisterNetworkCallback, e:"+e.getMessage());
                                }
                            } else if (ourAppWiFiType == WIFI_TYPE.DEFAULT_WIFI.ordinal()) {
                                ssidHolder[0] = info.getSSID();
                            }
                        }
                    }

                };
                try {
                    connectivityManager.requestNetwork(networkRequest, networkCallback);
                    connectivityManager.registerNetworkCallback(networkRequest,networkCallback);
                } catch (Exception e) {
                    LogUtil.e(TAG, "getSsid, requestNetwork, e:"+e.getMessage());
                }
                int i = WIFI_CONNECTION_INFO_REQUEST_TIMEOUT;
                while(ssidHolder[0] == null && i>=0) {
                    try {
                        Thread.sleep(WIFI_CONNECTION_INFO_REQUEST_WAIT_INTERVAL);
                        i = i-WIFI_CONNECTION_INFO_REQUEST_WAIT_INTERVAL;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // After the wait, an unset holder becomes an empty string, so the fallback checks
                // below see "" rather than null.
                ssid = ssidHolder[0]==null?"":ssidHolder[0];

                // Brace-less if: the callback is unregistered here only when it did not unregister
                // itself for OUR_APP_WIFI.
                if (wifiType[0]!= WIFI_TYPE.OUR_APP_WIFI.ordinal())
                try {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    LogUtil.e(TAG, "getSsid, unregisterNetworkCallback, e:"+e.getMessage());
                }

            } else {
                // Wi-Fiステートでチェック
                final WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null && existWifiNoIpAddress) {
                    // Before Android 12, the SSID is read only while the first Wi-Fi network is
                    // past the IP-assignment stage.
                    ssid = info.getSSID();
                }
            }
            // SSIDが取得できない場合はネットワーク情報から取得する
            if("<unknown ssid>".equals(ssid) || "0x".equals(ssid)){
                // When the platform reports "<unknown ssid>" or "0x", the SSID is taken from the
                // first Wi-Fi network's NetworkInfo extra info; it is empty if that network is
                // still obtaining an address.
                for (Network network : connManager.getAllNetworks()) {
                    NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        if (!connManager.getNetworkInfo(network).getDetailedState().name().equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.name())) {
                            ssid = connManager.getNetworkInfo(network).getExtraInfo();
                        } else {
                            ssid = "";
                        }
                        break;
                    }
                }
            }

            if ("<unknown ssid>".equals(ssid) || "0x".equals(ssid)) {
                return "";
            }

            // From Android 10 on, the SSID is returned without checking it against saved
            // configurations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //Android10以降の場合、保存済みネットワークとの照合は行わない
                return ssid;
            } else {
                // Before Android 10, the SSID must match a saved configuration after all double
                // quotes are stripped from both sides. For example, "\"Office\"" matches a saved
                // "Office". The returned value keeps its original quotes.
                final List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();
                if (wifiConfigList != null && wifiConfigList.size() > 0) {//端末にSSID情報ある場合
                    boolean isExistsSSID = false;
                    String ssidName = ssid.replace("\"", "");
                    for (WifiConfiguration config : wifiConfigList) {
                        if (ssidName.equals(config.SSID.replace("\"", ""))) {
                            isExistsSSID = true;
                            break;
                        }
                    }
                    if (!isExistsSSID) {
                        return "";
                    }
                } else {//端末にSSID情報無い
                    return "";
                }
                return ssid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Wi-Fiが有効(有効化中を含む)か判定する
     */
    public static boolean checkConnectWifi(WifiManager wifiManager) {
        // Treats ENABLING as connected as well as ENABLED. It does not look at IP assignment;
        // checkWifiConnect below does.
        boolean isConn = false;
        int wifiState = wifiManager.getWifiState();
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_ENABLED:
                isConn = true;
                break;

            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
                isConn = false;
                break;

            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
                isConn = false;
                break;
        }

        return isConn;
    }

    /**
     * Wifi接続判定
     */
    public static boolean checkWifiConnect(WifiManager wifiManager) {
        // True only when Wi-Fi is fully ENABLED and the first Wi-Fi network found is not still
        // obtaining an IP address. With no Wi-Fi network present, ipAddressState stays false and
        // the result is false.
        boolean wifiState = false;
        boolean ipAddressState = false;
        int wifis = wifiManager.getWifiState();
        switch (wifis) {
            case WifiManager.WIFI_STATE_ENABLED:
                wifiState = true;
                break;
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_DISABLING:
            case WifiManager.WIFI_STATE_DISABLED:
            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
                break;
        }
        ConnectivityManager connManager = (ConnectivityManager) SDMApplication.getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // 最初に見つかったWi-Fiネットワークの状態で判定する
        for (Network network : connManager.getAllNetworks()) {
            NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
            if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                ipAddressState = !connManager.getNetworkInfo(network).getDetailedState().name().equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.name());
                break;
            }
        }

        if (wifiState && ipAddressState) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 展開用フォルダを作成するメソッド
     *
     * @param zipPath zipPath
     * @param rootInt rootInt
     * @return 作成したフォルダのパス
     */
    public static String createFolder(String zipPath, String rootInt) throws IOException {
        // Makes rootInt, then a subfolder named "<time>-<base>-<ext>" inside it, and returns the
        // subfolder's absolute path. The time is the source file's last-modified milliseconds, or
        // the current time if the file is missing. For "/d/scan.pdf" modified at 12345 the folder
        // is "12345-scan-pdf". The file name must contain a dot, or substring throws.
        String resultPath = "";

        Date now = new Date();
        File zipFile = new File(zipPath);
        long createtime = now.getTime();

        if (zipFile.exists()) {
            createtime = zipFile.lastModified();
        }

        String zipFileName = zipPath.substring(zipPath.lastIndexOf("/") + 1);
        String folderName = Long.toString(createtime) + "-" + zipFileName.substring(0, zipFileName.lastIndexOf("."))
                + "-" + zipFileName.substring(zipFileName.lastIndexOf(".") + 1);
        String convInt = "";

        // A separator is inserted only when rootInt lacks a trailing "/", so "/a" and "/a/" give
        // the same folder.
        if (!rootInt.endsWith("/")) {
            convInt = File.separator;
        }

        File DirScanData = new File(rootInt);
        FileControl.makeDir(DirScanData);
        File DirTempZip = new File(rootInt + convInt + folderName);
        FileControl.makeDir(DirTempZip);
        resultPath = DirTempZip.getAbsolutePath();

        return resultPath;
    }

    /**
     * 画像ファイルを展開して一時保存するメソッド
     * @param zipPath 元ファイルパス
     * @param filePaths 保存先ファイルパス
     * @param isAdd 単一ファイル追加判定用 true：単ファイル追加 false：それ以外
     * @param isMoveFiles ファイル移動判定用 true:ファイル移動
     */
    public static int createTempPictureGroup(String zipPath, ArrayList<String> filePaths, boolean isAdd,
                                             boolean isMoveFiles, String rootInt, Context context, boolean isCreateFolder, boolean f20CharConverteForUnZipPiture)
            throws IOException, ForceCloseException {

        // Copies or moves a picture into a working folder, converts it to JPEG pages with
        // ConvertJpeg, scales those down, builds an HTML page with CreateHtml, and saves cache
        // properties. Scaled image paths and then the HTML path are appended to the caller's
        // filePaths list, which is not cleared first. The return value is CreateHtml's result.
        int result = 0;

        // ファイル名の長さを調整した重複しないパスを使用する
        String uniquePath = zipPath;
        // The length-limited unique name is only computed when the flag is set, the file exists
        // and a single file is being added. It affects only the names of the destination and
        // folder; the copy still reads from zipPath.
        if (f20CharConverteForUnZipPiture && new File(zipPath).exists() && isAdd) {
            uniquePath = Common.getUniqueFilePath200(zipPath);
        }

        String rootIntDir = rootInt;

        // With isCreateFolder a fresh timestamped subfolder is used; otherwise rootInt itself is
        // emptied and reused, so any earlier contents are removed.
        if (isCreateFolder) {
            rootIntDir = createFolder(uniquePath, rootInt);
        } else {

            File DirTempZip = new File(rootInt);
            FileControl.emptyDirectory(DirTempZip);
        }

        String zipFileName = "";
        String destination = "";

        // zipFileName holds the lower-cased extension, for example "heic" for ".../IMG.HEIC". With
        // no dot in the path it holds the whole lower-cased path.
        zipFileName = uniquePath.substring(uniquePath.lastIndexOf(".") + 1).toLowerCase();
        String scanFileName = new File(uniquePath).getName();
        String printFileName = scanFileName.lastIndexOf(".") > 0 ? scanFileName.substring(0, scanFileName.lastIndexOf(".")) : scanFileName;

        // HEIC/HEIFはJPEGとして保存する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (zipFileName.equalsIgnoreCase("HEIC") || zipFileName.equalsIgnoreCase("HEIF"))) {
            // On Android 9 and later, HEIC and HEIF sources are copied under the base name with a
            // ".jpeg" extension, so "IMG.HEIC" becomes "IMG.jpeg" in the working folder.
            destination = rootIntDir + "/" + printFileName + ".jpeg";
        } else {
            destination = rootIntDir + "/" + uniquePath.substring(uniquePath.lastIndexOf("/") + 1);
        }
        // Moving deletes the source after copying; copying leaves it in place.
        if (isMoveFiles) {
            FileControl.fileCopyAndDelete(new File(zipPath), destination);
        } else {
            FileControl.fileCopy(new File(zipPath), destination);

        }

        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<String> scalePaths = new ArrayList<String>();
        // ConvertJpeg fills paths with the converted images; its return code is passed on to
        // CreateHtml. The static forceClose flag is reset straight afterwards, so the next
        // conversion starts clear.
        int convertJpegRet = ConvertJpeg.convertJpeg(destination, paths);
        ConvertJpeg.forceClose = false;
        // Each converted image is re-encoded in place at a smaller size; scalePaths gets the same
        // paths, in order.
        scaleDownJpegFile(paths, scalePaths);
        for (int i = 0; i < scalePaths.size(); i++) {
            filePaths.add(scalePaths.get(i));
        }
        // The HTML file sits beside the destination with its extension replaced, so ".../IMG.jpeg"
        // gives ".../IMG.html".
        String htmlDestination = destination.substring(0, destination.lastIndexOf(".") + 1) + "html";

        result = CreateHtml.createHtmlFile(rootIntDir, htmlDestination, false, filePaths, convertJpegRet, context, zipFileName);

        CacheProperties properties = new CacheProperties(rootIntDir);
        // -7: 暗号化されたファイル
        if (result == -7) {
            // A CreateHtml result of -7 marks the file as encrypted in the cache properties.
            properties.setIsEncrypted(true);
        }
        // The stored timestamp is the copied destination file's last-modified time, saved together
        // with the cache-version flag.
        properties.setLastModified(new File(destination).lastModified());
        properties.setV2_2_0CacheCreated(true);
        properties.save();
        // The HTML path is appended last, so after a call it is the final element of filePaths.
        filePaths.add(htmlDestination);

        return result;
    }

    /**
     * Redraws the image at filePath onto a square white canvas through addBorderToBitmap and
     * overwrites the same file as JPEG at quality 100. It always returns the same path. If scaling
     * fails, the file is left as it was. The file must decode, because a null bitmap would throw
     * inside addBorderToBitmap.
     */
    public static String rotateLandscapeImage(String filePath) {
        // 画像読み込み
        Bitmap src = BitmapFactory.decodeFile(filePath);

        //枠作画
        Bitmap rotateBmp = addBorderToBitmap(src, 0, 0, filePath);
        if (rotateBmp == null) {
            return filePath;
        }

        // 枠追加させたファイルをまた保存する。
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filePath);
            rotateBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    protected static Bitmap addBorderToBitmap(Bitmap bmpResource, int borderX, int borderY, String filePath) {


        // Canvas width is the source height, and its height is the source height plus twice
        // borderX. With the 0 passed by rotateLandscapeImage, a 1600x1000 source gives a 1000x1000
        // canvas.
        Bitmap bmpDestination = Bitmap.createBitmap(bmpResource.getHeight(), bmpResource.getHeight() + (borderX * 2), Bitmap.Config.ARGB_8888);


        Canvas cav = new Canvas(bmpDestination);

        cav.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        //枠の色を設定
        paint.setColor(Color.YELLOW);
        paint.setAntiAlias(true);

        // Draw area inset by 1/20 of the width on each side and by 1/5 of the height on top and
        // bottom. On a 1000x1000 canvas that is (50,200)-(950,800), so the image is stretched to
        // 900x600.
        Rect destinationRect = new Rect(cav.getWidth() / 20, cav.getHeight() / 5,
                cav.getWidth() - cav.getWidth() / 20, cav.getHeight() - cav.getHeight() / 5);

        Bitmap scaleBmp = null;
        try {
            // An OutOfMemoryError from scaling is caught, leaving scaleBmp null; the method then
            // returns null, and the source bitmap is not recycled on that path.
            scaleBmp = Bitmap.createScaledBitmap(bmpResource, destinationRect.width(), destinationRect.height(), true);
        } catch (OutOfMemoryError e) {
        }

        if (scaleBmp == null) {
            // 縮小できなければ元のファイルを変更しない
            return null;
        }
        cav.drawBitmap(scaleBmp, destinationRect.left, destinationRect.top, null);

        // The source bitmap is recycled only after it has been drawn, so callers must not use it
        // again after a non-null return.
        bmpResource.recycle();
        return bmpDestination;
    }

    /**
     * 縦の画像を回転させて横のBitmapを作成するメソッド
     *
     * @param filePath filePath
     */
    public static String rotatePortraitImage(String filePath) {


        // 画像読み込み
        Bitmap src = BitmapFactory.decodeFile(filePath);

        // 枠作画
        Bitmap rotateBmp = addBorderToBitmapPortrait(src, 0, 0, filePath);
        // A null result means scaling ran out of memory; the file is returned untouched.
        if (rotateBmp == null) {
            return filePath;
        }

        // 回転・枠追加させたファイルをまた保存する。
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filePath);
            rotateBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    protected static Bitmap addBorderToBitmapPortrait(Bitmap bmpResource, int borderX, int borderY, String filePath) {

        // Canvas is the source width wide and 1.5 times that tall, using integer division: a width
        // of 1000 gives 1000x1500.
        Bitmap bmpDestination = Bitmap.createBitmap(bmpResource.getWidth(), bmpResource.getWidth() * 3 / 2, Bitmap.Config.ARGB_8888);

        Canvas cav = new Canvas(bmpDestination);

        cav.drawColor(Color.WHITE);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        //枠の色を設定
        paint.setColor(Color.YELLOW);
        paint.setAntiAlias(true);

        // Draw area from (width/100, height/30) to (width, height - height/30). On 1000x1500 that
        // is (10,50)-(1000,1450), so the rotated image is scaled to 990x1400.
        Rect destinationRect = new Rect(cav.getWidth() / 100, cav.getHeight() / 30,
                cav.getWidth(), cav.getHeight() - cav.getHeight() / 30);

        Matrix m = new Matrix();
        m.setRotate(90.0f);
        // The source is rotated 90 degrees into a new bitmap before scaling; width and height swap
        // in the copy.
        Bitmap bitmap = Bitmap.createBitmap(bmpResource, 0, 0, bmpResource.getWidth(), bmpResource.getHeight(), m, true);

        Bitmap scaleBmp = null;

        try {
            scaleBmp = Bitmap.createScaledBitmap(bitmap, destinationRect.width(), destinationRect.height(), true);
        } catch (OutOfMemoryError e) {
        }
        if (scaleBmp == null) {
            // 縮小できなければ元のファイルを変更しない
            return null;
        }
        cav.drawBitmap(scaleBmp, destinationRect.left, destinationRect.top, null);

        bmpResource.recycle();
        return bmpDestination;
    }

    /**
     * ファイルパスを取得する
     *
     * @param contentURI Uri
     * @return str
     */
    public static String getRealPathFromURIPath(Uri contentURI, Activity activity) {

        // Resolves a content Uri to a file path through the MediaStore DATA column. A null cursor
        // or an empty result falls back to the Uri's own path. The finally block closes the cursor
        // on every return.
        Cursor cursor = activity.getContentResolver().query(contentURI, null, null, null, null);

        if (cursor == null) {
            return contentURI.getPath();
        } else {
            try {
                if (!cursor.moveToFirst()) {
                    return contentURI.getPath();
                }

                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * 重複しない200Byte以内のファイルパスを取得する
     */
    public static String getUniqueFilePath200(String srcFilePath) {
        // Checks for name clashes in the SD card home when that folder exists, otherwise in the
        // internal home.
        String targetDir = PathConstants.DIR_INNER_HOME;
        File sdDir = new File(PathConstants.DIR_SDCARD_HOME);
        if (sdDir.exists()) {
            targetDir = PathConstants.DIR_SDCARD_HOME;
        }
        return getUniqueFilePath200(srcFilePath, targetDir);
    }

    /**
     * Returns a path in the source file's own folder with a name of at most 200 UTF-8 bytes that
     * does not yet exist in targetDir. The name is truncated first, and on a clash "(1)", "(2)"
     * and so on are appended. If neither happens, srcFilePath is returned unchanged. The file name
     * must contain a dot, or substring throws.
     */
    public static String getUniqueFilePath200(String srcFilePath, String targetDir) {

        String result = srcFilePath;

        File srcFile = new File(srcFilePath);

        if (!targetDir.endsWith(File.separator)) {
            targetDir = targetDir + File.separator;
        }

        String fileLabel = srcFile.getName().substring(0, srcFile.getName().lastIndexOf('.'));
        String fileExt = srcFile.getName().substring(srcFile.getName().lastIndexOf('.'));

        // Only the label is shortened, so the extension survives. With a 4-byte ".pdf", the label
        // is cut to at most 196 bytes.
        if (lenUTF8B(fileLabel + fileExt) > 200) {
            fileLabel = subStringUTF8Count(200 - lenUTF8B(fileExt), fileLabel);
        }

        File targetFile = new File(targetDir + fileLabel + fileExt);

        // 既にファイルが存在する場合は 連番を付与する
        if (targetFile.exists()) {

            // 200Byteに収まるように編集
            if (lenUTF8B(fileLabel + fileExt) > 195) {
                // Trimming to 195 bytes leaves room for a suffix of up to five bytes, so names up
                // to "(999)" stay within 200 bytes.
                fileLabel = subStringUTF8Count(195 - lenUTF8B(fileExt), fileLabel);
            }

            int no = 1;
            // Counts up from 1 until a free name is found in targetDir. For "report.pdf" with
            // "report.pdf" and "report(1).pdf" present, the result ends in "report(2).pdf".
            while (true) {

                String noStr = "(" + no + ")";
                File newTargetFile = new File(targetDir + fileLabel + noStr + fileExt);

                if (!newTargetFile.exists()) {

                    // Existence is checked in targetDir, but the returned path keeps the source's
                    // parent folder with only the new file name.
                    result = srcFile.getParent() + File.separator + newTargetFile.getName();

                    break;
                }
                no++;
            }
        } else {
            // When no clash was found, the path changes only if truncation altered the name.
            if (!(fileLabel + fileExt).equals(srcFile.getName())) {
                result = srcFile.getParent() + File.separator + targetFile.getName();
            }
        }


        return result;
    }

    /**
     * For each path, reads only the bounds, asks ConvertJpeg for a sample size aimed at 1024x1024,
     * decodes at that size, and overwrites the file as JPEG at quality 80. Every path is added to
     * scalePaths whether or not decoding worked. An OutOfMemoryError leaves that file as it was.
     */
    private static void scaleDownJpegFile(ArrayList<String> paths, ArrayList<String> scalePaths) throws IOException {
        Bitmap bitmap;
        for (int i = 0; i < paths.size(); i++) {
            final String filePath = paths.get(i);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills in width and height without allocating pixels, so
            // calculateInSampleSize can pick a power-of-two reduction before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = ConvertJpeg.calculateInSampleSize(options, 1024, 1024);
            bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {

            }
            scalePaths.add(filePath);
            File file = new File(filePath);
            // The timestamp is read before the file is overwritten and restored afterwards, so
            // re-encoding leaves the last-modified time unchanged.
            long fileModified = file.lastModified();
            if (bitmap != null) {
                FileOutputStream fos = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
                bitmap.recycle();
                file.setLastModified(fileModified);
            }
        }
    }

    /**
     * 指定の文字数を超える部分を切り捨てます.
     *
     * @param lenCnt        指定の文字数
     * @param settingStr    加工元文字列
     * @return String   加工済み文字列 (null の場合は空文字)
     */
    public static String subStringLengthCount(int lenCnt, String settingStr) {
        // Truncates by UTF-16 char count: (3, "abcdef") gives "abc", a shorter string is returned
        // unchanged, and null gives an empty string.
        return (settingStr != null)
                ? (settingStr.length() > lenCnt) ? settingStr.substring(0, lenCnt) : settingStr
                : "";
    }

    /**
     * 引数は指定のバイトサイズになるように文字列の長さ分削除します.
     *
     * @param lenCnt        指定のサイズ
     * @param settingStr    加工元文字列
     * @return String   加工済み文字列
     */
    public static String subStringCount(int lenCnt, String settingStr) {
        // Truncates so the lenB width stays within lenCnt. Example: (5, "あいう") gives "あい", because
        // "あい" measures 4 and "あいう" measures 6. A string whose width is under lenCnt is returned
        // unchanged, and one exactly at lenCnt runs the loop to the end and stays whole.
        int strLen = settingStr.length();
        String convStr = settingStr;
        String subStr;
        if (lenB(settingStr) >= lenCnt) {
            for (int workLen = 0; workLen < strLen; workLen++) {
                subStr = settingStr.substring(0, workLen + 1);

                // The loop grows a prefix one char at a time and stops at the first prefix that
                // exceeds the limit, keeping the one before it.
                if (lenB(subStr) > lenCnt) {
                    convStr = settingStr.substring(0, workLen);
                    break;
                } else {
                    convStr = subStr;
                }
            }
        }

        return convStr;
    }

    /**
     * 引数は指定のUTF-8バイトサイズになるように文字列の長さ分削除します.
     *
     * @param lenCnt        指定のサイズ
     * @param settingStr    加工元文字列
     * @return String   加工済み文字列
     */

    private static String subStringUTF8Count(int lenCnt, String settingStr) {
        // Same prefix-growing truncation measured in UTF-8 bytes. Example: (4, "aあい") gives "aあ",
        // because "aあ" is 4 bytes and "aあい" is 7. Each step re-encodes the prefix, so the cost
        // grows with the square of the length.
        int strLen = settingStr.length();
        String convStr = settingStr;
        String subStr;
        if (lenUTF8B(settingStr) >= lenCnt) {
            for (int workLen = 0; workLen < strLen; workLen++) {
                subStr = settingStr.substring(0, workLen + 1);

                if (lenUTF8B(subStr) > lenCnt) {
                    convStr = settingStr.substring(0, workLen);
                    break;
                } else {
                    convStr = subStr;
                }
            }
        }

        return convStr;
    }

    /**
     * 指定の文字列のバイト数を返します
     *
     * @param settingStr    指定の文字列
     * @return int          バイト数
     */
    public static int lenB(String settingStr) {
        // Counts 1 for a char below 256 and 2 for any other, except half-width katakana, which
        // count 1. For "Aｱあ" the result is 1 + 1 + 2 = 4. A surrogate pair counts as two chars,
        // which gives 4.
        int len = 0;

        int settingStrLen = settingStr.length();
        for (int workLen = 0; workLen < settingStrLen; ) {
            char c = settingStr.charAt(workLen);

            String subStr = settingStr.substring(workLen, workLen + 1);
            // Each char is passed to includesHankakuKana on its own, so the EUC-JP test applies to
            // exactly one character.
            len += (c >= 256 && !includesHankakuKana(subStr)) ? 2 : 1;
            workLen += 1;
        }
        return len;
    }

    /**
     * 半角カナを含むか判定します
     *
     * @param str String
     * @return boolean  true=半角カナを含む
     *
     */

    public static boolean includesHankakuKana(String str) {
        // Encodes the text as EUC-JP, where each half-width katakana is written with the
        // single-shift byte 0x8E in front, and reports whether that byte appears. If the encoding
        // is unavailable, the method returns false.
        try {
            byte[] buf = str.getBytes("EUC_JP");
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == (byte) 0x8E) {
                    return true;
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return false;
    }

    /**
     * 指定の文字列のUTF-8でのバイト数を返します
     *
     * @param settingStr 指定の文字列
     * @return int  バイト数
     *
     */
    public static int lenUTF8B(String settingStr) {
        // Null and empty strings give 0. Otherwise the result is the UTF-8 byte count: "aあ" gives
        // 1 + 3 = 4.
        int len = 0;

        if (settingStr == null || settingStr.length() <= 0) {
            return 0;
        }

        try {
            len = settingStr.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
        }
        return len;
    }

    public static void initialFolder() throws IOException {
        // Only this first directory uses mkdirs. The rest use mkdir, which creates no parents, so
        // each needs its parent in place when reached. Any failed creation throws IOException, and
        // each directory is set to 700, the app's own, once it exists.
        File fileLocal = new File(PathConstants.DIR_LOCAL);

        if (!fileLocal.exists()) {
            if (!fileLocal.mkdirs()) {
                throw new IOException();
            }
        }
        // execRuntime waits for chmod but ignores its exit status, so a failed chmod does not
        // raise the IOException that a failed mkdir does.
        execRuntime(getChmodString(PathConstants.DIR_LOCAL));

        File filePackage = new File(PathConstants.DIR_PACKAGE);

        if (!filePackage.exists()) {
            if (!filePackage.mkdir()) {
                throw new IOException();
            }
        }
        execRuntime(getChmodString(PathConstants.DIR_PACKAGE));

        File fileFiles = new File(PathConstants.DIR_FILES);

        if (!fileFiles.exists()) {
            if (!fileFiles.mkdir()) {
                throw new IOException();
            }
        }
        execRuntime(getChmodString(PathConstants.DIR_FILES));

        File fileMacroData = new File(PathConstants.DIR_SCANDATA);

        if (!fileMacroData.exists()) {
            if (!fileMacroData.mkdir()) {
                throw new IOException();
            }
        }
        execRuntime(getChmodString(PathConstants.DIR_SCANDATA));

        File fileMacroDataInner = new File(PathConstants.DIR_SCANDATA_INNER);

        if (!fileMacroDataInner.exists()) {
            if (!fileMacroDataInner.mkdir()) {
                throw new IOException();
            }
        }
        execRuntime(getChmodString(PathConstants.DIR_SCANDATA_INNER));

        File fileMacroDataTemp = new File(PathConstants.DIR_SCANDATA_TEMP);

        if (!fileMacroDataTemp.exists()) {
            if (!fileMacroDataTemp.mkdir()) {
                throw new IOException();
            }
        }
        execRuntime(getChmodString(PathConstants.DIR_SCANDATA_TEMP));

        File fileInnerHome = new File(PathConstants.DIR_INNER_HOME);

        if (!fileInnerHome.exists()) {
            if (!fileInnerHome.mkdir()) {
                throw new IOException();
            }
        }
        execRuntime(getChmodString(PathConstants.DIR_INNER_HOME));

    }

    /**
     * The array form hands the path to the process as a single argument without a shell, so spaces
     * in the path need no quoting.
     */
    public static String[] getChmodString(String fileName) {
        final String[] chmodCommand = {CMD_CHMOD, CMD_CHMOD_700, fileName};
        return chmodCommand;
    }

    /**
     * ファイル名のエスケープを行う
     *
     * @param str File Name
     */
    public static String fileNameEscape(String str) {
        // Replaces every "#" with "%23": "a#b.pdf" becomes "a%23b.pdf". Other characters,
        // including an existing "%", are left as they are.
        String result = str;
        result = result.replaceAll("#", "%23");
        return result;
    }

    /**
     * ファイル名のエスケープ済みの部分 % 記号をエスケープ（%25）に変換する。
     *
     * @param str File Name
     */
    public static String fileNameEscapePercent(String str) {
        // Only already-escaped "%23" sequences gain a "25": "a%23b" becomes "a%2523b". Other "%"
        // signs are left as they are.
        String result = str;
        result = result.replaceAll("%23", "%2523");
        return result;
    }

    /**
     * ファイル名のエスケープを元に戻す
     *
     * @param str File Name
     */
    public static String fileNameDecode(String str) {
        // Reverses fileNameEscape by turning each "%23" back into "#". A "%2523" contains no "%23"
        // and stays as it is.
        String result = str;
        result = result.replaceAll("%23", "#");
        return result;
    }

    /**
     * Classifies by the text after the last dot, ignoring case: "a.b.PDF" gives PDF. A name
     * without dots is compared whole, so "pdf" alone also gives PDF. An empty string gives OTHER.
     * NON only results when split drops everything, as for "...".
     */
    public static FILE_TYPE checkFiletype(String lastPath) {
        FILE_TYPE fileType = FILE_TYPE.OTHER;
        String[] strlist = lastPath.split("\\.");
        if (strlist.length <= 0) {
            fileType = FILE_TYPE.NON;
        }
        if (strlist.length >= 1) {
            if (strlist[strlist.length - 1].equalsIgnoreCase("pdf")) {
                fileType = FILE_TYPE.PDF;
            }
            if (strlist[strlist.length - 1].equalsIgnoreCase("tif") || strlist[strlist.length - 1].equalsIgnoreCase("tiff")) {
                fileType = FILE_TYPE.TIFF;
            }
            if (strlist[strlist.length - 1].equalsIgnoreCase("jpg") || strlist[strlist.length - 1].equalsIgnoreCase("jpeg") ||
                    strlist[strlist.length - 1].equalsIgnoreCase("jpe")) {
                fileType = FILE_TYPE.JPEG;
            }
            if (strlist[strlist.length - 1].equalsIgnoreCase("png")) {
                fileType = FILE_TYPE.PNG;
            }
            if (strlist[strlist.length - 1].equalsIgnoreCase("docx")) {
                fileType = FILE_TYPE.WORD;
            }
            if (strlist[strlist.length - 1].equalsIgnoreCase("xlsx")) {
                fileType = FILE_TYPE.EXCEL;
            }
            if (strlist[strlist.length - 1].equalsIgnoreCase("pptx")) {
                fileType = FILE_TYPE.POWERPOINT;
            }
            if (strlist[strlist.length - 1].equalsIgnoreCase("heic")) {
                fileType = FILE_TYPE.HEIC;
            }
            if (strlist[strlist.length - 1].equalsIgnoreCase("heif")) {
                fileType = FILE_TYPE.HEIF;
            }
        }
        return fileType;
    }

    /**
     * ファイル拡張子判定
     *
     * @param lastPath ファイル名
     * @return MIMEタイプ
     */
    public static String checkPictureType(String lastPath) {
        String[] EXT_JPEG = {
                "jpeg",
                "jpg",
                "jpe"
        };
        String[] EXT_TIFF = {
                "tiff",
                "tif"
        };
        String[] EXT_PDF = {
                "pdf"
        };
        String[] EXT_PNG = {
                "png"
        };
        String[] EXT_DOCX = {
                "docx"
        };
        String[] EXT_XLSX = {
                "xlsx"
        };
        String[] EXT_PPTX = {
                "pptx"
        };
        // With no dot, lastIndexOf returns -1, so the whole string is treated as the extension.
        String ext = lastPath.substring(lastPath.lastIndexOf(".") + 1);

        String type = "";
        // The extension is lower-cased before each lookup, so "JPG" and "jpg" both map to
        // image/jpeg. Anything unmatched becomes application/octet-stream.
        if (Arrays.asList(EXT_JPEG).contains(ext.toLowerCase())) {
            type = "image/jpeg";
        } else if (Arrays.asList(EXT_TIFF).contains(ext.toLowerCase())) {
            type = "image/tiff";
        } else if (Arrays.asList(EXT_PDF).contains(ext.toLowerCase())) {
            type = "application/pdf";
        } else if (Arrays.asList(EXT_PNG).contains(ext.toLowerCase())) {
            type = "image/png";
        } else if (Arrays.asList(EXT_DOCX).contains(ext.toLowerCase())) {
            type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        } else if (Arrays.asList(EXT_XLSX).contains(ext.toLowerCase())) {
            type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if (Arrays.asList(EXT_PPTX).contains(ext.toLowerCase())) {
            type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else {
            type = "application/octet-stream";
        }
        return type;
    }

    /**
     * ファイル拡張子判定
     *
     * @param files
     *            処理対象
     * @return MIMEタイプ (混在する場合は "*&#47;*")
     */
    public static String checkPictureType(List<File> files) {
        String type = "*/*";
        for (File f : files) {
            String typeTmp = checkPictureType(f.getAbsolutePath());
            if ("*/*".equals(type)) {
                type = typeTmp;
            } else if (!type.equals(typeTmp)) {
                type = "*/*";
                break;
            }
        }
        return type;
    }

    /**
     * First scans the output of the "mount" command for the app's external files directory. If
     * that path is not found, it asks Environment whether the storage there is MEDIA_MOUNTED. IO
     * errors and interrupts leave the result false unless the scan already found the path.
     */
    public static boolean isExistsSDCard() {
        // マウントされているドライブにSDカードが含まれるかチェックする

        String sdcardDir = PathConstants.getExternalFileDir();

        BufferedReader br = null;
        boolean ret = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("mount");
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String info;
            // All output is read before waitFor, so the child process cannot stall on a full
            // output pipe while this thread waits for it to exit.
            while ((info = br.readLine()) != null) {
                if (info.contains(sdcardDir)) {
                    ret = true;
                }
            }
            process.waitFor();
            if (!ret) {
                String storageState = Environment.getExternalStorageState(new File(sdcardDir));
                ret = Environment.MEDIA_MOUNTED.equals(storageState);
            }
        } catch (IOException e) {

        } catch (InterruptedException e) {

        } finally {
            // Every stream is closed in finally, each in its own try, so a failure to close one
            // does not stop the others from closing.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {

                }
            }
            if (process != null) {
                try {
                    if (process.getOutputStream() != null)
                        process.getOutputStream().close();
                } catch (IOException e) {

                }
                try {
                    if (process.getInputStream() != null)
                        process.getInputStream().close();
                } catch (IOException e) {

                }
                try {
                    if (process.getErrorStream() != null)
                        process.getErrorStream().close();
                } catch (IOException e) {

                }
            }
        }
        return ret;
    }

    /**
     * Runs the command and waits for it to end. The exit status is not checked, and an interrupt
     * ends the wait silently. Only a failure to start the process raises IOException. Streams are
     * closed afterwards.
     */
    public static void execRuntime(String[] commands) throws IOException {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(commands);
            // プロセスの終了まで待つ
            process.waitFor();
        } catch (InterruptedException e) {
            //プロセスに例外発生した場合、処理は中断
        } finally {
            if (process != null) {
                try {
                    if (process.getOutputStream() != null)
                        process.getOutputStream().close();
                } catch (IOException e) {

                }
                try {
                    if (process.getInputStream() != null)
                        process.getInputStream().close();
                } catch (IOException e) {

                }
                try {
                    if (process.getErrorStream() != null)
                        process.getErrorStream().close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Decision order. When the scan data folder has entries: not converted gives UNCONVERTED, no
     * SD card gives NOSDCARD, a missing home folder gives NEEDCREATEFOLDER, and otherwise
     * CONVERTED. When the folder is empty or missing, the same card and folder checks end in
     * NONEEDCONVERT.
     */
    public static CONVERT_STATUS checkConvertStatus(SharedPreferences preferences) {
        File dirTarget = new File(PathConstants.DIR_SCANDATA);
        // File.list returns null when the folder does not exist, so a missing folder takes the
        // same branch as an empty one.
        if (dirTarget.list() != null && dirTarget.list().length > 0) {
            // 変換されているか?
            if (!preferences.getBoolean(Common.CONVERTED_TO_1_1, false)) {
                return CONVERT_STATUS.UNCONVERTED;
            }

            File defaultDirectory = new File(PathConstants.DIR_SDCARD_HOME);
            // sdcard
            if (!isExistsSDCard()) {
                return CONVERT_STATUS.NOSDCARD;
            }
            if (!defaultDirectory.exists()) {
                return CONVERT_STATUS.NEEDCREATEFOLDER;
            }

            return CONVERT_STATUS.CONVERTED;
        } else {
            //SDカード 有無の確認
            File defaultDirectory = new File(PathConstants.DIR_SDCARD_HOME);
            if (!isExistsSDCard()) {
                return CONVERT_STATUS.NOSDCARD;
            }
            if (!defaultDirectory.exists()) {
                return CONVERT_STATUS.NEEDCREATEFOLDER;
            }

            return CONVERT_STATUS.NONEEDCONVERT;
        }
    }

    /**
     * Looks up each id, disables clicks on every view found, and returns those views for
     * setClickableTrueDelay. Ids with no matching view are skipped, and a null array gives an
     * empty list.
     */
    public static List<View> getViewsAndSetClickableFalse(Activity activity, Integer[] viewIds) {
        List<View> viewList = new ArrayList<View>();
        View view = null;
        if (viewIds != null) {
            for (Integer viewId : viewIds) {
                view = activity.findViewById(viewId);
                if (view != null) {
                    view.setClickable(false);
                    viewList.add(view);
                }
            }
        }
        return viewList;
    }

    public static void setClickableTrueDelay(final List<View> views) {
        // new Handler() binds to the calling thread's Looper. The method must be called on a
        // thread that has one, usually the UI thread, where the views are then re-enabled.
        final Handler handler = new Handler();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // After about one second the views become clickable again, which blocks
                    // repeated taps in between. An interrupt cuts the delay short.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (View view : views) {
                            view.setClickable(true);
                        }
                    }
                });
            }
        }).start();
    }

    public static void setOnItemClickListenerDelay(final AdapterView<?> adapterView, final AdapterView.OnItemClickListener listener) {
        // Same one-second pattern: the listener is attached later on the caller's Looper thread,
        // so item clicks during that time do nothing.
        final Handler handler = new Handler();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapterView.setOnItemClickListener(listener);
                    }
                });
            }
        }).start();
    }

    public static void setEditTextEnabled(EditText editText, boolean enabled, InputMethodManager imm) {
        editText.setEnabled(enabled);
        editText.setFocusable(enabled);
        editText.setFocusableInTouchMode(enabled);
        // Enabling only restores focusability and does not open the keyboard; disabling also hides
        // any open soft keyboard for that field's window.
        if (enabled) {
            // 有効化のときは何もしない
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // システム上のユーザデータを保存する領域に保持可能なデータサイズを取得する,単位:byte
    public static long getUsableInnerDiskSize() {
        // Free bytes on the volume that holds the package folder, in the same unit as
        // ALERT_USABLEINNERDISKSIZE.
        return getUsableDiskSize(new File(PathConstants.DIR_PACKAGE));
    }

    // 指定したディレクトリに保持可能なディスクサイズを取得する,単位:byte
    private static long getUsableDiskSize(File dir) {
        StatFs stat = new StatFs(dir.getAbsolutePath());
        // Both factors are cast to long before multiplying so the product cannot overflow int. For
        // example, 4096-byte blocks times 25600 free blocks gives 104857600, exactly the alert
        // size.
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    /**
     * Counts case-insensitive matches of IMG_TAG, so "<img " and "<IMG " both count. A tag with no
     * space after "IMG", such as "<img>", is not counted.
     */
    public static int getImgTagCount(String text) {
        final Matcher matcher = Pattern.compile(IMG_TAG, Pattern.CASE_INSENSITIVE)
                .matcher(text);

        int count = 0;
        while (matcher.find()) {
            count++;
        }

        return count;
    }

    public static Bitmap getMutableBitmap(String filePath, BitmapFactory.Options option) {
        BitmapFactory.Options bmpFactoryOptions = option;
        // The option object is the caller's own, not a copy, so inMutable stays true in it after
        // the call.
        bmpFactoryOptions.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmpFactoryOptions);
        return bitmap;
    }

    /**
     * Bitmap を一時ファイル経由で mutable な Bitmap に変換する
     */

    private static Bitmap convertMutableBitmap(Bitmap bitmap) {

        // Copies the pixels into a memory-mapped temporary file, recycles the source, creates a
        // new bitmap with the same size and config, and loads the pixels back into it. The mapping
        // reserves four bytes per pixel, so a 100x50 bitmap maps 20000 bytes. On any exception the
        // result may be null.
        File tempFile = null;
        RandomAccessFile rFile = null;
        FileChannel fChannel = null;
        Bitmap mutableBitmap = null;
        // Convert bitmap to mutable bitmap by copying it
        try {
            tempFile = new File(PathConstants.BITMAP_FILEPATH, "tmp.tmp");
            if (!tempFile.getParentFile().exists()) {
                tempFile.getParentFile().mkdirs();
            }
            // create a RandomAccessFile with read and write permission
            rFile = new RandomAccessFile(tempFile, "rw");
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap.Config type = bitmap.getConfig();
            // getChannel() from file
            fChannel = rFile.getChannel();
            // create ByteBuffer from bitmap
            MappedByteBuffer byteBuffer = fChannel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * 4);

            // copy data to byteBuffer from bitmap
            bitmap.copyPixelsToBuffer(byteBuffer);
            // The source is recycled once its pixels are in the buffer, so callers must not use it
            // after this call.
            bitmap.recycle();
            // create a bitmap
            mutableBitmap = Bitmap.createBitmap(width, height, type);
            ((Buffer) byteBuffer).position(0);
            // load data from byteBuffer to bitmap
            mutableBitmap.copyPixelsFromBuffer(byteBuffer);
            fChannel.close();
            rFile.close();
            // Deletes the temporary file's parent folder, which is created here if missing.
            FileControl.delete(tempFile.getParentFile());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mutableBitmap;
    }

    /**
     * Returns the text form of the first IPv4 address that the name resolves to. If resolution
     * fails or yields only IPv6, the input is returned unchanged, so "::1" comes back as "::1".
     */
    public static String getIPv4Address(String an) {
        InetAddress[] allAddresses = null;
        try {
            allAddresses = InetAddress.getAllByName(an);

            for (InetAddress a : allAddresses) {
                if (a instanceof Inet4Address) {
                    return a.getHostAddress();
                }
            }

        } catch (UnknownHostException e) {
        }

        return an;
    }

    /**
     * Usable screen size in pixels. On Android 11 and later it is the window bounds minus
     * navigation-bar and display-cutout insets, so 1080x2400 bounds with a 126-pixel bottom inset
     * give 1080x2274. On older versions it tries getRealSize, then getRawWidth and getRawHeight,
     * then getWidth and getHeight, in that order.
     */
    public static Point GetHardwareSize(android.view.WindowManager wm) {
        Point hardwareSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            // getInsetsIgnoringVisibility counts the navigation bar even when it is hidden, so the
            // size does not change when the bar shows or hides.
            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()
                    | WindowInsets.Type.displayCutout());
            Rect rect = windowMetrics.getBounds();
            hardwareSize.x = rect.width() - (insets.right + insets.left);
            hardwareSize.y = rect.height() - (insets.top + insets.bottom);
        } else {
            final Display display = wm.getDefaultDisplay();
            try {
                // Reflection lets older devices report the full physical size; each failure drops
                // to the next fallback.
                Display.class.getMethod("getRealSize", Class.forName("android.graphics.Point")).invoke(display, hardwareSize);
            } catch (Exception e) {
                try {
                    Method getRawW = Display.class.getMethod("getRawWidth");
                    Method getRawH = Display.class.getMethod("getRawHeight");
                    hardwareSize.set((Integer) getRawW.invoke(display), (Integer) getRawH.invoke(display));
                } catch (Exception ex) {
                    hardwareSize.x = display.getWidth();
                    hardwareSize.y = display.getHeight();
                }
            }
        }
        return hardwareSize;
    }


    /**
     * アラートダイアログの横幅を設定
     */
    public static void setWidthOfAlertDialog(AlertDialog alertDialog) {
        // Widens the dialog window to its parent's width. The dialog must already have a window,
        // because getWindow is dereferenced without a check.
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        alertDialog.getWindow().setAttributes(params);
    }

    // バイト列と文字列の比較
    public static boolean equalsBytes(byte[] srcb, String str) {
        // The string is encoded with the platform default charset, which is UTF-8 on Android, and
        // compared byte for byte: the lengths must match and every byte must be equal.
        byte[] trgt = str.getBytes();

        if (srcb.length != trgt.length) {
            return false;
        }

        for (int i = 0; i < trgt.length; i++) {
            if (trgt[i] != srcb[i]) {
                return false;
            }
        }

        return true;
    }

    // バイト列が文字列で始まるか判定
    public static boolean startsWithBytes(byte[] srcb, String str) {
        // True when the first bytes equal the encoded string. An empty string always matches.
        byte[] trgt = str.getBytes();

        if (srcb.length < trgt.length) {
            return false;
        }

        for (int i = 0; i < trgt.length; i++) {
            if (trgt[i] != srcb[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares the encoded string with the tail of the array: for "scan.pdf" and ".pdf", bytes 4
     * to 7 are checked.
     */
    public static boolean endWithBytes(byte[] srcb, String str) {
        byte[] trgt = str.getBytes();

        if (srcb.length < trgt.length) {
            return false;
        }

        for (int i = 0; i < trgt.length; i++) {
            if (trgt[i] != srcb[srcb.length - trgt.length + i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Slides the encoded string over every offset from 0 to srcb.length minus its length. An empty
     * string returns true straight away.
     */
    public static boolean containsBytes(byte[] srcb, String str) {
        byte[] trgt = str.getBytes();

        if (srcb.length < trgt.length) {
            return false;
        }

        for (int offset = 0; offset < (srcb.length - trgt.length + 1); offset++) {
            int i = 0;
            for (i = 0; i < trgt.length; i++) {
                if (trgt[i] != srcb[offset + i]) {
                    // Setting i to -1 marks a mismatch, because a completed inner loop leaves i
                    // equal to the target length, which is never negative.
                    i = -1;
                    break;
                }
            }
            if (i > -1) {
                return true;
            }
        }

        return false;
    }



    // ファイル形式のアイコンを設定
    public static void setFileIcon(ImageView imgFileType, FILE_TYPE fType) {

        // Only JPEG, PDF, TIFF, PNG, WORD, EXCEL and POWERPOINT set an icon; any other type leaves
        // the image view as it was.
        if (fType == FILE_TYPE.JPEG) {
            imgFileType.setImageResource(R.drawable.jpg);

        } else if (fType == FILE_TYPE.PDF) {
            imgFileType.setImageResource(R.drawable.pdf);

        } else if (fType == FILE_TYPE.TIFF) {
            imgFileType.setImageResource(R.drawable.tiff);

        } else if (fType == FILE_TYPE.PNG) {
            imgFileType.setImageResource(R.drawable.png);

        } else if (fType == FILE_TYPE.WORD) {
            imgFileType.setImageResource(R.drawable.docx);

        } else if (fType == FILE_TYPE.EXCEL) {
            imgFileType.setImageResource(R.drawable.xlsx);

        } else if (fType == FILE_TYPE.POWERPOINT) {
            imgFileType.setImageResource(R.drawable.pptx);
        }
    }

    //***************************************
    // アラートダイアログ(setMessage("メッセージ"))
    //***************************************
    public static void showSimpleAlertDialog(String message, final Context context) {
        // Shows a message with a single OK button that only closes it. Back and touches outside
        // the dialog are both disabled, so OK is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        // OKボタンイベント
        builder.setPositiveButton(context.getString(R.string.ok_msg), new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Same dialog as the String overload, but the message is a string resource id.
     */
    public static void showSimpleAlertDialog(int message, final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        // OKボタンイベント
        builder.setPositiveButton(context.getString(R.string.ok_msg), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog = builder.show();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    public static void setOptionsMenuIconColorWhite(final Menu menu) {
    }

    /**
     * LayoutInflater を取得する
     *
     * @param activity activity
     * @return LayoutInflater
     */
    public static LayoutInflater getLayoutInflaterByVersion(Activity activity) {
        return LayoutInflater.from(activity);
    }

    /**
     * Builds a content Uri through FileProvider with the authority "<package>.File". That
     * authority must match a provider declared for the app, and the file must lie inside one of
     * its configured paths, or FileProvider throws IllegalArgumentException.
     */
    public static Uri getUriFromFile(Context context, File file) {
        return getUriForFile(context, file);
    }

    private static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".File", file);
    }

    /**
     * Sleeps for the given milliseconds; an interrupt just ends the sleep early, with no exception
     * passed on.
     */
    public static void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Migration is needed only when the app has been updated since it was first installed, the
     * migrated flag is still false, and the old SD card home folder exists. When the package
     * lookup fails, updateTime becomes 1 while installTime stays 0, so the remaining checks still
     * run.
     */
    public static boolean isMigrate(Context context, SharedPreferences preferences) {
        long installTime = 0;
        long updateTime = 0;
        try {
            installTime = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            updateTime = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            updateTime = 1;
        }

        // 一度も更新されていない場合は無視
        if (installTime != updateTime) {
            // 旧・物理パスが存在すれば移行が必要
            File oldSdcardHome = new File(PathConstants.OLD_DIR_SDCARD_HOME);

            if (!preferences.getBoolean(Common.IS_STORAGE_MIGRATED, false)
                    && oldSdcardHome.exists()) {
                return true;
            }
        }
        return false;
    }


    public boolean doubleByteRangeCheck(String value) {
        boolean resultFlag = false;
        try {
            int intVal = Integer.valueOf(value);
            // Accepts decimal integers from 0 to 65535 inclusive: "65535" is true, while "65536",
            // "-1", "abc" and null are all false. Unlike most helpers here, this is an instance
            // method.
            if (intVal >= 0 && intVal <= 65535) {
                resultFlag = true;
            } else {
                resultFlag = false;
            }
        } catch (Exception e) {
            resultFlag = false;
        }
        return resultFlag;
    }

    public boolean byteRangeCheck(String value) {
        boolean resultFlag = false;
        try {
            int intVal = Integer.valueOf(value);
            // Same check with the range 0 to 255: "255" is true and "256" is false.
            if (intVal >= 0 && intVal <= 255) {
                resultFlag = true;
            } else {
                resultFlag = false;
            }
        } catch (Exception e) {
            resultFlag = false;
        }
        return resultFlag;
    }


    // タイムゾーンの地域が US か判定する
    public static boolean isUSRegion() {
        // Looks up the region of the default ICU time zone id, so "America/New_York" gives "US"
        // and true.
        boolean result = false;
        String id = TimeZone.getDefault().getID();
        if (TimeZone.getRegion(id).equals("US")) {
            result = true;
        }
        return result;
    }

    public static boolean primaryDeviceTypeIsMFP(String primaryDeviceType) {
        boolean isMfp = false;
        if (primaryDeviceType != null) {
            // Only API 26 exactly uses the compact form; Android 8.1 and every other level compare
            // against the dashed form. A null argument gives false.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                // Android 8.0 の場合は表記が異なる
                if (primaryDeviceType.equals(Common.WIFI_DIRECT_PRIMARY_DEVICE_TYPE_AV_O)) {
                    isMfp = true;
                }
            } else if (primaryDeviceType.equals(Common.WIFI_DIRECT_PRIMARY_DEVICE_TYPE)) {
                isMfp = true;
            }
        }
        return isMfp;
    }

    public String trimingString(String srcstring) {
        return srcstring.replaceAll("^[ \u3000]*", "").replaceAll("[ \u3000]*$", "");
    }

    /**
     * Wi-Fi Direct が利用可能かどうかを判定します。
     *
     * @param context context
     * @return 利用可能の場合はtrue
     */
    public static boolean isWiFiDirectSupported(Context context) {

        // Wi-Fi Direct機能が利用可能か調べる
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            // The checks run in order: system feature, Wi-Fi service, hardware P2P support, P2P
            // service. The hardware check is skipped while Wi-Fi is off, so a device with Wi-Fi
            // disabled can pass without it.
            LogUtil.d("WiFiDirect", "Wi-Fi Direct is not supported by this device.");
            return false;
        }

        // Wi-Fi が利用可能かチェック。
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            LogUtil.d("WiFiDirect", "Cannot get Wi-Fi system service.");
            return false;
        }

        if (wifiManager.isWifiEnabled()) {
            // ハードウェアがWi-FiDirectに対応しているか確認する。Wi-Fi無効時は確認しない
            if (!wifiManager.isP2pSupported()) {
                LogUtil.d("WiFiDirect", "Wi-Fi Direct is not supported by the hardware.");
                return false;
            }
        }

        // WifiP2pManagerのインスタンスが取得可能かチェック。
        WifiP2pManager wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (wifiP2pManager == null) {
            LogUtil.d("WiFiDirect", "Cannot get Wi-Fi Direct system service.");
            return false;
        }

        return true;
    }

    // WifiInfo の内容から、本アプリが要求したWi-Fiかどうかを判定する
    public static int isOurAppWiFi(WifiInfo wifiInfo) {
        int ret = -1;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            String packageName = SDMApplication.getContext().getPackageName();
            String[] requestingPackageName = wifiInfo.toString().split("Requesting package name:");
            if (requestingPackageName.length>1)
            {
                // A prefix match on the text after the label. The trimmed value only needs to
                // start with this app's package name.
                if (requestingPackageName[1].trim().startsWith(packageName)) {
                    ret =  WIFI_TYPE.OUR_APP_WIFI.ordinal();
                } else if (requestingPackageName[1].trim().startsWith("<none>")) {
                    ret = WIFI_TYPE.DEFAULT_WIFI.ordinal();
                } else {
                    ret = WIFI_TYPE.OTHER_WIFI.ordinal();
                }
                return ret;
            }
        } else {
            String[] wifiArray = wifiInfo.toString().split(",");
            if (wifiArray.length > 1) {
                for(String wi: wifiArray) {
                    wi = wi.trim();
                    String ephemeralPartial = "Ephemeral";
                    // Each comma-separated field is trimmed; for "Ephemeral: true" the text after
                    // the colon parses to true. Boolean.parseBoolean gives false for anything
                    // other than "true" in any case.
                    if (wi.startsWith(ephemeralPartial)) {
                        String[] useWifi = wi.split(":");
                        if (useWifi.length > 1) {
                            boolean usedWifi = Boolean.parseBoolean(useWifi[1].trim());
                            return usedWifi?WIFI_TYPE.OUR_APP_WIFI.ordinal():WIFI_TYPE.DEFAULT_WIFI.ordinal();
                        }
                    }
                }
                // A string with comma-separated fields but no usable Ephemeral field counts as the
                // default network, as does one with no commas at all.
                return WIFI_TYPE.DEFAULT_WIFI.ordinal();
            }
        }
        ret =  WIFI_TYPE.DEFAULT_WIFI.ordinal();
        return ret;
    }
    /**
     * Hands the unregistering to a new thread so the caller does not wait on it. When the
     * application context is null, nothing runs.
     */
    public static void unRegisterWiFiConnection() {
        Context context = SDMApplication.getContext();
        if (context != null)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WiFiSpecifiManager.WiFiSpecifiManager(context).unregisterConManager();
                }
            }).start();
    }
}

/*
 * Holds SNMP constants: the port, a multicast address, OIDs to query, and the string values that
 * responses are compared against. Most OIDs are complete instance strings. OID_IPADDRESS is a
 * format with a %s placeholder, and OID_LANG_ ends with a dot so a suffix can be appended.
 * OID_NULL holds the text that marks an absent instance, so reply values are checked as strings.
 * The class has only static constants and no methods.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

/********************************************************
 * Constants for SNMP
 * 
 ********************************************************/
public class SDMSnmpConstants {

    /** SNMPポート */
    public static final int SNMP_PORT = 161;

    /**
     * The address is kept as a dotted string, so a caller must parse it into an address object
     * before using it with a socket on SNMP_PORT.
     */
    public static final String MUTICAST_IP = "224.0.0.1";

    /** 機種識別子OID */
    public static final String OID_SHARP_PRODUCTID = "1.3.6.1.2.1.1.2.0";

    /**
     * This is the expected start of the value returned for OID_SHARP_PRODUCTID. The trailing dot
     * means a startsWith check matches only whole arcs, and the rest of the value is left to
     * compare separately.
     */
    public static final String OID_SHARP_PRODUCTID_VALUE_PREFIX = "1.3.6.1.4.1.2385.3.1.";

    /** 機種名称OID */
    public static final String OID_MODELNAME = "1.3.6.1.2.1.1.1.0";

    /** SNMPエージェント名取得OID */
    public static final String OID_SYSTEMNAME = "1.3.6.1.2.1.1.5.0";

    /** SNMPエージェント設置場所取得OID */
    public static final String OID_PLACE = "1.3.6.1.2.1.1.6.0";

    /** MACアドレス取得OID */
    public static final String OID_MACADDRESS = "1.3.6.1.2.1.2.2.1.6.1";

    /** IPアドレス取得OID */
    public static final String OID_IPADDRESS = "1.3.6.1.2.1.4.20.1.1.%s";

    /** プリンタ言語一覧取得OID */
    public static final String OID_LANG_INDEX = "1.3.6.1.2.1.43.5.1.1.10.1";

    /** プリンタ言語一覧・プリンタ言語判定用OID */
    public static final String OID_LANG_ = "1.3.6.1.2.1.43.7.1.1.4.1.";

    /** プリンタ言語判定用の値 */
    public static final String OID_LANG_2001 = "2001";

    /**
     * These are further values in the same group as OID_LANG_2001. Each is kept as a String so it
     * can be compared directly with the text of an SNMP reply.
     */
    public static final String OID_LANG_2002 = "2002";

    public static final String OID_LANG_2003 = "2003";

    public static final String OID_LANG_2024 = "2024";

    public static final String OID_LANG_2025 = "2025";

    public static final String OID_LANG_2026 = "2026";

    public static final String OID_LANG_2251 = "2251";

    public static final String OID_LANG_2253 = "2253";

    public static final String OID_LANG_2255 = "2255";

    public static final String OID_LANG_2257 = "2257";

    /** OIDなしを表す文字列 */
    public static final String OID_NULL = "noSuchInstance";

    /** 多機能機判別用OID */
    public static final String OID_SHARP_MFP = "1.3.6.1.2.1.25.3.2.1.3.1";

    /** プリンタオプション取得OID */
    public static final String OID_PRINTEROPTIONS = "1.3.6.1.2.1.43.15.1.1.2";
    
    /** OID分類 PCL */
    public static final String OID_PRINTEROPTION_PCL_1 = "3";

    /** OID分類 PCL */
    public static final String OID_PRINTEROPTION_PCL_2 = "47";

    /** OID分類 PostScript */
    public static final String OID_PRINTEROPTION_PS_1 = "6";

    /** SHARP多機能機FTP ポート番号OID */
    public static final String OID_FTPPORT = "1.3.6.1.4.1.2385.2.1.3.2.1.3.10701.14.1";

    /** PrinterDescription */
    public static final String OID_PRINTERDESCRIPTION = "1.3.6.1.2.1.43.15.1.1.5";

    /** StapleOptionAPS系 */
    public static final String OID_STAPLEOPTIONS = "1.3.6.1.2.1.43.33.1.1.3";

    /**
     * These are values, not OIDs, to match against replies under OID_STAPLEOPTIONS. Like the other
     * code values here they are strings, so comparisons use equals rather than numeric order.
     */
    public static final String OID_STAPLEOPTION_STAPLETOPLEFT = "4";

    public static final String OID_STAPLEOPTION_STAPLETOPRIGHT = "6";

    public static final String OID_STAPLEOPTION_STAPLEDUAL = "10";

    public static final String OID_STAPLEOPTION_SADDLESTITCH = "8";

    /** StapleOptionAPS系 - ステープルレス */
    public static final String OID_STAPLELESSSTAPLEOPTIONS = "1.3.6.1.2.1.43.30.1.1.10";

    /** PunchOptionAPS */
    public static final String OID_PUNCHOPTION_2HOLES = "6";

    /** PunchOptionAPS */
    public static final String OID_PUNCHOPTION_3HOLES = "5";

    /** PunchOptionAPS */
    public static final String OID_PUNCHOPTION_4HOLES = "7";

    /** PunchOptionAPS */
    public static final String OID_PUNCHOPTION_4HOLESWIDE = "11";

    /** NUP機種一覧 */
    public static final String[] NUP_SUPPORT_MODELNUMBERS = {
        "154", "155", "156", "157", "158"
    };
    /**
     * Unlike the string codes above, this is an int, so comparing it with a value read from an
     * SNMP reply needs a conversion first.
     */
    public static final int TAURUS = 167;

}

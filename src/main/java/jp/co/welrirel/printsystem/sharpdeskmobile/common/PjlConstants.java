package jp.co.welrirel.printsystem.sharpdeskmobile.common;

/********************************************************
 * Constants for PJL Command
 * 
 ********************************************************/
public class PjlConstants {
    /** UEL header in PJL command */
    public static final String PJL_JOB = "%-12345X";

    /** Command to set Language */
    public static final String PJL_LANGUAGE = "@PJL ENTER LANGUAGE=%s\r\n";

    /** Parameter (JPEG) in PJL command for setting lang. */
    public static final String PJL_LANGUAGE_JPEG = "JPEG";

    /** Parameter (TIFF) in PJL command for setting lang. */
    public static final String PJL_LANGUAGE_TIFF = "TIFF";

    /** Parameter (PDF) in PJL command for setting lang. */
    public static final String PJL_LANGUAGE_PDF = "PDF";

    /** Parameter (SHARPAUTO) in PJL command for setting lang. */
    public static final String PJL_LANGUAGE_AUTO = "SHARPAUTO";

    /** JobName Set PJL Command */
    public static final String PJL_SET_JOBNAME = "@PJL SET JOBNAME=\"%s\"\r\n";

    /** JobName Set PJL Command */
    public static final String PJL_SET_JOBNAMEW = "@PJL SET JOBNAMEW=\"%s\"\r\n";
    
    /** Quantity Set PJL Command */
    public static final String PJL_SET_QTY = "@PJL SET QTY=%d\r\n";

    /** Color Mode Set PJL Command */
    public static final String PJL_SET_COLORMODE = "@PJL SET COLORMODE=%s\r\n";

    /** Paper Set PJL Command */
    public static final String PJL_SET_PAPER = "@PJL SET PAPER=%s\r\n";

    /** Resolution Set PJL Command */
    public static final String PJL_SET_RESOLUTION = "@PJL SET RESOLUTION=600\r\n";

    /** SpoolTime Set PJL Command */
    public static final String PJL_SET_SPOOLTIME = "@PJL SET SPOOLTIME=\"%s\"\r\n";

    /** PrintPage Set PJL Command */
    public static final String PJL_SET_PRINTPAGES = "@PJL SET PRINTPAGES=\"%s\"\r\n";
    
    /** PrintAgent Set PJL Command */
    public static final String PJL_SET_PRINTAGENT = "@PJL SET PRINTAGENT=\"Sharpdesk Mobile (Android) V%s\"\r\n";

    /** CMYK1B Set PJL Command */
    public static final String PJL_SET_RENDERMODEL_CMYK1B = "@PJL SET RENDERMODEL=CMYK1B\r\n";
    
    /** CMYK4B Set PJL Command */
    public static final String PJL_SET_RENDERMODEL_CMYK4B = "@PJL SET RENDERMODEL=CMYK4B\r\n";
    
    /** G1 Set PJL Command */
    public static final String PJL_SET_RENDERMODEL_G1 = "@PJL SET RENDERMODEL=G1\r\n";
    
    /** G4 Set PJL Command */
    public static final String PJL_SET_RENDERMODEL_G4 = "@PJL SET RENDERMODEL=G4\r\n";
    
    /** Acountname Set PJL Command */
    public static final String PJL_SET_ACCOUNTLOGIN = "@PJL SET ACCOUNTLOGIN=\"%s\"\r\n";
    
    /** Acountname Set PJL Command */
    public static final String PJL_SET_ACCOUNTLOGINW = "@PJL SET ACCOUNTLOGINW=\"%s\"\r\n";
    
    /** AcountId Set PJL Command */
    public static final String PJL_SET_ACCOUNTNUMBER = "@PJL SET ACCOUNTNUMBER=\"%s\"\r\n";
    
    /** Acountpassword Set PJL Command */
    public static final String PJL_SET_ACCOUNTPASSWORD = "@PJL SET ACCOUNTPASSWORD=\"%s\"\r\n";
    
    /** Acountpassword Set PJL Command */
    public static final String PJL_SET_ACCOUNTPASSWORDW = "@PJL SET ACCOUNTPASSWORDW=\"%s\"\r\n";

    /** Filing Set PJL Command */
    public static final String PJL_SET_FILING = "@PJL SET FILING=%s\r\n";

    /** FilingFolderPath Set PJL Command */
    public static final String PJL_SET_FILINGFOLDERPATH = "@PJL SET FILINGFOLDERPATH=\"%s\"\r\n";

    /** FilingFolderPathw Set PJL Command */
    public static final String PJL_SET_FILINGFOLDERPATHW = "@PJL SET FILINGFOLDERPATHW=\"%s\"\r\n";

    /** UserName Set PJL Command */
    public static final String PJL_SET_USERNAME = "@PJL SET USERNAME=\"%s\"\r\n";

    /** UserName Set PJL Command */
    public static final String PJL_SET_USERNAMEW = "@PJL SET USERNAMEW=\"%s\"\r\n";
    
    /** UserName Default*/
    public static final String PJL_USERNAME_DEFAULT = "SharpdeskM User";

    /** Duplex Set PJL Command */
    public static final String PJL_SET_DUPLEX = "@PJL SET DUPLEX=%s\r\n";

    /** ALLSHEETS Set PJL Command */
    public static final String PJL_SET_ALLSHEETS = "@PJL SET ALLSHEETS=%s\r\n";

    /** PRINTRELEASE Set PJL Command */
    public static final String PJL_SET_PRINTRELEASE = "@PJL SET PRINTRELEASE=%s\r\n";

    /** HOLD Set PJL Command */
    public static final String PJL_SET_HOLD = "@PJL SET HOLD=%s\r\n";

    /** HOLDKEY Set PJL Command */
    public static final String PJL_SET_HOLDKEY = "@PJL SET HOLDKEY=\"%s\"\r\n";

    /** HOLDTYPE Set PJL Command */
    public static final String PJL_SET_HOLDTYPE_PRIVATE = "@PJL SET HOLDTYPE=PRIVATE\r\n";

    /** OUTBIN Set PJL Command */
    public static final String PJL_SET_OUTBIN_AUTO = "@PJL SET OUTBIN=AUTO\r\n";
    
    /** PageImageInfomation Set PJL Command */
    public static final String PJL_SET_PAGEIMAGEINFO = "@PJL SET PAGEIMAGEINFO=%s\r\n";
    
    /** NupCount Set PJL Command */
    public static final String PJL_SET_NUPCOUNT = "@PJL SET NUPCOUNT=%s\r\n";
    /**
     * Values for PJL_SET_NUPCOUNT, sent as bare digits. The PAGEIMAGEINFO values below use words
     * for the same counts (TWOUP, FOURUP), so the two sets are not interchangeable.
     */
    public static final String PJL_SET_NUPCOUNT_TWOUP = "2";
    public static final String PJL_SET_NUPCOUNT_FOURUP = "4";
    
    /** PageSortInfomation Set PJL Command */
    public static final String PJL_SET_PAGENUPORDERINFO = "@PJL SET PAGENUPORDERINFO=%s\r\n";
    
    /** BINDING Set PJL Command */
    public static final String PJL_SET_BINDING = "@PJL SET BINDING=%s\r\n";

    /** PUNCH Set PJL Command */
    public static final String PJL_SET_PUNCH = "@PJL SET PUNCH=%s\r\n";
    
    /** PUNCH-NUMBER Set PJL Command */
    public static final String PJL_SET_PUNCH_NUMBER = "@PJL SET PUNCH-NUMBER=%s\r\n";

    /** PunchNumber Set PJL Command - FOURWIDE */
    public static final String PJL_PUNCH_NUMBER_FOURWIDE = "FOURWIDE";
    
    /** PunchNumber Set PJL Command - FOUR */
    public static final String PJL_PUNCH_NUMBER_FOUR = "FOUR";

    /** PunchNumber Set PJL Command - THREE */
    public static final String PJL_PUNCH_NUMBER_THREE = "THREE";
    
    /** PunchNumber Set PJL Command - TWO */
    public static final String PJL_PUNCH_NUMBER_TWO = "TWO";
    
    /** PunchNumber Set PJL Command - NONE */
    public static final String PJL_PUNCH_NUMBER_NONE = "NONE";
    
    /** FitImageToPage Set PJL Command */
    public static final String PJL_SET_FITIMAGETOPAGE = "@PJL SET FITIMAGETOPAGE=%s\r\n";
    /**
     * Value for PJL_SET_FITIMAGETOPAGE. Only ON is defined here, so any other setting needs its
     * own literal or the command must be left out.
     */
    public static final String PJL_SET_FITIMAGETOPAGE_ON = "ON";

    /** OPTION STAPLELESS Set PJL Command */
    public static final String PJL_SET_STAPLEOPTION_STAPLELESS = "@PJL SET STAPLEOPTION=STAPLELESS\r\n";

    /** JobStaple Set PJL Command STAPLELEFT */
    public static final String PJL_JOBSTAPLE_STAPLELEFT= "STAPLELEFT";

    /** JobStaple Set PJL Command STAPLEBOTH */
    public static final String PJL_JOBSTAPLE_STAPLEBOTH= "STAPLEBOTH";
    
    /** JobStaple Set PJL Command STAPLELESS */
    public static final String PJL_JOBSTAPLE_STAPLELESS= "STAPLELESS";
    
    /** JobStaple Set PJL Command STAPLENO */
    public static final String PJL_JOBSTAPLE_STAPLENO= "STAPLENO";
    
    /** JobStaple Set PJL Command */
    public static final String PJL_SET_JOBSTAPLE= "@PJL SET JOBSTAPLE=%s\r\n";
    
    /** MediaType Set PJL Command */
    public static final String PJL_SET_MEDIATYPE= "@PJL SET MEDIATYPE=%s\r\n";
    
    /**
     * Values for PJL_SET_MEDIATYPE. That format adds no quotes, so each value goes out as a single
     * bare token. "COLOR" also appears as PJL_COLORMODE_COLOR. The two belong to different
     * commands and must not be merged because their strings match.
     */
    public static final String PJL_MEDIATYPE_DEFAULTMEDIATYPE = "DEFAULTMEDIATYPE";
    public static final String PJL_MEDIATYPE_PLAIN = "PLAIN";
    public static final String PJL_MEDIATYPE_PREPRINTED = "PREPRINTED";
    public static final String PJL_MEDIATYPE_PREPUNCHED = "PREPUNCHED";
    public static final String PJL_MEDIATYPE_LETTERHEAD = "LETTERHEAD";
    public static final String PJL_MEDIATYPE_LABELS = "LABELS";
    public static final String PJL_MEDIATYPE_RECYCLED = "RECYCLED";
    public static final String PJL_MEDIATYPE_COLOR = "COLOR";
    public static final String PJL_MEDIATYPE_BOND = "BOND";
    public static final String PJL_MEDIATYPE_POSTCARD = "POSTCARD";
    public static final String PJL_MEDIATYPE_ENVELOPE = "ENVELOPE";
    public static final String PJL_MEDIATYPE_TRANSPARENCY = "TRANSPARENCY";

    /** Quoted job name format */
    public static final String PJL_JOB_NAME_ADDR = "\"%s\"";
    
    /** Command to set Document Name */
    public static final String PJL_JOB_NAME = "@PJL JOB NAME=%s\r\n";

    /** Command to end the job */
    public static final String PJL_EOJ_NAME = "@PJL EOJ NAME=%s\r\n";

    /** Hold */
    public static final String PJL_HOLD_OFF = "OFF";
    /**
     * Values for PJL_SET_HOLD. The "OFF" and "ON" literals recur in several groups below, and each
     * group is tied to its own command.
     */
    public static final String PJL_HOLD_STORE = "STORE";

    /** Filing */
    public static final String PJL_FILING_OFF = "OFF";
    /**
     * Values for PJL_SET_FILING.
     */
    public static final String PJL_FILING_PERMANENCE = "PERMANENCE";
    /**
     * Path for PJL_SET_FILINGFOLDERPATH. The format adds the surrounding quotes, so the value
     * carries none. The leading asterisk is part of the literal.
     */
    public static final String PJL_FILINGFOLDERPATH_STANDARD= "*standard";

    /** Escape */
    public static final int PJL_ESC = 0x1b;            // 0x1b "ESCAPE"

    /** PCL XL stream header */
    public static final String PJL_XL = ") HP-PCL XL;3;0;\r\n";

    /**
     * Values for PJL_SET_COLORMODE.
     */
    public static final String PJL_COLORMODE_AUTO = "AUTO";
    public static final String PJL_COLORMODE_BW = "BW";
    public static final String PJL_COLORMODE_COLOR = "COLOR";

    /**
     * Values for PJL_SET_ALLSHEETS.
     */
    public static final String PJL_ALLSHEETS_ON = "ON";
    public static final String PJL_ALLSHEETS_OFF = "OFF";

    /**
     * Values for PJL_SET_DUPLEX.
     */
    public static final String PJL_DUPLEX_ON = "ON";
    public static final String PJL_DUPLEX_OFF = "OFF";
    
    /**
     * Values for PJL_SET_BINDING.
     */
    public static final String PJL_BINDING_RIGHTEDGE = "RIGHTEDGE";
    public static final String PJL_BINDING_LEFTEDGE = "LEFTEDGE";
    public static final String PJL_BINDING_UPPEREDGE = "UPPEREDGE";
    
    /**
     * On/off values for PJL_SET_PUNCH. The hole count is sent separately through
     * PJL_SET_PUNCH_NUMBER.
     */
    public static final String PJL_PUNCH_ON = "ON";
    public static final String PJL_PUNCH_OFF = "OFF";

    /**
     * Values for PJL_SET_PRINTRELEASE.
     */
    public static final String PJL_PRINTRELEASE_ON = "ON";
    public static final String PJL_PRINTRELEASE_OFF = "OFF";
    
    /**
     * Values for PJL_SET_PAGEIMAGEINFO. ONEUP has no matching NUPCOUNT digit in this class.
     */
    public static final String PJL_PAGEIMAGEINFO_ONEUP = "ONEUP";
    public static final String PJL_PAGEIMAGEINFO_TWOUP = "TWOUP";
    public static final String PJL_PAGEIMAGEINFO_FOURUP = "FOURUP";
    
    /**
     * Values for PJL_SET_PAGENUPORDERINFO. The constant names and the literals are worded
     * differently. Only the literal is sent, so renaming a constant leaves the command unchanged,
     * but editing a literal changes what the device receives.
     */
    public static final String PJL_PAGENUPORDERINFO_OFF = "OFF";
    public static final String PJL_PAGENUPORDERINFO_LEFT_TO_RIGHT = "LTOR";
    public static final String PJL_PAGENUPORDERINFO_RIGHT_TO_LEFT = "RTOL";
    public static final String PJL_PAGENUPORDERINFO_TOP_TO_BOTTOM = "TTOB";
    public static final String PJL_PAGENUPORDERINFO_UPPERLEFT_TO_RIGHT = "RANDD";
    public static final String PJL_PAGENUPORDERINFO_UPPERLEFT_TO_BOTTOM = "DANDR";
    public static final String PJL_PAGENUPORDERINFO_UPPERRIGHT_TO_LEFT = "LANDD";
    public static final String PJL_PAGENUPORDERINFO_UPPERRIGHT_TO_BOTTOM = "DANDL";
    
    /********************
     * Paper Size
     * *****************/
    public static final String PJL_PAPERSIZE_A3 = "A3";
    /**
     * Values for PJL_SET_PAPER, which inserts them without quotes. A4WIDE(12x9) and LEDGER WIDE
     * contain parentheses and a space and are sent exactly as written.
     */
    public static final String PJL_PAPERSIZE_A3WIDE = "A3WIDE";
    public static final String PJL_PAPERSIZE_A4 = "A4";
    public static final String PJL_PAPERSIZE_A4WIDE = "A4WIDE(12x9)";
    public static final String PJL_PAPERSIZE_A5 = "A5";
    public static final String PJL_PAPERSIZE_A6R = "A6R";

    public static final String PJL_PAPERSIZE_ASIANLEGAL = "ASIANLEGAL";
    public static final String PJL_PAPERSIZE_AX4 = "AX4";
    public static final String PJL_PAPERSIZE_AX8 = "AX8";

    public static final String PJL_PAPERSIZE_B4 = "B4";
    public static final String PJL_PAPERSIZE_B5 = "B5";
    public static final String PJL_PAPERSIZE_B6R = "B6R";

    public static final String PJL_PAPERSIZE_C5 = "C5";
    public static final String PJL_PAPERSIZE_CHINESE16K = "CHINESE16K";
    public static final String PJL_PAPERSIZE_CHINESE8K = "CHINESE8K";
    public static final String PJL_PAPERSIZE_CHOKEI3 = "CHOKEI3";
    public static final String PJL_PAPERSIZE_CHOKEI4 = "CHOKEI4";
    public static final String PJL_PAPERSIZE_COM10 = "COM10";
    /**
     * PJL_SET_PAPER has a single %s, so CUSTOM goes out with no dimensions attached.
     */
    public static final String PJL_PAPERSIZE_CUSTOM = "CUSTOM";

    public static final String PJL_PAPERSIZE_DL = "DL";

    public static final String PJL_PAPERSIZE_ENVL3 = "ENVL3";
    public static final String PJL_PAPERSIZE_EXECUTIVE = "EXECUTIVE";

    public static final String PJL_PAPERSIZE_FOLIO = "FOLIO";
    public static final String PJL_PAPERSIZE_FOOLSCAP = "FOOLSCAP";

    public static final String PJL_PAPERSIZE_INVOICE = "INVOICE";
    public static final String PJL_PAPERSIZE_ISOB5 = "ISOB5";

    public static final String PJL_PAPERSIZE_JISB4 = "JISB4";
    public static final String PJL_PAPERSIZE_JISB5 = "JISB5";
    public static final String PJL_PAPERSIZE_JPOST = "JPOST";
    public static final String PJL_PAPERSIZE_JPOSTD = "JPOSTD";

    public static final String PJL_PAPERSIZE_KAKUGATA2 = "KAKUGATA2";
    public static final String PJL_PAPERSIZE_KAKUGATA3 = "KAKUGATA3";
    public static final String PJL_PAPERSIZE_KX4 = "KX4";
    public static final String PJL_PAPERSIZE_KX8 = "KX8";

    public static final String PJL_PAPERSIZE_LEDGER = "LEDGER";
    public static final String PJL_PAPERSIZE_LEDGERWIDE = "LEDGER WIDE";
    public static final String PJL_PAPERSIZE_LEGAL = "LEGAL";
    public static final String PJL_PAPERSIZE_LETTER = "LETTER";

    public static final String PJL_PAPERSIZE_MONARCH = "MONARCH";
    public static final String PJL_PAPERSIZE_MXLEGAL = "MXLEGAL";

    public static final String PJL_PAPERSIZE_SRA3 = "SRA3";
    public static final String PJL_PAPERSIZE_SRA4 = "SRA4";
    public static final String PJL_PAPERSIZE_STAMP = "STAMP";

    public static final String PJL_PAPERSIZE_YOKEI2 = "YOKEI2";
    public static final String PJL_PAPERSIZE_YOKEI4 = "YOKEI4";
}

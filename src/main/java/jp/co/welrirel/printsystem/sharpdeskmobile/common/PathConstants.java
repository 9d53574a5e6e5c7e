/*
 * Builds the app's storage paths and keeps them in public static fields that other code reads.
 * initializePath must run before any of these fields is read, because they stay null until then.
 * It picks the external home folder name from the R.string.lang resource and derives every other
 * path from the context's internal files directory. getExternalStoragePath supplies the base for
 * OLD_DIR_SDCARD_HOME, using fixed paths for listed device products and otherwise environment
 * variables. getExternalFileDir supplies the app-specific external directory from the application
 * context.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Objects;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.SDMApplication;

public class PathConstants {

    public static final String GENERATE_PICTURE = "jpg";
    public static final String HTML_EXT = "html";
    public static final String TXT_EXT = "txt";

    public static final String PRINTFILE_FOLDER = "PrintFile/";
    public static final String THUMBNAIL_FOLDER = "thumbnail/";
    public static final String THUMBNAIL_EXT = "png";

    public static final String TEMPPRINT_PDF = "PrintData.pdf";
    public static final String TEMPPRINT_TIFF = "PrintData.tiff";
    public static final String TEMP_HTML = "temp.html";
    private static final String TEMP_FILE = "temp.";

    private static final String DIR_SDCARD_HOME_JA = "SharpdeskMobile";
    private static final String DIR_SDCARD_HOME_OTHER = "SharpdeskMobileInt";


    public static String DIR_SDCARD_HOME;
    /**
     * Uses the same home folder name as DIR_SDCARD_HOME but sits under getExternalStoragePath
     * instead of getExternalFilesDir.
     */
    public static String OLD_DIR_SDCARD_HOME;
    public static String DIR_FILES;
    public static String DIR_PACKAGE;
    public static String DIR_LOCAL;


    public static String DIR_INNER_HOME;
    public static String DIR_MAILTEMP_HOME;
    public static String DIR_MAILTEMPBACKUP_HOME;

    /**
     * Fields ending in an underscore hold the same path without the trailing slash, so callers can
     * choose the form that suits concatenation or File construction.
     */
    public static String DIR_SCANDATA;
    public static String DIR_SCANDATA_;
    public static String DIR_SCANDATA_INNER;
    public static String DIR_SCANDATA_INNER_;
    public static String DIR_SCANDATA_MAILTEMP;
    public static String DIR_SCANDATA_MAILTEMP_;
    public static String DIR_SCANDATA_MAILTEMPBACKUP_;

    public static String DIR_SCANDATA_TEMP;
    public static String TEMP_PDF;
    public static String TEMP_JPEG;
    public static String TEMP_PNG;
    public static String TEMP_TIFF;
    public static String TEMP_WORD;
    public static String TEMP_EXCEL;
    public static String TEMP_POWERPOINT;


    public static String PJL_FILEPATH;
    public static String BITMAP_FILEPATH;
    public static String OBJECTSTREAM_FILEPATH;

    public static void initializePath(Context context) {
        // Any lang value other than "ja" takes the other folder name; for example "en" gives
        // <external files dir>/SharpdeskMobileInt.
        if ("ja".equals(context.getString(R.string.lang))) {



            DIR_SDCARD_HOME = getExternalFileDir() + File.separator + DIR_SDCARD_HOME_JA;
            OLD_DIR_SDCARD_HOME = getExternalStoragePath() + File.separator + DIR_SDCARD_HOME_JA;

        } else {
            DIR_SDCARD_HOME = getExternalFileDir() + File.separator + DIR_SDCARD_HOME_OTHER;
            OLD_DIR_SDCARD_HOME = getExternalStoragePath() + File.separator + DIR_SDCARD_HOME_OTHER;
        }

        DIR_FILES = context.getFilesDir().getAbsolutePath();
        // DIR_PACKAGE and DIR_LOCAL are one and two levels above the files directory, each with a
        // trailing slash. For a files dir of /data/user/0/pkg/files they are /data/user/0/pkg/ and
        // /data/user/0/.
        DIR_PACKAGE = context.getFilesDir().getParentFile().getAbsolutePath() + "/";
        DIR_LOCAL = context.getFilesDir().getParentFile().getParentFile().getAbsolutePath() + "/";

        DIR_INNER_HOME = DIR_FILES + "/SharpdeskMobile_inner";
        DIR_MAILTEMP_HOME = DIR_FILES + "/SharpdeskMobile_mailtemp";
        DIR_MAILTEMPBACKUP_HOME = DIR_FILES + "/SharpdeskMobile_mailtempbackup";

        DIR_SCANDATA = DIR_FILES + "/scandata/";
        DIR_SCANDATA_ = DIR_FILES + "/scandata";
        DIR_SCANDATA_INNER = DIR_FILES + "/scandata_inner/";
        DIR_SCANDATA_INNER_ = DIR_FILES + "/scandata_inner";
        DIR_SCANDATA_MAILTEMP = DIR_FILES + "/scandata_mailtemp/";
        DIR_SCANDATA_MAILTEMP_ = DIR_FILES + "/scandata_mailtemp";
        String DIR_SCANDATA_MAILTEMPBACKUP = DIR_FILES + "/scandata_mailtempbackup/";
        DIR_SCANDATA_MAILTEMPBACKUP_ = DIR_FILES + "/scandata_mailtempbackup";

        // Every temp path shares the base "<files>/temp/Untitled." and differs only by extension,
        // so TEMP_PDF is <files>/temp/Untitled.pdf, inside DIR_SCANDATA_TEMP.
        String DIR_SDCARD_HOME_TEMP = DIR_FILES + "/temp/Untitled.";
        TEMP_PDF = DIR_SDCARD_HOME_TEMP + "pdf";
        TEMP_JPEG = DIR_SDCARD_HOME_TEMP + "jpg";
        TEMP_PNG = DIR_SDCARD_HOME_TEMP + "png";
        TEMP_TIFF = DIR_SDCARD_HOME_TEMP + "tiff";
        TEMP_WORD = DIR_SDCARD_HOME_TEMP + "docx";
        TEMP_EXCEL = DIR_SDCARD_HOME_TEMP + "xlsx";
        TEMP_POWERPOINT = DIR_SDCARD_HOME_TEMP + "pptx";
        DIR_SCANDATA_TEMP = DIR_FILES + "/temp/";

        PJL_FILEPATH = DIR_FILES + "/pjl";
        BITMAP_FILEPATH = DIR_FILES + "/bitmap";
        OBJECTSTREAM_FILEPATH = DIR_FILES + "/objectstream";
    }



    public static String getExternalStoragePath() {

        // Listed products are matched exactly on Build.PRODUCT and return their fixed path without
        // looking at the environment.
        if ("WAS-LX2J".equals(Build.PRODUCT)) {
            return Environment.getExternalStorageDirectory().getPath();
        } else if ("VNS-L22".equals(Build.PRODUCT)) {
            return Environment.getExternalStorageDirectory().getPath();
        } else if ("htc_flyer".equals(Build.PRODUCT)) {
            return "/sdcard/ext_sd";
        } else if ("d2om".equals(Build.PRODUCT)) {

            return "/storage/extSdCard";

        } else if ("tostab11BS".equals(Build.PRODUCT)) {

            return "/sdcard";
        } else if ("SO-03E_1273-3413".equals(Build.PRODUCT)) {

            return "/storage/sdcard1";

        } else if ("SHT21".equals(Build.PRODUCT)) {

            return "/mnt/sdcard/external_sd";
        } else if ("SBM203SH".equals(Build.PRODUCT)) {

            return "/storage/sdcard0/external_sd";
        }
        // EXTERNAL_STORAGE2 takes priority over EXTERNAL_STORAGE, and the primary external storage
        // directory is the last fallback.
        String ret = System.getenv("EXTERNAL_STORAGE2");
        if (ret != null) {
            return ret;
        }
        ret = System.getenv("EXTERNAL_STORAGE");
        if (ret != null) {
            return ret;
        }
        return Environment.getExternalStorageDirectory().getPath();

    }

    public static String getExternalFileDir() {
        String res;
        // Appending "" turns the File into its path string, so a null from getExternalFilesDir
        // becomes the text "null"; requireNonNull throws NullPointerException if the application
        // context is not yet available.
        res = Objects.requireNonNull(SDMApplication.getContext()).getExternalFilesDir(null) + "";
        return res;
    }
}

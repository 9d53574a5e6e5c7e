package jp.co.welrirel.printsystem.sharpdeskmobile.logic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.SDMApplication;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * Writes log lines to a daily file when the special mode of the profile is on.
 * Errors are also sent to the Android log.
 */
public final class LogUtil {

    /**
     * Line separator of the log file
     */
    private static final String LINE_SEPARATOR = "\r\n";

    private LogUtil() {
    }

    public static void d(final String tag, final String msg) {
        if (isSpecialMode()) {
            outputLog('D', tag, msg);
        }
    }

    public static void i(final String tag, final String msg) {
        if (isSpecialMode()) {
            outputLog('I', tag, msg);
        }
    }

    public static void w(final String tag, final String msg) {
        if (isSpecialMode()) {
            outputLog('W', tag, msg);
        }
    }

    public static void e(final String tag, final String msg) {
        Log.e(tag, msg);
        if (isSpecialMode()) {
            outputLog('E', tag, msg);
        }
    }

    public static void v(final String tag, final String msg) {
        if (isSpecialMode()) {
            outputLog('V', tag, msg);
        }
    }

    /**
     * Logs a stack trace line by line as errors.
     * @param tag log tag
     * @param e throwable
     */
    public static void outputStackTrace(String tag, Throwable e) {
        final StringWriter str = new StringWriter();
        final PrintWriter p = new PrintWriter(str);
        e.printStackTrace(p);
        String[] array = str.toString().split("\n", -1);
        for (String buffer : array) {
            e(tag, buffer);
        }
        p.close();
    }

    /**
     * Appends a line to the log file of the day in the external "log" folder.
     * A newly created file is passed to the media scanner.
     * 
     * @param status
     *            level character
     * @param tag
     *            log tag
     * @param msg
     *            log message
     */
    private static void outputLog(final char status, final String tag, final String msg) {
        Date d = new Date();
        String fileName = new SimpleDateFormat("yyyy-MMdd", Locale.getDefault()).format(d) + ".log";
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        StringBuilder logStr = new StringBuilder();
        logStr.append(timeFormat.format(d)).append('\t').append(status).append('\t').append(tag)
                .append('\t').append(msg).append(LogUtil.LINE_SEPARATOR);

        File file = new File(SDMApplication.getContext().getExternalFilesDir("log"), fileName);

        final boolean existFile = file.exists();
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            fos = new FileOutputStream(file, true);
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            bw.append(logStr.toString());

            bw.flush();

        } catch (FileNotFoundException e) {
            // write failures are ignored
        } catch (UnsupportedEncodingException e) {
            // write failures are ignored
        } catch (IOException e) {
            // write failures are ignored
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e1) {
                    // ignored
                }
            }

            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e2) {
                    // ignored
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e3) {
                    // ignored
                }
            }

            // Make a newly created file visible to the media scanner
            if (!existFile && file.exists()) {
                MediaScannerConnection.scanFile(SDMApplication.getContext(), new String[] { file.getAbsolutePath() }, null, null);
            }
        }
    }

	private static boolean isSpecialMode() {
	final SharedPreferences pre = SDMApplication.getContext().getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
	final ProfileData profiledata = new ProfileData(pre, SDMApplication.getContext().getString(R.string.profilesearch1st));
	if(profiledata.getIsSpecialMode()) {
        return true;
    } else {
        return false;
    }
}
}

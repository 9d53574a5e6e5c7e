/*
 * Builds one printer spool file: a PJL job header made from the print settings, then the bytes of
 * an already converted print-data file copied unchanged, then a PJL end-of-job trailer.
 * createPjlData does all the work and returns the new file's path. getDuplexSetting and
 * getSpoolTime supply header values. The spool time is computed once per job and reused for the
 * SPOOLTIME line, the hold key and the account-credential encryption, so those three values stay
 * consistent. Most failures return null, but a missing input data file is rethrown as
 * FileNotFoundException after the output stream is closed.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.lib.userauthentication.UserAuthentication;

/**
 * Holds no fields, so each createPjlData call is independent of earlier calls on the same
 * instance.
 */
public class PjlCtrl {

    /**
     * Only 0 maps to OFF; any other value, including 1, 2 or a negative number, produces ON.
     */
    private String getDuplexSetting(int duplexSetting) {
        String setting;
        if(duplexSetting == 0) {
            setting = "OFF";
        }
        else {
            setting = "ON";
        }
        return setting;
    }

    /**
     * Uses the current time in the device's default time zone. The US locale keeps the day and
     * month abbreviations in English whatever the device language is, and Z appends a numeric zone
     * offset such as +0900.
     */
    private String getSpoolTime() {
        GregorianCalendar gcal = new GregorianCalendar();
        SimpleDateFormat sdFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        return sdFormat.format(gcal.getTime());
    }

    /***
     * スプールデータのヘッダーを作成する
     * @return 作成したスプールファイルのパス。失敗した場合はnull
     * @throws FileNotFoundException 変換データファイルが開けない場合
     */
    public String createPjlData(String jobName, int numCopies, int duplexType, String colorMode, String paperType, String filepath, boolean _26bitPJL, String userName, String accountPassword, String accountNumber, String appUserName, String specifiedJobName, boolean isHold, boolean isRetention, String userId, int _2upNum, int _2upFolding, int _4upNum, boolean pagePerSheet, Context context, String fileName, String toBePrintedPage, boolean enableUserPrint, String mediaType, String printRelease, String collate, String bindingType, String stapleType, String punchType, boolean fitToPage) throws FileNotFoundException {

        // These hold the state of the input-to-output copy loop near the end, which reads in
        // 256-byte chunks.
        int bytesRead = 0;
        byte[] readBuf = new byte[256];
        String filePath = PathConstants.PJL_FILEPATH;
        UUID uuidRandom = UUID.randomUUID();
        // A random UUID file name under the spool folder keeps separate jobs from writing to the
        // same file.
        filePath = filePath + File.separator + uuidRandom.toString();

        // mkdir creates only the last directory level. If creation fails, the method returns null
        // before any file is opened.
        File tempDir = new File(PathConstants.PJL_FILEPATH);
        // スプールフォルダが存在しない場合
        if (!tempDir.exists()) {
            // スプールフォルダを作成
            boolean dir_result = tempDir.mkdir();
            // 作成に失敗した場合
            if (!dir_result) {
                // 処理を終了
                return null;
            }
        }

        // Any file already at this path is deleted so the new stream starts empty; if the delete
        // fails, the method returns null.
        File file = new File(filePath);
        // ファイルが存在する場合
        if (file.exists()) {
            // ファイルを削除
            boolean result = file.delete();
            // 削除に失敗した場合
            if (!result) {
                // 処理を終了
                return null;
            }
        }

        FileOutputStream fos = null;
        FileInputStream fis = null;
        try {
            // Failing to open the output returns null here, unlike a missing input file, which is
            // rethrown later.
            fos = new FileOutputStream(filePath);
        } catch (FileNotFoundException e) {
            return null;
        }

        // The charset comes from the localized lang string resource. It encodes the non-W fields
        // such as JOBNAME and USERNAME, while every W variant is always written in UTF-8.
        String charsetEncoding = Common.getCharsetBylang(context.getString(R.string.lang));

        // UEL開始
        StringBuilder stringBuffer = new StringBuilder(0);

        // Any IOException from here through ENTER LANGUAGE reaches one handler, which closes the
        // output and returns null.
        try {
            // The escape byte written on its own, followed by %-12345X, forms the Universal Exit
            // Language sequence that opens the job.
            fos.write(0x1B);

            // 全てのスプールファイルに必ず記述する
            stringBuffer.append("%-12345X");

            byte[] bytes = stringBuffer.toString().getBytes("UTF-8");

            // PJLヘッダーを書き込み
            fos.write(bytes);

            try {
                // A non-empty specifiedJobName is used verbatim. Otherwise jobName is passed
                // through Common.subStringCount with 80. specifiedJobName must not be null because
                // length() is called on it.
                if (0 < specifiedJobName.length()) {
                    fos.write(String.format("@PJL JOB NAME=%s\r\n", String.format("\"%s\"", specifiedJobName)).getBytes(charsetEncoding));
                } else {
                    fos.write(String.format("@PJL JOB NAME=%s\r\n", String.format("\"%s\"", Common.subStringCount(80, jobName))).getBytes(charsetEncoding));
                }

                // With no specified name, the SET JOBNAME lines use fileName rather than jobName.
                // For example, jobName "Report" and fileName "scan.pdf" give JOB NAME="Report" but
                // JOBNAME="scan.pdf".
                if (0 < specifiedJobName.length()) {
                    fos.write(String.format("@PJL SET JOBNAMEW=\"%s\"\r\n", specifiedJobName).getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET JOBNAME=\"%s\"\r\n", specifiedJobName).getBytes(charsetEncoding));
                } else {
                    fos.write(String.format("@PJL SET JOBNAMEW=\"%s\"\r\n", Common.subStringCount(80, fileName)).getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET JOBNAME=\"%s\"\r\n", Common.subStringCount(80, fileName)).getBytes(charsetEncoding));
                }
            } catch (UnsupportedEncodingException e) {
                // 文字コードが使えない場合は残りのジョブ名を省略する
            }

            // Captured once so SPOOLTIME, HOLDKEY and the encrypted account fields all use the
            // same timestamp string.
            String getSpoolTime = getSpoolTime();

            fos.write(String.format("@PJL SET SPOOLTIME=\"%s\"\r\n", getSpoolTime).getBytes("UTF-8"));

            try {
                // With enableUserPrint, userName is passed through Common.subStringCount with 32;
                // otherwise appUserName is written whole. An empty name falls back to a fixed
                // default name. Both strings must be non-null. An unsupported charset skips the
                // rest of this group, but the UTF-8 line just before it is already written.
                if (enableUserPrint) {
                    if (0<userName.length()) {
                        fos.write(String.format("@PJL SET USERNAMEW=\"%s\"\r\n", Common.subStringCount(32, userName)).getBytes("UTF-8"));
                        fos.write(String.format("@PJL SET USERNAME=\"%s\"\r\n", Common.subStringCount(32, userName)).getBytes(charsetEncoding));
                    } else {
                        fos.write(String.format("@PJL SET USERNAMEW=\"%s\"\r\n", "SharpdeskM User").getBytes("UTF-8"));
                        fos.write(String.format("@PJL SET USERNAME=\"%s\"\r\n", "SharpdeskM User").getBytes(charsetEncoding));
                    }
                } else {
                    if (0 < appUserName.length()) {
                        fos.write(String.format("@PJL SET USERNAMEW=\"%s\"\r\n", appUserName).getBytes("UTF-8"));
                        fos.write(String.format("@PJL SET USERNAME=\"%s\"\r\n", appUserName).getBytes(charsetEncoding));
                    } else {
                        fos.write(String.format("@PJL SET USERNAMEW=\"%s\"\r\n", "SharpdeskM User").getBytes("UTF-8"));
                        fos.write(String.format("@PJL SET USERNAME=\"%s\"\r\n", "SharpdeskM User").getBytes(charsetEncoding));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // 文字コードが使えない場合は残りのユーザ名を省略する
            }

            // PAGEIMAGEINFO
            String pageImageInfo = "OFF";
            String nupOrder = "OFF";

            // For example, _2upNum 1 with pagePerSheet true and _2upFolding 0 gives
            // PAGEIMAGEINFO=TWOUP and order LTOR. With pagePerSheet false the order is TTOB
            // regardless of folding.
            if (1 == _2upNum) {
                pageImageInfo = "TWOUP";
                if (!pagePerSheet) {
                    nupOrder = "TTOB";
                } else {
                    if (1 == _2upFolding) {
                        nupOrder = "RTOL";
                    } else {
                        nupOrder = "LTOR";
                    }
                }

                // Fit-to-page switches the image info to ONEUP and adds NUPCOUNT=2 and
                // FITIMAGETOPAGE=ON. The order computed above is still written afterwards.
                if (fitToPage) {
                    pageImageInfo = "ONEUP";
                    fos.write(String.format("@PJL SET PAGEIMAGEINFO=%s\r\n", pageImageInfo).getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET NUPCOUNT=%s\r\n", "2").getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET FITIMAGETOPAGE=%s\r\n", "ON").getBytes("UTF-8"));
                } else {
                    fos.write(String.format("@PJL SET PAGEIMAGEINFO=%s\r\n", pageImageInfo).getBytes("UTF-8"));
                }
            } else if (2 == _2upNum) {
                // RANDD is the default order, kept for _4upNum 0 and for any value outside 1 to 3.
                pageImageInfo = "FOURUP";

                nupOrder = "RANDD";
                if (1 == _4upNum) {
                    nupOrder = "DANDR";
                } else if (2 == _4upNum) {
                    nupOrder = "LANDD";
                } else if (3 == _4upNum) {
                    nupOrder = "DANDL";
                }

                // The same fit-to-page substitution applies as in the two-up case, but with
                // NUPCOUNT=4.
                if (fitToPage) {
                    pageImageInfo = "ONEUP";
                    fos.write(String.format("@PJL SET PAGEIMAGEINFO=%s\r\n", pageImageInfo).getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET NUPCOUNT=%s\r\n", "4").getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET FITIMAGETOPAGE=%s\r\n", "ON").getBytes("UTF-8"));
                } else {
                    fos.write(String.format("@PJL SET PAGEIMAGEINFO=%s\r\n", pageImageInfo).getBytes("UTF-8"));
                }
            } else {
                // Any other _2upNum, including 0, means one page per sheet, and the order stays
                // OFF.
                pageImageInfo = "ONEUP";
                fos.write(String.format("@PJL SET PAGEIMAGEINFO=%s\r\n", pageImageInfo).getBytes("UTF-8"));
            }

            // PAGENUPORDERINFO
            fos.write(String.format("@PJL SET PAGENUPORDERINFO=%s\r\n", nupOrder).getBytes("UTF-8"));

            // 保留
            try {
                // A held job is filed permanently in the standard folder. isRetention is only
                // consulted when isHold is true.
                if (isHold) {

                    fos.write(String.format("@PJL SET FILING=%s\r\n", "PERMANENCE").getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET FILINGFOLDERPATHW=\"%s\"\r\n", "*standard").getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET FILINGFOLDERPATH=\"%s\"\r\n", "*standard").getBytes(charsetEncoding));
                    // Retention makes the hold private. Its key is produced by
                    // UserAuthentication.getRetentionPassword from userId and the same spool time
                    // written above.
                    if (isRetention) {
                        fos.write(String.format("@PJL SET HOLD=%s\r\n", "STORE").getBytes("UTF-8"));
                        fos.write(String.format("@PJL SET HOLDTYPE=PRIVATE\r\n").getBytes("UTF-8"));

                        // 日時からキーコードの作成
                        fos.write(String.format("@PJL SET HOLDKEY=\"%s\"\r\n", UserAuthentication.getRetentionPassword(userId,getSpoolTime)).getBytes("UTF-8"));
                    } else {
                        fos.write(String.format("@PJL SET HOLD=%s\r\n", "STORE").getBytes("UTF-8"));
                    }
                } else {

                    // When the job is not held, both filing and hold are explicitly turned off
                    // rather than omitted.
                    fos.write(String.format("@PJL SET FILING=%s\r\n", "OFF").getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET HOLD=%s\r\n", "OFF").getBytes("UTF-8"));

                }
            } catch (UnsupportedEncodingException e) {
                // 文字コードが使えない場合は残りの保留設定を省略する
            }

            //リリース印刷の場合
            if (printRelease != null && 0 < printRelease.length()) {
                //リリース印刷を追加
                fos.write(String.format("@PJL SET PRINTRELEASE=%s\r\n", printRelease).getBytes("UTF-8"));
            }

            // 全てのスプールファイルに必ず記述する
            fos.write(String.format("@PJL SET QTY=%d\r\n", numCopies).getBytes("UTF-8"));

            // duplexType is mapped through getDuplexSetting, so any non-zero value enables duplex.
            fos.write(String.format("@PJL SET DUPLEX=%s\r\n", getDuplexSetting(duplexType)).getBytes("UTF-8"));

            // Written on every job with bindingType passed through unchanged; unlike stapleType
            // and punchType, it is not checked before writing.
            fos.write(String.format("@PJL SET BINDING=%s\r\n", bindingType).getBytes("UTF-8"));

            //ステープル指定の場合
            if (stapleType != null && 0 < stapleType.length()) {
                //ステープルレス指定はPJLオプションを分ける
                if ("STAPLELESS".equals(stapleType)) {
                    //ステープルレス指定を追加
                    fos.write(String.format("@PJL SET STAPLEOPTION=STAPLELESS\r\n").getBytes("UTF-8"));
                } else {
                    //ステープル指定を追加
                    fos.write(String.format("@PJL SET JOBSTAPLE=%s\r\n", stapleType).getBytes("UTF-8"));
                }
            }
            //パンチ指定の場合
            if (punchType != null && 0 < punchType.length()) {
                //パンチなし指定か
                if ("NONE".equals(punchType)) {
                    //パンチなし指定を追加
                    fos.write(String.format("@PJL SET PUNCH=%s\r\n", "OFF").getBytes("UTF-8"));
                } else {
                    //パンチ指定を追加
                    fos.write(String.format("@PJL SET PUNCH=%s\r\n", "ON").getBytes("UTF-8"));
                    //パンチのタイプを追加
                    fos.write(String.format("@PJL SET PUNCH-NUMBER=%s\r\n", punchType).getBytes("UTF-8"));
                }
            }

            try {
                // accountNumber is written as is when non-empty and must not be null.
                if(0 < accountNumber.length()){
                    fos.write(String.format("@PJL SET ACCOUNTNUMBER=\"%s\"\r\n", accountNumber).getBytes("UTF-8"));
                }

                // Login and password lines appear only when userName is non-empty. The password
                // pair also needs a non-empty accountPassword. Any reflection or encoding failure
                // silently drops the remaining account lines while keeping the lines already
                // written.
                if (0 < userName.length()) {
                    // アカウント情報の暗号化はEncryptionUtilをリフレクションで呼び出す
                    Class<?> encryptionUtil = Class.forName("jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.EncryptionUtil");
                    // Each reflected method receives the value, the spool time and the header
                    // charset; its String result is written quoted in UTF-8.
                    fos.write(String.format("@PJL SET ACCOUNTLOGINW=\"%s\"\r\n", (String) encryptionUtil.getDeclaredMethod("getAccountLoginw", String.class, String.class, String.class).invoke(encryptionUtil, userName, getSpoolTime, charsetEncoding)).getBytes("UTF-8"));
                    fos.write(String.format("@PJL SET ACCOUNTLOGIN=\"%s\"\r\n", (String) encryptionUtil.getDeclaredMethod("getAccountLogin", String.class, String.class, String.class).invoke(encryptionUtil, userName, getSpoolTime, charsetEncoding)).getBytes("UTF-8"));
                    if(0 < accountPassword.length()){
                        fos.write(String.format("@PJL SET ACCOUNTPASSWORDW=\"%s\"\r\n", (String) encryptionUtil.getDeclaredMethod("getAccountPasswordw", String.class, String.class, String.class).invoke(encryptionUtil, accountPassword, getSpoolTime, charsetEncoding)).getBytes("UTF-8"));
                        fos.write(String.format("@PJL SET ACCOUNTPASSWORD=\"%s\"\r\n", (String) encryptionUtil.getDeclaredMethod("getAccountPassword", String.class, String.class, String.class).invoke(encryptionUtil, accountPassword, getSpoolTime, charsetEncoding)).getBytes("UTF-8"));
                    }
                }
            } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | UnsupportedEncodingException e) {
                // アカウント情報が作成できない場合は省略する
            }

            // colorMode and paperType are written unchanged, with no validation.
            fos.write(String.format("@PJL SET COLORMODE=%s\r\n", colorMode).getBytes("UTF-8"));
            fos.write(String.format("@PJL SET PAPER=%s\r\n", paperType).getBytes("UTF-8"));

            // 用紙タイプ
            fos.write(String.format("@PJL SET MEDIATYPE=%s\r\n", mediaType).getBytes("UTF-8"));

            // 解像度
            fos.write("@PJL SET RESOLUTION=600\r\n".getBytes("UTF-8"));

            // 描画モード
            if ("BW".equals(colorMode)) {
                // The comparison is case-sensitive. Only exactly "BW" selects the grayscale G4 or
                // G1 model; every other color mode gets CMYK4B or CMYK1B, depending on _26bitPJL.
                if (_26bitPJL) {
                    fos.write("@PJL SET RENDERMODEL=G4\r\n".getBytes("UTF-8"));
                } else {
                    fos.write("@PJL SET RENDERMODEL=G1\r\n".getBytes("UTF-8"));
                }
            } else {
                if (_26bitPJL) {
                    fos.write("@PJL SET RENDERMODEL=CMYK4B\r\n".getBytes("UTF-8"));
                } else {
                    fos.write("@PJL SET RENDERMODEL=CMYK1B\r\n".getBytes("UTF-8"));
                }
            }

            //印刷ページが有りの場合
            if (toBePrintedPage != null) {
                //印刷ページ追加
                fos.write(String.format("@PJL SET PRINTPAGES=\"%s\"\r\n", toBePrintedPage).getBytes("UTF-8"));
            }
            //部単位指定がある場合
            if (collate != null && 0 < collate.length()) {
                //部単位指定を追加
                fos.write(String.format("@PJL SET ALLSHEETS=%s\r\n", collate).getBytes("UTF-8"));
            }

            // The output bin and print agent are fixed on every job.
            fos.write("@PJL SET OUTBIN=AUTO\r\n".getBytes("UTF-8"));

            fos.write(String.format("@PJL SET PRINTAGENT=\"Sharpdesk Mobile (Android) V%s\"\r\n", "2.5.4").getBytes("UTF-8"));

            // ENTER LANGUAGE ends the PJL header. The copied print data that follows is
            // interpreted in the language named here.
            fos.write(String.format("@PJL ENTER LANGUAGE=%s\r\n", "SHARPAUTO").getBytes("UTF-8"));
        } catch (IOException e) {
            try
            {
                // Flush and close errors are ignored so the method can still return null.
                fos.flush();
                fos.close();
            } catch (IOException e2) {
            }
            return null;
        }

        // 変換データファイルのコピー
        try {
            // filepath, the converted input, is a different parameter from filePath, the spool
            // output being written.
            fis = new FileInputStream(filepath);
        } catch (FileNotFoundException e) {
            try
            {
                fos.flush();
                fos.close();
            } catch (IOException e2) {
            }

            // Rethrowing after the close lets the caller tell a missing input file apart from the
            // null returned for other failures.
            throw e;
        }

        try {
            // Writing only bytesRead bytes copies a short final chunk exactly. For example, a
            // 600-byte file is copied as 256, 256 and 88 bytes.
            while ((bytesRead = fis.read(readBuf)) != -1) {
                fos.write(readBuf, 0, bytesRead);
            }

            // A second escape and UEL sequence starts the trailer.
            fos.write(0x1B);

            //終端
            stringBuffer = new StringBuilder(0);

            // The EOJ name is chosen by the same rule as the opening JOB NAME line, so the two
            // names match.
            if (0 < specifiedJobName.length()) {
                stringBuffer.append("%-12345X").append(String.format("@PJL EOJ NAME=%s\r\n", String.format("\"%s\"", specifiedJobName)));
            } else {
                stringBuffer.append("%-12345X").append(String.format("@PJL EOJ NAME=%s\r\n", String.format("\"%s\"", Common.subStringCount(80, jobName))));
            }

            // Unlike the opening sequence, this whole string, including the UEL characters, is
            // encoded with the header charset.
            fos.write(stringBuffer.toString().getBytes(charsetEncoding));

            stringBuffer = new StringBuilder(0);

            // A final escape and UEL sequence closes the job.
            fos.write(0x1B);

            // 全てのスプールファイルに必ず記述する
            stringBuffer.append("%-12345X");

            fos.write(stringBuffer.toString().getBytes("UTF-8"));

            fos.flush();
        } catch (IOException e) {
            try
            {
                // On a copy or trailer failure, both streams are closed with errors ignored and
                // the partial spool file is deleted before null is returned.
                fos.close();
            } catch (IOException e2) {
            }
            try
            {
                fis.close();
            } catch (IOException e2) {
            }
            file.delete();
            return null;
        }

        try
        {
            // A failure to close either stream here also makes the method return null.
            fos.close();
            fis.close();
        }
        catch (IOException e)
        {
            return null;
        }

        // This return value is the full path of the spool file, built from the spool folder and
        // the UUID name.
        return filePath;

    }
}

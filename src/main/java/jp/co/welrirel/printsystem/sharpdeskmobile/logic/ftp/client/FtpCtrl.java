/*
 * Downloads every regular file from one fixed remote FTP folder into the app's private storage,
 * logging progress under the app name. downloadFTP runs these steps in order: connect, login,
 * transfer setup, folder change and listing. Each failed step becomes an exception that is logged,
 * not passed to the caller.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.client;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

class FtpCtrl {
    private final Context context;

    public FtpCtrl(Context context) {
        this.context = context;
    }
    
    public void downloadFTP() {
        String tag = context.getResources().getString(R.string.app_name);
        FTPClient client = null;
        
        try {
            Log.d(tag, "Start!");
            
            // The default timeout is set before connect so it applies to the connection; the
            // socket timeout is set only after connecting, because commons-net applies it to the
            // open socket.
            client = new FTPClient();
            // タイムアウトを10秒
            client.setDefaultTimeout(10 * 1000);
            // FTPに接続
            client.connect("testserver.example", 21);
            // 接続に成功したか
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                // 接続に失敗
                throw new Exception("FTP接続エラー ReplyCode=" + client.getReplyCode());
            }
            // タイムアウトを10秒
            client.setSoTimeout(10 * 1000);
            // ログイン
            if (!client.login("test", "test")) {
                // ログインに失敗
                throw new Exception("FTP認証エラー ReplyCode=" + client.getReplyCode());
            }
            //バイナリ形式で転送
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            //PASSIVEモード
            client.enterLocalPassiveMode();
            // タイムアウトを10秒
            client.setDataTimeout(10 * 1000);
            
            // カレントディレクトリを移動
            if (!client.changeWorkingDirectory("/path/to/remote")) {
                // カレントディレクトリの移動に失敗
                throw new Exception("Failed changeWorkingDirectory() /path/to/remote ReplyCode=" + client.getReplyCode());
            }
            
            // カレントディレクトリ内のファイルを取得
            FTPFile[] ftpFiles;
            ftpFiles = client.listFiles();
            if (ftpFiles == null) {
                // ファイル一覧取得に失敗
                throw new Exception("Failed listFiles() ReplyCode=" + client.getReplyCode());
            }
            
            // ファイル分繰り返し
            for (FTPFile ftp_file : ftpFiles) {
                // Folders are skipped and not entered, so only files directly in the remote folder
                // are fetched.
                if (ftp_file.isDirectory()) {
                    continue;
                }
                Log.d(tag, "download file " + ftp_file.getName() + "...");
                FileOutputStream ops;
                // MODE_PRIVATE without append overwrites any local file with the same name.
                ops = this.context.openFileOutput(ftp_file.getName(), Context.MODE_PRIVATE);
                boolean retrieved;
                try {
                    retrieved = client.retrieveFile(ftp_file.getName(), ops);
                } finally {
                    // The stream is closed before the result is checked, so a partial file can
                    // then be deleted.
                    ops.close();
                }
                if (!retrieved) {
                    // A failed transfer removes its partial file and stops the remaining
                    // downloads; files already fetched are kept.
                    this.context.deleteFile(ftp_file.getName());
                    throw new Exception("Failed retrieveFile() " + ftp_file.getName() + " ReplyCode=" + client.getReplyCode());
                }
            }
            
            client.disconnect();
            Log.d(tag, "Complete!");
        } catch (Exception e) {
            Log.e(tag, "Error!", e);
        } finally {
            // After the normal disconnect isConnected is false, so this only closes a connection
            // that an exception left open.
            if (client != null && client.isConnected()) {
                try {
                    client.disconnect();
                } catch (IOException e) {
                    Log.e(tag, "Error!", e);
                }
            }
        }
    }
}
